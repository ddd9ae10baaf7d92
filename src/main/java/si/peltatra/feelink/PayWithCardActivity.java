/*
 * Takes a card payment for an amount in cents passed in the launching intent, and returns "ok" to
 * the caller when the charge succeeds. onCreate reads payment_amount and calls BindControls, which
 * shows the amount, connects the confirm button to ProcessPayment and the scan area to
 * ScanButtonClicked, and installs text watchers that format the expiry and card number as they are
 * typed. ProcessPayment parses the fields, checks them with the Stripe Card model and creates a
 * Charge. A card.io scan returns through onActivityResult, which only fills the card number field.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stripe.Stripe;
import com.stripe.android.model.Card;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.Map;

import si.peltatra.feelink.controls.other.MyEditText;
import si.peltatra.feelink.controls.other.MyTextView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.MyDisplay;
import si.peltatra.feelink.lib.Settings;

public class PayWithCardActivity extends Activity {

    /**
     * Static, but assigned only in onCreate, so it stays null until an instance has been created.
     */
    private static String TAG;

    private TitleBar _titleBar;
    private Button btnConfirmPayment;
    private LinearLayout layScanCard;
    private MyEditText txtCardNumber, txtMonthYear, txtCVC;
    private MyTextView txtPurchaseAmount, txtPurchaseData, txtScanCard;
    private TextView lblAmount;
    /**
     * Amount in cents; it stays 0 when the launching intent carries no extras.
     */
    private int amount;
    /**
     * Compared in onActivityResult to recognise the scan result.
     */
    private final int MY_SCAN_REQUEST_CODE = 111;
    /**
     * Length of the expiry text after the previous afterTextChanged call, used to tell typing
     * (text grew) from deleting, so backspacing does not re-insert the automatic characters.
     */
    private int beforeLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_with_card);
        TAG = this.getClass().getSimpleName();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            amount = extras.getInt("payment_amount");
        }

        BindControls();
    }

    private void BindControls() {
        // Converts cents to euros for display: 1250 becomes "12.50 €".
        float amountFloat = ((float)amount / 100.0f);
        lblAmount = (TextView) findViewById(R.id.lblPaymentAmount);
        lblAmount.setText(String.format("%.2f €", amountFloat));

        txtCardNumber = (MyEditText) findViewById(R.id.txtPayCardNumber);
        txtMonthYear = (MyEditText) findViewById(R.id.txtPayMonthYear);
        txtCVC = (MyEditText) findViewById(R.id.txtPayCVC);
        btnConfirmPayment = (Button) findViewById(R.id.btnPayConfirm);
        layScanCard = (LinearLayout)findViewById(R.id.layScanCard);

        btnConfirmPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessPayment();
            }
        });

        layScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanButtonClicked();
            }
        });

        _titleBar = (TitleBar)findViewById(R.id.titleBarPayWithCard);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setBackgroundColor(Color.TRANSPARENT);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int which) {
                if(which == TitleBar.BUTTON_LEFT)
                    onBackPressed();
            }
        });

        // Only on screens whose density factor is exactly 1.5 are the scan label and the title
        // shrunk to fit.
        if(MyDisplay.Density == 1.5) {
            txtScanCard = (MyTextView)findViewById(R.id.txtScanCard);
            txtScanCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            _titleBar.getTitleTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        }

        txtMonthYear.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // Formatting runs only when the text grew since the last call.
                if (s.length() > beforeLength) {
                    // check if number length is greater then 1
                    if (s.length() == 2)
                        s.insert(s.length(), "/");
                    else if(s.length() == 1) {
                        // A single first digit from 2 to 9 cannot begin a two-digit month, so a 0
                        // is put in front. Typing "4" triggers this insert, which re-enters
                        // afterTextChanged at length 2 while beforeLength is still 0, so "/" is
                        // appended and the field becomes "04/". Typing "1" is left alone because
                        // months 10 to 12 are still possible.
                        if(s.toString().equals("2") || s.toString().equals("3") || s.toString().equals("4") || s.toString().equals("5") || s.toString().equals("6") || s.toString().equals("7") || s.toString().equals("8") || s.toString().equals("9")) {
                            s.insert(0, "0");
                        }
                    }
                }
                // Recorded after any nested inserts, so the next deletion is compared against the
                // formatted length.
                beforeLength = s.length();
            }
        });
        txtCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());

        btnConfirmPayment.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/gotham-bold.ttf"));
    }

    private void ProcessPayment() {
        // Removes the spaces added by FourDigitCardFormatWatcher (or by a scan) before validating
        // and charging.
        String cardNumber = txtCardNumber.getText().toString().replaceAll(" ", "");
        int month = 0;
        int year = 0;
        String[] tmp = txtMonthYear.getText().toString().split("/");
        String cvc = "";

        // Expiry and CVC are only read when the text splits into exactly two parts at a slash;
        // otherwise month and year stay 0 and cvc stays empty.
        if(tmp.length == 2) {
            month = Integer.parseInt(tmp[0]);
            // A two-digit year yy becomes 2000 + yy.
            year = Integer.parseInt(tmp[1]) + 2000;
            cvc = txtCVC.getText().toString();
        }
        Log.d(TAG, String.format("CARD INFO %d - %d", month, year));

        Card card = new Card(cardNumber, month, year, cvc);

        // The card is checked locally before any network call; a failed check goes straight to the
        // warning dialog.
        if(card.validateCard()) {
            Stripe.apiKey = "YOUR_STRIPE_SECRET_KEY";

            Map<String, Object> chargeParams = new HashMap<String, Object>();
            // The amount is sent in cents, matching the euro amount shown in lblAmount.
            chargeParams.put("amount", amount);
            chargeParams.put("currency", "EUR");

            Map<String, Object> sourceParams = new HashMap<String, Object>();
            sourceParams.put("number", cardNumber);
            sourceParams.put("exp_month", month);
            sourceParams.put("exp_year", year);
            sourceParams.put("cvc", cvc);
            // The raw card fields are nested under the charge's source key.
            chargeParams.put("source", sourceParams);

            String description = String.format("Feelink order, uid: %d", Settings.UserID);
            chargeParams.put("description", description);

            try {
                // If the charge fails, one of the exceptions caught below is thrown. On success
                // the returned Charge is not used: the activity hands back RESULT_OK with
                // purchase_result "ok" and finishes.
                Charge.create(chargeParams);

                Bundle conData = new Bundle();
                conData.putString("purchase_result", "ok");
                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (AuthenticationException e) {
                e.printStackTrace();
                Log.e(TAG, "PAYMENT ERR");
                Helper.AlertDialogWithText("Error", "Processing payment error", PayWithCardActivity.this).show();
            } catch (InvalidRequestException e) {
                e.printStackTrace();
                Log.e(TAG, "PAYMENT ERR");
                Helper.AlertDialogWithText("Error", "Processing payment error", PayWithCardActivity.this).show();
            } catch (APIConnectionException e) {
                e.printStackTrace();
                Log.e(TAG, "PAYMENT ERR");
                Helper.AlertDialogWithText("Error", "Processing payment error", PayWithCardActivity.this).show();
            } catch (CardException e) {
                e.printStackTrace();
                Log.e(TAG, "PAYMENT ERR");
                Helper.AlertDialogWithText("Error", "Processing payment error", PayWithCardActivity.this).show();
            } catch (APIException e) {
                e.printStackTrace();
                Log.e(TAG, "PAYMENT ERR");
                Helper.AlertDialogWithText("Error", "Processing payment error", PayWithCardActivity.this).show();
            }
        } else {
            Helper.AlertDialogWithText(getResources().getString(R.string.alert_warning), getResources().getString(R.string.card_not_valid), PayWithCardActivity.this).show();
        }
    }

    /**
     * Asks card.io for the number only: expiry, CVV and postal code are not required, the
     * manual-entry and confirmation screens are skipped, and the logo is hidden.
     */
    private void ScanButtonClicked() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra("io.card.payment.requireExpiry", false);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        scanIntent.putExtra("io.card.payment.suppressConfirmation", true);
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored.
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            String resultDisplayStr;
            // A missing scanResult extra is treated as a cancelled scan.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // Never log a raw card number
                resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                Log.d(TAG, "CARDSCAN: "+scanResult.getRedactedCardNumber());
                // Only the formatted number is copied into the form; expiry, CVV and postal code
                // go into the log summary and nowhere else.
                txtCardNumber.setText(scanResult.getFormattedCardNumber());

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }
            }
            else {
                resultDisplayStr = "Scan was canceled.";
            }
            // The summary is only logged and is never shown to the user.
            Log.d(TAG, "CARD RESULT: "+resultDisplayStr);
        }
    }

    /**
     * Keeps the card number in groups of four digits separated by spaces, so every position whose
     * 1-based index is a multiple of 5 should hold a space.
     */
    public static class FourDigitCardFormatWatcher implements TextWatcher {

        // Character that separates the groups of four digits
        private static final char space = ' ';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where theres supposed to be a space.
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
        }
    }

}

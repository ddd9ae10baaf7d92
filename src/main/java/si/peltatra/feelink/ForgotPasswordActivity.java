/*
 * Password-reset screen: the done button in the title bar stays disabled until the typed text
 * matches an email pattern, and pressing it posts the app language and the email to the server's
 * forgotten_password action. While the request runs, the button is disabled, a progress bar shows
 * and the keyboard is hidden. asyncResponse then hides the progress bar and shows a dialog; after
 * the reply "ok", closing it leaves the screen, otherwise the server's text is shown and the
 * screen stays.
 */
package si.peltatra.feelink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;

public class ForgotPasswordActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete {

    private ProgressBar _pbar;

    private TitleBar _titleBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Declared final because the text watcher and the title bar listener below both read it.
        final EditText email = (EditText) findViewById(R.id.txtEmail);
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the done button tracks the current text; _titleBar is
                // assigned further down in onCreate, before any user edit can reach this.
                if (isEmailValid(s.toString())) {
                    _titleBar.setRightButtonEnabled(true);
                } else {
                    _titleBar.setRightButtonEnabled(false);
                }
            }
        });
        LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
        _pbar = (ProgressBar) findViewById(R.id.progressBar2);

        _titleBar = (TitleBar) this.findViewById(R.id.titleBarForgotPassword);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        // Starts disabled; only the watcher above turns it on, once the text passes isEmailValid.
        _titleBar.setRightButtonEnabled(false);
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int which) {
                if (which == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                }else if(which  == TitleBar.BUTTON_RIGHT) {
                    ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("lang", Settings.GetAppLanguage()));
                    pairs.add(new BasicNameValuePair("email", email.getText().toString()));

                    // The type argument 0 comes back to asyncResponse, which does not branch on it
                    // because this screen sends only one kind of request.
                    AsyncRequest asyncRequest = new AsyncRequest(ForgotPasswordActivity.this, "POST", pairs,0);

                    String url = Globals.APP_URL + "?lang=" + "en" + "&action=forgotten_password";
                    asyncRequest.execute(url);
                    // Disabled while the request is pending so it cannot be sent twice;
                    // asyncResponse never re-enables it, so another send needs an edit that passes
                    // validation again.
                    _titleBar.setRightButtonEnabled(false);
                    _pbar.setVisibility(View.VISIBLE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the keyboard only when the email field is the active input target.
                    if (imm.isActive(email)) {
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    }
                }
            }
        });
        Settings.overrideFonts(getApplicationContext(), mainView, "light");

	}

    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        _pbar.setVisibility(View.GONE);
        String message;
        // Trimmed so surrounding whitespace or a trailing newline in the server reply does not
        // stop the match with "ok".
        final String trimResponse = response.trim();
        Helper.Log("Response: " + trimResponse);
        if(trimResponse.equals("ok")) {
            message = getResources().getString(R.string.forgot_response_ok);
        }else {
            // Any other reply is shown to the user verbatim.
            message = trimResponse;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                         public void onClick(DialogInterface dialog, int which) {
                            // On success the close button leaves the screen; otherwise it only
                            // dismisses the dialog so the address can be corrected.
                            if(trimResponse.equals("ok")) onBackPressed();
                            else dialog.dismiss();
                        }
                       })
                    .create()
                    .show();
    }


    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

}

/*
 * Collects a request to organise a party (email, phone, name, kind, date and city) and posts it to
 * the server. onCreate inflates the layout and calls BindControls, which wires the title bar and
 * three pickers. Kind and city come from single-choice dialogs built on string arrays, and the
 * date comes from a DatePickerDialog that writes a day/month/year string. The right title-bar
 * button runs doneClicked, which checks field lengths, then the email, then the phone, and only
 * then sends an AsyncRequest. The server reply comes back through asyncResponse, which shows a
 * success or error dialog.
 */
package si.peltatra.feelink;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Settings;

public class OrganizeActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Log tag taken from the runtime simple class name.
     */
    private String TAG = this.getClass().getSimpleName();
    private TitleBar _titleBar;
    private EditText _email;
    private EditText _phone;
    private EditText _name;
    private TextView _kind;
    private TextView _date;
    private TextView _city;

    /**
     * Set to this activity in onCreate and used as the DatePickerDialog context, because inside
     * the listener `this` is the anonymous class.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organize);
        mContext = this;
        // Must run after setContentView, since findViewById only finds views of the inflated
        // layout.
        BindControls();
    }

    /**
     * Looks up every view and installs the listeners; nothing is sent to the server until the user
     * presses the right title-bar button.
     */
    private void BindControls() {
        _titleBar = (TitleBar)findViewById(R.id.titleBarOrganize);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText(getString(R.string.chat_send));
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int which) {
                // Any button other than the left one leads to doneClicked; the right button
                // carries the chat_send label.
                if(which == TitleBar.BUTTON_LEFT)
                    onBackPressed();
                else
                    doneClicked();
            }
        });

        _email = (EditText)findViewById(R.id.org_email);
        _phone = (EditText)findViewById(R.id.org_phone);
        _name = (EditText)findViewById(R.id.org_name);
        _kind = (TextView)findViewById(R.id.org_kind);
        _date = (TextView)findViewById(R.id.org_date);
        _city = (TextView)findViewById(R.id.org_city);

        _kind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every tap, so no selection state survives between
                // openings.
                final Dialog dialog = new Dialog(OrganizeActivity.this, R.style.AppDialogs);
                View custom = getLayoutInflater().inflate(R.layout.dialog_single_choice, null);
                ListView singleList = (ListView) custom.findViewById(R.id.listView);
                singleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The adapter and the click handler below both index organize_kinds, so the list
                // positions match the array entries as long as both use the same resource.
                singleList.setAdapter(new ArrayAdapter<String>(OrganizeActivity.this, R.layout.dialog_item, getResources().getStringArray(R.array.organize_kinds)));
                singleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        _kind.setText(getResources().getTextArray(R.array.organize_kinds)[position]);
                        dialog.dismiss();
                    }
                });
                TextView titleView = (TextView)custom.findViewById(R.id.dialogTitle);
                // The dialog title reuses the field's hint, so the layout has to give org_kind a
                // hint.
                titleView.setText(_kind.getHint().toString());
                dialog.setCancelable(true);
                dialog.setContentView(custom);
                dialog.show();
            }
        });
        _date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Date clicked");
                String month;
                String year;
                String day;
                // An empty field opens the picker on today's date; otherwise the picker starts
                // from the date already chosen.
                if(_date.getText().toString().equals("")) {
                    Date today = new Date(System.currentTimeMillis());
                    month = (String)DateFormat.format("MM", today);
                    year = (String)DateFormat.format("yyyy", today);
                    day = (String)DateFormat.format("dd", today);
                } else {
                    // Parsing relies on the day/month/year order written by onDateSet below: index
                    // 0 is the day, 1 the month and 2 the year.
                    String [] dateSplit = _date.getText().toString().split("/");
                    month = dateSplit[1];
                    year = dateSplit[2];
                    day = dateSplit[0];
                }
                Log.d(TAG, "Date: "+String.format("%s/%s/%s", day, month, year));
                // DatePickerDialog months are 0-based, so 1 is subtracted here and added back in
                // onDateSet; a stored month 3 enters as 2 and comes back out as 3.
                DatePickerDialog dpd = new DatePickerDialog(mContext, R.style.AppDialogs, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Numbers are written without zero padding, so day and month may have one
                        // or two digits; the split above copes because it cuts at slashes, not
                        // fixed positions.
                        _date.setText(String.format("%s/%s/%s", dayOfMonth, (monthOfYear+1), year));
                    }
                }, Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
                dpd.show();
            }
        });
        // City picker, built the same way as the kind picker but from organize_cities.
        _city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(OrganizeActivity.this, R.style.AppDialogs);
                View custom = getLayoutInflater().inflate(R.layout.dialog_single_choice, null);
                ListView singleList = (ListView) custom.findViewById(R.id.listView);
                singleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                singleList.setAdapter(new ArrayAdapter<String>(OrganizeActivity.this, R.layout.dialog_item, getResources().getStringArray(R.array.organize_cities)));
                singleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        _city.setText(getResources().getTextArray(R.array.organize_cities)[position]);
                        dialog.dismiss();
                    }
                });
                TextView titleView = (TextView)custom.findViewById(R.id.dialogTitle);
                titleView.setText(_city.getHint().toString());
                dialog.setCancelable(true);
                dialog.setContentView(custom);
                dialog.show();
            }
        });
    }

    private void doneClicked() {
        // Minimum lengths are name 5, city 3, date 1, kind 3, phone 3 and email 5; if any field is
        // shorter, only the message_empty_fields dialog is shown.
        if(_name.getText().length() >= 5 && _city.getText().length() >= 3 && _date.getText().length() >= 1 && _kind.getText().length()>=3 && _phone.getText().length()>=3 && _email.getText().length() >= 5) {
            // The email is checked before the phone, so at most one error dialog appears: the one
            // for the first check that fails.
            if(!isEmailValid(_email.getText().toString())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.enter_valid_email));
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if(!isPhoneNumberValid(_phone.getText().toString())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.enter_valid_num));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
            } else {
                Log.d(TAG, "Phone" + _phone.getText().toString());
                // Every value is sent as a string, with user_id taken from Settings.UserID.
                final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                params.add(new BasicNameValuePair("email", _email.getText().toString()));
                params.add(new BasicNameValuePair("phone", _phone.getText().toString()));
                params.add(new BasicNameValuePair("name", _name.getText().toString()));
                params.add(new BasicNameValuePair("kind", _kind.getText().toString()));
                params.add(new BasicNameValuePair("date", _date.getText().toString()));
                params.add(new BasicNameValuePair("city", _city.getText().toString()));

                // The activity is passed in as the callback target; asyncResponse does not inspect
                // the type argument.
                AsyncRequest post = new AsyncRequest(this, "POST", params, 0);
                // The action and language travel in the query string, while the form fields go as
                // POST parameters.
                post.execute(new String[]{Globals.APP_URL + "?lang=en&action=organize_party"});
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_empty_fields));
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.d(TAG, "result: "+response);
        // Only a body that is exactly "1" after trimming counts as success; anything else,
        // including an empty body, shows the error dialog.
        if(response.trim().equals("1")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.club_request_success));
            // The success dialog cannot be cancelled, so the user has to press OK, which closes it
            // and leaves the screen through onBackPressed.
            builder.setCancelable(false);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onBackPressed();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.club_request_error));

            // The error dialog stays cancellable and keeps the form open, so the user can edit the
            // fields and send again.
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        // CASE_INSENSITIVE lets [A-Z] also accept lowercase endings such as "com".
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isPhoneNumberValid(String phone) {
        boolean isValid = false;
        // matches() needs the whole string to fit Android's Patterns.PHONE expression; a partial
        // match is not enough.
        if(Patterns.PHONE.matcher(phone).matches()) {
            isValid = true;
        }
        return isValid;
    }
}

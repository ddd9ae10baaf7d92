/*
 * Switches between sign-in and sign-up on one screen, with _signUp recording the mode. Submit
 * checks the fields for the current mode and sends one request; asyncResponse stores a returned
 * user in Settings and in the local ActiveUser row, then restarts the splash screen and closes.
 * Any other reply is shown in a dialog.
 */
package si.peltatra.feelink;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;

/**
 * Signs a user in (login_user) or up (signup_user). Either reply is the user object, stored as the
 * signed-in user before the splash screen is started again to go on to the tab screen; any other
 * reply is shown and the screen stays.
 */
public class LoginActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * Codes that tag the two requests; asyncResponse handles both replies the same way.
     */
    private final int SIGN_IN = 1, SIGN_UP = 2;

    private TitleBar _titleBar;
    private View _lnrSignUp;
    private Button _btnSubmit, _btnSignUp, _btnBirthday;
    private EditText _txtFirstName, _txtLastName, _txtNickname, _txtEmail, _txtPassword;
    private RadioGroup _rgGender;
    private ProgressDialog _progressDialog;

    /**
     * Read by Submit and onBackPressed, and changed only through SetSignUp.
     */
    private boolean _signUp = false;
    // "yyyy-MM-dd" as sent to the server; null until picked.
    private String _birthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        BindControls();
    }

    private void BindControls() {
        _titleBar = (TitleBar) findViewById(R.id.titleBarLogin);
        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View v, int type) {
                // Only the left (back) button is shown, and only while signing up.
                if (type == TitleBar.BUTTON_LEFT) onBackPressed();
            }
        });

        _lnrSignUp = findViewById(R.id.lnrLoginSignUp);
        _btnSubmit = (Button) findViewById(R.id.btnLoginSubmit);
        _btnSignUp = (Button) findViewById(R.id.btnLoginSignUp);
        _btnBirthday = (Button) findViewById(R.id.btnLoginBirthday);
        _txtFirstName = (EditText) findViewById(R.id.txtLoginFirstName);
        _txtLastName = (EditText) findViewById(R.id.txtLoginLastName);
        _txtNickname = (EditText) findViewById(R.id.txtLoginNickname);
        _txtEmail = (EditText) findViewById(R.id.txtLoginEmail);
        _txtPassword = (EditText) findViewById(R.id.txtLoginPassword);
        _rgGender = (RadioGroup) findViewById(R.id.rgLoginGender);

        // Applies the light font to the whole layout.
        Settings.overrideFonts(getApplicationContext(), findViewById(R.id.mainView), "light");
    }

    /**
     * Keeps every difference between the two modes in one place: the extra fields, the sign-up
     * link, the back button, the title and the submit text.
     */
    private void SetSignUp(boolean signUp) {
        _signUp = signUp;
        _lnrSignUp.setVisibility(signUp ? View.VISIBLE : View.GONE);
        _btnSignUp.setVisibility(signUp ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the button's space in the title bar.
        _titleBar.getLeftButton().setVisibility(signUp ? View.VISIBLE : View.INVISIBLE);
        _titleBar.setTitle(getString(signUp ? R.string.login_sign_up : R.string.login_sign_in));
        _btnSubmit.setText(signUp ? R.string.login_sign_up : R.string.login_sign_in);
    }

    @Override
    public void onBackPressed() {
        // Back from the sign-up form returns to signing in.
        if (_signUp) SetSignUp(false);
        else super.onBackPressed();
    }

    public void SignUp(View v) {
        SetSignUp(true);
    }

    public void ForgotPassword(View v) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void Terms(View v) {
        startActivity(new Intent(this, TermsActivity.class));
    }

    public void PickBirthday(View v) {
        // The picker opens on the date 18 years before today; this code puts no limit on the date
        // chosen.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        new DatePickerDialog(this, R.style.AppDialogs, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is 0-based: month 0 and day 5 give "-01-05" here and "5/1/"
                // on the button.
                _birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                // Shown as EditProfileActivity shows it: day/month/year.
                _btnBirthday.setText(String.format("%s/%s/%s", day, month + 1, year));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void Submit(View v) {
        // Signing in checks only email and password.
        EditText[] fields = _signUp ? new EditText[] {_txtFirstName, _txtLastName, _txtNickname, _txtEmail, _txtPassword}
                : new EditText[] {_txtEmail, _txtPassword};
        // Signing up also needs a picked birthday and a checked gender, where -1 means no radio
        // button is checked.
        boolean empty = _signUp && (_birthday == null || _rgGender.getCheckedRadioButtonId() == -1);
        // Fields are trimmed, so one of only spaces counts as empty, and any one empty field sets
        // the flag.
        for (EditText field : fields)
            empty |= field.getText().toString().trim().equals("");

        String email = _txtEmail.getText().toString().trim();
        if (empty) {
            ShowMessage(getString(R.string.message_empty_fields));
        } else if (!ForgotPasswordActivity.isEmailValid(email)) {
            ShowMessage(getString(R.string.enter_valid_email));
        } else {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            // The password is sent as typed, without trimming, unlike the other fields.
            params.add(new BasicNameValuePair("password", _txtPassword.getText().toString()));
            if (_signUp) {
                params.add(new BasicNameValuePair("first_name", _txtFirstName.getText().toString().trim()));
                params.add(new BasicNameValuePair("last_name", _txtLastName.getText().toString().trim()));
                params.add(new BasicNameValuePair("nickname", _txtNickname.getText().toString().trim()));
                // Any choice but the male button sends "female"; the check above makes sure one
                // button is checked.
                params.add(new BasicNameValuePair("gender", _rgGender.getCheckedRadioButtonId() == R.id.rbLoginMale ? "male" : "female"));
                params.add(new BasicNameValuePair("birthday", _birthday));
            }

            _progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            _progressDialog.setMessage(getString(R.string.please_wait));
            // Not cancellable, so no second submit can start; asyncResponse dismisses it.
            _progressDialog.setCancelable(false);
            _progressDialog.show();

            AsyncRequest post = new AsyncRequest(this, "POST", params, _signUp ? SIGN_UP : SIGN_IN);
            String url = Globals.APP_URL + "?lang=en&action=" + (_signUp ? "signup_user" : "login_user");
            post.execute(new String[] {url});
        }
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        // Dismissed first, for every reply, including a cancelled one.
        _progressDialog.dismiss();
        String trimResponse = response.trim();
        Helper.Log("Login response: " + trimResponse);
        // Both actions answer the user object on success, or else a message to show.
        if (trimResponse.startsWith("{")) {
            JSONObject user = new JSONObject(trimResponse);
            int uid = user.getInt("user_id");
            String nick = user.getString("nickname");
            // Stored as day/month/year, the form EditProfileActivity reads back.
            String birthday = user.getString("birthday");
            try {
                // "yyyy-MM-dd" becomes "d/M/yyyy", so "-01-05" turns into "5/1/"; if parsing
                // fails, the server string is kept as it is.
                birthday = new SimpleDateFormat("d/M/yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
            } catch (ParseException e) {
                Helper.Log("Birthday not parsed: " + birthday);
            }

            Settings.SetUserID(uid);
            Settings.SetUserNick(nick);
            Database.getInstance().insertActiveUser(uid, user.getString("first_name"), user.getString("last_name"),
                    user.getString("gender"), birthday, user.getString("email"), user.getString("profile_photo"));
            // The profile fields the user object carries, read back by EditProfileActivity.
            ContentValues values = new ContentValues();
            values.put("nickname", nick);
            values.put("city", user.optString("city"));
            values.put("description", user.optString("description"));
            // optInt gives 0 for a missing or non-numeric value, so height and weight are stored
            // only when they are positive numbers.
            if (user.optInt("height") > 0) values.put("height", user.getString("height"));
            if (user.optInt("weight") > 0) values.put("weight", user.getString("weight"));
            Database.getInstance().updateActiveUser(uid, values);
            Settings.SetUserLogged(true);

            // The splash, started afresh, goes on for a signed-in user: it registers the device,
            // reads the badges and chats and opens the tab screen.
            Intent i = new Intent(this, SplashScreenActivity.class);
            // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back does
            // not return to the login.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else {
            // A cancelled or empty reply shows the no-connection text; any other reply is shown
            // exactly as the server sent it.
            ShowMessage(trimResponse.equals(AsyncRequest.RESPONSE_CANCELLED) || trimResponse.equals("")
                    ? getString(R.string.alert_no_connection) : trimResponse);
        }
    }

    private void ShowMessage(String message) {
        new AlertDialog.Builder(this, R.style.AppDialogs)
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .create()
                .show();
    }
}

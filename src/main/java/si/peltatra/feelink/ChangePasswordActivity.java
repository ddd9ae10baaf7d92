/*
 * Lets the user change their password with three fields: the old password, the new one and a
 * retype. A shared TextWatcher enables the done button once all three fields are non-empty.
 * ChangePassword checks again for empty fields and for a match between the new password and the
 * retype, then POSTs the user id, old password and new password through AsyncRequest.
 * asyncResponse treats "ok" in any letter case as success and clears the fields; any other reply
 * is shown as the error text.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;

public class ChangePasswordActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Type code for the only request this screen sends; asyncResponse checks it before handling
     * the reply.
     */
    private  int CHANGE_PASSWORD = 0;
    private EditText txtPasswordNew;
    private EditText txtPasswordOld;
    private EditText txtPasswordRetype;

    private  TitleBar _titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        BindControls();

    }

    private  void  BindControls() {

        _titleBar = (TitleBar)findViewById(R.id.titleBarChangePassword);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");

        // Done stays disabled until the watcher sees all three fields filled.
        _titleBar.setRightButtonEnabled(false);

        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);

        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

            @Override
            public void onCustomClick(View v, int type) {
                // 0 is the left (back) button, 1 the right (done) button
                if(type == TitleBar.BUTTON_LEFT) finish();
                else if(type == TitleBar.BUTTON_RIGHT) {
                    ChangePassword();
                }
            }
        });


        Typeface light = Settings.GetAppTypeface("light");

        txtPasswordNew = (EditText) findViewById(R.id.txtChangePasswordNew);
        txtPasswordNew.setTypeface(light);

        txtPasswordOld = (EditText) findViewById(R.id.txtChangePasswordOld);
        txtPasswordOld.setTypeface(light);

        txtPasswordRetype = (EditText) findViewById(R.id.txtChangePasswordRetype);
        txtPasswordRetype.setTypeface(light);

        // One watcher is shared by all three fields, so editing any of them rechecks all three.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // This only ever enables the button and never disables it when a field is cleared
                // again, which is why ChangePassword repeats the empty check.
                if(!txtPasswordNew.getText().toString().equals("") &&
                        !txtPasswordOld.getText().toString().equals("") &&
                        !txtPasswordRetype.getText().toString().equals("")) {
                    _titleBar.setRightButtonEnabled(true);
                }

            }
        };

        txtPasswordOld.addTextChangedListener(watcher);
        txtPasswordNew.addTextChangedListener(watcher);
        txtPasswordRetype.addTextChangedListener(watcher);
    }

    private  void ChangePassword() {
        // An empty old, new or retyped field stops the request with an error dialog.
        if(txtPasswordNew.getText().toString().equals("") ||
                txtPasswordOld.getText().toString().equals("") ||
                txtPasswordRetype.getText().toString().equals("")) {
            Helper.AlertDialogWithText(getResources().getString(R.string.alert_error), getResources().getString(R.string.message_empty_fields), this).show();
        } else {
            // Only the new password and the retype are compared, as exact strings; the old
            // password is not checked here and is just sent to the server.
            if(!txtPasswordNew.getText().toString().equals(txtPasswordRetype.getText().toString())) {
                Helper.AlertDialogWithText(getResources().getString(R.string.alert_error), getResources().getString(R.string.message_mismatch), this).show();
            } else {
                // The retyped value is not sent, since it was only needed for the match check.
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                params.add(new BasicNameValuePair("old_pass", txtPasswordOld.getText().toString()));
                params.add(new BasicNameValuePair("new_pass", txtPasswordNew.getText().toString()));

                AsyncRequest post = new AsyncRequest(this, "POST", params, CHANGE_PASSWORD);
                // Builds the change_password action URL on Globals.APP_URL with lang=en.
                String url = String.format(Globals.APP_URL+"?lang=en&action=%s","change_password");
                post.execute(new String[] {url});
            }
        }
    }

    @Override
    public void asyncResponse(String response, int type) throws JSONException {

        if(type == CHANGE_PASSWORD) {
            // Success is the exact reply "ok", ignoring case. Any other reply, even an empty one,
            // is shown verbatim as the error text.
            if(response.equalsIgnoreCase("ok")) {
                // Clearing the fields runs the watcher, which leaves the done button as it is
                // because it only enables.
                txtPasswordNew.setText("");
                txtPasswordOld.setText("");
                txtPasswordRetype.setText("");
                Helper.AlertDialogWithText(getResources().getString(R.string.success), getResources().getString(R.string.password_sucessfuly_changed), this).show();

            } else {
                Helper.AlertDialogWithText(getString(R.string.alert_error), response, this).show();
            }
        }

    }
}

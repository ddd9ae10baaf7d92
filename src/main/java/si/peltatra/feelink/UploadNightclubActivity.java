/*
 * Lets a signed-in user propose a nightclub by filling in club and contact fields and sending them
 * to the app server. An explanatory dialog opens when the screen is created, and any title bar
 * button other than back submits the form. doneClicked validates the fields and, if they pass,
 * posts them with an AsyncRequest that has this activity as its callback. The server's answer
 * comes back in asyncResponse, which shows a success or error dialog and clears the form on
 * success.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * The activity is its own AsyncRequest callback, so asyncResponse receives the server reply to the
 * club registration post.
 */
public class UploadNightclubActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete
{
    // Controls
    private TitleBar _titleBar;
    private EditText _clubName;
    private EditText _clubAddress;
    private EditText _clubContactName;
    private EditText _clubContactLastname;
    private EditText _clubContactEmail;
    private EditText _clubContactPhone;
    /**
     * Section headings above the club fields and the contact fields, both set in bold Gotham.
     */
    private TextView textClub;
    private TextView textClubContact;

    // Broadcast reciever
    private BroadcastReceiver _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_nightclub);

        BindControls();
    }

    private void BindControls()
    {
        // The dialog is built on each onCreate, before the controls are bound, and cannot be
        // cancelled, so only its OK button dismisses it.
        new AlertDialog.Builder(this, R.style.AppDialogs)
        .setTitle(R.string.club_ul_title)
        .setMessage(R.string.club_ul_msg)
        .setPositiveButton(R.string.club_ul_btn_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        })
        .setCancelable(false)
        .create()
        .show();

        // Title Bar
        _titleBar = (TitleBar)findViewById(R.id.titleBarUploadNightclub);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setTitle(getResources().getString(R.string.upload_nightclub_title));
        _titleBar.setRightButtonText(getString(R.string.chat_send));
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener()
        {
            @Override
            public void onCustomClick(View v, int position)
            {
                // Every position other than the left button is treated as the send button.
                if(position == TitleBar.BUTTON_LEFT) onBackPressed();
                else doneClicked();
            }
        });

        Typeface gothamB = Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold");

        textClub = (TextView)findViewById(R.id.text_club);
        textClubContact = (TextView)findViewById(R.id.text_club_contact);

        textClub.setTypeface(gothamB);
        textClubContact.setTypeface(gothamB);

        _clubName = (EditText) findViewById(R.id.edit_club_name);
        _clubAddress = (EditText) findViewById(R.id.edit_club_address);
        _clubContactName = (EditText) findViewById(R.id.edit_club_contact_name);
        _clubContactLastname = (EditText) findViewById(R.id.edit_club_contact_lastname);
        _clubContactEmail = (EditText) findViewById(R.id.edit_club_contact_email);
        _clubContactPhone = (EditText) findViewById(R.id.edit_club_contact_phone);
    }

    /**
     * Checks run in this order: minimum lengths, then email format, then phone number. Only the
     * first failing check shows a dialog, and nothing is sent unless all of them pass.
     */
    private void doneClicked()
    {
        boolean isValid = true;

        // Minimum lengths are 1 for club name and contact first name and 3 for all other fields,
        // so an address "ab" or a last name "Li" makes the whole form invalid.
        if (_clubName.getText().length() < 1 || 
            _clubAddress.getText().length() < 3 ||
            _clubContactName.getText().length() < 1 ||
            _clubContactLastname.getText().length() < 3 ||
            _clubContactEmail.getText().length() < 3 ||
            _clubContactPhone.getText().length() < 3)
        {
            isValid = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.message_empty_fields));
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
        	// The email format is checked before the phone, so an invalid email hides any phone
        	// error until it is fixed.
        	if(isEmailValid(_clubContactEmail.getText().toString())){
        		
        		if(isPhoneNumberValid(_clubContactPhone.getText().toString())){
        			
        		}
        		else{
        			isValid = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getString(R.string.enter_valid_num));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
        		}
        	}
        	else{
                isValid = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.enter_valid_email));
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
        	}
        	
        }
        
        // isValid is cleared by each failing branch, so the request is built only when every check
        // has passed.
        if(isValid)
        {
        	String clubName = _clubName.getText().toString();
	        String clubAddress = _clubAddress.getText().toString();
	        String clubContactName = _clubContactName.getText().toString();
	        String clubContactLastname = _clubContactLastname.getText().toString();
	        String clubContactEmail = _clubContactEmail.getText().toString();
	        String clubContactPhone = _clubContactPhone.getText().toString();
	
	        // Build url params
	        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	        // The signed-in user's id from Settings goes with the form so the server can tie the
	        // club to that user.
	        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
	        params.add(new BasicNameValuePair("club_name", clubName));
	        params.add(new BasicNameValuePair("club_address", clubAddress));
	        params.add(new BasicNameValuePair("club_contact_name", clubContactName));
	        params.add(new BasicNameValuePair("club_contact_lastname", clubContactLastname));
	        params.add(new BasicNameValuePair("club_contact_email", clubContactEmail));
	        params.add(new BasicNameValuePair("club_contact_phone", clubContactPhone));
	        
	        // Execute request
	        AsyncRequest post = new AsyncRequest(this, "POST", params, 0);
	        // The action and the fixed English language are passed in the query string, and the
	        // fields travel as the POST parameters.
	        post.execute(Globals.APP_URL+"?lang=en&action=register_club");
        }
    }

	@Override
	public void asyncResponse(String response, int type) throws JSONException
	{
        // Check if request is successful
        Helper.Log("result: " + response);
        
        // Only a body that is exactly "1" after trimming counts as success, so "1\n" succeeds
        // while "ok", "0" or an empty body shows the error dialog.
        if (response.trim().equals("1"))
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.club_request_success));
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            
            // On success every field is cleared and focus returns to the club name, so a second
            // tap on send fails the length check instead of sending the same club again.
            _clubName.setText("");
            _clubAddress.setText("");
            _clubContactName.setText("");
            _clubContactLastname.setText("");
            _clubContactEmail.setText("");
            _clubContactPhone.setText("");

            _clubName.requestFocus();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.club_request_error));
            builder.setCancelable(true);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
	}
	
	 /**
	  * Returns true only when the whole string matches the pattern below, ignoring letter case.
	  */
	 public static boolean isEmailValid(String email)
	    {
	    	boolean isValid = false;

	    	String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

	    	// The pattern is compiled again on every call.
	    	Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    	Matcher matcher = pattern.matcher(email);
	    	if (matcher.matches())
	    	{
	    		isValid = true;
	    	}
	    	return isValid;
	    }

	 /**
	  * A number as the platform's phone pattern reads it: digits with an optional "+" country
	  * code, spaces, dashes, dots or brackets. "041123456" and "+38641123456" pass, "abc" fails.
	  */
	 public static boolean isPhoneNumberValid(String phone)
	    {
	    	boolean isValid = false;

	    	if(Patterns.PHONE.matcher(phone).matches()){
	    		isValid = true;
	    	}

	    	return isValid;
	    }
}

/*
 * Static helpers for an Android app: chunked logging, styled snackbars and dialogs, SHA-1 hex
 * hashing, timestamp formatting, circular bitmap cropping, dp and pixel conversion, recursive file
 * deletion, mapping of localized preference labels, and blocking HTTP POSTs. Most methods are
 * independent and keep no state between calls. The shared exception is the static _dialog field,
 * which both dialog factories overwrite and which their close buttons read when clicked.
 * Timestamps come in two units: GetCurrentTimeStamp, GetTimestamp, GetDate and
 * GetNewsListDateString use seconds, while GetMonthShort and GetChatDateString take milliseconds.
 */
package si.peltatra.feelink.lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import si.peltatra.feelink.R;

public class Helper {

	/**
	 * Holds the most recently built dialog from either factory below; each close button dismisses
	 * whatever this field holds at the moment of the click, not necessarily the dialog that owns
	 * the button.
	 */
	private static AlertDialog _dialog = null;
	/**
	 * Process-wide holders for a location listener and manager that any caller can read or
	 * replace.
	 */
	public static LocationListener LocationListener;
	public static LocationManager LocationManager;
	
	//extra long log text
	public static void LogLong(String tag, String prefix, String str) {
		// Logs in 4000-character pieces and recurses on the rest, so a 9000-character string
		// becomes entries of 4000, 4000 and 1000 characters, each with the prefix. A null string
		// falls to the else branch and logs the prefix followed by "null".
		if (str!= null && str.length() > 4000) {
		    Log.i(tag, prefix+" " + str.substring(0, 4000));
		    LogLong(tag, prefix, str.substring(4000));
		} else {
			Log.i(tag, prefix+" " + str);	
		}      
	}
	
	//change image bitmap with fading in-out animation
	public static void ChangeImageBitmap(Context c, final ImageView v, final Bitmap new_image) {        
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        // The bitmap swap happens only when the fade-out ends, so the old image fades fully before
        // the new one appears; the fade-in is then started from inside that callback.
        anim_out.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageBitmap(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener() 
                {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        // Both halves are set to 200 ms after loading, so a full swap takes about 400 ms.
        anim_out.setDuration(200);
        anim_in.setDuration(200);
        v.startAnimation(anim_out);
    }
	
	public static Snackbar createLongSnackbar(View parent, int textToShow) {
        final Snackbar snackbar = Snackbar.make(parent, textToShow, Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();
        // Every snackbar factory here applies the same opaque purple background, bold app typeface
        // from Settings and white text, looking the text view up by the support library's
        // snackbar_text id.
        snackbarView.setBackgroundColor(Color.argb(255, 126, 0, 113));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM,"bold"));
        textView.setTextColor(Color.WHITE);
        return snackbar;
    }
	
	/**
	 * Short-duration variant taking a literal string; ShowToastMessage uses it.
	 */
	public static Snackbar createSnackbar(View parent, String textToShow) {
        final Snackbar snackbar = Snackbar.make(parent, textToShow, Snackbar.LENGTH_SHORT); 
        final View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.argb(255, 126, 0, 113));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
        textView.setTextColor(Color.WHITE);
        return snackbar;
    }

    public static Snackbar createSnackbar(View parent, int textToShow) {
        final Snackbar snackbar = Snackbar.make(parent, textToShow, Snackbar.LENGTH_SHORT);
        final View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.argb(255, 126, 0, 113));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
        textView.setTextColor(Color.WHITE);
        return snackbar;
    }

    /**
     * The Context must be an Activity, because the cast is used to reach the window's content
     * view; any other Context throws ClassCastException. The caller picks the duration.
     */
    public static Snackbar createSnackbar(Context c, String textToShow, int length) {
        View rootView = ((Activity) c).getWindow().getDecorView().findViewById(android.R.id.content);
        final Snackbar snackbar = Snackbar.make(rootView, textToShow, length);
        final View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.argb(255, 126, 0, 113));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
        textView.setTextColor(Color.WHITE);
        return snackbar;
    }
	
	//show message as snackbar
	public static void ShowToastMessage(Context c, String t) {
		// Like the snackbar factory above, this requires an Activity so it can find the content
		// view to anchor to.
		View rootView = ((Activity) c).getWindow().getDecorView().findViewById(android.R.id.content);
		Snackbar snackbar = createSnackbar(rootView, t);
		snackbar.show();
	}
	
	//convert to hex, used in sha1
	private static String convToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        // Writes two lowercase hex digits per byte, high nibble first, so an empty array returns
        // an empty string.
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended to int before the shift; masking with 0x0F keeps only the
            // high nibble, so byte 0xA3 gives 0xA here and then 0x3 below, producing "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice per byte: two_halfs is 0 on the first test and 1 on
            // the second.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	//sha1 hash string
	public static String SHA1(String text) {
        MessageDigest md;
        // This 40-byte buffer is always replaced by digest(), which returns 20 bytes, so a
        // successful result is 40 hex characters.
        byte[] sha1hash = new byte[40];
        try 
        {
            md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count
            // passed to update.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            sha1hash = md.digest();
        } 
        catch (Exception e) 
        {
            // On failure the exception message is returned in place of a hash, so callers cannot
            // tell a digest from an error by type.
            return e.getMessage();    
        }
        return convToHex(sha1hash);
    }
	
	//check connection availability
	public static boolean IsNetworkAvailable(Object service) {
		// The argument must be the ConnectivityManager system service. The result is true whenever
		// any active network is reported, without checking that it is connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) service;
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}		
	
	//get timestamp
	public static long GetCurrentTimeStamp() {
		// Seconds since the epoch, truncated; GetDate and GetNewsListDateString expect this unit.
		return System.currentTimeMillis()/1000;
	}
	
	//get date from timestamp
	public static String GetDate(long timestamp) {		
		String result = "";
		// The seconds timestamp is scaled back to milliseconds. The output has the form d.M.yy,
		// H:mm,ss, with a comma between minutes and seconds.
		Date time = new Date(timestamp*1000);
		result = Integer.toString(time.getDate())+ "."; // day
		result += (Integer.toString(time.getMonth() + 1) + "."); // month
		// getYear() counts years since 1900, and characters 1 to 3 of its three-digit form are the
		// last two digits of the year, e.g. 123 gives "23".
		String year = Integer.toString(time.getYear()).substring(1, 3); // year				
		result += year + ", ";
		result += Integer.toString(time.getHours()) + ":"; // hours
		String minutes = Integer.toString(time.getMinutes());
		// Minutes and seconds are padded to two digits (5 becomes "05"); day, month and hour are
		// not padded.
		if (minutes.length() == 1) minutes = "0"+minutes;
		result +=  minutes + ","; // minutes
		String seconds = Integer.toString(time.getSeconds());
		if (seconds.length() == 1) seconds = "0"+seconds;
		result += seconds; // seconds
		return result;
	}
	
	//repeat background image
	public static void fixBackgroundRepeat(View view) {
	    Drawable bg = view.getBackground();
	    if (bg != null) {
	        // Only bitmap backgrounds are switched to tiling; null or any other drawable type
	        // leaves the view unchanged.
	        if (bg instanceof BitmapDrawable) {
	            BitmapDrawable bmp = (BitmapDrawable) bg;
	            bmp.mutate(); // make sure that we aren't sharing state anymore
	            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        }
	    }
	}	
	
	//log
	public static void Log(String text) {
		// Logs at info level with an empty tag.
		Log.i("", text);
	}
	
	//test request
	public static String Request(String url) {
		// Allowing everything on the calling thread's StrictMode policy lets this blocking network
		// call run even on the main thread, and the relaxed policy stays in effect for that thread
		// afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	    String result = "";
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    // The form body carries a fixed email field; the url is the only input from the caller.
	    nameValuePairs.add(new BasicNameValuePair("email", "user@mail.example"));
	    try {
	        // Execute HTTP Post Request
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse response = httpclient.execute(httppost);
	        result = EntityUtils.toString(response.getEntity());
	        // The response must be a JSON array. A non-empty array keeps the raw body as the
	        // result and logs the first element's user_id, and an empty one turns the result into
	        // "NULL".
	        JSONArray jArray = new JSONArray(result);	       
	        
	        if (jArray.length() > 0) {
	        	int u_id = Integer.parseInt(jArray.getJSONObject(0).getString("user_id"));
	        	Helper.Log("U_ID: " + u_id);
	        }
	        else result = "NULL";	        
	    } 
	    catch (Exception e) {
	    	if(e.getMessage() != null) {
	        	Helper.Log(e.getMessage());
	        }
	        else { 
	        	Helper.Log("exception empty");
	        }
	    	// Any failure, including a non-JSON body or a missing or non-numeric user_id, replaces
	    	// the result with "error".
	    	result = "error";
	    }
		return result;
	}
	
	//main alert dialog
	public static AlertDialog AlertDialogWithText(String title, String txt, Context ctx) {
		// Assigning the new dialog to the shared field before returning is what lets the close
		// button reach it.
		_dialog = new AlertDialog.Builder(ctx).setTitle(title)
								.setMessage(txt)
				   				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					   				public void onClick(DialogInterface dialogalert, int whichButton) {
					   					_dialog.dismiss();
					   				}
				   				})
				   				.create();
		return _dialog;
	}
	
	//no connection dialog
	public static AlertDialog AlertNoConnection(Context ctx) {
		// Same pattern as AlertDialogWithText, but themed with AppDialogs and filled with the
		// app's connection-error strings.
		_dialog = new AlertDialog.Builder(ctx, R.style.AppDialogs).setTitle(ctx.getResources().getString(R.string.alert_error))
								.setMessage(ctx.getResources().getString(R.string.alert_no_connection))
	   				.setPositiveButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
		   				public void onClick(DialogInterface dialogalert, int whichButton) {
		   					_dialog.dismiss();
		   				}
	   				})
	   				.create();
		return _dialog;
	}
	
	//get month short
	public static String GetMonthShort(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int month = cal.get(Calendar.MONTH);
		return new DateFormatSymbols().getMonths()[month].substring(0,3);
	}
	
	//get chat date string
	public static String GetChatDateString(long time) {
		Calendar now = Calendar.getInstance();
		Calendar timeToCheck = Calendar.getInstance();
		timeToCheck.setTimeInMillis(time);
		
		// Today means the same year and day of year in the device's default time zone, not the
		// last 24 hours.
		boolean today = now.get(Calendar.YEAR) == timeToCheck.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == timeToCheck.get(Calendar.DAY_OF_YEAR);
		
		String result;
		if (!today) {
			int month = timeToCheck.get(Calendar.MONTH);
			int day = timeToCheck.get(Calendar.DAY_OF_MONTH);
			String monthString = new DateFormatSymbols().getMonths()[month];
			// Earlier days read like "Mar 7", with a three-letter month and an unpadded day.
			result = monthString.substring(0,3) + " " + Integer.toString(day);
		}
		else {
			int hour = timeToCheck.get(Calendar.HOUR_OF_DAY);			
			int minute = timeToCheck.get(Calendar.MINUTE);
			// Times from today read as zero-padded 24-hour time, e.g. hour 9 and minute 5 give
			// "09:05".
			result = String.format("%02d:%02d", hour, minute);
		}
		return result;
	}
	
	//get news list date string
	public static String GetNewsListDateString(long time) {
		Calendar.getInstance();
		Calendar timeToCheck = Calendar.getInstance();
		// Unlike GetChatDateString, this input is in seconds and is scaled to milliseconds; the
		// result has a dot after the month, e.g. "Mar. 7".
		timeToCheck.setTimeInMillis(time*1000);
		
		String result;		
		int month = timeToCheck.get(Calendar.MONTH);
		int day = timeToCheck.get(Calendar.DAY_OF_MONTH);
		String monthString = new DateFormatSymbols().getMonths()[month];
		result = monthString.substring(0,3) + ". " + Integer.toString(day);
		
		return result;
	}
	
	//pixels for a percent of the display width
	public static int GetPixelsByPercent(float percent) {
	    // Turns a percentage into a fraction of MyDisplay.Width and truncates, e.g. 25 on a
	    // 1080-pixel width gives 270.
	    percent = percent / 100;
	    return (int) (MyDisplay.Width*percent);
	}
	
	//round bitmap	
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
		Bitmap result = null;
		result = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();  
		Rect rect;
		rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);  
		canvas.drawARGB(0, 0, 0, 0);  
		// The circle is centred with radius half the width, computed with integer division; for a
		// 200x200 bitmap that is centre (100,100), radius 100. A non-square bitmap still uses the
		// width for the radius.
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
		// SRC_IN keeps the source bitmap only where the circle was painted, so everything outside
		// the circle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);  
		return result;
	}
	
	//round bitmap big
	public static Bitmap getRoundedRectBitmapBig(Bitmap bitmap) {
		Bitmap result = null;
		result = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);		
		Paint paint = new Paint();
		Paint paintBorder = new Paint();
		Rect rect;
		rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paintBorder.setAntiAlias(true);
		// Only the border paint is anti-aliased; the mask paint gets bitmap filtering but no
		// anti-aliasing.
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(5);
		canvas.drawCircle((bitmap.getWidth()/2)+0.7f, (bitmap.getHeight()/2)+0.7f, (bitmap.getWidth()/2)+0.1f,
				paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		// The white ring's radius is reduced by half the 5-pixel stroke so it lies inside the
		// crop; at width 200 the radius is 97.6 and the stroke spans about 95.1 to 100.1.
		canvas.drawCircle( (bitmap.getWidth()/2)+0.7f,  (bitmap.getHeight()/2)+0.7f,  (bitmap.getWidth()/2)-(paintBorder.getStrokeWidth()/2)+0.1f,  paintBorder);
		return result;
	}
	
	//round bitmap big with large stroked edge
	public static Bitmap getRoundedBitmapLargeStroke(Bitmap bitmap) {
		Bitmap result = null;
		result = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);		
		Paint paint = new Paint();
		Paint paintBorder = new Paint();
		Rect rect;
		rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paintBorder.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStyle(Paint.Style.STROKE);
		// Same steps as getRoundedRectBitmapBig, but with a 15-pixel ring; at width 200 the ring
		// radius is 92.6 and the stroke spans about 85.1 to 100.1.
		paintBorder.setStrokeWidth(15);
		canvas.drawCircle((bitmap.getWidth()/2)+0.7f, (bitmap.getHeight()/2)+0.7f, (bitmap.getWidth()/2)+0.1f,
				paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		canvas.drawCircle( (bitmap.getWidth()/2)+0.7f,  (bitmap.getHeight()/2)+0.7f,  (bitmap.getWidth()/2)-(paintBorder.getStrokeWidth()/2)+0.1f,  paintBorder);
		return result;
	}

	//get timestamp
	public static String GetTimestamp() {
		// String form of the same whole-seconds value that GetCurrentTimeStamp returns.
		return Long.toString(System.currentTimeMillis()/1000);
	}
	
	//deleting dir
	public static boolean DeleteDirectory(File dir) {
		// Deletes depth-first, since a directory can only be removed once it is empty. A plain
		// file skips the loop and is deleted directly.
		if (dir!= null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
	            boolean success = DeleteDirectory(new File(dir, children[i]));
	            // Stops at the first child that cannot be deleted and returns false, leaving the
	            // remaining entries and the directory in place.
	            if (!success) {
	                return false;
	            }
	        }
	    }
    	// A null argument skips the loop and reaches this call, which throws NullPointerException.
    	return dir.delete();	           	
	}
	
	public static int GetPixelsFromDP(Resources res, int dp) {		
		// Multiplies by the display density and truncates, e.g. 10 dp at density 2.625 gives
		// 26.25, returned as 26.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, res.getDisplayMetrics());		
	}
	
	public static int GetPixelsFromDP(Resources res, float dp) {		
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
		
	}
	
	public static int GetDPFromPixels(Resources res, int px) {
		final float scale = res.getDisplayMetrics().density;
		// The float density makes this a float division, rounded up, e.g. 100 px at density 3.0
		// gives 33.33, returned as 34.
		return (int) Math.ceil(px / scale);
	}
	
	/**
	 * Instance counterpart of IsNetworkAvailable with the same active-network check; the argument
	 * must be a ConnectivityManager.
	 */
	private boolean isNetworkEnabled(Object service) {
		ConnectivityManager cmgr = (ConnectivityManager) service;
		return (cmgr.getActiveNetworkInfo() != null ) ? true : false;
	}
	
	/**
	 * Maps a displayed interest label to the key both, male or female, ignoring case. For si, cat
	 * and es only that language's labels match. Any other language accepts English or any of those
	 * three languages' labels. An unmatched value gives an empty string.
	 */
	public static String GetInterestedKeyByValue(String value) {
		String res = "";
		String lng = Settings.GetLang();	
		if (lng.equals("si")) {
			if (value.equalsIgnoreCase("oboje")) res = "both";
			else if (value.equalsIgnoreCase("moške")) res = "male";
			else if (value.equalsIgnoreCase("ženske")) res = "female";
		}
		else if (lng.equals("cat")) {
			if (value.equalsIgnoreCase("ambdos")) res = "both";
			else if (value.equalsIgnoreCase("home")) res = "male";
			else if (value.equalsIgnoreCase("dona")) res = "female";
		}
		else if (lng.equals("es")) {
			if (value.equalsIgnoreCase("ambos")) res = "both";
			else if (value.equalsIgnoreCase("hombre")) res = "male";
			else if (value.equalsIgnoreCase("mujer")) res = "female";
		}
		else {
			if (value.equalsIgnoreCase("both") || value.equalsIgnoreCase("oboje") || 
					value.equalsIgnoreCase("ambdos") || value.equalsIgnoreCase("ambos")) 
				res = "both";
			else if (value.equalsIgnoreCase("male") || value.equalsIgnoreCase("moške") ||
					value.equalsIgnoreCase("home") || value.equalsIgnoreCase("hombre")) 
				res = "male";
			else if (value.equalsIgnoreCase("female") || value.equalsIgnoreCase("ženske") ||
					value.equalsIgnoreCase("dona") || value.equalsIgnoreCase("mujer")) 
				res = "female";
		}
		return res;
	}
	
	/**
	 * Same structure as GetInterestedKeyByValue for gender labels, with only male and female as
	 * results and an empty string when nothing matches.
	 */
	public static String GetGenderKeyByValue(String value) {
		String res = "";
		String lng = Settings.GetLang();	
		if (lng.equals("si")) {
			if (value.equalsIgnoreCase("moški")) res = "male";
			else if (value.equalsIgnoreCase("ženska")) res = "female";
		}
		else if (lng.equals("cat")) {
			if (value.equalsIgnoreCase("masculí")) res = "male";
			else if (value.equalsIgnoreCase("femení")) res = "female";
		}
		else if (lng.equals("es")) {
			if (value.equalsIgnoreCase("masculino")) res = "male";
			else if (value.equalsIgnoreCase("femenino")) res = "female";
		}
		else {
			if (value.equalsIgnoreCase("male") || value.equalsIgnoreCase("moški") ||
					value.equalsIgnoreCase("masculí") || value.equalsIgnoreCase("masculino")) 
				res = "male";
			else if (value.equalsIgnoreCase("female") || value.equalsIgnoreCase("ženska") ||
					value.equalsIgnoreCase("femení") || value.equalsIgnoreCase("femenino")) 
				res = "female";
		}
		return res;
	}
	
	/**
	 * Goes the other way: it accepts the keys both, men and women and returns a capitalized label
	 * in the current language. Any other key gives an empty string.
	 */
	public static String GetInterestedValueByKey(String value) {
		String res = "";
		String lng = Settings.GetLang();	
		if (lng.equals("si")) {
			if (value.equalsIgnoreCase("both")) res = "Oboje";
			else if (value.equalsIgnoreCase("men")) res = "Moške";
			else if (value.equalsIgnoreCase("women")) res = "Ženske";
		}
		else if (lng.equals("cat")) {
			if (value.equalsIgnoreCase("both")) res = "Ambdos";
			else if (value.equalsIgnoreCase("men")) res = "Home";
			else if (value.equalsIgnoreCase("women")) res = "Dona";
		}
		else if (lng.equals("es")) {
			if (value.equalsIgnoreCase("both")) res = "Ambos";
			else if (value.equalsIgnoreCase("men")) res = "Hombre";
			else if (value.equalsIgnoreCase("women")) res = "Mujer";
		}
		else {
			if (value.equalsIgnoreCase("both")) res = "Both";
			else if (value.equalsIgnoreCase("men")) res = "Male";
			else if (value.equalsIgnoreCase("women")) res = "Female";
		}
		return res;
	}
	
	/**
	 * Inner, non-static class, so creating one needs an enclosing Helper instance. It performs the
	 * same request as Request() on a background thread.
	 */
	public class LongOperation extends AsyncTask<String, Void, Void> {
		String url;
		String result = "";		

		private final HttpClient Client = new DefaultHttpClient();		
		private String Content;
		private String Error = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		// Call after onPreExecute method
		protected Void doInBackground(String... urls) {			
			 try {
			        HttpClient httpclient = new DefaultHttpClient();
			        // The URLs passed to execute are ignored; the request goes to the url field,
			        // which therefore has to be assigned before the task runs.
			        HttpPost httppost = new HttpPost(url);
			        
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        nameValuePairs.add(new BasicNameValuePair("email", "user@mail.example"));
			        
			        // Execute HTTP Post Request
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        HttpResponse response = httpclient.execute(httppost);
			        // The result field ends up holding the raw body, "NULL" or "error" under the
			        // same rules as Request(). It is read by no callback, since onPostExecute is
			        // empty.
			        result = EntityUtils.toString(response.getEntity());
			       
			        JSONArray jArray = new JSONArray(result);
			       
			        if (jArray.length() > 0) {
			        	int u_id = Integer.parseInt(jArray.getJSONObject(0).getString("user_id"));
			        	Helper.Log("U_ID: " + u_id);
			        }
			        else result = "NULL";
			        
			    } 
			    catch (Exception e) {
			        if(e.getMessage() != null) {
			        	Helper.Log(e.getMessage());
			        }
			        else { 
			        	Helper.Log("exception empty");
			        }
			        result = "error";
			    }
			 return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
		
		}
	}
	
	public static int RandomNumber(int min, int max) {
		Random rand = new Random();
		// Both ends are inclusive: min 1 and max 6 call nextInt(6) and add 1, giving 1 through 6.
		// If max is less than min, the bound is zero or negative and nextInt throws
		// IllegalArgumentException.
		return rand.nextInt((max - min) + 1) + min;
	}
	
}

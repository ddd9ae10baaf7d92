/*
 * Holds the app's process-wide state in static fields and saves chosen user values to the default
 * shared preferences. initialize must run with a Context before the setters and preference
 * readers, because they all read through the stored context. It loads the login state, user ID,
 * nick, Facebook ID, purchased likes and location flag into fields. Each Set method updates its
 * field and commits the same value, so the two stay in step. Filter values are stored in English
 * and translated to or from the current GetLang code when saved or shown, while
 * GetFilterForRequest turns them into request parameters; event lookups scan Events and AllEvents,
 * and getTaggableFriends fills the taggable-friend fields asynchronously.
 */
package si.peltatra.feelink.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

import si.peltatra.feelink.R;
import si.peltatra.feelink.TabScreenActivity;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.model.DetailGroup;
import si.peltatra.feelink.lib.model.DetailQuestion;
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.SkuItem;

public class Settings {

    /**
     * Never assigned in this class; it holds whatever instance other code stores in it.
     */
    public static TabScreenActivity TabScreenActivity;
    /**
     * Scans Events linearly and keeps overwriting ev without breaking, so if several events share
     * an ID the last one in the list wins; returns null when Events is null or nothing matches.
     */
    public static Event getEventById(int id){
        Event ev=null;
        if(Events!=null)
            for (Event e : Events) {
                if (e.getEventID()==id){
                    ev=e;
                }
            }
        return ev;
    }

    /**
     * Same lookup as getEventById but over AllEvents, again returning the last match or null.
     */
    public static Event getAllEventById(int id){
        Event ev=null;
        if(AllEvents!=null)
            for (Event e : AllEvents) {
                if (e.getEventID()==id){
                    ev=e;
                }
            }
        return ev;
    }

    /**
     * Collects each event in AllEvents whose club has the given ID, sorts them by start time
     * descending and returns the first. Example: start times 100, 300 and 200 sort to 300, 200,
     * 100, so the event starting at 300 is returned. Returns null when AllEvents is null or no
     * event belongs to the club.
     */
    public static Event getFirstClubEvent(int clubID){
        Event ev=null;
        ArrayList<Event> evs = new ArrayList<>();

        if(AllEvents!=null) {
            for (Event e : AllEvents) {
                if (e.getClub().getClubID() == clubID) {
                    evs.add(e);
                }
            }

            // Comparing B against A, rather than A against B, is what puts later start times
            // first; Long.compareTo avoids casting a long difference to int.
            Collections.sort(evs, new Comparator<Event>() {
                @Override
                public int compare(Event a, Event b) {
                    Long dateA = a.getEventStartDate().getTime();
                    Long dateB = b.getEventStartDate().getTime();
                    //reverse sorting - highest (latest start) at the top
                    return dateB.compareTo(dateA);
                }
            });

            // Guarding the size keeps get(0) from throwing for a club with no events; ev then
            // stays null.
            if(evs.size()>0)
                ev=evs.get(0); // newest event - started last

        }
        return ev;
    }

    /**
     * Requests the user's taggable friends from the Graph API and stores the result in
     * _taggableWrappers and TaggableNames once the response arrives. The request runs
     * asynchronously, so this method returns before either field changes, and callers reading them
     * right away see the previous values. When the passed session is null it falls back to the
     * cached active session, and nothing is sent unless that session exists and is opened.
     */
    public static void getTaggableFriends(Session session, Context context)
    {
        if(session==null)
            session=Session.openActiveSessionFromCache(context);

        if(session!=null && session.getState()!=null && session.getState().isOpened())
        {
            Request req=new Request(session, "/me/taggable_friends", null, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    // A response without a graph object leaves both fields unchanged and only
                    // logs.
                    GraphObject graphObject = response.getGraphObject();
                    if(graphObject!=null)
                    {
                        JSONObject jsonObject = graphObject.getInnerJSONObject();
                        // The inner JSON is turned back into a string so Gson can map it onto
                        // TaggableFriendsWrapper in one step.
                        String taggableFriendsJson = jsonObject.toString();
                        Gson gson = new Gson();
                        TaggableFriendsWrapper taggableFriendsWrapper = gson.fromJson(taggableFriendsJson, TaggableFriendsWrapper.class);
                        Settings._taggableWrappers=taggableFriendsWrapper;

                        //names joined with '|'
                        Settings.TaggableNames="";
                        // Builds a pipe-joined list: friends named A and B give "A|B|" here, and
                        // the trailing pipe is cut below.
                        for (TaggableFriends tf : Settings._taggableWrappers.getData()) {
                            Settings.TaggableNames=Settings.TaggableNames+tf.getName()+"|";
                        }
                        if(Settings.TaggableNames.endsWith("|"))
                            Settings.TaggableNames=Settings.TaggableNames.trim().substring(0, Settings.TaggableNames.length()-1);
                    }
                    else
                        Helper.Log("GraphObject empty");
                }
            });
            // The fields parameter limits each friend entry to name and a large picture; it has to
            // be set before executeAsync sends the request.
            Bundle bundle=new Bundle();
            bundle.putString("fields", "name,picture.type(large)");
            req.setParameters(bundle);
            req.executeAsync();
        }
        else
            Log.i("Session", "Session null");
    }

    public static BroadcastReceiver Receiver;
    /**
     * Last parsed taggable-friends response, replaced as a whole by each callback that gets a
     * graph object.
     */
    public static TaggableFriendsWrapper _taggableWrappers;
    public static String UserFbID;
    public static String Nick;
    public static boolean IsUserLogged;
    public static boolean IsAppActive;
    public static boolean LowOnMemory;
	public static String DeviceID;
	/**
	 * Loaded from "user_id" by initialize; 0 when nothing was ever stored.
	 */
	public static int UserID;
	public static HashMap<Integer,DetailQuestion> DetailQuestions;
	public static HashMap<Integer,DetailGroup> DetailGroups;
	public static ArrayList<Event> Events;
    public static ArrayList<Event> AllEvents;
	public static SlidingMenu SlidingMenu;
    public static int SelectedTabIndex;
	/**
	 * Compared by GetAppTypeface(int, String) and the matching overrideFonts to choose the asset
	 * file prefix.
	 */
	public static int TYPEFACE_OPENSANS=1;
	public static int TYPEFACE_GOTHAM=2;
    public static boolean IsChatActive=false;
    public static boolean IsPlayActive=false;
    /**
     * Also written to "notif_type" by SetNotificationType; GetNotificationType reads that key, not
     * this field.
     */
    public static String NotificationType="";
    public static boolean IsPlayFromZoom=false;
    public static Configuration langConfig=null;
    public static boolean RefreshAttendance=false;
    /**
     * Mirrors the "user_likes_num" preference; change it through SetPurchasedLikesNum so the
     * stored value stays equal.
     */
    public static int PurchasedLikesNumber;
    public static ArrayList<SkuItem> SkuItems;

    public static IInAppBillingService InAppService;
    /**
     * Names from _taggableWrappers joined with '|', rebuilt in the same callback.
     */
    public static String TaggableNames;
    public static long TotalMemory;

	private static  String TAG = "Settings";
    /**
     * Mirrors "is_location_written"; reset to false whenever the user is logged out through
     * SetUserLogged.
     */
    public static boolean LocationWritten = false;

	/**
	 * Set only by initialize; every preference accessor except GetMetricUnit, which takes its own
	 * context, reads through it, as does font loading.
	 */
	private static Context context;
	/**
	 * Must run before any other preference-backed method. Each value is read with a default for a
	 * fresh install: not logged in, user ID 0, empty nick and Facebook ID, 0 likes and location
	 * not written. SkuItems is replaced with a new empty list on each call.
	 */
	public static void initialize(Context _context){
		context=_context;
		
		IsUserLogged=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_user_logged", false);
	    UserID=PreferenceManager.getDefaultSharedPreferences(context).getInt("user_id", 0);
	    Nick=PreferenceManager.getDefaultSharedPreferences(context).getString("nick", "");
	    UserFbID=PreferenceManager.getDefaultSharedPreferences(context).getString("user_fb_id", "");
        PurchasedLikesNumber=PreferenceManager.getDefaultSharedPreferences(context).getInt("user_likes_num", 0);

        SkuItems =  new ArrayList<SkuItem>();

        LocationWritten = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_location_written", false);
	}

    /**
     * Each Set method follows one pattern: update the static field first, then commit the same
     * value so it survives a restart. commit writes synchronously, so the call returns only after
     * the preference is saved.
     */
    public static void SetLocationWritten(boolean l)
    {
        LocationWritten=l;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_location_written", l).commit();
    }

    public static void SetPurchasedLikesNum(int num)
    {
        PurchasedLikesNumber=num;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("user_likes_num", num).commit();
    }

    public static void SetUserFacebookID(String fbid)
	{
			UserFbID=fbid;
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_fb_id", fbid).commit();
	}
	
	/**
	 * Logging out (false) also clears the location flag through SetLocationWritten, so the next
	 * login starts with it unset; logging in leaves the flag as it was.
	 */
	public static void SetUserLogged(boolean l)
	{
		IsUserLogged=l;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_user_logged", l).commit();
        if (!l)
            SetLocationWritten(l);
	}
	
	public static void SetUserID(int uid)
	{
		UserID=uid;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("user_id", uid).commit();
	}
	public static void SetUserNick(String nick)
	{
		Nick=nick;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nick", nick).commit();
	}
	
	public static void SetNotificationType(String t)
	{
		NotificationType=t;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notif_type", t).commit();
	}
	
	/**
	 * Reads straight from preferences rather than the NotificationType field, so it reflects the
	 * last SetNotificationType even after a restart.
	 */
	public static String GetNotificationType()
	{
        return PreferenceManager.getDefaultSharedPreferences(context).getString("notif_type", "");
	}
	
	/**
	 * Stores a filter value under the key chosen by type; types other than 0, 1, 3, 5, 7, 8, 9 and
	 * 20 to 26 store nothing. For gender (0) and interested-in (8), the localized label is first
	 * turned into the English value that the rest of the class compares against, based on GetLang.
	 */
	public static void SaveFilter(int type, String value)
	{
		// Example: with GetLang returning "si", saving "Moški" as type 0 matches
		// case-insensitively and stores "Male". A value that matches no label for the language, or
		// any value under English, is stored unchanged.
		if(type==0) //gender
		{
			//localized value -> stored english value
			if(GetLang().equals("si"))
			{
				if(value.equalsIgnoreCase("oboje"))
					value="Both";
				else if(value.equalsIgnoreCase("moški"))
					value="Male";
				else if(value.equalsIgnoreCase("ženska"))
					value="Female";
			}
			else if(GetLang().equals("cat"))
			{
				if(value.equalsIgnoreCase("ambdos"))
					value="Both";
				else if(value.equalsIgnoreCase("masculí"))
					value="Male";
				else if(value.equalsIgnoreCase("femení"))
					value="Female";
			}
			else if(GetLang().equals("es"))
			{
				if(value.equalsIgnoreCase("ambos"))
					value="Both";
				else if(value.equalsIgnoreCase("masculí"))
					value="Male";
				else if(value.equalsIgnoreCase("femenino"))
					value="Female";
			}
			
			 // The write comes after the language branches so that the translated value, not the
			 // label, reaches preferences.
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_gender", value).commit();
		}
		else if(type==8) //interested in
		{
			//localized value -> stored english value
			if(GetLang().equals("si"))
			{
				if(value.equalsIgnoreCase("oboje"))
					value="Both";
				else if(value.equalsIgnoreCase("moške"))
					value="Men";
				else if(value.equalsIgnoreCase("ženske"))
					value="Women";
			}
			else if(GetLang().equals("cat"))
			{
				if(value.equalsIgnoreCase("ambdos"))
					value="Both";
				else if(value.equalsIgnoreCase("home"))
					value="Men";
				else if(value.equalsIgnoreCase("dona"))
					value="Women";
			}
			else if(GetLang().equals("es"))
			{
				if(value.equalsIgnoreCase("ambos"))
					value="Both";
				else if(value.equalsIgnoreCase("hombre"))
					value="Men";
				else if(value.equalsIgnoreCase("mujer"))
					value="Women";
			}
			
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_interested", value).commit();
		}
		else if(type==7)
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_distance", value).commit();
		else if(type==3)
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_height", value).commit();
		else if(type==5)
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_weight", value).commit();
		else if(type==1)
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_age", value).commit();
		else if(type==9)
			 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("filter_online", value).commit();
        else if(type==20)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_min_discount", value).commit();
        else if(type==21)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_max_drink_price", value).commit();
        else if(type==22)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_max_bottle_price", value).commit();
        else if(type==23)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_max_distance", value).commit();
        else if(type==24)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_show_offers", value).commit();
        else if(type==25)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_show_attending", value).commit();
        else if(type==26)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("club_filter_show_guest_list", value).commit();
	}
	
	/**
	 * Reverse of SaveFilter for display: reads the stored value, or a default when nothing is
	 * stored, and for types 0 and 8 translates the English value into the label for the current
	 * language. Example: a stored "Female" with GetLang "es" returns "Femenino"; with no stored
	 * gender, the default "Both" under "cat" becomes "Ambdos". An unknown type returns "empty".
	 */
	public static String GetFilterValue(int type)
	{
		String val="empty";
		if(type==0) //gender
		{
			val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_gender", "Both");
			
			//stored english value -> localized value
			if(GetLang().equals("si"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Oboje";
				else if(val.equalsIgnoreCase("male"))
					val="Moški";
				else if(val.equalsIgnoreCase("female"))
					val="Ženska";
			}
			else if(GetLang().equals("cat"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Ambdos";
				else if(val.equalsIgnoreCase("male"))
					val="Masculí";
				else if(val.equalsIgnoreCase("female"))
					val="Femení";
			}
			else if(GetLang().equals("es"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Ambos";
				else if(val.equalsIgnoreCase("male"))
					val="Masculí";
				else if(val.equalsIgnoreCase("female"))
					val="Femenino";
			}
			
		}
		else if(type==8) //interested in
		{
			val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_interested", "Both");
			
			//stored english value -> localized value
			if(GetLang().equals("si"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Oboje";
				else if(val.equalsIgnoreCase("men"))
					val="Moške";
				else if(val.equalsIgnoreCase("women"))
					val="Ženske";
			}
			else if(GetLang().equals("cat"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Ambdos";
				else if(val.equalsIgnoreCase("men"))
					val="Home";
				else if(val.equalsIgnoreCase("women"))
					val="Dona";
			}
			else if(GetLang().equals("es"))
			{
				if(val.equalsIgnoreCase("both"))
					val="Ambos";
				else if(val.equalsIgnoreCase("men"))
					val="Hombre";
				else if(val.equalsIgnoreCase("women"))
					val="Mujer";
			}
			
		}
		else if(type==7)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_distance", "1000");
		else if(type==3)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_height", "140-210 cm");
		else if(type==5)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_weight", "40-120 kg");
		else if(type==1)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_age", "18-60");
		else if(type==9)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_online", "false");
        else if(type==20)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_min_discount", "0");
        else if(type==21)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_drink_price", "30");
        else if(type==22)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_bottle_price", "1000");
        else if(type==23)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_distance", "200");
        else if(type==24)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_offers", "false");
        else if(type==25)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_attending", "false");
        else if(type==26)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_guest_list", "false");

		return val;
	}
	
	/**
	 * Turns a stored filter into the form sent with requests. It does no language translation and
	 * has its own defaults for unset filters, separate from GetFilterValue's. For example, an
	 * unset age gives "18-99" here and "18-60" there.
	 */
	public static String GetFilterForRequest(int type)
	{
		String val="";
		if(type==0)
		{
			val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_gender", "");
			// "Both" becomes an empty string so that no gender constraint is sent; other values
			// are lowercased, so "Male" gives "male".
			if(val.equalsIgnoreCase("both"))
					val="";
				else
					val=val.toLowerCase();
			Helper.Log("REQUEST1 GENDER:"+val);
		}
		else if(type==7){
			// Removes every non-digit character, so a value such as "1000 km" would become "1000";
			// the height and weight branches below strip only their unit suffix and keep the dash
			// range.
			val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_distance", "6000").replaceAll("[\\D]", "");
        }
		else if(type==1)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_age", "18-99");
		else if(type==3)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_height", "130-210").replaceAll("cm", "").trim();
		else if(type==5)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_weight", "40-150").replaceAll("kg", "").trim();
		else if(type==8)
		{
			// Maps the English interested-in value to the gender word used in requests: "Men"
			// gives "male", "Women" gives "female" and "Both" gives an empty string. Anything else
			// passes through unchanged.
			val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_interested", "");
			if(val.equalsIgnoreCase("both"))
				val="";
			else if(val.equalsIgnoreCase("men"))
				val="male";
			else if(val.equalsIgnoreCase("women"))
				val="female";
			Helper.Log("REQUEST1 INTERESTER:"+val);
		}
		else if(type==9)
			 val= PreferenceManager.getDefaultSharedPreferences(context).getString("filter_online", "false");
        else if(type==20)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_min_discount", "5");
        else if(type==21)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_drink_price", "10");
        else if(type==22)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_bottle_price", "70");
        else if(type==23)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_max_distance", "25");
        else if(type==24)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_offers", "true");
        else if(type==25)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_attending", "false");
        else if(type==26)
            val= PreferenceManager.getDefaultSharedPreferences(context).getString("club_filter_show_guest_list", "false");

		return val;
	}
	/**
	 * Returns "mi" only when the stored "distance_units" equals the imperial label string,
	 * ignoring case. Any other value, including the metric default when nothing is stored, gives
	 * "km". Uses the passed context, not the one from initialize.
	 */
	public static String GetMetricUnit(Context context)
	{
        String unit = PreferenceManager.getDefaultSharedPreferences(context).getString("distance_units", context.getString(R.string.unit_metric));
        if(unit.equalsIgnoreCase(context.getString(R.string.unit_imperial)))
		{
        	 unit = "mi";
		}
		else
		{
			 unit="km";
		}
		return unit;
	}
	
	/**
	 * Stores the language label as given; GetLang and GetLangForWeb recognise it by matching it
	 * against their lists of names.
	 */
	public static void SaveLang(String lang)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", lang).commit();
	}
	
	public static String GetAppLanguage()
	{
        // The default here is "English", while GetLang and GetLangForWeb fall back to "eng" for
        // the same missing key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_language", "English");
	}
	
	/**
	 * Loads the Open Sans weight named by type from the assets, so "bold" would load
	 * "fonts/opensans-bold.ttf"; a new Typeface is created on each call.
	 */
	public static Typeface GetAppTypeface(String type){
			return Typeface.createFromAsset(context.getAssets(), "fonts/opensans-"+type+".ttf");
	}
	/**
	 * Picks the asset prefix by font family; a family other than the two constants returns null.
	 */
	public static Typeface GetAppTypeface(int fontFamily, String type){
		Typeface tf =null;
		if(fontFamily==TYPEFACE_OPENSANS)
			return Typeface.createFromAsset(context.getAssets(), "fonts/opensans-"+type+".ttf");
		else if(fontFamily==TYPEFACE_GOTHAM)
			return Typeface.createFromAsset(context.getAssets(), "fonts/gotham-"+type+".ttf");
		return tf;
	}
	
	/**
	 * Walks the view tree depth-first: groups recurse into each child, and only non-group
	 * TextViews receive the typeface. Each recursive call loads the typeface again. Any exception,
	 * such as a failed asset load, is caught and printed, which leaves that subtree unchanged. The
	 * context parameter is only passed along; the font is loaded with the context from initialize.
	 */
	public static void overrideFonts(final Context context, final View v, final String type) {
	    try {
	    	Typeface tf = GetAppTypeface(type);
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i = 0; i < vg.getChildCount(); i++) {
	                View child = vg.getChildAt(i);
	                overrideFonts(context, child,type);
	            }
	        } else if (v instanceof TextView) {
	            ((TextView) v).setTypeface(tf);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * Same traversal with the font chosen by family; for an unknown family tf is null and is still
	 * passed to each TextView.
	 */
	public static void overrideFonts(final Context context, final View v, int fontFamily, final String type) {
	    try {
	    	Typeface tf = GetAppTypeface(fontFamily,type);
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i = 0; i < vg.getChildCount(); i++) {
	                View child = vg.getChildAt(i);
	                overrideFonts(context, child,fontFamily,type);
	            }
	        } else if (v instanceof TextView) {
	            ((TextView) v).setTypeface(tf);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Maps the stored language label to the code used for web requests. Unlike GetLang, it returns
	 * "en" before touching preferences when initialize has not run, and it gives "en" rather than
	 * "eng" for English. Example: "Español" matches case-insensitively and gives "es".
	 */
	public static String GetLangForWeb() {
		String s="en";//default english
		if(context==null){
			return s;
		}
    	//check what is selected as a language and set language string for web
		String lng=PreferenceManager.getDefaultSharedPreferences(context).getString("app_language", "eng");
		if(lng.equalsIgnoreCase("slo") || lng.equalsIgnoreCase("slovenian") || lng.equalsIgnoreCase("esloveno")
                || lng.equalsIgnoreCase("eslovè") || lng.equalsIgnoreCase("slovenščina"))
			s="si";
		else if(lng.equalsIgnoreCase("esp") || lng.equalsIgnoreCase("spanish") || lng.equalsIgnoreCase("español")
                || lng.equalsIgnoreCase("espanyol") || lng.equalsIgnoreCase("espanol"))
			s="es";
		else if(lng.equalsIgnoreCase("cat") || lng.equalsIgnoreCase("catalan") || lng.equalsIgnoreCase("catalán")
                || lng.equalsIgnoreCase("català") || lng.equalsIgnoreCase("catalàn")) {
        s="cat";
    }
                else if(lng.equalsIgnoreCase("eng"))
            s="en";
        else
            s="en";
        return s;
    }
	
	/**
	 * Uses the same label lists as GetLangForWeb, but a stored or default "eng" returns "eng",
	 * while any unmatched label, such as a stored "English", returns "en". SaveFilter and
	 * GetFilterValue branch only on "si", "cat" and "es", so both English results leave filter
	 * values untranslated.
	 */
	public static String GetLang() {
    	//check what is selected as a language and return its short code
		String lng=PreferenceManager.getDefaultSharedPreferences(context).getString("app_language", "eng");
		String s;
		if(lng.equalsIgnoreCase("slo") || lng.equalsIgnoreCase("slovenian") || lng.equalsIgnoreCase("esloveno")
                || lng.equalsIgnoreCase("eslovè") || lng.equalsIgnoreCase("slovenščina"))
			s="si";
		else if(lng.equalsIgnoreCase("esp") || lng.equalsIgnoreCase("spanish") || lng.equalsIgnoreCase("español")
                || lng.equalsIgnoreCase("espanyol") || lng.equalsIgnoreCase("espanol"))
			s="es";
		else if(lng.equalsIgnoreCase("cat") || lng.equalsIgnoreCase("catalan") || lng.equalsIgnoreCase("catalán")
                || lng.equalsIgnoreCase("català") || lng.equalsIgnoreCase("catalàn"))
			s="cat";
		else  if(lng.equalsIgnoreCase("eng"))
			s="eng";
        else
            s = "en";
        return s;
    }
	
	/**
	 * Master switch read from "notifications", on by default; each per-type check below returns
	 * false whenever it is off.
	 */
	public static boolean IsSoundNotificationsOn()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true);
	}
	
	/**
	 * Example: with the master switch on and "notifications_new_message" never set, this returns
	 * true; with the master switch off it returns false whatever the per-type value is.
	 */
	public static boolean IsChatNotificationsOn()
	{
		if(IsSoundNotificationsOn())
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_message", true);
		else
			return false;
	}
	
	public static boolean IsLikeNotificationsOn()
	{
		if(IsSoundNotificationsOn())
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_like", true);
		else
			return false;
	}
	
	public static boolean IsVisitNotificationsOn()
	{
		if(IsSoundNotificationsOn())
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_visit", true);
		else
			return false;
	}
	
	/**
	 * Like the other gated checks, it reads preferences on each call rather than caching, so both
	 * the master switch and its own key reflect the latest commits.
	 */
	public static boolean IsMatchNotificationsOn()
	{
		if(IsSoundNotificationsOn())
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_match", true);
		else
			return false;
	}

}

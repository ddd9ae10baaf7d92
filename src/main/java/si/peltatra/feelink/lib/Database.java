/*
 * Keeps the app's local SQLite store as a single shared SQLiteOpenHelper with tables for users,
 * the signed-in user's profile and question answers, badge counters, the chat list, chat messages,
 * Facebook friends and drink purchases. initialize must run with a Context before getInstance,
 * which throws if it has not. Most methods get a handle from getWritableDB, run SQL built by
 * joining integer ids into the text, and turn cursor rows into model objects. Several writers work
 * as upserts: they look for an existing row by its key, then update it or insert a new one.
 * onUpgrade drops some tables and then reruns onCreate, which recreates them empty.
 */
package si.peltatra.feelink.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import si.peltatra.feelink.lib.adapters.ChatMessage;
import si.peltatra.feelink.lib.model.ActiveUser;
import si.peltatra.feelink.lib.model.BadgeInfo;
import si.peltatra.feelink.lib.model.ChatUser;
import si.peltatra.feelink.lib.model.Drink;
import si.peltatra.feelink.lib.model.FacebookFriend;
import si.peltatra.feelink.lib.model.PurchaseTicket;
import si.peltatra.feelink.lib.model.User;

public class Database extends SQLiteOpenHelper {
	private final static String DB_NAME = "FeelinkDB";
	private final static String TABLE_USER = "User";
	private final static String TABLE_ACTIVE_USER = "ActiveUser";
	private final static String TABLE_BADGES = "Badges";
	private final static String TABLE_BADGES_CHAT = "ChatBadges";
	private final static String TABLE_ACTIVE_USER_DETAILS = "ActiveUserDetails";
	private final static String TABLE_CHAT_LIST = "ChatList";
	private final static String TABLE_CHAT_MESSAGES = "ChatMessages";
	private final static String TABLE_FB_FRIENDS = "FacebookFriends";
	private final static String TABLE_DRINK_PURCHASES = "DrinkPurchases";
	private final static String TABLE_TICKETED_EVENTS = "TicketedEvents";
	private final static String TAG = "Database";
	/**
	 * Shared helper. initialize sets it, and getInstance also creates it when it is null.
	 */
	private static Database instance = null;
	/**
	 * Kept in a static field so getInstance can build the helper again. A non-null value is the
	 * only precondition getInstance checks.
	 */
	private static Context context;
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. An older file triggers
	 * onUpgrade when it is first opened.
	 */
	private final static int DATABASE_VERSION = 2;
	/**
	 * Set by the worker thread in getWritableDB and read after the join. It holds the most
	 * recently opened handle.
	 */
	private SQLiteDatabase WritableDB;
	private SQLiteDatabase ReadableDB;
	/**
	 * Replaces any existing instance every time it is called, so a second call builds a new helper
	 * and getInstance returns the newest one.
	 */
	public static void initialize(final Context ctx) {
		context = ctx;
		instance = new Database(context);
	}
	/**
	 * getWritableDatabase opens or creates the file, and SQLiteOpenHelper runs onCreate or
	 * onUpgrade when needed. The explicit onCreate afterwards is harmless because every statement
	 * is CREATE TABLE IF NOT EXISTS. It also creates any table that is missing from an existing
	 * file without a version change.
	 */
	public Database(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		Helper.Log("database INIT");
		onCreate(getWritableDatabase());
	}
	/**
	 * Synchronized so that concurrent callers see a single construction. It throws
	 * IllegalArgumentException when initialize never stored a Context.
	 */
	public static synchronized Database getInstance() {
		if (context == null) {
			throw new java.lang.IllegalArgumentException(
					"Impossible to get the instance. This class must be initialized before");
		}

		if (instance == null) {
			instance = new Database(context);
		}
		return instance;
	}
	@Override
    public void onCreate(SQLiteDatabase db) {
		Helper.Log("database creation");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER
				+ " (id integer primary key autoincrement, "
				+ "username VARCHAR);");
		// u_id is only the local key. The id column holds the user id that insertActiveUser,
		// getActiveUser and updateActiveUser match on. height and weight are text that
		// getActiveUser parses to int.
		db.execSQL("CREATE TABLE IF NOT EXISTS "	+ TABLE_ACTIVE_USER
				+ " (u_id integer primary key autoincrement, "
				+ "first_name VARCHAR, "
				+ "last_name VARCHAR,"
				+ "date_of_birth VARCHAR, "
				+ "gender VARCHAR, "
				+ "email VARCHAR, "
				+ "id integer, "
				+ "profile_photo VARCHAR, "
				+ "nickname VARCHAR, "
				+ "height VARCHAR, "
				+ "weight VARCHAR, "
				+ "interested_in VARCHAR, "
				+ "city VARCHAR, "
				+ "region VARCHAR, "
				+ "country VARCHAR, "
				+ "description VARCHAR);");
		// The upsert methods below keep one row per user_id, holding like, visit and match
		// counters.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BADGES
				+ " (id integer primary key autoincrement, "
				+ "user_id integer, "
				+ "like integer, "
				+ "visit integer, "
				+ "match integer);");
		// One counter row per (user_id, user_id_from) pair. getBadgesInfo sums chat_count over all
		// senders of a user.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BADGES_CHAT
				+ " (id integer primary key autoincrement, "
				+ "user_id integer, " 
				+ "user_id_from integer, " 
				+ "chat_count integer);");
		// Answers keyed by the pair (user_id, question_id) through SetUserQuestion.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVE_USER_DETAILS
				+ " (id integer primary key autoincrement, "
				+ "user_id integer, " 
				+ "question_id integer, " 
				+ "answer VARCHAR);");
		// getChatListItems and getChatListLastTimestamp read by position, so the order here
		// matters: 1 user_id, 2 image, 3 nickname, 4 last_text, 5 time, 6 is_read, 7 is_online, 8
		// my_id, 9 chat_type, 10 unread.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_LIST
				+ " (id integer primary key autoincrement, "
				+ "user_id integer, "
				+ "image VARCHAR, "
				+ "nickname VARCHAR, "
				+ "last_text VARCHAR, "
				+ "time long, "
				+ "is_read BOOLEAN, "
				+ "is_online BOOLEAN, "
				+ "my_id integer, "
				+ "chat_type integer, "
				+ "unread integer);");
		// The message readers use positions 0 id, 2 user_id_from, 3 user_id_to, 4 message and 5
		// time, so reordering these columns changes what they return.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_MESSAGES
				+ " (id integer primary key autoincrement, "
				+ "my_id integer, "
				+ "user_id_from integer, "
				+ "user_id_to integer, "
				+ "message VARCHAR, "
				+ "time long, "
				+ "is_read BOOLEAN, "
				+ "is_deleted BOOLEAN);");
		// getFacebookFriendsUsingAppBefore reads by position: 0 id, 1 name, 2 facebook_id, 3 tag,
		// 4 timestamp.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FB_FRIENDS
				+ " (id integer primary key autoincrement, "
				+ "name VARCHAR, "
				+ "facebook_id VARCHAR, "
				+ "tag VARCHAR, "
				+ "timestamp LONG);");
		// drinks holds the "|" and "::" separated text built in
		// insertPurchaseTicket(PurchaseTicket) and parsed in getPurchaseTickets.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DRINK_PURCHASES
			    + " (id integer primary key autoincrement, "
			    + "code VARCHAR, "
			    + "available_to LONG, "
			    + "club_id integer, "
			    + "event_id integer, "
			    + "event_name VARCHAR, "
			    + "club_name VARCHAR, "
			    + "club_address VARCHAR, "
			    + "club_image VARCHAR, "
			    + "drinks VARCHAR);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// User, ActiveUser, Badges and ChatBadges are not dropped, so their rows survive an
		// upgrade. The six dropped tables come back empty through onCreate.
		Helper.Log("UPDATE DATABASE");
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHAT_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHAT_LIST);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_FB_FRIENDS);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_DRINK_PURCHASES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETED_EVENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVE_USER_DETAILS);
		onCreate(db);
	}
	
	/**
	 * Opens the handle on a new thread and blocks the caller until that thread ends, then returns
	 * the field. If the join is interrupted, the stack trace is printed and the field is returned
	 * anyway. That field may still be null, or may be the previous handle.
	 */
	private SQLiteDatabase getWritableDB() {
	Thread t = new Thread(new Runnable() {
	    public void run()
	    {
	   		 	WritableDB = getWritableDatabase();
	  }
	 });
	    t.start();
	    try{t.join();}
	    catch(InterruptedException e){e.printStackTrace();}
	    return WritableDB;
	}
	
	/**
	 * Same pattern as getWritableDB, but for getReadableDatabase, with the result kept in
	 * ReadableDB.
	 */
	private SQLiteDatabase getReadableDB() {
	Thread t = new Thread(new Runnable() {
	    public void run()
	    {
	   		 	ReadableDB = getReadableDatabase();
	  }
	 });
	    t.start();
	    try{t.join();}
	    catch(InterruptedException e){e.printStackTrace();}
	    return ReadableDB;
	}
	
	/**
	 * Deleting the row with the same id first makes the insert act as a replace. The explicit id
	 * overrides autoincrement. drinks is stored as given, so it must already be in the format that
	 * getPurchaseTickets parses. The insert result is not checked, so the method returns true in
	 * every case.
	 */
	public boolean insertPurchaseTicket(int id, String code, long available_to, int club_id, int event_id, String event_name, String club_name, String club_address, String club_image, String drinks) {
		SQLiteDatabase db = getWritableDB();
		db.delete(TABLE_DRINK_PURCHASES, "id = " + id, null);
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", id);
		contentValues.put("code", code);
		contentValues.put("available_to", available_to);
		contentValues.put("club_id", club_id);
		contentValues.put("event_id", event_id);
		contentValues.put("event_name", event_name);
		contentValues.put("club_name", club_name);
		contentValues.put("club_address", club_address);
		contentValues.put("club_image", club_image);
		contentValues.put("drinks", drinks);
		db.insert(TABLE_DRINK_PURCHASES, null, contentValues);
		return true;
	}
	
	/**
	 * Replaces the row with the ticket's id, just as the other overload does, but builds the
	 * drinks text from the ticket's Drink list itself.
	 */
	public boolean insertPurchaseTicket(final PurchaseTicket pt) {
		final SQLiteDatabase db = getWritableDB();
	    db.delete(TABLE_DRINK_PURCHASES, "id = " + pt.get_id(), null);
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", pt.get_id());
		contentValues.put("code", pt.get_code());
		contentValues.put("available_to", pt.get_avaliableTo());
		contentValues.put("club_id", pt.get_clubID());
		contentValues.put("event_id", pt.get_eventID());
		contentValues.put("event_name", pt.get_eventName());
		contentValues.put("club_name", pt.get_clubName());
		contentValues.put("club_address", pt.get_clubAddress());
		contentValues.put("club_image", pt.get_clubImage());
		
		// drinks are stored as "id::title::price::count" entries separated by "|"
		String drinkString = "";
		// Example: drinks (3, "Beer", 2.5, 2) and (7, "Cola", 1.0, 1) give
		// "3::Beer::2.5::2|7::Cola::1.0::1|" before the trim. A title that contains "::" or "|"
		// would not split back into the same four fields.
		for(Drink d: pt.get_drinks())
		{
			drinkString += String.valueOf(d.get_id());
			drinkString += "::"+d.get_title();
			drinkString += "::"+d.get_price();
			drinkString += "::"+d.get_numOfItems();
			drinkString += "|";
		}
		// Drops the trailing "|" added after the last entry. An empty drink list leaves "" and
		// skips the trim.
		if(drinkString.length() > 0)
			drinkString = drinkString.substring(0, drinkString.length()-1);
		contentValues.put("drinks", drinkString);
		db.insert(TABLE_DRINK_PURCHASES, null, contentValues);
		return true;
	}
	
	/**
	 * Reads every purchase row, rebuilds the Drink list from the drinks text, and returns the
	 * tickets in cursor order. An empty table gives an empty list.
	 */
	public ArrayList<PurchaseTicket> getPurchaseTickets() {
		long ms = System.currentTimeMillis();
		ArrayList<PurchaseTicket> tickets = new ArrayList<PurchaseTicket>();
		String query = "SELECT * FROM "+TABLE_DRINK_PURCHASES;
		SQLiteDatabase db = getWritableDB();
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToFirst()) {
			do
			{
				ArrayList<Drink> drinks = new ArrayList<Drink>();
				String drinkString = cursor.getString(cursor.getColumnIndex("drinks"));
				// A null or empty drinks value gives the ticket an empty list instead of being
				// parsed.
				if(drinkString != null && !drinkString.equals(""))
				{
					Log.i(TAG, "drinkString: "+drinkString);
					// The pipe is escaped because split takes a regular expression, where a bare
					// "|" means alternation. "3::Beer::2.5::2|7::Cola::1.0::1" gives two entries.
					String[] stringSplit = drinkString.split("\\|");
					Log.i(TAG, "stringSplit size: "+stringSplit.length);
					for(String s: stringSplit)
					{
						// Each entry must have four fields: id, title, price, count. A malformed
						// entry makes parseInt or parseFloat throw, or the index access go out of
						// bounds, which ends the whole read.
						String[] drinkSplit = s.split("::");
						Drink d = new Drink();
						d.set_id(Integer.parseInt(drinkSplit[0]));
						d.set_title(drinkSplit[1]);
						d.set_price(Float.parseFloat(drinkSplit[2]));
						d.set_numOfItems(Integer.parseInt(drinkSplit[3]));
						drinks.add(d);
						Log.i(TAG, drinkSplit[0]);
						Log.i(TAG, drinkSplit[1]);
						Log.i(TAG, drinkSplit[2]);
						Log.i(TAG, drinkSplit[3]);
					}
				}
				// Columns are looked up by name, so this read does not depend on the column order
				// in the table.
				PurchaseTicket ticket = new PurchaseTicket(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("code")), cursor.getLong(cursor.getColumnIndex("available_to")), cursor.getInt(cursor.getColumnIndex("club_id")), cursor.getInt(cursor.getColumnIndex("event_id")), cursor.getString(cursor.getColumnIndex("event_name")), cursor.getString(cursor.getColumnIndex("club_name")), cursor.getString(cursor.getColumnIndex("club_address")), cursor.getString(cursor.getColumnIndex("club_image")), drinks);
				tickets.add(ticket);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return tickets;
	}
	
	/**
	 * Always inserts a new row, so repeated usernames create duplicates. It returns true whatever
	 * insert does.
	 */
	public boolean insertUser(String username) {
		SQLiteDatabase db = getWritableDB();
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("username", username);
		
		db.insert(TABLE_USER, null, contentValues);
		return true;
	}
	
	public void deleteUser(int id){
		SQLiteDatabase db = getWritableDB();
		db.delete(TABLE_USER, "id = " + id, null);
	}
	
	/**
	 * Reads by position: column 0 is the id, parsed from its string form, and column 1 is the
	 * username.
	 */
	public List<User> getAllUsers() {
		List<User> users = new LinkedList<User>();
		String query = "SELECT * FROM "+TABLE_USER;
		
		Cursor cursor = getWritableDB().rawQuery(query, null);
		
		if(cursor.moveToFirst()) {
			do {
				User user = new User(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
				users.add(user);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return users;
	}
	
	/**
	 * Deleting rows with this id first keeps one row per user id. Columns not set here, such as
	 * nickname, height and city, end up null, so values saved earlier with updateActiveUser are
	 * lost.
	 */
	public boolean insertActiveUser(int id, String fname, String lname, String gender, String birthday, String email, String photo) {
		SQLiteDatabase db = getWritableDB();
		db.delete(TABLE_ACTIVE_USER, "id = " + id, null);
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("id", id);
		contentValues.put("first_name", fname);
		contentValues.put("last_name", lname);
		contentValues.put("gender", gender);
		contentValues.put("date_of_birth", birthday);
		contentValues.put("email", email);
		contentValues.put("profile_photo", photo);
		db.insert(TABLE_ACTIVE_USER, null, contentValues);
		return true;
	}
	
	/**
	 * Runs the query on a separate thread and joins it before returning. When no row matches, the
	 * ActiveUser comes back with its defaults. If several rows match, the last row's values win.
	 */
	public ActiveUser getActiveUser(final int id){
		final ActiveUser u = new ActiveUser();
		final String query = "SELECT * FROM "+TABLE_ACTIVE_USER +" WHERE id = "+id;
		final SQLiteDatabase db = getWritableDB();
	    Thread t = new Thread(new Runnable() {
	        public void run()
	        {
	        	Cursor cursor = db.rawQuery(query, null);
			
	        	if(cursor.moveToFirst()) {
	        		do {
	        			u.set_id(cursor.getInt(cursor.getColumnIndex("id")));
	        			u.set_firstName(cursor.getString(cursor.getColumnIndex("first_name")));
	        			u.set_lastName(cursor.getString(cursor.getColumnIndex("last_name")));
	        			u.set_gender(cursor.getString(cursor.getColumnIndex("gender")));
	        			u.set_birthday(cursor.getString(cursor.getColumnIndex("date_of_birth")));
	        			u.set_email(cursor.getString(cursor.getColumnIndex("email")));
	        			u.set_profilePhoto(cursor.getString(cursor.getColumnIndex("profile_photo")));
	        			// Height and weight are parsed only when they are non-null and non-empty.
	        			// Text that is not an integer makes parseInt throw inside the worker
	        			// thread.
	        			if(cursor.getString(cursor.getColumnIndex("height")) != null && !cursor.getString(cursor.getColumnIndex("height")).equals(""))
	        				u.set_height(Integer.parseInt(cursor.getString(cursor.getColumnIndex("height"))));
	        			if(cursor.getString(cursor.getColumnIndex("weight")) != null && !cursor.getString(cursor.getColumnIndex("weight")).equals(""))
	        				u.set_weight(Integer.parseInt(cursor.getString(cursor.getColumnIndex("weight"))));
	        			u.set_interest(cursor.getString(cursor.getColumnIndex("interested_in")));	        			
	        			u.set_nick(cursor.getString(cursor.getColumnIndex("nickname")));
	        			u.set_city(cursor.getString(cursor.getColumnIndex("city")));
	        			u.set_country(cursor.getString(cursor.getColumnIndex("country")));
	        			u.set_region(cursor.getString(cursor.getColumnIndex("region")));
	        			u.set_description(cursor.getString(cursor.getColumnIndex("description")));
	        		} while(cursor.moveToNext());
	        	}
	        	cursor.close();
	        }
	    });
	    t.start();
	    try{t.join();}
	    catch(InterruptedException e){e.printStackTrace();}
	    return u;
	}
	
	/**
	 * columnName is used directly as the ContentValues key, so it must name an existing ActiveUser
	 * column. The value is stored as text. If no row has this id, nothing changes.
	 */
	public void updateActiveUser(int uid, String columnName, String value) {
		SQLiteDatabase db = getWritableDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put(columnName, value);
		String where = "id = " + uid;
		db.update(TABLE_ACTIVE_USER, contentValues, where, null);
	}
	
	/**
	 * Writes every entry of the given values to the rows whose id equals uid. No row is added when
	 * none match.
	 */
	public void updateActiveUser(int uid, ContentValues values){
		SQLiteDatabase db = getWritableDB();
		String where = "id = " + uid;
		db.update(TABLE_ACTIVE_USER, values, where, null);
	}
	
	/**
	 * Upsert keyed by user_id. If any badge row exists, all rows for that user get the three
	 * counters. Otherwise one new row is inserted.
	 */
	public void SetBadgesForUser(int uid, int like, int visit, int match){
		SQLiteDatabase db = getWritableDB();
		
		String query = "SELECT * FROM "+TABLE_BADGES+" WHERE user_id = "+uid;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("like", like);
		contentValues.put("visit", visit);
		contentValues.put("match", match);

		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0){
			String where = "user_id = " + uid;
			db.update(TABLE_BADGES, contentValues, where, null);
		}
		else{
			db.insert(TABLE_BADGES, null, contentValues);
		}
		
		cursor.close();
	}
	
	/**
	 * Reads match from the first row for the user and writes that value plus one. For example, a
	 * stored 4 becomes 5. With no row, a new row is inserted with match 1, and like and visit left
	 * null.
	 */
	public void IncrementBageMatch(int uid) {
		SQLiteDatabase db = getWritableDB();
		int matchCnt = 0;
		boolean insert = false;
		String sumQuery = "SELECT match FROM "+ TABLE_BADGES + " WHERE user_id = "+uid;
		Cursor cursorSum = db.rawQuery(sumQuery, null);
		if(cursorSum.moveToFirst()) {
			matchCnt = cursorSum.getInt(0);
		}
		else
		{
			insert = true;
		}
		
		matchCnt += 1;
		
		cursorSum.close();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("match",  matchCnt);
		
		if(!insert)
		{
			String where = "user_id = " + uid;
			db.update(TABLE_BADGES, contentValues, where, null);
		}
		else
		{
			db.insert(TABLE_BADGES, null, contentValues);
		}
		
		cursorSum.close();
	}
	
	/**
	 * type is used as the column name, so it should be like, visit or match. On update only that
	 * column and user_id change. On insert the other counters stay null.
	 */
	public void UpdateBadgeForUserWithType(int uid, String type, int value){
		SQLiteDatabase db = getWritableDB();
		
		String query = "SELECT * FROM "+TABLE_BADGES+" WHERE user_id = "+uid;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put(type, value);
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0){
			String where = "user_id = " + uid;
			db.update(TABLE_BADGES, contentValues, where, null);
		}
		else{
			db.insert(TABLE_BADGES, null, contentValues);
		}
		
		cursor.close();
	}
	
	/**
	 * Fills bInfo only when the user has a Badges row. With no row the returned object keeps its
	 * defaults, and the chat sum is not queried. The work runs on a joined worker thread, as in
	 * getActiveUser.
	 */
	public BadgeInfo getBadgesInfo(final int uid){
		final BadgeInfo bInfo = new BadgeInfo();
		final String query = "SELECT * FROM "+TABLE_BADGES+" WHERE user_id = "+uid;
		final SQLiteDatabase db = getWritableDB();
	    Thread t = new Thread(new Runnable() {
	        public void run()
	        {
	        	Cursor cursor = db.rawQuery(query, null);
				if(cursor.moveToFirst()) {
					int chatCnt = 0;
					// Sums over every sender. For example, ChatBadges rows for user 5 with counts
					// 2 and 3 give chatCnt 5.
					String sumQuery = "SELECT sum(chat_count) FROM "+ TABLE_BADGES_CHAT + " WHERE user_id = "+uid;
					Cursor cursorSum = db.rawQuery(sumQuery, null);
					// An aggregate query always returns one row, so moveToFirst succeeds even when
					// no rows match and the sum is NULL.
					if(cursorSum.moveToFirst()) {
						chatCnt = cursorSum.getInt(0);
					}
					cursorSum.close();
					
					bInfo.set_userID(uid);
					bInfo.set_chatCnt(chatCnt);
					bInfo.set_likeCnt(cursor.getInt(cursor.getColumnIndex("like")));
					bInfo.set_matchCnt(cursor.getInt(cursor.getColumnIndex("match")));
					bInfo.set_visitCnt(cursor.getInt(cursor.getColumnIndex("visit")));
				}
				cursor.close();
	        }
	    });
	    t.start();
	    try{t.join();}
	    catch(InterruptedException e){e.printStackTrace();}
	    return bInfo;
	}
	
	/**
	 * Upsert keyed by the (user_id, user_id_from) pair. It sets the count to exactly the given
	 * value, so passing 0 clears that sender's badge.
	 */
	public void SetChatBadgesForUser(int uid, int uidfrom, int count){
		SQLiteDatabase db = getWritableDB();
		
		String query = "SELECT * FROM "+TABLE_BADGES_CHAT+" WHERE user_id = "+uid + " AND user_id_from = "+uidfrom;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("user_id_from", uidfrom);
		contentValues.put("chat_count", count);

		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0){
			String where = "user_id = " + uid + " AND user_id_from = "+uidfrom;
			db.update(TABLE_BADGES_CHAT, contentValues, where, null);
		}
		else{
			db.insert(TABLE_BADGES_CHAT, null, contentValues);
		}
		
		cursor.close();
	}
	
	/**
	 * Adds one to the pair's count. The sum is NULL when the pair has no row, and the isNull check
	 * turns that case into an insert with count 1. An existing count of 2 is updated to 3.
	 */
	public void IncrementBadgeForUser(int uid, int uidfrom){
		SQLiteDatabase db = getWritableDB();
		int chatCnt = 0;
		boolean insert = false;
		String sumQuery = "SELECT sum(chat_count) FROM "+ TABLE_BADGES_CHAT + " WHERE user_id = "+uid + " AND user_id_from = "+uidfrom;
		Cursor cursorSum = db.rawQuery(sumQuery, null);
		if(cursorSum.moveToFirst() && !cursorSum.isNull(0)){
			chatCnt = cursorSum.getInt(0);
		}
		else
		{
			insert = true;
		}
		
		chatCnt += 1;
		
		cursorSum.close();
		
		Helper.Log("CHAT COUNT!!!!! : " + chatCnt);
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("user_id_from", uidfrom);
		contentValues.put("chat_count",  chatCnt);
		
		if(!insert)
		{
			String where = "user_id = " + uid + " AND user_id_from = "+uidfrom;
			db.update(TABLE_BADGES_CHAT, contentValues, where, null);
		}
		else
		{
			db.insert(TABLE_BADGES_CHAT, null, contentValues);
		}
		
		cursorSum.close();
	}
	
	/**
	 * Upsert keyed by (user_id, question_id). A repeated answer replaces the stored one instead of
	 * adding a row.
	 */
	public void SetUserQuestion(int uid, int qid, String value){
		SQLiteDatabase db = getWritableDB();
		
		String query = "SELECT * FROM "+TABLE_ACTIVE_USER_DETAILS+" WHERE user_id = "+uid+" AND question_id = "+qid;
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("question_id", qid);
		contentValues.put("answer", value);

		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0){
			String where = "user_id = " + uid + " AND question_id = "+qid;
			db.update(TABLE_ACTIVE_USER_DETAILS, contentValues, where, null);
		}
		else{
			db.insert(TABLE_ACTIVE_USER_DETAILS, null, contentValues);
		}
		
		cursor.close();
	}
	
	/**
	 * Returns "" when no answer row exists. It returns null when a row exists but its answer is
	 * null.
	 */
	public String GetUserQuestionAnswer(int uid, int qid){
		String answer = "";
		
		SQLiteDatabase db = getWritableDB();
		String query = "SELECT * FROM "+TABLE_ACTIVE_USER_DETAILS+" WHERE user_id = "+uid+" AND question_id = "+qid;
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToFirst()){
			answer = cursor.getString(cursor.getColumnIndex("answer"));
		}
		cursor.close();
		
		return answer;
	}
	
	/**
	 * Upserts by user_id alone, while my_id is filled from Settings.UserID at call time. Booleans
	 * are stored as 1 or 0, which getChatListItems turns back with a "> 0" test. It returns true
	 * whatever the update or insert does.
	 */
	public boolean insertChatListItem(int uid, String img, String nick, String lasttxt, long time, boolean read, boolean online, int type, int unread) {
		SQLiteDatabase db = getWritableDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", uid);
		contentValues.put("image", img);
		contentValues.put("nickname", nick);
		contentValues.put("last_text", lasttxt);
		contentValues.put("time", time);
		contentValues.put("is_read", read);
		contentValues.put("is_online", online);
		contentValues.put("my_id", Settings.UserID);
		contentValues.put("chat_type", type);
		contentValues.put("unread", unread);
		
		String query = "SELECT * FROM "+TABLE_CHAT_LIST+" WHERE user_id = "+uid;
		Cursor cursor = db.rawQuery(query, null);
		
		if(cursor.getCount() > 0)
		{
			String where = "user_id = " + uid;
			db.update(TABLE_CHAT_LIST, contentValues, where, null);
		}
		else
		{
			db.insert(TABLE_CHAT_LIST, null, contentValues);
		}
		cursor.close();

		return true;
	}
	
	/**
	 * Only rows whose my_id equals the current Settings.UserID are returned. my_id at position 8
	 * is not passed to ChatUser.
	 */
	public ArrayList<ChatUser> getChatListItems() {
		ArrayList<ChatUser> items = new ArrayList<ChatUser>();
		String query = "SELECT * FROM "+TABLE_CHAT_LIST+" WHERE my_id = "+Settings.UserID;
		Cursor cursor = getWritableDB().rawQuery(query, null);
		
		if(cursor.moveToFirst()) {
			do{
				// Turns the stored 1 or 0 back into a boolean. Any positive value counts as true.
				boolean read = cursor.getInt(6) > 0 ? true : false;
				boolean online = cursor.getInt(7) > 0 ? true : false;
				ChatUser item = new ChatUser(Integer.parseInt(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										cursor.getString(4),
										cursor.getLong(5),
										read,
										online,
										cursor.getInt(9),
										cursor.getInt(10));
				items.add(item);
				Helper.Log("CHAT ITEM: " + item.get_chatID() + " type " + item.get_type() + " msg:" + item.get_message());
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Returns the time at column 5 of the newest chat list row for the current user, or 0 when
	 * that user has no rows.
	 */
	public long getChatListLastTimestamp() {

		long result = 0;
		SQLiteDatabase db = getWritableDB();
		String query = "SELECT * FROM "+TABLE_CHAT_LIST+" WHERE my_id = "+Settings.UserID+" ORDER BY TIME DESC LIMIT 1";
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0 && cursor.moveToFirst()) {
			result = cursor.getLong(5);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Removes the chat list rows for this partner, but only those stored under the current
	 * Settings.UserID.
	 */
	public void deleteChatList(int userFrom)
	{
		SQLiteDatabase db = getWritableDB();
		db.delete(TABLE_CHAT_LIST, "user_id = " + userFrom+" AND my_id = "+Settings.UserID, null);
	}
	
	/**
	 * Takes its value from ChatMessages in either direction between the two users, not from
	 * ChatList. Column 5 is time in that table as well. It returns 0 when there are no messages.
	 */
	public long getChatListLastTimestampByUserTo(int userFrom, int userTo) {

		long result = 0;
		SQLiteDatabase db = getWritableDB();
		String query = "SELECT * FROM "+TABLE_CHAT_MESSAGES+" WHERE (user_id_from = "+userFrom+ " AND user_id_to = "+userTo+") OR (user_id_from = "+userTo+" AND user_id_to = "+userFrom+") ORDER BY TIME DESC LIMIT 1";
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.getCount() > 0 && cursor.moveToFirst()) {
			result = cursor.getLong(5);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Always appends a row, with no check for duplicates. It returns true whatever insert does.
	 */
	public boolean insertChatMessage(int myid, int userFrom, int userTo, String msg, long time, boolean read, boolean deleted) {

		SQLiteDatabase db = getWritableDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put("my_id", myid);
		contentValues.put("user_id_from", userFrom);
		contentValues.put("user_id_to", userTo);
		contentValues.put("message", msg);
		contentValues.put("time", time);
		contentValues.put("is_read", read);
		contentValues.put("is_deleted", deleted);
		db.insert(TABLE_CHAT_MESSAGES, null, contentValues);
		Log.d(TAG, String.format("Message inserted. ID: %d MSG: %s", userTo, msg));
		return true;
	}
	
	/**
	 * Returns the 20 newest messages between the two users in either direction, newest first.
	 * isMine is true when the sender at column 2 equals myID.
	 */
	public ArrayList<ChatMessage> getChatMessages(int userFrom, int userTo, int myID) {

		ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
		String query = "SELECT * FROM "+TABLE_CHAT_MESSAGES+" WHERE (user_id_from = "+userFrom+ " AND user_id_to = "+userTo+") OR (user_id_from = "+userTo+" AND user_id_to = "+userFrom+")  ORDER BY time DESC LIMIT 20";
		Cursor cursor = getWritableDB().rawQuery(query, null);
		if(cursor.moveToFirst()) {
			do
			{
				boolean isMine = myID == cursor.getInt(2) ? true : false;
				ChatMessage item = new ChatMessage(Integer.parseInt(cursor.getString(0)),
								cursor.getInt(2),
								cursor.getInt(3),
								cursor.getLong(5),
								cursor.getString(4),
								isMine
				);
			
				items.add(item);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Returns every message in the conversation older than time, oldest first, with no limit. The
	 * comparison is strict, so a message stamped exactly at time is left out.
	 */
	public ArrayList<ChatMessage> getChatMessagesByTime(int userFrom, int userTo, int myID, long time) {

		ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
		String query = "SELECT * FROM "+TABLE_CHAT_MESSAGES+" WHERE ((user_id_from = "+userFrom+ " AND user_id_to = "+userTo+") OR (user_id_from = "+userTo+" AND user_id_to = "+userFrom+")) AND (time < "+time+") ORDER BY time ASC";
		Cursor cursor = getWritableDB().rawQuery(query, null);
		if(cursor.moveToFirst()) {
			do
			{
				boolean isMine = myID == cursor.getInt(2) ? true : false;
				ChatMessage item = new ChatMessage(Integer.parseInt(cursor.getString(0)),
								cursor.getInt(2),
								cursor.getInt(3),
								cursor.getLong(5),
								cursor.getString(4),
								isMine
				);
			
				items.add(item);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Deletes the whole conversation in both directions, whatever the my_id of each row.
	 */
	public void deleteChatMessages(int userFrom, int userTo)
	{
		SQLiteDatabase db = getWritableDB();
		db.delete(TABLE_CHAT_MESSAGES, "(user_id_from = "+userFrom+ " AND user_id_to = "+userTo+") OR (user_id_from = "+userTo+" AND user_id_to = "+userFrom+")", null);
	}
	
	/**
	 * Appends without checking facebook_id, so callers can use isFacebookFriendExists first to
	 * avoid duplicates.
	 */
	public boolean insertFacebookFriend(String name, String fbid, String tag, long timestamp) {

		SQLiteDatabase db = getWritableDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", name);
		contentValues.put("facebook_id", fbid);
		contentValues.put("tag", tag);
		contentValues.put("timestamp", timestamp);
		db.insert(TABLE_FB_FRIENDS, null, contentValues);
		return true;
	}
	
	/**
	 * Opens the writable database on the calling thread instead of through getWritableDB.
	 */
	public void deleteFacebookFriend(int id){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_FB_FRIENDS, "id = " + id, null);
	}
	
	public ArrayList<FacebookFriend> getFacebookFriendsUsingAppBefore() {

		ArrayList<FacebookFriend> friends = new ArrayList<FacebookFriend>();
		// tag has TEXT affinity, so SQLite compares the literal 1 as text and matches rows whose
		// tag is "1".
		String query = "SELECT * FROM "+TABLE_FB_FRIENDS+" WHERE tag = 1";
		Cursor cursor = getWritableDB().rawQuery(query, null);
		if(cursor.moveToFirst()) {
			do
			{
				FacebookFriend friend = new FacebookFriend(Integer.parseInt(cursor.getString(0)),
								cursor.getString(1),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getLong(4)
				);
			
				friends.add(friend);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return friends;
	}
	
	public int getFacebookFriendsCount() {

		String countQuery = "SELECT id FROM "+TABLE_FB_FRIENDS;
		// The count comes from the number of cursor rows. The query runs on the calling thread
		// through getReadableDatabase.
		Cursor cursor = getReadableDatabase().rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}
	
	public boolean isFacebookFriendExists(String fbid) {

		// a null id never matches a row
		if(fbid == null)
			return false;
		// facebook_id is passed as a bound argument instead of being joined into the SQL text, so
		// any string matches literally.
		String countQuery = "SELECT id FROM "+TABLE_FB_FRIENDS+" WHERE facebook_id = ?";
		Cursor cursor = getReadableDatabase().rawQuery(countQuery, new String[] { fbid });
		int cnt = cursor.getCount();
		cursor.close();
		return cnt != 0;
	}
	
	private class SQLHandler extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
		}
	}
}

/*
 * Describes one entry in a chat list: a user id, photo, name, last message text and its time, read
 * and online flags, a type code and an unread count. The two flag setters take strings and convert
 * them by different rules. The constructors take booleans and write those fields directly. The
 * longer constructor also logs the message and type through Helper.Log once every field is set.
 */
package si.peltatra.feelink.lib.model;

import si.peltatra.feelink.lib.Helper;

public class ChatUser {
    private int _chatID;
	private int _userID;
	private String _profilePhoto;
	private String _name;
	private String _message;
	private long _time;
	private boolean _isRead;
	private boolean _isOnline;
    private int _type;
    private int _unread;

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }

    public int get_unread() {
        return _unread;
    }

    public void set_unread(int _unread) {
        this._unread = _unread;
    }

    public String get_message() {
		return _message;
	}
	public void set_message(String _message) {
		this._message = _message;
	}
	public long get_time() {
		return _time;
	}
	public void set_time(long _time) {
		this._time = _time;
	}
	
	public int get_chatID() {
		return _chatID;
	}
	public void set_chatID(int _chatID) {
		this._chatID = _chatID;
	}
	
	public boolean is_isRead() {
		return _isRead;
	}
	/**
	 * Only the exact text "1" gives true, so "true" or "yes" gives false. A null argument throws
	 * NullPointerException.
	 */
	public void set_isRead(String isRead) {
        this._isRead = isRead.equalsIgnoreCase("1");
	}
	
	public int get_userID() {
		return _userID;
	}
	public void set_userID(int _userID) {
		this._userID = _userID;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public String get_profilePhoto() {
		return _profilePhoto;
	}
	public void set_profilePhoto(String _profilePhoto) {
		this._profilePhoto = _profilePhoto;
	}
	public boolean is_Online() {
		return _isOnline;
	}
	/**
	 * Unlike set_isRead, this wants "true" in any letter case, so "TRUE" gives true but "1" gives
	 * false. A null argument throws NullPointerException.
	 */
	public void set_isOnline(String isOn) {
		this._isOnline = isOn.equalsIgnoreCase("true");
	}
	
	public ChatUser(){}

    public ChatUser(int uid, String img, String nick, String lasttxt, long t, boolean read, boolean online) {
        this.set_userID(uid);
        this.set_profilePhoto(img);
        this.set_name(nick);
        this.set_message(lasttxt);
        this.set_time(t);
        // The flags are assigned directly because set_isRead and set_isOnline accept only strings.
        this._isRead = read;
        this._isOnline = online;
    }

    public ChatUser(int uid, String img, String nick, String lasttxt, long t, boolean read, boolean online, int type, int unread) {
        this.set_userID(uid);
        this.set_profilePhoto(img);
        this.set_name(nick);
        this.set_message(lasttxt);
        this.set_time(t);
        this._isRead = read;
        this._isOnline = online;
        this.set_type(type);
        this.set_unread(unread);

        Helper.Log("msg: " + this.get_message() + " type:" + this.get_type());
    }
}

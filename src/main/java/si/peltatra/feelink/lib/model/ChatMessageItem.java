/*
 * Carries one stored chat message: the sender and receiver ids, the text, a long time value, and
 * read and deleted flags. It has no logic. The full constructor passes every argument through the
 * matching setter, so it ends in the same state as the no-argument constructor followed by the
 * seven setter calls.
 */
package si.peltatra.feelink.lib.model;

public class ChatMessageItem {
	private int _myID;
	private int _userIDFrom;
	private int _userIDTo;
	private String _message;
	private long _time;
	private boolean _isRead;
	private boolean _isDeleted;
	
	public int get_myID() {
		return _myID;
	}
	public void set_myID(int _myID) {
		this._myID = _myID;
	}
	public int get_userIDFrom() {
		return _userIDFrom;
	}
	public void set_userIDFrom(int _userIDFrom) {
		this._userIDFrom = _userIDFrom;
	}
	public int get_userIDTo() {
		return _userIDTo;
	}
	public void set_userIDTo(int _userIDTo) {
		this._userIDTo = _userIDTo;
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
	public boolean isRead() {
		return _isRead;
	}
	public void set_isRead(boolean _isRead) {
		this._isRead = _isRead;
	}
	public boolean isDeleted() {
		return _isDeleted;
	}
	public void set_isDeleted(boolean _isDeleted) {
		this._isDeleted = _isDeleted;
	}
	
	/**
	 * Leaves the ids and time at zero, the message null and both flags false until setters fill
	 * them.
	 */
	public ChatMessageItem() {}

    public ChatMessageItem(int myid, int userFrom, int userTo, String msg, long time, boolean read, boolean deleted) {
        this.set_myID(myid);
        this.set_userIDFrom(userFrom);
        this.set_userIDTo(userTo);
        this.set_message(msg);
        this.set_time(time);
        this.set_isRead(read);
        this.set_isDeleted(deleted);
    }
}

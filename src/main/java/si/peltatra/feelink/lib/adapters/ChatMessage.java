package si.peltatra.feelink.lib.adapters;

/**
 * One message row for a chat list. The short constructors set only text and flags, so the id, both
 * user ids and the time stay 0 unless set later.
 */
public class ChatMessage {

	String _message;
	private int _messageID;
    private int _userIdFrom;
    private int _userIdTo;
    private long _time;
	private boolean _isMine;
	private boolean _isStatusMessage;
    private boolean _isNew;
	

    /**
     * Chat message adapter for chat message without id & time
     * 
     * @param message Message
     * @param isMineMessage isMine
     */
	public ChatMessage(String message, boolean isMineMessage){
		this._message = message;
		this._isMine = isMineMessage;
		this._isStatusMessage = false;
        this._isNew = false;
	}

    /**
     * Chat message adapter for chat message data from DB
     *
     * @param messageID this message ID
     * @param iduserfrom Send by
     * @param iduserto Send to
     * @param timestamp Date message was sent
     * @param message Message
     * @param isMine do I sent it
     * @param isNew do system visualy mark as new message
     */
    public ChatMessage(int messageID, int iduserfrom, int iduserto, long timestamp, String message, boolean isMine, boolean isNew){
        this._messageID = messageID;
        this._userIdFrom = iduserfrom;
        this._userIdTo = iduserto;
        this._time = timestamp;
        this._message = message;
        this._isMine = isMine;
        this._isNew = isNew;
    }
    /**
     * Same as the constructor above, but the message is never marked as new.
     */
    public ChatMessage(int messageID, int iduserfrom, int iduserto, long timestamp, String message, boolean isMine){
        this._messageID = messageID;
        this._userIdFrom = iduserfrom;
        this._userIdTo = iduserto;
        this._time = timestamp;
        this._message = message;
        this._isMine = isMine;
        this._isNew = false;
    }

	/**
	 * A status message is never mine and never new. Its ids and time stay 0.
	 */
	public ChatMessage(boolean isStatusMessage,  String message){
		this._message = message;
		this._isMine = false;
		this._isStatusMessage = isStatusMessage;
        this._isNew = false;
	}
	
	public String getMessage() {
		return _message;
	}
	public void setMessage(String message) {
		this._message = message;
	}
	public boolean isMine() {
		return _isMine;
	}
	public void setMine(boolean isMine) {
		this._isMine = isMine;
	}
	public boolean isStatusMessage() {
		return _isStatusMessage;
	}
	public void setStatusMessage(boolean isStatusMessage) {
		this._isStatusMessage = isStatusMessage;
	}


    public int get_messageID() {
        return _messageID;
    }

    public void set_messageID(int _messageID) {
        this._messageID = _messageID;
    }

    public int get_userIdFrom() {
        return _userIdFrom;
    }

    public void set_userIdFrom(int _userIdFrom) {
        this._userIdFrom = _userIdFrom;
    }

    public int get_userIdTo() {
        return _userIdTo;
    }

    public void set_userIdTo(int _userIdTo) {
        this._userIdTo = _userIdTo;
    }

    public long get_time() {
        return _time;
    }

    public void set_time(long _time) {
        this._time = _time;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void set_isNew(boolean _isNew) {
        this._isNew = _isNew;
    }
}

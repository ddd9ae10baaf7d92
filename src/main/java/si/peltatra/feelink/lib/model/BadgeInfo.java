/*
 * Holds one user's counts of chats, likes, matches and visits as a plain mutable bean with no
 * logic. Every count starts at zero until its setter is called, and each getter returns whatever
 * was last set.
 */
package si.peltatra.feelink.lib.model;

public class BadgeInfo {
	private int _userID;
	private int _chatCnt;
	private int _likeCnt;
	private int _matchCnt;
    private int _visitCnt;
	
	public int get_userID() {
		return _userID;
	}
	public void set_userID(int _userID) {
		this._userID = _userID;
	}
	public int get_chatCnt() {
		return _chatCnt;
	}
	public void set_chatCnt(int _chatCnt) {
		this._chatCnt = _chatCnt;
	}
	public int get_likeCnt() {
		return _likeCnt;
	}
	public void set_likeCnt(int _likeCnt) {
		this._likeCnt = _likeCnt;
	}
	public int get_matchCnt() {
		return _matchCnt;
	}
	public void set_matchCnt(int _matchCnt) {
		this._matchCnt = _matchCnt;
	}

    public int get_visitCnt() {
        return _visitCnt;
    }

    public void set_visitCnt(int _visitCnt) {
        this._visitCnt = _visitCnt;
    }
}

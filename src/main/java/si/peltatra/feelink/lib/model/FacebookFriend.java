/*
 * Holds one friend entry: a numeric id, a name, a Facebook id kept as a string, a tag and a long
 * timestamp. The only constructor takes every value and passes each one through its setter. There
 * is no no-argument constructor, so each value must be given up front, and the setters allow later
 * changes.
 */
package si.peltatra.feelink.lib.model;

public class FacebookFriend {
    private int _id;
    private String _name;
    private String _facebookID;
    private String _tag;
    private long _timestamp;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_facebookID() {
        return _facebookID;
    }

    public void set_facebookID(String _facebookID) {
        this._facebookID = _facebookID;
    }

    public String get_tag() {
        return _tag;
    }

    public void set_tag(String _tag) {
        this._tag = _tag;
    }

    public long get_timestamp() {
        return _timestamp;
    }

    public void set_timestamp(long _timestamp) {
        this._timestamp = _timestamp;
    }
    
    
    public FacebookFriend(int id, String name, String fbid, String tag, long timestamp){
    	this.set_id(id);
    	this.set_name(name);
    	this.set_facebookID(fbid);
    	this.set_tag(tag);
    	this.set_timestamp(timestamp);    	
    }
}

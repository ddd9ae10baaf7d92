/*
 * Serializable holder for one purchased ticket: its code, expiry, club, event and drinks. It is
 * filled either by the full constructor or by the setters. getDate turns the expiry, which is
 * stored in seconds, into a short label that also carries the club and event names.
 */
package si.peltatra.feelink.lib.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PurchaseTicket implements Serializable {

	private int _id;
	private String _code;
	/**
	 * Expiry time in seconds since the epoch; getDate multiplies it by 1000 to get milliseconds.
	 */
	private long _avaliableTo;
	private String _description;
	private int _clubID;
	private int _eventID;
	private String _eventName;
	private String _clubName;
	private String _clubAddress;
	private String _clubImage;
	private ArrayList<Drink> _drinks;
	
	
	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_code() {
		return _code;
	}

	public void set_code(String _code) {
		this._code = _code;
	}

	public long get_avaliableTo() {
		return _avaliableTo;
	}

	public void set_avaliableTo(long _avaliableTo) {
		this._avaliableTo = _avaliableTo;
	}

	public int get_clubID() {
		return _clubID;
	}

	public void set_clubID(int _clubID) {
		this._clubID = _clubID;
	}

	public int get_eventID() {
		return _eventID;
	}

	public void set_eventID(int _eventID) {
		this._eventID = _eventID;
	}

	public String get_clubName() {
		return _clubName;
	}

	public void set_clubName(String _clubName) {
		this._clubName = _clubName;
	}

	public String get_clubAddress() {
		return _clubAddress;
	}

	public void set_clubAddress(String _clubAddress) {
		this._clubAddress = _clubAddress;
	}

	public ArrayList<Drink> get_drinks() {
		return _drinks;
	}

	public void set_drinks(ArrayList<Drink> _drinks) {
		this._drinks = _drinks;
	}

	
	public PurchaseTicket(){
		
	}
	
	/**
	 * _description is not set here and stays null. The drinks list passed in is stored as given,
	 * so later changes to that list show through get_drinks.
	 */
	public PurchaseTicket(int id, String code, long avaliableto, int clubid, int eventid,String eventName, String clubname,String clubaddress,String clubimage, ArrayList<Drink> drinks){
		_id = id;
		_code = code;
		_avaliableTo = avaliableto;
		_clubID = clubid;
		_eventID = eventid;
		_eventName = eventName;
		_clubName = clubname;
		_clubAddress = clubaddress;
		_clubImage = clubimage;
		_drinks = drinks;
	}
	
	/**
	 * Formats the date in the device's default locale and time zone, giving text such as "5 Mar @
	 * ClubName - EventName". A null club or event name prints as "null".
	 */
	public String getDate(){
		
		  // _avaliableTo is in seconds
		  Date date = new Date (_avaliableTo*1000);

	      SimpleDateFormat format = new SimpleDateFormat("d LLL");

	      String txt = format.format(date);
	      
		return String.format("%s @ %s - %s", txt, _clubName, _eventName);
	}

	public String get_clubImage() {
		return _clubImage;
	}

	public void set_clubImage(String _clubImage) {
		this._clubImage = _clubImage;
	}

	public String get_eventName() {
		return _eventName;
	}

	public void set_eventName(String _eventName) {
		this._eventName = _eventName;
	}

}

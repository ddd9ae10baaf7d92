/*
 * Holds the signed-in user's profile as plain values filled in through setters; it does no checks
 * or conversions, except that a missing profile photo reads as an empty string.
 */
package si.peltatra.feelink.lib.model;

/**
 * The signed-in user as stored in the local ActiveUser table (Database.getActiveUser).
 */
public class ActiveUser {
	private int _id;
	private String _firstName;
	private String _lastName;
	private String _gender;
	/**
	 * Kept as the string it was given; nothing here parses it or checks its format.
	 */
	private String _birthday;
	private String _email;
	private String _profilePhoto;
	/**
	 * A plain int, so it reads 0 until set_height is called; no unit or range is applied here, and
	 * the same holds for _weight.
	 */
	private int _height;
	private int _weight;
	private String _interest;
	private String _nick;
	private String _city;
	private String _country;
	private String _region;
	private String _description;

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public void set_firstName(String _firstName) {
		this._firstName = _firstName;
	}
	public void set_lastName(String _lastName) {
		this._lastName = _lastName;
	}
	public String get_gender() {
		return _gender;
	}
	public void set_gender(String _gender) {
		this._gender = _gender;
	}
	public String get_birthday() {
		return _birthday;
	}
	public void set_birthday(String _birthday) {
		this._birthday = _birthday;
	}
	public void set_email(String _email) {
		this._email = _email;
	}
	/**
	 * The stored profile_photo, which is the photo's full URL; "" when there is none.
	 */
	public String get_profilePhoto() {
		return _profilePhoto == null ? "" : _profilePhoto;
	}
	/**
	 * Returns exactly what get_profilePhoto returns, including "" for a null photo, so callers get
	 * the same result under either name.
	 */
	public String get_profilePhotoURL() {
		return get_profilePhoto();
	}
	public void set_profilePhoto(String _profilePhoto) {
		this._profilePhoto = _profilePhoto;
	}
	public int get_height() {
		return _height;
	}
	public void set_height(int _height) {
		this._height = _height;
	}
	public int get_weight() {
		return _weight;
	}
	public void set_weight(int _weight) {
		this._weight = _weight;
	}
	public void set_interest(String _interest) {
		this._interest = _interest;
	}
	public String get_nick() {
		return _nick;
	}
	public void set_nick(String _nick) {
		this._nick = _nick;
	}
	public String get_city() {
		return _city;
	}
	public void set_city(String _city) {
		this._city = _city;
	}
	public void set_country(String _country) {
		this._country = _country;
	}
	public void set_region(String _region) {
		this._region = _region;
	}
	public String get_description() {
		return _description;
	}
	public void set_description(String _description) {
		this._description = _description;
	}
}

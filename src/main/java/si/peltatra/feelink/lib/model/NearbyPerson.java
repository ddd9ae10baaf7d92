/*
 * Holds one nearby user's profile, mostly as raw strings, and turns some of them into display
 * text. get_details joins height, weight and the answers stored as JSON in _details into one
 * comma-separated line. It looks each answer up in Settings.DetailQuestions, shows it in the
 * language from Settings.GetLang(), and picks the gendered form that matches _gender.
 * get_distance_string shortens the distance, and get_all_photos_urls builds photo links from the
 * large profile photo's folder and the names in _photos. The fields must be set through the
 * setters before these methods read them.
 */
package si.peltatra.feelink.lib.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.lib.Settings;

public class NearbyPerson implements Serializable {

	private int _userID ;
	private String _name ;
	private String _city;
	private String _region;
	private String _country;
	private String _gender;
	private String _age;
	/**
	 * Each of these three time fields counts as unset when it is null or holds the text "false",
	 * as read by is_Favourite, is_Liked and is_Blocked. Any other text counts as set.
	 */
	private String _favTime;
	private String _likeTime;
	private String _blockTime;
	private boolean _online;
	private String _profilePhoto;
	private String _profilePhotoSrc;
	private String _profilePhotoLarge;
	private String _nickname;
	private String _likeType;
	private String _distance;
	private String _photos;
	private long _time;
	/**
	 * JSON object text read by get_details. Each key holds a question id after its first "-", and
	 * each value is the answer text.
	 */
	private String _details;
	private String _description;
	private String _height;
	private String _weight;
	
	private String _lastAction;
	
	private int _numOfPhotos;
	private boolean _isNewVisit;
	
	
	String TAG = "NearbyPerson";

	
	/**
	 * Returns null when _details is null or empty and there is no height or weight, or when
	 * _details is not valid JSON. Returns an empty string when the JSON yields no matching answer
	 * and there is no height or weight.
	 */
	public String get_details(){
		
		StringBuilder finalDetails = new StringBuilder();
		String result = null;
		
		// get height and weight
		if(_height != null && _weight != null){
			// Every part ends with ", " so later answers can follow it, and the final comma is cut
			// off before returning.
			finalDetails.append(String.format("%s cm, %s kg, ", _height, _weight));
		}else if(_height != null && _weight == null){
			finalDetails.append(String.format("%s cm, ", _height));
		}else if(_height == null && _weight != null){
			finalDetails.append(String.format("%s kg, ", _weight));
		}else{
			Log.i(TAG, String.format("Height & weight = null"));
		}
		
		
		if(_details == null || _details.equals(""))
		{
			// only height and weight, drop the trailing comma
			String end = finalDetails.toString().trim();
			if(end.length() > 0){
				result = end.substring(0, end.length() -1);
			}
			return result;
		}
		
		
		for (DetailQuestion dq : Settings.DetailQuestions.values())
		{				
		}
		
		try {
			JSONObject json = new JSONObject(_details);
			Iterator<String> iter = json.keys();
			
			
			// add values to list
			ArrayList<BasicNameValuePair> answers = new ArrayList<BasicNameValuePair>();
			answers.clear();
			
			
			while (iter.hasNext()) {
			    String key = iter.next();
			    String value = json.getString(key);
			    // create a basic name value pair and add to list
			    BasicNameValuePair answer = new BasicNameValuePair(key, value);
			    answers.add(answer);
			}
			
			// now sort elements by the question id in the key
			Comparator<NameValuePair> comparator =
			        new Comparator<NameValuePair>() {
			    // Orders keys by the number after the first "-", so "q-2" comes before "q-10". A
			    // key without "-", or with non-numeric text there, throws a runtime exception that
			    // the JSONException catch below does not take.
			    public int compare(NameValuePair lhs, NameValuePair rhs) {
			        Integer i1 = Integer.parseInt(lhs.getName().split("-")[1]);
			        Integer i2 = Integer.parseInt(rhs.getName().split("-")[1]);
			        return i1.compareTo(i2);
			    }
			  };
			  
			  Collections.sort(answers, comparator);
			
			
			for (BasicNameValuePair bvp : answers)
			{
				
				// question id from the answer key
				int answerId = Integer.parseInt(bvp.getName().split("-")[1]);
				// Skips answers whose question id is not in Settings.DetailQuestions, and
				// questions that have no items.
				DetailQuestion dq = Settings.DetailQuestions.get(answerId);
					
				if (dq != null)
				{
					
					if (dq.get_questionItems().isEmpty())
					{
						Log.i(TAG, String.format("Items empty"));
					}else{
						// only for questions that have items
						for(DetailQuestionItem dqi : dq.get_questionItems())
						{
							// special cases, answer contains commas
							if(bvp.getValue().contains(",")){
								// A comma-separated answer is split, and each part is tested
								// against this item on its own. The continue below then skips the
								// single-answer path for this item.
								String[] bvpValueSplit = bvp.getValue().split(",");
								for(String separateAnswer : bvpValueSplit){
									
									String itemValue = null;
									boolean isValueUsed = false;
									
									// check whether the answer matches this item in any language
									HashMap<String, String> itemValues = dqi.get_langValue();
									if(itemValues != null)
									{
										// Matching is substring containment, tried in the order
										// en, es, cat, si, so a part matches when any of those
										// texts contains it. On a match the item's text in
										// Settings.GetLang() is used; if that language is missing,
										// get returns null and nothing is added.
										if(itemValues.containsKey("en") && itemValues.get("en").contains(separateAnswer))
										{ isValueUsed = true; }
										else if(itemValues.containsKey("es") && itemValues.get("es").contains(separateAnswer))
										{ isValueUsed = true; }
										else if(itemValues.containsKey("cat") && itemValues.get("cat").contains(separateAnswer))
										{ isValueUsed = true; }
										else if(itemValues.containsKey("si") && itemValues.get("si").contains(separateAnswer))
										{ isValueUsed = true; }
									

										if (isValueUsed) {
											itemValue = itemValues.get((Settings.GetLang())); 
										}
									}
									
									// clean up by removing *male* string and choosing appropriate answer
									if(itemValue != null){
										// Text of the form "A|||B" holds the male form first and
										// the female form second. _gender "male" picks A, and any
										// other value, including null, picks B.
										if(itemValue.contains("|||")){
											String[] multiItems = itemValue.split(Pattern.quote("|||"));
											// make sure gender is not null
											if(_gender != null && _gender.equals("male")){
												// answer is male
												finalDetails.append(String.format("%s, ", multiItems[0]));
											}else{
												// answer is female
												finalDetails.append(String.format("%s, ", multiItems[1]));
											}
										}else{
											finalDetails.append(String.format("%s, ", itemValue));
										}
									}
									
								}
								
								
								// just skip to the next item
								continue;
							}
							
							// what the other person answered
							String answerPerson = bvp.getValue();
							// check if other person answer is in list of our possible answers
							String itemValue = null;
							boolean isValueUsed = false;
							
							// check whether the answer matches this item in any language
							HashMap<String, String> itemValues = dqi.get_langValue();
							if(itemValues != null)
							{
								// Same containment test as the comma case, but on the whole
								// answer. Every item of the question is checked, so several
								// matching items each add their own text, in item order.
								if(itemValues.containsKey("en") && itemValues.get("en").contains(answerPerson))
								{ isValueUsed = true; }
								else if(itemValues.containsKey("es") && itemValues.get("es").contains(answerPerson))
								{ isValueUsed = true; }
								else if(itemValues.containsKey("cat") && itemValues.get("cat").contains(answerPerson))
								{ isValueUsed = true; }
								else if(itemValues.containsKey("si") && itemValues.get("si").contains(answerPerson))
								{ isValueUsed = true; }
							

								if (isValueUsed) {
									itemValue = itemValues.get((Settings.GetLang())); 
								}
							}
							
							String answer = null;
							
							// clean up by removing *male* string and choosing appropriate answer
							if(itemValue != null){
								// Same gender choice as above: index 0 when _gender is "male",
								// otherwise index 1.
								if(itemValue.contains("|||")){
									String[] split = itemValue.split(Pattern.quote("|||"));
									// make sure gender is not null
									if(_gender != null && _gender.equals("male")){
										// answer is male
										answer = split[0];
									}else{
										// answer is female
										answer = split[1];
									}
								}else{
									// basic answer
									answer = String.format("%s", itemValue);
								}
							}
							
							
							// ADD ONLY if not null
							if(answer != null){
								finalDetails.append(String.format("%s, ", answer));
							}
							
							if (dqi.get_langValue().containsValue(answer))
							{
								
							}
	
						}
					}
				}
			}
			
			
			// get rid of the last comma
			result = finalDetails.toString().trim();
			// Drops the last character, which is the comma left at the end once the trailing space
			// is trimmed.
			if(result.length() != 0)
				result = result.substring(0, result.length()-1);

			} catch (JSONException e) {

			// On invalid JSON the stack trace is printed and result stays null, so any height and
			// weight built above are not returned.
			e.printStackTrace();

			}
		
		 
		return result;
	}
	public void set_details(String _details) {
		this._details = _details;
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
	public String get_city() {
		return _city;
	}
	public void set_city(String _city) {
		this._city = _city;
	}
	public String get_region() {
		return _region;
	}
	public void set_region(String _region) {
		this._region = _region;
	}
	public String get_country() {
		return _country;
	}
	public void set_country(String _country) {
		this._country = _country;
	}
	public String get_profilePhoto() {
		return _profilePhoto;
	}
	public void set_profilePhoto(String _profilePhoto) {
		this._profilePhoto = _profilePhoto;
	}
	public String get_nickname() {
		return _nickname;
	}
	public void set_nickname(String _nickname) {
		this._nickname = _nickname;
	}
	public String get_gender() {
		return _gender;
	}
	public void set_gender(String _gender) {
		this._gender = _gender;
	}
	public String get_age() {
		return _age;
	}
	public void set_age(String _age) {
		this._age = _age;
	}
	public String get_favTime() {
		return _favTime;
	}
	
	public boolean is_Favourite(){
		return (_favTime != null && !_favTime.equals("false"));
	}
	public void set_favTime(String _favTime) {
		this._favTime = _favTime;
	}
	public String get_lastAction() {
		return _lastAction;
	}
	public void set_lastAction(String _lastAction) {
		this._lastAction = _lastAction;
	}
	public String get_profilePhotoSrc() {
		return _profilePhotoSrc;
	}
	public void set_profilePhotoSrc(String _profilePhotoSrc) {
		this._profilePhotoSrc = _profilePhotoSrc;
	}
	public String get_profilePhotoLarge() {
		return _profilePhotoLarge;
	}
	public void set_profilePhotoLarge(String _profilePhotoLarge) {
		this._profilePhotoLarge = _profilePhotoLarge;
	}
	public String get_likeTime() {
		return _likeTime;
	}
	public boolean is_Liked(){
		return (_likeTime != null && !_likeTime.equals("false"));
	}
	public void set_likeTime(String _likeTime) {
		this._likeTime = _likeTime;
	}
	public String get_likeType() {
		return _likeType;
	}
	public void set_likeType(String _likeType) {
		this._likeType = _likeType;
	}
	public boolean is_Online() {
		return _online;
	}
	public void set_Online(boolean _isOnline) {
		this._online = _isOnline;
	}
	public String get_blockTime() {
		return _blockTime;
	}
	public boolean is_Blocked(){
		return (_blockTime != null && !_blockTime.equals("false"));
	}
	public void set_blockTime(String _blockTime) {
		this._blockTime = _blockTime;
	}
	public String get_distance() {
		return _distance;
	}
	/**
	 * Commas are stripped before parsing, so "1,234.5" becomes 1234.5, rounded to 1235. Above 999
	 * the whole thousands are kept with "K": 1235 and 1999 both give "1K", and 12345 gives
	 * "12K". A null distance or "nan" gives "nan". Any other non-numeric text throws
	 * NumberFormatException.
	 */
	public String get_distance_string() {
        String s;
        if (_distance != null && !_distance.equals("nan")) {
        	String strDist = _distance.replace(",", "");
            int dist = Math.round(Float.parseFloat(strDist));
            if (dist > 999) {
                dist = dist / 1000;
                s = Integer.toString(dist) + "K";
            } else
                s = Integer.toString(dist);
        } else
            s = "nan";
        return s;
    }
	public void set_distance(String _distance) {
		this._distance = _distance;
	}
	public int get_numOfPhotos() {
		return _numOfPhotos;
	}
	public void set_numOfPhotos(int _numOfPhotos) {
		this._numOfPhotos = _numOfPhotos;
	}
	public long get_time() {
		return _time;
	}
	public void set_time(long _time) {
		this._time = _time;
	}
	
	
	public String get_height() {
		return _height;
	}
	public void set_height(String _height) {
		this._height = _height;
	}
	public String get_weight() {
		return _weight;
	}
	public void set_weight(String _weight) {
		this._weight = _weight;
	}
	
	
	public String get_description() {
		return _description;
	}
	public void set_description(String _description) {
		this._description = _description;
	}
	public String get_photos() {
		return _photos;
	}
	public void set_photos(String _photos) {
		this._photos = _photos;
	}
	
	/**
	 * Returns the large profile photo, then each name from _photos joined to the large photo's
	 * folder. The list is empty when the large photo is null or empty.
	 */
	public ArrayList<String> get_all_photos_urls(){
		ArrayList<String> _personImages = new ArrayList<String>();
		
		if(get_profilePhotoLarge() != null && !get_profilePhotoLarge().equals("")){
			
			// base link: the large photo url without its file name
			String[] tmp = get_profilePhotoLarge().split("/");
			// Splitting on "/" and removing the last part leaves only the folder. For example,
			// "a/b/c.jpg" gives the base "a/b/".
			List<String> newArray=new ArrayList<String>(Arrays.asList(tmp));

			newArray.remove(newArray.size()-1);

			String finalLink = "";

			for (int i =0;i<newArray.size();i++)
			{
				String adding = newArray.get(i);
				adding+="/";
				finalLink+=adding;
			}
			
			
			// The large photo itself is listed only when its text is longer than 8 characters.
			if(get_profilePhotoLarge().length() > 8){
				_personImages.add(get_profilePhotoLarge());
			}
			// Names are read only when _photos contains "|", so a single name with no "|" adds
			// nothing. For example, "x.jpg|y.jpg" with the base "a/b/" adds "a/b/x.jpg" and
			// "a/b/y.jpg".
			if(_photos != null && _photos.contains("|")){
				String[] items = _photos.split("\\|");
				for (String item : items) {
					String endLink = finalLink;
					endLink += item;
					// Skips links that are already listed, including the large photo when its own
					// name also appears in _photos.
					if (!_personImages.contains(endLink)) {
					_personImages.add(endLink); 
					}
				}
				
			}
		}	
		return _personImages;
	}
	public boolean is_NewVisit() {
		return _isNewVisit;
	}
	public void set_isNewVisit(boolean _isNewVisit) {
		this._isNewVisit = _isNewVisit;
	}
	

}

/*
 * Groups an ordered list of DetailQuestion objects under an id, an order value and a map of
 * per-language texts.
 */
package si.peltatra.feelink.lib.model;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailGroup {
	private int _id;
	private int _order;
	private HashMap<String, String> _langValue;
	private ArrayList<DetailQuestion> _questions = new ArrayList<DetailQuestion>();
	
	/**
	 * Replaces the list already made by the field initializer, so a new group starts with an
	 * empty, non-null list; set_questions can later store null there.
	 */
	public DetailGroup(){
		this._questions = new ArrayList<DetailQuestion>();
	}
	
	public int get_id() {
		return _id;
	}
	public void set_id(int id) {
		this._id = id;
	}
	
	public int get_order() {
		return _order;
	}
	public void set_order(int order) {
		this._order = order;
	}
	
	public HashMap get_langValue() {
		return _langValue;
	}
	public void set_langValue(HashMap langValue) {
		this._langValue = langValue;
	}
	
	public ArrayList<DetailQuestion> get_questions() {
		return _questions;
	}
	public void set_questions(ArrayList<DetailQuestion> arrayQuestions) {
		this._questions = arrayQuestions;
	}
}

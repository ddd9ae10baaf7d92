/*
 * Describes one question inside a group: its id and order, per-language texts, the group id, a
 * type string, a count value, the chosen answer and an ordered list of DetailQuestionItem options.
 * It is a plain bean with no logic, so no value is checked here.
 */
package si.peltatra.feelink.lib.model;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailQuestion {
	private int _id;
	private int _order;
	private HashMap<String, String> _langValue;
	/**
	 * Starts empty rather than null, so items can be added without calling set_questionItems
	 * first.
	 */
	private ArrayList<DetailQuestionItem> _questionItems = new ArrayList<DetailQuestionItem>();
	
	private int _groupId;
	private int _numCount;
	private String _type;
	private String _answer;
	
	public int get_id() {
		return _id;
	}
	public int get_order() {
		return _order;
	}
	/**
	 * Returns the raw HashMap type, so callers get Object values and must cast them to String.
	 */
	public HashMap get_langValue() {
		return _langValue;
	}
	
	public int get_groupId() {
        return _groupId;
    }
    public void set_groupId(int _groupId) {
        this._groupId = _groupId;
    }
	
	public String get_type() {
        return _type;
    }
    public void set_type(String type) {
        this._type = type;
    }
	
	public void set_id(int id) {
		this._id = id;
	}
	public void set_order(int order) {
		this._order = order;
	}
	public void set_langValue(HashMap<String, String> langValue) {
		this._langValue = langValue;
	}
	
	public ArrayList<DetailQuestionItem> get_questionItems() {
		return _questionItems;
	}
	public void set_questionItems(ArrayList<DetailQuestionItem> questionItems) {
		this._questionItems = questionItems;
	}
	
	public String get_answer() {
        return _answer;
    }

    public void set_answer(String answer) {
        this._answer = answer;
    }

    public int get_numCount() {
        return _numCount;
    }

    public void set_numCount(int numCount) {
        this._numCount = numCount;
    }
}

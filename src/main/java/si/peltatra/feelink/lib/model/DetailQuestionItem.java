/*
 * Holds one answer option of a question: an id, an order value and a map of per-language labels,
 * with only getters and setters.
 */
package si.peltatra.feelink.lib.model;

import java.util.HashMap;

public class DetailQuestionItem {
	private int _id;

	private int _order;
	private HashMap<String, String> _langValue;

	public int get_id() {
		return _id;
	}
	public int get_order() {
		return _order;
	}
	public HashMap get_langValue() {
		return _langValue;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public void set_order(int order) {
		this._order = order;
	}
	public void set_langValue(HashMap<String, String> langValue) {
		this._langValue = langValue;
	}
}

/*
 * Models a drink offered at a club or event, together with how many of it have been picked. The
 * stored price is already net of discount, because both the constructor and set_price subtract the
 * current discount. For that reason set_discount must run before set_price, or the older discount
 * is used. The item counter moves one step at a time, and the sum price is that count times the
 * net price.
 */
package si.peltatra.feelink.lib.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Drink implements Serializable {
    private int _id;
    private int _clubID;
    private int _eventID;
    private String _title;
    private float _price;
    private float _discount;
    private String _type;

    private int _quantity;
    private int _numOfItems;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public float get_price() {
        return _price;
    }

    public void set_price(float _price) {
        // Example: with a discount of 0.5, set_price(3.0f) stores 2.5. Calling set_discount
        // afterwards leaves the stored price unchanged.
        this._price = _price - this._discount;
    }

    public float get_discount() {
        return _discount;
    }

    public void set_discount(float _discount) {
        this._discount = _discount;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String getFormattedPrice() {
        // "#.##" drops trailing zeros: 3.5 gives "3.5" and 3.0 gives "3". The separator is always a
        // point, so callers can parse it back in any locale.
        return (new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))).format(this._price);
    }

    public String getFormattedDiscount() {
        return (new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US))).format(this._discount);
    }

    public int get_quantity() {
        return _quantity;
    }

    public void set_quantity(int _quantity) {
        this._quantity = _quantity;
    }

    public int get_numOfItems() {
        return _numOfItems;
    }

    public void set_numOfItems(int _numOfItems) {
        this._numOfItems = _numOfItems;
    }

    public Drink(){
    }

    public Drink(int id, int clubID, int eventID, String title, float price, float disc, String type, int quantity) {
        this._id = id;
        this._clubID = clubID;
        this._eventID = eventID;
        this._title = title;
        // Example: price 4.0 and disc 1.0 store 3.0 as the price, while the discount is kept as
        // 1.0.
        this._price = price - disc;
        this._discount = disc;
        this._type = type;
        this._quantity = quantity;
        this._numOfItems = 0;
    }

    public void increaseNum(){
        this._numOfItems ++;
    }

    public void decreaseNum(){
        // Has no floor, so a call at zero leaves the count at -1.
        this._numOfItems --;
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

    public String getFormattedSumPrice(){
        // Example: 3 items at 2.5 give 7.5, shown as "7,50". Unlike getFormattedPrice, this keeps
        // two decimals and uses the default locale. Swapping the point for a comma means the
        // result shows a comma whether or not the locale already writes one.
        float price = this._numOfItems * this._price;
        return String.format("%.2f", price).replace('.', ',');
    }
}

package si.peltatra.feelink.lib.model;

/**
 * One in-app product (a like pack) as the billing service's getSkuDetails lists it.
 */
public class SkuItem {
	private String _productID;
	private String _price;
	private String _title;
	private String _description;

	public String getProductID() {
		return _productID;
	}
	public void setProductID(String productID) {
		_productID = productID;
	}
	/**
	 * The price as the store formats it, e.g. "€1,99" or "$0.99".
	 */
	public String getPrice() {
		return _price;
	}
	public void setPrice(String price) {
		_price = price;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		_title = title;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * The number in the price string: currency signs and spaces are dropped and a decimal comma
	 * counts as a point ("€1,99" gives 1.99); 0 when there is no number.
	 */
	public float getFloatPrice() {
		if (_price == null)
			return 0;
		String num = _price.replaceAll("[^0-9.,]", "").replace(',', '.');
		// Only the last point is the decimal one: "1.299.00" gives 1299.00.
		int last = num.lastIndexOf('.');
		if (last >= 0)
			num = num.substring(0, last).replace(".", "") + num.substring(last);
		try {
			return Float.parseFloat(num);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

package si.peltatra.feelink.lib.model;

/**
 * One row of a club's offers (CLUB_OFFERS_URL): the time span, pieces and the prices for boys and
 * girls, all as the server sends them (strings).
 */
public class ClubOffer {
	private String _id;
	private String _from;
	private String _to;
	private String _pcs;
	private String _boys;
	private String _girls;

	public void setId(String id) {
		_id = id;
	}
	public void setFrom(String from) {
		_from = from;
	}
	public void setTo(String to) {
		_to = to;
	}
	/**
	 * "from - to", e.g. "22:00 - 23:00".
	 */
	public String getFromTo() {
		return _from + " - " + _to;
	}
	public String getPcs() {
		return _pcs;
	}
	public void setPcs(String pcs) {
		_pcs = pcs;
	}
	public String getBoys() {
		return _boys;
	}
	public void setBoys(String boys) {
		_boys = boys;
	}
	public String getGirls() {
		return _girls;
	}
	public void setGirls(String girls) {
		_girls = girls;
	}
}

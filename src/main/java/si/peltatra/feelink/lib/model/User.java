package si.peltatra.feelink.lib.model;

/**
 * A row of the local User table: id and user name.
 */
public class User {
	private int _id;
	private String _username;

	public User(int id, String username) {
		_id = id;
		_username = username;
	}

	public int getId() {
		return _id;
	}

	public String getUsername() {
		return _username;
	}
}

package si.peltatra.feelink.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole Graph "/me/taggable_friends" reply, read with Gson: {"data": [friend, ...]}. Paging is
 * not followed.
 */
public class TaggableFriendsWrapper {
	private List<TaggableFriends> data = new ArrayList<TaggableFriends>();

	/**
	 * Never null: a reply without "data" gives an empty list.
	 */
	public List<TaggableFriends> getData() {
		return data == null ? new ArrayList<TaggableFriends>() : data;
	}

	/**
	 * The tag id of the first friend with exactly this name, or "" when none has it.
	 */
	public String getTaggableIDByName(String name) {
		for (TaggableFriends tf : getData()) {
			if (tf.getName() != null && tf.getName().equals(name))
				return tf.getId();
		}
		return "";
	}
}

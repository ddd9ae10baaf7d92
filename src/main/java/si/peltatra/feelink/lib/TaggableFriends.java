package si.peltatra.feelink.lib;

/**
 * One friend of the Graph "/me/taggable_friends" reply, read with Gson:
 * {"id": "...", "name": "...", "picture": {"data": {"url": "...", "is_silhouette": false}}}.
 */
public class TaggableFriends {
	private String id;
	private String name;
	private Picture picture;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Picture getPicture() {
		return picture;
	}

	public static class Picture {
		private PictureData data;

		public PictureData getData() {
			return data;
		}
	}

	public static class PictureData {
		private String url;

		public String getUrl() {
			return url;
		}
	}
}

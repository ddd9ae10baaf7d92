/*
 * Pairs an image URL with a selection flag. The one-argument constructor starts the flag as false,
 * and the object can be serialized whole since both fields are plain values.
 */
package si.peltatra.feelink.lib.model;

import java.io.Serializable;

public class GalleryImage implements Serializable {
	private String _url;
	private boolean _isSelected;

	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	public boolean is_Selected() {
		return _isSelected;
	}

	public void set_Selected(boolean _isSelected) {
		this._isSelected = _isSelected;
	}

	public GalleryImage() {}

	public GalleryImage(String url){
		this.set_url(url);
		this.set_Selected(false);
	}
}

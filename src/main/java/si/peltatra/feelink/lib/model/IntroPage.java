/*
 * Holds the title, subtitle and an int image resource for one intro page. The only constructor
 * needs all three values, and since the fields are two strings and an int, the whole object can be
 * serialized.
 */
package si.peltatra.feelink.lib.model;

import java.io.Serializable;

public class IntroPage implements Serializable {
    private String _title;
    private String _subtitle;
    private int _imgResource;

    public IntroPage(String title, String subtitle, int imgResource){
        this._title = title;
        this._subtitle = subtitle;
        this._imgResource = imgResource;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_subtitle() {
        return _subtitle;
    }

    public void set_subtitle(String _subtitle) {
        this._subtitle = _subtitle;
    }

    public int get_imgResource() {
        return _imgResource;
    }

    public void set_imgResource(int _imgResource) {
        this._imgResource = _imgResource;
    }
}

package si.peltatra.feelink.lib.model;

import android.widget.ImageView;

import java.io.Serializable;

/**
 * All fields are boxed types, so each getter returns null until its setter runs. Unboxing that
 * null throws NullPointerException.
 */
public class Club implements Serializable{
	Integer clubID;
	String clubName;
	String clubAddress;
	Double longitude;
	Double latitude;
	String imageLink;
	transient ImageView image;

    /**
     * Stays null until setDistance is called; nothing here computes it.
     */
    public Double getDistance() {
        return distance;
    }

    Double distance;

	public Integer getClubID() {
		return clubID;
	}

	public String getClubName() {
		return clubName;
	}

	public String getClubAddress() {
		return clubAddress;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public String getImageLink() {
		return imageLink;
	}

	public ImageView getImage() {
		return image;
	}

	public void setClubID(Integer entID) {
		this.clubID = entID;
	}

	public void setClubName(String entID) {
		this.clubName = entID;
	}

	public void setClubAddress(String ttt){
		this.clubAddress = ttt;
	}

	public void setLongitude(Double sss) {
		this.longitude = sss;
	}

	public void setLatitude(Double ccc) {
		this.latitude = ccc;
	}

	public void setImageLink(String ppp){
		this.imageLink = (ppp);
	}

	public void setImage(ImageView vv){
		this.image = vv;
	}

    public void setDistance(Double vv){
        this.distance = vv;
    }
}

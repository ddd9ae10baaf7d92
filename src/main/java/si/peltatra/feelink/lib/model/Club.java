/*
 * Holds one club's id, name, address, coordinates, image link, image view and distance as nullable
 * boxed values with plain getters and setters. It is Serializable, but the image view is
 * transient, so after deserialization getImage returns null until setImage is called again.
 */
package si.peltatra.feelink.lib.model;

import android.widget.ImageView;

import java.io.Serializable;

public class Club implements Serializable{
	Integer clubID;
	String clubName;
	String clubAddress;
	Double longitude;
	Double latitude;
	String imageLink;
	transient ImageView image;

    public Double getDistance() {
        return distance;
    }

    /**
     * Stays null until setDistance is called, so unboxing it before then throws
     * NullPointerException.
     */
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

	public void setClubID(Integer clubID) {
		this.clubID = clubID;
	}

	public void setClubName(String clubName) {
		this.clubName = clubName;
	}

	public void setClubAddress(String clubAddress){
		this.clubAddress = clubAddress;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setImageLink(String imageLink){
		this.imageLink = (imageLink);
	}

	public void setImage(ImageView image){
		this.image = image;
	}

    public void setDistance(Double distance){
        this.distance = distance;
    }
}

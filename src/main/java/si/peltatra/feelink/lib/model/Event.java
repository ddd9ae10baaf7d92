/*
 * Holds one event's id, attendance count, name, start and stop times, image link, its Club and
 * whether the current user attends. Start and stop are kept as strings of seconds and turned into
 * Date objects only when read, so the getters never use the Date fields. Attendance is stored as
 * the string "1" or "0" and read back as a boolean. The image view is transient and is dropped
 * when the object is serialized.
 */
package si.peltatra.feelink.lib.model;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {
	Integer eventID;
	Integer eventAttendances;
	String eventName;
	Date eventStartDate;
	Date eventStopDate;
	String eventStartDateString;
	String eventStopDateString;
	String eventImageLink;
	transient ImageView image;
	Club club;
	String isAttending;
    private String attendeesImgs;


    public Event() {
    }

    public Event(int id, int attendance, String name, String start, String stop, String eventImg, Club c, boolean iam){
        this.eventID = id;
        this.eventAttendances = attendance;
        this.eventName = name;

        this.eventStartDateString = start;
        this.eventStopDateString = stop;

        this.eventImageLink = eventImg;
        this.club = c;

        // The boolean is stored as text so it matches the string form that setIsAttending takes.
        // isAttending treats anything but "0" as true.
        if (iam)
        this.isAttending  = "1";
        else
        this.isAttending  = "0";
    }

	public Integer getEventID() {
		return eventID;
	}

	public Integer getEventAttendances() {
		return eventAttendances;
	}

	public String getEventName() {
		return eventName;
	}

	public Date getEventStartDate() {
		// The string holds seconds, multiplied by 1000 for Date's milliseconds: "60" gives 60000
		// ms. A null or non-numeric string throws NumberFormatException.
		long startSeconds = Long.parseLong(this.eventStartDateString);
		return new Date(startSeconds * 1000);
	}

	public Date getEventStopDate() {

		long stopSeconds = Long.parseLong(this.eventStopDateString);
		return new Date(stopSeconds * 1000);
	}

    public void setIsAttending(String attending){
        this.isAttending = attending;
    }

	public String getEventStartDateString() {
		return eventStartDateString;
	}

	public String getEventStopDateString() {
		return eventStopDateString;
	}

	public String getEventImageLink() {
		return eventImageLink;
	}

	public ImageView getImage() {
		return image;
	}

	public Club getClub() {
		return club;
	}

	public void setEventID(Integer eventID) {
		this.eventID = eventID;
	}

	public void setEventAttendances(Integer eventAttendances) {
		this.eventAttendances = eventAttendances;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventStartDateString(String eventStartDateString){
		this.eventStartDateString = eventStartDateString;
	}

	public void setEventStopDateString(String eventStopDateString){
		this.eventStopDateString = eventStopDateString;
	}

	public void setEventImageLink(String eventImageLink){
		// Each escaped slash becomes a plain slash: "http:\/\/a.jpg" gives "http://a.jpg". A null
		// argument throws NullPointerException.
		this.eventImageLink = (eventImageLink.replace("\\/", "/"));
	}

	public void setImage(ImageView image){
		this.image = image;
	}

	public void setClub(Club club){
		this.club = club;
	}

	public boolean isAttending(){
		// If the field is still null, for example after the no-argument constructor without
		// setIsAttending, this throws NullPointerException.
		return !isAttending.equals("0");
	}

    public String getAttendeesImgs() {
        return attendeesImgs;
    }

    public void setAttendeesImgs(String attendeesImgs) {
        this.attendeesImgs = attendeesImgs;
    }
}

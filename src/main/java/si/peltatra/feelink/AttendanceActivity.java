/*
 * Shows who attends one event, passed in the launching intent, and lets the user attend or
 * unattend it with the title bar's right button. BindControls registers two broadcast receivers,
 * reads the event, sets up the title bar and starts the first list load through
 * PersonListFragment, and onDestroy unregisters both receivers. Attend, unattend and change
 * requests go out as POSTs through AsyncRequest. asyncResponse then picks a branch by the request
 * type constant to update the icon, the event's attending flag and Settings.RefreshAttendance, or
 * to show an error. A conflict reply's event id is kept in _unattendEventId for the follow-up
 * change request.
 */
package si.peltatra.feelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.NearbyPerson;

public class AttendanceActivity extends FragmentActivity implements PersonListFragment.OnItemClickListener, AsyncRequest.OnAsyncRequestComplete {
/**
 * Read from the intent in BindControls. Every request and list refresh reads its id, so it must be
 * set before RefreshNotifRecieved first runs.
 */
private Event event;
private TitleBar _titleBar;
/**
 * Refilled from the fragment when a post-request broadcast arrives; only its size is used, to
 * decide whether to show the empty layout.
 */
private ArrayList<NearbyPerson> _listPersons;
public  final  String TAG = getClass().getSimpleName();
private BroadcastReceiver _receiver;
private BroadcastReceiver _postRequestReciever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		BindControls();

	}

	/**
	 * Request type codes passed to AsyncRequest and handed back to asyncResponse to choose the
	 * branch, so the three values must stay distinct.
	 */
	public static  final  int ATTEND = 0;
	public static  final  int UNATTEND = 1;
	public static  final int CHANGE_ATTENDANCE = 2;
	/**
	 * Extra key used both to read the event here and to pass the updated event on to
	 * AddAttendancesActivity.
	 */
	public static final String INTENT_MESSAGE = "selectedEvent";

	private  void BindControls(){
		 _listPersons = new ArrayList<NearbyPerson>();
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Get extra data included in the Intent
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The refresh message is read under the key "action_3", not "action", so only
					// broadcasts that put it under that key reload the list.
					String message = extras.getString("action_3");
					if (message != null) {
						if (message.equals("refreshEventAttendances")) {
							RefreshNotifRecieved();
						}
					}
				}
			}
		};
		// Both receivers registered in this method are unregistered in onDestroy; any receiver
		// added here needs the same pairing.
		IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshEventAttendances");
		registerReceiver(_receiver, intentFilter);

		_postRequestReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Get extra data included in the Intent
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String message = extras.getString("action");
					if (message != null) {
						if (message.equals("postRequestNotif")) {
							FragmentManager fm = getSupportFragmentManager();
							PersonListFragment fr = (PersonListFragment) fm.findFragmentById(R.id.frag_person_list);
							_listPersons = fr.GetPersonList();

							Log.d(TAG, String.format("%s", _listPersons.size()));

							// With no people in the fragment's list, the empty layout is shown and
							// the list fragment's view is hidden.
							if (_listPersons.size() < 1) {
								AttendanceActivity.this.findViewById(R.id.layFriendListEmpty).setVisibility(View.VISIBLE);
								AttendanceActivity.this.findViewById(R.id.frag_person_list).setVisibility(View.GONE);
							}
						}
					}
				}
			}
		};
		IntentFilter postRequestFilter = new IntentFilter("si.peltatra.feelink.postRequestNotification");
		registerReceiver(_postRequestReciever, postRequestFilter);

		// The launching intent must carry an Event under INTENT_MESSAGE; without it event is null
		// and the title bar setup below throws.
		event = (Event)getIntent().getSerializableExtra(INTENT_MESSAGE);

		_titleBar = (TitleBar)findViewById(R.id.titleBarAttendances);
		_titleBar.setTitle(event.getEventName());


		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.setLeftButtonText("");

		// The right button shows the action available now: the unattend icon while attending, the
		// attend icon otherwise. The response handlers flip it after each successful request.
		_titleBar.setRightButtonRightDrawable(event.isAttending() ? R.drawable.ic_unattend : R.drawable.ic_attend);
		_titleBar.setRightButtonText("");


		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

			@Override
			public void onCustomClick(View v, int type) {
				// 0 is the left (back) button
				if (type == TitleBar.BUTTON_LEFT) {
					AttendanceActivity.this.finish();
				} else {

					// Unattending asks for confirmation first; attending sends the POST at once
					// with no dialog.
					if(event.isAttending()){
						new AlertDialog.Builder(AttendanceActivity.this, R.style.AppDialogs)
								.setTitle(R.string.button_unattend)
								.setMessage(R.string.event_unattend_msg)
								.setPositiveButton(R.string.dialog_yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												requestUnattend();
												dialog.dismiss();
											}

										})
								.setNegativeButton(R.string.dialog_no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												dialog.dismiss();
											}
										}).create().show();
					}
					else{
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
						params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));
						AsyncRequest post = new AsyncRequest(AttendanceActivity.this, "POST", params, ATTEND);
						post.execute(new String[]{Globals.APP_URL + "?lang=en&action=attend"});
					}

				}
			}
		});

	// First load of the attendee list; it comes after event is assigned because it reads the event
	// id.
	RefreshNotifRecieved();
	}


	/**
	 * Sends the unattend POST tagged UNATTEND; on a "1" reply asyncResponse refreshes the lists
	 * and leaves the screen.
	 */
	private  void requestUnattend(){

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));
		AsyncRequest post = new AsyncRequest(AttendanceActivity.this, "POST", params, UNATTEND);
		post.execute(new String[]{Globals.APP_URL + "?lang=en&action=unattend"});

	}

	/**
	 * Holds -1 until a conflict reply is parsed; the conflict dialog and the CHANGE_ATTENDANCE
	 * success branch both read it.
	 */
	private  int _unattendEventId = -1;

	/**
	 * Calls the same unattend endpoint, but with the other event's id as event_id and this event's
	 * id as attend_event_id. It is tagged CHANGE_ATTENDANCE so the reply is handled separately
	 * from a plain unattend.
	 */
	private  void requestUnattend(int eventId){

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
		params.add(new BasicNameValuePair("event_id", Integer.toString(eventId)));
		params.add(new BasicNameValuePair("attend_event_id", Integer.toString(event.getEventID())));
		AsyncRequest post = new AsyncRequest(AttendanceActivity.this, "POST", params, CHANGE_ATTENDANCE);
		post.execute(new String[]{Globals.APP_URL + "?lang=en&action=unattend"});
	}

	@Override
	public void personClicked(ArrayList<NearbyPerson> items, int selIndex) {
		// Only the tapped person is sent, so the quick view opens at index 0 of a one-item list.
		NearbyPerson person = items.get(selIndex);
		ArrayList<NearbyPerson> personList = new ArrayList<NearbyPerson>();
		personList.add(person);

		Log.i(TAG, person.get_name()+" - "+person.get_profilePhotoLarge()+" photos: "+person.get_photos());

		Intent intent = new Intent(this, NewQuickActivity.class);
		intent.putExtra("index", 0);
		intent.putExtra("personList", personList);
		intent.putExtra("isSingle2", true);
		startActivity(intent);

	}

	/**
	 * Sets the fragment's event id before RefreshData so it loads this event's attendees. The
	 * layout must contain the frag_person_list fragment, or fr is null.
	 */
	private  void  RefreshNotifRecieved() {

		FragmentManager fm = AttendanceActivity.this.getSupportFragmentManager();
		PersonListFragment fr = (PersonListFragment) fm.findFragmentById(R.id.frag_person_list);

		fr.SetEventID(event.getEventID());
		fr.RefreshData();
	}


	@Override
	protected void onDestroy() {
		if (_receiver != null)
			unregisterReceiver(_receiver);

		if (_postRequestReciever != null)
			unregisterReceiver(_postRequestReciever);

		super.onDestroy();
	}

	@Override
	public void asyncResponse(String response, int type) throws JSONException {
		// An empty reply is ignored for every request type, so the UI stays unchanged and no error
		// is shown.
		if(!response.equals("")){
			if(type == ATTEND) {

				// "1" means attending succeeded: reload the list, switch to the unattend icon,
				// mark the event attending and open AddAttendancesActivity with the updated event.
				if(response.equals("1")) {

					RefreshNotifRecieved();
					_titleBar.setRightButtonRightDrawable(R.drawable.ic_unattend);

					Settings.RefreshAttendance = true;
					event.setIsAttending("1");

					Intent intent = new Intent(this, AddAttendancesActivity.class);
					intent.putExtra(INTENT_MESSAGE, event);
					startActivity(intent);

				}
				else  if(response.equals("0") || response.split("\\|").length < 5) {
					// A plain "0", or any reply with fewer than five pipe-separated fields, counts
					// as a failure.
					Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
				}
				else{
					// Any other reply of five or more fields is read as a pipe-separated conflict;
					// the pipe is escaped because split takes a regex. For "a|b|42|c|Cup" the
					// conflicting id is 42 and the name "Cup". A non-numeric third field throws
					// here.
					String data[] = response.split("\\|");
					// Conflict with another attended event: data[2] is its id, data[4] its name

					_unattendEventId = Integer.parseInt(data[2]);
					String eventName = data[4];

					// The message joins three strings around the conflicting event's name; "Yes"
					// sends the change request and "No" only closes the dialog.
					AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.AppDialogs);
					dialog.setMessage(getString(R.string.other_club_event) + ". " + getString(R.string.other_club_event_msg1) + " " + eventName + " " + getString(R.string.other_club_event_msg2))
							.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses the field rather than a local, so the id is still there when
							// the CHANGE_ATTENDANCE reply marks that event not attending.
							requestUnattend(_unattendEventId);

						}
					}).show();
				}
			}
			else if(type == UNATTEND) {

				if(response.equals("1")) {
					// On success, refreshes the night-life screen and this list, flips the icon
					// and flag, clears Settings.RefreshAttendance, then leaves through
					// onBackPressed.
					NightLifeActivity.Refresh(this);
					RefreshNotifRecieved();
					Helper.createSnackbar(this, getString(R.string.event_unattend_success), Snackbar.LENGTH_SHORT).show();
					_titleBar.setRightButtonRightDrawable(R.drawable.ic_attend);
					event.setIsAttending("0");
					Settings.RefreshAttendance = false;
					onBackPressed();
				}
				else{
					Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
				}
			}

			else if(type == CHANGE_ATTENDANCE) {
				Log.i(TAG, "Response: " + response);
				if(response.equals("1")){
					// The previously attended event, looked up by the stored id, is marked not
					// attending before this event is marked attending.
					Settings.getEventById(_unattendEventId).setIsAttending("0");
					_titleBar.setRightButtonRightDrawable(R.drawable.ic_unattend);
					event.setIsAttending("1");
					Settings.RefreshAttendance = true;

					Intent intent = new Intent(this, AddAttendancesActivity.class);
					intent.putExtra(INTENT_MESSAGE, event);
					startActivity(intent);
				}
				else{
					Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
				}

			}
		}
	}

}

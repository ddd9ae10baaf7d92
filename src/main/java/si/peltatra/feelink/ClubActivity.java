/*
 * Shows one club's events. The launching intent carries a serialized Event under "selectedEvent",
 * and that event's club supplies the header image, the title and the club_id for a POST to the
 * get_club_events action. The reply arrives in asyncResponse, where each JSON object becomes an
 * Event tied to that same club and is appended to the list behind EventListAdapter. Tapping a row
 * forwards that Event to EventOfferActivity under the same key, and the title bar's right button
 * opens ClubFilterActivity. BindControls must run before requestEvents, since the request reads
 * the club from the event field that BindControls fills.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.Event;

public class ClubActivity extends FragmentActivity implements AsyncRequest.OnAsyncRequestComplete {
    private ImageView clubImageView;
    public static final String INTENT_MESSAGE = "selectedEvent";
    private TitleBar _titleBar;
    /**
     * The event this screen was opened with. Only its club is used here: for the header, for the
     * request and for every parsed event.
     */
    private Event event;
    private EventListAdapter _adapter;
    private ListView _eventsList;
    /**
     * The list behind the adapter. asyncResponse appends to it and never clears it, so each reply
     * adds rows after those already shown.
     */
    private ArrayList<Event> _arrayEvents = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club);

        // Order matters: BindControls reads the intent into the event field, and requestEvents
        // dereferences that field to get the club ID.
        BindControls();
        requestEvents();
    }

    private void requestEvents() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Settings.UserID is sent as decimal text together with the club's ID.
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("club_id", event.getClub().getClubID().toString()));
        // Task ID 0. asyncResponse does not look at the ID, so this request's reply is the only
        // one it handles.
        AsyncRequest post = new AsyncRequest(this, "POST", params, 0);
        post.execute(new String[]{Globals.APP_URL + "?lang=en&action=get_club_events"});
    }

    private void BindControls() {
        event = (Event) getIntent().getSerializableExtra(INTENT_MESSAGE);

        clubImageView = (ImageView) findViewById(R.id.imageViewClub);

        ImageLoader.getInstance().displayImage(event.getClub().getImageLink(), clubImageView);

        _titleBar = (TitleBar) findViewById(R.id.titleBarLikeList);
        _titleBar.setTitle(event.getClub().getClubName().toString());

        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.filter_btn_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {

            @Override
            public void onCustomClick(View view, int buttonType) {
                if (buttonType == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                } else {
                    ClubActivity.this.startActivity(new Intent(ClubActivity.this, ClubFilterActivity.class));
                }
            }
        });

        _arrayEvents = new ArrayList<>();
        // Resource ID 0 is passed because getView inflates event_cell itself and never falls back
        // on ArrayAdapter's own layout.
        _adapter = new EventListAdapter(this, 0, _arrayEvents);

        _eventsList = (ListView) findViewById(R.id.club_listView);
        _eventsList.setAdapter(_adapter);
        _eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This local event shadows the field. It is the tapped row's Event, not the one
                // this screen was opened with.
                Event event = (Event) _eventsList.getItemAtPosition(position);
                Intent intent = new Intent(ClubActivity.this, EventOfferActivity.class);
                intent.putExtra(INTENT_MESSAGE, event);
                startActivity(intent);
            }
        });
    }

    public class EventListAdapter extends ArrayAdapter<Event> {

        /**
         * Holds the holder of the row being bound. getView sets it anew on every call before
         * reading it.
         */
        ViewHolder viewHolder;

        // View lookup cache
        private class ViewHolder {
            private ImageView eventImage;
            private TextView eventName;
            private TextView eventStartDate;
            private TextView eventStopDate;
        }

        public EventListAdapter(Activity context, int textViewResourceId, ArrayList<Event> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.event_cell, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.eventName = (TextView) convertView.findViewById(R.id.event_cell_name);
                viewHolder.eventStartDate = (TextView) convertView.findViewById(R.id.event_cell_startdate);
                // The holder rides on the row view as its tag, so a recycled row skips the
                // findViewById lookups.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EventListAdapter.ViewHolder) convertView.getTag();
            }

            Event item = getItem(position);
            if (item != null) { // Parse the data from each object and set it.
                viewHolder.eventName.setText(String.format("%s", item.getEventName()));
                // The string resource becomes part of the format pattern, so a literal % in it
                // would have to be written %%. The date goes where %s stands.
                viewHolder.eventStartDate.setText(String.format(getString(R.string.club_event_start) + "%s", item.getEventStartDate()));
                // The cell layout binds no stop date view
                if (viewHolder.eventStopDate != null) {
                    viewHolder.eventStopDate.setText(String.format(getString(R.string.club_event_stop) + "%s", item.getEventStopDate()));
                }
            }
            return convertView;
        }
    }

    @Override
    public void asyncResponse(String result, int TaskId) throws JSONException {
        Helper.Log("result: " + result);

        // The literal "response_cancelled" marks a request that got no reply. The no-connection
        // alert is shown and no rows are added.
        if (result.equals("response_cancelled")) {
            Helper.AlertNoConnection(ClubActivity.this).show();

        } else {
            // Any other text must be a JSON array; otherwise JSONException propagates out of this
            // method.
            JSONArray jArray = new JSONArray(result);
            // An empty array leaves the list as it is.
            if (jArray.length() > 0) {
                Helper.Log("GET CLUB EVENTS");

                Log.d("json", String.valueOf(jArray.length()));
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObj = jArray.getJSONObject(i);
                    Log.d("json", "bleee:" + (String.format("%d", jsonObj.getInt("id"))));
                    // The loop's own event shadows the field, which is why the club is read
                    // through ClubActivity.this below.
                    Event event = new Event();
                    // id, name, start_date and stop_date are required. getInt or getString throw
                    // JSONException when one of them is missing, and the rest of the array is left
                    // unread.
                    event.setEventID(jsonObj.getInt("id"));
                    event.setEventName(jsonObj.getString("name"));
                    event.setEventStartDateString(jsonObj.getString("start_date"));
                    event.setEventStopDateString(jsonObj.getString("stop_date"));
                    // EventOfferActivity reads the club, the attending flag and the count.
                    event.setClub(ClubActivity.this.event.getClub());
                    // Missing keys fall back to defaults: is_attending to "0" and attendancesNum
                    // to 0.
                    event.setIsAttending(jsonObj.optString("is_attending", "0"));
                    event.setEventAttendances(jsonObj.optInt("attendancesNum"));

                    _arrayEvents.add(event);
                }
                // A single notification after the loop redraws the list once for the whole batch.
                _adapter.notifyDataSetChanged();
            }
        }
    }
}

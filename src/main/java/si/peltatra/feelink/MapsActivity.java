/*
 * Shows the club the starting intent names: it reads the coordinates, name and address from the
 * extras, logs the coordinates, fills the two labels and puts a marker with the name on the map
 * view. The title bar's left button goes back.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.Helper;
import stubs.maps.MapStandInView;

/**
 * The club's position, started by EventOfferActivity.gotoMap with "lat", "lng", "clubName" and
 * "clubAddress". The map itself is the stand-in view (stubs/android), which marks the position.
 */
public class MapsActivity extends Activity {

	private TitleBar _titleBar;
	private MapStandInView _map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		BindControls();
	}

	private void BindControls() {
		// Missing extras default to 0, so an intent without coordinates puts the marker at 0, 0
		// rather than failing.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		String clubName = getIntent().getStringExtra("clubName");

		Helper.Log("Map lat: " + lat + " lng: " + lng);

		_titleBar = (TitleBar) findViewById(R.id.titleBarMaps);
		// The empty text leaves only the back drawable on the button.
		_titleBar.setLeftButtonText("");
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int which) {
				// Only the left button is handled; other buttons do nothing here.
				if (which == TitleBar.BUTTON_LEFT)
					onBackPressed();
			}
		});

		((TextView) findViewById(R.id.txtMapClubName)).setText(clubName);
		((TextView) findViewById(R.id.txtMapClubAddress)).setText(getIntent().getStringExtra("clubAddress"));

		_map = (MapStandInView) findViewById(R.id.mapClub);
		_map.setMarker(lat, lng, clubName);
	}
}

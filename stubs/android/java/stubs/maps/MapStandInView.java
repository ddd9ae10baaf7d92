/*
 * Stands in for the Google Maps view (com.google.android.gms.maps.MapView / SupportMapFragment):
 * no served Play-services version has the maps drawing here. It draws a plain marker at the
 * middle of a plain background for the given position and shows the coordinates under it.
 */
package stubs.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class MapStandInView extends View {

	private double _lat;
	private double _lng;
	private String _title = "";
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapStandInView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Centres the marker on lat/lng; the title is drawn above it. */
	public void setMarker(double lat, double lng, String title) {
		_lat = lat;
		_lng = lng;
		_title = title == null ? "" : title;
		invalidate();
	}

	public String getCoordinatesText() {
		return String.format(Locale.US, "%.5f, %.5f", _lat, _lng);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = 12 * getResources().getDisplayMetrics().density;
		canvas.drawColor(Color.rgb(232, 228, 218));
		_paint.setColor(Color.rgb(224, 51, 108));
		canvas.drawCircle(cx, cy - r, r, _paint);
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setTextSize(r * 1.2f);
		_paint.setColor(Color.DKGRAY);
		canvas.drawText(_title, cx, cy - 2.5f * r, _paint);
		canvas.drawText(getCoordinatesText(), cx, cy + 1.5f * r, _paint);
	}
}

package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText whose font comes from the asset path in the app-namespace attribute ttf_name (as in
 * MyTextView), for example "fonts/opensans-regular.ttf". Without the attribute it keeps the
 * default font.
 */
public class MyEditText extends EditText {

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode() && attrs != null) {
			String ttfName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ttf_name");
			if (ttfName != null)
				setTypeface(Typeface.createFromAsset(context.getAssets(), ttfName));
		}
	}
}

package si.peltatra.feelink.controls.other;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose font comes from the asset path in the app-namespace attribute ttf_name, for
 * example "fonts/gotham-bold.ttf".
 */
public class MyTextView extends TextView {

    String TAG = getClass().getName();
	String ttfName;

	Context context;

	/**
	 * The attribute set must not be null outside edit mode, because ttf_name is read from it.
	 */
	public MyTextView (Context context, AttributeSet attrs) {
		super(context, attrs);

        this.context = context;

		// do not do anything in edit mode
        if (!this.isInEditMode()) {
			// get the name of the ttf asset
			ttfName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "ttf_name");
			init();
		}
	}

	/**
	 * ttfName must be a non-null path to an existing asset, or createFromAsset and the equals
	 * check fail.
	 */
	private void init(){
        Typeface font = Typeface.createFromAsset(context.getAssets(), ttfName);

        // Gotham bold text is always shown in capitals with slightly tighter spacing; other fonts
        // keep the default styling.
        if (ttfName.equals("fonts/gotham-bold.ttf")) {
            this.setAllCaps(true);

            // setLetterSpacing only exists from API 21, so older devices get capitals without the
            // spacing change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.setLetterSpacing(-0.06f);
            }
        }


		setTypeface(font);
	}

    // here you can add other methods needed
    // for example if you'll need to set 
    // the font runtime
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
}

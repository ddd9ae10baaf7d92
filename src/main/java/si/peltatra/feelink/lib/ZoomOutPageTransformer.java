package si.peltatra.feelink.lib;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages within one page width of the centre shrink to MIN_SCALE and fade to MIN_ALPHA. Below
 * Honeycomb none of these view properties are set, so pages only slide.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.8f;
    private static final float MIN_ALPHA = 0.5f;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        		view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example at position 0.1: scale = max(0.8, 0.9) = 0.9, and alpha = 0.5 + (0.1 / 0.2)
            // * 0.5 = 0.75. From |position| 0.2 onward, scale stays 0.8 and alpha stays 0.5.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }
            }

            // Scale the page down (between MIN_SCALE and 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            }

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
            	view.setAlpha(0);
        }
    }
}

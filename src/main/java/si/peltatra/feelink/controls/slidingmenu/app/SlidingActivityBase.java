package si.peltatra.feelink.controls.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;

/**
 * Implemented by activities hosting a SlidingMenu: the behind view is the menu, the content view
 * is the above view, and these methods open, close or toggle it.
 */
public interface SlidingActivityBase {

    /**
     * Sets the Behind view. In slidingmenu this view is the menu
     *
     * @param view The Behind view.
     * @param layoutParams LayoutParams
     */ 
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    /**
     * Sets the Behind view. In slidingmenu this view is the menu.
     *
     * @param view The new content view.
     */
    public void setBehindContentView(View view);

    /**
     * Sets the Behind view. In slidingmenu This view is the menu.
     *
     * @param layoutResID The new content view resource id.
     */
    public void setBehindContentView(int layoutResID);

    /**
     * Gets the {@link SlidingMenu}. In slidingmenu this is the menu.
     *
     * @return The {@link SlidingMenu}.
     */
    public SlidingMenu getSlidingMenu();
    
    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    public void toggle();
    
    /**
     * Close the SlidingMenu and show the content view.
     */
    public void showContent();
   
    /**
     * Open the SlidingMenu and show the menu view.
     */
    public void showMenu();
    
    /**
     * Open the SlidingMenu and show the secondary (right) menu view.
     */
    public void showSecondaryMenu();

    /**
     * Controls whether the ActionBar slides along with the above view in
     * slidingmenu mode.
     * @param slidingActionBarEnabled true if you want the ActionBar to be a part of
     *                 the above view, false if you want it to stay fixed.
     * 
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);


}

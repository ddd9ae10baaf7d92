/*
 * Builds a title bar from XML attributes: a title label, optional left and right text buttons, an
 * image button that shares the right-button event, a shadow and a count badge filled from the
 * local database for the current user. Clicks from all three buttons go to one listener along with
 * a BUTTON_LEFT or BUTTON_RIGHT code. The badge is refreshed at construction, outside edit mode,
 * and again on matching broadcasts. The receiver is created once in the constructor and registered
 * and unregistered as the view attaches to and detaches from a window.
 */
package si.peltatra.feelink.controls.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import si.peltatra.feelink.R;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.BadgeInfo;

public class TitleBar extends RelativeLayout {

	/**
	 * Null until setCustomClickListener is called; the click handlers check for null, so clicks
	 * before then are ignored.
	 */
	private ButtonClickedListener mOnEventListener;

    /**
     * Created in the constructor; onAttachedToWindow and onDetachedFromWindow register and
     * unregister this same instance.
     */
    private BroadcastReceiver _receiver = null;

	private Button btnLeft;
	private Button btnRight;
    private ImageButton imgBtnRight;
	private TextView lblTitle;
	private ImageView shadow;
    private RelativeLayout titleBarBackground;

	/**
	 * Read from tb_showLeft and tb_showRight, default false; a hidden button is made INVISIBLE,
	 * not GONE, so it still takes its space.
	 */
	private boolean _showLeft = false;
	private boolean _showRight = false;

	private String _title;
    private int _bgColor;

    /**
     * When false, both refresh methods hide the badge without reading counts; changed through
     * setBadgeVisible.
     */
    private boolean _badgeVisible = true;

    private Database database;
    private BadgeView badge;

	/**
	 * Codes passed to onCustomClick; the image button also reports BUTTON_RIGHT, so the code alone
	 * does not tell it from the right text button.
	 */
	public static final int BUTTON_LEFT = 0;
	public static final int BUTTON_RIGHT = 1;

	public interface ButtonClickedListener {
		void onCustomClick(View v, int buttonType);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Values are read inside try so the TypedArray is recycled even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TitleBar, 0, 0);

		try{
			_showLeft = a.getBoolean(R.styleable.TitleBar_tb_showLeft, false);
			_showRight = a.getBoolean(R.styleable.TitleBar_tb_showRight, false);
			_title = a.getString(R.styleable.TitleBar_tb_title);
            // The background is read as a plain int color; when the attribute is absent, the
            // default text color resource is used as the background.
            _bgColor = a.getInt(R.styleable.TitleBar_tb_titleBackground, context.getResources().getColor(R.color.default_text_color));
		}finally{
			a.recycle();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Views, the database and click handlers are set up only when the inflater service is
		// present.
		if (inflater != null) {
            database = new Database(context);

			final View mainView = inflater.inflate(R.layout.title_bar, this);

			btnLeft = (Button) mainView.findViewById(R.id.btnTitleBarLeft);
			btnRight = (Button) mainView.findViewById(R.id.btnTitleBarRight);
            imgBtnRight = (ImageButton) mainView.findViewById(R.id.imgBtnTitleBarRight);
			lblTitle = (TextView) mainView.findViewById(R.id.lblTitleBarTitle);
			lblTitle.setText(_title);
            lblTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/gotham-bold.ttf"));
            titleBarBackground = mainView.findViewById(R.id.titleBarBackground);
            titleBarBackground.setBackgroundColor(_bgColor);
            badge = mainView.findViewById(R.id.badgeTitleBar);
            // The badge is styled once here and starts hidden; the refresh methods decide whether
            // to show it.
            badge.setBadgeBackgroundColor(getResources().getColor(android.R.color.white));
            badge.setTextColor(getResources().getColor(R.color.text_tab_selected));
            badge.setTextSize(12);
            badge.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/opensans-bold.ttf"));
			badge.update();
            badge.setVisibility(GONE);

			if (_showLeft){
				btnLeft.setVisibility(View.VISIBLE);
			}else{
				btnLeft.setVisibility(View.INVISIBLE);
			}

			if (_showRight){
				btnRight.setVisibility(View.VISIBLE);
			}else{
				btnRight.setVisibility(View.INVISIBLE);
			}

			btnLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnEventListener != null)
						mOnEventListener.onCustomClick(v, BUTTON_LEFT);
				}
			});

			btnRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnEventListener != null)
						mOnEventListener.onCustomClick(v, BUTTON_RIGHT);
				}
			});

            imgBtnRight.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnEventListener != null)
                        mOnEventListener.onCustomClick(v, BUTTON_RIGHT);
                }
            });

			shadow = (ImageView) mainView.findViewById(R.id.shadowImg);
		}

        // Skipped in the layout editor, so no database lookup runs there.
        if(!this.isInEditMode()) {
            RefreshBadge();
        }

        // The receiver refreshes only on broadcasts whose "action" extra equals
        // "refreshMenuBadges", and always with the visit count. It is registered while the bar is
        // attached to a window.
        if(_receiver == null) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle intentData = intent.getExtras();
                    if (intentData != null) {
                        String action = intentData.getString("action");
                        if (action.equals("refreshMenuBadges"))
                            RefreshBadge();
                    }
                }
            };
        }
	}

    /**
     * Shows the visit count from the user's badge info: a count of 3 sets the text to "3" and
     * shows the badge, while 0 or less hides it.
     */
    public void RefreshBadge(){
        if(_badgeVisible){
            BadgeInfo bInfo = database.getBadgesInfo(Settings.UserID);

            int sum = bInfo.get_visitCnt();

            if(sum > 0) {
                badge.setText(Integer.toString(sum));
                badge.setVisibility(VISIBLE);
            }else{
                badge.setVisibility(GONE);
            }
        }
        else{
            badge.setVisibility(GONE);
        }
    }

    /**
     * Like RefreshBadge but sums chat and match counts, so 2 chats plus 1 match shows "3". The
     * receiver calls only RefreshBadge, so a later matching broadcast switches the badge back to
     * the visit count.
     */
    public void RefreshBadgeInChat(){
        if(_badgeVisible){
            BadgeInfo bInfo = database.getBadgesInfo(Settings.UserID);

            int sum = bInfo.get_chatCnt() + bInfo.get_matchCnt();

            if(sum > 0) {
                badge.setText(Integer.toString(sum));
                badge.setVisibility(VISIBLE);
            }else{
                badge.setVisibility(GONE);
            }
        }
        else{
            badge.setVisibility(GONE);
        }
    }

	public void setShadowVisible(boolean visible){
		shadow.setVisibility((visible ? VISIBLE : GONE));
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens on every attach and is undone on detach, so the receiver only runs
        // while the bar is in a window.
        IntentFilter intentFilter = new IntentFilter("si.peltatra.feelink.refreshBadges");
        this.getContext().registerReceiver(_receiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow.
        this.getContext().unregisterReceiver(_receiver);
    }

	public void setLeftButtonText(String text){
		btnLeft.setText(text);
	}

	public void setRightButtonText(String text){
		btnRight.setText(text);
	}

	public void setCustomClickListener(ButtonClickedListener yourCustomListener){
		mOnEventListener = yourCustomListener;
	}

	/**
	 * Takes a drawable resource id and puts the drawable left of the text, sized to its intrinsic
	 * bounds.
	 */
	public void setLeftButtonLeftDrawable(int drawable){
		Drawable img = getContext().getResources().getDrawable(drawable);
		btnLeft.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
	}

    public void setRightButtonRightDrawable(int drawable){
        Drawable img = getContext().getResources().getDrawable(drawable);
        btnRight.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
    }

	/**
	 * Unlike the int overload, this places the drawable at the end side and keeps the bounds
	 * already set on the drawable.
	 */
	public void setRightButtonRightDrawable(Drawable drawable){
		btnRight.setCompoundDrawablesRelative(null, null, drawable, null);
	}

	public Button getRightButton(){
		return btnRight;
	}

    public ImageButton getRightImageButton(){ return imgBtnRight; }

    /**
     * Swaps the right text button for the image button; both report BUTTON_RIGHT to the listener.
     */
    public void showImageButton(){
        btnRight.setVisibility(View.INVISIBLE);
        imgBtnRight.setVisibility(View.VISIBLE);
    }

	public Button getLeftButton(){
		return btnLeft;
	}

	public TextView getTitleTextView(){
		return this.lblTitle;
	}

	/**
	 * Disabling greys the text and enabling resets it to the default text color, replacing any
	 * color set earlier.
	 */
	public void setRightButtonEnabled(boolean enabled){
		btnRight.setEnabled(enabled);

		if(enabled)
			btnRight.setTextColor(getResources().getColor(R.color.default_text_color));
		else
			btnRight.setTextColor(Color.GRAY);
	}

	public void setTitle(String title){
		lblTitle.setText(title);
	}

    /**
     * Stores the flag for later refreshes and applies it at once; showing the badge does not
     * reload the count, so it keeps the text from the last refresh.
     */
    public void setBadgeVisible(boolean visible){
        _badgeVisible = visible;
        badge.setVisibility((visible ? VISIBLE : GONE));
    }
}

package si.peltatra.feelink.controls.slidingmenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import si.peltatra.feelink.BlockedActivity;
import si.peltatra.feelink.ChangePasswordActivity;
import si.peltatra.feelink.DrinkPurchasesActivity;
import si.peltatra.feelink.EditProfileActivity;
import si.peltatra.feelink.FavouritesActivity;
import si.peltatra.feelink.MatchesActivity;
import si.peltatra.feelink.OrganizeActivity;
import si.peltatra.feelink.PremiumActivity;
import si.peltatra.feelink.R;
import si.peltatra.feelink.SplashScreenActivity;
import si.peltatra.feelink.UploadNightclubActivity;
import si.peltatra.feelink.VisitorsActivity;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ActiveUser;

/**
 * A left menu behind the activity's content: attachToActivity moves the content into this view,
 * and opening the menu slides the content aside by the behind width (by toggle, or by a
 * horizontal drag while sliding is enabled). setMenu inflates the menu layout (menu_v2) and binds
 * it: a header with the signed-in user's photo and nickname, and items that open the screens
 * listed in ITEM_IDS, or log out. The host's OnMenuItemClicked hears the item's index after it
 * was opened; the menu is then closed if the listener left it open.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private static final int ANIMATION_MS = 250;
	private static final int MARGIN_DP = 48;

	public interface OnMenuItemClicked {
		void onMenuItemClicked(int which);
	}

	/** Menu items in index order; the header counts as the first (edit profile). */
	private static final int[] ITEM_IDS = { R.id.menuEditProfile, R.id.menuVisitors, R.id.menuMatches,
			R.id.menuFavourites, R.id.menuBlocked, R.id.menuPremium, R.id.menuTickets, R.id.menuChangePassword,
			R.id.menuOrganize, R.id.menuUploadNightclub, R.id.menuLogout };
	private static final Class<?>[] ITEM_SCREENS = { EditProfileActivity.class, VisitorsActivity.class,
			MatchesActivity.class, FavouritesActivity.class, BlockedActivity.class, PremiumActivity.class,
			DrinkPurchasesActivity.class, ChangePasswordActivity.class, OrganizeActivity.class,
			UploadNightclubActivity.class, null };

	private Activity _activity;
	private FrameLayout _behind;
	private FrameLayout _above;
	private View _menuView;
	private OnMenuItemClicked _listener;

	private int _behindWidth;
	private int _shadowWidth;
	private Drawable _shadowDrawable;
	private Drawable _secondaryShadowDrawable;
	private float _fadeDegree;
	private int _touchMode = TOUCHMODE_FULLSCREEN;
	private boolean _slidingEnabled = true;

	private boolean _showing = false;
	private int _offset = 0;
	private ValueAnimator _animator;

	private float _downX, _downY;
	private int _dragStartOffset;
	private boolean _dragging;
	private final int _touchSlop;

	public SlidingMenu(Context context) {
		super(context);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		_behind = new FrameLayout(context);
		_behind.setVisibility(View.INVISIBLE);
		addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		_above = new FrameLayout(context);
		// The content covers the menu: give it the window's background in case its own is clear.
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		_above.setBackground(a.getDrawable(0));
		a.recycle();
		addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		_behindWidth = getResources().getDisplayMetrics().widthPixels * 85 / 100;
	}

	/* ---------------------------- setup ---------------------------- */

	/** Only LEFT (0) is supported. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		_touchMode = mode;
	}

	public void setShadowWidth(int pixels) {
		_shadowWidth = pixels;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		_shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** Kept for a right menu, which this menu does not have. */
	public void setSecondaryShadowDrawable(int resId) {
		_secondaryShadowDrawable = getResources().getDrawable(resId);
	}

	/** A width of 0 or less (the display not read yet) keeps 85% of the screen. */
	public void setBehindWidth(int pixels) {
		if (pixels <= 0)
			return;
		_behindWidth = pixels;
		ViewGroup.LayoutParams lp = _behind.getLayoutParams();
		lp.width = pixels;
		_behind.setLayoutParams(lp);
		if (_showing)
			SetOffset(pixels);
	}

	/** 0 = no fade, 1 = the menu fades in from transparent as it opens. */
	public void setFadeDegree(float degree) {
		_fadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		_slidingEnabled = enabled;
	}

	public void setOnMenuClickedListener(OnMenuItemClicked listener) {
		_listener = listener;
	}

	/**
	 * Moves the activity's content view (what setContentView put in android.R.id.content) into
	 * this menu and puts the menu in its place. Only SLIDING_CONTENT is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		_activity = activity;
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
		if (content != null) {
			contentParent.removeView(content);
			_above.addView(content);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		_behind.removeAllViews();
		_menuView = LayoutInflater.from(getContext()).inflate(layoutResId, _behind, false);
		_behind.addView(_menuView);
		BindMenu();
	}

	/* ---------------------------- open / close ---------------------------- */

	public boolean isMenuShowing() {
		return _showing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (_showing)
			showContent(animate);
		else
			showMenu(animate);
	}

	public void showMenu(boolean animate) {
		RefreshProfilePhoto();
		_showing = true;
		SlideTo(_behindWidth, animate);
	}

	public void showContent(boolean animate) {
		_showing = false;
		SlideTo(0, animate);
	}

	private void SlideTo(int target, boolean animate) {
		if (_animator != null)
			_animator.cancel();
		if (!animate || target == _offset) {
			SetOffset(target);
			return;
		}
		_animator = ValueAnimator.ofInt(_offset, target);
		_animator.setDuration(ANIMATION_MS);
		_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				SetOffset((Integer) animation.getAnimatedValue());
			}
		});
		_animator.start();
	}

	private void SetOffset(int offset) {
		_offset = Math.max(0, Math.min(offset, _behindWidth));
		_above.setTranslationX(_offset);
		_behind.setVisibility(_offset > 0 ? View.VISIBLE : View.INVISIBLE);
		float open = _behindWidth > 0 ? (float) _offset / _behindWidth : 0;
		_behind.setAlpha(1 - _fadeDegree * (1 - open));
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow falls from the content's left edge onto the menu.
		if (_shadowDrawable != null && _shadowWidth > 0 && _offset > 0) {
			_shadowDrawable.setBounds(_offset - _shadowWidth, 0, _offset, getHeight());
			_shadowDrawable.draw(canvas);
		}
	}

	/* ---------------------------- dragging ---------------------------- */

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!_slidingEnabled || !isEnabled())
			return false;

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_downX = ev.getX();
				_downY = ev.getY();
				_dragStartOffset = _offset;
				_dragging = false;
				// While open, a touch on the content belongs to the menu (a tap closes it).
				return _showing && _downX >= _offset;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - _downX;
				float dy = ev.getY() - _downY;
				if (Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(dy)) {
					boolean fromEdge = _touchMode == TOUCHMODE_FULLSCREEN
							|| _downX < MARGIN_DP * getResources().getDisplayMetrics().density;
					if ((!_showing && dx > 0 && fromEdge) || (_showing && dx < 0)) {
						_dragging = true;
						return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!_slidingEnabled || !isEnabled())
			return false;

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - _downX;
				if (!_dragging && Math.abs(dx) > _touchSlop)
					_dragging = true;
				if (_dragging) {
					if (_animator != null)
						_animator.cancel();
					SetOffset(_dragStartOffset + (int) dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_dragging) {
					if (_offset > _behindWidth / 2)
						showMenu(true);
					else
						showContent(true);
				} else if (_showing) {
					showContent(true);
				}
				_dragging = false;
				return true;
			default:
				return true;
		}
	}

	/* ---------------------------- the menu's own views ---------------------------- */

	private void BindMenu() {
		View header = _menuView.findViewById(R.id.menuHeader);
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemClicked(0);
			}
		});

		for (int i = 0; i < ITEM_IDS.length; i++) {
			final int index = i;
			_menuView.findViewById(ITEM_IDS[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ItemClicked(index);
				}
			});
		}

		RefreshProfilePhoto();
	}

	/**
	 * Reloads the header from the local database: the signed-in user's photo and nickname. Done
	 * at each opening, so the header shows a profile saved since.
	 */
	public void RefreshProfilePhoto() {
		if (_menuView == null)
			return;

		ActiveUser user = new Database(getContext()).getActiveUser(Settings.UserID);

		TextView lblNick = (TextView) _menuView.findViewById(R.id.lblMenuNick);
		// The saved profile's nickname: Edit profile writes it there, not to Settings.Nick.
		String nick = user.get_nick() != null && !user.get_nick().equals("") ? user.get_nick() : Settings.Nick;
		lblNick.setText(nick == null ? "" : nick);

		ImageView imgPhoto = (ImageView) _menuView.findViewById(R.id.imgMenuProfile);
		String photo = user.get_profilePhotoURL();
		if (!photo.equals("") && ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().displayImage(photo, imgPhoto);
		else
			imgPhoto.setImageResource(R.drawable.blank_picture);
	}

	private void ItemClicked(int index) {
		if (_activity != null) {
			Class<?> screen = ITEM_SCREENS[index];
			if (screen == null) {
				LogOut();
				return;
			}
			if (screen != _activity.getClass()) {
				Intent i = new Intent(_activity, screen);
				// My tickets from the menu are the online list.
				if (screen == DrinkPurchasesActivity.class)
					i.putExtra("isOffline", false);
				_activity.startActivity(i);
			}
		}

		if (_listener != null)
			_listener.onMenuItemClicked(index);
		if (_showing)
			showContent(false);
	}

	/**
	 * Signs out and goes back to the start, closing every screen of the app.
	 */
	private void LogOut() {
		Settings.SetUserLogged(false);
		Intent i = new Intent(_activity, SplashScreenActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_activity.startActivity(i);
		_activity.finish();
	}
}

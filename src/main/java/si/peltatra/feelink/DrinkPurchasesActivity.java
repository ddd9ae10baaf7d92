/*
 * Shows the user's purchased drink tickets as swipeable pages, and PurchasedItemFragment builds
 * each page from one PurchaseTicket in _purchases. onCreate picks the data source from the
 * "isOffline" intent extra. Online, it shows a progress dialog that can't be cancelled and posts
 * user_id to the get_user_purchases action; asyncResponse later parses the JSON array, stores each
 * ticket in Database and fills _purchases. Offline, it reads tickets straight from Database. On
 * both paths the pager adapter is set only after _purchases is filled, and drawPageControl adds
 * one dot per ticket, tagged with the index that the page listener compares against the selected
 * page.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.ZoomOutPageTransformer;
import si.peltatra.feelink.lib.model.Drink;
import si.peltatra.feelink.lib.model.PurchaseTicket;

public class DrinkPurchasesActivity extends FragmentActivity implements AsyncRequest.OnAsyncRequestComplete {
    /**
     * Request-type code handed to AsyncRequest and checked in asyncResponse to tell which reply
     * arrived.
     */
    public static final int GET_PURCHASES = 0;
    private TitleBar _titleBar;
    private LinearLayout _layEmpty;

    private ViewPager _pagerItems;
    private LinearLayout _viewPagerControl;

    private PagerAdapter _pagerAdapter;

	/**
	 * Backing list for the pager adapter, which reads it live in getItem and getCount. The online
	 * path appends to it in place, but the offline path replaces it with the Database result.
	 */
	private ArrayList<PurchaseTicket> _purchases;
    /**
     * Flat list of every drink across all tickets parsed from the server, appended in
     * asyncResponse alongside each ticket's own drink list.
     */
    private ArrayList<Drink> _listDrinks;

    private String TAG = this.getClass().getSimpleName();

    /**
     * Created only on the online path, so it stays null offline; asyncResponse checks for null
     * before dismissing it.
     */
    ProgressDialog _progressDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drink_purchases);

        _purchases = new ArrayList<PurchaseTicket>();
		_listDrinks = new ArrayList<Drink>();

        BindControls();

		// Defaults to false, so a caller that sets no extra gets the network path.
		boolean isOffline = getIntent().getBooleanExtra("isOffline", false);

		if (!isOffline) {
			// Not cancelable, so the user can't close it before asyncResponse runs and dismisses
			// it.
			_progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
			_progressDialog.setMessage(getResources().getString(R.string.user_get_purchases));
			_progressDialog.setCancelable(false);
			_progressDialog.show();

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

			AsyncRequest post = new AsyncRequest(DrinkPurchasesActivity.this, "POST", params, GET_PURCHASES);

			String url = Globals.APP_URL + "?lang=en&action=get_user_purchases";
			post.execute(url);
		} else {
			Log.d(TAG, "We are offline");
			_titleBar.setBadgeVisible(false);

			// May return null or an empty list; both lead to the empty screen below.
			_purchases = Database.getInstance().getPurchaseTickets();

			// A non-empty result is logged ticket by ticket and then shown, e.g. 3 stored tickets
			// give 3 pages and 3 dots.
			if ( _purchases != null && _purchases.size() != 0) {
				Log.i(TAG, "Purchases size: " + _purchases.size());

				for (PurchaseTicket pt : _purchases) {
					Log.i(TAG, "Ticket date: " + pt.getDate());

					for (Drink drink : pt.get_drinks()) {
						Log.d(TAG, "Drink: " + drink.get_title());
					}

				}

				this._pagerAdapter = new PurchasedItemsPagerAdapter (getSupportFragmentManager());
				_pagerItems.setAdapter (this._pagerAdapter);

				drawPageControl(_purchases.size());
			} else {
                Log.i(TAG, "Purchases = null");
                Helper.createSnackbar(this, getString(R.string.no_tickets), 10000).show();
				showEmptyScreen();
			}
		}
	}

   /**
    * Sends the same get_user_purchases request as onCreate, but from any activity: it passes that
    * activity to AsyncRequest with GET_PURCHASES as the type. It shows no dialog and does not
    * touch this activity's pager.
    */
   public static void refreshPurchases(Activity activity){
       Log.d("DrinkPurchases", "refreshPurchases");
       ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

       AsyncRequest post = new AsyncRequest(activity, "POST", params, GET_PURCHASES);

       String url = Globals.APP_URL + "?lang=en&action=get_user_purchases";
       post.execute(url);
   }



	/**
	 * Looks up the views and wires up the back button, the page-dot listener and the zoom-out
	 * transformer. onCreate calls it before either data path, so the pager and dot row exist by
	 * the time the adapter is set.
	 */
	private void BindControls() {
		_titleBar = (TitleBar)findViewById(R.id.titleBarDrinkPurchases);
		_titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
		_titleBar.setLeftButtonText("");
		_titleBar.setRightButtonText("");
		_titleBar.getTitleTextView().setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
		_titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
			@Override
			public void onCustomClick(View v, int sectionId) {
				// 0 = left (back) button
				if (sectionId == TitleBar.BUTTON_LEFT) finish();
			}
		});

		_layEmpty = (LinearLayout)findViewById(R.id.layPurchasesEmpty);

		_pagerItems = (ViewPager)findViewById(R.id.pagerPurchasedItems);
		_viewPagerControl = (LinearLayout)findViewById(R.id.pageControlViewTicket);

		this._pagerItems.setOnPageChangeListener (new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged (int i) {

            }

            @Override
            public void onPageScrolled (int i, float v, int i2) {

            }

            @Override
            public void onPageSelected (int postion) {
                // on new page selected --> update page control
                int childcount = _viewPagerControl.getChildCount();
                for (int r=0;  r<childcount; r++) {
                    ImageView v = (ImageView) _viewPagerControl.getChildAt (r);
                    // Each dot's tag is its page index, set in drawPageControl. The dot matching
                    // the new page gets circle_shape and every other dot gets
                    // circle_shape_selected.
                    if ((Integer) v.getTag() == postion)
                    {
                        v.setImageResource(R.drawable.circle_shape);
                    } else {
                        v.setImageResource(R.drawable.circle_shape_selected);
                    }
                }
            }
        });

		_pagerItems.setPageTransformer( true, new ZoomOutPageTransformer());
	}

    /**
     * Clears old dots first so repeated calls don't stack them, and leaves the row empty for 0 or
     * 1 tickets. For 3 tickets it adds dots tagged 0, 1 and 2, drawing the first with circle_shape
     * to match the page shown at start.
     */
    private void drawPageControl(int number) {
        this._viewPagerControl.removeAllViews();
        if (number > 1) {
            for (int i = 0; i<number; i++) {
                ImageView imageView = new ImageView (this);
                if (i==0) {
                    imageView.setImageResource (R.drawable.circle_shape);
                } else {
                    imageView.setImageResource (R.drawable.circle_shape_selected);
                }
                imageView.setTag (i);
                _viewPagerControl.addView (imageView);
            }
        }
    }

	private void showEmptyScreen() {
		_layEmpty.setVisibility(View.VISIBLE);
	}

	@Override
    public void asyncResponse(String output, int type) throws JSONException {
        // The "response_cancelled" text marks a request that did not complete, so the dialog is
        // closed and a no-connection alert is shown instead of parsing.
        if(output !=null && output.equals("response_cancelled")){
            if (_progressDialog != null) _progressDialog.dismiss();
            Helper.AlertNoConnection(this).show();
        }else {
				if (type == GET_PURCHASES) {
					if (_progressDialog != null) _progressDialog.dismiss();

					Log.d(TAG, "response of your purchases: " + output);

					// OdgovorReal (array):
					JSONArray jArray = new JSONArray(output);

					// An empty array shows the empty screen and leaves the pager without an
					// adapter.
					if (jArray.length() == 0) {
						showEmptyScreen();
					} else {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject r = jArray.getJSONObject(i);

							// posamezen ticket:

							// seznam purchased drinksov:
							ArrayList<Drink> drinks = new ArrayList<Drink>();

							JSONArray jDrinks = r.getJSONArray("drinks");

							for (int j = 0; j < jDrinks.length(); j++) {
								JSONObject jDrink = jDrinks.getJSONObject(j);

								Drink drink = new Drink();
								drink.set_id(jDrink.getInt("id"));
								drink.set_title(jDrink.getString("title"));
								// Price is read with getString and then parsed, so it works
								// whether the JSON holds "2.50" or 2.5 (both give 2.5f); a
								// non-numeric value throws NumberFormatException.
								drink.set_price(Float.parseFloat(jDrink.getString("price")));
								drink.set_numOfItems(jDrink.getInt("num_items"));

								drinks.add(drink);
								_listDrinks.add(drink);
							}

							// A missing key among these fields throws JSONException out of
							// asyncResponse, ending the loop after earlier tickets were already
							// stored and appended.
							PurchaseTicket pt = new PurchaseTicket(
									r.getInt("id"),
									r.getString("code"),
									r.getLong("avaliable_to"),
									r.getInt("club_id"),
                                    r.getInt("event_id"),
                                    r.getString("event_name"),
									r.getString("club_name"),
									r.getString("club_address"),
                                    r.getString("club_image"),
									drinks);

							// Each ticket is saved locally so the offline path in onCreate can
							// show it later.
							Database.getInstance().insertPurchaseTicket(pt);

							_purchases.add(pt);
						}

						// The adapter is built once after the loop, so the pager gets the whole
						// list at once.
						this._pagerAdapter = new PurchasedItemsPagerAdapter (getSupportFragmentManager());
						this._pagerItems.setAdapter (this._pagerAdapter);

						drawPageControl (_purchases.size());
					}
				}
			}


	}

	/**
	 * Serves one PurchasedItemFragment per ticket. As a state adapter it can destroy off-screen
	 * fragments and later recreate them from _purchases by position.
	 */
	private class PurchasedItemsPagerAdapter extends FragmentStatePagerAdapter {

		public PurchasedItemsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PurchasedItemFragment.create(_purchases.get(position));
		}

		@Override
		public int getCount() {
			return _purchases.size();
		}
	}
}

/*
 * Shows the purchasable like packages held in Settings.SkuItems as a list, fetches the user's
 * remaining like count from the server when the screen is created, and shows that count as a list
 * footer. Tapping a row first consumes every purchase the in-app billing service reports as owned,
 * then launches the buy flow with request code 1001. onActivityResult maps the bought product ID
 * to a like count and posts it to the server. Both server calls go through AsyncRequest and come
 * back to asyncResponse, which tells them apart by request type; a successful purchase post
 * triggers a fresh count fetch.
 */
package si.peltatra.feelink;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.slidingmenu.SlidingMenu;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.SkuItem;


/**
 * Implements AsyncRequest.OnAsyncRequestComplete so that both server requests call back into
 * asyncResponse along with the request type they were started with.
 */
public class PremiumActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {
    // SlidingMenuActivity segmenti
    private SlidingMenu menu;
    private TitleBar _titleBar;
    private ListView _listLikes;
    private SkuItem _itemToBuy;
    /**
     * The footer view currently attached to the list, kept so that a refreshed count replaces the
     * old footer instead of stacking a second one.
     */
    private View _footer;

    // Ostale spremenljivke:
    private final int BUY_LIKE = 9;
    /**
     * Together with BUY_LIKE, a request-type code handed to AsyncRequest and compared against the
     * requestType passed to asyncResponse, to tell the count fetch from the purchase post.
     */
    private final int WINK_COUNT = 8;

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // The count request goes out before BindControls creates _listLikes; the footer is only
        // added later in asyncResponse, which needs the list to exist by then.
        GetWinkCount();
        BindControls();

        Log.d(TAG, "SKU size: " + Settings.SkuItems.size());

        for (SkuItem skuItem : Settings.SkuItems) {
            Log.i("PremiumActivity", "SKU Descr: " + skuItem.getDescription() + " Price: " + skuItem.getPrice() + " ProdID: " + skuItem.getProductID() + " Title: " + skuItem.getTitle() + " FloatPrice: " + skuItem.getFloatPrice());
        }

    }

    private void BindControls() {
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Shadow width and menu width are given as percentages, 1 and 85, and converted to pixels
        // by Helper.GetPixelsByPercent.
        menu.setShadowWidth(Helper.GetPixelsByPercent(1f));
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setBehindWidth(Helper.GetPixelsByPercent(85f));
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_v2);
        // The menu item listener has an empty body, so menu clicks trigger nothing from this
        // screen.
        menu.setOnMenuClickedListener(new SlidingMenu.OnMenuItemClicked()
        {
            @Override
            public void onMenuItemClicked(int which)
            {}});
        // Publishes this menu through the shared Settings holder so that other code can reach it.
        Settings.SlidingMenu = menu;

        // TitleBar
        _titleBar = (TitleBar) findViewById(R.id.titleBarPremium);
        _titleBar.setLeftButtonLeftDrawable(R.drawable.hamburger_selector);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        // Only the left hamburger button is handled; it opens or closes the sliding menu.
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View v, int which) {
                // 0 = left button
                if(which == TitleBar.BUTTON_LEFT)
                    menu.toggle();
            }
        });

        // List:
        _listLikes = (ListView) findViewById(R.id.listViewLikes);
        // The adapter reads Settings.SkuItems directly, so list positions match indices in that
        // list.
        _listLikes.setAdapter(new PurchasesAdapter(this));
        _listLikes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               SkuItem item = (SkuItem) parent.getItemAtPosition(position);
               // BuyLikes receives the position and looks the SKU up again by index. A tap on the
               // footer row gives a position equal to the SKU count, which BuyLikes ignores
               // through its bounds check.
               BuyLikes(position);
            }
        });
    }

    // On activity created:
    private void GetWinkCount() {
        // Sends the user's ID to ask the server for the user's like count; the reply arrives in
        // asyncResponse with type WINK_COUNT.
        ArrayList<NameValuePair> _params = new ArrayList<NameValuePair>();
        _params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));

        AsyncRequest request = new AsyncRequest(this, "POST", _params, WINK_COUNT);
        request.execute( Globals.APP_URL +"?lang=en&action=get_user_likes");
    }

    /**
     * Reports the number of likes just bought, as a decimal string such as "50", for the current
     * user; the server's reply is handled under BUY_LIKE.
     */
    private void PostLikesToServer(String likes) {
        ArrayList<NameValuePair> _params = new ArrayList<NameValuePair>();
        _params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        _params.add(new BasicNameValuePair("likes_num", likes));
        AsyncRequest request = new AsyncRequest(this, "POST", _params, BUY_LIKE);
        request.execute(Globals.APP_URL + "?lang=en&action=set_purchased_likes");
    }

    // Async request manager:
    @Override
    public void asyncResponse(String response, int requestType) throws JSONException {
        Log.i(TAG, "Response likes: " + response);

        // "response_cancelled" is checked first for every request type, so a failed connection
        // shows the no-connection alert instead of a purchase or count result.
        if(response.equals("response_cancelled"))
            Helper.AlertNoConnection(this).show();
        else if(requestType==BUY_LIKE) {
            // Only the exact body "1" counts as success. On success the count is fetched again so
            // the footer shows the new total.
            if(response.equals("1")) {
                Helper.ShowToastMessage(this, getString(R.string.purchase_success));
                GetWinkCount();
            }
            else
                Helper.ShowToastMessage(this, getString(R.string.purchase_error));
        }
        else if(requestType==WINK_COUNT) {
            // An "infinite" reply leaves the footer as it is. Any other reply is parsed as a plain
            // integer, and Integer.parseInt throws NumberFormatException if it is not one.
            if(!response.equals("infinite")) {
                int winks = Integer.parseInt(response);

                View footer = getLayoutInflater().inflate(R.layout.wink_count_footer, null);
                TextView txtCount = (TextView) footer.findViewById(R.id.txtWinkCount);
                // With a count of 12, the text is the wink_count string, then 12, then the
                // wink_count2 string, joined by single spaces.
                txtCount.setText(String.format("%s %d %s", getString(R.string.wink_count), winks, getString(R.string.wink_count2)));

                // The previous footer is removed before the new one is added, so repeated fetches
                // keep exactly one footer.
                if (_footer != null) _listLikes.removeFooterView(_footer);
                _listLikes.addFooterView(_footer = footer);
            }
        }
    }

    /**
     * An index outside Settings.SkuItems, such as the footer row, does nothing and shows no error.
     */
    private void BuyLikes(int idx) {
        boolean error = false;
        if(idx < Settings.SkuItems.size()) {
            final SkuItem skuitem =  Settings.SkuItems.get(idx);
            _itemToBuy = skuitem;

            /*
            * Consume all owned purchases
            * */
            try {
                // Asks the billing service, API version 3, for owned in-app items. Any
                // RESPONSE_CODE other than 0 is turned into an exception so that the shared catch
                // shows the error snackbar.
                Bundle ownedItems = Settings.InAppService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    throw new Exception("Error");
                }
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // Each owned purchase is consumed before buying, so a product bought earlier can
                // be bought again. The token is read from "token", falling back to
                // "purchaseToken".
                for (String purchaseData : purchaseDataList) {
                    JSONObject jo = new JSONObject(purchaseData);
                    Settings.InAppService.consumePurchase(3, getPackageName(), jo.optString("token", jo.optString("purchaseToken")));
                }

                /*
                * Execute BUY Intent:
                * */

                Bundle buyIntentBundle = Settings.InAppService.getBuyIntent(3, getPackageName(), skuitem.getProductID(), "inapp", "abeceda222");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 1001 must match the check in onActivityResult. The three zeros are
                // the flag mask, flag values and extra flags, so no intent flags are changed.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            } catch (RemoteException re) {
                error = true;
                re.printStackTrace();
            } catch (IntentSender.SendIntentException step) {
                error = true;
                step.printStackTrace();
            } catch (JSONException jsonex) {
                error = true;
                jsonex.printStackTrace();
            } catch (Exception ex) {
                error = true;
                ex.printStackTrace();
            }

            // All four catch branches set error, so any failure while consuming or launching ends
            // in the same purchase_error snackbar.
            if(error)
                Helper.createSnackbar(this, getString(R.string.purchase_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets outside code open or close the sliding menu built in BindControls.
     */
    public void toggleMenu(){
        menu.toggle();
    }

    /*
    * Result of the purchase intent
    * */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the purchase flow launched in BuyLikes with code 1001 are handled here.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Any non-OK result shows the club_request_error snackbar, and nothing is posted to
            // the server.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    int tag = -1;
                    // Maps the bought product ID to an index from 0 to 4 and then to the like
                    // count to report. For example, feelink_inapp_like_100 gives index 2 and posts
                    // "100"; an unknown ID leaves -1, so nothing is posted.
                    switch(sku) { // get array index
                        case "feelink_inapp_like_25": tag = 0; break;
                        case "feelink_inapp_like_50": tag = 1; break;
                        case "feelink_inapp_like_100": tag = 2; break;
                        case "feelink_inapp_like_200": tag = 3; break;
                        case "feelink_inapp_like_500": tag = 4; break;
                    }

                    switch(tag) {
                        case 0: PostLikesToServer("25"); break;
                        case 1: PostLikesToServer("50"); break;
                        case 2: PostLikesToServer("100"); break;
                        case 3: PostLikesToServer("200"); break;
                        case 4: PostLikesToServer("500"); break;
                    }
                }
                catch (JSONException e) {
                    // Malformed purchase data is only logged: no like count is sent and no message
                    // is shown.
                    Helper.Log("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
            else
                Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    /*
    * Custom Adapter for Premium class
    * */
    private class PurchasesAdapter extends BaseAdapter {
        private Context mContext;

        public PurchasesAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Reads the shared Settings.SkuItems list on each call, so the row count follows that
            // list.
            return Settings.SkuItems.size();
        }

        public SkuItem getItem(int position) {
            return Settings.SkuItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, and inflates purchase_item_cell only
         * when no recycled row is given.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                // infalte content:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.purchase_item_cell, parent, false);

                holder.lblLikes = (TextView) convertView.findViewById(R.id.twLabel);
                holder.lblPrice = (TextView) convertView.findViewById(R.id.twPrice);
                holder.icContainer = (LinearLayout) convertView.findViewById(R.id.iconContainer);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set contents
            final SkuItem item = getItem(position);
            // Shows only the first two space-separated words of the SKU title, so "25 Likes extra"
            // becomes "25 Likes". A title with fewer than two words throws
            // ArrayIndexOutOfBoundsException.
            String title = String.format("%s %s", item.getTitle().split(" ")[0], item.getTitle().split(" ")[1]);
            holder.lblLikes.setText(title);
            holder.lblPrice.setText(item.getPrice());

            // fill icons up to the current position:
            holder.icContainer.removeAllViews();
            // Draws one icon per SKU, with the first position + 1 icons full and the rest empty.
            // In a five-item list, row 2 shows three full and two empty icons. The container is
            // cleared just before this because a recycled row still holds its old icons.
            int fullPos = (position + 1); // number of full icons
            for(int i=0; i<getCount(); i++) {
                ImageView ic = new ImageView(PremiumActivity.this);
                ic.setPaddingRelative(0, 0, 5, 0);
                if(i < fullPos) {
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_buy_comp_full));
                    holder.icContainer.addView(ic, i);
                }
                else {
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_buy_comp_empty));
                    holder.icContainer.addView(ic, i);
                }
            }

            return convertView;
        }
    }
    /**
     * Caches a row's child views in the row's tag, so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView lblLikes;
        TextView lblPrice;
        LinearLayout icContainer;
    }
}

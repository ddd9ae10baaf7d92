/*
 * Shows one event's drink offers and club promotions, lets the user build a drink cart and pay
 * through the PayPal SDK or a separate card screen, and handles attending or leaving the event.
 * BindControls reads the Event from the launching intent and fills the header. onCreate then sends
 * the drinks and promotions requests, whose replies reach asyncResponse, where the request-type
 * code picks a handler. Quantity buttons change the shared _totalSum and _totalItems, which
 * HandleBuyButton mirrors on the pay button. A confirmed payment leads to
 * ProcessPurchaseCompletion, whose success reply clears the cart and refreshes stored purchases.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bolts.AppLinks;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalProfileSharingActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.lib.AsyncRequest;
import si.peltatra.feelink.lib.Database;
import si.peltatra.feelink.lib.Globals;
import si.peltatra.feelink.lib.GraphicsUtils;
import si.peltatra.feelink.lib.Helper;
import si.peltatra.feelink.lib.Settings;
import si.peltatra.feelink.lib.model.ClubOffer;
import si.peltatra.feelink.lib.model.Drink;
import si.peltatra.feelink.lib.model.Event;
import si.peltatra.feelink.lib.model.PurchaseTicket;

/**
 * Every server reply comes back through asyncResponse, because this activity is passed as the
 * callback to each AsyncRequest it creates.
 */
public class EventOfferActivity extends Activity implements AsyncRequest.OnAsyncRequestComplete{


    /**
     * Extra key under which callers pass the serialized Event. The same key is reused when this
     * screen forwards the event to AddAttendancesActivity and AttendanceActivity.
     */
    public static final String INTENT_MESSAGE = "selectedEvent";
    private TextView clubDistanceTextView, clubDistanceUnit;
    private TextView eventTitle, lblStartTime;
    private TitleBar _titleBar;
    private TextView txtMoreInfo, txtMoreInfoVip;
    /**
     * Set once in BindControls from the intent. Nearly every method reads it, so anything that ran
     * before BindControls would see a null event.
     */
    private Event event;
    private RelativeLayout _rltMain, _rltNoDrinks, _rltClubOffer, _rltNoOffers, _rltAttendees;
    private LinearLayout _linPromosContainer, _linTitles;
    private ListView _listView;
    private Button _btnPay;
    private LinearLayout _linEventDrinks;
    private ImageView clubImageView, imgBlurredBg;
    private ImageView imgAtt1, imgAtt2, imgAtt3;
    public TextView lblAttend, lblAttendance;
    /**
     * Stays null until the first non-empty drinks reply, and asyncResponse uses that null check so
     * the rows are built only once.
     */
    private DrinksArrayAdapter adapter;
    private ImageLoader imageLoader;

    /**
     * Codes handed to AsyncRequest and echoed back as the type argument of asyncResponse to pick a
     * branch. REQUEST_ATTENDANCE below is the exception: it is a startActivityForResult code
     * checked in onActivityResult.
     */
    private final int GET_DRINKS = 0;
    private final int COMPLETE_PURCHASE = 1;
    private final int REPORT_CLUB = 2;
    private final int GET_OFFERS = 3;
    private final int ATTEND = 21;
    private final int UNATTEND = 22;
    private final int CHANGE_ATTENDANCE = 23;
    /**
     * Used with startActivityForResult for AddAttendancesActivity. Its value does not collide with
     * the payment request codes checked in the same onActivityResult chain.
     */
    private final int REQUEST_ATTENDANCE = 50;
    private final int GET_PURCHASES = 51;

    /*CONSTS*/
    private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_PRODUCTION;


    private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    /**
     * Static configuration shared by every instance of this activity. onCreate overwrites the
     * merchant name with the current club's name and turns off card acceptance before handing it
     * to PayPalService, and ProcessBuy passes the same object to PaymentActivity.
     */
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment(CONFIG_ENVIRONMENT)
            .clientId(CONFIG_CLIENT_ID)
            .merchantName(R.string.paypal_merchant + "")
            .merchantPrivacyPolicyUri(
                    Uri.parse("https://www.example.com/privacy"))
            .merchantUserAgreementUri(
                    Uri.parse("https://www.example.com/legal"));

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     * REQUEST_PAYPAL_CHECKOUT and REQUEST_CODE_FUTURE_PAYMENT share the value 2, so a result with
     * code 2 is handled by the authorization branch keyed on REQUEST_PAYPAL_CHECKOUT.
     */
    private static final int REQUEST_PAYPAL_CHECKOUT = 2;
    private static final int REQUEST_CODE_PROFILE_SHARING = 3;
    /**
     * Card payments run in PayWithCardActivity and are expected to return a "purchase_result"
     * extra under this code.
     */
    private static final int REQUEST_CODE_CARD_PAYMENT = 102;
    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
    /*CONSTS*/

    private ArrayList<Drink> _listDrinks = new ArrayList<Drink>();
    /**
     * Filled from the GET_OFFERS reply and rendered as rows in _linPromosContainer.
     */
    private ArrayList<ClubOffer> _listClubOffers = new ArrayList<ClubOffer>();
    private BroadcastReceiver _receiver;
    private IntentFilter _intentFilter;
    /**
     * Tracks whether the promotions panel is open. The header click handler flips it and turns the
     * arrow by plus or minus 90 degrees, so the arrow and the panel stay in step.
     */
    private boolean isExpanded = false;
    /**
     * Running cart total in euros and the matching unit count. Only QuantUp and QuantDown change
     * them, and they are reset to zero after a successful purchase. The total drives the pay
     * button and both payment amounts.
     */
    private float _totalSum = 0;
    private int _totalItems = 0;
    /**
     * Set in onCreate to the runtime simple class name, so it is null for anything logged before
     * the first onCreate. Attend compares a context's class name against it.
     */
    private static String TAG;
    /**
     * Id of the other event named in a conflicting ATTEND reply. It is kept until the user
     * confirms the switch, so requestUnattend(int) and the CHANGE_ATTENDANCE handler can both read
     * it.
     */
    private int _unattendEventId;
    boolean _paypalLibraryInit;
    /**
     * Shown by ProcessPurchaseCompletion and dismissed when the COMPLETE_PURCHASE reply arrives.
     */
    ProgressDialog _progressDialog;

    /*TYPES*/
    public static final int TYPE_MIN_DISCOUNT = 20;
    public static final int TYPE_MAX_DRINK_PRICE = 21;
    public static final int TYPE_MAX_BOTTLE_PRICE = 22;
    public static final int TYPE_MAX_DISTANCE = 23;
    public static final int TYPE_SHOW_OFFERS = 24;

    /**
     * Switches the screen to the not-attending state after the server confirms an unattend: it
     * sets the flag to "0", swaps the label text and icon, and shows the count from
     * event.getEventAttendances() unchanged. All strings and drawables come from ctx, so any
     * Context works.
     */
    public void Unattend(Context ctx){
        event.setIsAttending("0");

        lblAttend.setText(ctx.getString(R.string.button_attend));
        lblAttend.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_attend), null, null, null);
        int attendees = event.getEventAttendances();
        lblAttendance.setText(String.format("%s %s", attendees, ctx.getString(R.string.going)));

        NightLifeActivity.Refresh(ctx);
    }

    /**
     * Mirror of Unattend for the attending state: it sets the flag to "1", shows the unattend
     * label and icon, and writes the attendance count taken from the event.
     */
    public void Attend(Context ctx){
        event.setIsAttending("1");
        lblAttend.setText(ctx.getString(R.string.button_unattend));
        lblAttend.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_unattend), null, null, null);
        if(ctx.getClass().getSimpleName().equals(TAG)){
            lblAttendance.setText(String.format("%s %s", event.getEventAttendances(), ctx.getString(R.string.going)));
        }else{
            lblAttendance.setText(String.format("%s %s", event.getEventAttendances(), ctx.getString(R.string.going)));
        }

        NightLifeActivity.Refresh(ctx);
    }

    /**
     * Used only as a row factory. asyncResponse calls getView for each position with a null
     * convertView and adds the rows to _linEventDrinks, so each row gets its own ViewHolder and
     * the quantity handlers update that row through it directly.
     */
    private class DrinksArrayAdapter extends ArrayAdapter<Drink> {
        public DrinksArrayAdapter(Context context, int row, List<Drink> items) {
            super(context, row, items);
        }

        /**
         * Holds a row's child views so the click handlers can rewrite its texts without looking
         * them up again.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView discount;
            TextView numOfItems;
            ImageButton btnUp, btnDown;
            TextView drinkQuant;
        }

        /**
         * Adds one unit of the drink at pos. It raises the shared item count, adds the drink's
         * price to the total, then rewrites the row. The savings line is quantity times the
         * formatted discount: for example, 3 units at a discount of 1.50 show 4.50 after the
         * lowercased save_discount text.
         */
        private void QuantUp(int pos, ViewHolder holder){
            _totalItems++;

            Drink drink = _listDrinks.get(pos);
            drink.increaseNum();

            _totalSum += drink.get_price();

            int numItems = drink.get_numOfItems();
            // getFormattedDiscount and getFormattedPrice must return text that parses as a double.
            // Anything else throws NumberFormatException out of the click handler.
            double formattedDiscount = Double.parseDouble(drink.getFormattedDiscount());

            double discountSum =  numItems * formattedDiscount;

            // Shows the unit count, then the unit price on the next line followed by €. The price
            // goes through Double formatting, so a formatted "5.50" appears as 5.5.
            holder.numOfItems.setText(String.format("%d x\n%s €", numItems, Double.parseDouble(drink.getFormattedPrice())));
            holder.title.setText(String.format("%s", drink.get_title()));
            holder.discount.setText(String.format(getString(R.string.save_discount).toLowerCase() + " %.2f €", discountSum));

            // Refreshes the pay button after every change, so it appears once the total rises
            // above zero.
            HandleBuyButton();
            notifyDataSetChanged();
        }

        /**
         * Removes one unit only if at least one is selected. At zero the call does nothing, so the
         * total and item count never drop below the cart's real contents.
         */
        private void QuantDown(int pos, ViewHolder holder){
            if(_listDrinks.get(pos).get_numOfItems() > 0){
                _totalItems--;

                Drink drink = _listDrinks.get(pos);
                drink.decreaseNum();
                _totalSum -= drink.get_price();

                int numItems = drink.get_numOfItems();
                double formattedDiscount = Double.parseDouble(drink.getFormattedDiscount());

                double discountSum = numItems * formattedDiscount;
                holder.numOfItems.setText(String.format("%d x\n%s €", numItems, Double.parseDouble(drink.getFormattedPrice())));
                holder.title.setText(String.format("%s", drink.get_title()));
                holder.discount.setText(String.format(getString(R.string.save_discount).toLowerCase() + " %.2f €", discountSum));

                HandleBuyButton();
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final ViewHolder holder;
            // A recycled view brings its holder in the tag. A fresh inflate creates a new holder
            // and stores it in the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false, so _listView only supplies layout parameters and the
                // caller decides where the row is added.
                v = vi.inflate(R.layout.drink_item, _listView, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.imgTypeIcon);
                holder.title = (TextView) v.findViewById(R.id.lblDrinkTitle);
                holder.discount = (TextView) v.findViewById(R.id.lblDrinkDiscount);
                holder.numOfItems = (TextView) v.findViewById(R.id.lblDrinkNumItems);

                holder.btnUp = (ImageButton)v.findViewById(R.id.btnDrinkQuantUp);
                holder.btnDown = (ImageButton)v.findViewById(R.id.btnDrinkQuantDown);
                holder.drinkQuant = (TextView)v.findViewById(R.id.lblDrinkQuantity);

                v.setTag(holder);
            }else{
                holder = (ViewHolder)v.getTag();
            }

            final Drink item = _listDrinks.get(position);
            Log.d(TAG, "Item type: " + item.get_type());
            // Picks the icon from the drink type, ignoring case. A type other than bottle, glass
            // or pack keeps whatever image the layout or a reused view already had.
            if (item.get_type().equalsIgnoreCase("bottle")) {
                holder.icon.setImageResource(R.drawable.ic_bottle);
            } else if (item.get_type().equalsIgnoreCase("glass")) {
                holder.icon.setImageResource(R.drawable.ic_glass);
            } else if (item.get_type().equalsIgnoreCase("pack")){
                holder.icon.setImageResource(R.drawable.ic_pack);
            }

            holder.title.setText(item.get_title());

            // A freshly built row always starts with savings of 0.00; the real savings appear only
            // after the first quantity click.
            float discount = 0;

            holder.discount.setText(String.format(getString(R.string.save_discount).toLowerCase() + " %.2f €", discount));

            // Same Double formatting as QuantUp, so the row shows the stored quantity beside the
            // price with trailing zeros dropped.
            Double price = Double.parseDouble(item.getFormattedPrice());
            holder.numOfItems.setText(String.format("%d x\n%s €", item.get_numOfItems(), price));
            // Both click handlers capture this row's position and holder. After changing the
            // quantity, they switch the minus icon between the active selector and the disabled
            // drawable depending on whether any units remain.
            holder.btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuantUp(position, holder);
                    if(item.get_numOfItems() > 0){
                        holder.btnDown.setImageResource(R.drawable.ic_minus_selector);
                    }else{
                        holder.btnDown.setImageResource(R.drawable.ic_minus_disabled);
                    }
                }
            });

            holder.btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuantDown(position, holder);
                    if(item.get_numOfItems() > 0){
                        holder.btnDown.setImageResource(R.drawable.ic_minus_selector);
                    }else{
                        holder.btnDown.setImageResource(R.drawable.ic_minus_disabled);
                    }
                }
            });

            // The title view carries its row position as a boxed Integer tag.
            holder.title.setTag(Integer.valueOf(position));

            return v;
        }
    }

    /**
     * Bolts AppLinks extracts the App Link target URL from the launching intent. The URL is only
     * logged and does not change what the screen shows.
     */
    public void handleDeepLinks(){
        Intent intent = getIntent();

        // Get the AppLink data from the Intent
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
        if (targetUrl != null) {
            Log.i(TAG, "App link target: " + targetUrl.toString());

        }


    }

    /**
     * Opens ClubActivity with the full event. The View parameter gives this method the signature a
     * layout onClick handler needs.
     */
    public void gotoClub(View v){
        Intent intent = new Intent(this, ClubActivity.class);
        intent.putExtra(ClubActivity.INTENT_MESSAGE, event);
        startActivity(intent);
    }

    /**
     * Passes the club's coordinates, name and address to MapsActivity as separate extras under the
     * keys "lat", "lng", "clubName" and "clubAddress".
     */
    public void gotoMap(View v){
        Log.d("map", "going to map!");
        Helper.Log("pregotoMAp: lat: " + event.getClub().getLatitude() + " lng: " + event.getClub().getLongitude());
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("lat", event.getClub().getLatitude());
        intent.putExtra("lng", event.getClub().getLongitude());
        intent.putExtra("clubName", event.getClub().getClubName());
        intent.putExtra("clubAddress", event.getClub().getClubAddress());
        startActivity(intent);
    }

    /**
     * Order matters here: BindControls must run before the requests are built, because it loads
     * the event that the request parameters and the PayPal config read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_offer_v2);

        // Set before any other logging in this method, so TAG is non-null for the rest of the
        // screen's life.
        TAG = getClass().getSimpleName();
        handleDeepLinks();
        imageLoader = ImageLoader.getInstance();

        BindControls();

        _paypalLibraryInit = false;

        Log.i(TAG, Settings.GetFilterValue(TYPE_SHOW_OFFERS));
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The drinks request carries the user id, the event id, the user's stored filters read
        // from Settings by the TYPE_* keys (minimum discount, maximum drink and bottle price, show
        // offers) and the distance unit.
        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", event.getEventID().toString()));
        params.add(new BasicNameValuePair("min_discount", Settings.GetFilterValue(TYPE_MIN_DISCOUNT)));
        params.add(new BasicNameValuePair("max_drink_price", Settings.GetFilterValue(TYPE_MAX_DRINK_PRICE)));
        params.add(new BasicNameValuePair("max_bottle_price", Settings.GetFilterValue(TYPE_MAX_BOTTLE_PRICE)));
        params.add(new BasicNameValuePair("show_offers", Settings.GetFilterValue(TYPE_SHOW_OFFERS)));
        params.add(new BasicNameValuePair("distance_unit", Settings.GetMetricUnit(this)));

        // The reply arrives in asyncResponse with type GET_DRINKS. The language in the query comes
        // from Settings.GetLangForWeb.
        AsyncRequest post = new AsyncRequest(this, "POST", params, GET_DRINKS);
        String url = Globals.APP_URL + "?lang=" + Settings.GetLangForWeb() + "&action=get_drinks";
        post.execute(url);

        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

        args.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));


        // Promotions are fetched by GET with the event id in the query string, and the reply
        // arrives in asyncResponse with type GET_OFFERS.
        AsyncRequest clubOffer = new AsyncRequest(this, "GET", null, GET_OFFERS);
        String clubOfferUrl = Globals.CLUB_OFFERS_URL + "?event_id=" + event.getEventID();
        Log.i(TAG, "event_id:"+event.getEventID()+" URL: " + clubOfferUrl);
        clubOffer.execute(clubOfferUrl);

        // Overwrites the shared static config with this club's name and turns off card entry
        // inside the PayPal flow. Card payments go through PayWithCardActivity instead.
        config.merchantName(event.getClub().getClubName());
        config.acceptCreditCards(false);



        // Starts PayPalService with the config so the PayPal activities launched later find it
        // running. onDestroy stops it.
        Intent intent = new Intent(this, PayPalService.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        startService(intent);



        // When a broadcast's "action_3" extra equals "refreshClubEvents", the attend label
        // switches to its unattend text. Only the label text changes; the event flag and the icon
        // stay as they were.
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle msg = intent.getExtras();
                if (msg != null) {
                    String action3 = msg.getString("action_3");
                    if ((action3 != null) && action3.equals("refreshClubEvents")) {
                        Log.i(TAG, "refreshClubEvents received");
                        lblAttend.setText(getString(R.string.button_unattend));
                    }

                }
            }
        };

        // Matches broadcasts whose action is "si.peltatra.feelink.refreshClubEvents".
        _intentFilter = new IntentFilter("si.peltatra.feelink.refreshClubEvents");

        registerReceiver(_receiver, _intentFilter);
    }

    /**
     * Each time the screen returns, this re-syncs the attend label and icon with the event's
     * current flag, which onActivityResult may have changed under REQUEST_ATTENDANCE.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // Hides the attendee picture row when the event has no attendee images. BindControls shows
        // it only when images are present.
        if(event.getAttendeesImgs() == null)
            _rltAttendees.setVisibility(View.GONE);

        // The refresh flag is only logged and cleared here. The label below is set from
        // event.isAttending either way.
        if (Settings.RefreshAttendance) {
            Log.i(TAG, "inside RefreshAttendance, isAttending: " + event.isAttending());

            Settings.RefreshAttendance = false;
        }
        if(event.isAttending()){
            lblAttend.setText(getString(R.string.button_unattend));
            lblAttend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_unattend), null, null, null);
        }else{
            lblAttend.setText(getString(R.string.button_attend));
            lblAttend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_attend), null, null, null);
        }


        registerReceiver(_receiver, _intentFilter);


    }

    /**
     * Unregisters the receiver while the screen is paused; onResume registers it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (_receiver != null) unregisterReceiver(_receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the blurred background. The image view is faded to 30% before the work starts, the
     * chosen image is loaded and blurred on a background thread, and the result fades in to full
     * opacity over 400 ms.
     */
    private class BitmapBlurTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            imgBlurredBg.setAlpha(0.3f);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Uses the event's own image when its link is non-null and non-empty, otherwise the
            // club's image. BindControls makes the same choice for the sharp picture.
            String logo = "";
            if(event.getEventImageLink() != null && !event.getEventImageLink().equals("")){
                logo = event.getEventImageLink();
            }else{
                logo = event.getClub().getImageLink();
            }
            // loadImageSync blocks, which is why it runs in doInBackground. A failed load gives
            // null, and the blur is skipped.
            Bitmap bmp = ImageLoader.getInstance().loadImageSync(logo);
            Bitmap bmpblur = null;
            if(bmp != null){
                bmpblur = GraphicsUtils.fastblur(bmp, 30);
            }

            return bmpblur;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A null result leaves the view at 30% alpha with its previous image and only logs an
            // error.
            if(result != null){
                imgBlurredBg.setImageBitmap((Bitmap) result);

                imgBlurredBg.animate().alpha(1).setDuration(400);
            }else{
                Log.e(TAG, "bmp = null");
            }
        }
    }

    /**
     * Wires every view on the screen and fills it from the event in the intent extra. onCreate
     * calls it before any request is sent.
     */
    private void BindControls() {

        _rltMain = (RelativeLayout)findViewById(R.id.layPurchases);
        // The event must be loaded here, before any line below that calls event methods.
        event = (Event)getIntent().getSerializableExtra(INTENT_MESSAGE);


        clubImageView = (ImageView) findViewById(R.id.event_offer_club_imageview);
        imgBlurredBg = (ImageView) findViewById(R.id.imgBlurredBg);
        eventTitle = (TextView) findViewById(R.id.event_offer_title);
        clubDistanceTextView = (TextView) findViewById(R.id.txtClubCellDistance);
        clubDistanceUnit = (TextView) findViewById(R.id.txtClubCellUnit);
        lblStartTime = (TextView) findViewById(R.id.event_offer_start);
        _rltClubOffer = (RelativeLayout) findViewById(R.id.layClubOffer);

        final ImageView imgArrowPromos = (ImageView) findViewById(R.id.imgArrow);
        _linPromosContainer = (LinearLayout) findViewById(R.id.linPromosContainer);

        // Toggles the promotions panel with the expand and collapse height animations, turning the
        // arrow 90 degrees in the matching direction.
        _rltClubOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isExpanded){
                    collapse(_linPromosContainer);
                    imgArrowPromos.animate().rotationBy(-90).setDuration(100);
                    isExpanded = false;
                }else{
                    expand(_linPromosContainer);
                    imgArrowPromos.animate().rotationBy(90).setDuration(100);
                    isExpanded = true;
                }
            }
        });

        Log.e(TAG, "isAttending: " + event.isAttending());

        _rltNoDrinks = (RelativeLayout)findViewById(R.id.rltNoDrinks);
        // The no-drinks notice starts hidden; only an empty GET_DRINKS reply shows it.
        _rltNoDrinks.setVisibility(View.GONE);

        _rltNoOffers = (RelativeLayout)findViewById(R.id.rltNoOffers);

        _linTitles = (LinearLayout)findViewById(R.id.linearTitles);

        lblAttend = (TextView)findViewById(R.id.txtAttend);




        //titlebar
        _titleBar = (TitleBar)findViewById(R.id.titleBarDrinkOffer);

        _titleBar.setTitle(event.getEventName());

        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setBackgroundColor(Color.TRANSPARENT);
        _titleBar.setShadowVisible(true);
        _titleBar.setLeftButtonText("");
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.ic_overflow_white);
        // The left title-bar button goes back. Any other button opens a single-choice dialog
        // listing the improve actions.
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View button, int location) {
                if (location == TitleBar.BUTTON_LEFT) {
                    onBackPressed();
                } else {
                    final Dialog dialog = new Dialog(EventOfferActivity.this, R.style.AppDialogs);
                    //setting custom layout to dialog
                    View view = getLayoutInflater().inflate(R.layout.dialog_single_choice, null);


                    ListView listView = (ListView) view.findViewById(R.id.listView);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    listView.setAdapter(new ArrayAdapter<String>(
                            EventOfferActivity.this,
                            R.layout.dialog_item,
                            getResources().getStringArray(R.array.improve_actions)

                    ));

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Sends the 1-based list position as the action code, so the first
                            // entry is reported as "1".
                            sendImproveAction(String.valueOf(position + 1));
                            dialog.dismiss();
                        }
                    });

                    TextView title = (TextView) view.findViewById(R.id.dialogTitle);
                    title.setText(getString(R.string.improve_title));

                    TextView message = (TextView) view.findViewById(R.id.dialogMessage);
                    message.setText(getString(R.string.improve_message));
                    message.setVisibility(View.VISIBLE);

                    dialog.setCancelable(true);
                    dialog.setContentView(view);
                    dialog.show();
                }
            }
        });
        //titlebar

        _linEventDrinks = (LinearLayout)findViewById(R.id.linEventDrinks);
        // Null here so that the first drinks reply builds the rows.
        adapter = null;

        _btnPay = (Button)findViewById(R.id.btnDrinkOfferPay);
        _btnPay.setTypeface(Settings.GetAppTypeface(Settings.TYPEFACE_GOTHAM, "bold"));
        // Disabled until the cart total becomes positive; HandleBuyButton enables it.
        _btnPay.setEnabled(false);

        // Tapping pay opens a popup menu. The PayPal entry calls ProcessBuy with the current
        // total, and the card entry calls ProcessCardPayment.
        _btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pMenu = new PopupMenu(EventOfferActivity.this, _btnPay);

                pMenu.getMenuInflater().inflate(R.menu.menu_payment, pMenu.getMenu());

                pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();

                        Log.i("GalleryActivity", "ItemId: " + id);

                        if (id == R.id.action_payment_paypal) {
                            ProcessBuy(_totalSum);
                        } else if (id == R.id.action_payment_card) {
                            ProcessCardPayment();
                        }

                        return true;
                    }
                });

                pMenu.show();
            }
        });



        txtMoreInfo = (TextView)findViewById(R.id.txtClubInfo);
        // Both info labels open a plain dialog with an OK button; the title and message come from
        // string resources.
        txtMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(EventOfferActivity.this, R.style.AppDialogs).setTitle(R.string.feelink_offers).setMessage(R.string.more_info_msg)
                        .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });

        txtMoreInfoVip = (TextView)findViewById(R.id.txtClubInfoVip);
        txtMoreInfoVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(EventOfferActivity.this, R.style.AppDialogs).setTitle(R.string.club_promotions).setMessage(R.string.more_info_vip_msg)
                        .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });



        // Same image choice as BitmapBlurTask: the event's image if present and non-empty,
        // otherwise the club's image.
        String link = "";
        if(event.getEventImageLink() != null && !event.getEventImageLink().equals("")){
            link = event.getEventImageLink();
        }else{
            link = event.getClub().getImageLink();
        }


        ImageLoader.getInstance().displayImage(link, clubImageView);
        Log.i(TAG, "clubImageURL: " + event.getClub().getImageLink());
        new BitmapBlurTask().execute();


        eventTitle.setText(event.getClub().getClubName());
        // The distance is truncated to a whole number by intValue, so 2.8 shows as 2, and the unit
        // comes from Settings.GetMetricUnit.
        clubDistanceTextView.setText(String.valueOf(event.getClub().getDistance().intValue()));
        clubDistanceUnit.setText(Settings.GetMetricUnit(this));

        // The start time shows the weekday name, then day / month / year, then @ and the 24-hour
        // time. The weekday name uses the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd / MM / yyyy @ HH:mm");
        String currentDate = sdf.format(event.getEventStartDate());

        lblAttendance = (TextView)findViewById(R.id.event_attendance);
        // The initial attendance count comes straight from the event; the attendance handlers
        // later rewrite this text.
        lblAttendance.setText(String.format("%s %s", event.getEventAttendances(), getString(R.string.going)));
        lblStartTime.setText(currentDate);
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");


        String eventDate = sdfDate.format(event.getEventStartDate());
        String eventTime = sdfTime.format(event.getEventStartDate());


        // An attending user must confirm before requestUnattend is sent. Other users go to
        // AddAttendancesActivity, whose result onActivityResult handles under REQUEST_ATTENDANCE.
        lblAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(event.isAttending()){
                    //unattend
                    new AlertDialog.Builder(EventOfferActivity.this, R.style.AppDialogs)
                            .setTitle(R.string.button_unattend)
                            .setMessage(R.string.event_unattend_msg)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestUnattend();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                        .create().show();

                }else{
                    //attend
                    Intent intent = new Intent(EventOfferActivity.this, AddAttendancesActivity.class);
                    intent.putExtra(INTENT_MESSAGE, event);
                    startActivityForResult(intent, REQUEST_ATTENDANCE);
                }
            }
        });

        _rltAttendees = (RelativeLayout)findViewById(R.id.rltAttContainer);

        imgAtt1 = (ImageView)findViewById(R.id.attImg1);
        imgAtt2 = (ImageView)findViewById(R.id.attImg2);
        imgAtt3 = (ImageView)findViewById(R.id.attImg3);

        // The attendee images arrive as one string: several links are joined with "||", and a
        // single link has no separator.
        if(event.getAttendeesImgs() != null){
            final String attString = event.getAttendeesImgs();

            Log.i(TAG, "attImgs = " + attString);

            // In the separated form only entries 0 to 2 are used, each must end in .jpg, .JPG,
            // .png or .PNG, and each index loads into its own view (0 to imgAtt1, 1 to imgAtt2, 2
            // to imgAtt3). An entry that fails the extension check leaves its slot empty and does
            // not shift the later ones.
            if(attString.contains("||")){
                // Pattern.quote is needed because split takes a regex, where "|" on its own means
                // alternation.
                String[] attImgs = attString.split(Pattern.quote("||"));
                Log.i(TAG, "attImgs size: " + attImgs.length);

                for(int i = 0; i < attImgs.length; i++){
                    Log.i(TAG, "Final attLink: " + attImgs[i]);
                    String attLink = attImgs[i];
                    if(attLink != null && (attLink.endsWith(".jpg") || attLink.endsWith(".JPG") || attLink.endsWith(".png") || attLink.endsWith(".PNG"))){
                        if(i == 0){
                            new AsyncTask(){

                                @Override
                                protected Object doInBackground(Object[] params) {

                                    // Each task loads its picture synchronously off the main
                                    // thread, scales it to 84 by 84 pixels without filtering, then
                                    // rounds it with Helper.getRoundedRectBitmapBig. A failed load
                                    // returns null, and the view then gets a null bitmap.
                                    Bitmap bitmap = imageLoader.loadImageSync(attImgs[0]);
                                    if(bitmap == null) return null;
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 84, 84, false);
                                    return Helper.getRoundedRectBitmapBig(scaledBitmap);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);

                                    Bitmap bmp = (Bitmap)o;

                                    imgAtt1.setImageBitmap(bmp);
                                    imgAtt1.setVisibility(View.VISIBLE);
                                    // the row shows with the first picture
                                    _rltAttendees.setVisibility(View.VISIBLE);
                                }
                            }.execute();
                        }else if(i == 1){
                            new AsyncTask(){
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    Bitmap bitmap = imageLoader.loadImageSync(attImgs[1]);
                                    if(bitmap == null) return null;
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 84, 84, false);
                                    return Helper.getRoundedRectBitmapBig(scaledBitmap);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);

                                    Bitmap bmp = (Bitmap)o;

                                    imgAtt2.setImageBitmap(bmp);
                                    imgAtt2.setVisibility(View.VISIBLE);
                                }
                            }.execute();

                        }else if(i == 2){
                            new AsyncTask(){
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    Bitmap bitmap = imageLoader.loadImageSync(attImgs[2]);
                                    if(bitmap == null) return null;
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 84, 84, false);
                                    return Helper.getRoundedRectBitmapBig(scaledBitmap);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);

                                    Bitmap bmp = (Bitmap)o;

                                    imgAtt3.setImageBitmap(bmp);
                                    imgAtt3.setVisibility(View.VISIBLE);
                                }
                            }.execute();
                        }
                    }
                }
                // For the multi-link form the row becomes visible right away, before any picture
                // has finished loading.
                _rltAttendees.setVisibility(View.VISIBLE);
            }else if(attString != null){
                // A single link is loaded without the extension check and shown in imgAtt1.
                new AsyncTask(){

                    @Override
                    protected Object doInBackground(Object[] params) {
                        Bitmap bitmap = imageLoader.loadImageSync(attString);
                        if(bitmap == null) return null;
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 84, 84, false);
                        return Helper.getRoundedRectBitmapBig(scaledBitmap);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);

                        Bitmap bmp = (Bitmap)o;

                        imgAtt1.setImageBitmap(bmp);
                        _rltAttendees.setVisibility(View.VISIBLE);


                        imgAtt1.setVisibility(View.VISIBLE);
                    }
                }.execute();
            }
        }else{
            Log.i(TAG, "attImgs = null");
        }


    }

    /**
     * Converts the euro total to whole cents for PayWithCardActivity, with rounding absorbing
     * float error: a total stored as 12.299999 becomes 1230.
     */
    public void ProcessCardPayment(){
        int stripeAmount = Math.round(_totalSum * 100);
        Intent intent = new Intent(EventOfferActivity.this, PayWithCardActivity.class);
        intent.putExtra("payment_amount", stripeAmount);
        startActivityForResult(intent, REQUEST_CODE_CARD_PAYMENT);
    }

    /**
     * Animates a view from 1 pixel up to its measured height and then leaves it at WRAP_CONTENT.
     * The duration is the height in pixels divided by the screen density, so 300 px at density 2
     * takes 150 ms. It returns true whenever it runs.
     */
    public static boolean expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is forced to 1 px and the view made visible before the animation starts, so
        // the view grows from almost nothing rather than appearing at full size first.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT instead of the measured
                // number, so content that grows later is not clipped.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);

        return true;
    }

    /**
     * Shrinks a view from its last measured height to zero over height/density ms and hides it on
     * the final frame. The reduced height stays in the layout params until the next expand
     * replaces it.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();


        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets GONE rather than height 0, so the view leaves the layout.
                // HandleBuyButton checks for GONE to decide when to expand the pay button again.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Only an attending user may open the attendance list; anyone else sees an explanation dialog.
     */
    public void gotoEventAttendances(View v){
        if(event.isAttending()){
            Intent intent = new Intent(this, AttendanceActivity.class);
            intent.putExtra(INTENT_MESSAGE, event);
            startActivity(intent);
        }else{
            new AlertDialog.Builder(this, R.style.AppDialogs).setTitle(R.string.attendance_list).setMessage(R.string.attendance_list_msg)
                    .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();

        }
    }

    /**
     * Reports the chosen improve action for this event. The reply comes back as REPORT_CLUB and is
     * shown as a toast.
     */
    private void sendImproveAction(String action){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));
        params.add(new BasicNameValuePair("action", action));

        AsyncRequest post = new AsyncRequest(this, "POST", params, REPORT_CLUB);
        // The query sends lang=en whatever the user's language setting, unlike the drinks request.
        post.execute(Globals.APP_URL + "?lang=en&action=report_club");
    }

    /**
     * Plain unattend for this event. A "1" reply makes asyncResponse call Unattend.
     */
    private void requestUnattend(){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", Integer.toString(event.getEventID())));

        AsyncRequest post = new AsyncRequest(this, "POST", params, UNATTEND);
        post.execute(Globals.APP_URL + "?lang=en&action=unattend");
    }

    /**
     * Switch variant used after a conflicting ATTEND reply. In one request it unattends the other
     * event and names this event as attend_event_id; the reply is handled under CHANGE_ATTENDANCE.
     */
    private void requestUnattend(int unattend_event_id){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("event_id", Integer.toString(unattend_event_id)));
        params.add(new BasicNameValuePair("attend_event_id", Integer.toString(event.getEventID())));

        AsyncRequest post = new AsyncRequest(this, "POST", params, CHANGE_ATTENDANCE);
        post.execute(Globals.APP_URL + "?lang=en&action=unattend");
    }

    /**
     * Sends the paid cart to the server after a successful payment. A non-cancelable progress
     * dialog stays up until the COMPLETE_PURCHASE reply dismisses it.
     */
    private void ProcessPurchaseCompletion(){
        _progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        _progressDialog.setTitle(getString(R.string.processing));
        _progressDialog.setMessage(getString(R.string.please_wait));
        _progressDialog.setCancelable(false);
        _progressDialog.setIndeterminate(true);
        _progressDialog.show();

        String items = "";
        boolean first = true;
        String club_id = "";
        String event_id = "";

        Helper.Log("finish: " + _listDrinks.size());

        // The club and event ids come from the first drink in the list, whatever its quantity.
        // With an empty list both stay empty strings.
        for(Drink drink : _listDrinks){
            if(first){
                first = false;

                club_id = Integer.toString(drink.get_clubID());
                event_id = Integer.toString(drink.get_eventID());
            }

            // Only drinks with a positive quantity are sent, each as id::title::price::count
            // followed by "|". For example, drink 4 with 2 units and drink 7 with none give
            // "4::<title>::<formatted price>::2|".
            if(drink.get_numOfItems() > 0){
                String item = String.format("%d::%s::%s::%d",
                        drink.get_id(),
                        drink.get_title(),
                        drink.getFormattedPrice(),
                        drink.get_numOfItems()
                );

                items += item + "|";
            }

        }

        Helper.Log("clubid" + club_id);
        Helper.Log("event" + event_id);
        Helper.Log("total" + _totalSum);
        Helper.Log("items" + items);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
        params.add(new BasicNameValuePair("club_id", club_id)); //clubID
        params.add(new BasicNameValuePair("event_id", event_id)); //eventID
        params.add(new BasicNameValuePair("items", items));
        // The total is sent through Float.toString, so 12.5 becomes "12.5".
        params.add(new BasicNameValuePair("total_price", Float.toString(_totalSum)));

        AsyncRequest post = new AsyncRequest(this, "POST", params, COMPLETE_PURCHASE);
        String url = String.format(Globals.APP_URL + "?lang=en&action=%s", "purchase_finish");
        post.execute(url);
    }

    private PayPalPayment getThingToBuy(String paymentIntent) {
        return new PayPalPayment(new BigDecimal("5.75"), "EUR", "Voda bootle",
                paymentIntent);
    }

    /**
     * Starts the PayPal payment for the cart total in EUR. The total is formatted with at most two
     * decimals and US symbols so BigDecimal gets a dot separator: 12.5 becomes "12.5" and 7.0
     * becomes "7".
     */
    private void ProcessBuy(float total){
        Helper.Log("process buy start");
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        String res = df.format(total);

        // The payment title reads the item count, the items_at text and the event name, in that
        // order.
        String title = String.format("%d %s %s", _totalItems, getString(R.string.items_at), event.getEventName());

        PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(res), "EUR", title, PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        // The same config given to PayPalService is passed again, so the payment activity uses the
        // same environment and client id.
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * Routes the results of every activity started here by request code. Both payment paths reach
     * ProcessPurchaseCompletion only on a confirmed success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_CODE_CARD_PAYMENT){
            if (resultCode == RESULT_OK) {
                // The card screen reports its outcome in the "purchase_result" extra, and only
                // "ok" completes the purchase.
                String result = data.getExtras().getString("purchase_result");

                if(result.equals("ok")){
                    ProcessPurchaseCompletion();
                }
            }
        }else if(requestCode == REQUEST_CODE_PAYMENT){
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();

                // A RESULT_OK without a confirmation object does nothing. The JSON dumps are only
                // logged, but an exception while building them skips ProcessPurchaseCompletion.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Helper.Log("1: " + confirm.toJSONObject().toString(4));
                        Helper.Log("2: " + confirm.getPayment().toJSONObject().toString(4));
                        ProcessPurchaseCompletion();

                    } catch (JSONException e) {
                        Helper.Log("an extremely unlikely failure occurred: " + e);
                    }
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                Helper.Log("The user canceled.");
            } else if(resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Helper.Log("An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }else if(requestCode == REQUEST_PAYPAL_CHECKOUT){

            if (resultCode == Activity.RESULT_OK) {
                // A received authorization is passed to sendAuthorizationToServer, and then a
                // snackbar is shown on _rltMain.
                PayPalAuthorization auth = data.getParcelableExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION);
                if (auth != null) {
                    sendAuthorizationToServer(auth);
                    Helper.createSnackbar(_rltMain, "Future Payment code received from PayPal").show();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FuturePaymentExample", "The user canceled.");
            }

            else if (resultCode ==  PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        }
        else if(requestCode == REQUEST_CODE_PROFILE_SHARING){

            if (resultCode == Activity.RESULT_OK) {
                PayPalAuthorization auth = data.getParcelableExtra(PayPalProfileSharingActivity.EXTRA_RESULT_AUTHORIZATION);
                if (auth != null) {
                    sendAuthorizationToServer(auth);
                    Helper.createSnackbar(_rltMain, "Profile Sharing code received from PayPal").show();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("ProfileSharingExample", "The user canceled.");
            }
            else if (resultCode ==  PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("ProfileSharingExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        }
        else if(requestCode == REQUEST_ATTENDANCE){
            if (resultCode == Activity.RESULT_OK) {
                // Reads the new attendance flag as 0 or 1, defaulting to 0 when the extra is
                // missing, and stores it on the event as a string.
                int isAttending = data.getIntExtra("isAttending", 0);

                event.setIsAttending(String.valueOf(isAttending));

                if (event.isAttending()) {
                    lblAttend.setText(getString(R.string.button_unattend));
                    lblAttend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_unattend), null, null, null);
                } else {
                    lblAttend.setText(getString(R.string.button_attend));
                    lblAttend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_attend), null, null, null);
                }

                // The shown count is the event's stored attendance plus one whichever flag came
                // back, so a stored 12 shows 13 followed by the going text.
                lblAttendance.setText(String.format("%s %s", event.getEventAttendances() + 1, getString(R.string.going)));

                Log.i(TAG, "isAttending: " + event.isAttending());
            }
        }
    }

    private void sendAuthorizationToServer(PayPalAuthorization authorization) {

    }

    /**
     * Single callback for every AsyncRequest started here; type is the code given at construction.
     * A "response_cancelled" reply is treated as a lost connection: an alert is shown and the
     * screen closes. An empty reply is ignored for every type.
     */
    @Override
    public void asyncResponse(String response, int type) throws JSONException {
        Log.i(TAG, "Response: " + response + " type: " + type);
        if(response.equals("response_cancelled")){
            Helper.AlertNoConnection(this).show();
            onBackPressed();
        }else{
            if(response.equals("")){
                //response is empty
            }else{
                if(type == GET_DRINKS){
                    // Each element needs string price and discount fields, parsed to float, plus
                    // id, club_id, event_id, title, type and quantity. A missing field or a bad
                    // number throws out of this method.
                    JSONArray jArray = new JSONArray(response);

                    for(int i = 0; i < jArray.length(); i++) {
                        JSONObject json = jArray.getJSONObject(i);

                        float price = Float.parseFloat(json.getString("price"));
                        float discount = Float.parseFloat(json.getString("discount"));
                        Drink d = new Drink(json.getInt("id"), json.getInt("club_id"), json.getInt("event_id"), json.getString("title"), price, discount, json.getString("type"), json.getInt("quantity"));

                        _listDrinks.add(d);
                    }

                    if(_listDrinks.size() == 0){
                        _rltNoDrinks.setVisibility(View.VISIBLE);
                        txtMoreInfo.setVisibility(View.GONE);
                    }else{

                        // The first non-empty reply builds one row per drink through getView and
                        // adds the rows straight into _linEventDrinks. Later replies only notify
                        // the adapter.
                        if (adapter == null) {
                            adapter = new DrinksArrayAdapter(getApplicationContext(), R.layout.drink_item, _listDrinks);
                            for (int i = 0; i < adapter.getCount(); i++) {
                                View item = adapter.getView(i, null, _linEventDrinks);
                                _linEventDrinks.addView(item);

                            }
                        }else{
                            adapter.notifyDataSetChanged();
                        }

                        _rltNoDrinks.setVisibility(View.GONE);
                        txtMoreInfo.setVisibility(View.VISIBLE);
                        // Animates the drinks container open once its rows are in place.
                        expand(_linEventDrinks);


                    }

                }else if(type == COMPLETE_PURCHASE){
                    // The progress dialog from ProcessPurchaseCompletion is dismissed for any
                    // reply. Only the exact text "success" counts as a completed purchase.
                    _progressDialog.dismiss();
                    if(response.equals("success")){
                        _totalSum = 0;
                        _totalItems = 0;

                        // Clears every quantity and rebuilds all rows from scratch, because the
                        // existing rows still show the old counts in their holders.
                        for(Drink d : _listDrinks){
                            d.set_numOfItems(0);
                        }

                        _linEventDrinks.removeAllViews();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            _linEventDrinks.addView(adapter.getView(i, null, _linEventDrinks));
                        }
                        // With the total back at zero, this disables and collapses the pay button.
                        HandleBuyButton();

                        // Fetches the user's purchases so the new ticket is stored locally by the
                        // GET_PURCHASES branch.
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                        params.add(new BasicNameValuePair("user_id", Integer.toString(Settings.UserID)));
                        AsyncRequest post = new AsyncRequest(this, "POST", params, GET_PURCHASES);
                        String url = String.format("%s%s%s%s", Globals.APP_URL, "?lang=", Settings.GetLangForWeb(), "&action=get_user_purchases");
                        post.execute(url);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogs);
                        builder.setTitle(R.string.success).setMessage(R.string.purchase_success)
                                .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogalert, int whichButton) {
                                        dialogalert.dismiss();
                                    }
                                }).create().show();
                    }else{
                        //error
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogs);
                        builder.setTitle(R.string.alert_error).setMessage(R.string.purchase_error)
                                .setPositiveButton(R.string.string_picker_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogalert, int whichButton) {
                                        dialogalert.dismiss();
                                    }
                                }).create().show();

                    }
                }else if(type == GET_PURCHASES){
                    // Each purchase object carries ticket fields and a nested drinks array, and
                    // every ticket is written with Database.insertPurchaseTicket. "avaliable_to"
                    // is read as a long; an empty array only logs.
                    JSONArray jArray = new JSONArray(response);

                    if(jArray.length() == 0){
                        Log.d(TAG, "Purchases response without tickets");
                    }else {
                        for (int i = 0; i < jArray.length(); i++) {
                            PurchaseTicket pt;

                            JSONObject json = jArray.getJSONObject(i);
                            ArrayList<Drink> drinks = new ArrayList<Drink>();

                            JSONArray jDrinks = json.getJSONArray("drinks");
                            for (int j = 0; j < jDrinks.length(); j++) {
                                JSONObject jDrink = jDrinks.getJSONObject(j);

                                Drink drink = new Drink();
                                drink.set_id(jDrink.getInt("id"));
                                drink.set_title(jDrink.getString("title"));
                                drink.set_price(Float.parseFloat(jDrink.getString("price")));
                                drink.set_numOfItems(jDrink.getInt("num_items"));

                                drinks.add(drink);
                            }

                            pt = new PurchaseTicket(
                                    json.getInt("id"), json.getString("code"), json.getLong("avaliable_to"),
                                    json.getInt("club_id"), json.getInt("event_id"), json.getString("event_name"),
                                    json.getString("club_name"), json.getString("club_address"), json.getString("club_image"),
                                    drinks
                            );

                            Database.getInstance().insertPurchaseTicket(pt);
                        }
                    }
                }else if(type == REPORT_CLUB){
                    // Any reply that contains the character 1 counts as sent, not only the exact
                    // text "1".
                    if(response.contains("1")){
                        Helper.ShowToastMessage(this, getString(R.string.report_sent));
                    }else{
                        Helper.ShowToastMessage(this, getString(R.string.report_error));
                    }
                }else if(type == ATTEND){
                    // An ATTEND reply is "1" for success, "0" for an error, or a '|'-separated
                    // description of another event the user already attends.
                    if(response.equals("1")){
                        lblAttend.setText(R.string.button_unattend);
                        event.setIsAttending("1");


                        // The new count comes from the label text itself: the first
                        // space-separated token is parsed and incremented, so "12 " plus the going
                        // text becomes 13. This needs the label to start with a number.
                        int numAtt = Integer.parseInt(lblAttendance.getText().toString().split(" ")[0]);
                        lblAttendance.setText(String.format("%s %s", numAtt + 1, getString(R.string.going)));


                        Intent intent = new Intent(EventOfferActivity.this, AddAttendancesActivity.class);
                        intent.putExtra(INTENT_MESSAGE, event);
                        startActivity(intent);
                    }else if(response.equals("0")){
                        //err_msg
                        Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
                    }else{

                        //change attendance: the response describes the other attended event, separated by '|'

                        String[] splitItems =  response.split("\\|");

                        // Field 2 of the reply is the other event's id and field 4 its name, so
                        // "x|x|17|x|Name" gives id 17 and the name Name. The id waits in
                        // _unattendEventId until the user answers the dialog.
                        _unattendEventId = Integer.parseInt(splitItems[2]);
                        String eventName = splitItems[4];


                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogs);
                        builder.setMessage(String.format("%s. %s %s %s", getString(R.string.other_club_event), getString(R.string.other_club_event_msg1), eventName, getString(R.string.other_club_event_msg2)))
                                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                    // Yes sends the switch request through requestUnattend(int).
                                    // No only closes the dialog and leaves attendance unchanged.
                                    public void onClick(DialogInterface dialog, int which) {
                                        //attend to second event
                                        requestUnattend(_unattendEventId);
                                    }
                                }).show();

                    }
                }else if(type == UNATTEND){
                    if(response.equals("1")){
                        Unattend(this);
                    }else{
                        Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
                    }
                }else if(type == CHANGE_ATTENDANCE){
                    if(response.equals("1")){
                        // On a successful switch, the other event cached in Settings is marked not
                        // attending and this one attending, and then the user is sent on to
                        // AddAttendancesActivity.
                        Event e = Settings.getEventById(_unattendEventId);
                        e.setIsAttending("0");

                        lblAttend.setText(R.string.button_unattend);
                        event.setIsAttending("1");

                        Intent intent = new Intent(EventOfferActivity.this, AddAttendancesActivity.class);
                        intent.putExtra(INTENT_MESSAGE, event);
                        startActivity(intent);
                    }else{
                        Helper.createSnackbar(this, getString(R.string.club_request_error), Snackbar.LENGTH_SHORT).show();
                    }
                }else if(type == GET_OFFERS){
                    // An exact "[]" reply hides the titles and shows the no-offers notice. Any
                    // other reply must be an array whose elements have string id, from, to, pcs,
                    // boys and girls fields.
                    if(!response.equals("[]")) {


                        JSONArray jArray = new JSONArray(response);
                        Log.i(TAG, "jArray: " + jArray.toString());
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json = jArray.getJSONObject(i);
                            Log.i(TAG, "JSON: " + json.toString());
                            ClubOffer co = new ClubOffer();

                            co.setId(json.getString("id"));
                            co.setFrom(json.getString("from"));
                            co.setTo(json.getString("to"));
                            co.setPcs(json.getString("pcs"));
                            co.setBoys(json.getString("boys"));
                            co.setGirls(json.getString("girls"));


                            // Adding at index i into a list that starts empty is the same as
                            // appending.
                            _listClubOffers.add(i, co);
                        }
                        if(_listClubOffers.size() == 0){
                            _rltNoOffers.setVisibility(View.VISIBLE);
                            txtMoreInfoVip.setVisibility(View.GONE);
                        }else{
                            LayoutInflater mInflater = getLayoutInflater();
                            // Offer rows go into container positions 1 to n, so whatever child
                            // sits at position 0 stays first and the offers keep their reply
                            // order.
                            for(int i = 1; i < _listClubOffers.size()+1; i++ ){
                                ClubOffer cOffer = _listClubOffers.get(i-1);
                                View v = mInflater.inflate(R.layout.offer_item, _linPromosContainer, false);
                                TextView txtFrom = (TextView)v.findViewById(R.id.lblOfferFromTo);
                                TextView txtPcs = (TextView) v.findViewById(R.id.lblOfferPcs);
                                TextView txtBoys = (TextView) v.findViewById(R.id.lblOfferBoys);
                                TextView txtGirls = (TextView) v.findViewById(R.id.lblOfferGirls);

                                txtFrom.setText(cOffer.getFromTo());
                                txtPcs.setText(cOffer.getPcs());
                                txtBoys.setText(cOffer.getBoys());
                                txtGirls.setText(cOffer.getGirls());

                                _linPromosContainer.addView(v, i);
                            }
                            _rltNoOffers.setVisibility(View.GONE);
                            txtMoreInfoVip.setVisibility(View.VISIBLE);

                        }
                        // For a reply other than "[]" the titles show and the no-offers notice is
                        // hidden. This overrides the visibility set just above when the array
                        // turned out to have no elements.
                        _linTitles.setVisibility(View.VISIBLE);
                        _rltNoOffers.setVisibility(View.GONE);
                    }else{
                        _linTitles.setVisibility(View.GONE);
                        _rltNoOffers.setVisibility(View.VISIBLE);
                        txtMoreInfoVip.setVisibility(View.VISIBLE);
                    }
                    // The loading indicator is hidden once the offers reply is handled, whatever
                    // it contained.
                    findViewById(R.id.progressBar5).setVisibility(View.GONE);



                }
            }
        }




    }

    /**
     * Keeps the pay button in step with the cart. A positive total shows the buy text with the
     * amount, enables the button and expands it if hidden. A zero or negative total disables it
     * and collapses it if visible.
     */
    private void HandleBuyButton(){
        if(_totalSum > 0){
            // Formats the total with two decimals, then replaces every '.' in the whole string
            // with ','. For example, 12.5 shows as 12,50€ after the buy text, and any dot inside
            // the buy text changes too.
            _btnPay.setText(String.format(getString(R.string.buy) + " %.2f€", _totalSum).replace('.', ','));
            _btnPay.setEnabled(true);

            if(_btnPay.getVisibility() == View.GONE) {
                // expand returns true, so a scroll to the bottom is posted to the scroll view.
                // Posting lets the pending layout run first, which brings the newly shown button
                // into view.
                boolean exp = expand(_btnPay);
                Log.d(TAG, "exp: " + exp);
                if(exp) {
                    final ScrollView scrollMain = (ScrollView) findViewById(R.id.scrollMain);
                    scrollMain.post(new Runnable() {
                        public void run() {
                            scrollMain.fullScroll(ScrollView.FOCUS_DOWN);
                            scrollMain.scrollTo(0, scrollMain.getBottom());

                        }
                    });
                }
            }
        }else{
            _btnPay.setText(R.string.buy);
            _btnPay.setEnabled(false);
            if(_btnPay.getVisibility() == View.VISIBLE) {
                collapse(_btnPay);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop service when done
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }


}

/*
 * Edits the club-event filters held by Settings. There are three switches (offers, attending, VIP)
 * and four single-thumb seek bars (minimum discount, maximum drink price, maximum bottle price,
 * maximum distance), each keyed by one of the TYPE_ constants. BindControls loads every stored
 * value into its control and wires listeners that keep each label in step with its bar while
 * dragging. The offers switch also fades a panel and enables or disables the three price and
 * discount bars. Leaving by either title button or by Back runs SaveFilters, which writes every
 * control back under the same key and then broadcasts a refresh request.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import si.peltatra.feelink.controls.other.MyTextView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.rangeseekbar.RangeSeekBar;
import si.peltatra.feelink.lib.Settings;

public class ClubFilterActivity extends FragmentActivity {
    /**
     * Keys for Settings.GetFilterValue and Settings.SaveFilter. Each filter is read and written
     * under the same constant, so both calls must keep using it for the stored value to
     * round-trip.
     */
    public static final int TYPE_MIN_DISCOUNT = 20;
    public static final int TYPE_MAX_DRINK_PRICE = 21;
    public static final int TYPE_MAX_BOTTLE_PRICE = 22;
    public static final int TYPE_MAX_DISTANCE = 23;
    public final static int TYPE_SHOW_OFFERS = 24;
    public final static int TYPE_SHOW_ATTENDING = 25;
    public final static int TYPE_SHOW_VIP = 26;

    private TitleBar _titleBar;
    private ScrollView mainView;

    /**
     * Distance unit text from Settings. It is appended after a space to the distance label, so a
     * stored distance of 10 shows as 10, a space, then the unit.
     */
    private String _metricU;

    private SwitchCompat toggleBtnShowOffers;
    private SwitchCompat toggleBtnShowVIP;
    private SwitchCompat toggleBtnShowAttending;

    private MyTextView _lblMinDiscount;
    private RangeSeekBar _rsbMinDiscount;

    private MyTextView _lblMaxDrinkPrice;
    private RangeSeekBar _rsbMaxDrinkPrice;

    private MyTextView _lblMaxBottlePrice;
    private RangeSeekBar _rsbMaxBotlePrice;

    private MyTextView _lblMaxDistance;
    private RangeSeekBar _rsbMaxDistance;

    private Activity _activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_filter);

        _activity = this;
        // Read once here. BindControls uses it both for the initial label and inside the drag
        // listener.
        _metricU = Settings.GetMetricUnit(this);

        BindControls();
    }

    private void BindControls() {
        mainView = (ScrollView) findViewById(R.id.linearMain);

        _titleBar = (TitleBar) findViewById(R.id.titleBarClubFilter);
        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View view, int buttonType) {
                // Both buttons save, close and slide the screen down in the same way. Neither goes
                // through onBackPressed, so SaveFilters runs once per exit.
                if (buttonType == TitleBar.BUTTON_LEFT) {
                    SaveFilters();
                    finish();
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
                } else if (buttonType == TitleBar.BUTTON_RIGHT) {
                    SaveFilters();
                    finish();
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
                }
            }
        });
        _titleBar.setBadgeVisible(false);

        toggleBtnShowOffers = (SwitchCompat) findViewById(R.id.toggleClubFilterOffer);
        // Switch values are stored as the text "true" or "false". Boolean.parseBoolean treats any
        // other stored text, null included, as false.
        toggleBtnShowOffers.setChecked(Boolean.parseBoolean(Settings.GetFilterValue(TYPE_SHOW_OFFERS)));
        // The fade is set here, the seek bars' enabled state once they are found below.
        if(toggleBtnShowOffers.isChecked())
            findViewById(R.id.rltToDisable).setAlpha(1);
        else
            findViewById(R.id.rltToDisable).setAlpha((float) 0.5);
        toggleBtnShowAttending = (SwitchCompat) findViewById(R.id.toggleClubFilterAttending);
        toggleBtnShowAttending.setChecked(Boolean.parseBoolean(Settings.GetFilterValue(TYPE_SHOW_ATTENDING)));
        toggleBtnShowVIP = (SwitchCompat) findViewById(R.id.toggleClubFilterVIP);
        toggleBtnShowVIP.setChecked(Boolean.parseBoolean(Settings.GetFilterValue(TYPE_SHOW_VIP)));

        _rsbMinDiscount = (RangeSeekBar) findViewById(R.id.rsbClubFilterMinDiscount);
        _lblMinDiscount = (MyTextView) findViewById(R.id.lblClubFilterMinDiscount);

        _rsbMaxDrinkPrice = (RangeSeekBar) findViewById(R.id.rsbClubFilterMaxDrinkPrice);
        _lblMaxDrinkPrice = (MyTextView) findViewById(R.id.lblClubFilterMaxDrinkPrice);

        _rsbMaxBotlePrice = (RangeSeekBar) findViewById(R.id.rsbClubFilterMaxBottlePrice);
        _lblMaxBottlePrice = (MyTextView) findViewById(R.id.lblClubFilterMaxBottlePrice);

        _rsbMaxDistance = (RangeSeekBar) findViewById(R.id.rsbClubFilterDistance);
        _lblMaxDistance = (MyTextView) findViewById(R.id.lblClubFilterMaxDistance);

        // Only these three bars follow the offers switch; the distance bar stays enabled either
        // way.
        _rsbMinDiscount.setEnabled(toggleBtnShowOffers.isChecked());
        _rsbMaxDrinkPrice.setEnabled(toggleBtnShowOffers.isChecked());
        _rsbMaxBotlePrice.setEnabled(toggleBtnShowOffers.isChecked());

        // Repeats the initial setup above on every toggle: full opacity and enabled bars when on,
        // half opacity and disabled bars when off.
        toggleBtnShowOffers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    findViewById(R.id.rltToDisable).setAlpha(1);
                    _rsbMinDiscount.setEnabled(true);
                    _rsbMaxDrinkPrice.setEnabled(true);
                    _rsbMaxBotlePrice.setEnabled(true);
                }
                else {
                    findViewById(R.id.rltToDisable).setAlpha((float) 0.5);
                    _rsbMinDiscount.setEnabled(false);
                    _rsbMaxDrinkPrice.setEnabled(false);
                    _rsbMaxBotlePrice.setEnabled(false);
                }
            }
        });

        // MIN DISCOUNT
        _lblMinDiscount.setText(Settings.GetFilterValue(TYPE_MIN_DISCOUNT)+"%");

        // Each bar uses only its max thumb as the filter value. Integer.parseInt throws
        // NumberFormatException if the stored text is not a whole number, so SaveFilters must keep
        // writing plain integer text.
        _rsbMinDiscount.setSelectedMaxValue(Integer.parseInt(Settings.GetFilterValue(TYPE_MIN_DISCOUNT)));
        // Notifying while dragging makes the label track the thumb live, not only when the thumb
        // is released.
        _rsbMinDiscount.setNotifyWhileDragging(true);
        _rsbMinDiscount.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // maxValue is the max thumb's position, so dragging it to 35 shows "35%".
                _lblMinDiscount.setText(maxValue + "%");
            }
        });

        // MAX DRINK PRICE
        _lblMaxDrinkPrice.setText(Settings.GetFilterValue(TYPE_MAX_DRINK_PRICE) + "€");

        // Same load pattern as the discount bar; the stored text must be a whole number of euros.
        _rsbMaxDrinkPrice.setSelectedMaxValue(Integer.parseInt(Settings.GetFilterValue(TYPE_MAX_DRINK_PRICE)));
        _rsbMaxDrinkPrice.setNotifyWhileDragging(true);
        _rsbMaxDrinkPrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblMaxDrinkPrice.setText(maxValue + "€");
            }
        });

        // MAX BOTTLE PRICE
        _lblMaxBottlePrice.setText(Settings.GetFilterValue(TYPE_MAX_BOTTLE_PRICE) + "€");

        _rsbMaxBotlePrice.setSelectedMaxValue(Integer.parseInt(Settings.GetFilterValue(TYPE_MAX_BOTTLE_PRICE)));
        _rsbMaxBotlePrice.setNotifyWhileDragging(true);
        _rsbMaxBotlePrice.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblMaxBottlePrice.setText(maxValue + "€");
            }
        });

        // MAX DISTANCE
        _lblMaxDistance.setText(Settings.GetFilterValue(TYPE_MAX_DISTANCE) + " " + _metricU);

        // The distance bar is loaded the same way but, unlike the three bars above, is never
        // disabled.
        _rsbMaxDistance.setSelectedMaxValue(Integer.parseInt(Settings.GetFilterValue(TYPE_MAX_DISTANCE)));
        _rsbMaxDistance.setNotifyWhileDragging(true);
        _rsbMaxDistance.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // Uses the unit read in onCreate, so a unit change in Settings only shows after
                // this screen is reopened.
                _lblMaxDistance.setText(maxValue + " " + _metricU);
            }
        });
    }

    /**
     * The max thumb of each bar and each switch ("true"/"false") are saved first. The broadcast
     * goes out after that, so receivers of "si.peltatra.feelink.refreshClubEvents" read the new
     * values.
     */
    private void SaveFilters(){
        // Writes the text form of each max thumb, which is the same text BindControls parses back
        // on the next visit.
        Settings.SaveFilter(TYPE_MIN_DISCOUNT, _rsbMinDiscount.getSelectedMaxValue().toString());
        Settings.SaveFilter(TYPE_MAX_DRINK_PRICE, _rsbMaxDrinkPrice.getSelectedMaxValue().toString());
        Settings.SaveFilter(TYPE_MAX_BOTTLE_PRICE, _rsbMaxBotlePrice.getSelectedMaxValue().toString());
        Settings.SaveFilter(TYPE_MAX_DISTANCE, _rsbMaxDistance.getSelectedMaxValue().toString());
        Settings.SaveFilter(TYPE_SHOW_OFFERS, String.valueOf(toggleBtnShowOffers.isChecked()));
        Settings.SaveFilter(TYPE_SHOW_ATTENDING,String.valueOf(toggleBtnShowAttending.isChecked()));
        Settings.SaveFilter(TYPE_SHOW_VIP,String.valueOf(toggleBtnShowVIP.isChecked()));

        // The broadcast goes out on every save, even when nothing changed. Its extras carry
        // "refreshClubEvents" under the key "action_3".
        Intent i = new Intent("si.peltatra.feelink.refreshClubEvents");
        Bundle extras = new Bundle();
        extras.putString("action_3", "refreshClubEvents");
        i.putExtras(extras);
        sendBroadcast(i);
    }

    @Override
    public void onBackPressed() {
        // Saving before super.onBackPressed keeps Back from discarding edits. The title buttons
        // save in the same way before calling finish.
        SaveFilters();
        super.onBackPressed();
    }
}

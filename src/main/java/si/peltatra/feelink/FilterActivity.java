/*
 * Lets the user edit the person-search filters stored as strings in Settings: age, height, weight
 * and distance ranges plus an online-only switch. BindControls reads each saved value, parses it
 * into range seek bar positions and keeps a label in sync while a bar is dragged. The done button
 * runs SaveFilters, which writes the bars back in the same text formats and broadcasts
 * refreshNearby so listening screens reload. The back button closes without saving.
 */
package si.peltatra.feelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ScrollView;

import si.peltatra.feelink.controls.other.MyTextView;
import si.peltatra.feelink.controls.other.TitleBar;
import si.peltatra.feelink.controls.rangeseekbar.RangeSeekBar;
import si.peltatra.feelink.lib.Settings;

public class FilterActivity extends FragmentActivity {
    /**
     * Keys for Settings.GetFilterValue and SaveFilter. This screen reads and writes TYPE_AGE_1,
     * TYPE_HEIGHT_1, TYPE_WEIGHT_1, TYPE_DISTANCE and TYPE_SHOW_ONLINE, and each range key holds
     * both ends in one string.
     */
    public static final int TYPE_GENDER = 0;
    public static final int TYPE_AGE_1 = 1;
    public static final int TYPE_AGE_2 = 2;
    public static final int TYPE_HEIGHT_1 = 3;
    public static final int TYPE_HEIGHT_2 = 4;
    public static final int TYPE_WEIGHT_1 = 5;
    public static final int TYPE_WEIGHT_2 = 6;
    public static final int TYPE_DISTANCE = 7;
    public static final int TYPE_INTERESTED = 8;
    public static final int TYPE_SHOW_ONLINE = 9;

    private ScrollView mainView;

    private MyTextView _lblAge;
    private MyTextView _lblHeight;
    private MyTextView _lblWeight;
    private MyTextView _lblDistance;

    private RangeSeekBar _rsbAge;
    private RangeSeekBar _rsbHeight;
    private RangeSeekBar _rsbWeight;
    private RangeSeekBar _rsbDistance;

    private TitleBar _titleBar;

    private Activity _activity;

    private String _metricU;

    private String TAG = this.getClass().getSimpleName();

    private SwitchCompat toggleBtnShowOnline;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        _activity = this;

        // Get metric unit kilometer/mile
        _metricU = Settings.GetMetricUnit(this);

        BindControls();
    }

    private void BindControls() {
        mainView = (ScrollView) findViewById(R.id.linearMain);

        _titleBar = (TitleBar)findViewById(R.id.titleBarFilter);
        _titleBar.setLeftButtonText("");
        _titleBar.setLeftButtonLeftDrawable(R.drawable.back_selector);
        _titleBar.setRightButtonText("");
        _titleBar.setRightButtonRightDrawable(R.drawable.done_selector);
        _titleBar.setCustomClickListener(new TitleBar.ButtonClickedListener() {
            @Override
            public void onCustomClick(View v, int sectionId) {
                // 0 = left (back) button, 1 = right (done) button
                if (sectionId == TitleBar.BUTTON_LEFT) {
                    // Back closes without calling SaveFilters, so any edits are dropped. Both
                    // buttons slide the screen down, mirroring the slide-up used when
                    // FavouritesActivity opens it.
                    finish();
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
                } else if (sectionId == TitleBar.BUTTON_RIGHT) {
                    SaveFilters();
                    finish();
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
                }
            }
        });
        _titleBar.setBadgeVisible(false);

        toggleBtnShowOnline = (SwitchCompat) findViewById(R.id.toggleFilterOnline);
        // The stored flag is text, and only "true" in any letter case turns the switch on;
        // anything else leaves it off.
        toggleBtnShowOnline.setChecked(Boolean.parseBoolean(Settings.GetFilterValue(FilterActivity.TYPE_SHOW_ONLINE)));

        //Age
        _rsbAge = (RangeSeekBar)findViewById(R.id.rsbFilterAge);
        _lblAge = (MyTextView) findViewById(R.id.lblFilterAge);

        //Height
        _rsbHeight = (RangeSeekBar)findViewById(R.id.rsbFilterHeight);
        _lblHeight = (MyTextView) findViewById(R.id.lblFilterHeight);

        //Weight
        _rsbWeight = (RangeSeekBar)findViewById(R.id.rsbFilterWeight);
        _lblWeight = (MyTextView) findViewById(R.id.lblFilterWeight);

        //Distance
        _rsbDistance = (RangeSeekBar)findViewById(R.id.rsbFilterDistance);
        _lblDistance = (MyTextView) findViewById(R.id.lblFilterDistance);

        // Read and load saved filters:
        String[] tmp = Settings.GetFilterValue(TYPE_AGE_1).split("-");
        _lblAge.setText(Settings.GetFilterValue(TYPE_AGE_1));
        _rsbAge.setSelectedMinValue(Integer.parseInt(tmp[0]));
        _rsbAge.setSelectedMaxValue(Integer.parseInt(tmp[1]));
        _rsbAge.setNotifyWhileDragging(true);
        _rsbAge.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblAge.setText(minValue + "-" + maxValue);
            }
        });

        tmp = Settings.GetFilterValue(TYPE_HEIGHT_1).split("-");
        _lblHeight.setText(Settings.GetFilterValue(TYPE_HEIGHT_1));
        // Height carries a unit, so non-digits are stripped from each half: "150-200 cm" splits
        // into "150" and "200 cm", giving 150 and 200.
        _rsbHeight.setSelectedMinValue(Integer.parseInt(tmp[0].replaceAll("[\\D]", "")));
        _rsbHeight.setSelectedMaxValue(Integer.parseInt(tmp[1].replaceAll("[\\D]", "")));
        _rsbHeight.setNotifyWhileDragging(true);
        _rsbHeight.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblHeight.setText(minValue + "-" + maxValue +" cm");
            }
        });

        tmp = Settings.GetFilterValue(TYPE_WEIGHT_1).split("-");
        _lblWeight.setText(Settings.GetFilterValue(TYPE_WEIGHT_1));
        // Weight is stripped the same way as height, e.g. "50-90 kg" gives 50 and 90.
        _rsbWeight.setSelectedMinValue(Integer.parseInt(tmp[0].replaceAll("[\\D]", "")));
        _rsbWeight.setSelectedMaxValue(Integer.parseInt(tmp[1].replaceAll("[\\D]", "")));
        _rsbWeight.setNotifyWhileDragging(true);
        _rsbWeight.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblWeight.setText(minValue + "-" + maxValue +" kg");
            }
        });

        _lblDistance.setText(Settings.GetFilterValue(TYPE_DISTANCE) + " " + _metricU);
        // Distance is a single stored value, so the lower thumb is fixed at 1 and only the upper
        // one comes from settings. The label below shows just the upper value with the unit.
        _rsbDistance.setSelectedMinValue(1);
        _rsbDistance.setSelectedMaxValue(Integer.parseInt(Settings.GetFilterValue(TYPE_DISTANCE).replaceAll("[\\D]", "")));
        _rsbDistance.setNotifyWhileDragging(true);
        _rsbDistance.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                _lblDistance.setText(maxValue + " " + _metricU);
            }
        });
    }

    /**
     * Writes each bar back in the format BindControls parses, e.g. age 18 to 35 as "18-35" and
     * height 150 to 200 as "150-200 cm", so the next visit restores the same positions.
     */
    private void SaveFilters() {
        //Save age
        int min = _rsbAge.getSelectedMinValue();
        int max = _rsbAge.getSelectedMaxValue();
        String age = Integer.toString(min) + "-" + Integer.toString(max);
        Settings.SaveFilter(TYPE_AGE_1, age);

        //Save height
        min = _rsbHeight.getSelectedMinValue();
        max = _rsbHeight.getSelectedMaxValue();
        String height = Integer.toString(min) + "-" + Integer.toString(max) + " cm";
        Settings.SaveFilter(TYPE_HEIGHT_1, height);

        //Save weight
        min = _rsbWeight.getSelectedMinValue();
        max = _rsbWeight.getSelectedMaxValue();
        String weight = Integer.toString(min) + "-" + Integer.toString(max) + " kg";
        Settings.SaveFilter(TYPE_WEIGHT_1, weight);

        //Save distance
        int distance = _rsbDistance.getSelectedMaxValue();
        // Only the upper distance value is saved, matching the single-value read in BindControls.
        Settings.SaveFilter(TYPE_DISTANCE, Integer.toString(distance));

        //Save show online
        Settings.SaveFilter(FilterActivity.TYPE_SHOW_ONLINE, String.valueOf(toggleBtnShowOnline.isChecked()));

        //Send refresh message
        Intent i = new Intent("si.peltatra.feelink.refreshNearby");

        // FavouritesActivity's receiver matches this intent by its action string and then checks
        // the "action" extra; it does not read "action_2".
        Bundle b = new Bundle();
        b.putString("action", "refreshNearby");
        b.putString("action_2", "refreshPlayView");
        i.putExtras(b);
        sendBroadcast(i);
    }
}

package com.galtatec.calibration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * This fragment configures the device's channels using the ChannelConfig class.
 */
public class Dt233ConfigFragment extends Fragment {
    /**
     * Defines a suppress listeners flag.
     *
     * @post Signals that certain checked listeners should be suppressed.
     */
    private static boolean suppressListeners = false;

    /**
     * Defines a refreshing flag.
     *
     * @post Signals that views are refreshing and that changes should not be
     * written to the device.
     */
    private static boolean refreshing = false;

    /**
     * Defines a ConnectionManager, which allows this application to
     * access and set device configuration settings.
     *
     * @post Creates a ConnectionManager.
     */
    @SuppressWarnings("StaticFieldLeak")
    private ConnectionManager connectionManager;

    /**
     * Defines an instance of ChannelConfig, a class which is used to
     * load, save, and scale the configuration of the device.
     *
     * @post Instantiates ChannelConfig.
     */
    private static final ChannelConfig configurator = new ChannelConfig();

    /**
     * Defines a hardware Mode selection (operating mode).
     *
     * @post Stores a byte representing a hardware configuration mode.
     */
    private byte opMode;

    /**
     * Defines a channel type selection for input 1.
     *
     * @post Stores a byte representing an input signal type.
     */
    private byte inputType;

    /**
     * Defines a channel type selection for input 2.
     *
     * @post Stores a byte representing an input signal type.
     */
    private byte inputType2;

    /**
     * Defines a filter level selection for input 1 (channel 1).
     *
     * @post Stores a byte representing a signal filter "level".
     */
    private byte filterLevel = 0;

    /**
     * Defines a break direction selection for channel 1 (input 1).
     *
     * @post Stores a byte representing a break direction option.
     */
    private byte breakDirection = 0;

    /**
     * Defines a filter level selection for input 2 (channel 2).
     *
     * @post Stores a byte representing a signal filter "level".
     */
    private byte filterLevel2 = 0;

    /**
     * Defines a break direction selection for channel 2 (input 2).
     *
     * @post Stores a byte representing a break direction option.
     */
    private byte breakDirection2 = 0;

    /**
     * Defines a temperature unit selection.
     *
     * @post Stores a byte representing a temperature unit.
     */
    private byte temperatureUnit = 1;

    /**
     * Defines the zero-scale range end-point (low) value for channel 1.
     *
     * @post Stores the low-end-point range for channel 1.
     */
    private float scaleLow = -210.0f;

    /**
     * Defines the full-scale range end-point (high) value for channel 1.
     *
     * @post Stores the high-end-point range for channel 1.
     */
    private float scaleHigh = 760.0f;

    /**
     * Defines the zero-scale range end-point (low) value for channel 2.
     *
     * @post Stores the low-end-point range for channel 2.
     */
    private float scaleLow2 = -210.0f;

    /**
     * Defines the full-scale range end-point (high) value for channel 2.
     *
     * @post Stores the high-end-point range for channel 2.
     */
    private float scaleHigh2 = 760.0f;

    /**
     * Defines the zero-scale range end-point (low) value for the analog output
     * start.
     *
     * @post Stores the starting output range for channel 1.
     */
    private float scaleOutLow;

    /**
     * Defines the zero-scale range end-point (low) value for the analog output
     * start.
     *
     * @post Stores the starting output range for channel 2.
     */
    private float scaleOutLow2;

    /**
     * Defines the full-scale range end-point (high) value for the analog
     * output end value.
     *
     * @post Stores the end output range for channel 1.
     */
    private float scaleOutHigh;

    /**
     * Defines the full-scale range end-point (high) value for the analog
     * output end value.
     *
     * @post Stores the end output range for channel 2.
     */
    private float scaleOutHigh2;

    /**
     * Defines the minimum analog output threshold.
     *
     * @post Stores the minimum threshold for channel 1.
     */
    private float outMin1;

    /**
     * Defines the maximum analog output threshold.
     *
     * @post Stores the maximum threshold for channel 1.
     */
    private float outMax1;

    /**
     * Defines the minimum analog output threshold.
     *
     * @post Stores the minimum threshold for channel 2.
     */
    private float outMin2;

    /**
     * Defines the maximum analog output threshold.
     *
     * @post Stores the maximum threshold for channel 2.
     */
    private float outMax2;

    /**
     * Defines the lowest allowed output threshold for channel 1.
     */
    private float minAllowed1;

    /**
     * Defines the highest allowed output threshold for channel 1.
     */
    private float maxAllowed1;

    /**
     * Defines the lowest allowed output threshold for channel 2.
     */
    private float minAllowed2;

    /**
     * Defines the highest allowed output threshold for channel 2.
     */
    private float maxAllowed2;

    /**
     * Defines a text field for the entry of the input 1 zero-scale value.
     *
     * @post Defines an input label for the zero-scale value.
     */
    private EditText inputZeroLabel;

    /**
     * Defines a text field for the entry of the input 1 full-scale value.
     *
     * @post Defines an input label for the full-scale value.
     */
    private EditText inputFullLabel;

    /**
     * Defines a text field for the entry of the input 2 zero-scale value.
     *
     * @post Defines an input label for the zero-scale value.
     */
    private EditText inputZeroLabel2;

    /**
     * Defines a text field for the entry of the input 2 full-scale value.
     *
     * @post Defines an input label for the full-scale value.
     */
    private EditText inputFullLabel2;

    /**
     * Defines a text field for the entry of the output 1 zero-scale current.
     *
     * @post Defines an input label for the zero-scale current.
     */
    private EditText outputZeroLabel;

    /**
     * Defines a text field for the entry of the output 1 full-scale current.
     *
     * @post Defines an input label for the full-scale current.
     */
    private EditText outputFullLabel;

    /**
     * Defines a text field for the entry of a minimum out limit threshold.
     *
     * @post Defines an input label for the minimum out limit threshold.
     */
    private EditText outputMin1Label;

    /**
     * Defines a text field for the entry of a maximum out limit threshold.
     *
     * @post Defines an input label for the maximum out limit threshold.
     */
    private EditText outputMax1Label;

    /**
     * Defines a text field for the entry of a minimum out limit threshold.
     *
     * @post Defines an input label for the minimum out limit threshold.
     */
    private EditText outputMin2Label;

    /**
     * Defines a text field for the entry of a maximum out limit threshold.
     *
     * @post Defines an input label for the maximum out limit threshold.
     */
    private EditText outputMax2Label;

    /**
     * Defines a text field for the entry of the output 2 zero-scale current.
     *
     * @post Defines an input label for the zero-scale current.
     */
    private EditText outputZeroLabel2;

    /**
     * Defines a text field for the entry of the output 2 full-scale current.
     *
     * @post Defines an input label for the full-scale current.
     */
    private EditText outputFullLabel2;

    /**
     * Defines short to hold the out limits enable bitfield.
     *
     * @post Holds the enable out limits bitfield.
     */
    private short enabledOutLimits;

    /**
     * Defines a boolean representing the CH1 Min Limit switch's state.
     *
     * @post Holds a boolean.
     */
    private boolean ch1MinLimitOn;

    /**
     * Defines a boolean representing the CH2 Min Limit switch's state.
     *
     * @post Holds a boolean.
     */
    private boolean ch2MinLimitOn;

    /**
     * Defines a boolean representing the CH1 Max Limit switch's state.
     *
     * @post Holds a boolean.
     */
    private boolean ch1MaxLimitOn;

    /**
     * Defines a boolean representing the CH2 Max Limit switch's state.
     *
     * @post Holds a boolean.
     */
    private boolean ch2MaxLimitOn;

    /**
     * Defines a Switch object representing the CH1 Min Limit Switch view.
     *
     * @post Holds the CH1 Min Limit view.
     */
    private Switch ch1MinLimitSwitch;

    /**
     * Defines a Switch object representing the CH1 Max Limit Switch view.
     *
     * @post Holds the CH1 Max Limit view.
     */
    private Switch ch1MaxLimitSwitch;

    /**
     * Defines a Switch object representing the CH2 Min Limit Switch view.
     *
     * @post Holds the CH2 Min Limit view.
     */
    private Switch ch2MinLimitSwitch;

    /**
     * Defines a Switch object representing the CH2 Max Limit Switch view.
     *
     * @post Holds the CH2 Max Limit view.
     */
    private Switch ch2MaxLimitSwitch;

    /**
     * Defines a Switch object representing the NAMUR Switch view.
     *
     * @post Holds the Set NAMUR view.
     */
    private Switch namurSwitch;

    /**
     * Defines an array for the option names of the current selection list.
     *
     * @post Initializes a string array for option selection.
     */
    private String[] unitNames;

    /**
     * Called when the Fragment is ready to instantiate its user interface view.
     *
     * @param inflater           A LayoutInflater object that can be used to
     *                           inflate views in this app.
     * @param container          A ViewGroup object that is the parent view
     *                           that
     *                           this fragment's UI should be attached to. The
     *                           fragment should not add the view itself, but
     *                           this can be used to generate the LayoutParams
     *                           of the view.
     * @param savedInstanceState A Bundle object reference to the fragment's
     *                           previously saved state.
     * @return A View, namely the root of the fragment's layout.
     * @post This view is the parent of all views in the fragment hierarchy.
     * @invariant This instance's ConnectionManager before this function was
     * called must be non-null.
     * @checks Sets up listeners for each view, leads to the acquisition of the
     * inflated view hierarchy.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_dt233_config,
                container, false);

        // Fields and labels are filled before any listener exists, and updateRanges then registers
        // the validators with bounds from the loaded settings.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(root);
            updateRanges(root);
        }

        View opModeButton = root.findViewById(R.id.OpMode_Button);
        opModeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event first clears focus from the fields, so a pending edit is
                // stored before the list opens. The list is launched only on a release inside the
                // view.
                if (handleTouchHighlight(v, event)) {
                    // performClick is called by hand because this listener consumes the event, so
                    // no click would be reported otherwise.
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);
                    // SelectedItem carries the current index so the list can mark it. The request
                    // code must match the branch in onActivityResult(int, int, Intent) that stores the result; 6
                    // is op mode.
                    intent.putExtra("SelectedItem", (int) opMode);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 6);
                    // The slide transition is set right after startActivityForResult so it
                    // replaces the default one.
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                // Returning true consumes the whole gesture, which lets the later ACTION_UP reach
                // this listener.
                return true;
            }
        });

        View inputTypeButton =
                root.findViewById(R.id.Input_Type_Button);
        inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_SPx33);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 stores channel 1's input type.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        View inputFilterButton =
                root.findViewById(R.id.Input_Filter_Button);
        inputFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 stores channel 1's filter level.
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        RelativeLayout input2TypeButton =
                root.findViewById(R.id.Input2_Type_Button);
        input2TypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_SPx33);
                    intent.putExtra("SelectedItem", (int) inputType2);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 3 stores channel 2's input type. It offers the same list as
                    // channel 1.
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        RelativeLayout input2FilterButton =
                root.findViewById(R.id.Input2_Filter_Button);
        input2FilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel2);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 4 stores channel 2's filter level.
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        View outputBreakButton =
                root.findViewById(R.id.Output_Break_Button);
        outputBreakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId",
                            R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    // Request code 2 stores channel 1's break direction.
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        View output2BreakButton =
                root.findViewById(R.id.Output_Break2_Button);
        output2BreakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId",
                            R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection2);
                    intent.putExtra("Header", "Break Direction Options");
                    // Request code 5 stores channel 2's break direction.
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });

        View channelUnitButton =
                root.findViewById(R.id.Unit_Button);
        channelUnitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();                   // Accessibility

                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId",
                            R.array.Temp_Units_TTx33);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    // Request code 7 stores the temperature unit, which also converts the current
                    // scale values.
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);

                }
                return true;
            }
        });


        // The switch listeners are attached only after the first updateViews above, so its
        // setChecked calls reach none of them. Later refreshes rely on suppressListeners instead.
        namurSwitch = root.findViewById(R.id.SetNamur_Check);
        namurSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Responds to changes in the NAMUR switch.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // The bitfield is re-read from deviceProperties rather than taken from
                            // the cached field, so bits changed elsewhere since the last refresh
                            // are kept. 0x3f sets the NAMUR bit 0x10 together with the four limit
                            // bits 0x01 to 0x08, and also 0x20. The compound assignment narrows
                            // the result back to short.
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");

                            // Add bits to enabled out limits value.
                            enabledOutLimits |= 0x3f;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            // NAMUR turns all four limits on and sets them to 3.7 and 20.7 mA.
                            // updateViews reapplies the same values for as long as bit 0x10 stays
                            // set.
                            ch1MinLimitOn = true;
                            ch1MaxLimitOn = true;
                            ch2MinLimitOn = true;
                            ch2MaxLimitOn = true;

                            outMin1 = 3.7f;
                            outMax1 = 20.7f;
                            outMin2 = 3.7f;
                            outMax2 = 20.7f;

                            connectionManager.deviceProperties
                                    .put("OUT_MIN_1", outMin1);
                            connectionManager.deviceProperties
                                    .put("OUT_MAX_1", outMax1);
                            connectionManager.deviceProperties
                                    .put("OUT_MIN_2", outMin2);
                            connectionManager.deviceProperties
                                    .put("OUT_MAX_2", outMax2);

                        } else {
                            // Turning NAMUR off clears only bit 0x10 through 0xffef. The four
                            // limit bits and the 3.7 and 20.7 mA values remain until they are
                            // changed separately.
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");
                            // Remove bits to enabled out limits value.
                            enabledOutLimits &= 0xffef;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);
                        }

                        // The change is written to the device at once, independent of the Write
                        // button. suppressListeners gates only the view refresh below.
                        configurator.saveConfig();

                        // This uses the root inflated in this call, whereas the limit switch
                        // listeners look up the view through getView().
                        if (!suppressListeners) {
                            // Update the current view to represent the
                            // new configuration.
                            updateViews(root);

                        }
                    }
                }
        );

        ch1MinLimitSwitch = root.findViewById(R.id.Ch1_Min_Limit);
        ch1MinLimitSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Responds to changes in the enabled output limits switch.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Bit 0x01 is the channel 1 minimum limit, and 0xfffe clears only that
                        // bit. The compound assignment narrows back to short, so the other bits
                        // pass through unchanged.
                        if (isChecked) {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");

                            // Add bits to enabled out limits value.
                            enabledOutLimits |= 0x01;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            // Only the flag used by updateRanges for the ordering rule changes
                            // here; the limit value itself is not touched.
                            ch1MinLimitOn = true;
                        } else {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");
                            // Remove bits to enabled out limits value.
                            enabledOutLimits &= 0xfffe;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch1MinLimitOn = false;
                        }

                        // Each toggle saves at once, also while suppressListeners is set.
                        configurator.saveConfig();

                        if (!suppressListeners) {
                            // Update the current view to represent the new
                            // configuration.
                            updateViews(getView());

                        }
                    }
                }
        );

        ch1MaxLimitSwitch = root.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxLimitSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Responds to changes in the enabled output limits switch.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Bit 0x02 is the channel 1 maximum limit, and 0xfffd clears only that
                        // bit.
                        if (isChecked) {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");

                            // Add bits to enabled out limits value.
                            enabledOutLimits |= 0x02;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch1MaxLimitOn = true;
                        } else {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");
                            // Remove bits to enabled out limits value.
                            enabledOutLimits &= 0xfffd;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch1MaxLimitOn = false;
                        }
                        configurator.saveConfig();

                        if (!suppressListeners) {
                            // Update the current view to represent
                            // the new configuration.
                            updateViews(getView());

                        }
                    }
                }
        );

        ch2MinLimitSwitch = root.findViewById(R.id.Ch2_Min_Limit);
        ch2MinLimitSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Responds to changes in the enabled output limits switch.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Bit 0x04 is the channel 2 minimum limit, and 0xfffb clears only that
                        // bit.
                        if (isChecked) {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");

                            // Add bits to enabled out limits value.
                            enabledOutLimits |= 0x04;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch2MinLimitOn = true;
                        } else {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");
                            // Remove bits to enabled out limits value.
                            enabledOutLimits &= 0xfffb;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch2MinLimitOn = false;
                        }

                        configurator.saveConfig();

                        if (!suppressListeners) {
                            // Update the current view to represent the
                            // new configuration.
                            updateViews(getView());

                        }
                    }
                }
        );

        ch2MaxLimitSwitch = root.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxLimitSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Responds to changes in the enabled output limits switch.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Bit 0x08 is the channel 2 maximum limit, and 0xfff7 clears only that
                        // bit.
                        if (isChecked) {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");

                            // Add bits to enabled out limits value.
                            enabledOutLimits |= 0x08;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch2MaxLimitOn = true;
                        } else {
                            enabledOutLimits =
                                    (short) connectionManager
                                            .deviceProperties
                                            .get("EN_OUT_LIMITS");
                            // Remove bits to enabled out limits value.
                            enabledOutLimits &= 0xfff7;

                            connectionManager.deviceProperties
                                    .put("EN_OUT_LIMITS", enabledOutLimits);

                            ch2MaxLimitOn = false;
                        }
                        configurator.saveConfig();

                        if (!suppressListeners) {
                            // Update the current view to represent the
                            // new configuration.
                            updateViews(getView());

                        }
                    }
                }
        );

        View readConfigButton =
                root.findViewById(R.id.Read_Config);
        readConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloads the configuration and redraws, then re-registers the validators with
                // the bounds of the input types and unit just read.
                configurator.loadConfig();

                updateViews(root);
                updateRanges(root);

                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View writeConfigButton =
                root.findViewById(R.id.Write_Config);
        writeConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The focus handlers run with refreshing set, so a pending edit is clamped and
                // stored without a save of its own. The single saveConfig below then writes
                // everything.
                clearAllFocus(true);

                if (configurator.saveConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return root;

    }

    /**
     * Stores the scale values for input and output scaling, and for analog
     * write thresholds, to both the fragment and ConnectionManager, such
     * that they persist between views.
     *
     * @pre Requires a valid activity, valid editable views, and the completion
     * of the onCreate function.
     * @post Updates the scale-related fields for use in validation and for
     * persistence while the application is open.
     */
    private void storeScaleValues() {
        // The fields are looked up again on each call, because updateViews and clearAllFocus
        // reassign them from the current view tree. Every scale entry is overwritten, including
        // channel 2 fields hidden in op mode 1.
        inputZeroLabel = getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = getView().findViewById(R.id.Output_Max2_Label);

        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);

        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);

        scaleOutLow = readFloat(outputZeroLabel);
        scaleOutHigh = readFloat(outputFullLabel);

        scaleOutLow2 = readFloat(outputZeroLabel2);
        scaleOutHigh2 = readFloat(outputFullLabel2);

        outMin1 = readFloat(outputMin1Label);
        outMax1 = readFloat(outputMax1Label);
        outMin2 = readFloat(outputMin2Label);
        outMax2 = readFloat(outputMax2Label);

        connectionManager.deviceProperties
                .put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties
                .put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties
                .put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties
                .put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties
                .put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties
                .put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties
                .put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties
                .put("SCALE_OUT_HIGH2", scaleOutHigh2);
        connectionManager.deviceProperties
                .put("OUT_MIN_1", outMin1);
        connectionManager.deviceProperties
                .put("OUT_MAX_1", outMax1);
        connectionManager.deviceProperties
                .put("OUT_MIN_2", outMin2);
        connectionManager.deviceProperties
                .put("OUT_MAX_2", outMax2);
    }

    /**
     * Determines if the configuration data has already been loaded into the
     * connection manager.
     *
     * @return A boolean which signifies if the current fragment has been
     * initialized by being provided with configuration data or not.
     * @pre Requires a valid connection manager.
     * @invariant A valid connection manager must be available.
     */
    private boolean isInitialized() {
        // The INITIALIZED marker lives in deviceProperties of the object from getApplication().
        // The configuration is therefore loaded once for that object's lifetime, not once per
        // fragment instance.
        connectionManager = (ConnectionManager) getActivity().getApplication();

        return connectionManager
                .deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Gets the highest allowed output of the current configuration for
     * input 1.
     *
     * @return A float representing the analog output limit.
     * @pre Requires valid linear scaling provided by scale high and low values.
     * @post Provides a current span. If it is over 24 mA, a value of 24 is
     * returned instead.
     */
    private float getInput1Span() {
        float outSpan;

        float h =
                (float) connectionManager.deviceProperties
                        .get("SCALE_HIGH");
        float l =
                (float) connectionManager.deviceProperties
                        .get("SCALE_LOW");
        float ohi =
                (float) connectionManager.deviceProperties
                        .get("SCALE_OUT_HIGH");        // (mA)
        float olo =
                (float) connectionManager.deviceProperties
                        .get("SCALE_OUT_LOW");         // (mA)
        float m = configurator.slope(h, l, ohi, olo);

        // Types 0 to 7 always allow 24. Only types 8 and 9 derive the span from the scaling slope,
        // through scaleReading and scaleOutput with channel index 0. Any other type gives 20.
        switch (inputType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                outSpan = 24;
                break;

            case 8:
                outSpan = (float) configurator.scaleReading(0, m);
                break;
            case 9:
                outSpan = (float) configurator.scaleOutput(0, m);
                break;

            default:
                outSpan = 20;
                break;
        }

        // This caps only from above; a negative span passes through, and callers apply Math.abs.
        if (outSpan > 24)
            outSpan = 24;

        return outSpan;
    }

    /**
     * Gets the highest allowed output of the current configuration for
     * input 2.
     *
     * @return A float representing the analog output limit.
     * @pre Requires valid linear scaling provided by scale high and low values.
     * @post Provides a current span. If it is over 24 mA, a value of 24 is
     * returned instead.
     */
    private float getInput2Span() {
        float outSpan;
        byte input;

        // In op mode 2, channel 2 follows channel 1's input type, the same rule updateViews and
        // updateRanges use. The slope still comes from the channel 2 scale entries.
        if (opMode == 2) {
            input = inputType;
        } else {
            input = inputType2;
        }

        float h =
                (float) connectionManager.deviceProperties
                        .get("SCALE_HIGH2");
        float l =
                (float) connectionManager.deviceProperties
                        .get("SCALE_LOW2");
        float ohi =
                (float) connectionManager.deviceProperties
                        .get("SCALE_OUT_HIGH2");        // (mA)
        float olo =
                (float) connectionManager.deviceProperties
                        .get("SCALE_OUT_LOW2");         // (mA)
        float m = configurator.slope(h, l, ohi, olo);

        switch (input) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                outSpan = 24;
                break;

            case 8:
                outSpan = (float) configurator.scaleReading(1, m);
                break;
            case 9:
                outSpan = (float) configurator.scaleOutput(1, m);
                break;

            default:
                outSpan = 20;
                break;
        }

        if (outSpan > 24)
            outSpan = 24;

        return outSpan;
    }

    /**
     * Reads the contents of an editable text view and attempts to convert its
     * value to a float. If this string value cannot be parsed to a
     * float, then a value of 0 is returned.
     *
     * @return A float representing the value stored within an editable view.
     */
    private float readFloat(EditText field) {
        // Starts at 0, so text that Float.valueOf rejects, including an empty field, yields 0.
        float f = 0;

        try {
            f = Float.valueOf(field.getText().toString().replace(',', '.'));
        } catch (NumberFormatException ignored) {
            // Do nothing.
        }

        return f;
    }

    /**
     * Updates the views to display the current configuration settings,
     * including the allowed output limits, and shows or hides the channel 2
     * views depending on the operating mode.
     *
     * @param root A view representing the fragment currently operating.
     * @pre Requires a valid root view and for the root view to be the current
     * view.
     * @post Changes the displayed values for each view.
     */
    private void updateViews(View root) {

        // deviceProperties is the store of record, and these fields are reloaded from it on every
        // call. Each key must hold a boxed value of exactly the cast type: Byte for the
        // selections, Float for the scales, Short for EN_OUT_LIMITS. A cast to a primitive goes
        // through the matching wrapper, so another wrapper type throws ClassCastException and a
        // missing key throws on unboxing.
        opMode = (byte) connectionManager.deviceProperties
                .get("OP_MODE");
        inputType = (byte) connectionManager.deviceProperties
                .get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties
                .get("FILTER_LEVEL");
        breakDirection = (byte) connectionManager.deviceProperties
                .get("BREAK_DIRECTION");

        inputType2 = (byte) connectionManager.deviceProperties
                .get("INPUT_TYPE2");
        filterLevel2 = (byte) connectionManager.deviceProperties
                .get("FILTER_LEVEL2");
        breakDirection2 = (byte) connectionManager.deviceProperties
                .get("BREAK_DIRECTION2");

        temperatureUnit = (byte) connectionManager.deviceProperties
                .get("TEMPERATURE_UNIT");

        scaleLow = (float) connectionManager.deviceProperties
                .get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties
                .get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties
                .get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties
                .get("SCALE_HIGH2");

        scaleOutLow = (float) connectionManager.deviceProperties
                .get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connectionManager.deviceProperties
                .get("SCALE_OUT_HIGH");
        scaleOutLow2 = (float) connectionManager.deviceProperties
                .get("SCALE_OUT_LOW2");
        scaleOutHigh2 = (float) connectionManager.deviceProperties
                .get("SCALE_OUT_HIGH2");

        outMin1 = (float) connectionManager.deviceProperties
                .get("OUT_MIN_1");
        outMax1 = (float) connectionManager.deviceProperties
                .get("OUT_MAX_1");
        outMin2 = (float) connectionManager.deviceProperties
                .get("OUT_MIN_2");
        outMax2 = (float) connectionManager.deviceProperties
                .get("OUT_MAX_2");

        // Show or hide the user-settings options regarding inputs based upon
        // opMode selection, which dictates which fields will be used.
        RelativeLayout input2TypeComponent =
                root.findViewById(R.id.Input2_Type_Button);
        View input2TypeLine =
                root.findViewById(R.id.ThickLine1);

        // Op mode 0 is the only mode with a separate channel 2 input type and filter; in every
        // other mode those rows are hidden.
        if (opMode != 0) {
            input2TypeComponent.setVisibility(View.GONE);
            input2TypeLine.setVisibility(View.GONE);
        } else {
            input2TypeComponent.setVisibility(View.VISIBLE);
            input2TypeLine.setVisibility(View.VISIBLE);

        }

        RelativeLayout input2FilterComponent =
                root.findViewById(R.id.Input2_Filter_Button);

        if (opMode != 0) {
            input2FilterComponent.setVisibility(View.GONE);
        } else {
            input2FilterComponent.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("HardCodedStringLiteral")
        Resources res = getResources();
        TextView headerInput2Options =
                root.findViewById(R.id.HeaderInput2Options);

        if (opMode != 0) {
            headerInput2Options.setVisibility(View.GONE);
        } else {
            headerInput2Options.setVisibility(View.VISIBLE);
        }

        // Show the names of the current selections.
        unitNames = res.getStringArray(R.array.Input_Type_SPx33);

        TextView inputLabel =
                root.findViewById(R.id.Input_Type_TextView);
        // Each stored selection indexes its string array directly, so it must lie inside that
        // array. A value outside it throws ArrayIndexOutOfBoundsException during the refresh.
        inputLabel.setText(unitNames[inputType]);

        inputLabel = root.findViewById(R.id.Input2_Type_TextView);
        inputLabel.setText(unitNames[inputType2]);

        unitNames = res.getStringArray(R.array.Output_Break_SPx3x);

        TextView breakLabel =
                root.findViewById(R.id.Output_Break_TextView);
        breakLabel.setText(unitNames[breakDirection]);

        breakLabel = root.findViewById(R.id.Output_Break2_TextView);
        breakLabel.setText(unitNames[breakDirection2]);

        unitNames = res.getStringArray(R.array.Temp_Units_TTx33);

        TextView unitLabel =
                root.findViewById(R.id.Temp_Units_TextView);
        unitLabel.setText(unitNames[temperatureUnit]);

        unitNames = res.getStringArray(R.array.Input_Filt_SP23x);

        TextView filterLabel =
                root.findViewById(R.id.Input_Filter_TextView);
        filterLabel.setText(unitNames[filterLevel]);

        filterLabel = root.findViewById(R.id.Input2_Filter_TextView);
        filterLabel.setText(unitNames[filterLevel2]);

        unitNames = res.getStringArray(R.array.OpMode_DT);

        TextView opModeLabel =
                root.findViewById(R.id.OpMode_TextView);
        opModeLabel.setText((unitNames[opMode]));

        unitNames = res.getStringArray(R.array.Poll_Units_SPx33);

        // Set the unit labels for input 1 according to the input type.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                inputLabel = root.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                inputLabel = root.findViewById(R.id.Input_Full_Unit_Label);
            }

            // Temperature types show the entry at temperatureUnit, and types 8 and 9 show entry 2.
            // Any other type leaves the label text as it was.
            switch (inputType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    inputLabel.setText(unitNames[temperatureUnit]);
                    break;

                case 8:
                    inputLabel.setText(unitNames[2]);
                    break;
                case 9:
                    inputLabel.setText(unitNames[2]);
                    break;

                default:
                    break;
            }
        }

        // Set the unit labels for input 2 according to the input type.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                inputLabel = root.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1) {
                inputLabel =
                        root.findViewById(R.id.Input_Full_Unit_Label2);
            }

            // Op mode 1 hides the channel 2 unit labels, along with the other channel 2 scale
            // views below. Op mode 2 keeps them visible but labels them from channel 1's input
            // type.
            if (opMode == 1) {
                inputLabel.setVisibility(View.GONE);
            } else {
                inputLabel.setVisibility(View.VISIBLE);

                byte input;

                if (opMode == 2) {
                    input = inputType;
                } else {
                    input = inputType2;
                }

                switch (input) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        inputLabel.setText(unitNames[temperatureUnit]);
                        break;

                    case 8:
                        inputLabel.setText(unitNames[2]);
                        break;
                    case 9:
                        inputLabel.setText(unitNames[2]);
                        break;

                    default:
                        break;
                }
            }
        }

        // Set mA labels for output 1.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                inputLabel = root.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                inputLabel = root.findViewById(R.id.Output_Full_Unit_Label);
            }

            inputLabel.setText("mA");
        }

        // Set mA labels for output 2.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                inputLabel = root.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                inputLabel = root.findViewById(R.id.Output_Full_Unit_Label2);
            }

            // Change visibility of objects depending on opMode.
            if (opMode == 1) {
                inputLabel.setVisibility(View.GONE);
            } else {
                inputLabel.setVisibility(View.VISIBLE);
            }

            inputLabel.setText("mA");
        }

        // Update channel 1 low scale value.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleLowText = String.format(Locale.getDefault(), "%.2f", scaleLow);

        // Every refresh rewrites the fields in the default locale with two decimals, so text typed
        // but not yet stored is replaced.
        inputZeroLabel = root.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(scaleLowText + "");

        // Update channel 2 low scale value.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleLow2Text = String.format(Locale.getDefault(), "%.2f", scaleLow2);

        inputZeroLabel2 = root.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(scaleLow2Text + "");

        //change visibility of objects depending on opMode
        if (opMode == 1) {
            inputZeroLabel2.setVisibility(View.GONE);
        } else {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }

        // Update channel 1 high scale value.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleHighText =
                String.format(Locale.getDefault(), "%.2f", scaleHigh);

        inputFullLabel = root.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(scaleHighText + "");

        // Update channel 2 high scale value.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleHigh2Text =
                String.format(Locale.getDefault(), "%.2f", scaleHigh2);

        inputFullLabel2 = root.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(scaleHigh2Text + "");

        //change visibility of objects depending on opMode
        if (opMode == 1) {
            inputFullLabel2.setVisibility(View.GONE);
        } else {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Update channel 1 low output.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleOutLowText =
                String.format(Locale.getDefault(), "%.2f", scaleOutLow);

        // Update display with range changes.
        outputZeroLabel = root.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(scaleOutLowText + "");

        // Update high output.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleOutHighText =
                String.format(Locale.getDefault(), "%.2f", scaleOutHigh);

        // Update display with range changes.
        outputFullLabel = root.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(scaleOutHighText + "");

        // Update channel 2 low output.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleOutLow2Text =
                String.format(Locale.getDefault(), "%.2f", scaleOutLow2);

        // Update display with range changes.
        outputZeroLabel2 = root.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(scaleOutLow2Text + "");

        // Update channel 1 minimum threshold.
        @SuppressWarnings("HardCodedStringLiteral")
        String outMin1Text =
                String.format(Locale.getDefault(), "%.2f", outMin1);

        // Update display with adjusted entry.
        outputMin1Label = root.findViewById(R.id.Output_Min1_Label);
        outputMin1Label.setText(outMin1Text + "");

        // Update channel 1 maximum threshold.
        @SuppressWarnings("HardCodedStringLiteral")
        String outMax1Text =
                String.format(Locale.getDefault(), "%.2f", outMax1);

        // Update display with adjusted entry.
        outputMax1Label = root.findViewById(R.id.Output_Max1_Label);
        outputMax1Label.setText(outMax1Text + "");

        // Update channel 2 minimum threshold.
        @SuppressWarnings("HardCodedStringLiteral")
        String outMin2Text =
                String.format(Locale.getDefault(), "%.2f", outMin2);

        // Update display with adjusted entry.
        outputMin2Label = root.findViewById(R.id.Output_Min2_Label);
        outputMin2Label.setText(outMin2Text + "");

        // Update channel 2 maximum threshold.
        @SuppressWarnings("HardCodedStringLiteral")
        String outMax2Text =
                String.format(Locale.getDefault(), "%.2f", outMax2);

        // Update display with adjusted entry.
        outputMax2Label = root.findViewById(R.id.Output_Max2_Label);
        outputMax2Label.setText(outMax2Text + "");

        TextView ch1minAllowedLabel =
                root.findViewById(R.id.Ch1MinAllowed);
        TextView ch1maxAllowedLabel =
                root.findViewById(R.id.Ch1MaxAllowed);

        TextView ch2minAllowedLabel =
                root.findViewById(R.id.Ch2MinAllowed);
        TextView ch2maxAllowedLabel =
                root.findViewById(R.id.Ch2MaxAllowed);

        // Minimum limits always allow 3.5. The maximum is the channel span made non-negative.
        minAllowed1 = 3.5f;
        maxAllowed1 = Math.abs(getInput1Span());
        minAllowed2 = 3.5f;
        maxAllowed2 = Math.abs(getInput2Span());

        String min1Allowed =
                String.format(Locale.getDefault(), "%.2f", minAllowed1);

        String max1Allowed = "";

        // A NaN span leaves the label empty instead of showing NaN.
        if (!Float.isNaN(maxAllowed1)) {
            max1Allowed =
                    String.format(Locale.getDefault(), "%.2f", maxAllowed1);
        }

        ch1minAllowedLabel.setText(min1Allowed);
        ch1maxAllowedLabel.setText(max1Allowed);

        String min2Allowed =
                String.format(Locale.getDefault(), "%.2f", minAllowed2);

        String max2Allowed = "";

        if (!Float.isNaN(maxAllowed2)) {
            max2Allowed =
                    String.format(Locale.getDefault(), "%.2f", maxAllowed2);
        }

        ch2minAllowedLabel.setText(min2Allowed);
        ch2maxAllowedLabel.setText(max2Allowed);

        //change visibility of objects depending on opMode
        if (opMode == 1) {
            outputZeroLabel2.setVisibility(View.GONE);
        } else {
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }

        // Update channel 2 high output.
        @SuppressWarnings("HardCodedStringLiteral")
        String scaleOutHigh2Text =
                String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);

        // Update display with adjusted entry.
        outputFullLabel2 = root.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(scaleOutHigh2Text + "");

        //change visibility of objects depending on opMode
        if (opMode == 1) {
            outputFullLabel2.setVisibility(View.GONE);
        } else {
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Grab out limits enabled bitfield.
        enabledOutLimits =
                (short) connectionManager.deviceProperties
                        .get("EN_OUT_LIMITS");

        // Check the NAMUR bit and set the switch accordingly.
        Switch namurButton = root.findViewById(R.id.SetNamur_Check);

        // Bit 0x10 is the NAMUR flag. While it is set, every refresh forces the four limits to 3.7
        // and 20.7 mA, writes them back to deviceProperties, and locks the limit switches and
        // fields.
        if ((enabledOutLimits & 0x10) == 0x10) {
            // Set NAMUR without triggering the switch's listener.
            suppressListeners = true;
            // Checking the switch here would fire its change listener. With suppressListeners set,
            // that listener still rewrites EN_OUT_LIMITS and calls saveConfig if the checked state
            // really changes. It only skips updateViews, which would otherwise re-enter this
            // method from inside itself. The flag is static and shared by every instance of this
            // fragment, so it must be cleared right after.
            namurButton.setChecked(true);
            suppressListeners = false;

            outMin1 = 3.7f;
            outMax1 = 20.7f;
            outMin2 = 3.7f;
            outMax2 = 20.7f;

            // Update channel 1 minimum threshold.
            @SuppressWarnings("HardCodedStringLiteral")
            String namurOutMin1 =
                    String.format(Locale.getDefault(), "%.2f", outMin1);

            // Update display with adjusted entry.
            outputMin1Label = root.findViewById(R.id.Output_Min1_Label);
            outputMin1Label.setText(namurOutMin1 + "");

            // Update channel 1 maximum threshold.
            @SuppressWarnings("HardCodedStringLiteral")
            String namurOutMax1 =
                    String.format(Locale.getDefault(), "%.2f", outMax1);

            // Update display with adjusted entry.
            outputMax1Label = root.findViewById(R.id.Output_Max1_Label);
            outputMax1Label.setText(namurOutMax1 + "");

            // Update channel 2 minimum threshold.
            @SuppressWarnings("HardCodedStringLiteral")
            String namurOutMin2 =
                    String.format(Locale.getDefault(), "%.2f", outMin2);

            // Update display with adjusted entry.
            outputMin2Label = root.findViewById(R.id.Output_Min2_Label);
            outputMin2Label.setText(namurOutMin2 + "");

            // Update channel 2 maximum threshold.
            @SuppressWarnings("HardCodedStringLiteral")
            String namurOutMax2 =
                    String.format(Locale.getDefault(), "%.2f", outMax2);

            // Update display with adjusted entry.
            outputMax2Label = root.findViewById(R.id.Output_Max2_Label);
            outputMax2Label.setText(namurOutMax2 + "");

            connectionManager.deviceProperties
                    .put("OUT_MIN_1", outMin1);
            connectionManager.deviceProperties
                    .put("OUT_MAX_1", outMax1);
            connectionManager.deviceProperties
                    .put("OUT_MIN_2", outMin2);
            connectionManager.deviceProperties
                    .put("OUT_MAX_2", outMax2);

            TextView text1 = root.findViewById(R.id.Output_Min1_Label);
            Switch switch1 = root.findViewById(R.id.Ch1_Min_Limit);

            // The switches are disabled so the forced NAMUR limits cannot be turned off one by
            // one.
            switch1.setEnabled(false);

            switch1 = root.findViewById(R.id.Ch1_Max_Limit);
            switch1.setEnabled(false);

            switch1 = root.findViewById(R.id.Ch2_Min_Limit);
            switch1.setEnabled(false);

            switch1 = root.findViewById(R.id.Ch2_Max_Limit);
            switch1.setEnabled(false);

            // Locks all four limit fields while NAMUR is set, whatever their own enable bits say.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    text1 = root.findViewById(R.id.Output_Min1_Label);
                }

                if (i == 1) {
                    text1 = root.findViewById(R.id.Output_Max1_Label);
                }

                if (i == 2) {
                    text1 = root.findViewById(R.id.Output_Min2_Label);
                }

                if (i == 3) {
                    text1 = root.findViewById(R.id.Output_Max2_Label);
                }

                text1.setEnabled(false);
            }

        } else {
            // Clear NAMUR without triggering the switch's listener.
            suppressListeners = true;
            namurButton.setChecked(false);
            suppressListeners = false;

            // These are re-enabled unconditionally here. The per-limit checks below then disable
            // the fields whose limit bit is clear.
            Switch switch1 = root.findViewById(R.id.Ch1_Min_Limit);
            switch1.setEnabled(true);

            switch1 = root.findViewById(R.id.Ch1_Max_Limit);
            switch1.setEnabled(true);

            switch1 = root.findViewById(R.id.Ch2_Min_Limit);
            switch1.setEnabled(true);

            switch1 = root.findViewById(R.id.Ch2_Max_Limit);
            switch1.setEnabled(true);

            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    inputLabel = root.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1) {
                    inputLabel = root.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2) {
                    inputLabel = root.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3) {
                    inputLabel = root.findViewById(R.id.Output_Max2_Label);
                }

                inputLabel.setEnabled(true);
            }
        }

        // Check the CH1 minimum limit enabled bit and set the switch
        // accordingly.
        Switch outLimitButton = root.findViewById(R.id.Ch1_Min_Limit);

        // Bits 0x01, 0x02, 0x04 and 0x08 are channel 1 min, channel 1 max, channel 2 min and
        // channel 2 max. A limit field is editable only when its bit is set and NAMUR is off.
        if ((enabledOutLimits & 0x01) == 0x01) {
            // Set the minimum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(true);
            suppressListeners = false;

            TextView minAllowedL =
                    root.findViewById(R.id.Output_Min1_Label);

            if ((enabledOutLimits & 0x10) != 0x10) {
                minAllowedL.setEnabled(true);
            } else {
                minAllowedL.setEnabled(false);
            }

        } else {
            // Clear the minimum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(false);
            suppressListeners = false;

            TextView minAllowedL =
                    root.findViewById(R.id.Output_Min1_Label);
            minAllowedL.setEnabled(false);
        }

        outLimitButton = root.findViewById(R.id.Ch1_Max_Limit);

        if ((enabledOutLimits & 0x02) == 0x02) {
            // Set the maximum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(true);
            suppressListeners = false;

            TextView maxAllowedL =
                    root.findViewById(R.id.Output_Max1_Label);

            if ((enabledOutLimits & 0x10) != 0x10) {
                maxAllowedL.setEnabled(true);
            } else {
                maxAllowedL.setEnabled(false);
            }

        } else {
            // Clear the maximum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(false);
            suppressListeners = false;

            TextView maxAllowedL =
                    root.findViewById(R.id.Output_Max1_Label);
            maxAllowedL.setEnabled(false);
        }

        outLimitButton = root.findViewById(R.id.Ch2_Min_Limit);

        if ((enabledOutLimits & 0x04) == 0x04) {
            // Set the minimum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(true);
            suppressListeners = false;

            TextView minAllowedL =
                    root.findViewById(R.id.Output_Min2_Label);

            if ((enabledOutLimits & 0x10) != 0x10) {
                minAllowedL.setEnabled(true);
            } else {
                minAllowedL.setEnabled(false);
            }

        } else {
            // Clear the minimum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(false);
            suppressListeners = false;

            TextView minAllowedL =
                    root.findViewById(R.id.Output_Min2_Label);
            minAllowedL.setEnabled(false);
        }

        outLimitButton = root.findViewById(R.id.Ch2_Max_Limit);

        if ((enabledOutLimits & 0x08) == 0x08) {
            // Set the maximum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(true);
            suppressListeners = false;

            TextView maxAllowedL =
                    root.findViewById(R.id.Output_Max2_Label);

            if ((enabledOutLimits & 0x10) != 0x10) {
                maxAllowedL.setEnabled(true);
            } else {
                maxAllowedL.setEnabled(false);
            }

        } else {
            // Clear the maximum output limit without triggering the listener.
            suppressListeners = true;
            outLimitButton.setChecked(false);
            suppressListeners = false;

            TextView maxAllowedL =
                    root.findViewById(R.id.Output_Max2_Label);
            maxAllowedL.setEnabled(false);
        }

        // Change visibility of the channel 2 labels depending on opMode.
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                inputLabel = root.findViewById(R.id.Zero_Unit_Equals2);
            } else if (i == 1) {
                inputLabel = root.findViewById(R.id.Full_Unit_Equals2);
            } else if (i == 2) {
                inputLabel = root.findViewById(R.id.OutCh2IO_Label);
            } else if (i == 3) {
                inputLabel = root.findViewById(R.id.In2_IO_Label);
            } else if (i == 4) {
                inputLabel = root.findViewById(R.id.Out2_IO_Label);
            }

            // Op mode 1 also hides these five channel 2 labels.
            if (opMode == 1) {
                inputLabel.setVisibility(View.GONE);
            } else {
                inputLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Constructs a range checker for each of the low- or high-end selections
     * available for some channel.
     *
     * @pre Requires valid ranges for all possible units.
     */
    private void addRangeValidator(EditText field, float lowerBound,
                                   float upperBound) {

        // setOnFocusChangeListener replaces any earlier listener on the field, so each call to
        // updateRanges re-registers every field with fresh bounds rather than stacking checks. The
        // bounds are fixed when the listener is created. A change of input type, temperature unit
        // or op mode therefore takes effect only after updateRanges runs again.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final float min = lowerBound;
                final float max = upperBound;

                if (!hasFocus) {
                    float val = readFloat(field);

                    // If the specified value is out of range, then, coerce
                    // within that range accordingly:
                    if (val < min) {
                        // Coercion only rewrites the text. storeScaleValues below reads every
                        // field again, so the clamped value, not the typed one, reaches
                        // deviceProperties. Text that does not parse is read as 0 and then
                        // clamped; for example, an empty output scale field becomes 0 and is then
                        // set to 3.5.
                        field.setText(Float.toString(min));
                    }
                    if (val > max) {
                        field.setText(Float.toString(max));
                    }

                    // All twelve fields are stored, not only the one that lost focus.
                    storeScaleValues();

                    // A device write needs all three: not refreshing, a DEVICE_NAME entry, and no
                    // DEMO_MODE entry. Otherwise the value stays only in deviceProperties until a
                    // later save.
                    if (!refreshing) {
                        if (connectionManager
                                .deviceProperties.get("DEVICE_NAME")
                                != null) {
                            if (connectionManager
                                    .deviceProperties.get("DEMO_MODE")
                                    == null) {
                                if (configurator.saveConfig()) {
                                    broadcastStatus(getResources()
                                            .getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources()
                                            .getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }

                    // Refreshing rewrites every field with two decimals and rebuilds all
                    // validators from the stored values. It is skipped while suppressListeners is
                    // set, which is from onPause() until the next onResume().
                    if (!suppressListeners) {
                        // Update the current view to represent the new
                        // configuration.
                        updateViews(getView());
                        updateRanges(getView());
                    }
                }
            }
        });
    }

    /**
     * Constructs a range checker for a pair of minimum and maximum output
     * threshold fields. When both limits are enabled, the minimum must stay
     * below the maximum.
     */
    private void addPairValidator(EditText minField, EditText maxField,
                                  float lowerBound, float upperBound,
                                  boolean lockMin, boolean lockMax) {

        minField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final float min = lowerBound;
                final float max = upperBound;

                if (!hasFocus) {
                    float val = readFloat(minField);
                    float val2 = readFloat(maxField);

                    // If the specified value is out of range, then coerce
                    // within that range accordingly:
                    if (val < min) {
                        minField.setText(Float.toString(min));
                    }
                    if (val > max) {
                        minField.setText(Float.toString(max));
                    }

                    // The ordering rule applies only when both limits of the channel were on at
                    // the moment updateRanges registered this listener, because lockMin and
                    // lockMax are copied then. The comparison uses the values as read, before
                    // clamping. Example: with minimum 12 and maximum 10, the minimum is reset to
                    // the lower bound 3.5, not moved just below the maximum.
                    if (lockMin && lockMax) {
                        if (val >= val2) {
                            minField.setText(Float.toString(min));
                        }
                    }

                    storeScaleValues();

                    // This path saves with only the refreshing and DEVICE_NAME checks, and it does
                    // not refresh the views afterwards.
                    if (!refreshing) {
                        if (connectionManager
                                .deviceProperties.get("DEVICE_NAME")
                                != null) {
                            if (configurator.saveConfig()) {
                                broadcastStatus(getResources()
                                        .getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources()
                                        .getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });

        maxField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final float min = lowerBound;
                final float max = upperBound;

                if (!hasFocus) {
                    float val = readFloat(minField);
                    float val2 = readFloat(maxField);

                    // If the specified value is out of range, then coerce
                    // within that range accordingly:
                    if (val2 < min) {
                        maxField.setText(Float.toString(min));
                    }
                    if (val2 > max) {
                        maxField.setText(Float.toString(max));
                    }

                    if (lockMin && lockMax) {
                        // A maximum at or below the minimum is reset to the upper bound of the
                        // channel, for example 24 for input types 0 to 7.
                        if (val2 <= val) {
                            maxField.setText(Float.toString(max));
                        }
                    }

                    storeScaleValues();

                    if (!refreshing) {
                        if (connectionManager
                                .deviceProperties.get("DEVICE_NAME")
                                != null) {
                            if (configurator.saveConfig()) {
                                broadcastStatus(getResources()
                                        .getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources()
                                        .getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears focus from all the editable fields, which triggers their focus
     * handlers.
     *
     * @param ignoreChanges Whether the focus handlers should skip writing the
     *                      configuration to the device.
     */
    private void clearAllFocus(boolean ignoreChanges) {

        inputZeroLabel = getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = getView().findViewById(R.id.Output_Max2_Label);

        // The focus handlers from addRangeValidator and addPairValidator run during clearFocus, so
        // refreshing must be set before these calls and reset after them. With ignoreChanges true,
        // each handler still clamps its field and stores all twelve fields into deviceProperties
        // through storeScaleValues; only the write to the device is skipped. Only the field that
        // currently holds focus fires its handler.
        refreshing = ignoreChanges;
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        outputMin1Label.clearFocus();
        outputMax1Label.clearFocus();
        outputMin2Label.clearFocus();
        outputMax2Label.clearFocus();
        refreshing = false;
    }

    /**
     * Highlights a touched view and determines whether the touch was released
     * inside it, which counts as a click. Focus is cleared from all editable
     * fields first.
     *
     * @param v   A view to be affected.
     * @param evt A touch event.
     * @return A boolean as to whether the event should be handled as a click.
     * @pre Requires a valid root view and a valid event.
     * @post Changes the background color, if necessary, and causes the
     * editable views to lose focus.
     */
    private boolean handleTouchHighlight(final View v, MotionEvent evt) {
        boolean performClick = false;

        // Focus is cleared on every touch event, not only on release, and the changes are kept
        // from the device.
        clearAllFocus(true);

        final int action = evt.getActionMasked();

        Rect viewBounds =
                new Rect(v.getLeft(), v.getTop(), v.getRight(),
                        v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The press highlight is restored to white on release, on cancel, or on a move
                // that leaves the view.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);

                // viewBounds is in the parent's coordinates, while getX and getY are relative to
                // the view, so the view's left and top are added first. Example: a view at left
                // 100 touched at x 30 is tested at 130.
                if (viewBounds.contains(v.getLeft() + (int) evt.getX(),
                        v.getTop() + (int) evt.getY())) {
                    // user lifted his finger while inside the button's area
                    performClick = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving back inside does not restore the highlight, but a release there still
                // counts as a click.
                if (!viewBounds.contains(v.getLeft() + (int) evt.getX(),
                        v.getTop() + (int) evt.getY())) {
                    // user moved outside bounds
                    v.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never counts as a click.
                v.setBackgroundColor(Color.WHITE);
                break;
        }

        return performClick;
    }

    /**
     * Updates the range constraints of valid input based upon the selected
     * input types and temperature unit.
     *
     * @pre Requires a valid root view and an initialized data set.
     */
    private void updateRanges(View root) {

        // With an unknown input type these zeros are kept, giving a 0 to 0 range.
        float min = 0;
        float max = 0;

        switch (inputType) {
            case 0:
                // Table endpoints are given in unit 1 and passed through convertTemperature for
                // the selected temperatureUnit. Types 8 and 9 are not converted. The same
                // endpoints appear as scale defaults in onActivityResult(int, int, Intent) and must be kept in
                // step with this table.
                min = (float) configurator.convertTemperature(-210.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(760.0,
                        1, temperatureUnit);
                break;
            case 1:
                min = (float) configurator.convertTemperature(-200.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1372.0,
                        1, temperatureUnit);
                break;
            case 2:
                min = (float) configurator.convertTemperature(-260.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(400.0,
                        1, temperatureUnit);
                break;
            case 3:
                min = (float) configurator.convertTemperature(-50.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1768.0,
                        1, temperatureUnit);
                break;
            case 4:
                min = (float) configurator.convertTemperature(-50.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1768.0,
                        1, temperatureUnit);
                break;
            case 5:
                min = (float) configurator.convertTemperature(-200.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1000.0,
                        1, temperatureUnit);
                break;
            case 6:
                min = (float) configurator.convertTemperature(260.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1820.0,
                        1, temperatureUnit);
                break;
            case 7:
                min = (float) configurator.convertTemperature(-230.0,
                        1, temperatureUnit);
                max = (float) configurator.convertTemperature(1300.0,
                        1, temperatureUnit);
                break;

            case 8:
                min = -100;
                max = 100;
                break;

            case 9:
                min = -1000;
                max = 1000;
                break;

            default:
                break;
        }

        // Widen the range by 10% of its span on each side.
        float margin = 0.10f * (max - min);
        min -= margin;
        max += margin;

        // Apply the range checker here.
        addRangeValidator((EditText) root.findViewById(
                R.id.Input_Zero_Label), min, max);

        addRangeValidator((EditText) root.findViewById(
                R.id.Input_Full_Label), min, max);

        // In op mode 2, channel 2 shares channel 1's input type, so its scale fields get channel
        // 1's bounds. In the other modes the bounds come from inputType2 through the same table.
        if (opMode == 2) {
            addRangeValidator((EditText) root.findViewById(
                    R.id.Input_Zero_Label2), min, max);

            addRangeValidator((EditText) root.findViewById(
                    R.id.Input_Full_Label2), min, max);
        } else {

            switch (inputType2) {
                case 0:
                    min = (float)
                            configurator.convertTemperature(-210.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(760.0,
                                    1, temperatureUnit);
                    break;
                case 1:
                    min = (float)
                            configurator.convertTemperature(-200.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1372.0,
                                    1, temperatureUnit);
                    break;
                case 2:
                    min = (float)
                            configurator.convertTemperature(-260.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(400.0,
                                    1, temperatureUnit);
                    break;
                case 3:
                    min = (float)
                            configurator.convertTemperature(-50.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1768.0,
                                    1, temperatureUnit);
                    break;
                case 4:
                    min = (float)
                            configurator.convertTemperature(-50.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1768.0,
                                    1, temperatureUnit);
                    break;
                case 5:
                    min = (float)
                            configurator.convertTemperature(-200.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1000.0,
                                    1, temperatureUnit);
                    break;
                case 6:
                    min = (float)
                            configurator.convertTemperature(260.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1820.0,
                                    1, temperatureUnit);
                    break;
                case 7:
                    min = (float)
                            configurator.convertTemperature(-230.0,
                                    1, temperatureUnit);
                    max = (float)
                            configurator.convertTemperature(1300.0,
                                    1, temperatureUnit);
                    break;

                case 8:
                    min = -100;
                    max = 100;
                    break;

                case 9:
                    min = -1000;
                    max = 1000;
                    break;

                default:
                    break;
            }

            margin = (max - min) * 0.10f;
            min -= margin;
            max += margin;

            // Apply the range checker here.
            addRangeValidator((EditText) root.findViewById(
                    R.id.Input_Zero_Label2), min, max);

            addRangeValidator((EditText) root.findViewById(
                    R.id.Input_Full_Label2), min, max);
        }

        // Outputs range from 3.5 mA to 10% of the 4-20 mA span above 20 mA.
        min = 3.5f;
        // 20 + 16 × 0.10 = 21.6, so every output scale field accepts 3.5 to 21.6 mA.
        max = 20.0f + (20.0f - 4.0f) * 0.10f;

        // Apply the range checker here for output 1.
        addRangeValidator((EditText) root.findViewById(
                R.id.Output_Zero_Label), min, max);

        addRangeValidator((EditText) root.findViewById(
                R.id.Output_Full_Label), min, max);

        // Apply the range checker here for output 2.
        addRangeValidator((EditText) root.findViewById(
                R.id.Output_Zero_Label2), min, max);

        addRangeValidator((EditText) root.findViewById(
                R.id.Output_Full_Label2), min, max);

        float min1 = 3.5f;
        float max1 = Math.abs(getInput1Span());

        float min2 = 3.5f;
        float max2 = Math.abs(getInput2Span());

        // getInput1Span caps only positive spans at 24. After Math.abs, a span of -30 becomes 30,
        // so the cap is applied again here to keep the maximum limit within 24.
        if (max1 > 24) {
            max1 = 24f;
        }

        if (max2 > 24) {
            max2 = 24f;
        }

        // ch1MinLimitOn and ch1MaxLimitOn are copied into the validator now. They are set only by
        // the limit and NAMUR switch listeners, and updateViews does not derive them from
        // EN_OUT_LIMITS. A switch change therefore reaches the ordering rule only after the next
        // updateRanges.
        addPairValidator((EditText) root.findViewById(
                R.id.Output_Min1_Label),
                (EditText) root.findViewById(
                        R.id.Output_Max1_Label),
                min1, max1, ch1MinLimitOn, ch1MaxLimitOn);

        addPairValidator((EditText) root.findViewById(
                R.id.Output_Min2_Label),
                (EditText) root.findViewById(
                        R.id.Output_Max2_Label),
                min2, max2, ch2MinLimitOn, ch2MaxLimitOn);
    }

    /**
     * Relays status messages to MainActivity.
     *
     * @param message A string containing the message to broadcast to the
     *                application's user interface.
     * @pre Requires a valid message.
     * @post Writes a status message indicating the desired update.
     */
    private void broadcastStatus(String message) {
        // Receivers must match this action string and read the message from the STATUS extra.
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Handles the selection returned from the option list.  Depending on the
     * request code, the selected value is stored to the matching setting,
     * dependent scale values are reset, the views are refreshed and the
     * configuration is saved.
     *
     * @param requestCode An integer representing the activity's inbound
     *                    request
     *                    code.
     * @param resultCode  An integer representing the activity's outbound result
     *                    code.
     * @param data        An intent containing the selected item.
     * @pre Requires valid data to be input.
     * @post Saves the edited configuration.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled list returns without changing anything or saving.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6) {
                // A missing ReturnSelected extra gives 0, and the int is narrowed to byte.
                opMode = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("OP_MODE", opMode);

                // In op mode 2, channel 2 takes channel 1's current scale. Otherwise it is reset
                // to the default range of inputType2, using the same endpoints as updateRanges.
                if (opMode == 2) {
                    connectionManager.deviceProperties
                            .put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties
                            .put("SCALE_HIGH2", scaleHigh);
                } else {
                    switch (inputType2) {
                        case 0:
                            scaleLow2 = -210f;
                            scaleHigh2 = 760f;
                            break;
                        case 1:
                            scaleLow2 = -200f;
                            scaleHigh2 = 1372f;
                            break;
                        case 2:
                            scaleLow2 = -260f;
                            scaleHigh2 = 400f;
                            break;
                        case 3:
                            scaleLow2 = -50f;
                            scaleHigh2 = 1768f;
                            break;
                        case 4:
                            scaleLow2 = -50f;
                            scaleHigh2 = 1768f;
                            break;
                        case 5:
                            scaleLow2 = -200f;
                            scaleHigh2 = 1000f;
                            break;
                        case 6:
                            scaleLow2 = 260f;
                            scaleHigh2 = 1820f;
                            break;
                        case 7:
                            scaleLow2 = -230f;
                            scaleHigh2 = 1300f;
                            break;

                        case 8:
                            scaleLow2 = -100;
                            scaleHigh2 = 100;
                            break;

                        case 9:
                            scaleLow2 = -1000;
                            scaleHigh2 = 1000;
                            break;

                        default:
                            break;
                    }

                    // Convert the default temperature range to the selected
                    // unit.
                    if (temperatureUnit != 1 &&
                            inputType2 < 8) {
                        double tLow = configurator
                                .convertTemperature(
                                        (double) scaleLow2,
                                        1,
                                        temperatureUnit);

                        double tHigh = configurator
                                .convertTemperature(
                                        (double) scaleHigh2,
                                        1,
                                        temperatureUnit);

                        scaleLow2 = (float) tLow;
                        scaleHigh2 = (float) tHigh;
                    }

                    connectionManager.deviceProperties
                            .put("SCALE_LOW2", scaleLow2);
                    connectionManager.deviceProperties
                            .put("SCALE_HIGH2", scaleHigh2);
                }
            }

            if (requestCode == 0) {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("INPUT_TYPE", inputType);

                // updateRanges reads inputType, which is already updated above, so the new input
                // bounds apply straight away.
                updateRanges(getView());

                // Channel 1 scale is reset to the default endpoints of the new type, as listed in
                // updateRanges.
                switch (inputType) {
                    case 0:
                        scaleLow = -210f;
                        scaleHigh = 760f;
                        break;
                    case 1:
                        scaleLow = -200f;
                        scaleHigh = 1372f;
                        break;
                    case 2:
                        scaleLow = -260f;
                        scaleHigh = 400f;
                        break;
                    case 3:
                        scaleLow = -50f;
                        scaleHigh = 1768f;
                        break;
                    case 4:
                        scaleLow = -50f;
                        scaleHigh = 1768f;
                        break;
                    case 5:
                        scaleLow = -200f;
                        scaleHigh = 1000f;
                        break;
                    case 6:
                        scaleLow = 260f;
                        scaleHigh = 1820f;
                        break;
                    case 7:
                        scaleLow = -230f;
                        scaleHigh = 1300f;
                        break;

                    case 8:
                        scaleLow = -100;
                        scaleHigh = 100;
                        break;

                    case 9:
                        scaleLow = -1000;
                        scaleHigh = 1000;
                        break;

                    default:
                        break;
                }

                // Convert the default temperature range to the selected
                // unit.
                if (temperatureUnit != 1 && inputType < 8) {
                    scaleLow = (float) configurator.convertTemperature(
                            (double) scaleLow, 1, temperatureUnit);
                    scaleHigh = (float) configurator.convertTemperature(
                            (double) scaleHigh, 1, temperatureUnit);
                }

                connectionManager.deviceProperties
                        .put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties
                        .put("SCALE_HIGH", scaleHigh);

                // In op mode 2, the channel 2 scale mirrors channel 1.
                if (opMode == 2) {
                    connectionManager.deviceProperties
                            .put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties
                            .put("SCALE_HIGH2", scaleHigh);
                }
            }

            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("FILTER_LEVEL", filterLevel);
            }

            if (requestCode == 2) {
                breakDirection =
                        (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("BREAK_DIRECTION", breakDirection);
            }

            if (requestCode == 3) {
                inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("INPUT_TYPE2", inputType2);

                updateRanges(getView());

                switch (inputType2) {
                    case 0:
                        scaleLow2 = -210f;
                        scaleHigh2 = 760f;
                        break;
                    case 1:
                        scaleLow2 = -200f;
                        scaleHigh2 = 1372f;
                        break;
                    case 2:
                        scaleLow2 = -260f;
                        scaleHigh2 = 400f;
                        break;
                    case 3:
                        scaleLow2 = -50f;
                        scaleHigh2 = 1768f;
                        break;
                    case 4:
                        scaleLow2 = -50f;
                        scaleHigh2 = 1768f;
                        break;
                    case 5:
                        scaleLow2 = -200f;
                        scaleHigh2 = 1000f;
                        break;
                    case 6:
                        scaleLow2 = 260f;
                        scaleHigh2 = 1820f;
                        break;
                    case 7:
                        scaleLow2 = -230f;
                        scaleHigh2 = 1300f;
                        break;

                    case 8:
                        scaleLow2 = -100;
                        scaleHigh2 = 100;
                        break;

                    case 9:
                        scaleLow2 = -1000;
                        scaleHigh2 = 1000;
                        break;

                    default:
                        break;
                }

                connectionManager.deviceProperties
                        .put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties
                        .put("SCALE_HIGH2", scaleHigh2);
            }

            if (requestCode == 4) {
                filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("FILTER_LEVEL2", filterLevel2);
            }

            if (requestCode == 5) {
                breakDirection2 =
                        (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("BREAK_DIRECTION2", breakDirection2);
            }

            if (requestCode == 7) {
                // The previous unit is kept so the current scale values can be converted from it
                // to the new one.
                byte lastUnit = temperatureUnit;

                temperatureUnit = (byte) data.getIntExtra("ReturnSelected", 0);

                connectionManager.deviceProperties
                        .put("TEMPERATURE_UNIT", temperatureUnit);

                updateRanges(getView());
                // Conversion is decided by channel 1's type only. Values are read from the fields,
                // so an edit not yet stored is converted too.
                if (inputType < 8) {
                    inputZeroLabel = getView().findViewById(R.id.Input_Zero_Label);
                    inputFullLabel = getView().findViewById(R.id.Input_Full_Label);
                    inputZeroLabel2 = getView().findViewById(R.id.Input_Zero_Label2);
                    inputFullLabel2 = getView().findViewById(R.id.Input_Full_Label2);

                    double tLow = configurator.convertTemperature(
                            (double) readFloat(inputZeroLabel),
                            lastUnit, temperatureUnit);

                    double tHigh = configurator.convertTemperature(
                            (double) readFloat(inputFullLabel),
                            lastUnit, temperatureUnit);

                    double tLow2 = configurator.convertTemperature(
                            (double) readFloat(inputZeroLabel2),
                            lastUnit, temperatureUnit);

                    double tHigh2 = configurator.convertTemperature(
                            (double) readFloat(inputFullLabel2),
                            lastUnit, temperatureUnit);

                    scaleLow = (float) tLow;
                    scaleHigh = (float) tHigh;

                    scaleLow2 = (float) tLow2;
                    scaleHigh2 = (float) tHigh2;

                    connectionManager.deviceProperties
                            .put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties
                            .put("SCALE_HIGH", scaleHigh);

                    // In op mode 2, channel 2 again takes channel 1's converted scale.
                    if (opMode == 2) {
                        connectionManager.deviceProperties
                                .put("SCALE_LOW2", scaleLow);
                        connectionManager.deviceProperties
                                .put("SCALE_HIGH2", scaleHigh);
                    } else {
                        connectionManager.deviceProperties
                                .put("SCALE_LOW2", scaleLow2);
                        connectionManager.deviceProperties
                                .put("SCALE_HIGH2", scaleHigh2);
                    }
                }
            }

            // Refresh views with newly chosen configuration setting.
            updateViews(getView());

            // Every accepted selection ends in a full refresh and a save to the device, whichever
            // setting changed.
            if (configurator.saveConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * Called when the fragment is created.  If the configuration data has not
     * been loaded yet, then a request to read and store that data occurs.
     *
     * @param savedInstanceState A Bundle object reference to the fragment's
     *                           previously saved state.
     * @pre None.
     * @post The configuration data has been loaded.
     * @invariant A valid connection manager must be available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // The first creation loads the configuration and marks it. Later creations reuse what is
        // already in deviceProperties.
        if (!isInitialized()) {
            configurator.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    /**
     * Hides the keyboard.
     *
     * @pre None.
     * @post The keyboard is hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the keyboard.
        ((InputMethodManager) getActivity().getSystemService(
                Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getView().getWindowToken(), 0);

    }

    /**
     * Clears all focus from views, triggering their onFocusChange handlers,
     * when the fragment stops being visible to the user.
     *
     * @param isVisibleToUser A boolean representing whether or not the fragment
     *                        is made visible to the user.
     * @pre None.
     * @post The fragment's current focus is cleared.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving the page commits a pending edit. refreshing is false here, so the focused
        // field's handler also saves to the device.
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }

    /**
     * Called when the fragment is accessed.  Without a connected device the
     * activity is left; otherwise the views and ranges are refreshed.
     *
     * @pre Requires that connectionManager be valid.
     * @post The fragment is, at the least, brought up to speed in terms of its
     * view content.
     * @invariant A valid connection manager must be available.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onPause() sets suppressListeners when the fragment is left. It is cleared here so the refresh
        // below and later changes update the views again.
        suppressListeners = false;

        // Without DEVICE_NAME, NavUtils.navigateUpFromSameTask is called with getActivity() and no views are refreshed.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // refreshing stays set during the refresh, so any focus handler fired by it stores
            // values but writes nothing to the device.
            refreshing = true;

            updateViews(getView());
            updateRanges(getView());

            refreshing = false;
        }
    }

    /**
     * Called whenever fragment is navigated away from.  This sets suppress
     * listeners to true.
     *
     * @pre Requires that connectionManager be valid.
     * @post The suppressListeners flag is true.
     * @invariant A valid connection manager must be available.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The shared static flag makes switch and field handlers skip their view refreshes until
        // onResume() clears it.
        suppressListeners = true;
    }
}

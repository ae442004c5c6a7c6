/*
 * Presents one device's settings as an editable form: input scaling, output range, a
 * carrier-attached flag and two alarms, each with low and high setpoints and deadbands. Every
 * field mirrors an entry in the application-wide ConnectionManager.deviceProperties store.
 * bindViews copies store values into local fields and views. When an edit field loses focus, its
 * validator clamps the entry, syncs the paired voltage and current fields, writes every field back
 * through storeFieldValues, and rebinds. Popup lists started with startActivityForResult return
 * choices to onActivityResult, which writes them to the store; the read and write buttons call the
 * shared AiConfigurator and arm a 1.5 second timeout that statusReceiver cancels when a data
 * update arrives.
 */
package com.galtatec.accessory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class UB31AccessoryFragment extends Fragment{
    /**
     * Static, so every instance of this fragment shares one configurator. It is used here for
     * loadDefaults, requestConfig, sendConfig and parseResponse.
     */
    public static final AiConfigurator deviceCommands = new AiConfigurator();


    /**
     * Set true in onPause and false in onResume. Because it is static, the value is shared by
     * every instance.
     */
    private static boolean stopped = false; //disables bindviews() in callbacks if true
    /**
     * Created with the thread that builds the fragment, and used only to post and cancel
     * timeoutTask. Each post is preceded by removeCallbacks, so at most one timeout is pending at
     * a time.
     */
    private final Handler handler = new Handler();
    /**
     * onPause checks this so it unregisters only after a matching registerReceiver in onResume.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false; //true while statusReceiver is registered
    /**
     * Static, so shared across instances. Set true while reloadFieldViews clears focus and while
     * onResume binds and sets ranges; the focus validators read it.
     */
    private static boolean suppressListeners = false; //key value to disable listeners

    //Device settings
    private byte    inputType = 0;
    /**
     * Filled from FILTER_LEVEL in bindViews and from a request code 1 result in onActivityResult.
     */
    private byte    filterLevel = 0;
    /**
     * Both state fields are reset to 0 on every bindViews call.
     */
    private int     zeroState = 0;
    private int     fullState = 0;
    /**
     * Loaded from the SETPOINT and DEADBAND store keys in bindViews.
     */
    private float   setpoint = 0.0f;
    private float   deadband = 0.0f;
    /**
     * Local copies of the SCALE_LOW and SCALE_HIGH store keys, shown with three decimals in the
     * input zero and full fields.
     */
    private float   scaleLow = 0.0f;
    private float   scaleHigh = 0.0f;
    /**
     * Output scale in volts, per the " V" unit labels set in bindViews. The output current fields
     * show four times these values; bindViews raises a negative low value to 0.
     */
    private float   scaleOutLow = 0.0f;
    private float   scaleOutHigh = 0.0f;
    /**
     * Mirrors the TAGNAME store key. bindViews loads it, and storeFieldValues reads it back from
     * the tag field.
     */
    private String  tagName = "";
    /**
     * Scratch array reused in bindViews for each string-array lookup (input types, output types,
     * units, alarm types). Only the latest assignment is meaningful.
     */
    private String[] unitLabels;

    //Output, carrier and alarm settings
    private byte    outputType = 0;
    /**
     * Mirrors CARRIER_ATTACHED. When false, setAlarmAreaEnabled disables the whole alarm area and
     * makes it fully transparent.
     */
    private boolean carrierAttached = false;
    /**
     * After bindViews this holds the stored TA1_TYPE code, which is the list index plus one. Code
     * 0 means no type selected, and codes 1 to 4 drive applyEnableState. Between a popup result
     * and the following bindViews call it briefly holds the raw list index.
     */
    private byte    alarm1Type = 0;
    /**
     * Mirrors TA1_REVERSE: 1 when the alarm 1 break switch is checked, otherwise 0.
     */
    private byte    alarm1Reverse = 0;
    /**
     * Alarm 1 thresholds mirrored from the TA1_* store keys and shown with three decimals in the
     * alarm 1 edit fields.
     */
    private float   ta1SetpointLo = 0.0f;
    private float   ta1SetpointHi = 0.0f;
    private float   ta1DeadbandLo = 0.0f;
    private float   ta1DeadbandHi = 0.0f;
    /**
     * Alarm 2 counterparts of the alarm 1 fields, using the TA2_* keys and the same type encoding:
     * list index plus one, with 0 meaning none.
     */
    private byte    alarm2Type = 0;
    private byte    alarm2Reverse = 0;
    private float   ta2SetpointLo = 0.0f;
    private float   ta2SetpointHi = 0.0f;
    private float   ta2DeadbandLo = 0.0f;
    private float   ta2DeadbandHi = 0.0f;


    //define a writable device properties manager
    private ConnectionManager connection;

    //Define EditText Views update in onCreateView()
    private EditText inputZeroLabel;
    /**
     * These references are looked up again with findViewById in storeFieldValues, reloadFieldViews
     * and bindViews, so they always point into whichever view was last bound or read.
     */
    private EditText inputFullLabel;
    private EditText outputZeroLabel;
    private EditText outputFullLabel;
    private EditText outputZeroCurrent;
    private EditText outputFullCurrent;
    private EditText setpoint1LoField;
    private EditText setpoint1HiField;
    private EditText deadband1LoField;
    private EditText deadband1HiField;
    private EditText setpoint2LoField;
    private EditText setpoint2HiField;
    private EditText deadband2LoField;
    private EditText deadband2HiField;
    private EditText tagNameField;

    //Define Switch Views update in onCreateView()
    private Switch carrierSwitch;
    /**
     * Assigned in onCreateView and again in bindViews before applyEnableState uses them.
     * applyEnableState disables the switch for alarm option 4.
     */
    private Switch alarm1BreakSwitch;
    private Switch alarm2BreakSwitch;

    /**
     * Centralized manager variable updates from UI elements
     * */
    private void storeFieldValues(){
        //Get the current views values in case they have changed
        inputZeroLabel = (EditText)getView().findViewById(R.id.Input_Zero_Label);
        // Needs getView() to be non-null. Numeric fields go through readFloat, so a blank or
        // unparsable entry is stored as 0. Values are written under the same keys bindViews reads,
        // so a bind right after this shows what was stored. Types, switches and output type are
        // not touched here.
        inputFullLabel = (EditText)getView().findViewById(R.id.Input_Full_Label);
        outputZeroLabel = (EditText)getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText)getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrent = (EditText)getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrent = (EditText)getView().findViewById(R.id.Output_Full_Current);
        tagNameField = (EditText)getView().findViewById(R.id.TagName_EditBox);
        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        scaleOutLow = readFloat(outputZeroLabel);
        scaleOutHigh = readFloat(outputFullLabel);
        tagName = tagNameField.getText().toString();

        //Put values to connection manager
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("TAGNAME", tagName);


        //Get the current views values in case they have changed
        setpoint1LoField = (EditText)getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiField = (EditText)getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoField = (EditText)getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiField = (EditText)getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoField = (EditText)getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiField = (EditText)getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoField = (EditText)getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiField = (EditText)getView().findViewById(R.id.Deadband2Hi_EditBox);
        ta1SetpointLo = readFloat(setpoint1LoField);
        ta1SetpointHi = readFloat(setpoint1HiField);
        ta1DeadbandLo = readFloat(deadband1LoField);
        ta1DeadbandHi = readFloat(deadband1HiField);
        ta2SetpointLo = readFloat(setpoint2LoField);
        ta2SetpointHi = readFloat(setpoint2HiField);
        ta2DeadbandLo = readFloat(deadband2LoField);
        ta2DeadbandHi = readFloat(deadband2HiField);
        connection.deviceProperties.put("TA1_SETPOINT_LO", ta1SetpointLo);
        connection.deviceProperties.put("TA1_SETPOINT_HI", ta1SetpointHi);
        connection.deviceProperties.put("TA1_DEADBAND_LO", ta1DeadbandLo);
        connection.deviceProperties.put("TA1_DEADBAND_HI", ta1DeadbandHi);
        connection.deviceProperties.put("TA2_SETPOINT_LO", ta2SetpointLo);
        connection.deviceProperties.put("TA2_SETPOINT_HI", ta2SetpointHi);
        connection.deviceProperties.put("TA2_DEADBAND_LO", ta2DeadbandLo);
        connection.deviceProperties.put("TA2_DEADBAND_HI", ta2DeadbandHi);

    }

    /**
     * Checks if the device fragment initialized yet
     * */
    private boolean isInitialized(){
        //Check connection to device variables
        connection =
                (ConnectionManager) getActivity().getApplication();
        // True once the INITIALIZED key exists; onCreate sets it after its first config request.
        // As a side effect, connection is reassigned, so callers can use it afterwards.
        return (connection.deviceProperties.get("INITIALIZED") != null);
    }


    /**
     * Callback timer runnable
     */
    Runnable timeoutTask = new Runnable() {
        // Posted 1.5 seconds after a read or write request. statusReceiver removes it when any
        // data update arrives, so it runs only when the device gave no reply in time.
        @Override
        public void run() {
            // this code will be executed after 1.5 seconds if no response from device is seen.
            if(isAdded()){
                broadcastStatus(getResources().getString(R.string.Error));
            }
        }
    };

    /**
     * Highlights touch buttons and reports whether the touch ended inside the button
     * */
    private boolean handleTouchHighlight(View v, MotionEvent event){
        // Returns true only for an up event that lands inside the view's bounds, which is the
        // touch listeners' signal to act like a click. Every other event just updates the
        // highlight.
        boolean performClick = false;
        // Clearing focus makes a focused edit field run its focus-loss validator. A typed value is
        // therefore clamped and stored before any popup opens.
        reloadFieldViews(true);

        int action = event.getActionMasked();
        // The rect is in parent coordinates, while event.getX()/getY() are relative to the view,
        // so left and top are added before testing. For a view spanning 100..300 by 50..110, a
        // touch at (20, 10) tests (120, 60), which is inside; a touch at (-5, 10) tests (95, 60),
        // which is outside.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        int highlightColor = 0xFF33CCFF;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(highlightColor);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(highlightColor);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving outside removes the highlight. Moving back inside does not restore it
                // until the next down event.
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())){
                    performClick = true;
                }
                break;
            // getX() and getY() without an index read the first pointer, so a secondary pointer's
            // release is tested at the first pointer's position.
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())){
                    performClick = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return performClick;
    }

    /**
     * Sets min and max range limits of user editable field inputs
     * @param v edit text view
     * @param min min range
     * @param max max range
     * @note ensures entry is parsable later in code so no surprises
     */
    private void attachRangeValidator(final EditText v, final float min, final float max) {
        /**
         * Defines State Changed Listener
         */
        final EditText field = v;

        // A view holds a single focus listener, so each call replaces the previous one.
        // updateRanges runs repeatedly, and the latest limits are the ones that apply.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                float range_min = min;
                float range_max = max;
                // Work happens only on focus loss, so typing is never interrupted; the entry is
                // checked when the user leaves the field.
                if (hasFocus == false)
                {
                        // Both checks use the value read before clamping. Example: limits -12..12
                        // and an entry of 15 set the text to "12.0"; an unparsable entry reads as
                        // 0 and is clamped only if 0 lies outside the range.
                        float f_read = readFloat(field);
                        if(f_read < range_min){
                            field.setText(Float.toString((range_min)));
                        }
                        if(f_read > range_max){
                            field.setText(Float.toString((range_max)));
                        }
                        //Update outputs when inputs change
                        if(field == outputZeroLabel || field == outputFullLabel){
                            outputZeroCurrent.setText(Float.toString(readFloat(outputZeroLabel)*4.0f));
                            outputFullCurrent.setText(Float.toString(readFloat(outputFullLabel)*4.0f));
                        }
                        //Update outputs when inputs change
                        if(field == outputZeroCurrent || field == outputFullCurrent){
                            outputZeroLabel.setText(Float.toString(readFloat(outputZeroCurrent)/4.0f));
                            outputFullLabel.setText(Float.toString(readFloat(outputFullCurrent)/4.0f));
                        }
                        // Writes every field into the store and then rebinds. Rebinding reformats
                        // all fields to three decimals from the store, so "12.0" becomes "12.000".
                        storeFieldValues();
                        if(!suppressListeners && connection.deviceProperties.get("DEVICE_NAME") != null){
                        }
                        // Rebinding is skipped while the fragment is paused, when focus can still
                        // change but the form is not being shown.
                        if(!stopped){
                            bindViews(getView());
                        }
                }
            }
        });
    }

    /**
     * Sets optional min and max range limits of user editable field inputs
     * @param v edit text view
     * @param min min range
     * @param max max range
     * @param limits boolean turn on/off limitation
     * @note ensures entry is parsable later in code so no surprises
     */
    private void attachOptionalRangeValidator(final EditText v, final float min, final float max, final boolean limits) {
        /**
         * Defines State Changed Listener
         */
        final EditText field = v;

        // Same flow as attachRangeValidator, except that clamping happens only when limits is
        // true. updateRanges uses this with limits off for the tag name, so text is never clamped
        // but still triggers storeFieldValues and a rebind.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                float range_min = min;
                float range_max = max;

                if (hasFocus == false)
                {
                    float f_read = readFloat(field);

                    if(limits){
                        if(f_read < range_min){
                            field.setText(Float.toString((range_min)));
                        }
                        if(f_read > range_max){
                            field.setText(Float.toString((range_max)));
                        }
                    }
                    //Update outputs when inputs change
                    if(field == outputZeroLabel || field == outputFullLabel){
                        outputZeroCurrent.setText(Float.toString(readFloat(outputZeroLabel)*4.0f));
                        outputFullCurrent.setText(Float.toString(readFloat(outputFullLabel)*4.0f));
                    }
                    //Update outputs when inputs change
                    if(field == outputZeroCurrent || field == outputFullCurrent){
                        outputZeroLabel.setText(Float.toString(readFloat(outputZeroCurrent)/4.0f));
                        outputFullLabel.setText(Float.toString(readFloat(outputFullCurrent)/4.0f));
                    }
                    storeFieldValues();
                    if(!suppressListeners && connection.deviceProperties.get("DEVICE_NAME") != null){
                    }
                    if(!stopped){
                        bindViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Reloads the fields and clears their focus
     * */
    private void reloadFieldViews(boolean suppress){
        //Get the current views values in case they have changed
        inputZeroLabel = (EditText)getView().findViewById(R.id.Input_Zero_Label);
        // Looks up every edit field again and clears its focus. The focused field runs its
        // validator, which stores and rebinds, while suppressListeners holds the given value. The
        // flag is always reset to false at the end.
        inputFullLabel = (EditText)getView().findViewById(R.id.Input_Full_Label);
        outputZeroLabel = (EditText)getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText)getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrent = (EditText)getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrent = (EditText)getView().findViewById(R.id.Output_Full_Current);
        tagNameField = (EditText)getView().findViewById(R.id.TagName_EditBox);
        suppressListeners = suppress; //suppress listeners while clearing focus
        // Only the field that currently has focus fires a listener. Clearing focus on the other
        // fields changes nothing.
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroCurrent.clearFocus();
        outputFullCurrent.clearFocus();
        tagNameField.clearFocus();

        setpoint1LoField = (EditText)getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiField = (EditText)getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoField = (EditText)getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiField = (EditText)getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoField = (EditText)getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiField = (EditText)getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoField = (EditText)getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiField = (EditText)getView().findViewById(R.id.Deadband2Hi_EditBox);
        setpoint1LoField.clearFocus();
        setpoint1HiField.clearFocus();
        deadband1LoField.clearFocus();
        deadband1HiField.clearFocus();
        setpoint2LoField.clearFocus();
        setpoint2HiField.clearFocus();
        deadband2LoField.clearFocus();
        deadband2HiField.clearFocus();
        suppressListeners = false;              //keep clear on false
    }

    /**
     * Reads floating point editable fields
     * @param editable field to read
     */
    private float readFloat(EditText editable){
        // Returns 0 for empty or unparsable text instead of throwing. Commas are replaced with
        // dots so locale-formatted text parses: "2,5" gives 2.5, while "1.234,5" becomes "1.234.5"
        // and reads as 0.
        float read = 0.0f;
        try {
            read = Float.valueOf(editable.getText().toString().replace(',', '.'));
        }
        catch(NumberFormatException nfe) {
            read = 0;
        }
        return read;
    }

    /**
     * Enables an alarm based upon its option selection
     * @param option alarm option
     * @param alarmNum number of alarm
     */
    private void applyEnableState(int option, int alarmNum){
        // Option is a stored alarm type code. 1 enables only the high setpoint and deadband, 2
        // only the low pair, 3 both pairs, and 4 nothing, including the break switch. Any other
        // code, including 0, leaves the controls unchanged; disabled controls are drawn at half
        // alpha.
        switch(alarmNum) {
            case 1:
                switch(option){
                    case 3:
                        setpoint1LoField.setEnabled(true);
                        deadband1LoField.setEnabled(true);
                        setpoint1HiField.setEnabled(true);
                        deadband1HiField.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoField.setAlpha(1.0f); //enabled
                        deadband1LoField.setAlpha(1.0f);
                        setpoint1HiField.setAlpha(1.0f);
                        deadband1HiField.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    case 1:
                        setpoint1LoField.setEnabled(false);
                        deadband1LoField.setEnabled(false);
                        setpoint1HiField.setEnabled(true);
                        deadband1HiField.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoField.setAlpha(0.5f); //disabled
                        deadband1LoField.setAlpha(0.5f);
                        setpoint1HiField.setAlpha(1.0f);
                        deadband1HiField.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    case 2:
                        setpoint1LoField.setEnabled(true);
                        deadband1LoField.setEnabled(true);
                        setpoint1HiField.setEnabled(false);
                        deadband1HiField.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoField.setAlpha(1.0f); //enabled
                        deadband1LoField.setAlpha(1.0f);
                        setpoint1HiField.setAlpha(0.5f); //disabled
                        deadband1HiField.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    case 4:
                        setpoint1LoField.setEnabled(false);
                        deadband1LoField.setEnabled(false);
                        setpoint1HiField.setEnabled(false);
                        deadband1HiField.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(false);
                        setpoint1LoField.setAlpha(0.5f); //disabled
                        deadband1LoField.setAlpha(0.5f);
                        setpoint1HiField.setAlpha(0.5f);
                        deadband1HiField.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(0.5f);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(option){
                    case 3:
                        setpoint2LoField.setEnabled(true);
                        deadband2LoField.setEnabled(true);
                        setpoint2HiField.setEnabled(true);
                        deadband2HiField.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoField.setAlpha(1.0f); //enabled
                        deadband2LoField.setAlpha(1.0f);
                        setpoint2HiField.setAlpha(1.0f);
                        deadband2HiField.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);
                        break;
                    case 1:
                        setpoint2LoField.setEnabled(false);
                        deadband2LoField.setEnabled(false);
                        setpoint2HiField.setEnabled(true);
                        deadband2HiField.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoField.setAlpha(0.5f); //disabled
                        deadband2LoField.setAlpha(0.5f);
                        setpoint2HiField.setAlpha(1.0f);
                        deadband2HiField.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);
                        break;
                    case 2:
                        setpoint2LoField.setEnabled(true);
                        deadband2LoField.setEnabled(true);
                        setpoint2HiField.setEnabled(false);
                        deadband2HiField.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoField.setAlpha(1.0f); //enabled
                        deadband2LoField.setAlpha(1.0f);
                        setpoint2HiField.setAlpha(0.5f); //disabled
                        deadband2HiField.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(1.0f);
                        break;
                    case 4:
                        setpoint2LoField.setEnabled(false);
                        deadband2LoField.setEnabled(false);
                        setpoint2HiField.setEnabled(false);
                        deadband2HiField.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(false);
                        setpoint2LoField.setAlpha(0.5f); //disabled
                        deadband2LoField.setAlpha(0.5f);
                        setpoint2HiField.setAlpha(0.5f);
                        deadband2HiField.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(0.5f);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the enablement of all alarm elements based on the carrier state
     * @param state of carrier attached
     * @param v field to grey
     */
    private void setAlarmAreaEnabled(boolean state, View v){
        // Enabling the whole subtree switches every child on. The per-alarm states are then
        // reapplied so that fields their alarm type excludes are disabled again; swapping the
        // order would leave them all enabled.
        setViewTreeEnabled(v.findViewById(R.id.Alarm_Area), state);
        if(state){
            applyEnableState(alarm1Type, 1);
            applyEnableState(alarm2Type, 2);
        }
        // The carrier-off state uses alpha 0, so the alarm area becomes fully transparent rather
        // than greyed like individual disabled fields.
        float active = (state ? 1.0f:0.0f);
        v.findViewById(R.id.Alarm_Area).setAlpha(active); //enabled / disabled
    }

    /**
     * Sets the enablement of a view and all of its children
     * */
    private void setViewTreeEnabled(View v, boolean state){
        // Recurses depth-first through every ViewGroup, setting the same enabled state on each
        // descendant.
        v.setEnabled(state);
        if(v instanceof ViewGroup){
            for(int index = 0; index < ((ViewGroup) v).getChildCount(); index++){
                setViewTreeEnabled(((ViewGroup) v).getChildAt(index), state);
            }
        }
    }

    /**
     * Broadcasts a status update intent
     * */
    private void broadcastStatus(String update){
        //broadcast the status text
        Intent returnIntent = new Intent("com.galtatec.intent.STATUS");
        // The text travels in the STATUS extra of a broadcast sent through the host activity, so
        // getActivity() must be non-null when this is called.
        returnIntent.putExtra("STATUS", update);
        getActivity().sendBroadcast(returnIntent);
    }

    /**
     * Runs after onCreate, which sets connection. Validators are attached from the current
     * inputType and outputType fields. On a fresh instance these are still 0, and onResume
     * recalculates the limits after loading the stored types.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ub31_accessory, container, false);
        updateRanges(v);
        // bindViews unboxes every store value it reads, so it needs those keys present. Binding is
        // done only when a device name is stored.
        if(connection.deviceProperties.get("DEVICE_NAME") != null){
            bindViews(v);
        }

        //Input type selection button
        ((View)v.findViewById(R.id.Input_Type_Button)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)){
                    // The popup result comes back to onActivityResult(int, int, Intent) with request code 0.
                    v.performClick();
                    // The popup receives the string array to list, the index to preselect and a
                    // header text. Its choice comes back under ReturnSelected.
                    Intent popupIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    //pass values to popup activity
                    popupIntent.putExtra("StringListId", R.array.Input_Type_uB31);
                    // The input type is passed as the list index directly, with no offset, unlike
                    // the alarm types.
                    popupIntent.putExtra("SelectedItem", (int)inputType);
                    popupIntent.putExtra("Header", "Input Type Options");

                    //call popup activity
                    startActivityForResult(popupIntent, 0);
                    //transition to popup activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Read configuration button
        ((View)v.findViewById(R.id.Read_Config)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // removeCallbacks before postDelayed restarts the 1.5 second window on each press
                // instead of queueing several timeouts.
                deviceCommands.requestConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500); //Timer that fires after 1.5s
            }
        });

        //Write configuration button
        ((View)v.findViewById(R.id.Write_Config)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Committing any focused edit first makes its value reach the store before the
                // configuration is sent.
                reloadFieldViews(true);
                // These three keys are overwritten with fixed values before every send, whatever
                // the form shows. The output type picked in this form is kept separately under
                // OUTPUT_TYPE_UBTA.
                connection.deviceProperties.put("ALARM_ENABLE", 0);
                connection.deviceProperties.put("ALARM_REVERSE", 0);
                connection.deviceProperties.put("OUTPUT_TYPE", (byte)1);
                deviceCommands.sendConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500); //Timer that fires after 1.5s
            }
        });

        //Define touch enabled button (not clickable as standard)
        ((View)v.findViewById(R.id.Output_Range_Button)).setOnTouchListener(new View.OnTouchListener() {
            // Same touch handling as the input type button. Request code 2 returns to
            // onActivityResult, and the output type is passed as the list index.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)){
                    v.performClick();
                    //EXECUTE NORMAL BUTTON PRESS PROCESS
                    Intent popupIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    //pass values to popup activity
                    popupIntent.putExtra("StringListId", R.array.Output_Type_UBTA);
                    popupIntent.putExtra("SelectedItem", (int)outputType);
                    popupIntent.putExtra("Header", "Output Type Options");

                    //call popup activity
                    startActivityForResult(popupIntent, 2);
                    //transition to popup activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Define carrier attached switch
        carrierSwitch = (Switch) v.findViewById(R.id.Carrier_Attached);
        // setChecked fires this listener only when the state changes. A bind that changes the
        // switch writes the same value back into the store and re-applies the alarm area state.
        carrierSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            carrierAttached = isChecked;
                //Send it to Manager
                connection.deviceProperties.put(
                        "CARRIER_ATTACHED",
                        carrierAttached
                );
            // Here v is the root view inflated in onCreateView, captured by the listener. It is
            // not the switch itself.
            setAlarmAreaEnabled(carrierAttached, v);
            }
        });

        //Define touch enabled button (not clickable as standard)
        ((View)v.findViewById(R.id.Alarm1_Enable_Button)).setOnTouchListener(new View.OnTouchListener() {
            // Request code 5 returns the chosen alarm 1 list index to onActivityResult.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)){
                    v.performClick();
                    //EXECUTE NORMAL BUTTON PRESS PROCESS
                    Intent popupIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    //pass values to popup activity
                    popupIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // Stored type codes are one above list indexes, so 1 is subtracted. Example:
                    // code 3 preselects item 2, and code 0 (none) gives -1, which is raised to
                    // item 0.
                    int alarm1TypePassed = alarm1Type - 1;
                    if(alarm1TypePassed < 0){
                        alarm1TypePassed = 0;
                    }
                    popupIntent.putExtra("SelectedItem", alarm1TypePassed);
                    popupIntent.putExtra("Header", "Carrier Alarm 1 Options");

                    //call popup activity
                    startActivityForResult(popupIntent, 5);
                    //transition to popup activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Define touch enabled button (not clickable as standard)
        ((View)v.findViewById(R.id.Alarm2_Enable_Button)).setOnTouchListener(new View.OnTouchListener() {
            // Alarm 2 counterpart of the alarm 1 button, using request code 6 and the same
            // code-to-index conversion.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)){
                    v.performClick();
                    //EXECUTE NORMAL BUTTON PRESS PROCESS
                    Intent popupIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    //pass values to popup activity
                    popupIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    int alarm2TypePassed = alarm2Type - 1;
                    if(alarm2TypePassed < 0){
                        alarm2TypePassed = 0;
                    }

                    popupIntent.putExtra("SelectedItem", alarm2TypePassed);
                    popupIntent.putExtra("Header", "Carrier Alarm 2 Options");

                    //call popup activity
                    startActivityForResult(popupIntent, 6);
                    //transition to popup activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Define alarm 1 break switch
        alarm1BreakSwitch = (Switch) v.findViewById(R.id.Alarm1_Break);
        // The switch writes 1 or 0 into TA1_REVERSE. bindViews calling setChecked triggers this
        // too, writing back the value it just loaded.
        alarm1BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    alarm1Reverse = (byte)1;
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA1_REVERSE",
                            alarm1Reverse
                    );
                }
                else{
                    alarm1Reverse = (byte)0;
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA1_REVERSE",
                            alarm1Reverse
                    );
                }
            }
        });

        //Define alarm 2 break switch
        alarm2BreakSwitch = (Switch) v.findViewById(R.id.Alarm2_Break);
        // Alarm 2 counterpart, writing 1 or 0 into TA2_REVERSE.
        alarm2BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    alarm2Reverse = (byte)1;
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA2_REVERSE",
                            alarm2Reverse
                    );
                }
                else{
                    alarm2Reverse = (byte)0;
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA2_REVERSE",
                            alarm2Reverse
                    );
                }
            }
        });

        return v;
    }

    /**
     * Handles only RESULT_OK results and dispatches on the request code; cancelled popups change
     * nothing. Every branch writes its choice to the store, because the bindViews call at the end
     * reloads all local fields from the store.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent){
        super.onActivityResult(requestCode, resultCode, returnIntent);
        switch(resultCode){
            case Activity.RESULT_OK:
                if(requestCode == 0) {
                    // The returned index is stored directly as the input type code.
                    inputType = (byte) returnIntent.getIntExtra("ReturnSelected", 0);

                    //Send it to Manager
                    connection.deviceProperties.put(
                            "INPUT_TYPE",
                            inputType
                    );
                    // Runs with the new inputType so the validators use the new input limits right
                    // away.
                    updateRanges(getView());
                    // Resets the input scale to the full span of the selected type; for example,
                    // type 2 gives -20..20. Codes outside 0..5 keep the previous scale values.
                    switch(inputType){
                        case 0:
                            scaleLow = -60.0f;
                            scaleHigh = 60.0f;
                            break;
                        case 1:
                            scaleLow = -40.0f;
                            scaleHigh = 40.0f;
                            break;
                        case 2:
                            scaleLow =  -20.0f;
                            scaleHigh = 20.0f;
                            break;
                        case 3:
                            scaleLow =  -10.0f;
                            scaleHigh = 10.0f;
                            break;
                        case 4:
                            scaleLow =  -5.0f;
                            scaleHigh = 5.0f;
                            break;
                        case 5:
                            scaleLow =  -1.0f;
                            scaleHigh = 1.0f;
                            break;
                        }

                        //Send it to Manager
                        connection.deviceProperties.put("SCALE_LOW", scaleLow);
                        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
                if(requestCode == 1) {
                    // Request code 1 stores the returned index as the filter level.
                    filterLevel = (byte) returnIntent.getIntExtra("ReturnSelected",0);
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "FILTER_LEVEL",
                            filterLevel
                    );
                }

                if(requestCode == 2) {
                    // Types 0 and 1 reset the output scale to 0..5 volts, and type 2 to 1..5.
                    // Other codes keep the previous scale; onResume also calls updateRanges, which
                    // applies the matching output limits.
                    outputType = (byte) returnIntent.getIntExtra("ReturnSelected",0);

                    //Adjust scale
                    switch(outputType){
                        case 0:
                            scaleOutLow = 0.0f;
                            scaleOutHigh = 5.0f;
                            break;
                        case 1:
                            scaleOutLow = 0.0f;
                            scaleOutHigh = 5.0f;
                            break;
                        case 2:
                            scaleOutLow = 1.0f;
                            scaleOutHigh = 5.0f;
                            break;
                    }

                    //Send it to Manager
                    connection.deviceProperties.put(
                            "OUTPUT_TYPE_UBTA",
                            outputType
                    );
                    connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                    connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
                }
                if(requestCode == 5) {
                    // The list index is kept here, but the stored code is index plus one. Example:
                    // picking item 0 stores TA1_TYPE 1, which applyEnableState treats as
                    // high-only.
                    alarm1Type = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA1_TYPE",
                            (byte) (alarm1Type + 1) //stored type is one above the list index
                    );

                }
                if(requestCode == 6){
                    alarm2Type = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                    //Send it to Manager
                    connection.deviceProperties.put(
                            "TA2_TYPE",
                            (byte) (alarm2Type + 1) //stored type is one above the list index
                    );
                }
                // Reloads every local field from the store; this is when alarm1Type and alarm2Type
                // become stored codes again.
                bindViews(getView());
            default:
                break;
        }
    }

    /**
     * Sets up the connection and requests device values on first launch
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigns connection before any view is created. onCreateView and its listeners depend on
        // it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //Check connection to device variables
        connection =
                (ConnectionManager) getActivity().getApplication();
        // The INITIALIZED key is set right after the first request. Later creations of this
        // fragment skip loading defaults and asking the device, and work from what the store
        // already holds.
        if(!isInitialized()) {       //only on first launch with this device selected
            deviceCommands.loadDefaults();
            deviceCommands.requestConfig(); //get the device inputs
            connection.deviceProperties.put("INITIALIZED", true);
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 1500);    //Timer that fires after 1.5s
        }
    }

    /**
     * Bind All Views
     */
    public void bindViews(View view){
        //Get values from Manager
        inputType = (byte)connection.deviceProperties.get("INPUT_TYPE");
        // The casts require each key to hold a matching boxed type (Byte, Float, String or
        // Boolean) or the read throws. This is why values are written with explicit (byte) casts
        // elsewhere in this class.
        filterLevel = (byte)connection.deviceProperties.get("FILTER_LEVEL");
        zeroState = 0;
        fullState = 0;
        setpoint = (float)connection.deviceProperties.get("SETPOINT");
        deadband = (float)connection.deviceProperties.get("DEADBAND");
        tagName = (String)connection.deviceProperties.get("TAGNAME");
        scaleLow = (float)connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connection.deviceProperties.get("SCALE_HIGH");
        scaleOutLow = (float)connection.deviceProperties.get("SCALE_OUT_LOW");
        // A negative stored low value is shown as 0, and the current field derived from it is 0 as
        // well.
        if(scaleOutLow < 0.0f){
            scaleOutLow = 0.0f; //must be positive
        }
        scaleOutHigh = (float)connection.deviceProperties.get("SCALE_OUT_HIGH");
        outputType = (byte)connection.deviceProperties.get("OUTPUT_TYPE_UBTA");

//////////////////////////////UPDATE AI PORTION///////////////////////////////////////////////////
        /**
         * update input label
         */
        Resources resources = getResources();
        // inputType is used directly as the array index, so it must be within the input type
        // list's length.
        unitLabels = resources.getStringArray(R.array.Input_Type_uB31);
        TextView label = (TextView) view.findViewById(R.id.Input_Type_TextView);
        label.setText(unitLabels[inputType]);

        /**
         * update output label
         */
        unitLabels = resources.getStringArray(R.array.Output_Type_UBTA);
        label = (TextView) view.findViewById(R.id.Output_Range_TextView);
        label.setText((unitLabels[outputType]));

        /**
         * Update unit for zero/full inputs
         */
        unitLabels = resources.getStringArray(R.array.Poll_Units_uB31);
        // The loop and the two lines after it label all four zero and full fields with the first
        // poll unit. The lines below then overwrite both output labels with " V".
        for(int unitLabelIndex = 0; unitLabelIndex<2; unitLabelIndex++) {
            TextView unitLabel;
            if (unitLabelIndex == 0) {
                unitLabel = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else {
                unitLabel = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
            }
            unitLabel.setText((unitLabels[0]));
        }
        label = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
        label.setText((unitLabels[0]));
        label = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
        label.setText((unitLabels[0]));

        /**
         * update output units
         */
        label = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
        // These replace the unit set a few lines above, so only the input fields keep the poll
        // unit.
        label.setText(" V");
        label = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
        label.setText(" V");

        /**
         * update Input Zero
         */
        String zeroText = String.format(Locale.getDefault(), "%.3f", scaleLow);
        // Formatting uses the default locale, so a comma locale shows "1,500". readFloat accepts
        // that form when the field is read back.
        inputZeroLabel = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + zeroText);

        /**
         * update Input Full
         */
        String fullText = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullLabel = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + fullText);

        /**
         * update Output Zero (Voltage)
         */
        String zeroText2 = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroLabel = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + zeroText2);

        /**
         * update Output Full (Voltage)
         */
        String fullText2 = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullLabel = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + fullText2);

        /**
         * update Output Zero (Current)
         */
        String zeroCurrentText = String.format(Locale.getDefault(), "%.3f", scaleOutLow*4.0f);
        // The current field shows four times the voltage: a low value of 1.0 is shown as "4.000".
        outputZeroCurrent = (EditText) view.findViewById(R.id.Output_Zero_Current);
        outputZeroCurrent.setText("" + zeroCurrentText);

        /**
         * update Output Full (Current)
         */
        String fullCurrentText = String.format(Locale.getDefault(), "%.3f", scaleOutHigh*4.0f);
        outputFullCurrent = (EditText) view.findViewById(R.id.Output_Full_Current);
        outputFullCurrent.setText("" + fullCurrentText);

        /**
         * Grab Tag Name
         */
        String tagN = String.format(Locale.getDefault(), "%s", tagName);
        // The %s format copies the stored tag text unchanged into the tag field.
        tagNameField = (EditText) view.findViewById(R.id.TagName_EditBox);
        tagNameField.setText("" + tagN);

        /**
         * Grab carrier attachment
         */
        carrierAttached = (boolean)connection.deviceProperties.get("CARRIER_ATTACHED");
        // If this changes the switch state, the carrier listener runs setAlarmAreaEnabled with the
        // alarm types loaded in the previous bind. The calls at the end of this method redo that
        // work with the new values.
        Switch carrierSwitch = (Switch)view.findViewById(R.id.Carrier_Attached);
        carrierSwitch.setChecked(carrierAttached);

/////////////////////////UPDATE TA PORTION//////////////////////////////////////////////////////
        /**
         * Get the value of alarms
         */
        alarm1Type = (byte) connection.deviceProperties.get("TA1_TYPE");
        // Alarm types come back as stored codes, one above their list index; code 0 means none
        // selected.
        alarm1Reverse = (byte) connection.deviceProperties.get("TA1_REVERSE");
        ta1SetpointLo =  (float) connection.deviceProperties.get("TA1_SETPOINT_LO");
        ta1SetpointHi =  (float) connection.deviceProperties.get("TA1_SETPOINT_HI");
        ta1DeadbandLo =  (float) connection.deviceProperties.get("TA1_DEADBAND_LO");
        ta1DeadbandHi =  (float) connection.deviceProperties.get("TA1_DEADBAND_HI");
        alarm2Type = (byte) connection.deviceProperties.get("TA2_TYPE");
        alarm2Reverse = (byte) connection.deviceProperties.get("TA2_REVERSE");
        ta2SetpointLo =  (float) connection.deviceProperties.get("TA2_SETPOINT_LO");
        ta2SetpointHi =  (float) connection.deviceProperties.get("TA2_SETPOINT_HI");
        ta2DeadbandLo =  (float) connection.deviceProperties.get("TA2_DEADBAND_LO");
        ta2DeadbandHi =  (float) connection.deviceProperties.get("TA2_DEADBAND_HI");

        /**
         * update Alarms Area
         */
        //Update alarm type 1
        unitLabels = resources.getStringArray(R.array.Alarm_Carrier_Type);
        int alarm1Index = alarm1Type - 1; //list index is one below the stored type
        TextView textSelect = (TextView) view.findViewById(R.id.Alarm1_Enable_TextView);
        // Code 0 gives index -1, shown as the "Select" prompt instead of a list entry.
        if(alarm1Index < 0){
            textSelect.setText("Select");
        }
        else {
            textSelect.setText(unitLabels[alarm1Index]);
        }
        //Update alarm type 2
        int alarm2Index = alarm2Type - 1; //list index is one below the stored type
        textSelect = (TextView) view.findViewById(R.id.Alarm2_Enable_TextView);
        if(alarm2Index < 0){
            textSelect.setText("Select");
        }
        else {
            textSelect.setText(unitLabels[alarm2Index]);
        }
        // Programmatic setChecked also runs the break switch listeners, which store the same 1 or
        // 0 again.
        Switch alarm1Break = (Switch)view.findViewById(R.id.Alarm1_Break);
        if(alarm1Reverse == 1) {
            alarm1Break.setChecked(true);
        }
        else {
            alarm1Break.setChecked(false);
        }
        Switch alarm2Break = (Switch)view.findViewById(R.id.Alarm2_Break);
        if(alarm2Reverse == 1) {
            alarm2Break.setChecked(true);
        }
        else {
            alarm2Break.setChecked(false);
        }


        /**
         * Update unit for alarm inputs
         */
        unitLabels = resources.getStringArray(R.array.Poll_Units_uB31);
        TextView tvUnits = (TextView) view.findViewById(R.id.Setpoint1_Unit_Label);
        tvUnits.setText(unitLabels[0]);
        tvUnits = (TextView) view.findViewById(R.id.Deadband1_Unit_Label);
        tvUnits.setText(unitLabels[0]);
        tvUnits = (TextView) view.findViewById(R.id.Setpoint2_Unit_Label);
        tvUnits.setText(unitLabels[0]);
        tvUnits = (TextView) view.findViewById(R.id.Deadband2_Unit_Label);
        tvUnits.setText(unitLabels[0]);


        /**
         * Grab types fields
         */
        setpoint1LoField = (EditText)view.findViewById(R.id.Setpoint1Lo_EditBox);
        // Fresh references are needed because applyEnableState below enables, disables and fades
        // these fields and switches.
        setpoint1HiField = (EditText)view.findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoField = (EditText)view.findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiField = (EditText)view.findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoField = (EditText)view.findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiField = (EditText)view.findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoField = (EditText)view.findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiField = (EditText)view.findViewById(R.id.Deadband2Hi_EditBox);
        alarm1BreakSwitch = (Switch)view.findViewById(R.id.Alarm1_Break);
        alarm2BreakSwitch = (Switch)view.findViewById(R.id.Alarm2_Break);

        //Grab settings
        String ta1_setpoint_lo = String.format(Locale.getDefault(), "%.3f", ta1SetpointLo);
        setpoint1LoField.setText(ta1_setpoint_lo);
        String ta1_setpoint_hi = String.format(Locale.getDefault(), "%.3f", ta1SetpointHi);
        setpoint1HiField.setText(ta1_setpoint_hi);
        String ta1_deadband_lo = String.format(Locale.getDefault(), "%.3f", ta1DeadbandLo);
        deadband1LoField.setText(ta1_deadband_lo);
        String ta1_deadband_hi = String.format(Locale.getDefault(), "%.3f", ta1DeadbandHi);
        deadband1HiField.setText(ta1_deadband_hi);
        String ta2_setpoint_lo = String.format(Locale.getDefault(), "%.3f", ta2SetpointLo);
        setpoint2LoField.setText(ta2_setpoint_lo);
        String ta2_setpoint_hi = String.format(Locale.getDefault(), "%.3f", ta2SetpointHi);
        setpoint2HiField.setText(ta2_setpoint_hi);
        String ta2_deadband_lo = String.format(Locale.getDefault(), "%.3f", ta2DeadbandLo);
        deadband2LoField.setText(ta2_deadband_lo);
        String ta2_deadband_hi = String.format(Locale.getDefault(), "%.3f", ta2DeadbandHi);
        deadband2HiField.setText(ta2_deadband_hi);

        //Apply alarm enable states and carrier state
        Switch carrierState = (Switch) view.findViewById(R.id.Carrier_Attached);

        // Per-alarm states are applied first. When the carrier is off, setAlarmAreaEnabled then
        // disables and hides the whole area; when it is on, it re-enables the tree and reapplies
        // these states.
        applyEnableState(alarm1Type, 1);
        applyEnableState(alarm2Type, 2);
        carrierState.setChecked(carrierAttached);
        setAlarmAreaEnabled(carrierAttached, view);
    }

    /**
     * Hides the soft keyboard
     **/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is already set by onCreateView at this point, so its window token can be used
        // to close the keyboard.
        super.onActivityCreated(savedInstanceState);
        //hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the view returned by getView() is used to close the soft keyboard.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Clears focus from the fields when called with false
     * @param isVisibleToUser flag
     * */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment is resumed but no longer shown, focus is cleared with suppression off,
        // so an unfinished edit is validated and stored. The isResumed() check also ensures
        // getView() exists.
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser) {
            reloadFieldViews(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopped is static, so any instance reaching onResume() re-enables rebinding from focus
        // listeners for all instances.
        stopped = false;

        // With no device selected the receiver is not registered. receiverRegistered stays false,
        // so onPause skips unregistering.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity()); //no device selected
        }else {                                                                        //Creates a callback for receiving status broadcast response from devices
            // Receives raw device replies while resumed; onPause removes it again.
            getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            // Listener suppression is held across binding and range setup and is released right
            // after.
            suppressListeners = true;
            bindViews(getView());
            // Runs after bindViews so the limits come from the input and output types just loaded
            // from the store.
            updateRanges(getView());
            suppressListeners = false;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Focus changes after this point still store values but skip rebinding, because stopped is
        // checked in the validators.
        stopped = true;
        if(receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver); //remove the callback for receiving device responses
            receiverRegistered = false;
        }
    }

    /**
     * Sets listeners and updates ranges on EditText fields after inputLo values read or change
     * @param vw is the root view
     * */
    private void updateRanges(View vw){
        // Input types 0..5 map to symmetric ranges of ±60, ±40, ±20, ±10, ±5 and ±1. Any other
        // code leaves both limits at 0, which makes every widened limit 0 as well.
        float inpLo = 0.0f; //change to input ranges
        float inpHi = 0.0f;
        float outLo = 0.0f;  //change to output ranges
        float outHi = 0.0f;
        switch(inputType){
            case 0:
                inpLo = -60.0f;
                inpHi = 60.0f;
                break;
            case 1:
                inpLo = -40.0f;
                inpHi = 40.0f;
                break;
            case 2:
                inpLo = -20.0f;
                inpHi = 20.0f;
                break;
            case 3:
                inpLo = -10.0f;
                inpHi = 10.0f;
                break;
            case 4:
                inpLo = -5.0f;
                inpHi = 5.0f;
                break;
            case 5:
                inpLo = -1.0f;
                inpHi = 1.0f;
                break;
        }
        // Each input limit is widened by 10% of the span. Type 3 (-10..10) has a span of 20, so
        // the setpoint fields accept -12..12 and the deadband fields accept 0..22 (2 + 20).
        float bandBuffer = 0.1f; //10% correction
        float inpLoCorrect = inpLo - (bandBuffer*(inpHi - inpLo));
        float inpHiCorrect = inpHi + (bandBuffer*(inpHi - inpLo));
        float bandCorrection = (bandBuffer*(inpHi - inpLo)) + (inpHi - inpLo);

        //Update input side ranges
        attachRangeValidator((EditText) vw.findViewById(R.id.Input_Zero_Label), inpLoCorrect, inpHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Input_Full_Label), inpLoCorrect, inpHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Setpoint1Lo_EditBox), inpLoCorrect, inpHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Setpoint1Hi_EditBox), inpLoCorrect, inpHiCorrect);
        // Deadbands are limited to 0 through the span plus its 10% buffer, so they are never
        // negative.
        attachRangeValidator((EditText) vw.findViewById(R.id.Deadband1Lo_EditBox), 0.0f, bandCorrection);
        attachRangeValidator((EditText) vw.findViewById(R.id.Deadband1Hi_EditBox), 0.0f, bandCorrection);
        attachRangeValidator((EditText) vw.findViewById(R.id.Setpoint2Lo_EditBox), inpLoCorrect, inpHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Setpoint2Hi_EditBox), inpLoCorrect, inpHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Deadband2Lo_EditBox), 0.0f, bandCorrection);
        attachRangeValidator((EditText) vw.findViewById(R.id.Deadband2Hi_EditBox), 0.0f, bandCorrection);


        // Output types 0 and 1 span 0..5 volts and type 2 spans 1..5. Other codes reuse the
        // widened input limits.
        switch(outputType){
            case 0:
                outLo = 0.0f;
                outHi = 5.0f;
                break;
            case 1:
                outLo = 0.0f;
                outHi = 5.0f;
                break;
            case 2:
                outLo = 1.0f;
                outHi = 5.0f;
                break;
            default: //other output types use the corrected input range
                outLo = inpLoCorrect;
                outHi = inpHiCorrect;
                break;
        }
        bandBuffer = 0.1f; //10% correction
        // Type 2 widens by 0.4 on each side to 0.6..5.4. Types 0 and 1 widen to -0.5..5.5, and the
        // switch below then raises the low limit to 0, giving 0..5.5. Other codes take the range
        // above unchanged.
        float outLoCorrect = outLo - (bandBuffer*(outHi - outLo));
        float outHiCorrect = outHi + (bandBuffer*(outHi - outLo));
        switch(outputType){
            case 0:
                outLoCorrect = 0.0f;
                break;
            case 1:
                outLoCorrect = 0.0f;
                break;
            case 2:
                break;
            default: //no extra correction
                outLoCorrect = outLo;
                outHiCorrect = outHi;
                break;
        }

        //Update output side ranges
        attachRangeValidator((EditText) vw.findViewById(R.id.Output_Zero_Label), outLoCorrect, outHiCorrect);
        attachRangeValidator((EditText) vw.findViewById(R.id.Output_Full_Label), outLoCorrect, outHiCorrect);
        // Both limits of the current fields are scaled by 4. With output type 2 they accept 2.4
        // to 21.6; with types 0 and 1 they accept 0 to 22.
        attachRangeValidator((EditText) vw.findViewById(R.id.Output_Zero_Current), outLoCorrect*4.0f, outHiCorrect*4.0f);
        attachRangeValidator((EditText) vw.findViewById(R.id.Output_Full_Current), outLoCorrect*4.0f, outHiCorrect*4.0f);

        //Tag name has no range limits
        attachOptionalRangeValidator((EditText) vw.findViewById(R.id.TagName_EditBox), 0,0, false);

    }

    /**
     * Listens for config and read status updates and broadcasts the resulting status
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Only DATAUPDATE broadcasts are handled. The VALUE bytes are passed to
        // deviceCommands.parseResponse, whose result gives a response kind and an outcome.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                byte[] returnData = intent.getByteArrayExtra("VALUE");
                CalResult readCheck = deviceCommands.parseResponse(returnData);
                // Any data update cancels the pending timeout before the code is checked, so even
                // a reply with an unhandled code prevents the error status.
                handler.removeCallbacks(timeoutTask);
                switch (readCheck.getCode()) {
                    case 0: //read response
                        // A value of 1 marks success. After a successful read the form is rebound
                        // and the limits rebuilt, since the device may have reported different
                        // input or output types.
                        if (readCheck.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            bindViews(getView());
                            updateRanges(getView());
                        } else {
                            broadcastStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1: //write response
                        if (readCheck.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
}

/*
 * Edits one device's configuration through a screen of choice buttons, switches and numeric boxes,
 * keeping every value in the shared deviceProperties map held by ConnectionManager.
 * populateViews() copies that map into the fields and widgets, and focus-loss validators, switch
 * listeners and list-selection results write edits back into it. applyInputRanges() derives clamp
 * limits from the current input and output types and re-attaches the validators whenever a type
 * changes. Read and Write go through the static ConfigProtocol and arm a 1500 ms timeout.
 * dataReceiver cancels that timeout when a DATAUPDATE broadcast arrives and reports the outcome as
 * a STATUS broadcast.
 */
package com.galtatec.accessory3;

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

/**
 * Fragment whose state lives mostly in the application-wide deviceProperties map, so a new
 * instance shows the same values as the last one.
 */
public class Ub37ConfigFragment extends Fragment {
    /**
     * Static, so every instance of the fragment sends and parses through the same ConfigProtocol
     * object.
     */
    public static final ConfigProtocol protocol = new ConfigProtocol();
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment; it
     * only carries timeoutRunnable.
     */
    private final Handler handler = new Handler();
    private ConnectionManager connectionManager;
    private String[] unitNames;

    /**
     * Local copies of the device values; populateViews() reloads all of them from
     * deviceProperties, and the widgets are filled from these copies.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private int alarmEnable = 0;
    private int alarmReverse = 0;
    private float setpoint = 0;
    private float deadband = 0;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private float scaleOutLow = 0;
    private float scaleOutHigh = 0;
    /**
     * Stored as short because populateViews() casts the BREAK_DIRECTION entry to short and uses it
     * as an array index.
     */
    private short breakDirection = 0;
    private String tagName = "";
    private byte outputType = 0;

    private EditText inputZeroBox;
    private EditText inputFullBox;
    private EditText outputZeroBox;
    private EditText outputFullBox;
    private EditText setpointBox;
    private EditText deadbandBox;
    private EditText tagNameBox;

    private Switch alarmEnableSwitch;
    private Switch alarmBreakSwitch;

    /**
     * Both flags are static, so they are shared by all instances. stopped keeps validators from
     * redrawing after onPause() has run, and onResume() clears it.
     */
    private static boolean stopped = false;
    /**
     * While true, the validators skip the DEVICE_NAME check; clearEditFocus() and onResume() raise
     * it only around calls that make focus listeners fire or that redraw the screen.
     */
    private static boolean suppressed = false;
    /**
     * Records whether dataReceiver is registered so onPause() never unregisters a receiver that
     * onResume() skipped, which would throw.
     */
    private boolean receiverRegistered = false;

    /**
     * Looks up the seven edit boxes again, parses them with readFloat(), and writes each value
     * into deviceProperties; a box holding non-numeric text is stored as 0.
     */
    private void saveEditBoxes() {
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
        scaleLow = readFloat(inputZeroBox);
        scaleHigh = readFloat(inputFullBox);
        scaleOutLow = readFloat(outputZeroBox);
        scaleOutHigh = readFloat(outputFullBox);
        setpoint = readFloat(setpointBox);
        deadband = readFloat(deadbandBox);
        tagName = tagNameBox.getText().toString();
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SETPOINT", setpoint);
        connectionManager.deviceProperties.put("DEADBAND", deadband);
        connectionManager.deviceProperties.put("TAGNAME", tagName);
    }

    /**
     * Also assigns connectionManager as a side effect, and the result depends only on whether any
     * value is stored under INITIALIZED.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return (connectionManager.deviceProperties.get("INITIALIZED") != null);
    }

    /*runnable posted to the handler with a delay, broadcasting an error status*
    * to tell the user that their command has failed*
    * after the maximum amount of time has passed.*/
    Runnable timeoutRunnable = new Runnable() {
        // Broadcasts the error only if isAdded() holds when the runnable fires.
        @Override
        public void run() {
            if (isAdded()) {
                // getResources() requires the fragment to be attached, which is why the isAdded()
                // check comes first.
                broadcastStatus(getResources().getString(R.string.Error));
            }
        }
    };

    /**
     * Returns 0 for empty or non-numeric text, because Float.valueOf throws NumberFormatException
     * and the catch keeps the initial value.
     */
    private float readFloat(EditText box) {
        float value = 0;
        try {
            value =  Float.valueOf(box.getText().toString());
        }
        catch (java.lang.NumberFormatException ignored) {

        }
        return value;
    }

    /**
     * Installs a focus-loss listener that clamps the typed number into [lowerLimit, upperLimit],
     * saves every box, then redraws. A view holds a single focus listener, so calling this again
     * replaces the earlier limits instead of stacking them.
     */
    private void attachRangeValidator (EditText box, float lowerLimit, float upperLimit) {
        final float low = lowerLimit, high = upperLimit;
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float num = readFloat(box);
                    // For example, with limits -13.196 to 48.020, typing 100 is replaced by the
                    // upper limit; saveEditBoxes() then stores it and populateViews() shows it as
                    // "48.020".
                    if (num < low) {
                        box.setText(Float.toString(low));
                    }
                    if (num > high) {
                        box.setText(Float.toString(high));
                    }
                    // Saving before redrawing matters: populateViews() reads from
                    // deviceProperties, so without this save the redraw would overwrite the edit
                    // with the old value.
                    saveEditBoxes();
                    if (!suppressed) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }
                    // After onPause() the listener still fires when focus is lost, but the screen
                    // is no longer redrawn.
                    if (!stopped) {
                        populateViews(getView());
                    }
                }
            }
        });
    }
    
    /**
     * Same as attachRangeValidator, except clamping happens only when clamp is true. This lets
     * a non-numeric box share the save-and-refresh behaviour.
     */
    private void attachToggleRangeValidator (EditText box, float lowerLimit, float upperLimit, boolean clamp) {
        final float low = lowerLimit, high = upperLimit;

        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // With clamp false the parsed number is ignored, so a text box such as the tag
                    // name goes straight to the save-and-redraw path.
                    float num = readFloat(box);
                    if (clamp) {
                        if (num < low) {
                            box.setText(Float.toString(low));
                        }
                        if (num > high) {
                            box.setText(Float.toString(high));
                        }
                    }
                    saveEditBoxes();
                    if (!suppressed) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }
                    if (!stopped) {
                        populateViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Clearing focus on each box makes any box that was being edited run its focus-loss listener,
     * so its value is clamped and saved. suppressed holds the given value only while those
     * listeners run and is reset to false afterwards.
     */
    private void clearEditFocus(boolean suppress) {
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);

        suppressed = suppress;

        inputZeroBox.clearFocus();
        inputFullBox.clearFocus();
        outputZeroBox.clearFocus();
        outputFullBox.clearFocus();
        setpointBox.clearFocus();
        deadbandBox.clearFocus();
        tagNameBox.clearFocus();

        suppressed = false;
    }

    /**
     * Runs on every touch event and returns true only when a finger lifts inside the view, which
     * is how the choice buttons tell a tap from a drag that leaves the button. It first commits
     * any open edit box, so a value typed just before tapping is saved before a selection screen
     * opens.
     */
    private boolean highlightOnTouch(View view, MotionEvent event) {
        boolean result = false;
        clearEditFocus(true);
        //handle multi-touch
        int actionCode = event.getActionMasked();
        // r is in parent coordinates, while the event's x and y are relative to the view, so each
        // contains() test adds the view's left and top offsets to put both in the same space.
        Rect r = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
        switch (actionCode) {
            case (MotionEvent.ACTION_DOWN):
                //do select button coloring
                view.setBackgroundColor(0xff33ccff);
                break;
            case (MotionEvent.ACTION_MOVE):
                //do motion event
                if (!r.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY()))
                    //released out of view, change back color
                    view.setBackgroundColor(0xffffffff);
                break;
            case (MotionEvent.ACTION_UP):
                //do select event
                //switch back color
                view.setBackgroundColor(0xffffffff);
                if (r.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                    //release(click) within bounds, do click
                    result = true;
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                //switch back color
                view.setBackgroundColor(0xffffffff);
                break;
            case (MotionEvent.ACTION_POINTER_DOWN):
                //multi-touch, do select event
                view.setBackgroundColor(0xff33ccff);
                break;
            case (MotionEvent.ACTION_POINTER_UP):
                //multi-touch, finish select event
                view.setBackgroundColor(0xffffffff);
                if (r.contains(view.getLeft()+(int)event.getX(),view.getTop()+(int)event.getY())) {
                    //release(click) within bounds, do click
                    result = true;
                }
                break;
        }
        return result;
    }

    //create a range validator for each values input edit-box
    private void applyInputRanges (View view) {
        float low = 0, high = 0, boxLow, boxHigh, safetyFactor = 0.1f;

        switch (inputType) {
            case 0:
                low = -8.095f;
                high = 42.919f;
                break;
            case 1:
                low = -5.891f;
                high = 54.886f;
                break;
            case 2:
                low = -6.232f;
                high = 20.872f;
                break;
            case 3:
                low = -0.226f;
                high = 21.101f;
                break;
            case 4:
                low = -0.236f;
                high = 18.693f;
                break;
            case 5:
                low = -8.825f;
                high = 76.373f;
                break;
            default:

        }
        float margin = (high - low)*safetyFactor;
        boxLow = low - margin;
        boxHigh = high + margin;
        // Only one margin is added here, so the deadband's upper limit is smaller than the full
        // width of the widened box range.
        float delta = high - low + margin;
        attachRangeValidator((EditText) view.findViewById(R.id.Input_Zero_Label),boxLow,boxHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Input_Full_Label),boxLow,boxHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Setpoint_EditBox),boxLow,boxHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Deadband_EditBox),0,delta);

        // Output limits get the same 10% widening: type 0 (-5 to 5) becomes -6 to 6, and type 1 (0
        // to 5) becomes -0.5 to 5.5.
        switch (outputType) {
            case 0:
                low = -5f;
                high = 5f;
                break;
            case 1:
                low = 0f;
                high = 5f;
                break;
            default:
                // unknown output type: widen the input box range
                low = boxLow;
                high = boxHigh;
        }
        margin = (high - low)*safetyFactor;
        boxLow = low - margin;
        boxHigh = high + margin;
        attachRangeValidator((EditText) view.findViewById(R.id.Output_Zero_Label),boxLow,boxHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Output_Full_Label),boxLow,boxHigh);
        // The tag name box gets the same save-and-redraw listener with clamping switched off; the
        // zero limits are never used.
        attachToggleRangeValidator((EditText) view.findViewById(R.id.TagName_EditBox),0,0,false);


    }



    private void broadcastStatus(String message) {
        // Broadcast a status message
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Uses connectionManager, which onCreate() has already set. The screen is filled only once
     * DEVICE_NAME exists, because populateViews() unboxes every stored value and a missing key
     * would throw a NullPointerException. Validators are attached either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_ub37_config, container,
                false);

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            populateViews(rootView);
        }
        applyInputRanges(rootView);

        //Input_Type_Button Methods
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            // The listener consumes every event and calls performClick() itself, so the list
            // screen opens only on a release inside the button.
            public boolean onTouch(View view, MotionEvent event) {
                //handle multi-touch
                if (highlightOnTouch(view, event)) {
                    //released(click) within bounds, do click
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Input_Type_uB47);
                    // The current choice is passed as an int index so the list can mark it; the
                    // reply comes back to onActivityResult() with request code 0.
                    intent.putExtra("SelectedItem",(int)inputType);
                    intent.putExtra("Header","Input Type Options");
                    startActivityForResult(intent,0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }

                return true;
            }
        });



        //Alarm_Enable switch Methods
        alarmEnableSwitch = (Switch)rootView.findViewById(R.id.Alarm_Enable);
        // Writing through on each toggle keeps deviceProperties current without waiting for focus
        // changes. The listener also fires when populateViews() changes the checked state, but it
        // writes back the value that was just read.
        alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked) {
                    connectionManager.deviceProperties.put("ALARM_ENABLE", 1);
                }
                else {
                    connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
                }
            }

        });

        //Alarm_Break switch Methods
        alarmBreakSwitch = (Switch)rootView.findViewById(R.id.Alarm_Break);
        alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked) {
                    connectionManager.deviceProperties.put("ALARM_REVERSE", 1);
                }
                else {
                    connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
                }
            }

        });


        //Output_Break_Button Methods
        rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                //handle multi-touch
                if (highlightOnTouch(view, event)) {
                    //released(click) within bounds, do click
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Output_Break_uB37);
                    intent.putExtra("SelectedItem",(int)breakDirection);
                    intent.putExtra("Header","Break Direction Options");
                    // Request code 3 routes the chosen index to breakDirection in
                    // onActivityResult().
                    startActivityForResult(intent,3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }

                return true;
            }
        });

        //Read button methods
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){


                protocol.requestConfig();
                //handler manages time-out
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);

            }
        });

        //Write button methods
        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared first so a box still being edited is clamped and stored in
                // deviceProperties before protocol.sendConfig() runs.
                clearEditFocus(true);
                protocol.sendConfig();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        //Output_Range_Button Methods
        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                //handle multi-touch
                if (highlightOnTouch(view, event)) {
                    //released(click) within bounds, do click

                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Output_Type_UB);
                    intent.putExtra("SelectedItem",(int)outputType);
                    intent.putExtra("Header","Output Type Options");
                    // Request code 2 makes onActivityResult() set outputType and reset the output
                    // scale to that type's nominal range.
                    startActivityForResult(intent,2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }

                return true;
            }
        });

        return rootView;
    }



    /**
     * Handles results from the selection list, identified by request code: 0 input type, 1 filter
     * level, 2 output type, 3 break direction. Each chosen index is read from ReturnSelected,
     * defaulting to 0, and stored in deviceProperties. Any OK result ends with a redraw; other
     * result codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == ActivityCustomList.RESULT_OK) {

            if (requestCode == 0) {
                inputType = (byte) intent.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("INPUT_TYPE",inputType);
                // Limits are re-derived before the scale is reset, so the validators match the new
                // type; the scale gets the type's unwidened nominal range.
                applyInputRanges(getView());
                /*set scale high and low to the range of the selected input type*/
                switch (inputType) {
                    case 0:
                        scaleLow = -8.095f;
                        scaleHigh = 42.919f;
                        break;
                    case 1:
                        scaleLow = -5.891f;
                        scaleHigh = 54.886f;
                        break;
                    case 2:
                        scaleLow = -6.232f;
                        scaleHigh = 20.872f;
                        break;
                    case 3:
                        scaleLow = -0.226f;
                        scaleHigh = 21.101f;
                        break;
                    case 4:
                        scaleLow = -0.236f;
                        scaleHigh = 18.693f;
                        break;
                    case 5:
                        scaleLow = -8.825f;
                        scaleHigh = 76.373f;
                        break;
                    // For an unknown index, scaleLow and scaleHigh keep their previous values but
                    // are still written back below.
                    default:

                }
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
            }
            if (requestCode == 1) {
                filterLevel = (byte) intent.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("FILTER_LEVEL",filterLevel);
            }
            if (requestCode == 2) {
                outputType = (byte) intent.getIntExtra("ReturnSelected",0);
                switch (outputType) {
                    case 0:
                        scaleOutLow = -5f;
                        scaleOutHigh = 5f;
                        break;
                    case 1:
                        scaleOutLow = 0f;
                        scaleOutHigh = 5f;
                        break;
                    default:

                }
                connectionManager.deviceProperties.put("OUTPUT_TYPE",outputType);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
            }
            if (requestCode == 3) {
                breakDirection = (short) intent.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION",breakDirection);

            }
            // Redraws from deviceProperties, which now holds the new choice, so the type labels
            // and boxes change together.
            populateViews(getView());
        }
    }

    /**
     * INITIALIZED lives in the application-wide map, so defaults are loaded and the device is read
     * only the first time any instance is created; later instances reuse the stored values.
     */
    @Override
    public void onCreate (Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);

        //initialize values
        connectionManager = (ConnectionManager) getActivity().getApplication();

        //if first instance, load defaults and read the device
        if (!isInitialized()) {
            protocol.loadDefaults();
            protocol.requestConfig();
            // The flag is set right after the read request is sent, not when the reply arrives, so
            // a timed-out first read is not retried automatically.
            connectionManager.deviceProperties.put("INITIALIZED", true); //set flag true
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 1500);
        }
    }

    /**
     * Copies every device value from deviceProperties into the fields, then into the widgets.
     * Stored type values serve directly as indexes into the string arrays, so an index outside an
     * array's length throws. The edit box fields are also reassigned to this view's boxes.
     */
    public void populateViews(View rootView) {
        // Each cast unboxes the stored object, so a missing key throws a NullPointerException and
        // an entry of a different boxed type throws a ClassCastException.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        alarmEnable = (int) connectionManager.deviceProperties.get("ALARM_ENABLE");
        alarmReverse = (int) connectionManager.deviceProperties.get("ALARM_REVERSE");
        setpoint = (float) connectionManager.deviceProperties.get("SETPOINT");
        deadband = (float) connectionManager.deviceProperties.get("DEADBAND");
        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");

        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");

        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
        breakDirection = (short) connectionManager.deviceProperties.get("BREAK_DIRECTION");

        Resources res = getResources();
        //Populate strings list drop down boxes
        unitNames = res.getStringArray(R.array.Input_Type_uB47);
        ((TextView) rootView.findViewById(R.id.Input_Type_TextView)).setText(unitNames[inputType]);


        // The local Switch hides the alarmEnable field, so the field is reached through
        // this.alarmEnable below.
        Switch alarmEnable = (Switch) rootView.findViewById(R.id.Alarm_Enable);
        if (this.alarmEnable == 1) {
            alarmEnable.setChecked(true);
        }
        else {
            alarmEnable.setChecked(false);
        }

        Switch alarmBreak = (Switch) rootView.findViewById(R.id.Alarm_Break);
        if (alarmReverse == 1) {
            alarmBreak.setChecked(true);
        }
        else {
            alarmBreak.setChecked(false);
        }

        unitNames = res.getStringArray(R.array.Output_Type_UB);
        ((TextView) rootView.findViewById(R.id.Output_Range_TextView)).setText(unitNames[outputType]);

        unitNames = res.getStringArray(R.array.Output_Break_uB37);
        ((TextView) rootView.findViewById(R.id.Output_Break_TextView)).setText(unitNames[breakDirection]);

        // Index 0 of this array labels the input-side boxes (zero, full, setpoint, deadband) and
        // index 1 labels the output-side boxes.
        unitNames = res.getStringArray(R.array.Poll_Units_uB30);

        ((TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label)).setText(unitNames[0]);
        ((TextView) rootView.findViewById(R.id.Output_Full_Unit_Label)).setText(unitNames[1]);
        ((TextView) rootView.findViewById(R.id.Input_Full_Unit_Label)).setText(unitNames[0]);
        ((TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label)).setText(unitNames[1]);
        ((TextView) rootView.findViewById(R.id.Deadband_Unit_Label)).setText(unitNames[0]);
        ((TextView) rootView.findViewById(R.id.Setpoint_Unit_Label)).setText(unitNames[0]);

        ((TextView) rootView.findViewById(R.id.Output_Zero_Label)).setText(" V");
        ((TextView) rootView.findViewById(R.id.Output_Full_Label)).setText(" V");


        //populate boxes
        String num;
        // Numbers are shown with three decimals and a point as decimal separator, for example
        // 42.919f shows as "42.919".
        num = String.format(Locale.US,"%.3f", scaleLow);			//scale unit
        inputZeroBox = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroBox.setText("" + num);
        num = String.format(Locale.US,"%.3f", scaleHigh);
        inputFullBox = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullBox.setText("" + num);
        num = String.format(Locale.US,"%.3f", scaleOutLow);
        outputZeroBox = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroBox.setText("" + num);
        num = String.format(Locale.US,"%.3f", scaleOutHigh);
        outputFullBox = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullBox.setText("" + num);

        num = String.format(Locale.US,"%.3f", setpoint);
        setpointBox = (EditText) rootView.findViewById(R.id.Setpoint_EditBox);
        setpointBox.setText("" + num);
        num = String.format(Locale.US,"%.3f", deadband);
        deadbandBox = (EditText) rootView.findViewById(R.id.Deadband_EditBox);
        deadbandBox.setText("" + num);
        // A null tag name would show as the text "null", since %s formats null that way.
        num = String.format(Locale.getDefault(),"%s", tagName);
        tagNameBox  = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + num);
    }

    /**
     * The soft keyboard is hidden using the fragment view's window token, so it does not open over
     * the form when the screen first appears.
     */
    @Override
    public void onActivityCreated ( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the fragment becomes invisible while isResumed() holds, focus is cleared without suppression,
     * so pending edits are committed.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Guarded by isResumed() because clearEditFocus() needs the fragment's view, which may not
        // exist before the fragment resumes.
        if (isResumed() && !visible) {
            clearEditFocus(false);
        }
    }

    /**
     * Without a DEVICE_NAME the fragment leaves for the parent activity. Otherwise it registers
     * for device replies and, with suppressed raised, redraws the screen and re-attaches
     * validators, since values may have changed while it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            getActivity().registerReceiver(dataReceiver,new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            suppressed = true;
            populateViews(getView());
            applyInputRanges(getView());
            suppressed = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopped = true;
        if (receiverRegistered) {
            // Unregistering here pairs with the registration in onResume(), so replies that arrive
            // while paused are not delivered to this fragment.
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }

    }

    /*receiver for device responses, processes them*/
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                ConfigResponse response = protocol.parseConfig(intent.getByteArrayExtra("VALUE"));
                handler.removeCallbacks(timeoutRunnable);
                switch(response.getType()) { //switch on response type
                    case 0: // read config(reply valid)
                        if (response.getValue()==1) {
                            //show success message
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            //refresh layout
                            populateViews(getView());
                            // Ranges are re-applied after the redraw because the validators read
                            // the inputType and outputType fields that populateViews() just
                            // reloaded.
                            applyInputRanges(getView());
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1: // write config
                        if (response.getValue()==1) {
                            //show success message
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                    default:
                }
            }
        }
    };
}

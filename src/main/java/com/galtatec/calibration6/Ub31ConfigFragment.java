/*
 * Edits a device configuration held in the application-wide deviceProperties map of
 * ConnectionManager, which outlives this screen. loadValues copies that map into fields and
 * widgets. Focus-loss listeners installed by applyRangeChecks clamp each edit box, write it back
 * through saveInputs and redraw. Read and Write buttons call the shared static protocol and arm
 * timeoutTask, and dataReceiver parses DATAUPDATE broadcasts, cancels the timeout and broadcasts a
 * status string. onCreate must set connectionManager before onCreateView reads it, and onResume
 * registers the receiver that onPause unregisters.
 */
package com.galtatec.calibration6;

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

public class Ub31ConfigFragment extends Fragment
{

    /**
     * One handler is used for every post and removal of timeoutTask, so calling removeCallbacks
     * before each postDelayed cancels any timeout still pending from an earlier request and keeps
     * at most one queued.
     */
    private final Handler handler = new Handler();
    /**
     * Tracks whether dataReceiver is currently registered, so onPause unregisters only after
     * onResume actually registered it; onResume returns early without registering when no device
     * is connected.
     */
    private boolean receiverRegistered = false;

    /**
     * Assigned in onCreate from the Application object; every read and write of device settings
     * goes through its deviceProperties map, so values survive this fragment being destroyed and
     * recreated.
     */
    private ConnectionManager connectionManager;
    /**
     * Static and public, so every instance of this fragment and any other code reaching it share
     * one protocol object for requesting, sending and parsing configuration.
     */
    public static final ConfigProtocol protocol = new ConfigProtocol();
    /**
     * Set true in onPause() and false in onResume(). While it is true, focus listeners store edits but do not
     * redraw the fields.
     */
    private static boolean paused = false;
    /**
     * Static like paused, so it is shared by all instances; onResume sets it true and
     * clearFieldFocus sets it to skipUpdate, each only around work that can fire the focus
     * listeners, and both reset it to false afterwards.
     */
    private static boolean refreshing = false;

    //UI Objects
    private String[] options;
    private Switch alarmEnableSwitch, alarmBreakSwitch;
    private EditText inputZeroBox;
    private EditText inputFullBox;
    private EditText outputZeroBox;
    private EditText outputFullBox;
    private EditText setpointBox;
    private EditText deadbandBox;
    private EditText tagNameBox;

    // Configuration Options
    private byte inputType      = 0; // Input Type: 0 = -10 to 10, 1 = -50 to 50, 2 = -100 to 100
    private byte filterLevel    = 0; // Filter Level
    private int alarmEnable     = 0; // Alarm Enable: 0 = disabled, 1 = enabled
    private int alarmReverse    = 0; // Alarm Reverse: 0 = off, 1 = on
    private float setpoint      = 0; // Setpoint
    private float deadband      = 0; // Deadband
    private float scaleLow      = 0; // Low End of Input Range
    private float scaleHigh     = 0; // High End of Input Range
    private float scaleOutLow   = 0; // Low End of Output Range
    private float scaleOutHigh  = 0; // High End of Output Range
    private String tagName   = "";
    private byte outputType     = 0;

    /**
     * Posted 1500 ms after connect or sendConfig. dataReceiver removes it when any data update
     * arrives. If it runs, an Error status is broadcast, but only when isAdded() returns true.
     */
    Runnable timeoutTask = new Runnable()
    {
        @Override public void run ()
        {
            if (isAdded())
            {
                Resources res = getResources();
                String err = res.getString(R.string.Error);
                sendStatus(err);
            }
        }
    };

    /**
     * Reads all seven edit boxes and stores them in deviceProperties. The boxes are looked up
     * again from getView() because the cached references may belong to an earlier view. Numeric
     * text that does not parse becomes 0 through readFloat. Every focus listener calls this after
     * clamping, so the clamped value is the one stored.
     */
    private void saveInputs()
    {
        View view = getView();
        inputZeroBox = (EditText)view.findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText)view.findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText)view.findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText)view.findViewById(R.id.Output_Full_Label);
        setpointBox = (EditText)view.findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText)view.findViewById(R.id.Deadband_EditBox);
        tagNameBox   = (EditText) view.findViewById(R.id.TagName_EditBox);

        // Read all of the values.
        scaleLow = readFloat(inputZeroBox);
        scaleHigh =  readFloat(inputFullBox);
        scaleOutLow = readFloat(outputZeroBox);
        scaleOutHigh =  readFloat(outputFullBox);
        setpoint    =  readFloat(setpointBox);
        deadband =  readFloat(deadbandBox);
        tagName  =  tagNameBox.getText().toString();

        // Retain values after changing views.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SETPOINT", setpoint);
        connectionManager.deviceProperties.put("DEADBAND", deadband);
        connectionManager.deviceProperties.put("TAGNAME", tagName);
    }
    /**
     * Reports whether the INITIALIZED key exists in the shared map; it also refreshes
     * connectionManager from the activity's Application, so it needs an attached activity.
     */
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        Object check = connectionManager.deviceProperties.get("INITIALIZED");
        return (check != null);
    }

    /**
     * Parses a box after replacing a comma with a dot, so text written by loadValues under a
     * comma-decimal locale, such as "1,500", reads back as 1.5. Empty or unparsable text yields 0
     * instead of throwing, and the range checks then clamp that 0 like any other value.
     */
    private float readFloat(EditText editText)
    {
        float value = 0;
        try {
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Installs a focus-loss listener that clamps the box to min and max, then saves and redraws.
     * With limits -60 to 60, typing 75 leaves "60.0" in the box, which saveInputs stores as 60 and
     * loadValues shows as "60.000". Calling this again on the same box replaces the earlier
     * listener, which is how new limits take effect.
     */
    private void setRangeCheck(EditText editText, final float min, final float max)
    {
        final EditText box = editText;
        editText.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    float value = readFloat(box);
                    if (value < min) box.setText(Float.toString(min));
                    if (value > max) box.setText(Float.toString(max));
                    saveInputs();
                    if (!refreshing)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                        }
                    }
                    // While paused the edit is still saved to the map, but the view is not
                    // redrawn; onResume reloads everything instead.
                    if (!paused) loadValues(getView());
                }
            }
        });
    }
    /**
     * Works like setRangeCheck except that clamping happens only when rangeCheck is true; the tag
     * name box passes false so its text is stored as typed.
     */
    private void setRangeCheckIf(EditText editText, final float min, final float max, final boolean rangeCheck)
    {
        final EditText box = editText;
        editText.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    float value = readFloat(box);
                    if (rangeCheck)
                    {
                        if (value < min) box.setText(Float.toString(min));
                        if (value > max) box.setText(Float.toString(max));
                    }
                    saveInputs();
                    if (!refreshing)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                        }
                    }
                    if (!paused) loadValues(getView());
                }
            }
        });
    }
    /**
     * Clears focus from every edit box so the box being edited fires its focus-loss listener and
     * commits its value before a pick list opens, a write is sent or the page is hidden.
     * refreshing holds skipUpdate only while those listeners run.
     */
    private void clearFieldFocus(boolean skipUpdate)
    {
       View view = getView();

        inputZeroBox    = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputFullBox    = (EditText) view.findViewById(R.id.Input_Full_Label);
        outputZeroBox   = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputFullBox   = (EditText) view.findViewById(R.id.Output_Full_Label);
        setpointBox     = (EditText) view.findViewById(R.id.Setpoint_EditBox);
        deadbandBox     = (EditText) view.findViewById(R.id.Deadband_EditBox);
        tagNameBox      = (EditText) view.findViewById(R.id.TagName_EditBox);

        Ub31ConfigFragment.refreshing = skipUpdate;

        // Clear the focus for all EditText views so onFocusChange will fire if using the keyboard
        inputZeroBox.clearFocus();
        inputFullBox.clearFocus();
        outputZeroBox.clearFocus();
        outputFullBox.clearFocus();
        setpointBox.clearFocus();
        deadbandBox.clearFocus();
        tagNameBox.clearFocus();
        Ub31ConfigFragment.refreshing = false;
    }
    /**
     * Highlights the view while pressed and returns true only for an up event that ends inside the
     * view's bounds, so dragging off the button and releasing selects nothing. It first commits
     * any pending edit through clearFieldFocus.
     */
    private boolean highlightOnTouch(View v, MotionEvent event)
    {
        boolean confirm = false;
        clearFieldFocus(true);

        int action = event.getActionMasked();
        int x_cord = (int) event.getX();
        int y_cord = (int) event.getY();

        // getX and getY are relative to the view while getLeft and getTop are in parent
        // coordinates, so adding them puts the touch in the same frame as rect; for a view at left
        // 100, a touch at x 20 gives ax 120.
        int ax = v.getLeft() + x_cord;
        int ay = v.getTop() + y_cord;

        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!rect.contains(ax, ay))
                {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // This is the only place confirm can become true.
                confirm = rect.contains(ax, ay);
                break;
        }
        return confirm;
    }
    /**
     * Derives clamp limits from the current input and output types and reinstalls the focus
     * listeners with them. Each nominal span is widened by 10 percent at both ends. An input type
     * outside 0 to 2 leaves min and max at 0, giving input limits of 0 to 0.
     */
    private void applyRangeChecks(View view)
    {
        float min = 0;
        float max = 0;
        float factor = 0.1f;

        switch (inputType)
        {
            case 0:
                min = -10.f;
                max = 10.f;
                break;
            case 1:
                min = -50.f;
                max = 50.f;
                break;
            case 2:
                min = -100.f;
                max = 100.f;
                break;
        }

        // For input type 1 the nominal range is -50 to 50 with a span of 100, so the limits become
        // -60 to 60, and the deadband gets 0 to 110.
        float rangeMin = min - factor * (max - min);
        float rangeMax = max + factor * (max - min);
        float rangeMaxSpread = max - min + factor * (max - min);

        setRangeCheck((EditText)view.findViewById(R.id.Input_Zero_Label), rangeMin, rangeMax);
        setRangeCheck((EditText)view.findViewById(R.id.Input_Full_Label), rangeMin, rangeMax);
        setRangeCheck((EditText)view.findViewById(R.id.Setpoint_EditBox), rangeMin, rangeMax);
        setRangeCheck((EditText)view.findViewById(R.id.Deadband_EditBox), 0, rangeMaxSpread);

        // An unknown output type keeps the input range limits.
        min = rangeMin;
        max = rangeMax;
        switch (outputType)
        {
            case 0:
                min = -5.f;
                max = 5.f;
                break;
            case 1:
                min = 0.f;
                max = 5.f;
                break;
        }
        // Output type 0 (-5 to 5) gives -6 to 6 and type 1 (0 to 5) gives -0.5 to 5.5; for an
        // unknown output type the already widened input limits are widened again, so input type 0
        // yields -13.2 to 13.2.
        rangeMin = min - factor * (max - min);
        rangeMax = max + factor * (max - min);
        setRangeCheck((EditText)view.findViewById(R.id.Output_Zero_Label), rangeMin, rangeMax);
        setRangeCheck((EditText)view.findViewById(R.id.Output_Full_Label), rangeMin, rangeMax);

        // The tag name box gets the non-clamping variant, so losing focus still saves and redraws
        // it.
        setRangeCheckIf((EditText)view.findViewById(R.id.TagName_EditBox), 0, 0, false);
    }
    /**
     * Broadcasts the status text under the STATUS extra on a fixed action for other components to
     * pick up; getActivity() must be non-null here, which is why timeoutTask checks isAdded first.
     */
    private void sendStatus(String status)
    {
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills it from the map only when a device name is present, installs the
     * range checks and wires the buttons; it relies on connectionManager having been set in
     * onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ub31_config, container, false);


//
// Read all of the values from the connection manager.
//
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            loadValues(view);
        }
        // Range checks are installed even when no values were loaded, using whatever inputType and
        // outputType the fields already hold.
        applyRangeChecks(view);

//
// Set up all the event listeners for controls.
//
        View param = view.findViewById(R.id.Input_Type_Button);
        // The listener consumes every touch by returning true and calls performClick itself once a
        // tap is confirmed, then opens the pick list with the current selection so the list can
        // mark it.
        param.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(highlightOnTouch(v, event))
                {
                    v.performClick();

                    //  Launch custom listing activity.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.Input_Type_uB30);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");

                    // Request code 0 selects the input-type branch in onActivityResult.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        alarmEnableSwitch = (Switch) view.findViewById(R.id.Alarm_Enable);
        // Switch changes go straight into the map as 1 or 0, the int values loadValues casts
        // ALARM_ENABLE and ALARM_REVERSE back to.
        alarmEnableSwitch.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged (CompoundButton buttonView,boolean isChecked)
            {
                if (isChecked)
                {
                    connectionManager.deviceProperties.put("ALARM_ENABLE", 1);
                }
                else
                {
                    connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
                }
            }
        });

        alarmBreakSwitch = (Switch) view.findViewById(R.id.Alarm_Break);
        alarmBreakSwitch.setOnCheckedChangeListener (new Switch.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged (CompoundButton buttonView,boolean isChecked)
            {
                if (isChecked)
                {
                    connectionManager.deviceProperties.put("ALARM_REVERSE", 1);
                }
                else
                {
                    connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
                }
            }
        });

        // Requests the configuration and arms the 1500 ms timeout; any DATAUPDATE broadcast
        // cancels it.
        param = view.findViewById(R.id.Read_Config);
        param.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Ub31ConfigFragment.protocol.requestConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });

        param = view.findViewById(R.id.Write_Config);
        param.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing focus first makes a box still being edited commit its value to the map
                // before the configuration is sent.
                clearFieldFocus(true);
                Ub31ConfigFragment.protocol.sendConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });

        param = view.findViewById(R.id.Output_Range_Button);
        param.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(highlightOnTouch(v, event))
                {
                    v.performClick();

                    //  Launch custom listing activity.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.Output_Type_UB);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");

                    // Request code 2 selects the output-type branch in onActivityResult.
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        return view;
    }

    /**
     * Applies a pick-list choice to the map and redraws. Nothing happens unless the result is
     * RESULT_OK, so backing out of a list keeps the old settings. The chosen index arrives in
     * ReturnSelected and is narrowed to a byte.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0)
            {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // Range checks are reinstalled before redrawing, so the scale boxes are clamped
                // against the new type's limits on their next focus loss.
                applyRangeChecks(getView());
                // A new input type resets the input scale to that type's nominal span, for example
                // -50 to 50 for type 1; an index outside 0 to 2 keeps the previous scale values.
                switch (inputType)
                {
                    case 0:
                        scaleLow = -10.0f;
                        scaleHigh = 10.0f;
                        break;
                    case 1:
                        scaleLow = -50.0f;
                        scaleHigh = 50.0f;
                        break;
                    case 2:
                        scaleLow = -100.0f;
                        scaleHigh = 100.0f;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }
            if (requestCode == 1)
            {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2)
            {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                // The output scale is likewise reset to the chosen type's span: type 0 gives -5 to
                // 5 and type 1 gives 0 to 5.
                switch (outputType)
                {
                    case 0:
                        scaleOutLow = -5.0f;
                        scaleOutHigh = 5.0f;
                        break;
                    case 1:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 5.0f;
                        break;
                }
                connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
            }


            // The map is updated before this call because loadValues reads every value from the
            // map, not from these fields.
            loadValues(getView());

        }
    }
    /**
     * When the shared map lacks INITIALIZED, loads default values, asks the device for its
     * configuration and arms the timeout. The flag lives in the map rather than the fragment, so
     * later recreations skip this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if (!isInitialized())
        {
            Ub31ConfigFragment.protocol.loadDefaults();
            Ub31ConfigFragment.protocol.requestConfig();
            // Set right after the request so another onCreate does not repeat it, even before any
            // reply arrives.
            connectionManager.deviceProperties.put("INITIALIZED", true);
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 1500);

        }

    }
    /**
     * Copies every setting from the map into the fields and then into the widgets. Each key must
     * hold a value of the type its cast expects (byte, int, float or String), and inputType and
     * outputType must be valid indexes into their string arrays. Numbers are shown with three
     * decimals in the default locale, which readFloat accepts even when the decimal mark is a
     * comma.
     */
    public void loadValues(View view)
    {
        // Read all of the values from the connection manager.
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


        Resources res = getResources();
        options = res.getStringArray(R.array.Input_Type_uB30);

        TextView spinnerText;

        spinnerText = (TextView) view.findViewById(R.id.Input_Type_TextView);
        // inputType doubles as the index into the input-type labels.
        spinnerText.setText(options[inputType]);

        Switch sw = (Switch)  view.findViewById(R.id.Alarm_Enable);
        if (alarmEnable == 1)
        {
            sw.setChecked(true);
        }
        else
        {
            sw.setChecked(false);
        }
        sw = (Switch)  view.findViewById(R.id.Alarm_Break);
        if (alarmReverse == 1)
        {
            sw.setChecked(true);
        }
        else
        {
            sw.setChecked(false);
        }

        options = res.getStringArray(R.array.Output_Type_UB);
        spinnerText = (TextView) view.findViewById(R.id.Output_Range_TextView);
        spinnerText.setText(options[outputType]);

        //  Get units for the various 0-100% fields.
        options = res.getStringArray(R.array.Poll_Units_uB30);

        TextView inputUnits1 = (TextView)view.findViewById(R.id.Input_Zero_Unit_Label);
        inputUnits1.setText(options[0]);

        TextView inputUnits2 = (TextView)view.findViewById(R.id.Output_Full_Unit_Label);
        inputUnits2.setText(options[1]);

        TextView inputUnits3 = (TextView)view.findViewById(R.id.Input_Full_Unit_Label);
        inputUnits3.setText(options[0]);

        TextView inputUnits4 = (TextView)view.findViewById(R.id.Output_Zero_Unit_Label);
        inputUnits4.setText(options[1]);

        TextView inputUnits5 = (TextView)view.findViewById(R.id.Deadband_Unit_Label);
        inputUnits5.setText(options[0]);

        TextView inputUnits6 = (TextView)view.findViewById(R.id.Setpoint_Unit_Label);
        inputUnits6.setText(options[0]);


        TextView caption = (TextView)view.findViewById(R.id.Output_Zero_Label);
        caption.setText(" V");
        caption = (TextView)view.findViewById(R.id.Output_Full_Label);
        caption.setText(" V");

        //  Read-write edit text boxes for 0-100% fields.
        String scaleLowString = String.format(Locale.getDefault(),"%.3f", scaleLow);
        inputZeroBox = (EditText)view.findViewById(R.id.Input_Zero_Label);
        inputZeroBox.setText(""+scaleLowString);

        String scaleHighString = String.format(Locale.getDefault(),"%.3f", scaleHigh);
        inputFullBox  = (EditText)view.findViewById(R.id.Input_Full_Label);
        inputFullBox .setText(""+scaleHighString);

        String scaleOutLowString = String.format(Locale.getDefault(),"%.3f", scaleOutLow);
        outputZeroBox = (EditText)view.findViewById(R.id.Output_Zero_Label);
        outputZeroBox.setText(""+scaleOutLowString);

        String scaleOutHighString = String.format(Locale.getDefault(),"%.3f", scaleOutHigh);
        outputFullBox = (EditText)view.findViewById(R.id.Output_Full_Label);
        outputFullBox.setText(""+scaleOutHighString);

        String setPointString = String.format(Locale.getDefault(),"%.3f", setpoint);
        setpointBox = (EditText)view.findViewById(R.id.Setpoint_EditBox);
        setpointBox.setText(""+setPointString);

        String deadbandString = String.format(Locale.getDefault(),"%.3f", deadband);
        deadbandBox = (EditText)view.findViewById(R.id.Deadband_EditBox);
        deadbandBox.setText(""+deadbandString);

        String tagNameString = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox  = (EditText) view.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText(""+tagNameString);
    }
    /**
     * Hides the soft keyboard once the activity exists, using the window token of this fragment's
     * view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    /**
     * When the page is hidden while resumed, for example by paging away, focus is cleared with
     * skipUpdate false so the box being edited commits its value.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)

    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed())
        {
            if (!isVisibleToUser)
            {
                clearFieldFocus(false);
            }
        }
    }
    /**
     * paused is cleared first so later focus events redraw again. With no device name the fragment
     * navigates up and returns before registering dataReceiver, leaving receiverRegistered false.
     * Otherwise the values are reloaded and the range checks reinstalled, so the view matches the
     * map as it is now.
     */
    @Override
    public void onResume ()
    {
        super.onResume();
        Ub31ConfigFragment.paused = false;

        // Make sure we are still connected to the device
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
            return;
        }
        // Register receivers.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        receiverRegistered = true;

        // refreshing stays true while loadValues and applyRangeChecks run and is reset afterwards.
        refreshing = true;
        loadValues(getView());
        applyRangeChecks(getView());
        refreshing = false;
    }
    /**
     * Unregistering only when registered matters because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Ub31ConfigFragment.paused = true;
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Receives device replies while the fragment is resumed. Any DATAUPDATE cancels the pending
     * timeout, whatever its content. The parsed code selects read (0) or write (1), and a value of
     * 1 means success; other codes change nothing beyond the cancelled timeout.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            //if there is an update in the data
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction()))
            {
                // The raw reply bytes in VALUE are handed to the shared protocol, which returns
                // the result code and value.
                byte[] response = intent.getByteArrayExtra("VALUE");
                CalibrationResult cr = protocol.parseResponse(response);
                handler.removeCallbacks(timeoutTask);
                switch(cr.getCode())
                {
                    case 0:
                        // Read
                        if (cr.getValue() == 1)
                        {
                            sendStatus(getResources().getString(R.string.Read_Success));
                            loadValues(getView());
                            // A successful read may change the input or output type, so the limits
                            // are recomputed after the values are reloaded.
                            applyRangeChecks(getView());
                        }
                        else
                        {
                            sendStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1:
                        // Write
                        if (cr.getValue() == 1)
                        {
                            sendStatus(getResources().getString(R.string.Config_Success));
                        }
                        else
                        {
                            sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                }
            }
        }
    };
}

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

public class Ub31ConfigFragment extends Fragment {

    // Create static uB31 Configurator.
    public final static AiConfigurator configurator = new AiConfigurator();

    private ConnectionManager connection; // Creates a reference to the connection manager.
    private final Handler handler = new Handler(); // Handler used for timeout.
    private static boolean paused = false; // Paused status indicator.
    private static boolean suppressUpdates = false; // Suppress updates due to customList or viewPager configuration.

    // View objects for holding and updating user entries.
    private EditText inputZeroEdit, inputFullEdit;
    private EditText outputZeroEdit, outputFullEdit;
    private EditText setpointEdit, deadbandEdit, tagNameEdit;
    private Switch alarmEnableSwitch, alarmBreakSwitch;

    // Configuration values.
    private byte inputType = 0x00, filterLevel = 0x00, outputType = 0x00;
    private int alarmEnable = 0, alarmReverse = 0;
    private float setpoint = 0, deadband = 0;;
    private float scaleLow = 0, scaleHigh = 0;
    private float scaleOutLow = 0, scaleOutHigh = 0;
    private String tagName = "";
    private String[] unitNames;

    /**
     * Commits user entered values to connection manager.
     */
    private void commitFields(){

        // Set view objects and update fields.
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointEdit = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandEdit = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        scaleLow = readFloat(inputZeroEdit);
        scaleHigh = readFloat(inputFullEdit);
        scaleOutLow = readFloat(outputZeroEdit);
        scaleOutHigh = readFloat(outputFullEdit);
        setpoint = readFloat(setpointEdit);
        deadband = readFloat(deadbandEdit);
        tagName = tagNameEdit.getText().toString();

        // Update connection with modified values.
        connection.deviceProperties.put("SCALE_LOW",scaleLow);
        connection.deviceProperties.put("SCALE_HIGH",scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
        connection.deviceProperties.put("SETPOINT",setpoint);
        connection.deviceProperties.put("DEADBAND",deadband);
        connection.deviceProperties.put("TAGNAME",tagName);
    }

    /**
     * Checks if the device has been initialized.
     * @return [true] Device has been initialized, [false] Device not initialized.
     */
    private boolean checkInitialized(){

        connection = (ConnectionManager) getActivity().getApplication();

        // Check if initialization has already been done.
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Reads the float value entered in a field, 0 if it is not a number.
     */
    private float readFloat(EditText entryBox){
        float result = 0;
        try { result = Float.valueOf(entryBox.getText().toString()); }
        catch (NumberFormatException nfe) {}
        return result;
    }

    /**
     * Attaches an on focus change listener to EditText field and ensures input range is valid.
     * @param field EditText field to have listener attached.
     * @param min Lower bound.
     * @param max Upper bound.
     */
    private void attachRangeValidator(final EditText field, final float min, final float max){

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final float minimum = min;
                final float maximum = max;

                if (!hasFocus) {

                    // Read value entered.
                    float value = readFloat(field);

                    // Ensure range of inputs is within limits.
                    if(value < minimum){ field.setText(Float.toString(minimum)); }
                    if(value > maximum){ field.setText(Float.toString(maximum)); }

                    // Commit entered values.
                    commitFields();

                    // Nothing is done here for a connected device.
                    if (!suppressUpdates && connection.deviceProperties.get("DEVICE_NAME") != null) {
                    }
                    // Reload views if connection manager has been updated.
                    if(!paused){
                        loadValuesIntoViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Attaches an on focus change listener to EditText field and ensures input range is valid.
     * Boolean allows option to skip range checking but still attaches focus listener.
     * @param field EditText field to have listener attached.
     * @param min Lower bound.
     * @param max Upper bound.
     * @param checkRange Range checking is performed only when true.
     */
    private void attachRangeValidator(final EditText field, final float min, final float max, final boolean checkRange){

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final float minimum = min;
                final float maximum = max;

                if (!hasFocus) {

                    // Read value entered.
                    float value = readFloat(field);

                    if(checkRange) {
                        // Ensure range of inputs is within limits.
                        if (value < minimum) { field.setText(Float.toString(minimum)); }
                        if (value > maximum) { field.setText(Float.toString(maximum)); }
                    }

                    // Commit entered values.
                    commitFields();

                    // Nothing is done here for a connected device.
                    if (!suppressUpdates && connection.deviceProperties.get("DEVICE_NAME") != null) {
                    }
                    // Reload views if connection manager has been updated.
                    if(!paused){
                        loadValuesIntoViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Clears focus from all entry fields, which commits their values.
     * @param suppress Suppresses updates while focus is cleared.
     */
    private void clearFieldFocus(boolean suppress){

        // Set view objects and update fields.
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointEdit = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandEdit = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        // Set update suppression while focus is cleared.
        suppressUpdates = suppress;

        // Clear focus and then commit changes.
        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        setpointEdit.clearFocus();
        deadbandEdit.clearFocus();
        tagNameEdit.clearFocus();

        // Set update suppression for release.
        suppressUpdates = false;
    }

    /**
     * Allows click events to register even when slight movements of touch are detected.
     * @param view Item view object that was clicked on.
     * @param motionEvent Motion event that occurred.
     * @return [True] onTouch was executed by user, [False] touch did not need to be handled.
     */
    private boolean handleButtonTouch(View view, MotionEvent motionEvent){

        boolean result = false; // Default button click to cancelled.

        // Clear field focus, which commits entered values.
        clearFieldFocus(true);
        int action = motionEvent.getActionMasked();

        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Swap background color.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                // Valid click if touch was still in bounds.
                result = rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    // Finger moved out of bounds so restore background for cancelled click event.
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF); // restore background for cancelled click event.
                break;
        }
        return result;
    }

    /**
     * Attaches range validators to the entry fields based on input and output type.
     * @param rootView Root activity view.
     */
    private void updateRangeLimits(View rootView){

        float minValue = 0, maxValue = 0, minDisplay = 0, maxDisplay = 0;
        float swing = 0, addSwing = 0;

        // Switch based on range selection.
        switch(inputType) {
            case 0x00: // +/-60 range
                minValue = -60;
                maxValue = 60;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
            case 0x01: // +/-40 range
                minValue = -40;
                maxValue = 40;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
            case 0x02: // +/-20 range
                minValue = -20;
                maxValue = 20;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
            case 0x03: // +/-10 range
                minValue = -10;
                maxValue = 10;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
            case 0x04: // +/-5 range
                minValue = -5;
                maxValue = 5;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
            case 0x05: // +/-1 range
                minValue = -1;
                maxValue = 1;
                swing = maxValue - minValue; // Full span of range.
                addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
                minDisplay = minValue - addSwing;
                maxDisplay = maxValue + addSwing;
                break;
        }

        // Attach range validator for input entry fields.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), minDisplay, maxDisplay);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), minDisplay, maxDisplay);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Setpoint_EditBox), minDisplay, maxDisplay);
        swing = maxValue - minValue; // Full span of range.
        addSwing = 0.10f * swing; // 10% added range
        attachRangeValidator((EditText) rootView.findViewById(R.id.Deadband_EditBox), 0f, swing + addSwing);

        // Switch based on range selection.
        switch(outputType) {
            case 0x00: // +/-5 V range
                minValue = -5;
                maxValue = 5;
                break;
            case 0x01: // 0 to 5 V range
                minValue = 0;
                maxValue = 5;
                break;
            default: // Other output types follow the input display range.
                minValue = minDisplay;
                maxValue = maxDisplay;
                break;
        }
        swing = maxValue - minValue; // Full span of range.
        addSwing = 0.10f * swing; // 10% swing beyond bounded minimum/maximum.
        minDisplay = minValue - addSwing;
        maxDisplay = maxValue + addSwing;

        // Attach range validator for output entry fields.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label), minDisplay, maxDisplay);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label), minDisplay, maxDisplay);

        // Attach range validator for tag name.
        attachRangeValidator((EditText) rootView.findViewById(R.id.TagName_EditBox), 0f, 0f, false);
    }

    /**
     * Broadcasts a status string on a specific intent.
     * @param indication String of status message.
     */
    private void broadcastStatus(String indication){
        // Create intent and pass string indication along with it.
        Intent status = new Intent("com.galtatec.intent.STATUS");
        status.putExtra("STATUS", indication);
        getActivity().sendBroadcast(status);
    }

    // Handle timeouts for configuration.
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(isAdded()){
                Resources res = getResources();
                broadcastStatus(res.getString(R.string.Error)); // Device timed out.
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ub31_config, container, false);

        // Load values from connection first to populate screen.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            loadValuesIntoViews(rootView);
        }

        // Update range limits of entry fields.
        updateRangeLimits(rootView);

        // OnTouchListener for range selection.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(handleButtonTouch(view, motionEvent)) {
                    view.performClick(); // Performs generic onClick/taps.
                    Intent launchList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    launchList.putExtra("StringListId", R.array.Input_Type_uB31); // Ties string list to activity.
                    launchList.putExtra("SelectedItem", (int) inputType); // Set highlighted item.
                    launchList.putExtra("Header", "Input Type Options"); // Set list activity header name.
                    startActivityForResult(launchList, 0x00); // Use request code like dialog id, it is passed back in call.
                    getActivity().overridePendingTransition(R.anim.right_slide_in , R.anim.right_slide_out);
                }
                return (true);
            }
        });

        // Alarm on/off switch on checked listener.
        alarmEnableSwitch = (Switch) rootView.findViewById(R.id.Alarm_Enable);
        alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { connection.deviceProperties.put("ALARM_ENABLE",1); }
                else { connection.deviceProperties.put("ALARM_ENABLE",0); }
            }
        });

        // Alarm break/make switch on checked listener.
        alarmBreakSwitch = (Switch) rootView.findViewById(R.id.Alarm_Break);
        alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { connection.deviceProperties.put("ALARM_REVERSE",1); }
                else { connection.deviceProperties.put("ALARM_REVERSE",0); }
            }
        });

        // Read button press task.
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Send read commands task to configurator.
                configurator.requestConfig();

                // Start timer in case device is unresponsive.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });

        // Write button press task.
        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clear focus from any field and commit fields again.
                clearFieldFocus(true);

                // Send write commands task to configurator.
                configurator.sendConfig();

                // Start timer in case device is unresponsive on write.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });

        // OnTouchListener for range selection.
        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(handleButtonTouch(view, motionEvent)) {
                    view.performClick(); // Performs generic onClick/taps.
                    Intent launchList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    launchList.putExtra("StringListId", R.array.Output_Type_UB); // Ties string list to activity.
                    launchList.putExtra("SelectedItem", (int) outputType); // Set highlighted item.
                    launchList.putExtra("Header", "Output Type Options"); // Set list activity header name.
                    startActivityForResult(launchList, 0x02); // Use request code like dialog id, it is passed back in call.
                    getActivity().overridePendingTransition(R.anim.right_slide_in , R.anim.right_slide_out);
                }
                return (true);
            }
        });

        // Return root view.
        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Check for OK result from activity.
        if(resultCode == Activity.RESULT_OK) {

            // Get the selected item from the intent result. Make sure users have not cancelled.
            if(reqCode == 0x00) {

                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE",inputType);

                // Update range limits for the new input type.
                updateRangeLimits(getView());

                // Set calibration values for new range.
                switch(inputType) {
                    case 0x00: // +/-60 range.
                        scaleLow = -60;
                        scaleHigh = 60;
                        break;
                    case 0x01: // +/-40 range.
                        scaleLow = -40;
                        scaleHigh = 40;
                        break;
                    case 0x02: // +/-20 range.
                        scaleLow = -20;
                        scaleHigh = 20;
                        break;
                    case 0x03: // +/-10 range.
                        scaleLow = -10;
                        scaleHigh = 10;
                        break;
                    case 0x04: // +/-5 range.
                        scaleLow = -5;
                        scaleHigh = 5;
                        break;
                    case 0x05: // +/-1 range.
                        scaleLow = -1;
                        scaleHigh = 1;
                        break;

                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            // Get the selected item from the intent result. Make sure users have not cancelled.
            if(reqCode == 0x01) {

                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL",filterLevel);
            }

            // Get the selected item from the intent result. Make sure users have not cancelled.
            if(reqCode == 0x02) {

                outputType = (byte) data.getIntExtra("ReturnSelected", 0);

                // Set calibration values for new range.
                switch(outputType){
                    case 0x00:
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    case 0x01:
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                }

                connection.deviceProperties.put("OUTPUT_TYPE",outputType);

                // Set calibration for new output range.
                connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
            }

            // Load values into view with all channel configuration and range updated.
            loadValuesIntoViews(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Reference to the connection manager.
        connection = (ConnectionManager) getActivity().getApplication();

        // Configure device defaults and read back device configuration.
        if(!checkInitialized()) {

            // Load defaults prior to initial read.
            configurator.loadDefaults();

            // Send read commands to configurator.
            configurator.requestConfig();

            // Set initialization flag
            connection.deviceProperties.put("INITIALIZED", true);

            // Start timer in case device is unresponsive on configuration reads.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 1500);
        }
    }

    /**
     * Broadcast receiver handles configurator responses and cancels the pending timeout.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                // Pass data to parse to configurator class.
                CalResult result = configurator.parseResponse(intent.getByteArrayExtra("VALUE"));

                // Remove device timeout from handler.
                handler.removeCallbacks(timeoutTask);

                // Issue a status update based on the response.
                switch (result.getCode()) {
                    case 0: // Read response.
                        if (result.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            loadValuesIntoViews(getView());
                            updateRangeLimits(getView());
                        } else { broadcastStatus(getResources().getString(R.string.Read_Fail)); }
                        break;
                    case 1: // Write response.
                        if (result.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else { broadcastStatus(getResources().getString(R.string.Config_Fail)); }
                        break;
                }
            }
        }
    };

    /**
     * Gets channel configuration and updates respective fields.
     */
    public void loadValuesIntoViews(View rootView)
    {
        // Configuration values.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connection.deviceProperties.get("FILTER_LEVEL");
        alarmEnable = (Integer) connection.deviceProperties.get("ALARM_ENABLE");
        alarmReverse = (Integer) connection.deviceProperties.get("ALARM_REVERSE");
        setpoint = (Float) connection.deviceProperties.get("SETPOINT");
        deadband = (Float) connection.deviceProperties.get("DEADBAND");
        tagName = (String) connection.deviceProperties.get("TAGNAME");

        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        scaleOutLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (Float) connection.deviceProperties.get("SCALE_OUT_HIGH");

        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");

        // Get resources.
        Resources res = getResources();

        // Ub31 input type names in arrays of strings.
        unitNames = res.getStringArray(R.array.Input_Type_uB31);
        ((TextView)rootView.findViewById(R.id.Input_Type_TextView)).setText(unitNames[inputType]);

        // Set alarm on/off switch.
        Switch alarmEnable = (Switch) rootView.findViewById(R.id.Alarm_Enable);
        if(this.alarmEnable == 1){ alarmEnable.setChecked(true); }
            else{ alarmEnable.setChecked(false); }

        // Set alarm break/make switch.
        Switch alarmReverse = (Switch) rootView.findViewById(R.id.Alarm_Break);
        if(this.alarmReverse == 1){ alarmReverse.setChecked(true); }
        else{ alarmReverse.setChecked(false); }

        // Set output type text from arrays.
        unitNames = res.getStringArray(R.array.Output_Type_UB);
        ((TextView)rootView.findViewById(R.id.Output_Range_TextView)).setText(unitNames[outputType]);

        // Ub31 units in arrays of strings.
        unitNames = res.getStringArray(R.array.Poll_Units_uB31);

        // Set input and output unit labels.
        for(int i = 0;  i < 2; i++) {

            TextView unitRef = null;
            if(i == 0){
                unitRef = (TextView)rootView.findViewById(R.id.Input_Zero_Unit_Label);
            }else {
                unitRef = (TextView)rootView.findViewById(R.id.Output_Full_Unit_Label);
            }
            unitRef.setText(unitNames[0]);
        }

        // Fill out remaining units and text.
        ((TextView)rootView.findViewById(R.id.Input_Full_Unit_Label)).setText(unitNames[0]);

        ((TextView)rootView.findViewById(R.id.Output_Zero_Unit_Label)).setText(unitNames[0]);
        ((TextView)rootView.findViewById(R.id.Output_Zero_Unit_Label)).setText(" V");
        ((TextView)rootView.findViewById(R.id.Output_Full_Unit_Label)).setText(" V");

        // Update fields.
        String inputLow = String.format(Locale.US, "%.3f", scaleLow);
        inputZeroEdit = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroEdit.setText(""+inputLow);

        String inputHigh = String.format(Locale.US, "%.3f", scaleHigh);
        inputFullEdit = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText(""+inputHigh);

        String outputLow = String.format(Locale.US, "%.3f", scaleOutLow);
        outputZeroEdit = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText(""+outputLow);

        String outputHigh = String.format(Locale.US, "%.3f", scaleOutHigh);
        outputFullEdit = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText(""+outputHigh);

        String setpointTemp = String.format(Locale.US, "%.3f", setpoint);
        setpointEdit = (EditText) rootView.findViewById(R.id.Setpoint_EditBox);
        setpointEdit.setText(""+setpointTemp);

        String deadbandTemp = String.format(Locale.US, "%.3f", deadband);
        deadbandEdit = (EditText) rootView.findViewById(R.id.Deadband_EditBox);
        deadbandEdit.setText(""+deadbandTemp);

        String tagNameTemp = String.format(Locale.getDefault(), "%s", tagName);
        tagNameEdit = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameEdit.setText(""+tagNameTemp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Hide the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);

        // Reset fragment for field selection on default.
        if(isResumed() && !isVisibleToUser){

            // Clear the focus of any fields prior to moving to another fragment.
            clearFieldFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false; // Clear paused flag.

        // Check if connected device is set and show warning if needed.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {

            // Handle the case of no device connected.
            NavUtils.navigateUpFromSameTask(getActivity());

        } else { // Otherwise register data receiver and process updates.

            // Start listening to connection activity.
            getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

            // Suppress updates.
            suppressUpdates = true;

            // Ensure range of displayed values is proper.
            loadValuesIntoViews(getView());

            updateRangeLimits(getView());

            // Stop suppressing updates.
            suppressUpdates = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true; // Set paused flag.

        // Stop listening to connection activity.
        try {
            getActivity().unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered because no device was connected.
        }
    }
}

/*
 * Edits a device's configuration held in the application-wide deviceProperties map of
 * ConnectionManager, with edit boxes, switches and option lists kept in step with that map.
 * loadConfigToViews copies the map into the fields and widgets, and readViewsIntoConfig copies
 * every edit box back; that copy runs when a box loses focus, through listeners that
 * updateRangeLimits installs to clamp entries to limits derived from the selected input and output
 * types. The Read and Write buttons call the static ConfigProtocol and arm a 1500 ms timeout. The
 * DATAUPDATE receiver, registered only between onResume and onPause, cancels that timeout, parses
 * the reply and broadcasts a status string. Option lists are chosen in ActivityCustomList, and
 * onActivityResult stores the returned index along with matching scale defaults.
 */
package com.galtatec.calibration8;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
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

public class Ub45ConfigFragment extends Fragment {

    /**
     * Created with the constructing thread's Looper; timeoutRunnable is posted and cancelled only
     * through this handler, so removeCallbacks can find a pending timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Lets onPause unregister the receiver only after onResume has registered it, because Android
     * throws IllegalArgumentException when an unregistered receiver is removed.
     */
    private boolean receiverRegistered = false;
    /**
     * Index into R.array.Input_Type_uB45; values 0 to 6 each select a full-scale value in
     * updateRangeLimits and onActivityResult.
     */
    private byte inputType = 0; // selections
    private byte filterLevel = 0;
    private float outputRate = 0;
    private int alarmEnabled = 0;
    private int alarmReversed = 0;
    private float setpoint = 0;
    private float deadband = 0;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private float scaleOutLow = 0;
    private float scaleOutHigh = 0;
    private String tagName = "";
    /**
     * Index into R.array.Output_Type_UB; 0 and 1 select fixed output spans in updateRangeLimits
     * and onActivityResult.
     */
    private byte outputType = 0;
    /**
     * Scratch array, refilled with each label set loadConfigToViews needs.
     */
    private String[] optionLabels;
    /**
     * These box references are looked up again with findViewById before each use, so they always
     * point into the current view.
     */
    private EditText inputZeroBox;
    private EditText inputFullBox;
    private EditText outputZeroBox;
    private EditText outputFullBox;
    private EditText setpointBox;
    private EditText deadbandBox;
    private EditText tagNameBox;
    private EditText updateRateBox;
    private Switch alarmEnableSwitch;
    private Switch alarmBreakSwitch;
    private ConnectionManager connection;
    /**
     * Static, so every instance of this fragment sends through the same protocol object.
     */
    public static final ConfigProtocol protocol = new ConfigProtocol();
    /**
     * Static and shared across instances; onPause sets it and onResume clears it, and while it is
     * set the focus-loss listeners store values without reformatting the boxes.
     */
    private static boolean paused = false;
    /**
     * Static; true only while onResume reloads the views and while clearFocusAll(true) runs, so
     * listeners that fire during those steps can tell a programmatic change from a user edit.
     */
    private static boolean restoring = false;

    /**
     * This fires 1500 ms after a request unless a data update cancels it. Error is reported only
     * when isAdded() holds.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fragment.getResources throws IllegalStateException once the fragment is detached, so
            // a timeout that lands after detaching is dropped silently.
            if (isAdded()) {
                broadcastStatus(getResources().getString(R.string.Error));
            }
        }
    };

    /**
     * Handles device replies only while the fragment is resumed, since onResume registers it and
     * onPause unregisters it.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                // The raw packet comes in the VALUE extra; parseMessage turns it into a response
                // whose type 0 means a read reply and type 1 a config reply, with status 1 meaning
                // success.
                byte[] responseBytes = intent.getByteArrayExtra("VALUE");
                // Parse response packets
                BleResponse parsedResponse = protocol.parseMessage(responseBytes);
                // Cancelling before the switch means any reply clears the pending timeout,
                // including a failed status or an unknown type, so Error is not reported as well.
                handler.removeCallbacks(timeoutRunnable);

                switch (parsedResponse.getType()) {
                    // read response
                    case 0:
                        if (parsedResponse.getStatus() == 1)
                        {
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            // The views are reloaded first so that inputType and outputType hold
                            // the values just loaded, and then the range listeners are rebound to
                            // limits for those types.
                            loadConfigToViews(getView());
                            updateRangeLimits(getView());
                        }
                        else
                            broadcastStatus(getResources().getString(R.string.Read_Fail));

                        break;

                    // config response
                    case 1:
                        if (parsedResponse.getStatus() == 1)
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));

                        break;

                    // Replies of any other type change nothing beyond cancelling the timeout.
                    default:

                }

            }
        }
    };

    /**
     * Refreshes connection, then checks the marker that onCreate stores; because the map lives in
     * the Application, the marker survives the fragment being recreated, so defaults and the first
     * read happen once per map.
     */
    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Accepts a comma as the decimal separator, because loadConfigToViews formats with the default
     * locale. For example, "12,500" is read as 12.5. Empty or non-numeric text yields 0 and does
     * not throw.
     */
    private float parseFloatField(EditText box)
    {
        float f = 0;
        try{
            f = Float.valueOf(box.getText().toString().replace(',', '.'));
        }catch (NumberFormatException e){
            f = 0;
        }
        return f;
    }

    /**
     * setOnFocusChangeListener replaces any previous listener, so each call of updateRangeLimits
     * rebinds a box with new limits. When focus is lost, the text is clamped first and then every
     * box is copied into the map, so the stored value is the clamped one. For example, with limits
     * 0 to 550, typing 600 leaves "550.0", which is stored as 550 and then reformatted to three
     * decimals.
     */
    private void bindRangeCheck(final EditText box, final float min, final float max)
    {
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float decimal, lower, upper;
                lower = min;
                upper = max;
                EditText text = box;
                if (!hasFocus) {
                    decimal = parseFloatField(text);
                    if (decimal < lower) {
                        text.setText(Float.toString(lower));
                    }
                    if (decimal > upper) {
                        text.setText(Float.toString(upper));
                    }

                    // update values
                    readViewsIntoConfig();

                    if (!restoring && connection.deviceProperties.get("DEVICE_NAME") != null) {
                    }

                    // update onscreen formatting
                    if (!paused)
                        loadConfigToViews(getView());

                }
            }
        });
    }

    /**
     * Same flow as bindRangeCheck, except that clamping happens only when check is true; with
     * check false, min and max are ignored and the text still reaches the map.
     */
    private void bindRangeCheckOptional(final EditText box, final float min, final float max, final boolean check)
    {
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float decimal, lower, upper;
                lower = min;
                upper = max;
                EditText text = box;
                if (!hasFocus) {
                    decimal = parseFloatField(text);
                    // check range if flagged
                    if (check) {
                        if (decimal < lower) {
                            text.setText(Float.toString(lower));
                        }
                        if (decimal > upper) {
                            text.setText(Float.toString(upper));
                        }
                    }

                    // update values
                    readViewsIntoConfig();

                    if (!restoring && connection.deviceProperties.get("DEVICE_NAME") != null) {
                    }

                    // update onscreen formatting
                    if (!paused)
                        loadConfigToViews(getView());

                }
            }
        });
    }

    /**
     * Clearing focus fires the focus-loss listener of whichever box held it, so a pending edit is
     * clamped and written to the map before the caller goes on; boxes without focus are
     * unaffected.
     */
    private void clearFocusAll(boolean halt)
    {
        // get views
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
        updateRateBox = (EditText) getView().findViewById(R.id.Update_Rate_EditBox);

        // restoring holds halt only while these clearFocus calls run, and it is reset to false
        // afterwards whatever halt was.
        restoring = halt;
        inputZeroBox.clearFocus();
        inputFullBox.clearFocus();
        outputZeroBox.clearFocus();
        outputFullBox.clearFocus();
        setpointBox.clearFocus();
        deadbandBox.clearFocus();
        tagNameBox.clearFocus();
        updateRateBox.clearFocus();
        restoring = false;
    }

    /**
     * Reads all eight boxes, not just the one edited, so a single focus loss rewrites every one of
     * these keys. Numbers are stored as Float and the tag as String, matching the casts in
     * loadConfigToViews; storing another type under these keys would make that method throw
     * ClassCastException.
     */
    private void readViewsIntoConfig()
    {
        // get views
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
        updateRateBox = (EditText) getView().findViewById(R.id.Update_Rate_EditBox);

        // get values in order
        scaleLow = parseFloatField(inputZeroBox);
        scaleHigh = parseFloatField(inputFullBox);
        scaleOutLow = parseFloatField(outputZeroBox);
        scaleOutHigh = parseFloatField(outputFullBox);
        setpoint = parseFloatField(setpointBox);
        deadband = parseFloatField(deadbandBox);
        tagName = tagNameBox.getText().toString();
        outputRate = parseFloatField(updateRateBox);

        // update device properties with new values
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("SETPOINT", setpoint);
        connection.deviceProperties.put("DEADBAND", deadband);
        connection.deviceProperties.put("TAGNAME", tagName);
        connection.deviceProperties.put("OUTPUT_RATE", outputRate);
    }

    /**
     * Returns true only for an up event that ends inside the view. getX and getY are relative to
     * the view, so adding getLeft and getTop moves them into the parent coordinates used by
     * boundary. For example, with left 100 and width 200, x 50 tests 150 (inside) and x -10 tests
     * 90 (outside); Rect.contains includes the left edge and excludes the right.
     */
    private boolean highlightOnTouch(View v, MotionEvent e)
    {
        boolean pressed;
        pressed = false;

        // Runs on every touch event, so any edit still in a box is committed to the map before a
        // list screen opens.
        clearFocusAll(true);

        final int action = e.getActionMasked();

        // get relative coordinates
        Rect boundary = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());


        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the view while moving drops the highlight, and returning does not
                // restore it; the up check below still decides the press on its own.
                if (!boundary.contains(v.getLeft() + (int)e.getX(), v.getTop() + (int)e.getY()))
                    v.setBackgroundColor(Color.WHITE);

                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);

                // check again if up action registers; if finger is still on button
                if (boundary.contains(v.getLeft() + (int)e.getX(), v.getTop() + (int)e.getY()))
                {
                    pressed = true;
                }

                break;
        }

        return (pressed);
    }

    /**
     * inputType picks the full scale, and the input zero, input full, setpoint and deadband limits
     * run from 0 to that scale plus 10%. For example, type 2 gives 2500 + 250, so 0 to 2750. An
     * unknown type gives a scale of 0, so those boxes clamp every entry to 0.
     */
    private void updateRangeLimits(View view)
    {
        float range, span, upper, newVal, newLowerVal, newUpperVal;
        float wideMargin, narrowMargin;
        EditText text;

        switch(inputType)
        {
            case 0: // 500
                upper = 500;
                break;
            case 1: // 1000
                upper = 1000;
                break;
            case 2: // 2500
                upper = 2500;
                break;
            case 3: // 5000
                upper = 5000;
                break;
            case 4: // 10000
                upper = 10000;
                break;
            case 5: // 25000
                upper = 25000;
                break;
            case 6: // 50000
                upper = 50000;
                break;
            default:
                upper = 0;
        }

        span = upper;
        range = span;

        // Both margins are 10% of the range, so the wide and narrow margins are currently equal.
        wideMargin = range * 0.1f;
        narrowMargin = range * 0.1f;
        newVal = span;
        newUpperVal = newVal + narrowMargin;

        text = (EditText) view.findViewById(R.id.Input_Zero_Label);
        bindRangeCheck(text, 0, newUpperVal);
        text = (EditText) view.findViewById(R.id.Input_Full_Label);
        bindRangeCheck(text, 0, newUpperVal);
        // setpoint range is 0 to scale plus margin
        text = (EditText) view.findViewById(R.id.Setpoint_EditBox);
        bindRangeCheck(text, 0, newUpperVal);

        // deadband range is 0 to scale range plus margin
        newLowerVal = 0;
        newUpperVal = range + wideMargin;
        text = (EditText) view.findViewById(R.id.Deadband_EditBox);
        bindRangeCheck(text, newLowerVal, newUpperVal);
        // update rate limiting
        text = (EditText) view.findViewById(R.id.Update_Rate_EditBox);
        bindRangeCheck(text, 0.5f, 2000);

        // The output span is widened by 10% on each side. Type 0 (-5 to 5) gives -6 to 6, and type
        // 1 (0 to 5) gives -0.5 to 5.5. Any other type reuses the deadband's upper limit, which
        // for input type 2 is 0 to 2750, so it becomes -275 to 3025.
        switch (outputType)
        {
            case 0: // -5 to 5 V
                upper = 5;
                newLowerVal = -5;
                break;
            case 1: // 0 to 5 V
                upper = 5;
                newLowerVal = 0;
                break;
            default:
                upper = newUpperVal;
                newLowerVal = 0;
        }

        span = upper - newLowerVal;
        range = span;
        wideMargin = range * 0.1f;
        narrowMargin = range * 0.1f;
        newVal = newLowerVal - wideMargin;
        newLowerVal = newVal;
        newVal = upper + narrowMargin;
        newUpperVal = newVal;

        // bind outputs
        text = (EditText) view.findViewById(R.id.Output_Zero_Label);
        bindRangeCheck(text, newLowerVal, newUpperVal);
        text = (EditText) view.findViewById(R.id.Output_Full_Label);
        bindRangeCheck(text, newLowerVal, newUpperVal);

        // name is just a string
        text = (EditText) view.findViewById(R.id.TagName_EditBox);
        // The tag name goes through the same focus-loss path but is never clamped.
        bindRangeCheckOptional(text, 0, 0, false);
    }

    /**
     * Depends on onCreate having set connection. Views are filled only when a device name exists,
     * but limits are always bound using the current field values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ub45_config, container, false);
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            loadConfigToViews(view);
        updateRangeLimits(view);

        view.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Both list buttons return true for every event and start the list only from
                // highlightOnTouch's up check; performClick keeps accessibility click handling
                // informed.
                if (highlightOnTouch(v, event))
                {
                    v.performClick();
                    // The list screen receives the string array id, the current index and a
                    // header, and it returns the chosen index as ReturnSelected; request code 0
                    // routes that index to the input-type branch of onActivityResult.
                    Intent ListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    ListIntent.putExtra("StringListId", R.array.Input_Type_uB45);
                    ListIntent.putExtra("SelectedItem", (int) inputType);
                    ListIntent.putExtra("Header", "Input Type Options");

                    startActivityForResult(ListIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;
            }
        });

        alarmEnableSwitch = (Switch) view.findViewById(R.id.Alarm_Enable);
        // A toggle immediately stores Integer 1 or 0, the type loadConfigToViews casts back;
        // setChecked there also fires this listener whenever the state changes.
        alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    connection.deviceProperties.put("ALARM_ENABLE", 1);
                else
                    connection.deviceProperties.put("ALARM_ENABLE", 0);
            }
        });

        alarmBreakSwitch = (Switch) view.findViewById(R.id.Alarm_Break);
        alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    connection.deviceProperties.put("ALARM_REVERSE", 1);
                else
                    connection.deviceProperties.put("ALARM_REVERSE", 0);
            }
        });

        view.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                protocol.requestConfig();
                // start timer to monitor device response.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        view.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Commits an edit still in a focused box to the map before the configuration is
                // sent.
                clearFocusAll(true);
                protocol.sendConfig();

                // start timer to monitor device response.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);

            }
        });

        view.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (highlightOnTouch(v, event))
                {
                    v.performClick();
                    Intent ListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    ListIntent.putExtra("StringListId", R.array.Output_Type_UB);
                    ListIntent.putExtra("SelectedItem", (int) outputType);
                    ListIntent.putExtra("Header", "Output Type Options");

                    // Request code 2 routes the chosen index to the output-type branch of
                    // onActivityResult.
                    startActivityForResult(ListIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Any other result leaves all settings untouched.
        if (resultCode == Activity.RESULT_OK)  // Activity executed as intended
        {
            // Stores the new input type, rebinds limits and resets the input scale to 0 through
            // the type's full value; an index outside 0 to 6 leaves the scale unchanged.
            if (requestCode ==0)
            {
                inputType = (byte) resultIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                updateRangeLimits(getView());

                switch(inputType)
                {
                    case 0: // 500
                        scaleLow = 0;
                        scaleHigh = 500;
                        break;
                    case 1: // 1000
                        scaleLow = 0;
                        scaleHigh = 1000;
                        break;
                    case 2: // 2500
                        scaleLow = 0;
                        scaleHigh = 2500;
                        break;
                    case 3: // 5000
                        scaleLow = 0;
                        scaleHigh = 5000;
                        break;
                    case 4: // 10000
                        scaleLow = 0;
                        scaleHigh = 10000;
                        break;
                    case 5: // 25000
                        scaleLow = 0;
                        scaleHigh = 25000;
                        break;
                    case 6: // 50000
                        scaleLow = 0;
                        scaleHigh = 50000;
                        break;
                }

                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            // Codes 1 and 3 store a filter level and an output rate taken straight from the
            // returned index.
            if (requestCode == 1)
            {
                filterLevel = (byte) resultIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);

            }

            if (requestCode == 3)
            {
                outputRate = resultIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("OUTPUT_RATE", outputRate);
            }

            if (requestCode == 2)
            {
                outputType = (byte) resultIntent.getIntExtra("ReturnSelected", 0);

                switch(outputType)
                {
                    case 0: // -5 to 5 V
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    case 1: // 0 to 5 V
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                }

                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
            }

            // This reloads every field from the map, so each branch above must also put its values
            // into deviceProperties, or its field changes would be overwritten here.
            loadConfigToViews(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // connection is set here before any other callback uses it; onCreateView, onResume and the
        // listeners all read it.
        connection = (ConnectionManager) getActivity().getApplication();

        // On first creation for this map, defaults are applied, a read is requested and the marker
        // is stored, all under the same timeout as the Read button.
        if (!isInitialized())
        {
            protocol.setDefaults();
            protocol.requestConfig();
            connection.deviceProperties.put("INITIALIZED", true);
            // start timer to monitor device response.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 1500);
        }
    }

    /**
     * Every key read here must be present with the matching boxed type, or unboxing throws
     * NullPointerException or the cast throws ClassCastException. INPUT_TYPE and OUTPUT_TYPE must
     * also be valid indexes into their label arrays.
     */
    public void loadConfigToViews(View v)
    {
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connection.deviceProperties.get("FILTER_LEVEL");
        alarmEnabled = (Integer) connection.deviceProperties.get("ALARM_ENABLE");
        alarmReversed = (Integer) connection.deviceProperties.get("ALARM_REVERSE");
        setpoint = (Float) connection.deviceProperties.get("SETPOINT");
        deadband = (Float) connection.deviceProperties.get("DEADBAND");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        scaleOutLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (Float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        outputRate = (Float) connection.deviceProperties.get("OUTPUT_RATE");
        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();
        optionLabels = res.getStringArray(R.array.Input_Type_uB45);
        TextView text = (TextView) v.findViewById(R.id.Input_Type_TextView);
        text.setText(optionLabels[inputType]);

        Switch swit = (Switch) v.findViewById(R.id.Alarm_Enable);

        if (alarmEnabled == 1)
            swit.setChecked(true);
        else
            swit.setChecked(false);

        swit = (Switch) v.findViewById(R.id.Alarm_Break);

        if (alarmReversed == 1)
            swit.setChecked(true);
        else
            swit.setChecked(false);

        // output options
        optionLabels = res.getStringArray(R.array.Output_Type_UB);
        text = (TextView) v.findViewById(R.id.Output_Range_TextView);
        text.setText(optionLabels[outputType]);

        // output units
        optionLabels = res.getStringArray(R.array.Poll_Units_uB31);
        // Both output unit labels get the first entry of the unit array.
        for (int k=0; k<2; k++) {
            if (k==0)
                text = (TextView) v.findViewById(R.id.Output_Zero_Unit_Label);
            else
                text = (TextView) v.findViewById(R.id.Output_Full_Unit_Label);
            text.setText(optionLabels[0]);
        }
        optionLabels = res.getStringArray(R.array.Poll_Units_uB45);

        // input units
        text = (TextView) v.findViewById(R.id.Input_Full_Unit_Label);
        text.setText(optionLabels[0]);

        text = (TextView) v.findViewById(R.id.Input_Zero_Unit_Label);
        text.setText(optionLabels[0]);

        // inputs
        text = (TextView) v.findViewById(R.id.Output_Zero_Label);
        text.setText(" V");

        text = (TextView) v.findViewById(R.id.Output_Full_Label);
        text.setText(" V");

        // load new data into input boxes
        String stringVal = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroBox = (EditText) v.findViewById(R.id.Input_Zero_Label);
        inputZeroBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullBox = (EditText) v.findViewById(R.id.Input_Full_Label);
        inputFullBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroBox = (EditText) v.findViewById(R.id.Output_Zero_Label);
        outputZeroBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullBox = (EditText) v.findViewById(R.id.Output_Full_Label);
        outputFullBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", setpoint);
        setpointBox = (EditText) v.findViewById(R.id.Setpoint_EditBox);
        setpointBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", deadband);
        deadbandBox = (EditText) v.findViewById(R.id.Deadband_EditBox);
        deadbandBox.setText(""+stringVal);

        stringVal = String.format(Locale.getDefault(), "%.3f", outputRate);
        updateRateBox = (EditText) v.findViewById(R.id.Update_Rate_EditBox);
        updateRateBox.setText(""+stringVal);

        stringVal = tagName;
        tagNameBox = (EditText) v.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText(""+stringVal);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Hides the soft keyboard for getView()'s window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard as soon as the fragment's activity is created.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // When a resumed fragment stops being visible, focus is cleared so that a pending edit
        // reaches the map; passing false leaves restoring false for listeners that fire.
        if (isResumed() == true && isVisibleToUser == false)
        {
            clearFocusAll(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared first so that focus-loss listeners reformat the boxes again while resumed.
        paused = false;

        // Without a device name there is nothing to configure, so the screen navigates up;
        // otherwise the receiver is registered and the views and limits are reloaded from the map.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;

            restoring = true;
            loadConfigToViews(getView());
            updateRangeLimits(getView());
            restoring = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Set before unregistering so that focus changes during teardown store values without
        // reformatting views.
        paused = true;
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The success, failure and Error outcomes all leave this fragment only as this broadcast, with
     * the text in the STATUS extra; getActivity must be non-null when it is called.
     */
    private void broadcastStatus(String status)
    {
        Intent showActivityIntent = new Intent("com.galtatec.intent.STATUS");
        showActivityIntent.putExtra("STATUS", status);
        getActivity().sendBroadcast(showActivityIntent);
    }

}

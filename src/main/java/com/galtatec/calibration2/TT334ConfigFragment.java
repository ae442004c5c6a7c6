/*
 * Shows and edits a device configuration kept in the application's shared deviceProperties map.
 * onCreate loads it once through the shared SensorConfig, and updateViews copies the map into the
 * fields and on-screen labels. Each option row opens a list activity, and onActivityResult stores
 * the choice in the map, redraws and writes the whole configuration to the device. The two scale
 * fields are bounded by focus listeners that updateRangeLimits installs; losing focus clamps and
 * saves the value, then writes unless the static refreshing flag is set. setFocusSuppressed sets
 * that flag around clearing focus, and paused stops the listener redrawing while the fragment is
 * in the background.
 */
package com.galtatec.calibration2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class TT334ConfigFragment extends Fragment {

    /************
     * STATIC FLAGS
     ************/

    static private boolean refreshing = false;
    /**
     * Both flags are static, so they are shared by every instance of this fragment. refreshing
     * makes the focus listener skip its device write, and paused makes it skip its redraw.
     */
    static private boolean paused = false;

    /************
     * VARIABLES
     ************/

    private EditText zeroField, fullField;

    /**
     * Each short is an index into a string-array resource, read from deviceProperties. updateViews
     * uses them directly as array indexes, so a value past the array's length throws
     * ArrayIndexOutOfBoundsException.
     */
    private short breakDirection = 0, inputType = 0, filterLevel = 0, outputType = 0, temperatureUnit = 0;
    private float scaleLow = 0, scaleHigh = 0;

    /**
     * Scratch reference, reused for each string array that updateViews reads.
     */
    private String[] options;
    /**
     * Static, so one SensorConfig is shared by all instances and outlives fragment recreation;
     * loading, writing and temperature conversion all go through it.
     */
    private static final SensorConfig calibration = new SensorConfig();
    /**
     * The Application object cast to ConnectionManager; its deviceProperties map is where this
     * fragment reads and writes its state. It is set in onCreate and set again in isInitialized.
     */
    private ConnectionManager connection;

    /*******************
     * PRIVATE METHODS
     *******************/

    /** Save scale values back to properties map */
    private void saveScaleValues() {

        /* Save Scale Values */
        View v = getView();
        // Both fields are looked up again on each call, so the current view hierarchy is the one
        // read.
        zeroField = (EditText) v.findViewById(R.id.Input_Zero_Label);
        fullField = (EditText) v.findViewById(R.id.Input_Full_Label);

        // parseText turns unparsable text into 0, so an empty field saves a scale of 0. The values
        // are boxed as Float, which is the type the casts in updateViews expect.
        scaleLow = parseText(zeroField);
        scaleHigh = parseText(fullField);
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /** Check if controller has been initialized */
    private boolean isInitialized() {
        // Only the presence of the key matters; any non-null value counts as initialized.
        final String key = "INITIALIZED";
        // Also sets connection, so this method works even if nothing has assigned it yet.
        connection = (ConnectionManager) getActivity().getApplication();

        if (connection.deviceProperties.get(key) != null) {
            return true;
        }

        else {
            return false;
        }
    }

    /** Read textviews and return a float */
    private float parseText(EditText tv) {

        // Returned when the text cannot be parsed; for example "", "-" and "abc" all give 0, while
        // "12.5" gives 12.5f.
        float result = 0;

        try {
            result = Float.valueOf(tv.getText().toString());
        }
        catch(NumberFormatException ignored) {}

        return result;
    }

    /** Update all the views to reflect the current configuration */
    private void updateViews(View v) {

        // Each cast unboxes. A missing key gives null and a NullPointerException, and a value of
        // another boxed type gives a ClassCastException, so every writer must store Short and
        // Float objects.
        breakDirection = (Short) connection.deviceProperties.get("BREAK_DIRECTION");
        inputType = (Short) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Short) connection.deviceProperties.get("FILTER_LEVEL");
        outputType = (Short) connection.deviceProperties.get("OUTPUT_TYPE");
        temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");

        /* Set Text Views */
        Resources res = getResources();
        // Each index picks an entry from its array; for example, inputType 1 shows the second
        // entry of Input_Type_TTx34.
        options = res.getStringArray(R.array.Input_Type_TTx34);
        ((TextView) v.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);
        options = res.getStringArray(R.array.Input_Filt_TTx3x);
        ((TextView) v.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);
        options = res.getStringArray(R.array.Output_Break_TTx3x);
        ((TextView) v.findViewById(R.id.Output_Break_TextView)).setText(options[breakDirection]);

        /* Set Button State */
        View Output_Break_Button = v.findViewById(R.id.Output_Break_Button);
        TextView Output_Break_Label = (TextView) v.findViewById(R.id.Output_Break_Label);
        // The break-direction row is greyed out and disabled only when inputType is 0; every other
        // input type enables it.
        if(inputType == 0) {
            Output_Break_Button.setEnabled(false);
            Output_Break_Button.setBackgroundColor(0xffd0d0d0);
            Output_Break_Label.setTextColor(0xff888888);
        }
        else {
            Output_Break_Button.setEnabled(true);
            Output_Break_Button.setBackgroundColor(0xffffffff);
            Output_Break_Label.setTextColor(0xff444444);
        }

        options = res.getStringArray(R.array.Output_Type);
        ((TextView) v.findViewById(R.id.Output_Range_TextView)).setText(options[outputType]);
        options = res.getStringArray(R.array.Temp_Units_TTx3x);
        ((TextView) v.findViewById(R.id.Temp_Units_TextView)).setText(options[temperatureUnit]);

        /* Set Button State */
        View Unit_Button = v.findViewById(R.id.Unit_Button);
        TextView Temp_Units_Label = (TextView) v.findViewById(R.id.Temp_Units_Label);
        // The unit row is enabled only for input type 1, which the switch below treats as
        // temperature. While the row is disabled, it still shows the stored unit.
        if(inputType != 1) {
            Unit_Button.setEnabled(false);
            Unit_Button.setBackgroundColor(0xffd0d0d0);
            Temp_Units_Label.setTextColor(0xff888888);
        }
        else {
            Unit_Button.setEnabled(true);
            Unit_Button.setBackgroundColor(0xffffffff);
            Temp_Units_Label.setTextColor(0xff444444);
        }

        /* Display the Correct Units Of Measurement */
        options = res.getStringArray(R.array.Poll_Units_TTx3x);
        // Runs twice, giving the zero and full unit labels the same text.
        for(int i = 0; i < 2; i++) { // 0=Zero, 1=Full

            TextView tv = null;
            if(i == 0) {
                tv = (TextView)v.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else {
                tv = (TextView)v.findViewById(R.id.Input_Full_Unit_Label);
            }

            // For input types other than 0, 1 and 2, the unit labels keep whatever text they
            // already had.
            switch(inputType) {
                case 0:
                {
                    tv.setText(res.getString(R.string.Unit_Percent));
                    break;
                }
                case 1: // Temperature
                {
                    // options here holds Poll_Units_TTx3x, so temperatureUnit indexes this array
                    // rather than the Temp_Units array shown on the unit row.
                    tv.setText(options[temperatureUnit]);
                    break;
                }
                case 2:
                {
                    tv.setText(res.getString(R.string.Unit_Ohms));
                    break;
                }
                default:
                    break;
            }
        }

        /* Set Zero Scale */
        {
            // Format and Set Zero
            String s1 = String.format(Locale.US, "%.2f", scaleLow);
            // Locale.US always gives a dot separator and two decimals, e.g. 37.456 shows as
            // "37.46". Float.valueOf in parseText can read that back, whereas a comma separator
            // would parse to 0.
            zeroField = (EditText) v.findViewById(R.id.Input_Zero_Label);
            zeroField.setText(s1 + "");
        }

        /* Set Full Scale */
        {
            // Format and Set Full Scale
            String s1 = String.format(Locale.US, "%.2f", scaleHigh);
            fullField = (EditText) v.findViewById(R.id.Input_Full_Label);
            fullField.setText(s1 + "");
        }

        /* Set Output Scale */
        String s1, s2;
        // Maps the output type index to the range shown beside the scale fields; for example,
        // outputType 2 shows " = 4mA" beside the zero field and " = 20mA" beside the full field.
        switch(outputType) {
            // ±20 mA
            case 0: {
                s1 = " = -20mA";
                s2 = " = 20mA";
                break;
            }
            // 0-20 mA
            case 1: {
                s1 = " = 0mA";
                s2 = " = 20mA";
                break;
            }
            // 4-20 mA
            case 2: {
                s1 = " = 4mA";
                s2 = " = 20mA";
                break;
            }
            // ±10 V
            case 3: {
                s1 = " = -10V";
                s2 = " = 10V";
                break;
            }
            // 0-10 V
            case 4: {
                s1 = " = 0V";
                s2 = " = 10V";
                break;
            }
            // ±5 V
            case 5: {
                s1 = " = -5V";
                s2 = " = 5V";
                break;
            }
            // 0-5 V
            case 6: {
                s1 = " = 0V";
                s2 = " = 5V";
                break;
            }
            case 7: {
                s1 = " = N/A";
                s2 = " = N/A";
                break;
            }
            // Unknown
            default: {
                // Unknown indexes clear both labels rather than leaving stale text.
                s1 = "";
                s2 = "";
                break;
            }
        }
        ((TextView) v.findViewById(R.id.Output_Zero_Label)).setText(s1); // Min Output
        ((TextView) v.findViewById(R.id.Output_Full_Label)).setText(s2); // Max Output
    }

    /** Validate range using focus change listener */
    private void setRangeValidator(final EditText editText, final float zeroScale, final float fullScale) {

        // The bounds are fixed when the listener is installed. A view holds one focus listener, so
        // each call to updateRangeLimits replaces it with new bounds.
        final float min = zeroScale, max = fullScale;

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            public void onFocusChange(View v, boolean focus){

                // Acts only when the field loses focus.
                if (!focus) {

                    // Unparsable text becomes 0 before clamping. For example, with bounds 0..100,
                    // typing 150 is replaced by "100.0", and an empty field is left as typed but
                    // saves 0.
                    float value = parseText(editText);

                    // If value is less than min value.
                    if (value < min) {
                        // Float.toString writes forms like "100.0". saveScaleValues then parses
                        // the field again, so the clamped value is the one stored.
                        editText.setText(Float.toString(min));
                    }

                    /* If value is greater than max value*/
                    if (value > max) {
                        editText.setText(Float.toString(max));
                    }

                    // Save scale values after validation
                    saveScaleValues();

                    // refreshing is true while setFocusSuppressed(true) or onResume is running, so
                    // focus losses on those paths update the map without writing to the device.
                    if(!refreshing) {
                        // Write configuration to controller
                        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (calibration.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    // Don't trigger an update if the fragment is in the background.
                    if(!paused) {
                        // updateViews redraws both fields with two decimals; this is skipped after
                        // onPause.
                        updateViews(getView());
                    }
                }
            }
        });
    }

    /** Clear focus of scale views; if suppress is set, the configuration is not written */
    private void setFocusSuppressed(boolean suppress) {

        // getView() is null before onCreateView and after the view is destroyed, so this method
        // needs the view to exist.
        View v = getView();
        zeroField = (EditText) v.findViewById(R.id.Input_Zero_Label);
        fullField = (EditText) v.findViewById(R.id.Input_Full_Label);

        // Hack to suppress the write in the focus change listener
        refreshing = suppress;
        zeroField.clearFocus();
        fullField.clearFocus();
        refreshing = false;
    }

    /** Custom highlight method */
    private boolean handleTouchHighlight(View v, MotionEvent e) {

        // Suppress the write in the focus change listener
        setFocusSuppressed(true);

        boolean result = false;

        // Set drawable color and return true if touch ends inside view
        int action = e.getActionMasked();

        // The bounds are in the parent's coordinates, while the event's x and y are relative to
        // the view. Adding getLeft and getTop puts both in the same space; for example, a view at
        // left 20 touched at x 5 tests point 25.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xff33ccff);
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging outside only removes the highlight. A release back inside still returns
                // true.
                if(!bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                    v.setBackgroundColor(0xffffffff);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                v.setBackgroundColor(0xffffffff);
                // True only when the finger lifts inside the view; a release at x -3 tests left -
                // 3, which is outside, so nothing opens.
                if (bounds.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                    result = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                v.setBackgroundColor(0xffffffff);
                break;
            }

            default:
                break;
        }

        // Callers open their list only when this is true, and they return true for every event so
        // that they consume the whole gesture.
        return result;
    }

    /** Set the allowed scale range for the current input type */
    private void updateRangeLimits(View v) {

        // Unknown input types keep bounds of 0..0, which clamps both fields to 0.
        float min = 0;
        float max = 0;

        switch(inputType) {
            case 0: {
                max = 100;
                break;
            }
            case 1: {
                // For temperature, the bounds come from converting -100 and 400, with unit index 0
                // as the source argument, into the selected unit. Type 0 allows 0..100 and type 2
                // allows 0..1000000.
                min = (float)calibration.convertTemperature(-100,0, temperatureUnit);
                max = (float)calibration.convertTemperature(400,0, temperatureUnit);
                break;
            }
            case 2: {
                max = 1000000;
                break;
            }

            default:
                break;
        }
        final EditText tv = (EditText)v.findViewById(R.id.Input_Zero_Label);
        // Both fields get the same bounds; nothing here requires the zero value to be below the
        // full value.
        setRangeValidator(tv, min, max);

        final EditText tv2 = (EditText)v.findViewById(R.id.Input_Full_Label);
        setRangeValidator(tv2, min, max);
    }

    private void broadcastStatus(String msg) {
        // Broadcasts the message under the STATUS extra to any receiver registered for this
        // action.
        Intent status = new Intent("com.galtatec.intent.STATUS");
        status.putExtra("STATUS", msg);
        getActivity().sendBroadcast(status);
    }


    /*******************
     * PUBLIC METHODS
     *******************/

    /** Load fragment layout, populate and return */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false so that the container adds the view. updateViews fills
        // the fields from the map before updateRangeLimits installs the validators.
        final View root = inflater.inflate(R.layout.fragment_tt334_config, container, false);
        updateViews(root);
        updateRangeLimits(root);

        View button = root.findViewById(R.id.Input_Type_Button);
        // Every option row follows the same pattern: highlight on touch, and on release inside,
        // open ActivityCustomList with an array id, the current index and a header. The request
        // code, 0 to 4, tells onActivityResult which property to update.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(handleTouchHighlight(v, e)) {
                    // performClick keeps the standard click handling, such as accessibility, for a
                    // view whose touches are handled by hand.
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx34);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 routes the result to the input-type handling.
                    startActivityForResult(intent, 0);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = root.findViewById(R.id.Input_Filter_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(handleTouchHighlight(v, e)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 routes the result to the filter level.
                    startActivityForResult(intent, 1);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = root.findViewById(R.id.Output_Break_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(handleTouchHighlight(v, e)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_TTx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    // Request code 2 routes the result to the break direction.
                    startActivityForResult(intent, 2);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = root.findViewById(R.id.Output_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(handleTouchHighlight(v, e)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");
                    // Request code 3 routes the result to the output type.
                    startActivityForResult(intent, 3);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = root.findViewById(R.id.Unit_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(handleTouchHighlight(v, e)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    // Request code 4 routes the result to the temperature unit, which also
                    // converts the scales.
                    startActivityForResult(intent, 4);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /*** Read Configuration Button ***/
        button = root.findViewById(R.id.Read_Config);
        // Reloads through the shared SensorConfig, then redraws from deviceProperties.
        button.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                // Load configuration from device
                calibration.loadConfig();

                // Update views
                updateViews(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        /*** Write Configuration Button ***/
        button = root.findViewById(R.id.Write_Config);
        button.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                // Prevent the focus change write (hack)
                setFocusSuppressed(true);

                // Write configuration to device
                if (calibration.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });
        return root;
    }

    /** Receives the option selected in the list activity */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes change nothing and trigger no write.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 0) {

                // A missing extra falls back to index 0.
                inputType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // The bounds are reinstalled before the defaults below are set; for types 0 and 2
                // the defaults equal the new bounds.
                updateRangeLimits(getView());

                switch(inputType) {
                    case 0: {
                        scaleLow = 0;
                        scaleHigh = 100;
                        break;
                    }
                    case 1: {
                        // The temperature default converts -40 and 100 the same way as the bounds,
                        // into the current unit.
                        scaleLow = (float)calibration.convertTemperature(-40, 0, temperatureUnit);
                        scaleHigh = (float)calibration.convertTemperature(100, 0, temperatureUnit);
                        break;
                    }
                    case 2: {
                        scaleLow = 0;
                        scaleHigh = 1000000;
                        break;
                    }
                    // For any other input type, the previous scale values stay.
                    default:
                        break;
                }
                // Boxed as Float so that the casts in updateViews succeed.
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            if (requestCode == 1) {

                filterLevel = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if (requestCode == 2) {

                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }

            if (requestCode == 3) {

                outputType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
            }

            if (requestCode == 4) {

                // The previous unit is kept so the field values can be converted from it; for
                // example, switching from unit 0 to unit 1 passes each value through
                // convertTemperature(value, 0, 1).
                short oldUnit = temperatureUnit;
                temperatureUnit = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                // The bounds are recomputed for the new unit before the values are converted.
                updateRangeLimits(getView());

                // Only temperature input has units; for other input types, the scales are left as
                // they are.
                if (inputType == 1) {

                    View v = getView();
                    zeroField = (EditText) v.findViewById(R.id.Input_Zero_Label);
                    fullField = (EditText) v.findViewById(R.id.Input_Full_Label);

                    // Convert
                    double t1 = parseText(zeroField);
                    t1 = calibration.convertTemperature(t1, oldUnit, temperatureUnit);
                    double t2 = parseText(fullField);
                    t2 = calibration.convertTemperature(t2, oldUnit, temperatureUnit);

                    scaleLow = (float)t1;
                    scaleHigh = (float)t2;
                    connection.deviceProperties.put("SCALE_LOW", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
            }

            // Every accepted result, whatever its request code, redraws and writes the whole
            // configuration once.
            updateViews(getView());
            if (calibration.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /** Load the configuration if it has not been initialized yet */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // onCreate runs before onCreateView, so connection is set before the first updateViews
        // uses it.
        connection = (ConnectionManager) getActivity().getApplication();

        // The INITIALIZED key lives in the application-wide map, so this branch runs only while
        // that key is absent, not once per fragment instance.
        if (!isInitialized()) {
            calibration.loadConfig();
            calibration.loadTable();
            connection.deviceProperties.put("INITIALIZED", true);

            // Sent only on this first initialization, after loadConfig and loadTable.
            connection.writeOutputCommand(false, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Hide keyboard
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onActivityCreated runs after onCreateView.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /** Clear focus of the scale fields, validating them, once the fragment is no longer visible */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // isResumed guards against calls made before the view exists. Passing false lets the
        // listener write, so leaving the page saves and writes any edit.
        if (isResumed() && !isVisibleToUser) {
            setFocusSuppressed(false);
        }
    }

    /** Refresh the views when a device is connected */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the redraw below so that focus losses in the listener redraw again.
        paused = false;

        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // With no DEVICE_NAME in the map, the fragment navigates up instead of drawing.
            NavUtils.navigateUpFromSameTask(getActivity());
        }

        else {
            // The flag suppresses device writes while the views are refreshed and the validators
            // are reinstalled with the current unit's bounds.
            refreshing = true;
            updateViews(getView());
            updateRangeLimits(getView());
            refreshing = false;
        }
    }

    /** Mark the fragment as paused */
    @Override
    public void onPause() {
        super.onPause();
        // Static, so pausing any instance stops the focus-listener redraw in every instance until
        // one resumes.
        paused = true;
    }

}

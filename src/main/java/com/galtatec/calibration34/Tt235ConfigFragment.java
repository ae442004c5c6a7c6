/*
 * Shows and edits a configuration screen for one device model, keeping a local copy of each
 * setting in fields and a shared copy in the application's deviceProperties map. populateViews
 * reads the map into the fields and labels, applyLimits derives the allowed scaling range from
 * input type, range and unit, and bindScaleField clamps and stores typed scale values whenever a
 * field loses focus. Each selection button opens a list activity, and onActivityResult writes the
 * returned index back to the map and then pushes the whole configuration with the static
 * DeviceConfig. The static paused and updating flags let lifecycle and touch code stop focus-loss
 * handlers from repainting or writing to the device.
 */
package com.galtatec.calibration34;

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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Tt235ConfigFragment extends Fragment {
    /**
     * Static, so every instance of this fragment loads and saves through the same DeviceConfig
     * object.
     */
    private static final DeviceConfig device = new DeviceConfig();
    /**
     * Set in onPause and cleared in onResume; while true, the focus handler skips repainting views
     * that may not be usable.
     */
    private static boolean paused = false;
    /**
     * While true, a focus loss still stores the scale values in the map but does not call
     * saveConfig; setUpdating and onResume set it only around their own work.
     */
    private static boolean updating = false;
    /**
     * The six shorts are indexes into the string arrays chosen in populateViews, mirrored to and
     * from the map entries of the same meaning.
     */
    private short breakDirection = 0;
    private short inputType = 0;
    private short inputRange = 0;
    private short inputConfig = 0;
    private short filterLevel = 0;
    private short tempUnit = 0;
    /**
     * Scale end points in the currently selected unit (or ohm units for input types 6 and 7), kept
     * in sync with SCALE_LOW and SCALE_HIGH.
     */
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private EditText zeroInput;
    private EditText fullInput;
    private ConnectionManager connection;
    /**
     * Scratch array reused for each list looked up in populateViews; its contents after a call are
     * the last array read.
     */
    private String[] options;

    public Tt235ConfigFragment() {
        // Required empty public constructor
    }

    /**
     * Reads both scale fields from the current view and writes them to the map; the device itself
     * is only updated later by saveConfig.
     */
    private void saveScale() {
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
        scaleLow = parseValue(zeroInput);
        scaleHigh = parseValue(fullInput);
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also assigns connection, so callers can rely on it being set after this returns.
     */
    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        // The INITIALIZED key lives in the application object, so it survives this fragment being
        // recreated and the device setup in onCreate runs once per application.
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Returns 0 when the text is empty or not a number, so a blank field is treated as zero and
     * then clamped by the focus handler.
     */
    private float parseValue(EditText input) {
        float value = 0;
        String valText = input.getText().toString();
        try {
            // Comma is mapped to a dot because the fields are filled with String.format under the
            // default locale; for example "12,50" becomes "12.50" and parses to 12.5.
            value = Float.valueOf(valText.replace(',', '.'));
        } catch (NumberFormatException e) {
            // input was not a number format
        }
        return value;
    }

    /**
     * Every key read here must already hold a value of the cast type; a missing entry fails when
     * the null is unboxed into the short, float or char field.
     */
    private void populateViews(View view) {
        breakDirection = (Short) connection.deviceProperties.get("BREAK_DIRECTION");
        inputType = (Short) connection.deviceProperties.get("INPUT_TYPE");
        inputRange = (Short) connection.deviceProperties.get("INPUT_RANGE");
        filterLevel = (Short) connection.deviceProperties.get("FILTER_LEVEL");
        inputConfig = (Short) connection.deviceProperties.get("INPUT_CONFIGURATION");
        tempUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        // Get firmware version information to customize input selections
        Resources res = getResources();
        char version = (Character) connection.deviceProperties.get("VERSION");
        // Characters compare by code, so a version of 'C' or lower picks the C list and 'D' or
        // later picks the D list.
        if (version < 'D') {
            options = res.getStringArray(R.array.Input_Type_TTx35_C);
        }
        else {
            options = res.getStringArray(R.array.Input_Type_TTx35_D);
        }
        // Set input type
        TextView textView = (TextView) view.findViewById(R.id.Input_Type_TextView);
        // The stored index is used directly, so it must lie inside the chosen array.
        textView.setText(options[inputType]);
        // Get drop down list options for input range based on set input type
        switch (inputType) {
            case 0:
            case 1:
            case 2:
            case 3:
                options = res.getStringArray(R.array.Input_Range_PT_TTx35);
                break;
            case 4:
                options = res.getStringArray(R.array.Input_Range_Nickel_TTx35);
                break;
            case 5:
                options = res.getStringArray(R.array.Input_Range_Copper_TTx35);
                break;
            case 6:
                if (version < 'D') {
                    options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_C);
                }
                else {
                    options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                }
                break;
            case 7:
                options = res.getStringArray(R.array.Input_Range_MOhms_TTx35);
                break;
        }
        // Set input range
        textView = (TextView) view.findViewById(R.id.Input_Range_TextView);
        textView.setText(options[inputRange]);
        // Set input configuration
        options = res.getStringArray(R.array.Input_Configuration_TTx35);
        textView = (TextView) view.findViewById(R.id.Input_Configuration_TextView);
        textView.setText(options[inputConfig]);
        // Set filter constant
        options = res.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) view.findViewById(R.id.Input_Filter_TextView);
        textView.setText(options[filterLevel]);
        // Set break direction
        options = res.getStringArray(R.array.Output_Break_TTx3x);
        textView = (TextView) view.findViewById(R.id.Output_Break_TextView);
        textView.setText(options[breakDirection]);
        // Set temperature unit
        options = res.getStringArray(R.array.Temp_Units_TTx3x);
        textView = (TextView) view.findViewById(R.id.Temp_Units_TextView);
        textView.setText(options[tempUnit]);
        // Highlight only available temperature buttons
        View btn = view.findViewById(R.id.Unit_Button);
        TextView label = (TextView) view.findViewById(R.id.Temp_Units_Label);
        switch (inputType) {
            case 6: // range is in ohms, no temperature units
            case 7: // range is in Mega ohms, no temperature units
                btn.setEnabled(false);
                btn.setBackgroundColor(0xFFd0d0d0);
                label.setTextColor(0xFF888888);
                break;
            default: // range in temperature, units are available
                btn.setEnabled(true);
                btn.setBackgroundColor(0xffffffff);
                label.setTextColor(0xFF444444);
                break;
        }
        // Scale unit options
        options = res.getStringArray(R.array.Poll_Units_TTx3x);
        // Populate scaling units based on input type and set
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else {
                textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            }
            switch (inputType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Temperature inputs show the selected temperature unit from the same
                    // Poll_Units list index as tempUnit.
                    textView.setText(options[tempUnit]);
                    break;
                case 6:
                case 7:
                    String s = res.getString(R.string.Unit_Ohms);
                    textView.setText(s);
                    break;
            }
        }
        // Set scaling range
        String string = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroInput = (EditText) view.findViewById(R.id.Input_Zero_Label);
        zeroInput.setText(string + "");
        string = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullInput = (EditText) view.findViewById(R.id.Input_Full_Label);
        fullInput.setText(string + "");
    }

    /**
     * Picks hard limits for the current input type, converts temperature limits from unit index 0
     * to the selected unit, and rebinds both fields with them. With save true the scale is reset
     * to the full limits, as after a type, range or unit change; with save false the stored scale
     * is kept.
     */
    private void applyLimits(View view, boolean save) {
        float low = 0;
        float high = 0;
        switch (inputType) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Input types 0 to 3 share one limit pair, and 4 and 5 each have their own; all
                // are in unit index 0 before conversion.
                low = -200;
                high = 850;
                break;
            case 4:
                low = -80;
                high = 320;
                break;
            case 5:
                low = -200;
                high = 270;
                break;
            case 6:
                // For type 6, low stays 0 and high follows the range index; a range index other
                // than 0 to 3 leaves high at 0.
                switch (inputRange) {
                    case 0:
                        high = 450;
                        break;
                    case 1:
                        high = 900;
                        break;
                    case 2:
                        high = 2250;
                        break;
                    case 3:
                        high = 4500;
                        break;
                }
                break;
            case 7:
                high = 25;
                break;
        }
        // Only temperature inputs are converted; resistance limits are used as they are.
        if (inputType != 6 && inputType != 7) {
            low = (float) device.convertTemperature(low, 0, tempUnit);
            high = (float) device.convertTemperature(high, 0, tempUnit);
        }
        // Limit text views
        EditText editText = (EditText) view.findViewById(R.id.Input_Zero_Label);
        // Both fields get the same bounds, so neither end of the scale can leave the device
        // limits, though nothing here keeps low below high.
        bindScaleField(editText, low, high);
        editText = (EditText) view.findViewById(R.id.Input_Full_Label);
        bindScaleField(editText, low, high);
        // Changing only the map and fields here; callers that pass true write to the device
        // afterwards through saveConfig.
        if (save) {
            scaleLow = low;
            scaleHigh = high;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }
    }

    /**
     * Installs a focus listener that acts only when the field loses focus: it clamps the text,
     * stores both fields, optionally writes to the device and repaints.
     */
    private void bindScaleField(final EditText field, final float min, final float max) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float value = parseValue(field);
                    // Clamps by rewriting the text, not the parsed value, so saveScale picks up
                    // the clamped figure; for example with limits -200 and 850 a typed 900 becomes
                    // "850.0" and 850 is stored.
                    if (value < min) {
                        field.setText(Float.toString(min));
                    }
                    if (value > max) {
                        field.setText(Float.toString(max));
                    }
                    // Reads both fields, not just this one, so the other field's current text is
                    // stored too.
                    saveScale();
                    if (!updating) {
                        // No write is attempted when no device name is known, matching onResume,
                        // which leaves the screen in that case.
                        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (device.saveConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            }
                            else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                    // Repainting reformats both fields to two decimals, so "850.0" is shown as
                    // "850.00" in the default locale.
                    if (!paused) {
                        populateViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Clearing focus runs the focus listener of whichever field was focused while the flag holds
     * value, so passing true stores that field without writing to the device. The flag is reset to
     * false before returning whatever was passed.
     */
    private void setUpdating(boolean value) {
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
        updating = value;
        zeroInput.clearFocus();
        fullInput.clearFocus();
        updating = false;
    }

    /**
     * Shared by all selection buttons: recolours the button for the touch state and returns true
     * only when the finger lifts inside the button's bounds.
     */
    private boolean highlightTouch(View btn, MotionEvent motionEvent) {
        // Every touch event first drops focus from the scale fields without a device write, so a
        // pending edit is stored before a selection list opens.
        setUpdating(true);
        boolean clicked = false;
        int viewLeft = btn.getLeft();
        int viewTop = btn.getTop();
        int maskedAction = motionEvent.getActionMasked();
        // The rectangle is in the parent's coordinates while event x and y are relative to the
        // button, hence the left and top offsets added below; for a button with left 100 and width
        // 300, a lift at x 50 tests 150, which lies within 100 to 400.
        final Rect buttonRect = new Rect(btn.getLeft(), btn.getTop(),
                btn.getRight(), btn.getBottom());
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                btn.setBackgroundColor(0xff33ccff);
                break;
            case MotionEvent.ACTION_UP:
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                btn.setBackgroundColor(0xffffffff);
                clicked = buttonRect.contains(viewLeft + (int) motionEvent.getX(),
                        viewTop + (int) motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving off the button only resets the colour; a later lift outside it returns
                // false, so no list opens.
                if (!buttonRect.contains(viewLeft + (int) motionEvent.getX(),
                        viewTop + (int) motionEvent.getY())) {
                    btn.setBackgroundColor(0xffffffff);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                btn.setBackgroundColor(0xffffffff);
                break;
        }
        return clicked;
    }

    /**
     * Sends the message as an app-wide broadcast with a custom action, for whatever receiver shows
     * status text.
     */
    private void broadcastStatus(String message) {
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(statusIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_tt235_config, container, false);
        // populateViews must run before applyLimits, since the limits use inputType, inputRange
        // and tempUnit loaded by it.
        populateViews(root);
        applyLimits(root, false);

        View btn = root.findViewById(R.id.Input_Type_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The touch listeners always return true, consuming every event, so performClick
                // is called by hand when highlightTouch reports a click.
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The list shown must match the one populateViews used for the input type
                    // label, so the same firmware version test picks it.
                    char value = (Character) connection.deviceProperties.get("VERSION");
                    if (value < 'D') {
                        intent.putExtra("StringListId", R.array.Input_Type_TTx35_C);
                    }
                    else {
                        intent.putExtra("StringListId", R.array.Input_Type_TTx35_D);
                    }
                    // Request code 0 here, and 1 to 5 for the buttons below, are what
                    // onActivityResult uses to tell which setting was returned.
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        btn = root.findViewById(R.id.Input_Range_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Resource id of the range list, chosen by input type exactly as in
                    // populateViews; an input type outside 0 to 7 sends 0.
                    int options = 0;
                    char value;
                    switch (inputType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            options = R.array.Input_Range_PT_TTx35;
                            break;
                        case 4:
                            options = R.array.Input_Range_Nickel_TTx35;
                            break;
                        case 5:
                            options = R.array.Input_Range_Copper_TTx35;
                            break;
                        case 6:
                            value = (Character) connection.deviceProperties.get("VERSION");
                            if (value < 'D') {
                                options = R.array.Input_Range_Ohms_TTx35_C;
                            }
                            else {
                                options = R.array.Input_Range_Ohms_TTx35_D;
                            }
                            break;
                        case 7:
                            options = R.array.Input_Range_MOhms_TTx35;
                            break;
                    }
                    intent.putExtra("StringListId", options);
                    intent.putExtra("SelectedItem", (int) inputRange);
                    intent.putExtra("Header", "Input Range Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        btn = root.findViewById(R.id.Input_Configuration_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Configuration_TTx35);
                    intent.putExtra("SelectedItem", (int) inputConfig);
                    intent.putExtra("Header", "Input Configuration Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        btn = root.findViewById(R.id.Input_Filter_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        btn = root.findViewById(R.id.Output_Break_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_TTx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        btn = root.findViewById(R.id.Unit_Button);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightTouch(view, motionEvent)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                    intent.putExtra("SelectedItem", (int) tempUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });
        // Read button
        btn = root.findViewById(R.id.Read_Config);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload from the device first so that populateViews shows the fresh map values;
                // applyLimits with false keeps the loaded scale rather than resetting it.
                device.loadConfig();
                populateViews(root);
                applyLimits(root, false);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });
        // Write button
        btn = root.findViewById(R.id.Write_Config);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops focus from the scale fields so any pending edit is stored without its own
                // device write, leaving this single saveConfig to send everything.
                setUpdating(true);
                if (device.saveConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled list returns without any change or device write; only RESULT_OK stores the
        // chosen index.
        super.onActivityResult(requestCode, resultCode, data);
        short oldUnit;
        if (resultCode == ActivityMain.RESULT_OK) {
            if (requestCode == 0) {
                short oldInputType = inputType;
                inputType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // The range list depends on the input type, so a new type resets the range to
                // index 0, which each range list is indexed from.
                if (oldInputType != inputType) {
                    // Reset input range if input type changed
                    inputRange = 0;
                    connection.deviceProperties.put("INPUT_RANGE", inputRange);
                }
                // Reset the scale to the full limits of the new type or range, since old scale
                // values may not fit them.
                applyLimits(getView(), true);
            }
            if (requestCode == 1) {
                inputRange = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_RANGE", inputRange);
                applyLimits(getView(), true);
            }
            if (requestCode == 2) {
                inputConfig = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_CONFIGURATION", inputConfig);
            }
            if (requestCode == 3) {
                filterLevel = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 4) {
                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 5) {
                oldUnit = tempUnit;
                tempUnit = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", tempUnit);
                // applyLimits rebinds the fields and overwrites the stored scale, but does not
                // change the field text, so the old scale is still readable below.
                applyLimits(getView(), true);
                if (inputType != 6 && inputType != 7) {
                    zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                    fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
                    // The field text is still in the old unit; converting it from oldUnit to the
                    // new unit keeps the same physical end points and replaces the full-limit
                    // values applyLimits stored.
                    double valueLow = parseValue(zeroInput);
                    valueLow = device.convertTemperature(valueLow, oldUnit, tempUnit);
                    double valueHigh = parseValue(fullInput);
                    valueHigh = device.convertTemperature(valueHigh, oldUnit, tempUnit);
                    scaleLow = (float) valueLow;
                    scaleHigh = (float) valueHigh;
                    connection.deviceProperties.put("SCALE_LOW", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
            }
            // Repaint before writing so the labels and fields show what is being sent; every
            // accepted selection ends in a device write.
            populateViews(getView());
            if (device.saveConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // isInitialized assigns connection again, so this line only matters for readability of the
        // ordering.
        connection = (ConnectionManager) getActivity().getApplication();
        // Initialize only if first visit to this fragment
        if (!isInitialized()) {
            // If the device needs to initialize it will communicate with it here
            device.loadConfig();
            connection.deviceProperties.put("INITIALIZED", true);
            // Get firmware version information
            ByteBuffer buffer = connection.readFirmwareNumberCommand();
            // The version is read as a two-byte char at a fixed offset, so byte order has to be
            // set before getChar.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            char value = buffer.getChar(11);
            connection.deviceProperties.put("VERSION", value);
            connection.writeOutputCommand(false, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard against the window of this fragment's view, which exists by the time
        // this callback runs.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again while resumed, clearing focus with updating false means a field that
        // still had focus is stored and written to the device.
        if (isResumed() && !hidden) {
            setUpdating(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Without a device name nothing can be read or written, so the screen is left and the
        // fields are not refreshed.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Device is present, load custom view
            updating = true;
            populateViews(getView());
            applyLimits(getView(), false);
            updating = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets focus-loss handlers that fire after pausing store values without repainting the
        // views.
        paused = true;
    }
}

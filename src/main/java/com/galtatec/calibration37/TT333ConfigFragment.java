/*
 * Shows and edits one device's configuration, kept in the application's shared property map
 * (connectionManager.deviceProperties), and writes it back through a ChannelScaler shared by every
 * instance. On the first creation per map, onCreate reads the configuration and writes it back
 * once. populateViews then copies the map into fields and labels, and updateScaleRange adds focus
 * listeners that clamp the two scale entries to limits set by the input type. Option rows open
 * ActivityCustomList with request codes 0 to 4, and onActivityResult stores each choice, adjusts
 * the scale, redraws and writes. The static flags focusSuppressed and paused control whether
 * losing focus writes and redraws.
 */
package com.galtatec.calibration37;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * The fields below cache entries of the property map. populateViews overwrites them from the map,
 * so their initial values only matter before it first runs.
 */
public class TT333ConfigFragment extends Fragment {
    /**
     * Scratch array holding whichever string list populateViews is currently displaying. After
     * populateViews it holds Poll_Units_TTx33.
     */
    private String[] optionLabels;
    /**
     * Static, so every instance of this fragment reads, writes and converts units through the same
     * object.
     */
    private static final ChannelScaler configurator = new ChannelScaler();
    private EditText zeroInput;
    private EditText fullInput;
    /**
     * Each byte from here to outputType is used as an index into its matching string array in
     * populateViews. A stored value outside that array's range throws
     * ArrayIndexOutOfBoundsException there.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private byte breakDirection = 0;
    private byte temperatureUnit = 1;
    /**
     * The scaleLow and scaleHigh defaults match the input type 0 limits used in updateScaleRange
     * and onActivityResult.
     */
    private float scaleLow = -210;
    private float scaleHigh = 760;
    private byte outputType = 2;
    /**
     * Static, so shared by every instance of this fragment. It is set in onPause() and cleared in onResume().
     */
    private static boolean paused = false;
    /**
     * While true, a scale field losing focus still saves its value to the map but does not write
     * the configuration.
     */
    private static boolean focusSuppressed = false;
    /**
     * The Application object cast to ConnectionManager. It is assigned in onCreate and again in
     * isInitialized, and it must be set before populateViews or any listener runs.
     */
    protected ConnectionManager connectionManager;

    /**
     * Looks up both scale fields again in the current view, so getView() must be non-null. The
     * validator calls this after clamping, so the map receives the clamped text and not the raw
     * entry.
     */
    private void saveScaleValues() {
        View rootView = getView();
        zeroInput = rootView.findViewById(R.id.Input_Zero_Label);
        fullInput = rootView.findViewById(R.id.Input_Full_Label);

        scaleLow = readFloat(zeroInput);
        scaleHigh = readFloat(fullInput);

        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Besides answering whether INITIALIZED holds any non-null value, this reassigns
     * connectionManager as a side effect.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if (connectionManager.deviceProperties.get("INITIALIZED") != null) {
            return true;
        }
        else return false;
    }
    /**
     * Commas become points, so a locale-formatted "12,50" parses as 12.5. Empty text or text that
     * is not a number reads as 0.
     */
    private float readFloat(EditText editText) {
        float value = 0;

        try {
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch(NumberFormatException e) {/*non-numeric entry reads as 0*/}

        return value;
    }

    /**
     * The casts expect Byte values under the index keys and Float values under the scale keys. A
     * missing key yields null, and unboxing it throws NullPointerException, so the map must be
     * filled (by readConfig or the puts) before this runs.
     */
    private void populateViews(View rootView) {
        //get the properties & display
        breakDirection = (byte)connectionManager.deviceProperties.get("BREAK_DIRECTION");
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel =    (byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        temperatureUnit = (byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        outputType = (byte)connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();
        optionLabels = res.getStringArray(R.array.Input_Type_TTx33);
        ((TextView) rootView.findViewById(R.id.Input_Type_TextView)).setText(optionLabels[inputType]);
        optionLabels = res.getStringArray(R.array.Output_Break_TTx3x);
        ((TextView) rootView.findViewById(R.id.Output_Break_TextView)).setText(optionLabels[breakDirection]);
        optionLabels = res.getStringArray(R.array.Input_Filt_TT336);
        ((TextView) rootView.findViewById(R.id.Input_Filter_TextView)).setText(optionLabels[filterLevel]);
        optionLabels = res.getStringArray(R.array.Output_Type);
        ((TextView) rootView.findViewById(R.id.Output_Range_TextView)).setText(optionLabels[outputType]);
        optionLabels = res.getStringArray(R.array.Temp_Units_TTx33);
        ((TextView) rootView.findViewById(R.id.Temp_Units_TextView)).setText(optionLabels[temperatureUnit]);
        // This list supplies the unit text shown beside both scale entries.
        optionLabels = res.getStringArray(R.array.Poll_Units_TTx33);

        TextView curTextView = null;
        // Runs twice so the same unit text goes to the zero label (i == 0) and the full label (i
        // == 1).
        for (int i = 0; i < 2; i++)    {
            if (i == 0) {
                curTextView = rootView.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else {
                curTextView = rootView.findViewById(R.id.Input_Full_Unit_Label);
            }

            switch (inputType) {
                // Input types 0 to 7 show the selected temperature unit, and types 8 and 9 show
                // entry 2 of the list. Any other type leaves the label unchanged.
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    curTextView.setText(optionLabels[temperatureUnit]);
                    break;
                case 8: curTextView.setText(optionLabels[2]);
                    break;
                case 9: curTextView.setText(optionLabels[2]);
                    break;
            }
        }
        String zeroPrompt = "";
        String fullPrompt = "";
        // The output type picks the text shown beside each scale entry. For example, outputType 2
        // shows " = 4mA" and " = 20mA". An unlisted value leaves both texts empty.
        switch (outputType) {
            case 0: zeroPrompt = " = -20mA";
                fullPrompt = " = 20mA";
                break;
            case 1: zeroPrompt = " = 0mA";
                fullPrompt = " = 20mA";
                break;
            case 2: zeroPrompt = " = 4mA";
                fullPrompt = " = 20mA";
                break;
            case 3: zeroPrompt = " = -10V";
                fullPrompt = " = 10V";
                break;
            case 4: zeroPrompt = " = 0V";
                fullPrompt = " = 10V";
                break;
            case 5: zeroPrompt = " = -5V";
                fullPrompt = " = 5V";
                break;
            case 6: zeroPrompt = " = 0V";
                fullPrompt = " = 5V";
                break;
            case 7: zeroPrompt = " = N/A";
                fullPrompt = " = N/A";
                break;
        }
        ((TextView) rootView.findViewById(R.id.Output_Zero_Label)).setText(zeroPrompt);
        ((TextView) rootView.findViewById(R.id.Output_Full_Label)).setText(fullPrompt);
        // Formatting uses the default locale, so 760 may become "760.00" or "760,00". readFloat
        // accepts both forms.
        String formattedText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroInput = rootView.findViewById(R.id.Input_Zero_Label);
        zeroInput.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullInput = rootView.findViewById(R.id.Input_Full_Label);
        fullInput.setText("" + formattedText);
    }
    /**
     * A view keeps one focus-change listener, so calling this again replaces the earlier listener
     * and its limits. That is how updateScaleRange applies new limits after a type or unit change.
     */
    private void attachRangeValidator(final EditText editText, final float min, final float max) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View editText, boolean hasfocus) {
                final EditText edittext = (EditText) editText;
                if (!hasfocus) {
                    // The value is read once before any setText, so both checks test the original
                    // entry. With limits -210 to 760, an entry of 900 becomes "760.0", and
                    // saveScaleValues then stores 760.
                    final float value = readFloat(edittext);

                    if (value < min)
                        edittext.setText(Float.toString(min));
                    if (value > max)
                        edittext.setText(Float.toString(max));
                    // The save runs even when the write below is suppressed, so the map always
                    // holds the latest entry.
                    saveScaleValues();
                    /*Don't write while focus changes are suppressed*/
                    if (!focusSuppressed && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                        // A write needs DEVICE_NAME in the map, and its outcome is sent out as a
                        // status text.
                        if (configurator.writeConfig()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }
                    // Skipped while paused, so the views are not rewritten between onPause() and onResume().
                    if (!paused) populateViews(getView());
                }
            }
        });
    }

    /**
     * clearFocus on a focused field runs that field's listener during the call, so the listener
     * sees the flag passed here. With true, the entry is clamped and saved but not written. With
     * false, it is also written. The flag is then reset regardless of the argument.
     */
    private void setFocusSuppressed(boolean suppressed) {
        View rootView = getView();
        zeroInput = rootView.findViewById(R.id.Input_Zero_Label);
        fullInput = rootView.findViewById(R.id.Input_Full_Label);
        focusSuppressed = suppressed;/*Block focus changes from activating "write"*/
        zeroInput.clearFocus();
        fullInput.clearFocus();
        focusSuppressed = false;/*Reset - next edits ok*/
    }

    /**
     * Returns true only for an up event that lands inside the view, which is what counts as a tap.
     * Calling setFocusSuppressed(true) first means a scale field left by touching a row saves its
     * value without writing.
     */
    private boolean handleTouchHighlight(View view, MotionEvent event) {
        boolean clicked = false;
        setFocusSuppressed(true);

        int fingerAction = event.getActionMasked();
        // The rectangle is in parent coordinates, while event x and y are relative to the view, so
        // adding left and top converts them. For a view with left 100 and width 200, a touch at x
        // 50 gives 150, which is inside 100 to 300.
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (fingerAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xff33ccff);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                int touchedX = view.getLeft() + (int) event.getX();/*x relative to parent*/
                int touchedY = view.getTop() + (int) event.getY();/*y relative to parent*/
                if (viewRect.contains(touchedX, touchedY)) {
                    clicked = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchedX = view.getLeft() + (int) event.getX();/*x relative to parent*/
                touchedY = view.getTop() + (int) event.getY();/*y relative to parent*/
                if (!viewRect.contains(touchedX, touchedY)) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
        }

        return clicked;
    }

    /**
     * Limits for input types 0 to 7 are converted from unit index 1 to the current unit. Types 8
     * and 9 use fixed limits. An unlisted type keeps 0 to 0, so any entry clamps to 0. For
     * example, type 2 in unit 1 gives -260 to 400.
     */
    private void updateScaleRange(View rootView) {
        double lowerLimit = 0, upperLimit = 0;

        switch (inputType) {
            case 0:
                lowerLimit = configurator.convertUnits(-210, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(760, 1, temperatureUnit);
                break;
            case 1:
                lowerLimit = configurator.convertUnits(-200, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1372, 1, temperatureUnit);
                break;
            case 2:
                lowerLimit = configurator.convertUnits(-260, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(400, 1, temperatureUnit);
                break;
            case 3:
                lowerLimit = configurator.convertUnits(-50, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1768, 1, temperatureUnit);
                break;
            case 4:
                lowerLimit = configurator.convertUnits(-50, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1768, 1, temperatureUnit);
                break;
            case 5:
                lowerLimit = configurator.convertUnits(-200, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1000, 1, temperatureUnit);
                break;
            case 6:
                lowerLimit = configurator.convertUnits(260, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1820, 1, temperatureUnit);
                break;
            case 7:
                lowerLimit = configurator.convertUnits(-230, 1, temperatureUnit);
                upperLimit = configurator.convertUnits(1300, 1, temperatureUnit);
                break;
            case 8:
                lowerLimit = -100;
                upperLimit = 100;
                break;
            case 9:
                lowerLimit = -1000;
                upperLimit = 1000;
                break;
        }

        // Both scale entries share the same limits.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), (float) lowerLimit, (float) upperLimit);

        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), (float) lowerLimit, (float) upperLimit);
    }
    /**
     * Sends the text as the STATUS extra of an app-defined broadcast action.
     */
    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }
    /**
     * populateViews runs before updateScaleRange because the limits depend on inputType and
     * temperatureUnit, which populateViews loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tt333_config, container, false);

        populateViews(rootView);
        updateScaleRange(rootView);

        // Each option row opens the list with its own request code, and onActivityResult uses that
        // code: 0 input type, 1 filter, 2 break direction, 3 temperature unit, 4 output type. The
        // listener returns true so the row receives the whole down, move and up sequence.
        View inputTypeButton = rootView.findViewById(R.id.Input_Type_Button);
        inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();/*Allow accessibility*/
                    // The list opens with the current index preselected, and the chosen index
                    // comes back in the ReturnSelected extra.
                    Intent showMenu = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    Bundle list = new Bundle();
                    list.putInt("StringListId", R.array.Input_Type_TTx33);
                    list.putInt("SelectedItem", inputType);
                    list.putString("Header", "Input Type Options");
                    showMenu.putExtras(list);
                    startActivityForResult(showMenu, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        View filterButton = rootView.findViewById(R.id.Input_Filter_Button);
        filterButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();/*Allow accessibility*/
                    Intent showMenu = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    Bundle list = new Bundle();
                    list.putInt("StringListId", R.array.Input_Filt_TT336);
                    list.putInt("SelectedItem", filterLevel);
                    list.putString("Header", "Filter Options");
                    showMenu.putExtras(list);
                    startActivityForResult(showMenu, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        View breakButton = rootView.findViewById(R.id.Output_Break_Button);
        breakButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();/*Allow accessibility*/
                    Intent showMenu = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    Bundle list = new Bundle();
                    list.putInt("StringListId", R.array.Output_Break_TTx3x);
                    list.putInt("SelectedItem", breakDirection);
                    list.putString("Header", "Break Direction Options");
                    showMenu.putExtras(list);
                    startActivityForResult(showMenu, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        View unitButton = rootView.findViewById(R.id.Unit_Button);
        unitButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();/*Allow accessibility*/
                    Intent showMenu = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    Bundle list = new Bundle();
                    list.putInt("StringListId", R.array.Temp_Units_TTx33);
                    list.putInt("SelectedItem", temperatureUnit);
                    list.putString("Header", "Temperature Unit Options");
                    showMenu.putExtras(list);
                    startActivityForResult(showMenu, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        View readConfigButton = rootView.findViewById(R.id.Read_Config);
        readConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is read, then redraw, then new limits, so the listeners get ranges
                // that match the type and unit just loaded into the map.
                configurator.readConfig();
                populateViews(rootView);
                updateScaleRange(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View writeConfigButton = rootView.findViewById(R.id.Write_Config);
        writeConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first saves any entry still in a focused scale field into the map
                // without a separate write. This call then performs the one write.
                setFocusSuppressed(true);
                if (configurator.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });
        View outputRangeButton = rootView.findViewById(R.id.Output_Range_Button);
        outputRangeButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();/*Allow accessibility*/
                    Intent showMenu = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    Bundle list = new Bundle();
                    list.putInt("StringListId", R.array.Output_Type);
                    list.putInt("SelectedItem", outputType);
                    list.putString("Header", "Output Type Options");
                    showMenu.putExtras(list);
                    startActivityForResult(showMenu, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        return rootView;
    }
    /**
     * Only RESULT_OK changes anything. Each request code updates its own map key, and then the
     * views are redrawn and the configuration is written once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 0) {
                // A missing extra falls back to index 0.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                updateScaleRange(getView());
                // A new input type resets the scale to that type's full range in unit 1. These are
                // the same numbers updateScaleRange converts.
                switch (inputType) {
                    case 0:
                        scaleLow = -210; scaleHigh = 760;
                        break;
                    case 1:
                        scaleLow = -200; scaleHigh = 1372;
                        break;
                    case 2:
                        scaleLow = -260; scaleHigh = 400;
                        break;
                    case 3:
                        scaleLow = -50; scaleHigh = 1768;
                        break;
                    case 4:
                        scaleLow = -50; scaleHigh = 1768;
                        break;
                    case 5:
                        scaleLow = -200; scaleHigh = 1000;
                        break;
                    case 6:
                        scaleLow = 260; scaleHigh = 1820;
                        break;
                    case 7:
                        scaleLow = -230; scaleHigh = 1300;
                        break;
                    case 8:
                        scaleLow = -100; scaleHigh = 100;
                        break;
                    case 9:
                        scaleLow = -1000; scaleHigh = 1000;
                        break;
                }
                // For example, type 0 with unit 1 keeps -210 to 760 unchanged. Types 8 and 9 are
                // never converted.
                if (temperatureUnit != 1 && inputType < 8) {/*Convert the defaults to the selected unit*/
                    double newLow, newHigh;
                    newLow = configurator.convertUnits((double)scaleLow, 1, temperatureUnit);
                    newHigh = configurator.convertUnits((double)scaleHigh, 1, temperatureUnit);
                    scaleLow = (float) newLow;
                    scaleHigh = (float) newHigh;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }
            if (requestCode == 1) {
                filterLevel  = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                breakDirection = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 4) {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
            }
            if (requestCode == 3) {
                // The current entries are converted from the old unit to the new one, so the scale
                // keeps the same span in the new unit. The entries are read from the fields rather
                // than the fields, which lets unsaved text count.
                byte oldUnit = temperatureUnit;
                temperatureUnit = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                updateScaleRange(getView());
                double newLow, newHigh;
                // Types 8 and 9 keep their scale values when the unit changes.
                if (inputType < 8) {
                    final View rootView = getView();
                    zeroInput = rootView.findViewById(R.id.Input_Zero_Label);
                    fullInput = rootView.findViewById(R.id.Input_Full_Label);
                    newLow = configurator.convertUnits((double)readFloat(zeroInput), oldUnit, temperatureUnit);
                    newHigh = configurator.convertUnits((double)readFloat(fullInput), oldUnit, temperatureUnit);
                    scaleLow = (float) newLow;
                    scaleHigh = (float) newHigh;
                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
            }
            // The redraw must follow the map updates so the fields and labels show the new choice
            // before the write.
            populateViews(getView());
            if (configurator.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }
    /**
     * The INITIALIZED flag lives in the application's map, so later instances of this fragment
     * skip the readback. The first run also sets CJC_CONTROL to 1 and writes it to the device.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

        if (!isInitialized()) {
            configurator.readConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);/*Avoid repeating the readback*/
            connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
            configurator.writeConfig();
        }
    }

    /**
     * Runs after the view exists, because the window token comes from getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(),0);/*Disable keyboard from popping up*/
    }

    /**
     * When a resumed fragment is hidden, a focused scale field is cleared with the flag false, so
     * its entry is saved and also written.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser) {
            setFocusSuppressed(false);
        }
    }

    /**
     * Without a device name the screen leaves by navigating up. Otherwise the redraw runs with
     * writes suppressed, because populateViews changes the field text.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            focusSuppressed = true;/*Don't write on focus loss while refreshing the views*/
            populateViews(getView());
            updateScaleRange(getView());
            focusSuppressed = false;
        }
    }

    /**
     * Also keeps the focus listeners from redrawing views while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
}

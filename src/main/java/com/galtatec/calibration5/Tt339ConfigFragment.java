package com.galtatec.calibration5;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Screen for the settings of one transmitter model. Values live both in fields and in the
 * application's deviceProperties map; every handler copies UI to map, writes to the device, then
 * redraws from the map.
 */
public class Tt339ConfigFragment extends Fragment {

    // Private data members
    private ConnectionManager connection;
    /**
     * Static, so every instance of this fragment shares one DeviceConfig.
     */
    private static final DeviceConfig configurator = new DeviceConfig();

    // Configuration parameters
    private short inputType = 0;                // Input Type
    private short measurement = 0;              // Measurement
    private short pull = 0;                     // Pull
    private short excitation = 0;               // Sensor Excitation
    private float cutoffFrequency = 0;          // Cutoff Frequency
    private short outputType = 0;               // Output Type
    private int debounce = 0;                   // Debounce
    private short sampleAverage = 0;            // Samples to Average
    private short outputUpdate = 0;             // Output Update
    private short updateOverride = 0;           // Output Update Override
    private float scaleLow = 0;                 // Scale Low
    private float scaleHigh = 0;                // Scale High
    private EditText inputZeroLabel;            // Input Zero Label
    private EditText inputFullLabel;            // Input Full Label
    private String cutoffWarning = "";          // Cutoff Frequency Warning
    private String debounceWarning = "";        // Debounce Warning

    // Configuration options
    private String[] options;

    /**
     * Static and shared by all instances. While true, focus-loss handlers still clamp and save
     * into the map but do not write to the device.
     */
    private static boolean refreshing = false;  // Prevents handling spawned focus changes
    /**
     * Static and shared by all instances. While true, focus-loss handlers save and write but do
     * not redraw through loadConfig.
     */
    private static boolean paused = false;      // Prevents handling events while paused

    // Save UI values to the ConnectionManager Class
    private void saveValues()
    {
        // Copies the six text fields into the fields and the map. Text that does not parse is
        // stored as 0.
        cutoffFrequency = readFloat((EditText) getView().findViewById(R.id.Cutoff_Frequency));
        // Integer settings are truncated, not rounded: Debounce text "2.7" is stored as 2.
        debounce = (int) readFloat((EditText) getView().findViewById(R.id.Debounce));
        sampleAverage = (short) readFloat((EditText) getView().findViewById(R.id.Sample_Average));
        outputUpdate = (short) readFloat((EditText) getView().findViewById(R.id.Output_Update));
        scaleLow = readFloat((EditText) getView().findViewById(R.id.Input_Zero_Label));
        scaleHigh = readFloat((EditText) getView().findViewById(R.id.Input_Full_Label));

        // Each value is autoboxed from its field's type (Float, Integer, Short). loadConfig
        // unboxes with the same types, so a type change here must also be made there.
        connection.deviceProperties.put("CUTOFF_FREQUENCY", cutoffFrequency);
        connection.deviceProperties.put("DEBOUNCE", debounce);
        connection.deviceProperties.put("SAMPLE_AVERAGE", sampleAverage);
        connection.deviceProperties.put("OUTPUT_UPDATE", outputUpdate);
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also sets connection as a side effect. The app counts as initialized once any value is
     * stored under INITIALIZED.
     */
    private boolean isInitialized()
    {
        connection = (ConnectionManager) getActivity().getApplication();
        return (connection.deviceProperties.get("INITIALIZED") != null);
    }

    /**
     * Returns 0 for text that is not a number, including an empty field.
     */
    private float readFloat(EditText input)
    {
        // Initialize returnValue to zero
        float returnValue = 0;

        try {
            // Assign the input to the returnValue
            returnValue = Float.valueOf(input.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException ignored) {} // If casting to float fails return zero

        return returnValue; // Return the float value
    }

    /**
     * Redraws the whole screen from the map and rebuilds both info-dialog texts. connection must
     * already be set, and every key read here must be present with the boxed type its cast
     * expects.
     */
    private void loadConfig(View view)
    {
        // Load configuration information
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        measurement = (short) connection.deviceProperties.get("MEASUREMENT");
        pull = (short) connection.deviceProperties.get("PULL");
        excitation = (short) connection.deviceProperties.get("EXCITATION");
        cutoffFrequency = (float) connection.deviceProperties.get("CUTOFF_FREQUENCY");
        outputType = (short) connection.deviceProperties.get("OUTPUT_TYPE");
        debounce = (int) connection.deviceProperties.get("DEBOUNCE");
        sampleAverage = (short) connection.deviceProperties.get("SAMPLE_AVERAGE");
        outputUpdate = (short) connection.deviceProperties.get("OUTPUT_UPDATE");
        updateOverride = (short) connection.deviceProperties.get("UPDATE_OVERRIDE");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");

        // Get string arrays
        Resources res = getResources();

        // Display device input type
        TextView inputTypeText = view.findViewById(R.id.Input_Type_TextView);
        // Each stored selection is used directly as an array index. A value outside the resource
        // array throws instead of showing a default.
        options = res.getStringArray(R.array.Input_Type_TT339_Frequency);
        inputTypeText.setText(options[inputType]);

        // Display device measurement
        TextView measurementText = view.findViewById(R.id.Measurement_TextView);
        options = res.getStringArray(R.array.Measurement_TT339);
        measurementText.setText(options[measurement]);

        // Display device sensor excitation
        TextView excitationText = view.findViewById(R.id.Excitation_TextView);
        options = res.getStringArray(R.array.Excitation_TT339);
        excitationText.setText(options[excitation]);

        // Display device pull level
        TextView pullText = view.findViewById(R.id.Pull_TextView);
        options = res.getStringArray(R.array.Pull_TTx39);
        pullText.setText(options[pull]);

        // Disable pull for some input types
        View pullButton = view.findViewById(R.id.Pull_Button);
        TextView pullLabel = view.findViewById(R.id.Pull_Label);
        // Pull can only be chosen for input types 2 and above. Lower values grey the button out
        // and disable it.
        if (inputType < 2)
        {
            pullButton.setEnabled(false);
            pullButton.setBackgroundColor(0xffd0d0d0);
            pullLabel.setTextColor(Color.GRAY);
        }
        else
        {
            pullButton.setEnabled(true);
            pullButton.setBackgroundColor(Color.WHITE);
            pullLabel.setTextColor(Color.DKGRAY);
        }

        // Display device output range type
        TextView outputRangeText = view.findViewById(R.id.Output_Range_TextView);
        options = res.getStringArray(R.array.Output_Type);
        outputRangeText.setText(options[outputType]);

        // The change listener is attached only after the first loadConfig call in the
        // view-building method. On later calls, setChecked fires it whenever the value differs,
        // and the listener, seeing the stored value, does nothing.
        Switch updateOverrideSwitch = view.findViewById(R.id.Update_Override);
        updateOverrideSwitch.setChecked(updateOverride == 1);

        // Update scaling unit labels
        options = res.getStringArray(R.array.Poll_Units_TTx3x);
        for (int i = 0; i < 2; i++)
        {
            TextView unitType;
            if (i == 0) unitType = view.findViewById(R.id.Input_Zero_Unit_Label);
            else unitType = view.findViewById(R.id.Input_Full_Unit_Label);

            // Measurements other than 0 and 1 leave both unit labels unchanged.
            switch (measurement)
            {
                case 0: unitType.setText(res.getString(R.string.Unit_Frequency)); break;
                case 1: unitType.setText(res.getString(R.string.Unit_Percent)); break;
            }
        }

        // Display cutoff frequency
        String cutoffText = String.format(Locale.getDefault(), "%.2f", cutoffFrequency);
        EditText cutoffFrequencyText = view.findViewById(R.id.Cutoff_Frequency);
        cutoffFrequencyText.setText("" + cutoffText);

        // Display debounce
        String debounceText = String.format(Locale.getDefault(), "%d", debounce);
        EditText debounceTimeText = view.findViewById(R.id.Debounce);
        debounceTimeText.setText("" + debounceText);

        // Display samples to average
        String sampleAverageText = String.format(Locale.getDefault(), "%d", sampleAverage);
        EditText sampleAverageFrequencyText = view.findViewById(R.id.Sample_Average);
        sampleAverageFrequencyText.setText("" + sampleAverageText);

        // Display output update
        String outputUpdateText = String.format(Locale.getDefault(), "%d", outputUpdate);
        EditText outputUpdateFrequencyText = view.findViewById(R.id.Output_Update);
        outputUpdateFrequencyText.setText("" + outputUpdateText);

        // Display input zero label
        String scaleLowText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + scaleLowText);

        // Display input full label
        String scaleHighText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + scaleHighText);

        // Display output zero label
        String outputZeroLabelText;
        String outputFullLabelText;
        // Output types 0 to 7 have fixed endpoint texts. Any other value shows empty labels.
        switch(outputType)
        {
            case 0:
                outputZeroLabelText = " = -20mA"; outputFullLabelText = " = 20mA";
                break;
            case 1:
                outputZeroLabelText = " = 0mA"; outputFullLabelText = " = 20mA";
                break;
            case 2:
                outputZeroLabelText = " = 4mA"; outputFullLabelText = " = 20mA";
                break;
            case 3:
                outputZeroLabelText = " = -10V"; outputFullLabelText = " = 10V";
                break;
            case 4:
                outputZeroLabelText = " = 0V"; outputFullLabelText = " = 10V";
                break;
            case 5:
                outputZeroLabelText = " = -5V"; outputFullLabelText = " = 5V";
                break;
            case 6:
                outputZeroLabelText = " = 0V"; outputFullLabelText = " = 5V";
                break;
            case 7:
                outputZeroLabelText = " = N/A"; outputFullLabelText = " = N/A";
                break;
            default:
                outputZeroLabelText =  ""; outputFullLabelText =  "";
        }

        TextView outputZeroLabel = view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(outputZeroLabelText);

        TextView outputFullLabel = view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(outputFullLabelText);

        // Determine if cutoff frequency or debounce warning is necessary
        boolean warningCutoff = false, warningDebounce = false;
        // At most one warning is raised per redraw. Debounce checks run only for a positive
        // debounce, and in frequency mode only for firmware version 'C' or later.
        if (measurement == 0) // If frequency measurement
        {
            // Check if the cutoff frequency is >= the larger I/O scaling value
            if (cutoffFrequency >= Math.max(scaleLow, scaleHigh))
            {
                warningCutoff = true;
                cutoffWarning = String.format(Locale.getDefault(), "Cutoff frequency is greater than or equal to the I/O Scaling. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", Math.max(scaleLow, scaleHigh));
            }
            else if (debounce > 0 && ((char) connection.deviceProperties.get("VERSION")) >= 'C' )
            {
                // Check if the cutoff frequency is >= (500Hz / debounce)
                if (cutoffFrequency >= 500.0 /  debounce)
                {
                    // With debounce 10 the limit is 500 / 10 = 50.00 Hz, so a cutoff of 60 warns
                    // here.
                    warningCutoff = true;
                    cutoffWarning = String.format(Locale.getDefault(), "Cutoff frequency is greater than the filtering frequency determined by the Debounce configuration. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", 500.0 / debounce);
                }
                else if (scaleLow >= 500.0 / debounce || scaleHigh >= 500.0 / debounce)
                {
                    // With debounce 10 and a cutoff of 20, a scale end of 1000 Hz is above 50 Hz,
                    // so the debounce warning is raised instead.
                    warningDebounce = true;
                    debounceWarning = String.format(Locale.getDefault(), "Input frequencies greater than %.2fHz will be filtered out by debounce. " +
                            "Note that I/O Scaling goes outside this range.\n", 500.0 / debounce);
                }
            }
        }
        else // Duty cycle measurement
        {
            // Check if the cutoff frequency is >= maximum measurable frequency
            if (cutoffFrequency >= 100)
            {
                // Duty-cycle mode has a fixed 100 Hz ceiling regardless of scaling.
                warningCutoff = true;
                cutoffWarning = String.format(Locale.getDefault(), "Cutoff Frequency is greater than the maximum measureable frequency when configured in " +
                        "Duty Cycle mode. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", (float) 100);
            }
            else if (debounce > 0 && cutoffFrequency >= 500.0 /  debounce)
            {
                warningCutoff = true;
                cutoffWarning = String.format(Locale.getDefault(), "Cutoff frequency is greater than the filtering frequency determined by the Debounce configuration. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", 500.0 / debounce);
            }
        }

        // Display cutoff frequency warning
        ImageView cutoffWarningView = view.findViewById(R.id.Cutoff_Frequency_Info);
        ImageView debounceWarningView = view.findViewById(R.id.Debounce_Info);
        if (warningCutoff)
        {
            cutoffWarningView.setImageResource(R.drawable.ic_action_warning_yellow);
        }
        else
        {
            cutoffWarningView.setImageResource(R.drawable.ic_action_about);
            // With no warning, the dialog text is replaced by a general description, so an earlier
            // warning never stays behind.
            cutoffWarning = "The Cutoff Frequency controls the minimum input frequency the transmitter will measure as non-zero. " +
                    "Any input frequency below the Cutoff Frequency will be measured as 0Hz.\n";
        }

        // Display debounce warning
        if (warningDebounce)
        {
            debounceWarningView.setImageResource(R.drawable.ic_action_warning_yellow);
        }
        else
        {
            debounceWarningView.setImageResource(R.drawable.ic_action_about);
            debounceWarning = "The Debounce time controls the length of time the transmitter will wait until the input signal is steady (not crossing threshold) before measuring the input signal.\n";
        }
    }

    /**
     * Rebinds both I/O Scaling fields to the limits of the current measurement. It must run after
     * measurement is set. With setFullRange, it also resets the scale to those limits in the
     * fields and the map.
     */
    private void initScaleLimits(View view, boolean setFullRange)
    {
        float lowerLimit, upperLimit;

        // Set upper limit based on measurement type
        switch (measurement)
        {
            // Frequency allows 0 to 100000 and percent allows 0 to 100. Any other measurement
            // gives 0 to 0, which clamps every entry to 0.
            case 0: upperLimit = 100000; break;
            case 1: upperLimit = 100; break;
            default: upperLimit = 0;
        }

        lowerLimit = 0;

        // Modify I/O Scaling range limits
        EditText inputZeroLabel = view.findViewById(R.id.Input_Zero_Label);
        bindRangeValidator(inputZeroLabel, lowerLimit, upperLimit);

        EditText inputFullLabel = view.findViewById(R.id.Input_Full_Label);
        bindRangeValidator(inputFullLabel, lowerLimit, upperLimit);

        if (setFullRange)
        {
            scaleLow = lowerLimit;
            scaleHigh = upperLimit;

            // Update variables in the ConnectionManager
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }
    }

    /**
     * On focus loss, this clamps the text to min and max, saves all fields, writes to the device
     * when allowed, and redraws. Setting a new listener replaces any earlier one on that view, so
     * calling this again changes the limits.
     */
    private void bindRangeValidator(EditText input, final float min, final float max)
    {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {

                    float value = readFloat(input);

                    // The clamp is written into the text before saveValues reads it back.
                    // Sample_Average 0 becomes "1.0" and is saved as 1.
                    if (value < min)
                        input.setText(Float.toString(min));
                    if (value > max)
                        input.setText(Float.toString(max));

                    saveValues();

                    // A write needs both refreshing to be false and a DEVICE_NAME in the map.
                    if (!refreshing && connection.deviceProperties.get("DEVICE_NAME") != null)
                    {
                        // Write settings
                        if (configurator.writeSettings())
                        {
                            // Show configuration write success
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        }
                        else
                        {
                            // Show configuration write fail
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }

                    // This redraw also reformats the edited text, for example "5" becomes "5.00".
                    if (!paused)
                        loadConfig(getView());
                }
            }
        });
    }

    /**
     * Clearing focus runs each field's focus-loss handler right away, so pending edits are saved
     * before anything else happens. With refresh true, those handlers skip the device write.
     */
    private void clearAllFocus(boolean refresh)
    {
        // Find and assign EditText views
        inputZeroLabel = getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = getView().findViewById(R.id.Input_Full_Label);
        EditText cutoffFrequencyInput = getView().findViewById(R.id.Cutoff_Frequency);
        EditText debounceInput = getView().findViewById(R.id.Debounce);
        EditText sampleAvgFreqInput = getView().findViewById(R.id.Sample_Average);
        EditText outputUpdateFreqInput = getView().findViewById(R.id.Output_Update);

        // Set only for the duration of the clearFocus calls below, then always reset to false.
        Tt339ConfigFragment.refreshing = refresh;

        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        cutoffFrequencyInput.clearFocus();
        debounceInput.clearFocus();
        sampleAvgFreqInput.clearFocus();
        outputUpdateFreqInput.clearFocus();

        Tt339ConfigFragment.refreshing = false;
    }

    /**
     * Returns true only for a release inside the view's bounds. Callers treat that as a click.
     */
    private boolean handleHighlightTouch (View view, MotionEvent event)
    {
        boolean returnValue = false;

        // Runs on every motion event, including moves, so any pending text edit is saved before a
        // list opens.
        clearAllFocus(true);

        // Get the action performed on the view
        int action = event.getActionMasked();

        // Get a rect to mark the button's bounds
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        // Initialize x and y coordinates for touch
        int x;
        // viewRect uses parent coordinates, but getX and getY are relative to the view, so the
        // view's left and top are added. For example, left 40 and getX 10 give x 50.
        int y;

        // Motion event occurred
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight cell
                view.setBackgroundColor(0xff33ccff);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Turn off highlighting
                view.setBackgroundColor(Color.WHITE);

                // Touch coordinates
                x = view.getLeft() + (int) event.getX();
                y = view.getTop() + (int) event.getY();

                // If the touch point is inside the rectangle return true
                returnValue = viewRect.contains(x, y);
                // A release after the finger moved outside the view returns false, so no list
                // opens.
                break;

            case MotionEvent.ACTION_MOVE:
                // Touch coordinates
                x = view.getLeft() + (int) event.getX();
                y = view.getTop() + (int) event.getY();

                // If the touch point is outside the rectangle
                if (!viewRect.contains(x, y))
                {
                    // Turn off highlighting
                    view.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Turn off highlighting
                view.setBackgroundColor(Color.WHITE);
                break;
        }
        return returnValue;
    }

    /**
     * Sends the text as the STATUS extra of a broadcast. This fragment never displays it itself.
     */
    private void broadcastStatus(String status)
    {
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", status);

        getActivity().sendBroadcast(statusIntent);
    }

    public Tt339ConfigFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_tt339_config, container, false);

        // Load configuration
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
        {
            loadConfig(root);
        }

        // loadConfig must run first, because the scale limits depend on the measurement it loads.
        initScaleLimits(root, false);

        // Handle input type button here
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The touch is always consumed (returns true), so the click is performed here
                // rather than by the default handling.
                if(handleHighlightTouch(v, event))
                {
                    // Perform default click functionality
                    v.performClick();

                    // Open list selection fragment
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TT339_Frequency);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Threshold Options");
                    // Request codes 0 to 4 select the branch in the result handler. The list
                    // returns the chosen index as ReturnSelected.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Handle measurement button here
        root.findViewById(R.id.Measurement_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(handleHighlightTouch(v, event))
                {
                    // Perform default click functionality
                    v.performClick();

                    // Open list selection fragment
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Measurement_TT339);
                    intent.putExtra("SelectedItem", (int) measurement);
                    intent.putExtra("Header", "Measurement Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Handle pull button here
        root.findViewById(R.id.Pull_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(handleHighlightTouch(v, event))
                {
                    // Perform default click functionality
                    v.performClick();

                    // Open list selection fragment
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Pull_TTx39);
                    intent.putExtra("SelectedItem", (int) pull);
                    intent.putExtra("Header", "Pull Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Handle excitation button here
        root.findViewById(R.id.Excitation_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(handleHighlightTouch(v, event))
                {
                    // Perform default click functionality
                    v.performClick();

                    // Open list selection fragment
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Excitation_TT339);
                    intent.putExtra("SelectedItem", (int) excitation);
                    intent.putExtra("Header", "Excitation Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Handle output range button here
        root.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(handleHighlightTouch(v, event))
                {
                    // Perform default click functionality
                    v.performClick();

                    // Open list selection fragment
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Handle update override switch
        Switch updateOverrideSwitch = root.findViewById(R.id.Update_Override);
        updateOverrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A redraw that sets the switch to the already stored value is not a user change.
                if ((updateOverride == 1) == isChecked) return;

                updateOverride = (short) (isChecked ? 1 : 0);

                connection.deviceProperties.put("UPDATE_OVERRIDE", updateOverride);

                // Saves pending text edits without the per-field writes. The single write follows.
                clearAllFocus(true);

                configurator.writeSettings();
            }
        });


        // Setup read button
        View configButton = root.findViewById(R.id.Read_Config);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Load settings from Transmitter
                configurator.loadSettings();

                // Update display
                loadConfig(root);
                initScaleLimits(root, false);

                // Show toast
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // Setup configure button
        configButton = root.findViewById(R.id.Write_Config);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearAllFocus(true);

                // Write settings
                if (configurator.writeSettings())
                {
                    // Show configuration write success
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else
                {
                    // Show configuration write fail
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });


        // cutoffWarning and debounceWarning are rebuilt on every loadConfig call. These dialogs
        // show whichever text the last redraw left.
        root.findViewById(R.id.Cutoff_Frequency_Info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Cutoff Frequency");
                builder.setMessage(cutoffWarning);

                // 3. Show the dialog
                builder.show();
            }
        });

        root.findViewById(R.id.Debounce_Info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Debounce");
                builder.setMessage(debounceWarning);

                // 3. Show the dialog
                builder.show();
            }
        });

        root.findViewById(R.id.Sample_Average_Info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Samples to Average");
                builder.setMessage("This transmitter captures and saves samples in a FIFO (first-in, first-out) queue. The number of samples in this queue is equal to the number of " +
                                   "Samples to Average. Samples are added to the FIFO queue each time the output updates (controlled by the Output Update).\n");

                // 3. Show the dialog
                builder.show();
            }
        });

        root.findViewById(R.id.Output_Update_Info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Output Update");
                builder.setMessage("The Output Update sets the rate at which the output will be updated with the scaled input measurement. The transmitter will always update " +
                                   "the output at this rate unless 0Hz is measured and the Output Update Override is selected.\n");

                // 3. Show the dialog
                builder.show();
            }
        });

        root.findViewById(R.id.Output_Update_Override_Info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Output Update Override");
                builder.setMessage("The Output Update Override will cause the output signal to update as soon as the Cutoff Frequency is reached. " +
                                   "Without the override, the Output Update and number of Samples to Average determine the latency of the output signaling 0Hz.\n");

                // 3. Show the dialog
                builder.show();
            }
        });

        // Display/Hide information based upon firmware version
        if (((char) connection.deviceProperties.get("VERSION")) < 'C')
        {
            // VERSION is stored as a char. Before firmware 'C', measurement and debounce cannot be
            // edited.
            root.findViewById(R.id.Measurement_Button).setEnabled(false);
            root.findViewById(R.id.Measurement_Button).setAlpha(0.5f);

            root.findViewById(R.id.Debounce).setEnabled(false);
            root.findViewById(R.id.Debounce).setAlpha(0.5f);
        }
        else
        {
            root.findViewById(R.id.Measurement_Button).setEnabled(true);
            root.findViewById(R.id.Measurement_Button).setAlpha(1.0f);

            root.findViewById(R.id.Debounce).setEnabled(true);
            root.findViewById(R.id.Debounce).setAlpha(1.0f);
        }

        // Find and assign EditText views
        EditText cutoffFreqEdit = root.findViewById(R.id.Cutoff_Frequency);
        EditText debounceEdit = root.findViewById(R.id.Debounce);
        EditText sampleAvgFreqEdit = root.findViewById(R.id.Sample_Average);
        // Limits: cutoff 0.01 to 100000, debounce 0 to 1000, samples 1 to 125, output update 10 to
        // 5000. Debounce 0 turns off the debounce-based warnings.
        EditText outputUpdateFreqEdit = root.findViewById(R.id.Output_Update);

        // Set range validators for editable entries
        bindRangeValidator(cutoffFreqEdit, 0.01f, 100000.0f);
        bindRangeValidator(debounceEdit, 0, 1000.0f);
        bindRangeValidator(sampleAvgFreqEdit, 1.0f, 125.0f);
        bindRangeValidator(outputUpdateFreqEdit, 10.0f, 5000.0f);

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies a list selection, then always writes to the device and redraws when the result
        // is OK, even for an unrecognised request code.
        super.onActivityResult(requestCode, resultCode, data);

        // Check result code
        if (resultCode == Activity.RESULT_OK)
        {
            // Check which request we're responding to
            if (requestCode == 0)
            {
                // Update input type position
                // The index is stored as a Short so that loadConfig's cast and array lookup can
                // use it.
                inputType = (short) data.getIntExtra("ReturnSelected", 0);

                // Update variable in the ConnectionManager
                connection.deviceProperties.put("INPUT_TYPE", inputType);
            }

            // Check which request we're responding to
            if (requestCode == 1)
            {
                // Update measurement position
                measurement = (short) data.getIntExtra("ReturnSelected", 0);

                // Update variable in the ConnectionManager
                connection.deviceProperties.put("MEASUREMENT", measurement);
                // Only the map is reset here. The inputType field picks up 0 in the loadConfig
                // call at the end.
                connection.deviceProperties.put("INPUT_TYPE", (short) 0); // Reset input type to the first option

                // Reset input scaling to defaults
                initScaleLimits(getView(), true);
            }

            // Check which request we're responding to
            if (requestCode == 2)
            {
                // Update pull position
                pull = (short) data.getIntExtra("ReturnSelected", 0);

                // Update variable in the ConnectionManager
                connection.deviceProperties.put("PULL", pull);
            }

            // Check which request we're responding to
            if (requestCode == 3)
            {
                // Update excitation
                excitation = (short) data.getIntExtra("ReturnSelected", 0);

                // Update variable in the ConnectionManager
                connection.deviceProperties.put("EXCITATION", excitation);
            }

            // Check which request we're responding to
            if (requestCode == 4)
            {
                // Update output type position
                outputType = (short) data.getIntExtra("ReturnSelected", 0);

                // Update variable in the ConnectionManager
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
            }

            if (configurator.writeSettings())
            {
                // Show configuration write success
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else
            {
                // Show configuration write fail
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }

            // Redraws from the map so labels, limits-dependent warnings and the pull state match
            // the new selection.
            loadConfig(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Connection setup runs once per application, not once per fragment, because the
        // INITIALIZED flag lives in the shared map.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Get the connection manager
        connection = (ConnectionManager) getActivity().getApplication();

        // Reads settings, then stores INITIALIZED and VERSION. VERSION must be set before any
        // loadConfig or view-building call, since both unbox it as a char.
        if (!isInitialized())
        {
            // Load settings from Transmitter
            configurator.loadSettings();

            // Set flag showing app has been initialized
            connection.deviceProperties.put("INITIALIZED", true);

            // Get firmware number
            ByteBuffer response = connection.readFirmwareNumberCommand();
            // The byte order must be set before the read. getChar takes the two bytes at offset
            // 11, so the response needs at least 13 bytes.
            response.order(ByteOrder.LITTLE_ENDIAN);
            char version = response.getChar(11);
            connection.deviceProperties.put("VERSION", version);

            connection.writeOutputCommand(false, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Hides the soft keyboard using the window token of getView().
        super.onActivityCreated(savedInstanceState);

        // Close keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When isResumed() is true and the fragment stops being visible, clearing focus with refresh false
        // lets pending edits be written to the device.
        if (this.isResumed() && !isVisibleToUser) {

            // Clear focus on EditText components
            clearAllFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables redraws from the focus handlers.
        Tt339ConfigFragment.paused = false;

        // No connected device
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Redraws and rebinds the scale limits without the focus handlers writing to the
            // device. setFullRange false keeps the stored scale.
            Tt339ConfigFragment.refreshing = true;

            loadConfig(getView());

            initScaleLimits(getView(), false);

            Tt339ConfigFragment.refreshing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here on, focus handlers still save and write, but no longer redraw.
        Tt339ConfigFragment.paused = true;
    }
}

/*
 * Lets the user view and edit the settings of a frequency or duty-cycle transmitter. The settings
 * live in the `deviceProperties` map owned by the application's `ConnectionManager`. `bindConfig`
 * copies that map into this fragment's fields and widgets, and `storeSettings` parses the numeric
 * text fields back into it. A numeric edit is committed when its field loses focus: the range
 * validator clamps the text, stores the values, applies them through `configTransfer` unless sends
 * are suppressed, and rebinds. List choices open `ActivityCustomList` with request codes 0 to 3,
 * and `onActivityResult` writes the choice, applies it and rebinds. Two static flags,
 * `settingFromCode` and `paused`, coordinate these steps across focus changes and lifecycle calls.
 */
package com.galtatec.calibration36;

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

import java.util.Locale;

public class Tt239ConfigFragment extends Fragment {

    /**
     * While true, focus-loss validators still store edited values but skip applying them to the
     * device. `clearAllFocus` and `onResume` set it around bulk work and reset it to false
     * afterwards; being static, it is shared by every instance.
     */
    private static boolean settingFromCode = false;
    /**
     * Set in `onPause` and cleared in `onResume`. While true, focus-loss validators do not rebind
     * the view.
     */
    private static boolean paused = false;
    /**
     * A single static `DeviceConfig` shared by all instances. The boolean from its `applyConfig`
     * chooses whether a success or failure status is broadcast.
     */
    private static final DeviceConfig configTransfer = new DeviceConfig();
    private ConnectionManager connectionManager;
    /**
     * References to the two scale text fields, looked up again in `bindConfig` and
     * `clearAllFocus`.
     */
    private EditText inputZeroLabel;
    private EditText inputFullLabel;
    /**
     * The short fields are indexes into string arrays and cached copies of map values;
     * `bindConfig` refreshes all of them from the map.
     */
    private short inputType = 0;
    private short measurement = 0;
    private short polarity = 0;
    private short pull = 0;
    private float cutoffFrequency = 0;
    private int debounce = 0;
    private short sampleAverage = 0;
    private short outputUpdate = 0;
    private short updateOverride = 0;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    /**
     * Text shown by the cutoff and debounce info dialogs. `bindConfig` rebuilds both messages on
     * every call.
     */
    private String cutoffInfoMessage = "";
    private String debounceInfoMessage = "";
    /**
     * Scratch array, reused for each label array that `bindConfig` loads.
     */
    private String[] optionLabels;

    /**
     * Reads the six numeric text fields of the current view and writes them both to the fields and
     * to the map. Blank or unparseable text becomes 0. Integer settings are truncated by casting,
     * so "12.9" typed for debounce is stored as 12. The list choices are not touched. Needs
     * `getView()` to be non-null.
     */
    private void storeSettings() {

        EditText zeroLabelControl = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        EditText fullLabelControl = (EditText) getView().findViewById(R.id.Input_Full_Label);
        EditText cutoffFrequencyControl = (EditText) getView().findViewById(R.id.Cutoff_Frequency);
        EditText debounceControl = (EditText) getView().findViewById(R.id.Debounce);
        EditText sampleAverageControl = (EditText) getView().findViewById(R.id.Sample_Average);
        EditText outputUpdateControl = (EditText) getView().findViewById(R.id.Output_Update);

        cutoffFrequency = readFloat(cutoffFrequencyControl);
        debounce = (int) readFloat(debounceControl);
        sampleAverage = (short) readFloat(sampleAverageControl);
        outputUpdate = (short) readFloat(outputUpdateControl);
        scaleLow = readFloat(zeroLabelControl);
        scaleHigh = readFloat(fullLabelControl);

        // The boxed types stored here (Float, Integer, Short) must match the casts `bindConfig`
        // uses to read them back. Storing, for example, an Integer under "SAMPLE_AVERAGE" would
        // make that cast throw `ClassCastException`.
        connectionManager.deviceProperties.put("CUTOFF_FREQUENCY", cutoffFrequency);
        connectionManager.deviceProperties.put("DEBOUNCE", debounce);
        connectionManager.deviceProperties.put("SAMPLE_AVERAGE", sampleAverage);
        connectionManager.deviceProperties.put("OUTPUT_UPDATE", outputUpdate);
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also caches the `ConnectionManager` from the application. Returns true once the
     * "INITIALIZED" key exists, which `onCreate` sets after the first load.
     */
    private boolean isInitialized() {

        connectionManager = (ConnectionManager) getActivity().getApplication();

        return (connectionManager.deviceProperties.get("INITIALIZED") != null);
    }

    /**
     * Turns a comma into a dot so that text formatted with a decimal comma in the default locale,
     * such as "12,500", parses back as 12.5. Empty or unparseable text yields 0.
     */
    private float readFloat(EditText fieldControl) {

        float fieldValue;

        try {
            fieldValue = Float.valueOf(fieldControl.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            fieldValue = 0;
        }

        return fieldValue;
    }

    /**
     * Refreshes every cached setting from the map and pushes it to the widgets. It shows the list
     * labels by index, enables or disables the pull control, sets the unit labels, formats the
     * numbers, and recomputes the cutoff and debounce warning icons and messages. It is called
     * from view creation, resume, the validators, the read button and `onActivityResult`.
     */
    private void bindConfig(final View rootView) {

        boolean showWarning = false;
        boolean showInfo = false;

        // Each key must be present and hold the expected boxed type: unboxing a missing value
        // throws `NullPointerException`, and a wrong type throws `ClassCastException`.
        inputType = (Short) connectionManager.deviceProperties.get("INPUT_TYPE");
        measurement = (Short) connectionManager.deviceProperties.get("MEASUREMENT");
        pull = (Short) connectionManager.deviceProperties.get("PULL");
        polarity = (Short) connectionManager.deviceProperties.get("POLARITY");
        cutoffFrequency = (Float) connectionManager.deviceProperties.get("CUTOFF_FREQUENCY");
        debounce = (Integer) connectionManager.deviceProperties.get("DEBOUNCE");
        sampleAverage = (Short) connectionManager.deviceProperties.get("SAMPLE_AVERAGE");
        outputUpdate = (Short) connectionManager.deviceProperties.get("OUTPUT_UPDATE");
        updateOverride = (Short) connectionManager.deviceProperties.get("UPDATE_OVERRIDE");
        scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");

        Resources res = getResources();

        // Each stored index must lie within its label array, or the lookup throws
        // `ArrayIndexOutOfBoundsException`.
        optionLabels = res.getStringArray(R.array.Input_Type_TT239_Frequency);
        TextView InputTypeTextView = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        InputTypeTextView.setText(optionLabels[inputType]);

        optionLabels = res.getStringArray(R.array.Measurement_TT239);
        TextView MeasurementTextView = (TextView) rootView.findViewById(R.id.Measurement_TextView);
        MeasurementTextView.setText(optionLabels[measurement]);

        optionLabels = res.getStringArray(R.array.Polarity_TT239);
        TextView PolarityTextView = (TextView) rootView.findViewById(R.id.Polarity_TextView);
        PolarityTextView.setText(optionLabels[polarity]);

        optionLabels = res.getStringArray(R.array.Pull_TTx39);
        TextView PullTextView = (TextView) rootView.findViewById(R.id.Pull_TextView);
        PullTextView.setText(optionLabels[pull]);

        View pullButton = rootView.findViewById(R.id.Pull_Button);
        TextView pullLabel = (TextView) rootView.findViewById(R.id.Pull_Label);
        //Disable the Pull configuration for the first two input types.
        if (inputType < 2) {
            // The else branch restores the enabled look, which is needed because the same view is
            // rebound after the input type changes.
            pullButton.setEnabled(false);
            pullButton.setBackgroundColor(0xFFD0D0D0);
            pullLabel.setTextColor(Color.GRAY);
        } else {
            pullButton.setEnabled(true);
            pullButton.setBackgroundColor(Color.WHITE);
            pullLabel.setTextColor(Color.DKGRAY);
        }

        Switch outputUpdateOverride = (Switch) rootView.findViewById(R.id.Update_Override);
        // `setChecked` fires the switch listener, but that listener returns early because the
        // checked state equals the stored `updateOverride`.
        outputUpdateOverride.setChecked(updateOverride == 1);

        optionLabels = res.getStringArray(R.array.Poll_Units_TTx3x);

        // Both unit labels get the same unit. Only measurements 0 and 1 set text; any other value
        // leaves the labels unchanged.
        for (int row = 0; row < 2; row++) {
            TextView zeroUnit;
            if (row == 0) {
                zeroUnit = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            } else {
                zeroUnit = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            }

            switch (measurement) {
                case 0:
                    zeroUnit.setText(res.getString(R.string.Unit_Frequency));
                    break;
                case 1:
                    zeroUnit.setText(res.getString(R.string.Unit_Percent));
                    break;
            }
        }

        // The default locale may use a decimal comma: 12.5 becomes "12.500" or "12,500", and
        // `readFloat` accepts both.
        String cutoffFrequencyString = String.format(Locale.getDefault(), "%.3f", cutoffFrequency);
        EditText cutoffFrequencyTextField = (EditText) rootView.findViewById(R.id.Cutoff_Frequency);
        cutoffFrequencyTextField.setText("" + cutoffFrequencyString);

        String debounceString = String.format(Locale.getDefault(), "%d", debounce);
        EditText debounceTextField = (EditText) rootView.findViewById(R.id.Debounce);
        debounceTextField.setText("" + debounceString);

        String sampleAverageString = String.format(Locale.getDefault(), "%d", sampleAverage);
        EditText sampleAverageTextField = (EditText) rootView.findViewById(R.id.Sample_Average);
        sampleAverageTextField.setText("" + sampleAverageString);

        String outputUpdateString = String.format(Locale.getDefault(), "%d", outputUpdate);
        EditText outputUpdateTextField = (EditText) rootView.findViewById(R.id.Output_Update);
        outputUpdateTextField.setText("" + outputUpdateString);

        String scaleLowString = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + scaleLowString);

        String scaleHighString = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + scaleHighString);

        // Example for measurement 0: with scale 0 to 1000, debounce 10 and cutoff 5, the debounce
        // limit is 500/10 = 50 Hz. Since 5 < 1000 and 5 < 50, but 1000 >= 50, only the debounce
        // info is raised. With cutoff 60 instead, 60 >= 50 raises the cutoff warning at 50.00 Hz.
        if (measurement == 0) {
            //Check the cutoff against the I/O scaling and the frequency limit set by debounce (500 / debounce).
            if (cutoffFrequency >= Math.max(scaleLow, scaleHigh)) {
                cutoffInfoMessage = (String.format(Locale.getDefault(), "Cutoff frequency is greater than or equal to the I/O Scaling. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", Math.max(scaleLow, scaleHigh)));
                showWarning = true;
            } else if (debounce > 0) {
                if (cutoffFrequency >= (500.0 / (double) debounce)) {
                    cutoffInfoMessage = (String.format(Locale.getDefault(), "Cutoff frequency is greater than the filtering frequency determined by the Debounce configuration. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", 500.0 / (double) debounce));
                    showWarning = true;
                } else if ((scaleLow >= (500.0 / (double) debounce)) || (scaleHigh >= (500.0 / (double) debounce))) {
                    debounceInfoMessage = (String.format(Locale.getDefault(), "Input frequencies greater than %.2fHz will be filtered out by debounce. Note that I/O Scaling goes outside this range.\n", 500.0 / (double) debounce));
                    showInfo = true;
                }
            }
        } else {
            // In duty-cycle mode the cap is a fixed 100. The debounce check runs only when
            // debounce > 0, which avoids dividing by zero.
            if (cutoffFrequency >= 100) {
                cutoffInfoMessage = (String.format(Locale.getDefault(), "Cutoff Frequency is greater than the maximum measureable frequency when configured in Duty Cycle mode. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", 100f));
                showWarning = true;
            } else if ((debounce > 0) && (cutoffFrequency >= (500.0 / (double) debounce))) {
                cutoffInfoMessage = (String.format(Locale.getDefault(), "Cutoff frequency is greater than the filtering frequency determined by the Debounce configuration. Cutoff Frequency must be less than %.2fHz if a non-zero measurement is desired.\n", 500.0 / (double) debounce));
                showWarning = true;
            }
        }

        ImageView cutoffInfo = (ImageView) rootView.findViewById(R.id.Cutoff_Frequency_Info);
        ImageView debounceInfo = (ImageView) rootView.findViewById(R.id.Debounce_Info);
        // With no warning, the cutoff message is replaced by the default description. In
        // duty-cycle mode `showInfo` always stays false, so the debounce message is always the
        // default.
        if (showWarning == true) {
            cutoffInfo.setImageResource(R.drawable.ic_action_warning_yellow);
        } else {
            cutoffInfo.setImageResource(R.drawable.ic_action_about);
            cutoffInfoMessage = "The Cutoff Frequency controls the minimum input frequency the transmitter will measure as non-zero. Any input frequency below the Cutoff Frequency will be measured as 0Hz.\n";
        }
        if (showInfo == true) {
            debounceInfo.setImageResource(R.drawable.ic_action_warning_yellow);
        } else {
            debounceInfo.setImageResource(R.drawable.ic_action_about);
            debounceInfoMessage = "The Debounce time controls the length of time the transmitter will wait until the input signal is steady (not crossing threshold) before measuring the input signal.\n";
        }
    }

    /**
     * Picks the scale range for the current measurement: 0 to 100000 for measurement 0, 0 to 100
     * for measurement 1, and 0 to 0 for any other value. It re-attaches range validators to both
     * scale fields. A view keeps one focus listener, so this replaces the earlier ones. With
     * `clearScaleToDefaultValues` set, the scale is reset to the full new range in the fields and
     * map only; the text fields show it after the next `bindConfig`.
     */
    private void applyScaleLimits(View rootView, boolean clearScaleToDefaultValues) {

        float minLimit = 0.0f;
        float maxLimit = 0.0f;

        switch (measurement) {
            case 0:
                minLimit = 0.0f;
                maxLimit = 100000.0f;
                break;
            case 1:
                minLimit = 0.0f;
                maxLimit = 100.0f;
                break;
        }

        EditText zeroLabelControl = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        EditText fullLabelControl = (EditText) rootView.findViewById(R.id.Input_Full_Label);

        attachRangeValidator(zeroLabelControl, minLimit, maxLimit);
        attachRangeValidator(fullLabelControl, minLimit, maxLimit);

        if (clearScaleToDefaultValues) {
            scaleLow = minLimit;
            scaleHigh = maxLimit;
            connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
            connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }
    }

    /**
     * On focus loss, the validator parses the field, clamps it by rewriting its text, stores all
     * numeric fields, applies unless `settingFromCode` is set, and rebinds unless `paused`.
     * Example: 150 typed into a field limited to 1 to 125 is rewritten as "125.0". `storeSettings`
     * then parses that and casts it to 125.
     */
    private void attachRangeValidator(EditText fieldControl, final float minLimit, final float maxLimit) {

        final EditText field = fieldControl;

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //Get value currently entered into control.
                    float enteredValue = readFloat(field);

                    //Crop value based on limits for entry control specified.
                    if (enteredValue < minLimit) {
                        field.setText(Float.toString(minLimit));
                    }
                    if (enteredValue > maxLimit) {
                        field.setText(Float.toString(maxLimit));
                    }

                    //Store new edited values.
                    storeSettings();

                    //Send changes to Device.
                    if (!settingFromCode) {
                        // The apply step is skipped entirely when the map has no "DEVICE_NAME".
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                            if (configTransfer.applyConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    //If this view is the currently visible fragment, update the control values
                    if (!paused) {
                        // Rebinding reformats every field, so "125.0" is shown as "125", and
                        // recomputes the warnings for the new values.
                        bindConfig(getView());
                    }
                }
            }
        });
    }

    /**
     * Clearing focus runs the focus listener of whichever field had focus, so a pending edit is
     * validated and stored. `settingFromCode` holds `suppressSend` for that duration, which
     * decides whether the edit is also applied. It is then reset to false.
     */
    private void clearAllFocus(boolean suppressSend) {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        EditText CutoffFrequencyControl = (EditText) getView().findViewById(R.id.Cutoff_Frequency);
        EditText DebounceControl = (EditText) getView().findViewById(R.id.Debounce);
        EditText SampleAverageControl = (EditText) getView().findViewById(R.id.Sample_Average);
        EditText OutputUpdateControl = (EditText) getView().findViewById(R.id.Output_Update);

        // This must come before the `clearFocus` calls, because the validators read the flag while
        // those calls run.
        settingFromCode = suppressSend;
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        CutoffFrequencyControl.clearFocus();
        DebounceControl.clearFocus();
        SampleAverageControl.clearFocus();
        OutputUpdateControl.clearFocus();
        settingFromCode = false;
    }

    /**
     * Runs on every touch event of a list button. It first commits any pending text edit without
     * applying it, then drives the highlight. It returns true only for an up event that lands
     * inside the button.
     */
    private boolean handleButtonTouch(View view, MotionEvent event) {

        boolean didTouch = false;

        clearAllFocus(true);

        int eventAction = event.getActionMasked();
        // The rectangle is in parent coordinates while event coordinates are relative to the view,
        // hence the added left and top. Example: a view at left 20 with width 200 has right 220; a
        // touch at x 250 tests 270 and counts as outside.
        Rect buttonRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving outside removes the highlight; moving back inside does not restore it.
                if (!buttonRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if (buttonRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    didTouch = true;
                }
                break;
        }

        return didTouch;
    }

    /**
     * Sends the message as the "STATUS" extra of a broadcast intent, for whichever receiver
     * listens for that action.
     */
    private void broadcastStatus(String statusMessage) {

        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", statusMessage);
        getActivity().sendBroadcast(statusIntent);

    }

    /**
     * Inflates the layout, binds the values and attaches the scale validators, then wires every
     * control. Request codes 0 to 3 passed to `startActivityForResult` select the branch in
     * `onActivityResult`.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_tt239_config, container, false);

        bindConfig(rootView);
        applyScaleLimits(rootView, false);

        View inputTypeButton = rootView.findViewById(R.id.Input_Type_Button);
        inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {
                    view.performClick();

                    Intent CustomListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    CustomListIntent.putExtra("StringListId", R.array.Input_Type_TT239_Frequency);
                    // The index is sent as an int extra, widened from the stored short.
                    CustomListIntent.putExtra("SelectedItem", (int) inputType);
                    CustomListIntent.putExtra("Header", "Threshold Options");
                    startActivityForResult(CustomListIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true for every event keeps the move and up events of the gesture
                // coming to this listener.
                return true;
            }
        });

        View measurementButton = rootView.findViewById(R.id.Measurement_Button);
        measurementButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (handleButtonTouch(view, event)) {
                    view.performClick();

                    Intent CustomListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    CustomListIntent.putExtra("StringListId", R.array.Measurement_TT239);
                    CustomListIntent.putExtra("SelectedItem", (int) measurement);
                    CustomListIntent.putExtra("Header", "Measurement Options");
                    startActivityForResult(CustomListIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View pullButton = rootView.findViewById(R.id.Pull_Button);
        pullButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (handleButtonTouch(view, motionEvent)) {
                    view.performClick();

                    Intent customListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    customListIntent.putExtra("StringListId", R.array.Pull_TTx39);
                    customListIntent.putExtra("SelectedItem", (int) pull);
                    customListIntent.putExtra("Header", "Pull Options");
                    startActivityForResult(customListIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View polarityButton = rootView.findViewById(R.id.Polarity_Button);
        polarityButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (handleButtonTouch(view, event)) {
                    view.performClick();

                    Intent CustomListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    CustomListIntent.putExtra("StringListId", R.array.Polarity_TT239);
                    CustomListIntent.putExtra("SelectedItem", (int) polarity);
                    CustomListIntent.putExtra("Header", "Polarity Options");
                    startActivityForResult(CustomListIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        Switch updateOverrideSwitch = (Switch) rootView.findViewById(R.id.Update_Override);
        updateOverrideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A redraw that sets the switch to the already stored value is not a user change.
                if ((updateOverride == 1) == isChecked) return;

                // Stored as a Short to match the cast `bindConfig` uses.
                updateOverride = (short) (isChecked ? 1 : 0);
                connectionManager.deviceProperties.put("UPDATE_OVERRIDE", updateOverride);

                // Pending text edits are stored without a per-field apply, then one `applyConfig`
                // sends everything. Its result is ignored here, so no status is broadcast.
                clearAllFocus(true);
                configTransfer.applyConfig();
            }
        });

        View readButton = rootView.findViewById(R.id.Read_Config);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After reloading, the view is rebound and the scale validators reattached without
                // resetting the scale. The read-success status is broadcast unconditionally.
                configTransfer.loadFromDevice();

                bindConfig(rootView);
                applyScaleLimits(rootView, false);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View applyButton = rootView.findViewById(R.id.Write_Config);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits any pending edit without a separate apply, so one `applyConfig` covers
                // all the values.
                clearAllFocus(true);
                if (configTransfer.applyConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        View cutoffFrequencyInfo = rootView.findViewById(R.id.Cutoff_Frequency_Info);
        cutoffFrequencyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder cutoffFrequencyInfoDialog = new AlertDialog.Builder(view.getContext());
                cutoffFrequencyInfoDialog.setTitle("Cutoff Frequency");
                // The message is read at click time, so the dialog shows whichever text the last
                // `bindConfig` left.
                cutoffFrequencyInfoDialog.setMessage(cutoffInfoMessage);
                cutoffFrequencyInfoDialog.show();
            }
        });

        View DebounceInfo = rootView.findViewById(R.id.Debounce_Info);
        DebounceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder debounceInfoDialog = new AlertDialog.Builder(view.getContext());
                debounceInfoDialog.setTitle("Debounce");
                debounceInfoDialog.setMessage(debounceInfoMessage);
                debounceInfoDialog.show();
            }
        });

        View SampleAverageInfo = rootView.findViewById(R.id.Sample_Average_Info);
        SampleAverageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder sampleAverageInfoDialog = new AlertDialog.Builder(view.getContext());
                sampleAverageInfoDialog.setTitle("Samples to Average");
                sampleAverageInfoDialog.setMessage("This transmitter captures and saves samples in a FIFO (first-in, first-out) queue. The number of samples in this queue is equal to the number of Samples to Average. Samples are added to the FIFO queue each time the output updates (controlled by the Output Update).\n");
                sampleAverageInfoDialog.show();
            }
        });

        View OutputUpdateInfo = rootView.findViewById(R.id.Output_Update_Info);
        OutputUpdateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder outputUpdateInfoDialog = new AlertDialog.Builder(view.getContext());
                outputUpdateInfoDialog.setTitle("Output Update");
                outputUpdateInfoDialog.setMessage("The Output Update sets the rate at which the output will be updated with the scaled input measurement. The transmitter will always update the output at this rate unless 0Hz is measured and the Output Update Override is selected.\n");
                outputUpdateInfoDialog.show();
            }
        });

        View OutputUpdateOverrideInfo = rootView.findViewById(R.id.Output_Update_Override_Info);
        OutputUpdateOverrideInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder outputUpdateOverrideInfoDialog = new AlertDialog.Builder(view.getContext());
                outputUpdateOverrideInfoDialog.setTitle("Output Update Override");
                outputUpdateOverrideInfoDialog.setMessage("The Output Update Override will cause the output signal to update as soon as the Cutoff Frequency is reached. Without the override, the Output Update and number of Samples to Average determine the latency of the output signaling 0Hz.\n");
                outputUpdateOverrideInfoDialog.show();
            }
        });

        // Fixed ranges: cutoff 0.01 to 100000, debounce 0 to 1000, samples 1 to 125, output update
        // 10 to 5000. The scale fields get their ranges from `applyScaleLimits`.
        EditText CutoffFrequencyControl = (EditText) rootView.findViewById(R.id.Cutoff_Frequency);
        attachRangeValidator(CutoffFrequencyControl, 0.01f, 100000f);

        EditText DebounceControl = (EditText) rootView.findViewById(R.id.Debounce);
        attachRangeValidator(DebounceControl, 0.0f, 1000.0f);

        EditText SampleAverageControl = (EditText) rootView.findViewById(R.id.Sample_Average);
        attachRangeValidator(SampleAverageControl, 1.0f, 125.0f);

        EditText OutputUpdateControl = (EditText) rootView.findViewById(R.id.Output_Update);
        attachRangeValidator(OutputUpdateControl, 10.0f, 5000.0f);


        return rootView;
    }

    /**
     * Results other than `RESULT_OK`, such as backing out of the list, change nothing.
     * "ReturnSelected" defaults to index 0. Any OK result is applied and the view rebound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {

                inputType = (short) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
            }
            if (requestCode == 1) {

                measurement = (short) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("MEASUREMENT", measurement);
                // Changing the measurement resets the input type in the map and resets the scale
                // to the new full range. The `inputType` field catches up in the final
                // `bindConfig`.
                connectionManager.deviceProperties.put("INPUT_TYPE", (short) 0);
                applyScaleLimits(getView(), true);
            }
            if (requestCode == 2) {
                pull = (short) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("PULL", pull);
            }
            if (requestCode == 3) {

                polarity = (short) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("POLARITY", polarity);
            }

            if (configTransfer.applyConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
            // Rebinding reruns the pull enablement and the warnings for the new choice.
            bindConfig(getView());
        }


    }

    /**
     * Only the first creation loads settings from the device and then marks the map "INITIALIZED";
     * later creations reuse the map contents.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

        if (!isInitialized()) {
            configTransfer.loadFromDevice();
            connectionManager.deviceProperties.put("INITIALIZED", true);
            connectionManager.writeOutputCommand(false, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard when the fragment's activity is created.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When hidden and the condition holds, pending edits are committed with sends allowed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a resumed fragment has a view for `clearAllFocus` to search. Leaving the page
        // applies a pending edit because sends stay allowed.
        if (isResumed()) {
            if (!isVisibleToUser) {
                clearAllFocus(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Without a "DEVICE_NAME" in the map, the screen returns to its parent instead of binding.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Any focus-change validation triggered while rebinding stores values without applying
            // them.
            settingFromCode = true;
            bindConfig(getView());
            applyScaleLimits(getView(), false);  //Updates scale limits depending on mode with current saved settings (do NOT set to defaults).
            settingFromCode = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops later focus-loss validators from rebinding this fragment's view while it is
        // paused.
        paused = true;
    }

}

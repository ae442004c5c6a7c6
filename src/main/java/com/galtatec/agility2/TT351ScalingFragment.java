/*
 * Edits the TT351 scaling page: input and output scale endpoints, the linearization switch and a
 * five-point user table, all kept in the deviceProperties map of the ConnectionManager application
 * object. On creation and resume, loadSettings and loadTable copy map values into the views. Edits
 * flow back through storeScaleSettings when an input field loses focus, and through
 * storeTableSettings on each table keystroke. Writes to the unit go through the static
 * BridgeConfig instance: writeConfig for scaling and linearization, and writeTables in a
 * background task for the table. The flags updatingText, focusSuppressed and paused keep screen
 * refreshes from storing or writing values.
 */
package com.galtatec.agility2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.BusyDialog;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
* Shows and edits the TT351 scaling settings, the linearization option and the
* user table of breakpoint values.
*/

public class TT351ScalingFragment extends Fragment {

    private Switch linearizationSwitch;
    /**
     * Static, so every instance of this fragment, and every recreation of it, calls into the same
     * BridgeConfig object.
     */
    private static final BridgeConfig device = new BridgeConfig();
    private EditText inputZeroLabel, inputFullLabel, outputZeroLabel, outputFullLabel;
    /**
     * Byte codes copied from deviceProperties by loadSettings; ioutType and voutType also index
     * the output option string arrays.
     */
    private byte inputType, bridgeType, ioutType, voutType, linearization;
    /**
     * Values as shown on screen; storeScaleSettings refreshes the four scale values from the
     * fields before putting them back into the map.
     */
    private double scaleLow, scaleHigh, scaleOutLow, scaleOutHigh, inputRangeValue;
    private ConnectionManager connectionManager;
    private FragmentActivity host;
    /**
     * Static, so the flags are shared by all instances; paused is set by onPause and cleared by
     * onResume, while focusSuppressed is only true inside clearFocusQuietly and the refresh block
     * of onResume.
     */
    static private boolean paused = false, focusSuppressed = false;
    /**
     * updatingText starts true, so table text set before onResume is never stored; writeSucceeded
     * carries the result of writeTables from the background thread to onPostExecute.
     */
    private boolean updatingText = true, writeSucceeded = false;

    /**
     * Also assigns connectionManager as a side effect; the INITIALIZED key only needs to be
     * present, and its value is never read.
     */
    private boolean isAppInitialized() {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Rebuilds both table lists from all ten breakpoint fields each time it runs, not just from
     * the field that changed.
     */
    private void storeTableSettings() {

        EditText resBP = null, tempBP = null;
        // Index i in each list matches breakpoint field i + 1, the same order loadTable reads with
        // get(0) to get(4).
        List<Float> tempUserInput = new ArrayList<>(), resUserOutput = new ArrayList<>();

        // Store settings in table.
        for (int i = 0; i < 5; ++i) {
            // Each pass picks the resistance and temperature field of one breakpoint row, so after
            // five passes each list holds five entries.
            switch (i) {
                case 0:
                    resBP = (EditText) getView().findViewById(R.id.Res_BP1);
                    tempBP = (EditText) getView().findViewById(R.id.Temp_BP1);
                    break;

                case 1:
                    resBP = (EditText) getView().findViewById(R.id.Res_BP2);
                    tempBP = (EditText) getView().findViewById(R.id.Temp_BP2);
                    break;

                case 2:
                    resBP = (EditText) getView().findViewById(R.id.Res_BP3);
                    tempBP = (EditText) getView().findViewById(R.id.Temp_BP3);
                    break;

                case 3:
                    resBP = (EditText) getView().findViewById(R.id.Res_BP4);
                    tempBP = (EditText) getView().findViewById(R.id.Temp_BP4);
                    break;

                case 4:
                    resBP = (EditText) getView().findViewById(R.id.Res_BP5);
                    tempBP = (EditText) getView().findViewById(R.id.Temp_BP5);
                    break;

                default:
                    break;
            }

            // Save the breakpoint values.
            resUserOutput.add(readValue(resBP));
            // An empty or unparsable field is stored as 0, because readValue swallows the parse
            // error.
            tempUserInput.add(readValue(tempBP));
        }

        // Update application variables using edited values.
        connectionManager.deviceProperties.put("TABLE_USER_INPUT", tempUserInput);
        // The lists are replaced in the map, so nothing goes to the device until Write_Table runs
        // WriteTableTask.
        connectionManager.deviceProperties.put("TABLE_USER_OUTPUT", resUserOutput);
    }

    /**
     * Called from the focus listener of the input fields, so output field edits reach the map only
     * when an input field loses focus.
     */
    private void storeScaleSettings() {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);

        // Save user-entered settings.
        scaleLow = readValue(inputZeroLabel);
        // readValue yields a float that widens to double here; it is boxed as Double when put,
        // which matches the (double) casts in loadSettings.
        scaleHigh = readValue(inputFullLabel);
        scaleOutLow = readValue(outputZeroLabel);
        scaleOutHigh = readValue(outputFullLabel);

        // Update application variables using edited values.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);

        // True exactly when ioutType > 0, so output values go to the current keys; otherwise they
        // go to the voltage keys, mirroring the branch in loadSettings.
        if ((ioutType > 0) || ((ioutType > 0) && (voutType < 4))) {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }
    }

    /**
     * Reads each key from deviceProperties and fills the labels and fields of view v; a missing
     * key fails on unboxing, so loadConfig must have filled the map first.
     */
    private void loadSettings(View v) {

        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        bridgeType = (byte) connectionManager.deviceProperties.get("BRIDGE_TYPE");
        ioutType = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutType = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        String inputUnitString = "%FSR";
        scaleLow = (double) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (double) connectionManager.deviceProperties.get("SCALE_HIGH");
        linearization = (byte) connectionManager.deviceProperties.get("LINEARIZATION");
        // The input range comes from the device object, not from the map, and is shown as ± this
        // value in mV.
        inputRangeValue = device.getFullScaleOutput();
        Resources resources = getResources();

        // Current output when ioutType > 0; for example ioutType 2 shows element 2 of the IOUT
        // option array and mA units, while ioutType 0 shows element voutType of the VOUT array and
        // V units.
        if ((ioutType > 0) || ((ioutType > 0) && (voutType < 4))) {

            scaleOutLow = (double) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            scaleOutHigh = (double) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
            // ioutType is used as an array index, so it must be within the length of this resource
            // array.
            String[] options = resources.getStringArray(R.array.uBSP_IOUT_Options);
            ((TextView) v.findViewById(R.id.OutputRange)).setText(options[ioutType]);

        } else {

            scaleOutLow = (double) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            scaleOutHigh = (double) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
            String[] options = resources.getStringArray(R.array.uBSP_VOUT_Options);
            ((TextView) v.findViewById(R.id.OutputRange)).setText(options[voutType]);
        }

        // Only input type 0 changes the unit: bridgeType 0 gives mV and any other bridgeType gives
        // uStrains; every other input type keeps %FSR.
        if (inputType == 0) {

            if (bridgeType != 0)
                inputUnitString = "uStrains";
            else
                inputUnitString = "mV";
        }

        ((TextView) v.findViewById(R.id.Input_Zero_Unit_Label)).setText(inputUnitString);
        ((TextView) v.findViewById(R.id.Input_Full_Unit_Label)).setText(inputUnitString);

        TextView outputUnitLabel = null;

        // Sets the same unit on the zero and full output labels, using the current-or-voltage test
        // from above.
        for (int i = 0; i < 2; ++i) {

            if (i == 0)
                outputUnitLabel = (TextView) v.findViewById(R.id.Output_Zero_Unit_Label);

            else if (i == 1)
                outputUnitLabel = (TextView) v.findViewById(R.id.Output_Full_Unit_Label);

            if ((ioutType > 0) || ((ioutType > 0) && (voutType < 4))) {

                outputUnitLabel.setText("mA");

            } else {

                outputUnitLabel.setText("V");
            }
        }

        // For example, a full scale value of 2.5 shows as ±2.500 mV, with the decimal separator of
        // the default locale.
        String rangeValue = "±" + String.format(Locale.getDefault(), "%.3f", inputRangeValue);
        rangeValue += " mV";

        ((TextView) v.findViewById(R.id.InputRange)).setText(rangeValue);
        // Values use the default locale, so a German locale shows 1.5 as 1,500; readValue turns
        // the comma back into a dot and reads it as 1.5 again.
        String inputZeroText = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroLabel = (EditText) v.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + inputZeroText);
        String inputFullText = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullLabel = (EditText) v.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + inputFullText);
        String outputZeroText = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroLabel = (EditText) v.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + outputZeroText);
        String outputFullText = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullLabel = (EditText) v.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + outputFullText);

        // Set linearization switch position.
        Switch linearizationSwitch = (Switch) v.findViewById(R.id.EnLinearization);

        // Runs before the switch listener is attached in onCreateView, so the first load does not
        // trigger a write; later loads set the same state and do not fire the listener.
        if (linearization == 1)
            linearizationSwitch.setChecked(true);
        else
            linearizationSwitch.setChecked(false);
    }

    /**
     * Returns 0 for text that is empty or not a number, so a cleared field counts as the value 0.
     */
    private float readValue(EditText data) {

        float num = 0;

        // Replacing ',' with '.' lets Float.valueOf parse values formatted with a comma as decimal
        // separator.
        try {
            num = Float.valueOf(data.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
        }

        return num;
    }

    /**
     * Shows five breakpoints from each list in the map; both lists must hold at least five
     * entries.
     */
    private void loadTable(View view) {

        // Text changes during load must not be stored.
        updatingText = true;
        // Unchecked casts: the map holds plain objects, and the storeTableSettings lists are
        // ArrayLists of Float.
        List ResUserOutput = (ArrayList<Float>) connectionManager.deviceProperties.get("TABLE_USER_OUTPUT");
        List TempUserInput = (ArrayList<Float>) connectionManager.deviceProperties.get("TABLE_USER_INPUT");

        // Load temperature and resistance breakpoints.
        EditText userTemp1 = (EditText) view.findViewById(R.id.Temp_BP1);
        // Each setText fires the text watchers, and updatingText being true keeps them from
        // calling storeTableSettings.
        userTemp1.setText(String.format(Locale.getDefault(), "%.3f", TempUserInput.get(0)));
        EditText userRes1 = (EditText) view.findViewById(R.id.Res_BP1);
        userRes1.setText(String.format(Locale.getDefault(), "%.3f", ResUserOutput.get(0)));

        EditText userTemp2 = (EditText) view.findViewById(R.id.Temp_BP2);
        userTemp2.setText(String.format(Locale.getDefault(), "%.3f", TempUserInput.get(1)));
        EditText userRes2 = (EditText) view.findViewById(R.id.Res_BP2);
        userRes2.setText(String.format(Locale.getDefault(), "%.3f", ResUserOutput.get(1)));

        EditText userTemp3 = (EditText) view.findViewById(R.id.Temp_BP3);
        userTemp3.setText(String.format(Locale.getDefault(), "%.3f", TempUserInput.get(2)));
        EditText userRes3 = (EditText) view.findViewById(R.id.Res_BP3);
        userRes3.setText(String.format(Locale.getDefault(), "%.3f", ResUserOutput.get(2)));

        EditText userTemp4 = (EditText) view.findViewById(R.id.Temp_BP4);
        userTemp4.setText(String.format(Locale.getDefault(), "%.3f", TempUserInput.get(3)));
        EditText userRes4 = (EditText) view.findViewById(R.id.Res_BP4);
        userRes4.setText(String.format(Locale.getDefault(), "%.3f", ResUserOutput.get(3)));

        EditText userTemp5 = (EditText) view.findViewById(R.id.Temp_BP5);
        userTemp5.setText(String.format(Locale.getDefault(), "%.3f", TempUserInput.get(4)));
        EditText userRes5 = (EditText) view.findViewById(R.id.Res_BP5);
        userRes5.setText(String.format(Locale.getDefault(), "%.3f", ResUserOutput.get(4)));

        // Re-enables storing table edits; loadTable always leaves updatingText false, even when it
        // runs inside onCreateView.
        updatingText = false;
    }

    /**
     * Status text goes out as a broadcast with the STATUS extra instead of being shown by this
     * fragment.
     */
    private void broadcastStatus(String message) {

        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Attached to each of the ten table fields, so each keystroke there rebuilds and stores both
     * table lists.
     */
    private void watchTextChanges(final EditText data) {

        data.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged acts; the other two callbacks are required by TextWatcher.
            public void afterTextChanged(Editable s) {

                // Don't do anything if this text change is caused by screen refresh.
                if (!updatingText)
                    storeTableSettings();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    // Clamps the value to the given range and, unless suppressed, writes the configuration
    // to the device when the field loses focus.
    private void bindFocusListener(final EditText data, final double min, final double max) {

        // setOnFocusChangeListener replaces any earlier listener, so calling bindFocusListeners
        // again after each reload does not stack listeners.
        data.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    // Clamps only in the shown text; for example, with limits of -3.0 and 3.0 an
                    // entry of 5 becomes 3.0, and storeScaleSettings then reads back 3.0.
                    double inputValue = readValue(data);

                    // Restrict edit text value.
                    if (inputValue < min)
                        data.setText(Double.toString(min));

                    if (inputValue > max)
                        data.setText(Double.toString(max));

                    // Stores the scale values even when focusSuppressed is set, so
                    // clearFocusQuietly(true) still saves edits without writing them.
                    storeScaleSettings();

                    // Write only when not suppressed, a device is named and demo mode is off.
                    if (!focusSuppressed && (connectionManager.deviceProperties.get("DEVICE_NAME") != null) && (connectionManager.deviceProperties.get("DEMO_MODE") == null)) {

                        if (device.writeConfig()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }

                    // While paused the view may be going away, so the reload and the rebinding of
                    // the limits are skipped.
                    if (!paused) {
                        loadSettings(getView());
                        bindFocusListeners(getView());
                    }
                }
            }
        });
    }

    /**
     * Only the input zero and full fields get range checks; the output fields have no focus
     * listener.
     */
    private void bindFocusListeners(View view) {

        // The input range is symmetrical: the low limit is the high limit multiplied by -1.
        double highLimit = device.getOverrangeLimit();
        // For example, an overrange limit of 3.2 gives the range -3.2 to 3.2 for both input
        // fields.
        double lowLimit = (highLimit * -1.0);

        bindFocusListener((EditText) view.findViewById(R.id.Input_Zero_Label), lowLimit, highLimit);
        bindFocusListener((EditText) view.findViewById(R.id.Input_Full_Label), lowLimit, highLimit);
    }

    /**
     * Needs connectionManager from onCreate, which runs before this method, and builds the view
     * state only when a device name is present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment view.
        final View root = inflater.inflate(R.layout.fragment_tt351_scaling, container, false);
        // Without a device name the fields stay empty here, and onResume then navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            loadSettings(root);
            loadTable(root);

            // Bind the range checks of the input fields.
            bindFocusListeners(root);
        }

        // Suppress storing of table text changes until resumed.
        updatingText = true;

        // Stores the view's switch in the field; the switch inside loadSettings is a separate
        // local variable bound to the same view ID.
        linearizationSwitch = (Switch) root.findViewById(R.id.EnLinearization);

        // Each toggle stores 1 or 0 under LINEARIZATION and writes the configuration right away.
        linearizationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    linearization = 1;
                    connectionManager.deviceProperties.put("LINEARIZATION", linearization);

                } else {

                    linearization = 0;
                    connectionManager.deviceProperties.put("LINEARIZATION", linearization);
                }

                // The write result is not checked here, so no status is broadcast for a toggle.
                device.writeConfig();

                if (!paused)
                    loadSettings(getView());
            }
        });

        // Reloads the table from the device, then shows the map's lists; loadTable keeps
        // updatingText set so the shown values are not stored back.
        root.findViewById(R.id.Read_Table).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                device.loadTables();
                loadTable(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // The button is disabled for the whole write and enabled again only in onWriteFinished.
        root.findViewById(R.id.Write_Table).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disable button while the table is written to the unit.
                root.findViewById(R.id.Write_Table).setEnabled(false);
                // The write runs on a background thread through AsyncTask, so the UI thread is not
                // blocked by device I/O.
                new WriteTableTask().execute();

            }
        });

        // Also rebinds the focus listeners, because the overrange limit may change with the new
        // configuration.
        root.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This one refreshes the scale fields, not the table.
                device.loadConfig();
                loadSettings(root);
                bindFocusListeners(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // Clearing focus with suppression first stores any pending input edit without a write, so
        // the single write below includes it.
        root.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing focus makes the focused input field's listener run, which stores its
                // value while focusSuppressed is true.
                clearFocusQuietly(true);

                if (device.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

            // Watchers are added after the first loadTable, so that load cannot trigger
            // storeTableSettings through them.
            watchTextChanges((EditText) root.findViewById(R.id.Res_BP1));
            watchTextChanges((EditText) root.findViewById(R.id.Temp_BP1));
            watchTextChanges((EditText) root.findViewById(R.id.Res_BP2));
            watchTextChanges((EditText) root.findViewById(R.id.Temp_BP2));
            watchTextChanges((EditText) root.findViewById(R.id.Res_BP3));
            watchTextChanges((EditText) root.findViewById(R.id.Temp_BP3));
            watchTextChanges((EditText) root.findViewById(R.id.Res_BP4));
            watchTextChanges((EditText) root.findViewById(R.id.Temp_BP4));
            watchTextChanges((EditText) root.findViewById(R.id.Res_BP5));
            watchTextChanges((EditText) root.findViewById(R.id.Temp_BP5));

        return root;
    }

    /**
     * Writes the configuration after a RESULT_OK from any started activity; the request code is
     * not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only act on a successful result.
        if (resultCode == Activity.RESULT_OK) {

            // Write the configuration to the device.
            if (device.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * Keeps the host activity for WriteTableTask, which gets its FragmentManager when the task is
     * created.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        host = (FragmentActivity) activity;
    }

    /**
     * Runs after onAttach and before onCreateView, so connectionManager is set before the view
     * code uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity().getApplication();

        // The INITIALIZED flag lives in the application's map, so loadConfig runs only once while
        // the flag stays there, however often the fragment is recreated.
        if (!isAppInitialized()) {
            device.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    /**
     * The window token comes from the fragment's view, which exists by the time this callback
     * runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Called when the tab's visibility changes; the isResumed check means getView is only used
     * while the fragment is resumed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        /* If the fragment becomes invisible then clear the focus.
        * Prevents spurious updates when the tab is switched.
        */
        if (isResumed() && !isVisibleToUser) {
            // With false, a focused input field that loses focus here stores its value and may
            // write the configuration if a device is named and demo mode is off.
            clearFocusQuietly(false);
        }
    }

    /**
     * clearFocus calls the focus listener before returning, so focusSuppressed is set only for
     * those listener calls and reset right after.
     */
    private void clearFocusQuietly(boolean suppressed) {
        // Find the edit text view.
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);

        // Suppress all of the onFocusChange events generated by the following.
        focusSuppressed = suppressed;

        // Clear the focus from the edit text views.
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();

        // Allow the focus change listeners to work.
        focusSuppressed = false;
    }

    /**
     * Runs after onCreateView, so this refresh fills the fields again and rebinds limits each time
     * the fragment returns.
     */
    @Override
    public void onResume() {

        super.onResume();
        // Clearing paused lets the focus and switch listeners reload the screen after their
        // writes.
        paused = false;

        // Allow table text changes to be stored.
        updatingText = false;

        // No device is connected.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // With no device name the fragment leaves to the parent activity instead of reading
            // map keys that may be missing.
            NavUtils.navigateUpFromSameTask(getActivity());

        } else {

            /* Refresh interface while suppressing configuration writes from focus changes;
            *  focus changes are allowed again afterwards.
            */
            focusSuppressed = true;
            // Setting text may move focus and fire listeners; focusSuppressed keeps those from
            // writing during this refresh.
            loadSettings(getView());
            bindFocusListeners(getView());
            loadTable(getView());
            focusSuppressed = false;
        }
    }

    /**
     * Sets the static paused flag so listeners that fire while the fragment is leaving do not
     * reload views.
     */
    @Override
    public void onPause() {

        super.onPause();
        paused = true;
    }

    /**
     * Writes the user table in the background behind a busy dialog that cannot be cancelled, then
     * reports the result as a status broadcast.
     */
    private class WriteTableTask extends AsyncTask<Void, Void, Void> {

        BusyDialog dialog;
        /**
         * Read when the task is created, so host must already be set by onAttach.
         */
        FragmentManager fm = host.getFragmentManager();

        @Override
        protected void onPreExecute() {

            // After write is initiated, block UI until complete.
            dialog = new BusyDialog();
            dialog.setCancelable(false);
            // Shown on the UI thread before doInBackground starts, blocking input until
            // onWriteFinished dismisses it.
            dialog.show(fm, "dialogBusy");
        }

        /**
         * Runs on the background thread; the result goes through the writeSucceeded field instead
         * of the task's result value.
         */
        protected Void writeTable(Void... params) {
            writeSucceeded = device.writeTables();
            return null;
        }

        /**
         * Runs on the UI thread from onPostExecute; dismissAllowingStateLoss lets the dialog close
         * even after the activity's state has been saved.
         */
        protected void onWriteFinished(Void input) {

            dialog.dismissAllowingStateLoss();

            // The fragment may have lost its view or host while the write ran.
            View view = getView();
            // Returns before touching views or resources, so the button is not re-enabled and no
            // status is broadcast in this case.
            if (view == null || getActivity() == null)
                return;

            view.findViewById(R.id.Write_Table).setEnabled(true);

            if (writeSucceeded) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }

        /**
         * AsyncTask calls this on a worker thread; it only forwards to writeTable.
         */
        @Override
        protected Void doInBackground(Void... params) { return writeTable(params); }

        /**
         * Called on the UI thread after doInBackground returns, so the views can be changed safely
         * in onWriteFinished.
         */
        @Override
        protected void onPostExecute(Void input) {
            onWriteFinished(input);
        }
    }
}

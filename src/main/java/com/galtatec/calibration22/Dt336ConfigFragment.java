/*
 * Shows and edits a two-channel device configuration held in the deviceProperties map of the
 * application's ConnectionManager, and reads or writes it through a static ChannelConfig with
 * loadConfig and writeConfig. Option buttons open ActivityCustomList with request codes 0 to 8.
 * onActivityResult stores the returned index, resets the related scales for type and range
 * choices, redraws the screen and writes the configuration. Each of the eight scale fields gets a
 * focus-loss listener from applyRangeLimits that clamps its value to the chosen range widened by
 * 10 percent, copies every field into the map through saveScales and may write to the board.
 * applyRangeLimits reads the type fields, so refreshViews or a result branch must load them before
 * it runs. The static flags refreshing and paused let callers suppress the board write or the
 * redraw that a focus change would otherwise trigger.
 */
package com.galtatec.calibration22;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Lifecycle order matters: onCreate sets connectionManager before onCreateView and onResume use
 * it, and every method that calls getView() needs the root view to exist.
 */
public class Dt336ConfigFragment extends Fragment {

    /**
     * The Application object cast to ConnectionManager. Its deviceProperties map is the only store
     * this screen reads from and writes to, and it is shared with the rest of the app.
     */
    private ConnectionManager connectionManager;
    /**
     * Handles to the eight scale fields. saveScales, clearFieldFocus and refreshViews each look
     * them up again before use, so they are always current for the view in hand.
     */
    private EditText inputZeroLabel, inputFullLabel, outputZeroLabel, outputFullLabel;
    private EditText inputZeroLabel2, inputFullLabel2, outputZeroLabel2, outputFullLabel2;
    /**
     * Static, so every instance of this fragment shares one ChannelConfig. The boolean returned by
     * writeConfig picks the success or failure status message.
     */
    private static final ChannelConfig configurator = new ChannelConfig();
    /**
     * Scratch array refilled from a different string-array resource before each group of labels,
     * so it only holds the expected array right after the getStringArray call that filled it.
     */
    private String[] optionLabels;
    /**
     * Static flags shared by all instances. paused is true from onPause until onResume and stops
     * focus listeners from redrawing. refreshing is true only while a caller wants focus changes
     * to store scales without writing to the board.
     */
    private static boolean paused = false, refreshing = false;
    /**
     * Option indices copied from deviceProperties. refreshViews uses each one directly as an index
     * into a string-array resource, so each must be below that array's length.
     */
    private byte opMode, inputType, filterLevel, inputType2, filterLevel2;
    /**
     * Output range indices per channel. A channel uses its current range when the iOut value is
     * above zero and its voltage range otherwise. A voltage value of 4 means no voltage range.
     */
    private byte iOutType, vOutType, iOutType2, vOutType2;
    /**
     * Input scale end points per channel, as shown in the zero and full fields.
     */
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    /**
     * Output scale end points. saveScales stores them under SCALE_OUT_* and also under the IOUT or
     * VOUT keys of whichever output kind the channel uses.
     */
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;

    /**
     * Copies the text of all eight scale fields into the float fields and into deviceProperties.
     * Channel-2 fields are read even when hidden, since a view with visibility GONE keeps its
     * text. getView() is dereferenced directly, so this needs a created view.
     */
    private void saveScales() {
        // Read scales from textview labels
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        // Every field goes through readFloat, so an empty or unparsable entry is stored as 0, and
        // a comma decimal such as 2,50 is stored as 2.5.
        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);
        scaleOutLow = readFloat(outputZeroLabel);
        scaleOutHigh = readFloat(outputFullLabel);
        scaleOutLow2 = readFloat(outputZeroLabel2);
        scaleOutHigh2 = readFloat(outputFullLabel2);

        // Each float is autoboxed into the map, which is why refreshViews can later read it back
        // with a (float) cast.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // Save current or voltage channel 1 scale
        if ((iOutType > 0) || ((iOutType > 0) && (vOutType < 4))) {
            // Reached exactly when iOutType is above zero, because the condition's second clause
            // also requires that. So current ranges 1 and 2 file the output scale under the
            // current keys, and iOutType 0 files it under the voltage keys whatever vOutType
            // holds.
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }
        // Save current or voltage channel 2 scale
        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            // Same selection for channel 2, driven only by whether iOutType2 is above zero.
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
        }
    }

    /**
     * Also assigns connectionManager as a side effect. The INITIALIZED key is set in onCreate
     * after the first loadConfig, and because the map belongs to the Application it stays set for
     * later instances.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return (connectionManager.deviceProperties.get("INITIALIZED") != null);
    }

    /**
     * Turns each comma into a dot before parsing, so text that refreshViews wrote under a
     * comma-decimal locale reads back correctly: "-2,50" becomes -2.5. Text that still fails to
     * parse, including an empty field, gives 0.
     */
    private float readFloat(EditText inputLabel) {
        float val = 0;
        try { // Work around, saves "" to "0" replacing empty textview.
            val = Float.valueOf(inputLabel.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            val = 0f;
        }
        return val;
    }

    // Fill labels on screen with values from connectionManager
    private void refreshViews(View rootView) {
        // Read configuration options from connectionManager
        this.opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        // Each cast unboxes an Object from the map, so every key read here must hold a Byte or a
        // Float of the matching kind. The type fields must be set before any of the index lookups
        // and visibility tests below.
        this.inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        this.filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        this.inputType2 = (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        this.filterLevel2 = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL2");
        this.iOutType = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        this.vOutType = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        this.iOutType2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        this.vOutType2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        this.scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        this.scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        this.scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        this.scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        // Show second input type selection only in op mode 0
        RelativeLayout secondCfg= (RelativeLayout) rootView.findViewById(R.id.Input2_Type_Button);
        View thickLine1 = rootView.findViewById(R.id.ThickLine1);
        // Across this method, op mode 0 shows every channel-2 control. Mode 1 hides every
        // channel-2 control and the second separator. Mode 2 hides only the second input type,
        // filter and header, and keeps channel-2 scales and outputs visible.
        if (this.opMode == 0) {
            secondCfg.setVisibility(RelativeLayout.VISIBLE);
            thickLine1.setVisibility(View.VISIBLE);
        } else {
            secondCfg.setVisibility(RelativeLayout.GONE);
            thickLine1.setVisibility(View.GONE);
        }

        // Hide second separator line in op mode 1
        View thickLine2 = rootView.findViewById(R.id.ThickLine2);
        if (this.opMode == 1) {
            thickLine2.setVisibility(View.GONE);
        } else {
            thickLine2.setVisibility(View.VISIBLE);
        }

        // Show second filter selection only in op mode 0
        RelativeLayout secondFlt = (RelativeLayout) rootView.findViewById(R.id.Input2_Filter_Button);
        if (this.opMode == 0) {
            secondFlt.setVisibility(RelativeLayout.VISIBLE);
        } else {
            secondFlt.setVisibility(RelativeLayout.GONE);
        }

        // Hide second current output range selection in op mode 1
        RelativeLayout iout2Button = (RelativeLayout) rootView.findViewById(R.id.iOUT2_Range_Button);
        if (this.opMode == 1) {
            iout2Button.setVisibility(RelativeLayout.GONE);
        } else {
            iout2Button.setVisibility(RelativeLayout.VISIBLE);
        }

        // Hide second voltage output range selection in op mode 1
        RelativeLayout vout2Button = (RelativeLayout) rootView.findViewById(R.id.vOUT2_Range_Button);
        if (this.opMode == 1) {
            vout2Button.setVisibility(RelativeLayout.GONE);
        } else {
            vout2Button.setVisibility(RelativeLayout.VISIBLE);
        }

        // Load current or voltage channel 1 output scale
        if ((iOutType > 0) || ((iOutType > 0) && (vOutType < 4))) {
            // The output scales are loaded from whichever output kind is active, matching the
            // branch in saveScales. A channel that switches kind therefore shows the values last
            // stored for the new kind.
            this.scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            this.scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            this.scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            this.scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }
        // Load current or voltage channel 2 output scale
        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            // Channel 2 picks its keys the same way, from iOutType2 alone.
            this.scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            this.scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            this.scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            this.scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        // Get resources to populate strings arrays
        Resources rsc = getResources();

        // Show input 2 header only in op mode 0
        TextView header2 = (TextView) rootView.findViewById(R.id.HeaderInput2Options);
        // The input-2 header goes with the input-2 type and filter buttons, so all three show only
        // in op mode 0.
        if (this.opMode == 0) {
            header2.setVisibility(TextView.VISIBLE);
        } else {
            header2.setVisibility(TextView.GONE);
        }

        // Hide channel 2 output header in op mode 1
        TextView header4 = (TextView) rootView.findViewById(R.id.HeaderCh2OutputOptions);
        if (this.opMode == 1) {
            header4.setVisibility(TextView.GONE);
        } else {
            header4.setVisibility(TextView.VISIBLE);
        }

        // Set up input options
        optionLabels = rsc.getStringArray(R.array.Input_Type_TTx37);

        // Show selected input types
        TextView topLabel = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        // A stored type outside the array's bounds throws here, so the indices kept in
        // deviceProperties must match the entries of these resource arrays.
        topLabel.setText(optionLabels[this.inputType]);
        topLabel = (TextView) rootView.findViewById(R.id.Input2_Type_TextView);
        topLabel.setText(optionLabels[this.inputType2]);

        // Set up filter options
        optionLabels = rsc.getStringArray(R.array.Input_Filt_SP23x);
        topLabel = (TextView) rootView.findViewById(R.id.Input_Filter_TextView);
        // The filter array is indexed the same way for both channels. Filter levels never change
        // scales or limits.
        topLabel.setText(optionLabels[this.filterLevel]);
        topLabel = (TextView) rootView.findViewById(R.id.Input2_Filter_TextView);
        topLabel.setText(optionLabels[this.filterLevel2]);

        // Set up current Output options
        optionLabels = rsc.getStringArray(R.array.uBSP_IOUT_Options);
        topLabel = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
        // Current and voltage range arrays are reloaded for channel 2 below, so both channels show
        // labels from the same lists.
        topLabel.setText(optionLabels[this.iOutType]);

        // Set up Output options
        optionLabels = rsc.getStringArray(R.array.uBSP_VOUT_Options);
        topLabel = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
        topLabel.setText(optionLabels[this.vOutType]);

        // Set up current Output options
        optionLabels = rsc.getStringArray(R.array.uBSP_IOUT_Options);
        topLabel = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
        topLabel.setText(optionLabels[this.iOutType2]);

        // Set up Output options
        optionLabels = rsc.getStringArray(R.array.uBSP_VOUT_Options);
        topLabel = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
        topLabel.setText(optionLabels[this.vOutType2]);

        // Show current Operation mode
        optionLabels = rsc.getStringArray(R.array.OpMode_DT);
        TextView opModeTV = (TextView) rootView.findViewById(R.id.OpMode_TextView);
        // The op mode index picks its label from the OpMode_DT array, which is the same array the
        // op mode button lists.
        opModeTV.setText(optionLabels[this.opMode]);

        // Read voltage units
        optionLabels = rsc.getStringArray(R.array.Poll_Units_TTx37);

        // Update input units ch1
        for(byte i=0; i<2; i++) {
            // Each pass first picks the zero or full label and then sets its text. Both input ends
            // show the first entry of the units array whatever input type is selected.
            if (i == 0) {
                topLabel = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                topLabel = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            }
            topLabel.setText(optionLabels[0]);
        }

        // Update input units ch2
        for(byte i=0; i<2; i++) {
            if (i == 0) {
                topLabel = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1) {
                topLabel = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);
            }
            // Hidden in op mode 1 and refilled in any other mode, so switching back from mode 1
            // brings the units back with current text.
            if (this.opMode == 1) {
                topLabel.setVisibility(TextView.GONE);
            } else {
                topLabel.setVisibility(TextView.VISIBLE);
                topLabel.setText(optionLabels[0]);
            }

        }

        // Update output units ch1
        for(byte i=0; i<2; i++) {
            if (i == 0) {
                topLabel = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                topLabel = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
            }
            // Update current or voltage output channel 1 scale
            if ((this.iOutType > 0) || ((this.iOutType > 0) && (this.vOutType < 4))) {
                // Both ends of channel 1 show mA when its current range is active and V otherwise,
                // which matches the keys the scales were loaded from.
                topLabel.setText("mA");
            } else {
                topLabel.setText("V");
            }
        }

        // Update output units ch2
        for(byte i=0; i<2; i++) {
            if (i == 0) {
                topLabel = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                topLabel = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);
            }

            // Visibility is set before the unit text, so labels hidden in op mode 1 still get
            // their text updated.
            if (this.opMode == 1) {
                topLabel.setVisibility(TextView.GONE);
            } else {
                topLabel.setVisibility(TextView.VISIBLE);
            }
            // Update current or voltage output channel 2 scale
            if ((this.iOutType2 > 0) || ((this.iOutType2 > 0) && (this.vOutType2 < 4))) {
                topLabel.setText("mA");
            } else {
                topLabel.setText("V");
            }
        }

        // Update labels with values in textview
        String newText = String.format(Locale.getDefault(), "%.2f", this.scaleLow);
        // Values are shown with two decimals in the device locale, for example 12.5 as 12.50, or
        // as 12,50 under a comma-decimal locale. readFloat accepts both forms when the field is
        // read back. setText does not change focus, so no validator fires here.
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + newText);
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleLow2);
        inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + newText);
        if (this.opMode == 1) {
            inputZeroLabel2.setVisibility(EditText.GONE);
        } else {
            inputZeroLabel2.setVisibility(EditText.VISIBLE);
        }
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + newText);
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleHigh2);
        inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + newText);
        if (this.opMode == 1) {
            inputFullLabel2.setVisibility(EditText.GONE);
        } else {
            inputFullLabel2.setVisibility(EditText.VISIBLE);
        }
        // Update labels with values in textview
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleOutLow);
        outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + newText);
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleOutHigh);
        outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + newText);
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleOutLow2);
        outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + newText);
        if (this.opMode == 1) {
            outputZeroLabel2.setVisibility(EditText.GONE);
        } else {
            outputZeroLabel2.setVisibility(EditText.VISIBLE);
        }
        newText = String.format(Locale.getDefault(), "%.2f", this.scaleOutHigh2);
        outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + newText);
        if (this.opMode == 1) {
            outputFullLabel2.setVisibility(EditText.GONE);
        } else {
            outputFullLabel2.setVisibility(EditText.VISIBLE);
        }

        // Hide ch2 labels in op mode 1
        for(byte i=0; i<5; i++) {
            // One loop handles five channel-2 labels: the index picks the label and the shared
            // test below sets its visibility.
            if (i == 0) {
                topLabel = (TextView) rootView.findViewById(R.id.Zero_Unit_Equals2);
            } else if (i == 1) {
                topLabel = (TextView) rootView.findViewById(R.id.Full_Unit_Equals2);
            } else if (i == 2) {
                topLabel = (TextView) rootView.findViewById(R.id.OutCh2IO_Label);
            }  else if (i == 3) {
                topLabel = (TextView) rootView.findViewById(R.id.In2_IO_Label);
            }  else if (i == 4) {
                topLabel = (TextView) rootView.findViewById(R.id.Out2_IO_Label);
            }

            if (this.opMode == 1) {
                topLabel.setVisibility(TextView.GONE);
            }
            else {
                topLabel.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Gives one scale field a focus-loss listener that clamps, stores, writes and redraws. A view
     * holds only one focus listener, so each call replaces the previous one. The limits are fixed
     * when the listener is attached, so applyRangeLimits must run again whenever a type changes.
     */
    private void attachRangeValidator(final EditText input, final float lowLim, final float hiLim) {
        final float maxVal = hiLim;
        final float minVal = lowLim;
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus is handled. Gaining focus leaves everything as it is.
                if (!hasFocus) {
                    // Reads number from label
                    float curVal = readFloat(input);
                    // Enforce range limits on input
                    if (curVal < minVal) {
                        // Clamped text is written with Float.toString. For example, 13 typed into
                        // a field limited to -12..12 becomes "12.0". A value inside the limits
                        // keeps its typed text until refreshViews reformats it.
                        input.setText(Float.toString(minVal));
                    }
                    if (curVal > maxVal) {
                        input.setText(Float.toString(maxVal));
                    }

                    // Store scales in connectionManager
                    saveScales();
                    // Write to board
                    if (!refreshing) {
                        // saveScales has already run, so the edit reaches deviceProperties even
                        // when refreshing is set. Only the board write is skipped. The write also
                        // needs a DEVICE_NAME entry and no DEMO_MODE entry.
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) {
                                // Write config to board
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }

                    // Refresh views on screen
                    if (!paused) {
                        // The redraw reformats every field, including the one just edited.
                        // Re-attaching the validators replaces this listener with a new one built
                        // from the current type fields.
                        refreshViews(getView());
                        applyRangeLimits(getView());
                    }
                }
            }
        });
    }

    /**
     * Clears focus on all eight fields, with refreshing set to the argument while it does so. A
     * listener that fires during these calls stores the edited value, and it skips the board write
     * when refresh is true. The flag is set to false afterwards, whatever it held before.
     */
    private void clearFieldFocus(boolean refresh) {
        // Look up scale fields
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        // Suppress board writes in onFocusChange while set
        refreshing = refresh;
        // De-focus on fields to force edit present in fields
        inputZeroLabel.clearFocus();
        // Clearing focus on a view that does not have it does nothing, so in practice only the
        // listener of the focused field runs.
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        refreshing = false;
    }

    /**
     * Shared touch handler for the option buttons. It highlights the row while pressed and returns
     * true only for an up event that lands inside the view. On every event it first commits any
     * pending field edit through clearFieldFocus(true). The edit is stored then, but the board
     * write waits for the result handler or the write button.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        boolean clicked = false;
        this.clearFieldFocus(true);
        // getActionMasked strips the pointer index, so a second finger arrives as
        // ACTION_POINTER_DOWN rather than as a combined action code.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // The rect is in parent coordinates while the event is relative to the view, so
                // the view's left and top are added before the test. Moving outside clears the
                // highlight, and moving back in does not restore it.
                Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (!viewRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                // Calculate if finger lifted inside the view
                Rect hitRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // User must lift finger on same button pressed
                if (hitRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    // Example: a view spanning left 10 to right 210 and top 100 to bottom 150 is
                    // lifted at x 150, y 20. That tests the point (160, 120), which lies inside,
                    // so it counts as a click. Rect.contains excludes the right and bottom edges.
                    clicked = true;
                }
                break;
            // A finger lifting while another stays down only ends the highlight; the click comes
            // with the final up.
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                break;
            // A cancelled gesture, for example when a parent view takes over the touch, only
            // clears the highlight and never counts as a click.
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;
        }
        return clicked;
    }

    /**
     * Computes clamp limits from the current type fields and attaches a validator to all eight
     * scale fields. The zero and full fields of a channel share one pair of limits. Each range is
     * widened by 10 percent of its span on both sides: input type 1 (0 to 10) gives -1 to 11, and
     * current range 1 (4 to 20) gives 2.4 to 21.6.
     */
    private void applyRangeLimits(View rootView) {
        // 10 percent limit headroom
        float bufRange = 0.1f;
        float hiLimit, loLimit;

        // Limit input scaling based on input range selected for channel 1
        switch (inputType) {
            case 0: // Bipolar 20V
                loLimit = -10f;
                hiLimit = 10f;
                break;
            case 1: // Unipolar 10V
                loLimit = 0f;
                hiLimit = 10f;
                break;
            case 2: // Bipolar 10V
                loLimit = -5f;
                hiLimit = 5f;
                break;
            case 3: // Unipolar 5V
                loLimit = 0f;
                hiLimit = 5f;
                break;
            case 4: // Bipolar 2V
                loLimit = -1f;
                hiLimit = 1f;
                break;
            case 5: // Unipolar 1V
                loLimit = 0f;
                hiLimit = 1f;
                break;
            // An unlisted channel-1 input type gives 0 to 0. The span is zero, so widening leaves
            // it at 0 to 0 and both input fields clamp to 0.
            default:
                loLimit = 0f;
                hiLimit = 0f;
                break;
        }

        // Update for 10% buffer
        float buffer = bufRange * (hiLimit - loLimit);
        loLimit = loLimit - buffer;
        hiLimit = hiLimit + buffer;

        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), loLimit, hiLimit);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), loLimit, hiLimit);

        // Channel 2 input shares channel 1 limits in op mode 2, else uses its own input type
        if (this.opMode == 2) {
            // Reuses the channel-1 limits, already widened, so in op mode 2 both inputs clamp
            // alike whatever inputType2 holds.
            attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label2), loLimit, hiLimit);
            attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label2), loLimit, hiLimit);
        } else {
            // Channel 2 uses the same table as channel 1, so equal input types give equal limits.
            switch (inputType2) {
                case 0: // Bipolar 20V
                    loLimit = -10f;
                    hiLimit = 10f;
                    break;
                case 1: // Unipolar 10V
                    loLimit = 0f;
                    hiLimit = 10f;
                    break;
                case 2: // Bipolar 10V
                    loLimit = -5f;
                    hiLimit = 5f;
                    break;
                case 3: // Unipolar 5V
                    loLimit = 0f;
                    hiLimit = 5f;
                    break;
                case 4: // Bipolar 2V
                    loLimit = -1f;
                    hiLimit = 1f;
                    break;
                case 5: // Unipolar 1V
                    loLimit = 0f;
                    hiLimit = 1f;
                    break;
            }

            // Update for 10% buffer
            buffer = bufRange * (hiLimit - loLimit);
            loLimit = loLimit - buffer;
            hiLimit = hiLimit + buffer;

            attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label2), loLimit, hiLimit);
            attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label2), loLimit, hiLimit);
        }

        // Limit output scaling based on output range selected for channel 1
        if ((iOutType > 0) || ((iOutType > 0) && (vOutType < 4))) {
            // Only ranges 1 and 2 are listed. This branch runs only when iOutType is above zero,
            // so range 0 never reaches this switch.
            switch (iOutType) {
                case 1: // 4-20 mA
                    loLimit = 4f;
                    hiLimit = 20f;
                    break;
                case 2: // Unipolar 0-20 mA
                    loLimit = 0f;
                    hiLimit = 20f;
                    break;
            }
        } else {
            // Limit output scaling based on Voltage output range selected for channel 1
            switch (vOutType) {
                // The voltage output table is ordered differently from the input table. Index 0 is
                // 0 to 5 here but -10 to 10 for inputs, so input and output indices cannot be
                // swapped.
                case 0: // Unipolar 5V
                    loLimit = 0f;
                    hiLimit = 5f;
                    break;
                case 1: // Unipolar 10V
                    loLimit = 0f;
                    hiLimit = 10f;
                    break;
                case 2: // Bipolar 10V
                    loLimit = -5f;
                    hiLimit = 5f;
                    break;
                case 3: // Bipolar 20V
                    loLimit = -10f;
                    hiLimit = 10f;
                    break;
                // Range 4 has a zero span, so the widened limits stay 0 to 0 and the output fields
                // clamp to 0 whatever is typed.
                case 4: // No voltage output range
                    loLimit = 0f;
                    hiLimit = 0f;
                    break;
            }
        }

        // Update for 10% buffer
        buffer = bufRange * (hiLimit - loLimit);
        loLimit = loLimit - buffer;
        hiLimit = hiLimit + buffer;

        // Example: voltage range 2 (-5 to 5) has a span of 10 and widens by 1, so both channel-1
        // output fields accept -6 to 6.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label), loLimit, hiLimit);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label), loLimit, hiLimit);

        // Limit output scaling based on output range selected for channel 2
        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            // Channel 2 uses the same current and voltage tables, so a channel's limits depend
            // only on its own range indices.
            switch (iOutType2) {
                case 1: // 4-20 mA
                    loLimit = 4f;
                    hiLimit = 20f;
                    break;
                case 2: // Unipolar 0-20 mA
                    loLimit = 0f;
                    hiLimit = 20f;
                    break;
            }
        } else {
            switch (vOutType2) {
                case 0: // Unipolar 5V
                    loLimit = 0f;
                    hiLimit = 5f;
                    break;
                case 1: // Unipolar 10V
                    loLimit = 0f;
                    hiLimit = 10f;
                    break;
                case 2: // Bipolar 10V
                    loLimit = -5f;
                    hiLimit = 5f;
                    break;
                case 3: // Bipolar 20V
                    loLimit = -10f;
                    hiLimit = 10f;
                    break;
                case 4: // No voltage output range
                    loLimit = 0f;
                    hiLimit = 0f;
                    break;
            }
        }

        // Update for 10% buffer
        buffer = bufRange * (hiLimit - loLimit);
        loLimit = loLimit - buffer;
        hiLimit = hiLimit + buffer;

        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label2), loLimit, hiLimit);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label2), loLimit, hiLimit);
    }

    /**
     * Status goes out as a broadcast with action com.galtatec.intent.STATUS and extra STATUS. A
     * receiver must match both names.
     */
    private void broadcastStatus(String statusMessage) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", statusMessage);
        // getActivity() is dereferenced, so a status can only be sent while the fragment is
        // attached to an activity.
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills it only when a device is named, and wires up the buttons. Without
     * a DEVICE_NAME entry the fields keep their layout defaults and get no validators, and
     * onResume then navigates up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // Getting the rootView to set OnTouchListener / OnClickListener
        final View rootView = inflater.inflate(R.layout.fragment_dt336_config, container, false);

        // rootView is passed in explicitly because getView() stays null until this method returns.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            // Refresh views on screen
            this.refreshViews(rootView);
            // Set individual voltage range validators
            this.applyRangeLimits(rootView);
        }

        /* -------------------------------------------
            Setup Touch Listeners
            ----------------------------------------- */
        // onTouch event for opMode select button
        rootView.findViewById(R.id.OpMode_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each option button follows this pattern. On a confirmed click it opens
                // ActivityCustomList with the array to list, the current index and a header. The
                // request code tells onActivityResult which setting to update: 0 input type, 1
                // filter, 2 second input type, 3 second filter, 4 and 5 channel-1 current and
                // voltage range, 6 and 7 the same for channel 2, and 8 op mode.
                if(handleTouchHighlight(v, event)) {
                    // performClick runs the view's own click handling and accessibility event.
                    // Without it those would be bypassed, because this listener consumes every
                    // touch.
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);
                    intent.putExtra("SelectedItem", (int) opMode);
                    intent.putExtra("Header", "Input Type Options");
                    // Starting the list from the fragment routes its result back to this
                    // fragment's onActivityResult with the same request code.
                    startActivityForResult(intent, 8);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
            // Returning true for ACTION_DOWN keeps the rest of the gesture, including the final
            // up, coming to this listener.
            return true;
            }
        });

        // onTouch event for input type select button
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx37);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0. The returned index replaces inputType, and the result
                    // handler resets channel-1 input scales to that range.
                    startActivityForResult(intent, 0);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // onTouch event for filter select button
        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        // onTouch event for second input type select button
        rootView.findViewById(R.id.Input2_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx37);
                    intent.putExtra("SelectedItem", (int) inputType2);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 2);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // onTouch event for second filter select button
        rootView.findViewById(R.id.Input2_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel2);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 3);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 4. Choosing a nonzero current range in the result handler turns off channel
        // 1's voltage range.
        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 5. Choosing any voltage range other than 4 turns off channel 1's current
        // range.
        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request codes 6 and 7 repeat codes 4 and 5 for channel 2. These buttons are hidden in op
        // mode 1.
        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 6);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 7);
                    (getActivity()).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Reloads through loadConfig, then redraws and re-attaches the validators, since the
        // reloaded types may change the limits. The read-success status follows every call.
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configurator.loadConfig();
                refreshViews(rootView);
                applyRangeLimits(rootView);
                // Let user know results
                    broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared with refresh set to true, so a pending field edit is stored
                // first but not written by its listener. The single write happens right below.
                clearFieldFocus(true);
                // Write config to board
                if (configurator.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    /**
     * Handles the index returned by ActivityCustomList for the request codes set in onCreateView.
     * Only RESULT_OK is processed; a cancelled list changes and writes nothing. Each branch stores
     * the new index in its field and in deviceProperties, and range choices also reset the related
     * scales. After any branch the screen is redrawn from deviceProperties and the configuration
     * is written once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Process options if a valid item was selected
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 8) {
                // A missing ReturnSelected extra gives 0, the first option. The int is narrowed to
                // a byte before it is stored.
                this.opMode = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE", this.opMode);
                // Change min max scale limits for different operation mode selection.
                float minScale = this.scaleLow2, maxScale = this.scaleHigh2;
                // The current channel-2 scales serve as the fallback for an inputType2 the switch
                // does not list. In mode 2 only the map gets channel 1's scales. scaleLow2 and
                // scaleHigh2 pick them up when refreshViews reloads them at the end.
                if (this.opMode == 2) {
                    // Op mode 2: second channel inherits the first channel's input scaling.
                    connectionManager.deviceProperties.put("SCALE_LOW2", this.scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", this.scaleHigh);
                } else {
                    // Set second input minimum and maximum scales to default based on selected input type for second measurement.
                    switch (this.inputType2) {
                        // The defaults are the range's own ends, before widening. For example,
                        // inputType2 2 gives -5 to 5, while its validator allows -6 to 6.
                        case 0:
                            minScale = -10;
                            maxScale = 10;
                            break;
                        case 1:
                            minScale = 0;
                            maxScale = 10;
                            break;
                        case 2:
                            minScale = -5;
                            maxScale = 5;
                            break;
                        case 3:
                            minScale = 0;
                            maxScale = 5;
                            break;
                        case 4:
                            minScale = -1;
                            maxScale = 1;
                            break;
                        case 5:
                            minScale = 0;
                            maxScale = 1;
                            break;
                    }

                    // Save low and high scale settings for second channel
                    scaleLow2 = minScale;
                    scaleHigh2 = maxScale;
                    // Update connectionManager with scale settings for second channel
                    connectionManager.deviceProperties.put("SCALE_LOW2", this.scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", this.scaleHigh2);
                }
            }
            if (requestCode == 0) {
                this.inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", this.inputType);
                // Update input scaling limits
                this.applyRangeLimits(getView());

                // Set input minimum and maximum scales to default based on selected input type
                float minScale = this.scaleLow, maxScale = this.scaleHigh;
                // The limits have just been re-attached from the new inputType. The scales below
                // are reset to that range's exact ends, for example 0 and 5 for type 3, which sit
                // inside the widened -0.5 to 5.5. An unlisted type keeps the current scales.
                switch (this.inputType) {
                    case 0:
                        minScale = -10;
                        maxScale = 10;
                        break;
                    case 1:
                        minScale = 0;
                        maxScale = 10;
                        break;
                    case 2:
                        minScale = -5;
                        maxScale = 5;
                        break;
                    case 3:
                        minScale = 0;
                        maxScale = 5;
                        break;
                    case 4:
                        minScale = -1;
                        maxScale = 1;
                        break;
                    case 5:
                        minScale = 0;
                        maxScale = 1;
                        break;
                }
                // Save low and high scale settings for first channel
                scaleLow = minScale;
                scaleHigh = maxScale;
                // Update connectionManager with scale settings for first channel
                connectionManager.deviceProperties.put("SCALE_LOW", this.scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", this.scaleHigh);

                // Second channel takes the same scales in op mode 2
                if (this.opMode == 2) {
                    // Update connectionManager with scale settings for second channel
                    connectionManager.deviceProperties.put("SCALE_LOW2", this.scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", this.scaleHigh);
                }
            }
            if (requestCode == 1) {
                // Filter choices touch no scales or limits. They are only stored, then written
                // with the rest below.
                this.filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", this.filterLevel);
            }
            if (requestCode == 2) {
                this.inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2", this.inputType2);
                // Update input scaling limits
                this.applyRangeLimits(getView());

                // Set second input minimum and maximum scales to default based on selected input type for second measurement.
                float minScale = this.scaleLow2, maxScale = this.scaleHigh2;
                switch (this.inputType2) {
                    case 0:
                        minScale = -10;
                        maxScale = 10;
                        break;
                    case 1:
                        minScale = 0;
                        maxScale = 10;
                        break;
                    case 2:
                        minScale = -5;
                        maxScale = 5;
                        break;
                    case 3:
                        minScale = 0;
                        maxScale = 5;
                        break;
                    case 4:
                        minScale = -1;
                        maxScale = 1;
                        break;
                    case 5:
                        minScale = 0;
                        maxScale = 1;
                        break;
                }
                // Save low and high scale settings for second channel
                scaleLow2 = minScale;
                scaleHigh2 = maxScale;
                // Update connectionManager with scale settings for second channel
                connectionManager.deviceProperties.put("SCALE_LOW2", this.scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", this.scaleHigh2);
            }
            if (requestCode == 3) {
                this.filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2", this.filterLevel2);
            }
            if (requestCode == 4) {
                // The displayed output scales are the starting values, and every index from 0 to 2
                // overwrites them. Range 0 stores 0 and 0, so the channel has no current scaling.
                float minScale = this.scaleOutLow, maxScale = this.scaleOutHigh;
                iOutType = (byte) data.getIntExtra("ReturnSelected", 0);

                // Set current output minimum and maximum scales to default based on selected range
                switch (this.iOutType) {
                    case 0:
                        minScale = 0;
                        maxScale = 0;
                        break;
                    case 1:
                        minScale = 4;
                        maxScale = 20;
                        break;
                    case 2:
                        minScale = 0;
                        maxScale = 20;
                        break;
                }

                // Clear voltage output type if current range is selected
                if (this.iOutType != 0) {
                    // A channel drives either current or voltage. Picking current range 1 sets
                    // vOutType to 4 and zeroes the voltage scales, so refreshViews and saveScales
                    // follow the current keys. Picking range 0 leaves the voltage settings alone,
                    // and since iOutType is then 0 the channel goes back to them.
                    this.vOutType = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", this.vOutType);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", 0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", 0f);
                }

                // Update connectionManager with scale settings for first channel
                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", this.iOutType);
                // Example: range 1 stores 4 and 20 here, and the applyRangeLimits call that
                // follows allows 2.4 to 21.6.
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", minScale);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", maxScale);
                // Update scaling limits
                this.applyRangeLimits(getView());
            }
            if (requestCode == 5) {
                float minScale = this.scaleOutLow, maxScale = this.scaleOutHigh;
                vOutType = (byte) data.getIntExtra("ReturnSelected", 0);

                // Set voltage output minimum and maximum scales to default based on selected range
                switch (this.vOutType) {
                    case 0:
                        minScale = 0;
                        maxScale = 5;
                        break;
                    case 1:
                        minScale = 0;
                        maxScale = 10;
                        break;
                    case 2:
                        minScale = -5;
                        maxScale = 5;
                        break;
                    case 3:
                        minScale = -10;
                        maxScale = 10;
                        break;
                    case 4:
                        minScale = 0;
                        maxScale = 0;
                        break;
                }
                // Clear current output type if voltage range is selected
                if (this.vOutType != 4) {
                    // Example: picking voltage range 1 sets iOutType to 0, stores 0 and 10 as
                    // voltage scales, and gives limits of -1 to 11. Picking 4 keeps the current
                    // range and stores 0 and 0 as voltage scales.
                    this.iOutType = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", this.iOutType);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", 0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", 0f);
                }

                // Update connectionManager with scale settings for first channel
                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", this.vOutType);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", minScale);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", maxScale);
                // Update scaling limits
                this.applyRangeLimits(getView());
            }
            if (requestCode == 6) {
                float minScale = this.scaleOutLow2, maxScale = this.scaleOutHigh2;
                // Same rules as code 4, applied to channel 2's keys and fields.
                iOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                // Set current output minimum and maximum scales to default based on selected range
                switch (this.iOutType2) {
                    case 0:
                        minScale = 0;
                        maxScale = 0;
                        break;
                    case 1:
                        minScale = 4;
                        maxScale = 20;
                        break;
                    case 2:
                        minScale = 0;
                        maxScale = 20;
                        break;
                }

                // Clear voltage output type if current range is selected
                if (this.iOutType2 != 0) {
                    // Turning on a channel-2 current range turns off its voltage range, so
                    // refreshViews shows mA for channel 2.
                    this.vOutType2 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", this.vOutType2);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", 0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", 0f);
                }

                // Update connectionManager with scale settings for second channel
                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", this.iOutType2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", minScale);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", maxScale);
                // Update scaling limits
                this.applyRangeLimits(getView());
            }
            if (requestCode == 7) {
                float minScale = this.scaleOutLow2, maxScale = this.scaleOutHigh2;
                vOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                // Set voltage output minimum and maximum scales to default based on selected range
                switch (this.vOutType2) {
                    case 0:
                        minScale = 0;
                        maxScale = 5;
                        break;
                    case 1:
                        minScale = 0;
                        maxScale = 10;
                        break;
                    case 2:
                        minScale = -5;
                        maxScale = 5;
                        break;
                    case 3:
                        minScale = -10;
                        maxScale = 10;
                        break;
                    case 4:
                        minScale = 0;
                        maxScale = 0;
                        break;
                }
                // Clear current output type if voltage range is selected
                if (this.vOutType2 != 4) {
                    // Any channel-2 voltage range other than 4 turns off the current range and
                    // zeroes its stored scales.
                    this.iOutType2 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", this.iOutType2);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", 0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", 0f);
                }

                // Update connectionManager with scale settings for second channel
                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", this.vOutType2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", minScale);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", maxScale);
                // Update scaling limits
                this.applyRangeLimits(getView());
            }
            // Refresh layout
            this.refreshViews(this.getView());

            // Write new config changes to board
            if (configurator.writeConfig()) {
                // This runs once per accepted choice, including filter changes, after the redraw
                // has reloaded every field from deviceProperties.
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * setHasOptionsMenu(true) asks for options-menu callbacks. Because the INITIALIZED key lives
     * in the application-wide map, loadConfig runs only on the first creation, and later instances
     * and recreations reuse the stored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if(!this.isInitialized()) {
            // Read configuration options from connected board
            configurator.loadConfig();
            // Marked only after loadConfig returns, so the next creation skips the read.
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    /**
     * getView() is set here because onCreateView has returned the root view. Its window token
     * tells the input method manager which window's keyboard to hide.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides keyboard on fragment init
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility hints can arrive before the view exists. The isResumed check limits the
        // de-focus, which uses getView(), to a resumed fragment.
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            // When the fragment becomes hidden, the focused field is de-focused with refresh false.
            // Its edit is then stored and, if a device is named and no demo mode key is set,
            // written to the board.
            if (!isVisibleToUser) {
                this.clearFieldFocus(false);
            }
        }
    }

    /**
     * paused is cleared first so that focus listeners redraw again. With no DEVICE_NAME entry the
     * screen is left by navigating up instead of being filled.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Initialize panel input values
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Set around the rebuild so that a focus change fired during it stores scales without
            // writing to the board. The validators are re-attached because types may have changed
            // while paused.
            refreshing = true;
            // Refresh views on screen
            this.refreshViews(getView());
            // Update scaling limits
            applyRangeLimits(getView());
            refreshing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a focus loss still clamps, stores and may write to the board, but it skips
        // the redraw and the re-attachment of validators.
        paused = true;
    }
}

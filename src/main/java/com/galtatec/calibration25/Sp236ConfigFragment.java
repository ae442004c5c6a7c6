/*
 * Edits the scaling, filter and output-limit settings of a two-channel device, using the
 * application-wide ConnectionManager.deviceProperties map as the single store of values.
 * populateViews copies that map into the widgets, and setupValidators then attaches focus-loss
 * listeners that clamp each edited field. Those listeners save every field back to the map and
 * push it out through the shared ScaleConverter. Limit switches flip bits in the EN_OUT_LIMITS
 * mask, and the input-type and filter pickers return through onActivityResult. The static flags
 * updatingUi and suppressConfigSend decide when listeners may reload the views or send a
 * configuration. populateViews must run before setupValidators, because the validators read the
 * type and limit flags it loads.
 */
package com.galtatec.calibration25;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * One instance serves one layout, but the two static flags below and the static converter are
 * shared by every instance in the process, so toggling them here affects any other live copy of
 * this fragment.
 */
public class Sp236ConfigFragment extends Fragment {

    //Private objects
    private ConnectionManager connectionManager;
    /**
     * Shared converter used for the slope and range calculations and for the
     * readConfiguration/writeConfiguration calls; writeConfiguration's boolean result chooses
     * between the success and failure status messages.
     */
    private static final ScaleConverter scaler = new ScaleConverter();

    //Private properties
    private String[] unitNames;
    /**
     * This and the scale fields below mirror the SCALE_* entries of deviceProperties; they are
     * refreshed by populateViews and saveScaleValues and are not the authoritative copy.
     */
    private float scaleLow;
    private float scaleHigh;
    private float scaleLow2;
    private float scaleHigh2;
    private float scaleOutLow;
    private float scaleOutHigh;
    private float scaleOutLow2;
    private float scaleOutHigh2;
    /**
     * Per-channel output limits mirroring OUT_MIN_1/OUT_MAX_1/OUT_MIN_2/OUT_MAX_2; populateViews
     * overwrites them with 3.7 and 20.7 whenever the 0x10 bit of the mask is set.
     */
    private float outMin1;
    private float outMax1;
    private float outMin2;
    private float outMax2;
    private EditText inputZeroLabel;
    private EditText inputFullLabel;
    private EditText inputZeroLabel2;
    private EditText inputFullLabel2;
    private EditText outputZeroLabel;
    private EditText outputFullLabel;
    private EditText outputZeroLabel2;
    private EditText outputFullLabel2;
    private EditText outMin1Label;
    private EditText outMax1Label;
    private EditText outMin2Label;
    private EditText outMax2Label;
    /**
     * Bit mask read from EN_OUT_LIMITS: 0x01 channel 1 minimum, 0x02 channel 1 maximum, 0x04
     * channel 2 minimum, 0x08 channel 2 maximum, 0x10 the namur switch. It is always written back
     * boxed as Short, because every read casts the map value to Short and any other type would
     * throw ClassCastException.
     */
    private short enabledOutLimits;
    /**
     * Index into the Input_Type_TTx36 string array and selector for every per-type switch in this
     * class; it is stored in the map as a Byte, matching the cast in populateViews.
     */
    private byte inputType;
    /**
     * Index into the Input_Filt_SP23x string array, stored in the map as a Byte.
     */
    private byte filterLevel;
    /**
     * Display bounds for the output-limit fields: the minimums are fixed at 3.5, and the maximums
     * are the absolute channel range capped at 24.
     */
    private float ch1MinAllowed, ch1MaxAllowed, ch2MinAllowed, ch2MaxAllowed;
    private Switch ch1MinLimitSwitch;
    private Switch ch1MaxLimitSwitch;
    private Switch ch2MinLimitSwitch;
    private Switch ch2MaxLimitSwitch;
    private Switch namurSwitch;
    /**
     * These are loaded in populateViews, updated by the switch handlers and read when
     * setupValidators builds the pair validators.
     */
    private boolean ch1MinLimitOn;
    private boolean ch2MinLimitOn;
    private boolean ch1MaxLimitOn;
    private boolean ch2MaxLimitOn;
    /**
     * Set while code changes a switch itself, so checked-change and focus listeners fired by that
     * change skip reloading the views; onPause also raises it and onResume clears it.
     */
    private static boolean updatingUi = false;
    /**
     * Set while focus is cleared or views are reloaded without sending; validators then still save
     * to the map but skip writeConfiguration.
     */
    private static boolean suppressConfigSend = false;

    /**
     * Returns whether the one-time device read has already happened, judged only by whether an
     * INITIALIZED entry exists in the shared map. It also (re)assigns connectionManager as a side
     * effect.
     */
    private boolean isInitialized() {
        //Check if static properties have been initialized
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Derives the channel 1 upper output bound from the stored channel 1 scale pair. If any of the
     * four keys is missing and get yields null, unboxing the Float throws NullPointerException.
     */
    private float computeCh1Range()
    {
        float high1 = ((Float) connectionManager.deviceProperties.get("SCALE_HIGH"));
        float low1 = ((Float) connectionManager.deviceProperties.get("SCALE_LOW"));
        float outHigh1 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH"));
        float outLow1 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW"));
        float slope1 = scaler.computeSlope(high1,
                low1, outHigh1,outLow1);
        float range;
        // Types 0 to 2 share one scaler call, type 3 uses the alternate current call, 4 the angle
        // call and 5 and 6 the output call, all with channel index 0. An unknown type falls back
        // to 20.
        switch (this.inputType) {
            case 0:
                range = (float) scaler.getScaledCurrent(0,
                        slope1);
                break;
            case 1:
                range = (float) scaler.getScaledCurrent(0,
                        slope1);
                break;
            case 2:
                range = (float) scaler.getScaledCurrent(0,
                        slope1);
                break;
            case 3:
                range = (float) scaler.getScaledCurrentAlt(0,
                        slope1);
                break;
            case 4:
                range = (float) scaler.getScaledAngle(0,
                        slope1);
                break;
            case 5:
                range = (float) scaler.getScaledOutput(0,
                        slope1);
                break;
            case 6:
                range = (float) scaler.getScaledOutput(0,
                        slope1);
                break;
            default:
                range = 20f;
                break;
        }
        // Caps the result at 24, so a computed 30.5 returns 24.0. A NaN result passes through
        // unchanged because any comparison with NaN is false; populateViews checks for that case.
        return range > 24.0 ? 24.0f : range;
    }
    /**
     * Same derivation as computeCh1Range but from the *2 scale keys and with channel index 1
     * passed to the scaler.
     */
    private float computeCh2Range()
    {
        float high2 = ((Float) connectionManager.deviceProperties.get("SCALE_HIGH2"));
        float low2 = ((Float) connectionManager.deviceProperties.get("SCALE_LOW2"));
        float outHigh2 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2"));
        float outLow2 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2"));

        float slope2 = scaler.computeSlope(high2, low2, outHigh2,outLow2);
        float range;
        switch (this.inputType) {
            case 0:
                range = (float) scaler.getScaledCurrent(1,
                        slope2);
                break;
            case 1:
                range = (float) scaler.getScaledCurrent(1,
                        slope2);
                break;
            case 2:
                range = (float) scaler.getScaledCurrent(1,
                        slope2);
                break;
            case 3:
                range = (float) scaler.getScaledCurrentAlt(1,
                        slope2);
                break;
            case 4:
                range = (float) scaler.getScaledAngle(1,
                        slope2);
                break;
            case 5:
                range = (float) scaler.getScaledOutput(1,
                        slope2);
                break;
            case 6:
                range = (float) scaler.getScaledOutput(1,
                        slope2);
                break;
            default:
                range = 20f;
                break;
        }
        // Same 24 cap as channel 1; NaN again passes through.
        return range > 24.0 ? 24.0f : range;
    }

    /**
     * Parses a field for storage, turning anything unparsable (including an empty field) into 0
     * rather than failing.
     */
    private float readValue(EditText editText) {
        //Check if value in edit text is valid
        float value = 0;
        try {
            // Fields are filled with String.format in the default locale, which may produce a
            // comma decimal separator, so "3,50" is rewritten to "3.50" before parsing and reads
            // as 3.5.
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            //Invalid input reads as zero
        }
        return value;
    }

    /**
     * Reloads every field from deviceProperties and redraws the whole screen: labels, formatted
     * values, allowed ranges, the active input channel and the enabled and checked state of the
     * four limit switches, their fields and the namur switch. It also sets the four ch*LimitOn
     * flags, which setupValidators reads afterwards.
     */
    private void populateViews(View view) {
        //Read static device properties
        inputType = ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"));
        filterLevel = ((Byte) connectionManager.deviceProperties.get("FILTER_LEVEL"));
        scaleLow = ((Float) connectionManager.deviceProperties.get("SCALE_LOW"));
        scaleHigh = ((Float) connectionManager.deviceProperties.get("SCALE_HIGH"));
        scaleLow2 = ((Float) connectionManager.deviceProperties.get("SCALE_LOW2"));
        scaleHigh2 = ((Float) connectionManager.deviceProperties.get("SCALE_HIGH2"));
        scaleOutLow = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW"));
        scaleOutHigh = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH"));
        scaleOutLow2 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2"));
        scaleOutHigh2 = ((Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2"));
        outMin1 = ((Float) connectionManager.deviceProperties.get("OUT_MIN_1"));
        outMax1 = ((Float) connectionManager.deviceProperties.get("OUT_MAX_1"));
        outMin2 = ((Float) connectionManager.deviceProperties.get("OUT_MIN_2"));
        outMax2 = ((Float) connectionManager.deviceProperties.get("OUT_MAX_2"));

        //Get string arrays
        Resources res = getResources();
        //Populate input type
        unitNames = res.getStringArray(R.array.Input_Type_TTx36);
        ((TextView) view.findViewById(R.id.Input_Type_TextView)).setText(unitNames[inputType]);
        //Populate filter level
        unitNames = res.getStringArray(R.array.Input_Filt_SP23x);
        // The filter level likewise indexes its string array directly.
        TextView filterOptionsTextView = ((TextView) view.findViewById(R.id.Input_Filter_TextView));
        filterOptionsTextView.setText(unitNames[filterLevel]);

        //Populate input units
        unitNames = res.getStringArray(R.array.Poll_Units_TTx36);
        //Populate labels
        for (int i = 0; i < 4; i++) {
            TextView unitLabel = null;
            if (i == 0) {
                unitLabel =
                        (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                unitLabel =
                        (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            } else if (i == 2) {
                unitLabel =
                        (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 3) {
                unitLabel =
                        (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            }

            // Types 0 to 4 take the first unit name and types 5 and 6 the second; an unknown type
            // leaves the label text as it was.
            switch (inputType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    unitLabel.setText(unitNames[0]);
                    break;
                case 5:
                case 6:
                    unitLabel.setText(unitNames[1]);
                    break;
                default:
                    break;
            }
        }

        //Populate output unit labels
        ((TextView) view.findViewById(R.id.Output_Zero_Unit_Label)).setText(unitNames[0]);
        ((TextView) view.findViewById(R.id.Output_Full_Unit_Label)).setText(unitNames[0]);

        ((TextView) view.findViewById(R.id.Output_Zero_Unit_Label2)).setText(unitNames[0]);
        TextView outputFullUnitLabel2 = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
        outputFullUnitLabel2.setText(unitNames[0]);

        // Values are shown with two decimals in the default locale, so 4.0 becomes "4.00" (or
        // "4,00"); readValue undoes the comma when the field is read back.
        String scaleLowAsString = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = ((EditText) view.findViewById(R.id.Input_Zero_Label));
        inputZeroLabel.setText("" + scaleLowAsString);
        String scaleLow2AsString = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = ((EditText) view.findViewById(R.id.Input_Zero_Label2));
        inputZeroLabel2.setText("" + scaleLow2AsString);
        String scaleHighAsString = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = ((EditText) view.findViewById(R.id.Input_Full_Label));
        inputFullLabel.setText("" + scaleHighAsString);
        String scaleHigh2AsString = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = ((EditText) view.findViewById(R.id.Input_Full_Label2));
        inputFullLabel2.setText("" + scaleHigh2AsString);
        String scaleOutLowAsString = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = ((EditText) view.findViewById(R.id.Output_Zero_Label));
        outputZeroLabel.setText("" + scaleOutLowAsString);
        String scaleOutHighAsString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = ((EditText) view.findViewById(R.id.Output_Full_Label));
        outputFullLabel.setText("" + scaleOutHighAsString);
        String scaleOutLow2AsString = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = ((EditText) view.findViewById(R.id.Output_Zero_Label2));
        outputZeroLabel2.setText("" + scaleOutLow2AsString);
        String scaleOutHigh2AsString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = ((EditText) view.findViewById(R.id.Output_Full_Label2));
        outputFullLabel2.setText("" + scaleOutHigh2AsString);
        //Populate output limit labels
        String outMin1AsString = String.format(Locale.getDefault(), "%.2f", outMin1);
        outMin1Label = ((EditText) view.findViewById(R.id.Output_Min1_Label));
        outMin1Label.setText("" + outMin1AsString);
        String outMax1AsString = String.format(Locale.getDefault(), "%.2f", outMax1);
        outMax1Label = ((EditText) view.findViewById(R.id.Output_Max1_Label));
        outMax1Label.setText("" + outMax1AsString);
        String outMin2AsString = String.format(Locale.getDefault(), "%.2f", outMin2);
        outMin2Label = ((EditText) view.findViewById(R.id.Output_Min2_Label));
        outMin2Label.setText("" + outMin2AsString);
        String outMax2AsString = String.format(Locale.getDefault(), "%.2f", outMax2);
        outMax2Label = ((EditText) view.findViewById(R.id.Output_Max2_Label));
        outMax2Label.setText("" + outMax2AsString);

        //Populate allowed output range
        TextView ch1MinAllowedText = (TextView) view.findViewById(R.id.Ch1MinAllowed);
        TextView ch1MaxAllowedText = (TextView) view.findViewById(R.id.Ch1MaxAllowed);
        TextView ch2MinAllowedText = (TextView) view.findViewById(R.id.Ch2MinAllowed);
        TextView ch2MaxAllowedText = (TextView) view.findViewById(R.id.Ch2MaxAllowed);
        // get sp236 min and max with respect to input
        ch1MinAllowed = 3.5f;
        // The upper bound is the magnitude of the computed range, capped at 24; the lower bound is
        // fixed at 3.5.
        ch1MaxAllowed = Math.min(24.0f, Math.abs(computeCh1Range()));
        ch2MinAllowed = 3.5f;
        ch2MaxAllowed = Math.min(24.0f, Math.abs(computeCh2Range()));
        String ch1MinAllowedAsString = String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String ch1MaxAllowedAsString = "";
        // Math.min returns NaN when the range is NaN, so the maximum text is left empty instead of
        // showing "NaN".
        if(!Float.isNaN(ch1MaxAllowed))
            ch1MaxAllowedAsString = String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed);
        ch1MinAllowedText.setText(ch1MinAllowedAsString);
        ch1MaxAllowedText.setText(ch1MaxAllowedAsString);
        String ch2MinAllowedAsString = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String ch2MaxAllowedAsString = "";
        if(!Float.isNaN(ch2MaxAllowed))
            ch2MaxAllowedAsString = String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed);
        ch2MinAllowedText.setText(ch2MinAllowedAsString);
        ch2MaxAllowedText.setText(ch2MaxAllowedAsString);


        TextView inputChannelText = (TextView)view.findViewById(R.id.ActiveInputCh);
        String Ch1inputText = res.getString(R.string.ScalingInput1);
        String Ch2inputText = res.getString(R.string.ScalingInput2);

        // Types 0 to 4 show the first scaling-input caption and types 5 and 6 the second; other
        // values leave the text untouched.
        switch (inputType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                inputChannelText.setText(Ch1inputText );
                break;
            case 5:
            case 6:
                inputChannelText.setText(Ch2inputText);
                break;
            default:
                break;
        }

        enabledOutLimits = ((Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS"));
        // Each switch flag is true only when its own bit is set; for example, a mask of 0x05 turns
        // on channel 1 minimum and channel 2 minimum only.
        ch1MinLimitOn = (enabledOutLimits & 0x01) == 0x01;
        ch1MaxLimitOn = (enabledOutLimits & 0x02) == 0x02;
        ch2MinLimitOn = (enabledOutLimits & 0x04) == 0x04;
        ch2MaxLimitOn = (enabledOutLimits & 0x08) == 0x08;
        Switch limitSwitch = (Switch) view.findViewById(R.id.SetNamur_Check);
        // With the namur bit set, the limits are forced to 3.7/20.7, written back to the map and
        // every limit switch and field is disabled; otherwise all of them are enabled before the
        // per-switch checks below narrow that.
        if ((enabledOutLimits & 0x10) == 16) {
            // get namur
            updatingUi = true;
            limitSwitch.setChecked(true);
            updatingUi = false;
            //set up ch with namur output limits
            outMin1 = (float) 3.7;
            outMax1 = (float) 20.7;
            outMin2 = (float) 3.7;
            outMax2 = (float) 20.7;
            //Populate output limit labels
            String outMin1AsString2 = String.format(Locale.getDefault(), "%.2f", outMin1);
            outMin1Label = ((EditText) view.findViewById(R.id.Output_Min1_Label));
            outMin1Label.setText("" + outMin1AsString2);
            String outMax1AsString2 = String.format(Locale.getDefault(), "%.2f", outMax1);
            outMax1Label = ((EditText) view.findViewById(R.id.Output_Max1_Label));
            outMax1Label.setText("" + outMax1AsString2);
            String outMin2AsString2 = String.format(Locale.getDefault(), "%.2f", outMin2);
            outMin2Label = ((EditText) view.findViewById(R.id.Output_Min2_Label));
            outMin2Label.setText("" + outMin2AsString2);
            String outMax2AsString2 = String.format(Locale.getDefault(), "%.2f", outMax2);
            outMax2Label = ((EditText) view.findViewById(R.id.Output_Max2_Label));
            outMax2Label.setText("" + outMax2AsString2);
            // Written back so that saveScaleValues, the validators and the next writeConfiguration
            // all see the namur limits rather than the values previously stored.
            connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);

            TextView limitField = (TextView) view.findViewById(R.id.Output_Min1_Label);
            // disable all limit switches
            ((Switch) view.findViewById(R.id.Ch1_Min_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch1_Max_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch2_Min_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch2_Max_Limit)).setEnabled(false);
            // i picks the field: 0 channel 1 minimum, 1 channel 1 maximum, 2 channel 2 minimum, 3
            // channel 2 maximum.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    limitField = (TextView) view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1) {
                    limitField = (TextView) view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2) {
                    limitField = (TextView) view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3) {
                    limitField = (TextView) view.findViewById(R.id.Output_Max2_Label);
                }
                // disable software output limits
                limitField.setEnabled(false);

            }
        } else {
            // get namur
            updatingUi = true;
            limitSwitch.setChecked(false);
            updatingUi = false;
            // Starts as an unrelated view only so the variable is initialised; every loop pass
            // reassigns it before use.
            TextView limitField = outputFullUnitLabel2;
            // enable all limit switches
            ((Switch) view.findViewById(R.id.Ch1_Min_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch1_Max_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch2_Min_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch2_Max_Limit)).setEnabled(true);
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    limitField = (TextView) view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1) {
                    limitField = (TextView) view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2) {
                    limitField = (TextView) view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3) {
                    limitField = (TextView) view.findViewById(R.id.Output_Max2_Label);
                }
                // enable software output limits
                limitField.setEnabled(true);
            }
        }

        // For each limit switch, the checked state follows its bit. Its field is editable only
        // when that bit is set and the namur bit is clear, so this block overrides the blanket
        // enabling done above.
        limitSwitch = (Switch) view.findViewById(R.id.Ch1_Min_Limit);
        //set it on off
        if ((enabledOutLimits & 1) == 1) {
            // get Ch1 min set
            updatingUi = true;
            limitSwitch.setChecked(true);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Min1_Label);
            // enable software output limits
            if ((enabledOutLimits & 0x10) != 16) {
                limitField.setEnabled(true);
            } else limitField.setEnabled(false);
        } else {
            //Set Ch1 min not
            updatingUi = true;
            limitSwitch.setChecked(false);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Min1_Label);
            // disable software output limits
            limitField.setEnabled(false);
        }

        limitSwitch = (Switch) view.findViewById(R.id.Ch1_Max_Limit);
        if ((enabledOutLimits & 2) == 2) {
            // get Ch1 max
            updatingUi = true;
            limitSwitch.setChecked(true);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Max1_Label);
            // enable software output limits
            if ((enabledOutLimits & 0x10) != 16) {
                limitField.setEnabled(true);
            } else limitField.setEnabled(false);
        } else {
            //Set Ch1 max not
            updatingUi = true;
            limitSwitch.setChecked(false);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Max1_Label);
            // disable software output limits
            limitField.setEnabled(false);
        }

        limitSwitch = (Switch) view.findViewById(R.id.Ch2_Min_Limit);
        //set it on off
        if ((enabledOutLimits & 4) == 4) {
            // get Ch2 min set
            updatingUi = true;
            limitSwitch.setChecked(true);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Min2_Label);
            // enable software output limits
            if ((enabledOutLimits & 0x10) != 16) {
                limitField.setEnabled(true);
            } else limitField.setEnabled(false);
        } else {
            //Set Ch2 min not
            updatingUi = true;
            limitSwitch.setChecked(false);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Min2_Label);
            // disable software output limits
            limitField.setEnabled(false);
        }

        limitSwitch = (Switch) view.findViewById(R.id.Ch2_Max_Limit);
        //set it on off
        if ((enabledOutLimits & 8) == 8) {
            // get Ch2 max set
            updatingUi = true;
            limitSwitch.setChecked(true);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Max2_Label);
            // enable software output limits
            if ((enabledOutLimits & 0x10) != 16) {
                limitField.setEnabled(true);
            } else limitField.setEnabled(false);
        } else {
            //Set Ch2 max not
            updatingUi = true;
            limitSwitch.setChecked(false);
            updatingUi = false;
            TextView limitField = (TextView) view.findViewById(R.id.Output_Max2_Label);
            // disable software output limits
            limitField.setEnabled(false);
        }

    }

    /**
     * Copies all twelve editable fields into the fields of this class and into deviceProperties in
     * one pass, whichever field triggered it. It needs the fragment's view to exist, because it
     * looks each field up again through getView.
     */
    private void saveScaleValues() {
        //Read inputs
        inputZeroLabel = ((EditText) getView().findViewById(R.id.Input_Zero_Label));
        inputFullLabel = ((EditText) getView().findViewById(R.id.Input_Full_Label));
        inputZeroLabel2 = ((EditText) getView().findViewById(R.id.Input_Zero_Label2));
        inputFullLabel2 = ((EditText) getView().findViewById(R.id.Input_Full_Label2));
        outputZeroLabel = ((EditText) getView().findViewById(R.id.Output_Zero_Label));
        outputFullLabel = ((EditText) getView().findViewById(R.id.Output_Full_Label));
        outputZeroLabel2 = ((EditText) getView().findViewById(R.id.Output_Zero_Label2));
        outputFullLabel2 = ((EditText) getView().findViewById(R.id.Output_Full_Label2));
        outMin1Label = ((EditText) getView().findViewById(R.id.Output_Min1_Label));
        outMax1Label = ((EditText) getView().findViewById(R.id.Output_Max1_Label));
        outMin2Label = ((EditText) getView().findViewById(R.id.Output_Min2_Label));
        outMax2Label = ((EditText) getView().findViewById(R.id.Output_Max2_Label));

        //Store values to static properties
        scaleLow = readValue(inputZeroLabel);
        scaleHigh = readValue(inputFullLabel);
        scaleLow2 = readValue(inputZeroLabel2);
        scaleHigh2 = readValue(inputFullLabel2);
        scaleOutLow = readValue(outputZeroLabel);
        scaleOutHigh = readValue(outputFullLabel);
        scaleOutLow2 = readValue(outputZeroLabel2);
        scaleOutHigh2 = readValue(outputFullLabel2);
        outMin1 = readValue(outMin1Label);
        outMax1 = readValue(outMax1Label);
        outMin2 = readValue(outMin2Label);
        outMax2 = readValue(outMax2Label);

        // Floats are autoboxed to Float here, matching the casts used when these keys are read
        // back.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
        connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
        connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
        connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
        connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
    }

    /**
     * On focus loss, clamps the field to [min, max], saves every field and sends the configuration
     * unless suppressed. It then rebuilds the screen unless a reload is blocked. Calling it again
     * on the same field replaces the earlier listener, because a view holds only one focus
     * listener.
     */
    private void attachRangeValidator(final EditText editText, final float min, final float max) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //Validate input value and send update back to device
                    float value = readValue(editText);
                    if (value < min) {
                        // Float.toString always uses a dot, which readValue parses directly.
                        editText.setText(Float.toString(min));
                    }
                    if (value > max) {
                        editText.setText(Float.toString(max));
                    }

                    //Store device property
                    saveScaleValues();

                    //Send configuration unless suppressed
                    if (!suppressConfigSend && connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        if (scaler.writeConfiguration()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }

                    // Reloading redraws the fields from the map (for example "21.6" becomes
                    // "21.60"), and re-running setupValidators rebuilds bounds that depend on the
                    // scale values just saved.
                    if (!updatingUi) { //the user forced update to device so reload views
                        populateViews(getView());
                        setupValidators(getView());
                    }
                }
            }
        });
    }

    /**
     * Validates a minimum/maximum output-limit pair with one focus-loss listener per field. The
     * two limit flags are copied when the listeners are built, so later switch changes only take
     * effect after setupValidators runs again. Unlike attachRangeValidator, it does not reload the
     * views.
     */
    private void attachPairValidator(final EditText editText1, final EditText editText2, final float min, final float max,  final boolean minLimitOn, final boolean maxLimitOn) {
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //Validate input value
                    float value1 = readValue(editText1);
                    float value2 = readValue(editText2);
                    if (value1 < min) {
                        editText1.setText(Float.toString(min));
                    }
                    if (value1 > max) {
                        editText1.setText(Float.toString(max));
                    }
                    // When both limits are on, a minimum that is not below the maximum is reset to
                    // the lower bound. For example, with bounds 3.5 to 20, typing 21 with a
                    // maximum of 20.7 first writes "20.0" and then "3.5", so 3.5 is saved.
                    if (minLimitOn && maxLimitOn) {
                        if (value1 >= value2)
                            editText1.setText(Float.toString(min));

                    }
                    //Store device property
                    saveScaleValues();

                    //Send configuration unless suppressed
                    if (!suppressConfigSend && connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        if (scaler.writeConfiguration()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }

                }
            }
        });
        // The maximum field mirrors the minimum field, but an out-of-order value is pushed to the
        // upper bound.
        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //Validate input value
                    float value1 = readValue(editText1);
                    float value2 = readValue(editText2);
                    if (value2 < min) {
                        editText2.setText(Float.toString(min));
                    }
                    if (value2 > max) {
                        editText2.setText(Float.toString(max));
                    }
                    // With bounds 3.5 to 20 and a minimum of 3.7, typing 3.0 first writes "3.5"
                    // and then, since 3.0 <= 3.7, "20.0", so 20 is saved.
                    if (minLimitOn && maxLimitOn) {
                        if (value2 <= value1)
                            editText2.setText(Float.toString(max));

                    }
                    //Store device property
                    saveScaleValues();

                    //Send configuration unless suppressed
                    if (!suppressConfigSend && connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        if (scaler.writeConfiguration()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }

                }
            }
        });

    }

    /**
     * Forces every editable field to lose focus so that any pending edit passes through its
     * validator and is saved. suppressConfig decides whether those validators may send the
     * configuration.
     */
    private void clearAllFocus(boolean suppressConfig) {
        //Clear focus so values get validated
        inputZeroLabel = ((EditText) getView().findViewById(R.id.Input_Zero_Label));
        inputFullLabel = ((EditText) getView().findViewById(R.id.Input_Full_Label));
        inputZeroLabel2 = ((EditText) getView().findViewById(R.id.Input_Zero_Label2));
        inputFullLabel2 = ((EditText) getView().findViewById(R.id.Input_Full_Label2));
        outputZeroLabel = ((EditText) getView().findViewById(R.id.Output_Zero_Label));
        outputFullLabel = ((EditText) getView().findViewById(R.id.Output_Full_Label));
        outputZeroLabel2 = ((EditText) getView().findViewById(R.id.Output_Zero_Label2));
        outputFullLabel2 = ((EditText) getView().findViewById(R.id.Output_Full_Label2));
        outMin1Label = ((EditText) getView().findViewById(R.id.Output_Min1_Label));
        outMax1Label = ((EditText) getView().findViewById(R.id.Output_Max1_Label));
        outMin2Label = ((EditText) getView().findViewById(R.id.Output_Min2_Label));
        outMax2Label = ((EditText) getView().findViewById(R.id.Output_Max2_Label));
        // The flag is raised only around the clearFocus calls, so it affects just the listeners
        // those calls trigger. Afterwards it is set to false rather than restored to its earlier
        // value.
        suppressConfigSend = suppressConfig;
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        outMin1Label.clearFocus();
        outMax1Label.clearFocus();
        outMin2Label.clearFocus();
        outMax2Label.clearFocus();
        suppressConfigSend = false;
    }
    /**
     * Gives touch feedback to a button-like view and returns true only for a release that stays
     * inside the view. Every event first clears focus without sending, so any pending field edit
     * is saved into the map before the button acts.
     */
    private boolean touchHighlight(View view, MotionEvent event) {
        //Highlights the view on touch and reports a completed tap
        boolean result = false;

        clearAllFocus(true);

        int eventAction = event.getActionMasked();
        // The rectangle is in parent coordinates, while event coordinates are relative to the
        // view, so the checks below add the view's left and top before testing containment.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (eventAction) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF); //reset highlight
                // A finger that was dragged off before lifting removes the highlight without
                // reporting a tap.
                if (rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    //Check if contained in bounds again in case user dragged
                    result = true; //Fire onClick
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // Leaving the bounds drops the highlight, but returning does not restore it until the
            // next down event.
            case MotionEvent.ACTION_MOVE:
                //Moving outside the view removes highlight
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
        }
        return result;
    }

    /**
     * Attaches clamping validators to all twelve editable fields using bounds derived from the
     * current inputType and the stored scale values. It must run after populateViews, because it
     * reads inputType and the four limit flags that populateViews sets.
     */
    private void setupValidators(View view) {

        float minInputRange = 0;
        float maxInputRange = 0;
        // These nominal ranges per type are the same ones onActivityResult stores as default scale
        // values when the type changes.
        switch (inputType) {
            case 0:
                minInputRange = (float) -20;
                maxInputRange = (float) 20;
                break;
            case 1:
                minInputRange = (float) 0.0;
                maxInputRange = (float) 20;
                break;
            case 2:
                minInputRange = (float) 4;
                maxInputRange = (float) 20;
                break;
            case 3:
                minInputRange = (float) 0;
                maxInputRange = (float) 11.17;
                break;
            case 4:
                minInputRange = (float) -1;
                maxInputRange = (float) 1;
                break;
            case 5:
                minInputRange = (float) -500;
                maxInputRange = (float) 500;
                break;
            case 6:
                minInputRange = (float) 0;
                maxInputRange = (float) 500;
                break;
            default:
                // An unknown type leaves both ends at 0, so the input fields are clamped to
                // exactly 0.
                maxInputRange = (float) 0;
                break;
        }
        // Each end is widened by 10% of the span. Type 0 (-20 to 20, span 40) allows -24 to 24,
        // and type 2 (4 to 20, span 16) allows 2.4 to 21.6.
        float inputSpan = (maxInputRange - minInputRange);
        float rangeFactor = (float) 0.1;
        float minInputValue = minInputRange - (rangeFactor * inputSpan);
        float maxInputValue = maxInputRange + (rangeFactor * inputSpan);
        attachRangeValidator(((EditText) view.findViewById(R.id.Input_Zero_Label)), minInputValue, maxInputValue);
        attachRangeValidator(((EditText) view.findViewById(R.id.Input_Full_Label)), minInputValue, maxInputValue);
        attachRangeValidator(((EditText) view.findViewById(R.id.Input_Zero_Label2)), minInputValue, maxInputValue);
        attachRangeValidator(((EditText) view.findViewById(R.id.Input_Full_Label2)), minInputValue, maxInputValue);

        // compute outputs range limits
        float maxOutputRange = 20 ;
        float outputSpan = (maxOutputRange - 4);
        float rangeFactor2 = (float) 0.1;
        float outputLowerBound =  3.5f;
        float outputUpperBound = maxOutputRange + (rangeFactor2 * outputSpan);
        attachRangeValidator(((EditText) view.findViewById(R.id.Output_Zero_Label)), outputLowerBound, outputUpperBound);
        attachRangeValidator(((EditText) view.findViewById(R.id.Output_Full_Label)), outputLowerBound, outputUpperBound);
        attachRangeValidator(((EditText) view.findViewById(R.id.Output_Zero_Label2)), outputLowerBound, outputUpperBound);
        attachRangeValidator(((EditText) view.findViewById(R.id.Output_Full_Label2)), outputLowerBound, outputUpperBound);

        //Apply validators to output limit controls
        float min1Allowed = 3.5f;
        // These bounds come from the same range calculation as the allowed-range labels in
        // populateViews, capped at 24 below.
        float max1Allowed = Math.abs(computeCh1Range());
        float min2Allowed = 3.5f;
        float max2Allowed = Math.abs(computeCh2Range());

        // If the range is NaN, neither cap applies and the bound stays NaN.
        if (max1Allowed > 24.0)
            max1Allowed = (float) 24.0;
        if (max2Allowed > 24.0)
            max2Allowed = (float) 24.0;
        attachPairValidator(((EditText) view.findViewById(R.id.Output_Min1_Label)),
                ((EditText) view.findViewById(R.id.Output_Max1_Label)), min1Allowed, max1Allowed, ch1MinLimitOn, ch1MaxLimitOn);
        attachPairValidator(((EditText) view.findViewById(R.id.Output_Min2_Label)),
                ((EditText) view.findViewById(R.id.Output_Max2_Label)), min2Allowed, max2Allowed, ch2MinLimitOn, ch2MaxLimitOn);
    }

    /**
     * Status text goes out as a broadcast Intent with the action and STATUS extra shown here, so
     * any receiver registered for that action can display it; this fragment does not show it
     * itself.
     */
    private void broadcastStatus(String statusMessage) {
        //Broadcast status message
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS",statusMessage);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_sp236_config, container, false);

        //Populate views
        populateViews(rootView);

        //Apply validators
        setupValidators(rootView);

        //Add input type handler
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchHighlight(v, event)) {
                    // performClick keeps the view's normal click handling and accessibility
                    // reporting for a touch this listener consumes.
                    v.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    // The current selection is passed as an int. The choice returns to onActivityResult(int, int,
                    // Intent) with request code 0.
                    myIntent.putExtra("SelectedItem", (int) inputType);
                    myIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(myIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Returning true consumes every event of the gesture, so the view gets the
                // following move and up events.
                return true;
            }
        });

        //Add filter handler
        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchHighlight(v, event)) {
                    v.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    // The choice returns to onActivityResult(int, int, Intent) with request code 1.
                    myIntent.putExtra("SelectedItem", (int) filterLevel);
                    myIntent.putExtra("Header", "Filter Options");
                    startActivityForResult(myIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        //Add the namur check handler
        namurSwitch =
                (Switch) rootView.findViewById(R.id.SetNamur_Check);
        // Checking namur sets the low six bits of the mask (0x3f), which include all four limit
        // bits and the 0x10 bit, and stores 3.7/20.7 limits. Unchecking clears only 0x10, leaving
        // the limit bits as they were.
        namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // For example, a mask of 0x00 becomes 0x3F, so populateViews afterwards shows
                    // all four limit switches checked and disabled.
                    enabledOutLimits |= 0x3f;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch1MinLimitOn = true;
                    ch1MaxLimitOn = true;
                    ch2MinLimitOn = true;
                    ch2MaxLimitOn = true;
                    //also set max min limits to namur rated
                    outMin1 = (float) 3.7;
                    outMax1 = (float) 20.7;
                    outMin2 = (float) 3.7;
                    outMax2 = (float) 20.7;
                    connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
                } else {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Clearing 0x10 on 0x3F gives 0x2F; the compound assignment narrows the int
                    // result back to short.
                    enabledOutLimits &= 0xffef;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                }
                // The configuration is written whether the change came from the user or from
                // populateViews; only the reload below is gated.
                scaler.writeConfiguration();
                // When populateViews itself sets this switch, updatingUi is raised, so the
                // listener does not start another populateViews inside the first one.
                if (!updatingUi ) {
                    populateViews(rootView);
                }
            }
        });

        //Add the Ch1MinLimit switch handler
        ch1MinLimitSwitch =
                (Switch) rootView.findViewById(R.id.Ch1_Min_Limit);
        // Each limit switch listener follows the same pattern: it re-reads the mask from the map,
        // sets or clears one bit, stores it, updates its flag, writes the configuration and
        // reloads the views unless updatingUi is set.
        ch1MinLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enabledOutLimits |= 0x1;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch1MinLimitOn = true;
                } else {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // 0xfffe clears only bit 0, so 0x0F becomes 0x0E.
                    enabledOutLimits &= 0xfffe;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch1MinLimitOn = false;

                }
                scaler.writeConfiguration();
                if (!updatingUi) populateViews(getView());
            }
        });
        //Add the Ch1MaxLimit  switch handler
        ch1MaxLimitSwitch =
                (Switch) rootView.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enabledOutLimits |= 0x2;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch1MaxLimitOn = true;
                } else {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // 0xfffd clears only bit 1, the channel 1 maximum.
                    enabledOutLimits &= 0xfffd;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch1MaxLimitOn = false;
                }
                scaler.writeConfiguration();
                if (!updatingUi) populateViews(getView());
            }
        });
        //Add the Ch2MinLimit switch handler
        ch2MinLimitSwitch =
                (Switch) rootView.findViewById(R.id.Ch2_Min_Limit);
        ch2MinLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enabledOutLimits |= 0x4;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch2MinLimitOn = true;
                } else {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // 0xfffb clears only bit 2, the channel 2 minimum.
                    enabledOutLimits &= 0xfffb;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch2MinLimitOn = false;
                }
                scaler.writeConfiguration();
                if (!updatingUi) populateViews(getView());
            }
        });
        //Add the Ch2MaxLimit  switch handler
        ch2MaxLimitSwitch =
                (Switch) rootView.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enabledOutLimits |= 0x08;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch2MaxLimitOn = true;
                } else {
                    enabledOutLimits = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // 0xfff7 clears only bit 3, the channel 2 maximum.
                    enabledOutLimits &= 0xfff7;
                    // apply update here
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
                    ch2MaxLimitOn = false;
                }
                scaler.writeConfiguration();
                if (!updatingUi) populateViews(getView());
            }
        });

        //Add the refresh handler
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaler.readConfiguration();
                populateViews(rootView);
                setupValidators(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        //Add the save handler
        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending edits are saved into the map without sending each one separately, and
                // the single write below then sends everything at once.
                clearAllFocus(true);

                if (scaler.writeConfiguration())
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                else broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        });

        return rootView;
    }

    /**
     * Handles the two picker results. For request 0 (input type), the type is stored, the
     * validators are rebuilt, and the scale, output and limit values are reset to that type's
     * defaults. For request 1 (filter), only the level is stored. In either case the screen is
     * redrawn and the configuration is written.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handle confirmed selections
        if (resultCode == Activity.RESULT_OK) {

            //Reset scale values when the input type changes
            if (requestCode == 0) {
                // A missing extra reads as type 0; the int is narrowed to byte to match the stored
                // Byte.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // Rebuilds the input clamping bounds for the newly chosen type.
                setupValidators(getView());
                // store scale high and low based on input type
                switch (inputType) {
                    case 0:
                        scaleLow =  (float) -20;
                        scaleHigh =  (float) 20;
                        scaleLow2 =  (float) -20;
                        scaleHigh2 =  (float) 20;
                        break;
                    case 1:
                        scaleLow =  (float) 0.0;
                        scaleHigh = (float) 20;
                        scaleLow2 =  (float) 0.0;
                        scaleHigh2 = (float) 20;
                        break;
                    case 2:
                        scaleLow =  (float) 4;
                        scaleHigh = (float) 20;
                        scaleLow2 =  (float) 4;
                        scaleHigh2 = (float) 20;
                        break;
                    case 3:
                        scaleLow =  (float) 0;
                        scaleHigh = (float) 11.17;
                        scaleLow2 = (float) 0;
                        scaleHigh2 = (float) 11.17;
                        break;
                    case 4:
                        scaleLow =  (float) -1;
                        scaleHigh = (float) 1;
                        scaleLow2 =  (float) -1;
                        scaleHigh2 = (float) 1;
                        break;
                    case 5:
                        scaleLow =  (float) -500;
                        scaleHigh = (float) 500;
                        scaleLow2 =  (float) -500;
                        scaleHigh2 = (float) 500;
                        break;
                    case 6:
                        scaleLow =  (float) 0;
                        scaleHigh = (float) 500;
                        scaleLow2 =  (float) 0;
                        scaleHigh2 = (float) 500;
                        break;
                    default:
                        break;
                }
                // reset outputs to 4 to 20
                scaleOutLow = (float) 4;
                scaleOutHigh = (float) 20;
                scaleOutLow2 = (float) 4;
                scaleOutHigh2 = (float) 20 ;
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
                // set max and min to namur rated
                outMin1 = (float) 3.7;
                outMax1 = (float) 20.7;
                outMin2 = (float) 3.7;
                outMax2 = (float) 20.7;

                connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
            }

            //Store the selected filter level
            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            //Update views with internal scale low/high and output low/high
            populateViews(getView());

            if (scaler.writeConfiguration())
                broadcastStatus(getResources().getString(R.string.Config_Success));
            else broadcastStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Assigned here because every handler and populateViews reads the map through it, and
        // onCreate runs before onCreateView.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        //Read configuration from the device only once
        if (!isInitialized()) {
            scaler.readConfiguration();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Hide keyboard if it is active
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard left open when the fragment's views are attached.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a resumed fragment becomes hidden, for example by paging away, focus is cleared
        // with sending allowed, so a pending edit is validated, saved and written to the device.
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }

    /**
     * updatingUi is static and shared by every instance. It is raised in onPause() and lowered here, so
     * listeners fired in between skip reloading the views.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Re-enable setting updates
        updatingUi = false;
        //Check if connected
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Reloads the views and validators with sending suppressed, so any validator that
            // fires during the reload saves to the map without writing to the device.
            suppressConfigSend = true;
            populateViews(getView());
            setupValidators(getView());
            suppressConfigSend = false;
        }
    }

    /**
     * This raises updatingUi so handlers fired from here until onResume() skip their view reloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Disable setting updates to avoid false setting events
        updatingUi = true;
    }
}

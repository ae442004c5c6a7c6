/*
 * An Android fragment that edits a device configuration with two sets of input and output scaling,
 * an input type, filter level, break direction and temperature unit, plus per-channel output
 * limits and a switch that forces fixed limits. Every value lives in the application's
 * deviceProperties map: populateFields copies the map into the widgets, while focus-loss
 * validators, switch listeners and list-picker results write back into the map and then ask the
 * shared ChannelConfig to write it out, broadcasting a status message. setupValidators must run
 * after populateFields, because it reads inputType, tempUnit, the stored scale values and the
 * limit booleans that populateFields loads, and each listener keeps the bounds it was given when
 * attached. The two static flags stop listeners from refreshing the screen, or writing once per
 * field, while the code itself changes switches or clears focus.
 */
package com.galtatec.calibration24;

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

public class Sp233ConfigFragment extends Fragment
{

    /**
     * One ChannelConfig shared by every instance of this fragment; each load, write and unit
     * conversion in this class goes through it, and its boolean write result chooses between the
     * success and failure status messages.
     */
    private static final ChannelConfig deviceConfig = new ChannelConfig();
    // Set while switches are changed from code, so their listeners skip the refresh.
    private static boolean suppressListeners = false;
    // Set while focus is cleared in bulk, so the field listeners skip writing to the device.
    private static boolean bulkUpdating = false;
    /**
     * The application object cast to ConnectionManager; its deviceProperties map is the only store
     * this fragment reads from and writes to, so every value shown on screen must first be put
     * there.
     */
    protected ConnectionManager connectionManager;
    /**
     * Index into the input-type string array, also sent as the picker's selected item; values 0 to
     * 7 take temperature units and conversion, 8 and 9 use fixed scale ranges, and any other value
     * falls to the default branches.
     */
    private byte inputType = 0;
    /**
     * Index into the filter string array; it round-trips through FILTER_LEVEL and request code 1.
     */
    private byte filterLevel = 0;
    /**
     * Index into the break-direction string array; it round-trips through BREAK_DIRECTION and
     * request code 2.
     */
    private byte breakDirection = 0;
    /**
     * Temperature unit index. Conversions in this class pass unit 1 as the source and this as the
     * target, and onActivityResult skips the conversion when it already equals 1.
     */
    private byte tempUnit = 1;
    /**
     * Working copies of the input scaling; the starting values match the ones onActivityResult
     * assigns for input type 0, and populateFields or storeScaleValues replace them before they
     * are used.
     */
    private float scaleLow = -210.0f;
    private float scaleHigh = 760.0f;
    private float scaleLow2 = -210.0f;
    private float scaleHigh2 = 760.0f;
    /**
     * Output scaling for both channels; onActivityResult resets these to 4 and 20 whenever the
     * input type changes.
     */
    private float scaleOutLow = 0.0f;
    private float scaleOutHigh = 0.0f;
    private float scaleOutLow2 = 0.0f;
    private float scaleOutHigh2 = 0.0f;
    /**
     * Output limit values; populateFields, the SetNamur switch and a change of input type force
     * them to 3.7 and 20.7.
     */
    private float outMin1;
    private float outMax1;
    private float outMin2;
    private float outMax2;
    /**
     * Bounds shown beside the limit fields: a fixed 3.5 minimum and a maximum taken from
     * computeRange1 or computeRange2.
     */
    private float ch1MinAllowed;
    private float ch1MaxAllowed;
    private float ch2MinAllowed;
    private float ch2MaxAllowed;
    /**
     * Assigned in onCreateView when each switch gets its checked-change listener.
     */
    private Switch ch1MinSwitch;
    private Switch ch1MaxSwitch;
    private Switch ch2MinSwitch;
    private Switch ch2MaxSwitch;
    private Switch namurSwitch;
    /**
     * Copy of EN_OUT_LIMITS: bit 0x01 is the channel 1 minimum, 0x02 the channel 1 maximum, 0x04
     * the channel 2 minimum, 0x08 the channel 2 maximum and 0x10 the SetNamur switch. For example
     * 0x13 means both channel 1 limits are on and SetNamur is on.
     */
    private short outLimitFlags;
    /**
     * setupValidators reads these as the order-check flags. populateFields loads them from the
     * stored bits, and the switch listeners update them.
     */
    private boolean ch1MinLimitEnabled;
    private boolean ch2MinLimitEnabled;
    private boolean ch1MaxLimitEnabled;
    private boolean ch2MaxLimitEnabled;
    /**
     * Scratch holder that populateFields reuses for whichever string array it is reading; once
     * that method ends it holds the units array.
     */
    private String[] unitLabels;
    /**
     * Cached field references, reassigned from fresh view lookups in populateFields,
     * clearAllFocus, storeScaleValues and onActivityResult, so a rebuilt view never leaves them
     * pointing at old widgets for long.
     */
    private EditText inputZeroEdit;
    private EditText inputFullEdit;
    private EditText inputZero2Edit;
    private EditText inputFull2Edit;
    private EditText outputZeroEdit;
    private EditText outputFullEdit;
    private EditText outputZero2Edit;
    private EditText outputFull2Edit;
    private EditText outMin1Edit;
    private EditText outMax1Edit;
    private EditText outMin2Edit;
    private EditText outMax2Edit;

    /**
     * Parses all twelve numeric fields and puts them into the map as Float values. Only the eight
     * scale fields are looked up here; the four limit field references must already be set by
     * populateFields or clearAllFocus. Text that doesn't parse is stored as 0.
     */
    private void storeScaleValues()
    {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZero2Edit = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFull2Edit = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZero2Edit = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFull2Edit = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        scaleLow = readFloat(inputZeroEdit);
        scaleHigh = readFloat(inputFullEdit);
        scaleLow2 = readFloat(inputZero2Edit);
        scaleHigh2 = readFloat(inputFull2Edit);
        scaleOutLow = readFloat(outputZeroEdit);
        scaleOutHigh = readFloat(outputFullEdit);
        scaleOutLow2 = readFloat(outputZero2Edit);
        scaleOutHigh2 = readFloat(outputFull2Edit);

        // These four references come from the last populateFields or clearAllFocus call, not from
        // a lookup in this method.
        outMin1 = readFloat(outMin1Edit);
        outMax1 = readFloat(outMax1Edit);
        outMin2 = readFloat(outMin2Edit);
        outMax2 = readFloat(outMax2Edit);

        // Autoboxed to Float, which the (float) casts in computeRange1, computeRange2 and
        // populateFields need when they unbox these keys.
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
     * Returns true once the INITIALIZED key holds any value. As a side effect it re-reads
     * connectionManager from the application, so the field is set even if this runs first.
     */
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        Object readFlag = connectionManager.deviceProperties.get("INITIALIZED");
        return readFlag != null;
    }

    /**
     * Returns the upper bound for channel 1's output limits. The four channel 1 scale values are
     * read from the map, which must hold Float values for these keys or the unboxing cast fails. A
     * slope is derived from them and used only for input types 8 and 9.
     */
    private float computeRange1()
    {
        float calcScale = 0.0f;
        float scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        float scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        float scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        float scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        float slope = deviceConfig.computeSlope(scaleHigh, scaleLow, scaleOutHigh, scaleOutLow);

        // Input types 0 to 7 always give 24, types 8 and 9 ask deviceConfig for channel index 0,
        // and any other type gives 20.
        switch (inputType)
        {
            case 0:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 1:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 2:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 3:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 4:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 5:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 6:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 7:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 8:
            {
                // Channel index 0 here matches the "SCALE_*" keys without the 2 suffix.
                calcScale = (float) deviceConfig.computeScaledOutput(0, slope);
                break;
            }
            case 9:
            {
                calcScale = (float) deviceConfig.computeWideScaledOutput(0, slope);
                break;
            }
            default:
            {
                calcScale = 20.0f;
                break;
            }
        }
        // Only the upper end is clamped: a result of 30 becomes 24, while -30 passes through, and
        // callers take its absolute value.
        if (calcScale > 24.0)
        {
            calcScale = 24.0f;
        }

        return calcScale;
    }

    /**
     * Same calculation as computeRange1, but with the "2" keys and channel index 1 for types 8 and
     * 9; a change to one method should be mirrored in the other.
     */
    private float computeRange2()
    {
        float calcScale = 0.0f;
        float scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        float scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        float scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        float scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        float slope = deviceConfig.computeSlope(scaleHigh, scaleLow, scaleOutHigh, scaleOutLow);

        switch (inputType)
        {
            case 0:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 1:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 2:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 3:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 4:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 5:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 6:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 7:
            {
                calcScale = 20.0f + 4.0f;
                break;
            }
            case 8:
            {
                calcScale = (float) deviceConfig.computeScaledOutput(1, slope);
                break;
            }
            case 9:
            {
                calcScale = (float) deviceConfig.computeWideScaledOutput(1, slope);
                break;
            }
            default:
            {
                calcScale = 20.0f;
                break;
            }
        }
        // Same upper-only clamp as in computeRange1.
        if (calcScale > 24.0)
        {
            calcScale = 24.0f;
        }

        return calcScale;
    }

    /**
     * Parses a field as a float after turning commas into dots. populateFields formats with the
     * default locale, which can write "12,50", and the replace lets that read back as 12.5.
     */
    private float readFloat(EditText edit)
    {
        float value = 0.0f;
        try
        {
            value = Float.valueOf(edit.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e)
        {
            // Unparsable input reads as 0.
        }
        return value;
    }

    /**
     * Loads every value from the map into the fields and labels, then sets the limit switches and
     * enables or disables the limit fields from the EN_OUT_LIMITS bits. The map must hold Byte
     * values for the list indexes, Float for the scale and limit keys and Short for EN_OUT_LIMITS.
     * Each index must lie inside its string array, or the lookup throws.
     */
    private void populateFields(final View view)
    {
        breakDirection = (byte) connectionManager.deviceProperties.get("BREAK_DIRECTION");
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        tempUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        outMin1 = (float) connectionManager.deviceProperties.get("OUT_MIN_1");
        outMax1 = (float) connectionManager.deviceProperties.get("OUT_MAX_1");
        outMin2 = (float) connectionManager.deviceProperties.get("OUT_MIN_2");
        outMax2 = (float) connectionManager.deviceProperties.get("OUT_MAX_2");
        // Each list index below picks the label that is shown for the current selection.
        Resources res = getResources();

        // Show the selected option of each list
        unitLabels = res.getStringArray(R.array.Input_Type_SPx33);
        ((TextView) view.findViewById(R.id.Input_Type_TextView)).setText(unitLabels[inputType]);
        unitLabels = res.getStringArray(R.array.Output_Break_SPx3x);
        ((TextView) view.findViewById(R.id.Output_Break_TextView)).setText(unitLabels[breakDirection]);
        unitLabels = res.getStringArray(R.array.Input_Filt_SP23x);
        ((TextView) view.findViewById(R.id.Input_Filter_TextView)).setText(unitLabels[filterLevel]);

        unitLabels = res.getStringArray(R.array.Temp_Units_TTx33);
        TextView tempUnitTv = (TextView) view.findViewById(R.id.Temp_Units_TextView);
        tempUnitTv.setText(unitLabels[tempUnit]);

        // From here on unitLabels holds the units array, which the output unit labels and the
        // input unit loop both index.
        unitLabels = res.getStringArray(R.array.Poll_Units_SPx33);
        // Given a starting value only so the compiler sees it assigned; every pass of the loop
        // below replaces it before use.
        TextView unitTextView = tempUnitTv;
        // Passes 0 to 3 select the zero and full-scale unit labels of channel 1, then of channel
        // 2.
        for (int i = 0; i < 4; ++i)
        {
            if (i == 0)
            {
                unitTextView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1)
            {
                unitTextView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            } else if (i == 2)
            {
                unitTextView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 3)
            {
                unitTextView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            }

            // Temperature types show the entry at tempUnit, types 8 and 9 show entry 2, and any
            // other type leaves the label as it was.
            switch (inputType)
            {
                case 0:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 1:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 2:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 3:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 4:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 5:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 6:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 7:
                {
                    unitTextView.setText(unitLabels[tempUnit]);
                    break;
                }
                case 8:
                {
                    unitTextView.setText(unitLabels[2]);
                    break;
                }
                case 9:
                {
                    unitTextView.setText(unitLabels[2]);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // All four output unit labels use entry 4 of the units array, whatever the input type.
        TextView outUnitTv = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
        outUnitTv.setText(unitLabels[4]);
        outUnitTv = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
        outUnitTv.setText(unitLabels[4]);
        outUnitTv = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2);
        outUnitTv.setText(unitLabels[4]);
        outUnitTv = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
        outUnitTv.setText(unitLabels[4]);

        // Two decimals in the default locale: a scaleLow of -210 shows as "-210.00", or "-210,00"
        // where the locale uses commas, which readFloat accepts back.
        String formatValue;
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroEdit = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroEdit.setText("" + formatValue);
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZero2Edit = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        inputZero2Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullEdit = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText("" + formatValue);
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFull2Edit = (EditText) view.findViewById(R.id.Input_Full_Label2);
        inputFull2Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroEdit = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText("" + formatValue);
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullEdit = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText("" + formatValue);
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZero2Edit = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        outputZero2Edit.setText("" + formatValue);
        formatValue = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFull2Edit = (EditText) view.findViewById(R.id.Output_Full_Label2);
        outputFull2Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", outMin1);
        outMin1Edit = (EditText) view.findViewById(R.id.Output_Min1_Label);
        outMin1Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", outMax1);
        outMax1Edit = (EditText) view.findViewById(R.id.Output_Max1_Label);
        outMax1Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", outMin2);
        outMin2Edit = (EditText) view.findViewById(R.id.Output_Min2_Label);
        outMin2Edit.setText("" + formatValue);

        formatValue = String.format(Locale.getDefault(), "%.2f", outMax2);
        outMax2Edit = (EditText) view.findViewById(R.id.Output_Max2_Label);
        outMax2Edit.setText("" + formatValue);

        TextView allowedText1 = (TextView) view.findViewById(R.id.Ch1MinAllowed);
        TextView allowedText2 = (TextView) view.findViewById(R.id.Ch1MaxAllowed);
        TextView allowedText3 = (TextView) view.findViewById(R.id.Ch2MinAllowed);
        TextView allowedText4 = (TextView) view.findViewById(R.id.Ch2MaxAllowed);
        // The maximum is the absolute computeRange result capped at 24. If computeRange returns
        // NaN, Math.abs and Math.min both keep NaN, so the check below leaves that label empty
        // instead of printing "NaN".
        ch1MinAllowed = 3.5f;
        ch1MaxAllowed = Math.min(24.0f, Math.abs(computeRange1()));
        ch2MinAllowed = 3.5f;
        ch2MaxAllowed = Math.min(24.0f, Math.abs(computeRange2()));
        String minVal1 = String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String maxVal1 = "";
        if (!Float.isNaN(ch1MaxAllowed))
        {
            maxVal1 = String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed);
        }
        allowedText1.setText(minVal1);
        allowedText2.setText(maxVal1);
        String minVal2 = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String maxVal2 = "";
        if (!Float.isNaN(ch2MaxAllowed))
        {
            maxVal2 = String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed);
        }
        allowedText3.setText(minVal2);
        allowedText4.setText(maxVal2);

        ((TextView) view.findViewById(R.id.ActiveInputCh)).setText(res.getString(R.string.ScalingInput1));

        // Cast to short, so EN_OUT_LIMITS must be stored as a Short; the four booleans taken from
        // it are what setupValidators later passes to the pair validators.
        outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        ch1MinLimitEnabled = (outLimitFlags & 0x01) == 0x01;
        ch1MaxLimitEnabled = (outLimitFlags & 0x02) == 0x02;
        ch2MinLimitEnabled = (outLimitFlags & 0x04) == 0x04;
        ch2MaxLimitEnabled = (outLimitFlags & 0x08) == 0x08;
        Switch namur = (Switch) view.findViewById(R.id.SetNamur_Check);
        // With the SetNamur bit set, the limits are forced to 3.7 and 20.7, written to both fields
        // and map, and every limit switch and field is disabled.
        if ((outLimitFlags & 0x10) == 0x10)
        {
            // The flag makes the switch listener skip populateFields, which would otherwise call
            // back into this method.
            suppressListeners = true;
            namur.setChecked(true);
            suppressListeners = false;
            outMin1 = 3.7f;
            outMax1 = 20.7f;
            outMin2 = 3.7f;
            outMax2 = 20.7f;

            formatValue = String.format(Locale.getDefault(), "%.2f", outMin1);
            outMin1Edit = (EditText) view.findViewById(R.id.Output_Min1_Label);
            outMin1Edit.setText("" + formatValue);

            formatValue = String.format(Locale.getDefault(), "%.2f", outMax1);
            outMax1Edit = (EditText) view.findViewById(R.id.Output_Max1_Label);
            outMax1Edit.setText("" + formatValue);

            formatValue = String.format(Locale.getDefault(), "%.2f", outMin2);
            outMin2Edit = (EditText) view.findViewById(R.id.Output_Min2_Label);
            outMin2Edit.setText("" + formatValue);

            formatValue = String.format(Locale.getDefault(), "%.2f", outMax2);
            outMax2Edit = (EditText) view.findViewById(R.id.Output_Max2_Label);
            outMax2Edit.setText("" + formatValue);

            // Written back so the next storeScaleValues, which reads the fields, and the next
            // device write both see the forced values.
            connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);

            // Given a starting value only for the compiler; the loop assigns it on every pass.
            TextView boxView = (TextView) view.findViewById(R.id.Output_Min1_Label);
            ((Switch) view.findViewById(R.id.Ch1_Min_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch1_Max_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch2_Min_Limit)).setEnabled(false);
            ((Switch) view.findViewById(R.id.Ch2_Max_Limit)).setEnabled(false);

            for (int i = 0; i < 4; ++i)
            {
                if (i == 0)
                {
                    boxView = (TextView) view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1)
                {
                    boxView = (TextView) view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2)
                {
                    boxView = (TextView) view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3)
                {
                    boxView = (TextView) view.findViewById(R.id.Output_Max2_Label);
                }
                boxView.setEnabled(false);
            }
        } else
        {
            // SetNamur off: switches and limit fields are all enabled here, and the per-limit
            // blocks below then disable each field whose bit is clear.
            suppressListeners = true;
            namur.setChecked(false);
            suppressListeners = false;
            ((Switch) view.findViewById(R.id.Ch1_Min_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch1_Max_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch2_Min_Limit)).setEnabled(true);
            ((Switch) view.findViewById(R.id.Ch2_Max_Limit)).setEnabled(true);

            for (int i = 0; i < 4; ++i)
            {
                if (i == 0)
                {
                    unitTextView = (TextView) view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1)
                {
                    unitTextView = (TextView) view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2)
                {
                    unitTextView = (TextView) view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3)
                {
                    unitTextView = (TextView) view.findViewById(R.id.Output_Max2_Label);
                }
                unitTextView.setEnabled(true);
            }
        }

        // Each limit block sets its switch from the bit and enables the field only when that bit
        // is set and the SetNamur bit is clear. For flags 0x11 the channel 1 minimum switch is
        // checked but its field stays disabled.
        Switch ch1Min = (Switch) view.findViewById(R.id.Ch1_Min_Limit);
        if ((outLimitFlags & 0b0001) == 0b0001)
        {
            suppressListeners = true;
            ch1Min.setChecked(true);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Min1_Label);
            if ((outLimitFlags & 0x10) != 0x10)
            {
                unitTextView.setEnabled(true);
            } else
            {
                unitTextView.setEnabled(false);
            }
        } else
        {
            suppressListeners = true;
            ch1Min.setChecked(false);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Min1_Label);
            unitTextView.setEnabled(false);
        }

        // Same rule for the channel 1 maximum, bit 0x02.
        Switch ch1Max = (Switch) view.findViewById(R.id.Ch1_Max_Limit);
        if ((outLimitFlags & 0b0010) == 0b0010)
        {
            suppressListeners = true;
            ch1Max.setChecked(true);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Max1_Label);
            if ((outLimitFlags & 0x10) != 0x10)
            {
                unitTextView.setEnabled(true);
            } else
            {
                unitTextView.setEnabled(false);
            }
        } else
        {
            suppressListeners = true;
            ch1Max.setChecked(false);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Max1_Label);
            unitTextView.setEnabled(false);
        }

        // Same rule for the channel 2 minimum, bit 0x04.
        Switch ch2Min = (Switch) view.findViewById(R.id.Ch2_Min_Limit);
        if ((outLimitFlags & 0b0100) == 0b0100)
        {
            suppressListeners = true;
            ch2Min.setChecked(true);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Min2_Label);
            if ((outLimitFlags & 0x10) != 0x10)
            {
                unitTextView.setEnabled(true);
            } else
            {
                unitTextView.setEnabled(false);
            }
        } else
        {
            suppressListeners = true;
            ch2Min.setChecked(false);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Min2_Label);
            unitTextView.setEnabled(false);
        }

        // Same rule for the channel 2 maximum, bit 0x08.
        Switch ch2Max = (Switch) view.findViewById(R.id.Ch2_Max_Limit);
        if ((outLimitFlags & 0b1000) == 0b1000)
        {
            suppressListeners = true;
            ch2Max.setChecked(true);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Max2_Label);
            if ((outLimitFlags & 0x10) != 0x10)
            {
                unitTextView.setEnabled(true);
            } else
            {
                unitTextView.setEnabled(false);
            }
        } else
        {
            suppressListeners = true;
            ch2Max.setChecked(false);
            suppressListeners = false;
            unitTextView = (TextView) view.findViewById(R.id.Output_Max2_Label);
            unitTextView.setEnabled(false);
        }
    }

    /**
     * On focus loss, clamps one field to [min, max], stores every field into the map, writes to
     * the device when allowed, and then refreshes the screen. The bounds are fixed when the
     * listener is attached, so setupValidators must run again after anything that changes them.
     * Each call replaces the field's previous focus listener.
     */
    private void attachRangeValidator(final EditText edit, final float min, final float max)
    {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                final float minEntry = min;
                final float maxEntry = max;
                // Gaining focus does nothing; only leaving the field validates and stores it.
                if (!hasFocus)
                {
                    float value = readFloat(edit);

                    // The value is read once, before any setText: with bounds -120 to 120, typing
                    // 150 makes the field "120.0".
                    if (value < minEntry)
                    {
                        edit.setText(Float.toString(minEntry));
                    }
                    if (value > maxEntry)
                    {
                        edit.setText(Float.toString(maxEntry));
                    }
                    // Commits all twelve fields, not just this one, so other pending field text is
                    // stored as well.
                    storeScaleValues();
                    // Set by clearAllFocus(true) and onResume, so a bulk focus clear stores values
                    // without one device write per field.
                    if (!bulkUpdating)
                    {
                        // With no device name in the map nothing is written, but the values are
                        // still kept in the map.
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (deviceConfig.writeConfigAndVerify())
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    // Redraws from the map and re-attaches every validator, so the bounds follow
                    // the value just stored; skipped between onPause and onResume.
                    if (!suppressListeners)
                    {
                        populateFields(getView());
                        setupValidators(getView());
                    }
                }
            }
        });
    }

    /**
     * Validates a minimum/maximum limit pair. Each field is clamped to [min, max]; when both
     * protect flags are true, a minimum at or above the maximum is reset to min, and a maximum at
     * or below the minimum is reset to max. Unlike attachRangeValidator, these listeners don't
     * redraw the screen.
     */
    private void attachPairValidator(final EditText edit1, final EditText edit2, final float min, final float max, final boolean protect1, final boolean protect2)
    {
        edit1.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                final float minEntry = min;
                final float maxEntry = max;
                final boolean resetValue1 = protect1;
                final boolean resetValue2 = protect2;
                if (!hasFocus)
                {
                    // Both fields are read before any change, so the order check below uses the
                    // text as it was typed.
                    float value1 = readFloat(edit1);
                    float value2 = readFloat(edit2);

                    if (value1 < minEntry)
                    {
                        edit1.setText(Float.toString(minEntry));
                    }
                    if (value1 > maxEntry)
                    {
                        edit1.setText(Float.toString(maxEntry));
                    }

                    // With min 3.5 and max 24, a minimum of 22 against a maximum of 20 makes the
                    // minimum "3.5".
                    if (resetValue1 && resetValue2)
                    {
                        if (value1 >= value2)
                        {
                            edit1.setText(Float.toString(minEntry));
                        }
                    }
                    // Stores all fields and writes once per focus loss unless a bulk clear is
                    // running.
                    storeScaleValues();
                    if (!bulkUpdating)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (deviceConfig.writeConfigAndVerify())
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });

        // Mirror of the first listener for the maximum field of the pair.
        edit2.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                final float minEntry = min;
                final float maxEntry = max;
                final boolean resetValue1 = protect1;
                final boolean resetValue2 = protect2;
                if (!hasFocus)
                {
                    float value1 = readFloat(edit1);
                    float value2 = readFloat(edit2);

                    if (value2 < minEntry)
                    {
                        edit2.setText(Float.toString(minEntry));
                    }
                    if (value2 > maxEntry)
                    {
                        edit2.setText(Float.toString(maxEntry));
                    }

                    // With min 3.5 and max 24, a maximum of 5 against a minimum of 8 makes the
                    // maximum "24.0".
                    if (resetValue1 && resetValue2)
                    {
                        if (value2 <= value1)
                        {
                            edit2.setText(Float.toString(maxEntry));
                        }
                    }

                    storeScaleValues();
                    if (!bulkUpdating)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (deviceConfig.writeConfigAndVerify())
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up all twelve numeric fields again and clears their focus, so a field still being
     * edited runs its focus listener and commits its text. With refresh true, those listeners
     * store values without writing to the device.
     */
    private void clearAllFocus(boolean refresh)
    {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZero2Edit = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFull2Edit = (EditText) getView().findViewById(R.id.Input_Full_Label2);

        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZero2Edit = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFull2Edit = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        outMin1Edit = (EditText) getView().findViewById(R.id.Output_Min1_Label);
        outMax1Edit = (EditText) getView().findViewById(R.id.Output_Max1_Label);
        outMin2Edit = (EditText) getView().findViewById(R.id.Output_Min2_Label);
        outMax2Edit = (EditText) getView().findViewById(R.id.Output_Max2_Label);

        // Held only while the twelve clearFocus calls run, then set back to false below.
        bulkUpdating = refresh;
        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        inputZero2Edit.clearFocus();
        inputFull2Edit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        outputZero2Edit.clearFocus();
        outputFull2Edit.clearFocus();
        outMin1Edit.clearFocus();
        outMax1Edit.clearFocus();
        outMin2Edit.clearFocus();
        outMax2Edit.clearFocus();
        bulkUpdating = false;
    }

    /**
     * Highlights the touched view and returns true only for a release inside its bounds. Every
     * event first clears field focus, so pending text is stored before a picker opens.
     */
    private boolean handleTouchHighlight(View view, MotionEvent event)
    {
        // Clear focus so a pending field edit is validated before the touch is handled.
        clearAllFocus(true);

        boolean returnValue = false;
        int event_type = event.getActionMasked();
        // The event position is relative to the view, so adding left and top gives parent
        // coordinates, the same space as rect. A view at (100, 50) touched at (10, 5) tests point
        // (110, 55).
        int initialX = view.getLeft(); // initial position
        int initialY = view.getTop(); // initial position
        int x = initialX + (int) event.getX();
        int y = initialY + (int) event.getY();
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (event_type)
        {

            // Falls through, so a second finger down highlights the same way as the first.
            case MotionEvent.ACTION_POINTER_DOWN:
                // multi touch
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // multi touch
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // Only this case can return true; releasing outside the bounds resets the colour and
            // reports no click.
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if (rect.contains(x, y) == true)
                {
                    returnValue = true;
                }
                break;
            // Dragging outside drops the highlight, but only a release inside the bounds still
            // counts as a click.
            case MotionEvent.ACTION_MOVE:
                if (rect.contains(x, y) == false)
                {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
        }
        ;
        return returnValue;
    }

    /**
     * Attaches validators to all twelve numeric fields. The input bounds depend on inputType and
     * tempUnit, the output bounds are fixed, and the limit bounds come from the stored scale
     * values. Each listener keeps the bounds and flags it receives here.
     */
    private void setupValidators(View view)
    {
        float minimumT = 0.0f;
        float maximumT = 0.0f;

        switch (inputType)
        {
            case 0:
            {
                // Unit 1 is the source and tempUnit the target, the same argument order
                // onActivityResult uses with previousUnit.
                double temp = deviceConfig.convertTemperature(-210.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(760.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 1:
            {
                double temp = deviceConfig.convertTemperature(-200.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1372.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 2:
            {
                double temp = deviceConfig.convertTemperature(-260.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(400.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 3:
            {
                double temp = deviceConfig.convertTemperature(-50.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1768.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 4:
            {
                double temp = deviceConfig.convertTemperature(-50.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1768.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 5:
            {
                double temp = deviceConfig.convertTemperature(-200.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1000.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 6:
            {
                double temp = deviceConfig.convertTemperature(260.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1820.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 7:
            {
                double temp = deviceConfig.convertTemperature(-230.0, 1, tempUnit);
                minimumT = (float) temp;
                temp = deviceConfig.convertTemperature(1300.0, 1, tempUnit);
                maximumT = (float) temp;
                break;
            }
            case 8:
            {
                // Types 8 and 9 use fixed numeric bounds with no unit conversion.
                minimumT = -100.0f;
                maximumT = 100.0f;
                break;
            }
            case 9:
            {
                minimumT = -1000.0f;
                maximumT = 1000.0f;
                break;
            }
            // An unlisted type leaves both bounds at 0, so the margin is 0 and every input field
            // is clamped to 0.
            default:
            {
                break;
            }
        }

        // Widens the range by 10% of its span on each side: for type 8, -100 to 100 gives a margin
        // of 20 and bounds of -120 to 120.
        float margin = (maximumT - minimumT) * 0.1f;
        minimumT -= margin;
        maximumT += margin;

        EditText edit1 = (EditText) view.findViewById(R.id.Input_Zero_Label);
        attachRangeValidator(edit1, minimumT, maximumT);
        EditText edit2 = (EditText) view.findViewById(R.id.Input_Full_Label);
        attachRangeValidator(edit2, minimumT, maximumT);
        EditText edit3 = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        attachRangeValidator(edit3, minimumT, maximumT);
        EditText edit4 = (EditText) view.findViewById(R.id.Input_Full_Label2);
        attachRangeValidator(edit4, minimumT, maximumT);

        // Output scale bounds: the low end drops by a fixed 0.5 and the high end rises by 10% of
        // 16, giving 3.5 to 21.6.
        float minimumV = 4.0f;
        float maximumV = 20.0f;
        float margin2 = (maximumV - minimumV) * 0.1f;
        minimumV -= 0.5f;
        maximumV += margin2;

        edit1 = (EditText) view.findViewById(R.id.Output_Zero_Label);
        attachRangeValidator(edit1, minimumV, maximumV);
        edit2 = (EditText) view.findViewById(R.id.Output_Full_Label);
        attachRangeValidator(edit2, minimumV, maximumV);
        edit3 = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        attachRangeValidator(edit3, minimumV, maximumV);
        edit4 = (EditText) view.findViewById(R.id.Output_Full_Label2);
        attachRangeValidator(edit4, minimumV, maximumV);

        float minimum1 = 3.5f;
        float minimum2 = 3.5f;
        // The absolute value turns a negative computeRange result into a positive bound, and the
        // cap then limits it to 24.
        float maximum1 = Math.abs(computeRange1());
        float maximum2 = Math.abs(computeRange2());
        if (maximum1 > 24.0f)
        {
            maximum1 = 24.0f;
        }
        if (maximum2 > 24.0f)
        {
            maximum2 = 24.0f;
        }

        edit1 = (EditText) view.findViewById(R.id.Output_Min1_Label);
        edit2 = (EditText) view.findViewById(R.id.Output_Max1_Label);
        // The limit booleans are copied into the listeners now; a later switch change only reaches
        // them when setupValidators runs again.
        attachPairValidator(edit1, edit2, minimum1, maximum1, ch1MinLimitEnabled, ch1MaxLimitEnabled);

        edit1 = (EditText) view.findViewById(R.id.Output_Min2_Label);
        edit2 = (EditText) view.findViewById(R.id.Output_Max2_Label);
        attachPairValidator(edit1, edit2, minimum2, maximum2, ch2MinLimitEnabled, ch2MaxLimitEnabled);
    }

    /**
     * Sends the message as a broadcast with the "com.galtatec.intent.STATUS" action and a "STATUS"
     * extra.
     */
    private void broadcastStatus(String message)
    {
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(statusIntent);
    }


    /**
     * Builds the view, fills it when a device name is in the map, and attaches the picker, switch
     * and button listeners. connectionManager was set in onCreate, which runs before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_sp233_config, container, false);

        // Without a device name the map may lack the keys populateFields casts, so both calls are
        // skipped; onResume then navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            populateFields(root);
            setupValidators(root);
        }

        // Set up touch listeners that give a visual highlight to a touched view.
        final View inputTypeButton = root.findViewById(R.id.Input_Type_Button);
        // Consumes every touch event, so the click action runs only here after
        // handleTouchHighlight reports a release inside the button.
        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean isReleased = handleTouchHighlight(view, event);
                if (isReleased)
                {
                    // Trigger on-click.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_SPx33);
                    // The current index is passed so the list opens on the selection already in
                    // use.
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 selects the input type branch in onActivityResult.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        };
        inputTypeButton.setOnTouchListener(touchListener);

        final View inputFilterButton = root.findViewById(R.id.Input_Filter_Button);
        touchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean isReleased = handleTouchHighlight(view, event);
                if (isReleased)
                {
                    // Trigger on-click.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 selects the filter branch in onActivityResult.
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        };
        inputFilterButton.setOnTouchListener(touchListener);

        final View outputBreakButton = root.findViewById(R.id.Output_Break_Button);
        touchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean isReleased = handleTouchHighlight(view, event);
                if (isReleased)
                {
                    // Trigger on-click.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    // Request code 2 selects the break direction branch in onActivityResult.
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        };
        outputBreakButton.setOnTouchListener(touchListener);

        final View tempUnitButton = root.findViewById(R.id.Unit_Button);
        touchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean isReleased = handleTouchHighlight(view, event);
                if (isReleased)
                {
                    // Trigger on-click.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx33);
                    intent.putExtra("SelectedItem", (int) tempUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    // Request code 3 selects the temperature unit branch in onActivityResult.
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        };
        tempUnitButton.setOnTouchListener(touchListener);

        // Turning SetNamur on sets the low six bits of EN_OUT_LIMITS, enables all four limits and
        // forces them to 3.7 and 20.7; turning it off clears only bit 0x10.
        namurSwitch = (Switch) root.findViewById(R.id.SetNamur_Check);
        namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Flags 0x00 become 0x3F, which covers the four limit bits and the SetNamur
                    // bit.
                    outLimitFlags |= 0b111111;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinLimitEnabled = true;
                    ch1MaxLimitEnabled = true;
                    ch2MinLimitEnabled = true;
                    ch2MaxLimitEnabled = true;

                    outMin1 = 3.7f;
                    outMax1 = 20.7f;
                    outMin2 = 3.7f;
                    outMax2 = 20.7f;
                    connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
                } else
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Clears only bit 0x10: flags 0x3F become 0x2F, so the four limit switches
                    // stay on after SetNamur is turned off.
                    outLimitFlags &= 0b1111111111101111;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                }

                // No status message is broadcast for this write.
                deviceConfig.writeConfigAndVerify();
                // Skipped when populateFields itself set the switch, which would otherwise start
                // another populateFields call.
                if (!suppressListeners)
                {
                    populateFields(root);
                }
            }
        });

        // Each limit switch sets or clears its own bit, updates its boolean, writes, and redraws
        // unless suppressed; for flags 0x05, turning off the channel 1 minimum gives 0x04.
        ch1MinSwitch = (Switch) root.findViewById(R.id.Ch1_Min_Limit);
        ch1MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags |= 0b0001;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinLimitEnabled = true;
                } else
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags &= 0b1111111111111110;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinLimitEnabled = false;
                }

                deviceConfig.writeConfigAndVerify();
                if (!suppressListeners)
                {
                    populateFields(getView());
                }
            }
        });

        // Same pattern for the channel 1 maximum, bit 0x02.
        ch1MaxSwitch = (Switch) root.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags |= 0b0010;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MaxLimitEnabled = true;
                } else
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags &= 0b1111111111111101;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MaxLimitEnabled = false;
                }

                deviceConfig.writeConfigAndVerify();
                if (!suppressListeners)
                {
                    populateFields(getView());
                }
            }
        });


        // Same pattern for the channel 2 minimum, bit 0x04.
        ch2MinSwitch = (Switch) root.findViewById(R.id.Ch2_Min_Limit);
        ch2MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags |= 0b0100;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MinLimitEnabled = true;
                } else
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags &= 0b1111111111111011;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MinLimitEnabled = false;
                }

                deviceConfig.writeConfigAndVerify();
                if (!suppressListeners)
                {
                    populateFields(getView());
                }
            }
        });

        // Same pattern for the channel 2 maximum, bit 0x08.
        ch2MaxSwitch = (Switch) root.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags |= 0b1000;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MaxLimitEnabled = true;
                } else
                {
                    outLimitFlags = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags &= 0b1111111111110111;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MaxLimitEnabled = false;
                }

                deviceConfig.writeConfigAndVerify();
                if (!suppressListeners)
                {
                    populateFields(getView());
                }
            }
        });

        final View readButton = root.findViewById(R.id.Read_Config);
        readButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Reloads the map from the device, then redraws and rebuilds the validator bounds.
                deviceConfig.loadFromDevice();
                populateFields(root);
                setupValidators(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // Clearing focus with refresh true stores any field still being edited without a write of
        // its own, so the single write below carries every value.
        final View writeButton = root.findViewById(R.id.Write_Config);
        writeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                clearAllFocus(true);
                if (deviceConfig.writeConfigAndVerify())
                {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else
                {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return root;
    }

    /**
     * Applies a picker result only when the list returns RESULT_OK; the request code chooses which
     * setting changes. The new value goes into the map, the screen is redrawn from the map, and
     * one write reports success or failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0)
            {
                // A result without the "ReturnSelected" extra reads as index 0.
                inputType = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // Bounds are rebuilt for the new type here; the limit maximum is computed from the
                // scale values still in the map, which the puts below then replace.
                setupValidators(getView());

                // Each input type resets both channels' input scaling to its own default span, the
                // same spans setupValidators uses before adding its margin.
                switch (inputType)
                {
                    case 0:
                    {
                        scaleLow = -210.0f;
                        scaleHigh = 760.0f;
                        scaleLow2 = -210.0f;
                        scaleHigh2 = 760.0f;
                        break;
                    }
                    case 1:
                    {
                        scaleLow = -200.0f;
                        scaleHigh = 1372.0f;
                        scaleLow2 = -200.0f;
                        scaleHigh2 = 1372.0f;
                        break;
                    }
                    case 2:
                    {
                        scaleLow = -260.0f;
                        scaleHigh = 400.0f;
                        scaleLow2 = -260.0f;
                        scaleHigh2 = 400.0f;
                        break;
                    }
                    case 3:
                    {
                        scaleLow = -50.0f;
                        scaleHigh = 1768.0f;
                        scaleLow2 = -50.0f;
                        scaleHigh2 = 1768.0f;
                        break;
                    }
                    case 4:
                    {
                        scaleLow = -50.0f;
                        scaleHigh = 1768.0f;
                        scaleLow2 = -50.0f;
                        scaleHigh2 = 1768.0f;
                        break;
                    }
                    case 5:
                    {
                        scaleLow = -200.0f;
                        scaleHigh = 1000.0f;
                        scaleLow2 = -200.0f;
                        scaleHigh2 = 1000.0f;
                        break;
                    }
                    case 6:
                    {
                        scaleLow = 260.0f;
                        scaleHigh = 1820.0f;
                        scaleLow2 = 260.0f;
                        scaleHigh2 = 1820.0f;
                        break;
                    }
                    case 7:
                    {
                        scaleLow = -230.0f;
                        scaleHigh = 1300.0f;
                        scaleLow2 = -230.0f;
                        scaleHigh2 = 1300.0f;
                        break;
                    }
                    case 8:
                    {
                        scaleLow = -100.0f;
                        scaleHigh = 100.0f;
                        scaleLow2 = -100.0f;
                        scaleHigh2 = 100.0f;
                        break;
                    }
                    case 9:
                    {
                        scaleLow = -1000.0f;
                        scaleHigh = 1000.0f;
                        scaleLow2 = -1000.0f;
                        scaleHigh2 = 1000.0f;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Only temperature types are converted, and only when the unit isn't 1: the
                // defaults above are given in unit 1.
                if ((tempUnit != 1) && (inputType < 8))
                {
                    double temp = deviceConfig.convertTemperature(scaleLow, 1, tempUnit);
                    double temp2 = deviceConfig.convertTemperature(scaleHigh, 1, tempUnit);
                    double temp3 = deviceConfig.convertTemperature(scaleLow2, 1, tempUnit);
                    double temp4 = deviceConfig.convertTemperature(scaleHigh2, 1, tempUnit);

                    scaleLow = (float) temp;
                    scaleHigh = (float) temp2;
                    scaleLow2 = (float) temp3;
                    scaleHigh2 = (float) temp4;
                }
                // A change of input type also resets both output scales to 4 and 20 and the limits
                // to 3.7 and 20.7.
                scaleOutLow = 4.0f;
                scaleOutHigh = 20.0f;
                scaleOutLow2 = 4.0f;
                scaleOutHigh2 = 20.0f;

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

                outMin1 = 3.7f;
                outMax1 = 20.7f;
                outMin2 = 3.7f;
                outMax2 = 20.7f;
                connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
            }

            if (requestCode == 1)
            {
                filterLevel = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if (requestCode == 2)
            {
                breakDirection = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }

            if (requestCode == 3)
            {
                // Kept so the field values can be converted from the unit they were entered in to
                // the newly chosen one.
                byte previousUnit = tempUnit;
                tempUnit = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT", tempUnit);

                setupValidators(getView());

                // Types 8 and 9 carry no temperature, so their scale values stay as they are. The
                // text of the fields is converted rather than the map values, so an edit not yet
                // stored is converted too.
                if (inputType < 8)
                {
                    inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                    inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
                    inputZero2Edit = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
                    inputFull2Edit = (EditText) getView().findViewById(R.id.Input_Full_Label2);
                    double newZero = deviceConfig.convertTemperature(readFloat(inputZeroEdit), previousUnit, tempUnit);
                    double newFull = deviceConfig.convertTemperature(readFloat(inputFullEdit), previousUnit, tempUnit);
                    double newZero2 = deviceConfig.convertTemperature(readFloat(inputZero2Edit), previousUnit, tempUnit);
                    double newFull2 = deviceConfig.convertTemperature(readFloat(inputFull2Edit), previousUnit, tempUnit);

                    scaleLow = (float) newZero;
                    scaleHigh = (float) newFull;
                    scaleLow2 = (float) newZero2;
                    scaleHigh2 = (float) newFull2;

                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }
            }

            // Must follow the puts above, because populateFields redraws entirely from the map.
            populateFields(getView());

            if (deviceConfig.writeConfigAndVerify())
            {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else
            {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * Runs before onCreateView, so connectionManager is ready there. The first time the
     * INITIALIZED key is absent, the configuration is loaded from the device, CJC_CONTROL is set
     * to byte 1, and the result is written back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity().getApplication();


        if (!isInitialized())
        {
            deviceConfig.loadFromDevice();
            // Lives in the application-wide map, so other instances of this fragment skip the
            // initial load until the key is removed.
            connectionManager.deviceProperties.put("INITIALIZED", true);
            connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
            deviceConfig.writeConfigAndVerify();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard once the activity is created.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here only because onCreateView returned a view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When a resumed fragment stops being visible, a field still being edited is committed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed())
        {
            // The fragment is leaving view
            if (!isVisibleToUser)
            {
                // With refresh false, the field that loses focus also writes to the device.
                clearAllFocus(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared so that switch and focus listeners refresh the screen again after onPause() raised the
        // flag.
        suppressListeners = false;
        // Without a device name there is nothing to show, so the activity navigates up instead of
        // reading the map.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Any focus listener that fires during this redraw stores values without writing to
            // the device.
            bulkUpdating = true;
            populateFields(getView());
            setupValidators(getView());
            bulkUpdating = false;
        }
    }

    /**
     * From here until onResume, switch and field listeners still update the map and write, but
     * they don't redraw the screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        suppressListeners = true;
    }
}

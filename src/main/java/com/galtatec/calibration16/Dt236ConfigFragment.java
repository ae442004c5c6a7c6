/*
 * Shows and edits a two-channel scaling and output-limit configuration kept in the
 * application-wide deviceProperties map of ConnectionManager, and pushes changes out through the
 * shared static scaleConverter. refreshViews copies the map into the fields and views, and
 * attachValidators binds focus-loss listeners that clamp each edited number, store all twelve edit
 * fields back into the map through storeScaleValues and call writeConfig. Picker buttons start
 * ActivityCustomList with a request code, and onActivityResult writes the returned code into the
 * map before refreshing and writing again. The four limit switches and the namur switch edit bits
 * of the EN_OUT_LIMITS short. Two static flags coordinate the listeners: refreshing stops the
 * focus-loss listeners from writing to the device, and suppressListeners stops the range
 * validators and switch listeners from re-running refreshViews.
 */
package com.galtatec.calibration16;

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
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Keeps working copies of the device settings in fields, which each refreshViews call reloads from
 * deviceProperties before it touches the views.
 */
public class Dt236ConfigFragment extends Fragment
{
    /**
     * Scratch holder reused for each string array refreshViews loads; codes such as inputType
     * index into whichever array it holds at that moment.
     */
    private String[] unitNames;
    /**
     * Static, so one flag is shared by every instance of this fragment; refreshViews raises it
     * around each setChecked call so the switch listeners skip their nested refreshViews.
     */
    private static boolean suppressListeners=false;    // suppress listeners for init
    /**
     * Also static; clearAllFocus and onResume raise it so focus-loss listeners still store field
     * values but skip the device write.
     */
    private static boolean refreshing=false;           // ignores text change listeners while refreshing
    private ConnectionManager connectionManager;
    private Switch ch1MinSwitch,ch1MaxSwitch;          // min and max switch enable channel 1
    private Switch ch2MinSwitch,ch2MaxSwitch;          // min and max switch enable channel 2
    private Switch namurSwitch;
    private EditText inputZeroLabel,inputZeroLabel2,inputFullLabel,inputFullLabel2;
    private EditText outputZeroLabel, outputZeroLabel2, outputFullLabel, outputFullLabel2;
    private EditText outputMin1Label,outputMin2Label,outputMax1Label,outputMax2Label;
    /**
     * One converter shared by all instances; this fragment calls its readConfig, writeConfig,
     * computeSlope and scale methods and never replaces it.
     */
    private static final ChannelConfig scaleConverter = new ChannelConfig();
    /**
     * Selection codes kept as bytes; refreshViews uses them directly as array indexes, so each
     * must lie within the length of its string array.
     */
    private byte opMode,inputType,inputType2,filterLevel,filterLevel2;
    private boolean ch1MinEnabled,ch1MaxEnabled,ch2MinEnabled,ch2MaxEnabled;
    /**
     * Bit 0x01 enables the channel 1 minimum, 0x02 the channel 1 maximum, 0x04 the channel 2
     * minimum, 0x08 the channel 2 maximum, and 0x10 marks namur mode; refreshViews decodes the
     * first four into the enabled flags.
     */
    private short enOutLimits;
    private float scaleLow,scaleHigh,scaleLow2,scaleHigh2; // scaling values for input limits
    private float scaleOutLow,scaleOutHigh,scaleOutLow2,scaleOutHigh2; // scaling values for output limits
    /**
     * Output limit values per channel, kept in step with OUT_MIN_1, OUT_MAX_1, OUT_MIN_2 and
     * OUT_MAX_2 in deviceProperties.
     */
    private float outMin1,outMin2,outMax1,outMax2;
    /**
     * Range shown in the allowed labels: both minimums are fixed at 3.5, and the maximums are the
     * absolute values of computeCh1Limit and computeCh2Limit.
     */
    private float ch1MinAllowed,ch2MinAllowed,ch1MaxAllowed,ch2MaxAllowed;

    /**
     * Reassigns connectionManager as a side effect and returns true when the INITIALIZED key holds
     * any non-null value, whatever that value is.
     */
    private boolean isInitialized()
    {
        boolean status;
        connectionManager = ((ConnectionManager) getActivity().getApplication());
        status = connectionManager.deviceProperties.get("INITIALIZED") != null;
        return status;
    }

    /**
     * Finds every field again through getView() on each call, so the stored values come from the views
     * shown now. An empty or unparsable field is stored as 0.
     */
    private void storeScaleValues()
    {
        // read float values from edit text fields. Input field labels and output field labels
        // are read, stored in fields and written to the shared device properties
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = (EditText) getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = (EditText) getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = (EditText) getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = (EditText) getView().findViewById(R.id.Output_Max2_Label);

        // A field left empty or holding text that does not parse becomes 0 here, and that 0 is
        // then written into the map.
        scaleLow=readFloat(inputZeroLabel);
        scaleHigh=readFloat(inputFullLabel);
        scaleLow2=readFloat(inputZeroLabel2);
        scaleHigh2=readFloat(inputFullLabel2);
        scaleOutLow=readFloat(outputZeroLabel);
        scaleOutHigh=readFloat(outputFullLabel);
        scaleOutLow2=readFloat(outputZeroLabel2);
        scaleOutHigh2=readFloat(outputFullLabel2);
        outMin1=readFloat(outputMin1Label);
        outMax1=readFloat(outputMax1Label);
        outMin2=readFloat(outputMin2Label);
        outMax2=readFloat(outputMax2Label);

        // These are the keys refreshViews and both limit computations read back, so after this
        // call they all see the edited values.
        connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2",scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2",scaleOutHigh2);
        connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
        connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
        connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
        connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);
    }

    /**
     * Returns the channel 1 maximum allowed output: it reads the channel 1 scaling from
     * deviceProperties, not from the fields, derives a slope and maps it through the scale method
     * that matches inputType, capped at 24.
     */
    private float computeCh1Limit()
    {
        // 20 is the result kept when inputType matches none of the cases.
        float result=20, moNew;
        float mi, mo, co, ci;

        // read channel scaling values
        ci=(Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        // Arguments reach computeSlope in the order input high, input low, output high, output
        // low; a key absent from the map throws NullPointerException when its Float is unboxed.
        co=(Float)connectionManager.deviceProperties.get("SCALE_LOW");
        mi=(Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        mo=(Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");

        // compute sensor limits from updated scaling values and input type
        moNew=scaleConverter.computeSlope(ci,co,mi,mo);
        // Codes 0 to 2 share scaleOutput, 3 uses the narrow variant, 4 the radians variant, and 5
        // and 6 the wide variant, all with channel index 0.
        switch(inputType)
        {
            case 0:
                result=(float)scaleConverter.scaleOutput(0,moNew);
                break;
            case 1:
                result=(float)scaleConverter.scaleOutput(0,moNew);
                break;
            case 2:
                result=(float)scaleConverter.scaleOutput(0,moNew);
                break;
            case 3:
                result=(float)scaleConverter.scaleOutputNarrow(0,moNew);
                break;
            case 4:
                result=(float)scaleConverter.scaleOutputRadians(0,moNew);
                break;
            case 5:
                result=(float)scaleConverter.scaleOutputWide(0,moNew);
                break;
            case 6:
                result=(float)scaleConverter.scaleOutputWide(0,moNew);
                break;
            default:
                break;
        }
        // Only the upper side is capped: a result of 30 becomes 24, while a negative result passes
        // through unchanged and callers take its absolute value.
        if (result>24)
            result=24;

        return result;
    }

    /**
     * Mirror of computeCh1Limit for channel 2, using the keys ending in 2 and channel index 1 in
     * every scale call.
     */
    private float computeCh2Limit()
    {
        float result=20, moNew;
        float mi, mo, co, ci;
        byte tempType;

        // In opMode 2 channel 2 is computed with the channel 1 input type, matching how
        // onActivityResult copies the channel 1 scaling into channel 2 for that mode.
        if (opMode==2)
            tempType=inputType;
        else
            tempType=inputType2;

        // read channel scaling values
        ci=(Float)connectionManager.deviceProperties.get("SCALE_HIGH2");
        co=(Float)connectionManager.deviceProperties.get("SCALE_LOW2");
        mi=(Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        mo=(Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");

        // compute sensor limits from updated scaling values and input type
        moNew=scaleConverter.computeSlope(ci,co,mi,mo);
        switch(tempType)
        {
            case 0:
                result=(float)scaleConverter.scaleOutput(1,moNew);
                break;
            case 1:
                result=(float)scaleConverter.scaleOutput(1,moNew);
                break;
            case 2:
                result=(float)scaleConverter.scaleOutput(1,moNew);
                break;
            case 3:
                result=(float)scaleConverter.scaleOutputNarrow(1,moNew);
                break;
            case 4:
                result=(float)scaleConverter.scaleOutputRadians(1,moNew);
                break;
            case 5:
                result=(float)scaleConverter.scaleOutputWide(1,moNew);
                break;
            case 6:
                result=(float)scaleConverter.scaleOutputWide(1,moNew);
                break;
            default:
                break;
        }
        // Same one-sided cap at 24 as for channel 1.
        if (result>24)
            result=24;

        return result;
    }

    /**
     * Parses the text of an EditText as a float and returns 0 when parsing fails, which includes
     * an empty field.
     */
    private float readFloat(EditText input)
    {
        float result=0;

        try
        {
            // Commas become points because the views are filled with Locale.getDefault formatting;
            // in a locale with a comma decimal separator the shown text "4,50" is parsed here as
            // 4.5.
            result = Float.valueOf(input.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException numEx)
        {
        }
        return result;
    }

    /**
     * Loads every setting from deviceProperties into the fields, then sets labels, edit texts,
     * visibility and enabled states in the given view for the current opMode, input types and
     * limit bits. It also recomputes the allowed limits, and when the namur bit is set it forces
     * the output limits and writes them back to the map. It attaches no listeners, so where bounds
     * must change callers follow it with attachValidators.
     */
    private void refreshViews(View inflatedFrame)
    {
        // requires view to access text and labels so call this after view is inflated and stable
        Resources res = getResources();
        String textValue;

        // Each key must be present with the matching boxed type; an absent key throws
        // NullPointerException on unboxing and a different type throws ClassCastException.
        opMode=(Byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType=(Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel=(Byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        inputType2=(Byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2=(Byte)connectionManager.deviceProperties.get("FILTER_LEVEL2");
        scaleLow=(Float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh=(Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2=(Float)connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2=(Float)connectionManager.deviceProperties.get("SCALE_HIGH2");
        scaleOutLow=(Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh=(Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        scaleOutLow2=(Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        scaleOutHigh2=(Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        outMin1=(Float)connectionManager.deviceProperties.get("OUT_MIN_1");
        outMax1=(Float)connectionManager.deviceProperties.get("OUT_MAX_1");
        outMin2=(Float)connectionManager.deviceProperties.get("OUT_MIN_2");
        outMax2=(Float)connectionManager.deviceProperties.get("OUT_MAX_2");

        // hide channel 2
        final RelativeLayout inputType2Button = (RelativeLayout) inflatedFrame.findViewById(R.id.Input2_Type_Button);
        View thickLine1 = inflatedFrame.findViewById(R.id.ThickLine1);

        // Any opMode other than 0 hides the channel 2 input type button and the line between the
        // channels; opMode 0 shows them.
        if (opMode!=0) // channel 2 input not used
        {
            inputType2Button.setVisibility(View.GONE);      // hide channel 2 input type button
            thickLine1.setVisibility(View.GONE);             // hide line between Chs 1&2
        }
        else
        {
            inputType2Button.setVisibility(View.VISIBLE);     // reveal channel 2 input type button
            thickLine1.setVisibility(View.VISIBLE);            // reveal line between Chs 1&2
        }

        // hide channel 2 filter button
        final RelativeLayout input2TypeButton = (RelativeLayout) inflatedFrame.findViewById(R.id.Input2_Filter_Button);
        // Same opMode rule for the channel 2 filter button.
        if (opMode!=0) // channel 2 input not used
        {
            input2TypeButton.setVisibility(View.GONE);      // hide channel 2 filter button
        }
        else
        {
            input2TypeButton.setVisibility(View.VISIBLE);     // reveal channel 2 filter button
        }

        // hide channel 2 input selection header
        TextView linkInputOptions;
        linkInputOptions = (TextView)inflatedFrame.findViewById(R.id.HeaderInput2Options);
        // The channel 2 input options header follows the same rule.
        if (opMode!=0) // channel 2 input not used
        {
            linkInputOptions.setVisibility(View.GONE);
        }
        else
        {
            linkInputOptions.setVisibility(View.VISIBLE);
        }

        // update text fields magnitudes
        unitNames = res.getStringArray(R.array.Input_Type_TTx36);
        // Labels show the array entry at each code, so inputType 3 shows the fourth entry of
        // Input_Type_TTx36.
        TextView mTextView = (TextView) inflatedFrame.findViewById(R.id.Input_Type_TextView);
        textValue = unitNames[inputType];
        mTextView.setText(textValue);

        mTextView = (TextView) inflatedFrame.findViewById(R.id.Input2_Type_TextView);
        textValue = unitNames[inputType2];
        mTextView.setText(textValue);

        // Both filter labels index the filter array, and opMode then indexes the OpMode_DT array.
        unitNames = res.getStringArray(R.array.Input_Filt_SP23x);
        mTextView = (TextView) inflatedFrame.findViewById(R.id.Input_Filter_TextView);
        textValue = unitNames[filterLevel];
        mTextView.setText(textValue);

        mTextView = (TextView) inflatedFrame.findViewById(R.id.Input2_Filter_TextView);
        textValue = unitNames[filterLevel2];
        mTextView.setText(textValue);

        unitNames = res.getStringArray(R.array.OpMode_DT);
        mTextView = (TextView) inflatedFrame.findViewById(R.id.OpMode_TextView);
        textValue = unitNames[opMode];
        mTextView.setText(textValue);

        unitNames = res.getStringArray(R.array.Poll_Units_TTx36);
        // Two passes set the zero and full unit labels of channel 1; any code outside 0 to 6
        // leaves the label text unchanged.
        for (int i=0; i<2; i++)
        {
            if (i==0)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Input_Zero_Unit_Label);
            else if (i==1)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Input_Full_Unit_Label);
            // The cases fall through, so codes 0 to 4 share the first unit string and codes 5 and
            // 6 the second.
            switch(inputType)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    textValue = unitNames[0];
                    mTextView.setText(textValue);
                    break;
                case 5:
                case 6:
                    textValue = unitNames[1];
                    mTextView.setText(textValue);
                    break;
                default:
                    break;
            }
        }
        // Channel 2 unit labels are hidden in opMode 1; otherwise they take their unit from
        // inputType in opMode 2 and from inputType2 in any other mode.
        for (int i=0; i<2; i++)
        {
            if (i==0)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Input_Zero_Unit_Label2);
            else if (i==1)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Input_Full_Unit_Label2);
            if (opMode==1)
            {
                mTextView.setVisibility(View.GONE);
            }
            else
            {
                mTextView.setVisibility(View.VISIBLE);
                byte tempType;
                // opMode 2 shows channel 2 units from the channel 1 input type.
                if (opMode==2)
                    tempType=inputType;
                else
                    tempType=inputType2;
                switch(tempType)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        textValue = unitNames[0];
                        mTextView.setText(textValue);
                        break;
                    case 5:
                    case 6:
                        textValue = unitNames[1];
                        mTextView.setText(textValue);
                        break;
                    default:
                        break;
                }
            }
        }
        // Output unit labels always read "mA"; the channel 2 pair is hidden only in opMode 1.
        for (int i=0; i<2; i++)
        {
            if (i==0)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Output_Zero_Unit_Label);
            else if (i==1)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Output_Full_Unit_Label);
            mTextView.setText("mA");
        }
        for (int i=0; i<2; i++)
        {
            if (i==0)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Output_Zero_Unit_Label2);
            else if (i==1)
                mTextView = (TextView)inflatedFrame.findViewById(R.id.Output_Full_Unit_Label2);
            if (opMode==1)
                mTextView.setVisibility(View.GONE);
            else
                mTextView.setVisibility(View.VISIBLE);
            mTextView.setText("mA");
        }

        // show scaling values in the edit fields
        String scaleLowText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Values are shown with two decimals in the default locale, so 4.0 appears as "4.00" or
        // "4,00", and readFloat accepts both forms.
        inputZeroLabel = (EditText) inflatedFrame.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(""+scaleLowText);
        // channel 2 labels optionally hidden
        String scaleLow2Text = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) inflatedFrame.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(""+scaleLow2Text);
        // Only opMode 1 hides the channel 2 scaling fields; opMode 2 keeps them visible.
        if (opMode==1)
        {
            inputZeroLabel2.setVisibility(View.GONE);
        }
        else
        {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }
        String scaleHighText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) inflatedFrame.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(""+scaleHighText);
        // channel 2 labels optionally hidden
        String scaleHigh2Text = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) inflatedFrame.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(""+scaleHigh2Text);
        if (opMode==1)
        {
            inputFullLabel2.setVisibility(View.GONE);
        }
        else
        {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }
        // Output scaling and limit fields are filled in the same two-decimal format.
        String scaleOutLowText = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = (EditText) inflatedFrame.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(""+scaleOutLowText);
        String scaleOutHighText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText) inflatedFrame.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(""+scaleOutHighText);
        String scaleOutLow2Text = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText) inflatedFrame.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(""+scaleOutLow2Text);
        String outMin1Text = String.format(Locale.getDefault(), "%.2f", outMin1);
        outputMin1Label = (EditText) inflatedFrame.findViewById(R.id.Output_Min1_Label);
        outputMin1Label.setText(""+outMin1Text);
        String outMax1Text = String.format(Locale.getDefault(), "%.2f", outMax1);
        outputMax1Label = (EditText) inflatedFrame.findViewById(R.id.Output_Max1_Label);
        outputMax1Label.setText(""+outMax1Text);
        String outMin2Text = String.format(Locale.getDefault(), "%.2f", outMin2);
        outputMin2Label = (EditText) inflatedFrame.findViewById(R.id.Output_Min2_Label);
        outputMin2Label.setText(""+outMin2Text);
        String outMax2Text = String.format(Locale.getDefault(), "%.2f", outMax2);
        outputMax2Label = (EditText) inflatedFrame.findViewById(R.id.Output_Max2_Label);

        TextView ch1MinAllowedLabel, ch1MaxAllowedLabel, ch2MinAllowedLabel, ch2MaxAllowedLabel;
        ch1MinAllowedLabel=(TextView)inflatedFrame.findViewById(R.id.Ch1MinAllowed);
        ch1MaxAllowedLabel=(TextView)inflatedFrame.findViewById(R.id.Ch1MaxAllowed);
        ch2MinAllowedLabel=(TextView)inflatedFrame.findViewById(R.id.Ch2MinAllowed);
        ch2MaxAllowedLabel=(TextView)inflatedFrame.findViewById(R.id.Ch2MaxAllowed);
        // The minimum allowed output is fixed at 3.5 for both channels, while the maximum comes
        // from the scaling now stored in deviceProperties.
        ch1MinAllowed=3.5F;
        ch1MaxAllowed=computeCh1Limit();
        // Absolute value, so a negative computed limit is shown as its magnitude, for example -22
        // as 22.00.
        ch1MaxAllowed=Math.abs(ch1MaxAllowed);
        ch2MinAllowed=3.5F;
        ch2MaxAllowed=computeCh2Limit();
        ch2MaxAllowed=Math.abs(ch2MaxAllowed);

        outputMax2Label.setText(""+outMax2Text);

        String minCh1=String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String maxCh1=String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed);
        // A NaN limit would format as "NaN", so the label gets an empty string instead.
        String nanLabel="";
        if (Float.isNaN(ch1MaxAllowed))
            maxCh1=nanLabel;
        ch1MinAllowedLabel.setText(minCh1);
        ch1MaxAllowedLabel.setText(maxCh1);

        String minCh2=String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String maxCh2=String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed);
        if (Float.isNaN(ch2MaxAllowed))
            maxCh2=nanLabel;
        ch2MinAllowedLabel.setText(minCh2);
        ch2MaxAllowedLabel.setText(maxCh2);

        if (opMode==1)
        {
            outputZeroLabel2.setVisibility(View.GONE);
        }
        else
        {
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }
        String scaleOutHigh2Text = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText) inflatedFrame.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(""+scaleOutHigh2Text);

        if (opMode==1)
        {
            outputFullLabel2.setVisibility(View.GONE);
        }
        else
        {
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Decodes the four limit bits; for example 0x05 enables only the channel 1 minimum and the
        // channel 2 minimum.
        enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        ch1MinEnabled=(enOutLimits&0x01)==0x01;
        ch1MaxEnabled=(enOutLimits&0x02)==0x02;
        ch2MinEnabled=(enOutLimits&0x04)==0x04;
        ch2MaxEnabled=(enOutLimits&0x08)==0x08;
        Switch namurCheck = (Switch) inflatedFrame.findViewById(R.id.SetNamur_Check);
        // Namur bit set: the switch is checked under suppressListeners, the four output limits are
        // forced to 3.7 and 20.7 on both channels and written to the fields and the map, and all
        // four limit switches and fields are disabled.
        if ((enOutLimits&0x10)==0x10)
        {
            // setChecked fires the switch listener only when the state actually changes; that
            // listener still updates the bits and calls writeConfig, and this flag only stops its
            // nested refreshViews.
            suppressListeners=true;
            namurCheck.setChecked(true);
            suppressListeners=false;
            String namurMin1Text,namurMax1Text;
            // These forced values replace whatever the OUT_MIN and OUT_MAX keys held, on every
            // refresh while the bit is set.
            outMin1=3.7F;
            outMax1=20.7F;
            outMin2=3.7F;
            outMax2=20.7F;
            namurMin1Text = String.format(Locale.getDefault(), "%.2f", outMin1);
            outputMin1Label = (EditText) inflatedFrame.findViewById(R.id.Output_Min1_Label);
            outputMin1Label.setText(""+namurMin1Text);
            namurMax1Text = String.format(Locale.getDefault(), "%.2f", outMax1);
            outputMax1Label = (EditText) inflatedFrame.findViewById(R.id.Output_Max1_Label);
            outputMax1Label.setText(""+namurMax1Text);
            outMin2Text = String.format(Locale.getDefault(), "%.2f", outMin2);
            outputMin2Label = (EditText) inflatedFrame.findViewById(R.id.Output_Min2_Label);
            outputMin2Label.setText(""+outMin2Text);
            outMax2Text = String.format(Locale.getDefault(), "%.2f", outMax2);
            outputMax2Label = (EditText) inflatedFrame.findViewById(R.id.Output_Max2_Label);
            outputMax2Label.setText(""+outMax2Text);
            connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);

            TextView hideThisLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);

            Switch hideThisSwitch;
            // Disabled switches cannot be toggled, so the individual limit bits stay as they are
            // while the namur bit is set.
            hideThisSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch1_Min_Limit);
            hideThisSwitch.setEnabled(false);
            hideThisSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch1_Max_Limit);
            hideThisSwitch.setEnabled(false);
            hideThisSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch2_Min_Limit);
            hideThisSwitch.setEnabled(false);
            hideThisSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch2_Max_Limit);
            hideThisSwitch.setEnabled(false);

            // The loop index picks which of the four limit fields to disable.
            for (int i=0; i<4; i++)
            {
                if (i==0)
                    hideThisLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);
                if(i==1)
                    hideThisLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Max1_Label);
                if (i==2)
                    hideThisLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min2_Label);
                if (i==3)
                    hideThisLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Max2_Label);
                hideThisLabel.setEnabled(false);
            }
        }
        else // NAMUR not enabled
        {
            // Namur bit clear: the switch is unchecked and all four limit switches and fields are
            // enabled, though the per-limit blocks below disable each field whose bit is clear.
            suppressListeners=true;
            namurCheck.setChecked(false);
            suppressListeners=false;

            Switch reEnableSwitch;
            reEnableSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch1_Min_Limit);
            reEnableSwitch.setEnabled(true);
            reEnableSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch1_Max_Limit);
            reEnableSwitch.setEnabled(true);
            reEnableSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch2_Min_Limit);
            reEnableSwitch.setEnabled(true);
            reEnableSwitch = (Switch)inflatedFrame.findViewById(R.id.Ch2_Max_Limit);
            reEnableSwitch.setEnabled(true);

            TextView reEnableLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);
            for (int i=0; i<4; i++)
            {
                if (i==0)
                    reEnableLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);
                if(i==1)
                    reEnableLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Max1_Label);
                if (i==2)
                    reEnableLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Min2_Label);
                if (i==3)
                    reEnableLabel = (TextView)inflatedFrame.findViewById(R.id.Output_Max2_Label);
                reEnableLabel.setEnabled(true);
            }

        }

        // Each limit block checks its switch from one bit and leaves its field enabled only when
        // that bit is set and the namur bit is clear; with 0x11 the channel 1 minimum switch is
        // checked but its field is disabled.
        Switch limitCheck = (Switch) inflatedFrame.findViewById(R.id.Ch1_Min_Limit);
        int maskEN = 0x0001;
        if ((enOutLimits&maskEN)==maskEN)
        {
            suppressListeners=true;
            limitCheck.setChecked(true);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);
            // The namur bit keeps the field disabled even when its own limit is enabled.
            if ((enOutLimits&0x10)!=0x10)
                switchText.setEnabled(true);
            else
                switchText.setEnabled(false);
        }
        else
        {
            suppressListeners=true;
            limitCheck.setChecked(false);
            suppressListeners=false;

            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Min1_Label);
            switchText.setEnabled(false);
        }

        limitCheck = (Switch) inflatedFrame.findViewById(R.id.Ch1_Max_Limit);
        // Same pattern for the channel 1 maximum, bit 0x02.
        maskEN = 0x0002;
        if ((enOutLimits&maskEN)==maskEN)
        {
            suppressListeners=true;
            limitCheck.setChecked(true);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Max1_Label);
            if ((enOutLimits&0x10)!=0x10)
                switchText.setEnabled(true);
            else
                switchText.setEnabled(false);
        }
        else
        {
            suppressListeners=true;
            limitCheck.setChecked(false);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Max1_Label);
            switchText.setEnabled(false);
        }

        limitCheck = (Switch) inflatedFrame.findViewById(R.id.Ch2_Min_Limit);
        // Same pattern for the channel 2 minimum, bit 0x04.
        maskEN = 0x0004;
        if ((enOutLimits&maskEN)==maskEN)
        {
            suppressListeners=true;
            limitCheck.setChecked(true);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Min2_Label);
            if ((enOutLimits&0x10)!=0x10)
                switchText.setEnabled(true);
            else
                switchText.setEnabled(false);
        }
        else
        {
            suppressListeners=true;
            limitCheck.setChecked(false);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Min2_Label);
            switchText.setEnabled(false);
        }

        limitCheck = (Switch) inflatedFrame.findViewById(R.id.Ch2_Max_Limit);
        // Same pattern for the channel 2 maximum, bit 0x08.
        maskEN = 0x0008;
        if ((enOutLimits&maskEN)==maskEN)
        {
            suppressListeners=true;
            limitCheck.setChecked(true);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Max2_Label);
            if ((enOutLimits&0x10)!=0x10)
                switchText.setEnabled(true);
            else
                switchText.setEnabled(false);
        }
        else
        {
            suppressListeners=true;
            limitCheck.setChecked(false);
            suppressListeners=false;
            TextView switchText = (TextView)inflatedFrame.findViewById(R.id.Output_Max2_Label);
            switchText.setEnabled(false);
        }

        // Five channel 2 labels share the rule of being hidden only in opMode 1.
        for (int i=0; i<5; i++)
        {
            if (i==0)
                mTextView = (TextView) inflatedFrame.findViewById(R.id.Zero_Unit_Equals2);
            else if (i==1)
                mTextView = (TextView) inflatedFrame.findViewById(R.id.Full_Unit_Equals2);
            else if (i==2)
                mTextView = (TextView) inflatedFrame.findViewById(R.id.OutCh2IO_Label);
            else if (i==3)
                mTextView = (TextView) inflatedFrame.findViewById(R.id.In2_IO_Label);
            else if (i==4)
                mTextView = (TextView) inflatedFrame.findViewById(R.id.Out2_IO_Label);
            if (opMode==1)
            {
                mTextView.setVisibility(View.GONE);
            }
            else
            {
                mTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Makes the EditText clamp its number to the range min to max when it loses focus, then store
     * all fields, write to the device when allowed and, unless suppressed, rebuild the views and
     * validators. The bounds are captured when the listener is attached, so attachValidators must
     * run again for new bounds to apply; setOnFocusChangeListener replaces any earlier listener on
     * the field.
     */
    private void attachRangeValidator(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            float outMin = min;
            float outMax = max;

            // Acts only when focus leaves the field.
            if (!hasFocus)
            {
                // Only the typed value is checked; with bounds 2.4 and 21.6 an entry of 25 becomes
                // "21.6" and 1 becomes "2.4", written with Float.toString rather than locale
                // formatting.
                float v1=readFloat(editText);
                if (v1<outMin)
                {
                    editText.setText(Float.toString(outMin));
                }
                if (v1>outMax)
                {
                    editText.setText(Float.toString(outMax));
                }

                // storeScaleValues reads the field again, so the clamped text, not the typed one,
                // is what reaches deviceProperties.
                storeScaleValues();                         // update global configuration objects
                // No device write happens while refreshing is raised or when DEVICE_NAME is
                // absent; the inner check also skips it when DEMO_MODE is present.
                if ((!refreshing) && (connectionManager.deviceProperties.get("DEVICE_NAME")!=null))
                {                                           // update device with latest valid configuration
                    if (connectionManager.deviceProperties.get("DEMO_MODE")==null)
                    {                           // write config if not in demo mode
                        // The boolean from writeConfig selects which status string is broadcast.
                        boolean success = scaleConverter.writeConfig();
                        if (success)
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                    }
                }

                // The refresh recomputes the allowed limits from the new scaling and re-attaches
                // every validator with bounds that match it.
                if (!suppressListeners)
                {                                   // refresh views for valid range check
                    refreshViews(getView());
                    attachValidators(getView());
                }
            }
            }
        });
    }

    /**
     * Attaches validators to a minimum and maximum output limit field that share the bounds min
     * and max. Each clamps its own field and, when both limits are enabled, resets itself if its
     * typed value is not strictly on its side of the other field. It then stores all fields and
     * writes to the device unless refreshing is raised or DEVICE_NAME is absent; no view refresh
     * follows.
     */
    private void attachPairValidator(final EditText editTextMin, final EditText editTextMax, final float min, final float max, final boolean minEnabled, final boolean maxEnabled)
    {
        editTextMin.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                float outMin = min;
                float outMax = max;
                // Acts only when focus leaves the minimum field.
                if (!hasFocus)
                {
                    // Both values are read before any clamping, so the comparisons below use the
                    // typed minimum, not the clamped one.
                    float v1=readFloat(editTextMin);
                    float v2=readFloat(editTextMax);
                    if (v1<outMin)
                    {
                        editTextMin.setText(Float.toString(outMin));
                    }
                    if (v1>outMax)
                    {
                        editTextMin.setText(Float.toString(outMax));
                    }
                    // This check runs last and wins: with the maximum at 20 and bound 22, typing
                    // 25 first gives "22.0", then 25 >= 20 resets the field to "3.5".
                    if ((minEnabled)&&(maxEnabled)&&(v1>=v2))
                    {
                        editTextMin.setText(Float.toString(outMin));
                    }
                    // The stored values include the other field of the pair exactly as it reads
                    // now.
                    storeScaleValues();                         // update global configuration objects
                    if ((!refreshing) && (connectionManager.deviceProperties.get("DEVICE_NAME")!=null))
                    {                                           // update device with latest valid configuration
                        boolean success = scaleConverter.writeConfig();
                        if (success)
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                    }
                }
            }
        });
        // The maximum field mirrors the minimum one, but falls back to the upper bound instead of
        // the lower.
        editTextMax.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            float outMin = min;
            float outMax = max;
            if (!hasFocus)
            {
                float v1=readFloat(editTextMin);
                float v2=readFloat(editTextMax);
                if (v2<outMin)
                {
                    editTextMax.setText(Float.toString(outMin));
                }
                if (v2>outMax)
                {
                    editTextMax.setText(Float.toString(outMax));
                }
                // With the minimum at 4 and bound 22, typing 3 gives "3.5" from the lower clamp,
                // then 3 <= 4 replaces it with "22.0".
                if ((minEnabled)&&(maxEnabled)&&(v2<=v1))
                {
                    editTextMax.setText(Float.toString(outMax));
                }
                storeScaleValues();                         // update global configuration objects
                if ((!refreshing) && (connectionManager.deviceProperties.get("DEVICE_NAME")!=null))
                {                                           // update device with latest valid configuration
                    boolean success = scaleConverter.writeConfig();
                    if (success)
                        broadcastStatus(getResources().getString(R.string.Config_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
            }
        });
    }

    /**
     * Looks up all twelve edit fields through getView() and clears their focus with refreshing set
     * to the given value. Only a field that holds focus fires its focus-loss listener, and passing
     * true lets that listener clamp and store without writing to the device; refreshing is reset
     * to false afterwards either way.
     */
    private void clearAllFocus(boolean newRefreshing)
    {
        // retrieve editText fields
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = (EditText) getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = (EditText) getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = (EditText) getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = (EditText) getView().findViewById(R.id.Output_Max2_Label);

        refreshing = newRefreshing;                       // ignore text listeners while refreshing
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        outputMin1Label.clearFocus();
        outputMax1Label.clearFocus();
        outputMin2Label.clearFocus();
        outputMax2Label.clearFocus();
        refreshing=false;           // done refreshing
    }

    /**
     * Draws the pressed highlight on a button row and returns true only for a release that lands
     * inside the view, which the callers treat as a click.
     */
    private boolean highlightOnTouch(View viewIn, MotionEvent eventIn )
    {
        boolean result = false;

        // Runs on every touch event; clearing focus first lets an edited field validate and store
        // its value before a picker opens, and with refreshing raised its listener skips the
        // device write.
        clearAllFocus(true);

        final View view = viewIn;                                      // highlight touched background
        final MotionEvent event = eventIn;

        // use actionMasked field to deal with pinch-zoom
        int motionAction = event.getActionMasked();

        // The rectangle is in parent coordinates, so the view-relative event positions are shifted
        // by getLeft and getTop before each contains check.
        Rect r = new Rect(view.getLeft(), view.getTop(),
                view.getRight(), view.getBottom());

        switch( motionAction )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Opaque highlight color while pressed; release, cancel and moving outside restore
                // opaque white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF); //reset background
                // Example: a view spanning 100 to 300 horizontally and released at event x 50
                // tests 150, which is inside; released at x 250 it tests 350 and is not.
                result = r.contains(view.getLeft() + (int)event.getX(),
                        view.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF); //reset background
                break;
            case MotionEvent.ACTION_MOVE:
                if (!r.contains(view.getLeft() + (int)event.getX(),
                        view.getTop() + (int) event.getY()))
                    view.setBackgroundColor(0xFFFFFFFF); //reset background
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Works out the allowed range for each edit field and attaches range and pair validators to
     * the fields in the given view. Each input range is widened by 10 percent of its span on both
     * ends. It reads inputType, inputType2, opMode and the four enabled flags, so those fields
     * must be current, and the limit computations read the scaling from deviceProperties.
     */
    private void attachValidators(View inflatedFrame)
    {
        // view required for access to EditText objects. Call this after view is inflated or stable
        // view could be the placeholder "inflatedFrame" object first seen in onCreate createView.
        float outMin, outMax;
        float inMin=0, inMax=0;
        float range;

        // An unknown code leaves both bounds at 0, which the widening keeps at 0 to 0.
        switch(inputType)
        {
            case 0:
                inMin=-20.0F;
                inMax=20.0F;
                break;
            case 1:
                inMin=0.0F;
                inMax=20.0F;
                break;
            case 2:
                inMin=4.0F;
                inMax=20.0F;
                break;
            case 3:
                inMin=0.0F;
                inMax=11.17F;
                break;
            case 4:
                inMin=-1.0F;
                inMax=1.0F;
                break;
            case 5:
                inMin=-500.0F;
                inMax=500.0F;
                break;
            case 6:
                inMin=0.0F;
                inMax=500.0F;
                break;
            default:
                break;
        }
        // The same 10 percent allowance widens every input range on both ends.
        float allowance = 0.1f;
        // Example: code 2 gives 4 to 20, span 16, so the fields accept 2.4 to 21.6; code 5 gives
        // -500 to 500, widened to -600 to 600.
        range=inMax-inMin;
        inMin=inMin-allowance*range;
        inMax=inMax+allowance*range;

        // view is the inflated view that is stable for accessing EditText labels, not the container
        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Zero_Label), inMin, inMax);
        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Full_Label), inMin, inMax);

        // In opMode 2 channel 2 shares the channel 1 input range.
        if (opMode==2)
        {
            attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Zero_Label2), inMin, inMax);
            attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Full_Label2), inMin, inMax);
        }
        else
        {
            // an unknown type keeps the widened channel 1 range
            switch(inputType2)
            {
                case 0:
                    inMin=-20.0F;
                    inMax=20.0F;
                    break;
                case 1:
                    inMin=0.0F;
                    inMax=20.0F;
                    break;
                case 2:
                    inMin=4.0F;
                    inMax=20.0F;
                    break;
                case 3:
                    inMin=0.0F;
                    inMax=11.17F;
                    break;
                case 4:
                    inMin=-1.0F;
                    inMax=1.0F;
                    break;
                case 5:
                    inMin=-500.0F;
                    inMax=500.0F;
                    break;
                case 6:
                    inMin=0.0F;
                    inMax=500.0F;
                    break;
                default:
                    break;
            }
            allowance = 0.1f;
            range=inMax-inMin;
            inMin=inMin-allowance*range;
            inMax=inMax+allowance*range;
            attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Zero_Label2), inMin, inMax);
            attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Input_Full_Label2), inMin, inMax);
        }

        // singled out min/max validators for output fields
        allowance = 0.1f;
        outMin = 3.5F;
        // The output scaling fields accept 3.5 up to 20 plus 10 percent of 16, which is 21.6.
        outMax = 20.0F + (20.0F - 4.0F) * allowance;

        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Output_Zero_Label), outMin, outMax);
        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Output_Full_Label), outMin, outMax);
        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Output_Zero_Label2), outMin, outMax);
        attachRangeValidator((EditText)inflatedFrame.findViewById(R.id.Output_Full_Label2), outMin, outMax);

        // Math.abs can lift a limit that came back below -24 over 24 again, hence the second cap:
        // -30 becomes 30 and then 24.
        float ch1Max=Math.abs(computeCh1Limit());
        float ch2Max=Math.abs(computeCh2Limit());

        if (ch1Max>24)
            ch1Max=24;
        if (ch2Max>24)
            ch2Max=24;

        // Both pairs use 3.5 as the lower bound and capture the enabled flags as they are now, so
        // a toggled limit switch takes effect in them only once attachValidators runs again.
        attachPairValidator((EditText)inflatedFrame.findViewById(R.id.Output_Min1_Label),(EditText)inflatedFrame.findViewById(R.id.Output_Max1_Label), 3.5F,ch1Max, ch1MinEnabled, ch1MaxEnabled);
        attachPairValidator((EditText)inflatedFrame.findViewById(R.id.Output_Min2_Label),(EditText)inflatedFrame.findViewById(R.id.Output_Max2_Label), 3.5F,ch2Max, ch2MinEnabled, ch2MaxEnabled);
    }

    /**
     * Sends the message as the STATUS string extra of a broadcast with this action, so any
     * receiver filtering on the action can show it; getActivity() must be non-null when it runs.
     */
    private void broadcastStatus(String message)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills it when a device is named, attaches validators and wires the
     * picker buttons, the five switches and the read and write buttons; the returned view is what
     * getView() later reaches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // hold inflated view here until all fields and labels are ready
        final View inflatedFrame = inflater.inflate(R.layout.fragment_dt236_config, container, false);

        // Without DEVICE_NAME the settings fields stay at 0 and the views keep their layout
        // values.
        if (connectionManager.deviceProperties.get("DEVICE_NAME")!=null)
            refreshViews(inflatedFrame);                    // call when inflated and stable
        // Validators are attached even without a device, so edits are still clamped and stored.
        attachValidators(inflatedFrame);                    // validate changes in text input fields

        // Each picker opens ActivityCustomList with its string array, current selection and
        // header; the request code tells onActivityResult which setting came back.
        inflatedFrame.findViewById(R.id.OpMode_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // The picker opens only for a release inside the button.
                if (highlightOnTouch(v, event))
                {
                    // performClick keeps the view's click handling, such as accessibility events,
                    // which this touch listener would otherwise bypass.
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);     // operation mode options
                    intent.putExtra("SelectedItem", (int)opMode);
                    intent.putExtra("Header", "Operating Mode Options");
                    // Request code 8 marks the op mode picker; the slide animations replace the
                    // default activity transition.
                    startActivityForResult(intent,8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true consumes every touch event, so the button receives the whole
                // gesture, including the release.
                return true;
            }
        });

        // Channel 1 input type picker, request code 0, preselecting inputType.
        inflatedFrame.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            if (highlightOnTouch(v, event))
            {
                v.performClick();
                Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                intent.putExtra("StringListId", R.array.Input_Type_TTx36);     // input type options
                intent.putExtra("SelectedItem", (int)inputType);
                intent.putExtra("Header", "Input Type Options");
                startActivityForResult(intent,0);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
            return true;
            }
        });

        // Channel 1 filter picker, request code 1, preselecting filterLevel.
        inflatedFrame.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            if (highlightOnTouch(v, event))
            {
                v.performClick();
                Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                intent.putExtra("StringListId", R.array.Input_Filt_SP23x);     // input filter options
                intent.putExtra("SelectedItem", (int)filterLevel);
                intent.putExtra("Header", "Filter Options");
                startActivityForResult(intent,1);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
            return true;
            }
        });

        // Channel 2 input type picker, request code 2; refreshViews hides this button whenever
        // opMode is not 0.
        inflatedFrame.findViewById(R.id.Input2_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            if (highlightOnTouch(v, event))
            {
                v.performClick();
                Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                intent.putExtra("StringListId", R.array.Input_Type_TTx36);     // input type options
                intent.putExtra("SelectedItem", (int)inputType2);
                intent.putExtra("Header", "Input Type Options");
                startActivityForResult(intent,2);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
            return true;
            }
        });

        // Channel 2 filter picker, request code 3, hidden by the same opMode rule.
        inflatedFrame.findViewById(R.id.Input2_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            if (highlightOnTouch(v, event))
            {
                v.performClick();
                Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                intent.putExtra("StringListId", R.array.Input_Filt_SP23x);     // input filter options
                intent.putExtra("SelectedItem", (int)filterLevel2);
                intent.putExtra("Header", "Filter Options");
                startActivityForResult(intent,3);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
            return true;
            }
        });

        // The namur switch rewrites EN_OUT_LIMITS and, when checked, the four output limits, then
        // writes the configuration and refreshes inflatedFrame unless suppressed.
        namurSwitch = (Switch) inflatedFrame.findViewById(R.id.SetNamur_Check);
        namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking sets the low six bits, covering all four limit bits and 0x10, and
                // forces the limits to 3.7 and 20.7; unchecking clears only 0x10, so the limit
                // bits stay set. Example: 0x05 becomes 0x3f, and unchecking then gives 0x2f.
                if (isChecked)
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits|=0x3f;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch1MinEnabled=true;
                    ch1MaxEnabled=true;
                    ch2MinEnabled=true;
                    ch2MaxEnabled=true;
                    outMin1=3.7F;
                    outMax1=20.7F;
                    outMin2=3.7F;
                    outMax2=20.7F;
                    connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);
                }
                else
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits&=0xffef;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                }

                // writeConfig runs on every change, including those made by refreshViews through
                // setChecked; only the refresh below is suppressed.
                scaleConverter.writeConfig();
                if (!suppressListeners)
                    refreshViews(inflatedFrame);
            }
        });

        // Each limit switch sets or clears its own bit, keeps its enabled flag in step, writes the
        // configuration and, unless suppressed, refreshes the views; clearing the channel 1
        // minimum turns 0x13 into 0x12.
        ch1MinSwitch = (Switch) inflatedFrame.findViewById(R.id.Ch1_Min_Limit);
        ch1MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits|=0x01;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch1MinEnabled=true;
                } else
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // The mask keeps every bit but 0x01, and the compound assignment narrows the
                    // int result back to a short.
                    enOutLimits&=0xfffe;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch1MinEnabled=false;
                }

                // The refresh that follows shows the new enabled state of the matching limit
                // field.
                scaleConverter.writeConfig();
                if (!suppressListeners)
                    refreshViews(getView());
            }
        });

        // Same pattern with bit 0x02, cleared through 0xfffd.
        ch1MaxSwitch = (Switch) inflatedFrame.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits|=0x02;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch1MaxEnabled=true;
                } else
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits&=0xfffd;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch1MaxEnabled=false;
                }

                scaleConverter.writeConfig();
                if (!suppressListeners)
                    refreshViews(getView());
            }
        });

        // Same pattern with bit 0x04, cleared through 0xfffb.
        ch2MinSwitch = (Switch) inflatedFrame.findViewById(R.id.Ch2_Min_Limit);
        ch2MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits|=0x04;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch2MinEnabled=true;
                } else
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits&=0xfffb;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch2MinEnabled=false;
                }

                scaleConverter.writeConfig();
                if (!suppressListeners)
                    refreshViews(getView());
            }
        });

        // Same pattern with bit 0x08, cleared through 0xfff7.
        ch2MaxSwitch = (Switch) inflatedFrame.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits|=0x08;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch2MaxEnabled=true;
                } else
                {
                    enOutLimits=(Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits&=0xfff7;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS",enOutLimits);
                    ch2MaxEnabled=false;
                }

                scaleConverter.writeConfig();
                if (!suppressListeners)
                    refreshViews(getView());
            }
        });

        inflatedFrame.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {                                               // request config read from device
                // Reloads through the shared converter, then refreshes the views and re-attaches
                // validators so the bounds match the loaded values before the read-success status
                // is broadcast.
                scaleConverter.readConfig();
                refreshViews(inflatedFrame);
                attachValidators(inflatedFrame);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        inflatedFrame.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {                                               // request config write to device
                // Clearing focus with refreshing raised stores any field still being edited
                // without its own device write, so the single writeConfig below sends it.
                clearAllFocus(true);
                boolean success = scaleConverter.writeConfig();
                if (success)
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        });

        return inflatedFrame;
    }

    /**
     * Receives the code picked in ActivityCustomList under the ReturnSelected extra, stores it in
     * the matching field and deviceProperties key and resets the related scaling, then refreshes
     * the views and writes the configuration. A result other than RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch below is keyed on the request code passed to startActivityForResult.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode==8)
            {
                // An absent extra reads as 0, and the int is narrowed to a byte before it is
                // stored.
                opMode = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE",opMode);
                // Switching to opMode 2 copies the channel 1 input scaling from the fields into
                // the channel 2 keys; any other mode resets channel 2 to the span of inputType2,
                // for example -500 to 500 for code 5.
                if (opMode==2)
                {
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh);
                }
                else
                {
                    // An unknown inputType2 keeps the current scaleLow2 and scaleHigh2 values.
                    switch(inputType2)
                    {
                        case 0:
                            scaleLow2=-20.0F;
                            scaleHigh2=20.0F;
                            break;
                        case 1:
                            scaleLow2=0.0F;
                            scaleHigh2=20.0F;
                            break;
                        case 2:
                            scaleLow2=4.0F;
                            scaleHigh2=20.0F;
                            break;
                        case 3:
                            scaleLow2=0.0F;
                            scaleHigh2=11.17F;
                            break;
                        case 4:
                            scaleLow2=-1.0F;
                            scaleHigh2=1.0F;
                            break;
                        case 5:
                            scaleLow2=-500.0F;
                            scaleHigh2=500.0F;
                            break;
                        case 6:
                            scaleLow2=0.0F;
                            scaleHigh2=500.0F;
                            break;
                        default:
                            break;
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
                }
            }
            // Channel 1 input type change: store the code, re-attach validators and reset the
            // channel 1 scaling.
            if (requestCode==0)
            {
                inputType = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE",inputType);

                // Runs with the new inputType, so both channel 1 input fields get that type's
                // widened range.
                attachValidators(getView());              // reattach scaling label limits

                // perform initial channel scaling on change for convenience
                switch(inputType)
                {
                    // Resets channel 1 scaling to the full span of the new type, for example 4 to
                    // 20 for code 2; an unknown code keeps the current values.
                    case 0:
                        scaleLow=-20.0F;
                        scaleHigh=20.0F;
                        break;
                    case 1:
                        scaleLow=0.0F;
                        scaleHigh=20.0F;
                        break;
                    case 2:
                        scaleLow=4.0F;
                        scaleHigh=20.0F;
                        break;
                    case 3:
                        scaleLow=0.0F;
                        scaleHigh=11.17F;
                        break;
                    case 4:
                        scaleLow=-1.0F;
                        scaleHigh=1.0F;
                        break;
                    case 5:
                        scaleLow=-500.0F;
                        scaleHigh=500.0F;
                        break;
                    case 6:
                        scaleLow=0.0F;
                        scaleHigh=500.0F;
                        break;
                    default:
                        break;
                }

                // The reset values must reach the map, because the next refreshViews reloads the
                // fields from it.
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
                if (opMode==2) // channel 2 follows the channel 1 input
                {
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh);
                }
            }
            // Filter picks only store the code; the refresh and write below still run.
            if (requestCode==1)
            {
                filterLevel = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL",filterLevel);
            }
            // Channel 2 input type change, handled like channel 1 but without the opMode 2 copy.
            if (requestCode==2)
            {
                inputType2 = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2",inputType2);

                // Re-attaches with the new inputType2 range, which the channel 2 fields get unless
                // opMode is 2.
                attachValidators(getView());              // reattach scaling label limits

                // perform initial channel scaling on change for convenience
                switch(inputType2)
                {
                    case 0:
                        scaleLow2=-20.0F;
                        scaleHigh2=20.0F;
                        break;
                    case 1:
                        scaleLow2=0.0F;
                        scaleHigh2=20.0F;
                        break;
                    case 2:
                        scaleLow2=4.0F;
                        scaleHigh2=20.0F;
                        break;
                    case 3:
                        scaleLow2=0.0F;
                        scaleHigh2=11.17F;
                        break;
                    case 4:
                        scaleLow2=-1.0F;
                        scaleHigh2=1.0F;
                        break;
                    case 5:
                        scaleLow2=-500.0F;
                        scaleHigh2=500.0F;
                        break;
                    case 6:
                        scaleLow2=0.0F;
                        scaleHigh2=500.0F;
                        break;
                    default:
                        break;
                }

                connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
            }
            if (requestCode==3)
            {
                filterLevel2 = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2",filterLevel2);
            }

            // Runs for every OK result, so a filter change is written to the device too, and the
            // broadcast reports the writeConfig outcome.
            refreshViews(getView());
            // configure device from class data
            boolean success = scaleConverter.writeConfig();
            if (success)
                broadcastStatus(getResources().getString(R.string.Config_Success));
            else
                broadcastStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    /**
     * Reads the configuration at most once while the INITIALIZED key stays in deviceProperties, so
     * later creations of the fragment reuse what the map already holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // connectionManager must be set here because onCreateView uses it before any other method
        // assigns it.
        connectionManager = ((ConnectionManager) getActivity().getApplication());

        // isInitialized also reassigns connectionManager.
        if (!isInitialized())
        {                                           // load config if initializing
            scaleConverter.readConfig();
            // Any non-null value marks the configuration as loaded, since isInitialized only tests
            // for presence.
            connectionManager.deviceProperties.put("INITIALIZED",true);
        }
    }

    /**
     * Runs after onCreateView, so getView() is available for the keyboard call below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard for the window holding getView().
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the fragment is hidden while resumed, clearing focus with refreshing false lets the
     * focused field's listener clamp, store and write its value. The isResumed check keeps
     * clearAllFocus, which needs getView(), from running when the fragment is not resumed.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if (isResumed())
        {
            if (!visible)
            {
                clearAllFocus(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause() sets this flag and this line clears it. In between, the focus-loss and switch
        // listeners skip refreshing the views.
        suppressListeners=false;
        // Without a device name, the views are not refreshed and NavUtils.navigateUpFromSameTask(getActivity()) is called instead.
        if (connectionManager.deviceProperties.get("DEVICE_NAME")==null)                    // make sure device is connected
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // refreshing is raised so any focus-loss listener fired during the refresh skips the
            // device write.
            refreshing = true;
            refreshViews(getView());              // refresh views in case settings changed
            attachValidators(getView());          // validate editText fields
            refreshing = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Static flag, so pausing this instance also stops the nested refreshes in every other
        // instance's listeners until some onResume clears it.
        suppressListeners=true;

    }
}

/*
 * Lets the user edit the configuration of a two-input, two-output device. The configuration is
 * held in the application-wide deviceProperties map and pushed out through the shared
 * configTransfer. onCreate loads the configuration once per process. onCreateView and onResume
 * then redraw through updateOptionViews, which copies the map into fields and views, followed by
 * updateScaleRanges, which reads those fields to attach clamping limits to the eight scale boxes.
 * Option rows open ActivityCustomList for a result, and onActivityResult stores the pick, resets
 * dependent scales, redraws and applies. Scale boxes commit on focus loss, gated by the static
 * flags suppressStatus and fragmentPaused.
 */
package com.galtatec.calibration20;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Dt335ConfigFragment extends Fragment
{
    /**
     * Static, so every instance of this fragment shares it. While true, the focus-loss handler
     * built by attachScaleValidator still clamps the box and saves all scales, but skips
     * applyConfig and the status broadcast that follows it. clearFieldFocus holds it for the span
     * of its clearFocus calls, and onResume holds it around its redraw; both set it back to false
     * afterwards.
     */
    private static boolean suppressStatus=false;
    /**
     * Static. While true, focus-loss handlers skip their redraw. It is set in onPause() and cleared in
     * onResume().
     */
    private static boolean fragmentPaused=false;
    /**
     * The Application object cast to ConnectionManager. Its deviceProperties map is the store
     * every method here reads and writes, and it lives as long as the application rather than this
     * fragment. It is assigned in onCreate, which runs before onCreateView, onResume and any
     * listener, so those can use it directly.
     */
    private ConnectionManager connectionManager;
    /**
     * Static and created once, so all instances share one object. Only loadConfig, applyConfig and
     * convertTemperature are called on it here, with convertTemperature taking a value, a source
     * unit index and a target unit index.
     */
    private static final ModuleConfig configTransfer = new ModuleConfig();
    /**
     * Cached references to the eight scale boxes. Each method that uses them (saveScaleValues,
     * clearFieldFocus, updateOptionViews) first finds them again in the current view, so a
     * reference left over from an older view is not read.
     */
    private EditText inputZeroLabel, inputFullLabel, outputZeroLabel, outputFullLabel;
    private EditText inputZeroLabel2, inputFullLabel2, outputZeroLabel2, outputFullLabel2;
    /**
     * Scratch holder reused by updateOptionViews. Each getStringArray call replaces it before any
     * index is taken, so its contents only matter between one assignment and the next setText.
     */
    private String[] options;
    /**
     * Option indices mirrored from deviceProperties keys of matching names, such as OP_MODE and
     * INPUT_TYPE. Each one indexes a string array in updateOptionViews, so it must fit that
     * array's length. opMode 0 shows every second-input row. opMode 1 hides the second input and
     * the channel-2 output rows. opMode 2 hides the second-input option rows but keeps the second
     * scale boxes, which then mirror the first input, and the channel-2 output.
     */
    private byte opMode;
    private byte inputType;
    private byte filterLevel=0;
    private byte breakDirection=0;
    private byte inputRange, inputConfiguration;
    private byte inputType2;
    private byte filterLevel2=0;
    private byte breakDirection2=0;
    private byte inputRange2, inputConfiguration2;
    /**
     * Index into Temp_Units_TTx3x and Poll_Units_TTx3x, and the target unit of every
     * convertTemperature call. Default limits and default scales are written in unit 0 and
     * converted to this unit.
     */
    private byte temperatureUnit = 1;
    /**
     * Output range choices for each channel. Current type 0 leaves the current output unused,
     * while 1 and 2 give 4 to 20 and 0 to 20 limits. Voltage types 0 to 3 give 0 to 5, 0 to 10, -5
     * to 5 and -10 to 10, and type 4 gives a zero scale. onActivityResult forces the other kind
     * off when one kind is chosen.
     */
    private byte iOutTypeCh1, iOutTypeCh2, vOutTypeCh1, vOutTypeCh2;
    /**
     * Initial values only. updateOptionViews overwrites all eight from deviceProperties each time
     * it runs, and the scale boxes show what it loads.
     */
    private float scaleLow=-210f, scaleHigh=760f, outputScaleLow, outputScaleHigh;
    private float scaleLow2=-210f, scaleHigh2=760f, outputScaleLow2, outputScaleHigh2;


    /**
     * Reads all eight scale boxes back into fields and deviceProperties, not only the box that
     * lost focus. Each output pair goes to the generic SCALE_OUT keys of its channel and also to
     * either the current or the voltage keys of that channel. It calls getView() and so needs the
     * fragment's view to exist.
     */
    private void saveScaleValues()
    {
        inputZeroLabel = (EditText) getView().findViewById(
                R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(
                R.id.Input_Full_Label);
        inputZeroLabel2 =(EditText)getView().findViewById(
                R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText)getView().findViewById(
                R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(
                R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(
                R.id.Output_Full_Label);
        outputZeroLabel2=(EditText)getView().findViewById(
                R.id.Output_Zero_Label2);
        outputFullLabel2=(EditText)getView().findViewById(
                R.id.Output_Full_Label2);

        // readScale turns text that does not parse into 0. A box left in that state therefore
        // saves 0 rather than keeping its earlier value.
        scaleLow = readScale(inputZeroLabel);
        scaleHigh = readScale(inputFullLabel);
        scaleLow2 = readScale(inputZeroLabel2);
        scaleHigh2 = readScale(inputFullLabel2);
        outputScaleLow = readScale(outputZeroLabel);
        outputScaleHigh = readScale(outputFullLabel);
        outputScaleLow2 = readScale(outputZeroLabel2);
        outputScaleHigh2 = readScale(outputFullLabel2);

        // The map holds Float values for the scale keys, which updateOptionViews unboxes with
        // (float) casts; a different type under these keys would fail there.
        connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW",
                outputScaleLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH",
                outputScaleHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2",
                outputScaleLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2",
                outputScaleHigh2);

        // The right-hand clause also needs iOutTypeCh1 > 0, so the test is true exactly when a
        // current range is selected. The output boxes then go to the IOUT keys, and otherwise to
        // the VOUT keys. updateOptionViews and the unit labels use the same test, so all three
        // must stay in step.
        if (iOutTypeCh1>0 || iOutTypeCh1>0 && vOutTypeCh1 < 4)
        {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW",
                    outputScaleLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",
                    outputScaleHigh);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW",
                    outputScaleLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",
                    outputScaleHigh);
        }
        // Same routing for channel 2. With iOutTypeCh2 at 1 the pair lands in SCALE_IOUT_LOW2 and
        // SCALE_IOUT_HIGH2; with 0 it lands in SCALE_VOUT_LOW2 and SCALE_VOUT_HIGH2.
        if (iOutTypeCh2>0 || iOutTypeCh2>0 && vOutTypeCh2 < 4)
        {

            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",
                    outputScaleLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",
                    outputScaleHigh2);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",
                    outputScaleLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",
                    outputScaleHigh2);
        }
    }

    /**
     * Also assigns connectionManager from the Application, so later code can use it. Any value
     * stored under INITIALIZED counts, and because the map outlives the fragment, a new fragment
     * instance sees the flag set by an earlier one.
     */
    private boolean isInitialized() //checks whether the configuration was already loaded
    {
        connectionManager = (ConnectionManager)getActivity().getApplication();

        Object initialized = connectionManager.deviceProperties.get("INITIALIZED");
        if(initialized == null)
            return false;
        else
            return true;
    }

    /**
     * Parses a box after turning every comma into a dot. Text formatted by updateOptionViews in a
     * comma-decimal locale, such as "12,50", therefore reads back as 12.5. Text that fails to
     * parse yields 0, and the exception is swallowed without notice.
     */
    private float readScale(EditText editText)
    {
        float result=0;
        try
        {
            result=Float.valueOf(editText.getText().toString().replace(',', '.'));
        }
        catch(NumberFormatException e)
        {

        }
        return result;
    }

    private void updateOptionViews(View rootView)
    {
        // These casts unbox, so every key must already be in deviceProperties and hold a Byte, or
        // a Float for the scale keys below. An absent key throws instead of falling back to a
        // default.
        opMode = (byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        inputRange = (byte)connectionManager.deviceProperties.get("INPUT_RANGE");
        inputConfiguration = (byte)connectionManager.deviceProperties.get("INPUT_CONFIGURATION");
        breakDirection = (byte)connectionManager.deviceProperties.get("BREAK_DIRECTION");
        inputType2 = (byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (byte)connectionManager.deviceProperties.get("FILTER_LEVEL2");
        inputRange2 = (byte)connectionManager.deviceProperties.get("INPUT_RANGE2");
        inputConfiguration2 = (byte)connectionManager.deviceProperties.get("INPUT_CONFIGURATION2");
        breakDirection2 = (byte)connectionManager.deviceProperties.get("BREAK_DIRECTION2");
        temperatureUnit = (byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

        iOutTypeCh1 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutTypeCh1 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutTypeCh2 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutTypeCh2 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");

        RelativeLayout rl =
                (RelativeLayout)rootView.findViewById(R.id.Input2_Type_Button);
        View thickLine = rootView.findViewById(R.id.ThickLine1);

        // The input-2 type row and the first divider show only in opMode 0.
        if (opMode != 0)
        {
            rl.setVisibility(View.GONE); //make buttons & text invisible
            thickLine.setVisibility(View.GONE);
        }
        else
        {
            rl.setVisibility(View.VISIBLE); //make buttons & text visible
            thickLine.setVisibility(View.VISIBLE);
        }

        View thickLine2 = rootView.findViewById(R.id.ThickLine2);
        // The second divider hides only in opMode 1, the same mode in which the channel-2 output
        // rows are hidden.
        if (opMode == 1)
            thickLine2.setVisibility(View.GONE);
        else
            thickLine2.setVisibility(View.VISIBLE);

        // Walks the four remaining second-input rows by index: filter, range, configuration and
        // break direction. Each takes the opMode 0 rule used for the input-2 type row above.
        for (int i=0;i<4;i++)
        {
            if (i == 0)
            {
                rl = (RelativeLayout) rootView.findViewById(R.id.Input2_Filter_Button);
            } else if (i == 1)
            {
                rl = (RelativeLayout) rootView.findViewById(R.id.Input_Range_Button2);
            } else if (i == 2)
            {
                rl = (RelativeLayout) rootView.findViewById
                        (R.id.Input_Configuration_Button2);
            } else if (i == 3)
            {
                rl = (RelativeLayout) rootView.findViewById(R.id.Output_Break2_Button);
            }

            if (opMode != 0)
                rl.setVisibility(View.GONE); //make buttons & text invisible
            else
                rl.setVisibility(View.VISIBLE); //make buttons & text visible
        }
        // The channel-2 output rows follow the opMode 1 rule instead, so unlike the second-input
        // rows they stay visible in opMode 2.
        rl = (RelativeLayout) rootView.findViewById(R.id.iOUT2_Range_Button);
        if (opMode == 1)
            rl.setVisibility(View.GONE); //make buttons & text invisible
        else
            rl.setVisibility(View.VISIBLE); //make buttons & text visible

        rl = (RelativeLayout) rootView.findViewById(R.id.vOUT2_Range_Button);
        if (opMode == 1)
            rl.setVisibility(View.GONE); //make buttons & text invisible
        else
            rl.setVisibility(View.VISIBLE); //make buttons & text visible

        TextView textView = (TextView) rootView.findViewById(R.id.HeaderInput2Options);
        if (opMode != 0)
            textView.setVisibility(View.GONE); //make buttons & text invisible
        else
            textView.setVisibility(View.VISIBLE); //make buttons & text visible

        textView = (TextView) rootView.findViewById(R.id.HeaderCh2OutputOptions);
        if (opMode == 1)
            textView.setVisibility(View.GONE); //make buttons & text invisible
        else
            textView.setVisibility(View.VISIBLE); //make buttons & text visible

        // Loads the output pair from the current or voltage keys, using the same test
        // saveScaleValues uses to write them. For example, with iOutTypeCh1 at 2 the boxes show
        // SCALE_IOUT_LOW and SCALE_IOUT_HIGH.
        if (iOutTypeCh1>0 || iOutTypeCh1>0 && vOutTypeCh1 < 4)
        {
            outputScaleLow = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            outputScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        }
        else
        {
            outputScaleLow = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            outputScaleHigh = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }
        if (iOutTypeCh2>0 || iOutTypeCh2>0 && vOutTypeCh2 < 4)
        {
            outputScaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            outputScaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        }
        else
        {
            outputScaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            outputScaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        Resources res = null;
        res = getResources();
        // Both input types index the same type list, so inputType and inputType2 must both lie
        // inside Input_Type_TTx35_D.
        options = res.getStringArray(R.array.Input_Type_TTx35_D);
        textView = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        textView.setText(options[inputType]);

        textView = (TextView) rootView.findViewById(R.id.Input2_Type_TextView);
        textView.setText(options[inputType2]);
        // The range list depends on the input type: types 0 to 3 share one list, and 4 to 7 each
        // have their own. If inputType matched no case, options would still hold the type list,
        // and inputRange would index that instead.
        switch(inputType)
        {
            case 0:
            case 1:
            case 2:
            case 3: //TTxPt option
                options = res.getStringArray(R.array.Input_Range_PT_TTx35);
                break;
            case 4: //TTxNi option
                options = res.getStringArray(R.array.Input_Range_Nickel_TTx35);
                break;
            case 5: //TTxCu option
                options = res.getStringArray(R.array.Input_Range_Copper_TTx35);
                break;
            case 6: //TTxOHM_D option
                options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                break;
            case 7: //TTxmOHM option
                options = res.getStringArray(R.array.Input_Range_MOhms_TTx35);
                break;
        }
        textView = (TextView) rootView.findViewById(R.id.Input_Range_TextView);
        textView.setText(options[inputRange]);

        // Same choice for the second input. options is reassigned here before inputRange2 indexes
        // it, so the first input's list is not reused.
        switch(inputType2)
        {
            case 0:
            case 1:
            case 2:
            case 3: //TTxPt option
                options = res.getStringArray(R.array.Input_Range_PT_TTx35);
                break;
            case 4: //TTxNi option
                options = res.getStringArray(R.array.Input_Range_Nickel_TTx35);
                break;
            case 5: //TTxCu option
                options = res.getStringArray(R.array.Input_Range_Copper_TTx35);
                break;
            case 6: //TTxOHM_D option
                options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                break;
            case 7: //TTxmOHM option
                options = res.getStringArray(R.array.Input_Range_MOhms_TTx35);
                break;
        }
        textView = (TextView) rootView.findViewById(R.id.Input_Range_TextView2);
        textView.setText(options[inputRange2]);

        // Both inputs share one configuration list and one filter list, so each index must fit the
        // same array.
        options = res.getStringArray(R.array.Input_Configuration_TTx35);
        textView = (TextView) rootView.findViewById(R.id.Input_Configuration_TextView);
        textView.setText(options[inputConfiguration]);
        textView = (TextView) rootView.findViewById(R.id.Input_Configuration_TextView2);
        textView.setText(options[inputConfiguration2]);

        options = res.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) rootView.findViewById(R.id.Input_Filter_TextView);
        textView.setText(options[filterLevel]);
        options = res.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) rootView.findViewById(R.id.Input2_Filter_TextView);
        textView.setText(options[filterLevel2]);

        // Both break directions index Output_Break_SPx3x.
        options = res.getStringArray(R.array.Output_Break_SPx3x);
        textView = (TextView) rootView.findViewById(R.id.Output_Break_TextView);
        textView.setText(options[breakDirection]);
        textView = (TextView) rootView.findViewById(R.id.Output_Break2_TextView);
        textView.setText(options[breakDirection2]);

        options = res.getStringArray(R.array.Temp_Units_TTx3x);
        textView = (TextView) rootView.findViewById(R.id.Temp_Units_TextView);
        textView.setText(options[temperatureUnit]);

        // Current types index uBSP_IOUT_Options and voltage types index uBSP_VOUT_Options. Because
        // voltage type 4 is stored when a current range is chosen, the voltage list needs a fifth
        // entry.
        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
        textView.setText(options[iOutTypeCh1]);
        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
        textView.setText(options[vOutTypeCh1]);
        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
        textView.setText(options[iOutTypeCh2]);
        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
        textView.setText(options[vOutTypeCh2]);

        options = res.getStringArray(R.array.OpMode_DT);
        textView = (TextView)rootView.findViewById(R.id.OpMode_TextView);
        textView.setText(options[opMode]);

        // For types 0 to 5 the first input's unit labels come from Poll_Units_TTx3x at
        // temperatureUnit; types 6 and 7 show the fixed ohms string. A type outside 0 to 7 leaves
        // the label unchanged.
        options = res.getStringArray(R.array.Poll_Units_TTx3x);
        for (int i=0;i<2;i++)
        {
            if (i == 0)
            {
                textView = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1)
            {
                textView = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            }

            switch (inputType)
            {
                case 0:
                case 1:
                case 2:
                case 3: //TTxPt option
                case 4: //TTxNi option
                case 5: //TTxCu option
                    textView.setText(options[temperatureUnit]);
                    break;
                case 6: //TTxOHM_D option
                case 7: //TTxmOHM option
                    textView.setText(res.getString(R.string.Unit_Ohms));
                    break;
            }
        }

        // The second input's unit labels are hidden in opMode 1. Otherwise they follow inputType
        // in opMode 2, matching scale boxes that mirror the first input, and inputType2 in opMode
        // 0.
        for (int i=0;i<2;i++)
        {
            if (i == 0)
            {
                textView = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1)
            {
                textView = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);
            }

            if (opMode == 1)
            {
                textView.setVisibility(View.GONE);
            }
            else
            {
                textView.setVisibility(View.VISIBLE);
                switch ((opMode==2)?inputType:inputType2)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3: //TTxPt option
                    case 4: //TTxNi option
                    case 5: //TTxCu option
                        textView.setText(options[temperatureUnit]);
                        break;
                    case 6: //TTxOHM_D option
                    case 7: //TTxmOHM option
                        textView.setText(res.getString(R.string.Unit_Ohms));
                        break;
                }
            }
        }

        // Output unit labels read "mA" when a current range is set and "V" otherwise, using the
        // same test as the scale routing.
        for (int i=0;i<2;i++)
        {
            if (i == 0)
            {
                textView = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1)
            {
                textView = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
            }

            if (iOutTypeCh1>0 || iOutTypeCh1>0 && vOutTypeCh1 < 4)
                textView.setText("mA");
            else
                textView.setText("V");
        }

        for (int i=0;i<2;i++)
        {
            if (i == 0)
            {
                textView = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1)
            {
                textView = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);
            }

            if (iOutTypeCh2>0 || iOutTypeCh2>0 && vOutTypeCh2 < 4)
                textView.setText("mA");
            else
                textView.setText("V");
        }

        // Formats with the default locale and two decimals. For example, -200 shows as "-200.00",
        // or as "-200,00" where the decimal separator is a comma; readScale maps the comma back
        // when the box is saved.
        String value = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(""+value);

        value = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(""+value);
        // The second input's boxes are hidden only in opMode 1, so in opMode 2 they stay visible
        // and show the mirrored first-input scale.
        if (opMode == 1)
        {
            inputZeroLabel2.setVisibility(View.GONE);
        }
        else
        {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }


        value = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(""+value);

        value = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(""+value);
        if (opMode == 1)
        {
            inputFullLabel2.setVisibility(View.GONE);
        }
        else
        {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }


        // The output boxes show whichever pair the routing test loaded above. This method does not
        // hide them in any mode.
        value = String.format(Locale.getDefault(), "%.2f", outputScaleLow);
        outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(""+value);

        value = String.format(Locale.getDefault(), "%.2f", outputScaleHigh);
        outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(""+value);

        value = String.format(Locale.getDefault(), "%.2f", outputScaleLow2);
        outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(""+value);

        value = String.format(Locale.getDefault(), "%.2f", outputScaleHigh2);
        outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(""+value);
    }

    /**
     * Computes and attaches the clamping limits for the eight scale boxes from the current field
     * values, so it must run after updateOptionViews or an onActivityResult branch has set those
     * fields. newOptions only matters in opMode 2, where it also copies the first input's scale
     * into SCALE_LOW2 and SCALE_HIGH2. Each attachScaleValidator call replaces the box's earlier
     * focus listener, so repeated calls leave one validator per box with the newest limits.
     */
    private void updateScaleRanges(View rootView, boolean newOptions)
    {
        float maxValue = 0;
        float minValue = 0;

        // Input limits in unit 0 before conversion: types 0 to 3 give -200 to 850, 4 gives -80 to
        // 320, 5 gives -200 to 270, and 7 gives 0 to 25. Type 6 takes its maximum from inputRange
        // (450, 900, 2250 or 4500) with 0 as the minimum.
        switch(inputType)
        {
            case 0:
            case 1:
            case 2:
            case 3: //TTxPt option
                maxValue = 850f;
                minValue = -200f;
                break;
            case 4: //TTxNi option
                maxValue = 320f;
                minValue = -80f;
                break;
            case 5: //TTxCu option
                maxValue = 270f;
                minValue = -200f;
                break;
            case 6: //TTxOHM_D option
                switch (inputRange)
                {
                    case 0:
                        maxValue = 450f;
                        break;
                    case 1:
                        maxValue = 900f;
                        break;
                    case 2:
                        maxValue = 2250f;
                        break;
                    case 3:
                        maxValue = 4500f;
                        break;
                }
                minValue = 0;
                break;
            case 7: //TTxmOHM option
                maxValue = 25;
                minValue = 0;
                break;
        }

        // Only temperature types are converted, from unit 0 to temperatureUnit. Resistance limits
        // stay as written because they have no temperature unit.
        if (inputType != 6 && inputType != 7)
        {
            minValue = (float) configTransfer.convertTemperature(minValue, 0, temperatureUnit);
            maxValue = (float) configTransfer.convertTemperature(maxValue, 0, temperatureUnit);
        }
        float extra = (maxValue - minValue)*0.1f;

        // Each box is clamped on its own against the same range; the low and high boxes of a pair
        // are not compared with each other.
        EditText editText = (EditText)rootView.findViewById(R.id.Input_Zero_Label);
        attachScaleValidator(editText, minValue, maxValue);
        editText = (EditText)rootView.findViewById(R.id.Input_Full_Label);
        attachScaleValidator(editText, minValue, maxValue);

        // In opMode 2 the second input's boxes take the first input's limits. With newOptions set,
        // the first input's scale is also copied into the second keys, which keeps the mirror in
        // step after a change.
        if (opMode == 2)
        {
            editText = (EditText)rootView.findViewById(R.id.Input_Zero_Label2);
            attachScaleValidator(editText, minValue, maxValue);
            editText = (EditText)rootView.findViewById(R.id.Input_Full_Label2);
            attachScaleValidator(editText, minValue, maxValue);
            if (newOptions)
            {
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
            }
        }
        else
        {
            // Otherwise the second input gets its own limits, worked out the same way from
            // inputType2 and inputRange2. For example, inputType2 6 with range 1 gives 0 to 900,
            // with no conversion.
            switch(inputType2)
            {
                case 0:
                case 1:
                case 2:
                case 3: //TTxPt option
                    maxValue = 850f;
                    minValue = -200f;
                    break;
                case 4: //TTxNi option
                    maxValue = 320f;
                    minValue = -80f;
                    break;
                case 5: //TTxCu option
                    maxValue = 270f;
                    minValue = -200f;
                    break;
                case 6: //TTxOHM_D option
                    switch (inputRange2)
                    {
                        case 0:
                            maxValue = 450f;
                            minValue = 0;
                            break;
                        case 1:
                            maxValue = 900f;
                            minValue = 0;
                            break;
                        case 2:
                            maxValue = 2250f;
                            minValue = 0;
                            break;
                        case 3:
                            maxValue = 4500f;
                            minValue = 0;
                            break;
                    }
                    break;
                case 7: //TTxmOHM option
                    maxValue = 25;
                    minValue = 0;
                    break;
            }

            if (inputType2 != 6 && inputType2 != 7)
            {
                minValue = (float) configTransfer.convertTemperature(minValue, 0, temperatureUnit);
                maxValue = (float) configTransfer.convertTemperature(maxValue, 0, temperatureUnit);
            }
            editText = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
            attachScaleValidator(editText, minValue, maxValue);
            editText = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
            attachScaleValidator(editText, minValue, maxValue);
        }

        // Output limits reuse minValue and maxValue. The current branch sets them for types 1 and
        // 2, and the voltage branch sets them for types 0 to 3.
        if (iOutTypeCh1>0 || iOutTypeCh1>0 && vOutTypeCh1 < 4)
        {
            switch (iOutTypeCh1)
            {
                case 1:
                    minValue = 4;
                    maxValue = 20;
                    break;
                case 2:
                    minValue = 0;
                    maxValue = 20;
                    break;
            }
        }
        else //Voltage Output
        {
            switch (vOutTypeCh1)
            {
                case 0:
                    minValue = 0;
                    maxValue = 5;
                    break;
                case 1:
                    minValue = 0;
                    maxValue = 10;
                    break;
                case 2:
                    minValue = -5;
                    maxValue = 5;
                    break;
                case 3:
                    minValue = -10;
                    maxValue = 10;
                    break;
            }
        }
        //output limits reach 10% beyond the nominal range
        extra = (maxValue - minValue) * 0.1f;
        // Worked example: 4 to 20 mA gives an extra of 1.6 and limits of 2.4 to 21.6, while -10 to
        // 10 V gives an extra of 2 and limits of -12 to 12.
        minValue -= extra;
        maxValue += extra;

        editText = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        attachScaleValidator(editText, minValue, maxValue);
        editText = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        attachScaleValidator(editText, minValue, maxValue);

        // Channel 2 repeats the choice and the widening with its own types. For example, 0 to 5 V
        // widens to -0.5 to 5.5.
        if (iOutTypeCh2>0 || iOutTypeCh2>0 && vOutTypeCh2 < 4)
        {
            switch (iOutTypeCh2)
            {
                case 1:
                    minValue = 4;
                    maxValue = 20;
                    break;
                case 2:
                    minValue = 0;
                    maxValue = 20;
                    break;
            }
        }
        else //Voltage Output
        {
            switch (vOutTypeCh2)
            {
                case 0:
                    minValue = 0;
                    maxValue = 5;
                    break;
                case 1:
                    minValue = 0;
                    maxValue = 10;
                    break;
                case 2:
                    minValue = -5;
                    maxValue = 5;
                    break;
                case 3:
                    minValue = -10;
                    maxValue = 10;
                    break;
            }
        }
        extra = (maxValue - minValue) * 0.1f;
        minValue -= extra;
        maxValue += extra;

        editText = (EditText)rootView.findViewById(R.id.Output_Zero_Label2);
        attachScaleValidator(editText, minValue, maxValue);
        editText = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        attachScaleValidator(editText, minValue, maxValue);
    }

    /**
     * Copies the limits and the box into final locals so the anonymous listener can capture them.
     * The listener does nothing while the box gains focus.
     */
    private void attachScaleValidator(EditText editText, float min, float max)
    {
        final float minValue = min;
        final float maxValue = max;
        final EditText valueBox=editText;
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    // Clamps the box. With limits of -200 and 850, "900" becomes "850.0" and
                    // "-300" becomes "-200.0"; Float.toString always writes a dot. Text that does
                    // not parse reads as 0, and is clamped only if 0 lies outside the range.
                    float value = readScale(valueBox); //read current value in box
                    if (value < minValue)
                    {
                        valueBox.setText(Float.toString(minValue));
                    }
                    if (value > maxValue)
                    {
                        valueBox.setText(Float.toString(maxValue));
                    }
                    // Saves every box after clamping. Then, unless suppressStatus is set, it
                    // applies the whole configuration, but only when DEVICE_NAME is present and
                    // DEMO_MODE is absent, and broadcasts success or failure.
                    saveScaleValues();
                    if (!suppressStatus)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME")!=null
                                && connectionManager.deviceProperties.get("DEMO_MODE")==null)
                        {
                            if (configTransfer.applyConfig())
                                sendStatus(getResources().getString(R.string.Config_Success));
                            else
                                sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }

                    // The handler can still fire after onPause() has set fragmentPaused, and then it
                    // skips the redraw.
                    if (!fragmentPaused)
                        updateOptionViews(getView());
                }
            }
        });
    }

    /**
     * Calls clearFocus on all eight boxes. A box that holds focus runs its focus-loss handler
     * inside that call, so suppress decides whether those handlers apply the configuration; boxes
     * without focus run nothing. suppressStatus is set back to false after the calls.
     */
    private void clearFieldFocus(boolean suppress)
    {
        inputZeroLabel = (EditText) getView().findViewById(
                R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(
                R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(
                R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(
                R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(
                R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(
                R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(
                R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(
                R.id.Output_Full_Label2);


        // A true value also makes the handlers skip applyConfig, not only the status, leaving any
        // write to the caller.
        suppressStatus = suppress; //prevents notification from clearing focus from appearing
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        suppressStatus = false;
    }

    /**
     * Touch filter shared by every option row. It paints the row while pressed and returns true
     * only for a release inside its bounds. Every event first commits any edited box through
     * clearFieldFocus(true), without applying it to the device.
     */
    private boolean handleTouchHighlight(View view, MotionEvent event)
    {
        boolean result=false;

        clearFieldFocus(true);

        int action = event.getActionMasked();
        // rect is in parent coordinates, while the event's x and y are relative to the view, so
        // the checks add getLeft and getTop. For example, a row at left 0, top 100, 300 by 60
        // gives rect (0,100,300,160); a release at (150,30) tests (150,130), which is inside, so
        // the result is true.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);

                if (rect.contains(view.getLeft() + (int) event.getX(), view.getTop()
                        + (int) event.getY()))
                    result=true;
                break;
            // Dragging outside only drops the highlight. The gesture keeps going, and a later
            // release outside returns false, so no list opens.
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop()
                        + (int) event.getY()))
                {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return result;
    }

    /**
     * Broadcasts message under the action com.galtatec.intent.STATUS with the extra STATUS. It
     * uses getActivity(), so the fragment must be attached.
     */
    private void sendStatus(String message)
    {
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(statusIntent);
    }

    /**
     * Inflates the layout, fills it only when DEVICE_NAME is set, and wires every row. It uses
     * connectionManager from onCreate, which runs first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(
                R.layout.fragment_dt335_config, container, false);

        View button;

        // Without DEVICE_NAME the views keep their layout defaults and no validators are attached.
        // onResume then navigates away.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            updateOptionViews(rootView);
            updateScaleRanges(rootView, false);
        }

        // Every option row follows one pattern. The touch listener consumes every event and, on a
        // confirmed tap, calls performClick and opens ActivityCustomList with the list id, the
        // current index and a header, sliding it in. The request code selects the branch of
        // onActivityResult that stores the pick.
        button = rootView.findViewById(R.id.OpMode_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);
                    intent.putExtra("SelectedItem", (int) opMode);
                    intent.putExtra("Header", "Input Type Options");
                    // The request code routes the picked index in onActivityResult(int, int, Intent). Codes 0 to
                    // 3 are the first input, 4 and 9 the break directions, 5 to 8 the second
                    // input, 10 to 13 the outputs, 14 opMode and 15 the temperature unit.
                    startActivityForResult(intent, 14);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Type_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx35_D);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    // The list passed matches the range names drawn for inputType by
                    // updateOptionViews, so the index sent as SelectedItem points into the same
                    // list. An unknown type passes list id 0.
                    switch (inputType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: //TTxPt option
                            intent.putExtra("StringListId", R.array.Input_Range_PT_TTx35);
                            break;
                        case 4: //TTxNi option
                            intent.putExtra("StringListId", R.array.Input_Range_Nickel_TTx35);
                            break;
                        case 5: //TTxCu option
                            intent.putExtra("StringListId", R.array.Input_Range_Copper_TTx35);
                            break;
                        case 6: //TTxOHM_D option
                            intent.putExtra("StringListId", R.array.Input_Range_Ohms_TTx35_D);
                            break;
                        case 7: //TTxmOHM option
                            intent.putExtra("StringListId", R.array.Input_Range_MOhms_TTx35);
                            break;
                        default:
                            intent.putExtra("StringListId", 0);
                            break;
                    }
                    intent.putExtra("SelectedItem", (int) inputRange);
                    intent.putExtra("Header", "Input Range Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Configuration_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Configuration_TTx35);
                    intent.putExtra("SelectedItem", (int) inputConfiguration);
                    intent.putExtra("Header", "Input Configuration Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Filter_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        button = rootView.findViewById(R.id.Input2_Type_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx35_D);
                    intent.putExtra("SelectedItem", (int) inputType2);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Range_Button2);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    // Same list choice for the second input, keyed by inputType2, with inputRange2
                    // as the selected index.
                    switch (inputType2) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: //TTxPt option
                            intent.putExtra("StringListId", R.array.Input_Range_PT_TTx35);
                            break;
                        case 4: //TTxNi option
                            intent.putExtra("StringListId", R.array.Input_Range_Nickel_TTx35);
                            break;
                        case 5: //TTxCu option
                            intent.putExtra("StringListId", R.array.Input_Range_Copper_TTx35);
                            break;
                        case 6: //TTxOHM_D option
                            intent.putExtra("StringListId", R.array.Input_Range_Ohms_TTx35_D);
                            break;
                        case 7: //TTxmOHM option
                            intent.putExtra("StringListId", R.array.Input_Range_MOhms_TTx35);
                            break;
                        default:
                            intent.putExtra("StringListId", 0);
                            break;
                    }
                    intent.putExtra("SelectedItem", (int) inputRange2);
                    intent.putExtra("Header", "Input Range Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input_Configuration_Button2);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Configuration_TTx35);
                    intent.putExtra("SelectedItem", (int) inputConfiguration2);
                    intent.putExtra("Header", "Input Configuration Options");
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Input2_Filter_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel2);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        button = rootView.findViewById(R.id.Output_Break_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Output_Break2_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection2);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 9);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.Unit_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 15);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.iOUT_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutTypeCh1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 10);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.vOUT_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutTypeCh1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 11);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.iOUT2_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutTypeCh2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 12);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = rootView.findViewById(R.id.vOUT2_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutTypeCh2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 13);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Read_Config and Write_Config use click listeners, so they get no highlight from
        // handleTouchHighlight; only Write_Config clears field focus itself.
        button = rootView.findViewById(R.id.Read_Config);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validator limits are recomputed from the loaded values after the redraw.
                configTransfer.loadConfig();
                updateOptionViews(rootView);
                updateScaleRanges(rootView, false);

                // The read-success status is sent whatever loadConfig did.
                sendStatus(getResources().getString(R.string.Read_Success));
            }
        });

        button = rootView.findViewById(R.id.Write_Config);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits every box through the handlers with applying suppressed, so applyConfig
                // runs once here with all edits saved.
                clearFieldFocus(true); //clear any fields that may have focus
                if (configTransfer.applyConfig())
                    sendStatus(getResources().getString(R.string.Config_Success));
                else
                    sendStatus(getResources().getString(R.string.Config_Fail));
            }
        });
        return rootView;
    }

    /**
     * Runs for every pick returned by ActivityCustomList; any other result code changes nothing.
     * The request code chooses the branch, the pick arrives as ReturnSelected (0 if missing), and
     * after the branch the page is redrawn and the configuration applied once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode==14)
            {
                // Stores the new mode before updateScaleRanges, which reads opMode to choose the
                // second input's limits.
                opMode = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE", opMode);
                // With newOptions set and opMode 2, this already copies the first input's scale
                // into SCALE_LOW2 and SCALE_HIGH2; the lines below then write the same pair again.
                updateScaleRanges(getView(),true);

                if (opMode == 2)
                {
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh);
                }
                else
                {
                    // Leaving the mirrored mode resets the second input's scale to its type
                    // defaults. For example, inputType2 4 gives -80 to 320 in unit 0, which is
                    // then converted to temperatureUnit.
                    switch(inputType2) //set to defaults based on input type and range
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3: //TTxPt option
                            scaleLow2 = -200f;
                            scaleHigh2 = 850f;
                            break;
                        case 4: //TTxNi option
                            scaleLow2 = -80;
                            scaleHigh2 = 320;
                            break;
                        case 5: //TTxCu option
                            scaleLow2 = -200;
                            scaleHigh2 = 270;
                            break;
                        case 6: //TTxOHM_D option
                            switch (inputRange2)
                            {
                                case 0:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 450;
                                    break;
                                case 1:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 900;
                                    break;
                                case 2:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 2250;
                                    break;
                                case 3:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 4500;
                                    break;
                            }
                            break;
                        case 7: //TTxmOHM option
                            scaleLow2 = 0;
                            scaleHigh2 = 25;
                            break;
                    }
                    if (inputType2 != 6 && inputType2 != 7)
                    {
                        scaleLow2 = (float)
                                configTransfer.convertTemperature(scaleLow2, 0, temperatureUnit);
                        scaleHigh2 = (float)
                                configTransfer.convertTemperature(scaleHigh2, 0, temperatureUnit);
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
                }
            }
            if (requestCode==0)
            {
                // The old type is kept so that a change can reset the range. Resetting inputRange
                // to 0 keeps it from pointing into the old type's range list.
                short oldValue = (short) inputType;
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                if (oldValue != inputType)
                {
                    inputRange = 0;
                    connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
                }
                // Picking a type, even the same one, resets scaleLow and scaleHigh to the full
                // span. For example, type 6 with range 0 gives 0 to 450 ohms unconverted, while
                // type 4 gives -80 to 320 converted from unit 0.
                switch(inputType) //set to defaults based on input type and range
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3: //TTxPt option
                        scaleLow = -200f;
                        scaleHigh = 850f;
                        break;
                    case 4: //TTxNi option
                        scaleLow = -80;
                        scaleHigh = 320;
                        break;
                    case 5: //TTxCu option
                        scaleLow = -200;
                        scaleHigh = 270;
                        break;
                    case 6: //TTxOHM_D option
                        switch (inputRange)
                        {
                            case 0:
                                scaleLow = 0;
                                scaleHigh = 450;
                                break;
                            case 1:
                                scaleLow = 0;
                                scaleHigh = 900;
                                break;
                            case 2:
                                scaleLow = 0;
                                scaleHigh = 2250;
                                break;
                            case 3:
                                scaleLow = 0;
                                scaleHigh = 4500;
                                break;
                        }
                        break;
                    case 7: //TTxmOHM option
                        scaleLow = 0;
                        scaleHigh = 25;
                        break;
                }
                if (inputType != 6 && inputType != 7)
                {
                    scaleLow = (float)
                            configTransfer.convertTemperature(scaleLow, 0, temperatureUnit);
                    scaleHigh = (float)
                            configTransfer.convertTemperature(scaleHigh, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
                // In opMode 2 the second input mirrors the first, so its keys take the same new
                // scale.
                if (opMode == 2)
                {
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh);
                }
                // The limits are computed after the new type, range and scale are stored, since
                // updateScaleRanges reads them.
                updateScaleRanges(getView(),true);
            }
            if (requestCode==1)
            {
                // A range pick resets the scale the same way. For example, with type 6 and range 3
                // the scale becomes 0 to 4500.
                inputRange = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
                switch(inputType) //set to defaults based on input type and range
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3: //TTxPt option
                        scaleLow = -200f;
                        scaleHigh = 850f;
                        break;
                    case 4: //TTxNi option
                        scaleLow = -80;
                        scaleHigh = 320;
                        break;
                    case 5: //TTxCu option
                        scaleLow = -200;
                        scaleHigh = 270;
                        break;
                    case 6: //TTxOHM_D option
                        switch (inputRange)
                        {
                            case 0:
                                scaleLow = 0;
                                scaleHigh = 450;
                                break;
                            case 1:
                                scaleLow = 0;
                                scaleHigh = 900;
                                break;
                            case 2:
                                scaleLow = 0;
                                scaleHigh = 2250;
                                break;
                            case 3:
                                scaleLow = 0;
                                scaleHigh = 4500;
                                break;
                        }
                        break;
                    case 7: //TTxmOHM option
                        scaleLow = 0;
                        scaleHigh = 25;
                        break;
                }
                if (inputType != 6 && inputType != 7)
                {
                    scaleLow = (float)
                            configTransfer.convertTemperature(scaleLow, 0, temperatureUnit);
                    scaleHigh = (float)
                            configTransfer.convertTemperature(scaleHigh, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
                if (opMode == 2)
                {
                    connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh);
                }
                updateScaleRanges(getView(),true);
            }
            if (requestCode==2)
            {
                // Configuration, filter and break picks only store their index; the redraw and
                // apply at the end of the method do the rest.
                inputConfiguration = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_CONFIGURATION", inputConfiguration);
            }
            if (requestCode==3)
            {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode==4)
            {
                breakDirection = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }

            if (requestCode==5)
            {
                // The second input type follows the code-0 steps with its own keys, without any
                // mirroring, since it only has its own rows outside opMode 2.
                short oldValue = (short) inputType2;
                inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
                if (oldValue != inputType2)
                {
                    inputRange2 = 0;
                    connectionManager.deviceProperties.put("INPUT_RANGE2", inputRange2);
                }
                switch(inputType2) //set to defaults based on input type and range
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3: //TTxPt option
                        scaleLow2 = -200f;
                        scaleHigh2 = 850f;
                        break;
                    case 4: //TTxNi option
                        scaleLow2 = -80;
                        scaleHigh2 = 320;
                        break;
                    case 5: //TTxCu option
                        scaleLow2 = -200;
                        scaleHigh2 = 270;
                        break;
                    case 6: //TTxOHM_D option
                        switch (inputRange2)
                        {
                            case 0:
                                scaleLow2 = 0;
                                scaleHigh2 = 450;
                                break;
                            case 1:
                                scaleLow2 = 0;
                                scaleHigh2 = 900;
                                break;
                            case 2:
                                scaleLow2 = 0;
                                scaleHigh2 = 2250;
                                break;
                            case 3:
                                scaleLow2 = 0;
                                scaleHigh2 = 4500;
                                break;
                        }
                        break;
                    case 7: //TTxmOHM option
                        scaleLow2 = 0;
                        scaleHigh2 = 25;
                        break;
                }
                if (inputType2 != 6 && inputType2 != 7)
                {
                    scaleLow2 = (float)
                            configTransfer.convertTemperature(scaleLow2, 0, temperatureUnit);
                    scaleHigh2 = (float)
                            configTransfer.convertTemperature(scaleHigh2, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
                updateScaleRanges(getView(),true);
            }
            if (requestCode==6)
            {
                // The second input range follows the code-1 steps. For example, inputType2 5 gives
                // -200 to 270 in unit 0 before conversion.
                inputRange2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_RANGE2", inputRange2);
                switch(inputType2) //set to defaults based on input type and range
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3: //TTxPt option
                        scaleLow2 = -200f;
                        scaleHigh2 = 850f;
                        break;
                    case 4: //TTxNi option
                        scaleLow2 = -80;
                        scaleHigh2 = 320;
                        break;
                    case 5: //TTxCu option
                        scaleLow2 = -200;
                        scaleHigh2 = 270;
                        break;
                    case 6: //TTxOHM_D option
                        switch (inputRange2)
                        {
                            case 0:
                                scaleLow2 = 0;
                                scaleHigh2 = 450;
                                break;
                            case 1:
                                scaleLow2 = 0;
                                scaleHigh2 = 900;
                                break;
                            case 2:
                                scaleLow2 = 0;
                                scaleHigh2 = 2250;
                                break;
                            case 3:
                                scaleLow2 = 0;
                                scaleHigh2 = 4500;
                                break;
                        }
                        break;
                    case 7: //TTxmOHM option
                        scaleLow2 = 0;
                        scaleHigh2 = 25;
                        break;
                }
                if (inputType2 != 6 && inputType2 != 7)
                {
                    scaleLow2= (float)
                            configTransfer.convertTemperature(scaleLow2, 0, temperatureUnit);
                    scaleHigh2 = (float)
                            configTransfer.convertTemperature(scaleHigh2, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
                updateScaleRanges(getView(),true);
            }
            if (requestCode==7)
            {
                inputConfiguration2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_CONFIGURATION2", inputConfiguration2);
            }
            if (requestCode==8)
            {
                filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
            }
            if (requestCode==9)
            {
                breakDirection2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION2", breakDirection2);
            }
            if (requestCode==10)
            {
                // Current range for channel 1. For example, choosing 1 sets 4 to 20, forces
                // voltage type 4 and zeroes the VOUT keys. Choosing 0 zeroes the IOUT keys and
                // leaves the voltage type untouched, so the routing test then reads the VOUT keys.
                iOutTypeCh1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutTypeCh1)
                {
                    case 0: outputScaleLow = 0; outputScaleHigh = 0; break;
                    case 1: outputScaleLow = 4; outputScaleHigh = 20; break;
                    case 2: outputScaleLow = 0; outputScaleHigh = 20; break;
                }


                if (iOutTypeCh1 != 0)
                {
                    vOutTypeCh1 = 4; //current and voltage output are not used together
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutTypeCh1);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW",0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",0f);
                }
                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutTypeCh1);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW",outputScaleLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",outputScaleHigh);
                updateScaleRanges(getView(),true);
            }
            if (requestCode==11)
            {
                // Voltage range for channel 1. For example, choosing 1 sets 0 to 10 and zeroes the
                // current type and its keys. Choosing 4 zeroes the voltage scale and leaves the
                // current type as it was.
                vOutTypeCh1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutTypeCh1)
                {
                    case 0: outputScaleLow = 0; outputScaleHigh = 5; break;
                    case 1: outputScaleLow = 0; outputScaleHigh = 10; break;
                    case 2: outputScaleLow = -5; outputScaleHigh = 5; break;
                    case 3: outputScaleLow = -10; outputScaleHigh = 10; break;
                    case 4: outputScaleLow = 0; outputScaleHigh = 0; break;
                }

                if (vOutTypeCh1 != 4)
                {
                    iOutTypeCh1 = 0; //current and voltage output are not used together
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutTypeCh1);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW",0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",0f);
                }
                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutTypeCh1);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW",outputScaleLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",outputScaleHigh);
                updateScaleRanges(getView(),true);
            }

            if (requestCode==12)
            {
                // Channel 2 current range, with the same steps as code 10 on the channel-2 keys.
                iOutTypeCh2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutTypeCh2)
                {
                    case 0: outputScaleLow2 = 0; outputScaleHigh2 = 0; break;
                    case 1: outputScaleLow2 = 4; outputScaleHigh2 = 20; break;
                    case 2: outputScaleLow2 = 0; outputScaleHigh2 = 20; break;
                }

                if (iOutTypeCh2 != 0)
                {
                    vOutTypeCh2 = 4; //current and voltage output are not used together
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutTypeCh2);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",0f);
                }
                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutTypeCh2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",outputScaleLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",outputScaleHigh2);
                updateScaleRanges(getView(),true);
            }

            if (requestCode==13)
            {
                // Channel 2 voltage range, with the same steps as code 11 on the channel-2 keys.
                vOutTypeCh2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutTypeCh2)
                {
                    case 0: outputScaleLow2 = 0; outputScaleHigh2 = 5; break;
                    case 1: outputScaleLow2 = 0; outputScaleHigh2 = 10; break;
                    case 2: outputScaleLow2 = -5; outputScaleHigh2 = 5; break;
                    case 3: outputScaleLow2 = -10; outputScaleHigh2 = 10; break;
                    case 4: outputScaleLow2 = 0; outputScaleHigh2 = 0; break;
                }

                if (vOutTypeCh2 != 4)
                {
                    iOutTypeCh2 = 0; //current and voltage output are not used together
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutTypeCh2);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",0f);
                }
                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutTypeCh2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",outputScaleLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",outputScaleHigh2);
                updateScaleRanges(getView(),true);
            }

            if (requestCode==15)
            {
                // The earlier unit is kept because convertTemperature needs it as the source unit.
                byte previousUnit = temperatureUnit;
                temperatureUnit = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                // The temperature scales are converted from the old unit to the new one, so they
                // keep their meaning, and the limits are recomputed in the new unit.
                if (inputType < 6)
                {
                    // Only temperature types 0 to 5 are converted; resistance scales keep their
                    // values.
                    scaleLow = (float) configTransfer.convertTemperature(scaleLow, previousUnit, temperatureUnit);
                    scaleHigh = (float) configTransfer.convertTemperature(scaleHigh, previousUnit, temperatureUnit);
                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
                if (inputType2 < 6)
                {
                    // For the second input only the map is written. scaleLow2 and scaleHigh2 are
                    // refreshed when updateOptionViews reads the keys back below.
                    connectionManager.deviceProperties.put("SCALE_LOW2", (float) configTransfer.convertTemperature(scaleLow2, previousUnit, temperatureUnit));
                    connectionManager.deviceProperties.put("SCALE_HIGH2", (float) configTransfer.convertTemperature(scaleHigh2, previousUnit, temperatureUnit));
                }
                // In opMode 2, with newOptions set, this overwrites the second keys with the
                // converted first-input scale.
                updateScaleRanges(getView(),true);
            }
            // The redraw reloads every field from deviceProperties, so the values written above
            // are what get shown. The configuration is then applied for every accepted pick,
            // including those that only store an index.
            updateOptionViews(getView()); //redraw page
            if (configTransfer.applyConfig())
                sendStatus(getResources().getString(R.string.Config_Success));
            else
                sendStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    /**
     * Loads the configuration only on the first creation within the application's life, marked by
     * INITIALIZED in the shared map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Assigned here so that onCreateView, which runs after onCreate, finds it set.
        connectionManager = (ConnectionManager)getActivity().getApplication();
        if(!isInitialized())
        {
            configTransfer.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED",true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so getView() returns the inflated layout
        // here.
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of getView().
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the page is hidden while resumed, any box with focus is committed and, since suppress
     * is false, applied with a status broadcast. Calls made while not resumed do nothing.
     */
    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        if (isResumed())
        {
            if (!visible)
            {
                clearFieldFocus(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Lets focus-loss handlers redraw again after onPause().
        fragmentPaused = false;
        // Without DEVICE_NAME the fragment navigates up and draws nothing.
        if  (connectionManager.deviceProperties.get("DEVICE_NAME")==null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // suppressStatus is true around the redraw, so a focus-loss handler that fires during
            // it saves without applying the configuration.
            suppressStatus=true;
            updateOptionViews(getView());
            updateScaleRanges(getView(), false);
            suppressStatus=false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        fragmentPaused = true;
    }
}

/*
 * Edits the configuration of a two-channel device: an input type, a filter level, an input scale
 * pair per channel and, per channel, either a current or a voltage output range with its own
 * output scale pair. All values live in the application's shared deviceProperties map.
 * populateViews copies them into the layout, saveScales and onActivityResult copy user choices
 * back, and ChannelConfig's loadConfig and writeConfig are invoked to read and write the
 * configuration. Range buttons open ActivityCustomList with request codes 0 to 5, and each answer
 * is stored, made exclusive per channel and written at once. Scale fields commit when they lose
 * focus, and the static paused and refreshing flags decide whether that commit also writes and
 * rebuilds.
 */
package com.galtatec.calibration29;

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
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Lifecycle order matters here: onCreate sets connectionManager, which onCreateView, the listeners
 * and onResume all dereference, and every helper that calls getView() needs the inflated layout to
 * exist.
 */
public class Sp336ConfigFragment extends Fragment
{
    /**
     * References to the eight scale fields; saveScales, clearFocus and populateViews look them up
     * again from the current view before using them.
     */
    private EditText inputZeroLabel, inputZeroLabel2, inputFullLabel, inputFullLabel2;
    private EditText outputZeroLabel, outputZeroLabel2, outputFullLabel, outputFullLabel2;

    /**
     * Type codes as read from deviceProperties; populateViews uses each directly as an index into
     * its string array, so a code beyond the array length throws there. A voltage code of 4 and a
     * current code of 0 mean that output is off.
     */
    private byte inputType, filterLevel, ioutType1, voutType1, ioutType2, voutType2;
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    /**
     * Output scales for channels 1 and 2; whether they are backed by the SCALE_IOUT_* or the
     * SCALE_VOUT_* keys depends on whether the channel's current output is on.
     */
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    /**
     * Scratch holder for whichever string array populateViews is reading at the moment; nothing
     * relies on its value between calls.
     */
    private String[] options;

    /**
     * Static, so every instance of this fragment shares one ChannelConfig; the boolean returned by
     * its writeConfig picks the success or failure status message.
     */
    private static final ChannelConfig configurator = new ChannelConfig();
    /**
     * The Application object cast to ConnectionManager; its deviceProperties map is where every
     * value this fragment shows or edits is read from and stored.
     */
    private ConnectionManager connectionManager;

    /**
     * Set by onPause() and cleared by onResume(). While true, a focus-loss commit still saves and writes but
     * does not rebuild the views.
     */
    private static boolean paused = false;
    /**
     * True while clearFocus(true) or onResume rebuild the views; focus-loss listeners that run
     * meanwhile still save but skip the device write. Static, so it is shared by all instances.
     */
    private static boolean refreshing = false;


    /**
     * Reads all eight scale fields from the current view, parses each with readFloat (a blank or
     * malformed field becomes 0) and stores them in deviceProperties. It calls getView(), so it
     * needs the layout to exist.
     */
    private void saveScales()
    {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);
        scaleOutLow = readFloat(outputZeroLabel);
        scaleOutHigh = readFloat(outputFullLabel);
        scaleOutLow2 = readFloat(outputZeroLabel2);
        scaleOutHigh2 = readFloat(outputFullLabel2);

        // The generic keys are written for every channel; the IOUT or VOUT keys below are then
        // chosen per channel, and those are the keys populateViews reads the output scales back
        // from.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // The second clause can only hold when the first already does, so this takes the current
        // branch exactly when ioutType1 > 0; a channel whose current output is off saves into the
        // VOUT keys. populateViews and updateRanges use the same test and must stay in step with
        // it.
        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
        {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }

        // Same choice for channel 2, decided by ioutType2 alone.
        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
        {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
        }
    }


    /**
     * Also refreshes connectionManager from the Application. Returns true once anything is stored
     * under INITIALIZED, since only a null lookup counts as unset.
     */
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager)getActivity().getApplication();
        return !(connectionManager.deviceProperties.get("INITIALIZED") == null);
    }


    /**
     * Parses the field as a float after turning every comma into a dot, so text that populateViews
     * formatted with a comma decimal mark reads back; for example "1,50" becomes "1.50" and parses
     * as 1.5. Empty or unparseable text yields 0 instead of throwing.
     */
    private float readFloat(EditText editText)
    {
        float result = 0;

        try
        {
            result = Float.valueOf(editText.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException e) {  }
        return result;
    }


    /**
     * Copies deviceProperties into the given view: type labels, unit labels, the eight scale
     * fields and the active-input caption. Each value is unboxed by a cast, so a missing key
     * throws NullPointerException and a value boxed as another type throws ClassCastException;
     * codes must be stored as Byte and scales as Float.
     */
    private void populateViews(View view)
    {
        TextView active;

        // Input and filter codes first; the output codes decide below which scale keys are read
        // for each channel.
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        ioutType1 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutType1 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutType2 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutType2 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");

        // Channel 1's output scales come from the current keys when its current output is on and
        // from the voltage keys otherwise, the same rule saveScales uses to write them.
        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
        {
            scaleOutLow = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            scaleOutHigh = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        }
        else
        {
            scaleOutLow = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            scaleOutHigh = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }


        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
        {
            scaleOutLow2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            scaleOutHigh2 = (float)connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        }
        else
        {
            scaleOutLow2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            scaleOutHigh2 = (float)connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        Resources res = getResources();

        // Each code indexes its array directly; for example inputType 2 shows the third entry of
        // Input_Type_TTx36.
        options = res.getStringArray(R.array.Input_Type_TTx36);
        ((TextView) view.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);

        options = res.getStringArray(R.array.Input_Filt_SP23x);
        ((TextView) view.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);

        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        ((TextView) view.findViewById(R.id.iOUT_Range_TextView)).setText(options[ioutType1]);

        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        ((TextView) view.findViewById(R.id.vOUT_Range_TextView)).setText(options[voutType1]);

        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        ((TextView) view.findViewById(R.id.iOUT2_Range_TextView)).setText(options[ioutType2]);

        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        ((TextView) view.findViewById(R.id.vOUT2_Range_TextView)).setText(options[voutType2]);

        // Only the first two entries of this array are used, as unit labels: entry 0 for input
        // types 0 to 4 and entry 1 for types 5 and 6.
        options = res.getStringArray(R.array.Poll_Units_TTx36);

        String scaleInString, scaleOutString;

        // Walks the four input unit labels by index; both input pairs share the unit of the one
        // inputType. A type outside 0 to 6 leaves the labels as they were.
        for(int i = 0; i < 4; i++)
        {
            if(i == 0)
                active = (TextView)view.findViewById(R.id.Input_Zero_Unit_Label);
            else if(i == 1)
                active = (TextView)view.findViewById(R.id.Input_Full_Unit_Label);
            else if(i == 2)
                active = (TextView)view.findViewById(R.id.Input_Zero_Unit_Label2);
            else if(i == 3)
                active = (TextView)view.findViewById(R.id.Input_Full_Unit_Label2);
            else
                continue;

            switch(inputType)
            {
                case 0: case 1: case 2: case 3: case 4:
                {
                    active.setText(options[0]);
                    break;
                }
                case 5: case 6:
                {
                    active.setText(options[1]);
                    break;
                }
            }
        }

        // Output unit labels for channel 1: "mA" when its current output is on, "V" otherwise; the
        // loop below does the same for channel 2.
        for(int i = 0; i < 2; i++)
        {
            if(i == 0)
                active = (TextView)view.findViewById(R.id.Output_Zero_Unit_Label);
            else if(i == 1)
                active = (TextView)view.findViewById(R.id.Output_Full_Unit_Label);
            else
                continue;

            if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
                active.setText("mA");
            else
                active.setText("V");

        }

        for(int i = 0; i < 2; i++)
        {
            if(i == 0)
                active = (TextView)view.findViewById(R.id.Output_Zero_Unit_Label2);
            else if(i == 1)
                active = (TextView)view.findViewById(R.id.Output_Full_Unit_Label2);
            else
                continue;

            if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
                active.setText("mA");
            else
                active.setText("V");
        }

        // Show scale values rounded to two decimals
        scaleInString = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Formatting with Locale.getDefault() may produce a comma decimal mark, for example 4.0
        // shown as "4,00"; readFloat converts it back when the field is saved.
        inputZeroLabel = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + scaleInString);

        scaleInString = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + scaleInString);

        scaleInString = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + scaleInString);

        scaleInString = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + scaleInString);

        scaleOutString = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = (EditText)view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + scaleOutString);

        scaleOutString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText)view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + scaleOutString);

        scaleOutString = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText)view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + scaleOutString);

        scaleOutString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText)view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + scaleOutString);

        // Caption naming which input the scales belong to: ScalingInput1 for input types 0 to 4,
        // ScalingInput2 for 5 and 6; other codes leave it unchanged.
        active = (TextView)view.findViewById(R.id.ActiveInputCh);

        String scalingInput1 = res.getString(R.string.ScalingInput1);
        String scalingInput2 = res.getString(R.string.ScalingInput2);

        switch(inputType)
        {
            case 0: case 1: case 2: case 3: case 4:
            {
                active.setText(scalingInput1);
                break;
            }
            case 5: case 6:
            {
                active.setText(scalingInput2);
                break;
            }
        }
    }


    /**
     * Installs a focus listener on one scale field that, on focus loss, clamps the value to [min,
     * max], saves every scale, writes to the device when allowed and rebuilds the views.
     * setOnFocusChangeListener replaces any earlier listener, so each updateRanges call swaps in
     * new bounds instead of stacking listeners.
     */
    private void attachRangeCheck(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    // The checks use the parsed value, so an empty field reads as 0 and is clamped
                    // only if 0 lies outside the range. Both checks test the original input, so
                    // while min <= max at most one of them rewrites the text.
                    float input = readFloat(editText);

                    if(input < min)
                        editText.setText(Float.toString(min));

                    if(input > max)
                        editText.setText(Float.toString(max));

                    // Runs after the clamp so that the rewritten text, not the typed one, reaches
                    // deviceProperties.
                    saveScales();

                    // The device write is skipped while a refresh is in progress, when no device
                    // is named and in demo mode; saveScales above has already run in each of those
                    // cases.
                    if(!refreshing && connectionManager.deviceProperties.get("DEVICE_NAME") != null
                                   && connectionManager.deviceProperties.get("DEMO_MODE") == null)
                    {
                        if(configurator.writeConfig())
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                    }

                    // Rebuilding reformats the fields and reattaches all eight listeners with
                    // ranges recomputed from the current codes; after onPause this is skipped
                    // until onResume clears the flag.
                    if(!paused)
                    {
                        populateViews(getView());
                        updateRanges(getView());
                    }
                }
            }
        });
    }


    /**
     * Takes focus off all eight scale fields so any pending edit commits through its focus
     * listener. The static refreshing flag holds isRefreshing during those calls and is then reset
     * to false; with true the listeners save (and rebuild unless paused) but do not write to the
     * device, with false they also write.
     */
    private void clearFocus(boolean isRefreshing)
    {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        refreshing = isRefreshing;
        inputZeroLabel.clearFocus();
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
     * Decides whether a touch sequence on a list button counts as a press. Each event first
     * commits pending scale edits through clearFocus(true). Returns true only on an up event whose
     * point lies inside the view; other events only change the highlight.
     */
    private boolean handleButtonTouch(View v, MotionEvent event)
    {
        boolean buttonPressed = false;
        clearFocus(true);
        final int X = (int) event.getX();
        final int Y = (int) event.getY();
        // The rect is in parent coordinates while event X and Y are relative to the view, so the
        // checks add the view's left and top. Example: a view at left 100, top 50, 200 by 40
        // pixels; an up at X 150, Y 20 tests (250, 70), which lies inside (100, 50, 300, 90), so
        // it counts as a press.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Highlight while pressed; an up, a cancel or a move outside the view restores the
                // white background.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                if (rect.contains(v.getLeft() + X, v.getTop() + Y))
                    buttonPressed = true;

                v.setBackgroundColor(0xFFFFFFFF);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (!rect.contains(v.getLeft() + X, v.getTop() + Y))
                    v.setBackgroundColor(0xFFFFFFFF);

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            }
        }

        return buttonPressed;
    }


    /**
     * Recomputes the allowed bounds for every scale field from the current codes and reattaches
     * range-checking listeners with them. Each nominal span is widened by 10% of its width on both
     * sides; for example input type 2, 4 to 20, has width 16 and margin 1.6, so its fields accept
     * about 2.4 to 21.6.
     */
    private void updateRanges(View view)
    {
        float range1Low, range1High, range2Low, range2High;
        float margin1, lowRangeOut1, highRangeOut1, margin2, lowRangeOut2, highRangeOut2;

        switch(inputType)
        {
            case 0:
            {
                range1Low = -20;
                range1High = 20;
                break;
            }
            case 1:
            {
                range1Low = 0;
                range1High = 20;
                break;
            }
            case 2:
            {
                range1Low = 4;
                range1High = 20;
                break;
            }
            case 3:
            {
                range1Low = 0;
                range1High = 11.17f;
                break;
            }
            case 4:
            {
                range1Low = -1;
                range1High = 1;
                break;
            }
            case 5:
            {
                range1Low = -500;
                range1High = 500;
                break;
            }
            case 6:
            {
                range1Low = 0;
                range1High = 500;
                break;
            }
            // An unknown input type gives 0 to 0, whose margin is also 0, so the input fields
            // clamp every value to 0.
            default:
            {
                range1Low = 0;
                range1High = 0;
                break;
            }
        }

        // Allow 10% over-range
        margin1 = (range1High - range1Low) * 0.1f;
        range1Low -= margin1;
        range1High += margin1;

        // All four input scale fields share the single input range.
        attachRangeCheck((EditText) view.findViewById(R.id.Input_Zero_Label), range1Low, range1High);
        attachRangeCheck((EditText) view.findViewById(R.id.Input_Full_Label), range1Low, range1High);
        attachRangeCheck((EditText) view.findViewById(R.id.Input_Zero_Label2), range1Low, range1High);
        attachRangeCheck((EditText) view.findViewById(R.id.Input_Full_Label2), range1Low, range1High);

        // Current branch exactly when ioutType1 > 0, matching the test in saveScales and
        // populateViews.
        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
        {
            switch(ioutType1)
            {
                case 0: // Disabled
                {
                    lowRangeOut1 = 0;
                    highRangeOut1 = 0;
                    break;
                }
                case 1: // 4-20 mA Range
                {
                    lowRangeOut1 = 4;
                    highRangeOut1 = 20;
                    break;
                }
                case 2: // 0-20 mA Range
                {
                    lowRangeOut1 = 0;
                    highRangeOut1 = 20;
                    break;
                }
                // An unknown current code falls back to the input bounds, which already include
                // the input margin and are widened again below.
                default:
                {
                    lowRangeOut1 = range1Low;
                    highRangeOut1 = range1High;
                    break;
                }
            }
        }
        else
        {
            // Taken whenever ioutType1 is 0 or below. Voltage code 4 and any other unknown code
            // hit the default and fall back to the widened input bounds. Example: voltage code 1,
            // 0 to 10, has margin 1 and widens to -1 to 11.
            switch(voutType1)
            {
                case 0: // 0-5 V Range
                {
                    lowRangeOut1 = 0;
                    highRangeOut1 = 5;
                    break;
                }
                case 1: // 0-10 V Range
                {
                    lowRangeOut1 = 0;
                    highRangeOut1 = 10;
                    break;
                }
                case 2: // +/-5 V Range
                {
                    lowRangeOut1 = -5;
                    highRangeOut1 = 5;
                    break;
                }
                case 3: // +/-10 V Range
                {
                    lowRangeOut1 = -10;
                    highRangeOut1 = 10;
                    break;
                }
                default:
                {
                    lowRangeOut1 = range1Low;
                    highRangeOut1 = range1High;
                    break;
                }
            }
        }

        // Allow +/-10% over-range
        margin1 = (highRangeOut1 - lowRangeOut1) * 0.1f;
        lowRangeOut1 -= margin1;
        highRangeOut1 += margin1;

        attachRangeCheck((EditText) view.findViewById(R.id.Output_Zero_Label), lowRangeOut1, highRangeOut1);
        attachRangeCheck((EditText) view.findViewById(R.id.Output_Full_Label), lowRangeOut1, highRangeOut1);

        // Update ranges for the selected current output type of channel 2
        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
        {
            switch(ioutType2)
            {
                case 0: // Disabled
                {
                    lowRangeOut2 = 0;
                    highRangeOut2 = 0;
                    break;
                }
                case 1: // 4-20 mA Range
                {
                    lowRangeOut2 = 4;
                    highRangeOut2 = 20;
                    break;
                }
                case 2: // 0-20 mA Range
                {
                    lowRangeOut2 = 0;
                    highRangeOut2 = 20;
                    break;
                }
                // Channel 2 falls back to channel 1's output bounds, already widened by margin1,
                // and widens them again by margin2.
                default:
                {
                    lowRangeOut2 = lowRangeOut1;
                    highRangeOut2 = highRangeOut1;
                    break;
                }
            }
        }
        else    // If not, update ranges for the selected voltage output type of channel 2
        {
            // Voltage table for channel 2, with the same codes and spans as channel 1.
            switch(voutType2)
            {
                case 0: // 0-5 V Range
                {
                    lowRangeOut2 = 0;
                    highRangeOut2 = 5;
                    break;
                }
                case 1: // 0-10 V Range
                {
                    lowRangeOut2 = 0;
                    highRangeOut2 = 10;
                    break;
                }
                case 2: // +/-5 V Range
                {
                    lowRangeOut2 = -5;
                    highRangeOut2 = 5;
                    break;
                }
                case 3: // +/-10 V Range
                {
                    lowRangeOut2 = -10;
                    highRangeOut2 = 10;
                    break;
                }
                default:
                {
                    lowRangeOut2 = lowRangeOut1;
                    highRangeOut2 = highRangeOut1;
                    break;
                }
            }
        }

        // Allow +/-10% over-range
        margin2 = (highRangeOut2 - lowRangeOut2) * 0.1f;
        lowRangeOut2 -= margin2;
        highRangeOut2 += margin2;

        attachRangeCheck((EditText) view.findViewById(R.id.Output_Zero_Label2), lowRangeOut2, highRangeOut2);
        attachRangeCheck((EditText) view.findViewById(R.id.Output_Full_Label2), lowRangeOut2, highRangeOut2);
    }


    /**
     * The status text goes out as the STATUS extra of a com.galtatec.intent.STATUS broadcast; this
     * fragment does not display it itself.
     */
    private void broadcastStatus(String message)
    {
        // Needs the fragment to be attached, since getActivity() sends the broadcast.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }


    /**
     * Inflates the layout, fills it when a device is named, attaches range listeners either way
     * and wires the six list buttons plus the read and write buttons. On a fresh instance without
     * a device name the codes keep their default of 0, so updateRanges uses input type 0 with the
     * current output off.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.fragment_sp336_config, container, false);
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            populateViews(fragmentView);
        }
        updateRanges(fragmentView);

        // Each list button's touch listener returns true for every event, bypassing the view's own
        // touch handling, so performClick is called by hand once handleButtonTouch reports a
        // release inside the button. The request code passed to startActivityForResult picks the
        // branch in onActivityResult: 0 input type, 1 filter, 2 and 3 channel 1 current and
        // voltage, 4 and 5 channel 2.
        fragmentView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    // SelectedItem marks the current code in the list; the chosen index comes back
                    // in the ReturnSelected extra.
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    listIntent.putExtra("SelectedItem", (int)inputType);
                    listIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(listIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        fragmentView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    listIntent.putExtra("SelectedItem", (int)filterLevel);
                    listIntent.putExtra("Header", "Filter Options");
                    startActivityForResult(listIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }

        });

        fragmentView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int)ioutType1);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        fragmentView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int)voutType1);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        fragmentView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int)ioutType2);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        fragmentView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int)voutType2);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        // Reloads through the configurator and repopulates; the Read_Success status is broadcast
        // without any check on what loadConfig did.
        fragmentView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                configurator.loadConfig();
                populateViews(fragmentView);
                updateRanges(fragmentView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        fragmentView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With refreshing set, committing the focused field makes its listener save into
                // deviceProperties without writing, so the single writeConfig below carries the
                // edit.
                clearFocus(true);

                if(configurator.writeConfig())
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        });

        return fragmentView;
    }


    /**
     * Applies a choice from ActivityCustomList only when it returns RESULT_OK. Each branch stores
     * the new code, resets the affected scales to the nominal span of the chosen range and keeps
     * each channel's outputs exclusive; then the view is rebuilt and the configuration written.
     * Unlike the focus listener, this write is not gated on DEVICE_NAME, DEMO_MODE or refreshing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == 0)
            {
                // getIntExtra returns 0 when the result carries no ReturnSelected extra.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // Bounds are recomputed from the new type before populateViews refills the fields
                // with the defaults set below.
                updateRanges(getView());

                // Defaults are the nominal span without the 10% margin, applied to both input
                // pairs; for example type 3 sets 0 to 11.17 on each. A code outside 0 to 6 keeps
                // the previous scales.
                switch (inputType)
                {
                    case 0:
                    {
                        scaleLow = -20;
                        scaleHigh = 20;
                        scaleLow2 = -20;
                        scaleHigh2 = 20;
                        break;
                    }
                    case 1:
                    {
                        scaleLow = 0;
                        scaleHigh = 20;
                        scaleLow2 = 0;
                        scaleHigh2 = 20;
                        break;
                    }
                    case 2:
                    {
                        scaleLow = 4;
                        scaleHigh = 20;
                        scaleLow2 = 4;
                        scaleHigh2 = 20;
                        break;
                    }
                    case 3:
                    {
                        scaleLow = 0;
                        scaleHigh = 11.17f;
                        scaleLow2 = 0;
                        scaleHigh2 = 11.17f;
                        break;
                    }
                    case 4:
                    {
                        scaleLow = -1;
                        scaleHigh = 1;
                        scaleLow2 = -1;
                        scaleHigh2 = 1;
                        break;
                    }
                    case 5:
                    {
                        scaleLow = -500;
                        scaleHigh = 500;
                        scaleLow2 = -500;
                        scaleHigh2 = 500;
                        break;
                    }
                    case 6:
                    {
                        scaleLow = 0;
                        scaleHigh = 500;
                        scaleLow2 = 0;
                        scaleHigh2 = 500;
                        break;
                    }
                }

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }

            if(requestCode == 1)
            {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if(requestCode == 2)
            {
                ioutType1 = (byte) data.getIntExtra("ReturnSelected", 0);

                // A code other than 0, 1 or 2 leaves channel 1's output scales as they were.
                switch (ioutType1)
                {
                    case 0: // Disabled
                    {
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                    }
                    case 1: // 4-20 mA Range
                    {
                        scaleOutLow = 4;
                        scaleOutHigh = 20;
                        break;
                    }
                    case 2: // 0-20 mA Range
                    {
                        scaleOutLow = 0;
                        scaleOutHigh = 20;
                        break;
                    }
                }

                // Turning the current output on forces the voltage output to code 4 and zeroes its
                // scales, so a channel drives at most one output. Example: choosing code 1 stores
                // IOUT_TYPE_CH1 1 with scales 4 to 20 and VOUT_TYPE_CH1 4 with scales 0 and 0;
                // populateViews then reads the IOUT keys.
                if(ioutType1 != 0)
                {
                    voutType1 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voutType1);

                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float)0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float)0);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", ioutType1);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
                updateRanges(getView());
            }

            if(requestCode == 3)
            {
                // Voltage codes 0 to 3 have known spans and code 4 sets both scales to 0; other
                // codes keep the previous values.
                voutType1 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (voutType1)
                {
                    case 0: // 0-5 V Range
                    {
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    }
                    case 1: // 0-10 V Range
                    {
                        scaleOutLow = 0;
                        scaleOutHigh = 10;
                        break;
                    }
                    case 2: // +/-5 V Range
                    {
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    }
                    case 3: // +/-10 V Range
                    {
                        scaleOutLow = -10;
                        scaleOutHigh = 10;
                        break;
                    }
                    case 4: // Disabled
                    {
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                    }
                }

                // Mirror rule: any voltage code except 4 switches the current output off and
                // zeroes its scales, while choosing 4 leaves the current output as it was.
                if(voutType1 != 4)
                {
                    ioutType1 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", ioutType1);

                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float)0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float)0);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voutType1);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
                updateRanges(getView());
            }

            if(requestCode == 4)
            {
                ioutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (ioutType2)
                {
                    case 0: // Disabled
                    {
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                    }
                    case 1: // 4-20 mA Range 2
                    {
                        scaleOutLow2 = 4;
                        scaleOutHigh2 = 20;
                        break;
                    }
                    case 2: // 0-20 mA Range 2
                    {
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 20;
                        break;
                    }
                }

                // Same exclusivity rule for channel 2's current output.
                if(ioutType2 != 0)
                {
                    voutType2 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voutType2);

                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float)0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float)0);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", ioutType2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
                updateRanges(getView());
            }

            if(requestCode == 5)
            {
                voutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (voutType2)
                {
                    case 0: // 0-5 V Range
                    {
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 5;
                        break;
                    }
                    case 1: // 0-10 V Range
                    {
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 10;
                        break;
                    }
                    case 2: // +/-5 V Range
                    {
                        scaleOutLow2 = -5;
                        scaleOutHigh2 = 5;
                        break;
                    }
                    case 3: // +/-10 V Range
                    {
                        scaleOutLow2 = -10;
                        scaleOutHigh2 = 10;
                        break;
                    }
                    case 4: // Disabled
                    {
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                    }
                }

                // Same mirror rule for channel 2's voltage output.
                if(voutType2 != 4)
                {
                    ioutType2 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", ioutType2);

                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float)0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float)0);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voutType2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
                updateRanges(getView());
            }

            // Rebuilds from deviceProperties so the fields show the new codes and defaults before
            // the write.
            populateViews(getView());

            if(configurator.writeConfig())
            {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else
            {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /*------------------------------- Lifecycle Methods -----------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before onCreateView, so connectionManager is set before any view code uses it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager)getActivity().getApplication();

        // INITIALIZED lives in the application-wide map, so loadConfig runs when the flag is unset
        // and later creations skip it for as long as the map keeps the flag.
        if(!isInitialized())
        {
            configurator.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Hide the keyboard
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the fragment's root view, so it relies on onCreateView
        // having returned a view.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // isResumed guards against calls that arrive before the view exists. Hiding the fragment
        // commits pending edits with refreshing false, so those listeners also write to the
        // device.
        if (isResumed())
        {
            if(!isVisibleToUser)
                clearFocus(false);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the flag set in onPause(), so focus commits rebuild the views again.
        paused = false;

        // With no device named the screen is left through its parent; otherwise the views are
        // rebuilt with refreshing set, so any focus listener firing meanwhile skips the device
        // write.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            refreshing = true;
            populateViews(getView());
            updateRanges(getView());
            refreshing = false;
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }
}

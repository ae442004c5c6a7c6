/*
 * Runs a calibration screen for a device with two inputs and two outputs. It reads the device's
 * mode, input and output settings from the application-wide ConnectionManager, shows which
 * resistance or output level to apply at the zero and full points, and sends calibration commands
 * when the matching buttons are tapped. updateCalibrationView turns the stored settings and the
 * two selected channel indexes into text and enabled states; onCreateView, onResume and
 * onActivityResult all call it. Channel choices come back from ActivityCustomList with request
 * code 0 for input and 1 for output. A slider and four step buttons push output values through the
 * shared outputCalibrator, using a 100 ms flag to limit slider sends. Each calibration reply is
 * judged by one status byte and reported as a status broadcast.
 */
package com.galtatec.calibration20;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class DtCalibrationFragment extends Fragment
{
    /**
     * Application-wide connection object, set in onCreate; it holds deviceProperties and performs
     * the calibration commands, so no view code here may run before onCreate.
     */
    private ConnectionManager connectionManager;
    /**
     * These copies of the device settings are refreshed from deviceProperties on every
     * updateCalibrationView call; the type fields are used directly as indexes into string arrays,
     * so they must stay inside those arrays' bounds.
     */
    private byte opMode;
    private byte inputType = 0;
    private byte inputType2 = 0;
    private byte inputRange = 0;
    private byte inputRange2 = 0;
    private byte ioutTypeCh1 = 0;
    private byte voutTypeCh1 = 0;
    private byte ioutTypeCh2 = 0;
    private byte voutTypeCh2 = 0;
    /**
     * Selected output list index: 0 drives output channel 0, and any other value is treated as
     * channel 1 by the slider, the step buttons and the output calibration buttons.
     */
    private int outputChannel = 0;
    /**
     * Selected input list index: 0 is channel 1, 1 is channel 2 and 2 is both channels; it also
     * indexes the channel label array.
     */
    private int inputChannel = 0;
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * fragment, so the delayed tasks run on that thread alongside the touch and slider callbacks
     * and read outputPending without locking.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each output send. A delayed task posted after each send clears it.
     */
    private boolean outputPending = false;
    /**
     * Clears outputPending after a step button send.
     */
    private final Runnable clearOutputPending = new Runnable()
    {
        @Override
        public void run()
        {
            // One shared instance is posted after every step button send, so quick taps queue
            // several clears, and the first one to run already lets the slider send again.
            outputPending = false;
        }
    };
    /**
     * Static, so every copy of this fragment shares one instance; sendCommand receives the output
     * channel (0 or 1) and the slider progress.
     */
    public static final ModuleConfig outputCalibrator = new ModuleConfig();

    /**
     * getView must already return the inflated layout because its window token is needed;
     * onActivityCreated is the caller, and it runs after onCreateView.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * All settings are read first, then the instruction, type and selection fields are filled, so
     * a change in deviceProperties appears only on the next call (creation, resume or a list
     * result). The view must be the calibration layout, since every findViewById result is used
     * directly.
     */
    private void updateCalibrationView(View view)
    {
        // Store the module operation settings.
        opMode = (byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2 = (byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        inputRange = (byte)connectionManager.deviceProperties.get("INPUT_RANGE");
        inputRange2 = (byte)connectionManager.deviceProperties.get("INPUT_RANGE2");
        ioutTypeCh1 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutTypeCh2 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCh2 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        // create helper objects
        Resources resources = getResources();

        // Update the input type and input range text fields.
        String[] inputText = resources.getStringArray(R.array.Input_Type_TTx35_D);
        TextView inputTextMain = (TextView)view.findViewById(R.id.CalInputType);
        RelativeLayout inputControlButton = (RelativeLayout)view.findViewById(R.id.Input_Select_Button);

        // Input channel selection is only available when opMode is 0; otherwise force channel 1.
        if (opMode != 0)
        {
            // This resets the stored choice as well as the label, so input calibration also goes
            // to channel 1. For example, opMode 2 locks the input here, while the output check
            // below, which wants exactly 1, leaves the output selectable.
            inputChannel = 0;
            inputControlButton.setEnabled(false);
        }
        else
            inputControlButton.setEnabled(true);

        RelativeLayout outputControlButton = (RelativeLayout)view.findViewById(R.id.Output_Select_Button);

        // When opMode is 1, force the selected output channel to 0 and disable the channel selection.
        if (opMode == 1)
        {
            // opMode 1 therefore locks both selections, because it also fails the opMode != 0 test
            // above.
            outputChannel = 0;
            outputControlButton.setEnabled(false);
        }
        else
            outputControlButton.setEnabled(true);

        // Update input selection text.
        String[] channelOption = resources.getStringArray(R.array.Input_Channel_Selection_DT);

        // Update input type text.
        if (inputChannel == 0)              // Show only channel 1.
        {
            // inputType indexes Input_Type_TTx35_D; a value past the array's end throws
            // ArrayIndexOutOfBoundsException.
            inputTextMain.setText(inputText[inputType]);
        }
        else
        {
            if (inputChannel == 1)          // Show only channel 2.
            {
                inputTextMain.setText(inputText[inputType2]);
            }
            else                            // Show both channels.
            {
                // In both-channel mode each channel gets its own line in the same TextView.
                inputTextMain.setText("Ch. 1: " + inputText[inputType] + "\nCh. 2: " + inputText[inputType2]);
            }
        }

        // Update the input zero/full instruction texts.
        String zeroText;
        String fullText;
        String channelText;

        TextView inputTextSubZero = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputTextSubFull = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);

        // These working copies let the text logic below run once per channel without touching the
        // stored settings; inputChannel 1 and 2 both start from the channel 2 settings, and the
        // both-channel loop reloads the type anyway.
        byte temporaryInputType;
        byte temporaryInputRange;

        // Initialize temporary range and type.
        if (inputChannel == 0)              // Choose channel 1 range and type.
        {
            temporaryInputType = inputType;
            temporaryInputRange = inputRange;
            channelText = "input channel 1 (TB1)";
        }
        else
        {
            temporaryInputType = inputType2;
            temporaryInputRange = inputRange2;
            channelText = "input channel 2 (TB3)";
        }

        // Update instruction menu based on input channel selection.
        if (inputChannel == 2)
        {
            // Starts empty because each loop pass appends one line per channel; in this mode no
            // range note is added.
            zeroText = "";
            fullText = "";
            // Pass 0 takes the channel 1 type and pass 1 the channel 2 type; only the type is
            // reloaded, since the resistance choice below does not use the range.
            for (int i = 0; i < 2; i++)
            {
                if (i == 0)
                {
                    temporaryInputType = inputType;
                    channelText = "input channel 1 (TB1)";
                }
                else if (i == 1)
                {
                    temporaryInputType = inputType2;
                    channelText = "input channel 2 (TB3)";
                }

                // Update input type and range text values based on cal channel selection
                switch (temporaryInputType)
                {
                    // Types 5 and 7 ask for 10 and 20 ohms; 4, 6 and every other type ask for 100
                    // and 400 ohms. For example, type 5 on channel 2 yields a zero line of 10.00
                    // ohms to input channel 2 (TB3), with a comma as the decimal mark in locales
                    // that use one.
                    case 4:
                        zeroText = zeroText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",100.0f,channelText);
                        fullText = fullText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",400.0f,channelText);
                        break;
                    case 5:
                        zeroText = zeroText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",10.0f,channelText);
                        fullText = fullText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",20.0f,channelText);
                        break;
                    case 6:
                        zeroText = zeroText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",100.0f,channelText);
                        fullText = fullText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",400.0f,channelText);
                        break;
                    case 7:
                        zeroText = zeroText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",10.0f,channelText);
                        fullText = fullText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",20.0f,channelText);
                        break;
                    default:
                        zeroText = zeroText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",100.0f,channelText);
                        fullText = fullText + String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.\n",400.0f,channelText);
                        break;
                }
            }
        }
        else
        {
            // Update input type and range text values based on cal channel selection
            switch (temporaryInputType)
            {
                // Same resistance choice as in the both-channel loop, without the trailing newline
                // because only one line is shown.
                case 4:
                    zeroText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",100.0f,channelText);
                    fullText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",400.0f,channelText);
                    break;
                case 5:
                    zeroText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",10.0f,channelText);
                    fullText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",20.0f,channelText);
                    break;
                case 6:
                    zeroText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",100.0f,channelText);
                    fullText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",400.0f,channelText);
                    break;
                case 7:
                    zeroText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",10.0f,channelText);
                    fullText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",20.0f,channelText);
                    break;
                default:
                    zeroText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",100.0f,channelText);
                    fullText = String.format(Locale.getDefault(),"Connect a precision resistance of %.2f ohms to %s.",400.0f,channelText);
                    break;
            }

            // RTD type
            int maxRTDValue = 0;
            // Types below 4 pick the platinum element size themselves; for types 4 and up the
            // range picks it. For example, type 2 gives 500, type 6 with range 3 gives 1000, and a
            // selector outside 0 to 3 leaves 0.
            switch (temporaryInputType < 4 ? temporaryInputType : temporaryInputRange)
            {
                case 0:
                    //PT100
                    maxRTDValue = 100;
                    break;
                case 1:
                    //PT200
                    maxRTDValue = 200;
                    break;
                case 2:
                    //PT500
                    maxRTDValue = 500;
                    break;
                case 3:
                    //PT1K
                    maxRTDValue = 1000;
                    break;
            }

            // Types 0 to 3 and 6 get the resistance-range note and types 5 and 7 get the copper
            // note; type 4 and any other value add no note.
            switch (temporaryInputType)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                    // Note the ranges that are calibrated together.
                    zeroText = zeroText + " Note: ";
                    fullText = fullText + " Note: ";

                    // Nickel is named only when range 0 is set and the type is not 6.
                    if (temporaryInputRange == 0 && temporaryInputType != 6)
                    {
                        zeroText = zeroText + "RTD Nickel, ";
                        fullText = fullText + "RTD Nickel, ";
                    }

                    // The top of the resistance range is 4.5 times the element size, truncated to
                    // int: Pt100 gives 0 to 450 Ohms, Pt200 gives 900, Pt500 gives 2250 and Pt1000
                    // gives 4500.
                    zeroText = zeroText + String.format(Locale.getDefault(),"Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.",(int)(4.5*maxRTDValue),maxRTDValue);
                    fullText = fullText + String.format(Locale.getDefault(),"Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.",(int)(4.5*maxRTDValue),maxRTDValue);
                    break;
                case 5:
                case 7:
                    zeroText = zeroText + " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    fullText = fullText + " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    break;
            }
        }

        // Both input instruction fields are written on every call, so no text from an earlier
        // channel choice is left behind.
        inputTextSubZero.setText(zeroText);
        inputTextSubFull.setText(fullText);

        // Update the output zero/full instruction texts.
        TextView outputTextSubZero = (TextView)view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputTextSubFull = (TextView)view.findViewById(R.id.Cal_Output_Full_TextView);

        // The output texts reuse zeroText and fullText; an outputChannel other than 0 or 1 matches
        // neither branch, and the input texts are then what gets written to the output fields.
        if(outputChannel == 0)
        {
            // mA
            if ((ioutTypeCh1 > 0) || ((ioutTypeCh1 > 0) && (voutTypeCh1 < 4)))
            {
                // The test is true for any positive current-output type, whatever the voltage type
                // is; otherwise the voltage branch below runs.
                zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                // Output type text
                String[] outputTextMain = resources.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputText_mA = (TextView)view.findViewById(R.id.CalOutputType);
                // The current type also indexes uBSP_IOUT_Options, so it must lie inside that
                // array.
                outputText_mA.setText(outputTextMain[ioutTypeCh1]);
            }
            else
            {
                // volts
                switch (voutTypeCh1)
                {
                    // Voltage types 0 to 3 choose the zero and full texts; type 4 matches no case
                    // and keeps the earlier text until the all-off check below replaces it,
                    // provided the current type is also 0.
                    case 0:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                // Output type text
                String[] outputText_VoltsTemp = resources.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputText_Volts = (TextView)view.findViewById(R.id.CalOutputType);
                // voutTypeCh1 indexes uBSP_VOUT_Options even for type 4, so that array needs an
                // entry at index 4.
                outputText_Volts.setText(outputText_VoltsTemp[voutTypeCh1]);
            }

            // all off
            if ((ioutTypeCh1 == 0) && (voutTypeCh1 == 4))
            {
                // This runs after both branches so it overrides them: current type 0 with voltage
                // type 4 shows the disabled text in both fields.
                zeroText = resources.getString(R.string.Cal_Adj_Output_Disabled);
                fullText = resources.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }
        else if(outputChannel == 1)
        {
            // mA
            if ((ioutTypeCh2 > 0) || ((ioutTypeCh2 > 0) && (voutTypeCh2 < 4)))
            {
                // Channel 2 repeats the channel 1 logic with the Ch2 settings, so a change to one
                // block usually has to be made in the other as well.
                zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                // Output type text
                String[] outputTextMain = resources.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputText_mA = (TextView)view.findViewById(R.id.CalOutputType);
                outputText_mA.setText(outputTextMain[ioutTypeCh2]);
            }
            else
            {
                // volts
                switch (voutTypeCh2)
                {
                    case 0:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                // Output type text
                String[] outputText_VoltsTemp = resources.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputText_Volts = (TextView)view.findViewById(R.id.CalOutputType);
                outputText_Volts.setText(outputText_VoltsTemp[voutTypeCh2]);
            }

            // all off
            if ((ioutTypeCh2 == 0) && (voutTypeCh2 == 4))
            {
                zeroText = resources.getString(R.string.Cal_Adj_Output_Disabled);
                fullText = resources.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        outputTextSubZero.setText(zeroText);
        outputTextSubFull.setText(fullText);

        // Update the channel selection menu.
        TextView inputSelectText = (TextView)view.findViewById(R.id.Input_Select_TextView);
        // Both labels are looked up by index, so inputChannel and outputChannel must be valid
        // indexes into Input_Channel_Selection_DT; the output label uses this same array, while
        // the output list is built from Output_Channel_Selection.
        inputSelectText.setText(channelOption[inputChannel]);

        TextView outputSelectText = (TextView)view.findViewById(R.id.Output_Select_TextView);
        outputSelectText.setText(channelOption[outputChannel]);
    }

    /**
     * Shows a pressed highlight and reports a completed tap: it returns true only for an ACTION_UP
     * that lands on the view, and false for every other event.
     */
    private boolean highlightOnTouch(View view, MotionEvent event)
    {
        int action = event.getActionMasked();
        // The bounds are in parent coordinates, so the view's left and top are added to the
        // event's view-relative x and y before the containment test; for example, a view at left
        // 40 touched at x 10 tests the point 50.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                // Opaque light blue marks the pressed state; the opaque white used below restores
                // the normal background.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            // Eliminates the shadowing if while in a item its also selected again.
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the view clears the highlight, and sliding back does not restore it;
                // a release outside the bounds then returns false.
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                    view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                // Rect.contains treats the right and bottom edges as outside, so a release exactly
                // on those edges does not count as a tap.
                return (rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()));
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Sends the status text as a broadcast with action com.galtatec.intent.STATUS under the extra
     * "STATUS".
     */
    private void broadcastStatus(String status)
    {
        Intent status_intent = new Intent("com.galtatec.intent.STATUS");
        status_intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(status_intent);
    }

    /**
     * The layout is filled only when a device name is present; without one, onResume navigates up
     * before the screen is used. Every listener reads the fields at event time, so it acts on
     * whatever channel is selected when it is touched or clicked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View calibrationView = inflater.inflate(R.layout.fragment_dt_calibration, container, false);

        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateCalibrationView(calibrationView);

        // This listener replaces ordinary click handling: it returns true for every event, so the
        // list opens only when highlightOnTouch reports a tap released inside the button.
        calibrationView.findViewById(R.id.Input_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (highlightOnTouch(view, event))
                {
                    // performClick keeps accessibility services and any click listener informed,
                    // because consuming every event stops the view's own click detection.
                    view.performClick();
                    // Open the list for choosing the input channel.
                    Intent customListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    customListIntent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    // The current choice is passed so the list can mark it; the picked index comes
                    // back as ReturnSelected in onActivityResult under request code 0.
                    customListIntent.putExtra("SelectedItem", inputChannel);
                    customListIntent.putExtra("Header", "Input Channel Options");
                    // The slide animation has to be set right after the activity starts so that it
                    // applies to this transition.
                    startActivityForResult(customListIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Return true to indicate that the callback consumed the touch event.
                return true;
            }
        });

        calibrationView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (highlightOnTouch(view, event))
                {
                    view.performClick();
                    Intent customListIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    customListIntent.putExtra("StringListId",R.array.Output_Channel_Selection);
                    customListIntent.putExtra("SelectedItem",outputChannel);
                    customListIntent.putExtra("Header","Output Channel Options");
                    // Request code 1 routes the result to the output branch of onActivityResult.
                    startActivityForResult(customListIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Return true to indicate that the callback consumed the touch event.
                return true;
            }
        });

        // Declared final so the listeners and the delayed task below can read it.
        final SeekBar slider = (SeekBar)calibrationView.findViewById(R.id.OutputSlider);

        // This makes sure there is only be 1 update per .1 seconds.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Throttle: only the first change in each 100 ms window is sent at once. The
                // delayed task posted below clears the flag and sends the latest value if it moved.
                if(!outputPending)
                {
                    if(outputChannel == 0)
                    {
                        outputCalibrator.sendCommand(0, slider.getProgress());
                        outputPending = true;
                    }
                    else
                    {
                        outputCalibrator.sendCommand(1, slider.getProgress());
                        outputPending = true;
                    }

                    // Start timer.
                    final int sent = slider.getProgress();
                    // Example: progress 10 at 0 ms is sent, while 20 at 30 ms and 35 at 80 ms are
                    // skipped; at about 100 ms this task clears the flag and sends 35, because it
                    // differs from the 10 held in sent.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            outputPending = false;
                            // The catch-up send does not raise the flag again, so the next slider
                            // change is sent at once; the channel is read at this moment, so a
                            // channel change inside the window sends to the new channel.
                            if (slider.getProgress() != sent)
                                outputCalibrator.sendCommand(outputChannel == 0 ? 0 : 1, slider.getProgress());
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // turn off the click sounds
        calibrationView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        // Click sounds are turned off on the four step buttons, which give haptic feedback on
        // press instead.
        calibrationView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        calibrationView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        calibrationView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Each step button acts only on release: it moves the slider, sends the new progress for
        // the selected channel and raises outputPending. Returning false leaves the view's normal
        // touch handling in place.
        calibrationView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // setProgress clamps to the slider's range, so a step of 25 from 10 lands on
                    // 0. When the value changes it also fires onProgressChanged, which sends as
                    // well if no send is pending, so one tap can send the same value twice.
                    slider.setProgress(slider.getProgress() - 25);
                    if(outputChannel == 0)
                    {
                        outputCalibrator.sendCommand(0, slider.getProgress());
                        // A timer is posted below to clear the flag.
                        outputPending = true;
                    }
                    else
                    {
                        outputCalibrator.sendCommand(1, slider.getProgress());
                        outputPending = true;
                    }
                    // Posted after the send so that slider changes in the next 100 ms are held
                    // back; clearOutputPending only clears the flag and never resends.
                    handler.postDelayed(clearOutputPending, 100);
                }
                return false;
            }
        });

        calibrationView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Fine step of 1, followed by the same send, flag and timer sequence as the
                    // coarse button.
                    slider.setProgress(slider.getProgress()-1);
                    if(outputChannel == 0)
                    {
                        outputCalibrator.sendCommand(0, slider.getProgress());
                        outputPending = true;
                    }
                    else
                    {
                        outputCalibrator.sendCommand(1, slider.getProgress());
                        outputPending = true;
                    }
                    handler.postDelayed(clearOutputPending, 100);
                }
                return false;
            }
        });

        calibrationView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Coarse step of 25 upward, clamped at the slider's maximum.
                    slider.setProgress(slider.getProgress()+25);
                    if(outputChannel == 0)
                    {
                        outputCalibrator.sendCommand(0, slider.getProgress());
                        outputPending = true;
                    }
                    else
                    {
                        outputCalibrator.sendCommand(1, slider.getProgress());
                        outputPending = true;
                    }
                    handler.postDelayed(clearOutputPending, 100);
                }
                return false;
            }
        });

        calibrationView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Fine step of 1 upward; at the maximum the progress stays where it is and the
                    // same value is sent again.
                    slider.setProgress(slider.getProgress()+1);
                    if(outputChannel == 0)
                    {
                        outputCalibrator.sendCommand(0, slider.getProgress());
                        outputPending = true;
                    }
                    else
                    {
                        outputCalibrator.sendCommand(1, slider.getProgress());
                        outputPending = true;
                    }
                    handler.postDelayed(clearOutputPending, 100);
                }
                return false;
            }
        }); // end of onTouchListener

        // calibration commands
        calibrationView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ByteBuffer rcvMsg;
                // Selection 0 or 1 calibrates that single channel, and any other value (2, both)
                // uses the combined command with channel argument 0; the zero button passes false
                // and the full button passes true. The reply is returned directly, so this handler
                // waits for it.
                if(inputChannel == 0)
                    rcvMsg = connectionManager.calInputChannelCommand(false,(byte)0);
                else if (inputChannel == 1)
                    rcvMsg = connectionManager.calInputChannelCommand(false,(byte)1);
                else
                    rcvMsg = connectionManager.calDtInputsCommand(false,(byte)0);

                // Byte order does not affect a single-byte read; get(2) reads absolute index 2
                // whatever the buffer's position, and a reply shorter than three bytes throws
                // IndexOutOfBoundsException.
                rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                // Check the status byte for confirmation.
                if (rcvMsg.get(2) == (byte)0x01)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Full-scale counterpart of the input zero handler, passing true to the same commands.
        calibrationView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ByteBuffer rcvMsg;
                if(inputChannel == 0)
                    rcvMsg = connectionManager.calInputChannelCommand(true,(byte)0);
                else if (inputChannel == 1)
                    rcvMsg = connectionManager.calInputChannelCommand(true,(byte)1);
                else
                    rcvMsg = connectionManager.calDtInputsCommand(true,(byte)0);

                rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                // Check the status byte for confirmation.
                if (rcvMsg.get(2) == (byte)0x01)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        calibrationView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // outputChannel 0 calibrates channel 0 and any other value calibrates channel 1,
                // the same mapping the slider and step buttons use for their sends.
                if (outputChannel == 0)
                {
                    ByteBuffer rcvMsg = connectionManager.calOutputChannelCommand(false,(byte)0);
                    rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                    // Check the status byte for confirmation.
                    if (rcvMsg.get(2) == (byte)0x01)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else
                {
                    ByteBuffer rcvMsg = connectionManager.calOutputChannelCommand(false,(byte)1);
                    rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                    // Check the status byte for confirmation.
                    if (rcvMsg.get(2) == (byte)0x01)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Full-scale counterpart of the output zero handler, passing true.
        calibrationView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (outputChannel == 0)
                {
                    ByteBuffer rcvMsg = connectionManager.calOutputChannelCommand(true,(byte)0);
                    rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                    // Check the status byte for confirmation.
                    if (rcvMsg.get(2) == (byte)0x01)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else
                {
                    ByteBuffer rcvMsg = connectionManager.calOutputChannelCommand(true,(byte)1);
                    rcvMsg.order(ByteOrder.LITTLE_ENDIAN);

                    // Check the status byte for confirmation.
                    if (rcvMsg.get(2) == (byte)0x01)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        return calibrationView;
    }

    /**
     * Receives the index picked in ActivityCustomList; any result other than RESULT_OK, such as a
     * back press, leaves both selections unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == -1) // -1 = Operation was successful (resultCode == RESULT_OK).
        {
            // Separate algorithm states corresponding to the various activities that can return.
            if(requestCode == 0)   // The input channel selection menu was returned.
            {
                // The byte cast keeps values up to 127 unchanged; updateCalibrationView then uses
                // the index for its label lookup and may reset it when opMode locks the channel.
                inputChannel = (byte)data.getIntExtra("ReturnSelected", 0);
                updateCalibrationView(getView());
            }

            if(requestCode == 1)   // The output channel selection menu was returned.
            {
                outputChannel = (byte)data.getIntExtra("ReturnSelected", 0);
                updateCalibrationView(getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Casting the Application requires the host's Application class to be ConnectionManager;
        // any other class throws ClassCastException here.
        connectionManager = (ConnectionManager)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the view that hideKeyboard needs already exists.
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Without a device name there are no settings to show, so the screen navigates up;
        // otherwise the settings are read again, which picks up changes made while the screen was
        // paused.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            updateCalibrationView(getView());     // Refresh the page with the current device settings.
    }
}

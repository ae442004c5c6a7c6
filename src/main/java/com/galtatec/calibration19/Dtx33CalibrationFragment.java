/*
 * Runs a calibration screen for a device with two input and two output channels. It reads device
 * properties from the application-level ConnectionManager, shows the selected channels and the
 * reference levels to apply, and sends input, output and TREF calibration commands.
 * refreshControls rebuilds every label from those properties and from three selection indices;
 * onActivityResult sets the indices from ActivityCustomList picks, and the operating mode can
 * force them back to 0. The output slider and four step buttons write the slider position through
 * the shared channelConfig. The sendPending flag, cleared by a Handler 100 ms after each write,
 * throttles those writes. Each calibration reply's status byte at index 2 picks the success or
 * failure text sent by broadcastStatus, except that TREF status 3 hands off to CalibrationTask,
 * which polls on a background thread.
 */
package com.galtatec.calibration19;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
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
import com.galtatec.acromagconfigapp.BusyDialog2;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Needs a FragmentActivity host whose Application object is a ConnectionManager; the casts in
 * onAttach, onCreateView and refreshControls throw ClassCastException otherwise.
 */
public class Dtx33CalibrationFragment extends Fragment
{
    // Data
    private static final ChannelConfig channelConfig = new ChannelConfig();

    /**
     * Set in onAttach and read when a CalibrationTask is constructed, so it must be set before the
     * CJC button can start a task.
     */
    private FragmentActivity hostActivity;

    // To access device data
    protected ConnectionManager connectionManager;

    // Stored data
    private byte inputType = 0;
    /**
     * Type codes for input 1 (inputType above) and input 2, used as indexes into the
     * Input_Type_SPx33 string array and as switch keys for the reference-voltage prompts.
     */
    private byte inputType2 = 0;
    /**
     * Output type codes per channel. A current code above 0 selects the 4 mA / 20 mA prompts and
     * indexes uBSP_IOUT_Options. Otherwise the voltage code picks the prompts and indexes
     * uBSP_VOUT_Options, and voltage code 4 with current code 0 shows the output as disabled.
     */
    private byte ch1CurrentType = 0;
    private byte ch1VoltageType = 0;
    private byte ch2CurrentType = 0;
    private byte ch2VoltageType = 0;

    /**
     * Operating mode from OP_MODE. Any nonzero value locks the input and TREF selections to 0, and
     * the value 1 also locks the output selection to 0.
     */
    private byte opMode = 0;

    /**
     * Indices into the Output, Input and TREF channel selection arrays. For input and TREF, index
     * 2 means both channels and sends the combined calDtInputsCommand instead of a per-channel
     * command.
     */
    private int outputSelection = 0;
    private int inputSelection = 0;
    private int trefSelection = 0;

    /**
     * Written by CalibrationTask.doInBackground on its worker thread and read in showResult on the
     * UI thread once the task finishes.
     */
    private boolean calibrationSucceeded = false;

    /**
     * True while a slider write is held off. onProgressChanged skips its write while this is set,
     * and a posted runnable clears it 100 ms after it was set.
     */
    private boolean sendPending = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. That is the UI thread, where the listeners that set sendPending also
     * run.
     */
    private final Handler handler = new Handler();


    /**
     * Uses the fragment's view window token, so it must run after onCreateView has returned a
     * view; onActivityCreated is the only caller.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Clears sendPending 100 ms from now.
    private void scheduleSendReset()
    {
        // The runnable runs on the handler's looper thread, the same one that sets the flag, so no
        // locking is needed around sendPending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendPending = false;
            }
        }, 100);
    }

    /**
     * Reloads device properties into fields and rebuilds every label and prompt. It runs at view
     * creation with a device connected, after each list result and from onResume(). All seven keys must
     * be present, because casting a missing value to byte unboxes null and throws
     * NullPointerException.
     */
    private void refreshControls(View view)
    {
        // Reassigned here as well as in onCreateView, so the field is set whichever caller reaches
        // this method first.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        opMode = (byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2 = (byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        ch1CurrentType = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        ch1VoltageType = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ch2CurrentType = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        ch2VoltageType = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        final Resources res = this.getResources();
        String[] inputTypes = res.getStringArray(R.array.Input_Type_SPx33);
        TextView inputTypeText = view.findViewById(R.id.CalInputType);
        RelativeLayout inTypeButton = view.findViewById(R.id.Input_Select_Button);
        RelativeLayout trefButton = view.findViewById(R.id.TREF_Select_Button);

       // Example: opMode 2 resets input and TREF to channel 1 and disables their buttons, but
       // leaves the output choice open; opMode 1 also resets and disables the output choice below.
       if( opMode != 0)
        {
            inputSelection = 0;
            trefSelection = 0;

            inTypeButton.setEnabled(false);
            trefButton.setEnabled(false);
        }
        else
        {
            inTypeButton.setEnabled(true);
            trefButton.setEnabled(true);
        }

        RelativeLayout outTypeButton = view.findViewById(R.id.Output_Select_Button);

       // Runs after the input and TREF reset above, so for opMode 1 all three selections are 0
       // before any label is built.
       if( opMode == 1)
        {
            outputSelection = 0;
            outTypeButton.setEnabled(false);
        }
        else
        {
            outTypeButton.setEnabled(true);
        }

        String inName = "";
        // Selection 0 or 1 shows one channel's type name. Any other value, in practice 2 for both,
        // shows two lines prefixed Ch. 1 and Ch. 2.
        if(inputSelection == 0)
        {
            //in 1
            inName = inputTypes[this.inputType];
            inputTypeText.setText(inName);
        }
        else if(inputSelection == 1)
        {
            //in2
            inName = inputTypes[inputType2];
            inputTypeText.setText(inName);
        }
        else
        {
            String text1 = "Ch. 1: "+  inputTypes[this.inputType];
            String text2 = "Ch. 2: "+  inputTypes[this.inputType2];

            inName = text1 + "\n" + text2;
            inputTypeText.setText(inName);
        }


        TextView inputZero = view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull = view.findViewById(R.id. Cal_Input_Full_TextView);

        String zero = "";
        String full = "";
        String channel = "";

        byte inputTypeSelect = 0;

       // For a single input the type code and terminal label come from the selected channel. With
       // both inputs selected, the loop further down sets them per channel.
       if(inputSelection != 2)
        {
            if (inputSelection == 0) {
                inputTypeSelect = this.inputType;
                channel = "input channel 1 (TB1)";
            } else {
                inputTypeSelect = this.inputType2;
                channel = "input channel 2 (TB3)";
            }
        }

       if(inputSelection != 2)
        {
            // Each case gives the zero and full-scale voltages for one input type code. The
            // default case covers code 0 and any code above 9; for example, code 6 asks for 0.317
            // mV at zero and 12.433 mV at full scale.
            switch (inputTypeSelect)
            {
                case 1:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 52.410 millivolts to %s before starting calibration.", channel);

                    break;
                case 2:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 20.255 millivolts to %s before starting calibration.", channel);
                    break;
                case 3:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 20.222 millivolts to %s before starting calibration." , channel);
                    break;
                case 4:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 17.947 millivolts to %s before starting calibration." , channel);
                    break;
                case 5:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 72.603 millivolts to %s before starting calibration." , channel);
                    break;
                case 6:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0.317 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 12.433 millivolts to %s before starting calibration.", channel);
                    break;
                case 7:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 43.846 millivolts to %s before starting calibration." , channel);
                    break;
                case 8: //-100 to 100 mV
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of \u2212100 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 100 millivolts to %s before starting calibration." , channel);
                    break;
                case 9: //-500 to 500 mV
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of \u2212500 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 500 millivolts to %s before starting calibration." , channel);
                    break;
                default:
                    zero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration." , channel);
                    full = String.format(Locale.getDefault(),"Connect a precise voltage of 39.132 millivolts to %s before starting calibration." , channel);
                    break;
            }
        }
        else //both input channels
        {
            // Appends one newline-terminated prompt per channel, so zero and full each end up with
            // two lines, channel 1 first. Channel 2 may use a different type code and therefore
            // different voltages.
            for(int i = 0; i < 2 ; i++)
            {
                if(i == 0)
                {
                    inputTypeSelect = this.inputType;
                    channel = "input channel 1 (TB1)";
                }
                else if(i == 1)
                {
                    inputTypeSelect = this.inputType2;
                    channel = "input channel 2 (TB3)";
                }

                switch (inputTypeSelect)
                {
                    case 1:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 52.410 millivolts to %s before starting calibration.\n", channel);

                        break;
                    case 2:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 20.255 millivolts to %s before starting calibration.\n", channel);
                        break;
                    case 3:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 20.222 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    case 4:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 17.947 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    case 5:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 72.603 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    case 6:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0.317 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 12.433 millivolts to %s before starting calibration.\n", channel);
                        break;
                    case 7:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 43.846 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    case 8: //-100 to 100 mV
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of \u2212100 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 100 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    case 9: //-500 to 500 mV
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of \u2212500 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 500 millivolts to %s before starting calibration.\n" , channel);
                        break;
                    default:
                        zero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 millivolts to %s before starting calibration.\n" , channel);
                        full += String.format(Locale.getDefault(),"Connect a precise voltage of 39.132 millivolts to %s before starting calibration.\n" , channel);
                        break;
                }
            }
        }

        inputZero.setText(zero);
        inputFull.setText(full);

        TextView outputZero = view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFull = view.findViewById(R.id. Cal_Output_Full_TextView);

        // Only output selections 0 and 1 rewrite zero and full here. They are reused from the
        // input section, so every assignment replaces the input text before it reaches the output
        // labels.
        if(this.outputSelection == 0)
        {
            // The current branch is taken whenever the channel's current code is above 0, whatever
            // its voltage code. For example, current code 2 gives the 4 mA and 20 mA prompts and
            // shows iOutData[2].
            if((ch1CurrentType > 0) || ((ch1CurrentType > 0) && (ch1VoltageType < 4)))
            {
                zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] iOutData = res.getStringArray(R.array.uBSP_IOUT_Options);

                TextView outputType = view.findViewById(R.id.CalOutputType);
                outputType.setText(iOutData[ch1CurrentType]);

            }
            else
            {
                // Voltage codes 0 to 3 each set a zero and full pair. Any other code leaves zero
                // and full unchanged here, and code 4 is then replaced by the disabled text below.
                switch (ch1VoltageType)
                {
                    case 0:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                String[] vOutData = res.getStringArray(R.array.uBSP_VOUT_Options);

                TextView outputType = view.findViewById(R.id.CalOutputType);
                outputType.setText(vOutData[ch1VoltageType]);
            }

            // Runs after both branches, so an output with no current type and voltage code 4 shows
            // the disabled text in both labels, while the type label still shows vOutData[4].
            if(ch1CurrentType == 0 && ch1VoltageType == 4)
            {
                zero = res.getString(R.string.Cal_Adj_Output_Disabled);
                full = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }
        else if(this.outputSelection == 1)
        {
            if((ch2CurrentType > 0) || ((ch2CurrentType > 0) && (ch2VoltageType < 4)))
            {
                zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] iOutData = res.getStringArray(R.array.uBSP_IOUT_Options);

                TextView outputType = view.findViewById(R.id.CalOutputType);
                outputType.setText(iOutData[ch2CurrentType]);
            }
            else
            {
                switch (ch2VoltageType)
                {
                    case 0:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                String[] vOutData = res.getStringArray(R.array.uBSP_VOUT_Options);

                TextView outputType = view.findViewById(R.id.CalOutputType);
                outputType.setText(vOutData[ch2VoltageType]);
            }

            if(ch2CurrentType == 0 && ch2VoltageType == 4)
            {
                zero = res.getString(R.string.Cal_Adj_Output_Disabled);
                full = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        outputZero.setText(zero);
        outputFull.setText(full);


        // Each selection indexes its string array directly, so a selection at or beyond the array
        // length throws ArrayIndexOutOfBoundsException here.
        TextView inputSelect = view.findViewById(R.id.Input_Select_TextView);
        String[] targets = res.getStringArray(R.array.Input_Channel_Selection_DT);
        inputSelect.setText(targets[inputSelection]);

        TextView outputSelect = view.findViewById(R.id.Output_Select_TextView);
        targets = res.getStringArray(R.array.Output_Channel_Selection);
        outputSelect.setText(targets[outputSelection]);

        TextView trefSelect = view.findViewById(R.id.TREF_Select_TextView);
        targets = res.getStringArray(R.array.TREF_Channel_Selection_DT);
        trefSelect.setText(targets[trefSelection]);
    }

    // Performs highlight feedback when a view is touched to mimic button press.
    // Returns true when the touch is released inside the view.
    private boolean highlightOnTouch(View view, MotionEvent motionEvent) {
        // ARGB colors for the pressed and normal background; the view's own background is
        // replaced, not restored.
        int highlightColor = 0xFF33CCFF;
        int normalColor = 0xFFFFFFFF;
        boolean consumed = false;
        Rect viewRect;
        int action = motionEvent.getActionMasked();

        // Bounds are in the parent's coordinates. getX and getY are relative to the view, so they
        // are offset by left and top below. Example: left 100, width 200, touch x 30 gives 130,
        // inside the range 100 to 300.
        viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(normalColor);
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(highlightColor);
                break;

            case MotionEvent.ACTION_MOVE:
                // Leaving the view while dragging clears the highlight. Moving back inside does
                // not restore it, but a release inside still counts.
                if (!viewRect.contains(((int) motionEvent.getX() + view.getLeft()), ((int) motionEvent.getY() + view.getTop())))
                    view.setBackgroundColor(normalColor);

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                view.setBackgroundColor(normalColor);
                // Only a release inside the bounds returns true. A cancel or a release outside
                // returns false, so the caller opens nothing.
                if (viewRect.contains(((int) motionEvent.getX() + view.getLeft()), ((int) motionEvent.getY() + view.getTop())))
                {
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            default:
                break;


        }

        return consumed;
    }

    // Broadcasts a short status message.
    private void broadcastStatus(String statusString)
    {
        // Any receiver registered for this action gets the text under the STATUS extra.
        // ConnectionManager serves as the Context that sends it.
        Intent myIntent = new Intent();
        myIntent.setAction("com.galtatec.intent.STATUS");
        myIntent.putExtra("STATUS", statusString);
        connectionManager.sendBroadcast(myIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerGroup, Bundle bundle)
    {
        // Inflate the view from the xml layout
        View view = inflater.inflate(R.layout.fragment_dtx33_calibration, containerGroup, false);
        // Controls are filled only when DEVICE_NAME is present. Without it the layout's default
        // texts stay until onResume, which then leaves the screen.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            refreshControls(view);

        // Input Channel Select Button

        view.findViewById(R.id.Input_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                // The listener returns true for every event, so the view gets no default touch
                // handling. performClick is called by hand only when highlightOnTouch reports a
                // release inside the view.
                if (highlightOnTouch(view, motionEvent))
                {
                    view.performClick();

                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    i.putExtra("SelectedItem", inputSelection);
                    i.putExtra("Header", "Input Channel Options");
                    // Request code 0 here, 1 for output and 2 for TREF must match the branches in
                    // onActivityResult, which map the returned index back to the matching
                    // selection field.
                    startActivityForResult(i, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }


        });

        //// Output Channel Select Button

        view.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                if (highlightOnTouch(view, motionEvent))
                {
                    view.performClick();

                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Output_Channel_Selection);
                    i.putExtra("SelectedItem", outputSelection);
                    i.putExtra("Header", "Output Channel Options");
                    startActivityForResult(i, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }


        });

        //// TREF Channel Select Button

        view.findViewById(R.id.TREF_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                if (highlightOnTouch(view, motionEvent))
                {
                    view.performClick();

                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.TREF_Channel_Selection_DT);
                    i.putExtra("SelectedItem", trefSelection);
                    i.putExtra("Header", "TREF Channel Options");
                    startActivityForResult(i, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }


        });

        // Handle coarse and fine slider adjust button presses.
        final SeekBar outputSlider = (SeekBar) view.findViewById(R.id.OutputSlider);

        // The slider's progress is the raw value passed to channelConfig.writeRegister, with 0 for
        // output channel 1 and 1 for any other output selection.
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // When the slider position changes, send channel configuration to device
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

                // Called for user drags and for setProgress from the step buttons. Only the first
                // change in each 100 ms window is written, and the rest are dropped until the
                // posted reset runs.
                if (!sendPending)
                {
                    if(outputSelection == 0)
                    {
                        channelConfig.writeRegister(0, outputSlider.getProgress());
                        sendPending = true;
                    }
                    else
                    {
                        channelConfig.writeRegister(1, outputSlider.getProgress());
                        sendPending = true;
                    }
                    // Each accepted write posts its own reset, so a burst of changes produces at
                    // most one write per 100 ms window.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPending = false;
                        }
                    }, 100);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Writes the final position on release even if sendPending is set, so a value
                // dropped by the throttle during the drag still reaches the device.
                if (outputSelection == 0)
                {
                    channelConfig.writeRegister(0, outputSlider.getProgress());
                }
                else
                {
                    channelConfig.writeRegister(1, outputSlider.getProgress());
                }
            }

        });

       // The step buttons' touch listeners return false, so the standard click handling still
       // runs. Disabling sound effects silences it, and the haptic tap on ACTION_DOWN gives the
       // feedback instead.
       view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
       view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
       view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
       view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);


        // Coarse Negative Button:
        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                // Haptic feedback
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // on lift
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // SeekBar clamps setProgress to its range. For example, progress 10 minus 25
                    // becomes 0, and getProgress below then writes 0 rather than a negative value.
                    // setProgress may also fire onProgressChanged, which writes if not throttled.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    // Posted before the write below sets sendPending, so the reset still clears
                    // the flag about 100 ms after this press.
                    scheduleSendReset();

                    if (outputSelection == 0)
                    {
                        channelConfig.writeRegister(0, outputSlider.getProgress());
                        // This write ignores the throttle and also sets sendPending. Slider-driven
                        // writes are then held off until a posted reset clears the flag 100 ms
                        // later.
                        sendPending = true;
                    }
                    else
                    {
                        channelConfig.writeRegister(1, outputSlider.getProgress());
                        sendPending = true;
                    }
                }

                // Returning false leaves the event for the view's own handling, which keeps its
                // pressed state and click behaviour.
                return false;
            }
        });

        // Fine Negative Button
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                // Haptic feedback
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // on lift
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // Fine step of one progress unit, against 25 for the coarse buttons; otherwise
                    // it follows the same write and throttle sequence.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    scheduleSendReset();

                    if(outputSelection == 0)
                    {
                        channelConfig.writeRegister(0, outputSlider.getProgress());
                        sendPending = true;
                    }
                    else
                    {
                        channelConfig.writeRegister(1, outputSlider.getProgress());
                        sendPending = true;
                    }
                }

                return false;
            }
        });

        // Coarse Positive Button
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Haptic feedback
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // on lift
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {

                    // Clamped at the slider's maximum the same way the negative step clamps at 0.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    scheduleSendReset();

                    if(outputSelection == 0)
                    {
                        channelConfig.writeRegister(0, outputSlider.getProgress());
                        sendPending = true;
                    }
                    else
                    {
                        channelConfig.writeRegister(1, outputSlider.getProgress());
                        sendPending = true;
                    }
                }
                return false;
            }
        });

        // Fine Positive Button
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                // Haptic feedback
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // on lift
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {

                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    scheduleSendReset();

                    if(outputSelection == 0)
                    {
                        channelConfig.writeRegister(0, outputSlider.getProgress());
                        sendPending = true;
                    }
                    else
                    {
                        channelConfig.writeRegister(1, outputSlider.getProgress());
                        sendPending = true;
                    }
                }

                return false;
            }
        });

        // Zero input Calibration Button
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ByteBuffer cmdResponse;

                // CJC_CONTROL is set to 0 and the configuration is sent before the calibration
                // command, then set back to 1 and sent again. The zero reading is therefore taken
                // with CJC off, and later configuration sends restore it.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 0);
                channelConfig.sendConfiguration();

                if(inputSelection == 0)
                {
                    // The first argument is false for a zero calibration and true for full scale;
                    // the byte selects input channel 0 or 1. Selection 2 calibrates both inputs
                    // with one calDtInputsCommand.
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)0);

                }
                else if(inputSelection == 1)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)1);
                }
                else
                {
                    cmdResponse = connectionManager.calDtInputsCommand(false, (byte)0);
                }

                // get(2) reads a single byte, so the byte order set here does not change the
                // status value tested below.
                cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                channelConfig.sendConfiguration();

                cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                // The status is checked only after CJC control has been restored, so the restore
                // happens whether calibration passed or failed. Only status 1 counts as success.
                if(cmdResponse.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }
        });

        // Input full calibration button.
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                ByteBuffer cmdResponse;

                // Same CJC off, command, CJC on sequence as the zero button, but with true as the
                // command's first argument.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 0);
                channelConfig.sendConfiguration();

                if(inputSelection == 0)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(true, (byte)0);
                }
                else if(inputSelection == 1)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(true, (byte)1);
                }
                else
                {
                    cmdResponse = connectionManager.calDtInputsCommand(true, (byte)0);
                }

                cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                channelConfig.sendConfiguration();

                cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                if(cmdResponse.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }
        });

        // Calibration with CJC enabled
        view.findViewById(R.id.Cal_Input_CJC).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ByteBuffer cmdResponse;

                // CJC_CONTROL stays at 1 here and is not reset afterwards, unlike the zero and
                // full buttons.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                channelConfig.sendConfiguration();

                // TREF selection 0 sends channel byte -1, selection 1 sends -2, and any other
                // selection sends calDtInputsCommand with -1.
                if(trefSelection == 0)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)-1);
                }
                else if(trefSelection == 1)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)-2);
                }
                else
                {
                    cmdResponse = connectionManager.calDtInputsCommand(false, (byte)-1);
                }


                cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                // Status 3 starts the repeated TREF calibration task
                if(cmdResponse.get(2) == 3)
                {
                    // A new task is needed for each press, because an AsyncTask instance can be
                    // executed only once. Any status other than 3 reports failure at once without
                    // polling.
                    CalibrationTask calibrationTask = new CalibrationTask();
                    calibrationTask.execute();
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }
        });

        // Zero Output Calibration Button
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Output selection 0 calibrates channel byte 0 and any other selection byte 1.
                // Only status 1 at index 2 reports success.
                if(outputSelection == 0)
                {
                    ByteBuffer cmdResponse = connectionManager.calOutputChannelCommand(false, (byte)0);
                    cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                    if(cmdResponse.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else //Channel 2
                {
                    ByteBuffer cmdResponse = connectionManager.calOutputChannelCommand(false, (byte)1);
                    cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                    if(cmdResponse.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        // Output Full Calibration Button.
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(outputSelection == 0 )
                {
                    // Same as the zero output button but with true as the first argument, for
                    // full-scale calibration.
                    ByteBuffer cmdResponse = connectionManager.calOutputChannelCommand(true, (byte)0);
                    cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                    if(cmdResponse.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else //Channel 2
                {
                    ByteBuffer cmdResponse = connectionManager.calOutputChannelCommand(true, (byte)1);
                    cmdResponse.order(ByteOrder.LITTLE_ENDIAN);

                    if(cmdResponse.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }

                }
            }
        });

        return view;
    }

    // Called when an activity that was started for results closes
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed list activities change nothing. Otherwise the request code picks
        // which selection takes the returned index, defaulting to 0 if the extra is missing.
        if (resultCode == Activity.RESULT_OK)
        {
            // Output selection activity closed?
           if (requestCode == 1)
            {
                // The int is narrowed to byte and widened back to int. Indices 0 to 127 pass
                // through unchanged before refreshControls uses them as array indexes.
                outputSelection = (byte) data.getIntExtra("ReturnSelected", 0);
                refreshControls(getView());

            }

            // Input selection activity closed?
            if (requestCode == 0)
            {
                inputSelection = (byte) data.getIntExtra("ReturnSelected", 0);
                refreshControls(getView());
            }

            // TREF selection activity closed?
            if (requestCode == 2)
            {
                trefSelection = (byte) data.getIntExtra("ReturnSelected", 0);
                refreshControls(getView());
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {

        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        hostActivity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists, so hideKeyboard can use its window token.
        hideKeyboard();
    }

    /**
     * If DEVICE_NAME is gone when the screen returns, NavUtils moves up to the parent activity and
     * no controls are rebuilt. Otherwise refreshControls reloads properties that may have changed
     * while paused.
     */
    @Override
    public void onResume()
    {
        // connectionManager is assigned at view creation, which must have run before this
        // method. A null DEVICE_NAME skips the refresh.
        super.onResume();

        // Refresh only when a device is connected
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            refreshControls(getView());
    }

    /**
     * Created only when the CJC button's first command returns status 3. onPreExecute shows a
     * non-cancelable busy dialog on the UI thread, doInBackground polls, and onPostExecute removes
     * the dialog and broadcasts the result.
     */
    private class CalibrationTask extends AsyncTask<Void, Void, Void>
    {
        // This task continually tries to send TREF calibration commands until the cal status word
        // indicates that calibration has passed or failed.  It displays the calibration result.

        BusyDialog2 busyDialog;
        /**
         * The fragment manager is taken when the task object is built. hostActivity must therefore
         * already be set by onAttach(Activity) before the CJC button creates a task.
         */
        FragmentManager fragmentManager = hostActivity.getFragmentManager();

        // Threaded calibration task
        //
        @Override
        protected Void doInBackground(Void... params)
        {
            // Try calibration up to 5000 times unless success or failure.

            for (int i = 5000; i > 0; i--)
            {
                // There is no delay between passes, so the 5000 limit counts commands sent, not
                // time. trefSelection is reread on every pass.
                ByteBuffer cmdResponse;

                // Uses the same channel byte mapping as the CJC button, so each poll repeats the
                // command that started the task.
                if(trefSelection == 0)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)-1);
                }
                else if(trefSelection == 1)
                {
                    cmdResponse = connectionManager.calInputChannelCommand(false, (byte)-2);
                }
                else
                {
                    cmdResponse = connectionManager.calDtInputsCommand(false, (byte)-1);
                }

                // Calibration pass?
                if (cmdResponse.get(2) == 1)
                {
                    // Status 1 ends polling with success and status 2 ends it with failure. Any
                    // other status, including 3, keeps polling.
                    calibrationSucceeded = true;
                    break;
                }
                // Calibration failed?
                else if (cmdResponse.get(2) == 2)
                {
                    calibrationSucceeded = false;
                    break;
                }
                else
                {
                    // If all 5000 passes end without status 1 or 2, the flag is still false and
                    // the run is reported as a failure.
                    calibrationSucceeded = false;
                }
            }

            // The Void result is always null; the outcome travels through calibrationSucceeded
            // instead.
            return null;
        }


        // Display an indicator that the calibration operation is in progress.
        //
        @Override
        protected void onPreExecute()
        {
             // Non-cancelable, so the user cannot dismiss it while polling; only showResult
             // removes it.
             busyDialog = new BusyDialog2();
             busyDialog.setCancelable(false);
             busyDialog.show(fragmentManager, "dialogBusy");
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread after doInBackground returns, so it sees the final value of
            // calibrationSucceeded.
            showResult(result);
        }

        // Removes the busy dialog and broadcasts the calibration result.
        protected void showResult(Void result)
        {
             // dismissAllowingStateLoss lets the dismissal go ahead even if the host's state was
             // saved while polling ran.
             // A screen left during the run has taken its dialog with it.
             if (busyDialog.isAdded()) busyDialog.dismissAllowingStateLoss();

            // Display the result
            //
            if (calibrationSucceeded)
            {
                // Strings come from the application context, not from getResources(), so the
                // lookup does not need this fragment to still be attached.
                broadcastStatus(connectionManager.getString(R.string.Cal_Success));
            }
            else
            {
                broadcastStatus(connectionManager.getString(R.string.Cal_Fail));
            }
        }
    }
}

/*
 * Drives a calibration screen for a device's input and two output channels, using the shared
 * ConnectionManager as the source of device properties and as the channel for calibration
 * commands. onCreate fetches that connection before onCreateView builds the layout, and
 * refreshLabels reads the device's input and output type codes to choose the type names and wiring
 * instructions shown. A slider and four step buttons send the chosen output level through
 * outputController, limited to one write per 100 ms by the SliderBusy flag. The calibrate buttons
 * send zero or full-scale commands and broadcast success or failure from byte 2 of each reply.
 */
package com.galtatec.calibration30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Expects to be hosted by an activity whose Application is a ConnectionManager, since onCreate
 * casts it to that type.
 */
public class CalibrationFragment extends Fragment
{
    /**
     * Static, so one instance is shared by every CalibrationFragment; each write passes the
     * channel index, 0 or 1, and the slider progress.
     */
    public final static ChannelConfigurator outputController = new ChannelConfigurator();
    /**
     * Assigned in onCreate; onCreateView, refreshLabels and the click handlers all dereference it,
     * so none of them can run before onCreate.
     */
    private ConnectionManager connection;

    /**
     * These type codes are copied from connection.deviceProperties on each refreshLabels call and
     * are used as indexes into string-array resources, so each must be a valid index for its
     * array.
     */
    private int InputType = 0;
    private byte IoutTypeCh1 = 0;
    private byte VoutTypeCh1 = 0;
    private byte IoutTypeCh2 = 0;
    private byte VoutTypeCh2 = 0;
    /**
     * 0 picks channel 1 and 1 picks channel 2; it is set from the list activity's result in
     * onActivityResult and decides which channel the slider, step buttons and output calibrate
     * buttons act on.
     */
    private int SelectedChannel = 0;  //Selected channel

    /**
     * Runnables posted here run on the looper of the thread that created the fragment, which is
     * where the slider and button handlers set SliderBusy.
     */
    private final Handler handler = new Handler();
    /**
     * Limits slider-driven writes to one per 100 ms. onProgressChanged skips its write while this
     * is true, and a Runnable posted 100 ms after each write clears it.
     */
    private boolean SliderBusy = false;
    /**
     * Shared by the four step buttons; each press posts another copy, so several can be queued,
     * and a run only clears the flag without catching up on any value the slider skipped.
     */
    private final Runnable clearSliderBusy = new Runnable() {
        public void run()
        {
            SliderBusy = false;
        }
    };

    /**
     * Needs an attached activity and a built view, which is why it is called from
     * onActivityCreated and not from onCreate.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Rebuilds every type label and instruction text from the current device properties and
     * SelectedChannel, so it is rerun on resume and after a channel change in order to pick up any
     * changes.
     */
    private void refreshLabels(View view){
        // Each property is cast to Byte and unboxed, so a missing key or a value of another boxed
        // type throws here; callers run this only after checking that DEVICE_NAME is present.
        InputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        IoutTypeCh1 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        VoutTypeCh1 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        IoutTypeCh2 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        VoutTypeCh2 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH2");

        Resources res = getResources();

        //Input calibration text
        String[] InputStringArray = res.getStringArray(R.array.Input_Type_TTx37);
        TextView CalInput = (TextView) view.findViewById(R.id.CalInputType);
        // InputType indexes the input type names directly, so code 0 shows the array's first
        // entry.
        CalInput.setText(InputStringArray[InputType]);

        String InputZero;
        String InputFull;

        //Input Instructions
        TextView InputZeroText = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView InputFullText = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);

        // Codes not listed here, including 0, fall to the default ±10 V text. Codes 4 and 5 name
        // TB1, the others TB2.
        switch(InputType)
        {
            case 1: //0-10V
                InputZero = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                InputFull = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
                break;
            case 2: //+/-5V
                InputZero = "Connect a precise voltage of \u22125 Volts to TB2 before starting calibration.";
                InputFull = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case 3: //0-5V
                InputZero = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                InputFull = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case 4: //+-1V
                InputZero = "Connect a precise voltage of \u22121 Volt to TB1 before starting calibration.";
                InputFull = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            case 5: //0-1V
                InputZero = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                InputFull = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            default:  //+-10
                InputZero = "Connect a precise voltage of \u221210 Volts to TB2 before starting calibration.";
                InputFull = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
                break;
        }

        InputZeroText.setText(InputZero);
        InputFullText.setText(InputFull);

        //Output calibration text; falls back to the input text when no output text applies
        String Zero = InputZero;
        // If SelectedChannel is neither 0 nor 1, neither branch below runs and the output rows
        // repeat the input instructions.
        String Full = InputFull;

        TextView OutputZeroText = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView OutputFullText = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);

        // Current output takes precedence: a nonzero current type selects the 4 to 20 mA texts and
        // the current type name, whatever the voltage type is.
        if (SelectedChannel==0) //Channel 1 vout type
        {
            // Taken as a whole this test is true exactly when IoutTypeCh1 is positive, because the
            // second operand can only be true when the first already is.
            if (IoutTypeCh1 > 0 || (IoutTypeCh1 > 0 && VoutTypeCh1 < 4))   //must be current output
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] OutputStringArray = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView CalOutput = (TextView) view.findViewById(R.id.CalOutputType);
                // The label indexes the current option array with IoutTypeCh1, so for example code
                // 2 shows entry 2 of that array.
                CalOutput.setText(OutputStringArray[IoutTypeCh1]);
            }
            else
            {
                // Voltage codes 0 to 3 choose zero and full-scale texts; any other code keeps the
                // input texts set above, while the label below still indexes the voltage option
                // array with that code.
                switch(VoutTypeCh1) //Channel 1 only
                {
                    case 0:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        break;
                }

                String[] OutputStringArray = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView CalOutput = (TextView) view.findViewById(R.id.CalOutputType);
                CalOutput.setText(OutputStringArray[VoutTypeCh1]);
            }

            // Runs after the branch above, so when the current type is 0 and the voltage type is 4
            // the disabled text replaces whatever the switch left. Example: Iout 0 and Vout 4 skip
            // the switch through its default, the label shows voltage option 4, and both rows then
            // read as disabled.
            if (IoutTypeCh1==0 && VoutTypeCh1==4)
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Disabled);
                Full = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }
        else if (SelectedChannel==1) //Channel 2 vout type
        {
            // Mirrors the channel 1 logic using the channel 2 fields; the test is likewise true
            // exactly when IoutTypeCh2 is positive.
            if ((IoutTypeCh2 > 0) || (IoutTypeCh2 > 0 && VoutTypeCh2 < 4)) //must be current output
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] OutputStringArray = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView CalOutput = (TextView) view.findViewById(R.id.CalOutputType);
                CalOutput.setText(OutputStringArray[IoutTypeCh2]);
            }
            else
            {

                switch (VoutTypeCh2) //Channel 2 - voltage channel
                {
                    case 0:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        break;
                }

                String[] OutputStringArray = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView CalOutput = (TextView) view.findViewById(R.id.CalOutputType);
                CalOutput.setText(OutputStringArray[VoutTypeCh2]);
            }

            if (IoutTypeCh2==0 && VoutTypeCh2==4) //if both outputs disabled show disabled text
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Disabled);
                Full = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        // Set once after all branches so that the later disabled override, or the input fallback,
        // is what ends up displayed.
        OutputZeroText.setText(Zero);
        OutputFullText.setText(Full);

        // SelectedChannel also indexes the channel selection array, the same array handed to the
        // list activity, so the label matches the position picked there.
        String[] Output_Select_Options = res.getStringArray(R.array.Output_Channel_Selection);
        TextView OutputChannel = (TextView) view.findViewById(R.id.Output_Select_TextView);
        OutputChannel.setText(Output_Select_Options[SelectedChannel]);
    }

    /**
     * Gives a view a pressed highlight and reports whether a touch ended as a release inside it.
     * Only ACTION_UP inside the bounds returns true; every other event returns false.
     */
    private boolean handleTouchHighlight(View view, MotionEvent event)
    {
        boolean released = false;
        int action = event.getActionMasked();
        // The rectangle is in the parent's coordinates, so the touch point below adds the view's
        // left and top to the view-relative event x and y before testing it.
        Rect outRect = new Rect(view.getLeft(), view.getTop(),view.getRight(), view.getBottom());

        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds during a drag clears the highlight, and moving back inside
                // does not restore it.
                if(!outRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                released = true;
                // A release outside the bounds still clears the highlight but is not counted as a
                // click.
                if(!outRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                {
                    released = false;
                }
                break;
        }

        return released;
    }

    /**
     * Sends the message under the STATUS extra with an implicit broadcast, so the fragment must be
     * attached for getActivity to return the sender.
     */
    private void broadcastStatus(String message) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS",message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // Labels are filled only when a device name is known; otherwise they stay as inflated, and
        // onResume then navigates up.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            refreshLabels(view);

        // A touch listener rather than a click listener, so the button can show the highlight from
        // handleTouchHighlight while pressed.
        view.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean released = handleTouchHighlight(v, event);
                if (released) //Generate a click action
                {
                    // Called so that the view's own click handling and accessibility events still
                    // happen, since this listener consumes the whole touch.
                    v.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Output_Channel_Selection);
                    i.putExtra("SelectedItem", SelectedChannel);
                    i.putExtra("Header", "Output Channel Options");
                    // Request code 0 is the one onActivityResult checks for before reading
                    // ReturnSelected.
                    startActivityForResult(i, 0); //result handled in onActivityResult()

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);  //for advancing to new activity
                }

                // Returning true for every event keeps the rest of the gesture coming to this
                // listener, which needs ACTION_UP to detect the release.
                return true;
            }
        });

        // Final so the listeners below can read and set it; the step buttons set its progress and
        // then send the value it reports back.
        final SeekBar slider = (SeekBar) view.findViewById(R.id.OutputSlider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The first change in each 100 ms window is written. Later changes in that window
                // wait for the delayed reset, which writes the last value if it moved.
                if(!SliderBusy) {
                    // The value sent is read back with getProgress rather than taken from the
                    // progress argument; the channel is fixed by SelectedChannel at this moment.
                    if (SelectedChannel == 0) //Channel 1
                    {
                        outputController.writeSetting(0, slider.getProgress());
                        SliderBusy = true;
                    } else //Channel 2
                    {
                        outputController.writeSetting(1, slider.getProgress());
                        SliderBusy = true;
                    }
                    // Captured so the delayed check can tell whether the slider moved after this
                    // write. Example: 40 is written at time 0, moves to 45 and 50 are skipped
                    // while busy, and at 100 ms the runnable sees 50, which differs from 40, and
                    // writes 50.
                    final int sent = slider.getProgress();
                    handler.postDelayed(new Runnable() {
                        public void run()
                        {
                            SliderBusy = false;
                            // The catch-up write uses SelectedChannel as it is when the runnable
                            // runs and does not set SliderBusy again, so a later change writes
                            // immediately.
                            if (slider.getProgress() != sent)
                                outputController.writeSetting(SelectedChannel == 0 ? 0 : 1, slider.getProgress());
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

            }
        });

        //Disable keypad sounds
        View adjustButton = view.findViewById(R.id.finePositive);
        // The step buttons play a haptic tap on press instead of the click sound.
        adjustButton.setSoundEffectsEnabled(false);
        adjustButton = view.findViewById(R.id.fineNegative);
        adjustButton.setSoundEffectsEnabled(false);
        adjustButton = view.findViewById(R.id.coarsePositive);
        adjustButton.setSoundEffectsEnabled(false);
        adjustButton = view.findViewById(R.id.coarseNegative);
        adjustButton.setSoundEffectsEnabled(false);

        //Slider buttons +/-
        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            // Steps the slider down by 25 on release. SeekBar keeps progress within its range, so
            // from 10 this lands on 0, and the clamped value is what is written.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // getAction is compared without masking, which matches these single-pointer down
                // and up codes.
                if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == (MotionEvent.ACTION_UP))
                {
                    // setProgress also reaches onProgressChanged when the value changes, which may
                    // write and set SliderBusy by itself; the write below happens whether or not
                    // the flag was already set.
                    slider.setProgress(slider.getProgress() - 25);
                    if (SelectedChannel == 0) //Channel 1
                    {
                        outputController.writeSetting(0, slider.getProgress());
                        SliderBusy = true;
                    } else //Channel 2
                    {
                        outputController.writeSetting(1, slider.getProgress());
                        SliderBusy = true;
                    }
                    // Holds off slider writes for 100 ms after the button's own write.
                    handler.postDelayed(clearSliderBusy, 100);
                }

                // Returning false lets the button's default touch handling continue after the
                // haptic and step work.
                return false;
            }
        });

        // Same pattern as coarseNegative with a step of 1; at progress 0 the slider stays at 0 and
        // 0 is written again.
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == (MotionEvent.ACTION_UP))
                {
                    slider.setProgress(slider.getProgress() - 1);

                    if (SelectedChannel == 0) //Channel 1
                    {
                        outputController.writeSetting(0, slider.getProgress());
                        SliderBusy = true;
                    } else //Channel 2
                    {
                        outputController.writeSetting(1, slider.getProgress());
                        SliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        // Same pattern with a step of +25, clamped at the slider's maximum.
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == (MotionEvent.ACTION_UP))
                {
                    slider.setProgress(slider.getProgress() + 25);
                    if (SelectedChannel == 0) //Channel 1
                    {
                        outputController.writeSetting(0, slider.getProgress());
                        SliderBusy = true;
                    } else //Channel 2
                    {
                        outputController.writeSetting(1, slider.getProgress());
                        SliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }

                return false;
            }
        });

        // Same pattern with a step of +1.
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == (MotionEvent.ACTION_UP))
                {
                    slider.setProgress(slider.getProgress() + 1);
                    if (SelectedChannel == 0) //Channel 1
                    {
                        outputController.writeSetting(0, slider.getProgress());
                        SliderBusy = true;
                    } else //Channel 2
                    {
                        outputController.writeSetting(1, slider.getProgress());
                        SliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }

                return false;
            }
        });

        // Sends the input zero-point command; passing true instead, as the next handler does,
        // selects full scale.
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The reply is used synchronously inside this click handler.
                ByteBuffer returnBuffer = connection.calInputStateCommand(false);
                returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Byte 2 of the reply equal to 1 counts as success and any other value as failure.
                // An absolute single-byte get ignores both the buffer position and the byte order
                // set above.
                if(returnBuffer.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Full-scale input calibration, with the same reply check as the zero handler.
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ByteBuffer returnBuffer = connection.calInputStateCommand(true);
                returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

                if(returnBuffer.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }

        });

        // Zero-point output calibration for the channel chosen by SelectedChannel: 0 sends channel
        // byte 0, any other value sends channel byte 1.
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(SelectedChannel==0) //Channel 1
                {
                    ByteBuffer returnBuffer = connection.calOutputChannelCommand(false,(byte)0);
                    returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(returnBuffer.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else //Channel 2
                {
                    ByteBuffer returnBuffer = connection.calOutputChannelCommand(false,(byte)1);
                    returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(returnBuffer.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }

            }
        });

        // Full-scale output calibration, passing true with the same channel mapping and reply
        // check as the zero handler.
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(SelectedChannel==0) //Channel 1
                {
                    ByteBuffer returnBuffer = connection.calOutputChannelCommand(true,(byte)0);
                    returnBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(returnBuffer.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else //Channel 2
                {
                    ByteBuffer returnBuffer = connection.calOutputChannelCommand(true,(byte)1);
                    returnBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if(returnBuffer.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });
        
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves SelectedChannel and the labels unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 0)
        {
            // A missing extra falls back to 0, channel 1; the value is narrowed to byte and then
            // stored in the int field.
            SelectedChannel = (byte)data.getIntExtra("ReturnSelected", 0);
            refreshLabels(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // onCreate runs before onCreateView in the fragment lifecycle, so the connection is ready
        // when the layout handlers are built.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The view exists by this point, which hideKeyboard needs for its window token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a device name, for example when no device is connected, the screen navigates up
        // to its parent; otherwise the labels are refreshed in case the device properties changed
        // while the fragment was paused.
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else { refreshLabels(getView()); }
    }
}

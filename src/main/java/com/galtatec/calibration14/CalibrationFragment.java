/*
 * Drives a device calibration screen. It reads the input and output type codes from the shared
 * ConnectionManager property map and shows matching type names and wiring instructions. Zero and
 * full-scale buttons call ConnectionManager command methods and report success or failure by a
 * status broadcast, based on byte 2 of the reply. A seek bar and four step buttons write the
 * slider position to the static DeviceConfigSync through writeRegister, with the register index
 * chosen by selectedChannel. Picking a channel opens ActivityCustomList for a result;
 * onActivityResult stores the choice and redraws the labels, and onCreate must run before the view
 * and resume callbacks because they read connectionManager.
 */
package com.galtatec.calibration14;

import android.app.Activity;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment
{
    /**
     * Static, so one DeviceConfigSync is shared by every instance of this fragment and is not tied
     * to any fragment's lifecycle.
     */
    public final static DeviceConfigSync calibrator = new DeviceConfigSync();
    private byte inputType = 0;
    private byte iOutTypeCh1;
    private byte vOutTypeCh1;
    private byte iOutTypeCh2;
    private byte vOutTypeCh2;
    private byte outputType;
    /**
     * 0 and 1 select the two individual output channels; any other value takes the third path
     * (outputType, register 4, command byte 2). It also indexes Output_Channel_Selection_UBSP, so
     * it must stay within that array.
     */
    private int selectedChannel = 0;
    private short pollCounter = 0;
    private boolean pending = false;
    /**
     * Built with the no-argument constructor, so posted runnables run on the looper of the thread
     * that constructed the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * True for 100 ms after each throttled slider write; while it is set, onProgressChanged sends
     * nothing.
     */
    private boolean seekBarBusy = false;
    /**
     * Set in onCreate from the Application object; it holds deviceProperties and the calibration
     * command methods.
     */
    private ConnectionManager connectionManager;

    private void hideKeyboard()
    { //Hide the keyboard if visible from text edit views
        // Both getActivity() and getView() must be non-null, so this is only called once the view
        // exists.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Reads six type codes into fields, then sets the input type name, the input zero and full
     * instructions, the output type name and instructions for the selected channel, the note
     * visibility and the channel label. It is called from onCreateView, onResume and
     * onActivityResult, so it runs repeatedly and recomputes everything each time.
     */
    private void updateCalibrationViews(View rootView)
    { //Show the input type on text view
        // Each property is unboxed from the map, so all six keys must hold a Byte; a missing key
        // yields null and unboxing throws NullPointerException.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        iOutTypeCh1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutTypeCh1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutTypeCh2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutTypeCh2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();
        String[] inputStrings = res.getStringArray(
                R.array.Input_Type_uB47);
        TextView textView = (TextView) rootView.findViewById(R.id.CalInputType);
        // The raw type code is used directly as the array index, so it must lie within
        // Input_Type_uB47.
        textView.setText(inputStrings[inputType]);

        TextView InZeroText = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView InFullText = (TextView) rootView.findViewById(
                R.id.Cal_Input_Full_TextView);
        // The zero instruction is the same for every input type; only the full-scale value depends
        // on the code.
        String zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
        String fullText = new String();
        // Codes 1 to 5 each get their own full-scale millivolt value; 0 and any other code fall to
        // the default value.
        switch (inputType)
        {
            case 1:
                fullText = "Connect a precise voltage of 52.410 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 2:
                fullText = "Connect a precise voltage of 20.255 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 3:
                fullText = "Connect a precise voltage of 20.222 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 4:
                fullText = "Connect a precise voltage of 17.947 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 5:
                fullText = "Connect a precise voltage of 72.603 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            default:
                fullText = "Connect a precise voltage of 39.132 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
        }
        InZeroText.setText(zeroText);
        InFullText.setText(fullText);

        TextView OutZeroText = (TextView) rootView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView OutFullText = (TextView) rootView.findViewById(R.id.Cal_Output_Full_TextView);
        // Channels 0 and 1 run identical logic, each with its own current and voltage type codes.
        if (selectedChannel == 0)
        {
            String[] outTypeStrings;
            // A positive current type code means the channel is set for current, so the current
            // texts and names are used and the voltage code is not consulted.
            if (iOutTypeCh1 > 0)
            {
                outTypeStrings = res.getStringArray(R.array.uBSP_IOUT_Options);
                zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                textView = (TextView) rootView.findViewById(R.id.CalOutputType);
                textView.setText(outTypeStrings[iOutTypeCh1]);
            } else
            { //Voltage output on this channel
                outTypeStrings = res.getStringArray(R.array.uBSP_VOUT_Options);
                // For an unlisted voltage code only the zero text changes, and fullText keeps the
                // input full-scale text set above.
                switch (vOutTypeCh1)
                { //Pick calibration texts for the voltage output type
                    case 0:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                        break;
                }
                textView = (TextView) rootView.findViewById(R.id.CalOutputType);
                // The voltage code indexes uBSP_VOUT_Options, just as the current code indexes
                // uBSP_IOUT_Options above, so each must be within its array.
                textView.setText(outTypeStrings[vOutTypeCh1]);
            }
            textView = (TextView) rootView.findViewById(R.id.CalOutputNote);
            // The note is hidden for the single-channel paths and shown only on the third path
            // below.
            textView.setVisibility(View.INVISIBLE);
        } else if (selectedChannel == 1)
        {
            String[] outTypeStrings;
            if (iOutTypeCh2 > 0)
            {
                outTypeStrings = res.getStringArray(R.array.uBSP_IOUT_Options);
                zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                textView = (TextView) rootView.findViewById(R.id.CalOutputType);
                textView.setText(outTypeStrings[iOutTypeCh2]);
            } else
            { //Voltage output on this channel
                outTypeStrings = res.getStringArray(R.array.uBSP_VOUT_Options);
                switch (vOutTypeCh2)
                { //Pick calibration texts for the voltage output type
                    case 0:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                        break;
                }
                textView = (TextView) rootView.findViewById(R.id.CalOutputType);
                textView.setText(outTypeStrings[vOutTypeCh2]);
            }
            textView = (TextView) rootView.findViewById(R.id.CalOutputNote);
            textView.setVisibility(View.INVISIBLE);
        } else
        {
            // Any selection other than 0 or 1 uses the single outputType code; codes 0 and 1 have
            // their own texts, and any other code changes only the zero text.
            switch (outputType)
            { //Show output type and text on text view
                case 0:
                    zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                case 1:
                    zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                    break;
                default:
                    zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    break;
            }
            String[] outputTypeStrings = res.getStringArray(R.array.Output_Type_UB);
            textView = (TextView) rootView.findViewById(R.id.CalOutputType);
            // outputType must be a valid index into Output_Type_UB.
            textView.setText(outputTypeStrings[outputType]);
            textView = (TextView) rootView.findViewById(R.id.CalOutputNote);
            textView.setVisibility(View.VISIBLE);
        }
        // Whichever branch ran, both output labels are set here from the chosen texts.
        OutZeroText.setText(zeroText);
        OutFullText.setText(fullText);

        String[] channelStrings = res.getStringArray(
                R.array.Output_Channel_Selection_UBSP);
        textView = (TextView) rootView.findViewById(R.id.Output_Select_TextView);
        // Shows the current channel choice, so this label follows selectedChannel on every redraw.
        textView.setText(channelStrings[selectedChannel]);
    }

    /**
     * Paints the pressed color on down, restores the normal color on up, cancel or move-out, and
     * reports only an up that lands inside the view. The caller uses the result to decide whether
     * to act.
     */
    private boolean highlightOnTouch(View view, MotionEvent event)
    { //Highlight the view while touched; true if released inside its bounds
        boolean releasedInside = false;
        int action = event.getActionMasked();
        // bounds is in the parent's coordinates while the event X and Y are relative to the view,
        // so the checks below add getLeft and getTop to the pointer. Example: a view with left
        // 100, top 50, right 300, bottom 150 touched at x 20, y 30 tests point (120, 80), which is
        // inside; x −5 tests 95, which is outside.
        Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(-13382401);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(-1);
                // An up after dragging out of the view returns false, so no action fires.
                releasedInside = bounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY()))
                { //Pointer left the view
                    // Moving back inside does not re-highlight; the view stays unhighlighted until
                    // the next down.
                    view.setBackgroundColor(-1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(-1);
                break;
            default:
                break;
        }
        return releasedInside;
    }

    private void showStatus(String status)
    { //Broadcast a status message
        // A receiver sees this text only if it listens for this action string and reads the STATUS
        // extra.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState)
    {
        // Inflates the layout and wires every control; all listeners read selectedChannel when the
        // event fires, so a channel change takes effect without rewiring.
        View rootView = inflater.inflate(
                R.layout.fragment_sp236_calibration, container, false);

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        { //Device info available; otherwise resume navigates away
            updateCalibrationViews(rootView); //Display other labels
        }

        // Handle the output channel selection button
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(
                new View.OnTouchListener()
                { //Handle button touches if pointer still in bounds
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // This listener returns true for every event, so the button gets no
                        // default click handling; highlightOnTouch decides when to act, and
                        // performClick still raises the click and its accessibility event.
                        if (highlightOnTouch(v, event))
                        { //action was "UP" and still in bounds
                            v.performClick();
                            Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            intent.putExtra("StringListId",
                                    R.array.Output_Channel_Selection_UBSP);
                            intent.putExtra("SelectedItem", selectedChannel);
                            intent.putExtra("Header", "Output Channel Options");
                            // Request code 0 is the one onActivityResult matches before reading
                            // ReturnSelected.
                            startActivityForResult(intent, 0);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        return true;
                    }
                });

        //Handle the seekBar manipulation during output calibration
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Throttles slider writes: the first change sends the position and sets
                // seekBarBusy, a runnable clears it 100 ms later, and changes in between are
                // dropped. setProgress calls from the step buttons also reach this callback, so a
                // step can be written here as well as by the button.
                if (!seekBarBusy)
                { //Only send request if it has been 100ms since last request
                    if (selectedChannel == 0)
                    {
                        // Register index follows the channel: 0 for channel 0, 1 for channel 1,
                        // and 4 for any other selection; the same mapping repeats in every slider
                        // write below.
                        calibrator.writeRegister(0, seekBar.getProgress());
                        seekBarBusy = true;
                    } else if (selectedChannel == 1)
                    {
                        calibrator.writeRegister(1, seekBar.getProgress());
                        seekBarBusy = true;
                    } else
                    {
                        calibrator.writeRegister(4, seekBar.getProgress());
                        seekBarBusy = true;
                    }
                    // Ask the handler to clear the seekBarBusy flag after 100ms
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            seekBarBusy = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Writes the final position without throttling, so the last value dragged to
                // reaches the device even if its change fell inside a busy window.
                if (selectedChannel == 0)
                {
                    calibrator.writeRegister(0, seekBar.getProgress());
                } else if (selectedChannel == 1)
                {
                    calibrator.writeRegister(1, seekBar.getProgress());
                } else
                {
                    calibrator.writeRegister(4, seekBar.getProgress());
                }
            }
        });


        // Disable sound effects
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        // The step buttons give haptic feedback on press instead of the click sound.
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                // The step is applied on release wherever the pointer is; there is no bounds check
                // here, unlike highlightOnTouch.
                if (action == MotionEvent.ACTION_UP)
                {
                    // SeekBar clamps the value to 0..max, so from progress 10 a coarse step down
                    // gives 0, and the value written is read back after clamping.
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    if (selectedChannel == 0)
                    {
                        calibrator.writeRegister(0, seekBar.getProgress());
                    } else if (selectedChannel == 1)
                    {
                        calibrator.writeRegister(1, seekBar.getProgress());
                    } else
                    {
                        calibrator.writeRegister(4, seekBar.getProgress());
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // (pressed state, click) still runs.
                return false;
            }
        });

        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (action == MotionEvent.ACTION_UP)
                {
                    // Fine step down by 1; the write then follows the same channel mapping.
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    if (selectedChannel == 0)
                    {
                        calibrator.writeRegister(0, seekBar.getProgress());
                    } else if (selectedChannel == 1)
                    {
                        calibrator.writeRegister(1, seekBar.getProgress());
                    } else
                    {
                        calibrator.writeRegister(4, seekBar.getProgress());
                    }
                }
                return false;
            }
        });

        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (action == MotionEvent.ACTION_UP)
                {
                    // Coarse step up by 25, clamped at the slider maximum.
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    if (selectedChannel == 0)
                    {
                        calibrator.writeRegister(0, seekBar.getProgress());
                    } else if (selectedChannel == 1)
                    {
                        calibrator.writeRegister(1, seekBar.getProgress());
                    } else
                    {
                        calibrator.writeRegister(4, seekBar.getProgress());
                    }
                }
                return false;
            }
        });

        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (action == MotionEvent.ACTION_UP)
                {
                    // Fine step up by 1.
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    if (selectedChannel == 0)
                    {
                        calibrator.writeRegister(0, seekBar.getProgress());
                    } else if (selectedChannel == 1)
                    {
                        calibrator.writeRegister(1, seekBar.getProgress());
                    } else
                    {
                        calibrator.writeRegister(4, seekBar.getProgress());
                    }
                }
                return false;
            }
        });


        rootView.findViewById(R.id.Cal_Input_Zero)
                .setOnClickListener(new View.OnClickListener()
                { //Send command if button pressed
                    @Override
                    public void onClick(View v)
                    {
                        // false requests the zero point and true the full-scale point; the device
                        // reply comes back as a buffer.
                        ByteBuffer byteBuffer = connectionManager.calInputStateCommand(false);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        // The absolute get(2) reads byte 2 regardless of the buffer position; 1
                        // means success and any other value failure.
                        if (byteBuffer.get(2) == 1)
                        {
                            showStatus(getResources().getString(R.string.Cal_Success));
                        } else
                        {
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });

        rootView.findViewById(R.id.Cal_Input_Full)
                .setOnClickListener(new View.OnClickListener()
                { //Send command if button pressed
                    @Override
                    public void onClick(View v)
                    {
                        ByteBuffer byteBuffer = connectionManager.calInputStateCommand(true);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        if (byteBuffer.get(2) == 1)
                        {
                            showStatus(getResources().getString(R.string.Cal_Success));
                        } else
                        {
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });

        //Handle current output channel calibration
        rootView.findViewById(R.id.Cal_Output_Zero)
                .setOnClickListener(new View.OnClickListener()
                { //Send command if button pressed
                    @Override
                    public void onClick(View v)
                    {
                        // The command channel byte is 0, 1, or 2 for any other selection, which
                        // differs from the register index 4 the slider uses for that case.
                        if (selectedChannel == 0)
                        {
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    false, (byte) 0);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else if (selectedChannel == 1)
                        {
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    false, (byte) 1);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else
                        {
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    false, (byte) 2);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                });

        rootView.findViewById(R.id.Cal_Output_Full)
                .setOnClickListener(new View.OnClickListener()
                { //Send command if button pressed
                    @Override
                    public void onClick(View v)
                    {
                        if (selectedChannel == 0)
                        {
                            // true requests the full-scale point for the chosen channel; the zero
                            // button above passes false.
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    true, (byte) 0);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else if (selectedChannel == 1)
                        {
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    true, (byte) 1);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else
                        {
                            ByteBuffer byteBuffer = connectionManager.calOutputChannelCommand(
                                    true, (byte) 2);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            if (byteBuffer.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    { //Act on results from ActivityCustomList
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with RESULT_OK is handled; other request codes and cancelled picks leave
        // the channel unchanged.
        switch (requestCode)
        {
            case 0:
                switch (resultCode)
                {
                    case Activity.RESULT_OK: //Channel selection changed
                        // A missing extra defaults to channel 0; the byte cast keeps only the low
                        // 8 bits before widening back to int.
                        selectedChannel = (byte) data
                                .getIntExtra("ReturnSelected", 0);
                        // Redraws from the current view so the labels and the note follow the new
                        // channel.
                        updateCalibrationViews(getView());
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Application must be a ConnectionManager or this cast throws ClassCastException; it
        // runs before onCreateView, so the field is ready there.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Called here because hideKeyboard needs getView(), which onCreateView has produced by
        // now.
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without device data the screen goes up to its parent; otherwise the labels are refreshed
        // on every resume, so property changes made while paused show up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        { //No device info available
            NavUtils.navigateUpFromSameTask(getActivity());
        } else
        {
            updateCalibrationViews(getView()); //Update views
        }
    }
}

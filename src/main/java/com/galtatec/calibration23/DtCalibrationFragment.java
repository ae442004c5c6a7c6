/*
 * Runs the calibration screen for the device's input and output channels. It shows the reference
 * values to apply for the chosen channels, sends zero and full calibration commands, and lets the
 * user trim a live output value. refreshViews copies settings from the application-level
 * ConnectionManager's deviceProperties map into fields and rebuilds every label from them. Channel
 * picks come back from ActivityCustomList through onActivityResult, with request code 0 for input
 * and 1 for output, and each pick triggers another refresh. The output slider and four step
 * buttons pass the slider progress to the shared ChannelConfig's writeRegister, throttled by the
 * seekBusy flag and 100 ms tasks on the fragment's Handler. Each calibration button treats byte 2
 * of the command reply as the result and broadcasts a success or failure text.
 */
package com.galtatec.calibration23;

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

/**
 * A support-library Fragment whose fields hold the device settings last read by refreshViews and
 * the current channel selections; every touch and click listener reads these fields when it fires,
 * not when it is attached.
 */
public class DtCalibrationFragment extends Fragment {

    /**
     * Static, so one ChannelConfig is shared by every instance of this fragment and outlives any
     * single view. The slider and the step buttons all write through it, with first argument 0 for
     * output channel 0 and 1 otherwise.
     */
    public static final ChannelConfig calibrationSender = new ChannelConfig();

    /**
     * Cast from the Application object in onCreate. Every refresh, lifecycle check and calibration
     * click dereferences it, so none of them may run before onCreate.
     */
    private ConnectionManager connectionManager;
    // Holders for various configuration parameters
    private byte inputType  =  0, inputType2  = 0;
    /**
     * Output type codes for channels 1 and 2. refreshViews treats a positive current code as a
     * current output, uses the voltage code otherwise, and treats current 0 with voltage 4 as a
     * disabled output.
     */
    private byte iOutType1  =  0;
    private byte vOutType1  =  0;
    private byte iOutType2  =  0;
    private byte vOutType2  =  0;
    /**
     * Operating mode code. 0 enables input channel selection, and 1 disables output channel
     * selection. refreshViews resets the matching channel field to 0 whenever its selector is
     * disabled.
     */
    private byte opMode = 0;
    /**
     * Index picked in the output list, request code 1. It indexes the channel option array, and
     * any value other than 0 selects the second channel for writes and output calibration
     * commands.
     */
    private int outputChannel = 0;
    /**
     * Index picked in the input list, request code 0: 0 or 1 for a single channel, 2 for both.
     * With 2, refreshViews builds instructions for both channels and the input calibration buttons
     * call calDtInputsCommand.
     */
    private int inputChannel = 0;


    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. The delayed throttle tasks run there, one after another, after the current
     * listener returns.
     */
    private final Handler handler = new Handler();

    // Set to true while writing to suppress continuous writes from the slider
    private boolean seekBusy = false;

    //**********************************************************************************************
    //   ***SUBROUTINES TO SETUP AND DRIVE THE FRAGMENT***
    //**********************************************************************************************
    private void hideKeyboard() {
        // Hides the keyboard when the Fragment is loaded.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the fragment's root view. The 0 flags argument asks for no
        // special hide behaviour.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Re-reads the device settings into the fields and rewrites the type, instruction and channel
     * texts and the selectors' enabled states on the given root view. Each property key read here
     * must be present and hold a Byte, because the cast value is unboxed into a primitive field.
     * The method is called after inflation, on every resume and after each channel pick, so it
     * must give the same result when repeated.
     */
    private void refreshViews(View v) {

        //---------------------------------------------------------------------------------
        // Refresh parameter values
        //---------------------------------------------------------------------------------
        opMode = (Byte) connectionManager.deviceProperties.get("OP_MODE");
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2 = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        iOutType1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        // Cache the resources handle
        Resources res = getResources();

        // Indexed directly by the input type codes, so inputType and inputType2 must both be valid
        // indices into this array.
        String[] input_options = res.getStringArray(R.array.Input_Type_TTx38);
        //---------------------------------------------------------------------------------
        // Set up input configuration elements
        //---------------------------------------------------------------------------------
        TextView tv;      //local pointer for modifying views

        // Cal input type
        tv = (TextView) v.findViewById(R.id.CalInputType);

        // Input channel selection is only available when opMode is 0
        final RelativeLayout B_In = (RelativeLayout) v.findViewById(R.id.Input_Select_Button);
        // Forcing inputChannel to 0 overrides any earlier pick, so when selection is off the texts
        // and the calibration buttons always use channel 0.
        if (opMode != 0){
            // Input channel selection is disabled.
            inputChannel = 0;
            B_In.setEnabled(false);
        } else {
            B_In.setEnabled(true);
        }

        // Output channel selection is not available when opMode is 1
        final RelativeLayout B_Out = (RelativeLayout) v.findViewById(R.id.Output_Select_Button);
        // Same rule for outputs: in mode 1 the output selector is disabled and outputChannel goes
        // back to 0 before any label is chosen.
        if (opMode == 1){
            // Output channel selection is disabled.
            outputChannel = 0;
            B_Out.setEnabled(false);
        } else {
            B_Out.setEnabled(true);
        }

        // Changes string at top depending on which channel is selected
        if (inputChannel == 0){
            tv.setText(input_options[inputType]);
        } else if (inputChannel == 1){
            tv.setText(input_options[inputType2]);
        } else {
            // Any value other than 0 or 1 (the both-channels entry, 2) lands here and shows both
            // type names on two lines, prefixed "Ch. 1:" and "Ch. 2:".
            tv.setText("Ch. 1: "+ input_options[inputType] + "\nCh. 2: "+ input_options[inputType2]);
        }

        //---------------------------------------------------------------------------------
        // Input fixed Adjustments
        //---------------------------------------------------------------------------------
        // Cal input zero
        tv = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        // Kept in final locals because tv is reassigned for later lookups in this method.
        final TextView inZero = tv;
        // Cal input full
        tv = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        final TextView inFull = tv;

        // Start empty because the both-channels branch builds them with += and would otherwise
        // need a separate first assignment.
        String zeroVal = "";
        String fullVal = "";

        // Depending on the inputChannel Changes the text below
        byte inType = this.inputType;           // set default value
        String selectedChannel =  "input channel 1 (TB1)"; // set default
        // A single channel picks one type code and terminal label. Selection 2 takes the else
        // branch, which loops over both channels.
        if (this.inputChannel != 2) {

            if (this.inputChannel == 0) {
                inType = this.inputType;
                selectedChannel = "input channel 1 (TB1)";
            } else {
                inType = this.inputType2;
                selectedChannel = "input channel 2 (TB3)";
            }
            switch (inType) {
                case 1:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.", selectedChannel);
                    break;
                case 2:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of \u221275 Volts to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.", selectedChannel);
                    break;
                case 3:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.", selectedChannel);
                    break;
                case 4:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of \u221215 Volt to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.", selectedChannel);
                    break;
                case 5:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.", selectedChannel);
                    break;
                // Code 0 and any code not listed above get the ±95 Volt pair.
                default:
                    zeroVal = String.format(Locale.getDefault(), "Connect a precise voltage of \u221295 Volts to %s before starting calibration.", selectedChannel);
                    fullVal = String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.", selectedChannel);
                    break;
            }
        } else {
            // Appends one newline-terminated sentence per channel, channel 1 first, so both labels
            // end with a trailing newline. Example: types 1 and 5 give zero text asking for 0
            // Volts on both terminals, and full text asking for 95 Volts on TB1 and 15 Volt on
            // TB3.
            for (int i = 0; i < 2; i++) {
                if (i == 0){
                    inType = this.inputType;
                    selectedChannel = "input channel 1 (TB1)";
                } else if (i == 1){
                    inType = this.inputType2;
                    selectedChannel = "input channel 2 (TB3)";
                }

                switch (inType) {
                    case 1:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.\n", selectedChannel);
                        break;
                    case 2:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of \u221275 Volts to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.\n", selectedChannel);
                        break;
                    case 3:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.\n", selectedChannel);
                        break;
                    case 4:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of \u221215 Volt to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.\n", selectedChannel);
                        break;
                    case 5:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.\n", selectedChannel);
                        break;
                    default:
                        zeroVal += String.format(Locale.getDefault(), "Connect a precise voltage of \u221295 Volts to %s before starting calibration.\n", selectedChannel);
                        fullVal += String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.\n", selectedChannel);
                        break;
                }
            }
        }


        // Set input texts
        inZero.setText(zeroVal);
        inFull.setText(fullVal);

        //---------------------------------------------------------------------------------
        // Output fixed Adjustments
        //---------------------------------------------------------------------------------
        // Cal output zero
        tv = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        final TextView outZero = tv;
        // Cal output full
        tv = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);
        final TextView outFull = tv;

        // zeroVal and fullVal are reused from the input section. The branches below overwrite them
        // with output texts before they are shown.
        if (this.outputChannel == 0){
            //Update output type selection text
            if( (iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 < 4) )) {
                // A positive current type code selects the 4 mA and 20 mA label resources and
                // shows the current type name. Otherwise the voltage type code chooses the labels.
                zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] output_I = res.getStringArray(R.array.uBSP_IOUT_Options);
                // Get a handle to a TextView
                tv = (TextView) v.findViewById(R.id.CalOutputType);
                // Indexed by iOutType1, which must lie within the IOUT options array.
                tv.setText(output_I[iOutType1]);

            } else {
                // Voltage code to labels: 0 gives the 0 V zero and the generic full text, 1 gives
                // 0 V and 10 V, 2 gives the generic zero and full texts, and 3 gives −10 V and 10
                // V. Other codes leave both strings as they were.
                switch (vOutType1) {
                    case 1:
                        //set labels
                        zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        //set labels
                        zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        //set labels
                        zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 0:
                        //set labels
                        zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    default:
                        break;
                }

                String[] output_V = res.getStringArray(R.array.uBSP_VOUT_Options);
                // Get a handle to a TextView
                tv = (TextView) v.findViewById(R.id.CalOutputType);
                // The VOUT options array needs an entry for every voltage code that reaches here,
                // including 4. When current is 0 and voltage is 4, the check that follows replaces
                // both labels with the disabled text after the type name has already been shown.
                tv.setText(output_V[vOutType1]);
            }

            // if both types 1 and 2 are disabled.
            if ( (iOutType1 == 0) && (vOutType1 == 4) ) {
                // Output is disabled for this channel
                zeroVal = res.getString(R.string.Cal_Adj_Output_Disabled);
                fullVal = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        } else{
            // Output channel 1 repeats the channel-0 rules using iOutType2 and vOutType2.
            if(this.outputChannel == 1){
                //Update output type selection text
                if((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4) )) {
                    //set labels
                    zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                    fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                    String[] output_I = res.getStringArray(R.array.uBSP_IOUT_Options);
                    // Get a handle to a TextView
                    tv = (TextView) v.findViewById(R.id.CalOutputType);
                    tv.setText(output_I[iOutType2]);

                } else {
                    switch (vOutType2) {
                        case 1:
                            //set labels
                            zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                            fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                            break;
                        case 2:
                            //set labels
                            zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                            fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                            break;
                        case 3:
                            //set labels
                            zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                            fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                            break;
                        case 0:
                            //set labels
                            zeroVal = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                            fullVal = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                            break;
                        default:
                            break;
                    }

                    String[] output_V = res.getStringArray(R.array.uBSP_VOUT_Options);
                    // Get a handle to a TextView
                    tv = (TextView) v.findViewById(R.id.CalOutputType);
                    tv.setText(output_V[vOutType2]);
                }

                // Checked last, so the disabled text wins over whatever labels the branch above
                // chose.
                if ((iOutType2 == 0) && (vOutType2 == 4) ) {
                    // Output is disabled for this channel
                    zeroVal = res.getString(R.string.Cal_Adj_Output_Disabled);
                    fullVal = res.getString(R.string.Cal_Adj_Output_Disabled);
                }
            }
        }

        outZero.setText(zeroVal);
        outFull.setText(fullVal);


        //---------------------------------------------------------------------------------
        // Set the widget items
        //---------------------------------------------------------------------------------

        // Update channel selection text
        String[] channelOptions = res.getStringArray(R.array.Input_Channel_Selection_DT);

        // --- INPUT Channel ---
        tv = (TextView) v.findViewById(R.id.Input_Select_TextView);
        tv.setText(channelOptions[inputChannel]);
        // --- OUTPUT Channel ---
        tv = (TextView) v.findViewById(R.id.Output_Select_TextView);
        tv.setText(channelOptions[outputChannel]);


    }
    /**
     * Gives the button a pressed look and reports a completed tap. It returns true only for
     * ACTION_UP inside the view's bounds, so callers act on release and a finger dragged off the
     * button cancels. event.getX/getY are relative to the view, so adding getLeft/getTop puts the
     * point in the parent's coordinates, the same space as hitRect. Example: a view from left 100
     * to right 300 released at local x 250 gives 350, outside the rect, so the result is false.
     */
    private boolean handleButtonTouch(View v, MotionEvent event) {
        boolean retValue = false;
        // Retrieve action from touch event
        int action = event.getActionMasked();
        // Define a rectangle used for determining if pointer is within rect
        int relativeX = v.getLeft() + (int) event.getX();
        int relativeY = v.getTop() + (int) event.getY();
        Rect hitRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        // Choose RETURN value based on the action
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any down event sets the pressed background, and each branch below except
                // ACTION_MOVE inside the bounds restores white.
                v.setBackgroundColor(0xff33ccff);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                if (hitRect.contains(relativeX, relativeY)){
                    retValue = true;
                } else {
                    retValue = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off clears the highlight, and sliding back does not restore it. Whether
                // the tap counts is still decided by where ACTION_UP lands.
                if (!hitRect.contains(relativeX, relativeY)){
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            // A cancel, for example when a parent takes over the gesture, clears the highlight and
            // returns false.
            case MotionEvent.ACTION_CANCEL :
                v.setBackgroundColor(Color.WHITE);
        }
        return retValue;
    }

    /**
     * Receivers read the result text from the STATUS extra. getActivity() must be non-null, so
     * this is called only from click handlers while the fragment is attached.
     */
    private void broadcastStatus(String status)
    {
        // Sends the status text as a broadcast with action com.galtatec.intent.STATUS and extra
        // STATUS.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Clears seekBusy 100 ms after a step-button write, the same delay the slider's own task uses.
     * Unlike that task, it never resends the value.
     */
    private void releaseSeekBusyLater() {
        handler.postDelayed(new Runnable() {
            public void run() {
                // leave the disabled state after the delay time
                seekBusy = false;
            }
        }, 100);
    }

    //**********************************************************************************************
    //   LIFECYCLE FUNCTIONS
    //**********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dt_calibration, container,
                false);
        // This reads connectionManager, which is assigned only in onCreate(Bundle savedInstanceState),
        // and the property values it holds.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            // Skipped when no device name is known. In that case onResume navigates up instead of
            // refreshing.
            refreshViews(view);
        }

        // Button onTouchListeners are used to set the selection at press or when finger slides over the button
        View E_In = view.findViewById(R.id.Input_Select_Button);
        // The listener returns true for every event, so the button keeps receiving the whole
        // gesture. handleButtonTouch decides when a release counts as a tap.
        E_In.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    // Fire the View's onClick listener...
                    v.performClick();

                    // Opens the list chooser with the string array to show, the current index as
                    // the preselected item and a header. The pick comes back through
                    // onActivityResult.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    intent.putExtra("SelectedItem", inputChannel);
                    intent.putExtra("Header", "Input Channel Options");
                    // Request code 0 marks an input-channel choice when the result comes back in
                    // onActivityResult(int, int, Intent).
                    startActivityForResult(intent, 0);
                    // Define a special transition animation
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        View E_Out = view.findViewById(R.id.Output_Select_Button);
        E_Out.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    // Fire the View's onClick listener...
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The output chooser lists its own array, while the selector label in
                    // refreshViews uses the input channel array. The returned index must therefore
                    // fit both arrays.
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", outputChannel);
                    intent.putExtra("Header", "Output Channel Options");
                    // Request code 1 marks an output-channel choice in onActivityResult.
                    startActivityForResult(intent, 1);
                    // Define a special transition animation
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        // Final so the anonymous listeners below can read and move it. Its progress is the value
        // written to the device.
        final SeekBar outputSlider = (SeekBar) view.findViewById(R.id.OutputSlider);
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes from the slider are throttled. The first progress change writes the value
                // and sets seekBusy; changes during the next 100 ms are not sent at once. A delayed
                // task, posted below and after each step button write, clears the flag, and the
                // one below also writes the last value if it moved.
                if (!seekBusy) {
                    // Output channel 0 writes with first argument 0, and any other selection uses
                    // 1.
                    if(outputChannel ==0){
                        calibrationSender.writeRegister(0,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    } else {
                        calibrationSender.writeRegister(1,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    }
                    // Remembers the value just written so the delayed task can tell whether the
                    // slider moved during the busy window. Example: 500 is written, then the user
                    // drags to 530 within 100 ms. Those changes are not sent; the task then sees
                    // 530 != 500 and writes 530.
                    final int sent = outputSlider.getProgress();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // leave the disabled state after the delay time
                            seekBusy = false;
                            // The follow-up write does not set seekBusy again, so the next change
                            // after the task can write immediately.
                            if (outputSlider.getProgress() != sent)
                                calibrationSender.writeRegister(outputChannel == 0 ? 0 : 1, outputSlider.getProgress());
                        }
                    }, 100);
                }
            }
            // Starting and stopping a drag need no action, because writes happen only in
            // onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Disable button sound effects
        final View fp = view.findViewById(R.id.finePositive);
        // Turns off click sounds on the four step buttons; each press gives haptic feedback
        // instead.
        fp.setSoundEffectsEnabled(false);
        final View fn = view.findViewById(R.id.fineNegative);
        fn.setSoundEffectsEnabled(false);
        final View cp = view.findViewById(R.id.coarsePositive);
        cp.setSoundEffectsEnabled(false);
        final View cn = view.findViewById(R.id.coarseNegative);
        cn.setSoundEffectsEnabled(false);

        // Coarse negative adjustment
        cn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                // Vibrates on press, but changes the value only on release, so each tap moves the
                // slider once.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress keeps the value within the slider's range, so a coarse step near
                    // the bottom stops at 0. For example, progress 10 minus 25 becomes 0 and 0 is
                    // written. A changed progress also runs onProgressChanged, which writes when
                    // seekBusy is false.
                    outputSlider.setProgress( outputSlider.getProgress()- 25);
                    // Posted before seekBusy is set below. The task runs only after this handler
                    // has returned and 100 ms have passed, so the flag is still cleared
                    // afterwards.
                    releaseSeekBusyLater();
                    if(outputChannel ==0){
                        calibrationSender.writeRegister(0,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    } else {
                        calibrationSender.writeRegister(1,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    }
                }
                // Returning false leaves the event to the view's own handling as well.
                return false;
            }
        });

        // Fine negative adjustment
        fn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of 1, against 25 for the coarse buttons.
                    outputSlider.setProgress( outputSlider.getProgress()- 1);
                    releaseSeekBusyLater();
                    if(outputChannel ==0){
                        calibrationSender.writeRegister(0,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    } else{
                        calibrationSender.writeRegister(1,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    }
                }
                return false;
            }
        });

        // Coarse positive adjustment of +25, held within the slider's maximum by setProgress.
        cp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress( outputSlider.getProgress()+ 25);
                    releaseSeekBusyLater();
                    if(outputChannel ==0){
                        calibrationSender.writeRegister(0,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    } else {
                        calibrationSender.writeRegister(1,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    }
                }
                return false;
            }
        });
        // Fine positive adjustment of +1, following the same release, clear and write order as the
        // other step buttons.
        fp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress( outputSlider.getProgress()+ 1);
                    releaseSeekBusyLater();
                    if(outputChannel ==0){
                        calibrationSender.writeRegister(0,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    } else {
                        calibrationSender.writeRegister(1,  outputSlider.getProgress());
                        // Suppress calibration message writes until current one is likely sent
                        seekBusy = true;
                    }
                }
                return false;
            }
        });

        // Cal input zero
        View Btn = view.findViewById(R.id.Cal_Input_Zero);
        // Input zero calibration. The zero button passes false and the full button passes true as
        // the first argument of the same command.
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer myByteBufferResult;
                // Selections 0 and 1 calibrate one input channel. Selection 2 uses the
                // combined-inputs command with channel argument 0.
                if (inputChannel == 0) {
                    myByteBufferResult =
                            connectionManager.calInputChannelCommand(false, (byte) 0);
                } else if (inputChannel == 1) {
                    myByteBufferResult = connectionManager.calInputChannelCommand(false, (byte) 1);
                } else {
                    // inputChannel == 2
                    myByteBufferResult = connectionManager.calDtInputsCommand(false, (byte) 0);
                }
                myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);

                // Byte 2 of the reply is the result: 1 broadcasts the success text, and any other
                // value broadcasts the failure text. get(int) reads by absolute index and does not
                // move the buffer position.
                if (myByteBufferResult.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Cal input full
        Btn = view.findViewById(R.id.Cal_Input_Full);
        // Input full calibration, with the same channel mapping as the zero button and true as the
        // first argument.
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer myByteBufferResult;
                if (inputChannel == 0) {
                    myByteBufferResult =
                            connectionManager.calInputChannelCommand(true, (byte) 0);
                } else if (inputChannel == 1) {
                    myByteBufferResult = connectionManager.calInputChannelCommand(true, (byte) 1);
                } else {
                    // inputChannel == 2
                    myByteBufferResult = connectionManager.calDtInputsCommand(true, (byte) 0);
                }
                myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);

                if (myByteBufferResult.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });
        // Cal output zero
        Btn = view.findViewById(R.id.Cal_Output_Zero);
        // Output zero calibration. Output channel 0 sends channel byte 0, and any other selection
        // sends 1. The reply is judged by byte 2, as for the inputs.
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outputChannel == 0) {
                    ByteBuffer myByteBufferResult =
                            connectionManager.calOutputChannelCommand(false, (byte) 0);
                    myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);
                    if (myByteBufferResult.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    ByteBuffer myByteBufferResult =
                            connectionManager.calOutputChannelCommand(false, (byte) 1);
                    myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);
                    if (myByteBufferResult.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        // Cal output full
        Btn = view.findViewById(R.id.Cal_Output_Full);
        // Output full calibration mirrors the zero handler with true as the first argument.
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (outputChannel == 0) {
                    ByteBuffer myByteBufferResult =
                            connectionManager.calOutputChannelCommand(true, (byte) 0);
                    myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);
                    if (myByteBufferResult.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    ByteBuffer myByteBufferResult =
                            connectionManager.calOutputChannelCommand(true, (byte) 1);
                    myByteBufferResult.order(ByteOrder.LITTLE_ENDIAN);
                    if (myByteBufferResult.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        // Returns the view with all listeners attached. It has already been filled if a device
        // name was known.
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the results coming back from the ActivityCustomList calls for
        // requestCode values 0 and 1. The views are updated in refreshViews().
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies change a selection, so backing out of the chooser keeps the
        // current channel. ReturnSelected defaults to 0 when the extra is absent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The byte cast keeps the low 8 bits, so list positions 0 to 2 pass through
                // unchanged.
                inputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                // Refreshing re-applies the opMode rules, so a pick made for a disabled selector
                // is reset to 0 before the labels are drawn.
                refreshViews(getView());
            }
            if (requestCode == 1) {
                outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                refreshViews(getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Application object must be a ConnectionManager, or the cast below throws
        // ClassCastException.
        super.onCreate(savedInstanceState);
        // Indicates that this fragment would like to influence the set of actions in the Action Bar.
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so hideKeyboard can use getView().
        super.onActivityCreated(savedInstanceState);
        // Hide the keyboard...otherwise it briefly displays above the fragment
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume. Without a device name the screen returns to its parent
        // activity; otherwise the labels are rebuilt so they match the current device properties
        // when returning from another screen.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {

            // No device name is known
            NavUtils.navigateUpFromSameTask(getActivity());
        }else {
            // A device name is known; populate the views from the device properties.
            refreshViews(getView());
        }

    }

}

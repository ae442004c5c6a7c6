/*
 * Shows and edits a two-channel device configuration kept in the application's shared
 * deviceProperties map: input type, filter level, a current and a voltage output range per
 * channel, and input and output scale endpoints per channel. populateViews copies the map into
 * labels and edit fields, and updateRangeLimits attaches focus listeners that clamp an edited
 * value, copy every field back into the map through saveScales, write through the shared
 * ChannelConfigurator and redraw. Option buttons open a list activity, and onActivityResult stores
 * the chosen index, resets dependent scales, redraws and writes. The static refreshing and paused
 * flags, set by clearAllFocus, onResume and onPause, decide whether a focus loss writes to the
 * device and whether it redraws.
 */
package com.galtatec.calibration30;

import android.app.Activity;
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

public class ConfigFragment extends Fragment {
    /**
     * Static, so one configurator serves every instance of this fragment; every device read and
     * write in this class goes through it.
     */
    private static final ChannelConfigurator configTransfer = new ChannelConfigurator();
    /**
     * Set true by onPause and false by onResume. While true, a focus-loss listener still saves to
     * the map and may write, but does not redraw the views or reattach listeners.
     */
    private static boolean paused = false;
    /**
     * While true, focus-loss listeners skip the device write. clearAllFocus and onResume set it
     * around their work and reset it to false right after, so it is false between those calls.
     */
    private static boolean refreshing = false;
    /**
     * The application object cast to ConnectionManager; its deviceProperties map is the store
     * every method here reads and writes. It is assigned in onCreate, so the other methods depend
     * on onCreate having run first.
     */
    private ConnectionManager connectionManager;

    /**
     * Indexes chosen from option lists; populateViews uses them to index string arrays and
     * updateRangeLimits uses them to pick limits.
     */
    private byte inputType, filterLevel;
    /**
     * Per channel, a positive current range selects the current output; otherwise the voltage
     * range applies. Voltage range 4 is the value onActivityResult stores when a current range is
     * chosen.
     */
    private byte currentRange1, voltageRange1;
    private byte currentRange2, voltageRange2;

    /**
     * Input scale endpoints for channel one and channel two, copied between the map and the edit
     * fields.
     */
    private float scaleLow, scaleHigh;
    private float scaleLow2, scaleHigh2;
    /**
     * Output scale endpoints, stored under the SCALE_OUT keys and also under either the current or
     * the voltage keys of the same channel.
     */
    private float scaleOutLow, scaleOutHigh;
    private float scaleOutLow2, scaleOutHigh2;

    /**
     * Scratch array reused for each option list; it holds whichever string array populateViews
     * loaded last.
     */
    private String[] optionLabels;
    /**
     * Cached field references; each method looks them up again from the view before use, so they
     * only hold the latest lookup.
     */
    private EditText inputZeroLabel, inputFullLabel;
    private EditText inputZeroLabel2, inputFullLabel2;
    private EditText outputZeroLabel, outputFullLabel;
    private EditText outputZeroLabel2, outputFullLabel2;

    /**
     * Save and update input and output scales for each channel.
     */
    private void saveScales() {
        // Looks the eight fields up from the current view, so getView() must be non-null. Each
        // value goes through readFloat, which turns unparseable text into 0.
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

        // Output scales go under the SCALE_OUT keys here and, below, under the current or the
        // voltage keys chosen by the channel's range. populateViews reads them back from the same
        // set.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // The whole test holds exactly when currentRange1 is positive. Example: currentRange1 = 1
        // stores under SCALE_IOUT_LOW/HIGH; currentRange1 = 0 with any voltage range stores under
        // SCALE_VOUT_LOW/HIGH.
        if(currentRange1 > 0 || (currentRange1 > 0 && voltageRange1 < 4)){
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }

        // Same choice for channel two, keyed on currentRange2 and using the keys ending in 2.
        if(currentRange2 > 0 || (currentRange2 > 0 && voltageRange2 < 4)){
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
        }
    }

    /**
     * Check if the device configuration has been initialized.
     * @return true if initialized, false if not.
     */
    private boolean isInitialized(){
        // Assigns connectionManager as a side effect, then treats any non-null INITIALIZED entry
        // as initialized; onCreate stores that entry after the first loadConfig.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Helper method to convert an EditText field that contains a number into a float.
     * @param editText EditText field to be evaluated.
     * @return Numeric value of field contents.
     */
    private float readFloat(EditText editText){
        // Commas become dots, so text that populateViews formatted in a locale with a decimal
        // comma parses back; "1,50" reads as 1.5. Text that still fails to parse, including an
        // empty field, yields 0 instead of an exception.
        float output = 0;
        try {
            output = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException ignored) {}
        return output;
    }

    /**
     * Update field contents (TextView / EditText views) with current configuration parameters.
     * @param view Top-level view (fragment view) to pull Views from.
     */
    private void populateViews(View view){
        // The casts unbox stored objects, so each range key must hold a Byte and each scale key a
        // Float; a missing key throws. These are the keys saveScales and onActivityResult write.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        currentRange1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voltageRange1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        currentRange2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voltageRange2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        // As in saveScales, the current keys are read when currentRange1 is positive and the
        // voltage keys otherwise, so the fields show the scales of the selected output kind.
        if(currentRange1 > 0 || (currentRange1 > 0 && voltageRange1 < 4)){
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        if(currentRange2 > 0 || (currentRange2 > 0 && voltageRange2 < 4)){
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        Resources resources = getResources();
        // Each stored byte indexes its option array directly, so a stored value outside the
        // array's length throws ArrayIndexOutOfBoundsException.
        optionLabels = resources.getStringArray(R.array.Input_Type_TTx37);
        TextView textView;
        textView = (TextView) view.findViewById(R.id.Input_Type_TextView);
        textView.setText(optionLabels[inputType]);

        optionLabels = resources.getStringArray(R.array.Input_Filt_SP23x);
        textView = (TextView) view.findViewById(R.id.Input_Filter_TextView);
        textView.setText(optionLabels[filterLevel]);

        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) view.findViewById(R.id.iOUT_Range_TextView);
        textView.setText(optionLabels[currentRange1]);

        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) view.findViewById(R.id.vOUT_Range_TextView);
        textView.setText(optionLabels[voltageRange1]);

        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) view.findViewById(R.id.iOUT2_Range_TextView);
        textView.setText(optionLabels[currentRange2]);

        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) view.findViewById(R.id.vOUT2_Range_TextView);
        textView.setText(optionLabels[voltageRange2]);

        // All four input unit labels get the first entry of the units array, whatever the input
        // type.
        optionLabels = resources.getStringArray(R.array.Poll_Units_TTx37);
        for(int i=0;i<4;i++) {
            if (i == 0) {
                textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            } else if (i == 2) {
                textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 3) {
                textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            }
            textView.setText(optionLabels[0]);
        }

        // Channel one's output unit labels show mA on the current branch and V otherwise, using
        // the same test that picks the scale keys.
        for(int i=0;i<2;i++){
            if (i == 0){
                textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1){
                textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
            }

            if(currentRange1 > 0 || (currentRange1 > 0 && voltageRange1 < 4)){
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }

        // Same unit choice for channel two, keyed on currentRange2.
        for(int i=0;i<2;i++){
            if (i == 0){
                textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1){
                textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
            }

            if(currentRange2 > 0 || (currentRange2 > 0 && voltageRange2 < 4)){
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }

        // Two decimals in the default locale; readFloat undoes a decimal comma when the field is
        // read back. A stored 2.456 shows as "2.46" and is saved as 2.46 the next time saveScales
        // runs.
        String scaleString = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = (EditText)view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText)view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText)view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText)view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = (EditText)view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText)view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText)view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + scaleString);

        scaleString = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText)view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + scaleString);

        // The active-input label names which channel's scaling input the chosen input type uses.
        TextView activeChText = (TextView) view.findViewById(R.id.ActiveInputCh);
        String inputSource1 = resources.getString(R.string.ScalingInput1);
        String inputSource2 = resources.getString(R.string.ScalingInput2);

        // Input types 0 to 3 show ScalingInput2, types 4 and 5 show ScalingInput1; any other value
        // leaves the text unchanged.
        switch (inputType){
            case 0: case 1: case 2: case 3:
                activeChText.setText(inputSource2);
                break;
            case 4: case 5:
                activeChText.setText(inputSource1);
                break;
        }
    }

    /**
     * Create event listener to validate EditText entries when they lose focus.
     * This method acts on EditText objects directly.
     * @param editText EditText object to validate.
     * @param min Minimum allowed value for field entry.
     * @param max Maximum allowed value for field entry.
     */
    private void addRangeCheck(final EditText editText, final float min, final float max){
        // setOnFocusChangeListener replaces the view's earlier listener, so each call to
        // updateRangeLimits swaps in the new limits instead of stacking listeners.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float newVal;
                // Only losing focus acts; gaining focus does nothing.
                if (!hasFocus) {
                    newVal = readFloat(editText);
                    // Both tests compare the value read before clamping, so at most one applies
                    // when min <= max. Example with limits -12..12: typing 15 sets the field to
                    // "12.0"; typing 5 leaves it.
                    if (newVal < min) {
                        editText.setText(Float.toString(min));
                    }
                    if (newVal > max) {
                        editText.setText(Float.toString(max));
                    }
                    // saveScales rereads every field, the clamped one included, so the map is
                    // current before any write.
                    saveScales();

                    //Save modified config to device
                    if ((!refreshing) && (connectionManager.deviceProperties.get("DEVICE_NAME") != null) &&
                            (connectionManager.deviceProperties.get("DEMO_MODE") == null)) {
                        // The write happens only when refreshing is false, a device name is stored
                        // and DEMO_MODE is absent; its result is reported through broadcastStatus.
                        if (configTransfer.writeConfig()) {
                            broadcastStatus(getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getString(R.string.Config_Fail));
                        }
                    }

                    // Redrawing rounds every field to two decimals and reattaches listeners with
                    // limits for the current ranges; it is skipped from onPause until the next
                    // onResume.
                    if (!paused) {
                        populateViews(getView());
                        updateRangeLimits(getView());
                    }
                }
            }
        });
    }

    /**
     * Ensure all EditText fields lose focus and pass validation to add/save contents to dictionary.
     * @param suppressWrite Suppresses writing the configuration to the device while focus is cleared.
     */
    private void clearAllFocus(boolean suppressWrite){
        // Only the field that holds focus reacts to clearFocus, and its listener runs during that
        // call. That is why refreshing is set before the calls and reset right after them.
        inputZeroLabel = (EditText)getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText)getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText)getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText)getView().findViewById(R.id.Input_Full_Label2);

        outputZeroLabel = (EditText)getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText)getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText)getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText)getView().findViewById(R.id.Output_Full_Label2);

        refreshing = suppressWrite;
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
     * Method for handling View-specific touch events to customize button appearance.
     * @param view View being acted upon.
     * @param event User interaction event (press, release, etc.).
     * @return True if event is within bounds of View.
     */
    private boolean handleButtonTouch(View view, MotionEvent event){
        // clearAllFocus(true) runs on every touch event, so a pending edit is saved to the map,
        // without its own device write, before the button acts.
        boolean clicked = false;
        clearAllFocus(true);
        int action = event.getActionMasked();
        // The rect holds the view's bounds in its parent's coordinates, while event coordinates
        // are relative to the view, so adding left and top converts them. Example: a view at left
        // 100 touched at x 30 tests x 130.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action){
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN:
                // Pressed colour while the finger is down; every other branch restores white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF); //Reset color immediately if finger leaves View
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // Only a release inside the bounds reports a click; a release after sliding off resets
            // the colour and returns false.
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                int touchX = view.getLeft() + (int) event.getX();
                int touchY = view.getTop() + (int) event.getY();
                clicked = rect.contains(touchX, touchY);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return clicked;
    }

    /**
     * Limits the range of allowable values in each channel's input/output scale EditText fields.
     * Prevents incorrect configuration based on the selected input type and output ranges.
     * @param view View object for given fragment.
     */
    private void updateRangeLimits(View view){
        EditText editText;

        float inputMin = 0, inputMax = 0;
        float inputMargin, outputMin, outputMax;
        // Nominal input range per input type; an unknown type keeps 0..0, which gives a zero
        // margin and a single allowed value.
        switch (inputType){
            case 0:
                inputMin = -10;
                inputMax = 10;
                break;
            case 1:
                inputMin = 0;
                inputMax = 10;
                break;
            case 2:
                inputMin = -5;
                inputMax = 5;
                break;
            case 3:
                inputMin = 0;
                inputMax = 5;
                break;
            case 4:
                inputMin = -1;
                inputMax = 1;
                break;
            case 5:
                inputMin = 0;
                inputMax = 1;
                break;
        }
        // Each range is widened by 10% of its span on both sides. Example: input type 0 gives
        // -10..10, margin 2, limits -12..12; type 5 gives 0..1, limits -0.1..1.1.
        inputMargin = 0.1F * (inputMax - inputMin);
        inputMin -= inputMargin;
        inputMax += inputMargin;

        // Both channels' input fields share the same limits.
        editText = (EditText)view.findViewById(R.id.Input_Zero_Label);
        addRangeCheck(editText, inputMin, inputMax);
        editText = (EditText)view.findViewById(R.id.Input_Full_Label);
        addRangeCheck(editText, inputMin, inputMax);
        editText = (EditText)view.findViewById(R.id.Input_Zero_Label2);
        addRangeCheck(editText, inputMin, inputMax);
        editText = (EditText)view.findViewById(R.id.Input_Full_Label2);
        addRangeCheck(editText, inputMin, inputMax);

        //Ranges without own limits keep the previous limits
        if(currentRange1 > 0 || (currentRange1 > 0 && voltageRange1 < 4)){
            // currentRange1 is positive here; ranges 1 and 2 have fixed limits and any other value
            // uses the already widened input limits.
            switch (currentRange1) {
                case 0:
                    outputMin = inputMin;
                    outputMax = inputMax;
                    break;
                case 1:
                    outputMin = 4;
                    outputMax = 20;
                    break;
                case 2:
                    outputMin = 0;
                    outputMax = 20;
                    break;
                default:
                    outputMin = inputMin;
                    outputMax = inputMax;
                    break;
            }
        } else {
            // Voltage ranges 0 to 3 have fixed limits; 4, stored when a current range is chosen,
            // falls to the widened input limits.
            switch (voltageRange1) {
                case 0:
                    outputMin = 0;
                    outputMax = 5;
                    break;
                case 1:
                    outputMin = 0;
                    outputMax = 10;
                    break;
                case 2:
                    outputMin = -5;
                    outputMax = 5;
                    break;
                case 3:
                    outputMin = -10;
                    outputMax = 10;
                    break;
                default:
                    outputMin = inputMin;
                    outputMax = inputMax;
                    break;
            }
        }
        // Example: current range 1 gives 4..20, margin 1.6, limits 2.4..21.6.
        float outputMargin = 0.1F * (outputMax - outputMin);
        outputMin -= outputMargin;
        outputMax += outputMargin;

        editText = (EditText)view.findViewById(R.id.Output_Zero_Label);
        addRangeCheck(editText, outputMin, outputMax);
        editText = (EditText)view.findViewById(R.id.Output_Full_Label);
        addRangeCheck(editText, outputMin, outputMax);

        // For channel two, case 0 and default assign nothing, so outputMin and outputMax keep
        // channel one's already widened values and the margin below widens them again.
        if(currentRange2 > 0 || (currentRange2 > 0 && voltageRange2 < 4)){
            switch (currentRange2) {
                case 0:
                    break;
                case 1:
                    outputMin = 4;
                    outputMax = 20;
                    break;
                case 2:
                    outputMin = 0;
                    outputMax = 20;
                    break;
                default:
                    break;
            }
        } else {
            switch (voltageRange2) {
                case 0:
                    outputMin = 0;
                    outputMax = 5;
                    break;
                case 1:
                    outputMin = 0;
                    outputMax = 10;
                    break;
                case 2:
                    outputMin = -5;
                    outputMax = 5;
                    break;
                case 3:
                    outputMin = -10;
                    outputMax = 10;
                    break;
                default:
                    break;
            }
        }
        outputMargin = 0.1F * (outputMax - outputMin);
        outputMin -= outputMargin;
        outputMax += outputMargin;

        // Channel two's output fields get limits from channel two's range as computed above.
        editText = (EditText)view.findViewById(R.id.Output_Zero_Label2);
        addRangeCheck(editText, outputMin, outputMax);
        editText = (EditText)view.findViewById(R.id.Output_Full_Label2);
        addRangeCheck(editText, outputMin, outputMax);
    }

    /**
     * This method broadcasts a status message to be displayed by the app.
     * @param status Status message to broadcast
     */
    private void broadcastStatus(String status){
        // Sends the text as the STATUS extra of a broadcast with this action; displaying it is up
        // to a receiver registered for the action.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflate UI. Assign on-screen buttons event listeners.
     * @param inflater LayoutInflater used to inflate views in fragment.
     * @param container Parent view that the fragment's UI should attach to.
     * @param savedInstanceState Provides data about previous instance.
     * @return Returns the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // connectionManager was set in onCreate, which runs first. Fields are filled and range
        // checks attached only when a device name is stored; without one, onResume navigates up.
        final View rootView = inflater.inflate(R.layout.fragment_sp336_config, container, false);

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            populateViews(rootView);
            updateRangeLimits(rootView);
        }

        // The six option buttons share one pattern: handleButtonTouch does the highlighting and
        // reports a release inside the button, which opens the list activity with a string array,
        // the current index and a header. Request codes 0 to 5 pick the branch in
        // onActivityResult.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    // performClick runs the view's click handling and accessibility event, which
                    // the touch listener would otherwise bypass because it consumes every event.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx37);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        // Request code 1 picks the filter level from its own option array.
        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        // Request codes 2 and 3 set channel one's current and voltage range; 4 and 5 below do the
        // same for channel two.
        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) currentRange1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 2); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) voltageRange1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 3); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) currentRange2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleButtonTouch(view, motionEvent);
                if(clicked){ //Only respond to Button release, not press
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) voltageRange2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5); //Create intent to choose string from list
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;    //Prevent orphaned ACTION_DOWN
            }
        });

        View button = rootView.findViewById(R.id.Read_Config);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // populateViews runs after the load so the fields show the loaded properties.
                // Range limits are rebuilt from them afterwards.
                configTransfer.loadConfig();
                populateViews(rootView);
                updateRangeLimits(rootView);
                // Status text is broadcast after the fields are redrawn.
                broadcastStatus(getString(R.string.Read_Success));
            }
        });

        button = rootView.findViewById(R.id.Write_Config);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus first saves any field still being edited into the map, with the
                // per-field write suppressed, so only the single write below reaches the device.
                clearAllFocus(true);
                if(configTransfer.writeConfig()){
                    broadcastStatus(getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    /**
     * Get result returned from {@link ActivityCustomList}.
     * @param requestCode Request code used to differentiate between lists.
     * @param resultCode Code to check for successful execution.
     * @param data Data returned from {@link ActivityCustomList}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result changes nothing and writes nothing.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 0) { //Input Type
                // The returned index defaults to 0 when the extra is absent.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0); //Get selected index
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // updateRangeLimits reads the inputType field just set, so the limits follow the
                // new type before the scales are reset below.
                updateRangeLimits(getView());

                // Both channels' input scales reset to the nominal range of the new type, the same
                // values updateRangeLimits widens by 10%. Example: type 3 sets 0..5 on both
                // channels, allowed -0.5..5.5.
                switch (inputType){
                    case 0:
                        scaleLow = -10;
                        scaleHigh = 10;
                        scaleLow2 = -10;
                        scaleHigh2 = 10;
                        break;
                    case 1:
                        scaleLow = 0;
                        scaleHigh = 10;
                        scaleLow2 = 0;
                        scaleHigh2 = 10;
                        break;
                    case 2:
                        scaleLow = -5;
                        scaleHigh = 5;
                        scaleLow2 = -5;
                        scaleHigh2 = 5;
                        break;
                    case 3:
                        scaleLow = 0;
                        scaleHigh = 5;
                        scaleLow2 = 0;
                        scaleHigh2 = 5;
                        break;
                    case 4:
                        scaleLow = -1;
                        scaleHigh = 1;
                        scaleLow2 = -1;
                        scaleHigh2 = 1;
                        break;
                    case 5:
                        scaleLow = 0;
                        scaleHigh = 1;
                        scaleLow2 = 0;
                        scaleHigh2 = 1;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }

            if(requestCode == 1){ //Filter Level
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if(requestCode == 2){ //Current Output Range
                currentRange1 = (byte) data.getIntExtra("ReturnSelected", 0);
                // Range 0 zeroes the current output scales; an index not listed keeps the previous
                // scales.
                switch (currentRange1) {
                    case 0:
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                    case 1:
                        scaleOutLow = 4;
                        scaleOutHigh = 20;
                        break;
                    case 2:
                        scaleOutLow = 0;
                        scaleOutHigh = 20;
                        break;
                }

                // A nonzero current range switches channel one's voltage range to 4 and zeroes the
                // voltage scales, so one output kind stays selected. Example: range 1 stores 4..20
                // under SCALE_IOUT_LOW/HIGH and 0..0 under SCALE_VOUT_LOW/HIGH.
                if(currentRange1 != 0 ) {
                    voltageRange1 = 4; //Go to undefined range if current range is selected
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voltageRange1);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float)0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float)0);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", currentRange1);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
                updateRangeLimits(getView());
            }

            if(requestCode == 3){ //Voltage Output Range
                voltageRange1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (voltageRange1) {
                    case 0:
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    case 1:
                        scaleOutLow = 0;
                        scaleOutHigh = 10;
                        break;
                    case 2:
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    case 3:
                        scaleOutLow = -10;
                        scaleOutHigh = 10;
                        break;
                    case 4:
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                }
                // Any voltage range other than 4 resets the current range to 0 and zeroes its
                // scales, so populateViews then takes the voltage branch and shows V.
                if(voltageRange1 != 4) {
                    currentRange1 = 0; //Go to undefined range if voltage range is selected
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", currentRange1);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float)0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float)0);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", voltageRange1);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
                updateRangeLimits(getView());
            }

            // Same rules as code 2, using channel two's fields and keys.
            if(requestCode == 4){ //Current Output Range
                currentRange2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (currentRange2) {
                    case 0:
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                    case 1:
                        scaleOutLow2 = 4;
                        scaleOutHigh2 = 20;
                        break;
                    case 2:
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 20;
                        break;
                }

                if(currentRange2 != 0) {
                    voltageRange2 = 4; //Go to undefined range if current range is selected
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voltageRange2);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float)0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float)0);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", currentRange2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
                updateRangeLimits(getView());
            }

            // Same rules as code 3, using channel two's fields and keys.
            if(requestCode == 5){ //Voltage Output Range
                voltageRange2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (voltageRange2) {
                    case 0:
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 5;
                        break;
                    case 1:
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 10;
                        break;
                    case 2:
                        scaleOutLow2 = -5;
                        scaleOutHigh2 = 5;
                        break;
                    case 3:
                        scaleOutLow2 = -10;
                        scaleOutHigh2 = 10;
                        break;
                    case 4:
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                }
                if(voltageRange2 != 4) {
                    currentRange2 = 0; //Go to undefined range if voltage range is selected
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", currentRange2);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float)0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float)0);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", voltageRange2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
                updateRangeLimits(getView());
            }

            // Every accepted choice ends by redrawing from the map and writing the configuration,
            // with the outcome reported as status.
            populateViews(getView());
            if(configTransfer.writeConfig()){
                broadcastStatus(getString(R.string.Config_Success));
            } else {
                broadcastStatus(getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * Set up fragment configuration structure.
     * @param savedInstanceState Provides data about previous instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The first instance in the application loads the configuration and stores INITIALIZED in
        // the application-wide map, so later or recreated instances skip the load.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if(!isInitialized()){
            configTransfer.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    /**
     * Hide the soft keyboard once the fragment's view exists.
     * @param savedInstanceState Provides data about previous instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard for the fragment's window; getView() is non-null here because
        // onCreateView returned a view.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Ensure all EditText fields lose focus when coming from current view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // When a resumed fragment stops being visible, focus is cleared with writes allowed, so a
        // pending edit is saved and written.
        if(isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }

    /**
     * Update views with most recent device configuration.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets focus-loss listeners redraw again.
        paused = false;

        // Without a stored device name the activity navigates up instead of drawing the views.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // refreshing stays true during the redraw so any focus listener that runs meanwhile
            // skips its device write.
            refreshing = true;
            populateViews(getView());
            updateRangeLimits(getView());
            refreshing = false;
        }
    }

    /**
     * Mark the fragment as paused so focus changes no longer refresh the views.
     */
    @Override
    public void onPause(){
        super.onPause();
        // Static, so the flag applies to every instance until the next onResume.
        paused = true;
    }
}

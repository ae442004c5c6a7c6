/*
 * Shows and edits a device configuration kept in the deviceProperties map of the ConnectionManager
 * application object, covering input and output scaling, a tag name and two alarm groups.
 * populateFields copies the map into the fields and widgets. Focus-loss validators attached by
 * updateRanges clamp each edited number, keep the Output_*_Label and Output_*_Current pairs in
 * step at a factor of 4, and write back through saveEditValues. List choices come back through
 * onActivityResult under request codes 0, 2, 5 and 6. The Read and Write buttons call the shared
 * transmitterConfig and arm a 1.5 second timeout that broadcasts an error status unless a
 * DATAUPDATE broadcast reaches statusReceiver first. onCreate must set connectionManager before
 * onCreateView reads it, and onResume loads the map before reattaching limits, because the limits
 * depend on the stored input and output types.
 */
package com.galtatec.accessory2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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

public class Ub31AccessoryFragment extends Fragment {
    /**
     * Static, so one TransmitterConfig is shared by every instance of this fragment. onCreate
     * loads its defaults and requests a read, statusReceiver decodes replies with it, and the Read
     * and Write buttons go through it.
     */
    public static final TransmitterConfig transmitterConfig = new TransmitterConfig();

    /**
     * Scratch holder for whichever string array populateFields is reading at that moment; it is
     * reassigned several times per call and carries no meaning between calls.
     */
    private String[] unitNames;

    /**
     * The Application cast to ConnectionManager; its deviceProperties map is the single store all
     * reads and writes here go through. It is assigned in onCreate (and again in isInitialized),
     * and onCreateView and onResume dereference it without a null check, so onCreate must run
     * first.
     */
    private ConnectionManager connectionManager;

    /**
     * inputType indexes the Input_Type_uB32 array and picks the input limits in updateRanges: 0
     * gives 0..20 and 1 gives 4..20 before the 10% margin is added.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;

    private int readCount = 0;
    private int writeCount = 0;

    private float setpoint = 0;
    private float deadband = 0;

    /**
     * Mirrors of the SCALE_LOW, SCALE_HIGH, SCALE_OUT_LOW and SCALE_OUT_HIGH map entries;
     * populateFields fills them from the map and saveEditValues writes them back from the edit
     * boxes.
     */
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private float scaleOutLow = 0;
    private float scaleOutHigh = 0;

    private String tagName = "";

    /**
     * Index into the Output_Type_UBTA array, stored under OUTPUT_TYPE_UBTA. Types 0 and 1 map to
     * an output span of 0..5 and type 2 to 1..5, both in onActivityResult and in updateRanges.
     */
    private byte outputType = 0;
    /**
     * Drives setAlarmAreaEnabled: when false the whole Alarm_Area subtree is disabled and drawn
     * fully transparent.
     */
    private boolean carrierAttached = false;

    /**
     * Cached edit boxes. The validators compare the edited view against outputZeroEdit and the
     * others by reference, so these must point at widgets in the current view; saveEditValues,
     * clearAllFocus and populateFields each look them up again for that reason.
     */
    private EditText inputZeroEdit;
    private EditText inputFullEdit;
    private EditText outputZeroEdit;
    private EditText outputFullEdit;
    private EditText outputZeroCurrentEdit;
    private EditText outputFullCurrentEdit;

    /**
     * Alarm 1 type as stored under TA1_TYPE: 0 means nothing selected and 1..4 select the enable
     * pattern in applyEnableState. Right after a list choice it briefly holds the 0-based list
     * index, until populateFields reloads the 1-based stored value.
     */
    private byte alarm1Type = 0;
    /**
     * 1 when the Alarm1_Break switch is checked, otherwise 0; mirrored into TA1_REVERSE by the
     * switch listener.
     */
    private byte alarm1Reverse = 0;
    private float ta1SetpointLo = 0;
    private float ta1SetpointHi = 0;
    private float ta1DeadbandLo = 0;
    private float ta1DeadbandHi = 0;

    /**
     * Same layout as the alarm 1 group above, for alarm 2 and the TA2_* keys.
     */
    private byte alarm2Type = 0;
    private byte alarm2Reverse = 0;
    private float ta2SetpointLo = 0;
    private float ta2SetpointHi = 0;
    private float ta2DeadbandLo = 0;
    private float ta2DeadbandHi = 0;

    private Switch carrierAttachedSwitch;
    private Switch alarm1BreakSwitch;
    private Switch alarm2BreakSwitch;

    private EditText setpoint1LoEdit;
    private EditText setpoint1HiEdit;
    private EditText deadband1LoEdit;
    private EditText deadband1HiEdit;
    private EditText setpoint2LoEdit;
    private EditText setpoint2HiEdit;
    private EditText deadband2LoEdit;
    private EditText deadband2HiEdit;

    /**
     * Reads the text of the Input/Output label boxes, the tag box and the eight alarm boxes into
     * the fields and puts each into the map. The Output_*_Current boxes are not read here; the
     * validators convert them into the label boxes before calling this. Empty or unparsable
     * numbers are stored as 0 by readFloat. The method needs getView() to be non-null, so it works
     * only while the view exists.
     */
    private void saveEditValues() {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        scaleLow = readFloat(inputZeroEdit);
        scaleHigh = readFloat(inputFullEdit);
        scaleOutLow = readFloat(outputZeroEdit);
        scaleOutHigh = readFloat(outputFullEdit);
        // The tag text is stored as typed, with no parsing or trimming.
        tagName = tagNameEdit.getText().toString();

        // Values are boxed as Float, which is the type populateFields later casts them back to;
        // storing another boxed type here would make those casts fail.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("TAGNAME", tagName);

        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        ta1SetpointLo = readFloat(setpoint1LoEdit);
        ta1SetpointHi = readFloat(setpoint1HiEdit);
        ta1DeadbandLo = readFloat(deadband1LoEdit);
        ta1DeadbandHi = readFloat(deadband1HiEdit);
        ta2SetpointLo = readFloat(setpoint2LoEdit);
        ta2SetpointHi = readFloat(setpoint2HiEdit);
        ta2DeadbandLo = readFloat(deadband2LoEdit);
        ta2DeadbandHi = readFloat(deadband2HiEdit);

        connectionManager.deviceProperties.put("TA1_SETPOINT_LO", ta1SetpointLo);
        connectionManager.deviceProperties.put("TA1_SETPOINT_HI", ta1SetpointHi);
        connectionManager.deviceProperties.put("TA1_DEADBAND_LO", ta1DeadbandLo);
        connectionManager.deviceProperties.put("TA1_DEADBAND_HI", ta1DeadbandHi);
        connectionManager.deviceProperties.put("TA2_SETPOINT_LO", ta2SetpointLo);
        connectionManager.deviceProperties.put("TA2_SETPOINT_HI", ta2SetpointHi);
        connectionManager.deviceProperties.put("TA2_DEADBAND_LO", ta2DeadbandLo);
        connectionManager.deviceProperties.put("TA2_DEADBAND_HI", ta2DeadbandHi);
    }

    /**
     * Reports whether the INITIALIZED key holds any non-null value; it also assigns
     * connectionManager as a side effect. Because the map lives on the Application, the flag
     * survives new instances of this fragment.
     */
    private boolean isInitialized() {
        connectionManager = ((ConnectionManager) getActivity().getApplication());

        if (connectionManager.deviceProperties.get("INITIALIZED") == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Parses a box's text as a float after turning a comma into a dot. This lets text formatted by
     * populateFields in a comma-decimal locale, such as "4,500", parse back as 4.5. Empty or
     * non-numeric text falls into the catch and yields 0.
     */
    private float readFloat(EditText editText) {
        float value = 0;
        try {
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException nfe) {
            //handle no float data specified
        }
        return value;
    }

    /**
     * selectedAlarm picks the alarm 1 or alarm 2 widget group, and selectedValue is the stored
     * 1-based type. Type 1 enables only the Hi setpoint and deadband, 2 enables only the Lo pair,
     * 3 enables both, and 4 disables all four boxes plus the break switch. Disabled widgets are
     * dimmed to half alpha. Any other value, including 0 for no selection, matches no case and
     * leaves the widgets as they were. The setpoint, deadband and break-switch fields must already
     * be assigned.
     */
    private void applyEnableState(int selectedValue, int selectedAlarm) {
        switch (selectedAlarm) {
            case 1:
                switch (selectedValue) {
                    case 1:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);

                        // 1.0f*0.5f is simply 0.5, the dimmed alpha used for every disabled widget
                        // in this method.
                        setpoint1LoEdit.setAlpha(1.0f*0.5f);
                        deadband1LoEdit.setAlpha(1.0f*0.5f);
                        setpoint1HiEdit.setAlpha(1.0f);
                        deadband1HiEdit.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);

                        break;
                    case 2:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(true);

                        setpoint1LoEdit.setAlpha(1.0f);
                        deadband1LoEdit.setAlpha(1.0f);
                        setpoint1HiEdit.setAlpha(1.0f*0.5f);
                        deadband1HiEdit.setAlpha(1.0f*0.5f);
                        alarm1BreakSwitch.setAlpha(1.0f);

                        break;
                    case 3:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);

                        setpoint1LoEdit.setAlpha(1.0f);
                        deadband1LoEdit.setAlpha(1.0f);
                        setpoint1HiEdit.setAlpha(1.0f);
                        deadband1HiEdit.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);

                        break;
                    case 4:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(false);

                        setpoint1LoEdit.setAlpha(1.0f*0.5f);
                        deadband1LoEdit.setAlpha(1.0f*0.5f);
                        setpoint1HiEdit.setAlpha(1.0f*0.5f);
                        deadband1HiEdit.setAlpha(1.0f*0.5f);
                        alarm1BreakSwitch.setAlpha(1.0f*0.5f);

                        break;
                }
                break;
            case 2:
                switch (selectedValue) {
                    case 1:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(1.0f*0.5f);
                        deadband2LoEdit.setAlpha(1.0f*0.5f);
                        setpoint2HiEdit.setAlpha(1.0f);
                        deadband2HiEdit.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);

                        break;
                    case 2:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(1.0f);
                        deadband2LoEdit.setAlpha(1.0f);
                        setpoint2HiEdit.setAlpha(1.0f*0.5f);
                        deadband2HiEdit.setAlpha(1.0f*0.5f);
                        alarm2BreakSwitch.setAlpha(1.0f);

                        break;
                    case 3:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(1.0f);
                        deadband2LoEdit.setAlpha(1.0f);
                        setpoint2HiEdit.setAlpha(1.0f);
                        deadband2HiEdit.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);

                        break;
                    case 4:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(false);

                        setpoint2LoEdit.setAlpha(1.0f*0.5f);
                        deadband2LoEdit.setAlpha(1.0f*0.5f);
                        setpoint2HiEdit.setAlpha(1.0f*0.5f);
                        deadband2HiEdit.setAlpha(1.0f*0.5f);
                        alarm2BreakSwitch.setAlpha(1.0f*0.5f);

                        break;
                }
                break;
        }
    }

    /**
     * Replaces the box's single focus listener, so calling this again, as updateRanges does on
     * resume, swaps in new limits rather than stacking checks. On focus loss the value is clamped
     * to [minValue, maxValue] and written back as plain text. For example, with limits -2..22,
     * typing 25 becomes "22.0". The paired boxes are then resynced, saveEditValues stores
     * everything, and populateFields reformats all boxes from the map.
     */
    private void attachRangeValidator(final EditText editText, final float minValue, final float maxValue) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Only focus loss matters, so clearFocus in clearAllFocus is enough to push a pending
            // edit through this path.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float min = minValue;
                float max = maxValue;

                if (hasFocus == false) {
                    float value = readFloat(editText);
                    // Both checks use the value read before clamping; with minValue <= maxValue at
                    // most one of them can fire.
                    if (value < min) {
                        editText.setText(Float.toString(min));
                    }
                    if (value > max) {
                        editText.setText(Float.toString(max));
                    }
                    // Both pairs are recomputed from both label boxes, not just the edited one.
                    // For example, label values 1 and 5 give Output_Zero_Current 4.0 and
                    // Output_Full_Current 20.0.
                    if (editText == outputZeroEdit || editText == outputFullEdit) {
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit)*4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit)*4));
                    }
                    // Reverse direction: the Output_*_Current boxes divided by 4, so 20 becomes
                    // 5.0 in the matching label box, which saveEditValues then stores.
                    if (editText == outputZeroCurrentEdit || editText == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit)/4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit)/4));
                    }

                    saveEditValues();
                    if (!updatingViews && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                    }
                    // Skipped while paused, so focus lost while the fragment is leaving the screen
                    // does not rewrite its views from the map.
                    if (!paused) {
                        populateFields(getView());
                    }
                }
            }
        });
    }

    /**
     * Same as attachRangeValidator, except that clamping happens only when checkRange is true.
     * With checkRange false the listener still runs the pair sync, saveEditValues and the
     * repopulate on focus loss, which is how a text box such as the tag name gets saved.
     */
    private void attachOptionalRangeValidator(final EditText editText, final float minValue, final float maxValue, final boolean checkRange) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float min = minValue;
                float max = maxValue;

                if (hasFocus == false) {
                    float value = readFloat(editText);
                    if (checkRange) {
                        if (value < min) {
                            editText.setText(Float.toString(min));
                        }
                        if (value > max) {
                            editText.setText(Float.toString(max));
                        }
                    }
                    if (editText == outputZeroEdit || editText == outputFullEdit) {
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit)*4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit)*4));
                    }
                    if (editText == outputZeroCurrentEdit || editText == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit)/4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit)/4));
                    }

                    saveEditValues();
                    if (!updatingViews && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                    }
                    if (!paused) {
                        populateFields(getView());
                    }
                }
            }
        });
    }

    /**
     * Static, so the flag is shared by every instance. It is true while onResume fills the views
     * and while clearAllFocus(true) clears focus.
     */
    private static boolean updatingViews = false;
    /**
     * Looks up every editable box again and clears its focus. The box that had focus then fires
     * its focus-loss validator, so its text is clamped and saved before a button action or page
     * change proceeds. updatingViews is set to the given flag for the duration and always ends
     * false.
     */
    private void clearAllFocus(boolean updatingViewsFlag) {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        updatingViews = updatingViewsFlag;

        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        outputZeroCurrentEdit.clearFocus();
        outputFullCurrentEdit.clearFocus();
        tagNameEdit.clearFocus();

        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        setpoint1LoEdit.clearFocus();
        setpoint1HiEdit.clearFocus();
        deadband1LoEdit.clearFocus();
        deadband1HiEdit.clearFocus();
        setpoint2LoEdit.clearFocus();
        setpoint2HiEdit.clearFocus();
        deadband2LoEdit.clearFocus();
        deadband2HiEdit.clearFocus();

        updatingViews = false;
    }

    /**
     * Enables or disables the whole Alarm_Area subtree. When enabling, the per-alarm patterns are
     * applied again, because the recursive enable would otherwise switch on boxes that the alarm
     * type keeps disabled. The area's alpha is 1 or 0, so a disabled area becomes invisible but
     * still takes its layout space.
     */
    private void setAlarmAreaEnabled(boolean enable, View rootView) {
        setViewTreeEnabled(rootView.findViewById(R.id.Alarm_Area), enable);
        if(enable){
            applyEnableState(alarm1Type, 1);
            applyEnableState(alarm2Type, 2);
        }
        float alpha=1;
        if(enable == false){
            alpha=0;
        }
        rootView.findViewById(R.id.Alarm_Area).setAlpha(alpha);
    }

    /**
     * Depth-first: sets the view itself, then recurses into each child when the view is a
     * ViewGroup, reaching every descendant.
     */
    private void setViewTreeEnabled(View view, boolean enable) {
        view.setEnabled(enable);
        if(view instanceof ViewGroup){
            for(int index = 0; index < ((ViewGroup) view).getChildCount(); index++){
                setViewTreeEnabled(((ViewGroup) view).getChildAt(index), enable);
            }
        }
    }

    /**
     * Drives a press highlight by hand for views that use touch listeners. It also clears all
     * focus on every event, so any pending edit is saved before a list opens. It returns true only
     * for an up event that lands inside the view.
     */
    private boolean handleHighlightTouch(View view, MotionEvent event) {
        boolean clicked = false;
        clearAllFocus(true);
        int action = event.getActionMasked();
        // getLeft/getTop are in the parent's coordinates while event.getX/getY are relative to the
        // view, so the checks below add the offsets. For example, with left 100 and width 200, an
        // up at x 50 tests 150, which lies inside [100, 300).
        Rect clickArea = new Rect(view.getLeft(),view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Down paints the highlight colour; up, cancel or moving outside the bounds
                // restores white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if (clickArea.contains(view.getLeft()+(int) event.getX(), view.getTop()+(int) event.getY())) {
                    clicked = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!clickArea.contains(view.getLeft()+(int) event.getX(), view.getTop()+(int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
        }
        return clicked;
    }


    /**
     * Derives and attaches clamp limits for every numeric box, adding a 10% margin of the span.
     * Input type 0 gives 0..20 with margin 2, so -2..22; type 1 gives 4..20 with margin 1.6, so
     * 2.4..21.6. Any other inputType leaves both ends at 0, so these limits collapse to 0..0. The
     * tag box gets an unchecked listener only so it saves on focus loss.
     */
    private void updateRanges(View rootView){
        float scaleLowRange = 0;
        float scaleHighRange = 0;
        switch(inputType) {
            case 0:
                scaleLowRange = 0;
                scaleHighRange = 20;
                break;
            case 1:
                scaleLowRange = 4;
                scaleHighRange = 20;
                break;
        }
        float scaleMargin = (scaleHighRange-scaleLowRange) * 0.1f;

        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Setpoint1Lo_EditBox), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Setpoint1Hi_EditBox), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        // Deadbands run from 0 to the span plus margin: 0..22 for input type 0 and 0..17.6 for
        // type 1.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Deadband1Lo_EditBox), 0, scaleHighRange-scaleLowRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Deadband1Hi_EditBox), 0, scaleHighRange-scaleLowRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Setpoint2Lo_EditBox), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Setpoint2Hi_EditBox), scaleLowRange-scaleMargin, scaleHighRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Deadband2Lo_EditBox), 0, scaleHighRange-scaleLowRange+scaleMargin);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Deadband2Hi_EditBox), 0, scaleHighRange-scaleLowRange+scaleMargin);

        // unknown output types keep the input range limits
        float outScaleLowRange = scaleLowRange-scaleMargin;
        float outScaleHighRange = scaleHighRange+scaleMargin;
        switch (outputType) {
            case 0:
                outScaleLowRange = 0;
                outScaleHighRange = 5;
                break;
            case 1:
                outScaleLowRange = 0;
                outScaleHighRange = 5;
                break;
            case 2:
                outScaleLowRange = 1;
                outScaleHighRange = 5;
                break;
        }
        // The margin is recomputed from the output span: 0.5 for 0..5 and 0.4 for 1..5.
        scaleMargin = (outScaleHighRange-outScaleLowRange) * 0.1f;
        // Types 0 and 1 keep a hard floor of 0 and stretch only the top, giving 0..5.5. Type 2
        // stretches both ends, giving 0.6..5.4. An unmatched type keeps the input limits
        // unchanged.
        switch (outputType) {
            case 0:
                outScaleLowRange = 0;
                outScaleHighRange += scaleMargin;
                break;
            case 1:
                outScaleLowRange = 0;
                outScaleHighRange += scaleMargin;
                break;
            case 2:
                outScaleLowRange -= scaleMargin;
                outScaleHighRange += scaleMargin;
                break;
        }

        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label), outScaleLowRange, outScaleHighRange);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label), outScaleLowRange, outScaleHighRange);
        // The Output_*_Current boxes use the same limits times 4, for example 0..22 for type 0 and
        // 2.4..21.6 for type 2, matching the ×4 relation the validators maintain.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Current), outScaleLowRange*4, outScaleHighRange*4);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Current), outScaleLowRange*4, outScaleHighRange*4);

        attachOptionalRangeValidator((EditText) rootView.findViewById(R.id.TagName_EditBox), 0, 0, false);
    }

    /**
     * Static and shared by every instance. onPause sets it and onResume clears it; the validators
     * check it before repopulating the views.
     */
    private static boolean paused = false;
    /**
     * Tracks registration so onPause unregisters only after a successful register;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * With no DEVICE_NAME stored, it navigates up and registers nothing. Otherwise it listens for
     * DATAUPDATE broadcasts and refreshes the views. populateFields must run before updateRanges
     * because the limits depend on the inputType and outputType that populateFields loads from the
     * map.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            updatingViews = true;
            populateFields(getView());
            updateRanges(getView());
            updatingViews = false;
        }
    }

    /**
     * Marks the fragment paused so the validators stop repopulating, and drops the receiver if
     * onResume registered it.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * When the fragment is hidden while resumed, clearing focus makes the focused box's validator
     * clamp and save its value before the user moves away.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isResumed()) {
            if (!visible) {
                clearAllFocus(false);
            }
        }
    }

    /**
     * connectionManager is set here because onCreateView uses it. On the first instance after the
     * map lacks INITIALIZED, it loads defaults, requests the configuration and marks the map, so
     * later instances skip this. It also arms the 1.5 second timeout for that first read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = ((ConnectionManager) getActivity().getApplication());

        if (!isInitialized()) {
            transmitterConfig.loadDefaults();
            transmitterConfig.requestConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 1500L);
        }
    }

    /**
     * Broadcasts the given text as the STATUS extra of a STATUS intent.
     */
    private void sendStatus(String status){
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Handles list choices only on RESULT_OK; any other result changes nothing. Request 0 sets the
     * input type, 1 the filter level, 2 the output type, and 5 and 6 the alarm types. After any
     * accepted result, the final populateFields call reloads every field and view from the map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // See which child activity is calling us back.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 0) {
                    // getIntExtra falls back to 0 when the extra is missing, which selects the
                    // first option.
                    inputType = (byte) intent.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                    // The new inputType is assigned before updateRanges runs, so the input limits
                    // reattached here already use the new type.
                    updateRanges(getView());
                    // Changing the input type also resets the input scale to the nominal span:
                    // 0..20 for type 0 or 4..20 for type 1. Other types leave scaleLow and
                    // scaleHigh as they were.
                    switch(inputType){
                        case 0:
                            scaleLow = 0;
                            scaleHigh = 20;
                            break;
                        case 1:
                            scaleLow = 4;
                            scaleHigh = 20;
                            break;
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
                if (requestCode == 1) {
                    filterLevel = (byte) intent.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
                }
                if (requestCode == 2) {
                    outputType = (byte) intent.getIntExtra("ReturnSelected", 0);
                    // Changing the output type resets the output scale to its nominal span: 0..5
                    // for types 0 and 1, 1..5 for type 2.
                    switch(outputType){
                        case 0:
                            scaleOutLow = 0;
                            scaleOutHigh = 5;
                            break;
                        case 1:
                            scaleOutLow = 0;
                            scaleOutHigh = 5;
                            break;
                        case 2:
                            scaleOutLow = 1;
                            scaleOutHigh = 5;
                            break;
                    }
                    connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", outputType);
                    connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                    connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
                }
                if (requestCode == 5) {
                    alarm1Type = (byte) intent.getIntExtra("ReturnSelected", 0);
                    // The list is 0-based while the stored type is 1-based, keeping 0 for no
                    // selection. Picking the first item stores 1, which applyEnableState treats as
                    // the Hi-only pattern.
                    connectionManager.deviceProperties.put("TA1_TYPE", (byte)(alarm1Type+1));
                }
                if (requestCode == 6) {
                    alarm2Type = (byte) intent.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("TA2_TYPE", (byte)(alarm2Type+1));
                }
                populateFields(getView());
                break;
        }
    }

    private EditText tagNameEdit;


    /**
     * Created on the thread that builds the fragment and bound to that thread's Looper, so the
     * timeout runnable runs on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * Posted 1500 ms after each read or write request and cancelled by any DATAUPDATE broadcast.
     * If it runs while the fragment is visible, it broadcasts the Error status text; otherwise it
     * does nothing.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                sendStatus(getResources().getString(R.string.Error));
            }
        }
    };

    /**
     * Registered only between onResume and onPause. Each DATAUPDATE cancels the pending timeout,
     * and the VALUE bytes are decoded by transmitterConfig into a packet whose type and value are
     * checked below.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                //update GUI
                handler.removeCallbacks(timeoutRunnable);

                byte[] byteValue = intent.getByteArrayExtra("VALUE");
                DataPacket dataPacket = transmitterConfig.decodeConfig(byteValue);

                // Type 0 answers a read and type 1 a write; value 1 means success. Other packet
                // types are ignored apart from the cancelled timeout.
                switch(dataPacket.getType())
                {
                    case 0: // read config response
                        if(dataPacket.getValue()==1) {
                            sendStatus(getResources().getString(R.string.Read_Success));
                            // After a successful read, the views are refilled from the map and the
                            // limits reattached, since the decoded input and output types may
                            // differ from before.
                            populateFields(getView());
                            updateRanges(getView());
                        }
                        else {
                            sendStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1: // write config response
                        if(dataPacket.getValue()==1) {
                            sendStatus(getResources().getString(R.string.Config_Success));
                        }
                        else {
                            sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Copies the map into the fields and every widget, then applies the alarm enable states and
     * the carrier switch. Every key read here must already be present with the boxed type named by
     * its cast: a missing key fails when unboxing null, and a different boxed type fails the cast.
     * It uses the rootView argument rather than getView(), so it also works from onCreateView.
     */
    public void populateFields(final View rootView) {
        //load config data stored in the connectionManager
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");

        readCount = 0;
        writeCount = 0;

        setpoint = (float) connectionManager.deviceProperties.get("SETPOINT");
        deadband = (float) connectionManager.deviceProperties.get("DEADBAND");
        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");

        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        // A negative stored output low is shown and kept in the field as 0; the map entry itself
        // is not changed here.
        if (scaleOutLow < 0) {
            scaleOutLow = 0.0f;
        }
        scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");

        String ValueToDisplay = "";
        Resources res = getResources();
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE_UBTA");

        unitNames = res.getStringArray(R.array.Input_Type_uB32);
        TextView InputType = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        // The stored type indexes the array directly, so it must lie within that array's bounds.
        InputType.setText(unitNames[inputType]);

        unitNames = res.getStringArray(R.array.Output_Type_UBTA);
        TextView OutputRange = (TextView) rootView.findViewById(R.id.Output_Range_TextView);
        OutputRange.setText(unitNames[outputType]);

        // Index 1 of Poll_Units_uB31 labels the input and alarm boxes, and index 0 labels the
        // output boxes.
        unitNames = res.getStringArray(R.array.Poll_Units_uB31);

        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                TextView InputUnits = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
                InputUnits.setText(unitNames[1]);
            } else {
                TextView InputUnits = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
                InputUnits.setText(unitNames[1]);
            }
        }

        TextView OutputUnits = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
        OutputUnits.setText(unitNames[0]);
        OutputUnits = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
        OutputUnits.setText(unitNames[0]);

        OutputUnits = (TextView) rootView.findViewById(R.id.Output_Zero_Label);
        OutputUnits.setText(" V");
        OutputUnits = (TextView) rootView.findViewById(R.id.Output_Full_Label);
        OutputUnits.setText(" V");

        // Three decimals in the default locale, for example 4 becomes "4.000", or "4,000" in a
        // comma-decimal locale, which readFloat accepts on the way back.
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleLow);
        inputZeroEdit = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroEdit.setText("" + ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleHigh);
        inputFullEdit = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText("" + ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleOutLow);
        outputZeroEdit = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText("" + ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleOutHigh);
        outputFullEdit = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText("" + ValueToDisplay);

        // The Output_*_Current boxes show the output values times 4, for example 5 becomes
        // "20.000".
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleOutLow * 4.0f);
        outputZeroCurrentEdit = (EditText) rootView.findViewById(R.id.Output_Zero_Current);
        outputZeroCurrentEdit.setText("" + ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", scaleOutHigh * 4.0f);
        outputFullCurrentEdit = (EditText) rootView.findViewById(R.id.Output_Full_Current);
        outputFullCurrentEdit.setText("" + ValueToDisplay);

        ValueToDisplay = String.format(Locale.getDefault(), "%s", tagName);
        tagNameEdit = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameEdit.setText("" + ValueToDisplay);

        // setChecked fires the switch's listener when the state changes and the listener is
        // attached, which stores the same value back and toggles the alarm area.
        carrierAttached = (boolean) connectionManager.deviceProperties.get("CARRIER_ATTACHED");
        Switch carrierAttachedSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);
        carrierAttachedSwitch.setChecked(carrierAttached);

        alarm1Type = (byte) connectionManager.deviceProperties.get("TA1_TYPE");
        alarm1Reverse = (byte) connectionManager.deviceProperties.get("TA1_REVERSE");
        ta1SetpointLo = (float) connectionManager.deviceProperties.get("TA1_SETPOINT_LO");
        ta1SetpointHi = (float) connectionManager.deviceProperties.get("TA1_SETPOINT_HI");
        ta1DeadbandLo = (float) connectionManager.deviceProperties.get("TA1_DEADBAND_LO");
        ta1DeadbandHi = (float) connectionManager.deviceProperties.get("TA1_DEADBAND_HI");

        alarm2Type = (byte) connectionManager.deviceProperties.get("TA2_TYPE");
        alarm2Reverse = (byte) connectionManager.deviceProperties.get("TA2_REVERSE");
        ta2SetpointLo = (float) connectionManager.deviceProperties.get("TA2_SETPOINT_LO");
        ta2SetpointHi = (float) connectionManager.deviceProperties.get("TA2_SETPOINT_HI");
        ta2DeadbandLo = (float) connectionManager.deviceProperties.get("TA2_DEADBAND_LO");
        ta2DeadbandHi = (float) connectionManager.deviceProperties.get("TA2_DEADBAND_HI");

        unitNames = res.getStringArray(R.array.Alarm_Carrier_Type);
        // The stored type is 1-based, so 0 shows "Select" and type 3 shows item 2 of
        // Alarm_Carrier_Type.
        int arrayPos = alarm1Type - 1;
        TextView alarmTypeText = (TextView) rootView.findViewById(R.id.Alarm1_Enable_TextView);
        if (arrayPos < 0) {
            alarmTypeText.setText("Select");
        } else {
            alarmTypeText.setText(unitNames[arrayPos]);
        }
        arrayPos = alarm2Type - 1;
        alarmTypeText = (TextView) rootView.findViewById(R.id.Alarm2_Enable_TextView);
        if (arrayPos < 0) {
            alarmTypeText.setText("Select");
        } else {
            alarmTypeText.setText(unitNames[arrayPos]);
        }

        Switch carrierAlarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
        // Only the value 1 checks the switch; any other stored value leaves it unchecked. A change
        // here triggers the break listener, which writes back 1 or 0.
        if (alarm1Reverse == 1) {
            carrierAlarm1BreakSwitch.setChecked(true);
        } else {
            carrierAlarm1BreakSwitch.setChecked(false);
        }
        Switch carrierAlarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);
        if (alarm2Reverse == 1) {
            carrierAlarm2BreakSwitch.setChecked(true);
        } else {
            carrierAlarm2BreakSwitch.setChecked(false);
        }

        // Reloaded because unitNames was replaced by Alarm_Carrier_Type above.
        unitNames = res.getStringArray(R.array.Poll_Units_uB31);
        TextView ValueUnits = (TextView) rootView.findViewById(R.id.Setpoint1_Unit_Label);
        ValueUnits.setText(unitNames[1]);
        ValueUnits = (TextView) rootView.findViewById(R.id.Deadband1_Unit_Label);
        ValueUnits.setText(unitNames[1]);
        ValueUnits = (TextView) rootView.findViewById(R.id.Setpoint2_Unit_Label);
        ValueUnits.setText(unitNames[1]);
        ValueUnits = (TextView) rootView.findViewById(R.id.Deadband2_Unit_Label);
        ValueUnits.setText(unitNames[1]);

        // Looked up from rootView because getView() is still null while onCreateView is running.
        // applyEnableState and the validators use these fields.
        setpoint1LoEdit = (EditText) rootView.findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) rootView.findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) rootView.findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) rootView.findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) rootView.findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) rootView.findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) rootView.findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) rootView.findViewById(R.id.Deadband2Hi_EditBox);

        alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
        alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);

        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta1SetpointLo);
        setpoint1LoEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta1SetpointHi);
        setpoint1HiEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta1DeadbandLo);
        deadband1LoEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta1DeadbandHi);
        deadband1HiEdit.setText(ValueToDisplay);

        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta2SetpointLo);
        setpoint2LoEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta2SetpointHi);
        setpoint2HiEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta2DeadbandLo);
        deadband2LoEdit.setText(ValueToDisplay);
        ValueToDisplay = String.format(Locale.getDefault(),"%.3f", ta2DeadbandHi);
        deadband2HiEdit.setText(ValueToDisplay);

        Switch carrierAttachedSwitchView = (Switch) rootView.findViewById(R.id.Carrier_Attached);

        // Per-alarm patterns are applied first; setAlarmAreaEnabled then either disables the whole
        // area or applies the same patterns again when the carrier is attached.
        applyEnableState(alarm1Type, 1);
        applyEnableState(alarm2Type, 2);
        carrierAttachedSwitchView.setChecked(carrierAttached);
        setAlarmAreaEnabled(carrierAttached, rootView);
    }

    /**
     * Inflates the layout and attaches range validators. If a device name is stored it fills the
     * views, then wires the list buttons, Read and Write, and the three switches. The touch
     * listeners return true for every event, so the highlight and click logic in
     * handleHighlightTouch fully replaces normal click handling on those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_ub31_accessory, container, false);

        // These limits use whatever inputType and outputType the fields hold at this point, 0 on a
        // fresh instance; onResume attaches them again after populateFields has loaded the stored
        // types.
        updateRanges(rootView);
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            populateFields(rootView);
        }

        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleHighlightTouch(view, event)) {
                    // performClick is called before opening the list so click handling and
                    // accessibility events still see the tap, even though the touch listener
                    // consumes it.
                    view.performClick();

                    // Opens ActivityCustomList with the array to show, the current choice
                    // preselected and a header. The result returns to onActivityResult under
                    // request code 0.
                    Intent intentCustomSelect = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intentCustomSelect.putExtra("StringListId", R.array.Input_Type_uB32);
                    intentCustomSelect.putExtra("SelectedItem", (int) inputType);
                    intentCustomSelect.putExtra("Header", "Input Type Options");
                    startActivityForResult(intentCustomSelect, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        //add an onclick listener for its button
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier timeout is removed before a new one is posted, so at most one is
                // pending and repeated presses restart the 1.5 second window.
                transmitterConfig.requestConfig();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500L);
            }
        });
        //add an onclick listener for its button
        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first makes the focused box's validator clamp and save its
                // pending text into the map before sendConfig sends it.
                clearAllFocus(true);
                // These three keys are set to fixed values on every write, whatever the widgets
                // show: ALARM_ENABLE and ALARM_REVERSE as Integer 0, and OUTPUT_TYPE as byte 1.
                connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
                connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
                connectionManager.deviceProperties.put("OUTPUT_TYPE", (byte) 0x01);

                transmitterConfig.sendConfig();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500L);
            }
        });
        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleHighlightTouch(view, event)) {
                    view.performClick();

                    Intent intentCustomSelect = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intentCustomSelect.putExtra("StringListId", R.array.Output_Type_UBTA);
                    intentCustomSelect.putExtra("SelectedItem", (int) outputType);
                    intentCustomSelect.putExtra("Header", "Output Type Options");
                    // Request code 2 routes the chosen index into outputType and the SCALE_OUT_*
                    // reset in onActivityResult.
                    startActivityForResult(intentCustomSelect, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        carrierAttachedSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);
        // Stores the new state in the map and shows or hides the alarm area. It also fires when
        // populateFields changes the checked state.
        carrierAttachedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                carrierAttached = isChecked;
                connectionManager.deviceProperties.put("CARRIER_ATTACHED", carrierAttached);
                setAlarmAreaEnabled(carrierAttached, rootView);
            }
        });

        rootView.findViewById(R.id.Alarm1_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleHighlightTouch(view, event)) {
                    view.performClick();

                    Intent intentCustomSelect = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intentCustomSelect.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // The stored type is 1-based with 0 for none, while the list is 0-based; an
                    // unset type preselects the first item.
                    int arrayPos = alarm1Type - 1;
                    if (arrayPos < 0) {
                        arrayPos = 0;
                    }
                    intentCustomSelect.putExtra("SelectedItem", arrayPos);
                    intentCustomSelect.putExtra("Header", "Carrier Alarm 1 Options");
                    // Request code 5 is read back in onActivityResult as the alarm 1 type.
                    startActivityForResult(intentCustomSelect, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        rootView.findViewById(R.id.Alarm2_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleHighlightTouch(view, event)) {
                    view.performClick();

                    Intent intentCustomSelect = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intentCustomSelect.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    int arrayPos = alarm2Type - 1;
                    if (arrayPos < 0) {
                        arrayPos = 0;
                    }
                    intentCustomSelect.putExtra("SelectedItem", arrayPos);
                    intentCustomSelect.putExtra("Header", "Carrier Alarm 2 Options");
                    // Request code 6 is read back in onActivityResult as the alarm 2 type.
                    startActivityForResult(intentCustomSelect, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
        // Keeps alarm1Reverse and TA1_REVERSE at 1 when checked and 0 when not. populateFields'
        // setChecked calls also land here.
        alarm1BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alarm1Reverse = (byte) 1;
                    connectionManager.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                } else {
                    alarm1Reverse = (byte) 0;
                    connectionManager.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }
            }
        });

        alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);
        // Same as the alarm 1 break switch, for alarm2Reverse and TA2_REVERSE.
        alarm2BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alarm2Reverse = (byte) 1;
                    connectionManager.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                } else {
                    alarm2Reverse = (byte) 0;
                    connectionManager.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }
            }
        });

        return rootView;
    }

    /**
     * Hides the soft keyboard once the view state has been restored. The literal service name
     * "input_method" is the value of Context.INPUT_METHOD_SERVICE, and getView() is non-null at
     * this point in the lifecycle.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // hide the soft keyboard
        ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}

/*
 * Shows and edits a temperature input module's configuration, and moves it to and from the device
 * through a shared property map. All values live in the application's deviceProperties map.
 * populateViews copies them into this fragment's fields and widgets, and the focus, switch and
 * list-result handlers write user edits back. The Read, Write and Excitation buttons call the
 * static codec and arm a 1.5 second timeout, which the data broadcast receiver cancels when a
 * reply arrives. After each refresh, applyInputDefaults rebinds the edit boxes so they clamp
 * against limits for the current input type, output type and unit.
 */
package com.galtatec.analogoutput;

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
import android.widget.ToggleButton;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * A retained fragment whose fields mirror deviceProperties. They are reloaded from the map on
 * every populateViews call, so the map holds the values that persist.
 */
public class InputConfigFragment extends Fragment
{

    /**
     * The application object cast to ConnectionManager. Its deviceProperties map holds every
     * configuration value this screen reads and writes. It is assigned in onCreate and again
     * inside isConfigInitialized.
     */
    private ConnectionManager connection;
    /**
     * Created on the thread that constructs the fragment, and used only to schedule and cancel
     * timeoutTask.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the input type string arrays. It also selects the range table in
     * applyInputDefaults and onActivityResult.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    /**
     * Holds 1 or 0 as read from ALARM_ENABLE; populateViews checks it for exactly 1.
     */
    private int alarmEnabled = 0;
    private int alarmReversed = 0;
    private float setpoint = (float) 0.0;
    private float excitation = (float) 0.0;
    private float deadband = (float) 0.0;
    private float scaleLow = (float) 0.0;
    private float scaleHigh = (float) 0.0;
    private float scaleOutLow = (float) 0.0;
    private float scaleOutHigh = (float) 0.0;
    /**
     * Temperature unit index. It is passed to convertTemperature and indexes the unit label
     * arrays. Index 1 is the unit whose widths scale by 9/5 in the deadband conversion.
     */
    private short tempUnit = 0;
    private short breakDirection = 0;
    private String tagName = "";
    private String firmware = "";
    /**
     * Index into the output type array. Types 0 and 1 have fixed voltage ranges in
     * applyInputDefaults and onActivityResult.
     */
    private byte outputType = 0;
    private EditText inputZeroBox;
    private EditText inputFullBox;
    private EditText outputZeroBox;
    private EditText outputFullBox;
    private EditText setpointBox;
    private EditText deadbandBox;
    private EditText tagNameBox;
    private EditText excitationBox;
    private Switch alarmEnableSwitch;
    private Switch alarmBreakSwitch;
    private ToggleButton cjcToggle;
    /**
     * Scratch array, replaced by each string array lookup in populateViews.
     */
    private String[] optionLabels;
    /**
     * Static, so every instance shares it. clearEditFocus and onResume raise it around
     * programmatic focus and refresh work.
     */
    private static boolean updatingFromDevice;
    /**
     * Static flag set by onPause and cleared by onResume. The focus handlers skip repopulating the
     * views while it is set.
     */
    private static boolean paused = false;
    /**
     * Tracks registration so that onPause never unregisters a receiver that onResume did not
     * register; unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * One static codec shared by all instances. It is used for requests (requestConfig,
     * sendConfig, sendExcitation), for reply parsing and for unit conversion.
     */
    public static final TemperatureModuleCodec commands = new TemperatureModuleCodec();
    /*****************************************************************************************************************
     * Timeout Runnable
     /*****************************************************************************************************************/
    /*
    * Post a delayed task that may be cancelled when data is received to handle working with timeout.
     */
    Runnable timeoutTask = new Runnable()
    {
        // Runs 1500 ms after a request unless a data broadcast removed it first. isAdded guards
        // getResources, which throws when the fragment is not attached.
        @Override
        public void run()
        {
            if (isAdded())
            {
                sendStatus(getResources().getString(R.string.Error));
            }
        }
    };
    /*****************************************************************************************************************
     * Data Receiver
     /*****************************************************************************************************************/
    BroadcastReceiver dataReceiver = new BroadcastReceiver()
    {
        // Each DATAUPDATE reply cancels the pending timeout before its command is examined, so
        // even a failure reply suppresses the Error status.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction()))
            {
                // The payload is the raw byte array in the VALUE extra. The codec returns a
                // message with a command code and a status, and status 1 is treated as success.
                CalMessage message = commands.parseConfig(intent.getByteArrayExtra("VALUE"));

                handler.removeCallbacks(timeoutTask);

                // Command 0 is answered with the read status strings and command 1 with the
                // configuration status strings. Any other code is ignored, though the timeout is
                // already cleared.
                switch (message.getCommand())
                {
                    case 0:
                        if (message.getStatus() == 1)
                        {
                            sendStatus(getResources().getString(R.string.Read_Success));
                            // After a successful read, the views are refreshed from
                            // deviceProperties and the range checks are rebound without
                            // overwriting the stored scale values.
                            populateViews(getView());
                            applyInputDefaults(getView(), false);
                        }
                        else
                        {
                            sendStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1:
                        if (message.getStatus() == 1)
                        {
                            sendStatus(getResources().getString(R.string.Config_Success));
                        }
                        else
                        {
                            sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                    default:
                        /* Unrecognized command */
                        break;
                }
            }
        }
    };

    /*****************************************************************************************************************
     * Configuration
     /*****************************************************************************************************************/
    private boolean isConfigInitialized()
    {
        // Reassigns connection as a side effect. onCreate sets INITIALIZED after loading defaults,
        // so a missing key means this is the first creation since the application started.
        connection = (ConnectionManager)getActivity().getApplication();

        if (connection.deviceProperties.get("INITIALIZED") == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /*****************************************************************************************************************
     * User Interaction
     /*****************************************************************************************************************/
    /*
    * Get range limits and apply to the user entry boxes
     */
    private void applyInputDefaults(final View pageViews, boolean updateValue)
    {
        // Builds clamp limits for every edit box from inputType, outputType and tempUnit. The
        // nominal input range is converted from unit 0 into tempUnit, then widened on each side by
        // 10 percent of its width. For example, a converted range of -210 to 760 has width 970 and
        // offset 97, giving limits of -307 to 857. With updateValue true, the widened limits also
        // become the stored scale values.
        float lowLimit;
        float highLimit;

        /* Get input range limits */
        switch (inputType)
        {
            // Ranges are listed in unit 0 and converted below. An unknown type gives a zero range,
            // so the offset is 0 and both input limits collapse to one converted point.
            case 0:
                lowLimit = (float) -210.0;
                highLimit = (float) 760.0;
                break;
            case 1:
                lowLimit = (float) -200.0;
                highLimit = (float) 1372.0;
                break;
            case 2:
                lowLimit = (float) -260.0;
                highLimit = (float) 400.0;
                break;
            case 3:
                lowLimit = (float) -50.0;
                highLimit = (float) 1768.0;
                break;
            case 4:
                lowLimit = (float) -50.0;
                highLimit = (float) 1768.0;
                break;
            case 5:
                lowLimit = (float) -200.0;
                highLimit = (float) 1000.0;
                break;
            default:
                lowLimit = 0;
                highLimit = 0;
        }
        /* Convert to temperature unit */
        lowLimit = (float) commands.convertTemperature(lowLimit, 0, tempUnit);
        highLimit = (float) commands.convertTemperature(highLimit, 0, tempUnit);
        /* Add range allowance on each side */
        float offset = (float) 0.1 * (highLimit - lowLimit);
        // The deadband ceiling is the nominal width plus the offset: 970 plus 97 gives 1067 in the
        // example above. It is computed before lowLimit and highLimit are widened.
        float setpointLimit = (highLimit - lowLimit) + offset;
        lowLimit = lowLimit - offset;
        highLimit = highLimit + offset;
        /* Update range limits */
        EditText editText = (EditText) pageViews.findViewById(R.id.Input_Zero_Label);
        bindRangeCheck(editText, lowLimit, highLimit);

        editText = (EditText) pageViews.findViewById(R.id.Input_Full_Label);
        bindRangeCheck(editText, lowLimit, highLimit);

        if (updateValue)
        {
            // Used when the input type or unit changes; onActivityResult then overwrites these
            // values with its own.
            scaleLow = lowLimit;
            scaleHigh = highLimit;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }

        // The second binding replaces the first listener on each box, because
        // setOnFocusChangeListener keeps only one listener. The limits are the same either way.
        editText = (EditText) pageViews.findViewById(R.id.Input_Zero_Label);
        bindRangeCheck(editText, lowLimit, highLimit);

        editText = (EditText) pageViews.findViewById(R.id.Input_Full_Label);
        bindRangeCheck(editText, lowLimit, highLimit);

        editText = (EditText) pageViews.findViewById(R.id.Setpoint_EditBox);
        bindRangeCheck(editText, lowLimit, highLimit);

        editText = (EditText) pageViews.findViewById(R.id.Deadband_EditBox);
        // The deadband is a width, so its floor is 0 rather than the input low limit.
        bindRangeCheck(editText, 0, setpointLimit);

        // For output types other than 0 and 1, the input limits, already widened, become the
        // starting range and are widened once more below.
        float outLowLimit = lowLimit;
        float outHighLimit = highLimit;

        /* Get output range limits */
        switch (outputType)
        {
            case 0:
                outLowLimit = -5;
                outHighLimit = 5;
                break;
            case 1:
                outLowLimit = 0;
                outHighLimit = 5;
                break;
            default:
        }
        /* Add range allowance on each side */
        offset = (float) 0.1 * (outHighLimit - outLowLimit);
        outLowLimit = outLowLimit - offset;
        outHighLimit = outHighLimit + offset;
        /* Update range limits */
        editText = (EditText) pageViews.findViewById(R.id.Output_Zero_Label);
        bindRangeCheck(editText, outLowLimit, outHighLimit);

        editText = (EditText) pageViews.findViewById(R.id.Output_Full_Label);
        bindRangeCheck(editText, outLowLimit, outHighLimit);

        editText = (EditText) pageViews.findViewById(R.id.TagName_EditBox);
        // Tag name and excitation are only saved on focus loss and never clamped. The zero limits
        // are ignored because clamp is false.
        bindOptionalRangeCheck(editText, 0, 0, false);

        editText = (EditText) pageViews.findViewById(R.id.Excitation_EditBox);
        bindOptionalRangeCheck(editText, 0, 0, false);
    }
    /*
    * Force limits for a specific edit box
     */
    private void bindRangeCheck(final EditText editBox, final float lowLimit, final float highLimit)
    {
        // Acts only when focus is lost. Text that parses below or above the limits is replaced by
        // that limit, so typing 900 against a high limit of 857 leaves 857.0. Unparsable text
        // reads as 0 and is clamped against that. All boxes are then saved and, unless paused,
        // rebuilt from deviceProperties, which reformats every number to three decimals.
        editBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // The value is read once, so only one of the two clamps below can apply.
                    float value = readFloat(editBox);
                    if (value < lowLimit)
                    {
                        editBox.setText(Float.toString(lowLimit));
                    }
                    if (value > highLimit)
                    {
                        editBox.setText(Float.toString(highLimit));
                    }

                    // Saves every box, not just this one, so pending text in the other boxes is
                    // stored too.
                    saveEditValues();
                    if (!updatingFromDevice && connection.deviceProperties.get("DEVICE_NAME") != null)
                    {

                    }

                    // Skipped while paused, so focus changes during pause do not rewrite the
                    // views.
                    if (!paused)
                    {
                        populateViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Same commit path as bindRangeCheck, but clamping happens only when clamp is true. The tag
     * name box also goes through readFloat, whose result is used only for clamping.
     */
    private void bindOptionalRangeCheck(final EditText editBox, final float lowLimit, final float highLimit, final boolean clamp)
    {
        editBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // A non-numeric tag name reads as 0 here, which matters only when clamp is
                    // true.
                    float value = readFloat(editBox);
                    if (clamp)
                    {
                        if (value < lowLimit)
                        {
                            editBox.setText(Float.toString(lowLimit));
                        }
                        if (value > highLimit)
                        {
                            editBox.setText(Float.toString(highLimit));
                        }
                    }
                    saveEditValues();
                    if (!updatingFromDevice && connection.deviceProperties.get("DEVICE_NAME") != null)
                    {

                    }

                    if (!paused)
                    {
                        populateViews(getView());
                    }
                }
            }
        });
    }
    //Clears edit focus
    private void clearEditFocus(boolean fromUserAction)
    {
        // Looks the boxes up again rather than using the cached fields, because onCreateView
        // inflates a new view each time it runs.
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);

        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
        excitationBox = (EditText) getView().findViewById(R.id.Excitation_EditBox);

        // The flag is held only while the clearFocus calls run, then reset. Only the box that
        // currently holds focus fires its listener, which commits that box through the range
        // check.
        updatingFromDevice = fromUserAction;
        inputZeroBox.clearFocus();
        inputFullBox.clearFocus();
        outputZeroBox.clearFocus();
        outputFullBox.clearFocus();

        setpointBox.clearFocus();
        deadbandBox.clearFocus();
        tagNameBox.clearFocus();
        excitationBox.clearFocus();
        updatingFromDevice = false;
    }

    private void saveEditValues()
    {
        // Reads all eight boxes and writes them to deviceProperties as Float, except TAGNAME as a
        // String, matching the casts in populateViews.
        inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroBox = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);

        setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
        deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
        excitationBox = (EditText) getView().findViewById(R.id.Excitation_EditBox);


        // Empty or unparsable numeric text is stored as 0.
        scaleLow = readFloat(inputZeroBox);
        scaleHigh =readFloat(inputFullBox);
        scaleOutLow = readFloat(outputZeroBox);
        scaleOutHigh = readFloat(outputFullBox);

        setpoint = readFloat(setpointBox);
        deadband = readFloat(deadbandBox);
        tagName = tagNameBox.getText().toString();
        excitation = readFloat(excitationBox);

        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("SETPOINT", setpoint);
        connection.deviceProperties.put("DEADBAND", deadband);
        connection.deviceProperties.put("TAGNAME", tagName);
        connection.deviceProperties.put("EXCITATION", excitation);
    }

    private float readFloat(EditText editBox)
    {
        float value;
        try
        {
            // A comma is turned into a period because populateViews formats with the default
            // locale, which may use a comma separator. For example, 12,500 becomes 12.500 and
            // parses to 12.5. Float.valueOf throws NumberFormatException on empty or non-numeric
            // text, and that case yields 0.
            value = Float.valueOf(editBox.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException ex)
        {
            value = 0;
        }
        return value;
    }
    /*****************************************************************************************************************
     * Button Functions
     /*****************************************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.fragment_ub47_config, container, false);

        // connection is set in onCreate, which runs before onCreateView. The views are filled only
        // when a device name is present, but the range checks are bound either way.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            populateViews(view);         /* Update view with channel settings */
        applyInputDefaults(view, false);
        /******************************************************************************************************************
         * Input Type
         /******************************************************************************************************************/
        view.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(final View view, MotionEvent motionEvent)
            {
                // handleTouchHighlight returns true only for a lift inside the button, so the list
                // opens on release, not on press.
                if ((handleTouchHighlight(view, motionEvent)))
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Firmware 9300-267A gets its own input type list, and any other or missing
                    // firmware uses the standard list. populateViews makes the same choice for the
                    // label, so both index the same array.
                    if(connection.deviceProperties.get("FIRMWARE")!= null)
                    {
                        firmware = (String) connection.deviceProperties.get("FIRMWARE");
                        if(firmware.equals("9300-267A"))
                        {
                            intent.putExtra("StringListId", R.array.Input_Type_uB47_RevA);
                        }
                        else
                        {
                            intent.putExtra("StringListId", R.array.Input_Type_uB47);
                        }
                    }
                    else
                    {
                        intent.putExtra("StringListId", R.array.Input_Type_uB47);
                    }
                    // The list preselects the current index and returns its choice as
                    // ReturnSelected, which onActivityResult handles under request code 0.
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true for every event keeps the down, move and up sequence coming to
                // this listener.
                return true;/* Consume the touch event */
            }
        });
            /*****************************************************************************************************************
            * Alarm Enable
            /*****************************************************************************************************************/
            alarmEnableSwitch = (Switch) view.findViewById(R.id.Alarm_Enable);
            // Stores Integer 1 or 0, matching the int cast populateViews uses for ALARM_ENABLE.
            // When setChecked in populateViews changes the state, this listener fires and writes
            // the same value back.
            alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    connection.deviceProperties.put("ALARM_ENABLE",1);
                }
                else
                {
                    connection.deviceProperties.put("ALARM_ENABLE",0);
                }
            }
        });

        /*****************************************************************************************************************
         * Alarm Break
         /*****************************************************************************************************************/
        alarmBreakSwitch = (Switch) view.findViewById(R.id.Alarm_Break);
        // Same scheme for ALARM_REVERSE: Integer 1 or 0, read back with an int cast.
        alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    connection.deviceProperties.put("ALARM_REVERSE",1);
                }
                else
                {
                    connection.deviceProperties.put("ALARM_REVERSE",0);
                }
            }
        });
        /*****************************************************************************************************************
         * Cold Junction Toggle
         /*****************************************************************************************************************/
        cjcToggle = (ToggleButton) view.findViewById(R.id.CJCtoggleButton);
        // CJC is stored as a Short, unlike the Integer alarm flags.
        cjcToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    connection.deviceProperties.put("CJC",(short) 1);
                }
                else
                {
                    connection.deviceProperties.put("CJC", (short) 0);
                }
            }
        });
        /******************************************************************************************************************
         * Break Direction
         /******************************************************************************************************************/
        view.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener()
        {
            // Request code 3; the chosen index becomes breakDirection.
            public boolean onTouch(final View view, MotionEvent motionEvent)
            {
                if ((handleTouchHighlight(view, motionEvent)))
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_uB37);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;/* Consume the touch event */
            }
        });
        /******************************************************************************************************************
         * Temperature Unit
         /******************************************************************************************************************/
        view.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener()
        {
            // Request code 4; onActivityResult converts the displayed temperatures from the
            // previous unit to the new one.
            public boolean onTouch(final View view, MotionEvent motionEvent)
            {
                if ((handleTouchHighlight(view, motionEvent)))
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_uB34);
                    intent.putExtra("SelectedItem", (int) tempUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;/* Consume the touch event */
            }
        });
        /*****************************************************************************************************************
         * Read Config Button
         /*****************************************************************************************************************/
        view.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removing any pending timeout before posting keeps only one armed, so the Error
                // status fires 1500 ms after the latest request if no DATAUPDATE reply arrives.
                commands.requestConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500L);
            }
        });
        /*****************************************************************************************************************
         * Write Config Button
         /*****************************************************************************************************************/
        view.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing focus first runs the focus listener of the box being edited. That
                // clamps and saves its text into deviceProperties before the codec sends.
                clearEditFocus(true);
                commands.sendConfig();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500L);
            }
        });
        /*****************************************************************************************************************
         * Excitation Current Button
         /*****************************************************************************************************************/
        view.findViewById(R.id.Write_Excitation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Commits pending edits, including the excitation box, before the excitation
                // request goes out. Then it arms the same timeout.
                clearEditFocus(true);
                commands.sendExcitation();
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500L);
            }

        });
        /*****************************************************************************************************************
         * Range Button
         /*****************************************************************************************************************/
        view.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(final View view, MotionEvent motionEvent)
            {
                // Request code 2; the result sets outputType and resets the output scale.
                if ((handleTouchHighlight(view,motionEvent)))
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Output_Type_UB);
                    intent.putExtra("SelectedItem",(int)outputType);
                    intent.putExtra("Header", "Output Type Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;/* Consume the touch event */
            }
        });

        return view;
    }
    /*****************************************************************************************************************
     * Event Handling
     /*****************************************************************************************************************/
    /*
      Handle updating from activities
      /---------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than OK, such as leaving the list with back, change nothing and skip the
        // refresh.
        super.onActivityResult(requestCode, resultCode, data);

        /* Check for an OK result */
        if (resultCode == Activity.RESULT_OK)
        {
            /* Get the selected item from the list intent */
            if (requestCode == 0)
            {
                // applyInputDefaults with true stores the widened limits first. The switch then
                // overwrites scaleLow and scaleHigh with the nominal range, so type 0 stores -210
                // and 760 after conversion, not the widened limits.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                applyInputDefaults(getView(), true);

                switch (inputType)
                {
                    case 0:
                        scaleLow = (float) -210.0;
                        scaleHigh = (float) 760.0;
                        break;
                    case 1:
                        scaleLow = (float) -200.0;
                        scaleHigh = (float) 1372.0;
                        break;
                    case 2:
                        scaleLow = (float) -260.0;
                        scaleHigh = (float) 400.0;
                        break;
                    case 3:
                        scaleLow = (float) -50.0;
                        scaleHigh = (float) 1768.0;
                        break;
                    case 4:
                        scaleLow = (float) -50.0;
                        scaleHigh = (float) 1768.0;
                        break;
                    case 5:
                        scaleLow = (float) -200.0;
                        scaleHigh = (float) 1000.0;
                        break;
                }
                // Types outside 0 to 5 keep the widened values that applyInputDefaults stored.
                if (inputType >= 0 && inputType <= 5)
                {
                    /* Convert to temperature unit */
                    scaleLow = (float) commands.convertTemperature(scaleLow, 0, tempUnit);
                    scaleHigh = (float) commands.convertTemperature(scaleHigh, 0, tempUnit);
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }
            if (requestCode == 1)
            {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2)
            {
                // Output types other than 0 and 1 leave the previous output scale in place.
                outputType = (byte) data.getIntExtra("ReturnSelected",0);

                switch (outputType)
                {
                    case 0:
                        scaleOutLow = (float) -5.0;
                        scaleOutHigh = (float) 5.0;
                        break;
                    case 1:
                        scaleOutLow = (float) 0.0;
                        scaleOutHigh = (float) 5.0;
                        break;
                }
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
            }
            if (requestCode == 3)
            {
                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 4)
            {
                // oldUnits is captured before tempUnit changes, so values still shown in the old
                // unit can be converted.
                short oldUnits = tempUnit;
                tempUnit = (short) data.getIntExtra("ReturnSelected",0);
                connection.deviceProperties.put("TEMPERATURE_UNIT",tempUnit);
                applyInputDefaults(this.getView(), true);
                /* Convert and save engineering values */
                inputZeroBox = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);

                setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
                deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);

                // The boxes still show text in the old unit, because populateViews has not run
                // yet. These converted values replace the widened limits that applyInputDefaults
                // just stored.
                double lowValue = commands.convertTemperature(readFloat(inputZeroBox), oldUnits, tempUnit);
                double highValue = commands.convertTemperature(readFloat(inputFullBox), oldUnits, tempUnit);
                double setpointValue = commands.convertTemperature(readFloat(setpointBox), oldUnits, tempUnit);

                // The deadband is a width, so it is only scaled, never offset: switching into unit
                // 1 multiplies by 9/5, and switching out of it multiplies by 5/9. A deadband of 10
                // becomes 18 going into unit 1. Choosing unit 1 again applies both factors and
                // returns 10. Changes between other units leave it unchanged.
                double deadbandValue = readFloat(deadbandBox);

                /* Compensate for Fahrenheit */
                if (tempUnit == 1)
                {
                    deadbandValue = (deadbandValue * 9 / 5);
                }
                /* Compensate for Celsius */
                if (oldUnits == 1)
                {
                    deadbandValue = (deadbandValue * 5 / 9);
                }

                scaleLow = (float) lowValue;
                scaleHigh = (float) highValue;

                setpoint = (float) setpointValue;
                deadband = (float) deadbandValue;

                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SETPOINT", setpoint);
                connection.deviceProperties.put("DEADBAND", deadband);

                /* The uBTA tab's setpoints and deadbands are held in the shown unit as well */
                for (String key : new String[] {"TA1_SETPOINT_LO", "TA1_SETPOINT_HI", "TA2_SETPOINT_LO", "TA2_SETPOINT_HI"})
                {
                    // Each TA key must already hold a Float. The cast unboxes it, so a missing key
                    // throws NullPointerException.
                    connection.deviceProperties.put(key, (float) commands.convertTemperature((float) connection.deviceProperties.get(key), oldUnits, tempUnit));
                }
                for (String key : new String[] {"TA1_DEADBAND_LO", "TA1_DEADBAND_HI", "TA2_DEADBAND_LO", "TA2_DEADBAND_HI"})
                {
                    // Same width scaling as the local deadband above, applied to each stored TA
                    // deadband.
                    double width = (float) connection.deviceProperties.get(key);
                    if (tempUnit == 1)
                    {
                        width = width * 9 / 5;
                    }
                    if (oldUnits == 1)
                    {
                        width = width * 5 / 9;
                    }
                    connection.deviceProperties.put(key, (float) width);
                }
            }
            // Runs for every OK result, so the labels and boxes show the new values in the current
            // unit.
            populateViews(getView());
        }
    }
    /**
     * Update controls and widgets on the selected fields
     * @param pageViews: parent view
     */
    public void populateViews(View pageViews)
    {
        // Each key must hold the boxed type of its cast, such as Byte for INPUT_TYPE and Short for
        // TEMPERATURE_UNIT. Another type throws ClassCastException, and a missing key throws
        // NullPointerException on unboxing. The handlers in this class store matching types.
        inputType = (byte)connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte)connection.deviceProperties.get("FILTER_LEVEL");
        alarmEnabled = (int)connection.deviceProperties.get("ALARM_ENABLE");
        alarmReversed = (int)connection.deviceProperties.get("ALARM_REVERSE");
        setpoint = (float)connection.deviceProperties.get("SETPOINT");
        deadband = (float)connection.deviceProperties.get("DEADBAND");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
        tempUnit = (short)connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        breakDirection = (short)connection.deviceProperties.get("BREAK_DIRECTION");
        Resources resources = getResources();
        /*
        * Input Type
         */
        if(connection.deviceProperties.get("FIRMWARE")!= null)
        {
            firmware = (String) connection.deviceProperties.get("FIRMWARE");
            if(firmware.equals("9300-267A"))
            {
                optionLabels  = resources.getStringArray(R.array.Input_Type_uB47_RevA);
            }
            else
            {
                optionLabels  = resources.getStringArray(R.array.Input_Type_uB47);
        }
        }
        else
        {
            optionLabels  = resources.getStringArray(R.array.Input_Type_uB47);
        }
        // inputType indexes the chosen array directly, so it must be below that array's length.
        TextView textBox = (TextView) pageViews.findViewById(R.id.Input_Type_TextView);
        textBox.setText(optionLabels[inputType]);
        /*
         * Alarm Enable
         */
        Switch mSwitch = (Switch) pageViews.findViewById(R.id.Alarm_Enable);
        if (alarmEnabled == 1)
        {
            mSwitch.setChecked(true);
        }
        else
        {
            mSwitch.setChecked(false);
        }
        /*
         * Alarm Reverse
         */
        mSwitch = (Switch) pageViews.findViewById(R.id.Alarm_Break);
        if (alarmReversed == 1)
        {
            mSwitch.setChecked(true);
        }
        else
        {
            mSwitch.setChecked(false);
        }
        /*
        * Output Range
         */
        optionLabels  = resources.getStringArray(R.array.Output_Type_UB);
        textBox = (TextView) pageViews.findViewById(R.id.Output_Range_TextView);
        // outputType, breakDirection and tempUnit index their arrays the same way, with the same
        // bound.
        textBox.setText(optionLabels[outputType]);
        /*
        * Break Direction
         */
        optionLabels = resources.getStringArray(R.array.Output_Break_uB37);
        textBox = (TextView) pageViews.findViewById(R.id.Output_Break_TextView);
        textBox.setText(optionLabels[breakDirection]);
        /*
        * Temperature Unit
         */
        optionLabels = resources.getStringArray(R.array.Temp_Units_uB34);
        textBox = (TextView) pageViews.findViewById(R.id.Temp_Units_TextView);
        textBox.setText(optionLabels[tempUnit]);

        /*
         *  Temperature Unit Labels
         */
        optionLabels = resources.getStringArray(R.array.Poll_Units_uB34);
        // The loop sets the same unit label on both input range boxes.
        for(int i = 0; i < 2; i++)
        {
            if(i == 0)
            {
                textBox = (TextView) pageViews.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else
            {
                textBox = (TextView) pageViews.findViewById(R.id.Input_Full_Unit_Label);
            }
            textBox.setText(optionLabels[tempUnit]);
        }
        // The output unit labels always take the first entry of this array, whatever outputType
        // is.
        optionLabels = resources.getStringArray(R.array.Poll_Units_uB31);
        textBox = (TextView) pageViews.findViewById(R.id.Output_Full_Unit_Label);
        textBox.setText(optionLabels[0]);

        textBox = (TextView) pageViews.findViewById(R.id.Output_Zero_Unit_Label);
        textBox.setText(optionLabels[0]);
        /*
        * Output Labels
         */
        textBox = (TextView) pageViews.findViewById(R.id.Output_Zero_Label);
        textBox.setText(" V");
        textBox = (TextView) pageViews.findViewById(R.id.Output_Full_Label);
        textBox.setText(" V");

        /* Input Range Labels */
        String toChange = String.format(Locale.getDefault(), "%.3f", scaleLow);
        // Numbers are shown with three decimals in the default locale. readFloat accepts the comma
        // that some locales produce here.
        inputZeroBox = (EditText) pageViews.findViewById(R.id.Input_Zero_Label);
        inputZeroBox.setText("" + toChange);

        toChange = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullBox = (EditText) pageViews.findViewById(R.id.Input_Full_Label);
        inputFullBox.setText("" + toChange);
        /* Output Range Labels */

        toChange = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroBox = (EditText) pageViews.findViewById(R.id.Output_Zero_Label);
        outputZeroBox.setText("" + toChange);

        toChange = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullBox = (EditText) pageViews.findViewById(R.id.Output_Full_Label);
        outputFullBox.setText("" + toChange);
        /* Setpoint */
        toChange = String.format(Locale.getDefault(), "%.3f", setpoint);
        setpointBox = (EditText) pageViews.findViewById(R.id.Setpoint_EditBox);
        setpointBox.setText("" + toChange);
        /* Deadband */
        toChange = String.format(Locale.getDefault(), "%.3f", deadband);
        deadbandBox = (EditText) pageViews.findViewById(R.id.Deadband_EditBox);
        deadbandBox.setText("" + toChange);

        optionLabels = resources.getStringArray(R.array.Poll_Units_uB34);
        // The setpoint and deadband labels use the same unit as the input range.
        textBox = (TextView) pageViews.findViewById(R.id.Setpoint_Unit_Label);
        textBox.setText(optionLabels[tempUnit]);

        optionLabels = resources.getStringArray(R.array.Poll_Units_uB34);
        textBox = (TextView) pageViews.findViewById(R.id.Deadband_Unit_Label);
        textBox.setText(optionLabels[tempUnit]);

        // With %s, a null tag name is shown as the text null.
        toChange = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox = (EditText) pageViews.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + toChange);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Hides the soft keyboard, if shown, for the window holding this fragment's view.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    /**
     * Clears the edit focus when the fragment is no longer visible
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // When the fragment is resumed and stops being visible, edits are committed through the
        // focus listeners, with updatingFromDevice left false.
        if (isResumed() && !visible)
        {
            clearEditFocus(false);
        }
    }
    /*****************************************************************************************************************
     * General
     /*****************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this instance and its fields across activity recreation.
        // onCreateView still runs again and inflates a new view.
        setRetainInstance(true);

        connection = (ConnectionManager) getActivity().getApplication();

        // Only the first creation since the application started loads defaults and requests the
        // device configuration. After that, the INITIALIZED flag in the shared map skips this
        // step.
        if (!isConfigInitialized())
        {
            commands.loadDefaults();
            commands.requestConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    /*****************************************************************************************************************
     * Life Cycle Handling
     /*****************************************************************************************************************/
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        // Without a device name there is nothing to show, so the screen navigates up to its
        // parent.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // The receiver is registered only while resumed, so replies that arrive while paused
            // are not delivered here.
            getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            // updatingFromDevice is raised around the refresh. applyInputDefaults with false
            // rebinds the limits without touching the stored scale.
            updatingFromDevice = true;
            populateViews(getView());
            applyInputDefaults(getView(), false);
            updatingFromDevice = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        // Unregistering pairs with onResume, so a second pause or a skipped registration does
        // nothing.
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }
    /* Helper functions */
    /*****************************************************************************************************************
     * Helpers
     /*****************************************************************************************************************/
    /*
    Handle button input
    /-----------------------------------------------------------------------------------------------------------------*/
    private boolean handleTouchHighlight(final View view, MotionEvent motionEvent)
    {
        // Commits any edit on every touch event before the button decides. The button shows the
        // highlight on down, drops it on a move outside, and counts as pressed only when the lift
        // lands inside its own bounds.
        clearEditFocus(true);
        boolean isButtonPressed = false;
        /* Check whether the button was pressed */
        int action = motionEvent.getActionMasked();
        // The bounds are in parent coordinates, so the touch point, which is local to the view, is
        // shifted by the view's left and top before each test.
        Rect outRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF); // highlight color;
                break;
            case MotionEvent.ACTION_MOVE:
                /* Leaving the view area, cancel button */
                if (!outRect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY()))
                {
                    view.setBackgroundColor(0xffffffff); // reverse un-pressed color;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xffffffff); // reverse un-pressed color;

                // A lift outside the bounds returns false, so dragging off the button cancels it.
                isButtonPressed = outRect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xffffffff); // reverse un-pressed color;
                break;
        }
        return isButtonPressed;
    }
    /**
     * Send status to the main activity.
     */
    private void sendStatus(String status)
    {
        // Broadcasts a STATUS intent carrying the text. getActivity must be non-null here, which
        // is why the timeout checks isAdded first.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }
}

/*
 * Edits a two-channel device configuration on screen. Values live in the application's shared
 * deviceProperties map; the fragment copies them into its byte and float fields, shows them as
 * option labels and scale fields, and writes edits back to the map before asking the static
 * ChannelConfig to send them. Each option button starts ActivityCustomList for a result with its
 * own request code. onActivityResult then applies the chosen index, resets the matching default
 * scale, keeps each channel's current and voltage outputs exclusive, refreshes the views and sends
 * the settings. Scale fields are checked on focus loss by listeners that updateScaleRanges
 * installs from the current types, and the static restoringState and paused flags decide whether a
 * focus loss also sends settings or redraws the views.
 */
package com.galtatec.calibration23;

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

/**
 * Apart from the two static flags, state does not outlive a refresh. refreshViews reloads every
 * byte and float field from connectionManager.deviceProperties, so a value set only in a field and
 * never put into the map is lost on the next refresh.
 */
public class DT336ConfigFragment extends Fragment {

    //Initialize global device configurator
    private static final ChannelConfig deviceConfigurator = new ChannelConfig();

    //Connection manager. This object holds all of the global application
    //variables
    private ConnectionManager connectionManager;
    /**
     * Option indexes chosen from the lists and stored boxed as Byte in deviceProperties. opMode 0
     * shows separate channel 2 input settings, 1 hides every channel 2 control, and 2 gives
     * channel 2 the input range and scale of channel 1.
     */
    private byte opMode, inputType, inputType2;
    private byte filterLevel, filterLevel2;
    /**
     * Output range indexes per channel. iOut index 0 and vOut index 4 both map to a 0 to 0 range,
     * and onActivityResult forces one of these off values whenever the other output is turned on.
     */
    private byte iOutTypeCh1, vOutTypeCh1, iOutTypeCh2, vOutTypeCh2;
    /**
     * Input scale endpoints, stored boxed as Float under SCALE_LOW and SCALE_HIGH and their
     * channel 2 keys.
     */
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    /**
     * Endpoints of whichever output type is active. refreshViews and saveScaleSettings map them to
     * the SCALE_IOUT or SCALE_VOUT keys by testing whether the current output index is above zero.
     */
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    /**
     * These references are reassigned from findViewById by each method that uses them, so they
     * point into the view that method is working on.
     */
    private EditText inputZeroLabel, inputFullLabel;
    private EditText inputZeroLabel2, inputFullLabel2;
    private EditText outputZeroLabel, outputFullLabel;
    private EditText outputZeroLabel2, outputFullLabel2;
    /**
     * Scratch holder reused for each string array in refreshViews; after a refresh it holds only
     * the last array loaded.
     */
    private String[] optionLabels; //Custom dropdown list options
    /**
     * Static, so it is shared by every instance. It is true between onPause and onResume and stops
     * focus listeners from redrawing the views.
     */
    private static boolean paused = false;
    /**
     * While true, focus listeners still save scale text into the map but do not send settings to
     * the device.
     */
    private static boolean restoringState = false;

    /**
     * The framework recreates fragments through this no-argument constructor; all setup happens in
     * onCreate and onCreateView instead.
     */
    public DT336ConfigFragment() {
        //Required empty constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the fragment for options menu callbacks from its activity.
        setHasOptionsMenu(true);

        //Get an instance of the connection manager. The connection is shared
        //between the activity and all the fragments.
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // INITIALIZED is a flag in the application-wide map. The hardware configuration is
        // therefore loaded only by the first instance created while that key stays set, and later
        // instances and recreations reuse the values already in the map.
        if (!isInitialized()) {
            //Read the hardware configuration
            deviceConfigurator.loadSettings();
            // Any non-null value marks initialization, since isInitialized only checks for null.
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }

    }

    /**
     * Uses the window token of the view from getView() to keep the soft keyboard closed on arrival.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Prevent the soft keyboard from automatically appearing by
        //hiding the soft input window.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated root.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a pager hides this page while it is resumed, focus is cleared with restoring false,
        // so a focused field's listener saves and sends the edit before the page leaves view. The
        // isResumed check matters because this hint can arrive before the view exists, and
        // clearAllFocus dereferences getView().
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }

    }

    @Override
    public void onResume() {
        // The braces after super.onResume() form a plain block; they do not change the order of
        // the steps inside.
        super.onResume(); {

            // Re-enables view redraws by focus listeners, which onPause turned off.
            paused = false;

            // DEVICE_NAME is the guard checked before every refresh in this class. Without it the
            // screen returns to its parent activity instead of reading the map.
            if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {

                NavUtils.navigateUpFromSameTask(getActivity());

            } else {

                // Set around the refresh so that a focus loss caused by rebuilding views, such as
                // a focused field being hidden, saves text but does not send settings to the
                // device.
                restoringState = true;

                // refreshViews runs before updateScaleRanges because the ranges are chosen from
                // the type fields that refreshViews reloads.
                refreshViews(getView());

                updateScaleRanges(getView());

                restoringState = false;
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Checked by the focus listeners, which skip refreshViews and updateScaleRanges until
        // onResume clears it.
        paused = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_dt336_config, container, false);

        // root is passed explicitly because getView() returns null until onCreateView returns.
        // Without a device name the fields keep their defaults, and onResume then navigates away.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(root);

            updateScaleRanges(root);
        }

        //Handle presses on the buttons

        root.findViewById(R.id.OpMode_Button).setOnTouchListener(new View.OnTouchListener() {
            // Each button uses the same pattern. highlightOnTouch handles colors and returns true
            // only for a finger lifted inside the button, and only then is the option list opened.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Operating mode custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    // ActivityCustomList receives the string array to show, the current index to
                    // mark as selected and a header; the choice comes back through
                    // onActivityResult.
                    activityCustomList.putExtra("StringListId",
                            R.array.OpMode_DT);
                    activityCustomList.putExtra("SelectedItem", (int)opMode);
                    activityCustomList.putExtra("Header", "Input Type Options");
                    // onActivityResult matches request code 8 to opMode. Each option button here
                    // uses its own code, and together they cover 0 to 8.
                    startActivityForResult(activityCustomList,8);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Returning true for every action, including ACTION_DOWN, keeps the MOVE and UP
                // events of the gesture coming to this listener, and highlightOnTouch needs them.
                return true;

            }
        } );

        // Channel 1 input type button. Its result also resets channel 1's input scale to that
        // type's default range.
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(
                new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Input Types custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.Input_Type_TTx38);
                    activityCustomList.putExtra("SelectedItem", (int)inputType);
                    activityCustomList.putExtra("Header", "Input Type Options");
                    // Code 0 updates inputType in onActivityResult.
                    startActivityForResult(activityCustomList,0);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.Input_Filter_Button).setOnTouchListener(
        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Filter custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.Input_Filt_SP23x);
                    activityCustomList.putExtra("SelectedItem",
                            (int) filterLevel);
                    activityCustomList.putExtra("Header", "Filter Options");
                    // Code 1 updates filterLevel only; no scale or range changes follow.
                    startActivityForResult(activityCustomList,1);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        // Channel 2 input type button. refreshViews shows it only in opMode 0.
        root.findViewById(R.id.Input2_Type_Button).setOnTouchListener(
        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Input Types custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.Input_Type_TTx38);
                    activityCustomList.putExtra("SelectedItem", (int)inputType2);
                    activityCustomList.putExtra("Header", "Input Type Options");
                    // Code 2 updates inputType2 and resets channel 2's input scale.
                    startActivityForResult(activityCustomList,2);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.Input2_Filter_Button).setOnTouchListener(
        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Filter custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.Input_Filt_SP23x);
                    activityCustomList.putExtra("SelectedItem",
                            (int) filterLevel2);
                    activityCustomList.putExtra("Header", "Filter Options");
                    // Code 3 updates filterLevel2 only.
                    startActivityForResult(activityCustomList,3);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(

        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Current output range custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.uBSP_IOUT_Options);
                    activityCustomList.putExtra("SelectedItem",
                            (int) iOutTypeCh1);
                    activityCustomList.putExtra("Header",
                            "Current Output Range Options");
                    // Code 4 sets channel 1 current output. Choosing a non-zero index turns
                    // channel 1 voltage output off.
                    startActivityForResult(activityCustomList,4);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(

        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Voltage output range custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.uBSP_VOUT_Options);
                    activityCustomList.putExtra("SelectedItem",
                            (int) vOutTypeCh1);
                    activityCustomList.putExtra("Header",
                            "Voltage Output Range Options");
                    // Code 5 sets channel 1 voltage output. Choosing any index but 4 turns channel
                    // 1 current output off.
                    startActivityForResult(activityCustomList,5);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(

        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Current output range custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.uBSP_IOUT_Options);
                    activityCustomList.putExtra("SelectedItem",
                            (int) iOutTypeCh2);
                    activityCustomList.putExtra("Header",
                            "Current Output Range Options");
                    // Code 6 is the channel 2 counterpart of code 4.
                    startActivityForResult(activityCustomList,6);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(

        new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Highlight the button while the user presses it
                if( highlightOnTouch(v, event) ) {

                    //Perform the click on the view
                    v.performClick();

                    //Start new activity (Voltage output range custom list)
                    Intent activityCustomList =
                            new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);

                    activityCustomList.putExtra("StringListId",
                            R.array.uBSP_VOUT_Options);
                    activityCustomList.putExtra("SelectedItem",
                            (int) vOutTypeCh2);
                    activityCustomList.putExtra("Header",
                            "Voltage Output Range Options");
                    // Code 7 is the channel 2 counterpart of code 5.
                    startActivityForResult(activityCustomList,7);

                    //Add a screen sliding effect when going to the options list
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }
        }
        );

        root.findViewById(R.id.Read_Config).setOnClickListener(

        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Read the hardware configuration
                deviceConfigurator.loadSettings();
                // refreshViews reads deviceProperties again after the load, and updateScaleRanges
                // then rebuilds the validators to match the reloaded types.
                refreshViews(root);
                updateScaleRanges(root);

                sendStatus(getResources().getString(R.string.Read_Success));
            }
        }
        );

        root.findViewById(R.id.Write_Config).setOnClickListener(

        new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Clear focus to update available EditTexts
                clearAllFocus(true);

                //Write the hardware configuration
                if (deviceConfigurator.sendSettings()) {
                    // The status string shown depends only on the boolean returned by
                    // sendSettings.
                    sendStatus(getResources().getString(R.string.Config_Success));
                } else {
                    sendStatus(getResources().getString(R.string.Config_Fail));
                }

            }
        }
        );

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Call the super class (which is required)
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. A cancelled list leaves every setting untouched and sends
        // nothing.
        if (resultCode == -1) {

            // Each request code has its own if rather than an else-if; only one code arrives per
            // call, so at most one block runs.
            if (requestCode == 8) {
                // A missing ReturnSelected extra gives index 0. The int is narrowed to byte, so
                // list indexes must stay below 128.
                opMode = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE", opMode);

                // In opMode 2 channel 2 takes channel 1's input scale. Any other mode resets
                // channel 2 to the default range of inputType2; for example, inputType2 3 gives 0
                // to 75. An inputType2 outside 0 to 5 matches no case, so scaleLow2 and scaleHigh2
                // keep their values and are written as they are.
                if (opMode == 2) {
                    // These map writes are what last, because refreshViews at the end reloads
                    // every field from the map.
                    connectionManager.deviceProperties.put("SCALE_LOW2",
                            scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",
                            scaleHigh);
                } else {
                    switch (inputType2) {
                        case 0:
                            scaleLow2 = -150.0f;
                            scaleHigh2 = 150.0f;
                            break;
                        case 1:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 150.0f;
                            break;
                        case 2:
                            scaleLow2 = -75.0f;
                            scaleHigh2 = 75.0f;
                            break;
                        case 3:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 75.0f;
                            break;
                        case 4:
                            scaleLow2 = -15.0f;
                            scaleHigh2 = 15.0f;
                            break;
                        case 5:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 15.0f;
                            break;
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2",
                            scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",
                            scaleHigh2);
                }
            }

            if (requestCode == 0) {
                inputType = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // updateScaleRanges reads the inputType just assigned, so the validators change
                // before the scale values are reset below.
                updateScaleRanges(getView());

                //Default to input range
                switch (inputType) {

                    case 0:
                        scaleLow = -150.0f;
                        scaleHigh = 150.0f;
                        break;
                    case 1:
                        scaleLow = 0.0f;
                        scaleHigh = 150.0f;
                        break;
                    case 2:
                        scaleLow = -75.0f;
                        scaleHigh = 75.0f;
                        break;
                    case 3:
                        scaleLow = 0.0f;
                        scaleHigh = 75.0f;
                        break;
                    case 4:
                        scaleLow = -15.0f;
                        scaleHigh = 15.0f;
                        break;
                    case 5:
                        scaleLow = 0.0f;
                        scaleHigh = 15.0f;
                }

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);

                // Keeps channel 2 equal to channel 1 while opMode is 2, as the opMode branch does.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2",
                            scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2",
                            scaleHigh);
                }
            }
            if (requestCode == 1) {
                // Only the filter index changes; the validators and scales stay as they are.
                filterLevel = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL",
                        filterLevel);
            }
            if (requestCode == 2) {
                inputType2 = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2",
                        inputType2);

                // Validators for channel 2 follow the new inputType2 unless opMode 2 ties them to
                // channel 1.
                updateScaleRanges(getView());

                //Default to input range
                switch (inputType2) {

                    case 0:
                        scaleLow2 = -150.0f;
                        scaleHigh2 = 150.0f;
                        break;
                    case 1:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 150.0f;
                        break;
                    case 2:
                        scaleLow2 = -75.0f;
                        scaleHigh2 = 75.0f;
                        break;
                    case 3:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 75.0f;
                        break;
                    case 4:
                        scaleLow2 = -15.0f;
                        scaleHigh2 = 15.0f;
                        break;
                    case 5:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 15.0f;
                }

                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 3) {
                filterLevel2 = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2",
                        filterLevel2);
            }

            if (requestCode == 4) {
                iOutTypeCh1 = (byte)data.getIntExtra("ReturnSelected", 0);

                //Default to output range
                switch (iOutTypeCh1) {

                    case 0:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 0.0f;
                        break;
                    case 1:
                        scaleOutLow = 4.0f;
                        scaleOutHigh = 20.0f;
                        break;
                    case 2:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 20.0f;
                        break;

                }

                //If current output is on then turn voltage output Ch1 off
                if (iOutTypeCh1 != 0) {
                    // 4 is the voltage off index, whose range in the code 5 branch is 0 to 0.
                    // Choosing a current range therefore turns channel 1 voltage output off and
                    // zeroes its stored range, so the two outputs are not both on after this
                    // branch.
                    vOutTypeCh1 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1",
                            vOutTypeCh1);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW",
                            0.0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",
                            0.0f);
                }

                // Written after the exclusion step, so the refresh below finds the new index
                // together with the current-range keys.
                connectionManager.deviceProperties.put("IOUT_TYPE_CH1",
                    iOutTypeCh1);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW",
                    scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",
                    scaleOutHigh);

                // Output validators switch between current and voltage bounds according to the new
                // indexes.
                updateScaleRanges(getView());
            }
            if (requestCode == 5) {
                vOutTypeCh1 = (byte)data.getIntExtra("ReturnSelected", 0);

                //Default to output range
                switch (vOutTypeCh1) {

                    case 0:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 5.0f;
                        break;
                    case 1:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 10.0f;
                        break;
                    case 2:
                        scaleOutLow = -5.0f;
                        scaleOutHigh = 5.0f;
                        break;
                    case 3:
                        scaleOutLow = -10.0f;
                        scaleOutHigh = 10.0f;
                        break;
                    case 4:
                        scaleOutLow = 0.0f;
                        scaleOutHigh = 0.0f;
                        break;

                }

                //If VOUT ON then set IOUT Ch1 OFF
                if (vOutTypeCh1 != 4) {
                    iOutTypeCh1 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1",
                            iOutTypeCh1);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW",
                            0.0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",
                            0.0f);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH1",
                    vOutTypeCh1);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW",
                    scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",
                    scaleOutHigh);

                updateScaleRanges(getView());

            }

            if (requestCode == 6) {
                iOutTypeCh2 = (byte)data.getIntExtra("ReturnSelected", 0);

                //Default to output range
                switch (iOutTypeCh2) {

                    case 0:
                        scaleOutLow2 = 0.0f;
                        scaleOutHigh2 = 0.0f;
                        break;
                    case 1:
                        scaleOutLow2 = 4.0f;
                        scaleOutHigh2 = 20.0f;
                        break;
                    case 2:
                        scaleOutLow2 = 0.0f;
                        scaleOutHigh2 = 20.0f;
                        break;

                }

                // Channel 2 keeps the same exclusion rule: turning current on sets voltage to its
                // off index 4.
                if (iOutTypeCh2 != 0) {
                    vOutTypeCh2 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2",
                            vOutTypeCh2);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",
                            0.0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",
                            0.0f);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH2",
                    iOutTypeCh2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",
                    scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",
                    scaleOutHigh2);

                updateScaleRanges(getView());
            }

            if (requestCode == 7) {
                vOutTypeCh2 = (byte)data.getIntExtra("ReturnSelected", 0);

                //Default to output range
                switch (vOutTypeCh2) {

                    case 0:
                        scaleOutLow2 = 0.0f;
                        scaleOutHigh2 = 5.0f;
                        break;
                    case 1:
                        scaleOutLow2 = 0.0f;
                        scaleOutHigh2 = 10.0f;
                        break;
                    case 2:
                        scaleOutLow2 = -5.0f;
                        scaleOutHigh2 = 5.0f;
                        break;
                    case 3:
                        scaleOutLow2 = -10.0f;
                        scaleOutHigh2 = 10.0f;
                        break;
                    case 4:
                        scaleOutLow2 = 0.0f;
                        scaleOutHigh2 = 0.0f;
                        break;

                }

                // Turning channel 2 voltage on sets its current output to off index 0.
                if (vOutTypeCh2 != 4) {
                    iOutTypeCh2 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2",
                            iOutTypeCh2);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2",
                            0.0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2",
                            0.0f);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH2",
                    vOutTypeCh2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",
                    scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",
                    scaleOutHigh2);

                updateScaleRanges(getView());

            }

            // Reloads every field and label from the map that the branch above updated.
            refreshViews(getView());

            //Set configuration to match input fields instantly
            if (deviceConfigurator.sendSettings()) {
                sendStatus(getResources().getString(R.string.Config_Success));
            } else {
                sendStatus(getResources().getString(R.string.Config_Fail));
            }

        }
    }

    /**
     * Calling clearFocus on a focused EditText fires its focus listener with hasFocus false before
     * clearFocus returns. The validator from addRangeValidator therefore clamps, saves and
     * possibly sends inside this method, and restoring decides whether it may send. Fields without
     * focus are unaffected.
     */
    private void clearAllFocus(boolean restoring) {

        //Get references to each of the scale fields
        inputZeroLabel = (EditText)getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText)getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText)getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText)getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText)getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText)getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText)getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText)getView().findViewById(R.id.Output_Full_Label2);

        //While set, the focus listeners do not write the configuration
        restoringState = restoring;

        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();

        // Reset every time, so a focus loss made later by the user sends settings again.
        restoringState = false;

    }

    /**
     * Returns true only for an ACTION_UP that lands inside the view's bounds; every other action
     * returns false and only changes the background color.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {

        boolean performClick = false;

        //Get the masked action from the touch event
        int action = event.getActionMasked();

        // Runs on every touch event, so tapping an option button commits any focused scale field
        // without sending it before the list opens.
        clearAllFocus(true);

        //Construct a rect of the bounds of the view.  This is
        //used to determine if the up coordinate is still within the view.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        //Change background color based on user touch
        switch (action) {
            case (MotionEvent.ACTION_MOVE):
                // Sliding out of the bounds removes the highlight. Sliding back in does not
                // restore it, but a later up inside still counts as a click.
                if (!rect.contains(v.getLeft()+ (int) event.getX(),
                                v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case (MotionEvent.ACTION_CANCEL)   :
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case (MotionEvent.ACTION_UP)       :
                // The highlight is cleared first; a click is reported only if the finger lifted
                // inside.
                v.setBackgroundColor(0xFFFFFFFF);
                if (rect.contains(v.getLeft() + (int) event.getX(),
                v.getTop() + (int) event.getY())) {
                    performClick = true;
                } else {
                    performClick = false;
                }
                break;
            // Both the first and any additional finger press show the pressed color.
            case (MotionEvent.ACTION_DOWN)     :
            case (MotionEvent.ACTION_POINTER_DOWN) :
                v.setBackgroundColor(0xFF33CCFF);
                break;
            // Lifting a second finger restores white; only the final up reports a click.
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(0xFFFFFFFF);
                performClick = false;
                break;
        }

        return performClick;
    }

    /**
     * A view holds one focus change listener, so each call replaces the previous validator for
     * that field. The bounds captured here stay fixed until updateScaleRanges installs new ones.
     */
    private void addRangeValidator(final EditText editText,
                                   final float minimumValue,
                                   final float maximumValue) {
        //Configure validation tool which gates the input as required
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusedView, boolean hasFocus) {

                float low = minimumValue;
                float high = maximumValue;

                if( !hasFocus ) {
                    // Blank or non-numeric text parses as 0 and is then clamped like any other
                    // value; with current bounds of 2.4 to 21.6, an empty field becomes 2.4.
                    float value = parseFloatText(editText);

                    // Bring value within min to max range
                    if (value < low){
                        // Float.toString writes the bound without the two-decimal format; the
                        // refresh below rewrites it as %.2f unless the fragment is paused.
                        editText.setText(Float.toString(low));
                    }
                    if (value > high){
                        editText.setText(Float.toString(high));
                    }

                    // Reads all eight scale fields back from their text, not just this one, so the
                    // clamped text is what gets stored.
                    saveScaleSettings();

                    // Settings are sent only when restoringState is false, a device is named and
                    // DEMO_MODE is absent; any non-null DEMO_MODE value counts as demo mode.
                    if (!restoringState) {

                        if (connectionManager.deviceProperties.
                                get("DEVICE_NAME") != null &&
                                connectionManager.deviceProperties.
                                        get("DEMO_MODE") == null) {
                            if (deviceConfigurator.sendSettings()) {
                                sendStatus(getResources().getString(
                                        R.string.Config_Success));
                            } else {
                                sendStatus(getResources().getString(
                                        R.string.Config_Fail));
                            }
                        }
                    }

                    // A redraw also re-installs validators from the current types; it is skipped
                    // between onPause and onResume.
                    if (!paused) {
                        refreshViews(getView());
                        updateScaleRanges(getView());
                    }

                }

            }
        });
    }

    /**
     * Each field's bounds are its type's nominal range widened by 10 percent of the span at each
     * end. For inputType 1 (0 to 150) the span is 150 and the stretch 15, so both channel 1 input
     * fields accept -15 to 165.
     */
    private void updateScaleRanges(View myRoot) {

        // If inputType is outside 0 to 5, low and high stay 0 and the stretch is 0, giving a 0 to
        // 0 range.
        float low = 0, high = 0;

        //Configure data scaling
        switch (inputType) {

            case 0:
                low = -150.0f;
                high = 150.0f;
                break;
            case 1:
                low = 0.0f;
                high = 150.0f;
                break;
            case 2:
                low = -75.0f;
                high = 75.0f;
                break;
            case 3:
                low = 0.0f;
                high = 75.0f;
                break;
            case 4:
                low = -15.0f;
                high = 15.0f;
                break;
            case 5:
                low = 0.0f;
                high = 15.0f;
                break;
        }

        float stretch = (.10f * (high - low));
        float low1 = low - stretch;
        float high1 = high + stretch;

        addRangeValidator((EditText) myRoot.findViewById(
                R.id.Input_Zero_Label), low1, high1);
        addRangeValidator((EditText) myRoot.findViewById(
                R.id.Input_Full_Label), low1, high1);

        // In opMode 2 channel 2 shares channel 1's input bounds, matching how onActivityResult
        // copies channel 1's scale to channel 2.
        if (opMode == 2) {
            addRangeValidator((EditText)myRoot.findViewById(
                    R.id.Input_Zero_Label2), low1, high1);
            addRangeValidator((EditText)myRoot.findViewById(
                    R.id.Input_Full_Label2), low1, high1);
        } else {

            switch (inputType2) {
                case 0:
                    low = -150.0f;
                    high = 150.0f;
                    break;
                case 1:
                    low = 0.0f;
                    high = 150.0f;
                    break;
                case 2:
                    low = -75.0f;
                    high = 75.0f;
                    break;
                case 3:
                    low = 0.0f;
                    high = 75.0f;
                    break;
                case 4:
                    low = -15.0f;
                    high = 15.0f;
                    break;
                case 5:
                    low = 0.0f;
                    high = 15.0f;
                    break;
                default:
                    //Unknown type keeps the current range
                    low = low1;
                    high = high1;
                    break;
            }

            stretch = (.10f * (high - low));
            low1 = low - stretch;
            high1 = high + stretch;

            addRangeValidator((EditText) myRoot.findViewById(
                    R.id.Input_Zero_Label2),low1, high1);
            addRangeValidator((EditText) myRoot.findViewById(
                    R.id.Input_Full_Label2), low1, high1);
        }

        //Current output is used when its type is above zero
        if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4)) {
            // The condition above is true exactly when iOutTypeCh1 is above zero. Current index 1
            // gives 4 to 20, with a span of 16 and a stretch of 1.6, so the fields accept 2.4 to
            // 21.6.
            switch (iOutTypeCh1) {
                case 1:
                    low = 4.0f;
                    high = 20.0f;
                    break;
                case 2:
                    low = 0.0f;
                    high = 20.0f;
                    break;
                default:
                    low = low1;
                    high = high1;
                    break;
            }
        } else {
            // Voltage index 2 gives -5 to 5, with a span of 10 and a stretch of 1, so the fields
            // accept -6 to 6. Index 4, the off state, takes the default branch, which starts from
            // the last stretched bounds.
            switch (vOutTypeCh1) {
                case 0:
                    low = 0.0f;
                    high = 5.0f;
                    break;
                case 1:
                    low = 0.0f;
                    high = 10.0f;
                    break;
                case 2:
                    low = -5.0f;
                    high = 5.0f;
                    break;
                case 3:
                    low = -10.0f;
                    high = 10.0f;
                    break;
                default:
                    low = low1;
                    high = high1;
                    break;
            }
        }

        stretch = (.10f * (high - low));
        low1 = low - stretch;
        high1 = high + stretch;

        addRangeValidator((EditText)myRoot.findViewById(
                R.id.Output_Zero_Label),low1, high1);
        addRangeValidator((EditText)myRoot.findViewById(
                R.id.Output_Full_Label),low1, high1);

        // Channel 2 output repeats the channel 1 choice with its own indexes and places its bounds
        // in low3 and high3.
        if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4)) {
            switch (iOutTypeCh2) {
                case 1:
                    low = 4.0f;
                    high = 20.0f;
                    break;
                case 2:
                    low = 0.0f;
                    high = 20.0f;
                    break;
                default:
                    low = low1;
                    high = high1;
                    break;
            }
        } else {
            switch (vOutTypeCh2) {
                case 0:
                    low = 0.0f;
                    high = 5.0f;
                    break;
                case 1:
                    low = 0.0f;
                    high = 10.0f;
                    break;
                case 2:
                    low = -5.0f;
                    high = 5.0f;
                    break;
                case 3:
                    low = -10.0f;
                    high = 10.0f;
                    break;
                default:
                    low = low1;
                    high = high1;
                    break;
            }
        }

        stretch = (.10f * (high - low));
        float low3 = low - stretch;
        float high3 = high + stretch;

        addRangeValidator((EditText) myRoot.findViewById(
            R.id.Output_Zero_Label2), low3, high3);
        addRangeValidator((EditText) myRoot.findViewById(
            R.id.Output_Full_Label2), low3, high3);

    }

    /**
     * Every key unboxed below must hold a Byte or a Float. A missing key throws
     * NullPointerException on unboxing, and a value of another type throws ClassCastException. The
     * puts in this class store byte and float values, which autobox to exactly these types.
     */
    private void refreshViews(View myRoot) {

        //Get data from the device properties
        opMode = (Byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connectionManager.deviceProperties.
                get("FILTER_LEVEL");
        inputType2 = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (Byte) connectionManager.deviceProperties.
                get("FILTER_LEVEL2");
        iOutTypeCh1 = (Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutTypeCh1 = (Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutTypeCh2 = (Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutTypeCh2 = (Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        scaleLow = (Float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (Float)connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (Float)connectionManager.deviceProperties.get("SCALE_HIGH2");

        //Set label visibility
        RelativeLayout input2TypeButton =
                (RelativeLayout) myRoot.findViewById(R.id.Input2_Type_Button);
        View thickLine1 = (View) myRoot.findViewById(R.id.ThickLine1);
        // Channel 2 input type and filter are separate settings only in opMode 0; in modes 1 and 2
        // these rows are hidden.
        if (opMode != 0) {
            input2TypeButton.setVisibility(View.GONE);
            thickLine1.setVisibility(View.GONE);
        } else {
            input2TypeButton.setVisibility(View.VISIBLE);
            thickLine1.setVisibility(View.VISIBLE);
        }
        View ThickLine2 = (View) myRoot.findViewById(R.id.ThickLine2);
        // ThickLine2 and every channel 2 output control disappear only in opMode 1.
        if (opMode != 1) {
            ThickLine2.setVisibility(View.VISIBLE);
        } else {
            ThickLine2.setVisibility(View.GONE);
        }
        RelativeLayout input2FilterButton =
                (RelativeLayout) myRoot.findViewById(R.id.Input2_Filter_Button);
        if (opMode != 0) {
            input2FilterButton.setVisibility(View.GONE);
        } else {
            input2FilterButton.setVisibility(View.VISIBLE);
        }
        RelativeLayout iOUT2_RangeButton =
                (RelativeLayout) myRoot.findViewById(R.id.iOUT2_Range_Button);
        if (opMode == 1) {
            iOUT2_RangeButton.setVisibility(View.GONE);
        } else {
            iOUT2_RangeButton.setVisibility(View.VISIBLE);
        }
        RelativeLayout vOUT2_RangeButton =
                (RelativeLayout) myRoot.findViewById(R.id.vOUT2_Range_Button);
        if (opMode == 1) {
            vOUT2_RangeButton.setVisibility(View.GONE);
        } else {
            vOUT2_RangeButton.setVisibility(View.VISIBLE);
        }

        // Chooses which stored output range to show: the current keys when iOutTypeCh1 is above
        // zero, otherwise the voltage keys. saveScaleSettings uses the same test to store them.
        if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4)) {
            scaleOutLow = (Float) connectionManager.deviceProperties.
                get("SCALE_IOUT_LOW");
            scaleOutHigh = (Float) connectionManager.deviceProperties.
                get("SCALE_IOUT_HIGH");
        } else {
            scaleOutLow = (Float) connectionManager.deviceProperties.
                    get("SCALE_VOUT_LOW");
            scaleOutHigh = (Float) connectionManager.deviceProperties.
                    get("SCALE_VOUT_HIGH");
        }

        if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4)) {
            scaleOutLow2 = (Float) connectionManager.deviceProperties.
                get("SCALE_IOUT_LOW2");
            scaleOutHigh2 = (Float) connectionManager.deviceProperties.
                get("SCALE_IOUT_HIGH2");
        } else {
            scaleOutLow2 = (Float) connectionManager.deviceProperties.
                    get("SCALE_VOUT_LOW2");
            scaleOutHigh2 = (Float) connectionManager.deviceProperties.
                    get("SCALE_VOUT_HIGH2");
        }


        Resources myResources = getResources();
        TextView headerInput2Options =
                (TextView) myRoot.findViewById(R.id.HeaderInput2Options);
        if (opMode != 0) {
            headerInput2Options.setVisibility(View.GONE);
        } else {
            headerInput2Options.setVisibility(View.VISIBLE);
        }
        TextView headerCh2OutputOptions =
                (TextView) myRoot.findViewById(R.id.HeaderCh2OutputOptions);
        if (opMode == 1) {
            headerCh2OutputOptions.setVisibility(View.GONE);
        } else {
            headerCh2OutputOptions.setVisibility(View.VISIBLE);
        }

        //Extract option strings from resource file
        optionLabels = myResources.getStringArray(R.array.Input_Type_TTx38);
        //Set descriptive input type strings
        TextView customTextView =
                (TextView) myRoot.findViewById(R.id.Input_Type_TextView);
                // Each index is used directly as an array position. A byte is widened to int, and
                // a value outside the array's length throws ArrayIndexOutOfBoundsException.
                customTextView.setText(optionLabels[inputType]);
        customTextView =
                (TextView) myRoot.findViewById(R.id.Input2_Type_TextView);
        customTextView.setText(optionLabels[inputType2]);

        optionLabels = myResources.getStringArray(R.array.Input_Filt_SP23x);
        customTextView =
                (TextView) myRoot.findViewById(R.id.Input_Filter_TextView);
        customTextView.setText(optionLabels[filterLevel]);

        customTextView =
                (TextView) myRoot.findViewById(R.id.Input2_Filter_TextView);
        customTextView.setText(optionLabels[filterLevel2]);

        optionLabels = myResources.getStringArray(R.array.uBSP_IOUT_Options);
        customTextView =
                (TextView) myRoot.findViewById(R.id.iOUT_Range_TextView);
        customTextView.setText(optionLabels[iOutTypeCh1]);

        optionLabels = myResources.getStringArray(R.array.uBSP_VOUT_Options);
        customTextView =
                (TextView) myRoot.findViewById(R.id.vOUT_Range_TextView);
        customTextView.setText(optionLabels[vOutTypeCh1]);

        optionLabels = myResources.getStringArray(R.array.uBSP_IOUT_Options);
        customTextView =
                (TextView) myRoot.findViewById(R.id.iOUT2_Range_TextView);
        customTextView.setText(optionLabels[iOutTypeCh2]);

        optionLabels = myResources.getStringArray(R.array.uBSP_VOUT_Options);
        customTextView =
                (TextView) myRoot.findViewById(R.id.vOUT2_Range_TextView);
        customTextView.setText(optionLabels[vOutTypeCh2]);

        optionLabels = myResources.getStringArray(R.array.OpMode_DT);
        customTextView =
                (TextView) myRoot.findViewById(R.id.OpMode_TextView);
        customTextView.setText(optionLabels[opMode]);

        //Extract option strings from resource file
        optionLabels = myResources.getStringArray(R.array.Poll_Units_TTx37);

        // Each two-pass loop selects the zero label on pass 0 and the full label on pass 1, then
        // treats both the same way.
        for (int i = 0; i < 2; i++) {

            if (i == 0) {
                customTextView =
                        (TextView) myRoot.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                customTextView =
                        (TextView) myRoot.findViewById(R.id.Input_Full_Unit_Label);
            }

            //We don't need to bound the index
            customTextView.setText(optionLabels[0]);

        }

        for (int i = 0; i < 2; i++) {

            if (i == 0) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Input_Full_Unit_Label2);
            }

            //Set input 2 unit label visibility and text
            if (opMode == 1) {
                customTextView.setVisibility(View.GONE);
            } else {
                customTextView.setVisibility(View.VISIBLE);
                //We don't need to bound the index
                customTextView.setText(optionLabels[0]);
            }

        }

        for (int i = 0; i < 2; i++) {

            if (i == 0) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Output_Full_Unit_Label);
            }

            //Set output unit string
            if (iOutTypeCh1 > 0 ||
                (iOutTypeCh1 > 0 && vOutTypeCh1 < 4) ) {
                customTextView.setText("mA");
            } else {
                customTextView.setText("V");
            }

        }

        for (int i = 0; i < 2; i++) {

            if (i == 0) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Output_Full_Unit_Label2);
            }

            //Set output 2 unit label visibility and text
            if (opMode == 1) {
                customTextView.setVisibility(View.GONE);
            } else {
                customTextView.setVisibility(View.VISIBLE);
            }

            if (iOutTypeCh2 > 0 ||
                (iOutTypeCh2 > 0 && vOutTypeCh2 < 4) ) {
                customTextView.setText("mA");
            } else {
                customTextView.setText("V");
            }

        }


        //Specify decimal precision for scaled data
        String inputZeroLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Values are shown with two decimals in the default locale, which may use a comma.
        // parseFloatText turns commas back into dots, so a German-locale 1,50 reads back as 1.5.
        inputZeroLabel = (EditText) myRoot.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(""+inputZeroLabelText);

        inputZeroLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) myRoot.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(""+ inputZeroLabelText);
        // Channel 2 scale fields are still filled when hidden, so saveScaleSettings reads numbers
        // from them in opMode 1 too.
        if (opMode == 1) {
            inputZeroLabel2.setVisibility(View.GONE);
        } else {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }

        String inputFullLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) myRoot.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(""+ inputFullLabelText);

        inputFullLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) myRoot.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(""+ inputFullLabelText);
        if (opMode == 1) {
            inputFullLabel2.setVisibility(View.GONE);
        } else {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }

        String outputZeroLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel =
                (EditText) myRoot.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(""+ outputZeroLabelText);

        String outputFullLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel =
                (EditText) myRoot.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(""+ outputFullLabelText);

        outputZeroLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 =
                (EditText) myRoot.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(""+ outputZeroLabelText);
        if (opMode == 1) {
            outputZeroLabel2.setVisibility(View.GONE);
        } else {
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }

        outputFullLabelText =
                String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 =
                (EditText) myRoot.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(""+ outputFullLabelText);
        if (opMode == 1) {
            outputFullLabel2.setVisibility(View.GONE);
        } else {
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Five more channel 2 labels, hidden only in opMode 1.
        for (int i = 0; i < 5; i++) {

            if (i == 0) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Zero_Unit_Equals2);
            } else if (i == 1) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Full_Unit_Equals2);
            } else if (i == 2) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.OutCh2IO_Label);
            } else if (i == 3) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.In2_IO_Label);
            } else if (i == 4) {
                customTextView =
                        (TextView) myRoot.
                                findViewById(R.id.Out2_IO_Label);
            }

            if (opMode == 1) {
                customTextView.setVisibility(View.GONE);
            } else {
                customTextView.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Rebuilds every scale value from field text and writes it to the map. It is called from each
     * validator, so one field's focus loss stores all eight fields.
     */
    private void saveScaleSettings() {

        //Get references to each of the scale fields
        inputZeroLabel = (EditText)getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText)getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText)getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText)getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText)getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText)getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText)getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText)getView().findViewById(R.id.Output_Full_Label2);

        //Scale low limit
        scaleLow = parseFloatText(inputZeroLabel);
        //Scale high limit
        scaleHigh = parseFloatText(inputFullLabel);
        //Scale low limit
        scaleLow2 = parseFloatText(inputZeroLabel2);
        //Scale high limit
        scaleHigh2 = parseFloatText(inputFullLabel2);
        //Output low limit
        scaleOutLow = parseFloatText(outputZeroLabel);
        //Output high limit
        scaleOutHigh = parseFloatText(outputFullLabel);
        //Output low limit
        scaleOutLow2 = parseFloatText(outputZeroLabel2);
        //Output high limit
        scaleOutHigh2 = parseFloatText(outputFullLabel2);

        // Output values are stored under the generic SCALE_OUT keys and, below, under the keys of
        // the active output type; refreshViews reads only the type-specific keys.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // Same above-zero test as refreshViews, so the edit goes to the active type's keys and the
        // inactive type's stored range stays as it was.
        if (iOutTypeCh1 > 0 ||
                (iOutTypeCh1 > 0 && vOutTypeCh1 < 4) ) {
            connectionManager.deviceProperties.
                put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH",
                scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW",
                scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH",
                scaleOutHigh);
        }

        if (iOutTypeCh2 > 0 ||
                (iOutTypeCh2 > 0 && vOutTypeCh2 < 4)) {
            connectionManager.deviceProperties.
                put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.
                put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2",
                scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2",
                scaleOutHigh2);
        }

    }

    /**
     * Returns true once INITIALIZED holds any non-null value.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager)getActivity().getApplication();
        if (connectionManager.deviceProperties.get("INITIALIZED") != null) {
            return true;
        } else {
            return false;
        }
    }

    private void sendStatus(String statusMessage) {
        // The status text goes out as a broadcast, with the message in the STATUS extra; this
        // method does not wait for a receiver.
        Intent intent = new Intent("com.galtatec.intent.STATUS");

        intent.putExtra("STATUS",statusMessage);
        getActivity().sendBroadcast(intent);
    }

    private float parseFloatText(EditText editText) {
        float value = 0.0f;
        try {
            // Commas become dots before parsing, so text formatted in a comma-decimal locale reads
            // back. Unparsable text, including an empty field, returns 0 instead of throwing.
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        }
        catch(NumberFormatException nfe) {
            //Invalid input leaves the value at zero
        }
        return value;
    }

}

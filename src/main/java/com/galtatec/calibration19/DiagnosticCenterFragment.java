/*
 * Shows live readings from two input channels of the connected device, either as large text values
 * or as scrolling graphs, and in graph mode can record the samples to CSV files that the user can
 * then share. Device settings come from the property map on the application's ConnectionManager;
 * applySettings copies them into fields and setupGraphs rebuilds the display area for the current
 * polling type. Start posts pollRunnable on a Handler, which reads both channels, updates the
 * display, appends CSV lines while recording and reposts itself until Stop, Clear, onPause or
 * hiding the fragment removes it. A recording runs from Start with the box checked until Clear or
 * onPause closes the writers, after which Clear enables the share button.
 */
package com.galtatec.calibration19;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lifecycle order matters: onCreate binds the connection and creates both series before
 * onCreateView, whose listeners and setupGraphs use them. The record checkbox being checked while
 * not clickable is the marker that recording files are open.
 */
public class DiagnosticCenterFragment extends Fragment {

    // device & polling parameters
    private short inputType = 0;
    /**
     * Input type index for channel 2, used to pick its label from the input type string array.
     */
    private short inputType2 = 0;
    /**
     * Display mode: 0 builds text indicators and 1 builds graphs. It is stored under POLLING_TYPE
     * as a Short so that applySettings can cast it back.
     */
    private short pollingType = 0;
    /**
     * True while pollRunnable is scheduled; the Start button reads it to decide between starting
     * and stopping.
     */
    private boolean polling = false;
    /**
     * Index into the poll units array, appended to readings for input types 0 to 7; loaded from
     * TEMPERATURE_UNIT.
     */
    private byte tempUnit = 1;
    /**
     * Scratch holder reused for several string arrays (input types, polling types, poll units), so
     * its contents depend on which method ran last.
     */
    private String[] unitNames;
    /**
     * Operating mode. Value 0 enables the second channel's labels, display, CSV file and share
     * attachment.
     */
    private byte opMode;

    // global device connection
    private ConnectionManager connection = null;
    /**
     * Bound to the looper of the thread that constructs the fragment. The poll loop posts to it,
     * and removing its callbacks stops polling.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one reader is shared by every instance of this fragment; pollRunnable calls it
     * with channel index 0 and 1.
     */
    private static final ChannelConfig reader = new ChannelConfig();

    // polling frequency parameters
    private double elapsedTime;
    /**
     * Lower bound in milliseconds for the polling interval; it is also the value written into an
     * empty field.
     */
    private int minPollMs = 100;
    /**
     * Upper bound in milliseconds, which is 60 seconds.
     */
    private int maxPollMs = 60000;

    // UI Components
    private ValueTextView channel1Text;
    /**
     * Each setupGraphs call in mode 0 creates new indicator views, and other code uses the latest
     * ones.
     */
    private ValueTextView channel2Text;
    private com.jjoe64.graphview.GraphView graph1;
    private com.jjoe64.graphview.GraphView graph2;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private EditText pollFreqEdit;

    // datastreams for graphing
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel1Series;
    /**
     * The series outlive the graph views. They are created once in onCreate and added to each new
     * GraphView, so data survives rebuilding until Clear resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel2Series;

    // data recording
    private FileWriter csvWriter1;
    /**
     * Only opened when opMode is 0; each write or close of it checks opMode first.
     */
    private FileWriter csvWriter2;
    /**
     * Kept after the writers close so the share button can attach the files.
     */
    private File file1;
    private File file2;

    /**
     * Refreshed from hasStoragePermission() in applySettings and in the record click handler.
     */
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user asked to record even while the box is unchecked for lack of
     * permission, so applySettings can check the box again once permission is granted.
     */
    private boolean recordRequested = false;

    /*
    This function builds the file name for the polling data. Includes device name and the current date and time into the name
     */
    private String buildChannel1FileName(){

        // get the current date and time
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //file name includes device name
        String deviceName = " ";
        // Uses the device name from the property map when present; otherwise a fixed fallback
        // label is used.
        if (connection.deviceProperties.get("DEVICE_NAME") != null){
            deviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        else{
            deviceName = "DT333 - "  + "Channel 1 Input";
        }
        // Strips every character except ASCII letters and digits, so a name like "Unit-7 A"
        // becomes "Unit7A". The channel label added next keeps its spaces.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));

        // The resulting pattern is name_label_YYYYMMDDThhmmssZ.csv in UTC, with each field after
        // the year zero-padded to two digits.
        String dynamicName = deviceName + "_" + "Channel 1 Input" + "_" ;

        // Year
        dynamicName += String.valueOf(date.get(date.YEAR));

        // Month
        if (date.get(date.MONTH)+1 < 10) {
            // Calendar months start at 0, hence the +1; month index 2 becomes "03".
            dynamicName += "0" + String.valueOf(date.get(date.MONTH)+1);
        }
        else{
            dynamicName += String.valueOf(date.get(date.MONTH)+1);
        }

        // Day
        if (date.get(date.DATE) < 10) {
            // The T separates the date part from the time part.
            dynamicName += "0" + String.valueOf(date.get(date.DATE))+"T";
        }
        else{
            dynamicName += String.valueOf(date.get(date.DATE))+"T";
        }

        // Hour
        if (date.get(date.HOUR_OF_DAY) < 10) {
            dynamicName += "0" + date.get(date.HOUR_OF_DAY);
        }
        else{
            dynamicName += date.get(date.HOUR_OF_DAY);
        }

        // Minute
        if (date.get(date.MINUTE) < 10) {
            dynamicName += "0" + date.get(date.MINUTE);
        }
        else{
            dynamicName += date.get(date.MINUTE);
        }

        // Second
        if (date.get(date.SECOND) < 10) {
            dynamicName += "0" + date.get(date.SECOND);
        }
        else{
            dynamicName +=  date.get(date.SECOND);
        }
        // Z marks the UTC time zone in which the name was built.
        dynamicName += "Z.csv";

        Log.i("file", "Created");
        return dynamicName;
    }

    /*
    This function builds the file name for the polling data. Includes device name and the current date and time into the name
     */
    private String buildChannel2FileName(){

        // get the current date and time
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //file name includes device name
        String deviceName = " ";
        // Builds the name like the channel 1 version but reads its own clock. The two names are
        // built moments apart and can differ in the seconds field.
        if (connection.deviceProperties.get("DEVICE_NAME") != null){
            deviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        else{
            deviceName = "DT333 - "  + "Channel 2 Input";
        }
        // Same stripping as for channel 1; only ASCII letters and digits remain.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));


        String dynamicName = deviceName + "_" + "Channel 2 Input" + "_" ;
        // Year
        dynamicName += String.valueOf(date.get(date.YEAR));

        // Month
        if (date.get(date.MONTH)+1 < 10) {
            dynamicName += "0" + String.valueOf(date.get(date.MONTH)+1);
        }
        else{
            dynamicName += String.valueOf(date.get(date.MONTH)+1);
        }

        // Day
        if (date.get(date.DATE) < 10) {
            dynamicName += "0" + String.valueOf(date.get(date.DATE))+"T";
        }
        else{
            dynamicName += String.valueOf(date.get(date.DATE))+"T";
        }

        // Hour
        if (date.get(date.HOUR_OF_DAY) < 10) {
            dynamicName += "0" + date.get(date.HOUR_OF_DAY);
        }
        else{
            dynamicName += date.get(date.HOUR_OF_DAY);
        }

        // Minute
        if (date.get(date.MINUTE) < 10) {
            dynamicName += "0" + date.get(date.MINUTE);
        }
        else{
            dynamicName += date.get(date.MINUTE);
        }

        // Second
        if (date.get(date.SECOND) < 10) {
            dynamicName += "0" + date.get(date.SECOND);
        }
        else{
            dynamicName +=  date.get(date.SECOND);
        }
        dynamicName += "Z.csv";

        Log.i("file", "Created");
        return dynamicName;
    }
    /*
    This function applies the settings for the device. determines what settings will be shown and performs actions based on the devices current settings
     */
    private void applySettings(View view) {

        // get the current device settings
        opMode = (Byte) connection.deviceProperties.get("OP_MODE");
        // These casts assume the map holds Byte for OP_MODE, INPUT_TYPE, INPUT_TYPE2 and
        // TEMPERATURE_UNIT, and Short for POLLING_TYPE. A missing key or another boxed type throws
        // here.
        inputType = ((Byte) connection.deviceProperties.get("INPUT_TYPE")).shortValue();
        inputType2 = ((Byte) connection.deviceProperties.get("INPUT_TYPE2")).shortValue();
        pollingType = (Short) connection.deviceProperties.get("POLLING_TYPE");
        tempUnit = (Byte) connection.deviceProperties.get("TEMPERATURE_UNIT");
        // Resets only the flag, together with the button label below, so the next Start press
        // starts polling rather than stopping it.
        polling = false;

        // load units
        Resources res = getResources();
        Button buttonStartPolling = (Button) view.findViewById(R.id.Start_Polling);

        //reset button
        buttonStartPolling.setText("START POLLING");

        // reset channel 1 and channel 2 values
        if (pollingType == 0 && (channel1Text != null)) {
            // Clears the values only in indicator mode once the views exist. The null check covers
            // the first call from onCreateView, which runs before setupGraphs has built them.
            channel1Text.setText("");
            channel2Text.setText("");
        }
        // Show or Hide gui Elements according to device type
        TextView TestText2 = (TextView) view.findViewById(R.id.TestText2);
        // The three channel-2 labels below are shown only in operating mode 0.
        if (opMode != 0) {
            TestText2.setVisibility(View.GONE);
        }
        else{
            TestText2.setVisibility(View.VISIBLE);
        }

        TextView TestInputType2 = (TextView) view.findViewById(R.id.TestInputType2);
        if (opMode != 0) {
            TestInputType2.setVisibility(View.GONE);
        }
        else{
            TestInputType2.setVisibility(View.VISIBLE);
        }

        TextView Ch2_Polling_Label = (TextView) view.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0) {
            Ch2_Polling_Label.setVisibility(View.GONE);
        }
        else{
            Ch2_Polling_Label.setVisibility(View.VISIBLE);
        }

        //update text of device settings on gui
        unitNames = res.getStringArray(R.array.Input_Type_SPx33);
        TextView InputType = (TextView) view.findViewById(R.id.TestInputType);
        // inputType is used directly as an array index, so it must stay below the length of the
        // input type array.
        InputType.setText(unitNames[inputType]);
        InputType = (TextView) view.findViewById(R.id.TestInputType2);
        InputType.setText(unitNames[inputType2]);
        // unitNames now holds polling type names, indexed by pollingType.
        unitNames = res.getStringArray(R.array.Polling_Type);
        ((TextView) view.findViewById(R.id.Indicator_TextView)).setText(unitNames[pollingType]);

        hasStoragePermission = hasStoragePermission();
        // Restores the checkbox after the permission prompt: if the user had asked to record and
        // permission is now granted, the box is checked without another tap.
        if(recordRequested&&hasStoragePermission){
           recordCheckBox.setChecked(true);
        }
    }

    /*
   Handles touch events for the indicator area. Returns true when the touch is released inside the view.
   */
    private boolean handleIndicatorTouch(View v, MotionEvent event) {
        // Becomes true only for a release inside the view, so dragging off before lifting cancels
        // the click.
        boolean performClick = false;
        int action = event.getActionMasked();
        // Bounds are in the parent's coordinates, while event x and y are relative to the view, so
        // the tests below add left and top. For a view with left 40 and width 200, a release x
        // from 0 to 199 maps to 40 to 239, which is inside.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pressed highlight; every other branch returns the background to white.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // A release inside counts as a click; a release outside only clears the highlight.
                if(bounds.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY())){
                    performClick = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging out drops the highlight, but dragging back in does not restore it.
                if(!bounds.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY())){
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            default:
                break;
        }
        // Only ACTION_UP or ACTION_POINTER_UP inside the bounds yields true.
        return performClick;
    }

    /*
   This function resets the polling window and buttons, and rebuilds the indicator or graph views for the current polling type.
    */
    private void setupGraphs(View view) {
        // Called from onCreateView, onResume, Start, Clear and after a new polling type is chosen.
        // Each call discards the old views and builds new ones.
        Resources res = getResources();
        LinearLayout GraphArea = (LinearLayout) view.findViewById(R.id.GraphArea);
        LinearLayout GraphArea2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
        final Button clearData = (Button) view.findViewById(R.id.Clear_Data);

        Button buttonStartPolling = (Button) view.findViewById(R.id.Start_Polling);
        buttonStartPolling.setText("START POLLING");

        // Removing the old children first keeps one indicator or graph per area.
        GraphArea.removeAllViews();
        GraphArea2.removeAllViews();

        // Only types 0 and 1 build anything; any other value leaves both areas empty.
        switch (pollingType) {
            // indicator
            case 0:
                // The font is loaded from the app's assets on each rebuild.
                Typeface mFont = Typeface.createFromAsset(
                        res.getAssets(), "fonts/FUTURAM.TTF");
                channel1Text = new ValueTextView(getActivity());
                channel1Text.setMaxLines(1);
                channel1Text.setTypeface(mFont);
                channel1Text.setTextColor(Color.parseColor("#56AACF"));
                channel1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Text.setBackgroundColor(0xFFFFFFFF);
                channel1Text.setText("");
                GraphArea.addView(channel1Text);


                // Looks up and clears the second area again, with the same effect as above.
                GraphArea2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
                GraphArea2.removeAllViews();
                channel2Text = new ValueTextView(getActivity());
                channel2Text.setMaxLines(1);
                channel2Text.setTypeface(mFont);
                channel2Text.setTextColor(Color.parseColor("#56AACF"));
                channel2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Text.setBackgroundColor(Color.WHITE);
                channel2Text.setText("");
               // The second indicator is attached only in mode 0, but channel2Text is still
               // created, so code that sets its text finds a view.
               if (opMode == 0) {
                    GraphArea2.addView(channel2Text);
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1);
                }
                break;
            case 1:
                // real-time graph
                graph1 = new com.jjoe64.graphview.GraphView(getActivity());
                graph1.setTitle("DT333-0700 Channel 1 Input Polling Graph");
                graph1.getViewport().setBackgroundColor(0);

                // axes
                NumberFormat nf1 = NumberFormat.getInstance();
                // X labels get at least one fraction digit; for example, 2 shows as "2.0".
                nf1.setMinimumFractionDigits(1);
                // Y labels are fixed at three integer and three fraction digits, so 5.2 shows as
                // "005.200".
                NumberFormat nf2 = NumberFormat.getInstance();
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(3);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                // DefaultLabelFormatter takes the x format first, then the y format.
                graph1.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf1, nf2));
                graph1.addSeries(channel1Series);
                // Manual x bounds make the viewport show a fixed window starting at 0 instead of
                // fitting all the data.
                graph1.getViewport().setXAxisBoundsManual(true);
                graph1.getViewport().setMinX(0.0);
                // Fills an empty field so the parse on the next line has a number.
                restoreEmptyPollFreq();
                // The window is ten samples wide. Each sample advances time by interval/1000
                // seconds, and interval/100 is ten times that; for example, 200 ms gives a 2.0 s
                // window holding ten points.
                graph1.getViewport().setMaxX((Double.parseDouble(pollFreqEdit.getText().toString()) / 100.0));
                graph1.getViewport().setScrollable(true);
                graph1.getViewport().setScalable(true);
                graph1.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                // Five labels on the x axis and six on the y axis.
                graph1.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph1.getGridLabelRenderer().setNumVerticalLabels(6);

                // populate layout
                GraphArea.addView(graph1);

                // real-time graph
                graph2 = new com.jjoe64.graphview.GraphView(getActivity());
                graph2.setTitle("DT333-0700 Channel 2 Input Polling Graph");
                graph2.getViewport().setBackgroundColor(0);

                // axes (the x-axis format is shared with the first graph)
                nf1.setMinimumFractionDigits(1);
                nf2 = NumberFormat.getInstance();
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(3);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                graph2.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf1, nf2));
                graph2.addSeries(channel2Series);
                graph2.getViewport().setXAxisBoundsManual(true);
                graph2.getViewport().setMinX(0.0);
                graph2.getViewport().setMaxX((Double.parseDouble(pollFreqEdit.getText().toString()) / 100.0));
                graph2.getViewport().setScrollable(true);
                graph2.getViewport().setScalable(true);
                graph2.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph2.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph2.getGridLabelRenderer().setNumVerticalLabels(6);

                // populate layout
                GraphArea2.addView(graph2);
                // Graph mode makes Clear and the record box active; indicator mode leaves their
                // state as it was.
                clearData.setAlpha((float) 1);
                clearData.setClickable(true);
                recordCheckBox.setAlpha(1);
                recordCheckBox.setClickable(true);
                break;
        }
    }

    /*
    Inflates the diagnostic view and sets up its listeners.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // configure local variables
        final View view = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);

        // Views are looked up first because applySettings and setupGraphs use recordCheckBox and
        // pollFreqEdit.
        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        final Button clearDataButton = (Button) view.findViewById(R.id.Clear_Data);
        pollFreqEdit = (EditText) view.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear closes a recording.
        shareButton.setAlpha((float) 0.5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Settings are applied only when a device name is present; onResume leaves the screen when
        // it is missing.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(view);
        }
        // Runs even without device settings, using the default polling type 0.
        setupGraphs(view);

        // configure listener for when the user changes the polling frequency
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //clamp the polling rate
                restoreEmptyPollFreq();
                // Runs on both gaining and losing focus. For example, "50" becomes 100 and "90000"
                // becomes 60000.
                if (Double.parseDouble(pollFreqEdit.getText().toString()) < minPollMs) {
                    pollFreqEdit.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollMs) {
                    pollFreqEdit.setText(String.valueOf(maxPollMs));
                }
                // Truncates toward zero, then rounds down to a multiple of 100, so "250.7" gives
                // 250 and then 200.
                Long pollFreq = Long.valueOf((long) Double.parseDouble(pollFreqEdit.getText().toString()));
                Long roundedPollFreq = Long.valueOf(pollFreq.longValue() / 100L * 100L);
                pollFreqEdit.setText(roundedPollFreq.toString());
            }
        });

        // configure listener for when user touches the share button
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                // From API 24, file URIs handed to other apps are rejected, so content URIs from
                // the FileProvider are used there; older versions share plain file URIs.
                if (Build.VERSION.SDK_INT > 23){
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // Sharing is enabled only after Clear or onPause() has closed a recording, so file1
                    // is set by then.
                    uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file1));

                    // The second file is attached only in mode 0, matching when csvWriter2 was
                    // opened.
                    if (opMode == 0) {
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file2));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

                }
                else{

                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(Uri.fromFile(file1));
                    if (opMode == 0) {
                        uris.add(Uri.fromFile(file2));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                }

                // The chooser lets the user pick any app that accepts multiple text streams.
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }

        });

        // configure listener for when the user touches the record check button
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is checked on each tap because it can change outside the app.
                hasStoragePermission = hasStoragePermission();
                // Records the user's choice before permission handling may uncheck the box.
                if(recordCheckBox.isChecked()){
                    recordRequested = true;
                }
                else{
                    recordRequested = false;
                }

                // Without permission, the box is unchecked and an explanation is shown. The system
                // request, with request code 1, starts only once the dialog is dismissed.
                if(!hasStoragePermission) {
                    recordCheckBox.setChecked(false);
                    // request permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions( new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                        }
                    });
                    builder.show();
                }
                // Refreshes the settings. If permission is granted and recording was requested,
                // this leaves the box checked.
                applySettings(getView());
            }
        });

        // configure listener for when the user touches the indicator area
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener always returns true to consume the whole touch stream. The click is
                // decided by handleIndicatorTouch, and performClick then runs the view's normal
                // click handling.
                if(handleIndicatorTouch(v, event)){
                    v.performClick();
                    // Opens the list of polling types with the current one preselected; the choice
                    // comes back in onActivityResult under request code 6.
                    Intent selectIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    selectIntent.putExtra("StringListId", R.array.Polling_Type);
                    selectIntent.putExtra("SelectedItem", (int)pollingType);
                    selectIntent.putExtra("Header", "Indicator Options");
                    startActivityForResult(selectIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }

        });

        // Declared final so the Start listener can change its label.
        final Button buttonStartPolling = (Button) view.findViewById(R.id.Start_Polling);

        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any Start or Stop press disables sharing until the next Clear closes a
                // recording.
                shareButton.setAlpha((float) 0.5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // stop polling
                if (polling == true) {
                    // Stopping leaves the recording files open; they are closed only by Clear or
                    // onPause().
                    handler.removeCallbacks(pollRunnable);
                    buttonStartPolling.setText("START POLLING");
                    polling = false;
                    channel1Text.setText("");
                    channel2Text.setText("");
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1);
                    // After stopping, a checked box stays locked because its files are still open
                    // and Clear must close them; an unchecked box becomes usable again.
                    if(recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);

                    }
                    else{
                        recordCheckBox.setAlpha(1);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // sets up new files for recording data
                    if (recordCheckBox.isClickable()) {
                        // Reached only when the box is clickable, meaning no files are open from
                        // an earlier run. A locked box skips this, so a restart keeps writing to
                        // the files already open.
                        if (recordCheckBox.isChecked()) {
                            // The screen stays on while recording; the flag is cleared when the
                            // files are closed in Clear or onPause().
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            // Both names are built even outside mode 0, but in that case only the
                            // first file is opened.
                            String dynamicName1 = buildChannel1FileName();
                            String dynamicName2 = buildChannel2FileName();

                            Log.i("filename", dynamicName1);


                            // Creates the folder in public storage; mkdir returns false when the
                            // folder already exists, and that result is ignored.
                            Environment.getExternalStoragePublicDirectory("ExampleCo").mkdir();
                            file1 = new File(Environment.getExternalStoragePublicDirectory("ExampleCo"), dynamicName1);
                            file2 = new File(Environment.getExternalStoragePublicDirectory("ExampleCo"), dynamicName2);
                            try {
                                Environment.getExternalStoragePublicDirectory("ExampleCo").mkdir();
                                // FileWriter truncates any existing file; the names include
                                // seconds, so each run normally gets a new name.
                                csvWriter1 = new FileWriter(file1);
                                if (opMode == 0) {
                                    csvWriter2 = new FileWriter(file2);
                                }
                                Log.i("file", "started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure, recording is cancelled and the screen flag and Clear
                                // label are undone, so polling still starts but nothing is
                                // recorded.
                                recordRequested = false;
                                recordCheckBox.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearDataButton.setText("CLEAR DATA");
                            }
                        }
                    }

                    // clamp polling frequency
                    restoreEmptyPollFreq();
                    // Applies the same clamping and rounding as the focus listener, because the
                    // field may not have lost focus before Start was pressed.
                    if (Double.parseDouble(pollFreqEdit.getText().toString()) < minPollMs) {
                        pollFreqEdit.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollMs) {
                        pollFreqEdit.setText(String.valueOf(maxPollMs));
                    }
                    Long pollFreq = Long.valueOf((long) Double.parseDouble(pollFreqEdit.getText().toString()));
                    Long roundedPollFreq = Long.valueOf(pollFreq.longValue() / 100L * 100L);
                    pollFreqEdit.setText(roundedPollFreq.toString());

                    // reset graphs
                    if (pollFreqEdit.isEnabled()) {
                        // Rebuilds the display while the field is still editable, so the graph
                        // window matches the interval just rounded.
                        setupGraphs(getView());
                    }


                    // start the polling
                    pollFreqEdit.setEnabled(false);
                    pollFreqEdit.setAlpha(0.5f);
                    // The first poll fires one interval after Start. The field is disabled next,
                    // so the interval cannot change while polling.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqEdit.getText().toString()));
                    buttonStartPolling.setText("STOP POLLING");
                    polling = true;
                    // Locks the record box for the whole run; Clear and onPause test this lock to
                    // tell that files are open.
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                }

            }
        });

        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Clear graph data
                channel1Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                // Clearing the series empties every graph that shows them.
                channel2Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");

                // A box that is checked and locked means a recording was started and its files are
                // still open.
                if ((recordCheckBox.isChecked()) && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        // Closing flushes the buffered writers; the media scan is requested only
                        // for file1.
                        csvWriter1.close();
                        if (opMode ==0){
                            csvWriter2.close();
                        }
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{file1.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                        // The toast tells the user that sharing is now possible.
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Unlocks the box and enables sharing of the closed files.
                    recordCheckBox.setAlpha(1);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha((float) 1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }

                // Clear always stops polling and re-enables the field, whether or not it was
                // recording.
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1);

                // stop polling and rebuild the graphs
                restoreEmptyPollFreq();
                // setupGraphs below also resets the Start label, so the next press starts polling
                // again.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphs(getView());
                // Sets time one interval below zero so the first graph sample lands at 0.0. For
                // example, 200 ms gives -0.2, and the first poll adds 0.2.
                elapsedTime = -Double.parseDouble(pollFreqEdit.getText().toString()) / 1000.0;
            }
        });

        return view;
    }

    /*
    Applies the polling type chosen in the indicator options list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, and 6 is the request code used by the indicator touch handler;
        // a cancelled pick changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == -1) && (requestCode == 6)) {

            // Falls back to type 0 if the extra is missing.
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            // Stored as a Short so the cast in applySettings reads it back.
            connection.deviceProperties.put("POLLING_TYPE", pollingType);
            applySettings(getView());
            // Rebuilds the display for the chosen mode.
            setupGraphs(getView());

        }
    }

    /*
    Registers the polling type with the connection and creates the graph data series.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application object must be the ConnectionManager; its property map is shared with
        // the rest of the app.
        connection = ((ConnectionManager) getActivity().getApplication());
        // Writes the initial type 0 so applySettings finds a Short under POLLING_TYPE.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        // The series are created here, before onCreateView, because setupGraphs and the Clear
        // listener use them.
        channel1Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
        channel2Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /*
    returns true if storage permission is avaliable
     */
    public boolean hasStoragePermission() {
        // Below API 23 storage permission is granted at install, so the runtime check happens only
        // on newer versions.
        return Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Puts the minimum interval into an empty or blank field, so the Double.parseDouble calls that
     * follow it have a number to parse.
     */
    private void restoreEmptyPollFreq() {
        if (pollFreqEdit.getText().toString().trim().isEmpty()) {
            pollFreqEdit.setText(String.valueOf(minPollMs));
        }
    }

    /*
    Hides the on screen keypad.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The window token comes from getView(), so this relies on the view already existing.
        super.onActivityCreated(savedInstanceState);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /*
    Stops the polling and reapplies the device settings when the fragment is hidden from the user.
    */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Acts only when the fragment is resumed and becomes hidden: polling stops, and
        // applySettings resets the button and flag. Open recording files are not closed here.
        super.setUserVisibleHint(isVisibleToUser);
        if ((isResumed()) && (!isVisibleToUser)) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }
    }

    /*
        This function resets the graphs and reapplies the device settings, leaving when no device is connected.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The display is rebuilt before the device check, so it exists even if the activity then
        // navigates up.
        setupGraphs(getView());
        // With no device name, the fragment returns to its parent activity.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    /*
        This function saves any recording in progress and stops the polling.
         */
    @Override
    public void onPause() {
        super.onPause();
        // Uses the same close sequence as Clear, but does not unlock the box or enable sharing.
        if ((recordCheckBox.isChecked()) && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter1.close();
                if (opMode ==0){
                    csvWriter2.close();
                }
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{file1.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Polling always stops on pause, whether or not it was recording.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

    /*
    input polling runnable
     */
    private final Runnable pollRunnable = new Runnable() {
        // Each run reads both channels, updates the display for the current polling type, and then
        // reposts itself with the interval in the field, so the loop runs until removeCallbacks is
        // called.
        @Override
        public void run() {

            float Channel1_value;
            float Channel2_value;

            // Both channels are read on every tick, even when channel 2 is not shown.
            Channel1_value = reader.readValue((byte) 0);
            Channel2_value = reader.readValue((byte) 1);

            // Recording happens only in graph mode; in indicator mode no CSV lines are written.
            switch (pollingType) {

                case 0:
                    //indicator
                    Resources res = getResources();
                    // unitNames is replaced with the poll units array on every tick.
                    unitNames = res.getStringArray(R.array.Poll_Units_SPx33);

                    // Formats with two decimals in the default locale; for example, 23.456 shows
                    // as "23.46".
                    String value1 = String.format(Locale.getDefault(), "%.2f", Channel1_value);

                    // Reads INPUT_TYPE from the map on each tick instead of the cached field.
                    // Types 0 to 7 use the unit chosen by tempUnit, 8 and 9 use entry 2, and any
                    // other value leaves the old text.
                    switch ((Byte) connection.deviceProperties.get("INPUT_TYPE")) {
                        case 0:
                        case 1:
                        case 3:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            channel1Text.setText(value1+unitNames[tempUnit]);
                            break;
                        case 8:
                            channel1Text.setText(value1+unitNames[2]);
                            break;
                        case 9:
                            channel1Text.setText(value1+unitNames[2]);
                            break;
                    }

                    channel1Text.refresh();

                    // channel 2 only has its own value in operating mode 0
                    String value2 = value1;
                    // In other modes, channel 2 shows channel 1's formatted value.
                    if (((Byte) connection.deviceProperties.get("OP_MODE")).byteValue() == 0) {
                        value2 = String.format(Locale.getDefault(), "%.2f", Channel2_value);
                    }
                    // Chooses the unit as for channel 1, but keyed on INPUT_TYPE2.
                    switch ((Byte) connection.deviceProperties.get("INPUT_TYPE2")) {
                        case 0:
                        case 1:
                        case 3:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            channel2Text.setText(value2+unitNames[tempUnit]);
                            break;
                        case 8:
                            channel2Text.setText(value2+unitNames[2]);
                            break;
                        case 9:
                            channel2Text.setText(value2+unitNames[2]);
                            break;
                    }
                    channel2Text.refresh();

                    break;
                case 1:
                    // real-time graph
                    elapsedTime = elapsedTime + (Double.parseDouble(pollFreqEdit.getText().toString()) / 1000.0);

                    // Passing true scrolls to the newest point, and each series keeps at most 5000
                    // points.
                    channel1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedTime, Channel1_value), true, 5000);

                    channel2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedTime, Channel2_value), true, 5000);
                    // Writes whenever the box is checked, using the writers opened at Start.
                    if (recordCheckBox.isChecked()) {
                        try {
                            // Each line holds the time with one decimal in US format, a comma, and
                            // then the raw float, for example "0.2,23.5".
                            csvWriter1.write(String.format(Locale.US, "%.1f", elapsedTime) + ",");
                            csvWriter1.write(String.valueOf(Channel1_value));
                            csvWriter1.write("\n");
                            // Channel 2's file is written only in mode 0, where it was opened.
                            if (opMode ==0){
                                csvWriter2.write(String.format(Locale.US, "%.1f", elapsedTime) + ",");
                                csvWriter2.write(String.valueOf(Channel2_value));
                                csvWriter2.write("\n");
                            }
                            Log.i("data", "written");
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // A failed write unchecks the box and closes the writers, so later
                            // ticks stop writing and Clear or onPause skip closing them again.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Errors while closing are only logged.
                            try {
                                csvWriter1.close();
                                if (opMode == 0) {
                                    csvWriter2.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }

                    break;
            }
            // schedule next poll
            handler.postDelayed(this, Long.parseLong(pollFreqEdit.getText().toString()));
        }
    };
}

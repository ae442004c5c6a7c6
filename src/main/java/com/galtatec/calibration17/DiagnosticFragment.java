/*
 * Polls two device input channels on a repeating Handler timer and shows the readings either as
 * large numeric text or as scrolling point graphs, and in graph mode can write each sample to one
 * CSV file per channel in public external storage. Device settings come from the deviceProperties
 * map of the application's ConnectionManager: applyPollingState reads them into fields and sets
 * the labels, and setupGraphs rebuilds the display views from pollingType and opMode. The Start,
 * Clear, record and share controls drive one recording cycle. Start opens the writers and
 * schedules pollRunnable, and each tick reads, displays, optionally writes and then reschedules
 * itself. Clear or onPause closes the writers, and only Clear then enables sharing. A recording
 * counts as open while the record box is checked but not clickable.
 */
package com.galtatec.calibration17;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
 * Diagnostics Page for DT237-xxxx devices.
 * <p/>
 * This Fragment polls the channel inputs of the device, shows them as numbers or graphs
 * and can record them to CSV files.
 */
public class DiagnosticFragment extends Fragment {

    /**
     * Cast from the application in onCreate. Its deviceProperties map is the shared source for
     * OP_MODE, INPUT_TYPE, INPUT_TYPE2, POLLING_TYPE and DEVICE_NAME.
     */
    private ConnectionManager connectionManager = null;
    /**
     * Holds the polling schedule. Every stop path calls removeCallbacks on this handler with
     * pollRunnable.
     */
    private final Handler handler = new Handler();
    private com.jjoe64.graphview.GraphView graph1, graph2;
    /**
     * Created once in onCreate and added again to each newly built graph, so plotted points
     * survive graph rebuilds until Clear resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series1, series2;
    /**
     * Seconds since polling began, advanced by one poll interval on each line-mode tick. Clear
     * sets it to minus one interval so that the next tick plots at zero.
     */
    private double elapsedTime = 0;
    /**
     * Scratch holder reused for three different string arrays (poll units, input type names and
     * polling type names), so each reader loads the array it needs before indexing.
     */
    private String[] unitLabels;
    private short inputType = 0;
    private short inputType2 = 0;
    private EditText pollFreqEdit;
    /**
     * 0 selects numeric text and 1 selects line graphs. With any other value the runnable displays
     * nothing but keeps rescheduling.
     */
    private short pollingType = 0;
    /**
     * True between Start and any stop path. The Start button reads it to decide whether to start
     * or stop.
     */
    private boolean polling = false;
    private ValueTextView channel1Text, channel2Text;
    /**
     * Bounds in milliseconds for the poll interval, applied by the focus listener and by the Start
     * handler.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;
    /**
     * Open only while a recording is active. writer2 is opened only when opMode is 0, and each
     * write and close of it is guarded by the same test.
     */
    private FileWriter writer1, writer2;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private File file1, file2;
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user asked to record, so a later applyPollingState can check the box
     * again once permission is granted.
     */
    private boolean recordRequested = false;
    /**
     * Read from OP_MODE. With 0, channel 2 is shown, graphed and recorded; any other value hides
     * channel 2.
     */
    private byte opMode;

    /**
     * Shared reader for the channel input values.
     */
    private static final ChannelConfigurator sampler = new ChannelConfigurator();

    /**
     * Polling Runnable
     * Reads both channels and posts itself again after the poll interval in ms
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            float value1, value2;

            // Both channels are read on every tick whatever the mode: index 0x00 feeds the channel
            // 1 display and 0x01 feeds the channel 2 display.
            value1 = sampler.readInput((byte) 0x00);
            value2 = sampler.readInput((byte) 0x01);

            switch (pollingType) {
                case 0://numeric
                    // unitLabels may still hold input-type or polling-type names left by
                    // applyPollingState, so the unit array is reloaded before index 0 is used as
                    // the suffix.
                    Resources resources = getResources();
                    unitLabels = resources.getStringArray(R.array.Poll_Units_TTx37);
                    String displayString1;
                    String displayString2;
                    // Two decimals in the default locale, so 3.14159 becomes 3.14, or 3,14 where a
                    // comma is the decimal mark, before the unit suffix is added.
                    displayString1 = String.format(Locale.getDefault(), "%.2f", value1);
                    channel1Text.setText(displayString1 + unitLabels[0]);
                    channel1Text.refresh();
                    // Channel 2 repeats the channel 1 text unless OP_MODE in the shared map is 0.
                    // This test reads the map, not the opMode field.
                    displayString2 = displayString1;
                    if ((Byte) connectionManager.deviceProperties.get("OP_MODE") == 0) {
                        displayString2 = String.format(Locale.getDefault(), "%.2f", value2);
                    }
                    channel2Text.setText(displayString2 + unitLabels[0]);
                    channel2Text.refresh();

                    break;

                // The step in seconds is the interval in ms divided by 1000, so 500 ms adds 0.5.
                // The edit box is disabled while polling, which keeps the step fixed between Start
                // and Stop.
                case 1://line
                    /*
                    update elapsed time
                     */
                    elapsedTime += (Double.parseDouble(pollFreqEdit.getText().toString()) / 1000);
                    /*
                    add value to the plotted series
                     */
                    series1.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedTime, value1), true, 5000);
                    // appendData scrolls the view to the newest point and keeps at most 5000
                    // points per series, dropping the oldest beyond that.
                    series2.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedTime, value2), true, 5000);

                    // Only line mode records. Numeric mode never writes, even when the box is
                    // checked.
                    if (recordCheckBox.isChecked()) {

                        try {
                            writer1.write(String.format(Locale.US, "%.1f", elapsedTime) + "," + String.valueOf(value1) + "\n");
                            if (opMode == 0x00) {
                                writer2.write(String.format(Locale.US, "%.1f", elapsedTime) + "," + String.valueOf(value2) + "\n");
                            }

                            Log.i("data", "written");
                        } catch (IOException e) {
                            // A failed write ends the recording: recordRequested and the box are
                            // cleared and the screen may sleep again, but the runnable still
                            // reschedules itself. Unchecking the box also keeps Clear and onPause
                            // from closing these writers again.
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                writer1.close();
                                if (opMode == 0) {
                                    writer2.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }

                    }
                    // After the switch the runnable reschedules itself for any pollingType, so the
                    // loop ends only when a caller removes it from the handler. The delay is
                    // parsed from the box text, which Start has already reduced to whole
                    // milliseconds.
                    break;
            }

            // requeue this runnable on a timer specified by the user
            handler.postDelayed(this, Long.parseLong(pollFreqEdit.getText().toString()));
        }
    };

    /**
     * Creates a timestamped CSV file name for channel 1
     *
     * @return filename string
     */
    private String buildChannel1FileName() {
        // UTC time gives the Z-suffixed timestamp. The name has the form strippedName_Channel 1
        // Input_YYYYMMDDTHHMMSSZ.csv, with every date and time field zero-padded to two digits
        // except the year.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The fallback literal is used when DEVICE_NAME is absent, and it is stripped like any
        // device name.
        String filename = (connectionManager.deviceProperties.get("DEVICE_NAME") != null ? connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT237 - Channel 1 Input");

        // filenames with spaces are bad
        filename = filename.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        // The suffix is appended after stripping, so it keeps its spaces; device name Unit A-1,
        // for example, gives UnitA1_Channel 1 Input_ followed by the timestamp. Calendar.MONTH
        // counts from 0, hence the +1 below.
        filename += "_Channel 1 Input";
        // add year
        filename += "_" + String.valueOf(calendar.get(Calendar.YEAR));
        // add month
        if ((calendar.get(Calendar.MONTH) + 1) < 10)
            filename += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        else
            filename += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        // add day and indicate time follows with capital T
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10)
            filename += "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        else
            filename += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        // add 24 hour value
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + calendar.get(Calendar.HOUR_OF_DAY);
        else
            filename += calendar.get(Calendar.HOUR_OF_DAY);
        // add minutes
        if (calendar.get(Calendar.MINUTE) < 10)
            filename += "0" + calendar.get(Calendar.MINUTE);
        else
            filename += calendar.get(Calendar.MINUTE);
        // add seconds
        if (calendar.get(Calendar.SECOND) < 10)
            filename += "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        else
            filename += calendar.get(Calendar.SECOND) + "Z.csv";

        Log.i("file", "Created");

        return filename;
    }

    /**
     * Creates a timestamped CSV file name for channel 2
     *
     * @return filename string
     */
    private String buildChannel2FileName() {
        // Built the same way as the channel 1 name, with Channel 2 in the suffix and the fallback.
        // It reads the clock separately, so the two names differ in their seconds if a second
        // boundary passes between the calls.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String filename = (connectionManager.deviceProperties.get("DEVICE_NAME") != null ? connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT237 - Channel 2 Input");

        // filenames with spaces are bad
        filename = filename.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        filename += "_Channel 2 Input";
        // add year
        filename += "_" + String.valueOf(calendar.get(Calendar.YEAR));
        // add month
        if ((calendar.get(Calendar.MONTH) + 1) < 10)
            filename += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        else
            filename += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        // add day and indicate time follows with capital T
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10)
            filename += "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        else
            filename += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        // add 24 hour value
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + calendar.get(Calendar.HOUR_OF_DAY);
        else
            filename += calendar.get(Calendar.HOUR_OF_DAY);
        // add minutes
        if (calendar.get(Calendar.MINUTE) < 10)
            filename += "0" + calendar.get(Calendar.MINUTE);
        else
            filename += calendar.get(Calendar.MINUTE);
        // add seconds
        if (calendar.get(Calendar.SECOND) < 10)
            filename += "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        else
            filename += calendar.get(Calendar.SECOND) + "Z.csv";

        Log.i("file", "Created");

        return filename;
    }

    /**
     * Reads the device settings and updates the labels of the view
     */
    private void applyPollingState(View view) {
        Resources resources = getResources();
        // These casts expect OP_MODE, INPUT_TYPE and INPUT_TYPE2 to be stored as Byte and
        // POLLING_TYPE as Short. onCreate and onActivityResult store a short, which autoboxes to
        // Short.
        opMode = (Byte) connectionManager.deviceProperties.get("OP_MODE");
        inputType = (short) ((byte) connectionManager.deviceProperties.get("INPUT_TYPE"));
        inputType2 = (short) ((byte) connectionManager.deviceProperties.get("INPUT_TYPE2"));
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        TextView testText;
        TextView inputText;

        // Only the flag and the button text are reset here. Callers that stop polling remove
        // pollRunnable from the handler themselves.
        polling = false;

        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        if (pollingType == 0) {
            // channel1Text is null until setupGraphs first runs, which onCreateView does right
            // after this call.
            if (channel1Text != null) {
                channel1Text.setText("");
                channel2Text.setText("");
            }
        }

        testText = (TextView) view.findViewById(R.id.TestText2);
        // Any nonzero opMode hides the three channel-2 views: the test label, the input-type text
        // and the polling label.
        if (opMode != 0x00) {
            testText.setVisibility(View.GONE);
        } else {
            testText.setVisibility(View.VISIBLE);
        }

        inputText = (TextView) view.findViewById(R.id.TestInputType2);
        if (opMode != 0x00) {
            inputText.setVisibility(View.GONE);
        } else {
            inputText.setVisibility(View.VISIBLE);
        }

        testText = (TextView) view.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0x00) {
            testText.setVisibility(View.GONE);
        } else {
            testText.setVisibility(View.VISIBLE);
        }

        // inputType and inputType2 index the input-type name array directly, so they must be valid
        // positions in it.
        unitLabels = resources.getStringArray(R.array.Input_Type_TTx37);

        inputText = (TextView) view.findViewById(R.id.TestInputType);
        inputText.setText(unitLabels[inputType]);

        inputText = (TextView) view.findViewById(R.id.TestInputType2);
        inputText.setText(unitLabels[inputType2]);

        // pollingType likewise indexes the polling-type names, the same array the indicator list
        // activity receives.
        unitLabels = resources.getStringArray(R.array.Polling_Type);
        inputText = (TextView) view.findViewById(R.id.Indicator_TextView);
        inputText.setText(unitLabels[pollingType]);

        // Permission is checked again on every call, so a grant is seen the next time this runs,
        // for example from onResume. If recordRequested is still set, the box is then checked
        // again.
        hasStoragePermission = checkStoragePermission();

        if (recordRequested) {
            if (hasStoragePermission) {
                recordCheckBox.setChecked(true);
            }
        }

    }

    /**
     * Highlight buttons on touch
     *
     * @param view  View
     * @param event Motion Event
     * @return true if the touch was released inside the view
     */
    private boolean handleTouchHighlight(View view, MotionEvent event) {
        boolean performedClick = false;
        final int action = event.getActionMasked();
        // viewRect is in parent coordinates while the event's X and Y are relative to the view, so
        // left and top are added before testing. With left 100 and width 200, a release at x 150
        // tests 250, which is inside, and x 250 tests 350, which is outside.
        Rect viewRect = new Rect(view.getLeft(),
                view.getTop(),
                view.getRight(),
                view.getBottom());

        // Down paints the highlight, and moving outside the bounds removes it; moving back in does
        // not restore it. Only an up inside the bounds returns true, and the caller treats that as
        // a click.
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!viewRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                if (viewRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    performedClick = true;
                }
                break;
        }

        return performedClick;
    }

    /**
     * Builds the numeric displays or the graphs for the current polling type
     */
    private void setupGraphs(View view) {

        // Both containers are emptied first so that each call replaces the previous numeric texts
        // or graphs instead of stacking them. Callers run this after changes to pollingType,
        // opMode or the poll interval.
        Resources resources = getResources();

        Typeface font;

        LinearLayout scope = (LinearLayout) view.findViewById(R.id.GraphArea);
        LinearLayout scope2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
        Button clearButton = (Button) view.findViewById(R.id.Clear_Data);

        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        scope.removeAllViews();
        scope2.removeAllViews();

        // Numeric mode builds new ValueTextViews and replaces the references that the runnable and
        // the Start handler write to. Channel 2's view is created every time but attached only
        // when opMode is 0.
        switch (pollingType) {
            case 0://numeric
                font = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");

                channel1Text = new ValueTextView(getActivity());
                channel1Text.setMaxLines(1);
                channel1Text.setTypeface(font);
                channel1Text.setTextColor(Color.parseColor("#56AACF"));
                channel1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Text.setBackgroundColor(Color.WHITE);
                channel1Text.setText("");

                scope.addView(channel1Text);

                scope2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
                scope2.removeAllViews();

                channel2Text = new ValueTextView(getActivity());
                channel2Text.setMaxLines(1);
                channel2Text.setTypeface(font);
                channel2Text.setTextColor(Color.parseColor("#56AACF"));
                channel2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Text.setBackgroundColor(Color.WHITE);
                channel2Text.setText("");

                // Only this branch enables the poll box again, and only for opMode 0.
                if (opMode == 0x00) {
                    scope2.addView(channel2Text);
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1f);
                }

                break;

            case 1://line
                graph1 = new com.jjoe64.graphview.GraphView(getActivity());

                graph1.setTitle("DT237-0600 Channel 1 Input Polling Graph");

                graph1.getViewport().setBackgroundColor(0);
                NumberFormat formatter1, formatter2;
                // The first formatter shows at least one fraction digit. The second fixes exactly
                // three integer and three fraction digits, so 5.5 is labelled 005.500 and 1234.5
                // is labelled 234.500.
                formatter1 = NumberFormat.getInstance();
                formatter1.setMinimumFractionDigits(1);
                formatter2 = NumberFormat.getInstance();
                formatter2.setMinimumIntegerDigits(3);
                formatter2.setMaximumIntegerDigits(3);
                formatter2.setMinimumFractionDigits(3);
                formatter2.setMaximumFractionDigits(3);
                graph1.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(formatter1, formatter2));

                // series1 outlives this graph, so points collected before a rebuild appear again.
                graph1.addSeries(series1);

                // Manual x bounds give a window of interval/100 seconds, which is ten polling
                // steps wide: 500 ms gives 0 to 5 s, holding ten samples 0.5 s apart.
                graph1.getViewport().setXAxisBoundsManual(true);
                graph1.getViewport().setMinX(0);
                // An unparsable interval is replaced with the minimum before the bound is
                // computed, since parseDouble would otherwise throw.
                try {
                    Double.parseDouble(pollFreqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }
                graph1.getViewport().setMaxX((Double.parseDouble(pollFreqEdit.getText().toString()) / 100));
                graph1.getViewport().setScrollable(true);
                graph1.getViewport().setScalable(true);
                graph1.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph1.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph1.getGridLabelRenderer().setNumVerticalLabels(6);
                scope.addView(graph1);

                // The second graph, and the enabling of Clear and record, happen only for opMode
                // 0. Other modes leave those controls as they were.
                if (opMode == 0x00) {
                    graph2 = new com.jjoe64.graphview.GraphView(getActivity());

                    graph2.setTitle("DT237-0600 Channel 2 Input Polling Graph");

                    graph2.getViewport().setBackgroundColor(0);
                    // formatter1 is shared by the label formatters of both graphs.
                    formatter1.setMinimumFractionDigits(1);
                    formatter2 = NumberFormat.getInstance();
                    formatter2.setMinimumIntegerDigits(3);
                    formatter2.setMaximumIntegerDigits(3);
                    formatter2.setMinimumFractionDigits(3);
                    formatter2.setMaximumFractionDigits(3);
                    graph2.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(formatter1, formatter2));

                    graph2.addSeries(series2);

                    graph2.getViewport().setXAxisBoundsManual(true);
                    graph2.getViewport().setMinX(0);
                    graph2.getViewport().setMaxX((Double.parseDouble(pollFreqEdit.getText().toString()) / 100));
                    graph2.getViewport().setScrollable(true);
                    graph2.getViewport().setScalable(true);
                    graph2.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    graph2.getGridLabelRenderer().setNumHorizontalLabels(5);
                    graph2.getGridLabelRenderer().setNumVerticalLabels(6);
                    scope2.addView(graph2);

                    clearButton.setAlpha(1);
                    clearButton.setClickable(true);

                    recordCheckBox.setAlpha(1);
                    recordCheckBox.setClickable(true);
                }

                break;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);
        Button clearButton;

        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        clearButton = (Button) view.findViewById(R.id.Clear_Data);
        pollFreqEdit = (EditText) view.findViewById(R.id.pollFreq);

        // Sharing stays off until Clear closes a recording and enables it.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        /*
        update the state of the view
         */
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            // Device properties are read only when a device name is known. Without one, onResume
            // leaves the page.
            applyPollingState(view);
        }
        // This runs in either case. If applyPollingState was skipped, it uses the default field
        // values, opMode 0 and pollingType 0.
        setupGraphs(view);

        // This registers a focus change listener for the poll frequency box.
        // If user writes something less than the minimum interval, i.e. 0, this method will replace
        // with the minimum interval, and likewise for the maximum interval.
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Runs on both gaining and losing focus. Examples: empty or non-numeric text becomes
            // 100, 50 becomes 100, 99999 becomes 60000, and 250.7 becomes 200 after rounding down.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                try {
                    Double.parseDouble(pollFreqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }
                if (Double.parseDouble(pollFreqEdit.getText().toString()) < minPollFreq) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }

                if (Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollFreq) {
                    pollFreqEdit.setText(String.valueOf(maxPollFreq));
                }

                /*
                round down to a multiple of 100 ms
                 */
                Long temp = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                pollFreqEdit.setText(((temp / 100) * 100) + "");
            }
        });

        // This creates a public intent to email data from share button press
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the files of the last closed recording. file1 and file2 are set only when
                // Start opens a recording, and this button is enabled only after Clear closes one.
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");

                // Above API 23 the files are exposed as content URIs through this FileProvider
                // authority, which must match one declared in the manifest. Older versions pass
                // file URIs directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    ArrayList<Uri> fileList = new ArrayList<>();

                    fileList.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file1));
                    // Channel 2's file is attached only for opMode 0, matching the case in which
                    // it was written.
                    if (opMode == 0x00) {
                        fileList.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file2));
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, fileList);
                } else {
                    ArrayList<Uri> fileList = new ArrayList<>();

                    fileList.add(Uri.fromFile(file1));
                    if (opMode == 0x00) {
                        fileList.add(Uri.fromFile(file2));
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, fileList);
                }

                startActivity(Intent.createChooser(intent, "Send eMail.."));
            }
        });

        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recordRequested follows the box as the user set it, before a missing permission
                // unchecks it below.
                hasStoragePermission = checkStoragePermission();
                if (recordCheckBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }

                // Without permission the box is unchecked, and the runtime request with code 1 is
                // made when the notice is dismissed. The box is checked again by a later
                // applyPollingState that finds permission granted and recordRequested set.
                if (!hasStoragePermission) {
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("This app needs storage access");
                    alertDialogBuilder.setMessage("Storage permission is necessary to save the input data.");
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    1
                            );
                        }
                    });
                    alertDialogBuilder.show();
                }
                // This also resets the polling flag and the Start label. Start makes the record
                // box unclickable, so this handler runs only while polling is stopped.
                applyPollingState(getView());
            }
        });

        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The listener consumes every event by returning true, so a click is raised
                // through performClick when the release lands inside. Request code 6 brings the
                // chosen polling type back to onActivityResult.
                if (handleTouchHighlight(v, event)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        final Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stopping keeps any open recording. A checked box is left unclickable, which is
                // how Clear and onPause later recognize that the writers need closing, and a
                // restart then keeps writing to the same files.
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    channel1Text.setText("");
                    channel2Text.setText("");
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1f);
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1);
                        recordCheckBox.setClickable(true);
                    }

                } else {
                    /*
                    Open files for writing
                     */
                    if (recordCheckBox.isClickable()) {
                        // A new recording opens only when the box is clickable, meaning no
                        // recording is already open, and checked. The screen is kept on while
                        // recording, and Clear is relabelled because it will now close and save
                        // the files.
                        if (recordCheckBox.isChecked()) {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            // Both names are built, but channel 2's file is opened only for opMode
                            // 0.
                            String fileName1 = buildChannel1FileName();
                            String fileName2 = buildChannel2FileName();
                            Log.i("filename", fileName1);
                            // The files go in a fixed subdirectory of public external storage,
                            // created if absent. The result of mkdir is not checked, so a failure
                            // shows up as the IOException below.
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            file1 = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName1);
                            file2 = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName2);
                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                writer1 = new FileWriter(file1);
                                if (opMode == 0x00) {
                                    writer2 = new FileWriter(file2);
                                }
                                Log.i("file", "started");
                            } catch (IOException exc) {
                                // If a writer cannot be opened, the recording request is dropped
                                // and polling still starts without recording, since the unchecked
                                // box stops the runnable from writing.
                                exc.printStackTrace();
                                recordRequested = false;
                                recordCheckBox.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearButton.setText("CLEAR DATA");
                            }
                        }
                    }

                    // Format the poll interval
                    try {
                        // Same clamping and rounding as the focus listener, repeated so the value
                        // is checked even if that listener has not run. Long.parseLong in the
                        // runnable needs the whole-number text this produces.
                        Double.parseDouble(pollFreqEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        pollFreqEdit.setText(String.valueOf(minPollFreq));
                    }
                    if (Double.parseDouble(pollFreqEdit.getText().toString()) < minPollFreq) {
                        pollFreqEdit.setText(String.valueOf(minPollFreq));
                    }

                    if (Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollFreq) {
                        pollFreqEdit.setText(String.valueOf(maxPollFreq));
                    }

                    Long temp = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                    pollFreqEdit.setText(((temp / 100) * 100) + "");

                    // Build the graphics
                    if (pollFreqEdit.isEnabled()) {
                        // The display is rebuilt when the box is enabled, so the new interval sets
                        // the x window. The series themselves persist through the rebuild.
                        setupGraphs(getView());
                    }
                    pollFreqEdit.setEnabled(false);
                    pollFreqEdit.setAlpha(0.5f);
                    // The first tick comes one interval after Start; after that the runnable
                    // reschedules itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqEdit.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locking the record box while polling is part of the open-recording signal
                    // that Clear and onPause test.
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both series are emptied whatever the mode.
                series1.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                series2.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");

                // Checked but not clickable means a recording is open. Both this handler and onPause()
                // rely on this pair to decide whether to close the writers.
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        writer1.close();
                        if (opMode == 0x00) {
                            writer2.close();
                        }
                        // The file is scanned after closing so the CSV can be found through the
                        // media store. Only file1's path is passed to the scanner.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[]{file1.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        // The toast points to the share button, which is enabled below only on
                        // this path.
                        Toast toast = Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG);
                        toast.show();
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }

                    // Making the box clickable again marks the recording as closed, so the next
                    // Start opens new files.
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);

                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }
                // Clear always stops polling, unlocks the interval and rebuilds the display,
                // whether or not a recording was open.
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1f);
                try {
                    Double.parseDouble(pollFreqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphs(getView());
                // One interval is subtracted because the next tick adds an interval before
                // plotting. For example, 500 ms sets -0.5, so the first point lands at 0.0.
                elapsedTime = -Double.parseDouble(pollFreqEdit.getText().toString()) / 1000;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 6 is handled. The index is stored as a Short so that
        // the cast in applyPollingState succeeds, then the labels are refreshed and the display is
        // rebuilt for the new mode.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 6:
                        // The index defaults to 0, numeric mode, if the extra is missing.
                        pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                        applyPollingState(getView());
                        setupGraphs(getView());
                        break;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The application object must be a ConnectionManager for this cast to succeed.
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // A new fragment stores its pollingType, which is 0 at creation, in the shared map, so the
        // page opens in numeric mode.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        // The series are made here rather than in onCreateView, so recreating the view keeps the
        // plotted points.
        series1 = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
        series2 = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Returns whether WRITE_EXTERNAL_STORAGE is granted at runtime. The record handler uses the
     * result to decide whether to ask for it, and applyPollingState uses it to decide whether to
     * check the box again.
     */
    public boolean checkStoragePermission() {
        // Verify that storage is permitted.

        // before marshmallow, this is automatic.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // permission has been granted already
        boolean hasPermission = (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Hides any soft keyboard once the activity exists, using this fragment's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Polling stops and the labels reset only when the argument is false and isResumed() holds.
        if (isResumed()) {
            if (!isVisibleToUser) {
                // Hiding the page stops the loop but does not close an open recording; onPause
                // does that.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                applyPollingState(getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The display is rebuilt before the device check, using the opMode and pollingType already
        // held. The labels are refreshed afterwards only when a device is connected.
        setupGraphs(getView());
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {/*no device connected*/
            // Without a connected device the page returns to its parent activity.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applyPollingState(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same open-recording test and close-and-scan steps as Clear. The record box is
        // unlocked so the next Start opens new files, but the share button is not enabled on this
        // path.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                writer1.close();
                if (opMode == 0x00) {
                    writer2.close();
                }
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{file1.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast toast = Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException exc) {
                exc.printStackTrace();
            }

            recordCheckBox.setAlpha(1f);
            recordCheckBox.setClickable(true);
        }

        // Polling stops on every pause, recording or not, and onResume does not restart it.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

}

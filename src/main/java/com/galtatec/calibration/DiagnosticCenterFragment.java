/*
 * Runs a two-channel diagnostic screen that samples both inputs through a static ChannelConfig on
 * a Handler loop. It shows the readings either as two numeric readouts or as two scrolling point
 * graphs, and in graph mode it can record them to CSV files that can then be shared. applySettings
 * copies the device properties from the application's ConnectionManager into fields, and
 * setupGraphs builds the views for the current polling type. The start button checks the interval,
 * opens the writers and posts pollRunnable, which then reposts itself after each interval. The
 * record checkbox holds the session state: checked and unclickable means the writers are open, and
 * SAVE & CLEAR or onPause closes them.
 */
package com.galtatec.calibration;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
 * This is the fragment that implements the hardware
 * Diagnostic Center.
 *
 */
public class DiagnosticCenterFragment extends Fragment {

    // Operation mode
    private byte opMode;

    // Input type for channel 1
    private short inputType;

    // Input type for channel 2
    private short inputType2;

    // Application object holding the device properties
    private ConnectionManager connectionManager = null;

    /**
     * Runs pollRunnable. It is bound to the looper of the thread that constructs the fragment, and
     * a pending tick is cancelled only through removeCallbacks(pollRunnable).
     */
    private final Handler handler = new Handler();
    /**
     * Selects the view mode: 0 shows two numeric readouts, 1 shows two point graphs and allows CSV
     * recording. It is read from and written back to the POLLING_TYPE device property, and it also
     * indexes the Polling_Type string array.
     */
    private short pollingType = 0;
    /**
     * Decides whether the start button starts or stops. It is a plain flag, so clearing it alone
     * does not cancel a tick already posted on handler.
     */
    private boolean polling = false;
    private com.jjoe64.graphview.GraphView graph1;
    private com.jjoe64.graphview.GraphView graph2;

    /**
     * Created once in onCreate and added to each freshly built GraphView by setupGraphs. Points
     * therefore survive graph rebuilds and are dropped only by resetData in the clear handler or
     * by the 5000-point cap in appendData.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel1Series;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel2Series;
    /**
     * X coordinate of the next sample, in seconds. Each graph tick adds one interval, and the
     * clear handler sets it to minus one interval so the first tick after a clear lands on 0.0.
     */
    private double elapsedSeconds;
    /**
     * Scratch array reused for three different string arrays: input type names, polling type names
     * and poll units. Whoever indexes it must load the right array first.
     */
    private String[] units;
    private ValueTextView channel1Display;
    private ValueTextView channel2Display;
    /**
     * Index into the Poll_Units_SPx33 array for input types 0 to 7. It is set from
     * TEMPERATURE_UNIT in applySettings.
     */
    private byte temperatureUnit = 1;
    /**
     * Open only during a recording session. They are created when polling starts with the record
     * box checked, and closed by SAVE & CLEAR, onPause or a failed write. The channel 2 writer is
     * opened, written and closed only when opMode is 0.
     */
    private FileWriter channel1Writer;
    private FileWriter channel2Writer;
    private CheckBox recordBox;
    private ImageButton shareButton;
    private EditText pollFreqInput;
    /**
     * Bounds in milliseconds for the poll interval box. Values outside them are clamped before
     * polling starts and when the box changes focus.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    /**
     * Refreshed from hasStoragePermission() in applySettings and in the record click handler
     * rather than trusted from an earlier check.
     */
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked the record box even when the box had to be unticked for lack
     * of permission, so applySettings can tick it again once permission is present.
     */
    private boolean recordRequested = false;
    /**
     * Paths of the latest CSV files. The share button sends them, and it is enabled only after
     * SAVE & CLEAR has closed a session that set them.
     */
    private File channel1File;
    private File channel2File;
    /**
     * Static, so every instance of this fragment reads the channels through the same ChannelConfig
     * object.
     */
    private static final ChannelConfig sampler = new ChannelConfig();

    /**
     * Polling tick. It reads both channels, updates the readouts or graphs for the current
     * pollingType, writes CSV rows when recording, and then posts itself again after the interval
     * in the poll box. The loop therefore runs until something calls
     * handler.removeCallbacks(pollRunnable).
     */
    private final Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            float channel1Read;
            float channel2Read;

            // Both channels are sampled on every tick, even when opMode is not 0 and the second
            // channel is neither shown nor recorded.
            channel1Read = sampler.readChannel((byte) 0);
            channel2Read = sampler.readChannel((byte) 1);

            switch (pollingType) {
                // Numeric mode. units is reloaded here on every tick because applySettings leaves
                // it holding the polling type names. %.2f uses the device locale, so the decimal
                // separator can differ from the CSV rows, which use Locale.US.
                case 0:

                    Resources resources = getResources();
                    units = resources.getStringArray(R.array.Poll_Units_SPx33);

                    String formattedString = String.format(Locale.getDefault(),"%.2f", channel1Read);
                    // The input type picks the suffix. Type 0 falls through to 1, types 0 to 7
                    // take units[temperatureUnit], and types 8 and 9 take units[2]. Any other type
                    // leaves the readout text as it was, though refresh() still runs. Example: a
                    // reading of 21.456 with temperatureUnit 1 shows "21.46" followed by units[1].
                    switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE")) {
                        case 0:

                        case 1:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 2:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 3:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 4:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 5:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 6:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 7:
                            channel1Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 8:
                            channel1Display.setText(formattedString + units[2]);
                            break;
                        case 9:
                            channel1Display.setText(formattedString + units[2]);
                            break;
                        default:
                    }

                    channel1Display.refresh();

                    // The string is rebuilt from channel 2 only when OP_MODE is 0; otherwise
                    // formattedString still holds channel 1's text. In that case setupGraphs has
                    // not attached channel2Display to the layout.
                    if((byte) connectionManager.deviceProperties.get("OP_MODE") == 0){
                        formattedString = String.format(Locale.getDefault(),"%.2f", channel2Read);
                    }
                    switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE2")) {
                        case 0:

                        case 1:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 2:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 3:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 4:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 5:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 6:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 7:
                            channel2Display.setText(formattedString + units[temperatureUnit]);
                            break;
                        case 8:
                            channel2Display.setText(formattedString + units[2]);
                            break;
                        case 9:
                            channel2Display.setText(formattedString + units[2]);
                            break;
                        default:
                    }

                    channel2Display.refresh();
                    break;

                // Graph mode. The interval is re-read from the box on each tick, and the box is
                // disabled while polling, so the step stays the same within a run. Example: 500 ms
                // adds 0.5 s per tick.
                case 1:
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString()) / 1000.0;
                    // With scrollToEnd set to true, the viewport follows the newest point, and
                    // 5000 caps how many points each series keeps.
                    channel1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, channel1Read),true,5000);
                    channel2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, channel2Read),true,5000);

                    // Rows look like "12.5,3.14" followed by a newline. The time has one decimal
                    // in Locale.US, so the separator is always a dot, and the reading is
                    // String.valueOf of the float.
                    if (recordBox.isChecked()) {
                        try {
                            channel1Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(channel1Read) + "\n");
                            if (opMode == 0) {
                                channel2Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(channel2Read) + "\n");
                            }

                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                channel1Writer.close();
                                if (opMode == 0) {
                                    channel2Writer.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }


                // Case 1 falls through into this empty default, so both modes reach the reschedule
                // below.
                default:

            }

            // Reposting at the end keeps the loop alive. Long.parseLong needs a whole number, and
            // the start handler writes the rounded interval back as a Long string before the first
            // post.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    /**
     * Builds "<name>_Channel 1 Input_<yyyyMMdd>T<HHmmss>Z.csv" from the current time in
     * UTC. Every field after the year is zero padded to two digits.
     */
    private String buildChannel1FileName() {
        String channel1FileName;
        Calendar dateTimeCreated = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A missing DEVICE_NAME falls back to a fixed name, which the filter below reduces to
        // "DT233Channel1Input".
        String deviceName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ?
                connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT233 - Channel 1 Input";
        // Example: "Unit A-1" becomes "UnitA1", so spaces, dashes and other punctuation never
        // reach the file name from the device name.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]","");                  // keep only letters and digits
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        // The literal suffix is added after filtering, so its spaces do stay in the file name.
        channel1FileName = deviceName + "_Channel 1 Input";
        channel1FileName = channel1FileName + "_" + String.valueOf(dateTimeCreated.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1. March is returned as 2, becomes 3 and is
        // written as "03".
        if (dateTimeCreated.get(Calendar.MONTH) + 1 < 10) {
            channel1FileName = channel1FileName + "0" + String.valueOf(dateTimeCreated.get(Calendar.MONTH) + 1);
        } else {
            channel1FileName = channel1FileName + String.valueOf(dateTimeCreated.get(Calendar.MONTH) + 1);
        }

        // A day of 7 is written "07". The "T" that separates date from time is appended in both
        // branches.
        if (dateTimeCreated.get(Calendar.DAY_OF_MONTH) < 10) {
            channel1FileName = channel1FileName + "0" + String.valueOf(dateTimeCreated.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            channel1FileName = channel1FileName + String.valueOf(dateTimeCreated.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        // HOUR_OF_DAY runs from 0 to 23 in the UTC calendar, so 9 becomes "09" and 0 becomes "00".
        if (dateTimeCreated.get(Calendar.HOUR_OF_DAY) < 10) {
            channel1FileName = channel1FileName + "0" + dateTimeCreated.get(Calendar.HOUR_OF_DAY);
        } else {
            channel1FileName = channel1FileName + dateTimeCreated.get(Calendar.HOUR_OF_DAY);
        }

        if (dateTimeCreated.get(Calendar.MINUTE) < 10) {
            channel1FileName = channel1FileName + "0" + dateTimeCreated.get(Calendar.MINUTE);
        } else {
            channel1FileName = channel1FileName + dateTimeCreated.get(Calendar.MINUTE);
        }

        // The "Z.csv" ending marks the stamp as UTC and is appended in both branches.
        if (dateTimeCreated.get(Calendar.SECOND) < 10) {
            channel1FileName = channel1FileName + "0" + dateTimeCreated.get(Calendar.SECOND) + "Z.csv";
        } else {
            channel1FileName = channel1FileName + dateTimeCreated.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file","Created");
        return channel1FileName;
    }

    /**
     * Same construction as buildChannel1FileName, with "Channel 2 Input" in the name and in the
     * fallback. Each call reads the clock itself, so the two files from one start share a
     * timestamp only when both calls fall within the same second.
     */
    private String buildChannel2FileName() {
        String channel2FileName;
        Calendar dateTimeCreated = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ?
                connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT233 - Channel 2 Input";
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]","");                  // keep only letters and digits
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        channel2FileName = deviceName + "_Channel 2 Input";
        channel2FileName = channel2FileName + "_" + String.valueOf(dateTimeCreated.get(Calendar.YEAR));
        if (dateTimeCreated.get(Calendar.MONTH) + 1 < 10) {
            channel2FileName = channel2FileName + "0" + String.valueOf(dateTimeCreated.get(Calendar.MONTH) + 1);
        } else {
            channel2FileName = channel2FileName + String.valueOf(dateTimeCreated.get(Calendar.MONTH) + 1);
        }

        if (dateTimeCreated.get(Calendar.DAY_OF_MONTH) < 10) {
            channel2FileName = channel2FileName + "0" + String.valueOf(dateTimeCreated.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            channel2FileName = channel2FileName + String.valueOf(dateTimeCreated.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (dateTimeCreated.get(Calendar.HOUR_OF_DAY) < 10) {
            channel2FileName = channel2FileName + "0" + dateTimeCreated.get(Calendar.HOUR_OF_DAY);
        } else {
            channel2FileName = channel2FileName + dateTimeCreated.get(Calendar.HOUR_OF_DAY);
        }

        if (dateTimeCreated.get(Calendar.MINUTE) < 10) {
            channel2FileName = channel2FileName + "0" + dateTimeCreated.get(Calendar.MINUTE);
        } else {
            channel2FileName = channel2FileName + dateTimeCreated.get(Calendar.MINUTE);
        }

        if (dateTimeCreated.get(Calendar.SECOND) < 10) {
            channel2FileName = channel2FileName + "0" + dateTimeCreated.get(Calendar.SECOND) + "Z.csv";
        } else {
            channel2FileName = channel2FileName + dateTimeCreated.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file","Created");
        return channel2FileName;
    }
    /**
     * Copies the device properties into fields and refreshes the labels. It clears polling and
     * resets the button label but cancels no posted tick; setUserVisibleHint and onPause remove
     * pollRunnable themselves. Each cast unboxes the stored value, so every property must be
     * present and held as the matching boxed type.
     */
    private void applySettings(View v) {
        opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2 = (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        polling = false;



        Resources resources = getResources();
        Button pollButton = (Button) v.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");
        // channel1Display is still null on the first call from onCreateView, because setupGraphs
        // creates it afterwards. The readouts are cleared only in numeric mode.
        if (pollingType == 0 && channel1Display != null) {
            channel1Display.setText("");
            channel2Display.setText("");
        }

        TextView testText2 = (TextView) v.findViewById(R.id.TestText2);
        // All three channel 2 labels are shown only when opMode is 0.
        if (opMode != 0) {
            testText2.setVisibility(View.GONE);
        } else {
            testText2.setVisibility(View.VISIBLE);
        }

        TextView testInputType2 = (TextView) v.findViewById(R.id.TestInputType2);
        if (opMode != 0) {
            testInputType2.setVisibility(View.GONE);
        } else {
            testInputType2.setVisibility(View.VISIBLE);
        }

        TextView ch2PollingLabel = (TextView) v.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0) {
            ch2PollingLabel.setVisibility(View.GONE);
        } else {
            ch2PollingLabel.setVisibility(View.VISIBLE);
        }

        // The input type codes index the Input_Type_SPx33 names directly, so a code past the end
        // of the array throws ArrayIndexOutOfBoundsException.
        units = resources.getStringArray(R.array.Input_Type_SPx33);
        ((TextView) v.findViewById(R.id.TestInputType)).setText(units[inputType]);
        ((TextView) v.findViewById(R.id.TestInputType2)).setText(units[inputType2]);

        units = resources.getStringArray(R.array.Polling_Type);
        ((TextView) v.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        // Once permission is present, a pending record request ticks the box again here. This
        // branch never unticks it.
        hasStoragePermission=hasStoragePermission();
        if (recordRequested&&hasStoragePermission) {
            recordBox.setChecked(true);
        }
    }

    /**
     * Colours a view while it is pressed and reports a completed tap. It returns true only for an
     * up event whose point is still inside the view; every other event returns false.
     */
    private boolean handleTouchHighlight(View v, MotionEvent ev) {
        boolean handledHere = false;
        int action = ev.getActionMasked();
        // The bounds are in parent coordinates while the event coordinates are relative to the
        // view, so left and top are added back. Example: a view spanning 100 to 300 horizontally,
        // touched at x 50, tests 150, which is inside.
        Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch (action) {
            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN):
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(0xFFFFFFFF);
                handledHere = viewRect.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY());
                break;
            case (MotionEvent.ACTION_MOVE):
                // Dragging off the view removes the highlight, but dragging back onto it does not
                // restore it.
                if (!viewRect.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return handledHere;
    }

    /**
     * Rebuilds both graph areas for pollingType and resets the start button label. It runs from
     * onCreateView, onResume, onActivityResult, the start handler and the clear handler, so every
     * view made here is replaced each time. The two series are the only graph state carried
     * across.
     */
    private void setupGraphs(View v) {
        Resources resources = getResources();
        LinearLayout graphArea = (LinearLayout) v.findViewById(R.id.GraphArea);
        LinearLayout graphArea2 = (LinearLayout) v.findViewById(R.id.GraphArea2);
        final Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
        final Button startButton = (Button) v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        graphArea.removeAllViews();
        graphArea2.removeAllViews();
        switch (pollingType) {
            case 0:
                // Numeric mode builds two styled readouts. The second is created even when opMode
                // is not 0, so later code can always touch it, but it is attached only when opMode
                // is 0.
                Typeface newTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                channel1Display = new ValueTextView(getActivity());
                channel1Display.setMaxLines(1);
                channel1Display.setTypeface(newTypeface);
                channel1Display.setTextColor(Color.parseColor("#56AACF"));
                channel1Display.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Display.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Display.setBackgroundColor(0xFFFFFFFF);
                channel1Display.setText("");
                graphArea.addView(channel1Display);

                graphArea2 = (LinearLayout) v.findViewById(R.id.GraphArea2);
                graphArea2.removeAllViews();
                channel2Display = new ValueTextView(getActivity());
                channel2Display.setMaxLines(1);
                channel2Display.setTypeface(newTypeface);
                channel2Display.setTextColor(Color.parseColor("#56AACF"));
                channel2Display.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Display.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Display.setBackgroundColor(0xFFFFFFFF);
                channel2Display.setText("");
                if (opMode == 0) {
                    graphArea2.addView(channel2Display);
                    // The interval box is re-enabled only in this branch. In graph mode that is
                    // left to the start and clear handlers.
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);
                }
                break;
            // Graph mode. The X labels show at least one decimal, and the Y labels use the fixed
            // value format.
            case 1:
                graph1 = new com.jjoe64.graphview.GraphView(getActivity());
                graph1.setTitle("DT233-0600 Channel 1 Input Polling Graph");
                graph1.getViewport().setBackgroundColor(0);
                NumberFormat time = NumberFormat.getInstance();
                time.setMinimumFractionDigits(1);
                NumberFormat value = NumberFormat.getInstance();
                // Values are shown with at least three integer and exactly three fraction digits,
                // so 5.5 shows as 005.500. Higher integer digits are kept, so 1234.5 keeps all four.
                value.setMinimumIntegerDigits(3);
                value.setMaximumIntegerDigits(Integer.MAX_VALUE);
                value.setMinimumFractionDigits(3);
                value.setMaximumFractionDigits(3);
                graph1.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(time, value));
                graph1.addSeries(channel1Series);
                graph1.getViewport().setXAxisBoundsManual(true);
                graph1.getViewport().setMinX(0.00);
                // parseDouble throws on an empty string, so an empty box is first set to
                // minPollMs.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // The window is ten samples wide: the interval in ms divided by 100 equals ten
                // intervals in seconds. Example: 500 ms gives a window from 0 to 5.0 s.
                graph1.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100.0);
                graph1.getViewport().setScrollable(true);
                graph1.getViewport().setScalable(true);
                graph1.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph1.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph1.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(graph1);

                graph2 = new com.jjoe64.graphview.GraphView(getActivity());
                graph2.setTitle("DT233-0600 Channel 2 Input Polling Graph");
                graph2.getViewport().setBackgroundColor(0);

                // graph2 reuses the time format built for graph1; only the value format is created
                // again.
                time.setMinimumFractionDigits(1);
                value = NumberFormat.getInstance();
                value.setMinimumIntegerDigits(3);
                value.setMaximumIntegerDigits(Integer.MAX_VALUE);
                value.setMinimumFractionDigits(3);
                value.setMaximumFractionDigits(3);
                graph2.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(time, value));
                graph2.addSeries(channel2Series);
                graph2.getViewport().setXAxisBoundsManual(true);
                graph2.getViewport().setMinX(0.00);
                graph2.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100.0);
                graph2.getViewport().setScrollable(true);
                graph2.getViewport().setScalable(true);
                graph2.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph2.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph2.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea2.addView(graph2);

                // Graph mode enables clear and record; the start handler locks record again after
                // calling this method. Case 1 then falls through into the empty default.
                clearButton.setAlpha(1);
                clearButton.setClickable(true);
                recordBox.setAlpha(1);
                recordBox.setClickable(true);
            default:
        }
    }

    /**
     * Inflates the layout, wires every listener and returns the root. applySettings runs before
     * setupGraphs so that opMode and pollingType are current when the views are built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentRoot = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);

        // Kept in fields because the listeners and onPause use them after this method returns.
        recordBox = (CheckBox) fragmentRoot.findViewById(R.id.record);
        shareButton = (ImageButton) fragmentRoot.findViewById(R.id.shareButton);
        final Button clearButton = (Button) fragmentRoot.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) fragmentRoot.findViewById(R.id.pollFreq);

        // Sharing stays disabled until SAVE & CLEAR finishes a recording.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            applySettings(fragmentRoot);
        setupGraphs(fragmentRoot);

        // Clamp and round the poll interval when the edit box loses focus.
        fragmentRoot.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on every focus change, gaining focus as well as losing it, because hasFocus
                // is not checked. Examples: "abc" and "50" both become 100, "75000" becomes 60000,
                // and "1234.9" truncates to 1234 and then rounds down to 1200.
                try {
                    Double.parseDouble(pollFreqInput.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                Long pollFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                // Integer division rounds down to a multiple of 100 ms. Both bounds are multiples
                // of 100, so the result stays within the range.
                pollFreq = (pollFreq / 100) * 100;
                pollFreqInput.setText(pollFreq.toString());
            }
        });

        fragmentRoot.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Sends the CSV files as several attachments through a chooser.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                emailIntent.setType("text/plain");
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel1File));
                    // Channel 2's file is attached only when opMode is 0, matching when it was
                    // written.
                    if(opMode==0) {
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel2File));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(Uri.fromFile(channel1File));
                    if(opMode==0) {
                        uris.add(Uri.fromFile(channel2File));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });

        fragmentRoot.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's state records the user's intent first. If permission is missing the
                // box is unticked, but recordRequested keeps the intent so applySettings can
                // restore the tick later.
                hasStoragePermission=hasStoragePermission();
                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                if (!hasStoragePermission) {
                    recordBox.setChecked(false);
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The permission request waits until the explanation dialog is dismissed, and
                    // it uses request code 1.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();

                }
                // Runs after every click, so properties and permission are re-read. It also clears
                // the polling flag.
                applySettings(getView());
            }
        });

        // A touch listener is used instead of a click listener so handleTouchHighlight can colour
        // the button. Returning true consumes every event, so the move and up events keep
        // arriving.
        fragmentRoot.findViewById(R.id.Indicator_Button).setOnTouchListener(new ViewGroup.OnTouchListener() {
                                                                                @Override
                                                                                public boolean onTouch(View v, MotionEvent ev) {
                                                                                    if (handleTouchHighlight(v, ev)) {
                                                                                        v.performClick();
                                                                                        // Opens the list picker with the polling type names
                                                                                        // and the current selection. Request code 6 is
                                                                                        // matched in onActivityResult.
                                                                                        Intent customListIntent = new Intent(ActivityMain.getAppContext(),
                                                                                                ActivityCustomList.class);
                                                                                        customListIntent.putExtra("StringListId", R.array.Polling_Type);
                                                                                        customListIntent.putExtra("SelectedItem", (int) pollingType);
                                                                                        customListIntent.putExtra("Header", "Indicator Options");
                                                                                        startActivityForResult(customListIntent, 6);
                                                                                        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                                                                                    }
                                                                                    return true;

                                                                                }
                                                                            }
        );

        // One button toggles between start and stop using the polling flag.
        final Button startButton = (Button) fragmentRoot.findViewById(R.id.Start_Polling);
        fragmentRoot.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {

                                                                             @Override
                                                                             public void onClick(View v) {
                                                                                 // Sharing is disabled on every press, whether
                                                                                 // starting or stopping.
                                                                                 shareButton.setAlpha(0.5f);
                                                                                 shareButton.setClickable(false);
                                                                                 shareButton.setEnabled(false);
                                                                                 if (polling) {
                                                                                     // Stopping cancels the next tick, clears the
                                                                                     // readouts and unlocks the interval box.
                                                                                     handler.removeCallbacks(pollRunnable);
                                                                                     startButton.setText("START POLLING");
                                                                                     polling = false;
                                                                                     channel1Display.setText("");
                                                                                     channel2Display.setText("");
                                                                                     pollFreqInput.setEnabled(true);
                                                                                     pollFreqInput.setAlpha(1);
                                                                                     // A checked box stays locked after stopping so the
                                                                                     // open writers are kept until SAVE & CLEAR or onPause()
                                                                                     // closes them. Checked-and-unclickable is the state
                                                                                     // both of those test for.
                                                                                     if (recordBox.isChecked()) {
                                                                                         recordBox.setAlpha(0.5f);
                                                                                         recordBox.setClickable(false);
                                                                                     } else {
                                                                                         recordBox.setAlpha(1);
                                                                                         recordBox.setClickable(true);
                                                                                     }
                                                                                 } else {
                                                                                     // An unclickable box means a session stopped earlier
                                                                                     // still has open writers, so no new files are made
                                                                                     // and rows keep appending to the same ones. Only a
                                                                                     // clickable, checked box starts a new session.
                                                                                     if (recordBox.isClickable()) {
                                                                                         if (recordBox.isChecked()) {
                                                                                             // The screen stays on for the session. The flag is
                                                                                             // cleared by SAVE & CLEAR, onPause, or a failed open
                                                                                             // or write.
                                                                                             getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                                                             clearButton.setText("SAVE & CLEAR");
                                                                                             Log.i("file","Starting");
                                                                                             String channel1FileName = buildChannel1FileName();
                                                                                             // Both names are built, but the channel 2 file is
                                                                                             // created only when opMode is 0.
                                                                                             String channel2FileName = buildChannel2FileName();

                                                                                             Log.i("filename",channel1FileName);
                                                                                             // The result of mkdir is ignored. An existing folder
                                                                                             // is fine, and the FileWriter constructors report
                                                                                             // any remaining problem as an IOException.
                                                                                             File folder = Environment.getExternalStoragePublicDirectory("ExampleVendor");
                                                                                             folder.mkdir();

                                                                                             channel1File = new File(Environment.getExternalStoragePublicDirectory("ExampleVendor"),
                                                                                                     channel1FileName);
                                                                                             channel2File = new File(Environment.getExternalStoragePublicDirectory("ExampleVendor"),
                                                                                                     channel2FileName);
                                                                                             try {
                                                                                                 Environment.getExternalStoragePublicDirectory("ExampleVendor").mkdir();
                                                                                                 channel1Writer = new FileWriter(channel1File);
                                                                                                 if(opMode==0) { channel2Writer = new FileWriter(channel2File); }
                                                                                                 Log.i("file","started");
                                                                                             } catch (IOException e) {
                                                                                                 // On failure the box is unticked, so ticks skip
                                                                                                 // writing and SAVE & CLEAR and onPause attempt no
                                                                                                 // close.
                                                                                                 e.printStackTrace();
                                                                                                 recordBox.setChecked(false);
                                                                                                 getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                                                                 clearButton.setText("CLEAR DATA");
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                     // The same checks as the focus listener are
                                                                                     // repeated, so the interval is valid even if the box
                                                                                     // never lost focus before the press. Example:
                                                                                     // "250.7" becomes 200.
                                                                                     try {
                                                                                         Double.parseDouble(pollFreqInput.getText().toString());
                                                                                     } catch (NumberFormatException e) {
                                                                                         pollFreqInput.setText(String.valueOf(minPollMs));
                                                                                     }
                                                                                     if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                                                                                         pollFreqInput.setText(String.valueOf(minPollMs));
                                                                                     }
                                                                                     if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                                                                                         pollFreqInput.setText(String.valueOf(maxPollMs));
                                                                                     }
                                                                                     Long pollFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                                                                                     pollFreq = (pollFreq / 100) * 100;
                                                                                     pollFreqInput.setText(pollFreq.toString());
                                                                                     // The graphs are rebuilt only while the box is still
                                                                                     // enabled, which fits the X window to the new
                                                                                     // interval; the series keep their points.
                                                                                     if (pollFreqInput.isEnabled()) {
                                                                                         setupGraphs(getView());
                                                                                     }
                                                                                     pollFreqInput.setEnabled(false);
                                                                                     pollFreqInput.setAlpha(0.5f);
                                                                                     // The first tick comes one interval after the press,
                                                                                     // and after that the runnable reposts itself.
                                                                                     handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                                                                                     startButton.setText("STOP POLLING");
                                                                                     polling = true;
                                                                                     // Locking has to come after setupGraphs, because
                                                                                     // graph mode's setupGraphs makes the box clickable.
                                                                                     // A checked, locked box later signals open writers.
                                                                                     recordBox.setAlpha(0.5f);
                                                                                     recordBox.setClickable(false);
                                                                                 }
                                                                             }
                                                                         }

        );

        // Clears the plotted points and, when a recording session is open, closes and saves its
        // files. It always stops polling and rebuilds the views.
        clearButton.setOnClickListener(new View.OnClickListener() {

                                           @Override
                                           public void onClick(View v) {
                                               // Guarantees a number for the parseDouble calls in
                                               // setupGraphs and below.
                                               if (pollFreqInput.getText().toString().isEmpty()) {
                                                   pollFreqInput.setText(String.valueOf(minPollMs));
                                               }
                                               channel1Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                                               channel2Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                                               clearButton.setText("CLEAR DATA");

                                               // Checked and unclickable means a session with open
                                               // writers; onPause uses the same test.
                                               if (recordBox.isChecked() && !recordBox.isClickable()) {

                                                   getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                   try {
                                                       channel1Writer.close();
                                                       if(opMode==0){channel2Writer.close();}
                                                       // Only channel 1's file is handed to the media
                                                       // scanner.
                                                       MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                                               new String[]{channel1File.toString()},
                                                               null,
                                                               new MediaScannerConnection.OnScanCompletedListener() {
                                                                   public void onScanCompleted(String path, Uri uri) {
                                                                       Log.i("ExternalStorage", "Scanned " + path + ":");
                                                                       Log.i("ExternalStorage", "-> uri=" + uri);
                                                                   }
                                                               });
                                                       Toast toast;
                                                       toast = Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG);
                                                       toast.show();
                                                   } catch (IOException e) {
                                                       e.printStackTrace();
                                                   }
                                                   // Unlocking lets the next start open fresh files,
                                                   // and enabling share exposes the files just closed.
                                                   recordBox.setAlpha(1);
                                                   recordBox.setClickable(true);

                                                   shareButton.setAlpha(1);
                                                   shareButton.setClickable(true);
                                                   shareButton.setEnabled(true);
                                               }

                                               pollFreqInput.setEnabled(true);
                                               pollFreqInput.setAlpha(1);
                                               // The pending tick is removed; setupGraphs then
                                               // resets the start button label.
                                               handler.removeCallbacks(pollRunnable);
                                               polling = false;
                                               setupGraphs(getView());
                                               // Example: an interval of 200 gives -0.2, so the
                                               // first tick after a restart adds 0.2 and plots at
                                               // 0.0. Before any clear, elapsedSeconds starts at 0,
                                               // so that run's first point sits at one interval.
                                               elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000.0;
                                           }
                                       }

        );
        return fragmentRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (6): {
                    // Stored back as a Short, the type applySettings casts POLLING_TYPE to. A
                    // missing extra gives 0.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    // applySettings reads back the value just stored, and setupGraphs then
                    // switches the views to the chosen mode.
                    applySettings(getView());
                    setupGraphs(getView());
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        channel1Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[]{});
        channel2Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[]{});
    }

    /**
     * Checked fresh on each call, so a grant made since the last check is seen by the record
     * handler and applySettings.
     */
    public boolean hasStoragePermission(){
        boolean isPermissionGranted=false;
        if(Build.VERSION.SDK_INT < 23){
            // no need to ask for runtime write permission
            //sdk prior to marshmallow ask for install time permission
            isPermissionGranted=true;
        } else {
            isPermissionGranted = (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
        }
        return isPermissionGranted;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard for this fragment's window once the activity has been created.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is hidden and isResumed() holds, polling is stopped and settings are
        // re-read from the device properties.
        if (isResumed() && !isVisibleToUser) {
            // Removing the callback is needed here because applySettings only clears the flag.
            handler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the views from the opMode and pollingType set by the last applySettings, before
        // the properties are read again below.
        setupGraphs(getView());
        // Without a DEVICE_NAME the settings are not applied, and NavUtils.navigateUpFromSameTask is called with getActivity() instead.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends an open session as SAVE & CLEAR does, but the box stays checked and locked and
        // sharing stays disabled.
        if (recordBox.isChecked() && !recordBox.isClickable()) {

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                channel1Writer.close();
                if(opMode == 0){channel2Writer.close();}
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{channel1File.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast toast;
                toast = Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The pending tick is cancelled so no reads run while the fragment is paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
}

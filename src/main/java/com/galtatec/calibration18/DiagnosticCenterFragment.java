/*
 * Shows live readings from two input channels of a connected device, either as large numeric text
 * or as scrolling point graphs, and can log each channel to a CSV file that is later shared by
 * mail. Device settings come from the application object's deviceProperties map: refreshSettings
 * copies them into fields and labels, and setupGraphs rebuilds the display areas for the chosen
 * polling type. The start button posts pollRunnable on the handler, and each run reads both
 * channels, updates the text or graphs, appends CSV rows while recording, and reposts itself at
 * the entered interval. Log files are opened on a start, stay open across stop and restart, and
 * are closed by Clear_Data or onPause, after which the share button can send them. The second
 * channel's value view, graph and log writer are set up only when OP_MODE is 0.
 */
package com.galtatec.calibration18;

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
 * Instance fields hold the state shared by the poll runnable, the button listeners and the
 * lifecycle callbacks, so each of them reads values the others last wrote, such as opMode,
 * pollingType, the interval text and the open writers.
 */
public class DiagnosticCenterFragment extends Fragment {

    /**
     * Static, so every instance of this fragment reads through the same ChannelConfig object.
     */
    private static final ChannelConfig reader = new ChannelConfig();
    /**
     * The start button posts this with the interval as its delay, so the first reading arrives one
     * interval after the press, not at once.
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            // readInput is called with 0 and then 1 on every run, in both polling types, before
            // the type is checked.
            final float channel1Reading = reader.readInput((byte)0);
            final float channel2Reading = reader.readInput((byte)1);
            String textReading1;
            String textReading2;
            String pollData1;
            String pollData2;


            // pollingType 0 updates the numeric views and 1 appends to the graph series; any other
            // value only reposts.
            switch (pollingType) {
                case 0:
                    Resources res = getResources();
                    // labels is a scratch field that refreshSettings also overwrites; here its
                    // element 0 is the unit suffix added to both readings.
                    labels = res.getStringArray(R.array.Poll_Units_TTx37);
                    // Two decimals in the default locale, so a reading of 3.14159 shows as 3.14,
                    // or 3,14 where the locale uses a decimal comma.
                    textReading1 = String.format(Locale.getDefault(), "%.2f", channel1Reading);
                    pollValueView1.setText(textReading1 + labels[0]);
                    pollValueView1.refresh();
                    // OP_MODE is read from the map on each run rather than from opMode; when it is
                    // not 0 the second view repeats the channel 1 text, and setupGraphs leaves
                    // that view out of the layout in that mode.
                    if((byte) connection.deviceProperties.get("OP_MODE") == 0){
                        textReading2 = String.format(Locale.getDefault(), "%.2f", channel2Reading);}
                    else{
                        textReading2 = textReading1;}
                    pollValueView2.setText(textReading2 + labels[0]);
                    pollValueView2.refresh();

                    break;
                case 1:
                    // Time advances by the interval, not by the wall clock: with 500 in the field
                    // each run adds 0.5 s. Clear_Data starts the count at minus one interval, so
                    // the first point after it lands at 0.0.
                    elapsedSeconds += Double.parseDouble(pollFreqEdit.getText().toString())/1000.0d;
                    // With scrollToEnd true the viewport follows the newest point, and once 5000
                    // points are stored the oldest is dropped. Channel 2 data is appended even
                    // when its graph is not shown.
                    channel1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, channel1Reading), true, 5000);

                    channel2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, channel2Reading), true, 5000);
                    // Rows are written only while the box is checked; the writers were opened by
                    // the start button.
                    if(recordCheckBox.isChecked()) {
                        try {
                            // Locale.US keeps a dot as the decimal separator, so the comma stays
                            // the only field separator; a row looks like 12.5,3.14159 with the
                            // reading in full float form.
                            pollData1 = String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(channel1Reading) + "\n";
                            writer1.write(pollData1);
                            // Uses the cached opMode, the same condition under which the start
                            // button opened writer2.
                            if (opMode == 0) {
                                pollData2 = String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(channel2Reading) + "\n";
                                writer2.write(pollData2);
                            }
                            Log.i("data", "written");

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // Clearing recordWanted stops refreshSettings from checking the box
                            // again.
                            recordWanted = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                writer1.close();
                                if (opMode == 0) {
                                    writer2.close();
                                }
                            } catch (IOException closeError) {
                                // A failure while closing is only logged; the writer fields keep
                                // their closed objects.
                                closeError.printStackTrace();
                            }
                        }
                    }

                    break;
            }
            // The runnable reschedules itself, so polling continues until removeCallbacks runs in
            // the stop button, Clear_Data, f() or onPause().
            handler.postDelayed(this, Long.parseLong(pollFreqEdit.getText().toString()));
        }
    };
    /**
     * The application object, cast in onCreate; deviceProperties is the settings map read
     * throughout this class.
     */
    private ConnectionManager connection = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so pollRunnable runs on that
     * thread and updates views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Cached OP_MODE from refreshSettings; 0 enables the second channel's view, graph and log
     * file.
     */
    private byte opMode;
    /**
     * Indexes the input type names in refreshSettings, so it must lie within that array's bounds.
     */
    private short inputType = 0;
    private short inputType2 = 0;
    /**
     * 0 for numeric text, 1 for graphs; set by refreshSettings from the map and by
     * onActivityResult from the list choice.
     */
    private short pollingType = 0;
    /**
     * True from a start press until the next stop, clear, pause, hide or refreshSettings call.
     */
    private boolean polling = false;
    // Graph variables
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel1Series;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel2Series;
    private com.jjoe64.graphview.GraphView graph1;
    private com.jjoe64.graphview.GraphView graph2;
    /**
     * Seconds on the graph X axis and in the CSV rows; it is 0 for a new instance and is not reset
     * by a stop and restart.
     */
    private double elapsedSeconds;
    private EditText pollFreqEdit;
    /**
     * Bounds in milliseconds for the poll interval field; text that is not a number falls back to
     * minPollMs.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    private String[] labels;
    /**
     * Log files of the current or last recording; the share button attaches them, so they are only
     * set after a start with recording.
     */
    private File file1;
    private File file2;
    /**
     * Open from a recording start until Clear_Data, onPause or a write failure closes them;
     * writer2 is opened only when opMode is 0.
     */
    private FileWriter writer1;
    private FileWriter writer2;

    private boolean hasPermission = false;
    /**
     * The user's choice on the record box, kept so refreshSettings can check the box again once
     * permission is present.
     */
    private boolean recordWanted = false;

    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private ValueTextView pollValueView1;
    private ValueTextView pollValueView2;


    /**
     * Builds the channel 1 log name: device name with non-alphanumerics removed, the Channel 1
     * Input suffix, then a UTC stamp of year, month and day, T, hour, minute and second, each
     * field after the year padded to two digits, then Z and .csv. A name of AB-12 gives
     * AB12_Channel 1 Input_ followed by the stamp.
     */
    private String createChannel1FileName() {
        // UTC, so the trailing Z in the name matches the clock used.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String baseName;
        String logFileName;
        String deviceName =  "DT238 - Channel 1 Input";
        // The map is read twice; when the name is absent the fallback constant is used, and it
        // also loses its spaces and dashes.
        if(connection.deviceProperties.get("DEVICE_NAME") != null){
            deviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", ""); //remove non-alphanumeric characters from name
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        baseName = deviceName + "_Channel 1 Input";
        logFileName = baseName + "_";
        logFileName += String.valueOf( now.get(Calendar.YEAR));
        //Months start at zero
        if (now.get(Calendar.MONTH) + 1 < 10) {
            logFileName += "0" + String.valueOf( now.get(Calendar.MONTH) + 1);
        } else {
            logFileName += String.valueOf( now.get(Calendar.MONTH) + 1);
        }

        // The day is followed by T, which separates the date from the time.
        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            logFileName += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            logFileName += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            logFileName += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            logFileName += now.get(Calendar.HOUR_OF_DAY);
        }

        if (now.get(Calendar.MINUTE) < 10) {
            logFileName += "0" + now.get(Calendar.MINUTE);
        } else {
            logFileName += now.get(Calendar.MINUTE);
        }

        // The seconds field closes the stamp with Z and the .csv extension.
        if (now.get(Calendar.SECOND) < 10) {
            logFileName += "0" + now.get(Calendar.SECOND) + "Z" + ".csv";
        } else {
            logFileName += now.get(Calendar.SECOND) + "Z" + ".csv";
        }

        Log.i("file", "Created");
        return logFileName;
    }

    /**
     * Same pattern as createChannel1FileName with Channel 2 Input in the base name; it reads its
     * own clock, so its stamp is taken separately from channel 1's.
     */
    private String createChannel2FileName() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String baseName;
        String logFileName;
        String deviceName =  "DT238 - Channel 2 Input";
        if(connection.deviceProperties.get("DEVICE_NAME") != null){
            deviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", ""); //remove non-alphanumeric characters from name
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        baseName = deviceName + "_Channel 2 Input";
        logFileName = baseName + "_";
        logFileName += String.valueOf( now.get(Calendar.YEAR));
        //Months start at zero
        if (now.get(Calendar.MONTH) + 1 < 10) {
            logFileName += "0" + String.valueOf( now.get(Calendar.MONTH) + 1);
        } else {
            logFileName += String.valueOf( now.get(Calendar.MONTH) + 1);
        }

        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            logFileName += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            logFileName += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            logFileName += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            logFileName += now.get(Calendar.HOUR_OF_DAY);
        }

        if (now.get(Calendar.MINUTE) < 10) {
            logFileName += "0" + now.get(Calendar.MINUTE);
        } else {
            logFileName += now.get(Calendar.MINUTE);
        }

        if (now.get(Calendar.SECOND) < 10) {
            logFileName += "0" + now.get(Calendar.SECOND) + "Z" + ".csv";
        } else {
            logFileName += now.get(Calendar.SECOND) + "Z" + ".csv";
        }

        Log.i("file", "Created");
        return logFileName;
    }

    /**
     * Copies device settings from deviceProperties into fields and refreshes the channel labels,
     * the indicator text and the record box inside the given view. It also clears the polling flag
     * and resets the start button label, so after any call the button reads START POLLING.
     */
    private void refreshSettings(View view) {
        opMode = (byte) connection.deviceProperties.get("OP_MODE");
        inputType = (short) (byte) connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (short) (byte) connection.deviceProperties.get("INPUT_TYPE2");
        // These casts must match the boxed types stored in deviceProperties, or they throw
        // ClassCastException. POLLING_TYPE is stored as a Short by onCreate(Bundle) and by the list
        // result, and the other three are read as Byte.
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");

        polling = false;
        Resources res = getResources();
        Button startButton = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling);
        startButton.setText("START POLLING");

        // The numeric views exist only after setupGraphs has built them for polling type 0.
        if (pollingType == 0 && pollValueView1 != null) {
            pollValueView1.setText("");
            pollValueView2.setText("");
        }

        TextView label = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.TestText2);
        // The channel 2 labels are visible only in OP_MODE 0.
        if (opMode != 0) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }

        label = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.TestInputType2);
        if (opMode != 0) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }

        label = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Ch2_Polling_Label);
        if (opMode != 0) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
        }

        label = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.TestInputType);

        //Use resources to show val labels corresponding to channel input type.
        labels = res.getStringArray(R.array.Input_Type_TTx38);
        // inputType indexes the input type names; a value past the array's end throws
        // ArrayIndexOutOfBoundsException.
        label.setText(labels[inputType]);

        label = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.TestInputType2);

        //Use resources to show val labels corresponding to channel input type.
        labels = res.getStringArray(R.array.Input_Type_TTx38);
        label.setText(labels[inputType2]);

        labels = res.getStringArray(R.array.Polling_Type);

        TextView indicatorText = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Indicator_TextView);
        // pollingType picks the indicator text from the same list that the indicator button opens.
        indicatorText.setText(labels[pollingType]);

        // Permission is read again on each refresh, so a grant made while away from the fragment
        // is seen here.
        hasPermission = hasStoragePermission();

        // Checks the box when the user wanted recording and permission is present; this step never
        // unchecks it.
        if (recordWanted && hasPermission) {
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * hitRect is the view's frame in its parent's coordinates, and the event position, which is
     * relative to the view, is shifted by left and top into the same space before testing.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {
        // Highlights the view while it is pressed; returns true when
        // the touch is released inside the view's bounds


        int action = event.getActionMasked();
        int left = v.getLeft();
        int top = v.getTop();
        int right = v.getRight();
        int bottom = v.getBottom();

        Rect hitRect = new Rect(left, top, right, bottom);

        switch (action) {
            // A press turns the view light blue; the method returns false, but the touch listener
            // still returns true so it keeps receiving the gesture.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                return false;
            // Dragging outside drops the highlight; moving back inside does not restore it.
            case MotionEvent.ACTION_MOVE:
                if (!hitRect.contains(v.getLeft() + (int) event.getX(), v.getTop() +
                        (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                    return false;
                }
                return false;
            // Only a release inside the frame returns true, which the caller treats as a click.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                return hitRect.contains(v.getLeft() + (int) event.getX(), v.getTop() +
                        (int) event.getY());
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                return false;
            default:
                return false;
        }
    }

    /**
     * Rebuilds both display areas for the current pollingType: type 0 adds new large value views,
     * type 1 adds new GraphViews bound to the long-lived series. It uses opMode and pollingType as
     * refreshSettings or the list result last set them.
     */
    private void setupGraphs(View view) {
        Resources res = getResources();
        LinearLayout graphLayout = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.GraphArea);
        LinearLayout graphLayout2 = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.GraphArea2);

        Button clearButton = view.findViewById(R.id.Clear_Data);

        Button startPollingButton = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling);

        // Every rebuild also resets the start button label.
        startPollingButton.setText("START POLLING");

        // Old views are removed so repeated calls do not stack widgets.
        graphLayout.removeAllViews();
        graphLayout2.removeAllViews();

        switch (pollingType) {
            case 0:
                // The font is loaded from the app assets and shared by both value views.
                Typeface typeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                pollValueView1 = new ValueTextView(getActivity());
                pollValueView1.setMaxLines(1);
                pollValueView1.setTypeface(typeface);
                pollValueView1.setTextColor(Color.parseColor("#56AACF"));
                pollValueView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.galtatec.acromagagilityconfigtool.R.dimen.text_size_poll));
                pollValueView1.setGravity(Gravity.CENTER_HORIZONTAL);
                pollValueView1.setBackgroundColor(Color.WHITE);
                pollValueView1.setText("");
                graphLayout.addView(pollValueView1);

                graphLayout2 = view.findViewById(com.galtatec.acromagagilityconfigtool.R.id.GraphArea2);
                graphLayout2.removeAllViews();

                // pollValueView2 is always created so the runnable and the stop button can update
                // it, but it is placed in the layout only in OP_MODE 0, which also re-enables the
                // interval field.
                pollValueView2 = new ValueTextView(getActivity());
                pollValueView2.setMaxLines(1);
                pollValueView2.setTypeface(typeface);
                pollValueView2.setTextColor(Color.parseColor("#56AACF"));
                pollValueView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.galtatec.acromagagilityconfigtool.R.dimen.text_size_poll));
                pollValueView2.setGravity(Gravity.CENTER_HORIZONTAL);
                pollValueView2.setBackgroundColor(Color.WHITE);
                pollValueView2.setText("");

                if(opMode == 0){ graphLayout2.addView(pollValueView2);
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1f);
                }
                break;
            case 1:

                // A new GraphView is built on each call, with its X range taken from the current
                // interval.
                graph1 = new com.jjoe64.graphview.GraphView(getActivity());
                graph1.setTitle("DT238-0600 Channel 1 Input Polling Graph");

        graph1.getViewport().setBackgroundColor(0);
        // Y labels show at least one decimal; X labels show exactly three integer and three
        // decimal digits, so 5 appears as 005.000 with the locale's separator.
        NumberFormat yAxis = NumberFormat.getInstance();
        yAxis.setMinimumFractionDigits(1);
        NumberFormat xAxis = NumberFormat.getInstance();
        xAxis.setMinimumIntegerDigits(3);
        xAxis.setMaximumIntegerDigits(3);
        xAxis.setMinimumFractionDigits(3);
        xAxis.setMaximumFractionDigits(3);
        // set formatter to graph
        graph1.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(yAxis, xAxis));



        // channel1Series is created once in onCreate(Bundle), so each rebuilt graph is passed the same
        // data until Clear_Data empties it.
        graph1.addSeries(channel1Series);

        graph1.getViewport().setXAxisBoundsManual(true);

        graph1.getViewport().setMinX(0.0);
        // Text that is not a number is replaced with minPollMs before the interval is parsed for
        // the axis.
        try {
            Double.parseDouble(pollFreqEdit.getText().toString());
        } catch (NumberFormatException e) {
            pollFreqEdit.setText(String.valueOf(minPollMs));
        }
        // The visible window is interval/100 seconds, which is ten samples wide: 500 ms gives 5.0
        // s and 100 ms gives 1.0 s.
        graph1.getViewport().setMaxX(Double.parseDouble(pollFreqEdit.getText().toString())/100);

        // Scrolling and pinch zoom are allowed on top of the manual bounds.
        graph1.getViewport().setScrollable(true);
        graph1.getViewport().setScalable(true);
        graph1.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
        graph1.getGridLabelRenderer().setNumHorizontalLabels(5);
        graph1.getGridLabelRenderer().setNumVerticalLabels(6);


        graphLayout.addView(graph1);

                // The second graph, and the clear and record controls enabled with it, are set up
                // only in OP_MODE 0.
                if(opMode == 0){
                    graph2 = new com.jjoe64.graphview.GraphView(getActivity());
                    graph2.setTitle("DT238-0600 Channel 2 Input Polling Graph");

                    graph2.getViewport().setBackgroundColor(0);
                    // yAxis is reused from graph1, while a new xAxis format is built with the same
                    // settings.
                    yAxis.setMinimumFractionDigits(1);
                    xAxis = NumberFormat.getInstance();
                    xAxis.setMinimumIntegerDigits(3);
                    xAxis.setMaximumIntegerDigits(3);
                    xAxis.setMinimumFractionDigits(3);
                    xAxis.setMaximumFractionDigits(3);
                    // set formatter to graph
                    graph2.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(yAxis, xAxis));

                    graph2.addSeries(channel2Series);


                    graph2.getViewport().setXAxisBoundsManual(true);

                    graph2.getViewport().setMinX(0.0);
                    graph2.getViewport().setMaxX(Double.parseDouble(pollFreqEdit.getText().toString())/100);

                    graph2.getViewport().setScrollable(true);
                    graph2.getViewport().setScalable(true);
                    graph2.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    graph2.getGridLabelRenderer().setNumHorizontalLabels(5);
                    graph2.getGridLabelRenderer().setNumVerticalLabels(6);


                    graphLayout2.addView(graph2);
                    clearButton.setAlpha(1f);
                    clearButton.setClickable(true);
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);}

                break;
            default:
                break;
        }
    }

    /**
     * Inflates the layout, builds the first display and wires the interval field, share, record,
     * indicator, start/stop and clear controls; the listeners share state through the fragment's
     * fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(com.galtatec.acromagagilityconfigtool.R.layout.fragment_diagnostic_center_dt, container, false);

        recordCheckBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        Button clearButton = view.findViewById(R.id.Clear_Data);

        pollFreqEdit = view.findViewById(R.id.pollFreq);

        // Share stays disabled until Clear_Data closes a recording.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);


        // Update display according to device configuration. Draws graphs etc.

        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            // Settings are loaded only when a device name is known; otherwise onResume navigates
            // up.
            refreshSettings(view);
        }
        setupGraphs(view);

        // Clamp the poll interval to the allowed range, rounded down to 100 ms
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Clamp examples: 250 becomes 200, 50.9 becomes 100, 70000 becomes 60000, and text
            // that is not a number becomes 100.
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    Double.parseDouble(pollFreqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqEdit.setText(String.valueOf(minPollMs));
                }
                if(Double.parseDouble(pollFreqEdit.getText().toString()) < minPollMs) {
                    pollFreqEdit.setText(String.valueOf(minPollMs));
                }

                if(Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollMs) {
                    pollFreqEdit.setText(String.valueOf(maxPollMs));
                }
                // The long cast drops any fraction, then integer division rounds down to a
                // multiple of 100.
                Long pollnum = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                pollnum = ((pollnum/100)* 100);

                pollFreqEdit.setText(pollnum.toString());
            }
        });

        // Open external mail app with recorded data attached.
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SEND_MULTIPLE carries a list of URIs in EXTRA_STREAM; the chooser lets
                // the user pick the mail app.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");

                // On API levels above 23, files are shared as content URIs through FileProvider
                // with the "com.galtatec.file.provider" authority. Older levels share plain file
                // URIs.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                    ArrayList<Uri> URIs = new ArrayList<Uri>();
                    URIs.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file1));
                    // file2 is attached only in OP_MODE 0, the same condition under which writer2
                    // is opened.
                    if(opMode == 0){
                       URIs.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", file2));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, URIs);

                } else {
                    ArrayList<Uri> URIs = new ArrayList<Uri>();
                    URIs.add(Uri.fromFile(file1));
                    if(opMode == 0){
                        URIs.add(Uri.fromFile(file2));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, URIs);

                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }

        });


        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Permission and the user's wish are recorded before the box may be changed below.
                hasPermission = hasStoragePermission();

                if(recordCheckBox.isChecked()) {
                    recordWanted = true;
                } else {
                    recordWanted = false;
                }

                // Without permission the box is unchecked and an explanation is shown; the
                // request, code 1, is made when the dialog is dismissed, by OK or any other way.
                if(!hasPermission) {
                    recordCheckBox.setChecked(false);

                    AlertDialog.Builder oDialog;
                    oDialog = new AlertDialog.Builder(getActivity());

                    oDialog.setTitle("This app needs storage access");
                    oDialog.setMessage("Storage permission is necessary to save the input data.");
                    oDialog.setPositiveButton(android.R.string.ok, null);

                    oDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        // requestPermissions exists from API 23, and this dialog only appears when
                        // hasStoragePermission is false, which needs API 23 or later.
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    , 1);
                        }
                    });

                    oDialog.show();

                }
                // refreshSettings checks the box again when permission is already present and
                // recording was wanted.
                refreshSettings(getView());
            }});

        // View changes to Indicator Panel Display
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            // Always returns true so this listener receives the whole gesture; a release inside
            // the button opens the polling type list.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean highlightResult = highlightOnTouch(v, event);
				if (highlightResult) {
                    // performClick keeps the view's click and accessibility handling in step with
                    // this custom touch handling.
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    // The current type is passed so the list can mark it as selected.
                    intent.putExtra("SelectedItem", (int)pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 is the one onActivityResult(int, int, Intent) checks for.
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Poll button begins/end analog input polling

        final Button startPollingButton = view.findViewById(R.id.Start_Polling);
        // One button toggles between starting and stopping, driven by the polling flag.
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Share is disabled on every press, start or stop, until Clear_Data enables it
                // again.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stopping removes pending runs but leaves any recording open.
                if(polling == true){
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling=false;
                    pollValueView1.setText("");
                    pollValueView2.setText("");
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1f);
                    // A checked box stays locked so the open writers survive until Clear_Data or
                    // onPause; an unchecked box becomes usable again.
                    if(recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // A checked box that is no longer clickable means a recording is open. The
                    // writers are opened only while the box is still clickable, so a stop and
                    // restart keeps appending to the same files. Clear_Data and onPause() close the
                    // writers only in that locked state.
                    if ((recordCheckBox.isClickable()) && (recordCheckBox.isChecked())) {
                        // The screen is kept on while recording, and the flag is cleared when the
                        // recording ends.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");

                        String dateString1 = createChannel1FileName();
                        String dateString2 = createChannel2FileName();

                        Log.i("filename", dateString1);
                        // Files go in the DeviceData folder of public external storage, created if
                        // missing.
                        Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                        file1 = new File(Environment.getExternalStoragePublicDirectory("DeviceData"), dateString1);
                        file2 = new File(Environment.getExternalStoragePublicDirectory("DeviceData"), dateString2);

                        try {
                            Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                            // FileWriter creates the file, or truncates it if it exists; the
                            // timestamped names keep recordings apart.
                            writer1 = new FileWriter(file1);
                            if(opMode== 0){
                            writer2 = new FileWriter(file2);}

                            Log.i("file", "started");
                        } catch (IOException e) {
                            // If a file cannot be opened recording is abandoned, but polling still
                            // starts below.
                            e.printStackTrace();
                            recordWanted = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }

                    }

                    // Same normalisation as the focus listener: bad text becomes 100, the value is
                    // clamped to 100..60000 and rounded down to a multiple of 100, so the
                    // parseLong calls below and in the runnable get plain digits.
                    try {
                        Double.parseDouble(pollFreqEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        pollFreqEdit.setText(String.valueOf(minPollMs));
                    }
                    if(Double.parseDouble(pollFreqEdit.getText().toString()) < minPollMs) {
                        pollFreqEdit.setText(String.valueOf(minPollMs));
                    }

                    if(Double.parseDouble(pollFreqEdit.getText().toString()) > maxPollMs) {
                        pollFreqEdit.setText(String.valueOf(maxPollMs));
                    }
                    Long pollnum = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                    pollnum = ((pollnum/100)* 100);

                    pollFreqEdit.setText(pollnum.toString());

                    // Graphs are rebuilt only while the interval field is enabled, so their X
                    // range is recomputed from the value just normalised.
                    if(pollFreqEdit.isEnabled()) {
                        setupGraphs(getView());
                    }

                    // The field is locked while polling, so the interval the runnable reads cannot
                    // change mid-run.
                    pollFreqEdit.setEnabled(false);
                    pollFreqEdit.setAlpha(0.5f);
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqEdit.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling=true;
                    // The record box is locked while polling; Clear_Data or onPause unlocks it,
                    // and a stop unlocks it only when unchecked.
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        // Empties both series, finishes any open recording, stops polling and rebuilds the
        // display.
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                channel1Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                channel2Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");
                // Checked and locked means the writers are open.
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        writer1.close();
                        if(opMode == 0){
                        writer2.close();}
                        // The media scan registers the channel 1 file with the media store so
                        // other apps can see it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{file1.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The box is unlocked and share enabled so the closed files can be sent.
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }

                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1f);
                try {
                    Double.parseDouble(pollFreqEdit.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqEdit.setText(String.valueOf(minPollMs));
                }


                // Pending runs are removed before the display is rebuilt, so no run updates the
                // old views.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphs(getView());
                // Starting at minus one interval makes the first point after the next start land
                // at 0.0; with 500 ms it starts at -0.5.
                elapsedSeconds = -Double.parseDouble(pollFreqEdit.getText().toString())/1000;
            }
        });

        return view;
    }

    /**
     * Handles the polling type list: result -1 is Activity.RESULT_OK and code 6 is the indicator
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to

        if ((resultCode == -1) && (requestCode == 6)) {
            // process selected item from list, update running function
            pollingType = (short)data.getIntExtra("ReturnSelected", 0);
            // pollingType is a short, so the map receives a Short, the type refreshSettings casts
            // back.
            connection.deviceProperties.put("POLLING_TYPE", pollingType);
            // Fields and indicator text are reloaded before setupGraphs builds the display for the
            // new type.
            refreshSettings(getView());
            setupGraphs(getView());
        }
    }

    /**
     * Runs before onCreateView: it sets connection, which onCreateView dereferences, seeds
     * POLLING_TYPE with 0, and creates the two series that every rebuilt graph shares.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Obtain application context
        connection = (ConnectionManager) getActivity().getApplication();
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        channel1Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
        channel2Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Runtime permissions start at API 23, so older levels count as granted.
     */
    public boolean hasStoragePermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Hides the soft keyboard so it is not left open when the fragment appears.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Only a resumed fragment being hidden stops polling and refreshes the display; any open
     * recording stays open here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stop polling when the fragment is no longer visible
        if (isResumed()) {
            if (!isVisibleToUser) {
                handler.removeCallbacks(pollRunnable);
                polling = false;
                refreshSettings(getView());
            }
        }
    }

    /**
     * Rebuilds the display first, then leaves the screen when no device is connected, or reloads
     * settings when one is.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupGraphs(getView());


        // Previous connection not established
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshSettings(getView());
        }
    }

    /**
     * Closes an open recording and stops polling on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Checked and locked means the writers are open, as in Clear_Data.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                writer1.close();
                if(opMode == 0){
                writer2.close();}
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{file1.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                // Unlike Clear_Data, this does not enable the share button.
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unlocking the box lets the next start open new files.
            recordCheckBox.setAlpha(1f);
            recordCheckBox.setClickable(true);
        }
        // Polling is stopped whether or not a recording was open.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
}

/*
 * Shows live readings from the connected device, either as one large numeric indicator or as a
 * scrolling point graph, and can record graph samples to a CSV file that can then be shared. A
 * Handler posts pollRunnable again and again at the user's interval, and each run calls the shared
 * decoder's readInputs. Decoded float values arrive separately through dataReceiver and go to
 * addSample. Tag name, input type and display mode are read from and written to the
 * application-wide ConnectionManager's deviceProperties map. The start/stop, clear and pause paths
 * share the polling flag, the record box's checked and clickable state, and the open log writer:
 * the log is opened when polling starts with recording checked, and it is closed by Clear Data or
 * onPause.
 */
package com.galtatec.calibration6;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.Locale;

/**
 * Diagnostic Center Fragment
 */

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Set in onCreate from the Application object, so every view and lifecycle method below
     * depends on onCreate having run first.
     */
    private ConnectionManager connection = null;
    /**
     * Static, so one protocol instance serves every fragment instance; it both sends the read
     * requests and parses the broadcast replies.
     */
    private static final ConfigProtocol decoder = new ConfigProtocol();
    /**
     * Handler on the thread that creates the fragment, normally the main thread, so pollRunnable
     * and every UI update it triggers run there.
     */
    private final Handler handler = new Handler();
    private EditText pollFreqField;
    private CheckBox recordBox;
    /**
     * Index into the Input_Type_uB30 string array; refreshLabels loads it from deviceProperties.
     */
    private short inputType = 0;
    /**
     * Selects the display mode: 0 builds the numeric indicator and 1 builds the graph. setupGraph
     * and addSample ignore any other value.
     */
    private short pollingType = 0;
    private String[] labels;
    private boolean polling = false;
    /**
     * Lower and upper bounds for the polling interval in milliseconds; every validation path
     * clamps the field into this range.
     */
    private int minPollMs = 500;
    private int maxPollMs = 60000;
    private com.jjoe64.graphview.GraphView graph;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    private ValueTextView indicator;
    /**
     * Seconds since the current run began. Clear Data sets it to minus one interval so that the
     * first sample after a clear lands at x = 0.
     */
    private double elapsedTime; // x axis in chart
    private File logFile;
    private FileWriter logWriter;
    private boolean storageGranted = false;
    /**
     * Remembers that the user ticked the record box, so refreshLabels can tick it again once
     * storage permission is later found granted.
     */
    private boolean recordRequested = false;
    private ImageButton shareButton;

    // Runs periodically while polling is active
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // Only sends the read request. Samples reach addSample solely through dataReceiver, so
            // a reply may arrive after this run has returned.
            decoder.readInputs();

            // Checking polling before reposting means that clearing the flag lets an
            // already-posted run fire once more and then stop. The delay is read again from the
            // field on every tick.
            if (polling)
                handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));// Retart again in specified time
        }
    };

    /**
     * Broadcast receiver
     ***/
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every reply is parsed first. Only replies whose parsed code equals 2 have their same
            // payload decoded as a float sample.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                if (decoder.parseResponse(intent.getByteArrayExtra("VALUE")).getCode() == 2) {
                    float value = decoder.decodeFloat(intent.getByteArrayExtra("VALUE"));
                    addSample(value);
                }
            }
        }
    };

    /**
     * Build a filename for logfile creation
     ***/
    private String buildFileName() {
        // A single UTC snapshot is taken, so every date field below comes from the same instant
        // even if the clock ticks while the name is built.
        java.util.Calendar date = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        String filename = connection.deviceProperties.get("TAGNAME").toString();
        // Removes every character that is not an ASCII letter or digit from the tag, so "Pump-7 A"
        // becomes "Pump7A" and the name stays file-system friendly.
        filename = filename.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connection.deviceProperties.get("TAGNAME").toString());
        // The result takes the form TAG_YYYYMMDDTHHMMSSZ.csv. Calendar.MONTH is zero-based, so
        // March (2) plus 1 gives 3, which is padded to "03". Each branch below adds a leading zero
        // to fields under 10 to keep every part two digits wide.
        filename += "_" + String.valueOf(date.get(java.util.Calendar.YEAR));
        //need to add a zero to the start of the month name
        if (date.get(java.util.Calendar.MONTH) + 1 < 10)
            filename += "0" + String.valueOf(date.get(java.util.Calendar.MONTH) + 1);
        else filename += String.valueOf(date.get(java.util.Calendar.MONTH) + 1);
        //need to add a zero to the start of the day name
        if (date.get(java.util.Calendar.DAY_OF_MONTH) < 10)
            filename += "0" + String.valueOf(date.get(java.util.Calendar.DAY_OF_MONTH)) + "T";
        else filename += String.valueOf(date.get(java.util.Calendar.DAY_OF_MONTH)) + "T";
        //need to add a zero to the start of the hour name
        if (date.get(java.util.Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + date.get(java.util.Calendar.HOUR_OF_DAY);
        else filename += date.get(java.util.Calendar.HOUR_OF_DAY);
        //need to add a zero to the start of the minute name
        if (date.get(java.util.Calendar.MINUTE) < 10)
            filename += "0" + date.get(java.util.Calendar.MINUTE);
        else filename += date.get(java.util.Calendar.MINUTE);
        //need to add a zero to the start of the second name
        if (date.get(java.util.Calendar.SECOND) < 10)
            filename += "0" + date.get(java.util.Calendar.SECOND) + "Z.csv";
        else filename += date.get(java.util.Calendar.SECOND) + "Z.csv";
        Log.i("file", "Created");
        return filename;
    }

    /**
     * Update the indicator labels and row headers whenever device input type changes
     **/
    private void refreshLabels(View rootView) {
        //update indicator pop-up list
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        // Reloading pollingType from the shared properties keeps this fragment in line with a mode
        // stored by onActivityResult or onCreate.
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        // Clearing the flag and resetting the button text stops rescheduling but does not cancel a
        // callback already posted. Callers such as setUserVisibleHint remove that callback
        // themselves.
        polling = false;
        Resources res = getResources();
        Button stopstartpolling = (Button) rootView.findViewById(R.id.Start_Polling);
        stopstartpolling.setText("START POLLING");
        if (pollingType == 0) {
            if (indicator != null) {
                indicator.setText("");
            }
        }

        // The labels field is a reusable scratch array. Here inputType indexes the input-type
        // names, and a value past the array's end would throw.
        labels = res.getStringArray(R.array.Input_Type_uB30);
        TextView textView = (TextView) rootView.findViewById(R.id.TestInputType);
        textView.setText(labels[inputType]);

        labels = res.getStringArray(R.array.Polling_Type);
        textView = (TextView) rootView.findViewById(R.id.Indicator_TextView);
        textView.setText(labels[pollingType]);

        // Permission is checked again on every refresh, so a grant made through the system dialog
        // takes effect at the next resume or record tap.
        storageGranted = hasStoragePermission();
        if (recordRequested && storageGranted) {
            recordBox.setChecked(true);
        }
    }

    /**
     * Change background when touching button
     ***/
    private boolean handleTouchHighlight(View v, MotionEvent ev) {
        boolean triggerButton = false;
        final int action = ev.getActionMasked();

        // The view's own bounds in parent coordinates. Touch coordinates are relative to the view,
        // so the checks below add left and top to compare in the same space.
        Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Light blue while pressed, restored to white when released, cancelled or dragged
                // outside.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // Only a release that lands inside the bounds counts as a press. Releasing after
                // dragging off the button returns false.
                if (outRect.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY())) {
                    triggerButton = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!outRect.contains(v.getLeft() + (int) ev.getX(), v.getTop() + (int) ev.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
        }
        // True only for an up event inside the view; every other event just updates the highlight.
        return triggerButton;
    }

    /**
     * Create graph based on polling type
     ***/
    private void setupGraph(View rootView) {
        Resources res = getResources();
        LinearLayout grapharea = (LinearLayout) rootView.findViewById(R.id.GraphArea);
        Button clearDataButton = (Button) rootView.findViewById(R.id.Clear_Data);
        Button stopstartpolling = (Button) rootView.findViewById(R.id.Start_Polling);
        stopstartpolling.setText("START POLLING");
        // Each call throws away the current display. The graph reuses the long-lived series, so
        // its points survive a rebuild until Clear Data resets them.
        grapharea.removeAllViews();
        switch (pollingType) {
            case 0: { // Indicator
                // The custom font is loaded from the app's assets each time the indicator is
                // rebuilt.
                Typeface typeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                indicator = new ValueTextView(getActivity());
                indicator.setMaxLines(1);
                indicator.setTypeface(typeface);
                indicator.setTextColor(Color.parseColor("#56AACF"));
                indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                indicator.setGravity(Gravity.CENTER_HORIZONTAL);
                indicator.setBackgroundColor(Color.WHITE);
                indicator.setText("");
                grapharea.addView(indicator);
                // In indicator mode only the interval field is re-enabled; the clear and record
                // controls are left as they were.
                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha(1);
            }
            break;

            case 1: { // Graph
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                graph.setTitle(connection.deviceProperties.get("TAGNAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);
                NumberFormat xLabelFormat = NumberFormat.getInstance();
                xLabelFormat.setMinimumFractionDigits(1);
                NumberFormat yLabelFormat = NumberFormat.getInstance();
                // Y labels are forced to three integer and three fraction digits, so 1.5 is shown
                // as "001.500".
                yLabelFormat.setMinimumIntegerDigits(3);
                yLabelFormat.setMaximumIntegerDigits(3);
                yLabelFormat.setMinimumFractionDigits(3);
                yLabelFormat.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xLabelFormat, yLabelFormat));
                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                // Fills an empty field with the minimum first, because the axis width below is
                // parsed from it.
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                // The visible x window is ten sample intervals wide. A 500 ms interval gives
                // 500/100 = 5.0 seconds, and each sample advances elapsedTime by 0.5 seconds in
                // addSample.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString()) / 100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                grapharea.addView(graph);
                clearDataButton.setAlpha(1);
                clearDataButton.setClickable(true);
                recordBox.setAlpha(1);
                recordBox.setClickable(true);
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordBox = (CheckBox) rootView.findViewById(R.id.record);
        shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        Button clearDataButton = (Button) rootView.findViewById(R.id.Clear_Data);
        pollFreqField = (EditText) rootView.findViewById(R.id.pollFreq);
        // Sharing stays disabled until Clear Data has closed a log file, which guarantees that
        // logFile exists when the share handler reads it.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a known device, pollingType keeps its current value and the labels are not
        // loaded; onResume then navigates up.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(rootView); //set initial labels
        }
        setupGraph(rootView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the storage permission is granted at runtime, so the user gets
            // an explanation first and the request fires only once the dialog is dismissed.
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();
            }
        } else if (!hasStoragePermission()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs permission to write to storage access");
            builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(23)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }

        //Polling frequency edit focus changed, validate the polling rate
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. It clamps the interval into [minPollMs,
                // maxPollMs] and rounds it down to a whole 100 ms: empty or 200 becomes 500, 1234
                // becomes 1200, and 750.9 is truncated to 750 and then becomes 700.
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqField.getText().toString()) < minPollMs) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollMs) {
                    pollFreqField.setText(String.valueOf(maxPollMs));
                }
                Long polltime = (long) Double.parseDouble(pollFreqField.getText().toString());
                polltime = (polltime / 100) * 100;
                pollFreqField.setText(polltime.toString());
            }
        });

        //share button was touched
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Above API 23 the plain file URI is replaced by a FileProvider content URI, and
                // the file is attached as the stream extra with a plain-text type.
                Uri csvFile = Uri.fromFile(logFile);
                if (Build.VERSION.SDK_INT > 23) {
                    csvFile = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, csvFile);
                } else shareIntent.putExtra(Intent.EXTRA_STREAM, csvFile);
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
            }
        });

        //record data was touched
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box state is saved as the request before the permission check. The box is
                // then unticked when permission is missing, and refreshLabels ticks it again only
                // when both the request and the grant hold.
                storageGranted = hasStoragePermission();
                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                if (!storageGranted) {
                    recordBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                // This call also resets polling and the start button text as a side effect, on top
                // of restoring the record box.
                refreshLabels(getView());
            }
        });

        View indicatorButton = rootView.findViewById(R.id.Indicator_Button);
        indicatorButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The listener consumes every touch event, so the normal click never fires. The
                // button is triggered by hand only on a release inside its bounds, and
                // performClick still runs for accessibility.
                if (handleTouchHighlight(v, ev)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 is the one onActivityResult checks to apply the chosen
                    // display mode.
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Captured once here so the click handler can toggle its text without looking the view up
        // again.
        final Button startButton = (Button) rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() { //Start/Stop Polling Button
            @Override
            public void onClick(View v) {
                // Any start or stop disables sharing again; only Clear Data turns it back on after
                // a log is saved.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {// We're polling so we'll turn it off
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    indicator.setText("");
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha(1);
                    // A ticked box stays locked after stopping, so the open log belongs to this
                    // session until Clear Data or onPause closes it.
                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(0.5f);
                        recordBox.setClickable(false);
                    } else {
                        recordBox.setAlpha(1);
                        recordBox.setClickable(true);
                    }
                } else { // Not polling start polling
                    // A locked, ticked box means a log is already open from an earlier start, so
                    // restarting goes on writing to the same file and does not create a new one.
                    if (recordBox.isClickable()) {
                        if(recordBox.isChecked()){
                            // The screen is kept on while recording, so the activity is not paused
                            // mid-run. onPause would close the log.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            String filename = buildFileName();
                            Log.i("filename", filename);

                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);
                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                logWriter = new FileWriter(logFile);
                                Log.i("file", "started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                recordRequested = false;
                                recordBox.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearDataButton.setText("CLEAR DATA");
                            }
                        }
                    }
                    // Same clamping and 100 ms rounding as the focus listener, applied again
                    // because the field may not have lost focus before the button was pressed.
                    if (pollFreqField.getText().toString().isEmpty()) {
                        pollFreqField.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqField.getText().toString()) < minPollMs) {
                        pollFreqField.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollMs) {
                        pollFreqField.setText(String.valueOf(maxPollMs));
                    }
                    Long polltime = (long) Double.parseDouble(pollFreqField.getText().toString());
                    polltime = (polltime / 100) * 100;
                    pollFreqField.setText(polltime.toString());
                    // The field is enabled only while stopped, so every stopped-to-started change
                    // rebuilds the display with the axis width for the current interval.
                    if(pollFreqField.isEnabled()) {
                        setupGraph(getView());
                    }
                    pollFreqField.setEnabled(false);
                    pollFreqField.setAlpha(0.5f);
                    // The first read happens one full interval after the press, not right away.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString())); //start polling
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locks the record choice for the duration of the run.
                    recordBox.setAlpha(0.5f);
                    recordBox.setClickable(false);
                }
            }
        });

        //clear data and save
        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() { // Clear Data Button
            @Override
            public void onClick(View v) {
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                // Clearing always drops the plotted points, whether or not polling is running.
                series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);  // Erase the current graph data.
                clearDataButton.setText("CLEAR DATA");
                // A ticked box that cannot be clicked marks a log opened by a start, and only that
                // case closes and publishes the file.
                if (recordBox.isChecked()&& recordBox.isClickable()==false) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        logWriter.close();

                        // Scanning the closed file adds it to the media index, so it shows up on
                        // the public storage path.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[]{logFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordBox.setAlpha(1);
                    recordBox.setClickable(true);
                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                // Clear always ends polling and unlocks the interval field, then rebuilds the
                // display for a fresh start.
                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha(1);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraph(getView());
                // Starts one interval below zero so that the first sample of the next run plots at
                // x = 0. With 500 ms this gives -0.5, and the first addSample adds 0.5.
                elapsedTime = -Double.parseDouble(pollFreqField.getText().toString()) / 1000;
            }
        });
        return rootView;
    }

    //Add a data sample to the indicator or graph
    public void addSample(float value) {
        // Samples are routed by the current mode; values that arrive in any other mode are
        // dropped.
        switch (pollingType) {
            case 0: // Indicator
                labels = getResources().getStringArray(R.array.Poll_Units_uB30);
                // Shows three decimals in the device locale, so the separator may be a comma,
                // followed by the first entry of the unit array.
                indicator.setText(String.format(Locale.getDefault(), "%.3f", value) + labels[0]);
                indicator.refresh();
                break;
            case 1: // Graph
                // Each sample is placed one interval after the previous one. The x value is
                // counted, not measured, so it assumes one reply per tick.
                elapsedTime += Double.parseDouble(pollFreqField.getText().toString()) / 1000;
                // With scroll-to-end on, the view follows the newest point. The series keeps at
                // most 5000 points, dropping the oldest as new ones arrive.
                series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedTime, value), true, 5000);
                if (recordBox.isChecked()) {
                    try {
                        // Locale.US keeps the dot separator so the comma stays the CSV field
                        // delimiter. At 1.5 s and value 3.25 the line is "1.5,3.25".
                        logWriter.write(String.format(Locale.US, "%.1f", elapsedTime) + "," + String.valueOf(value) + "\n");
                        Log.i("data", "written");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write", "failed");
                        // A failed write stops recording for the rest of the run and drops the
                        // screen-on flag, and the plotting goes on.
                        recordRequested = false;
                        recordBox.setChecked(false);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
                    }
                }
                break;
        }
    }

    //Activity returned from pop up menu, check for requestCode 6 (Configtype Indicator type)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6) {
                // The choice is written back to the shared properties, so refreshLabels, which
                // reads it from there, sees the new mode before the display is rebuilt.
                pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("POLLING_TYPE", pollingType);
                refreshLabels(getView());
                setupGraph(getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Assumes the application class is a ConnectionManager; its deviceProperties map is the
        // state this fragment shares with the rest of the app.
        connection = (ConnectionManager) getActivity().getApplication();
        // Resets the stored mode to this instance's starting value of 0 every time the fragment is
        // created.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created once per fragment instance and handed to each graph rebuild, so the points live
        // as long as the fragment does.
        series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[]{});
    }

    //check for required storage permission
    public boolean hasStoragePermission() {
        // Below API 23 storage permission is granted at install time, so the check always succeeds
        // there.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Hide the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Dismisses any soft keyboard left open by the interval field once the view hierarchy
        // exists.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes are handled only while resumed; onPause and onResume cover the rest
        // of the lifecycle.
        if (isResumed()) {
            if (!isVisibleToUser) { // Hidden
                // Hiding the fragment stops polling without touching an open log, which stays open
                // until Clear Data or onPause.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                refreshLabels(getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the display before the device check, because refreshLabels below relies on the
        // display views existing.
        setupGraph(getView());

        // Register for broadcast intents corresponding to response data
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        // Without a connected device the user is sent back up. The receiver was already
        // registered, so onPause still unregisters it.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshLabels(getView());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Same close-and-publish step as Clear Data, so leaving the screen finalises an active
        // log. Sharing is not enabled on this path.
        if (recordBox.isChecked() && recordBox.isClickable()==false) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                logWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{logFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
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
        // Cancelling the pending callback and clearing the flag together stop polling, and
        // unregistering afterwards pairs with the registration in onResume.
        handler.removeCallbacks(pollRunnable);
        polling = false;
        // Unregister from broadcast intents corresponding to response data
        getActivity().unregisterReceiver(dataReceiver);
    }
}

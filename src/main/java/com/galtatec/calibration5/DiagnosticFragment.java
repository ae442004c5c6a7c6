/*
 * Polls one input value from the device at a user-set interval and shows it either as a numeric
 * readout or as a scrolling point graph. While graphing, it can also write each sample as a CSV
 * line to a file in public external storage, which can later be shared. Device settings come from
 * connectionManager.deviceProperties, read under the keys MEASUREMENT, POLLING_TYPE and
 * DEVICE_NAME. pollRunnable reschedules itself on handler until Stop, Clear Data, hiding or
 * pausing removes it. onCreate must run before the views are built, because it sets
 * connectionManager and graphSeries. A recording counts as open while the record box is both
 * checked and not clickable, and only Clear Data or onPause closes and scans it.
 */
package com.galtatec.calibration5;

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

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fields are shared by the click listeners and pollRunnable. handler is tied to the looper of
 * the thread that builds the fragment, so every poll tick runs on that same thread as the UI
 * callbacks.
 */
public class DiagnosticFragment extends Fragment {
    /**
     * Holds the poll interval in milliseconds. Start and focus loss normalize it to a multiple of
     * 100 within minPollMs..maxPollMs. pollRunnable reads it again on every tick, both for the
     * delay and for the time step.
     */
    private EditText pollFreqEdit;
    /**
     * This is the Application object, cast in onCreate. It stays null until then, so every method
     * that reads deviceProperties depends on onCreate having run first.
     */
    private ConnectionManager connectionManager = null;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    /**
     * Assigned when a recording starts, and read by the share button and by the media scan after
     * the file is closed.
     */
    private File logFile;
    /**
     * Opened on Start when recording is requested. It is closed by Clear Data, by onPause or after
     * a failed write.
     */
    private FileWriter logWriter;

    private final Handler handler = new Handler();
    /**
     * Selects the display mode: 0 builds a numeric readout and 1 builds the point graph (see
     * setupPlotArea and pollRunnable).
     */
    private short pollingType = 0;
    /**
     * Indexes the Measurement_TT339 string array and picks the readout unit suffix: 0 for
     * frequency and 1 for percent.
     */
    private short measurement = 0;
    /**
     * True from Start until Stop, Clear Data, hiding or pausing. The Start button uses it to
     * decide whether to start or stop.
     */
    private boolean polling = false;

    /**
     * Bounds for the poll interval in milliseconds. Out-of-range entries are clamped to these
     * values.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;

    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked the record box, so refreshLabels can tick it again once
     * storage permission exists.
     */
    private boolean recordRequested = false;

    /**
     * Static, so all instances of this fragment read from the same sampler.
     */
    private static final DeviceConfig sampler = new DeviceConfig();
    private ValueTextView readoutView;
    private com.jjoe64.graphview.GraphView graph;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> graphSeries;
    /**
     * X coordinate of the next graph point in seconds. pollRunnable adds one interval to it before
     * plotting each point.
     */
    private double elapsedSeconds;
    /**
     * Scratch array that refreshLabels and pollRunnable reuse for string-array lookups.
     */
    private String[] units;

    /**
     * Builds the CSV name from the device name and the current UTC time. If DEVICE_NAME is
     * missing, it falls back to a fixed name.
     */
    private String buildFileName() {
        String filename = "";
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName = connectionManager.deviceProperties.get("DEVICE_NAME") != null? connectionManager.deviceProperties.get("DEVICE_NAME").toString(): "TT339";
        // Drops every character that is not an ASCII letter or digit, so "My Dev#1" becomes
        // "MyDev1".
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        // The name has the form name_yyyyMMddTHHmmssZ.csv, in UTC. Each field
        // below is zero-padded to two digits, so names sort in time order.
        filename = filename.concat(deviceName).concat("_");
        // The year is appended without padding. Only the later fields get a leading zero.
        filename = filename.concat(String.valueOf(c.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so 1 is added. For example, MONTH 2 becomes "03".
        if(c.get(Calendar.MONTH) + 1 < 10) {
            filename = filename.concat("0").concat(String.valueOf(c.get(Calendar.MONTH) + 1));
        } else {
            filename = filename.concat(String.valueOf(c.get(Calendar.MONTH) + 1));
        }
        if(c.get(Calendar.DAY_OF_MONTH) < 10) {
            filename = filename.concat("0").concat(String.valueOf(c.get(Calendar.DAY_OF_MONTH))).concat("T");
        } else {
            filename = filename.concat(String.valueOf(c.get(Calendar.DAY_OF_MONTH))).concat("T");
        }

        if(c.get(Calendar.HOUR_OF_DAY) < 10) {
            filename = filename.concat("0").concat(String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
        } else {
            filename = filename.concat(String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
        }
        if(c.get(Calendar.MINUTE) < 10) {
            filename = filename.concat("0").concat(String.valueOf(c.get(Calendar.MINUTE)));
        } else {
            filename = filename.concat(String.valueOf(c.get(Calendar.MINUTE)));
        }
        if(c.get(Calendar.SECOND) < 10) {
            filename = filename.concat("0").concat(String.valueOf(c.get(Calendar.SECOND))).concat("Z");
        } else {
            filename = filename.concat(String.valueOf(c.get(Calendar.SECOND))).concat("Z");
        }

        filename = filename.concat(".csv");
        Log.i("file", "Created");

        return filename;
    }


    /**
     * Reloads measurement and pollingType from deviceProperties and writes their names into the
     * two labels. Both keys must hold Short values for the casts to unbox. It also resets the
     * polling flag and the Start button text.
     */
    private void refreshLabels(View v) {
        measurement = (Short)connectionManager.deviceProperties.get("MEASUREMENT");
        pollingType = (Short)connectionManager.deviceProperties.get("POLLING_TYPE");
        polling = false;
        Resources r = getResources();
        String line;

        Button startButton = (Button)v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // readoutView is null until setupPlotArea has built a readout at least once, so the clear
        // is guarded.
        if (pollingType == 0 && readoutView != null) {
            readoutView.setText("");
        }

        units = r.getStringArray((R.array.Measurement_TT339));
        // Stored indexes must lie within the string array, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        line = units[measurement];
        ((TextView) v.findViewById(R.id.TestInputType)).setText(line);

        units = r.getStringArray((R.array.Polling_Type));
        line = units[pollingType];
        ((TextView) v.findViewById(R.id.Indicator_TextView)).setText(line);
        hasStoragePermission = hasStoragePermission();

        //This checks if the user had clicked on 'Record Data'.
        if (recordRequested == true && hasStoragePermission == true) {
            // Ticks the box again only when both conditions hold. The record listener unticks it
            // while permission is missing.
            recordCheckBox.setChecked(true);

        }
    }

    /**
     * Gives the indicator button press feedback and returns true only for a release inside the
     * view. For example, with the view at left 50, top 200 and width 100, a release at local x=30
     * maps to 80, which lies inside 50..150.
     */
    private boolean onIndicatorTouch(View v, MotionEvent e) {
        boolean returnValue = false;
        final int xStart = v.getLeft();
        final int yStart = v.getTop();
        int x;
        int y;
        int action = e.getActionMasked();

        // The bounds are in parent coordinates, taken from getLeft/getTop. Event positions are
        // relative to the view, so each one gets xStart and yStart added before the test.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);

                x = xStart + (int)e.getX();
                y = yStart + (int)e.getY();
                if (bounds.contains(x,y)) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                x = xStart + (int)e.getX();
                y = yStart + (int)e.getY();

                // Dragging out only removes the highlight. Whether the release counts is decided
                // again on ACTION_UP.
                if (!bounds.contains(x,y)) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;

        }

        return returnValue;
    }

    /**
     * Rebuilds the content of GraphArea for the current pollingType. Called from onCreateView,
     * onResume, Start, Clear Data and after a new mode is picked.
     */
    private void setupPlotArea(View v) {
        Resources r = getResources();
        LinearLayout graphArea = (LinearLayout)v.findViewById(R.id.GraphArea);
        Button clearData = (Button)v.findViewById(R.id.Clear_Data);
        Button startButton = (Button)v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // Fills in the minimum so the parse below does not fail on an empty field.
        if (pollFreqEdit.getText().toString().isEmpty()) {
            pollFreqEdit.setText(String.valueOf(minPollMs));
        }

        // Removes the old readout or graph before building a new one, so only one display is ever
        // shown.
        graphArea.removeAllViews();


        switch (pollingType) {
            case 0:
                Typeface face = Typeface.createFromAsset(r.getAssets(),"fonts/FUTURAM.TTF");

                readoutView = new ValueTextView(getActivity());
                readoutView.setMaxLines(1);
                readoutView.setTypeface(face);
                readoutView.setTextColor(Color.parseColor("#56AACF"));
                readoutView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                readoutView.setGravity(Gravity.CENTER_HORIZONTAL);
                readoutView.setBackgroundColor(Color.WHITE);
                readoutView.setText("");

                graphArea.addView(readoutView);

                // Readout mode makes the interval editable again.
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1);
                break;
            case 1:
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                if(connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                    graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                } else {
                    graph.setTitle("TT339 Polling Graph");
                }
                graph.getViewport().setBackgroundColor(0);
                NumberFormat formatX = NumberFormat.getInstance();
                formatX.setMinimumFractionDigits(1);
                NumberFormat formatY = NumberFormat.getInstance();
                // The y labels show at least three integer and exactly three fraction digits, so
                // 5.2 is shown as 005.200.
                formatY.setMinimumIntegerDigits(3);
                formatY.setMaximumIntegerDigits(Integer.MAX_VALUE);
                formatY.setMinimumFractionDigits(3);
                formatY.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter(formatX, formatY));
                // graphSeries is created once in onCreate and reused, so points already plotted
                // stay visible when the graph is rebuilt.
                graph.addSeries(graphSeries);
                graph.getViewport().setXAxisBoundsManual(true);
                // here we set a viewport
                graph.getViewport().setMinX(0.0);
                // Window width is the interval in ms divided by 100. For example, a 1000 ms
                // interval shows 10 seconds, which is ten points.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqEdit.getText().toString())/100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graph);
                // Graph mode turns on Clear Data and the record box.
                clearData.setAlpha(1);
                clearData.setClickable(true);

                recordCheckBox.setAlpha(1);
                recordCheckBox.setClickable(true);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // pollFreqEdit and recordCheckBox must be assigned before setupPlotArea and refreshLabels
        // run, because both use them.
        View rootView = inflater.inflate(
                R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) rootView.findViewById(R.id.record);
        shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        final Button clearData = (Button)rootView.findViewById(R.id.Clear_Data);
        pollFreqEdit = (EditText) rootView.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear Data has saved a recording.
        shareButton.setAlpha(.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Labels are filled only when a device is known. Otherwise onResume navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(rootView);
        }
        setupPlotArea(rootView);


        // On focus change, normalizes the entry. Text that does not parse becomes minPollMs, then
        // the value is clamped and truncated down to a multiple of 100. For example, 250 becomes
        // 200, 55 becomes 100 and 90000 becomes 60000.
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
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
                // Dividing as a long truncates, so multiplying back by 100 rounds down.
                Long aptSetting = ((long) Double.parseDouble(pollFreqEdit.getText().toString())) / 100;
                aptSetting *= 100;
                pollFreqEdit.setText(aptSetting.toString());
            }
        });

        // Shares the last saved log file. Above API 23 it passes a content URI from FileProvider
        // under the given authority, and otherwise a file URI.
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri uri = Uri.fromFile(logFile);
                if (Build.VERSION.SDK_INT > 23) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        // Records the user's choice, then checks storage permission. Without permission it unticks
        // the box, explains why and requests permission.
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hasStoragePermission = hasStoragePermission();

                //Remembers whether the user asked to record data.
                if (recordCheckBox.isChecked() == true) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                // The permission request is made only when the dialog is dismissed, so the
                // explanation is shown first.
                if (hasStoragePermission == false) { //If has not been given storage permission
                    recordCheckBox.setChecked(false);
                    //Show a DialogBox stating the need for read/write permission
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            int requestCode = 1;
                            //This request handles the users' response to the Permission request
                            requestPermissions(new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    });
                    builder.show();
                }
                // Re-reads labels, which ticks the box again if permission is granted and
                // recording was requested.
                refreshLabels(getView());
            }
        });

        // Always returns true, so the view receives the whole gesture through ACTION_UP. A release
        // inside opens the option list with request code 6, which onActivityResult handles.
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (onIndicatorTouch(view, motionEvent)) {
                    view.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Polling_Type);
                    i.putExtra("SelectedItem", (int)pollingType);
                    i.putExtra("Header", "Indicator Options");
                    startActivityForResult(i, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                shareButton.setAlpha(.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stop only removes the pending tick. An open log file stays open.
                if(polling == true) {
                    //Stop polling
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    readoutView.setText("");

                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1);

                    // A checked box stays unclickable, which marks an open, unsaved recording
                    // until Clear Data closes it.
                    if(recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(.5f);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1);
                        recordCheckBox.setClickable(true);
                    }
                } else { //Start Polling
                    // Opens a new file only if the box is ticked and still clickable. If a
                    // recording is already open, the box is unclickable and ticks keep writing to
                    // the same writer.
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Prevents screen from shutting off
                        clearData.setText("SAVE & CLEAR");
                        //This creates the log file in the public data folder.
                        Log.i("file", "Starting");
                        String filename = buildFileName();
                        Log.i("filename", filename);
                        Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                        logFile = new File(Environment.getExternalStoragePublicDirectory("DeviceData"), filename);
                        try {
                            Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearData.setText("CLEAR DATA");
                        }
                    }
                    // Applies the same normalization as the focus listener, since Start can be
                    // pressed while the field still has focus.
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
                    Long aptSetting = ((long) Double.parseDouble(pollFreqEdit.getText().toString())) / 100;
                    aptSetting *= 100;
                    pollFreqEdit.setText(aptSetting.toString());
                    // Rebuilds the display while the field is still editable, so the graph window
                    // uses the normalized interval.
                    if (pollFreqEdit.isEnabled()) {
                        setupPlotArea(getView());
                    }

                    pollFreqEdit.setEnabled(false);
                    pollFreqEdit.setAlpha(.5f);
                    // The first sample comes one interval after Start. From then on pollRunnable
                    // reschedules itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqEdit.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;

                    // Locks the record box during polling, so the recording state cannot change
                    // mid-run.
                    recordCheckBox.setAlpha(.5f);
                    recordCheckBox.setClickable(false);
                }

            }
        });

        // Empties the series and stops polling. If a recording is open, it closes the file, has
        // the media scanner index it and enables sharing.
        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (pollFreqEdit.getText().toString().isEmpty()) {
                    pollFreqEdit.setText(String.valueOf(minPollMs));
                }

                // The series object is kept and only its data is emptied, because setupPlotArea
                // adds this same instance to the new graph.
                graphSeries.resetData(new com.jjoe64.graphview.series.DataPoint[] {});
                clearData.setText("CLEAR DATA");
                if (recordCheckBox.isChecked() && recordCheckBox.isClickable() == false) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Enables screen sleep
                    try {
                        logWriter.close();
                        // Scanning adds the closed file to the media store, so other apps and USB
                        // browsing can see it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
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
                    recordCheckBox.setAlpha(1);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupPlotArea(getView());
                // Starts one interval below zero so the first tick lands at x=0. For example, with
                // 500 ms, -0.5 + 0.5 = 0.0.
                elapsedSeconds = -(Double.parseDouble(pollFreqEdit.getText().toString()))/1000;
            }
        });


        return rootView;
    }
    /**
     * Handles the indicator list result. The mode is written into deviceProperties first, because
     * refreshLabels reads POLLING_TYPE back from there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: {
                    pollingType = (short)intent.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    refreshLabels(getView());
                    setupPlotArea(getView());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs once per interval. It reads one value, shows it as text or a graph point, writes a CSV
     * line if recording, and then posts itself again.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            float value = sampler.readInputValue();
            switch (pollingType) {
                case 0:
                    Resources r = getResources();

                    units = r.getStringArray((R.array.Poll_Units_TTx3x));

                    // Three decimals in the default locale, so 12.3456 becomes "12.346", with a
                    // comma as separator in some locales.
                    String valueText = String.format(Locale.getDefault(), "%.3f", value);
                    // Measurement indexes other than 0 and 1 leave the readout text unchanged.
                    switch (measurement) {
                        case 0:
                            readoutView.setText(valueText + r.getString(R.string.Unit_Frequency));
                            break;
                        case 1:
                            readoutView.setText(valueText + r.getString(R.string.Unit_Percent));
                            break;
                        default:
                            break;
                    }

                    readoutView.refresh();
                    break;
                case 1:
                    //Advance the time axis by one poll interval, in seconds.
                    elapsedSeconds += (Double.parseDouble(pollFreqEdit.getText().toString()))/1000;
                    // Scrolls to the newest point and keeps at most 5000 points in the series.
                    graphSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);

                    if (recordCheckBox.isChecked()) {
                        try {
                            // Locale.US forces a dot decimal so the comma only separates fields.
                            // For example, x 2.5 and value 3.14 give "2.5,3.14".
                            logWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                logWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            // The next tick is always posted, so stopping needs handler.removeCallbacks.
            handler.postDelayed(this, Long.parseLong(pollFreqEdit.getText().toString()));
        }
    };

    /**
     * Runs before onCreateView. It stores the 0 held in pollingType as POLLING_TYPE, so each new
     * fragment starts in readout mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Requires the app's Application class to be a ConnectionManager.
        connectionManager = (ConnectionManager)getActivity().getApplication();
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        graphSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[] {});

    }

    /**
     * Public check reused by refreshLabels and the record listener. Both re-read it on every call,
     * because permission can change at runtime.
     */
    public boolean hasStoragePermission() {

        //If our version is below 23, assume we have permission anyway
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        //Otherwise, check if we have been granted permission
        else {
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard that the poll interval field could otherwise bring up when the
        // screen opens.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden, polling is stopped and the labels are reloaded from
        // deviceProperties.
        if ((isResumed() && !isVisibleToUser)) {
            // Stops the tick loop before the labels are reloaded.
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshLabels(getView());
        }
    }

    /**
     * Rebuilds the display, then leaves the screen if no device is known. Otherwise it refreshes
     * the labels from deviceProperties.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupPlotArea(getView());
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshLabels(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //If recording is still in progress and the data has not been saved yet, save the file and scan it.
        if (recordCheckBox.isChecked() && recordCheckBox.isClickable() == false) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Enables screen sleep
            try {
                logWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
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

        //Stop getting Data from the device if the app goes into the background.
        handler.removeCallbacks(pollRunnable);
        // Marks polling stopped, so the next Start press starts a new run.
        polling = false;
    }

}

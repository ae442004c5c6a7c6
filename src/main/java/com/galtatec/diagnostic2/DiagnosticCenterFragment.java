/*
 * Polls a connected device for one scaled input value on a Handler timer and shows it either as
 * formatted text or as points on a scrolling GraphView; in graph mode it can also write each
 * sample to a CSV file in a public external-storage folder. Device settings come from the
 * deviceProperties map on the application object, and applySettings reads them back into fields
 * before setupDisplay rebuilds the display area to match. pollTask reposts itself with the delay
 * typed in the poll-frequency field, so that field must hold whole-number milliseconds while
 * polling; the start button and the field's focus listener clamp it to 100–60000 and round it down
 * to a multiple of 100. onPause, setUserVisibleHint, the stop click and Clear Data all stop the
 * timer by removing pollTask from the handler.
 */
package com.galtatec.diagnostic2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
 * Shows live readings from the connected device as a digital value (polling type 0) or a scrolling
 * graph (type 1), and can log graph samples to a CSV file. While the record box is checked but not
 * clickable, a CSV writer is open; starting a recording creates that state and Clear Data or onPause()
 * closes it.
 */
public class DiagnosticCenterFragment extends Fragment {

    /**
     * Set in onCreate from the application object; its deviceProperties map supplies DEVICE_NAME,
     * INPUT_TYPE and POLLING_TYPE and gets POLLING_TYPE written back.
     */
    private ConnectionManager connection = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; pollTask is posted to and
     * removed from this handler only, so removeCallbacks here fully stops polling.
     */
    private final Handler handler = new Handler();
    /**
     * Used as a direct index into the Input_Type_TTx37 array in applySettings.
     */
    private short inputType = 0;
    /**
     * Value 0 builds a digital readout and 1 builds a graph; with any other value setupDisplay
     * leaves the area empty and pollTask only reschedules itself.
     */
    private short pollingType = 0;
    /**
     * Decides whether a start-button click starts or stops polling.
     */
    private boolean polling = false;
    /**
     * Bounds in milliseconds for the poll-frequency field, applied on focus change and on each
     * start click.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    /**
     * X coordinate in seconds of the last graph point. It starts at 0, so the first point after
     * creation lands at one interval (0.5 with a 500 ms field). After Clear Data the first point
     * lands at 0.0.
     */
    private double elapsedSeconds;

    private ValueTextView valueView;
    private com.jjoe64.graphview.GraphView graph;
    /**
     * Created once in onCreate and attached to every new GraphView in setupDisplay, so points
     * survive display rebuilds until Clear Data resets the series.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    /**
     * Opened by a start click with recording on. Closed by Clear Data, by onPause, or by pollTask
     * when a write fails.
     */
    private FileWriter csvWriter;

    private String[] units;  // string array loaded from resources for the current display
    private boolean storageGranted = false;  // true if have permission to write to storage
    private boolean recordRequested = false;  // true if in record mode
    /**
     * Set when recording starts. The share button and the media scan both use it, and sharing is
     * enabled only after Clear Data has closed the file.
     */
    private File csvFile;
    private CheckBox recordBox;
    private ImageButton shareButton;
    private EditText pollFreqInput;
    /**
     * Static, so every instance of this fragment shares one reader; pollTask calls readScaledInput
     * on it once per tick.
     */
    private static final ChannelConfig reader = new ChannelConfig();

    /**
     * Builds a CSV file name from the device name plus a UTC timestamp shaped as
     * name_YYYYMMDDTHHMMSSZ.csv. A fixed default name is used when DEVICE_NAME is absent.
     */
    private String buildFileName() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName;
        String fileName;
        int month;
        int day;
        int hour;
        int minutes;
        int seconds;
        deviceName = connection.deviceProperties.get("DEVICE_NAME") != null ? connection.deviceProperties.get("DEVICE_NAME").toString() : "TT237";
        // Removes every character outside A–Z, a–z and 0–9 so the name can be used in a path; if
        // everything is removed, the file name starts with the underscore.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        // Calendar.MONTH is zero-based, so 1 is added; the padding lines below recompute the same
        // value rather than using this variable.
        month = date.get(Calendar.MONTH) + 1;
        day = date.get(Calendar.DAY_OF_MONTH);
        hour = date.get(Calendar.HOUR_OF_DAY);
        minutes = date.get(Calendar.MINUTE);
        seconds = date.get(Calendar.SECOND);
        fileName = deviceName + "_" + String.valueOf(date.get(Calendar.YEAR));
        // Each field under 10 gets a leading zero so every part is two digits; for example, month
        // 3 becomes 03 and second 4 becomes 04. The year is appended unpadded. The day part ends
        // with T and the seconds part ends with Z.csv.
        fileName = (month < 10) ? fileName + "0" + String.valueOf(date.get(Calendar.MONTH) + 1) : fileName + String.valueOf(date.get(Calendar.MONTH) + 1);
        fileName = (day < 10) ? fileName + "0" + String.valueOf(date.get(Calendar.DAY_OF_MONTH)) + "T" : fileName + String.valueOf(date.get(Calendar.DAY_OF_MONTH)) + "T";
        fileName = (hour < 10) ? fileName + "0" + date.get(Calendar.HOUR_OF_DAY) : fileName + date.get(Calendar.HOUR_OF_DAY);
        fileName = (minutes < 10) ? fileName + "0" + date.get(Calendar.MINUTE) : fileName + date.get(Calendar.MINUTE);
        fileName = (seconds < 10) ? fileName + "0" + date.get(Calendar.SECOND) + "Z.csv" : fileName + date.get(Calendar.SECOND) + "Z.csv";
        Log.i("file","Created");
        return fileName;
    }

    /**
     * Each run reads once, updates the current display, and reposts itself. Both parses of the
     * field rely on the start click having normalized it to whole-number text and disabled it
     * while polling.
     */
    private final Runnable pollTask = new Runnable() {  // code to run while polling is active
        @Override
        public void run() {
            // The read happens before the mode switch, so each tick costs exactly one device read
            // whatever the display.
            float value = reader.readScaledInput();
            switch (pollingType) {
                case 0:  // digital indicator
                    Resources res = getResources();
                    // Reloads the unit array on every tick and uses only its first entry as the
                    // suffix.
                    units = res.getStringArray(R.array.Poll_Units_TTx37);
                    // Uses the default locale, so the on-screen decimal separator can be a comma,
                    // unlike the CSV line, which forces Locale.US.
                    String polledData = String.format(Locale.getDefault(), "%.2f", value);
                    valueView.setText(polledData + units[0]);
                    valueView.refresh();
                    break;
                case 1:  // graph mode
                    // Advances x by the configured interval, not by measured time; for example, a
                    // field of 500 adds 0.5 s per sample however late the tick runs.
                    elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString()) / 1000);  //seconds
                    // The true flag scrolls the viewport to the newest point. Once 5000 points are
                    // held, the oldest ones are dropped.
                    series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);  // append and scroll, at most 5000 points
                    if (recordBox.isChecked()) {
                        try {
                            // Each line is seconds to one decimal, a comma, then the raw float;
                            // for example, 2.5 s and 12.34 give "2.5,12.34".
                            csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // On a failed write, recording is turned off and the writer is closed,
                            // but polling and graphing carry on.
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            // Reads the delay from the field again on each tick.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    /**
     * Reloads the input and polling type from the device map, resets the polling flag and button
     * label, and refreshes the two type labels. It does not remove pending pollTask callbacks, so
     * callers that stop polling do that themselves.
     */
    private void applySettings(View content) {
        // Casting an Object to byte unboxes it, so the stored INPUT_TYPE must be a Byte; any other
        // boxed type throws ClassCastException.
        inputType = (short) (byte) connection.deviceProperties.get("INPUT_TYPE");
        // The stored POLLING_TYPE must be a Short, which is what onCreate and onActivityResult
        // store.
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        polling = false;
        Resources res = getResources();
        TextView label;
        Button pollingButton = (Button) content.findViewById(R.id.Start_Polling);
        pollingButton.setText("START POLLING");
        // Clears the readout only when the digital view exists and is the active mode.
        if (pollingType == 0 && valueView != null) {
            valueView.setText("");
        }
        label = (TextView) content.findViewById(R.id.TestInputType);  // set the type of input
        units = res.getStringArray(R.array.Input_Type_TTx37);
        // An input type outside the array's range throws here.
        label.setText(units[inputType]);
        label = (TextView) content.findViewById(R.id.Indicator_TextView);  // set the type of display
        units = res.getStringArray(R.array.Polling_Type);
        label.setText(units[pollingType]);
        // Checks permission again so the record box is restored after a grant, for example when
        // the fragment resumes after the system permission dialog.
        storageGranted = hasStoragePermission();
        if (storageGranted && recordRequested) {
            recordBox.setChecked(true);
        }
    }

    /**
     * Gives a button a pressed colour and returns true only when the finger lifts inside the view.
     * The rect is in parent coordinates while event coordinates are view-local, so left and top
     * are added before each containment test.
     */
    private boolean highlightOnTouch(View view, MotionEvent motion) {
        boolean performClick = false;
        int action = motion.getActionMasked();
        Rect rect = new Rect(view.getLeft(),
                view.getTop(),
                view.getRight(),
                view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                performClick = rect.contains(view.getLeft() + (int) motion.getX(),
                        view.getTop() + (int) motion.getY());
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight colour while pressed; ACTION_UP, ACTION_CANCEL, or moving outside the
                // bounds restores white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) motion.getX(),
                        view.getTop() + (int) motion.getY())) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;
        }
        return performClick;
    }

    /**
     * Empties the GraphArea and builds a new digital view or GraphView for the current polling
     * type. The graph case also re-enables Clear and the record box, and the digital case
     * re-enables the poll field.
     */
    private void setupDisplay(View view) {
        Resources res = getResources();
        String chartLabel;
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.GraphArea);
        final Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        Button pollingButton = (Button) view.findViewById(R.id.Start_Polling);
        pollingButton.setText("START POLLING");
        // An empty field is set to 100 first, so the parse in the graph case cannot fail on empty
        // text.
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollMs));
        }
        layout.removeAllViews();  // clean up

        switch (pollingType) {
            case 0:   // set up digital display
                Typeface digi = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

                // Replaces the reference that pollTask writes to, so ticks always update the view
                // currently on screen.
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(digi);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");
                layout.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                break;
            case 1:  // set up graphic display
                graph = new com.jjoe64.graphview.GraphView(getActivity());  // place graph view on screen
                if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                    chartLabel = connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph";
                } else {
                    chartLabel = "TT237 Polling Graph";
                }
                graph.setTitle(chartLabel);
                graph.getViewport().setBackgroundColor(0);
                NumberFormat nfL = NumberFormat.getInstance();
                // X labels show at least one fraction digit. Y labels are fixed at three integer
                // and three fraction digits, so 5.2 shows as 005.200, with the locale's separator.
                nfL.setMinimumFractionDigits(1);  // 1 for x horizontal axis
                NumberFormat nfR = NumberFormat.getInstance();
                nfR.setMinimumIntegerDigits(3);
                nfR.setMaximumIntegerDigits(3);
                nfR.setMinimumFractionDigits(3);
                nfR.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter(nfL, nfR));
                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                // The visible x span is interval/100 seconds, which is ten samples; for example,
                // 500 ms gives a 5.0 s window holding ten points 0.5 s apart.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);  // # horizontal labels
                graph.getGridLabelRenderer().setNumVerticalLabels(6);  // # vertical labels
                layout.addView(graph);
                clearButton.setAlpha(1.0f);
                clearButton.setClickable(true);
                recordBox.setAlpha(1.0f);
                recordBox.setClickable(true);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, reads the device settings if a device name is known, builds the
        // display, and wires every control. Without a device name the display uses the default
        // digital type.
        View content = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordBox = (CheckBox) content.findViewById(R.id.record);
        shareButton = (ImageButton) content.findViewById(R.id.shareButton);
        final Button clearButton = (Button) content.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) content.findViewById(R.id.pollFreq);
        // Sharing stays disabled until Clear Data has saved a file.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(content);
        }
        setupDisplay(content);

        content.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // check for min/max acceptable poll rate changes
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. The value is clamped to 100–60000 and
                // rounded down to a multiple of 100; for example, 50 becomes 100, 1234 becomes
                // 1200, and 70000 becomes 60000.
                Long rate;
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                // Text such as "150.5" is truncated to a whole number first.
                Long text = (long) Double.parseDouble(pollFreqInput.getText().toString());
                // Long division floors, which drops the last two digits before multiplying back.
                rate = (text / 100);
                Long ans = rate * 100;
                pollFreqInput.setText(ans.toString());
            }
        });

        content.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri csvUri = Uri.fromFile(csvFile);

                if (Build.VERSION.SDK_INT > 23) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DiagnosticCenterFragment.this.getActivity(), "com.galtatec.file.provider", csvFile));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
                }
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        // pop up a window querying permission to write to ext. storage if not already set up
        content.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box's state after the tap is kept in recordRequested. Without permission the
                // box is unchecked, and dismissing the dialog asks for storage access with request
                // code 1. hasStoragePermission is always true below API 23, so the dialog and the
                // API 23 request only happen from 23 up.
                storageGranted = hasStoragePermission();
                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                if (!storageGranted) {
                    recordBox.setChecked(false);
                    android.app.AlertDialog.Builder permissionBuilder = new android.app.AlertDialog.Builder(getActivity());
                    permissionBuilder.setTitle("This app needs storage access");
                    permissionBuilder.setMessage("Storage permission is necessary to save the input data.");
                    permissionBuilder.setPositiveButton(android.R.string.ok, null);
                    permissionBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    permissionBuilder.show();
                }
                // Runs at once, so a tap with permission already granted leaves the box checked.
                applySettings(getView());  // catch Permission grants
            }
        });

        // Consumes every touch event, so the list is opened from here and not from an
        // OnClickListener. Request code 6 is matched in onActivityResult(int, int, Intent).
        content.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {  // indicator type
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    // onActivityResult reads the user's choice from the ReturnSelected extra.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true consumes DOWN as well, which is what lets this listener receive
                // the UP that ends the click.
                return true;
            }
        });

        final Button startButton = (Button) content.findViewById(R.id.Start_Polling);
        content.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  // disable data save sharing
                // Any start or stop click disables sharing until a later Clear Data saves a file.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {       // stop polling
                    handler.removeCallbacks(pollTask);
                    startButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1.0f);
                    // A checked box stays locked after stopping, so the writer stays open for
                    // Clear Data or onPause to close. Starting again skips the open step and keeps
                    // appending to the same file.
                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(0.5f);
                        recordBox.setClickable(false);
                    } else {
                        recordBox.setAlpha(1.0f);
                        recordBox.setClickable(true);
                    }
                } else {    // start polling
                    // A new file is opened only when the box is checked and unlocked; a locked
                    // checked box means a writer is already open.
                    if (recordBox.isClickable() && recordBox.isChecked()) {
                        // Keeps the screen on while recording, and every path that ends recording
                        // clears this flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file","Starting");
                        final String csvName = buildFileName();
                        Log.i("filename",csvName);

                        // The mkdir result is ignored. If the folder cannot be made, the
                        // FileWriter below fails and is handled in the catch.
                        Environment.getExternalStoragePublicDirectory("DeviceLogs").mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("DeviceLogs"), csvName);

                        try {
                            Environment.getExternalStoragePublicDirectory("DeviceLogs").mkdir();
                            // Creates or truncates the file. On failure, recording is turned off
                            // but polling still starts.
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordBox.setChecked(false);
                            recordRequested = false;
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }
                    // check polling rate
                    if (pollFreqInput.getText().toString().isEmpty()) pollFreqInput.setText(String.valueOf(minPollMs));
                    // Same clamp and round-down as the focus listener; for example, 250 becomes
                    // 200, which guarantees the whole-number text that Long.parseLong in pollTask
                    // needs.
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) pollFreqInput.setText(String.valueOf(minPollMs));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) pollFreqInput.setText(String.valueOf(maxPollMs));
                    Long text = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    Long rate = (text / 100);
                    Long ans = rate * 100;
                    pollFreqInput.setText(ans.toString());

                    // Rebuilds the display and graph window for the new interval, skipped while
                    // the field is still disabled, as onPause and setUserVisibleHint leave it.
                    if (pollFreqInput.isEnabled()) setupDisplay(getView());
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    // The first sample arrives one interval after the start click.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString()));  // begin polling
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locks the record box. Clear Data and onPause() use this locked state to tell that
                    // a writer is open.
                    recordBox.setAlpha(0.5f);
                    recordBox.setClickable(false);

                }
            }
        });

        content.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    // User touched "Clear Data"
                // Empties the shared series, so the rebuilt graph starts blank.
                series.resetData(new com.jjoe64.graphview.series.DataPoint[0]); // clear graph
                clearButton.setText("CLEAR DATA");

                // Only closes the writer when recording is active. The media scan then registers
                // the file so other apps can see it, and sharing is enabled.
                if (recordBox.isChecked() && !recordBox.isClickable()) {  // Stop saving data, re-allow updating settings
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(DiagnosticCenterFragment.this.getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordBox.setAlpha(1.0f);
                    recordBox.setClickable(true);
                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                // Clear also stops polling and unlocks the field, so the next start click opens a
                // fresh file if the box is checked.
                handler.removeCallbacks(pollTask);  // end polling
                polling = false;
                setupDisplay(getView());  // erase and reset screen
                // For example, a 300 ms field gives -0.3, so pollTask's first increment yields
                // 0.0.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;  // first poll lands at zero
            }
        });

        return content;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            pollingType = (short) returnedIntent.getIntExtra("ReturnSelected", 0);
            connection.deviceProperties.put("POLLING_TYPE", pollingType);
            applySettings(getView());        // display the change
            setupDisplay(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        connection = (ConnectionManager) this.getActivity().getApplication();
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);  //for graphing
    }

    /**
     * Below API 23 storage permission is granted at install, so only newer systems need the
     * runtime check.
     */
    public boolean hasStoragePermission() {
        // check if we already have permission to access external storage.
        return Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle inState) {  // hide keyboard
        super.onActivityCreated(inState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);  // hide keyboard
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isResumed() && !visible) {
            handler.removeCallbacks(pollTask);
            polling = false;
            applySettings(getView());   // refresh State
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupDisplay(getView());  // rebuild screen
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {       // stop polling, etc. when leaving Diagnostic fragment
        super.onPause();
        if (recordBox.isChecked() && !recordBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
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
        handler.removeCallbacks(pollTask);
        polling = false;
    }
}

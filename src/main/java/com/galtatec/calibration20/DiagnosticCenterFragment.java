/*
 * Polls two input channels of a connected module at a user-set interval and shows each reading as
 * text or as a scrolling point graph, depending on the polling type. In graph mode it can also
 * write each reading to per-channel CSV files, which can then be shared. Device settings come from
 * the `deviceProperties` map on the application object, and `applySettings` must read them before
 * the display and recording logic are valid. `setupGraphs` builds the views that `pollTask` later
 * fills in. The Start, Clear and Record handlers, plus `onPause`, together own the lifecycle of
 * the open file writers. `pollTask` repeats itself on one `Handler` until a handler removes it.
 */
package com.galtatec.calibration20;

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

/******************************************************************************
 * Function: DiagnosticCenterFragment
 *
 * Description:
 * Diagnostic center fragment. Polls the two input channels of the module,
 * shows the readings as values or as graphs and can record them to CSV
 * files that may then be shared.
 *
 ****************************************************************************/
public class DiagnosticCenterFragment extends Fragment {

    /*Reads the current input values of the module*/
    private static final ModuleConfig reader = new ModuleConfig();
    /**
     * Filled in `onCreate` by casting the application object. Its `deviceProperties` map is the
     * only source of the OP_MODE, INPUT_TYPE, INPUT_TYPE2, POLLING_TYPE, TEMPERATURE_UNIT and
     * DEVICE_NAME values read in this class.
     */
    private ConnectionManager connection = null;

    /**
     * Both value views are replaced with new instances each time `setupGraphs` runs in value mode,
     * and `pollTask` writes into whichever instances were built last.
     */
    private ValueTextView ch1Text;
    private ValueTextView ch2Text;
    /**
     * Shared scratch array that holds whichever string array was loaded most recently.
     * `applySettings` loads input type names and then polling type names into it, and `pollTask`
     * reloads unit suffixes into it before indexing by `tempUnit`.
     */
    private String[] units;

    /**
     * Each `pollTask` run posts itself again, so polling only stops when a handler here calls
     * `removeCallbacks(pollTask)`.
     */
    private final Handler handler = new Handler();

    private com.jjoe64.graphview.GraphView ch1Graph;
    private com.jjoe64.graphview.GraphView ch2Graph;
    /**
     * The series are created once in `onCreate` and outlive every graph rebuild. `setupGraphs`
     * attaches them to new `GraphView` objects, so plotted points are kept until the Clear handler
     * resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> ch1Series;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> ch2Series;
    private EditText pollFreqField;

    private CheckBox recordBox;
    private ImageButton shareButton;

    /**
     * The files and writers are opened when polling starts with recording checked. They stay open
     * across stop and restart, and are closed only by the Clear handler, by `onPause`, or after a
     * write failure in `pollTask`.
     */
    private File ch1File;
    private File ch2File;
    private FileWriter ch1Writer;
    private FileWriter ch2Writer;

    /**
     * Indexes into the Input_Type_TTx35_D string array, taken from INPUT_TYPE and INPUT_TYPE2.
     */
    private short input1Type = 0;
    private short input2Type = 0;
    /**
     * 0 shows numeric values, 1 plots graphs and allows recording, and 2 shows nothing. The value
     * is mirrored into POLLING_TYPE so `applySettings` can read it back.
     */
    private short pollingType = 0;

    /**
     * An `opMode` of 0 means both channels are shown, graphed, written and shared. Any other value
     * limits all of these to channel 1.
     */
    private byte opMode;
    private byte tempUnit;

    /**
     * True only while a `pollTask` is scheduled from the Start button. The Start handler uses it
     * to decide whether a click starts or stops polling.
     */
    private boolean polling = false;

    /*Define the range of acceptable polling speeds*/
    private int minPollMs = 100;//ms
    /**
     * The poll interval field is clamped to this range and rounded down to a multiple of 100 ms
     * before it is used.
     */
    private int maxPollMs = 60000;//ms

    /**
     * The x coordinate of each graph point and the time column of the CSV rows. Each graph-mode
     * poll advances it by the interval in seconds.
     */
    private double elapsedSeconds;

    private boolean hasStoragePermission = false;

    /**
     * Keeps the user's Record choice while the permission prompt unchecks the box, so
     * `applySettings` can check it again once permission is found.
     */
    private boolean recordRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();
        // Stores the default type as a `Short`, because `applySettings` casts POLLING_TYPE to
        // `Short` and would fail on a missing or differently boxed value.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        // Both series start empty, so the first graph shows no points until polling adds them.
        ch1Series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);
        ch2Series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Builds the layout, wires every button, and leaves sharing disabled until a recording has
        // been saved.
        View v = inflater.inflate(R.layout.fragment_diagnostic_center_dt,
                container, false);

        recordBox = (CheckBox) v.findViewById(R.id.record);
        shareButton = (ImageButton) v.findViewById(R.id.shareButton);
        Button clearButton = (Button) v.findViewById(R.id.Clear_Data);

        pollFreqField = (EditText) v.findViewById(R.id.pollFreq);

        /*If no data is being recorded or saved, do not allow the the option
        * to send data*/
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // `applySettings` unboxes several map entries, and that throws if the device has not been
        // loaded. DEVICE_NAME is used as the marker that the settings exist.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(v);
        }
        setupGraphs(v);

        // When the interval field gains or loses focus, its value is clamped and then truncated to
        // whole hundreds. For example, 50 becomes 100, 70000 becomes 60000, 250 becomes 200, and
        // text that cannot be parsed reads as 100 and stays 100.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (parsePollField() < minPollMs) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }

                if (parsePollField() > maxPollMs) {
                    pollFreqField.setText(String.valueOf(maxPollMs));
                }

                // Integer division drops the remainder: 1234 becomes 12, and 12 times 100 gives
                // 1200.
                Long converted = Long.valueOf(Long.valueOf((long) parsePollField()) / 100) * 100;
                pollFreqField.setText(converted.toString());
            }
        });

        // Sends the saved CSV files to any app that accepts multiple text files. The channel 2
        // file is added only when `opMode` is 0, because only then is it written.
        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");

                /*Above API 23 the files are shared through the FileProvider, below as file URIs*/
                if (Build.VERSION.SDK_INT > 23) {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    // `FileProvider` URIs are built from the authority string given here.
                    fileUris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", ch1File));
                    if (opMode == 0) {
                        fileUris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", ch2File));
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, fileUris);
                } else {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    fileUris.add(Uri.fromFile(ch1File));
                    if (opMode == 0) {
                        fileUris.add(Uri.fromFile(ch2File));
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, fileUris);
                }

                // The chooser lets the user pick the receiving app. The text passed in is only the
                // chooser title.
                startActivity(Intent.createChooser(intent, "Send eMail.."));
            }
        });

        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Permission is checked again on every click, because the user may have granted or
                // revoked it since the last check.
                hasStoragePermission = checkStoragePermission();

                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }

                // Without permission the box is unchecked at once, and the permission request is
                // made from the dialog's dismiss listener. It therefore follows the explanation
                // whether the user taps OK or dismisses the dialog. `recordRequested` stays set,
                // so a later `applySettings` can check the box again.
                if (!hasStoragePermission) {
                    recordBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            /* This is called always, so lets ask the permission now*/
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }

                /*Finally refresh this fragment*/
                applySettings(getView());
            }
        });

        // The indicator row acts as a button. Only a release inside the row opens the polling type
        // list, with request code 6, which `onActivityResult` matches.
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent goToCustomList = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    goToCustomList.putExtra("StringListId",
                            R.array.Polling_Type);
                    goToCustomList.putExtra("SelectedItem", (int) pollingType);
                    goToCustomList
                            .putExtra("Header", "Indicator Options");
                    startActivityForResult(goToCustomList, 6);
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Every touch event is consumed, so `handleTouchHighlight` receives the whole
                // gesture from press to release.
                return true;
            }
        });
        /*The code for the start button in the diagnostic center
        * as well as the packaging of simple temp and signal values.
        */
        final Button startButton = (Button) v.findViewById(R.id.Start_Polling);
        // Toggles polling. Both branches disable sharing, because a new or continued recording has
        // not been saved yet.
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stopping only removes the pending task and resets the display. Open writers are
                // left open, so a later start keeps appending to the same files.
                if (polling) {
                    handler.removeCallbacks(pollTask);
                    startButton.setText("START POLLING");
                    polling = false;

                    ch1Text.setText("");
                    ch2Text.setText("");

                    /*After a polling event stops an edit to the data collection speed may occur
                    * so allow the field to be re enabled*/
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha(1f);

                    /*A checked record box stays locked until the data is saved, otherwise it can
                    * be used again.*/
                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(0.5f);
                        recordBox.setClickable(false);
                    } else {
                        recordBox.setAlpha(1f);
                        recordBox.setClickable(true);
                    }
                } else {

                    /*When recording starts, keep the screen on so that no data is lost while
                    * polling.*/
                    if (recordBox.isClickable() && recordBox.isChecked()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String ch1FileName = buildChannel1FileName();
                        String ch2FileName = buildChannel2FileName();
                        Log.i("filename", ch1FileName);
                        // Creates the public DeviceData directory if it is missing, so the writers
                        // below can create their files inside it.
                        Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                        ch1File = new File(Environment
                                .getExternalStoragePublicDirectory("DeviceData"), ch1FileName);
                        ch2File = new File(Environment
                                .getExternalStoragePublicDirectory("DeviceData"), ch2FileName);

                        try {
                            Environment.getExternalStoragePublicDirectory("DeviceData").mkdir();
                            // `FileWriter` creates the file or truncates an existing one. The
                            // channel 2 writer is only opened when `opMode` is 0, matching the
                            // only case in which `pollTask` writes to it.
                            ch1Writer = new FileWriter(ch1File);
                            if (opMode == 0) {
                                ch2Writer = new FileWriter(ch2File);
                            }

                            Log.i("file", "started");

                        } catch (IOException e) {
                            e.printStackTrace();
                            /*The files could not be opened, so poll without recording.*/
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }

                    // The interval is clamped and rounded again here, because the field may still
                    // hold unprocessed text if it never lost focus.
                    if (parsePollField() < minPollMs) {
                        pollFreqField.setText(String.valueOf(minPollMs));
                    }

                    if (parsePollField() > maxPollMs) {
                        pollFreqField.setText(String.valueOf(maxPollMs));
                    }

                    Long converted = Long.valueOf(Long.valueOf((long) parsePollField()) / 100) * 100;
                    pollFreqField.setText(converted.toString());

                    /*Rebuild the graphs with the poll rate while the field is still editable*/
                    if (pollFreqField.isEnabled()) {
                        // The graphs are rebuilt so their x-axis window matches the interval about
                        // to be used. The series keep their points.
                        setupGraphs(getView());
                    }

                    /*Once you start polling the polling speed changes is diabled, users should now
                    * stop polling if they want to speed change.*/
                    pollFreqField.setEnabled(false);
                    pollFreqField.setAlpha(0.5f);

                    // The first reading is taken after one full interval, not immediately. The
                    // interval cannot change during polling because the field is disabled above.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqField.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;

                    /*While polling, the option to record another file is disabled.*/
                    recordBox.setAlpha(0.5f);
                    recordBox.setClickable(false);
                }
            }
        });

        // Clears the plotted data and, if a recording session is open, saves it by closing the
        // writers and then enables sharing.
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is set to the minimum first, because the final step of this
                // handler parses the field and would fail on empty text.
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                ch1Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                ch2Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);

                clearButton.setText("CLEAR DATA");

                /*On clear data open up the save file option*/
                if (recordBox.isChecked() && !recordBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        ch1Writer.close();
                        if (opMode == 0) {
                            ch2Writer.close();
                        }
                        // Only the channel 1 file is passed to the media scanner.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{ch1File.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                        Toast toast = Toast.makeText(getView().getContext(),
                                "Data Saved. Touch share to send.", Toast.LENGTH_LONG);
                        toast.show();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    /*The data has been saved, so the save function can be enabled again.*/
                    recordBox.setAlpha(1f);
                    recordBox.setClickable(true);

                    /*Now that data has been saved send option can be enabled.*/
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                /*once you clear, or save again editing of polling speed is possible*/
                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha(1f);

                /*In case there is an outstanding polling event wanting to run remove it also*/
                handler.removeCallbacks(pollTask);
                polling = false;

                /*When data is cleared, the values should be expected to be reset to zero.*/
                setupGraphs(getView());
                // Starts the time base one interval below zero, so the first graph poll lands at
                // 0. For example, with 500 ms this sets -0.5, and the first poll adds 0.5 to give
                // 0.0.
                elapsedSeconds = -Double.parseDouble(pollFreqField.getText().toString()) / 1000;
            }
        });

        return v;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 6 is the polling type list opened from the indicator row. The returned
            // index becomes the new mode, and the display is rebuilt for it.
            if (requestCode == 6) {
                /* Causes this method to run after the polling type has been selected */
                pollingType = (short) intent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("POLLING_TYPE", pollingType);
                applySettings(getView());
                setupGraphs(getView());
            }
        }
    }

    private void applySettings(View rootView) {
        // The map values must be boxed as `Byte`, except POLLING_TYPE, which must be a `Short`.
        // Any other type makes these casts throw.
        opMode = (Byte) connection.deviceProperties.get("OP_MODE");
        input1Type = (short) (byte) connection.deviceProperties.get("INPUT_TYPE");
        input2Type = (short) (byte) connection.deviceProperties.get("INPUT_TYPE2");
        pollingType = (Short) connection.deviceProperties.get("POLLING_TYPE");
        tempUnit = (byte) connection.deviceProperties.get("TEMPERATURE_UNIT");
        // Resets the flag and the Start label but does not remove `pollTask`. Callers that must
        // stop polling remove the callback themselves.
        polling = false;

        Resources res = getResources();
        Button startButton = (Button) rootView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        /*Same reset channel display again*/
        if (pollingType == 0 && ch1Text != null) {
            ch1Text.setText("");
            ch2Text.setText("");
        }

        TextView testText2 = (TextView) rootView.findViewById(R.id.TestText2);
        /*Hide the items and info that isn't relevant for the different opmodes*/
        if (opMode != 0) {
            testText2.setVisibility(View.GONE);
        } else {
            testText2.setVisibility(View.VISIBLE);
        }

        TextView testInputType2 = (TextView) rootView.findViewById(R.id.TestInputType2);
        if (opMode != 0) {
            testInputType2.setVisibility(View.GONE);
        } else {
            testInputType2.setVisibility(View.VISIBLE);
        }

        TextView ch2PollingLabel = (TextView) rootView.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0) {
            ch2PollingLabel.setVisibility(View.GONE);
        } else {
            ch2PollingLabel.setVisibility(View.VISIBLE);
        }

        /*Show the configured input type of each channel*/
        units = res.getStringArray(R.array.Input_Type_TTx35_D);
        TextView inputType1Text = (TextView) rootView.findViewById(R.id.TestInputType);
        inputType1Text.setText(units[input1Type]);

        TextView inputType2Text = (TextView) rootView.findViewById(R.id.TestInputType2);
        inputType2Text.setText(units[input2Type]);

        /*The polling method is common among all module types and so can be looked up in general
        * strings*/
        units = res.getStringArray(R.array.Polling_Type);
        TextView pollingTypeText = (TextView) rootView.findViewById(R.id.Indicator_TextView);
        pollingTypeText.setText(units[pollingType]);

        /*Recheck the storage permission*/
        hasStoragePermission = checkStoragePermission();

        // Re-applies a Record choice that was blocked by missing permission, for example when the
        // fragment resumes after the system permission dialog closes.
        if (recordRequested == true && hasStoragePermission == true) {
            recordBox.setChecked(true);
        }
    }

    /*The polling task, rescheduled on the handler at the poll interval*/
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            /*Every time the poll task runs, read the module for current input values*/
            float signalValue1;
            float signalValue2;

            /*Store the current readings in values and strings*/
            signalValue1 = reader.readInput((byte) 0);
            signalValue2 = reader.readInput((byte) 1);

            switch (pollingType) {
                /*Case 0 "Value" will only need to read the module and record those values to view*/
                case 0:
                    Resources res = getResources();
                    units = res.getStringArray(R.array.Poll_Units_TTx3x);

                    /*Cut the values down to two decimal places.*/
                    String input1Value = String.format(Locale.getDefault(), "%.2f", signalValue1);
                    // Codes 0 to 5 get the temperature unit suffix at index `tempUnit`, and codes
                    // 6 and 7 get the ohms suffix. Any other code leaves the previous text
                    // unchanged.
                    switch ((byte) connection.deviceProperties.get("INPUT_TYPE")) {
                        case 0:/*Thermocouple Types*/
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            ch1Text.setText(input1Value + units[tempUnit]);
                            break;
                        case 6:/*RTD Types*/
                        case 7:
                            ch1Text.setText(input1Value + res.getString(R.string.Unit_Ohms));
                            break;
                    }
                    ch1Text.refresh();

                    /*Channel 2 only gets its own reading in dual channel mode*/
                    String input2Value = input1Value;
                    if ((byte) connection.deviceProperties.get("OP_MODE") == 0) {
                        input2Value = String.format(Locale.getDefault(), "%.2f", signalValue2);
                    }
                    switch ((byte) connection.deviceProperties.get("INPUT_TYPE2")) {
                        case 0:/*Thermocouples*/
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            ch2Text.setText(input2Value + units[tempUnit]);
                            break;
                        case 6:/*RTDs*/
                        case 7:
                            ch2Text.setText(input2Value + res.getString(R.string.Unit_Ohms));
                            break;
                    }
                    ch2Text.refresh();
                    break;
                case 1:
                    // For example, a 500 ms interval adds 0.5 s per poll, so after a Clear the
                    // points fall at 0.0, 0.5, 1.0 and so on.
                    elapsedSeconds += Double.parseDouble(pollFreqField.getText().toString()) / 1000;
                    // Scrolls to the newest point and keeps at most 5000 points per series,
                    // dropping the oldest.
                    ch1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, signalValue1), true, 5000);
                    ch2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, signalValue2), true, 5000);

                    /*Only write data to a file if the record box is checked.*/
                    if (recordBox.isChecked()) {
                        try {
                            // One row per poll, with the time in `Locale.US` to one decimal and
                            // the raw float. At 2.5 s with a reading of 21.5 the row is
                            // "2.5,21.5". The US locale keeps the decimal point from turning into
                            // a comma, which would break the CSV columns.
                            ch1Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(signalValue1) + "\n");
                            if (opMode == 0) {
                                ch2Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(signalValue2) + "\n");
                            }

                            Log.i("data", "written");

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                ch1Writer.close();
                                if (opMode == 0) {
                                    ch2Writer.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
            }

            // The delay is read from the field on every tick. The field is disabled while polling,
            // so in practice the delay stays fixed.
            handler.postDelayed(this, Long.parseLong(pollFreqField.getText().toString()));
        }
    };

    /**
     * Colours the view while it is pressed. It returns true only for a final release that falls
     * inside the view, so a drag that ends outside does nothing.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        int action = event.getActionMasked();
        Rect parentBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(),
                v.getBottom());
        boolean sensedPress = false;
        switch (action) {
            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN):
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(Color.WHITE);
                break;
            case (MotionEvent.ACTION_UP):
                v.setBackgroundColor(Color.WHITE);
                // `getX` and `getY` are relative to the view, while the bounds use parent
                // coordinates, so the view's left and top are added first. A release at x=10 on a
                // view with left=200 tests 210.
                sensedPress = parentBounds.contains(
                        v.getLeft() + (int) event.getX(), v.getTop()
                                + (int) event.getY());
                break;
            case (MotionEvent.ACTION_MOVE):
                if (!parentBounds.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                v.setBackgroundColor(Color.WHITE);
                break;
        }
        return sensedPress;
    }

    /*Read the poll interval field, taking an unreadable entry as the minimum*/
    private double parsePollField() {
        try {
            return Double.parseDouble(pollFreqField.getText().toString());
        } catch (NumberFormatException e) {
            return minPollMs;
        }
    }

    /*Build the value displays or the graphs for the selected polling type*/
    private void setupGraphs(View rootView) {
        Resources res = getResources();

        /*The polling graph areas*/
        LinearLayout viewGraph = (LinearLayout) rootView.findViewById(R.id.GraphArea);
        LinearLayout viewGraph2 = (LinearLayout) rootView.findViewById(R.id.GraphArea2);

        /*Save Button*/
        Button clearButton = (Button) rootView.findViewById(R.id.Clear_Data);

        Button startButton = (Button) rootView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // The graph window width below is parsed from the field, so an empty field is set to the
        // minimum first.
        if (pollFreqField.getText().toString().isEmpty()) {
            pollFreqField.setText(String.valueOf(minPollMs));
        }

        /*Make sure the views have been cleared of previous values*/
        viewGraph.removeAllViews();
        viewGraph2.removeAllViews();

        switch (pollingType) {
            /*The "Value" polling event (no graphic)*/
            case 0:
                /*Set the fonts for the poll number keys*/
                Typeface tf = Typeface.createFromAsset(res.getAssets(),
                        "fonts/FUTURAM.TTF");
                ch1Text = new ValueTextView(getActivity());
                ch1Text.setMaxLines(1);
                ch1Text.setTypeface(tf);
                ch1Text.setTextColor(Color.parseColor("#56AACF"));
                ch1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                ch1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                ch1Text.setBackgroundColor(Color.WHITE);
                ch1Text.setText("");
                viewGraph.addView(ch1Text);

                /*Avoid confusion by removing second channel content at least here*/
                LinearLayout viewGraph2y = (LinearLayout) rootView.findViewById(R.id.GraphArea2);
                viewGraph2y.removeAllViews();

                ch2Text = new ValueTextView(getActivity());
                ch2Text.setMaxLines(1);
                ch2Text.setTypeface(tf);
                ch2Text.setTextColor(Color.parseColor("#56AACF"));
                ch2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                ch2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                ch2Text.setBackgroundColor(Color.WHITE);
                ch2Text.setText("");

                // In single-channel mode `ch2Text` is built but not added, so `pollTask` updates a
                // view that is never shown.
                if (opMode == 0) {
                    /*Show the second channel*/
                    viewGraph2y.addView(ch2Text);
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha(1f);
                }
                break;

            // Graph mode reattaches the existing series, so points plotted before a rebuild stay
            // visible.
            case 1:
                ch1Graph =  new com.jjoe64.graphview.GraphView(getActivity());
                ch1Graph.setTitle("DT335-0700 Channel 1 Input Polling Graph");

                ch1Graph.getViewport().setBackgroundColor(0);
                // X labels show at least one decimal place. Y labels always show three integer
                // digits and three decimals, so 5.2 is labelled 005.200, with the separator of the
                // default locale.
                NumberFormat formatX = NumberFormat.getInstance();
                formatX.setMinimumFractionDigits(1);
                NumberFormat formatY = NumberFormat.getInstance();
                formatY.setMinimumIntegerDigits(3);
                formatY.setMaximumIntegerDigits(3);
                formatY.setMinimumFractionDigits(3);
                formatY.setMaximumFractionDigits(3);
                ch1Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(formatX, formatY));
                ch1Graph.addSeries(ch1Series);

                ch1Graph.getViewport().setXAxisBoundsManual(true);
                ch1Graph.getViewport().setMinX(0.0);
                // The window spans the interval in milliseconds divided by 100, which is ten
                // polls. With 500 ms it covers 0 to 5 s.
                ch1Graph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString()) / 100);

                ch1Graph.getViewport().setScrollable(true);
                ch1Graph.getViewport().setScalable(true);
                ch1Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                ch1Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                ch1Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                viewGraph.addView(ch1Graph);

                /*Only graph the 2nd channel for dual input configurations*/
                if (opMode == 0) {
                    ch2Graph =  new com.jjoe64.graphview.GraphView(getActivity());
                    ch2Graph.setTitle("DT335-0700 Channel 2 Input Polling Graph");

                    ch2Graph.getViewport().setBackgroundColor(0);
                    // Channel 2 reuses the channel 1 x formatter. Only the y formatter is created
                    // separately.
                    formatX.setMinimumFractionDigits(1);
                    NumberFormat ch2FormatY = NumberFormat.getInstance();
                    ch2FormatY.setMinimumIntegerDigits(3);
                    ch2FormatY.setMaximumIntegerDigits(3);
                    ch2FormatY.setMinimumFractionDigits(3);
                    ch2FormatY.setMaximumFractionDigits(3);
                    ch2Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(formatX, ch2FormatY));
                    ch2Graph.addSeries(ch2Series);

                    ch2Graph.getViewport().setXAxisBoundsManual(true);
                    ch2Graph.getViewport().setMinX(0.0);
                    ch2Graph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString()) / 100);

                    ch2Graph.getViewport().setScrollable(true);
                    ch2Graph.getViewport().setScalable(true);
                    ch2Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    ch2Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    ch2Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                    viewGraph2.addView(ch2Graph);

                    /*Only enable the options for 2 channel data if there is 2 channels with data*/
                    clearButton.setAlpha(1f);
                    clearButton.setClickable(true);

                    /*Only enable the recording option if there is two channels possible to save data*/
                    recordBox.setAlpha(1f);
                    recordBox.setClickable(true);

                }
                break;
            // Polling type 2 leaves both areas empty, and `pollTask` has no branch for it, so
            // polls change nothing on screen.
            case 2:
                break;
        }
    }

    /*Build the file name from the device name and the current time and date*/
    private String buildChannel1FileName() {
        String fileName;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String moduleName = null;

        /*Replace all non alphanumeric characters with nothing at all, to create a robust
        * file name*/
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            moduleName = connection.deviceProperties.get("DEVICE_NAME").toString();
        } else {
            moduleName = "DT336 - Channel 1 Input";
        }
        /*The regex strips every character that is not a letter or a digit*/
        moduleName = moduleName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        moduleName += "_Channel 1 Input";

        fileName = moduleName;

        fileName = fileName + "_" + String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1. All fields are in UTC.
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        } else {
            fileName = fileName + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName = fileName + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName = fileName + calendar.get(Calendar.HOUR_OF_DAY);
        }

        if (calendar.get(Calendar.MINUTE) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.MINUTE);
        } else {
            fileName = fileName + calendar.get(Calendar.MINUTE);
        }

        if (calendar.get(Calendar.SECOND) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        } else {
            fileName = fileName + calendar.get(Calendar.SECOND) + "Z.csv";
        }


        Log.i("file", "Created");

        return fileName;
    }

    /*Build the file name from the device name and the current time and date*/
    private String buildChannel2FileName() {
        String fileName;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String moduleName = null;

        /*Replace all non alphanumeric characters with nothing at all, to create a robust
        * file name*/
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            moduleName = connection.deviceProperties.get("DEVICE_NAME").toString();
        } else {
            moduleName = "DT336 - Channel 2 Input";
        }
        /*The regex strips every character that is not a letter or a digit*/
        moduleName = moduleName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        moduleName += "_Channel 2 Input";

        fileName = moduleName;

        fileName = fileName + "_" + String.valueOf(calendar.get(Calendar.YEAR));
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        } else {
            fileName = fileName + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName = fileName + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName = fileName + calendar.get(Calendar.HOUR_OF_DAY);
        }

        if (calendar.get(Calendar.MINUTE) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.MINUTE);
        } else {
            fileName = fileName + calendar.get(Calendar.MINUTE);
        }

        if (calendar.get(Calendar.SECOND) < 10) {
            fileName = fileName + "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        } else {
            fileName = fileName + calendar.get(Calendar.SECOND) + "Z.csv";
        }


        Log.i("file", "Created");

        return fileName;
    }
    /*Rebuild the display on a Resume event.*/
    @Override
    public void onResume() {
        super.onResume();

        setupGraphs(getView());
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            /* Only do this if there is no device properties dictionary loaded! */
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /*If a file was open when the app is paused, save the file.*/
        if (recordBox.isChecked() && !recordBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                ch1Writer.close();
                if (opMode == 0) {

                    ch2Writer.close();
                }
                /*Register the file with the media scanner*/
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{ch1File.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast toast = Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT);
                toast.show();

            } catch (IOException e) {
                e.printStackTrace();
            }

            /*The file has been saved, so the record box can be used again.*/
            recordBox.setAlpha(1f);
            recordBox.setClickable(true);
        }

        handler.removeCallbacks(pollTask);
        polling = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollTask);
            polling = false;

            /* Reset what is displayed in the user interface. */
            applySettings(getView());

        }
    }

    /*Storage permission is granted below API 23 or when the user has allowed it*/
    public boolean checkStoragePermission() {
        return Build.VERSION.SDK_INT < 23
                || getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*Hide the soft keyboard.*/
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView()
                        .getWindowToken(),
                0);
    }
}

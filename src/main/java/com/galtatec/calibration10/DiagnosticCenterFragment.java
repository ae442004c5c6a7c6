/*
 * Polls a value from a shared sampler on a timer and shows it either as a large text readout
 * (pollingType 0) or as a scrolling points graph (pollingType 1). While graphing, samples can be
 * recorded to a UTC-timestamped CSV file in public external storage and shared afterwards. The
 * Start_Polling handler validates the interval, opens the file when recording is wanted, and posts
 * pollRunnable on the handler, which then reposts itself every interval until it is removed. The
 * record checkbox also acts as state: checked and unclickable means a file is open, and Clear_Data
 * and onPause() test for that before closing it. onCreate must set connectionManager before
 * onCreateView reads device properties from it.
 */
package com.galtatec.calibration10;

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
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DiagnosticCenterFragment extends Fragment {
    /*----------------------------------Members-----------------------------------*/
    private ConnectionManager connectionManager = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * pollRunnable runs on that thread and can update views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Opened by Start_Polling when recording begins; closed by Clear_Data, onPause(), or
     * pollRunnable after a failed write.
     */
    private FileWriter dataWriter;
    /**
     * The CSV most recently created; the share button attaches this file.
     */
    private File dataFile;
    private com.jjoe64.graphview.GraphView graphView;
    /**
     * Created once in onCreate and added to every GraphView that setupPollingView builds, so
     * points survive a rebuild; only Clear_Data empties it.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private EditText pollFreqEdit;
    private ValueTextView indicatorView;

    /*----------------------------------Variables-----------------------------------*/
    /*
        Source of the polled values.
    */
    private static final DeviceConfigCodec sampler = new DeviceConfigCodec();

    /**
     * Index into the Input_Type_uB30 string array, read from the device properties in
     * loadSettings.
     */
    private short inputType = 0;
    /**
     * Selects the display: 0 builds the text indicator, 1 the graph; any other value builds
     * nothing and pollRunnable only reschedules itself.
     */
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * Both bounds are applied by the interval validation in the focus listener and in
     * Start_Polling before the value is rounded down to a multiple of 100.
     */
    private int minPollFreq = 100;                                       //minimum polling interval (ms)
    private int maxPollFreq = 60000;                                     //maximum polling interval (ms)
    /**
     * Cached result of hasStoragePermission(), refreshed by loadSettings and the record click
     * handler.
     */
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked record, so loadSettings can tick the box again once storage
     * permission has been granted.
     */
    private boolean recordRequested = false;
    /**
     * Reused for several string arrays in turn; its contents are whatever the last loadSettings or
     * pollRunnable call loaded.
     */
    private String[] unitLabels; //array for label strings
    /**
     * X coordinate of the next graph point in seconds. It starts at 0, so the first point of a
     * fresh run lands at one interval (500 ms gives 0.5 s); Clear_Data sets it to minus one
     * interval so the next first point lands at 0.
     */
    private double elapsedSeconds;
         /*
                 ------------------------------Runnable---------------------------------------
                 Reads the current value on every polling interval and shows it on the
                 indicator or the graph, recording it to the data file if requested.
             */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            // One read per tick, taken before the mode switch, so both displays use the same
            // sample.
            float value = sampler.readCurrentValue();
            switch (pollingType) {
                case 0:
                    Resources resources = getResources();
                    // The unit array is reloaded on every tick and only its first entry is used as
                    // a suffix; a value of 12.34567 shows as 12.346 followed by that unit.
                    unitLabels = resources.getStringArray(R.array.Poll_Units_uB30);
                    indicatorView.setText(String.format(Locale.getDefault(), "%.3f", value) + unitLabels[0]);
                    indicatorView.refresh();
                    break;
                case 1:
                    // The interval text is parsed on each tick; it stays constant while polling
                    // because Start_Polling disables the edit box. An interval of 200 ms adds 0.2
                    // s per point.
                    elapsedSeconds += Double.parseDouble(pollFreqEdit.getText().toString()) / 1000;
                    // Scrolls the viewport to the newest point and keeps at most 5000 points in
                    // the series.
                    dataSeries.appendData((new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value)), true, 5000);

                    // Samples are written only in graph mode and only while the box is checked.
                    if (recordCheckBox.isChecked()) {
                        try {
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, so a line reads like 1.5,3.25 with the time rounded to one
                            // decimal.
                            dataWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // A failed write ends recording: the box is unchecked so Clear_Data
                            // and onPause() no longer treat a file as open, the keep-screen-on
                            // flag is dropped and the writer is closed.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                dataWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reposts itself after the current interval; the loop continues until
            // handler.removeCallbacks(pollRunnable) is called. Long.parseLong works here because
            // Start_Polling leaves only a whole number in the edit box.
            handler.postDelayed(this, Long.parseLong(pollFreqEdit.getText().toString()));
        }
    };

    /**
     * Builds the CSV name as the alphanumeric tag, an underscore, the UTC date as year, month and
     * day, a T, the time as hour, minute and second, then Z.csv. Every field after the year is
     * padded to two digits, so names have fixed width and sort by time.
     */
    private String createFileName() {
        String fileName;
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Drops every character that is not a letter or digit, so a tag such as Tank #2 becomes
        // Tank2.
        String tag = connectionManager.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connectionManager.deviceProperties.get("TAGNAME").toString());
        fileName = tag + "_" + String.valueOf(time.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1; month index 2 becomes 3 and is padded to 03.
        if (time.get(Calendar.MONTH) + 1 < 10) {
            fileName += "0" + String.valueOf(time.get(Calendar.MONTH) + 1);
        } else {
            fileName += String.valueOf(time.get(Calendar.MONTH) + 1);
        }
        if (time.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0" + String.valueOf(time.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName += String.valueOf(time.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        if (time.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0" + time.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName += time.get(Calendar.HOUR_OF_DAY);
        }
        if (time.get(Calendar.MINUTE) < 10) {
            fileName += "0" + time.get(Calendar.MINUTE);
        } else {
            fileName += time.get(Calendar.MINUTE);
        }
        if (time.get(Calendar.SECOND) < 10) {
            fileName += "0" + time.get(Calendar.SECOND) + "Z" + ".csv";
        } else {
            fileName += time.get(Calendar.SECOND) + "Z" + ".csv";
        }
        Log.i("file", "Created");
        return fileName;
    }


    /*
        Loads the input and polling types from the device properties and updates the labels.
    */
    private void loadSettings(View v) {
        // INPUT_TYPE is cast as a Byte and POLLING_TYPE as a Short; the stored objects must have
        // exactly these boxed types or the casts throw. onCreate and onActivityResult store a
        // short for POLLING_TYPE.
        inputType = ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE")).shortValue();
        pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");
        // Only the flag and the button label are reset here; removing a posted pollRunnable is
        // left to the callers.
        polling = false;
        Resources resources = getResources();
        final Button pollingButton = (Button) v.findViewById(R.id.Start_Polling);
        pollingButton.setText("START POLLING");
        // indicatorView is null until setupPollingView has built it in indicator mode.
        if (pollingType == 0 && indicatorView != null) {
            indicatorView.setText("");
        }
        unitLabels = resources.getStringArray(R.array.Input_Type_uB30);
        /*
            Show the current input type.
        */
        TextView inputTypeText = (TextView) v.findViewById(R.id.TestInputType);
        // inputType is used directly as an index into the input type labels.
        inputTypeText.setText(unitLabels[inputType]);

        unitLabels = resources.getStringArray(R.array.Polling_Type);
        /*
            Setup indicator strip to tell the current indicator type.
        */
        TextView indTypeText = (TextView) v.findViewById(R.id.Indicator_TextView);
        // pollingType likewise indexes the Polling_Type labels shown on the indicator strip.
        indTypeText.setText(unitLabels[pollingType]);

        hasStoragePermission = hasStoragePermission();
        // Ticks the box again when the user asked to record and permission is now present, for
        // example after it was granted through the record dialog.
        if (recordRequested && hasStoragePermission) {
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * Gives the indicator strip button behaviour: it is highlighted on press, returns to white
     * when the finger leaves it or the gesture is cancelled, and returns true only for a release
     * inside its bounds.
     */
    private boolean handleIndicatorTouch(View view, MotionEvent motionEvent) {
        int Action = motionEvent.getActionMasked();
        boolean valueToReturn = false;
        // The bounds are in parent coordinates, so event positions, which are relative to the
        // view, get the view's left and top added before they are tested.
        Rect buttonBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (Action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                int baseX = view.getLeft() + (int) motionEvent.getX();
                int baseY = view.getTop() + (int) motionEvent.getY();
                // Leaving the bounds only removes the highlight; a release outside still returns
                // false below.
                if (!buttonBounds.contains(baseX, baseY)) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                baseX = view.getLeft() + (int) motionEvent.getX();
                baseY = view.getTop() + (int) motionEvent.getY();
                if (buttonBounds.contains(baseX, baseY)) {
                    valueToReturn = true;
                }
                break;
            default:
        }
        return valueToReturn;
    }

    /**
     * Rebuilds the display area from scratch for the current pollingType and resets the start
     * button label, so it can be called again after a mode change or Clear_Data.
     */
    private void setupPollingView(View fragmentDiagnosticCenterView) {
        Resources resources = getResources();
        LinearLayout graphLayout = (LinearLayout) fragmentDiagnosticCenterView.findViewById(R.id.GraphArea);
        Button clearDataButton = (Button) fragmentDiagnosticCenterView.findViewById(R.id.Clear_Data);
        final Button startPollingButton = (Button) fragmentDiagnosticCenterView.findViewById(R.id.Start_Polling);

        startPollingButton.setText("START POLLING");
        // Clearing first keeps a mode change from stacking the old indicator or graph under the
        // new one.
        graphLayout.removeAllViews();
        switch (pollingType) {
            case 0:
                Typeface tf = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                // A new indicator is created on each call; pollRunnable writes into whichever
                // instance the field holds.
                indicatorView = new ValueTextView(getActivity());
                indicatorView.setMaxLines(1);
                indicatorView.setTypeface(tf);
                indicatorView.setTextColor(Color.parseColor("#56AACF"));
                indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                indicatorView.setGravity(Gravity.CENTER_HORIZONTAL);
                indicatorView.setBackgroundColor(0xFFFFFFFF);
                indicatorView.setText("");
                graphLayout.addView(indicatorView);
                // Indicator mode re-enables the interval box; graph mode leaves its state
                // unchanged.
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1);

                break;
            case 1:
                // A new GraphView is built each time, but it receives the same dataSeries, so
                // existing points reappear.
                graphView = new com.jjoe64.graphview.GraphView(getActivity());
                graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);
                NumberFormat xLabelFormat = NumberFormat.getInstance();
                xLabelFormat.setMinimumFractionDigits(1);
                NumberFormat yLabelFormat = NumberFormat.getInstance();
                // Vertical labels get exactly three integer and three fraction digits, so 5.5
                // shows as 005.500.
                yLabelFormat.setMinimumIntegerDigits(3);
                yLabelFormat.setMaximumIntegerDigits(3);
                yLabelFormat.setMinimumFractionDigits(3);
                yLabelFormat.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xLabelFormat, yLabelFormat));
                graphView.addSeries(dataSeries);
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0.0);
                // An empty interval box is filled with the minimum so the parse below cannot fail.
                if (pollFreqEdit.getText().toString().isEmpty()) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }
                // Interval in ms divided by 100 is the span of ten samples in seconds: 500 ms
                // gives a 5 s initial window.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqEdit.getText().toString()) / 100);
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);

                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                graphLayout.addView(graphView);
                // Clear and record are enabled only when the graph is shown.
                clearDataButton.setAlpha(1);
                clearDataButton.setClickable(true);
                recordCheckBox.setAlpha(1);
                recordCheckBox.setClickable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentDiagnosticCenterView;
        fragmentDiagnosticCenterView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) fragmentDiagnosticCenterView.findViewById(R.id.record);
        shareButton = (ImageButton) fragmentDiagnosticCenterView.findViewById(R.id.shareButton);
        final Button clearDataButton = (Button) fragmentDiagnosticCenterView.findViewById(R.id.Clear_Data);

        pollFreqEdit = (EditText) fragmentDiagnosticCenterView.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear_Data has closed a recording.
        shareButton.setAlpha(.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        // Without a selected device, loadSettings is skipped; onResume then navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            loadSettings(fragmentDiagnosticCenterView);
        }
        // Must follow the findViewById calls above, because setupPollingView uses pollFreqEdit and
        // recordCheckBox.
        setupPollingView(fragmentDiagnosticCenterView);


        /*
            Responds to focus changes on the dT EditText where the user can set the polling
            interval (how long the loop waits between data reads), clamping and rounding it.
        */
        fragmentDiagnosticCenterView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                Long pollFreq = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                pollFreq /= 100;
                pollFreq = pollFreq * 100;
                pollFreqEdit.setText(pollFreq.toString());
            }
        });

        fragmentDiagnosticCenterView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // A file URI is used on API 23 and lower; above that a content URI from
                // FileProvider is used, whose authority must match a provider declared in the
                // manifest.
                Uri uri = Uri.fromFile(dataFile);
                /*
                    Above API level 23 the file is shared through a FileProvider content URI.
                 */
                if (Build.VERSION.SDK_INT > 23) {
                    uri = FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", dataFile);
                }

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });
        fragmentDiagnosticCenterView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recordRequested follows the box. Without permission the box is unticked and an
                // explanation is shown; the permission request with code 1 is made only when that
                // dialog is dismissed.
                hasStoragePermission = hasStoragePermission();
                if (recordCheckBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                if (!hasStoragePermission) {
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder diagnosticDialog = new AlertDialog.Builder(
                            getActivity());
                    diagnosticDialog.setTitle("This app needs storage access");
                    diagnosticDialog.setMessage("Storage permission is necessary to save the input data.");
                    diagnosticDialog.setPositiveButton(android.R.string.ok, null);
                    diagnosticDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            });
                    diagnosticDialog.show();
                }
                // loadSettings ticks the box back if permission is present and recording was
                // requested. The box is clickable only while not polling, so the reset of the
                // polling flag there does not stop a running loop.
                loadSettings(getView());
            }
        });
        fragmentDiagnosticCenterView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener consumes every event, so the list activity is started only when
                // handleIndicatorTouch reports a release inside the button; performClick keeps the
                // normal click semantics.
                if (handleIndicatorTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 is matched in onActivityResult, which reads the chosen index
                    // from ReturnSelected.
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return (true);
            }
        });
        final Button startPollingButton = (Button) fragmentDiagnosticCenterView.findViewById(R.id.Start_Polling);
        fragmentDiagnosticCenterView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing is disabled on both start and stop; only Clear_Data enables it.
                shareButton.setAlpha((float).5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    indicatorView.setText("");
                    pollFreqEdit.setEnabled(true);
                    pollFreqEdit.setAlpha(1);
                    // A checked but unclickable record box marks a recording file that is still
                    // open. Clear_Data and onPause() test for exactly this state before closing the
                    // writer, so the box is left locked when polling stops.
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha((float) .5);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    /*Create data file on startup of polling if record is selected*/
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        // The screen is kept on while recording. The flag is cleared where the
                        // file is closed, in Clear_Data and onPause().
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearDataButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String filename = createFileName();
                        Log.i("filename", filename);
                        /*Create the data directory if it does not already exist.*/
                        File folder = Environment.getExternalStoragePublicDirectory("ExampleCo");
                        // The mkdir result is not checked; a missing directory makes the
                        // FileWriter constructor throw, which is handled below.
                        folder.mkdir();
                        dataFile = new File(Environment.getExternalStoragePublicDirectory("ExampleCo"), filename);
                        try {
                            Environment.getExternalStoragePublicDirectory("ExampleCo").mkdir();
                            dataWriter = new FileWriter(dataFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the file cannot be opened, recording is turned off but polling
                            // still starts.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }

                    }
                    // Same validation as the focus listener, so pollRunnable can parse a whole
                    // multiple of 100 within range.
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
                    Long pollFreq = (long) Double.parseDouble(pollFreqEdit.getText().toString());
                    pollFreq /= 100;
                    pollFreq = pollFreq * 100; //round down to a multiple of 100
                    pollFreqEdit.setText(pollFreq.toString());
                    // Rebuilds the display first so the graph's initial x-range reflects the
                    // interval just validated.
                    if (pollFreqEdit.isEnabled()) {
                        setupPollingView(getView());
                    }
                    pollFreqEdit.setEnabled(false);
                    pollFreqEdit.setAlpha((float) .5);
                    // The first sample is taken after one full interval, not immediately.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqEdit.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    // Locking the box while polling marks an open file whenever the box is
                    // checked.
                    recordCheckBox.setAlpha((float) .5);
                    recordCheckBox.setClickable(false);
                }
            }
        });
        // Stops polling, empties the graph and, if a recording file is open, closes it, makes it
        // visible to the media scanner and enables sharing.
        fragmentDiagnosticCenterView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pollFreqEdit.getText().toString().isEmpty()) {
                    pollFreqEdit.setText(String.valueOf(minPollFreq));
                }
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");
                // Same open-file test as onPause(): checked and locked.
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        dataWriter.close();
                        // Scanning registers the closed file with the media store so other apps
                        // can find it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[]{dataFile.toString()}, null,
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
                    // Unlocking the box lets the next start open a new file.
                    recordCheckBox.setAlpha(1);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha((float) 1.0);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqEdit.setEnabled(true);
                pollFreqEdit.setAlpha(1);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupPollingView(getView());
                // Minus one interval, so the first tick after clearing lands at 0; for 100 ms this
                // is -0.1.
                elapsedSeconds = -Double.parseDouble(pollFreqEdit.getText().toString()) / 1000.0;
            }
        });

        return fragmentDiagnosticCenterView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selection is stored back as a short so loadSettings' cast to Short succeeds, then
        // both the labels and the display are rebuilt for the new mode.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            // A missing ReturnSelected extra selects indicator mode.
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
            loadSettings(getView());
            setupPollingView(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // connectionManager is the Application object; it must be set here because onCreateView
        // reads its device properties.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Stores the initial pollingType of 0 as a Short, so a new fragment starts in indicator
        // mode and loadSettings finds the type it casts to.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        // The single series reused by every graph this fragment builds.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    public boolean hasStoragePermission(){
        // Below API 23 permissions are granted at install time, so only newer versions are checked
        // at runtime.
        return Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // getView() is available here because onActivityCreated runs after onCreateView.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the loop is stopped here. An open recording file stays open until Clear_Data or onPause()
        // closes it.
        if (isResumed() && !isVisibleToUser) {
            // isResumed() guards against calls before the view exists; loadSettings resets the
            // flag and label.
            handler.removeCallbacks(pollRunnable);
            polling = false;
            loadSettings(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is rebuilt before the device check, then navigation leaves the screen if no
        // device name is set.
        setupPollingView(getView());
        /*No device has been selected yet*/
        if (connectionManager.deviceProperties.get("DEVICE_NAME")== null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            loadSettings(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes and scans an open recording; the box remains checked and locked afterwards.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                dataWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{dataFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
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
        // Stopping the loop here keeps pollRunnable from running while the fragment is paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

}

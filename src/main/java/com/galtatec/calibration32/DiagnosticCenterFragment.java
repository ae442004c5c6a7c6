/*
 * Shows live readings from a connected device, either as one formatted value or as a scrolling
 * point graph, and can record graph samples to a CSV file on external storage and share it. A
 * Handler-driven runnable asks the shared decoder for status at the user's period; replies arrive
 * as broadcasts, are parsed, and go to addSample, which shows or plots them and appends CSV lines.
 * Device settings (input type, temperature unit, polling type, device name) live in the
 * application's ConnectionManager property map, and initViews copies them into fields. A record
 * checkbox that is both ticked and not clickable is treated as an open recording, which stop,
 * clear and pause check before closing the file.
 */
package com.galtatec.calibration32;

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
import com.galtatec.accessory2.DataPacket;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DiagnosticCenterFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares it; it both issues status requests and
     * decodes incoming packets and input values.
     */
    private static final ChannelConfig sensorDecoder = new ChannelConfig();
    private ConnectionManager connectionManager = null;
    private final Handler pollHandler = new Handler();
    /**
     * Copied from INPUT_TYPE by initViews; passed to parseInputValue and used as the index into
     * the Input_Type_TTx33 label array.
     */
    private byte inputType = 0;
    /**
     * 0 selects the text display and 1 the graph, both in setupPollingView and in addSample; also
     * the index into the Polling_Type labels.
     */
    private short pollingType = 0;
    /**
     * While true, pollRunnable reposts itself after each run; stop, clear, pause, hiding the page
     * and initViews all set it false.
     */
    private boolean polling = false;
    /**
     * 0 makes addSample convert temperatures to Fahrenheit; for temperature inputs it also indexes
     * the unit-suffix array, so it must be a valid index there.
     */
    private byte temperatureUnit = 1;
    /**
     * Clamp bounds in milliseconds for the poll period field, applied on focus change and on
     * start.
     */
    private int minPollInterval = 100; //minimum polling interval
    private int maxPollInterval = 60000;
    private boolean storagePermitted = false;
    /**
     * Remembers that the user ticked record even when permission was missing, so initViews can
     * tick the box again once permission is granted.
     */
    private boolean recordRequested = false;
    /**
     * Opened on start when recording is ticked; closed by clear, by onPause, or after a failed
     * write.
     */
    private FileWriter csvWriter;
    private File csvFile;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private String[] unitLabels;
    private EditText pollFrequencyInput;

    private ValueTextView pollTextView;
    private com.jjoe64.graphview.GraphView graphView;
    /**
     * X coordinate of the next graph point; each graph sample adds one poll period, and clear sets
     * it to minus one period so the first new point lands at 0.
     */
    private double elapsedSeconds;
    /**
     * Created once in onCreate and added to each new GraphView that setupPollingView builds, so
     * its points survive display rebuilds until clear resets it.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;

    /**
     * Builds "<device>_YYYYMMDDTHHMMSSZ.csv" from the current UTC time, padding each field below
     * 10 with a leading zero so every field keeps a fixed width and names sort by time.
     */
    private String createFileName() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String file;

        // Falls back to "TT233" when no device name is stored.
        String deviceName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ? connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "TT233";

        // Keeps only ASCII letters and digits, so a name such as "AB-1 x" becomes "AB1x" and can
        // be used as part of a file name.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        file = deviceName + "_" + String.valueOf(calendar.get(Calendar.YEAR));

        // Calendar.MONTH counts from 0, hence the +1 before padding.
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            file += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        } else {
            file += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            file += "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            file += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            file += "0" + calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            file += calendar.get(Calendar.HOUR_OF_DAY);
        }

        if (calendar.get(Calendar.MINUTE) < 10) {
            file += "0" + calendar.get(Calendar.MINUTE);
        } else {
            file += calendar.get(Calendar.MINUTE);
        }

        // The trailing Z marks the time as UTC, matching the calendar created above.
        if (calendar.get(Calendar.SECOND) < 10) {
            file += "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        } else {
            file += calendar.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file", "Created");
        return file;
    }

    /**
     * Each run sends one status request and, while polling is still true, schedules the next run
     * after the period in the input field; the field is disabled while polling, so the period
     * stays fixed for a session.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            sensorDecoder.requestStatus();
            if (polling) {
                pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyInput.getText().toString()));
            }
        }
    };

    /**
     * Inflates the layout, builds the display area and wires every button; it reads
     * connectionManager, so onCreate must already have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        final Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        pollFrequencyInput = (EditText) view.findViewById(R.id.pollFreq);

        // Share stays disabled until clear has saved a recording.
        shareButton.setAlpha(.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // initViews casts values from the property map, so it is skipped when no device name is
        // stored; onResume then navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            initViews(view);
        }
        setupPollingView(view);
        final Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        setupPollingView(view);

        //Limit range of the polling period
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View pollEditText, boolean hasFocus) {
                // Sanitises the period: non-numeric text becomes the minimum, values are clamped
                // to the range, and the result is cut down to a multiple of 100; for example,
                // "1234.7" becomes 1200, "50" becomes 100 and "90000" becomes 60000.
                try { Double.parseDouble(pollFrequencyInput.getText().toString()); } catch (NumberFormatException e) { pollFrequencyInput.setText(String.valueOf(minPollInterval)); }
                if (Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollInterval) {
                    pollFrequencyInput.setText(String.valueOf(minPollInterval));
                }
                if (Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollInterval) {
                    pollFrequencyInput.setText(String.valueOf(maxPollInterval));
                }
                Long freq = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                freq = (freq / 100) * 100;
                pollFrequencyInput.setText(freq.toString());
            }
        });

        //File sharing
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View shareButton) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                Uri uri = Uri.fromFile(csvFile);
                if (Build.VERSION.SDK_INT > 23) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
            }
        });

        //File input and permissions
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View recordCheckBox) {
                // Permission is checked again on every tap, because it may have been granted or
                // revoked since the last one.
                storagePermitted = hasStoragePermission();
                if (((CheckBox) recordCheckBox).isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                // Without permission the box is unticked at once, and the system permission
                // request (request code 1) only appears after the explanation dialog is dismissed.
                if (!storagePermitted) {
                    ((CheckBox) recordCheckBox).setChecked(false);
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle("This app needs storage access");
                    b.setMessage("Storage permission is necessary to save the input data.");
                    b.setPositiveButton(android.R.string.ok, null);
                    b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    b.show();
                }
                // Refreshes labels and ticks the box again if the user asked to record and
                // permission is now present.
                initViews(getView());
            }
        });

        // Consumes every touch event so highlightOnTouch sees the full down, move and up sequence;
        // the option list opens only when the finger lifts inside the button.
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                if (highlightOnTouch(button, event)) {
                    button.performClick();
                    Intent pollTypeIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    pollTypeIntent.putExtra("StringListId", R.array.Polling_Type); //the list to show
                    pollTypeIntent.putExtra("SelectedItem", (int) pollingType); //the currently selected item
                    pollTypeIntent.putExtra("Header", "Indicator Options"); //title
                    // Request code 6 is matched in onActivityResult, which stores the chosen
                    // polling type.
                    startActivityForResult(pollTypeIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Start Polling
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedButton) {
                // Share is disabled on both start and stop; only clear enables it again.
                shareButton.setAlpha(.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    pollHandler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    pollTextView.setText("");
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1.0f);
                    // A ticked box keeps the file open after a stop, so the box stays locked until
                    // clear saves the file; otherwise the box is unlocked.
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(.5f);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1.0f);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // A new file opens only when the box is clickable, meaning no recording is
                    // open, and ticked; starting again after a stop keeps appending to the file
                    // already open.
                    if (recordCheckBox.isClickable()) {
                        if (recordCheckBox.isChecked()) {
                            // The screen stays on while recording, so the device does not go to
                            // sleep during a long capture.
                            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            String name = createFileName();
                            Log.i("filename", name);
                            // Makes the public folder before the file is created inside it.
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), name);
                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file", "started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                recordRequested = false;
                                recordCheckBox.setChecked(false);
                                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearButton.setText("CLEAR DATA");
                            }
                        }
                    }
                    // Same sanitising as the focus listener, because the start button can be
                    // pressed while the field still has focus and holds raw text.
                    try { Double.parseDouble(pollFrequencyInput.getText().toString()); } catch (NumberFormatException e) { pollFrequencyInput.setText(String.valueOf(minPollInterval)); }
                    if (Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollInterval) {
                        pollFrequencyInput.setText(String.valueOf(minPollInterval));
                    }
                    if (Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollInterval) {
                        pollFrequencyInput.setText(String.valueOf(maxPollInterval));
                    }
                    Long freq = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                    freq = (freq / 100) * 100;
                    pollFrequencyInput.setText(freq.toString());
                    // Rebuilding the display lets the graph width follow the new period.
                    if (pollFrequencyInput.isEnabled()) {
                        setupPollingView(getView());
                    }
                    pollFrequencyInput.setEnabled(false);
                    pollFrequencyInput.setAlpha(0.5f);
                    // The first request is sent one period after start, not immediately.
                    pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyInput.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // The box is locked during polling, so a recording cannot be turned on or off
                    // in the middle of a session.
                    recordCheckBox.setAlpha(.5f);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        //Clear Data
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedButton) {
                // Filled in here because the last line of this handler parses the field.
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollInterval));
                }
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");

                //end save
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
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
                    recordCheckBox.setAlpha(1.0f);
                    recordCheckBox.setClickable(true);

                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);
                // Clear also stops polling, so the next start begins a new session.
                pollHandler.removeCallbacks(pollRunnable);
                polling = false;
                setupPollingView(getView());
                // Example: with a 500 ms period this is -0.5, and the first graph sample adds 0.5,
                // so it plots at 0.0.
                elapsedSeconds = -Double.parseDouble(pollFrequencyInput.getText().toString()) / 1000;
            }
        });
        return view;
    }


    /**
     * Each call removes what is in the graph area and builds a new text view or a new GraphView,
     * so any earlier view reference is replaced.
     */
    private void setupPollingView(View view) {
        Resources resources = getResources();
        LinearLayout graphArea = (LinearLayout) view.findViewById(R.id.GraphArea);
        final Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        graphArea.removeAllViews();

        // Only types 0 and 1 build anything; for any other value the area stays empty.
        switch (pollingType) {
            case 0: // text polling
                Typeface Futura = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");

                pollTextView = new ValueTextView(getActivity());
                pollTextView.setMaxLines(1);
                pollTextView.setTypeface(Futura);
                pollTextView.setTextColor(Color.parseColor("#56AACF"));
                pollTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                pollTextView.setBackgroundColor(Color.WHITE);
                pollTextView.setText("");
                graphArea.addView(pollTextView);
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);
                break;
            case 1: // graph polling

                graphView = new com.jjoe64.graphview.GraphView(getActivity());
                if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                    graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                } else {
                    graphView.setTitle("TT233 Polling Graph");
                }

                // A background colour of 0 is fully transparent.
                graphView.getViewport().setBackgroundColor(0);
                //format X and Y units

                NumberFormat XAxisFormat = NumberFormat.getInstance();
                XAxisFormat.setMinimumFractionDigits(1);
                NumberFormat YAxisFormat = NumberFormat.getInstance();
                // Y labels always show three integer and three fraction digits; in a US locale,
                // for example, 12.5 shows as 012.500.
                YAxisFormat.setMinimumIntegerDigits(3);
                YAxisFormat.setMaximumIntegerDigits(3);
                YAxisFormat.setMinimumFractionDigits(3);
                YAxisFormat.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(XAxisFormat, YAxisFormat));
                graphView.addSeries(dataSeries);

                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollInterval));
                }
                // The visible X range covers ten samples: a 1000 ms period gives 1 s per point and
                // a width of 10 s.
                double graphRange = Double.parseDouble(pollFrequencyInput.getText().toString()) / 100;
                graphView.getViewport().setMaxX(graphRange);
                // Scrolling and zooming let the user inspect points that have moved out of the
                // initial window.
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);


                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graphView);

                clearButton.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Called from the broadcast receiver for each decoded input value; it converts temperatures if
     * needed, then either shows the value as text or plots it and optionally writes it to CSV.
     */
    public void addSample(float newSample) {
        //if temperature, check units and convert if necessary
        if ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE") < 8) {
            if (temperatureUnit == 0) { //Fahrenheit
                newSample = (float) sensorDecoder.toFahrenheit(newSample);
            }
        }

        switch (pollingType) {
            case 0: //text
                String[] polling_units = getResources().getStringArray(R.array.Poll_Units_TTx33);
                // Two decimals in the device locale; input types outside 0 to 9 keep this bare
                // number with no unit.
                String numericValue = String.format(Locale.getDefault(), "%.2f", newSample);
                pollTextView.setText(numericValue);
                //specify units here...
                switch ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE")) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // For temperature inputs the suffix is chosen by temperatureUnit; types 8
                        // and 9 both use entry 2.
                        pollTextView.setText(numericValue + polling_units[temperatureUnit]);
                        break;
                    case 8:
                        pollTextView.setText(numericValue + polling_units[2]);
                        break;
                    case 9:
                        pollTextView.setText(numericValue + polling_units[2]);
                        break;
                }
                break;
            case 1: // graphics
                // X advances by one nominal period per sample rather than by measured time, so it
                // counts samples times period.
                elapsedSeconds += (Double.parseDouble(pollFrequencyInput.getText().toString()) / 1000); //poll period in seconds + elapsed time in seconds
                // Scrolls to the newest point and keeps at most 5000 points, so the oldest are
                // dropped first.
                dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, newSample), true, 5000);
                // Only the graph mode writes CSV; each line is "seconds,value" with one decimal in
                // US locale, so a value such as 1.5 s and 23.4 becomes "1.5,23.4" and the comma
                // never serves as a decimal separator.
                if (recordCheckBox.isChecked()) {
                    try {
                        csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(newSample) + "\n");
                        Log.i("data", "written");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write", "failed");
                        recordRequested = false;
                        recordCheckBox.setChecked(false);
                        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            csvWriter.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled list leaves the polling type unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: //polling options
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    // The property map is updated first because initViews reads pollingType back
                    // from the map; setupPollingView then rebuilds the display for the new mode.
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    initViews(getView());
                    setupPollingView(getView());
                    break;
            }
        }
    }

    /**
     * Runs before onCreateView, which depends on connectionManager and dataSeries being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object itself is the ConnectionManager holding the shared device
        // properties.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Seeds the map with a Short, which initViews later casts back to short.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType); //default value for polling type
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);

    }

    /**
     * Paints the pressed colour on touch-down and white on release, cancel or when the finger
     * leaves; it returns true only for a release inside the view's bounds.
     */
    private boolean highlightOnTouch(View button, MotionEvent event) {
        boolean performAction = false;
        final int action = event.getActionMasked();
        // The rectangle is in parent coordinates while event X and Y are relative to the view, so
        // each test below adds the view's left and top.
        final Rect hit = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                button.setBackgroundColor(0xff33ccff);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xffffffff);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(0xffffffff);
                break;
            case MotionEvent.ACTION_UP:
                button.setBackgroundColor(0xffffffff);
                if (hit.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY())) {
                    // Ok to perform tap at current position
                    performAction = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!hit.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY())) {
                    button.setBackgroundColor(0xffffffff);
                }
                break;
        }
        return performAction;
    }

    /**
     * Runtime permissions exist only from API 23, so older versions always report permission.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < 23
                || getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, which would otherwise open for the poll period field when the
        // page appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page is swiped out of view while resumed, polling stops and the start button
        // label is reset.
        if (isResumed() && !isVisibleToUser) {
            pollHandler.removeCallbacks(pollRunnable);
            polling = false;
            initViews(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupPollingView(getView());
        // Paired with the unregister in onPause; receipts are only handled while the fragment is
        // resumed.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // Without a device name the property casts in initViews cannot work, so the screen goes
        // back to its parent.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) { // do not have device name
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            initViews(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open recording is closed and indexed on pause, so leaving the screen saves the file;
        // share is not enabled on this path.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) { //csv save
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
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
            recordCheckBox.setAlpha(1.0f);
            recordCheckBox.setClickable(true);
        }

        // Polling stops when the fragment is paused; the user must press start again after
        // resuming.
        pollHandler.removeCallbacks(pollRunnable);
        polling = false;
        getActivity().unregisterReceiver(dataReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any request still pending.
        pollHandler.removeCallbacks(pollRunnable);
    }

    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                // The whole payload is parsed as a status packet first; type 2 packets are then
                // decoded again as an input value using the current inputType.
                DataPacket packet = sensorDecoder.parseStatus(intent.getByteArrayExtra("VALUE"));
                if (packet.getType() == 2) {
                    float dataValue = sensorDecoder.parseInputValue(intent.getByteArrayExtra("VALUE"), inputType);
                    addSample(dataValue);
                }
                if (packet.getType() == 0) {
                    // For type 0 packets, views are refreshed from the property map after 500 ms.
                    android.os.Handler reInitHandler = new android.os.Handler();
                    reInitHandler.postDelayed(new Runnable() {
                        public void run() {
                            initViews(getView());
                        }
                    }, 500);
                }
            }
        }
    };

    /**
     * Copies device settings from the property map into fields and refreshes the labels.
     * INPUT_TYPE and TEMPERATURE_UNIT must be stored as Byte and POLLING_TYPE as Short, or the
     * casts fail.
     */
    private void initViews(View view) {
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");

        // Only the flag is cleared; any run already posted still fires once but does not post
        // another.
        polling = false;
        Resources resources = getResources();

        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        if(pollingType == 0 && pollTextView != null){
            pollTextView.setText("");
        }

        // inputType and pollingType are used directly as array indexes, so they must fall within
        // their label arrays.
        unitLabels = resources.getStringArray(R.array.Input_Type_TTx33);
        ((TextView) view.findViewById(R.id.TestInputType)).setText(unitLabels[inputType]);

        unitLabels = resources.getStringArray(R.array.Polling_Type);
        ((TextView) view.findViewById(R.id.Indicator_TextView)).setText(unitLabels[pollingType]);

        storagePermitted = hasStoragePermission();
        // Ticks the box again after a permission grant that followed an earlier tap on record.
        if (recordRequested && storagePermitted) {
            recordCheckBox.setChecked(true);
        }
    }

}

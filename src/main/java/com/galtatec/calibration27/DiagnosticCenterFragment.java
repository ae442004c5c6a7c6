/*
 * Polls one value from a shared ChannelConfig source on a timer and shows it either as a large
 * text readout (polling type 0) or as a scrolling point graph (polling type 1). In graph mode it
 * can also record samples to a CSV file on external storage and share that file afterwards.
 * onCreate binds the application-wide ConnectionManager and builds the data series once,
 * onCreateView wires the controls, and setupGraphArea rebuilds the display after each settings
 * change, clear or resume. pollRunnable reposts itself on the shared Handler at the interval in
 * the poll field until stop, clear, pause or hiding removes it. A record box that is checked but
 * not clickable is the shared signal, used by Clear and onPause, that a CSV file is open.
 */
package com.galtatec.calibration27;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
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
    /**
     * Static, so every instance of this fragment reads from the same source; readValue is called
     * once per poll tick.
     */
    private static final ChannelConfig source = new ChannelConfig();
    /**
     * Scratch array reused for several string-array lookups; it is indexed by inputType,
     * pollingType or 0 depending on which array was last loaded.
     */
    private String[] units;
    /**
     * Assigned from the Application in onCreate; all deviceProperties access depends on onCreate
     * having run first.
     */
    private ConnectionManager connectionManager = null;

    private com.jjoe64.graphview.GraphView graph;
    /**
     * Built once in onCreate and attached to every new GraphView, so plotted points survive graph
     * rebuilds until Clear resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    /**
     * Replaced with a new view on each setupGraphArea call in text mode; null until the first such
     * call.
     */
    private ValueTextView valueView;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private EditText pollFrequencyField;

    /**
     * Opened on Start when recording begins; closed on Clear, in onPause, or after a failed write.
     */
    private FileWriter csvWriter;
    private File csvFile;
    /**
     * X coordinate of the next point, raised by one interval in seconds before each point. Clear
     * sets it to minus one interval so the first new point lands at 0: with 500 ms it becomes
     * -0.5, then the first tick adds 0.5 to give 0.0.
     */
    private double elapsedSeconds;

    /**
     * All posting and cancelling of pollRunnable goes through this one Handler, so removeCallbacks
     * here cancels any pending tick.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type string array, read from the device properties.
     */
    private short inputType = 0;
    /**
     * Selects the display: 0 for the text readout, 1 for the graph; other values leave the area
     * empty.
     */
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * Also written into the interval field whenever that field is empty.
     */
    private int minFrequency = 100; //shortest poll interval in milliseconds.
    private int maxFrequency = 60000; //longest
    /**
     * Cached result of hasStoragePermission, refreshed before each decision about recording.
     */
    private boolean hasPermission = false;
    /**
     * Remembers that the user ticked Record, so updateSettingsView can re-tick the box once
     * permission turns up.
     */
    private boolean recordRequested = false;

    /** Creates a name incorporating the device name and UTC timestamp. */
    private String buildFileName() {
        // Builds DEVICE_yyyyMMddTHHmmssZ.csv from UTC fields, padding each field below 10 with a
        // leading zero.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String device;
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            // Strips every character that is not an ASCII letter or digit, so the device name is
            // usable in a file name.
            device = connectionManager.deviceProperties.get("DEVICE_NAME").toString().
                    replaceAll("[^A-Za-z0-9]", "");
        } else {
            device = "SP238"; //fallback when no device name is known
        }

        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        String name = device + "_" + String.valueOf(now.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added; a month index of 2 becomes 3 and is written
        // as "03".
        if (now.get(Calendar.MONTH) + 1 < 10) {
            name += "0" + String.valueOf(now.get(Calendar.MONTH) + 1);
        } else {
            name += String.valueOf(now.get(Calendar.MONTH) + 1);
        }
        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            name += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            name += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            name += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            name += now.get(Calendar.HOUR_OF_DAY);
        }
        if (now.get(Calendar.MINUTE) < 10) {
            name += "0" + now.get(Calendar.MINUTE);
        } else {
            name += now.get(Calendar.MINUTE);
        }
        if (now.get(Calendar.SECOND) < 10) {
            name += "0" + now.get(Calendar.SECOND) + "Z.csv";
        } else {
            name += now.get(Calendar.SECOND) + "Z.csv";
        }
        Log.i("file", "Created");
        return name;
    }

    /** Refreshes the setting labels and the record state when options change in the settings. */
    private void updateSettingsView(View v) {

        // INPUT_TYPE is expected as a boxed Byte, unboxed and then widened to short; POLLING_TYPE
        // is expected as a Short, as onCreate and onActivityResult store it.
        inputType = (short) ((byte) connectionManager.deviceProperties.get("INPUT_TYPE"));
        pollingType = (Short)connectionManager.deviceProperties.get("POLLING_TYPE");

        // Resets only the flag and the button label; callers that must stop a running poll also
        // remove pollRunnable.
        polling = false;
        final Resources res = getResources();
        Button triggerButton = (Button) v.findViewById(R.id.Start_Polling);
        triggerButton.setText("START POLLING");

        if (pollingType == 0 && valueView != null) { //clears the value view if settings change
            valueView.setText("");
        }
        // inputType and pollingType pick the label from their arrays, so an index past the array
        // end throws.
        units = res.getStringArray(R.array.Input_Type_TTx38);
        ((TextView) v.findViewById(R.id.TestInputType)).setText(units[inputType]);
        units = res.getStringArray(R.array.Polling_Type);
        ((TextView) v.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        // After the permission dialog, the box was unticked; if recordRequested is still set and
        // permission is now granted, this re-ticks it.
        hasPermission = hasStoragePermission();
        if (recordRequested && hasPermission) {
            recordCheckBox.setChecked(true);
        }
    }

    /** Changes background color of pressed buttons to indicate selection. */
    @SuppressWarnings("deprecation")
    private boolean highlightOnTouch(View v, MotionEvent event) {
        // Returns true only for an up event that ends inside the view, which the caller treats as
        // a click.
        final int action = event.getActionMasked();
        // The bounds are in parent coordinates, and event coordinates are relative to the view, so
        // the view's left and top are added before testing. With left 100 and a touch at x 30, the
        // test point is 130.
        final Rect inBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        boolean release = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xff33ccff);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release = true;
                v.setBackgroundColor(0xffffffff);
                if (!inBounds.contains(
                        v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    release = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inBounds.contains(
                        v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xffffffff);
                }
                break;
            // Falls through into default, which only breaks.
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xffffffff);
            default:
                break;
        }
        return release;
    }

    /** Creates or clears graph area when settings or polling changes. */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetTextI18n")
    private void setupGraphArea(View v) {

        Resources res = getResources();
        final LinearLayout graphLayout = (LinearLayout) v.findViewById(R.id.GraphArea);
        final Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
        final Button startButton = (Button) v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // Removes the previous readout or graph so each call builds a fresh view from scratch.
        graphLayout.removeAllViews();

        switch (pollingType) {
            case 0:
                // The font is loaded from assets again on every rebuild in text mode.
                Typeface face = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(face);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(0xffffffff);
                valueView.setText("");//clears value text
                graphLayout.addView(valueView);
                // Text mode re-enables the interval field and leaves the Clear button and record
                // box as they were.
                pollFrequencyField.setEnabled(true);
                pollFrequencyField.setAlpha(1);
                break;
            case 1:
                graph = new com.jjoe64.graphview.GraphView(getActivity());// graphView
                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);

                // The first formatter is for the horizontal labels (at least one decimal). The
                // second is for the vertical labels (exactly three integer and three fraction
                // digits), so 7.5 is shown as 007.500.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
                NumberFormat nf2 = NumberFormat.getInstance();
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(3);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(
                        new DefaultLabelFormatter(nf, nf2));//number format created, including sigfig characteristics

                // Re-attaches the one long-lived series, so earlier points reappear on the new
                // graph.
                graph.addSeries(dataSeries); // linked to data series
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                if (pollFrequencyField.getText().toString().trim().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minFrequency));
                }
                // The visible X range spans ten samples: the interval in ms divided by 100 gives
                // seconds for ten ticks, so 500 ms gives a 5.0 s window.
                graph.getViewport().setMaxX((Double.parseDouble(pollFrequencyField.getText().toString()) / 100));
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);

                graph.getGridLabelRenderer().setVerticalLabelsColor(0xffffffff);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                graphLayout.addView(graph);


                // Graph mode makes Clear and Record usable.
                clearButton.setAlpha(1);
                clearButton.setClickable(true);

                recordCheckBox.setAlpha(1);
                recordCheckBox.setClickable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox = (CheckBox) v.findViewById(R.id.record);
        shareButton = (ImageButton) v.findViewById(R.id.shareButton);
        final Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
        pollFrequencyField = (EditText) v.findViewById(R.id.pollFreq);
        // Share stays disabled until a recording has been saved by Clear.
        shareButton.setAlpha((float) .5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a device name the settings are not read here; onResume navigates away in that
        // case.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateSettingsView(v);// show current settings
        }
        setupGraphArea(v);

        // Runs on both gaining and losing focus. Empty becomes the minimum, the value is clamped
        // to 100..60000 ms, then truncated down to a multiple of 100: "1234.9" becomes 1200 and
        // "50" becomes 100.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (pollFrequencyField.getText().toString().trim().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minFrequency));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) < minFrequency) {
                    pollFrequencyField.setText(String.valueOf(minFrequency));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxFrequency) {
                    pollFrequencyField.setText(String.valueOf(maxFrequency));
                }
                Long freq = (long) Double.parseDouble(pollFrequencyField.getText().toString());
                // Integer division drops the remainder, giving the truncation to hundreds.
                freq = (freq / 100L) * 100L;
                pollFrequencyField.setText(freq.toString());
            }
        });

        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                Uri fileLink = Uri.fromFile(csvFile);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", csvFile));
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, fileLink);
                }
                // createChooser is static and is called here through the instance.
                startActivity(intent.createChooser(intent, "Send eMail.."));
            }

        });

        /** watches the record box to ask for storage permission */
        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasPermission = hasStoragePermission();
                // recordRequested follows the box as the user left it, before any permission
                // check.
                if (recordCheckBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                // Without permission, the tick is undone and storage access is requested once the
                // explanation dialog is dismissed. recordRequested stays true, so a later
                // updateSettingsView re-ticks the box if the grant arrives.
                if (!hasPermission) {
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    , 1);
                        }
                    });
                    builder.show();
                }
                // Refreshes labels and applies the recordRequested/permission rule immediately.
                updateSettingsView(getView());
            }
        });

        /** polling type button watches for settings changes */
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // onTouch always returns true and consumes the gesture, so opening the list
                // depends only on highlightOnTouch; performClick keeps accessibility click events.
                if (highlightOnTouch(v, event)) { //if released on the button, opens the selection list

                    v.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The list is built from the same Polling_Type array, with the current type
                    // preselected.
                    i.putExtra("StringListId", R.array.Polling_Type);
                    i.putExtra("SelectedItem", (int) pollingType);
                    i.putExtra("Header", "Indicator Options");
                    // Request code 6 must match the case in onActivityResult(int, int, Intent) that applies the
                    // returned polling type.
                    startActivityForResult(i, 6);
                    // Replaces the default activity transition with the slide animations.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /** Start polling button executes the polling runnable and plots the data.*/
        final Button startButton = (Button) v.findViewById(R.id.Start_Polling);
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share is disabled on both start and stop; only Clear after a recording enables
                // it.
                shareButton.setAlpha((float) .5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    // Removing the pending tick is what actually stops polling, since pollRunnable
                    // always reposts itself.
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    // Clears the last text readout; in graph mode this writes to the last text
                    // view built, if any.
                    valueView.setText("");
                    pollFrequencyField.setEnabled(true);
                    pollFrequencyField.setAlpha(1);
                    if (recordCheckBox.isChecked()) { //when stopped, grey out the record box until the data gets saved
                        recordCheckBox.setAlpha((float) 0.5);
                        recordCheckBox.setClickable(false);
                    } else { //stopping without record re-enables the record box
                        recordCheckBox.setAlpha(1);
                        recordCheckBox.setClickable(true);
                    }

                } else {

                    // Requiring a clickable box means only a fresh start opens a file. A stop
                    // greys the box, so restarting before Clear keeps appending to the same open
                    // writer.
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        // The screen is kept on while recording. The flag is cleared when the file
                        // is saved here on Clear or in onPause().
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String fileName = buildFileName();
                        Log.i("filename", fileName);
                        // Creates one directory level under public external storage; mkdir failure
                        // is ignored here and surfaces as an IOException from FileWriter.
                        File docsFolder = new File(Environment.getExternalStoragePublicDirectory("Galtatec").toString());
                        docsFolder.mkdir();
                        csvFile = new File(docsFolder, fileName);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            // On failure, the recording state is rolled back so polling runs
                            // without a file.
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }
                    // Same normalization as the focus listener, because Start can be pressed while
                    // the field still holds an unchecked value.
                    if (pollFrequencyField.getText().toString().trim().isEmpty()) {
                        pollFrequencyField.setText(String.valueOf(minFrequency));
                    }
                    if (Double.parseDouble(pollFrequencyField.getText().toString()) < minFrequency) {
                        pollFrequencyField.setText(String.valueOf(minFrequency));
                    }
                    if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxFrequency) {
                        pollFrequencyField.setText(String.valueOf(maxFrequency));
                    }
                    Long freq = (long) Double.parseDouble(pollFrequencyField.getText().toString());
                    freq = (freq / 100L) * 100L;
                    pollFrequencyField.setText(freq.toString());
                    if (pollFrequencyField.isEnabled()) {
                        // Rebuilds the graph area using the clamped interval. The data series
                        // survives, because it is created once in onCreate(Bundle).
                        setupGraphArea(getView());
                    }
                    // The field is locked while polling, so pollRunnable reads a fixed interval on
                    // every tick.
                    pollFrequencyField.setEnabled(false);
                    pollFrequencyField.setAlpha((float) 0.5);
                    // The first tick runs one interval after Start, not immediately.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyField.getText().toString()));


                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locks the box while polling; together with a tick, this marks an open
                    // recording for Clear and onPause.
                    recordCheckBox.setAlpha((float) 0.5);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        /** clears out data and, when recording, closes and saves the file.*/
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the shared series, so every graph built afterwards starts blank.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");

                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();

                        // Asks the media scanner to index the file so it becomes visible to other
                        // apps and to USB file browsing.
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
                    // Unlocking the box means the next Start opens a new file with a fresh
                    // timestamped name.
                    recordCheckBox.setAlpha(1);
                    recordCheckBox.setClickable(true);

                    // Share now points at csvFile, which was just closed.
                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFrequencyField.setEnabled(true);
                pollFrequencyField.setAlpha(1);
                if (pollFrequencyField.getText().toString().trim().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minFrequency));
                }

                // Clear also stops polling; setupGraphArea then resets the start button label.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphArea(getView());
                // Minus one interval in seconds, so the first point after the next Start plots at
                // x = 0.
                elapsedSeconds = -Double.parseDouble(pollFrequencyField.getText().toString()) / 1000;
            }
        });

        return v;
    }

    /** Mapped to the polling select dialogue */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Called by starting activity after finishing.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection leaves the polling type unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: //Polling Type
                    // Falls back to text mode (0) if the extra is missing.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    // Stored as a Short, matching the cast in updateSettingsView.
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    // updateSettingsView re-reads the type just stored and must run before the
                    // rebuild so labels and the display agree.
                    updateSettingsView(getView());
                    setupGraphArea(getView());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // program-wide settings
        connectionManager = (ConnectionManager) (getActivity().getApplication());
        // Each new fragment pushes its initial type 0 into the shared properties, so the screen
        // always opens in text mode.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created once per fragment instance and reused across every graph rebuild.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /** Whether the app may write to external storage.*/
    public boolean hasStoragePermission() {
        // Below API 23, storage permission is granted at install; the short-circuit also keeps
        // checkSelfPermission, an API 23 method, from being called on older systems.
        return Build.VERSION.SDK_INT < 23
                || getActivity().checkSelfPermission
                (Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Dismiss the virtual keyboard if visible.
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Service.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, which can otherwise be open for the poll field when the screen
        // appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only on a resumed fragment: becoming invisible, for example when paged away, stops
        // polling and resets the labels. An open recording file is left as it is.
        if (this.isResumed()) {
            // If we are becoming invisible, then...
            if (!isVisibleToUser) {
                handler.removeCallbacks(pollRunnable);
                polling = false;
                updateSettingsView(getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the display before the device-name check, so it runs even when the fragment is
        // about to leave.
        setupGraphArea(getView());
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // With no connected device name, the screen returns to its parent activity.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            updateSettingsView(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same open-recording test as Clear. The file is closed and scanned when the fragment goes
        // through onPause().
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        }
        // Cancels the pending tick; otherwise pollRunnable would keep reposting itself while the
        // fragment is paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;

    }

    /** Executable code encapsulated in the runnable includes reading a value, writing it to data,
     * logging to file, and scheduling next repetition.*/
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // One sample per tick; the way it is shown and stored depends on the current polling
            // type.
            float value = source.readValue();
            switch (pollingType) {
                case 0:
                    final Resources res = getResources();
                    // The unit suffix is reloaded every tick and is always the first entry of
                    // Poll_Units_TTx37.
                    units = res.getStringArray(R.array.Poll_Units_TTx37);
                    // Two decimals in the device locale: 3.14159 becomes "3.14", or "3,14" in
                    // comma-decimal locales.
                    String formattedValue = String.format(Locale.getDefault(), "%.2f", value);
                    valueView.setText(formattedValue + units[0]);
                    valueView.refresh();
                    break;
                case 1:
                    // Adds one interval in seconds, read from the locked field, so 500 ms adds 0.5
                    // per point.
                    elapsedSeconds += (Double.parseDouble(pollFrequencyField.getText().toString()) / 1000.0);
                    // Scrolls to the newest point and keeps at most 5000 points, dropping the
                    // oldest.
                    dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);

                    if (recordCheckBox.isChecked()) {
                        try {
                            // Locale.US keeps a dot as the decimal mark, so the comma only
                            // separates columns: elapsed 1.5 and value 2.25 give the row
                            // "1.5,2.25". Text mode never writes to the file.
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // A failed write ends recording: the box is unticked, the
                            // keep-screen-on flag is cleared and the writer is closed, while
                            // polling continues.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reposts unconditionally at the current interval; only removeCallbacks on the same
            // handler ends the loop.
            handler.postDelayed(this, Long.parseLong(pollFrequencyField.getText().toString()));
        } // reschedules itself at the poll interval while polling
    };
}

package com.galtatec.calibration29;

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
import android.view.WindowManager.LayoutParams;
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

/**
 * Fragment which polls the device input and shows it as a panel meter or a graph,
 * optionally recording the graph data to a CSV file.
 */
public class DiagnosticFragment extends Fragment {

    // Polling types, as indices of the Polling_Type list
    private static final short POLL_PANEL_METER = 0;
    private static final short POLL_GRAPH = 1;
    // Request code for the polling type selection list
    private static final int POLLING_TYPE_REQUEST = 6;

    private com.jjoe64.graphview.GraphView graphView;
    private ValueTextView pollDisplay;
    private EditText pollFreqInput;
    private CheckBox recordBox;
    private ImageButton shareButton;

    private ConnectionManager connectionManager = null;
    /**
     * A Handler created without a Looper binds to the constructing thread's looper, and
     * pollRunnable runs there. That is why it can update views directly.
     */
    private final Handler handler = new Handler();


    private String[] unitLabels;

    private short inputType = 0;
    private short pollingType = 0;
    private boolean polling = false;
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    private boolean hasPermission = false;
    private boolean recordRequested = false;

    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> graphSeries;

    private double elapsedSeconds;
    private File csvFile;
    private FileWriter csvWriter;

    // Source of the polled input values
    private static final ChannelConfig sensor = new ChannelConfig();

    /**
     * Build CSV filename file string.
     *
     * @return the file string
     */
    private String buildCsvFileName() {
        // Create a filename out of the current date and time
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The device name is added to the front.
        String fileName;
        String dname;
        // Obtain the connected device name if possible.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            dname = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
        } else {
            dname = "SP336"; //generic device name
        }
        // Remove all characters other than letters and digits from device name.
        dname = dname.replaceAll("[^A-Za-z0-9]", "");
        // log for debugging test
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        // assemble base filename
        fileName = dname + "_";
        // The name is device name, underscore, then year, month, day, "T", hour, minute, second
        // and "Z.csv". Each field after the year is padded to two digits.
        fileName += String.valueOf(now.get(Calendar.YEAR));
        if (now.get(Calendar.MONTH) + 1 < 10) { // (+1) since Jan is 0
            fileName += "0" + String.valueOf(now.get(Calendar.MONTH) + 1);
        } else {
            fileName += String.valueOf(now.get(Calendar.MONTH) + 1);
        }
        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName += now.get(Calendar.HOUR_OF_DAY);
        }
        if (now.get(Calendar.MINUTE) < 10) {
            fileName += "0" + now.get(Calendar.MINUTE);
        } else {
            fileName += now.get(Calendar.MINUTE);
        }
        if (now.get(Calendar.SECOND) < 10) {
            fileName += "0" + now.get(Calendar.SECOND) + "Z.csv";
        } else {
            fileName += now.get(Calendar.SECOND) + "Z.csv";
        }
        Log.i("file", "Created");
        return fileName;
    }

    // Restore selections and settings for polling window.
    private void restorePollingSettings(View v) {
        //local copies of device properties editable from polling window.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // POLLING_TYPE is always stored as a Short (see onCreate(Bundle) and the list result), so this
        // direct cast unboxes.
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        polling = false; //set flag to control polling.
        Resources res = getResources();
        Button startPollingBtn = v.findViewById(R.id.Start_Polling);
        startPollingBtn.setText("START POLLING");
        //erase polling window display
        if (pollingType == POLL_PANEL_METER) {
            if (pollDisplay != null) {
                pollDisplay.setText("");
            }
        }
        // unitLabels is reused for two arrays in turn. inputType and pollingType must be valid
        // indices into them.
        unitLabels = res.getStringArray(R.array.Input_Type_TTx36);
        // update test button
        ((TextView) v.findViewById(R.id.TestInputType)).
                setText(unitLabels[inputType]);
        unitLabels = res.getStringArray(R.array.Polling_Type);
        // update Indicator button
        ((TextView) v.findViewById(R.id.Indicator_TextView)).
                setText(unitLabels[pollingType]);
        hasPermission = hasStoragePermission(); //check if access permitted
        if (recordRequested && hasPermission) {
            recordBox.setChecked(true);
        }
    }

    /**
     * Handle touch highlight boolean.
     *
     * @param view, the view widget that has been touched.
     * @param event, the motion event from the MotionEvent.
     * @return, the boolean if active.
     */
    // handle touch view for all widgets needing highlighting.
    private boolean handleTouchHighlight(View view, MotionEvent event) {
        // True only when the last finger lifts inside the view, so a drag that leaves the view
        // does not count as a press.
        boolean lettingGo;
        lettingGo = false;
        final int action = event.getActionMasked();
        // The rect is in parent coordinates while event x and y are view-local, which is why the
        // view's left and top are added before the contains test.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN: // get the first finger
            case MotionEvent.ACTION_POINTER_DOWN: // get secondary fingers
                view.setBackgroundColor(0xFF33CCFF); //blue selected color
                break;
            case MotionEvent.ACTION_CANCEL: // lose focus of touched widget
                view.setBackgroundColor(Color.WHITE); //white unselected color
                break;
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())) {
                    // user's finger is outside view bounds
                    view.setBackgroundColor(Color.WHITE); // unselect regardless
                }
                break;
            case MotionEvent.ACTION_UP: // get the last finger
            case MotionEvent.ACTION_POINTER_UP: // release secondary fingers
                view.setBackgroundColor(Color.WHITE); //white unselected color
                // Checks if final touch is within bounds
                lettingGo = rect.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY());
                break;
            default:
                break;
        }
        return lettingGo;
    }

    /**
     * Setup graph area.
     *
     * @param view the view
     */
// Creates the panel meter or the graph for the selected polling type.
    private void setupGraphArea(View view) {
        Resources res = getResources();
        LinearLayout graphArea = view.findViewById(R.id.GraphArea);
        final Button clearDataButton = view.findViewById(R.id.Clear_Data);
        final Button startPollingButton = view.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING"); //set as default and remove if needed below.
        // Clear the graph area of any views
        graphArea.removeAllViews();
        switch (pollingType) {
            case POLL_PANEL_METER:
                // Create meter panel
                Typeface fontSelect = Typeface.createFromAsset(res.getAssets(),
                        "fonts/FUTURAM.TTF");
                pollDisplay = new ValueTextView(getActivity());
                pollDisplay.setMaxLines(1);
                pollDisplay.setTypeface(fontSelect);
                pollDisplay.setTextColor(0xFF56AACF); // Futura Blue 0xFF56AACF
                pollDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
                pollDisplay.setBackgroundColor(Color.WHITE);
                pollDisplay.setText("");
                graphArea.addView(pollDisplay);
                // Panel mode re-enables the period input, which polling start disables.
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                break;
            case POLL_GRAPH: // graph polling
                // create graph
                graphView = new com.jjoe64.graphview.GraphView(getActivity());
                graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);
                // format to plot labels
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMinimumFractionDigits(1);
                NumberFormat fmtDigits = NumberFormat.getInstance();
                fmtDigits.setMinimumIntegerDigits(3);
                fmtDigits.setMaximumIntegerDigits(3);
                fmtDigits.setMinimumFractionDigits(3);
                fmtDigits.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormat, fmtDigits));

                //set up series
                graphView.addSeries(graphSeries);
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                if (pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // The visible x range is the period in ms divided by 100, read as seconds, so it
                // spans about ten samples. A 500 ms period gives a 5.0 second window.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                // Setup axis labels.
                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graphView);
                clearDataButton.setAlpha(1.0f);
                clearDataButton.setClickable(true);
                recordBox.setAlpha(1.0f);
                recordBox.setClickable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        // Map the record - button to the recordBox checkbox.
        recordBox = v.findViewById(R.id.record);
        shareButton = v.findViewById(R.id.shareButton);
        Button clearDataButton = v.findViewById(R.id.Clear_Data);
        pollFreqInput = v.findViewById(R.id.pollFreq);
        // Sharing stays disabled until a recording has been saved by Clear Data.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // call routine to restore initial or updated settings into polling window.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            restorePollingSettings(v);
        }
        // Sets up graph or display area depending on polling types
        setupGraphArea(v);

        // Detects polling frequency focus changes and updates it.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks if poll frequency is in range of 100ms to 1min.
                if (pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                // Round the pollfrequency to the 100ms digit.
                Long pollFrequency = (long) Double.parseDouble(pollFreqInput.getText().toString()) / 100L * 100L;
                pollFreqInput.setText(pollFrequency.toString());
            }
        });

        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri uri = Uri.fromFile(csvFile);
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", csvFile));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hasPermission = hasStoragePermission(); //check if access permitted
                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                // permissions needed to record
                if (!hasPermission) {
                    // The box stays unchecked until permission exists. recordRequested keeps the
                    // user's choice so restorePollingSettings can re-check the box once access is
                    // granted.
                    recordBox.setChecked(false);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("This app needs storage access");
                    alertDialogBuilder.setMessage("Storage permission is necessary to save the input data.");
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // The permission request is sent only after the explanation dialog closes,
                        // so the user sees the reason first. The request code is 1.
                        @TargetApi(23)
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]
                                    {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    alertDialogBuilder.show();
                }
                // Re-runs the restore so a granted permission and a pending request turn the box
                // back on.
                restorePollingSettings(getView());
            }
        });


        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Polling_Type);
                    i.putExtra("SelectedItem", (int) pollingType);
                    i.putExtra("Header", "Indicator Options");
                    startActivityForResult(i, POLLING_TYPE_REQUEST);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Every event is consumed, so the list opens only through the release check above.
                return true;
            }
        });

        // The Start Polling button
        final Button startPollingButton = v.findViewById(R.id.Start_Polling);

        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any start or stop disables sharing until the next save.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                // Reset the poll display to blank if in panel mode.
                    pollDisplay.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1.0f);
                    // Stopping leaves a recording box locked so the file stays open for a later
                    // restart. Only Clear Data (relabelled SAVE & CLEAR) or onPause() closes it and
                    // unlocks the box.
                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(0.5f);
                        recordBox.setClickable(false);
                    }
                    else {
                        recordBox.setAlpha(1.0f);
                        recordBox.setClickable(true);
                    }
                } else {
                    // Create csv filename and file based on device name and time
                    if (recordBox.isClickable()) {
                        if (recordBox.isChecked()) {
                            // The screen is kept on while a recording is open. The flag is cleared
                            // where the file is closed.
                            getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // The relabel shows that Clear Data will also close and save the open
                            // file.
                            clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            String fileName = buildCsvFileName();
                            Log.i("filename", fileName);
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName);
                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file", "started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                recordRequested = false;
                                recordBox.setChecked(false);
                                getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearDataButton.setText("CLEAR DATA");
                            }
                        }
                    }
                    // Checks if poll frequency is in range of 100ms to 1min.
                    if (pollFreqInput.getText().toString().trim().isEmpty()) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    // Round the pollfrequency to the 100ms digit.
                    Long pollFrequency = (long) Double.parseDouble(pollFreqInput.getText().toString()) / 100L * 100L;
                    pollFreqInput.setText(pollFrequency.toString());
                    // Rebuilds the graph so its window width follows the newly rounded period.
                    if (pollFreqInput.isEnabled()) {
                        //reconfigure graph to new scale when polling starts.
                        setupGraphArea(getView());
                    }
                    // The period is locked while polling because every tick reads it for both the
                    // delay and the elapsed-time step.
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    recordBox.setAlpha(0.5f);
                    recordBox.setClickable(false);
                }
            }
        });

        // Listener for the Clear Data button.
        // Clears the data from the graph and restores Pollfreq input.
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                graphSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");
                // Checked and not clickable is the marker for an open recording file, the same
                // test used in onPause().
                if (recordBox.isChecked() && !recordBox.isClickable()) {
                    getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[]{csvFile.toString()},
                                null,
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
                    recordBox.setAlpha(1.0f);
                    recordBox.setClickable(true);
                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                if (pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphArea(getView());
                // Sets the clock to minus one period so that the first graph tick after clearing
                // lands at zero. With a 500 ms period, elapsedSeconds becomes -0.5 and the first
                // tick adds 0.5, giving 0.0.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Pollingtype list
            if (requestCode == POLLING_TYPE_REQUEST) {
                // A missing extra falls back to the panel meter.
                pollingType = (short) data.getIntExtra("ReturnSelected", POLL_PANEL_METER);
                // stores the settings for later restoration of activity
                connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                restorePollingSettings(getView());
                // updates the polling graphics in real time based on selections.
                setupGraphArea(getView());
            }
        }
    }


    @Override
    // Initializes the connection manager, the polling type and the graph series.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Record of global variable connectionManager, holding device properties
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Initialize polling type.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

        // Set the graph series
        graphSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[]{});
    }

    /**
     * Checks whether writing to external storage is permitted.
     *
     * @return the boolean if permitted
     */
    public boolean hasStoragePermission(){
        // Below API 23 the permission is granted at install time, so only M and later need the
        // runtime check.
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.M || getActivity().checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the keyboard
        InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.isResumed()) {
            // If we are becoming invisible, then...
            if (!isVisibleToUser) {
                // Polling stops when the page is hidden, and the controls are reset to their idle
                // state.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                restorePollingSettings(getView());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Make sure to re-display the correct graph widget
        setupGraphArea(getView());

        // Make sure that the device is connected
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // For this case, just return to the selection window
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            restorePollingSettings(getView());
        }


    }

    // Closes an active recording and stops polling.
    @Override
    public void onPause() {
        super.onPause();
        // Same open-recording test as the Clear Data handler. The file is closed and scanned here
        // so it is flushed and visible when polling stops this way.
        if (recordBox.isChecked() && !recordBox.isClickable()) {
            getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{csvFile.toString()},
                        null,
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
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
    // Polling Handler Nested Runnable
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            float dataValue = sensor.readInput();
            String channelValueString;
            switch (pollingType) {
                case POLL_PANEL_METER:
                    Resources res = getResources();
                    unitLabels = res.getStringArray(R.array.Poll_Units_TTx36);
                    channelValueString = String.format(Locale.getDefault(), "%.2f", dataValue);
                    // the unit label depends on the input type
                    switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE")) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            pollDisplay.setText(channelValueString + unitLabels[0]);
                            break;
                        case 5:
                        case 6:
                            pollDisplay.setText(channelValueString + unitLabels[1]);
                            break;
                    }
                    pollDisplay.refresh();
                    break;
                case POLL_GRAPH:
                    // Elapsed time is built from the nominal period, not from a measured clock. At
                    // 500 ms, successive points fall at 0.0, 0.5, 1.0 seconds whatever the real
                    // handler delay was.
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
                    graphSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, dataValue), true, 5000);
                    if (recordBox.isChecked()) {
                        try {
                            // Each CSV row holds the elapsed time with one decimal and the raw
                            // value, for example "1.5,3.25".
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(dataValue) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            // The runnable reschedules itself, so polling only ends through removeCallbacks. The
            // delay counts from the end of this tick's work, and the period text is re-read each
            // time.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));


        }
    }; //end of anonymous runnable for Handler task
}

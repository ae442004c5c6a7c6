/*
 * Polls one input value on a timer and shows it either as a single large number or as a scrolling
 * points graph, and can log graph samples to a CSV file in a public storage folder for sharing. A
 * Handler reposts pollRunnable after each read, using the period box as the delay in milliseconds;
 * the stop button, Clear, onPause and hiding the fragment each remove it again. The display mode
 * and labels come from the deviceProperties map of the application's ConnectionManager, which
 * onActivityResult also writes after the user picks an indicator type in a list activity.
 * setupPollView rebuilds the display area whenever the mode, period or session changes, while the
 * graph series is created once in onCreate so its points outlive view rebuilds. The record
 * checkbox's clickable state also marks an open recording session: while the box is checked and
 * not clickable, a file is open and Clear or onPause closes it.
 */
package com.galtatec.diagnostic;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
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
 * Requires a host activity whose Application object is a ConnectionManager, since onCreate casts
 * it without a check.
 */
public class DiagnosticFragment extends Fragment {
    /**
     * Set in onCreate; its deviceProperties map supplies DEVICE_NAME, INPUT_TYPE and POLLING_TYPE
     * to most methods below.
     */
    private ConnectionManager connection = null;
    /**
     * Bound to the looper of the thread that creates the fragment; pollRunnable runs there and
     * updates views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Both are indexes into string arrays: inputType into Input_Type_TTx37 and pollingType into
     * Polling_Type, where 0 shows a single number and 1 a graph.
     */
    private short inputType = 0,
            pollingType = 0;
    /**
     * True between a start and any stop; the start button reads it to decide whether a tap starts
     * or stops.
     */
    private boolean polling = false;
    /**
     * X coordinate in seconds of the newest graph point; each graph poll adds one period to it.
     */
    private double elapsedSeconds;
    private int minPollMs = 100, // minimum poll period in milliseconds
            maxPollMs = 60000;   // maximum poll period in milliseconds
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    /**
     * recordRequested remembers that the user ticked record, so updateLabels can tick the box
     * again once permission is granted.
     */
    private boolean hasStoragePermission = false,
            recordRequested = false;
    /**
     * Despite its name, holds a poll period in milliseconds, which is used directly as the Handler
     * delay.
     */
    private EditText pollFreqInput; // edit text box for frequency field

    private GraphView graph; // graph to display for polling type 1
    private ValueTextView valueView; // for showing polling type 0

    // Store data source in rapidly accessible location; also store outputs in string array
    private static final ChannelSettings dataSource = new ChannelSettings();
    /**
     * Scratch array reloaded with whichever string array is needed; only the entry at the chosen
     * index is used each time.
     */
    private String[] units;

    // Required for graph
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> series; // (x,y) data series
    /**
     * Open only during a recording session: the start button opens it, and Clear or onPause closes
     * it.
     */
    private FileWriter csvWriter;
    /**
     * Last CSV created; the share button sends this file.
     */
    private File csvFile;

    /**
     * Display updated info in fragment
     *
     * @param view view of current fragment
     */
    private void updateLabels(View view) {

        // INPUT_TYPE must be stored as a Byte, because the cast unboxes through byte; any other
        // boxed type throws ClassCastException.
        inputType = (short) (byte) connection.deviceProperties.get("INPUT_TYPE");

        // POLLING_TYPE is stored as a Short, since onCreate and onActivityResult put a short field
        // that autoboxes.
        pollingType = (Short) connection.deviceProperties.get("POLLING_TYPE");

        // Only the flag is reset here; callers that stop polling also remove pending runnables
        // themselves.
        polling = false; // default start off as not polling to avoid conflicts

        Resources res = getResources();
        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING"); // in case rotation, reset button name

        // In number mode the old reading is blanked so a stale value is not shown after returning.
        if (pollingType == 0) {
            // if no value shown, do not show old value
            if (valueView != null) {
                valueView.setText("");
            }
        }

        // Set test input type indicator
        units = res.getStringArray(R.array.Input_Type_TTx37);
        TextView testInputLabel = (TextView) view.findViewById(R.id.TestInputType);
        // inputType is used as an index without a check, so it must lie within the array's length.
        testInputLabel.setText(units[inputType]);

        // Set indicator type
        units = res.getStringArray(R.array.Polling_Type);
        TextView pollingTypeLabel = (TextView) view.findViewById(R.id.Indicator_TextView);
        pollingTypeLabel.setText(units[pollingType]);

        hasStoragePermission = hasStoragePermission();
        // Ticks the box again after the permission dialog if the user had asked to record and
        // access is now granted; this method never unticks it.
        if (recordRequested && hasStoragePermission) {
            recordCheckBox.setChecked(true);
        }

    }

    /**
     * Builds filename for CSV
     */
    private String buildFileName() {
        // UTC is used so the name can end in Z; the result has the form Name_YYYYMMDDTHHMMSSZ.csv
        // with each field after the year padded to two digits.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String txDeviceName;
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            txDeviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        } else {
            txDeviceName = "TT337";
        }
        // Keeps only ASCII letters and digits, so a name such as TT-337 A becomes TT337A.
        txDeviceName = txDeviceName.replaceAll("[^A-Za-z0-9]", "");

        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        String fileName = txDeviceName + "_" + String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, hence the +1; months below 10 get a leading zero, so
        // March gives 03.
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            fileName += "0";
        }
        fileName += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0";
        }
        fileName += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";

        // Hour, minute and second are padded the same way, so 9 minutes gives 09.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0";
        }
        fileName += calendar.get(Calendar.HOUR_OF_DAY);
        if (calendar.get(Calendar.MINUTE) < 10) {
            fileName += "0";
        }
        fileName += calendar.get(Calendar.MINUTE);
        if (calendar.get(Calendar.SECOND) < 10) {
            fileName += "0";
        }
        fileName += calendar.get(Calendar.SECOND);
        fileName += "Z.csv";
        Log.i("file", "Created");
        return fileName;
    }

    /**
     * Used to provide "highlight" effect for IO buttons when pressed.
     *
     * @param rView local view from gesture
     * @param event gesture type
     * @return true if clicked
     */
    private boolean onHighlightTouch(View rView, MotionEvent event) {

        boolean shouldPerformClick = false;

        // getActionMasked strips the pointer index so multi-touch down and up events match the
        // POINTER cases.
        final int action = event.getActionMasked();
        // The view's bounds in its parent's coordinates; the event's x and y are relative to the
        // view, so getLeft and getTop are added before each containment test.
        Rect rect = new Rect(rView.getLeft(),
                rView.getTop(), rView.getRight(), rView.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight colour while pressed; every other branch restores white.
                rView.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging off the view drops the highlight; dragging back on does not restore it.
                if (!rect.contains(rView.getLeft() + (int) event.getX(), rView.getTop() + (int) event.getY())) {
                    rView.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                rView.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                rView.setBackgroundColor(0xFFFFFFFF);
                // Only a release inside the bounds counts as a click; e.g. a view at left 10 with
                // width 100 released at event x 120 tests 130 against a right edge of 110, so no
                // click.
                shouldPerformClick = rect.contains(rView.getLeft() + (int) event.getX(), rView.getTop() + (int) event.getY());
                break;
            default:
                break;
        }

        return shouldPerformClick;

    }

    /**
     * Create polling view and size based on polling type.
     *
     * @param view current view from onCreateView
     */
    private void setupPollView(View view) {
        //initialize graph area
        Resources res = getResources();
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.GraphArea);

        // update graph depending on polling type.
        Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // An empty period box gets the 100 ms minimum, which the graph viewport below then parses.
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollMs));
        }
        // Drops the previous number view or graph so rebuilds never stack displays; a pollingType
        // other than 0 or 1 leaves the area empty.
        linearLayout.removeAllViews();

        switch (pollingType) {
            case 0: // none
                 // Create a large text view
                 Typeface pollFont = Typeface.createFromAsset(res.getAssets(),
                        "fonts/FUTURAM.TTF");
                 // A new ValueTextView replaces the field on every rebuild, so pollRunnable always
                 // writes to the one on screen.
                 valueView = new ValueTextView(getActivity());
                 valueView.setMaxLines(1);
                 valueView.setTypeface(pollFont);
                 valueView.setTextColor(Color.parseColor("#56AACF"));
                 valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                 valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                 valueView.setBackgroundColor(Color.WHITE);
                 valueView.setText("");
                 linearLayout.addView(valueView);
                 // Number mode unlocks the period box here.
                 pollFreqInput.setEnabled(true);
                 pollFreqInput.setAlpha(1);
                 break;
            case 1: // graph

                graph = new GraphView(getActivity());
                if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                    graph.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                } else {
                    graph.setTitle("TT337 Polling Graph");
                }
                graph.getViewport().setBackgroundColor(0);

                // Axis formatting
                NumberFormat numberFormat = NumberFormat.getInstance();
                // X labels show at least one decimal, e.g. 2 as 2.0.
                numberFormat.setMinimumFractionDigits(1);

                NumberFormat numberFormat2 = NumberFormat.getInstance();
                // Y labels have exactly three integer and three fraction digits, so 5.2 shows as
                // 005.200.
                numberFormat2.setMinimumIntegerDigits(3);
                numberFormat2.setMaximumIntegerDigits(3);
                numberFormat2.setMinimumFractionDigits(3);
                numberFormat2.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormat, numberFormat2));

                // The series from onCreate is added to each new graph, so points survive a rebuild
                // until Clear resets them.
                graph.addSeries(series);

                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0);
                // The visible x range is ten poll periods in seconds, period / 1000 * 10, i.e.
                // period / 100; 500 ms gives 0 to 5 s.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);

                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                linearLayout.addView(graph);
                // Graph mode unlocks Clear and the record box; a start tap locks the box again
                // right after its rebuild.
                clearButton.setAlpha(1.0F);
                clearButton.setClickable(true);
                recordCheckBox.setAlpha(1.0F);
                recordCheckBox.setClickable(true);
                break;
        }

    }

    /**
     * On Create graphical interface. Called whenever fragment is first made visible.
     * Creates graph and sets up buttons.
     *
     * @param inflater           layout inflater
     * @param container          group of views
     * @param savedInstanceState state
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Deal with UI, buttons, etc
        View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        final Button clearButton = view.findViewById(R.id.Clear_Data);
        pollFreqInput = view.findViewById(R.id.pollFreq);

        // disable the button so that saving is required first
        shareButton.setAlpha(.5F);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Labels depend on device properties, so they are filled only when a device name is
        // present; onResume leaves the screen otherwise.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateLabels(view);
        }
        setupPollView(view);


        // Runs on both gaining and losing focus; clamps the period into 100..60000 ms and floors
        // it to a multiple of 100, e.g. 55 becomes 100, 250 becomes 200 and 70000 becomes 60000.
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }

                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }

                // next round down to a multiple of 100
                Long convertFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                // Integer division floors; both limits are multiples of 100, so the result stays
                // in range.
                convertFreq = (convertFreq / 100) * 100;

                // then set text
                pollFreqInput.setText(convertFreq.toString());
            }
        });

        // send csv link as email
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The authority string must match a FileProvider declared in the app manifest;
                // csvFile is the last recording, and this button is enabled only after Clear saves
                // one.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile));
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });

        //record only checked
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again on each click, since it can change outside the app.
                hasStoragePermission = hasStoragePermission();
                if (recordCheckBox.isChecked()) {
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }
                // Without permission the tick is undone and the request, with code 1, is made once
                // the dialog is dismissed; recordRequested stays true so updateLabels can tick the
                // box again once granted.
                if (!hasStoragePermission  ) {
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override public void onDismiss(DialogInterface dialog) {
                           requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

                        }
                    });
                    builder.show();

                }
                // Refreshes labels, which ticks the box again if recording was requested and
                // permission is held.
                updateLabels(getView());

            }
        });

        // Set up button listener on indicator option buttons
        View rInputButton = view.findViewById(R.id.Indicator_Button);
        // Every event but a release inside the button is consumed and only changes the highlight,
        // so the list opens once per completed tap.
        rInputButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (onHighlightTouch(view,event))
                    view.performClick();
                else
                    return true;

                //Switch to new activity
                Intent toActivityCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                //Pass string array ID to list type ID
                toActivityCustomList.putExtra("StringListId", R.array.Polling_Type);
                // Passes the current type so the list can mark it; the list returns its choice as
                // ReturnSelected.
                toActivityCustomList.putExtra("SelectedItem", (int) pollingType);

                // Set header
                toActivityCustomList.putExtra("Header", "Indicator Options");

                //Switch to new activity
                startActivityForResult(toActivityCustomList, 6);
                // Request code 6 is matched in onActivityResult; overridePendingTransition applies
                // the slide to the activity just started.
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                return true;
            }
        });


        final Button startButton = view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any start or stop hides share again until Clear saves a file.
                shareButton.setAlpha(.5F);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stop branch: cancels the pending poll and unlocks the period box.
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");

                    // enable frequency input
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);

                    //disable the record functionality while running
                    if (recordCheckBox.isChecked()) {
                        // A ticked box stays locked after stopping, which keeps the session and
                        // its open file, so a later start appends to the same CSV; only Clear or
                        // onPause closes it.
                        recordCheckBox.setAlpha(0.5F);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1.0F);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // A clickable box means no session is open, so only then is a new file
                    // created; a locked box means the earlier writer is reused.
                    if (recordCheckBox.isClickable()) {
                        if (recordCheckBox.isChecked()) {
                            // Keeps the screen on while recording; the flag is cleared when the
                            // file is closed or opening fails.
                            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            String fileName = buildFileName();
                            Log.i("filename", fileName);

                            // make our own folder
                            File dir = Environment.getExternalStoragePublicDirectory("ExampleVendor");
                            if (!dir.exists()) {
                                dir.mkdir();
                            }

                            // The file name carries the current UTC time down to the second.
                            csvFile = new File(Environment.getExternalStoragePublicDirectory("ExampleVendor"), fileName);
                            try {
                                File dir2 = Environment.getExternalStoragePublicDirectory("ExampleVendor");
                                if (!dir2.exists()) {
                                    dir2.mkdir();
                                }
                                // FileWriter creates or truncates the file; on failure recording
                                // is abandoned and the box, the flag, the screen flag and the
                                // Clear label are reset.
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file", "started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                recordCheckBox.setChecked(false);
                                recordRequested = false;
                                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearButton.setText("CLEAR DATA");
                            }
                        }
                    }

                    // make sure they adjust poll rate and period. Autoadjust if off
                    // first ensure the minimum
                    if (pollFreqInput.getText().toString().isEmpty()) {
                        // Same clamp and floor as the focus listener, because tapping start need
                        // not move focus first.
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }

                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }

                    // next round down to a multiple of 100
                    Long convertFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    convertFreq = (convertFreq / 100) * 100;

                    // then set text
                    pollFreqInput.setText(convertFreq.toString());

                    // reset graph if were not already polling
                    if (pollFreqInput.isEnabled()) {
                        // The box is disabled only while polling, so this rebuild runs on each
                        // start from a stopped state, sizing the viewport to the period while the
                        // series keeps its points.
                        setupPollView(getView());
                    }

                    // disable frequency input
                    pollFreqInput.setEnabled(false);
                    // Locking the box keeps the period fixed for the run; pollRunnable reads it
                    // again on every cycle.
                    pollFreqInput.setAlpha(.5F);

                    // When manually starting polling
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    // The first poll runs one period after the start tap, not immediately.
                    startButton.setText("STOP POLLING");
                    polling = true;

                    //disable the record functionality while running
                    recordCheckBox.setAlpha(0.5F);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        // Set button for clearing graph
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            // Clears the series, closes an open recording, stops polling and rebuilds the view.
            public void onClick(View v) {
                // Clear plot
                series.resetData(new DataPoint[0]);
                clearButton.setText("CLEAR DATA");
                if (recordCheckBox.isChecked()) {
                    // Checked and locked marks an open session: the writer is closed, the file is
                    // passed to the media scanner so the media store indexes it, and sharing is
                    // enabled.
                    if (!recordCheckBox.isClickable()) {
                        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            csvWriter.close();
                            MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()},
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
                        // Unlocking the box ends the session; the next start with the box ticked
                        // opens a new file.
                        recordCheckBox.setAlpha(1.0F);
                        recordCheckBox.setClickable(true);

                        // enable the button once data has been saved
                        shareButton.setAlpha(1F);
                        shareButton.setClickable(true);
                        shareButton.setEnabled(true);
                    }
                }

                // enable frequency input
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);

                // stop polling so the next tap re-adds the runnable
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupPollView(getView());
                // Set one period below zero because pollRunnable adds a period before plotting, so
                // the first point after clearing lands at x = 0; with 500 ms this is -0.5, then
                // 0.0, 0.5 and so on.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;

            }
        });
        return view;
    }

    /**
     * Called when a returning intent finishes. requestCode is checked, if the requestCode is current.
     *
     * @param requestCode ID of intent
     * @param resultCode  result code
     * @param data        data from previous intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: // selected polling type
                    // The chosen index defaults to 0, number mode, if the extra is absent; it is
                    // written back so updateLabels reads the same value.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    // save to device properties
                    connection.deviceProperties.put("POLLING_TYPE", pollingType);
                    updateLabels(getView());
                    // Rebuilds the display for the new mode after updateLabels has marked polling
                    // stopped.
                    setupPollView(getView());
                    break;

            }
        }
    }

    /**
     * Locally saved pollingType helps update buttons with current information.
     *
     * @param savedInstanceState previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // save connection manager and the polling type
        connection = (ConnectionManager) getActivity().getApplication();
        // Stores the field's initial 0, so each newly created fragment starts in number mode.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created once per fragment, not per view, so graph data outlives view recreation.
        series = new com.jjoe64.graphview.series.PointsGraphSeries<DataPoint>(new DataPoint[0]);
    }

    /**
     * Handles polling of the module by reloading the data each period.
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            // One read per cycle, from a static data source shared by all instances of this
            // fragment.
            final float receivedData = dataSource.readInputValue();
            DataPoint point;
            String txData;
            switch (pollingType) {
                case 0: // none
                    // display new data and units
                    // update appropriate array depending on page
                    Resources resources = getResources();
                    units = resources.getStringArray(R.array.Poll_Units_TTx37);
                    // Two decimals in the default locale followed by the first unit string, e.g.
                    // 12.345 reads 12.35 plus the unit.
                    txData = String.format(Locale.getDefault(), "%.2f", receivedData);
                    valueView.setText(txData + units[0]);
                    valueView.refresh();
                    break;
                case 1: // graph

                    // Advances time by the period in seconds, e.g. 200 ms adds 0.2.
                    elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString()) / 1000);
                    point = new DataPoint(elapsedSeconds, receivedData);
                    // Scrolls to the newest point and keeps at most 5000 points, dropping the
                    // oldest.
                    series.appendData(point, true, 5000);

                    //record data to file if set
                    if (recordCheckBox.isChecked()) {
                        // Writes only while the box is ticked; Locale.US keeps a dot as decimal
                        // mark so it cannot clash with the comma separator, giving lines such as
                        // 2.5,12.34.
                        try {
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(receivedData) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // A failed write ends recording: unticking the box stops later cycles
                            // from writing, and the writer is closed.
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

            // look at editText box value, convert to integer, then wait for specified number of
            // milliseconds before repeating to achieve desired poll rate
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));

        }
    };

    /**
     * Used to hide keyboard when fragment called. Ensures a clean interface.
     *
     * @param savedInstanceState Previous state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token so a keyboard opened for the period box is
        // dismissed.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stops polling and refreshes the labels when the flag is false while the fragment is added.
     *
     * @param visible visibility flag
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // isResumed keeps this from acting before the view exists; hiding a resumed fragment
        // cancels pending polls and resets the start button through updateLabels.
        if ((isResumed()) && (!visible)) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            updateLabels(getView());
        }
    }

    /**
     * Used to update fragment when returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the display first, then either leaves when no device name is known or refreshes
        // labels, which also marks polling stopped.
        setupPollView(getView());

        // without a device name leave the screen, otherwise update UI
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            updateLabels(getView());
        }

    }

    /**
     * Below API 23 permissions are granted at install, so this returns true; otherwise it asks the
     * activity whether external storage write access is granted.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            return true;
        }
        return false;
    }


    /**
     * When leaving the fragment, ensure to save data.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Same session test as Clear: a checked, locked box means a file is open, so it is closed
        // and scanned, while the box itself stays locked.
        if (recordCheckBox.isChecked()) {
            if (!recordCheckBox.isClickable()) {
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    csvWriter.close();
                    MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()},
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
        }
        // stop polling so the next tap re-adds the runnable
        handler.removeCallbacks(pollRunnable);
        // Polls are cancelled on every pause, so none run while the fragment is not resumed.
        polling = false;

    }


}

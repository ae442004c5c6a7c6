package com.galtatec.agility.diagnostic;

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
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.PointsGraphSeries;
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

// Polls the module input and shows it as a text readout or a graph, optionally recording it to a CSV file.
public class DiagnosticCenterFragment extends Fragment {
    private ConnectionManager connection = null;
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this fragment reads from the same source.
     */
    private static final ModuleConfigurator sampleSource = new ModuleConfigurator();
    private short inputType = 0;
    private short pollingType = 0;
    private boolean polling = false;
    private ValueTextView valueView;
    private String[] unitLabels;
    private EditText pollFreqInput;
    /**
     * Both limits are multiples of 100, so the truncation to 100 ms steps never moves a clamped
     * value out of range.
     */
    private int minPollMs = 100;    // minimum polling rate allowed in ms
    private int maxPollMs = 60000;  // maximum polling rate allowed in ms
    private File csvFile;
    private FileWriter csvWriter;
    private CheckBox recordCheckBox;
    private boolean storageGranted = false;
    private boolean recordWanted = false;
    private GraphView graph;
    private PointsGraphSeries<DataPoint> dataSeries;
    private ImageButton shareButton;
    /**
     * Starts at 0, so until the first Clear Data the first graph point sits one interval in, not
     * at 0.0.
     */
    private double elapsedSeconds;

    @Override
    public View onCreateView(LayoutInflater inflater,
                  final ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_diagnostic_center,
                container,
                false);

        // Declare the CheckBox, share icon, polling frequency, and data clear button
        recordCheckBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        final Button clearDataButton = view.findViewById(R.id.Clear_Data);
        pollFreqInput = view.findViewById(R.id.pollFreq);

        // Make the share icon darker since there is no saved file to share yet
        shareButton.setAlpha(0.5F);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Adjust the strings as necessary
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            applyPollingSettings(view);

        // Build the indicator area
        setupGraphArea(view);

        // Add a listener to the poll rate field that doesn't allow values out of boundaries
        // Rounds to nearest 100 ms increments for consistency
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                pollFreqInput.setText(String.valueOf(readPollMs()));
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                Long pollMs = Long.parseLong(pollFreqInput.getText().toString());
                // Integer division drops the remainder, so the value is truncated rather than
                // rounded: 1250 becomes 1200 and 199 becomes 100. Because both bounds are
                // multiples of 100, the result stays within 100..60000.
                Long roundedMs = (pollMs / 100) * 100;
                pollFreqInput.setText(roundedMs.toString());
            }
        });

        // Add a listener to the button to share the recorded file
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                Uri fileUri = Uri.fromFile(csvFile);
                if (android.os.Build.VERSION.SDK_INT > 23) {
                    fileUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
            }
        });

        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View checkView) {
                // Permission is read again on every click because the user may have granted or
                // revoked it since the last check.
                storageGranted = hasStoragePermission();
                if (recordCheckBox.isChecked()) {
                    recordWanted = true;
                } else {
                    recordWanted = false;
                }
                // The box is unchecked but recordWanted keeps the user's choice.
                // applyPollingSettings re-checks the box once storage is granted.
                if (!storageGranted) {
                    recordCheckBox.setChecked(false);
                    // build the alert and set the text
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // This call runs only when the dialog closes, so the explanation is
                            // shown first. Request code 1 identifies it.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                applyPollingSettings(getView());
            }
        });

        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (highlightOnTouch(view, event)) {
                    view.performClick();
                    //Intent to select indicator options will need a list activity
                    Intent intentOpenList = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    // Request code 6 must match the check in the result handler below. pollingType
                    // is widened to int because the extra is read back with getIntExtra.
                    intentOpenList.putExtra("StringListId", R.array.Polling_Type);
                    intentOpenList.putExtra("SelectedItem", (int) pollingType);
                    intentOpenList.putExtra("Header", "Indicator Options");
                    startActivityForResult(intentOpenList, 6);
                    getActivity()
                            .overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Every event is consumed so this listener keeps receiving MOVE and UP for the
                // gesture. The list opens only when highlightOnTouch reports a release inside the
                // button.
                return true;
            }
        });

        // Use a final button since it is used in an inner class
        final Button startPollingButton =
                view.findViewById(R.id.Start_Polling);

        // Add a listener to the polling button
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View startView) {
                // Make the share icon dark until the recording has been saved
                shareButton.setAlpha(0.5F);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    handler.removeCallbacks(pollTask);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1.0F);
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(0.5F);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1.0F);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // The box is unclickable after a recorded run is stopped, so a restart keeps
                    // appending to the same open file. A new file is created only once Clear Data
                    // has unlocked the box.
                    if (recordCheckBox.isClickable()) {
                        if (recordCheckBox.isChecked()) {
                            //Keeps screen on while recording.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                            String nameCSV;
                            nameCSV = createCsvFileName();
                            Log.i("filename", nameCSV);
                            // The Galtatec folder has to exist before FileWriter can create the
                            // file inside it.
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvFile = new File(Environment.getExternalStoragePublicDirectory(
                                    "Galtatec"),
                                    nameCSV);
                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file", "started");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // Without a file there is nothing to record into
                                recordCheckBox.setChecked(false);
                                recordWanted = false;
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } // end try/catch
                        }
                    }
                    pollFreqInput.setText(String.valueOf(readPollMs()));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    Long pollMs = Long.parseLong(pollFreqInput.getText().toString());
                    // Same clamp and truncation as the focus listener. Polling only starts from a
                    // whole multiple of 100 ms, even if the field never lost focus.
                    Long roundedMs = (pollMs / 100) * 100;
                    pollFreqInput.setText(roundedMs.toString());
                    if (pollFreqInput.isEnabled()) {
                        // Redraw the indicator area on the first start so it uses the current poll rate
                        setupGraphArea(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5F);
                    // The first sample arrives one interval after start, not immediately.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    recordCheckBox.setAlpha(0.5F);
                    recordCheckBox.setClickable(false);
                }
            } // end onClick()
        });     // end setOnClickListener()

        //Listener for the clear data button. Will clear data and restore the base state of the app.
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clearDataView) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                dataSeries.resetData(new DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");

                // Checked but not clickable means a recording file is open: a start with the box
                // checked opens the writer and locks the box, and a stop leaves it locked. Only
                // this branch closes the file and unlocks the box.
                if ((recordCheckBox.isChecked()) && !(recordCheckBox.isClickable())) {
                    getActivity()
                            .getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        // Close the file and add it to the media scanner.
                        csvWriter.close();
                        MediaScannerConnection.scanFile(
                                ActivityMain.getAppContext(),
                                new String[]{csvFile.toString()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    } // End Log Scanned Items
                                }); // end MediaScannerConnection()

                        // Let the user know the data has been saved
                        Toast toast = Toast.makeText(getView().getContext(),
                                "Data Saved. Touch share to send.",
                                Toast.LENGTH_LONG);
                        toast.show();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } // end try/catch
                    recordCheckBox.setAlpha(1.0F);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1.0F);
                    shareButton.setClickable(true);
                    // The share button is enabled only after the file has been closed, so the
                    // shared file is complete.
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0F);
                handler.removeCallbacks(pollTask);
                polling = false;
                setupGraphArea(getView());
                // Starts one interval below zero so the first pollTask increment lands on 0.0. For
                // example, 500 ms gives -0.5, and the first point is at 0.0 s.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
            } // end onClick()
        });     // end setOnClickListener()
        return view;
    } // end onCreateView()

    private void applyPollingSettings(View mainView) {
        // Retrieve the configuration settings from the module
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        // This value indexes Polling_Type, and setupGraphArea only handles 0 and 1.
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");

        // Set the polling to the stopped state since this code may execute while active
        polling = false;

        // Associate a new resource object to be used later
        Resources res = getResources();

        // Update the polling button text to indicate a polling start capability
        ((Button) mainView.findViewById(R.id.Start_Polling)).setText("START POLLING");

        // Clear the value readout text since polling has been stopped
        if ((pollingType == 0) && (valueView != null)) {
            valueView.setText("");
        } // end if()

        // Update the input type label
        unitLabels = res.getStringArray(R.array.Input_Type_uB31);
        ((TextView) mainView.findViewById(R.id.TestInputType))
                .setText(unitLabels[inputType]);

        // Update the indicator label
        unitLabels = res.getStringArray(R.array.Polling_Type);
        ((TextView) mainView.findViewById(R.id.Indicator_TextView))
                .setText(unitLabels[pollingType]);


        // The box is only ever checked here, never unchecked. A choice made without permission is
        // restored once permission exists.
        storageGranted = hasStoragePermission();
        //Reset the state of our checkbox on modifying view.
        if ((recordWanted) && (storageGranted)) {
            recordCheckBox.setChecked(true);
        }

    } // end applyPollingSettings()

    private boolean highlightOnTouch(View buttonView, MotionEvent event) {
        // Identify and act discretely upon fundamental button presses.
        int action = event.getActionMasked();

        // Create a boundary rectangle to detect boundary conditions
        Rect bounds = new Rect(buttonView.getLeft(),
                buttonView.getTop(),
                buttonView.getRight(),
                buttonView.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Paint the background of the button
                buttonView.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // If the finger moves off the button, remove the blue color
                if (!bounds.contains(buttonView.getLeft() + (int) event.getX(),
                        buttonView.getTop() + (int) event.getY())) {
                    buttonView.setBackgroundColor(0xFFFFFFFF);
                } // end if
                break;
            // No break: a secondary pointer lifting falls through to the ACTION_UP test. The click
            // result then depends on where that pointer was lifted.
            case MotionEvent.ACTION_POINTER_UP:
                // Take the background color back to white
                buttonView.setBackgroundColor(0xFFFFFFFF);
            case MotionEvent.ACTION_UP:
                // Take the background color back to white and return
                // true to signal a click event only if the finger
                // was lifted over the button, if the finger slides
                // off, it cancels the click
                buttonView.setBackgroundColor(0xFFFFFFFF);
                return bounds.contains(buttonView.getLeft() + (int) event.getX(),
                        buttonView.getTop() + (int) event.getY());
            case MotionEvent.ACTION_CANCEL:
                // Take the background color back to white without a click event
                buttonView.setBackgroundColor(0xFFFFFFFF);
                break;
            default:
                // In the non-discrete cases, do nothing
                break;
        } // end switch()

        // Click will not be registered at this point
        return false;
    } // end highlightOnTouch()

    // Uses the polling type to build the main view.
    private void setupGraphArea(View mainView) {
        Resources res = getResources();
        LinearLayout linLayout = mainView.findViewById(R.id.GraphArea);
        final Button clearDataButton = mainView.findViewById(R.id.Clear_Data);
        Button startPollingButton = mainView
                .findViewById(R.id.Start_Polling);
        // Update the polling button text to indicate a polling start capability
        startPollingButton.setText("START POLLING");
        // Earlier indicator views are removed first so repeated rebuilds don't stack them.
        linLayout.removeAllViews();

        // Any pollingType other than 0 or 1 leaves the area empty.
        switch (pollingType) {
            case 0: // text indicator
                // Make sure to have a default font in the text component
                String fontFilename = "fonts/FUTURAM.TTF";
                // The font must exist under assets, or createFromAsset throws.
                Typeface dseg = Typeface.createFromAsset(res.getAssets(), fontFilename);

                // Create a text view that can stretch as necessary
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(dseg);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");

                // Insert the view into the LinearLayout
                linLayout.addView(valueView);

                // Allow the poll rate to be edited again
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0F);

                break;
            case 1: // graph
                // Create a graph view and fill the background
                graph = new GraphView(getActivity());
                // A missing DEVICE_NAME is concatenated as the text null rather than throwing.
                graph.setTitle(connection.deviceProperties.get("DEVICE_NAME")
                        + " Polling Graph");

                //Adjust the x bounds to simulate a moving graph.
                graph.getViewport().setBackgroundColor(0);


                // Change the X axis units to seconds to simulate a moving graph instead of Samples
                NumberFormat numberFormatXaxis = NumberFormat.getInstance();
                numberFormatXaxis.setMinimumFractionDigits(1);

                // Change the Y axis unit format to be standardized
                NumberFormat numberFormatYaxis = NumberFormat.getInstance();
                // Three integer and three fraction digits are fixed. 5.2 shows as 005.200, and
                // 1234.5 loses its top digit and shows as 234.500. NumberFormat.getInstance
                // follows the device locale, so the separator may be a comma.
                numberFormatYaxis.setMinimumIntegerDigits(3);
                numberFormatYaxis.setMaximumIntegerDigits(3);
                numberFormatYaxis.setMinimumFractionDigits(3);
                numberFormatYaxis.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormatXaxis,
                        numberFormatYaxis));
                // dataSeries is created once in onCreate(Bundle), so rebuilding the graph keeps its
                // points. Only Clear Data empties it.
                graph.addSeries(dataSeries);


                // Apply the axis bound changes
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // The interval divided by 100 equals ten intervals in seconds. For example, 1000
                // ms gives 10.0 and 250 ms gives 2.5.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);

                // Grid label settings
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);


                // Add the completed graph to the linear layout
                linLayout.addView(graph);

                // Enable the clear button and the record checkbox
                clearDataButton.setAlpha(1.0F);
                clearDataButton.setClickable(true);
                recordCheckBox.setAlpha(1.0F);
                recordCheckBox.setClickable(true);
                break;
        } // end switch()
    } // end setupGraphArea()

    // Add the intent return conditions to the base class
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 6)) {
            // Capture the indicator type if that is what called us
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);

            // Update the device polling type to the value the engineer selected.
            connection.deviceProperties.put("POLLING_TYPE", pollingType);

            // Refresh the view.
            applyPollingSettings(getView());
            setupGraphArea(getView());

        } // end if
    } // end onActivityResult()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Associate an activity with a data interface
        connection = (ConnectionManager) getActivity().getApplication();

        // Add the initial value of the polling type to the device properties
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        // Declare our data source.
        // The "Series" will contain the data points that are seen in the GraphView.
        dataSeries = new PointsGraphSeries<>(new DataPoint[0]);
    } // end onCreate()


    //Checks for permission to write to external storage
    public boolean hasStoragePermission() {
        // Below API 23, storage permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;

            } else {

                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    } // end onActivityCreated()

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Only run the following code when the fragment is present and being hidden.
        if (isResumed() && !visible) {
            // Clear the polling state and restore the form to the initial state
            handler.removeCallbacks(pollTask);
            // Only the timer is stopped here. An open recording file is closed only by Clear Data
            // or onPause().
            polling = false;
            applyPollingSettings(getView());
        } // end if()
    } // end setUserVisibleHint()

    @Override
    public void onResume() {
        // Always call the superclass first
        super.onResume();

        // Rebuild the indicator area
        setupGraphArea(getView());

        // Check whether a device has been loaded
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {

            // No device data is available
            NavUtils
                    .navigateUpFromSameTask(getActivity());
        } else {
            // Adjust the strings as necessary
            applyPollingSettings(getView());
        } // end if()
    } // end onResume()

    @Override
    public void onPause() {
        // Always call the superclass first
        super.onPause();
        //Removes the Keep awake property after pause or stop is called.
        if ((recordCheckBox.isChecked()) && !(recordCheckBox.isClickable())) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                // Close the file and add it to the media scanner.
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{csvFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            } // end onScanCompleted
                        }); // end MediaScannerConnection()
                // Let the user know the data has been saved
                Toast toast = Toast.makeText(getView().getContext(),
                        "Data Saved",
                        Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException ex) {
                ex.printStackTrace();
            } // end try/catch
        }
        // Stop polling so we don't leave a timer running
        handler.removeCallbacks(pollTask);
        polling = false;
    } // end onPause()

    // Reads the poll rate field as whole milliseconds, or the minimum when it holds no number.
    private long readPollMs() {
        try {
            return (long) Double.parseDouble(pollFreqInput.getText().toString());
        } catch (NumberFormatException ex) {
            return minPollMs;
        }
    }

    private String createCsvFileName() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String nameCSV;
        // Anything but ASCII letters and digits is stripped from the tag. A tag with none of them
        // yields a name starting with the underscore.
        String device = connection.deviceProperties.get("TAGNAME").toString()
                .replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connection.deviceProperties.get("TAGNAME").toString());
        // The result has the form tag_YYYYMMDDTHHMMSSZ.csv, with each field zero-padded to two
        // digits.
        nameCSV = (device + "_" + String.valueOf(c.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so one is added: index 2 becomes 03.
        if ((c.get(Calendar.MONTH)) + 1 < 10) {
            nameCSV += ("0" + String.valueOf(c.get(Calendar.MONTH) + 1));
        } else {
            nameCSV += (String.valueOf(c.get(Calendar.MONTH) + 1));
        } // endif
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            nameCSV += ("0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T");
        } else {
            nameCSV += (String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T");
        } // endif
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            nameCSV += ("0" + c.get(Calendar.HOUR_OF_DAY));
        } else {
            nameCSV += (c.get(Calendar.HOUR_OF_DAY));
        } // endif
        if (c.get(Calendar.MINUTE) < 10) {
            nameCSV += ("0" + c.get(Calendar.MINUTE));
        } else {
            nameCSV += (c.get(Calendar.MINUTE));
        } // endif
        if (c.get(Calendar.SECOND) < 10) {
            nameCSV += ("0" + c.get(Calendar.SECOND));
            nameCSV += ("Z.csv");
        } else {
            nameCSV += (c.get(Calendar.SECOND));
            nameCSV += ("Z.csv");
        } // endif
        Log.i("file", "Created");
        return nameCSV;
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Read the current value
            float sample = sampleSource.readLiveValue();
            // Update the text field for a text indicator or the graph for
            // the graph indicator
            switch (pollingType) {
                case 0: // text indicator
                    Resources res = getResources();
                    unitLabels = res.getStringArray(R.array.Poll_Units_uB31);
                    // The default locale controls the separator, and three decimals are always
                    // shown, so 4.5 reads 4.500. The unit suffix is always entry 0 of
                    // Poll_Units_uB31.
                    String engUnits = String.format(Locale.getDefault(),
                            "%.3f",
                            sample);
                    valueView.setText(engUnits + unitLabels[0]);
                    valueView.refresh();
                    break;
                case 1: // graph
                    // Advance the elapsed time by one poll interval in seconds
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString()) / 1000.0;
                    dataSeries.appendData(new DataPoint(elapsedSeconds, sample), true, 5000);
                    // Rows are written only in graph mode. The text indicator branch never touches
                    // the file.
                    if (recordCheckBox.isChecked()) {

                        try {
                            // A fixed locale keeps the decimal point from clashing with the CSV separator
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(sample) + "\n");
                            Log.i("data", "written");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Log.i("write", "failed");
                            recordWanted = false;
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
            } // end switch()

            // Run the polling task continuously if polling is enabled
            handler.postDelayed(this,
                    Long.parseLong(pollFreqInput.getText().toString()));
        } // end run()
    };  // end pollTask()
} // end DiagnosticCenterFragment class()

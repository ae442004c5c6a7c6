/*
 * Runs a live diagnostic screen for a connected device. At a user-chosen period it asks the shared
 * codec to read inputs, and it decodes float readings that arrive by broadcast. Each reading is
 * shown either as large text or as a scrolling point graph. In graph mode the readings can also be
 * written to a timestamped CSV file, which is saved on Clear or pause and then offered for
 * sharing. Device settings are read from the application-wide deviceProperties map: applySettings
 * reads them, and setupPollingView rebuilds the display area to match pollingType.
 */
package com.galtatec.agility3;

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

public class DiagnosticCenterFragment extends Fragment {

    private ConnectionManager connectionManager = null; //Application
    /**
     * A single codec instance is shared by every instance of this fragment. It both issues the
     * periodic reads and decodes the broadcast payloads.
     */
    private static final BleConfigCodec codec = new BleConfigCodec();   //Config

    private final Handler handler = new Handler();

    /**
     * Reused scratch array: applySettings and showValue each load a different string array into it
     * before indexing.
     */
    private String[] units;

    /**
     * Index into the Input_Type_uB39 string array; applySettings displays that entry.
     */
    private short inputType = 0;

    /**
     * 0 selects the text readout and 1 selects the graph; any other value leaves the display area
     * empty. It is also an index into the Polling_Type array.
     */
    private short pollingType = 0;
    private EditText pollFreqInput;
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> dataSeries;
    /**
     * X coordinate in seconds of the most recent graph point, advanced by the poll period on each
     * reading.
     */
    private double elapsedSeconds;
    private GraphView graphView;
    private ValueTextView valueView;
    /**
     * Gates rescheduling in pollRunnable; clearing it stops the loop after at most one more read.
     */
    private boolean polling = false;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;

    /**
     * Inclusive bounds, in milliseconds, that the period field is clamped to before polling
     * starts.
     */
    private int minPollFreq=500;
    private int maxPollFreq=60000;
    private boolean storageGranted = false;
    /**
     * Remembers that the user ticked Record, so applySettings can re-tick it once storage
     * permission is granted.
     */
    private boolean recordRequested = false;

    /**
     * Open only while a recording is in progress. Clear_Data and onPause close it when the record
     * box is checked and not clickable.
     */
    private FileWriter logWriter;
    private File logFile;

    /**
     * Builds "<tag>_YYYYMMDDTHHMMSSZ.csv" in UTC, with every field after the year zero-padded to
     * two digits. The tag keeps only ASCII letters and digits, so "AB-1 x" becomes "AB1x". For
     * example, month index 2 gives 2+1=3, which is written as "03".
     */
    private String createLogFileName() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String fileName = connectionManager.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]","");
        Log.i("device",connectionManager.deviceProperties.get("TAGNAME").toString());
        fileName=fileName+"_"+String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1 before padding.
        if (cal.get(Calendar.MONTH)+1<10) {
            fileName = fileName+"0"+String.valueOf(cal.get(Calendar.MONTH) + 1);
        } else {
            fileName = fileName+String.valueOf(cal.get(Calendar.MONTH) + 1);
        }

        if (cal.get(Calendar.DAY_OF_MONTH)<10) {
            fileName = fileName+"0"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        } else {
            fileName = fileName+String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        }

        if (cal.get(Calendar.HOUR_OF_DAY)<10) {
            fileName = fileName+"0"+cal.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName = fileName+cal.get(Calendar.HOUR_OF_DAY);
        }

        if (cal.get(Calendar.MINUTE)<10) {
            fileName = fileName+"0"+cal.get(Calendar.MINUTE);
        } else {
            fileName = fileName+cal.get(Calendar.MINUTE);
        }

        if (cal.get(Calendar.SECOND)<10) {
            fileName = fileName+"0"+cal.get(Calendar.SECOND)+"Z.csv";
        } else {
            fileName = fileName+cal.get(Calendar.SECOND)+"Z.csv";
        }

        Log.i("file","Created");
        return fileName;
    }


    /**
     * Reads the input and polling types from deviceProperties. The casts unbox the stored objects,
     * so INPUT_TYPE must hold a Byte and POLLING_TYPE a Short, or a ClassCastException follows. It
     * also resets the start button and the polling flag, and shows both type names.
     */
    private void applySettings(View rootView) {
        inputType = (short) (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        pollingType = (short)connectionManager.deviceProperties.get("POLLING_TYPE");
        polling=false;
        final Resources resources = getResources();

        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        if (pollingType==0 && valueView!=null)
            valueView.setText("");

        // The inputType and pollingType values must lie within their arrays' bounds, or the lookup
        // throws.
        units = resources.getStringArray(R.array.Input_Type_uB39);
        ((TextView) rootView.findViewById(R.id.TestInputType)).setText(units[inputType]);

        units = resources.getStringArray(R.array.Polling_Type);
        ((TextView) rootView.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        storageGranted=hasStoragePermission();

        // Restores a Record tick that was cleared earlier for lack of permission, once permission
        // has been granted.
        if (recordRequested && storageGranted)
            recordCheckBox.setChecked(true);

    }

    /**
     * Gives a button press feedback by colour and reports a click only when the finger is lifted
     * inside the button. hitRect is in parent coordinates while event X/Y are relative to the
     * view, so left/top are added before the test. Moving outside only restores the colour; a
     * later UP back inside still counts as a click.
     */
    private boolean handleButtonTouch(View button, MotionEvent event) {
        int maskedEvent = event.getActionMasked();
        boolean didClick = false;
        Rect hitRect;

        /**
         * Bounds to test whether Touch Up happens inside this view
         */
        hitRect = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());

        switch (maskedEvent) {

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!hitRect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY()))
                    button.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(0xFFFFFFFF);
                if (hitRect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY()))
                    didClick = true;
                break;
            default:
                break;

        }
        return didClick;
    }

    /**
     * Clears the display area and inserts a fresh widget for the current pollingType. The graph
     * reuses the fragment-wide dataSeries, so points survive each rebuild until Clear_Data resets
     * them. Case 0 only re-enables the period field, while case 1 re-enables Clear and Record.
     */
    private void setupPollingView(View rootView) {

        final Resources resources = getResources();
        final LinearLayout graphArea = (LinearLayout) rootView.findViewById(R.id.GraphArea);
        final Button clearButton = (Button) rootView.findViewById(R.id.Clear_Data);
        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        graphArea.removeAllViews();

        switch (pollingType) {
            case 0: {
                final Typeface typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                // A new text view replaces the old one on every call, and showValue writes to
                // whichever instance is current.
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(typeface);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                final float textSize = getResources().getDimension(R.dimen.text_size_poll);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(0xFFFFFFFF);
                valueView.setText("");
                graphArea.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                break;
            }
            case 1: {
                // The graph's title combines the device tag with a fixed suffix.
                graphView = new GraphView(getActivity());
                String title = connectionManager.deviceProperties.get("TAGNAME") + " Polling Graph";
                graphView.setTitle(title);

                graphView.getViewport().setBackgroundColor(0);
                NumberFormat nf1 = NumberFormat.getInstance(); // get instance
                nf1.setMinimumFractionDigits(1); //set
                NumberFormat nf2 = NumberFormat.getInstance(); // get instance
                nf2.setMinimumIntegerDigits(3); //set
                nf2.setMaximumIntegerDigits(3); //set
                nf2.setMinimumFractionDigits(3); //set
                nf2.setMaximumFractionDigits(3);
                // nf1 formats the horizontal labels with at least one decimal. nf2 formats the
                // vertical labels with exactly three integer and three fraction digits.
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf1, nf2));
                graphView.addSeries(dataSeries);
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0.0);

                // The poll period in milliseconds divided by 100. For example, 500 ms gives 5.0,
                // which is ten samples' worth of elapsed seconds, because each sample adds
                // period/1000. An empty field is first set to the minimum.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                graphView.getViewport().setMaxX((Double.parseDouble(pollFreqInput.getText().toString())/100));
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                graphView.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(graphView);
                clearButton.setAlpha(1);
                clearButton.setClickable(true);
                recordCheckBox.setAlpha(1);
                recordCheckBox.setClickable(true);

                break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {

        // The view fields are bound before applySettings and setupPollingView run, because both
        // methods touch them.
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox=(CheckBox) rootView.findViewById(R.id.record);
        shareButton=(ImageButton) rootView.findViewById(R.id.shareButton);
        final  Button clearDataButton = (Button) rootView.findViewById(R.id.Clear_Data);
        pollFreqInput=(EditText) rootView.findViewById(R.id.pollFreq);

        // Sharing starts disabled and is enabled only after a recording has been saved by
        // Clear_Data, which guarantees that logFile is set.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // applySettings must run before setupPollingView so that the display matches the stored
        // POLLING_TYPE. Without a device, pollingType keeps the value set in onCreate.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            applySettings(rootView);

        setupPollingView(rootView);

        // The explanation and request appear only while permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //Explain to the user why we need to write the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Request code 1 is passed with the permission request; the choice comes
                        // back to the system permission callback.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();

            }
        }else if (!hasStoragePermission()) {
            //Explain to the user why we need to write the permission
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

        // Clamps the period to [minPollFreq, maxPollFreq] and rounds it down to a multiple of 100
        // ms. For example, 250 becomes 500, 1234 becomes 1200 and 70000 becomes 60000.
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (pollFreqInput.getText().toString().isEmpty())
                    pollFreqInput.setText(String.valueOf(minPollFreq));

                if (Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq)
                    pollFreqInput.setText(String.valueOf(minPollFreq));

                if (Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq)
                    pollFreqInput.setText(String.valueOf(maxPollFreq));

                Long tempVal=(long) Double.parseDouble(pollFreqInput.getText().toString());

                tempVal=Long.valueOf(tempVal)/100;
                tempVal=Long.valueOf(tempVal)*100;

                pollFreqInput.setText(tempVal.toString());

            }
        });

        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                // Android N and later use a content URI from the FileProvider authority instead of
                // this file URI.
                Uri uri = Uri.fromFile(logFile);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
                }else {

                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is re-checked on every tap, because it may have changed in system
                // settings.
                storageGranted=hasStoragePermission();

                if (recordCheckBox.isChecked())
                    recordRequested=true;
                else
                    recordRequested=false;

                if (!(storageGranted)) {
                    // The box is unticked until permission is granted. recordRequested stays true,
                    // so applySettings can tick it again later.
                    recordCheckBox.setChecked(false);
                    //Explain to the user why we need to write the permission.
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
                // Re-runs applySettings so that a granted permission immediately restores the
                // tick.
                applySettings(getView());
            }
        });
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The custom list opens only on a completed click, not on every touch event.
                if (handleButtonTouch(v, event)) {
                    v.performClick();

                    final Intent customList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    customList.putExtra("StringListId", R.array.Polling_Type);
                    customList.putExtra("SelectedItem", (int) pollingType);
                    customList.putExtra("Header", "Indicator Options");
                    // Request code 6 is matched in onActivityResult to store the chosen polling
                    // type.
                    startActivityForResult(customList, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        // Toggles polling. A checked record box that is not clickable marks a recording that is
        // open and unsaved. Stopping keeps that state, so a restart appends to the same file, and
        // only Clear_Data (shown as "SAVE & CLEAR") or onPause closes it.
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                if (polling)
                {
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling=false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else{
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }
                }
                else
                {
                    // A new log file is opened only when the box is clickable, meaning no unsaved
                    // recording exists. The screen is kept on so that the recording is not
                    // interrupted.
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearDataButton.setText("SAVE & CLEAR");

                        Log.i("file","Starting");

                        String fileName = createLogFileName();

                        Log.i("filename", fileName);

                        Environment.getExternalStoragePublicDirectory("ExampleCorp").mkdir();
                        logFile = new File(Environment.getExternalStoragePublicDirectory("ExampleCorp"), fileName);
                        try {
                            Environment.getExternalStoragePublicDirectory("ExampleCorp").mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested=false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }

                    }
                    // Applies the same clamping and rounding to 100 ms as the focus listener,
                    // because Start can be tapped without the field losing focus.
                    if (pollFreqInput.getText().toString().isEmpty())
                        pollFreqInput.setText(String.valueOf(minPollFreq));

                    if (Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq)
                        pollFreqInput.setText(String.valueOf(minPollFreq));

                    if (Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq)
                        pollFreqInput.setText(String.valueOf(maxPollFreq));

                    Long tempVal=(long) Double.parseDouble(pollFreqInput.getText().toString());

                    tempVal=Long.valueOf(tempVal)/100;
                    tempVal=Long.valueOf(tempVal)*100;

                    pollFreqInput.setText(tempVal.toString());

                    // The view is rebuilt while the field is still editable, so the graph's
                    // initial x-range follows the period just entered.
                    if (pollFreqInput.isEnabled())
                        setupPollingView(getView());

                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    // The first read happens one period after Start, not immediately.
                    handler.postDelayed(pollRunnable,Long.parseLong(pollFreqInput.getText().toString()));

                    startButton.setText("STOP POLLING");
                    polling = true;
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        // Stops polling, resets the graph and, if a recording is open, closes and saves the file.
        // It then rebuilds the display and rewinds the time base.
        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // The empty-field default above must come first, because the period is parsed at
                // the end of this handler.
                dataSeries.resetData(new DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {

                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        logWriter.close();

                        // Asks the media scanner to index the finished file so that it can be seen
                        // outside the app.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, android.net.Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.",
                                Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Making Record clickable again ends the "recording open" state.
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);

                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                handler.removeCallbacks(pollRunnable);
                polling = false;

                setupPollingView(getView());
                // Starts one period below zero, so the next reading lands at x=0. With 500 ms, the
                // value is -0.5, and the first increment of +0.5 gives 0.0.
                elapsedSeconds=-Double.parseDouble(pollFreqInput.getText().toString())/1000;


            }
        });


        return rootView;

    }

    /**
     * Shows a received value as text or appends it to the graph (and the log file when recording),
     * depending on the polling type.
     */
    public void showValue(float rawValue)
    {
        switch(pollingType) {
            case 0: {
                // The readout always uses the first unit string from this array.
                units = getResources().getStringArray(R.array.Poll_Units_uB31);
                final String displayValueString = String.format(Locale.getDefault(), "%.3f", rawValue);
                valueView.setText(displayValueString + units[0]);
                valueView.refresh();
                break;
            }
            case 1:
                // The period field is disabled while polling, so every step during a run is the
                // same. For example, 1000 ms gives 1.0 s.
                elapsedSeconds+=Double.parseDouble(pollFreqInput.getText().toString())/1000;
                // The graph scrolls to the newest point and keeps at most 5000 points.
                dataSeries.appendData(new DataPoint(elapsedSeconds, rawValue), true, 5000);
                if (recordCheckBox.isChecked()) {
                    try {
                        // Locale.US forces a '.' decimal point so that the comma stays the only
                        // separator. For example, elapsed 1.5 and value 2.25 give "1.5,2.25".
                        logWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds)+","+String.valueOf(rawValue)+"\n");
                        Log.i("data","written");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write","failed");
                        // On a write failure, recording stops and the writer is closed, while
                        // polling carries on.
                        recordRequested=false;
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

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: //polling selection

                    // The selection is written back to deviceProperties because applySettings
                    // re-reads pollingType from there; it then runs before setupPollingView.
                    pollingType = (short) intent.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

                    applySettings(getView());

                    setupPollingView(getView());
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled here.
        setHasOptionsMenu(true);
        // The Application object is the ConnectionManager that holds deviceProperties for every
        // screen.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Seeds POLLING_TYPE with a boxed Short (0), which applySettings later unboxes.
        connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);
        // Created once per fragment instance, so graph data outlives view rebuilds and polling
        // type switches.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new DataPoint[0]);
    }


    /**
     * Before Android M this returns true, since runtime permission checks apply only from M
     * onward.
     */
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }else {
                return true;
            }
        }else {
            return true;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that focusing the period field might otherwise open when the
        // screen appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // When the page is hidden while resumed, polling stops and the UI resets through
        // applySettings.
        if (isResumed() && !visible)
        {
            handler.removeCallbacks(pollRunnable);
            polling = false;

            applySettings(getView());
        }
    }

    /**
     * Runnable for polling the device at the rate entered in the poll frequency field
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            codec.readInputs();
            if (polling) {
                handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
            }
        }
    };

    /**
     * Decodes each DATAUPDATE payload and passes only responses of type 2, as floats, to
     * showValue; other types are ignored.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                switch (codec.parseResponse(intent.getByteArrayExtra("VALUE")).getType()) {
                    case 2:
                        float rawValue = codec.readFloatValue(intent.getByteArrayExtra("VALUE"));
                        showValue(rawValue);
                        break;
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the display before the device check, using the pollingType left from earlier.
        setupPollingView(getView());

        // This registration is paired with the unregister call in onPause(), which is needed to avoid
        // leaking the receiver.
        getActivity().registerReceiver(dataReceiver,
                new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // Without a connected device this screen has nothing to show, so it returns to the parent
        // screen.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") ==null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            applySettings(getView());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves an open recording the same way Clear_Data does, but leaves Record locked and Share
        // disabled until Clear is pressed.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                logWriter.close();

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, android.net.Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

                Toast.makeText(getView().getContext(), "Data Saved",
                        Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacks(pollRunnable);
        polling = false;

        // Balances the registration in onResume; dataReceiver would otherwise keep receiving while
        // paused.
        getActivity().unregisterReceiver(dataReceiver);
    }



}

package com.galtatec.calibration26;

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

public class DiagnosticCenterFragment extends Fragment
{
    private ConnectionManager connection = null;
    private final Handler handler = new Handler();
    private short inputType = 0;
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * These are the polling period bounds in milliseconds, both inclusive.
     */
    private int minPollFreq=100, maxPollFreq=60000;
    private double elapsedSeconds;
    private String[] labels;
    private ValueTextView valueView;
    private com.jjoe64.graphview.GraphView graph;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    private FileWriter csvWriter;
    private EditText pollFreqInput;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private File csvFile;
    private boolean hasStoragePermission=false;
    private boolean recordRequested=false;

    /**
     * This reader is static, so every instance of this fragment shares one reader.
     */
    private static final ChannelConfig reader = new ChannelConfig();

    //Periodically reads the scaled input and shows it as text or on the graph.
    private final Runnable pollTask = new Runnable()
    {
        @Override
        public void run() {

            float scaledInput = reader.readScaledInput();

            switch (pollingType) {
                case 0: //Current value

                    Resources res = getResources();
                    labels = res.getStringArray(R.array.Poll_Units_TTx37);
                    // Uses the default locale with two decimals, so 3.14159 shows as "3.14" or
                    // "3,14".
                    String value = String.format(Locale.getDefault(),"%.2f",scaledInput);
                    // The first entry of the units array is appended as the unit suffix.
                    valueView.setText(value + labels[0]);
                    valueView.refresh();
                    break;

                case 1: //Graph data

                    // Advances the time axis by one polling period in seconds, for example 200 ms
                    // adds 0.2. The field is disabled while polling, so the step stays fixed
                    // during a run.
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString())/1000;
                    series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, scaledInput), true, 5000);

                    if (recordCheckBox.isChecked()) {
                        try
                        {
                            //Use a fixed locale so the decimal separator never clashes with the csv separator.
                            String newLine = String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(scaledInput) + "\n";
                            // Each row is "seconds,value", for example "1.5,4.2".
                            csvWriter.write(newLine);
                            Log.i("data","written");
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                            Log.i("write","failed");
                            recordRequested=false;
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
            }
            // The task reschedules itself after every tick. The loop ends only when
            // removeCallbacks removes it, as in stop, Clear, setUserVisibleHint and onPause().
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));

        }
    };

    /**
     * Builds "<device>_yyyyMMddTHHmmssZ.csv" with month, day, hour, minute and second each padded
     * to two digits. The fields come from the current UTC time.
     */
    private String buildCsvFileName()
    {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //Create device designation followed by a timestamp.
        String device = (connection.deviceProperties.get("DEVICE_NAME") != null) ? connection.deviceProperties.get("DEVICE_NAME").toString() : "SP237";
        // Only ASCII letters and digits are kept, so "TT 237-A" becomes "TT237A".
        device = device.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        String fileName = device+"_"+String.valueOf((now.get(Calendar.YEAR)));
        if(now.get(Calendar.MONTH)+1<10)
        {
            fileName+="0"+String.valueOf(now.get(Calendar.MONTH)+1);
        }
        else
        {
            fileName+=String.valueOf(now.get(Calendar.MONTH)+1);
        }
        if(now.get(Calendar.DATE)<10)
        {
            fileName+="0"+String.valueOf(now.get(Calendar.DATE))+"T";
        }
        else
        {
            fileName+=String.valueOf(now.get(Calendar.DATE))+"T";
        }
        if(now.get(Calendar.HOUR_OF_DAY)<10)
        {
            fileName+="0"+now.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            fileName+=now.get(Calendar.HOUR_OF_DAY);
        }
        if(now.get(Calendar.MINUTE)<10)
        {
            fileName+="0"+now.get(Calendar.MINUTE);
        }
        else
        {
            fileName+=now.get(Calendar.MINUTE);
        }
        if(now.get(Calendar.SECOND)<10)
        {
            fileName+="0"+now.get(Calendar.SECOND)+"Z.csv";
        }
        else
        {
            fileName+=now.get(Calendar.SECOND)+"Z.csv";
        }
        Log.i("file","Created");
        return fileName;
    }

    private void restoreViewState(View contentView) {

        // The property is unboxed as a Byte, then widened to short. The result is
        // used as an index into Input_Type_TTx37, so it must lie within that array.
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        // This cast works only if POLLING_TYPE is always stored as a Short. Both onCreate(Bundle) and the
        // selection result store a short field, which is autoboxed to Short.
        pollingType = (Short) connection.deviceProperties.get("POLLING_TYPE");
        polling = false;

        //Retrieve list of resource strings from application resources.
        Resources res = getResources();

        //Reset Start Button Text
        Button startButton = (Button) contentView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        //Get a reference to the polling type indicator field.
        TextView pollingIndicator = (TextView) contentView.findViewById(R.id.Indicator_TextView);
        if (pollingType==0 && valueView!=null) {
            valueView.setText("");
        }

        //Get a reference to the input type indicator field.
        TextView typeIndicator = (TextView) contentView.findViewById(R.id.TestInputType);

        //Retrieve input type indicator strings from application resources and display ones corresponding to current device.
        labels = res.getStringArray(R.array.Input_Type_TTx37);
        typeIndicator.setText(labels[inputType]);

        labels = res.getStringArray(R.array.Polling_Type);

        //Update for current polling type.
        pollingIndicator.setText(labels[pollingType]);

        //Check for storage permission.
        hasStoragePermission = checkStoragePermission();

        //Automatically set recording if requested.
        if(recordRequested && hasStoragePermission)
        {
            // The recording choice made before the permission prompt is applied again once storage
            // access is available.
            recordCheckBox.setChecked(true);
        }
    }

    private boolean highlightOnTouch(View button, MotionEvent motionEvent) {

        final int action = motionEvent.getActionMasked();

        boolean clicked = false;

        // Define rectangle covering area of button view.
        Rect buttonArea = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());

        switch (action) {

            // Also triggered when an additional finger touches the screen.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:

                // Remove highlight once the touch leaves the button area.
                if (!buttonArea.contains((button.getLeft() + (int) motionEvent.getX()), (button.getTop() + (int) motionEvent.getY()))) {
                    button.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(0xFFFFFFFF);
                // Event coordinates are relative to the button. Adding its left and top edges
                // moves them into the parent coordinates used by buttonArea. Only a release inside
                // the button counts as a click.
                clicked = buttonArea.contains((button.getLeft() + (int) motionEvent.getX()), (button.getTop() + (int) motionEvent.getY()));
                break;

            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return clicked;
    }



    /** Rebuild the polling area to show the current polling type as text or graph.
     *
     * @param  contentView reference to UI element displaying the test configuration.
     */
    private void setupPollingViews(View contentView) {

        Resources res = getResources();

        //Assign layout for graphing.
        LinearLayout pollingArea = (LinearLayout) contentView.findViewById(R.id.GraphArea);

        //Identify Clear Button
        Button buttonClear = (Button) contentView.findViewById(R.id.Clear_Data);

        Button startButton = (Button) contentView.findViewById(R.id.Start_Polling);

        startButton.setText("START POLLING");

        // The area is emptied first so only one display, text or graph, is ever shown.
        pollingArea.removeAllViews();

        switch (pollingType) {

            case 0:
                //Load futura font.
                Typeface font = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

                //Current reading in text form.
                valueView = new ValueTextView(getActivity());

                valueView.setMaxLines(1);
                valueView.setTypeface(font);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");

                pollingArea.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);

                break;

            case 1:

                //Graph of readings.
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                graph.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);

                NumberFormat nfx = NumberFormat.getInstance();
                nfx.setMinimumFractionDigits(1);

                NumberFormat nfy = NumberFormat.getInstance();
                // Y labels always have exactly three integer and three fraction digits, so 5.2
                // reads "005.200" with the locale's separator.
                nfy.setMinimumIntegerDigits(3);
                nfy.setMaximumIntegerDigits(3);
                nfy.setMinimumFractionDigits(3);
                nfy.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nfx, nfy));
                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0);
                if(pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // This value comes from the polling period, for example 1000 ms gives 10.
                graph.getViewport().setMaxX((Double.parseDouble(pollFreqInput.getText().toString())/100));
                graph.getViewport().setScrollable(true);

                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                pollingArea.addView(graph);
                buttonClear.setAlpha(1.0f);
                buttonClear.setClickable(true);
                recordCheckBox.setAlpha(1.0f);
                recordCheckBox.setClickable(true);

                break;
        }
    }

    /**
     * Inflate the diagnostic center layout and set up its controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the configured Diagnostic Center Fragment view.
        View contentView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox= contentView.findViewById(R.id.record);
        shareButton = contentView.findViewById(R.id.shareButton);
        Button clearDataButton = contentView.findViewById(R.id.Clear_Data);
        pollFreqInput = contentView.findViewById(R.id.pollFreq);

        //init button states
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            restoreViewState(contentView);
        }
        setupPollingViews(contentView);

        //Setup range limited polling frequency input text field
        contentView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This runs on both gaining and losing focus, so the value is clamped and rounded
                // either way.
                if(pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq) {
                    pollFreqInput.setText(String.valueOf(maxPollFreq));
                }
                Long numInput = (long) Double.parseDouble(pollFreqInput.getText().toString());
                // Integer division truncates to a multiple of 100, for example 1250 becomes 1200.
                // Clamping comes first and both bounds are multiples of 100, so the result stays
                // within 100..60000, and 199 becomes 100.
                numInput = (numInput/100)*100;
                pollFreqInput.setText(numInput.toString());
            }
        });

        //Setup Share Button
        contentView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedButton) {

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                Uri data = Uri.fromFile(csvFile);
                if (Build.VERSION.SDK_INT > 23) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile));
                }else {
                    emailIntent.putExtra(Intent.EXTRA_STREAM,data);
                }
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });

        //Setup Record Button
        contentView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedButton) {

                hasStoragePermission = checkStoragePermission();


                if(recordCheckBox.isChecked())
                {
                    recordRequested=true;
                }
                else
                {
                    recordRequested=false;
                }

                //If storage permission is not already granted, update button state and prompt for permission.
                if(!hasStoragePermission)
                {
                    // The box stays unchecked until permission is granted. recordRequested keeps
                    // the wish so restoreViewState can check the box once permission exists.
                    recordCheckBox.setChecked(false);

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setTitle("This app needs storage access");
                    alertBuilder.setMessage("Storage permission is necessary to save the input data.");
                    alertBuilder.setPositiveButton(android.R.string.ok, null);
                    alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // This runs only when checkStoragePermission returned false, which can
                            // happen only on SDK 23 and later, matching the TargetApi annotation.
                            // The request is made after the explanation dialog is dismissed.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    alertBuilder.show();
                }

                //Restore polling view to reflect new elements.
                restoreViewState(getView());
            }
        });


        //Setup Polling Indicator Button
        contentView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (highlightOnTouch(view, motionEvent)) {

                    //Make sound on click.
                    view.performClick();

                    //Formulate spinner selection list intent.
                    Intent spinnerIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    //Pass the list of polling types to choose from.
                    spinnerIntent.putExtra("StringListId",R.array.Polling_Type);

                    //Pass currently selected spinner item value.
                    spinnerIntent.putExtra("SelectedItem",(int)pollingType);

                    //Set spinner list header.
                    spinnerIntent.putExtra("Header","Indicator Options");

                    //Launch custom spinner selection list
                    startActivityForResult(spinnerIntent, 6);

                    //Slide in the selection list.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // The listener always consumes the event, so the later MOVE and UP events keep
                // arriving here and drive highlightOnTouch.
                return true;
            }
        });

        //Setup Start Button
        Button startPollingButton = (Button) contentView.findViewById(R.id.Start_Polling);
        contentView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedButton) {

                //When starting just disable buttons until stop is hit
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                if (polling)
                {
                   //If polling
                    //Disable/Enable edit text and clear display
                    handler.removeCallbacks(pollTask);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);

                    //If record was checked then checkbox needs to be disabled, otherwise enable it.
                    if(recordCheckBox.isChecked())
                    {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else
                    {
                        recordCheckBox.setAlpha(1.0f);
                        recordCheckBox.setClickable(true);
                    }
                }
                else
                {
                   //If not polling
                    //Open file for writing
                    if(recordCheckBox.isClickable() && recordCheckBox.isChecked()) {

                        //Force screen to stay on while recording
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        clearDataButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String filename = buildCsvFileName();
                        Log.i("filename", filename);
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested=false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }
                    }
                    //Check to see if input falls inside min and max range
                    if(pollFreqInput.getText().toString().trim().isEmpty()) {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }
                    if(Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq) {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }
                    if(Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq) {
                        pollFreqInput.setText(String.valueOf(maxPollFreq));
                    }
                    //Format number to 100 rounding
                    Long numInput = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    numInput = (numInput/100)*100;
                    pollFreqInput.setText(numInput.toString());
                    //Format display
                    if(pollFreqInput.isEnabled()){
                        setupPollingViews(getView());
                    }
                    //Disable the edit text while polling
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    //Start polling
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    //Mark as polling
                    polling = true;
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        //Setup Clear Button
        contentView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedButton) {

                // An empty array removes all plotted points. The series itself is kept for the
                // next run.
                series.resetData(new com.jjoe64.graphview.series.DataPoint[0]); //Clear graph data.
                clearDataButton.setText("CLEAR DATA");

                //Save current data when requested
                if(recordCheckBox.isChecked())
                {
                    // The file is closed only if one is open, meaning the box is checked and
                    // locked. A checked box that is still clickable has no open writer.
                    if(!recordCheckBox.isClickable())
                    {
                        //Allow screen to turn off after recording
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        try {
                            //Close the csv file
                            csvWriter.close();
                            //Register it for public availability under external storage
                            MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });
                            Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                        }
                        //Re-enable record checkbox and share button
                        recordCheckBox.setAlpha(1.0f);
                        recordCheckBox.setClickable(true);
                        shareButton.setAlpha(1.0f);
                        shareButton.setClickable(true);
                        shareButton.setEnabled(true);
                    }
                }
                //Reset Polling gui
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                if(pollFreqInput.getText().toString().trim().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                handler.removeCallbacks(pollTask);
                polling = false;
                setupPollingViews(getView());
                // Starting one period below zero makes the first sample after a clear land at 0.0.
                // For example, with a 500 ms period, -0.5 plus 0.5 gives 0.0.
                elapsedSeconds=-Double.parseDouble(pollFreqInput.getText().toString())/1000;
            }
        });

        return contentView;
    }

    /** Handle result from spinner selection activity.
     *
     * @param  requestCode Request code, in this case {6 = polling type}.
     * @param  resultCode Success or failure indicator.
     * @param  data Intent carrying value selected from spinner popup.
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Allow the super class to handle any cases not designated here.
        super.onActivityResult(requestCode, resultCode, data);

        //Identify source of callback and process results.
        if (resultCode== Activity.RESULT_OK) {
            // Code 6 matches the request made when launching the polling type list.
            if (requestCode==6) {

                //Set selected polling type.
                pollingType = (short)data.getIntExtra("ReturnSelected",0);
                connection.deviceProperties.put("POLLING_TYPE", pollingType);

                restoreViewState(getView());
                //Make polling layout match polling type.
                setupPollingViews(getView());
            }
        }
    }

     /**
     * Called when the fragment is first created. Get the shared connection manager
     * and set up the graph data series.
     * 
     * @param  savedInstanceState Bundle with previously saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        
        //Get system wide reference to shared data.
        connection = (ConnectionManager) getActivity().getApplication();

        // Seeds the property so restoreViewState finds a Short even before any selection is made.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        //Initiate graph data series for display.
        series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    public boolean checkStoragePermission()
    {
        // Below SDK 23, storage permission is granted at install time, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Called once the hosting activity has been created.
     * 
     * @param  savedInstanceState Bundle with previously saved state, or null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // Hide keyboard that may appear with fragment.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    
    /**
     * Called to indicate whether the fragment is now visible to the user.
     * 
     * @param  isVisibleToUser True if this fragment's UI is currently visible to the
     *                         user, false if it is not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Update GUI if change of view while still running.
        if (isResumed() && (!isVisibleToUser)) {
            
            // Polling stops here but any open csv file stays open; it is closed by Clear or onPause().
            handler.removeCallbacks(pollTask);
            polling = false;
            
            //Ensure states and labels reflect latest settings.
            restoreViewState(getView());
        }
    }
    
    /**
     * Dynamic fragment callback for when fragment is visible to user and active.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupPollingViews(getView());

        // restoreViewState runs only once a device name is set.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            restoreViewState(getView());
        }
    }
    
    /**
     * When the fragment is no longer being displayed the system calls this
     * method. Remove callback to prevent any future invocation.
     */
    @Override
    public void onPause() {
        super.onPause();

        //Save data when recording if the app pauses for any reason.
        if(recordCheckBox.isChecked()&&!recordCheckBox.isClickable())
        {
            //Reset screen wake
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                //Close the csv file
                csvWriter.close();
                //Register it for public availability under external storage
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        //Shut down polling
        handler.removeCallbacks(pollTask);
        polling = false;
    }
}

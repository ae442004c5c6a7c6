/*
 * Runs a live input-diagnostics screen. Once the user starts polling, a runnable posted on a
 * handler reads a value from the shared sampler at an interval the user picks. It shows the value
 * either as a large text readout (polling type 0) or as a scrolling point graph (type 1). Input
 * type, temperature unit and polling type are read from the application's deviceProperties map,
 * and the fragment writes POLLING_TYPE back when the user picks an indicator option in a list
 * activity. In graph mode each sample can also be written to a CSV file on external storage; Clear
 * Data or onPause closes the file and passes it to the media scanner, and Clear Data also enables
 * sharing. Both treat a checked but unclickable record checkbox as the sign that a recording file
 * is open.
 */
package com.galtatec.calibration28;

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

/**
 * Polling stops wherever pollRunnable is removed from the handler and the polling flag is cleared:
 * the stop button, Clear Data, onPause and setUserVisibleHint.
 */
public class DiagnosticCenterFragment extends Fragment {

//-------------------------------- VARIABLES------------------------------------------------------|

    public DiagnosticCenterFragment(){

    }

    /**
     * Static, so every instance of this fragment reads from the same sampler; readValue is called
     * once per poll tick.
     */
    private static final ChannelConfigurator sampler = new ChannelConfigurator();
    private ConnectionManager connectionManager = null;
    private ValueTextView indicatorView;
    private String[] units;
    /**
     * A Handler built with no argument binds to the looper of the thread that constructs the
     * fragment, and pollRunnable runs there, which is why it can update views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_SPx33 string array; it is loaded from deviceProperties as a Byte
     * and widened to short.
     */
    private short inputType = 0;
    /**
     * 0 selects the text indicator and 1 selects the graph; the value is mirrored into
     * deviceProperties under POLLING_TYPE.
     */
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * Index into Poll_Units_SPx33, used for the unit suffix when the input type is 0 to 7.
     */
    private byte temperatureUnit = 1;
    /**
     * Created once in onCreate and added to every GraphView that setupPollingView builds, so
     * plotted points survive a rebuild; only Clear Data empties it.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> graphSeries;

    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private EditText pollFreqField;
    /**
     * X value of the next graph point, in seconds. Each graph tick adds the interval, and Clear
     * Data sets it to minus one interval so the first tick lands at 0. Example: at 500 ms it is
     * reset to -0.5, then plots at 0.0, 0.5, 1.0.
     */
    private double elapsedSeconds;
    /**
     * Poll interval bounds in milliseconds, enforced whenever the field is normalised.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;
    /**
     * Opened when polling starts with recording on; closed by Clear Data, onPause, or a failed
     * write in pollRunnable.
     */
    private FileWriter csvWriter;
    private File dataFile;
    private com.jjoe64.graphview.GraphView graph;

    private boolean hasStorageAccess = false;
    /**
     * Remembers that the user ticked Record, so refreshSettings can tick the box again once
     * storage permission has been granted.
     */
    private boolean recordRequested = false;


//-------------------------------- PUBLIC METHODS------------------------------------------------------|


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        final Button clearDataButton = (Button) view.findViewById(R.id.Clear_Data);
        pollFreqField = (EditText) view.findViewById(R.id.pollFreq);

        // Sharing stays disabled until a recording has been closed and saved by Clear Data.
        shareButton.setAlpha((float) 0.5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Settings are pulled from deviceProperties only once a device name is known; onResume
        // navigates up when it is missing.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshSettings(view);
        }
        setupPollingView(view);

        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Normalises the interval when focus changes: empty text becomes 100, and the
                // value is clamped to 100 through 60000. Example: "50" becomes 100 and "70000"
                // becomes 60000.
                if(pollFreqField.getText().toString().trim().isEmpty()){
                    pollFreqField.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqField.getText().toString()) < minPollFreq){
                    pollFreqField.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqField.getText().toString()) > maxPollFreq){
                    pollFreqField.setText(String.valueOf(maxPollFreq));
                }
                // Truncates any fraction, so "1234.9" becomes 1234 before rounding.
                Long value = Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()));

                // Integer division drops the remainder, rounding down to a multiple of 100: 1234 /
                // 100 = 12, then times 100 gives 1200.
                value = (value/100)*100;
                pollFreqField.setText(value.toString());

            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends the last recorded CSV file through any app that accepts a plain-text
                // stream.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType( "text/plain");
                Uri fileUri = Uri.fromFile(dataFile);
                // Above API 23 a FileProvider content URI is used, because file URIs handed to
                // other apps are rejected from API 24; older versions pass the raw file URI.
                if(Build.VERSION.SDK_INT>23) {
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", dataFile);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                }else{
                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }

                DiagnosticCenterFragment.this.startActivity(Intent.createChooser(emailIntent, "Send eMail.."));

            }
        });

        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Records the user's wish before checking permission, so the wish survives the box
                // being unticked below.
                hasStorageAccess = hasStoragePermission();
                if(recordCheckBox.isChecked()){
                    recordRequested = true;
                }else{  recordRequested = false;   }

                // Without permission the box is unticked, and dismissing the dialog triggers the
                // runtime permission request with request code 1.
                if(!hasStorageAccess){
                    recordCheckBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            DiagnosticCenterFragment.this.requestPermissions(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                        }
                    });
                    builder.show();
                }
                // refreshSettings re-reads permission and re-ticks the box if recording was
                // requested and access now exists.
                refreshSettings(getView());
            }
        });

        // Consumes every touch event (returns true) so this listener also receives ACTION_UP,
        // where highlightOnTouch decides whether the touch counts as a tap.
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    // performClick keeps the view's click handling and accessibility events
                    // working even though the touch is consumed here.
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int)pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 is the one onActivityResult handles to read back the chosen
                    // polling type.
                    DiagnosticCenterFragment.this.startActivityForResult(intent, 6);
                    DiagnosticCenterFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        final Button startPollingButton = (Button) view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Any start or stop press disables sharing again until the next save.
                shareButton.setAlpha((float) 0.5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // When stopping, a checked record box stays locked so the open file is kept until
                // Clear Data closes it; an unchecked box is unlocked.
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling = false;

                    indicatorView.setText("");
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha((float) 1.0);

                    if(recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha((float) 0.5);
                        recordCheckBox.setClickable(false);
                    }else{
                        recordCheckBox.setAlpha((float) 1.0);
                        recordCheckBox.setClickable(true);
                    }

                } else {
                    //CONFIGURE FOR POLLING, CHECK FOR LOG FILE AND CREATE IF NECESSARY
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()){
                        // Keeps the screen on for the whole recording; every path that ends
                        // recording clears this flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearDataButton.setText("SAVE & CLEAR");

                        Log.i("file", "Starting");
                        // The file goes into a "Galtatec" folder under the public external storage
                        // root; mkdir simply returns false when the folder already exists.
                        String filename = createFileName();
                        Log.i("filename",filename);
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();//Create a directory
                        dataFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();//Create a directory
                            // FileWriter creates the file or truncates an existing one. If this
                            // fails, recording is abandoned and the UI is reset, but polling still
                            // starts below.
                            csvWriter = new FileWriter(dataFile);

                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }
                    }

                    // Applies the same normalisation as the focus listener, because the field may
                    // not have lost focus before this press.
                    if(pollFreqField.getText().toString().trim().isEmpty()){
                        pollFreqField.setText(String.valueOf(minPollFreq));
                    }
                    if(Double.parseDouble(pollFreqField.getText().toString()) < minPollFreq){
                        pollFreqField.setText(String.valueOf(minPollFreq));
                    }
                    if(Double.parseDouble(pollFreqField.getText().toString()) > maxPollFreq){
                        pollFreqField.setText(String.valueOf(maxPollFreq));
                    }
                    Long value = Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()));

                    value = (value/100)*100;
                    pollFreqField.setText(value.toString());

                    // The field is enabled only when polling is idle, so the view is rebuilt on a
                    // fresh start and the graph's x-range is taken from the interval just
                    // normalised.
                    if(pollFreqField.isEnabled()){
                        setupPollingView(DiagnosticCenterFragment.this.getView());
                    }
                    pollFreqField.setEnabled(false);
                    pollFreqField.setAlpha((float) 0.5);
                    // The first tick runs one interval from now; pollRunnable then reschedules
                    // itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;

                    // Locks the record box while polling so recording cannot be toggled mid-run;
                    // this also marks an open file for Clear Data and onPause.
                    recordCheckBox.setAlpha((float) 0.5);
                    recordCheckBox.setClickable(false);

                }
            }
        });

        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Empties the shared series, closes any open recording, stops polling and rebuilds
                // the view.
                graphSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");

                if (recordCheckBox.isChecked()) {
                    // Checked and unclickable means the box was locked when polling started, which
                    // is when a recording file is opened.
                    if (!recordCheckBox.isClickable()){
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            csvWriter.close();
                            // Hands the closed file to the media scanner so it is indexed and
                            // visible to other apps; the callback only logs.
                            MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                    new String[]{dataFile.toString()},
                                    null, new MediaScannerConnection.OnScanCompletedListener() {

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });

                            Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.",
                                    Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        recordCheckBox.setAlpha((float) 1.0);
                        recordCheckBox.setClickable(true);

                        // Enables sharing because dataFile now refers to a completed recording.
                        shareButton.setAlpha((float) 1.0);
                        shareButton.setClickable(true);
                        shareButton.setEnabled(true);
                    }
                }

                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha((float) 1.0);
                if(pollFreqField.getText().toString().trim().isEmpty()){
                    pollFreqField.setText(String.valueOf(minPollFreq));
                }

                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupPollingView(getView());
                // Sets the start one interval before zero so the first graph tick lands at 0.
                // Example: "200" gives -0.2, and the first tick adds 0.2.
                elapsedSeconds = -Double.parseDouble(pollFreqField.getText().toString()) / 1000;
            }
        });
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only request 6 is handled, and only when the list activity returns RESULT_OK.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 6:
                    pollingType = (short)resultIntent.getIntExtra("ReturnSelected",0);
                    // pollingType is a short, so it is boxed as a Short, which matches the (Short)
                    // cast in refreshSettings.
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

                    refreshSettings(DiagnosticCenterFragment.this.getView());
                    setupPollingView(DiagnosticCenterFragment.this.getView());

                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        connectionManager = (ConnectionManager)getActivity().getApplication();
        // Seeds POLLING_TYPE before onCreateView can call refreshSettings, which unboxes it
        // without a null check.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        // Built once per fragment instance and shared by every GraphView created later.
        graphSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }


    /**
     * Builds the name as the device name, an underscore, then UTC year, month, day, "T", hour,
     * minute, second, "Z.csv", with each component after the year zero-padded to two digits; a
     * fixed fallback name is used when DEVICE_NAME is absent.
     */
    private String createFileName(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String fileName;
        String deviceName=connectionManager.deviceProperties.get("DEVICE_NAME")!=null?
                connectionManager.deviceProperties.get("DEVICE_NAME").toString():"SP333";
        // Keeps only ASCII letters and digits, so "AB-12" becomes "AB12".
        deviceName=deviceName.replaceAll("[^A-Za-z0-9]","");
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        fileName =deviceName+ "_" +String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added; a month index of 2 becomes "03".
        if(cal.get(Calendar.MONTH)+1 < 10){
            fileName = fileName + "0" +String.valueOf(cal.get(Calendar.MONTH)+1);
        }else{
            fileName = fileName + String.valueOf(cal.get(Calendar.MONTH)+1);}
        if(cal.get(Calendar.DAY_OF_MONTH) < 10){
            fileName = fileName + "0" +String.valueOf(cal.get(Calendar.DAY_OF_MONTH));}
        else{ fileName = fileName + String.valueOf(cal.get(Calendar.DAY_OF_MONTH));}
        fileName = fileName + "T";
        if(cal.get(Calendar.HOUR_OF_DAY) < 10){
            fileName = fileName  + "0" + cal.get(Calendar.HOUR_OF_DAY);}
        else{ fileName = fileName + cal.get(Calendar.HOUR_OF_DAY);}
        if(cal.get(Calendar.MINUTE) < 10){
            fileName = fileName + "0" + cal.get(Calendar.MINUTE);}
        else{fileName = fileName + cal.get(Calendar.MINUTE);}
        if(cal.get(Calendar.SECOND) < 10){
            fileName = fileName + "0" + cal.get(Calendar.SECOND) + "Z.csv"; }
        else{ fileName = fileName + cal.get(Calendar.SECOND) + "Z.csv"; }

        Log.i("file", "Created");
        return fileName;
    }

    /**
     * The short-circuit also guards the call, because Activity.checkSelfPermission exists only
     * from API 23.
     */
    public boolean hasStoragePermission() {
        // Runtime permissions exist only from API 23.
        return (Build.VERSION.SDK_INT < 23) || (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard open for this fragment's window when the activity is created.
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is hidden, any pending poll is cancelled and the settings are
        // redrawn with polling off.
        if(!isResumed() || isVisibleToUser) {
        } else {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshSettings(getView());

        }
    }
    @Override
    public void onResume() {
        super.onResume();

        //To Re-Draw the graph
        setupPollingView(getView());

        // With no device name the settings casts in refreshSettings have nothing to read, so the
        // user is sent up to the parent activity instead.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }else{
            refreshSettings(this.getView());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closes an open recording the same way Clear Data does, but leaves the record box locked
        // and sharing disabled.
        if(recordCheckBox.isChecked()){
            if (!recordCheckBox.isClickable()){

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    csvWriter.close();
                    MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                            new String[]{dataFile.toString()},
                            null, new MediaScannerConnection.OnScanCompletedListener() {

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
        }

        // Always stops the tick chain so nothing posts to the handler while paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

//-------------------------------- PRIVATE METHODS------------------------------------------------------|

    private void refreshSettings(final View view) {

        // INPUT_TYPE and TEMPERATURE_UNIT must be stored as Byte and POLLING_TYPE as Short; any
        // other boxed type throws ClassCastException.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        temperatureUnit = (Byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");

        // Resets only the flag and the button label; callers that must stop ticking remove
        // pollRunnable themselves, as setUserVisibleHint does.
        polling = false;
        Resources res = getResources();
        ((Button) view.findViewById(R.id.Start_Polling)).setText("START POLLING");
        if(pollingType == 0 && indicatorView != null) {
            indicatorView.setText("");
        }
        // units is reused as a scratch array: first the input-type labels, then the polling-type
        // labels, each indexed by the matching setting.
        units = res.getStringArray(R.array.Input_Type_SPx33);
        ((TextView)view.findViewById(R.id.TestInputType)).setText(units[inputType]);

        units = res.getStringArray(R.array.Polling_Type);
        ((TextView)view.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        hasStorageAccess = hasStoragePermission();

        // Re-ticks the box after permission is granted, provided the user's request still stands.
        if (recordRequested && hasStorageAccess)
        {
            recordCheckBox.setChecked(true);
        }

    }

    /**
     * Returns true only for an up event whose position lies inside the view's bounds. The rect is
     * in parent coordinates while getX and getY are relative to the view, so the view's left and
     * top are added. Example: left 20, width 100, getX 50 gives 70, inside [20, 120).
     */
    private boolean highlightOnTouch(View view, MotionEvent motionEvent) {
        boolean rc = false;
        int highlightColor = Color.rgb(51, 204, 255);
        int backgroundColor = Color.WHITE;
        int action = motionEvent.getActionMasked();
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(highlightColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(backgroundColor);
                rc = rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY());
                break;
            // Dragging outside clears the highlight; moving back inside does not restore it.
            case MotionEvent.ACTION_MOVE:
                if(!rect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int)motionEvent.getY())) {
                    view.setBackgroundColor(backgroundColor);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(backgroundColor);
                break;
            case MotionEvent.ACTION_OUTSIDE:
            default:
                break;
        }
        return rc;
    }

    /**
     * Clears the graph area and builds either the text readout or the graph for the current
     * pollingType; any other value leaves the area empty.
     */
    private void setupPollingView(final View view) {
        Resources res = this.getResources();
        LinearLayout graphArea = (LinearLayout)view.findViewById(R.id.GraphArea);
        Button clearData = (Button)view.findViewById(R.id.Clear_Data);
        Button startPolling = (Button)view.findViewById(R.id.Start_Polling);
        startPolling.setText("START POLLING");

        graphArea.removeAllViews();

        switch(pollingType) {
            case 0:
                // Type 0 replaces indicatorView each time, so pollRunnable always writes to the
                // view currently shown.
                final Typeface futuraBold = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                indicatorView = new ValueTextView(getActivity());
                indicatorView.setMaxLines(1);
                indicatorView.setTypeface(futuraBold);

                //Set Value color, size, alignment, and background
                indicatorView.setTextColor(Color.parseColor("#56AACF"));
                indicatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                indicatorView.setGravity(Gravity.CENTER_HORIZONTAL);
                indicatorView.setBackgroundColor(Color.WHITE);
                indicatorView.setText("");
                //Add value to Layout
                graphArea.addView(indicatorView);

                // The text readout keeps the interval field editable.
                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha((float) 1.0);

                break;

            case 1:
                // A new GraphView is built on each call, but it receives the same graphSeries, so
                // earlier points reappear.
                graph = new com.jjoe64.graphview.GraphView(getActivity());

                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME")+" Polling Graph");
                graph.getViewport().setBackgroundColor(0);
                NumberFormat timeFormat = NumberFormat.getInstance();
                timeFormat.setMinimumFractionDigits(1);

                // Y labels use exactly three integer and three fraction digits, so 1.5 reads
                // "001.500".
                NumberFormat voltageFormat = NumberFormat.getInstance();
                voltageFormat.setMinimumIntegerDigits(3);
                voltageFormat.setMaximumIntegerDigits(3);
                voltageFormat.setMinimumFractionDigits(3);
                voltageFormat.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(timeFormat, voltageFormat));

                graph.addSeries(graphSeries);

                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                if(pollFreqField.getText().toString().trim().isEmpty()){
                    pollFreqField.setText(String.valueOf(minPollFreq));
                }
                // The visible x-window is the interval in ms divided by 100, measured in seconds,
                // which is ten intervals wide. Example: 500 ms gives maxX 5.0 with a point every
                // 0.5 s.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString())/100);

                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);

                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graph);

                clearData.setAlpha((float) 1.0);
                clearData.setClickable(true);

                // Unlocks recording for the graph mode; the start button locks it again once
                // polling begins.
                recordCheckBox.setAlpha((float) 1.0);
                recordCheckBox.setClickable(true);
        }

    }

    /**
     * Each run reads one sample, displays or records it, then reposts itself, so the chain
     * continues until pollRunnable is removed from the handler.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            final float value = sampler.readValue();
            switch(pollingType) {

                case 0:
                    // Input types 0 to 7 take the unit at temperatureUnit, types 8 and 9 take unit
                    // index 2, and any other type leaves the text unchanged.
                    units = getResources().getStringArray(R.array.Poll_Units_SPx33);
                    // The readout uses the device locale with two decimals; the CSV below uses
                    // Locale.US so the decimal mark is always "." and cannot be confused with the
                    // comma separator.
                    String formatted = String.format(Locale.getDefault(), "%.2f", value);

                    byte type = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");

                    switch(type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            indicatorView.setText(formatted + units[temperatureUnit]);
                            break;
                        case 8:
                            indicatorView.setText(formatted + units[2]);
                            break;
                        case 9:
                            indicatorView.setText(formatted + units[2]);
                            break;
                    }
                    indicatorView.refresh();
                    break;
                case 1:

                    // The interval is added before appending, so points are spaced by the field's
                    // current value in seconds.
                    elapsedSeconds += Double.parseDouble(pollFreqField.getText().toString()) / 1000;
                    // true scrolls the view to the newest point, and 5000 caps the series,
                    // dropping the oldest points beyond that.
                    graphSeries.appendData(
                            new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value),
                            true,
                            5000
                    );

                    if(recordCheckBox.isChecked()){

                        try {
                            // Writes one row per tick, for example "12.5,3.14159", with time to
                            // one decimal and the value in its default float text.
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // A failed write ends recording: the box is unticked, the screen-on
                            // flag is cleared and the writer is closed, while polling continues.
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

                // Case 1 falls through to here, which only breaks.
                default:
                    break;
            }
            // The delay is re-read from the field on every tick; the field is disabled while
            // polling, so it stays fixed during a run.
            handler.postDelayed(this, Long.parseLong(pollFreqField.getText().toString()));
        }
    };


}

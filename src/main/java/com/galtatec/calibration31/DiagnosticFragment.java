/*
 * Polls one float from a shared SignalConfig on a Handler timer and shows it either as a large
 * text readout or as points on a scrolling GraphView, optionally writing graph samples to a CSV
 * file on external storage. The input type and the display type are read from and written to the
 * application-wide ConnectionManager's deviceProperties map, and the list chooser started with
 * request code 6 writes the chosen display type back there. The start button schedules
 * mPollRunnable, which reposts itself every interval taken from the poll-frequency field, while
 * Clear, onPause and becoming hidden remove it. A CSV file is opened when polling starts with the
 * record box checked and still clickable, and closed, media-scanned and offered for sharing by
 * Clear or onPause. Throughout, a record box that is checked but not clickable marks a recording
 * whose writer is still open.
 */
package com.galtatec.calibration31;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.DefaultLabelFormatter;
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

public class DiagnosticFragment extends Fragment{

    /**
     * Static, so every instance of this fragment reads from the same source on each tick.
     */
    private final static SignalConfig dataSource = new SignalConfig();

    private GraphView graph;
    private PointsGraphSeries<DataPoint> series;
    /**
     * X coordinate of the next graph point and first CSV column, in seconds; each tick adds
     * interval/1000 before appending.
     */
    private double elapsedSeconds;

    private ConnectionManager connectionManager = null;          //global contains connection info
    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so the poll runnable
     * runs on that thread and may update views directly.
     */
    private final Handler mHandler = new Handler();              //interact with the UI thread
    private ValueTextView mIndicatorTextView;    //reports values as text
    private CheckBox mRecordCheckBox;
    private ImageButton btnShare;

    /**
     * mInputType indexes the input-type string array; mPollingType selects the display, 0 for the
     * text indicator and 1 for the graph, and indexes the Polling_Type array.
     */
    private short mInputType = 0, mPollingType = 0;             //input and polling types
    private boolean mPolling = false;                           //indicates if polling is currently active
    /**
     * Poll interval limits in milliseconds, applied whenever the field is normalized.
     */
    private int mMinPollFreq = 100;
    private int mMaxPollFreq = 60000;
    /**
     * recordRequested keeps the user's record choice across the permission prompt so loadSettings
     * can re-check the box once access is granted.
     */
    private boolean hasStoragePermission = false, recordRequested = false;
    /**
     * Open from a recording start until Clear or onPause closes it.
     */
    private FileWriter fileWriter;
    private File file;

    private String[] mUnits;

    private EditText editTextPollFreq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager)getActivity().getApplication();
        // mPollingType is a short, so the default is boxed as a Short, which the (short) cast in
        // loadSettings can unbox before any chooser result exists.
        connectionManager.deviceProperties.put("POLLING_TYPE", mPollingType); //default values

        // Created once per fragment so collected points survive view rebuilds; setupPollDisplay
        // attaches this same series to each new GraphView.
        series = new PointsGraphSeries<DataPoint>(new DataPoint[] {});

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        mRecordCheckBox =(CheckBox)rootView.findViewById(R.id.record);
        btnShare = (ImageButton)rootView.findViewById(R.id.shareButton);
        Button btnClearData = (Button)rootView.findViewById(R.id.Clear_Data);
        editTextPollFreq = ((EditText) rootView.findViewById(R.id.pollFreq));


        // Share stays disabled until Clear closes a finished recording.
        btnShare.setAlpha(0.5f);
        btnShare.setClickable(false);
        btnShare.setEnabled(false);

        // Without a device name the settings are not loaded here; onResume navigates up in that
        // case.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            loadSettings(rootView);                             //initialize settings
        setupPollDisplay(rootView);                             //setup the indicator type

        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Normalizes the interval whenever focus changes: non-numeric text becomes the
                // minimum, then it is clamped to 100..60000 and truncated to a multiple of 100,
                // e.g. "1234.7" gives 1200, "50" gives 100, "abc" gives 100.
                try { Double.parseDouble(editTextPollFreq.getText().toString()); } catch (NumberFormatException e) { editTextPollFreq.setText(String.valueOf(mMinPollFreq)); }
                if (Double.parseDouble(editTextPollFreq.getText().toString()) < mMinPollFreq)
                    editTextPollFreq.setText(String.valueOf(mMinPollFreq));
                if (Double.parseDouble(editTextPollFreq.getText().toString()) > mMaxPollFreq)
                    editTextPollFreq.setText(String.valueOf(mMaxPollFreq));
                Long interval = Long.valueOf((long) Double.parseDouble(editTextPollFreq.getText().toString()));
                int resolution = 100;
                // Integer division rounds down to the 100 ms resolution before multiplying back.
                interval = (interval/resolution)*resolution;
                editTextPollFreq.setText(interval.toString());
            }
        });

        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                Uri uri = Uri.fromFile(file);

                if(Build.VERSION.SDK_INT > 23) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", file));
                } else {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });

        //listen for the record checkbox
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Only the request is recorded here; without permission the box is unchecked and the
            // dialog's dismissal starts the runtime request with code 1.
            hasStoragePermission = hasStoragePermission();
            if(mRecordCheckBox.isChecked())
            {
                recordRequested = true;
            }
            else
            {
                recordRequested = false;
            }

            if (!hasStoragePermission) {

                mRecordCheckBox.setChecked(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs storage access");
                builder.setMessage("Storage permission is necessary to save the input data.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onDismiss(DialogInterface dialog) {
                            // The dialog only appears when hasStoragePermission is false, which
                            // can only happen on API 23 or later, so this request runs only there.
                            requestPermissions(new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();

                }
            // Re-checks the box when the record was requested and permission is now held;
            // loadSettings also resets the polling flag and the button label.
            loadSettings(getView());
            }
        });

        //Listener for the button that selects the indicator type
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // onIndicatorTouch is true only when the finger lifts inside the button; the
                // chooser then opens with the current type selected and returns through
                // onActivityResult with request code 6.
                if (onIndicatorTouch(v, event)) {
                    //Not sure why we need to do this
                    v.performClick();
                    //open a select box to choose the polling type
                    Intent i = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    i.putExtra("StringListId", R.array.Polling_Type);
                    i.putExtra("SelectedItem", (int) mPollingType);
                    i.putExtra("Header", "Indicator Options");
                    startActivityForResult(i, 6);

                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Consuming every event keeps the whole gesture coming to onIndicatorTouch so its
                // highlight tracking sees the move, up and cancel events.
                return true;
            }
        });

        final Button startButton = (Button) rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any start or stop hides share; only Clear or onPause closes the file, and only
                // Clear enables share again.
                btnShare.setAlpha(0.5f);
                btnShare.setClickable(false);
                btnShare.setEnabled(false);

                // Stopping removes the pending tick but leaves any recording file open; a checked
                // box stays locked so a later Clear can close the file, while an unchecked one is
                // unlocked.
                if(mPolling){
                    mHandler.removeCallbacks(mPollRunnable);
                    startButton.setText("START POLLING");
                    mPolling = false;
                    mIndicatorTextView.setText("");
                    editTextPollFreq.setEnabled(true);
                    editTextPollFreq.setAlpha(1f);

                    if(mRecordCheckBox.isChecked()){
                    mRecordCheckBox.setAlpha(0.5f);
                    mRecordCheckBox.setClickable(false);
                    }else{
                        mRecordCheckBox.setAlpha(1f);
                        mRecordCheckBox.setClickable(true);

                    }
                }
                else{

                    // A new file is opened only if the box is still clickable; a box already
                    // locked by an unfinished recording lets a restart keep appending to the same
                    // writer.
                    if(mRecordCheckBox.isClickable()) {
                        if (mRecordCheckBox.isChecked()) {

                            // The screen is kept on while recording; Clear, onPause and the
                            // failure paths clear this flag.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            btnClearData.setText("SAVE & CLEAR");

                            //create the file
                            Log.i("file", "Starting");

                            String filename = createFileName(); ;
                            Log.i("filename", filename);

                            // mkdir's result is ignored, so an existing directory is fine; if the
                            // file cannot be created, FileWriter throws and the catch below undoes
                            // the record state.
                            final File dir = Environment.getExternalStoragePublicDirectory("Corvane");
                            dir.mkdir();
                            file = new File(Environment.getExternalStoragePublicDirectory("Corvane"),
                                    filename);

                            try {
                                Environment.getExternalStoragePublicDirectory("Corvane").mkdir();
                                fileWriter = new FileWriter(file);

                                Log.i("file", "started");

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Undoes the recording setup so the runnable writes nothing and
                                // later close paths skip this session.
                                recordRequested = false;
                                mRecordCheckBox.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                btnClearData.setText("CLEAR DATA");
                            }
                        }
                    }

                    // Repeats the focus-listener normalization because the field may still hold
                    // focus with unchecked text when start is pressed.
                    try { Double.parseDouble(editTextPollFreq.getText().toString()); } catch (NumberFormatException e) { editTextPollFreq.setText(String.valueOf(mMinPollFreq)); }
                    if(Double.parseDouble(editTextPollFreq.getText().toString()) < mMinPollFreq)
                        editTextPollFreq.setText(String.valueOf(mMinPollFreq));
                    if(Double.parseDouble(editTextPollFreq.getText().toString()) > mMaxPollFreq)
                        editTextPollFreq.setText(String.valueOf(mMaxPollFreq));
                    Long interval = Long.valueOf((long) Double.parseDouble(editTextPollFreq.getText().toString()));
                    int resolution = 100;
                    interval = (interval/resolution)*resolution;
                    editTextPollFreq.setText(interval.toString());

                    if(editTextPollFreq.isEnabled()) {
                        // Rebuilding the display applies the normalized interval to the graph's
                        // visible x range.
                        setupPollDisplay(getView());
                    }
                    editTextPollFreq.setEnabled(false);
                    editTextPollFreq.setAlpha(.5f);

                    // The first tick runs one interval after start, not at once.
                    mHandler.postDelayed(mPollRunnable,
                            Long.parseLong(editTextPollFreq.getText().toString()));
                    startButton.setText("STOP POLLING");
                    mPolling = true;
                    mRecordCheckBox.setAlpha(.5f);
                    mRecordCheckBox.setClickable(false);
                }
            }
        });

        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field would make the parse at the end of this handler throw, so it gets
                // the minimum first.
                if (editTextPollFreq.getText().toString().isEmpty()) {
                    editTextPollFreq.setText(String.valueOf(mMinPollFreq));
                }
                series.resetData(new DataPoint[] {

                });
                btnClearData.setText("CLEAR DATA");

                // Checked and locked means a recording is open: close it, media-scan it so other
                // apps can see it, unlock the box and enable share.
                if(mRecordCheckBox.isChecked() && !mRecordCheckBox.isClickable()){

                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        fileWriter.close();

                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{

                                        file.toString()}, null,

                                new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);

                                    }
                                });

                        Toast.makeText(getView().getContext(),
                                "Data Saved. Touch share to send.",
                                Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mRecordCheckBox.setAlpha(1f);
                    mRecordCheckBox.setClickable(true);
                    btnShare.setAlpha(1f);
                    btnShare.setClickable(true);
                    btnShare.setEnabled(true);

                }

                editTextPollFreq.setEnabled(true);
                editTextPollFreq.setAlpha(1f);
                // Clear also stops polling; setupPollDisplay then resets the start button label.
                mHandler.removeCallbacks(mPollRunnable);
                mPolling = false;
                setupPollDisplay(getView());
                // Starts one interval below zero so the next tick lands at 0.0, e.g. 500 ms gives
                // -0.5, then 0.0, 0.5, 1.0.
                elapsedSeconds = -Double.parseDouble(editTextPollFreq.getText().toString())/1000;

            }
        });

        return rootView;
    }

    private String createFileName(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String filename;
        // Used only when the map has no DEVICE_NAME entry.
        String deviceName = "SP338";

        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null){
            deviceName = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
        }

        // Strips everything except ASCII letters and digits so the name is usable in a file name,
        // e.g. "Unit-7 A" becomes "Unit7A".
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]","");

        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        // Produces "<name>_YYYYMMDDTHHMMSSZ.csv", padding one-digit fields with a leading zero,
        // for example month 3 becomes "03". The fields come from a UTC Calendar.
        filename = deviceName + "_" +  String.valueOf(cal.get(Calendar.YEAR));

        // Calendar.MONTH is zero-based, hence the +1 before padding.
        if( (cal.get(Calendar.MONTH)+1) < 10){
            filename = filename + "0" + String.valueOf(cal.get(Calendar.MONTH)+1);
        }
        else {
            filename = filename + String.valueOf(cal.get(Calendar.MONTH)+1);
        }
        if( (cal.get(Calendar.DAY_OF_MONTH)) < 10){
            filename = filename + "0" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        }
        else {
            filename = filename + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        }

        if( (cal.get(Calendar.HOUR_OF_DAY) ) < 10){
            filename = filename + "0" + (cal.get(Calendar.HOUR_OF_DAY));
        }
        else {
            filename = filename + (cal.get(Calendar.HOUR_OF_DAY));
        }

        if( (cal.get(Calendar.MINUTE)) < 10){
            filename = filename + "0" + (cal.get(Calendar.MINUTE));
        }
        else {
            filename = filename + (cal.get(Calendar.MINUTE));
        }

        if( (cal.get(Calendar.SECOND)) < 10){
            filename = filename + "0" + (cal.get(Calendar.SECOND)) + "Z.csv";
        }
        else {
            filename = filename + (cal.get(Calendar.SECOND)) + "Z.csv";
        }
        Log.i("file", "Created");

        return filename;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 6 is the indicator chooser; data is only read when the result is OK.
        if (resultCode == getActivity().RESULT_OK && requestCode == 6) {

            // The returned list index becomes the new display type, stored both here and in the
            // shared map so loadSettings reads it back.
            mPollingType = (short) data.getIntExtra("ReturnSelected", 0);
            connectionManager.deviceProperties.put("POLLING_TYPE",
                    mPollingType);
            loadSettings(getView());
            setupPollDisplay(getView());
        }
    }

    public boolean hasStoragePermission() {
        // Below API 23 storage permission is granted at install time, so the check is skipped
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission
                (Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void loadSettings(View rootView){
        // The (byte) cast requires INPUT_TYPE to be stored as a Byte; both types are then used as
        // array indexes and must be in range.
        mInputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        mPollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        // Only the flag and label are reset here; setUserVisibleHint removes the pending tick
        // itself before calling this.
        mPolling = false;

        Resources res = getResources();

        Button pollButton = (Button)rootView.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");

        // The readout is cleared only in indicator mode and only once it has been created.
        if(mPollingType == 0 && mIndicatorTextView != null)
            mIndicatorTextView.setText("");

        // mUnits is reused for several string arrays; this lookup only fills the input-type label.
        mUnits = res.getStringArray(R.array.Input_Type_TTx38);
        ((TextView)rootView.findViewById(R.id.TestInputType)).setText(mUnits[mInputType]);

        mUnits = res.getStringArray(R.array.Polling_Type);
        ((TextView)rootView.findViewById(R.id.Indicator_TextView)).setText(mUnits[mPollingType]);

        hasStoragePermission = hasStoragePermission();
        // Restores a record request that was waiting on the permission prompt.
        if(recordRequested && hasStoragePermission)
            mRecordCheckBox.setChecked(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so focus on the interval field does not open it on entry.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the fragment is resumed getView may be null, so hiding is only handled once
        // resumed; when hidden, polling stops and the controls reset.
        if (isResumed()) {
            if (!isVisibleToUser) {

                mHandler.removeCallbacks(mPollRunnable);
                mPolling = false;
                loadSettings(getView());

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The display is rebuilt before the device check; settings load only when a device name is
        // known, otherwise the screen navigates up.
        setupPollDisplay(getView());

        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            loadSettings(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Same close as Clear, with a shorter toast; the box stays locked and share stays
        // disabled.
        if(mRecordCheckBox.isChecked() && !mRecordCheckBox.isClickable()){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                fileWriter.close();

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{
                                file.toString()}, null,

                        new MediaScannerConnection.OnScanCompletedListener() {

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

        // Polling never continues in the background; returning requires pressing start again.
        mHandler.removeCallbacks(mPollRunnable);
        mPolling = false;

    }

    private boolean onIndicatorTouch(View v, MotionEvent event)
    {
        boolean released = false;
        int action = event.getActionMasked();
        // r is in the parent's coordinates while event x and y are view-local, so the code adds
        // left and top before testing, e.g. left 20, width 100 and x 50 give 70, inside 20..120.
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight while pressed; every other action below restores white.
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                released = (r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int)
                        event.getY()));
                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding off the button removes the highlight; sliding back on does not restore
                // it.
                if(!r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return released;

    }
    /**
     * Replaces whatever is in the graph area: type 0 builds a new text readout, type 1 a new
     * GraphView over the shared series, and any other value leaves the area empty.
     */
    private void setupPollDisplay(View rootView){
        Resources res = getResources();

        LinearLayout graphArea = (LinearLayout)rootView.findViewById(R.id.GraphArea);
        Button pollButton = (Button)rootView.findViewById(R.id.Start_Polling);
        Button btnClearData = (Button)rootView.findViewById(R.id.Clear_Data);
        pollButton.setText("START POLLING");
        graphArea.removeAllViews();

        switch(mPollingType) {
            //indicator
            case 0:
                Typeface type = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                mIndicatorTextView = new ValueTextView(getActivity());
                mIndicatorTextView.setMaxLines(1);
                mIndicatorTextView.setTypeface(type);
                mIndicatorTextView.setTextColor(Color.parseColor("#56AACF"));
                mIndicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                mIndicatorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                mIndicatorTextView.setBackgroundColor(0xFFFFFFFF);
                mIndicatorTextView.setText("");
                graphArea.addView(mIndicatorTextView);
                editTextPollFreq.setEnabled(true);
                editTextPollFreq.setAlpha(1f);
                break;

            //graph
            case 1:
                graph = new GraphView(getActivity());
                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);

                // nf formats x labels with at least one fraction digit; mf formats y labels with
                // exactly three integer and three fraction digits, e.g. 1.5 shows as "001.500",
                // using the default locale's separators.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);

                NumberFormat mf = NumberFormat.getInstance();
                mf.setMinimumIntegerDigits(3);
                mf.setMaximumIntegerDigits(3);
                mf.setMinimumFractionDigits(3);
                mf.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf, mf));


                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                if (editTextPollFreq.getText().toString().isEmpty()) {
                    editTextPollFreq.setText(String.valueOf(mMinPollFreq));
                }
                // The window spans interval/100 seconds, which is ten ticks of interval/1000 each,
                // e.g. 500 ms shows 0 to 5.0 seconds.
                graph.getViewport().setMaxX(Double.parseDouble(editTextPollFreq.getText().toString())/100);


                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(graph);

                // Clear and the record box are enabled here only in graph mode; indicator mode
                // leaves their state unchanged.
                btnClearData.setAlpha(1f);
                btnClearData.setClickable(true);
                mRecordCheckBox.setAlpha(1f);
                mRecordCheckBox.setClickable(true);

                break;

        }

    }
    /**
     * Reads a new value and updates the indicator or the graph
     */
    private final Runnable mPollRunnable = new Runnable() {

        @Override
        public void run() {
           // One tick: read a value, show it in the current mode, then always repost using the
           // field's value, which stays fixed while polling because the field is disabled.
           float floatValue = dataSource.readValue();

            switch (mPollingType) {
                //indicator
                case 0:
                    Resources res = getResources();
                    // Only the first entry of this units array is appended to the readout.
                    mUnits = res.getStringArray(
                            R.array.Poll_Units_TTx37);

                    String value = String.format(Locale.getDefault(), "%.2f",
                                    floatValue);
                        mIndicatorTextView.setText(value + mUnits[0]);

                    mIndicatorTextView.refresh();
                    break;

                //graph
                case 1:

                    // Adds one interval in seconds, e.g. 100 ms adds 0.1.
                    elapsedSeconds+=Double.parseDouble(editTextPollFreq.getText().toString())/1000 ;// 100ms == 0.1seconds
                    // Scrolls to the newest point and keeps at most 5000 points in the series.
                    series.appendData(new DataPoint(elapsedSeconds, floatValue), true, 5000);


                    // Rows are written only in graph mode and only while the box is checked, as
                    // "seconds,value", e.g. "1.5,23.4"; Locale.US keeps a period decimal so the
                    // comma stays the only separator.
                    if(mRecordCheckBox.isChecked()) {
                        try {
                            fileWriter.write(String.format(Locale.US, "%.1f",
                                    elapsedSeconds) + "," +
                                    String.valueOf(floatValue) + "\n");
                            Log.i("data","written");

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            // Unchecking the box stops later writes and makes Clear and onPause
                            // skip closing this writer again.
                            mRecordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                fileWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }

                    break;
            }
            // Reposts even after a write failure; only removeCallbacks stops the loop.
            mHandler.postDelayed(this, Long.parseLong(
                    editTextPollFreq.getText().toString()));
        }
    };



}

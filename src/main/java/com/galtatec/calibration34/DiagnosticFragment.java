/*
 * Polls a measurement from a shared DeviceConfig on a Handler loop and shows each reading either
 * as one large formatted value with units or as a point on a scrolling time graph. In graph mode
 * it can also append each point to a CSV file in the public external storage folder "Galtatec".
 * Settings live in the deviceProperties map on the ConnectionManager application object:
 * refreshLabels reads them, and onActivityResult writes the indicator mode picked in
 * ActivityCustomList. onCreate must run before onCreateView, because view setup reads connection
 * and dataSeries. The start and clear buttons, onPause and setUserVisibleHint share the polling
 * flag and the handler's pending pollTask. A record checkbox that is checked but not clickable
 * marks an open csvWriter, which Clear and onPause close before enabling share.
 */
package com.galtatec.calibration34;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class DiagnosticFragment extends Fragment {
    private ConnectionManager connection = null;
    /**
     * Static, so every instance of this fragment reads from the same sampler; pollTask calls
     * readMeasurement once per tick in both display modes.
     */
    private static final DeviceConfig sampler = new DeviceConfig();
    /**
     * Created without a looper, so it posts to the looper of the thread that constructs the
     * fragment, and pollTask runs there alongside the view code it touches.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_TTx35_D string array, refreshed from deviceProperties in
     * refreshLabels.
     */
    private short inputType = 0;
    /**
     * 0 shows the latest value as text and 1 plots value against time; setupGraphArea and pollTask
     * both switch on it.
     */
    private short pollingType = 0;
    /**
     * Index into the Poll_Units_TTx3x array, used as the unit suffix for input types 0 to 5.
     */
    private short temperatureUnit = 0;
    private boolean polling = false;
    private String[] units;
    private GraphView graphView;
    private EditText pollFreqInput;
    /**
     * Bounds in milliseconds for the polling interval, applied by the focus listener and again on
     * start.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    /**
     * Graph x coordinate in seconds, advanced by one interval before each point is plotted.
     */
    private double elapsedTime;
    private boolean storageGranted = false;
    /**
     * Remembers that the user ticked the box, so refreshLabels can tick it again once storage
     * permission is granted.
     */
    private boolean recordRequested = false;
    private CheckBox recordCheck;

    /**
     * Created once in onCreate and attached to every new GraphView, so points survive rebuilding
     * the graph area until Clear resets it.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> dataSeries;
    /**
     * Kept after the writer closes so that the share button can send the last saved recording.
     */
    private File csvFile;

    /**
     * Task to read the input every polling interval. And displays the
     * reading in the desired format with the desired units.
     */
    private final Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            float currentReading;            // Reads the input value
            // Taken before the mode switch, so the device is read on every tick even when the mode
            // has no display branch.
            currentReading = sampler.readMeasurement();
            // Switch to allow multiple different polling modes.
            switch (pollingType) {
                case 0: // Value poll
                    Resources res = getResources();
                    // The shared units field is reloaded here on each tick because refreshLabels
                    // reuses it for other string arrays.
                    units = res.getStringArray(R.array.Poll_Units_TTx3x);
                    // Two decimals in the device locale, e.g. a reading of 21.456 becomes "21.46",
                    // or "21,46" under a comma-decimal locale.
                    String value = String.format(Locale.getDefault(), "%.2f", currentReading);

                    // Check unit type and print proper value and units
                     switch ((short)(connection.deviceProperties.get("INPUT_TYPE"))) {
                         // Input types 0 to 5 get the temperature unit chosen by temperatureUnit
                         // and types 6 and 7 get the ohms suffix; any other type leaves the
                         // previous text in place.
                         case 0:
                         case 1:
                         case 2:
                         case 3:
                         case 4:
                         case 5:
                             valueView.setText(value+units[temperatureUnit]); // Sets the reading text.
                             break;
                         case 6:
                         case 7:
                             valueView.setText(value+res.getString(R.string.Unit_Ohms));
                             break;
                         default:
                             break;
                     }

                    valueView.refresh();
                    break;
                case 1: // Graph poll
                    // Each tick adds the poll interval in seconds.
                    elapsedTime = elapsedTime + Double.parseDouble(pollFreqInput.getText().toString())/1000;
                    // With a 250 ms interval and elapsedTime starting at 0, points land at x =
                    // 0.25, 0.5, 0.75 and so on. The view scrolls to the newest point, and the
                    // series keeps at most 5000 points, dropping the oldest.
                    dataSeries.appendData(new DataPoint(elapsedTime, currentReading), true, 5000);
                       // Write only while the box is checked; the failure branch unchecks it so
                       // that later ticks skip the file.
                       if(recordCheck.isChecked()) {

                           try {
                               // The time is written with one decimal in Locale.US so that the CSV
                               // decimal point never turns into a comma, e.g. "1.5,21.456". No
                               // header row is written.
                               csvWriter.write(String.format(Locale.US, "%.1f", elapsedTime)+","+String.valueOf(currentReading)+"\n");
                               Log.i("data","written");
                           } catch (IOException e) {
                               e.printStackTrace();
                               Log.i("write","failed");
                               // Cancelling the recording unchecks the box, so neither Clear nor
                               // onPause tries to close this writer a second time.
                               recordRequested = false;
                               recordCheck.setChecked(false);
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
            }     // Do the Polling task every given interval
            // The delay is re-read from the input on every tick, so the text must parse as a whole
            // number. The start handler rewrites it as a multiple of 100 before the first tick is
            // posted.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };
    /**
     * Enabled only after Clear or onPause has closed a recording.
     */
    private ImageButton shareButton;
    /**
     * Open from a recording start until Clear, onPause or a failed write closes it.
     */
    private FileWriter csvWriter;
    /**
     * Replaced by a new instance each time setupGraphArea builds value mode.
     */
    private ValueTextView valueView;

    @Override
    public View onCreateView(   LayoutInflater inflater,      ViewGroup container,   Bundle savedInstanceState) {
        final View inflatedView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheck  = (CheckBox) inflatedView.findViewById(R.id.record);
        shareButton  = (ImageButton) inflatedView.findViewById(R.id.shareButton);
        final Button clearButton = (Button) inflatedView.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) inflatedView.findViewById(R.id.pollFreq);
        // Share starts disabled because no recording has been saved yet in this view.
        shareButton.setAlpha(0.5f); shareButton.setClickable(false); shareButton.setEnabled(false);

        // Labels need the device properties; when DEVICE_NAME is absent, onResume navigates away
        // instead.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(inflatedView);
        }
        setupGraphArea(inflatedView);

        // Clamp the polling interval to its limits and round it down to a multiple of 100 ms
inflatedView.findViewById(R.id.pollFreq).setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. Examples: empty or "50" becomes "100",
                // "70000" becomes "60000", and "1234.9" truncates to 1234 and then rounds down to
                // "1200".
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if(  Double.parseDouble(pollFreqInput.getText().toString())<minPollMs){
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if(     Double.parseDouble(pollFreqInput.getText().toString())>maxPollMs){
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }

                Long ms = (long) Double.parseDouble(pollFreqInput.getText().toString()) ;
                // Integer division truncates, so 1299 / 100 * 100 gives 1200.
                ms = ((ms / 100) * 100);
                pollFreqInput.setText(ms.toString());
            }
        });

        // Share the recorded file
        inflatedView.findViewById(R.id.shareButton).setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // Plain file URI, used only on API levels up to M.
                        Uri uri = Uri.fromFile(csvFile);

                        // Newer versions need a content URI from the file provider
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            // From API 24, a file URI handed to another app is rejected, so a
                            // content URI is issued through the FileProvider registered under this
                            // authority.
                            Uri fileUri = FileProvider.getUriForFile(getActivity(),"com.galtatec.file.provider",csvFile);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
                    }
                });

        inflatedView.findViewById(R.id.record).setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Checked on every click because the user can grant or revoke storage
                        // permission between clicks.
                        storageGranted  = hasStoragePermission();
                        // The wish to record is kept even when permission is missing, so the box
                        // can be re-ticked after the grant.
                        if ( (recordCheck.isChecked()) ){
                         recordRequested = true;}
                        else {
                            recordRequested = false;
                        }
                        // The box is unticked at once, and the system permission request only
                        // appears after the explanation dialog is dismissed, using request code 1.
                        if(!storageGranted){
                            recordCheck.setChecked(false);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("This app needs storage access");
                            alertDialog.setMessage("Storage permission is necessary to save the input data.");
                            alertDialog.setPositiveButton(android.R.string.ok, null);
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override public void onDismiss(DialogInterface dialog) {
                                    // hasStoragePermission returns false only from API M upward,
                                    // so this call is reached only where requestPermissions
                                    // exists.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);

                                }
                            });
                            alertDialog.show();
                        }
                        // Refreshes the labels and re-ticks the box if recording was requested and
                        // permission is now present. It also sets polling to false and resets the
                        // start button text.
                        refreshLabels(getView());
                    }
                });
        inflatedView.findViewById(R.id.Indicator_Button).setOnTouchListener(     // Highlight the button while being pressed
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // handleTapHighlight is true only when the finger lifts inside the view.
                        // The chooser opens with the current mode selected, and its result arrives
                        // in onActivityResult under request code 6.
                        if (handleTapHighlight(v, event)){
                            v.performClick();

                            // Polling Indicator button
                            Intent activityChangeIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            activityChangeIntent.putExtra("StringListId", R.array.Polling_Type);
                            activityChangeIntent.putExtra("SelectedItem", (int) pollingType);
                            activityChangeIntent.putExtra("Header", "Indicator Options");
                            startActivityForResult(activityChangeIntent, 6);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        return true;
                    }
                });

        final Button startButton = (Button) inflatedView.findViewById(R.id.Start_Polling);
        inflatedView.findViewById(R.id.Start_Polling).setOnClickListener(       // Start Button on click
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                   // Share stays disabled on every start or stop until Clear or onPause() has closed a
                   // recording.
                   shareButton.setAlpha(0.5f);shareButton.setClickable(false);shareButton.setEnabled(false);
                        if (polling) {      // Stop the polling
                            // Removes the pending tick so the loop ends; run() only reschedules
                            // itself while a tick is still delivered.
                            handler.removeCallbacks(pollTask);
                            startButton.setText("START POLLING");
                            polling = false;
                            valueView.setText("");                      // Clear text

                            pollFreqInput.setEnabled(true);  pollFreqInput.setAlpha(1f);

                            // While stopped, a checked box stays locked; "checked and not
                            // clickable" is the one sign that csvWriter holds an open recording,
                            // and both Clear and onPause() close the file only in that state.
                            if (recordCheck.isChecked()){ recordCheck.setAlpha(.5f);recordCheck.setClickable(false);
                            } else {
                                recordCheck.setAlpha(1f); recordCheck.setClickable(true);
                            }

                        } else {        // Start the Polling

                            // A box that is checked but not clickable is still locked around the
                            // writer from an earlier start, so a restart after Stop keeps writing
                            // to the same file. Only an unlocked, checked box opens a new one.
                            if( (recordCheck.isClickable()) && (recordCheck.isChecked())     ){
                                // Keeps the display awake so recording is not interrupted while
                                // the screen would otherwise time out.
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearButton.setText("SAVE & CLEAR");
                                Log.i("file","Starting");
                                // The name carries the current UTC time to the second, so each new
                                // recording gets its own file.
                                String filename = buildFileName();
                                Log.i("filename",filename);
                                File path = Environment.getExternalStoragePublicDirectory(
                                        "Galtatec");
                                // The boolean result of mkdir is ignored; an existing folder
                                // returns false and is simply reused.
                                path.mkdir();
                                csvFile = new File(Environment
                                        .getExternalStoragePublicDirectory("Galtatec"), filename);

                                 try {
                                        path = Environment.getExternalStoragePublicDirectory(
                                            "Galtatec");path.mkdir();
                                    // FileWriter creates or overwrites the file. On failure the
                                    // recording is called off and polling runs without it.
                                    csvWriter = new FileWriter(csvFile);
                                    Log.i("file","started");
                                }  catch (IOException e) {
                                    e.printStackTrace();
                                    recordCheck.setChecked(false);
                                    recordRequested = false;
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    clearButton.setText("CLEAR DATA");
                                }


                          }

                            //Data checks
                            if (pollFreqInput.getText().toString().isEmpty()) {
                                pollFreqInput.setText(String.valueOf(minPollMs));
                            }
                            // The same clamp and rounding as the focus listener, repeated because
                            // the text can change without a focus change before Start is pressed.
                            if(  Double.parseDouble(pollFreqInput.getText().toString())<minPollMs){
                                pollFreqInput.setText(String.valueOf(minPollMs));
                            }
                            if(     Double.parseDouble(pollFreqInput.getText().toString())>maxPollMs){
                                pollFreqInput.setText(String.valueOf(maxPollMs));
                            }

                            Long ms = (long) Double.parseDouble(pollFreqInput.getText().toString()) ;
                            ms = ((ms / 100) * 100);
                            pollFreqInput.setText(ms.toString());


                            // Rebuilding the area makes a fresh GraphView around the same
                            // dataSeries, so existing points stay; it is skipped while the input
                            // is still disabled from an earlier start.
                            if(pollFreqInput.isEnabled()) {

                                setupGraphArea(getView());
                            }
                            // The input is locked while polling because run() re-reads the
                            // interval on every tick.
                            pollFreqInput.setEnabled(false);pollFreqInput.setAlpha(0.5f);
                            handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString())); // Start the task after one interval
                            startButton.setText("STOP POLLING");
                            polling = true;
                            // Locking the box while polling gives the checked-and-not-clickable
                            // state that Clear and onPause use to find an open recording.
                            recordCheck.setAlpha(.5f);recordCheck.setClickable(false);
                        }
                    }
                });
        inflatedView.findViewById(R.id.Clear_Data).setOnClickListener(         // Clear button on click
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    // Empties the series shared by every GraphView this fragment builds.
                    dataSeries.resetData(new DataPoint[0]);                 // Sets data series to empty array.
                        clearButton.setText("CLEAR DATA");

                        if( (recordCheck.isChecked()) && ( !recordCheck.isClickable())  ){
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            try {
                                // Closing flushes buffered rows. The media scan then lists the
                                // file for other apps, and the share button is enabled below.
                                csvWriter.close();

                                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                        new String[]{csvFile.toString()}, null,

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

                            // The box stays checked but becomes clickable, so the next start opens
                            // a new, newly named file.
                            recordCheck.setAlpha(1f);recordCheck.setClickable(true);
                            shareButton.setAlpha(1f); shareButton.setClickable(true); shareButton.setEnabled(true);
                        }

                        pollFreqInput.setEnabled(true);pollFreqInput.setAlpha(1f);            // Enable frequency input so that the frequency can be changed
                        // Clear also ends polling, so the start button must be pressed again;
                        // setupGraphArea below resets its text.
                        handler.removeCallbacks(pollTask);      //  Stop the polling until start button hit again
                        polling = false;          // Polling status is now false
                        setupGraphArea(getView());
                        // The next point is plotted one interval later, at 0.0.
                        elapsedTime = -Double.parseDouble(pollFreqInput.getText().toString())/1000;
                    }
                });

        return inflatedView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {      // Get the returned values from the list view and set them to appropriate properties


            // The choice is written into deviceProperties before refreshLabels runs, because
            // refreshLabels reads POLLING_TYPE back from the map and would otherwise restore the
            // old mode.
            if (requestCode == 6) { // Polling Type
                pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("POLLING_TYPE", pollingType);
                refreshLabels(getView());
                // Rebuilds the area for the new mode, switching between the value text and the
                // graph.
                setupGraphArea(getView());

            }
        }
    }


    /**
     * This updates the text on the various GUI items of this fragment.
     * Updates the start button text, the test input type text and the indicator text.
     */
    private void refreshLabels(View inflatedView) {
        // These casts expect INPUT_TYPE, TEMPERATURE_UNIT and POLLING_TYPE to be present in the
        // map. The values are used below as array indexes, so each must lie within its string
        // array.
        inputType = (short) (connection.deviceProperties.get("INPUT_TYPE"));
        temperatureUnit = (short) (connection.deviceProperties.get("TEMPERATURE_UNIT"));
        pollingType = (short) (connection.deviceProperties.get("POLLING_TYPE"));
        // Only the flag is reset here; callers that also stop the loop remove pollTask themselves.
        polling = false;
        Resources res = getResources();

        Button button = (Button) inflatedView.findViewById(R.id.Start_Polling);
        button.setText("START POLLING");
        // Value mode only, since valueView is created only when setupGraphArea builds value mode.
        if (pollingType == 0 && valueView!=null) {
            valueView.setText("");
        }

        // Test input type text
        units = res.getStringArray(R.array.Input_Type_TTx35_D);
        TextView textview = (TextView) inflatedView.findViewById(R.id.TestInputType);
        textview.setText(units[inputType]);

        // Polling Type Indicator text
        units = res.getStringArray(R.array.Polling_Type);
        textview = (TextView) inflatedView.findViewById(R.id.Indicator_TextView);
        textview.setText(units[pollingType]);
        // Re-ticks the box when the user asked to record and permission is now granted, for
        // example after the permission request returns and the fragment resumes.
        storageGranted = hasStoragePermission();
        if(recordRequested && storageGranted){
            recordCheck.setChecked(true);
        }
    }

    /**
     * Handles the user clicking a part of the screen to bring up another sub-menu.
     * Changes the background to give user feedback.
     *
     * @param v     View under user's finger.
     * @param event The user touch event.
     * @return True if user performed click event, false if user aborted click.
     */
    private boolean handleTapHighlight(View v, MotionEvent event) {
        boolean returnResult = false;
        final int action = event.getActionMasked();
        int viewLeft = v.getLeft();
        int viewTop = v.getTop();
        // The rectangle is in parent coordinates, while event.getX and getY are relative to the
        // view, so the view's left and top are added before testing. For a view spanning top 200
        // to bottom 300, a touch at y = 50 maps to 250 and counts as inside.
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());   // The rectangle area of the view.
        switch (action) {
            case MotionEvent.ACTION_DOWN:      // User Press
                v.setBackgroundColor(0xFF33CCFF); // Blue
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging off the view removes the highlight, but the click still counts only if
                // the finger lifts inside.
                if (!r.contains(viewLeft + ((int) event.getX()), viewTop + ((int) event.getY()))) { // If the user's finger moved off this view.
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                // A lift of a secondary finger is treated like a full lift and can trigger the
                // click.
                returnResult = (r.contains(viewLeft + ((int) event.getX()), viewTop + ((int) event.getY())));
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                returnResult = (r.contains(viewLeft + ((int) event.getX()), viewTop + ((int) event.getY())));
                break;
            case MotionEvent.ACTION_CANCEL: // Aborted action
                v.setBackgroundColor(Color.WHITE);
                break;
        }
        return returnResult;
    }


    /**
     * Generates the graph object for graphing the input and time. Sets up the properties of
     * the graph based on the user's desired polling rate and adds a data series for holding the
     * input vs. time data.
     */
    private void setupGraphArea(View inflatedView) {

        Resources res = getResources();
        LinearLayout graphArea = (LinearLayout) inflatedView.findViewById(R.id.GraphArea);
        final Button clearButton = (Button) inflatedView.findViewById(R.id.Clear_Data);
        final Button startButton = (Button) inflatedView.findViewById(R.id.Start_Polling);
        // Rebuilding the area always leaves the start button reading START POLLING, whatever the
        // polling flag holds.
        startButton.setText("START POLLING");
        // Ensures a number exists, because graph mode divides the interval below.
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollMs));
        }
        // Drops the previous value view or graph before adding the view for the current mode.
        graphArea.removeAllViews();
         switch (pollingType) {
             case 0: // Value poll
                 Typeface tFont = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                 valueView = new ValueTextView(getActivity());
                 valueView.setMaxLines(1);
                 valueView.setTypeface(tFont);
                 valueView.setTextColor(Color.parseColor("#56AACF"));
                 valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                 valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                 valueView.setBackgroundColor(Color.WHITE);
                 valueView.setText("");
                 graphArea.addView(valueView);
                 // Value mode unlocks the interval input.
                 pollFreqInput.setEnabled(true); pollFreqInput.setAlpha(1f);
                 break;
             case 1: // Graph poll
                 // Makes a new graph view object
                 graphView = new GraphView(getActivity());
                 if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                     graphView.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                 } else {
                     graphView.setTitle("TT235 Polling Graph");
                 }

                 // Zero is a fully transparent colour, so the layout behind the viewport shows
                 // through.
                 graphView.getViewport().setBackgroundColor(0);
                 NumberFormat numberFormatX = NumberFormat.getInstance();
                 // X labels show at least one decimal, e.g. 2 seconds is shown as 2.0.
                 numberFormatX.setMinimumFractionDigits(1);

                 NumberFormat numberFormatY = NumberFormat.getInstance();
                 // Y labels show at least three integer and exactly three fraction digits, e.g.
                 // 21.5 is shown as 021.500.
                 numberFormatY.setMinimumIntegerDigits(3);
                 numberFormatY.setMinimumFractionDigits(3);
                 numberFormatY.setMaximumFractionDigits(3);
                 graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormatX, numberFormatY));

                 graphView.addSeries(dataSeries);        // Adds a data series to the graph
                 graphView.getViewport().setXAxisBoundsManual(true);
                 graphView.getViewport().setMinX(0.0);
                 // The visible span is ten intervals in seconds: at 500 ms, 500 / 100 gives 5.0 s,
                 // which holds ten points.
                 graphView.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                 // Scrolling and pinch zoom let the user inspect points outside the fixed
                 // ten-interval window.
                 graphView.getViewport().setScrollable(true);
                 graphView.getViewport().setScalable(true);
                 graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                 graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                 graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                 graphArea.addView(graphView);

                 clearButton.setAlpha(1f);                    // Clear button will be visible now
                 clearButton.setClickable(true);                     // Clear button will now be clickable
                 // Graph mode unlocks the record box, so a stale locked state is reset whenever
                 // this mode is rebuilt.
                 recordCheck.setAlpha(1f);recordCheck.setClickable(true);
                 break;
             default:
                 break;
         }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object must be a ConnectionManager; its deviceProperties map is the
        // settings store shared with the rest of the app.
        connection = (ConnectionManager) (getActivity().getApplication());
        // Writes the field's initial value 0, so each new fragment starts in value mode.
        connection.deviceProperties.put("POLLING_TYPE", pollingType); // Set polling type in device properties
        // An empty series that lives as long as the fragment and is re-attached to each new
        // GraphView.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<DataPoint>(new DataPoint[0]);
    }


    private String buildFileName() {
        String fileName;
        // UTC time keeps the stamp independent of the device time zone, matching the trailing "Z".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String devicename =connection.deviceProperties.get("DEVICE_NAME") != null? (connection.deviceProperties.get("DEVICE_NAME")).toString() :"TT235";
        // Strips every character other than ASCII letters and digits so the device name is usable
        // in a file name, e.g. "TT-235 #1" becomes "TT2351".
        devicename = devicename.replaceAll("[^A-Za-z0-9]","");
        Log.i("device",String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        fileName = devicename;
        // The result has the form name_YYYYMMDDTHHMMSSZ.csv, with each field below zero-padded to
        // two digits.
        fileName = fileName + "_" + String.valueOf(c.get(Calendar.YEAR)); //year
        // Calendar.MONTH counts from 0, hence the +1 before padding.
        if(c.get(Calendar.MONTH) + 1 < 10 ) {
            fileName = fileName + "0" + String.valueOf(c.get(Calendar.MONTH) + 1); //month
        } else {
            fileName = fileName + String.valueOf(c.get(Calendar.MONTH) + 1); //month
        }

        if(c.get(Calendar.DATE) < 10) {
            fileName = fileName + "0" + String.valueOf(c.get(Calendar.DATE))+"T"; //date
        } else {
            fileName = fileName + String.valueOf(c.get(Calendar.DATE))+"T"; //date
        }
        if(c.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName = fileName + "0" + c.get(Calendar.HOUR_OF_DAY); //hour
        } else {
            fileName = fileName + c.get(Calendar.HOUR_OF_DAY); //hour
        }
        if(c.get(Calendar.MINUTE) < 10) {
            fileName = fileName + "0" + c.get(Calendar.MINUTE); //minute
        } else {
            fileName = fileName + c.get(Calendar.MINUTE); //minute
        }

        if(c.get(Calendar.SECOND) < 10) {
            fileName = fileName + "0" + c.get(Calendar.SECOND) + "Z.csv"; //second
        } else {
            fileName = fileName + c.get(Calendar.SECOND)+"Z.csv"; //second
        }
Log.i("file","Created");
        return fileName;


    }
    @SuppressLint("NewApi")
    public boolean hasStoragePermission() {
        // Below API M, storage permission is granted at install time, so only newer versions check
        // at runtime.
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    // Hide the keyboard when the fragment is loaded.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so it must run after onCreateView has returned the view.
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    // Used to check if fragment is active in front
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only while resumed, when the view exists. Swiping the page out of sight stops
        // polling, but an open recording stays locked until Clear or onPause.
        if (isResumed()) {
            if (!isVisibleToUser) {                     // If fragment is invisible
                handler.removeCallbacks(pollTask);  // Stop polling
                polling = false;
                refreshLabels(getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built before the device check so the area matches the current mode even when the
        // fragment is about to leave.
        setupGraphArea(getView());
        // Update the GUI if the device has been disconnected, otherwise update all label texts
        if ( connection.deviceProperties.get("DEVICE_NAME") == null){
            // With no DEVICE_NAME, the device is treated as disconnected and the user is sent back
            // to the parent screen.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshLabels(getView());
        }}

    @Override
    public void onPause() {
        super.onPause();
        // Same open-recording test as Clear: pausing ends the recording, saves it and enables
        // sharing on return.
        if( (recordCheck.isChecked()) && ( !recordCheck.isClickable())  ){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                csvWriter.close();
                // Tell the media scanner about the new file so that it is
                // immediately available to the user.

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{csvFile.toString()}, null,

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
        // Stops the loop so no ticks run, and the sampler is not read, while the fragment is
        // paused.
        handler.removeCallbacks(pollTask);  // Stop Polling
        polling = false;
    }
}

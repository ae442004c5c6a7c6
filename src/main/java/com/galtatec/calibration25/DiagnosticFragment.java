/*
 * Polls a value from a shared sampler on a Handler timer and shows it either as formatted text
 * with a unit suffix or as points on a scrolling graph, depending on pollingType. In graph mode it
 * can also append each point to a CSV file in public external storage and later offer that file
 * for sharing. Device settings come from the connection.deviceProperties map (DEVICE_NAME,
 * INPUT_TYPE, POLLING_TYPE), which applySettings reads and onActivityResult updates. The Start
 * button posts pollTask, which reposts itself after each tick; Stop, Clear, onPause and becoming
 * invisible remove it. A record checkbox that is checked but not clickable marks a recording whose
 * FileWriter is open and still needs to be closed by Clear or onPause.
 */
package com.galtatec.calibration25;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
 * This fragment polls the device at a user selectable polling rate
 * and displays the value as text or on a graph
 */
public class DiagnosticFragment extends android.support.v4.app.Fragment 
{
    /**
     * Static, so every instance of this fragment shares one sampler; pollTask calls readValue on
     * it once per tick.
     */
    private final static  ScaleConverter sampler= new ScaleConverter();

    // Declared Variables
    private ConnectionManager connection = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and pollTask runs there and may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Reused for three different string arrays (poll units, input types, polling types), so only
     * the array from the most recent assignment is valid.
     */
    private String[] units;
    private EditText pollFreqInput;
    private com.jjoe64.graphview.GraphView graph;
    /**
     * Assigned only when setupGraphArea builds the text layout, so it can be null before that;
     * applySettings checks for null before clearing it.
     */
    private ValueTextView valueView;
    /**
     * X coordinate of the next graph point, advanced by one interval in seconds before each point
     * is added. Clear sets it to minus one interval so the first point after a clear lands at 0;
     * before any clear the first point lands at one interval.
     */
    private double elapsedSeconds;
    private short inputType = 0; 	//Type of Input to be tested
    /**
     * Local copy of POLLING_TYPE; it selects both the layout built by setupGraphArea and the
     * branch taken in pollTask.
     */
    private short pollingType = 0;  //0 = Text Format, 1 = Graph Format
    private boolean polling = false;  //Currently polling?
    /**
     * Created once in onCreate and re-added to each new GraphView, so points survive graph
     * rebuilds until Clear resets the series.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    /**
     * Opened by Start when recording is requested, written by pollTask, and closed by Clear,
     * onPause or a failed write.
     */
    private FileWriter fileWriter;
    /**
     * Keeps pointing at the last recorded file after it is closed, which is what the share button
     * sends.
     */
    private File dataFile;
    private ImageButton shareButton;
    /**
     * Bounds, in milliseconds, that the poll-interval field is clamped to before polling starts.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user asked to record even while the checkbox is forced off for lack of
     * permission; applySettings re-checks the box once permission is present.
     */
    private boolean recordRequested = false;
    private CheckBox recordCheckBox;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Cancelled or failed results leave the current indicator mode unchanged.
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
	            // Request code 6 matches the indicator-options list launched from the Indicator
	            // button.
	            case 6:
	    			pollingType = (short)intent.getIntExtra("ReturnSelected", 0);
	    			// The map is updated before applySettings because applySettings reads
	    			// pollingType back from the map and would otherwise restore the old value.
	    			connection.deviceProperties.put("POLLING_TYPE", pollingType);
	    			applySettings(getView());
	    			// Rebuilds the display area so the newly chosen text or graph view replaces
	    			// the old one.
	    			setupGraphArea(getView());
	    			break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Grab Global access and initialize
        connection = (ConnectionManager) getActivity().getApplication();


        // Seeds POLLING_TYPE with this instance's starting value of 0 (text), so later reads in
        // applySettings find an entry.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Below API 23, storage permission is granted at install time, so true is returned; from 23 on
     * it reflects the runtime grant, and false covers both denied and not yet asked.
     */
    public boolean checkStoragePermission()
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            return true;
        }
        else if (getActivity().checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) rootView.findViewById(R.id.record);
        shareButton = (ImageButton)rootView.findViewById(R.id.shareButton);
        final Button clearButton = (Button)rootView.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText)rootView.findViewById(R.id.pollFreq);

        // Disable share button
        shareButton.setAlpha((float)0.5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // applySettings is skipped without a device name; onResume then navigates up instead of
        // showing settings.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
        {
            applySettings(rootView);
        }
        setupGraphArea(rootView);

        // Runs on both gaining and losing focus and normalizes the interval the same way the Start
        // button does.
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Limit max and min poll frequencies
                if (pollFreqInput.getText().toString().trim().isEmpty())
                {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // Values are clamped to [minPollFreq, maxPollFreq]; for example 40 becomes 100 and
                // 90000 becomes 60000.
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollFreq)
                {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }

                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollFreq)
                {
                    pollFreqInput.setText(String.valueOf(maxPollFreq));
                }

                // Poll frequency must be a multiple of 100ms
                Long pollFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                // Integer division truncates, so 1250 becomes 12 and then 1200, and 1234.7 (first
                // cut to 1234 by the long cast) also ends at 1200.
                pollFreq /= 100;
                pollFreq *= 100;
                pollFreqInput.setText((pollFreq).toString());
            }
        });

        // Share Button
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri fileUri = Uri.fromFile(dataFile);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) //If greater than API 23
                {
                    fileUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", dataFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
                else
                {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }

                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        // Record Checkbox
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hasStoragePermission = checkStoragePermission();

                // Mirrors the user's intent before the permission check, so a tap made without
                // permission is still remembered.
                if (recordCheckBox.isChecked())
                {
                    recordRequested = true;
                }
                else
                {
                    recordRequested = false;
                }

                if (!hasStoragePermission)
                {
                    // The box is forced off until permission exists, which keeps a recording from
                    // being opened on Start.
                    recordCheckBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    // The runtime request is made only after the explanation dialog is dismissed,
                    // using request code 1.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        // This branch is reached only when checkStoragePermission returned false,
                        // which happens only on API 23 and above, where requestPermissions exists.
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Request permission
                            requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                // Re-applies settings, which checks the box again if recording was requested and
                // permission is now granted.
                applySettings(getView());
            }
        });

        // Pattern for use in touch events
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// handleButtonTouch returns true only for a release inside the button, so a drag
				// that ends outside opens nothing.
				if (handleButtonTouch(v, event)) 
				{
					v.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Polling_Type);
					intent.putExtra("SelectedItem", (int)pollingType);
					intent.putExtra("Header", "Indicator Options");
    				// Request code 6 routes the chosen option back to onActivityResult.
    				startActivityForResult(intent, 6);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				// Every event is consumed, so the highlight logic in handleButtonTouch sees the
				// whole gesture.
				return true;
			}
        });

        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Invalidate share button
                shareButton.setAlpha((float)0.5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                if(polling)
                {
                    // Removing the pending callback stops the self-reposting chain of pollTask.
                    handler.removeCallbacks(pollTask);
                    startButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha((float)1);

                    // A checked box stays locked after Stop because its file is still open; only
                    // Clear or onPause closes it and unlocks the box.
                    if (recordCheckBox.isChecked())
                    {
                        recordCheckBox.setAlpha((float)0.5);
                        recordCheckBox.setClickable(false);
                    }
                    else
                    {
                        recordCheckBox.setAlpha((float)1);
                        recordCheckBox.setClickable(true);
                    }
                }
                else
                {
                    // Open a new data file if recording is requested
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked())
                    {
                        // Keeps the screen awake for the whole recording; Clear, onPause or a
                        // failure clears the flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");

                        // Generate the file name
                        String fileName = createFileName();

                        Log.i("filename", fileName);
                        // The file goes into the public "Galtatec" directory, named by
                        // createFileName.
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        dataFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName);

                        try
                        {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            // FileWriter creates the file or truncates an existing one with the
                            // same name.
                            fileWriter = new FileWriter(dataFile);
                            Log.i("file", "started");
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure, recording is abandoned but polling still starts, so data
                            // is only shown, not saved.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }

                    // Limit max and min poll frequencies
                    if (pollFreqInput.getText().toString().trim().isEmpty())
                    {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }
                    // Repeats the focus-listener normalization because Start can be pressed while
                    // the field still has focus and unvalidated text.
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollFreq)
                    {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }

                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollFreq)
                    {
                        pollFreqInput.setText(String.valueOf(maxPollFreq));
                    }

                    // Poll frequency must be a multiple of 100ms
                    Long pollFreq = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    pollFreq /= 100;
                    pollFreq *= 100;
                    pollFreqInput.setText((pollFreq).toString());

                    // Rebuilding resets the graph's visible range to the new interval; it is
                    // skipped when the field was left disabled, so the existing view is kept.
                    if(pollFreqInput.isEnabled())
                    {
                    	setupGraphArea(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha((float)0.5);
                    // The first tick comes one interval after Start; parseLong succeeds because
                    // the text was just rewritten as an integer.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;

                    // The checkbox is locked during polling so recording cannot be toggled while
                    // pollTask is writing.
                    recordCheckBox.setAlpha((float)0.5);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Clears all points, but the same series object stays attached to the graph.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");

                // Only a recording that was actually opened (checked and locked) is closed and
                // saved here.
                if (recordCheckBox.isChecked() && !(recordCheckBox.isClickable()))
                {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Save the file
                    try
                    {
                        fileWriter.close();

                        // Scanning registers the new file with the media store so other apps and
                        // USB hosts can see it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] {dataFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener()
                                {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri)
                                    {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                        });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }


                    recordCheckBox.setAlpha((float)1);
                    recordCheckBox.setClickable(true);

                    // Validate share button
                    shareButton.setAlpha((float)1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                // Polling can be restarted
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha((float)1);
                if (pollFreqInput.getText().toString().trim().isEmpty())
                {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // Clear also stops polling, so a recording cannot continue after its file is
                // closed.
                handler.removeCallbacks(pollTask);
                polling = false;
                setupGraphArea(getView());
                // For a 500 ms interval this sets -0.5, and the next tick adds 0.5, so the first
                // new point sits at x = 0.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
            }
        });
        
        return rootView;
    }
    
    private final Runnable pollTask = new Runnable()
    {
        @Override
        public void run() 
        {


            // A value is read on every tick whatever the display mode, even though only modes 0
            // and 1 use it.
            float value= sampler.readValue();
            //Default Text Visualization Format
	        switch(pollingType)
	        {
		        case 0:
                    Resources resources = getResources();
                    units = resources.getStringArray(R.array.Poll_Units_TTx36);
                    // Uses the default locale, so the text is rounded to two decimals, e.g.
                    // 3.14159 shows as "3.14", with the device's decimal separator.
                    String formattedValue = String.format(Locale.getDefault(), "%.2f", value);

                    // Input types 0–4 get the first unit suffix and 5–6 the second; any other type
                    // leaves the previous text in place.
                    switch((byte)connection.deviceProperties.get("INPUT_TYPE"))
                    {
                        case 0: case 1: case 2: case 3: case 4:
                            valueView.setText(formattedValue + units[0]);
                            break;
                        case 5: case 6:
                            valueView.setText(formattedValue + units[1]);
                            break;
                    }
				    valueView.refresh();
				    break;
				    
		        case 1: //Graph Visualization Format
		        	
                    // The interval is read from the field on each tick, so a 200 ms setting moves
                    // x by 0.2 s per point.
                    elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString()) / 1000);
		        	// scrollToEnd keeps the newest point in view, and the series keeps at most
		        	// 5000 points, dropping the oldest beyond that.
		        	dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);

                    // Write data if requested, using try catch
                    if (recordCheckBox.isChecked())
                    {
                        try
                        {
                            // Locale.US forces a '.' decimal separator so the comma stays the only
                            // field delimiter; elapsed 12.4 s and value 3.5 produce the line
                            // "12.4,3.5".
                            fileWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            // Unchecking the box makes later ticks skip writing, so one failure
                            // ends the recording for the rest of the run.
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try
                            {
                                fileWriter.close();
                            }
                            catch (IOException closeError)
                            {
                                closeError.printStackTrace();
                            }
                        }
                    }
		        	break;
		        	
				default: 
					break;
	        }

            // Reposting at the end keeps the chain going until a removeCallbacks call breaks it.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard opened for the poll-interval field when the screen appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private boolean handleButtonTouch(View view, MotionEvent motion)
    {
    	boolean onClickWasValid = false;
	    int touchAction = motion.getActionMasked();  //This gets what kind of touch action happened in general for all pointers
	    // The rectangle is in parent coordinates, while event coordinates are relative to the
	    // view, so they are shifted by left and top before the test.
	    Rect hitRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	    
	    switch(touchAction)
	    {
		    case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN:
		    	// Highlights the button while it is pressed; every other branch restores white.
		    	view.setBackgroundColor(0xFF33CCFF);
			    break;
			    
		    case MotionEvent.ACTION_POINTER_UP:  case MotionEvent.ACTION_UP:
		    	view.setBackgroundColor(0xFFFFFFFF);
		    	// A release counts as a click only if it lands inside the view; for example, a
		    	// finger moved 20 px above the top edge is rejected.
		    	onClickWasValid = hitRect.contains(view.getLeft() + (int)motion.getX(), view.getTop() + (int)motion.getY()) ;
			    break;
			    
		    case MotionEvent.ACTION_MOVE:
		    	// Leaving the bounds only removes the highlight; sliding back in and releasing
		    	// still counts as a click.
		    	if(!hitRect.contains(view.getLeft() + (int)motion.getX(), view.getTop() + (int)motion.getY()))
		    		view.setBackgroundColor(0xFFFFFFFF);
			    break;
			    
		    case MotionEvent.ACTION_CANCEL:
		    	view.setBackgroundColor(0xFFFFFFFF);
			    break;
	    }
	    return onClickWasValid;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	// When the fragment is still resumed but no longer visible, as when swiped away in a
    	// pager, polling stops and applySettings resets the button label.
    	if(isResumed() && !isVisibleToUser)
    	{
    		handler.removeCallbacks(pollTask);
    		polling = false;
            applySettings(getView());
    	}
    }

    @Override
    public void onResume()
    {
    	super.onResume();
        // The display area is rebuilt before the device-name check; in graph mode its title
        // includes DEVICE_NAME.
        setupGraphArea(getView());

        if(connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            // Without a connected device there is nothing to poll, so the parent screen is shown
            // instead.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            //Update fragment on display based on channel specs and grab channel/device info
            applySettings(getView());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // An open recording is closed and scanned when the fragment pauses, so data written so far
        // is saved.
        if (recordCheckBox.isChecked() && !(recordCheckBox.isClickable()))
        {
            // Allow the screen to turn off again
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try
            {
                fileWriter.close();

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] {dataFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            @Override
                            public void onScanCompleted(String path, Uri uri)
                            {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Polling always stops on pause; the user has to press Start again after resuming.
        handler.removeCallbacks(pollTask);
        polling = false;
    }

    private void applySettings(View view)
    {
        Resources resources = getResources();
        Button button = (Button)view.findViewById(R.id.Start_Polling);

        // The stored value is cast to byte and then widened, and the result indexes the input-type
        // label array, so it must lie within that array.
        inputType = (short)(byte)connection.deviceProperties.get("INPUT_TYPE");
        pollingType = (short)connection.deviceProperties.get("POLLING_TYPE");
        // Only the flag and label are reset; the callers that actually stop polling remove
        // pollTask themselves.
        polling = false;  //This should just reset on any change
        button.setText("START POLLING");

        if(pollingType == 0)
        {
        	if(valueView != null)
        		valueView.setText("");
        }

        units = resources.getStringArray(R.array.Input_Type_TTx36);
        ((TextView) view.findViewById(R.id.TestInputType)).setText(units[inputType]);
        units = resources.getStringArray(R.array.Polling_Type);
        ((TextView)view.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        hasStoragePermission = checkStoragePermission();

        // Restores the checkbox after permission has been granted for an earlier request to
        // record.
        if (recordRequested && hasStoragePermission)
        {
            recordCheckBox.setChecked(true);
        }
    }

    private void setupGraphArea(View rootView)
    {
    	LinearLayout area;
    	Resources resources = getResources();

    	Button clear = (Button)rootView.findViewById(R.id.Clear_Data);
        Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        area = (LinearLayout) rootView.findViewById(R.id.GraphArea);
        // Removing all views first guarantees that only one indicator, text or graph, is ever
        // shown at once.
        area.removeAllViews();

        switch(pollingType)
        {
	        //TextView Specific Settings
	        case 0:
                // Loads the font from assets on every rebuild of the text view.
                Typeface FUTURAM = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
	        	valueView = new ValueTextView(getActivity());
	        	valueView.setMaxLines(1);
			    valueView.setTypeface(FUTURAM);
			    valueView.setTextColor(Color.parseColor("#56AACF"));
			    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
			    valueView.setGravity(Gravity.CENTER_HORIZONTAL);
			    valueView.setBackgroundColor(Color.WHITE);
			    valueView.setText("");
			    area.addView(valueView);

                // Text mode re-enables the interval field; graph mode leaves its enabled state as
                // it was.
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha((float)1);
			    break;
			    
	        //Graph Specific Settings
	        case 1:
	        	graph = new com.jjoe64.graphview.GraphView(getActivity());
	            // A missing device name would make the title read "null Polling Graph".
	            graph.setTitle(connection.deviceProperties.get("DEVICE_NAME")  + " Polling Graph");

                // A colour value of 0 is fully transparent, so the layout behind shows through the
                // plot area.
                graph.getViewport().setBackgroundColor(0);

                NumberFormat numberFormat = NumberFormat.getInstance();
                // X labels show at least one fraction digit, while Y labels are fixed at three
                // integer and three fraction digits, so 2.5 reads "002.500".
                numberFormat.setMinimumFractionDigits(1);

                NumberFormat numberFormat2 = NumberFormat.getInstance();
                numberFormat2.setMinimumIntegerDigits(3);
                numberFormat2.setMaximumIntegerDigits(3);
                numberFormat2.setMinimumFractionDigits(3);
                numberFormat2.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter(numberFormat, numberFormat2));

	            // Re-adds the long-lived series, so points gathered before a rebuild reappear.
	            graph.addSeries(dataSeries);
	            graph.getViewport().setXAxisBoundsManual(true);

                graph.getViewport().setMinX(0);
                if (pollFreqInput.getText().toString().trim().isEmpty())
                {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // The initial window spans interval/100 seconds, e.g. 5 s for 500 ms, which shows
                // about ten point spacings before scrolling.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);

                graph.getViewport().setScrollable(true);
	            graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                area.addView(graph);

                // Clearing and recording are enabled in graph mode only; text mode leaves both
                // controls as they were.
                clear.setAlpha((float)1);
                clear.setClickable(true);

                // Enable Record checkbox
                recordCheckBox.setAlpha((float)1);
                recordCheckBox.setClickable(true);
                break;
            default:
	        	break;
        }
    }

    // Generate default file name
    private String createFileName()
    {
        // Builds name_YYYYMMDDTHHMMSSZ.csv from the current UTC time, each field zero-padded to
        // two digits. For example, month index 2 becomes "03", 5 h 7 min 3 s becomes "050703", and
        // the full name reads like "TT236_20240305T050703Z.csv".
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The name falls back to a fixed label when no device name is set.
        String deviceName;

        if (connection.deviceProperties.get("DEVICE_NAME") != null)
        {
            deviceName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        else
        {
            deviceName = "SP236";
        }

        // Keeps only letters and digits, so "TT-236 A" becomes "TT236A", leaving no spaces or
        // symbols in the file name.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", ""); // Remove all non alphanumeric from the device name string
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        String fileName = deviceName + "_";
        fileName += String.valueOf(calendar.get(Calendar.YEAR));

        // Fill in months
        if (calendar.get(Calendar.MONTH) + 1 < 10)
        {
            fileName += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        else
        {
            fileName += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }

        // Fill in date
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10)
        {
            // DATE and DAY_OF_MONTH are the same Calendar field, so the padding test and the
            // printed value agree.
            fileName += "0" + String.valueOf(calendar.get(Calendar.DATE)) + "T";
        }
        else
        {
            fileName += String.valueOf(calendar.get(Calendar.DATE)) + "T";
        }

        // Fill in hours
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
        {
            // Concatenating an int onto a String appends its decimal text, so no explicit valueOf
            // is needed here.
            fileName += "0" + calendar.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            fileName += calendar.get(Calendar.HOUR_OF_DAY);
        }

        // Fill in minutes
        if (calendar.get(Calendar.MINUTE) < 10)
        {
            fileName += "0" + calendar.get(Calendar.MINUTE);
        }
        else
        {
            fileName += calendar.get(Calendar.MINUTE);
        }

        // Fill in seconds
        if (calendar.get(Calendar.SECOND) < 10)
        {
            fileName += "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        }
        else
        {
            fileName += calendar.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file", "Created");
        // Because the time is UTC and zero-padded, names from the same device sort in time order.
        return fileName;
    }
}

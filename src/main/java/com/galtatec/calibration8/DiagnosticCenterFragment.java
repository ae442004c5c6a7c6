/*
 * Polls a connected device for one input reading at a user-set interval and shows each reading
 * either as a single formatted number or as points on a scrolling graph. In graph mode the points
 * can also be written to a CSV file on external storage and later shared. The Start button posts
 * pollRunnable on the handler, and each run sends a read request through the shared reader.
 * Replies arrive as DATAUPDATE broadcasts in dataReceiver, which parses them and passes the value
 * to onValueReceived. The display mode (pollingType), the interval text in pollFreqInput and the
 * open logWriter are shared state across the click handlers and lifecycle methods. The receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.galtatec.calibration8;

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
	 * One parser is shared by every instance of this fragment: it sends read requests in
	 * pollRunnable and decodes the broadcast replies in dataReceiver.
	 */
	private static final ConfigProtocol reader = new ConfigProtocol();
	private ConnectionManager connectionManager = null;
	/**
	 * pollRunnable is posted on this handler and removed again on stop, clear, pause and when the
	 * fragment is paged out of view.
	 */
	private final Handler handler = new Handler();
	private ValueTextView indicator;
	/**
	 * pollingType selects the display mode: 0 is the numeric indicator and 1 is the graph, as the
	 * switches in setupGraphArea and onValueReceived show.
	 */
	private short inputType = 0;
	private short pollingType = 0;
	/**
	 * Holds whichever string array was loaded last, so its contents depend on the method that last
	 * assigned it.
	 */
	private String[] labels;
	private EditText pollFreqInput;
	/**
	 * Set true by Start and false by Stop, clear, pause or hiding; pollRunnable reposts itself
	 * only while this is true.
	 */
	private boolean polling = false;
	/**
	 * Bounds in milliseconds that the poll interval text is clamped to before it is used.
	 */
	private int minPollMs=500;
	private int maxPollMs=60000;
	/**
	 * recordRequested remembers that the user ticked record, so refreshSettings can tick the box
	 * again once storageGranted turns true.
	 */
	private boolean storageGranted = false;
	private boolean recordRequested = false;
    private com.jjoe64.graphview.GraphView graph;
	private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
	/**
	 * X value of the last graph point, advanced by one nominal interval in seconds for each
	 * reading.
	 */
	private double elapsedSeconds;
	private CheckBox recordCheckBox;
	/**
	 * Open from the start of a recorded poll until Clear or onPause closes it.
	 */
	private FileWriter logWriter;
	private File logFile;
	private ImageButton shareButton;
	//create file name
	private String createLogFileName(){
		// Builds the name as the cleaned tag, "_", then a four-digit year and two-digit month and
		// day, "T", two-digit hour, minute and second in UTC, then "Z.csv". Removing every
		// non-alphanumeric character turns a tag such as "TT-101 A" into "TT101A".
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String name = connectionManager.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]","");

		Log.i("device", connectionManager.deviceProperties.get("TAGNAME").toString());
		name += "_"+String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, hence the +1; each field below 10 gets a leading "0" so
		// every part is two digits wide.
		if(cal.get(Calendar.MONTH)+1 < 10){name += "0"+String.valueOf(cal.get(Calendar.MONTH)+1);}
		else{name += String.valueOf(cal.get(Calendar.MONTH)+1);}
		if(cal.get(Calendar.DAY_OF_MONTH) < 10){name += "0"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";}
		else{name += String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";}
		if(cal.get(Calendar.HOUR_OF_DAY) < 10){name +="0"+cal.get(Calendar.HOUR_OF_DAY);}
		else{name +=cal.get(Calendar.HOUR_OF_DAY);}
		if(cal.get(Calendar.MINUTE) < 10){name +="0"+cal.get(Calendar.MINUTE);}
		else{name +=cal.get(Calendar.MINUTE);}
		if(cal.get(Calendar.SECOND) < 10){name +="0"+cal.get(Calendar.SECOND)+"Z"+".csv";}
		else{name +=cal.get(Calendar.SECOND)+"Z"+".csv";}
		Log.i("file", "Created");
		return name;
	}
	//refresh settings based on what profile has loaded
	private void refreshSettings(View v){
		// These casts need INPUT_TYPE stored as a Byte and POLLING_TYPE as a Short. onCreate and
		// onActivityResult store a short, which boxes to Short.
		inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");
		// Clearing the flag makes a pollRunnable that is still queued run once more without
		// reposting itself.
		polling = false;
		Resources res = getResources();
		Button pollingButton = (Button) v.findViewById(R.id.Start_Polling);
		pollingButton.setText("START POLLING");
		if(pollingType == 0 && indicator != null){indicator.setText("");}
		// inputType and pollingType are used as array indices, so each must fall inside its label
		// array.
		labels = res.getStringArray(R.array.Input_Type_uB45);
		TextView inputText = (TextView) v.findViewById(R.id.TestInputType);
		inputText.setText(labels[inputType]);
		labels = res.getStringArray(R.array.Polling_Type);
		TextView indicatoText = (TextView) v.findViewById(R.id.Indicator_TextView);
		indicatoText.setText(labels[pollingType]);
		// Permission is checked again on every refresh, so a grant made in the system dialog takes
		// effect on resume and restores the user's earlier tick.
		storageGranted=hasStoragePermission();
		if(recordRequested && storageGranted){
			recordCheckBox.setChecked(true);
		}
		return;
	}
	//Highlights used in button clicks and selections
	private boolean handleTouchHighlight(View v,MotionEvent event) {
		// Returns true only for an up event that is released over the view. Example: a view with
		// left 100 and right 300 gets an up at event x 50, which is 150 in parent terms and so
		// inside.
		boolean isInBoundary = false;
		int action = event.getActionMasked();
		// Built from the view's position in its parent, so event coordinates, which are relative
		// to the view, are offset by left and top before the test.
		Rect rectangle = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(0xff33ccff);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor(0xffffffff);
				int x = v.getLeft() + (int) event.getX();
				int y = v.getTop() + (int) event.getY();
				if(rectangle.contains(x, y)){
					isInBoundary = true;
				}
				break;
			// Dragging off the view drops the highlight, and coming back onto it does not restore
			// it.
			case MotionEvent.ACTION_MOVE:
				int x1 = v.getLeft() + (int) event.getX();
				int y1 = v.getTop() + (int) event.getY();
				if (!rectangle.contains(x1, y1)) {
					v.setBackgroundColor(0xffffffff);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(0xffffffff);
				break;
			default:
				break;
		}
		return isInBoundary;
	}
	//sets up initial graph items based on polling type
	private void setupGraphArea(View v){
		// Empties GraphArea and rebuilds it for the current pollingType; it also resets the Start
		// button label, which the Start handler then overwrites.
		Resources res = getResources();
		LinearLayout Graphlayout = (LinearLayout) v.findViewById(R.id.GraphArea);
		Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
		Button pollingButton = (Button) v.findViewById(R.id.Start_Polling);
		pollingButton.setText("START POLLING");
		Graphlayout.removeAllViews();
		switch (pollingType) {
			case 0:
				// Mode 0 shows one large text indicator and keeps the interval field editable.
				Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
				indicator = new ValueTextView(getActivity());
				indicator.setMaxLines(1);
				indicator.setTypeface(tf);
				indicator.setTextColor(Color.parseColor("#56AACF"));
				indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
				indicator.setGravity(Gravity.CENTER_HORIZONTAL);
				indicator.setBackgroundColor(Color.WHITE);
				indicator.setText("");
				Graphlayout.addView(indicator);
				pollFreqInput.setEnabled(true);
				pollFreqInput.setAlpha((float)1);
				break;
			case 1:
				// A new GraphView is built each time, but the series field is reused, so points
				// survive a rebuild unless Clear resets them.
				graph = new com.jjoe64.graphview.GraphView(getActivity());
				graph.setTitle(connectionManager.deviceProperties.get("TAGNAME")+" Polling Graph");
				graph.getViewport().setBackgroundColor(0);
				NumberFormat xLabelFormat = NumberFormat.getInstance();
				xLabelFormat.setMinimumFractionDigits(1);
				NumberFormat yLabelFormat = NumberFormat.getInstance();
				// The y labels always show three integer and three fraction digits, so 5.2 reads
				// as 005.200 in the default locale's separator.
				yLabelFormat.setMinimumIntegerDigits(3);
				yLabelFormat.setMaximumIntegerDigits(3);
				yLabelFormat.setMinimumFractionDigits(3);
				yLabelFormat.setMaximumFractionDigits(3);
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xLabelFormat,yLabelFormat));
				graph.addSeries(series);
				graph.getViewport().setXAxisBoundsManual(true);
				graph.getViewport().setMinX(0.0);
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				// The first x window spans interval/100 seconds, which fits ten readings at
				// interval/1000 seconds each; for example 500 ms gives a 5.0 s window.
				graph.getViewport().setMaxX((Double.parseDouble(pollFreqInput.getText().toString()))/100);
				graph.getViewport().setScrollable(true);
				graph.getViewport().setScalable(true);
				graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
				graph.getGridLabelRenderer().setNumHorizontalLabels(5);
				graph.getGridLabelRenderer().setNumVerticalLabels(6);
				Graphlayout.addView(graph);
				// Clear and record are enabled here only for graph mode; mode 0 leaves them in
				// their current state.
				clearButton.setAlpha((float)1);
				clearButton.setClickable(true);
				recordCheckBox.setAlpha((float)1);
				recordCheckBox.setClickable(true);
				break;
		}
	}
	
	BroadcastReceiver dataReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())){
				// The VALUE bytes are parsed twice: first to read the message type, where only
				// type 2 is taken as a reading, then to pull out the float.
				if(reader.parseMessage(intent.getByteArrayExtra("VALUE")).getType() == 2){
					float value = reader.parseReading(intent.getByteArrayExtra("VALUE"));
					onValueReceived(value);
				}
			}			
		}
	};
	//What to do when polled values are received
	public void onValueReceived(float value) {
		// Mode 0 formats the value with three decimals in the default locale and appends the first
		// unit label.
		switch(pollingType){
			case 0:
				labels = getResources().getStringArray(R.array.Poll_Units_uB45);
				indicator.setText(String.format(Locale.getDefault(), "%.3f", value) + labels[0]);
				indicator.refresh();
				break;
			case 1:
				// Time advances by the nominal interval and not by the real arrival time; at 500
				// ms each reading adds 0.5 s.
				elapsedSeconds += ((Double.parseDouble(pollFreqInput.getText().toString()))/1000);
				// Scrolls to the newest point and keeps at most 5000 points, dropping the oldest.
				series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);
				if(recordCheckBox.isChecked()){
					try {
						// Each row is "seconds,value". The US locale keeps the decimal mark a
						// point, so it cannot clash with the comma separator.
						logWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(value) + "\n");
						Log.i("data", "written");
					} catch (IOException e) {
						// A failed write turns recording off, lets the screen sleep again and
						// closes the writer, while the graph keeps polling.
						e.printStackTrace();
						Log.i("write","failed");
						recordRequested = false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check if the request code is same as what is passed  here it is 6
		if (resultCode == Activity.RESULT_OK && requestCode == 6) {
			pollingType = (short) data.getIntExtra("ReturnSelected", 0);
			connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);
			refreshSettings(getView());
			setupGraphArea(getView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// deviceProperties lives on the application object, so values persist across screens.
		// POLLING_TYPE is seeded with 0 so refreshSettings finds a Short.
		connectionManager = (ConnectionManager) getActivity().getApplication();
		connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
		// Created once per fragment instance; every graph rebuild in setupGraphArea adds this same
		// series.
		series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[] {});
	}
	//check storage permission for write to file feature
	public boolean hasStoragePermission(){
		boolean result = true;
		// Before API 23 permissions are granted at install time, so the result stays true.
		if (Build.VERSION.SDK_INT >= 23) {
	    	// Marshmallow+
			if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		}
		return result;
	}
	//set up the input type views and storage permissions
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
		recordCheckBox = (CheckBox) view.findViewById(R.id.record);
		shareButton = (ImageButton) view.findViewById(R.id.shareButton);
		final Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
		pollFreqInput = (EditText) view.findViewById(R.id.pollFreq);
		//fade out share button
    	shareButton.setAlpha((float) 0.5);
    	shareButton.setClickable(false);
		shareButton.setEnabled(false);
		//Refresh settings UI and polling grid area
		if(connectionManager.deviceProperties.get("DEVICE_NAME") != null){
			refreshSettings(view);
		}
		setupGraphArea(view);
		//Needed for SDK 23 and up
		if (Build.VERSION.SDK_INT >= 23) {
			//Ask for storage access if it has not been granted
			if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Explains the need before asking. The request with code 1 is issued when the
				// dialog is dismissed, whether by OK or otherwise.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("This app needs permission to write to storage access");
				builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					@TargetApi(23)
					public void onDismiss(DialogInterface dialog) {
						requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
					}
				});
				builder.show();
			}
		} else if (!hasStoragePermission()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("This app needs permission to write to storage access");
			builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				@TargetApi(23)
				public void onDismiss(DialogInterface dialog) {
					requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				}
			});
			builder.show();
		}
		//fix polling frequency values
		view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus. It turns empty text into 500, clamps the
				// value to 500..60000, then truncates to a multiple of 100; for example "1234.7"
				// becomes 1234, then 1200.
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
					pollFreqInput.setText(String.valueOf(maxPollMs));
				}

				Long timeSet = (long) Double.parseDouble(pollFreqInput.getText().toString());
				timeSet=(timeSet / 100) * 100;
				pollFreqInput.setText(timeSet.toString());
			}
		});
		//when the share button is clicked
		view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//sends log file via email
				Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// Above API 23 the file is shared as a content URI through the FileProvider
				// authority; older versions send the plain file URI.
				Uri uri = Uri.fromFile(logFile);
				if (Build.VERSION.SDK_INT > 23) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
				}else{
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				final Intent chooserIntent = Intent.createChooser(emailIntent, "Send eMail..");
				startActivity(chooserIntent);
			}
		});
		//When the record checkbox is clicked
		view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records whether the user wants logging. Without permission the box is unticked
				// and a request is made, and refreshSettings ticks it again once permission is
				// granted.
				storageGranted=hasStoragePermission();
				if(recordCheckBox.isChecked() == true){
					recordRequested = true;
				}else{
					recordRequested = false;
				}
				if(!storageGranted){
					recordCheckBox.setChecked(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("This app needs storage access");
					builder.setMessage("Storage permission is necessary to save the input data.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						@TargetApi(23)
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
						}
					});
					builder.show();
				}
				refreshSettings(getView());
			}
		});
		//When the poll grid type button is touched
		view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on a release over the button. It opens the list with the current mode
			// preselected, and the choice comes back in onActivityResult under code 6. Returning
			// true consumes every touch event.
			if (handleTouchHighlight(v, event)) {
				v.performClick();
				Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
				intent.putExtra("StringListId", R.array.Polling_Type);
				intent.putExtra("SelectedItem", (int) pollingType);
				intent.putExtra("Header", "Indicator Options");
				startActivityForResult(intent, 6);
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
			return true;
		}
		});
		//Start polling button 
		final Button startButton = (Button) view.findViewById(R.id.Start_Polling);
		view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//fade out share button
				shareButton.setAlpha((float) 0.5);
				shareButton.setClickable(false);
				shareButton.setEnabled(false);
				//When stopping polling code
				if(polling){
					// Stopping cancels the pending poll. A checked record box stays unclickable,
					// which marks a log that is still open until Clear closes it.
					handler.removeCallbacks(pollRunnable);
					startButton.setText("START POLLING");
					polling = false;
					indicator.setText("");
					pollFreqInput.setEnabled(true);
					pollFreqInput.setAlpha((float)1);
					if(recordCheckBox.isChecked()){
						recordCheckBox.setAlpha((float)0.5);
						recordCheckBox.setClickable(false);
					}else{
						recordCheckBox.setAlpha((float)1);
						recordCheckBox.setClickable(true);
					}
				//when starting polling code
				}else {
					// A new file is opened only when the box is checked and still clickable. After
					// a recorded stop the box is unclickable, so the next start keeps writing
					// through the same writer.
					if(recordCheckBox.isClickable() && recordCheckBox.isChecked()){
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						clearButton.setText("SAVE & CLEAR");
						Log.i("file", "Starting");
						String filename = createLogFileName();
						Log.i("filename", filename);
						//open file from logfile directory
						Environment.getExternalStoragePublicDirectory("DataLogs").mkdir();
						logFile = new File(Environment.getExternalStoragePublicDirectory("DataLogs"),filename);
						try {
							Environment.getExternalStoragePublicDirectory("DataLogs").mkdir();
							logWriter = new FileWriter(logFile);
							Log.i("file", "started");
						} catch (IOException e) {
							e.printStackTrace();
							recordRequested = false;
							recordCheckBox.setChecked(false);
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							clearButton.setText("CLEAR DATA");
						}
					}
					// Applies the same normalisation as the focus listener, so Long.parseLong
					// below always gets whole-number text.
					if(pollFreqInput.getText().toString().isEmpty()){
						pollFreqInput.setText(String.valueOf(minPollMs));
					}
					if(Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs){
						pollFreqInput.setText(String.valueOf(minPollMs));
					}
					if(Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs){
						pollFreqInput.setText(String.valueOf(maxPollMs));
					}
					Long timeSet = (long) Double.parseDouble(pollFreqInput.getText().toString());
					timeSet=(timeSet / 100) * 100;
					pollFreqInput.setText(timeSet.toString());
					// The field is re-enabled on every stop and clear, so each start rebuilds the
					// area and sizes the x window to the current interval.
					if (pollFreqInput.isEnabled()) {
						//clear the graph so the labels change when polling is reenabled
						setupGraphArea(getView());
					}
					pollFreqInput.setEnabled(false);
					pollFreqInput.setAlpha((float) 0.5);
					// The first read is sent after one full interval, not at once.
					handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
					startButton.setText("STOP POLLING");
					polling = true;
					recordCheckBox.setAlpha((float)0.5);
					recordCheckBox.setClickable(false);
				}
			}
		});
		//Clear data when the clear button is clicked
		view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear empties the series and stops polling. If a log is open (checked and
				// unclickable), it also closes and media-scans the file and enables share.
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
				clearButton.setText("CLEAR DATA");
				if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					try {
						logWriter.close();
						// The media scan makes the new file visible to other apps and to the share
						// target.
						MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] { logFile.toString() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										Log.i("ExternalStorage", "Scanned " + path + ":");
										Log.i("ExternalStorage", "-> uri=" + uri);
									}
								});
						Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
					}
					//fade in share button
					recordCheckBox.setAlpha((float)1);
					recordCheckBox.setClickable(true);
					shareButton.setAlpha((float)1);
					shareButton.setClickable(true);
					shareButton.setEnabled(true);
				}
				pollFreqInput.setEnabled(true);
				pollFreqInput.setAlpha((float)1);
				handler.removeCallbacks(pollRunnable);
				polling = false;
				setupGraphArea(getView());
				// Starts at minus one interval, so the next reading adds it back to 0.0; for
				// example 500 ms gives -0.5, then 0.0.
				elapsedSeconds = (-Double.parseDouble(pollFreqInput.getText().toString())/1000);
			}
		});
		return view;
	}
	//finish setup when fragment is active
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		//remove keyboard at start
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the interval field does not raise it when the screen opens.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	//stop polling when the fragment is hidden
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// Paging away after resume stops polling, and refreshSettings resets the button text; any
		// open log stays open.
		if(isResumed() && !isVisibleToUser){
			handler.removeCallbacks(pollRunnable);
			polling = false;
			refreshSettings(getView());
		}
	}
	//When the view is resumed
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the display and registers the receiver each time. With no device known, it
		// leaves the screen.
		setupGraphArea(getView());
		getActivity().registerReceiver(dataReceiver,new IntentFilter("com.galtatec.intent.DATAUPDATE"));
		if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
			NavUtils.navigateUpFromSameTask(getActivity());
		}else{
			refreshSettings(getView());
		}
	}
	//When the underlying activity is paused
	@Override
	public void onPause(){
		super.onPause();
		// Closes and scans an open log as Clear does, but leaves share disabled. Polling then
		// stops and the receiver is unregistered to pair with onResume.
		if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try{
				logWriter.close();
				MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] { logFile.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});
				Toast.makeText(getView().getContext(), "Data Saved",Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		handler.removeCallbacks(pollRunnable);
		polling = false;
		getActivity().unregisterReceiver(dataReceiver);
	}
	//Handles polling
	private final Runnable pollRunnable = new Runnable() {
	@Override
	public void run() {
		// Only sends the request; the reading arrives later through dataReceiver. The interval
		// field is disabled while polling, so every repost uses the same delay.
		reader.readInputs();
		if(polling){
			handler.postDelayed(pollRunnable,Long.parseLong(pollFreqInput.getText().toString()));}
	}
};
}

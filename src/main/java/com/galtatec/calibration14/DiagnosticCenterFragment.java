package com.galtatec.calibration14;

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
* This file contains the Diagnostic Fragment and related GUI elements and tasks.
* This view provides users the ability to monitor their inputs as they work
* to configure their aGility IO modules.  The user can see current input values
* as well as graph the inputs.  This view also handles the data from auto log mode.
*/

public class DiagnosticCenterFragment extends Fragment {

	/* Initialize all of the objects needed for the Fragment */
	private ConnectionManager connectionManager = null;
	private com.jjoe64.graphview.GraphView graphView;
	private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
	private ValueTextView valueView;
	private final Handler handler = new Handler();
	private final static DeviceConfigSync reader = new DeviceConfigSync();
	private short pollingType = 0;
	private short inputType = 0;
	private short temperatureUnit = 0;
	private boolean polling = false;
	private String[] units;
	private FileWriter csvWriter;
	private File csvFile;
	private double elapsedSeconds;
	private EditText pollFreqInput;
	private CheckBox recordCheckBox;
	private ImageButton shareButton;
	private int minPollFreq = 100;  //(ms)
	private int maxPollFreq = 60000; //(ms)
	private boolean hasStoragePermission = false;
	private boolean recordRequested = false;


	//Polling task that reschedules itself at the selected poll frequency
	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			float value;

			//read the value at reported time intervals
			value = (float) reader.convertTemperature(reader.readReading(), 0, temperatureUnit);
			switch (pollingType) {
				case 0: {
					Resources r = getResources();
					// Reloaded on every tick because applySettings reuses the units field for
					// other string arrays.
					units = r.getStringArray(R.array.Poll_Units_uB34);
					String s = String.format(Locale.getDefault(), "%.2f", value);
					// temperatureUnit must be a valid index into Poll_Units_uB34.
					valueView.setText(s + units[temperatureUnit]);
					valueView.refresh();
					break;
				}
				case 1:
					// Time advances by one poll period per tick, not by measured clock time; 500
					// ms adds 0.5 s. The field is disabled while polling, so the step stays
					// constant for a run.
					elapsedSeconds = elapsedSeconds + Double.parseDouble(pollFreqInput.getText().toString())/1000;
					dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value),true, 5000);
					if (recordCheckBox.isChecked()) {
						try {
							// One decimal is enough because the period is always a multiple of 100
							// ms, giving rows like "0.5,23.4".
							csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(value) + "\n");
							Log.i("data", "written");
						} catch (IOException e) {
							e.printStackTrace();
							Log.i("write", "failed");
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
				break;
			}
			// Reschedule from the field text each time; the loop ends only when the callbacks are
			// removed.
			handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* This method is called when the view is displayed.  It allows us to
		set up the screen and connect software with the GUI elements of the fragment. */
		final View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

		//Link variables to specific GUI elements
		recordCheckBox = (CheckBox)v.findViewById(R.id.record);
		shareButton = (ImageButton) v.findViewById(R.id.shareButton);
		// Final so the listeners can switch its label between SAVE & CLEAR and CLEAR DATA.
		final Button clearButton = v.findViewById(R.id.Clear_Data);
		pollFreqInput = (EditText)v.findViewById(R.id.pollFreq);

		//This will gray out the Share Button before we start logging in Auto Log mode.
		shareButton.setAlpha(0.5f);
		shareButton.setClickable(false);
		shareButton.setEnabled(false);

		//Load the settings that were sent from the device.
		//We need the polling type variable to set up the correct GUI and display.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
			applySettings(v); //Load settings from currently connected device
		}
		setupDisplay(v);

		//This code checks to make sure the value entered will conform to the
		//MinimumPollFreq / Maximum PollFreq limits and 100ms timebase.
		final EditText EdittextPollFreq = v.findViewById(R.id.pollFreq);
		// Runs on both focus gain and loss, keeping the field within limits and on the 100 ms
		// step.
		EdittextPollFreq.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (pollFreqInput.getText().toString().isEmpty()) pollFreqInput.setText(String.valueOf(minPollFreq));
				if (Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq){
					pollFreqInput.setText(String.valueOf(minPollFreq));
				}
				if (Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq){
					pollFreqInput.setText(String.valueOf(maxPollFreq));
				}

				// Truncate to a multiple of 100 ms after clamping to 100..60000; 1250 becomes 12,
				// then 1200.
				Long temp = (long) Double.parseDouble(pollFreqInput.getText().toString()) / 100;
				temp = temp * 100;
				pollFreqInput.setText(temp.toString());
			}
		});


		//Share CSV file through email option if log file is created
		v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				Uri path = Uri.fromFile(csvFile);
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile));
				} else {
					intent.putExtra(Intent.EXTRA_STREAM, path);
				}
				startActivity(Intent.createChooser(intent, "Send eMail.."));

			}
		});

		//This checks to make sure we have storage permission before allowing auto recording
		v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				hasStoragePermission = checkStoragePermission();

				if (recordCheckBox.isChecked()){
					recordRequested = true;
				}
				else {
					recordRequested = false;
				}

				// The box is unchecked until permission exists, but recordRequested keeps the wish
				// so applySettings can re-check it once access is granted.
				if (!hasStoragePermission) {
					recordCheckBox.setChecked(false);
					//Prompt user with an AlertDialog to request storage access.
					AlertDialog.Builder permissionDialog = new AlertDialog.Builder(getActivity());
					permissionDialog.setTitle("This app needs storage access");
					permissionDialog.setMessage("Storage permission is necessary to save the input data.");
					permissionDialog.setPositiveButton(android.R.string.ok, null);
					permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@TargetApi(android.os.Build.VERSION_CODES.M)
						@Override
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
						}
					});
					permissionDialog.show();
				}
				// Re-reads permission and restores the check mark if access is now present.
				applySettings(getView());
			}
		});



		/* Sets up the indicator type. See String Array Polling_Type in Strings.xml.
		This should function just like the Input Type settings
		*/
		v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed; the list opens only when the finger is lifted inside
				// the button.
				if (!(highlightOnTouch(v, event)))
					return true;
				v.performClick();

				//Create a new intent to start the custom list activity
				Intent polling_type_intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
				polling_type_intent.putExtra("StringListId", R.array.Polling_Type);
				polling_type_intent.putExtra("SelectedItem", (int) pollingType);
				polling_type_intent.putExtra("Header", "Indicator Options");
				// Request code 6 must match the one tested when the result comes back.
				startActivityForResult(polling_type_intent, 6);
				//Sets the animation for next activity - see anim folder
				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				return true;
			}
		});


		/* This begins polling the selected input*/
		final Button startButton = v.findViewById(R.id.Start_Polling);
		v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				shareButton.setAlpha(0.5f);
				shareButton.setClickable(false);
				shareButton.setEnabled(false);

				if (polling) {
					//user pressed to stop the polling
					handler.removeCallbacks(pollRunnable);
					startButton.setText("START POLLING");
					polling = false;
					valueView.setText("");

					pollFreqInput.setEnabled(true);
					pollFreqInput.setAlpha(1);

					// Stopping while recording leaves the box grayed and unclickable so the file
					// stays open and a later start appends to it.
					if (recordCheckBox.isChecked()) {
						recordCheckBox.setAlpha(0.5f);
						recordCheckBox.setClickable(false);
					}
					else {
						recordCheckBox.setAlpha(1f);
						recordCheckBox.setClickable(true);
					}
				}
				else {
					//user wants to start polling

					if (recordCheckBox.isClickable() && recordCheckBox.isChecked()){
						// Keep the screen on while a log is being written; the flag is cleared
						// when the file is closed.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						clearButton.setText("SAVE & CLEAR");

						Log.i("file", "Starting");
						//Time Stamp name for log file
						String fileName = createFileName();
						Log.i("filename", fileName);


						//Creates Galtatec folder (if not exists) and assigns name to the log file

						Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
						csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName);

						//Creates/Overwrites the log file
						try {
							Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
							csvWriter = new FileWriter(csvFile);
							Log.i("file", "started");
						} catch (IOException e ) {
							e.printStackTrace();
							recordRequested = false;
							recordCheckBox.setChecked(false);
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							clearButton.setText("CLEAR DATA");
						}
					}

					// Same clamping and rounding as the focus listener, because Start can be
					// pressed while the field still has focus.
					if (pollFreqInput.getText().toString().isEmpty()) pollFreqInput.setText(String.valueOf(minPollFreq));
					if (Double.parseDouble(pollFreqInput.getText().toString())<minPollFreq){
						pollFreqInput.setText(String.valueOf(minPollFreq));
					}
					if (Double.parseDouble(pollFreqInput.getText().toString())>maxPollFreq){
						pollFreqInput.setText(String.valueOf(maxPollFreq));
					}

					Long temp = (long) Double.parseDouble(pollFreqInput.getText().toString()) / 100;
					temp = temp * 100;
					pollFreqInput.setText(temp.toString());


					// Rebuild so the graph matches the period just normalized; when the field is
					// already disabled it could not have been edited.
					if (pollFreqInput.isEnabled()) setupDisplay(getView());


					pollFreqInput.setEnabled(false);
					pollFreqInput.setAlpha(0.5f);
					// The first read waits one full period; later ticks are rescheduled by the
					// task itself.
					handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
					startButton.setText("STOP POLLING");
					polling = true;
					recordCheckBox.setAlpha(0.5f);
					recordCheckBox.setClickable(false);
				}
			}
		});

		/* Deletes current stored data*/
		v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollFreq));
				}
				// Empties the series before the display is rebuilt, so the graph starts with no
				// points.
				dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
				clearButton.setText("CLEAR DATA");

				// Checked and unclickable is the marker for an open log file; only then is the
				// writer closed and the share button enabled.
				if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					try {
						csvWriter.close();
						MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
								new String[]{csvFile.toString()}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										Log.i("ExternalStorage", "Scanned " + path + ":");
										Log.i("ExternalStorage", "-> uri=" + uri);
									}
								});
						Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
					} catch(IOException e){
						e.printStackTrace();
					}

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

				setupDisplay(getView());
				// Start one period below zero so the first tick lands on 0.0; a 500 ms period
				// gives -0.5, then the first sample is at 0.0 and the next at 0.5.
				elapsedSeconds = (-Double.parseDouble(pollFreqInput.getText().toString()))/1000;
			}
		});
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		/* This method is made to handle the result that is returned from an Intent.
		 In this case, it will handle return codes from the list activity.  The list
		 activity passes back an index that corresponds to the string array.*/
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == Activity.RESULT_OK && requestCode == 6)
		{
			// A missing extra falls back to 0, the single-value display.
			pollingType = (short) data.getIntExtra("ReturnSelected", 0);
			// applySettings reads the polling type back from deviceProperties, so it must be
			// stored there first or the old type would overwrite the new choice.
			connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
			applySettings(getView());
			setupDisplay(getView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/* This method is called as the view is first initiated. */
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		connectionManager = (ConnectionManager) getActivity().getApplication(); //global class
		// Seed POLLING_TYPE so applySettings always finds a value to unbox.
		connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

		//initialize the data set for polling input data
		dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);

	}

	public boolean checkStoragePermission (){

		boolean hasStoragePermission = false;

		// Before API 23 storage permission is granted at install time, so no runtime check is
		// needed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				//We have the storage access permission.
				hasStoragePermission = true;
			}
			else { hasStoragePermission = false;}
		}
		else {
			hasStoragePermission = true;
		}
		return hasStoragePermission;

	}


	private void setupDisplay(View v){

		Resources r = getResources();
		LinearLayout layout = v.findViewById(R.id.GraphArea);
		Button clearButton = v.findViewById(R.id.Clear_Data);
		Button startButton = v.findViewById(R.id.Start_Polling);

		//Reset the display area before it is rebuilt for the current polling type.
		startButton.setText("START POLLING");
		// Old views are dropped so only the display for the current polling type remains.
		layout.removeAllViews();

		//The following switch changes the layout of the view according to the polling type
		switch(pollingType) {

			case 0:
				//We want fancy fonts
				Typeface customfont = Typeface.createFromAsset(r.getAssets(),"fonts/FUTURAM.TTF");
				//create a new Obj to display readings
				valueView = new ValueTextView(getActivity());
				valueView.setMaxLines(1);
				valueView.setTypeface(customfont);
				valueView.setTextColor(Color.parseColor("#56AACF"));
				valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
				valueView.setGravity(Gravity.CENTER_HORIZONTAL);
				valueView.setBackgroundColor(Color.WHITE);
				valueView.setText("");
				layout.addView(valueView);
				pollFreqInput.setEnabled(true);
				pollFreqInput.setAlpha(1);
				break;

			case 1:
				graphView = new com.jjoe64.graphview.GraphView(getActivity());
				graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
				graphView.getViewport().setBackgroundColor(0);
				NumberFormat formatSignal = NumberFormat.getInstance();
				formatSignal.setMinimumFractionDigits(1) ;
				NumberFormat formatTime = NumberFormat.getInstance();
				formatTime.setMinimumIntegerDigits(3);
				formatTime.setMinimumFractionDigits(3);
				formatTime.setMaximumFractionDigits(3);
				graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(formatSignal,formatTime));
				graphView.addSeries(dataSeries);
				//Configure the viewport; the visible range follows the poll frequency
				graphView.getViewport().setXAxisBoundsManual(true);
				graphView.getViewport().setMinX(0);
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollFreq));
				}
				// The argument is the period divided by 100; 500 ms gives 5.0, which is ten sample
				// steps of 0.5 s, and any period gives the same ten steps.
				graphView.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
				graphView.getViewport().setScrollable(true);
				graphView.getViewport().setScalable(true);
				graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
				graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
				graphView.getGridLabelRenderer().setNumVerticalLabels(6);
				layout.addView(graphView);
				clearButton.setAlpha(1);
				clearButton.setClickable(true);
				recordCheckBox.setAlpha(1);
				recordCheckBox.setClickable(true);
				break;
		}
	}

	@Override
	public void onPause() {
		//Stop the polling callbacks and close an open log file.
		super.onPause();
		// Same open-recording test as SAVE & CLEAR: close the log and stop the polling loop.
		if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try {
				csvWriter.close();
				MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
						new String[]{csvFile.toString()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});
				Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		handler.removeCallbacks(pollRunnable);
		polling = false;

	}

	@Override
	public void onResume() {
		//Rebuild the display and refresh the fields from the device settings.
		super.onResume();
		setupDisplay(getView());

		// Without a device name the properties read by applySettings may be absent, so it is
		// skipped.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
			//No device information available
			NavUtils.navigateUpFromSameTask(getActivity());
		} else {
			applySettings(getView());
		}
	}

	private void applySettings(View v){

		// INPUT_TYPE is stored as a Byte, so it is unboxed as byte and then widened; the value
		// must index Input_Type_uB47.
		inputType = (short)((byte) connectionManager.deviceProperties.get("INPUT_TYPE"));
		temperatureUnit = (short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
		pollingType = (short)connectionManager.deviceProperties.get("POLLING_TYPE");


		polling = false;
		Resources r = getResources();
		TextView textView;
		((Button)v.findViewById(R.id.Start_Polling)).setText("START POLLING");
		// valueView is null until setupDisplay has built the value display.
		if (pollingType == 0 && valueView != null) valueView.setText("");

		//Show the name of the current input type
		units = r.getStringArray(R.array.Input_Type_uB47);
		textView = (TextView) v.findViewById(R.id.TestInputType);

		textView.setText(units[inputType]);

		//Show the name of the current polling type
		units = r.getStringArray(R.array.Polling_Type);
		textView = (TextView) v.findViewById(R.id.Indicator_TextView);

		// pollingType must be a valid index into Polling_Type.
		textView.setText(units[pollingType]);

		hasStoragePermission = checkStoragePermission();
		//We did ask (and received) storage access
		if (recordRequested && hasStoragePermission){
			recordCheckBox.setChecked(true);
		}

	}

	private String createFileName(){

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String fileName;
		fileName = connectionManager.deviceProperties.get("TAGNAME").toString();
		// Only letters and digits are kept so the tag cannot add path separators or other
		// characters to the file name.
		fileName = fileName.replaceAll("[^A-Za-z0-9]","");
		Log.i("device", connectionManager.deviceProperties.get("TAGNAME").toString());
		// The name has the form TAG_YYYYMMDDTHHMMSSZ.csv, with every field after the year padded
		// to two digits; month 3 becomes "03".
		fileName = fileName + "_" + String.valueOf(c.get(Calendar.YEAR)); //Year

		if (c.get(Calendar.MONTH)+1 < 10){
			fileName = fileName + "0" + String.valueOf(c.get(Calendar.MONTH)+1);  //January is 0, so we add 1.
		} else {
			fileName = fileName + String.valueOf(c.get(Calendar.MONTH)+1);  //January is 0, so we add 1.
		}

		if (c.get(Calendar.DATE) < 10){
			fileName = fileName + "0" + String.valueOf(c.get(Calendar.DATE)) + "T";
		} else {
			fileName = fileName + String.valueOf(c.get(Calendar.DATE)) + "T";
		}

		if (c.get(Calendar.HOUR_OF_DAY) < 10){
			fileName = fileName + "0" + c.get(Calendar.HOUR_OF_DAY);
		} else {
			fileName = fileName + c.get(Calendar.HOUR_OF_DAY);
		}

		if (c.get(Calendar.MINUTE) < 10){
			fileName = fileName + "0" + c.get(Calendar.MINUTE);
		} else {
			fileName = fileName + c.get(Calendar.MINUTE);
		}

		if (c.get(Calendar.SECOND) < 10){
			fileName = fileName + "0" + c.get(Calendar.SECOND) + "Z.csv";
		} else {
			fileName = fileName + c.get(Calendar.SECOND) + "Z.csv" ;
		}

		Log.i("file", "Created");
		return fileName;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		//Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the fragment is hidden, polling stops and the labels and Start button are reset.
		if (isResumed() && !isVisibleToUser) {
			//user switched away from this tab - stop polling.
			handler.removeCallbacks(pollRunnable);
			polling = false;
			applySettings(getView());
		}
	}

	/**
	 * This method simply changes the background to a blue color on finger down
	 * and sets it back to white on finger up. So it doesn't require a lot of code
	 * to implement such a feature on almost all of the buttons in the layout.
	 * @param view the touched view
	 * @param Event the touch event
	 * @return true when the finger is lifted inside the view
	 */
	private boolean highlightOnTouch(View view, MotionEvent Event)
	{

		boolean activate = false;
		int eventaction = Event.getActionMasked(); //eventaction variable gets finger information
		// The rectangle is in parent coordinates while getX and getY are relative to the view, so
		// left and top are added before testing.
		Rect rect = new Rect(view.getLeft(), view.getTop(),view.getRight(), view.getBottom()); //Get current screen rectangle

		switch(eventaction)
		{
			case MotionEvent.ACTION_POINTER_DOWN: //each finger registers one of these to make multitouch highlighting registration possible
			case MotionEvent.ACTION_DOWN: //this event is on initial touch down regardless of multitouch
				view.setBackgroundColor(Color.parseColor("#33ccff"));
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				view.setBackgroundColor(Color.parseColor("#ffffff"));
				//This determines if the finger is still in the GUI element when it is lifted.
				if(!rect.contains(view.getLeft() + (int) Event.getX(), view.getTop() + (int) Event.getY()))
					activate = false;
				else
					activate = true;
				break;

			case MotionEvent.ACTION_CANCEL: //simply resets object to new state.
				view.setBackgroundColor(Color.parseColor("#ffffff"));
				break;

			case MotionEvent.ACTION_MOVE: //This resets the highlight when finger moves outside the GUI element of interest
				if(!rect.contains(view.getLeft() + (int) Event.getX(), view.getTop() + (int) Event.getY()))
					view.setBackgroundColor(Color.parseColor("#ffffff"));

				break;
		}

		return activate;

	}

}

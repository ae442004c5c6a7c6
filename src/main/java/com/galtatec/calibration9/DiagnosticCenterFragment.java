package com.galtatec.calibration9;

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

	//*********************************************
	// 	Member variables
	//*********************************************

	private ImageButton shareButton;
	private CheckBox recordCheckBox;
	private EditText pollFreqField;

	//End group

	private short inputType = 0;
	private short pollingType = 0;
	private boolean polling = false;
	/**
	 * These are the bounds, in ms, that the poll period field is clamped to.
	 */
	private int minPollMs = 500;
	private int maxPollMs = 60000;
	/**
	 * This is the graph x coordinate in seconds. It is reset by Clear, not by stopping.
	 */
	private double elapsedSeconds;
	private boolean storageAllowed = false;
	private boolean recordRequested = false;
	private FileWriter logWriter;
	private File logFile;
	private com.jjoe64.graphview.GraphView graphView;
	private ValueTextView indicator;
	private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
	private ConnectionManager connection = null;
	private final Handler handler = new Handler();
	private String[] labels;

	/**
	 * This parser is static, so it is shared by every instance of the fragment.
	 */
	private static final ModuleConfigCodec dataParser = new ModuleConfigCodec();

	//*********************************************
	// 	Member functions
	//*********************************************

	//Method for building log file name
	private String buildFileName(){

		Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		//Set device tag name as first part of file name
		String fileName = connection.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]","");

		Log.i("device", connection.deviceProperties.get("TAGNAME").toString());

		//Add year to file name
		fileName = fileName + "_" + String.valueOf(currentDate.get(Calendar.YEAR));

		//Add month to file name
		if ((currentDate.get(Calendar.MONTH) + 1) < 10){

			fileName = fileName + "0" + String.valueOf(currentDate.get(Calendar.MONTH) + 1);

		}else{

			fileName = fileName + String.valueOf(currentDate.get(Calendar.MONTH) + 1);

		}

		//Add day of month to file name
		if (currentDate.get(Calendar.DAY_OF_MONTH) < 10){

			fileName = fileName + "0" + String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH)) + "T";

		}else{

			fileName = fileName + String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH)) + "T";

		}

		//Add hour of day to file name
		if (currentDate.get(Calendar.HOUR_OF_DAY) < 10){

			fileName = fileName + "0" + currentDate.get(Calendar.HOUR_OF_DAY);

		}else{

			fileName = fileName + currentDate.get(Calendar.HOUR_OF_DAY);

		}

		//Add minute to file name
		if (currentDate.get(Calendar.MINUTE) < 10){

			fileName = fileName + "0" + currentDate.get(Calendar.MINUTE);

		}else{

			fileName = fileName + currentDate.get(Calendar.MINUTE);

		}

		//Add second to file name
		if (currentDate.get(Calendar.SECOND) < 10){

			// The seconds field ends the timestamp, then the .csv extension is added.
			fileName = fileName + "0" + currentDate.get(Calendar.SECOND) + "Z.csv";

		}else{

			fileName = fileName + currentDate.get(Calendar.SECOND) + "Z.csv";

		}

		Log.i("file","Created");

		return fileName;
	}

	//Set input/polling type and graph area with correct initial values
	private void loadConfigUi(View view){
		//Get input type the user has selected in the config menu
		inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
		pollingType = (Short) connection.deviceProperties.get("POLLING_TYPE");

		//Change to not polling initially
		polling = false;

		Resources res = getResources();

		Button pollBtn = (Button) view.findViewById(R.id.Start_Polling);

		//Set button text to 'start polling'
		pollBtn.setText("START POLLING");

		//Reset indicator if this is the indicator menu
		if ((indicator != null) & (pollingType == 0)){

			indicator.setText("");

		}

		//Get input type array
		labels = res.getStringArray(R.array.Input_Type_uB49);
		//Set text view to input type as a string
		TextView inputText = (TextView) view.findViewById(R.id.TestInputType);
		//Get input type string based on input type as int
		inputText.setText(labels[inputType]);

		//Get polling type array
		labels = res.getStringArray(R.array.Polling_Type);
		//Set text view to polling type as a string
		TextView pollingText = (TextView) view.findViewById(R.id.Indicator_TextView);
		//Get polling type string based on polling type as int
		pollingText.setText(labels[pollingType]);

		//Check if storage permission has been granted
		storageAllowed = hasStoragePermission();

		// This re-checks the box the user ticked before granting permission, once the grant is
		// seen on the next refresh.
		if (recordRequested && storageAllowed) {
			//The app has already requested permission
			//Now the requested permission has been granted
			//Check box that was previously requested
			recordCheckBox.setChecked(true);

		}
	}

	//Check if the item in the list was selected for menu button
	private boolean highlightOnTouch(View itemToHighlight, MotionEvent event){

		boolean inBorder = false;
		int action = event.getActionMasked();
		//Get rectangle dimensions around button
		Rect buttonBorder = new Rect(itemToHighlight.getLeft(),itemToHighlight.getTop(),itemToHighlight.getRight(), itemToHighlight.getBottom());

		switch (action) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:

			//Highlight item if it is pressed
			itemToHighlight.setBackgroundColor(0xFF33CCFF);

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:

			//De-highlight item when finger is lifted off screen
			itemToHighlight.setBackgroundColor(0xFFFFFFFF);

			//inBorder variable is only necessary for the up/down action
			inBorder = buttonBorder.contains(itemToHighlight.getLeft() + (int) event.getX(),itemToHighlight.getTop() + (int) event.getY());

			break;

		case MotionEvent.ACTION_CANCEL:

			//De-highlight item if the touch is canceled
			itemToHighlight.setBackgroundColor(0xFFFFFFFF);

			break;

		case MotionEvent.ACTION_MOVE:
			//If the touch has moved outside of the button, just de-highlight button
			if (!buttonBorder.contains(itemToHighlight.getLeft() + (int) event.getX(),itemToHighlight.getTop() + (int) event.getY())){

				//De-highlight item if moved off the button
				itemToHighlight.setBackgroundColor(0xFFFFFFFF);

			}

			break;

		default:break;
		}

		// This is true only for an up event that ends inside the view, so a drag off the item
		// never opens the list.
		return(inBorder);
	}

	private void setupGraphArea(View view){
		//Get resources
		Resources res = getResources();
		Typeface fontIndicator;
		NumberFormat xLabelFormat;
		NumberFormat yLabelFormat;
		//Set up graph area layout
		LinearLayout graphArea = (LinearLayout) view.findViewById(R.id.GraphArea);

		//Initialize buttons
		Button clearBtn = (Button) view.findViewById(R.id.Clear_Data);
		Button pollBtn = (Button) view.findViewById(R.id.Start_Polling);

		//Set button text to 'start polling'
		pollBtn.setText("START POLLING");

		//Clear layout
		graphArea.removeAllViews();

		switch (pollingType){

		//If the polling type is indicator
		case 0:
			//Set digital indicator font
			fontIndicator = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

			//Initialize custom text view
			indicator = new ValueTextView(getActivity());

			//----- Indicator characteristics -----//
			//Set single line
			indicator.setMaxLines(1);
			//Set digital indicator font
			indicator.setTypeface(fontIndicator);
			//Set text color
			indicator.setTextColor(Color.parseColor("#56AACF"));
			//Set text size
			indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
			//Center gravity
			indicator.setGravity(Gravity.CENTER_HORIZONTAL);
			//Set background color to white
			indicator.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			//Initial text
			indicator.setText("");

			//Add indicator to graph area layout
			graphArea.addView(indicator);

			//Make polling period editable
			pollFreqField.setEnabled(true);
			pollFreqField.setAlpha(1.0f);

			break;

			//If the polling type is graph
		case 1:
			//Initialize graphview
			graphView = new com.jjoe64.graphview.GraphView(getActivity());

			//Set title of graph
			graphView.setTitle(connection.deviceProperties.get("TAGNAME") + " Polling Graph");

			graphView.getViewport().setBackgroundColor(0);

			//Set level of precision for data on graph axis
			xLabelFormat = NumberFormat.getInstance();
			xLabelFormat.setMinimumFractionDigits(1);

			//Set level of precision for value read
			yLabelFormat = NumberFormat.getInstance();
			// Three integer and three fraction digits are fixed. For example, 7.5 is formatted as
			// 007.500.
			yLabelFormat.setMinimumIntegerDigits(3);
			yLabelFormat.setMaximumIntegerDigits(3);
			yLabelFormat.setMinimumFractionDigits(3);
			yLabelFormat.setMaximumFractionDigits(3);

			//Set formatting based on above
			final DefaultLabelFormatter formatter = new DefaultLabelFormatter(xLabelFormat, yLabelFormat);

			//Apply formatter to graph axis
			graphView.getGridLabelRenderer().setLabelFormatter(formatter);

			//Attach series data
			graphView.addSeries(series);

			//Configure viewport range and behaviour
			graphView.getViewport().setXAxisBoundsManual(true);
			graphView.getViewport().setMinX(0.0);
			if (pollFreqField.getText().toString().isEmpty()) {
				pollFreqField.setText(String.valueOf(minPollMs));
			}
			// The visible x range in seconds is the period in ms divided by 100. For example, 500
			// ms gives 5.0 s, which holds 10 samples at 0.5 s each.
			graphView.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString()) / 100L);
			graphView.getViewport().setScrollable(true);
			graphView.getViewport().setScalable(true);

			//Configure grid label renderer
			graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
			graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
			graphView.getGridLabelRenderer().setNumVerticalLabels(6);

			//Add graph to graph area layout
			graphArea.addView(graphView);

			//Activate clear data button
			clearBtn.setAlpha(1.0f);
			clearBtn.setClickable(true);

			//Activate record checkbox
			recordCheckBox.setAlpha(1.0f);
			recordCheckBox.setClickable(true);

			break;

			//In the default case just do nothing
		default:
			break;
		}
	}

	//Update according to sampled data
	public void onSample(float readVal) {
		//Update indicator according to polling type

		String value;

		switch (pollingType){

		// If in indicator mode
		case 0:

			//Get indicator labels
			labels =  getResources().getStringArray(R.array.Poll_Units_uB31);

			//Format value to 3 decimal places
			value = String.format(Locale.getDefault(), "%.3f", readVal);
			indicator.setText(value + labels[0]);

			//Notify indicator of the new value
			indicator.refresh();

			break;

			//In graph mode
		case 1:

			//Increment x value for live graphing
			elapsedSeconds += Double.parseDouble(pollFreqField.getText().toString())/1000.0;

			//Stream in data to graph
			series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, readVal), true, 5000);

			// Each sample writes one line, "seconds,value", with seconds to one decimal place. If
			// a write fails, recording stops and the point is still plotted.
			if (recordCheckBox.isChecked()){

				try {
					//Record data to the log file
					value = String.format(Locale.US, "%.1f", elapsedSeconds);
					logWriter.write(value + "," + String.valueOf(readVal) + "\n");
					Log.i("data", "written");
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("write", "failed");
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

	//Receives data whenever DATAUPDATE is broadcast
	BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			//On data update
			if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

				//If this is a sampling command
				if (dataParser.parseResponse(intent.getByteArrayExtra("VALUE")).getCommand() == 2){

					float readVal = dataParser.parseScaledFloat(intent.getByteArrayExtra("VALUE"));

					onSample(readVal);

				}

			}
		}
	};

	//Runnable which polls at the designated period
	private final Runnable pollRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// This reschedules only while polling is true. Clearing the flag without removing
			// callbacks still ends the loop after one more run.
			dataParser.readInputs();

			//If still polling
			if (polling)
				//Request a sample again in defined ms
				handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
		}
	};

	//Inflate the diagnostic center view and set up its controls
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		//Inflate view
		View view = inflater.inflate(R.layout.fragment_diagnostic_center, container,
				false);

		//Assign objects with their page values
		recordCheckBox = (CheckBox) view.findViewById(R.id.record);

		shareButton = (ImageButton) view.findViewById(R.id.shareButton);
		final Button clearBtn = (Button) view.findViewById(R.id.Clear_Data);
		pollFreqField = (EditText) view.findViewById(R.id.pollFreq);

		//Disable share button
		shareButton.setAlpha(0.5f);
		shareButton.setClickable(false);
		shareButton.setEnabled(false);

		if (connection.deviceProperties.get("DEVICE_NAME") != null) {
			loadConfigUi(view);
		}
		setupGraphArea(view);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Android M Permission check
			if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("This app needs permission to write to storage access");
				builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					@TargetApi(Build.VERSION_CODES.M)
					public void onDismiss(DialogInterface dialog) {

						// Permission is requested with code 1 only after the dialog is dismissed,
						// so the explanation is always seen first.
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);

					}

				});
				builder.show();
			}

		}else if (!hasStoragePermission()){
			//If the phone is not running android M
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("This app needs permission to write to storage access");
			builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.M)
				public void onDismiss(DialogInterface dialog) {

					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);

				}

			});
			builder.show();
		}

		//Check the entered polling period to make sure it is valid
		pollFreqField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(pollFreqField.getText().toString().isEmpty())
				{
					pollFreqField.setText(String.valueOf(minPollMs));
				}
				//Enforce limit on short initial frequency
				if(Double.parseDouble(pollFreqField.getText().toString()) < minPollMs)
				{
					pollFreqField.setText(String.valueOf(minPollMs));
				}
				//Enforce limit on long frequency
				if(Double.parseDouble(pollFreqField.getText().toString()) > maxPollMs)
				{
					pollFreqField.setText(String.valueOf(maxPollMs));
				}
				//Round off the poll frequency to prevent arithmetic errors in axis scaling
				Long roundHundreds = Long.valueOf(Long.valueOf((long) Double.parseDouble(
						pollFreqField.getText().toString())) / 100) * 100;
				pollFreqField.setText(roundHundreds.toString());

			}
		});

		//Setup share button on a click listener
		view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				final Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");

				//Set uri for e-mail attachment

				Uri uri = Uri.fromFile(logFile);

				// Above M, the file is shared through a FileProvider with this authority. On M and
				// older, a plain file URI is sent instead.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

					//Add file attachment to email
					emailIntent.putExtra(
							Intent.EXTRA_STREAM,
							FileProvider.getUriForFile(
									getActivity(),
									"com.galtatec.file.provider",
									logFile));

				}else{

					//Use file uri for android M and older
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

				}

				//Provide a choice of apps to use for sharing
				startActivity(Intent.createChooser(emailIntent,
						"Send eMail.."));

			}

		});

		//Setup record option as a popup notification on a click listener
		view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {

			//If the checkbox is clicked
			@Override
			public void onClick(View v) {

				//Determine if storage permission has already been allowed
				storageAllowed = hasStoragePermission();

				//If the checkbox has been checked
				if(recordCheckBox.isChecked()) {

					//Remember the attempt to record data
					recordRequested = true;

				} else {

					//Reset this variable if the checkbox is no longer checked
					recordRequested = false;

				}

				//If Android M and permission has not been granted
				if(!storageAllowed){

					//Un-check check box
					recordCheckBox.setChecked(false);

					//Show pop up to request permission
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("This app needs storage access");
					builder.setMessage("Storage permission is necessary to save the input data.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						@TargetApi(Build.VERSION_CODES.M)
						public void onDismiss(DialogInterface dialog) {
							//Request permission to write external storage
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});
					builder.show();
				}

				//Refresh input type and polling type based on user input
				loadConfigUi(getView());

			}

		});

		view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				//Determine if user has selected button
				if(highlightOnTouch(view, event)){

					//If button is identified as pressed then perform the click
					view.performClick();

					//Create an intent to open the indicator options list
					final Intent indicatorType = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

					//Indicate to the new activity what list items will be displayed
					indicatorType.putExtra("StringListId", R.array.Polling_Type);

					//Indicate to the new activity what item is selected
					indicatorType.putExtra("SelectedItem", (int) pollingType);

					//Header to indicate which list is being displayed
					indicatorType.putExtra("Header", "Indicator Options");

					//Launch activity, wait for results
					startActivityForResult(indicatorType, 6);
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

				}

				//Consume the touch event
				return true;
			}

		});

		//Setup start/stop polling button with click listener
		final Button startButton = (Button) view.findViewById(R.id.Start_Polling);

		view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {


				//Disable share button
				shareButton.setAlpha(0.5f);
				shareButton.setClickable(false);
				shareButton.setEnabled(false);

				//If currently polling
				if (polling){

					//Stop polling
					handler.removeCallbacks(pollRunnable);
					//Change button label
					startButton.setText("START POLLING");
					//Set notification that polling has stopped
					polling = false;

					//Clear indicator text
					indicator.setText("");

					//Make polling period editable
					pollFreqField.setEnabled(true);
					pollFreqField.setAlpha(1.0f);

					//Do not allow user to toggle recording option
					if (recordCheckBox.isChecked()){

						//Make recording checkbox not clickable
						recordCheckBox.setAlpha(0.5f);
						recordCheckBox.setClickable(false);

					}else{
						//Make recording optional again
						recordCheckBox.setAlpha(1.0f);
						recordCheckBox.setClickable(true);

					}

				} else {

					//If record checkbox is still clickable (has not been recording data yet)
					if((recordCheckBox.isClickable() == true) & (recordCheckBox.isChecked() == true)){

						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						//Update button to reflect new methods of clearing data
						clearBtn.setText("SAVE & CLEAR");

						Log.i("file", "Starting");
						//Create csv log file
						String fileName = buildFileName();

						Log.i("filename", fileName);

						Environment.getExternalStoragePublicDirectory(
								"Galtatec").mkdir();
						logFile = new File(Environment.getExternalStoragePublicDirectory(
								"Galtatec"), fileName);

						try {

							//Make logfile writer
							Environment.getExternalStoragePublicDirectory(
									"Galtatec").mkdir();
							logWriter = new FileWriter(logFile);

							Log.i("file","started");

						} catch (IOException e1) {
							e1.printStackTrace();
							recordRequested = false;
							recordCheckBox.setChecked(false);
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							clearBtn.setText("CLEAR DATA");
						}

					}

					if(pollFreqField.getText().toString().isEmpty())
					{
						pollFreqField.setText(String.valueOf(minPollMs));
					}
					//Enforce limit on short initial frequency
					if(Double.parseDouble(pollFreqField.getText().toString()) < minPollMs)
					{
						pollFreqField.setText(String.valueOf(minPollMs));
					}
					//Enforce limit on long frequency
					if(Double.parseDouble(pollFreqField.getText().toString()) > maxPollMs)
					{
						pollFreqField.setText(String.valueOf(maxPollMs));
					}
					//Round off the poll frequency to prevent arithmetic errors in axis scaling
					Long roundHundreds = Long.valueOf(Long.valueOf((long) Double.parseDouble(
							pollFreqField.getText().toString())) / 100) * 100;
					pollFreqField.setText(roundHundreds.toString());

					//Make sure that polling period cannot be edited while polling
					if(pollFreqField.isEnabled()){
						//If this is a new graph, re-create graph
						setupGraphArea(getView());
					}

					//Disable text editing
					pollFreqField.setEnabled(false);
					pollFreqField.setAlpha(0.5f);
					//Wait one polling period then poll
					handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
					//Change start/stop button label
					startButton.setText("STOP POLLING");
					//Set notification that polling has started
					polling = true;

					//Disable record if polling is on
					recordCheckBox.setAlpha(0.5f);
					recordCheckBox.setClickable(false);

				}

			}

		});

		view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (pollFreqField.getText().toString().isEmpty()) {
					pollFreqField.setText(String.valueOf(minPollMs));
				}
				//Reset graph data - for new graph
				series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);

				//Update button text
				clearBtn.setText("CLEAR DATA");

				//If record checkbox is not clickable (already recording data)
				if((recordCheckBox.isChecked() == true) & (recordCheckBox.isClickable() == false)){

					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					//Try closing the writer
					try {

						logWriter.close();

						MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										Log.i("ExternalStorage", "Scanned " + path + ":");
										Log.i("ExternalStorage", "-> uri=" + uri);
									}
								});

						Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();

					} catch (IOException e1) {
						e1.printStackTrace();
					}

					//Make record optional again
					recordCheckBox.setAlpha(1.0f);
					recordCheckBox.setClickable(true);

					//Make share button available
					shareButton.setAlpha(1.0f);
					shareButton.setClickable(true);
					shareButton.setEnabled(true);

				}

				//Make editable again
				pollFreqField.setEnabled(true);
				pollFreqField.setAlpha(1.0f);

				//On clear - stop polling
				handler.removeCallbacks(pollRunnable);

				//Stop polling
				polling = false;

				//Re create graph
				setupGraphArea(getView());

				//Restart x value for range on graph
				elapsedSeconds = -Double.parseDouble(pollFreqField.getText().toString())/1000.0;

			}

		});

		//Return inflated view
		return view;
	}

	//Intent manages result which tells which polling type has been selected
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			//On result from indicator options list
			if (requestCode == 6)
			{
				//Obtain index of selected item
				pollingType = (short) data.getIntExtra("ReturnSelected", 0);

				// The short is autoboxed to Short, which matches the cast loadConfigUi uses when
				// it reads the key back.
				connection.deviceProperties.put("POLLING_TYPE", pollingType);

				loadConfigUi(getView());
				setupGraphArea(getView());

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		connection = (ConnectionManager) getActivity().getApplication();

		//Store the current polling type
		connection.deviceProperties.put("POLLING_TYPE", pollingType);

		series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[] {
		});

	}

	//Determine if the storage access permission has been granted by the user
	public boolean hasStoragePermission() {

		//If player is using an android version older than M, permission is automatically granted
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||

				//If android M or newer, check approval of permission
				(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

						== PackageManager.PERMISSION_GRANTED));

	}

	//Hide the keyboard
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		//If the fragment is no longer visible to the user
		if(isResumed() && !isVisibleToUser)
		{
			//Stop polling if user entered tab then navigated to another tab
			handler.removeCallbacks(pollRunnable);
			polling = false;
			loadConfigUi(getView());

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupGraphArea(getView());
		// Samples arrive only while the fragment is resumed. onPause() unregisters this receiver.
		getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

		//If there is no device connected
		if (connection.deviceProperties.get("DEVICE_NAME") == null) {

			NavUtils.navigateUpFromSameTask(getActivity());

		}else{

			//Refresh input type and polling type based on user input
			loadConfigUi(getView());

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		//If the checkbox is checked
		if((recordCheckBox.isChecked() == true) & (recordCheckBox.isClickable() == false)){

			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//Save data
			try {

				logWriter.close();

				MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});

				Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		//Stop polling
		handler.removeCallbacks(pollRunnable);

		//Stops polling
		polling = false;

		// This pairs with the registration in onResume(). The receiver must be registered exactly once
		// before this call.
		getActivity().unregisterReceiver(dataReceiver);
	}
}

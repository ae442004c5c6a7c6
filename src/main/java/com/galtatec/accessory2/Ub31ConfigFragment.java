/*
 * Shows and edits a device's configuration, keeping every value in the application-wide
 * `deviceProperties` map on `ConnectionManager` and copying it to and from the edit boxes,
 * switches and labels of the layout. `populateViews` copies map values into the widgets.
 * Focus-loss validators and the switch listeners write user edits back into the map. The static
 * `commands` object requests or sends the configuration, and replies arrive as DATAUPDATE
 * broadcasts handled by `dataReceiver`. Each request arms a 1500 ms timeout that reports an error
 * unless a reply cancels it first. `onCreate` must set `app` before `onCreateView` uses it, and
 * `onResume`/`onPause` register and unregister the receiver.
 */
package com.galtatec.accessory2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Ub31ConfigFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment; it is held true while the code
	 * itself clears focus or repopulates the boxes, and reset to false afterwards.
	 */
	private static boolean isUpdatingFields = false;
	/**
	 * Set by onPause and cleared by onResume; while true, the focus-loss handlers save edits but
	 * skip repopulating the views.
	 */
	private static boolean isPaused = false;

	//variables for configuration screen
	private byte inputType = 0;
	private byte filterLevel = 0;
	private int alarmEnable = 0;
	private int alarmReverse = 0;
	private float setpoint = 0;
	private float deadband = 0;
	private float scaleLow = 0;
	private float scaleHigh = 0;
	private float scaleOutLow = 0;
	private float scaleOutHigh = 0;
	private byte outputType = 0;
	private String tagName = "";
	/**
	 * Scratch array that populateViews refills from several string-array resources in turn.
	 */
	private String[] resourceStrings;
	private EditText inputZeroBox;
	private EditText inputFullBox;
	private EditText outputZeroBox;
	private EditText outputFullBox;
	private EditText setpointBox;
	private EditText deadbandBox;
	private EditText tagNameBox;
	private Switch alarmEnableSwitch;
	private Switch alarmBreakSwitch;


	private ConnectionManager app;
	/**
	 * Static and shared by all instances; it loads defaults, builds read and write requests, and
	 * decodes reply packets.
	 */
	public static final TransmitterConfig commands = new TransmitterConfig();

	/**
	 * Looks the boxes up again through getView(), so it may only run while the view exists; text
	 * that does not parse is stored as 0.0, e.g. "abc" in the deadband box stores DEADBAND = 0.0.
	 */
	private void saveInputs(){
		inputZeroBox  = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputZeroBox  = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
		setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
		deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
		tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
		
		scaleLow = parseFloat(inputZeroBox);
		scaleHigh = parseFloat(inputFullBox);
		scaleOutLow = parseFloat(outputZeroBox);
		scaleOutHigh = parseFloat(outputFullBox);
		setpoint = parseFloat(setpointBox);
		deadband = parseFloat(deadbandBox);
		tagName = tagNameBox.getText().toString();
		
		//send saved data to application
		app.deviceProperties.put("SCALE_LOW", scaleLow);
		app.deviceProperties.put("SCALE_HIGH", scaleHigh);
		app.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
		app.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
		app.deviceProperties.put("SETPOINT", setpoint);
		app.deviceProperties.put("DEADBAND", deadband);
		app.deviceProperties.put("TAGNAME", tagName);		
	}
	
	/**
	 * Also assigns `app`; any non-null INITIALIZED entry counts, whatever its value.
	 */
	private boolean isInitialized(){
		app = (ConnectionManager) getActivity().getApplication();
		if(app.deviceProperties.get("INITIALIZED") != null){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Float.valueOf reads "12.5" as 12.5; empty text or "1,5" throws NumberFormatException, so the
	 * result stays 0.
	 */
	private float parseFloat(EditText editText){
		float value = 0;
		try{
			value = Float.valueOf(editText.getText().toString());
		}
		catch(NumberFormatException e){
			//do nothing, value will remain 0.000
		}
		return value;
	}
	
	/**
	 * One handler is shared by the read, write and startup requests, so each of them can cancel
	 * the single pending timeout before re-arming it.
	 */
	private final Handler handler = new Handler(); 
	/**
	 * Runs 1500 ms after a request unless dataReceiver removes it first; the isAdded check avoids
	 * calling getResources on a fragment that has been detached.
	 */
	Runnable timeoutRunnable = new Runnable(){
		@Override
		public void run(){
			if(isAdded()){
				broadcastStatus(getResources().getString(R.string.Error));
			}
		}
	};

	/**
	 * Replaces any earlier focus listener on the box, so calling configureRangeValidators again
	 * just swaps in new bounds. For example, with bounds -2..22, typing 25 sets the text to
	 * "22.0"; saveInputs then reads that clamped text, and populateViews shows it as "22.000".
	 */
	private void setRangeValidator(final EditText editText, final float min, final float max){
		editText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(!hasFocus){
					float value = parseFloat(editText);
					if (value < min) {
						editText.setText(Float.toString(min));
					}
					if (value > max) {
						editText.setText(Float.toString(max));
					}
					
					saveInputs();
				
					if(isUpdatingFields == true)
					{
						//do nothing if program sets text
					}
					else if(app.deviceProperties.get("DEVICE_NAME") == null){
						//do nothing if no active connection
					}
					if (isPaused == false) {
						populateViews(getView());
					}
				}
			}
		});
	}

	/**
	 * Works like setRangeValidator, but clamping only happens when checkRange is true; with false,
	 * losing focus just saves all boxes and refreshes the views.
	 */
	private void setConditionalRangeValidator(final EditText editText, final float min, final float max, final boolean checkRange){
		editText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(!hasFocus){					
					float value = parseFloat(editText);
					if (checkRange) {
						if (value < min) {
							editText.setText(Float.toString(min));
						}
						if (value > max) {
							editText.setText(Float.toString(max));
						}
					}
					
					saveInputs();
				
					if(isUpdatingFields == true)
					{
						//do nothing if program sets text
					}
					else if(app.deviceProperties.get("DEVICE_NAME") == null){
						//do nothing if no active connection
					}
					if (isPaused == false) {
						populateViews(getView());
					}
				}
			}
		});
	}
	
	/**
	 * Clearing focus makes the focused box's focus listener run, which saves its pending edit into
	 * the map before the caller goes on; isUpdatingFields holds the given value only during these
	 * calls.
	 */
	private void clearFieldFocus(boolean updatingFields){
		inputZeroBox  = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullBox = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputZeroBox  = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullBox = (EditText) getView().findViewById(R.id.Output_Full_Label);
		setpointBox = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
		deadbandBox = (EditText) getView().findViewById(R.id.Deadband_EditBox);
		tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
		
		isUpdatingFields = updatingFields;
		inputZeroBox.clearFocus();
		inputFullBox.clearFocus();
		outputZeroBox.clearFocus();
		outputFullBox.clearFocus();
		setpointBox.clearFocus();
		deadbandBox.clearFocus();
		tagNameBox.clearFocus();
		isUpdatingFields = false;
	}
	
	/**
	 * Returns true only for a release inside the view. Event coordinates are relative to the view,
	 * so they are offset by left/top to compare against the rectangle in parent coordinates. For
	 * example, with left 50 and width 100, a release at x=120 tests 170, which is outside 50..149,
	 * so the result is false.
	 */
	private boolean handleButtonTouch(View view, MotionEvent event){
		clearFieldFocus(true);
		boolean inBounds;
		int action = event.getActionMasked();
		Rect rect = new Rect(view.getLeft(), view.getTop(),
								view.getRight(), view.getBottom());

		switch(action){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			// Highlights the button while pressed; every other outcome restores white.
			view.setBackgroundColor(0xFF33CCFF);
			inBounds = false;
			break;

			case MotionEvent.ACTION_MOVE:
			if(!rect.contains(view.getLeft() + (int)event.getX(),
							  view.getTop() + (int)event.getY())){
				view.setBackgroundColor(0xFFFFFFFF);
			}
			inBounds = false;
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			view.setBackgroundColor(0xFFFFFFFF);
			inBounds = rect.contains(view.getLeft() + (int)event.getX(),
									 view.getTop() + (int)event.getY());
			break;

			case MotionEvent.ACTION_CANCEL:
			view.setBackgroundColor(0xFFFFFFFF);
			inBounds = false;
			break;

			default: inBounds = false;
		}
		return inBounds;
	}
	
	/**
	 * Widens each nominal range by 10% on both ends. Input type 1 gives 4..20 (span 16), so the
	 * bounds become 2.4..21.6 and the deadband range 0..17.6; type 0 gives -2..22 and deadband
	 * 0..22. Any other input type leaves every bound at 0.
	 */
	private void configureRangeValidators(View view){
		
		//determine range of allowed values
		float lowBounds = 0;
		float highBounds = 0;
		switch (inputType) {
		case (0):
			lowBounds = 0;
			highBounds = 20;
			break;
		case (1):
			lowBounds = 4;
			highBounds = 20;
			break;
		}
		
		// The deadband limit is the span plus 10%, not an absolute range, because it is a width
		// rather than a level.
		float scaleMult = 0.1f; //allow an extra 10%
		float rangeBounds = highBounds - lowBounds;
		lowBounds -= (scaleMult*rangeBounds);
		highBounds += (scaleMult*rangeBounds);
		float setpointDeadbandBounds = rangeBounds + (scaleMult*rangeBounds);
		
		//apply range check to inputs
		setRangeValidator((EditText) view.findViewById(R.id.Input_Zero_Label), lowBounds, highBounds);
		setRangeValidator((EditText) view.findViewById(R.id.Input_Full_Label), lowBounds, highBounds);
		setRangeValidator((EditText) view.findViewById(R.id.Setpoint_EditBox), lowBounds, highBounds);
		setRangeValidator((EditText) view.findViewById(R.id.Deadband_EditBox), 0, setpointDeadbandBounds);	
		
		//determine range of allowed values, unknown output types keep the input range
		switch (outputType) { //Output_Type_UB
		case (0):
			lowBounds = -5;
			highBounds = 5;
			break;
		case (1):
			lowBounds = 0;
			highBounds = 5;
			break;
		}
		
		//apply range check to outputs
		scaleMult = 0.1f; //allow an extra 10%
		rangeBounds = highBounds - lowBounds;
		lowBounds -= (scaleMult*rangeBounds);
		highBounds += (scaleMult*rangeBounds);		
		setRangeValidator((EditText) view.findViewById(R.id.Output_Zero_Label), lowBounds, highBounds);
		setRangeValidator((EditText) view.findViewById(R.id.Output_Full_Label), lowBounds, highBounds);
		
		//no range check for the tag name, all entries allowed
		setConditionalRangeValidator((EditText) view.findViewById(R.id.TagName_EditBox), 0, 0, false);	
	}

	/**
	 * Needs an attached activity to send; the status text travels in the STATUS extra of a
	 * broadcast with action com.galtatec.intent.STATUS.
	 */
	private void broadcastStatus(String status) 
	{
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", status);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ub31_config, container, false);
		// Depends on `app` having been set in onCreate; the widgets are filled only when a device
		// name is recorded.
		if(app.deviceProperties.get("DEVICE_NAME") != null){
			populateViews(view);
		}
		configureRangeValidators(view);

		// Returns true for every event so the button gets the full gesture; the picker opens only
		// when handleButtonTouch reports a release inside. Request code 0 is matched in
		// onActivityResult.
		view.findViewById(R.id.Input_Type_Button).setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event){
				if(handleButtonTouch(view, event)){
					view.performClick();
					Intent getItem = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					getItem.putExtra("StringListId", R.array.Input_Type_uB32);
					getItem.putExtra("SelectedItem", (int) inputType);
					getItem.putExtra("Header", "Input Type Options");
					startActivityForResult(getItem, 0);
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				return true;
			}
		});

		alarmEnableSwitch = (Switch) view.findViewById(R.id.Alarm_Enable);
		// The map is updated as soon as the switch changes; populateViews calling setChecked also
		// runs this listener and writes the same value back.
		alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					app.deviceProperties.put("ALARM_ENABLE", 1);
				} else {
					app.deviceProperties.put("ALARM_ENABLE", 0);
				}
			}
		});

		alarmBreakSwitch = (Switch) view.findViewById(R.id.Alarm_Break);
		alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					app.deviceProperties.put("ALARM_REVERSE", 1);
				} else {
					app.deviceProperties.put("ALARM_REVERSE", 0);
				}
			}
		});
		
		view.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				commands.requestConfig();
				// Removing before posting keeps at most one timeout pending when the button is
				// pressed repeatedly.
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}
		});

		view.findViewById(R.id.Write_Config).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing focus first saves an edit still open in a box into the map, so
				// sendConfig sees it.
				clearFieldFocus(true);
				commands.sendConfig();
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}			
		});

		view.findViewById(R.id.Output_Range_Button).setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event){
				if(handleButtonTouch(view, event)){
					view.performClick();
					Intent getItem = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					getItem.putExtra("StringListId", R.array.Output_Type_UB);
					getItem.putExtra("SelectedItem", (int) outputType);
					getItem.putExtra("Header", "Output Type Options");
					// Request code 2 selects the output-type branch of onActivityResult.
					startActivityForResult(getItem, 2);
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				return true;
			}
		});
		return view;
	}

	/**
	 * Results other than RESULT_OK are ignored; a missing ReturnSelected extra counts as item 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK){
			if (requestCode == 0) {
				// Choosing a new input type resets the input scale to that type's defaults, e.g.
				// item 1 stores SCALE_LOW 4 and SCALE_HIGH 20; any other index keeps the previous
				// scale values.
				inputType = (byte) intent.getIntExtra("ReturnSelected", 0);
				app.deviceProperties.put("INPUT_TYPE", inputType);
				configureRangeValidators(getView());
				switch (inputType) {
				case (0):
					scaleLow = 0;
					scaleHigh = 20;
					break;
				case (1):
					scaleLow = 4;
					scaleHigh = 20;
					break;
				}
				app.deviceProperties.put("SCALE_LOW", scaleLow);
				app.deviceProperties.put("SCALE_HIGH", scaleHigh);
			}
			if (requestCode == 1) {
				filterLevel = (byte) intent.getIntExtra("ReturnSelected", 0);
				app.deviceProperties.put("FILTER_LEVEL", filterLevel);
			}
			if (requestCode == 2) {
				// Choosing item 0 stores an output scale of -5..5 and item 1 stores 0..5; any
				// other index keeps the previous values but still records the type.
				outputType = (byte) intent.getIntExtra("ReturnSelected", 0);			
				switch (outputType) { //Output_Type_UB
				case (0):
					scaleOutLow = -5;
					scaleOutHigh = 5;
					break;
				case (1):
					scaleOutLow = 0;
					scaleOutHigh = 5;
					break;
				}
				app.deviceProperties.put("OUTPUT_TYPE", outputType);
				app.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
				app.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
			}
			// Refreshes every widget from the map, which now holds the newly chosen values.
			populateViews(getView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); 

		app = (ConnectionManager) getActivity().getApplication();//initialize main configuration options
		// Only the first instance in the application process loads defaults and requests the
		// configuration; the INITIALIZED entry makes later instances skip this.
		if(!isInitialized()){//load default property values
			commands.loadDefaults();
			commands.requestConfig();
			app.deviceProperties.put("INITIALIZED", true);
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 1500);
		}
	}//end onCreate
	
	/**
	 * Each key must be present and hold the boxed type its cast expects (Byte for the type and
	 * filter entries, Integer for the alarm flags, Float for the scales, String for the tag), or
	 * the cast fails. The type bytes are also used as array indexes, so they must fall within
	 * their resource arrays.
	 */
	public void populateViews(View view){
		//Load first view
		inputType = (byte)app.deviceProperties.get("INPUT_TYPE");
		filterLevel = (byte)app.deviceProperties.get("FILTER_LEVEL");
		alarmEnable = (int) app.deviceProperties.get("ALARM_ENABLE");
		alarmReverse = (int) app.deviceProperties.get("ALARM_REVERSE");
		setpoint = (float) app.deviceProperties.get("SETPOINT");
		deadband = (float) app.deviceProperties.get("DEADBAND");
		tagName = (String) app.deviceProperties.get("TAGNAME");
		scaleLow = (float) app.deviceProperties.get("SCALE_LOW");
		scaleHigh = (float) app.deviceProperties.get("SCALE_HIGH");
		scaleOutLow = (float) app.deviceProperties.get("SCALE_OUT_LOW");
		scaleOutHigh = (float) app.deviceProperties.get("SCALE_OUT_HIGH");
		outputType = (byte) app.deviceProperties.get("OUTPUT_TYPE");
		
		//Set input type
		Resources resources = getResources();
		resourceStrings = resources.getStringArray(R.array.Input_Type_uB32);
		TextView tv = (TextView) view.findViewById(R.id.Input_Type_TextView);
		tv.setText(resourceStrings[inputType]);
		
		Switch inputSwitch = (Switch) view.findViewById(R.id.Alarm_Enable);
		if(alarmEnable == 1) {
			inputSwitch.setChecked(true);
		}
		else {
			inputSwitch.setChecked(false);
		}
		Switch inputSwitch2 = (Switch) view.findViewById(R.id.Alarm_Break);
		if(alarmReverse == 1) {
			inputSwitch2.setChecked(true);
		}
		else {
			inputSwitch2.setChecked(false);
		}
		
		//Set output type
		resourceStrings = resources.getStringArray(R.array.Output_Type_UB);
		tv = (TextView) view.findViewById(R.id.Output_Range_TextView);
		tv.setText(resourceStrings[outputType]);
		
		//Set input scaling
		resourceStrings = resources.getStringArray(R.array.Poll_Units_uB31);
		// Both input unit labels get the second entry of the units array.
		for(int i=0; i<2; i++){
			TextView textView;
			if(i==0){
				textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
			}
			else{
				textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
			}
			textView.setText(resourceStrings[1]);//get units
		}
		
		//Set output scaling
		TextView teText = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
		teText.setText(resourceStrings[0]);//get units		
		teText = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
		teText.setText(resourceStrings[0]);//get units
		teText = (TextView) view.findViewById(R.id.Output_Zero_Label);
		teText.setText(" " + "V");//get units
		teText = (TextView) view.findViewById(R.id.Output_Full_Label);
		teText.setText(" " + "V");//get units

		// Locale.US keeps '.' as the decimal separator, e.g. 4 shows as "4.000", which parseFloat
		// can read back; a comma separator would make the value parse as 0.
		String outputName = String.format (Locale.US, "%.3f", scaleLow);
		inputZeroBox  = (EditText) view.findViewById(R.id.Input_Zero_Label);
		inputZeroBox.setText("" + outputName);
		
		outputName = String.format (Locale.US, "%.3f", scaleHigh);
		inputFullBox = (EditText) view.findViewById(R.id.Input_Full_Label);
		inputFullBox.setText("" + outputName);
		
		outputName = String.format (Locale.US, "%.3f", scaleOutLow);
		outputZeroBox  = (EditText) view.findViewById(R.id.Output_Zero_Label);
		outputZeroBox.setText("" + outputName);
		
		outputName = String.format (Locale.US, "%.3f", scaleOutHigh);
		outputFullBox = (EditText) view.findViewById(R.id.Output_Full_Label);
		outputFullBox.setText("" + outputName);
		
		outputName = String.format (Locale.US, "%.3f", setpoint);
		setpointBox = (EditText) view.findViewById(R.id.Setpoint_EditBox);
		setpointBox.setText("" + outputName);
		
		outputName = String.format (Locale.US, "%.3f", deadband);
		deadbandBox = (EditText) view.findViewById(R.id.Deadband_EditBox);
		deadbandBox.setText("" + outputName);
				
		resourceStrings = resources.getStringArray(R.array.Poll_Units_uB31); //units
		TextView rText = (TextView) view.findViewById(R.id.Setpoint_Unit_Label);
		rText.setText(resourceStrings[1]);//get units
		
		resourceStrings = resources.getStringArray(R.array.Poll_Units_uB31); //units
		rText = (TextView) view.findViewById(R.id.Deadband_Unit_Label);
		rText.setText(resourceStrings[1]);//get units
		
		// Setting text here does not fire the focus listeners, so refreshing does not save values
		// back into the map.
		outputName = String.format (Locale.getDefault(), "%s", tagName);
		tagNameBox = (EditText) view.findViewById(R.id.TagName_EditBox);
		tagNameBox.setText("" + outputName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//hide keyboard on launch
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the fragment view's window token, so it must run after onCreateView has returned a
		// view.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When a resumed fragment is hidden, for example by paging away, clearing focus saves any
		// edit still open in a box.
		if (isResumed() && !isVisibleToUser){
			clearFieldFocus(false);
		}
	}

	/**
	 * Any DATAUPDATE reply cancels the timeout. The bytes are decoded, and packet type 0 (read
	 * reply) or type 1 (write reply) with value 1 reports success. Other packet types are ignored.
	 */
	BroadcastReceiver dataReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())){

				handler.removeCallbacks(timeoutRunnable);
				byte[] value = intent.getByteArrayExtra("VALUE");
				DataPacket message = commands.decodeConfig(value);

				switch(message.getType()){
				case 0:
					if(message.getValue() == 1) {
						broadcastStatus(getResources().getString(R.string.Read_Success));
						// A successful read can change the input and output types, so the
						// validator bounds are rebuilt after the views are refreshed.
						populateViews(getView());
						configureRangeValidators(getView());
					}
					else {
						broadcastStatus(getResources().getString(R.string.Read_Fail));
					}
					break;
				case 1:
					if(message.getValue() == 1) {
						broadcastStatus(getResources().getString(R.string.Config_Success));
					}
					else {
						broadcastStatus(getResources().getString(R.string.Config_Fail));
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// With no device name recorded, the activity navigates up and the receiver is never
		// registered.
		if(app.deviceProperties.get("DEVICE_NAME") == null){
			NavUtils.navigateUpFromSameTask(getActivity());
		}
		else{//initialize main configuration options
			getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
			// The flag is held true while the code itself repopulates the boxes and rebuilds the
			// validators.
			isUpdatingFields = true;
			populateViews(getView());//load channel properties from app
			configureRangeValidators(getView());
			isUpdatingFields = false;	
		}
	} //end of onResume

	@Override
	public void onPause(){
		super.onPause();
		isPaused = true;
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which happens when onResume navigated away instead of registering.
			getActivity().unregisterReceiver(dataReceiver);
		}
		catch(IllegalArgumentException e){
			//receiver is only registered while a device is connected
		}
	}
}

package com.galtatec.calibration9;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

public class Ub39ConfigFragment extends Fragment{
	private final Handler handler = new Handler();
	private boolean receiverRegistered = false; // set while dataReceiver is registered.

	private static boolean paused = false; // set while the fragment is paused.
	private static boolean suppressFocusUpdate = false; // set while focus changes come from code rather than the user.

	public final static ModuleConfigCodec protocol=new ModuleConfigCodec();
	private ConnectionManager connectionManager;
	
	private String[] unitNames;
	private byte inputType=0;
	private float scaleLow=0,scaleHigh=0;
	private float scaleOutLow=0,scaleOutHigh=0;
	private String tagName="";
	private byte outputType=0;
	private EditText inputZeroLabel,inputFullLabel;
	private EditText outputZeroLabel,outputFullLabel;
	private EditText tagNameBox;

	public Ub39ConfigFragment() {
	}
	
	/** Reads the edit boxes into the class variables and the device properties. */
	private void storeValues(){
		inputZeroLabel=(EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullLabel=(EditText) getView().findViewById(R.id.Input_Full_Label);
		outputZeroLabel=(EditText) getView().findViewById(R.id.Output_Zero_Label);	
		outputFullLabel=(EditText) getView().findViewById(R.id.Output_Full_Label);		
		tagNameBox =(EditText) getView().findViewById(R.id.TagName_EditBox);

		scaleLow=readFloat(inputZeroLabel);
		scaleHigh=readFloat(inputFullLabel);
		scaleOutLow=readFloat(outputZeroLabel);
		scaleOutHigh=readFloat(outputFullLabel);
		tagName=tagNameBox.getText().toString();

		// Store values for later.
		connectionManager.deviceProperties.put("SCALE_LOW",scaleLow );
		connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh );
		connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow );
		connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
		connectionManager.deviceProperties.put("TAGNAME",tagName );
	}
	/** Checks if the device properties have been initialized.
	 * @return Whether or not the device properties are already initialized. */
	private boolean isInitialized(){
		boolean initialized;
		connectionManager=(ConnectionManager) getActivity().getApplication();
		// Make sure the required properties are set.
		initialized=(connectionManager.deviceProperties.get("INITIALIZED")!=null);
		return initialized;
	}
	
	/** Reads a float from the given EditText field.
	 * @param numberBox The EditText field to read.
	 * @return Returns the value entered into the field.*/
	private float readFloat(EditText numberBox){
		float value=0;
		try{
			value=Float.valueOf(numberBox.getText().toString().replace(',', '.'));
		}
		catch(NumberFormatException exception){
			// Do nothing if invalid value is entered.
		}
		return value;
	}
	/** Method used to apply focus change listeners to edit boxes containing values that
	 * must stay with in a certain range.
	 * @param editText EditText field which the listener is applied to.
	 * @param min The minimum low limit of the box's contents
	 * @param max The maximum high limit of the box's contents
	 * */
	private void setRangeValidator(final EditText editText, final float min, final float max){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					// Get value of box and check to see if within range.
					float value=readFloat(editText);
					// Range check to make sure this value changes things.
					if(value<min){
						editText.setText(Float.toString(min));
					}
					if(value>max){
						editText.setText(Float.toString(max));
					}
					storeValues();
					if(!suppressFocusUpdate)
						if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null){
						}
					if(!paused)
						populateViews(getView());

				}
			}
		});
	}
	/** Method used to apply focus change listeners to edit boxes containing values that
	 * must stay with in a certain range.
	 * @param editText EditText field which the listener is applied to.
	 * @param min The minimum low limit of the box's contents
	 * @param max The maximum high limit of the box's contents
	 * @param clamp Whether the value is clamped to the range.
	 * */
	private void setRangeValidator(final EditText editText, final float min, final float max,final boolean clamp){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					float value=readFloat(editText);
					if(clamp){
						if(value<min){
							editText.setText(Float.toString(min));
						}
						if(value>max){
							editText.setText(Float.toString(max));
						}
					}
					storeValues();
					if(!suppressFocusUpdate)
						if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null){

						}
					if(!paused)
						populateViews(getView());

				}
			}
		});
	}	
	private void clearAllFocus(boolean Discard){
		inputZeroLabel=(EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullLabel=(EditText) getView().findViewById(R.id.Input_Full_Label);

		outputZeroLabel=(EditText) getView().findViewById(R.id.Output_Zero_Label);	
		outputFullLabel=(EditText) getView().findViewById(R.id.Output_Full_Label);		
		tagNameBox =(EditText) getView().findViewById(R.id.TagName_EditBox);
		// Disable screen updates on focus change.
		suppressFocusUpdate=Discard;

		inputZeroLabel.clearFocus();
		inputFullLabel.clearFocus();
		outputZeroLabel.clearFocus();
		outputFullLabel.clearFocus();
		tagNameBox.clearFocus();		

		// Restore screen updates.
		suppressFocusUpdate=false;
	}
	/**
	 * Handles touch events that highlight by changing background color. Checks to make sure the
	 * touch event occurred on the correct view when the user lifts his finger and
	 * indicates this by setting ...'performed=true'
	 * @param view The View this motion event has occurred on
	 * @param event The MotionEvent object containing action type, and touch event information. 
	 * @return The 'performed' boolean is set to indicate if a valid click has occurred that the
	 * calling function may then use.
	 */
	private boolean onTouchHighlight(View view,MotionEvent event){
		boolean performed=false;
		clearAllFocus(true);
		// Get highlighted on touch events.
		int action = event.getActionMasked();
		int offsetX=(int) event.getX();
		int offsetY=(int) event.getY();
		Rect buttonBounds=new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:{
			// Highlight
			view.setBackgroundColor(0xFF33CCFF);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:{
			// Remove highlight.
			view.setBackgroundColor(0xFFFFFFFF);
			// Indicate and click and check to make sure the touch event is still
			// within the button bounds.
			if(buttonBounds.contains((view.getLeft()+offsetX),(view.getTop()+offsetY))){
				performed=true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:{
			view.setBackgroundColor(0xFFFFFFFF);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if(!buttonBounds.contains((view.getLeft()+offsetX),(view.getTop()+offsetY))){
				view.setBackgroundColor(0xFFFFFFFF);
			}	
			break;
		}
		// Return event handler
		return performed;
	}
	/** Applies range validators to the scale edit boxes, allowing 10% of the
	 * selected input or output range beyond either end of it.
	 * @param view Screen with view elements to set
	 */
	private void configureRanges(View view){
		float startGain,endGain;
		// Boundary
		float inMin,inMax,scale;
		switch(inputType){
		case 0:
			inMin=-10;
			inMax=10;
			break;
		case 1:
			inMin=0;
			inMax=10;
			break;
		case 2:
			inMin=-5;
			inMax=5;
			break;
		case 3:
			inMin=0;
			inMax=5;
			break;
		default:
			inMin=0;
			inMax=0;
		}
		scale=(inMax-inMin)*0.1f;
		startGain=inMin-scale;
		endGain=inMax+scale;

		setRangeValidator( (EditText) view.findViewById(R.id.Input_Zero_Label), startGain,endGain);
		setRangeValidator( (EditText) view.findViewById(R.id.Input_Full_Label), startGain,endGain);
		
		switch(outputType){
		case 0:
			inMin=-10;
			inMax=10;
			break;
		case 1:
			inMin=0;
			inMax=10;
			break;
		case 2:
			inMin=-5;
			inMax=5;
			break;
		case 3:
			inMin=0;
			inMax=5;
			break;
		default:
			inMin=startGain;
			inMax=endGain;
			break;
		}
		scale=(inMax-inMin)*0.1f;
		startGain=inMin-scale;
		endGain=inMax+scale;

		setRangeValidator( (EditText) view.findViewById(R.id.Output_Zero_Label), startGain,endGain);
		setRangeValidator( (EditText) view.findViewById(R.id.Output_Full_Label), startGain,endGain);

		setRangeValidator( (EditText) view.findViewById(R.id.TagName_EditBox), 0,0,false); 
	}

	private void sendStatus(String message){
		final Intent msgIntent = new Intent("com.galtatec.intent.STATUS");
		msgIntent.putExtra("STATUS", message);
		getActivity().sendBroadcast(msgIntent);		
	}
	Runnable timeoutRunnable =new Runnable(){
		public void run(){
			// If still on this page after timeout generate errors.
			if(isAdded()){
				// Report error.
				sendStatus(getResources().getString(R.string.Error));
			}

		}
	};

	BroadcastReceiver dataReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
				// Check each message for a read or write config response.
				ResponseFrame rxData;
				rxData=protocol.parseResponse(intent.getByteArrayExtra("VALUE"));
				handler.removeCallbacks(timeoutRunnable);
				switch(rxData.getCommand()){
				case 0:{
					//response to a read
					if(rxData.getResult()==1){ // Read successful
						sendStatus(getResources().getString(R.string.Read_Success));
						populateViews(getView());
						configureRanges(getView());
					}								
					else{ // Read failed.
						sendStatus(getResources().getString(R.string.Read_Fail));
					}

					break;
				}
				case 1:{
					//response to a write
					if(rxData.getResult()==1){									
						sendStatus(getResources().getString(R.string.Config_Success));
					}
					else{ 
						sendStatus(getResources().getString(R.string.Config_Fail));
					}
					break;
				}
				}
			}
		}
	};	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		View rootView = inflater.inflate(R.layout.fragment_ub39_config, container,
				false);
		if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null){
			populateViews(rootView);
		}
		configureRanges(rootView);

		View inputTypeButton=rootView.findViewById(R.id.Input_Type_Button);
		inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(onTouchHighlight(v,event)){
					// Force standard accessibility clicks.
					v.performClick();
					// Go to option selection activity after a slide animation.
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					i.putExtra("StringListId",R.array.Input_Type_uB49);
					i.putExtra("SelectedItem",(int)inputType);
					i.putExtra("Header","Input Type Options");
					startActivityForResult(i,0);
					// Overrides default fragment selection animation.
					getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
				}
				return true; // indicate event was handled.
			}
		});
		// Set the button to read config from card.
		View readConfig=rootView.findViewById(R.id.Read_Config);
		readConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				protocol.requestConfig();
				// Start timeout timer.
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}						
		});		


		// Set the button to write config to card.
		View writeConfig=rootView.findViewById(R.id.Write_Config);
		writeConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Remove focus from EditBoxes to store current values.
				clearAllFocus(true);

				protocol.sendConfig();
				// Start timeout timer.
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);

			}						
		});	

		View outputRange=rootView.findViewById(R.id.Output_Range_Button);
		outputRange.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(onTouchHighlight(v,event)){
					// Force standard accessibility clicks.
					v.performClick();
					// Go to option selection activity after a slide animation.
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					i.putExtra("StringListId",R.array.Output_Type_uB49);
					i.putExtra("SelectedItem",(int)outputType);
					i.putExtra("Header","Output Type Options");
					startActivityForResult(i,2);
					// Overrides default fragment selection animation.
					getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
				}
				return true; // indicate event was handled.
			}
		});


		return rootView;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) { // Activity exited normally
			if (requestCode == 0) { // Get selection object.
				inputType=(byte)data.getIntExtra("ReturnSelected",0);
				connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
				configureRanges(getView());
				// Default scale for the selected input type.
				switch(inputType){
				case 0:{
					scaleLow=-10.0f;
					scaleHigh=10.0f;
					break;
				}
				case 1:{
					scaleLow=0;
					scaleHigh=10.0f;
					break;
				}
				case 2:{
					scaleLow=-5.0f;
					scaleHigh=5f;
					break;
				}
				case 3:{
					scaleLow=0;
					scaleHigh=5.0f;
					break;
				}
				default:	
				}
				// Store values for later.
				connectionManager.deviceProperties.put("SCALE_LOW",scaleLow );
				connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh );
			}
			if (requestCode == 2) { // Output type options activity.
				outputType=(byte)data.getIntExtra("ReturnSelected",0);
				// Default scale for the selected output type.
				switch(outputType){
				case 0:{
					scaleOutLow=-10.0f;
					scaleOutHigh=10.0f;
					break;
				}
				case 1:{
					scaleOutLow=0;
					scaleOutHigh=10.0f;
					break;
				}
				case 2:{
					scaleOutLow=-5.0f;
					scaleOutHigh=5.0f;
					break;
				}
				case 3:{
					scaleOutLow=0;
					scaleOutHigh=5.0f;
					break;
				}
				default:	
				}
				// Store values for later.
				connectionManager.deviceProperties.put("OUTPUT_TYPE",outputType);
				connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow );
				connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh );

			}
			populateViews(getView());

		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		connectionManager=(ConnectionManager) getActivity().getApplication();

		if(!isInitialized()){// Initialize parameters to defaults.
			protocol.loadDefaults();
			protocol.requestConfig();
			connectionManager.deviceProperties.put("INITIALIZED",true);
			// Start timeout timer.
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 1500);
		}
	}
	/**Fills the fragment with the stored device properties.
	 * @param view Fragment screen to be populated.
	 */
	public void populateViews(View view){		
		// Load current settings.	
		inputType=(byte)connectionManager.deviceProperties.get("INPUT_TYPE");
		tagName=(String)connectionManager.deviceProperties.get("TAGNAME");		
		scaleLow=(float)connectionManager.deviceProperties.get("SCALE_LOW");
		scaleHigh=(float)connectionManager.deviceProperties.get("SCALE_HIGH");	
		scaleOutLow=(float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
		scaleOutHigh=(float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
		outputType=(byte)connectionManager.deviceProperties.get("OUTPUT_TYPE");
		// Set Resource values.
		Resources resources=getResources();	
		// Input Range array.
		unitNames=resources.getStringArray(R.array.Input_Type_uB49);		
		((TextView) view.findViewById(R.id.Input_Type_TextView)).setText(this.unitNames[inputType]);
		// Output Range array.
		unitNames=resources.getStringArray(R.array.Output_Type_uB49);		
		((TextView) view.findViewById(R.id.Output_Range_TextView)).setText(this.unitNames[outputType]);		


		// Set screen unit labels
		unitNames=resources.getStringArray(R.array.Poll_Units_uB31);
		for(int i=0;i<2;i++){
			if(i==0){
				((TextView) view.findViewById(R.id.Input_Zero_Unit_Label)).setText(this.unitNames[0]);
			}
			else{
				((TextView) view.findViewById(R.id.Output_Full_Unit_Label)).setText(this.unitNames[0]);
			}	
		}
		((TextView) view.findViewById(R.id.Input_Full_Unit_Label)).setText(this.unitNames[0]);
		((TextView) view.findViewById(R.id.Output_Zero_Unit_Label)).setText(this.unitNames[0]);

		((TextView) view.findViewById(R.id.Output_Zero_Label)).setText(" V");
		((TextView) view.findViewById(R.id.Output_Full_Label)).setText(" V");

		final String inputZeroValue=String.format(java.util.Locale.getDefault(),"%.3f", scaleLow);
		inputZeroLabel=(EditText) view.findViewById(R.id.Input_Zero_Label);
		inputZeroLabel.setText(""+inputZeroValue);

		final String inputFullValue=String.format(java.util.Locale.getDefault(),"%.3f", scaleHigh);
		inputFullLabel=(EditText) view.findViewById(R.id.Input_Full_Label);
		inputFullLabel.setText(""+inputFullValue);

		final String outputZeroValue=String.format(java.util.Locale.getDefault(),"%.3f", scaleOutLow);
		outputZeroLabel=(EditText) view.findViewById(R.id.Output_Zero_Label);
		outputZeroLabel.setText(""+outputZeroValue);	

		final String outputFullValue=String.format(java.util.Locale.getDefault(),"%.3f", scaleOutHigh);
		outputFullLabel=(EditText) view.findViewById(R.id.Output_Full_Label);
		outputFullLabel.setText(""+outputFullValue);		

		final String tagNameValue=String.format(java.util.Locale.getDefault(),"%s",tagName);
		tagNameBox =(EditText) view.findViewById(R.id.TagName_EditBox);
		tagNameBox.setText(""+tagNameValue);
	}	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hide the soft keyboard.
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isResumed()){
			if(!isVisibleToUser) {
				clearAllFocus(false);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		paused=false; // Clear the paused flag.
		if(connectionManager.deviceProperties.get("DEVICE_NAME")==null){

			NavUtils.navigateUpFromSameTask(getActivity());

		}
		else{
			getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
			receiverRegistered=true;
			suppressFocusUpdate=true;
			populateViews(getView());
			configureRanges(getView());
			suppressFocusUpdate=false;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		paused=true; // Set the paused flag.
		if(receiverRegistered){
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered=false;
		}
	}
}

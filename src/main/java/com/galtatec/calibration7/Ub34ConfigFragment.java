package com.galtatec.calibration7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Ub34ConfigFragment extends Fragment
{	
	//shared object that reads, writes and decodes the device configuration
	public static final TemperatureConfig converter = new TemperatureConfig();
	
    private EditText inputZeroEdit; 	//the edit box containing input range low limit
    private EditText inputFullEdit; 	//the edit box containing input range high limit
    private EditText outputZeroEdit; 	//the edit box containing output range low limit
    private EditText outputFullEdit; 	//the edit box containing output range high limit
    private EditText setpointEdit; 		//the edit box containing the setpoint
    private EditText deadbandEdit; 		//the edit box containing the deadband
    private EditText tagNameEdit;		//the edit box containing the tag name
    private Switch alarmEnableSwitch;	//the toggle for the alarm enable
    private Switch alarmBreakSwitch;	//the toggle for the alarm break direction
    
    private ConnectionManager connectionManager; //the application object holding the device properties
    private final Handler handler = new Handler(); //we use a handler to post a timeout runnable
    private boolean receiverRegistered = false; //true while dataReceiver is registered

    private byte inputType = 0x00; //selection for input type
    private byte filterLevel = 0x00; //filter level, 0 by default
    private int alarmEnable = 0; //alarm enable is disabled by default
    private int alarmReverse = 0; //reverse the alarm break direction or not
    private float setpoint = 0.0f; //the temperature alarm setpoint in user units
    private float deadband = 0.0f; //the temperature alarm deadband in user units
    private float scaleLow = 0.0f; //the input range low limit
    private float scaleHigh = 0.0f; //the input range high limit
    private float scaleOutLow = 0.0f; //the output range low limit
    private float scaleOutHigh = 0.0f; //the output range high limit
    private short temperatureUnit = 0; //the poll units for temperature
    private short breakDirection = 0; //the output break direction
    private static boolean paused = false; //the suspension flag
    private static boolean resuming = false; //the resumption flag
    private String tagName = ""; //the tag name is blank by default
    private byte outputType = 0;
    private String[] unitNames;  //the names of each poll unit
    
    /**
     * Receives the results of configuration reads and writes broadcast as data update intents.
     *
     * @see BroadcastReceiver
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction()))
        	{
        		//pass the broadcasted bytes to the TemperatureConfig object
        		CalibrationResult result = converter.parseConfig(intent.getByteArrayExtra("VALUE"));
        		//received a message before timeout, stop error message
        		handler.removeCallbacks(timeoutRunnable);
        		
        		switch(result.getType()) //0=Read 1=Write
        		{
        			case 0: //update UI using new configuration state
        				if (result.getResult() == 1)
        				{
            				broadcastStatus(getResources().getString(R.string.Read_Success));
            				bindViews(getView());
            				updateRanges(getView(), false);
        				}
        				else
            				broadcastStatus(getResources().getString(R.string.Read_Fail));
        				break;
        			case 1:
        				//configured, confirm success
        				if (result.getResult() == 1)
        					broadcastStatus(getResources().getString(R.string.Config_Success));
        				else
        					broadcastStatus(getResources().getString(R.string.Config_Fail));
        				break;
        		}
        	}
        }
    };
    
    /**
     * A runnable that should be run if we do not receive a response in a certain amount of time.
     * It shows an error as a status message if the fragment is still added.
     */
	Runnable timeoutRunnable = new Runnable()
    {
    	@Override
        public void run()
    	{
    		if (isAdded()){
    			broadcastStatus(getResources().getString(R.string.Error));
    		}
        }
    };
    
	/**
	 * Reads all edit boxes, then writes the values to the application instance for encoding in
	 * a later read or write operation
	 */
	private void readEditBoxes()
	{
		inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
		setpointEdit = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
		deadbandEdit = (EditText) getView().findViewById(R.id.Deadband_EditBox);
		tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);
		
		//read the six numeric values
		scaleLow = readFloat(inputZeroEdit);
		scaleHigh = readFloat(inputFullEdit);
		scaleOutLow =  readFloat(outputZeroEdit);
		scaleOutHigh=  readFloat(outputFullEdit);
		setpoint = readFloat(setpointEdit);
		deadband =  readFloat(deadbandEdit);
		//remember, a Tag Name is a string, not a float, so if the user types something,
		//return the typed string from the tag name edit box into the control
		tagName = tagNameEdit.getText().toString();
		
		connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
		connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
		connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
		connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
		connectionManager.deviceProperties.put("SETPOINT", setpoint);
		connectionManager.deviceProperties.put("DEADBAND", deadband);
		connectionManager.deviceProperties.put("TAGNAME", tagName);
	}
	
	/**
	 * Returns true or false, depending on whether the fragment has been initialized
	 * @return true/false
	 */
	private boolean isInitialized()
	{
		//retrieve the application instance as a ConnectionManager
		connectionManager = (ConnectionManager) getActivity().getApplication();
		if (connectionManager.deviceProperties.get("INITIALIZED") != null)
			return true;
		return false;
	}
	
	/**
	 * Reads an editbox and returns a float
	 * @param edit EditText widget
	 * @return A Float value
	 */
	private float readFloat(EditText edit)
	{
		float tempFloat = 0;
		
		try
		{
			tempFloat =Float.valueOf(edit.getText().toString().replace(',', '.'));
		}
		catch(NumberFormatException nfe)
		{
			//unparsable input reads as 0
		}
		return tempFloat;
	}
	
	/**
	 * Returns the name at the given position, or an empty string if the position is outside the list
	 * @param names the list of names
	 * @param index the position of the name
	 * @return the name, or an empty string
	 */
	private static String nameAt(String[] names, int index)
	{
		if (names == null || index < 0 || index >= names.length)
			return "";
		return names[index];
	}
	
	/**
	 * Attaches range validators to all edit boxes, with limits derived from the current
	 * input type, temperature unit and output type
	 */
	private void updateRanges(View v, boolean validate)
	{
		float setpointInLow = 0, setpointInHigh = 0; 		//used to bound the min and max 
		final float K_PERCENT = .1f;
		
		switch(inputType)
		{
			case 0: setpointInLow = -100; setpointInHigh = 200; break; //RTD
			case 1: setpointInLow = -200; setpointInHigh = 850; break; //K-Type
		}
		//calculate the new ranges appropriately
		float in_low  = (float)converter.convertTemperature(setpointInLow, 0, temperatureUnit);
		float in_high = (float)converter.convertTemperature(setpointInHigh, 0, temperatureUnit);
		//calculate 10% of the range to determine how much bleed room
		float kTempBuffer = K_PERCENT*(in_high-in_low);
		//calculate the actual lower limit for 'scale_low'
		float scale_low_min = in_low-kTempBuffer;
		//calculate the actual upper limit for 'scale_high'
		float scale_high_max = in_high+kTempBuffer;
		//minimum allowed deadband
		float deadband_low = 0;
		//calculate the maximum allowed deadband
		float deadband_high = in_high-in_low+kTempBuffer;
		
		//add some bleed room to each range in case the user wishes to exceed acceptable min/max ranges
		attachRangeValidator((EditText) v.findViewById(R.id.Input_Zero_Label), scale_low_min, scale_high_max);
		attachRangeValidator((EditText) v.findViewById(R.id.Input_Full_Label), scale_low_min, scale_high_max);
		//only update scaleLow and scaleHigh if the user actually changed the input type
		if (validate==true)
			{
				scaleLow = scale_low_min;
				scaleHigh = scale_high_max;
				connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
				connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
			}
		attachRangeValidator((EditText) v.findViewById(R.id.Input_Zero_Label), scale_low_min, scale_high_max);
		attachRangeValidator((EditText) v.findViewById(R.id.Input_Full_Label), scale_low_min, scale_high_max);
		//set a range validator for the setpoint and deadband
		attachRangeValidator((EditText) v.findViewById(R.id.Setpoint_EditBox), scale_low_min, scale_high_max);
		attachRangeValidator((EditText) v.findViewById(R.id.Deadband_EditBox), deadband_low, deadband_high);
		
		//output range; an unknown output type keeps the input range limits
		float setpointOutLow = scale_low_min, setpointOutHigh = scale_high_max;
		switch(outputType)
		{
			case 0: setpointOutLow = -5; setpointOutHigh = +5; break;
			case 1: setpointOutLow = 0; setpointOutHigh = 5; break;
		}
		float kVoltBuffer = K_PERCENT*(setpointOutHigh-setpointOutLow);
		setpointOutLow -= kVoltBuffer;
		setpointOutHigh += kVoltBuffer;
		//now add range bounds to voltage, 0-5V or -5 to 5V...etc
		attachRangeValidator((EditText) v.findViewById(R.id.Output_Zero_Label), setpointOutLow, setpointOutHigh);
		attachRangeValidator((EditText) v.findViewById(R.id.Output_Full_Label), setpointOutLow, setpointOutHigh);
		
		//add special validator for non-numeric tagname
		attachClampingValidator((EditText) v.findViewById(R.id.TagName_EditBox), 0, 0, false);
	}
	
	/**
	 * Attaches an OnFocusChangeListener that ensures the edit box value stays
	 * within the given range once focus is lost
	 */
	private void attachRangeValidator(final EditText editText, final float min, final float max)
	{
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false) //if focus was lost
				{
					float temp = readFloat(editText);
					//If the user has exceeded minimum bounds, set the value to the lowest
					if (temp < min)
						editText.setText(Float.toString(min));
					//If the user has exceeded maximum bounds, set the value to the highest
					if (temp > max)
						editText.setText(Float.toString(max));
					readEditBoxes();
					if (resuming == false && connectionManager.deviceProperties.get("DEVICE_NAME") != null)
						{
						}
					if (paused == false)
					//update the view using new settings, and will also be used to update min/max ranges
					bindViews(getView());
				}
			}
		});
	}
	
	private void attachClampingValidator(final EditText editText, final float min, final float max, final boolean clamp)
	{
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false) //if focus was lost
				{
					float temp = readFloat(editText);
					if (clamp == true)
					{
						//If the user has exceeded minimum bounds, set the value to the lowest
						if (temp < min)
							editText.setText(Float.toString(min));
						//If the user has exceeded maximum bounds, set the value to the highest
						if (temp > max)
							editText.setText(Float.toString(max));
					}
					readEditBoxes();
					if (resuming == false && connectionManager.deviceProperties.get("DEVICE_NAME") != null)
						{
						}
					if (paused == false)
					//update the view using new settings, and will also be used to update min/max ranges
					bindViews(getView());
				}
			}
		});
	}
     
    /**
     * A helper method to programmatically clear focus from the EditText views.
     * This triggers their onFocusChange listeners, thus storing all values
     * in the application's device properties
     */
    private void clearEditFocus(boolean write)
    {
    	//reacquire edit boxes
		inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
		setpointEdit = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
		deadbandEdit = (EditText) getView().findViewById(R.id.Deadband_EditBox);
		tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);
		
    	//programmatically clear focus from the edit boxes, so that each
		//focus listener reads and stores its value
    	resuming = write;
		inputZeroEdit.clearFocus();
		inputFullEdit.clearFocus();
		outputZeroEdit.clearFocus();
		outputFullEdit.clearFocus();
		setpointEdit.clearFocus();
		deadbandEdit.clearFocus();
		tagNameEdit.clearFocus();
		resuming = false;
    }
    
    /**
   	 * Handles a touch even that is to be interpreted by any of the button touch listeners,
   	 * and will return true if the state of the listener has been invoked. In other words,
   	 * if a <i> TouchEvent.ACTION_UP </i> is detected and the coordinates are within the
   	 * same range as the painted view, then this function will return true.
   	 *
   	 * @param v A ref to the view to which this button responds
   	 * @param event A ref to the MotionEvent that has been invoked
     * @return True If the coordinates of the event are within the graphical view
   	 *
   	 * @see View.OnTouchListener
     */
    private boolean handleButtonTouch(View v, MotionEvent event)
    {
    	boolean clicked = false;
    	//clear focus from the edit boxes so their values are stored
    	clearEditFocus(true);
    	
    	int action = event.getActionMasked();
    	Rect coords = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			 
		switch(action)
		{
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: 
				//highlight the button while it is pressed
				v.setBackgroundColor(-13382401);
				break; 
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				//remove the highlight effect
				v.setBackgroundColor(Color.WHITE);
				//manually ascertain if the motion event is within the bounds of this button 
				clicked = coords.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				//user chose to cancel...so cancel the color invert effect
				v.setBackgroundColor(Color.WHITE);
				break;
			case MotionEvent.ACTION_MOVE:
				if (coords.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) == false)
				{
					v.setBackgroundColor(Color.WHITE);
				}
				break;
		}
		return clicked;
    }
        
    /**
     * Constructs an intent that will broadcast a status message.
     *
     * @param message The status message to show
     *
     * @see ActivityMain
     */
    private void broadcastStatus( String message )
    {
    	Intent intent = new Intent("com.galtatec.intent.STATUS");

		intent.putExtra("STATUS", message);
		getActivity().sendBroadcast(intent);
    }
    
	/**
	 * Inflate the custom layout for this fragment
	 * @return A valid View object
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.fragment_ub34_config, container, false );
		
		//immediately update ranges
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
			bindViews(v);
		updateRanges(v, false);
		
		//create an intent based listener to set the input type when touched
		v.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
	         public boolean onTouch( View v, MotionEvent event )
	         {
	             if ( handleButtonTouch(v, event) )
	             {
	            	//manually call click, since we elected to not return the default touch state
					v.performClick();
					
					//user clicked inside the region, so load a new intent to change the global
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					
					if (temperatureUnit == 0)
						i.putExtra("StringListId", R.array.Input_Type_uB34_C);	
					else
						i.putExtra("StringListId", R.array.Input_Type_uB34_F);	
					
					//pass the current value to the new fragment so that it may highlight it
					i.putExtra("SelectedItem", (int)inputType);
					i.putExtra("Header", "Input Type Options");
					
					//start the activity, pass an ID so this fragment will receive the result
					startActivityForResult(i, 0);
					//start the new activity with an animation
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	             }
	             
	             return true;
         	}
		});
		
		//create a value listener for the alarm enable toggle view
		alarmEnableSwitch = (Switch) v.findViewById(R.id.Alarm_Enable);
			
		alarmEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		       if ( isChecked )
		       {
		    	  connectionManager.deviceProperties.put("ALARM_ENABLE", 1);
		       }
		       else
		       {
		    	  connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
		       }
		    }
		});
		
		//create a value listener for the alarm break toggle view
		alarmBreakSwitch = (Switch) v.findViewById(R.id.Alarm_Break);
			
		alarmBreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		       if ( isChecked )
		       {
		    	  connectionManager.deviceProperties.put("ALARM_REVERSE", 1);
		       }
		       else
		       {
		    	  connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
		       }
		    }
		});
	
		//create an intent based listener to set the 'break' direction when touched
		v.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
	    	public boolean onTouch( View v, MotionEvent event )
	    	{
	    		if ( handleButtonTouch(v, event) )
	    		{
	    			//manually call click, since we elected to not return the default touch state
					v.performClick();
	  
		        	//user clicked the region, so load an activity that will enable selection
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					
					i.putExtra("StringListId", R.array.Output_Break_uB34);
					i.putExtra("SelectedItem", (int)breakDirection);
					i.putExtra("Header", "Break Direction Options");
					//start the activity, pass an ID so this fragment will receive the result
					startActivityForResult(i, 3);
					//start the new activity with an animation
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		        }
		        
		        return true;
			}
		});
		
		//create an intent based listener to set the temperature unit when touched
		v.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
	        public boolean onTouch( View v, MotionEvent event )
	        {
	            if ( handleButtonTouch(v, event) )
	            {
        	    	//manually call click, since we elected to not return the default touch state
					v.performClick();
				
					//user clicked inside the region, so load a new intent to change the global temperature unit
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					//tell the new activity which list resource will be used to build the new list
					i.putExtra("StringListId", R.array.Temp_Units_uB34);	
					//pass the current value to the new fragment so that it may highlight it
					i.putExtra("SelectedItem", (int)temperatureUnit);
					i.putExtra("Header", "Temperature Unit Options");
					//start the activity, pass an ID so this fragment will receive the result
					startActivityForResult(i, 4);
					//start the new activity with an animation
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            }
	            //consume this event
	            return true;
         	}
		});
		
		//create a button function to request the current configuration of the current device
		v.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick( View v )
		    {
		        converter.requestConfig();
		        handler.removeCallbacks(timeoutRunnable);
		        handler.postDelayed(timeoutRunnable, 1500L);
		    }
		});
		
		//create a button to programmatically validate and send the configuration as desired by the GUI
		v.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick( View v )
		    {
				//perform a re-validation pass in case the focus has remained on an EditText view
				clearEditFocus(true);
				converter.writeConfig();
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500L);
		    }
		});

		//create an intent based listener to set the output range when touched
		v.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
	    	public boolean onTouch( View v, MotionEvent event )
	    	{
	    		if ( handleButtonTouch(v, event) )
	    		{
	    			//manually call click, since we elected to not return the default touch state
					v.performClick();
	  
		        	//user clicked the region, so load an activity that will enable selection
					Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					
					i.putExtra("StringListId", R.array.Output_Type_UB);
					i.putExtra("SelectedItem", (int)outputType);
					i.putExtra("Header", "Output Type Options");
					//start the activity, pass an ID so this fragment will receive the result
					startActivityForResult(i, 2);
					//start the new activity with an animation
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		        }
		        
		        return true;
			}
		});
		
		return v;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		//make sure we have selected a row before attempting to write something back to the global
		//do nothing if we have hit 'back'
		if (resultCode == Activity.RESULT_OK)
		{
			//switch based on id
			if (requestCode == 0)
			{
				inputType = (byte)data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
				
				//immediately update ranges
				updateRanges(getView(), true);
				
				switch(inputType)
				{
				case 0: scaleLow = -100.0f;scaleHigh = 200.0f; break; //RTD
				case 1: scaleLow = -200.0f; scaleHigh = 850.0f; break; //K-Type
				}
				//the defaults above are in Celsius, so convert them to the current unit
				scaleLow = (float)converter.convertTemperature(scaleLow, 0, temperatureUnit);
				scaleHigh = (float)converter.convertTemperature(scaleHigh, 0, temperatureUnit);
				
				connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
				connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
			}
			if (requestCode == 1)
			{
				filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
			}
			if (requestCode == 2)
			{
				outputType = (byte)data.getIntExtra("ReturnSelected", 0);
				
				switch(outputType)
				{
				case 0: scaleOutLow = -5; scaleOutHigh = +5; break;
				case 1: scaleOutLow = 0; scaleOutHigh = 5; break;
				}
				
				connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
				connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
				connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
			}
			if (requestCode == 3)
			{
				breakDirection = (short)data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
			}
			if (requestCode == 4)
			{
				short tempUnits = temperatureUnit;
				temperatureUnit = (short)data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
				
				//immediately update ranges
				updateRanges(getView(), true);
				
				//read values from the UI
				inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
				inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
				setpointEdit = (EditText) getView().findViewById(R.id.Setpoint_EditBox);
				deadbandEdit = (EditText) getView().findViewById(R.id.Deadband_EditBox);
				
				//calculate new values, make sure this calculation remembers what scale the
				//original value was scaled to. Thus pass the old tempUnits
				double convertedScaleLow = converter.convertTemperature(readFloat(inputZeroEdit), tempUnits, temperatureUnit);
				double convertedScaleHigh = converter.convertTemperature(readFloat(inputFullEdit), tempUnits, temperatureUnit);
				double convertedSetpoint = converter.convertTemperature(readFloat(setpointEdit), tempUnits, temperatureUnit);
				double convertedDeadband = readFloat(deadbandEdit);
				
				//the deadband is a temperature difference, so it is only scaled, not offset
				if (temperatureUnit == 1)
					convertedDeadband = 9*convertedDeadband/5;
				if (tempUnits == 1)
					convertedDeadband = 5*convertedDeadband/9;
				
				scaleLow = (float)convertedScaleLow;
				scaleHigh = (float)convertedScaleHigh;
				setpoint = (float) convertedSetpoint;
				deadband = (float) convertedDeadband;
				
				//set the new values, which will now be in the new tempUnit scale
				connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
				connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
				connectionManager.deviceProperties.put("SETPOINT", setpoint);
				connectionManager.deviceProperties.put("DEADBAND", deadband);

				//the uBTA tab's stored values are held in the shown unit too
				for (String key : new String[] {"TA1_SETPOINT_LO", "TA1_SETPOINT_HI", "TA2_SETPOINT_LO", "TA2_SETPOINT_HI"})
					connectionManager.deviceProperties.put(key, (float) converter.convertTemperature((Float) connectionManager.deviceProperties.get(key), tempUnits, temperatureUnit));
				for (String key : new String[] {"TA1_DEADBAND_LO", "TA1_DEADBAND_HI", "TA2_DEADBAND_LO", "TA2_DEADBAND_HI"})
				{
					convertedDeadband = (Float) connectionManager.deviceProperties.get(key);
					if (temperatureUnit == 1)
						convertedDeadband = 9*convertedDeadband/5;
					if (tempUnits == 1)
						convertedDeadband = 5*convertedDeadband/9;
					connectionManager.deviceProperties.put(key, (float) convertedDeadband);
				}
			}
			bindViews(getView());
		}
	}
	
	/**
	 * Run when the fragment is created; loads the default configuration
	 * the first time
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	  //always call superclass first
	  super.onCreate(savedInstanceState);
	  setHasOptionsMenu(true);
	  
	  //retrieve the application instance as a ConnectionManager
	  connectionManager = (ConnectionManager) getActivity().getApplication();
	  
	  if (isInitialized() == false) //if the fragment has not been initialized
	  {
		//load the default configuration
		converter.loadDefaults();
		converter.requestConfig();
		//set the initialized flag to TRUE in the device props
	    connectionManager.deviceProperties.put("INITIALIZED", true);
	  }
	}
	
	/**
	 * Loads the stored configuration from the device properties and shows it in the given view
	 */
	public void bindViews(View v)
	{
	  //Settings
	  inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
	  filterLevel = (Byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
	  alarmEnable = (Integer) connectionManager.deviceProperties.get("ALARM_ENABLE");
	  alarmReverse = (Integer) connectionManager.deviceProperties.get("ALARM_REVERSE");
	  setpoint = (Float) connectionManager.deviceProperties.get("SETPOINT");
	  deadband = (Float) connectionManager.deviceProperties.get("DEADBAND");
	  tagName = (String) connectionManager.deviceProperties.get("TAGNAME");
	  scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
	  scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
	  temperatureUnit = (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT"); //store the temperature unit
	  scaleOutLow = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
	  scaleOutHigh = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
	  outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
	  breakDirection = (Short) connectionManager.deviceProperties.get("BREAK_DIRECTION");
		
	  //load the application resources
	  Resources res = getResources();
	  
	  //pick the input type names for the current temperature unit
	  if (temperatureUnit == 0)
		  unitNames = res.getStringArray(R.array.Input_Type_uB34_C);
	  else
		  unitNames = res.getStringArray(R.array.Input_Type_uB34_F);
	  
	  //show the name of the selected input type
	    TextView tv = (TextView) v.findViewById(R.id.Input_Type_TextView);
		String unitName  = nameAt(unitNames, inputType);
		tv.setText(unitName);
	        
		//now set the enable switch to the proper value
		int state = 0;
        Switch enableSwitch = (Switch) v.findViewById(R.id.Alarm_Enable);
        		state = alarmEnable;
        //check the state so as to initialize the toggle appropriately
        if (state == 1)
           enableSwitch.setChecked(true);
        else
           enableSwitch.setChecked(false);
        
        //now set the reverse alarm break direction to the proper value
		state = 0;
        Switch breakSwitch = (Switch) v.findViewById(R.id.Alarm_Break);
        		state = alarmReverse;
        //check the state so as to initialize the toggle appropriately
        if (state == 1)
        	breakSwitch.setChecked(true);
        else
        	breakSwitch.setChecked(false);
        
      //show the selected output type
      unitNames  = res.getStringArray(R.array.Output_Type_UB);
	  tv = (TextView) v.findViewById(R.id.Output_Range_TextView);
	  unitName  = nameAt(unitNames, outputType);
	  tv.setText(unitName);
	        
	  //set the output 'break' direction
	  unitNames  = res.getStringArray(R.array.Output_Break_uB34);
	  tv = (TextView) v.findViewById(R.id.Output_Break_TextView);
	  //get the proper text based on the break direction
	  unitName  = nameAt(unitNames, breakDirection);
	  tv.setText(unitName);
        
	  //Load string arrays for all of the possible poll units and temperature units
	  unitNames  = res.getStringArray(R.array.Temp_Units_uB34);
            
      tv = (TextView) v.findViewById(R.id.Temp_Units_TextView);
      unitName  = nameAt(unitNames, temperatureUnit);
      tv.setText(unitName);
		
      unitNames  = res.getStringArray(R.array.Poll_Units_uB34);
            
      for(int i  = 0; i <2; i++)
      {
    	 if (i == 0)
    		 tv = (TextView) v.findViewById(R.id.Input_Zero_Unit_Label);
    	 else
    		 tv = (TextView) v.findViewById(R.id.Input_Full_Unit_Label);
                
         unitName  = nameAt(unitNames, temperatureUnit);
         tv.setText(unitName);
      }
            
      unitNames  = res.getStringArray(R.array.Poll_Units_uB31);
            
      tv = (TextView) v.findViewById(R.id.Output_Full_Unit_Label);
      tv.setText(unitNames[0]);
      tv = (TextView) v.findViewById(R.id.Output_Zero_Unit_Label);
      tv.setText(unitNames[0]);
            
      tv = (TextView) v.findViewById(R.id.Output_Zero_Label);
      tv.setText(" V");
      tv = (TextView) v.findViewById(R.id.Output_Full_Label);
      tv.setText(" V");
	      
	  //now initialize the scaleLow editbox with the correct value
	  String sLStr = String.format(Locale.getDefault(), "%.3f", scaleLow);
	  inputZeroEdit = (EditText) v.findViewById(R.id.Input_Zero_Label);
      inputZeroEdit.setText("" + sLStr);
            
      //now initialize the scaleHigh editbox with the correct value
      String sHStr = String.format(Locale.getDefault(), "%.3f", scaleHigh);
      inputFullEdit = (EditText) v.findViewById(R.id.Input_Full_Label);
      inputFullEdit.setText("" + sHStr);;
      
      //now initialize the scaleOutLow editbox with the correct value
 	  String sOLStr = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
 	  outputZeroEdit = (EditText) v.findViewById(R.id.Output_Zero_Label);
 	  outputZeroEdit.setText("" + sOLStr);
             
 	  //now initialize the scaleOutHigh editbox with the correct value
 	  String sOHStr = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
 	  outputFullEdit = (EditText) v.findViewById(R.id.Output_Full_Label);
 	  outputFullEdit.setText("" + sOHStr);
	            
	  //now initialize the setpoint editbox with the correct value
 	  String stpStr = String.format(Locale.getDefault(), "%.3f", setpoint);
 	  setpointEdit = (EditText) v.findViewById(R.id.Setpoint_EditBox);
 	  setpointEdit.setText("" + stpStr);
	            
	  //now initialize the deadband editbox with the correct value
 	  String dbStr = String.format(Locale.getDefault(), "%.3f", deadband);
 	  deadbandEdit = (EditText) v.findViewById(R.id.Deadband_EditBox);
 	  deadbandEdit.setText("" + dbStr);
	            
 	  //load new string arrays for the poll units of the setpoint and deadband
 	  //these are the same units, but it is important to remember that deadband is defined as a change
 	  unitNames  = res.getStringArray(R.array.Poll_Units_uB34);
 	  tv = (TextView) v.findViewById(R.id.Setpoint_Unit_Label);
 	  tv.setText(nameAt(unitNames, temperatureUnit));
	        
	  unitNames  = res.getStringArray(R.array.Poll_Units_uB34);
	  tv = (TextView) v.findViewById(R.id.Deadband_Unit_Label);
	  tv.setText(nameAt(unitNames, temperatureUnit));
	            
	  //now initialize the TagName editbox with the correct value; the tag name is shown
	  //as typed, not used as a format string
	  String tagStr = tagName;
	  tagNameEdit = (EditText) v.findViewById(R.id.TagName_EditBox);
	  tagNameEdit.setText("" + tagStr);
	}
	
	/**
	 * Hides the soft keyboard
	 */
	@Override
	public void onActivityCreated( Bundle state )
	{
		super.onActivityCreated( state );  
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint( boolean isVisibleToUser ) 
	{
		super.setUserVisibleHint( isVisibleToUser );
		
		if ( isResumed() && !isVisibleToUser ) //clear focus from the edit boxes when the fragment is hidden
		{
			clearEditFocus(false);
		}
	}
	
	/**
	 * Run when the fragment is resumed
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		//clear the paused flag
		paused = false;
		//without a connected device, navigate away from this fragment
		if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
			NavUtils.navigateUpFromSameTask(getActivity());
		else
		{
			//register a broadcast receiver to receive configuration results
			getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
			receiverRegistered = true;
			//fragment is being resumed, do not accept input
			resuming = true;
			bindViews(getView());
			updateRanges(getView(), false);
			//fragment has been resumed, and bindviews has been called
			resuming = false;
		}
	}
	
	/**
	 * Run when the fragment is paused
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		//raise the fragment paused flag, preventing updates to the ranges
		paused = true;
		//unregister our broadcast receiver
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
	}
}

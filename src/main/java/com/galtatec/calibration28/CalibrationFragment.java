/*
 * Runs a device calibration screen. It reads input and output signal types from the application's
 * device-property map and fills the input and output prompt labels for the chosen output channel.
 * Its buttons send zero, full-scale and CJC calibration commands through the shared
 * ConnectionManager and broadcast a success or failure string. A slider and four step buttons
 * write the output level for the selected channel through a static ChannelConfigurator, with the
 * sliderUpdating flag limiting how often writes go out; a Handler clears that flag 100 ms after it
 * is set. The channel choice returns from a list activity and redraws the labels, while the CJC
 * button hands completion polling to an AsyncTask that shows a busy dialog.
 */
package com.galtatec.calibration28;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.BusyDialog2;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Nothing here is usable before the lifecycle runs: activity is set in onAttach and connection in
 * onCreateView. The CJC task, the click handlers and onResume all read one of these.
 */
public class CalibrationFragment extends Fragment {
	
	/**
	 * Obtained by casting the Application object, so the application class must be a
	 * ConnectionManager or the cast throws ClassCastException.
	 */
	protected ConnectionManager connection; //connection to the device
	/**
	 * Read by the field initializer of WaitForCalibrationTask, so a task built before onAttach
	 * would dereference null.
	 */
	private FragmentActivity activity;
	/**
	 * Indexes the input-type label array and selects the reference-level prompt pair in
	 * updateLabels.
	 */
	private int inputType = 0;										//input signal type for calibration 
	/**
	 * A positive current type selects current-output prompts. A current type of 0 with a voltage
	 * type of 4 is treated as a disabled output.
	 */
	private byte ioutTypeCh1 = 0, voutTypeCh1 = 0;					//channel 1 output signal type for calibration 
	private byte ioutTypeCh2 = 0, voutTypeCh2 = 0;					//channel 2 output signal type for calibration 
	private int sliderIndex = 0;
	/**
	 * A value of 0 addresses channel 1. Any other value makes the slider and step buttons write
	 * channel index 1 and the output buttons calibrate channel index 1, and the value also indexes
	 * the channel-name array.
	 */
	private int selectedChannel = 0;								//used to keep track of channel selection list
	/**
	 * Static, so every instance of this fragment shares one configurator for as long as the class
	 * stays loaded.
	 */
	private static final ChannelConfigurator calibrator = new ChannelConfigurator();
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute; AsyncTask makes
	 * background writes visible to onPostExecute on the UI thread.
	 */
	private boolean calibrationSucceeded = false;					//used to keep track of if the last calibration routine was completed successfully
	/**
	 * Set true after each write; only a posted Handler runnable sets it back to false.
	 */
	private boolean sliderUpdating = false;							//limits slider writes to one per 100 ms
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, and
	 * the posted reset runnables run on that thread.
	 */
	private final Handler handler = new Handler();

	// Clears sliderUpdating after 100 ms.
	private void scheduleSliderReset() {
		// Each call posts a separate runnable and none is cancelled. Writes at t=0 and t=60 ms
		// leave a reset due at t=100, which clears the flag only 40 ms after the second write.
		handler.postDelayed(new Runnable() {
			public void run() {
				sliderUpdating = false;
			}
		}, 100);
	}
//*****************************************************************************************
//POST EXECUTE IS WHEN THE PARALLEL TASK COMPLETES. YOU CAN DO AN ACTIVITY OR DIALOG MANAGING HERE	
//*****************************************************************************************		
	private class WaitForCalibrationTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so the
		 * field never needs synchronising.
		 */
		BusyDialog2 busyDialog;		
		/**
		 * Evaluated when the task object is constructed, which happens inside the CJC click
		 * handler.
		 */
		FragmentManager  fragmentManager = activity.getFragmentManager();
		@Override
		protected Void doInBackground(Void... params) {			
			// Runs on the worker thread, so the blocking connection queries hold up that thread
			// rather than the UI; the result is always null.
			return waitForCalibration(params);  //work being done in background, NOTE:Can't use UI elements (ie. RUN ON UI THREAD) in this section
    	}    		    	
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the polling loop returns, which makes it the place to
			// touch the dialog and to broadcast.
			showCalibrationResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			busyDialog = new BusyDialog2();
			busyDialog.setCancelable(false);
			busyDialog.show(fragmentManager, "dialogBusy");
		}

		/**
		 * Queries status up to 5000 times. Byte 2 equal to 1 ends with success and 2 ends with
		 * failure; any other value polls again, and 5000 non-final replies count as failure. The
		 * limit is a count of queries, not a span of time.
		 */
		protected Void waitForCalibration(Void... params) {
			//wait for device to finish input calibration
			for(int i = 5000; i > 0; i--){
				// Uses the same arguments as the CJC start command. get(2) reads a single byte, so
				// the buffer's byte order does not affect it.
				ByteBuffer piccoloResponse = connection.calInputChannelCommand(false, (byte) -1);
				if(piccoloResponse.get(2) == 1) {
					calibrationSucceeded = true;
					return null;
				}else if(piccoloResponse.get(2) == 2){
					calibrationSucceeded = false;
					return null;
				}
			}
			calibrationSucceeded = false;
			return null;
		}

		/**
		 * The busy dialog is dismissed before the broadcast, and dismissAllowingStateLoss lets
		 * that happen even after the host has saved its state.
		 */
		protected void showCalibrationResult(Void result) {

			//************DON'T CHANGE PROGRESS DIALOG CONTENT IN A NON-UI THREAD******************************

			//dismiss busy dialog
			busyDialog.dismissAllowingStateLoss();

			//show if the device finished input calibration
			if(calibrationSucceeded) {
				// The success or failure text goes out as a status broadcast instead of being
				// shown in this fragment.
				broadcastStatus(getResources().getString(R.string.Cal_Success));
			}else{
				broadcastStatus(getResources().getString(R.string.Cal_Fail));
			}
		}
	}

//*****************************************************************************************
    //////////////////////////////////////////////////////////////////////////////////////
    //                     FUNCTION TO HIDE KEYBOARD
    //////////////////////////////////////////////////////////////////////////////////////
   private void hideKeyboard() {    
       // Called from onActivityCreated, when getView already returns the inflated layout; flag 0
       // asks for no special hide behaviour.
       InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
       imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
   }    
//*************************************************************************************************    
	private void loadCalibrationTypes(){
		// Every click handler and the resume check depend on connection being set during view
		// creation. Each property is unboxed and narrowed to byte,
		// and a missing key throws on unboxing. The values later index string arrays, so they must
		// be non-negative and within those arrays.
		connection = (ConnectionManager) getActivity().getApplication();
		// Casting an Object to byte needs a Byte value, so a value of another boxed type throws
		// ClassCastException. The byte is sign-extended into the int field, so a negative byte
		// becomes a negative index.
		inputType = (byte)connection.deviceProperties.get("INPUT_TYPE");
		ioutTypeCh1 = (byte)connection.deviceProperties.get("IOUT_TYPE_CH1");
		voutTypeCh1 = (byte)connection.deviceProperties.get("VOUT_TYPE_CH1");
		ioutTypeCh2 = (byte)connection.deviceProperties.get("IOUT_TYPE_CH2");
		voutTypeCh2 = (byte)connection.deviceProperties.get("VOUT_TYPE_CH2");
	}
	private void updateLabels(View view){
	
		// Types are reloaded on every call, so property changes appear on the next resume or
		// channel change.
		loadCalibrationTypes();
		Resources res = getResources();
		// inputType must fall inside this array, or the lookup throws before any prompt is set.
		String[] text = res.getStringArray(R.array.Input_Type_SPx33);
		((TextView)view.findViewById(R.id.CalInputType)).setText(text[inputType]);		
		//Get references to the calibration prompt text views
		TextView promptInputZero = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
		TextView promptInputFull = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);
        // These defaults match case 0; the switch below overwrites both in every branch.
        String prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration."; 		
        String prompt2 = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration."; 		
		//Set the calibration prompts based on the input type
        switch(inputType){
        // Each case supplies the low and high reference levels for one input type. Types 8 and 9
        // use symmetric negative and positive levels, type 6 a nonzero low level, and the rest 0
        // mV low.
        case 0:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration.";
        	break;
        case 1:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 52.410 millivolts to TB1 before starting calibration.";
        	break;
        case 2:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 20.255 millivolts to TB1 before starting calibration.";        	
        	break;
        case 3:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 20.222 millivolts to TB1 before starting calibration.";
        	break;
        case 4:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 17.947 millivolts to TB1 before starting calibration.";
        	break;
        case 5:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 72.603 millivolts to TB1 before starting calibration.";        	
        	break;
        case 6:
        	prompt1 = "Connect a precise voltage of 0.317 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 12.433 millivolts to TB1 before starting calibration.";
        	break;
        case 7:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 43.846 millivolts to TB1 before starting calibration.";        	
        	break;
        case 8:
        	prompt1 = "Connect a precise voltage of \u2212100 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 100 millivolts to TB1 before starting calibration.";
        	break;
        case 9:
        	prompt1 = "Connect a precise voltage of \u2212500 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 500 millivolts to TB1 before starting calibration.";        	
        	break;
        // Repeats the case 0 text, for values outside 0 through 9 that still passed the array
        // lookup above.
        default:
        	prompt1 = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        	prompt2 = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration.";        	
        	break;        	
        }
        // The input prompts are written first because prompt1 and prompt2 are reused for the
        // output prompts below.
        promptInputZero.setText(prompt1);
        promptInputFull.setText(prompt2);
        
        //Update the output calibration types
		TextView promptOutputZero = (TextView)view.findViewById(R.id.Cal_Output_Zero_TextView);
		TextView promptOutputFull = (TextView)view.findViewById(R.id.Cal_Output_Full_TextView);

        // Output prompts and the output type label follow the channel picked in the list activity.
        if(selectedChannel == 0) {
        	//CH1
    		if(ioutTypeCh1 > 0 ||(ioutTypeCh1 > 0 && voutTypeCh1 < 4)){//current output
    			// Every positive current type gets the same 4 mA and 20 mA prompts; only the type
    			// label differs.
    			prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
    			prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

    			// The current type doubles as an index here, so it must be within the
    			// current-options array.
    			text = res.getStringArray(R.array.uBSP_IOUT_Options);
    			((TextView)view.findViewById(R.id.CalOutputType)).setText(text[ioutTypeCh1]);		

    		}else{//voltage output
    			// Voltage types 0 to 3 each pick a zero and full prompt pair. Type 4 hits default,
    			// and the disabled check below then replaces both prompts.
    			switch(voutTypeCh1){
    			case 0:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL);
    				break;
    			case 1:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
    				break;
    			case 2:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL);
    				break;
    			case 3:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
    				break;
    			default:
    				break;
    			}
    			//Update the output type text view above the instructions
            	text = res.getStringArray(R.array.uBSP_VOUT_Options);
    			((TextView)view.findViewById(R.id.CalOutputType)).setText(text[voutTypeCh1]);		
    		}

    		// Runs after the branch so it overrides any prompt set there. The type label still
    		// shows entry 4 of the voltage options.
    		if((ioutTypeCh1 == 0) && (voutTypeCh1 == 4)){//Disabled
    			prompt1 = res.getString(R.string.Cal_Adj_Output_Disabled);
    			prompt2 = res.getString(R.string.Cal_Adj_Output_Disabled);
    		}

        }else if(selectedChannel == 1){
        	//CH2
    		if(ioutTypeCh2 > 0 ||(ioutTypeCh2 > 0 && voutTypeCh2 < 4)){//current output
    			// Channel 2 follows the same rules as channel 1, using the channel 2 fields.
    			prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
    			prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

    			//Update the output type text view above the instructions
            	text = res.getStringArray(R.array.uBSP_IOUT_Options);
    			((TextView)view.findViewById(R.id.CalOutputType)).setText(text[ioutTypeCh2]);		
    		}else{//voltage output
    			// As on channel 1, type 4 reaches default and relies on the disabled check after
    			// the branch.
    			switch(voutTypeCh2){
    			case 0:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL);
    				break;
    			case 1:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
    				break;
    			case 2:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL);
    				break;
    			case 3:
    				prompt1 = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
    				prompt2 = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
    				break;
    			default:
    				break;
    			}
    			//Update the output type text view above the instructions
            	text = res.getStringArray(R.array.uBSP_VOUT_Options);
    			((TextView)view.findViewById(R.id.CalOutputType)).setText(text[voutTypeCh2]);		
    		}

    		// Overrides the channel 2 prompts last, matching the channel 1 rule.
    		if((ioutTypeCh2 == 0) && (voutTypeCh2 == 4)){//Disabled
    			prompt1 = res.getString(R.string.Cal_Adj_Output_Disabled);
    			prompt2 = res.getString(R.string.Cal_Adj_Output_Disabled);
    		}

        }
		//set the text view containing the instructions
        promptOutputZero.setText(prompt1);
        promptOutputFull.setText(prompt2);
    	// selectedChannel must also index this array, so only values inside it are valid.
    	text = res.getStringArray(R.array.Output_Channel_Selection);
		((TextView)view.findViewById(R.id.Output_Select_TextView)).setText(text[selectedChannel]);

	}
//*****************************************************************************************	
    //function to show button is being pressed
    private boolean highlightOnTouch(View view, MotionEvent event){
    	
    	// Becomes true only on a release inside the view's bounds; every other action returns
    	// false.
    	boolean isClick = false;
    	int action = event.getActionMasked();
    	final int lightBlueHighlight = 0xFF33CCFF;
    	final int white = 0xFFFFFFFF;
    	
    	//coordinates for touched view
    	Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()); 
    	
		switch (action) 
		{
		// Leaving the bounds only clears the highlight; the click is decided at release, and that
		// test is made again there.
		case (MotionEvent.ACTION_MOVE) :
			{
				//If cursor is dragged outside of view, cancel the click action and revert view to normal
				if (!rect.contains(view.getLeft()+(int)event.getX(), view.getTop()+(int)event.getY()))
				{
					view.setBackgroundColor(white);//Reset color of button to normal
				}
				break;
			}
		case (MotionEvent.ACTION_CANCEL) :
			{
				view.setBackgroundColor(white);//Clear button highlighting and stop action
    	      	break;
			}
		case (MotionEvent.ACTION_DOWN) : 
		// A second finger going down highlights the view just like the first.
		case (MotionEvent.ACTION_POINTER_DOWN):
			{
				view.setBackgroundColor(lightBlueHighlight);//Set color of background when button is pressed
				break;
			}	
		case (MotionEvent.ACTION_UP) :
		// A second finger lifting counts as a release too. getX and getY read pointer index 0, so
		// the test uses the first finger's position.
		case (MotionEvent.ACTION_POINTER_UP):
			{
				view.setBackgroundColor(white);
				isClick = rect.contains(view.getLeft()+(int)event.getX(), view.getTop()+(int)event.getY());
				break;
			} 
		// ACTION_OUTSIDE and all other actions leave the colour unchanged and report no click.
		case (MotionEvent.ACTION_OUTSIDE):
			default : 
			{     
			}	
		}
		return isClick;
    }		

    //*****************************************************************************************    
    private void broadcastStatus(String statusString){
    	//Broadcast status string
    	Intent i = new Intent("com.galtatec.intent.STATUS");
        // Receivers read the text under the STATUS extra of this action string.
        i.putExtra("STATUS", statusString);
        // Needs the fragment to be attached, since getActivity returns null once it is detached.
        getActivity().sendBroadcast(i);
   	
    }
    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
    		View view = inflater.inflate(R.layout.fragment_sp233_calibration, container, false);

            //Fill in the calibration prompts and selected types
			connection = (ConnectionManager) getActivity().getApplication();
			// Labels are filled only when a device name is stored; otherwise the layout defaults
			// stay until onResume navigates up.
			if (connection.deviceProperties.get("DEVICE_NAME") != null)
				updateLabels(view);
    		
        	//set onTouchListener for output channel selection
    		view.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            	@Override
				public boolean onTouch(View v, MotionEvent event) {

    				// Acts only on a release inside the button, so a drag that ends outside does
    				// not open the list.
    				if(highlightOnTouch(v, event)){
            			
    					// Runs the view's own click handling, such as its accessibility event,
    					// before the list opens.
    					v.performClick();
    					
    					// Request code 0 is the code onActivityResult matches. The extras pass the
    					// array id, the current selection and the list header.
    					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
            			intent.putExtra("StringListId", R.array.Output_Channel_Selection);
            			intent.putExtra("SelectedItem", selectedChannel);
    					intent.putExtra("Header", "Output Channel Options");
                        startActivityForResult(intent, 0);
                        getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);//For transition animation
    				}
    				// Returning true consumes every event, so the view sees a click only through
    				// the performClick call above.
    				return true;
    			}
    		});

            //Set Output Slider callback
            final SeekBar outputSlider = (SeekBar) view.findViewById(R.id.OutputSlider);
    		outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // fromUser is not checked, so setProgress calls from the step buttons also land
                // here and can write once before the button writes the same value again.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // A write goes out only when no write has happened in the last 100 ms.
                    // Progress changes inside that window are not written, so the device value can
                    // lag the slider until the next change arrives or the touch ends.
                    if (!sliderUpdating) {

                        // Any channel other than 0 writes register channel 1.
                        if (selectedChannel == 0) {
                            //Write value for channel 1
                            calibrator.writeRegister(0, outputSlider.getProgress());
                            sliderUpdating = true;
                        } else {
                            //Write value for channel 2
                            calibrator.writeRegister(1, outputSlider.getProgress());
                            sliderUpdating = true;
                        }

                        // Same reset as scheduleSliderReset: it clears the flag 100 ms later on
                        // the Handler's thread.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                sliderUpdating = false;
                            }
                        }, 100);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // An unconditional write on release, so the final position reaches the device
                    // even if throttling skipped the last progress change.
                    calibrator.writeRegister(selectedChannel == 0 ? 0 : 1, outputSlider.getProgress());
                }
            });

            //Disable button sounds in this fragment
            view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
            view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
            view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
            view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

            //Add onTouch listener for coarse adjustment buttons and decrease slide bar
            view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getAction equals getActionMasked for single-touch events, so only the first
                    // finger triggers the haptic tap.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // SeekBar clamps progress to the range 0 to max, so 10 minus 25 gives 0
                        // rather than -15.
                        outputSlider.setProgress(outputSlider.getProgress() - 25);
                        // The reset is posted before the write. The write then sets
                        // sliderUpdating, so slider changes inside the next 100 ms are not
                        // written.
                        scheduleSliderReset();

                        if (selectedChannel == 0) {
                            //Write value for channel 1
                            calibrator.writeRegister(0, outputSlider.getProgress());
                            sliderUpdating = true;
                        } else {
                            //Write value for channel 2
                            calibrator.writeRegister(1, outputSlider.getProgress());
                            sliderUpdating = true;
                        }
                    }

                    // Returning false lets the view go on handling the event, keeping its pressed
                    // state and click behaviour.
                    return false;
                }
            });

            view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The fine step moves by one unit and is clamped at 0 like the coarse
                        // step.
                        outputSlider.setProgress(outputSlider.getProgress() - 1);
                        scheduleSliderReset();

                        if (selectedChannel == 0) {
                            //Write value for channel 1
                            calibrator.writeRegister(0, outputSlider.getProgress());
                            sliderUpdating = true;
                        } else {
                            //Write value for channel 2
                            calibrator.writeRegister(1, outputSlider.getProgress());
                            sliderUpdating = true;
                        }
                    }

                    return false;
                }
            });

            view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The coarse step is 25 units, clamped at the slider maximum.
                        outputSlider.setProgress(outputSlider.getProgress() + 25);
                        scheduleSliderReset();

                        if (selectedChannel == 0) {
                            //Write value for channel 1
                            calibrator.writeRegister(0, outputSlider.getProgress());
                            sliderUpdating = true;
                        } else {
                            //Write value for channel 2
                            calibrator.writeRegister(1, outputSlider.getProgress());
                            sliderUpdating = true;
                        }

                    }
                    return false;
                }
            });

            view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The fine step moves up by one unit and is clamped at the maximum.
                        outputSlider.setProgress(outputSlider.getProgress() + 1);
                        scheduleSliderReset();
                        if (selectedChannel == 0) {
                            //Write value for channel 1
                            calibrator.writeRegister(0, outputSlider.getProgress());
                            sliderUpdating = true;
                        } else {
                            //Write value for channel 2
                            calibrator.writeRegister(1, outputSlider.getProgress());
                            sliderUpdating = true;
                        }
                    }

                    return false;
                }
            });

            //Set button callback listeners
            view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Zero the chip A/D input
                    connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
                    calibrator.writeConfiguration();
                    ByteBuffer piccoloResponse = connection.calInputStateCommand(false);//ZERO Calibration
                    connection.deviceProperties.put("CJC_CONTROL", (byte) 1);//Change CJC back to default
                    calibrator.writeConfiguration();
                    
                    // Setting the order has no effect on the single-byte get(2) that follows.
                    piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                    // Only a status byte of 1 counts as success; every other value reports
                    // failure.
                    if(piccoloResponse.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{                        
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            });

            view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Full scale the chip A/D input
                    connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
                    calibrator.writeConfiguration();
                    // true requests full-scale where the zero button passes false, with the same
                    // CJC_CONTROL handling around it.
                    ByteBuffer piccoloResponse = connection.calInputStateCommand(true);//FULL Calibration
                    connection.deviceProperties.put("CJC_CONTROL", (byte) 1);//Change CJC back to default
                    calibrator.writeConfiguration();
                    
                    piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                    if(piccoloResponse.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{                        
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            });

            view.findViewById(R.id.Cal_Input_CJC).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                    // Start CJC calibration
                	connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
                    calibrator.writeConfiguration();
                    ByteBuffer piccoloResponse = connection.calInputChannelCommand(false, (byte)-1);
                    
                    piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                    // A status of 1 means the command was accepted. Completion is then polled off
                    // the UI thread, and the result is broadcast when the task finishes.
                    if(piccoloResponse.get(2) == 1) {
                    	//Cal command received...wait for completion    	
                    	//An AsyncTask will execute a parallel task(on another thread), that calls onPostExecute and onPreExecute
                    	new WaitForCalibrationTask().execute();
                    }else{                        
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }                    
                }
            });
            
            view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Any selection other than 0 calibrates channel index 1.
                	if(selectedChannel == 0) {
                		//ZERO Channel 1
                        ByteBuffer piccoloResponse = connection.calOutputChannelCommand(false, (byte) 0);//ZERO Calibration
                        piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);                        
                        if(piccoloResponse.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }else{                        
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }

                	}else{
                		//ZERO Channel 2
                        ByteBuffer piccoloResponse = connection.calOutputChannelCommand(false, (byte) 1);//ZERO calibration                        
                        piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                        if(piccoloResponse.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                	}
                }
            });
            view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if(selectedChannel == 0) {
                		//FULL Channel 1
                        ByteBuffer piccoloResponse = connection.calOutputChannelCommand(true, (byte) 0);//FULL Calibration
                        piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                        if(piccoloResponse.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }else{                        
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }

                	}else{
                		//FULL Channel 2
                        ByteBuffer piccoloResponse = connection.calOutputChannelCommand(true, (byte) 1);//FULL calibration
                        piccoloResponse.order(ByteOrder.LITTLE_ENDIAN);
                        if(piccoloResponse.get(2) == 1){
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }else{                        
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                	}
                }
            });

            return view;

	}// end onCreateView

	
    //////////////////////////////////////////////////////////////////////////////////////
	//				GET REFERENCE TO THE PARENT ACTIVITY AND CONTEXT
    //////////////////////////////////////////////////////////////////////////////////////
	@Override
		public void onAttach(Activity hostActivity) {
	        // The superclass call comes first, before the host is cast.
	        super.onAttach(hostActivity);
	        // Kept for WaitForCalibrationTask; the cast fails if the host is not a FragmentActivity.
	        activity = (FragmentActivity)hostActivity;
	    }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
    }
    //////////////////////////////////////////////////////////////////////////////
    //                     GETTING RESULT FROM PREVIOUS ACTIVITY
    //////////////////////////////////////////////////////////////////////////////
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data)   
    {
       // Check which request we're responding to, then if return success
        super.onActivityResult(requestCode, resultCode, data);
       // A cancelled or failed result keeps the previous channel and leaves the labels unchanged.
       if (resultCode == Activity.RESULT_OK)   
       {   
            if(requestCode == 0)
            {
            	// Defaults to 0 if the extra is missing. The byte cast keeps values up to 127 as
            	// they are, so a return of 1 selects channel 2.
            	selectedChannel = (byte) data.getIntExtra("ReturnSelected", 0);
            	// Redraws both input and output labels, because updateLabels also reloads every
            	// type from the properties.
            	updateLabels(getView());
            }
       }
    }
   
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView already returns the inflated layout and provides a
        // window token.
        hideKeyboard();
    }
    @Override
    public void onResume(){
        super.onResume();
        // connection is set during view creation, so it is non-null here once the view exists.
        // Labels are refreshed only while a device name is stored.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
             // With no device name stored the screen has nothing to calibrate, so control returns
             // to the parent activity.
             NavUtils.navigateUpFromSameTask(getActivity());
        }else{
        	// Refreshing here picks up property changes made while another screen was in front.
        	updateLabels(getView());
        }
    }	   
	
} // end main fragment class

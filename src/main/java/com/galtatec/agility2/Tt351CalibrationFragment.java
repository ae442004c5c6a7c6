/*
 * Drives a calibration screen for the connected device: a slider and four step buttons write a
 * position to register 0 of the shared BridgeConfig, while command buttons send requests through
 * the application's ConnectionManager and report the reply's status byte as a broadcast string.
 * onCreate takes the connection from the Application, onCreateView inflates the layout, fills the
 * displays when a device name is known and binds every listener, and onResume refreshes again or
 * leaves the screen. The excitation limits live in the minVex and maxVex fields; readVexLimits
 * copies them in from the two edit fields and updateDisplays writes them back out, so each refresh
 * normalises what was typed.
 */
package com.galtatec.agility2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Tt351CalibrationFragment extends Fragment {

	/**
	 * One instance shared by every fragment of this class; slider writes, scaled reads and the
	 * config write on focus loss all go through it.
	 */
	public static final BridgeConfig calibration = new BridgeConfig();
	/**
	 * Static switches: configLocked stops the config write when a limit field loses focus, and
	 * refreshLocked stops the display refresh and listener rebind that follow it. Both start
	 * false.
	 */
	private static boolean configLocked = false, refreshLocked =false;
	
	/**
	 * Output channel types taken from device properties by updateDisplays; they choose which
	 * calibration labels and which type name are shown.
	 */
	private byte ioutType, voutType;
	private EditText minVexText, maxVexText, nullOffsetText, tareOffsetText;
	
	private int counter        = 0;
	private final Handler handler = new Handler();
	
	/**
	 * While true, onProgressChanged skips its register write. Each write sets it and a task posted
	 * 100 ms later clears it, so slider moves send at most one write per 100 ms window.
	 */
	private boolean ignoreProgress = false;
	private final Runnable clearIgnoreProgress = new Runnable() {
		@Override
		public void run() {
			ignoreProgress = false;
		}
	};

	/**
	 * Assigned in onCreate, which runs before onCreateView, so every handler bound there can use
	 * it.
	 */
	private ConnectionManager connection;

	// Local device parameters
	private double divRatio    = 0.13661,

	               minVex      = 4, maxVex = 11,
	               nullOffset  = 0, tareOffset = 0;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The cast needs the app's Application class to be a ConnectionManager; otherwise this
		// line throws ClassCastException.
		connection = (ConnectionManager) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_tt351_calibration, container, false);
        
        // updateDisplays reads device properties and scaled values, so it only runs here once a
        // device name is present; onResume repeats it later.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateDisplays(rootView);
        }
        bindVexLabels(rootView);
        
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar slider) {
				// Writes the final position when the drag ends, even if the last change fell
				// inside a suppressed window and was not sent.
				calibration.writeRegister(0, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar slider) {}
			
			@Override
			public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
				// Throttle example: changes at 0, 30, 60 and 110 ms write at 0 ms, skip 30 and 60
				// because the flag stays set until 100 ms, then write again at 110 ms.
				if (!ignoreProgress) {
					calibration.writeRegister(0, seekBar.getProgress());
					ignoreProgress = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
						    ignoreProgress = false;
						}
					}, 100);
				}
			}
		});
        
        // Disable click sounds
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        
        // The four step buttons move the slider by 25 or 1 and write the new position at once.
        // Haptic feedback fires on press, the step on release.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN)
        			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        		 if (event.getAction() == MotionEvent.ACTION_UP){
        			// SeekBar clamps to its range, so from progress 10 a coarse step down lands on
        			// 0 and 0 is written.
        			seekBar.setProgress(seekBar.getProgress() - 25);
        			calibration.writeRegister(0, seekBar.getProgress());
        			// Raised after the write so slider callbacks in the next 100 ms do not send
        			// another write; clearIgnoreProgress lowers it again.
        			ignoreProgress = true;
        			handler.postDelayed(clearIgnoreProgress, 100);
        		 }
        		// Returning false leaves the event unconsumed, so the view's own press and click
        		// handling still runs.
        		return false;
        	}
        });
        
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		 if (event.getAction() == MotionEvent.ACTION_DOWN)
        			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        		 if (event.getAction() == MotionEvent.ACTION_UP){
        			seekBar.setProgress(seekBar.getProgress() - 1);
         			calibration.writeRegister(0, seekBar.getProgress());
         			ignoreProgress = true;
         			handler.postDelayed(clearIgnoreProgress, 100);
         		 }
        		return false;
        	}
        });
        
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN)
        			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        		if (event.getAction() == MotionEvent.ACTION_UP){
        			// Clamped at the top as well: a coarse step up near the end stops at the
        			// slider's maximum, which is then written.
        			seekBar.setProgress(seekBar.getProgress() + 25);
         			calibration.writeRegister(0, seekBar.getProgress());
         			ignoreProgress = true;
         			handler.postDelayed(clearIgnoreProgress, 100);
         		}
        		return false;
        	}
        });
        
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		 if (event.getAction() == MotionEvent.ACTION_DOWN)
        			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        		 if (event.getAction() == MotionEvent.ACTION_UP){
        			seekBar.setProgress(seekBar.getProgress() + 1);
         			calibration.writeRegister(0, seekBar.getProgress());
         			ignoreProgress = true;
         			handler.postDelayed(clearIgnoreProgress, 100);
         		 }
        		return false;
        	}
        });
        
        // Idac access
        rootView.findViewById(R.id.Set_Vexc_Min).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// Sends the IDAC command with selector 0; unlike the calibrate buttons, success
				// here does not refresh the displays.
				ByteBuffer response = connection.writeIdacCommand((byte) 0);
				response.order(ByteOrder.LITTLE_ENDIAN);
				// The reply's byte at index 2 decides the outcome: exactly 1 reports success, any
				// other value reports failure.
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Cal_Vexc_Min).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// minVex is sent as a fixed-point int scaled by 100000, for example 4.0 -> 400000
        		// and 10.5 -> 1050000. Rounding drops any digit past the fifth decimal. The
        		// fields are read first, so a value still being typed is the one sent.
        		readVexLimits();
        		ByteBuffer response = connection.calInputCommand((byte) 2, (int) Math.round(minVex * 100000));
    				response.order(ByteOrder.LITTLE_ENDIAN);
    				if (response.get(2) == 1) {
    					broadcastStatus(getResources().getString(R.string.Write_Success));
    					// Refresh after a successful write; this also rewrites both limit fields
    					// in their %.4f form.
    					updateDisplays(rootView);
    				} else {
    					broadcastStatus(getResources().getString(R.string.Write_Fail));
    				}
                
        	}
        });
        
        rootView.findViewById(R.id.Set_Vexc_Max).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// Same as the minimum button but with selector 1.
				ByteBuffer response = connection.writeIdacCommand((byte) 1);
				response.order(ByteOrder.LITTLE_ENDIAN);
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Cal_Vexc_Max).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		readVexLimits();
        		// Same as the minimum calibration but with command byte 3; for example a maxVex of
        		// 11 goes out as 1100000.
        		ByteBuffer response = connection.calInputCommand((byte) 3, (int) Math.round(maxVex * 100000));
    				response.order(ByteOrder.LITTLE_ENDIAN);
    				if (response.get(2) == 1) {
    					broadcastStatus(getResources().getString(R.string.Write_Success));
    					updateDisplays(rootView);
    				} else {
    					broadcastStatus(getResources().getString(R.string.Write_Fail));
    				}
        	}
        });
        
        rootView.findViewById(R.id.Set_Null).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// The offset buttons share one command: the first byte picks null (0) or tare (1),
				// and the second is 1 for Set and 0 for Reset. A successful reply refreshes the
				// displays so the re-read offset appears.
				ByteBuffer response = connection.setUnstrainedOffsetsCommand((byte) 0, (byte) 1);
				response.order(ByteOrder.LITTLE_ENDIAN);
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
					updateDisplays(rootView);
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Reset_Null).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				ByteBuffer response = connection.setUnstrainedOffsetsCommand((byte) 0, (byte) 0);
				response.order(ByteOrder.LITTLE_ENDIAN);
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
					updateDisplays(rootView);
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Set_Tare).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				ByteBuffer response = connection.setUnstrainedOffsetsCommand((byte) 1, (byte) 1);
				response.order(ByteOrder.LITTLE_ENDIAN);
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
					updateDisplays(rootView);
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Reset_Tare).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				ByteBuffer response = connection.setUnstrainedOffsetsCommand((byte) 1, (byte) 0);
				response.order(ByteOrder.LITTLE_ENDIAN);
				if (response.get(2) == 1) {
					broadcastStatus(getResources().getString(R.string.Write_Success));
					updateDisplays(rootView);
				} else {
					broadcastStatus(getResources().getString(R.string.Write_Fail));
				}
        	}
        });
        
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Output calibration passes false for the zero point and true for full scale, with
        		// a second argument of 0 in both. Results use the calibration strings, and no
        		// refresh follows.
        		ByteBuffer response = connection.calOutputChannelCommand(false, (byte) 0);
    				response.order(ByteOrder.LITTLE_ENDIAN);
    				if (response.get(2) == 1) {
    					broadcastStatus(getResources().getString(R.string.Cal_Success));
    				} else {
    					broadcastStatus(getResources().getString(R.string.Cal_Fail));
    				}
        	}
        });
        
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ByteBuffer response = connection.calOutputChannelCommand(true, (byte) 0);
   				response.order(ByteOrder.LITTLE_ENDIAN);
    				if (response.get(2) == 1) {
    					broadcastStatus(getResources().getString(R.string.Cal_Success));
    				} else {
    					broadcastStatus(getResources().getString(R.string.Cal_Fail));
    				}
        	}
        });
        
    	return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because onCreateView has already returned, so getView() inside hideKeyboard
		// has a window token.
		hideKeyboard();
	}
	
	private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
    
	/**
	 * The three readers differ only in the index passed to readScaledValue: 3 for the ratio, 1 for
	 * null, 2 for tare.
	 */
	private double readDivRatio() {  
	    return calibration.readScaledValue((byte) 3);
	}
	
    private double readNullOffset() {
		return calibration.readScaledValue((byte) 1);
	}
    
    private double readTareOffset() {
		return calibration.readScaledValue((byte) 2);
	}
    
    /**
     * Reads both limit fields from the current view into minVex and maxVex. Both are replaced on
     * every call, so an unreadable field overwrites its limit with 0.
     */
    private void readVexLimits() {
    	minVexText  = (EditText) getView().findViewById(R.id.Min_Vex_Label);
        maxVexText = (EditText) getView().findViewById(R.id.Max_Vex_Label);
        minVex =  parseText(minVexText);
        maxVex =  parseText(maxVexText);
	}
    
	/**
	 * Returns 0 on empty or unparsable text, such as a comma decimal, instead of throwing. Parsing
	 * goes through float, so 4.1 becomes 4.099999904632568; the later Math.round(x * 100000) still
	 * gives 410000.
	 */
	private float parseText(EditText editText) {
		float result = 0;
		try {
			result = Float.valueOf(editText.getText().toString());
		} catch (NumberFormatException e) {
		}
		return result;
	}
    
  	private void updateDisplays(View rootView) {
      
  		// The Byte values are unboxed into the byte fields, so these properties must be present
  		// before this runs.
  		ioutType = (Byte)connection.deviceProperties.get("IOUT_TYPE_CH1");
  		voutType = (Byte)connection.deviceProperties.get("VOUT_TYPE_CH1");
  		
  		divRatio   = readDivRatio();
        // Offsets are shown scaled by 1000, so a read of 0.0025 appears as 2.5000.
        nullOffset = readNullOffset() * 1000;
        tareOffset = readTareOffset() * 1000;
        
        Resources resources = getResources();

  		String text = new String();
  		// The ratio uses the default locale and five decimals, so 0.13661 shows as 0,13661 where a
  		// comma is the decimal mark.
  		text = String.format(Locale.getDefault(), "%.5f", divRatio);
  		((TextView)rootView.findViewById(R.id.DivRatio)).setText(text+"");
  		
        // Writes the cached limits back into the fields, so an entry such as 5 is redisplayed as
        // 5.0000, always with a decimal point so the field can be parsed again.
        text = String.format(Locale.US, "%.4f", minVex);
    	minVexText = (EditText) rootView.findViewById(R.id.Min_Vex_Label);
	    minVexText.setText(text+"");

	    text = String.format(Locale.US, "%.4f", maxVex);
		maxVexText = (EditText) rootView.findViewById(R.id.Max_Vex_Label);
	    maxVexText.setText(text+"");
	    
	    // The offsets use the default locale too; unlike the limit fields, they are never parsed
	    // back in this class.
	    text = String.format(Locale.getDefault(), "%.4f", nullOffset);
		nullOffsetText = (EditText) rootView.findViewById(R.id.Null_Offset_Label);
	    nullOffsetText.setText(text+"");
	    	    
	    text = String.format(Locale.getDefault(), "%.4f", tareOffset);
		tareOffsetText = (EditText) rootView.findViewById(R.id.Tare_Offset_Label);
		tareOffsetText.setText(text+"");

	    String zero, full;
	    TextView cal_zero = (TextView)rootView.findViewById(R.id.Cal_Output_Zero_TextView);
	    TextView cal_full = (TextView)rootView.findViewById(R.id.Cal_Output_Full_TextView);
	    
	    // The inner test repeats ioutType <= 0, so the branch depends on ioutType alone: 0 or
	    // below picks the voltage labels from voutType, and above 0 picks the fixed current
	    // labels.
	    if (ioutType <= 0 && (ioutType <= 0 || voutType >= 4)) {
			switch (voutType) {
		    case 0:
		    	zero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
		    	full = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
		    	break;
		    case 1:
		    	zero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
		    	full = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
		    	break;
		    case 2:
		    	zero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
				full = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
				break;
		    case 3:
		    	zero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
				full = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
				break;
		    default:
		    	zero = ""; full = "";
			}
			
			// The type name is the entry of the voltage options array at voutType, so the array
			// needs an entry for each voutType that reaches here.
			String outputTypes[] = resources.getStringArray(R.array.uBSP_VOUT_Options);
			((TextView)rootView.findViewById(R.id.CalOutputType)).setText(outputTypes[voutType]);
			
		} else {
			// Every positive ioutType gets the same labels; only the type name, taken from the
			// current options at ioutType, differs.
			zero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
			full = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
			
			String outputTypes[] = resources.getStringArray(R.array.uBSP_IOUT_Options);
			((TextView)rootView.findViewById(R.id.CalOutputType)).setText(outputTypes[ioutType]);
		}
	    
	    // Overrides the branch above: with ioutType 0 and voutType 4, the default case blanked
	    // both labels, and here both become the disabled text.
	    if (ioutType == 0 && voutType == 4) {
	    	zero = resources.getString(R.string.Cal_Adj_Output_Disabled);
	    	full = resources.getString(R.string.Cal_Adj_Output_Disabled);
	    }
	    
	    cal_zero.setText(zero);
	    cal_full.setText(full);
	}
  	
  	/**
  	 * Attaches a focus listener to one limit field. On focus loss it reads both limits, writes the
  	 * config when allowed, then refreshes. Binding again replaces the earlier listener, since a
  	 * view holds only one focus listener.
  	 */
  	private void bindFocusListener(final EditText editText, final double minValue, final double maxValue) {
  	    
  		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    	@Override
	        public void onFocusChange(View v, boolean hasFocus){
	            double value = minValue, writeValue = maxValue;
	                
	            if (!hasFocus) {
	            	
	            	value       = parseText(editText);
	            	// Limits are read before the config write, so the value typed in the field
	            	// that is losing focus is already in minVex or maxVex.
	            	readVexLimits();
	          	
	            	// The config is written only when unlocked, when a device name is known and
	            	// when demo mode is off; the outcome is broadcast.
	            	if (!configLocked && connection.deviceProperties.get("DEVICE_NAME") != null 
	            			&& connection.deviceProperties.get("DEMO_MODE") == null) {
	            		
	            		if (calibration.writeConfig()) {
	            			broadcastStatus(getResources().getString(R.string.Config_Success));
	            		} else {
	            			broadcastStatus(getResources().getString(R.string.Config_Fail));
	            		}
	            	}
	            	// The refresh rewrites both fields in %.4f form, so 5 becomes 5.0000, and then
	            	// binds the listeners again.
	            	if (!refreshLocked) {
	            		updateDisplays(getView());
	            		bindVexLabels(getView());
	            	}
	            }
	        }
  		});
  		
  	}
	
	/**
	 * Called from onCreateView and again after each refresh triggered by a focus loss.
	 */
	private void bindVexLabels(View rootView) {
		bindFocusListener((EditText) rootView.findViewById(R.id.Min_Vex_Label), 0, 0);
        bindFocusListener((EditText) rootView.findViewById(R.id.Max_Vex_Label), 0, 0);
	}
	
	/**
	 * Status text goes out as a broadcast carrying the STATUS extra, for any receiver registered
	 * for that action; this fragment shows nothing itself.
	 */
	private void broadcastStatus(String status) {
		Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
		statusIntent.putExtra("STATUS", status);
		getActivity().sendBroadcast(statusIntent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Device values are read only once a device name is known; otherwise NavUtils.navigateUpFromSameTask is called and no
		// read happens.
		if (connection.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		} else {
			// Runs on every resume, so values changed while the screen was away are read again.
			updateDisplays(getView());
		}
		
	}
	
}

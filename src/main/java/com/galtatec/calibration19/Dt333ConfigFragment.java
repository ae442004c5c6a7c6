/*
 * Shows and edits a two-channel device configuration that is kept in the application's shared
 * deviceProperties map, and pushes changes to the device through one shared ChannelConfig
 * instance. onCreate loads the configuration once per application process. onCreateView and
 * onResume call refreshViews to copy the properties into fields and views, then updateRanges to
 * attach a clamping focus listener to each of the eight scale fields. Option rows open
 * ActivityCustomList with a request code, and onActivityResult stores the choice, resets dependent
 * scales, refreshes and sends. Scale edits are saved when a field loses focus, and the static
 * clearingFocus and isPaused flags decide whether that save also sends and rebuilds the views.
 */
package com.galtatec.calibration19;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Keeps a working copy of every configured value in fields. refreshViews overwrites them from
 * deviceProperties and the save paths write them back, so the map, not the fields, holds the
 * values that survive a refresh.
 */
public class Dt333ConfigFragment extends Fragment {

	private ConnectionManager connectionManager;

	/**
	 * Static, so every instance of this fragment shares one ChannelConfig; the code uses it to
	 * read and send the configuration and to convert temperatures between unit indexes.
	 */
	private static final ChannelConfig converter = new ChannelConfig();
	/**
	 * Operating mode index: 0, 1 and 2 select the visibility and range rules in refreshViews and
	 * updateRanges, and the value also indexes R.array.OpMode_DT, so it must be a valid index
	 * there.
	 */
	private byte opMode;
	/**
	 * Input types 0 to 7 take temperature ranges in the selected unit and 8 and 9 take fixed
	 * ranges; both inputs index R.array.Input_Type_SPx33.
	 */
	private byte inputType, inputType2;
	/**
	 * Filter levels index R.array.Input_Filt_SP23x and are stored and sent unchanged, with no
	 * effect on any range.
	 */
	private byte filterLevel = (byte) 0;
	private byte filterLevel2 = (byte) 0;
	/**
	 * Unit index passed to convertTemperature; every conversion from the built-in range tables
	 * starts from unit 1, so unit 1 needs no conversion.
	 */
	private byte temperatureUnit = (byte) 1;
	/**
	 * Break directions index R.array.Output_Break_SPx3x, one per channel.
	 */
	private byte breakDirection = (byte) 0;
	private byte breakDirection2 = (byte) 0;
	/**
	 * Output range selections per channel. A positive current type makes the channel a current
	 * output; choosing a current type forces the voltage type to 4, and choosing a voltage type
	 * other than 4 forces the current type to 0.
	 */
	private byte iOutTypeCh1, vOutTypeCh1;
	private byte iOutTypeCh2, vOutTypeCh2;
	/**
	 * The starting scale equals the type 0 default range used in onActivityResult; refreshViews
	 * replaces it from deviceProperties before it is shown.
	 */
	private float scaleLow = -210;
	private float scaleHigh = 760;
	private float scaleLow2 = -210;
	private float scaleHigh2 = 760;
	/**
	 * Output scale for each channel. It is read from and saved to either the current keys or the
	 * voltage keys, chosen by that channel's current type.
	 */
	private float outputLow, outputHigh;
	private float outputLow2, outputHigh2;
	private EditText inputZeroLabel, inputFullLabel;
	private EditText inputZeroLabel2, inputFullLabel2;
	private EditText outputZeroLabel, outputFullLabel;
	private EditText outputZeroLabel2, outputFullLabel2;
	/**
	 * Scratch reference to the string array currently used to label a selector in refreshViews.
	 */
	private String options[];
	/**
	 * Static, so the flags are shared by every instance. isPaused stops focus-loss handlers from
	 * rebuilding views, and clearingFocus stops them from sending the configuration.
	 */
	private static boolean isPaused = false;
	private static boolean clearingFocus = false;
	
	/**
	 * Reads the text of all eight scale fields into the fields and deviceProperties, with
	 * unparsable text stored as 0 by readFloat. The SCALE_OUT keys always get each channel's
	 * output pair. The same pair also goes to the current keys when that channel's current type is
	 * positive and to the voltage keys otherwise. For example, with iOutTypeCh1 = 1 the first
	 * output writes SCALE_IOUT_LOW and SCALE_IOUT_HIGH and leaves the voltage keys as they were.
	 */
	private void saveScales(){
		// The views are looked up again through getView() on every call.
		inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
    	inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
    	inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
    	inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
    	outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
    	outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
    	outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
    	outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
    	
    	// get updated label values
    	scaleLow = readFloat(inputZeroLabel);
    	scaleHigh = readFloat(inputFullLabel);
    	scaleLow2 = readFloat(inputZeroLabel2);
    	scaleHigh2 = readFloat(inputFullLabel2);
    	outputLow = readFloat(outputZeroLabel);
    	outputHigh = readFloat(outputFullLabel);
    	outputLow2 = readFloat(outputZeroLabel2);
    	outputHigh2 = readFloat(outputFullLabel2);
    	
    	// update device properties
    	connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
    	connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    	connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
    	connectionManager.deviceProperties.put("SCALE_OUT_LOW", outputLow);
    	connectionManager.deviceProperties.put("SCALE_OUT_HIGH", outputHigh);
    	connectionManager.deviceProperties.put("SCALE_OUT_LOW2", outputLow2);
    	connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", outputHigh2);
    	// Taken exactly when iOutTypeCh1 is positive, because the second clause also requires
    	// that. The same test picks the keys and unit labels in refreshViews and the limits in
    	// updateRanges, so all of these must change together.
    	if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4)) {
			connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
			connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
		} else {
			connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
			connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
		}
		if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4)) {
			connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
			connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
		} else {
			connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
			connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
		}
	} // end method
	
	/**
	 * Binds connectionManager to the Application object, which must be a ConnectionManager, and
	 * reports whether an earlier onCreate has already stored the INITIALIZED marker in its
	 * property map.
	 */
	private boolean isInitialized() {
		connectionManager = (ConnectionManager)getActivity().getApplication();
		return (connectionManager.deviceProperties.get("INITIALIZED") != null);
	} // end method
	
	/**
	 * Parses the field's text as a float after turning a comma into a dot, since refreshViews
	 * formats with the default locale and may write a comma as the decimal mark. For example,
	 * "12,50" gives 12.5, while empty or other unparsable text gives 0.
	 */
	private float readFloat(EditText view){
		// validate the EditText input
		float floatval = 0;
    	try {
    		floatval = Float.valueOf(view.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e){}
		return floatval;
	} // end method
	
	/**
	 * Copies selections and scales from deviceProperties into the fields, sets visibility by
	 * opMode, and writes labels and two-decimal values into the views under rootView. Each byte
	 * selection is used directly as an index into its string array, so a value outside that array
	 * throws. No listeners are attached here; onCreateView, onResume, the read button and the
	 * focus handler call updateRanges right after it.
	 */
	private void refreshViews(View rootView){

		// Each key must already hold a boxed value of the cast type. A missing key fails on
		// unboxing, and a different type fails the cast. onCreate(Bundle) reads the configuration first
		// when INITIALIZED is absent.
		opMode = (byte)connectionManager.deviceProperties.get("OP_MODE");
		inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
		filterLevel = (byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
		inputType2 = (byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
		filterLevel2 = (byte)connectionManager.deviceProperties.get("FILTER_LEVEL2");
		iOutTypeCh1 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
		vOutTypeCh1 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
		iOutTypeCh2 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
		vOutTypeCh2 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

		scaleLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
		scaleHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
		scaleLow2 = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
		scaleHigh2 = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");

		// show or hide the second channel controls by operating mode
		RelativeLayout mRL = (RelativeLayout) rootView.findViewById(R.id.Input2_Type_Button);
		View separator = (View) rootView.findViewById(R.id.ThickLine1);
		// Mode 0 shows every second-channel control. Mode 1 also hides the second input's scale
		// fields and the second output's range selectors. Mode 2 hides only the second input's
		// type, filter and break selectors, their header and the first divider.
		if (opMode != 0) {
			mRL.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		}
		// The second divider and the second output's range rows depend only on whether the mode is
		// 1.
		separator = (View) rootView.findViewById(R.id.ThickLine2);
		if (opMode == 1) {
			separator.setVisibility(View.GONE);
		} else {
			separator.setVisibility(View.VISIBLE);
		}
		
		mRL = (RelativeLayout) rootView.findViewById(R.id.Input2_Filter_Button);
		if (opMode != 0) {
			mRL.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
		}
		mRL = (RelativeLayout) rootView.findViewById(R.id.Output_Break2_Button);
		if (opMode != 0) {
			mRL.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
		}

		mRL = (RelativeLayout) rootView.findViewById(R.id.iOUT2_Range_Button);
		if (opMode == 1) {
			mRL.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
		}
		mRL = (RelativeLayout) rootView.findViewById(R.id.vOUT2_Range_Button);
		if (opMode == 1) {
			mRL.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
		}
		
		mRL = (RelativeLayout) rootView.findViewById(R.id.Output_Break2_Button);
		if (opMode != 0) {
			mRL.setVisibility(View.GONE);
		} else {
			mRL.setVisibility(View.VISIBLE);
		}
		
		TextView lbl = (TextView) rootView.findViewById(R.id.HeaderInput2Options);
		if (opMode != 0) {
			lbl.setVisibility(View.GONE);
		} else {
			lbl.setVisibility(View.VISIBLE);
		}
		
		lbl = (TextView) rootView.findViewById(R.id.HeaderCh2OutputOptions);
		if (opMode == 1) {
			lbl.setVisibility(View.GONE);
		} else {
			lbl.setVisibility(View.VISIBLE);
		}

		// handle label scaling
		if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4))
		{
			// Only the pair chosen by the current type is read and shown, so the channel's other
			// pair stays in the map untouched.
			outputLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
			outputHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
		} else {
			outputLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
			outputHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
		}
		if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4))
		{
			outputLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
			outputHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
		} else {
			outputLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
			outputHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
		}

		Resources res = getResources();
		// parse through each menu to assign values based on the device properties
		temperatureUnit = (byte)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

		// One array labels both inputs, so inputType and inputType2 share one index range.
		options = res.getStringArray(R.array.Input_Type_SPx33);
		lbl = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
		lbl.setText(options[inputType]);
		
		lbl = (TextView) rootView.findViewById(R.id.Input2_Type_TextView);
		lbl.setText(options[inputType2]);

		options = res.getStringArray(R.array.Input_Filt_SP23x);
		lbl = (TextView) rootView.findViewById(R.id.Input_Filter_TextView);
		lbl.setText(options[filterLevel]);
		
		options = res.getStringArray(R.array.Input_Filt_SP23x);
		lbl = (TextView) rootView.findViewById(R.id.Input2_Filter_TextView);
		lbl.setText(options[filterLevel2]);
		
		options = res.getStringArray(R.array.Output_Break_SPx3x);
		lbl = (TextView) rootView.findViewById(R.id.Output_Break_TextView);
		// Both break directions are read before either label is set, and both labels use the same
		// array.
		breakDirection = (byte)connectionManager.deviceProperties.get("BREAK_DIRECTION");
		breakDirection2 = (byte)connectionManager.deviceProperties.get("BREAK_DIRECTION2");
		lbl.setText(options[breakDirection]);
		lbl = (TextView) rootView.findViewById(R.id.Output_Break2_TextView);
		lbl.setText(options[breakDirection2]);

		options = res.getStringArray(R.array.Temp_Units_TTx33);
		lbl = (TextView) rootView.findViewById(R.id.Temp_Units_TextView);
		lbl.setText(options[temperatureUnit]);

		// Current and voltage selectors each index their own array, so a voltage type of 4 must
		// exist in uBSP_VOUT_Options.
		options = res.getStringArray(R.array.uBSP_IOUT_Options);
		lbl = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
		lbl.setText(options[iOutTypeCh1]);
		
		options = res.getStringArray(R.array.uBSP_VOUT_Options);
		lbl = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
		lbl.setText(options[vOutTypeCh1]);

		options = res.getStringArray(R.array.uBSP_IOUT_Options);
		lbl = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
		lbl.setText(options[iOutTypeCh2]);

		options = res.getStringArray(R.array.uBSP_VOUT_Options);
		lbl = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
		lbl.setText(options[vOutTypeCh2]);

		// The mode label is written last among the selectors but uses the opMode already read at
		// the top.
		options = res.getStringArray(R.array.OpMode_DT);
		lbl = (TextView) rootView.findViewById(R.id.OpMode_TextView);
		lbl.setText(options[opMode]);
		
		// Unit labels for the first input: types 0 to 7 show the entry at temperatureUnit, types 8
		// and 9 show entry 2, and any other type leaves the text as it was. The loop visits the
		// zero label at indx 0 and the full label at indx 1.
		options = res.getStringArray(R.array.Poll_Units_SPx33);
		for (int indx=0;indx< (2);indx++){
			if (indx==0) {lbl = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);}
			else if (indx ==1) {lbl = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);}
			switch (inputType) {
				// change the unit label
				case 0: lbl.setText(options[temperatureUnit]); break;
				case 1: lbl.setText(options[temperatureUnit]); break;
				case 2: lbl.setText(options[temperatureUnit]); break;
				case 3: lbl.setText(options[temperatureUnit]); break;
				case 4: lbl.setText(options[temperatureUnit]); break;
				case 5: lbl.setText(options[temperatureUnit]); break;
				case 6: lbl.setText(options[temperatureUnit]); break;
				case 7: lbl.setText(options[temperatureUnit]); break;
				case 8: lbl.setText(options[2]); break;
				case 9: lbl.setText(options[2]); break;
			} // end switch
		} // end for

		for (int indx=0;indx< (2);indx++){
			if (indx==0) {lbl = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);}
			else if (indx ==1) {lbl = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);}
			// In mode 2 the second input is labeled by the first input's type, which matches
			// updateRanges giving it the first input's limits in that mode.
			if (opMode == 1) {
				lbl.setVisibility(View.GONE);
			} else {
				lbl.setVisibility(View.VISIBLE);
				switch (opMode == 2? inputType : inputType2) {
					// change the unit label
					case 0: lbl.setText(options[temperatureUnit]); break;
					case 1: lbl.setText(options[temperatureUnit]); break;
					case 2: lbl.setText(options[temperatureUnit]); break;
					case 3: lbl.setText(options[temperatureUnit]); break;
					case 4: lbl.setText(options[temperatureUnit]); break;
					case 5: lbl.setText(options[temperatureUnit]); break;
					case 6: lbl.setText(options[temperatureUnit]); break;
					case 7: lbl.setText(options[temperatureUnit]); break;
					case 8: lbl.setText(options[2]); break;
					case 9: lbl.setText(options[2]); break;
				} // end switch
			} // end else
		} // end for
		
		for (int indx=0;indx< (2);indx++){
			if (indx==0) {lbl = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);}
			else if (indx ==1) {lbl = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);}
			// mA or V follows the same current-versus-voltage test that chooses which scale keys
			// are read and saved.
			if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4))
			{
				lbl.setText("mA"); 
			} else {
				lbl.setText("V"); 
			}
		} // end for
		
		// Same rule for the second output, driven only by the second channel's types.
		for (int indx=0;indx< (2);indx++){
			if (indx==0) {lbl = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);}
			else if (indx ==1) {lbl = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);}
			if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4))
			{
				lbl.setText("mA"); 
			} else {
				lbl.setText("V"); 
			}
		} // end for

		// Values are shown with two decimals in the default locale, so -210 becomes "-210.00", or
		// "-210,00" where a comma is the decimal mark; readFloat accepts both forms.
		String lowVal = String.format(Locale.getDefault(), "%.2f", scaleLow);
		inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
		inputZeroLabel.setText(""+lowVal);

		String lowVal2 = String.format(Locale.getDefault(), "%.2f", scaleLow2);
		inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
		inputZeroLabel2.setText(""+lowVal2);
		
		if (opMode == 1) {
			inputZeroLabel2.setVisibility(View.GONE);
		} else {
			inputZeroLabel2.setVisibility(View.VISIBLE);
		}

		// Formatting overwrites any text still being edited, so a pending edit is lost unless a
		// focus handler saved it first.
		String fullVal = String.format(Locale.getDefault(), "%.2f", scaleHigh);
		inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
		inputFullLabel.setText(""+fullVal);

		String fullVal2 = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
		inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
		inputFullLabel2.setText(""+fullVal2);
		
		if (opMode == 1) {
			inputFullLabel2.setVisibility(View.GONE);
		} else {
			inputFullLabel2.setVisibility(View.VISIBLE);
		}
		
		// The output fields are never hidden by mode; only their range selectors are.
		lowVal = String.format(Locale.getDefault(), "%.2f", outputLow);
		outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
		outputZeroLabel.setText(""+lowVal);

		fullVal = String.format(Locale.getDefault(), "%.2f", outputHigh);
		outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
		outputFullLabel.setText(""+fullVal);

		lowVal2 = String.format(Locale.getDefault(), "%.2f", outputLow2);
		outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
		outputZeroLabel2.setText(""+lowVal2);

		fullVal2 = String.format(Locale.getDefault(), "%.2f", outputHigh2);
		outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
		outputFullLabel2.setText(""+fullVal2);

	} // end method

	/**
	 * Replaces the field's focus listener with one that acts on focus loss: it clamps the text to
	 * min and max, saves all eight scales, sends unless clearingFocus is set, no device name is
	 * stored or demo mode is on, and then rebuilds views and limits. Because updateRanges calls
	 * this again, each rebuild reattaches the listeners with limits from the newest selections.
	 */
	private void attachRangeValidator(final EditText editText, final float min, final float max) {
		// constrain value entered to min-max and auto-flush data to device
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					float minLocal = min;
					float maxLocal = max;
					// Unparsable text reads as 0, so it is clamped only when 0 lies outside the
					// limits; otherwise the text stays as typed and saveScales stores 0.
					float value = readFloat(editText);
		
		    	    // Clamping only rewrites the text, and saveScales reads the field back
		    	    // afterwards, so the clamped value is the one saved. With limits -120 to 120,
		    	    // a typed 150 becomes "120.0" and 120 is stored.
		    	    if (value < minLocal) {editText.setText(Float.toString(minLocal));}
		    	    if (value > maxLocal) {editText.setText(Float.toString(maxLocal));}
		    	    
		    	    // Every field is read, not just this one, so all pending edits are stored
		    	    // together; getView() must still return the layout here.
		    	    saveScales();
		    	    if (!clearingFocus) {
						// The send happens only with a stored device name and no demo-mode entry,
						// and its outcome is broadcast through showStatus.
						if (connectionManager.deviceProperties.get("DEVICE_NAME") != null && connectionManager.deviceProperties.get("DEMO_MODE") == null) {
							if(converter.sendConfiguration()){
								showStatus(getResources().getString(R.string.Config_Success));
							} else {
								showStatus(getResources().getString(R.string.Config_Fail));
							}
						}
		    	    }
		    	    // isPaused is set by onPause() and cleared by onResume(). While it is set, a late focus
		    	    // loss still saves and may send, but it does not rebuild the views.
		    	    if (!isPaused) {
						// The rebuild reformats the saved value to two decimals and reattaches
						// every validator with limits recomputed from the current selections.
						refreshViews(getView());
						updateRanges(getView());
					}
				} // end if
			}// end onFocusChange method
		});// end setOnFocusChangeListener
	} // end attachRangeValidator method

	/**
	 * Clears focus from all eight scale fields while clearingFocus holds the given value. A
	 * focus-loss handler that runs during these calls therefore saves its text and then skips the
	 * send when value is true, or sends when it is false. clearingFocus is reset to false
	 * afterwards, so later focus changes send again.
	 */
	private void clearAllFocus(boolean value){
		// get the EditText views
		inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
    	inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
    	inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
    	inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
    	outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
    	outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
    	outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
    	outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
		
    	// suspend sending device configurations
		clearingFocus = value;
		
		// remove focus from EditTexts
    	inputZeroLabel.clearFocus();
    	inputFullLabel.clearFocus();
		inputZeroLabel2.clearFocus();
		inputFullLabel2.clearFocus();
    	outputZeroLabel.clearFocus();
    	outputFullLabel.clearFocus();
    	outputZeroLabel2.clearFocus();
    	outputFullLabel2.clearFocus();

		// resume sending device configurations
		clearingFocus = false;
	} // end method
	
	/**
	 * Tracks a press on an option row: highlight on down, remove the highlight on cancel or when
	 * the finger leaves the row, and return true only for an up event inside the row. Every event
	 * also clears focus from the scale fields, which saves pending edits without sending them.
	 */
	private boolean handleTouch(View view, MotionEvent event){
		boolean pressed = false;

    	// remove focus from EditTexts unless touched again
		clearAllFocus(true);
		
	    // The masked action drops the pointer index, so a second finger's down and up events land
	    // in the POINTER cases.
	    int action = event.getActionMasked();
	    // rect holds the row's bounds in parent coordinates, while getX and getY are relative to
	    // the row, so the row's left and top are added before each test. For a row with left 0,
	    // top 100, right 300 and bottom 160, an up at local (50, 20) tests (50, 120) and counts as
	    // a press, while local (50, -5) tests (50, 95) and does not.
	    Rect rect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
	    switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            view.setBackgroundColor(0xFF33CCFF);
            break;
        // Leaving the row drops the highlight, and moving back inside does not restore it.
        case MotionEvent.ACTION_MOVE:
            if(!rect.contains(view.getLeft()+(int)event.getX(), view.getTop()+(int)event.getY()))
            	view.setBackgroundColor(0xFFFFFFFF);
            break;
        // The highlight is always removed on release; only the position decides whether the
        // release counts as a press.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        	view.setBackgroundColor(0xFFFFFFFF);
            if(rect.contains(view.getLeft()+(int)event.getX(), view.getTop()+(int)event.getY())){
            	pressed = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        	view.setBackgroundColor(0xFFFFFFFF);
            break;
	    }
	    return pressed;
	} // end method

	/**
	 * Computes limits for the four scale pairs and attaches a validator to each field. Every pair
	 * widens its nominal range by DELTA, a tenth of the span, on both sides: for input type 8,
	 * -100 to 100 spans 200 and gives limits -120 to 120. Input ranges follow the input type, with
	 * temperature ranges converted from unit 1 into temperatureUnit, and output ranges follow the
	 * current or voltage type.
	 */
	private void updateRanges(View rootView){
		
		float PGAlowInh = -100, PGAhighInh = 100;
		float PGAlowInl = -1000, PGAhighInl = 1000;
		float Tlow, Thigh;
		float DELTA = 0.10f;
		float inputLow, inputHigh;
		
		// get the service range
		switch (inputType) {
		case 0:
			Tlow = (float)converter.convertTemperature(-210.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(760.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 1:
			Tlow = (float)converter.convertTemperature(-200.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1372.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 2:
			Tlow = (float)converter.convertTemperature(-260.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(400.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 3:
			Tlow = (float)converter.convertTemperature(-50.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1768.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 4:
			Tlow = (float)converter.convertTemperature(-50.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1768.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 5:
			Tlow = (float)converter.convertTemperature(-200.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1000.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 6:
			Tlow = (float)converter.convertTemperature(260.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1820.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 7:
			Tlow = (float)converter.convertTemperature(-230.0, 1, temperatureUnit);
			Thigh = (float)converter.convertTemperature(1300.0, 1, temperatureUnit);
			inputLow = Tlow;
			inputHigh = Thigh;
		break;
		case 8:
			inputLow = PGAlowInh;
			inputHigh = PGAhighInh;
		break;
		case 9:
			inputLow = PGAlowInl;
			inputHigh = PGAhighInl;
		break;
		default: inputLow = 0; inputHigh = 0; break;
		} // end switch
		
		// With limits computed from the span, a reversed range would produce reversed limits, so
		// the tables keep low below high.
		float range = inputHigh - inputLow;
		float lowLim = inputLow - range * DELTA;
		float highLim = inputHigh + range * DELTA;
		EditText editText = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
		attachRangeValidator(editText, lowLim, highLim);
		editText = (EditText) rootView.findViewById(R.id.Input_Full_Label);
		attachRangeValidator(editText, lowLim, highLim);
		
		// options not matched below keep the first input's limits
		inputLow = lowLim;
		inputHigh = highLim;
		// In mode 2 the second input gets the same limits as the first. In other modes the switch
		// below only recomputes inputLow and inputHigh and attaches no validator to the second
		// input's fields; those values reach the first output only where its switch matches no
		// case.
		if (opMode == 2){
			editText = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
			attachRangeValidator(editText, lowLim, highLim);
			editText = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
			attachRangeValidator(editText, lowLim, highLim);	
		} else {
			// get the service range
			switch (inputType2) {
			case 0:
				Tlow = (float)converter.convertTemperature(-210.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(760.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 1:
				Tlow = (float)converter.convertTemperature(-200.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1372.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 2:
				Tlow = (float)converter.convertTemperature(-260.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(400.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 3:
				Tlow = (float)converter.convertTemperature(-50.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1768.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 4:
				Tlow = (float)converter.convertTemperature(-50.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1768.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 5:
				Tlow = (float)converter.convertTemperature(-200.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1000.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 6:
				Tlow = (float)converter.convertTemperature(260.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1820.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 7:
				Tlow = (float)converter.convertTemperature(-230.0, 1, temperatureUnit);
				Thigh = (float)converter.convertTemperature(1300.0, 1, temperatureUnit);
				inputLow = Tlow;
				inputHigh = Thigh;
			break;
			case 8:
				inputLow = PGAlowInh;
				inputHigh = PGAhighInh;
			break;
			case 9:
				inputLow = PGAlowInl;
				inputHigh = PGAhighInl;
			break;
			default: break;
			} // end switch
		}
	    
		// get the service range
		if (iOutTypeCh1 > 0 || (iOutTypeCh1 > 0 && vOutTypeCh1 < 4)) {
			switch (iOutTypeCh1) {
				case 1: // 4-20mA
					inputLow = 4;
					inputHigh = 20;
				break;
				case 2: // 0-20mA
					inputLow = 0;
					inputHigh = 20;
				break;
			} // end switch
		} else {
			switch (vOutTypeCh1) {
			case 0: // 0-5V
				inputLow = 0;
				inputHigh = 5;
			break;
			case 1: // 0-10V
				inputLow = 0;
				inputHigh = 10;
			break;
			case 2: // +/-5V
				inputLow = -5;
				inputHigh = 5;
			break;
			case 3: // +/-10V
				inputLow = -10;
				inputHigh = 10;
			break;
			} // end switch
		}

		// For 4-20 mA the span 16 gives limits 2.4 to 21.6, and for 0-10 V the span 10 gives -1 to
		// 11.
		range = inputHigh - inputLow;
		lowLim = inputLow - range * DELTA;
		highLim = inputHigh + range * DELTA;
		editText = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
		attachRangeValidator(editText, lowLim, highLim);
		editText = (EditText) rootView.findViewById(R.id.Output_Full_Label);
		attachRangeValidator(editText, lowLim, highLim);
		
		// the second output starts from zero and the first output's upper limit
		inputLow = 0;
		inputHigh = highLim;
		// get the service range
		if (iOutTypeCh2 > 0 || (iOutTypeCh2 > 0 && vOutTypeCh2 < 4)) {
			switch (iOutTypeCh2) {
				case 0:
					inputLow = lowLim;
				break;
				case 1: // 4-20mA
					inputLow = 4;
					inputHigh = 20;
				break;
				case 2: // 0-20mA
					inputHigh = 20;
				break;
				default: inputLow = lowLim;
			} // end switch
		} else {
			switch (vOutTypeCh2) {
			case 0: // 0-5V
				inputLow = 0;
				inputHigh = 5;
			break;
			case 1: // 0-10V
				inputLow = 0;
				inputHigh = 10;
			break;
			case 2: // +/-5V
				inputLow = -5;
				inputHigh = 5;
			break;
			case 3: // +/-10V
				inputLow = -10;
				inputHigh = 10;
			break;
			default: inputLow = lowLim;
			} // end switch
		}

		range = inputHigh - inputLow;
		lowLim = inputLow - range * DELTA;
		highLim = inputHigh + range * DELTA;
		editText = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
		attachRangeValidator(editText, lowLim, highLim);
		editText = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
		attachRangeValidator(editText, lowLim, highLim);
	} // end method

	/**
	 * Broadcasts the text under the STATUS extra with a custom action, so any receiver the app
	 * registers for that action can show it; getActivity() must be attached.
	 */
	private void showStatus(String string){
		Intent i = new Intent("com.galtatec.intent.STATUS");
		i.putExtra("STATUS", string);
		getActivity().sendBroadcast(i);
	}// end method

	/**
	 * Inflates the layout and fills it and its validators before any listener is set. It then
	 * wires each option row to open ActivityCustomList with its string array, current selection,
	 * header and request code, and wires the read and write buttons. Each touch listener returns
	 * true, so the row consumes all of its touch events and opens the list only when handleTouch
	 * reports a release inside the row.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// apply click listeners and assign list options
	    final View root = inflater.inflate(R.layout.fragment_dt333_config, container, false);

    	// refreshViews must run before updateRanges, because the limits depend on the selections
    	// it loads into the fields.
    	refreshViews(root);
    	updateRanges(root);

    	final View opModeButton = (View) root.findViewById(R.id.OpMode_Button);
		opModeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				// The list gets the array to show, the index to preselect and a header, and
    				// the choice comes back in the ReturnSelected extra read by onActivityResult.
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.OpMode_DT);
    				intent.putExtra("SelectedItem", (int)opMode);
    				intent.putExtra("Header", "Operating Mode Options");
    				// Request code 10 selects the op-mode branch in onActivityResult(int, int, Intent). Each
    				// button's code must match its branch there.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 10);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
    	
    	final View inputTypeButton = (View) root.findViewById(R.id.Input_Type_Button);
		inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.Input_Type_SPx33);
    				intent.putExtra("SelectedItem", (int)inputType);
    				intent.putExtra("Header", "Input Type Options");
    				// Code 0 also resets the first input's scale to the chosen type's default
    				// range.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 0);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
    	
    	final View inputFilterButton = (View) root.findViewById(R.id.Input_Filter_Button);
		inputFilterButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent filterIntent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				filterIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
    				filterIntent.putExtra("SelectedItem", (int)filterLevel);
    				filterIntent.putExtra("Header", "Filter Options");
    				// Code 1 only stores the first filter level before the refresh and send.
    				Dt333ConfigFragment.this.startActivityForResult(filterIntent, 1);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
    	
    	final View input2TypeButton = (View) root.findViewById(R.id.Input2_Type_Button);
		input2TypeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.Input_Type_SPx33);
    				intent.putExtra("SelectedItem", (int)inputType2);
    				intent.putExtra("Header", "Input Type Options");
    				// Code 3 resets the second input's scale to the chosen type's default range.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 3);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
    	
    	final View input2FilterButton = (View) root.findViewById(R.id.Input2_Filter_Button);
		input2FilterButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent filterIntent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				filterIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
    				filterIntent.putExtra("SelectedItem", (int)filterLevel2);
    				filterIntent.putExtra("Header", "Filter Options");
    				// Code 4 only stores the second filter level.
    				Dt333ConfigFragment.this.startActivityForResult(filterIntent, 4);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});

		final View outputBreakButton = (View) root.findViewById(R.id.Output_Break_Button);
		outputBreakButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
    				intent.putExtra("SelectedItem", (int)breakDirection);
    				intent.putExtra("Header", "Break Direction Options");
    				// Code 2 only stores the first break direction.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 2);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});

		final View outputBreak2Button = (View) root.findViewById(R.id.Output_Break2_Button);
		outputBreak2Button.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
    				intent.putExtra("SelectedItem", (int)breakDirection2);
    				intent.putExtra("Header", "Break Direction Options");
    				// Code 5 only stores the second break direction.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 5);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
		
		final View unitButton = (View) root.findViewById(R.id.Unit_Button);
		unitButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
					v.performClick();
    				// this will be executed when the button is released
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.Temp_Units_TTx33);
    				intent.putExtra("SelectedItem", (int)temperatureUnit);
    				intent.putExtra("Header", "Temperature Unit Options");
    				// Code 11 converts the temperature scales on screen from the old unit to the
    				// new one.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 11);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

    			}
    	    	return true;
    		}
    	});
		
		
		final View iOutRangeButton = (View) root.findViewById(R.id.iOUT_Range_Button);
		iOutRangeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
    				intent.putExtra("SelectedItem", (int)iOutTypeCh1);
					intent.putExtra("Header", "Current Output Range Options");
    				// Code 6 sets the first current range and, when it is nonzero, switches the
    				// first voltage type to 4.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 6);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
		
		final View vOutRangeButton = (View) root.findViewById(R.id.vOUT_Range_Button);
		vOutRangeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
    				intent.putExtra("SelectedItem", (int)vOutTypeCh1);
    				intent.putExtra("Header", "Voltage Output Range Options");
    				// Code 7 sets the first voltage range and, unless it is 4, switches the first
    				// current type to 0.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 7);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
		
		final View iOut2RangeButton = (View) root.findViewById(R.id.iOUT2_Range_Button);
		iOut2RangeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
    				intent.putExtra("SelectedItem", (int)iOutTypeCh2);
					intent.putExtra("Header", "Current Output Range Options");
    				// Code 8 applies the current-range rule to the second channel.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 8);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});
		
		final View vOut2RangeButton = (View) root.findViewById(R.id.vOUT2_Range_Button);
		vOut2RangeButton.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			if (handleTouch(v, event)) {
    				// this will be executed when the button is released
    				v.performClick();
    				Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
    				intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
    				intent.putExtra("SelectedItem", (int)vOutTypeCh2);
    				intent.putExtra("Header", "Voltage Output Range Options");
    				// Code 9 applies the voltage-range rule to the second channel.
    				Dt333ConfigFragment.this.startActivityForResult(intent, 9);
    				getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    			}
    	    	return true;
    		}
    	});

        // Read Configuration Button Listener
		final View readConfigButton = root.findViewById(R.id.Read_Config);
		readConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloads the configuration through ChannelConfig and rebuilds views and limits;
				// the success status is broadcast after the read without a test of its outcome.
				converter.readConfiguration();
		    	refreshViews(root); // refresh GUI updates
		    	updateRanges(root);
				showStatus(getResources().getString(R.string.Read_Success));
			}
		});
		
        // Write Configuration Button Listener
		final View writeConfigButton = root.findViewById(R.id.Write_Config);
		writeConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// remove focus from EditTexts unless touched again
	    		clearAllFocus(true);

		    	// Focus was cleared first with sending suspended, so pending edits are already
		    	// saved and this single send carries them.
		    	if(converter.sendConfiguration()){
					showStatus(getResources().getString(R.string.Config_Success));
				} else {
					showStatus(getResources().getString(R.string.Config_Fail));
				}
			}
		});

		return root;
	} // end method

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// In mode 2 the second input copies the first input's scale. Otherwise it resets to
			// the default range of inputType2, converted from unit 1 when another unit is selected
			// and the type is below 8; for example, inputType2 1 with unit 1 gives -200 to 1372.
			// Types outside 0 to 9 keep the previous scale.
			if(requestCode==10){
				opMode = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("OP_MODE",opMode);
				if (opMode == 2) {
					connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
			    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
			    } else {
					// get the default temperature range
					switch (inputType2) {
						case 0: scaleLow2 = -210; scaleHigh2 = 760; break;
						case 1: scaleLow2 = -200; scaleHigh2 = 1372; break;
						case 2: scaleLow2 = -260; scaleHigh2 = 400; break;
						case 3: scaleLow2 = -50; scaleHigh2 = 1768; break;
						case 4: scaleLow2 = -50; scaleHigh2 = 1768; break;
						case 5: scaleLow2 = -200; scaleHigh2 = 1000; break;
						case 6: scaleLow2 = 260; scaleHigh2 = 1820; break;
						case 7: scaleLow2 = -230; scaleHigh2 = 1300; break;
						case 8: scaleLow2 = -100; scaleHigh2 = 100; break;
						case 9: scaleLow2 = -1000; scaleHigh2 = 1000; break;
					} // end switch
				
					// convert units only for temperature inputs when another unit is selected
					if (temperatureUnit != 1 && inputType2 < 8){
						double convScaleLow2 = (double) scaleLow2;
						double convScaleHigh2 = (double) scaleHigh2;
						convScaleLow2 = converter.convertTemperature(convScaleLow2, 1, temperatureUnit);
						convScaleHigh2 = converter.convertTemperature(convScaleHigh2, 1, temperatureUnit);
						scaleLow2 = (float)convScaleLow2;
						scaleHigh2 = (float)convScaleHigh2;
					}
					connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
			    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
			    }
			} if(requestCode==0){
				// updateRanges runs before the scale reset, and the order is harmless because the
				// limits depend only on types, unit and mode, not on the scale fields.
				inputType = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
				updateRanges(getView());
				// get the default temperature range
				switch (inputType) {
					case 0: scaleLow = -210; scaleHigh = 760; break;
					case 1: scaleLow = -200; scaleHigh = 1372; break;
					case 2: scaleLow = -260; scaleHigh = 400; break;
					case 3: scaleLow = -50; scaleHigh = 1768; break;
					case 4: scaleLow = -50; scaleHigh = 1768; break;
					case 5: scaleLow = -200; scaleHigh = 1000; break;
					case 6: scaleLow = 260; scaleHigh = 1820; break;
					case 7: scaleLow = -230; scaleHigh = 1300; break;
					case 8: scaleLow = -100; scaleHigh = 100; break;
					case 9: scaleLow = -1000; scaleHigh = 1000; break;
				} // end switch
				
				// convert units only for temperature inputs when another unit is selected
				if (temperatureUnit != 1 && inputType < 8){
					double convScaleLow = (double) scaleLow;
					double convScaleHigh = (double) scaleHigh;
					double convScaleLow2 = (double) scaleLow2;
					double convScaleHigh2 = (double) scaleHigh2;
					convScaleLow = converter.convertTemperature(convScaleLow, 1, temperatureUnit);
					convScaleHigh = converter.convertTemperature(convScaleHigh, 1, temperatureUnit);
					convScaleLow2 = converter.convertTemperature(convScaleLow2, 1, temperatureUnit);
					convScaleHigh2 = converter.convertTemperature(convScaleHigh2, 1, temperatureUnit);
					scaleLow = (float)convScaleLow;
					scaleHigh = (float)convScaleHigh;
					scaleLow2 = (float)convScaleLow2;
					scaleHigh2 = (float)convScaleHigh2;
				}
				connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
		    	connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
				if (opMode == 2) {
					connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
			    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
			    }
			} if(requestCode==1){
				filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
			} if(requestCode==2){
				breakDirection = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
			} if(requestCode==3){
				// The same default table as in the mode branch applies, and the second channel's
				// limits are recomputed first.
				inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
				updateRanges(getView());
				// get the default temperature range
				switch (inputType2) {
					case 0: scaleLow2 = -210; scaleHigh2 = 760; break;
					case 1: scaleLow2 = -200; scaleHigh2 = 1372; break;
					case 2: scaleLow2 = -260; scaleHigh2 = 400; break;
					case 3: scaleLow2 = -50; scaleHigh2 = 1768; break;
					case 4: scaleLow2 = -50; scaleHigh2 = 1768; break;
					case 5: scaleLow2 = -200; scaleHigh2 = 1000; break;
					case 6: scaleLow2 = 260; scaleHigh2 = 1820; break;
					case 7: scaleLow2 = -230; scaleHigh2 = 1300; break;
					case 8: scaleLow2 = -100; scaleHigh2 = 100; break;
					case 9: scaleLow2 = -1000; scaleHigh2 = 1000; break;
				} // end switch
				
				// convert units only for temperature inputs when another unit is selected
				if (temperatureUnit != 1 && inputType2 < 8){
					double convScaleLow2 = (double) scaleLow2;
					double convScaleHigh2 = (double) scaleHigh2;
					convScaleLow2 = converter.convertTemperature(convScaleLow2, 1, temperatureUnit);
					convScaleHigh2 = converter.convertTemperature(convScaleHigh2, 1, temperatureUnit);
					scaleLow2 = (float)convScaleLow2;
					scaleHigh2 = (float)convScaleHigh2;
				}
				connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
		    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
			} if(requestCode==4){
				filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
			} if(requestCode==5){
				breakDirection2 = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("BREAK_DIRECTION2", breakDirection2);
			} if(requestCode==11){
				// The old unit is kept because the values on screen are still in it and must be
				// converted from it to the new unit.
				byte temperatureUnitOld = temperatureUnit;
				// temperature unit
				temperatureUnit = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
				updateRanges(getView());
				// convert each channel that has a temperature input
				if (inputType < 8) {
					inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		    		inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
		    		double convScaleLow = readFloat(inputZeroLabel);
					double convScaleHigh = readFloat(inputFullLabel);
					convScaleLow = converter.convertTemperature(convScaleLow, temperatureUnitOld, temperatureUnit);
					convScaleHigh = converter.convertTemperature(convScaleHigh, temperatureUnitOld, temperatureUnit);
					scaleLow = (float)convScaleLow;
					scaleHigh = (float)convScaleHigh;
				}
				if (inputType2 < 8) {
					inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
		    		inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
		    		double convScaleLow2 = readFloat(inputZeroLabel2);
					double convScaleHigh2 = readFloat(inputFullLabel2);
					convScaleLow2 = converter.convertTemperature(convScaleLow2, temperatureUnitOld, temperatureUnit);
					convScaleHigh2 = converter.convertTemperature(convScaleHigh2, temperatureUnitOld, temperatureUnit);
					scaleLow2 = (float)convScaleLow2;
					scaleHigh2 = (float)convScaleHigh2;
				}
				// update device properties
				connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
		    	connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
				// Mode 2 stores the first input's converted scale for both inputs, overriding any
				// second-input conversion.
				if (opMode == 2) {
					connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
			    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
			    } else {
			    	connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
			    	connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
			    }
			} if(requestCode==6){
				// Types outside 0 to 2 leave outputLow and outputHigh at their previous values.
				iOutTypeCh1 = (byte) data.getIntExtra("ReturnSelected", 0);
				// set the output range for the selected option
				switch (iOutTypeCh1) {
					case 0: outputLow = 0; outputHigh = 0; break;
					case 1: outputLow = 4; outputHigh = 20; break; // 4-20mA
					case 2: outputLow = 0; outputHigh = 20; break;
				} // end switch
				// A nonzero current type makes the channel a current output: the voltage type
				// becomes 4 and the voltage scale 0 to 0, so the shared current-or-voltage test
				// picks the current keys from then on.
				if (iOutTypeCh1 != 0){
					vOutTypeCh1 = 4;
					// update corresponding voltage variable when selecting a current output range
					connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutTypeCh1);
					// update voltage scaling variables
					connectionManager.deviceProperties.put("SCALE_VOUT_LOW", 0f);
					connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", 0f);
				} // end if
				// update current scaling variables
				connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutTypeCh1);
				connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
				connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
				updateRanges(getView());

			} if(requestCode==7){
				vOutTypeCh1 = (byte) data.getIntExtra("ReturnSelected", 0);
				// set the output range for the selected option
				switch (vOutTypeCh1) {
					case 0: outputLow = 0; outputHigh = 5; break; 
					case 1: outputLow = 0; outputHigh = 10; break; 
					case 2: outputLow = -5; outputHigh = 5; break; 
					case 3: outputLow = -10; outputHigh = 10; break; 
					case 4: outputLow = 0; outputHigh = 0; break;
				} // end switch
				// Any voltage type but 4 makes the channel a voltage output by setting the current
				// type to 0 and clearing its scale.
				if (vOutTypeCh1 != 4){
					iOutTypeCh1 = 0;
					// update corresponding current variable when selecting a voltage output range
					connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutTypeCh1);
					// update current scaling variables
					connectionManager.deviceProperties.put("SCALE_IOUT_LOW", 0f);
					connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", 0f);
				} // end if
				// update voltage scaling variables
				connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutTypeCh1);
				connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
				connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
				updateRanges(getView());

			} if(requestCode==8){
				iOutTypeCh2 = (byte) data.getIntExtra("ReturnSelected", 0);
				// set the output range for the selected option
				switch (iOutTypeCh2) {
					case 0: outputLow2 = 0; outputHigh2 = 0; break;
					case 1: outputLow2 = 4; outputHigh2 = 20; break; // 4-20mA
					case 2: outputLow2 = 0; outputHigh2 = 20; break;
				} // end switch
				// Same rule as code 6, applied to the second channel's keys.
				if (iOutTypeCh2 != 0){
					vOutTypeCh2 = 4;
					// update corresponding voltage variable when selecting a current output range
					connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutTypeCh2);
					// update voltage scaling variables
					connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", 0f);
					connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", 0f);
				} // end if
				// update current scaling variables
				connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutTypeCh2);
				connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
				connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
				updateRanges(getView());

			} if(requestCode==9){
				vOutTypeCh2 = (byte) data.getIntExtra("ReturnSelected", 0);
				// set the output range for the selected option
				switch (vOutTypeCh2) {
					case 0: outputLow2 = 0; outputHigh2 = 5; break; 
					case 1: outputLow2 = 0; outputHigh2 = 10; break; 
					case 2: outputLow2 = -5; outputHigh2 = 5; break; 
					case 3: outputLow2 = -10; outputHigh2 = 10; break; 
					case 4: outputLow2 = 0; outputHigh2 = 0; break;
				} // end switch
				// Same rule as code 7, applied to the second channel's keys.
				if (vOutTypeCh2 != 4){
					iOutTypeCh2 = 0;
					// update corresponding current variable when selecting a voltage output range
					connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutTypeCh2);
					// update current scaling variables
					connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", 0f);
					connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", 0f);
				} // end if
				// update voltage scaling variables
				connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutTypeCh2);
				connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
				connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
				updateRanges(getView());
			}
			// The refresh reloads every field from deviceProperties after any accepted selection;
			// it uses getView(), so the layout must exist when the result arrives.
			refreshViews(getView());
			
			// Every accepted selection is sent at once, and the outcome is broadcast.
			if(converter.sendConfiguration()){
				showStatus(getResources().getString(R.string.Config_Success));
			} else {
				showStatus(getResources().getString(R.string.Config_Fail));
			}
		} // end if
	} // end method
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		connectionManager = (ConnectionManager)getActivity().getApplication();
		if (!isInitialized()){
			converter.readConfiguration();
			connectionManager.deviceProperties.put("INITIALIZED", true);
		}
	} // end method
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	    // Hides the soft keyboard for the window of the view returned by getView().
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser){
        	clearAllFocus(false); // resume writes to the device
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;

		if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		}else {
			clearingFocus = true;
			refreshViews(getView());
			updateRanges(getView());
			clearingFocus = false;
		}
	} // end method

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}
} // end class

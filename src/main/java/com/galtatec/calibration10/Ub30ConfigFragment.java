package com.galtatec.calibration10;

import android.app.Activity;
import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class Ub30ConfigFragment extends Fragment {
	private static final DeviceConfigCodec deviceConfig = new DeviceConfigCodec();
	private ConnectionManager connectionManager;
	private byte inputType, outputType;
	private byte iOutType1,vOutType1;
	private byte iOutType2,vOutType2;
	private float inputScaleLow, inputScaleHigh;
	private float inputScaleLow2, inputScaleHigh2;
	private float outputScaleLow, outputScaleHigh;
	private float outputScaleLow2, outputScaleHigh2;
	private float auxInputScaleLow, auxInputScaleHigh;
	private float auxOutputScaleLow, auxOutputScaleHigh;
	private String tagName="";
	private boolean auxOutEnabled;
	private Switch	auxOutSwitch;
	private EditText inputZeroLabel,inputFullLabel;
	private EditText inputZeroLabel2,inputFullLabel2;
	private EditText outputZeroLabel,outputFullLabel;
	private EditText outputZeroLabel2,outputFullLabel2;
	private EditText auxInputZeroLabel,auxInputFullLabel;
	private EditText auxOutputZeroLabel,auxOutputFullLabel;
	private EditText tagNameEditBox;
	
	private String[] rangeOptions;

	private static boolean paused = false;
	private static boolean clearingFocus = false;
	
	private void storeSettings(){

		inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
		inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
		inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
		
		outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
		outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
		outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
		
		auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);
		auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);
		auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);
		auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);
		tagNameEditBox = (EditText) getView().findViewById(R.id.TagName_EditBox);

		inputScaleLow = readFloat(inputZeroLabel);
		inputScaleHigh = readFloat(inputFullLabel);
		auxInputScaleLow = readFloat(auxInputZeroLabel);
		auxInputScaleHigh = readFloat(auxInputFullLabel);

		inputScaleLow2 = readFloat(inputZeroLabel2);
		inputScaleHigh2 = readFloat(inputFullLabel2);


		outputScaleLow = readFloat(outputZeroLabel);
		outputScaleHigh = readFloat(outputFullLabel);
		auxOutputScaleLow = readFloat(auxOutputZeroLabel);
		auxOutputScaleHigh = readFloat(auxOutputFullLabel);
		
		outputScaleLow2 = readFloat(outputZeroLabel2);
		outputScaleHigh2 = readFloat(outputFullLabel2);
	

		tagName = tagNameEditBox.getText().toString();

		connectionManager.deviceProperties.put("TAGNAME", tagName);

		if(!auxOutEnabled){
			connectionManager.deviceProperties.put("SCALE_LOW", inputScaleLow);
			connectionManager.deviceProperties.put("SCALE_HIGH", inputScaleHigh);
		}else{
			connectionManager.deviceProperties.put("SCALE_LOW", auxInputScaleLow);
			connectionManager.deviceProperties.put("SCALE_HIGH", auxInputScaleHigh);
		}


		connectionManager.deviceProperties.put("SCALE_LOW2",inputScaleLow2);
		connectionManager.deviceProperties.put("SCALE_HIGH2",inputScaleHigh2);

		connectionManager.deviceProperties.put("SCALE_OUT_LOW", auxOutputScaleLow);
		connectionManager.deviceProperties.put("SCALE_OUT_HIGH", auxOutputScaleHigh);
		
		if(iOutType1 > 0 || ( (iOutType1 > 0) && (vOutType1 < 4) ) ) {
			connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputScaleLow);
			connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputScaleHigh);
		} else{
			connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputScaleLow);
			connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputScaleHigh);
		}
		
		if(iOutType2 > 0 || ( (iOutType2 > 0) && (vOutType2 < 4) ) ) {
			connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", outputScaleLow2);
			connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", outputScaleHigh2);
		} else{
			connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", outputScaleLow2);
			connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", outputScaleHigh2);
		}
	}

	private boolean isInitialized(){
		connectionManager = (ConnectionManager) getActivity().getApplication();
		return (connectionManager.deviceProperties.get("INITIALIZED") != null);
	}
	
	private float readFloat(EditText inputLabel){
		float value = 0;
		try
		{
			value = Float.valueOf(inputLabel.getText().toString());
		}
		catch (NumberFormatException e)
		{
			try
			{
				value = NumberFormat.getInstance(Locale.getDefault()).parse(inputLabel.getText().toString()).floatValue();
			}
			catch (ParseException e2)
			{
				//keep the value 0
			}
		}
		return value;
	}
	
	private void refreshViews(View rootView){

		inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		iOutType1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
		vOutType1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
		iOutType2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
		vOutType2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
		outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

		inputScaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
		inputScaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
		inputScaleLow2 = (Float) connectionManager.deviceProperties.get("SCALE_LOW2");
		inputScaleHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_HIGH2");

		auxOutputScaleLow = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
		auxOutputScaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");

		tagName = (String) connectionManager.deviceProperties.get("TAGNAME");

		if(((Switch) rootView.findViewById(R.id.Aux_Out_En)).isChecked()){
			auxOutEnabled = true;
		}else{
			auxOutEnabled = false;
		}

		if(auxOutEnabled){
			TextView labels;
			labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
			for(int i =0; i < 4; i++){
				if(i==0){
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
				}
				if(i==1){
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
				}
				if(i==2){
					labels = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
				}
				if(i==3){
					labels = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
				}
				labels.setEnabled(true);
			}
			for(int i =0; i < 2; i++){
				if(i==0){
					labels = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
				}
				if(i==1){
					labels = (TextView) rootView.findViewById(R.id.Input_Full_Label);
				}
				labels.setEnabled(false);
			}

			((RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button)).setEnabled(true);

		}else{
			TextView labels;
			labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
			for(int i =0; i < 4; i++){
				if(i==0){
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
				}
				if(i==1){
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
				}
				if(i==2){
					labels = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
				}
				if(i==3){
					labels = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
				}
				labels.setEnabled(false);
			}
			for(int i =0; i < 2; i++){
				if(i==0){
					labels = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
				}
				if(i==1){
					labels = (TextView) rootView.findViewById(R.id.Input_Full_Label);
				}
				labels.setEnabled(true);
			}

			((RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button)).setEnabled(false);
		}

		if(iOutType1 > 0 || ( (iOutType1 > 0) && (vOutType1 < 4) ) ) {
			outputScaleLow = (Float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
			outputScaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
		} else{
			outputScaleLow = (Float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
			outputScaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
		}

		if(iOutType2 > 0 || ( (iOutType2 > 0) && (vOutType2 < 4) ) ) {
			outputScaleLow2 = (Float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
			outputScaleHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
		} else{
			outputScaleLow2 = (Float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
			outputScaleHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
		}


		Resources resources = getResources();
		/**
		 * Show the current input and output range options.
		 */

		rangeOptions = resources.getStringArray(R.array.Input_Type_uB30);
		((TextView) rootView.findViewById(R.id.Input_Type_TextView)).setText(rangeOptions[(int) inputType]);

		rangeOptions = resources.getStringArray(R.array.uBSP_IOUT_Options);
		((TextView) rootView.findViewById(R.id.iOUT_Range_TextView)).setText(rangeOptions[(int) iOutType1]);

		rangeOptions = resources.getStringArray(R.array.uBSP_VOUT_Options);
		((TextView) rootView.findViewById(R.id.vOUT_Range_TextView)).setText(rangeOptions[(int) vOutType1]);

		rangeOptions = resources.getStringArray(R.array.uBSP_IOUT_Options);
		((TextView) rootView.findViewById(R.id.iOUT2_Range_TextView)).setText(rangeOptions[(int) iOutType2]);

		rangeOptions = resources.getStringArray(R.array.uBSP_VOUT_Options);
		((TextView) rootView.findViewById(R.id.vOUT2_Range_TextView)).setText(rangeOptions[(int) vOutType2]);

		rangeOptions = resources.getStringArray(R.array.Output_Type_UB);
		TextView auxOutTextView = (TextView) rootView.findViewById(R.id.AuxOut_Range_TextView);
		auxOutTextView.setText(rangeOptions[outputType]);

		rangeOptions = resources.getStringArray(R.array.Poll_Units_uB30);
		TextView unitsLabels;
		for(int i =0; i < 6; i++){
			if(i==0){
				unitsLabels = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
			}else if(i==1){
				unitsLabels = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
			}else if(i==2){
				unitsLabels = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);
			}else if(i==3){
				unitsLabels = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);
			}else if(i==4){
				unitsLabels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Unit_Label);
			}else{
				unitsLabels = (TextView) rootView.findViewById(R.id.AuxInput_Full_Unit_Label);
			}
			unitsLabels.setText(rangeOptions[0]);
		}

		rangeOptions = resources.getStringArray(R.array.Output_Units_uBSP);
		for(int i =0; i < 2; i++){
			if(i==0){
				unitsLabels = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Unit_Label);
			}else{
				unitsLabels = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Unit_Label);
			}
			unitsLabels.setText(rangeOptions[1]);
		}

		for(int i =0; i < 2; i++){
			if(i==0){
				unitsLabels = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
			}else{
				unitsLabels = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
			}
			if(iOutType1 > 0 || ( (iOutType1 > 0) && (vOutType1 < 4) ) ) {
				unitsLabels.setText(rangeOptions[0]);
			} else{
				unitsLabels.setText(rangeOptions[1]);
			}
		}

		for(int i =0; i < 2; i++){
			if(i==0){
				unitsLabels = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);
			}else{
				unitsLabels = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);
			}
			if(iOutType2 > 0 || ( (iOutType2 > 0) && (vOutType2 < 4) ) ) {
				unitsLabels.setText(rangeOptions[0]);
			} else{
				unitsLabels.setText(rangeOptions[1]);
			}
		}

		/**
		 * show the settings
		 */
		String formatted = String.format(Locale.getDefault(), "%.3f", inputScaleLow);
		inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
		inputZeroLabel.setText("" + formatted);
		String formatted2 = String.format(Locale.getDefault(),"%.3f",inputScaleLow);
		auxInputZeroLabel = (EditText) rootView.findViewById(R.id.AuxInput_Zero_Label);
		auxInputZeroLabel.setText("" +formatted2 );


		formatted = String.format(Locale.getDefault(), "%.3f", inputScaleHigh);
		inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
		inputFullLabel.setText("" + formatted);
		formatted2 = String.format(Locale.getDefault(), "%.3f",inputScaleHigh);
		auxInputFullLabel = (EditText) rootView.findViewById(R.id.AuxInput_Full_Label);
		auxInputFullLabel.setText("" + formatted2);

		formatted = String.format(Locale.getDefault(), "%.3f", inputScaleLow2);
		inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
		inputZeroLabel2.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%.3f", inputScaleHigh2);
		inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
		inputFullLabel2.setText("" + formatted);
		
		formatted = String.format(Locale.getDefault(), "%.3f", outputScaleLow);
		outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
		outputZeroLabel.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%.3f", outputScaleHigh);
		outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
		outputFullLabel.setText("" + formatted);
		
		formatted = String.format(Locale.getDefault(), "%.3f", outputScaleLow2);
		outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
		outputZeroLabel2.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%.3f", outputScaleHigh2);
		outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
		outputFullLabel2.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%.3f", auxOutputScaleLow);
		auxOutputZeroLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label);
		auxOutputZeroLabel.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%.3f", auxOutputScaleHigh);
		auxOutputFullLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Full_Label);
		auxOutputFullLabel.setText("" + formatted);

		formatted = String.format(Locale.getDefault(), "%s", tagName);
		tagNameEditBox = (EditText) rootView.findViewById(R.id.TagName_EditBox);
		tagNameEditBox.setText(""+formatted);
	}
	private void bindRangeClamp(final EditText editText, final float min, final float max){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					float value = readFloat(editText);
					if (value < min) editText.setText(Float.toString(min));
					if (value > max) editText.setText(Float.toString(max));
					storeSettings();
					if(!paused) refreshViews(getView());
				}
			}
		});
	}
	private void clearAllFocus(boolean manual){
		inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
		inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
		inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
		
		outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
		outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
		outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
		
		auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);
		auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);
		auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);
		auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);
		
		tagNameEditBox = (EditText) getView().findViewById(R.id.TagName_EditBox);
		
		clearingFocus = manual;
		inputZeroLabel.clearFocus();
		inputFullLabel.clearFocus();
		inputZeroLabel2.clearFocus();
		inputFullLabel2.clearFocus();
		
		outputZeroLabel.clearFocus();
		outputFullLabel.clearFocus();
		outputZeroLabel2.clearFocus();
		outputFullLabel2.clearFocus();
		
		auxInputZeroLabel.clearFocus();
		auxInputFullLabel.clearFocus();
		auxOutputZeroLabel.clearFocus();
		auxOutputFullLabel.clearFocus();
		tagNameEditBox.clearFocus();
		clearingFocus = false;
	}

	private boolean handleTouchHighlight(View view, MotionEvent motionEvent){
		boolean performedClick = false;
		int action = motionEvent.getActionMasked();
		clearAllFocus(true);

		Rect r = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				view.setBackgroundColor(0xFF33CCFF);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				view.setBackgroundColor(0xFFFFFFFF);
				performedClick = r.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!r.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
					view.setBackgroundColor(0xFFFFFFFF);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundColor(0xFFFFFFFF);
				break;
			default:
		}
		return performedClick;
	}

	private void bindRangeListeners(final View rootView){
		float min = 0;
		float max = 0;

		/**
		 * Input ranges
		 */
		switch (inputType) {
			case 0:
				min = -10;
				max = 10;
				break;
			case 1:
				min = -50;
				max = 50;
				break;
			case 2:
				min = -100;
				max = 100;
				break;
		}

		// widen the allowed range by 10% of the span on each side
		float span = (max - min) * 0.1f;
		min -= span;
		max += span;

		bindRangeClamp((EditText) rootView.findViewById(R.id.Input_Zero_Label),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.Input_Full_Label),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.Input_Zero_Label2),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.Input_Full_Label2),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.AuxInput_Zero_Label),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.AuxInput_Full_Label),min,max);

		/**
		 * Output 1 ranges; unmatched types keep the previous range
		 */
		if(iOutType1 > 0 || ( (iOutType1 > 0) && (vOutType1 < 4) ) ) {
			switch (iOutType1) {
				case 0:
					break;
				case 1: //4-20mA
					min = 4;
					max = 20;
					break;
				case 2: //0-20mA
					min = 0;
					max = 20;
					break;
			}
		} else{
			switch (vOutType1) {
				case 0://0-5V
					min = 0;
					max = 5;
					break;
				case 1: //0-10V
					min = 0;
					max = 10;
					break;
				case 2: //5V bipolar
					min = -5;
					max = 5;
					break;
				case 3: //10v bipolar
					min = -10;
					max = 10;
					break;
			}
		}

		span = (max - min) * 0.1f;
		min -= span;
		max += span;

		bindRangeClamp((EditText) rootView.findViewById(R.id.Output_Zero_Label),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.Output_Full_Label),min,max);

		/**
		 * Output 2 ranges; unmatched types keep the previous range
		 */
		if(iOutType2 > 0 || ( (iOutType2 > 0) && (vOutType2 < 4) ) ) {
			switch (iOutType2) {
				case 0:
					break;
				case 1: //4-20mA
					min = 4;
					max = 20;
					break;
				case 2: //0-20mA
					min = 0;
					max = 20;
					break;
			}
		} else{
			switch (vOutType2) {
				case 0://0-5V
					min = 0;
					max = 5;
					break;
				case 1: //0-10V
					min = 0;
					max = 10;
					break;
				case 2: //5V bipolar
					min = -5;
					max = 5;
					break;
				case 3: //10v bipolar
					min = -10;
					max = 10;
					break;
			}
		}

		span = (max - min) * 0.1f;
		min -= span;
		max += span;

		bindRangeClamp((EditText) rootView.findViewById(R.id.Output_Zero_Label2),min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.Output_Full_Label2),min,max);

		/**
		 * Aux output ranges
		 */
		switch (outputType) {
			case 0:
				min = -5;
				max = 5;
				break;
			case 1:
				min = 0;
				max = 5;
				break;
		}

		span = (max - min) * 0.1f;
		min -= span;
		max += span;
		/**
		 * aux output
		 */
		bindRangeClamp((EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label), min,max);
		bindRangeClamp((EditText) rootView.findViewById(R.id.AuxOutput_Full_Label), min,max);
	}
	
	private void broadcastStatus(String message){
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS",message);
		getActivity().sendBroadcast(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		
		/**
		 * Add view elements to the fragment
		 */
		final View rootView = inflater.inflate(
				R.layout.fragment_ubsp_ub30_config, container, false);
		if(connectionManager.deviceProperties.get("DEVICE_NAME") != null)
			refreshViews(rootView);
		bindRangeListeners(rootView);

		rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					/**
					 * call the custom list activity for custom contents
					 */
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Input_Type_uB30);
					intent.putExtra("SelectedItem", (int) inputType);
					intent.putExtra("Header", "Input Type Options");
					startActivityForResult(intent, 0);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				return true;
			}});


		rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
					intent.putExtra("SelectedItem", (int) iOutType1);
					intent.putExtra("Header", "Current Output Range Options");
					startActivityForResult(intent, 2);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
					intent.putExtra("SelectedItem", (int) vOutType1);
					intent.putExtra("Header", "Voltage Output Range Options");
					startActivityForResult(intent, 3);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				return true;
			}
		});

		rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
					intent.putExtra("SelectedItem", (int) iOutType2);
					intent.putExtra("Header", "Current Output Range Options");
					startActivityForResult(intent, 4);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}
				return true;
			}
		});

		rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
					intent.putExtra("SelectedItem", (int) vOutType2);
					intent.putExtra("Header", "Auxiliary Output Range Options");
					startActivityForResult(intent, 5);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		auxOutSwitch = (Switch) rootView.findViewById(R.id.Aux_Out_En);


		auxOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if(isChecked){
					auxOutEnabled = true;
					TextView labels;
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
					for(int i =0; i < 4; i++){
						if(i==0){
							labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
						}
						if(i==1){
							labels = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
						}
						if(i==2){
							labels = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
						}
						if(i==3){
							labels = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
						}
						labels.setEnabled(true);
					}
					for(int i =0; i < 2; i++){
						if(i==0){
							labels = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
						}
						if(i==1){
							labels = (TextView) rootView.findViewById(R.id.Input_Full_Label);
						}
						labels.setEnabled(false);
					}
				}else{
					auxOutEnabled = false;
					TextView labels;
					labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
					for(int i =0; i < 4; i++){
						if(i==0){
							labels = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
						}
						if(i==1){
							labels = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
						}
						if(i==2){
							labels = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
						}
						if(i==3){
							labels = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
						}
						labels.setEnabled(false);
					}
					for(int i =0; i < 2; i++){
						if(i==0){
							labels = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
						}
						if(i==1){
							labels = (TextView) rootView.findViewById(R.id.Input_Full_Label);
						}
						labels.setEnabled(true);
					}
				}
				refreshViews(rootView);
			}
		});

		rootView.findViewById(R.id.Aux_Out_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (handleTouchHighlight(view, motionEvent)) {
					view.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Output_Type_UB);
					intent.putExtra("SelectedItem", (int) outputType);
					intent.putExtra("Header", "Auxiliary Output Range Options");
					startActivityForResult(intent, 6);//start the activity and wait for the result
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deviceConfig.readConfig();
				refreshViews(rootView);
				bindRangeListeners(rootView);
				Resources resources = getResources();
				String message = resources.getString(R.string.Read_Success);
				broadcastStatus(message);//broadcast the message
			}
		});

		

		rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAllFocus(true);
				boolean success = deviceConfig.writeConfig();
				String message = (success)? getResources().getString(R.string.Config_Success) : getResources().getString(R.string.Config_Fail);
				broadcastStatus(message);//broadcast the message
			}
		});

		
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {// 0 is the tag for this case
				// get selected object from the selection made in the activity										
				inputType = (byte) data.getIntExtra("ReturnSelected", 0);//get the selection from the activity
				connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
				bindRangeListeners(getView());
				//values for a default range

				switch (inputType) {
				case 0:
					inputScaleLow = -10.0f;
					inputScaleHigh = 10.0f;
					inputScaleLow2 = -10.0f;
					inputScaleHigh2 = 10.0f;
					break;

				case 1:
					inputScaleLow = -50.0f;
					inputScaleHigh = 50.0f;
					inputScaleLow2 = -50.0f;
					inputScaleHigh2 = 50.0f;
					break;

				case 2:
					inputScaleLow = -100.0f;
					inputScaleHigh = 100.0f;
					inputScaleLow2 = -100.0f;
					inputScaleHigh2 = 100.0f;
					break;
				}
				connectionManager.deviceProperties.put("SCALE_LOW", inputScaleLow);
				connectionManager.deviceProperties.put("SCALE_HIGH", inputScaleHigh);
				connectionManager.deviceProperties.put("SCALE_LOW2",inputScaleLow2 );
				connectionManager.deviceProperties.put("SCALE_HIGH2",inputScaleHigh2 );
			}
			if (requestCode == 2) {
				// get selected object from the selection made in the activity
				iOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
				switch (iOutType1) {
					case 0:
						outputScaleLow = 0.0f;
						outputScaleHigh = 0.0f;
						break;

					case 1:
						outputScaleLow = 4.0f;
						outputScaleHigh = 20.0f;
						break;

					case 2:
						outputScaleLow = 0.0f;
						outputScaleHigh = 20.0f;
						break;
				}
				if (iOutType1 != 0){
					vOutType1 = 4;
					connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
					connectionManager.deviceProperties.put("SCALE_VOUT_LOW", 0.0f);
					connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", 0.0f);
				}
				connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
				connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputScaleLow);
				connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputScaleHigh);

				bindRangeListeners(getView());

			}
			if (requestCode == 3) {
				// get selected object from the selection made in the activity
				vOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);

				switch (vOutType1) {//values for a default range
					case 0://0-5V
						outputScaleLow = 0.0f;
						outputScaleHigh = 5.0f;
						break;

					case 1://0-10V
						outputScaleLow = 0.0f;
						outputScaleHigh = 10.0f;
						break;

					case 2://5V bipolar
						outputScaleLow = -5.0f;
						outputScaleHigh = 5.0f;
						break;

					case 3://10v bipolar
						outputScaleLow = -10.0f;
						outputScaleHigh = 10.0f;
						break;

					case 4://no voltage output
						outputScaleLow = 0.0f;
						outputScaleHigh = 0.0f;
						break;
				}
				if (vOutType1 != 4){
					iOutType1 = 0;
					connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
					connectionManager.deviceProperties.put("SCALE_IOUT_LOW", 0.0f);
					connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", 0.0f);
				}
				connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
				connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputScaleLow);
				connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputScaleHigh);

				bindRangeListeners(getView());

			}
			if (requestCode == 4) {
				// get selected object from the selection made in the activity
				iOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

				switch (iOutType2) {//values for a default range
					case 0:
						outputScaleLow2 = 0.0f;
						outputScaleHigh2 = 0.0f;
						break;

					case 1:
						outputScaleLow2 = 4.0f;
						outputScaleHigh2 = 20.0f;
						break;

					case 2:
						outputScaleLow2 = 0.0f;
						outputScaleHigh2 = 20.0f;
						break;
				}
				if (iOutType2 != 0){
					vOutType2 = 4;
					connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
					connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", 0.0f);
					connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", 0.0f);
				}
				connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
				connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", outputScaleLow2);
				connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", outputScaleHigh2);

				bindRangeListeners(getView());

			}
			if (requestCode == 5) {
				// get selected object from the selection made in the activity
				vOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

				switch (vOutType2) {//values for a default range
					case 0://0-5V
						outputScaleLow2 = 0.0f;
						outputScaleHigh2 = 5.0f;
						break;

					case 1://0-10V
						outputScaleLow2 = 0.0f;
						outputScaleHigh2 = 10.0f;
						break;

					case 2://5V bipolar
						outputScaleLow2 = -5.0f;
						outputScaleHigh2 = 5.0f;
						break;

					case 3://10v bipolar
						outputScaleLow2 = -10.0f;
						outputScaleHigh2 = 10.0f;
						break;

					case 4:
						outputScaleLow2 = 0.0f;
						outputScaleHigh2 = 0.0f;
						break;
				}
				if (vOutType2 != 4){
					iOutType2 = 0;
					connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
					connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", 0.0f);
					connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", 0.0f);
				}
				connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
				connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", outputScaleLow2);
				connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", outputScaleHigh2);

				bindRangeListeners(getView());

			}
			if (requestCode == 6){
				outputType = (byte) data.getIntExtra("ReturnSelected",0);

				switch (outputType) {
					case 0:
						outputScaleLow = -5.0f;
						outputScaleHigh = 5.0f;
						break;

					case 1:
						outputScaleLow = 0.0f;
						outputScaleHigh = 5.0f;
						break;
				}

				connectionManager.deviceProperties.put("OUTPUT_TYPE",outputType);
				connectionManager.deviceProperties.put("SCALE_OUT_LOW",outputScaleLow);
				connectionManager.deviceProperties.put("SCALE_OUT_HIGH",outputScaleHigh);

				bindRangeListeners(getView());
			}
		}
		refreshViews(getView());
	}

	/**
	 * Reads the firmware versions and the device configuration once.
	 * If the shared data was already initialized (e.g. the activity was recreated),
	 * the device is not read again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/**
		 * Initialize any data objects
		 */
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		connectionManager = (ConnectionManager) getActivity().getApplication();
		if(!isInitialized()){//initialize once
			if(connectionManager.deviceProperties.get("DEMO_MODE") == null) {//read the properties if not in demo mode
				ByteBuffer response = connectionManager.readFirmwareNumberCommand();
				response.order(ByteOrder.LITTLE_ENDIAN); // Byte order is little endian - LSB first
				byte[] output = new byte[9]; // firmware string bytes
				int i=0;
				response.position(3);
				while (i < output.length) {
					output[i]= response.get();
					i++;
				}

				String subwrd;
				try {
					subwrd = new String(output, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					subwrd = "";
					e.printStackTrace();
				}
				String shortstring = subwrd.toString().replaceAll("\\u0000", "");//strip off the null characters

				connectionManager.deviceProperties.put("FIRMWARE", shortstring);

				response.position(12);
				i=0;
				while (i < output.length) {
					output[i]= response.get();
					i++;
				}

				try {
					subwrd = new String(output, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String shortstring2 = subwrd.toString().replaceAll("\\u0000", "");

				connectionManager.deviceProperties.put("uBFIRMWARE", shortstring2);
			}
			deviceConfig.readConfig();//read the device
			connectionManager.deviceProperties.put("INITIALIZED", true);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isResumed()) {
			if (!isVisibleToUser) {
				clearAllFocus(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {//no device connected
			NavUtils.navigateUpFromSameTask(getActivity());
		} else{
			clearingFocus = true;
			refreshViews(getView());
			bindRangeListeners(getView());
			clearingFocus = false;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		paused = true;
	}
}

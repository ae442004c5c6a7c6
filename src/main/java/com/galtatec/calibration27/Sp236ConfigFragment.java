package com.galtatec.calibration27;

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
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Configuration screen for two scaling channels: input type, filter, input and output scaling,
 * min/max output limits and a NAMUR preset. All values pass through connection.deviceProperties
 * before configurator.saveConfig is called.
 */
public class Sp236ConfigFragment extends Fragment {

	private ConnectionManager connection;
	/**
	 * Static, so one ChannelConfig is shared by every instance of this fragment.
	 */
	private static final ChannelConfig configurator = new ChannelConfig();
	private String[] optionNames;
	private byte inputType;
	private byte filterLevel;
	private float scaleLow, scaleHigh, scaleOutLow, scaleOutHigh;
	private float scaleLow2, scaleHigh2, scaleOutLow2, scaleOutHigh2;
	private float outMin1, outMin2, outMax1, outMax2;
	private EditText inputZeroLabel, inputFullLabel, outputZeroLabel,
			outputFullLabel;
	private Switch namurSwitch;
	/**
	 * A copy of the EN_OUT_LIMITS mask, reread from deviceProperties before each change.
	 */
	private short enabledOutLimits;
	private EditText inputZeroLabel2, inputFullLabel2, outputZeroLabel2,
			outputFullLabel2;
	private EditText outputMin1Label, outputMin2Label, outputMax1Label,
			outputMax2Label;
	private Switch ch1MinLimitSwitch, ch2MinLimitSwitch, ch1MaxLimitSwitch,
			ch2MaxLimitSwitch;
	/**
	 * These are loaded in populateViews and changed by the limit switch listeners.
	 */
	private boolean ch1MinLimitOn, ch2MinLimitOn, ch1MaxLimitOn, ch2MaxLimitOn;
	private float ch1MinAllowed, ch2MinAllowed, ch1MaxAllowed, ch2MaxAllowed;
	/**
	 * Static flags shared by all instances. updatingSwitches gates the view refresh in the switch
	 * and range listeners, and clearingFocus gates the save in the focus listeners.
	 */
	private static boolean updatingSwitches = false;
	private static boolean clearingFocus = false;

	/*
	 * When an on-screen element is changed then the scaling data is recorded
	 */
	private void storeScaleValues() {
		// Store labels for easy reuse
		inputZeroLabel = (EditText) getView().findViewById(
				R.id.Input_Zero_Label);
		inputFullLabel = (EditText) getView().findViewById(
				R.id.Input_Full_Label);
		inputZeroLabel2 = (EditText) getView().findViewById(
				R.id.Input_Zero_Label2);
		inputFullLabel2 = (EditText) getView().findViewById(
				R.id.Input_Full_Label2);
		outputZeroLabel = (EditText) getView().findViewById(
				R.id.Output_Zero_Label);
		outputFullLabel = (EditText) getView().findViewById(
				R.id.Output_Full_Label);
		outputZeroLabel2 = (EditText) getView().findViewById(
				R.id.Output_Zero_Label2);
		outputFullLabel2 = (EditText) getView().findViewById(
				R.id.Output_Full_Label2);
		outputMin1Label = (EditText) getView().findViewById(
				R.id.Output_Min1_Label);
		outputMax1Label = (EditText) getView().findViewById(
				R.id.Output_Max1_Label);
		outputMin2Label = (EditText) getView().findViewById(
				R.id.Output_Min2_Label);
		outputMax2Label = (EditText) getView().findViewById(
				R.id.Output_Max2_Label);

		// Store values from display to local objects
		scaleLow = parseValue(inputZeroLabel);
		// All twelve values are written on every call, not only the field that changed.
		scaleHigh = parseValue(inputFullLabel);
		scaleLow2 = parseValue(inputZeroLabel2);
		scaleHigh2 = parseValue(inputFullLabel2);
		scaleOutLow = parseValue(outputZeroLabel);
		scaleOutHigh = parseValue(outputFullLabel);
		scaleOutLow2 = parseValue(outputZeroLabel2);
		scaleOutHigh2 = parseValue(outputFullLabel2);
		outMin1 = parseValue(outputMin1Label);
		outMax1 = parseValue(outputMax1Label);
		outMin2 = parseValue(outputMin2Label);
		outMax2 = parseValue(outputMax2Label);

		// Store values from local objects to the device properties
		connection.deviceProperties.put("SCALE_LOW", scaleLow);
		connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
		connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
		connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
		connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
		connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
		connection.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
		connection.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
		connection.deviceProperties.put("OUT_MIN_1", outMin1);
		connection.deviceProperties.put("OUT_MAX_1", outMax1);
		connection.deviceProperties.put("OUT_MIN_2", outMin2);
		connection.deviceProperties.put("OUT_MAX_2", outMax2);
	}

	private boolean isInitialized() {
		/*
		 * check to see if the configuration has already occurred
		 */
		connection = (ConnectionManager) getActivity().getApplication();
		// Any stored value, even false, counts as initialized. This method also assigns connection
		// as a side effect.
		Object initialized = connection.deviceProperties.get("INITIALIZED");
		if (initialized == null)
			return false;
		else
			return true;
	}

	private float computeCh1MaxAllowed() {
		float scaledMax;
		float maxAllowed;
		float inHigh = 0, inLow = 0, outHigh = 0, outLow = 0;

		// These unboxing casts throw NullPointerException if a SCALE_* key is missing.
		inHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
		inLow = (float) connection.deviceProperties.get("SCALE_LOW");
		outHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
		outLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
		// The first argument of the scaling calls selects the channel: 0 here and 1 in
		// computeCh2MaxAllowed. Types 0 and 1, 2 and 3, and 4 and 5 each share one scaling call;
		// any other type yields 20.
		float slope = configurator.computeSlope(inHigh, inLow, outHigh, outLow);

		// Determine the maximum scaled output for current settings
		switch (inputType) {
		case 0:
			scaledMax = (float) configurator.scaleWideRange(0, slope);
			break;
		case 1:
			scaledMax = (float) configurator.scaleWideRange(0, slope);
			break;
		case 2:
			scaledMax = (float) configurator.scaleMidRange(0, slope);
			break;
		case 3:
			scaledMax = (float) configurator.scaleMidRange(0, slope);
			break;
		case 4:
			scaledMax = (float) configurator.scaleNarrowRange(0, slope);
			break;
		case 5:
			scaledMax = (float) configurator.scaleNarrowRange(0, slope);
			break;
		default: // Any other case
			scaledMax = 20;
		}

		// Limit the maximum setting to 24
		if (scaledMax > 24) {
			// Only the upper side is capped. A negative result passes unchanged, and callers apply
			// Math.abs afterwards.
			maxAllowed = 24;
		} else {
			maxAllowed = scaledMax;
		}

		return maxAllowed;
	}

	private float computeCh2MaxAllowed() {
		float scaledMax;
		float maxAllowed;
		float inHigh = 0, inLow = 0, outHigh = 0, outLow = 0;

		inHigh = (float) connection.deviceProperties.get("SCALE_HIGH2");
		inLow = (float) connection.deviceProperties.get("SCALE_LOW2");
		outHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
		outLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
		float slope = configurator.computeSlope(inHigh, inLow, outHigh, outLow);

		// Determine the maximum scaled output for current settings
		switch (inputType) {
		case 0:
			scaledMax = (float) configurator.scaleWideRange(1, slope);
			break;
		case 1:
			scaledMax = (float) configurator.scaleWideRange(1, slope);
			break;
		case 2:
			scaledMax = (float) configurator.scaleMidRange(1, slope);
			break;
		case 3:
			scaledMax = (float) configurator.scaleMidRange(1, slope);
			break;
		case 4:
			scaledMax = (float) configurator.scaleNarrowRange(1, slope);
			break;
		case 5:
			scaledMax = (float) configurator.scaleNarrowRange(1, slope);
			break;
		default: // Any other case
			scaledMax = 20;
		}

		// Limit the maximum setting to 24
		if (scaledMax > 24) {
			maxAllowed = 24;
		} else {
			maxAllowed = scaledMax;
		}

		return maxAllowed;
	}

	/*
	 * Parses the label's text as a float, returning 0 when it is not a number.
	 */
	private float parseValue(EditText label) {
		// Float.valueOf accepts Java float syntax such as "12.5" or "-3e2". Empty or other
		// unparsable text throws NumberFormatException and yields 0, so a cleared field is stored
		// as 0.
		float value = 0;
		try {
			value = Float.valueOf(label.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
		}

		return value;
	}

	/*
	 * Update all views when the current configuration changes
	 */
	private void populateViews(View parent) {
		/*
		 * Get input type, filter level, and scale limits.
		 */
		inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
		// Every key read here must already be in deviceProperties with the matching boxed type
		// (Byte, Float or Short). A missing key makes the unboxing cast throw
		// NullPointerException.
		filterLevel = (byte) connection.deviceProperties.get("FILTER_LEVEL");
		scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
		scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
		scaleLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
		scaleHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");
		scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
		scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
		scaleOutLow2 = (float) connection.deviceProperties
				.get("SCALE_OUT_LOW2");
		scaleOutHigh2 = (float) connection.deviceProperties
				.get("SCALE_OUT_HIGH2");
		outMin1 = (float) connection.deviceProperties.get("OUT_MIN_1");
		outMax1 = (float) connection.deviceProperties.get("OUT_MAX_1");
		outMin2 = (float) connection.deviceProperties.get("OUT_MIN_2");
		outMax2 = (float) connection.deviceProperties.get("OUT_MAX_2");
		Resources res = getResources();

		/*
		 * Set label with current input types. Copy a list of strings from
		 * resource folder then select the value stored from inputType to display
		 * the current option.
		 */
		optionNames = res.getStringArray(R.array.Input_Type_TTx38);
		TextView currentLabel = (TextView) parent
				.findViewById(R.id.Input_Type_TextView);
		// inputType and filterLevel index the string arrays directly, so they must be valid
		// positions in them or ArrayIndexOutOfBoundsException is thrown.
		currentLabel.setText(optionNames[inputType]);

		/*
		 * Set label with current filter option. Copy a list of strings from
		 * resource folder then select the value stored from filterLevel to
		 * display the current option.
		 */
		optionNames = res.getStringArray(R.array.Input_Filt_SP23x);
		currentLabel = (TextView) parent.findViewById(R.id.Input_Filter_TextView);
		currentLabel.setText(optionNames[filterLevel]);

		/*
		 * Set the input unit labels with the first entry of the units list.
		 */
		optionNames = res.getStringArray(R.array.Poll_Units_TTx37);
		// All four input unit labels always show element 0 of the units array; none of them
		// depends on inputType.
		for (int i = 0; i < 4; i++) {
			if (i == 0)
				currentLabel = (TextView) parent
						.findViewById(R.id.Input_Zero_Unit_Label);
			else if (i == 1)
				currentLabel = (TextView) parent
						.findViewById(R.id.Input_Full_Unit_Label);
			else if (i == 2)
				currentLabel = (TextView) parent
						.findViewById(R.id.Input_Zero_Unit_Label2);
			else if (i == 3)
				currentLabel = (TextView) parent
						.findViewById(R.id.Input_Full_Unit_Label2);
			String units = optionNames[0];
			currentLabel.setText(units);
		}

		// Assign output units as mA
		currentLabel = (TextView) parent.findViewById(R.id.Output_Zero_Unit_Label);
		currentLabel.setText("mA");
		currentLabel = (TextView) parent.findViewById(R.id.Output_Full_Unit_Label);
		currentLabel.setText("mA");
		currentLabel = (TextView) parent.findViewById(R.id.Output_Zero_Unit_Label2);
		currentLabel.setText("mA");
		currentLabel = (TextView) parent.findViewById(R.id.Output_Full_Unit_Label2);
		currentLabel.setText("mA");

		/*
		 * Display channel input span of the input and output determined by the
		 * input zero and full scale entry.
		 */
		String inZero = String.format(Locale.getDefault(), "%.2f", scaleLow);
		inputZeroLabel = (EditText) parent
				.findViewById(R.id.Input_Zero_Label);
		inputZeroLabel.setText("" + inZero);

		inZero = String.format(Locale.getDefault(), "%.2f", scaleLow2);
		inputZeroLabel2 = (EditText) parent
				.findViewById(R.id.Input_Zero_Label2);
		inputZeroLabel2.setText("" + inZero);
		
		String inFull = String.format(Locale.getDefault(), "%.2f", scaleHigh);
		inputFullLabel = (EditText) parent
				.findViewById(R.id.Input_Full_Label);
		inputFullLabel.setText("" + inFull);

		inFull = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
		inputFullLabel2 = (EditText) parent
				.findViewById(R.id.Input_Full_Label2);
		inputFullLabel2.setText("" + inFull);
		
		String outZero = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
		outputZeroLabel = (EditText) parent
				.findViewById(R.id.Output_Zero_Label);
		outputZeroLabel.setText("" + outZero);
		
		String outFull = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
		outputFullLabel = (EditText) parent
				.findViewById(R.id.Output_Full_Label);
		outputFullLabel.setText("" + outFull);
		
		outZero = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
		outputZeroLabel2 = (EditText) parent
				.findViewById(R.id.Output_Zero_Label2);
		outputZeroLabel2.setText("" + outZero);
		
		outFull = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
		outputFullLabel2 = (EditText) parent
				.findViewById(R.id.Output_Full_Label2);
		outputFullLabel2.setText("" + outFull);
		
		String outMin = String.format(Locale.getDefault(), "%.2f", outMin1);
		outputMin1Label = (EditText) parent
				.findViewById(R.id.Output_Min1_Label);
		outputMin1Label.setText("" + outMin);
		
		outMin = String.format(Locale.getDefault(), "%.2f", outMax1);
		outputMax1Label = (EditText) parent
				.findViewById(R.id.Output_Max1_Label);
		outputMax1Label.setText("" + outMin);
		
		outMin = String.format(Locale.getDefault(), "%.2f", outMin2);
		outputMin2Label = (EditText) parent
				.findViewById(R.id.Output_Min2_Label);
		outputMin2Label.setText("" + outMin);
		
		outMin = String.format(Locale.getDefault(), "%.2f", outMax2);
		outputMax2Label = (EditText) parent
				.findViewById(R.id.Output_Max2_Label);
		outputMax2Label.setText("" + outMin);

		/*
		 * Update min/max range allowed for each channel.
		 */
		TextView minAllowedLabel = (TextView) parent
				.findViewById(R.id.Ch1MinAllowed);
		TextView maxAllowedLabel = (TextView) parent
				.findViewById(R.id.Ch1MaxAllowed);
		TextView minAllowedLabel2 = (TextView) parent
				.findViewById(R.id.Ch2MinAllowed);
		TextView maxAllowedLabel2 = (TextView) parent
				.findViewById(R.id.Ch2MaxAllowed);

		// 3.5 matches the lower bound setupRangeValidation passes to addPairRangeListener.
		ch1MinAllowed = 3.5f;
		ch1MaxAllowed = Math.min(24.0f, Math.abs(computeCh1MaxAllowed()));
		ch2MinAllowed = 3.5f;
		ch2MaxAllowed = Math.min(24.0f, Math.abs(computeCh2MaxAllowed()));

		String limit = String.format(Locale.getDefault(), "%.2f",
				ch1MinAllowed);
		String highLimit = "";
		// Math.abs keeps NaN as NaN, so a NaN from the scaling call leaves the label empty rather
		// than showing "NaN".
		if (!Float.isNaN(ch1MaxAllowed)) {
			highLimit = String.format(Locale.getDefault(), "%.2f",
					ch1MaxAllowed);
		}

		minAllowedLabel.setText(limit);
		maxAllowedLabel.setText(highLimit);

		limit = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
		highLimit = "";
		if (!Float.isNaN(ch2MaxAllowed)) {
			highLimit = String.format(Locale.getDefault(), "%.2f",
					ch2MaxAllowed);
		}

		minAllowedLabel2.setText(limit);
		maxAllowedLabel2.setText(highLimit);
		
		/*
		 *  Show which scaling input is active for the input type
		 */
		TextView activeChannels = (TextView) parent.findViewById(R.id.ActiveInputCh);
		String ch1Name = res.getString(R.string.ScalingInput1);
		String ch2Name = res.getString(R.string.ScalingInput2);
		// Input types 0 to 3 mark input 2 as active and types 4 and 5 mark input 1. Any other
		// value leaves the label's previous text.
		switch (inputType) {
		case 0:
			activeChannels.setText(ch2Name);
			break;
		case 1:
			activeChannels.setText(ch2Name);
			break;
		case 2:
			activeChannels.setText(ch2Name);
			break;
		case 3:
			activeChannels.setText(ch2Name);
			break;
		case 4:
			activeChannels.setText(ch1Name);
			break;
		case 5:
			activeChannels.setText(ch1Name);
			break;
		}
		
		/*
		 * Current enabled output limits
		 */
		enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
		ch1MinLimitOn = (enabledOutLimits & 0x1) == 0x1;
		ch1MaxLimitOn = (enabledOutLimits & 0x2) == 0x2;
		ch2MinLimitOn = (enabledOutLimits & 0x4) == 0x4;
		ch2MaxLimitOn = (enabledOutLimits & 0x8) == 0x8;
		Switch changeNamur = (Switch) parent.findViewById(R.id.SetNamur_Check);
		// Bit 0x10 of EN_OUT_LIMITS drives the NAMUR switch, and bits 0x1, 0x2, 0x4 and 0x8 drive
		// the ch1 min, ch1 max, ch2 min and ch2 max switches below. While 0x10 is set, every
		// refresh overwrites all four output limits with 3.7 and 20.7 and writes them back to
		// deviceProperties.
		if ((enabledOutLimits & 0x10) == 0x10) { 
			// setChecked fires the switch's change listener only when the state actually changes.
			// With updatingSwitches set, that listener still writes EN_OUT_LIMITS and calls
			// saveConfig, but it skips its own call back into populateViews, which would otherwise
			// recurse.
			updatingSwitches = true;
			changeNamur.setChecked(true);
			updatingSwitches = false;
			/* 
			 * If NAMUR checkbox checked, update output values
			 */
			outMin1 = (float)3.7;
			outMax1 = (float)20.7;
			outMin2 = (float)3.7;
			outMax2 = (float)20.7;
			
			outMin = String.format(Locale.getDefault(), "%.2f", outMin1);
			outputMin1Label = (EditText) parent
			 		.findViewById(R.id.Output_Min1_Label);
			outputMin1Label.setText("" + outMin);
			outMin = String.format(Locale.getDefault(), "%.2f", outMax1);
			outputMax1Label = (EditText) parent
			 		.findViewById(R.id.Output_Max1_Label);
			outputMax1Label.setText("" + outMin);
			outMin = String.format(Locale.getDefault(), "%.2f", outMin2);
			outputMin2Label = (EditText) parent
			 		.findViewById(R.id.Output_Min2_Label);
			outputMin2Label.setText("" + outMin);
			outMin = String.format(Locale.getDefault(), "%.2f", outMax2);
			outputMax2Label = (EditText) parent
			 		.findViewById(R.id.Output_Max2_Label);
			outputMax2Label.setText("" + outMin);
			
			/*
			 * Store output values back to the device properties
			 */
			connection.deviceProperties.put("OUT_MIN_1", outMin1);
			connection.deviceProperties.put("OUT_MAX_1", outMax1);
			connection.deviceProperties.put("OUT_MIN_2", outMin2);
			connection.deviceProperties.put("OUT_MAX_2", outMax2);
			 
			/* 
			 * If NAMUR checkbox checked, disable output scaling settings
			 */
			currentLabel = (TextView) parent.findViewById(R.id.Output_Min1_Label);
			Switch disableLimit = (Switch) parent.findViewById(R.id.Ch1_Min_Limit);
			disableLimit.setEnabled(false);
			disableLimit = (Switch) parent.findViewById(R.id.Ch1_Max_Limit);
			disableLimit.setEnabled(false);
			disableLimit = (Switch) parent.findViewById(R.id.Ch2_Min_Limit);
			disableLimit.setEnabled(false);
			disableLimit = (Switch) parent.findViewById(R.id.Ch2_Max_Limit);
			disableLimit.setEnabled(false);
			
			for (int i = 0; i < 4; i++) {
				if (i == 0)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Min1_Label);
				if (i == 1)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Max1_Label);
				if (i == 2)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Min2_Label);
				if (i == 3)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Max2_Label);
				currentLabel.setEnabled(false);
			}
		}
		else {
			updatingSwitches = true;
			changeNamur.setChecked(false);
			updatingSwitches = false;
			
			/* 
			 * If NAMUR checkbox not checked, enable output scaling settings
			 */
			Switch disableLimit = (Switch) parent.findViewById(R.id.Ch1_Min_Limit);
			disableLimit.setEnabled(true);
			disableLimit = (Switch) parent.findViewById(R.id.Ch1_Max_Limit);
			disableLimit.setEnabled(true);
			disableLimit = (Switch) parent.findViewById(R.id.Ch2_Min_Limit);
			disableLimit.setEnabled(true);
			disableLimit = (Switch) parent.findViewById(R.id.Ch2_Max_Limit);
			disableLimit.setEnabled(true);

			for (int i = 0; i < 4; i++) {
				if (i == 0)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Min1_Label);
				if (i == 1)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Max1_Label);
				if (i == 2)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Min2_Label);
				if (i == 3)
					currentLabel = (TextView) parent
							.findViewById(R.id.Output_Max2_Label);
				currentLabel.setEnabled(true);
			}
		}
		
		/*
		 * Current enabled channel limit states
		 */
		Switch updateLimit = (Switch) parent.findViewById(R.id.Ch1_Min_Limit);
		if ((enabledOutLimits & 0x0001) == 0x0001) {
			updatingSwitches = true;
			updateLimit.setChecked(true);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Min1_Label);
			if ((enabledOutLimits & 0x10) != 0x10)
				currentLabel.setEnabled(true);
			else
				currentLabel.setEnabled(false);
		}
		else {
			updatingSwitches = true;
			updateLimit.setChecked(false);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Min1_Label);
			currentLabel.setEnabled(false);
		}
		
		updateLimit = (Switch) parent.findViewById(R.id.Ch1_Max_Limit);
		if ((enabledOutLimits & 0x0002) == 0x0002) {
			updatingSwitches = true;
			updateLimit.setChecked(true);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Max1_Label);
			if ((enabledOutLimits & 0x10) != 0x10)
				currentLabel.setEnabled(true);
			else
				currentLabel.setEnabled(false);
		}
		else {
			updatingSwitches = true;
			updateLimit.setChecked(false);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Max1_Label);
			currentLabel.setEnabled(false);
		}
		
		updateLimit = (Switch) parent.findViewById(R.id.Ch2_Min_Limit);
		if ((enabledOutLimits & 0x0004) == 0x0004) {
			updatingSwitches = true;
			updateLimit.setChecked(true);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Min2_Label);
			if ((enabledOutLimits & 0x10) != 0x10)
				currentLabel.setEnabled(true);
			else
				currentLabel.setEnabled(false);
		}
		else {
			updatingSwitches = true;
			updateLimit.setChecked(false);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Min2_Label);
			currentLabel.setEnabled(false);
		}
		
		updateLimit = (Switch) parent.findViewById(R.id.Ch2_Max_Limit);
		if ((enabledOutLimits & 0x0008) == 0x0008) {
			updatingSwitches = true;
			updateLimit.setChecked(true);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Max2_Label);
			if ((enabledOutLimits & 0x10) != 0x10)
				currentLabel.setEnabled(true);
			else
				currentLabel.setEnabled(false);
		}
		else {
			updatingSwitches = true;
			updateLimit.setChecked(false);
			updatingSwitches = false;
			currentLabel = (TextView) parent.findViewById(R.id.Output_Max2_Label);
			currentLabel.setEnabled(false);
		}
	}

	/*
	 * Set parameters of minimum and maximum text conditions.
	 */
	private void addRangeListener(final EditText input, final float min,
			final float max) {
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				/*
				 * If user stops editing the text field, then verify that the
				 * value entered is within a specified range.
				 */
				final float lowerLimit = min;
				final float upperLimit = max;
				// Both bounds compare the unclamped value, so at most one setText runs when lower
				// does not exceed upper. Empty or unparsable text counts as 0 and is clamped like
				// a real 0, so an output field reads 3.5.
				if (!hasFocus) {
					// value is parsed once, before clamping. storeScaleValues later rereads all
					// twelve fields, so it must follow the setText calls for the clamped text to
					// be stored.
					float value = parseValue(input);
					/*
					 * Display minimum or maximum when entered values are out of
					 * range.
					 */
					if (value < lowerLimit)
						input.setText(Float.toString(lowerLimit));
					if (value > upperLimit)
						input.setText(Float.toString(upperLimit));
					/*
					 * Update data stored in local variables whenever the
					 * display is updated.
					 */
					storeScaleValues();

					/*
					 * Only write this configuration when the focus is not
					 * changed purposefully due to the layout updating the
					 * views.
					 */
					if (clearingFocus == false) {
						// Check to make sure active connections exist
						Object name = connection.deviceProperties.get("DEVICE_NAME");
						// Without DEVICE_NAME nothing is saved, but the edited values remain in
						// deviceProperties.
						if (name != null) {
							if (configurator.saveConfig()) {
								broadcastStatus(getResources().getString(R.string.Config_Success));
							} else {
								broadcastStatus(getResources().getString(R.string.Config_Fail));
							}
						}
					}

					/*
					 * Refresh the views and range listeners unless the switches
					 * are being updated.
					 */
					if (updatingSwitches == false) {
						// The refresh reformats every field as "%.2f" and reinstalls all range
						// listeners, this one included. It is skipped while updatingSwitches is
						// set.
						View root = getView();
						populateViews(root);
						setupRangeValidation(root);
					}
				}
			}
		});
	}

	/*
	 * Set parameters for minimum and maximum text conditions of a channel pair.
	 */
	private void addPairRangeListener(final EditText first,
			final EditText second, final float min, final float max,
			final boolean minLinked, final boolean maxLinked) {
		first.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				/*
				 * If user stops editing the text field, then verify that the
				 * value entered is within a specified range.
				 */
				final float lowerLimit = min;
				final float upperLimit = max;
				if (!hasFocus) {
					// Both fields are parsed so each side can be checked against the other; only
					// the field that lost focus is clamped or reset. Unlike addRangeListener, no
					// view refresh follows, so the text keeps the Float.toString form, such as
					// "3.5".
					float value = parseValue(first);
					float value2 = parseValue(second);

					/*
					 * Display minimum or maximum when entered values are out of
					 * range.
					 */
					if (value < lowerLimit)
						first.setText(Float.toString(lowerLimit));
					if (value > upperLimit)
						first.setText(Float.toString(upperLimit));

					/*
					 * When both limits of the pair are active, the minimum
					 * must stay below the maximum; otherwise it is reset to
					 * the lower limit.
					 */
					if (minLinked && maxLinked) {
						// This compares the values parsed before clamping. With both limits on, a
						// min of 10 against a max of 8 resets the min to 3.5, and equal values
						// reset it too.
						if (value >= value2) {
							first.setText(Float.toString(lowerLimit));
						}
					}

					/*
					 * Update data stored in local variables whenever the
					 * display is updated.
					 */
					storeScaleValues();

					/*
					 * Only write this configuration when the focus is not
					 * changed purposefully due to the layout updating the
					 * views.
					 */
					if (clearingFocus == false) {
						// Check to make sure active connections exist
						Object name = connection.deviceProperties.get("DEVICE_NAME");
						if (name != null) {
							if (configurator.saveConfig()) {
								broadcastStatus(getResources().getString(R.string.Config_Success));
							} else {
								broadcastStatus(getResources().getString(R.string.Config_Fail));
							}
						}
					}
				}
			}
		});

		/*
		 * Same checks for the second field of the pair.
		 */
		second.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				/*
				 * If user stops editing the text field, then verify that the
				 * value entered is within a specified range.
				 */
				final float lowerLimit = min;
				final float upperLimit = max;
				if (!hasFocus) {
					float value = parseValue(first);
					float value2 = parseValue(second);

					/*
					 * Display minimum or maximum when entered values are out of
					 * range.
					 */
					if (value2 < lowerLimit)
						second.setText(Float.toString(lowerLimit));
					if (value2 > upperLimit)
						second.setText(Float.toString(upperLimit));

					/*
					 * When both limits of the pair are active, the maximum
					 * must stay above the minimum; otherwise it is reset to
					 * the upper limit.
					 */
					if (minLinked && maxLinked) {
						// This mirrors the first field's check: a max of 8 against a min of 10
						// resets the max to the channel's upper limit, for example 24.
						if (value2 <= value) {
							second.setText(Float.toString(upperLimit));
						}
					}

					/*
					 * Update data stored in local variables whenever the
					 * display is updated.
					 */
					storeScaleValues();

					/*
					 * Only write this configuration when the focus is not
					 * changed purposefully due to the layout updating the
					 * views.
					 */
					if (clearingFocus == false) {
						// Check to make sure active connections exist
						Object name = connection.deviceProperties.get("DEVICE_NAME");
						if (name != null) {
							if (configurator.saveConfig()) {
								broadcastStatus(getResources().getString(R.string.Config_Success));
							} else {
								broadcastStatus(getResources().getString(R.string.Config_Fail));
							}
						}
					}
				}
			}
		});
	}

	/*
	 * Clear focus of all entry fields. While clearing, the flag tells the
	 * focus listeners not to write the configuration.
	 */
	private void clearAllFocus(boolean isClearing) {
		inputZeroLabel = (EditText) getView().findViewById(
				R.id.Input_Zero_Label);
		inputFullLabel = (EditText) getView().findViewById(
				R.id.Input_Full_Label);
		inputZeroLabel2 = (EditText) getView().findViewById(
				R.id.Input_Zero_Label2);
		inputFullLabel2 = (EditText) getView().findViewById(
				R.id.Input_Full_Label2);
		outputZeroLabel = (EditText) getView().findViewById(
				R.id.Output_Zero_Label);
		outputFullLabel = (EditText) getView().findViewById(
				R.id.Output_Full_Label);
		outputZeroLabel2 = (EditText) getView().findViewById(
				R.id.Output_Zero_Label2);
		outputFullLabel2 = (EditText) getView().findViewById(
				R.id.Output_Full_Label2);
		outputMin1Label = (EditText) getView().findViewById(
				R.id.Output_Min1_Label);
		outputMax1Label = (EditText) getView().findViewById(
				R.id.Output_Max1_Label);
		outputMin2Label = (EditText) getView().findViewById(
				R.id.Output_Min2_Label);
		outputMax2Label = (EditText) getView().findViewById(
				R.id.Output_Max2_Label);

		// clearFocus runs the focused field's focus listener synchronously, so the flag must be
		// set before these calls and reset after them. It is reset to false whatever isClearing
		// was.
		clearingFocus = isClearing;
		inputZeroLabel.clearFocus();
		inputFullLabel.clearFocus();
		inputZeroLabel2.clearFocus();
		inputFullLabel2.clearFocus();
		outputZeroLabel.clearFocus();
		outputFullLabel.clearFocus();
		outputZeroLabel2.clearFocus();
		outputFullLabel2.clearFocus();
		outputMin1Label.clearFocus();
		outputMax1Label.clearFocus();
		outputMin2Label.clearFocus();
		outputMax2Label.clearFocus();
		clearingFocus = false;
	}

	/*
	 * Highlight the button while it is pressed and return true when the touch
	 * is released inside the button.
	 */
	private boolean handleTouch(View v, MotionEvent event) {
		// Every touch event, moves included, clears focus with saving suppressed. A field edited
		// before a button press still stores its values locally and refreshes the views.
		clearAllFocus(true);
		int action = event.getActionMasked();
		boolean isNowSelected = false;
		// The Rect is in the parent's coordinates while event X and Y are relative to the view, so
		// getLeft and getTop are added. For a view at left 100 and width 50, a touch at x 30 maps
		// to 130, inside 100 to 150. Rect.contains excludes the right and bottom edges.
		Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(),
		v.getBottom());

		switch (action) {
		// Only release events can return true; down, move and cancel only change the highlight.
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(0xFFFFFFFF);
			// the touch counts as a click when the finger is raised inside
			// the button
			isNowSelected = outRect.contains(v.getLeft() + (int) event.getX(),
					v.getTop() + (int) event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			v.setBackgroundColor(0xFFFFFFFF);
			isNowSelected = outRect.contains(v.getLeft() + (int) event.getX(),
					v.getTop() + (int) event.getY());
			break;
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(0xFF33CCFF);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			v.setBackgroundColor(0xFF33CCFF);
			break;
		case MotionEvent.ACTION_MOVE:
			// remove the highlight when the finger is moved outside the
			// button
			if (!outRect.contains(v.getLeft() + (int) event.getX(),
					v.getTop() + (int) event.getY())) {
				v.setBackgroundColor(0xFFFFFFFF);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(0xFFFFFFFF);
			break;
		}

		return isNowSelected;
	}

	/*
	 * Install listeners that keep entered values within their allowed ranges.
	 */
	private void setupRangeValidation(View v) {
		/*
		 * Calculate minimum and maximum of the input range, with ten percent
		 * margin beyond zero and full scale.
		 */
		float fullScale = 0, zeroScale = 0;
		float minLimit = 0;
		float maxLimit = 0;

		switch (inputType) {
		case 0:
			fullScale = 150.0f;
			zeroScale = -150.0f;
			break;
		case 1:
			fullScale = 150.0f;
			zeroScale = 0.0f;
			break;
		case 2:
			fullScale = 75.0f;
			zeroScale = -75.0f;
			break;
		case 3:
			fullScale = 75.0f;
			zeroScale = 0.0f;
			break;
		case 4:
			fullScale = 15.0f;
			zeroScale = -15.0f;
			break;
		case 5:
			fullScale = 15.0f;
			zeroScale = 0.0f;
			break;
		}
		// The margin is ten percent of the span on both sides. Type 0 has span 300, giving -180 to
		// 180; type 1 has span 150, giving -15 to 165; type 5 has span 15, giving -1.5 to 16.5. An
		// inputType outside 0 to 5 leaves both scales at 0, so every input field is clamped to 0.
		maxLimit = fullScale + (fullScale - zeroScale) * 0.10f;
		minLimit = zeroScale - (fullScale - zeroScale) * 0.10f;

		/*
		 * Clamp zero and full scale inputs to the range of the input type.
		 */
		addRangeListener((EditText) v.findViewById(R.id.Input_Zero_Label),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Input_Full_Label),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Input_Zero_Label2),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Input_Full_Label2),
				minLimit, maxLimit);
		/*
		 * Add range limits to output scaling values.
		 */
		fullScale = 20.0f;
		zeroScale = 4.0f;
		// 20 + 16 * 0.10 gives an upper bound of 21.6. The lower bound is a fixed 3.5 rather than
		// 4 minus the margin.
		maxLimit = fullScale + (fullScale - zeroScale) * 0.10f;
		minLimit = 3.5f;

		addRangeListener((EditText) v.findViewById(R.id.Output_Zero_Label),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Output_Full_Label),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Output_Zero_Label2),
				minLimit, maxLimit);
		addRangeListener((EditText) v.findViewById(R.id.Output_Full_Label2),
				minLimit, maxLimit);
		/*
		 * Add range limits to the output limit pairs. The maximum follows the
		 * allowed output of each channel, capped at 24.
		 */
		boolean limit1Min = ch1MinLimitOn;
		boolean limit1Max = ch1MaxLimitOn;

		// The cap is repeated after Math.abs because computeCh1MaxAllowed and computeCh2MaxAllowed
		// cap before the sign is dropped. A result of -30 passes their cap, becomes 30 here and is
		// then cut to 24.
		float ch1Max = Math.abs(computeCh1MaxAllowed());
		float ch2Max = Math.abs(computeCh2MaxAllowed());
		if (ch1Max > 24) {
			ch1Max = 24;
		}
		if (ch2Max > 24) {
			ch2Max = 24;
		}

		boolean limit2Min = ch2MinLimitOn;;
		boolean limit2Max = ch2MaxLimitOn;
		
		// setOnFocusChangeListener keeps one listener per view, so each call replaces the earlier
		// listeners on both fields instead of stacking checks. The same holds for the
		// addRangeListener calls above.
		addPairRangeListener(
				(EditText) v.findViewById(R.id.Output_Min1_Label),
				(EditText) v.findViewById(R.id.Output_Max1_Label), 3.5f, ch1Max,
				limit1Min, limit1Max);
		addPairRangeListener(
				(EditText) v.findViewById(R.id.Output_Min2_Label),
				(EditText) v.findViewById(R.id.Output_Max2_Label), 3.5f, ch2Max,
				limit2Min, limit2Max);
	}

	/*
	 * Broadcast a status message.
	 */
	private void broadcastStatus(String statusMessage) {
		// The action string and the STATUS extra key must match the receiver that shows the
		// message.
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", statusMessage);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// populateViews must run before setupRangeValidation because it loads inputType and the
		// SCALE_* values that the ranges are derived from.
		final View v = inflater.inflate(R.layout.fragment_sp236_config,
				container, false);

		// Populate views with initial values set in configuration memory
		populateViews(v);
		// Set up listeners for min/max limits
		setupRangeValidation(v);

		/*
		 * Bring up the list of available input types when pressing the input
		 * type button.
		 */
		View inputTypeButton = v.findViewById(R.id.Input_Type_Button);
		inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouch(v, event)) {
					// onTouch returns true for every event, so the view gets no click of its own.
					// performClick is therefore called explicitly when handleTouch reports a
					// release inside the button.
					v.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(),
							ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Input_Type_TTx38);
					intent.putExtra("SelectedItem", (int) inputType);
					intent.putExtra("Header", "Input Type Options");
					// Request code 0 is matched in the result handler as an input type selection;
					// code 1 below is the filter list.
					startActivityForResult(intent, 0);
					getActivity()
							.overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
				}
				return true;
			}
		});

		View filterTypeButton = v.findViewById(R.id.Input_Filter_Button);
		filterTypeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouch(v, event)) {
					v.performClick();
					Intent intent = new Intent(ActivityMain.getAppContext(),
							ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
					intent.putExtra("SelectedItem", (int) filterLevel);
					intent.putExtra("Header", "Filter Options");
					startActivityForResult(intent, 1);
					getActivity()
							.overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
				}
				return true;
			}
		});

		/*
		 * NAMUR output limits switch
		 */
		namurSwitch = (Switch) v.findViewById(R.id.SetNamur_Check);
		namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					/* 
					 * Set the NAMUR bit and enable all output limits
					 */
					enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
					// The mask is reread from deviceProperties first so bits set elsewhere
					// survive. 0x3f sets bits 0x01 to 0x20, which include the NAMUR bit 0x10 and
					// the four limit bits.
					enabledOutLimits |= 0x003f;
					connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
					
					/*
					 * All limits are enabled
					 */
					ch1MinLimitOn = true;
					ch1MaxLimitOn = true;
					ch2MinLimitOn = true;
					ch2MaxLimitOn = true;
					
					/* 
					 * Set outputs to NAMUR values
					 */
					outMin1 = 3.7f;
					outMax1 = 20.7f;
					outMin2 = 3.7f;
					outMax2 = 20.7f;
					connection.deviceProperties.put("OUT_MIN_1", outMin1);
					connection.deviceProperties.put("OUT_MAX_1", outMax1);
					connection.deviceProperties.put("OUT_MIN_2", outMin2);
					connection.deviceProperties.put("OUT_MAX_2", outMax2);
				}
				else {
					/* 
					 * Clear the NAMUR bit
					 */
					enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
					// 0xffef clears only bit 0x10, and narrowing back to short keeps the other
					// bits, so 0x003f becomes 0x002f. The limit bits and limit flags stay set.
					enabledOutLimits &= 0xffef;
					connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
				}
				
				// The save runs even while updatingSwitches is set; only the refresh below is
				// gated by it.
				configurator.saveConfig();

				/*
				 * Refresh the views unless the switches are being updated.
				 */
				if (updatingSwitches == false) {
					populateViews(v);
				}
			}
		});

		/*
		 * Channel 1 minimum output limit toggle switch.
		 */
		ch1MinLimitSwitch = (Switch) v.findViewById(R.id.Ch1_Min_Limit);
		ch1MinLimitSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							/* 
							 * Set the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							// The mask is reread before the bit is set so the NAMUR bit and the
							// other limit bits are kept.
							enabledOutLimits |= 0x0001;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch1MinLimitOn = true;
						}
						else {
							/* 
							 * Clear the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							// 0xfffe clears only bit 0x0001, so 0x0013 becomes 0x0012.
							enabledOutLimits &= 0xfffe;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch1MinLimitOn = false;
						}

						configurator.saveConfig();

						/*
						 * Refresh the views unless the switches are being
						 * updated.
						 */
						if (updatingSwitches == false) {
							populateViews(getView());
						}
					}
				});

		/*
		 * Channel 1 maximum output limit toggle switch.
		 */
		ch1MaxLimitSwitch = (Switch) v.findViewById(R.id.Ch1_Max_Limit);
		ch1MaxLimitSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						if (isChecked) {
							/* 
							 * Set the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							enabledOutLimits |= 0x0002;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch1MaxLimitOn = true;
						}
						else {
							/* 
							 * Clear the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							// 0xfffd clears only bit 0x0002, keeping every other bit.
							enabledOutLimits &= 0xfffd;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch1MaxLimitOn = false;
						}
						
						configurator.saveConfig();

						/*
						 * Refresh the views unless the switches are being
						 * updated.
						 */
						if (updatingSwitches == false) {
							populateViews(getView());
						}
					}
				});

		/*
		 * Channel 2 minimum output limit toggle switch.
		 */
		ch2MinLimitSwitch = (Switch) v.findViewById(R.id.Ch2_Min_Limit);
		ch2MinLimitSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						if (isChecked) {
							/* 
							 * Set the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							enabledOutLimits |= 0x0004;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch2MinLimitOn = true;
						}
						else {
							/* 
							 * Clear the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							// 0xfffb clears only bit 0x0004, keeping every other bit.
							enabledOutLimits &= 0xfffb;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch2MinLimitOn = false;
						}
						
						configurator.saveConfig();

						/*
						 * Refresh the views unless the switches are being
						 * updated.
						 */
						if (updatingSwitches == false) {
							populateViews(getView());
						}
					}
				});

		/*
		 * Channel 2 maximum output limit toggle switch.
		 */
		ch2MaxLimitSwitch = (Switch) v.findViewById(R.id.Ch2_Max_Limit);
		ch2MaxLimitSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							/* 
							 * Set the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							enabledOutLimits |= 0x0008;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch2MaxLimitOn = true;
						}
						else {
							/* 
							 * Clear the limit's enable bit
							 */
							enabledOutLimits = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
							// 0xfff7 clears only bit 0x0008, keeping every other bit.
							enabledOutLimits &= 0xfff7;
							connection.deviceProperties.put("EN_OUT_LIMITS", enabledOutLimits);
							ch2MaxLimitOn = false;
						}
						
						configurator.saveConfig();

						/*
						 * Refresh the views unless the switches are being
						 * updated.
						 */
						if (updatingSwitches == false) {
							populateViews(getView());
						}
					}
				});

		/*
		 * Read back settings stored in the module's current configuration.
		 */
		View readButton = v.findViewById(R.id.Read_Config);
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				configurator.loadConfig();
				populateViews(v);
				setupRangeValidation(v);
				broadcastStatus(getResources().getString(R.string.Read_Success));
			}
		});

		/*
		 * Store most recent configuration of all settings.
		 */
		View writeButton = v.findViewById(R.id.Write_Config);
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus first lets a field still being edited run its clamp and
				// storeScaleValues before the save. The flag stops that listener from saving a
				// second time.
				clearAllFocus(true);
				boolean success = configurator.saveConfig();
				if (success)
					broadcastStatus(getResources().getString(R.string.Config_Success));
				else
					broadcastStatus(getResources().getString(R.string.Config_Fail));
			}
		});

		return v;
	}

	/*
	 * Handle the selection returned from the option list; the request code
	 * tells which list it came from.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled list leaves every setting unchanged and nothing is
		// saved.
		if (resultCode == Activity.RESULT_OK) { // check that a selection was made
			if (requestCode == 0) { // list for input type
				inputType = (byte) intent.getIntExtra("ReturnSelected", 0);
				connection.deviceProperties.put("INPUT_TYPE", inputType);
				/*
				 * Reconfigure view ranges to depend on new input type.
				 */
				View v = getView();
				// This runs before the new default scales are stored. The input ranges already
				// follow the new inputType, but the pair maximums it derives still come from the
				// previous SCALE_* values.
				setupRangeValidation(v);

				/*
				 * Set new default start and end scale points based on input
				 * type.
				 */
				switch (inputType) {
				// These defaults equal the zero and full scale setupRangeValidation uses for the
				// same type. Any other type leaves the scale fields as they were, and they are
				// still written back below.
				case 0:
					scaleLow = -150.0f;
					scaleHigh = 150.0f;
					scaleLow2 = -150.0f;
					scaleHigh2 = 150.0f;
					break;
				case 1:
					scaleLow = 0.0f;
					scaleHigh = 150.0f;
					scaleLow2 = 0.0f;
					scaleHigh2 = 150.0f;
					break;
				case 2:
					scaleLow = -75.0f;
					scaleHigh = 75.0f;
					scaleLow2 = -75.0f;
					scaleHigh2 = 75.0f;
					break;
				case 3:
					scaleLow = 0.0f;
					scaleHigh = 75.0f;
					scaleLow2 = 0.0f;
					scaleHigh2 = 75.0f;
					break;
				case 4:
					scaleLow = -15.0f;
					scaleHigh = 15.0f;
					scaleLow2 = -15.0f;
					scaleHigh2 = 15.0f;
					break;
				case 5:
					scaleLow = 0.0f;
					scaleHigh = 15.0f;
					scaleLow2 = 0.0f;
					scaleHigh2 = 15.0f;
					break;
				}
				scaleOutLow = 4.0f;
				scaleOutHigh = 20.0f;
				scaleOutLow2 = 4.0f;
				scaleOutHigh2 = 20.0f;
				
				connection.deviceProperties.put("SCALE_LOW", scaleLow);
				connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
				connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
				connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
				connection.deviceProperties
						.put("SCALE_OUT_LOW", scaleOutLow);
				connection.deviceProperties.put("SCALE_OUT_HIGH",
						scaleOutHigh);
				connection.deviceProperties.put("SCALE_OUT_LOW2",
						scaleOutLow2);
				connection.deviceProperties.put("SCALE_OUT_HIGH2",
						scaleOutHigh2);
				/*
				 * Reset output limits when the input range is changed.
				 */
				outMin1 = (float) 3.7;
				// These are the same values the NAMUR switch and populateViews apply.
				outMax1 = (float) 20.7;
				outMin2 = (float) 3.7;
				outMax2 = (float) 20.7;
				
			    connection.deviceProperties.put("OUT_MIN_1", outMin1);
			    connection.deviceProperties.put("OUT_MAX_1", outMax1);
			    connection.deviceProperties.put("OUT_MIN_2", outMin2);
			    connection.deviceProperties.put("OUT_MAX_2", outMax2);
			}
			if (requestCode == 1) { // list for filter type
				filterLevel = (byte) intent.getIntExtra("ReturnSelected", 0);
				connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
			}

			// populateViews runs for both request codes, so a filter change also refreshes the
			// labels. The save comes after the refresh, which has already replaced the output
			// limits if the NAMUR bit is set.
			View parent = getView();
			populateViews(parent);

			/*
			 * Write this configuration and report the result.
			 */
			boolean success = configurator.saveConfig();
			if (success)
				broadcastStatus(getResources().getString(R.string.Config_Success));
			else
				broadcastStatus(getResources().getString(R.string.Config_Fail));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		connection = (ConnectionManager) getActivity().getApplication();

		// INITIALIZED lives in the application-wide deviceProperties and configurator is static,
		// so this loadConfig runs once per process, not once per fragment instance.
		if (!this.isInitialized()) {
			configurator.loadConfig();
			connection.deviceProperties.put("INITIALIZED", true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any open soft keyboard using the window token of getView().
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	// Called when the fragment's visibility to the user changes
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// clearAllFocus(false) below leaves clearingFocus false. A field losing focus here
		// therefore still runs the save step of its listener whenever DEVICE_NAME is set.
		super.setUserVisibleHint(isVisibleToUser);
		// Clear focus, with writes allowed, when the fragment is hidden from the user
		if (isResumed() && !isVisibleToUser)
			clearAllFocus(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This clears the flag set in onPause(), so switch listeners refresh the views again.
		updatingSwitches = false;
		// Refresh the views only when a device is connected
		Object name = connection.deviceProperties.get("DEVICE_NAME");
		if (name == null)
			NavUtils.navigateUpFromSameTask(getActivity());
		else {
			// clearingFocus is held true while the views are rebuilt, so any focus listener
			// triggered meanwhile skips its save.
			clearingFocus = true;
			View v = getView();
			populateViews(v);
			setupRangeValidation(v);
			clearingFocus = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Switch listeners triggered after this point skip populateViews until onResume() clears the
		// flag.
		updatingSwitches = true;
	}
}

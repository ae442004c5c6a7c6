/*
 * Shows and edits shunt-calibration values for a strain-gauge bridge. It reads sensor constants
 * from the application's shared deviceProperties map, fills five text fields, and computes either
 * the shunt resistance or the simulated strain from the others. Edits are committed when a field
 * loses focus: the focus listener clamps the value, saves the fields, may write the configuration
 * through the static BridgeConfig, then redraws and reattaches the listeners. The static restoring
 * and paused flags gate those listeners, and lifecycle methods and clearFieldFocus toggle them
 * around their work. onCreate sets connection, which onCreateView and refreshViews depend on.
 */
package com.galtatec.agility2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class ShuntCalibrationFragment extends Fragment {

	/**
	 * Shared by every instance of this fragment; its configuration is loaded once per application,
	 * guarded by the "INITIALIZED" key in deviceProperties.
	 */
	private static final BridgeConfig calibrator = new BridgeConfig();

	/**
	 * Static, so the flags are shared across instances; restoring suppresses configuration writes
	 * in the focus listeners, and paused suppresses redraws.
	 */
	private static boolean restoring = false;
	private static boolean paused = false;

	private ConnectionManager connection;
	private EditText swGainField;
	private EditText instGaugeField;
	private EditText shuntResField;
	private EditText simStrainField;
	private EditText measStrainField;

	private String[] elements;
	/**
	 * Index into elements, set from the list activity's result; it starts at 0.
	 */
	private byte selectedElement;
	private byte inputType;
	private byte bridgeType;

	private double leadRes;
	private double gaugeRes;
	private double gaugeFactor;
	private double poisson;
	/**
	 * shuntRes and simStrain are never read from deviceProperties, so they keep their values only
	 * in this instance and start at 0.
	 */
	private double shuntRes;
	private double simStrain;
	private double measStrain;
	private double swGain;
	private double instGaugeFactor;

	private boolean enabled;

	/**
	 * Re-finds the fields in the current view and parses all five. Only the gain and the
	 * instrument gauge factor go into deviceProperties, because refreshViews reloads those two
	 * from the map. The other values live only in instance fields, and refreshViews overwrites
	 * measStrain from the device.
	 */
	private void saveInputs() {

		swGainField = (EditText) getView().findViewById(R.id.SW_Gain_Label);
		instGaugeField = (EditText) getView().findViewById(R.id.Inst_Gauge_Label);
		shuntResField = (EditText) getView().findViewById(R.id.Shunt_Res_Label);
		simStrainField = (EditText) getView().findViewById(R.id.Sim_Strain_Label);
		measStrainField = (EditText) getView().findViewById(R.id.Meas_Strain_Label);

		swGain = parseField(swGainField);
		instGaugeFactor = parseField(instGaugeField);
		shuntRes = parseField(shuntResField);
		simStrain = parseField(simStrainField);
		measStrain = parseField(measStrainField);

		connection.deviceProperties.put("SW_GAIN", swGain);
		connection.deviceProperties.put("INSTR_GAUGE_FACTOR", instGaugeFactor);
	}

	/**
	 * Also assigns connection as a side effect.
	 */
	private boolean isInitialized() {
		connection = (ConnectionManager) getActivity().getApplication();
		return connection.deviceProperties.get("INITIALIZED") != null;
	}

	/**
	 * Commas become dots, so text formatted by a comma-decimal locale parses: "1,500" reads as
	 * 1.5. Empty or unparsable text yields 0.
	 */
	private float parseField(EditText field) {

		float output;

		try {
			output = Float.valueOf(field.getText().toString().replace(',', '.'));
		}
		catch (NumberFormatException e) {
			output = 0;
		}

		return output;
	}

	private void refreshViews(View v) {

		// Read sensor constants from the device properties.
		inputType = (byte)connection.deviceProperties.get("INPUT_TYPE");
		// Casting Object to byte or double unboxes, so each key must hold a Byte or a Double; a
		// missing key throws NullPointerException.
		bridgeType = (byte)connection.deviceProperties.get("BRIDGE_TYPE");
		leadRes = (double)connection.deviceProperties.get("LEAD_RES");
		gaugeRes = (double)connection.deviceProperties.get("GAUGE_RES");
		gaugeFactor = (double)connection.deviceProperties.get("GAUGE_FACTOR");
		poisson = (double)connection.deviceProperties.get("POISSON");
		// Reloaded from the map here, which is why saveInputs stores the gain and the gauge factor
		// there.
		swGain = (double)connection.deviceProperties.get("SW_GAIN");
		instGaugeFactor = (double)connection.deviceProperties.get("INSTR_GAUGE_FACTOR");

		// Get strain.
		measStrain = calibrator.readScaledValue((byte) 0);

		// Disable text fields and buttons for input type 1, and for input type 0 with bridge type 0.
		enabled = !((inputType == 1) || ((inputType == 0) && (bridgeType == 0)));

		// Pull the element names from resources.
		elements = getResources().getStringArray(R.array.Cal_Elements_TT351);

		// Put all values into text fields.
		TextView element = (TextView) v.findViewById(R.id.Cal_Element_TextView);
		// selectedElement must be a valid index into the resource array.
		element.setText(elements[selectedElement]);

		// Formatting uses the default locale and may emit a comma separator, which parseField
		// accepts.
		String shuntString = String.format(Locale.getDefault(), "%.3f", shuntRes);
		shuntResField = (EditText) v.findViewById(R.id.Shunt_Res_Label);
		shuntResField.setText("" + shuntString);

		String simString = String.format(Locale.getDefault(), "%.3f", simStrain);
		simStrainField = (EditText) v.findViewById(R.id.Sim_Strain_Label);
		simStrainField.setText("" + simString);

		String measString = String.format(Locale.getDefault(), "%.3f", measStrain);
		measStrainField = (EditText) v.findViewById(R.id.Meas_Strain_Label);
		measStrainField.setText("" + measString);

		String swGainString = String.format(Locale.getDefault(), "%.3f", swGain);
		swGainField = (EditText) v.findViewById(R.id.SW_Gain_Label);
		swGainField.setText("" + swGainString);

		String instGaugeStirng = String.format(Locale.getDefault(), "%.3f", instGaugeFactor);
		instGaugeField = (EditText) v.findViewById(R.id.Inst_Gauge_Label);
		instGaugeField.setText("" + instGaugeStirng);

		// Disable specified elements.
		// Sim, meas strain, and shunt calc. buttons.
		Button simStrainButton = (Button) v.findViewById(R.id.Sim_Strain);
		// Example: inputType 1 disables everything; inputType 0 with bridge 3 enables everything;
		// inputType 0 with bridge 0 disables everything, then the software gain is re-enabled
		// below.
		simStrainButton.setEnabled(enabled);
		Button measStrainButton = (Button) v.findViewById(R.id.Meas_Strain);
		measStrainButton.setEnabled(enabled);
		Button shuntCalc = (Button) v.findViewById(R.id.Calc_Shunt_Res);
		shuntCalc.setEnabled(enabled);
		// Text fields.
		shuntResField.setEnabled(enabled);
		simStrainField.setEnabled(enabled);
		measStrainField.setEnabled(enabled);
		swGainField.setEnabled(enabled);
		instGaugeField.setEnabled(enabled);
		// Element label.
		element.setEnabled(enabled);

		// Change disabled text field appearance.
		if (!enabled) {
			shuntResField.setAlpha((float) 0.5);
			simStrainField.setAlpha((float) 0.5);
			measStrainField.setAlpha((float) 0.5);
			swGainField.setAlpha((float) 0.5);
			instGaugeField.setAlpha((float) 0.5);
		}
		else {
			shuntResField.setAlpha(1);
			simStrainField.setAlpha(1);
			measStrainField.setAlpha(1);
			swGainField.setAlpha(1);
			instGaugeField.setAlpha(1);
		}

		// Software gain stays editable for input type 0 with bridge type 0.
		if ((inputType == 0) && (bridgeType == 0)) {
			// Must follow the blanket enable and alpha steps above so that it overrides them.
			swGainField.setEnabled(true);
			swGainField.setAlpha(1);
		}
	}

	/**
	 * Replaces any earlier focus listener on the field, because a view holds one. On focus loss,
	 * text below MIN_VALUE is replaced: -5 with a minimum of 0 becomes "0.0".
	 */
	private void addFocusHandler(final EditText field, final float MIN_VALUE) {

		field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					// Check for min and immediately update text field.
					if (parseField(field) < MIN_VALUE) field.setText(Float.toString(MIN_VALUE));

					// Save the field values.
					saveInputs();

					// Use the config library to write configuration.
					if (!restoring && (connection.deviceProperties.get("DEVICE_NAME") != null) && connection.deviceProperties.get("DEMO_MODE") == null) {
						// A write happens only when not restoring, a device is named and demo mode
						// is absent; the outcome is broadcast as a status string.
						if (calibrator.writeConfig()) broadcastStatus(getResources().getString(R.string.Config_Success));
						else broadcastStatus(getResources().getString(R.string.Config_Fail));
					}

					// While paused, inputs are still saved and possibly written, but the views are
					// not redrawn.
					if (!paused) {
						refreshViews(getView());
						resetFieldMinimums(getView()); // Reattach the focus listeners.
					}
				}
			}
		});
	}

	/**
	 * restoring must be set before the clearFocus calls and reset after them, because the focus
	 * listeners read it when focus is lost; true saves the inputs without writing the
	 * configuration.
	 */
	private void clearFieldFocus(boolean restore) {

		swGainField = (EditText) getView().findViewById(R.id.SW_Gain_Label);
		instGaugeField = (EditText) getView().findViewById(R.id.Inst_Gauge_Label);
		shuntResField = (EditText) getView().findViewById(R.id.Shunt_Res_Label);
		simStrainField = (EditText) getView().findViewById(R.id.Sim_Strain_Label);
		measStrainField = (EditText) getView().findViewById(R.id.Meas_Strain_Label);

		// When set, keeps the focus listeners from writing the configuration.
		restoring = restore;

		// Clearing focus triggers the focus listeners.
		swGainField.clearFocus();
		instGaugeField.clearFocus();
		shuntResField.clearFocus();
		simStrainField.clearFocus();
		measStrainField.clearFocus();

		restoring = false;
	}

	/**
	 * Returns true only for an up event whose point lies inside the view's bounds, so a drag off
	 * the view and a release do not count as a press.
	 */
	private boolean highlightOnTouch(View view, MotionEvent event) {

		boolean returnValue = false;
		int action;
		int colorHighlight = 0xFF33CCFF; // Light blue.
		int colorNormal = 0xFFffffff; // White.

		// Clear field focus without writing the configuration.
		clearFieldFocus(true);

		// Every touch event, moves included, first clears field focus with writes suppressed.
		action = event.getActionMasked();

		// Record the origin boundary.
		Rect boundary = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				view.setBackgroundColor(colorHighlight);
				break;
			case MotionEvent.ACTION_MOVE:
				// Outside of border, turn off highlight.
				if (!boundary.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
					view.setBackgroundColor(colorNormal);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				view.setBackgroundColor(colorNormal);
				// Check that up click occurred inside original boundary.
				returnValue = boundary.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundColor(colorNormal);
				break;
		}

		return returnValue;
	}

	/**
	 * Every field gets minimum 0. Calling this again replaces the listeners rather than stacking
	 * them.
	 */
	private void resetFieldMinimums(View v) {

		addFocusHandler((EditText) v.findViewById(R.id.Shunt_Res_Label), 0);
		addFocusHandler((EditText) v.findViewById(R.id.SW_Gain_Label), 0);
		addFocusHandler((EditText) v.findViewById(R.id.Inst_Gauge_Label), 0);
		addFocusHandler((EditText) v.findViewById(R.id.Sim_Strain_Label), 0);
		addFocusHandler((EditText) v.findViewById(R.id.Meas_Strain_Label), 0);
	}

	/**
	 * Sends the text as the "STATUS" extra of a broadcast with action
	 * "com.galtatec.intent.STATUS".
	 */
	private void broadcastStatus(String status) {

		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", status);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Result is 1e6·Rg/(GF·strain in microstrain), divided by a bridge factor, minus Rg. Example:
	 * Rg 350, GF 2, strain 1000 gives 175000, then 174650 for bridge 0, or 43400 for bridge 5
	 * (175000/4 − 350). A zero strain or gauge factor makes a double infinite or NaN rather than
	 * throwing.
	 */
	double computeShuntResistance () {

		double computedValue;

		computedValue = 1000000.0 * gaugeRes / (gaugeFactor * simStrain);

		// Bridge types not listed keep a factor of 1.
		switch(bridgeType) {
			case 3:
				computedValue /= (1 + poisson); break;
			case 4:
				computedValue /= 2; break;
			case 5:
				computedValue /= 4; break;
			case 6:
			case 7:
				computedValue /= (2 * (1 + poisson)); break;
		}

		computedValue -= gaugeRes;

		return computedValue;
	}

	/**
	 * Inverse of computeShuntResistance: Rg 350, Rs 174650, GF 2 gives 1e6·350/(175000·2) = 1000
	 * microstrain, then the same bridge divisors apply.
	 */
	double computeSimulatedStrain() {

		double computedValue;

		// Remember that strain is displayed in microstrain.
		computedValue = 1000000.0 * gaugeRes / ((gaugeRes + shuntRes) * gaugeFactor);

		switch(bridgeType) {
			case 3:
				computedValue /= (1 + poisson); break;
			case 4:
				computedValue /= 2; break;
			case 5:
				computedValue /= 4; break;
			case 6:
			case 7:
				computedValue /= (2 * (1 + poisson)); break;
		}

		// For elements 1 and 3, multiply output value by -1.
		if ((selectedElement == 1) || (selectedElement == 3)) computedValue *= (-1);

		return computedValue;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Fields are filled only when a device is named, but the focus listeners are attached
		// either way.
		final View rootView = inflater.inflate(R.layout.fragment_tt351_shuntcal, container, false);

		// Update text fields.
		if (connection.deviceProperties.get("DEVICE_NAME") != null) {
			refreshViews(rootView);
		}

		// Have field limmiters initialized.
		resetFieldMinimums(rootView);

		// Open element selection activity.
		rootView.findViewById(R.id.Cal_Element_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The listener always returns true and consumes every event, so the list opens
				// once, on a release inside the button. Request code 0 matches the check in
				// onActivityResult.
				if (highlightOnTouch(v, event)) {
					v.performClick();
					// Launch element selection activity.
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					intent.putExtra("StringListId", R.array.Cal_Elements_TT351);
					intent.putExtra("SelectedItem", (int)selectedElement);
					intent.putExtra("Header", "Filter Options");
					startActivityForResult(intent, 0);

					// Animate transition from right of screen.
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		// Simulated strain button.
		rootView.findViewById(R.id.Sim_Strain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				// Run calculation and update text field.
				saveInputs();
				// Inputs are saved first, so the shunt resistance typed in the field is used.
				simStrain = computeSimulatedStrain();;
				refreshViews(rootView);
			}
		});

		// Measured strain button.
		rootView.findViewById(R.id.Meas_Strain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				// Read strain and update text field.
				measStrain = calibrator.readScaledValue((byte)0);
				// refreshViews reads the device value again and overwrites the one just read.
				refreshViews(rootView);
			}
		});

		// Calculate shunt resistance.
		rootView.findViewById(R.id.Calc_Shunt_Res).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				// Run calculation and update text field.
				saveInputs();
				// Inputs are saved first, so the simulated strain typed in the field is used.
				shuntRes = computeShuntResistance();;
				refreshViews(rootView);
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handle the result of the launched list activity.
		if (resultCode == Activity.RESULT_OK) {

			// Only request 0 changes the element, but the views refresh for any OK result.
			if (requestCode == 0) {

				// Get the element selected from the resulting intent.
				selectedElement = (byte)data.getIntExtra("ReturnSelected", 0);
			}

			// Update the views with the extracted value.
			refreshViews(getView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Reference the application properties.
		connection = (ConnectionManager) getActivity().getApplication();

		// Load the configuration only once.
		if (!isInitialized()) {
			// Runs once per application, because the flag lives in the application-wide map.
			calibrator.loadConfig();
			connection.deviceProperties.put("INITIALIZED", true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hide the soft keyboard.

		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Clear field focus, letting the focus listeners write the configuration.
		super.setUserVisibleHint(isVisibleToUser);
		// isResumed keeps this from touching views before resume; leaving the page clears focus
		// and lets the listeners write pending edits.
		if (isResumed() && !isVisibleToUser) {

			clearFieldFocus(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;

		if (connection.deviceProperties.get("DEVICE_NAME")==null) {
			// With no named device, the fragment leaves for the parent screen instead of reading
			// properties that may be absent.
			NavUtils.navigateUpFromSameTask(getActivity());
		}
		else {
			// Normal activity resumption.

			restoring = true;

			// Update text fields and related instances.
			refreshViews(getView());

			// Reattach the focus listeners.
			resetFieldMinimums(getView());

			// Any focus listener that fires while restoring is true saves inputs without writing
			// the configuration.
			restoring = false;
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		// Focus listeners that run after this point save and write but skip refreshViews.
		paused = true;
	}
}

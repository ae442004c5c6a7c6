/*
 * Edits one device's configuration, which is held in the deviceProperties map of the Application
 * object cast to ConnectionManager. loadFromConnection copies map values into fields and widgets.
 * Focus-loss listeners, attached by applyRangeLimits, clamp each typed number, write every box
 * back through savePendingEdits and then redraw. List buttons start ActivityCustomList with a
 * request code, and onActivityResult stores the chosen index in the map before redrawing. The Read
 * and Write buttons call the static protocol and arm a 1500 ms timeout; statusReceiver cancels it
 * when a DATAUPDATE broadcast arrives and reports the outcome as a STATUS broadcast.
 */
package com.galtatec.accessory3;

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

/**
 * statusReceiver is registered only between onResume and onPause, so device replies are handled
 * only while the fragment is resumed.
 */
public class AccessoryFragment extends Fragment {
	/**
	 * Static, so every instance and any code that names AccessoryFragment.protocol share one
	 * ConfigProtocol; loadDefaults, requestConfig, sendConfig and parseConfig all go through it.
	 */
	public static final ConfigProtocol protocol = new ConfigProtocol();
	/**
	 * Static flag set in onPause and cleared in onResume; while it is true, focus-loss listeners
	 * save edits but skip the redraw through loadFromConnection.
	 */
	private static boolean paused = false;
	/**
	 * Static flag raised by onResume around its reload, and by clearFocusSilently for as long as
	 * its argument asks; the focus listeners read it.
	 */
	private static boolean updating = false;
	/**
	 * Index into Input_Type_uB47; applyRangeLimits and onActivityResult pick bounds for values 0
	 * to 5 only.
	 */
	private byte inputType = 0;
	private byte filterLevel = 0;
	private int reservedInt1 = 0;
	private int reservedInt2 = 0;
	private float setpoint = 0, deadband = 0;
	private float scaleLow = 0, scaleHigh = 0, scaleOutLow = 0, scaleOutHigh = 0;
	private short breakDirection = 0;
	private String tagName = "";
	/**
	 * Scratch array reused for every string-array lookup in loadFromConnection, so it holds
	 * whichever list was loaded last.
	 */
	private String[] options;
	/**
	 * Index into Output_Type_UBTA, kept in the map under OUTPUT_TYPE_UBTA; the separate
	 * OUTPUT_TYPE key is forced to 1 by the Write button.
	 */
	private byte outputType = 0;

	/**
	 * Mirrors the CARRIER_ATTACHED map value and the carrier switch; it decides whether the alarm
	 * area is enabled and visible.
	 */
	private boolean carrierAttached = false;
	/**
	 * Lets onPause unregister only after onResume has registered, because onResume skips
	 * registration when DEVICE_NAME is missing.
	 */
	private boolean receiverRegistered = false;

	/**
	 * After loadFromConnection this holds TA1_TYPE, which is one higher than the list position. 0
	 * shows "Select", and 1 to 4 choose the boxes that setAlarmFieldsEnabled enables.
	 */
	private byte alarm1Type = 0;
	/**
	 * 1 when the alarm 1 break switch is on, otherwise 0; kept in the map as a Byte under
	 * TA1_REVERSE.
	 */
	private byte alarm1Reverse = 0;
	private float ta1SetpointLo = 0;
	private float ta1SetpointHi = 0;
	private float ta1DeadbandLo = 0;
	private float ta1DeadbandHi = 0;
	/**
	 * Same encoding as alarm1Type, read from TA2_TYPE.
	 */
	private byte alarm2Type = 0;
	private byte alarm2Reverse = 0;
	private float ta2SetpointLo = 0;
	private float ta2SetpointHi = 0;
	private float ta2DeadbandLo = 0;
	private float ta2DeadbandHi = 0;


	/**
	 * loadFromConnection, savePendingEdits and clearFocusSilently look these up again in the
	 * current view, so they refer to the latest view's widgets.
	 */
	private EditText alarm1LoSetpointEdit;
	private EditText alarm1HiSetpointEdit;
	private EditText alarm1LoDeadbandEdit;
	private EditText alarm1HiDeadbandEdit;
	private EditText alarm2LoSetpointEdit;
	private EditText alarm2HiSetpointEdit;
	private EditText alarm2LoDeadbandEdit;
	private EditText alarm2HiDeadbandEdit;
	private Switch alarm1BreakSwitch;
	private Switch alarm2BreakSwitch;
	private Switch carrierSwitch;

	/**
	 * The focus listeners compare against these references to tell voltage boxes from current
	 * boxes, so they must be bound to the same view as the listeners.
	 */
	private EditText inputLoRangeEdit;
	private EditText inputHiRangeEdit;
	private EditText outputLoTypeEdit;
	private EditText outputHiTypeEdit;
	private EditText tagNameEdit;
	private EditText loLoopCurrentEdit;
	private EditText hiLoopCurrentEdit;


	/**
	 * Taken from the Application in onCreate, so the map outlives this fragment.
	 * loadFromConnection unboxes each key with a fixed cast, so every key must be present and must
	 * hold that exact boxed type.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's Looper; only
	 * timeoutRunnable is posted to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs 1500 ms after a read or write request unless a reply cancels it first. It broadcasts
	 * the error status only when isAdded() returns true.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// getResources() and broadcastStatus's getActivity() need an attached fragment.
			if (isAdded()) {
				broadcastStatus(getResources().getString(R.string.Error));
			}
		}
	};

	/**
	 * connectionManager must already be set by onCreate. This method inflates the layout, attaches
	 * clamps for the current types and fills the widgets only when DEVICE_NAME is known, then
	 * wires the buttons and switches.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.fragment_ub37_accessory, container, false);
		// Runs before any reload, so the clamps use whatever inputType and outputType the fields
		// hold now; onResume attaches them again after reading the map.
		applyRangeLimits(rootView);
		// Without a device name the map may lack the keys that loadFromConnection casts, so
		// filling is skipped and onResume navigates up instead.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
			loadFromConnection(rootView);
		}


		//Listener for input type button
		rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// handleTouchHighlight returns true only for a release inside the button,
						// so one completed tap opens the list once. Because onTouch returns true
						// for every event, performClick is called explicitly to run the view's
						// click handling.
						if(handleTouchHighlight(v,event)){
							v.performClick();
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
							// ActivityCustomList gets the string list to show, the row to
							// preselect and a header. It returns the chosen row as ReturnSelected
							// under this request code, and onActivityResult handles that code.
							intent.putExtra("StringListId",
									R.array.Input_Type_uB47);
							intent.putExtra("SelectedItem", (int) inputType);

							intent.putExtra("Header", "Input Type Options");
							// Request codes used here: 0 for input type, 2 for output type, 3 for
							// break direction, 5 and 6 for the two alarms.
							startActivityForResult(intent,0);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
						}
						return true;
					}
				});
		//Listener for break direction button
		rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(handleTouchHighlight(v,event)){
							v.performClick();
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
							intent.putExtra("StringListId",
									R.array.Output_Break_uB37);

							intent.putExtra("SelectedItem", (int) breakDirection);

							intent.putExtra("Header", "Break Direction Options");
							startActivityForResult(intent,3);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
						}
						return true;
					}
				});

		//Button listener for read configuration
		rootView.findViewById(R.id.Read_Config)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reply comes back as a DATAUPDATE broadcast, and statusReceiver
						// cancels the timeout when it arrives.
						AccessoryFragment.protocol.requestConfig();
						// Removing the callback before posting keeps at most one timeout pending,
						// so repeated presses restart the 1500 ms window instead of adding another
						// error report.
						handler.removeCallbacks(timeoutRunnable);
						handler.postDelayed(timeoutRunnable, 1500);
					}
				});

		rootView.findViewById(R.id.Write_Config).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Clearing focus fires the focused box's focus-loss listener, which writes
						// all typed values into the map before the configuration is sent.
						clearFocusSilently(true);
						// Each write stores these fixed values no matter what the screen shows:
						// ALARM_ENABLE and ALARM_REVERSE as Integer 0, and OUTPUT_TYPE as Byte 1.
						connectionManager.deviceProperties.put("ALARM_ENABLE", 0);
						connectionManager.deviceProperties.put("ALARM_REVERSE", 0);
						connectionManager.deviceProperties.put("OUTPUT_TYPE",(byte)(1));
						AccessoryFragment.protocol.sendConfig();
						handler.removeCallbacks(timeoutRunnable);
						handler.postDelayed(timeoutRunnable, 1500);
					}
				});



		//Listener for output range button
		rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(handleTouchHighlight(v,event)){
							v.performClick();
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
							intent.putExtra("StringListId",
									R.array.Output_Type_UBTA);

							intent.putExtra("SelectedItem", (int) outputType);

							intent.putExtra("Header", "Output Type Options");
							startActivityForResult(intent,2);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
						}
						return true;
					}
				});

		carrierSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);
		// This listener also fires when loadFromConnection calls setChecked with a changed state,
		// which enters loadFromConnection again. The nested call reads the same CARRIER_ATTACHED
		// value, so the state does not change again and the recursion stops after one level.
		carrierSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				carrierAttached = isChecked;
				connectionManager.deviceProperties.put("CARRIER_ATTACHED",carrierAttached);
				setAlarmAreaState(carrierAttached,rootView);
				loadFromConnection(getView());
			}
		});

		//Listener for alarm 1 type button
		rootView.findViewById(R.id.Alarm1_Enable_Button).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(handleTouchHighlight(v, event)){
							v.performClick();
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
							intent.putExtra("StringListId",
									R.array.Alarm_Carrier_Type);
							// The field holds the stored type, one above the list row. TA1_TYPE 3
							// preselects row 2, and 0 (none chosen) becomes -1, which is raised to
							// row 0.
							int listIndex = alarm1Type;

							listIndex= listIndex - 1;

							if (listIndex<0){
								listIndex=0;

							}

							intent.putExtra("SelectedItem", listIndex);

							intent.putExtra("Header", "Carrier Alarm 1 Options");
							// Code 5 comes back to onActivityResult, which stores the row plus one
							// as TA1_TYPE.
							startActivityForResult(intent, 5);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);

						}
						return true;
					}
				});

		//Listener for alarm 2 type button
		rootView.findViewById(R.id.Alarm2_Enable_Button).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(handleTouchHighlight(v,event)){
							v.performClick();
							Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
							intent.putExtra("StringListId",
									R.array.Alarm_Carrier_Type);

							// Same mapping as alarm 1: stored type 2 preselects row 1, and 0
							// preselects row 0.
							int listIndex = alarm2Type-1;
							if (listIndex<0){
								listIndex=0;

							}

							intent.putExtra("SelectedItem", listIndex);

							intent.putExtra("Header", "Carrier Alarm 2 Options");
							startActivityForResult(intent,6);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);

						}
						return true;
					}
				});

		alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);


		// Also fires when loadFromConnection changes the checked state. It then writes TA1_REVERSE
		// back as a Byte of 1 or 0, which keeps the type that loadFromConnection casts.
		alarm1BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					alarm1Reverse = 1;
					connectionManager.deviceProperties.put("TA1_REVERSE",alarm1Reverse);
				} else {
					alarm1Reverse = 0;
					connectionManager.deviceProperties.put("TA1_REVERSE",alarm1Reverse);


				}


			}
		});

		alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);


		// Mirrors the alarm 1 switch for TA2_REVERSE.
		alarm2BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					alarm2Reverse = 1;
					connectionManager.deviceProperties.put("TA2_REVERSE",alarm2Reverse);
				} else {
					alarm2Reverse = 0;
					connectionManager.deviceProperties.put("TA2_REVERSE",alarm2Reverse);


				}


			}
		});




		return rootView;
	}

	/**
	 * Each branch stores the chosen row in a field and in the map. The final loadFromConnection
	 * then redraws the screen from the map, so the map must be updated first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK, such as the user backing out of the list, leaves the
		// fields and the map untouched.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 0) {
				inputType = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("INPUT_TYPE",inputType);

				// Reattaches the input and alarm clamps with the new type's bounds before the user
				// edits again.
				applyRangeLimits(getView());

				// Resets the input scale to the same nominal bounds that applyRangeLimits uses for
				// this type, so a type change always starts inside the allowed range. Values
				// outside 0 to 5 keep the previous scale.
				switch (inputType) {
					case 0:
						scaleLow = -8.095f;
						scaleHigh = 42.919f;
						break;

					case 1:
						scaleLow = -5.891f;
						scaleHigh = 54.886f;

						break;
					case 2:
						scaleLow = -6.232f;
						scaleHigh =20.872f;

						break;
					case 3:
						scaleLow = -0.226f;
						scaleHigh = 21.101f;

						break;
					case 4:
						scaleLow = -0.236f;
						scaleHigh = 18.693f;


						break;
					case 5:
						scaleLow = -8.825f;
						scaleHigh = 76.373f;

						break;

				}
				connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
				connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);

			}
			if (requestCode == 1) {
				// Handles code 1; it stores the row as a Byte under FILTER_LEVEL.
				filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
				connectionManager.deviceProperties.put("FILTER_LEVEL",filterLevel);

			}
			if (requestCode == 2) {
				outputType = (byte) data.getIntExtra("ReturnSelected", 0);

				// Output types 0 and 1 reset to 0 to 5, and type 2 resets to 1 to 5. Other values
				// keep the previous output scale. The output clamps change only at the next
				// applyRangeLimits call, for example the one in onResume.
				switch (outputType) {
					case 0:
						scaleOutLow = 0.0f;
						scaleOutHigh = 5.00f;
						break;

					case 1:
						scaleOutLow = 0.0f;
						scaleOutHigh = 5.00f;

						break;
					case 2:
						scaleOutLow = 1.0f;
						scaleOutHigh =5.0f;

						break;

				}
				connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA",outputType);
				connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
				connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);

			}
			if (requestCode == 3) {
				// Stored as a Short because loadFromConnection casts BREAK_DIRECTION with (Short);
				// a Byte or Integer there would fail that cast.
				breakDirection = (short) data.getIntExtra("ReturnSelected", 0);


				connectionManager.deviceProperties.put("BREAK_DIRECTION",breakDirection);

			}
			if (requestCode == 5) {
				// For a moment the field holds the list row. The map receives row plus one, and
				// the reload at the end sets the field back to the stored value: choosing row 0
				// stores TA1_TYPE 1.
				alarm1Type = (byte) data.getIntExtra("ReturnSelected", 0);


				connectionManager.deviceProperties.put("TA1_TYPE", (byte)(alarm1Type+1));

			}
			if (requestCode == 6) {
				alarm2Type = (byte) data.getIntExtra("ReturnSelected", 0);


				connectionManager.deviceProperties.put("TA2_TYPE",(byte)(alarm2Type+1));

			}

			// Runs for every RESULT_OK code, including codes with no branch, so the widgets always
			// match the map afterwards.
			loadFromConnection(getView());

		}
	}
	/**
	 * Only the first creation in the app's lifetime, when INITIALIZED is absent, loads protocol
	 * defaults and asks the device for its configuration. Later instances find the key in the
	 * shared map and skip this step.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		connectionManager = (ConnectionManager) getActivity().getApplication();
		if (!isInitialized()) {
			AccessoryFragment.protocol.loadDefaults();
			AccessoryFragment.protocol.requestConfig();
			// Set right after the request and before any reply, so a failed read is not retried by
			// the next instance.
			connectionManager.deviceProperties.put("INITIALIZED", true);
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, 1500);
		}
	}

	/**
	 * Tests only that the key exists, so any stored value, even false, counts as initialized.
	 */
	private boolean isInitialized() {
		connectionManager = (ConnectionManager) getActivity().getApplication();
		return connectionManager.deviceProperties.get("INITIALIZED") != null;
	}



	/**
	 * Commas become points, so "3,25" reads as 3.25; this matches the comma decimals that locale
	 * formatting can produce in loadFromConnection. Empty or unparseable text yields 0, which the
	 * clamps then treat as a real entry.
	 */
	private float readFloat(EditText editText) {
		float value = 0;
		try {
			value = Float.valueOf(editText.getText().toString().replace(',', '.'));
		} catch (NumberFormatException ignored) {
		}
		return value;
	}


	/**
	 * Copies every map value into the fields, rebinds the widget fields to rootView and rewrites
	 * all texts and switches. rootView must be non-null, and each index read must fall inside its
	 * string array.
	 */
	public void loadFromConnection(View rootView) {



		inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		filterLevel = (Byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
		reservedInt1 = 0;
		reservedInt2 = 0;
		setpoint = (Float) connectionManager.deviceProperties.get("SETPOINT");
		deadband = (Float) connectionManager.deviceProperties.get("DEADBAND");
		tagName = (String) connectionManager.deviceProperties.get("TAGNAME");
		scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
		scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
		scaleOutLow  = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
		// Only the displayed and field value is raised to 0, for example -0.5 becomes 0; the map
		// keeps the negative value until the next save.
		if (scaleOutLow<0){
			scaleOutLow= 0;
		}
		scaleOutHigh  = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
		outputType  = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE_UBTA");
		breakDirection = (Short) connectionManager.deviceProperties.get("BREAK_DIRECTION");


		Resources resources = getResources();

		options = resources.getStringArray(R.array.Input_Type_uB47);
		TextView inputTypeTextView = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
		// The byte is used directly as an array index, so a stored INPUT_TYPE outside the list's
		// length throws ArrayIndexOutOfBoundsException.
		inputTypeTextView.setText(options[inputType]);

		options = resources.getStringArray(R.array.Output_Type_UBTA);
		TextView outputTypeTextView = (TextView) rootView.findViewById(R.id.Output_Range_TextView);
		outputTypeTextView.setText(options[outputType]);

		options = resources.getStringArray(R.array.Output_Break_uB37);
		TextView breakDirectionTextView = (TextView) rootView.findViewById(R.id.Output_Break_TextView);
		breakDirectionTextView.setText(options[breakDirection]);


		// Entry 0 labels the input boxes and entry 1 labels the output boxes.
		options = resources.getStringArray(R.array.Poll_Units_uB30);
		TextView UnitLabelIn = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
		UnitLabelIn.setText(options[0]);
		UnitLabelIn = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
		UnitLabelIn.setText(options[1]);
		UnitLabelIn = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
		UnitLabelIn.setText(options[0]);
		UnitLabelIn = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
		UnitLabelIn.setText(options[1]);

		UnitLabelIn = (TextView) rootView.findViewById(R.id.Output_Zero_Label);
		UnitLabelIn.setText(" V");
		UnitLabelIn = (TextView) rootView.findViewById(R.id.Output_Full_Label);
		UnitLabelIn.setText( " V");







		// Uses the device locale, so the separator may be a comma, as in "1,500"; readFloat
		// converts it back on the next save.
		String inputRangeLo = String.format(Locale.getDefault(), "%.3f", scaleLow);
		inputLoRangeEdit = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
		inputLoRangeEdit.setText("" + inputRangeLo);

		String inputRangeHi = String.format(Locale.getDefault(), "%.3f", scaleHigh);
		inputHiRangeEdit = (EditText) rootView.findViewById(R.id.Input_Full_Label);
		inputHiRangeEdit.setText("" + inputRangeHi);

		String outputTypeLo = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
		outputLoTypeEdit = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
		outputLoTypeEdit.setText("" + outputTypeLo);

		String outputTypeHi = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
		outputHiTypeEdit = (EditText) rootView.findViewById(R.id.Output_Full_Label);
		outputHiTypeEdit.setText("" + outputTypeHi);

		// Loop current fields show the output values times four
		String loopLo = String.format(Locale.getDefault(), "%.3f", scaleOutLow*4);
		loLoopCurrentEdit = (EditText) rootView.findViewById(R.id.Output_Zero_Current);
		loLoopCurrentEdit.setText("" + loopLo);

		// Output 1.0 and 5.0 show as 4.000 and 20.000 in the current boxes.
		String loopHi = String.format(Locale.getDefault(), "%.3f", scaleOutHigh*4);
		hiLoopCurrentEdit = (EditText) rootView.findViewById(R.id.Output_Full_Current);
		hiLoopCurrentEdit.setText("" + loopHi);






		tagNameEdit = (EditText) rootView.findViewById(R.id.TagName_EditBox);
		tagNameEdit.setText("" + tagName);



		// If this changes the switch's state, the carrier listener runs and calls
		// loadFromConnection again.
		carrierAttached = (Boolean) connectionManager.deviceProperties.get("CARRIER_ATTACHED");
		Switch carrierAttachedSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);
		carrierAttachedSwitch.setChecked(carrierAttached);




		alarm1Type =(Byte) connectionManager.deviceProperties.get("TA1_TYPE");
		alarm1Reverse = (Byte) connectionManager.deviceProperties.get("TA1_REVERSE");
		ta1SetpointLo = (Float) connectionManager.deviceProperties.get("TA1_SETPOINT_LO");
		ta1SetpointHi = (Float) connectionManager.deviceProperties.get("TA1_SETPOINT_HI");
		ta1DeadbandLo = (Float) connectionManager.deviceProperties.get("TA1_DEADBAND_LO");
		ta1DeadbandHi = (Float) connectionManager.deviceProperties.get("TA1_DEADBAND_HI");
		alarm2Type = (Byte) connectionManager.deviceProperties.get("TA2_TYPE");
		alarm2Reverse = (Byte) connectionManager.deviceProperties.get("TA2_REVERSE");
		ta2SetpointLo =(Float) connectionManager.deviceProperties.get("TA2_SETPOINT_LO");
		ta2SetpointHi =(Float) connectionManager.deviceProperties.get("TA2_SETPOINT_HI");
		ta2DeadbandLo =(Float) connectionManager.deviceProperties.get("TA2_DEADBAND_LO");
		ta2DeadbandHi = (Float) connectionManager.deviceProperties.get("TA2_DEADBAND_HI");

		options = resources.getStringArray(R.array.Alarm_Carrier_Type);

		// Alarm types are stored one higher than their list position; 0 means none selected
		int alarm1Index = alarm1Type;
		alarm1Index= alarm1Index - 1;

		TextView alarm1TypeTextView = (TextView) rootView.findViewById(R.id.Alarm1_Enable_TextView);
		// TA1_TYPE 0 gives -1 and shows "Select"; TA1_TYPE 2 shows options[1].
		if (alarm1Index < 0) {
			alarm1TypeTextView.setText("Select");
		} else {
			alarm1TypeTextView.setText(options[alarm1Index]);
		}

		int alarm2Index = alarm2Type -1;

		TextView alarm2TypeTextView = (TextView) rootView.findViewById(R.id.Alarm2_Enable_TextView);
		if (alarm2Index < 0) {
			alarm2TypeTextView.setText("Select");
		} else {
			alarm2TypeTextView.setText(options[alarm2Index]);
		}

		Switch alarmBreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
		// Only the value 1 checks the switch; any other stored value shows it off.
		if (alarm1Reverse == 1) {

			alarmBreakSwitch.setChecked(true);
		} else {

			alarmBreakSwitch.setChecked(false);
		}

		alarmBreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);
		if (alarm2Reverse == 1) {

			alarmBreakSwitch.setChecked(true);
		} else {

			alarmBreakSwitch.setChecked(false);
		}

		options = resources.getStringArray(R.array.Poll_Units_uB30);
		TextView setpoint1UnitLabel = (TextView) rootView.findViewById(R.id.Setpoint1_Unit_Label);
		setpoint1UnitLabel.setText(options[0]);
		setpoint1UnitLabel = (TextView) rootView.findViewById(R.id.Deadband1_Unit_Label);
		setpoint1UnitLabel.setText(options[0]);
		setpoint1UnitLabel = (TextView) rootView.findViewById(R.id.Setpoint2_Unit_Label);
		setpoint1UnitLabel.setText(options[0]);
		setpoint1UnitLabel = (TextView) rootView.findViewById(R.id.Deadband2_Unit_Label);
		setpoint1UnitLabel.setText(options[0]);


		// Rebinding here lets setAlarmFieldsEnabled act on the widgets of the view being filled.
		alarm1LoSetpointEdit = (EditText) rootView.findViewById(R.id.Setpoint1Lo_EditBox);
		alarm1HiSetpointEdit = (EditText) rootView.findViewById(R.id.Setpoint1Hi_EditBox);
		alarm1LoDeadbandEdit = (EditText) rootView.findViewById(R.id.Deadband1Lo_EditBox);
		alarm1HiDeadbandEdit = (EditText) rootView.findViewById(R.id.Deadband1Hi_EditBox);
		alarm2LoSetpointEdit = (EditText) rootView.findViewById(R.id.Setpoint2Lo_EditBox);
		alarm2HiSetpointEdit = (EditText) rootView.findViewById(R.id.Setpoint2Hi_EditBox);
		alarm2LoDeadbandEdit = (EditText) rootView.findViewById(R.id.Deadband2Lo_EditBox);
		alarm2HiDeadbandEdit = (EditText) rootView.findViewById(R.id.Deadband2Hi_EditBox);
		alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
		alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);


		String value = String.format(Locale.getDefault(), "%.3f", ta1SetpointLo);
		alarm1LoSetpointEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta1SetpointHi);
		alarm1HiSetpointEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta1DeadbandLo);
		alarm1LoDeadbandEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta1DeadbandHi);
		alarm1HiDeadbandEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta2SetpointLo);
		alarm2LoSetpointEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta2SetpointHi);
		alarm2HiSetpointEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta2DeadbandLo);
		alarm2LoDeadbandEdit.setText(value);

		value = String.format(Locale.getDefault(), "%.3f", ta2DeadbandHi);
		alarm2HiDeadbandEdit.setText(value);

		carrierAttachedSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);

		// A stored type of 0 matches no case, so the boxes keep their current enabled state.
		setAlarmFieldsEnabled(alarm1Type, 1);
		setAlarmFieldsEnabled(alarm2Type, 2);
		// The switch already holds this state from the earlier setChecked, so the listener does
		// not fire again.
		carrierAttachedSwitch.setChecked(carrierAttached);

		// When the area is enabled, setAlarmFieldsEnabled is applied again after the whole tree is
		// switched on, so boxes that the alarm type disables are turned off again.
		setAlarmAreaState(carrierAttached, rootView);



	}

	/**
	 * Type 1 enables only the high boxes and type 2 only the low boxes; type 3 enables both, and
	 * type 4 disables all of them plus the break switch. Disabled widgets are drawn at alpha 0.5.
	 * Any other value changes nothing, and the widget fields must already be bound.
	 */
	private void setAlarmFieldsEnabled(int alarmType, int alarmNumber) {
		if (alarmNumber == 1) {
			switch (alarmType) {
				case 1:
					alarm1LoSetpointEdit.setEnabled(false);
					alarm1LoDeadbandEdit.setEnabled(false);
					alarm1HiSetpointEdit.setEnabled(true);
					alarm1HiDeadbandEdit.setEnabled(true);
					alarm1BreakSwitch.setEnabled(true);
					alarm1LoSetpointEdit.setAlpha(0.5f);
					alarm1LoDeadbandEdit.setAlpha(0.5f);
					alarm1HiSetpointEdit.setAlpha(1f);
					alarm1HiDeadbandEdit.setAlpha(1f);
					alarm1BreakSwitch.setAlpha(1f);
					break;
				case 2:
					alarm1LoSetpointEdit.setEnabled(true);
					alarm1LoDeadbandEdit.setEnabled(true);
					alarm1HiSetpointEdit.setEnabled(false);
					alarm1HiDeadbandEdit.setEnabled(false);
					alarm1BreakSwitch.setEnabled(true);
					alarm1LoSetpointEdit.setAlpha(1f);
					alarm1LoDeadbandEdit.setAlpha(1f);
					alarm1HiSetpointEdit.setAlpha(0.5f);
					alarm1HiDeadbandEdit.setAlpha(0.5f);
					alarm1BreakSwitch.setAlpha(1f);
					break;
				case 3:
					alarm1LoSetpointEdit.setEnabled(true);
					alarm1LoDeadbandEdit.setEnabled(true);
					alarm1HiSetpointEdit.setEnabled(true);
					alarm1HiDeadbandEdit.setEnabled(true);
					alarm1BreakSwitch.setEnabled(true);
					alarm1LoSetpointEdit.setAlpha(1f);
					alarm1LoDeadbandEdit.setAlpha(1f);
					alarm1HiSetpointEdit.setAlpha(1f);
					alarm1HiDeadbandEdit.setAlpha(1f);
					alarm1BreakSwitch.setAlpha(1f);
					break;
				case 4:
					alarm1LoSetpointEdit.setEnabled(false);
					alarm1LoDeadbandEdit.setEnabled(false);
					alarm1HiSetpointEdit.setEnabled(false);
					alarm1HiDeadbandEdit.setEnabled(false);
					alarm1BreakSwitch.setEnabled(false);
					alarm1LoSetpointEdit.setAlpha(0.5f);
					alarm1LoDeadbandEdit.setAlpha(0.5f);
					alarm1HiSetpointEdit.setAlpha(0.5f);
					alarm1HiDeadbandEdit.setAlpha(0.5f);
					alarm1BreakSwitch.setAlpha(0.5f);
					break;
			}
		} else if (alarmNumber == 2) {
			switch (alarmType) {
				case 1:
					alarm2LoSetpointEdit.setEnabled(false);
					alarm2LoDeadbandEdit.setEnabled(false);
					alarm2HiSetpointEdit.setEnabled(true);
					alarm2HiDeadbandEdit.setEnabled(true);
					alarm2BreakSwitch.setEnabled(true);
					alarm2LoSetpointEdit.setAlpha(0.5f);
					alarm2LoDeadbandEdit.setAlpha(0.5f);
					alarm2HiSetpointEdit.setAlpha(1f);
					alarm2HiDeadbandEdit.setAlpha(1f);
					alarm2BreakSwitch.setAlpha(1f);
					break;
				case 2:
					alarm2LoSetpointEdit.setEnabled(true);
					alarm2LoDeadbandEdit.setEnabled(true);
					alarm2HiSetpointEdit.setEnabled(false);
					alarm2HiDeadbandEdit.setEnabled(false);
					alarm2BreakSwitch.setEnabled(true);
					alarm2LoSetpointEdit.setAlpha(1f);
					alarm2LoDeadbandEdit.setAlpha(1f);
					alarm2HiSetpointEdit.setAlpha(0.5f);
					alarm2HiDeadbandEdit.setAlpha(0.5f);
					alarm2BreakSwitch.setAlpha(1f);
					break;
				case 3:
					alarm2LoSetpointEdit.setEnabled(true);
					alarm2LoDeadbandEdit.setEnabled(true);
					alarm2HiSetpointEdit.setEnabled(true);
					alarm2HiDeadbandEdit.setEnabled(true);
					alarm2BreakSwitch.setEnabled(true);
					alarm2LoSetpointEdit.setAlpha(1f);
					alarm2LoDeadbandEdit.setAlpha(1f);
					alarm2HiSetpointEdit.setAlpha(1f);
					alarm2HiDeadbandEdit.setAlpha(1f);
					alarm2BreakSwitch.setAlpha(1f);
					break;
				case 4:
					alarm2LoSetpointEdit.setEnabled(false);
					alarm2LoDeadbandEdit.setEnabled(false);
					alarm2HiSetpointEdit.setEnabled(false);
					alarm2HiDeadbandEdit.setEnabled(false);
					alarm2BreakSwitch.setEnabled(false);
					alarm2LoSetpointEdit.setAlpha(0.5f);
					alarm2LoDeadbandEdit.setAlpha(0.5f);
					alarm2HiSetpointEdit.setAlpha(0.5f);
					alarm2HiDeadbandEdit.setAlpha(0.5f);
					alarm2BreakSwitch.setAlpha(0.5f);
					break;
			}
		}
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Hides the soft keyboard through the fragment view's window token; the view exists here
		// because onCreateView always returns one.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// clearFocusSilently calls getView().findViewById, so it runs only once the fragment is
		// resumed and its view exists.
		if (isResumed()) {
			if (!isVisibleToUser) {
				// Losing visibility clears focus, which runs the focused box's listener and saves
				// pending edits into the map.
				clearFocusSilently(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		// With no device name, the fragment leaves through the parent activity, and neither the
		// receiver nor the reload runs.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {

			NavUtils.navigateUpFromSameTask(getActivity());

		} else {
			getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
			receiverRegistered = true;
			// updating stays true only while the map is read back into the widgets.
			updating = true;
			View rootView = getView();
			loadFromConnection(rootView);

			// Runs after the reload so the clamps use the types just read from the map; this
			// replaces the focus listeners attached in onCreateView.
			applyRangeLimits(rootView);
			updating = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		// Unregistering only what onResume registered avoids IllegalArgumentException for a
		// receiver that is not registered.
		if (receiverRegistered) {
			getActivity().unregisterReceiver(statusReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Reads every scale box, the tag box and all alarm boxes, and writes them to the map as Float
	 * or String. Every focus-loss listener calls this, so leaving one box saves all of them, and
	 * unparseable boxes are stored as 0.
	 */
	private void savePendingEdits() {
		inputLoRangeEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputHiRangeEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputLoTypeEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputHiTypeEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
		loLoopCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
		hiLoopCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
		tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

		// Only the voltage boxes are saved; the current boxes reach the map through the voltage
		// boxes that the listeners recompute from them.
		scaleLow = readFloat(inputLoRangeEdit);
		scaleHigh = readFloat(inputHiRangeEdit);
		scaleOutLow = readFloat(outputLoTypeEdit);
		scaleOutHigh = readFloat(outputHiTypeEdit);
		tagName = tagNameEdit.getText().toString();
		connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
		connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
		connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
		connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
		connectionManager.deviceProperties.put("TAGNAME", tagName);

		alarm1LoSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
		alarm1HiSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
		alarm1LoDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
		alarm1HiDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
		alarm2LoSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
		alarm2HiSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
		alarm2LoDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
		alarm2HiDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

		ta1SetpointLo = readFloat(alarm1LoSetpointEdit);
		ta1SetpointHi = readFloat(alarm1HiSetpointEdit);
		ta1DeadbandLo = readFloat(alarm1LoDeadbandEdit);
		ta1DeadbandHi = readFloat(alarm1HiDeadbandEdit);
		ta2SetpointLo = readFloat(alarm2LoSetpointEdit);
		ta2SetpointHi = readFloat(alarm2HiSetpointEdit);
		ta2DeadbandLo = readFloat(alarm2LoDeadbandEdit);
		ta2DeadbandHi = readFloat(alarm2HiDeadbandEdit);

		connectionManager.deviceProperties.put("TA1_SETPOINT_LO", ta1SetpointLo);
		connectionManager.deviceProperties.put("TA1_SETPOINT_HI", ta1SetpointHi);
		connectionManager.deviceProperties.put("TA1_DEADBAND_LO", ta1DeadbandLo);
		connectionManager.deviceProperties.put("TA1_DEADBAND_HI", ta1DeadbandHi);
		connectionManager.deviceProperties.put("TA2_SETPOINT_LO", ta2SetpointLo);
		connectionManager.deviceProperties.put("TA2_SETPOINT_HI", ta2SetpointHi);
		connectionManager.deviceProperties.put("TA2_DEADBAND_LO", ta2DeadbandLo);
		connectionManager.deviceProperties.put("TA2_DEADBAND_HI", ta2DeadbandHi);

	}

	/**
	 * A view keeps one focus listener, so each call replaces the earlier clamp. When focus leaves,
	 * the listener clamps the text, syncs the voltage and current pair, saves all boxes and
	 * redraws.
	 */
	private void attachRangeClamp(final EditText widget,
                                  final float minValue, final float maxValue) {
		widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					final float value = minValue;
					final float value1 = maxValue;
					float enteredValue = readFloat(widget);
					// Both checks test the value read before any change. With limits -13.1964 to
					// 48.0204, an entry of 60 is replaced by the upper limit as Float.toString
					// text.
					if (enteredValue < minValue) {
						widget.setText(Float.toString(value));
					}
					if (enteredValue > maxValue) {
						widget.setText(Float.toString(value1));
					}
					// Editing a voltage box recomputes both current boxes as four times their
					// voltages: 2.5 becomes "10.0".
					if (widget == outputLoTypeEdit || widget == outputHiTypeEdit) {
						loLoopCurrentEdit.setText(Float.toString(4 * readFloat(outputLoTypeEdit)));
						hiLoopCurrentEdit.setText(Float.toString(4 * readFloat(outputHiTypeEdit)));
					}
					// Editing a current box divides both current values by four: 12 becomes "3.0"
					// in the matching voltage box.
					if (widget == loLoopCurrentEdit || widget == hiLoopCurrentEdit) {
						outputLoTypeEdit.setText(Float.toString(readFloat(loLoopCurrentEdit) / 4));
						outputHiTypeEdit.setText(Float.toString(readFloat(hiLoopCurrentEdit) / 4));
					}
					// The save must come before the redraw, because loadFromConnection rewrites
					// every box from the map; a clamped 48.0204 is shown again as 48.020.
					savePendingEdits();
					if (!updating && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {

					}
					if (!paused) {
						loadFromConnection(getView());
					}
				}
			}
		});
	}

	/**
	 * Works like attachRangeClamp, but clamps only when clamp is true, and still saves and redraws
	 * on focus loss.
	 */
	private void attachRangeClampFlag(final EditText widget,
                                  final float minValue, final float maxValue, final boolean clamp) {
		widget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					final float minValue1 = minValue;
					final float maxValue1 = maxValue;
					float enteredValue = readFloat(widget);
					if(clamp){
						if (enteredValue < minValue1) {
							widget.setText(Float.toString(minValue1));
						}
						if (enteredValue > maxValue1) {
							widget.setText(Float.toString(maxValue1));
						}
					}

					if (widget == outputLoTypeEdit || widget == outputHiTypeEdit) {
						loLoopCurrentEdit.setText(Float.toString(4 * readFloat(outputLoTypeEdit)));
						hiLoopCurrentEdit.setText(Float.toString(4 * readFloat(outputHiTypeEdit)));
					}
					if (widget == loLoopCurrentEdit || widget == hiLoopCurrentEdit) {
						outputLoTypeEdit.setText(Float.toString(readFloat(loLoopCurrentEdit) / 4));
						outputHiTypeEdit.setText(Float.toString(readFloat(hiLoopCurrentEdit) / 4));
					}
					savePendingEdits();
					if (!updating && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {

					}
					if (!paused) {
						loadFromConnection(getView());
					}
				}
			}
		});
	}



	/**
	 * Rebinds every text box to the current view and clears its focus. The box that held focus
	 * fires its focus-loss listener, which saves and redraws. updating holds the argument during
	 * the clears and is false afterwards.
	 */
	private void clearFocusSilently(boolean update) {
		inputLoRangeEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
		inputHiRangeEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
		outputLoTypeEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
		outputHiTypeEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
		loLoopCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
		hiLoopCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
		tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);
		updating = update;
		inputLoRangeEdit.clearFocus();
		inputHiRangeEdit.clearFocus();
		outputLoTypeEdit.clearFocus();
		outputHiTypeEdit.clearFocus();
		loLoopCurrentEdit.clearFocus();
		hiLoopCurrentEdit.clearFocus();
		tagNameEdit.clearFocus();

		alarm1LoSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
		alarm1HiSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
		alarm1LoDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
		alarm1HiDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);

		alarm2LoSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
		alarm2HiSetpointEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
		alarm2LoDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
		alarm2HiDeadbandEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

		alarm1LoSetpointEdit.clearFocus();
		alarm1HiSetpointEdit.clearFocus();
		alarm1LoDeadbandEdit.clearFocus();
		alarm1HiDeadbandEdit.clearFocus();
		alarm2LoSetpointEdit.clearFocus();
		alarm2HiSetpointEdit.clearFocus();
		alarm2LoDeadbandEdit.clearFocus();
		alarm2HiDeadbandEdit.clearFocus();
		updating = false;
	}

	/**
	 * Alpha 0 hides the alarm area but keeps its space in the layout. The enabled state is set on
	 * the container and all of its children.
	 */
	private void setAlarmAreaState(boolean enable,View rootView) {
		// Enables or disables the container and every descendant in one pass.
		setViewTreeEnabled(rootView.findViewById(R.id.Alarm_Area), enable);
		// Enabling the whole tree would also switch on the boxes that the alarm types disable, so
		// the per-alarm state is applied again afterwards.
		if (enable) {
			setAlarmFieldsEnabled(alarm1Type, 1);
			setAlarmFieldsEnabled(alarm2Type, 2);
		}
		float alpha = (enable ? 1f : 0f);
		rootView.findViewById(R.id.Alarm_Area).setAlpha(alpha);
	}

	/**
	 * Depth-first recursion over child views; a plain view only has its own enabled state set.
	 */
	private void setViewTreeEnabled(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				setViewTreeEnabled(((ViewGroup) view).getChildAt(index), enable);
			}
		}
	}

	/**
	 * Commits edits by clearing focus on every touch event. Down highlights the view, and cancel
	 * or up restores the plain color. The method returns true only for an up inside the view's
	 * bounds.
	 */
	private boolean handleTouchHighlight(View v, MotionEvent event) {
		clearFocusSilently(true);
		int actionType = event.getActionMasked();
		boolean didTouch = false;
		// The bounds are in the parent's coordinates, while event x and y are relative to the
		// view, so the view's left and top are added. With left 100 and width 200, a release at x
		// 150 tests 250, which is inside 100 to 300.
		Rect area = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		int highlightColor = 0xFF33CCFF;
		int clearColor = 0xFFFFFFFF;
		switch (actionType) {
			case MotionEvent.ACTION_DOWN: // Press
			case MotionEvent.ACTION_POINTER_DOWN: // 2nd press
				v.setBackgroundColor(highlightColor);
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(clearColor);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				v.setBackgroundColor(clearColor);
				if (area.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
					didTouch = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving outside removes the highlight, and moving back in does not restore it.
				if (!area.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
					v.setBackgroundColor(clearColor);
				}
				break;
		}
		return didTouch;
	}


	/**
	 * Derives the limits from inputType and outputType and attaches a focus clamp to every numeric
	 * box. It must run again whenever either type changes, because the limits are fixed into each
	 * listener.
	 */
	private void applyRangeLimits(View rootView) {
		 float inputMax = 0.0f;
		float inputMin = 0.0f;
		switch (inputType) {
			case 0:
				inputMin = -8.095f;
				inputMax = 42.919f;
				break;

			case 1:
				inputMin = -5.891f;
				inputMax = 54.886f;

				break;
			case 2:
				inputMin = -6.232f;
				inputMax =20.872f;

				break;
			case 3:
				inputMin = -0.226f;
				inputMax = 21.101f;

				break;
			case 4:
				inputMin = -0.236f;
				inputMax = 18.693f;


				break;
			case 5:
				inputMin = -8.825f;
				inputMax = 76.373f;

				break;

		}


		// Allowed entries extend 10% beyond the nominal range
		float inputMinLimit = inputMin - (0.10f * (inputMax - inputMin));

		// For input type 0, the span is 51.014 and 10% of it is 5.1014, so entries are limited to
		// -13.1964 through 48.0204. A type outside 0 to 5 leaves all limits at 0.
		float inputMaxLimit = inputMax + (0.10f * (inputMax - inputMin));
		// Deadbands run from 0 to the span plus 10%; for type 0 that is 56.1154.
		float inputMaxDeadBand = inputMax - inputMin + (0.10f * (inputMax - inputMin));
		attachRangeClamp((EditText) rootView.findViewById(R.id.Input_Zero_Label),inputMinLimit,inputMaxLimit);

		attachRangeClamp((EditText) rootView.findViewById(R.id.Input_Full_Label),inputMinLimit,inputMaxLimit);

		attachRangeClamp((EditText) rootView.findViewById(R.id.Setpoint1Lo_EditBox),inputMinLimit,inputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Setpoint1Hi_EditBox),inputMinLimit,inputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Deadband1Lo_EditBox),0,inputMaxDeadBand);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Deadband1Hi_EditBox),0,inputMaxDeadBand);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Setpoint2Lo_EditBox),inputMinLimit,inputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Setpoint2Hi_EditBox),inputMinLimit,inputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Deadband2Lo_EditBox),0,inputMaxDeadBand);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Deadband2Hi_EditBox),0,inputMaxDeadBand);


		// Unknown output types keep the input limits
		float outputMax = inputMaxLimit;
		float outputMin = inputMinLimit;
		switch (outputType) {
			case 0:
				outputMin = 0.0f;
				outputMax = 5.00f;
				break;

			case 1:
				outputMin = 0.0f;
				outputMax = 5.00f;

				break;
			case 2:
				outputMin = 1.0f;
				outputMax =5.0f;

				break;

		}

		// Output types 0 and 1 floor at 0 and cap at 5.5. Type 2 extends both ends: 0.6 to 5.4.
		// Any other type uses the input limits unchanged.
		float outputMinLimit = outputMin;
		float outputMaxLimit = outputMax;
		switch (outputType) {
			case 0:
				outputMinLimit =0.0f;
				outputMaxLimit = outputMax + (0.10f * (outputMax - outputMin));
				break;

			case 1:
				outputMinLimit =0.0f;
				outputMaxLimit = outputMax + (0.10f * (outputMax - outputMin));

				break;
			case 2:
				outputMinLimit = outputMin - (0.10f * (outputMax - outputMin));
				outputMaxLimit = outputMax + (0.10f * (outputMax - outputMin));

				break;

		}

		attachRangeClamp((EditText) rootView.findViewById(R.id.Output_Zero_Label),outputMinLimit,outputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Output_Full_Label),outputMinLimit,outputMaxLimit);
		// Current boxes take four times the voltage floor as their low bound and four times the
		// voltage ceiling as their high bound; for type 2 that is 2.4 to 21.6.
		attachRangeClamp((EditText) rootView.findViewById(R.id.Output_Zero_Current),4*outputMinLimit,4*outputMaxLimit);
		attachRangeClamp((EditText) rootView.findViewById(R.id.Output_Full_Current),4*outputMinLimit,4*outputMaxLimit);



		// The tag box gets a listener without clamping, so typing a name is still saved and
		// redrawn when focus leaves.
		attachRangeClampFlag((EditText)rootView.findViewById(R.id.TagName_EditBox),0,0,false);
	}

	/**
	 * Handles device replies while registered. Type 0 answers a read and type 1 answers a write,
	 * and a value of 1 means success. Any other type cancels the timeout but reports nothing.
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
				// The reply bytes come from the VALUE extra and are parsed by the shared protocol
				// before the timeout is cancelled.
				final ConfigResponse response = AccessoryFragment.protocol.parseConfig(intent.getByteArrayExtra("VALUE"));
				handler.removeCallbacks(timeoutRunnable);
				switch (response.getType()) {
					case 0:
						if (response.getValue() == 1)
						{
							broadcastStatus(getResources().getString(R.string.Read_Success));
							// A successful read redraws from the map and then reattaches the
							// clamps for the types just loaded.
							AccessoryFragment.this.loadFromConnection(AccessoryFragment.this.getView());
							applyRangeLimits(getView());
						} else {
							broadcastStatus(getResources().getString(R.string.Read_Fail));
						}
						break;
					case 1:


						if (response.getValue() == 1)
						{
							broadcastStatus(getResources().getString(R.string.Config_Success));


						} else {
							broadcastStatus(getResources().getString(R.string.Config_Fail));
						}
						break;

				}
			}
		}
	};

	/**
	 * Sends the text in the STATUS extra of a com.galtatec.intent.STATUS broadcast.
	 */
	private void broadcastStatus(String data) {
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", data);
		// Needs an attached fragment, since getActivity() supplies the context for sendBroadcast.
		getActivity().sendBroadcast(intent);
	}


}

/*
 * Edits a device's scaling setup: input and output type, input zero and full values, output zero
 * and full values, and a tag name, all kept in the deviceProperties map of the application's
 * ConnectionManager. onCreate asks the static codec for defaults and a configuration once;
 * onResume registers a receiver for data-update broadcasts. Each response parsed by the codec
 * cancels a 1.5 second timeout, then either refreshes the views or sends a status broadcast. When
 * a field loses focus, its value is clamped to a range, written back to the map by storeValues,
 * and redrawn by populateViews. The two type pickers start ActivityCustomList for a result and
 * reset the matching scale defaults.
 */
package com.galtatec.agility3;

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
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.calibration8.BleResponse;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Ub39ConfigFragment extends Fragment
{
	/***************************** Variables ********************************/

	public static final BleConfigCodec protocol = new BleConfigCodec();
	/**
	 * Taken from the Application object in onCreate and again in isInitialized; every read and
	 * write of device state goes through its deviceProperties map.
	 */
	private ConnectionManager connection;

	/**
	 * These flags are static, so every instance shares them. paused is set in onPause() and cleared in
	 * onResume(). clearingFocus is true only while focus is cleared or the views are rebuilt.
	 */
	private static boolean paused = false;
	private static boolean clearingFocus = false;
	/**
	 * Runs timeoutRunnable on the thread that created the fragment; each request re-arms it and
	 * each received response cancels it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tracks registration so onPause unregisters dataReceiver only after onResume registered it;
	 * unregistering a receiver that is not registered throws.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Local copies of map values; populateViews overwrites them from deviceProperties, so they
	 * match the map only after it runs.
	 */
	private byte inputType = 0;
	private float scaleLow = 0;
	private float scaleHigh = 0;
	private float scaleOutLow = 0;
	private float scaleOutHigh = 0;
	private String tagName = "";
	private byte outputType = 0;
	/**
	 * Scratch array that populateViews reuses for each string array it loads.
	 */
	private String[] labels;

	/**
	 * Reassigned from the current view by findViewById in storeValues, clearFieldFocus and
	 * populateViews.
	 */
	private EditText inputZeroEdit, inputFullEdit, outputZeroEdit,
			outputFullEdit, tagNameEdit;

	/************************ Helper Methods **********************************/

	// Saves editable values to the application instance.
	private void storeValues()
	{
		inputZeroEdit = (EditText) getView().findViewById(
				R.id.Input_Zero_Label);
		inputFullEdit = (EditText) getView().findViewById(
				R.id.Input_Full_Label);
		outputZeroEdit = (EditText) getView().findViewById(
				R.id.Output_Zero_Label);
		outputFullEdit = (EditText) getView().findViewById(
				R.id.Output_Full_Label);
		tagNameEdit = (EditText) getView().findViewById(
				R.id.TagName_EditBox);

		// Malformed text is stored as 0, because readFloat swallows the parse error.
		scaleLow = readFloat(inputZeroEdit);
		scaleHigh = readFloat(inputFullEdit);
		scaleOutLow = readFloat(outputZeroEdit);
		scaleOutHigh = readFloat(outputFullEdit);
		tagName = tagNameEdit.getText().toString();

		// Written under the same keys populateViews reads, so the next redraw shows the clamped
		// values.
		connection.deviceProperties.put("SCALE_LOW", scaleLow);
		connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
		connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
		connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
		connection.deviceProperties.put("TAGNAME", tagName);
	}

	// Verifies a previous connection exists.
	private boolean isInitialized()
	{
		// Refreshes connection as a side effect; only the presence of the INITIALIZED key matters,
		// its value is never read.
		connection = (ConnectionManager) getActivity().getApplication();
		if (connection.deviceProperties.get("INITIALIZED") != null)
			return true;

		return false;
	}

	// Reads a float value from an EditText and returns zero if malformed.
	private float readFloat(EditText inputBox)
	{
		// Stays 0 when parsing fails, so empty text or letters read as 0; Float.valueOf also
		// accepts forms such as "1e2", which gives 100.0.
		float value = 0;

		try
		{
			value = Float.valueOf(inputBox.getText().toString());
		}

		catch (NumberFormatException e)
		{

		}

		return value;
	}

	// Simple filter to restrict the numeric range of an EditText.
	private void setRangeValidator(final EditText inputBox, final float min, final float max)
	{

		// Replaces any earlier focus listener on the box, so each call to setupRangeValidators
		// simply rebinds the limits.
		inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// Example: with limits -6 and 6, typing 7.5 sets the text to "6.0"; both tests
					// compare the value read before the change, so at most one branch fires.
					float value = readFloat(inputBox);
					if (value < min)
					{
						inputBox.setText(Float.toString(min));
					}
					if (value > max)
					{
						inputBox.setText(Float.toString(max));
					}

					// Runs after clamping, so the clamped text rather than the typed one reaches
					// deviceProperties.
					storeValues();
					

					if (!clearingFocus&&(connection.deviceProperties.get("DEVICE_NAME") != null))
					{
					}

					// Skipped while paused; otherwise the redraw reformats the field, turning
					// "6.0" into "6.000".
					if (!paused)
						populateViews(getView());
				}
			}
		});
	}


	// Restricts the numeric range of an EditText when enabled.
	private void setOptionalRangeValidator(final EditText inputBox, final float min, final float max, final boolean enable)
	{

		// Same flow as setRangeValidator, but clamping happens only when enable is true; the tag
		// box uses enable false, so its text is stored unchanged and the parsed number is unused.
		inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					float value = readFloat(inputBox);
					if (enable) {
						if (value < min) {
							inputBox.setText(Float.toString(min));
						}
						if (value > max) {
							inputBox.setText(Float.toString(max));
						}
					}

					storeValues();

					if (!clearingFocus&&(connection.deviceProperties.get("DEVICE_NAME") != null))
					{
					}

					if (!paused)
						populateViews(getView());
				}
			}
		});
	}

	// This clears focus from all editable fields.
	private void clearFieldFocus(boolean value)
	{
		inputZeroEdit = (EditText) getView().findViewById(
				R.id.Input_Zero_Label);
		inputFullEdit = (EditText) getView().findViewById(
				R.id.Input_Full_Label);
		outputZeroEdit = (EditText) getView().findViewById(
				R.id.Output_Zero_Label);
		outputFullEdit = (EditText) getView().findViewById(
				R.id.Output_Full_Label);
		tagNameEdit = (EditText) getView().findViewById(
				R.id.TagName_EditBox);

		// The flag is up while clearFocus fires listeners synchronously, so they can see it;
		// afterwards it drops to false whatever value was passed.
		clearingFocus = value;

		// Clearing focus on the focused box fires its focus listener, which clamps, stores and
		// redraws.
		inputZeroEdit.clearFocus();
		inputFullEdit.clearFocus();
		outputZeroEdit.clearFocus();
		outputFullEdit.clearFocus();
		tagNameEdit.clearFocus();

		clearingFocus = false;
	}

	/******************** Activity Lifecycle Callbacks ************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Must be set before onCreateView, which reads deviceProperties through it.
		connection = (ConnectionManager) getActivity().getApplication();

		// The defaults are read and the configuration requested only once, for the first instance that
		// finds no INITIALIZED flag.
		if (!isInitialized())
		{
			protocol.readConfigDefaults(); // read config defaults
			protocol.requestConfig(); // request config

			connection.deviceProperties.put("INITIALIZED", true);

			// Removing before posting keeps at most one timeout pending.
			handler.removeCallbacks(timeoutRunnable);
			// If no response arrives within 1500 ms, timeoutRunnable broadcasts the error status.
			handler.postDelayed(timeoutRunnable, 1500L);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_ub39_config, container,
				false);

		// populate and initialize input range validators
		if (connection.deviceProperties.get("DEVICE_NAME") != null)
			populateViews(view);
		// Limits come from the inputType and outputType fields, which stay 0 here unless
		// populateViews just loaded them.
		setupRangeValidators(view);

		// Input Type button setup and callback.
		View inputTypeButton = view
				.findViewById(R.id.Input_Type_Button);
		// A touch listener is used so highlightOnTouch can draw the pressed colour; returning true
		// consumes every event of the gesture.
		inputTypeButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean tapped = highlightOnTouch(v, event);

				if (tapped)
				{
					v.performClick();

					Intent customListIntent = new Intent(ActivityMain.getAppContext(),
							ActivityCustomList.class);

					customListIntent.putExtra("StringListId",
							R.array.Input_Type_uB39);
					// The current type is passed so the list can mark it; request code 0 sends the
					// result to the input-type branch of onActivityResult.
					customListIntent.putExtra("SelectedItem", (int) inputType);
					customListIntent
							.putExtra("Header", "Input Type Options");

					startActivityForResult(customListIntent, 0);
					getActivity().overridePendingTransition(
							R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		// Read configuration button setup and callback.
		View readButton = view.findViewById(R.id.Read_Config);
		readButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reading re-arms the same 1.5 second timeout as onCreate.
				protocol.requestConfig();

				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable,
						1500L);
			}
		});

		// Write configuration button setup and callback.
		View writeButton = view.findViewById(R.id.Write_Config);
		writeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing focus first runs the edited box's listener, so deviceProperties holds
				// that value before writeConfig runs.
				clearFieldFocus(true);
				protocol.writeConfig();

				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable,
						1500L);
			}
		});

		// Output Range button setup and callback.
		View outputRangeButton = view
				.findViewById(R.id.Output_Range_Button);
		outputRangeButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean tapped = highlightOnTouch(v, event);

				if (tapped)
				{
					v.performClick();

					Intent customListIntent = new Intent(ActivityMain.getAppContext(),
							ActivityCustomList.class);

					customListIntent
							.putExtra("StringListId", R.array.Output_Type_uB39);
					customListIntent.putExtra("SelectedItem", (int) outputType);
					customListIntent
							.putExtra("Header", "Output Type Options");

					// Request code 2 sends the result to the output-type branch of
					// onActivityResult.
					startActivityForResult(customListIntent, 2);
					getActivity().overridePendingTransition(
							R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		return view;
	}

	@Override
	/*
	 * This callback occurs when returning from an activity launched for a
	 * result. The only activity launched is the ActivityCustomList which is a
	 * custom ListView menu.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as backing out of the list, changes nothing.
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 0)
			{
				// Falls back to 0 when the extra is missing.
				inputType = (byte) data.getIntExtra("ReturnSelected", 0);
				connection.deviceProperties.put("INPUT_TYPE", inputType);

				// reinitialize ranges on the input boxes based on new input
				// type
				setupRangeValidators(getView());

				// A new type resets the input scale to that type's full range, e.g. type 1 gives 0
				// to 5; other values keep the previous scale.
				switch (inputType)
				{
				case 0:
				{
					scaleLow = -5;
					scaleHigh = 5;
					break;
				}

				case 1:
				{
					scaleLow = 0.0f;
					scaleHigh = 5;
					break;
				}
				}

				connection.deviceProperties.put("SCALE_LOW", scaleLow);
				connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
			}

			if (requestCode == 2)
			{
				outputType = (byte) data.getIntExtra("ReturnSelected", 0);

				// Type 0 resets the output scale to 0 to 20 and type 1 to 4 to 20; other values
				// keep the previous scale.
				switch (outputType)
				{
				case 0:
				{
					scaleOutLow = (float) 0.0;
					scaleOutHigh = 20;
					break;
				}

				case 1:
				{
					scaleOutLow = (float) 4.0;
					scaleOutHigh = 20;
					break;
				}
				}

				connection.deviceProperties.put("OUTPUT_TYPE", outputType);
				connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
				connection.deviceProperties
						.put("SCALE_OUT_HIGH", scaleOutHigh);
			}

			// Redraws from deviceProperties, which now holds the new type and scales.
			populateViews(getView());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard open on the window when the fragment first appears.
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	@Override
	public void setUserVisibleHint(final boolean visible) {
		super.setUserVisibleHint(visible);
		// Focus is only cleared when isResumed() is true and visibility is being turned off.
		if (isResumed() && !visible)
				clearFieldFocus(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		paused = false;

		// Without a DEVICE_NAME entry the screen navigates up and registers nothing.
		if (connection.deviceProperties.get("DEVICE_NAME") == null)
			NavUtils.navigateUpFromSameTask(getActivity());
		else
		{
			// Registered only while resumed, paired with the unregister in onPause.
			getActivity().registerReceiver(dataReceiver,
					new IntentFilter("com.galtatec.intent.DATAUPDATE"));
			receiverRegistered = true;

			clearingFocus = true;
			// populateViews runs before setupRangeValidators, so the limits follow the types just
			// loaded from the map.
			populateViews(getView());
			setupRangeValidators(getView());
			clearingFocus = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Once paused, focus listeners store values but no longer redraw the views.
		paused = true;
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
	}

	/***************************** Input Validation ****************************************/
	//helper method which checks if any touch parts occur inside the Button
	private boolean highlightOnTouch(View v, MotionEvent event)
	{
		boolean tapped = false;

		// Every touch event, not only a tap, first clears focus from the edit boxes, which commits
		// their values.
		clearFieldFocus(true);

		int eventAction = event.getActionMasked();
		// Bounds are in parent coordinates, so the event's view-relative x and y are offset by
		// left and top before testing; a view at left 100 with width 200 puts x 250 outside.
		Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(),
				v.getBottom());

		switch (eventAction)
		{
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundColor(0xFF33CCFF);
			break;
		// A tap counts only when the finger lifts inside the view.
		case MotionEvent.ACTION_UP:
			v.setBackgroundColor(Color.WHITE);

			if (bounds.contains(v.getLeft() + (int) event.getX(), v.getTop()
					+ (int) event.getY()))
				tapped = true;
			break;
		// Dragging out removes the highlight; dragging back in does not restore it.
		case MotionEvent.ACTION_MOVE:

			if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop()
					+ (int) event.getY()))
				v.setBackgroundColor(Color.WHITE);
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(Color.WHITE);
			break;
		// Events of a second finger mirror the down and up handling.
		case MotionEvent.ACTION_POINTER_DOWN:
			v.setBackgroundColor(0xFF33CCFF);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			v.setBackgroundColor(Color.WHITE);

			if (bounds.contains(v.getLeft() + (int) event.getX(), v.getTop()
					+ (int) event.getY()))
				tapped = true;
			break;
		default:
			break;
		}

		return tapped;
	}

	private void setupRangeValidators(View view)
	{
		float outputLow, outputHigh, inputHigh, inputLow, margin;

		// input range depends on input type
		switch (inputType)
		{
		case 0:
		{
			inputHigh = 5.0f;
			inputLow = -5.0f;
			break;
		}

		case 1:
		{
			inputHigh = 5.0f;
			inputLow = 0.0f;
			break;
		}
		default:
		{
			inputHigh = 0.0f;
			inputLow = 0.0f;
		}
		}

		// Input limits widen by 10% of the span on each side: type 0 allows -6 to 6 and type 1
		// allows -0.5 to 5.5.
		margin = 0.1f * (inputHigh - inputLow);

		setRangeValidator((EditText) view.findViewById(R.id.Input_Zero_Label),
				(inputLow - margin), (inputHigh + margin));
		setRangeValidator((EditText) view.findViewById(R.id.Input_Full_Label),
				(inputLow - margin), (inputHigh + margin));

		// output range depends on output type; other types keep the input range
		switch (outputType)
		{
		case 0:
		{
			outputLow = 0.0f;
			outputHigh = 20.0f;
			break;
		}

		case 1:
		{
			outputLow = 4.0f;
			outputHigh = 20.0f;
			break;
		}
		default:
		{
			outputLow = inputLow - margin;
			outputHigh = inputHigh + margin;
		}
		}

		// Only the upper output limit gets the margin; the lower limit stays at outputLow. Type 0 allows
		// 0 to 22 and type 1 allows 4 to 21.6.
		margin = 0.1f * (outputHigh - outputLow);

		setRangeValidator((EditText) view.findViewById(R.id.Output_Zero_Label),
				(outputLow), (outputHigh + margin));
		setRangeValidator((EditText) view.findViewById(R.id.Output_Full_Label),
				(outputLow), (outputHigh + margin));

		// The tag box gets the optional validator with clamping off, so losing focus still stores
		// its text.
		setOptionalRangeValidator((EditText) view.findViewById(R.id.TagName_EditBox),0,0,false);
	}

	/****************************** Helper Methods ******************************/

	private static String labelAt(String[] list, int index)
	{
		// Returns an empty label for a negative type or one past the array's end instead of
		// throwing.
		if (index < 0 || index >= list.length)
			return "";
		return list[index];
	}

	private void broadcastStatus(String message)
	{
		// Needs an attached activity for getActivity, which is why timeoutRunnable checks isAdded
		// before calling.
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", message);
		getActivity().sendBroadcast(intent);
	}

	/**************************** Configuration and Communication Parsing ****************************************/
	public void populateViews(View view)
	{
		// The unboxing casts need each key present with these exact types; storing the byte and
		// float fields, as onActivityResult does, autoboxes them to Byte and Float.
		inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
		tagName = (String) connection.deviceProperties.get("TAGNAME");
		scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
		scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
		scaleOutLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");
		scaleOutHigh = (Float) connection.deviceProperties
				.get("SCALE_OUT_HIGH");
		outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");

		Resources res = getResources();
		// Type labels are looked up by the numeric type, so array order must match the type codes.
		labels = res.getStringArray(R.array.Input_Type_uB39);
		((TextView) view.findViewById(R.id.Input_Type_TextView))
				.setText(labelAt(labels, inputType));

		labels = res.getStringArray(R.array.Output_Type_uB39);
		((TextView) view.findViewById(R.id.Output_Range_TextView))
				.setText(labelAt(labels, outputType));

		// Element 0 gives the unit for the input boxes and element 1 the unit for the output
		// boxes.
		labels = res.getStringArray(R.array.Poll_Units_uB31);

		int index = 0;
		// Sets the input-zero unit from element 0 and the output-full unit from element 1.
		for (index = 0; index < 2; index++)
		{
			if (index == 0)
				((TextView) view.findViewById(R.id.Input_Zero_Unit_Label))
						.setText(labels[0]);
			else
				((TextView) view.findViewById(R.id.Output_Full_Unit_Label))
						.setText(labels[1]);
		}

		((TextView) view.findViewById(R.id.Input_Full_Unit_Label))
				.setText(labels[0]);
		((TextView) view.findViewById(R.id.Output_Zero_Unit_Label))
				.setText(labels[1]);
		((TextView) view.findViewById(R.id.Output_Zero_Label)).setText(" V");
		((TextView) view.findViewById(R.id.Output_Full_Label)).setText(" V");

		// Locale.US keeps a point as the decimal separator, so readFloat can parse the text back.
		String format = "%.3f";
		// For example, 4.0f becomes "4.000", always with a decimal point.
		String fieldText = String.format(Locale.US, format, scaleLow);
		inputZeroEdit = ((EditText) view.findViewById(R.id.Input_Zero_Label));
		inputZeroEdit.setText("" + fieldText);

		fieldText = String.format(Locale.US, format, scaleHigh);
		inputFullEdit = ((EditText) view.findViewById(R.id.Input_Full_Label));
		inputFullEdit.setText("" + fieldText);

		fieldText = String.format(Locale.US, format, scaleOutLow);
		outputZeroEdit = ((EditText) view.findViewById(R.id.Output_Zero_Label));
		outputZeroEdit.setText("" + fieldText);

		fieldText = String.format(Locale.US, format, scaleOutHigh);
		outputFullEdit = ((EditText) view.findViewById(R.id.Output_Full_Label));
		outputFullEdit.setText("" + fieldText);

		// Formatting with %s copies the tag text as it is.
		fieldText = String.format(Locale.getDefault(), "%s", tagName);
		tagNameEdit = ((EditText) view.findViewById(R.id.TagName_EditBox));
		tagNameEdit.setText("" + fieldText);
	}

	/**
	 * A field rather than a new object each time, so removeCallbacks finds the instance that was
	 * posted.
	 */
	Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The error status is only sent when isAdded() is true.
			if (isAdded())
				broadcastStatus(getResources().getString(
						R.string.Error));
		}
	};

	BroadcastReceiver dataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The receiver is registered only for this action, so the check repeats the filter.
			if ("com.galtatec.intent.DATAUPDATE".equals(action))
			{
				// The VALUE extra carries the raw bytes, and the codec turns them into a typed
				// response.
				BleResponse recMsg = protocol.parseResponse(intent
						.getByteArrayExtra("VALUE"));

				// Any response, successful or not, cancels the pending timeout.
				handler.removeCallbacks(timeoutRunnable);

				// Going by the strings each branch sends, type 0 answers a read and type 1 a
				// write; other types do nothing beyond cancelling the timeout.
				switch (recMsg.getType())
				{
				case 0:
				{
					// Status 1 means success; after a successful read, views and validators are
					// rebuilt from deviceProperties.
					if (recMsg.getStatus() == 1)
					{ // update the bottom bar
						broadcastStatus(getResources().getString(
								R.string.Read_Success));
						populateViews(getView());
						setupRangeValidators(getView());
					}

					else
					{
						broadcastStatus(getResources().getString(
								R.string.Read_Fail));
					}
					break;
				}

				case 1:
				{
					// A write reports only success or failure and leaves the views as they are.
					if (recMsg.getStatus() == 1)
					{
						broadcastStatus(getResources().getString(
								R.string.Config_Success));
					}

					else
					{
						broadcastStatus(getResources().getString(
								R.string.Config_Fail));
					}

					break;
				}
				}
			}
		}
	};
}

package com.galtatec.acromagconfigapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shown while the module runs a calibration; the task that shows it dismisses it.
 */
public class BusyDialog2 extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle("Please wait ...");
		dialog.setMessage("Calibrating ...");
		dialog.setIndeterminate(true);
		return dialog;
	}
}

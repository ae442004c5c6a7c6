package com.galtatec.acromagconfigapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shown while a configuration table is written to the module; the task that shows it dismisses it.
 */
public class BusyDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle("Please wait ...");
		dialog.setMessage("Writing to Device ...");
		dialog.setIndeterminate(true);
		return dialog;
	}
}

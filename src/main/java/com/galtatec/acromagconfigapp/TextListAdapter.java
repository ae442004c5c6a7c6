package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.galtatec.acromagagilityconfigtool.R;

/**
 * Adapter for a selectable list of labels with no graphics, one simple_list row a label.
 */
public class TextListAdapter extends ArrayAdapter<String>{

    public TextListAdapter(Activity activity, String[] labels){
        super(activity, R.layout.simple_list, labels);
    }
}

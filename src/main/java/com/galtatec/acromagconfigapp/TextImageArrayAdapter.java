/*
 * Array-backed list adapter that fills each list_single row with the label and the image resource
 * found at the same index of two parallel arrays.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

public class TextImageArrayAdapter extends ArrayAdapter<String>{
    //Adapter to match strings with appropriate images
    private final Activity activity;
    private final String[] labels;
    /**
     * Must be at least as long as labels, because the superclass takes its count from labels and
     * getView indexes this array by the same position.
     */
    private final int[] imageIds;

    public TextImageArrayAdapter(Activity activity, String[] labels, int[] imageIds){
        super(activity, R.layout.list_single, labels);
        this.activity  = activity;
        this.labels  = labels;
        this.imageIds = imageIds;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        // A recycled row is reused as it is; both its text and its image are reset below, so
        // nothing from its previous position remains.
        View rowView = view;
        // reuse views
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_single, parent, false);
        }
        // set text
        TextView textView = (TextView)rowView.findViewById(R.id.txt);
        textView.setText(labels[position]);
        //set image
        ImageView imageView = (ImageView)rowView.findViewById(R.id.img);
        imageView.setImageResource(imageIds[position]);
        return rowView;
    }
}

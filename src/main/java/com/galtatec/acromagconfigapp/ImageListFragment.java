/*
 * List of wiring diagram titles for one module model; tapping a title opens ActivitySwipe at that
 * index over the same image array. The fragment arguments supply the string-array resource id, the
 * image array and the model name. The list position doubles as the image index, so the titles and
 * images must be in the same order.
 */
package com.galtatec.acromagconfigapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

public class ImageListFragment extends ListFragment {

    private int[] imageIds = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_image_list, container, false);
        Bundle args = getArguments();
        // WiringList holds a string-array resource id, not the strings themselves.
        int id = args.getInt("WiringList");
        imageIds = args.getIntArray("ImageArray");
        String moduleModel = args.getString("Model");
        Resources res = getResources();
        TextView txt = (TextView)view.findViewById(R.id.ModelName);
        txt.setText(moduleModel + " Wiring Diagrams");
        String[] values = res.getStringArray(id);
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_list,values);
        setListAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        Intent intent = new Intent(getActivity().getApplicationContext(), ActivitySwipe.class);
        // The whole image array is passed so the swipe screen can page to diagrams other than the
        // one tapped.
        intent.putExtra("ID", position);
        intent.putExtra("ImageArray",imageIds);
        startActivity(intent);
    }
}

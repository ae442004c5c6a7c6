package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

//Class used to list information.
public class ActivityCustomList extends Activity {
	
	private String[] items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_list);
		//Extract the data from the intent. 
		final int listId = getIntent().getIntExtra("StringListId", 0);
		final int selectedItem = getIntent().getIntExtra("SelectedItem", 0);
		final String header = getIntent().getStringExtra("Header");
				
		//Obtain our string items from resources
		items = getResources().getStringArray(listId);
		//Create array that will hold our images to be displayed for each item
		int [] imageArray = new int[items.length];
		//Assign image items to current selected and unselected
		for (int i = 0; i < imageArray.length; i++){
			// The caller's index gets the checked image and every other row the unchecked one.
			// With no "SelectedItem" extra the first row is checked; an index outside the list
			// checks none.
			if(i == selectedItem)
				imageArray[i] = R.drawable.btn_check_buttonless_on;
			else
				imageArray[i] = R.drawable.btn_check_buttonless_off;
		}
		
		//Create an array adapter with our items and images loaded
		TextImageArrayAdapter adapter = new TextImageArrayAdapter(this, 
				items, imageArray);
		//Add adapter
		ListView mainList = (ListView) findViewById(R.id.mainListView);
		mainList.setAdapter(adapter);
		//Set header text
		TextView headerText = (TextView)findViewById(R.id.Header);
		headerText.setText(header);
		//Create Listener that when a certain item in the list is clicked, we know what to do
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// "ReturnSelected" is the row position, which matches the order of the resource array,
			// so the caller can index that same array with it.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//Create intent that will hold the user selection for later access
				Intent extractSelection = new Intent();
				//Return the position (index selected) from the list
				extractSelection.putExtra("ReturnSelected", position);
				//Return Result, then finish() to go back to code that launched it
				setResult(RESULT_OK, extractSelection);
				//Closes the activity.
				finish();
				//Animate the transition
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
	}
	//Overrides for Final exit
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
}

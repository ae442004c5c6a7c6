package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

public class ActivityListWithoutImage extends Activity
{
	private String[] items;
	
  	@Override
  	protected void onCreate(Bundle savedInstanceState)
  	{
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_custom_list);
  	
  		/*add custom textlistadapter class to show a selectable list with no graphics
  		  User must pass in a string array id as intent data and/or a header string.*/
  		
  		int navListId = getIntent().getIntExtra("StringListId",0);
  		String headerTxt = getIntent().getStringExtra("Header");
  		items = getResources().getStringArray(navListId);
  		TextListAdapter adapter = new TextListAdapter(this, items);
    	ListView list = (ListView)findViewById(R.id.mainListView);
    	list.setAdapter(adapter);
    	TextView header = (TextView)findViewById(R.id.Header);
    	header.setText(headerTxt);
    
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parentArg, View myView, int position, long id)
 	    	{	
    			/* Prepare data intent and set Activity result
    			position is the index of the clicked item.*/
    			
    			Intent returnIntent = new Intent();
    			returnIntent.putExtra("ReturnSelected",position);
    			setResult(RESULT_OK,returnIntent);
    			finish();
    			overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    		}
    	});
    }

  	@Override
  	public void onDestroy()
  	{
  		super.onDestroy();
  	}
  	
  	@Override
  	public void onStop()
  	{
  		super.onStop();
	}
}

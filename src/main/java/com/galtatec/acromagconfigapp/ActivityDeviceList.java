package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

/**
 * Device picker started by ActivityConnect with the device names in "StringListId". Outside demo
 * mode it scans for BLE modules while it is open and keeps its list in step with the names the
 * ConnectionManager holds, so the returned position indexes ConnectionManager.listDeviceNames().
 */
public class ActivityDeviceList extends Activity {

	private static Context appContext;
	private ConnectionManager connectionManager;
	private String[] items;
	private int selectedItem;
	private boolean scanning = false;
	final private Handler handler = new Handler();

	public static Context getAppContext(){
		return appContext;
	}

	//Fill the list, the selected device checked
	private void showItems(){
		int [] imageArray = new int[items.length];
		for (int i = 0; i < imageArray.length; i++){
			if(i == selectedItem)
				imageArray[i] = R.drawable.btn_check_buttonless_on;
			else
				imageArray[i] = R.drawable.btn_check_buttonless_off;
		}
		ListView mainList = (ListView) findViewById(R.id.mainListView);
		mainList.setAdapter(new TextImageArrayAdapter(this, items, imageArray));
	}

	//Adds the BLE modules reported by the scan to the list, once a second
	Runnable listUpdater = new Runnable() {
		@Override
		public void run() {
			items = connectionManager.listDeviceNames().toArray(new String[0]);
			showItems();
			handler.postDelayed(listUpdater, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_list);
		appContext = getApplicationContext();
		connectionManager = (ConnectionManager)getApplication();
		//Extract the data from the intent.
		items = getIntent().getStringArrayExtra("StringListId");
		selectedItem = getIntent().getIntExtra("SelectedItem", 0);
		TextView headerText = (TextView)findViewById(R.id.Header);
		headerText.setText(getIntent().getStringExtra("Header"));
		showItems();
		//Start a BLE scan unless we are in demo mode
		if(connectionManager.deviceProperties.get("DEMO_MODE") == null){
			scanning = connectionManager.requestServiceStatus();
			handler.postDelayed(listUpdater, 1000);
		}
		ListView mainList = (ListView) findViewById(R.id.mainListView);
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//Return the position (index selected) from the list
				Intent extractSelection = new Intent();
				extractSelection.putExtra("ReturnSelected", position);
				setResult(RESULT_OK, extractSelection);
				finish();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(listUpdater);
		//Stop the scan
		if(scanning)
			connectionManager.sendStatusRequest();
	}
}

/*
 * Builds the main screen of a device configuration app from the model name stored in the
 * ConnectionManager application object. That name picks a ModelType, which decides the action-bar
 * tabs, the fragment behind each ViewPager page, the wiring-diagram array and which configuration
 * reload runs when the settings screen returns. onCreate reads the name and builds
 * SectionsPagerAdapter, whose constructor sets the static modelType, and only then switches on
 * modelType to add tabs. So the tab order must match the positions in getItem and the counts in
 * getCount. A footer shows device status, refreshed by statusUpdater on resume and overwritten for
 * five seconds by each status broadcast, while large landscape screens get an image list fragment
 * added in onResume and removed in onPause.
 */
package com.galtatec.acromagconfigapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

/**
 * Generates various dynamic tabs for a Configuration application based on the
 * device model number.<br><br>
 * Every model shows a Configuration, a Calibration and a Diagnostic Center tab.
 * Some models add further tabs (Config Table, uBTA Config, Sensor Setup, Scaling,
 * Shunt Calibration, Load Cell Calibration).
 * <br><br>
 * The result will be a configuration app with only the tabs necessary to perform configurations.
 */
@TargetApi(14)
public class ActivityMain extends FragmentActivity implements ActionBar.TabListener {

	// Supported device models
	enum ModelType {
		/**
		 * The SectionsPagerAdapter constructor never assigns uB33 or uBSP_uB33, and the switches
		 * give both of them empty branches; NONE is the starting value until a model name matches
		 * a resource string.
		 */
		NONE, DT233, DT235, DT236, DT237, DT238, DT333, DT335, DT336, DT337, DT338, SP233, SP236, SP237, SP238, 
		SP333, SP336, SP337, SP338, 
		TT233, TT234, TT235, TT236, TT237, TT238, TT239, TT333, TT334, TT335, TT336, TT337, TT338, TT339, TT351, 
		uB30, uB31, uB32, uB33, uB34, uB35, uB37, uB39, uB40, uB41, uB42, uB45, uB47, uB49,
		uBSP_uB30, uBSP_uB31, uBSP_uB32, uBSP_uB33, uBSP_uB34, uBSP_uB35, uBSP_uB37, uBSP_uB40, uBSP_uB41, uBSP_uB42, uBSP_uB47
	}

	/**
	 * Set in every onCreate from getApplicationContext(); until the first onCreate has run it is
	 * null, and the adapter constructor reads it through getAppContext().
	 */
	private static Context appContext;
	/**
	 * Static so the static SectionsPagerAdapter can write it and the activity can read it; it
	 * outlives activity instances, so a name that matches no resource string leaves whatever model
	 * was resolved before (NONE only on the very first run).
	 */
	private static ModelType modelType = ModelType.NONE;

	/**
	 * Created once per onCreate; building it is also what resolves modelType.
	 */
	SectionsPagerAdapter pagerAdapter;
	ViewPager pager;
	private String deviceName;
	/**
	 * R.array id of the wiring images chosen in onCreate; it stays 0 for NONE, uB33 and uBSP_uB33
	 * and is passed as is to the landscape image list in onResume.
	 */
	private int wiringArrayId = 0;	

	/** Application object holding the shared device properties */
	private ConnectionManager connectionManager;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here, including
	 * statusUpdater, runs on the UI thread where the footer TextView may be changed; onResume and
	 * statusReceiver post to it and onPause clears it.
	 */
	final private Handler handler = new Handler();
	

	/**
	 * Returns static application wide context
	 */
	public static Context getAppContext() {
        // Returns null if called before any ActivityMain.onCreate has stored the context.
        return ActivityMain.appContext;
    }


	/**
	 * Retrieve device information object able to be accessed by entire application.
	 */
	private void loadDeviceName() {
		// The Application object is cast to ConnectionManager, so the application class must be
		// ConnectionManager or this cast throws; the field is read again by statusUpdater and the
		// help menu item.
		connectionManager = (ConnectionManager) getApplication();
		// Requires a DEVICE_NAME entry: a missing one leaves deviceName null and the startsWith
		// call below throws.
		this.deviceName = (String) connectionManager.deviceProperties.get("DEVICE_NAME");	
		// Names starting with TT, SP, DT or uBSP hit the empty branch and are kept whole; every
		// other name, including uB names without the SP part, is cut to its first six characters
		// and must therefore have at least six, since substring(0, 6) throws otherwise, e.g. a
		// ten-character name keeps characters 0 to 5.
		if (this.deviceName.startsWith("TT") || this.deviceName.startsWith("SP") || this.deviceName.startsWith("DT") || this.deviceName.startsWith("uBSP")) {            	
         }
         else {     
         	// Other models: keep only the first six characters of the name
         	deviceName = deviceName.substring(0, 6);
      }
	}


    /**
	 * Handle all the returned activity results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);    

	    // Request code 0 is the one the action_settings menu item passes to
	    // startActivityForResult, and result code 1 is a custom value, not RESULT_OK (-1); any
	    // other combination does nothing.
	    if (resultCode == 1 && requestCode == 0) {
	    	// With result code 1 the returned Intent must be non-null, because getBooleanExtra is
	    	// called on it directly; a missing ReturnSelected extra counts as false and skips the
	    	// reload.
	    	if (data.getBooleanExtra("ReturnSelected", false)) {
	    		Log.i("ActivityMain 468", modelType.toString());

	    		// Reloads the configuration for the model resolved when the adapter was built:
	    		// each branch creates a fresh object from that model's package and calls its load
	    		// or read method, while NONE, uB33 and uBSP_uB33 reach default and do nothing.
	    		switch (modelType) {
				case DT233:
					new com.galtatec.calibration.ChannelConfig().loadConfig();
					break;
				case DT235:
					new com.galtatec.calibration15.ChannelSettings().readConfig();
					break;
				case DT236:
					new com.galtatec.calibration16.ChannelConfig().readConfig();
					break;
				case DT237:
					new com.galtatec.calibration17.ChannelConfigurator().loadConfig();
					break;
				case DT238:
					new com.galtatec.calibration18.ChannelConfig().loadConfig();
					break;
				case DT333:
					new com.galtatec.calibration19.ChannelConfig().readConfiguration();
					break;
				case DT335:
					new com.galtatec.calibration20.ModuleConfig().loadConfig();
					break;
				case DT336:
					new com.galtatec.calibration21.ChannelConfig().loadConfig();
					break;
				case DT337:
					new com.galtatec.calibration22.ChannelConfig().loadConfig();
					break;
				case DT338:
					new com.galtatec.calibration23.ChannelConfig().loadSettings();
					break;
				case SP233:
					new com.galtatec.calibration24.ChannelConfig().loadFromDevice();
					break;
				case SP236:
					new com.galtatec.calibration25.ScaleConverter().readConfiguration();
					break;
				case SP237:
					new com.galtatec.calibration26.ChannelConfig().readConfig();
					break;
				case SP238:
					new com.galtatec.calibration27.ChannelConfig().loadConfig();

					break;
				case SP333:
					new com.galtatec.calibration28.ChannelConfigurator().readConfiguration();
					break;
				case SP336:
					new com.galtatec.calibration29.ChannelConfig().loadConfig();

					break;
				case SP337:
					new com.galtatec.calibration30.ChannelConfigurator().loadConfig();
					break;
				case SP338:
					new com.galtatec.calibration31.SignalConfig().loadConfig();
					break;
				case TT233:
						// TT233 is the only branch that hands its reload to AsyncTask.execute,
						// which runs it on AsyncTask's serial background executor instead of the
						// UI thread; config is final so the anonymous Runnable can capture it.
						final com.galtatec.calibration32.ChannelConfig config = new com.galtatec.calibration32.ChannelConfig();
			    	  	AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
						      	config.reloadConfig();
							}
						});
					break;
				case TT234:
					// All case labels share one block scope, so each local needs its own name
					// (config, config33, config34); TT234 loads its configuration first and its
					// user table second, both on the UI thread.
					com.galtatec.calibration33.TransmitterConfig config33 = new com.galtatec.calibration33.TransmitterConfig();
					config33.loadConfig();
					config33.loadUserTable();
					break;
				case TT235:
					new com.galtatec.calibration34.DeviceConfig().loadConfig();
					break;
				case TT236:
					new com.galtatec.calibration35.InputConfig().readConfig();
					break;
				case TT237:
					new com.galtatec.diagnostic2.ChannelConfig().readConfig();
					break;
				case TT238:
					new com.galtatec.diagnostic3.ScaleConverter().loadScaleSettings();		
					break;
				case TT239:
					new com.galtatec.calibration36.DeviceConfig().loadFromDevice();
					break;
				case TT333:
					new com.galtatec.calibration37.ChannelScaler().readConfig();
					break;
				case TT334:
					// Like TT234, TT334 reads the configuration and then its table, in that order.
					com.galtatec.calibration2.SensorConfig config34 = new com.galtatec.calibration2.SensorConfig();
					config34.loadConfig();
					config34.loadTable();
					break;
				case TT335:
					new com.galtatec.calibration3.ConfigTransfer().readConfig();
					break;
				case TT336:
					new com.galtatec.agility.ChannelConfig().loadSettings();
					break;
				case TT337:
					new com.galtatec.diagnostic.ChannelSettings().readSettings();
					break;
				case TT338:
					new com.galtatec.calibration4.ScaleConfig().loadConfig();
					break;
				case TT339:
					new com.galtatec.calibration5.DeviceConfig().loadSettings();
					break;
				case TT351:
					// TT351 loads configuration and then tables, matching its extra Sensor Setup
					// and Scaling pages.
					com.galtatec.agility2.BridgeConfig bridgeConfig = new com.galtatec.agility2.BridgeConfig();
					bridgeConfig.loadConfig();
					bridgeConfig.loadTables();
					break;
				// Paired labels share one reload class: uB30 with uB40 here, and below uB31 with
				// uB41, uB32 with uB42 and uB34 with uB35, the same pairs getItem uses.
				case uB30:
				case uB40:
					new com.galtatec.calibration6.ConfigProtocol().requestConfig();
					break;
				case uB31:
				case uB41:
					new com.galtatec.accessory.AiConfigurator().requestConfig(); 
					break;
				case uB32:
				case uB42:
					new com.galtatec.accessory2.TransmitterConfig().requestConfig();
					break;
				case uB34:
				case uB35:
					new com.galtatec.calibration7.TemperatureConfig().requestConfig();
					break;
				case uB37:
					new com.galtatec.accessory3.ConfigProtocol().requestConfig();
					break;
				case uB39:
					new com.galtatec.agility3.BleConfigCodec().requestConfig();
					break;
				case uB45:
					new com.galtatec.calibration8.ConfigProtocol().requestConfig();
					break;
				case uB47:
					new com.galtatec.analogoutput.TemperatureModuleCodec().requestConfig();
					break;
				case uB49:
					new com.galtatec.calibration9.ModuleConfigCodec().requestConfig();
					break;
				// The uBSP pairs follow the same pattern, each pair reaching one shared reload.
				case uBSP_uB30:
				case uBSP_uB40:
					new com.galtatec.calibration10.DeviceConfigCodec().readConfig();
					break;
				case uBSP_uB31:
				case uBSP_uB41:
					new com.galtatec.agility.diagnostic.ModuleConfigurator().loadConfig();		
					break;
				case uBSP_uB32:
				case uBSP_uB42:
					new com.galtatec.calibration11.DeviceConfig().loadConfig();
					break;
				case uBSP_uB34:
				case uBSP_uB35:
					new com.galtatec.calibration12.DeviceConfig().readConfig();
					break;
				case uBSP_uB37:
					new com.galtatec.calibration13.ConfigSync().readConfig();
					break;
				case uBSP_uB47:
					new com.galtatec.calibration14.DeviceConfigSync().loadConfig();
					break;
				default:
					break;
				
				}
	    	}
	    }
	}


	/**
	 * Order in this method matters: appContext must be stored before the adapter constructor calls
	 * getAppContext(), and the adapter must be built before the tab switch reads modelType.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById looks up the pager and the footer.
		setContentView(R.layout.activity_main);
		appContext = getApplicationContext();
			
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galtatec.intent.STATUS");
		// Registered for this custom action for the activity's lifetime; each matching broadcast
		// rewrites the footer through statusReceiver.
		registerReceiver(statusReceiver, intentFilter);
		
		// Enable home-up so we get navigation bar UI component.
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		// Also fills connectionManager, which statusUpdater dereferences once onResume posts it.
		loadDeviceName();
		// The title shows deviceName after any six-character cut, prefixed with a space.
		setTitle(" " + deviceName);

        // The same ActionBar as above, held in a final local so the page-change listener can
        // capture it.
        final ActionBar actionBar = getActionBar();
        // Displays a tab navigation UI component.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Configure dynamic tabs
		Bundle args = new Bundle();
		// The adapter reads this MODEL string and trims it before comparing it with the Model_
		// string resources.
		args.putString("MODEL", deviceName);
		pager = (ViewPager) findViewById(R.id.pager);
		// Must precede the tab switch below, because this constructor is where modelType is
		// assigned.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), args);
		pager.setAdapter(pagerAdapter);
		// Use of a ViewPager allows for swipe navigation between tabs.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Swipes move the tab selection, and onTabSelected moves the pager on tab clicks, so
			// page index and tab position stay equal.
			@Override
			public void onPageSelected(int position) {
				// On swipe move (and update) to corresponding tab.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added in getItem's position order: Configuration is always position 0, any
		// model-specific tab follows, then Calibration and Diagnostic Center, and TT351's two
		// extra tabs come last.
		actionBar.addTab( actionBar.newTab().setText("Configuration").setTabListener(this));

		// Picks the wiring diagram array of the model and adds the model specific tabs.
		switch (modelType) {
		// NONE keeps wiringArrayId at 0 and adds no extra tab, giving only the three common tabs.
		case NONE:
			break;
		// DT233 uses the SP233 wiring array rather than one of its own.
		case DT233:
			wiringArrayId = R.array.SP233_Wiring;
			break;
		case DT235:
			wiringArrayId = R.array.DT235_Wiring;
			break;
		case DT236:
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case DT237:
			// Reuse similar images for DT236.
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case DT238:
			// Reuse similar images for DT236.
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case DT333:
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case DT335:
			wiringArrayId = R.array.DT335_Wiring;
			break;
		case DT336:
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case DT337:
			// Reuse similar images for DT336.
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case DT338:
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case SP233:
			wiringArrayId = R.array.SP233_Wiring;
			break;
		case SP236:
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case SP237:
			// Reuse similar images for SP236.
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case SP238:
			// Reuse similar images for SP236.
			wiringArrayId = R.array.SP23x_Wiring;
			break;
		case SP333:
			wiringArrayId = R.array.SP333_Wiring;
			break;
		case SP336:
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case SP337:
			// Reuse similar images for SP336.
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case SP338:
			// Reuse similar images for SP336.
			wiringArrayId = R.array.SP33x_Wiring;
			break;
		case TT233:
			wiringArrayId = R.array.TT233_Wiring;
			break;
		// TT334 and TT234 add Config Table at position 1, matching TableConfigFragment at position
		// 1 in getItem and the count of 4 in getCount.
		case TT334:
			wiringArrayId = R.array.TT334_Wiring;
			actionBar.addTab( actionBar.newTab().setText("Config Table").setTabListener(this));
			break;
		case TT234:
			wiringArrayId = R.array.TT234_Wiring;
			actionBar.addTab( actionBar.newTab().setText("Config Table").setTabListener(this));
			break;
		case TT235:
			wiringArrayId = R.array.TT235_Wiring;
			break;
		case TT236:
			// Shared Wiring Image
			wiringArrayId = R.array.TT236_Wiring;
			break;
		case TT237:
			wiringArrayId = R.array.TT237_Wiring;
			break;
		case TT238:
			wiringArrayId = R.array.TT238_Wiring;
			break;
		case TT239:
			wiringArrayId = R.array.TT239_Wiring;
			break;
		case TT333:
			// Shared Wiring Image
			wiringArrayId = R.array.TT236_Wiring;
			break;
		case TT335:
			wiringArrayId = R.array.TT335_Wiring;
			break;
		case TT336:
			wiringArrayId = R.array.TT336_Wiring;
			break;
		case TT337:
			wiringArrayId = R.array.TT337_Wiring;
			break;
		case TT338:
			wiringArrayId = R.array.TT338_Wiring;
			break;
		case TT339:
			wiringArrayId = R.array.TT339_Wiring;
			break;			
		// Sensor Setup and Scaling take positions 1 and 2, which getItem fills with
		// Tt351BridgeSetupFragment and TT351ScalingFragment.
		case TT351:
			wiringArrayId = R.array.TT351_Wiring;
			actionBar.addTab( actionBar.newTab().setText("Sensor Setup").setTabListener(this));
			actionBar.addTab( actionBar.newTab().setText("Scaling").setTabListener(this));
			break;
		// Each uB model with a uBTA Config tab gets it at position 1, where getItem returns the
		// accessory fragment; uB39, uB45 and uB49 add none and keep three pages.
		case uB30:
			wiringArrayId = R.array.uB30_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB31:
			wiringArrayId = R.array.uB31_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB32:
			wiringArrayId = R.array.uB32_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB34:
			wiringArrayId = R.array.uB34_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB35:
			wiringArrayId = R.array.uB35_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB37:
			wiringArrayId = R.array.uB37_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB39:
			wiringArrayId = R.array.uB39_Wiring;
			break;
		case uB40:
			wiringArrayId = R.array.uB40_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB41:
			wiringArrayId = R.array.uB41_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB42:
			wiringArrayId = R.array.uB42_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;
		case uB45:
			wiringArrayId = R.array.uB45_Wiring;
			break;
		case uB47:
			wiringArrayId = R.array.uB47_Wiring;
			actionBar.addTab( actionBar.newTab().setText("uBTA Config").setTabListener(this));
			break;	
		case uB49:
			wiringArrayId = R.array.uB49_Wiring;
			break;				
		// The adapter constructor never assigns these two values; if they were reached,
		// wiringArrayId would stay 0 and no extra tab would be added.
		case uB33:
		case uBSP_uB33:
			// This should never happen.
			break;
		// uBSP_uB31 and uBSP_uB41 share the uBSP_uB30 wiring array although getItem takes their
		// fragments from a different package than uBSP_uB30 and uBSP_uB40.
		case uBSP_uB30:
		case uBSP_uB40:
		case uBSP_uB31:
		case uBSP_uB41:
			// Shared Wiring Image
			wiringArrayId = R.array.uBSP_uB30_Wiring;
			break;
		case uBSP_uB32:
			wiringArrayId = R.array.uBSP_uB32_Wiring;
			break;
		case uBSP_uB42:
			wiringArrayId = R.array.uBSP_uB42_Wiring;
			break;
		case uBSP_uB34:
		case uBSP_uB35:
			// Shared Wiring Image
			wiringArrayId = R.array.uBSP_uB34_Wiring;
			break;
		case uBSP_uB37:
		case uBSP_uB47:
			// Shared Wiring Image
			wiringArrayId = R.array.uBSP_uB37_Wiring;
			break;
		default:
			break;
		}
		
		// These two always follow the model-specific tabs, e.g. for uB31: Configuration 0, uBTA
		// Config 1, Calibration 2, Diagnostic Center 3, the same positions getItem switches on.
		actionBar.addTab( actionBar.newTab().setText("Calibration").setTabListener(this));
		actionBar.addTab( actionBar.newTab().setText("Diagnostic Center").setTabListener(this));

		// TT351 ends with Shunt Calibration at 5 and Load Cell Calibration at 6, seven tabs in
		// all, equal to the 7 getCount returns.
		if (modelType == ModelType.TT351) {
			actionBar.addTab( actionBar.newTab().setText("Shunt Calibration").setTabListener(this));
			actionBar.addTab( actionBar.newTab().setText("Load Cell Calibration").setTabListener(this));
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the connected-state menu; returning true makes it visible.
		getMenuInflater().inflate(R.menu.main_connected, menu);
		return true;
	}
	

	/**
	 * Suppresses the lint warning for inflating layouts with a null root, which several branches
	 * below do.
	 */
	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Built for every item but shown only by the contact and about branches.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate navigates to this activity's declared parent through
		// NavUtils.
		case android.R.id.home: {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		case R.id.contact: {
			// The dialog gets the contact layout as its view; OK is a negative button without a
			// listener, so pressing it just dismisses the dialog.
			builder.setView(getLayoutInflater().inflate(R.layout.dialog_contact, null));
			builder.setNegativeButton("OK", null);
			builder.create();
			builder.show();
			return true;
		}
		case R.id.action_help: {
            // Reads DEVICE_NAME afresh rather than deviceName, so the uBSP test sees the full
            // name; a null name takes the standard help layout, and ActivityHelp is started in
            // every case.
            String model = (String) connectionManager.deviceProperties.get("DEVICE_NAME");
            if (model != null) {
	            if (!model.startsWith("uBSP")) {
	           		getLayoutInflater().inflate(R.layout.activity_help, null);	
	           	} else {
	            	getLayoutInflater().inflate(R.layout.activity_help_ubsp, null);						            	
	            }
            }
            else {
           		getLayoutInflater().inflate(R.layout.activity_help, null);			            	          	
            }
			Intent viewIntent = new Intent(this, ActivityHelp.class);
			startActivity(viewIntent);
			return true;
		}
		// Same dialog pattern as the contact item, with the about layout.
		case R.id.about: {
			builder.setView(getLayoutInflater().inflate(R.layout.dialog_about, null));
			builder.setNegativeButton("OK", null);
			builder.create();
			builder.show();
			return true;
		}
		case R.id.action_settings:
			getLayoutInflater().inflate(R.layout.activity_utility, null);
			Intent actIntent;
			// The same prefix test as loadDeviceName: TT, SP, DT and uBSP models open
			// ActivitySettings, all others ActivitySettingsBle.
			if (deviceName.startsWith("TT") || deviceName.startsWith("SP") || deviceName.startsWith("DT") || deviceName.startsWith("uBSP")) {
                actIntent = new Intent(this, ActivitySettings.class);
			}
            else {
                actIntent = new Intent(this, ActivitySettingsBle.class);
            }
			// Request code 0 is what onActivityResult checks before reloading the device
			// configuration.
			startActivityForResult(actIntent,0);			
			return true;
		}
		// Items not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
	}
	

	@Override
    public void onPause() {
           super.onPause();
	       // Cancels any pending footer refresh while paused; onResume posts it again.
	       handler.removeCallbacks(statusUpdater);
	       
           TextView mTextView = (TextView) this.findViewById(R.id.footer);
           // The footer stays empty until statusUpdater repaints it after the next onResume.
           mTextView.setText("");

           android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
           // "TAG" is the tag onResume gives the landscape image list; removing it here stops each
           // resume from adding another copy to the same container.
           android.support.v4.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("TAG");
           if (prev != null) {
               transaction.remove(prev);
           }
           // Committed even when nothing was found; an empty transaction changes nothing.
           transaction.commit();
    }
     

	@Override
	public void onResume() {
		super.onResume();
		// Read once and combined with the screen size below.
		final int orientation = this.getResources().getConfiguration().orientation;
		// A delay of 0 queues the refresh for the next pass of the main message loop rather than
		// running it inline.
		handler.postDelayed(statusUpdater, 0); 


        // Pull up any fragments that should exist only in landscape mode on large screens.
        final int screenSize = (getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // The masked size is compared with LARGE, so large and extra-large screens in landscape
        // both get the list; smaller screens and portrait get none.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && Configuration.ORIENTATION_LANDSCAPE == orientation) {
       		ImageListFragment landList = new ImageListFragment();
    	   	
    	   	// ImageResolver maps the current modelType to the image ids the list renders.
    	   	ImageResolver imgResolver = new ImageResolver();

    	   	//Save the imageId resource array for this device so this fragment can use it when rendering the images into the listview.
    	    Bundle args = new Bundle();
    	    // 0 when the model has no wiring array.
    	    args.putInt("WiringList", wiringArrayId);
    	    args.putIntArray("ImageArray", imgResolver.resolveImageIds(modelType));
    	    args.putString("Model", deviceName);
        	
    	   landList.setArguments(args);
    	   
    	   android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	    // Added under tag "TAG" so onPause can find and remove it.
    	    transaction.add(R.id.landscapeImageList, landList, "TAG");
    	    transaction.commit();
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only delegates; nothing extra is saved, since onCreate recomputes the name, model and
		// tabs from ConnectionManager.
		super.onSaveInstanceState(outState);
	}
		
	
	/**
	 * Reselecting the current tab does nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Tab position equals page index because onCreate adds tabs in getItem's position order.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in the ViewPager.
		pager.setCurrentItem(tab.getPosition());
	}

	/**
	 * Nothing to undo when a tab loses selection.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	
	/**
	 * Provides the dynamic page navigation for generating the correct number of specific section pages for each particular device.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The trimmed MODEL value; after construction it is not read again.
		 */
		private String modelStr = "";
		
		/**
		 * Assigns the outer static modelType by comparing the name with the Model_ string
		 * resources in turn, so the first match wins and no match leaves modelType unchanged;
		 * requires a MODEL entry in args and a non-null getAppContext().
		 */
		public SectionsPagerAdapter(FragmentManager fm, Bundle args) {
			super(fm);
			
			// Detect model number so that correct tabs can be rendered on the fly.
			modelStr = args.getString("MODEL").trim();
		    // Reached through the static context because this static class holds no activity
		    // reference.
		    Resources resources = getAppContext().getResources();

		    Log.i("Model in Main:", modelStr);
		    // Comparisons are exact and case-sensitive after trim, so surrounding spaces are
		    // ignored but any other difference from the resource string falls through every
		    // branch.
		    if (modelStr.equals(resources.getString(R.string.Model_DT233))) { 
		    	modelType = ModelType.DT233;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT235))) { 
		    	modelType = ModelType.DT235;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT236))) { 
		    	modelType = ModelType.DT236;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT237))) { 
		    	modelType = ModelType.DT237;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT238))) { 
		    	modelType = ModelType.DT238;
		    }
		   	else if (modelStr.equals(resources.getString(R.string.Model_DT333))) { 
		    	modelType = ModelType.DT333;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT335))) { 
		    	modelType = ModelType.DT335;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_DT336))) { 
		    	modelType = ModelType.DT336;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_DT337))) { 
		    	modelType = ModelType.DT337;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_DT338))) { 
		    	modelType = ModelType.DT338;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_SP236))) { 
		    	modelType = ModelType.SP236;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_SP233))) { 
		    	modelType = ModelType.SP233;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_SP237))) { 
		    	modelType = ModelType.SP237;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_SP238))) { 
		    	modelType = ModelType.SP238;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_SP333))) { 
		    	modelType = ModelType.SP333;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_SP336))) { 
		    	modelType = ModelType.SP336;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_SP337))) { 
		    	modelType = ModelType.SP337;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_SP338))) { 
		    	modelType = ModelType.SP338;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT233))) { 
		    	modelType = ModelType.TT233;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT234))) { 
		    	modelType = ModelType.TT234;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT235))) { 
		    	modelType = ModelType.TT235;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT236))) { 
		    	modelType = ModelType.TT236;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT237))) { 
		    	modelType = ModelType.TT237;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT238))) { 
		    	modelType = ModelType.TT238;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT239))) { 
		    	modelType = ModelType.TT239;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT333))) { 
		    	modelType = ModelType.TT333;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT334))) { 
		    	modelType = ModelType.TT334;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT335))) { 
		    	modelType = ModelType.TT335;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT336))) { 
		    	modelType = ModelType.TT336;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_TT337))) { 
		    	modelType = ModelType.TT337;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_TT338))) { 
		    	modelType = ModelType.TT338;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_TT339))) { 
		    	modelType = ModelType.TT339;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_TT351))) { 
		    	modelType = ModelType.TT351;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB30))) { 
		    	modelType = ModelType.uB30;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB31))) { 
		    	modelType = ModelType.uB31;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB32))) { 
		    	modelType = ModelType.uB32;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB41))) { 
		    	modelType = ModelType.uB41;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB34))) { 
		    	modelType = ModelType.uB34;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB35))) { 
		    	modelType = ModelType.uB35;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB37))) { 
		    	modelType = ModelType.uB37;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB39))) { 
		    	modelType = ModelType.uB39;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB40))) { 
		    	modelType = ModelType.uB40;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB42))) { 
		    	modelType = ModelType.uB42;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uB45))) { 
		    	modelType = ModelType.uB45;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_uB47))) { 
		    	modelType = ModelType.uB47;
		    }	    
		    else if (modelStr.equals(resources.getString(R.string.Model_uB49))) { 
		    	modelType = ModelType.uB49;
		    }	    	    
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB30))) { 
		    	modelType = ModelType.uBSP_uB30;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB31))) { 
		    	modelType = ModelType.uBSP_uB31;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB32))) { 
		    	modelType = ModelType.uBSP_uB32;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB34))) { 
		    	modelType = ModelType.uBSP_uB34;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB35))) { 
		    	modelType = ModelType.uBSP_uB35;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB37))) { 
		    	modelType = ModelType.uBSP_uB37;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB40))) { 
		    	modelType = ModelType.uBSP_uB40;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB41))) { 
		    	modelType = ModelType.uBSP_uB41;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB42))) { 
		    	modelType = ModelType.uBSP_uB42;
		    }
		    else if (modelStr.equals(resources.getString(R.string.Model_uBSP_uB47))) { 
		    	modelType = ModelType.uBSP_uB47;
		    }
		}

		/**
		 * FragmentPagerAdapter calls this only when it holds no fragment for the position yet; the
		 * outer switch picks the model, the inner one the page, and positions run from 0 to
		 * getCount() - 1.
		 */
		@Override
		public Fragment getItem(int position) {
			// Create a new fragment for each tab given its device and position.
			switch (modelType) {
			// NONE returns nothing here, so every page becomes the placeholder below.
			case NONE:
				break;
			case DT233:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration.Dt233ConfigFragment();
				case 1:
					return new com.galtatec.calibration.Dtx33CalibrationFragment();
				case 2:
					return new com.galtatec.calibration.DiagnosticCenterFragment();
				}
			    break;
			case DT235:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration15.Dt235ConfigFragment();
				case 1:
					return new com.galtatec.calibration15.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration15.DiagnosticCenterFragment();
				}
			    break;
			case DT236:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration16.Dt236ConfigFragment();
				case 1:
					return new com.galtatec.calibration16.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration16.DiagnosticCenterFragment();
				}
				break;
			case DT237:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration17.Dt236ConfigFragment();
				case 1:
					return new com.galtatec.calibration17.DtCalibrationFragment();
				case 2:
					return new com.galtatec.calibration17.DiagnosticFragment();
				}
			    break;
			case DT238:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration18.Dt236ConfigFragment();
				case 1:
					return new com.galtatec.calibration18.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration18.DiagnosticCenterFragment();
				}
			    break;
			case DT333:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration19.Dt333ConfigFragment();
				case 1:
					return new com.galtatec.calibration19.Dtx33CalibrationFragment();
				case 2:
					return new com.galtatec.calibration19.DiagnosticCenterFragment();
				}
			    break;
			case DT335:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration20.Dt335ConfigFragment();
				case 1:
					return new com.galtatec.calibration20.DtCalibrationFragment();
				case 2:
					return new com.galtatec.calibration20.DiagnosticCenterFragment();
				}
			    break;
			case DT336:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration21.DT336ConfigFragment();
				case 1:
					return new com.galtatec.calibration21.DtCalibrationFragment();
				case 2:
					return new com.galtatec.calibration21.DiagnosticCenterFragment();
				}
			    break;
			case DT337:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration22.Dt336ConfigFragment();
				case 1:
					return new com.galtatec.calibration22.DtCalibrationFragment();
				case 2:
					return new com.galtatec.calibration22.DiagnosticCenterFragment();
				}
			    break;
			case DT338:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration23.DT336ConfigFragment();
				case 1:
					return new com.galtatec.calibration23.DtCalibrationFragment();
				case 2:
					return new com.galtatec.calibration23.DiagnosticCenterFragment();
				}
			    break;
			case SP236:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration25.Sp236ConfigFragment();
				case 1:
					return new com.galtatec.calibration25.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration25.DiagnosticFragment();			
				}
			    break;
			case SP233:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration24.Sp233ConfigFragment();
				case 1:
					return new com.galtatec.calibration24.Sp233CalibrationFragment();
				case 2:
					return new com.galtatec.calibration24.DiagnosticFragment();			
				}
			    break;
			case SP237:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration26.Sp236ConfigFragment();
				case 1:
					return new com.galtatec.calibration26.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration26.DiagnosticCenterFragment();			
				}
			    break;
			case SP238:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration27.Sp236ConfigFragment();
				case 1:
					return new com.galtatec.calibration27.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration27.DiagnosticCenterFragment();			
				}
			    break;
			case SP333:
			    switch (position) {
				case 0:
					return new com.galtatec.calibration28.Sp333ConfigFragment();
				case 1:
					return new com.galtatec.calibration28.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration28.DiagnosticCenterFragment();			
				}
			    break;
			case SP336:
				switch (position) {
				case 0:
					return new com.galtatec.calibration29.Sp336ConfigFragment();
				case 1:
					return new com.galtatec.calibration29.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration29.DiagnosticFragment();
				}
				break;
			case SP337:
				switch (position) {
				case 0:
					return new com.galtatec.calibration30.ConfigFragment();
				case 1:
					return new com.galtatec.calibration30.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration30.DiagnosticCenterFragment();
				}
				break;
			case SP338:
				switch (position) {
				case 0:
					return new com.galtatec.calibration31.Sp336ConfigFragment();
				case 1:
					return new com.galtatec.calibration31.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration31.DiagnosticFragment();
				}
				break;
			case TT233:
				switch (position) {
				case 0:
					return new com.galtatec.calibration32.Tt233ConfigFragment();
				case 1:
					return new com.galtatec.calibration32.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration32.DiagnosticCenterFragment();
				}
				break;
			case TT234:
				switch (position) {
				case 0:
					return new com.galtatec.calibration33.InputConfigFragment();
				case 1:
					return new com.galtatec.calibration33.TableConfigFragment();
				case 2:
					return new com.galtatec.calibration33.CalibrationFragment();
				case 3:
					return new com.galtatec.calibration33.DiagnosticCenterFragment();
				}
				break;
			case TT235:
				switch (position) {
				case 0:
					return new com.galtatec.calibration34.Tt235ConfigFragment();
				case 1:
					return new com.galtatec.calibration34.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration34.DiagnosticFragment();
				}
				break;
			case TT236:
				switch (position) {
				case 0:
					return new com.galtatec.calibration35.Tt236ConfigFragment();
				case 1:
					return new com.galtatec.calibration35.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration35.DiagnosticCenterFragment();
				}
				break;
			case TT237:
				switch (position) {
				case 0:
					return new com.galtatec.diagnostic2.ConfigFragment();
				case 1:
					return new com.galtatec.diagnostic2.CalibrationFragment();
				case 2:
					return new com.galtatec.diagnostic2.DiagnosticCenterFragment();
				}
				break;
			case TT238:
				switch (position) {
				case 0:
					return new com.galtatec.diagnostic3.ConfigFragment();
				case 1:
					return new com.galtatec.diagnostic3.CalibrationFragment();
				case 2:
					return new com.galtatec.diagnostic3.DiagnosticFragment();
				}
				break;
			case TT239:
				switch (position) {
				case 0:
					return new com.galtatec.calibration36.Tt239ConfigFragment();
				case 1:
					return new com.galtatec.calibration36.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration36.DiagnosticCenterFragment();
				}
				break;
			case TT333:
				switch (position) {
				case 0:
					return new com.galtatec.calibration37.TT333ConfigFragment();
				case 1:
					return new com.galtatec.calibration37.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration37.DiagnosticCenterFragment();
				}
				break;
			case TT335:
				switch (position) {
				case 0:
					return new com.galtatec.calibration3.InputConfigFragment();
				case 1:
					return new com.galtatec.calibration3.Ttx34CalibrationFragment();
				case 2:
					return new com.galtatec.calibration3.PollingFragment();
				}
				break;
			case TT334:
				switch (position) {
				case 0:
					return new com.galtatec.calibration2.TT334ConfigFragment();
				case 1:
					return new com.galtatec.calibration2.TableConfigFragment();
				case 2:
					return new com.galtatec.calibration2.Ttx34CalibrationFragment();
				case 3:
					return new com.galtatec.calibration2.DiagnosticCenterFragment();
				}
				break;
			case TT336:
				switch (position) {
				case 0:
					return new com.galtatec.agility.Tt336ConfigFragment();
				case 1:
					return new com.galtatec.agility.Ttx36CalibrationFragment();
				case 2:
					return new com.galtatec.agility.DiagnosticCenterFragment();
				}
				break;
			case TT337:
				switch (position) {
				case 0:
					return new com.galtatec.diagnostic.ConfigFragment();
				case 1:
					return new com.galtatec.diagnostic.CalibrationFragment();
				case 2:
					return new com.galtatec.diagnostic.DiagnosticFragment();
				}
				break;
			case TT338:
				switch (position) {
				case 0:
					return new com.galtatec.calibration4.TT336ConfigFragment();
				case 1:
					return new com.galtatec.calibration4.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration4.DiagnosticCenterFragment();
				}
				break;
			case TT339:
				switch (position) {
				case 0:
					return new com.galtatec.calibration5.Tt339ConfigFragment();
				case 1:
					return new com.galtatec.calibration5.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration5.DiagnosticFragment();
				}
				break;
			// TT351 is the only model with seven pages, in the same order as its seven tabs.
			case TT351:
				switch (position) {
				case 0:
					return new com.galtatec.agility2.Tt351ConfigFragment();
				case 1:
					return new com.galtatec.agility2.Tt351BridgeSetupFragment();
				case 2:
					return new com.galtatec.agility2.TT351ScalingFragment();
				case 3:
					return new com.galtatec.agility2.Tt351CalibrationFragment();
				case 4:
					return new com.galtatec.agility2.DiagnosticCenterFragment();
				case 5:
					return new com.galtatec.agility2.ShuntCalibrationFragment();
				case 6:
					return new com.galtatec.agility2.Tt351LoadCellCalFragment();
				}
				break;
			// Paired models share one fragment set, mirroring the paired reload cases in
			// onActivityResult.
			case uB30:
			case uB40:
				switch (position) {
				case 0:
					return new com.galtatec.calibration6.Ub31ConfigFragment();
				case 1:
					return new com.galtatec.calibration6.Ub31AccessoryFragment();
				case 2:
					return new com.galtatec.calibration6.CalibrationFragment();
				case 3:
					return new com.galtatec.calibration6.DiagnosticCenterFragment();
				}
				break;
			case uB31:
			case uB41:
				switch (position) {
				case 0:
					return new com.galtatec.accessory.Ub31ConfigFragment();
				case 1:
					return new com.galtatec.accessory.UB31AccessoryFragment();
				case 2:
					return new com.galtatec.accessory.CalibrationFragment();
				case 3:
					return new com.galtatec.accessory.DiagnosticCenterFragment();
				}
				break;
			case uB32:
			case uB42:
				switch (position) {
				case 0:
					return new com.galtatec.accessory2.Ub31ConfigFragment();
				case 1:
					return new com.galtatec.accessory2.Ub31AccessoryFragment();
				case 2:
					return new com.galtatec.accessory2.CalibrationFragment();
				case 3:
					return new com.galtatec.accessory2.DiagnosticCenterFragment();
				}
				break;
			// Breaks out to the placeholder fragment.
			case uB33:
				// This should never happen.
				break;
			case uB34:
			case uB35:
				switch (position) {
				case 0:
					return new com.galtatec.calibration7.Ub34ConfigFragment();
				case 1:
					return new com.galtatec.calibration7.Ub34AccessoryFragment();
				case 2:
					return new com.galtatec.calibration7.Ub34CalibrationFragment();
				case 3:
					return new com.galtatec.calibration7.DiagnosticCenterFragment();
				}
				break;
			case uB37:
				switch (position) {
				case 0:
					return new com.galtatec.accessory3.Ub37ConfigFragment();
				case 1:
					return new com.galtatec.accessory3.AccessoryFragment();
				case 2:
					return new com.galtatec.accessory3.Ub31CalibrationFragment();
				case 3:
					return new com.galtatec.accessory3.DiagnosticCenterFragment();
				}
				break;
			case uB39:
				switch (position) {
				case 0:
					return new com.galtatec.agility3.Ub39ConfigFragment();
				case 1:
					return new com.galtatec.agility3.CalibrationFragment();
				case 2:
					return new com.galtatec.agility3.DiagnosticCenterFragment();
				}
				break;
			case uB45:
				switch (position) {
				case 0:
					return new com.galtatec.calibration8.Ub45ConfigFragment();
				case 1:
					return new com.galtatec.calibration8.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration8.DiagnosticCenterFragment();
				}
				break;
			case uB47:
				switch (position) {
				case 0:
					return new com.galtatec.analogoutput.InputConfigFragment();
				case 1:
					return new com.galtatec.analogoutput.Ub47AccessoryFragment();
				case 2:
					return new com.galtatec.analogoutput.CalibrationFragment();
				case 3:
					return new com.galtatec.analogoutput.DiagnosticCenterFragment();
				}
				break;
			case uB49:
				switch (position) {
				case 0:
					return new com.galtatec.calibration9.Ub39ConfigFragment();
				case 1:
					return new com.galtatec.calibration9.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration9.DiagnosticCenterFragment();
				}
				break;			
			case uBSP_uB30:
			case uBSP_uB40:
				switch (position) {
				case 0:
					return new com.galtatec.calibration10.Ub30ConfigFragment();
				case 1:
					return new com.galtatec.calibration10.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration10.DiagnosticCenterFragment();
				}
				break;
			case uBSP_uB31:
			case uBSP_uB41:
				switch (position) {
				case 0:
					return new com.galtatec.agility.diagnostic.UbspUb30ConfigFragment();
				case 1:
					return new com.galtatec.agility.diagnostic.SP236CalibrationFragment();
				case 2:
					return new com.galtatec.agility.diagnostic.DiagnosticCenterFragment();
				}
				break;
			case uBSP_uB32:
			case uBSP_uB42:
				switch (position) {
				case 0:
					return new com.galtatec.calibration11.UbspUb30ConfigFragment();
				case 1:
					return new com.galtatec.calibration11.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration11.DiagnosticFragment();
				}
				break;
			case uBSP_uB33:
				// This should never happen.
				break;
			case uBSP_uB34:
			case uBSP_uB35:
				switch (position) {
				case 0:
					return new com.galtatec.calibration12.UbsUb34ConfigFragment();
				case 1:
					return new com.galtatec.calibration12.Sp236CalibrationFragment();
				case 2:
					return new com.galtatec.calibration12.DiagnosticCenterFragment();
				}
				break;
			case uBSP_uB37:
				switch (position) {
				case 0:
					return new com.galtatec.calibration13.Ub37ConfigFragment();
				case 1:
					return new com.galtatec.calibration13.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration13.DiagnosticFragment();
				}
				break;
			case uBSP_uB47:
				switch (position) {
				case 0:
					return new com.galtatec.calibration14.UbspUb34ConfigFragment();
				case 1:
					return new com.galtatec.calibration14.CalibrationFragment();
				case 2:
					return new com.galtatec.calibration14.DiagnosticCenterFragment();
				}
				break;
			default:
				break;
			}
		      
			/**
			 * The {@link SectionFragment} is a default fragment that will show up if none other have been initialized.
			 * It consists of a text label dependent on the given section number (position + 1). 
			 */
			SectionFragment fragment = new SectionFragment();
			// Reached for NONE, uB33, uBSP_uB33 or any position without a case; the label shows
			// position + 1, e.g. position 2 shows section 3.
			Bundle args = new Bundle();
			args.putInt(SectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			return fragment;
	}

		@Override
		public int getCount() {
			// Must agree with the tabs onCreate adds, since each tab position selects the page
			// with the same index.
			int pageCount = 3;
			// The page count depends on the last known device type.
			switch (modelType) {
			// These twelve models each add exactly one extra tab, Config Table or uBTA Config, so
			// 3 common pages plus 1 gives 4.
			case TT234:
			case TT334:
			case uB30:
			case uB31:
			case uB32:
			case uB34:
			case uB35:
			case uB37:
			case uB40:
			case uB41:
			case uB42:
			case uB47:
				pageCount = 4;
				break;
			// Three common pages plus Sensor Setup, Scaling, Shunt Calibration and Load Cell
			// Calibration gives 7.
			case TT351:
				pageCount = 7;
				break;
			// Covers NONE and the never-assigned uB33 values as well; getItem returns placeholders
			// for all three of their pages.
			default:
				pageCount = 3;					 
			}

			return pageCount;
		}	

	}


	/**
	 * A dummy fragment representing a section of the app. 
	 * In this case, it is just a label of the page number (position + 1) that was chosen by the Section Adapter.
	 */
	public static class SectionFragment extends Fragment {
		// The fragment argument representing the section number for this fragment.
		public static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * A public no-argument constructor lets the framework recreate the fragment; data comes
		 * only through setArguments.
		 */
		public SectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
			// Expects ARG_SECTION_NUMBER set by getItem and formats dummy_section_text with that
			// number.
			Bundle args = getArguments();
			((TextView) rootView.findViewById(android.R.id.text1)).setText(getString(R.string.dummy_section_text, new Object[]{args.getInt(ARG_SECTION_NUMBER)}));
			return rootView;
		}
	}


	/**
	 * Updates the footer of the app to show whether the app is in Demo Mode or connected
	 */
	Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through handler, so the footer can be updated directly.
			TextView mTextView = (TextView) findViewById(R.id.footer);

			// Only the presence of DEMO_MODE counts: any non-null value shows DEMO MODE, and
			// absence shows Connected.
			if (connectionManager.deviceProperties.get("DEMO_MODE") != null)
				mTextView.setText("Device status:  " + "DEMO MODE");
			else
				mTextView.setText("Device status:  " + "Connected");
		}
	};


	/**
	 * Shows the broadcast device status in the footer, then restores the regular status after five seconds
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TextView mTextView = (TextView) findViewById(R.id.footer);
			// A missing STATUS extra yields null, which the concatenation prints as the text
			// "null".
			mTextView.setText("Device status:  " + intent.getStringExtra("STATUS"));
			// Cancelling first and re-posting with 5000 ms keeps the broadcast text visible for
			// five seconds; another broadcast within that time restarts the five seconds before
			// statusUpdater restores the regular status.
			handler.removeCallbacks(statusUpdater);
			handler.postDelayed(statusUpdater, 5000);
		}
	};

}

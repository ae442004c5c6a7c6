package com.galtatec.acromagconfigapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtatec.accessory.AiConfigurator;
import com.galtatec.accessory.CalResult;
import com.galtatec.acromagagilityconfigtool.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@TargetApi(14)
public class ActivityHelp extends Activity
{
	private static int successColor = 0xff00aa00;
	
	private ConnectionManager connection;
	private ArrayList<String>deviceList;
	private boolean failed = false;
	private boolean ubspDevice = false;
	private boolean variantB = false;
	
	Handler handler = new Handler();
	private int step = 0;
	
	public boolean connected = false;
	
	public static void slideDown(Context ctx, View v)
    {
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);

        if (a != null)
        {
            a.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

    public static void slideUp(Context ctx, View v)
    {
        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);

        if (a != null)
        {
            a.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	connection = (ConnectionManager)getApplication();
    	
    	/*Inflate the correct help layout for the connected device*/
	    String deviceName = (String) connection.deviceProperties.get("DEVICE_NAME");
	    if(deviceName !=null)
	    {
	    	String subString = deviceName.substring(4, 6);
	    	if(subString.equals("-B"))
	    	{
	    		variantB = true;
	    	}
	    	
	    	if(deviceName.startsWith("uBSP"))
	    	{
	    		ubspDevice = true;
	    		setContentView(R.layout.activity_help_ubsp);
	    	}
	    	else
	    	{
	    		setContentView(R.layout.activity_help);
	    	}
	    }
	    else
	    {
	    	setContentView(R.layout.activity_help);
	    }
    	
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        TextView videoLinkView1 = (TextView)findViewById(R.id.VideoLink);
        
        String videoLink = getString(R.string.videolink);
        
        Spanned videoLinkSpan = Html.fromHtml(videoLink);
        
        videoLinkView1.setMovementMethod(LinkMovementMethod.getInstance());
        
        videoLinkView1.setText(videoLinkSpan);
        
    	ProgressBar progbar1 = (ProgressBar)findViewById(R.id.progbar1);
    	ProgressBar progbar2 = (ProgressBar)findViewById(R.id.progbar2);
    	ProgressBar progbar3 = (ProgressBar)findViewById(R.id.progbar3);
    	ProgressBar progbar4 = (ProgressBar)findViewById(R.id.progbar4);
    	
    	TextView result1 = (TextView)findViewById(R.id.resultText1);
    	TextView result2 = (TextView)findViewById(R.id.resultText2);
    	TextView result3 = (TextView)findViewById(R.id.resultText3);
    	TextView result4 = (TextView)findViewById(R.id.resultText4);
    	    	
    	progbar1.setVisibility(View.INVISIBLE);
    	progbar2.setVisibility(View.INVISIBLE);
    	progbar3.setVisibility(View.INVISIBLE);
    	progbar4.setVisibility(View.INVISIBLE);
    	result1.setText("");
    	result2.setText("");
    	result3.setText("");
    	result4.setText("");
    	
    	if(ubspDevice)
		{
    		ProgressBar progbar5 = (ProgressBar)findViewById(R.id.progbar5);
    		TextView result5 = (TextView)findViewById(R.id.resultText5);
    		
    		progbar5.setVisibility(View.INVISIBLE);
    		result5.setText("");
		}
    	
    	/*Test Details Button */
		final TextView testText = (TextView) findViewById(R.id.test_txt_help);
	    testText.setVisibility(View.GONE);
	    
		findViewById(R.id.test_help_button).setOnClickListener(new OnClickListener()
		{                                   
			@Override
			public void onClick(View v) 
			{  
		         TextView txtmsg = (TextView) findViewById(R.id.test_txt_help);
		         ImageView expandImg = (ImageView) findViewById(R.id.expand_iamge);
		         
		         if(txtmsg.isShown())
		         {
		           slideUp(ActivityHelp.this, txtmsg);                                 
		           txtmsg.setVisibility(View.GONE);
		           expandImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
		         }
		         else 
		         {
		            txtmsg.setVisibility(View.VISIBLE);
		            slideDown(ActivityHelp.this, txtmsg);
		            expandImg.setImageDrawable(getResources().getDrawable((R.drawable.ic_action_collapse)));
		         }
			 }
		 });
		
		findViewById(R.id.ButtonSelfTest).setOnClickListener(new OnClickListener()
		{
			  @Override
			  public void onClick(View v)
			  {
				ProgressBar progbar1 = (ProgressBar)findViewById(R.id.progbar1);
				ProgressBar progbar2 = (ProgressBar)findViewById(R.id.progbar2);
				ProgressBar progbar3 = (ProgressBar)findViewById(R.id.progbar3);
				ProgressBar progbar4 = (ProgressBar)findViewById(R.id.progbar4);
				    	
				TextView result1 = (TextView)findViewById(R.id.resultText1);
				TextView result2 = (TextView)findViewById(R.id.resultText2);
				TextView result3 = (TextView)findViewById(R.id.resultText3);
				TextView result4 = (TextView)findViewById(R.id.resultText4);
				    	
				progbar1.setVisibility(View.VISIBLE);
				progbar2.setVisibility(View.VISIBLE);
				progbar3.setVisibility(View.VISIBLE);
				progbar4.setVisibility(View.VISIBLE);
				result1.setText("");
				result2.setText("");
				result3.setText("");
				result4.setText("");
			    
			    if(ubspDevice)
				{
		    		ProgressBar progbar5 = (ProgressBar)findViewById(R.id.progbar5);
		    		TextView result5 = (TextView)findViewById(R.id.resultText5);
			    	    
		    		progbar5.setVisibility(View.VISIBLE);
		    		result5.setText("");
				}
			    	    
			    step = 0;
			    failed = false;
			    handler.removeCallbacks(statusUpdater);
			    handler.postDelayed(statusUpdater, 500);
			    handler.postDelayed(statusUpdater, 2000);
			    handler.postDelayed(statusUpdater, 1000);
			    handler.postDelayed(statusUpdater, 2500);   
			    
			    if(ubspDevice)
			    {
			    	handler.postDelayed(statusUpdater, 3000);
			    }
			  }
		});
			    
		findViewById(R.id.contactButton).setOnClickListener(new OnClickListener() 
		{
			@Override
			@SuppressLint("InflateParams")
			public void onClick(View v)
			{
				/*Inflate the popup dialog frame from its xml layout file
                  Create an alert builder
                  and set its view to the inflated layout */ 
                  
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHelp.this);
                LayoutInflater inflater = getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.dialog_contact,null));
			        
			    /*Add a negative button to the alert builder.*/       
                builder.setNegativeButton("OK", null);			        
			        
			    /*Create the alert dialog using builder.create()
			      Display the alert dialog with builder.show()*/
                                
                builder.create();		        
			    builder.show();    
			}
		});
    }
    
    Runnable statusUpdater = new Runnable()
    {
		@Override
		public void run() 
		{
			ProgressBar progbar1 = (ProgressBar)findViewById(R.id.progbar1);
	    	ProgressBar progbar2 = (ProgressBar)findViewById(R.id.progbar2);
	    	ProgressBar progbar3 = (ProgressBar)findViewById(R.id.progbar3);
	    	ProgressBar progbar4 = (ProgressBar)findViewById(R.id.progbar4);
	    	
	    	TextView result1 = (TextView)findViewById(R.id.resultText1);
	    	TextView result2 = (TextView)findViewById(R.id.resultText2);
	    	TextView result3 = (TextView)findViewById(R.id.resultText3);
	    	TextView result4 = (TextView)findViewById(R.id.resultText4);
	    	
	    	if(!ubspDevice)
	    	{
		    	switch(step)
		    	{
		    		case 0:
		    			progbar1.setVisibility(View.INVISIBLE);
		    			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				        boolean isDisabled = !btAdapter.isEnabled();
				        if(isDisabled)
				        {
				        	failed = true;
				        	result1.setText("DISABLED");
				        	result1.setTextColor(0xffff0000);				        	
				        }
				        else
				        {
				        	result1.setText("ENABLED");
				        	result1.setTextColor(successColor);
				        }
		    			break;
		    	
		    		case 1:
		    			progbar2.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result2.setText("FAILED");
		    				result2.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				deviceList = connection.listDeviceNames();
			
		    				if(connection.listDeviceNames().isEmpty() && connection.deviceProperties.get("DEVICE_NAME") == null)
		    				{
		    					failed=true;
		    					result2.setText("NO DEVICES FOUND");
		    					result2.setTextColor(0xffff0000);
		    				}
		    				else
		    				{
		    					result2.setText("DEVICE(S) DETECTED");
		    					result2.setTextColor(successColor);
		    				}
		    			}
		    			break;
		    	
		    		case 2:
		    			progbar3.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result3.setText("FAILED");
		    				result3.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				if(connection.deviceProperties.get("DEVICE_NAME") != null)
		    				{
		    					result3.setText(connection.deviceProperties.get("DEVICE_NAME") + " CONNECTED");
		    					result3.setTextColor(successColor);
		    					ByteBuffer readBuff = connection.readFirmwareNumberCommand();
		    					readBuff.order(ByteOrder.LITTLE_ENDIAN);
		    					
		    					int wifCode = readBuff.get(1);
		    			        
		    					if(wifCode!=0)
		    			        {
		    			        	connected=true;	
		    			        }
		    			        else
		    			        {
		    			        	connected=false;
		    			        }
		    				}
		    				else
		    				{
		    					failed=true;
		    					result3.setText("NOT CONNECTED");
		    					result3.setTextColor(0xffff0000);
		    				}
		    			}	    					
		    			break;
		    		
		    		case 3:
		    			progbar4.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result4.setText("FAILED");
		    				result4.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				if(variantB == false && connected)
		    				{
		    					ByteBuffer message = connection.readFirmwareNumberCommand();
		    					message.order(ByteOrder.LITTLE_ENDIAN);
		    					
		    					ByteBuffer firmwareReply = connection.readFirmwareNumberCommand();
		    			        firmwareReply.order(ByteOrder.LITTLE_ENDIAN);
		    			        
		    			        String firmVersion = "";
		    			        byte[] byteFV = new byte[9];
		    			        
		    			        for (int j=0; j<9; j++) 
		    			        {
		    			            byteFV[j] = firmwareReply.get(3+j);
		    			        }
		    			        
		    			        /*work incoming bytes into string*/
		    			        try
		    			        {
		    			        	firmVersion = new String(byteFV, "UTF-8");
		    			        } catch (UnsupportedEncodingException e)
		    			        {
		    			        	e.printStackTrace();
		    			        }
		    			    	
		    			        // remove null characters
		    			        firmVersion = firmVersion.toString();
		    					firmVersion = firmVersion.replaceAll("\\u0000", "");
		    			        connection.deviceProperties.put("FIRMWARE", firmVersion);
		    				
		    					// update display
		    					result4.setText("v: " + connection.deviceProperties.get("FIRMWARE"));
		    					result4.setTextColor(successColor);
		    				}
		    				else if(variantB)
		    				{
		    					if(connection.deviceProperties.get("FIRMWARE") != null)
		    					{
		    						result4.setText("v: " + connection.deviceProperties.get("FIRMWARE"));
			    					result4.setTextColor(successColor);
		    					}
		    					else
		    					{
		    						failed = true;
		    						result4.setText("READ FAILED");
			    					result4.setTextColor(0xffff0000);
		    					}
		    				}
		    				else
		    				{
		    					failed = true;
	    						result4.setText("READ FAILED");
		    					result4.setTextColor(0xffff0000);
		    				}
		    			}		    			
		    			break;
		    	}
		    	step++;
	    	}
	    	else
	    	{
	    		ProgressBar progbar5 = (ProgressBar)findViewById(R.id.progbar5);
	    		TextView result5 = (TextView)findViewById(R.id.resultText5);
	    		
	    		switch(step)
		    	{
		    		case 0:
		    			progbar1.setVisibility(View.INVISIBLE);
		    			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				        boolean isDisabled = !btAdapter.isEnabled();
				        if(isDisabled)
				        {
				        	failed = true;
				        	result1.setText("DISABLED");
				        	result1.setTextColor(0xffff0000);				        	
				        }
				        else
				        {
				        	result1.setText("ENABLED");
				        	result1.setTextColor(successColor);
				        }
		    			break;
		    	
		    		case 1:
		    			progbar2.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result2.setText("FAILED");
		    				result2.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				result2.setText("DEVICE(S) DETECTED");
		    				result2.setTextColor(successColor);
		    			}
		    			break;
		    	
		    		case 2:
		    			progbar3.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result3.setText("FAILED");
		    				result3.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				if(connection.deviceProperties.get("DEVICE_NAME") != null)
		    				{
		    					result3.setText(connection.deviceProperties.get("DEVICE_NAME") + " CONNECTED");
		    					result3.setTextColor(successColor);
		    				}
		    				else
		    				{
		    					failed=true;
		    					result3.setText("NOT CONNECTED");
		    					result3.setTextColor(0xffff0000);
		    				}
		    			}	    					
		    			break;
		    		
		    		case 3:
		    			progbar4.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result4.setText("FAILED");
		    				result4.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				if(connection.deviceProperties.get("FIRMWARE") != null)
		    				{
		    					result4.setText("v: " + connection.deviceProperties.get("FIRMWARE"));
		    					result4.setTextColor(successColor);
		    				}
		    				else
		    				{
		    					failed = true;
		    					result4.setText("READ FAILED");
		    					result4.setTextColor(0xffff0000);
		    				
		    				}
		    			}		    			
		    			break;
		    			
		    		case 4:
		    			progbar5.setVisibility(View.INVISIBLE);
		    			if(failed)
		    			{
		    				result5.setText("FAILED");
		    				result5.setTextColor(0xffff0000);
		    			}
		    			else
		    			{
		    				if(connection.deviceProperties.get("uBFIRMWARE") != null)
		    				{
		    					result5.setText("v: " + connection.deviceProperties.get("uBFIRMWARE"));
		    					result5.setTextColor(successColor);
		    				}
		    				else
		    				{
		    					failed = true;
		    					result5.setText("READ FAILED");
		    					result5.setTextColor(0xffff0000);
		    				}
		    			}		    			
		    			break;
		    	}
		    	step++;
	    	}
		}
    };
    
    BroadcastReceiver dataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction()))
			{
			    byte[] value = intent.getByteArrayExtra("VALUE");
			    if (value == null || value.length < 11)
			    {
			        return;
			    }
			    
			    byte[] byteFV = new byte[9];
		        String firmVersion = "";
		            
		        for (int j=0; j<9; j++) 
		        {
		            byteFV[j] = value[j+2];
		        }
		            
		        /*work incoming bytes into string*/
		        try
		        {
		        	firmVersion = new String(byteFV, "UTF-8");
		        } catch (UnsupportedEncodingException e)
		        {
		        	e.printStackTrace();
		        }
		                
		        /*remove null characters*/
		        firmVersion = firmVersion.toString();
		        firmVersion = firmVersion.replaceAll("\\u0000","");
		        connection.deviceProperties.put("FIRMWARE", firmVersion);
		            
		        /*update display*/
		        TextView firmText = (TextView)findViewById(R.id.resultText4);
				firmText.setText("v: " + connection.deviceProperties.get("FIRMWARE"));
				firmText.setTextColor(successColor);
				
		        CalResult calReq = messageParser.parseResponse(value);
				/*remove the pending status update runnables*/
		        handler.removeCallbacks(statusUpdater);
	            
		        /*act on calReq results*/
			    switch(calReq.getCode())
		            {		            
		                case 16:
		                	int wifCode = calReq.getValue();
		                	if(wifCode==1)
		                	{
		                		connected=true;	
		                	}
		                	else
		                	{
		                		connected=false;
		                	}
		                    break;

		                default:
		                    break;
		            }
			}
			handler.postDelayed(statusUpdater, 100);
		}
	};
	
	public static final AiConfigurator messageParser = new AiConfigurator();
	
	@Override
	public void onPause() 
	{
        super.onPause();
        unregisterReceiver(dataReceiver);
	}

	@Override
    public void onResume() 
	{
	    super.onResume();
	    registerReceiver(dataReceiver,new IntentFilter("com.galtatec.intent.DATAUPDATE"));
	}
}

/*
 * Polls a reading from sampler on a Handler timer and shows it either as one formatted text value
 * or as a scrolling point graph. In graph mode it can also record each sample to a CSV file in
 * public external storage, which can then be shared. Device settings come from the
 * deviceProperties map of the application's ConnectionManager: refreshViews reads the measurement
 * and polling type, and buildPollView rebuilds the display area for the chosen type. The Start
 * button clamps and rounds the poll period, opens the CSV writer when recording is wanted, and
 * posts pollRunnable, which reposts itself each period until Stop, Clear Data, onPause or hiding
 * removes it. The record checkbox carries the recording state: checked and unclickable means a
 * file is open, and Clear Data or onPause closes it.
 */
package com.galtatec.calibration36;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Expects the host activity's Application to be a ConnectionManager, which onCreate casts and
 * stores before any view code reads deviceProperties.
 */
public class DiagnosticCenterFragment extends Fragment
{
   // Instance Variables
   private ConnectionManager   connectionManager = null;
   /**
    * Created with the no-argument constructor, so it posts pollRunnable to the looper of the
    * thread that constructed the fragment.
    */
   private final Handler handler = new Handler();
   /**
    * Indexes into the Measurement_TT239 and Polling_Type string arrays. A pollingType of 0 selects
    * the text display and 1 selects the graph. refreshViews reloads both from deviceProperties.
    */
   private short pollingType = 0, measurement = 0;
   private boolean polling = false;
   /**
    * Poll period bounds in milliseconds. The period field is clamped into 100..60000 both when it
    * changes focus and when polling starts.
    */
   private int minPollFreq = 100;
   private int maxPollFreq = 60000;
   /**
    * Exists only after buildPollView has run in text mode; graph mode never creates it.
    */
   private ValueTextView valueView;
   private EditText pollFreqField;
   private com.jjoe64.graphview.GraphView graph;
   /**
    * Created once in onCreate and added to every newly built graph, so rebuilding the graph keeps
    * its points; only Clear Data empties it.
    */
   private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
   /**
    * Scratch holder reused for whichever string array is being read at the moment.
    */
   private String[] labels;
   private CheckBox recordBox;
   private ImageButton shareButton;
   /**
    * storageGranted caches the last hasStoragePermission result. recordRequested remembers that
    * the user ticked record, so refreshViews can tick the box again once permission is present.
    */
   private boolean storageGranted = false;
   private boolean recordRequested = false;

   /**
    * Static, so one instance is shared by every fragment; readCjcTemperature supplies each polled
    * value.
    */
   private final static DeviceConfig sampler = new DeviceConfig();
   /**
    * Builds a name of the form model_YYYYMMDDThhmmssZ.csv from the current UTC time. Month, day,
    * hour, minute and second are each padded to two digits, so a month value of 3 becomes "03".
    */
   private String createFileName()
   {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      String modelName;
      // Falls back to a fixed model name when no device name has been stored.
      if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
         modelName = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
      }
      else {
         modelName = "TT239";
      }
      // Drops every character outside A-Z, a-z and 0-9, so "AB-12 x" becomes "AB12x" and the name
      // contains only characters that are valid in a file name.
      modelName = modelName.replaceAll("[^A-Za-z0-9]", "");  // replace invalid characters with nothing
      Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
      String filename = modelName + "_" +  String.valueOf(calendar.get(Calendar.YEAR));  // start with YYYYMMDDThhmmss format
      // Calendar.MONTH is zero-based, hence the +1 before padding and appending.
      if ((calendar.get(Calendar.MONTH)+1) < 10)
      {
         filename = filename + "0" + String.valueOf(calendar.get(Calendar.MONTH)+1);
      }
      else
      {
         filename = filename + String.valueOf(calendar.get(Calendar.MONTH)+1);
      }
      if (calendar.get(Calendar.DAY_OF_MONTH) < 10)
      {
         // The "T" separates the date part from the time part.
         filename = filename + "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
      }
      else
      {
         filename = filename + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
      }
      if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
      {
         filename = filename + "0" + calendar.get(Calendar.HOUR_OF_DAY);
      }
      else
      {
         filename = filename + calendar.get(Calendar.HOUR_OF_DAY);
      }
      if (calendar.get(Calendar.MINUTE) < 10)
      {
         filename = filename + "0" + calendar.get(Calendar.MINUTE);
      }
      else
      {
         filename = filename + calendar.get(Calendar.MINUTE);
      }
      if (calendar.get(Calendar.SECOND) < 10)
      {
         // The trailing "Z" marks the time as UTC, matching the calendar's time zone.
         filename = filename + "0" + calendar.get(Calendar.SECOND) + "Z.csv";
      }
      else
      {
         filename = filename + calendar.get(Calendar.SECOND) + "Z.csv";
      }
      Log.i("file", "Created");
      return filename;
   }
   /**
    * Both properties are cast to short, so they must be stored as Short objects; any other boxed
    * type throws ClassCastException. It only resets the polling flag and the button label; it does
    * not cancel a pending pollRunnable.
    */
   private void refreshViews(View v)    // Updates the views to match the current device configuration.
   {
      // Values to determine what type of device the app is connected to.
      measurement = (short)connectionManager.deviceProperties.get("MEASUREMENT");
      pollingType = (short)connectionManager.deviceProperties.get("POLLING_TYPE");

      polling = false;
      Resources resources = getResources();
      Button startButton = (Button)v.findViewById(R.id.Start_Polling);
      startButton.setText("START POLLING");
      if (pollingType == 0 && valueView != null)
      {
         valueView.setText("");
      }
      // measurement must be a valid index into this array, or the lookup throws
      // ArrayIndexOutOfBoundsException.
      labels = resources.getStringArray(R.array.Measurement_TT239);    // measurement type names
      ((TextView)v.findViewById(R.id.TestInputType)).setText(labels[measurement]);

      labels = resources.getStringArray(R.array.Polling_Type);
      ((TextView)v.findViewById(R.id.Indicator_TextView)).setText(labels[pollingType]);

      // Rechecking here lets the box become ticked after permission is granted, provided the user
      // asked to record earlier.
      storageGranted = hasStoragePermission();
      if (recordRequested && storageGranted)
      {
         recordBox.setChecked(true);
      }
   }

   // Changes button to blue if touched
   private boolean handleTouchHighlight(View viewButton, MotionEvent buttonPress)
   {
      boolean selected = false;
      int action = buttonPress.getActionMasked();
      Rect hitRect = new Rect(viewButton.getLeft(), viewButton.getTop(), viewButton.getRight(), viewButton.getBottom());
      switch(action)
      {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN:
            viewButton.setBackgroundColor(0xFF33CCFF);   // make background light blue
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
            viewButton.setBackgroundColor(Color.WHITE);
            selected = hitRect.contains(viewButton.getLeft() + (int)buttonPress.getX(), viewButton.getTop() + (int)buttonPress.getY());   // true if user lifts up on button
            break;
         case MotionEvent.ACTION_MOVE:
            // Sliding outside the bounds drops the highlight early, before the finger is lifted.
            if (!hitRect.contains(viewButton.getLeft() + (int)buttonPress.getX(), viewButton.getTop() + (int)buttonPress.getY()))
            {
               viewButton.setBackgroundColor(Color.WHITE);
            }
            break;
         case MotionEvent.ACTION_CANCEL:
            viewButton.setBackgroundColor(Color.WHITE);
            break;
      }
      return selected;
   }

   /**
    * Empties GraphArea and adds a ValueTextView when pollingType is 0 or a new GraphView when it
    * is 1; any other value leaves the area empty.
    */
   private void buildPollView(View v)
   {
      Resources resources = getResources();
      LinearLayout graphArea = (LinearLayout)v.findViewById(R.id.GraphArea);
      Button clearButton = (Button)v.findViewById(R.id.Clear_Data);
      Button startButton = (Button)v.findViewById(R.id.Start_Polling);
      startButton.setText("START POLLING");
      // Filled with the minimum first because the graph branch parses this field and would fail on
      // an empty string.
      if (pollFreqField.getText().toString().isEmpty())
      {
         pollFreqField.setText(String.valueOf(minPollFreq));
      }
      graphArea.removeAllViews();

      switch (pollingType) {
         case 0:
            Typeface face=Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
            valueView = new ValueTextView(getActivity());
            valueView.setMaxLines(1);
            valueView.setTypeface(face);
            valueView.setTextColor(Color.parseColor("#56AACF"));
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
            valueView.setGravity(Gravity.CENTER_HORIZONTAL);
            valueView.setBackgroundColor(Color.WHITE);
            valueView.setText("");
            graphArea.addView(valueView);
            pollFreqField.setEnabled(true);
            pollFreqField.setAlpha(1.0f);
            break;
         case 1:
            // Each rebuild creates a fresh GraphView; the data lives in the shared series, not in
            // the view.
            graph = new com.jjoe64.graphview.GraphView(getActivity()); // build graph view
            if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
               graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
            }
            else {
               graph.setTitle("TT239 Polling Graph");
            }
            // A color value of 0 makes the plot background fully transparent.
            graph.getViewport().setBackgroundColor(0);
            // X labels show at least one fraction digit, so 2 seconds reads "2.0".
            NumberFormat XFormat = NumberFormat.getInstance();
            XFormat.setMinimumFractionDigits(1);
            NumberFormat YFormat = NumberFormat.getInstance();
            // Y labels have at least three integer and exactly three fraction digits, so 5.2
            // shows as 005.200.
            YFormat.setMinimumIntegerDigits(3);
            YFormat.setMinimumFractionDigits(3);
            YFormat.setMaximumFractionDigits(3);
            graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(XFormat, YFormat));
            graph.addSeries(series);
            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(0);
            // The visible X window in seconds is the period in milliseconds divided by 100, which
            // always spans ten sample periods. For example, 500 ms gives a 5 s window holding 10
            // points.
            graph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString())/100);
            graph.getViewport().setScrollable(true);
            graph.getViewport().setScalable(true);
            graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
            graph.getGridLabelRenderer().setNumHorizontalLabels(5);
            graph.getGridLabelRenderer().setNumVerticalLabels(6);
            graphArea.addView(graph);
            // Graph mode makes Clear Data and the record box usable again.
            clearButton.setAlpha(1.0f);
            clearButton.setClickable(true);
            recordBox.setAlpha(1.0f);
            recordBox.setClickable(true);
            break;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);  // inflate the layout
      recordBox = (CheckBox)v.findViewById(R.id.record);
      shareButton = (ImageButton)v.findViewById(R.id.shareButton);
      Button clearButton = (Button)v.findViewById(R.id.Clear_Data);
      pollFreqField = (EditText)v.findViewById(R.id.pollFreq);
      // Sharing stays disabled until Clear Data closes a finished recording.
      shareButton.setAlpha(0.5f);
      shareButton.setClickable(false);
      shareButton.setEnabled(false);
      // Views are refreshed only when a device name is known; onResume leaves the screen when none
      // is present.
      if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
      {
         refreshViews(v);
      }
      buildPollView(v);

      // validate polling frequency when focus changes
      v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         // Runs on both gaining and losing focus. It clamps the value, truncates it to a whole
         // number, then rounds down to a multiple of 100: "50" becomes 100, "70000" becomes 60000,
         // and "2550.9" becomes 2550 and then 2500.
         public void onFocusChange(View v, boolean hasFocus)
         {
            if (pollFreqField.getText().toString().isEmpty())
            {
               pollFreqField.setText(String.valueOf(minPollFreq));
            }
            // Set lower bound on polling frequency
            if (Double.parseDouble(pollFreqField.getText().toString()) < minPollFreq) {
               pollFreqField.setText(String.valueOf(minPollFreq)); // below the 100ms limit
            }
            // set upper bound on polling frequency
            if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollFreq)
            {
               pollFreqField.setText(String.valueOf(maxPollFreq)); // above the 60000ms limit
            } //   round down to 100's precision (tenths of second)
            Long pollFreqWhole = Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()));
            // Integer division discards the remainder, so 2550/100*100 = 2500.
            pollFreqWhole = ((pollFreqWhole)/100)*100;
            pollFreqField.setText(pollFreqWhole.toString());
         }
      });

      // listen for sharebutton click
      v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
         // Uses outputFile from the most recent recording; this button is only enabled after Clear
         // Data has closed that file.
         public void onClick(View view)
         {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            Uri uri = Uri.fromFile(outputFile);
            // From API 24, file URIs passed to other apps are rejected, so the file is exposed
            // through FileProvider; the authority must match a provider declared for the app.
            if(Build.VERSION.SDK_INT > 23)   // SDK 24 and higher shares the file through a content URI
            {
               Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", outputFile);
               shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            }
            else
            {
               shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Lets the user pick the app that receives the CSV attachment.
            startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
         }
      });

      // listen if record box is clicked
      v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v)
         {
            // Mirrors the user's choice into recordRequested before the permission check. Without
            // permission, the box is unticked and a dialog explains why access is needed.
            storageGranted = hasStoragePermission();
            if(recordBox.isChecked())
            {
               recordRequested = true;
            }
            else
            {
               recordRequested = false;
            }
            if(!storageGranted)
            {
               recordBox.setChecked(false);
               AlertDialog.Builder storageDialog = new AlertDialog.Builder(getActivity());
               storageDialog.setTitle("This app needs storage access");
               storageDialog.setMessage("Storage permission is necessary to save the input data.");
               storageDialog.setPositiveButton(android.R.string.ok, null);
               storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @TargetApi(23)
                  public void onDismiss(DialogInterface dialog) {
                     // The runtime permission request is made only after the explanation dialog is
                     // dismissed; request code 1 identifies it.
                     requestPermissions( new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                  }
               });
               storageDialog.show();
            }
            // Re-ticks the box if permission is now held and recording was requested.
            refreshViews(getView());
         }
      });

      // Listen for the polling type touches.
      v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener()
       {
          // Returns true for every event so the view keeps receiving MOVE and UP, which the
          // highlight logic needs.
          public boolean onTouch(View view, MotionEvent motionEvent)
          {
             if(handleTouchHighlight(view, motionEvent))
             {
                view.performClick();
                Intent customList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                customList.putExtra("StringListId", R.array.Polling_Type);    // pass polling type array
                customList.putExtra("SelectedItem", (int)pollingType);
                customList.putExtra("Header", "Indicator Options");
                // Request code 6 is the one onActivityResult matches to read back the chosen
                // polling type.
                startActivityForResult(customList, 6);
                getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
             }
             return true;
          }
       });

      // Local reference captured by the Start listener to toggle its label.
      Button startButton = (Button)v.findViewById(R.id.Start_Polling);

      //  Start Polling button.
      v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // Sharing is disabled on every press, because a new recording may replace outputFile.
            shareButton.setAlpha(0.5f);
            shareButton.setClickable(false);
            shareButton.setEnabled(false);
            if (polling)   // If already polling then stop and change text to start polling.
            {
               handler.removeCallbacks(pollRunnable);
               startButton.setText("START POLLING");
               polling = false;
               valueView.setText("");
               pollFreqField.setEnabled(true);
               pollFreqField.setAlpha(1.0f);
               // A checked box stays locked after stopping, so the open file keeps receiving data
               // across stop and start until Clear Data or onPause closes it.
               if(recordBox.isChecked())
               {
                  recordBox.setAlpha(0.5f);
                  recordBox.setClickable(false);
               }
               else
               {
                  recordBox.setAlpha(1.0f);
                  recordBox.setClickable(true);
               }
            }
            else   // Not polling.
            {
               // A new file is opened only when the box is checked and still clickable, meaning no
               // recording is currently open; a locked box keeps writing to the existing writer.
               if (recordBox.isClickable() && recordBox.isChecked()) {  // user wants to record a file
                  getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // no sleep while recording
                  clearButton.setText("SAVE & CLEAR");
                  Log.i("file","Starting");
                  String fileName = createFileName();                       // Build file name
                  Log.i("filename", fileName);

                  // Creates the named folder in public external storage if it is absent. The
                  // result is ignored, so a failure shows up as an IOException from FileWriter.
                  File autoSaveDirectory = Environment.getExternalStoragePublicDirectory("Galtatec");
                  autoSaveDirectory.mkdir();
                  outputFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName);
                  try
                  {  // create file and set up csv writer
                     Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                     // FileWriter creates the file, or truncates an existing file with the same
                     // name.
                     writer = new FileWriter(outputFile);
                     Log.i("file","started");
                  }
                  catch (IOException e)
                  {
                     // On failure the box is unticked so pollRunnable will not write, and the
                     // screen-on flag and button label are restored.
                     e.printStackTrace();
                     recordBox.setChecked(false);
                     recordRequested = false;
                     getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                     clearButton.setText("CLEAR DATA");
                  }
               }
               // Applies the same clamp and rounding as the focus listener, because the field may
               // not have lost focus since it was edited.
               if (pollFreqField.getText().toString().isEmpty())
               {
                  pollFreqField.setText(String.valueOf(minPollFreq));
               }
               // Set lower bound on polling frequency
               if(Double.parseDouble(pollFreqField.getText().toString()) < minPollFreq)
               {
                  pollFreqField.setText(String.valueOf(minPollFreq)); // below the 100ms limit
               }
               // set upper bound on polling frequency
               if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollFreq)
               {
                  pollFreqField.setText(String.valueOf(maxPollFreq)); // above the 60000ms limit
               }

               Long pollFreqWhole = Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()));
               pollFreqWhole = ((pollFreqWhole)/100)*100;
               pollFreqField.setText(pollFreqWhole.toString());

               // An enabled field means polling is not locked in, so the display is rebuilt for
               // the current pollingType; the shared series keeps its points.
               if(pollFreqField.isEnabled())       // Haven't polled yet or clear data since last poll
               {
                  buildPollView(getView());
               }
               pollFreqField.setEnabled(false);
               pollFreqField.setAlpha(0.5f);
               // The first sample is taken one full period after the press, not immediately.
               handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
               startButton.setText("STOP POLLING");
               polling = true;
               // The record box is locked while polling so recording cannot be toggled mid-run.
               recordBox.setAlpha(0.5f);
               recordBox.setClickable(false);
            }
         }
      });

      //  Clear data.
      v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            // Empties the shared series, so the next graph starts with no points.
            series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
            clearButton.setText("CLEAR DATA");
            // Checked and locked means a recording file is open. It is closed, passed to the media
            // scanner so other apps can see it, and sharing is then enabled.
            if(recordBox.isChecked() && !recordBox.isClickable())
            {
               getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               try {
                  writer.close();
                  MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                          new String[] { outputFile.toString() },
                                          null, new MediaScannerConnection.OnScanCompletedListener() {
                                             public void onScanCompleted(String path, Uri uri) {
                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                             }
                                          }

                  );
                  Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
               } catch (IOException e)
               {
                  e.printStackTrace();
               }
               recordBox.setAlpha(1f);
               recordBox.setClickable(true);
               shareButton.setAlpha(1f);
               shareButton.setClickable(true);
               shareButton.setEnabled(true);
            }
            pollFreqField.setEnabled(true);
            pollFreqField.setAlpha(1.0f);

            handler.removeCallbacks(pollRunnable);
            polling = false;
            buildPollView(getView());
            // Sets the time one period below zero so the first sample after a clear lands at x=0;
            // for example, 500 ms gives -0.5, and the first poll adds 0.5 to reach 0.0.
            elapsedSeconds = -(Double.parseDouble(pollFreqField.getText().toString())/1000);
         }
      });
      return v;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Cancelled or failed results leave the current polling type unchanged.
      if(resultCode == Activity.RESULT_OK)
      {
         switch(requestCode)
         {
            case 6:
               pollingType = (short)data.getIntExtra("ReturnSelected", 0);    // grab current polling type
               // Stored back into deviceProperties because refreshViews reloads pollingType from
               // there and would otherwise overwrite the choice.
               connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
               refreshViews(getView());
               buildPollView(getView());
               break;
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // connectionManager must be set here, before onCreateView reads deviceProperties.
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      connectionManager = (ConnectionManager)getActivity().getApplication();
      // Writes the field's initial value 0 as a Short, so every newly created fragment starts in
      // text mode.
      connectionManager.deviceProperties.put("POLLING_TYPE", pollingType); 

      series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[] {});
   }

   /**
    * On API 23 and later the write permission is checked at runtime; earlier versions grant it at
    * install, so the method returns true.
    */
   public boolean hasStoragePermission()
   {
      // Check device storage privilege for save data option
      if(Build.VERSION.SDK_INT >= 23) // Marshmallow required
      {
         int writePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if(writePermission == PackageManager.PERMISSION_GRANTED)
         {
            return true;
         }
         return false;
      }
      else	// Pre-Marshmallow
      {
         return true;
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Hides any soft keyboard so the period field is not focused for typing when the screen
      // first appears.
      InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    // hide keyboard
      imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
   }

    // Stops polling and refreshes the views when the screen is hidden.
	@Override
   public void setUserVisibleHint(boolean isVisibleToUser)
   {
      // Acts only while resumed. Hiding the page stops the timer but leaves any open recording
      // file open.
      super.setUserVisibleHint(isVisibleToUser);
      if (isResumed())
      {
         if (!isVisibleToUser)
         {
            // When hidden, polling stops and the views reload from the device properties.
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshViews(getView());
         }
      }
   }
	
	@Override
   public void onResume()
   { 
	   super.onResume();
	   // Runs before the device check, so the display area is built even when the screen is about
	   // to be left.
	   buildPollView(getView());  
       if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)     // no connected device
       {
          NavUtils.navigateUpFromSameTask(getActivity());
       }
       else
       {
          refreshViews(getView());
       }
   }

   @Override
   public void onPause() 
   {
	   super.onPause();
       // An open recording is closed and scanned here, because the fragment may not come back
       // before the writer is needed again.
       if(recordBox.isChecked() && !recordBox.isClickable())
       {
          getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          try {
             writer.close();
             MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                     new String[] { outputFile.toString() }, null,
                     new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                           Log.i("ExternalStorage", "Scanned " + path + ":");
                           Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                     });
             Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
          }
          catch (IOException e)
          {
             e.printStackTrace();
          }
       }
       // Removing the pending callback ends the self-reposting poll loop.
       handler.removeCallbacks(pollRunnable);
       polling = false;
   }
   
   /**
    * Takes one reading, then either shows it as text or appends it to the graph and, when
    * recording, to the CSV. It then reposts itself using the field's current period, so it keeps
    * running until removeCallbacks cancels it.
    */
   private final Runnable pollRunnable = new Runnable()         // polling task
   {
      @Override
      public void run()
      {
         float temperature;
         temperature = sampler.readCjcTemperature();
         switch(pollingType)
         {
            case 0:     // text polling type
               Resources resources = getResources();
               labels = resources.getStringArray(R.array.Poll_Units_TTx3x);
               // Three decimals in the default locale, so some locales show a decimal comma.
               String temp = String.format(Locale.getDefault(), "%.3f", temperature);  
               // A measurement other than 0 or 1 leaves the previous text unchanged.
               switch (measurement)
               {
                  case 0:     // Frequency
                     valueView.setText(temp + resources.getString(R.string.Unit_Frequency));
                     break;
                  case 1:     // Percent
                     valueView.setText(temp + resources.getString(R.string.Unit_Percent));
                     break;
               }
               valueView.refresh();
               break;
            case 1:     // graphical polling type
               // Advances time by one period in seconds; for example, 500 ms adds 0.5.
               elapsedSeconds = elapsedSeconds + (Double.parseDouble(pollFreqField.getText().toString())/1000);
               // Scrolls to the newest point and keeps at most 5000 points, dropping the oldest.
               series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds,temperature), true, 5000);

               // Only graph mode writes to the file; text mode never records.
               if(recordBox.isChecked())
               {
                  final String COMMA = ",";
                  final String NEWLINE = "\n";
                  try     // write Datapoint to file
                  {
                     // Locale.US forces a decimal point so the comma separator stays unambiguous;
                     // 1.5 s with a reading of 23.25 writes "1.5,23.25".
                     writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) + COMMA + String.valueOf(temperature) + NEWLINE);
                     Log.i("data","written");
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     Log.i("write","failed");
                     // Unticking the box stops later writes; the writer is closed so the partial
                     // file is released.
                     recordRequested = false;
                     recordBox.setChecked(false);
                     getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                     try
                     {
                        writer.close();
                     }
                     catch (IOException closeError)
                     {
                        closeError.printStackTrace();
                     }
                  }
               }
               break;
         }
         // Reposting with the current field value keeps the loop going at the validated period.
         handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
      }
   };
   /**
    * outputFile and writer are set only when recording starts and are used by the poll task, Clear
    * Data and onPause().
    */
   private double elapsedSeconds;
   private File outputFile;
   private FileWriter writer;
}

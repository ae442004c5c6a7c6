/*
 * Reads and writes a channel's configuration in device EEPROM through the application's
 * ConnectionManager, and converts between raw 16-bit counts and real-world values for each input
 * type. readSettings stores CHANNEL, INPUT_TYPE, FILTER_LEVEL, OUTPUT_TYPE (as Byte) and SCALE_LOW
 * and SCALE_HIGH (as Float) in deviceProperties. writeSettings and readInputValue cast those same
 * keys back, so they depend on the values having been stored with these types. Each public method
 * fetches the connection again from the application context.
 */
package com.galtatec.diagnostic;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelSettings {

  // Shared connection parameters and activity context.
  private ConnectionManager connection;

  public void readSettings() {
	    connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		double scaleLow, scaleHigh;
		// Reads start at offset 3 of each reply, so its first three bytes are skipped. Channel,
		// input type and filter level are consecutive bytes, and offset 9 holds the output type.
		ByteBuffer epromBuf = connection.readEepromCommand(0x08080038, 16);
		epromBuf.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) epromBuf).position(3);
		byte channel = epromBuf.get();
		connection.deviceProperties.put("CHANNEL", channel);
		byte inputType = epromBuf.get();
		connection.deviceProperties.put("INPUT_TYPE", inputType);
		byte filterLevel = epromBuf.get();
		connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
		((Buffer) epromBuf).position(9);
		byte outputType = epromBuf.get();
		connection.deviceProperties.put("OUTPUT_TYPE", outputType);
		// The second block holds two little-endian shorts, high limit first and then low limit.
		epromBuf = connection.readEepromCommand(0x080800A0, 8);
		epromBuf.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) epromBuf).position(3);
		short rangeHigh = epromBuf.getShort();
		short rangeLow =  epromBuf.getShort();
		// For example, input type 2 with raw 25000 gives 25000/5000 = 5.0.
		scaleLow = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), rangeLow);
		scaleHigh = rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), rangeHigh);
		// Stored as Float because writeSettings casts these entries back with (float).
		connection.deviceProperties.put("SCALE_LOW", (float)scaleLow);
		connection.deviceProperties.put("SCALE_HIGH", (float)scaleHigh);
 }
 
 public boolean writeSettings () {
	    connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
	    boolean success = false;
	    short highRaw, lowRaw;
	    ByteBuffer checkBuf1;
		ByteBuffer buf8 = ByteBuffer.allocate(8);
		ByteBuffer buf4 = ByteBuffer.allocate(4);
		buf8.order(ByteOrder.LITTLE_ENDIAN);
		buf4.order(ByteOrder.LITTLE_ENDIAN);
		
		// Fetch device properties.
		double scaleLow = (float)connection.deviceProperties.get("SCALE_LOW");
		double scaleHigh = (float)connection.deviceProperties.get("SCALE_HIGH");
		byte channelType = (byte)(0);
		// Input types 4 and above give channel type 0, and lower types give 1; the initial value
		// is always overwritten.
		if ((byte)connection.deviceProperties.get("INPUT_TYPE") >= 4) channelType = 0;
		else channelType = 1;
		byte inputType = (byte)connection.deviceProperties.get("INPUT_TYPE");	
		
		// Push inputs to buffer.
		((Buffer) buf8).clear();
		// Byte layout: channel type, input type, filter level, three zero bytes, output type. The
		// eighth byte stays zero from allocate.
		buf8.put(channelType);
		buf8.put(inputType);
		buf8.put((byte)connection.deviceProperties.get("FILTER_LEVEL"));
		buf8.put((byte)0x00);
		buf8.put((byte)0x00);
		buf8.put((byte)0x00);
		buf8.put((byte)connection.deviceProperties.get("OUTPUT_TYPE"));
		// After rewind, all 8 bytes of capacity are copied, including that trailing zero byte.
		byte byteArray[] = new byte[buf8.capacity()];
		((Buffer) buf8).rewind();
		buf8.get(byteArray, 0, byteArray.length);
		
		// Send bytes to device. 
		checkBuf1 = connection.writeEepromCommand(8, byteArray);
		checkBuf1.order(ByteOrder.LITTLE_ENDIAN);

		// Convert scale values to raw.
		lowRaw = valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleLow);
		highRaw = valueToRaw((byte)connection.deviceProperties.get("INPUT_TYPE"), scaleHigh);
		
		// Push inputs to buffer.
		((Buffer) buf4).clear();
		// High is written before low, the same order readSettings reads them in.
		buf4.putShort(highRaw);
		buf4.putShort(lowRaw);
		byteArray = new byte[buf4.capacity()];
		((Buffer) buf4).rewind();
		buf4.get(byteArray, 0, byteArray.length);

		// Send bytes to device. 
		ByteBuffer checkBuf2 = connection.writeEepromCommand(0x70, byteArray);
		checkBuf2.order(ByteOrder.LITTLE_ENDIAN);
	    
		// Both writes are always sent, but success requires status byte 2 to be 1 in both replies.
		if (checkBuf1.get(2) != 1 || checkBuf2.get(2) != 1) success = false;
		else success = true;	

		return success;
	    
  }
  
  public float readInputValue () {
    float inputValue;
    short rawValue;
    connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
    ByteBuffer inputBuffer = connection.readInputsCommand();
	// Unlike the EEPROM replies, the input reading is decoded big-endian from offset 3.
	inputBuffer.order(ByteOrder.BIG_ENDIAN);
	((Buffer) inputBuffer).position(3);
	rawValue = inputBuffer.getShort();
	inputValue = (float)rawToValue((byte)connection.deviceProperties.get("INPUT_TYPE"), rawValue);
	return inputValue;
  }
  
  /**
   * Both sign branches compute the same division. Types 0 and 1 divide by 2500, types 2 and 3 by
   * 5000, and types 4 and 5 by 25000; any other type returns 0. For example, type 0 with raw
   * −25000 gives −10.0. A null type throws when it is unboxed by the switch.
   */
  private double rawToValue(Byte type, Short value) {
	  double realWorld = 0;
	  switch (type) {
		case 0: if (value>0) realWorld = (double)value/2500;
				else realWorld = (double) value / 2500;
				break;
		case 1: if (value>0) realWorld = (double)value/2500;
				else realWorld = (double) value / 2500;
				break;
		case 2: if (value>0) realWorld = (double)value/5000;
				else realWorld = (double) value / 5000;
				break;
		case 3: if (value>0) realWorld = (double)value/5000;
				else realWorld = (double) value / 5000;
				break;
		case 4: if (value>0) realWorld = (double)value/25000;
				else realWorld = (double) value / 25000;
				break;
		case 5: if (value>0) realWorld = (double)value/25000;
				else realWorld = (double) value / 25000;
				break;
	  }
	return realWorld;
  }
  
  /**
   * This inverts rawToValue: each formula simplifies to value times the same divisor. For example,
   * type 0 with 3.2 gives (13.2)*2500−25000 = 8000. Unknown types return 0. The rounded long is
   * narrowed to short, so results outside −32768..32767 wrap; type 4 with 2.0 gives 50000, which
   * becomes −15536.
   */
  private short valueToRaw (Byte type, double value) {
	  short rawValue = 0;
	  double realWorld;
	  switch (type) {
		case 0: realWorld = (value+10)*2500-25000;
				rawValue = (short) Math.round(realWorld);
				break;
		case 1: realWorld = (value)*2500;
				rawValue = (short) Math.round(realWorld);
				break;
		case 2: realWorld = (value-5)*5000+25000;
				rawValue = (short) Math.round(realWorld);
				break;
		case 3: realWorld = (value)*5000;
				rawValue = (short) Math.round(realWorld);
				break;
		case 4: realWorld = (value+1)*25000-25000;
				rawValue = (short) Math.round(realWorld);
				break;
		case 5: realWorld = (value)*25000;
				rawValue = (short) Math.round(realWorld);
				break;
	  }
	return rawValue;
  }
	  
	
}

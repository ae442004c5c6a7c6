/*
 * Moves a device's settings between its EEPROM and the shared deviceProperties map.
 * readConfiguration decodes the channel 1 and channel 2 setup and scaling blocks into that map,
 * sendConfiguration encodes the same keys back into four EEPROM writes, and readValue decodes live
 * input readings. Raw counts become engineering values through rawToValue and go back through
 * valueToRaw, with the conversion chosen by the stored input type. readValue and sendConfiguration
 * unbox keys that readConfiguration stores, so a missing key there throws a NullPointerException.
 */
package com.galtatec.calibration19;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {

	/**
	 * Reassigned from the application context at the start of every public method; the private
	 * converters read deviceProperties through it, so they only work after a public method has set
	 * it.
	 */
	private ConnectionManager connection;

	/**
	 * Converts a raw count to an engineering value by input type; any type outside 0 to 9 yields
	 * 0. Channel 2 values are also converted here, and they use the shared TEMPERATURE_UNIT key
	 * because no per-channel unit is stored.
	 */
	private double rawToValue(Byte inputType, int rawValue) {

		double data = 0;

		switch (inputType) {
			case(0):
			case(1):
			case(2):
			case(3):
			case(4):
			case(5):
			case(6):
			case(7):
				// Example: a raw 1048476 exceeds 524288, becomes 1048476 - 1048576 = -100, and so
				// gives -1.00 degrees Celsius.
				if (rawValue > 524288) rawValue = rawValue - 1048576; // Convert 20bit two's complement to int.
				// Temperature types 0 to 7 all share this scale, for example raw 2550 gives 25.50.
				data = (double)rawValue / 100.0; // Represented in hundredths of a degree Celsius.

				// Handle temperature units
				if(((Byte)connection.deviceProperties.get("TEMPERATURE_UNIT")).byteValue() == 0) { // Fahrenheit
					// Example: 25.50 Celsius becomes 1.8 * 25.5 + 32 = 77.9.
					data = ChannelConfig.this.toFahrenheit(data);
				}
				break;
			case(8):
				data = (double)rawValue / 250.0; // Represented in 1/250ths.
				break;
			case(9):
				data = (double)rawValue / 25.0; // Represented in 1/25ths.
				break;
			default:
				break;
		}
		return data;
	}

	/**
	 * Inverse of rawToValue. The product is rounded to the nearest count, so a value landing just
	 * below a whole count keeps it: 0.29f times 100 is 28.99999... and becomes 29.
	 */
	private int valueToRaw(Byte inputType, double val) {
		int raw = 0;

		// Mirrors rawToValue case by case, so a value read back and written unchanged returns its
		// original count.
		switch (inputType) {
			case(0):
			case(1):
			case(2):
			case(3):
			case(4):
			case(5):
			case(6):
			case(7):
				if(((Byte)connection.deviceProperties.get("TEMPERATURE_UNIT")).byteValue() == 0) { // Fahrenheit
					// The device stores Celsius counts, so a Fahrenheit entry is converted before
					// scaling; 77.9 becomes 25.5 and then raw 2550.
					val = ChannelConfig.this.toCelsius(val);
				}
				raw = (int)Math.round(val * 100); // Represented in hundredths of a degree Celsius.
				break;
			case(8):
				// Algebraically this is val * 250; for example 2.5 gives 102.5 * 250 - 25000 =
				// 625, and rawToValue turns 625 back into 2.5.
				raw = (int)Math.round((100.0 + val) * 250.0 + -25000.0); // Represented in 1/250ths.
				break;
			case(9):
				raw = (int)Math.round(val * 25.0); // Represented in 1/25ths.
				break;
			// Unknown input types are written as raw 0.
			default:
				break;
		}

		return raw;
	}

	public double toCelsius(double f) {
		// Example: 212 becomes 180 * 5/9 = 100.
		return (f - 32) * (5.0 / 9.0);
	}

	/**
	 * Unit code 0 is treated as Fahrenheit and 1 as Celsius; any other pair, including equal
	 * units, returns the input unchanged. Example: 212 from 0 to 1 gives 100.
	 */
	public double convertTemperature(double valueIn, int fromUnit, int toUnits) {
		double converted = valueIn;

		switch (fromUnit) {
			case 0:
				switch (toUnits) {
					case 1:
						converted = (converted - 32) * (5.0 / 9.0);
				}
				break;
			case 1:
				switch (toUnits) {
					case 0:
						converted = converted * (9.0 / 5.0) + 32;
				}
				break;
		}
		return converted;


	}


	/**
	 * Returns a live input reading for channel 0 or 1 converted by that channel's stored input
	 * type; any other channel number returns 0.
	 */
	public float readValue(byte channel) {

		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		ByteBuffer b = connection.readInputsCommand();
		// Live readings are big-endian, unlike the little-endian EEPROM blocks read and written
		// below.
		b.order(ByteOrder.BIG_ENDIAN);
		// The reply's first three bytes are skipped; channel 0's 32-bit count occupies bytes 3 to
		// 6.
		b.position(3);

		double x = 0;

		if(channel == 0) {
			int inputRawValue = b.getInt();
			x = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), inputRawValue);
		} else if (channel == 1) {
			// Channel 1's count follows directly after channel 0's, at bytes 7 to 10.
			b.position(7);
			int inputRawValue2 = b.getInt();
			x = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE2"), inputRawValue2);
		}

		return (float)x;
	}

	/**
	 * Fills deviceProperties from four EEPROM reads, two blocks per channel; every reply is
	 * decoded little-endian from offset 3.
	 */
	public void readConfiguration() {

		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		// ********************** Read the configuration from the E2 Section ***************
		ByteBuffer b = connection.readEepromCommand(0x8080038, 16);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.position(3);
		// These relative gets consume bytes 3 to 8 in order, so this put order fixes the field
		// layout.
		connection.deviceProperties.put("CHANNEL", b.get());
		byte inputType = b.get();
		connection.deviceProperties.put("INPUT_TYPE", inputType);
		connection.deviceProperties.put("FILTER_LEVEL", b.get());
		connection.deviceProperties.put("BREAK_DIRECTION", b.get());
		connection.deviceProperties.put("TEMPERATURE_UNIT", b.get());
		connection.deviceProperties.put("CJC_CONTROL", b.get());
		// Bytes 9 and 10 are skipped; the output types and operating mode follow at 11 to 13.
		b.position(3 + 8); // Skip reserved bytes
		byte ioutType = b.get();
		connection.deviceProperties.put("IOUT_TYPE_CH1", ioutType);
		byte voutType = b.get();
		connection.deviceProperties.put("VOUT_TYPE_CH1", voutType);
		byte opMode = b.get();
		connection.deviceProperties.put("OP_MODE", opMode);

		ByteBuffer c = connection.readEepromCommand(0x80800a0, 24);
		c.order(ByteOrder.LITTLE_ENDIAN);
		c.position(3);
		int mvaluehigh = c.getInt();
		// The two input scaling counts come first, high before low, at bytes 3 to 10.
		int mvaluelow = c.getInt();

		// Read-back the analog output values and update
		c.position(3 + 8);
		double iouthigh = c.getInt();
		double ioutlow = c.getInt();
		double vouthigh = c.getInt();
		double voutlow = c.getInt();

		// Example: a stored count of 40000 becomes 40000 / 2000 = 20.0.
		connection.deviceProperties.put("SCALE_IOUT_LOW", (float)(ioutlow / 2000.0)); // Fixed point, scaled by 2000.
		connection.deviceProperties.put("SCALE_IOUT_HIGH", (float)(iouthigh / 2000.0));
		connection.deviceProperties.put("SCALE_VOUT_LOW", (float)(voutlow / 2000.0));
		connection.deviceProperties.put("SCALE_VOUT_HIGH", (float)(vouthigh / 2000.0));

		// Read-back the input scaling values and update
		double inLow = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), mvaluelow);
		double inHigh = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), mvaluehigh);
		connection.deviceProperties.put("SCALE_LOW", (float)inLow);
		connection.deviceProperties.put("SCALE_HIGH", (float)inHigh);


		// ********************** Read the configuration from the E2 Section For Channel 2 ***************
		ByteBuffer d = connection.readEepromCommand(0x80800cc, 16);
		d.order(ByteOrder.LITTLE_ENDIAN);
		d.position(3);
		connection.deviceProperties.put("CHANNEL2", d.get());
		byte inputType2 = d.get();
		connection.deviceProperties.put("INPUT_TYPE2", inputType2);
		connection.deviceProperties.put("FILTER_LEVEL2", d.get());
		connection.deviceProperties.put("BREAK_DIRECTION2", d.get());
		// An absolute get does not move the position; channel 2 reads no temperature unit at byte
		// 7, and the position is reset to 11 on the next line.
		connection.deviceProperties.put("CJC_CONTROL2", d.get(3 + 5));
		d.position(3 + 8); // Skip reserved bytes
		byte ioutType2 = d.get();
		connection.deviceProperties.put("IOUT_TYPE_CH2", ioutType2);
		byte voutType2 = d.get();
		connection.deviceProperties.put("VOUT_TYPE_CH2", voutType2);

		// Read-back the scaling values for ch2
		ByteBuffer e = connection.readEepromCommand(0x8080134, 24);
		e.order(ByteOrder.LITTLE_ENDIAN);
		e.position(3);
		int mch2valuehigh = e.getInt();
		int mch2valuelow = e.getInt();

		// Read-back the channel 2 input scaling values and update
		double in2Low;
		double in2High;
		// In operating mode 2 the channel 2 scaling counts are decoded with channel 1's input type
		// rather than channel 2's.
		if(opMode == 2) {
			in2Low = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), mch2valuelow);
			in2High = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE"), mch2valuehigh);
		} else {
			in2Low = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE2"), mch2valuelow);
			in2High = rawToValue((Byte)connection.deviceProperties.get("INPUT_TYPE2"), mch2valuehigh);
		}

		connection.deviceProperties.put("SCALE_LOW2", (float)in2Low);
		connection.deviceProperties.put("SCALE_HIGH2", (float)in2High);
		// Repositioning to 11 is needed here because the converted values were stored in between,
		// yet the buffer position still follows the two ints.
		e.position(3 + 8);

		double iout2high = e.getInt();
		double iout2low = e.getInt();
		double vout2high = e.getInt();
		double vout2low = e.getInt();

		// Read-back the analog output values and update
		connection.deviceProperties.put("SCALE_IOUT_LOW2", (float)(iout2low / 2000.0)); // Fixed point, scaled by 2000.
		connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float)(iout2high / 2000.0));
		connection.deviceProperties.put("SCALE_VOUT_LOW2", (float)(vout2low / 2000.0));
		connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float)(vout2high / 2000.0));

	}
	/**
	 * Sends one address and value pair straight to the connection's calibration output command,
	 * with no conversion.
	 */
	public void writeRegister(int address, int value) {
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		connection.setOutputForCalCommand(address, value);
	}



	public double toFahrenheit(double c) {
		// Example: 100 becomes 212, and -40 stays -40.
		return 1.8 * c + 32;
	}
	
	/**
	 * Writes both channels' configuration and scaling blocks from deviceProperties and returns
	 * true only when all four write replies report success. All four writes are sent even if an
	 * earlier one fails.
	 */
	public boolean sendConfiguration() {
		
		connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
		
		ByteBuffer config1 = ByteBuffer.allocate(12);
		ByteBuffer scale = ByteBuffer.allocate(24);
		ByteBuffer spare = ByteBuffer.allocate(10); 
		
		config1.order(ByteOrder.LITTLE_ENDIAN);
		scale.order(ByteOrder.LITTLE_ENDIAN);
		spare.order(ByteOrder.LITTLE_ENDIAN);


		byte opMode = (Byte)connection.deviceProperties.get("OP_MODE");

		// The stored values are floats; widening to double is exact, and valueToRaw rounds away
		// the float error.
		double scaleLow = (double)(((Float)connection.deviceProperties.get("SCALE_LOW")).floatValue());
		double scaleHigh = (double)(((Float)connection.deviceProperties.get("SCALE_HIGH")).floatValue());		
		double scaleLow2 = (double)(((Float)connection.deviceProperties.get("SCALE_LOW2")).floatValue());
		double scaleHigh2 = (double)(((Float)connection.deviceProperties.get("SCALE_HIGH2")).floatValue());
		
		byte ioutType = (Byte)connection.deviceProperties.get("IOUT_TYPE_CH1");
		byte voutType = (Byte)connection.deviceProperties.get("VOUT_TYPE_CH1");

		double ioutLow = (double)(((Float)connection.deviceProperties.get("SCALE_IOUT_LOW")).floatValue());
		double ioutHigh = (double)(((Float)connection.deviceProperties.get("SCALE_IOUT_HIGH")).floatValue());
		double voutLow = (double)(((Float)connection.deviceProperties.get("SCALE_VOUT_LOW")).floatValue());
		double voutHigh = (double)(((Float)connection.deviceProperties.get("SCALE_VOUT_HIGH")).floatValue());
		
		byte ioutType2 = (Byte)connection.deviceProperties.get("IOUT_TYPE_CH2");
		byte voutType2 = (Byte)connection.deviceProperties.get("VOUT_TYPE_CH2");

		double ioutLow2 = (double)(((Float)connection.deviceProperties.get("SCALE_IOUT_LOW2")).floatValue());
		double ioutHigh2 = (double)(((Float)connection.deviceProperties.get("SCALE_IOUT_HIGH2")).floatValue());
		double voutLow2 = (double)(((Float)connection.deviceProperties.get("SCALE_VOUT_LOW2")).floatValue());
		double voutHigh2 = (double)(((Float)connection.deviceProperties.get("SCALE_VOUT_HIGH2")).floatValue());
		
		byte inputType = (Byte)connection.deviceProperties.get("INPUT_TYPE");
		
		
		// ********************** Write out the Config Data Section **********************
		
		config1.clear();
		// This 12-byte layout matches the one readConfiguration decodes from offset 3; the channel
		// field is always written as 0 instead of the stored CHANNEL value.
		config1.put((byte)0); // Channel field
		config1.put(inputType); // Input range to use
		config1.put(((Byte)connection.deviceProperties.get("FILTER_LEVEL")).byteValue());
		config1.put(((Byte)connection.deviceProperties.get("BREAK_DIRECTION")).byteValue());
		config1.put(((Byte)connection.deviceProperties.get("TEMPERATURE_UNIT")).byteValue());
		// Byte 5, read back as CJC_CONTROL, is always written as 1 rather than taken from the
		// stored value.
		config1.put((byte)1);
		config1.put((byte)0);
		config1.put((byte)0); // Spare
		config1.put(ioutType);
		config1.put(voutType);
		config1.put(opMode);
		config1.put((byte)0);
		
		byte[] configArray = new byte[config1.capacity()];
		// The twelve puts fill the buffer to capacity, so rewinding and copying the whole capacity
		// sends exactly those bytes.
		config1.rewind();
		config1.get(configArray, 0, configArray.length);
		ByteBuffer config1Write = connection.writeEepromCommand(0x08, configArray); // Channel 1 Config

		config1Write.order(ByteOrder.LITTLE_ENDIAN);
		
		// ********************** Write out the Config Data Section Channel 1 Scaling Data **********************
		int lowCal = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE"), scaleLow); // Represented in hundredths of a degree Celsius for temp inputs.
		int highCal = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE"), scaleHigh); // Represented in hundredths of a degree Celsius for temp inputs.

		// Inverse of the 2000 scaling applied at read, rounded to the nearest count here too.
		int ioutLowCalc = (int) Math.round(ioutLow * 2000);
		int ioutHighCalc = (int) Math.round(ioutHigh * 2000);
		int voutLowCalc = (int) Math.round(voutLow * 2000);
		int voutHighCalc = (int) Math.round(voutHigh * 2000);
		
		scale.clear();
		// High before low, then current and voltage pairs, matching the order readConfiguration
		// decodes.
		scale.putInt(highCal); 
		scale.putInt(lowCal);
		scale.putInt(ioutHighCalc);
		scale.putInt(ioutLowCalc);
		scale.putInt(voutHighCalc);
		scale.putInt(voutLowCalc);
		
		byte[] scaleArray = new byte[scale.capacity()];
		scale.rewind();
		scale.get(scaleArray, 0, scaleArray.length);
		ByteBuffer scale1Write = connection.writeEepromCommand(0x70, scaleArray); // Channel 1 scaling data
		scale1Write.order(ByteOrder.LITTLE_ENDIAN);

		// ********************** Write out the Config Data Section for Channel 2**********************
		byte inputType2 = (Byte)connection.deviceProperties.get("INPUT_TYPE2");
		
		// The buffer is reused; clear resets the position, and all twelve bytes are overwritten,
		// so nothing from channel 1 leaks through.
		config1.clear();
		config1.put((byte)0); // Channel field
		config1.put(inputType2); // Input range to use
		config1.put(((Byte)connection.deviceProperties.get("FILTER_LEVEL2")).byteValue());
		config1.put(((Byte)connection.deviceProperties.get("BREAK_DIRECTION2")).byteValue());
		// Channel 2 writes 0 where channel 1 writes its temperature unit, and 0 in place of the
		// operating mode.
		config1.put((byte)0);
		config1.put((byte)1);
		config1.put((byte)0);
		config1.put((byte)0); // Spare
		config1.put(ioutType2);
		config1.put(voutType2);
		config1.put((byte)0); // Reserved
		config1.put((byte)0);
		
		byte[] configArray2 = new byte[config1.capacity()];
		config1.rewind();
		config1.get(configArray2, 0, configArray2.length);
		ByteBuffer config2Write = connection.writeEepromCommand(0x9c, configArray2);

		config2Write.order(ByteOrder.LITTLE_ENDIAN);
		
		// ********************** Write out the Config Data Section for Channel 2 Scaling Data **********************
		
		int lowCal2;
		int highCal2;
		// Uses the same operating mode 2 rule as readConfiguration, so a read followed by a send
		// round-trips the counts.
		if(opMode == 2) {
			lowCal2 = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE"), scaleLow2); // Represented in hundredths of a degree Celsius for temp inputs.
			highCal2 = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE"), scaleHigh2); // Represented in hundredths of a degree Celsius for temp inputs.
		} else {
			lowCal2 = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE2"), scaleLow2); // Represented in hundredths of a degree Celsius for temp inputs.
			highCal2 = valueToRaw((Byte)connection.deviceProperties.get("INPUT_TYPE2"), scaleHigh2); // Represented in hundredths of a degree Celsius for temp inputs.
		}

		int ioutLowCalc2 = (int) Math.round(ioutLow2 * 2000);
		int ioutHighCalc2 = (int) Math.round(ioutHigh2 * 2000);
		int voutLowCalc2 = (int) Math.round(voutLow2 * 2000);
		int voutHighCalc2 = (int) Math.round(voutHigh2 * 2000);
		
		scale.clear();
		scale.putInt(highCal2);
		scale.putInt(lowCal2);
		scale.putInt(ioutHighCalc2);
		scale.putInt(ioutLowCalc2);
		scale.putInt(voutHighCalc2);
		scale.putInt(voutLowCalc2);
		
		byte[] scale2Array = new byte[scale.capacity()];
		scale.rewind();
		scale.get(scale2Array, 0, scale2Array.length);
		ByteBuffer scale2Write = connection.writeEepromCommand(0x104, scale2Array); // Channel 2 scaling data
		scale2Write.order(ByteOrder.LITTLE_ENDIAN);
		
		// Success is judged only by byte 2 of each reply being 1; any other value makes the method
		// return false.
		if(config1Write.get(2) == 1 && scale1Write.get(2) == 1 && config2Write.get(2) == 1 && scale2Write.get(2) == 1) {
			return true;
		} else
			return false;
	}

}

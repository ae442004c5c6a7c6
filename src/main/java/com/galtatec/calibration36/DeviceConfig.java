/*
 * Moves the device's stored configuration block between the device and the shared
 * ConnectionManager.deviceProperties map. loadFromDevice parses a 48-byte little-endian EEPROM
 * reply into named entries. applyConfig packs the same entries back in the same field order and
 * writes them. readCjcTemperature reads one float from an inputs reply. Each method fetches the
 * ConnectionManager again from the application context, so none of them needs another to have run
 * first, but applyConfig unboxes every key that loadFromDevice stores and fails if any is missing.
 */
package com.galtatec.calibration36;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unchecked")
public class DeviceConfig {

	/**
	 * Assigned again at the start of every method; the cast requires the application context
	 * object to be a ConnectionManager.
	 */
	private ConnectionManager connection;

	public void loadFromDevice(){

		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		final int bufferSize = 48;
		// The first three reply bytes come before the data, so parsing starts at index 3.
		final int offset = 3;
		final short enableMask = 1;
		short inputType;
		short typeBit1, typeBit0;

		// The fields below use 42 of the bufferSize bytes, so parsing ends at index 45 of the 48.
		ByteBuffer inByteBuffer = connection.readEepromCommand(134742048,bufferSize);
		inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		inByteBuffer.position(offset);

		// Only the low four bits of these shorts are kept, so a raw 0x0012 is stored as 2.
		// DEBOUNCE, OUTPUT_UPDATE and SAMPLE_AVERAGE are stored unmasked.
		connection.deviceProperties.put("METHOD", (short) (inByteBuffer.getShort()	& 0x000F));
		// The second field holds bit 1 of the input type; it is kept aside and combined with bit 0
		// after all fields are read.
		typeBit1 = (short) (inByteBuffer.getShort() & 0x000F);
		connection.deviceProperties.put("MEASUREMENT", (short) (inByteBuffer.getShort()	& 0x000F));
		connection.deviceProperties.put("POLARITY",(short) (inByteBuffer.getShort() & 0x000F));
		typeBit0 = (short) (inByteBuffer.getShort() & 0x000F);	
		connection.deviceProperties.put("EXCITATION", (short) ( inByteBuffer.getShort()	& 0x000F));
		connection.deviceProperties.put("PULL",(short) (inByteBuffer.getShort() & 0x000F));
		// DEBOUNCE is the only 4-byte integer in the block and is stored as an Integer;
		// applyConfig casts it back with (int).
		connection.deviceProperties.put("DEBOUNCE", inByteBuffer.getInt());
		connection.deviceProperties.put("OUTPUT_UPDATE", inByteBuffer.getShort());
		connection.deviceProperties.put("SAMPLE_AVERAGE", inByteBuffer.getShort());
		connection.deviceProperties.put("OUTPUT_TYPE", (short) (inByteBuffer.getShort()	& 0x000F));
		connection.deviceProperties.put("UPDATE_OVERRIDE", (short) (inByteBuffer.getShort()	& 0x000F));
		connection.deviceProperties.put("LOW_LIMIT", inByteBuffer.getFloat ());
		connection.deviceProperties.put("CUTOFF_FREQUENCY", inByteBuffer.getFloat());
		connection.deviceProperties.put("SCALE_LOW", inByteBuffer.getFloat());
		connection.deviceProperties.put("SCALE_HIGH", inByteBuffer.getFloat());

		// The input type is built from two enable fields: bit 0 from the fifth field, bit 1 from the second
		inputType = (short) ((typeBit0 == 1 ? enableMask : 0) + (typeBit1 == 1 ? enableMask << 1: 0));
		// Example: second field 1 and fifth field 0 give 0 + 2 = 2. A field value other than 1
		// counts as 0, so the result is always in 0..3.
		connection.deviceProperties.put("INPUT_TYPE", inputType);
	}

	public boolean applyConfig() {
		boolean success = true;
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		final int bufferSize = 48;
		// ByteBuffer.allocate zero-fills, so the six bytes after the 42 written bytes are sent as
		// zeros.
		ByteBuffer bb =  ByteBuffer.allocate(bufferSize);
		byte[] buffer = new byte[bb.capacity()] ;
		// Unboxes the stored Short, so INPUT_TYPE must already be in the map.
		short inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
		short typeBit1=0,typeBit0=0;

		bb.order(ByteOrder.LITTLE_ENDIAN);

		// Check the states
		switch(inputType){
		// Reverses loadFromDevice's mapping: 1 sets only the fifth field, 2 only the second, and 3
		// both. Type 1 and any value outside 1..3 also force PULL to 0 before it is written.
		case 1:
			connection.deviceProperties.put("PULL", (short)0);
			typeBit0=1;
			break;
		case 2:
			typeBit1=1;
			break;
		case 3:
			typeBit0=1;
			typeBit1=1;
			break;
		default:
			connection.deviceProperties.put("PULL", (short)0);
			break;
		}
		bb.clear();
		// Field order and widths must match loadFromDevice exactly because the device block is
		// positional.
		bb.putShort((short) connection.deviceProperties.get("METHOD") );
		bb.putShort( typeBit1 );
		bb.putShort( (short) connection.deviceProperties.get("MEASUREMENT") );
		bb.putShort( (short) connection.deviceProperties.get("POLARITY") );
		bb.putShort( typeBit0 );
		bb.putShort( (short) connection.deviceProperties.get("EXCITATION") );
		bb.putShort( (short) connection.deviceProperties.get("PULL") );
		bb.putInt( (int) connection.deviceProperties.get("DEBOUNCE") );
		bb.putShort( (short) connection.deviceProperties.get("OUTPUT_UPDATE") );
		bb.putShort( (short) connection.deviceProperties.get("SAMPLE_AVERAGE") );
		bb.putShort( (short) connection.deviceProperties.get("OUTPUT_TYPE") );
		bb.putShort( (short) connection.deviceProperties.get("UPDATE_OVERRIDE") );
		bb.putFloat( (float) connection.deviceProperties.get("LOW_LIMIT") );
		bb.putFloat( (float) connection.deviceProperties.get("CUTOFF_FREQUENCY") );
		bb.putFloat( (float) connection.deviceProperties.get("SCALE_LOW") );
		bb.putFloat( (float) connection.deviceProperties.get("SCALE_HIGH") );

		// rewind resets the position to 0 and keeps the limit, so all 48 bytes, including the zero
		// tail, are copied.
		bb.rewind();
		bb.get(buffer, 0, buffer.length);
		bb = connection.writeEepromCommand( 0, buffer);

		bb.order(ByteOrder.LITTLE_ENDIAN);

		// Byte 2 of the write reply is the status; any value other than 1 reports failure.
		if (bb.get(2) != 1) {
			success = false;
		}
		return success;
	}

	/**
	 * Unlike the EEPROM block, the inputs reply is read big-endian; the float occupies bytes 3 to
	 * 6.
	 */
	public float readCjcTemperature() {
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
		final int offset = 3;
		ByteBuffer bb = connection.readInputsCommand();
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.position(offset);
		return bb.getFloat();
	}

}

/*
 * Converts between an instrument's raw EEPROM and input readings and the decimal values kept in
 * the shared ConnectionManager's deviceProperties map. readConfiguration reads three EEPROM
 * blocks, decodes the input range per INPUT_TYPE through decodeRaw, divides output and limit
 * values by 1000, and stores everything as map entries. writeConfiguration reads those entries,
 * re-encodes them through encodeRaw and multiplication by 1000, and writes six blocks, returning
 * whether every reply acknowledged. readValue decodes a live input the same way, and the getScaled
 * methods map an input through one channel's stored low/high pairs. The connection field is
 * assigned only by readConfiguration, writeConfiguration, sendCommand and readValue, so one of
 * them must run before any getScaled method, and readConfiguration must fill the map before
 * writing or scaling.
 */
package com.galtatec.calibration25;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaleConverter {

	/**
	 * Holds the application-wide ConnectionManager; its deviceProperties map carries every decoded
	 * value between the read, write and scaling methods.
	 */
	private ConnectionManager connection;

	//------------------------------------------------------------------------------

	private double decodeRaw( Byte type, int raw )
	{
		// Types outside 0..6 match no case and decode to 0. A null type throws
		// NullPointerException when the Byte is unboxed for the switch.
		double value = 0;

		switch ( type ) {

		case 0:
			// The offsets cancel, so this equals raw / 1250: raw 25000 gives (0 / 1250) + 20 = 20,
			// and raw 0 gives 0.
			value = ( (double) raw - 25000.0 ) / 1250 + 20;
			break;
		case 1:
			value = (double) raw / 1250;
			break;
		case 2:
			// Raw 0 decodes to 4 and raw 25000 to 16 + 4 = 20.
			value = (double) raw / 1562.5 + 4;
			break;
		case 3:
			// The divisor is not a whole number, so a value encoded by encodeRaw and decoded here
			// does not come back exactly.
			value = (double) raw / 2238.137869;
			break;
		case 4:
			value = (double) raw / 25000;
			break;
		case 5:
			value = (double) raw / 50;
			break;
		// Types 5 and 6 decode alike.
		case 6:
			value = (double) raw / 50;
			break;
		}
		return value;
	}

	//------------------------------------------------------------------------------

	private short encodeRaw( Byte type, double value )
	{
		// Types outside 0..6 encode to 0.
		short raw = 0;

		switch ( type ) {

		case 0:
			// Every case is the inverse of the matching case in decodeRaw. Here (20 + v) * 1250 -
			// 25000 reduces to v * 1250, and cases 4 and 5 reduce the same way. The result is
			// rounded, and the short cast wraps outside -32768..32767: type 0 with v = 30 gives
			// 37500, which is stored as -28036.
			raw = (short) Math.round( ( 20.0 + value ) * 1250 + -25000 );
			break;
		case 1:
			raw = (short) Math.round( value * 1250 );
			break;
		case 2:
			raw = (short) Math.round( ( value - 4.0 ) * 1562.5 );
			break;
		case 3:
			// Example: v = 1 gives 2238.137869, rounded to 2238, which decodes back to about
			// 0.99994.
			raw = (short) Math.round( value * 2238.137869 );
			break;
		case 4:
			raw = (short) Math.round( ( 1.0 + value ) * 25000 + -25000 );
			break;
		case 5:
			raw = (short) Math.round( ( 500.0 + value ) * 50 + -25000 );
			break;
		case 6:
			raw = (short) Math.round( value * 50 );
			break;
		}

		return raw;
	}

	//------------------------------------------------------------------------------

	public double getScaledOutput( int channel,float input )
	{
		float l1, l2, h1, h2;

		double output = 0.0d;


		if ( channel == 0 ) {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH" );
		}
		else {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW2" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH2" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW2" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH2" );
		}

		// The sign flips when the input pair and the output pair run in opposite directions. If
		// either pair has equal ends, neither test holds and the multiplier stays positive.
		double multiplier = 625d;

		if ( l1 > h1 && l2 < h2 )
			multiplier = -625d;
		else if ( l1 < h1 && l2 > h2 )
			multiplier = -625d;

		// Example with l1 = 4, l2 = 0 and both pairs ascending: input 2 gives (625 - 4) * 2 + 0 =
		// 1242.
		output = ( multiplier - (double) l1 ) * (double) input + (double) l2;

		return output;
	}

	//------------------------------------------------------------------------------

	public float computeSlope( float x1, float x2, float y1, float y2 )
	{
		float slope;

		// This is float division, so x1 == x2 yields Infinity, or NaN when y1 == y2 too, rather
		// than throwing.
		slope = ( y1 - y2 ) / ( x1 - x2 );

		return slope;
	}

	//------------------------------------------------------------------------------

	public void readConfiguration()
	{
		// The cast throws ClassCastException unless the app's Application object is a
		// ConnectionManager.
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		// The first three bytes of each reply are skipped before the payload is parsed.
		ByteBuffer dta = connection.readEepromCommand( 0x08080038, 16 );

		dta.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) dta ).position( 3 );

		// Channel, input type and filter level are stored as Byte objects. decodeRaw callers and
		// writeConfiguration cast them back to Byte, so the stored types must stay Byte.
		connection.deviceProperties.put( "CHANNEL", dta.get() );
		Byte type;
		type = dta.get();
		connection.deviceProperties.put( "INPUT_TYPE", type );
		connection.deviceProperties.put( "FILTER_LEVEL", dta.get() );

		dta = connection.readEepromCommand( 0x080800A0, 24 );

		dta.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) dta ).position( 3 );

		short lowerInput = dta.getShort();
		short upperInput = dta.getShort();

		( (Buffer) dta ).position( 11 );

		// Positions are set explicitly, so bytes 7..10 and 15..18 of the reply are never read.
		short lowerInput2 = dta.getShort();
		short upperInput2 = dta.getShort();

		( (Buffer) dta ).position( 19 );

		short lowerOutput = dta.getShort();
		short upperOutput = dta.getShort();

		( (Buffer) dta ).position( 23 );

		short lowerOutput2 = dta.getShort();
		short upperOutput2 = dta.getShort();

		double sLow, sHigh, sLow2, sHigh2;

		// The second short of each input pair becomes SCALE_LOW and the first becomes SCALE_HIGH.
		// writeConfiguration writes the high value first, so a write followed by a read keeps the
		// pair in order.
		sLow = decodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), upperInput );

		sHigh = decodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), lowerInput );

		sLow2 = decodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), upperInput2 );

		sHigh2 = decodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), lowerInput2 );

		connection.deviceProperties.put( "SCALE_LOW", (float) sLow );
		connection.deviceProperties.put( "SCALE_HIGH", (float) sHigh );
		connection.deviceProperties.put( "SCALE_LOW2", (float) sLow2 );
		connection.deviceProperties.put( "SCALE_HIGH2", (float) sHigh2 );

		// Outputs are held in thousandths: a stored 4500 becomes 4.5f.
		connection.deviceProperties.put( "SCALE_OUT_LOW", (float) ( lowerOutput / 1000.0d ) );
		connection.deviceProperties.put( "SCALE_OUT_HIGH", (float) ( upperOutput / 1000.0d ) );
		connection.deviceProperties.put( "SCALE_OUT_LOW2", (float) ( lowerOutput2 / 1000.0d ) );
		connection.deviceProperties.put( "SCALE_OUT_HIGH2", (float) ( upperOutput2 / 1000.0d ) );

		dta = connection.readEepromCommand( 0x080800B8, 10 );

		dta.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) dta ).position( 3 );

		// Five consecutive shorts: the limit enable flag, then min/max for each of the two
		// channels.
		short st_enOutLim = dta.getShort();
		short st_outMin1 = dta.getShort();
		short st_outMax1 = dta.getShort();
		short st_outMin2 = dta.getShort();
		short st_outMax2 = dta.getShort();

		// The enable flag stays a Short, which writeConfiguration unboxes with a Short cast.
		connection.deviceProperties.put( "EN_OUT_LIMITS", st_enOutLim );
		connection.deviceProperties.put( "OUT_MIN_1", (float) ( st_outMin1 / 1000.0d ) );
		connection.deviceProperties.put( "OUT_MAX_1", (float) ( st_outMax1 / 1000.0d ) );
		connection.deviceProperties.put( "OUT_MIN_2", (float) ( st_outMin2 / 1000.0d ) );
		connection.deviceProperties.put( "OUT_MAX_2", (float) ( st_outMax2 / 1000.0d ) );
	}

	//------------------------------------------------------------------------------

	public void sendCommand( int channel,int command )
	{
		// Refreshes the shared connection, then passes channel and command on unchanged.
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		connection.setOutputForCalCommand( channel, command );
	}

	//------------------------------------------------------------------------------

	public double getScaledCurrent( int channel,float input )
	{
		float l1, l2, h1, h2;

		if ( channel == 0 ) {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH" );
		}
		else {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW2" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH2" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW2" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH2" );
		}

		// Same formula as getScaledOutput with magnitude 25. Example with l1 = 4, l2 = 0 and both
		// pairs ascending: input 1 gives 21.
		double multiplier = 25d;

		if ( l1 > h1 && l2 < h2 )
			multiplier = -25d;
		else if ( l1 < h1 && l2 > h2 )
			multiplier = -25d;

		double output = ( multiplier - (double) l1 ) * (double) input + (double) l2;

		return output;
	}

	//------------------------------------------------------------------------------

	public boolean writeConfiguration()
	{
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		// Only 3 bytes are put into d. dataToWrite is sized to its 8-byte capacity, so the 5
		// trailing zero bytes from allocation are written as well.
		ByteBuffer d = ByteBuffer.allocate( 8 );
		ByteBuffer b = ByteBuffer.allocate( 4 );
		ByteBuffer m = ByteBuffer.allocate( 10 );

		byte[] dataToWrite = null;
		ByteBuffer reply1, reply2, reply3, reply4;

		d.order( ByteOrder.LITTLE_ENDIAN );
		b.order( ByteOrder.LITTLE_ENDIAN );
		m.order( ByteOrder.LITTLE_ENDIAN );

		// Each get must return the boxed type readConfiguration stored (Float, Short or Byte), or
		// the cast throws. A missing key throws NullPointerException on unboxing.
		double sl = (Float) connection.deviceProperties.get( "SCALE_LOW" );
		double sh = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
		double sl2 = (Float) connection.deviceProperties.get( "SCALE_LOW2" );
		double sh2 = (Float) connection.deviceProperties.get( "SCALE_HIGH2" );
		double ol = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW" );
		double oh = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH" );
		double ol2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW2" );
		double oh2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH2" );
		short enOutLim = (Short) connection.deviceProperties.get( "EN_OUT_LIMITS" );
		double outMin1 = (Float) connection.deviceProperties.get( "OUT_MIN_1" );
		double outMax1 = (Float) connection.deviceProperties.get( "OUT_MAX_1" );
		double outMin2 = (Float) connection.deviceProperties.get( "OUT_MIN_2" );
		double outMax2 = (Float) connection.deviceProperties.get( "OUT_MAX_2" );

		// Input types 5 and above write channel byte 1; all others write 0.
		byte channel = (byte) ( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ) >= 5 ? 1 : 0 );
		byte inputType = (Byte) connection.deviceProperties.get( "INPUT_TYPE" );

		( (Buffer) d ).clear();
		d.put( channel );
		d.put( inputType );
		d.put( (Byte) connection.deviceProperties.get( "FILTER_LEVEL" ) );

		dataToWrite = new byte[d.capacity()];

		( (Buffer) d ).rewind();

		d.get( dataToWrite, 0, dataToWrite.length );

		// The reply is only checked at the return. Every later block is written even when this one
		// was not acknowledged.
		ByteBuffer dta = connection.writeEepromCommand( 8, dataToWrite );

		dta.order( ByteOrder.LITTLE_ENDIAN );

		short oLow = encodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), sl );
		short oHigh = encodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), sh );
		short oLow2 = encodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), sl2 );
		short oHigh2 = encodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), sh2 );
		// Outputs and limits are written in thousandths, mirroring readConfiguration: 4.5 becomes
		// 4500. Values outside -32.768..32.767 wrap in the short cast.
		short oOLow = (short) Math.round( ol * 1000.0 );
		short oOHigh = (short) Math.round( oh * 1000.0 );
		short oOLow2 = (short) Math.round( ol2 * 1000.0 );
		short oOHigh2 = (short) Math.round( oh2 * 1000.0 );
		short oMin1 = (short) Math.round( outMin1 * 1000.0 );
		short oMax1 = (short) Math.round( outMax1 * 1000.0 );
		short oMin2 = (short) Math.round( outMin2 * 1000.0 );
		short oMax2 = (short) Math.round( outMax2 * 1000.0 );

		( (Buffer) b ).clear();
		// clear resets the position so the two shorts overwrite all 4 bytes of the reused buffer.
		// rewind then lets get copy the whole capacity.
		b.putShort( oHigh );
		b.putShort( oLow );

		dataToWrite = new byte[b.capacity()];

		( (Buffer) b ).rewind();

		b.get( dataToWrite, 0, dataToWrite.length );

		reply1 = connection.writeEepromCommand( 0x70, dataToWrite );

		reply1.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) b ).clear();
		b.putShort( oHigh2 );
		b.putShort( oLow2 );

		dataToWrite = new byte[b.capacity()];

		( (Buffer) b ).rewind();

		b.get( dataToWrite, 0, dataToWrite.length );

		reply2 = connection.writeEepromCommand( 0x78, dataToWrite );

		reply2.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) b ).clear();
		// Output pairs are written low first, unlike the input pairs, matching the order
		// readConfiguration reads them back.
		b.putShort( oOLow );
		b.putShort( oOHigh );

		dataToWrite = new byte[b.capacity()];

		( (Buffer) b ).rewind();

		b.get( dataToWrite, 0, dataToWrite.length );

		reply3 = connection.writeEepromCommand( 0x80, dataToWrite );

		reply3.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) b ).clear();
		b.putShort( oOLow2 );
		b.putShort( oOHigh2 );

		dataToWrite = new byte[b.capacity()];

		( (Buffer) b ).rewind();

		b.get( dataToWrite, 0, dataToWrite.length );

		reply4 = connection.writeEepromCommand( 0x84, dataToWrite );

		reply4.order( ByteOrder.LITTLE_ENDIAN );

		( (Buffer) m ).clear();
		m.putShort( enOutLim );
		m.putShort( oMin1 );
		m.putShort( oMax1 );
		m.putShort( oMin2 );
		m.putShort( oMax2 );

		dataToWrite = new byte[m.capacity()];

		( (Buffer) m ).rewind();

		m.get( dataToWrite, 0, dataToWrite.length );

		ByteBuffer readBackData = connection.writeEepromCommand( 0x08080088, dataToWrite );

		readBackData.order( ByteOrder.LITTLE_ENDIAN );

		// The absolute get(2) reads byte 2 regardless of position or byte order.
		byte acknowledged1 = readBackData.get( 2 );

		// Succeeds only if every write reply carries an acknowledge byte of 1
		return ( dta.get( 2 ) == 1 && reply1.get( 2 ) == 1 && reply2.get( 2 ) == 1 && reply3.get( 2 ) == 1 && reply4.get( 2 )
				== 1 && acknowledged1 == 1 );
	}

	//------------------------------------------------------------------------------

	public double getScaledAngle( int channel,float input )
	{
		float l1, l2, h1, h2;

		if ( channel == 0 ) {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH" );
		}
		else {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW2" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH2" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW2" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH2" );
		}

		// Same formula as getScaledOutput with magnitude 1.567. Example with l1 = 0, l2 = 0 and
		// both pairs ascending: input 10 gives 15.67.
		double multiplier = 1.567d;

		if ( l1 > h1 && l2 < h2 )
			multiplier = -1.567d;
		else if ( l1 < h1 && l2 > h2 )
			multiplier = -1.567d;

		double output = ( multiplier - (double) l1 ) * (double) input + (double) l2;

		return output;
	}

	//------------------------------------------------------------------------------

	public float readValue()
	{
		connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();

		ByteBuffer dta = connection.readInputsCommand();

		// Live readings are parsed big-endian, unlike the little-endian EEPROM replies.
		dta.order( ByteOrder.BIG_ENDIAN );

		( (Buffer) dta ).position( 3 );

		// Reads the four bytes after the skipped three as a signed int. Example: with INPUT_TYPE
		// 1, raw 12500 decodes to 10.0.
		int raw = dta.getInt();
		double value = 0.0d;

		float num = 0.0f;

		value = decodeRaw( (Byte) connection.deviceProperties.get( "INPUT_TYPE" ), raw );

		num = (float) value;

		return num;
	}

	//------------------------------------------------------------------------------

	public double getScaledCurrentAlt( int channel,float input )
	{
		float l1, l2, h1, h2;

		if ( channel == 0 ) {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH" );
		}
		else {
			l1 = (Float) connection.deviceProperties.get( "SCALE_LOW2" );
			h1 = (Float) connection.deviceProperties.get( "SCALE_HIGH2" );
			l2 = (Float) connection.deviceProperties.get( "SCALE_OUT_LOW2" );
			h2 = (Float) connection.deviceProperties.get( "SCALE_OUT_HIGH2" );
		}

		// Computes exactly what getScaledCurrent does for the same arguments and stored values.
		double multiplier = 25d;

		if ( l1 > h1 && l2 < h2 )
			multiplier = -25d;
		else if ( l1 < h1 && l2 > h2 )
			multiplier = -25d;

		double output = ( multiplier - (double) l1 ) * (double) input + (double) l2;

		return output;
	}

}

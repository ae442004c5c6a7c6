package com.galtatec.accessory;

/**
 * Holds an AI calibration result returned from the AI carrier.
 */

public class CalResult 
{
	/**
	 * For codes 5 and 6 the fragment reads 1 as success and 2 as failure.
	 */
	int				value;
	int				code;
	
	public CalResult(int value, int code)
	{
		this.value = value;
		this.code = code;
	}
	
	public int getValue(){
		return value;
	}
	public int getCode(){
		return code;
	}

}

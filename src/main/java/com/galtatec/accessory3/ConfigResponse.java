/*
 * Holds one parsed device reply as an integer type and value pair; the constructor takes the value
 * first, then the type.
 */
package com.galtatec.accessory3;

public class ConfigResponse {
	
	int type;
	int value;
	
	public ConfigResponse(int value, int type) {
		
		this.value = value;
		this.type = type;
	}
	
	public int getValue() {
		return value;
	}
	
	public int getType() {
		return type;
	}

}

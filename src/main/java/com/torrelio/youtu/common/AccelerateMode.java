/*
 * Acceleration modes with numeric codes 1 and 2; valueOf(int) indexes by code minus one, so any
 * other code throws.
 */
package com.torrelio.youtu.common;

public enum  AccelerateMode {
	AM_PROFESSION(1),
	AM_SMART(2),
	;
	
	private int value;
	
	private AccelerateMode(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	public static AccelerateMode valueOf(int value){
		return AccelerateMode.values()[value-1];
	}
}

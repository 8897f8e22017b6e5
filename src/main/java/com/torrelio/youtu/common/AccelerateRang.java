/*
 * Acceleration ranges, specified or global, coded 1 and 2; valueOf(int) indexes by code minus one,
 * so declaration order must match the codes.
 */
package com.torrelio.youtu.common;

public enum  AccelerateRang {
	AR_SPECIFY(1), //指定
	AR_GLOBAL (2)//全球
	;
	
	private int value;
	
	private AccelerateRang(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	public static AccelerateRang valueOf(int value){
		return AccelerateRang.values()[value-1];
	}
}

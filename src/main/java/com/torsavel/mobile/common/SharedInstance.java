/*
 * Holds one eagerly created, stateless instance returned by getInstance; the public constructor
 * still lets other code create more.
 */
package com.torsavel.mobile.common;

public class SharedInstance {
	public SharedInstance() {
		
	}
	
	private static SharedInstance instance = new SharedInstance();
	
	public static SharedInstance getInstance() {
		return instance;
	}
}

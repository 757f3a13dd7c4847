/*
 * Measures elapsed wall-clock milliseconds between calls to start() and stop().
 */
package com.solriria.weatherhere.util;

public class Timer {
	
	private long start;
	
	public void start() {
		start = System.currentTimeMillis();
	}
	
	public long stop() {
		long difference = System.currentTimeMillis() - start;
		return difference;
	}
	
}

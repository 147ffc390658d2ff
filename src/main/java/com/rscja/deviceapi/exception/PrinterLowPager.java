/*
 * Checked exception with a fixed message and no other state.
 */
package com.rscja.deviceapi.exception;

/**
 * The printer is out of paper.
 */
public class PrinterLowPager extends Exception {

	public PrinterLowPager() {
		super("printer is out of paper");
	}
}

/*
 * Checked exception type for this package, with only a serial version.
 */
package com.gardazo.xpos;

public class PosException extends Exception {

	private static final long serialVersionUID = 1L;
}

/*
 * Plain holder of one certification authority public key's fields, which TlvUtil checks and
 * converts.
 */
package com.bbpos.bbdevice;

/**
 * A certification authority public key. All fields are hex strings.
 */
public class CAPK {
	public String rid;
	public String index;
	public String exponent;
	public String modulus;
	public String checksum;
	public String location;
	public String size;
}

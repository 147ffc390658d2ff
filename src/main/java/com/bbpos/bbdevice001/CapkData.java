package com.bbpos.bbdevice001;

/**
 * A certification authority public key as the reader stores it. All fields are hex strings.
 */
public class CapkData {
	public String rid;
	public String index;
	public String exponent;
	public String modulus;
	public String checksum;
	public String location;
	public String size;
}

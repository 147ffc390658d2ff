/*
 * Stand-in for the audio-jack reader engine's CAPK record (com.bbpos.bb03z.CapkData), a vendor
 * library whose protocol no file shows. All fields are hex strings.
 */
package com.bbpos.bb03z;

public class CapkData {
	public String rid;
	public String index;
	public String exponent;
	public String modulus;
	public String checksum;
	public String location;
	public String size;
}

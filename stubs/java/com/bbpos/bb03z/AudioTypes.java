/*
 * Stand-in for the audio-jack reader engine's request types (com.bbpos.bb03z.AudioTypes), a vendor
 * library whose protocol no file shows.
 */
package com.bbpos.bb03z;

public class AudioTypes {
	public enum AudioEmvOption { START, START_WITH_FORCE_ONLINE }
	public enum AudioTransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL }
	public enum AudioCheckCardMode { SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY }
	public enum NdefReadMode { READ_1ST, READ_NEXT }
}

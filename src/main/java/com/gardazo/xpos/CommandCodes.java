/*
 * Holds command code constants whose name suffix is the decimal form of the hex value, so CMD_50
 * is 0x32 and CMD_136 is 0x88, with CMD_0 as zero. The fields are protected, so they are visible
 * within the package and to subclasses.
 */
package com.gardazo.xpos;

public class CommandCodes {
	protected static final int CMD_0 = 0;
	protected static final int CMD_32 = 0x20;
	protected static final int CMD_33 = 0x21;
	protected static final int CMD_34 = 0x22;
	/**
	 * CMD_35A and CMD_35B hold the same value, 0x23, so a comparison against either cannot tell
	 * which one was meant.
	 */
	protected static final int CMD_35A = 0x23;
	protected static final int CMD_35B = 0x23;
	protected static final int CMD_36 = 0x24;
	protected static final int CMD_37 = 0x25;
	protected static final int CMD_38 = 0x26;
	protected static final int CMD_39 = 0x27;
	protected static final int CMD_40 = 0x28;
	protected static final int CMD_41 = 0x29;
	protected static final int CMD_48 = 0x30;
	protected static final int CMD_49 = 0x31;
	protected static final int CMD_50 = 0x32;
	protected static final int CMD_51 = 0x33;
	protected static final int CMD_52 = 0x34;
	protected static final int CMD_53 = 0x35;
	protected static final int CMD_54 = 0x36;
	protected static final int CMD_55 = 0x37;
	protected static final int CMD_56 = 0x38;
	protected static final int CMD_57 = 0x39;
	protected static final int CMD_64 = 0x40;
	protected static final int CMD_65 = 0x41;
	protected static final int CMD_66 = 0x42;
	protected static final int CMD_67 = 0x43;
	protected static final int CMD_68= 0x44;
	protected static final int CMD_69 = 0x45;
	protected static final int CMD_70 = 0x46;
	protected static final int CMD_71 = 0x47;
	protected static final int CMD_72 = 0x48;
	protected static final int CMD_81= 0x51;
	protected static final int CMD_73 = 0x49;
	protected static final int CMD_136 = 0x88;
	protected static final int CMD_137 = 0x89;
}

/*
 * Drives a thermal printer through the transport, sending every printer command as the data of a
 * group-80, sub-command-192 packet and waiting up to 15 for each reply. Text printing first wraps
 * input to 32 GBK bytes per line. It then sends a start command, optional line spacing, one packet
 * per line and two closing commands, and stops with NO_PAPER as soon as a reply flags it. Bitmap
 * printing sends a fixed sample page with the image streamed in chunks in the middle and ignores
 * replies. Private helpers switch printer power through a power file chosen by deviceType and can
 * power the whole device down.
 */
package com.gardazo.xpos;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.ByteArrayBuffer;

public class ThermalPrinter {
	
	/**
	 * When true, close also powers down the whole device after cutting printer power.
	 */
	private boolean powerOffPos = true;
	public final static int NO_PAPER = -1;
	public final static int SUCCESS = 0;
	public final static int TOO_HOT = -2;
	/**
	 * Static; clearInstance resets it to null.
	 */
	private static ThermalPrinter instance = null;

	/**
	 * Values 0 and 1 select one power file and every other value the printer file, so the default
	 * 3 uses the printer file.
	 */
	private static int deviceType = 3;
	public int printText(PosTransport trans, String s, Integer vertical_spacing){
		// Wraps first, so every line sent later fits in 32 GBK bytes.
		return printTextLines(trans, splitToLines(s), vertical_spacing);
	}

	private int printTextLines(PosTransport trans, String s, Integer vertical_spacing){
		// split drops trailing empty strings, so the newline that splitToLines adds after the last
		// line makes no extra packet.
		String[] lines = s.split("\\n");

		CommandPacket instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B53"));
		trans.sendCommand(instruction);
		ResponseFrame response = trans.receiveCommandResult(15);
		// A reply whose second byte is 16 means no paper; a null reply counts as success and
		// printing goes on.
		if(response != null && response.getByte(1) == 16){
			return NO_PAPER; 
		}		
		if (vertical_spacing!=null) {
			String strVertical_spacing;
			// The spacing is appended as two hex digits, so 8 becomes "08" and 24 becomes "18".
			if (vertical_spacing<16){
				strVertical_spacing="0"+Integer.toHexString(vertical_spacing);
			}else {
				strVertical_spacing=""+Integer.toHexString(vertical_spacing);
			}
			instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B33"+strVertical_spacing));
			trans.sendCommand(instruction);
			response = trans.receiveCommandResult(15);
			if(response != null && response.getByte(1) == 16){
				return NO_PAPER;
			}
		}
		for (String l : lines) {
			byte[] sendLin=null;
			try {
				// Each line is encoded as GBK and prefixed with the single byte 0x1D, the same
				// prefix the sample page uses for its text.
				byte[] btl=l.getBytes("gbk");
				sendLin=new byte[1+btl.length];
				sendLin[0]=0x1D;
				System.arraycopy(btl, 0, sendLin, 1, btl.length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// The encoding failure is rethrown unchecked, so the caller gets an exception
				// rather than a status code.
				throw new RuntimeException(e);
			}
			instruction = new CommandPacket(80, 192, 10, sendLin);
			trans.sendCommand(instruction);
			response = trans.receiveCommandResult(15);
			if(response != null && response.getByte(1) == 16){
				return NO_PAPER;
			}
		}

		// Two closing commands follow the last line; either can still end the call with NO_PAPER.
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B6410"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		if(response != null && response.getByte(1) == 16){
			return NO_PAPER;
		}

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B54"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		if(response != null && response.getByte(1) == 16){
			return NO_PAPER;
		}
		return SUCCESS;
	}

	public void printBitmap(PosTransport trans, byte[] pic) {
		// Always prints the whole sample page around the image; the image is never sent alone.
		printSamplePage(trans, pic);
	}


	// prints a fixed sample page with the given bitmap in the middle
	private void printSamplePage(PosTransport trans, byte[] pic) {
		// Each command is sent and its reply awaited, but no reply is checked, so a paper fault
		// does not stop the sequence.
		CommandPacket instruction;
		ResponseFrame response;

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B53"));
		trans.sendCommand(instruction);
		trans.receiveCommandResult(15);


		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B4D01"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		PosLog.logDebug("打印机16点阵：："+"1B1B4D01");

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B6100"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		// Text lines here are fixed byte sequences carrying the same 0x1D prefix as
		// printTextLines.
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1D6162636465663A213F0D0A"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1D41424344454647484D0D0A"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1D313233343536373839300D0A"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B2D01"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B2D00"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B2108"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DBCD3B4D6D7D6CCE50A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B2100"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D2101"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DB1B6B8DFD7D6CCE50A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D2100"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D2111"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D2100"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D4201"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D4200"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		//bitmap
		printImageRows(trans, instruction, response, pic);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B4000"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B6100"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

		// The same fixed line is sent fifteen times.
		for(int i = 0;i<15;i++){
			instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB"));
			trans.sendCommand(instruction);
			response = trans.receiveCommandResult(15);
		}

		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);


		// The page ends with the same two closing commands that printTextLines sends.
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1B6410"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B54"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);

	}

	// sends the image data in ten 416-byte chunks and a final 130-byte chunk
	private void printImageRows(PosTransport trans, CommandPacket instruction, ResponseFrame response, byte[] pic) {
		// A fixed command is sent before the image data.
		instruction = new CommandPacket(80, 192, 10, PosUtils.hexToBytes("1B1D2F1AA500"));
		trans.sendCommand(instruction);
		response = trans.receiveCommandResult(15);
		// pic must hold at least 4290 bytes: ten chunks of 416 from offsets 0 to 3744, then 130
		// bytes from offset 4160; a shorter array makes arraycopy throw.
		for(int lpi=0;lpi<11;lpi++) {
			if(lpi != 10){
				// Each chunk is copied in after a leading 0x1D byte, so the packets are 417 and
				// 131 bytes.
				byte[] cmd1 = new byte[417];
				cmd1[0] = (byte) 0x1D;
				System.arraycopy(pic, lpi * 416, cmd1, 0 + 1, 0 + 416);
				instruction = new CommandPacket(80, 192, 10, cmd1);
				trans.sendCommand(instruction);
				response = trans.receiveCommandResult(15);
			}else{
				byte[] cmd1 = new byte[131];
				cmd1[0] = (byte) 0x1D;
				System.arraycopy(pic, lpi * 416, cmd1, 0 + 1, 0 + 130);
				instruction = new CommandPacket(80, 192, 10, cmd1);
				trans.sendCommand(instruction);
				response = trans.receiveCommandResult(15);

			}
		}
	}

	private boolean powerOn() {
		// Powers the device up, then cycles printer power off and on; with the 500 and 300 ms
		// waits in those helpers and 200 ms here, a call takes at least one second, and it returns
		// true whatever happened.
		VPosUartK7.getInstance().powerUpDevice();
		disableSysPower();
		enableSysPower();
		try {
			Thread.sleep(200);     // power on need delay
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void close() {
		// Printer power is cut first; the device is powered down only when powerOffPos is set.
		disableSysPower();
		if(isPowerOffPos()){
			VPosUartK7.getInstance().powerDownDevice();
		}
	}

	private void clearInstance() {
		instance = null;
	}

	private int disableSysPower() {
		String path;

		if (deviceType == 0){
			path = "/sys/power/vbat_acc";
		}else if (deviceType == 1){
			path = "/sys/power/vbat_acc";
		}else if(deviceType == 2){
			path = "/sys/power/printer";
		}else {
			path = "/sys/power/printer";
		}

		// The write is tried once and I/O errors are swallowed, so 0 is returned whether or not
		// the power file changed.
		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("disable");
			bw.close();

		} catch (IOException e1) {
		}

		try {
			// Waits 500 ms after cutting power, before any caller switches it on again.
			Thread.sleep(500);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		return 0;
	}

	private int enableSysPower() {
		String path;
		if (deviceType == 0){
			path = "/sys/power/vbat_acc";
		}else if (deviceType == 1){
			path = "/sys/power/vbat_acc";
		}else if(deviceType == 2){
			path = "/sys/power/printer";
		}else {
			path = "/sys/power/printer";
		}

		try {
			FileWriter fw = new FileWriter(path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("enable");
			bw.close();
		} catch (IOException e) {
		}

		try {
			// Waits 300 ms after power is switched on.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private byte[] readAssetBytes(String assestName) {
		ByteArrayBuffer b = new ByteArrayBuffer(0);
		// Reads the asset one byte at a time into a growing buffer; any exception is printed and
		// whatever was read so far, possibly nothing, is returned.
		try {
			ContextWrapper s = new ContextWrapper(null);
			AssetManager assetManager = s.getAssets();

			InputStream input = assetManager.open(assestName);
			int value = input.read();
			while (value != -1) {
				b.append((byte) value);
				value = input.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b.toByteArray();
	}


	// format to print txt
	public static String splitToLines2(String s) {
		String ret = "";
		int maxByte = 32;
		int curByte = 0;

		// Greedy wrap: each character is measured in GBK bytes, and a newline is inserted before
		// any character that would push the line past 32. ASCII takes one byte and CJK two, so 40
		// ASCII letters give lines of 32 and 8, and sixteen two-byte characters fill a line
		// exactly.
		for (int i = 0; i < s.length(); i++) {
			String temp = s.substring(i, i + 1);
			byte[] bb = new byte[0];
			try {
				// If GBK is unavailable, bb stays empty, the character counts as zero bytes and
				// never causes a wrap.
				bb = temp.getBytes("gbk");
			} catch (UnsupportedEncodingException e) {
			}

			if (curByte + bb.length <= maxByte) {
				curByte += bb.length;
				ret += temp;
			} else {
				ret += "\n";
				ret += temp;

				curByte = bb.length;
			}
		}
		return ret;
	}

	public boolean isPowerOffPos() {
		return powerOffPos;
	}

	public void setPowerOffPos(boolean powerOffPos) {
		this.powerOffPos = powerOffPos;
	}

	public static String splitToLines(String s) {
		String ret = "";
		// Wraps each input line on its own and ends every output line, the last included, with a
		// newline; empty lines between others are kept.
		String[] lines = s.split("\\n");
		for (String l : lines) {
			String out = splitToLines2(l);
			ret += out + "\n";
		}
		return ret;
	}
}

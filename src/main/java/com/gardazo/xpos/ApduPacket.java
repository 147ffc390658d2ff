/*
 * Builds and parses a framed packet held in one byte array. The frame is a 0x4D marker, a two-byte
 * length, a command id, a five-byte header (code, sub-code, timeout, two-byte data length), the
 * data field and a trailing XOR check byte. Callers size a frame, fill it through the setters and
 * call updateCrc last. Received frames are wrapped as they are and checked with isValid. A static
 * key shared by all packets feeds calcMac.
 */
package com.gardazo.xpos;

import android.util.Log;

/**
 * Represent the Frame format of APDU command.
 */
public class ApduPacket {

	private static final int subCodeOffset = 1;
	private static final int headerLength = 5;
	private static final int apduHeaderLength = 5;

	/**
	 * Offsets given to setByte and getByte count from here, so header offset 0 is array index 4,
	 * just after the marker, length and command id bytes.
	 */
	private static final int bodyOffset = 4;

	/**
	 * Static and shared by every packet; setTckKey overwrites it in place.
	 */
	private static byte[] tckKey = new byte[8]; //8-byte key used for MAC computation


	private byte[] bytes = new byte[]{};

	/**
	 * Counts the data field only; the array is this plus ten bytes.
	 */
	private int length = 0;   //expected the length of packet bytes
	
	protected ApduPacket() {
		
	}

	/**
	 * Allocates len plus ten bytes. For len 8 the array is 18 bytes and the length field holds 14,
	 * the count of bytes after index 3, which includes the check byte.
	 */
	protected ApduPacket(int len){ // must set all byte later
		length = len;
		int arrayLen = len + headerLength + apduHeaderLength;
		bytes = new byte[arrayLen];

		bytes[1] = (byte) 0x00;
		byte[] lengthBytes = PosUtils.intToShortHexBytes(arrayLen - bodyOffset);
		// The length helper may give one or two bytes; a single byte goes in the low position and
		// the high byte stays 0x00.
		if(lengthBytes.length == 1){
			bytes[2] = lengthBytes[0];
		}else {
			bytes[1] = lengthBytes[0];
			bytes[2] = lengthBytes[1];
		}
		bytes[0] = (byte) 0x4d;
	}

	protected ApduPacket(byte[] sourceBytes){
		// The array is kept rather than copied, so setters change the caller's buffer; a source
		// shorter than ten bytes gives a negative length.
		bytes = sourceBytes;
		length = sourceBytes.length - headerLength - apduHeaderLength;
	}

	protected void setByte(int offset, byte dat){
		// Unlike getByte there is no bounds check, so an offset past the end throws.
		bytes[offset + bodyOffset] = dat;
	}

	protected byte getByte(int offset){
		// Reads past the end yield 0x00 instead of throwing, so fields of a short received frame
		// read as zero.
		if (offset + bodyOffset < bytes.length) {
			return bytes[offset + bodyOffset];
		}else {
			return 0x00;
		}
	}

	protected byte[] getBytes(){
		return bytes;
	}

	protected void setCmdId(byte id){
		bytes[3] = id;
	}

	protected byte getCmdId(){
		return bytes[3];
	}

	protected void setCmdCode(byte code){
		setByte(0, code);
	}

	protected void setCmdSubCode(byte code){
		setByte(subCodeOffset, code);
	}

	protected byte getCmdCode(){
		return getByte(0);
	}

	protected byte getCmdSubCode(){
		return getByte(subCodeOffset);
	}

	protected byte getTimeout(){
		return getByte(2);
	}
	
	protected void setDataField(byte[] dataField){
		int len = dataField.length;
		// Writes the data length at header offsets 3 and 4, then copies the data to index 9; the
		// frame must already be sized for it.
		setByte(3, (byte) 0x00);
		byte[] lengthBytes = PosUtils.intToShortHexBytes(len);
		if(lengthBytes.length == 1){
			setByte(4, lengthBytes[0]);
		}else{
			setByte(3, lengthBytes[0]);
			setByte(4, lengthBytes[1]);
		}
		
		//copy real data
		System.arraycopy(dataField, 0, bytes, 5 + bodyOffset, dataField.length);
	}

	protected byte getDataByte(int offset){
		// Data offsets count from index 9, the first data byte.
		if(offset + bodyOffset + headerLength < bytes.length){
			return bytes[offset + bodyOffset + headerLength];
		}else {
			return 0x00;
		}
	}
	
	protected void setTimeout(byte timeOut){
		setByte(2, timeOut);
	}
	
	private byte computeCrc(){
		//make sure all bytes are filled before computing the crc
		byte crcbyte = bytes[0];
		// XORs every byte except the last, which holds the check value, so the result never
		// depends on the stored check byte and updateCrc followed by checkCrc always agrees.
		for(int i = 1 ; i < bytes.length - 1; i++){
			crcbyte ^= bytes[i];
		}

		return crcbyte;
	}
	
	protected void setCrc(byte crc){
		bytes[bytes.length - 1] = crc;
	}
	
	protected void updateCrc(){
		byte crc = computeCrc();		
		setCrc(crc);
	}
	
	protected byte getCrc(){
		return bytes[bytes.length - 1];
	}
	
	protected boolean checkCrc(){
		byte crc = computeCrc();
		return (crc == getCrc());
	}

	//derives the 8-byte TCK from an 8- or 16-byte key
	protected static void setTckKey(byte[] key){
		// A 16-byte key is folded by XORing byte i with byte i+8; any other length only logs and
		// leaves the previous key in place.
		if(key.length == 8){
			System.arraycopy(key, 0, tckKey, 0, 8);
		}else if(key.length == 16){
			byte[] tempKey = new byte[8];
			for (int i = 0; i < 8; i++)
			{
				tempKey[i] = (byte) (key[i] ^ key[i + 8]);
			}
			System.arraycopy(tempKey, 0, tckKey, 0, 8);
		}else {
			PosLog.logInfo("TCK length error ");
		}
	}


	protected static byte[] calcMac(byte[] ibuf, int ilen) {
		PosLog.logDebug("mac["+ilen+"] src:"+ PosUtils.bytesToHex(ibuf));
		int padding_len;
		// Padding always adds one to eight zero bytes up to a multiple of eight: for ilen 10
		// lenmod is 3 and len is 16; for ilen 7 lenmod is 0 and eight bytes are added, again
		// giving 16.
		int lenmod = (ilen+1) % 8;
		padding_len = (8 - lenmod);
		int len = ilen + padding_len+1;
		byte[] padded = new byte[len];
		System.arraycopy(ibuf,0,padded,0,ilen);
		for(int i = ilen;i<len;i++){
			padded[i]=0;
		}

		byte[] payload = new byte[8];

		// XOR-folds every 8-byte block into one; the zero padding leaves the fold unchanged.
		for (int i = 0; i < len; i++) {
			payload[i % 8] = (byte) (payload[i % 8]^padded[i]);
		}
		PosLog.logDebug("mac payload:"+ PosUtils.bytesToHex(payload));
		// Encrypted with whatever key setTckKey last stored.
		byte[] mac=CipherUtil.encrypt(tckKey,payload);
		PosLog.logDebug("mac:"+ PosUtils.bytesToHex(mac));
		return mac;
	}
	
	protected boolean isValid(){
		boolean valid = false;
		// A frame is valid only when the marker is present and the check byte matches.
		if(bytes[0] != 0x4D){
			PosLog.logTagError("packet is not valid cause not 0x4D");
		}else {
			valid = checkCrc();
		}
		
		return valid;
	}
	
	protected boolean isEmpty(){
		return length == 0;
	}
	
	protected int getLength(){
		return length;
	}

	//for debug test
	protected static void main(String args[]){
		int subCmdId = 0x06;
		int timeout = 0x0A;
		byte[] paras = (PosUtils.hexToBytes("3130303031323238"));

		// Fills the fields of an 8-byte data frame and seals it with updateCrc last; the assert
		// runs only when assertions are enabled.
		ApduPacket cmdPack = new ApduPacket(paras.length);
		cmdPack.setCmdId((byte) 0x10);
		cmdPack.setCmdCode((byte) 0x88);
		cmdPack.setCmdSubCode((byte) subCmdId);
		cmdPack.setTimeout((byte)timeout);
		cmdPack.setDataField(paras);

		cmdPack.updateCrc();

		boolean f = cmdPack.checkCrc();
		assert (f);

		System.out.println(PosUtils.bytesToHex(cmdPack.getBytes()));
		System.out.println(PosUtils.bytesToHex(new byte[]{cmdPack.getByte(0)}));
	}

}

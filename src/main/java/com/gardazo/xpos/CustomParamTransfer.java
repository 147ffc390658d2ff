/*
 * Reads and writes device parameter segments over a PosTransport using three commands under group
 * 0x16. A header (0x90) announces the mode, the segment and the byte count. A run of block
 * transfers follows (0xa0 to write, 0xa1 to read), and a segment-select (0x91) closes the
 * exchange. writeCustomParam and readCustomParam drive that order and stop at the first reply that
 * QPOSService.checkResponse rejects. The header reply lands in configSize and read blocks build up
 * in resultData, so both fields are per-call state shared by the private helpers and one instance
 * cannot run two transfers at once.
 */
package com.gardazo.xpos;

public class CustomParamTransfer {
    /**
     * Largest payload per write command in bytes; a 250-byte write goes out as blocks of 100, 100
     * and 50.
     */
    private static final int WRITE_BLOCK_SIZE = 100;
    /**
     * Largest byte count asked for per read command; a 300-byte read requests 128, 128 and 44.
     */
    private static final int READ_BLOCK_SIZE = 128;

    private QPOSService posService;
    /**
     * Value the device returned for the last header command, decoded by PosUtils.bytesToInt;
     * readCustomParam resets it to 0 before each read.
     */
    private int configSize = 0;
    /**
     * Hex text of every read block appended in order; cleared at the start of readBlocks and
     * handed to onReturnCustomConfigResult.
     */
    private String resultData = "";
    private AccessMode lastMode = AccessMode.READ;

    private enum AccessMode{
		READ,
		WRITE,
	}
    
    public enum CustomParamSeg {
        CUSTOM_PARAM_SEG_CUSTOM1,
        CUSTOM_PARAM_SEG_CUSTOM2,
        CUSTOM_PARAM_SEG_EMV_APP,
        CUSTOM_PARAM_SEG_EMV_CAPK
    }
    
    protected CustomParamTransfer(QPOSService service) {
        posService = service;
    }

    /**
     * content is hex text, so its byte count is half its length: 500 characters announce 250 bytes
     * in the header. Returns false at the first failed step, and a failure mid-way leaves the
     * earlier blocks already sent.
     */
    protected boolean writeCustomParam(PosTransport transport, CustomParamSeg customParamSeg, int offset, String content) {
        int size = content.length();
        size /= 2;
        boolean ret = sendParamHeader(transport, AccessMode.WRITE, customParamSeg, size);
        if (!ret) {
            return false;
        }
        ret = writeBlocks(transport, AccessMode.WRITE, customParamSeg, offset, content);
        if (!ret) {
            return false;
        }
        ret = sendSegmentSelect(transport, AccessMode.WRITE, customParamSeg);
        return ret;
    }

    /**
     * Success is reported twice: by the boolean return and, only after the segment-select also
     * succeeds, by a callback with resultData. A failed step returns false with no callback.
     */
    protected boolean readCustomParam(PosTransport transport, CustomParamSeg customParamSeg, int offset, int size) {
        configSize = 0;
        boolean ret = sendParamHeader(transport, AccessMode.READ, customParamSeg, size);
        if (ret) {
            // EMV segments use the size reported by the device
            int len = customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_CAPK ||
                    customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_APP ?
                    configSize : size;
            // For EMV segments a header reply of 0 makes readBlocks send nothing, so the read
            // still succeeds and the callback gets empty text.
            ret = readBlocks(transport, AccessMode.READ, customParamSeg, offset, len);
            if (ret) {
                ret = sendSegmentSelect(transport, AccessMode.READ, customParamSeg);
            	if (ret) {
            		posService.onReturnCustomConfigResult(ret, resultData);
            	}
            }
        }
        return ret;
    }

    /**
     * Sends content in order, one command per block; empty content sends no block command and
     * returns true.
     */
    private boolean writeBlocks(PosTransport transport, AccessMode mode, CustomParamSeg customParamSeg, int offset, String content) {
        int totalSize = content.length();
        int dataStart = 0;
        totalSize /= 2;
        int size = totalSize;
        PosLog.logDebug("offset: " + offset + ", size: " + size);
        boolean ret;
        byte[] data = PosUtils.hexToBytes(content);
        while (size > 0) {
            // The offset is sent as four values, highest first: offset 300 (0x12C) gives HH 0, HL
            // 0, LH 1 and LL 0x2C, each passed through intToShortHexBytes.
            int HH = offset >> 24;
            int HL = offset >> 16 & 0xff;
            int LH = offset >> 8 & 0xff;
            int LL = offset & 0xff;
            String packet = "";
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HL));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LL));

            int blockSize = size;
            if (blockSize > WRITE_BLOCK_SIZE) {
                blockSize = WRITE_BLOCK_SIZE;
            }
            // LH and LL are reused for the block length, sent as two values; a 100-byte block
            // gives 0 and 100.
            LH = blockSize >> 8 & 0xff;
            LL = blockSize & 0xff;
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LL));

            byte[] dst = new byte[blockSize];
            // dataStart counts the bytes already taken from data, kept apart from offset, which
            // also carries the caller's starting position.
            System.arraycopy(data, dataStart, dst, 0, blockSize);
            packet += PosUtils.bytesToHex(dst);

            byte[] params = PosUtils.hexToBytes(packet);
            CommandPacket command = new CommandPacket(0x16, 0xa0, 10, params);
            transport.sendCommand(command);
            ResponseFrame response = transport.receiveCommandResult(10);
            ret = posService.checkResponse(response);
            if (!ret) {
                return false;
            }
            size -= blockSize;
            offset += blockSize;
            dataStart += blockSize;
        }
        return true;
    }


    /**
     * Mirrors writeBlocks but asks for at most 128 bytes per command and appends each reply's
     * whole payload to resultData, whatever its length.
     */
    private boolean readBlocks(PosTransport transport, AccessMode mode, CustomParamSeg customParamSeg, int offset, int size) {
        PosLog.logDebug("start read custom param");

        boolean ret;
        PosLog.logDebug("offset: " + offset + ", size: " + size);
        resultData = "";
        while (size > 0) {
            int HH = offset >> 24;
            int HL = offset >> 16 & 0xff;
            int LH = offset >> 8 & 0xff;
            int LL = offset & 0xff;
            String packet = "";
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HL));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LL));

            int blockSize = size;
            if (blockSize > READ_BLOCK_SIZE) {
                blockSize = READ_BLOCK_SIZE;
            }
            LH = blockSize >> 8 & 0xff;
            LL = blockSize & 0xff;
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LH));
            packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LL));

            byte[] params = PosUtils.hexToBytes(packet);
            CommandPacket command = new CommandPacket(0x16, 0xa1, 10, params);
            transport.sendCommand(command);
            ResponseFrame response = transport.receiveCommandResult(10);
            ret = posService.checkResponse(response);
            if (!ret) {
                return false;
            }
            // Offset and size advance by the requested block size, not by the length of the reply.
            size -= blockSize;
            offset += blockSize;
            byte[] buf = response.slice(0, response.length());
            resultData += PosUtils.bytesToHex(buf);
        }
        return true;
    }

    /**
     * Builds the mode byte (00 read, 01 write) and the segment byte (00 EMV app, 01 CAPK, 02
     * custom 1, 03 custom 2). Four size values follow, highest first, then a fixed trailing 10.
     * The reply is stored as configSize.
     */
    private boolean sendParamHeader(PosTransport transport, AccessMode mode, CustomParamSeg customParamSeg, int size) {
        String packet = "";
        lastMode = mode;
        if (mode == AccessMode.READ) {
            packet += "00";
        } else {
            packet += "01";
        }
        if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_APP) {
            packet += "00";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_CAPK) {
            packet += "01";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_CUSTOM1) {
            packet += "02";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_CUSTOM2) {
            packet += "03";
        }
        int HH = size >> 24;
        int HL = size >> 16 & 0xff;
        int LH = size >> 8 & 0xff;
        int LL = size & 0xff;
        packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HH));
        packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(HL));
        packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LH));
        packet += PosUtils.bytesToHex(PosUtils.intToShortHexBytes(LL));
        packet += "10";

        byte[] params = PosUtils.hexToBytes(packet);
        CommandPacket command = new CommandPacket(0x16, 0x90, 10, params);
        transport.sendCommand(command);
        ResponseFrame response = transport.receiveCommandResult(10);
        boolean ret = posService.checkResponse(response);
        if (!ret) {
            return false;
        }

        byte[] buf = response.slice(0, response.length());
        PosLog.logDebug("save custom param: " + PosUtils.bytesToHex(buf));
        configSize = PosUtils.bytesToInt(buf);
        PosLog.logDebug("config size: " + configSize);
        return true;
    }

    /**
     * Sends the same mode and segment bytes as the header, without the size; only the reply's
     * check result is kept.
     */
    private boolean sendSegmentSelect(PosTransport transport, AccessMode mode, CustomParamSeg customParamSeg) {
        String packet = "";
        lastMode = mode;
        if (mode == AccessMode.READ) {
            packet += "00";
        } else {
            packet += "01";
        }
        if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_APP) {
            packet += "00";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_EMV_CAPK) {
            packet += "01";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_CUSTOM1) {
            packet += "02";
        } else if (customParamSeg == CustomParamSeg.CUSTOM_PARAM_SEG_CUSTOM2) {
            packet += "03";
        }
        byte[] params = PosUtils.hexToBytes(packet);
        CommandPacket command = new CommandPacket(0x16, 0x91, 10, params);
        transport.sendCommand(command);
        ResponseFrame response = transport.receiveCommandResult(10);
        boolean ret = posService.checkResponse(response);
        if (!ret) {
            return false;
        }
        return true;
    }


}

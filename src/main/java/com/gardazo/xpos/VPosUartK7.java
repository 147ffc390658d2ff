/*
 * Drives the POS module over a board serial line as a singleton PosTransport, with power and UART
 * routing controlled by writing to sysfs files. powerUpDevice and powerDownDevice surround the
 * connection: the first routes the UART to the POS on board type 3, enables power and waits 2 s,
 * and the second reverses this. openConnection opens the port picked by boardType, and each read
 * follows a successful write. read polls the stream, drops bytes until the expected first frame
 * byte arrives, and passes the buffer to parseFrame while upgrading or to checkFrame otherwise,
 * ending on a whole frame or on needQuit. readBuffer, readLength, stopped and needQuit are the
 * state these steps share.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUartK7 extends PosTransport {

	/**
	 * Created on the first getInstance call; reset clears it so the next call builds a fresh
	 * object with default fields.
	 */
	private static VPosUartK7 instance = null;
    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    
    private boolean opened = false;
    
    /**
     * Device path opened when boardType is 3; connect and the setPort methods replace it, and
     * getDeviceInfo returns it.
     */
    private String address = "/dev/ttyMT3";
    
    /** board type; selects the power switch path and the serial device **/
    private static int boardType = 3;
    
    // read
    private byte[] readBuffer = new byte[2048];
    /**
     * Counts bytes kept after the start marker; it stays 0 while leading bytes are being dropped.
     */
    private int readLength = 0;
    private boolean stopped = true;
    private int lastLength = 0;
    /**
     * True only after a write flushed without an IOException; read returns an empty array while it
     * is false.
     */
    private boolean writeOk = false;
    
    private VPosUartK7() {}

    public static VPosUartK7 getInstance() {
        if (instance == null)
            instance = new VPosUartK7();
        
        return instance;
    }

    /**
     * These setters only change the stored path; an open port keeps its device until close and
     * openConnection run again.
     */
    public void setPortMtk3() {
    	address = "/dev/ttyMT3";
    }
    
    public void setPortS3c2410() {
    	address = "/dev/s3c2410_serial0";
    }
    
    public void setPortPb() {
    	address = "dev/ttypb";
    }
    
    /**
     * switch UART to POS Mode
     */
    private void switchUartToPos() {
        // Writing "POS" to the uart-switch file routes the UART to the module; an IOException is
        // only printed, so the caller carries on either way.
        String uart_path = "/sys/power/uart-switch";
        try {
            FileWriter fw = new FileWriter(uart_path);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("POS");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes "DISABLE" to the same switch file that switchUartToPos uses; failures are only
     * printed.
     */
    private void closeUart() {
        String uart_path = "/sys/power/uart-switch";
        try {
            FileWriter fw = new FileWriter(uart_path);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("DISABLE");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
	/**
	 * Board types 0 and 1 use vbus_acc and every other type uses the pos file. The method writes
	 * "enable" and returns 0 whether or not the write succeeded.
	 */
	private int powerOn() {
		String power_path = "/sys/power/pos";
		if(boardType == 1){
			power_path = "/sys/power/vbus_acc";
		}else if(boardType == 0){
			power_path = "/sys/power/vbus_acc";
		}else if(boardType == 2){
			power_path = "/sys/power/pos";
		}else{
			power_path = "/sys/power/pos";
		}
		try {
			FileWriter fw = new FileWriter(power_path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("enable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Picks the file the same way as powerOn, writes "disable", and also returns 0 whatever the
	 * outcome.
	 */
	private int powerOff() {
		String power_path = "/sys/power/pos";
		if(boardType == 1){
			power_path = "/sys/power/vbus_acc";
		}else if(boardType == 0){
			power_path = "/sys/power/vbus_acc";
		}else if(boardType == 2){
			power_path = "/sys/power/pos";
		}else{
			power_path = "/sys/power/pos";
		}
		try {
			FileWriter fw = new FileWriter(power_path);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("disable");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
    
    private boolean openPort() {
    	boolean ret = false;
    	try {
    		// boardType is not reassigned in this class, so with its value of 3 the port opened is
    		// the one named by getDeviceInfo. Types 0, 2 and others open fixed device nodes, and
    		// type 1 assigns no port here.
    		if (boardType == 1) {
    			
    		} else if (boardType == 0) {
    			serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
    		} else if (boardType == 2) {
    			serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
    		} else if (boardType == 3) {
    			serialPort = new SerialPort(false, "/system/bin/su", new File(getDeviceInfo()), 115200, 0);
    		} else {
    			serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
    		}
	        inputStream = serialPort.getInputStream();
	        outputStream = serialPort.getOutputStream();
	        ret = true;
		} catch (SecurityException e) {
			PosLog.logDebug("UART SerialPort SecurityException");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logDebug("UART SerialPort IOException");
		}
        return ret;
    } 
    
    /**
     * On board type 3 the UART is switched before power is enabled; the calling thread then blocks
     * for 2 s before returning.
     */
    public void powerUpDevice() {
        if (boardType == 3) {
            switchUartToPos();
        }
        powerOn();
        try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	@Override
	public boolean openConnection() {
		if (opened == true) {
			return opened;
		}
		// The 200 ms pause runs whether or not opening succeeded, and an already open connection
		// returns before it.
		opened = openPort();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return opened;
	}

	@Override
	public void close() {
		// needQuit and stopped are set before the streams close, so a readFrame loop on another
		// thread stops at its next check.
		opened = false;
		setNeedQuit(true);
        stopped = true;
        if (serialPort != null) {
            if (outputStream != null) {
                try {
					outputStream.close();
					// The null assignment sits inside the try, so a stream whose close throws
					// keeps its reference.
					outputStream = null;
				} catch (IOException e) {
					
				}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
				} catch (IOException e) {
				}
            }
            serialPort.close();
            serialPort = null;
        }
	}
	
    /**
     * Power is cut before the UART switch is disabled; on boards other than type 3 only power is
     * cut.
     */
    public void powerDownDevice() {
        powerOff();
        if (boardType == 3) {
            closeUart();
        }
    }

	@Override
	public byte[] read() {
		byte[] data = new byte[0];
		
		// On a failed write the empty array is returned without reading, and exceptions from
		// readFrame are swallowed with the same result.
		if (writeOk == false) {
			PosLog.logDebug("[VPosUart_K7] write error");
		} else {
			try {
	        	data = readFrame(inputStream);
	        } catch (Exception e) {
	        }
		}
		
		return data;
	}
	
	/**
	 * Same polling as the other transports, except that bytes before the frame's first byte ('M',
	 * or 'D' while upgrading) are dropped. Until then each byte lands in readBuffer[0] and
	 * readLength stays 0.
	 */
	private byte[] readFrame(InputStream in) throws IOException {
		int len = 0;
		byte[] res = new byte[0];
		readLength = 0;
		setNeedQuit(false);
		res = new byte[0];
		stopped = false;
		lastLength = 0;
		// Slot 0 is cleared because dropped bytes are written there without advancing readLength.
		readBuffer[0] = 0;
		// bytes before the first 'M' ('D' while upgrading) are dropped
		boolean isM = false;
		while (!stopped) {
			
			len = in.available();
			
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					int ret = in.read();
					readBuffer[readLength] = PosUtils.intToShortHexBytes(
						ret)[0];
					// Each received byte is logged through logTagError before the marker test.
					PosLog.logTagError(PosUtils.intToShortHexBytes(
							ret)[0] + "-------");
					if (isM == false) {
						// Example: incoming 0x00, 0x4D, 0x00, 0x03: 0x00 is written to index 0 and
						// later overwritten, 0x4D sets isM and moves readLength to 1, and the rest
						// follow from index 1. While upgrading, 'D' is the marker instead.
						if (readBuffer[readLength] == (getUpgrading() ? 'D' : 0x4D)) {
							isM = true;
							readLength++;
						}
					} else {
						readLength++;
					}
				}
				
				PosLog.logDebug("len = " + len + ", read_buf_len = " + readLength);
				
				// The mode is read again on every batch, so the format follows getUpgrading at the
				// time the bytes arrive.
				if (getUpgrading()) {
					res = parseFrame();
				} else {
					res = readData();
				}
				// needQuit wins over a result, so a rejected frame ends the read with an empty
				// array.
				if (getNeedQuit()) {
					break;
				}
				if (res != null && res.length > 0) {
					break;
				}
			}
			
			if (getNeedQuit()) {
				break;
			}
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Upgrade frame: 'D', 'P', payload length in bytes 4 and 5, total length plus 12, XOR check at
	 * index 11. Empty while incomplete; bad header, checksum or a longer
	 * frame sets needQuit.
	 */
	private byte[] parseFrame() {
		byte[] data = new byte[0];
		int len = 0 ;
		
		try {
			// With fewer than 6 bytes, len stays 0 and the branches below return empty, so the
			// loop waits for more.
			if (readLength >= 6) {
				if (readBuffer[0] != 'D') {
					PosLog.logDebug("head[0] != 'D'");
					setNeedQuit(true);
					return new byte[0];
				}
				if (readBuffer[1] != 'P') {
					PosLog.logDebug("head[1] != 'P'");
					setNeedQuit(true);
					return new byte[0];
				}
				
				byte[] lens = new byte[2];
				for (int i = 0, position = 4; i < lens.length; position++, i++) {
					if (getNeedQuit()) {
						PosLog.logDebug("超时超时超时超时超时6");
						setNeedQuit(true);
						return new byte[0];
					} else {
						lens[i] = readBuffer[position];
					}
				}
				len = PosUtils.bytesToInt(lens);
            }
			
			// Example: a length field of 2 completes at 14 bytes; at 13 no branch matches and the
			// loop waits, and at 15 needQuit is set.
			if (readLength < 13 && len != 0) {
				
			} else if (readLength == (len + 12)) {
				// 有数据帧
				data = new byte[len + 12];
				System.arraycopy(readBuffer, 0, data, 0, len + 12);
				PosLog.logDebug("Read: " + PosUtils.bytesToHex(data));
				byte crc = 0;
				// Every byte except index 11 is XORed; the frame is accepted only if the result
				// equals data[11].
				for (int i = 0; i < data.length; i++) {
					if (i != 11) {
						crc ^= data[i];
					}
				}
				
				PosLog.logDebug("crc: " + crc + ", check: " + data[11]);
				if (crc != data[11]) {
					PosLog.logDebug("-------crc error------------- " + crc);
					setNeedQuit(true);
					return new byte[0];
				}
            } else if (readLength > len + 12) {
				// more bytes than the frame holds
				setNeedQuit(true);
            }
			
		} catch (Exception e) {
			PosLog.logFailure("Read:" + e.toString());
			setNeedQuit(true);
			e.printStackTrace();
			return new byte[0];
		}
		return data;
	}
	
	/**
	 * Passes checkFrame's frame on, or returns an empty array when needQuit is set or the frame is
	 * still incomplete, logging which case occurred.
	 */
	private byte[] readData() {
        byte[] data = checkFrame();

        if (getNeedQuit()) {
            PosLog.logDebug("[VPosUart] read need exit");
            data = new byte[0];
        } else {
            if (data.length > 0) {
        		PosLog.logInfo("READ: " + PosUtils.bytesToHex(data));
            } else {
            	PosLog.logInfo("[VPosUart] UART read frame failed");
            }
        }
        return data;
    }

    /**
     * 'M' frames: bytes 1 and 2 hold the length (high, low) and the frame is that length plus 4
     * bytes. The method returns a copy at exactly that size and sets needQuit on a wrong first
     * byte or on surplus bytes.
     */
    private byte[] checkFrame() {
        byte[] data = new byte[0];
        try {
            int len = readLength;

            if (len > 0 && len != lastLength) {
                byte[] prbuf = new byte[len];
                System.arraycopy(readBuffer, 0, prbuf, 0, len);

            }
            lastLength = len;

            if (len > 3) {
                if (readBuffer[0] == 'M') {
                    // The low byte gets 256 added when negative, so 0xC8 counts as 200; 'M', 0x01,
                    // 0xC8 then needs 256 + 200 + 4 = 460 bytes.
                    int need_read_len = readBuffer[2];
                    if (need_read_len < 0) {
                        need_read_len += 256;
                    }
                    need_read_len += (readBuffer[1] * 256);
                    need_read_len += 4;
                    if (need_read_len == len) {
                        data = new byte[len];
                        System.arraycopy(readBuffer, 0, data, 0, len);
                    } else if (need_read_len < len) {
                        setNeedQuit(true);
                        data = new byte[0];
                    }
                } else {
                    setNeedQuit(true);
                    data = new byte[0];
                }
            }
        } catch (Exception e) {
            data = new byte[0];
            e.printStackTrace();
            setNeedQuit(true);
        }
        return data;
    }
    
	@Override
	public void write(byte[] data) {
        // Cleared first so that a write that throws leaves read returning an empty array at once.
        writeOk = false;
        setWriteMode(false);

        try {
            // outputStream is set only by a successful openPort.
            outputStream.write(data);
            outputStream.flush();
            
        	PosLog.logInfo("WRITE: " + PosUtils.bytesToHex(data));
        	
            writeOk = true;
            setWriteMode(true);
        } catch (IOException e) {
            PosLog.logDebug("write IOException");
        }
	}

    /**
     * Dropping the instance makes the next getInstance build a new object with default fields; the
     * old object's port is not closed here.
     */
    protected void reset() {
        instance = null;
    }
	@Override
	protected void connect(String address){
	    this.address = address;
	}
	@Override
	protected String getDeviceInfo(){
	    return address;
	}

	/**
	 * Returns false whether or not the port is open.
	 */
	@Override
	protected boolean isConnected() {
		return false;
	}

	@Override
	protected void destroy() {
		// The port is closed before the module is powered down and, on board type 3, before the
		// UART switch is disabled.
		close();
		powerDownDevice();
	}
}

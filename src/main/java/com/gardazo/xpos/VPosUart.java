/*
 * Drives a serial device as a singleton PosTransport, with a default path of /dev/ttyS1 and 115200
 * baud. connect only stores the device path, and openConnection opens the port once. write sends a
 * command and records whether it was flushed. read works only after a successful write: it polls
 * the input stream every 10 ms and collects bytes in readBuffer until parseFrame (upgrade mode) or
 * checkFrame (normal mode) reports a whole frame, or until needQuit is set by a rejected frame or
 * by close. readBuffer, readLength, stopped and needQuit are the state these steps share.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPosUart extends PosTransport {

	/**
	 * Created on the first getInstance call; reset and destroy leave it in place, so the same
	 * object and its devicePath are reused.
	 */
	private static VPosUart instance = null;
	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
    
    private boolean opened = false;
    
    /**
     * Read only by openPort, so a path given to connect takes effect at the next real open, not on
     * a port that is already open.
     */
    private String devicePath = "/dev/ttyS1";
    
    // read
    private byte[] readBuffer = new byte[2048];
    /**
     * Number of bytes gathered for the frame being read; each readFrame call resets it to 0 and
     * appends from index 0.
     */
    private int readLength = 0;
    private boolean stopped = true;
    private int lastLength = 0;
    /**
     * Set only by a write whose bytes were flushed without an IOException, and checked by read
     * before it waits for a reply.
     */
    private boolean writeOk = false;
    
    private VPosUart() {
		
	}

    public static VPosUart getInstance() {
        if (instance == null)
            instance = new VPosUart();
        
        return instance;
    }
    
    private boolean openPort() {
    	boolean ret = false;
    	try {
			// Any SecurityException or IOException here leaves ret false, so openConnection
			// reports failure and stays ready for another try.
			serialPort = new SerialPort(true, "/system/xbin/su", new File(devicePath), 115200, 0);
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

	@Override
	public boolean openConnection() {
		// While open, later calls return true without reopening, so a new devicePath needs close
		// first.
		if (opened == true) {
			return opened;
		}
		opened = openPort();
        PosLog.logDebug("[VPosUart] open: " + opened);
		return opened;
	}

	@Override
	public void close() {
		PosLog.logDebug("[VPosUart] close");
        // Setting needQuit and stopped makes a readFrame loop on another thread leave at its next
        // check, so it returns whatever it has, usually an empty array.
        setNeedQuit(true);
        stopped = true;
        if (serialPort != null) {
            if (outputStream != null) {
                try {
					outputStream.close();
				} catch (IOException e) {
					
				}
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
				} catch (IOException e) {
				}
                inputStream = null;
            }
            try {
                serialPort.close();
            } catch (Exception e) {
            }
            serialPort = null;
        }
        opened = false;
	}

    /**
     * Clears the buffer and needQuit, then loops: append every available byte, ask the parser for
     * the current mode, and stop on a whole frame or on needQuit; otherwise sleep 10 ms and poll
     * again. Nothing else ends the loop, so a silent device keeps the caller waiting until
     * needQuit is set.
     */
    private byte[] readFrame(InputStream in) throws IOException {
		int len = 0;
		byte[] res = new byte[0];
		readLength = 0;
		setNeedQuit(false);
		res = new byte[0];
		stopped = false;
		lastLength = 0;
		while (!stopped) {
			len = in.available();

			// Reads whatever is waiting, a lone last byte included.
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					readBuffer[readLength] = PosUtils.intToShortHexBytes(
							in.read())[0];
					readLength++;
				}

				PosLog.logDebug("len = " + len + ", read_buf_len = " + readLength);

				// getUpgrading picks the frame format: 'D','P' upgrade frames go to parseFrame and
				// 'M' frames go through readData.
				if (getUpgrading()) {
					res = parseFrame();
				} else {
					res = readData();
				}
				// Checked before the result, so bytes a parser rejected end the read with an empty
				// array and are not returned.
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
	
	@Override
	public byte[] read() {
			PosLog.logDebug("[VPosUart] read");

			// A failed write and a read that failed for any other reason both return an empty
			// array, so callers can't tell them apart.
			if (writeOk == false) {
				PosLog.logDebug("[VPosUart] write error");
				return new byte[0];
			}
			try {
				// Any exception from the stream is swallowed and also turns into an empty array.
				return readFrame(inputStream);
			} catch (Exception e) {
			}
		return new byte[0];
	}
	
	/**
	 * Upgrade frame: 'D', 'P', payload length in bytes 4 and 5, 12 bytes besides the payload,
	 * checksum at index 11. Empty while incomplete; bad header, checksum or a longer
	 * frame sets needQuit.
	 */
	private byte[] parseFrame() {
		byte[] data = new byte[0];
		int len = 0 ;
		
		try {
			// Below 6 bytes the length field has not arrived yet and len stays 0, so none of the
			// branches below match and the loop keeps reading.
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
						return new byte[0];
					} else {
						lens[i] = readBuffer[position];
					}
				}
				len = PosUtils.bytesToInt(lens);
            }
			
			// Example: a length field of 4 completes the frame at 16 bytes; at 14 bytes no branch
			// matches, data stays empty and readFrame keeps polling. With a length of 0, 12 bytes
			// form a frame with no payload.
			if (readLength < 13 && len != 0) {
				
			} else if (readLength == (len + 12)) {
				// 有数据帧
				data = new byte[len + 12];
				System.arraycopy(readBuffer, 0, data, 0, len + 12);
				PosLog.logDebug("Read: " + PosUtils.bytesToHex(data));
				byte crc = 0;
				
				// XOR of every byte except index 11 must equal data[11]; for example, if the other
				// bytes XOR to 0x3A, the check byte must be 0x3A.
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
	 * Turns checkFrame's result into read's answer: empty whenever needQuit is set, otherwise the
	 * frame, or an empty array while the frame is still incomplete.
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
     * Normal frame: 'M' followed by a length in bytes 1 (high) and 2 (low); the whole frame is
     * that length plus 4. Returns a copy once exactly that many bytes are buffered, empty while
     * fewer, and sets needQuit when more have arrived or the first byte isn't 'M'.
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

            // With 3 or fewer bytes nothing is checked and an empty result keeps readFrame
            // waiting.
            if (len > 3) {
                if (readBuffer[0] == 'M') {
                    // Byte 2 is made unsigned by adding 256 when it is negative; byte 1 is
                    // multiplied by 256 as a signed value. Example: 'M', 0x00, 0x85 gives 133 + 4
                    // = 137 bytes; 'M', 0x00, 0x05 gives 9.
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
            setNeedQuit(true);
            e.printStackTrace();
        }
        return data;
    }

	@Override
	public void write(byte[] data) {
        // Cleared first, so a write that throws leaves read returning an empty array at once
        // instead of waiting for a reply.
        writeOk = false;
        setWriteMode(false);

        try {
            // Needs a successful openConnection, since outputStream is null until then.
            outputStream.write(data);
            outputStream.flush();
            PosLog.logInfo("[VPosUart] WRITE: " + PosUtils.bytesToHex(data));
            writeOk = true;
            setWriteMode(true);
        } catch (IOException e) {
            PosLog.logDebug("write IOException");
        }
	}

    protected void reset() {
        
    }
  
	@Override
	protected void connect(String address){
		this.devicePath = address;
	}
	@Override
	protected String getDeviceInfo(){
	    return devicePath;
	}

	/**
	 * Returns true whether or not the port is open.
	 */
	@Override
	protected boolean isConnected() {
		return true;
	}

	/**
	 * Only closes the port; the instance and devicePath stay for a later openConnection.
	 */
	@Override
	protected void destroy() {
		close();
	}
}

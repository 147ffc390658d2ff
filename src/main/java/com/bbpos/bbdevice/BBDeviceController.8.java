package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BleController;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Routes each call one of three ways. In audio mode it goes to audioController. When a session is
 * active it goes to activeConnection. Otherwise the command frame is built here and passed to
 * sendCommand, and a refused send is reported as DEVICE_BUSY. Most state is static, so every
 * instance shares the connection mode, buffers and chunk counter.
 */
public class BBDeviceController {
	public enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	};
	public enum EncryptionMethod {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,
		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2,
	};
	public enum EncryptionPaddingMethod {
		ZERO_PADDING, 
		PKCS7 
	}
	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY
	}
	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK,
	}
	
	protected static BleController activeConnection = null;
	private static com.bbpos.audio.AudioController audioController = null;
	private String deviceId = "";
	private static ConnectionModeInternal connectionMode;
	
	protected static boolean sessionActive = false;
	
	private String pendingData = "";
	
	private static byte[] dataBytes;
	private static byte[] capkBytes;
	
	protected static boolean bluetoothScanning = false;
	private static boolean audioPending = false;
	
	protected static boolean autoConnect = false;
	
	private static SessionManager commandQueue;
	
	private static int chunkIndex = 0;
	
	protected static byte commandPrefix;
	
	public void findCAPKLocation(Hashtable<String, String> tlvData) {
        Logger.log("[BBDeviceController] [findCAPKLocation] data : " + tlvData);
        
        if (connectionMode == ConnectionModeInternal.AUDIO) {
        	audioController.findCapkLocation(tlvData);
        	return;
		}
        
        if (sessionActive) {
        	activeConnection.findCapkLocation(tlvData);
        	return;
        }
		
		if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
			notifyNoAudioDeviceDetected();
			return;
		}
        
        String rid = tlvData.get("rid");
        String index = tlvData.get("index");
		if (rid == null || index == null) {
			notifyError(Error.INPUT_INVALID, "");
        	return;
		}
        if (!TlvUtil.isValidCapkLocationInput(tlvData)) {
        	notifyError(Error.INPUT_INVALID, "Invalid input");
        	return;
		}
        
        // A leading "0" pads odd-length hex so it splits into whole bytes. For example, index "5"
        // becomes "05", which has a length of 1 byte, giving "9F22" + encodeLength(1) + "05".
        if (index.length() % 2 != 0)
        	index = "0" + index;
        // The index field comes before the rid field in this frame.
        String dataStr = "9F22" + BluetoothManager.TlvDecoder.encodeLength(index.length() / 2) + index;
        if (rid.length() % 2 != 0)
        	rid = "0" + rid;
        dataStr += "DF824B" + BluetoothManager.TlvDecoder.encodeLength(rid.length() / 2) + rid;
        
        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
        // The frame starts with commandPrefix, followed by the TLV bytes.
        baOutputStream.write( commandPrefix );
        byte[] dataBuffer = CommandCodec.decodeHex(dataStr);
        baOutputStream.write(dataBuffer, 0, dataStr.length()/2);
        
        // The queue is cleared before each directly built command is sent.
        commandQueue.reset();
        if (!sendCommand(new CommandPacket((byte) 102, baOutputStream.toByteArray()))) {
        	notifyError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void updateCAPK(CAPK capk) {
		Logger.log("[BBDeviceController] [updateCAPK] CAPK : " + TlvUtil.capkToString(capk));
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			com.bbpos.audio.CapkData capkData = null;
			if (capk != null) {
				capkData = new com.bbpos.audio.CapkData();
				capkData.checksum = capk.checksum;
				capkData.exponent = capk.exponent;
				capkData.index = capk.index;
				capkData.location = capk.location;
				capkData.modulus = capk.modulus;
				capkData.rid = capk.rid;
				capkData.size = capk.size;
			}
        	audioController.updateCapk(capkData);
        	return;
		}
		
		if (sessionActive) {
			activeConnection.updateCapk(TlvUtil.convertCapk(capk));
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
			notifyNoAudioDeviceDetected();
			return;
		}
		
		// Format is checked before the checksum, so malformed input reports the format error.
		if (!TlvUtil.isValidCapk(capk)) {
			notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			return;
		}
		
		// The checksum is recomputed from the other fields. It is compared case-insensitively so
		// upper- and lower-case hex both match.
		String tempCheckSum = TlvUtil.calculateCapkChecksum(capk);
		if (!tempCheckSum.equalsIgnoreCase(capk.checksum)) {
			notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			return;
		}
		
		// Fields are encoded in a fixed order: location, rid, index, exponent, size, modulus,
		// checksum. Each value is padded to an even number of hex digits, and its length is given
		// in bytes.
		String capkTempStr = "";
		String tempInput = "";
		
		tempInput = capk.location;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF824A" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.rid;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF824B" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.index;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "9F22" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.exponent;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF824D" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.size;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF8250" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.modulus;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF824E" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.checksum;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
	    }
		capkTempStr += "DF824F" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		// The encoded CAPK is kept in capkBytes and sent chunk by chunk from sendUpdateChunk.
		// chunkIndex must be reset first because the encryption path also advances it.
		capkBytes = CommandCodec.decodeHex(capkTempStr);
		chunkIndex = 0;
		sendUpdateChunk();
		return;
	}

	/**
	 * Requests the list of EMV reports from the device.
	 */
	public void getEmvReportList() {
		Logger.log("[BBDeviceController] [getEmvReportList]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReportList();
		} else {
			if (sessionActive) {
				activeConnection.getEmvReportList();
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
				notifyNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new CommandPacket((byte) 106, new byte[]{commandPrefix})))
				notifyError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Requests one EMV report from the device.
	 * 
	 * @param applicationIndex
	 *            string index of application to get report
	 */
	public void getEmvReport(String applicationIndex) {
		Logger.log("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReport(applicationIndex);
		} else {
			if (sessionActive) {
				activeConnection.getEmvReport(applicationIndex);
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
				notifyNoAudioDeviceDetected();
				return;
			}
			
			// The application index is padded to whole bytes. For example, "1" becomes "01" and is
			// sent as "DF24" + encodeLength(1) + "01".
			String applicationIndexHexStr = applicationIndex;
			if ((applicationIndexHexStr.length() % 2) != 0)
				applicationIndexHexStr = "0" + applicationIndexHexStr;
			String tlv = "DF24"
					+ BluetoothManager.TlvDecoder.encodeLength((applicationIndexHexStr.length() / 2))
					+ applicationIndexHexStr;

	        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
	        baOutputStream.write( commandPrefix );
	        byte[] dataBuffer = CommandCodec.decodeHex(tlv);
	        baOutputStream.write(dataBuffer, 0, tlv.length()/2);
	
	        commandQueue.reset();
	        if (!sendCommand(new CommandPacket((byte) 108, baOutputStream.toByteArray())))
	        	notifyError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Only the audio controller and an active session handle PIN encryption. There is no directly
	 * built frame, so every other state reports CMD_NOT_AVAILABLE.
	 */
	public void encryptPin(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [encryptPin]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.encryptPin(data);
		} else if (sessionActive) {
			activeConnection.encryptPin(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		com.bbpos.audio.AudioEncryption.KeyUsage audioKeyUsage = null;
		Logger.log("[BBDeviceController] [encryptDataWithSettings]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// Each supported key is converted to the audio controller's own enum. Null or
			// unmatched values become null. A value of the wrong type throws on the cast and is
			// reported as INPUT_INVALID.
			try {
				// the audio controller expects its own enum types
				if (data.containsKey("encryptionMethod")) {
					EncryptionMethod method = (EncryptionMethod) data.get("encryptionMethod");
					com.bbpos.audio.AudioEncryption.Method audioMethod = null;
					if (method != null) {
						switch (method) {
							case TDES_ECB:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.TDES_ECB;
								break;
							case TDES_CBC:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.TDES_CBC;
								break;
							case AES_ECB:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.AES_ECB;
								break;
							case AES_CBC:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.AES_CBC;
								break;
							case MAC_ANSI_X9_9:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.MAC_ANSI_X9_9;
								break;
							case MAC_ANSI_X9_19:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.MAC_ANSI_X9_19;
								break;
							case MAC_METHOD_1:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.MAC_METHOD_1;
								break;
							case MAC_METHOD_2:
								audioMethod = com.bbpos.audio.AudioEncryption.Method.MAC_METHOD_2;
								break;
							default:
								audioMethod = null;
								break;
						}
					}
					// The caller's Hashtable is modified in place and holds the converted values
					// afterwards.
					data.put("encryptionMethod", audioMethod);
				}
				if (data.containsKey("encryptionKeySource")) {
					EncryptionKeySource source = (EncryptionKeySource) data.get("encryptionKeySource");
					com.bbpos.audio.AudioEncryption.KeySource audioKeySource = null;
					if (source != null) {
						switch (source) {
							case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
								break;
							case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
								break;
							case BOTH:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.BOTH;
								break;
							case BY_SERVER_16_BYTES_WORKING_KEY:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.BY_SERVER_16_BYTES_WORKING_KEY;
								break;
							case BY_SERVER_8_BYTES_WORKING_KEY:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.BY_SERVER_8_BYTES_WORKING_KEY;
								break;
							case STORED_IN_DEVICE_16_BYTES_KEY:
								audioKeySource = com.bbpos.audio.AudioEncryption.KeySource.STORED_IN_DEVICE_16_BYTES_KEY;
								break;
							default:
								audioKeySource = null;
								break;
						}
					}
					data.put("encryptionKeySource", audioKeySource);
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					EncryptionPaddingMethod method = (EncryptionPaddingMethod) data.get("encryptionPaddingMethod");
					com.bbpos.audio.AudioEncryption.PaddingMethod audioPaddingMethod = null;
					if (method != null) {
						switch (method) {
							case ZERO_PADDING:
								audioPaddingMethod = com.bbpos.audio.AudioEncryption.PaddingMethod.ZERO_PADDING;
								break;
							case PKCS7:
								audioPaddingMethod = com.bbpos.audio.AudioEncryption.PaddingMethod.PKCS7;
								break;
							default:
								audioPaddingMethod = null;
								break;
						}
					}
					data.put("encryptionPaddingMethod", audioPaddingMethod);
				}
				if (data.containsKey("keyUsage")) {
					EncryptionKeyUsage usage = (EncryptionKeyUsage) data.get("keyUsage");
					if (usage != null) {
						switch (usage) {
							case TEK:
								audioKeyUsage = com.bbpos.audio.AudioEncryption.KeyUsage.TEK;
								break;
							case TAK:
								audioKeyUsage = com.bbpos.audio.AudioEncryption.KeyUsage.TAK;
								break;
							case TPK:
								audioKeyUsage = com.bbpos.audio.AudioEncryption.KeyUsage.TPK;
								break;
							default:
								break;
						}
					}
					data.put("keyUsage", audioKeyUsage);
				}
				audioController.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
		} else if (sessionActive) {
			try {
				// Same in-place conversion, using the TlvUtil converters for the session
				// connection.
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", TlvUtil.convertEncryptionMethod((EncryptionMethod) data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", TlvUtil.convertEncryptionKeySource((EncryptionKeySource) data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod",
							TlvUtil.convertEncryptionPaddingMethod((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", TlvUtil.convertEncryptionKeyUsage((EncryptionKeyUsage) data.get("keyUsage")));
				}
				activeConnection.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
			notifyNoAudioDeviceDetected();
		} else {
			// The queue is cleared even when the input is then rejected.
			commandQueue.reset();
			if (!data.containsKey("data")) {
				notifyError(Error.INPUT_INVALID, "");
			} else {
				String dataStr;
				try {
					// A non-String "data" value fails this cast and is reported as invalid input.
					dataStr = (String) data.get("data");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				// The hex string must be a multiple of 16 characters, which is a multiple of 8
				// bytes. For example, 32 characters decode to 16 bytes. Anything else is rejected
				// before any chunk is sent.
				if (dataStr.length() % 16 != 0) {
					notifyError(Error.INPUT_INVALID, "");
				} else {
					// dataBytes and chunkIndex are static and shared with the CAPK chunk path.
					// Starting either transfer restarts the counter at 0.
					dataBytes = CommandCodec.decodeHex(dataStr);
					chunkIndex = 0;
					sendEncryptionChunk();
				}
			}
		}
	}

	/**
     * Injects a session key into the device.
     * 
     * @param data	key/value data. If "data" is given, the other fields are ignored; otherwise
     * 					index : key index, from 0 to 4
     * 					encSK : encrypted session key, 8 or 16 bytes as hex string
     * 					kcv : key check value, 3 bytes as hex string
     */
	public void injectSessionKey(Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [injectSessionKey]");
		// Session keys cannot be injected over the audio channel. This is reported as
		// CMD_NOT_AVAILABLE without calling the audio controller.
		if (connectionMode == ConnectionModeInternal.AUDIO) {
	        notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
		} else {
	        if (sessionActive) {
	        	activeConnection.injectSessionKey(data);
	        } else {
        		if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
        			notifyNoAudioDeviceDetected();
        			return;
        		}
        		
        		String dataStr = data.get("data");
        		String indexStr = data.get("index");
        		String encSKStr = data.get("encSK");
        		String kcvStr = data.get("kcv");
        		// A non-empty "data" entry takes priority. In that case index, encSK and kcv are
        		// not read or checked.
        		if (dataStr!=null && !dataStr.equals("")) { //injectSessionKey("data") has higher priority
                    commandQueue.reset();
                    
            		String tempDataStr = "";
            		String tempDataBytes = "";
            		dataStr = (String) data.get("data");
            		if (dataStr != null) {
            			// encodeTlv returns null for input it cannot encode, and that is reported
            			// as invalid input.
            			tempDataBytes = TlvUtil.encodeTlv(dataStr, "DF827D");
            			if (tempDataBytes == null) {
            				notifyError(Error.INPUT_INVALID, "");
            				return;
            			}
            			tempDataStr += tempDataBytes;
            		}
            		
            		tempDataStr += tempDataBytes;
            		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
            		byte[] dataBuffer = CommandCodec.decodeHex(tempDataStr);
            		baOutputStream.write( commandPrefix );
            		baOutputStream.write( dataBuffer, 0, dataBuffer.length);
    		        if(sendCommand(new CommandPacket((byte) -94, baOutputStream.toByteArray())) == false) {
    		        	notifyError(Error.DEVICE_BUSY, "");
    		        } else {
    		        	// bluetoothScanning is set only when sendCommand accepted the frame.
    		        	bluetoothScanning = true;
    		        }
                }
            	else if (indexStr == null || encSKStr == null || kcvStr == null || indexStr.equals("") || encSKStr.equals("") || kcvStr.equals("")) {
            		notifyError(Error.INPUT_INVALID, "");
            	} else {
            		int index = 0;
            		byte[] encryptedSessionKey;
            		byte[] KCV;
            		
            		try {
            			// A parse failure from any of the three fields lands in the catch below as
            			// INPUT_INVALID.
            			index = Integer.parseInt(indexStr);
            			// The key index must be in 0..4.
            			if (index < 0 || index > 4) {
        	            	notifyError(Error.INPUT_INVALID, "");
        	            	return;
            	        }
            			
            			encryptedSessionKey = CommandCodec.decodeHex(encSKStr);
            			// The encrypted session key must decode to exactly 8 or 16 bytes.
            			if (encryptedSessionKey.length != 16 && encryptedSessionKey.length != 8) {
        	            	notifyError(Error.INPUT_INVALID, "");
        	            	return;
            	        }
            			
            			KCV = CommandCodec.decodeHex(kcvStr);
        	            // The KCV must decode to exactly 3 bytes.
        	            if (KCV.length != 3) {
        	            	notifyError(Error.INPUT_INVALID, "");
        	            	return;
        	            }
            		} catch (Exception e) {
    	            	notifyError(Error.INPUT_INVALID, "");
    	            	return;
            		}
            		
            		// length covers the index byte, the key and the KCV
            		byte len = (byte) (encryptedSessionKey.length+1+KCV.length);
            		
                    // len is 20 for a 16-byte key (16 + 1 + 3) and 12 for an 8-byte key, so the
                    // cast to byte never overflows. It follows the fixed header as a single byte.
                    String dataStr2 = "A8000101" + CommandCodec.encodeByte(len);
                	
    		        commandQueue.reset();
    		        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
    		        byte[] dataBuffer = CommandCodec.decodeHex(dataStr2);
    		        baOutputStream.write( commandPrefix );
    		        baOutputStream.write( dataBuffer, 0, dataBuffer.length);
    		        // write(int) keeps only the low byte, which holds any index from 0 to 4.
    		        // Index, key and KCV are written in the order that len counts them.
    		        baOutputStream.write( index );
    		        baOutputStream.write( encryptedSessionKey, 0, encryptedSessionKey.length );
    		        baOutputStream.write( KCV, 0, KCV.length );
    		    	if(sendCommand(new CommandPacket((byte) -112, baOutputStream.toByteArray()))==false) {
    		    		notifyError(Error.DEVICE_BUSY, "");
    		        } else {
    		        	// Set only on an accepted send, matching the "data" branch.
    		        	bluetoothScanning = true;
    		        }
            	}
	        }
		}
	}
	
	/**
	 * turn on the ICC power
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [powerOnIcc]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
        	audioController.powerOnIcc();
        } else {
        	if (sessionActive) {
        		activeConnection.powerOnIcc(data);
        		return;
			}
        	if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
        		notifyNoAudioDeviceDetected();
        		return;
        	}
        	
        	commandQueue.reset();
        	if(sendCommand(new CommandPacket((byte) 38, new byte[]{commandPrefix})) == false) {
        		notifyError(Error.DEVICE_BUSY, "");
            }
        }
	}
	
	/**
	 * turn off the ICC power
	 */
	public void powerOffIcc() {
        Logger.log("[BBDeviceController] [powerOffIcc]");
        
		if (connectionMode == ConnectionModeInternal.AUDIO) {
        	audioController.powerOffIcc();
        } else {
        	if (sessionActive) {
        		activeConnection.powerOffIcc();
        		return;
			}
        	
        	if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
        		notifyNoAudioDeviceDetected();
        		return;
        	}
        	
        	commandQueue.reset();
        	if(sendCommand(new CommandPacket((byte) 40, new byte[]{commandPrefix})) == false) {
        		notifyError(Error.DEVICE_BUSY, "");
            }
        }
	}
	
	/**
	 * Sends an APDU to the card.
	 * 
	 * @param data	"apdu" : hex string of the APDU, "apduLength" : optional length, as String or Integer
	 */
	public void sendApdu(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [sendApdu] data : " + data);
        
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// "apdu" must be present and a String. Otherwise the call falls through to
			// INPUT_INVALID.
			if (!data.containsKey("apdu")) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (!(data.get("apdu") instanceof String)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			String apdu = (String) data.get("apdu");
			if (!data.containsKey("apduLength")) {
				audioController.sendApdu(apdu);
				return;
			} else {
				// An apduLength that is an unparsable String, or neither String nor Integer, ends
				// at the INPUT_INVALID below.
				if (data.get("apduLength") instanceof String) {
					try {
						int apduLength = Integer.parseInt((String) data.get("apduLength"));
						audioController.sendApduWithLength(apdu, apduLength);
						return;
					} catch (Exception e) {}
				} else if (data.get("apduLength") instanceof Integer) {
					int apduLength = (Integer) data.get("apduLength");
					audioController.sendApduWithLength(apdu, apduLength);
					return;
				}
			}
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		
    	if (sessionActive) {
    		activeConnection.sendApdu(data);
    		return;
		}
		
		String apdu = null;
		int apduLength = 0;
		
		// The APDU must be present and a String.
		if (!data.containsKey("apdu") || !(data.get("apdu") instanceof String)) {
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		apdu = (String) data.get("apdu");
		
		if (data.containsKey("apduLength")) {
			// apduLength may be a numeric String or an Integer. Any other type, or an unparsable
			// String, is rejected.
			if (data.get("apduLength") instanceof String) {
				try {
					apduLength = Integer.parseInt((String) data.get("apduLength"));
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			} else if (data.get("apduLength") instanceof Integer) {
				apduLength = (Integer) data.get("apduLength");
			} else {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
		}
			
		// An empty or non-hex APDU is rejected before anything is queued.
		if(apdu.length()==0 || !TlvUtil.isHexString(apdu)){
			notifyError(Error.INPUT_INVALID, "");
	    }else{
	    	
	    	// autoConnect is set from whether the caller supplied apduLength, not from its value.
	    	if (data.containsKey("apduLength")) {
	    		autoConnect = false;
	    	}else{
	    		autoConnect = true;
	    	}
	        commandQueue.reset();
	        ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
	        byte[] dataBuffer = new byte[2];
	        // The length goes first as two big-endian bytes and the APDU bytes follow. For
	        // example, 300 is sent as 0x01 0x2C. Only the low 16 bits are kept, and an absent
	        // apduLength is sent as 0.
	        dataBuffer[0] = (byte) (apduLength>>8);
	        dataBuffer[1] = (byte) (apduLength&0xff);
	        baOutputStream.write(dataBuffer,0,dataBuffer.length);
	        dataBuffer = CommandCodec.decodeHex(apdu);
	        baOutputStream.write(dataBuffer,0,dataBuffer.length);
	        if(sendCommand(new CommandPacket((byte) 120,baOutputStream.toByteArray()))==false) {
	        	notifyError(Error.DEVICE_BUSY, "");
	        }
	    }
	}

	/**
     * initialize Session
     * 
     * @param vendorToken token of the vendor
     */
	public void initSession(String vendorToken) {
        Logger.log("[BBDeviceController] [initSession]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.initSession(vendorToken);
		} else {
			if (sessionActive) {
        		activeConnection.initSession(vendorToken);
        		return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).ready) {
				notifyNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
            String tempDataStr = "";
            String terminal = "";
            // A null or empty token adds no TLV. In that case the payload is just the 3-byte
            // header.
            if (vendorToken != null) {
            	try {
            		if (!vendorToken.equalsIgnoreCase("")) {
            			terminal = TlvUtil.encodeTlv("00", "DF8303");
            			if (terminal == null) {
            				notifyError(Error.INPUT_INVALID, "");
            				return;
            			} else {
            				tempDataStr += terminal;
            			}
            		}
            	} catch (Exception e) {
            		notifyError(Error.INPUT_INVALID, "");
            		return;
            	}
            }
            // deviceId takes the token as given, including null or empty.
            deviceId = vendorToken;
            byte[] stringOut = TlvUtil.toBytes(tempDataStr);
		
	        // The TLV bytes are copied from offset 3, leaving room for commandPrefix and the two
	        // fixed bytes written below.
	        byte[] outData = new byte[stringOut.length + 3];
	        System.arraycopy(stringOut, 0, outData, 3, stringOut.length);
	        outData[0] = commandPrefix;
	        outData[1] = 0x00;
	        outData[2] = (byte) 0xFA;
	        sendCommand(new CommandPacket((byte) 80, outData));
		}
	}
	
	public boolean isSessionInitialized() {
		Logger.log("[BBDeviceController] [isSessionInitialized]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			return audioController.isSessionInitialized();
		}
		if (sessionActive) {
			return activeConnection.isSessionInitialized();
		}
		// Without audio or a session, this is true only when pendingData is non-null and
		// non-empty.
		return (pendingData!=null&&!pendingData.equalsIgnoreCase(""));
	}
}

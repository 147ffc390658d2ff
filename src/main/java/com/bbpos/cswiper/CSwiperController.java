package com.bbpos.cswiper;

import android.content.Context;

import java.util.HashMap;

public final class CSwiperController
{
	private static CSwiperController instance;
	private SwiperCommandController driver;
	
	public static final int ERROR = -1;
	
	/**
	 * Codes count down from ERROR, so ERROR_FAIL_TO_START is -2 and ERROR_PHONE_NOT_SUPPORTED is
	 * -12. Adding a code in the middle shifts every later value.
	 */
	public static final int ERROR_FAIL_TO_START = ERROR - 1;
	public static final int ERROR_FAIL_TO_GET_KSN = ERROR - 2;
	public static final int ERROR_FAIL_TO_GET_FIRMWARE_VERSION = ERROR - 3;
	public static final int ERROR_FAIL_TO_GET_BATTERY_VOLTAGE = ERROR - 4;
	public static final int ERROR_INVALID_INPUT_DATA = ERROR - 5;
	public static final int ERROR_FAIL_TO_START_CARD_SWIPE = ERROR - 6;
	public static final int ERROR_FAIL_TO_START_PIN_ENTRY = ERROR - 7;
	public static final int ERROR_FAIL_TO_SET_MASTER_KEY = ERROR - 8;
	public static final int ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE = ERROR - 9;
	public static final int ERROR_FAIL_TO_ENCRYPT_DATA = ERROR - 10;
	public static final int ERROR_PHONE_NOT_SUPPORTED = ERROR - 11;
	
	public static final int ERROR_INVALID_WORKING_KEYS = ERROR_INVALID_INPUT_DATA;
	/**
	 * Both aliases reuse existing codes, so ERROR_INVALID_WORKING_KEYS equals
	 * ERROR_INVALID_INPUT_DATA (-6) and ERROR_WORKING_KEYS_RECEIVE_FAILED equals
	 * ERROR_FAIL_TO_START_CARD_SWIPE (-7). A handler cannot tell an alias from its base code by
	 * value alone.
	 */
	public static final int ERROR_WORKING_KEYS_RECEIVE_FAILED = ERROR_FAIL_TO_START_CARD_SWIPE;
	
	public interface CommonCallback {
		public void onError(int errorCode, String errorMessage);
		public void onNoDeviceDetected();
		public void onInterrupted();
		public void onTimeout();
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onWaitingForDevice();
	}
	
	public interface GetKsnCallback {
		public void onGetKsnCompleted(String ksn);
	}
	
	public interface CardSwipeCallback {
		public void onWaitingForCardSwipe();
		public void onCardSwipeDetected();
		public void onDecodeCompleted(HashMap<String, String> cardData);
		/**
		 * Called when the swiped card could not be decoded.
		 * @param errorState the decode result describing the failure
		 */
		public void onDecodeError(DecodeResult errorState);
	}
	
	public interface CPinCallback {
		public void onWaitingForPinEntry();
		public void onPinEntryDetected(PINKey pinKey);
		public void onEPBDetected();
	}
	
	public interface CSwiperAutoConfigCallback {
		public void onAutoConfigCompleted(boolean isDefaultSettings, String settings);
		public void onAutoConfigError(int errorCode);
	}	
	
	public interface SetMasterKeyCallback {
		public void onSetMasterKeyCompleted(boolean success);
	}
	
	public interface EncryptDataCallback {
		public void onEncryptDataCompleted(HashMap<String, String> data);
	}
	
	public interface ExchangeApduCallback {
		void onApduResponseReceived(String apduResponse);
		void onBatchApduResponseReceived(HashMap<Integer, String> apduResponseList);
	}
	
	public interface ExchangeDataCallback {
		void onExchangeDataReceived(byte[] data);
	}
	
	public interface CSwiperStateChangedListener extends CombinedCallback {
	}
	
	/**
	 * This interface is package-private, so listeners implement it only through
	 * CSwiperStateChangedListener. That means every callback of the six parent interfaces must be
	 * provided.
	 */
	interface CombinedCallback extends CommonCallback, CardSwipeCallback, CPinCallback, GetKsnCallback, ExchangeApduCallback, ExchangeDataCallback {
	}
	
	public enum DecodeResult {
		DECODE_SUCCESS,
		DECODE_SWIPE_FAIL,
		DECODE_CRC_ERROR,
		DECODE_COMM_ERROR,
		DECODE_TRACK1_ERROR,
		DECODE_TRACK2_ERROR,
		DECODE_TRACK3_ERROR,
		DECODE_UNKNOWN_ERROR
	}
	
	public enum CSwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING,
		STATE_AUTO_CONFIGURING
	}
	
	public enum PINKey {
		KEY_PIN,
		KEY_BACK,
		KEY_CANCEL,
		KEY_CLEAR,
		KEY_ENTER,
		KEY_ENTER_WITHOUT_PIN,
		KEY_ENTER_INVALID_PIN_LENGTH,
		KEY_UNKNOWN
	}
	
	/**
	 * The PIN types for starting PIN entry
	 */
	public enum PINMode {
		PIN_CODE,
		ZIP_CODE,
		OTP_CODE
	}
	
	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK
	}

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER(1),
		BY_DEVICE_8_BYTES_RANDOM_NUMBER(2),
		BY_DEVICE_AND_SERVER(3),
		BY_SERVER_16_BYTES_WORKING_KEY(4),
		BY_SERVER_8_BYTES_WORKING_KEY(5),
		STORED_IN_DEVICE_16_BYTES_KEY(6);

		/**
		 * The explicit id, not the ordinal, is what getId() returns, so reordering constants does
		 * not change it.
		 */
		private final int id;
		final int getId() { return id; }
		EncryptionKeySource(int id) { this.id = id; }
	}

	public enum EncryptionMethod
	{
		TDES_ECB(1),
		TDES_CBC(2),
		AES_ECB(3),
		AES_CBC(4),
		MAC_ANSI_X9_9(5),
		MAC_ANSI_X9_19(6),
		MAC_METHOD_1(7),
		MAC_METHOD_2(8);

		/**
		 * encryptDataWithSettings relies on these ids: 5 to 8 select the MAC-length rule.
		 */
		private final int id;
	    final int getId() { return id; }
	    EncryptionMethod(int id) { this.id = id; }
	}

	public enum EncryptionPaddingMethod
	{
	    ZERO_PADDING(1),
	    PKCS7(2);

		private final int id;
	    final int getId() { return id; }
	    EncryptionPaddingMethod(int id) { this.id = id; }
	}

	public enum PINKeyLocation {
		LOCATION_1,
		LOCATION_2,
		LOCATION_3,
		LOCATION_4,
		LOCATION_5,
		LOCATION_6,
		LOCATION_7,
		LOCATION_8,
		LOCATION_9,
		LOCATION_C,
		LOCATION_0,
		LOCATION_E
	}
	
	// Creates a new CSwiperController instance, replacing any existing one
	public static synchronized CSwiperController createInstance(Context context, CSwiperStateChangedListener stateChangedListener) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (stateChangedListener == null) {
			throw new IllegalArgumentException("CSwiperStateChangedListener is null");
		}
		// Replacing an instance closes its driver first, so only one controller holds the device
		// at a time. References to the old instance are unusable after this.
		if (instance != null) {
			instance.deleteCSwiper();
			instance = null;
		}
		instance = new CSwiperController(context, stateChangedListener);
		return instance;
	}
	
	// Gets the CSwiperController instance
	public static synchronized CSwiperController getInstance() {
		checkInstanceCreated();
		return instance;
	}
	
	private CSwiperController(Context context, CSwiperStateChangedListener stateChangedListener) {
		driver = new SwiperCommandController(context, stateChangedListener);
	}
	
	private static void checkInstanceCreated() {
		if (instance == null) {
			throw new IllegalStateException("CSwiperController.createInstance() needs to be called before CSwiperController.getInstance()");
		}
	}
	
	/**
	 * Device operations require the driver to be in STATE_IDLE. After deleteCSwiper() the driver
	 * is null, and every idle-checked call throws IllegalStateException.
	 */
	private void checkIdleState() {
		if (driver == null) {
			throw new IllegalStateException("CSwiperController initialization error");
		}
		if (driver.getState() != CSwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException("CSwiperController is not in IDLE state");
		}
	}

	public final void startAutoConfig(CSwiperAutoConfigCallback autoConfigCallback) {
		if (autoConfigCallback == null) {
			throw new IllegalArgumentException("CSwiperAutoConfigCallback is null");
		}
		checkIdleState();
		driver.autoConfigure(autoConfigCallback);
	}
	
	/**
	 * Sets the CSwiper configuration settings
	 * 
	 * @param settings The string of configuration settings
	 */
	public final void setCSwiperConfig(String settings) {
		// Neither config method checks the state, and whitespace in the settings string is not
		// stripped.
		if (settings == null) {
			throw new IllegalArgumentException("Configuration settings is null");
		}
		
		driver.setAudioLinkSettingsHex(settings);
	}
	
	public final void resetCSwiperConfigToDefault() {
		driver.resetAudioLinkSettings();
	}
	
	/**
	 * Starts a card swipe.
	 */
	public final void startCSwiper() {
		checkIdleState();
		driver.enableSwipe();
	}

	/**
	 * Starts swiping card using working keys
	 * 
	 * @param numOfKeys Number of working keys
	 * @param encWorkingKeys Encrypted working keys (each key is 16 bytes long, whitespace is ignored)
	 * @param kcvOfWorkingKeys Key Check Values for each working key (each value is 8 bytes long, whitespace is ignored)
	 */
	public final void startCSwiper(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
		checkIdleState();

		// A count of 0 passes this check but is then rejected by the empty-array checks below.
		// Only 1 to 3 keys ever reach the driver.
		if (numOfKeys < 0 || numOfKeys > 3) {
			throw new IllegalArgumentException("Number of working keys must be between 1 to 3");
		}
		// Check null parameters
		if (encWorkingKeys == null || encWorkingKeys.length == 0) {
			throw new IllegalArgumentException("encWorkingKeys is null");
		}
		if (kcvOfWorkingKeys == null || kcvOfWorkingKeys.length == 0) {
			throw new IllegalArgumentException("kcvOfWorkingKeys is null");
		}

		// Check if the input parameters match the keys
		if (encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length) {
			throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numOfKeys + ", encWorkingKeys.length=" + encWorkingKeys.length + ", kcvOfWorkingKeys.length=" + kcvOfWorkingKeys.length + ")");
		}

		// Check that each working key is valid
		for (int i = 0; i < numOfKeys; i++) {
			if (encWorkingKeys[i] == null) {
				throw new IllegalArgumentException("encWorkingKeys[" + i + "] is null");
			}
			if (kcvOfWorkingKeys[i] == null) {
				throw new IllegalArgumentException("kcvOfWorkingKeys[" + i + "] is null");
			}
			// remove whitespaces
			encWorkingKeys[i] = encWorkingKeys[i].replaceAll("\\s", "");
			kcvOfWorkingKeys[i] = kcvOfWorkingKeys[i].replaceAll("\\s", "");
			// check key lengths when converted to bytes
			if (encWorkingKeys[i].length()/2 != 16) {
				throw new IllegalArgumentException("Invalid encWorkingKeys[" + i + "], must be 16 bytes");
			}
			if (kcvOfWorkingKeys[i].length()/2 != 8) {
				throw new IllegalArgumentException("Invalid kcvOfWorkingKeys[" + i + "], must be 8 bytes");
			}
		}

		driver.enableSwipeWithWorkingKeys(numOfKeys, encWorkingKeys, kcvOfWorkingKeys);
	}
	
	public final void startCSwiperWithRandomNumber(String randomNumber) {
		checkIdleState();

		if (randomNumber == null || randomNumber.length() == 0) {
			throw new IllegalArgumentException("Random number is null");
		}
		
		randomNumber = randomNumber.replaceAll("\\s", "");
		// Each byte takes two hex characters, so an odd count cannot be decoded. The length limits
		// below are in bytes (characters / 2).
		if(randomNumber.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		if(randomNumber.length()/2 > 64) {
			throw new IllegalArgumentException("The length must be less then 64 bytes");
		}
		// Up to 3 bytes of random number are accepted as they are. Above that, the byte count must
		// be a multiple of 8. For example, 8, 16 or 64 bytes pass, while 4 or 12 bytes are
		// rejected.
		if(randomNumber.length()/2 > 3 && randomNumber.length()/2 % 8 != 0) {
			throw new IllegalArgumentException("Random number is not a multiple of 8");
		}
		
		driver.enableSwipeWithRandomNumber(randomNumber);
	}
	
	public final void startCSwiper(String randomNumber, String data) {
		checkIdleState();
		
		if (randomNumber == null || randomNumber.length() == 0) {
			throw new IllegalArgumentException("Random number is null");
		}
		if (data == null || data.length() == 0) {
			throw new IllegalArgumentException("Data is null");
		}
		
		randomNumber = randomNumber.replaceAll("\\s", "");
		data = data.replaceAll("\\s", "");
		if(randomNumber.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		if(data.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		
		// The random number and the data are decoded and joined as bytes, random number first,
		// then re-encoded as one hex string. For example, "0102" and "AABB" become the 4 bytes 01
		// 02 AA BB.
		byte[] randomNumberInBytes = ReaderSettings.hexToBytes(randomNumber);
		byte[] dataInBytes = ReaderSettings.hexToBytes(data);
		byte[] concatenatedBytes = new byte[randomNumberInBytes.length + dataInBytes.length];
		System.arraycopy(randomNumberInBytes, 0, concatenatedBytes, 0, randomNumberInBytes.length);
		System.arraycopy(dataInBytes, 0, concatenatedBytes, randomNumberInBytes.length, dataInBytes.length);
		
		driver.enableSwipeWithRandomNumber(ReaderSettings.bytesToHex(concatenatedBytes));
	}
	
	public final void startPinEntry() {
		checkIdleState();
		// No PIN mode is given here, and null is passed on to the driver.
		driver.setPinMode(null);
	}
	
	public final void startPinEntry(PINMode pinMode) {
		checkIdleState();
		driver.setPinMode(pinMode);
	}
	
	/**
	 * Starts a card swipe for the given amount, optionally with working keys.
	 * 
	 * @param amount Transaction amount, must be greater than 0 and at most 999999.99
	 * @param numOfKeys Number of working keys; the keys are only checked when this is greater than 0
	 * @param keyLength Length in bytes that each working key should be
	 * @param encWorkingKeys Encrypted working keys in hex
	 * @param kcvOfWorkingKeys Key Check Values for each working key
	 */
	public final void startCSwiper(String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
		checkIdleState();
		
        if (amount == null || amount.length() == 0) {
            throw new IllegalArgumentException("Invalid amount");
        }
        
        try {
            // The string is parsed only for the range check. The original text, not the parsed
            // double, goes to the driver. "0" and "1000000" are rejected, while "999999.99"
            // passes.
            double tmpAmount  = Double.parseDouble(amount);
            if (tmpAmount <= 0 || tmpAmount > 999999.99) {
                throw new IllegalArgumentException("Invalid amount");
            }
        } catch (NumberFormatException e) {
            // NumberFormatException is a subclass of IllegalArgumentException, so this catch does
            // not swallow the range error thrown above it.
            throw new IllegalArgumentException("Invalid amount");
        }        
        
        // With zero or negative numOfKeys, no key checks run, and the arrays may be null.
        if (numOfKeys > 0) {
            // Check null parameters
            if (encWorkingKeys == null || kcvOfWorkingKeys == null) {
                throw new IllegalArgumentException("Missing working keys");
            }
            // Check if the input parameters match the keys
            if (encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length) {
                throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numOfKeys + ", encWorkingKeys.length=" + encWorkingKeys.length + ", kcvOfWorkingKeys.length=" + kcvOfWorkingKeys.length + ")");
            }
            // Check that each working key is the specified length
            for (String workingKey : encWorkingKeys) {
                // keyLength << 1 is the hex character count, so a 16-byte key needs 32 characters.
                // Whitespace is not stripped in this overload, so it counts toward the length.
                if (workingKey.length() != keyLength << 1) {
                    throw new IllegalArgumentException("The key length is not equal to " + keyLength + "bytes");
                }
                if (workingKey.length() != 16 && workingKey.length() != 32 && workingKey.length() != 48) {
                    throw new IllegalArgumentException("The key length should be 8 bytes, 16 bytes or 24 bytes");
                }
            }
        }		
		
		driver.enableSwipeWithWorkingKeysAndAmount(amount, numOfKeys, keyLength, encWorkingKeys, kcvOfWorkingKeys);
	}
	
	/** 
	 * Sends a known PIN key location to the device.
	 * 
	 * @param pinKeyLocation the location of the PIN keys
	 */
	public final void sendPINKeyLocation(PINKeyLocation pinKeyLocation) {
		// Sent during PIN entry, so the controller is recording rather than idle.
		checkInstanceCreated();
		driver.sendPinKeyLocation(pinKeyLocation);
	}
	
	/**
	 * Sets multiple sets of master keys
	 * 
	 * @param numberOfMasterKeys The number of master keys
	 * @param masterKeyLength Length in bytes that master keys should be (8, 16 or 24)
	 * @param encWorkingKeys Encrypted keys in hex, whitespace is ignored
	 * @param kcvOfWorkingKeys Key Check Values for each key (at least 3 bytes, whitespace is ignored)
	 * @param setMasterKeyCallback Callback notified when setting the keys completes
	 */
    public final void setMasterKey(int numberOfMasterKeys, int masterKeyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys, final SetMasterKeyCallback setMasterKeyCallback) {
    	checkIdleState();
    	
		if (numberOfMasterKeys < 0 || numberOfMasterKeys > 3) {
			throw new IllegalArgumentException("Number of working keys must be between 1 to 3");
		}
		// Check null parameters
		if (encWorkingKeys == null || encWorkingKeys.length == 0) {
			throw new IllegalArgumentException("encWorkingKeys is null");
		}
		if (kcvOfWorkingKeys == null || kcvOfWorkingKeys.length == 0) {
			throw new IllegalArgumentException("kcvOfWorkingKeys is null");
		}

		// Check if the input parameters match the keys
		if (encWorkingKeys.length != numberOfMasterKeys || kcvOfWorkingKeys.length != numberOfMasterKeys || encWorkingKeys.length != kcvOfWorkingKeys.length) {
			throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numberOfMasterKeys + ", encWorkingKeys.length=" + encWorkingKeys.length + ", kcvOfWorkingKeys.length=" + kcvOfWorkingKeys.length + ")");
		}

		// Check that each master key is valid
		for (int i = 0; i < numberOfMasterKeys; i++) {
			if (encWorkingKeys[i] == null) {
				throw new IllegalArgumentException("encWorkingKeys[" + i + "] is null");
			}
			if (kcvOfWorkingKeys[i] == null) {
				throw new IllegalArgumentException("kcvOfWorkingKeys[" + i + "] is null");
			}
			// remove whitespaces
			encWorkingKeys[i] = encWorkingKeys[i].replaceAll("\\s", "");
			kcvOfWorkingKeys[i] = kcvOfWorkingKeys[i].replaceAll("\\s", "");
			// check key lengths when converted to bytes
			if (encWorkingKeys[i].length() / 2 != masterKeyLength) {
				throw new IllegalArgumentException("The length of encWorkingKeys[" + i + "] not match keyLength=" + masterKeyLength);
			}
			if (encWorkingKeys[i].length()/2 != 8 && encWorkingKeys[i].length()/2 != 16 && encWorkingKeys[i].length()/2 != 24) {
				throw new IllegalArgumentException("Invalid encWorkingKeys[" + i + "], must be 8/16/24 bytes");
			}
			if (kcvOfWorkingKeys[i].length()/2 < 3) {
				throw new IllegalArgumentException("Invalid kcvOfWorkingKeys[" + i + "], must be at least 3 bytes");
			}
		}

		// Key validation runs before the callback check, so bad keys are reported even when the
		// callback is also null.
		if (setMasterKeyCallback == null) {
			throw new IllegalArgumentException("setMasterKeyCallback is null");
		}
		
    	driver.setMasterKeys(numberOfMasterKeys, masterKeyLength, encWorkingKeys, kcvOfWorkingKeys, setMasterKeyCallback);
    }
    
	/**
	 * Sets one master key
	 * 
	 * @param mk Master key (Hex string)
	 * @param masterKeyLength Length in bytes that the master key should be
	 * @param setMasterKeyCallback Callback notified when setting the key completes
	 */
    public final void setMasterKey(String mk, int masterKeyLength, final SetMasterKeyCallback setMasterKeyCallback) {
    	checkIdleState();

		if (mk == null || mk.length() == 0) {
			throw new IllegalArgumentException("Master key cannot be null");
		}		    	

    	mk = mk.replaceAll("\\s", "");
    	// For example, a 16-byte key must be 32 hex characters after whitespace is removed. Only
    	// mk is forwarded; the length is used just for this check.
    	if (mk.length() != masterKeyLength << 1) {
    		throw new IllegalArgumentException("The key length is not equal to " + masterKeyLength + "bytes");
    	}
    	
		if (setMasterKeyCallback == null) {
			throw new IllegalArgumentException("setMasterKeyCallback is null");
		}

		driver.setMasterKey(mk, setMasterKeyCallback);
    }
	
	/**
	 * Sends an APDU command through the CSwiper (APDU command in Hex)
	 * 
	 * @param binaryHex Hex string of APDU command
	 */
	public final void exchangeAPDU(String binaryHex) {
		checkIdleState();
		
		if (binaryHex == null || binaryHex.length() == 0) {
			throw new IllegalArgumentException("Invalid input");
		}
		
		binaryHex = binaryHex.replaceAll("\\s", "");
		if (binaryHex.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid input length");
		}
		
		driver.exchangeApdu(binaryHex);
	}
	
	/**
	 * Sends multiple APDU commands through the CSwiper
	 * 
	 * @param commands Each entry holds three non-empty strings; the second must be 14 characters and the third an even-length hex string
	 */
	public final void batchExchangeAPDU(HashMap<Integer, String[]> commands) {
		checkIdleState();

		if (commands == null || commands.size() == 0) {
			throw new IllegalArgumentException("Invalid input: commands is empty");
		}

		// Validate APDU commands
		Object[] keys = commands.keySet().toArray();
		for (Object index : keys) {
			String[] apduCommand = commands.get(index);
			if (apduCommand == null || apduCommand.length != 3) {
				throw new IllegalArgumentException("Invalid input: missing APDU commands");
			}
			for (String input : apduCommand) {
				if (input == null || input.length() == 0) {
					throw new IllegalArgumentException("Invalid input: missing APDU commands");
				}
			}
			if (apduCommand[1].length() != 14) {
				throw new IllegalArgumentException("Invalid input: " + apduCommand[1]);
			}
			if (apduCommand[2].length() % 2 != 0) {
				throw new IllegalArgumentException("Invalid input: " + apduCommand[2]);
			}
		}
		
		driver.exchangeBatchApdu(commands);
	}
	
	/**
	 * Sends an arbitrary byte array through the CSwiper.
	 * 
	 * @param data The byte array to be sent
	 */
	public final void exchangeData(byte[] data) {
		checkIdleState();
		
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		
		driver.sendBytes(data);
	}
	
	/**
	 * Sends arbitrary data given as a Hex string through the CSwiper.
	 * 
	 * @param data The Hex string to be sent
	 */
	public final void exchangeData(String data) {
		checkIdleState();
		
		if (data == null || data.length() == 0) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		
		// Whitespace is not stripped here, so any spaces count toward the even-length check and
		// are sent as they are.
		if (data.length() % 2 != 0) {
			throw new IllegalArgumentException("The data length should be multiple of 2");
		}
		
		driver.sendRawData(data);
	}
	
	/**
	 * Selects the key to use; only 0 and 1 are accepted.
	 */
	public final void setKey(int key) {
		checkIdleState();
		
		// Only 0 and 1 are accepted.
		if (key < 0 || key > 1) {
			throw new IllegalArgumentException("Invalid key");
		}
		
		driver.setKey(key);
	}
	
	/**
	 * Encrypts the given data on the device.
	 * 
	 * @param data Block of data in Hex format to be encrypted 
	 */
	public final void encryptData(String data, final EncryptDataCallback encryptDataCallback) {
		checkIdleState();

		if (data == null || data.length() == 0) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		
		data = data.replaceAll("\\s", "");
		if(data.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		
		if (encryptDataCallback == null) {
			throw new IllegalArgumentException("encryptDataCallback is null");
		}
		
		driver.encryptExternalData(data, encryptDataCallback);
	}
	
	/**
	 * Encrypts a random number together with the given data on the device.
	 * 
	 * @param randomNumber Random number in Hex format
	 * @param data Block of data in Hex format to be encrypted 
	 */
	public final void encryptData(String randomNumber, String data, final EncryptDataCallback encryptDataCallback) {
		checkIdleState();
		
		if (randomNumber == null || randomNumber.length() == 0) {
			throw new IllegalArgumentException("Random number cannot be null");
		}
		if (data == null || data.length() == 0) {
			throw new IllegalArgumentException("Data cannot be null");
		}
		
		randomNumber = randomNumber.replaceAll("\\s", "");
		data = data.replaceAll("\\s", "");
		if(randomNumber.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		if(data.length() % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
		}
		
		if (encryptDataCallback == null) {
			throw new IllegalArgumentException("encryptDataCallback is null");
		}
		
		driver.encryptExternalDataConcatenated(randomNumber, data, encryptDataCallback);
	}
	
	/**
	 * Encrypt data with custom encryption settings
	 * @param encryptionSettings The encryption settings, including the data to be encrypted
	 * @param encryptDataCallback The callback that will return the encrypted data
	 */
	public final void encryptDataWithSettings(HashMap<String, Object> encryptionSettings, EncryptDataCallback encryptDataCallback) {
		checkIdleState();
	
		if(encryptionSettings == null || encryptionSettings.size() == 0) {
			throw new IllegalArgumentException("Invalid encryption settings");
		}
		if(!encryptionSettings.containsKey("encryptionMethod")) {
			throw new IllegalArgumentException("encryptionMethod is null");
		}
		if(!encryptionSettings.containsKey("encryptionKeySource")) {
			throw new IllegalArgumentException("encryptionKeySource is null");
		}
		if(!encryptionSettings.containsKey("encryptionPaddingMethod")) {
			throw new IllegalArgumentException("encryptionPaddingMethod is null");
		}
		
		// Values are cast to their expected types, so an entry of the wrong type fails with
		// ClassCastException rather than IllegalArgumentException.
		EncryptionMethod method = (EncryptionMethod)encryptionSettings.get("encryptionMethod");
		
		// Ids 5 to 8 are exactly the four MAC methods in EncryptionMethod, so those ids must stay
		// as they are. A MAC method also needs an Integer "macLength" of 3, 4 or 8 bytes.
		if(method.getId() >= 5 && method.getId() <= 8) {
			if(!encryptionSettings.containsKey("macLength")) {
				throw new IllegalArgumentException("macLength is null");
			}
			int macLength = (Integer)encryptionSettings.get("macLength");
			if(macLength == 3 || macLength == 4 || macLength == 8) {  // ok
			} else {
				throw new IllegalArgumentException("Invalid macLength, must be 3, 4 or 8 bytes");
			}
		} else if(method == EncryptionMethod.AES_CBC || method == EncryptionMethod.AES_ECB) {
			// The initial vector is optional for AES. When it is present, it must be 32 hex
			// characters, i.e. 16 bytes.
			if(encryptionSettings.containsKey("initialVector") && ((String)encryptionSettings.get("initialVector")).length()/2 != 16) {
				throw new IllegalArgumentException("Invalid encWorkingKey length, must be 16 bytes");
			}
		}
		
		EncryptionKeySource source = (EncryptionKeySource)encryptionSettings.get("encryptionKeySource");
		// Each key source adds its own required entries. BY_DEVICE_AND_SERVER needs a 4-byte
		// "randomNumber". The two BY_SERVER sources need an "encWorkingKey" of 16 or 8 bytes plus
		// a "kcvOfWorkingKey" of at least 3 bytes. STORED_IN_DEVICE_16_BYTES_KEY needs
		// "encryptionKeyUsage".
		if(source == EncryptionKeySource.BY_DEVICE_AND_SERVER) {
			if(!encryptionSettings.containsKey("randomNumber")) {
				throw new IllegalArgumentException("randomNumber is null");
			}
			if(((String)encryptionSettings.get("randomNumber")).length()/2 != 4) {
				throw new IllegalArgumentException("Invalid randomNumber length, must be 4 bytes");
			}
		}
		if(source == EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY || source == EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY) {
			if(!encryptionSettings.containsKey("encWorkingKey")) {
				throw new IllegalArgumentException("encWorkingKey is null");
			}
			if(!encryptionSettings.containsKey("kcvOfWorkingKey")) {
				throw new IllegalArgumentException("kcvOfWorkingKey is null");
			}
			String encWorkingKey = (String)encryptionSettings.get("encWorkingKey");
			if(source == EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY && encWorkingKey.length()/2 != 16) {
				throw new IllegalArgumentException("Invalid encWorkingKey length, must be 16 bytes");
			} else if(source == EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY && encWorkingKey.length()/2 != 8) {
				throw new IllegalArgumentException("Invalid encWorkingKey length, must be 8 bytes");
			}
			if(((String)encryptionSettings.get("kcvOfWorkingKey")).length()/2 < 3) {
				throw new IllegalArgumentException("Invalid kcvOfWorkingKey length, must be at least 3 bytes");
			}
		}
		if(source == EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY) {
			if(!encryptionSettings.containsKey("encryptionKeyUsage")) {
				throw new IllegalArgumentException("encryptionKeyUsage is null");
			}
		}
		if(!encryptionSettings.containsKey("data")) {
			throw new IllegalArgumentException("data is null");
		}
		// Data is required for every method and must have an even number of characters.
		if(((String)encryptionSettings.get("data")).length() % 2 != 0) {
			throw new IllegalArgumentException("data is not a valid hex string");
		}
		
		if (encryptDataCallback == null) {
			throw new IllegalArgumentException("encryptDataCallback is null");
		}
		
		// The map reaches the driver unchanged, with no whitespace stripped from any of its hex
		// strings.
		driver.encryptData(encryptionSettings, encryptDataCallback);
	}
	
	/**
	 * No idle check is made here, so this can be called while recording, decoding or
	 * auto-configuring to reset the driver.
	 */
	public final void stopCSwiper() {
		checkInstanceCreated();
		driver.reset();
	}
	
	public final void deleteCSwiper() {
		if (driver != null) {
			driver.close();
			driver = null;
		}
		// This clears the shared instance only when it is this controller, so getInstance() throws
		// until createInstance() runs again; deleting a replaced controller leaves the new one.
		if (instance == this) {
			instance = null;
		}
	}
	
	/**
	 * This works in any state and does not require IDLE.
	 */
	public final CSwiperControllerState getCSwiperState() {
		checkInstanceCreated();
		return driver.getState();
	}
	
	/**
	 * Checks if CSwiper is currently plugged into the Android device
	 * @return true if CSwiper is plugged in
	 */
	public final boolean isDevicePresent() {
		// Unlike isDeviceHere(), this only needs an instance to exist, not the IDLE state.
		checkInstanceCreated();
		return driver.isHeadsetConnected();
	}
	
	/**
	 * Tells whether detection of CSwiper being plugged in or removed is enabled
	 * @return true if device change detection is enabled
	 */
	public final boolean detectDeviceChange() {
		checkInstanceCreated();
		return driver.isActive();
	}
	
	/**
	 * Enables or disables detection of CSwiper being plugged in or removed
	 * @param detectDeviceChange whether or not we want to detect plugging and unplugging
	 */
	public final void setDetectDeviceChange(boolean detectDeviceChange) {
		checkInstanceCreated();
		driver.setActive(detectDeviceChange);
	}

	// Checks whether the connected device responds as a CSwiper
	public final boolean isDeviceHere() {
		// This requires IDLE, whereas isDevicePresent() does not.
		checkIdleState();
		return driver.checkProductId();
	}	

	public static String getAPIVersion() {
		return "3.3.0";
	}

	/**
	 * Gets CSwiper firmware version
	 * 
	 * @return firmware version
	 */
	public final String getFirmwareVersion() {
		checkIdleState();
		return driver.getFirmwareVersion();
	}
	
	// Gets the CSwiper battery voltage
	public final String getBatteryVoltage() {
		checkIdleState();
		return driver.getBatteryVoltage();
	}

	// Gets the CSwiper KSN
	public final void getCSwiperKsn() {
		// The value returned by the driver is discarded in this non-blocking variant.
		// getCSwiperKsnInBlockMode() returns it instead.
		checkIdleState();
		driver.getKsn(false);
	}
	
	public final String getCSwiperKsnInBlockMode() {
		checkIdleState();
		return driver.getKsn(true);
	}
	
}

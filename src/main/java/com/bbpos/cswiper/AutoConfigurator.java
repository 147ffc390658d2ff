/*
 * Searches for audio link settings under which the card reader answers every test command, by
 * applying one ReaderSettings at a time through the reader and running a short command list
 * against it. start seeds a single default config plus the KSN and device-info commands. Each
 * command's outcome arrives later through handleEvent, which maps the reader status to a
 * ResultCode and passes it to handleResult, which either sends the next command or, on failure,
 * moves to the next config. The first failure in a run appends one set of setting variations to
 * the config list. A config that passes the whole command list twice ends the run with
 * onAutoConfigCompleted, and running out of configs ends it with ERROR_PHONE_NOT_SUPPORTED; both
 * then call stop.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.cswiper.KeyAlgorithms.EncodingScheme;
import com.bbpos.cswiper.CSwiperController.CSwiperAutoConfigCallback;
import com.bbpos.cswiper.ReaderSettings.Multiplier;
import com.bbpos.cswiper.ReaderSettings.PowerMode;
import com.bbpos.cswiper.AudioCommandTask.Status;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class AutoConfigurator {
	/**
	 * Uppercased once with a fixed locale, so the case-sensitive contains checks in addConfigs can
	 * use uppercase literals; the equalsIgnoreCase checks work either way.
	 */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
	private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);

	/**
	 * Outcome of one command as handleResult sees it; only SUCC advances to the next command, and
	 * each other value picks which settings handleResult appends on the first failure of a run.
	 */
	enum ResultCode {
		SUCC,
		ERROR,
		TIMEOUT,
		BATCH_APDU_MISSING_DATA,
	}

    /**
     * Which side of the current gain getVolumeLevels lists; the shown code asks only for LOWER and
     * BOTH.
     */
    enum VolumeRange {
		UPPER,
		LOWER,
		BOTH,
    }

	
	/**
	 * start queues the first two commands, and a device-info result appends one of the other
	 * three.
	 */
	enum CommandType {
		GET_KSN,
		GET_DEVICE_INFO,
		ENABLE_SWIPE_WITH_RANDOM_NUMBER,
		EXCHANGE_DATA,
		EXCHANGE_APDU,
	}
	
	/**
	 * One queued reader request; execute only sends it, and the outcome comes back later as a
	 * status event. data keeps the sent payload so the echoed exchange-data response can be
	 * compared with it.
	 */
	final class Command {
		private SwiperCommandController reader;
		private CommandType type;
		private String data;
		
		public Command(SwiperCommandController reader, CommandType type) {
			this.reader = reader;
			this.type = type;
			this.data = null;
		}
		
		public final void execute() {
			if (type == CommandType.GET_KSN) {
				reader.getKsn(false);
			} else if (type == CommandType.GET_DEVICE_INFO) {
				reader.getDeviceInfo(false);
			} else if (type == CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER) {
				// A fresh 64-byte random value on each execution, sent as hex and kept in data.
				byte[] randomBytes = new byte[64];
				(new Random()).nextBytes(randomBytes);
				data = ReaderSettings.bytesToHex(randomBytes);
				reader.enableSwipeWithRandomNumber(data);
			} else if (type == CommandType.EXCHANGE_DATA) {
				// 200 random bytes, hex-encoded and kept in data, which handleEvent compares
				// case-insensitively with the data in DECODE_EXCHANGE_DATA_RESPONSE_SUCC.
				byte[] randomBytes = new byte[200];
				(new Random()).nextBytes(randomBytes);
				data = ReaderSettings.bytesToHex(randomBytes);
				reader.sendIdentifiedData(data);
			} else if (type == CommandType.EXCHANGE_APDU) {
				// A fixed batch of three entries keyed 1 to 3, each a three-string array; the
				// BATCH_EXCHANGE_APDU_SUCC result is judged only by whether each response is
				// empty.
				HashMap<Integer, String[]> hash = new HashMap<Integer, String[]>();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
				String currDateTime = dateFormat.format(new Date());
				hash.put(1, new String[] { "13", "20130307111735", "80FA00001036323030313030303336333436343132" });
				hash.put(2, new String[] { "14", "20130307111735", "80FA00000806111111FFFFFFFF" });
				hash.put(3, new String[] { "15", "20130307111735", "80FA050078000000000000000032303133303330353130313832392045444431383830353444354431443644363734464432453744423537313131462033373645423034414531323046343333463335304143413044323131423333353839313030303046203836424330373945414443423136333230313030800000" });				
				reader.exchangeBatchApdu(hash);
			}
		}
	}

	private SwiperCommandController reader;
    private AudioManager audioManager;
	private boolean running = false;
	private CSwiperAutoConfigCallback callback;
	/**
	 * Settings to try, in order. configIndex is the next one to apply, so configIndex - 1 is the
	 * one under test. Only the default exists until the first failure, when handleResult appends
	 * more.
	 */
	private ArrayList<ReaderSettings> configs;
	/**
	 * Kept across configs, so the firmware-specific third command stays until the next device-info
	 * result replaces it.
	 */
	private ArrayList<Command> commands;
	/**
	 * Limits config expansion to the first failure of a run; start clears it.
	 */
	private boolean retried = false;
    /**
     * Set from the device-info response and cleared on every pass, so matchesFirmware sees an
     * empty version until device info has been decoded on the current pass.
     */
    private String firmwareVersion = "";
	private int configIndex = 0;
	private int commandIndex = 0;
	/**
	 * Completed passes of the command list for the current config; two are needed for success.
	 */
	private int retryCount = 0;

    /**
     * Takes the audio manager from the reader's context so getVolumeLevels can read the music
     * stream's maximum volume.
     */
    public AutoConfigurator(SwiperCommandController reader) {
		this.reader = reader;
		this.running = false;
        this.audioManager = (AudioManager) reader.getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	final boolean isRunning() {
		return running;
	}

	/**
	 * Clears configs and indices but not commands, callback or retried; start rebuilds or resets
	 * those. Also called when a run completes or fails, after the callback has been told.
	 */
	final void stop() {
		reset();
		this.running = false;
		reader.handleReaderEvent(null, null, -1);
	}

	/**
	 * Ignored with a null callback or while a run is in progress. The only initial config is a
	 * default ReaderSettings, so its success is reported as needing no custom settings.
	 */
	final void start(CSwiperAutoConfigCallback callback) {
		if (callback == null) {
			return;
		}

		if (running) {
			return;
		}

		this.callback = callback;
		this.running = true;
		
		reset();
		
		ArrayList<Command> cmds = new ArrayList<Command>();
		cmds.add(new Command(reader, CommandType.GET_KSN));
		cmds.add(new Command(reader, CommandType.GET_DEVICE_INFO));
		commands = cmds;
		
		ArrayList<ReaderSettings> configs = new ArrayList<ReaderSettings>();
		configs.add(createConfig());
		this.configs = configs;
		
		retried = false;
		nextConfig();
	}

	/**
	 * Leaves retryCount alone; nextConfig resets it before it is read.
	 */
	private void reset() {
		if (configs != null) {
			configs.clear();
			configs = null;
		}
		this.firmwareVersion = "";
		this.configIndex = 0;
		this.commandIndex = 0;
	}
	
	/**
	 * Applies the next config and restarts the command list at its first command with a fresh pass
	 * count; when none are left, the run fails as unsupported.
	 */
	private void nextConfig() {
		if (configIndex < configs.size()) {
			reader.setAudioLinkSettings(configs.get(configIndex++));
			firmwareVersion = "";
			commandIndex = 0;
			retryCount = 0;
			nextCommand();
		} else {
			callback.onAutoConfigError(CSwiperController.ERROR_PHONE_NOT_SUPPORTED);
			stop();
		}
	}
	
	private void nextCommand() {
		// Sends the next command and returns; its result comes back through handleEvent.
		// commandIndex is advanced before execute, so the command awaiting a result sits at
		// commandIndex - 1.
		if (commandIndex < commands.size()) {
			commands.get(commandIndex++).execute();
		} else { // end of the commands
			// NOTE: run the whole command list twice for each configuration
			if (++retryCount < 2) { 
				firmwareVersion = "";
				commandIndex = 0;
				nextCommand();
			} else {
				// configIndex - 1 is 0 only for the default config, so that success reports true
				// with no settings; any later config is reported with its serialized form.
				if (configIndex-1 == 0) {
					callback.onAutoConfigCompleted(true, null);
				} else {
					ReaderSettings config = configs.get(configIndex - 1);
					callback.onAutoConfigCompleted(false, configs.get(configIndex - 1).serialize());
				}
				stop();
			}
		}
	}

	/**
	 * Any failure abandons the current config at once. On the first failure of a run, configs are
	 * appended before moving on: ERROR adds the set with encoding and limit variations,
	 * BATCH_APDU_MISSING_DATA the set without them, and TIMEOUT the gain and multiplier set, plus
	 * the ERROR set unless the KSN request at index 0 was the one that failed.
	 */
	private void handleResult(ResultCode result) {
		if (result == ResultCode.SUCC) {
			nextCommand();
		} else {
        	Command command = commands.get(commandIndex-1);
        	if (!retried) {
				if (result == ResultCode.ERROR) {
					retried = true;
					addConfigs(true);
				} else if (result == ResultCode.TIMEOUT) {
					retried = true;
					if (commandIndex-1 == 0) {
						addBatchConfigs();
					} else {
						addConfigs(true);
						addBatchConfigs();
					}
				} else if (result == ResultCode.BATCH_APDU_MISSING_DATA) {
					retried = true;
					addConfigs(false);
				}
        	}
            // Runs even when nothing was appended, so a failure once the list is used up ends in
            // onAutoConfigError.
            nextConfig();
		}
	}

    /**
     * Returns true for each listed status, including those that change nothing, and false for null
     * or any other status.
     */
    final boolean handleEvent(Status status, Object object, int readMode) {
        boolean ret = false;
        if (status != null) {
	        	ret = true;
	        	switch(status) {
	    	        // An interruption or a plain timeout counts as success and moves on; the
	    	        // NO_..._DETECTED statuses below are the ones treated as timeouts.
	    	        case INTERRUPTED:
	    	        	handleResult(ResultCode.SUCC);
	                break;
	    	        case TIMEOUT:
	    	        	handleResult(ResultCode.SUCC);
	                break;
	    	        case NO_DEVICE_INFO_DETECTED:
	    	        	handleResult(ResultCode.TIMEOUT);
	                break;

	    	        case NO_KSN_DETECTED:
	    	        	handleResult(ResultCode.TIMEOUT);
	                break;

	    	        case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
	    	        	handleResult(ResultCode.TIMEOUT);
	                break;

	    	        case NO_APDU_RESPONSE_DETECTED:
	    	        	handleResult(ResultCode.TIMEOUT);
	                break;
	                
	    	        // Handled without advancing; the run waits for a later status from the same
	    	        // command.
	    	        case CARD_SWIPE_ENABLED:
					break;

	    	        case FAIL_TO_START_CARD_SWIPE:
	    	        	handleResult(ResultCode.TIMEOUT);
	                break;

	    	        case WORKING_KEYS_RECEIVE_FAILED:
	    	        	handleResult(ResultCode.TIMEOUT);
					break;

	    	        // Counts as an error only when matchesFirmware pairs the firmware version with
	    	        // this readMode; otherwise, including before the version is known, the command
	    	        // is treated as passed.
	    	        case INVALID_INPUT_DATA:
	    	        case INVALID_WORKING_KEYS:
	    	        	if (matchesFirmware(readMode)) {
	    	        		handleResult(ResultCode.ERROR);
	    	        	} else {
	    	        		handleResult(ResultCode.SUCC);
	    	        	}
					break;
					
	    	        // Device info is the second command, so the firmware-specific check appended
	    	        // here runs next, on the same pass. It replaces the check an earlier pass or
	    	        // config appended, so each pass runs one.
	    	        case DECODE_DEVICE_INFO_SUCCESS:
						@SuppressWarnings("unchecked")
						HashMap<String, String> info = (HashMap<String, String>)object;
						firmwareVersion = info.get("firmwareVersion");
						// commandIndex is 2 here because device info was the second command sent,
						// so this keeps only the KSN and device-info commands.
						commands.subList(commandIndex, commands.size()).clear();
						if (firmwareVersion.startsWith("1.7")) {
							commands.add(new Command(reader, CommandType.EXCHANGE_APDU));
						} else if (firmwareVersion.startsWith("1.10")) {
							commands.add(new Command(reader, CommandType.EXCHANGE_DATA));
						} else if (firmwareVersion.startsWith("1.11")) {
							commands.add(new Command(reader, CommandType.EXCHANGE_DATA));
						} else {
							commands.add(new Command(reader, CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER));
						}
	        			handleResult(ResultCode.SUCC);
					break;
					
	    	        case DECODE_KSN_SUCCESS:
	    	        	handleResult(ResultCode.SUCC);
					break;
					
	    	        case DECODE_DEVICE_INFO_FAIL:
	    	        	handleResult(ResultCode.ERROR);
					break;
					
	    	        case DECODE_KSN_FAIL:
	    	        	handleResult(ResultCode.ERROR);
					break;
					
	    	        case DECODE_CARD_FAIL:
	    	        	handleResult(ResultCode.ERROR);
					break;
					
	    	        case DECODE_EXCHANGE_DATA_RESPONSE_SUCC: {
						@SuppressWarnings("unchecked")
						HashMap<String, String> info2 = (HashMap<String, String>)object;
	                	String inputData = info2.get("data");
	                	Command command = commands.get(commandIndex-1);
						// Passes only if the reader echoes exactly the hex sent by the last
						// command, ignoring case.
						if (command.data.equalsIgnoreCase(inputData)) {
		                	handleResult(ResultCode.SUCC);
						} else {
		                	handleResult(ResultCode.ERROR);
						}
					}
					break;
					
	    	        case DECODE_EXCHANGE_DATA_FAIL:
	                	handleResult(ResultCode.ERROR);
					break;
					
	    	        case FAIL_TO_EXCHANGE_DATA:
	    	        	if (matchesFirmware(readMode)) {
	    	        		handleResult(ResultCode.ERROR);
	    	        	} else {
	    	        		handleResult(ResultCode.SUCC);
	    	        	}
					break;
					
	    	        case DECODE_APDU_RESPONSE_FAIL:
	                	handleResult(ResultCode.ERROR);
					break;
					
	    	        // Unlike FAIL_TO_EXCHANGE_DATA, this counts as passed whatever the firmware.
	    	        case FAIL_TO_EXCHANGE_APDU:
	                	handleResult(ResultCode.SUCC);
					break;

	    	        case BATCH_EXCHANGE_APDU_SUCC: {
						@SuppressWarnings("unchecked")
						HashMap<Object, String> resultHash = (HashMap<Object, String>)object;
	        			// succ holds only if the map exists and every value is non-empty; fail
	        			// holds if the map is null or every value is empty. With three responses
	        			// and one empty the result is MISSING_DATA, with none empty SUCC, and with
	        			// all empty TIMEOUT; an empty map counts as SUCC.
	        			boolean succ = resultHash != null;
	        			boolean fail = true;
	        			if (resultHash != null) {
							Iterator<Map.Entry<Object, String>> entrySet = resultHash.entrySet().iterator();
							while(entrySet.hasNext()){
								Map.Entry<Object, String> entry = entrySet.next();
								succ &= entry.getValue() != null && entry.getValue().length() > 0;
								fail &= entry.getValue() == null || entry.getValue().length() == 0;
							}
						}
						if (succ) {
		        			handleResult(ResultCode.SUCC);
						} else if (fail) {
							handleResult(ResultCode.TIMEOUT);
						} else {
		        			handleResult(ResultCode.BATCH_APDU_MISSING_DATA);
						}
					}
					break;
	  
	    	        default:
	    	        	ret = false;
					break;
	            }
        }
        return ret;
    }

    /**
     * Versions 1.5, 1.9 and 1.10 match readMode 2; versions 1.6, 1.7, 1.8 and 1.11 match readMode
     * 1. An empty version or any other prefix never matches, so the failure status is then taken
     * as a pass.
     */
    private boolean matchesFirmware(int readMode) {
    	if (firmwareVersion == null || firmwareVersion.length() == 0) {
    		return false;
    	} else if (firmwareVersion.startsWith("1.5")) {
    		return readMode == 2;
    	} else if (firmwareVersion.startsWith("1.6")) {
    		return readMode == 1;
    	} else if (firmwareVersion.startsWith("1.7")) {
    		return readMode == 1;
    	} else if (firmwareVersion.startsWith("1.8")) {
    		return readMode == 1;
    	} else if (firmwareVersion.startsWith("1.9")) {
    		return readMode == 2;
    	} else if (firmwareVersion.startsWith("1.10")) {
    		return readMode == 2;
    	} else if (firmwareVersion.startsWith("1.11")) {
    		return readMode == 1;
    	}
    	return false;
    }

    private static ReaderSettings createConfig() {
    	return new ReaderSettings();
    }
    
    /**
     * Multipliers are taken in reverse declaration order, and each is paired with the current
     * gain, then the levels below and above it. The pair equal to the default is skipped because
     * the default config is already first in the list.
     */
    private void addBatchConfigs() {
    	ReaderSettings config = createConfig();
    	
    	// NOTE: used for known (timeout) issues
		int volumeLevels[] = getVolumeLevels(config.getGain(), VolumeRange.BOTH);
		Multiplier multipliers[] = ReaderSettings.Multiplier.values();
		
		for (int i=multipliers.length-1; i>=0; i--) {
			Multiplier multiplier = multipliers[i];
			for (int j=0; j<volumeLevels.length; j++) {
				int volumeLevel = volumeLevels[j];
				if (config.getGain() != volumeLevel || config.getMultiplier() != multiplier) {
					ReaderSettings cfg = new ReaderSettings();
					cfg.setGain(volumeLevel);
					cfg.setMultiplier(multiplier);
					configs.add(cfg);
				}
			}
		}
    }
    
    /**
     * Varies the default by gain (the current level, then lower levels), power mode and threshold
     * (1, 2, then 0); with enableCPRC, the encoding scheme and limit vary too. Outer loops vary
     * slowest, so every threshold and power variant of one gain comes before the next gain.
     * Combinations that match the default in every varied field are skipped.
     */
    private void addConfigs(boolean enableCPRC) {
    	ReaderSettings config = createConfig();
    	
    	// control variables
		int volumeLevels[] = getVolumeLevels(config.getGain(), VolumeRange.LOWER);
		int thresholds[] = { 1, 2, 0 };
		// The power mode order depends on the manufacturer name; the listed names try REDUCED
		// first.
		PowerMode powerModes[];
		if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
			powerModes = new PowerMode[] { PowerMode.REDUCED, PowerMode.NORMAL };
		} else {
			powerModes = new PowerMode[] { PowerMode.NORMAL, PowerMode.REDUCED };
		}
		
		if (enableCPRC == false) {
			for (int i=0; i<volumeLevels.length; i++) {
				int volumeLevel = volumeLevels[i];
				for (int j=0; j<powerModes.length; j++) {
					PowerMode powerMode = powerModes[j];
					for (int k=0; k<thresholds.length; k++) {
						int threshold = thresholds[k];
						// pullingThreshold is not applied to cfg, so each combination is appended
						// twice in a row.
						for (int pullingThreshold=1; pullingThreshold>=0; pullingThreshold--) {
							if (config.getThreshold() != threshold || 
									config.getGain() != volumeLevel || 
									config.getMode() != powerMode) {
								ReaderSettings cfg = new ReaderSettings();
								cfg.setThreshold(threshold);
								cfg.setGain(volumeLevel);
								cfg.setMode(powerMode);
								configs.add(cfg);
							}
						}
					}
				}
			}
		} else {
			// control variables
			EncodingScheme encodingSchemes[];
			// The encoding order, like the power mode order, depends on the manufacturer name.
			if (manufacturer.equalsIgnoreCase("Sony")) {
				encodingSchemes = new EncodingScheme[] { EncodingScheme.DiffNew2K, EncodingScheme.NORMAL };
			} else {
				encodingSchemes = new EncodingScheme[] { EncodingScheme.NORMAL, EncodingScheme.DiffNew2K };
			}
			
			// determine preferred CPRC
			int cprc = 0;
			// Picks a preferred limit from the manufacturer or model name. If nothing matches,
			// only 0 is tried; otherwise the preferred value comes first, then 0.
			if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto") ||
				manufacturer.contains("HYUNDAI") || model.contains("HYUNDAI")) {
				cprc = 1;
			} else if (manufacturer.equalsIgnoreCase("lenovo")) {
				cprc = 6;
			} else if (manufacturer.equalsIgnoreCase("Samsung") || manufacturer.contains("GHONG") || model.contains("GHONG")) {
				cprc = 4;
			} else if (manufacturer.equalsIgnoreCase("Sony")) {
				cprc = 34;
			}
			
			int cprcs[];
			if (cprc == 0) {
				cprcs = new int[] { 0 };
			} else {
				cprcs = new int[] { cprc, 0 };
			}
			
			// With two encodings, two limits, two power modes, three thresholds and the doubled
			// inner loop, each gain level yields 48 appends before skipping.
			for (int i=0; i<volumeLevels.length; i++) {
				int volumeLevel = volumeLevels[i];
				for (int j=0; j<encodingSchemes.length; j++) {
					EncodingScheme encodingScheme = encodingSchemes[j];
					for (int m=0; m<cprcs.length; m++) {
						int cprc2 = cprcs[m];
						for (int l=0; l<powerModes.length; l++) {
							PowerMode powerMode = powerModes[l];
							for (int k=0; k<thresholds.length; k++) {
								int threshold = thresholds[k];
								for (int pullingThreshold=1; pullingThreshold>=0; pullingThreshold--) {
									if (config.getThreshold() != threshold || 
											config.getGain() != volumeLevel || 
											config.getOutputType() != encodingScheme || 
											config.getLimit() != cprc2 || 
											config.getMode() != powerMode) {
										ReaderSettings cfg = new ReaderSettings();
										cfg.setThreshold(threshold);
										cfg.setGain(volumeLevel);
										cfg.setOutputType(encodingScheme);
										cfg.setLimit(cprc2);
										cfg.setMode(powerMode);
										configs.add(cfg);
									}
								}
							}
						}
					}
				}
			}
		}
    }
    
    /**
     * The list starts with the current gain. count is volumeLevel + max - max/3 (integer
     * division), floored at 0, and LOWER follows with count levels descending by one. For example,
     * with a maximum of 15 and level 0, the cutoff is 5 and count is 10, giving 0 then -1 down to
     * -10. BOTH sizes the array as count - volumeLevel + 1 and fills any slots past the lower run
     * with ascending levels from volumeLevel + 1.
     */
    private int[] getVolumeLevels(int volumeLevel, VolumeRange range) {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            
    	int threshold = (int)(maxVolume * 0.3333333333333333);
    	int count = volumeLevel - (threshold-maxVolume);
    	if (count < 0) {
    		count = 0;
    	}
    	
    	int size = -volumeLevel;
    	if (range == VolumeRange.BOTH) {
    		size += count;
    	} else if (range == VolumeRange.LOWER) {
    		size = count;
    	}
    	size++;
		
		int[] volumeLevels = new int[size];
		int index = 1;
		volumeLevels[0] = volumeLevel;
		// levels below the current one
		if (range == VolumeRange.BOTH || range == VolumeRange.LOWER) {
			for (int i=0; i<count; i++) {
				volumeLevels[index++] = volumeLevel - 1 - i;
			}
		}
    	
		// levels above the current one
		if (range == VolumeRange.BOTH || range == VolumeRange.UPPER) {
			for (int i=count; i<volumeLevels.length-1; i++) {
				volumeLevels[index++] = i - count + (volumeLevel + 1);
			}
		}
    	
    	String logStr = "";
    	for(int i=0; i<volumeLevels.length; i++) {
    		logStr += (volumeLevels[i] + ", ");
    	}
    	return volumeLevels;
    }
}

/*
 * Runs one audio-jack exchange with a card reader. It plays a command as 8-bit stereo PCM audio on
 * the music stream, records the microphone at 44100 Hz in fixed-size ticks, and feeds each sample
 * to a decoder. Each decoded frame is mapped to a Status that is posted to the Handler. The
 * constructor sorts the command into flag groups; run calls execute, which opens the recorder,
 * builds the command bytes, raises the volume and enters recordAndDecode, the loop that owns
 * timeouts, resends, the swipe-then-PIN flow and batch APDU steps. Each normal exit goes through
 * finishWithMessage or finishWithResult, which stop the loop, release recorder and track and
 * restore the saved volume before posting the last status.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.AudioCommandTask.Status.*;
import static com.bbpos.cswiper.CommandBuilder.Command.*;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

final class AudioCommandTask implements Runnable {
    /**
     * Ticks are the unit of every timer below, and one tick is one recorder read. The rate is 25
     * per second when the API level is 7 or the build model or manufacturer matches the listed
     * values, and 100 per second otherwise.
     */
    private final static int ticksPerSecond = (android.os.Build.VERSION.SDK_INT == 7 || android.os.Build.MODEL.equalsIgnoreCase("XT702") || android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100;
    /**
     * Samples per read: 44100 / 100 = 441 samples (10 ms) at the normal rate, or 44100 / 25 = 1764
     * samples (40 ms) at the reduced rate.
     */
    private final static int samplesPerTick = 44100 / ticksPerSecond;
    private final static int leadTicks = (int) (1.00 * ticksPerSecond);
    /**
     * 120 seconds, which is 12000 ticks at 100 per second; this is the wait used for PIN entry
     * replies.
     */
    private final static int noResponseTicks = 120 * ticksPerSecond;
    /**
     * Five seconds, which is 500 ticks at 100 per second; this is the wait for an EPB frame after
     * the PIN result reports 13.
     */
    private final static int pinTimeoutTicks = (int) (5.00 * ticksPerSecond);
    /**
     * One second added after a command's own playing time before that command may be replayed.
     */
    private final static int gapTicks = (int) (1.00 * ticksPerSecond);
    /**
     * Window in which a key-exchange command must be acknowledged: 15 seconds for the Bluetooth
     * device type and 3 seconds otherwise, so 1500 or 300 ticks at 100 per second.
     */
    private static final int swipeWindowTicks = (int) ((SwiperCommandController.isDeviceType(SwiperCommandController.TYPE_BLUETOOTH) ? 15.0 : 3.0) * ticksPerSecond);

    /**
     * Outcomes and phases posted to the Handler. The sendStatus methods send the constant's
     * ordinal as arg1, so inserting or reordering constants changes the numbers the receiver gets.
     * The current value is also kept in status, and the decode loop reads it back to know which
     * phase it is in.
     */
    enum Status {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_DEVICE_INFO_DETECTED,
        NO_BATTERY_VOLTAGE_DETECTED,
        NO_KSN_DETECTED,
        NO_ACK_DETECTED,
        NO_EXCHANGE_DATA_RESPONSE_DETECTED,
        NO_APDU_RESPONSE_DETECTED,
        NO_ENCRYPTED_DATA_DETECTED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        RECORDING_ACK,
        RECORDING_PIN,
        RECORDING_EPB,
        CARD_SWIPE_ENABLED,
        INVALID_INPUT_DATA,
        FAIL_TO_START_CARD_SWIPE,
        INVALID_WORKING_KEYS,
        WORKING_KEYS_RECEIVE_FAILED,
        PIN_ENTRY_ENABLED,
        FAIL_TO_ENTER_PIN_ENTRY,
        SET_MASTER_KEY_SUCC,
        SET_MASTER_KEY_FAIL,
        CARD_SWIPE_DETECTED,
        PIN_ENTRY_CANCEL,
        EPB_DETECTED,
        DECODING_INFO,
        DECODING_KSN,
        DECODING_CARD,
        DECODING_PIN,
        DECODING_EPB,
        DECODE_DEVICE_INFO_SUCCESS,
        DECODE_BATTERY_VOLTAGE_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_PIN_SUCCESS,
        DECODE_EPB_SUCCESS,
        DECODE_DEVICE_INFO_FAIL,
        DECODE_BATTERY_VOLTAGE_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL,
        DECODE_PIN_FAIL,
        DECODE_EPB_FAIL,
        DECODE_ACK_FAIL,
        DECODE_CARD_WITH_PIN_ENTRY_REQUIRED,
        DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED,
        DECODE_EXCHANGE_DATA_RESPONSE_SUCC,
        DECODE_EXCHANGE_DATA_FAIL,
        FAIL_TO_EXCHANGE_DATA,
        DECODE_APDU_RESPONSE_SUCC,
        DECODE_APDU_RESPONSE_FAIL,
        FAIL_TO_EXCHANGE_APDU,
        BATCH_EXCHANGE_APDU_SUCC,
        DECODE_ENCRYPTED_DATA_SUCCESS,
        DECODE_ENCRYPTED_DATA_FAIL,
        FAIL_TO_ENCRYPT_DATA,
    }

    /**
     * Receives every status message posted by this task.
     */
    private Handler handler;
    private Context context;
    /**
     * Caller options, read by cast: "timeout" (Double), "audioLinkLayerSettings" (ReaderSettings)
     * and, depending on the command, "data" or "commandSetID". A missing or mistyped entry fails
     * at the cast or when it is unboxed.
     */
    private HashMap<String, Object> params;
    /**
     * Response wait in ticks for swipe and exchange commands, derived in the constructor.
     */
    private int timeoutTicks;
    /**
     * Loop flag. Both interrupt and the two finish methods clear it, which ends the while loop in
     * recordAndDecode.
     */
    private boolean running;
    private CommandBuilder.Command command;
    /**
     * Bytes of the command now being played; each batch step replaces them.
     */
    private byte[] currentCommand = null;
    /**
     * Second command played later: either the PIN step of the swipe-with-PIN flows or whatever
     * startCommand builds.
     */
    private byte[] pinCommand = null;

    /**
     * Last status posted. sendStatus and sendStatusResult write it, and interrupt sets it to
     * INTERRUPTED.
     */
    private Status status;
    private CSwiperController.DecodeResult decodeResult;
    /**
     * Built from the link settings in execute; a single instance decodes every frame of the
     * session.
     */
    private KeyAlgorithms signalDecoder;
    private String batteryVoltage = "";
    private String ksn = "";
    /**
     * Shared result map. Card fields and EPB fields are both parsed into this same map, so a later
     * EPB result also carries the card fields decoded before it.
     */
    private HashMap<String, String> epbData = new HashMap<String, String>();
    private HashMap<String, String> deviceInfo;
    /**
     * Holds -1 unless a status or ack frame reported status code 0; in that case it holds the
     * frame's error code.
     */
    private int errorCode = -1;
    /**
     * Last PIN result code. The DECODE_PIN_SUCCESS branch decides what each value does.
     */
    private int pinStatus = 0;
    /**
     * Only a PIN acknowledgement whose PIN flag is 1 sets this. startCommand ignores
     * SEND_PIN_KEY_LOCATION while it is false.
     */
    private boolean pinEntryEnabled = false;
    private String apduResponse = "";
    private HashMap<String, String> encryptedData = null;
    private HashMap<String,Object> exchangeData = null;

    /**
     * Batch state. There is one prebuilt command per entry of batchData, responses are keyed by
     * the same Integer keys, and batchIndex marks the entry being played.
     */
    private ArrayList<byte[]> pendingCommands;
    private HashMap<Integer,String[]> batchData;
    private HashMap<Integer,String> batchResponses;
    private int batchIndex = 0;

    /**
     * True once the reader may send card or PIN data. Commands without key exchange start armed.
     * Key-exchange commands arm only when the reader answers with CARD_SWIPE_ENABLED or
     * PIN_ENTRY_ENABLED.
     */
    private boolean swipeArmed = false;
    /**
     * Set once the first data byte of an incoming frame is seen during the current wait. It stops
     * the no-data timeout and the replay logic.
     */
    private boolean dataSeen = false;

    /**
     * Command groups fixed in the constructor. They choose the first recording status, the
     * timeout, the replay behaviour and the decoding branches.
     */
    private boolean isInfoCommand;
    private boolean isExchangeCommand;
    private boolean isKsnCommand;
    private boolean isSwipeCommand;
    private boolean hasKeyExchange;
    private boolean isPinCommand;

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private AudioManager audioManager;
    /**
     * Music-stream volume at construction; releaseAudio restores it.
     */
    private int originalVolume;

    /**
     * The "timeout" parameter must be a non-null Double. Half a second is added before conversion,
     * so 10.0 seconds becomes (10.0 + 0.5) × 100 = 1050 ticks, or 262 ticks at 25 per second after
     * the cast truncates.
     */
    public AudioCommandTask(Handler handler, Context context, CommandBuilder.Command command, HashMap<String, Object> params) {
        this.handler = handler;
        this.context = context;
        this.command = command;
        this.params = params;
        this.timeoutTicks = (int) (((Double) params.get("timeout") + 0.5) * ticksPerSecond);
        this.running = false;
        this.status = Status.IDLE;

        // A command can be in several groups at once. For example,
        // ENABLE_SWIPE_WITH_PIN_BY_COMMAND is a swipe, key-exchange and PIN command together.
        this.isInfoCommand = (this.command == GET_DEVICE_INFO || this.command == GET_BATTERY_VOLTAGE);
        this.isExchangeCommand = (this.command == EXCHANGE_DATA || this.command == EXCHANGE_APDU || this.command == SET_KEY || this.command == SET_MASTER_KEY || this.command == ENCRYPT_EXTERNAL_DATA);
        this.isKsnCommand = (this.command == GET_KSN || this.command == GET_KSN_BY_COMMAND);
        this.isSwipeCommand = (this.command == ENABLE_SWIPE || this.command == ENABLE_SWIPE_WITH_WK || this.command == ENABLE_SWIPE_FOR_CPIN || this.command == ENABLE_SWIPE_WITH_PIN || this.command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND || this.command == ENABLE_SWIPE_WITH_WK_AND_AMOUNT || this.command == ENABLE_SWIPE_WITH_RANDOM_NUMBER);
        this.hasKeyExchange = (this.command == ENABLE_SWIPE_WITH_WK || this.command == ENABLE_SWIPE_FOR_CPIN || this.command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND || this.command == ENABLE_SWIPE_WITH_WK_AND_AMOUNT || this.command == ENABLE_SWIPE_WITH_RANDOM_NUMBER || this.command == PIN_ENTRY_BY_COMMAND);
        this.isPinCommand = (this.command == ENABLE_SWIPE_WITH_PIN || this.command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND || this.command == PIN_ENTRY_BY_COMMAND);

        // The volume is read here, before execute raises it, so releaseAudio can put it back.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds every batch command up front from the "data" map, whose Integer keys map to String
     * arrays of key index, time and data. Only the first built command gets needStopTone set to
     * true. The map needs at least one entry, because the first command is taken with get(0). Key
     * order comes from keySet().toArray(). The later lookups call the same method on the unchanged
     * map, so index i names the same key in both places.
     */
    private void prepareBatch() {
        ReaderSettings settings = (ReaderSettings) params.get("audioLinkLayerSettings");
        pendingCommands = new ArrayList<byte[]>();
        batchData = (HashMap<Integer,String[]>) params.get("data");
        batchResponses = new HashMap<Integer,String>();
        batchIndex = 0;
        int i = 0;
        for (Object key : batchData.keySet().toArray()) {
            final String[] subData = batchData.get(key);
            final HashMap<String, Object> opts = new HashMap<String, Object>();
            opts.put("audioLinkLayerSettings", settings);
            opts.put("needStopTone", i++ == 0);
            opts.put("keyIndex", subData[0]);
            opts.put("time", subData[1]);
            opts.put("data", subData[2]);
            pendingCommands.add(CommandBuilder.buildExtendedCommand(command, opts));
        }
        currentCommand = pendingCommands.get(batchIndex);
    }

    /**
     * Moves to the next batch entry. It returns false once every entry has been played; with three
     * entries, the call made while batchIndex is 2 returns false. Otherwise it returns whether a
     * command is present.
     */
    private boolean advanceBatch() {
        batchIndex++;
        if (batchIndex == batchData.keySet().toArray().length) {
            return false;
        }
        currentCommand = pendingCommands.get(batchIndex);
        return currentCommand != null;
    }

    /**
     * Plays a follow-up command in the current session. Null params are ignored, and
     * SEND_PIN_KEY_LOCATION is ignored until a PIN acknowledgement sets pinEntryEnabled. The built
     * bytes replace pinCommand. Nothing here records, so a reply is decoded only while
     * recordAndDecode is still looping.
     */
    final void startCommand(CommandBuilder.Command nextCommand, HashMap<String, Object> nextParams) {
        if (nextParams == null || (nextCommand == CommandBuilder.Command.SEND_PIN_KEY_LOCATION && pinEntryEnabled == false)) {
            return;
        }
        // Clears any error code left from an earlier acknowledgement, so it is not reported for
        // this command.
        errorCode = -1;
        pinCommand = CommandBuilder.buildExtendedCommand(nextCommand, nextParams);
        // An empty build result ends the session with the same status as a failed playback.
        if (pinCommand.length == 0) {
            finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
        } else if (playAudio(pinCommand) == false) {
            finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
        }
    }

    /**
     * Stops the recording loop after its current tick. The loop then posts INTERRUPTED; if a frame
     * has just been decoded, the check that follows decoding posts it instead.
     */
    final void interrupt() {
        running = false;
        status = Status.INTERRUPTED;
    }

    /**
     * Runs the whole session on the calling thread, and execute raises that thread's priority.
     */
    @Override
    public final void run() {
        execute();
    }

    /**
     * Sets up recording and the first command, then hands control to recordAndDecode. Each failure
     * before the loop posts FAIL_TO_START with a message and releases audio. Recording is started
     * before the command is played, so the recorder is already capturing when the reply begins.
     */
    final void execute() {
        boolean needStart;
        boolean recordingStarted;
        int maxVolume;

        running = true;
        ReaderSettings settings = (ReaderSettings) params.get("audioLinkLayerSettings");

        // Urgent-audio priority for the thread doing the tick reads; it applies to whichever
        // thread calls execute.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // start recording
        if (audioRecord != null) {
            // A recorder left over from an earlier execute on this task is stopped and released
            // before a new one is made.
            audioRecord.stop();
            audioRecord.release();
        }
        // 16-bit mono at 44100 Hz. The buffer of 44100 × 5 = 220500 bytes holds 110250 samples,
        // about 2.5 seconds, far more than one tick's read.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100 * 5);
        needStart = true;
        if (audioRecord == null) {
            needStart = false;
        }
        else {
            // An uninitialized recorder is released at once and reported as a failure to start
            // recording.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                needStart = false;
            }
        }
        if (needStart == false) {
            finishWithMessage(Status.FAIL_TO_START, "Failed to start recording");
        }
        else {
            recordingStarted = true;
            if (audioRecord == null) {
                recordingStarted = false;
            }
            else {
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    recordingStarted = false;
                }
                else {
                    audioRecord.startRecording();
                }
            }
            if (recordingStarted == false) {
                finishWithMessage(Status.FAIL_TO_START, "Failed to start recording");
            }
            else {
                // build audio data
                if (command == GET_KSN || command == ENABLE_SWIPE || command == PIN_ENTRY) {
                    // GET_KSN, ENABLE_SWIPE and PIN_ENTRY use the basic builder, and the remaining
                    // commands use the extended one. The swipe-with-PIN commands also build their
                    // PIN command now, so it can be played as soon as the card decodes.
                    currentCommand = CommandBuilder.buildCommand(command, params);
                }
                else if (command == ENABLE_SWIPE_WITH_PIN) {
                    currentCommand = CommandBuilder.buildCommand(ENABLE_SWIPE, params);
                    pinCommand = CommandBuilder.buildCommand(PIN_ENTRY, params);
                }
                else if (command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
                    currentCommand = CommandBuilder.buildExtendedCommand(ENABLE_SWIPE_WITH_PIN_BY_COMMAND, params);
                    pinCommand = CommandBuilder.buildExtendedCommand(PIN_ENTRY_BY_COMMAND, params);
                }
                else if (command == BATCH_EXCHANGE_APDU) {
                    // Batch mode builds all its commands and sets currentCommand to the first one.
                    prepareBatch();
                }
                else {
                    currentCommand = CommandBuilder.buildExtendedCommand(command, params);
                }
                // A null or empty command ends the session before the volume is changed.
                if (currentCommand == null || currentCommand.length == 0) {
                    finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                }
                else {
                    // set volume to max, adjusted by the link settings
                    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The target volume is the stream maximum offset by the link settings' gain.
                    // setStreamVolume is skipped when the current volume already equals it.
                    maxVolume += settings.getGain();
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
                    }

                    // A new decoder is created on each execute.
                    signalDecoder = settings.createDecoder(null);

                    // Input captured before the command is sent must not be decoded as its reply,
                    // so it is drained first.
                    if (drainInput() == false) {
                        finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                    }
                    else if (playAudio(currentCommand) == false) {
                        finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                    }
                    else {
                        recordAndDecode();
                    }
                }
            }
        }
    }

    // discards about one second of recorded input before the command is played
    private boolean drainInput() {
        // The drain runs only when SwiperConfig.DEBUG is true; otherwise the method returns true
        // without reading. It makes ticksPerSecond reads, such as 100 reads of 441 samples, and
        // stops early if running is cleared. A read of zero or fewer samples ends the session with
        // ERROR and returns false.
        if (SwiperConfig.DEBUG) {
            int totalTicks;
            short[] discardBuffer;
            int samplesNeeded;

            discardBuffer = new short[samplesPerTick];
            samplesNeeded = discardBuffer.length;
            totalTicks = (int) (1.00 * ticksPerSecond);
            while (running && 0 < totalTicks--) {
                int drainCount = audioRecord.read(discardBuffer, 0, samplesPerTick);
                if (drainCount <= 0) {
                    finishWithMessage(Status.ERROR, "Record failed");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Main loop, with one recorder read per tick. Each tick it feeds samples to the decoder,
     * checks both timeouts, replays an unacknowledged key-exchange command and, when a whole frame
     * arrives, maps it to a Status. Acknowledgements, the switch from card to PIN, a PIN code that
     * waits for an EPB, and batch steps all continue the loop with reset counters. Every other
     * outcome posts a final result and returns.
     */
    private void recordAndDecode() {
        short[] recBuffer;
        int samplesNeeded;
        double durationSeconds;
        int leadTicks;
        int captureTimeoutTicks;
        int totalTicks = 0;
        boolean needTimeoutReturn;
        int readResult;
        int waitTicks;
        int commandSetID;
        int statusCode;
        boolean hasStatusHeader;
        boolean hasAck;
        byte[] frameBytes;
        byte[] payloadBytes;
        double voltage;
        Status finalStatus;

        recBuffer = new short[samplesPerTick];
        samplesNeeded = recBuffer.length;
        // The track plays 8-bit stereo at 44100 Hz, which is 88200 bytes per second, so a
        // 176400-byte command plays for 2.0 seconds.
        durationSeconds = (double) currentCommand.length / (double) 88200;
        leadTicks = ticksPerSecond;

        // PIN_ENTRY_BY_COMMAND waits up to 120 seconds. It also clears pinEntryEnabled, so
        // SEND_PIN_KEY_LOCATION has to wait for a new acknowledgement.
        if (command == PIN_ENTRY_BY_COMMAND) {
            pinEntryEnabled = false;
            captureTimeoutTicks = noResponseTicks;
        }
        else if (isSwipeCommand || isExchangeCommand) {
            // Swipe and exchange commands use the caller's timeout.
            captureTimeoutTicks = timeoutTicks;
        }
        else {
            // Other commands wait for their own playing time plus a per-command delay plus one
            // second. For a 0.5-second command with a delay of 1.0, that gives (0.5 + 1.0) × 100 +
            // 100 = 250 ticks.
            captureTimeoutTicks = (int) ((durationSeconds + ResponseDecoder.FrameFormat.delayFor(command.ordinal())) * ticksPerSecond) + leadTicks;
        }

        // Device-type overrides: the CSWIPER type always waits 30 seconds (3000 ticks at 100 per
        // second) whatever the command, and the CPIN type doubles the wait chosen above.
        if (SwiperCommandController.isDeviceType(SwiperCommandController.TYPE_CSWIPER)) {
            captureTimeoutTicks = (int) (30.0 * ticksPerSecond);
        }
        else if (SwiperCommandController.isDeviceType(SwiperCommandController.TYPE_CPIN)) {
            captureTimeoutTicks = 2 * captureTimeoutTicks;
        }

        // The first status names what is being awaited. Key-exchange swipe commands post
        // RECORDING_ACK because their first reply is an acknowledgement, while
        // ENABLE_SWIPE_WITH_PIN, which has no key exchange, posts RECORDING_CARD.
        if (isInfoCommand || isExchangeCommand) {
            sendStatus(Status.RECORDING_INFO, "");
        }
        else if (isKsnCommand) {
            sendStatus(Status.RECORDING_KSN, "");
        }
        else if (isSwipeCommand && !hasKeyExchange) {
            sendStatus(Status.RECORDING_CARD, "");
        }
        else if (command == PIN_ENTRY_BY_COMMAND) {
            sendStatus(Status.RECORDING_PIN, "");
        }
        else {
            sendStatus(Status.RECORDING_ACK, "");
        }

        // Ticks since the command was last played, used by the replay rule below.
        int ticksSinceLastSend = 0;
        swipeArmed = !hasKeyExchange;
        dataSeen = false;
        errorCode = -1;
        while (running) {
            // record audio
            readResult = audioRecord.read(recBuffer, 0, samplesPerTick);
            // A read of zero or fewer samples is an AudioRecord error code and ends the session
            // with ERROR.
            if (readResult <= 0) {
                finishWithMessage(Status.ERROR, "Record failed");
                return;
            }
            totalTicks++;
            ticksSinceLastSend++;

            // process audio
            frameBytes = new byte[0];
            // frameBytes stays empty unless a frame completes in this tick. Once one completes,
            // the tick's remaining samples are not passed to the decoder.
            for (short sample : recBuffer) {
                if (signalDecoder.processSample(sample)) {
                    frameBytes = signalDecoder.getFrame();
                    break;
                }
                // The first data byte of a frame is checked once per wait. A header in the range
                // between the two format IDs posts CARD_SWIPE_DETECTED during an armed card wait.
                // The EPB header posts EPB_DETECTED during an armed EPB wait, giving early notice
                // before the frame is complete.
                if (!dataSeen && signalDecoder.getFrameType() == AudioFrameDecoder.State.DATA && signalDecoder.isFrameReady()) {
                    byte headerByte = signalDecoder.getCurrentByte();
                    if (headerByte >= ResponseDecoder.FrameFormat.FORMAT_ID_34.getValue() && headerByte <= ResponseDecoder.FrameFormat.FORMAT_ID_55.getValue()) {
                        if (isSwipeCommand && swipeArmed && status == RECORDING_CARD) {
                            sendStatus(CARD_SWIPE_DETECTED, "");
                        }
                    }
                    else if (headerByte == ResponseDecoder.FrameFormat.COMMAND_GET_EPB.getValue() && isPinCommand && swipeArmed && status == RECORDING_EPB) {
                        sendStatus(EPB_DETECTED, "");
                    }
                    dataSeen = true;
                }
            }

            // There are two ways to time out. Either a frame began but the decoder returned to
            // IDLE without delivering it, or no data arrived within captureTimeoutTicks of the
            // last reset of totalTicks.
            waitTicks = captureTimeoutTicks;
            needTimeoutReturn = false;
            if (dataSeen == true && frameBytes.length == 0 && signalDecoder.getFrameType() == AudioFrameDecoder.State.IDLE) {
                needTimeoutReturn = true;
            }
            else if (dataSeen == false && totalTicks >= waitTicks) {
                needTimeoutReturn = true;
            }

            if (needTimeoutReturn == true) {
                Status errorStatus;

                // The timeout status depends on the command. EXCHANGE_DATA splits on commandSetID:
                // 2 reports missing encrypted data and 4 a missing acknowledgement. Swipe and PIN
                // commands fall through to plain TIMEOUT.
                errorStatus = Status.TIMEOUT;
                if (command == GET_DEVICE_INFO) {
                    errorStatus = Status.NO_DEVICE_INFO_DETECTED;
                }
                else if (command == GET_BATTERY_VOLTAGE) {
                    errorStatus = Status.NO_BATTERY_VOLTAGE_DETECTED;
                }
                else if (command == SET_MASTER_KEY || command == SET_KEY) {
                    errorStatus = Status.NO_ACK_DETECTED;
                }
                else if (command == ENCRYPT_EXTERNAL_DATA) {
                    errorStatus = Status.NO_ENCRYPTED_DATA_DETECTED;
                }
                else if (command == EXCHANGE_DATA) {
                    commandSetID = (Integer) params.get("commandSetID");
                    if (commandSetID == 2) {
                        errorStatus = Status.NO_ENCRYPTED_DATA_DETECTED;
                    }
                    else if (commandSetID == 4) {
                        errorStatus = Status.NO_ACK_DETECTED;
                    }
                    else {
                        errorStatus = Status.NO_EXCHANGE_DATA_RESPONSE_DETECTED;
                    }
                }
                else if (command == EXCHANGE_APDU) {
                    errorStatus = Status.NO_APDU_RESPONSE_DETECTED;
                }
                else if (isKsnCommand) {
                    errorStatus = Status.NO_KSN_DETECTED;
                }

                // Outside batch mode, a timeout ends the session.
                if (command != BATCH_EXCHANGE_APDU) {
                    finishWithMessage(errorStatus, "");
                    return;
                }

                // In batch mode, an entry that times out gets an empty response and the next entry
                // is played, so one silent step does not end the batch. After the last entry, all
                // responses are posted as BATCH_EXCHANGE_APDU_SUCC.
                Integer batchSlot = (Integer) batchData.keySet().toArray()[batchIndex];
                batchResponses.put(batchSlot, "");
                boolean advanced = advanceBatch();
                if (!advanced) {
                    finishWithResult(BATCH_EXCHANGE_APDU_SUCC, -1, batchResponses);
                    return;
                }

                if (currentCommand == null || currentCommand.length == 0) {
                    finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                    return;
                }

                // Counters and the previous response are cleared so the next entry gets a full
                // wait.
                totalTicks = 0;
                dataSeen = false;
                apduResponse = "";
                if (playAudio(currentCommand) == false) {
                    finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                    return;
                }
            }

            // resend the command while it has not been acknowledged yet
            if ((hasKeyExchange || command == GET_DEVICE_INFO) && !swipeArmed && !dataSeen) {
                // Until the reader acknowledges and before any reply data arrives, the command has
                // to be acknowledged within swipeWindowTicks. Past the window the session ends
                // with a status chosen by command. Inside the window the command is replayed,
                // except while a PIN reply is awaited.
                if (totalTicks >= swipeWindowTicks) {
                    // In the PIN phase of a key-exchange flow, no acknowledgement within the
                    // window means PIN entry could not be started.
                    if (isPinCommand && status == RECORDING_PIN) {
                        finishWithMessage(Status.FAIL_TO_ENTER_PIN_ENTRY, "");
                        return;
                    }

                    if (command == ENABLE_SWIPE_WITH_WK || command == ENABLE_SWIPE_FOR_CPIN) {
                        finishWithMessage(Status.WORKING_KEYS_RECEIVE_FAILED, "");
                        return;
                    }

                    finishWithMessage(Status.FAIL_TO_START_CARD_SWIPE, "");
                    return;
                } else if (status != RECORDING_PIN) {
                    // The command is replayed after its playing time plus one second, but only if
                    // that full interval still fits inside the window. A 44100-byte command plays
                    // for 0.5 s, giving 50 + 100 = 150 ticks. With a 1500-tick window it is
                    // replayed at about ticks 150, 300 and so on while totalTicks + 150 < 1500.
                    // With a 300-tick window it is never replayed, since 150 + 150 is not below
                    // 300.
                    int retransmitWindow = (int) (currentCommand.length / 88200.0 * ticksPerSecond) + gapTicks;
                    if (ticksSinceLastSend >= retransmitWindow && retransmitWindow + totalTicks < swipeWindowTicks) {
                        dataSeen = false;
                        if (playAudio(currentCommand) == false) {
                            finishWithMessage(Status.FAIL_TO_START, "Failed to start command");
                            return;
                        }
                        ticksSinceLastSend = 0;
                    }
                }
            }

            // decode
            if (frameBytes.length > 0) {
                // A payload that is null or at most one byte long is handled as an error frame,
                // and decodeError maps it to a decode result.
                payloadBytes = ResponseDecoder.unwrap(frameBytes);
                if (payloadBytes == null || payloadBytes.length <= 1) {
                    decodeResult = ResponseDecoder.decodeError(payloadBytes);
                    // In the PIN and EPB phases, decodeError's result is kept. Elsewhere
                    // DECODE_SWIPE_FAIL becomes DECODE_COMM_ERROR, and only the card branch below
                    // recomputes the result from decodeError.
                    if (status == RECORDING_PIN) {
                        finalStatus = DECODE_PIN_FAIL;
                    }
                    else if (status == RECORDING_EPB) {
                        finalStatus = DECODE_EPB_FAIL;
                    }
                    else {
                        if (decodeResult == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                            decodeResult = CSwiperController.DecodeResult.DECODE_COMM_ERROR;
                        }

                        if (command == GET_DEVICE_INFO) {
                            finalStatus = DECODE_DEVICE_INFO_FAIL;
                        }
                        else if (command == GET_BATTERY_VOLTAGE) {
                            finalStatus = DECODE_BATTERY_VOLTAGE_FAIL;
                        }
                        else if (command == SET_MASTER_KEY || command == SET_KEY) {
                            finalStatus = DECODE_ACK_FAIL;
                        }
                        else if (command == ENCRYPT_EXTERNAL_DATA) {
                            encryptedData = null;
                            finalStatus = DECODE_ENCRYPTED_DATA_FAIL;
                        }
                        else if (command == EXCHANGE_DATA) {
                            commandSetID = (Integer) params.get("commandSetID");
                            if (commandSetID == 2) {
                                encryptedData = null;
                                finalStatus = DECODE_ENCRYPTED_DATA_FAIL;
                            }
                            else if (commandSetID == 4) {
                                finalStatus = DECODE_ACK_FAIL;
                            }
                            else {
                                exchangeData = null;
                                finalStatus = DECODE_EXCHANGE_DATA_FAIL;
                            }
                        }
                        else if (command == EXCHANGE_APDU || command == BATCH_EXCHANGE_APDU) {
                            apduResponse = "";
                            finalStatus = DECODE_APDU_RESPONSE_FAIL;
                        }
                        else if (isKsnCommand) {
                            finalStatus = DECODE_KSN_FAIL;
                        }
                        else {
                            // A short frame that is a timeout frame is reported as TIMEOUT with a
                            // successful decode result, not as a card failure. A frame that failed
                            // its checksum has no payload and is a card failure.
                            if (payloadBytes != null && payloadBytes.length > 0 && ResponseDecoder.isTimeoutFrame(payloadBytes)) {
                                decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
                                finalStatus = TIMEOUT;
                            }
                            else {
                                decodeResult = ResponseDecoder.decodeError(payloadBytes);
                                finalStatus = DECODE_CARD_FAIL;
                            }
                        }
                    }
                }
                else {
                    // A longer payload starts out as a successful decode. A parser that returns
                    // null or -1, or a map that fails validation, switches it to
                    // DECODE_UNKNOWN_ERROR with the matching fail status.
                    decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
                    if (command == GET_DEVICE_INFO) {
                        deviceInfo = ResponseDecoder.parseDeviceInfo(payloadBytes);
                        if (deviceInfo == null) {
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            finalStatus = DECODE_DEVICE_INFO_FAIL;
                        } else {
                            finalStatus = DECODE_DEVICE_INFO_SUCCESS;
                        }
                    }
                    else if (command == GET_BATTERY_VOLTAGE) {
                        voltage = ResponseDecoder.parseBatteryVoltage(payloadBytes);
                        if (voltage == -1) {
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            finalStatus = DECODE_BATTERY_VOLTAGE_FAIL;
                        } else {
                            batteryVoltage = Double.toString(voltage);
                            finalStatus = DECODE_BATTERY_VOLTAGE_SUCCESS;
                        }
                    }
                    else if (isKsnCommand) {
                        ksn = ResponseDecoder.parseKsn(payloadBytes);
                        if (ksn == null) {
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            finalStatus = DECODE_KSN_FAIL;
                        } else {
                            finalStatus = DECODE_KSN_SUCCESS;
                        }
                    }
                    else if (command == ENCRYPT_EXTERNAL_DATA) {
                        encryptedData = ResponseDecoder.parseEncryptedData(payloadBytes);
                        if (encryptedData == null) {
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            finalStatus = DECODE_ENCRYPTED_DATA_FAIL;
                        } else {
                            finalStatus = DECODE_ENCRYPTED_DATA_SUCCESS;
                        }
                    }
                    else {
                        // Status frames carry a status code. A bare ack frame counts as status
                        // code 0, so its error code is read as well.
                        hasStatusHeader = ResponseDecoder.isStatusFrame(payloadBytes);
                        hasAck = ResponseDecoder.isAckFrame(payloadBytes);
                        if (hasStatusHeader || hasAck) {
                            if (hasStatusHeader) {
                                statusCode = ResponseDecoder.getStatusCode(payloadBytes);
                            } else {
                                statusCode = 0;
                            }
                            // The error code is taken only when the status code is 0; any other
                            // code leaves -1.
                            errorCode = statusCode == 0 ? ResponseDecoder.getErrorCode(payloadBytes) : -1;

                            if (command == SET_MASTER_KEY || command == SET_KEY) {
                                // In each branch of this block, status code 1 is the success value
                                // and every other code is a failure.
                                if (statusCode == 1) {
                                    finalStatus = SET_MASTER_KEY_SUCC;
                                } else {
                                    finalStatus = SET_MASTER_KEY_FAIL;
                                }
                            }
                            else if (status == RECORDING_PIN) {
                                // A PIN acknowledgement also records whether SEND_PIN_KEY_LOCATION
                                // is now allowed.
                                pinEntryEnabled = ResponseDecoder.getPinFlag(payloadBytes) == 1;
                                if (statusCode == 1) {
                                    finalStatus = PIN_ENTRY_ENABLED;
                                } else {
                                    finalStatus = FAIL_TO_ENTER_PIN_ENTRY;
                                }
                            }
                            else if (command == ENCRYPT_EXTERNAL_DATA) {
                                // For these data commands, a status or ack frame arriving in place
                                // of the expected payload is reported as a failure.
                                encryptedData = null;
                                finalStatus = DECODE_ENCRYPTED_DATA_FAIL;
                            }
                            else if (command == EXCHANGE_DATA) {
                                commandSetID = (Integer) params.get("commandSetID");
                                if (commandSetID == 2) {
                                    encryptedData = null;
                                    finalStatus = FAIL_TO_ENCRYPT_DATA;
                                } else if (commandSetID == 4) {
                                    if (statusCode == 1) {
                                        finalStatus = SET_MASTER_KEY_SUCC;
                                    } else {
                                        finalStatus = SET_MASTER_KEY_FAIL;
                                    }
                                } else {
                                    exchangeData = null;
                                    finalStatus = FAIL_TO_EXCHANGE_DATA;
                                }
                            }
                            else if (command == EXCHANGE_APDU || command == BATCH_EXCHANGE_APDU) {
                                apduResponse = "";
                                finalStatus = FAIL_TO_EXCHANGE_APDU;
                            }
                            else {
                                // The remaining commands treat the frame as the acknowledgement
                                // that enables swiping.
                                if (statusCode == 1) {
                                    finalStatus = CARD_SWIPE_ENABLED;
                                } else {
                                    finalStatus = INVALID_INPUT_DATA;
                                }
                            }
                        }
                        else if (ResponseDecoder.isPinFrame(payloadBytes)) {
                            pinStatus = ResponseDecoder.parsePinResult(payloadBytes);
                            finalStatus = DECODE_PIN_SUCCESS;
                        }
                        else if (ResponseDecoder.isEpbFrame(payloadBytes)) {
                            // parseEpb writes into epbData, which may already hold card fields
                            // from the swipe phase. isEpbValid then checks the combined map.
                            ResponseDecoder.parseEpb(payloadBytes, epbData);
                            if (!ResponseDecoder.isEpbValid(epbData)) {
                                decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                finalStatus = DECODE_EPB_FAIL;
                            } else {
                                finalStatus = DECODE_EPB_SUCCESS;
                            }
                        }
                        else if (ResponseDecoder.isExchangeFrame(payloadBytes)) {
                            exchangeData = ResponseDecoder.parseExchangeData(payloadBytes);
                            if (exchangeData == null) {
                                decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                finalStatus = DECODE_EXCHANGE_DATA_FAIL;
                            }
                            else if ((Integer) exchangeData.get("cmdSetID") == 2) {
                                // Exchange responses with command set 2 carry encrypted data. It
                                // is extracted and reported as an encrypted-data result instead of
                                // an exchange result.
                                encryptedData = ResponseDecoder.extractEncryptedData(exchangeData);
                                if (encryptedData == null) {
                                    decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                    finalStatus = DECODE_ENCRYPTED_DATA_FAIL;
                                }
                                else {
                                    finalStatus = DECODE_ENCRYPTED_DATA_SUCCESS;
                                }
                            }
                            else {
                                finalStatus = DECODE_EXCHANGE_DATA_RESPONSE_SUCC;
                            }
                        }
                        else if (ResponseDecoder.isApduFrame(payloadBytes)) {
                            apduResponse = ResponseDecoder.parseApdu(payloadBytes);
                            if (apduResponse == null) {
                                decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                finalStatus = DECODE_APDU_RESPONSE_FAIL;
                            }
                            else {
                                finalStatus = DECODE_APDU_RESPONSE_SUCC;
                            }
                        }
                        else {
                            // Any other frame is handled as card data and parsed into epbData.
                            ResponseDecoder.parseCardFields(payloadBytes, epbData);
                            if (!ResponseDecoder.validateCard(payloadBytes, epbData)) {
                                decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                                finalStatus = DECODE_CARD_FAIL;
                            } else {
                                // For swipe-with-PIN commands, a card frame without a PIN flag is
                                // handled as requiring PIN entry.
                                if (command == ENABLE_SWIPE_WITH_PIN || command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
                                    if (ResponseDecoder.hasPinFlag(payloadBytes)) {
                                        if (ResponseDecoder.isPinEntryRequired(payloadBytes)) {
                                            finalStatus = DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
                                        } else {
                                            finalStatus = DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED;
                                        }
                                    } else {
                                        finalStatus = DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
                                    }
                                } else {
                                    finalStatus = DECODE_CARD_SUCCESS;
                                }
                            }
                        }
                    }
                }

                // An interrupt that arrived while this frame was being decoded takes precedence
                // over the frame's result.
                if (status == INTERRUPTED) {
                    finishWithMessage(Status.INTERRUPTED, "");
                    return;
                }

                if (finalStatus == TIMEOUT) {
                    finishWithMessage(Status.TIMEOUT, "");
                    return;
                }

                // DECODE_SWIPE_FAIL can still reach this point from the PIN, EPB and card-failure
                // branches, and it ends the session with that result.
                if (decodeResult == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    finishWithResult(finalStatus, -1, decodeResult);
                    return;
                }

                // Acknowledgement outcomes. Before arming, rejected input ends the session,
                // reported as INVALID_WORKING_KEYS for the two working-key swipe commands. An
                // enabling answer arms the session and restarts the wait, and a PIN-entry failure
                // ends it. Once armed, only enabling answers post the phase now being recorded;
                // the loop always continues.
                if (finalStatus == PIN_ENTRY_ENABLED
                        || finalStatus == FAIL_TO_ENTER_PIN_ENTRY
                        || finalStatus == CARD_SWIPE_ENABLED
                        || finalStatus == INVALID_INPUT_DATA
                        || finalStatus == INVALID_WORKING_KEYS) {
                    if (!swipeArmed) {
                        if (finalStatus == INVALID_INPUT_DATA || finalStatus == INVALID_WORKING_KEYS) {
                            if (command == ENABLE_SWIPE_WITH_WK || command == ENABLE_SWIPE_FOR_CPIN) {
                                finishWithResult(INVALID_WORKING_KEYS, errorCode, null);
                            } else {
                                finishWithResult(INVALID_INPUT_DATA, errorCode, null);
                            }
                            return;
                        }
                        if (finalStatus == CARD_SWIPE_ENABLED || finalStatus == PIN_ENTRY_ENABLED) {
                            swipeArmed = true;
                            totalTicks = 0;
                        }
                        else if (finalStatus == FAIL_TO_ENTER_PIN_ENTRY) {
                            finishWithResult(FAIL_TO_ENTER_PIN_ENTRY, errorCode, null);
                            return;
                        }
                        if (!swipeArmed) {
                            if (command == ENABLE_SWIPE_WITH_WK || command == ENABLE_SWIPE_FOR_CPIN) {
                                finishWithResult(WORKING_KEYS_RECEIVE_FAILED, errorCode, null);
                            } else {
                                finishWithResult(FAIL_TO_START_CARD_SWIPE, errorCode, null);
                            }
                            return;
                        }
                    }

                    // dataSeen is cleared so the first byte of the next frame can raise the
                    // early-detection statuses again.
                    if (swipeArmed) {
                        if (finalStatus == CARD_SWIPE_ENABLED) {
                            sendStatus(Status.RECORDING_CARD, "");
                            dataSeen = false;
                        } else if (finalStatus == PIN_ENTRY_ENABLED) {
                            sendStatusResult(Status.RECORDING_PIN, 1, null);
                            dataSeen = false;
                        }
                    }
                    continue;
                }

                // Encrypted data can come from ENCRYPT_EXTERNAL_DATA or from an EXCHANGE_DATA
                // response with command set 2, and it ends the session either way.
                if (finalStatus == DECODE_ENCRYPTED_DATA_SUCCESS) {
                    finishWithResult(finalStatus, -1, encryptedData);
                    return;
                }

                // Exchange commands end with the parsed payload on success, or with the error code
                // and decode result otherwise.
                if (command == EXCHANGE_DATA || command == EXCHANGE_APDU) {
                    if (finalStatus == DECODE_EXCHANGE_DATA_RESPONSE_SUCC) {
                        finishWithResult(finalStatus, -1, exchangeData);
                    }
                    else if (finalStatus == DECODE_APDU_RESPONSE_SUCC) {
                        finishWithResult(finalStatus, -1, apduResponse);
                    }
                    else {
                        finishWithResult(finalStatus, errorCode, decodeResult);
                    }
                }
                else if (command == BATCH_EXCHANGE_APDU) {
                    // Only DECODE_APDU_RESPONSE_FAIL with a decode result other than success ends
                    // the batch. Other outcomes, such as FAIL_TO_EXCHANGE_APDU from a status
                    // frame, store the current apduResponse (empty in that case) and move to the
                    // next entry.
                    if (finalStatus == DECODE_APDU_RESPONSE_FAIL && decodeResult != CSwiperController.DecodeResult.DECODE_SUCCESS) {
                        finishWithResult(finalStatus, errorCode, decodeResult);
                        return;
                    }

                    if (batchData == null) {
                        finishWithResult(BATCH_EXCHANGE_APDU_SUCC, -1, batchResponses);
                        return;
                    }

                    // Uses the same key-order lookup as prepareBatch, so each response is stored
                    // under its entry's original key.
                    Integer batchSlot = (Integer) batchData.keySet().toArray()[batchIndex];
                    batchResponses.put(batchSlot, apduResponse);
                    boolean advanced = advanceBatch();
                    if (!advanced) {
                        finishWithResult(BATCH_EXCHANGE_APDU_SUCC, -1, batchResponses);
                        return;
                    }

                    if (currentCommand == null || currentCommand.length == 0) {
                        finishWithMessage(Status.ERROR, "Recorder error -753");
                        return;
                    }

                    // The next entry starts with a fresh wait.
                    totalTicks = 0;
                    dataSeen = false;

                    if (playAudio(currentCommand) == false) {
                        finishWithMessage(Status.ERROR, "Recorder error -763");
                        return;
                    }
                    continue;
                }
                else if (finalStatus == DECODE_BATTERY_VOLTAGE_SUCCESS) {
                    finishWithResult(finalStatus, -1, batteryVoltage);
                }
                else if (finalStatus == DECODE_DEVICE_INFO_SUCCESS) {
                    finishWithResult(finalStatus, -1, deviceInfo);
                }
                else if (finalStatus == DECODE_KSN_SUCCESS) {
                    finishWithResult(finalStatus, -1, ksn);
                }
                else if (finalStatus == DECODE_EPB_SUCCESS || finalStatus == DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED) {
                    // These outcomes finish with the card and EPB fields after normalizeFields has
                    // run on the map.
                    ResponseDecoder.normalizeFields(epbData);
                    finishWithResult(finalStatus, -1, epbData);
                }
                else if (finalStatus == DECODE_CARD_SUCCESS || finalStatus == DECODE_CARD_WITH_PIN_ENTRY_REQUIRED) {
                    // Swipe-with-PIN flows move on to the PIN phase instead of finishing. The wait
                    // becomes 120 seconds and arming is reset as at the start. RECORDING_PIN is
                    // posted with 1 for ENABLE_SWIPE_WITH_PIN and 0 for the by-command variant,
                    // and the PIN command built in execute is played.
                    if (command == ENABLE_SWIPE_WITH_PIN || command == ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
                        totalTicks = 0;
                        captureTimeoutTicks = noResponseTicks;
                        swipeArmed = !hasKeyExchange;
                        dataSeen = false;

                        if (command == ENABLE_SWIPE_WITH_PIN) {
                            sendStatusResult(RECORDING_PIN, 1, null);
                        } else {
                            sendStatusResult(RECORDING_PIN, 0, null);
                        }
                        if (playAudio(this.pinCommand) == false) {
                            finishWithMessage(Status.FAIL_TO_START, "Failed to start recording.");
                            return;
                        }
                        continue;
                    }
                    else {
                        ResponseDecoder.normalizeFields(epbData);
                        finishWithResult(finalStatus, -1, epbData);
                    }
                }
                else if (finalStatus == DECODE_PIN_SUCCESS) {
                    // The PIN code is always posted first. Code 13 switches to waiting up to five
                    // seconds for an EPB frame. Code 14 ends with TIMEOUT, and codes 12, 16 and 17
                    // end with PIN_ENTRY_CANCEL. Any other code posts RECORDING_PIN with -1 and
                    // keeps listening without resetting the wait.
                    sendStatusResult(DECODE_PIN_SUCCESS, pinStatus, null);
                    if (pinStatus == 13) {
                        sendStatus(Status.RECORDING_EPB, "");
                        captureTimeoutTicks = pinTimeoutTicks;
                        totalTicks = 0;
                        dataSeen = false;
                        continue;
                    }
                    else {
                        if (pinStatus == 14) {
                            finishWithMessage(Status.TIMEOUT, "");
                            return;
                        }
                        if (pinStatus == 12) {
                            finishWithMessage(Status.PIN_ENTRY_CANCEL, "");
                            return;
                        }
                        if (pinStatus == 16) {
                            finishWithMessage(Status.PIN_ENTRY_CANCEL, "");
                            return;
                        }
                        if (pinStatus == 17) {
                            finishWithMessage(Status.PIN_ENTRY_CANCEL, "");
                            return;
                        }
                        sendStatusResult(RECORDING_PIN, -1, null);
                        dataSeen = false;
                        continue;
                    }
                }
                else {
                    finishWithResult(finalStatus, errorCode, decodeResult);
                }
                // Every outcome that did not continue the loop has posted its final status by this
                // point.
                return;
            }
        }
        // Reached only after running is cleared, either by interrupt or by a finish call made
        // outside this loop, such as from startCommand.
        finishWithMessage(Status.INTERRUPTED, "Interrupted.");
    }

    /**
     * Clears running first so the loop stops, then releases audio and restores the volume, and
     * only then posts the status, with the command's ordinal as arg2.
     */
    private void finishWithMessage(Status finalStatus, String message) {
        running = false;
        releaseAudio();
        sendStatus(finalStatus, message);
    }

    /**
     * Ends the session the same way, but arg2 carries intValue (an error code, PIN code or -1) and
     * obj carries the result object.
     */
    private void finishWithResult(Status finalStatus, int intValue, Object objValue) {
        running = false;
        releaseAudio();
        sendStatusResult(finalStatus, intValue, objValue);
    }

    /**
     * Posts message code 2 with the status ordinal as arg1, the command ordinal as arg2 and the
     * text as obj. status is updated before posting because the decode loop reads it to know the
     * current phase.
     */
    private void sendStatus(Status nextStatus, String message) {
        status = nextStatus;
        Message msg = handler.obtainMessage(2, status.ordinal(), command.ordinal(), message);
        handler.sendMessage(msg);
    }

    /**
     * Posts the same message code 2, but arg2 is the caller's integer and obj its result object,
     * not the command and text.
     */
    private void sendStatusResult(Status nextStatus, int intValue, Object objValue) {
        status = nextStatus;
        Message msg = handler.obtainMessage(2, status.ordinal(), intValue, objValue);
        handler.sendMessage(msg);
    }

    /**
     * Synchronized with playAudio, so the track is not replaced and released at the same moment
     * from two threads. stop and pause are skipped for an uninitialized recorder or track, but
     * release and nulling always happen. The volume saved at construction is restored last.
     */
    private synchronized void releaseAudio() {
        if (audioRecord != null) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }

        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
            audioTrack.release();
            audioTrack = null;
        }

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
        }
    }

    /**
     * Replaces any previous track, then plays audioData as a static 8-bit stereo buffer at 44100
     * Hz sized exactly to the data. It returns true only when the track is initialized and reports
     * PLAYSTATE_PLAYING after play. An uninitialized track is released and false is returned, and
     * callers end the session on false.
     */
    private synchronized boolean playAudio(byte[] audioData) {
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, audioData.length, AudioTrack.MODE_STATIC);
        audioTrack.write(audioData, 0, audioData.length);
        // Both channels are set to full gain.
        audioTrack.setStereoVolume(1.0f, 1.0f);

        boolean trackStarted = audioTrack != null;
        if (audioTrack == null) {
            trackStarted = false;
        } else {
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                trackStarted = false;
                audioTrack.release();
                audioTrack = null;
            } else {
                audioTrack.play();
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    trackStarted = true;
                } else {
                    trackStarted = false;
                }
            }
        }

        return trackStarted;
    }

    /**
     * Filled by a successful GET_DEVICE_INFO decode. It is null before that and after a failed
     * parse.
     */
    final HashMap<String, String> getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Empty until a battery voltage decodes; after that it holds Double.toString of the parsed
     * value.
     */
    final String getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Empty until a KSN reply arrives, and null if parseKsn returned null for that reply.
     */
    final String getKsn() {
        return ksn;
    }
}

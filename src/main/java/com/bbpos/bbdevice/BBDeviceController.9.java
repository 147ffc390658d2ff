package com.bbpos.bbdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioTypes;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.BleController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * This class sends each command to the audio controller or to activeConnection according to
 * connectionMode. Only one connection mode can be active at a time. Every field except
 * cancelRequested is static, so all instances share the same connection.
 */
public class BBDeviceController {

    public enum ConnectionMode {
        NONE, /* no connection mode is established */
        AUDIO, /* audio connection mode via audio jack */
        BLUETOOTH, /* bluetooth connection mode */
        SERIAL, /* serial connection mode */
        USB, /* usb connection mode */
    };

    public enum ReadNdefRecord {
        READ_1ST, /* read the first record */
        READ_NEXT, /* read the next record of the last read record */
    };

    /**
     * This internal form keeps Bluetooth 2.0 and low energy separate. getConnectionMode merges
     * both into BLUETOOTH for callers.
     */
    public enum ConnectionModeInternal {
        NONE, /* no connection mode is established */
        AUDIO, /* audio connection mode via audio jack */
        BLUETOOTH_2, /* bluetooth 2.0 connection mode */
        BLUETOOTH_4, /* bluetooth low energy connection mode */
        SERIAL, /* serial connection mode */
        USB, /* usb connection mode */
    };

    public enum ConnectionState {
        IDLE, /* the connection is in idle state */
        CONNECTING, /* the connection is connecting */
        DISCONNECTING, /* the connection is disconnecting */
        CONNECTED, /* the connection is connected */
    };

    protected static BleController activeConnection = null;

    protected static BBDeviceController instance;
    private static Context appContext;
    private static AudioController audioController = null;
    private static ControllerListenerBridge audioListener = null;
    private static BarcodeReader audioController2 = null;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    /**
     * This field has no initializer, so it reads null until it is first set. The start methods
     * open a link only when the mode is NONE.
     */
    private static ConnectionModeInternal connectionMode;

    protected static byte[] buffer = null;

    /**
     * This flag decides whether commands outside audio mode may go to activeConnection.
     */
    protected static boolean sessionActive = false;

    private boolean cancelRequested = false;

    /**
     * reset the session to prepare for next transaction
     */
    public void resetSession() {
        Logger.log("[BBDeviceController] [resetSession]");
        // Audio mode always goes to audioController, and other modes go to activeConnection only
        // while a session is active. With no session, resetSession2 handles the call instead of
        // reporting an error as the NFC methods do.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.resetSession();
        } else if (sessionActive) {
            activeConnection.resetSession();
        } else {
            resetSession2();
        }
    }

    /**
     * perform the audio auto configure function
     */
    public void startAudioAutoConfig() {
        Logger.log("[BBDeviceController] [startAudioAutoConfig]");
        // The audio configuration methods do not check the connection mode. They depend on
        // startAudio having already created audioController.
        audioController.startAutoConfig();
    }

    /**
     * cancel the audio auto configure function
     */
    public void cancelAudioAutoConfig() {
        Logger.log("[BBDeviceController] [cancelAudioAutoConfig]");
        audioController.cancelAutoConfig();
    }

    /**
     * set the configuration for audio auto config
     *
     * @param settings the audio auto configuration settings
     */
    public void setAudioAutoConfig(String settings) {
        Logger.log("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
        audioController.setAutoConfig(settings);
    }

    /**
     * reset the audio configuration
     */
    public void resetAudioConfig() {
        Logger.log("[BBDeviceController] [resetConfig]");
        audioController.resetConfig();
    }

    /**
     * start detecting NFC cards
     *
     * @param data the input data
     */
    public void startNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
        // The dispatch rule is the same as in resetSession. When no session is active outside
        // audio mode, the caller gets CMD_NOT_AVAILABLE.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.startNfcDetection(data);
        } else if (sessionActive) {
            activeConnection.startNfcDetection(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void startBarcodeReader(){
        Logger.log("[BBDeviceController] [startBarcodeReader]");
        audioController2.start();
    }

    public void stopBarcodeReader(){
        Logger.log("[BBDeviceController] [stopBarcodeReader]");
        audioController2.stop();
    }

    public boolean getBarcode() {
        Logger.log("[BBDeviceController] [getBarcode]");
        return audioController2.getBarcode();
    }

    /**
     * stop the operations that are initiated by startNfcDetection()
     *
     * @param data the input data
     */
    public void stopNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.stopNfcDetection(data);
        } else if (sessionActive) {
            activeConnection.stopNfcDetection(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * perform data exchange with NFC card
     *
     * @param data the input data
     */
    public void nfcDataExchange(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            // The call works on a shallow clone, so the caller's table keeps its public
            // ReadNdefRecord value. Only the copy carries the transport's own enum type.
            Hashtable<String, Object> data2 = (Hashtable<String, Object>)data.clone();
            if (data.containsKey("readNdefRecord")) {
                AudioTypes.NdefReadMode audioRecord = null;
                ReadNdefRecord record = (ReadNdefRecord)data.get("readNdefRecord");
                if (record != null) {
                    switch (record) {
                    case READ_1ST:
                        audioRecord = AudioTypes.NdefReadMode.READ_1ST;
                        break;
                    case READ_NEXT:
                        audioRecord = AudioTypes.NdefReadMode.READ_NEXT;
                        break;
                    }
                }
                data2.put("readNdefRecord", audioRecord);
            }
            audioController.nfcDataExchange(data2);
        } else if (sessionActive) {
            Hashtable<String, Object> data2 = (Hashtable<String, Object>)data.clone();
            if (data.containsKey("readNdefRecord")) {
                // Transports other than audio receive the type produced by
                // DataHelper.toNdefRecordType.
                data2.put("readNdefRecord", DataHelper.toNdefRecordType((ReadNdefRecord)data.get("readNdefRecord")));
            }
            activeConnection.nfcDataExchange(data2);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * check whether the device is present
     */
    public void isDeviceHere() {
        Logger.log("[BBDeviceController] [isDeviceHere]");
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.isDeviceHere();
        } else if (sessionActive) {
            activeConnection.isDeviceHere();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * @return whether the audio jack device is plugged in
     */
    public boolean isAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
        // audioController is created only by startAudio. Until then this method reports false
        // instead of failing.
        return (audioController != null ? audioController.isDevicePlugged() : false);
    }

    /**
     * get the API version
     */
    public static String getApiVersion() {
        String versionStr = "3.1.0";
        Logger.log("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
        return versionStr;
    }

    /**
     * get the current connection mode
     */
    public ConnectionMode getConnectionMode() {
        ConnectionMode result = ConnectionMode.NONE;
        // Both Bluetooth variants map to BLUETOOTH. A mode that is still null falls through to
        // NONE.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            result = ConnectionMode.AUDIO;
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            result = ConnectionMode.BLUETOOTH;
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            result = ConnectionMode.BLUETOOTH;
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            result = ConnectionMode.NONE;
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            result = ConnectionMode.SERIAL;
        } else if (connectionMode == ConnectionModeInternal.USB) {
            result = ConnectionMode.USB;
        } else{
            result = ConnectionMode.NONE;
        }
        Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
        return result;
    }

    protected static ConnectionModeInternal getConnectionModeInternal() {
        return connectionMode;
    }
    /**
     * convert bitmap to printing image command for printing
     *
     * @param bitmap  bitmap should have max width of 384 pixel
     * @param threshold  threshold for transferring color pixel to black and white pixel
     */
    public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
        Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

        // An image wider than 384 pixels gives null instead of a command. A width of exactly 384
        // is accepted.
        if (bitmap.getWidth() > 384) {
            return null;
        }
        byte[] result = null;

        {
            boolean tempBitmap[] = null;

            // run-length encoding
            int runLength = 0;
            boolean isSequenceBlack = false;
            ByteArrayOutputStream dataCommand2 = new ByteArrayOutputStream();
            // The black/white flags are kept row by row so the band-packed encoding below can
            // reuse them.
            tempBitmap = new boolean[bitmap.getWidth() * bitmap.getHeight()];
            for (int y = 0; y < bitmap.getHeight(); y++) {
                byte[] HEADER_BYTES = HexUtil.hexToBytes("1B2A43");
                dataCommand2.write(HEADER_BYTES, 0, HEADER_BYTES.length);
                // The width is a 16-bit little-endian value. For example, 384 is written as 0x80,
                // 0x01.
                dataCommand2.write((byte)bitmap.getWidth());
                dataCommand2.write((byte)(bitmap.getWidth() >> 8));
                // Every row begins with a white run. A row whose first pixel is black therefore
                // starts with a zero count.
                isSequenceBlack = false;
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixel = bitmap.getPixel(x, y);
                    // A pixel counts as black only when its alpha is at least 0x32 and the mean of
                    // its red, green and blue bytes is below threshold. A mostly transparent pixel
                    // therefore always prints white, whatever its colour.
                    if ((pixel >>> 24 >= 0x32) && (((pixel & 0xFF) + ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF)) / 3 < threshold)) {
                        tempBitmap[y * bitmap.getWidth() + x] = true;
                        if (isSequenceBlack) {
                            runLength++;
                            // A run count has to fit in one byte. A black run past 255 is written
                            // as 0xFF and then a zero-length white run, so black and white still
                            // alternate. Counting resumes at 1 after that.
                            if (runLength > 0xFF) {
                                dataCommand2.write(0xFF);
                                dataCommand2.write(0);
                                runLength -= 0xFF;
                                continue;
                            }
                            continue;
                        } else {
                            isSequenceBlack = true;
                            // The length of the run that just ended is written first, and then the
                            // new colour is counted from 1.
                            dataCommand2.write((byte)runLength);
                            runLength = 1;
                            continue;
                        }
                    } else {
                        tempBitmap[y * bitmap.getWidth() + x] = false;
                        if (!isSequenceBlack) {
                            runLength++;
                            // This is the same split for white runs. For example, 300 white pixels
                            // followed by black are written as 0xFF, 0x00, 45.
                            if (runLength > 0xFF) {
                                dataCommand2.write(0xFF);
                                dataCommand2.write(0);
                                runLength -= 0xFF;
                                continue;
                            }
                            continue;
                        } else {
                            isSequenceBlack = false;
                            dataCommand2.write((byte)runLength);
                            runLength = 1;
                            continue;
                        }
                    }

                }
                // This writes the last run of the row. Resetting to 0 lets the next row's leading
                // white run count up from zero.
                if (runLength > 0) {
                    dataCommand2.write((byte)runLength);
                    runLength = 0;
                }
                dataCommand2.write(0x0A);
            }

            byte[] dataCommand2Array = dataCommand2.toByteArray();
            // Band packing uses one byte per column for each band of 8 rows. A height of 20 gives
            // ceil(20 / 8) = 3 bands, so an image 384 pixels wide needs 1152 bytes.
            byte[] dataCommandArray = new byte[bitmap.getWidth() * (int) Math.ceil(bitmap.getHeight() / 8.0)];
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < (int) Math.ceil(bitmap.getHeight() / 8.0); y++) {
                    for (int bi = 0; bi < 8; bi++) {
                        if (y * 8 + bi < bitmap.getHeight()) {
                            // The top row of each band goes into bit 7. Rows past the image height
                            // in the last band stay 0, so they print white.
                            dataCommandArray[y * bitmap.getWidth() + x] |= (tempBitmap[(y * 8 + bi) * bitmap.getWidth() + x] ? 1 : 0) << (7 - bi);
                        }
                    }
                }
            }

            ByteArrayOutputStream dataCommand = new ByteArrayOutputStream();
            dataCommand.reset();
            // Each band becomes one block: the header, the width in little-endian order, that
            // band's column bytes, and then 0x0A.
            for (int y = 0; y < dataCommandArray.length / bitmap.getWidth(); y++) {
                byte[] strHeader = HexUtil.hexToBytes("1B2A00");
                dataCommand.write(strHeader, 0, strHeader.length);
                dataCommand.write((byte)bitmap.getWidth());
                dataCommand.write((byte)(bitmap.getWidth() >> 8));
                byte[] strArray1 = new byte[bitmap.getWidth()];
                System.arraycopy(dataCommandArray, y * bitmap.getWidth(), strArray1, 0, strArray1.length);
                dataCommand.write(strArray1, 0, strArray1.length);
                dataCommand.write(0x0A);
            }

            byte[] dataCommandArray2 = dataCommand.toByteArray();

            // return the imageCommand with smaller size between runLengthImageCommand and bitmapImageCommand
            result = (dataCommand2Array.length < dataCommandArray2.length ? dataCommand2Array : dataCommandArray2);
        }

        return result;
    }

    /**
     * convert barcode to barcode command for printing
     *
     * @param barcodeData  barcode data in hashtable format
     *                     example data contains:
     *                     {
     *                      barcodeDataString : strings of input barcode
     *                      barcodeType       : 39
     *                      barcodeHeight     : 100
     *                     }
     */
    public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
        Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
        byte[] barcodeCommand = null;
        String dataStr = (String) barcodeData.get("barcodeDataString");
        String heightStr = (String) barcodeData.get("barcodeHeight");
        String type = (String) barcodeData.get("barcodeType");
        // The result is null in any of these cases: a key is missing, barcodeDataString is empty,
        // the height does not parse as an integer, or barcodeType is anything other than "39" or
        // "128".
        if (dataStr != null && heightStr != null && type != null ) {
            if (!(dataStr.equals(""))) {
                int height = 0;
                try {
                    height = Integer.parseInt(heightStr);
                } catch (Exception e) {
                    return barcodeCommand;
                }
                if (type.equals("39")) {
                    String dataBit = "1001011011010";
                    // Each character's pattern is followed by a "0" gap. A character that is not
                    // in code39Map rejects the whole barcode.
                    for (int i=0; i<dataStr.length(); i++) {
                        char dataChar = dataStr.charAt(i);
                        if (!BarcodeTables.code39Map.containsKey(dataChar)) {
                            return null;
                        }
                        int index = BarcodeTables.code39Map.get(dataChar);
                        String bit = BarcodeTables.code39Patterns[index];
                        dataBit += bit;
                        dataBit += "0";
                    }
                    dataBit += "100101101101";
                    // A bit pattern longer than 384 is rejected. This is the same limit that
                    // getImageCommand puts on image width.
                    if (dataBit.length() > 384) {
                        return null;
                    }
                    barcodeCommand = DataHelper.encodeBarcodeBits(dataBit, height);
                } else if (type.equals("128")) {
                    String dataBit = "11010010000";

                    // The check symbol is computed from 104 plus each symbol index times its
                    // 1-based position, taken modulo 103. For example, indices 33 and 34 give 104
                    // + 33 + 68 = 205, and 205 % 103 = 102.
                    int total = 104;
                    for (int i=0; i<dataStr.length(); i++) {
                        char dataChar = dataStr.charAt(i);
                        if (!BarcodeTables.code128Map.containsKey(dataChar)) {
                            return null;
                        }
                        int index = BarcodeTables.code128Map.get(dataChar);
                        String bit = BarcodeTables.code128Patterns[index];
                        dataBit += bit;
                        total += index*(i+1);
                    }
                    // The check index can be anything from 0 to 102, so code128Patterns must hold
                    // at least 103 entries.
                    int index = total%103;
                    String bit = BarcodeTables.code128Patterns[index];
                    dataBit += bit;
                    dataBit += "1100011101011";
                    if (dataBit.length() > 384) {
                        return null;
                    }
                    barcodeCommand = DataHelper.encodeBarcodeBits(dataBit, height);
                }
            }
        }
        return barcodeCommand;
    }

    /**
     * convert unicode string to unicode command for printing chinese characters
     *
     * @param s  unicode string
     */
    public static byte[] getUnicodeCommand(String s) {
        Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + s);
        byte[] result;
        if (s != null) {
            // Each char becomes two bytes, high byte first. A character outside the Basic
            // Multilingual Plane arrives as two surrogate chars, so it takes four bytes.
            byte[] data = new byte[s.length()<<1];
            for (int j = 0; j<s.length(); j++){
                char c = s.charAt(j);
                data[j<<1] = (byte)(c>>8);
                data[(j<<1)+1] = (byte)c;
            }
            result = new byte[4+data.length];
            result[0] = 0x1C;
            result[1] = 0x55;
            // The length is the number of data bytes, in little-endian order, and only its low 16
            // bits are kept. For example, "中" (U+4E2D) gives 1C 55 02 00 4E 2D.
            result[2] = (byte)(data.length);
            result[3] = (byte)(data.length>>8);
            System.arraycopy(data, 0, result, 4, data.length);
        }
        else{
            // A null string gives an empty array rather than a command.
            result = new byte[0];
        }
        return result;
    }

    /**
     * start the communication with the device using the serial communication channel
     */
    public void startSerial() {
        Logger.log("[BBDeviceController] [startSerial]");
        Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

        // Serial opens only from NONE. Any other mode is reported as an error and left unchanged.
        if (connectionMode == ConnectionModeInternal.NONE) {
            connectionMode = ConnectionModeInternal.SERIAL;
            connect();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
        }
    }

    /**
     * stop the communication with the device using the serial communication channel
     */
    public void stopSerial() {
        Logger.log("[BBDeviceController] [stopSerial]");
        if (connectionMode == ConnectionModeInternal.SERIAL) {
            // activeConnection may be null at this point. The mode returns to NONE in either case.
            if (activeConnection != null) {
                activeConnection.stopSerial();
            }
            connectionMode = ConnectionModeInternal.NONE;
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
        }
    }

    /**
     * start the communication with the device using the audio jack communication channel
     */
    public void startAudio() {
        Logger.log("[BBDeviceController] [startAudio]");
        Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

        if (connectionMode == ConnectionModeInternal.NONE) {
            connectionMode = ConnectionModeInternal.AUDIO;

            // The listener and the controller are created once and then reused, because stopAudio
            // only stops audioController and never discards it.
            if (audioListener == null) {
                audioListener = new ControllerListenerBridge(instance);
            }

            if (audioController == null) {
                audioController = AudioController.create(appContext, audioListener);
            }
            audioController.start();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
        }
    }

    /**
     * stop the communication with the device using the audio jack communication channel
     */
    public void stopAudio() {
        Logger.log("[BBDeviceController] [stopAudio]");
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.stop();
            connectionMode = ConnectionModeInternal.NONE;
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
        }
    }

    /**
     * start the communication with the device using the USB communication channel
     */
    public void startUsb() {
        Logger.log("[BBDeviceController] [startUsb]");
        Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

        // This check runs before any state changes, so a device without USB host support stays in
        // its current mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
            !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notifyError(Error.USB_NOT_SUPPORTED, "");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            connectionMode = ConnectionModeInternal.USB;
            // The mode, the CONNECTING state and an empty buffer are all set before disconnect()
            // and connect() run.
            connectionState = ConnectionState.CONNECTING;
            buffer = new byte[0];

            disconnect();
            connect();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
        }
    }

    /**
     * stop the communication with the device using the USB communication channel
     */
    public void stopUsb() {
        Logger.log("[BBDeviceController] [stopUsb]");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
            !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notifyError(Error.USB_NOT_SUPPORTED, "");
            return;
        }

        if (connectionMode == ConnectionModeInternal.USB) {
            // A stop request is refused while USB is still connecting. Unlike stopSerial and
            // stopAudio, this method does not reset connectionMode itself.
            if (connectionState == ConnectionState.CONNECTING) {
                notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
            }
            else{
                disconnect();
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
        }
    }

}

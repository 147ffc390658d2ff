/*
 * Holds process-wide phone and reader state in static fields and derives per-handset audio
 * settings from the build brand and model. init supplies the Context and SDK version that
 * adjustVolume, isNetworkConnected and getPhoneInfo need; without them these return false or null.
 * The set* methods record a mode and several check results, which getDecodeConfig copies into a
 * DeviceInfo2 record when openCheck is on and a network is connected. getDecodeConfig picks a
 * decode row and tuning numbers for the handset and returns them in a Hashtable. It can also
 * switch audioControl off as a side effect. getVolumeFactor tells adjustVolume what share of the
 * maximum media volume to use.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class DeviceInfo {
    /**
     * Read once when the class loads; every brand and model lookup below compares against these
     * cached values.
     */
    private static String model = android.os.Build.MODEL;
    private static String brand = android.os.Build.BRAND;

    /**
     * Null until init runs, and shared by all callers because every member that uses it is static.
     */
    private static Context mContext = null;
    private static String volumeOverride = "";
    private static String communicationMode = "";
    private static String sdkVersion = "";
    private static String jniVersion = "";
    private static String crResult = "";
    private static String iccResult = "";
    private static String extraInfo = "";
    private static String posIdResult = "";
    private static boolean dlResult = false;
    private static String tradingHours = "";
    /**
     * Gates both isNetworkConnected and the reporting block in getDecodeConfig; while it is false,
     * isNetworkConnected returns false without touching the Context.
     */
    private static boolean openCheck = false;
    /**
     * Starts true; within getDecodeConfig only the SO-03F branch clears it, and getDecodeConfig
     * puts its current value into the returned table.
     */
    private static boolean audioControl = true;


    protected static boolean getAudioControl() {
        return audioControl;
    }

    protected static void setAudioControl(boolean audioControl) {
        DeviceInfo.audioControl = audioControl;
    }

    protected static boolean getOpenCheck() {
        return openCheck;
    }

    protected static void setOpenCheck(boolean openCheck) {
        DeviceInfo.openCheck = openCheck;
    }

    protected static void setCRResult(String result) {
        crResult = result;
    }

    protected static void setICCResult(String result) {
        iccResult = result;
    }

    protected static void setPosIdResult(String result) {
        posIdResult = result;
    }

    protected static void setDLResult(boolean result) {
        dlResult = result;
    }

    protected static void setTradingHours(String result) {
        tradingHours = result;
    }

    protected static void setCommunicationMode(String comm) {
        communicationMode = comm;
    }


    //获取设备型号
    protected static String getModel() {
        return model;
    }

    //获取设备品牌
    protected static String getBrand() {
        return brand;
    }

    /**
     * Must run before the Context-dependent members; it also writes the handset brand and model
     * through logTagError.
     */
    protected static void init(Context context, String version) {
        PosLog.logTagError("phone brand: " + android.os.Build.BRAND + ",model: " + android.os.Build.MODEL);
        mContext = context;
        sdkVersion = version;
    }

    protected static Context getContext() {
        return mContext;
    }

    /**
     * 按机型系数调整媒体音量
     * @return false: 未初始化Context
     */
    protected static boolean adjustVolume() {
        // Without init there is no AudioManager to reach, so the volume is left as it is and false
        // is returned.
        if (mContext == null) {
            return false;
        }


        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentValue = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        int factor = getVolumeFactor();//范围是0 - 10
        PosLog.logInfo("max volume = " + maxValue + ",current = " + currentValue + " ,need set volume = " + (maxValue * factor / 10) + ",factor = " + factor);

        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The target is maxValue * factor / 10 with integer division, e.g. max 15 and factor 4
        // give 60 / 10 = 6. The stream is written only when the target differs, and
        // FLAG_PLAY_SOUND makes the platform play a sound on the change.
        if (maxValue * factor / 10 != vol) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxValue * factor / 10, AudioManager.FLAG_PLAY_SOUND);
        }

        return true;


    }

    /**
     * Picks the share in tenths. An override string wins outright; otherwise a brand table with
     * per-model cases runs first, then a model-only table that replaces the brand result.
     */
    private static int getVolumeFactor() {
        int factor = 10;

        // Any non-empty override is parsed as an integer and skips both tables; text that is not a
        // number throws NumberFormatException to the caller.
        if (volumeOverride != null && !"".equals(volumeOverride))
            return Integer.parseInt(volumeOverride);

        // Brand comparisons ignore case through toUpperCase or toLowerCase, while model names must
        // match exactly, case included; unknown brands get 10.
        if (brand.toUpperCase().equals("MOTO") || brand.toUpperCase().equals("MOTO_RTEU")) {
            factor = 4;
        } else if (brand.toLowerCase().equals("motorola")) {
            factor = 4;
        } else if (brand.toLowerCase().equals("google")) {
            factor = 8;
        } else if (brand.toLowerCase().equals("samsung")) {
            if (model.equals("OMAP_SS")) {
                factor = 6;
            } else if (model.equals("GT-N7000")) {
                factor = 8;
            } else if (model.equals("GT-N7100")) {
                factor = 10;
            } else if (model.equals("GT-S5570")) {
                factor = 10;
            } else if (model.equals("SM-N9008")) {
                factor = 10;
            } else if (model.equals("SM-N9109W")) {
                factor = 8;
            } else {
                factor = 9;
            }
        } else if (brand.toUpperCase().equals("ZTE")) {
            if (model.equals("ZTE U970")) {
                factor = 4;
            } else if (model.equals("ZTE U930")) {
                factor = 4;
            } else {
                factor = 6;
            }
        } else if (brand.toUpperCase().equals("LENOVO")) {
            if (model.equals("Lenovo A366t")) {
                factor = 10;
            } else if (model.equals("Lenovo A66t")) {
                factor = 8;
            } else {
                factor = 9;
            }
        } else if (brand.toLowerCase().equals("coolpad")) {
            if (model.equals("Coolpad W706"))
            {
                factor = 8;
            } else {
                factor = 10;
            }
        } else if (brand.toLowerCase().equals("alps")) {
            factor = 8;
        } else if (brand.toLowerCase().equals("xiaomi")) {
            if (model.startsWith("MI 1S")) {
                factor = 8;
            } else {
                factor = 8;
            }
        } else if (brand.toLowerCase().equals("lge")) {
            factor = 10;
        } else if (brand.toLowerCase().equals("huawei")) {
            if (model.equals("PE-TL20")) {
                factor = 9;
            } else {
                factor = 10;
            }
        } else if (brand.toLowerCase().equals("honor")) {
            if (model.equals("Che1-CL20")) {
                factor = 8;
            } else {
                factor = 10;
            }
        } else {
            factor = 10;
        }


        // Runs after the brand table whatever the brand, so it wins: brand Huawei with model
        // HUAWEI T8600 gets 10 above, then 4 here.
        if (model.equals("U9200")) {
            factor = 8;
        } else if (model.equals("LG-P970")) {
            factor = 10;
        } else if (model.equals("HUAWEI T8600")) {
            factor = 4;
        } else if (model.equals("C8500")) {
            factor = 8;
        } else if (model.equals("MT887")) {
            factor = 4;
        }
        return factor;
    }


    //检查手机是否联网
    protected static boolean isNetworkConnected() {
        // All three guards must pass: openCheck on, Context set and a ConnectivityManager
        // available. Any failed guard yields false.
        if (getOpenCheck()) {
            if (mContext != null) {
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {

                    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                    if (netInfo != null && netInfo.length > 0) {
                        // Logs the state and type of each network in order and returns true at the
                        // first CONNECTED one, so later entries are neither logged nor checked.
                        for (int i = 0; i < netInfo.length; i++) {
                            PosLog.logTagError(i + "===状态===" + netInfo[i].getState());
                            PosLog.logTagError(i + "===类型===" + netInfo[i].getTypeName());
                            if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null without a Context; otherwise it returns a new table of TelephonyManager
     * readings under the keys below.
     */
    protected Hashtable<String, String> getPhoneInfo() {
        Hashtable<String, String> cp = null;
        if (mContext != null) {
            cp = new Hashtable<>();
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);


            // String.valueOf turns a null reading into the text "null"; this matters because
            // Hashtable throws NullPointerException on a null value.
            cp.put("callState", String.valueOf(tm.getCallState()));
            cp.put("dataActivity", String.valueOf(tm.getDataActivity()));
            cp.put("dataState", String.valueOf(tm.getDataState()));

            cp.put("deviceId", String.valueOf(tm.getDeviceId()));
            cp.put("deviceSoftwareVersion", String.valueOf(tm.getDeviceSoftwareVersion()));
            cp.put("line1Number", String.valueOf(tm.getLine1Number()));

            List<NeighboringCellInfo> cellInfos = tm.getNeighboringCellInfo();
            // The platform may give no list at all.
            if (cellInfos != null) {
                for (NeighboringCellInfo tempCell : cellInfos) {
                    tempCell.getCid();
                    tempCell.getLac();
                    tempCell.getNetworkType();
                    tempCell.getPsc();
                    tempCell.getRssi();
                }
            }
            cp.put("networkCountryIso", String.valueOf(tm.getNetworkCountryIso()));
            cp.put("networkOperator", String.valueOf(tm.getNetworkOperator()));
            cp.put("networkOperatorName", String.valueOf(tm.getNetworkOperatorName()));
            cp.put("networkTyp", String.valueOf(tm.getNetworkType()));
            cp.put("phoneType", String.valueOf(tm.getPhoneType()));
            cp.put("simCountryIso", String.valueOf(tm.getSimCountryIso()));
            cp.put("simOperator", String.valueOf(tm.getSimOperator()));
            cp.put("simOperatorName", String.valueOf(tm.getSimOperatorName()));
            cp.put("simSerialNumber", String.valueOf(tm.getSimSerialNumber()));
            cp.put("simState", String.valueOf(tm.getSimState()));
            cp.put("subscriberId", String.valueOf(tm.getSubscriberId()));
            cp.put("voiceMailAlphaTag", String.valueOf(tm.getVoiceMailAlphaTag()));
            cp.put("voiceMailNumber", String.valueOf(tm.getVoiceMailNumber()));

            cp.put("hasIccCard", String.valueOf(tm.hasIccCard()));
            cp.put("isNetworkRoaming", String.valueOf(tm.isNetworkRoaming()));
        }

        return cp;
    }

    /**
     * One row per decode configuration, chosen by audio_decode_config_index in getDecodeConfig;
     * the four rows limit the valid index to 0 through 3.
     */
    private static byte[][] decodeParams =
            {
                    {0x09, 0x01, 0x12, 0x01, 0x00,
                            0x7f, 0x20, 0x02, 0x09, 0x10},
                    {0x09, 0x01, 0x12, 0x01, 0x00,
                            0x03, 0x03, 0x02, 0x09, 0x10},
                    {0x09, 0x01, 0x12, 0x01, 0x01,
                            0x7f, 0x7f, 0x02, 0x09, 0x10},
                    {0x12, 0x01, 0x24, 0x01, 0x00,
                            0x7f, 0x7f, 0x04, 0x12, 0x20}
            };


    /**
     * Builds the audio decode settings for this handset. The first matching brand/model branch
     * sets the row index, the buffer coefficient and the positive and negatvie values, and then
     * the chosen decodeParams row is attached.
     */
    protected static Hashtable<String, Object> getDecodeConfig() {
        // Defaults for handsets that match no branch: row 0, buffer coefficient 2, positive 200,
        // negatvie 50.
        int audio_decode_config_index = 0;
        int PLAY_BUF_SIZE_COO = 2;
        int positive = 200;
        int negatvie = 50;

        try {
            // Branches are tried top to bottom and only the first match applies. Some compare the
            // brand without regard to case and others exactly, so Honor and honor are handled
            // differently below.
            if (brand.toLowerCase().equals("alps") && model.toUpperCase().equals("QDB_E11")) {
                audio_decode_config_index = 1;
                positive = 1600;
                negatvie = 20;
            }
            else if (brand.toLowerCase().equals("samsung") && model.equals("SM-N9109W")) {
                positive = 500;
                negatvie = 8;
            } else if ((brand.toLowerCase().equals("htc") && model.startsWith("HTC 802t"))
                    || (brand.toLowerCase().equals("huawei") && model.startsWith("HUAWEI P7"))
                    || (brand.toLowerCase().equals("huawei") && model.startsWith("PE-TL"))
                    ) {
                positive = 200;
                negatvie = 20;
            } else if (brand.toUpperCase().equals("UOOGOU") && model.toUpperCase().equals("UOOGOU")) {
                positive = 200;
                negatvie = 8;
                PLAY_BUF_SIZE_COO = 1;
            } else if (brand.equals("Honor") && model.equals("Che1-CL20") || brand.equals("Huawei") && model.equals("C8817D")) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;
            } else if (brand.equals("samsung") && model.equals("SM-G5308W") || brand.equals("samsung") && model.startsWith("SM-A5")) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;

            } else if (brand.equals("Xiaomi") && model.startsWith("201")) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;

            } else if (brand.equals("docomo") && model.startsWith("SO-03F")) {//sony
                PosLog.logInfo("sony*****");
                // audioControl stays false in the static field, so this table and later ones
                // report false until setAudioControl is called again.
                setAudioControl(false);
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;
                PLAY_BUF_SIZE_COO = 1;
            } else if (brand.equals("samsung") && model.toUpperCase().equals("SM-N9008")) {
                positive = 500;
                negatvie = 8;
                PLAY_BUF_SIZE_COO = 1;
            } else {
                audio_decode_config_index = 0;
                positive = 200;
                negatvie = 50;
            }

        } catch (Exception e) {

            // An exception during matching is only printed; values assigned before it remain,
            // starting from the defaults above.
            e.printStackTrace();
        }

        // Reporting runs only when openCheck is on and a network is connected. It stores the JNI
        // version in jniVersion and copies the recorded static results into a DeviceInfo2 with a
        // yyyyMMddHHmmss timestamp.
        if (getOpenCheck()) {
            if (isNetworkConnected()) {
                jniVersion = String.valueOf(A01Kernel.getInstance().java_get_jni_version());
                DeviceInfo2 itemBean = new DeviceInfo2();
                itemBean.setBrand(brand);
                itemBean.setModel(model);
                itemBean.setCommunicationMode(communicationMode);
                itemBean.setAudioVersion(jniVersion);
                itemBean.setSdkVersion(sdkVersion);
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                String mDate = format.format(Calendar.getInstance().getTime());
                itemBean.setDate(mDate);
                itemBean.setDlResult(dlResult);
                itemBean.setPosId(extraInfo);
                itemBean.setPosIdResult(posIdResult);
                itemBean.setIccResult(iccResult);
                itemBean.setMcrResult(crResult);
                itemBean.setTradingHours(tradingHours);

                // Brand and model are trimmed, joined with an underscore and upper-cased, and
                // spaces become underscores, e.g. Lenovo and Lenovo A66t give LENOVO_LENOVO_A66T.
                String device_model = brand.trim() + "_" + model.trim();
                device_model = device_model.toUpperCase().replace(" ", "_");
            }
        }


        // The volume is adjusted here only when an override is set, and adjustVolume then uses the
        // parsed override as its factor.
        if (volumeOverride != null && !"".equals(volumeOverride)) {
            adjustVolume();
        }

        // The branches above only ever set the index to 0, 1 or 3, which stays inside the four
        // rows of decodeParams.
        byte[] para = decodeParams[audio_decode_config_index];
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("audio_decode_config_index", audio_decode_config_index);
        table.put("PLAY_BUF_SIZE_COO", PLAY_BUF_SIZE_COO);
        table.put("positive", positive);
        table.put("negatvie", negatvie);
        table.put("audioControl", getAudioControl());
        table.put("paras", para);
        return table;

    }

}

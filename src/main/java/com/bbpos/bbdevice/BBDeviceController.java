package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice001.AudioControllerLite;
import com.bbpos.bbdevice001.BleController;
import java.util.Hashtable;
import java.util.Locale;

public class BBDeviceController {

    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY
    }

    public enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    public enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    public enum CurrencyCharacter {
        A,
        B,
        C,
        D,
        E,
        F,
        G,
        H,
        I,
        J,
        K,
        L,
        M,
        N,
        O,
        P,
        Q,
        R,
        S,
        T,
        U,
        V,
        W,
        X,
        Y,
        Z,
        RUPEE,
        YEN,
        POUND,
        EURO,
        WON,
        DIRHAM,
        RIYAL,
        RIYAL_2,
        DOLLAR,
        SPACE,
        SLASH_AND_DOT,
        DOT,
        YUAN,
        NEW_SHEKEL
    }

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        VOID,
        REVERSAL
    }

	private static byte[] capkBytes;
	private static boolean emvCardNumberRequested;
	private static byte[] dataBytes;

	protected static BBDeviceController instance;
	protected static BBDeviceControllerListener listener;
    protected static boolean isLogEnabled;
	private static Context appContext;
	private static CommandSession commandQueue;
	private static BluetoothManager bluetoothManager;
	private static ConnectionModeInternal connectionMode;

	protected static final byte[] headerBytes = new byte[] { (byte) 0xCC, 0x6D, 0x61, 0x1D };

	protected static byte[] prefixBytes = new byte[] { 0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61 }; // CB/NoPa

	// ISO 4217 numeric currency code -> number of minor-unit digits
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<>();

    protected static boolean handleSwipeDirectWhenDetected = false;

	/**
	 * Runnables posted through this handler run on the main thread, whichever thread posts them.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	protected static BleController activeConnection = null;
	private static AudioController audioController = null;
	private static ControllerListenerBridge audioListener = null;
	private static AudioControllerLite audioController2 = null;
	private static AudioCallback audioCallback = null;

	protected static byte[] buffer = null;

    protected static boolean isProtocol3Set = false;

	/**
	 * A new controller starts idle.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;

	private static boolean reversalPending = false;

    /**
     * The value -1 lies outside any real count, so it stands apart from a count of zero.
     */
    private static int applicationCount = -1;

	private static boolean amountPending = false;
    /**
     * The amounts are kept as strings, with "0" as the starting value.
     */
    private static String amount = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType transactionType = null;

	private static CurrencyCharacter[] currencyCharacters = null;

	protected static boolean forceOnlineEnabled = false;

	private static int chunkIndex = 0;

	protected static boolean bluetoothScanning = false;
	private static boolean isResetPending = false;

	protected static boolean autoConnect = false;

    private static boolean isOtaEnabled = false;

    /**
     * This is the packet size for any model not matched by the static initializer. The initializer
     * reads Build.MODEL once, when the class loads.
     */
    private static int maxPacketSize = 7350;

    protected static byte commandPrefix = (byte) 0x00;

    /**
     * This is per instance and null until a card-check mode is chosen, unlike most of the state
     * here, which is static.
     */
    protected CheckCardMode checkCardMode = null;

    private String otaFirmwareURL = "";
    private String otaECC256URL = "";

	private boolean ignoreMsrDataFromSimulation = false;

	static {
		// check certain conditions for commandPrefix
		boolean isCommandPrefixForProtocol2 = false;
		// Models listed here only set bit 0x01 of commandPrefix. Their packet size is decided
		// separately by the table below.
		if (Build.MODEL.equalsIgnoreCase("mb860")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("droid2")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("LG-P920")) {
			isCommandPrefixForProtocol2 = true;
		}  else if (Build.MODEL.equalsIgnoreCase("DROIDX")) {
			isCommandPrefixForProtocol2 = true;
		}  else if (Build.MODEL.equalsIgnoreCase("MB525")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME722")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT870")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT800")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT882")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME600")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("HTC T528w")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("milestone")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MB855")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID RAZR HD")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT680")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("GT-P3110")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT702")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ST25i")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("Q10")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME525+")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MB612")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT1058")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID Pro")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID X2")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("Motorola Electrify")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT620")) {
			isCommandPrefixForProtocol2 = true;
		}


		// set maxPacketSize
		if (Build.MODEL.equalsIgnoreCase("L39H")) {
			// Only the first matching branch applies. A model listed twice gets its earlier size,
			// so a new entry must not be placed below a broader contains() test that already
			// covers it.
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6902")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6903")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6906")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I8268")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("vivo S3")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("G17")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GHONG W100")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A65")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A366t")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A520")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A500")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("XT390")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("VS930 4G")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-S6102")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SCH-R680")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("MT620")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Huawei-M835")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("VS840 4G")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-LS840")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-P999")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SCH-I200")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SGH-T769")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("HUAWEI T8950")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("YUSUN--W 800")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("ZTE-T U830")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A360")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A690")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A789")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A798T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo S880")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Nexus One")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC One X")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC X920e")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("TOOKY T1982")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("TOOKY T85")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Hyundai H6")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HUAWEI T8951")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R801")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("XT800")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI-One Plus")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 2")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 2S")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-LS970")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-E975")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("ST25i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LT22i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("K-Touch W619")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("U705T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC One X+")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("C771")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("ADR6400L")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("VS920 4G")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-E739")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-MS840")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("7260A")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo P700i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R811")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I9082i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R821T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("2013022")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A750")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("H30-T00")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC S720t")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I9082")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("S36h")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SM-N9009")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SM-N9005")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			maxPacketSize = 4000;
		}


		// set commandPrefix
		if (isCommandPrefixForProtocol2) {
			// The prefix byte combines two independent choices. Bit 0x01 is set only for the model
			// list above. The packet-size tier adds 0x02 for 2000, nothing for 4000, and 0x10 for
			// any other size. For example, a listed model with size 2000 gets 0x02 | 0x01 = 0x03.
			if (maxPacketSize == 2000) {
				commandPrefix = (byte) 0x03;
			} else if (maxPacketSize == 4000) {
				// The match is on the exact values 2000 and 4000, so a new size tier added to the
				// table above falls through to the 0x10/0x11 branch unless it is also handled
				// here.
				commandPrefix = (byte) 0x01;
			} else {
				// This branch is reached with the default 7350 or any other size that is neither
				// 2000 nor 4000.
				commandPrefix = (byte) 0x11;
			}
		} else {
			if (maxPacketSize == 2000) {
				commandPrefix = (byte) 0x02;
			} else if (maxPacketSize == 4000) {
				commandPrefix = (byte) 0x00;
			} else {
				// Every branch assigns a value, so the field's initial 0x00 is always replaced
				// once this class has loaded.
				commandPrefix = (byte) 0x10;
			}
		}

		// Keys are four-digit, zero-padded strings, so a lookup must use "0840", not "840" or an
		// integer. Hashtable.get returns null for an unlisted code and throws on a null key. The
		// value is the number of minor-unit digits: with exponent 2, 1234 minor units is 12.34,
		// and with exponent 0 the same 1234 has no fractional part.
		currencyExponents.put("0108", 0);
		currencyExponents.put("0152", 0);
		currencyExponents.put("0174", 0);
		currencyExponents.put("0218", 0);
		currencyExponents.put("0262", 0);
		currencyExponents.put("0324", 0);
		currencyExponents.put("0352", 0);
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
		currencyExponents.put("0548", 0);
		currencyExponents.put("0600", 0);
		currencyExponents.put("0646", 0);
		currencyExponents.put("0704", 0);
		currencyExponents.put("0800", 0);
		currencyExponents.put("0940", 0);
		currencyExponents.put("0950", 0);
		currencyExponents.put("0952", 0);
		currencyExponents.put("0953", 0);
		currencyExponents.put("0974", 0);
		currencyExponents.put("0990", 0);
		currencyExponents.put("0008", 2);
		currencyExponents.put("0012", 2);
		currencyExponents.put("0032", 2);
		currencyExponents.put("0036", 2);
		currencyExponents.put("0044", 2);
		currencyExponents.put("0050", 2);
		currencyExponents.put("0051", 2);
		currencyExponents.put("0052", 2);
		currencyExponents.put("0060", 2);
		currencyExponents.put("0064", 2);
		currencyExponents.put("0068", 2);
		currencyExponents.put("0072", 2);
		currencyExponents.put("0084", 2);
		currencyExponents.put("0090", 2);
		currencyExponents.put("0096", 2);
		currencyExponents.put("0104", 2);
		currencyExponents.put("0116", 2);
		currencyExponents.put("0124", 2);
		currencyExponents.put("0132", 2);
		currencyExponents.put("0136", 2);
		currencyExponents.put("0144", 2);
		currencyExponents.put("0156", 2);
		currencyExponents.put("0170", 2);
		currencyExponents.put("0188", 2);
		currencyExponents.put("0191", 2);
		currencyExponents.put("0192", 2);
		currencyExponents.put("0203", 2);
		currencyExponents.put("0208", 2);
		currencyExponents.put("0214", 2);
		currencyExponents.put("0222", 2);
		currencyExponents.put("0230", 2);
		currencyExponents.put("0232", 2);
		currencyExponents.put("0238", 2);
		currencyExponents.put("0242", 2);
		currencyExponents.put("0270", 2);
		currencyExponents.put("0292", 2);
		currencyExponents.put("0320", 2);
		currencyExponents.put("0328", 2);
		currencyExponents.put("0332", 2);
		currencyExponents.put("0340", 2);
		currencyExponents.put("0344", 2);
		currencyExponents.put("0348", 2);
		currencyExponents.put("0356", 2);
		currencyExponents.put("0360", 2);
		currencyExponents.put("0364", 2);
		currencyExponents.put("0376", 2);
		currencyExponents.put("0388", 2);
		currencyExponents.put("0398", 2);
		currencyExponents.put("0404", 2);
		currencyExponents.put("0408", 2);
		currencyExponents.put("0417", 2);
		currencyExponents.put("0418", 2);
		currencyExponents.put("0422", 2);
		currencyExponents.put("0426", 2);
		currencyExponents.put("0428", 2);
		currencyExponents.put("0430", 2);
		currencyExponents.put("0440", 2);
		currencyExponents.put("0446", 2);
		currencyExponents.put("0454", 2);
		currencyExponents.put("0458", 2);
		currencyExponents.put("0462", 2);
		currencyExponents.put("0478", 2);
		currencyExponents.put("0480", 2);
		currencyExponents.put("0484", 2);
		currencyExponents.put("0496", 2);
		currencyExponents.put("0498", 2);
		currencyExponents.put("0504", 2);
		currencyExponents.put("0516", 2);
		currencyExponents.put("0524", 2);
		currencyExponents.put("0532", 2);
		currencyExponents.put("0533", 2);
		currencyExponents.put("0554", 2);
		currencyExponents.put("0558", 2);
		currencyExponents.put("0566", 2);
		currencyExponents.put("0578", 2);
		currencyExponents.put("0586", 2);
		currencyExponents.put("0590", 2);
		currencyExponents.put("0598", 2);
		currencyExponents.put("0604", 2);
		currencyExponents.put("0608", 2);
		currencyExponents.put("0634", 2);
		currencyExponents.put("0643", 2);
		currencyExponents.put("0654", 2);
		currencyExponents.put("0678", 2);
		currencyExponents.put("0682", 2);
		currencyExponents.put("0690", 2);
		currencyExponents.put("0694", 2);
		currencyExponents.put("0702", 2);
		currencyExponents.put("0706", 2);
		currencyExponents.put("0710", 2);
		currencyExponents.put("0728", 2);
		currencyExponents.put("0748", 2);
		currencyExponents.put("0752", 2);
		currencyExponents.put("0756", 2);
		currencyExponents.put("0760", 2);
		currencyExponents.put("0764", 2);
		currencyExponents.put("0776", 2);
		currencyExponents.put("0780", 2);
		currencyExponents.put("0784", 2);
		currencyExponents.put("0807", 2);
		currencyExponents.put("0818", 2);
		currencyExponents.put("0826", 2);
		currencyExponents.put("0834", 2);
		currencyExponents.put("0840", 2);
		currencyExponents.put("0858", 2);
		currencyExponents.put("0860", 2);
		currencyExponents.put("0882", 2);
		currencyExponents.put("0886", 2);
		currencyExponents.put("0901", 2);
		currencyExponents.put("0931", 2);
		currencyExponents.put("0932", 2);
		currencyExponents.put("0934", 2);
		currencyExponents.put("0936", 2);
		currencyExponents.put("0937", 2);
		currencyExponents.put("0938", 2);
		currencyExponents.put("0941", 2);
		currencyExponents.put("0943", 2);
		currencyExponents.put("0944", 2);
		currencyExponents.put("0946", 2);
		currencyExponents.put("0947", 2);
		currencyExponents.put("0948", 2);
		currencyExponents.put("0949", 2);
		currencyExponents.put("0951", 2);
		currencyExponents.put("0967", 2);
		currencyExponents.put("0968", 2);
		currencyExponents.put("0969", 2);
		currencyExponents.put("0970", 2);
		currencyExponents.put("0971", 2);
		currencyExponents.put("0972", 2);
		currencyExponents.put("0973", 2);
		currencyExponents.put("0975", 2);
		currencyExponents.put("0976", 2);
		currencyExponents.put("0977", 2);
		currencyExponents.put("0978", 2);
		currencyExponents.put("0979", 2);
		currencyExponents.put("0980", 2);
		currencyExponents.put("0981", 2);
		currencyExponents.put("0984", 2);
		currencyExponents.put("0985", 2);
		currencyExponents.put("0986", 2);
		currencyExponents.put("0997", 2);
		currencyExponents.put("0998", 2);
		currencyExponents.put("0933", 2);
		// This last group uses three minor-unit digits, so 1234 minor units is 1.234.
		currencyExponents.put("0048", 3);
		currencyExponents.put("0368", 3);
		currencyExponents.put("0400", 3);
		currencyExponents.put("0414", 3);
		currencyExponents.put("0434", 3);
		currencyExponents.put("0512", 3);
		currencyExponents.put("0788", 3);
	}

	/**
	 * The constructor is private and writes shared static fields: context, listener, helpers and
	 * connection mode. Constructing it again replaces the state used by every earlier reference.
	 */
	private BBDeviceController(Context context, BBDeviceControllerListener wisePadControllerListener) {
		Logger.debug("[BBDeviceController] [BBDeviceController]");
		appContext = context;
		listener = wisePadControllerListener;
		Logger.init();
		// The registry points at this instance before any helper is given `this`.
		ControllerRegistry.controller = this;
		// States are reset before the command session and the Bluetooth and audio helpers are
		// created.
		initStates();
		commandQueue = new CommandSession(this);
		bluetoothManager = new BluetoothManager(context, this);
		audioListener = new ControllerListenerBridge(this);
		audioController = AudioController.getInstance(context, audioListener);
		audioCallback = new AudioCallback(this);
		audioController2 = new AudioControllerLite(context, audioCallback);
		// The controller starts with no transport selected. This is assigned only after every
		// helper exists.
		connectionMode = ConnectionModeInternal.NONE;
		// OTA support depends on whether the OTA controller class is bundled
		isOtaEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
	}

	/**
	 * Class.forName with one argument also loads and initializes the named class, running its
	 * static initializers. Only ClassNotFoundException is caught, so a linkage or initializer
	 * error in a present class propagates out of the constructor.
	 */
	private static boolean isClassAvailable(String className) {
		boolean available = false;
		try {
			Class.forName(className);
			available = true;
		} catch (ClassNotFoundException e) {}
		return available;
	}
}

/*
 * Drives a serial-port printer through one shared instance. init powers the module through
 * DeviceAPI, opens the device node, and wraps the returned descriptor in an input and an output
 * stream; free undoes all of this. print and sendCMD write raw bytes to the output stream. print
 * checks for paper before and after writing by running CheckPrinterThread, which writes a status
 * query and reads one reply byte over the same two streams into the shared lowPaper flag. The
 * streams exist only after a successful init, so init must run before any print, command or paper
 * check.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.exception.PrinterLowPager;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <strong>RFIDEasy</strong>
 * <p>
 * 打印机接口
 */
public class Printer extends DeviceBase {

	private static final String logTag = Printer.class.getSimpleName();

	/**
	 * Created lazily by getInstance and never cleared, so every caller shares one set of streams.
	 */
	private static Printer instance = null;

	protected DeviceConfig config = DeviceConfig.getInstance();

	private FileOutputStream outputStream;
	private FileInputStream inputStream;
	/**
	 * Holds the last result read by CheckPrinterThread. isLowPager returns it unchanged when
	 * either stream is null, so it stays false until a check has run.
	 */
	private boolean lowPaper = false;

	protected Printer() throws ConfigurationException {

	}

	/**
	 * 获取实例对象
	 * 
	 * @return Printer实例对象
	 * @throws com.rscja.deviceapi.exception.ConfigurationException
	 */
	public static synchronized Printer getInstance()
			throws ConfigurationException {
		// The method is already synchronized, so the inner lock and second null check repeat the
		// same guard; the first caller creates the instance.
		if (instance == null) {
			synchronized (Printer.class) {
				if (instance == null) {
					instance = new Printer();
				}
			}
		}
		return instance;
	}

	@Override
	public synchronized boolean init() throws SecurityException, IOException {
		boolean result = false;
		// A nonzero code from the module init skips opening the port, leaves the streams untouched
		// and returns false.
		int err = DeviceAPI.getInstance().UHFInit(config.getPort());
		if (err == 0) {
			// 打开串口，并赋值给DeviceAPI中的mFd对象
			File device = new File(DeviceConfig.getDevicePath());
			int openMode = config.getOpenMode();
			// If the node is not both readable and writable, a su shell runs chmod 666 on it. A
			// nonzero exit, permissions that are still missing, or any error during this step
			// becomes a SecurityException.
			if (device.canRead() == false || device.canWrite() == false) {
				try {
					Process su = Runtime.getRuntime().exec("/system/bin/su");
					String cmd = "chmod 666 " + device.getAbsolutePath()
							+ "\nexit\n";
					su.getOutputStream().write(cmd.getBytes());
					if ((su.waitFor() != 0) || !device.canRead()
							|| !device.canWrite()) {
						throw new SecurityException();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new SecurityException();
				}
			}
			// The descriptor is stored on the shared DeviceAPI, and free later closes it through
			// spClose.
			DeviceAPI.getInstance().mFd = DeviceAPI.getInstance().spOpen(
					device.getAbsolutePath(), openMode, 0);
			if (DeviceAPI.getInstance().mFd == null) {
				Log.e(logTag, "native open returns null");
				throw new IOException();
			}
			inputStream = new FileInputStream(DeviceAPI.getInstance().mFd);
			outputStream = new FileOutputStream(DeviceAPI.getInstance().mFd);
			result = true;

			try {
				// Waits 300 ms after opening the port before recording the power state; an
				// interrupt is only logged and does not stop init.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setPowerOn(true);
		} else {
			Log.e(logTag, "init() err:" + err);
		}
		return result;
	}

	@Override
	public synchronized boolean free() {
		boolean result = false;
		// The module is freed first, yet the streams and the descriptor are closed whatever code
		// it returns; only the power flag and the return value depend on err being 0.
		int err = DeviceAPI.getInstance().UHFFree(config.getPort());
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 关闭释放mFd对象
		if (DeviceAPI.getInstance().mFd != null) {
			DeviceAPI.getInstance().spClose();
		}
		if (err == 0) {
			setPowerOn(false);
			result = true;
		} else {
			Log.e(logTag, "free() err:" + err);
		}
		return result;
	}

	/**
	 * 打印字符串
	 * 
	 * @param s
	 *            要打印的内容
	 * @param charsetName
	 *            打印的内容的编码格式
	 * @throws PrinterLowPager 当打印机没纸时抛出
	 */
	public synchronized void print(String s, String charsetName) throws PrinterLowPager {
		if (outputStream == null) {
			Log.e(logTag, "print() mFileOutputStream is null");
		} else if (StringUtility.isEmpty(s)) {
			Log.e(logTag, "print() content is null");
		} else {
			if (StringUtility.isEmpty(charsetName)) {
				// A null or empty charset falls back to GBK. An unknown charset name is logged and
				// nothing is printed.
				charsetName = "gbk";
			}
			try {
				print(s.getBytes(charsetName));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打印字符串
	 * 
	 * @param s
	 *            要打印的内容
	 * 
	 * @throws PrinterLowPager 打印机缺纸时抛出
	 */
	public synchronized void print(String s) throws PrinterLowPager{
		print(s, null);
	}

	/**
	 * 打印二进制流
	 * 
	 * @param buffer
	 *            要打印的内容
	 * @throws PrinterLowPager 打印机缺纸时抛出
	 */
	public synchronized void print(byte[] buffer) throws PrinterLowPager {
		if (buffer == null || buffer.length <= 0) {
			Log.e(logTag, "print() buffer == null || buffer.length <= 0");
		} else {
			try {
				Log.i(logTag, "isLowPager 111 mLowPager="+lowPaper);
				// A low-paper result before the write throws without sending anything; a low-paper
				// result after the write throws with the bytes already sent.
				if(isLowPager()){
					throw new PrinterLowPager();
				}
				Log.i(logTag, "isLowPager 222 mLowPager="+lowPaper);
				outputStream.write(buffer);
				Log.i(logTag, "isLowPager 333 mLowPager="+lowPaper);
				if(isLowPager()){
					throw new PrinterLowPager();
				}
				if(isLowPager()){
					throw new PrinterLowPager();
				}
				Log.i(logTag, "isLowPager 444 mLowPager="+lowPaper);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param buffer
	 *            要发送的命令
	 */
	public synchronized void sendCMD(byte[] buffer) {
		if (buffer == null || buffer.length <= 0) {
			Log.e(logTag, "print() buffer == null || buffer.length <= 0");
		} else {
			try {
				// Unlike print, no paper check is made here, so commands are sent whatever the
				// paper state.
				outputStream.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * 判断打印机是否缺纸
	 * 
	 * @return true表示缺纸
	 */
	public synchronized boolean isLowPager() {

		// While both streams exist, each call asks the printer once and waits for its answer.
		if ((inputStream == null || outputStream == null) == false) {
			Thread check = new CheckPrinterThread();
			check.start();
			try {
				check.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return this.lowPaper;
	}

	/**
	 * Runs the status exchange on its own thread, but isLowPager joins it, so the caller still
	 * blocks until the read returns.
	 */
	private final class CheckPrinterThread extends Thread {
		private Printer printer;

		private CheckPrinterThread() {
			this.printer = Printer.this;
		}

		@Override
		public final void run() {
			super.run();
			byte[] data = new byte[1];
			int lowPaperBit = 0;
			data[0] = 0;
			// Asks once; the answer sets the flag.
			while (true) {
				Log.i(logTag, "CheckPrinterThread run() mLowPager="
						+ printer.lowPaper + " ThreadId="
						+ Thread.currentThread().getId());
				try {
					// 查询打印机状态，返回字节的第2位为1表示缺纸
					printer.outputStream.write(StringUtility
							.hexString2Bytes("1B760"));
					printer.inputStream.read(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Bit 2 of the reply marks low paper. A reply of 0x04 gives (4 >> 2) & 1 = 1 and
				// sets the flag; 0x12 gives 4 & 1 = 0 and clears it. If the read throws, data[0]
				// stays 0 and the flag is cleared.
				lowPaperBit = (data[0] >> 2) & 1;
				if (lowPaperBit == 1) {
					printer.lowPaper = true;
					Log.i(logTag, "CheckPrinterThread run() change mLowPager="
							+ printer.lowPaper + " ThreadId="
							+ Thread.currentThread().getId());
					break;
				} else {
					printer.lowPaper = false;
					Log.i(logTag, "CheckPrinterThread run() change mLowPager="
							+ printer.lowPaper + " ThreadId="
							+ Thread.currentThread().getId());
					break;
				}
			}
		}
	}
}

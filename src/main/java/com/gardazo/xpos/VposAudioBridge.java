/*
 * Carries POS messages over audio at 44.1 kHz mono 16-bit PCM, with a kernel object doing the
 * coding. openConnection loads decode settings and starts two workers: one plays audio data pulled
 * from the kernel, the other records the microphone and hands the samples to the kernel to decode.
 * write configures the kernel once per open, sends a message, and polls the kernel status until it
 * reports the packet sent. Only after that does read poll the kernel for a reply frame. close
 * raises the aborted and need-quit flags so that pending loops end, then joins both workers.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * @className VposAudioBridge
 * 
 *            音频通讯层
 * 
 */
public class VposAudioBridge extends PosTransport {
	/**
	 * One shared bridge: getInstance creates it on first use, and resetInstance clears it so that
	 * the next getInstance builds a fresh one with needConfig set again.
	 */
	private static VposAudioBridge instance = null;


	private A01Kernel kernel = null;

	// Audio Params
	private final int frequency = 44100;
	private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private int minPlayBufSize;
	private int recBufSize;
	/**
	 * Multiplier on the AudioTrack minimum buffer size. It is 2 until loadConfig replaces it from
	 * the decode config, which openConnection does before startPlayer.
	 */
	private int playBufSize = 2;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;

	private boolean running = false;
	private Thread playThread = null;
	private Thread recordThread = null;
	/**
	 * Volatile because stopRecorder and stopPlayer set these on the calling thread while the
	 * workers read them in their loops.
	 */
	private volatile boolean recordStopped = false;
	private volatile boolean playStopped = false;
	/**
	 * read returns an empty array unless the last write saw the kernel reach the sent state; write
	 * clears this before sending, even after a successful configure.
	 */
	private boolean responseReady = false;
	/**
	 * True from construction and on each fresh open, so the first write after opening configures
	 * the kernel; write clears it once that succeeds.
	 */
	private boolean needConfig = false;
	/**
	 * Set by close or by a failing worker to end the polling loops in configure and write, and
	 * both of those clear it on entry.
	 */
	private boolean aborted = false;

	private BassBoost bassBoost = null;
	private byte paras[] = new byte[0];

	private static final boolean DEBUG_ENABLED = true;

	private VposAudioBridge() {

		kernel = A01Kernel.getInstance();

		needConfig = true;
	}

	public static VposAudioBridge getInstance() {
		if (instance == null) {
			instance = new VposAudioBridge();
		}
		return instance;
	}
	
	protected void resetInstance() {
		instance = null;
	}

	/**
	 * Each unboxing cast throws if its key is missing, and openConnection calls this outside its
	 * try, so such an exception reaches the caller. The two thresholds go straight to the kernel,
	 * while paras is kept for configure.
	 */
	private void loadConfig() {
		Hashtable<String, Object> map = DeviceInfo.getDecodeConfig();
		 playBufSize = ((Integer) map.get("PLAY_BUF_SIZE_COO"));
		int id = ((Integer) map.get("audio_decode_config_index"));
		int positive = ((Integer) map.get("positive"));
		int negative = ((Integer) map.get("negatvie"));
		audioControl = (Boolean) map.get("audioControl");
		paras = (byte[]) map.get("paras");

		String strlog = "PLAY_BUF_SIZE_COO=" + playBufSize + ", positive="
				+ positive + ", negatvie=" + negative + ", audioControl="
				+ audioControl;
		PosLog.logTagError(strlog);
		PosLog.logTagError("paras[" + id + "]: " + PosUtils.bytesToHex(paras));
		kernel.java_set_jump_threshold_positive(positive, negative);
	}

	@Override
	public boolean openConnection() {
		boolean ret = true;
		loadConfig();
		// A second open while running only reloads the config and returns true.
		if (!running) {

			// The kernel is reset before the workers start, and running, responseReady and
			// needConfig are reset with it.
			kernel.java_mobile_init();

			running = true;
			responseReady = false;
			needConfig = true;

			PosLog.logDebug("VposAudio: open");
			try {
				startPlayer(frequency, channelConfig, audioEncoding, 0.9f);
				startRecorder(frequency, channelConfig, audioEncoding);
			} catch (Exception e) {
				ret = false;
				PosLog.logDebug("VposAudio: open Exception");
				e.printStackTrace();
				// A half-started bridge stops again, so the next open sets it up anew.
				close();
			}
		}

		return ret;
	}

	@Override
	protected void connect(String address) {
		
	}
	
	@Override
	protected String getDeviceInfo() {
		return null;
	}
	
	@Override
	protected boolean isConnected() {
		return running;
	}

	@Override
	protected void destroy() {

	}
	
	/**
	 * The aborted flag ends configure and write, and need-quit ends read; then each worker is
	 * stopped and joined, recorder first.
	 */
	@Override
	public void close() {
		PosLog.logDebug("VposAudio: close");
		aborted = true;
		setNeedQuit(true);
		stopRecorder();
		stopPlayer();
		running = false;
		setWriteMode(false);
	}

	/**
	 * Returns one frame starting with 'M' once enough bytes have arrived. It returns an empty
	 * array on quit, overflow, a bad length or an exception.
	 */
	@Override
	public byte[] read() {

		if (!responseReady) {
			PosLog.logDebug("VposAudio: write error");
			return new byte[0];
		}

		try {
			byte received[] = new byte[2048];

			int len = 0;
			int backLen = 0;
			int idle = 0;

			byte[] header = new byte[3];

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			PosLog.logDebug("VposAudio: read >>>>" + getNeedQuit());
			kernel.java_mobile_init_receive();

			while (true) {
				if (getNeedQuit()) {
					PosLog.logDebug("VposAudio: read is need Quit");
					return new byte[0];
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Appends each chunk the kernel hands back; more than 2048 bytes in total ends the
				// read with an empty array.
				byte[] buf = kernel.java_mobile_get_string();
				if (buf != null && buf.length > 0) {
					idle = 0;
					if (buf.length > received.length - backLen) {
						PosLog.logDebug("VposAudio: read data exceeds buffer");
						return new byte[0];
					}
					System.arraycopy(buf, 0, received, backLen, buf.length);
					backLen += buf.length;
				} else {
					if (idle >= 0) {
						idle = 0;
						kernel.java_mobile_conntinue_receive();
					} else {
						idle++;
					}

				}
				if (backLen > 3) {
					if (received[0] == 'M') {
						PosLog.logDebug("backlen = " + backLen);
						System.arraycopy(received, 0, header, 0, 3);
						// The frame length is byte 2 read unsigned plus 256 times byte 1, plus 4
						// for the header and the trailing byte; for example, header 'M', 0x01,
						// 0x02 gives 2 + 256 + 4 = 262 bytes.
						len = (header[2] < 0 ? header[2] + 256 : header[2]);
						len = len + 256 * header[1];
						PosLog.logDebug("len = " + len);
						len += 3 + 1; // 3是协议头的长度，再加1个尾字节
						// Byte 1 is signed, so a value at or above 0x80 yields a length below 4;
						// that case is caught here, as is any length over 2048.
						if (len < 3 + 1 || len > received.length) {
							PosLog.logDebug("VposAudio: read invalid length");
							return new byte[0];
						}
					}
				}

				// len stays 0 until a frame header has been seen, so nothing is returned before
				// then.
				if (len != 0 && backLen >= len) {
					byte[] rbuf = new byte[len];
					System.arraycopy(received, 0, rbuf, 0, len);
					return rbuf;
				}
			}
		} catch (Exception e) {
			PosLog.logDebug("VposAudio: read Exception");
		}

		return new byte[0];
	}

	/**
	 * Sends the stored paras to the kernel and polls its status every 100 ms; when it reports
	 * state 4, this sets responseReady and returns true.
	 */
	private boolean configure() {
		if (DEBUG_ENABLED)
			PosLog.logDebug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
		responseReady = false;
		aborted = false;

		try {
			kernel.java_mobile_init();
			kernel.java_mobile_para_cfg(paras);

			// Each window is 11 polls without state 4. After the first two windows the paras are
			// resent; after the third, the next pass returns false, after about 3.3 s of polling.
			int count = 3;
			int idle = 0;
			int state;

			while (true) {
				if (count == 0) {
					return false;
				}
				if (aborted) {
					return false;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				kernel.java_mobile_get_string();

				state = kernel.java_mobile_pull_status();
				if (state == 4) { // 4: 配置数据包状态
					if (DEBUG_ENABLED)
						PosLog.logDebug("VposAudio: config state = " + state);
					responseReady = true;
					return true;
				}

				if (idle++ == 10) {
					idle = 0;
					if (DEBUG_ENABLED)
						PosLog.logDebug("VposAudio: config error time out");
					if (--count != 0) {
						if (DEBUG_ENABLED)
							PosLog.logDebug("VposAudio: config java_mobile_continue_send_data ");
						kernel.java_mobile_para_cfg(paras);
					}
				}
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Configures first if needConfig is set, then sends msgArr and polls until the kernel reports
	 * state 3. At that point write mode is switched on; on timeout, abort or exception
	 * responseReady ends false.
	 */
	@Override
	public void write(byte[] msgArr) {
		PosLog.logTagError("Write: "+PosUtils.bytesToHex(msgArr));
		// Write mode stays off while sending and is turned on only after a confirmed send.
		setWriteMode(false);

		if (DEBUG_ENABLED)
			PosLog.logDebug("VposAudio: write>>>>>>>>>>>>>>>>");

		try {
			if (needConfig) {
				boolean configured = configure();
				if (!configured) {
					responseReady = false;
					return;
				} else {
					needConfig = false;
				}
			}

			responseReady = false;
			aborted = false;

			kernel.java_mobile_init();
			kernel.java_mobile_send_data(msgArr);

			// Six windows of 11 polls. After each of the first five the kernel is told to continue
			// sending; after the sixth the loop breaks, about 6.6 s in all.
			int count = 6;
			int idle = 0;

			while (true) {
				if (count == 0) {
					break;
				}
				if (aborted)
					return;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				kernel.java_mobile_get_string();

				int state = kernel.java_mobile_pull_status();
				if (state == 3) { // 3: 发送数据包状态
					if (DEBUG_ENABLED)
						PosLog.logTagError("VposAudio: write state = " + state);
					responseReady = true;
					setWriteMode(true);
					return;
				}

				if (idle++ == 10) {
					idle = 0;
					if (DEBUG_ENABLED)
						PosLog.logTagError("VposAudio: write error time out");
					if (--count != 0) {
						if (DEBUG_ENABLED)
							PosLog.logTagError("VposAudio: write java_mobile_continue_send_data ");
						kernel.java_mobile_continue_send_data();
					}
				}

			}

		} catch (Exception e) {
			PosLog.logDebug("VposAudio: write Exception");
		}

		responseReady = false;
	}

	/**
	 * 启动音频播放
	 */
	private void startPlayer(int frequency, int channelConfiguration,
			int audioEncoding, float playerVolumeSize) {

		// The play buffer is playBufSize times the platform minimum for these audio parameters.
		minPlayBufSize = AudioTrack.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfiguration, audioEncoding, minPlayBufSize
						* playBufSize, AudioTrack.MODE_STREAM);

		// audioControl comes from loadConfig; when it is true, a BassBoost at strength 0 is
		// attached to this track's session.
		if (audioControl) {
			PosLog.logDebug("----------------audio control is working now!----------------");
			bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());

			bassBoost.setStrength((short) (0));
			bassBoost.setEnabled(true);
		}

		playThread = new Thread(new PlayAudioTask(audioTrack));
		// Cleared here, not by the worker, so a stop that comes before the worker runs holds.
		playStopped = false;
		playThread.start();
	}

	/**
	 * Sets the flag, interrupts any sleep in the worker and joins it, so the worker has ended
	 * before the track reference is dropped.
	 */
	private void stopPlayer() {
		playStopped = true;
		if (playThread != null) {
			try {
				playThread.interrupt();
				playThread.join();
				playThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bassBoost != null) {
			bassBoost.release();
		}
		audioTrack = null;
	}

	/**
	 * 启动录音
	 */
	private void startRecorder(int frequency, int channelConfiguration,
			int audioEncoding) {

		this.recBufSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		PosLog.logDebug("startRecorder recBufSize="+Integer.toString(recBufSize));
		// The record buffer is at least 4096 bytes, and the worker reads chunks ten times this
		// size; for example, 4096 gives 40960 bytes per read.
		if (this.recBufSize < 4096)
			this.recBufSize = 4096;

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				frequency, channelConfiguration, audioEncoding, recBufSize);

		recordThread = new Thread(new RecordAudioTask(audioRecord,
				recBufSize * 10));
		recordStopped = false;
		recordThread.start();
	}

	/**
	 * 停止录音
	 */
	private void stopRecorder() {
		recordStopped = true;
		if (recordThread != null) {
			try {
				recordThread.interrupt();
				recordThread.join();
				recordThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		audioRecord = null;
	}
	
	/**
	 * For each non-empty chunk of audio data from the kernel, it starts the track, writes the
	 * chunk in stream mode, pauses 100 ms and stops. On any exception it marks the bridge closed
	 * and sets need-quit so that waiting read and write loops end.
	 */
	private class PlayAudioTask implements Runnable {
		private AudioTrack track;

		protected PlayAudioTask(AudioTrack audioTrack) {
			track = audioTrack;
		}

		@Override
		public void run() {
			try {

				while (!playStopped) {
					byte[] b = kernel.java_mobile_pull_audio_data();
					if (b != null && b.length > 0) {
						
						PosLog.logTagError("play audio len = "+b.length);
						track.play();
						int written = track.write(b, 0, b.length);
						if (written != b.length) {
							PosLog.logTagError("[VposAudio] audio play error: "
									+ written);
						}
						Thread.sleep(100);
						track.stop();
					}
				}
				track.release();
				if (DEBUG_ENABLED)
					PosLog.logDebug("VposAudio: PlayAudioThread worker stopped");

			} catch (Exception e) {
				e.printStackTrace();
				PosLog.logDebug("VposAudio: PlayAudioThread Exception");
				aborted = true;
				setNeedQuit(true);
				running = false;
				setWriteMode(false);
			}
			track = null;
		}
	}
	

	/**
	 * Hands microphone audio to the kernel for decoding until recordStopped is set, then stops and
	 * releases the recorder. It handles failure the same way as the play worker.
	 */
	private class RecordAudioTask implements Runnable {
		private AudioRecord recorder;
		private int bufferSize;

		protected RecordAudioTask(AudioRecord audioRecord, int recBufSize) {

			recorder = audioRecord;
			bufferSize = recBufSize;

			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}

		@Override
		public void run() {

			try {
				recorder.startRecording();

				while (!recordStopped) {

					byte[] buffer = new byte[bufferSize];
					int bufferReadResult = recorder.read(buffer, 0, bufferSize);

					if (bufferReadResult > 0) {

						// Only the bytes actually read are passed on, copied into an array of
						// exactly that length.
						byte[] tmpBuf = new byte[bufferReadResult];
						System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
						kernel.java_mobile_decode_audio(tmpBuf);
					}
				}

				recorder.stop();
				recorder.release();
				if (DEBUG_ENABLED)
					PosLog.logDebug("VposAudio: RecorderThread worker stopped");
			} catch (Exception e) {
				e.printStackTrace();
				PosLog.logDebug("VposAudio: RecorderThread Exception");
				aborted = true;
				setNeedQuit(true);
				running = false;
				setWriteMode(false);
			}
			recorder = null;
		}

	}

	/**
	 * Appends buf to the named file under /sdcard/, creating the directory and the file if absent;
	 * it does nothing when external storage is not mounted.
	 */
	private void saveToSdcard(byte[] buf, String fileName) {

		String sd = "mounted";
		String curState = Environment.getExternalStorageState();
		if (!curState.equals(sd)) {
			Log.i("voicemodem",
					"SD card is not avaiable/writeable right now.");
			return;
		}

		String pathName = "/sdcard/";
		Date curTime = new Date(); // get current time
		SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = simpDate.format(curTime);

		File path = new File(pathName);
		File file = new File(pathName + fileName);

		try {
			if (!path.exists()) {
				Log.i("voicemodem", "Create the path:" + pathName);
				path.mkdir();
			}
			if (!file.exists()) {
				Log.i("voicemodem", "Create the file:" + fileName);
				file.createNewFile();
			}

			FileOutputStream stream = new FileOutputStream(file, true); // 追加写入

			stream.write(buf);
			stream.close();
		} catch (Exception e) {
			Log.e("voicemodem", "Error on writeFilToSD.");
			e.printStackTrace();
		}
	}

	/**
	 * Does the same as saveToSdcard, but under the external storage directory and always into one
	 * fixed file name.
	 */
	private void saveFskFile(byte[] buf) {

		String sd = "mounted";
		String curState = Environment.getExternalStorageState();
		if (!curState.equals(sd)) {
			Log.i("voicemodem",
					"SD card is not avaiable/writeable right now.");
			return;
		}

		String pathName = Environment.getExternalStorageDirectory() + "/";
		Date curTime = new Date(); // get current time
		SimpleDateFormat simpDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = simpDate.format(curTime);
		String fileName = "VoiceModem_fskencoded_";

		File path = new File(pathName);
		File file = new File(pathName + fileName);

		try {
			if (!path.exists()) {
				Log.i("voicemodem", "Create the path:" + pathName);
				path.mkdir();
			}
			if (!file.exists()) {
				Log.i("voicemodem", "Create the file:" + fileName);
				file.createNewFile();
			}

			FileOutputStream stream = new FileOutputStream(file, true); // 追加写入

			stream.write(buf);
			stream.close();
		} catch (Exception e) {
			Log.e("voicemodem", "Error on writeFilToSD.");
			e.printStackTrace();
		}
	}
}

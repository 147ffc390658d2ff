/*
 * Stand-in for the audio-jack barcode reader engine (com.bbpos.bbdevice001.AudioControllerLite), a
 * vendor library whose protocol no file shows. The barcode reader reads the label it is pointed at:
 * a PNG named by the system property barcode.imager.frame, as for the imager stand-in (the test
 * source BarcodeLabel.show prints one), decoded with zxing.
 */
package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.AudioCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class AudioControllerLite {

	private final Context context;
	private final AudioCallback callback;
	private boolean started;

	public AudioControllerLite(Context context, AudioCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start() {
		if (!started) {
			started = true;
			callback.onBarcodeReaderConnected();
		}
	}

	public void stop() {
		if (started) {
			started = false;
			callback.onBarcodeReaderDisconnected();
		}
	}

	/** Reads the label in view; false when the reader is stopped, or sees no label or no barcode. */
	public boolean getBarcode() {
		try {
			BufferedImage label = started ? ImageIO.read(new File(System.getProperty("barcode.imager.frame", ""))) : null;
			if (label == null) {
				return false;
			}
			int width = label.getWidth(), height = label.getHeight();
			RGBLuminanceSource source = new RGBLuminanceSource(width, height, label.getRGB(0, 0, width, height, null, 0, width));
			callback.onReturnBarcode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
			return true;
		} catch (IOException | NotFoundException e) {
			return false;
		}
	}
}

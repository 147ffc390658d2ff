/*
 * Stand-in for the audio-jack barcode reader engine (com.bbpos.bbdevice001.AudioControllerLite), a
 * vendor library whose protocol no file shows. It has the members the controller calls and keeps
 * the callback it is given; no barcode reader answers through it yet.
 */
package com.bbpos.bbdevice001;

import android.content.Context;

import com.bbpos.bbdevice.AudioCallback;

public class AudioControllerLite {

	private final Context context;
	private final AudioCallback callback;

	public AudioControllerLite(Context context, AudioCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start() {}
	public void stop() {}
	public boolean getBarcode() { return false; }
}

/*
 * KeyAlgorithms only measures signal levels and the spacing of edges. AudioFrameDecoder holds the
 * IDLE, PREAMBLE and DATA state, the bit-time thresholds and the assembled bytes. Both sides move
 * that state: this class starts and drops frames, and the decoder collects the data bits.
 */
package com.bbpos.cswiper;

/**
 * The uplink demodulator. The reader answers in F2F code: every bit cell starts with a change of
 * level, and a one has a second change in its middle. Each recorded sample goes to processSample,
 * which turns the intervals between changes into bits for AudioFrameDecoder. A frame is a run of
 * zero bits, a one (the start bit), then its bytes most significant bit first; a SILENCE frame
 * ends after more than six bit times without a change.
 */
final class KeyAlgorithms {

	enum FrameKind {
		SILENCE, LENGTH
	}

	/**
	 * NORMAL follows the level of the signal. DiffNew2K follows its change from one sample to the
	 * next, for an input whose level is offset or wanders, where only the steep edges of the
	 * reader's square wave stand out.
	 */
	enum EncodingScheme {
		NORMAL, DiffNew2K
	}

	/* Zero bits needed before a one counts as the start bit */
	private static final int PREAMBLE_ZEROS = 8;

	private final AudioFrameDecoder decoder;
	private final EncodingScheme scheme;
	/* Swings within +-limit of zero are not changes */
	private final int limit;
	private int level = 0; /* 1 or -1 once the signal left the dead band */
	private short lastSample = 0;
	private int samplesSinceEdge = 0;
	private boolean halfBitSeen = false;
	private int zeroBits = 0;

	KeyAlgorithms(FrameKind frameKind, int baudRate, int sampleRate, EncodingScheme scheme,
			PreamblePattern[] preamble, int limit) {
		this.decoder = new AudioFrameDecoder(frameKind, baudRate, sampleRate, preamble);
		this.scheme = scheme;
		this.limit = limit;
	}

	/* Returns true when a frame is complete; getFrame() then hands it out */
	final boolean processSample(short sample) {
		// With DiffNew2K the step between samples is tested: 1000 then 1300 gives 300, which is an
		// edge when limit is 200 even though both samples are positive.
		int value = scheme == EncodingScheme.DiffNew2K ? sample - lastSample : sample;
		lastSample = sample;
		samplesSinceEdge++;

		// Inside the dead band the old level stays, so noise makes no edge; level starts at 0, so
		// the first swing past limit always counts as an edge.
		int newLevel = value > limit ? 1 : (value < -limit ? -1 : level);
		if (newLevel != level) {
			level = newLevel;
			processEdge();
		} else if (samplesSinceEdge > decoder.getSixBitThreshold()
				&& decoder.getState() != AudioFrameDecoder.State.IDLE) {
			// More than six bit times without an edge ends any frame in progress.
			decoder.setState(AudioFrameDecoder.State.IDLE);
		}
		return decoder.isFrameReady();
	}

	private void processEdge() {
		double interval = samplesSinceEdge;
		samplesSinceEdge = 0;

		// The first edge after silence only starts the timing; its interval measured silence, not
		// a bit.
		if (decoder.getState() == AudioFrameDecoder.State.IDLE) {
			decoder.setState(AudioFrameDecoder.State.PREAMBLE);
			halfBitSeen = false;
			zeroBits = 0;
		} else if (interval < decoder.getQuarterBitThreshold()
				|| interval > decoder.getOneAndQuarterBitThreshold()) {
			// Neither a half nor a whole bit cell fits this interval, so the bit stream has lost
			// step.
			frameError();
		} else if (interval >= decoder.getThreeQuarterBitThreshold()) {
			// A whole cell is a zero, unless a lone half cell came just before it, since a one's
			// two halves must come back to back.
			if (halfBitSeen) {
				frameError();
			} else {
				processBit(0);
			}
		} else if (halfBitSeen) {
			halfBitSeen = false;
			processBit(1);
		} else {
			// First half of a possible one; the next edge decides the bit.
			halfBitSeen = true;
		}
	}

	private void processBit(int bit) {
		if (decoder.getState() == AudioFrameDecoder.State.DATA) {
			decoder.processBit((byte) bit);
		} else if (bit == 0) {
			zeroBits++;
		} else if (zeroBits >= PREAMBLE_ZEROS) {
			decoder.setState(AudioFrameDecoder.State.DATA);
		} else {
			// An early one resets the count, so the preamble zeros must be consecutive.
			zeroBits = 0;
		}
	}

	/* A change out of step ends the frame; its checksum then shows whether it is whole */
	private void frameError() {
		halfBitSeen = false;
		zeroBits = 0;
		// In PREAMBLE the state stays and only the zero count starts over.
		if (decoder.getState() == AudioFrameDecoder.State.DATA) {
			decoder.setState(AudioFrameDecoder.State.IDLE);
		}
	}

	final byte[] getFrame() {
		return decoder.takeFrame();
	}

	final AudioFrameDecoder.State getFrameType() {
		return decoder.getState();
	}

	/* True once the first byte of the frame is complete */
	final boolean isFrameReady() {
		return decoder.isByteValid();
	}

	final byte getCurrentByte() {
		return decoder.getCurrentByte();
	}
}

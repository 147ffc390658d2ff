package com.bbpos.cswiper;

/**
 * Collects demodulated bits into byte frames. Completed frames are handed out
 * through a pair of alternating buffers.
 */

final class AudioFrameDecoder {

	/**
	 * IDLE and PREAMBLE reset the write position on entry. DATA clears currentByte.
	 */
	enum State {
		IDLE, PREAMBLE, DATA
	}

	/**
	 * Each threshold is a fixed fraction of samplesPerBit. With 16000 Hz and 2000 baud,
	 * samplesPerBit is 8, the quarter threshold 2 and the six-bit threshold 48.
	 */
	private double samplesPerBit, quarterBitThreshold, fourTenthsBit, sixTenthsBit,
			threeQuarterBitThreshold, oneAndQuarterBitThreshold,
			oneAndThreeQuarterBitThreshold, twoAndQuarterBitThreshold,
			sixBitThreshold;
	private State state = State.IDLE; /* Master FSM state */
	private KeyAlgorithms.FrameKind frameType; /* Current frame type */
	private boolean frameReady = false; /* A completed frame waits in pickupBuffer */
	private int sampleRate, baudRate;
	/**
	 * One buffer is written while the other holds the frame handed out through pickupBuffer.
	 */
	private byte[] bufferA = new byte[2048], bufferB = new byte[2048],
			buffer = bufferA, pickupBuffer = null;
	private int buffer_i = 0, frameLength = 0, buffer_p = 0,
			patternLength = 0; /* Buffer offsets */
	/**
	 * 0x80 as a signed byte; bits are written most significant first.
	 */
	private byte mask = (byte) -128; /* Bit of the current byte being written */
	private byte currentByte;
	private boolean byteValid;
	private PreamblePattern[] preamble;

	public AudioFrameDecoder(KeyAlgorithms.FrameKind frameKind, int baudAndSymbolRate,
			int sampleHz, PreamblePattern[] preamble) {

		this.preamble = preamble;
		frameType = frameKind;

		// The rate stays 44100 unless sampleHz is exactly 16000. A baudRate of 0 gives an infinite
		// samplesPerBit rather than an exception.
		sampleRate = 44100;
		baudRate = baudAndSymbolRate;
		samplesPerBit = (double) sampleRate / baudRate;
		computeThresholds();

		if (sampleHz == 16000) {
			sampleRate = sampleHz;
			samplesPerBit = (double) sampleRate / baudRate;
			computeThresholds();
		}

		/* Reset all other state variables */
		reset();
	}

	// PROPERTIES
	final State getState() {
		return state;
	} /* FSM state */

	final KeyAlgorithms.FrameKind getFrameType() {
		return frameType;
	}

	final double getSamplesPerBit() {
		return samplesPerBit;
	}

	final boolean isFrameReady() {
		return frameReady;
	}

	final int getBaudRate() {
		return baudRate;
	}

	final byte getCurrentByte() {
		return currentByte;
	}

	final boolean isByteValid() {
		return byteValid;
	}

	final double getQuarterBitThreshold() {
		return quarterBitThreshold;
	}

	final double getFourTenthsBitThreshold() {
		return fourTenthsBit;
	}

	final double getSixTenthsBitThreshold() {
		return sixTenthsBit;
	}

	final double getThreeQuarterBitThreshold() {
		return threeQuarterBitThreshold;
	}

	final double getOneAndQuarterBitThreshold() {
		return oneAndQuarterBitThreshold;
	}

	final double getOneAndThreeQuarterBitThreshold() {
		return oneAndThreeQuarterBitThreshold;
	}

	final double getTwoAndQuarterBitThreshold() {
		return twoAndQuarterBitThreshold;
	}

	final double getSixBitThreshold() {
		return sixBitThreshold;
	}

	/* Resets all internal state buffers and clears all integers */
	final void reset() {

		state = State.IDLE;
		// New arrays, so no bytes of an earlier frame remain.
		bufferA = new byte[2048];
		bufferB = new byte[2048];

		buffer = bufferA;
		pickupBuffer = null;

		buffer_i = 0;
		frameLength = 0;

		mask = (byte) -128;
		frameReady = false;

		patternLength = 0;
		buffer_p = 0;
		currentByte = 0;
		byteValid = false;
	}

	/**
	 * Writes one bit into the current byte, most significant bit first. When a
	 * byte is complete in LENGTH mode the frame is checked and, once its end is
	 * reached, handed over to the pickup buffer.
	 */
	final void processBit(byte bit) {

		// Bit values other than 0 and 1 leave the bit as it was, but the mask still advances.
		if (0 == bit) {
			buffer[buffer_i] &= ~mask; /*	BIT ZERO - clear bit. */
		} else if (1 == bit) {
			buffer[buffer_i] |= mask; /* BIT ONE -	set bit. */
		}

		/* Advance the bit mask. */
		mask = (byte) (mask >> 1);
		// The byte shift sign-extends, so -128 >> 1 is 0xC0. Clearing bit 7 gives 0x40, and after
		// eight bits the mask reaches 0.
		mask = (byte) (mask & ~0x80);

		// Runs before buffer_i advances, so the first byte is exposed on the bit after it
		// completes.
		if (buffer_i < 2) {
			if (buffer_i == 0) {
				currentByte = (byte) 0;
				byteValid = false;
			} else if (buffer_i == 1) {
				currentByte = (byte) (buffer[0]);
				byteValid = true;
			}
		}

		/* A byte is complete */
		if (mask == 0) {
			mask = (byte) -128;
			// Writing stops advancing at the last slot, and further bytes overwrite index 2047.
			if (buffer_i < 2047) {
				buffer_i++;
			}

			if (frameType == KeyAlgorithms.FrameKind.LENGTH && preamble != null) {
				// The first byte read as unsigned, 0 to 255.
				int readBufferLengthByte = buffer[0] & 0xFF;

				if (buffer_i == 1) {
					Boolean ok = false;
					for (PreamblePattern pattern : preamble) {
						if (readBufferLengthByte == 0) {
							buffer_p = 0;
							ok = true;
							break;
						}
					}
					if (!ok)
						setState(State.IDLE);

				} else if (buffer_i == 4) {
					for (PreamblePattern pattern : preamble) {
						if (readBufferLengthByte == 0) {
							patternLength = 0;
							return;
						}
					}
				} else if (buffer_i > 4) {
					// The frame ends once the byte count reaches buffer_p + patternLength.
					if (buffer_i >= buffer_p + patternLength) {
						setState(State.IDLE);

						// While a frame is still waiting it keeps pickupBuffer, and the new bytes
						// are not handed over.
						if (!frameReady) { /* Swap buffers and hand the frame over */
							if (buffer == bufferA) {
								buffer = bufferB;
								pickupBuffer = bufferA;

							} else {
								buffer = bufferA;
								pickupBuffer = bufferB;

							}
							frameReady = true;
							buffer_i = 0;
							mask = (byte) -128;
							frameLength = patternLength + buffer_p;
						}
					}
				}
			}
		}
	}

	/**
	 * Entry actions run only on an actual change. Setting the current state again does nothing.
	 */
	final void setState(State state) {

		State lastState = this.state;
		if (state != this.state) {
			this.state = state;

			/* State entry operations */
			if (this.state == State.IDLE) {

				// A SILENCE frame ends on the move from DATA to IDLE. Its length counts only
				// completed bytes, so a partial last byte is dropped.
				if (this.frameType == KeyAlgorithms.FrameKind.SILENCE) {
					if (lastState == State.DATA) {

						if (!frameReady) { /* Swap buffers and hand the frame over */
							if (buffer == bufferA) {
								buffer = bufferB;
								pickupBuffer = bufferA;
							} else {
								buffer = bufferA;
								pickupBuffer = bufferB;
							}

							frameReady = true;
							frameLength = buffer_i;
							buffer_i = 0;
							mask = (byte) -128;
						}
					}
				}

				buffer_i = 0;
				mask = (byte) -128;
			} else if (this.state == State.PREAMBLE) {
				// Entering PREAMBLE clears frameReady, which discards a frame not yet taken.
				frameReady = false;
				patternLength = 0;
				buffer_p = 0;
				buffer_i = 0;
				mask = (byte) -128;
			} else if (this.state == State.DATA) {
				currentByte = 0;
				byteValid = false;
			}
		}
	}

	/* Copies out the completed frame and rearms framing */

	final byte[] takeFrame() {

		// Call only after isFrameReady(). Before the first hand-over pickupBuffer is null, and
		// arraycopy throws NullPointerException. The copy stays valid after the buffers swap.
		byte[] borrowedFrame = new byte[frameLength];
		System.arraycopy(pickupBuffer, 0, borrowedFrame, 0, frameLength);
		frameReady = false;
		byteValid = false;
		currentByte = 0;
		return borrowedFrame;
	}

	private void computeThresholds() {
		quarterBitThreshold = 0.25 * samplesPerBit;
		fourTenthsBit = 0.4 * samplesPerBit;
		sixTenthsBit = 0.6 * samplesPerBit;
		threeQuarterBitThreshold = 0.75 * samplesPerBit;
		oneAndQuarterBitThreshold = 1.25 * samplesPerBit;
		oneAndThreeQuarterBitThreshold = 1.75 * samplesPerBit;
		twoAndQuarterBitThreshold = 2.25 * samplesPerBit;
		sixBitThreshold = 6 * samplesPerBit;
	}
}

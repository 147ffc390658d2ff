/*
 * A single mutable static switch, shared by every caller in the process.
 */
package com.bbpos.cswiper;

/**
 * Switches for tracing the audio link. With bypassLeadingTone set, commands are played without the
 * leading tone that wakes the reader; it stays off in normal use.
 */
final class Logger {

    static boolean bypassLeadingTone = false;
}

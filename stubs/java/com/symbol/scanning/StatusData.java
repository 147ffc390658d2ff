/*
 * Type-only stand-in for the device scanner library's com.symbol.scanning.StatusData (not here),
 * the status that Scanner.StatusListener receives.
 */
package com.symbol.scanning;

public class StatusData {
}

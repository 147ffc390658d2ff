/*
 * Type-only stand-in for the device scanner library's com.symbol.scanning.ScanDataCollection (not
 * here), the scan data that Scanner.DataListener receives.
 */
package com.symbol.scanning;

public class ScanDataCollection {
}

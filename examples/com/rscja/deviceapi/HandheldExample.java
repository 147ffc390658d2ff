/*
 * Drives three handheld peripherals through their singletons, each inside a try-with-resources
 * around its own peer. The printer prints text and a raw command, then reports low paper once its
 * peer is out of paper, and a further print is expected to throw PrinterLowPager. The infrared
 * port exchanges bytes with its peer in both directions. The ISO14443B reader resets a CPU card
 * module, sends SELECT, UPDATE BINARY and READ BINARY, and sends SELECT again after the card is
 * taken away. Each block frees or closes its device before the peer closes.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.PrinterLowPager;
import com.rscja.devices.CpuCardModule;
import com.rscja.devices.InfraredPeer;
import com.rscja.devices.PrinterPeer;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

/**
 * The handheld's printer, infrared port and ISO14443B reader, each on its stand-in device.
 * Run: mvn -q test -Dtest=HandheldExample
 */
@RunWith(RobolectricTestRunner.class)
public class HandheldExample {

	@Test
	public void run() throws Exception {
		try (PrinterPeer device = new PrinterPeer()) {
			Printer printer = Printer.getInstance();
			System.out.println("printer init: " + printer.init());
			printer.print("小票 No.1\n");
			// sendCMD passes raw bytes. The hex dump of device.printed below shows what the peer
			// took from both the text and this command.
			printer.sendCMD(new byte[] { 0x1B, 0x64, 0x02 });
			System.out.println("low paper: " + printer.isLowPager());
			System.out.println("printer took: " + HexFormat.of().formatHex(device.printed()));
			// Taking the paper away on the peer should flip isLowPager. The next print is then
			// expected to throw PrinterLowPager, which is caught and its message printed.
			device.setPaper(false);
			System.out.println("low paper: " + printer.isLowPager());
			try {
				printer.print("more");
			} catch (PrinterLowPager e) {
				System.out.println("print: " + e.getMessage());
			}
			System.out.println("printer free: " + printer.free());
		}
		try (InfraredPeer peer = new InfraredPeer()) {
			Infrared infrared = Infrared.getInstance();
			System.out.println("infrared open at 115200: " + infrared.open(115200));
			System.out.println("infrared send: " + infrared.send("READ?".getBytes()));
			// received(5) asks the peer for five bytes, the length of the READ? message just sent.
			System.out.println("peer got: " + new String(peer.received(5)));
			peer.send("METER 00042".getBytes());
			System.out.println("infrared received: " + new String(infrared.receive()));
			System.out.println("infrared close: " + infrared.close());
		}
		// The module is built from two hex strings. The second is the AID that both SELECT
		// commands below name.
		try (CpuCardModule card = new CpuCardModule(StringUtility.hexString2Bytes("50CAFE0001000000000071C1"),
				StringUtility.hexString2Bytes("A000000003"))) {
			RFIDWithISO14443B reader = RFIDWithISO14443B.getTypedInstance();
			System.out.println("reader init: " + reader.init());
			System.out.println("ATR: " + reader.reset());
			System.out.println("SELECT: " + reader.sendCommand("00A4040005A000000003"));
			System.out.println("UPDATE BINARY: " + reader.sendCommand("00D6000004CAFEBABE"));
			System.out.println("READ BINARY: " + reader.sendCommand("00B0000000"));
			// With the card gone, the same SELECT shows what the reader returns when no card
			// answers.
			card.setPresent(false);
			System.out.println("card gone, SELECT: " + reader.sendCommand("00A4040005A000000003"));
			System.out.println("reader free: " + reader.free());
		}
	}
}

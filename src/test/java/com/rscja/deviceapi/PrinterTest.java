package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rscja.deviceapi.exception.PrinterLowPager;
import com.rscja.devices.PrinterPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	@Test
	public void printsUntilThePaperRunsOut() throws Exception {
		try (PrinterPeer printerDevice = new PrinterPeer()) {
			Printer printer = Printer.getInstance();
			assertTrue(printer.init());
			assertFalse(printer.isLowPager());
			printer.print("打印测试");
			printer.print("Grüße", "UTF-8");
			printer.print(new byte[] { 0x0A });
			printer.sendCMD(new byte[] { 0x1B, 0x40 });
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write("打印测试".getBytes("GBK"));
			expected.write("Grüße".getBytes("UTF-8"));
			expected.write(new byte[] { 0x0A, 0x1B, 0x40 });
			assertFalse(printer.isLowPager());
			assertArrayEquals(expected.toByteArray(), printerDevice.printed());

			printerDevice.setPaper(false);
			assertTrue(printer.isLowPager());
			try {
				printer.print("no paper");
				fail("printed without paper");
			} catch (PrinterLowPager expectedLowPaper) {
			}
			printerDevice.setPaper(true);
			assertFalse(printer.isLowPager());
			assertTrue(printer.free());
		}
	}
}

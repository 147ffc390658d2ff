package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.devices.CpuCardModule;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithISO14443BTest {

	private static final String ATQB = "5012345678000000000071C1";

	@Test
	public void resetsTheCardAndExchangesCommands() throws Exception {
		try (CpuCardModule card = new CpuCardModule(StringUtility.hexString2Bytes(ATQB),
				StringUtility.hexString2Bytes("A000000003"))) {
			RFIDWithISO14443B reader = (RFIDWithISO14443B) RFIDWithISO14443B.getInstance();
			assertTrue(reader.init());
			assertEquals(ATQB, reader.reset());
			assertEquals("9000", reader.sendCommand("00A4040005A000000003"));
			assertEquals("9000", reader.sendCommand("00D6000003c0ffee"));
			assertEquals("C0FFEE9000", reader.sendCommand("00B0000000"));
			assertEquals("6A82", reader.sendCommand("00A4040002BEEF"));

			assertNull(reader.sendCommand("00B0 0000"));
			card.setPresent(false);
			assertNull(reader.sendCommand("00B0000000"));
			assertNull(reader.reset());
			assertTrue(reader.free());
		}
	}
}

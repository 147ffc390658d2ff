package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.devices.InfraredPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfraredTest {

	@Test
	public void sendsAndReceivesAtTheDefaultAndAGivenBaudRate() throws Exception {
		try (InfraredPeer peer = new InfraredPeer()) {
			Infrared infrared = Infrared.getInstance();
			assertTrue(infrared.open());
			assertTrue(infrared.send("ping".getBytes()));
			assertArrayEquals("ping".getBytes(), peer.received(4));
			peer.send("pong".getBytes());
			assertArrayEquals("pong".getBytes(), infrared.receive());
			assertTrue(infrared.close());

			assertTrue(infrared.open(115200));
			peer.send("meter 42".getBytes());
			assertArrayEquals("meter 42".getBytes(), infrared.receive());
			assertTrue(infrared.close());
			assertFalse(infrared.close());
			assertFalse(infrared.send("after close".getBytes()));
		}
	}
}

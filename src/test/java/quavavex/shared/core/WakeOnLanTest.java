/*
 * Checks WakeOnLan.Wake by listening on a loopback UDP socket. A MAC with colon or dash
 * separators, in either letter case, must produce the 102-byte magic packet: six 0xFF bytes
 * followed by the six MAC bytes sixteen times. A MAC that is too short, has non-hex digits or is
 * empty must send nothing, which a receive timeout confirms.
 */
package quavavex.shared.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class WakeOnLanTest {

	@Test
	public void magicPacketForBothSeparatorsAndNoneForMalformedMac() throws Exception {
		byte[] expected = new byte[102];
		Arrays.fill(expected, 0, 6, (byte)0xFF);
		byte[] mac = { 0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xAB };
		// Sixteen copies of the MAC, at offsets 6, 12 and so on up to 96.
		for (int z = 6; z < 102; z += 6)
			System.arraycopy(mac, 0, expected, z, 6);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(2000);
			for (String strMac : new String[] { "01:23:45:67:89:ab", "01-23-45-67-89-AB" }) {
				WakeOnLan.Wake("127.0.0.1", strMac, socket.getLocalPort());
				DatagramPacket packet = new DatagramPacket(new byte[200], 200);
				socket.receive(packet);
				assertEquals(102, packet.getLength());
				assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
			}
			// A shorter timeout is enough here, since no packet is expected to arrive.
			socket.setSoTimeout(300);
			for (String strMac : new String[] { "01:23:45:67:89", "01:23:45:67:89:zz", "" }) {
				WakeOnLan.Wake("127.0.0.1", strMac, socket.getLocalPort());
				try {
					socket.receive(new DatagramPacket(new byte[200], 200));
					fail("packet sent for " + strMac);
				} catch (SocketTimeoutException expectedTimeout) {
				}
			}
		}
	}
}

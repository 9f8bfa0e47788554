package quavavex.shared.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends Wake-on-LAN magic packets so a sleeping server can be woken before connecting.
 */
public class WakeOnLan {

	static final int PORT = 9;

	/**
	 * Sends to the discard port. The address has no port; any failure is ignored.
	 */
	public static void Wake(String strAddress, String strMac) {
		Wake(strAddress, strMac, PORT);
	}

	/**
	 * The packet is 6 bytes of 0xFF followed by the MAC 16 times. The MAC is six hex pairs split
	 * by ':' or '-'.
	 */
	static void Wake(String strAddress, String strMac, int nPort) {
		try {
			String[] aryHex = strMac.trim().split("[:\\-]");
			if( aryHex.length != 6 )
				throw new IllegalArgumentException("Invalid MAC address: " + strMac);
			byte[] aryMac = new byte[6];
			for( int z = 0; z < 6; z++ ) {
				aryMac[z] = (byte)Integer.parseInt(aryHex[z], 16);
			}

			byte[] aryPacket = new byte[6 + 16 * aryMac.length];
			for( int z = 0; z < 6; z++ ) {
				aryPacket[z] = (byte)0xFF;
			}
			for( int z = 6; z < aryPacket.length; z += aryMac.length ) {
				System.arraycopy(aryMac, 0, aryPacket, z, aryMac.length);
			}

			InetAddress address = InetAddress.getByName(strAddress);
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.setBroadcast(true);
				socket.send(new DatagramPacket(aryPacket, aryPacket.length, address, nPort));
			} finally {
				socket.close();
			}
		} catch( Exception e ) {}
	}

}

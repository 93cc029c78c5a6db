/*
 * Reduces a dotted IPv4 address and netmask to the masked network address and a prefix length,
 * both computed once in the constructor and joined as "a.b.c.d/n" by toString.
 */
package net.meldemex.lib.openvpn;

import java.util.Locale;

public class NetworkAddress {

	private String networkAddress;
	private int prefixLength;

	public NetworkAddress(String ip, String netmask) {
		
		String[] parts = ip.split("\\.");
		int ip_int = 0;
		for(String part:parts)
			ip_int = ip_int << 8 | (0xff & Integer.valueOf(part));

		parts = netmask.split("\\.");
		int mask_int = 0;
		for(String part:parts)
			mask_int = mask_int << 8 | (0xff & Integer.valueOf(part));

		this.prefixLength = 32;
		for(int i=0; i<32 && (((mask_int >> i) & 1) == 0); i++)
			this.prefixLength--;

		ip_int = ip_int & mask_int;
		this.networkAddress = String.format(Locale.US, "%d.%d.%d.%d", (ip_int >> 24) & 255, (ip_int >> 16) & 255, (ip_int >> 8) & 255, ip_int & 255);
		
	}
	
	public String getNetworkAddress() {
		return networkAddress;
	}
	
	public int getPrefixLength() {
		return prefixLength;
	}

	@Override
	public String toString() {
		return getNetworkAddress() + "/" + getPrefixLength();
	}
}

package me.torvilix.epos.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The terminal's own address.
 */
public class NetworkUtils {
	/**
	 * The first non-loopback address of this machine, IPv4 when useIPv4, else IPv6; "" when none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress())
						continue;
					String s = addr.getHostAddress();
					// A colon in the address means IPv6.
					boolean isIPv4 = s.indexOf(':') < 0;
					if (useIPv4 && isIPv4)
						return s;
					if (!useIPv4 && !isIPv4) {
						int delim = s.indexOf('%');
						// The scope suffix is cut and letters uppercased: "fe80::1%wlan0" becomes
						// "FE80::1".
						return delim < 0 ? s.toUpperCase() : s.substring(0, delim).toUpperCase();
					}
				}
			}
		} catch (Exception e) {
		}
		// Also reached when reading the interfaces throws.
		return "";
	}
}

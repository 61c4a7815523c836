// Stand-in for AndroidNetworkTools' PingResult (not served on Maven Central).
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingResult {
	public final InetAddress ia;
	public boolean isReachable;
	public float timeTaken;

	public PingResult(InetAddress ia) {
		this.ia = ia;
	}
}

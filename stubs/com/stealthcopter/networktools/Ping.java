// Stand-in for AndroidNetworkTools' Ping (not served on Maven Central): whether a host answers
// within the time-out, by InetAddress.isReachable.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Ping {
	private final InetAddress address;
	private int timeOutMillis = 1000;

	private Ping(InetAddress address) {
		this.address = address;
	}

	public static Ping onAddress(String address) throws UnknownHostException {
		return new Ping(InetAddress.getByName(address));
	}

	public Ping setTimeOutMillis(int timeOutMillis) {
		this.timeOutMillis = timeOutMillis;
		return this;
	}

	public PingResult doPing() {
		PingResult result = new PingResult(address);
		long start = System.nanoTime();
		try {
			// Reachability comes only from isReachable in this stub, whereas the library first
			// runs the system ping command and uses isReachable only as its fallback.
			result.isReachable = address.isReachable(timeOutMillis);
		} catch (Exception e) {
			result.isReachable = false;
		}
		result.timeTaken = (System.nanoTime() - start) / 1e6f;
		return result;
	}
}

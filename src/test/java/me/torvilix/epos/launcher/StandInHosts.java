package me.torvilix.epos.launcher;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The host's name lookup: the names listed in the system property "standin.hosts" (comma
 * separated, set by a stand-in server when it starts, e.g. the back office's site names) are
 * this machine, 127.0.0.1; every other name goes to the system's resolver.
 */
public class StandInHosts extends InetAddressResolverProvider {
	@Override
	public InetAddressResolver get(Configuration configuration) {
		final InetAddressResolver system = configuration.builtinResolver();
		return new InetAddressResolver() {
			@Override
			public Stream<InetAddress> lookupByName(String host, LookupPolicy policy) throws UnknownHostException {
				// The property is read on every lookup, so names added by a server started later
				// take effect at once. The host is lowercased before the check, so listed names
				// only match in lowercase.
				if (Arrays.asList(System.getProperty("standin.hosts", "").split(",")).contains(host.toLowerCase()))
					return Stream.of(InetAddress.getByAddress(host, new byte[] { 127, 0, 0, 1 }));
				return system.lookupByName(host, policy);
			}

			@Override
			public String lookupByAddress(byte[] addr) throws UnknownHostException {
				// Reverse lookups are never redirected; they always go to the system's resolver.
				return system.lookupByAddress(addr);
			}
		};
	}

	@Override
	public String name() {
		return "stand-in hosts";
	}
}

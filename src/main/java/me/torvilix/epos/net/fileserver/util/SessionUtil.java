/*
 * Maps node ids to their open channels and stores each id on its channel as an attribute, so a
 * closing channel can find and drop its own entry.
 */
package me.torvilix.epos.net.fileserver.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nodes that joined the sync server, by id, with their channels.
 */
public class SessionUtil {
	private static final AttributeKey<String> NODE_ID = AttributeKey.valueOf("nodeId");
	private static final Map<String, Channel> nodeIdChannelMap = new ConcurrentHashMap<>();

	public static void bindSession(String nodeId, Channel channel) {
		nodeIdChannelMap.put(nodeId, channel);
		channel.attr(NODE_ID).set(nodeId);
	}

	public static void unBindSession(Channel channel) {
		String nodeId = channel.attr(NODE_ID).get();
		if (nodeId != null) {
			// The entry is removed only while it still points at this channel, so an older channel
			// that closes doesn't drop a node that has logged in again.
			nodeIdChannelMap.remove(nodeId, channel);
			channel.attr(NODE_ID).set(null);
		}
	}

	public static Map<String, Channel> getNodeIdChannelMap() {
		return nodeIdChannelMap;
	}
}

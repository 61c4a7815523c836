package me.torvilix.epos.net.fileserver.protocol.serilizer;

import com.alibaba.fastjson.JSON;

/**
 * Turns a packet into bytes and back; the default is JSON.
 */
public interface Serilizer {
	Serilizer DEFAULT = new Serilizer() {
		@Override
		public byte[] serilize(Object object) {
			return JSON.toJSONBytes(object);
		}

		@Override
		public <T> T deSerilize(byte[] bytes, Class<T> clazz) {
			// The class must be given, because the bytes carry no type; the codec picks it by
			// command byte.
			return JSON.parseObject(bytes, clazz);
		}
	};

	byte[] serilize(Object object);

	<T> T deSerilize(byte[] bytes, Class<T> clazz);
}

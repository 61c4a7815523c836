/*
 * Implements fastjson's ObjectDeserializer interface so it can be registered with a fastjson
 * parser.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

public class TypeDeserializer implements ObjectDeserializer{

	public TypeDeserializer() {
	}

	@Override
	public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
		return null;
	}

	@Override
	public int getFastMatchToken() {
		return 0;
	}
	
}

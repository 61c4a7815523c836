/*
 * Implements fastjson's ObjectSerializer, so it can be registered for custom output.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;

public class TypeSerializer implements ObjectSerializer{

	public TypeSerializer() {
	}

	public void write(JSONSerializer serializer, Object object, Object fieldName, java.lang.reflect.Type fieldType) throws IOException {
	}

	/**
	 * The interface's five-argument form forwards to the four-argument overload, dropping the
	 * features flags.
	 */
	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, java.lang.reflect.Type fieldType, int features) throws IOException {
		write(serializer, object, fieldName, fieldType);
	}

}

/*
 * Converts Serializable objects to byte arrays with standard Java serialization and back again. A
 * null input to either method gives null rather than an exception.
 */
package com.meldelix.sdk.economy.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {
	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {

		Object result = null;

		if (null != data) {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				result = in.readObject();
			} finally {
				// Closing in finally releases the stream even when readObject throws, and that
				// exception still reaches the caller.
				in.close();
			}
		}

		return result;
	}

	public static byte[] serialize(Serializable object) throws IOException {

		byte[] result = null;

		if (null != object) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			try {
				out.writeObject(object);
				result = buffer.toByteArray();
			} finally {
				out.close();
			}
		}

		return result;
	}	
}

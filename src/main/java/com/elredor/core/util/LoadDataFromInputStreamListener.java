/*
 * Receives a chunk buffer and the count of valid bytes in it.
 */
package com.elredor.core.util;

public interface LoadDataFromInputStreamListener {
	public void loadProgressed(byte[] chunk, int numberOfBytesRead);
}

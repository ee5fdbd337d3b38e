/*
 * Opened once per load by InputStreamLoader, which closes the stream when reading ends.
 */
package com.elredor.core.util;

import java.io.InputStream;

public interface InputStreamProvider {
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public InputStream openInputStream() throws Exception ;
}

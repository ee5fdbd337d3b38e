/*
 * A Runnable that also answers timeout() calls with a boolean.
 */
package com.elredor.core.util;

public interface TimeoutExecutableTask extends Runnable {
	// ============================================================================================================
	// Methods.
	public boolean timeout();
}

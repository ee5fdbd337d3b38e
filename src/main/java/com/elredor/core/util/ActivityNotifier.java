package com.elredor.core.util;

/**
 * Hands an activity's life cycle on to the registered listeners.
 */
public interface ActivityNotifier {
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void addActivityListener(ActivityListener activityListener);
	/**
	 * Removing NativeApplication stops the suspension, activation and finish reports to the engine
	 * side.
	 */
	public void removeActivityListener(ActivityListener activityListener);
	public void removeAllActivityListeners();
}

/*
 * The events NativeApplication fans out: life cycle changes from the activity, launch, resize and
 * per-frame ticks from the GL renderer, and touches from the GL view.
 */
package com.elredor.core.util;

import android.content.Intent;

/**
 * The application's life cycle and touches, as the engine side receives them.
 */
public interface ApplicationLifeCycleListener {
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void applicationLaunched(int width, int height);
	public void applicationTick();
	public void applicationFinished();
	public void applicationSuspending();
	public void applicationSuspended();
	public void applicationActivatingFromSuspension();
	public void applicationActivated();
	public void applicationResized(int width, int height);
	public void applicationHandleContent(int requestCode, int resultCode, Intent data);
	public void applicationTouchBegins(int nPointerIndex, float fX, float fY);
	/**
	 * The three arrays run in parallel with one entry per pointer: ids, then x, then y. Moved and
	 * cancelled carry every pointer; begins and ends carry only the one that changed.
	 */
	public void applicationTouchesMoved(int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[]);
	public void applicationTouchEnds(int nPointerIndex, float fX, float fY);
	public void applicationTouchesCancelled(int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[]);
}

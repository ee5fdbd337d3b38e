/*
 * Wraps Android's GLSurfaceView so that one listener hears both its renderer and its touches. The
 * constructor installs a renderer that reports the first size change as the launch, each later one
 * as a resize, and each frame as a tick, all on the GL thread. onTouchEvent turns each MotionEvent
 * into a begin, move, end or cancel call on the UI thread.
 */
package com.elredor.core.util;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer and its touches are reported to the given listener.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private ApplicationLifeCycleListener applicationLifeCycleListener = null;

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public GLSurfaceView(Context context, ApplicationLifeCycleListener applicationLifeCycleListener)
	{
		super(context);

		this.applicationLifeCycleListener = applicationLifeCycleListener;
		// setRenderer starts the GL thread, so the listener is stored before it is called.
		this.setRenderer(new GLSurfaceViewRenderer());
	}

	// ----------------------------------------------------------------------------------------------------
	// Override Methods.
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// The action index picks the pointer that went down or up, and is 0 for ACTION_DOWN and
		// ACTION_UP. For example, ACTION_POINTER_DOWN with index 1 over pointers (0, 10, 20) and
		// (1, 30, 40) reports applicationTouchBegins(1, 30.0, 40.0).
		int index = motionEvent.getActionIndex();
		int[] pointerIds = new int[motionEvent.getPointerCount()];
		float[] xs = new float[pointerIds.length];
		float[] ys = new float[pointerIds.length];
		for (int i = 0; i < pointerIds.length; i++)
		{
			pointerIds[i] = motionEvent.getPointerId(i);
			xs[i] = motionEvent.getX(i);
			ys[i] = motionEvent.getY(i);
		}

		// Other actions send nothing but are still consumed by the true return.
		switch (motionEvent.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				this.applicationLifeCycleListener.applicationTouchBegins(pointerIds[index], xs[index], ys[index]);
				break;
			case MotionEvent.ACTION_MOVE:
				this.applicationLifeCycleListener.applicationTouchesMoved(pointerIds, xs, ys);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				this.applicationLifeCycleListener.applicationTouchEnds(pointerIds[index], xs[index], ys[index]);
				break;
			case MotionEvent.ACTION_CANCEL:
				this.applicationLifeCycleListener.applicationTouchesCancelled(pointerIds, xs, ys);
				break;
		}
		return true;
	}

	// ----------------------------------------------------------------------------------------------------
	// Internals.
	private class GLSurfaceViewRenderer implements android.opengl.GLSurfaceView.Renderer
	{
		/**
		 * Kept per renderer, so a new view reports a launch again.
		 */
		private boolean launched = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// The first size is the launch; every later one is a resize.
			if (!this.launched)
			{
				this.launched = true;
				GLSurfaceView.this.applicationLifeCycleListener.applicationLaunched(width, height);
			}
			else
			{
				GLSurfaceView.this.applicationLifeCycleListener.applicationResized(width, height);
			}
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			GLSurfaceView.this.applicationLifeCycleListener.applicationTick();
		}
	}
}

package com.elredor.core.util;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	public GLSurfaceView(Context context)
	{
		super(context);

		this.setRenderer(new GLSurfaceViewRenderer());
	}

	// ----------------------------------------------------------------------------------------------------
	// Internals.
	private class GLSurfaceViewRenderer implements android.opengl.GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
		}
	}
}

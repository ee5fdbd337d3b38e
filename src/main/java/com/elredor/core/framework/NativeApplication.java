package com.elredor.core.framework;

import android.app.Activity;

import com.elredor.core.util.FileSystem;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.core.util.InputStreamLoader;
import com.elredor.core.util.InputStreamLoaderListener;
import com.elredor.core.util.InputStreamProvider;
import com.elredor.core.util.Log;

import java.io.InputStream;

/**
 * The engine side of the application: the game's activity and GL view, whose thread is the
 * engine's.
 */
public class NativeApplication {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private static final NativeApplication instance = new NativeApplication();

	private Activity activity = null;
	private GLSurfaceView glSurfaceView = null;

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	private NativeApplication()
	{
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public static NativeApplication getInstance()
	{
		return instance;
	}

	/**
	 * Reads a file whole, or returns null when it can't be read.
	 */
	public static byte[] loadFile(FileSystem.StorageType storageType, final String path)
	{
		final Activity activity = instance.activity;
		final byte[][] file = new byte[1][];
		new InputStreamLoader().loadSync(new InputStreamProvider()
		{
			@Override
			public InputStream openInputStream() throws Exception
			{
				// APP_STORAGE: the app's assets.
				return activity.getAssets().open(path);
			}
		}, new InputStreamLoaderListener()
		{
			@Override
			public void loaded(InputStreamLoader inputStreamLoader, byte[] data)
			{
				file[0] = data;
			}

			@Override
			public void error(InputStreamLoader inputStreamLoader, InputStreamLoaderError inputStreamLoaderError, Exception exception)
			{
				Log.log(Log.LogLevel.IDTK_LOG_ERROR, "The file '" + path + "' could not be read: " + inputStreamLoaderError, exception);
			}

			@Override
			public void loadProgressed(InputStreamLoader inputStreamLoader, byte[] chunk, int numberOfBytesRead)
			{
			}
		});
		return file[0];
	}

	public void setActivity(Activity activity, GLSurfaceView glSurfaceView)
	{
		this.activity = activity;
		this.glSurfaceView = glSurfaceView;
	}

	public GLSurfaceView getGLSurfaceView()
	{
		return this.glSurfaceView;
	}

	/**
	 * Runs the runnable on the engine's thread, after the events queued before it.
	 */
	public void processEvent(Runnable runnable)
	{
		this.glSurfaceView.queueEvent(runnable);
	}
}

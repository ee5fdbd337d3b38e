/*
 * Keeps one process-wide object that joins the game's activity and GL view to a list of
 * application life cycle listeners. NativeApplicationActivity registers it as an activity
 * listener, passes it to the GL view it creates, then calls setActivity. From then on the
 * activity's pause, resume, destroy and results, and the view's launch, resize, frame ticks and
 * touches, all come in here and go out to each registered listener in turn. Activity callbacks and
 * touches arrive on the UI thread, but the renderer's launch, resize and tick arrive on the GL
 * thread, so the list is guarded by this object's lock and copied before each dispatch.
 * processEvent and loadFile need setActivity to have run.
 */
package com.elredor.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elredor.core.util.ActivityListener;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.FileSystem;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.core.util.InputStreamLoader;
import com.elredor.core.util.InputStreamLoaderListener;
import com.elredor.core.util.InputStreamProvider;
import com.elredor.core.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The engine side of the application: the game's activity and GL view, whose thread is the
 * engine's. It follows the activity as its listener and hands the application's life cycle, as
 * well as what the GL view reports, on to the registered application life cycle listeners.
 */
public class NativeApplication implements ActivityListener, ApplicationLifeCycleListener {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private static final NativeApplication instance = new NativeApplication();

	/**
	 * Set by setActivity; loadFile opens assets through it, so it needs setActivity to have run
	 * first.
	 */
	private Activity activity = null;
	/**
	 * The view whose GL thread runs processEvent's runnables and whose pause and resume onPause
	 * and onResume drive; null until setActivity.
	 */
	private GLSurfaceView glSurfaceView = null;
	/**
	 * True from the end of onPause until the next onResume; this is what tells the first resume
	 * after creation, which sends nothing, from a resume after a pause.
	 */
	private boolean suspended = false;
	/**
	 * Registration order is dispatch order; guarded by this object's lock because calls arrive on
	 * both the UI thread and the GL thread.
	 */
	private ArrayList<ApplicationLifeCycleListener> applicationLifeCycleListeners = new ArrayList<ApplicationLifeCycleListener>();

	// ----------------------------------------------------------------------------------------------------
	// Constructors.
	private NativeApplication()
	{
	}

	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public static NativeApplication getInstance()
	{
		// Built when the class loads, so every caller, tests included, shares one listener list
		// and one view.
		return instance;
	}

	private synchronized ApplicationLifeCycleListener[] toApplicationLifeCycleListenerArray()
	{
		// Snapshot of the listeners so they can be notified outside the lock.
		ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = new ApplicationLifeCycleListener[this.applicationLifeCycleListeners.size()];
		// Copying lets a listener add or remove listeners while it is being notified without a
		// ConcurrentModificationException; a listener added mid-dispatch hears only later calls,
		// and one removed mid-dispatch still gets the current call.
		return this.applicationLifeCycleListeners.toArray(applicationLifeCycleListenerArray);
	}

	/**
	 * Null is rejected with an exception, and a listener already present is not added again.
	 */
	public synchronized void addApplicationLifeCycleListener(ApplicationLifeCycleListener applicationLifeCycleListener)
	{
		if (applicationLifeCycleListener == null)
		{
			throw new NullPointerException("The given application life cycle listener cannot be null.");
		}
		// contains compares with equals, so registering the same listener twice leaves one entry
		// and one call per event.
		if (!this.applicationLifeCycleListeners.contains(applicationLifeCycleListener))
		{
			this.applicationLifeCycleListeners.add(applicationLifeCycleListener);
		}
	}

	public synchronized void removeApplicationLifeCycleListener(ApplicationLifeCycleListener applicationLifeCycleListener)
	{
		// Removing a listener that is not registered, or null, leaves the list unchanged.
		this.applicationLifeCycleListeners.remove(applicationLifeCycleListener);
	}

	/**
	 * Reads a file whole, or returns null when it can't be read.
	 */
	public static byte[] loadFile(FileSystem.StorageType storageType, final String path)
	{
		// Read from the shared instance, so this needs NativeApplicationActivity.onCreate to have
		// called setActivity.
		final Activity activity = instance.activity;
		// A one-slot array lets the anonymous listener store the bytes in a final local that the
		// method then returns.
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
				// On failure the slot stays null, which is what the method returns; the error and
				// its stack trace are logged at error level.
				Log.log(Log.LogLevel.IDTK_LOG_ERROR, "The file '" + path + "' could not be read: " + inputStreamLoaderError, exception);
			}

			@Override
			public void loadProgressed(InputStreamLoader inputStreamLoader, byte[] chunk, int numberOfBytesRead)
			{
			}
		});
		// Null when error was called, or when loaded had not been called by the time loadSync
		// returned.
		return file[0];
	}

	public void setActivity(Activity activity, GLSurfaceView glSurfaceView)
	{
		// Called from NativeApplicationActivity.onCreate once the view is in the layout; a later
		// activity replaces both references.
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
		// Needs setActivity first, since glSurfaceView is null until then. The tests drain the
		// engine this way: a latch counted down by a runnable queued here only opens once
		// everything queued before it has run.
		this.glSurfaceView.queueEvent(runnable);
	}

	// ----------------------------------------------------------------------------------------------------
	// Activity listener.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onRestart()
	{
	}

	@Override
	public void onResume()
	{
		// The GL view resumes with the activity; the listeners hear of it after a pause.
		boolean fromSuspension = this.suspended;
		this.suspended = false;
		if (fromSuspension)
		{
			// Activation is announced in two steps around the GL view's resume, one before and one
			// after. For example, pause then resume records suspending, suspended,
			// activatingFromSuspension, activated.
			this.applicationActivatingFromSuspension();
		}
		// Runs on every resume, including the first one after creation.
		this.glSurfaceView.onResume();
		if (fromSuspension)
		{
			this.applicationActivated();
		}
	}

	@Override
	public void onPause()
	{
		// Suspending is sent before glSurfaceView.onPause stops the renderer and suspended after
		// it; the flag is set in between, so the next onResume sends the activation pair.
		this.applicationSuspending();
		this.glSurfaceView.onPause();
		this.suspended = true;
		this.applicationSuspended();
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
		// Destroy sends only applicationFinished, and onStop sends nothing, so pause, stop,
		// destroy records suspending, suspended, finished.
		this.applicationFinished();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passed through unchanged; with request code 7 and RESULT_OK, which is -1, the test
		// records applicationHandleContent[7, -1, null].
		this.applicationHandleContent(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}

	@Override
	public void onNewIntent(Intent intent)
	{
	}

	@Override
	public void onLowMemory()
	{
	}

	// ----------------------------------------------------------------------------------------------------
	// Application life cycle listener: each call is handed on to the registered listeners, in
	// registration order.
	@Override
	public void applicationLaunched(int width, int height)
	{
		// Launch, resize and tick come from the GL view's renderer, so these three loops run on
		// the GL thread.
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationLaunched(width, height);
		}
	}

	@Override
	public void applicationTick()
	{
		// Runs once per drawn frame, and each call takes a fresh copy of the listener list.
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationTick();
		}
	}

	@Override
	public void applicationFinished()
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationFinished();
		}
	}

	@Override
	public void applicationSuspending()
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationSuspending();
		}
	}

	@Override
	public void applicationSuspended()
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationSuspended();
		}
	}

	@Override
	public void applicationActivatingFromSuspension()
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationActivatingFromSuspension();
		}
	}

	@Override
	public void applicationActivated()
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationActivated();
		}
	}

	@Override
	public void applicationResized(int width, int height)
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationResized(width, height);
		}
	}

	@Override
	public void applicationHandleContent(int requestCode, int resultCode, Intent data)
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationHandleContent(requestCode, resultCode, data);
		}
	}

	@Override
	public void applicationTouchBegins(int nPointerIndex, float fX, float fY)
	{
		// Touches come from the GL view's onTouchEvent on the UI thread; the arrays given to moved
		// and cancelled are handed to every listener as they are, so all listeners share the same
		// arrays.
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationTouchBegins(nPointerIndex, fX, fY);
		}
	}

	@Override
	public void applicationTouchesMoved(int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[])
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationTouchesMoved(anPointerIndexes, atfCoordsX, atfCoordsY);
		}
	}

	@Override
	public void applicationTouchEnds(int nPointerIndex, float fX, float fY)
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationTouchEnds(nPointerIndex, fX, fY);
		}
	}

	@Override
	public void applicationTouchesCancelled(int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[])
	{
		for (ApplicationLifeCycleListener applicationLifeCycleListener : this.toApplicationLifeCycleListenerArray())
		{
			applicationLifeCycleListener.applicationTouchesCancelled(anPointerIndexes, atfCoordsX, atfCoordsY);
		}
	}
}

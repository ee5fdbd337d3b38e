/*
 * Forwards Android activity callbacks to registered listeners: lifecycle steps, configuration
 * changes, activity results, window focus, new intents, low memory, key presses and generic
 * motion. Each lifecycle override calls the Activity superclass first and then notifies a snapshot
 * of the matching list. The snapshot is taken under this object's monitor, so listeners may add or
 * remove listeners during a callback without disturbing the loop. Key and motion events go the
 * other way: listeners are asked first, and the superclass handles the event only when no listener
 * consumed it. Each of the three lists rejects null, ignores duplicates and is notified in
 * registration order.
 */
package com.elredor.core.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnKeyListener;

import java.util.ArrayList;

public abstract class AbstractActivity extends Activity implements ActivityNotifier {
	// ----------------------------------------------------------------------------------------------------
	// Attributes.
	private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();
	/**
	 * All three lists are read and changed only inside synchronized methods; the notify loops walk
	 * array snapshots, never the lists themselves.
	 */
	private ArrayList<OnGenericMotionListener> onGenericMotionListeners = new ArrayList<OnGenericMotionListener>();
	private ArrayList<OnKeyListener> onKeyListeners = new ArrayList<OnKeyListener>();	
	
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	private synchronized ActivityListener[] toActivityListenerArray()
	{
		// Snapshot of the listeners so they can be notified outside the lock.
		ActivityListener[] activityListenerArray = new ActivityListener[this.activityListeners.size()];
		// An empty list yields a zero-length array, so the notify loops simply do nothing.
		return this.activityListeners.toArray(activityListenerArray);
	}
	
	private synchronized OnGenericMotionListener[] toOnGenericMotionListenerArray()
	{
		// Snapshot of the listeners so they can be notified outside the lock.
		OnGenericMotionListener[] onGenericMotionListenerArray = new OnGenericMotionListener[this.onGenericMotionListeners.size()];
		return this.onGenericMotionListeners.toArray(onGenericMotionListenerArray);
	}	
	
	private synchronized OnKeyListener[] toOnKeyListenerArray()
	{
		// Snapshot of the listeners so they can be notified outside the lock.
		OnKeyListener[] onKeyListenerArray = new OnKeyListener[this.onKeyListeners.size()];
		return this.onKeyListeners.toArray(onKeyListenerArray);
	}
	
	private void notifyOnCreate(Bundle savedInstanceState)
	{
		// A listener added during this loop is first called on the next event; one removed during
		// it still receives this event.
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onCreate(savedInstanceState);
		}
	}
	
	private void notifyOnStart()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onStart();
		}
	}

	private void notifyOnRestart()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onRestart();
		}
	}

	private void notifyOnResume()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onResume();
		}
	}

	private void notifyOnPause()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onPause();
		}
	}

	private void notifyOnStop()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onStop();
		}
	}

	/**
	 * Protected, unlike the other notifiers, so subclasses can fire the destroy callbacks
	 * themselves; onDestroy calls it too.
	 */
	protected void notifyOnDestroy()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onDestroy();
		}
	}

	private void notifyOnConfigurationChanged(Configuration configuration)
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onConfigurationChanged(configuration);
		}
	}

	private void notifyOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void notifyOnWindowFocusChanged(boolean hasFocus)
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onWindowFocusChanged(hasFocus);
		}		
	}
	
	private void notifyOnNewIntent(Intent intent)
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onNewIntent(intent);
		}		
	}
	
	private void notifyOnLowMemory()
	{
		ActivityListener[] activityListenerArray = this.toActivityListenerArray();
		for (ActivityListener activityListener : activityListenerArray)
		{
			activityListener.onLowMemory();
		}		
	}
	
	/**
	 * TargetApi only silences lint's new-API warning for level HONEYCOMB_MR1; it adds no runtime
	 * version check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private boolean notifyOnGenericMotionListeners(MotionEvent event)
	{
		boolean processed = false;
		
		OnGenericMotionListener[] onGenericMotionListenerArray = this.toOnGenericMotionListenerArray();
		for (OnGenericMotionListener onGenericMotionListener : onGenericMotionListenerArray)
		{
			// Every listener is called, even after one returns true, and the result is true if any
			// did. Listeners receive null as the View argument and must not dereference it.
			if (onGenericMotionListener.onGenericMotion(null, event))
			{
				processed = true;
			}
		}
		
		return processed;
	}	
	
	private boolean notifyOnKeyListeners(int keyCode, KeyEvent event)
	{
		boolean processed = false;
		
		OnKeyListener[] onKeyListenerArray = this.toOnKeyListenerArray();
		for (OnKeyListener onKeyListener : onKeyListenerArray)
		{
			// Listeners are asked in order until one returns true; the || then short-circuits, so
			// later listeners are not called and the result stays true. Example with A returning
			// false, B true and C: A runs, B runs, C is skipped, result true.
			if ( processed || onKeyListener.onKey(null, keyCode, event )  )
			{
				processed = true;
			}
			else
			{
				processed = false;
			}
		}
		
		return processed;
	}	
	
	public synchronized void addActivityListener(ActivityListener activityListener)
	{
		// Null is rejected with NullPointerException; adding an equal listener twice keeps a
		// single entry.
		if (activityListener == null)
		{
			throw new NullPointerException("The given listener cannot be null.");
		}
		if (!this.activityListeners.contains(activityListener))
		{
			this.activityListeners.add(activityListener);
		}
	}
	
	public synchronized void removeActivityListener(ActivityListener activityListener) 
	{
		// Removing a listener that is not registered does nothing.
		this.activityListeners.remove(activityListener);
	}

	public synchronized void removeAllActivityListeners()
	{
		this.activityListeners.clear();
	}

	/**
	 * Same null and duplicate rules as addActivityListener.
	 */
	public synchronized void addOnGenericMotionListener( OnGenericMotionListener onGenericMotionListener )
	{
		if (onGenericMotionListener == null)
		{
			throw new NullPointerException("The given on generic motion listener cannot be null.");
		}
		if (!this.onGenericMotionListeners.contains(onGenericMotionListener))
		{
			this.onGenericMotionListeners.add(onGenericMotionListener);
		}		
	}

	public synchronized void removeOnGenericMotionListener( OnGenericMotionListener onGenericMotionListener )
	{
		this.onGenericMotionListeners.remove(onGenericMotionListener);
	}

	public synchronized void removeAllOnGenericMotionListeners()
	{
		this.onGenericMotionListeners.clear();
	}	
	
	/**
	 * The same list serves both onKeyDown and onKeyUp; a listener tells them apart only through
	 * event.getAction().
	 */
	public synchronized void addOnKeyListener(OnKeyListener onKeyListener)
	{
		if (onKeyListener == null)
		{
			throw new NullPointerException("The given key listener cannot be null.");
		}
		if (!this.onKeyListeners.contains(onKeyListener))
		{
			this.onKeyListeners.add(onKeyListener);
		}
	}

	public synchronized void removeOnKeyListener(OnKeyListener onKeyListener)
	{
		this.onKeyListeners.remove(onKeyListener);
	}

	public synchronized void removeAllOnKeyListeners()
	{
		this.onKeyListeners.clear();
	}	
	
	// ----------------------------------------------------------------------------------------------------
	// Override Methods.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onCreate");
		// Flushes standard output along with the log entry; each logged override does the same.
		System.out.flush();	
		
		super.onCreate(savedInstanceState);
		
		// Listeners see onCreate only after the framework's onCreate has returned; every lifecycle
		// override keeps this order.
		this.notifyOnCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onStart");
		System.out.flush();	
		
		super.onStart();
		
		this.notifyOnStart();
	}

	@Override
	public void onRestart()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onRestart");
		System.out.flush();	
		
		super.onRestart();
		
		this.notifyOnRestart();
	}

	@Override
	public void onResume()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onResume");
		System.out.flush();
		
		super.onResume();
		
		this.notifyOnResume();
	}

	@Override
	public void onPause()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onPause");
		System.out.flush();		
		
		super.onPause();
		
		this.notifyOnPause();
	}

	@Override
	public void onStop()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onStop");
		System.out.flush();	
		
		super.onStop();
		
		this.notifyOnStop();
	}

	@Override
	public void onDestroy()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onDestroy");
		System.out.flush();	
		
		super.onDestroy();
		
		// Listeners run after super.onDestroy has returned, not before it.
		this.notifyOnDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onConfigurationChanged");
		System.out.flush();			
		
		super.onConfigurationChanged(newConfig);
		
		this.notifyOnConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onActivityResult");
		System.out.flush();	
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code, result code and data are passed on unchanged; data may be null, as Android
		// allows for results.
		this.notifyOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "AbstractActivity.onWindowFocusChanged(" + hasFocus + ")");
		System.out.flush();	
		
		super.onWindowFocusChanged(hasFocus);
		
		this.notifyOnWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Unlike the other lifecycle overrides, this one and onLowMemory write no log entry.
		super.onNewIntent(intent);
		
		this.notifyOnNewIntent(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		this.notifyOnLowMemory();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// super.onGenericMotionEvent runs only when no listener returned true, and its result is
		// returned then.
		return this.notifyOnGenericMotionListeners(event) || super.onGenericMotionEvent(event);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// If a listener consumes the key, the superclass never sees it, so default key handling
		// such as back is skipped.
		return this.notifyOnKeyListeners(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return this.notifyOnKeyListeners(keyCode, event) || super.onKeyUp(keyCode, event);
	}
}

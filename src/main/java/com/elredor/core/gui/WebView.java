/*
 * Places an Android web view over the native GL view, builds and rebuilds it on the UI thread, and
 * links page JavaScript with native code. Page events and bridge messages are posted to
 * NativeApplication.processEvent and reach native handlers with the nativePtr given to the
 * constructor. Scripts run three ways: fire and forget through javascript: URLs, synchronously
 * with a Condition wait of up to five seconds, or asynchronously through a map of random tokens.
 * init must run before the other calls have a view to act on. loadURL and loadFromPath destroy and
 * recreate the view, and carry over the remembered rectangle and visibility.
 */
package com.elredor.core.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.Condition;
import com.elredor.core.util.FileSystem;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.core.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView element, shows a webView over the opengl view.<br>
 */
public class WebView implements ApplicationLifeCycleListener
{
	/**
	 * Hosts the web view and the overlay surface; every add and remove of either goes through this
	 * layout on the UI thread.
	 */
	private ViewGroup parentLayout;
	private Activity activity;
	private long nativePtr;
	
	/**
	 * One bridge object is registered on every view that is created, so replies from any rebuilt
	 * page reach the same fields.
	 */
	private JSCallbackObject jsCallbackObject;
	/**
	 * Lets only one synchronous evaluation at a time use cocoonJSResult and condition.
	 */
	private Object cocoonJSLock;
	private String cocoonJSResult;
	/**
	 * Visibility from the last show or hide call, reapplied to each view that loadURL or
	 * loadFromPath creates; it starts as GONE.
	 */
	private int visibility;
	
    /**
     * condition is signalled by the page through CocoonJSResult; webViewCondition is signalled by
     * the native-side runnable in CocoonJSMessageForResult.
     */
    private Condition condition = new Condition( false );
    private Condition webViewCondition = new Condition( false );
	private String webviewResult ;
	/** Callbacks of pending async results, by the token that the page hands back. */
	private Map<String,Long> asyncCallbacks = Collections.synchronizedMap( new HashMap<String,Long>() );
	
	/**
	 * Only stores its arguments; no view exists until init runs.
	 */
	public WebView( Activity _activity, ViewGroup _parentLayout, long _nativePtr )
	{
		parentLayout = _parentLayout;
		activity = _activity;
		nativePtr = _nativePtr;
		cocoonJSLock = new Object();	
		jsCallbackObject = new JSCallbackObject();
		visibility = View.GONE;
	}

	/**
	 * Null before init and after end, and replaced on each load; it is mostly touched on the UI
	 * thread.
	 */
	private  IDTKWebView webView = null;
	/**
	 * Null means the view fills its parent; otherwise width, height, left and top become the
	 * layout size and margins.
	 */
	private Rect rect = null;
	/**
	 * Set on the caller's thread before the load is posted, so getURL reports the requested
	 * address even before the page starts.
	 */
	private String currentURL = "";
	
	private class IDTKWebChromeClient extends WebChromeClient
	{
	    private long MAX_QUOTA = 100 * 1024 * 1024; //100MB
	    
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
        {
        	// A request under the cap is granted in full, so an estimate of 20 MB gets 20 MB; an
        	// estimate of 150 MB leaves the quota at currentQuota.
        	if( estimatedSize < MAX_QUOTA)
            {
                quotaUpdater.updateQuota(estimatedSize);
            }
            else 
            {
                //Keep the current quota.
                quotaUpdater.updateQuota(currentQuota);     
            }
        }
	}
	
	/**
	 * Custom WebView that handles SurfaceView and GLSurfaceView 
	 * compatibility issues.<br>
	 * 
	 * Resets the layer type for Android 4.0 <= X <= 4.0.4<br>
	 */
	public class IDTKWebView extends android.webkit.WebView
	{
		/**
		 * Made once per view; disableWebViewHardwareAcceleration adds it to the parent and
		 * enableWebViewHardwareAcceleration removes it.
		 */
		private SurfaceView overlaySurfaceView = null;		
		private boolean touchEnabled = true;
		
		public IDTKWebView( Context context )
		{
			super( context );
			
			// Together with LOAD_NO_CACHE below, this makes each new view fetch its resources
			// again instead of reading them from the cache.
			this.clearCache( true );
			
			this.setScrollbarFadingEnabled( true );
			this.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
			this.setVerticalScrollBarEnabled( false );
			this.setHorizontalScrollBarEnabled( false );
			
			this.setNetworkAvailable( true );
			this.setFocusableInTouchMode( true );
			this.setFocusable( true );
			this.setHapticFeedbackEnabled( true );
			this.setClickable( true );
			
			this.setWebViewClient( new IDTKWebViewClient() );
			setWebChromeClient(new IDTKWebChromeClient());
			
			// Registers the bridge under the name that the injected javascript: URLs call through
			// window.
			this.addJavascriptInterface( jsCallbackObject, "CocoonJSWebViewCallbackObject" );		
						
			WebSettings settings = this.getSettings();
			settings.setJavaScriptEnabled( true );
			settings.setAllowFileAccess( true );
			
			settings.setLoadsImagesAutomatically( true );
			settings.setBlockNetworkImage( false );
			settings.setBlockNetworkLoads( false );
			settings.setBuiltInZoomControls( false );
			
			settings.setLoadWithOverviewMode( true );
			settings.setUseWideViewPort( true );
			
			settings.setDomStorageEnabled( true );
			settings.setLightTouchEnabled( true );
		
		    // Local database
			settings.setDatabaseEnabled( true );
			// One app-private directory named database holds both the web database and the
			// geolocation database.
			String databasePath 	 = context.getApplicationContext().getDir( "database", Context.MODE_PRIVATE ).getPath();					
			settings.setDatabasePath( databasePath );
			
			// Geolocation database
			settings.setGeolocationDatabasePath( databasePath );
						
			settings.setRenderPriority( WebSettings.RenderPriority.HIGH );
			settings.setCacheMode( WebSettings.LOAD_NO_CACHE );			
			
			overlaySurfaceView = new SurfaceView(getContext());
			overlaySurfaceView.setBackgroundColor(Color.argb(1, 256, 0, 0));
			// Puts the overlay surface above the window, so while it is attached it is drawn over
			// the web view.
			overlaySurfaceView.setZOrderOnTop(true);
						
			fixXHRIssues(settings);			
			fixKeyboardIssues(settings);
			fixTransparencyIssues();
			// API levels 14 and 15 only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			{
				fixHardwareAccelerationIssues();
			}
		}

		/**
		 * Enables or disables touch handling by the webview itself.
		 * @param b Touch activated, true for ON.
		 */
		public void setTouchEnabled(boolean b) 
		{
			touchEnabled = b;
		}
		
		
	    /**
	     * Always returns true, so the event is consumed here. The GL view gets every event whether
	     * or not the web view handled it, and it is looked up on each event because it may be
	     * null.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent motionEvent)
	    {
	    	// The webview handles the touch only when enabled; the GL view always receives it.
	    	if (touchEnabled) 
	    	{
                super.onTouchEvent(motionEvent);
	    	}
			final GLSurfaceView glView = NativeApplication.getInstance().getGLSurfaceView();
	    	if( glView != null ) 
	    	{
	    		glView.dispatchTouchEvent( motionEvent );
	    	}
	        return true;
	    }				

	    /**
	     * Resets the layer type for Android 4.0 <= X <= 4.0.4.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void fixHardwareAccelerationIssues()
	    {
			Log.log( Log.LogLevel.IDTK_LOG_INFO,"Disabling hardware acceleration in the Webview for Android 4.0 <= X <= 4.0.4" );	

	    	// Gives the view no layer, so it is not drawn through a hardware layer on these
	    	// versions.
	    	setLayerType( View.LAYER_TYPE_NONE, null );
	    	
	    }
	    
	    /**
	     * Uses an almost transparent black background for Android 3.0 <= X <= 4.0.4,
	     * a fully transparent one otherwise.
	     */
		private void fixTransparencyIssues()
		{
			// API levels 11 to 15 get an alpha of 1 out of 255 rather than a zero alpha; all other
			// levels get full transparency.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			{				
				Log.log( Log.LogLevel.IDTK_LOG_INFO,"Fixing WebView transparency issues for Android 3.0 <= X <= 4.0.4" );			
	            setBackgroundColor( Color.argb( 1, 0, 0, 0 ) );
			}
			else
			{
				setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		/**
		 * Fixes Android < 3.0 keyboard issues
		 * @param settings
		 */
		private void fixKeyboardIssues(WebSettings settings)
		{
			// Before API 11, taps must move focus to the view so that inputs in the page can get
			// the keyboard.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			{		
				Log.log( Log.LogLevel.IDTK_LOG_INFO,"Fixing WebView keyboard issues for Android < 3.0" );			
				requestFocus(View.FOCUS_DOWN);
		        setOnTouchListener(new View.OnTouchListener() 
		        {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) 
		            {
		            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		            	{
			                switch (event.getAction()) 
			                {
			                    case MotionEvent.ACTION_DOWN:
			                        if (!v.hasFocus()) 
			                        {
			                            v.requestFocus();
			                        }
			                        break;
			                }
		            	}
		                // Returning false lets the view go on handling the touch after focus has
		                // been requested.
		                return false;
		            }
		        });
			}
		}
	    
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void fixXHRIssues(WebSettings settings)
		{
			// API 16 and above; these two setters exist only from that level on, which the
			// TargetApi annotation reflects.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			{
				try
				{
					Log.log( Log.LogLevel.IDTK_LOG_INFO,"Fixing WebView XHR issues for Android > 4.0.3" );			
					// Local pages may read other local files; other origins stay out of their reach.
					settings.setAllowFileAccessFromFileURLs( true );
					settings.setAllowUniversalAccessFromFileURLs( false );
				}
				catch( NullPointerException e)
				{
					Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Fixing XHR issues exception", e);
				}
			}
		}
		
		/**
		 * Sets the webView hardware acceleration OFF by adding an overlay SurfaceView.<br>
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void disableWebViewHardwareAcceleration() 
		{			
			// No overlay is used below API 11 or on API 14 and 15. Elsewhere, calling this twice
			// without enable in between would add a view that already has a parent, which
			// ViewGroup rejects.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
			{
				return;
			}
			else
			{
			    // Index 1 puts the overlay right after the parent's first child rather than at the
			    // end of the child list.
			    parentLayout.addView(overlaySurfaceView, 1, 
	                    new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	                    		                        android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		
		/**
		 * Sets back the webView hardware acceleration ON by removing the overlay SurfaceView.<br>
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void enableWebViewHardwareAcceleration() 
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
			{
				return;
			}
			else
			{
				// Nothing happens if the overlay is not a child of the parent.
				parentLayout.removeView(overlaySurfaceView);
	        }
		}
	}
	
	private class IDTKWebViewClient extends WebViewClient
	{
		/**
		 * Only on API 14 and 15 are asset URLs served here, from app storage through
		 * NativeApplication.loadFile; on every other level this returns null and the view loads
		 * normally.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			{
				WebResourceResponse wr = null;
				if(url.startsWith("file:///android_asset"))
				{
					String filepath = url.substring(("file:///android_asset").length()+1);
					int paramsIndex = filepath.indexOf("?");
					if( paramsIndex > 0 )
					{
						filepath = filepath.substring(0, paramsIndex);
					}
					byte[] file = NativeApplication.loadFile(FileSystem.StorageType.APP_STORAGE, filepath);
					// A missing or empty file leaves wr null, so the view falls back to its own
					// loading.
					if(file != null && file.length > 0 )
					{
						ByteArrayInputStream bais = new ByteArrayInputStream( file );
						try{
							// The type comes from the extension, so index.html maps to text/html;
							// the stream is served as UTF8.
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( filepath ) );
							wr = new WebResourceResponse( mimeType, "UTF8", bais );
							bais.close();
						}
						catch (IOException e) {
							wr = null;
							e.printStackTrace();
						}
					}
				}
				return wr;
			}
			else
			{
				return null;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading( android.webkit.WebView view, String url )
		{
			// Returning false lets the view follow every navigation itself; no link is handled
			// outside it.
			return false;
		}

		@Override
		public void onLoadResource( android.webkit.WebView view, String url )
		{
		}

		/**
		 * Page events are not handed to native code from this UI callback directly; they are
		 * queued through processEvent.
		 */
		@Override
		public void onPageStarted( android.webkit.WebView view, final String url, Bitmap favicon )
		{
			NativeApplication.getInstance().processEvent( new Runnable()
			{
				@Override
				public void run()
				{
					nativeWebViewOnPageStarted( nativePtr );
				}
			} );
		}

		@Override
		public void onPageFinished( android.webkit.WebView view, String url )
		{
			// A URL containing # does not report a finished load. A view that has already been
			// torn down does not report one either.
			if( !url.contains( "#" ) && webView != null )
			{
				// Sets the overview and wide viewport options again after each full load, then
				// notifies native code.
				webView.getSettings().setLoadWithOverviewMode( true );
				webView.getSettings().setUseWideViewPort( true );

				NativeApplication.getInstance().processEvent( new Runnable()
				{
					@Override
					public void run()
					{
						nativeWebViewOnPageLoaded( nativePtr );
					}
				} );
			}
		}

		@Override
		public void onReceivedError( android.webkit.WebView view, final int errorCode, final String description, final String failingUrl )
		{
			NativeApplication.getInstance().processEvent( new Runnable()
			{
				@Override
				public void run()
				{
					nativeWebViewOnPageFailed( nativePtr, errorCode, description, failingUrl );
				}
			} );
		}
	}

	/**
	 * Creates the first view, hidden and holding an empty document, sized by rect if one was set
	 * and filling the parent otherwise. Later calls that check webView do nothing until this has
	 * run on the UI thread.
	 */
	public void init()
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				webView = new IDTKWebView( activity );

				if( rect != null )
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
					layoutParams.leftMargin = rect.left;
					layoutParams.topMargin = rect.top;
					webView.setLayoutParams( layoutParams );
				}
				else
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT );
					webView.setLayoutParams( layoutParams );
				}
				webView.loadData( "<html></html>", "text/html", "UTF-8" );				
				webView.setVisibility( View.GONE );
				parentLayout.addView( webView );
			}
		} );
	}
	
	/**
	 * Removes and destroys the view and clears the field, so later show, hide and evaluate calls
	 * do nothing until init runs again.
	 */
	public void end()
	{
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( webView != null )
				{
					parentLayout.removeView( webView );
					webView.destroyDrawingCache();
					webView.destroy();
					webView = null;
					System.gc();
				}
				webView = null;
			}
		} );
	}
	

	/**
	 * Toggles the overlay surface on the UI thread; it does nothing if no view exists.
	 */
	public void setHwAccelerationEnabled(final boolean enabled)
	{
		 activity.runOnUiThread( new Runnable()
		 {
			public void run()
			{
				if( webView != null )
				{
					if (enabled)
					{
						webView.enableWebViewHardwareAcceleration();
					} 
					else
					{
						webView.disableWebViewHardwareAcceleration();						
					}
				}
			}
		} );
	}

	/**
	 * The current view is used without a null check, so init must have run first. A fresh view
	 * replaces the old one each time, which drops any state the old page held.
	 */
	public void loadURL( final String url )
	{
		currentURL = url;
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				parentLayout.removeView( webView );
				
				webView.destroyDrawingCache();
				webView.destroy();
				webView = null;
				System.gc();

				webView = new IDTKWebView( activity );
				if( rect != null )
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
					layoutParams.leftMargin = rect.left;
					layoutParams.topMargin = rect.top;
					webView.setLayoutParams( layoutParams );
				}
				else
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT );
					webView.setLayoutParams( layoutParams );
				}

				// Native bindings are restored before the load goes back to the UI thread, so they
				// are in place before the new page starts.
				NativeApplication.getInstance().processEvent(new Runnable()
				{
					@Override
					public void run()
					{

						nativeWebViewRestoreAllJSBindingsAndDependencies( nativePtr );
						
						activity.runOnUiThread( new Runnable()
						{
							public void run()
							{
								// The new view picks up the visibility from the last show or hide,
								// so a hidden view stays hidden across loads.
								webView.loadUrl( url );
								webView.setVisibility(visibility);
								// An earlier load may have added this view already.
								parentLayout.removeView( webView );
								parentLayout.addView( webView );
							}
						} );
						
					}
				} );
			}
		} );
	}

	/**
	 * Rebuilds the view in the same order as loadURL. The path goes unchanged to loadUrl, so it
	 * has to be a form the view can load as a URL.
	 */
	public void loadFromPath( final String path )
	{
		currentURL = path;
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				parentLayout.removeView(webView);
				
				webView.destroyDrawingCache();
				webView.destroy();
				webView = null;
				System.gc();

				webView = new IDTKWebView( activity );
				if( rect != null )
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
					layoutParams.leftMargin = rect.left;
					layoutParams.topMargin = rect.top;
					webView.setLayoutParams( layoutParams );
				}
				else
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT );
					webView.setLayoutParams( layoutParams );
				}
				NativeApplication.getInstance().processEvent(new Runnable()
				{
					@Override
					public void run()
					{

						nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
						
						activity.runOnUiThread( new Runnable()
						{
							public void run()
							{
								webView.loadUrl( path );
								webView.setVisibility(visibility);
								// An earlier load may have added this view already.
								parentLayout.removeView( webView );
								parentLayout.addView( webView );
							}
						} );
						
					}
				} );
			}
		} );
	}

	/**
	 * Returns the last requested address; redirects and in-page navigation do not change it.
	 */
	public String getURL()
	{	
		return currentURL;
	}

	/**
	 * The null check runs on the caller's thread; the visibility field and the view are updated
	 * later on the UI thread.
	 */
	public void show()
	{
		if( webView != null )
		{
			activity.runOnUiThread( new Runnable(){
				public void run()
				{
					visibility = View.VISIBLE;
					webView.setVisibility(visibility);
				}
			});
		}
	}

	public void hide()
	{
		if( webView != null ){
			activity.runOnUiThread( new Runnable(){
				public void run()
				{
					visibility = View.GONE;
					webView.setVisibility(visibility);
				}
			});	
		}
	}

	/**
	 * Reads the view's applied state, so right after show is called this can still return false
	 * until the posted update has run.
	 */
	public boolean isVisible()
	{
		if ( webView != null )
		{
			return webView.getVisibility() == View.VISIBLE;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Leaves rect unchanged, so the next loadURL or loadFromPath sizes its new view by rect again.
	 */
	public void setFullScreen()
	{
		if( webView != null ){
			activity.runOnUiThread( new Runnable(){
				public void run(){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT );
					webView.setLayoutParams( layoutParams );

				}
			});		
		}
	}

	/**
	 * rect is stored even when no view exists, so init and later loads use it. Rect(10, 20, 110,
	 * 220) gives a 100 by 200 view with margins of 10 and 20.
	 */
	public void setRectangle( final Rect _rect )
	{
		rect = _rect;
		if( webView != null ){
			activity.runOnUiThread( new Runnable(){
				public void run(){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( _rect.width(), _rect.height() );
					layoutParams.leftMargin = _rect.left;
					layoutParams.topMargin = _rect.top;
					webView.setLayoutParams( layoutParams );

				}
			});		
		}

	}

	public Rect getRectangle()
	{
		return rect;	
	}

	/**
	 * Runs the script as a javascript: URL; any result is thrown away.
	 */
	public void evaluateJSScript( final String js )
	{
		if( webView != null )
		{
			activity.runOnUiThread( new Runnable(){
				public void run(){
					webView.loadUrl( "javascript:" + js );
				}
			} );		
		}
	}

	/**
	 * The token is in the map before the script is posted, so a reply cannot arrive before it is
	 * registered. The first URL stores the result in the page global __ret, and the second passes
	 * it to the bridge with the token. With no view, the callback is never registered and never
	 * called.
	 */
	public void evaluateJSScriptAsyncResult( final String js, final long callback )
	{
		if( webView != null ) 
		{
			// The page gets a token for the callback, never the callback itself.
			final String token = UUID.randomUUID().toString();
			asyncCallbacks.put( token, callback );
			activity.runOnUiThread( new Runnable() 
			{
				public void run()
				{
					webView.loadUrl( "javascript:var __ret=null ; __ret=" + js + ";" );
					webView.loadUrl( "javascript:window.CocoonJSWebViewCallbackObject.CocoonJSResultAsync(__ret,'"+ token + "');");
				}
			});
		}
	}
	
	/**
	 * Evaluate a Java Script string without throwing any event.<br>
	 * 
	 * @param js Java Script string to evaluate.
	 * @return the js evaluation result;
	 */
	public String evaluateJSScriptForResult( final String js )
	{
		// Blocks the caller for up to five seconds while the page replies through CocoonJSResult.
		// On a timeout or a null reply it returns an empty string.
		synchronized (cocoonJSLock) 
		{
			if( webView != null )
			{
				// Reset before the script is posted, so a signal left over from an earlier call
				// cannot end this wait.
				condition.reset();
				cocoonJSResult = null;
				activity.runOnUiThread( new Runnable() 
				{
					public void run() 
					{
						webView.loadUrl( "javascript:var __ret=null ; __ret=" + js + ";" );
						webView.loadUrl( "javascript:window.CocoonJSWebViewCallbackObject.CocoonJSResult(__ret);");
					}
				} );
				
				try 
				{
					condition.wait_for_true(5000L);
				} 
				catch (InterruptedException e1) 
				{
					e1.printStackTrace();
					Thread.currentThread().interrupt();
				} 
				catch (Condition.Timed_out e) 
				{
					Log.log( Log.LogLevel.IDTK_LOG_ERROR,"Javascript code evaluation took more than 5 secs to complete: "+js);
				}
			}
		}

		return cocoonJSResult == null ? "" : cocoonJSResult;
	}

	/**
	 * Methods called from page JavaScript. They run on the web view's bridge thread, not the UI
	 * thread.
	 */
	public class JSCallbackObject 
	{
		private Object webViewLock = new Object();
		
		@JavascriptInterface
		public void log(String msg)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "CocoonJSWebViewCallbackObject.log: " + msg);
		}
		
		@JavascriptInterface
		public void CocoonJSResult( String ret ) 
		{
			// The result is written before the signal, so the waiting caller reads it once woken.
			cocoonJSResult = ret;
			condition.set_true();
		}

		@JavascriptInterface
		public void CocoonJSMessageBinary( final String message,final String data )
		{
			if( message != null && message.length() > 11 && message.substring( 0, 11 ).equalsIgnoreCase( "cocoonjb://" ) )
			{
				NativeApplication.getInstance().processEvent( new Runnable()
				{
					@Override
					public void run()
					{
						// Each char becomes two bytes, high byte first, so the char 0x0141 gives
						// 0x01 and then 0x41, and three chars give six bytes.
						char chars[] = data.toCharArray();
						byte bytes[] = new byte[chars.length * 2];
					    for (int i = 0; i < chars.length; i++) 
					    {
					    	bytes[i * 2] = (byte) (chars[i] >> 8);
					    	bytes[i * 2 + 1] = (byte) chars[i];
					    }
						nativeWebViewProcessMessageBinary( nativePtr, message,bytes );
					}
				} );
			}
		}

		@JavascriptInterface
		public void CocoonJSMessage( final String message )
		{
			if( message != null && message.length() > 11 && message.substring( 0, 11 ).equalsIgnoreCase( "cocoonjs://" ) )
			{
				NativeApplication.getInstance().processEvent( new Runnable()
				{
					@Override
					public void run()
					{
						nativeWebViewProcessMessage( nativePtr, message );
					}
				} );
			}
		}

		/**
		 * Blocks the bridge thread until native code has handled the message, for up to five
		 * seconds. A message without the prefix leaves the result null, but the condition is still
		 * set, so the call returns null at once.
		 */
		@JavascriptInterface
		public String CocoonJSMessageForResult( final String message )
		{
			synchronized (webViewLock) 
			{
				webViewCondition.reset();
				webviewResult = null;
	
				NativeApplication.getInstance().processEvent( new Runnable()
				{
					@Override
					public void run()
					{
						if( message != null && message.length() > 11 && message.substring( 0, 11 ).equalsIgnoreCase( "cocoonjs://" ) )
						{
							webviewResult = nativeWebViewProcessMessageForResult( nativePtr, message );						
						} 
	
						if( webviewResult != null )
						{
							// Strips one pair of enclosing double quotes, so "abc" becomes abc;
							// because .* is greedy, "a"b" becomes a"b. Text without enclosing
							// quotes is returned as it is.
							Pattern p = Pattern.compile( "^\"(.*)\"$" );
							Matcher m = p.matcher( webviewResult );
	
							if( m.find() )
							{
								webviewResult = m.group( 1 );
							}
						}
						webViewCondition.set_true();						
					}
				} );

				try 
				{
					webViewCondition.wait_for_true( 5000L );
				} 
				catch( InterruptedException e )
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
				} 
				catch( Condition.Timed_out e )
				{
					Log.log( Log.LogLevel.IDTK_LOG_ERROR,"Javascript code evaluation took more than 5 secs to complete: "+ message );
				}
			}

			// Null after a timeout or for a message without the prefix.
			return webviewResult;
		}
		
		@JavascriptInterface
		public void CocoonJSResultAsync( final String message, final String token)
		{
			// Removing the token means each one is used once; an unknown or repeated token is
			// ignored.
			final Long callback = asyncCallbacks.remove( token );
			if( callback == null )
			{
				return;
			}
			NativeApplication.getInstance().processEvent( new Runnable()
			{
				@Override
				public void run()
				{
					nativeWebViewProcessResultAsync( callback, message );
				}
			} );
		}
	}

	//event handlers
	native void nativeWebViewProcessResultAsync( long nativePtr, String message );

	/**
	 * Native handlers; each takes the nativePtr given to the constructor, apart from the async
	 * result handler, which takes the callback value registered for its token.
	 */
	native void nativeWebViewProcessMessageBinary( long nativePtr, String message, byte[] data );	

	native String nativeWebViewProcessMessageForResult( long nativePtr, String message );

	native void nativeWebViewProcessMessage( long nativePtr, String message );

	native void nativeWebViewOnPageFailed( long nativePtr, int errorCode, String description, String failingUrl );

	native void nativeWebViewOnPageLoaded( long nativePtr );

	native void nativeWebViewOnPageStarted( long nativePtr );	

	/**
	 * Called by loadURL and loadFromPath before each new page is loaded.
	 */
	native void nativeWebViewRestoreAllJSBindingsAndDependencies( long nativePtr );

	/**
	 * Most lifecycle and touch callbacks are empty; touches reach the GL view through onTouchEvent
	 * instead.
	 */
	@Override
	public void applicationLaunched( int width, int height )
	{}

	@Override
	public void applicationTick()
	{}

	@Override
	public void applicationFinished()
	{}

	@Override
	public void applicationSuspending()
	{}

	@Override
	public void applicationSuspended()
	{}

	/**
	 * On resume, asks the view to measure and lay itself out again on the UI thread.
	 */
	@Override
	public void applicationActivatingFromSuspension()
	{
		if( webView != null )
		{
			activity.runOnUiThread( new Runnable(){
				public void run(){
					webView.requestLayout();
				}
			} );
		}
	}

	@Override
	public void applicationActivated()
	{}

	@Override
	public void applicationResized( int width, int height )
	{}

	public void applicationOrientationChanging( int _orientation )
	{}

	public void applicationOrientationChanged( int _orientation )
	{}

	@Override
	public void applicationHandleContent( int requestCode, int resultCode, Intent data )
	{}

	@Override
    public void applicationTouchBegins( int nPointerIndex, float fX, float fY )
	{}

	@Override
    public void applicationTouchesMoved( int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[] )
	{}

	@Override
    public void applicationTouchEnds( int nPointerIndex, float fX, float fY )
	{}

	@Override
    public void applicationTouchesCancelled( int anPointerIndexes[], float atfCoordsX[], float atfCoordsY[] )
	{}
}

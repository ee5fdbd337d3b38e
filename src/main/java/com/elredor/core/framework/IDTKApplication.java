package com.elredor.core.framework;

import android.app.Application;

/**
 * The application behind every game built on the engine.
 */
public class IDTKApplication extends Application {
}

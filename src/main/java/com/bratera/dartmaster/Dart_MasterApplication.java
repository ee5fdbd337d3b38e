/*
 * Loads the CocoonJSLib native library at class initialization, before any IDTKApplication
 * behavior runs.
 */
package com.bratera.dartmaster;

import com.elredor.core.framework.IDTKApplication;

public class Dart_MasterApplication extends IDTKApplication {
	static {
		System.loadLibrary("CocoonJSLib");
	}
}

package com.elredor.core.util;

/**
 * Where the engine's files are kept.
 */
public class FileSystem {
	// ----------------------------------------------------------------------------------------------------
	// Types.
	public enum StorageType
	{
		/**
		 * The app's own files: its assets.
		 */
		APP_STORAGE
	}
}

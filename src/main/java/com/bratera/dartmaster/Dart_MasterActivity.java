/*
 * Subclasses NativeApplicationActivity without adding members, so all behavior is inherited.
 */
package com.bratera.dartmaster;

import com.elredor.core.framework.NativeApplicationActivity;

public class Dart_MasterActivity extends NativeApplicationActivity {
}

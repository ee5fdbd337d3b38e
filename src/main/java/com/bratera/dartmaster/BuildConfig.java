package com.bratera.dartmaster;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

package com.prilatia.client.android;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}

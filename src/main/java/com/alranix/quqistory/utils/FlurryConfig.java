/*
 * Holds one API key as a shared compile-time constant.
 */
package com.alranix.quqistory.utils;

public class FlurryConfig {
  public static final  String API_KEY = "YOUR_FLURRY_API_KEY";
}

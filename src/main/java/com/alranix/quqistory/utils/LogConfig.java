/*
 * Defines one shared tag string constant for log calls.
 */
package com.alranix.quqistory.utils;

/**
 * Log配置
 */
public class LogConfig {
	public static final String TAG = "QuQiStory";
}

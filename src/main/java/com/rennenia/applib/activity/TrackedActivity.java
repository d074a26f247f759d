package com.rennenia.applib.activity;

/**
 * An activity whose screen is tracked under an id.
 */
public interface TrackedActivity {

	String getTrackingId();
}

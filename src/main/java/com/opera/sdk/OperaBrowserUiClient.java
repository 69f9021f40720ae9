package com.opera.sdk;

/**
 * Interface for receiving OperaBrowserUiView events.
 */
public interface OperaBrowserUiClient {

	/**
	 * Called when Browser UI requests exit.
	 */
	void onExit();
}

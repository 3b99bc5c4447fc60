/*
 * Callbacks ZtHttpRequest uses to hand back a reply body or error text.
 */
package com.dortevik.zentimer;

public interface ZtHttpRequestDelegate
{
	void onComplete(String data);
	void onError(String errStr);
}

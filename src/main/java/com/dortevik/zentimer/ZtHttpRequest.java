/*
 * Each doRequest call starts its own thread with a fresh DefaultHttpClient, so the caller is not
 * blocked and several requests may run at once. The delegate's callbacks therefore run on that
 * worker thread, not on the caller's. A reply body is delivered only for status 200; any other
 * status or thrown exception becomes an error string.
 */
package com.dortevik.zentimer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

// Runs a GET (no data) or a JSON POST on a background thread and
// reports the result to the delegate.
public class ZtHttpRequest
{
	/**
	 * Fixed at construction; doRequest copies both fields into finals for the thread.
	 */
	String mUrl = null;
	ZtHttpRequestDelegate mDelegate = null;
	
	public ZtHttpRequest(String url, ZtHttpRequestDelegate delegate)
	{
		super();
		mDelegate = delegate;
		mUrl = url;
	}
	
	public boolean doRequest(String data)
	{
		final String urlFinal = mUrl;
		final String dataFinal = data;
		final ZtHttpRequestDelegate delegateFinal = mDelegate;
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try
				{
					HttpResponse response;
					
					if (dataFinal != null)
					{
						HttpPost httpost = new HttpPost(urlFinal);
						// The body is encoded as UTF-8, while the reply is read with the
						// platform's default charset.
						StringEntity se = new StringEntity(dataFinal, "UTF-8");
						httpost.setEntity(se);
						httpost.setHeader("Accept", "application/json");
						httpost.setHeader("Content-type", "application/json");
						response = httpclient.execute(httpost);
					}
					else
					{
						response = httpclient.execute(new HttpGet(urlFinal));
					}
					int rCode = response.getStatusLine().getStatusCode();
					if (rCode == 200)
					{
						BufferedReader br =
				            new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						StringBuilder sb = new StringBuilder();
						String line;
						// readLine drops line breaks, so a reply of two lines 'a' and 'b' reaches
						// onComplete as 'ab'.
						while (true)
						{
							line = br.readLine();
							if (line == null)
							{
								break;
							}
							sb.append(line);
						}
			
						if (delegateFinal != null)
						{
							delegateFinal.onComplete(sb.toString());
						}
					}
					else
					{
						if (delegateFinal != null)
						{
							// For example a 404 reply reports 'Status Code: 404'.
							delegateFinal.onError("Status Code: " + rCode);
						}
					}
				}
				catch (Exception e)
				{
					Log.i("22ZenTimer", "#### In run() - got exception:" + e);
					if (delegateFinal != null)
					{
						delegateFinal.onError("Exception: " + e);
					}
				}
				finally
				{
					// Closes the connection, whether or not its reply was read.
					httpclient.getConnectionManager().shutdown();
				}
			}
		});
		thread.start();
		
		// Returns true as soon as the thread starts; the outcome arrives only through the
		// delegate.
		return true;
	}
}

/*
 * A Thread subclass that stores the Context it is built with; run has an empty body, so a started
 * thread returns at once.
 */
package at.hale.toolkit;

import android.content.Context;

class HeartbeatThread extends Thread
{

	private static String URL = "http://203.0.113.18:3000/";
	@SuppressWarnings("unused")
	private static long LAST_CONTACT = 0;
	
	private final Context mContext;
	
	HeartbeatThread(Context c)
	{
		mContext = c;
	}
	
	@Override
	public void run()
	{
	}
}

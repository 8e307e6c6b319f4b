/*
 * Broadcast receiver whose onReceive ignores every intent, so receiving has no effect.
 */
package com.quavebex.djparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

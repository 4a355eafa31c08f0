/*
 * Broadcast receiver whose onReceive ignores every intent, so delivering one has no effect.
 */
package com.mivorio.dev513556.app473897;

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

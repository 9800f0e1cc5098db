/*
 * A broadcast receiver whose onReceive ignores its context and intent, so every broadcast it gets
 * has no effect.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(@SuppressWarnings("unused") Context ctxt, @SuppressWarnings("unused") Intent intent){
	}
}

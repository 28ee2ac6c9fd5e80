/*
 * Passes each received power broadcast on to MainActivity's updateBatteryStatus. The event is
 * dropped when no MainActivity instance is set.
 */
package com.dalrenex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Power", "receive power event");
		if (MainActivity.mThisActivity != null)
			MainActivity.mThisActivity.updateBatteryStatus(intent);
	}

}

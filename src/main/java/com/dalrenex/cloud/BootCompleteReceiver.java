/*
 * Starts DropFolderService on every broadcast delivered here, whatever the intent's action.
 */
package com.dalrenex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//boot done run the service
public class BootCompleteReceiver extends BroadcastReceiver 
{
	@Override
    public void onReceive(Context context, Intent intent) 
	{
	    Intent myIntent = new Intent(context, DropFolderService.class);
	    context.startService(myIntent);
	}
}

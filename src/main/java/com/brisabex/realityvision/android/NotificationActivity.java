/*
 * Shows a command notification screen whose title depends on the optional "type" extra, and closes
 * itself when a ClientService command broadcast arrives. The receiver is registered in onCreate
 * and unregistered in onDestroy. On a broadcast it first finishes the MessageFragment held in the
 * layout, then finishes the activity.
 */
package com.brisabex.realityvision.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lansaria.insight32.android.R;

public final class NotificationActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessageListFragment.Type type = MessageListFragment.Type.INBOX;
		String typeString = getIntent().getStringExtra("type");
		if (typeString != null)
			type = Enum.valueOf(MessageListFragment.Type.class, typeString);
		
		setTitle(type==MessageListFragment.Type.INBOX?R.string.command_notify_title:R.string.command_details_title);
		setContentView(R.layout.notification);
		registerReceiver(commandReceiver, new IntentFilter(ClientService.ACTION_COMMAND));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}
	
	// a new command arrived: close the shown one and this activity
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MessageFragment blocking = (MessageFragment) getSupportFragmentManager().
					findFragmentById(R.id.notificationFragment);
			blocking.finish(false, "");
			finish();
		}
	};
}

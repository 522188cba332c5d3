/*
 * Builds the launcher menu as a list of text-and-icon items, in which each item's drawable ID
 * doubles as its identity: onItemClick switches on that ID to decide which activity to start or
 * which broadcast to send. The list owns an adapter that draws each row and appends the history
 * count to the history entry. setHistoryCount stores the count and redraws the rows. The transmit
 * entry is added only on devices with a camera, so list positions shift by one without one.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import java.util.ArrayList;
import java.util.List;

public class LauncherList extends ArrayList<LauncherList.ListItem> {

	/**
	 * An imageResourceId of -1 makes getView clear the icon.
	 */
	protected static class ListItem {
		int imageResourceId;
		String text;

		public ListItem(String text, int imageResourceId) {
			this.text = text;
			this.imageResourceId = imageResourceId;
		}

	}

	/**
	 * This is an inner class so that getView can read the enclosing list's historyCount.
	 */
	protected class ListItemAdapter extends ArrayAdapter<LauncherList.ListItem> {

		public ListItemAdapter(Context context, List<LauncherList.ListItem> objects) {
			// The layout given to super is never used, because getView inflates launcher_list_item
			// itself.
			super(context, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.launcher_list_item,
						null);
			}

			// Rows follow the ListView's enabled state: a disabled list draws icons at alpha 127
			// of 255 and disables the text.
			boolean enabled = parent.isEnabled();
			ImageView v = (ImageView) convertView.findViewById(R.id.icon);
			ListItem item = getItem(position);
			String text = item.text;
			// With a count of 3, an item text of "X" becomes "X (3)"; a count of 0 or less adds
			// nothing.
			if ((item.imageResourceId == R.drawable.launcher_history) 
					&& (historyCount > 0)) {
				text += String.format(" (%d)", historyCount);
			}
			if (item.imageResourceId != -1) {
				v.setImageResource(item.imageResourceId);
			} else {
				v.setImageBitmap(null);
			}
			v.setAlpha(enabled ? 255 : 127);
			TextView tv = (TextView) convertView.findViewById(R.id.firstLine);
			tv.setEnabled(enabled);
			tv.setText(text);
			return convertView;
		}

	}

	private Context context;
	private boolean hasCamera;

	private ListItemAdapter adapter;
	private int historyCount;
	private static final long serialVersionUID = -8512516541982359252L;

	public LauncherList(Context context) {
		this.context = context;
		this.hasCamera = context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// The array needs at least four entries. Entry 0 is used only with a camera, so without
		// one the list holds three items at positions 0 to 2: view, history and alert.
		String[] items = context.getResources().getStringArray(R.array.launcher_items);

		if (hasCamera) {
			add(new ListItem(items[0], R.drawable.launcher_transmit));
		}

		add(new ListItem(items[1], R.drawable.launcher_view));
		add(new ListItem(items[2], R.drawable.launcher_history));
		add(new ListItem(items[3], R.drawable.launcher_alert));

		adapter = new ListItemAdapter(context, this);
	}

	public void onItemClick(int position) {
		ListItem item = get(position);
		// Dispatch relies on every item having a distinct drawable.
		switch (item.imageResourceId) {
		case R.drawable.launcher_alert:
			// Matches the widget's alert button: it opens TransmitActivity in alert mode with a
			// camera, and otherwise broadcasts the ALERT status.
			if (hasCamera) {
				Intent alertIntent = new Intent(context, TransmitActivity.class);
				alertIntent.putExtra("alert", true);
				context.startActivity(alertIntent);
				break;
			} else {
				Intent i = new Intent(ClientService.ACTION_CLIENT_STATUS);
				i.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.ALERT
						.toString());
				context.sendBroadcast(i);
				break;
			}

		case R.drawable.launcher_transmit:
			context.startActivity(new Intent(context, TransmitActivity.class));
			break;
		case R.drawable.launcher_view:
			context.startActivity(new Intent(context, VideoCategoriesActivity.class));
			break;
		case R.drawable.launcher_history:
			context.startActivity(new Intent(context, HistoryActivity.class));
			// Redraws the rows so the history label reflects the current historyCount.
			adapter.notifyDataSetChanged();
			break;
		}
	}

	public ListItemAdapter getAdapter() {
		return adapter;
	}

	protected void setHistoryCount(int count) {
		historyCount = count;
		adapter.notifyDataSetChanged();
	}

	public int getHistoryCount() {
		return historyCount;
	}
}

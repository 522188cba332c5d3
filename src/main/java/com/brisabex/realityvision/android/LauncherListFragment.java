/*
 * Hosts a LauncherList in a ListFragment. The list is created in onActivityCreated, its adapter is
 * installed, item clicks are forwarded to it by position, and its history count is refreshed from
 * the inbox message count on every resume. list stays null until onActivityCreated, so
 * setHistoryCount works only after that point.
 */
package com.brisabex.realityvision.android;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LauncherListFragment extends ListFragment {
	private LauncherList list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list = new LauncherList(getActivity());
		setListAdapter(list.getAdapter());
		getListView().setTextFilterEnabled(false);
		Compatibility.setOverscrollFooter(getListView(), null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onActivityCreated, so list is already set by the time this is
		// called.
		setHistoryCount(ServiceManager.getInstance().getInboxMessageCount());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		list.onItemClick(position);
	}

	protected void setLauncherEnabled(boolean enabled) {
		ListView view = getListView();
		view.setFocusable(enabled);
		view.setFocusableInTouchMode(enabled);
		view.setEnabled(enabled);

		/*
		 * The adapter isn't notified of the text color change, force refresh of
		 * the list's visibility
		 */
		if (view.getAdapter() != null) {
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) view.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	protected void setHistoryCount(int count) {
		list.setHistoryCount(count);
	}
}

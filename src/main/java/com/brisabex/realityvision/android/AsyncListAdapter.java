/*
 * Endless-list adapter: while more items are expected, it reports one extra row past the data and
 * renders that row as a loading indicator. Displaying that row calls the subclass's
 * asyncLoadMoreItems unless a load is already running. Subclasses render real items through the
 * four-argument getView and call setHasMoreItems(false) once the source is exhausted, which
 * removes the extra row.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import java.util.List;

public abstract class AsyncListAdapter<T> extends ArrayAdapter<T> {
	
	private List<T> list;
	private boolean hasMoreItems;
	private String loadingText;
	
	
	public AsyncListAdapter(Context context, int textViewResourceId, String loadingText, List<T> objects) {
		super(context, textViewResourceId, objects);
		list = objects;
		this.hasMoreItems = true;
		this.loadingText = loadingText;
	}
	
	
	public List<T> getList() {
		return list;
	}
	
	
	@Override
	public int getCount() {
		int count = super.getCount();
		
		// Example: 20 items with more expected gives 21 rows, position 20 being the loading row.
		if (hasMoreItems) {
			count++;
		}

		return count;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// The loading row's position equals the data count, and getCount only exposes that
		// position while hasMoreItems is true.
		if (position == super.getCount()) {
			if (!isLoading()) {
				asyncLoadMoreItems();
			}
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.progress_list_item, null);
			
			TextView first = (TextView)view.findViewById(R.id.firstLine);
			first.setText(loadingText);
			
		} else {
			T item = getItem(position);
			// A recycled loading-row view is passed on as null, so the subclass never reuses the
			// progress layout for a real item.
			view = getView(
					position,
					item,
					convertView != null && convertView.getId() == R.id.progressListItem ? null : convertView,
					parent);
		}
		
		return view;
	}
	
	
	@Override
	public T getItem(int position) {
		// Returns null for the loading row instead of indexing past the end of the backing list.
		return hasMoreItems && position == super.getCount() ? null : super.getItem(position);
	}
	
	
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		// Notifying makes the list re-query getCount, adding or dropping the loading row.
		notifyDataSetChanged();
	}

	
	public abstract void asyncLoadMoreItems();
	
	public abstract boolean isLoading();
	
	public abstract View getView(int position, T item, View convertView, ViewGroup parent);
}

/*
 * Shows a recipient picker with two expandable sections: groups at index 0 and signed-on users at
 * index 1, where several rows can be checked. The adapter takes each section's list from the
 * shared State if it is already there. Otherwise it starts a background task for that section and
 * writes the result back into State, so a recreated dialog reuses loaded data. When the dialog
 * appears, recipients saved in State are checked again. The positive button turns checked rows
 * into Recipient objects, stores them in State and opens the next dialog with the same State.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.ws.rs.data.Group;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.data.RecipientType;
import com.brisabex.realityvision.ws.rs.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class GroupUserSelectionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, ExpandableListView.OnChildClickListener {
	private static Logger log = Logger.getLogger(GroupUserSelectionDialogFragment.class.getName());
	
	/**
	 * Shared with the adapter and the next dialog; setState must run before onCreateDialog, since
	 * the adapter constructor reads it at once.
	 */
	private State state;
	private ExpandableListView listView;
	
	/**
	 * The retained instance keeps state across activity recreation, such as rotation.
	 */
	public GroupUserSelectionDialogFragment() {
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rebuilt with each dialog; getRecipientList and setRecipientList read this field, so they
		// only work after onCreateDialog.
		listView = new ExpandableListView(getActivity());
		
		listView.setAdapter(new AsyncLoadGroupUsersAdapter(getActivity(),state));
		
		// Both sections are expanded because getCount and flat positions cover only visible rows,
		// and the selection code walks those positions.
		listView.expandGroup(0);
		listView.expandGroup(1);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setGroupIndicator(null);
		listView.setOnChildClickListener(this);
		// Returning true consumes the click, so a section can never be collapsed and its children
		// stay in the flat list.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				return true;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = builder
		    .setView(listView)
			.setTitle(R.string.recipients_label)
			.setPositiveButton(R.string.dialog_button_next, this)
			.setNegativeButton(R.string.dialog_button_cancel, this)
			.setIcon(0)
			.create();
		
		// Runs once the buttons exist; the earlier selection is checked first, so Next is enabled
		// only when at least one row ends up checked.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if( state != null ) {
					setRecipientList(state.getRecipients());
				}
				
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(listView.getCheckedItemIds().length > 0);
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		// A recreated activity shows the retained instance's dialog again, so the old dialog's
		// dismissal must not reach onDismiss, which would remove the fragment.
		if (getDialog() != null)
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		switch(whichButton) {
		// Only the positive button is handled; any other button just lets the dialog close. The
		// cast requires state to actually be a SendVideoMessageDialogFragment.State, or it throws
		// ClassCastException.
		case AlertDialog.BUTTON_POSITIVE:
			state.setRecipients(getRecipientList());
			SendVideoMessageDialogFragment fragment = new SendVideoMessageDialogFragment((SendVideoMessageDialogFragment.State) state);
			fragment.show(this.getFragmentManager(), null);
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
		boolean handled = true;
		boolean hasChecked = false;

		// getChild returns null while a section has no list (loading or failed), so the single
		// placeholder row is never toggled and the click is reported as unhandled.
		Object child = list.getExpandableListAdapter().getChild(groupPosition,childPosition);
		if( child != null ) {
			long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			int index = list.getFlatListPosition(packedPosition);
			// Flips the row at its flat position, then enables Next only if any row remains
			// checked.
			list.setItemChecked(index, !list.isItemChecked(index));
			int numChecked = list.getCheckedItemIds().length;
			((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( numChecked > 0 ? true : hasChecked );
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	public void setState( State state ) {
		this.state = state;
	}

	/**
	 * Maps checked flat positions back to section and child. Example: groups [All Users, Sales],
	 * users [bob] gives flat rows 0 Groups header, 1 All Users, 2 Sales, 3 Users header, 4 bob; a
	 * check at 4 unpacks to group 1, child 0, giving a USER recipient for bob.
	 */
	public List<Recipient> getRecipientList() {
		ArrayList<Recipient> list = new ArrayList<Recipient>();
		
		for(int index = 0; index < listView.getCount(); index++) {
			if( listView.isItemChecked(index) ) {
				long packedPos = listView.getExpandableListPosition(index);
				int group = ExpandableListView.getPackedPositionGroup(packedPos);
				int child = ExpandableListView.getPackedPositionChild(packedPos);
				Object item = listView.getExpandableListAdapter().getChild(group,child);

				Recipient r = new Recipient();
				if( item instanceof User ) {
					User u = (User) item;
					r.setType(RecipientType.USER);
					r.setId(u.getUserId());
					r.setName(u.getUsername());
				} else if( item instanceof Group ) {
					Group g = (Group) item;
					r.setType(RecipientType.GROUP);
					r.setId(g.getId());
					r.setName(g.getName());
				}
				
				if( r != null ) {
					list.add(r);
				}
			}
		}
		
		return list;
	}

	/**
	 * GROUP recipients are searched in section 0 and all other types in section 1, matched by id
	 * alone. While a section is still loading, its only child is null, so its recipients are not
	 * checked again here.
	 */
	public void setRecipientList(List<Recipient> list) {
		if( list != null ) {
			for( Recipient recipient : list ) {
				int group = 0;
				if( recipient.getType() == RecipientType.GROUP ) {
					group = 0;
				} else {
					group = 1;
				}
				
				for(int child = 0; child < listView.getExpandableListAdapter().getChildrenCount(group); child++) {
					// Stays -1 when the child is neither a Group nor a User, as with the loading
					// placeholder.
					int userId = -1;
					Object item = listView.getExpandableListAdapter().getChild(group, child);
					if( item instanceof Group ) {
						userId = ((Group)item).getId();
					} else if( item instanceof User ) {
						userId = ((User)item).getUserId();
					}
					
					if( recipient.getId() == userId ) {
						long packedPosition = ExpandableListView.getPackedPositionForChild(group, child);
						int index = listView.getFlatListPosition(packedPosition);
						listView.setItemChecked(index, true);
					}
				}
			}
		}
	}
	
	/**
	 * Fetches signed-on users with the argument false; any exception is logged and null is
	 * returned, which onPostExecute records as a failed load.
	 */
	private static class AsyncLoadUsersTask extends AsyncTask<ServiceContext, Void, List<User>> {
		@Override
		protected List<User> doInBackground(ServiceContext... params) {
			List<User> users = null;
			try {
				users = params[0].getUserStatusService().getSignedOnUsers(false);
			} catch (Exception e) {
				log.warning("load users failed: "+e);
			}
			return users;
		}
	}
	
	/**
	 * Same pattern for groups: only params[0] is used, and null stands for failure.
	 */
	private static class AsyncLoadGroupsTask extends AsyncTask<ServiceContext, Void, List<Group>> {
		@Override
		protected List<Group> doInBackground(ServiceContext... params) {
			List<Group> groups = null;
			try {
				groups = params[0].getUserStatusService().getGroups();
			} catch (Exception e) {
				log.warning("load groups failed: "+e);
			}
			return groups;
		}
	}
	
	/**
	 * A null list means the section is loading or failed, and the two flags tell these apart;
	 * groups feed section 0 and users section 1.
	 */
	private static final class AsyncLoadGroupUsersAdapter extends BaseExpandableListAdapter {
		private ServiceContext serviceContext;
		private List<Group> groups;
		private List<User> users;
		private Context context;
		private boolean loadUsersFailed;
		private boolean loadGroupsFailed;

		public AsyncLoadGroupUsersAdapter(Context context, State state) {
			this.context = context;
			// Passed to both tasks; the user task also reads the signed-in credentials through it.
			this.serviceContext = new ServiceContext(context);
			
			// Lists already held in State are used directly, so a recreated dialog does not load
			// them again.
			if( state.getGroups() == null ) {
				asyncLoadGroups(state);
			} else {
				this.groups = state.getGroups();
			}
			
			if( state.getUsers() == null ) {
				asyncLoadUsers(state);
			} else {
				this.users = state.getUsers();
			}
		}
		
		private void asyncLoadGroups(final State state) {
			AsyncLoadGroupsTask loadGroups = new AsyncLoadGroupsTask() {
				// onPostExecute runs on the main thread after the background call, so it can
				// replace adapter fields and call notifyDataSetChanged.
				protected void onPostExecute(List<Group> result) {
					if( result == null ) {
						loadGroupsFailed = true;
					} else {
						// add default "All Users"-Group at the beginning
						AsyncLoadGroupUsersAdapter.this.groups = new ArrayList<Group>();
						
						// A synthetic group with id 0 is put first; State stores the list with it,
						// so cached lists already contain this entry.
						Group group = new Group();
						group.setName(context.getResources().getString(R.string.all_users_label));
						group.setId(0);
						AsyncLoadGroupUsersAdapter.this.groups.add(group);
						
						AsyncLoadGroupUsersAdapter.this.groups.addAll(result);
						state.setGroups(groups);
					}
					
					notifyDataSetChanged();
				}
			};
			loadGroups.execute(serviceContext);
		}
		
		private void asyncLoadUsers(final State state) {
			AsyncLoadUsersTask loadUsers = new AsyncLoadUsersTask() {
				protected void onPostExecute(List<User> result) {
					if( result != null ) {
						users = new ArrayList<User>(result);
						// remove self
						String username = serviceContext.getServiceManager().getDefaultCredentials().getUserPrincipal().getName();
						User self = null;
						for(User u : result) {
							if( u.getUsername().equalsIgnoreCase(username) ) {
								self = u;
								break;
							}
						}
						if( self != null )
							users.remove(self);
						
						state.setUsers(users);
					} else {
						loadUsersFailed = true;
					}

					notifyDataSetChanged();
				}
			};
			loadUsers.execute(serviceContext);
		}
		
		@Override
		public Object getChild(int groupIndex, int childIndex) {
			List<?> list = (List<?>) getGroup(groupIndex);
			return (list == null) ? null : list.get(childIndex);
		}
	
		@Override
		public long getChildId(int groupIndex, int childIndex) {
			return childIndex;
		}

		@Override
		public View getChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// a failed group also has no list, so check for failure before loading
			if( groupFailedToLoad(groupIndex) ) {
				convertView = inflater.inflate(R.layout.progress_list_item, null);
				((TextView)convertView.findViewById(R.id.firstLine)).setText("Network Error");
				convertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			} else if( isGroupLoading(groupIndex) ) {
				convertView = inflater.inflate(R.layout.progress_list_item, null);
			} else {
				// A recycled view is reused unless it is a progress row, recognized by the id
				// progressListItem, which lacks the checked text view.
				if( convertView == null || convertView.getId() == R.id.progressListItem ) {
					convertView = inflater.inflate(android.R.layout.simple_list_item_checked, null);
				}
				
				Object item = getChild(groupIndex, childIndex);
				
				String text = null;
				if( item instanceof User ) {
					User user = (User) item;
					text = user.getFullname();
					
					// A null or empty full name falls back to the username.
					if( text == null || "".equals(text) ) {
						text = user.getUsername();
					}
				} else if( item instanceof Group ) {
					Group group = (Group) item;
					text = group.getName();
				}
				
				TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
				tv.setText(text);
			}
			
			return convertView;
		}

		/**
		 * Index 0 checks groups and any other index checks users; a section still counts as
		 * loading after a failure, because its list stays null.
		 */
		private boolean isGroupLoading( int groupIndex ) {
			boolean loading = true;
			
			if( groupIndex == 0 ) {
				if( this.groups != null ) {
					loading = false;
				}
			} else {
				if( this.users != null ) {
					loading = false;
				}
			}
			
			return loading;
		}
		
		private boolean groupFailedToLoad(int groupIndex) {
			return groupIndex == 0 ? loadGroupsFailed : loadUsersFailed;
		}
		
		@Override
		public int getChildrenCount(int groupIndex) {
			int count = 0;
			
			// One placeholder child stands in for the loading or error row until the list arrives.
			if( isGroupLoading(groupIndex) ) {
				count = 1;
			} else {
				List<?> list = (List<?>) getGroup(groupIndex);
				count = list.size();
			}
			
			return count;
		}

		@Override
		public Object getGroup(int groupIndex) {
			return groupIndex == 0 ? groups : users;
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public long getGroupId(int groupIndex) {
			return groupIndex;
		}

		@Override
		public View getGroupView(int groupIndex, boolean expanded, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The header is inflated on every call with its plus button hidden, and the label is
			// chosen by section index.
			convertView = inflater.inflate(R.layout.comment_header, null);
			View plusButton = convertView.findViewById(R.id.plusButton);
			plusButton.setVisibility(View.GONE);
			
			TextView first = (TextView) convertView.findViewById(R.id.firstLine);
			first.setText(context.getString(groupIndex==0 ? R.string.groups_label : R.string.users_label));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupIndex, int childIndex) {
			return true;
		}
	}
	
	/**
	 * Plain holder handed from this dialog to the next. Users and groups cache loaded lists, and
	 * recipients holds the selection; setters store the given references without copying them.
	 */
	public static class State {
		private List<User> users;
		private List<Group> groups;
		private List<Recipient> recipients;
		
		public List<User> getUsers() {
			return users;
		}
		
		public void setUsers(List<User> users) {
			this.users = users;
		}
		
		public List<Group> getGroups() {
			return groups;
		}
		
		public void setGroups(List<Group> groups) {
			this.groups = groups;
		}

		public List<Recipient> getRecipients() {
			return recipients;
		}

		public void setRecipients(List<Recipient> recipients) {
			this.recipients = recipients;
		}
	}
}

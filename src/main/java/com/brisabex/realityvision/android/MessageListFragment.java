/*
 * Lists the commands received by this device, or the camera-info commands it sent, one page at a
 * time from the server, and opens the one the user taps. The fragment is retained, owns the item
 * list that the adapter shows and the loader task appends to, and stays bound to ClientService
 * through the application context. The adapter is attached only once the service connects and
 * supplies the page size; the adapter then asks for more pages, and each loaded page is appended
 * in displayHistoryResult. A tap marks the command retrieved on the server and shows it in
 * NotificationActivity on a single-pane layout or in a MessageFragment in the details pane
 * otherwise, and the changed command comes back through onActivityResult or updateCommand.
 */
package com.brisabex.realityvision.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.CommandWrapper;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandHistoryResult;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * A list of received or sent commands.
 */

public final class MessageListFragment extends ListFragment implements ServiceConnection
{
    /**
     * INBOX lists received commands and OUTBOX lists sent ones; the name is passed as a string in
     * arguments and intent extras.
     */
    public enum Type {INBOX, OUTBOX};

    private static Logger log = Logger.getLogger(MessageListFragment.class.getName());
    
    /** The clientService instance. */
    protected ClientService clientService;

    /** Display count from the client configuration */
    private int displayCount;

    /** Are there more results? */
    private boolean moreResults;

    /** The ServiceContext instance. */
    private ServiceContext serviceContext;

    /** The list of command items. */
    private List<CommandWrapper> items;

    /** The CommandAdapter. */
    private CommandAdapter adapter;

    /**
     * The most recently started loader; isLoading checks only this one.
     */
    private AsyncLoadCommandsTask loadHistoryTask;

    // The type of message list displayed (INBOX or OUTBOX)
    private Type type;

    /**
     * Position of the last tapped row, or -1 for none; the retained instance keeps it across
     * rotation so the row can be reselected.
     */
    private int selectedIndex = -1;

    public static MessageListFragment newInstance(Type type) {
        MessageListFragment f = new MessageListFragment();

        Bundle b = new Bundle();
        b.putString("type", type.toString());

        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        items = new ArrayList<CommandWrapper>();
        moreResults = true;
        serviceContext = new ServiceContext(getActivity());
        adapter = new CommandAdapter(getActivity(), R.layout.history_list_item, items);
        // Starts as true so the adapter asks for the first page once it is attached.
        adapter.setHasMoreItems(true);

        // getArguments must be non-null here, as set by newInstance; a missing type falls back to
        // INBOX.
        String typeValue = getArguments().getString("type");
        if (typeValue == null) {
            typeValue = Type.INBOX.toString();
        }
        this.type = Type.valueOf(typeValue);

        // Bound through the application, since the retained instance outlives this activity.
        getActivity().getApplicationContext().bindService(new Intent(getActivity(), ClientService.class), this, 0);
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Compatibility.setOverscrollFooter(getListView(), null);

        // if we have an item selected (probably due to rotation), re-select it here
        if (getActivity().findViewById(R.id.details) != null && selectedIndex != -1){
            // Replays the saved tap with a null row view to reopen the details pane after
            // rotation; this needs onListItemClick not to use its view argument.
            onListItemClick(getListView(), null, selectedIndex, 0);
        }
    }

    @Override
    public void onDestroy()
    {
        try {
            // Unbinding through the application context matches the bind in onCreate; any failure
            // is printed and destruction continues.
            getActivity().getApplicationContext().unbindService(this);
        } catch (Exception e) {
            // unbinding fail gracefully
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
        clientService = ((ClientService.LocalBinder)serviceBinder).getService();
        // displayCount becomes the page size for every later history request.
        displayCount = clientService.getServiceContext().getServiceManager().getClientConfiguration().getCommandDisplayCount();

        // Attaching the adapter only here keeps page loads from starting before displayCount is
        // known; moreResults is reapplied so a reconnect keeps the known end of the list.
        setListAdapter(adapter);
        adapter.setHasMoreItems(moreResults);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Rows whose item is not a CommandWrapper are ignored.
        Object item = l.getItemAtPosition(position);
        if (item instanceof CommandWrapper) {

            // if the command hasn't been retrieved send the command retrieved right now
            final CommandWrapper wrapper = (CommandWrapper)item;
            final Command cmd = wrapper.getCommand();
            selectedIndex = position;

            // A command opened for the first time is marked retrieved locally and the server is
            // told through a task queued with its id; already retrieved commands send nothing.
            if (!cmd.isRetrieved()) {
                cmd.setRetrieved(true);
                cmd.setRetrievedDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
                log.fine("marking " + cmd.getId() + " received");
                clientService.queueTask(cmd.getId(), new Runnable(){@Override public void run(){
                    final ServiceContext serviceContext = clientService.getServiceContext();
                    final String deviceId = serviceContext.getServiceManager().getDeviceId();
                    clientService.getServiceContext().getClientTransaction().recievedCommand(cmd.getId(), deviceId);
                    }});
            }

            // Commands that need the user's attention are shown; the others are executed at once
            // with no view.
            if (wrapper.shouldNotify()) {

                // the command requires interaction from the user, display the response dialog.
                View subList = getActivity().findViewById(R.id.details);

                // if the view for the sub list detail isn't present that means we are on phone, not
                // tablet.  Launch the notification activity
                if (subList == null) {
                    Intent intent = new Intent(getActivity(), NotificationActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(ClientService.EXTRA_COMMAND, wrapper);
                    intent.putExtra("type", type.toString());
                    // Request code 0; the updated wrapper returns through onActivityResult.
                    startActivityForResult(intent, 0);
                }
                else{
                    View list = getActivity().findViewById(R.id.list);
                    View detail = getActivity().findViewById(R.id.details2);
                    MessageFragment messageFragment = MessageFragment.newInstance(wrapper, type);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Replaces any earlier MessageFragment in details2 so only the latest tapped
                    // command is shown.
                    transaction.replace(R.id.details2, messageFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();

                    // set the item selected
                    getListView().setItemChecked(position, true);

                    // if we are in list mode, switch to detail mode
                    if (list.getVisibility() == View.VISIBLE){
                        View details = getActivity().findViewById(R.id.details);
                        details.startAnimation(AnimationUtils.loadAnimation(getActivity(),  R.anim.slide_in_right));
                        detail.startAnimation(AnimationUtils.loadAnimation(getActivity(),  R.anim.slide_in_right));
                        list.setVisibility(View.GONE);
                    }
                    detail.setVisibility(View.VISIBLE);
                }
            }
            else {
                wrapper.execute(getActivity());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A canceled result with no data, or a missing list, leaves the items as they are.
        if (data == null || items == null)
            return;

        CommandWrapper wrapper = data.getParcelableExtra(ClientService.EXTRA_COMMAND);
        updateCommand(wrapper);
    }

    /**
     * Replaces every loaded item whose command id matches, ignoring case, then redraws; a null
     * wrapper or an unknown id changes nothing but the redraw.
     */
    protected void updateCommand(CommandWrapper wrapper) {

        if (wrapper == null)
            return;

        // replace the updated command
        for (int i=0;i<items.size();++i) {
            if (items.get(i).getCommand().getId().equalsIgnoreCase(wrapper.getCommand().getId())) {
                log.fine("updating command from result intent");
                items.set(i, wrapper);
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    private void displayHistoryResult(final CommandHistoryResult result)
    {
        // A null result means the request threw in doInBackground; the toast is skipped once the
        // activity is gone or finishing.
        if (result == null) {
            if (getActivity() != null && !getActivity().isFinishing())
                Toast.makeText(getActivity(), R.string.history_load_failed, Toast.LENGTH_SHORT).show();
        }
        else {
            // The server's more-results flag decides whether the adapter asks for another page.
            moreResults = result.isMoreResults();
            List<Command> commands = result.getCommands();
            
            if (commands != null && commands.size() != 0) {
                for (Command c : commands)
                {
                    items.add(new CommandWrapper(c));
                }
            } else if (items.size() == 0) {
                // An empty first page detaches the adapter and shows the empty text; an empty later
                // page keeps the commands already loaded.
                setEmptyText(getResources().getString(R.string.history_empty_text));
                setListAdapter(null);
            }
            adapter.setHasMoreItems(moreResults);
        }
    }

    /**
     * Static with an explicit fragment reference; the background method reads the fragment's type,
     * serviceContext and displayCount, and onPostExecute hands the result back on the UI thread.
     */
    private static class AsyncLoadCommandsTask extends AsyncTask<String, Void, CommandHistoryResult>
    {
        private MessageListFragment fragment;

        public AsyncLoadCommandsTask(MessageListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected CommandHistoryResult doInBackground(final String... params)
        {
            CommandHistoryResult result = null;
            try {
                // A null command id asks for the first page; otherwise the page starts after that
                // id.
                String afterCommandId = params == null ? null : params[0];

                // The inbox loads the command history; the outbox loads only sent commands with
                // the VIEW_CAMERA_INFO directive.
                if (fragment.type == Type.INBOX) {
                    result = fragment.serviceContext.getClientTransaction().getCommandHistory(
                            afterCommandId, fragment.displayCount);
                }
                else {
                    result = fragment.serviceContext.getClientTransaction().getSentCommandsOfType(
                            DirectiveType.VIEW_CAMERA_INFO, afterCommandId, fragment.displayCount);
                }
            } catch (Exception e) {
                log.warning("load history failed: " + e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final CommandHistoryResult result)
        {
            fragment.displayHistoryResult(result);
        }
    }

    private class CommandAdapter extends AsyncListAdapter<CommandWrapper>
    {
        /**
         * Constructor.
         * @param context The current context.
         * @param textViewResourceId The layout id.
         * @param objects The objects to represent in the ListView.
         */
        public CommandAdapter(final Context context, final int textViewResourceId, List<CommandWrapper> objects)
        {
            // The loading label is passed to the base adapter together with the shared items list.
            super(context, textViewResourceId, context.getString(R.string.status_loading), objects);
        }
        
        @Override
        public View getView(final int position, final CommandWrapper item, View convertView, final ViewGroup parent)
        {
            // Recycled rows are reused, so every branch below sets the style and text explicitly
            // rather than relying on the inflated defaults.
            if (convertView == null)
            {
            	LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.history_list_item, null);    
            }
            
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            iv.setImageDrawable(item.getIcon(getContext()));
            
            TextView tv = (TextView)convertView.findViewById(R.id.firstLine);
            tv.setText(item.getName(getContext()));

            // if we are viewing this message in the Inbox type, set the message to bold if it hasn't been
            // responded to and change the background to grey
            if (type == Type.INBOX){
                // Unanswered inbox commands are bold, and on pre-Honeycomb devices get a grey
                // background; answered ones reset to normal and transparent so a recycled row
                // drops the old look.
                if (item.getCommand().getResponseDate() == null) {
                    tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    if (!Compatibility.isHoneycombOrLater())
                        convertView.setBackgroundColor(Color.rgb(230, 230, 230));
                }
                else {
                    tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    if (!Compatibility.isHoneycombOrLater())
                        convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // Each listed command must have an event time; the date uses an abbreviated month and
            // the year, followed by the time.
            long time = item.getCommand().getEventTime().getTimeInMillis();
            String timeOutgoing = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + " " +
                DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_TIME);

            String nl = System.getProperty("line.separator");
            String toLine;

            // Outbox rows show the recipient line as plain text, which drops the bold group names;
            // inbox rows, and outbox rows with no recipients, show the sender.
            if (type == Type.OUTBOX && item.getCommand().getRecipients() != null) {
                 toLine = MessageFragment.getToLine(getContext(), item.getCommand().getRecipients()).toString();
            }
            else{
                toLine = item.getSenderName();
            }

            tv = (TextView)convertView.findViewById(R.id.secondLine);
            tv.setText(toLine + nl + timeOutgoing);
            
            // Highlights the row matching the last tapped position.
            convertView.setSelected(selectedIndex == position);
            
            return convertView;
        }

        @Override
        public void asyncLoadMoreItems()
        {
            // The id of the last loaded command is the paging cursor; for example with three items
            // the next request starts after the third command, and an empty list asks for the
            // first page.
            final String lastCommandId = items.size() == 0 ? null
                    : items.get(items.size() - 1).getCommand().getId();

            // Start async task. This will call #onPostExecute when done.
            loadHistoryTask = new AsyncLoadCommandsTask(MessageListFragment.this);
            loadHistoryTask.execute(lastCommandId);
        }

        @Override
        public boolean isLoading()
        {
            // Only a RUNNING task counts as loading; a task still PENDING or already FINISHED does
            // not.
            return (loadHistoryTask != null && loadHistoryTask.getStatus() == AsyncTask.Status.RUNNING);
        }
    }
}

/*
 * Shows one command, either embedded in a details pane when created through newInstance or filling
 * an activity when created without arguments, and turns the user's choice into a response.
 * onCreateView picks the buttons from the response type, directive and list type, fills the text,
 * recipient and image views, and binds to ClientService without creating it. Every button ends in
 * finish, which stores the response on the shared Command, passes the wrapper back to the list or
 * the calling activity, queues the accept or dismiss call on the service when one is connected,
 * and may execute the command.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.CommandWrapper;
import com.brisabex.realityvision.ws.rs.data.Attachment;
import com.brisabex.realityvision.ws.rs.data.AttachmentPurposeType;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandResponseType;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.data.RecipientType;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

public final class MessageFragment extends Fragment implements ServiceConnection
{
    private static Logger log = Logger.getLogger(MessageFragment.class.getName());

    private ClientService clientService;
    private CommandWrapper commandWrapper;
    private Command command;
    private Button button1;
    private Button button2;
    private Button button3;
    private View notifyView;
    private ImageView iconView;
    private ImageView imageView;
    private ImageView imageOverlayView;
    private TextView textBody;
    private TextView textCommand;
    private TextView textFrom;
    private TextView textSent;
    private TextView textTo;
    private CheckBox overlayCheckbox;

    /**
     * Packs the wrapper and the list type name into the arguments; a non-null argument bundle is
     * what later marks this fragment as a details-pane view.
     */
    public static MessageFragment newInstance(CommandWrapper commandWrapper, MessageListFragment.Type type) {
        MessageFragment f = new MessageFragment();

        Bundle b = new Bundle();
        b.putParcelable("command", commandWrapper);
        b.putString("type", type.toString());
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_activity, null);

        // Without arguments the command and type come from the host activity's intent, the same
        // two extras MessageListFragment puts on the NotificationActivity intent, and the fragment
        // counts as a full-screen view whose OK button stays visible.
        boolean isDetailView = true;
        String typeValue;
        MessageListFragment.Type type = MessageListFragment.Type.INBOX;
        if (getArguments() == null) {
            commandWrapper = getActivity().getIntent().getParcelableExtra(ClientService.EXTRA_COMMAND);
            isDetailView = false;
            typeValue = getActivity().getIntent().getStringExtra("type");
        } else {
            commandWrapper = getArguments().getParcelable("command");
            typeValue = getArguments().getString("type");
        }
        if (typeValue != null) {
            // Enum.valueOf throws IllegalArgumentException for any name that is not a Type
            // constant; a missing type keeps INBOX.
            type = Enum.valueOf(MessageListFragment.Type.class, typeValue);
        }

        button1 = (Button) view.findViewById(R.id.button01);
        button2 = (Button) view.findViewById(R.id.button02);
        button3 = (Button) view.findViewById(R.id.button03);

        // All three buttons start visible; each branch below hides the ones it does not use.
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);

        // load the command details view
        notifyView = inflater.inflate(R.layout.command_notifiy, null);
        iconView = (ImageView)notifyView.findViewById(R.id.icon);
        imageView = (ImageView)notifyView.findViewById(R.id.image);
        imageOverlayView = (ImageView)notifyView.findViewById(R.id.imageOverlay);
        textBody = (TextView)notifyView.findViewById(R.id.bodyText);
        textFrom = (TextView)notifyView.findViewById(R.id.textFrom);
        textTo = (TextView)notifyView.findViewById(R.id.textTo);
        textCommand = (TextView)notifyView.findViewById(R.id.commandLabelText);
        textSent = (TextView)notifyView.findViewById(R.id.sentText);
        overlayCheckbox = (CheckBox)notifyView.findViewById(R.id.checkOverlay);

        // place the details view inside the scroll view, filling the viewport
        ScrollView sv = (ScrollView)view.findViewById(R.id.scrollView);
        sv.setFillViewport(true);
        sv.addView(notifyView);

        command = commandWrapper.getCommand();
        String bodyText = commandWrapper.getMessage(getActivity());
        
		// Only a YesNo command that has no response date yet gets Yes, No and Dismiss; once
		// answered, the earlier answer and its time are appended to the body and only OK is
		// offered.
		if (command.getResponseType() == CommandResponseType.YesNo)
		{
			// have we been sent a response?
			if (command.getResponseDate() == null)
			{
				// send response
				button1.setText(R.string.dialog_button_yes);
				button1.setOnClickListener(yesNoListener);
				button2.setText(R.string.dialog_button_no);
				button2.setOnClickListener(yesNoListener);
				button3.setText(R.string.dialog_button_dismiss);
				button3.setOnClickListener(dismissListener);
			}
			else
			{
				// append response to message
				String nl = System.getProperty("line.separator");
				String responseTime = command.getResponseDate().getTime().toLocaleString();

				bodyText += nl + nl + getString(R.string.command_response_message, responseTime, command.getResponse());
				button1.setText(R.string.dialog_button_ok);
				// In the details pane OK has nothing to close, so it is hidden there and shown
				// only full screen.
				button1.setVisibility(isDetailView ? View.GONE : View.VISIBLE);
				button1.setOnClickListener(dismissListener);
				button2.setVisibility(View.GONE);
				button3.setVisibility(View.GONE);
			}
		}
		else if (command.getDirective() == DirectiveType.TEXT_MESSAGE)
		{
            button1.setText(R.string.dialog_button_ok);
            button1.setVisibility(isDetailView ? View.GONE : View.VISIBLE);
            button1.setOnClickListener(acceptListener);
			button2.setVisibility(View.GONE);
			button3.setVisibility(View.GONE);
		}
		else
		{
            // Commands other than YesNo and text messages get Accept and Dismiss; Dismiss is shown
            // only full screen.
            button1.setText(R.string.dialog_button_accept);
            button1.setOnClickListener(acceptListener);
			button2.setText(R.string.dialog_button_dismiss);
			button2.setOnClickListener(dismissListener);

			button2.setVisibility(isDetailView ? View.GONE : View.VISIBLE);
			button3.setVisibility(View.GONE);

            // if viewing outgoing messages, change Accept to Play Video for camera and video directives
            if (type == MessageListFragment.Type.OUTBOX){
                button2.setVisibility(View.GONE);

                if (command.getDirective() ==  DirectiveType.VIEW_CAMERA_INFO
                || command.getDirective() == DirectiveType.VIEW_CAMERA_URI
                || command.getDirective() == DirectiveType.VIEW_VIDEO){
                    button1.setText(R.string.play_video);

                }
            }
		}

        // Any exception while decoding attachments is logged and the rest of the view is still
        // filled.
        if (command.getAttachments() != null)
        {
            try
            {
                getImageAttachments();
            }
            catch (Exception e)
            {
                log.warning("failed to load command attachments: " + e);
            }
        }

        if (command.getEventTime() != null){
            long time = command.getEventTime().getTimeInMillis();
            // Formats the event time as the locale's date with year, a space, then the time of
            // day; with no event time the sent field keeps its layout text.
            String timeOutgoing = DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR) + " " +
                    DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_SHOW_TIME);
            textSent.setText(timeOutgoing);
        }

        textFrom.setText(commandWrapper.getSenderName());
        textBody.setText(bodyText);

        // A null or empty recipient list hides the whole To row, the parent of textTo, rather than
        // leaving an empty label.
        if (command.getRecipients() == null || command.getRecipients().size() <= 0) {
            ((View) textTo.getParent()).setVisibility(View.GONE);
        } else {
            ((View) textTo.getParent()).setVisibility(View.VISIBLE);
            textTo.setText(getToLine(getActivity(), command.getRecipients()));
        }

		// Text messages keep the layout's icon and command label; other directives get the
		// wrapper's icon, when it has one, and its description.
		if (command.getDirective() != DirectiveType.TEXT_MESSAGE)
		{
			Drawable icon = commandWrapper.getIcon(getActivity());
			if (icon != null)
				iconView.setImageDrawable(icon);

	        textCommand.setText(commandWrapper.getDescription(getActivity()));
		}

        // if we haven't marked it retrieved, do that
        if (!command.isRetrieved())
        {
            // Only the local Command is marked retrieved here; no server request is made for it in
            // this method.
            command.setRetrieved(true);
            command.setRetrievedDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        }

        // Flags 0 means the connection is made only while ClientService is running; until
        // onServiceConnected runs, clientService stays null and finish skips the server call.
        getActivity().bindService(new Intent(getActivity(), ClientService.class), this, 0);

		return view;
    }

    @Override
    public void onDestroyView()
    {
        // Matches the bindService call in onCreateView, so each created view binds once and
        // unbinds once.
        getActivity().unbindService(this);
        super.onDestroyView();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder)
    {
        clientService = ((ClientService.LocalBinder)serviceBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }

    /**
     * Decodes every Image attachment into imageView and every AnnotatedImage into the overlay
     * view; when several share a purpose, the last one in the list is what stays shown.
     */
    private void getImageAttachments()
    {
        List<Attachment> attachments = command.getAttachments();
        
        // have we got any?
        Bitmap overlayImg = null;
        if (attachments != null && attachments.size() > 0)
        {
			for (Attachment attach : attachments)
			{
				if (attach.getPurpose() == AttachmentPurposeType.Image)
				{
					byte[] data = attach.getData();
			    	// BitmapFactory returns null for bytes it cannot decode, which leaves the view
			    	// empty; null data throws here and is caught in onCreateView.
			    	Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
			    	imageView.setImageBitmap(img);
				}
				else if (attach.getPurpose() == AttachmentPurposeType.AnnotatedImage)
				{
					byte[] data = attach.getData();
					overlayImg = BitmapFactory.decodeByteArray(data, 0, data.length);
					imageOverlayView.setImageBitmap(overlayImg);
				}
			}
        }

		// The overlay checkbox is shown, and starts checked, only when an annotated image was
		// decoded.
		if (overlayImg != null)
		{
	        overlayCheckbox.setVisibility(View.VISIBLE);
	        overlayCheckbox.setChecked(true);
	        overlayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Flips the overlay between VISIBLE and INVISIBLE on each change, going by the
					// overlay's current visibility rather than by isChecked.
					int vis = (imageOverlayView.getVisibility() == View.INVISIBLE) ? View.VISIBLE : View.INVISIBLE;
					imageOverlayView.setVisibility(vis);
				}
			});
		}
    }

	/**
	 * Builds a comma-separated line of recipient names with group names in bold; for example a
	 * user "x" then a group "y" gives "x, y" with the bold span covering indexes 3 to 4.
	 */
	protected static SpannableStringBuilder getToLine(Context context, List<Recipient> recipients) 
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (Recipient r : recipients)
		{
			if (ssb.length() > 0)
				ssb.append(", ");
			
			// if it's a group with id 0 it's "all users"
			if (r.getType() == RecipientType.GROUP && r.getId() == 0)
			{
				// This overwrites the name on the Recipient object itself, so the change stays
				// with the command after this call.
				r.setName(context.getString(R.string.all_users_label));
			}
			
			int s = ssb.length();
			
			ssb.append(r.getName());
			
			if (r.getType() == RecipientType.GROUP)
				ssb.setSpan(new StyleSpan(Typeface.BOLD), s, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return ssb;
	}

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A dismissal clears the response to an empty string and sets no response date.
            finish(false, "");
        }
    };

    private View.OnClickListener acceptListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish(true, "");
        }
    };

    private View.OnClickListener yesNoListener = new View.OnClickListener() {
        public void onClick(View v) {
            String response = "";
            // The answer is "Yes" only for button1 and "No" for any other button, and only while
            // the YesNo command is still unanswered; otherwise it is accepted with an empty
            // response.
            if (command.getResponseType() == CommandResponseType.YesNo && command.getResponseDate() == null) {
                if (v == button1)
                    response = "Yes";
                else
                    response = "No";
            }

            finish(true, response);
        }
    };

    /**
     * Dismisses the dialog and returns the response.
     */
    protected void finish(final boolean accepted, final String response)
    {
        // The response and, on accept, a GMT response date are written onto the Command shared
        // with the wrapper, so the intent extra and the list update below carry the new state.
        command.setResponse(response);
        if (accepted)
            command.setResponseDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        
        Intent intent = new Intent();
        intent.putExtra(ClientService.EXTRA_COMMAND, commandWrapper);

        // A NotificationActivity host gets the wrapper as its result, OK for accept and CANCELED
        // for dismiss; in any other host the list fragment found under its class name as tag
        // replaces its copy, and nothing is updated if no such fragment exists.
        if (getActivity() instanceof NotificationActivity) {
            getActivity().setResult(accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        }
        else{
            Fragment parent = getFragmentManager().findFragmentByTag(MessageListFragment.class.getName());
            if (parent instanceof MessageListFragment){
                ((MessageListFragment) parent).updateCommand(commandWrapper);
            }
        }

        // The server call is queued on the service instead of running on the UI thread. Without a
        // connected service (not running, or not bound yet) there is no session to send it with.
        if (clientService != null) {
            clientService.queueTask(null, new Runnable() {
                @Override public void run()
                {
                    // Runs later on the service's queue, so it reads the device id and transaction
                    // when it runs, not when the button was pressed.
                    final ServiceContext serviceContext = clientService.getServiceContext();
                    final String deviceId = serviceContext.getServiceManager().getDeviceId();
                    if (accepted)
                    {
                        // Accept sends the response text, which is empty for plain Accept and OK;
                        // dismiss sends no response.
                        serviceContext.getClientTransaction().acceptCommand(command.getId(), deviceId, response);
                    }
                    else
                    {
                        serviceContext.getClientTransaction().dismissCommand(command.getId(), deviceId);
                    }
                }
            });
        }

		// Only accepted commands other than text messages are executed; a failure is logged so the
		// host activity below is still finished.
		if (accepted && command.getDirective() != DirectiveType.TEXT_MESSAGE)
		{
			try
			{
			    commandWrapper.execute(getActivity());
            }
			catch (Exception ex)
			{
			    log.severe("failed to execute command: " + ex);
			}
		}

        // The full-screen host closes only after its result is set; an embedded pane stays open.
        if (getActivity() instanceof NotificationActivity) {
            getActivity().finish();
        }
    }
}

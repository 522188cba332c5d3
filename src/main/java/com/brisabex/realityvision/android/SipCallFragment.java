/*
 * Runs a push-to-talk call bar with hold, talk and channel settings buttons, and drives it from a
 * bound SipCallService. onCreateView inflates the bar hidden, with the call buttons disabled, and
 * starts the bind; onServiceConnected shows the bar if the service is enabled, registers the
 * status and call listeners, and recolours the buttons from any active call. Call listener events
 * post their button updates to the hold button's view, so they run on the UI thread. The talk
 * button style preference chooses between press-and-hold touches and latching clicks, and
 * onConfigurationChanged lays the bar out as a row in portrait or a column in landscape.
 * onDestroyView undoes the bind, the listeners and the preference registration.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lansaria.insight32.android.R;
import com.brisabex.android.net.sip.SipAudioCall;
import com.brisabex.realityvision.ws.rs.data.Channel;

import java.util.logging.Logger;

/**
 * The fragment is its own service connection, touch, click and preference listener, so each
 * callback tells its sources apart by comparing the view or key with its own fields.
 */
public class SipCallFragment extends Fragment implements ServiceConnection, View.OnTouchListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Button looks used by the setters below: grey at full alpha, a tint at full alpha (orange for
	 * hold, green for talk), or grey with the drawables dimmed to alpha 85.
	 */
	private static final int STATE_NORMAL = 1;
	private static final int STATE_ON = 2;
	private static final int STATE_DISABLED = 3;

	private static Logger log = Logger.getLogger(SipCallFragment.class.getName());

	/**
	 * Root of the inflated overlay, hidden until the service reports that it is enabled.
	 */
	private View view;
	private ImageButton holdButton;
	private Button talkButtonPort;
	private ImageButton talkButtonLand;
	private ImageButton settingsButton;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so the touch and click
	 * handlers reach the active call only through a null check.
	 */
	private SipCallService service;
	private SharedPreferences prefs;
	/**
	 * Set through setActivity; while it is null, getSupportActivity falls back to the fragment's
	 * own activity.
	 */
	private Activity activity;
	/**
	 * Resized and reoriented by onConfigurationChanged.
	 */
	private ViewGroup frameLayout;
	private LinearLayout barLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = inflater.getContext();
		view = inflater.inflate(R.layout.call_overlay, null);
		view.setVisibility(View.GONE);
		prefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		// A change of the talk button style rewires the talk buttons through this registration.
		PreferenceManager.getDefaultSharedPreferences(inflater.getContext()).registerOnSharedPreferenceChangeListener(this);
        frameLayout = (ViewGroup) view.findViewById(R.id.callLayout);
        barLayout = (LinearLayout) view.findViewById(R.id.callBarLayout);
		holdButton = (ImageButton) view.findViewById(R.id.toggleMute);
		talkButtonPort = (Button) view.findViewById(R.id.speakNowPort);
		talkButtonLand = (ImageButton) view.findViewById(R.id.speakNowLand);
		settingsButton = (ImageButton) view.findViewById(R.id.channelSettings);

		holdButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		// The style is stored as a string, and "0" is used when it is unset. This call must follow
		// the findViewById lookups, because setTalkButtonStyle sets listeners on both talk
		// buttons.
		setTalkButtonStyle(Integer.parseInt(prefs.getString("sip.ptt.talkbuttonstyle", "0")));

		// No call exists yet, so the hold and talk buttons start disabled; updateCallStatus
		// enables them when a call is established.
		holdButton.setEnabled(false);
		talkButtonPort.setEnabled(false);
		talkButtonLand.setEnabled(false);
		setHoldButtonState(STATE_DISABLED);
		setTalkButtonState(STATE_DISABLED);
		setSettingsButtonState(STATE_NORMAL);
		
		// BIND_AUTO_CREATE creates the service if it is not running; the bar is wired to it later,
		// in onServiceConnected.
		context.bindService(new Intent(context, SipCallService.class), this, Context.BIND_AUTO_CREATE);
		return view;
	}
		
	@Override
	public void onDestroyView()
	{
		// The bind of onCreateView is undone even before it has connected.
		getSupportActivity().unbindService(this);
		if (service != null)
		{
			// Leaving a connected service: it no longer tells this bar of its status or calls, and
			// the audio mode returns to normal.
			service.removeStatusChangedListener(serviceStatusListener);
			service.removeCallListener(callListener);
			((AudioManager) getSupportActivity().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		}
		// Matches the registration in onCreateView, so a destroyed view no longer reacts to style
		// changes.
		PreferenceManager.getDefaultSharedPreferences(getSupportActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}
	
   @Override
   public void onConfigurationChanged(Configuration newConfig) 
   {
       //  Size of the menu bar
       int width = (int) getResources().getDimension(R.dimen.call_menubar_width);
       int height  = (int) getResources().getDimension(R.dimen.call_menubar_height);

       // Lay out the bar for the new orientation
       if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
 
       {
            view.setBackgroundResource(android.R.drawable.bottom_bar);
            view.getBackground().setAlpha(127);
            
            // In landscape the frame becomes a column with the menu bar width and full height, and
            // the bar inside it takes the same size.
            ViewGroup.LayoutParams frameParams = frameLayout.getLayoutParams();
            frameParams.width = width;
            frameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            
            // Fix the LinearLayout for vertical 
            barLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams barParams = barLayout.getLayoutParams();         
            barParams.width = width;
            barParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
           
            // Make the layout for vertical
            if (barLayout.getChildAt(0).getId() != settingsButton.getId())
            {
            	// Swap the buttons 0 and 3
            	barLayout.removeViewAt(3);
            	// Index 3 was removed first, so this removal does not shift it. Example: the row
            	// [hold, x, y, settings] becomes [x, y], then [settings, x, y, hold]. The id check
            	// keeps a repeated landscape change from swapping the buttons back.
            	barLayout.removeViewAt(0);
            	barLayout.addView(settingsButton, 0);
            	barLayout.addView(holdButton, 3);
            }
            // Determine which button to use and set them to visible
            talkButtonLand.setVisibility(View.VISIBLE);
            // Only one talk button shows at a time: the image button in landscape, and the text
            // button that carries the channel name in portrait.
            talkButtonPort.setVisibility(View.GONE);

            // Set the image button for the landscape layout
            layoutLandscape(holdButton); 
            layoutLandscape(talkButtonLand);
            layoutLandscape(settingsButton);
       }
       else
       {
            // The portrait branch mirrors landscape: full width, menu bar height and a horizontal
            // row.
            view.setBackgroundResource(android.R.drawable.bottom_bar);
            view.getBackground().setAlpha(127);
            
            // Fix the LinearLayout for horizontal 
            barLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams frameParams = frameLayout.getLayoutParams();        
            frameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            frameParams.height = height;

            ViewGroup.LayoutParams barLayoutParams = barLayout.getLayoutParams();         
            barLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		    barLayoutParams.height = height;
		    
            // Make the layout for horizontal	    
            if (barLayout.getChildAt(0).getId() != holdButton.getId())
            {
            	// Swap the buttons 0 and 3
            	barLayout.removeViewAt(3);
            	// Example: [settings, x, y, hold] becomes [x, y], then [hold, x, y, settings],
            	// which restores the portrait order.
            	barLayout.removeViewAt(0);
            	barLayout.addView(holdButton, 0);
            	barLayout.addView(settingsButton, 3);
            }

            // Determine which button to use and set them to visible
            talkButtonLand.setVisibility(View.GONE);
            talkButtonPort.setVisibility(View.VISIBLE);

            // Set the image button for the portrait layout
            layoutPortrait(holdButton);
            layoutPortrait(talkButtonPort);
            layoutPortrait(settingsButton);          
       }

       super.onConfigurationChanged(newConfig);
    }	 

	private void layoutPortrait(View button)
	{
		// The cast holds only while the button's parent is a LinearLayout, such as the bar.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.width = 0;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	private void layoutLandscape(View button)
	{
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = 0;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The cast to LocalBinder works only for an in-process bind, like the one made in
		// onCreateView.
		service = ((SipCallService.LocalBinder) binder).getService();
		view.setVisibility(service.isEnabled() ? View.VISIBLE : View.GONE);
		
		service.addStatusChangedListener(serviceStatusListener);
		service.addCallListener(callListener);

		// This only recolours the buttons when a call is already in progress; their enabled flags
		// stay as onCreateView set them until a call listener event arrives.
		updateButtonStates();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		service.removeStatusChangedListener(serviceStatusListener);
		service.removeCallListener(callListener);
		service = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v == talkButtonPort || v == talkButtonLand)
		{
			// Only press and release (or a cancelled press) each issue one setMute call; moves and
			// other actions are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// A touch before the service connects, or with no active call, only logs the fact.
				SipAudioCall call = (service == null) ? null : service.getActiveCall();
				if (call != null)
				{
					// Provide haptic feedback
					talkButtonPort.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						call.setMute(true, false);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						call.setMute(false, true);
					}
				}
				else
				{
					log.info("service not connected");
				}
			}
		}
		// Returning false leaves the event to the button's normal handling, such as its
		// pressed-state drawing.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (v == settingsButton)
		{
			// Show the channel selection dialog
			SipChannelSelectionDialogFragment fragment = new SipChannelSelectionDialogFragment(service);
			fragment.show(getFragmentManager(), null);
		}
		else if (v == talkButtonPort || v == talkButtonLand)
		{
			SipAudioCall call = (service == null) ? null : service.getActiveCall();
			if (call != null)
			{
				// Provide haptic feedback
				talkButtonPort.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				// A click on a muted call uses the five-argument setMute with the latch timeout
				// from getLatchTimeout; otherwise it makes the same setMute(false, true) call as a
				// touch release.
				if (call.isMuted())
				{
					call.setMute(true, false, false, true, getLatchTimeout());
				}
				else
				{						
					call.setMute(false, true);
				}
			}
		}
		else if (v == holdButton)
		{
			SipAudioCall call = (service == null) ? null : service.getActiveCall();
			if (call != null)
			{
				// Provide haptic feedback
				holdButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				// Hold toggles on isIncomingMuted; the button turns orange through
				// onCallMutedChanged.
				if (call.isIncomingMuted())
				{ 
					call.setMute(false, true);
				}
				else
				{						
					call.setMute(true, true);
				}
			}
		}
	}

	private boolean isCallMuted()
	{
		// Returns false when there is no service or no active call.
		return (service != null && service.getActiveCall() != null) ? service.getActiveCall().isMuted() : false;
	}

	private boolean isInCall(SipAudioCall call)
	{
		return (call != null) ? call.isInCall() : false;
	}

	private Activity getSupportActivity()
	{
		// Lets a caller of setActivity supply the activity used for unbinding and system services.
		return (activity != null) ? activity : super.getActivity();
	}

	protected void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * onChannelChanged renames only the portrait text button, because the landscape talk button is
	 * an image button without text.
	 */
	private SipCallService.OnStatusChangedListener serviceStatusListener = new SipCallService.OnStatusChangedListener()
	{
		@Override
		public void onEnabledChanged(boolean enabled)
		{
			view.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onChannelChanged(Channel newChannel)
		{
			talkButtonPort.setText(newChannel.getName());
		}
	};

	/**
	 * An established call enables the buttons, while an end or an error disables them; each of
	 * these goes through updateCallStatus.
	 */
	private SipAudioCall.Listener callListener = new SipAudioCall.Listener()
	{
		@Override
		public void onCallEstablished(SipAudioCall call)
		{
			updateCallStatus(call);
		}

		@Override
		public void onCallEnded(SipAudioCall call)
		{
			updateCallStatus(null);
		}

		@Override
		public void onError(SipAudioCall call, int errorCode, String errorMessage)
		{
			updateCallStatus(null);
		}

		@Override
		public void onCallMutedChanged(final SipAudioCall call)
		{
			// Posting to the hold button's view runs the recolour on the UI thread.
			holdButton.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateButtonStates(call);
				}
			});
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
	{
		// The key is compared without regard to case, and the new value is parsed like the one
		// read in onCreateView.
		if (key.equalsIgnoreCase("sip.ptt.talkbuttonstyle"))
		{
			setTalkButtonStyle(Integer.parseInt(sharedPrefs.getString("sip.ptt.talkbuttonstyle", "0")));
		}
	}

	private void updateButtonStates()
	{
		updateButtonStates((service != null) ? service.getActiveCall() : null);
	}

	private void updateButtonStates(SipAudioCall call)
	{
		// Outside a call the button looks are left alone, so they stay as updateCallStatus last
		// set them.
		if (isInCall(call))
		{
			setHoldButtonState(call.isIncomingMuted() ? STATE_ON : STATE_NORMAL);
			// Talk is green while the call is not muted and grey while it is muted; hold is orange
			// while incoming audio is muted.
			setTalkButtonState(call.isMuted() ? STATE_NORMAL : STATE_ON);
		}
	}

	private void updateCallStatus(final SipAudioCall call)
	{
		// Before onCreateView has run there is no view to post to, so the update is dropped.
		if (holdButton != null)
		{
			holdButton.post(new Runnable()
			{
				@Override
				public void run()
				{
					boolean isInCall = (call != null);
					holdButton.setEnabled(isInCall);
					talkButtonLand.setEnabled(isInCall);
					talkButtonPort.setEnabled(isInCall);
					// With no call, every button goes to STATE_DISABLED; the ternaries read call
					// only when it is non-null.
					setHoldButtonState(isInCall ? (call.isIncomingMuted() ? STATE_ON : STATE_NORMAL) : STATE_DISABLED);
					setTalkButtonState(isInCall ? (call.isMuted() ? STATE_NORMAL : STATE_ON) : STATE_DISABLED);
				}
			});
		}
	}

	private void setTalkButtonStyle(int style)
	{
		// Press-and-hold listens to raw touches, and any other style value latches on clicks. Each
		// branch clears the other listener, so a button never gets both. Before a switch to
		// press-and-hold, a muted active call gets the same setMute(false, true) call that a touch
		// release makes.
		if (style == SipSettings.TALK_BUTTON_STYLE_PUSH_HOLD)
		{
			if (isCallMuted())
			{
				service.getActiveCall().setMute(false, true);								
			}
			talkButtonPort.setOnClickListener(null);
			talkButtonLand.setOnClickListener(null);
			talkButtonPort.setOnTouchListener(this);
			talkButtonLand.setOnTouchListener(this);

		}
		else
		{
			talkButtonPort.setOnTouchListener(null);
			talkButtonLand.setOnTouchListener(null);
			talkButtonPort.setOnClickListener(this);
			talkButtonLand.setOnClickListener(this);
		}
	}

	private void setHoldButtonImage(boolean is_on)
	{
	}

	private void setHoldButtonState(int state)
	{
		switch (state)
		{
			case STATE_NORMAL:
				// MULTIPLY tints the background drawable by the colour, so Color.GRAY darkens it.
				holdButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setHoldButtonImage(false);
				setDrawablesEnabled(holdButton, true);
				break;
			case STATE_ON:
				// Color.rgb(255, 165, 0) is orange.
				holdButton.getBackground().setColorFilter(Color.rgb(255, 165, 0), PorterDuff.Mode.MULTIPLY);
				setHoldButtonImage(true);
				setDrawablesEnabled(holdButton, true);
				break;
			case STATE_DISABLED:
				holdButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setHoldButtonImage(false);
				setDrawablesEnabled(holdButton, false);
				break;
		}
		// The redraw is forced so that the new colour filter shows.
		holdButton.invalidate();
	}
	

	private void setTalkButtonState(int state)
	{
		switch (state)
		{
			case STATE_NORMAL:
				talkButtonPort.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonPort, true);
				talkButtonLand.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonLand, true);
				break;
			case STATE_ON:
				talkButtonPort.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonPort, true);
				talkButtonLand.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonLand, true);
				break;
			case STATE_DISABLED:
				talkButtonPort.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonPort, false);
				talkButtonLand.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(talkButtonLand, false);
				break;
		}
		talkButtonPort.invalidate();
		talkButtonLand.invalidate();
	}

	/**
	 * There is no STATE_ON case, so any other value leaves the button unchanged.
	 */
	private void setSettingsButtonState(int state)
	{
		switch (state)
		{
			case STATE_NORMAL:
				settingsButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(settingsButton, true);
				break;
			case STATE_DISABLED:
				settingsButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				setDrawablesEnabled(settingsButton, false);
				break;
		}
	}

	private void setDrawablesEnabled(ImageButton button, boolean enabled)
	{
		// An alpha of 85 is one third of the full 255.
		button.setAlpha(enabled ? 255 : 85);
	}


	/**
	 * A text Button has no image of its own, so only its compound drawables are dimmed; any of the
	 * four may be null, and the text stays opaque.
	 */
	private void setDrawablesEnabled(Button button, boolean enabled)
	{
		for (Drawable d : button.getCompoundDrawables())
		{
			if (d != null)
			{
				d.setAlpha(enabled ? 255 : 85);
			}
		}
	}
	
	private int getLatchTimeout()
	{
		// Falls back to 30 when no client configuration has been loaded.
		return ServiceManager.getInstance().getClientConfiguration() == null ? 30 : ServiceManager.getInstance().getClientConfiguration().getTalkButtonLatchTimeout();
	}

}

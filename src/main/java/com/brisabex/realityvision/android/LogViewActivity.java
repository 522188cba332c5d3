/*
 * Lists log records from a LogDatabase, newest first. The user can set the logging level (saved
 * both to preferences and to the database), filter the list by level, clear every record, open one
 * record in a dialog, or mail up to 300 records along with device details. The database comes from
 * the retained configuration instance, else from a LogDatabase handler on the root logger, else
 * from a new instance that this activity closes when it finishes. LogViewBinder and SendMailTask
 * both read cursor columns by fixed position, so they depend on the order of queryColumns.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.database.LogDatabase;

import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This lets the Customer browse recent application logs
 * 
 */
public class LogViewActivity extends ListActivity {

	/**
	 * Returning false for any other view lets SimpleCursorAdapter fall back to its default
	 * binding.
	 */
	private static class LogViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled = true;
			TextView tv = (TextView) view;
			switch (view.getId()) {
			case R.id.textTime:
				// The column is read at a fixed index of queryColumns instead of the columnIndex
				// passed in.
				long time = cursor.getLong(1); // _time column index
				Date d = new Date(time);
				tv.setText(d.toLocaleString());
				tv.setTag(d); // retain date, use in context menu later
				break;
			case R.id.textSource:
				String source = cursor.getString(3); // _source column index
				// Keeps only the part after the last dot: "a.b.C" shows as "C", and a source
				// without a dot is shown whole.
				int index = source.lastIndexOf('.');
				if (index != -1) {
					source = source.substring(index + 1);
				}
				tv.setText(source);
				break;
			case R.id.textMessage:
				// Level.parse throws IllegalArgumentException if the stored value is not a level
				// name or number.
				Level level = Level.parse(cursor.getString(2)); // _level colm.
				String message = cursor.getString(5); // _message column
				tv.setText(message);
				tv.setTag(level); // retain level, use in context menu later
				int color = Color.WHITE;
				// WARNING is shown in yellow, SEVERE in red, and every other level in white.
				if (level == Level.WARNING) {
					color = Color.YELLOW;
				} else if (level == Level.SEVERE) {
					color = Color.RED;
				}
				tv.setTextColor(color);
				break;
			default:
				handled = false;
			}
			return handled;
		}

	}
	/**
	 * Builds the mail body off the UI thread. onPreExecute shows progress and loads the package
	 * info, doInBackground reads the cursor the caller passes in, and onPostExecute dismisses the
	 * progress and opens the send chooser.
	 */
	private class SendMailTask extends AsyncTask<Cursor, Void, String> {
		/**
		 * Max number of records to send.
		 */
		private static final int MAX_RECORDS_TO_SEND = 300;

		private PackageInfo packageInfo;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LogViewActivity.this);
			dialog.setMessage("Generating Message");
			dialog.show();
			PackageManager pm = getPackageManager();
			try {
				packageInfo = pm.getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(LogViewActivity.this, "Failed to load package ino", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected String doInBackground(Cursor... params) {
			Cursor c = params[0];
			StringBuilder sb = new StringBuilder();
			String nl = System.getProperty("line.separator");
			String tab = "\t";
			// The version line is left empty if the package lookup failed in onPreExecute.
			sb.append(packageInfo == null ? "" : packageInfo.versionName);
			sb.append(nl);
			sb.append("OS: "+Build.VERSION.RELEASE+"("+Build.VERSION.CODENAME+")");
			sb.append(nl);
			sb.append("Carrier: "+Build.BRAND);
			sb.append(nl);
			sb.append("Manufacturer: "+Build.MANUFACTURER);
			sb.append(nl);
			sb.append("Model: "+android.os.Build.MODEL);
			sb.append(nl);
			sb.append("OS Build: "+android.os.Build.DISPLAY);
			sb.append(nl);
			
			if (c.moveToFirst()) {
				// Reads from the first row and stops at the last or after 300 rows, which caps the
				// body size.
				do {
					long time = c.getLong(1); // time column
					Date d = new Date(time);
					sb.append(d.toLocaleString());
					String source = c.getString(3); // _source
					sb.append(tab);
					sb.append(source);
					// Index 4 is the second _level entry in queryColumns.
					Level level = Level.parse(c.getString(4));
					sb.append(tab);
					sb.append(level.toString());
					String message = c.getString(5); // _message
					sb.append(tab);
					sb.append(message);
					sb.append(nl);
				} while (c.moveToNext() && c.getPosition() < MAX_RECORDS_TO_SEND);
			}

			// This cursor is not managed by the activity, so the task must close it itself.
			c.close();
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// The rebranded string resource, compared to "true", chooses which address the mail
			// goes to.
			boolean isRebranded = getString(R.string.rebranded).equals("true");
			String address;
			if (!isRebranded) {
				address = getString(R.string.support_email);
			} else {
				address = getString(R.string.rebranded_email);
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " debug log");
			send.putExtra(Intent.EXTRA_TEXT, result);
			send.setType("plain/text");
			startActivity(Intent.createChooser(send, "Send Mail"));
		}
	}

	/**
	 * Newest records come first, so the 300-row cap in the mail task keeps the most recent ones.
	 */
	private static final String queryOrder = "_time DESC";

	/**
	 * The human readable (localized) text displayed for each logging lvl
	 */
	private static final CharSequence loggingLevels[] = new CharSequence[] {
			Level.ALL.getLocalizedName(), Level.INFO.getLocalizedName(),
			Level.WARNING.getLocalizedName(), Level.SEVERE.getLocalizedName() };

	/**
	 * _level appears twice: LogViewBinder reads it at index 2 and SendMailTask at index 4.
	 */
	private static final String[] queryColumns = new String[] { 
			"_id", 					   // 0
			"_time", 				   // 1
			"_level", 				   // 2
			"_source", 				   // 3
			"_level", 				   // 4
			"_message" 				   // 5
	};

	/**
	 * Set only when this activity created the database, and it decides whether onDestroy closes
	 * it.
	 */
	private boolean openedDatabase;
	private LogDatabase db;

	private SendMailTask sendMailTask;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);

		// check last config instance of LogDatabase has been retained
		db = (LogDatabase) getLastNonConfigurationInstance();

		// examine obtain db from logger if available
		if (db == null) {
			Logger root = Logger.getLogger("");
			Handler[] handlers = root.getHandlers();
			if (handlers != null) {
				// If several handlers are LogDatabase instances, the last one wins.
				for (int i = 0; i < handlers.length; i++) {
					if (handlers[i] instanceof LogDatabase) {
						db = (LogDatabase) handlers[i];
					}
				}
			}
		}

		// as a last resort, create it ourselves
		if (db == null) {
			db = new LogDatabase(this);
			openedDatabase = true; // we must close it when we're through
		}

		Cursor c = db.query(queryColumns, null, null, null, null, queryOrder);
		// Ties the cursor's deactivate, requery and close calls to the activity's lifecycle.
		startManagingCursor(c);

		// LogViewBinder handles all three target views, so the cursor positions it reads are what
		// actually get displayed.
		String[] cols = { "_time",
				"_source",
				"_message" };

		// bind the columns to the views
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.log_list_item, c, cols, new int[] { R.id.textTime, R.id.textSource, R.id.textMessage });
		adapter.setViewBinder(new LogViewBinder());
		findViewById(R.id.header).setBackgroundResource(android.R.drawable.dark_header);

		getListView().setAdapter(adapter);
		// While this activity is in front, the volume keys adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/* close local db reference if we created it */
		if (isFinishing() && openedDatabase) {
			db.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log_menu, menu);
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time for each ID, so the level dialog's checked
		// item reflects the level at that moment.
		Dialog dialog = null;

		AlertDialog.Builder builder;
		switch (id) {
		case R.id.level:
			// A level outside the four listed, such as FINE, leaves the value at -1, so no item is
			// checked.
			int checked = -1;
			Level curLevel = db.getLevel();
			if (curLevel == Level.ALL) {
				checked = 0;
			}
			if (curLevel == Level.INFO) {
				checked = 1;
			}
			if (curLevel == Level.WARNING) {
				checked = 2;
			}
			if (curLevel == Level.SEVERE) {
				checked = 3;
			}

			builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Level");
			builder.setSingleChoiceItems(loggingLevels, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					Level level = levelFromDialogIndex(item);
					// Saves the level under "logging.level" in preferences named after
					// LogDatabase, then applies it to the database.
					SharedPreferences prefs = getSharedPreferences(LogDatabase.class.getName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("logging.level", level.toString());
					editor.commit();
					db.setLevel(level);
				}
			});
			dialog = builder.create();
			break;
		case R.id.filter:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Level");
			builder.setSingleChoiceItems(loggingLevels, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					Level level = levelFromDialogIndex(item);
					filterListByLevel(level);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private Level levelFromDialogIndex(int item) {
		Level level;
		switch (item) {
		case 0:
			level = Level.ALL;
			break;
		case 1:
			level = Level.INFO;
			break;
		case 2:
			level = Level.WARNING;
			break;
		case 3:
			level = Level.SEVERE;
			break;
		default:
			// Any index outside 0 to 3 falls back to WARNING.
			level = Level.WARNING;
		}
		return level;
	}

	private void filterListByLevel(Level level) {
		String where = null;
		// ALL leaves the where clause null, which selects every row. WARNING gives "_level =
		// 'WARNING'", since Level.toString returns the level's name.
		if (level != Level.ALL) {
			where = "_level = '"
					+ level.toString() + "'";
		}
		Cursor c = db.query(queryColumns, where, null, null, null, queryOrder);
		startManagingCursor(c);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
		// changeCursor also closes the previous cursor, so the activity stops managing it first.
		stopManagingCursor(adapter.getCursor());
		adapter.changeCursor(c);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mail:
			// Only one send runs at a time. Each send queries a fresh, unfiltered cursor, so the
			// mail ignores any filter applied to the list.
			if (sendMailTask == null || sendMailTask.getStatus() == AsyncTask.Status.FINISHED) {
				sendMailTask = new SendMailTask();
				sendMailTask.execute(db.query(queryColumns, null, null, null, null, queryOrder));
			}

			break;
		case R.id.level:
			showDialog(R.id.level);
			break;
		case R.id.filter:
			showDialog(R.id.filter);
			break;
		case R.id.clear:
			// A null where clause deletes every row. The list is then emptied by requerying its
			// cursor, which keeps the adapter and the filter.
			db.delete(null, null);
			((SimpleCursorAdapter) getListView().getAdapter()).getCursor().requery();
			break;
		}
		// Returns false in every case, including the handled ones.
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Reads back the tags that LogViewBinder set: the Date from the time view and the Level
		// from the message view. The source shown is the shortened form.
		TextView view = (TextView) v.findViewById(R.id.textTime);
		Date d = (Date) view.getTag();
		CharSequence date = d.toLocaleString();

		TextView sourceView = (TextView) v.findViewById(R.id.textSource);
		CharSequence source = sourceView.getText();

		TextView messageView = (TextView) v.findViewById(R.id.textMessage);
		CharSequence message = messageView.getText();
		Level level = (Level) messageView.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		String nl = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append(date);
		sb.append(nl);
		sb.append(level);
		sb.append(nl);
		sb.append(source);
		sb.append(nl);
		sb.append(message);

		tv.setText(sb.toString());
		builder.setView(tv);
		builder.create().show();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the database to the next instance across a configuration change; onCreate picks it
		// up again, and onDestroy does not close it in that case.
		return db;
	}
}

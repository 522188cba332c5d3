/*
 * Gives one interface over either a platform SearchView or an EditText with a separate search
 * Button, depending on the constructor used; only one of searchView and editText is set. Each
 * method forwards to the SearchView when there is one, and otherwise works on the EditText. For
 * the EditText case, text, focus and editor-action listeners emulate SearchView's submit button
 * and query callbacks. They read submitButtonEnabled and queryListener, which are set later
 * through the setters.
 */
package com.brisabex.realityvision.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * {@link EditText} adapter allowing setting a submit button.
 *
 *
 */
public class SearchViewAdapter {
	/**
	 * In EditText mode, true makes the button follow the text and stops change events from
	 * reaching queryListener.
	 */
	private boolean submitButtonEnabled;
	private View searchView;
	private EditText editText;
	/**
	 * Set and read only in EditText mode.
	 */
	private SearchViewAdapter.OnQueryTextListener queryListener;

	public interface OnCloseListener {
		public boolean onClose();
	}

	public interface OnQueryTextListener {
        public boolean onQueryTextSubmit(String newText);
        public boolean onQueryTextChange(String query);
	}
	
	/**
	 * The parameter is typed as View but must be a SearchView, because every method casts it.
	 */
	public SearchViewAdapter(View searchView) {
		if (null == searchView)
			throw new IllegalArgumentException("null searchView");
		if(!(searchView instanceof SearchView))
			throw new IllegalArgumentException("view must be a SearchView");

		this.searchView = searchView;
	}

	public SearchViewAdapter(EditText filterText,
			final Button searchButton) {
		if (null == filterText)
			throw new IllegalArgumentException("null filterText");
		if (null == searchButton)
			throw new IllegalArgumentException("null searchButton");

		this.editText = filterText;

		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// With submit enabled, empty text hides the button and non-empty text shows it
				// only while the field has focus. Change callbacks reach queryListener only when
				// submit is disabled.
				if (submitButtonEnabled) {
					String newtext = s.toString();
					if (newtext == null || "".equals(newtext))
						searchButton.setVisibility(View.GONE);
					else if (editText != null && editText.hasFocus())
						searchButton.setVisibility(View.VISIBLE);
				} else if (queryListener != null) {
					queryListener.onQueryTextChange(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		filterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The button is visible only when the field is focused and its text is non-empty;
				// losing focus hides it even when there is text.
				searchButton.setVisibility(hasFocus && !getQuery().toString().equals("") ? View.VISIBLE : View.GONE);
			}
		});

		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				// Only the IME search action is consumed, even when no listener is set; other
				// actions return false so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (queryListener != null)
						queryListener.onQueryTextSubmit(getQuery().toString());
					result = true;
				}
				return result;
			}
		});
	}

	public CharSequence getQuery() {
		// In EditText mode the result is the text converted to a String.
		return searchView != null ? ((SearchView) searchView).getQuery() : editText.getText().toString();
	}

	public void setSubmitButtonEnabled(boolean enable) {
		// Stored in both modes; in EditText mode it drives the button logic in the text watcher.
		submitButtonEnabled = enable;
		if (searchView != null)
			((SearchView) searchView).setSubmitButtonEnabled(enable);
	}

	public void setQueryHint(CharSequence hint) {
		if (editText != null)
			editText.setHint(hint);
		else 
			((SearchView) searchView).setQueryHint(hint);
	}

	public void setIconifiedByDefault(boolean iconify) {
		// Has no effect in EditText mode.
		if (searchView != null)
			((SearchView) searchView).setIconifiedByDefault(iconify);
	}

	public void setFocusable(boolean focusable) {
		if (editText != null)
			editText.setFocusable(focusable);
		else 
			searchView.setFocusable(focusable);
	}

	public void setQuery(CharSequence query, boolean submit) {
		if (searchView != null)
			((SearchView) searchView).setQuery(query, submit);
		else
			editText.setText(query);
	}

	public void setOnQueryTextListener(final OnQueryTextListener listener) {
		if (searchView != null) {
			// Wraps the adapter's listener in SearchView's own interface; null clears it.
			if (listener != null)
				((SearchView) searchView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String newText) {
						return listener.onQueryTextSubmit(newText);
					}

					@Override
					public boolean onQueryTextChange(String query) {
						return listener.onQueryTextChange(query);
					}
				});
			else
				((SearchView) searchView).setOnQueryTextListener(null);
		} else {//editText
			// Read by the text watcher and the editor-action listener set up in the constructor.
			this.queryListener = listener;
		}
	}

	public void setOnCloseListener(final OnCloseListener listener) {
		if (searchView != null) {
			if (listener != null)
				((SearchView) searchView).setOnCloseListener(new SearchView.OnCloseListener() {
					@Override
					public boolean onClose() {
						return listener.onClose();
					}
				});
			else
				((SearchView) searchView).setOnCloseListener(null);
		} // no else, not implemented
	} 

	public View getView() { return searchView != null ? searchView : editText; }

	public void clearFocus() {
		if (searchView != null)
			searchView.clearFocus();
		else
			editText.clearFocus();
	}
}

/*
 * Lets the user browse, add, edit, duplicate and delete stored connection profiles, each built
 * from a name, an external flag and a configuration URI and kept in a ConnectionDatabase. The
 * activity switches between a browsing mode, where a spinner lists the profiles, and an editing
 * mode, where the form controls are enabled and the save/discard bar slides in; startEditing and
 * stopEditing flip that state and refresh the options menu. bind copies a profile into the form
 * and marks it active, while build and buildConfigurationUri read the form back into a profile.
 * The mode flags and current profile survive configuration changes by handing the old instance to
 * the new one.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.database.ConnectionDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Select/change server connection parameters.
 */
@SuppressWarnings("deprecation")
public class ConnectToActivity extends Activity implements View.OnClickListener {

    /**
     * Ports written into the port field when no custom port is set: 443 while the secure box is
     * checked, 80 otherwise.
     */
    private static final int DEFAULT_PORT_HTTP = 80;
    private static final int DEFAULT_PORT_HTTPS = 443;

    /**
     * Inflated connection form placed inside the dialog layout's scroll view; the form controls
     * are looked up in it, while the save and discard buttons come from the outer layout.
     */
    private View config;
    private Spinner spinner;
    private EditText portEdit;
    private EditText hostEdit;
    private EditText nameEdit;
    private EditText pathEdit;
    private Button saveButton;
    private Button cancelButton;
    private CheckBox secureCheckbox;
    private CheckBox portCheckbox;
    private CheckBox externalCheckbox;

    /**
     * Opened in onCreate and closed in onDestroy; every load, insert, delete and makeActive goes
     * through it.
     */
    private ConnectionDatabase db;

    private boolean isEditing; // true while the edit controls are active; false while browsing

    /**
     * Read by stopEditing to skip deleting an old record, and by validate to require a name no
     * stored profile already uses.
     */
    private boolean isAddingNew; // true if adding a new connection; false if not
    private boolean isDuplicate; // true if adding a duplicate connection; false if not
    /**
     * Profile shown in the form: set by bind, by bindSpinnerItems to the first stored entry, and
     * by stopEditing to the newly saved profile; null while adding a new one.
     */
    private ConnectionProfile current;

    /**
     * Controls switched together between enabled and focusable while editing, and disabled and
     * unfocusable while browsing.
     */
    private ArrayList<View> editingControls;

    // animations
    private Animation slideUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView below, so the inflated views pick it up.
        if (Compatibility.isHoneycombOrLater()) {
            setTheme(android.R.style.Theme_Holo_Light);
            // turn background color back to Android default because of title bar being projected
            // acting as separate window in new theme:
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.actionBarBackgroundLight))
                );
            }
        }

        setContentView(R.layout.dialog_activity);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        config = getLayoutInflater().inflate(R.layout.connection_edit, null);
        scrollView.addView(config);

        // Large screens get a 75-pixel margin around the form on every side.
        if (Compatibility.isLargeScreenLayout(getResources().getConfiguration())) {
            config.setPadding(75, 75, 75, 75);
        }

        spinner = (Spinner) config.findViewById(R.id.spinner1);
        // The save and discard buttons live in the outer dialog layout, so they are found on the
        // activity rather than in config.
        saveButton = (Button) findViewById(R.id.button01);
        cancelButton = (Button) findViewById(R.id.button02);
        saveButton.setText(R.string.dialog_button_save);
        saveButton.setOnClickListener(this);
        cancelButton.setText(R.string.dialog_button_discard);
        cancelButton.setOnClickListener(this);

        secureCheckbox = (CheckBox) config.findViewById(R.id.checkBoxSecure);
        externalCheckbox = (CheckBox) config.findViewById(R.id.checkBoxExternal);
        portCheckbox = (CheckBox) config.findViewById(R.id.checkBoxPort);
        hostEdit = (EditText) config.findViewById(R.id.editHost);
        pathEdit = (EditText) config.findViewById(R.id.editPath);
        portEdit = (EditText) config.findViewById(R.id.editPort);
        nameEdit = (EditText) config.findViewById(R.id.editName);

        slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

        // Toggling the custom-port box enables or disables the port field and always resets it to
        // the scheme default, so a typed custom port is lost, e.g. with secure checked the field
        // becomes 443.
        portCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                portEdit.setEnabled(portCheckbox.isChecked());
                int port = secureCheckbox.isChecked() ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;
                portEdit.setText(String.valueOf(port));
            }
        });

        // While no custom port is set, flipping secure keeps the field on the matching default,
        // e.g. unchecking secure turns 443 into 80; a custom port is left untouched.
        secureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!portCheckbox.isChecked()) {
                    portEdit.setText(String.valueOf(isChecked ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP));
                }
            }
        });

        // At most five digits, so the largest value is 99999, which buildConfigurationUri clamps
        // to 65535.
        portEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5)
        });

        // controls to be enabled while editing,
        // disabled when browsing:
        editingControls = new ArrayList<View>();
        editingControls.add(nameEdit);
        editingControls.add(hostEdit);
        editingControls.add(pathEdit);
        editingControls.add(portEdit);
        editingControls.add(portCheckbox);
        editingControls.add(externalCheckbox);
        editingControls.add(secureCheckbox);

        // Picking a profile binds it to the form, which also marks it active in the database;
        // losing the selection clears the form.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bind((ConnectionProfile) spinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                bind(null);
            }
        });

        db = new ConnectionDatabase(this);

        // The previous instance, returned by onRetainNonConfigurationInstance before a
        // configuration change, hands over its mode flags and profile so a rotation during editing
        // reopens the editor.
        ConnectToActivity other = (ConnectToActivity) getLastNonConfigurationInstance();

        if (other != null) {
            isEditing = other.isEditing;
            isAddingNew = other.isAddingNew;
            isDuplicate = other.isDuplicate;
            current = other.current;
        }


        // check for intent launch requesting to add a new connection:
        if (Intent.ACTION_INSERT.equals(getIntent().getAction())
                || isEditing) {
            // On a fresh ACTION_INSERT launch current is still null, so this opens an empty add
            // form; a restored edit reopens with the retained profile.
            startEditing(current);
        }
        else {
            // Browsing mode without saving; this also loads the stored profiles into the spinner.
            stopEditing(false);
        }
    }

    /**
     * Builds the delete confirmation shown through showDialog(R.id.delete); any other id yields a
     * plain empty alert. The activity keeps the dialog once built, so onPrepareDialog refreshes
     * its text for later uses.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        if (id == R.id.delete) {
            ConnectionProfile item = (ConnectionProfile) spinner.getSelectedItem();
            String msg = getString(R.string.connection_delete_message, item.getName());

            builder.setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_button_delete)
                    .setPositiveButton(R.string.dialog_button_delete,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // The selection is read again at click time instead of reusing
                                    // the outer item, because the kept dialog can be shown again
                                    // for another profile.
                                    ConnectionProfile item = (ConnectionProfile) spinner.getSelectedItem();

                                    db.delete(item);

                                    String msg = getString(R.string.connection_deleted_status, item.getName());

                                    Toast.makeText(ConnectToActivity.this,
                                            msg,
                                            Toast.LENGTH_SHORT).show();

                                    // update the display:
                                    bindSpinnerItems();
                                }
                            })
                    .setNegativeButton(R.string.dialog_button_cancel, null);
        }

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // Rebuilds the message on every showing, since onCreateDialog runs only the first time for
        // this id.
        if (id == R.id.delete) {
            AlertDialog ad = (AlertDialog) dialog;
            ConnectionProfile item = (ConnectionProfile) spinner.getSelectedItem();
            String msg = getString(R.string.connection_delete_message, item.getName());

            ad.setMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against db never having been created.
        if (db != null) {
            db.close();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // stopEditing(true) repeats the validation before writing, so an invalid form stays in
        // editing mode either way.
        if (v == saveButton) {
            boolean valid = validate();

            if (valid) {
                // save changes:
                stopEditing(true);

                // Only an ACTION_INSERT launch returns to its caller after a successful save;
                // otherwise the activity stays in browsing mode.
                if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
                    // if launched as a result of clicking 'Add New' from another
                    // activity,
                    // we want to return result as OK to the calling activity and
                    // finish():

                    setResult(Activity.RESULT_OK);

                    finish();
                }
            }
        }

        // Leaves editing without writing; stopEditing reloads the spinner, replacing the form's
        // edits with stored data.
        if (v == cancelButton) {
            Toast.makeText(this, R.string.changes_discarded, Toast.LENGTH_SHORT).show();

            stopEditing(false);
        }
    }

    // inflates the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.connect_to_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu group 0 is hidden while editing and shown while browsing; startEditing and
        // stopEditing invalidate the menu so this runs again after each switch.
        menu.setGroupVisible(0, !isEditing);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                startEditing(current);
                break;

            case R.id.add:
                startEditing(null);
                break;

            case R.id.duplicate:
                // The flag is set before startEditing so validate and stopEditing treat the copy
                // as a new entry; the name is cleared after bind filled it, so a fresh name must
                // be entered.
                isDuplicate = true;
                startEditing(current);
                // reset name:
                nameEdit.setText("");
                break;

            case R.id.delete:
                // Nothing is deleted when no profile is shown.
                if (current != null)
                    showDialog(R.id.delete);

                break;
        }

        return false;
    }

    /**
     * Hands the whole activity to the next instance; its onCreate copies only the mode flags and
     * current profile.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return this;
    }

    /**
     * Reloads every stored profile into a new spinner adapter and makes the first one current;
     * with an empty database current keeps its previous value.
     */
    private void bindSpinnerItems() {
        List<ConnectionProfile> list = db.getAll();
        ConnectionProfile[] items = new ConnectionProfile[list.size()];

        list.toArray(items);

        ArrayAdapter<ConnectionProfile> adapter =
                new ArrayAdapter<ConnectionProfile>
                        (this, android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // set current item:
        if ((items != null) && (items.length > 0)) {
            current = items[0];
        }
    }

    /**
     * Enters editing mode: hides the spinner, shows the name field, slides in the button bar and
     * enables each control in editingControls. A non-null profile is loaded for editing; null
     * clears the form for a new entry.
     */
    private void startEditing(ConnectionProfile cp) {
        isEditing = true;
        // Re-runs onPrepareOptionsMenu so the browsing menu items are hidden while editing.
        Compatibility.invalidateOptionsMenu(this);

        spinner.setEnabled(false);
        spinner.setVisibility(View.GONE);
        nameEdit.setVisibility(View.VISIBLE);

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.linearLayout);

        buttonLayout.setAnimation(slideUp);
        slideUp.start();
        buttonLayout.setVisibility(View.VISIBLE);

        for (View v : editingControls) {
            v.setEnabled(true);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
        }

        if (cp != null) {
            // editing existing
            setTitle(R.string.connection_title_edit);

            // An explicit port equal to the scheme's default leaves the field disabled, e.g. https
            // with 443; 8443 enables it. getPort() is -1 when the URL names no port.
            int defaultPort =
                    (cp.getConfigurationUrl().getScheme().startsWith("https")) ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;

            int port = cp.getConfigurationUrl().getPort();

            if ((port != -1) && (port != defaultPort)) {
                portEdit.setEnabled(true);
            }
            else {
                portEdit.setEnabled(false);
            }

            // Duplicating also passes through here; that case is tracked separately by
            // isDuplicate.
            isAddingNew = false;

            bind(cp);
        }
        else {
            // adding new
            setTitle(R.string.connection_title_add);

            isAddingNew = true;

            // Resets the form to defaults: secure, external, port 443, no custom port and the
            // default path.
            bind(null);
        }
    }

    /**
     * Leaves editing mode, saving first when asked. An edited profile replaces its old record by
     * delete then insert, while new or duplicated ones are only inserted, and the saved profile is
     * made active. If validation fails it returns with the editor still open, after only the title
     * has changed.
     */
    private void stopEditing(boolean saveChanges) {
        setTitle(R.string.connection_title_select);

        if (saveChanges) {
            // check for validation errors
            if (!validate()) {
                return;
            }

            // current still holds the profile bound when editing began, since the spinner is
            // disabled while editing.
            if (!isAddingNew && !isDuplicate) {
                // remove the previous version of data:
                db.delete(current);
            }

            // save changes:
            current = build();
            // The saved profile also becomes the active connection.
            db.insert(current);
            db.makeActive(current);
        }

        // Cleared before the menu is invalidated so onPrepareOptionsMenu shows the browsing items
        // again.
        isEditing = false;
        Compatibility.invalidateOptionsMenu(this);

        spinner.setEnabled(true);
        nameEdit.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.linearLayout);

        buttonLayout.setVisibility(View.GONE);

        // Locks the form so browsing only shows the selected profile.
        for (View v : editingControls) {
            v.setEnabled(false);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }

        // reset duplication flag
        isDuplicate = false;

        // update the display after changes:
        bindSpinnerItems();
    }

    /**
     * Marks each failing field with an error and focus, and returns true only if all checks pass;
     * every check runs, so several errors can appear together and the last failing check keeps the
     * focus. Name and host must be non-blank, a new or duplicated name must match no stored name,
     * and the URI must build.
     */
    private boolean validate() {
        // check for validation errors:
        boolean isValid = true;

        if ("".equals(nameEdit.getText().toString().trim())) {
            nameEdit.setError(getString(R.string.connection_name_empty_message));
            nameEdit.requestFocus();
            isValid = false;
        }
        else {
            nameEdit.setError(null);
        }

        if ("".equals(hostEdit.getText().toString().trim())) {
            hostEdit.setError(getString(R.string.connection_host_empty_message));
            hostEdit.requestFocus();
            isValid = false;
        }
        else {
            hostEdit.setError(null);
        }

        // Plain edits skip this so a profile can keep its own name.
        if (isAddingNew || isDuplicate) {
            // search the database for an existing entry with this name:
            List<ConnectionProfile> list = db.getAll();

            for (ConnectionProfile cp : list) {
                if (cp.getName().equals(nameEdit.getText().toString().trim())) {
                    nameEdit.setError(getString(R.string.connection_name_exists_message));
                    nameEdit.requestFocus();
                    isValid = false;
                }
            }
        }

        // validate the configuration URI:
        try {
            // Throws, for instance, NumberFormatException when the port field is empty or not a
            // number.
            buildConfigurationUri();
        }
        catch (Exception e) {
            isValid = false;
            e.printStackTrace();

            Toast.makeText(this, R.string.connection_uri_invalid, Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    // updates the UI based on the parameter
    private void bind(ConnectionProfile profile) {
        current = profile;

        if (profile == null) {
            // clear the fields
            nameEdit.setText("");
            hostEdit.setText("");
            pathEdit.setText(getString(R.string.connection_default_path));
            secureCheckbox.setChecked(true);
            externalCheckbox.setChecked(true);
            portCheckbox.setChecked(false);
            portEdit.setText(Integer.toString(DEFAULT_PORT_HTTPS));
            portEdit.setEnabled(false);
        }
        else {
            // set the active connection:
            db.makeActive(profile);

            // populate the fields:
            nameEdit.setText(profile.getName());
            nameEdit.setError(null);
            hostEdit.setText(profile.getConfigurationUrl().getHost());
            hostEdit.setError(null);
            // Drops the leading slash, e.g. "/app" shows as "app"; appendPath puts it back when
            // the URI is rebuilt.
            pathEdit.setText(profile.getConfigurationUrl().getPath().substring(1));

            int port = profile.getConfigurationUrl().getPort();
            boolean secure = profile.getConfigurationUrl().getScheme().startsWith("https");

            secureCheckbox.setChecked(secure);
            externalCheckbox.setChecked(profile.isExternal());

            int defaultPort = secure ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;

            // The custom-port box is checked only for an explicit non-default port, e.g. http with
            // 8080; http with 80 or no port leaves it unchecked.
            if ((port != -1) && (port != defaultPort)) {
                portCheckbox.setChecked(true);
            }
            else {
                portCheckbox.setChecked(false);
            }
            // Written last, so it overrides the default that the secure box listener wrote when
            // setChecked ran above.
            portEdit.setText(Integer.toString(port));
        }
    }

    /**
     * Assembles a profile from the form; the URI step can throw as described in validate, so
     * callers validate first.
     */
    private ConnectionProfile build() {
        String name = nameEdit.getText().toString();
        boolean external = externalCheckbox.isChecked();
        Uri configUri = buildConfigurationUri();

        return new ConnectionProfile(name, external, configUri);
    }

    /**
     * Builds the scheme, a host:port authority and a single path segment, e.g. secure, host srv,
     * port 8443 and path app give https, srv:8443 and /app. The port is always written, even when
     * it equals the scheme default.
     */
    private Uri buildConfigurationUri() {
        String scheme = secureCheckbox.isChecked() ? "https" : "http";
        // parseInt throws on empty or non-numeric text; a parsed value is clamped into 0..65535,
        // e.g. 99999 becomes 65535 and -1 becomes 0.
        int port = Integer.parseInt(portEdit.getText().toString());

        if (port < 0) {
            port = 0;
        }
        else if (port > 65535) {
            port = 65535;
        }
        String authority = hostEdit.getText().toString().trim().concat(":" + String.valueOf(port));
        String path = pathEdit.getText().toString().trim();

        // appendPath encodes the field as one segment, so a slash typed inside it is escaped
        // rather than splitting the path.
        return new Uri.Builder().scheme(scheme)
                .encodedAuthority(authority).appendPath(path).build();
    }
}

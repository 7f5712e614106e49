/*
 * Lists the stored finger items and returns a launcher shortcut or a plugin setting for the one
 * the user taps. onCreate picks a mode from the incoming intent action (shortcut creation, setting
 * edit, or on-finish event edit), sets up the theme and option checkboxes, opens the database, and
 * fills FingerAdapter through reloadFingers. A tap on a row reaches onItemClick or onClick; both
 * call setResultFor, which turns the chosen item and the checkbox states into the result intent,
 * then saveSettings and finish. The checkbox states go to the "frepmanager" preferences and are
 * read back on the next launch.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class ShortcutActivity
	extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener, Resettable
{
	/**
	 * Opened by openDatabase or lazily by getDatabase; stays null until one of them resolves a
	 * storage path.
	 */
	private FingerDatabase database;
	SharedPreferences settingsPrefs;
	SharedPreferences managerPrefs;
	ArrayList<FunctionInfo> fingerItems;

	AppInfoCache iconManager = null;
	
	/**
	 * Path string the open database was resolved from; openDatabase compares against it to skip
	 * reopening the same path.
	 */
	private String databasePath = "";
	/**
	 * Pseudo item with id -64, created only in editing mode; setResultFor checks for it by
	 * identity, not by id.
	 */
	private FunctionInfo managerItem = null;
	private ColorFilter colorFilter = null;
	private ListView listView = null;
	private CheckBox hideCheckBox = null;
	private CheckBox nameCheckBox = null;
	private CheckBox variableCheckBox = null;
	private CheckBox homeCheckBox = null;
	/**
	 * Text set in the variable dialog; null means no variable, and it is never left as an empty
	 * string because the dialog stores null for empty input.
	 */
	private String variableText = null;
	FingerAdapter adapter = null;
	
	/**
	 * True when started to edit a plugin setting or event; then the result is a plugin bundle
	 * rather than a shortcut.
	 */
	private boolean editing = false;
	/**
	 * True only for the event edit action; it hides the hide and variable options and wraps the
	 * blurb in the on-finish text.
	 */
	private boolean onFinishMode = false;
	/**
	 * Chooses the compact row layouts; getView also compares it against recycled rows so a layout
	 * switch forces a fresh inflate.
	 */
	private boolean shortStyle = false;

	Dialog variableDialog = null;
	/**
	 * Guards the three dialog callbacks so only the first one to fire per shown dialog acts;
	 * showVariableDialog sets it false just before show.
	 */
	boolean dialogClosed = true;
	
	/**
	 * Applies a bundle previously returned to the plugin host, so its saved flags override the
	 * values loadSettings read from preferences. Bit 0x04 restores the name box and bit 0x02 the
	 * hide box, matching the bits setResultFor writes; disabled boxes are left untouched.
	 */
	private void restoreState(Bundle b)
	{
		if (b == null) return;
		
		if (b.containsKey("triggertflag")) {
			int tflag = b.getInt("triggertflag", 0);
			
			if (nameCheckBox != null && nameCheckBox.isEnabled()) {
				nameCheckBox.setChecked( (tflag & 0x04) != 0 );
			}
			
			if (hideCheckBox != null && hideCheckBox.isEnabled()) {
				hideCheckBox.setChecked( (tflag & 0x02) != 0 );
			}
		}
		
		if (b.containsKey("fingervar")) {
			String fingervar = b.getString("fingervar");
			if (fingervar != null && fingervar.length() > 0) {
				variableText = fingervar;
				variableCheckBox.setChecked(true);
			}
		}
	}
	
	/**
	 * Disabled checkboxes are skipped in both helpers, so an option hidden in the current mode
	 * keeps its last stored value instead of being overwritten.
	 */
	private static void saveCheckBox(CheckBox cb, SharedPreferences.Editor prefs, String key)
	{
		if (cb == null || prefs == null) return;
		if (!cb.isEnabled()) return;
		
		prefs.putBoolean(key, cb.isChecked());
	}
	
	private static void loadCheckBox(CheckBox cb, SharedPreferences prefs, String key)
	{
		if (cb == null || prefs == null) return;
		if (!cb.isEnabled()) return;
		
		// The checkbox's current state is the default, so a missing key leaves the layout's
		// initial state in place.
		cb.setChecked(prefs.getBoolean(key, cb.isChecked()));
	}
	
	/**
	 * Builds and sets the RESULT_OK intent for the tapped item f, where null stands for the
	 * manager entry. In editing mode it fills a plugin bundle (fingerid, fingername, triggertflag,
	 * fingervar) plus a readable blurb; otherwise it builds a launch intent and hands it to
	 * createShortcutIntent.
	 */
	private void setResultFor(FunctionInfo f)
	{
		Intent resultIntent = null;
		
		if (editing) {
			resultIntent = new Intent();
			Bundle b = new Bundle();
			
			String blurb;
			if (f != null) {
				if (f == managerItem) {
					// The manager pseudo item is reported with id -64 and no name or flags.
					b.putLong("fingerid", -64);
					if (!onFinishMode) {
						resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
								getText(R.string.tap_notification));
					} else {
						String anyItem = getString(R.string.s_anyitem);
						blurb = getString(R.string.arg_onfinish, anyItem);
						resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
					}
				} else { // other finger target
					b.putLong("fingerid", f.id);
					b.putString("fingername", f.name);					
					blurb = f.name;
					int tflag = 0;

					if (nameCheckBox != null && nameCheckBox.isEnabled() && nameCheckBox.isChecked()) {
						tflag |= 0x04; // tflag 0x04 stands for displaying the name
					}

					if (hideCheckBox != null && hideCheckBox.isChecked()) {						
						tflag |= 0x02; // tflag 0x02 stands for hideafterplay
						blurb += " " + getString(R.string.s_shorthidepanelafterplay);
					}
					
					// The variable is only attached for setting edits; the same condition disables
					// the checkbox in on-finish mode.
					if (!onFinishMode && variableCheckBox.isEnabled() && variableText != null) {
						b.putString("fingervar", variableText);
						if (BundleUtil.BundleValidator.isValid(this)) {							
							BundleUtil.BundleValidator.addKeys(b, new String[] { "fingervar", });
						}
						// For example, variableText "hello\nworld" gives the blurb suffix "
						// [hello..]"; abbreviate returns null only for null input.
						String abbr = abbreviate(variableText);
						if (abbr != null) {
							blurb += " [" + abbr + "]";
						} else {
							blurb += " [(" + getString(R.string.s_menu_varcallertext) + ")]";
						}
					}					

					// The flag key is omitted when no option is set, so restoreState then leaves
					// the boxes at their preference values.
					if (tflag != 0) b.putInt("triggertflag", tflag);

					// add description :
					if (onFinishMode) {
						blurb = getString(R.string.arg_onfinish, blurb);						
					}
					resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
				}
			} else { // manager item
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
						getText(R.string.app_manager));
			}
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b);
		} else { // begin not editing
			
			// The home option is only enabled on API 26 and above when not editing, so it is false
			// in every other case.
			boolean hometype = homeCheckBox != null && homeCheckBox.isEnabled() && homeCheckBox.isChecked();
			
			Intent sc = null;
			String sctag = null;
			String blurb;
			int icon = 0, liconid = 0;
			
			if (f == null) {
				try { // create FingerActivity shortcut:
					// Targets FingerActivity by name; on ClassNotFoundException sc stays null and
					// a shortcut is still built with a null call intent.
					sc = new Intent(this, Class.forName("com.x0.strai.frep.FingerActivity"));
					sc.putExtra("shortcutclass", "Manager");
				} catch (ClassNotFoundException e) { e.printStackTrace(); }
				sctag = getString(R.string.app_shortcut_manager);
				blurb = getString(R.string.app_shortcut_manager);
				icon = R.drawable.ic_manager;
				liconid = R.drawable.ic_manager_round;
			} else {
				// create Trigger shortcut :
				sc = new Intent(this, TriggerActivity.class);
				sc.putExtra("fingerid", f.id);
				sc.putExtra("fingername", f.name);
				int tflag = 0;
				if (nameCheckBox != null && nameCheckBox.isEnabled() && nameCheckBox.isChecked()) {
					tflag |= 0x04; // tflag 0x04 stands for displaying the name
				}
				if (hideCheckBox != null && hideCheckBox.isChecked()) {						
					tflag |= 0x02; // tflag value is in both cases equal to the one used in Locale settings
				}
				if (tflag != 0) sc.putExtra("triggertflag", tflag);

				// the flag suffix keeps the shortcut id distinct for each option combination
				sctag = getString(R.string.app_name) + f.id + (tflag != 0 ? "_" + tflag : "");

				// Each launch may start a separate task that is kept out of the recents list.
				sc.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				blurb = f.name; // label
				icon = R.drawable.ic_shortcut;
				liconid = R.drawable.ic_shortcut_round;
			}

			resultIntent = createShortcutIntent(sc, sctag, blurb, icon, liconid, hometype);
		}
		setResult(Activity.RESULT_OK, resultIntent);
	}

	/**
	 * Returns true without reopening when a database is already open for the same path. Returns
	 * false when the path cannot be resolved, in which case onCreate finishes the activity.
	 */
	private boolean openDatabase(String path)
	{
		if (database != null && databasePath.equals(path)) return true;
		
		String basePath = FingerDatabase.resolveStoragePath(this, path);
		
		if (basePath == null) {
			return false;
		}
		
		database = FingerDatabase.getInstance(this, basePath);
				
		databasePath = path;
		return true;
	}

	// shortens the text to its first line and at most 12 chars, marking a cut with ".."
	private static String abbreviate(String text)
	{
		if (text == null) return text;
		
		boolean elided = false;
		int limit = 12;
		
		int clipEnd = text.indexOf('\n');		
		if (clipEnd == 0) return "..";
		if (clipEnd > 0) {
			text = text.substring(0, clipEnd);
			elided = true;
		}
		
		if (text.length() > limit) {
			text = text.substring(0, limit);
			elided = true;
		}
		
		return elided? text + ".." : text;
	}
	
	private boolean isPluginUnlocked()
	{
		return true;
	}

	/**
	 * Must run after the checkboxes are found and disabled in onCreate, because loadCheckBox
	 * ignores null or disabled boxes.
	 */
	private void loadSettings()
	{
		if (managerPrefs == null) {
			managerPrefs = getSharedPreferences("frepmanager", Context.MODE_PRIVATE);
		}
		
		shortStyle = managerPrefs.getBoolean("shortitem", shortStyle);
		loadCheckBox(nameCheckBox, managerPrefs, "scactname");
		loadCheckBox(hideCheckBox, managerPrefs, "scacthide");
		loadCheckBox(homeCheckBox, managerPrefs, "scacthome");
	}

	private void saveSettings()
	{
		if (managerPrefs == null) return;
		
		SharedPreferences.Editor prefsEditor = managerPrefs.edit();
		saveCheckBox(nameCheckBox, prefsEditor, "scactname");
		saveCheckBox(hideCheckBox, prefsEditor, "scacthide");
		saveCheckBox(homeCheckBox, prefsEditor, "scacthome");
		// Written synchronously because finish is called right after saveSettings.
		prefsEditor.commit();
	}
	
	/**
	 * Re-derives the checked state from variableText, undoing the toggle a click on the box itself
	 * performed.
	 */
	private void updateVariableCheckBox()
	{
		variableCheckBox.setChecked(variableText != null);
	}
	
	/**
	 * Opens at most one variable dialog at a time, prefilled with variableText. Apply stores the
	 * typed text or null if empty, Delete clears it, and Cancel keeps it; each path then syncs the
	 * checkbox and dismisses.
	 */
	private void showVariableDialog()
	{
		if (variableDialog != null && variableDialog.isShowing()) {
			return;
		}
		
		final LayoutInflater dialogInflater = (LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		if (dialogInflater == null) return;
		final View view = dialogInflater.inflate(R.layout.taskervar, null);
		
		final EditText editText = (EditText)view.findViewById(R.id.editText);
		if (editText != null && variableText != null) {
			editText.setText(variableText);
		}
		
		variableDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCancelable(true)
		.setPositiveButton(
				R.string.apply,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						if (dialogClosed) return;
						dialogClosed = true;
						
						EditText editText = (EditText)view.findViewById(R.id.editText);
						if (editText != null) {
							CharSequence input = editText.getText();
							if (input != null && input.length() > 0) {
								variableText = input.toString();
							} else {
								variableText = null;
							}
						}
						
						updateVariableCheckBox();
						
						variableDialog.dismiss();
					}
				} )
		.setNegativeButton(
				R.string.s_dialog_delete,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						if (dialogClosed) return;
						dialogClosed = true;
						
						variableText = null;
						updateVariableCheckBox();
						variableDialog.dismiss();
					}
				} )
		.create();
		
		variableDialog.setCanceledOnTouchOutside(true);
		
		variableDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (dialogClosed) return;
				dialogClosed = true;
				
				updateVariableCheckBox();
				variableDialog.dismiss();
			}
		} );
		
		dialogClosed = false;
		variableDialog.show();
		
		Button deleteButton = ((AlertDialog)variableDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		if (deleteButton != null) {
			deleteButton.setTextColor(getResources().getColor(R.color.text_delete));
		}		
	}
	

	/**
	 * With newstyle on API 26 and above, returns the ShortcutManager result intent for a pinned
	 * shortcut with the given id tag; otherwise, or when the service is unavailable, falls back to
	 * the older extras-based shortcut result.
	 */
	Intent createShortcutIntent(Intent call, String tag,
			String label, int icon, int liconid, boolean newstyle)
	{
		if (newstyle && android.os.Build.VERSION.SDK_INT	>= Build.VERSION_CODES.O) {

			// ShortcutInfo requires the launch intent to have an action, so a placeholder action
			// is set when none is present.
			if (call != null && call.getAction() == null) {
				call.setAction("ACTION_SHORTCUT");
			}

			ShortcutInfo sc = new ShortcutInfo.Builder(this, tag)
					.setShortLabel(label)
					.setIcon(Icon.createWithResource(this, liconid))
					.setIntent(call)
					.build();

			ShortcutManager scm =
					(ShortcutManager)this.getSystemService(Context.SHORTCUT_SERVICE);

			if (scm != null) {
				return scm.createShortcutResultIntent(sc);
			}
		}

		// legacy shortcut result: icon, call intent and label as extras
		Intent sc = new Intent();
		// API 25 and above get the round icon resource, older versions the square one.
		sc.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, android.os.Build.VERSION.SDK_INT >= 25?
					Intent.ShortcutIconResource.fromContext(this, liconid) :
					Intent.ShortcutIconResource.fromContext(this, icon));
		sc.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call);
		sc.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		return sc;
	}

	/**
	 * Lazily resolves the database from the last stored databasePath; returns null if that path no
	 * longer resolves.
	 */
	protected FingerDatabase getDatabase()
	{
		if (database != null) return database;
		
		String basePath = FingerDatabase.resolveStoragePath(this, databasePath);
		
		if (basePath == null) {
			return null;
		}

		database = FingerDatabase.getInstance(this, basePath);
		return database;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context with the language saved in "frepsettings", so resources load in
		// that locale from the start.
		super.attachBaseContext(
			AndroidUtils.withLocale(base,
				base.getSharedPreferences("frepsettings",Context.MODE_PRIVATE)
				.getString("language","")) );
	}

	protected AppInfoCache getIconManager()
	{
		if (iconManager != null) return iconManager;

		iconManager = AppInfoCache.getInstance(this);
		if (iconManager == null) return null;

		return iconManager;
	}

	/**
	 * Rebuilds fingerItems from every row of the database. If the writable open fails the list
	 * stays empty; rows that readFingerRow rejects are skipped. Icons are queued per row and
	 * loaded together after the list is sorted.
	 */
	protected void reloadFingers()
	{
		fingerItems.clear();
		if ( !getDatabase().openWritable(500) ) return;

		Cursor cur = getDatabase().queryAllFingers();
		FunctionInfo s;

		if (cur != null) {
			int count = cur.getCount();
			for (int i = 0; i < count; i++) {
				s = new FunctionInfo();
				if (getDatabase().readFingerRow(s, cur)) {
					fingerItems.add(s);
					getIconManager().requestIcon(s.className, s.packageName);
				}
				cur.moveToNext();
			}
			cur.close();
		}
		getDatabase().clearBusy();
		
		Collections.sort(fingerItems);
		
		getIconManager().loadPending();
	}

	@Override
	public void reset()
	{
		// Rebinds all rows so getView reads the icons and labels now cached in iconManager.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v)
	{
		// A click on the variable box always opens the dialog, whether the click checked or
		// unchecked it.
		if (v == variableCheckBox) {
			updateVariableCheckBox();
			showVariableDialog();
		} else if (v instanceof FingerItemViewRow) {
			FingerItemViewRow fivr = (FingerItemViewRow)v;
			FunctionInfo f = fivr.getFinger();
	
			setResultFor(f);
			saveSettings();
			finish();
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		// Set first so that leaving by back, or any early finish, reports cancellation.
		setResult(Activity.RESULT_CANCELED);

		boolean unlocked = isPluginUnlocked();
		
		if (getIntent() != null && ("com.twofortyfouram.locale.intent.action.EDIT_SETTING"
				.equals(getIntent().getAction()) ||
				"net.dinglisch.android.tasker.ACTION_EDIT_EVENT"
				.equals(getIntent().getAction())) ) {
			editing = true;
			// Both actions put the activity in editing mode; only the event edit action also sets
			// on-finish mode.
			onFinishMode = "net.dinglisch.android.tasker.ACTION_EDIT_EVENT"
					.equals(getIntent().getAction());
			if (!unlocked) {
				Toast.makeText(this, R.string.toast_pluginunlockonly, Toast.LENGTH_SHORT)
					.show();
				finish();
			}
			managerItem = new FunctionInfo();
			managerItem.id = -64;
		}
		
		iconManager = AppInfoCache.getInstance(this);
		iconManager.addListener(this);

		settingsPrefs = getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
		managerPrefs = getSharedPreferences("frepmanager", Context.MODE_PRIVATE);

		int themeNum = settingsPrefs.getInt("themenum", 0);
		// The theme is applied before setContentView so the inflated views use it.
		setTheme(SelectThemeView.resolveThemeResource(themeNum, R.style.BaseTheme));

		int col = settingsPrefs.getInt("themecol", 0);
		if (col == 0) colorFilter = null;
		else colorFilter = HueMatrix.hueFilter(col);
		
		AndroidUtils.setAppLanguage(getBaseContext(),
			settingsPrefs.getString("language", ""));
		
		setContentView(R.layout.shortcut);

		hideCheckBox = (CheckBox)findViewById(R.id.checkbox);
		nameCheckBox = (CheckBox)findViewById(R.id.checkbox_label);
		variableCheckBox = (CheckBox)findViewById(R.id.checkbox_variable);
		homeCheckBox = (CheckBox)findViewById(R.id.checkbox_home);
		listView = (ListView)findViewById(android.R.id.list);

		if (!unlocked) {
			nameCheckBox.setEnabled(false);
			nameCheckBox.setVisibility(View.GONE);
		}

		String pluginName = getIntent().getStringExtra(
				"com.twofortyfouram.locale.intent.extra.BLURB");
		
		Bundle b = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		
		if (onFinishMode) {
			if (pluginName != null && pluginName.length() > 0) {
				setTitle(pluginName);
			} else {
				setTitle(R.string.app_onfinishselector);
			}
			hideCheckBox.setEnabled(false);
			hideCheckBox.setVisibility(View.GONE);
		} else if (pluginName != null && pluginName.length() > 0){
			setTitle(getString(R.string.app_shortcutselector) + " " + pluginName );
		}
		
		if (editing || android.os.Build.VERSION.SDK_INT < 26) {
			homeCheckBox.setEnabled(false);
			homeCheckBox.setVisibility(View.GONE);
		}		

		if (!editing || onFinishMode) {
			variableCheckBox.setEnabled(false);
			variableCheckBox.setVisibility(View.GONE);
		} else {
 			variableCheckBox.setOnClickListener(this);
		}
		
		// Preferences are loaded first so that restoreState can override them with the values
		// saved in the host's bundle.
		loadSettings();
		restoreState(b);
		
		if ( !openDatabase(
			settingsPrefs.getString("path_database", StrSettings.defaultDatabasePath)) ) {
			finish();
			return;
		}

		fingerItems = new ArrayList<FunctionInfo>();

		reloadFingers();

		adapter = new FingerAdapter(this);
		adapter.clear();
		// Resulting list: shortcut creation shows [manager, fingers...], setting edit shows
		// [manager, notification pseudo item, fingers...], and event edit shows [any item,
		// fingers...].
		if (!onFinishMode) {
			adapter.add(null); // null item stands for FingerActivity
		}
		if (editing) {
			adapter.add(managerItem);
		}
		adapter.addAllItems(fingerItems);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setClickable(true);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(this);
		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the listener added in onCreate so the icon cache stops calling this activity
		// after it is destroyed.
		getIconManager().removeListener(this);

		super.onDestroy();
	}

	/**
	 * Handles taps on rows that reach the list, such as the special rows, which have no click
	 * listener of their own.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FunctionInfo f = adapter.getItem(position);
		setResultFor(f);
		saveSettings();
		finish();
	}

	/**
	 * Builds the row views for the list: the null entry and managerItem get an icon and title row,
	 * and every other item gets a finger row with its app icon and label.
	 */
	public class FingerAdapter
		extends ArrayAdapter<FunctionInfo>
	{
		protected LayoutInflater inflater = null;
		ShortcutActivity activity = null;
		
		public FingerAdapter (ShortcutActivity context)
		{
			super(context, 0);
			activity = context;
			inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Null entries are skipped, so null stays reserved for the manager row added by onCreate.
		 */
		public void addAllItems(ArrayList<FunctionInfo> items)
		{
			if (items == null) return;
			
			int count = items.size();
			for (int i = 0; i < count; i++) {
				if (items.get(i) != null) {
					add(items.get(i));
				}
			}
		}

		/**
		 * Makes a view to hold each row.
		 * @param position Position of the item within the adapter's data set
		 * @param convertView The old view to reuse, if possible.
		 * Note: You should check that this view is non-null and of an appropriate
		 * type before using.
		 * @param parent The parent that this view will eventually be attached to
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FunctionInfo finger = getItem(position);
			
			// Special rows are recognised by identity: null is the manager app entry, and
			// managerItem is shown as "any item" in on-finish mode and as the notification entry
			// otherwise.
			if (finger == null || finger == managerItem)	
			{ // special items: the manager entry and the notification / any item entry
				StrFileListRow izwv = null;
				// A recycled view is reused only if it is the same row class and was inflated in
				// the current short or full style.
				if (convertView == null || !(convertView instanceof StrFileListRow) ||
					(((StrFileListRow)convertView).isShortSize() != shortStyle))
				{
					izwv = (StrFileListRow)inflater.inflate(shortStyle? R.layout.icontitlesummary_s :
							R.layout.icontitlesummary, parent, false);
				}
				else
				{
					izwv = (StrFileListRow)convertView;
				}
				
				Drawable iconDrawable;
				String title;
				
				if (finger == null) {
					iconDrawable = getResources().getDrawable(R.drawable.ic_manager);
					title = getString(R.string.app_manager);
				} else if (onFinishMode) {
					iconDrawable = getResources().getDrawable(R.drawable.modeplay);
					title = getString(R.string.s_anyitem);
				} else {
					iconDrawable = getResources().getDrawable(R.drawable.ok_stop);
					title = getString(R.string.tap_notification);
				}
				
				izwv.setRowDrawable(iconDrawable, title, null);
				
				return izwv;
			}
			else
			{
				FingerItemViewRow lyraout;
				if (convertView == null || !(convertView instanceof FingerItemViewRow) ||
					(((FingerItemViewRow)convertView).isFlagged() != shortStyle))
				{
					lyraout = (FingerItemViewRow)inflater.inflate(shortStyle? R.layout.fingerrow_s
						: R.layout.fingerrow,parent,false);
				}
				else
				{
					lyraout = (FingerItemViewRow)convertView;
				}
				if (lyraout == null) {
					return null;
				}
				lyraout.setFinger(finger, colorFilter, shortStyle);

				final String pkey = AppInfoCache.makeKey(finger.className, finger.packageName);
				Drawable d = iconManager.getIcon(pkey);
				CharSequence a = iconManager.getLabel(pkey);
				// Falls back to the class name when the cache has no label for this item yet.
				lyraout.setIconLabel(d, a != null? a : finger.className);

				lyraout.setOnClickListener(activity);
				return lyraout;
			}
		}
	}

}

/*
 * Manages a paged list of recorded items (FunctionInfo "fingers") spread over five tabs, Front,
 * Sub, Back, Stock and Proc, and handles their editing, deletion, page moves, import, export and
 * database upkeep. onCreate opens the database and builds the filter bar and tabs. onResume
 * reloads every row into allFingers, derives visibleFingers through the active filters, and
 * handles any pending intent once. Fragments learn about changes through local
 * "editsequence.UPDATED" broadcasts, and they register each tab's selection as a PlaylistHost in
 * tabLists, which the page-move, edit, delete and export actions read. Long jobs run on worker
 * threads that pair openWritable with clearBusy and report back through uiHandler, while the
 * single `dialog` field and the static actionLocked flag keep modals from stacking and taps from
 * repeating.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import billing.BillingStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * the Base Activity class, which has most important data and handles dialog.
 */
public abstract class BaseFingerActivity extends FragmentActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener, Resettable, FingerDatabase.Cancellable, MenuHelper.MenuSelectListener {
/**
 * Built on the thread that constructs the activity, so worker threads use it to post toasts and
 * adapter updates back onto the UI thread.
 */
private final Handler uiHandler = new Handler();

/**
 * Static, so it is shared by every instance and starts out true. Each dialog clears it just before
 * show(), and the first accepted click sets it again, so a second tap before the dialog closes
 * does nothing.
 */
static boolean actionLocked = true;

/**
 * Set to this in onCreate. getDatabase falls back to this when the field is still null.
 */
private Context context;

/**
 * Shared icon and label loader. The activity registers itself as a listener in onCreate and
 * removes itself in onDestroy.
 */
AppInfoCache appInfoCache;    // icon loader and cache.

/**
 * Set only by markLicensed in onResume and never cleared here. isUnlocked needs it together with
 * the purchase check, and onCreateOptionsMenu passes it raw to canRecord.
 */
private boolean resumed = false;

private FingerDatabase database;

/**
 * Unresolved path last given to openDatabase. openDatabase compares against it to skip reopening
 * the same file.
 */
private String dbPath = "";

private LocalBroadcastManager broadcaster;

/**
 * settings reads "frepsettings", devicePrefs reads "frepdevices" (numbered device records), and
 * managerprefs reads "frepmanager", the same file that loadPreferences and savePreferences use.
 */
SharedPreferences settings, devicePrefs, managerprefs;

/**
 * Keyed by tab tag. Fragments add entries through putTabList and drop them through removeTabCache,
 * and getTabFingers returns null for any tag that has no entry.
 */
HashMap<String, PlaylistHost> tabLists;

/**
 * allFingers keeps items marked deleted, which have a negative id, until the next save.
 * visibleFingers is rebuilt from it by refreshVisibleFingers.
 */
ArrayList<FunctionInfo> allFingers, visibleFingers;  // all fingers from db, and the ones passing the filter.

/**
 * Cycles 0→1→2→0 on each tap. 1 keeps items with category at most 1, 2 keeps items with category
 * at least 2, and 0 keeps everything.
 */
private int repeat_filter = 0;

/**
 * Cycles 0→1→2→0 like repeat_filter. 1 drops items where hasFlag100000() is true, and 2 keeps only
 * those items.
 */
private int sequence_filter = 0;

/**
 * An AppInfoCache key. refreshVisibleFingers extracts its class part with getClassFromKey and
 * matches on that.
 */
private String app_filter = "";    // filter by App. empty string means any.

boolean labelselall = true;        // true to use the layouts selecting all text on focus.
/**
 * The FunctionInfo being edited by the display or procedure dialog. It is either the selected item
 * itself or a copy, depending on note_flag.
 */
FunctionInfo edit_f;

/**
 * Always masked to 0..3 after it is read from the display.
 */
int rotation = 0;
/**
 * Kept in the orientation of rotation 0. onResume swaps width and height when the screen is turned
 * 90 or 270 degrees.
 */
Point screen_size = new Point();

/**
 * Sample size handed to compressBitmaps unless bit 128 of the "fbscreenshot" preference selects 0.
 */
int largefbscreen = 1; // sampling mode for compressing screenshots.

/**
 * Last visibility asked for through setAddEditVisible. setAddEditEnabled(true) restores it instead
 * of forcing VISIBLE.
 */
int addedit_visible = 0;

/**
 * Built from the "themecol" setting in onCreate, and null when that setting is 0. It is passed to
 * every row renderer.
 */
private ColorFilter colorfilter = null;

/**
 * Compiled default, true above API 13. loadPreferences overrides it with the saved "popupui"
 * value.
 */
boolean g_popupUi = Build.VERSION.SDK_INT > 13;
boolean g_skipDelete = false;
boolean g_skipCancel = false;

boolean g_shortItems = false;

// filter panel and buttons.
private RelativeLayout filterpanel;
private Button irfilterButton;
private ImageButton helpButton;
private Button fidfilterButton, clearButton, fsecfilterButton;
private ImageButton appfilterButton;
private TextView fsectext, irfidtext;
private TextView appname;
Button addedit_button;
LinearLayout add_finger_footer;
private Button front_button, back_button, sub_button, stock_button;

TabHost tabhost;
ViewPager pager;
TabsPagerAdapter tabsAdapter;

/**
 * onCreate and onNewIntent store the incoming intent and clear intent_consumed. onResume hands it
 * to handleIntent exactly once.
 */
private boolean intent_consumed = true;
private Intent pending_intent = null;

// dialog and its data.
Dialog helpdialog = null;
Dialog filterdialog = null;
Dialog dialog = null;
/**
 * exportinfo and importfailinfo are filled by showImportInfo and read right afterwards by the
 * import dialogs, so every call overwrites them.
 */
String exportinfo = "";
String importfailinfo = "";
/**
 * The import file currently open. Whichever path opened it must finish with releaseImporter.
 * onDestroy cancels it when a worker is still using it.
 */
private EncryptedCache importer;
ProgressDialog progressdialog = null;
ProgressDialog compressdialog = null;

/**
 * Holds only import threads. onDestroy waits up to 3000 ms for it to finish.
 */
private Thread workerThread;

/**
 * True only while exportFingers runs. The import and export menu items refuse to start while it is
 * set.
 */
boolean exporting = false;
/**
 * Set only by onDestroy and read back through cancelled(). Database merges that were handed this
 * activity poll it to stop early.
 */
private boolean canceled;

/**
 * Time in milliseconds until which the compression worker leaves out its "cancelled" toast after
 * the user cancels.
 */
private long go_back_guard_period = 0L;

/**
 *
 * @return true if some device key is available. else false.
 */
private boolean
hasDeviceKey()
{
	// Device records are stored under consecutive numeric keys starting at "1", and the presence
	// of "1" alone decides the answer. A file holding only "2" therefore counts as having no
	// device key.
	if( devicePrefs == null ) {
		return false;
	}
	if( !devicePrefs.contains( "1" ) ) {
		return false;
	}
	return true;
}

/**
 * Builds the metadata map written into export files. It holds the app name, with the version when
 * the package lookup succeeds, the OS release, the device name, the screen size measured in
 * onResume, and every device record. It returns null when there is no device key.
 */
private HashMap<String, String>
getDeviceInfo()
{
	if( !hasDeviceKey() ) {
		return null;
	}

	PackageInfo pi = null;
	// A lookup failure is swallowed, so pi stays null and the bare app name is stored instead.
	try {
		pi = this.getPackageManager().getPackageInfo( this.getPackageName(), PackageManager.GET_ACTIVITIES );
	} catch( PackageManager.NameNotFoundException pnfe ) {
	}

	HashMap<String, String> m = new HashMap<String, String>();
	if( pi != null ) {
		m.put( "frep", getText( R.string.app_name ) + " " + pi.versionName );
	} else {
		m.put( "frep", getText( R.string.app_name ).toString() );
	}
	m.put( "android", "" + Build.VERSION.RELEASE );
	m.put( "machine", "" + Build.DEVICE );
	m.put( "screenwidth", "" + screen_size.x );
	m.put( "screenheight", "" + screen_size.y );

	// Copies keys "1", "2" and so on up to the first missing number. With keys 1, 2 and 4 only 1
	// and 2 are written. showImportInfo later matches these numbered keys against the importing
	// device's records.
	for( int i = 1; devicePrefs.contains( "" + i ); i++ ) {
		String deviceinfo = devicePrefs.getString( "" + i, null );
		m.put( "" + i, deviceinfo );
	}

	return m;
}

/**
 * mark as unlocked.
 */
private void
markLicensed()
{
	// Only sets resumed. isUnlocked still needs the billing purchase check to return true.
	resumed = true;
}

private boolean
isFilterActive()
{
	// Any non-zero cycling filter or a non-empty app key makes the filter active. onClick uses
	// this to decide whether the clear button resets the filters or closes the panel.
	if( repeat_filter != 0 ) {
		return true;
	}
	if( sequence_filter != 0 ) {
		return true;
	}
	if( app_filter.length() > 0 ) {
		return true;
	}
	return false;
}

private void
releaseImporter()
{
	// Can be called any number of times. It deletes the decoded output, closes the cache and nulls
	// the field, so later calls from cancel listeners or onDestroy do nothing.
	if( importer == null ) {
		return;
	}
	importer.deleteOutput();
	importer.close();
	importer = null;
}

/**
 * show dialog for selecting one of items, or creating new one.
 */
private void
showPickerDialog()
{
	// Lets the user pick the base for a new sequence. It returns early while another modal sits in
	// the shared dialog field, so two modals never overlap.
	if( dialog != null && dialog.isShowing() ) {
		return;
	}

	if( !canRecord( isUnlocked() ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_notrecordable );
		return;
	}

	// The cap counts every row in allFingers, including items marked deleted but not yet saved.
	if( !isUnlocked() && allFingers().size() >= getFingerLimit() ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_limitedinmanager );
		return;
	}

	ArrayList<FunctionInfo> aa = null;
	// Candidates come from the current tab's selection, except on Proc. With no selection, all
	// non-deleted filtered items are offered behind a null head entry, which the row renderer
	// draws as "new".
	if( !"Proc".equals( tabhost.getCurrentTabTag() ) ) {
		aa = getTabFingers( tabhost.getCurrentTabTag() );
	}
	if( aa == null || aa.size() <= 0 ) {
		aa = getFilteredFingers();
		aa.add( 0, null );
	}

	// Walks backwards so that remove(li) never shifts an unvisited entry. Procedures cannot serve
	// as a base, and the null head stays.
	for( int li = aa.size() - 1; li >= 0; li-- ) {
		if( aa.get( li ) == null ) {
			continue;
		}
		if( aa.get( li ).isProcedure() ) {
			aa.remove( li );
		}
	}

	// A selection made only of procedures ends up empty here and is refused with a toast.
	if( aa.size() == 0 ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_noitems );
		return;
	}

	// A single remaining entry skips the dialog. For example, if the filtered list held only
	// procedures, just [null] is left and addFinger(null) creates a blank item.
	if( aa.size() == 1 ) {
		addFinger( aa.get( 0 ), false );
		return;
	}

	final FingerItemAdapter adapter = new FingerItemAdapter( context, colorfilter, g_shortItems );
	final SortableListView listView = new SortableListView( context );

	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	LinearLayout l = (LinearLayout)li.inflate( R.layout.editfuncunit_ctrl_title, null );
	TextView tv = (TextView)l.findViewById( R.id.tv_title );
	if( tv != null ) {
		tv.setText( R.string.s_dialog_selectbasefinger );
	}

	adapter.setDisplayRotation( rotation );
	adapter.clear();
	adapter.addItems( aa );
	// Draws the null head entry, reusing a recycled StrFileListRow or inflating the short or full
	// layout to match g_shortItems.
	adapter.setRowRenderer( new FingerItemAdapter.RowRenderer() {
		@Override
		public View
		createEmptyView( LayoutInflater li, View view, ViewGroup vg )
		{
			StrFileListRow r = null;
			if( view == null || !( view instanceof StrFileListRow ) ) {
				r = (StrFileListRow)li.inflate( g_shortItems ? R.layout.icontitlesummary_s : R.layout.icontitlesummary, vg, false );
			} else {
				r = (StrFileListRow)view;
			}
			r.setRowDrawable( getResources().getDrawable( R.drawable.ic_launcher ), getString( R.string.s_fingernew ), null );
			return r;
		}
	} );

	listView.setSortable( false );
	listView.setAdapter( adapter );
	listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

		@Override
		public void
		onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			// Both row kinds share the lock. The first accepted tap sets actionLocked, dismisses
			// the dialog and calls addFinger, with the row's item for FingerItemViewRow and null
			// for the StrFileListRow head.
			if( view instanceof FingerItemViewRow ) {
				if( actionLocked ) {
					return;
				}
				actionLocked = true;

				FingerItemViewRow row = (FingerItemViewRow)view;
				if( dialog != null ) {
					dialog.dismiss();
				}
				addFinger( row.getFinger(), false );
			} else if( view instanceof StrFileListRow ) {
				if( actionLocked ) {
					return;
				}
				actionLocked = true;

				if( dialog != null ) {
					dialog.dismiss();
				}
				addFinger( null, false );
			}
		}
	} );
	listView.setSelector( R.drawable.list_selector_background );
	l.addView( listView );

	AlertDialog.Builder builder = new AlertDialog.Builder( context );
	dialog = builder.setView( l ).setCancelable( true ).create();
	dialog.setCanceledOnTouchOutside( true );

	// Unlocked only after the dialog is fully built, right before show(), so taps reaching an
	// earlier dismissed dialog cannot act.
	actionLocked = false;
	dialog.show();
}

private void
loadPreferences()
{
	// Reads the same "frepmanager" file as managerprefs. The current field values act as defaults,
	// so missing keys keep the compiled defaults. MenuHelper.legacyMode is static and shared with
	// the menu helper.
	SharedPreferences pref = getSharedPreferences( "frepmanager", 0 );
	g_popupUi = pref.getBoolean( "popupui", g_popupUi );
	MenuHelper.legacyMode = pref.getBoolean( "popupdialog", MenuHelper.legacyMode );
	g_shortItems = pref.getBoolean( "shortitem", g_shortItems );
	g_skipDelete = pref.getBoolean( "skipdelete", g_skipDelete );
	g_skipCancel = pref.getBoolean( "skipcancel", g_skipCancel );
}

private void
savePreferences()
{
	SharedPreferences pref = getSharedPreferences( "frepmanager", 0 );

	SharedPreferences.Editor edit = pref.edit();
	// commit() writes synchronously. It is called from onPause and from every toggle in the
	// options menu.
	edit.putBoolean( "popupui", g_popupUi ).putBoolean( "popupdialog", MenuHelper.legacyMode ).putBoolean( "shortitem", g_shortItems ).putBoolean( "skipdelete", g_skipDelete ).putBoolean( "skipcancel", g_skipCancel ).commit();
}

private int
resolveThemeColor( int attr, int resid )
{
	// Returns a resource id or an inline color. It returns the resource id when the attribute
	// resolves to a resource, the color value when it resolves to an inline color, and the
	// fallback resid when it does not resolve or has any other type.
	TypedValue t = new TypedValue();
	if( getTheme().resolveAttribute( attr, t, true ) == false ) {
		return resid;
	}
	int col = resid;
	if( t.resourceId == 0 ) {
		switch( t.type ) {
		// The default label sits ahead of TYPE_STRING and falls through into it, so every type
		// that is not a color keeps resid.
		default:
		case TypedValue.TYPE_STRING:
			col = resid;
			break;
		case TypedValue.TYPE_INT_COLOR_ARGB8:
		case TypedValue.TYPE_INT_COLOR_ARGB4:
		case TypedValue.TYPE_INT_COLOR_RGB8:
		case TypedValue.TYPE_INT_COLOR_RGB4:
			col = t.data;
			break;
		}
	} else {
		col = t.resourceId;
	}
	return col;
}

/**
 * Second import stage. It lists the decoded items with checkboxes, and Import merges the checked
 * ones on a worker. importer must already be open, and every exit path releases it.
 */
private void
showImportPickerDialog( String title, SortableListView listView, final CheckableFingerAdapter adapter )
{
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	LinearLayout l = (LinearLayout)li.inflate( R.layout.editfuncunit_ctrl_title, null );
	TextView tv = (TextView)l.findViewById( R.id.tv_title );
	if( tv != null ) {
		tv.setText( title );
	}

	l.addView( listView );

	AlertDialog.Builder b = new AlertDialog.Builder( context );
	dialog = b.setView( l ).setCancelable( true ).setPositiveButton( R.string.s_dialog_import, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			if( actionLocked ) {
				return;
			}
			actionLocked = true;
			// The adapter was added as an appInfoCache listener while icons loaded. Every exit
			// path removes it again before the dialog closes.
			appInfoCache.removeListener( adapter );
			if( BaseFingerActivity.this.dialog != null ) {
				BaseFingerActivity.this.dialog.dismiss();
			}
			final ArrayList<FunctionInfo> aa = adapter.checkedFingers();
			// Refused when nothing is checked, or on locked builds when the selection exceeds the
			// free room. For example, with a limit of 10, 7 stored and 4 checked, 4 > 3, so the
			// import is cancelled.
			if( aa == null || aa.size() == 0 || !( isUnlocked() || ( aa.size() <= getFingerLimit() - allFingers().size() ) ) ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_importcancelled );
				releaseImporter();
				return;
			}
			// EncryptedCache.isBusy() is a static check, so an import or export already running
			// anywhere blocks this one.
			if( EncryptedCache.isBusy() ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_inexportfailedbyprocessing );
				releaseImporter();
				return;
			}

			progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress_importdb ), true, false, null );
			workerThread = new Thread( null, new Runnable() {
				@Override
				public void
				run()
				{
					// A failed open toasts, releases the importer and closes the progress dialog.
					// On the success path, clearBusy follows the merge so the open is always
					// paired.
					if( getDatabase().openWritable( 500 ) == false ) {
						AndroidUtils.showToast( uiHandler, context, R.string.toast_failbydblock );
						releaseImporter();
						if( progressdialog != null ) {
							progressdialog.dismiss();
							progressdialog = null;
						}
						return;
					}
					// Receives this activity as the Cancellable, so onDestroy setting canceled can
					// stop it. A false result with cancelled() true is reported as a cancellation
					// rather than a failure.
					boolean success = getDatabase().mergeFingersFrom( importer, aa, null, BaseFingerActivity.this );
					getDatabase().clearBusy();
					releaseImporter();
					if( progressdialog != null ) {
						progressdialog.dismiss();
						progressdialog = null;
					}
					if( success ) {
						AndroidUtils.showToast( uiHandler, context, R.string.toast_importfinish );
					} else {
						if( cancelled() ) {
							AndroidUtils.showToast( uiHandler, context, R.string.toast_importcancelled );
						} else {
							AndroidUtils.showToast( uiHandler, context, R.string.toast_importfailed );
						}
					}
					// Runs on the worker thread, so the list reload and its UPDATED broadcast are
					// issued from there.
					reloadFingers();
				}
			}, "Importing" );
			workerThread.start();
		}
	} ).setNeutralButton( R.string.s_dialog_toggleall, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// handled by the button's own click listener below.
		}
	} ).setNegativeButton( R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			appInfoCache.removeListener( adapter );
			releaseImporter();
		}
	} ).create();
	dialog.setCanceledOnTouchOutside( false );
	// The back key releases the importer unless an import thread is still alive, because that
	// thread releases it itself when it finishes.
	dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
		@Override
		public void
		onCancel( DialogInterface arg0 )
		{
			appInfoCache.removeListener( adapter );
			if( workerThread != null && workerThread.isAlive() ) {
				// keep importer, workerThread handles it.
			} else {
				releaseImporter();
			}
		}
	} );
	actionLocked = false;
	dialog.show();

	// getButton returns the button only after show(), which is why its listener is replaced here.
	// If nothing is checked the tap checks all, otherwise it clears all, and setAllChecked refuses
	// to check more than selection_limit allows.
	AlertDialog ad = (AlertDialog)dialog;
	Button b_neutral = ad.getButton( DialogInterface.BUTTON_NEUTRAL );
	b_neutral.setOnClickListener( new View.OnClickListener() {
		@Override
		public void
		onClick( View view )
		{
			ArrayList<FunctionInfo> aa = adapter.checkedFingers();
			adapter.setAllChecked( aa == null || aa.size() == 0 );
		}
	} );
}

/**
 * export passed items to file.
 *
 * @param path     filepath.
 * @param items    data to export.
 * @param password (optional) password. null or empty means no encryption.
 */
private void
exportToFile( final String path, final ArrayList<FunctionInfo> items, final String password )
{
	// Runs the policy checks on the caller's thread, then collects and writes on a thread named
	// "Export". Progress is reported in notification 2 rather than in a dialog.
	if( !canExport( isUnlocked() ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_exportunlockonly );
		return;
	}
	// When isEncryptionAllowed() is false, only a non-empty password gets past this check.
	// showExportDialog locks the password field to match through lockPassword.
	if( !isEncryptionAllowed() && ( password == null || password.length() == 0 ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_exportencryptedonly );
		return;
	}

	final NotificationManager nm = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
	final NotificationBuilder.Builder nb = new NotificationBuilder.Builder( this );
	final int NOTID = 2;
	nb.setTitle( getText( R.string.s_not_exporting ) ).setContentText2( path ).setIcon( android.R.drawable.stat_sys_download ).setContentIntent2( PendingIntent.getActivity( context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE ) );
	new Thread( null, new Runnable() {
		@Override
		public void
		run()
		{
			// These checks run on the worker. A failure only toasts and returns, before any
			// notification is posted.
			if( EncryptedCache.isBusy() ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_inexportfailedbyprocessing );
				return;
			}
			if( getDatabase().openWritable( 500 ) == false ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_failbydblock );
				return;
			}
			// Appends every global jump target of the chosen items to the caller's list so
			// referenced items travel with them. Only one level is followed: if A jumps to B and B
			// jumps to C, exporting A adds B but not C. Targets not found in allFingers are
			// skipped.
			if( items != null && items.size() > 0 ) {
				ArrayList<Long> idl = new ArrayList<Long>();
				for( int fi = 0; fi < items.size(); fi++ ) {
					FunctionInfo f = items.get( fi );
					if( f == null ) {
						continue;
					}
					ArrayList<Long> t = getDatabase().findGlobalJumpTargets( f.id );
					if( t != null ) {
						for( int li = 0; li < t.size(); li++ ) {
							Long l = t.get( li );
							if( l == null ) {
								continue;
							}
							if( idl.contains( l ) == false ) {
								idl.add( l );
							}
						}
					}
				}
				if( idl.size() > 0 ) {
					for( int li = 0; li < idl.size(); li++ ) {
						Long l = idl.get( li );
						if( l == null ) {
							continue;
						}
						FunctionInfo ll = findFingerById( l );
						if( ll != null && !items.contains( ll ) ) {
							items.add( ll );
						}
					}
				}
			}
			// exporting brackets only the write call. The import and export menu items check it to
			// refuse concurrent work.
			exporting = true;
			nb.setProgress2( 100, 0, false );
			nm.notify( NOTID, nb.build2() );
			boolean success =
					getDatabase().exportFingers( path, items, getDeviceInfo(), password, nm, nb, NOTID );
			exporting = false;
			NotificationBuilder.Builder result;
			if( success ) {
				result = nb.setIcon( android.R.drawable.stat_sys_download_done ).setTitle( getText( R.string.s_not_exportfinished ) );
			} else {
				result = nb.setIcon( android.R.drawable.stat_sys_warning ).setTitle( getText( R.string.s_not_exportfailed ) ).setContentText2( getText( R.string.s_not_exportfaileddesc ) );
			}
			// Reuses the same builder and id, so the final notification replaces the progress one
			// and shows a progress of (0, 0).
			result.setProgress2( 0, 0, false ).setFlag( true );
			nm.notify( NOTID, nb.build2() );
		}
	}, "Export" ).start();
}

public static String
getTabTagById( FunctionInfo f )
{
	// Null and deleted (negative id) items belong to no tab. Otherwise the first matching filter
	// wins, in the order Front, Sub, Back, Stock, Proc.
	if( f == null ) {
		return null;
	}
	if( f.id < 0 ) {
		return null;
	}
	if( FingerListFragment.matchesFilter( f, "Front" ) ) {
		return "Front";
	}
	if( FingerListFragment.matchesFilter( f, "Sub" ) ) {
		return "Sub";
	}
	if( FingerListFragment.matchesFilter( f, "Back" ) ) {
		return "Back";
	}
	if( FingerListFragment.matchesFilter( f, "Stock" ) ) {
		return "Stock";
	}
	if( FingerListFragment.matchesFilter( f, "Proc" ) ) {
		return "Proc";
	}
	return null;
}

private void
setTabExpired( String tag, boolean expire )
{
	if( tabLists == null ) {
		return;
	}
	// Does nothing when no host is registered for the tag. applyCheckedSetting calls it with false
	// after moving items.
	PlaylistHost alist = tabLists.get( tag );
	if( alist == null ) {
		return;
	}
	alist.setActive( expire );
}

private ArrayList<FunctionInfo>
getTabFingers( String tag )
{
	// Null when no fragment has registered a host for the tag. Callers here treat null the same as
	// an empty selection.
	if( tabLists == null ) {
		return null;
	}
	PlaylistHost alist = tabLists.get( tag );
	if( alist == null ) {
		return null;
	}
	return alist.getItems();
}

private void
setAddEditEnabled( boolean enabled )
{
	if( addedit_button == null ) {
		return;
	} else {
		// Disabling uses GONE. Enabling restores the last requested visibility, so on the Proc tab
		// the button comes back INVISIBLE.
		addedit_button.setVisibility( enabled ? addedit_visible : View.GONE );
	}
}

private void
setAddEditVisible( int visibility )
{
	if( addedit_button == null ) {
		return;
	} else {
		addedit_visible = visibility;
		// Applied now only when the button is not GONE, that is while the filter panel is closed.
		// Otherwise the value is only stored and setAddEditEnabled(true) applies it later.
		if( addedit_button.getVisibility() != View.GONE ) {
			addedit_button.setVisibility( visibility );
		}
	}
}

private void
setFooterShown( boolean enabled )
{
	if( add_finger_footer == null ) {
		return;
	} else {
		add_finger_footer.setVisibility( enabled ? View.VISIBLE : View.GONE );
	}
}

/**
 * save and vacuum the database after confirmation.
 */
protected void
vacuumDatabase()
{
	// After OK, saveDatabase(true) and then a reload run on a "Vacuum" thread. The progress dialog
	// is closed from that thread.
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress ), true, false, null );
			new Thread( null, new Runnable() {
				@Override
				public void
				run()
				{
					saveDatabase( true );
					reloadFingers();
					if( progressdialog != null ) {
						progressdialog.dismiss();
						progressdialog = null;
					}
					AndroidUtils.showToast( uiHandler, context, R.string.toast_saved_vacuumed );
				}
			}, "Vacuum" ).start();
		}
	};
	dialog = new AlertDialog.Builder( context ).setTitle( R.string.s_dialog_confirm ).setMessage( R.string.s_dialog_vacuumdb ).setCancelable( true ).setPositiveButton( R.string.s_dialog_ok, listener ).setNegativeButton( R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// do nothing.
		}
	} ).create();
	dialog.show();
}

@Override
public boolean
cancelled()
{
	// Polled by database merges that were handed this activity. It becomes true only after
	// onDestroy.
	return canceled;
}

/**
 * check exportable images in export list, and show alert dialog.
 * if no unexportable is found, showExportDialog is called.
 */
protected void
checkExportable()
{
	// Scans the current tab's selection, or every item when nothing is selected, for images. idl
	// gets ids of named images that report no size, and ffl gets items that contain a named image
	// with size. If either list is non-empty, the export is preceded by the unexportable-images
	// dialog.
	if( dialog != null && dialog.isShowing() ) {
		return;
	}
	final ArrayList<Long> idl = new ArrayList<Long>();
	final ArrayList<FunctionInfo> ffl = new ArrayList<FunctionInfo>();

	collectFingerIds( idl, ffl, getTabFingers( tabhost.getCurrentTabTag() ) );
	if( idl.size() > 0 || ffl.size() > 0 ) {
		showUnexportableDialog( idl, ffl );
	} else {
		showExportDialog();
	}
}

/**
 * show export dialog.
 */
protected void
showExportDialog()
{
	if( dialog != null && dialog.isShowing() ) {
		return;
	}
	// A false result means storage permission is not granted yet. onRequestPermissionsResult
	// reruns only import intents, so the export has to be started again.
	if( !AndroidUtils.requestStoragePermission( this, 0, 0 ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_require_storagepermission );
		return;
	}
	int num_finger_total = allFingers().size();
	if( num_finger_total <= 0 ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_nodatatoexport );
		return;
	}
	if( !hasDeviceKey() ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_exportnodevice );
		return;
	}
	// Locked builds with a limit below 999 cannot export. The import paths compare the limit
	// against the same 999 threshold.
	if( !isUnlocked() && getFingerLimit() < 999 ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_exportunlockonly );
		return;
	}

	ArrayList<FunctionInfo> items = getTabFingers( tabhost.getCurrentTabTag() );
	boolean has_items = items != null && items.size() > 0;
	int num_finger_shown = has_items ? items.size() : 0;
	// With 3 selected out of 40 stored, the texts read total+"3"+items and total+"40"+items, and
	// the view uses them to offer exporting the selection or everything.
	String f_items = getText( R.string.s_total ).toString() + num_finger_shown + getText( R.string.s_items ).toString();
	String a_items = getText( R.string.s_total ).toString() + num_finger_total + getText( R.string.s_items ).toString();

	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	final DbExportView v = (DbExportView)li.inflate( R.layout.dbexport, null );

	v.setTitle( R.string.s_dialog_exportdb );
	v.setPreferenceName( "exportfilepath" );
	v.setFingerOptions( has_items, f_items, a_items, items );
	v.lockPassword( !isEncryptionAllowed() );

	dialog = new AlertDialog.Builder( this ).setView( v ).setCancelable( true ).setPositiveButton( R.string.s_dialog_export, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			if( actionLocked ) {
				return;
			}
			actionLocked = true;

			// save settings.
			v.savePrefs();

			// An existing file replaces the shared dialog with an overwrite prompt. actionLocked
			// is cleared just before that prompt shows so its button can act.
			File f = new File( v.getFilePath() );
			if( f.exists() ) {
				BaseFingerActivity.this.dialog.dismiss();
				BaseFingerActivity.this.dialog =
						new AlertDialog.Builder( context ).setTitle( R.string.s_dialog_fileexists ).setMessage( getText( R.string.s_dialog_confirm_overwrite ) + " " + f.getName() + "?" ).setCancelable( true ).setPositiveButton( R.string.s_dialog_overwrite, new DialogInterface.OnClickListener() {
							@Override
							public void
							onClick( DialogInterface dialog, int which )
							{
								if( actionLocked ) {
									return;
								}
								actionLocked = true;
								// Reads the path, item list and password from the captured view at
								// confirm time, so the values match what the first dialog held.
								exportToFile( v.getFilePath(), v.getFingerList(), v.getPassword() );
							}
						} ).setNegativeButton( R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void
							onClick( DialogInterface dialog, int which )
							{
								// do nothing.
							}
						} ).create();
				actionLocked = false;
				BaseFingerActivity.this.dialog.show();
			} else {
				exportToFile( v.getFilePath(), v.getFingerList(), v.getPassword() );
			}
		}
	} ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// do nothing.
		}
	} ).create();
	dialog.setCanceledOnTouchOutside( false );
	dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
		@Override
		public void
		onCancel( DialogInterface arg0 )
		{
		}
	} );

	dialog.setCanceledOnTouchOutside( false );
	actionLocked = false;
	dialog.show();
}

/**
 * open the display setting dialog for the checked items of current tab.
 */
protected int
checkAllItems()
{
	// Opens the display editor seeded with the first selected item. With exactly one selected,
	// that item is edited in place. The returned count lets the menu handler toast when nothing is
	// selected.
	ArrayList<FunctionInfo> f_list = getTabFingers( tabhost.getCurrentTabTag() );
	if( f_list != null && f_list.size() > 0 ) {
		showFingerDisplay( f_list.get( 0 ), f_list.size() == 1 );
		return f_list.size();
	} else {
		return 0;
	}
}

/**
 * move checked fingers to a page. mode 0: front, 1: sub, 2: back, 3: stock.
 */
protected int
applyCheckedSetting( int mode, ArrayList<FunctionInfo> aa )
{
	// Returns 0 when there is nothing to act on. An explicit list takes priority over the current
	// tab's selection.
	final ArrayList<FunctionInfo> f_list;
	if( aa != null ) {
		f_list = aa;
	} else {
		f_list = getTabFingers( tabhost.getCurrentTabTag() );
	}
	if( f_list == null || f_list.size() <= 0 ) {
		return 0;
	}

	int count = 0;
	// Modes 0 to 2 first set bit 2 when both low bits are clear, then set 0x100 only for mode 2
	// and 0x200000 only for mode 1. Mode 3 clears only the low two bits. For example, flags 0x102
	// with mode 1 keep their low bits, lose 0x100 and gain 0x200000, giving 0x200002.
	for( int i = 0, isize = f_list.size(); i < isize; i++ ) {
		FunctionInfo f = f_list.get( i );
		if( mode != 3 ) {
			if( ( 3 & f.flags ) == 0 ) {
				f.flags |= 2;
			}
			f.flags =
					( mode != 2 ? ( f.flags & ~0x100 ) : ( f.flags | 0x100 ) );
			f.flags =
					( mode != 1 ? ( f.flags & ~0x200000 ) : ( f.flags | 0x200000 ) );
		} else {
			f.flags =
					( f.flags & ~3 );
		}
		count += 1;
	}
	// The changes live only in memory. notifyChanged redraws the fragments, and the database is
	// written on pause or on an explicit save.
	if( count > 0 ) {
		setTabExpired( tabhost.getCurrentTabTag(), false );
		notifyChanged();
	}
	return count;
}

/**
 * copy the mode flags of the passed finger to all checked items of current tab.
 */
protected int
applyCheckMode( FunctionInfo senF )
{
	// Copies the low two bits and bit 0x1000 from senF onto each selected item. For example, senF
	// 0x1001 and f 0x202 give 0x201 and then 0x1201. It sends no broadcast itself, because the
	// dialog chain that calls it ends in applyDisplaySettings, which does.
	final ArrayList<FunctionInfo> aa = getTabFingers( tabhost.getCurrentTabTag() );
	int count = 0;

	for( int i = 0, isize = aa.size(); i < isize; i++ ) {
		FunctionInfo f = aa.get( i );
		f.flags =
				( senF.flags & 3 ) | ( f.flags & ~3 );
		f.flags =
				( senF.flags & 0x1000 ) | ( f.flags & ~0x1000 );
		count += 1;
	}
	return count;
}

/**
 * delete passed fingers. warns first when procedures are used by others.
 */
int
deleteFingers( final ArrayList<FunctionInfo> aa )
{
	// Returns 0 for an empty list, -1 while a modal is showing or the database cannot be opened,
	// and otherwise the number queued. That number may still be waiting for confirmation.
	if( aa == null || aa.size() == 0 ) {
		return 0;
	}
	if( dialog != null && dialog.isShowing() ) {
		return -1;
	}
	ArrayList<Long> list_procedures = new ArrayList<Long>();
	// Opens the database only to collect, for each procedure in the list, the ids of items that
	// jump to it, skipping nulls and duplicates.
	if( !getDatabase().openWritable( 500 ) ) {
		return -1;
	}
	getDatabase().beginWrite();
	for( int ti = 0; ti < aa.size(); ti++ ) {
		FunctionInfo f = aa.get( ti );
		if( !f.isProcedure() ) {
			continue;
		}
		ArrayList<Long> ids = getDatabase().findGlobalJumpReferrers( f.id );
		if( ids == null ) {
			continue;
		}
		for( int i = 0; i < ids.size(); i++ ) {
			Long l = ids.get( i );
			if( l == null ) {
				continue;
			}
			if( list_procedures.contains( l ) == false ) {
				list_procedures.add( l );
			}
		}
	}
	getDatabase().endWrite();
	getDatabase().clearBusy();

	// With no referrers, it goes straight to the normal confirmation with false, which stops
	// confirmDelete from routing back here.
	if( list_procedures.size() <= 0 ) {
		return confirmDelete( aa, false );
	}

	int count = 0;
	String message = getText( R.string.s_dialog_procedureinuse_deldesc ).toString() + "\n";
	// Lists up to five referrer names. The sixth found adds ".." and ends the loop. Ids missing
	// from allFingers add nothing, so 7 found referrers give five names and then "..".
	for( int ti = 0; ti < list_procedures.size(); ti++ ) {
		Long l = list_procedures.get( ti );
		if( l == null || l < 0 ) {
			continue;
		}

		for( int i = 0; i < allFingers.size(); i++ ) {
			FunctionInfo f = allFingers.get( i );
			if( f == null ) {
				continue;
			}
			if( f.id != l ) {
				continue;
			}
			if( ++count > 5 ) {
				message = message + "..";
			} else {
				message = message + " " + f.name;
			}
			break;
		}
		if( count > 5 ) {
			break;
		}
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// Proceeding still goes through confirmDelete, so a second delete prompt follows
			// unless skipping is enabled.
			BaseFingerActivity.this.dialog.dismiss();
			confirmDelete( aa, false );
		}
	};
	dialog = new AlertDialog.Builder( context ).setTitle( R.string.s_dialog_procedureinuse ).setMessage( message ).setCancelable( true ).setPositiveButton( R.string.s_dialog_ok, listener ).setNegativeButton( R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// do nothing.
		}
	} ).create();
	dialog.show();

	return aa.size();
}

/**
 * prompt delete dialog.
 * prompt may be skipped when user set to skip.
 * instead the items are marked deleted at once.
 *
 * @param   aa   list of items to delete
 * @param   ignore_long_program   true to check first whether procedures are in use, otherwise false.
 */
int
confirmDelete( final ArrayList<FunctionInfo> aa, boolean ignore_long_program )
{
	if( aa == null || aa.size() == 0 ) {
		return 0;
	}
	// true hands the list to deleteFingers, which checks referrers and calls back here with false.
	if( ignore_long_program ) {
		return deleteFingers( aa );
	}
	// With skipping enabled, the items are marked at once and no dialog is shown.
	if( g_skipDelete ) {
		return markDeleted( aa );
	}

	if( dialog != null && dialog.isShowing() ) {
		return -1;
	}
	String message = "";
	// A single item uses its name followed by the "will be deleted" text. Several items use the
	// generic text.
	if( aa.size() == 1 ) {
		message = aa.get( 0 ).name + getText( R.string.s_dialog_willbedeleted );
	} else {
		message = getText( R.string.s_dialog_deletechecked ).toString();
	}
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	LinearLayout l = (LinearLayout)li.inflate( R.layout.deleteconfirm, null );
	TextView tv = (TextView)l.findViewById( R.id.tv_msg );
	if( tv != null ) {
		tv.setText( message );
	}
	final CheckBox checkbox = (CheckBox)l.findViewById( R.id.checkbox_dontshowagain );
	if( checkbox != null ) {
		checkbox.setChecked( g_skipDelete );
	}
	AlertDialog.Builder builder = new AlertDialog.Builder( this );
	dialog =
			builder.setView( l ).setCancelable( true ).setNegativeButton( R.string.cancel, null ).setPositiveButton( R.string.s_dialog_delete, new DialogInterface.OnClickListener() {
				@Override
				public void
				onClick( DialogInterface dialog, int which )
				{
					if( actionLocked ) {
						return;
					}
					actionLocked = true;

					BaseFingerActivity.this.dialog.dismiss();
					markDeleted( aa );
					boolean checked = false;
					if( checkbox != null ) {
						checked = checkbox.isChecked();
					}
					// The don't-show-again box is read only on confirm, so cancelling leaves the
					// setting unchanged.
					if( g_skipDelete != checked ) {
						g_skipDelete = checked;
						savePreferences();
					}
				}
			} ).create();
	dialog.setCanceledOnTouchOutside( true );
	actionLocked = false;
	dialog.show();

	// Fetched after show(), since AlertDialog creates its buttons then, and tinted with the delete
	// text color.
	AlertDialog ad = (AlertDialog)dialog;
	Button b_positive = ad.getButton( DialogInterface.BUTTON_POSITIVE );
	if( b_positive != null ) {
		b_positive.setTextColor( getResources().getColor( R.color.text_delete ) );
	}
	return aa.size();
}

/**
 * mark passed items as deleted. (they are removed when saved)
 * @return   number of successfully marked items.
 */
private int
markDeleted( ArrayList<FunctionInfo> aa )
{
	int ret = 0;
	for( int ti = 0, tisize = aa.size(); ti < tisize; ti++ ) {
		FunctionInfo f = aa.get( ti );
		// Deleting is a sign flip on the id. The item stays in allFingers, getFilteredFingers and
		// getTabTagById skip it, and saveDatabase uses -id to remove its log preferences.
		f.id = -f.id;
		ret ++;
	}
	if( ret > 0 ) notifyChanged();
	return ret;
}

/**
 * save to database, and insert/update finger and all program items.
 * @param f   target finger posted to database.
 * @param aa   list of program items.
 */
public long
saveFinger( FunctionInfo f, ArrayList<FunctionInfo> aa )
{
	// Takes the new item and its ordered source list. Deleted (negative id) items and empty source
	// lists are refused. An id of 0 means the item is inserted first.
	if( f == null || aa == null ) {
		return -1;
	}

	if( f.id < 0 || aa.size() <= 0 ) {
		return -1;
	}

	if( !getDatabase().openWritable( 500 ) ) {
		return -1;
	}
	getDatabase().beginWrite();
	if( f.id == 0 ) {
		f.id = getDatabase().insertFinger( f.flags, f.order, f.level, f.category, f.options, f.name, f.className, f.packageName, f.description, f.modified, f.priority, f.extra );
	}
	// Every failure after beginWrite calls endWrite and clearBusy without commitWrite, which only
	// the success path reaches.
	if( f.id <= 0 ) {
		getDatabase().endWrite();
		getDatabase().clearBusy();
		return -1;
	}
	final long finger_id = f.id;

	// Running index for items inserted into the new sequence. Each source advances it by the count
	// it produced, so a first source yielding 3 items makes the next one start at 4.
	int persequence_id = 1;

	ItemList sequence = new ItemList();
	sequence.listId = finger_id;

	for( int ti = 0; ti < aa.size(); ti++ ) {
		final FunctionInfo pf = aa.get( ti );
		// A null or unsaved entry becomes a wait route built from fixed arguments. It does not
		// advance persequence_id.
		if( pf == null || pf.id <= 0 ) {
			// wait
			Route e = Route.createFlaggedRoute( 0L, 5000, 0, getText( R.string.s_wait ).toString(), true );
			e.index = sequence.size();

			sequence.add( e );
			continue;
		}

		int from_proc = 0;
		ItemList proc = null;
		// A source with bit 0x100000 contributes its stored menu's visible items. Otherwise, or
		// when that yields nothing, its recorded sequence is wrapped by buildLoop. A source that
		// yields nothing either way aborts the whole save.
		if( pf.hasFlag100000() ) {
			proc = getDatabase().loadMenuById( pf.id );
		}
		if( proc != null ) {
			from_proc = sequence.insertItems( persequence_id, ItemList.copyVisible( proc, false ) );
		}
		if( from_proc <= 0 ) {
			PlaybackList seq = getDatabase().loadSeqById( pf.id );
			if( seq != null && seq.size() > 0 ) {
				from_proc = sequence.buildLoop( seq, pf, persequence_id, getResources() );
			}
			if( from_proc <= 0 ) {
				getDatabase().endWrite();
				getDatabase().clearBusy();
				return -1;
			}
		}
		persequence_id += from_proc;
	}

	// replaceMenu fills dlist_images. The jump targets loaded into slist let toStepSet flatten the
	// menu into a playback list.
	ArrayList<Long> dlist_images = new ArrayList<Long>();
	ArrayList<Long> all_images = new ArrayList<Long>();
	HashMap<Long, PlaybackList> slist = new HashMap<Long, PlaybackList>();

	long fid =
			getDatabase().replaceMenu( finger_id, sequence, dlist_images );
	if( fid <= 0 ) {
		getDatabase().endWrite();
		getDatabase().clearBusy();
		return -1;
	}

	// save sequence to database.
	getDatabase().loadJumpTargets( slist, sequence );
	PlaybackList dst = sequence.toStepSet( slist );

	fid = getDatabase().replaceSequence( finger_id, dst );
	if( fid <= 0 ) {
		getDatabase().endWrite();
		getDatabase().clearBusy();
		return -1;
	}

	getDatabase().collectBinIds( dlist_images, all_images );
	// extra takes the sequence's total length before the item row is rewritten and the transaction
	// is committed.
	f.extra = sequence.getTotalLength();

	getDatabase().insertFingerRow( f );
	getDatabase().commitWrite();
	getDatabase().endWrite();
	getDatabase().clearBusy();

	// Saves the whole in-memory list as well, then reloads it from the database. All of this runs
	// on the caller's thread.
	saveIfDirty();
	AndroidUtils.showToast( uiHandler, getBaseContext(), R.string.toast_saved );

	reloadFingers();
	return f.id;
}

protected FunctionInfo
findFingerById( long id )
{
	FunctionInfo ret = null;
	// A linear scan of allFingers. It returns the first item whose id equals the argument, or
	// null.
	if( allFingers() == null ) {
		return ret;
	}
	for( int i = 0, size = allFingers.size(); i < size; i++ ) {
		FunctionInfo f = allFingers.get( i );
		if( f == null ) {
			continue;
		}
		if( f.id == id ) {
			ret = f;
			break;
		}
	}
	return ret;
}

protected void
launchMenuAction( int itemId, String tag )
{
	// The activity does not act on these menu ids itself. It broadcasts the item id and the
	// current tab tag, and the fragment that registered through registerReceiver handles them.
	Intent intent = new Intent( "editsequence.MENU" );
	intent.putExtra( "itemid", itemId );
	intent.putExtra( "tabtag", tag );
	broadcaster.sendBroadcast( intent );
}

protected void
registerReceiver( BroadcastReceiver receiver )
{
	// Receivers get both list updates and menu actions through the local broadcast manager. They
	// must be removed with unregisterLocalReceiver.
	IntentFilter filter = new IntentFilter( "editsequence.UPDATED" );
	filter.addAction( "editsequence.MENU" );
	broadcaster.registerReceiver( receiver, filter );
}

void
deleteFingerView( FingerItemView fv )
{
	if( fv == null ) return;
	ArrayList<FunctionInfo> aa = new ArrayList<FunctionInfo>();
	FunctionInfo f = fv.getFinger();
	aa.add( f );
	// Procedures take the route that checks referrers first (true). Everything else goes straight
	// to confirmation.
	confirmDelete( aa, f != null && f.isProcedure() );
}

protected void
applyTabFlags( FunctionInfo finger, String tag )
{
	// Applies the page rules of applyCheckedSetting to an item created on the given tab, and
	// leaves Proc or unknown tags untouched. For example, 0x180001 stays unchanged on Front and
	// becomes 0x180000 on Stock.
	if( tag == null ) {
		return;
	}
	if( tag.length() == 0 ) {
		return;
	}
	if( "Front".equals( tag ) ) {
		if( ( finger.flags & 3 ) == 0 ) {
			finger.flags |= 2;
		}
		finger.flags =
				finger.flags & ~0x200100;
	} else if( "Back".equals( tag ) ) {
		if( ( finger.flags & 3 ) == 0 ) {
			finger.flags |= 2;
		}
		finger.flags |= 0x100;
		finger.flags =
				finger.flags & ~0x200000;
	} else if( "Sub".equals( tag ) ) {
		if( ( finger.flags & 3 ) == 0 ) {
			finger.flags |= 2;
		}
		finger.flags =
				finger.flags & ~0x100;
		finger.flags |= 0x200000;
	} else if( "Stock".equals( tag ) ) {
		finger.flags =
				finger.flags & ~3;
	}
}

void
tryAddFinger( FunctionInfo f, boolean hidesForbidden )
{
	if( !canRecord( isUnlocked() ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_notrecordable );
		return;
	}

	// The comparison is strictly less-than, so with a limit of 10 and 10 rows stored, adding is
	// refused.
	if( isUnlocked() || allFingers().size() < getFingerLimit() ) {
		addFinger( f, hidesForbidden );
	} else {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_limitedinmanager );
	}
}

public void
removeTabCache( String tag )
{
	tabLists.remove( tag );
}

public void
saveScrollPos( String tag, long fid, int y )
{
	if( tag == null ) {
		return;
	}
	// Stored per tab as "scrollfid"+tag and "scrolly"+tag. handleIntent saves an id with offset 0
	// before switching tabs so that tab can scroll to the item.
	managerprefs.edit().putLong( "scrollfid" + tag, fid ).putInt( "scrolly" + tag, y ).commit();
}

public void
putTabList( String tag, PlaylistHost alist )
{
	tabLists.put( tag, alist );
}

protected void
showFileImportDialog( final String filepath, final String signature )
{
	// First import stage. It decodes the file on an "Import" thread into a checkable adapter, then
	// posts the picker to the UI thread.
	if( dialog != null && dialog.isShowing() ) {
		return;
	}
	final CheckableFingerAdapter adapter = new CheckableFingerAdapter( context );
	final SortableListView listView = new SortableListView( context );

	if( !isUnlocked() && allFingers().size() >= getFingerLimit() ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_limitedinmanager );
		return;
	}
	adapter.clear();
	// selection_limit stays -1, meaning no limit, unless the build is locked and its limit is
	// below 999. For example, a limit of 10 with 7 stored gives 3.
	if( !isUnlocked() && getFingerLimit() < 999 ) {
		adapter.selection_limit = getFingerLimit() - allFingers().size();
	}

	listView.setSortable( false );
	listView.setAdapter( adapter );
	listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		@Override
		public void
		onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			if( view instanceof FingerItemView ) {
				FingerItemView fiv = (FingerItemView)view;
				boolean checked = fiv.isChecked();
				adapter.onCheckChanged( fiv, !checked );
			}
		}
	} );

	progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress_importdb ), true, false, null );
	workerThread = new Thread( null, new Runnable() {
		@Override
		public void
		run()
		{
			// Assigned on the worker thread. onDestroy reads this field to cancel a running
			// decode.
			importer = new EncryptedCache( context );
			boolean result = importer.open( new File( filepath ) );
			boolean sign = importer.isEncrypted();
			if( result ) {
				// The signature is passed only for encrypted files.
				final ArrayList<FunctionInfo> aa = getDatabase().importFingers( importer, sign ? signature : null, BaseFingerActivity.this );

				if( aa != null && aa.size() > 0 ) {
					// The adapter is filled on the UI thread. Icon and label lookups queue loads,
					// and when any are pending the adapter listens while the cache loads them.
					uiHandler.post( new Runnable() {
						@Override
						public void
						run()
						{
							for( int i = 0, isize = aa.size(); i < isize; i++ ) {
								FunctionInfo f = aa.get( i );
								adapter.add( f );
								String key = AppInfoCache.makeKey( f.className, f.packageName );
								appInfoCache.getIcon( key );
								appInfoCache.getLabel( key );
							}
							if( appInfoCache.hasPendingRequests() ) {
								appInfoCache.addListener( adapter );
								appInfoCache.loadPending();
							}
							// Checks everything when the build is unlocked, unlimited, or when all
							// items fit. Otherwise the list starts unchecked.
							adapter.setAllChecked( isUnlocked() || getFingerLimit() > 999 || adapter.selection_limit >= aa.size() );
						}
					} );
				} else {
					result = false;
				}
			}
			// An empty decode counts as a failure. For encrypted files the failure toast refers to
			// the signature.
			if( progressdialog != null ) {
				progressdialog.dismiss();
				progressdialog = null;
			}
			if( !result ) {
				releaseImporter();
				if( cancelled() ) {
					AndroidUtils.showToast( uiHandler, context, R.string.toast_importcancelled );
				} else {
					AndroidUtils.showToast( uiHandler, context, sign ? R.string.toast_importfailedsign : R.string.toast_importfailed );
				}
			} else {
				// Posted after the adapter fill, so on the UI queue the items are already present
				// when the picker shows.
				uiHandler.post( new Runnable() {
					@Override
					public void
					run()
					{
						String title = getText( R.string.s_dialog_selectimportfinger ).toString();
						if( adapter.selection_limit >= 0 ) {
							title += " (" + getText( R.string.s_dialog_limitimportfinger ).toString() + adapter.selection_limit + ")";
						}
						showImportPickerDialog( title, listView, adapter );
					}
				} );
			}
		}
	}, "Import" );
	workerThread.start();
}

protected boolean
handleIntent( final Intent intent )
{
	// Handles the extras importfile, importsign, importonly and editfinger. onResume treats a true
	// result as a reason to skip bitmap compression. True comes only from a pending permission or
	// a found edit target.
	if( intent == null ) {
		return false;
	}

	final String filepath = intent.getStringExtra( "importfile" );
	final String sign = intent.getStringExtra( "importsign" );
	final long edit_id = intent.getLongExtra( "editfinger", -1 );
	// Import-only requests merge the whole file without a picker and then finish the activity.
	// Locked builds with a limit up to 999 finish at once with a toast.
	if( filepath != null && intent.getBooleanExtra( "importonly", false ) ) {
		if( !isUnlocked() && getFingerLimit() <= 999 ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_autoimportunlockonly );
			finish();
		} else {
			if( !AndroidUtils.requestStoragePermission( this, 0, 0 ) ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_require_storagepermission );
				// Returns true while permission is pending. Once it is granted,
				// onRequestPermissionsResult calls this method again with pending_intent.
				return true;
			}
			importer = new EncryptedCache( context );
			final boolean success = importer.open( new File( filepath ) );
			// Fills exportinfo and importfailinfo and reports device compatibility. The merge runs
			// only when the file opened and the devices match.
			final boolean metadata_ok = showImportInfo( importer.getMetadata(), importer.isEncrypted() );
			progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress ), true, false, null );
			workerThread = new Thread( null, new Runnable() {
				@Override
				public void
				run()
				{
					String message = "";
					if( success && metadata_ok ) {
						if( getDatabase().mergeFingersFrom( importer, null, sign, BaseFingerActivity.this ) ) {
							message = getText( R.string.toast_importfinish ).toString();
						} else {
							if( cancelled() ) {
								message = getText( R.string.toast_importcancelled ).toString();
							} else {
								message = getText( importer.isEncrypted() ? R.string.toast_importfailedsign : R.string.toast_importfailed ).toString();
							}
						}
						getDatabase().clearBusy();
					} else {
						// Separates a file that opened but does not match this device from one
						// that could not be read at all.
						message = getText( success ? R.string.toast_importincompatible : R.string.s_edit_importinvalid ).toString();
					}
					releaseImporter();
					if( progressdialog != null ) {
						progressdialog.dismiss();
						progressdialog = null;
					}
					AndroidUtils.showToast( uiHandler, context, message );
					finish();
				}
			}, "ImportIntent" );
			workerThread.start();
		}
	} else if( filepath != null ) {
		showImportDialog( filepath );
	} else if( edit_id >= 0 ) {
		// onResume reloads allFingers before calling this, so the lookup sees fresh rows. A found
		// item switches to its tab with the scroll position saved, then opens the preview, or the
		// editor when it is a sequence and recording is allowed.
		FunctionInfo a = null;

		for( int i = 0, isize = allFingers.size(); i < isize; i++ ) {
			FunctionInfo f = allFingers.get( i );
			if( f.id == edit_id ) {
				a = f;
				break;
			}
		}

		if( a != null ) {
			String tag = getTabTagById( a );
			if( tag != null ) {
				saveScrollPos( tag, edit_id, 0 );
				tabhost.setCurrentTabByTag( tag );
			}
			if( !a.hasFlag100000() || !canRecord( isUnlocked() ) ) {
				showPreview( a );
			} else {
				showEditor( a, false, true );
			}
			return true;
		}
		AndroidUtils.showToast( uiHandler, context, R.string.toast_norecordid );
	} else {
		return false;
	}
	return false;
}

// handles the items of the popup menu opened by openSubMenu.
@Override
public boolean
onMenuItemSelected( View anchor, int itemId, CharSequence title, boolean has_subitem )
{
	// Only rows from openSubMenu are handled. Unknown item ids still return true.
	if( !( anchor instanceof FingerItemView ) ) {
		return false;
	}

	FingerItemView fiv = (FingerItemView)anchor;
	if( itemId == R.id.menu_viewoption ) {
		if( fiv != null ) {
			fiv.showDisplayDialog();
		}
		return true;
	} else if( itemId == R.id.menu_viewoptionproc ) {
		if( fiv != null ) {
			fiv.showDisplayProcDialog();
		}
		return true;
	} else if( itemId == R.id.menu_procoption ) {
		if( fiv != null ) {
			fiv.showProcDialog();
		}
		return true;
	} else if( itemId == R.id.menu_preview ) {
		if( fiv != null ) {
			showPreview( fiv.getFinger() );
		}
		return true;
	} else if( itemId == R.id.menu_editsequence ) {
		if( fiv != null ) {
			showEditor( fiv.getFinger(), false, false );
		}
		return true;
	} else if( itemId == R.id.menu_adjustassequence ) {
		if( fiv != null ) {
			tryAddFinger( fiv.getFinger(), true );
		}
		return true;
	} else if( itemId == R.id.menu_deletethisitem ) {
		deleteFingerView( fiv );
		return true;
	}
	return true;
}

@Override
protected void
attachBaseContext( Context ctx )
{
	// Runs before onCreate, so it reads the language from the raw context's preferences.
	// withLocale wraps the context before the framework uses it.
	SharedPreferences lsettings = ctx.getSharedPreferences( "frepsettings", 0 );
	String loc = lsettings.getString( "language", "" );
	super.attachBaseContext( AndroidUtils.withLocale( ctx, loc ) );
}

protected int
applyDisplaySettings( final FunctionInfo finger )
{
	// Copies display fields from the template to each selected item: category only when
	// non-negative, the low two option bits, level, and flag groups 0xc0, 0x600 and 0x800. For
	// example, template 0x40 and item 0x8c0 give 0x840, then 0x840, then 0x40.
	final ArrayList<FunctionInfo> aa = getTabFingers( tabhost.getCurrentTabTag() );
	int count = 0;

	for( int i = 0, size = aa.size(); i < size; i++ ) {
		FunctionInfo f = aa.get( i );
		if( finger.category >= 0 ) {
			f.category = finger.category;
		}
		f.options =
				( finger.options & 3 ) | ( f.options & ~3 );
		f.level = finger.level;
		f.flags =
				( finger.flags & 0xc0 ) | ( f.flags & ~0xc0 );
		f.flags =
				( finger.flags & 0x600 ) | ( f.flags & ~0x600 );
		f.flags =
				( finger.flags & 0x800 ) | ( f.flags & ~0x800 );
		count += 1;
	}
	if( count > 0 ) {
		notifyChanged();
	}
	return count;
}

protected void
unregisterLocalReceiver( BroadcastReceiver receiver )
{
	broadcaster.unregisterReceiver( receiver );
}

protected void
showFingerDisplay( final FunctionInfo finger, final boolean note_flag )
{
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	// labelselall chooses the layout variant that selects all text on focus. note_flag true edits
	// the real item and gives the view the filtered list. false edits a copy labelled as multiple
	// items.
	final EditFingerDisplayView v = (EditFingerDisplayView)li.inflate( labelselall ? R.layout.editfingerdisplay : R.layout.editfingerdisplay_nosel, null );

	ScrollView sv = new ScrollView( context );
	sv.addView( v );
	if( note_flag ) {
		edit_f = finger;
		v.setFingers( getFilteredFingers(), null );
	} else {
		edit_f = new FunctionInfo( finger );
		edit_f.name = (String)getText( R.string.s_edit_multilabel );
	}

	v.bindFinger( edit_f, note_flag, colorfilter, g_shortItems );

	final AlertDialog alert = new AlertDialog.Builder( context ).setView( sv ).setPositiveButton( R.string.apply, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int whichButton )
		{
			// In multi-item mode the mode bits are copied to the selection now, and the display
			// fields are copied by the follow-up dialog. Cancelling the second dialog therefore
			// keeps the mode changes.
			v.saveFingerFields();
			if( !note_flag ) {
				applyCheckMode( edit_f );
			}
			showFingerProc( edit_f, note_flag );
		}
	} ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int whichButton )
		{
			// do nothing.
		}
	} ).create();

	v.setOnFocusChangeListener( new View.OnFocusChangeListener() {
		@Override
		public void
		onFocusChange( View view, boolean b )
		{
			if( b ) {
				// Keeps the soft keyboard up once the editor has focus inside the dialog.
				alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			}
		}
	} );
	v.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		@Override
		public boolean
		onEditorAction( TextView vx, int actionId, KeyEvent event )
		{
			// perform apply.
			if( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ) {
				// Done, Go and Next from the keyboard press Apply, so the keyboard alone is enough
				// to confirm.
				alert.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
				return true;
			}
			return false;
		}
	} );
	alert.show();
}

protected void
showFingerProc( final FunctionInfo finger, final boolean note_flag )
{
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	final EditFingerProcView v = (EditFingerProcView)li.inflate( labelselall ? R.layout.editfingerproc : R.layout.editfingerproc_nosel, null );

	ScrollView sv = new ScrollView( context );
	sv.addView( v );
	// In multi-item mode it copies edit_f again, so this dialog edits a second copy that carries
	// the first dialog's values.
	if( note_flag ) {
		edit_f = finger;
	} else {
		edit_f = new FunctionInfo( finger );
	}
	v.setFinger( edit_f );

	final AlertDialog alert = new AlertDialog.Builder( context ).setView( sv ).setPositiveButton( R.string.apply, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int whichButton )
		{
			v.save();
			if( !note_flag ) {
				applyDisplaySettings( edit_f );
			}
		}
	} ).setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick( DialogInterface dialog, int whichButton )
		{
			// do nothing.
		}
	} ).create();

	v.setOnFocusChangeListener( new View.OnFocusChangeListener() {
		@Override
		public void
		onFocusChange( View view, boolean b )
		{
			if( b ) {
				alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			}
		}
	} );
	v.setOnEditorActionListener( new TextView.OnEditorActionListener() {
		@Override
		public boolean
		onEditorAction( TextView vx, int actionId, KeyEvent event )
		{
			// perform apply.
			if( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ) {
				alert.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
				return true;
			}
			return false;
		}
	} );
	alert.show();
}

protected void
updateTabButtons( String id )
{
	String tabid = tabhost.getCurrentTabTag();
	// Ignores calls naming a tab other than the current one. Proc hides the footer, and each move
	// button is hidden on its own page.
	if( tabid == null || !tabid.equals( id ) ) {
		return;
	}
	if( tabid.equals( "Proc" ) ) {
		setFooterShown( false );
		setAddEditVisible( View.INVISIBLE );
	} else {
		setFooterShown( true );
		setAddEditVisible( View.VISIBLE );
	}
	if( front_button != null ) {
		if( tabid.equals( "Front" ) ) {
			front_button.setVisibility( View.GONE );
		} else {
			front_button.setVisibility( View.VISIBLE );
		}
	}
	if( sub_button != null ) {
		if( tabid.equals( "Sub" ) ) {
			sub_button.setVisibility( View.GONE );
		} else {
			sub_button.setVisibility( View.VISIBLE );
		}
	}
	if( back_button != null ) {
		if( tabid.equals( "Back" ) ) {
			back_button.setVisibility( View.GONE );
		} else {
			back_button.setVisibility( View.VISIBLE );
		}
	}
	if( stock_button != null ) {
		if( tabid.equals( "Stock" ) ) {
			stock_button.setVisibility( View.GONE );
		} else {
			stock_button.setVisibility( View.VISIBLE );
		}
	}
}

/**
 * show a recorded finger in an animation dialog.
 */
public void
showPreview( FunctionInfo finger )
{
	// The animation view gets the database, screen size, rotation and device records. Cancelling
	// clears the dialog field, so later checks see no modal.
	if( dialog != null && dialog.isShowing() ) {
		return;
	}
	if( finger == null ) {
		return;
	}
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	TrackAnimView view = (TrackAnimView)li.inflate( R.layout.animview, null );
	view.setBaseTitle( finger.name );
	view.open( getDatabase(), finger, screen_size, rotation, devicePrefs, null, null );
	view.setOnCloseListener( new View.OnClickListener() {
		@Override
		public void
		onClick( View view )
		{
			if( dialog != null ) {
				dialog.cancel();
			}
		}
	} );
	dialog = new Dialog( this );
	dialog.requestWindowFeature( 1 );
	dialog.setContentView( view, new LinearLayout.LayoutParams( -2, -2 ) );
	dialog.setCancelable( true );
	dialog.setCanceledOnTouchOutside( true );
	dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
		@Override
		public void
		onCancel( DialogInterface arg0 )
		{
			dialog = null;
		}
	} );
	WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
	// Set after the window exists so the preview spans the full display width.
	attributes.width = getResources().getDisplayMetrics().widthPixels;
	dialog.getWindow().setAttributes( attributes );
	dialog.show();
}

/**
 * show import dialog. the passed file (may be null) is selected at first.
 */
protected void
showImportDialog( String filepath )
{
	// First import stage, a file chooser. Each tapped file is opened briefly to read its metadata
	// and closed again, and only its path is kept.
	if( dialog != null && dialog.isShowing() ) {
		return;
	}
	if( !AndroidUtils.requestStoragePermission( this, 0, 0 ) ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_require_storagepermission );
		return;
	}
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	if( !isUnlocked() && allFingers().size() >= getFingerLimit() ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_limitedinmanager );
		return;
	}
	if( filepath != null ) {
		File f = new File( filepath );
		if( !f.exists() || !f.canRead() ) {
			AndroidUtils.showToast( uiHandler, context, getText( R.string.toast_importfilecannotread ).toString() + "\n" + filepath );
			return;
		}
	}
	final DbImportView v = (DbImportView)li.inflate( R.layout.dbimport, null );
	v.setTitle( R.string.s_dialog_importdb );
	v.setImportState( false, false, "", "" );
	v.setOnFileItemClickListener( new AdapterView.OnItemClickListener() {
		@Override
		public void
		onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			File item = (File)parent.getItemAtPosition( position );
			EncryptedCache cache = new EncryptedCache( context );
			boolean opened = cache.open( item );
			boolean encrypted = cache.isEncrypted();
			boolean compatible = showImportInfo( cache.getMetadata(), encrypted );
			// Compatible files show the export summary. Otherwise the note reads invalid when the
			// file would not open, plain-not-allowed when it is unencrypted and canAccess is
			// false, and incompatible in every other case.
			String info = opened && compatible ? exportinfo
					: getText( !opened ? R.string.s_edit_importinvalid : !encrypted && !canAccess( isUnlocked() ) ? R.string.s_info_failplain : R.string.toast_importincompatible_tap ).toString();
			cache.close();
			v.setFilePath( item.getPath() );
			v.setImportState( opened && compatible, encrypted, info, importfailinfo );
		}
	} );
	v.setButtonListeners( new View.OnClickListener() {
		@Override
		public void
		onClick( View view )
		{
			if( actionLocked ) {
				return;
			}
			// && binds before ||, so Import is refused unless isForced() is true, and also when
			// the file is plain and canAccess is false. An enabled password field must not be
			// empty.
			if( !v.isForced() || !v.isPasswordEnabled() && !canAccess( isUnlocked() ) ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_failincompatible );
				return;
			}
			if( v.isPasswordEnabled() ) {
				String password = v.getPassword();
				if( password == null || password.length() == 0 ) {
					AndroidUtils.showToast( uiHandler, context, R.string.toast_failneedpassword );
					return;
				}
			}
			// The lock stays set until the picker dialog clears it, so this view's button cannot
			// start a second decode.
			actionLocked = true;
			dialog.dismiss();
			showFileImportDialog( v.getFilePath(), v.getPassword() );
		}
	}, new View.OnClickListener() {
		@Override
		public void
		onClick( View view )
		{
			dialog.dismiss();
		}
	} );
	// A path handed in from an intent gets the same inspection, so the view opens already filled
	// in.
	if( filepath != null ) {
		File f = new File( filepath );
		EncryptedCache cache = new EncryptedCache( context );
		boolean opened = cache.open( f );
		boolean encrypted = cache.isEncrypted();
		boolean compatible = showImportInfo( cache.getMetadata(), encrypted );
		String info = opened && compatible ? exportinfo
				: getText( !opened ? R.string.s_edit_importinvalid : !encrypted && !canAccess( isUnlocked() ) ? R.string.s_info_failplain : R.string.toast_importincompatible_tap ).toString();
		cache.close();
		v.setFilePath( f.getPath() );
		v.setImportState( opened && compatible, encrypted, info, importfailinfo );
	}
	dialog = new AlertDialog.Builder( this ).setView( v ).setCancelable( true ).create();
	dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
		@Override
		public void
		onCancel( DialogInterface arg0 )
		{
		}
	} );
	dialog.setCanceledOnTouchOutside( false );
	actionLocked = false;
	dialog.show();
}

/**
 * build import information and check the device keys in the metadata.
 *
 * @return true if the file can be imported.
 */
private boolean
showImportInfo( HashMap<String, String> metadata, boolean encrypted )
{
	// Returns false when metadata is null. Missing keys appear as "null" in the summary through
	// string concatenation.
	boolean ret = false;
	if( metadata == null ) {
		return false;
	}

	exportinfo = "";
	importfailinfo = "";
	if( encrypted ) {
		exportinfo += getText( R.string.s_info_encrypted ).toString() + "\n";
	}
	exportinfo += getText( R.string.s_info_records ).toString() + metadata.get( "fingernum" ) + "\n";
	exportinfo += getText( R.string.s_info_exportversion ).toString() + metadata.get( "frep" );
	exportinfo += " (" + metadata.get( "revision" ) + ")" + "\n";
	exportinfo += getText( R.string.s_info_machine ).toString() + metadata.get( "machine" );
	exportinfo += " (" + metadata.get( "android" ) + ")";
	if( metadata.containsKey( "comment" ) ) {
		exportinfo += "\n" + metadata.get( "comment" );
	}

	// With no device key here, compatibility cannot be checked, so the result is false.
	if( hasDeviceKey() == false ) {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_importnodevice );
		return false;
	}

	boolean all_match = true;
	for( Map.Entry<String, String> entry : metadata.entrySet() ) {
		String key = entry.getKey();
		String value = entry.getValue();
		// Numeric keys hold device records. Each parsed record with a non-zero deviceClass that is
		// not external must match the slot of the local record under the same key. A local record
		// that is missing or cannot be parsed counts as a mismatch.
		if( key.matches( "[0-9]+" ) == false ) {
			continue;
		}
		DeviceDb.DeviceEntry dev_entry = new DeviceDb.DeviceEntry();
		if( dev_entry.parseRecord( value ) && dev_entry.deviceClass != 0 && !dev_entry.isExternal() ) {
			String dev_saved = devicePrefs.getString( key, null );
			DeviceDb.DeviceEntry device_saved = new DeviceDb.DeviceEntry();
			boolean match = device_saved.parseRecord( dev_saved );
			if( match ) {
				match = dev_entry.sameSlot( device_saved );
			}
			if( match == false ) {
				if( importfailinfo.length() == 0 ) {
					importfailinfo = getText( R.string.s_info_failreason ).toString();
				}
				importfailinfo += "\n" + "[" + key + "] " + dev_entry.name + ":" + DeviceDb.describeFlags( dev_entry.deviceClass );
			}
			// Once any record fails, all_match stays false, but every later mismatch is still
			// listed.
			if( all_match ) {
				all_match = match;
			}
		}
	}

	// A plain file on a build where canAccess is false always fails, and the plain-file note
	// replaces the device list.
	if( !encrypted && !canAccess( isUnlocked() ) ) {
		importfailinfo = getText( R.string.s_info_failplain ).toString();
	} else {
		ret = all_match;
	}
	return ret;
}

/**
 * save all fingers to database.
 *
 * @param vacuum optimize tables if set true.
 * @return true if save was successfully done.
 */
protected boolean
saveDatabase( boolean vacuum )
{
	// Renumbers order so the first row gets the highest value: three rows get 3, 2 and 1. Log
	// preferences of deleted rows are removed, the list is sorted, and everything is merged.
	if( getDatabase().openWritable( 500 ) == false ) {
		return false;
	}

	SharedPreferences lastFrep = getSharedPreferences( "freplog", 0 );
	SharedPreferences.Editor lastFrep_edit = null;
	if( lastFrep != null ) {
		lastFrep_edit = lastFrep.edit();
	}

	SharedPreferences lastSteps = getSharedPreferences( "freplaststeps", 0 );
	SharedPreferences.Editor lastSteps_edit = null;
	if( lastFrep != null ) {
		lastSteps_edit = lastSteps.edit();
	}

	final int max = allFingers.size();
	for( int i = 0; i < max; i++ ) {
		FunctionInfo f = allFingers.get( i );
		if( f == null ) {
			continue;
		}
		f.order = max - i;
		// Deleted rows carry a negated id, so -f.id recovers the key suffix under which their logs
		// were stored.
		if( f.id < 0 ) {
			if( lastFrep_edit != null ) {
				lastFrep_edit.remove( "frep" + ( -f.id ) );
				lastFrep_edit.remove( "frepsuccess" + ( -f.id ) );
				lastFrep_edit.remove( "freplast" + ( -f.id ) );
			}
			if( lastSteps_edit != null ) {
				lastSteps_edit.remove( "fid" + ( -f.id ) );
			}
		}
	}

	if( max > 0 ) {
		Collections.sort( allFingers );
	}

	// The preference removals are committed after the merge whether or not it succeeded.
	boolean success = getDatabase().mergeFingersNoProgress( allFingers, vacuum, false );
	if( lastFrep_edit != null ) {
		lastFrep_edit.commit();
	}
	if( lastSteps_edit != null ) {
		lastSteps_edit.commit();
	}
	getDatabase().clearBusy();
	return success;
}

/**
 * Policy hooks for subclasses. Most receive the unlock state and decide recording, exporting,
 * plain-file access, encryption and the item limit.
 */
protected abstract boolean canAccess( boolean unlocked );

protected abstract boolean canExport( boolean unlocked );

protected abstract boolean canRecord( boolean unlocked );

protected abstract int getFingerLimit();

protected abstract boolean isEncryptionAllowed();

protected abstract boolean hasExtendedFeatures();

public
long getScrollFingerId( String tag )
{
	if( tag == null ) {
		return -1;
	}
	// Returns -1 when no position has been saved for the tag.
	return managerprefs.getLong( "scrollfid" + tag, -1 );
}

public
int getScrollY( String tag )
{
	if( tag == null ) {
		return 0;
	}
	return managerprefs.getInt( "scrolly" + tag, -1 );
}

public
void editFinger( FunctionInfo finger )
{
	// Deleted items are ignored. Non-recordable builds get a toast instead of the editor.
	if( finger == null ) {
		return;
	}
	if( finger.id < 0 ) {
		return;
	}
	if( canRecord( isUnlocked() ) ) {
		showEditor( finger, false, false );
	} else {
		AndroidUtils.showToast( uiHandler, context, R.string.toast_notrecordable );
	}
}

protected void
notifyChanged()
{
	// Local broadcast only. Fragments registered through registerReceiver redraw when it arrives.
	broadcaster.sendBroadcast( new Intent( "editsequence.UPDATED" ) );
}

protected
ColorFilter getColorFilter()
{
	return colorfilter;
}

protected
FingerDatabase getDatabase()
{
	// Created lazily from dbPath, which is empty until openDatabase sets it. Returns null when the
	// path cannot be resolved.
	if( database != null ) {
		return database;
	}

	final String path = FingerDatabase.resolveStoragePath( context, dbPath );
	if( path == null ) {
		return null;
	}
	if( context == null ) {
		context = this;
	}
	database = FingerDatabase.getInstance( context, path );
	return database;
}

@Override
public void reset()
{
	// The activity is registered as an appInfoCache listener in onCreate. This callback redraws
	// the filter bar, whose app icon and label come from that cache.
	refreshFilterUi();
}

protected
AppInfoCache getAppInfoCache()
{
	if( appInfoCache != null ) {
		return appInfoCache;
	}

	appInfoCache = AppInfoCache.getInstance( this );
	if( appInfoCache == null ) {
		return null;
	}
	return appInfoCache;
}

protected void
sortLists()
{
	// Renumbers order by list position, first row highest, without moving allFingers, then sorts
	// only visibleFingers.
	for( int i = 0, size = allFingers.size(); i < size; i++ ) {
		FunctionInfo f = allFingers.get( i );
		if( f == null ) {
			continue;
		}
		f.order = size - i;
	}
	if( visibleFingers.size() > 0 ) {
		Collections.sort( visibleFingers );
	}
}

@Override
public void
onClick( View v )
{
	// Refreshing happens only for the two cycling buttons and for the clear button while filters
	// are active. It redraws the bar, rebuilds visibleFingers and broadcasts.
	boolean refresh = true;
	if( v == helpButton ) {
		showHelpPopup();
		refresh = false;
	} else if( v == irfilterButton ) {
		// Opening the panel hides the filter, add and help buttons. Clearing with no active filter
		// restores them.
		irfilterButton.setVisibility( View.GONE );
		setAddEditEnabled( false );
		helpButton.setVisibility( View.GONE );
		filterpanel.setVisibility( View.VISIBLE );
		refresh = false; // do not reset filters.
	} else if( v == clearButton ) {
		// The first tap with active filters resets all three. A tap with none active closes the
		// panel, but only in layouts that have a filter button.
		if( isFilterActive() ) {
			repeat_filter = 0;
			sequence_filter = 0;
			app_filter = "";
		} else {
			if( irfilterButton != null ) {
				filterpanel.setVisibility( View.GONE );
				irfilterButton.setVisibility( View.VISIBLE );
				setAddEditEnabled( true );
				helpButton.setVisibility( View.VISIBLE );
			}
			refresh = false;
		}
	} else if( v == fidfilterButton ) {
		switch( sequence_filter ) {
		case 0:
			sequence_filter = 1;
			break;
		case 1:
			sequence_filter = 2;
			break;
		case 2:
			sequence_filter = 0;
			break;
		}
	} else if( v == fsecfilterButton ) {
		switch( repeat_filter ) {
		case 0:
			repeat_filter = 1;
			break;
		case 1:
			repeat_filter = 2;
			break;
		case 2:
			repeat_filter = 0;
			break;
		}
	} else {
		if( v == appfilterButton ) {
			showAppFilter();
		} else if( v == addedit_button ) {
			showPickerDialog();
		} else if( v == front_button ) {
			if( applyCheckedSetting( 0, null ) == 0 ) {
				AndroidUtils.showToast( uiHandler, getApplicationContext(), R.string.toast_nocheck );
			}
		} else if( v == back_button ) {
			if( applyCheckedSetting( 2, null ) == 0 ) {
				AndroidUtils.showToast( uiHandler, getApplicationContext(), R.string.toast_nocheck );
			}
		} else if( v == sub_button ) {
			if( applyCheckedSetting( 1, null ) == 0 ) {
				AndroidUtils.showToast( uiHandler, getApplicationContext(), R.string.toast_nocheck );
			}
		} else if( v == stock_button ) {
			if( applyCheckedSetting( 3, null ) == 0 ) {
				AndroidUtils.showToast( uiHandler, getApplicationContext(), R.string.toast_nocheck );
			}
		}
		refresh = false;
	}

	if( refresh ) {
		refreshFilterUi();
		refreshVisibleFingers();
		notifyChanged();
	}
}

@Override
public void
onConfigurationChanged( Configuration config )
{
	// Uses the display rotation when a display is present, otherwise the stored one. Language and
	// list redraw happen only when the rotation changed.
	Display display = getWindowManager().getDefaultDisplay();
	int rot = ( display != null ? display.getRotation() : rotation );
	rot &= 3;
	if( rotation != rot ) {
		rotation = rot;
		AndroidUtils.setAppLanguage( getBaseContext(), settings.getString( "language", "" ) );
		notifyChanged();
	}
	super.onConfigurationChanged( config );
}

@Override
protected void
onCreate( Bundle state )
{
	super.onCreate( state );

	context = this;
	tabLists = new HashMap<String, PlaylistHost>();

	workerThread = null;
	importer = null;
	canceled = false;

	appInfoCache = AppInfoCache.getInstance( this );
	appInfoCache.addListener( this );

	settings = getSharedPreferences( "frepsettings", 0 );
	// Records when the manager opened. Nothing else in this class reads "utility".
	settings.edit().putLong( "utility", System.currentTimeMillis() ).commit();
	devicePrefs = getSharedPreferences( "frepdevices", 0 );

	managerprefs = getSharedPreferences( "frepmanager", 0 );

	// The database opens before any UI is built. If the path cannot be resolved the activity
	// finishes.
	if( !openDatabase( settings.getString( "path_database", StrSettings.defaultDatabasePath ) ) ) {
		finish();
		return;
	}

	broadcaster = LocalBroadcastManager.getInstance( this );

	// Defaults to true on API 24 and below.
	labelselall = settings.getBoolean( "labelselall", Build.VERSION.SDK_INT <= 24 );
	largefbscreen = AndroidUtils.getIntPref( settings, "largescreenshot", largefbscreen );

	int themenum = settings.getInt( "themenum", 0 );
	// The theme is applied before setContentView so the layout inflates with it.
	themenum = SelectThemeView.resolveThemeResource( themenum, R.style.BaseTheme );
	setTheme( themenum );
	int themecol = settings.getInt( "themecol", 0 );

	colorfilter = ( themecol != 0 ? HueMatrix.hueFilter( themecol ) : null );

	// apply language at start up.
	AndroidUtils.setAppLanguage( getBaseContext(), settings.getString( "language", "" ) );

	setContentView( R.layout.fragment_tabs_pager );
	if( Build.VERSION.SDK_INT >= 11 ) {
		getActionBar().setDisplayHomeAsUpEnabled( true );
	}

	filterpanel = (RelativeLayout)findViewById( R.id.rl_filter );
	irfilterButton = (Button)findViewById( R.id.button_filter );
	fidfilterButton = (Button)findViewById( R.id.button_fid );
	clearButton = (Button)findViewById( R.id.button_clr );
	fsecfilterButton = (Button)findViewById( R.id.button_fsec );
	helpButton = (ImageButton)findViewById( R.id.button_quickhelp );
	appfilterButton = (ImageButton)findViewById( R.id.ibutton_icon );
	front_button = (Button)findViewById( R.id.button_frontselected );
	sub_button = (Button)findViewById( R.id.button_subselected );
	back_button = (Button)findViewById( R.id.button_backselected );
	stock_button = (Button)findViewById( R.id.button_storageselected );
	fsectext = (TextView)findViewById( R.id.text_seconds );
	irfidtext = (TextView)findViewById( R.id.text_summary );
	appname = (TextView)findViewById( R.id.text_appname );
	// Some buttons are null-checked because not every layout has them. The clear, sequence,
	// seconds, app and add buttons must exist.
	if( irfilterButton != null ) irfilterButton.setOnClickListener( this );
	clearButton.setOnClickListener( this );
	fidfilterButton.setOnClickListener( this );
	fsecfilterButton.setOnClickListener( this );
	appfilterButton.setOnClickListener( this );
	if( helpButton != null ) helpButton.setOnClickListener( this );
	if( front_button != null ) front_button.setOnClickListener( this );
	if( sub_button != null ) sub_button.setOnClickListener( this );
	if( back_button != null ) back_button.setOnClickListener( this );
	if( stock_button != null ) stock_button.setOnClickListener( this );

	add_finger_footer = (LinearLayout)findViewById( R.id.footer_addedit );
	addedit_button = (Button)findViewById( R.id.button_addedit );
	addedit_button.setOnClickListener( this );

	refreshFilterUi();

	// Kept for onResume, which handles it after the items are loaded.
	pending_intent = getIntent();
	if( pending_intent != null ) {
		intent_consumed = false;
	}

	// Both lists must exist before reloadFingers fills them and before any tab fragment reads
	// them.
	allFingers = new ArrayList<FunctionInfo>();
	visibleFingers = new ArrayList<FunctionInfo>();
	reloadFingers();

	tabhost = (TabHost)findViewById( android.R.id.tabhost );
	tabhost.setup();

	pager = (ViewPager)findViewById( R.id.pager );

	// The adapter registers itself with the TabHost and the pager, and forwards tab changes to
	// this activity.
	tabsAdapter = new TabsPagerAdapter( this, tabhost, pager, this );

	Bundle args_r = new Bundle();
	args_r.putString( "filter", "Front" );
	Bundle args_s = new Bundle();
	args_s.putString( "filter", "Sub" );
	Bundle args_p = new Bundle();
	args_p.putString( "filter", "Back" );
	Bundle args_q = new Bundle();
	args_q.putString( "filter", "Stock" );
	Bundle args_pr = new Bundle();
	args_pr.putString( "filter", "Proc" );

	tabsAdapter.addTab( tabhost.newTabSpec( "Front" ).setIndicator( getText( R.string.tab_front ) ), FingerListFragment.class, args_r );
	tabsAdapter.addTab( tabhost.newTabSpec( "Sub" ).setIndicator( getText( R.string.tab_sub ) ), FingerListFragment.class, args_s );
	tabsAdapter.addTab( tabhost.newTabSpec( "Back" ).setIndicator( getText( R.string.tab_back ) ), FingerListFragment.class, args_p );
	tabsAdapter.addTab( tabhost.newTabSpec( "Stock" ).setIndicator( getText( R.string.tab_stock ) ), FingerListFragment.class, args_q );
	tabsAdapter.addTab( tabhost.newTabSpec( "Proc" ).setIndicator( getText( R.string.tab_procedure ) ), FingerListFragment.class, args_pr );

	// Restores the tab saved in onSaveInstanceState, otherwise starts on Front.
	if( state != null ) {
		tabhost.setCurrentTabByTag( state.getString( "tab" ) );
	} else {
		tabhost.setCurrentTabByTag( "Front" ); // Start from this one.
	}
}

@Override
public
boolean onCreateOptionsMenu( Menu menu )
{
	MenuItem mi;
	SubMenu submenu;

	// Numeric ids are shared with onOptionsItemSelected and onPrepareOptionsMenu. Ids 1, 3, 4, 5,
	// 6, 7 and 11 are forwarded to fragments as broadcasts.
	mi = menu.add( 0, 12, 0, R.string.s_menu_savecurrent );
	if( Build.VERSION.SDK_INT >= 11 ) mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
	mi.setIcon( android.R.drawable.ic_menu_save );
	mi = menu.add( 0, 2, 0, R.string.s_menu_loadsaved );
	if( Build.VERSION.SDK_INT >= 11 ) mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
	mi.setIcon( android.R.drawable.ic_menu_revert );

	submenu = menu.addSubMenu( 0, 13, 0, R.string.s_menu_movepage );
	submenu.setIcon( android.R.drawable.ic_menu_directions );
	submenu.add( 0, 5, 0, R.string.s_menu_movefrontpage );
	submenu.add( 0, 11, 0, R.string.s_menu_movesubpage );
	submenu.add( 0, 6, 0, R.string.s_menu_movebackpage );
	submenu.add( 0, 7, 0, R.string.s_menu_movestockpage );

	mi = menu.add( 0, 1, 0, R.string.s_menu_deletechecked );
	mi.setIcon( android.R.drawable.ic_menu_delete );
	mi = menu.add( 0, 3, 0, R.string.s_menu_allselect );
	mi = menu.add( 0, 4, 0, R.string.s_menu_allclear );
	mi = menu.add( 0, 20, 0, R.string.s_menu_editchecked );

	menu.add( 0, 10, 0, R.string.s_menu_vacuumdb );
	menu.add( 0, 14, 0, R.string.s_menu_import );
	// The export item appears only when canRecord allows it for the raw resumed flag.
	if( canRecord( resumed ) ) {
		menu.add( 0, 15, 0, R.string.s_menu_export );
	}

	mi = menu.add( 0, 16, 0, R.string.s_menu_popupui );
	mi.setCheckable( true );
	mi.setChecked( g_popupUi );
	mi = menu.add( 0, 17, 0, R.string.s_menu_popupdialog );
	mi.setCheckable( true );
	mi.setChecked( MenuHelper.legacyMode );

	mi = menu.add( 0, 19, 0, R.string.s_menu_shortitem );
	mi.setCheckable( true );
	mi.setChecked( g_shortItems );

	mi = menu.add( 0, 18, 0, R.string.s_menu_skipconfirm );
	mi.setCheckable( true );
	mi.setChecked( g_skipDelete );

	return super.onCreateOptionsMenu( menu );
}

@Override
protected void
onDestroy()
{
	// Cancels open dialogs first. An import thread still alive gets its importer cancelled and the
	// canceled flag set, and is given up to 3000 ms to stop.
	appInfoCache.removeListener( this );

	if( dialog != null && dialog.isShowing() ) {
		dialog.cancel();
	}
	if( filterdialog != null && filterdialog.isShowing() ) {
		filterdialog.cancel();
	}
	if( helpdialog != null && helpdialog.isShowing() ) {
		helpdialog.cancel();
	}
	if( progressdialog != null && progressdialog.isShowing() ) {
		progressdialog.cancel();
	}
	if( workerThread != null && workerThread.isAlive() ) {
		// A local copy is taken because the worker may null importer while this runs.
		EncryptedCache localimporter = importer;
		if( localimporter != null ) {
			localimporter.cancel();
		}
		canceled = true;
		try {
			workerThread.join( 3000 );
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
	} else {
		if( importer != null ) {
			releaseImporter();
		}
	}

	super.onDestroy();
}

@Override
protected void
onNewIntent( Intent intent )
{
	// onResume runs after this and handles the stored intent once.
	pending_intent = intent;
	if( pending_intent != null ) {
		intent_consumed = false;
	}
	super.onNewIntent( intent );
}

@Override
public boolean
onOptionsItemSelected( MenuItem item )
{
	// Handle item selection
	int itemid = item.getItemId();
	if( itemid == android.R.id.home ) {
		// Home goes to the AppFilterDialog intent with CLEAR_TOP and closes this activity.
		Intent intent = AppFilterDialog.buildIntent( this );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );
		finish();
		return true;
	} else if( itemid == 12 ) {
		// Saves on a "Save" thread behind a progress dialog, then reloads.
		progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress_writedb ), true, false, null );
		new Thread( null, new Runnable() {
			@Override
			public void
			run()
			{
				saveIfDirty();
				reloadFingers();
				if( progressdialog != null ) {
					progressdialog.dismiss();
					progressdialog = null;
				}
				AndroidUtils.showToast( uiHandler, context, R.string.toast_saved );
			}
		}, "Save" ).start();
		return true;
	} else if( itemid == 10 ) {
		vacuumDatabase();
		return true;
	} else if( itemid == 2 ) {
		reloadFingers();
		AndroidUtils.showToast( uiHandler, context, R.string.toast_loaded );
		return true;
	} else if( itemid == 11 ) {
		launchMenuAction( item.getItemId(), tabhost.getCurrentTabTag() );
		return true;
	} else if( itemid == 14 ) {
		if( !isUnlocked() && allFingers().size() >= getFingerLimit() ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_limitedinmanager );
		} else if( EncryptedCache.isBusy() || exporting ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_inexportfailedbyprocessing );
		} else {
			showImportDialog( null );
		}
		return true;
	} else if( itemid == 15 ) {
		if( !isUnlocked() ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_exportunlockonly );
		} else if( EncryptedCache.isBusy() || exporting ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_inexportfailedbyprocessing );
		} else {
			checkExportable();
		}
		return true;
	} else if( itemid == 1 || itemid == 3 || itemid == 4 ) {
		launchMenuAction( item.getItemId(), tabhost.getCurrentTabTag() );
		return true;
	} else if( itemid == 20 ) {
		if( checkAllItems() == 0 ) {
			AndroidUtils.showToast( uiHandler, context, R.string.toast_nocheck );
		}
		return true;
	} else if( itemid == 16 ) {
		g_popupUi = !g_popupUi;
		savePreferences();
		notifyChanged();
		return true;
	} else if( itemid == 17 ) {
		MenuHelper.legacyMode = !MenuHelper.legacyMode;
		savePreferences();
		return true;
	} else if( itemid == 18 ) {
		// Turning delete skipping off also turns off skipping of the cancel-wait notice.
		g_skipDelete = !g_skipDelete;
		if( !g_skipDelete ) {
			g_skipCancel = false;
		}
		savePreferences();
		return true;
	} else if( itemid == 19 ) {
		// Row height changes how every list looks, so the fragments are told to redraw.
		g_shortItems = !g_shortItems;
		savePreferences();
		notifyChanged();
		return true;
	} else if( itemid == 5 || itemid == 6 || itemid == 7 ) {
		launchMenuAction( item.getItemId(), tabhost.getCurrentTabTag() );
		return true;
	} else {
		return super.onOptionsItemSelected( item );
	}
}

@Override
public void
onPause()
{
	// Cancels the modals, saves the in-memory list on the UI thread, and records "dbupdate" only
	// when a save happened.
	if( dialog != null && dialog.isShowing() ) {
		dialog.cancel();
	}
	if( compressdialog != null && compressdialog.isShowing() ) {
		compressdialog.cancel();
	}
	boolean saved = saveIfDirty();
	if( saved ) {
		SharedPreferences settings = getSharedPreferences( "frepsettings", 0 );
		settings.edit().putLong( "dbupdate", System.currentTimeMillis() ).commit();
	}
	savePreferences();

	super.onPause();
}

@Override
public boolean
onPrepareOptionsMenu( Menu menu )
{
	// The move submenu is disabled on Proc, and elsewhere the entry for the current page is
	// hidden. The checkable items are resynced with their flags.
	String tag = tabhost.getCurrentTabTag();
	if( menu != null ) {
		for( int i = 0, isize = menu.size(); i < isize; i++ ) {
			MenuItem mi = menu.getItem( i );
			switch( mi.getItemId() ) {
			case 13:
				if( "Proc".equals( tag ) ) {
					mi.setEnabled( false );
				} else {
					if( mi.hasSubMenu() == false ) {
						break;
					}
					SubMenu sub = mi.getSubMenu();
					for( int j = 0, jsize = sub.size(); j < jsize; j++ ) {
						MenuItem mi_sub = sub.getItem( j );
						String tag_sub = "";
						switch( mi_sub.getItemId() ) {
						case 5:
							tag_sub = "Front";
							break;
						case 6:
							tag_sub = "Back";
							break;
						case 7:
							tag_sub = "Stock";
							break;
						case 11:
							tag_sub = "Sub";
							break;
						default:
							continue;
						}
						mi_sub.setVisible( tag_sub.equals( tag ) == false );
					}
					mi.setEnabled( true );
				}
				break;
			case 16:
				mi.setChecked( g_popupUi );
				break;
			case 17:
				mi.setChecked( MenuHelper.legacyMode );
				break;
			case 18:
				mi.setChecked( g_skipDelete );
				break;
			case 19:
				mi.setChecked( g_shortItems );
				break;
			default:
				continue;
			}
		}
	}
	return super.onPrepareOptionsMenu( menu );
}

@Override
public void
onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
{
	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	// Acts only when storage permission is now held, the request included write storage, and the
	// pending intent carries an import file.
	if( pending_intent == null || permissions == null || !AndroidUtils.hasStoragePermission( this ) ) {
		return;
	}

	boolean wait_storage_perm = false;
	for( int i = 0; i < permissions.length; i++ ) {
		if( permissions[ i ] == null ) {
			continue;
		}
		if( permissions[ i ].equals( "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
			wait_storage_perm = true;
			break;
		}
	}
	if( wait_storage_perm == false ) {
		return;
	}
	if( pending_intent.getStringExtra( "importfile" ) == null ) {
		return;
	}
	handleIntent( pending_intent );
}

@Override
public void
onResume()
{
	// Items are reloaded before the intent is handled so an editfinger lookup sees fresh rows.
	markLicensed();
	loadPreferences();
	reloadFingers();

	Display display = getWindowManager().getDefaultDisplay();
	if( display != null ) {
		rotation = display.getRotation();
		if( Build.VERSION.SDK_INT >= 17 ) {
			Point pt = new Point();
			display.getRealSize( pt );
			// Stores the size as if at rotation 0. For example, a real size of 2400×1080 at
			// rotation 1 is stored as x=1080, y=2400.
			if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) {
				screen_size.x = pt.x;
				screen_size.y = pt.y;
			} else {
				screen_size.x = pt.y;
				screen_size.y = pt.x;
			}
		} else {
			if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) {
				screen_size.x = display.getWidth();
				screen_size.y = display.getHeight();
			} else {
				screen_size.x = display.getHeight();
				screen_size.y = display.getWidth();
			}
		}
	}
	rotation &= 3;

	boolean canceled_by_intent = false;
	if( !intent_consumed ) {
		intent_consumed = true;
		canceled_by_intent = handleIntent( pending_intent );
	}

	if( !canceled_by_intent ) {
		// The low seven bits pick the mode, and only modes 3 and 4 compress. Bit 128 selects
		// sample size 0, so a value of 131 means mode 3 with size 0.
		int bmpmvalue = AndroidUtils.getIntPref( settings, "fbscreenshot", 0 );
		int bmpmode = ( bmpmvalue & 127 );
		if( bmpmode == 3 || bmpmode == 4 ) {
			compressBitmaps( ( bmpmvalue & 128 ) != 128 ? largefbscreen : 0 );
		}
	}

	super.onResume();
}

@Override
protected void
onSaveInstanceState( Bundle outState )
{
	super.onSaveInstanceState( outState );
	// Restored by onCreate through setCurrentTabByTag.
	outState.putString( "tab", tabhost.getCurrentTabTag() );
}

@Override
public void
onTabChanged( String tab )
{
	updateTabButtons( tab );
}

/**
 * pop up tab item menu.
 */
public void
openSubMenu( View anchor )
{
	if( anchor == null ) {
		return;
	}
	if( !( anchor instanceof FingerItemView ) ) {
		return;
	}

	FingerItemView fiv = (FingerItemView)anchor;
	int resource_id = 0;
	FunctionInfo f = fiv.getFinger();
	if( f == null ) {
		return;
	}
	// Procedures, sequences and plain recordings each get their own menu resource.
	if( f.isProcedure() ) {
		resource_id = R.menu.managefinger_proc;
	} else if( f.hasFlag100000() ) {
		resource_id = R.menu.managefinger_seq;
	} else {
		resource_id = R.menu.managefinger;
	}
	MenuHelper.showMenu( anchor, resource_id, null, this );
}

protected void
sortFingers()
{
	if( allFingers.size() > 0 ) {
		Collections.sort( allFingers );
	}
	if( visibleFingers.size() > 0 ) {
		Collections.sort( visibleFingers );
	}
}

protected
ArrayList<FunctionInfo> getVisibleFingers()
{
	return visibleFingers;
}

protected
ArrayList<FunctionInfo> getFilteredFingers()
{
	if( getVisibleFingers() == null ) {
		return null;
	}
	// Returns a new list without deleted items, so callers such as showPickerDialog may insert
	// into it freely.
	ArrayList<FunctionInfo> ret = new ArrayList<FunctionInfo>();

	for( int i = 0, size = visibleFingers.size(); i < size; i++ ) {
		if( visibleFingers.get( i ).id >= 0 )  // skip deleted.
		{
			ret.add( visibleFingers.get( i ) );
		}
	}
	return ret;
}

protected
ArrayList<FunctionInfo> allFingers()
{
	return allFingers;
}

protected void
refreshVisibleFingers()
{
	visibleFingers.clear();

	// With an app chosen, an item is kept only when its cache key ends with "@" plus the chosen
	// class part. Deleted items are not excluded here.
	final String searchstr = ( app_filter != null && app_filter.length() > 0 ? AppInfoCache.getClassFromKey( app_filter ) : "" );
	final String pkg = ( searchstr.length() > 0 ? "@" + searchstr : "" );

	for( int ti = 0, size = allFingers.size(); ti < size; ti++ ) {
		FunctionInfo aff = allFingers.get( ti );

		switch( repeat_filter ) {
		case 1:
			if( aff.category > 1 ) {
				continue;
			}
			break;
		case 2:
			if( aff.category < 2 ) {
				continue;
			}
			break;
		case 0:
		default:
			break;
		}
		switch( sequence_filter ) {
		case 1:
			if( aff.hasFlag100000() ) {
				continue;
			}
			break;
		case 2:
			if( aff.hasFlag100000() == false ) {
				continue;
			}
			break;
		case 0:
		default:
			break;
		}

		if( pkg.length() > 0 ) {
			String str = AppInfoCache.makeKey( aff.className, aff.packageName );
			if( str == null || !str.endsWith( pkg ) ) {
				continue;
			}
		}

		visibleFingers.add( aff );
	}
}

protected void
reloadFingers()
{
	allFingers.clear();
	visibleFingers.clear();

	// If the database cannot be opened, the lists stay empty after being cleared.
	if( !getDatabase().openWritable( 500 ) ) {
		return;
	}

	final Cursor rs = getDatabase().queryAllFingers();
	if( rs != null ) {

		final int count = rs.getCount();
		for( int i = 0; i < count; i++ ) {
			FunctionInfo f = new FunctionInfo();
			if( getDatabase().readFingerRow( f, rs ) ) {
				allFingers.add( f );
				// Icons are only queued per row. loadPending at the end starts one batch load.
				getAppInfoCache().requestIcon( f.className, f.packageName );
			}
			rs.moveToNext();
		}
		rs.close();
	}
	getDatabase().clearBusy();

	Collections.sort( allFingers );
	sortLists();
	refreshVisibleFingers();
	notifyChanged();

	if( appInfoCache == null ) {
		appInfoCache = getAppInfoCache();
	}
	appInfoCache.loadPending();
}

protected boolean
saveIfDirty()
{
	return saveDatabase( false );
}

protected
int getRotation()
{
	return rotation;
}

protected void
showHelpPopup()
{
	if( helpdialog != null && helpdialog.isShowing() ) {
		return;
	}
	int resource_id = R.layout.fingerview_help_popup;
	// Chooses the help layout that matches the current popup style. Tapping the sample row closes
	// the help.
	if( g_popupUi == false ) {
		resource_id = R.layout.fingerview_help_classic;
	}

	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	LinearLayout lt = (LinearLayout)li.inflate( R.layout.editfuncunit_ctrl_title, null );
	TextView title = (TextView)lt.findViewById( R.id.tv_title );
	if( title != null ) {
		title.setText( R.string.s_help_quick );
	}
	ScrollView sv = new ScrollView( this );
	FingerItemView fv = (FingerItemView)li.inflate( resource_id, null );
	fv.setHelpMode( true );
	sv.addView( fv );
	lt.addView( sv );
	AlertDialog.Builder b = new AlertDialog.Builder( this );
	helpdialog = b.setView( lt ).setCancelable( true ).create();
	fv.setOnClickListener( new View.OnClickListener() {
		@Override
		public void
		onClick( View view )
		{
			if( helpdialog != null ) {
				helpdialog.cancel();
			}
		}
	} );
	helpdialog.setCanceledOnTouchOutside( true );
	helpdialog.show();
}

protected void
showAppFilter()
{
	if( filterdialog != null && filterdialog.isShowing() ) {
		return;
	}
	final AppFilterAdapter adapter = new AppFilterAdapter( this );
	final ListView listView = new ListView( this );

	adapter.clear();
	// The first entry "" stands for any app. Each package contributes one key, built from the
	// class of the first item seen with that package, and a HashSet leaves their order
	// unspecified.
	adapter.add( "" );
	HashSet<String> has_apps = new HashSet<String>();
	ArrayList<String> pkgs = new ArrayList<String>();
	for( int i = 0, isize = allFingers.size(); i < isize; i++ ) {
		FunctionInfo f = allFingers.get( i );
		if( !pkgs.contains( f.packageName ) ) {
			has_apps.add( AppInfoCache.makeKey( f.className, f.packageName ) );
			pkgs.add( f.packageName );
		}
	}
	for( String key : has_apps ) {
		adapter.add( key );
	}

	listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
	listView.setAdapter( adapter );

	filterdialog =
			new AlertDialog.Builder( this ).setTitle( R.string.s_filter_selectapp ).setView( listView ).setCancelable( true ).create();

	listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

		@Override
		public void
		onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			String key = adapter.getItem( position );
			if( key == null ) {
				key = "";
			}
			if( filterdialog != null ) {
				filterdialog.dismiss();
			}

			// Refilters only when the chosen key differs from the current one.
			if( !key.equals( app_filter ) ) {
				app_filter = key;
				refreshFilterUi();
				refreshVisibleFingers();
				notifyChanged();
			}
		}
	} );

	filterdialog.setCanceledOnTouchOutside( true );
	filterdialog.show();
}

protected void
refreshFilterUi()
{
	if( fsecfilterButton != null && irfidtext != null ) {
		switch( repeat_filter ) {
		case 0:
			fsecfilterButton.setBackgroundResource( R.drawable.ic_playdisable );
			fsecfilterButton.setText( "" );
			irfidtext.setText( R.string.s_filter_repeatnone );
			break;
		case 1:
			fsecfilterButton.setBackgroundResource( R.drawable.ic_play );
			fsecfilterButton.setText( "1" );
			irfidtext.setText( R.string.s_filter_repeatsingle );
			break;
		case 2:
			fsecfilterButton.setBackgroundResource( R.drawable.ic_play );
			fsecfilterButton.setText( "2+" );
			irfidtext.setText( R.string.s_filter_repeatmulti );
			break;
		}
	}

	// The cache is queried even for an empty key, but the empty-key branch below ignores the
	// result.
	final Drawable icon = appInfoCache.getIcon( app_filter );
	CharSequence title = appInfoCache.getLabel( app_filter );
	if( title == null ) {
		title = AppInfoCache.getClassFromKey( app_filter );
	}
	if( appfilterButton != null && appname != null ) {
		if( app_filter == null || app_filter.length() == 0 ) {
			appfilterButton.setImageResource( R.drawable.ic_launcher );
			appname.setText( R.string.s_filter_anyapp );
		} else {
			if( icon == null ) {
				appfilterButton.setImageDrawable( null );
			} else {
				appfilterButton.setImageDrawable( icon );
			}
			appname.setText( title );
		}
	}

	if( fidfilterButton != null && fsectext != null ) {
		switch( sequence_filter ) {
		case 0:
			fidfilterButton.setBackgroundResource( resolveThemeColor( R.attr.background_widget4, R.drawable.sel_flatblack_round ) );
			fidfilterButton.setTextColor( AndroidUtils.resolveThemeColor( this, R.attr.textcolor_widget4, -1 ) );
			fidfilterButton.setText( R.string.s_filter_any );
			fsectext.setText( R.string.s_filter_desc );
			break;
		case 1:
			fidfilterButton.setBackgroundResource( resolveThemeColor( R.attr.background_mainrec, R.drawable.sel_grey_round ) );
			fidfilterButton.setTextColor( AndroidUtils.resolveThemeColor( this, R.attr.textcolor_main, -1 ) );
			fidfilterButton.setText( R.string.s_filter_records );
			fsectext.setText( R.string.s_filter_descrecord );
			break;
		case 2:
			fidfilterButton.setBackgroundResource( resolveThemeColor( R.attr.background_mainseq, R.drawable.sel_green_round ) );
			fidfilterButton.setTextColor( AndroidUtils.resolveThemeColor( this, R.attr.textcolor_main, -1 ) );
			fidfilterButton.setText( R.string.s_filter_sequence );
			fsectext.setText( R.string.s_filter_descseqeuence );
			break;
		}
	}

	// The clear button's visibility is managed here only in layouts without a filter button.
	// Otherwise the panel toggling handles it.
	if( irfilterButton == null ) {
		clearButton.setVisibility( isFilterActive() ? View.VISIBLE : View.INVISIBLE );
	}
}

protected boolean
isUnlocked()
{
	// True only after onResume has marked the activity and the purchase check succeeds.
	return resumed && BillingStandIn.isPurchased();
}

private boolean
openDatabase( String path )
{
	// Returns true without reopening when the same path is already open.
	if( database != null && dbPath.equals( path ) ) {
		return true;
	}
	final String resolved_file = FingerDatabase.resolveStoragePath( this, path );
	if( resolved_file == null ) {
		return false;
	}
	database = FingerDatabase.getInstance( this, resolved_file );
	dbPath = path;
	return true;
}

private void
compressBitmaps( final int sample_size )
{
	// Counts images matching the flag condition. With none, the database is released and nothing
	// is shown.
	if( !getDatabase().openWritable( 200 ) ) {
		return;
	}

	final int count = getDatabase().countImages( "i_flag & 1=1" );
	if( count <= 0 ) {
		getDatabase().clearBusy();
		return;
	}

	compressdialog = new ProgressDialog( context );
	compressdialog.setTitle( "" );
	compressdialog.setMessage( getText( R.string.s_dialog_compress ) );
	compressdialog.setCancelable( true );
	// Cancelling closes the progress bar, shows a wait notice unless skipping is set, and starts a
	// 2000 ms window in which the worker leaves out its cancelled toast.
	compressdialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
		@Override
		public void
		onCancel( DialogInterface di )
		{
			if( compressdialog != null ) {
				compressdialog.dismiss();
				compressdialog = null;
			}
			if( !g_skipCancel ) {
				if( dialog == null || !dialog.isShowing() ) {
					CheckBox checkbox = new CheckBox( BaseFingerActivity.this );
					checkbox.setText( R.string.s_dialog_dontshowthiswaitagain );
					checkbox.setChecked( false );
					checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void
						onCheckedChanged( CompoundButton button, boolean isChecked )
						{
							g_skipCancel = isChecked;
							savePreferences();
						}
					} );
					dialog = new AlertDialog.Builder( BaseFingerActivity.this )
							.setMessage( getText( R.string.s_pleasewait ) + " " + getText( R.string.toast_bmp_screenshots_cancelling ) )
							.setView( checkbox )
							.setCancelable( true )
							.setOnCancelListener( new DialogInterface.OnCancelListener() {
								@Override
								public void
								onCancel( DialogInterface d )
								{
								}
							} )
							.create();
					dialog.setCanceledOnTouchOutside( false );
					dialog.show();
				}
			} else {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_bmp_screenshots_cancelling );
			}
			go_back_guard_period = System.currentTimeMillis() + 2000;   // suppress the cancelled toast for a while.
		}
	} );

	compressdialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
	// The maximum equals the image count. applyImageScale receives the dialog so it can advance
	// the bar.
	compressdialog.setMax( count );
	compressdialog.show();
	Thread worker = new Thread( null, new Runnable() {
		@Override
		public void
		run()
		{
			// Reopens the database on the worker because the UI thread released it just before
			// start().
			if( !getDatabase().openWritable( 200 ) ) {
				return;
			}
			boolean success = true;
			final ArrayList<ImageStore.Entry> aa = new ArrayList<ImageStore.Entry>();
			if( getDatabase().collectNamedImages( aa ) > 0 ) {
				success = getDatabase().applyImageScale( aa, sample_size, compressdialog );
			}
			getDatabase().clearBusy();
			if( compressdialog != null ) {
				compressdialog.dismiss();
				compressdialog = null;
			}
			if( dialog != null && dialog.isShowing() ) {
				dialog.cancel();
			}
			if( success ) {
				AndroidUtils.showToast( uiHandler, context, R.string.toast_bmp_screenshots_compressed );
			} else {
				// A failure inside the guard window is taken as the user's cancel, so no second
				// toast appears.
				if( go_back_guard_period >= System.currentTimeMillis() ) {
					return;
				}
				AndroidUtils.showToast( uiHandler, context, R.string.toast_bmp_screenshots_cancelled );
			}
		}
	}, "compressBMP" );
	// Released before the worker starts so the worker's own openWritable can succeed.
	getDatabase().clearBusy();
	worker.start();
}

private void
showUnexportableDialog( final ArrayList<Long> idl, final ArrayList<FunctionInfo> ffl )
{
	if( dialog != null && dialog.isShowing() ) {
		return;
	}

	// With nothing to report, it goes straight to the export dialog.
	if( ( idl == null || idl.size() <= 0 ) && ( ffl == null || ffl.size() <= 0 ) ) {
		showExportDialog();
		return;
	}
	LayoutInflater li = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
	LinearLayout l = (LinearLayout)li.inflate( R.layout.editfuncunit_ctrl_title, null );
	TextView tv = (TextView)l.findViewById( R.id.tv_title );
	if( tv != null ) {
		tv.setText( R.string.s_dialog_unexportableimagesfound );
	}
	if( idl != null && idl.size() > 0 ) {
		StrFileListRow v = (StrFileListRow)li.inflate( R.layout.icontitlesummary_s, null );
		// Tapping this row converts the listed images on a worker and then marks the row as done.
		v.setRowResources( R.drawable.ic_crop, getText( R.string.s_dialog_addexportableimage ), getString( R.string.s_dialog_addexportableimagesummary, idl.size() ) );
		v.setOnClickListener( new View.OnClickListener() {

			@Override
			public void
			onClick( View v )
			{
				if( actionLocked ) {
					return;
				}
				actionLocked = true;
				StrFileListRow r = null;
				if( !( v instanceof StrFileListRow ) ) {
					r = null;
				} else {
					r = (StrFileListRow)v;
				}
				addExportableImages( idl, r );
				actionLocked = false;
			}
		} );
		l.addView( v );
	}

	if( ffl != null && ffl.size() > 0 ) {
		StrFileListRow v = (StrFileListRow)li.inflate( R.layout.icontitlesummary_s, null );
		v.setRowResources( R.drawable.ic_edit_waitimage, getText( R.string.s_dialog_markunexportable ), getString( R.string.s_dialog_markunexportablesummary, ffl.size() ) );
		v.setOnClickListener( new View.OnClickListener() {

			@Override
			public void
			onClick( View v )
			{
				if( actionLocked ) {
					return;
				}
				actionLocked = true;
				for( int i = 0; i < ffl.size(); i++ ) {
					FunctionInfo ff = ffl.get( i );
					if( ff == null ) {
						continue;
					}
					// addExtra(1) marks each listed item, and the row text changes to confirm. The
					// change is in memory until the next save.
					ff.addExtra( 1 );
				}
				if( v instanceof StrFileListRow ) {
					StrFileListRow iiv = (StrFileListRow)v;
					iiv.setResources( R.drawable.warnmark, 0, R.string.s_dialog_markedunexportablerecords );
				}
				notifyChanged();
				actionLocked = false;
			}
		} );
		l.addView( v );
	}
	AlertDialog.Builder b = new AlertDialog.Builder( context );
	dialog = b.setView( l ).setCancelable( true ).setPositiveButton( R.string.s_continue, new DialogInterface.OnClickListener() {

		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			if( actionLocked ) {
				return;
			}
			actionLocked = true;
			// Continue leads to the normal export dialog, whether or not either row was used.
			BaseFingerActivity.this.dialog.dismiss();
			showExportDialog();
		}
	} ).setNegativeButton( R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {

		@Override
		public void
		onClick( DialogInterface dialog, int which )
		{
			// do nothing.
		}
	} ).create();
	actionLocked = false;
	dialog.show();
}

private boolean
collectFingerIds( ArrayList<Long> idl, ArrayList<FunctionInfo> ffl, ArrayList<FunctionInfo> aa )
{
	// Builds the export set from the selection plus one level of jump targets for sequence items,
	// with duplicate ids removed. An empty selection means all items. Values of modified are
	// collected as icon image ids.
	if( idl == null || ffl == null ) {
		return false;
	}
	if( !getDatabase().openWritable( 500 ) ) {
		return false;
	}
	getDatabase().beginWrite();
	ArrayList<FunctionInfo> export_list = new ArrayList<FunctionInfo>();
	ArrayList<Long> export_icons = new ArrayList<Long>();
	if( aa != null && aa.size() > 0 ) {
		ArrayList<Long> export_checks = new ArrayList<Long>();
		for( int i = 0; i < aa.size(); i++ ) {
			FunctionInfo f = aa.get( i );
			if( f == null ) {
				continue;
			}
			if( !export_checks.contains( f.id ) ) {
				export_list.add( f );
				export_checks.add( f.id );
				if( f.modified > 0 ) {
					if( !export_icons.contains( f.modified ) ) {
						export_icons.add( f.modified );
					}
				}
			}
			if( f.hasFlag100000() ) {
				ArrayList<Long> tl = getDatabase().findGlobalJumpTargets( f.id );
				if( tl != null ) {
					for( int li = 0; li < tl.size(); li++ ) {
						Long l = tl.get( li );
						if( l == null ) {
							continue;
						}
						if( !export_checks.contains( l ) ) {
							export_checks.add( l );
							FunctionInfo cf = findFingerById( l );
							if( cf != null ) {
								export_list.add( cf );
								if( cf.modified > 0 ) {
									if( !export_icons.contains( cf.modified ) ) {
										export_icons.add( cf.modified );
									}
								}
							}
						}
					}
				}
			}
		}
	} else {
		export_list = allFingers();
		for( int i = 0; i < export_list.size(); i++ ) {
			FunctionInfo f = export_list.get( i );
			if( f != null && f.modified > 0 ) {
				if( !export_icons.contains( f.modified ) ) {
					export_icons.add( f.modified );
				}
			}
		}
	}
	// Icon images are checked first, so their ids enter idl before any step image.
	collectPlainIds( idl, export_icons );

	ArrayList<Long> images = new ArrayList<Long>();
	for( int i = 0; i < export_list.size(); i++ ) {
		FunctionInfo f = export_list.get( i );
		if( f == null ) {
			continue;
		}
		images.clear();
		getDatabase().collectFunctionImages( images, f.id );
		// Images are checked item by item so that any item with a sized named image lands in ffl.
		boolean ipxcheck_lite = collectPlainIds( idl, images );
		if( ipxcheck_lite ) {
			ffl.add( f );
		}
	}
	getDatabase().endWrite();
	getDatabase().clearBusy();

	return true;
}

private boolean
collectPlainIds( ArrayList<Long> idl, ArrayList<Long> images )
{
	// Looks at each positive, readable image id that needs no scaling and has a name. One with
	// size makes the method return true, and one without size is added to idl once.
	if( idl == null || images == null ) {
		return false;
	}
	boolean ret = false;

	ImageStore.Entry bb = new ImageStore.Entry();
	for( int j = 0, s = images.size(); j < s; j++ ) {
		Long il = images.get( j );
		if( il == null || il <= 0 ) {
			continue;
		}
		if( getDatabase().readImageInfo( bb, il ) == false ) {
			continue;
		}
		if( !bb.needsScaling() ) {
			final String path = bb.getName();
			if( path != null && path.length() > 0 ) {
				if( bb.hasSize() ) {
					ret = true;
				} else {
					if( !idl.contains( il ) ) {
						idl.add( il );
					}
				}
			}
		}
	}
	return ret;
}

private void
addExportableImages( final ArrayList<Long> idl, final StrFileListRow view )
{
	// Rechecks every id on a "MakeHybridImage" thread with the same conditions, reads the full
	// row, and rewrites it with replaceImage(bb, 3). The transaction is committed only when at
	// least one write succeeded.
	if( idl == null || idl.size() <= 0 ) {
		return;
	}
	progressdialog = ProgressDialog.show( context, "", getText( R.string.s_dialog_progress ), true, false, null );
	new Thread( null, new Runnable() {
		@Override
		public void
		run()
		{
			if( getDatabase().openWritable( 500 ) ) {
				ImageStore.Entry bb = new ImageStore.Entry();
				getDatabase().beginWrite();
				int added_count = 0;
				for( int i = 0; i < idl.size(); i++ ) {
					Long id = idl.get( i );
					if( id == null || id <= 0 ) {
						continue;
					}
					if( getDatabase().readImageInfo( bb, id ) == false ) {
						continue;
					}
					if( bb.needsScaling() ) {
						continue;
					}
					if( bb.hasSize() ) {
						continue;
					}
					final String path = bb.getName();
					if( path == null || path.length() <= 0 ) {
						continue;
					}

					if( getDatabase().readImageRow( bb, id ) == false ) {
						continue;
					}
					if( getDatabase().replaceImage( bb, 3 ) > 0 ) {
						added_count++;
					}
				}
				if( added_count > 0 ) {
					getDatabase().commitWrite();
				}
				getDatabase().endWrite();
				getDatabase().clearBusy();
			}
			if( progressdialog != null ) {
				progressdialog.dismiss();
				progressdialog = null;
			}
			// The row is updated on the UI thread even when nothing was written or the database
			// stayed locked.
			uiHandler.post( new Runnable() {
				@Override
				public void
				run()
				{
					if( view != null ) {
						view.setResources( R.drawable.passed, 0, R.string.s_dialog_addedminifiedimage );
					}
				}
			} );
		}
	}, "MakeHybridImage" ).start();
}

private boolean
addFinger( FunctionInfo base, boolean hides_base_search )
{
	// A new item starts blank with flags 0x180001. A copy of a base gains bit 0x100000, gains
	// 0x80000 when the base lacked hasFlag100000(), and gets "+" appended to its name.
	FunctionInfo f = null;
	if( base == null ) {
		f = new FunctionInfo();
		f.name = getText( R.string.s_fingernew ).toString();
		f.flags = 0x180001;
	} else {
		f = new FunctionInfo( base );
		f.flags |= 0x100000;
		if( ( base.hasFlag100000() ) == false ) {
			f.flags |= 0x80000;
		}
		f.name += "+";
	}
	// An id of 0 makes saveFinger insert a new row instead of updating.
	f.id = 0;
	f.level = 1;
	f.order = 0;
	f.category = 1;
	applyTabFlags( f, tabhost.getCurrentTabTag() );

	ArrayList<FunctionInfo> aa = null;
	if( base != null ) {
		// Sources are the current tab's selection, or the filtered list when only one item is
		// shown. Otherwise the base alone is used, and with no base that is a single null entry,
		// which saveFinger turns into a wait step.
		aa = getTabFingers( tabhost.getCurrentTabTag() );
		if( aa == null || aa.size() <= 0 ) {
			ArrayList<FunctionInfo> filtered = getFilteredFingers();
			if( filtered != null && filtered.size() == 1 )  // only one finger is shown.
			{
				aa = filtered;
			}
		}
	}
	if( aa == null ) {
		aa = new ArrayList<FunctionInfo>();
	}
	if( aa.size() == 0 ) {
		aa.add( base );    // single.
	}
	// Moves the base to the front when it is part of a longer selection, so it becomes the first
	// source.
	if( aa.size() > 1 ) {
		if( aa.remove( base ) == true ) {
			aa.add( 0, base );
		}
	}
	// The editor opens only when the save succeeded. The method always returns true.
	long id = saveFinger( f, aa );
	if( id >= 0 ) {
		showEditor( f, hides_base_search, true );
	}
	return true;
}

/**
 * Subclasses open the sequence editor. convert is true after a new sequence is created and when an
 * editfinger intent opens one.
 */
protected abstract void showEditor( final FunctionInfo adopt, boolean forceDialog, boolean convert );

/**
 * list adapter of fingers read from an import file, with check boxes.
 */
public class CheckableFingerAdapter extends ArrayAdapter<FunctionInfo> implements FingerItemView.CheckStateListener, Resettable {
	protected LayoutInflater inflater = null;
	/**
	 * -1 means no limit. Otherwise at most this many items may be checked.
	 */
	int selection_limit = -1;
	/**
	 * Check state per item. Items missing from the map count as unchecked.
	 */
	HashMap<FunctionInfo, Boolean> checked;

	public
	CheckableFingerAdapter( Context context )
	{
		super( context, 0 );
		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		checked = new HashMap<FunctionInfo, Boolean>();
	}

	public ArrayList<FunctionInfo>
	checkedFingers()
	{
		ArrayList<FunctionInfo> ret = new ArrayList<FunctionInfo>();
		for( int i = 0, count = getCount(); i < count; i++ ) {
			FunctionInfo item = getItem( i );
			Boolean value = checked.get( item );
			if( value != null && value ) {
				ret.add( item );
			}
		}
		return ret;
	}

	@Override
	public void
	onCheckChanged( FingerItemView view, boolean isChecked )
	{
		// Refuses a new check once the limit is reached. For example, with a limit of 3 and 3
		// checked, checking a fourth stores false.
		boolean value = isChecked && selection_limit >= 0 && checkedFingers().size() >= selection_limit ? false : isChecked;
		checked.put( view.getFinger(), value );
		notifyDataSetChanged();
	}

	public void
	setAllChecked( boolean isChecked )
	{
		checked.clear();
		// Checking all is refused when there are more items than the limit. With a limit of 3 and
		// 5 items, everything becomes unchecked.
		if( isChecked && selection_limit >= 0 && getCount() > selection_limit ) {
			isChecked = false;
		}
		for( int i = 0, count = getCount(); i < count; i++ ) {
			FunctionInfo item = getItem( i );
			checked.put( item, isChecked );
		}
		notifyDataSetChanged();
	}

	@Override
	public View
	getView( int position, View view, ViewGroup parent )
	{
		FunctionInfo item = getItem( position );
		FingerItemView fiv;
		// Reuses the row only when its short or full form matches g_shortItems. Otherwise it
		// inflates the matching layout.
		if( view == null || !( view instanceof FingerItemView ) || ( fiv = (FingerItemView)view ).isFlagged() != g_shortItems ) {
			fiv = (FingerItemView)inflater.inflate( g_shortItems ? R.layout.fingerview_s : R.layout.fingerview, parent, false );
		}
		if( fiv == null ) {
			return null;
		}
		if( item == null ) {
			return null;
		}
		fiv.setDisplayRotation( BaseFingerActivity.this.getRotation() );
		fiv.setFinger( item, colorfilter, g_shortItems );
		String key = AppInfoCache.makeKey( item.className, item.packageName );
		Drawable icon = appInfoCache.getIcon( key );
		CharSequence label = appInfoCache.getLabel( key );
		fiv.setIconLabel( icon, label == null ? item.className : label );
		fiv.setCheckMode( true );
		// The listener is detached while the box is set from the map, so restoring the state does
		// not count as a user change.
		fiv.setCheckStateListener( null );
		Boolean value = checked.get( item );
		CheckBox box = (CheckBox)fiv.findViewById( R.id.chk_finger );
		if( value != null ) {
			box.setChecked( value );
		} else {
			box.setChecked( false );
		}
		fiv.setCheckStateListener( this );
		return fiv;
	}

	@Override
	public void
	reset()
	{
		// Only redraws the rows, for example after the icon cache finishes loading.
		notifyDataSetChanged();
	}
}

/**
 * list adapter of app filter keys. empty key means any app.
 */
private class AppFilterAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;

	public
	AppFilterAdapter( Context context )
	{
		super( context, 0 );
		inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public View
	getView( int position, View view, ViewGroup parent )
	{
		// An empty key shows the launcher icon with "any app". Other keys show the cached icon and
		// label with the class as summary, and the default app icon until the icon loads.
		String item = getItem( position );
		StrFileListRow iiv = (StrFileListRow)( view == null || !( view instanceof StrFileListRow )
				? inflater.inflate( R.layout.icontitlesummary, parent, false ) : view );
		if( iiv == null ) {
			return null;
		}
		if( item == null ) {
			return null;
		}
		if( item.length() == 0 ) {
			iiv.setRowDrawable( BaseFingerActivity.this.getResources().getDrawable( R.drawable.ic_launcher ),
					BaseFingerActivity.this.getString( R.string.s_filter_anyapp ), null );
		} else {
			Drawable icon = appInfoCache.getIcon( item );
			CharSequence label = appInfoCache.getLabel( item );
			String cls = AppInfoCache.getClassFromKey( item );
			if( icon == null ) {
				iiv.setRowResources( android.R.drawable.sym_def_app_icon, label, cls );
			} else {
				iiv.setRowDrawable( icon, label, cls );
			}
		}
		return iiv;
	}
}

/**
 * connects the tab host with the view pager.
 */
public static class TabsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final TabHost.OnTabChangeListener listener;

	public
	TabsPagerAdapter( FragmentActivity activity, TabHost tabHost, ViewPager viewPager, TabHost.OnTabChangeListener listener )
	{
		// Registers as the TabHost change listener and as the pager's adapter and page listener,
		// so the tabs and the pager stay in step.
		super( activity.getSupportFragmentManager() );
		context = activity;
		this.tabHost = tabHost;
		this.viewPager = viewPager;
		this.listener = listener;
		this.tabHost.setOnTabChangedListener( this );
		this.viewPager.setAdapter( this );
		this.viewPager.setOnPageChangeListener( this );
	}

	@Override
	public Fragment
	getItem( int position )
	{
		TabInfo info = tabs.get( position );
		// Creates a new fragment from the stored class and arguments each time the pager asks for
		// one.
		return Fragment.instantiate( context, info.clss.getName(), info.args );
	}

	@Override
	public void
	onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
	{
	}

	public void
	addTab( TabHost.TabSpec spec, Class<?> clss, Bundle args )
	{
		// TabHost content is an empty placeholder because the pager shows the real pages.
		spec.setContent( new DummyTabFactory( context ) );
		String tag = spec.getTag();
		TabInfo info = new TabInfo( tag, clss, args );
		// Tabs are added in the same order as TabHost indexes, so a tab position and a page
		// position refer to the same entry.
		tabs.add( info );
		tabHost.addTab( spec );
		notifyDataSetChanged();
	}

	@Override
	public void
	onPageSelected( int position )
	{
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Blocks focus in the tab strip while switching tabs, then restores the previous setting.
		widget.setDescendantFocusability( ViewGroup.FOCUS_BLOCK_DESCENDANTS );
		if( tabHost.getCurrentTab() != position ) {
			tabHost.setCurrentTab( position );
		}
		widget.setDescendantFocusability( oldFocusability );
	}

	@Override
	public int
	getCount()
	{
		return tabs.size();
	}

	@Override
	public void
	onPageScrollStateChanged( int state )
	{
	}

	@Override
	public void
	onTabChanged( String tabId )
	{
		// Moves the pager to the chosen tab, then forwards the change to the activity, which
		// updates the footer buttons.
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem( position );
		TabHost.OnTabChangeListener l = listener;
		if( l != null ) {
			l.onTabChanged( tabId );
		}
	}

	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		public
		DummyTabFactory( Context context )
		{
			this.context = context;
		}

		@Override
		public View
		createTabContent( String tag )
		{
			// A zero-size placeholder view.
			View v = new View( context );
			v.setMinimumWidth( 0 );
			v.setMinimumHeight( 0 );
			return v;
		}
	}

	static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo( String tag, Class<?> clss, Bundle args )
		{
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}
}

}

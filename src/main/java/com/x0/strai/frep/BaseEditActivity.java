package com.x0.strai.frep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The sequence editor of one item, named by the long extra "editfinger" (its id): the item's steps
 * are listed with FunctionItemView rows, a step opens in its panel (the EditFuncUnit*View of its
 * type), steps are added, deleted and moved, and the whole is saved through FingerDatabase the way
 * the manager saves an item (menu, played sequence, item row).
 */
public abstract class BaseEditActivity extends Activity {
	/** The indent steps a row may take. */
	protected abstract int columnsForLayout();
	/** Whether the item's stored steps are loaded. */
	protected abstract boolean hasContent();
	/** Whether the panels may edit the steps' labels. */
	protected abstract boolean isRecordable();

	// the step types the add menu offers, in its order; 512 is a loop (start and end marks). A procedure
	// (17) names the item picked in the item pane (showFingerPicker); 8, its panel's other type, is made
	// by no caller. The app steps (2, 5, 13) name an app, which no panel or pane here picks.
	// An image step (1) comes with the image it looks for, cut from a picture (showPicturePicker).
	static final int[] STEP_TYPES = { 0, 12, 1, 7, 6, 11, 3, 9, 10, 14, 15, 16, 18, 17, 512 };

	public ArrayList<FunctionInfo> fingerList = new ArrayList<FunctionInfo>();
	public boolean labelsAllSelected = true;
	public Point screenSize = new Point();
	/** The names of the variables the panels' tests have set (an image test sets @lastmatch). */
	public HashSet<String> editedKeys = new HashSet<String>();
	private HashMap<String, String> labelMap = new HashMap<String, String>();

	private FunctionInfo finger = null;
	private ItemList sequence = new ItemList();
	private FunctionAdapter adapter = null;
	private SortableListView listView = null;
	private SharedPreferences prefs = null;
	private String dbPath = "";
	private FingerDatabase db = null;
	private Dialog dialog = null;
	private FunctionUnitView unitView = null;
	private int rotation = 0;
	private boolean editMode = false;	// steps are moved by dragging them
	private boolean pickMode = false;	// a chooser or permission prompt is in front
	private boolean modified = false;

	/** In edit mode the steps are moved by dragging them. */
	public boolean isInEditMode() {
		return editMode;
	}

	public FingerDatabase getDatabase() {
		if (db == null) {
			String s = FingerDatabase.resolveStoragePath(this, dbPath);
			if (s != null)
				db = FingerDatabase.getInstance(this, s);
		}
		return db;
	}

	private boolean openDatabase(String path) {
		String s = FingerDatabase.resolveStoragePath(this, path);
		if (s == null)
			return false;
		db = FingerDatabase.getInstance(this, s);
		dbPath = path;
		return true;
	}

	/** The items of the database, for the pickers of the rows and the filter. */
	public ArrayList<FunctionInfo> getEntries() {
		return fingerList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = getSharedPreferences("frepsettings", Activity.MODE_PRIVATE);
		setTheme(SelectThemeView.resolveThemeResource(prefs.getInt("themenum", 0), R.style.BaseTheme));
		super.onCreate(savedInstanceState);
		AndroidUtils.setAppLanguage(getBaseContext(), prefs.getString("language", ""));
		labelsAllSelected = prefs.getBoolean("labelselall", Build.VERSION.SDK_INT <= 24);

		long fingerId = getIntent().getLongExtra("editfinger", -1);
		if (fingerId < 0 || !openDatabase(prefs.getString("path_database", StrSettings.defaultDatabasePath))
				|| !loadSequence(fingerId)) {
			Toast.makeText(this, R.string.toast_noitemtoedit, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Display display = getWindowManager().getDefaultDisplay();
		display.getRealSize(screenSize);
		rotation = display.getRotation() & 3;

		setContentView(R.layout.editsequence);
		setTitle(finger.name);
		adapter = new FunctionAdapter(this);
		listView = (SortableListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setSortable(editMode);
		listView.setDragListener(new SortableListView.DefaultDragListener() {
			@Override
			public boolean canDrop(int from, int to) {
				if (from < 0 || to < 0 || from == to || to >= adapter.getCount())
					return false;
				moveStep(adapter.getItem(from), adapter.getItem(to).index);
				return true;
			}
		});
		refreshList();
	}

	/** Reads the item, its steps (when hasContent) and the list of all items. */
	private boolean loadSequence(long fingerId) {
		FingerDatabase fdb = getDatabase();
		if (fdb == null || !fdb.openWritable(500))
			return false;
		finger = fdb.loadFinger(fingerId);
		ItemList steps = (finger != null && hasContent()) ? fdb.loadMenuById(fingerId) : null;
		fingerList.clear();
		Cursor c = fdb.queryAllFingers();
		if (c != null) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				FunctionInfo f = fdb.readFinger(c);
				if (f != null)
					fingerList.add(f);
			}
			c.close();
		}
		fdb.clearBusy();
		if (finger == null)
			return false;
		sequence = (steps != null) ? steps : new ItemList();
		sequence.listId = fingerId;
		return true;
	}

	/**
	 * Saves as the manager's saveFinger does: the steps (menu) under the item's id, the sequence
	 * they flatten into, and the item row with its new total length.
	 */
	public boolean saveSequence() {
		FingerDatabase fdb = getDatabase();
		if (fdb == null || !fdb.openWritable(1500))
			return false;
		fdb.beginWrite();
		sequence.listId = finger.id;
		boolean ok = fdb.replaceMenu(finger.id, sequence, new ArrayList<Long>()) > 0 || sequence.isEmpty();
		if (ok) {
			HashMap<Long, PlaybackList> targets = new HashMap<Long, PlaybackList>();
			fdb.loadJumpTargets(targets, sequence);
			ok = fdb.replaceSequence(finger.id, sequence.toStepSet(targets)) > 0 || sequence.isEmpty();
		}
		if (ok) {
			finger.extra = sequence.getTotalLength();
			ok = fdb.insertFingerRow(finger) >= 0;
		}
		if (ok)
			fdb.commitWrite();
		fdb.endWrite();
		fdb.clearBusy();
		if (ok) {
			modified = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("editsequence.UPDATED"));
		}
		Toast.makeText(this, ok ? R.string.toast_sequencesaved : R.string.toast_sequencesavefailed, Toast.LENGTH_SHORT).show();
		refreshList();
		return ok;
	}

	/** Lists the steps, leaving out those inside a folded section. */
	protected void refreshList() {
		adapter.clear();
		int hideUntil = -1;
		for (int i = 0; i < sequence.size(); i++) {
			Route r = sequence.get(i);
			if (i < hideUntil)
				continue;
			adapter.add(r);
			SequenceEvent first = r.getFirstSegment();
			if (r.isPaused() && first != null && first.type == 512)
				hideUntil = r.endCode - 1;
		}
		adapter.notifyDataSetChanged();
	}

	/** Gives every step its position as index, rewriting the codes that point at steps. */
	private void renumber(ArrayList<Route> removed) {
		SparseIntArray oldToNew = new SparseIntArray();
		for (int i = 0; i < sequence.size(); i++)
			oldToNew.put(sequence.get(i).index, i);
		// a code that pointed at a removed step goes to the next step
		for (Route r : removed)
			oldToNew.put(r.index, -1);
		for (int i = 0; i < sequence.size(); i++) {
			Route r = sequence.get(i);
			r.index = i;
			Route.remapIndexes(r, oldToNew);
		}
		modified = true;
	}

	/** Moves the step to the position of index, the steps between shifting by one. */
	public void moveStep(Route unit, int index) {
		if (unit == null || index < 0 || index >= sequence.size() || !sequence.remove(unit))
			return;
		sequence.add(index, unit);
		renumber(new ArrayList<Route>());
		refreshList();
	}

	/**
	 * Adds a step of the type (a loop adds its start and end marks) at the end and opens it; a
	 * procedure opens the item pane instead, and its step comes with the item picked there; an
	 * image step opens the picture list, and comes with the image cut from the picture picked.
	 */
	public Route addStep(int type) {
		if (type == 17) {
			showFingerPicker();
			return null;
		}
		if (type == 1) {
			showPicturePicker();
			return null;
		}
		return addStep(type, null, null);
	}

	/**
	 * A procedure step (17) names the target item: its stored sequence plays (memId). An image
	 * step (1) holds the image it looks for and, as its rect, the place the image was cut from.
	 */
	private Route addStep(int type, FunctionInfo target, ImageStore.Entry image) {
		int idx = sequence.size();
		Route unit;
		if (type == 512) {
			String loop = getText(R.string.s_edit_loop).toString();
			unit = Route.createTitleRoute(idx, finger.id, 2, getString(R.string.s_format_start, loop));
			Route end = Route.createSpacerRoute(idx, finger.id, 2, getString(R.string.s_format_end, loop));
			end.index = idx + 1;
			unit.endCode = idx + 2;
			sequence.add(unit);
			sequence.add(end);
		} else {
			unit = Route.createFlaggedRoute(0L, (type == 0) ? 5000 : 0, 0,
					getText(ControlDb.Control.typeLabelRes(type)).toString(), true);
			unit.getPrimaryAction().type = type;
			if (target != null) {
				unit.getPrimaryAction().memId = target.id;
				unit.getPrimaryAction().content = target.name;
				unit.totalLength = target.extra;
				unit.flags |= 3;	// flattenInto appends the called steps for a block with a leading section
			}
			if (image != null) {
				unit.getFirstSegment().setTag(image);
				unit.getPrimaryAction().content = new Rect(image.left, image.top,
						image.left + image.width, image.top + image.height).flattenToString();
			}
			unit.index = idx;
			sequence.add(unit);
		}
		modified = true;
		refreshList();
		showEditDialog(unit, relatedUnit(unit), null, unit.title, true);
		return unit;
	}

	/**
	 * The item pane: the items of the database under their filter (FingerFilterView), in the rows
	 * the manager lists them with; the item picked is put into the sequence (addFinger).
	 */
	public void showFingerPicker() {
		if (dialog != null && dialog.isShowing())
			return;
		final AppInfoCache appInfo = AppInfoCache.getInstance(this);
		final int hue = prefs.getInt("themecol", 0);
		final ColorFilter colorFilter = (hue != 0) ? HueMatrix.hueFilter(hue) : null;
		final FingerListFragment.FingerAdapter items = new FingerListFragment().new FingerAdapter(this) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FingerItemView row = (convertView instanceof FingerItemView) ? (FingerItemView) convertView
						: (FingerItemView) inflater.inflate(R.layout.fingerview, parent, false);
				FunctionInfo f = getItem(position);
				String key = AppInfoCache.makeKey(f.className, f.packageName);
				row.setDisplayRotation(rotation);
				row.setFinger(f, colorFilter, false);
				row.setEditSequence(BaseEditActivity.this);
				row.setIconLabel(appInfo.getIcon(key), (appInfo.getLabel(key) != null) ? appInfo.getLabel(key) : f.packageName);
				return row;
			}
		};
		View pane = getLayoutInflater().inflate(R.layout.fingerpicker, null);
		FingerFilterView filter = (FingerFilterView) pane.findViewById(R.id.fingerfilter);
		filter.bind(appInfo.getIcon(AppInfoCache.makeKey(finger.className, finger.packageName)), finger.packageName, prefs, null);
		filter.setAdapter(items, colorFilter);
		filter.setEditSequence(this);
		ListView list = (ListView) pane.findViewById(R.id.list);
		list.setAdapter(items);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				addFinger(items.getItem(position));
			}
		});
		dialog = new AlertDialog.Builder(this).setView(pane).create();
		dialog.show();
	}

	/**
	 * The picture list of an image step: the picture files, as the image panel lists them for a
	 * screenshot; the picture picked is cut in the image editor (cutImage).
	 */
	public void showPicturePicker() {
		if (dialog != null && dialog.isShowing())
			return;
		if (!AndroidUtils.hasStoragePermission(this)) {
			Toast.makeText(this, R.string.toast_require_storagepermission, Toast.LENGTH_SHORT).show();
			enablePickMode();
			AndroidUtils.requestStoragePermission(this, 0, 0);
			return;
		}
		StrFileListView files = (StrFileListView) getLayoutInflater().inflate(R.layout.filelist, null);
		files.setTitle(R.string.s_dialog_selectscreenshot);
		files.setFileExtensionAllowFilter(getImageExtensions());
		files.setStartPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), true);
		files.setDefaultIcon(R.drawable.ic_crop, true);
		files.setPreferenceName("imagefilelist");
		files.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				cutImage((File) parent.getItemAtPosition(position));
			}
		});
		dialog = new AlertDialog.Builder(this).setView(files).create();
		dialog.show();
	}

	/**
	 * Cuts an image step's image from the picture in the image editor (mode 0: rect, alpha, auto
	 * frame, colour mask); Apply adds the step with the cut (its base the picture file) and opens it.
	 */
	private void cutImage(final File picture) {
		ScaledBitmap image = loadBaseImage(picture.getAbsolutePath());
		if (image == null) {
			Toast.makeText(this, R.string.toast_noimage, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditImageView view = (EditImageView) getLayoutInflater().inflate(R.layout.editimage, null);
		view.setMode(0);
		view.setImage(image, rotation, 0L, picture.getAbsolutePath(), 0);
		view.setTitle(ControlDb.Control.typeLabelRes(1));
		final Dialog editor = new Dialog(this);
		view.setOnClickCancel(new View.OnClickListener() {
			public void onClick(View v) {
				editor.cancel();
			}
		});
		view.setOnClickPositive(new View.OnClickListener() {
			public void onClick(View v) {
				ImageStore.Entry cut = view.buildImageInfo(true);
				if (cut == null) {
					Toast.makeText(BaseEditActivity.this, R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
					return;
				}
				editor.dismiss();
				addStep(1, null, cut);
			}
		});
		editor.requestWindowFeature(Window.FEATURE_NO_TITLE);
		editor.setContentView(view);
		editor.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog = editor;
		editor.show();
	}

	/**
	 * Puts a picked item into the sequence as the manager builds a sequence from chosen items: a
	 * procedure as a procedure step naming it, an item with steps as copies of its steps, a
	 * recording as its events (ItemList.buildLoop, in a loop when it repeats).
	 */
	public void addFinger(FunctionInfo f) {
		if (f.isProcedure()) {
			addStep(17, f, null);
			return;
		}
		FingerDatabase fdb = getDatabase();
		if (fdb == null || !fdb.openWritable(500))
			return;
		ItemList proc = f.hasFlag100000() ? fdb.loadMenuById(f.id) : null;
		int added = (proc != null) ? sequence.insertItems(sequence.size(), ItemList.copyVisible(proc, false)) : 0;
		if (added <= 0) {
			PlaybackList seq = fdb.loadSeqById(f.id);
			if (seq != null && seq.size() > 0)
				added = sequence.buildLoop(seq, f, sequence.size(), getResources());
		}
		fdb.clearBusy();
		modified |= added > 0;
		refreshList();
	}

	/** Removes the checked steps. */
	public void deleteChecked() {
		ArrayList<Route> removed = new ArrayList<Route>(adapter.checked);
		if (removed.isEmpty())
			return;
		sequence.removeAll(removed);
		adapter.checked.clear();
		renumber(removed);
		refreshList();
	}

	/** Removes a step; a loop mark goes with its other mark. */
	private void deleteStep(Route unit) {
		ArrayList<Route> removed = new ArrayList<Route>();
		removed.add(unit);
		if (relatedUnit(unit) != null)
			removed.add(relatedUnit(unit));
		sequence.removeAll(removed);
		adapter.checked.removeAll(removed);
		renumber(removed);
		refreshList();
	}

	/** The other mark of a loop mark, or null. */
	Route relatedUnit(Route unit) {
		SequenceEvent first = unit.getFirstSegment();
		int code = 0;
		if (first != null && first.type == 512)
			code = unit.endCode;
		else if (first != null && first.type == 1024)
			code = unit.startCode;
		return (code > 0 && code <= sequence.size()) ? sequence.get(code - 1) : null;
	}

	/** The names of the variables the steps use, for the panels' variable menus. */
	private HashSet<String> collectVariables() {
		HashSet<String> names = new HashSet<String>();
		for (Route r : sequence) {
			for (SequenceEvent e : r.getElements()) {
				if (e.section != null && e.section.type >= 14 && e.section.type != 17)
					RuleEngine.collectVarNames(names, e.section.content);
			}
		}
		return names;
	}

	/** The panel layout of a step's type; 0 when the type has no panel in this editor. */
	static int panelLayout(Route unit) {
		SequenceEvent first = unit.getFirstSegment();
		if (first != null && first.isLoopMarker())
			return R.layout.editfuncunit_loop;
		ControlDb.Control action = unit.getPrimaryAction();
		if (action == null)
			return 0;
		switch (action.type) {
		case 0: return R.layout.editfuncunit_wait;
		case 1: return R.layout.editfuncunit_img;
		case 2: return R.layout.editfuncunit_app;
		case 3: return R.layout.editfuncunit_ori;
		case 5: return R.layout.editfuncunit_applaunch;
		case 6: return R.layout.editfuncunit_text;
		case 7: return R.layout.editfuncunit_key;
		case 8: case 17: return R.layout.editfuncunit_proc;
		case 9: return R.layout.editfuncunit_screenshot;
		case 10: return R.layout.editfuncunit_vibrate;
		case 11: return R.layout.editfuncunit_clipboard;
		case 12: return R.layout.editfuncunit_touch;
		case 13: return R.layout.editfuncunit_appfinish;
		case 14: case 15: case 16: return R.layout.editfuncunit_variable;
		case 18: return R.layout.editfuncunit_vswitch;
		}
		return 0;
	}

	/**
	 * Opens the step in its panel; Apply saves the panel into the step. A new step that is
	 * cancelled is taken out again.
	 */
	public void showEditDialog(final Route unit, Route related, Drawable icon, String title, final boolean newUnit) {
		if (unit == null || (dialog != null && dialog.isShowing()))
			return;
		int layout = panelLayout(unit);
		if (layout == 0)
			return;
		final FunctionUnitView view = (FunctionUnitView) getLayoutInflater().inflate(layout, null);
		if (view instanceof EditFuncUnitLoopView)
			((EditFuncUnitLoopView) view).setRelatedFunctionUnit(related);
		if (view instanceof EditFuncUnitVariableView) {
			((EditFuncUnitVariableView) view).setMode(unit.getPrimaryAction().type);
			((EditFuncUnitVariableView) view).setParentActivity(this);
		}
		if (view instanceof EditFuncUnitVSwitchView)
			((EditFuncUnitVSwitchView) view).setParentActivity(this);
		if (view instanceof EditFuncUnitImgView)
			((EditFuncUnitImgView) view).setParentActivity(this);
		view.setDisplayRotation(rotation);
		view.loadPreferences(prefs);
		view.bind(unit, icon, title, sequence, collectVariables(), isRecordable());
		unitView = view;
		dialog = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						view.save();
						view.savePreferences(prefs);
						modified = true;
						refreshList();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (newUnit)
							deleteStep(unit);
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				unitView = null;
			}
		});
		dialog.show();
	}

	/** Folds or unfolds the section of a loop mark. */
	public void toggleSection(Route unit) {
		SequenceEvent first = unit.getFirstSegment();
		Route start = (first != null && first.type == 1024) ? relatedUnit(unit) : unit;
		if (start == null)
			return;
		start.setPaused(!start.isPaused());
		refreshList();
	}

	/** A step that was skipped plays again: the sequence has changed. */
	public void addSelected(Route unit) {
		modified = true;
		adapter.notifyDataSetChanged();
	}

	/** Edits the step's recorded events in the track editor (TrackEditView); Apply puts them back into the step, a split replaces it by its parts. */
	public void editTrace(final Route unit) {
		if (unit == null || (dialog != null && dialog.isShowing()))
			return;
		ArrayList<SequenceEvent> elements = new ArrayList<SequenceEvent>();
		for (SequenceEvent e : unit.getElements())
			elements.add(TrackEditView.copyElement(e));
		final TrackEditView view = (TrackEditView) getLayoutInflater().inflate(R.layout.trackedit, null);
		view.setBaseTitle(unit.title);
		if (!view.bindTrack(getDatabase(), finger, elements, -1, screenSize, rotation, prefs,
				getSharedPreferences("frepdevices", 0)))
			return;
		dialog = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						unit.getElements().clear();
						unit.getElements().addAll(view.getSeqElements());
						unit.notifyEdited();
						unit.setClosed(true);
						modified = true;
						refreshList();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		view.setOnCloseListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// a split replaces the step by one step per part, strokes a..b-1 between consecutive
		// boundaries; the first part keeps the step's index (its jump targets) and its leading wait,
		// the parts before the last go on to the next part
		view.setOnSplitListener(new TrackEditView.SplitListener() {
			public void onSplit(ArrayList<Integer> splitIndex) {
				if (splitIndex == null)
					return;	// no boundary: nothing to split
				int at = sequence.indexOf(unit);
				sequence.remove(at);
				for (int i = 1; i < splitIndex.size(); i++) {
					Route part = new Route(unit);
					part.getElements().clear();
					if (splitIndex.get(i - 1) == 0 && view.getFirstWaitControlElement() != null)
						part.getElements().add(view.getFirstWaitControlElement());
					if (!TrackEditView.extractSegments(part.getElements(), view.getSeqElements(), view.getStrokes(),
							splitIndex.get(i - 1), splitIndex.get(i) - 1))
						continue;
					if (i > 1)
						part.index = -1;
					if (i < splitIndex.size() - 1)
						part.startCode = 0;
					part.notifyEdited();
					part.setClosed(true);
					sequence.add(at++, part);
				}
				renumber(new ArrayList<Route>());
				dialog.dismiss();
				refreshList();
			}
		});
		dialog.show();
	}

	/** Plays the step's events in the preview (TrackAnimView), as the manager previews an item. */
	public void showAnimation(Route unit) {
		if (unit == null || (dialog != null && dialog.isShowing()))
			return;
		PlaybackList steps = new PlaybackList();
		steps.listId = finger.id;
		for (SequenceEvent e : unit.getElements())
			steps.addElement(e);
		TrackAnimView view = (TrackAnimView) getLayoutInflater().inflate(R.layout.animview, null);
		view.setBaseTitle(unit.title);
		view.openWithPlaylist(getDatabase(), finger, steps, -1, screenSize, rotation,
				getSharedPreferences("frepdevices", 0), null, null);
		final Dialog preview = new Dialog(this);
		view.setOnCloseListener(new View.OnClickListener() {
			public void onClick(View v) {
				preview.cancel();
			}
		});
		preview.requestWindowFeature(Window.FEATURE_NO_TITLE);
		preview.setContentView(view);
		preview.setCanceledOnTouchOutside(true);
		dialog = preview;
		preview.show();
	}

	/**
	 * The screens the steps' images were cut from (resolveMedia), each screen once, as the choosers'
	 * candidates: imgId the stored screen, text its file, firstLength its rotation. ids gets the
	 * stored screens' ids and units (when given) the candidates. With skipEdited the step in the
	 * open panel is left out. Returns the count.
	 */
	public int pasteUnits(ArrayList<Route> units, ArrayList<Long> ids, boolean skipEdited) {
		ArrayList<Long> seen = (ids != null) ? ids : new ArrayList<Long>();
		HashSet<String> files = new HashSet<String>();
		int count = 0;
		for (Route r : sequence) {
			if (skipEdited && unitView != null && unitView.getFunctionUnit() == r)
				continue;
			ImageStore.Entry base = resolveMedia(r.getFirstSegment());
			if (base == null || seen.contains(base.getBaseId())
					|| (base.getBaseFile() != null && !files.add(base.getBaseFile())))
				continue;
			if (base.getBaseId() > 0)
				seen.add(base.getBaseId());
			if (units != null) {
				Route screen = Route.createFlaggedRoute(0, 0, 0, r.title, false);
				screen.getPrimaryAction().imgId = base.getBaseId();
				screen.text = base.getBaseFile();
				screen.firstLength = base.getBaseRot();
				screen.attachSequence(null);
				units.add(screen);
			}
			count++;
		}
		return count;
	}

	/** The variables the panels' tests read and set, kept while the editor is open. */
	public HashMap<String, String> getLabelMap() {
		return labelMap;
	}

	/** Whether the step's first event is a control (withControl) holding an image (withImage). */
	static boolean canRepeatItem(Route unit, boolean withControl, boolean withImage) {
		SequenceEvent first = (unit != null) ? unit.getFirstSegment() : null;
		if (first == null || (withControl && first.section == null))
			return false;
		return !withImage || first.tag != null || (first.section != null && first.section.imgId > 0);
	}

	/**
	 * The image entry of a step's control (its loaded image, else the stored row's data) when it names
	 * the screen it was cut from, or null.
	 */
	public ImageStore.Entry resolveMedia(SequenceEvent event) {
		if (event == null || event.section == null)
			return null;
		ImageStore.Entry entry = event.tag;
		FingerDatabase fdb = getDatabase();
		if (entry == null && event.section.imgId > 0 && fdb != null && fdb.openWritable(500)) {
			entry = new ImageStore.Entry();
			if (!fdb.readImageInfo(entry, event.section.imgId))
				entry = null;
			fdb.clearBusy();
		}
		return (entry != null && entry.hasBase()) ? entry : null;
	}

	/** Image files the choosers list. */
	public String[] getImageExtensions() {
		return new String[] { ".png", ".bmp", ".gif", ".jpg", ".jpeg" };
	}

	/** The display rotation (Surface.ROTATION_*). */
	public int getSectionCount() {
		return rotation;
	}

	/** Columns of the image grids: more in landscape. */
	public int getColumnCount() {
		return (screenSize.x > screenSize.y) ? 4 : 3;
	}

	/** A chooser or permission prompt comes to the front; the decoded images are kept meanwhile. */
	public void enablePickMode() {
		pickMode = true;
	}

	public void flushDatabase(boolean reclaim) {
		if (getDatabase() != null)
			getDatabase().trimCaches(reclaim);
	}

	/** A base image file by its path, or null. */
	public ScaledBitmap loadBaseImage(String path) {
		if (path == null || path.length() <= 0)
			return null;
		ScaledBitmap image = new ScaledBitmap(BitmapFactory.decodeFile(path));
		return (image.bitmap != null) ? image : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		pickMode = false;
	}

	@Override
	protected void onPause() {
		if (!pickMode)
			flushDatabase(true);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (!modified) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(R.string.s_dialog_savechanges)
				.setPositiveButton(R.string.s_menu_savecurrent, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (saveSequence())
							finish();
					}
				})
				.setNegativeButton(R.string.s_dialog_discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						finish();
					}
				})
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.s_menu_savecurrent);
		SubMenu add = menu.addSubMenu(0, 2, 0, R.string.s_menu_addstep);
		for (int i = 0; i < STEP_TYPES.length; i++) {
			int type = STEP_TYPES[i];
			add.add(1, 0x100 + i, i, (type == 512) ? R.string.s_edit_loop : ControlDb.Control.typeLabelRes(type));
		}
		menu.add(0, 3, 0, R.string.s_menu_deletesteps);
		menu.add(0, 4, 0, R.string.s_menu_movemode).setCheckable(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == 1) {
			saveSequence();
		} else if (id == 3) {
			deleteChecked();
		} else if (id == 4) {
			editMode = !editMode;
			item.setChecked(editMode);
			listView.setSortable(editMode);
			adapter.notifyDataSetChanged();
		} else if (id >= 0x100 && id < 0x100 + STEP_TYPES.length) {
			addStep(STEP_TYPES[id - 0x100]);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** The rows of the step list; checked steps are kept here for delete. */
	public class FunctionAdapter extends ArrayAdapter<Route> {
		final HashSet<Route> checked = new HashSet<Route>();

		public FunctionAdapter(Context context) {
			super(context, 0);
		}

		public void setItemChecked(FunctionItemView view, boolean check) {
			Route unit = view.getFunctionUnit();
			if (unit == null)
				return;
			if (check)
				checked.add(unit);
			else
				checked.remove(unit);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FunctionItemView row = (convertView instanceof FunctionItemView) ? (FunctionItemView) convertView
					: (FunctionItemView) getLayoutInflater().inflate(R.layout.functionitem, parent, false);
			Route unit = getItem(position);
			int depth = 0;
			for (int i = 0; i < unit.index && i < sequence.size(); i++) {
				SequenceEvent e = sequence.get(i).getFirstSegment();
				if (e != null && e.type == 512 && sequence.get(i).endCode > unit.index + 1)
					depth++;
			}
			row.setAdapter(null);
			row.setActionListener(BaseEditActivity.this, 12, columnsForLayout());
			row.setDisplayRotation(rotation);
			row.setData(unit, depth, false);
			row.setRelatedFunctionUnit(relatedUnit(unit));
			row.setChooseMode(false);
			row.setChecked(checked.contains(unit));
			row.setAdapter(this);
			row.setItem(null, null, false);
			return row;
		}
	}

	/** A grid of steps by their images, for the image choosers of the panels. */
	public class FunctionAdapter2 extends ArrayAdapter<Route> {
		public FunctionAdapter2(Context context) {
			super(context, 0);
		}

		public void addUnits(ArrayList<Route> units) {
			addAll(units);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(getContext());
			int size = screenSize.x / (getColumnCount() + 1);
			view.setLayoutParams(new AbsListView.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ControlDb.Control action = getItem(position).getPrimaryAction();
			long imgId = (action != null) ? action.imgId : -1;
			String path = getItem(position).text;	// a screen kept as a picture file
			String key = (imgId > 0 || path == null) ? FingerDatabase.makeImageKey(imgId, size, size)
					: FingerDatabase.makeNamedImageKey(path, size, size);
			view.setTag(key);
			view.setImageResource(android.R.drawable.sym_def_app_icon);
			if (imgId > 0 && getDatabase() != null)
				getDatabase().new ImageLoadTask(imgId, view, key, null, size, size).execute();
			else if (path != null && getDatabase() != null)
				getDatabase().new ImageLoadTask(path, view, key, null, size, size).execute();
			return view;
		}
	}
}

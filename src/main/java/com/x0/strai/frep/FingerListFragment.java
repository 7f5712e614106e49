/*
 * Shows one tab of FunctionInfo entries whose category matches the fragment's "filter" argument,
 * with per-row check boxes, keyboard shortcuts and drag reordering. onCreate reads the filter,
 * takes the hosting BaseFingerActivity and its AppInfoCache, and builds a receiver that reloads on
 * update broadcasts or passes menu item ids addressed to this tab to onMenuAction. onCreateView
 * relies on fingerManager and resources being set by onCreate; it wires up the list, registers the
 * fragment with the cache and the activity, then loads data. reloadFingers copies the activity's
 * visible fingers that pass matchesFilter into fingers, and rebuildAdapter copies those with
 * non-negative ids into FingerAdapter, whose checkedMap holds the check state of each finger.
 * DragCallback swaps order values as a row moves and keeps draggedFinger set for highlighting
 * until a drop, a cancel or a 3 second timeout.
 */
package com.x0.strai.frep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Fragment that displays a filtered, sortable list of fingers.
 */
public class FingerListFragment extends Fragment
        implements Resettable, PlaylistHost {

    protected static final float DIM_LEVELS[] = { 0.75f, 0.6f, 0.5f };
    protected static final int ROTATION_STEPS[] = { 0, 17, 30 };

    /**
     * Check if filtering specified by String arg is enabled for a Finger
     * 
     * @param finger
     *            Finger to check for
     * @param filterTag
     *            Filter tag ("Front", "Sub", "Back", "Stock" or "Proc")
     * @return true if finger passes filter
     */
    public static boolean matchesFilter(FunctionInfo finger, String filterTag) {
        // An absent or empty tag accepts every input, even null; rebuildAdapter later drops null
        // entries.
        if (filterTag == null || filterTag.length() == 0)
            return true; // no filter specified

        if (finger == null) {
            return false;
        }

        final boolean backButton = finger.isBackItem();
        final boolean subButton = finger.isSubItem();
        // A finger counts as stock when neither of its two lowest flag bits is set; for example,
        // flags 0x04 is stock, while 0x01 or 0x02 is not.
        final boolean stock = (finger.flags & 0x03) == 0;
        final boolean procEntry = finger.isProcedure();

        // Front excludes procedures, stock, sub and back items; Sub needs the sub flag without
        // back; Back takes any non-stock, non-procedure back item, sub or not; Stock takes
        // non-procedures whatever their sub or back flags; Proc takes every procedure. As a
        // result, each non-null finger matches exactly one of the five tags, and an unknown tag
        // matches nothing.
        if ("Front".equals(filterTag)) {
            if (!procEntry && !stock && !subButton && !backButton) {
                return true;
            }
        } else if ("Sub".equals(filterTag)) {
            if (!procEntry && !stock && subButton && !backButton) {
                return true;
            }
        } else if ("Back".equals(filterTag)) {
            if (!procEntry && !stock && backButton) {
                return true;
            }
        } else if ("Stock".equals(filterTag)) {
            if (!procEntry && stock) {
                return true;
            }
        } else if ("Proc".equals(filterTag)) {
            if (procEntry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bound to the thread that constructs the fragment; used for toasts and for the delayed
     * clearing of the drag highlight in DragCallback.
     */
    private final Handler handler = new Handler();

    SortableListView listView;

    FingerAdapter adapter;
    ArrayList<FunctionInfo> fingers;
    AppInfoCache resources;

    private TextView titleView;
    private TextView summaryView;

    /**
     * Category tag from the "filter" argument. It is also the key under which the activity stores
     * this tab's scroll position and tab cache entry, and the tag that menu broadcasts are matched
     * against.
     */
    private String filter = null; // this fragment's tag
    /**
     * Finger whose row is drawn as being dragged; getView compares each finger with it using
     * equals.
     */
    FunctionInfo draggedFinger = null;
    /**
     * Chooses click handling in getView. loadSettings overwrites it from g_popupUi on every
     * reload, so the SDK check only matters before the first reload.
     */
    private boolean newApi = Build.VERSION.SDK_INT > 13;
    /**
     * When true, rows use the short layout fingerview_s; loadSettings sets it from g_shortItems.
     */
    private boolean compactLayout = false;

    BaseFingerActivity fingerManager;

    BroadcastReceiver updateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_managefinger,
                container, false);
        titleView = (TextView) v.findViewById(android.R.id.title);
        summaryView = (TextView) v.findViewById(android.R.id.summary);

        listView = (SortableListView) v.findViewById(R.id.list);
        adapter = new FingerAdapter(getActivity());

        listView.setDragListener(new DragCallback());
        listView.setSortable(true);

        listView.setAdapter(adapter);
        // A plain item click hands the row view to the activity's submenu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                fingerManager.openSubMenu(arg1);
            }
        });

        // Shortcuts act on the currently selected row and only on key-down. Each recognised key
        // returns true even when no row is selected, so the list does not handle it further.
        listView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
                if ((arg2 != null) && (arg2.getAction() == KeyEvent.ACTION_DOWN)) {
                    FingerItemView selView = null;
                    View item = listView.getSelectedView();
                    FunctionInfo f = null;
                    if (item instanceof FingerItemView) {
                        selView = (FingerItemView) item;
                        if (selView != null)
                            f = selView.getFinger();
                    }
                    // D and L run the row's primary action, which for a procedure is the procedure
                    // action.
                    if (arg1 == KeyEvent.KEYCODE_D
                            || arg1 == KeyEvent.KEYCODE_L) {
                        if (selView != null) {
                            if (f.isProcedure())
                                selView.performProcAction();
                            else
                                selView.performMainAction();
                        }
                        return true;
                    } else if (arg1 == KeyEvent.KEYCODE_E) {
                        // E either removes the row through the activity or asks it to add the
                        // finger, depending on hasFlag80000.
                        if (f != null) {
                            if (f.hasFlag80000())
                                fingerManager.deleteFingerView(selView);
                            else
                                fingerManager.tryAddFinger(f, true);
                        }
                        return true;
                    } else if (arg1 == KeyEvent.KEYCODE_P) {
                        if (f != null)
                            fingerManager.showPreview(f);
                        return true;
                    } else if (arg1 == KeyEvent.KEYCODE_R) {
                        // R runs the secondary action, which procedures do not get.
                        if (selView != null && f != null && !f.isProcedure())
                            selView.performSubAction();
                        return true;
                    } else if (arg1 == KeyEvent.KEYCODE_SPACE) {
                        if (selView != null)
                            selView.toggle();
                        return true;
                    } else if (arg1 == KeyEvent.KEYCODE_DEL
                            || arg1 == KeyEvent.KEYCODE_FORWARD_DEL) {
                        // Negating the id in place is enough: rebuildAdapter and scrollToFinger
                        // skip negative ids, so the entry drops out once the activity reacts to
                        // notifyChanged.
                        if (f != null) {
                            // a negative id marks the finger as removed
                            f.id = -f.id;
                            fingerManager.notifyChanged();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        if (fingerManager.getDatabase() == null || adapter == null) {
            onDestroy();
        }

        // Registers this fragment with the icon and label cache and with the activity's tab list;
        // onDestroyView removes both, so these calls must stay paired with it.
        resources.addListener(this);
        fingerManager.putTabList(filter, this);

        // Fills the list and restores the saved scroll position before the update receiver is
        // registered.
        reloadFingers(true);
        fingerManager.registerReceiver(updateReceiver);

        return v;
    }

    /**
     * Scroll to given Finger id.
     * 
     * @param id
     *            Finger id
     * @param top
     *            distance from the top of the list
     */
    protected void scrollToFinger(long id, int top) {
        // Looks the id up in the filtered list, then maps it to an adapter position. A negative
        // id, such as the -1 that onPause saves when the first row is not a FingerItemView, leaves
        // the scroll untouched.
        if (id < 0 || adapter == null || listView == null)
            return;
        if (fingers == null || fingers.size() <= 0)
            return;
        final int size = fingers.size();
        for (int i = 0; i < size; ++i) {
            final FunctionInfo f = fingers.get(i);
            // Only the first match is used. A finger found in fingers but missing from the adapter
            // (position -1) ends the search without scrolling.
            if (f != null && f.id >= 0 && f.id == id) {
                final int pos = adapter.getPosition(f);
                if (pos >= 0) {
                    listView.setSelectionFromTop(pos, top);
                }
                return;
            }
        }
    }

    /**
     * @param f
     *            Finger to look at
     * @return true if finger matches filter
     */
    protected boolean isVisibleFinger(FunctionInfo f) {
        return matchesFilter(f, filter);
    }

    /**
     * Reads the display settings from the activity.
     */
    protected void loadSettings() {
        // Read on every reload, so changes to these activity settings take effect at the next
        // reloadFingers.
        newApi = fingerManager.g_popupUi;
        compactLayout = fingerManager.g_shortItems;
    }

    /**
     * @return non-zero if any checked item was handled
     */
    protected int validateChecked() {
        // Passes the checked rows and whether this is the procedure tab; onMenuAction treats a
        // zero result as nothing checked and shows a toast.
        final ArrayList<FunctionInfo> fingers = adapter.getCheckedItems();
        return fingerManager.confirmDelete(fingers,
                "Proc".equals(filter));
    }

    /**
     * Overriding function for specialized init in subclasses.
     */
    protected void onInitData() {
        // override
    }

    /**
     * Rebuilds the rows from fingers, skipping null entries and those with negative ids, then lets
     * the activity refresh the tab buttons for this tag. The method is synchronized on the
     * fragment, so two rebuilds cannot interleave their clear and add steps.
     */
    protected synchronized void rebuildAdapter() {
        // checkedMap is left as it is, so a finger that is still listed keeps its check state
        // across rebuilds.
        adapter.clear();

        if (titleView != null) {
            titleView.setText(R.string.s_managefinger_text);
        }
        if (summaryView != null) {
            summaryView.setText(R.string.s_managefinger_summary);
        }

        final int size = fingers.size();
        for (int i = 0; i < size; ++i) {
            final FunctionInfo f = fingers.get(i);
            if (f == null || f.id < 0 || !isVisibleFinger(f))
                continue;
            adapter.add(f);
        }

        if (fingerManager != null)
            fingerManager.updateTabButtons(filter);
    }

    @Override
    public ArrayList<FunctionInfo> getItems() {
        // Returns the checked subset of the shown rows, or null before onCreateView has created
        // the adapter.
        if (adapter != null)
            return adapter.getCheckedItems();
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles a menu item sent to this tab.
     */
    public void onMenuAction(int item) {
        // Ids 3 and 4 check and uncheck all rows. Id 1 asks to delete the checked rows. Ids 11, 5,
        // 6 and 7 apply settings 1, 0, 2 and 3 to them, then uncheck all. For 1, 11, 5, 6 and 7, a
        // zero result falls through to the nothing-checked toast. Any other id, including the -1
        // default from the broadcast, is ignored.
        switch (item) {
        case 3:
            setActive(true);
            return;
        case 4:
            setActive(false);
            return;
        case 1:
            if (validateChecked() != 0)
                return;
            break;
        case 11:
            if (fingerManager.applyCheckedSetting(1, adapter.getCheckedItems()) != 0) {
                setActive(false);
                return;
            }
            break;
        case 5:
            if (fingerManager.applyCheckedSetting(0, adapter.getCheckedItems()) != 0) {
                setActive(false);
                return;
            }
            break;
        case 6:
            if (fingerManager.applyCheckedSetting(2, adapter.getCheckedItems()) != 0) {
                setActive(false);
                return;
            }
            break;
        case 7:
            if (fingerManager.applyCheckedSetting(3, adapter.getCheckedItems()) != 0) {
                setActive(false);
                return;
            }
            break;
        default:
            return;
        }
        AndroidUtils.showToast(handler, getActivity(), R.string.toast_nocheck);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument is optional; without it filter stays null, matchesFilter accepts
        // everything, and onPause does not save the scroll position.
        if (getArguments() != null)
            filter = getArguments().getString("filter");

        fingers = new ArrayList<FunctionInfo>();

        // The host activity must be a BaseFingerActivity, or this cast throws ClassCastException.
        fingerManager = (BaseFingerActivity) getActivity();
        resources = fingerManager.getAppInfoCache();

        // Created here but registered in onCreateView and handed back to the activity in
        // onDestroyView.
        updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context arg0, Intent arg1) {
                if (arg1 == null)
                    return;
                final String action = arg1.getAction();
                if (action == null)
                    return;

                // UPDATED reloads without scrolling, so the current position is kept. MENU carries
                // a tab tag and an item id, and only the tab whose filter equals that tag acts on
                // it.
                if (action.equals("editsequence.UPDATED")) {
                    reloadFingers(false);
                } else if (action.equals("editsequence.MENU")) {
                    final String tab = arg1
                            .getStringExtra("tabtag");
                    if (tab == null)
                        return;
                    if (tab.equals(filter)) {
                        onMenuAction(arg1.getIntExtra(
                                "itemid", -1));
                    }
                }
            }
        };

        // Subclass hook, run last so that filter, fingers, fingerManager and resources are already
        // set.
        onInitData();
    }

    /**
     * Clears fingers and refills it from the activity's visible list through this tab's filter. If
     * the activity returns null, fingers stays empty and the adapter is not rebuilt, so the
     * previous rows remain on screen.
     */
    protected void reloadFingers(boolean needsScroll) {
        fingers.clear();
        loadSettings();

        final ArrayList<FunctionInfo> list = fingerManager.getVisibleFingers();
        if (list == null)
            return;
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            final FunctionInfo f = list.get(i);
            if (isVisibleFinger(f))
                fingers.add(f);
        }
        rebuildAdapter();
        // Restores the position that onPause saved for this tag; onCreateView and onResume ask for
        // it, broadcast updates do not.
        if (needsScroll) {
            final long id = fingerManager.getScrollFingerId(filter);
            final int y = fingerManager.getScrollY(filter);
            scrollToFinger(id, y);
        }
    }

    /**
     * Checks or unchecks all items.
     */
    @Override
    public void setActive(boolean active) {
        // An empty adapter is skipped; otherwise setAllChecked replaces the whole check map.
        if (adapter.getCount() > 0) {
            adapter.setAllChecked(active);
        }
    }

    @Override
    public void reset() {
        // Only redraws the rows, so icons and labels are read from the cache again while the item
        // list stays the same.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // Reloads before super.onResume, so the list is current whenever the tab resumes.
        reloadFingers(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the first visible row's finger id and its top offset inside the list padding. If
        // that row is not a FingerItemView, both stay -1, and scrollToFinger then ignores them.
        // For example, a row drawn at top 40 in a list with padding 16 saves y = 24.
        if (filter != null && listView != null) {
            // save scrolling position
            int y = -1;
            long id = -1;
            final View view = listView.getChildAt(0);
            if (view != null) {
                if (view instanceof FingerItemView) {
                    final FingerItemView item = (FingerItemView) view;
                    final FunctionInfo f = item.getFinger();
                    if (f != null)
                        id = f.id;
                    y = view == null ? 0 : (view.getTop() - listView
                            .getPaddingTop());
                }
            }
            fingerManager.saveScrollPos(filter, id, y);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Removes what onCreateView registered, so a later onCreateView on the same fragment can
        // register again.
        fingerManager.unregisterLocalReceiver(updateReceiver);

        resources.removeListener(this);
        fingerManager.removeTabCache(filter);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter for the finger list that keeps the check state of each item.
     */
    public class FingerAdapter
            extends ArrayAdapter<FunctionInfo>
            implements
            View.OnClickListener,
            FingerItemView.CheckStateListener {

        protected LayoutInflater inflater = null;

        /**
         * Check state keyed by the finger object rather than by position, so it follows a finger
         * when a drag moves its row; lookups rely on FunctionInfo's equals and hashCode.
         */
        HashMap<FunctionInfo, Boolean> checkedMap;

        public FingerAdapter(Context context) {
            super(context, 0);
            inflater = (LayoutInflater)
                    context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            checkedMap = new HashMap<FunctionInfo, Boolean>();
        }

        /**
         * Walks the rows in display order and returns those mapped to true; map entries for
         * fingers that are no longer shown are ignored.
         */
        public ArrayList<FunctionInfo> getCheckedItems() {
            final ArrayList<FunctionInfo> a = new ArrayList<FunctionInfo>();
            final int count = getCount();
            for (int i = 0; i < count; i++) {
                final FunctionInfo f = getItem(i);
                final Boolean b = checkedMap.get(f);
                if (b != null && b) {
                    a.add(f);
                }
            }
            return a;
        }

        @Override
        public void onCheckChanged(FingerItemView view, boolean checked) {
            // Records the new state and redraws, so the CheckBox that getView binds agrees with
            // the map.
            checkedMap.put(view.getFinger(), checked);
            notifyDataSetChanged();
        }

        public void setAllChecked(boolean checked) {
            // Clearing first drops the entries for fingers that are no longer listed.
            checkedMap.clear();
            final int count = getCount();
            for (int i = 0; i < count; i++) {
                final FunctionInfo f = getItem(i);
                checkedMap.put(f, checked);
            }
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FunctionInfo finger = (FunctionInfo) getItem(position);
            FingerItemView fingerView = null;

            // A recycled row is reused only if it is a FingerItemView built for the current
            // layout. Comparing isFlagged with compactLayout forces a fresh inflation after the
            // short-item setting changes.
            if (convertView != null) {
                if (!(convertView instanceof FingerItemView)) {
                    fingerView = null;
                } else
                    fingerView = (FingerItemView) convertView;
            }
            if (fingerView == null || fingerView.isFlagged() != compactLayout) {
                final int itemId = compactLayout
                        ? R.layout.fingerview_s : R.layout.fingerview;
                fingerView = (FingerItemView) inflater
                        .inflate(itemId, parent, false);
            }

            if (fingerView == null)
                return null;
            if (finger == null)
                return null;

            fingerView.setDisplayRotation(fingerManager.getRotation());
            fingerView.setFinger(finger,
                    fingerManager.getColorFilter(),
                    compactLayout);
            // Highlights the row that holds the finger currently being dragged.
            fingerView.setDragging(finger.equals(draggedFinger));

            // Icon and label come from the shared cache, keyed by class and package; the package
            // name is shown when no label is cached.
            final String key = AppInfoCache.makeKey(finger.className, finger.packageName);

            final Drawable icon = resources.getIcon(key);
            final CharSequence label = resources.getLabel(key);
            fingerView.setIconLabel(icon, label != null ? label : finger.packageName);
            fingerView.setCheckStateListener(this);
            fingerView.setManageFinger(fingerManager);
            fingerView.setLongClickable(true);
            fingerView.setEnabled(true);
            fingerView.setClickable(true);

            // With newApi, a tap anywhere on the row opens the activity's submenu through onClick
            // and the sub-buttons are not clickable. Otherwise the sub-buttons take the taps and
            // the row has no click listener.
            if (newApi) {
                fingerView.setSubButtonsClickable(false);
                fingerView.setOnClickListener(this);
            } else {
                fingerView.setSubButtonsClickable(true);
                fingerView.setOnClickListener(null);
            }

            // The checkbox is set on every bind because a recycled row may still show another
            // finger's state; fingers with no map entry show unchecked.
            final Boolean b = checkedMap.get(finger);
            final CheckBox c = (CheckBox) fingerView
                    .findViewById(R.id.chk_finger);
            if (b != null)
                c.setChecked(b);
            else
                c.setChecked(false);

            return fingerView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            fingerManager.openSubMenu(v);
        }
    }

    /**
     * Drag handler for the sortable list; each callback first cancels the pending highlight
     * timeout before changing draggedFinger.
     */
    class DragCallback extends SortableListView.DefaultDragListener {

        /**
         * Posted by onDragStart to clear the highlight after 3000 ms if no other drag callback
         * arrives first.
         */
        private final Runnable clearDragRunnable = new Runnable() {
            @Override
            public void run() {
                onDragCancel();
            }
        };

        public DragCallback() {
            super();
        }

        /**
         * On drop, clears the highlight, has the activity run sortFingers on the order values
         * already swapped during moves, and redraws before deferring to the default check.
         */
        @Override
        public boolean canDrop(int startPos, int destPos) {
            handler.removeCallbacks(clearDragRunnable);
            draggedFinger = null;
            fingerManager.sortFingers();
            adapter.notifyDataSetChanged();
            return super.canDrop(startPos, destPos);
        }

        @Override
        public boolean onDragCancel() {
            handler.removeCallbacks(clearDragRunnable);
            draggedFinger = null;
            fingerManager.sortFingers();
            adapter.notifyDataSetChanged();
            return super.onDragCancel();
        }

        @Override
        public int onDragMove(int startPos, int destPos) {
            handler.removeCallbacks(clearDragRunnable);
            // Out-of-range or no-op moves keep the current position. Otherwise the two fingers
            // swap order values and the dragged one is reinserted at destPos. For example,
            // dragging row 2 (order 5) onto row 4 (order 9) gives the dragged finger order 9 and
            // the old row-4 finger order 5; the former rows 3 and 4 shift up one.
            if (startPos < 0 || destPos < 0 || startPos == destPos
                    || destPos >= adapter.getCount())
                return startPos;

            final FunctionInfo f1 = adapter.getItem(startPos);
            if (f1 != null && destPos < adapter.getCount()) {
                final FunctionInfo f2 = adapter.getItem(destPos);

                if (f2 != null) {
                    final int order = f2.order;
                    f2.order = f1.order;
                    f1.order = order;

                    adapter.remove(f1);
                    adapter.insert(f1, destPos);
                }
                draggedFinger = f1;
            }
            adapter.notifyDataSetChanged();
            return destPos;
        }

        @Override
        public int onDragStart(int startPos) {
            handler.removeCallbacks(clearDragRunnable);
            // Clamps startPos into 0..count-1; for example, 7 with 5 rows becomes 4.
            if (startPos >= adapter.getCount())
                startPos = adapter.getCount() - 1;
            if (startPos < 0)
                startPos = 0;
            final FunctionInfo f1 = adapter.getItem(startPos);
            // Marks the picked-up row for highlighting before the list redraws.
            draggedFinger = f1;
            adapter.notifyDataSetChanged();
            // the drag highlight is cleared if no move follows
            handler.postDelayed(clearDragRunnable, 3000);
            return startPos;
        }

    }
}

/*
 * Shows a pick menu anchored to a view, built from a menu XML resource, a caller-supplied list of
 * MenuEntry items, or both. When legacyMode is set or the platform is below API 11, the entries
 * are gathered (the XML is parsed by hand through inflateMenu and parseMenuXml), marked through
 * the CheckedProvider, and shown as a ListView inside an AlertDialog fed by MenuAdapter. Otherwise
 * a PopupMenu is filled directly. Either way a click ends in MenuSelectListener.onMenuItemSelected
 * with the anchor, item id, title and a checked flag. The static dialog and itemClicked fields are
 * shared by every caller, so the dialog path keeps at most one menu open at a time.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuHelper
{
	/**
	 * When true, showMenuWithListener takes the dialog-based list path on any API level.
	 */
	static boolean legacyMode = false;
	/**
	 * Reset to false just before each legacy dialog is shown and set on the first row click, so
	 * later taps that arrive before the dismissal completes are ignored.
	 */
	static boolean itemClicked = false;
	/**
	 * The legacy dialog currently on screen. New requests are refused while it is showing, and it
	 * is cleared to null when a row is clicked.
	 */
	static Dialog dialog = null;
	/**
	 * Receives the anchor view, the item id, the title and a checked state; the shown call sites
	 * ignore the return value.
	 */
	public interface MenuSelectListener {
		public boolean onMenuItemSelected(View targetView, int menuId, CharSequence title, boolean isChecked);
	}

	/**
	 * Shows only the items of the menu resource menuId, with no extra entries, no dismiss listener
	 * and gravity 0.
	 */
	public static void showMenu(final View anchor, int menuId, final CheckedProvider checkedProvider, final MenuSelectListener selectListener)
	{
		showMenuWithListener(anchor, menuId, null, true, checkedProvider, selectListener, null, 0);
	}

	/**
	 * processMenuId sets the order: true puts the XML items first and the list after, while false
	 * puts the list first and appends the XML items, which are then read by parseMenuXml on both
	 * paths.
	 */
	public static void showMenuFor(final View anchor, int menuId, List<MenuEntry> items, boolean processMenuId, final CheckedProvider provider, final MenuSelectListener selectListener)
	{
		showMenuWithListener(anchor, menuId, items, processMenuId, provider, selectListener, null, 0);
	}

	/**
	 * Asked once per item just before the menu is shown; its answer replaces the checked flag that
	 * came from the entry or the XML.
	 */
	public static interface CheckedProvider
	{
		public boolean isChecked(int menuId, CharSequence title);
	}

	/**
	 * Plain holder for one menu row; Comparable orders entries by title so that toItemsFromList
	 * can sort them.
	 */
	protected static class MenuEntry implements Comparable
	{
		CharSequence title;
		int iconResId;
		int id;
		boolean checked;
		boolean checkable;

		MenuEntry() {
			this.title = null;
			this.iconResId = 0;
			this.id = 0;
			this.checked = false;
			this.checkable = false;
		}

		MenuEntry(CharSequence title, int id) {
			this.title = title;
			this.id = id;
			this.iconResId = 0;
			this.checked = false;
			this.checkable = false;
		}

		MenuEntry(CharSequence title, int id, int iconResId, boolean checkable, boolean checked) {
			this.title = title;
			this.id = id;
			this.iconResId = iconResId;
			this.checkable = checkable;
			this.checked = checked;
		}

		/**
		 * A null argument compares as equal, two null titles are equal, and a null title on the
		 * other side puts this entry after it. Otherwise it uses case-sensitive String order, so
		 * "Zeta" sorts before "apple".
		 */
		public int compareByTitle(MenuEntry another) {
			if( another == null ) {
				return 0;
			}

			if( title == null && another.title == null ) {
				return 0;
			}

			if( another.title == null ) {
				return 1;
			}
			return title.toString().compareTo( another.title.toString() );
		}

		@Override
		public int compareTo(Object another) {
			return compareByTitle((MenuEntry)another);
		}
	}

	/**
	 * Reads the current <item> tag's attributes by local name, whatever their namespace. id and
	 * icon prefer a resource reference and fall back to the integer literal; title resolves a
	 * string resource or else takes the raw text. A tag without an id gets id 0; null is returned
	 * when the title is missing or the id is negative.
	 */
	private static MenuEntry parseMenuItem(Resources res, AttributeSet attrs)
	{
		if( attrs == null ) {
			return null;
		}
		int id = 0;
		String name = null;
		int iconResId = 0;
		boolean checkable = false;
		int count = attrs.getAttributeCount();
		for( int n = 0; n < count; n ++ ) {
			String attr = attrs.getAttributeName(n);
			String value = attrs.getAttributeValue(n);
			// Every conversion is done for every attribute, with 0 or false as the default when
			// the value doesn't convert, and only the one matching the name is used.
			int intValue = attrs.getAttributeIntValue(n, 0);
			int attrResId = attrs.getAttributeResourceValue(n, 0);
			boolean boolValue = attrs.getAttributeBooleanValue(n, false);
			if( attr == null ) {
				continue;
			}
			if( attr.equals( "id" )) {
				if( attrResId > 0 ) {
					id = (int)attrResId;
				} else {
					id = (int)intValue;
				}
			} else if( attr.equals( "icon" )) {
				iconResId = attrResId > 0 ? (int)attrResId: (int)intValue;
			} else if( attr.equals( "title" )) {
				if( attrResId > 0 ) {
					name = res.getString( attrResId );
				} else {
					name = value;
				}
			} else if( attr.equals( "checkable" )) {
				checkable = boolValue;
			}
		}
		if( id >= 0 && name != null ) {
			return new MenuEntry(name, id, iconResId, checkable, false);
		}
		return null;
	}

	/**
	 * A collection that is not a List is copied in its iteration order; a null or empty input
	 * returns null rather than an empty list.
	 */
	static ArrayList<MenuEntry> toItemsFromCollection(Collection<String> collection, int groupId, boolean sort)
	{
		if( collection != null && collection.size() > 0 ) {
			if( collection instanceof List ) {
				return toItemsFromList( (List<String>)collection, groupId, sort );
			}
			ArrayList<String> list = new ArrayList<>();
			list.addAll(collection);
			return toItemsFromList(list, groupId, sort);
		}
		return null;
	}

	/**
	 * Ids are groupId plus the string's index in the source list, assigned before sorting, so a
	 * skipped null leaves a gap: ["a", null, "c"] with groupId 100 gives ids 100 and 102, and
	 * these stay tied to their strings after sorting.
	 */
	static ArrayList<MenuEntry> toItemsFromList(List<String> list, int groupId, boolean sort)
	{
		if( list != null && list.size() > 0 ) {
			ArrayList<MenuEntry> result = new ArrayList<>();
			for(int n = 0, limit = list.size(); n < limit; n ++ ) {
				String s = list.get(n);
				if( s != null ) {
					result.add( new MenuEntry( s, n + groupId, 0, false, false ));
				}
			}
			if( sort ) {
				Collections.sort(result);
			}
			return result;
		}
		return null;
	}

	static ArrayList<MenuEntry> toItemsFromArray(String[] array, int groupId, boolean sort)
	{
		if( array != null && array.length > 0 ) {
			return toItemsFromList( Arrays.asList(array), groupId, sort );
		}
		return null;
	}

	/**
	 * Appends the parsed items to list, creating it when null. XmlPullParserException and
	 * IOException are swallowed, keeping whatever was added before the failure; the
	 * RuntimeExceptions thrown by parseMenuXml propagate. An empty result comes back as null.
	 */
	private static List<MenuEntry> inflateMenu(Context context, int menuId, List<MenuEntry> list)
	{
		XmlResourceParser xmlParser = null;

		if( list == null ) {
			list = new ArrayList<>();
		}

		try {
			// getLayout is used here only to get an XmlResourceParser over the compiled menu
			// resource; the finally block closes it on every path.
			xmlParser = context.getResources().getLayout( menuId );
			parseMenuXml( context, (XmlPullParser)xmlParser, Xml.asAttributeSet(xmlParser), list );
		}
		catch( XmlPullParserException e ) {
		}
		catch( IOException e ) {
		}
		finally {
			if( xmlParser != null ) {
				xmlParser.close();
			}
		}
		if( list == null || list.size() == 0 ) {
			return null;
		}
		return list;
	}

	/**
	 * Works in two phases: it advances to the first start tag, which must be <menu>, then walks
	 * events until that menu's end tag. An item is built at <item>'s start tag and added at its
	 * end tag. Any other tag (a <group>, or a nested <menu> used as a submenu) switches into
	 * skipping until an end tag with the same name, so items inside it are dropped.
	 */
	private static void parseMenuXml( Context context, XmlPullParser parser, AttributeSet attrs, List<MenuEntry> menuList )
		throws IOException, XmlPullParserException
	{
		MenuEntry menuItem = null;
		int eventType;
		String tagName;
		boolean lookingForEndOfUnknownTag = false;
		String unknownTagName = null;

		if( menuList == null ) {
			return;
		}

		Resources res = context.getResources();

		// Skip to the <menu> start tag
		eventType = parser.getEventType();
		// A document with no start tag ends this loop at END_DOCUMENT, and the loop below then
		// throws "Unexpected end of document".
		do {
			if( eventType == XmlPullParser.START_TAG ) {
				tagName = parser.getName();
				if( !tagName.equals( "menu" )) {
					throw new RuntimeException( "Expecting menu, got " + tagName );
				}
				eventType = parser.next();
				break;
			}
			eventType = parser.next();
		} while( eventType != XmlPullParser.END_DOCUMENT );

		boolean reachedEndOfMenu = false;
		while( !reachedEndOfMenu ) {

			if( eventType == XmlPullParser.END_DOCUMENT ) {
				throw new RuntimeException( "Unexpected end of document" );
			}

			switch( eventType ) {
				case XmlPullParser.START_TAG:
					// While skipping, every start tag is ignored, including one with the same
					// name, so nested same-named tags end the skip at the inner closing tag.
					if( lookingForEndOfUnknownTag ) {
						break;
					}
					tagName = parser.getName();
					if( !tagName.equals( "item" )) {
						// Skip everything inside an unknown tag until it is closed
						lookingForEndOfUnknownTag = true;
						unknownTagName = tagName;
						break;
					}
					// attrs is the AttributeSet view over this same parser, so at this point it
					// holds the attributes of the <item> just opened.
					menuItem = parseMenuItem( res, attrs );
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if( lookingForEndOfUnknownTag && tagName.equals( unknownTagName )) {
						lookingForEndOfUnknownTag = false;
						unknownTagName = null;
					} else if( tagName.equals( "item" )) {
						// menuItem is null when parseMenuItem rejected the tag, so the end tag
						// then adds nothing.
						if( menuItem != null ) {
							menuList.add( menuItem );
							menuItem = null;
						}
					} else if( tagName.equals( "menu" )) {
						reachedEndOfMenu = true; // Done with this menu, stop inflating MenuItems
					}
					break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Adapter for the legacy dialog. Each row is a StrMenuItemView bound with this adapter as its
	 * toggle listener, so a toggle inside a row reports through onToggle without passing through
	 * the list's click handler.
	 */
	private static class MenuAdapter extends ArrayAdapter<MenuEntry> implements StrMenuItemView.OnItemToggleListener
	{
		protected LayoutInflater inflater = null;
		protected MenuSelectListener listener = null;
		protected View anchorView = null;

		public MenuAdapter(Context context) {
			super( context, 0 );
			inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		/**
		 * Must be called before the rows are shown; while listener is null, onToggle does nothing.
		 */
		void setCallbackTarget(View view, MenuSelectListener callback)
		{
			anchorView = view;
			listener = callback;
		}

		@Override
		public void onToggle(StrMenuItemView view, boolean newStatus) {
			if( listener != null ) {
				// Reports the view's own isChecked() rather than the newStatus argument.
				listener.onMenuItemSelected( anchorView, view.getMenuId(), view.getTitle(), view.isChecked() );
			}
		}

		void addAllItems(List<MenuEntry> list)
		{
			if( list == null || list.size() == 0 ) return;
			for( MenuEntry entry : list ) {
				if( entry == null ) continue;
				add( entry );
			}
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@SuppressWarnings("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a StrMenuItemView; otherwise a fresh row is
			// inflated. A null entry returns null instead of a row.
			MenuEntry entry = getItem(position);
			StrMenuItemView itemView =
				(convertView == null || !( convertView instanceof StrMenuItemView )) ?
					(StrMenuItemView)inflater.inflate( R.layout.strmenuitem, parent, false ):
				(StrMenuItemView)convertView;
			if( itemView == null ) {
				return null;
			}
			if( entry == null ) {
				return null;
			}

			itemView.setTitle( entry.title );
			itemView.setMenuId( entry.id );
			itemView.setIcon( entry.iconResId );
			itemView.bind( entry.checkable, entry.checked, this );
			itemView.refresh();

			return (View)itemView;
		}
	}

	/**
	 * Main entry point. It returns without showing anything if the anchor or listener is null, or
	 * if there is neither a menuId nor a non-empty list.
	 */
	@SuppressWarnings("deprecation")
	public static void showMenuWithListener(final View anchor, int menuId, List<MenuEntry> list, boolean processMenuId, final CheckedProvider provider, final MenuSelectListener selectListener, final DialogInterface.OnDismissListener dismissListener, int gravity)
	{
		PopupMenu popupMenu = null;

		if( anchor == null || ( menuId == 0 && ( list == null || list.size() <= 0 )) || selectListener == null ) {
			return;
		}

		// In dialog mode, a request made while the previous dialog is still showing is dropped.
		if( legacyMode || ( Build.VERSION.SDK_INT < 11 )) {
			if( dialog != null && dialog.isShowing() ) {
				return;
			}
		}

		final Context context = anchor.getContext();
		List<MenuEntry> entries = null;
		if( legacyMode || ( Build.VERSION.SDK_INT < 11 )) {
			if( dialog != null && dialog.isShowing() ) {
				return;
			}
			// The dialog path always reads the XML with parseMenuXml, so only id, icon, title and
			// checkable attributes take effect; with processMenuId true those items come before
			// the list entries.
			if( menuId != 0 && processMenuId ) {
				entries = inflateMenu( context, menuId, null );
			}
			if( list != null && list.size() > 0 ) {
				if( entries == null ) {
					entries = new ArrayList<>();
				}
				for (MenuEntry entry : list) {
					if (entry == null) continue;
					entries.add(entry);
				}
			}
			if( menuId != 0 && !processMenuId ) {
				entries = inflateMenu( context, menuId, entries );
			}
			if( entries == null ) {
				return;
			}
			// The list entries were added by reference, so this overwrites checked on the caller's
			// own MenuEntry objects.
			if( provider != null ) {
				for(MenuEntry item: entries) {
					if( item == null ) continue;
					item.checked = provider.isChecked( item.id, item.title );
				}
			}

			MenuAdapter adapter = new MenuAdapter( context );
			adapter.clear();
			adapter.addAllItems( entries );
			adapter.setCallbackTarget( anchor, selectListener );

			final ListView listView = new ListView(context);
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
			listView.setAdapter( adapter );
			dialog = new AlertDialog.Builder(context)
				.setView( listView )
				.setCancelable(true)
				.create();
			listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if( itemClicked ) {
						return;
					}
					itemClicked = true;
					// The dialog is dismissed and cleared before the callback, so the listener can
					// open another menu from inside onMenuItemSelected without hitting the
					// showing-dialog guard.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					if ( view instanceof StrMenuItemView ) {
						StrMenuItemView siView = (StrMenuItemView)view;
						selectListener.onMenuItemSelected( anchor, siView.getMenuId(), siView.getTitle(), siView.isChecked() );
					}
				}
			});

			dialog.setCanceledOnTouchOutside( true );
			dialog.setOnCancelListener(
				new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
					}
				}
			);
			// Cancelling also dismisses the dialog, so this listener runs for back presses and
			// outside touches as well as for item clicks.
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			// Reset right before show so that the new dialog accepts its first click even if an
			// earlier dialog left the flag set.
			itemClicked = false;
			dialog.show();
			return;
		}

		// Below API 19, gravity is ignored.
		if( Build.VERSION.SDK_INT < 19 ) {
			popupMenu = new PopupMenu( context, anchor );
		} else {
			// which requires minimum API level >= 19
			popupMenu = new PopupMenu( context, anchor, gravity );
		}
		// With processMenuId true, the platform MenuInflater builds these items with full XML
		// support, ahead of the list entries.
		if( menuId != 0 && processMenuId ) {
			popupMenu.getMenuInflater().inflate( menuId, popupMenu.getMenu() );
		}
		if( list != null && list.size() > 0 ) {
			ArrayList<MenuEntry> actualList = new ArrayList<>();
			for (MenuEntry entry : list) {
				if (entry == null) continue;
				actualList.add(entry);
			}
			entries = actualList;
		}
		// With processMenuId false, the XML is parsed by hand and appended after the list entries,
		// and the items are then added like list entries.
		if( menuId != 0 && !processMenuId ) {
			entries = inflateMenu( context, menuId, entries );
		}
		if( entries != null && entries.size() > 0 ) {
			for( MenuEntry entry: entries ) {
				if( entry == null ) continue;
				MenuItem menuItem;
				// Every item gets order 0 in group NONE, so the menu keeps the insertion order.
				menuItem = popupMenu.getMenu().add( Menu.NONE, entry.id, 0, entry.title );
				if( entry.iconResId > 0 ) {
					menuItem.setIcon( entry.iconResId );
					menuItem.setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_ALWAYS );
				}
				if( entry.checkable ) {
					menuItem.setCheckable( entry.checkable );
					menuItem.setChecked( entry.checked );
				}
			}
		}
		// Covers every item in the menu, inflated ones included; for an item that is not checkable
		// the value shows no check.
		if( provider != null ) {
			Menu popupItems = popupMenu.getMenu();
			for( int n = 0; n < popupItems.size(); n ++ ) {
				MenuItem item = popupItems.getItem( n );
				item.setChecked( provider.isChecked( item.getItemId(), item.getTitle() ));
			}
		}
		popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The popup does not flip a checkable item itself, so the listener is handed the
				// state this click should produce; for non-checkable items it gets the unchanged
				// flag.
				if( item.isCheckable() ) {
					selectListener.onMenuItemSelected( anchor, item.getItemId(), item.getTitle(), !item.isChecked() );
				} else {
					selectListener.onMenuItemSelected( anchor, item.getItemId(), item.getTitle(), item.isChecked() );
				}
				return true;
			}
		});
		if( dismissListener != null ) {
			popupMenu.setOnDismissListener( new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu)
				{
					// A PopupMenu has no DialogInterface to pass, so the listener receives null.
					dismissListener.onDismiss( null );
				}
			});
		}
		popupMenu.show();
	}

	/**
	 * Shows only the given entries; menuId 0 means no XML is read.
	 */
	static public void showItemsMenu(final View anchor, List<MenuEntry> list, final CheckedProvider provider, final MenuSelectListener selectListener)
	{
		showMenuWithListener(anchor, 0, list, true, provider, selectListener, null, 0);
	}
}

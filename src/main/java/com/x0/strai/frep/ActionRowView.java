/*
 * Gives a function row two outcome targets, one for success and one for failure, each shown as a
 * clickable layout with an icon and a label. bind builds a popup menu for each outcome listing
 * return, next item, abort and the other routes, plus an optional set-variable entry. Clicking a
 * layout shows its menu, and the choice comes back through onMenuItemSelected. A target choice
 * sets the inherited successCount or failCount, while the set-variable entry opens a dialog whose
 * result is kept as script text. refresh loads both scripts from the control's "onsuccess:" and
 * "onfail:" params, save writes them back, and refreshLabels redraws both rows.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class ActionRowView extends FunctionUnitView
{
	public ActionRowView( Context ctx ) { this( ctx , null ) ; }
	public ActionRowView( Context ctx , AttributeSet attrs )
	{
		super( ctx, attrs );
	}

	/**
	 * Views found in onFinishInflate; any of them may be null if the layout lacks it, so every use
	 * checks first.
	 */
	private LinearLayout successLayout = null , failLayout = null;
	private ImageView successIcon = null , failIcon = null;
	private TextView successText2 = null , failText2 = null;
	
	/**
	 * Menus and labels are built in bind for the current route list; a label is replaced by the
	 * menu title when the user picks a target.
	 */
	private ArrayList<MenuHelper.MenuEntry> successMenu = null , failMenu = null;
	private CharSequence successLabel = null , failLabel = null;
	/**
	 * Source text of each outcome's variable instruction, or null when none is set; a non-null
	 * value adds the variable mark to that row's label.
	 */
	private String onSuccessScript = null , onFailScript = null;
	
	// menu ids 2..4 are the fixed targets, route entries carry index + 17
	static int toResultCode( int routeCode )
	{
		// Example: id 3 gives next item (0), and id 19, for the route at index 2, gives 19 - 16 =
		// 3, the one-based route number that describeTarget matches. Id 1 is handled in
		// onMenuItemSelected and never reaches here.
		switch( routeCode )
		{
		case 4 : return -1;
		case 3 : return 0;
		case 2 : return -3;
		}
		return routeCode - 16;
	}

	/**
	 * The three fixed codes give localized text, and a route number gives "number.title",
	 * bracketed when the route is anchored. A number with no matching route gives just the number
	 * and a dot, such as "3.", and a null route list gives an empty string.
	 */
	static CharSequence describeTarget( int code , ArrayList<Route> routes , Context context )
	{
		switch( code )
		{
		case -1: return context.getText( R.string.s_toabort);
		case 0: return context.getText( R.string.s_tonextitem );
		case -3: return context.getText( R.string.s_toreturn );
		};

		if( routes == null ) return "";
		for( Route rt : routes )
		{
			if( rt == null || code != ( rt.index + 1 ) ) continue;
			if( !rt.isAnchored() ) return "" + code + "." + rt.title;
			return "[" + code + "." + rt.title + "]";
		}

		return "" + code + ".";
	}

	/**
	 * Returns null when there are no routes; otherwise the menu holds return (id 2), next (3) and
	 * abort (4). Set-variable (id 1) comes first only when variables are allowed, the route has a
	 * primary action and a fail row exists, and currentRoute must then be non-null.
	 */
	private ArrayList<MenuHelper.MenuEntry> buildPopupMenu( ArrayList<Route> routes , Route currentRoute , boolean success )
	{
		if( routes == null || routes.size() <= 0 ) return null;
		final int count = routes.size();
		ArrayList<MenuHelper.MenuEntry> menu = new ArrayList<MenuHelper.MenuEntry>();
	
		// add setvar
		if( allowVariables && currentRoute.getPrimaryAction() != null && failLayout != null )
		{
			CharSequence actionName = getResources().getText( R.string.s_menu_setvar );
			MenuHelper.MenuEntry varAction = new MenuHelper.MenuEntry( actionName , 1 , R.drawable.ic_edit_varset , false , false );
			menu.add( varAction );
		}
		
		// add return
		CharSequence actionName = getResources().getText( R.string.s_toreturn );
		MenuHelper.MenuEntry actionMenu = new MenuHelper.MenuEntry( actionName , 2 , success ? SequenceEvent.getOkIcon( -3 ) :
			SequenceEvent.getNgIcon( -3 ) , false , false );
		menu.add( actionMenu );

		
		// add next
		actionName = getResources().getText( R.string.s_tonextitem );
		actionMenu = new MenuHelper.MenuEntry( actionName , 3 , success ? SequenceEvent.getOkIcon( 0 ) :
			SequenceEvent.getNgIcon( 0 ) , false , false );
		menu.add( actionMenu );
		
		// add abort
		actionName = getResources().getText( R.string.s_toabort );
		actionMenu = new MenuHelper.MenuEntry( actionName , 4 , success ? SequenceEvent.getOkIcon( -1 ) :
			SequenceEvent.getNgIcon( -1 ) , false , false );
		menu.add( actionMenu );

		// Anchored routes go in at insertionIndex, which starts after the fixed entries and
		// advances with each insert, so they keep route order ahead of unanchored routes, which
		// are appended. Example: unanchored A then anchored B give return, next, abort, [B], A.
		int insertionIndex = menu.size();

		for( int index = 0 ; index < count ; index++ )
		{
			Route rt = routes.get( index );
			// Null routes, completed routes and the route being edited are never offered as
			// targets.
			if( rt == null || rt.isComplete() || rt == currentRoute ) continue;
			int ngIcon = success ? SequenceEvent.getOkIcon( 16 ) : SequenceEvent.getNgIcon( 16 );
			if( rt.isAnchored() )
			{
				actionName = "[" + ( rt.index + 1 ) + "." + rt.title + "]";
				// The id is index + 17, so toResultCode turns it into index + 1.
				actionMenu = new MenuHelper.MenuEntry( actionName , rt.index + 16 + 1 , ngIcon , false , false );
				menu.add( insertionIndex , actionMenu );
				insertionIndex++;
				continue;
			}
			
			actionName = "" + ( rt.index + 1 ) + "." + rt.title;
			actionMenu = new MenuHelper.MenuEntry( actionName , rt.index + 16 + 1 , ngIcon , false , false );
			menu.add( actionMenu );
		}
		
		if( menu.size() <= 0 ) return null;
		return menu;
	}

	/**
	 * Default instruction for the clicked row; null for any other view.
	 */
	Instruction getVarContentFor( View view )
	{
		if( view == successLayout ) return getDefaultVarContentForSuccess();
		if( view == failLayout ) return getDefaultVarContentForFail();
		return null;
	}

	/**
	 * Fixed codes replace whatever label is passed, so their text follows the current locale. A
	 * route code keeps the stored label, or an empty string for null. Any non-null script appends
	 * the variable mark after a space.
	 */
	protected CharSequence buildTargetLabel( int routeCode , CharSequence label , CharSequence maybeVarMark )
	{
		switch( routeCode )
		{
		case -1 : label = getResources().getText( R.string.s_toabort ); break;
		case 0 : label = getResources().getText( R.string.s_tonextitem ); break;
		case -3 : label = getResources().getText( R.string.s_toreturn ); break;
		}
		if( label == null ) label = "";
		if( maybeVarMark != null )
		{
			return label + " " + getResources().getString( R.string.s_append_variablemark );
		}
		return label;
	}

	@Override
	public void refresh()
	{
		super.refresh();
		if( control != null )
		{
			// Scripts are reloaded before labels are rebuilt so the variable marks match the saved
			// params; without a control the previous scripts stay.
			onSuccessScript = control.getParam( "onsuccess:" );
			onFailScript = control.getParam( "onfail:" );
		}

		refreshLabels();
	}

	Dialog dialog = null;
	boolean editable2 = true;
	EditVarContentView editor = null;
	/**
	 * Opens a full-height dialog for one outcome's variable instruction. Apply stores the editor's
	 * content for viewForResult, delete clears it by passing null, and cancel leaves it unchanged.
	 * Touching outside does not dismiss it.
	 */
	protected void showEditVarDialog( Instruction varContent , final View viewForResult , int editMode )
	{
		LayoutInflater sysService = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		editor = (EditVarContentView)sysService.inflate( R.layout.editvarcontent , null );
		editor.setMode( editMode );
		editor.setUsedVariables( getUsedVariables() );
		editor.setVarContent( varContent );

		final AlertDialog alertDialog = new AlertDialog.Builder( getContext() )
			.setView( editor )
			.setPositiveButton( R.string.apply , new DialogInterface.OnClickListener()
				{ public void onClick( DialogInterface dialogInterface , int btn )
					{ 
						// handle apply
						editor.resetState();
						applyVarContent( editor.getVarContent() , viewForResult );
						}} )
			.setNeutralButton( R.string.cancel , new DialogInterface.OnClickListener()
				{ public void onClick( DialogInterface dialogInterface , int btn )
					{ }} )
			.setNegativeButton( R.string.s_dialog_delete , new DialogInterface.OnClickListener()
				{ public void onClick( DialogInterface dialogInterface , int btn )
					{ applyVarContent( null , viewForResult ); }} )
			.create();
		// the keyboard's done/go action applies the edit
		editor.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView textView , int actionId , KeyEvent event )
			{
				// Only done and go are consumed; other actions return false so the editor handles
				// them normally.
				if( actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO ) return false;
				alertDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
				return true;
			}} );
		alertDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
			}} );
		
		alertDialog.setCanceledOnTouchOutside( false );
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		alertDialog.getWindow().setAttributes( params );
		// The soft keyboard stays hidden when the dialog first opens.
		alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		alertDialog.show();
		
		// AlertDialog buttons exist only after show, so the delete colour is set here.
		Button delButton = alertDialog.getButton( AlertDialog.BUTTON_NEGATIVE );
		if( delButton != null) delButton.setTextColor( getResources().getColor( R.color.text_delete ));
	}

	/**
	 * Cleared through setAllowVariables to drop the set-variable entry from menus built
	 * afterwards; menus already built keep it until the next bind.
	 */
	private boolean allowVariables = true;

	@Override
	public void bind( Route rt , Drawable icon , String title, ArrayList<Route> allRoutes , HashSet<String> templateNames , boolean best )
	{
		// The success label comes from the route's startCode and the fail label from endCode; each
		// menu is rebuilt only when its row exists, before super.bind runs.
		if( successLayout != null )
		{
			successMenu = buildPopupMenu( allRoutes , rt , true );
			successLabel = describeTarget( rt.startCode , allRoutes , getContext() );
		}
		if ( failLayout != null )
		{
			failMenu = buildPopupMenu( allRoutes , rt , false );
			failLabel = describeTarget( rt.endCode , allRoutes , getContext() );
		}
		super.bind( rt , icon , title , allRoutes, templateNames , best );
	}
	
	protected void setAllowVariables( boolean allow )
	{
		allowVariables = allow;
	}

	@Override
	public boolean onMenuItemSelected( View view , int menuItemId , CharSequence menuItemTitle , boolean isCheckable )
	{
		boolean consumed = false ;
		// For both rows, id 1 edits the variable instruction, starting from the stored script if
		// it parses and otherwise from the row default. Any other id stores the target code and
		// takes the menu title as the label. Other views go to the superclass.
		if( view == successLayout )
		{
			consumed = true ;
			if( menuItemId == 1 )
			{
				Instruction varContent = Instruction.parseInstruction( onSuccessScript );
				if( varContent == null )
				{
					varContent = getVarContentFor( view );
				}
				// switch to edit var 
				showEditVarDialog( varContent , view , getEditMode( view ) );
			}
			else
			{
				successCount = toResultCode( menuItemId );
				successLabel = menuItemTitle;
			}
		}
		else if( view == failLayout )
		{
			consumed = true ;
			if( menuItemId == 1 )
			{
				Instruction varContent = Instruction.parseInstruction( onFailScript );
				if( varContent == null )
				{
					varContent = getVarContentFor( view );
				}
				// switch to edit var
				showEditVarDialog( varContent , view , getEditMode( view ) );
			}
			else
			{
				failCount = toResultCode( menuItemId );
				failLabel = menuItemTitle;
			}
		}
		// Labels and icons are redrawn at once; after a dialog apply, applyVarContent redraws the
		// labels again.
		if( consumed )
		{
			refreshLabels();
			updateIcons();
		}
		else
		{
			consumed = super.onMenuItemSelected( view , menuItemId , menuItemTitle , isCheckable );
		}
		return consumed;
	}

	/**
	 * Stores the instruction's source text for the matching row, or clears it for null, then
	 * refreshes labels; for any other view it returns false and changes nothing.
	 */
	boolean applyVarContent( Instruction varContent , View viewForResult )
	{
		boolean done = true ;
		if( viewForResult == successLayout )
		{
			if( varContent == null ) onSuccessScript = null;
			else onSuccessScript = varContent.toSource();
		}
		else if( viewForResult == failLayout )
		{
			if( varContent == null ) onFailScript = null;
			else onFailScript = varContent.toSource();
		}
		else
		{
			done = false;
		}
		if( done ) refreshLabels();
		return done;
	}

	/**
	 * Each row's text comes from buildTargetLabel and its icon from the OK or NG icon for the same
	 * code, so icon and label change together.
	 */
	protected void refreshLabels()
	{
		if( successText2 != null )
		{
			successText2.setText( buildTargetLabel( successCount , successLabel , onSuccessScript ) );
		}
		if( successIcon != null )
		{
			successIcon.setImageResource( SequenceEvent.getOkIcon( successCount ) );
		}
		
		if( failText2 != null )
		{
			failText2.setText( buildTargetLabel( failCount , failLabel , onFailScript ) );
		}
		if( failIcon != null )
		{
			failIcon.setImageResource( SequenceEvent.getNgIcon( failCount ) );
		}
	}

	int getEditMode( View view )
	{
		// The same edit mode is returned for both rows, whatever view is given.
		return 14;
	}
	
	@Override
	public void save()
	{
		if( control != null )
		{
			// Both scripts are written, even when null, before the control is marked dirty and the
			// superclass saves.
			control.setParam( "onsuccess:" , onSuccessScript );
			control.setParam( "onfail:" , onFailScript );
			control.markDirty();
		}
		super.save();
	}
	
	Instruction getDefaultVarContentForFail()
	{
		// Used when a row has no parsable script: a numeric variable set to "1", with one name per
		// row.
		return new Instruction( "num" , "vfail" , "1" , null , null );
	}
	Instruction getDefaultVarContentForSuccess()
	{
		return new Instruction( "num" , "vsuccess" , "1" , null , null );
	}
	
	/**
	 * Null until bind runs, and also null when there are no routes or no success row.
	 */
	ArrayList<MenuHelper.MenuEntry> getPopupMenuForSuccess() { return successMenu; }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		successLayout = (LinearLayout)findViewById( R.id.ll_success );
		failLayout = (LinearLayout)findViewById( R.id.ll_fail );
		
		successText2 = (TextView)findViewById( R.id.tv_successto );
		failText2 = (TextView)findViewById( R.id.tv_failto );
		
		successIcon = (ImageView)findViewById( R.id.iview_successicon );
		failIcon = (ImageView)findViewById( R.id.iview_failicon );
		
		// Each row opens its own menu with this view as the listener, so picks come back to
		// onMenuItemSelected with the row as the view; a menu that bind has not built is passed as
		// null.
		if( successLayout != null )
			successLayout.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						MenuHelper.showItemsMenu( view , successMenu , null , ActionRowView.this );
					}} );
		
		if( failLayout != null )
			failLayout.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						MenuHelper.showItemsMenu( view , failMenu , null , ActionRowView.this );
					}} );
	}
}

/*
 * Narrows the entries shown by a FingerListFragment adapter using three independent criteria: an
 * entry type chosen from a menu on the filter button, an application scope cycled by the icon
 * button, and a substring typed into the label edit text. Each control rewrites filterType,
 * appMode or labelText, then refreshList rebuilds the adapter from the BaseEditActivity's entries
 * and refreshViews restyles the controls. setAdapter must come before setEditSequence, which does
 * nothing while the adapter is unset. bind loads a stored filter under a key prefix, savePrefs
 * writes one, and the reset button swaps between the current, cleared and stored filters.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FingerFilterView extends RelativeLayout
implements View.OnClickListener,MenuHelper.MenuSelectListener
{
	private Button filterButton;
	private Button resetButton;
	private ImageButton iconButton;
	private EditText labelEdit;
	
	private Drawable appIcon;
	private String sequenceLabel;
	
	private String labelText;
	private ColorFilter colorFilter = null;
	
	private int filterType = 0;
	//Types:
	// 0: default
	// 1: all
	// 2: records
	// 3: sequences
	// 4: procedures
	// 5: front
	// 6: sub
	// 7: back
	// 8: stock
	
	private int appMode = 0;
	//Modes:
	// 0: all applications
	// 1: bound application only
	// 2: non-applicational
	
	private int savedType = 0;
	/**
	 * Together with savedType and savedText, holds the filter the reset button stashed before
	 * clearing, so a later press can bring it back.
	 */
	private int savedApp = 0;
	private String savedText = null;
	
	private TextWatcher textWatcher = null;
	private BaseEditActivity editSequence = null;
	
	private FingerListFragment.FingerAdapter adapter = null;
	private SharedPreferences prefs = null;
	
	private String prefix = "fingerfilter";
	/**
	 * Stored filter read by loadPrefs; the reset button restores it when the current filter is the
	 * default one.
	 */
	private int savedFilterType = 0;
	private int savedFilterApp = 0;
	private String savedPkg;
	private String savedLabel;
	
	public FingerFilterView(Context context)
	{
		this(context,null);
	}
	
	public FingerFilterView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public FingerFilterView(Context context, AttributeSet attrs, int style)
	{
		super(context,attrs,style);
	}
	
	/**
	 * Returns the attribute's resource id, or its raw value when it is an inline color with no
	 * resource; any other case returns defRef.
	 */
	private int resolveAttrOr(int id, int defRef)
	{	
		TypedValue type = new TypedValue();
		if(getContext().getTheme().resolveAttribute(id,type,true))
		{
			if(type.resourceId == 0)
			{
				switch(type.type)
				{
				case TypedValue.TYPE_INT_COLOR_ARGB4:
				case TypedValue.TYPE_INT_COLOR_ARGB8:
				case TypedValue.TYPE_INT_COLOR_RGB4:
				case TypedValue.TYPE_INT_COLOR_RGB8:
					return type.data;
				default:
					return defRef;
				}
			}
			else
				return type.resourceId;
		}
		return defRef;
	}
	
	/**
	 * No-op when the filter is unchanged. The fields are written before refreshList because it
	 * reads them rather than taking arguments.
	 */
	private void setFilter(int type, int mode, String label)
	{
		if(sameFilter(type,mode,label,filterType,appMode,labelText))
			return;
		
		filterType = type;
		appMode = mode;
		labelText = label;
		refreshList();
		
		if(label == null)
			labelEdit.setText("");
		else
			labelEdit.setText(label);
		
		refreshViews();
	}
	
	/**
	 * A null label matches a null or empty one, so (0,0,null) equals (0,0,""), while (0,0,"a")
	 * differs from (0,0,null).
	 */
	private static boolean sameFilter(
		int typeA, int modeA, String labelA, int typeB, int modeB, String labelB)
	{
		if(typeA != typeB)
			return false;
		if(modeA != modeB)
			return false;
		if(labelA == null)
			return (labelB == null || labelB.length() <= 0);
		if(labelB == null)
			return (labelA == null || labelA.length() <= 0);
		return labelA.equals(labelB);
	}
	
	/**
	 * Same null-equals-empty rule as sameFilter, for plain strings.
	 */
	private static boolean sameString(String strA, String strB)
	{
		if(strA == null)
			return (strB == null || strB.length() <= 0);
		if(strB == null)
			return (strA == null || strA.length() <= 0);
		return strA.equals(strB);
	}
	
	private boolean isDefaultFilter(int type, int mode, String label)
	{
		return sameFilter(type,mode,label,0,0,null);
	}
	
	/**
	 * Rebuilds the adapter from scratch; silently returns until adapter, editSequence and its
	 * entries all exist. In the type switch, break keeps an entry and continue drops it; type 1
	 * and unknown types keep every entry.
	 */
	private void refreshList()
	{
		if(adapter == null)
			return;
		
		final BaseEditActivity es = editSequence;
		if(es == null)
			return;
		
		final ArrayList<FunctionInfo> fgs = es.getEntries();
		if(fgs == null)
			return;
		
		FunctionInfo fg;
		int mode, size = fgs.size();
		
		adapter.clear();
		for(int i = 0; i < size; i++)
		{
			fg = fgs.get(i);
			if(fg == null)
				continue;
			
			switch(filterType)
			{
			case 0:
				// Default view keeps non-procedure entries with at least one of the two low flag
				// bits set; type 8 keeps exactly those with both bits clear.
				if(!fg.isProcedure() && (fg.flags&3) != 0)
					break;
				continue;
			case 2:
				if(fg.hasFlag100000())
					continue;
				break;
			case 3:
				if(fg.hasFlag100000() && !fg.isProcedure())
					break;
				continue;
			case 4:
				if(fg.isProcedure())
					break;
				continue;
			case 5:
				if(!fg.isBackItem() && !fg.isSubItem() && !fg.isProcedure()
				   && (fg.flags&3) != 0)
					break;
				continue;
			case 6:
				if(fg.isSubItem())
					break;
				continue;
			case 7:
				if(fg.isBackItem())
					break;
				continue;
			case 8:
				if((fg.flags&3) != 0)
					continue;
				break;
			default:
				break;
			}
			
			// Mode 1 keeps entries whose packageName equals sequenceLabel, or, with no sequence
			// label, only entries without a package; mode 2 keeps only entries without a package;
			// mode 0 adds no restriction.
			mode = appMode;
			switch(mode)
			{
			case 1:
				if(sequenceLabel != null && sequenceLabel.length() > 0)
				{
					if(fg.packageName == null
					   || !fg.packageName.equals(sequenceLabel.toString()))
						continue;
				}
				else
					if(fg.packageName != null && fg.packageName.length() > 0)
						continue;
				break;
			case 2:
				if(fg.packageName != null
				   && fg.packageName.length() > 0)
					continue;
			default:
			}

			// Case-sensitive substring match; with a label set, entries with a null or empty name
			// are dropped.
			if(labelText != null && labelText.length() > 0)
			{
				if(fg.name != null && fg.name.length() != 0
				   && fg.name.contains(labelText))
					;
				else continue;
			}
			
			adapter.add(fg);
		}
		adapter.notifyDataSetChanged();
	}
	
	private boolean matchesSaved(int type, int mode, String label)
	{
		return sameFilter(type,mode,label,savedFilterType,savedFilterApp,savedLabel);
	}
	
	private void clearFilter()
	{
		setFilter(0,0,null);
	}
	
	private void restoreSaved()
	{
		setFilter(savedFilterType,savedFilterApp,savedLabel);
	}
	
	/**
	 * A stored bound-application mode survives only if its stored package matches the current
	 * sequenceLabel; e.g. app 1 with package "a" while bound to "b" falls back to mode 0 with no
	 * package.
	 */
	private void loadPrefs()
	{
		if(prefs == null)
			return;
		
		int dfa = prefs.getInt(prefix+"app",0);
		String dfp = prefs.getString(prefix+"pkg",null);
		
		if(dfa == 1 && !sameString(sequenceLabel,dfp))
		{
			dfp = null;
			dfa = 0;
		}
		
		savedFilterType = prefs.getInt(prefix+"type",0);
		savedFilterApp = dfa;
		savedPkg = dfp;
		savedLabel = prefs.getString(prefix+"label",null);
	}
	
	/**
	 * Mode 1 with an icon shows the bound icon, mode 0 the launcher icon, and anything else,
	 * including mode 1 without an icon, the generic app icon.
	 */
	public void refreshViews()
	{
		int textRef,bgRef;
		boolean hasIcon = (appIcon != null);
		
		if(appMode == 1 && hasIcon)
			iconButton.setImageDrawable(appIcon);
		else if(appMode == 0)
			iconButton.setImageResource(R.drawable.ic_launcher);
		else
			iconButton.setImageResource(android.R.drawable.sym_def_app_icon);
		
		switch(filterType)
		{
		case 0:
		case 1:
		case 8:
			bgRef = resolveAttrOr(R.attr.background_widget4,
								 R.drawable.sel_hollowblack_round);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_widget4,0xFFFFFFFF);
			break;
		case 2:
			bgRef = resolveAttrOr(R.attr.background_widget1,
								 R.drawable.sel_grey_round);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_widget1,0xFF222222);
			break;
		case 3:
			bgRef = resolveAttrOr(R.attr.background_widget2,
								 R.drawable.sel_grey_round);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_widget2,0xFF222222);
			break;
		case 4:
			bgRef = resolveAttrOr(R.attr.background_widget5,
								 R.drawable.sel_yellow_round);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_widget5,0xFF222222);
			break;
		case 5:
			bgRef = resolveAttrOr(R.attr.background_llmain,
								 R.drawable.sel_grey_round);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_main,0xFF222222);
			break;
		case 6:
			bgRef = resolveAttrOr(R.attr.background_llsub,
								 R.drawable.sel_grey_edge);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_sub,0xFF222222);
			break;
		case 7:
			bgRef = resolveAttrOr(R.attr.background_backrec,
								 R.drawable.sel_grey_edge);
			textRef = AndroidUtils.resolveThemeColor(getContext(),R.attr.textcolor_recplay,0xFF222222);
			break;
		default:
			bgRef = 0;
			textRef = 0xFFFFFFFF;
			break;
		}
		
		filterButton.setBackgroundResource(bgRef);
		filterButton.setTextColor(textRef);
		
		// mutate gives this button its own drawable state, so the tint does not spread to other
		// users of the same background.
		if(colorFilter != null)
			filterButton.getBackground().mutate().setColorFilter(colorFilter);
		else
			filterButton.getBackground().clearColorFilter();
		
		// Types 0 and unknown values leave the button text empty.
		switch(filterType)
		{
		case 1:
			textRef = R.string.s_filter_any;
			break;
		case 2:
			textRef = R.string.s_filter_records;
			break;
		case 3:
			textRef = R.string.s_filter_sequence;
			break;
		case 4:
			textRef = R.string.tab_procedure;
			break;
		case 5:
			textRef = R.string.tab_front;
			break;
		case 6:
			textRef = R.string.tab_sub;
			break;
		case 7:
			textRef = R.string.tab_back;
			break;
		case 8:
			textRef = R.string.tab_stock;
			break;
		default:
			textRef = 0;
			break;
		}
		
		if(textRef == 0)
			filterButton.setText("");
		else
			filterButton.setText(textRef);
	}
	
	/**
	 * sequenceLabel is compared against packageName when filtering, and must be set before
	 * loadPrefs, which checks the stored package against it. A null prefix keeps the current one.
	 */
	public void bind(Drawable icon, CharSequence label,
					 SharedPreferences prefs, String prefix)
	{
		appIcon = icon;
		sequenceLabel = (label == null? null : label.toString());
		this.prefs = prefs;
		
		if(prefix != null)
			this.prefix = prefix;
		loadPrefs();
	}
	
	public void setAdapter(FingerListFragment.FingerAdapter adapter, ColorFilter filter)
	{
		this.adapter = adapter;
		colorFilter = filter;
	}
	
	/**
	 * Unknown ids leave filterType unchanged but still refresh. Unlike setFilter, this refreshes
	 * even when the type did not change, and leaves appMode and labelText alone.
	 */
	@Override
	public boolean onMenuItemSelected(View view,int id,CharSequence title,boolean context)
	{
		if(view == filterButton)
		{
			int sel = -1;
			
			if(id == R.id.menu_default)
				sel = 0;
			else if(id == R.id.menu_all)
				sel = 1;
			else if(id == R.id.menu_records)
				sel = 2;
			else if(id == R.id.menu_sequences)
				sel = 3;
			else if(id == R.id.menu_proconly)
				sel = 4;
			else if(id == R.id.menu_front)
				sel = 5;
			else if(id == R.id.tab_sub)
				sel = 6;
			else if(id == R.id.menu_back)
				sel = 7;
			else if(id == R.id.menu_stock)
				sel = 8;

			if(sel >= 0)
				filterType = sel;
			
			refreshViews();
			refreshList();
			return true;
		}
		
		return false;
	}
	
	/**
	 * A default filter or missing prefs writes nothing, so any previously stored filter stays in
	 * place.
	 */
	protected void savePrefs()
	{
		if(isDefaultFilter(filterType,appMode,labelText))
			return;
		if(prefs == null)
			return;
		
		prefs.edit().clear();
		prefs.edit()
			.putInt(prefix+"type",filterType)
			.putInt(prefix+"app",appMode)
			.putString(prefix+"pkg",sequenceLabel)
			.putString(prefix+"label",labelText)
			.commit();
	}
	
	@Override
	public void onClick(View view)
	{
		if(view == filterButton)
			MenuHelper.showMenu(view,R.menu.fingerfilter,null,this);
		else if(view == iconButton)
		{
			// Cycles 0 to 1 to 2 to 0; without an icon, mode 1 is skipped, so 0 goes straight to
			// 2.
			boolean hasDefault = (appIcon != null);
			switch(appMode)
			{
			case 1:
				appMode = 2;
				break;
			case 0:
				if(hasDefault)
					appMode = 1;
				else appMode = 2;
				break;
			default:
				appMode = 0;
				break;
			}
			
			refreshViews();
			refreshList();
		}
		else if(view == resetButton)
		{
			// Example with stored type 2: choosing type 4 and pressing stashes 4 and clears;
			// pressing again restores stored 2; pressing again, since the stash 4 differs from the
			// stored filter, applies 4.
			boolean hasResets = !isDefaultFilter(savedType,savedApp,savedText);
			boolean hasSaves = !isDefaultFilter(savedFilterType,savedFilterApp,savedLabel);

			if(!isDefaultFilter(filterType,appMode,labelText))
			{
				if(!matchesSaved(filterType,appMode,labelText))
				{
					savedType = filterType;
					savedApp = appMode;
					savedText = labelText;
						
					clearFilter();
					return;
				}
				
				// Clears when there is no stash, or when the stash equals the stored filter, since
				// applying it would change nothing.
				if(!hasResets || sameFilter(savedType,savedApp,savedText,
											savedFilterType,savedFilterApp,savedLabel))
				{
					clearFilter();
					return;
				}
			}
			else
			{
				if(hasSaves)
				{
					restoreSaved();
					return;
				}
				else if(!hasResets)
					return;
			}

			setFilter(savedType,savedApp,savedText);
		}
	}
	
	/**
	 * Buttons start with default styling (mode 0, type 0) until bind and later calls set real
	 * state.
	 */
	@Override
	protected void onFinishInflate()
	{
		filterButton = (Button)findViewById(R.id.button_fid);
		resetButton = (Button)findViewById(R.id.button_reset);
		iconButton = (ImageButton)findViewById(R.id.ibutton_icon);
		labelEdit = (EditText)findViewById(R.id.editText_label);
		
		filterButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		iconButton.setOnClickListener(this);
		
		labelEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{	
				switch(actionId)
				{
				// Done or search only hides the keyboard and consumes the action; filtering itself
				// happens in the text watcher as the user types.
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_SEARCH:
					InputMethodManager imm;
					imm = (InputMethodManager)v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null)
						imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					return true;
				}
				
				return false;
			}
		});
		
		refreshViews();
		super.onFinishInflate();
	}
	
	/**
	 * Also returns early when the adapter is unset, leaving no text watcher attached. Any previous
	 * watcher is removed first so repeated calls do not stack listeners.
	 */
	public void setEditSequence(BaseEditActivity bed)
	{
		editSequence = bed;
		if(editSequence == null || adapter == null)
			return;
		
		adapter.clear();
		refreshList();
		
		if(textWatcher != null)
			labelEdit.removeTextChangedListener(textWatcher);
		
		textWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				//Do nothing
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				//Do nothing
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Ignores changes while the edit text lacks focus, so text set by setFilter does
				// not trigger a second rebuild; identical text is skipped too.
				if(!labelEdit.hasFocus())
					return;
				
				synchronized(textWatcher)
				{
					if(s == null)
						s = "";
					
					if(labelText != null && labelText.equals(s.toString()))
						return;
					labelText = s.toString();
					refreshList();
				}
			}
		};
		
		labelEdit.addTextChangedListener(textWatcher);
	}
}

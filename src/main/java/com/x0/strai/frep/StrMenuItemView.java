/*
 * A menu row that shows either an icon or a checkbox, along with title and shortcut text. The
 * setters only store values in fields. refresh, called from onFinishInflate, copies them into the
 * child views, so callers must call refresh after any change. The checked state lives only in the
 * checkbox, and setChecked reports it to the toggle listener only while the row is checkable.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StrMenuItemView extends LinearLayout
implements View.OnClickListener,Checkable,CompoundButton.OnCheckedChangeListener {
	
	private ImageView iconView;	// Icon
	private TextView titleView;	// Title
	private TextView shortcutView;	// Shortcut
	private CheckBox checkBox;		// Checkbox

	private Drawable icon=null;		//Icon drawable
	private CharSequence title=null;	//Title string
	private CharSequence shortcut=null;	//Shortcut string

	private int menuId=-1;	//MenuId
	private boolean checkable=false;		//Shows the checkbox instead of the icon
	
    public static interface OnItemToggleListener {
        void onToggle(StrMenuItemView item,boolean checked);
    }
    
	private OnItemToggleListener listener=null;	//Toggle Listener

	/** Constructor **/
	public StrMenuItemView(Context c) { this(c,null); }
	public StrMenuItemView(Context c,AttributeSet attrs) { super(c, attrs);	}
	
	public void refresh() {
		// checkbox and icon
		if(this.checkBox!=null&&checkable) this.checkBox.setVisibility(VISIBLE);
		else this.checkBox.setVisibility(GONE);

		// A checkable row shows the checkbox in place of the icon.
		if(icon!=null&&!checkable) {
			iconView.setVisibility(VISIBLE);
			iconView.setImageDrawable(icon);
		}
		else iconView.setVisibility(GONE);

		// title
		if(this.titleView!=null) {
			if(this.title!=null) titleView.setText(title);
			
			// A missing title leaves the view INVISIBLE so it keeps its space, while a missing
			// shortcut below uses GONE and collapses.
			if(this.title!=null) this.titleView.setVisibility(VISIBLE);
			else this.titleView.setVisibility(INVISIBLE);
		}

		// shortcut
		if(this.shortcutView!=null) {
			if(this.shortcut!=null) this.shortcutView.setText(shortcut);
			
			if(this.shortcut!=null) this.shortcutView.setVisibility(VISIBLE);
			else this.shortcutView.setVisibility(GONE);
		}
	}
	
	/** Bind Menu Item **/
	void bind(boolean checkable,boolean checked,OnItemToggleListener listener) {
	    // Clearing checkable first makes setChecked skip the listener, so setting the initial
	    // state fires no onToggle. The new flag and listener apply only after that.
	    this.checkable=false;
	    
		this.setChecked(checked);
		
		this.checkable=checkable;
		this.listener=listener;
	}

	
	/** MenuId Getter & Setter **/
	int getMenuId() {
	    return menuId;
	}
	void setMenuId(int menuId) {
	    this.menuId = menuId;
	}


	/** Title Getter & Setter **/
	CharSequence getTitle() {
	    return title;
	}
	void setTitle(CharSequence title) {
	    this.title = title;
	}
	void setTitle(int resId) {
	    // Resource id 0 means no title, which refresh shows as an invisible title view.
	    this.setTitle(resId==0 ? null : getResources().getText(resId));
	}


	/** Shortcut Setter **/
	void setMenuShortcut(CharSequence n) {
	    this.shortcut=n;
	}


	/** Icon Setter **/
	void setIcon(Drawable icon) {
	    this.icon = icon;
	}
	void setIcon(int resId) {
	    this.setIcon(resId==0 ? null : getResources().getDrawable(resId));
	}


	/** Checked Getter & Setter **/
	@Override
	public boolean isChecked() {
	    return checkBox.isChecked();
	}
	@Override
	public void setChecked(boolean checked) {
	    if (checkBox != null) checkBox.setChecked(checked);
        // Fires on every call, even when the value has not changed.
        if (this.checkable && listener != null) listener.onToggle(this, checked);
	}
	@Override
	public void toggle() {
	    if (checkBox != null) checkBox.toggle();
	}


    @Override
    protected void onFinishInflate() {
    	iconView=(ImageView) this.findViewById(android.R.id.icon);
    	titleView=(TextView) this.findViewById(android.R.id.title);
    	shortcutView=(TextView) this.findViewById(R.id.shortcut);
    	checkBox=(CheckBox) this.findViewById(android.R.id.checkbox);
    	
    	// refresh reads the child views, so they must be looked up first.
    	refresh();
    	
    	super.onFinishInflate();
    }

	/** Click Listener **/
	@Override
	public void onClick(View v) {
		// Checkable rows flip the checkbox, and other rows pass the click to the row's own click
		// listener through performClick.
		if (checkable) toggle();
		else performClick();
	}
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Sends the checkbox's new state through setChecked so the toggle listener hears it.
		this.setChecked(isChecked);
	}
}

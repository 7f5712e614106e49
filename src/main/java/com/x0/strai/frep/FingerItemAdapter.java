package com.x0.strai.frep;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * List adapter of fingers for the picker dialogs: each finger is a FingerItemViewRow, and a null
 * item is drawn by the RowRenderer (the "new" entry).
 */
public class FingerItemAdapter extends ArrayAdapter<FunctionInfo> {

	public interface RowRenderer {
		View createEmptyView(LayoutInflater li, View view, ViewGroup vg);
	}

	protected LayoutInflater inflater = null;
	private ColorFilter colorFilter = null;
	private boolean shortStyle = false;
	private int displayRotation = 0;
	private RowRenderer rowRenderer = null;

	public FingerItemAdapter(Context context, ColorFilter colorFilter, boolean shortStyle) {
		super(context, 0);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.colorFilter = colorFilter;
		this.shortStyle = shortStyle;
	}

	public void setDisplayRotation(int rotation) {
		displayRotation = rotation;
	}

	public void setRowRenderer(RowRenderer renderer) {
		rowRenderer = renderer;
	}

	public void addItems(ArrayList<FunctionInfo> items) {
		if (items == null) return;
		for (int i = 0; i < items.size(); i++) {
			add(items.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FunctionInfo finger = getItem(position);
		if (finger == null) {
			return rowRenderer != null ? rowRenderer.createEmptyView(inflater, convertView, parent) : null;
		}
		FingerItemViewRow row;
		if (convertView == null || !(convertView instanceof FingerItemViewRow) ||
				((FingerItemViewRow)convertView).isFlagged() != shortStyle) {
			row = (FingerItemViewRow)inflater.inflate(shortStyle ? R.layout.fingerrow_s : R.layout.fingerrow, parent, false);
		} else {
			row = (FingerItemViewRow)convertView;
		}
		row.setDisplayRotation(displayRotation);
		row.setFinger(finger, colorFilter, shortStyle);
		AppInfoCache cache = AppInfoCache.getInstance(getContext());
		String key = AppInfoCache.makeKey(finger.className, finger.packageName);
		Drawable icon = cache.getIcon(key);
		CharSequence label = cache.getLabel(key);
		row.setIconLabel(icon, label != null ? label : finger.className);
		return row;
	}
}

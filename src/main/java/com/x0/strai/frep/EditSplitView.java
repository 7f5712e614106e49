/*
 * A LinearLayout that edits two optional durations, "wait" and "elapsed", each held in
 * milliseconds but shown as seconds in a text field, with a checkbox for each plus a touch-key
 * checkbox. onFinishInflate looks up the child views, so it must run before refresh, applyFields
 * or the listener setters. init attaches SharedPreferences, loads stored values and shows them.
 * applyFields reads the widgets back into the fields and saves them. Callers read results through
 * effectiveWaitMs, effectiveElapsedMs and getUseTouchKey.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class EditSplitView extends LinearLayout
{
	private TextView titleView = null;
	private CheckBox waitCheck = null, elapsedCheck = null, touchKeyCheck = null;
	private EditText waitEdit = null, elapsedEdit = null;
	private Button waitResetButton = null, elapsedResetButton = null;
	/**
	 * These defaults last until init loads stored values; a missing stored key keeps the current
	 * value, because loadPrefs passes it as the fallback.
	 */
	private int waitMs = 2000;
	private int elapsedMs = 5000;
	private boolean useWait = true, useElapsed = true;
	private boolean useTouchKey = true;
	private SharedPreferences prefs;
	/**
	 * Prefix for every preference key, e.g. "split" gives "split_waitms".
	 */
	private String prefsKey;

	public EditSplitView(Context context)
	{
		this(context, null);
	}

	public EditSplitView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		prefs = null;
		prefsKey = "split";
	}
	
	/**
	 * Turns seconds text into whole milliseconds, truncating: "1.5" gives 1500, "0.0015" gives 1.
	 * Empty, unparsable or negative text gives -1, so callers keep their old value. Very large
	 * values saturate at Integer.MAX_VALUE through the int cast.
	 */
	private static int parseMillis(EditText edit)
	{
		if (edit.getText().length() > 0) {
			double sec = -1;
			
			try {
				sec = (new BigDecimal(edit.getText().toString())).doubleValue();
			}
			catch (NumberFormatException e) {}
			
			if (sec >= 0) return (int)(sec * 1000);
		}
		return -1;
	}

	private void loadPrefs()
	{
		// Until init supplies prefs, nothing is read and the fields keep their values.
		if (prefs==null) return;
		String key = (prefsKey!=null)? prefsKey : "";
		useWait = prefs.getBoolean(key+"_usewait", useWait);
		useElapsed = prefs.getBoolean(key+"_useelapsed", useElapsed);
		useTouchKey = prefs.getBoolean(key+"_touchkey", useTouchKey);
		waitMs = prefs.getInt(key+"_waitms", waitMs);
		elapsedMs = prefs.getInt(key+"_elapsedms", elapsedMs);
	}

	private void savePrefs()
	{
		if (prefs==null) return;
		String key = (prefsKey!=null)? prefsKey : "";
		// All five values go in one edit; commit() writes synchronously.
		prefs.edit()
			.putBoolean(key+"_usewait",useWait)
			.putBoolean(key+"_useelapsed",useElapsed)
			.putBoolean(key+"_touchkey",useTouchKey)
			.putInt(key+"_waitms",waitMs)
			.putInt(key+"_elapsedms",elapsedMs)
			.commit();
	}
	
	/** Returns the effective "wait" time in milliseconds.
	 * @param defaultVal Returned value if the "wait" checkbox is off.
	 * @return Wait milliseconds. Reflects checkbox. */
	public int effectiveWaitMs(int defaultVal)
	{
		return useWait ? waitMs : defaultVal;
	}

	protected void resetWaitEdit()
	{
		// Discards unapplied text and shows the last applied value as seconds: 2000 gives "2.0",
		// 1500 gives "1.5".
		double sec = waitMs;
		sec /= 1000;
		BigDecimal seconds = new BigDecimal("" + sec);
		waitEdit.setText(seconds.toString());
	}

	public void init(SharedPreferences prefs, String keyPrefix)
	{
		// A null keyPrefix keeps the current prefix. With null prefs nothing is loaded and refresh
		// is skipped, so the widgets are not updated here.
		if (keyPrefix!=null) prefsKey = keyPrefix;
		if (prefs!=null) {
			this.prefs = prefs;
			loadPrefs();
			refresh();
		}
	}

	/** Returns the effective "elapsed" time in milliseconds.
	 * @param defaultVal Returned value if the "elapsed" checkbox is off.
	 * @return Elapsed milliseconds. Reflects checkbox. */
	public int effectiveElapsedMs(int defaultVal)
	{
		return useElapsed ? elapsedMs : defaultVal;
	}

	protected void resetElapsedEdit()
	{
		double sec = elapsedMs;
		sec /= 1000;
		BigDecimal seconds = new BigDecimal("" + sec);
		elapsedEdit.setText(seconds.toString());
	}

	public void refresh()
	{
		waitCheck.setChecked(useWait);
		elapsedCheck.setChecked(useElapsed);
		touchKeyCheck.setChecked(useTouchKey);
		// Same seconds format as resetWaitEdit and resetElapsedEdit.
		waitEdit.setText((new BigDecimal("" + (((double)waitMs)/1000.0))).toString());
		elapsedEdit.setText((new BigDecimal("" + (((double)elapsedMs)/1000))).toString());
		// setChecked fires the checkbox listener only on a change, so enabling is applied
		// explicitly for boxes whose state did not change.
		setWaitEnabled(useWait);
		setElapsedEnabled(useElapsed);
	}
	
	/**
	 * Checkbox states are taken as they are. A field that fails parseMillis leaves its previous
	 * millisecond value, and all values are saved even then.
	 */
	public void applyFields()
	{
		useWait = waitCheck.isChecked();
		useElapsed = elapsedCheck.isChecked();
		useTouchKey = touchKeyCheck.isChecked();
		int val = parseMillis(waitEdit);
		if (val >= 0) waitMs = val;
		val = parseMillis(elapsedEdit);
		if (val >= 0) elapsedMs = val;
		savePrefs();
	}
	
	public boolean getUseTouchKey() { return useTouchKey; }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		titleView = (TextView)findViewById(R.id.tv_title);
		waitEdit = (EditText)findViewById(R.id.editText_waitlower);
		waitResetButton = (Button)findViewById(R.id.button_resetwaitlower);
		// The reset buttons restore text from the last applied value, not from the preferences.
		waitResetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				resetWaitEdit();
			}
		} );

		elapsedEdit = (EditText)findViewById(R.id.editText_elapsedlower);
		elapsedResetButton = (Button)findViewById(R.id.button_resetelapsedlower);
		elapsedResetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				resetElapsedEdit();
			}
		} );
		
		waitCheck = (CheckBox)findViewById(R.id.checkbox_wait);
		elapsedCheck = (CheckBox)findViewById(R.id.checkbox_elapsed);
		touchKeyCheck = (CheckBox)findViewById(R.id.checkbox_touchkey);
		// Toggling a box only enables or disables its field and reset button; the use flags change
		// only in applyFields.
		waitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setWaitEnabled(isChecked);
			}
		} );
		elapsedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setElapsedEnabled(isChecked);
			}
		} );
	}
	
	protected void setElapsedEnabled(boolean yes)
	{
		elapsedEdit.setEnabled(yes);
		elapsedResetButton.setEnabled(yes);
	}
	
	/**
	 * Both duration fields share the one listener.
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
	{
		waitEdit.setOnEditorActionListener(listener);
		elapsedEdit.setOnEditorActionListener(listener);
	}
	
	/** Sets the "onFocusChange" listener for relevant ("wait" and "elapsed") EditText fields.
	 * @param listener The "OnFocusChangeListener".
	 * @see View#setOnFocusChangeListener */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener)
	{
		waitEdit.setOnFocusChangeListener(listener);
		elapsedEdit.setOnFocusChangeListener(listener);
	}
	
	public void setTitle(int resId)
	{
		// The title view may be absent from the layout, hence the null check.
		if (titleView!=null) titleView.setText(resId);
	}

	protected void setWaitEnabled(boolean yes)
	{
		waitEdit.setEnabled(yes);
		waitResetButton.setEnabled(yes);
	}
}

package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One caption row of OverlayOshinagaki (layout oshinagakiview): the line's index, title and body.
 * Non-zero display flags draw the row as focused (selected state), non-zero line flags as marked
 * (activated state).
 */
public class OshinagakiView extends LinearLayout {

	private TextView indexView;
	private TextView titleView;
	private TextView bodyView;

	public OshinagakiView(Context context) { this(context, null); }
	public OshinagakiView(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		indexView = (TextView) findViewById(android.R.id.text1);
		titleView = (TextView) findViewById(android.R.id.title);
		bodyView = (TextView) findViewById(android.R.id.summary);
	}

	/**
	 * A null lp keeps the row's own layout params.
	 */
	void setLayout(LinearLayout.LayoutParams lp, int textSizeSp, int alpha) {
		if (lp != null) setLayoutParams(lp);
		indexView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
		if (getBackground() != null) getBackground().mutate().setAlpha(alpha);
	}

	/**
	 * A negative index hides the index; a null body hides the body.
	 */
	void updateContent(int index, CharSequence title, CharSequence body, int displayFlags, int lineFlags) {
		indexView.setText(String.valueOf(index));
		indexView.setVisibility(index >= 0 ? VISIBLE : GONE);
		titleView.setText(title);
		bodyView.setText(body);
		bodyView.setVisibility(body != null ? VISIBLE : GONE);
		setSelected(displayFlags != 0);
		setActivated(lineFlags != 0);
	}
}

/*
 * Shows a floating caption panel as its own overlay window, holding an optional title above up to
 * ten inflated line views. Callers queue caption lines with addLine after updateViews has cleared
 * the list and sized the views, then bindLines copies a window of those lines, centred on a
 * focused index, into the views. attachToWindow must run first to build the window parameters.
 * Showing and hiding go through scheduleState, which posts to a Handler, so the add or remove on
 * the window manager happens on that handler's thread via applyState. olVisibility tracks whether
 * the view is currently added, and detach removes it and drops the window manager so queued
 * requests then do nothing.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class OverlayOshinagaki extends LinearLayout {
	// Fields
	private Context context;
	/**
	 * Null until attachToWindow and again after detach; applyVisibility skips all work while it is
	 * null.
	 */
	private WindowManager windowManager;
	/**
	 * Built by attachToWindow; getWindowPos reports (0, 0) while it is null, and setWindowPos
	 * needs it set.
	 */
	private WindowManager.LayoutParams windowParams;
	/**
	 * Created in onFinishInflate, not in the constructors, so views and lines exist only once this
	 * class has been inflated from a layout.
	 */
	private ArrayList<OshinagakiView> views;

	private ColorFilter colorFilter = null;
	// 0: added to the window manager, 1: removed from it
	private int olVisibility = View.VISIBLE;
	/**
	 * Recorded by attachToWindow and setBaseVisibility and only read back through
	 * getBaseVisibility.
	 */
	private int baseVisibility = View.VISIBLE;
	private int alpha = 0xff;
	private int textSizeSp = 14;

	private boolean alphaPending = false;
	private TextView titleView = null;
	LinearLayout.LayoutParams lineLayoutParams = null;
	private int backgroundRes = R.drawable.sel_grey_round;

	private ArrayList<CaptionLine> lines;

	/**
	 * Kept for callers to compare against; this class never computes it.
	 */
	int contentsHashCode = 0;

	// Constructor
	public OverlayOshinagaki(Context _context) {
		super(_context);

		context = _context;
	}

	public OverlayOshinagaki(Context _context,
			AttributeSet _attrs) {
		super(_context, _attrs);

		context = _context;
	}

	// Methods

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// addLine, bindLines and updateViews need these lists, which stay null until inflation
		// finishes.
		views = new ArrayList<OshinagakiView>();
		lines = new ArrayList<CaptionLine>();

		applyAlpha();
	}

	/**
	 * Only records the alpha, e.g. transparency 55 gives alpha 200; it reaches the background at
	 * the next applyState.
	 */
	public void setTransparency (int transparency) {
		alpha = 255 - transparency;
		alphaPending = true;
	}

	/**
	 * Mutating first gives this view its own drawable state, so changing the alpha does not touch
	 * other users of the same resource.
	 */
	private void applyAlpha() {

		alphaPending = false;
		if (null != getBackground())
			getBackground().mutate().setAlpha(alpha);
	}

	/**
	 * Line views get half the button size and a quarter of the button margins, and the
	 * transparency is halved, e.g. transparency 100 becomes setTransparency(50), alpha 205. Only
	 * views inflated after this call get these values.
	 */
	private void setLayoutParams(OverlayLayoutExtend ole) {

		int buttonMarginW = 0;
		int buttonMarginH = 0;

		textSizeSp = ole.getTextSizeSp();

		buttonMarginW = ole.getButtonMarginWidth();
		buttonMarginH = ole.getButtonMarginHeight();

		setTransparency(ole.getTransparency() / 2);

		lineLayoutParams = new LinearLayout.LayoutParams(
				ole.getButtonWidth() / 2, ole.getButtonHeight() / 2);
		lineLayoutParams.setMargins(
				buttonMarginW / 4, buttonMarginH / 4,
				buttonMarginW / 4, buttonMarginH / 4);

	}

	/**
	 * Only stored; the background and filter are applied at the next applyState.
	 */
	public void setBackgroundStyle (int res, ColorFilter cFilter) {
		backgroundRes = res;
		colorFilter = cFilter;
	}

	/**
	 * One queued caption; index is passed through to the line view, and flags are its own,
	 * separate from the normal or focus flags that bindLines picks.
	 */
	private class CaptionLine {
		public CharSequence title;
		public CharSequence body;
		public int index;
		public int flags;

		public CaptionLine(int _syoriIndex, int _flags,
				CharSequence _title, CharSequence _body) {
			index = _syoriIndex;
			flags = _flags;
			title = _title;
			body = _body;
		}
	}

	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			applyState(View.VISIBLE);
		}
	};

	/**
	 * 1 is the removed-from-window state used by applyVisibility and detach, not a View visibility
	 * constant.
	 */
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			applyState(1);
		}
	};

	/**
	 * Builds a wrap-content, top-left, non-focusable window at (0, 0), using the
	 * application-overlay type from Android O onward and the system-alert type before it;
	 * NOT_TOUCH_MODAL lets touches outside reach windows behind. The view is added at once only
	 * for View.VISIBLE; any other value is kept in olVisibility, so a later
	 * applyState(View.VISIBLE) adds it.
	 */
	public void attachToWindow (int desiredVisibility) {
		windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				(android.os.Build.VERSION.SDK_INT >=
				android.os.Build.VERSION_CODES.O) ?
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL),
				PixelFormat.TRANSLUCENT);
		windowParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowParams.horizontalMargin = 0;
		windowParams.verticalMargin = 0;
		windowParams.windowAnimations = 0;
		windowParams.x = 0;
		windowParams.y = 0;
		windowManager = (WindowManager)
				context.getSystemService(Context.WINDOW_SERVICE);

		baseVisibility = desiredVisibility;
		olVisibility = desiredVisibility;
		if (desiredVisibility == View.VISIBLE) {
			windowManager.addView(OverlayOshinagaki.this, windowParams);
		}
	}

	public void scheduleState(Handler handler, int desiredState) {
		scheduleState(handler, desiredState, 0);
	}

	/**
	 * Removing both runnables first means only the latest request runs, e.g. a delayed hide
	 * followed by a show leaves only the show. Every state other than View.VISIBLE becomes the
	 * hide runnable, and a null handler makes the call do nothing.
	 */
	public void scheduleState(Handler handler, int desiredState, long delay) {

		if (handler != null) {
			handler.removeCallbacks(showRunnable);
			handler.removeCallbacks(hideRunnable);

			Runnable r;
			if (desiredState == View.VISIBLE) {
				r = showRunnable;
			} else {
				r = hideRunnable;
			}

			if (delay > 0)
				handler.postDelayed(r, delay);
			else
				handler.post(r);
		}
	}

	/**
	 * Reapplies the background resource, colour filter and alpha on every call, because
	 * setBackgroundResource replaces the drawable and would drop an earlier filter and alpha.
	 */
	protected void applyState(int desiredState) {

		setBackgroundResource(backgroundRes);
		if (null != colorFilter)
			getBackground().mutate().setColorFilter(colorFilter);
		applyAlpha();

		if (olVisibility != desiredState)
			applyVisibility(desiredState);

		invalidate();
	}

	private void applyVisibility(int desiredVisibility) {

		// A state equal to the current one, or a window manager cleared by detach, leaves both the
		// window and olVisibility unchanged.
		if (olVisibility != desiredVisibility &&
				null != windowManager) {
			switch (desiredVisibility) {
			case View.VISIBLE:
				windowManager.addView(OverlayOshinagaki.this, windowParams);
				break;
			case 1:
				// Removal happens only when added, so a view attached hidden is never removed from
				// a window it was not in.
				if (olVisibility == View.VISIBLE)
					windowManager.removeView(OverlayOshinagaki.this);
				break;
			// Other values are only recorded in olVisibility below.
			default:
				break;
			}
			olVisibility = desiredVisibility;
		}
	}

	public void detach() {
		// olVisibility is set to the removed state and the window manager let go here, so a show or
		// hide still queued does nothing.
		if (olVisibility == View.VISIBLE) {
			// Fetched afresh from the context, so removal does not depend on the field.
			WindowManager windowManager = (WindowManager)
					context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(OverlayOshinagaki.this);
			olVisibility = 1;
		}
		this.windowManager = null;
	}

	public Point getWindowPos() {
		if (null == windowParams) {
			return new Point(0, 0);
		}
		return new Point(windowParams.x, windowParams.y);
	}

	/**
	 * Clamps the position into 0 to the display's width and height, e.g. left -20 becomes 0, and
	 * the given gravity replaces top-left. The window is updated only while it is added; otherwise
	 * the values wait in windowParams for the next addView.
	 */
	public void setWindowPos(int left, int top, int gravity) {

		windowParams.x = left;
		windowParams.y = top;
		windowParams.gravity = gravity;

		if (windowParams.x < 0 ) {
			windowParams.x = 0;
		} else {
			if (windowParams.x > windowManager.getDefaultDisplay().getWidth()) {
				windowParams.x = windowManager.getDefaultDisplay().getWidth();
			}
		}
		if (windowParams.y < 0) {
			windowParams.y = 0;
		} else {
			if (windowParams.y > windowManager.getDefaultDisplay().getHeight()) {
				windowParams.y = windowManager.getDefaultDisplay().getHeight();
			}
		}

		if (olVisibility == View.VISIBLE) {
			windowManager.updateViewLayout(
					OverlayOshinagaki.this, windowParams);
		}
	}

	void addLine(int syoriIndex, int flags,
			CharSequence title, CharSequence body) {

		lines.add(new CaptionLine(syoriIndex, flags, title, body));
	}

	/**
	 * True only between attachToWindow and detach, since detach clears the window manager.
	 */
	public boolean isInitialized() {
		if (null == context || null == windowManager || null == windowParams) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * With more lines than views, picks a run of views.size() lines around focusIndex. E.g. 20
	 * lines, 10 views, focus 15: start 10, end 19; focus 18 first gives 13 to 22, pulled back to
	 * 10 to 19; focus 2 gives 0 to 9. With no more lines than views, every line is bound from the
	 * first view on.
	 */
	void bindLines(int normalFlags, int focusIndex, int focusFlags) {

		int startIndex = 0;
		int endIndex = lines.size() - 1;
		int viewIndex = 0;

		if (endIndex >= views.size()) {
			startIndex = focusIndex - views.size() / 2;
			if(startIndex < 0)
				startIndex = 0;

			endIndex = startIndex + views.size() - 1;
			if(endIndex >= lines.size()) {
				endIndex = lines.size() - 1;
				startIndex = endIndex - views.size() + 1;
				if (startIndex < 0)
					startIndex = 0;
			}
		}

		for (int i = startIndex; i <= endIndex; i++) {
			CaptionLine cl = lines.get(i);
			OshinagakiView ov = views.get(viewIndex);

			// The focused line gets focusFlags and the rest normalFlags, alongside each line's own
			// flags.
			ov.updateContent(cl.index, cl.title, cl.body,
					i == focusIndex ? focusFlags : normalFlags,
					cl.flags);

			viewIndex++;
		}
	}

	public int getBaseVisibility() {
		return baseVisibility;
	}

	public void setBaseVisibility(int desiredVisibility) {
		baseVisibility = desiredVisibility;
	}

	int getContentsHashCode() {
		return contentsHashCode;
	}

	void setContentsHashCode(int hashCode) {
		contentsHashCode = hashCode;
	}

	public int getOLVisibility() {
		return olVisibility;
	}

	/**
	 * The title view is created once and inserted at child index 0, above the line views; later
	 * calls only change its text and colour.
	 */
	void setTitle(CharSequence text, int color) {

		if (null == titleView) {
			titleView = new TextView(context);
			titleView.setText(text);
			titleView.setTextColor(color);
			titleView.setPadding(4, 0, 4, 0);
			titleView.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			addView(titleView, 0, lp);
		}
		else {
			titleView.setText(text);
			titleView.setTextColor(color);
		}
	}

	/**
	 * Upper bound on the line views that updateViews creates.
	 */
	int maxViews = 10;

	/**
	 * Clears the queued lines on every call, even when viewCount is negative, which then returns
	 * before any view change. Surplus views are removed from the end; missing ones are inflated up
	 * to maxViews, so asking for 15 gives 10.
	 */
	void updateViews(OverlayLayoutExtend ole, int viewCount) {

		if(null != ole) {
			setLayoutParams(ole);
		}

		lines.clear();

		if (viewCount < 0)
			return;

		if (viewCount < views.size()) {
			for (int i = views.size() - 1; i >= viewCount; i--) {
				removeView(views.get(i));
				views.remove(i);
			}
		}
		else if (viewCount > views.size()) {
			if (viewCount > maxViews)
				viewCount = maxViews;

			for (int i = views.size(); i < viewCount; i++) {
				View oshinagakiView = ((LayoutInflater) getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE)).

						inflate(R.layout.oshinagakiview, null);
				if (null != oshinagakiView) {
					OshinagakiView ov = (OshinagakiView) oshinagakiView;
					// New views take the current line layout, text size and alpha; existing views
					// are not restyled here.
					ov.setLayout(lineLayoutParams, textSizeSp, alpha);

					views.add((OshinagakiView) oshinagakiView);
					addView(oshinagakiView);
				}
			}
		}
	}
}

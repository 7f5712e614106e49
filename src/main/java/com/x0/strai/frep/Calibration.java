package com.x0.strai.frep;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The touch calibration kept in the "frepcalib" preferences (CalibrationView fits and saves it).
 * It is the touchscreen's margins in device units (left, top, right, bottom): the device range less
 * the margins spans the screen, as TouchReplayRenderer reads it.
 */
public class Calibration {
	/** Set when a calibration has been saved. */
	static final String KEY_SAVED = "saved";
	static final String KEY_EXTRA = "extra";
	static final String KEY_DEVICE = "device";

	private final Point screenSize;
	// the screen points CalibrationView records for taps and for swipes, updated in place
	private final Point tapFrom, tapTo, swipeFrom, swipeTo;
	private SparseArray<Point> devicePoints = null;
	private Rect extra = null;
	private int deviceId = -1;
	// screen x, screen y, device x, device y of each touch point fitted
	private final ArrayList<int[]> samples = new ArrayList<int[]>();

	public Calibration(Point screenSize, Point tapFrom, Point tapTo, Point swipeFrom, Point swipeTo) {
		this.screenSize = screenSize;
		this.tapFrom = tapFrom;
		this.tapTo = tapTo;
		this.swipeFrom = swipeFrom;
		this.swipeTo = swipeTo;
	}

	/** Whether a calibration is saved in prefs. */
	public static boolean isCalibrated(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_SAVED, false);
	}

	/** The saved margins, or null when none are saved. */
	public static Rect getRect(SharedPreferences prefs) {
		return Rect.unflattenFromString(prefs.getString(KEY_EXTRA, null));
	}

	public void setDevicePoints(SparseArray<Point> devicePoints) {
		this.devicePoints = devicePoints;
	}

	public void setExtra(Rect extra) {
		this.extra = (extra == null ? null : new Rect(extra));
	}

	public void load(SharedPreferences prefs) {
		extra = getRect(prefs);
		deviceId = prefs.getInt(KEY_DEVICE, -1);
	}

	public boolean save(SharedPreferences prefs) {
		if (extra == null)
			return false;
		return prefs.edit().putBoolean(KEY_SAVED, true).putString(KEY_EXTRA, extra.flattenToString())
				.putInt(KEY_DEVICE, deviceId).commit();
	}

	/**
	 * Hands the helper the recorded input devices (the table its touches play on) and then these
	 * margins, by which it maps the touchscreen's units to the screen as build does.
	 */
	public void sendDevices(ServerLink link, SharedPreferences devices) {
		ArrayList<DeviceDb.DeviceEntry> entries = new ArrayList<DeviceDb.DeviceEntry>();
		DeviceDb.loadDevices(devices, entries);
		byte[] table = EffectBuffer.buildFromList(entries);
		if (table == null)
			return;
		link.writeTagged((byte)'d', table);
		Rect margins = (extra == null ? new Rect() : extra);
		EffectBuffer.State state = new EffectBuffer.State();
		state.setRange(margins.left, margins.top, margins.right, margins.bottom);
		link.write(state.serialize((byte)'c', (byte)0));
	}

	public boolean calibrateTap(EffectBuffer recorded) {
		return fit(recorded, tapFrom, tapTo);
	}

	public boolean calibrateLongTap(EffectBuffer recorded) {
		return fit(recorded, tapFrom, tapTo);
	}

	public boolean calibrateDoubleTap(EffectBuffer recorded) {
		return fit(recorded, tapFrom, tapTo);
	}

	public boolean calibrateSwipe(EffectBuffer recorded) {
		return fit(recorded, swipeFrom, swipeTo);
	}

	public boolean calibrateDrag(EffectBuffer recorded) {
		return fit(recorded, swipeFrom, swipeTo);
	}

	/**
	 * Pairs the first and last device point of the recorded gesture with the screen points where
	 * it started and ended, then fits each axis anew over all pairs so far (least squares). False
	 * when the gesture holds no point of a touchscreen of known size.
	 */
	private boolean fit(EffectBuffer recorded, Point from, Point to) {
		ArrayList<EffectBuffer.InputEvent2> events = new ArrayList<EffectBuffer.InputEvent2>();
		if (recorded == null || devicePoints == null || recorded.readEvents(events) <= 0)
			return false;
		int dev = -1;
		int[] first = null, last = null;
		for (EffectBuffer.InputEvent2 ev : events) {
			if (!ev.isXAxis() && !ev.isYAxis())
				continue;
			if (dev < 0 && devicePoints.get(ev.devId) != null)
				dev = ev.devId;
			if (ev.devId != dev)
				continue;
			if (last == null)
				last = new int[]{-1, -1};
			last[ev.isXAxis() ? 0 : 1] = ev.value;
			if (first == null && last[0] >= 0 && last[1] >= 0)
				first = last.clone();
		}
		if (first == null)
			return false;
		deviceId = dev;
		samples.add(new int[]{from.x, from.y, first[0], first[1]});
		samples.add(new int[]{to.x, to.y, last[0], last[1]});

		Point size = devicePoints.get(deviceId);
		Rect fitted = (extra == null ? new Rect() : new Rect(extra));
		double[] x = fitAxis(0), y = fitAxis(1);
		if (x != null) {
			fitted.left = (int)Math.round(x[0]);
			fitted.right = size.x - (int)Math.round(x[0] + x[1] * screenSize.x);
		}
		if (y != null) {
			fitted.top = (int)Math.round(y[0]);
			fitted.bottom = size.y - (int)Math.round(y[0] + y[1] * screenSize.y);
		}
		extra = fitted;
		return true;
	}

	/** Offset and scale of device = offset + scale * screen on one axis, or null when the screen points do not spread. */
	private double[] fitAxis(int axis) {
		int n = samples.size();
		double ss = 0, sd = 0, sss = 0, ssd = 0;
		for (int[] s : samples) {
			ss += s[axis];
			sd += s[axis + 2];
			sss += (double)s[axis] * s[axis];
			ssd += (double)s[axis] * s[axis + 2];
		}
		double det = n * sss - ss * ss;
		if (det == 0)
			return null;
		double scale = (n * ssd - ss * sd) / det;
		return new double[]{(sd - scale * ss) / n, scale};
	}

	public EffectBuffer createTap(int ms, int x, int y) {
		ArrayList<Point> path = new ArrayList<Point>();
		path.add(new Point(x, y));
		return build(ms, path, 1, 0);
	}

	/** Held at least the 1000 ms that CalibrationView asks of a long tap. */
	public EffectBuffer createLongTap(int ms, int x, int y) {
		ArrayList<Point> path = new ArrayList<Point>();
		path.add(new Point(x, y));
		return build(Math.max(ms, 1000), path, 1, 0);
	}

	public EffectBuffer createDoubleTap(int ms, int x, int y) {
		ArrayList<Point> path = new ArrayList<Point>();
		path.add(new Point(x, y));
		return build(ms, path, 2, ms);
	}

	public EffectBuffer createSwipe(int ms, int x1, int y1, int x2, int y2) {
		ArrayList<Point> path = new ArrayList<Point>();
		path.add(new Point(x1, y1));
		path.add(new Point(x2, y2));
		return createPath(ms, path);
	}

	/** One finger along the screen points, ms from the first point to the last. */
	public EffectBuffer createPath(int ms, ArrayList<Point> path) {
		return build(ms, path, 1, 0);
	}

	/**
	 * Multi-touch events on the calibrated touchscreen: per tap, finger down at the first point,
	 * moves through the others spread over ms (or held ms for a single point), lifted; taps are gap
	 * ms apart. Null without a touchscreen.
	 */
	private EffectBuffer build(int ms, ArrayList<Point> path, int taps, int gap) {
		int dev = deviceId;
		if (dev < 0 && devicePoints != null && devicePoints.size() > 0)
			dev = devicePoints.keyAt(0);
		Point size = (devicePoints == null ? null : devicePoints.get(dev));
		if (size == null || path == null || path.isEmpty())
			return null;
		Rect margins = (extra == null ? new Rect() : extra);
		int n = path.size();
		EffectBuffer out = EffectBuffer.allocate(taps * (3 * n + 4));
		if (out == null)
			return null;
		short id = (short)dev;
		int pos = 0;
		for (int t = 0; t < taps; t++) {
			out.writeEvent(pos++, id, t == 0 ? 0 : gap, (short)3, (short)47, 0);
			out.writeEvent(pos++, id, 0, (short)3, (short)57, t + 1);
			for (int i = 0; i < n; i++) {
				Point p = path.get(i);
				int delay = (i == 0 ? 0 : ms / (n - 1));
				out.writeEvent(pos++, id, delay, (short)3, (short)53,
						margins.left + p.x * (size.x - margins.left - margins.right) / screenSize.x);
				out.writeEvent(pos++, id, 0, (short)3, (short)54,
						margins.top + p.y * (size.y - margins.top - margins.bottom) / screenSize.y);
				out.writeEvent(pos++, id, 0, (short)0, (short)0, 0);
			}
			out.writeEvent(pos++, id, n == 1 ? ms : 0, (short)3, (short)57, -1);
			out.writeEvent(pos++, id, 0, (short)0, (short)0, 0);
		}
		return out;
	}
}

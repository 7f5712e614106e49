package com.x0.strai.frep;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * FingerService's base: the foreground service behind the overlay panel. It follows the foreground
 * app, lists the items bound to it on the panel (OverlayLayoutExtend) and in the oshinagaki window,
 * and plays an item chosen there or sent as "triggerfid" (TriggerActivity, TaskerReceiver) through
 * ServerLink to the helper. The abstract methods are FingerService's hooks.
 */
public abstract class Defaults extends ForegroundMonitorService {

	// each intent the service is started with and each trigger it gets
	protected abstract void onIntent(Intent intent);
	// the foreground app changed; bIsStarting is false when there is none any more
	protected abstract void onStatus(boolean bIsStarting, String eventName, String className);
	// false stops the service as soon as it is started
	protected abstract boolean isSupported();
	// whether the start (true) or a requested stop (false) may happen now, else it is retried
	protected abstract boolean allowStart(boolean bIsStarting);
	protected abstract int getRetryCount(boolean bIsStarting);
	// whether an item may be played now
	protected abstract boolean isRunnable();
	// what the notification opens
	protected abstract Intent createIntent(Context context);
	// the notification's text, null for the default one
	protected abstract CharSequence getNotificationText();
	// true until the panel is up
	protected abstract boolean isStartupPending();
	protected abstract void onStopRequested();

	protected volatile boolean startupInProgress = true;

	private static final int NOTIFICATION_ID = 1;
	private static final long RETRY_MS = 1000L;
	private static final long POLL_MS = 1000L;

	private Handler handler;
	private SharedPreferences prefs;
	private OverlayLayoutExtend panel = null;
	private OverlayOshinagaki oshinagaki = null;
	private Intent foreground = null;
	private boolean autoShow = true;
	private int retries = 0;
	private float touchX, touchY;
	// a stop request ends the item playing at its next step
	private volatile boolean stopping = false;
	// the database the item plays from, and the last picture of the screen its steps took
	private FingerDatabase playDb;
	private ScaledBitmap screen;
	// where the last touch step played ended, for a touch relative to it
	private final Point lastPoint = new Point();
	// one item plays at a time; a play asked for meanwhile waits for it
	private final Object playLock = new Object();

	private final Runnable startupRunnable = new Runnable() {
		public void run() {
			if (!allowStart(true)) {
				if (retries++ < getRetryCount(true))
					handler.postDelayed(this, RETRY_MS);
				else
					stopSelf();
				return;
			}
			showPanel();
			startupInProgress = false;
			prefs.edit().putLong("lastbootup", System.currentTimeMillis()).commit();
		}
	};

	private final Runnable stopRunnable = new Runnable() {
		public void run() {
			if (allowStart(false))
				stopSelf();
			else if (retries++ < getRetryCount(false))
				handler.postDelayed(this, RETRY_MS);
		}
	};

	private final BroadcastReceiver triggerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntent(intent);
			int tflag = intent.getIntExtra("triggertflag", 0);
			// 0x04 shows the item's name, 0x02 hides the panel after play (ShortcutActivity)
			if ((tflag & 0x04) != 0 && intent.getStringExtra("fingername") != null)
				Toast.makeText(context, intent.getStringExtra("fingername"), Toast.LENGTH_SHORT).show();
			long id = intent.getLongExtra("fingerid", -1);
			if (id >= 0)
				play(id, intent.getStringExtra("dbpathname"), (tflag & 0x02) != 0, intent.getStringExtra("fingervar"));
		}
	};

	// the foreground app as the detection mode finds it (mode 3's accessibility broadcasts come apart)
	private final Runnable pollRunnable = new Runnable() {
		public void run() {
			if (!isUsageStatsDenied(true))
				updateForegroundApp(System.currentTimeMillis());
			handler.postDelayed(this, POLL_MS);
		}
	};

	private final Runnable hideRunnable = new Runnable() {
		public void run() {
			if (panel == null)
				return;
			panel.hideOverlay();
			panel.scheduleRefresh(handler);
			if (oshinagaki != null)
				oshinagaki.scheduleState(handler, 1);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		prefs = getSharedPreferences("frepsettings", MODE_PRIVATE);
		autoShow = prefs.getBoolean("auto_showhide", true);
		setMode(AndroidUtils.getIntPref(prefs, "applistmode", 0));
		// started here, so onDestroy always finds the receivers it drops
		startMonitoring();
		handler.post(pollRunnable);
		LocalBroadcastManager.getInstance(this).registerReceiver(triggerReceiver, new IntentFilter("triggerfid"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService, so it goes foreground at once
		startForeground(NOTIFICATION_ID, buildNotification());
		onIntent(intent);
		if (!isSupported()) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (isStartupPending()) {
			handler.removeCallbacks(startupRunnable);
			retries = 0;
			handler.post(startupRunnable);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(startupRunnable);
		handler.removeCallbacks(stopRunnable);
		handler.removeCallbacks(pollRunnable);
		stopping = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(triggerReceiver);
		if (oshinagaki != null)
			oshinagaki.detach();
		if (panel != null)
			panel.removeFromWindow();
		prefs.edit().putLong("laststopped", System.currentTimeMillis()).commit();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (panel == null)
			return;
		// the panel keeps a position per rotation, and items can be bound to one
		panel.applyOrientation(newConfig, getRotation());
		loadItems();
		refreshPanel();
	}

	@Override
	protected void onIntentChanged(Intent i, String src, String evt) {
		foreground = i;
		onStatus(i != null, evt, i != null ? i.getComponent().getClassName() : null);
		if (panel == null)
			return;
		loadItems();
		refreshPanel();
	}

	@Override
	protected void onBroadcastReceived(Intent i, String src, String evt) {
		if ("RECVSWCH".equals(evt)) {
			// the notification's switch: the panel shows only for apps with items, or always
			autoShow = !autoShow;
			prefs.edit().putBoolean("auto_showhide", autoShow).commit();
			startForeground(NOTIFICATION_ID, buildNotification());
			refreshPanel();
		} else if ("RECVSTOP".equals(evt)) {
			onStopRequested();
			stopping = true;
			retries = 0;
			handler.post(stopRunnable);
		}
	}

	/**
	 * Every touch on the panel: dragging a container moves it, the chg button selects the next
	 * item (after the last the first) and the play button plays the selected one.
	 */
	protected boolean onOverlayTouch(OverlayLayoutExtend ole, View v, MotionEvent e) {
		if (v == ole.container1 || v == ole.container2) {
			if (e.getAction() == MotionEvent.ACTION_MOVE)
				ole.moveWindow((int) (e.getRawX() - touchX), (int) (e.getRawY() - touchY));
			else if (e.getAction() == MotionEvent.ACTION_UP) {
				ole.saveWindowPosition();
				refreshPanel();
			}
			touchX = e.getRawX();
			touchY = e.getRawY();
			return true;
		}
		if (v != ole.chgButton && v != ole.playButton)
			return false;
		if (e.getAction() != MotionEvent.ACTION_UP || ole.selectedKey == null)
			return true;
		if (v == ole.chgButton) {
			Integer next = ole.itemMap.higherKey(ole.selectedKey);
			ole.selectedKey = next != null ? next : ole.itemMap.firstKey();
			ole.selectedItem = ole.itemMap.get(ole.selectedKey);
			refreshPanel();
		} else
			play(ole.selectedItem.id, null, false, null);
		return true;
	}

	private Notification buildNotification() {
		CharSequence text = getNotificationText();
		if (text == null)
			text = getText(R.string.s_not_running);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, createIntent(this), PendingIntent.FLAG_IMMUTABLE);
		return new NotificationBuilder(this, getString(R.string.app_name), text.toString(), R.drawable.ic_play,
				contentIntent, null, false, autoShow, false).getNotification2();
	}

	private int getRotation() {
		return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	// dbPath is a database location as the "path_database" setting holds one, null for the setting
	private FingerDatabase getDatabase(String dbPath) {
		if (dbPath == null)
			dbPath = prefs.getString("path_database", StrSettings.defaultDatabasePath);
		String dir = FingerDatabase.resolveStoragePath(this, dbPath);
		return dir != null ? FingerDatabase.getInstance(this, dir) : null;
	}

	private void showPanel() {
		LayoutInflater inflater = LayoutInflater.from(this);
		panel = (OverlayLayoutExtend) inflater.inflate(R.layout.overlaypanel, null);
		panel.setTransparency(prefs.getInt("transparency", 0));
		panel.attach(prefs, "", this, null, 1, getRotation(), 0, 0);
		if (prefs.getBoolean("show_oshinagaki", true)) {
			oshinagaki = (OverlayOshinagaki) inflater.inflate(R.layout.oshinagaki, null);
			oshinagaki.attachToWindow(1);
		}
		loadItems();
		refreshPanel();
	}

	// the items bound to the foreground app, in the database's order
	private void loadItems() {
		panel.itemMap.clear();
		panel.selectedKey = null;
		panel.selectedItem = null;
		FingerDatabase db = getDatabase(null);
		if (db == null || !db.openWritable(500))
			return;
		String cls = foreground != null ? foreground.getComponent().getClassName() : "";
		String pkg = foreground != null ? foreground.getComponent().getPackageName() : "";
		Cursor cursor = db.queryAllFingers();
		for (int i = 0; cursor != null && i < cursor.getCount(); i++, cursor.moveToNext()) {
			FunctionInfo f = db.readFinger(cursor);
			if (f != null && f.matchesFilter(cls, pkg, false, getRotation(), false, false))
				panel.itemMap.put(panel.itemMap.size(), f);
		}
		if (cursor != null)
			cursor.close();
		db.clearBusy();
		if (!panel.itemMap.isEmpty()) {
			panel.selectedKey = panel.itemMap.firstKey();
			panel.selectedItem = panel.itemMap.get(panel.selectedKey);
		}
	}

	private void refreshPanel() {
		if (panel == null)
			return;
		panel.chgLabel = panel.selectedItem != null ? panel.selectedItem.name : getString(R.string.s_panel_noitem);
		panel.playText = getString(R.string.s_play);
		panel.infoText = foreground != null ? foreground.getComponent().getPackageName() : null;
		boolean shown = !autoShow || !panel.itemMap.isEmpty();
		panel.setOLVisibility(shown ? 0 : 1);
		panel.scheduleRefresh(handler);
		if (oshinagaki == null)
			return;
		oshinagaki.updateViews(panel, panel.itemMap.size());
		for (Map.Entry<Integer, FunctionInfo> entry : panel.itemMap.entrySet())
			oshinagaki.addLine(entry.getKey(), 0, entry.getValue().name, null);
		oshinagaki.bindLines(0, panel.selectedKey != null ? panel.selectedKey : -1, 1);
		// below the panel
		Point pos = panel.getWindowPos();
		oshinagaki.setWindowPos(pos.x, pos.y + panel.getButtonHeight() + panel.getButtonMarginHeight(),
				Gravity.LEFT | Gravity.TOP);
		oshinagaki.scheduleState(handler, shown ? View.VISIBLE : 1);
	}

	// text is the caller's (the plug-in setting's fingervar), the play's @tofrep
	private void play(final long id, final String dbPath, final boolean hideAfter, final String text) {
		if (!isRunnable())
			return;
		stopping = false;
		new Thread(new Runnable() {
			public void run() {
				synchronized (playLock) {
					FingerDatabase db = getDatabase(dbPath);
					if (db == null || !db.openWritable(500))
						return;
					PlaybackList steps = db.loadSeqById(id);
					db.clearBusy();
					playDb = db;
					screen = null;
					if (steps != null)
						sendSteps(id, steps, text);
					if (hideAfter)
						handler.post(hideRunnable);
				}
			}
		}, "play").start();
	}

	/**
	 * Plays the steps with the list's own cursor: each step does what it is, then the list moves to
	 * the step's success target (navigate(1)) or its failure target (navigate(2)), until it runs
	 * out or the service is asked to stop. The helper plays touches only on a device table, so the
	 * recorded devices go first, with the saved calibration's margins. The step reached is kept for
	 * the next play's @laststep; an item played to its end raises the plug-in's event.
	 */
	private void sendSteps(long id, PlaybackList steps, String text) {
		ServerLink link = ServerLink.getInstance(this, ServerUtil.getStorageDir(this, prefs, "bin").getAbsolutePath(),
				prefs.getInt("isrooted", 0) == 1, ServerUtil.getInetKey(prefs));
		loadCalibration(AndroidUtils.getScreenSize(this)).sendDevices(link, getSharedPreferences("frepdevices", MODE_PRIVATE));
		HashMap<String, String> vars = new HashMap<String, String>();
		HashSet<String> names = new HashSet<String>();
		ToastHelper toast = new ToastHelper(this, handler);
		SharedPreferences lastSteps = getSharedPreferences("freplaststeps", MODE_PRIVATE);
		RuleEngine.setStart(vars, System.currentTimeMillis());
		RuleEngine.setLastStep(vars, lastSteps, id);
		lastPoint.set(0, 0);
		if (text != null)
			RuleEngine.setToFrep(vars, text);
		int i = steps.restart(), last = i;
		while (i >= 0 && !stopping) {
			SequenceEvent step = steps.current();
			last = i;
			RuleEngine.setNow(vars, System.currentTimeMillis());
			// a disabled step is passed over; a call (17) plays its step set, which returns to the call's targets
			if (!step.isAllowed())
				i = steps.advance();
			else if (step.isSectionType() && step.section != null && step.section.type == 17 && step.variant >= 0)
				i = steps.push(step.variant, new Breadcrumb(step.text, step.offset != 0 ? step.offset : i + 2,
						step.state != 0 ? step.state : i + 2));
			else
				i = steps.navigate(playStep(step, steps, link, vars, names, toast) ? 1 : 2);
		}
		if (i < 0)
			TaskerReceiver.requestQuery(this, id);
		RuleEngine.saveStepCount(lastSteps, id, i < 0, last + 1);
	}

	/**
	 * One step: a recorded one sends its packet, answered when played; false means its failure.
	 * Touch, key and text steps send packets too; clipboard, vibrate and app steps go to the system;
	 * screenshot and image steps take a picture of the screen.
	 */
	private boolean playStep(SequenceEvent step, PlaybackList steps, ServerLink link, HashMap<String, String> vars,
			HashSet<String> names, ToastHelper toast) {
		if (step.isRecord())
			return step.outline == null || step.outline.buf == null
					|| link.writeTagged((byte) 'P', step.outline.buf) > 0
					&& !EffectBuffer.isFlagged(new EffectBuffer(link.takeReadBuffer()).getType());
		if (step.type == 512) {
			// a loop entered anew counts its passes again at its end mark (the start's failure target)
			SequenceEvent end = steps.elementAt(step.state - 1);
			if (end != null)
				end.resetPassCount();
			RuleEngine.setRepeat(vars, step.variant, names);
			return true;
		}
		if (step.type == 1024) {
			// back into the loop until it has played variant times; 0 loops for ever
			RuleEngine.setLoop(vars, step.getPassCount(), names);
			return step.variant <= 0 || step.getPassCount() < step.variant;
		}
		ControlDb.Control c = step.section;
		if (!step.isSectionType() || c == null)
			return true;
		boolean ok = true;
		switch (c.type) {
		case 1:
			ok = findImage(c, link, vars, names, toast);
			break;
		case 9:
			ok = saveScreenshot(c);
			break;
		case 0:
		case 8:
			pause(RuleEngine.evalIntArg(c.getParam("waitsec:"), vars, names, c.timeout));
			break;
		case 2:
		case 3:
			// waits at most the timeout for the app in the foreground or for the orientation
			for (long end = System.currentTimeMillis() + c.timeout; !(ok = c.type == 2 ? foreground != null
					&& c.matches(foreground.getComponent().getClassName(), foreground.getComponent().getPackageName())
					: c.matchesOrientation(getRotation())) && System.currentTimeMillis() < end && !stopping; )
				pause(100);
			break;
		case 14:
		case 15:
			ok = !RuleEngine.isErrorCode(RuleEngine.runLines(this, c.content, vars, names, toast));
			break;
		case 16:
		case 18:
			ok = RuleEngine.runConditions(this, c.content, vars, names, toast, c.type == 16) == 1;
			break;
		case 12:
			ok = send(link, buildTouch(c, vars, names, toast.getScreenSize()));
			break;
		case 7:
			ok = send(link, EffectBuffer.buildToggle(c.timeout, (short) c.reserved));
			break;
		case 6:
		case 11: {
			// the text, or the value of the string variable it names ("reftext:")
			String text = RuleEngine.evalString(c.getParam("reftext:"), vars, names, c.content);
			if (c.type == 6)
				ok = send(link, buildKeys(text));
			else
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(c.label, text));
			break;
		}
		case 10: {
			// type 1 (flag & 0xf is 0) one pulse, type 2 two
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (ok = vibrator != null && vibrator.hasVibrator())
				vibrator.vibrate((c.flag & 0xf) == 0 ? new long[] {0, 300} : new long[] {0, 150, 150, 150}, -1);
			break;
		}
		case 5:
			ok = launchApp(c);
			break;
		case 13:
			// a force stop (bit 1) needs the root the helper was started with; else the app's background processes end
			if (c.hasFlag(1))
				ok = prefs.getInt("isrooted", 0) == 1 && Shell.root.run(new String[] {"am force-stop " + c.pkg}) != null;
			else
				((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(c.pkg);
			break;
		}
		RuleEngine.runLines(this, c.getParam(ok ? "onsuccess:" : "onfail:"), vars, names, toast);
		return ok;
	}

	// a packet the helper plays ('P'), answered when played; false without one or when refused
	private static boolean send(ServerLink link, EffectBuffer buf) {
		return buf != null && link.writeTagged((byte) 'P', buf.getData()) > 0
				&& !EffectBuffer.isFlagged(new EffectBuffer(link.takeReadBuffer()).getType());
	}

	/**
	 * A touch step's gesture as EditFuncUnitTouchView saves it: the point and the destination in content
	 * (x y dx dy), the points between in "coords:", the kind in flag's low byte (2 long tap, 3 double tap,
	 * 4 swipe, 8 drag, else tap), 0x100 when the point is relative to the last one touched and the others
	 * to the point. Built on the recorded touchscreen as the calibration builds its own; null when a
	 * variable is unknown or there is no touchscreen.
	 */
	private EffectBuffer buildTouch(ControlDb.Control c, HashMap<String, String> vars, HashSet<String> names, Point screen) {
		Instruction.Bounds b = Instruction.parseRect(c.content);
		Rect r = b != null && b.resolve(vars, names) ? b.toRect() : null;
		ArrayList<Point> path = RuleEngine.parsePoints(c.getParam("coords:"), vars, names);
		if (r == null)
			return null;
		if (path == null)
			path = new ArrayList<Point>();
		Point from = new Point(r.left, r.top), to = new Point(r.right, r.bottom);
		if (c.hasFlag(0x100)) {
			from.offset(lastPoint.x, lastPoint.y);
			to.offset(from.x, from.y);
			for (Point p : path)
				p.offset(from.x, from.y);
		}
		path.add(0, from);
		path.add(to);
		Calibration cal = loadCalibration(screen);
		int kind = c.flag & 0xff;
		lastPoint.set(kind == 4 || kind == 8 ? to.x : from.x, kind == 4 || kind == 8 ? to.y : from.y);
		switch (kind) {
		case 2:
			return cal.createLongTap(c.timeout, from.x, from.y);
		case 3:
			return cal.createDoubleTap(c.timeout, from.x, from.y);
		case 4:
			return cal.createSwipe(c.timeout, from.x, from.y, to.x, to.y);
		case 8:
			return cal.createPath(c.timeout, path);
		default:
			return cal.createTap(c.timeout, from.x, from.y);
		}
	}

	// the gestures of touch steps on the recorded touchscreen, as the calibration builds its own
	private Calibration loadCalibration(Point screen) {
		SparseArray<Point> devices = new SparseArray<Point>();
		TouchReplayRenderer.loadDeviceInfo(getSharedPreferences("frepdevices", MODE_PRIVATE), devices, new SparseIntArray());
		Calibration cal = new Calibration(screen, null, null, null, null);
		cal.setDevicePoints(devices);
		cal.load(getSharedPreferences("frepcalib", MODE_PRIVATE));
		return cal;
	}

	// key down and up of device 257 for each key event KeyCharacterMap gives for the text; where the map gives Shift
	// only in the meta state (no Shift keys of its own, as a device's map gives), Shift goes down before a shifted
	// key's down and up after its up; null when a character has none or there is none
	private static EffectBuffer buildKeys(String text) {
		KeyEvent[] keys = text == null ? null : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
		boolean own = false;
		int n = 0;
		for (int i = 0; keys != null && i < keys.length; i++) {
			own |= KeyEvent.isModifierKey(keys[i].getKeyCode());
			n += keys[i].isShiftPressed() ? 2 : 1;
		}
		EffectBuffer out = keys != null && keys.length > 0 ? EffectBuffer.allocate(2 * (own ? keys.length : n)) : null;
		for (int i = 0, pos = 0; out != null && i < keys.length; i++) {
			boolean down = keys[i].getAction() == KeyEvent.ACTION_DOWN, shift = !own && keys[i].isShiftPressed();
			for (int j = shift && down ? -1 : 0; j <= (shift && !down ? 1 : 0); j++, pos += 2) {
				out.writeEvent(pos, (short) 257, 0, (short) 1,
						(short) (j == 0 ? keys[i].getKeyCode() : KeyEvent.KEYCODE_SHIFT_LEFT), down ? 1 : 0);
				out.writeEvent(pos + 1, (short) 257, 0, (short) 0, (short) 0, 0);
			}
		}
		return out;
	}

	// the step's activity (or its app's launcher), bit 1 on top of its task, else as a new task
	private boolean launchApp(ControlDb.Control c) {
		Intent i = c.cls == null || c.cls.length() == 0 ? getPackageManager().getLaunchIntentForPackage(c.pkg)
				: new Intent(Intent.ACTION_MAIN).setClassName(c.pkg, c.cls);
		if (i == null)
			return false;
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (c.hasFlag(1) ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_CLEAR_TASK));
		try {
			startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(Math.max(ms, 0));
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A picture of the screen as the capture type ("fbscreenshot") says: 4, the screen capture API,
	 * is ScreenRecorder's, which asks for the projection through RequestActivity while it has none.
	 * Null when none could be had.
	 */
	private ScaledBitmap takeScreenshot() {
		ScreenRecorder sr = ScreenRecorder.getInstance(this);
		if ((AndroidUtils.getIntPref(prefs, "fbscreenshot", 0) & 0x7f) != 4 || sr == null
				|| sr.canStartProjection() && !sr.requestProjection(this, handler, new Object()))
			return null;
		Point size = AndroidUtils.getScreenSize(this);
		sr.setBgrOrder(prefs.getBoolean("screenapibgra", false));
		sr.setSourceSize(size.x, size.y);
		sr.setScale(1);
		sr.setRotation(getRotation());
		Bitmap picture = sr.captureBitmap(1000);
		return picture != null ? new ScaledBitmap(picture) : null;
	}

	/**
	 * A screenshot step: a picture of the screen, saved unless flag 1 as prefix.png (flag 4) or
	 * prefix_n.png in the screenshot place (0: the shared pictures, where the image panel picks
	 * screenshots; else the app's own), turned by the rotation setting unless kept as is (flag 2).
	 */
	private boolean saveScreenshot(ControlDb.Control c) {
		screen = takeScreenshot();
		if (screen == null || c.hasFlag(1))
			return screen != null;
		Bitmap picture = c.hasFlag(2) ? screen.bitmap : AndroidUtils.rotateBitmap(screen.bitmap,
				AndroidUtils.rotationToDegrees(AndroidUtils.getIntPref(prefs, "screenshotrot", 0)));
		File dir = AndroidUtils.getIntPref(prefs, "screenshotplace", 0) == 0
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				: getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String prefix = c.content != null ? c.content : "";
		File file = c.hasFlag(4) ? new File(dir, prefix + ".png")
				: AndroidUtils.createUniqueFile(dir.getPath(), prefix + "_", 1, ".png");
		return AndroidUtils.saveBitmapAsPng(picture, file.getPath());
	}

	/**
	 * An image step: its template searched as the image panel's test does, in a new picture of the
	 * screen (flag 1: taken again until found or the step's timeout is over) or else in the last one.
	 * A match sets @lastmatch and, with flag 8, is tapped at its centre plus the step's offset.
	 */
	private boolean findImage(ControlDb.Control c, ServerLink link, HashMap<String, String> vars,
			HashSet<String> names, ToastHelper toast) {
		ImageStore.Entry entry = new ImageStore.Entry();
		ScaledBitmap template = null;
		if (playDb.openWritable(500)) {
			if (playDb.readImageRow(entry, c.imgId))
				template = FingerDatabase.decodeFull(entry);
			playDb.clearBusy();
		}
		if (template == null || template.bitmap == null)
			return false;
		boolean allbits = prefs.getBoolean("allbit_imagematch", true);
		IntBuffer pixels = AndroidUtils.bitmapToIntBuffer(template.bitmap, !allbits);
		Point at = null;
		for (long end = System.currentTimeMillis() + c.timeout; ; pause(100)) {
			if (c.hasFlag(1) || screen == null)
				screen = takeScreenshot();
			if (screen != null && screen.getScaledWidth() >= template.getScaledWidth()
					&& screen.getScaledHeight() >= template.getScaledHeight()
					&& (!c.hasFlag(64) ? ImageSearch.matchesMasked(screen.bitmap, screen.scale, entry, c, template,
							pixels, allbits, toast) : (at = ImageSearch.searchMaskedBitmap(screen.bitmap, screen.scale,
							entry, c, template, pixels, allbits, true,
							RuleEngine.parseRectValue(c.getImageRect(), vars, names), toast)) != null))
				break;
			if (!c.hasFlag(1) || System.currentTimeMillis() >= end || stopping)
				return false;
		}
		Rect match = Rect.unflattenFromString(c.content);
		if (match == null)
			return true;
		if (at != null)
			match.offsetTo(at.x, at.y);
		RuleEngine.setLastMatch(vars, match, names);
		if (!c.hasFlag(8))
			return true;
		Rect offset = RuleEngine.parseRectValue(c.getOffsetRect(), vars, names);
		return send(link, loadCalibration(AndroidUtils.getScreenSize(this)).createTap(50, match.centerX() + (offset != null ? offset.left : 0),
				match.centerY() + (offset != null ? offset.top : 0)));
	}
}

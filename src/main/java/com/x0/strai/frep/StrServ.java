package com.x0.strai.frep;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.IDisplayManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.DisplayInfo;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.x0.strai.frep.DeviceDb.DeviceEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrServ {

	static Looper mainLooper;

	private static final byte[] starByte = new byte[] { 0x2a };
	private static final ByteBuffer starBuffer = ByteBuffer.wrap(starByte);
	private static final byte[] bByte = new byte[] { 0x62 };
	private static final ByteBuffer bBuffer = ByteBuffer.wrap(bByte);
	private static final byte[] ackByte = new byte[] { 0x62 };
	private static final ByteBuffer ackBuffer = ByteBuffer.wrap(ackByte);

	private static final int TOUCH_DEVICE_XY_FUZZ = 16;
	private static final long KEY_PRESS_EVENT_TIME = 50;

	private static int maxPoolSize = 32;

	static int sequence = 0;

	// local server port; the system properties strserv.host and strserv.port point it elsewhere
	private static final int PMGR_PORT = 6222;

	// socket buffer size
	private static final int BUFFER_SIZE = 65572;

	private static byte[] pidBytes = new byte[4];

	// the name and version this helper gives on start and to the app's version request 'V'
	private static final String NAME = "StrServ Extension 0.4";

	private static final Method findServiceMethod() {
		try {
			Class<?> cServiceManager = Class.forName("android.os.ServiceManager");
			Method mGetSystemService = cServiceManager.getDeclaredMethod("getService", String.class);
			return mGetSystemService;
		} catch (Exception e) {
		}
		return null;
	}

	private static final IWindowManager getWindowManager() {
		IWindowManager windowManager = null;
		try {
			Method mGetSystemService = findServiceMethod();
			IBinder binder = null;
			binder = (IBinder) mGetSystemService.invoke(null, new Object[] { "window" });
			windowManager = IWindowManager.Stub.asInterface(binder);
		} catch (Exception e) {
			return null;
		}
		return windowManager;
	}

	private static final IDisplayManager getDisplayManager() {
		IDisplayManager displayManager = null;
		try {
			Method mGetSystemService = findServiceMethod();
			IBinder binder = null;
			binder = (IBinder) mGetSystemService.invoke(null, new Object[] { "display" });
			displayManager = IDisplayManager.Stub.asInterface(binder);
		} catch (Exception e) {
			return null;
		}
		return displayManager;
	}

	private static int getRotation(IDisplayManager displayManager) {
		if (displayManager == null) {
			return -1;
		}
		try {
			DisplayInfo displayInfo = displayManager.getDisplayInfo(0);
			return (Integer) DisplayInfo.class.getDeclaredField("rotation").get(displayInfo);
		} catch (Exception e) {
			return -1;
		}
	}

	static boolean watchRotation(IWindowManager windowManager, IRotationWatcher watcher) {
		try {
			windowManager.getClass().getDeclaredMethod("watchRotation", IRotationWatcher.class, int.class)
					.invoke(windowManager, watcher, 0);
			return true;
		} catch (Exception e) {
			try {
				windowManager.getClass().getDeclaredMethod("watchRotation", IRotationWatcher.class)
						.invoke(windowManager, watcher);
				return true;
			} catch (Exception e2) {
				return false;
			}
		}
	}

	static void removeRotationWatcher(IWindowManager windowManager, IRotationWatcher watcher) {
		try {
			windowManager.removeRotationWatcher(watcher);
		} catch (RemoteException e) {
		}
	}

	static final boolean hasFlags(int flags, int mask) {
		return (flags & mask) == mask;
	}

	static final int pickKeySource(int b) {
		if (hasFlags(b, InputDevice.SOURCE_KEYBOARD))
			return InputDevice.SOURCE_KEYBOARD;
		else if (hasFlags(b, InputDevice.SOURCE_GAMEPAD))
			return InputDevice.SOURCE_GAMEPAD;
		return InputDevice.SOURCE_KEYBOARD;
	}

	static final int pickMotionSource(int b) {
		if (hasFlags(b, InputDevice.SOURCE_TOUCHSCREEN))
			return InputDevice.SOURCE_TOUCHSCREEN;
		else if (hasFlags(b, InputDevice.SOURCE_STYLUS))
			return InputDevice.SOURCE_STYLUS;
		return InputDevice.SOURCE_TOUCHSCREEN;
	}

	// lock keys toggle on release
	static int selectBits(int base, boolean p, int orig) {
		base = p ? orig : base ^ orig;
		return base;
	}

	private static int normalizeMeta(int meta) {
		if ((meta & (KeyEvent.META_SHIFT_LEFT_ON|KeyEvent.META_SHIFT_RIGHT_ON)) != 0)
			meta |= KeyEvent.META_SHIFT_ON;
		if ((meta & (KeyEvent.META_ALT_LEFT_ON|KeyEvent.META_ALT_RIGHT_ON)) != 0)
			meta |= KeyEvent.META_ALT_ON;
		if ((meta & (KeyEvent.META_CTRL_LEFT_ON|KeyEvent.META_CTRL_RIGHT_ON)) != 0)
			meta |= KeyEvent.META_CTRL_ON;
		if ((meta & (KeyEvent.META_META_LEFT_ON|KeyEvent.META_META_RIGHT_ON)) != 0)
			meta |= KeyEvent.META_META_ON;
		return meta;
	}

	private static int applyMetaState(int state, boolean b, int meta) {
		int mask = state | KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON
				| KeyEvent.META_META_ON;
		if (b)
			meta |= state;
		else
			meta &= ~mask;
		meta = normalizeMeta(meta);
		return meta;
	}

	private static int mapKeyCode(int meta, int k, boolean b) {
		switch (k) {
		case KeyEvent.KEYCODE_ALT_LEFT:
			meta = applyMetaState(KeyEvent.META_ALT_LEFT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			meta = applyMetaState(KeyEvent.META_ALT_RIGHT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
			meta = applyMetaState(KeyEvent.META_CTRL_LEFT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			meta = applyMetaState(KeyEvent.META_CTRL_RIGHT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_META_LEFT:
			meta = applyMetaState(KeyEvent.META_META_LEFT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_META_RIGHT:
			meta = applyMetaState(KeyEvent.META_META_RIGHT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			meta = applyMetaState(KeyEvent.META_SHIFT_LEFT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			meta = applyMetaState(KeyEvent.META_SHIFT_RIGHT_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_NUM_LOCK:
			meta = selectBits(KeyEvent.META_NUM_LOCK_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_SCROLL_LOCK:
			meta = selectBits(KeyEvent.META_SCROLL_LOCK_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_CAPS_LOCK:
			meta = selectBits(KeyEvent.META_CAPS_LOCK_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_SYM:
			meta = applyMetaState(KeyEvent.META_SYM_ON, b, meta);
			break;
		case KeyEvent.KEYCODE_FUNCTION:
			meta = applyMetaState(KeyEvent.META_FUNCTION_ON, b, meta);
			break;
		default:
			break;
		}
		return meta;
	}

	private static MotionEvent.PointerProperties[] newPointerProperties(int pointerCount) {
		MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
		for (int i = 0; i < pointerCount; i++) {
			pointerProperties[i] = new MotionEvent.PointerProperties();
			pointerProperties[i].id = i;
		}
		return pointerProperties;
	}

	private static MotionEvent.PointerCoords[] newPointerCoords(int pointerCount) {
		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];
		for (int i = 0; i < pointerCount; i++) {
			pointerCoords[i] = new MotionEvent.PointerCoords();
		}
		return pointerCoords;
	}

	private static void injectKey(InputManager inputManager, Method injectInputEventMethod, KeyEvent key, boolean sync)
			throws IllegalAccessException, InvocationTargetException {
		injectInputEventMethod.invoke(inputManager, key, sync ? 2 : 0);
	}

	private static void injectMotion(InputManager inputManager, Method injectInputEventMethod, MotionEvent me,
			boolean sync) throws IllegalAccessException, InvocationTargetException {
		injectInputEventMethod.invoke(inputManager, me, sync ? 2 : 0);
	}

	private static final int countInputDevices(InputManager im) {
		int[] inputDeviceIds = im.getInputDeviceIds();
		int count = 0;
		if (inputDeviceIds != null) {
			for (int id : inputDeviceIds) {
				InputDevice inputDevice = InputDevice.getDevice(id);
				if (inputDevice == null)
					continue;
				count++;
			}
		}
		return count;
	}

	static final class RotationInfo {
		int rotation;
		Point size = new Point(0, 0);

		RotationInfo(int rotation) {
			this.rotation = rotation;
			refreshSize();
		}

		final void setRotation(int rotation) {
			this.rotation = rotation;
		}

		final void refreshSize() {
			readDisplaySize(size, false);
		}

		final boolean isLandscape() {
			return rotation == 1 || rotation == 3;
		}

		// average of the display-to-device scale of both axes
		final float computeScale(int w, int h) {
			float v;
			int other;
			if (isLandscape()) {
				v = (float) size.y / w;
				other = size.x;
			} else {
				v = (float) size.x / w;
				other = size.y;
			}
			return (v + (float) other / h) / 2.0F;
		}

	}

	static class MappingState {
		ArrayList<DeviceEntry> entries;
		int count;
		int maxId;
		int[] slotIndex;
		int lastId;
		SparseIntArray valueMap;
		TouchTracker[] slots;
		long[] timestamps;

		MappingState() {
			entries = null;
			count = 0; // highest entry index
			maxId = -1; // highest mapped device id
			slotIndex = null; // entry index to device id
			lastId = -2; // id of the main touchscreen device
			valueMap = null; // device id to input sources
			slots = null;
			timestamps = null; // key down times per entry
		}

		int valueOrDefault(int id, int def) {
			SparseIntArray map = valueMap;
			if (map == null)
				return def;
			return map.get(id, def);
		}

		DeviceEntry getEntry(int id) {
			if (id <= 0)
				return null;
			if (id > count)
				return null;
			if ((id - 1) >= entries.size())
				return null;
			return entries.get(id - 1);
		}

		final void releaseSlots() {
			for (int i = 0; slots != null && i <= count; i++) {
				if (slots[i] != null) {
					slots[i].resetState();
				}
			}
		}

		void setTimestamp(int i, long n) {
			if (i <= 0)
				return;
			else if (i > count) {
				timestamps[0] = n;
			} else {
				timestamps[i] = n;
			}
		}

		final void assign(SparseIntArray map, EffectBuffer.State config, SparseIntArray sources, int lastId) {
			if (map == null || count <= 0)
				return;
			this.lastId = lastId;
			slotIndex = new int[count + 1];
			slots = new TouchTracker[count + 1];
			timestamps = new long[count + 1];
			valueMap = sources;

			for (int i = 0, c = slotIndex.length; i < c; i++) {
				slotIndex[i] = -2;
				if (i > 0 && entries != null) {
					DeviceEntry entry = getEntry(i);
					if (entry != null && (entry.deviceClass & 0x14) != 0) {
						slots[i] = new TouchTracker(32, InputDevice.SOURCE_TOUCHSCREEN, entry, config);
					}
					if (entry != null && (entry.deviceClass & 0x63) != 0) {
						timestamps[i] = 0;
					} else {
						timestamps[i] = -1;
					}
				}
			}

			for (int i = 0, c = map.size(); i < c; i++) {
				int j = map.keyAt(i);
				int v = map.valueAt(i);
				if (j > 0 && j <= count) {
					slotIndex[j] = v;
					if (maxId < v) {
						maxId = v;
					}
				}
			}
		}

		final void updateSlots(EffectBuffer.State config) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null)
					slots[i].applyConfig(config);
			}
		}

		void setEntries(ArrayList<DeviceEntry> entries) {
			this.entries = entries;
			count = 0;
			if (this.entries != null) {
				if (this.entries.size() > 0) {
					for (DeviceEntry entry : this.entries) {
						if (entry == null || count >= entry.slot)
							continue;
						count = entry.slot;
					}
				}
			}
		}

		final int getSlotFor(int i) {
			if (i <= 0) {
				return -2;
			}
			if (i == 512) {
				return lastId;
			}
			if (i > count) {
				return -2;
			}
			return slotIndex[i];
		}

		long getTimestamp(int i, long n) {
			if (i <= 0)
				return n;
			else if (i > count) {
				return timestamps[0] > 0 ? timestamps[0] : n;
			}
			return timestamps[i];
		}

		final void clearSlots() {
			if (count <= 0)
				return;
			for (int i = 0, c = slots.length; i < c; i++) {
				if (slots[i] != null)
					slots[i].resetState();
			}
			for (int i = 0, c = timestamps.length; i < c; i++) {
				if (timestamps[i] > 0)
					timestamps[i] = 0;
			}
		}

		final TouchTracker getSlot(int i) {
			if (i <= 0) {
				return null;
			} else if (i > count) {
				return null;
			}
			return slots[i];
		}

	}

	private static class TouchTracker {

		private static MotionEvent.PointerProperties[] propertiesBuf;
		private static MotionEvent.PointerCoords[] coordsBuf;

		private SlotMatcher matcher = null;
		int source; // input source of emitted events
		TouchParams params;
		int id; // maximum number of pointers
		long lastTime; // down time of the current gesture
		float scaleX, scaleY;
		float yPrecision, xPrecision;
		boolean changed;
		PointerSlots slotState;
		PointerState current;
		PointerState previous;
		PointerSnapshot currentPointers;
		PointerSnapshot previousPointers;
		// tool and mouse button states
		BitSet buttons;
		// ids tracked in the last frame
		BitSet usedIds;
		// ids tracked in this frame
		BitSet pendingDown;
		// tracking id of each pointer id
		int[] slotIds;
		BitSet changedIds;
		BitSet commonIds;
		BitSet activeIds;

		TouchTracker(int max, int source, DeviceEntry entry, EffectBuffer.State config) {
			this.source = source;
			boolean isMultiTouch = DeviceCaps.isMultiTouch(entry);
			boolean hasToolType = DeviceCaps.hasToolType(entry);

			this.params = new TouchParams(entry, config);
			this.id = max;
			this.lastTime = -1;
			this.scaleX = 1.0f;
			this.scaleY = 1.0f;
			this.yPrecision = 1.0f;
			this.xPrecision = 1.0f;

			this.changed = false;
			this.slotState = new PointerSlots(id, isMultiTouch, hasToolType);
			this.current = new PointerState(id);
			this.previous = new PointerState(id);
			this.currentPointers = new PointerSnapshot(id);
			this.previousPointers = new PointerSnapshot(id);
			this.buttons = new BitSet(22);
			this.usedIds = new BitSet(id);
			this.pendingDown = new BitSet(id);
			this.slotIds = new int[id];
			this.changedIds = new BitSet(id);
			this.commonIds = new BitSet(id);
			this.activeIds = new BitSet(id);

			this.refresh();
		}

		static MotionEvent obtainEvent(long eventTime, int metaState, int buttonState, int deviceId, int source,
				int action, int pointerId, BitSet pointerIds, int[] pointerSlots, MotionEvent.PointerCoords[] coords,
				MotionEvent.PointerProperties[] properties, float xPrecision, float yPrecision, long downTime) {
			if (coordsBuf == null)
				coordsBuf = new MotionEvent.PointerCoords[32];
			if (propertiesBuf == null)
				propertiesBuf = new MotionEvent.PointerProperties[32];
			int pointerCount = 0;
			for (int bit = pointerIds.nextSetBit(0); bit >= 0; bit = pointerIds.nextSetBit(bit + 1)) {
				int slot = pointerSlots[bit];
				coordsBuf[pointerCount] = coords[slot];
				propertiesBuf[pointerCount] = properties[slot];
				if (pointerId >= 0 && bit == pointerId && pointerCount > 0) {
					action |= (pointerCount << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				}
				pointerCount++;
			}
			if (pointerId >= 0 && pointerCount == 1) {
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					action = MotionEvent.ACTION_DOWN;
				} else if (action == MotionEvent.ACTION_POINTER_UP) {
					action = MotionEvent.ACTION_UP;
				}
			}
			return MotionEvent.obtain(downTime, eventTime, action, pointerCount, propertiesBuf, coordsBuf, metaState,
					buttonState, xPrecision, yPrecision, deviceId, 0, source, 0);
		}

		static final boolean pointerEqualTo(MotionEvent.PointerCoords c1, MotionEvent.PointerCoords c2) {
			if (c1 == null || c2 == null)
				return false;
			return (c1.x == c2.x && c1.y == c2.y && c1.pressure == c2.pressure && c1.size == c2.size
					&& c1.touchMajor == c2.touchMajor && c1.touchMinor == c2.touchMinor
					&& c1.toolMajor == c2.toolMajor && c1.toolMinor == c2.toolMinor && c1.orientation == c2.orientation);
		}

		static final boolean pointerEqualTo(MotionEvent.PointerProperties p1, MotionEvent.PointerProperties p2) {
			if (p1 == null || p2 == null)
				return false;
			return p1.id == p2.id && p1.toolType == p2.toolType;
		}

		// copies pointers of the given ids that differ; true if anything changed
		static boolean copyChanged(MotionEvent.PointerProperties[] oldPointerProperties,
				MotionEvent.PointerCoords[] oldPointerCoords, int[] oldIndex,
				MotionEvent.PointerProperties[] newList, MotionEvent.PointerCoords[] newCoords, int[] newSlot,
				BitSet flags) {
			int index;
			boolean notEqual = false;
			for (int i = flags.nextSetBit(0); i >= 0; i = flags.nextSetBit(i + 1)) {
				index = oldIndex[i];
				if (!pointerEqualTo(oldPointerProperties[index], newList[newSlot[i]])) {
					newList[newSlot[i]].copyFrom(oldPointerProperties[index]);
					notEqual = true;
				}
				if (!pointerEqualTo(oldPointerCoords[index], newCoords[newSlot[i]])) {
					newCoords[newSlot[i]].copyFrom(oldPointerCoords[index]);
					notEqual = true;
				}
			}
			return notEqual;
		}

		final void refresh() {
			if (params.width > 0) {
				int height = params.height;
			}
		}

		final void computePointers(RotationInfo info) {
			int count = current.count;
			currentPointers.clear();
			currentPointers.count = count;
			currentPointers.hoverBits.or(current.hoverBits);
			currentPointers.touchBits.or(current.touchBits);

			if (currentPointers.count == 0) {
				currentPointers.buttons = 0;
			} else {
				currentPointers.buttons = computeButtons();
			}

			for (int i = 0; i < count; i++) {
				PointerState.PointerSlot slot = current.slots[i];
				int mode = params.sizeMode;
				float touchMajor, touchMinor, toolMajor, toolMinor, size;
				if (mode != 2 && mode != 3 && mode != 4 && mode != 5) {
					touchMajor = 0.0f;
					toolMinor = 0.0f;
					touchMinor = 0.0f;
					size = 0.0f;
					toolMajor = 0.0f;
				} else {
					float rawTouchMajor, rawTouchMinor, rawToolMajor, rawToolMinor, rawSize;
					if (slot.hasAllFlags(12)) {
						rawTouchMajor = slot.touchMajor;
						rawTouchMinor = slot.hasAnyFlag(16) ? slot.touchMinor : slot.touchMajor;
						rawToolMajor = slot.toolMajor;
						rawToolMinor = slot.hasAnyFlag(32) ? slot.toolMinor : slot.toolMajor;
						if (slot.hasAnyFlag(16)) {
							rawSize = (slot.touchMajor + slot.touchMinor) / 2.0F;
						} else {
							rawSize = slot.touchMajor;
						}
					} else if (slot.hasAnyFlag(4)) {
						rawTouchMajor = slot.touchMajor;
						rawTouchMinor = slot.hasAnyFlag(16) ? slot.touchMinor : slot.touchMajor;
						if (!slot.hasAnyFlag(16)) {
							rawSize = slot.touchMajor;
						} else {
							rawSize = (slot.touchMajor + slot.touchMinor) / 2.0F;
						}
						rawToolMajor = rawTouchMajor;
						rawToolMinor = rawTouchMinor;
					} else if (!slot.hasAnyFlag(8)) {
						rawTouchMajor = 0.0f;
						rawTouchMinor = 0.0f;
						rawSize = 0.0f;
						rawToolMinor = 0.0f;
						rawToolMajor = 0.0f;
					} else {
						rawTouchMajor = slot.toolMajor;
						rawTouchMinor = slot.hasAnyFlag(32) ? slot.toolMinor : slot.toolMajor;
						if (!slot.hasAnyFlag(32)) {
							rawSize = slot.toolMajor;
						} else {
							rawSize = (slot.toolMajor + slot.toolMinor) / 2.0F;
						}
						rawToolMajor = rawTouchMajor;
						rawToolMinor = rawTouchMinor;
					}
					if (params.splitSize) {
						int cardinality = current.touchBits.cardinality();
						if (cardinality > 1) {
							float divisor = cardinality;
							rawTouchMajor /= divisor;
							rawTouchMinor /= divisor;
							rawToolMajor /= divisor;
							rawToolMinor /= divisor;
							rawSize /= divisor;
						}
					}
					if (params.sizeMode == 2) {
						float scale = params.computeScale(info);
						rawTouchMajor *= scale;
						rawTouchMinor *= scale;
						rawToolMajor *= scale;
						rawToolMinor = scale * rawToolMinor;
					} else if (params.sizeMode == 5) {
						if (rawTouchMajor > 0.0f) {
							rawTouchMajor = (float) Math.sqrt(rawTouchMajor);
						} else {
							rawTouchMajor = 0.0f;
						}
						if (rawToolMajor > 0.0f) {
							rawToolMajor = (float) Math.sqrt(rawToolMajor);
						} else {
							rawToolMajor = 0.0f;
						}
						rawTouchMinor = rawTouchMajor;
						rawToolMinor = rawToolMajor;
					} else if (params.sizeMode == 3) {
						rawTouchMinor = rawTouchMajor;
						rawToolMinor = rawToolMajor;
					}
					touchMajor = params.scaleValue(rawTouchMajor);
					touchMinor = params.scaleValue(rawTouchMinor);
					toolMajor = params.scaleValue(rawToolMajor);
					toolMinor = params.scaleValue(rawToolMinor);
					size = rawSize * params.sizeScale;
				}
				float pressure = params.hasPressure && slot.pressure > 0.0f ? slot.pressure * params.pressureScale
						: slot.hovering ? 0.0f : 1.0f;

				float orientation, tilt;
				if (slot.hasTilt) {
					double tiltX = (double) (slot.tiltX - params.tiltCenterX) * params.tiltScaleX;
					double tiltY = (double) (slot.tiltY - params.tiltCenterY) * params.tiltScaleY;
					orientation = (float) Math.atan2(-Math.sin(tiltX), Math.sin(tiltY));
					tilt = (float) Math.acos(Math.cos(tiltX) * Math.cos(tiltY));
				} else {
					tilt = 0.0f;
					orientation = 0.0f;
				}
				float distance = params.distanceMode != 1 ? 0.0f : slot.distance * params.distanceScale;
				Rect margins = params.margins;

				float X, Y;
				switch (info.rotation) {
				case 1: {
					if (margins == null) {
						X = slot.y * info.size.y / params.height;
						Y = (params.width - slot.x) * info.size.x / params.width;
					} else {
						X = (slot.y - margins.top) * info.size.y / (params.height - margins.top - margins.bottom);
						Y = (params.width - slot.x - margins.right) * info.size.x
								/ (params.width - margins.left - margins.right);
					}
					orientation = (float) (orientation - Math.PI / 2);
					if (orientation < -Math.PI) {
						orientation = (float) (orientation + 2.0 * Math.PI);
					}
				}
					break;
				case 2: {
					if (margins == null) {
						X = (params.width - slot.x) * info.size.x / params.width;
						Y = (params.height - slot.y) * info.size.y / params.height;
					} else {
						X = (params.width - slot.x - margins.right) * info.size.x
								/ (params.width - margins.left - margins.right);
						Y = (params.height - slot.y - margins.bottom) * info.size.y
								/ (params.height - margins.top - margins.bottom);
					}
					orientation = (float) (orientation - Math.PI);
					if (orientation < -Math.PI) {
						orientation = (float) (orientation + 2.0 * Math.PI);
					}
				}
					break;
				case 3: {
					if (margins == null) {
						X = (params.height - slot.y) * info.size.y / params.height;
						Y = slot.x * info.size.x / params.width;
					} else {
						X = (params.height - slot.y - margins.bottom) * info.size.y
								/ (params.height - margins.top - margins.bottom);
						Y = (slot.x - margins.left) * info.size.x / (params.width - margins.left - margins.right);
					}
					orientation = (float) (orientation + Math.PI / 2);
					if (orientation > Math.PI) {
						orientation = (float) (orientation - 2.0 * Math.PI);
					}
				}
					break;
				default: {
					if (margins == null) {
						X = slot.x * info.size.x / params.width;
						Y = slot.y * info.size.y / params.height;
					} else {
						X = (slot.x - margins.left) * info.size.x / (params.width - margins.left - margins.right);
						Y = (slot.y - margins.top) * info.size.y / (params.height - margins.top - margins.bottom);
					}
				}
					break;
				}
				MotionEvent.PointerCoords coords = currentPointers.coords[i];
				coords.clear();
				coords.x = X;
				coords.y = Y;
				coords.pressure = pressure;
				coords.size = size;
				coords.touchMajor = touchMajor;
				coords.touchMinor = touchMinor;
				coords.orientation = orientation;
				coords.setAxisValue(MotionEvent.AXIS_TILT, tilt);
				coords.setAxisValue(MotionEvent.AXIS_DISTANCE, distance);
				coords.toolMajor = toolMajor;
				coords.toolMinor = toolMinor;

				MotionEvent.PointerProperties props = currentPointers.properties[i];
				int pointerId = slot.id;
				props.clear();
				props.id = pointerId;
				props.toolType = slot.toolType;
				currentPointers.slotIndex[pointerId] = i;
			}
		}

		final void emitChanges(EventPool pool, KeyRepeater repeater, int metaState, int deviceId, long eventTime,
				long nanos) {
			int buttonState = currentPointers.buttons;
			BitSet currentIds = currentPointers.touchBits;
			BitSet previousIds = previousPointers.touchBits;
			if (currentIds.equals(previousIds)) {
				if (!currentIds.isEmpty()) {
					emitEvent(pool, repeater, nanos, eventTime, metaState, buttonState, deviceId,
							pickMotionSource(source), MotionEvent.ACTION_MOVE, -1, currentIds,
							currentPointers.slotIndex, currentPointers.coords, currentPointers.properties, xPrecision,
							yPrecision, lastTime);
				}
				return;
			}
			activeIds.clear();
			activeIds.or(previousIds);
			commonIds.clear();
			commonIds.or(previousIds);
			commonIds.and(currentIds);
			boolean moved = copyChanged(currentPointers.properties, currentPointers.coords, currentPointers.slotIndex,
					previousPointers.properties, previousPointers.coords, previousPointers.slotIndex, commonIds);
			boolean update = buttonState != previousPointers.buttons ? true : moved;

			// released pointers
			changedIds.clear();
			changedIds.or(previousIds);
			changedIds.andNot(currentIds);
			if (!changedIds.isEmpty()) {
				for (int bit = changedIds.nextSetBit(0); bit >= 0; bit = changedIds.nextSetBit(bit + 1)) {
					emitEvent(pool, repeater, nanos, eventTime, metaState, buttonState, deviceId,
							pickMotionSource(source), MotionEvent.ACTION_POINTER_UP, bit, activeIds,
							previousPointers.slotIndex, previousPointers.coords, previousPointers.properties,
							xPrecision, yPrecision, lastTime);
					activeIds.clear(bit);
				}
			}
			if (update && !commonIds.isEmpty()) {
				emitEvent(pool, repeater, nanos, eventTime, metaState, buttonState, deviceId,
						pickMotionSource(source), MotionEvent.ACTION_MOVE, -1, activeIds, currentPointers.slotIndex,
						currentPointers.coords, currentPointers.properties, xPrecision, yPrecision, lastTime);
			}

			// pressed pointers
			changedIds.clear();
			changedIds.or(currentIds);
			changedIds.andNot(previousIds);
			for (int bit = changedIds.nextSetBit(0); bit >= 0; bit = changedIds.nextSetBit(bit + 1)) {
				activeIds.set(bit);
				if (activeIds.cardinality() == 1) {
					lastTime = eventTime;
				}
				emitEvent(pool, repeater, nanos, eventTime, metaState, buttonState, deviceId,
						pickMotionSource(source), MotionEvent.ACTION_POINTER_DOWN, bit, activeIds,
						currentPointers.slotIndex, currentPointers.coords, currentPointers.properties, xPrecision,
						yPrecision, lastTime);
			}
		}

		final void emitEvent(EventPool pool, KeyRepeater repeater, long time, long eventTime, int metaState,
				int buttonState, int deviceId, int source, int action, int pointerId, BitSet pointers, int[] index,
				MotionEvent.PointerCoords[] coords, MotionEvent.PointerProperties[] properties, float xPrecision,
				float yPrecision, long downTime) {
			MotionEvent event = obtainEvent(eventTime, metaState, buttonState, deviceId, source, action, pointerId,
					pointers, index, coords, properties, xPrecision, yPrecision, downTime);
			if (event == null)
				return;
			InputEventHolder holder = pool.obtain();
			holder.time = time;
			holder.type = InputEventHolder.TYPE_POINTER_EVENT;
			holder.motionEvent = event;
			repeater.enqueueWithRepeat(holder, pool, metaState);
		}

		void applyConfig(EffectBuffer.State state) {
			this.params.applyConfig(state);
		}

		void setDirty(boolean dirty) {
			if (dirty)
				this.changed = true;
			slotState.setActive(true);
		}

		final boolean setButton(int code, int value) {
			boolean pressed = value != 0;
			switch (code) {
			case 272:
				buttons.set(14, pressed);
				return true;
			case 273:
				buttons.set(15, pressed);
				return true;
			case 274:
				buttons.set(16, pressed);
				return true;
			case 275:
				buttons.set(17, pressed);
				return true;
			case 276:
				buttons.set(18, pressed);
				return true;
			case 277:
				buttons.set(19, pressed);
				return true;
			case 278:
				buttons.set(20, pressed);
				return true;
			case 279:
				buttons.set(21, pressed);
				return true;
			case 320:
				buttons.set(4, pressed);
				return true;
			case 321:
				buttons.set(5, pressed);
				return true;
			case 322:
				buttons.set(6, pressed);
				return true;
			case 323:
				buttons.set(7, pressed);
				return true;
			case 324:
				buttons.set(8, pressed);
				return true;
			case 325:
				buttons.set(3, pressed);
				return true;
			case 326:
				buttons.set(9, pressed);
				return true;
			case 327:
				buttons.set(10, pressed);
				return true;
			case 330:
				buttons.set(2, pressed);
				return true;
			case 331:
				buttons.set(0, pressed);
				return true;
			case 332:
				buttons.set(1, pressed);
				return true;
			case 333:
				buttons.set(11, pressed);
				return true;
			case 334:
				buttons.set(12, pressed);
				return true;
			case 335:
				buttons.set(13, pressed);
				return true;
			default:
				return false;
			}
		}

		final boolean processFrame(EventPool pool, KeyRepeater repeater, RotationInfo info, int metaState,
				int deviceId, long eventTime, long nanos) {
			if (!changed) {
				return false;
			}
			current.clearBits();
			pendingDown.clear();
			int count = 0;
			boolean loop = true;
			for (int i = 0; i < id; i++) {
				if (!slotState.activeSlots.get(i))
					continue;
				if (count >= id)
					break;
				PointerSlots.PointerSlot tracker = slotState.slotAt(i);
				PointerState.PointerSlot slot = current.slots[count];
				slot.x = tracker.x;
				slot.y = tracker.y;
				slot.pressure = tracker.pressure;
				if (tracker.hasFlag(4)) {
					slot.touchMajor = tracker.touchMajor;
				}
				if (tracker.hasFlag(16)) {
					slot.touchMinor = tracker.touchMinor;
					if (!slot.hasAnyFlag(4)) {
						slot.flags |= 4;
					}
					if (slot.touchMajor < tracker.touchMinor) {
						slot.touchMajor = tracker.touchMinor;
					}
				}
				if (tracker.hasFlag(8)) {
					slot.toolMajor = tracker.toolMajor;
				}
				if (tracker.hasFlag(32)) {
					slot.toolMinor = tracker.toolMinor;
					if (!slot.hasAnyFlag(8)) {
						slot.flags |= 8;
					}
					if (slot.toolMajor < tracker.toolMinor) {
						slot.toolMajor = tracker.toolMinor;
					}
				}
				if (tracker.hasFlag(128)) {
					slot.toolMajor = slot.toolMinor = tracker.toolWidth;
				}
				slot.orientation = tracker.orientation;
				slot.distance = tracker.distance;
				slot.setFlags(tracker.flags);
				if (tracker.hasFlag(64)) {
					slot.tiltX = tracker.tiltX;
					slot.tiltY = tracker.tiltY;
					slot.hasTilt = true;
				} else {
					slot.tiltX = 0;
					slot.tiltY = 0;
					slot.hasTilt = false;
				}
				slot.toolType = tracker.toolKind();
				if (slot.toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
					slot.toolType = computeToolType();
					if (slot.toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
						slot.toolType = MotionEvent.TOOL_TYPE_FINGER;
					}
				}
				slot.hovering = slot.toolType != MotionEvent.TOOL_TYPE_MOUSE && params.hasPressure
						&& slot.pressure <= 0;
				if (loop) {
					int trackingId = tracker.trackingId;
					int targetId = -1;
					if (trackingId >= 0) {
						// reuse the id already given to this tracking id
						if (!usedIds.isEmpty()) {
							for (int j = usedIds.nextSetBit(0); j >= 0; j = usedIds.nextSetBit(j + 1)) {
								if (trackingId == slotIds[j])
									targetId = j;
							}
						}
						if (targetId < 0) {
							int itemId = usedIds.nextClearBit(0);
							if (itemId >= 0 && itemId < id) {
								usedIds.set(itemId);
								slotIds[itemId] = trackingId;
								targetId = itemId;
							}
						}
					}
					if (targetId < 0) {
						loop = false;
						current.clearBits();
						pendingDown.clear();
					} else {
						slot.id = targetId;
						current.indexes[targetId] = count;
						current.setBit(targetId, slot.hovering);
						pendingDown.set(targetId);
					}
				}
				count++;
			}
			current.count = count;
			usedIds.clear();
			usedIds.or(pendingDown);

			if (!slotState.multiTouch) {
				// single touch
				slotState.clearAll();
			}
			if (!loop) {
				// no tracking ids; match pointers by distance
				assignPointerIds();
			}
			this.computePointers(info);
			emitChanges(pool, repeater, metaState, deviceId, eventTime, nanos);
			previous.copyFrom(current);
			previousPointers.copyFrom(currentPointers);

			changed = false;
			return true;
		}

		final boolean handleAbs(short code, int value) {
			if (slotState.multiTouch) {
				if (code == 47)
					slotState.slotIndex = value;
			} else if (slotState.slotIndex < 0) {
				slotState.slotIndex = 0;
			}

			PointerSlots.PointerSlot ps = slotState.current();
			if (ps == null)
				return false;
			switch (code) {
			case 0:
				setDirty(true);
				ps.x = value;
				return true;
			case 1:
				setDirty(true);
				ps.y = value;
				return true;
			case 24:
				setDirty(true);
				ps.pressure = value;
				return true;
			case 25:
				setDirty(true);
				ps.distance = value;
				ps.addFlag(256);
				return true;
			case 26:
				setDirty(true);
				ps.tiltX = value;
				ps.addFlag(64);
				return true;
			case 27:
				setDirty(true);
				ps.tiltY = value;
				ps.addFlag(64);
				return true;
			case 28:
				setDirty(true);
				ps.toolWidth = value;
				ps.addFlag(128);
				return true;
			case 48:
				setDirty(true);
				ps.touchMajor = value;
				ps.addFlag(4);
				return true;
			case 49:
				setDirty(true);
				ps.touchMinor = value;
				ps.addFlag(16);
				return true;
			case 50:
				setDirty(true);
				ps.toolMajor = value;
				ps.addFlag(8);
				return true;
			case 51:
				setDirty(true);
				ps.toolMinor = value;
				ps.addFlag(32);
				return true;
			case 52:
				setDirty(true);
				ps.orientation = value;
				return true;
			case 53:
				setDirty(true);
				ps.x = value;
				return true;
			case 54:
				setDirty(true);
				ps.y = value;
				return true;
			case 55:
				setDirty(true);
				ps.toolType = value;
				ps.addFlag(2);
				return true;
			case 57:
				if (slotState.multiTouch && value < 0) {
					cancelTouch();
				} else {
					setDirty(true);
					ps.trackingId = value;
				}
				return true;
			case 58:
				setDirty(true);
				ps.pressure = value;
				return true;
			case 59:
				setDirty(true);
				ps.distance = value;
				ps.addFlag(256);
				return true;
			default:
				return false;
			}
		}

		final void assignPointerIds() {
			final int itemCount = current.count;
			final int prevItemCount = previous.count;

			current.clearBits();
			if (itemCount == 0)
				return;

			if (prevItemCount == 0) {
				// start from new
				for (int i = 0; i < itemCount; i++) {
					current.slots[i].id = i;
					current.indexes[i] = i;
					current.setBit(i, current.isHovering(i));
				}
				return;
			}
			if (itemCount == 1 && prevItemCount == 1 && current.slots[0].toolType == previous.slots[0].toolType) {
				// only one item preserved
				int slotId = previous.slots[0].id;
				current.slots[0].id = slotId;
				current.indexes[slotId] = 0;
				current.setBit(slotId, current.isHovering(0));
				return;
			}
			if (matcher == null) {
				matcher = new SlotMatcher(id);
			}
			// squared distances between each pair of (new, old) pointers of the same tool
			int count = 0;
			for (int i = 0; i < itemCount; i++) {
				for (int j = 0; j < prevItemCount; j++) {
					PointerState.PointerSlot ps = current.slots[i];
					PointerState.PointerSlot old = previous.slots[j];
					if (ps.toolType == old.toolType) {
						long dX = ps.x - old.x;
						long dY = ps.y - old.y;
						matcher.candidates[count].current = i;
						matcher.candidates[count].previous = j;
						matcher.candidates[count].distance = dX * dX + dY * dY;
						count++;
					}
				}
			}
			// build a min-heap
			int offset = count / 2;
			while (offset != 0) {
				offset--;
				int pivot = offset;
				while (true) {
					int child = pivot * 2 + 1;
					if (child >= count)
						break;
					if (child + 1 < count
							&& matcher.candidates[child + 1].distance < matcher.candidates[child].distance)
						child++;
					if (matcher.candidates[pivot].distance <= matcher.candidates[child].distance)
						break;
					matcher.swap(pivot, child);
					pivot = child;
				}
			}
			BitSet claimedPrevious = matcher.claimedPrevious;
			claimedPrevious.clear();
			BitSet claimedCurrent = matcher.claimedCurrent;
			claimedCurrent.clear();
			BitSet used = matcher.usedIds;
			used.clear();
			int remaining = Math.min(itemCount, prevItemCount);
			boolean first = true;
			// pair the closest pointers first
			for (; count > 0 && remaining > 0; remaining--) {
				while (count > 0) {
					if (!first) {
						matcher.candidates[0].copyFrom(matcher.candidates[count]);
						int pivot = 0;
						while (true) {
							int child = pivot * 2 + 1;
							if (child >= count)
								break;
							if (child + 1 < count
									&& matcher.candidates[child + 1].distance < matcher.candidates[child].distance)
								child++;
							if (matcher.candidates[pivot].distance <= matcher.candidates[child].distance)
								break;
							matcher.swap(pivot, child);
							pivot = child;
						}
					} else {
						first = false;
					}
					count--;
					int p = matcher.candidates[0].current;
					if (!claimedCurrent.get(p)) {
						int q = matcher.candidates[0].previous;
						if (!claimedPrevious.get(q)) {
							claimedCurrent.set(p);
							claimedPrevious.set(q);
							int oldId = previous.slots[q].id;
							current.slots[p].id = oldId;
							current.indexes[oldId] = p;
							current.setBit(oldId, current.isHovering(p));
							used.set(oldId);
							break;
						}
					}
				}
			}

			// give the unmatched pointers free ids
			for (int left = itemCount - claimedCurrent.cardinality(); left != 0; left--) {
				int index = claimedCurrent.nextClearBit(0);
				if (index < id) {
					claimedCurrent.set(index);
				}
				int freeSlotId = used.nextClearBit(0);
				if (freeSlotId < id) {
					used.set(freeSlotId);
				}
				if (index < id && freeSlotId < id) {
					current.slots[index].id = freeSlotId;
					current.indexes[freeSlotId] = index;
					current.setBit(freeSlotId, current.isHovering(index));
				}
			}
		}

		final void cancelTouch() {
			changed = true;
			slotState.setActive(false);
		}

		final void incrementCount() {
			slotState.slotIndex += 1;
			changed = true;
		}

		int computeButtons() {
			int state = 0;
			if (Build.VERSION.SDK_INT >= 23) {
				if (buttons.get(0))
					state = MotionEvent.BUTTON_STYLUS_PRIMARY;
				if (buttons.get(1))
					state |= MotionEvent.BUTTON_STYLUS_SECONDARY;
				if (buttons.get(14))
					state |= MotionEvent.BUTTON_PRIMARY;
				if (buttons.get(15))
					state |= MotionEvent.BUTTON_SECONDARY;
				if (buttons.get(16))
					state |= MotionEvent.BUTTON_TERTIARY;
				if (buttons.get(20) || buttons.get(17))
					state |= MotionEvent.BUTTON_BACK;
				if (buttons.get(19) || buttons.get(18))
					state |= MotionEvent.BUTTON_FORWARD;
			}
			return state;
		}

		final int computeToolType() {
			if (buttons.get(9) || buttons.get(10)) {
				return MotionEvent.TOOL_TYPE_MOUSE;
			}
			if (buttons.get(5)) {
				return MotionEvent.TOOL_TYPE_ERASER;
			}
			if (buttons.get(4) || buttons.get(6) || buttons.get(7) || buttons.get(8)) {
				return MotionEvent.TOOL_TYPE_STYLUS;
			}
			if (buttons.get(3) || buttons.get(11) || buttons.get(12) || buttons.get(13)) {
				return MotionEvent.TOOL_TYPE_FINGER;
			}
			return MotionEvent.TOOL_TYPE_UNKNOWN;
		}

		final void resetState() {
			buttons.clear();
			for (int i = 0; i < id; i++) {
				slotIds[i] = -1;
			}
			slotState.clearAll();
			current.reset();
			previous.reset();
			currentPointers.clear();
			previousPointers.clear();
			usedIds.clear();
			changed = false;
		}

		class SlotMatcher {
			Candidate[] candidates;
			BitSet claimedPrevious;
			BitSet claimedCurrent;
			BitSet usedIds;

			SlotMatcher(int size) {
				int total = size * size;
				candidates = new Candidate[total];
				for (int i = 0; i < total; i++) {
					candidates[i] = new Candidate();
				}
				claimedPrevious = new BitSet(size);
				claimedCurrent = new BitSet(size);
				usedIds = new BitSet(size);
			}

			void swap(int i, int j) {
				int current = candidates[j].current;
				int previous = candidates[j].previous;
				long distance = candidates[j].distance;
				candidates[j].current = candidates[i].current;
				candidates[j].previous = candidates[i].previous;
				candidates[j].distance = candidates[i].distance;
				candidates[i].current = current;
				candidates[i].previous = previous;
				candidates[i].distance = distance;
			}

			class Candidate {
				int current;
				int previous;
				long distance;

				void copyFrom(Candidate other) {
					current = other.current;
					previous = other.previous;
					distance = other.distance;
				}
			}
		}

		static class TouchParams {

			boolean hasPressure;
			float pressureScale;
			int width;
			int height;
			boolean direct;
			boolean hasToolInfo;
			int axisFlags;
			int sizeMode;
			boolean sizeScaled;
			float sizeScale;
			boolean splitSize; // divide sizes by the number of pointers
			boolean sizeBiased;
			float sizeBias;
			int distanceMode;
			float distanceScale;
			int tiltCenterY;
			int tiltCenterX;
			float tiltScaleY;
			float tiltScaleX;
			Rect margins;

			TouchParams(DeviceEntry entry, EffectBuffer.State state) {
				this.hasPressure = DeviceCaps.hasPressure(entry);
				if (this.hasPressure) {
					this.pressureScale = 0.003921569F;
				}

				this.width = entry.xLength;
				this.height = entry.yLength;

				this.direct = entry.hasFlags(4);
				this.hasToolInfo = DeviceCaps.hasToolButtons(entry) || DeviceCaps.hasToolType(entry);

				this.axisFlags = 0;
				if (entry.hasAbsAxis(58)) {
					this.axisFlags |= 1;
				}
				if (entry.hasAbsAxis(24)) {
					this.axisFlags |= 2;
				}
				if (entry.hasAbsAxis(59)) {
					this.axisFlags |= 0x10;
				}
				if (entry.hasAbsAxis(25)) {
					this.axisFlags |= 0x20;
				}
				if (entry.hasAbsAxis(28)) {
					this.axisFlags |= 8;
				}
				if (!DeviceCaps.hasTouchMajor(entry) && !DeviceCaps.hasWidthMajor(entry)) {
					this.sizeMode = 1;
				} else {
					this.axisFlags |= 4;
					this.sizeMode = 2;
				}

				this.sizeScaled = false;
				this.sizeScale = 1.0f;

				this.splitSize = false;
				this.sizeBiased = false;
				this.sizeBias = 0f;

				this.distanceMode = 1;
				this.distanceScale = 1.0f;

				this.tiltCenterY = 0;
				this.tiltCenterX = 0;
				this.tiltScaleY = 0.017453292F; // degrees to radians
				this.tiltScaleX = 0.017453292F;

				this.margins = null;

				this.applyConfig(state);
			}

			final float scaleValue(float value) {
				if (this.sizeScaled) {
					value *= this.sizeScale;
				}
				if (this.sizeBiased) {
					value += this.sizeBias;
				}
				return value < 0.0f ? 0.0f : value;
			}

			final float computeScale(RotationInfo info) {
				Rect m = this.margins;
				if (m != null) {
					return info.computeScale(this.width - m.left - this.margins.right,
							this.height - this.margins.top - this.margins.bottom);
				}
				return info.computeScale(this.width, this.height);
			}

			void applyConfig(EffectBuffer.State state) {
				if (state == null)
					return;
				int mode = this.sizeMode;
				if (mode == 2 || mode == 3 || mode == 4 || mode == 5) {
					if (hasFlag(4) && state.sizeDivisor > 0) {
						this.sizeScale = 1.0f / state.sizeDivisor;
						this.sizeScaled = true;
					} else if (!hasFlag(8) || state.widthDivisor <= 0) {
						this.sizeScale = 1.0f;
						this.sizeScaled = false;
					} else {
						this.sizeScale = 1.0f / state.widthDivisor;
						this.sizeScaled = true;
					}
				} else {
					this.sizeScale = 1.0f;
					this.sizeScaled = false;
				}
				if (this.distanceMode == 1) {
					if (hasFlag(16) && state.mtDistanceScale > 0.0f) {
						this.distanceScale = state.mtDistanceScale;
					} else if (!hasFlag(32) || !(state.distanceScale > 0.0f)) {
						this.distanceScale = 1.0f;
					} else {
						this.distanceScale = state.distanceScale;
					}
				}
				if (state.left == 0 && state.top == 0 && state.right == 0 && state.bottom == 0) {
					this.margins = null;
				} else {
					if (this.margins == null)
						this.margins = new Rect();
					this.margins.set(state.left, state.top, state.right, state.bottom);
				}
				this.splitSize = state.hasFlag(1);
				this.tiltCenterX = state.tiltCenterX;
				this.tiltCenterY = state.tiltCenterY;
			}

			final boolean hasFlag(int flag) {
				return (flag & axisFlags) != 0;
			}

		}

		static class DeviceCaps {
			static boolean isMultiTouch(DeviceEntry entry) {
				return entry != null && entry.hasFlags(16);
			}

			static boolean hasPressure(DeviceEntry entry) {
				return entry != null && (entry.hasAbsAxis(24) || entry.hasAbsAxis(58));
			}

			static boolean hasToolType(DeviceEntry entry) {
				return entry != null && entry.hasAbsAxis(55);
			}

			static boolean hasTouchMajor(DeviceEntry entry) {
				return entry != null && entry.hasAbsAxis(48);
			}

			static boolean hasWidthMajor(DeviceEntry entry) {
				return entry != null && entry.hasAbsAxis(50);
			}

			static boolean hasToolButtons(DeviceEntry entry) {
				if (entry == null) {
					return false;
				}
				return entry.hasFlag(320) || entry.hasFlag(321) || entry.hasFlag(322) || entry.hasFlag(323)
						|| entry.hasFlag(324);
			}
		}

		static class PointerSlots {

			int capacity;
			boolean multiTouch;
			boolean hasToolType;
			int slotIndex; // selected slot
			BitSet activeSlots;
			PointerSlot[] slots;

			PointerSlots(int capacity, boolean multiTouch, boolean hasToolType) {
				this.capacity = capacity;
				this.multiTouch = multiTouch;
				this.hasToolType = hasToolType;
				this.slotIndex = 0;
				this.activeSlots = new BitSet(capacity);
				PointerSlot[] slots = new PointerSlot[capacity];
				for (int i = 0; i < capacity; i++)
					slots[i] = new PointerSlot();
				this.slots = slots;
			}

			PointerSlot current() {
				return slots[slotIndex];
			}

			PointerSlot slotAt(int index) {
				return slots[index];
			}

			final void setActive(boolean active) {
				if (active) {
					slots[slotIndex].addFlag(1);
					activeSlots.set(slotIndex);
				} else {
					slots[slotIndex].removeFlag(1);
					activeSlots.clear(slotIndex);
				}
			}

			final void clearAll() {
				for (int i = 0; i < capacity; i++)
					slots[i].reset();
				activeSlots.clear();
				slotIndex = 0;
			}

			static class PointerSlot {
				int flags;
				int x;
				int y;
				int touchMajor;
				int touchMinor;
				int toolMajor;
				int toolMinor;
				int orientation;
				int trackingId;
				int pressure;
				int distance;
				int toolType;
				int tiltX;
				int tiltY;
				int toolWidth;

				final void reset() {
					this.trackingId = -1;
					this.toolWidth = 0;
					this.tiltY = 0;
					this.tiltX = 0;
					this.toolType = 0;
					this.distance = 0;
					this.pressure = 0;
					this.orientation = 0;
					this.toolMinor = 0;
					this.toolMajor = 0;
					this.touchMinor = 0;
					this.touchMajor = 0;
					this.y = 0;
					this.x = 0;
					this.flags = 0;
				}

				boolean hasFlag(int i) {
					return (i & flags) != 0;
				}

				final int toolKind() {
					if (hasFlag(2)) {
						if (this.toolType == 0) {
							return MotionEvent.TOOL_TYPE_FINGER;
						}
						if (this.toolType == 1) {
							return MotionEvent.TOOL_TYPE_STYLUS;
						}
					}
					return MotionEvent.TOOL_TYPE_UNKNOWN;
				}

				final void addFlag(int v) {
					flags = v | flags;
				}

				final void removeFlag(int v) {
					flags = ~v & flags;
				}
			}
		}

		static class PointerState {

			int count;
			PointerSlot[] slots;
			BitSet hoverBits;
			BitSet touchBits;
			// pointer id to index in slots
			int[] indexes;

			PointerState(int size) {
				this.count = 0;
				this.slots = new PointerSlot[size];
				for (int x = 0; x < size; x++) {
					this.slots[x] = new PointerSlot();
				}
				this.hoverBits = new BitSet(size);
				this.touchBits = new BitSet(size);
				this.indexes = new int[size];
			}

			final void reset() {
				int x = this.slots.length;
				for (int i = 0; i < x; i++) {
					this.slots[i].reset();
				}
				this.count = 0;
				clearBits();
			}

			final void setBit(int index, boolean hovering) {
				(hovering ? hoverBits : touchBits).set(index);
			}

			final void copyFrom(PointerState old) {
				this.count = old.count;
				hoverBits.clear();
				hoverBits.or(old.hoverBits);
				touchBits.clear();
				touchBits.or(old.touchBits);
				for (int i = 0; i < this.count; i++) {
					this.slots[i].copyFrom(old.slots[i]);
					int slotId = slots[i].id;
					this.indexes[slotId] = old.indexes[slotId];
				}
			}

			final boolean isHovering(int index) {
				return slots[index].hovering;
			}

			final void clearBits() {
				hoverBits.clear();
				touchBits.clear();
			}

			static class PointerSlot {
				int id;
				int x;
				int y;
				int pressure;
				int touchMajor;
				int touchMinor;
				int toolMajor;
				int toolMinor;
				int orientation;
				int distance;
				int tiltX;
				int tiltY;
				int toolType;
				boolean hovering;
				int flags;
				boolean hasTilt;

				final void reset() {
					this.toolMinor = 0;
					this.toolMajor = 0;
					this.touchMinor = 0;
					this.touchMajor = 0;
					this.pressure = 0;
					this.y = 0;
					this.x = 0;
					this.id = 0;
					this.toolType = 0;
					this.tiltY = 0;
					this.tiltX = 0;
					this.distance = 0;
					this.orientation = 0;
					this.hovering = false;
					this.flags = 0;
					this.hasTilt = false;
				}

				// keeps the size flags of the last frame
				final void setFlags(int v) {
					this.flags = v | this.flags & 0x3c;
				}

				final void copyFrom(PointerSlot slot) {
					this.id = slot.id;
					this.x = slot.x;
					this.y = slot.y;
					this.pressure = slot.pressure;
					this.touchMajor = slot.touchMajor;
					this.touchMinor = slot.touchMinor;
					this.toolMajor = slot.toolMajor;
					this.toolMinor = slot.toolMinor;
					this.orientation = slot.orientation;
					this.distance = slot.distance;
					this.tiltX = slot.tiltX;
					this.tiltY = slot.tiltY;
					this.toolType = slot.toolType;
					this.hovering = slot.hovering;
					this.flags = slot.flags;
					this.hasTilt = slot.hasTilt;
				}

				final boolean hasAllFlags(int field) {
					return (this.flags & field) == field;
				}

				final boolean hasAnyFlag(int field) {
					return (field & this.flags) != 0;
				}
			}

		}

		static class PointerSnapshot {

			int count = 0;
			BitSet hoverBits;
			BitSet touchBits;
			MotionEvent.PointerProperties[] properties;
			MotionEvent.PointerCoords[] coords;
			int[] slotIndex;
			int buttons;

			PointerSnapshot(int size) {
				this.hoverBits = new BitSet(size);
				this.touchBits = new BitSet(size);
				this.properties = newPointerProperties(size);
				this.coords = newPointerCoords(size);
				this.slotIndex = new int[size];
				this.buttons = 0;
			}

			void clear() {
				this.count = 0;
				this.hoverBits.clear();
				this.touchBits.clear();
			}

			final void copyFrom(PointerSnapshot old) {
				this.count = old.count;
				hoverBits.clear();
				hoverBits.or(old.hoverBits);
				touchBits.clear();
				touchBits.or(old.touchBits);
				this.buttons = old.buttons;
				int id;
				for (int i = 0; i < this.count; i++) {
					this.properties[i].copyFrom(old.properties[i]);
					this.coords[i].copyFrom(old.coords[i]);
					id = this.properties[i].id;
					this.slotIndex[id] = old.slotIndex[id];
				}
			}

		}
	}

	private static class KeyRepeater {
		LinkedList<InputEventHolder> queue;
		RepeatState repeatState;
		SparseLongArray lastDownTimes;
		long lastTime;

		KeyRepeater() {
			this.queue = new LinkedList<>();
			this.repeatState = new RepeatState();
			this.lastDownTimes = new SparseLongArray();
			this.lastTime = -1;
		}

		final void clearAll() {
			this.queue.clear();
			this.repeatState.reset();
			this.lastDownTimes.clear();
			this.lastTime = -1;
		}

		final void enqueueWithRepeat(InputEventHolder event, EventPool slots, int keyState) {
			if (repeatState.keyCode != 0 && repeatState.nextRepeat >= 0) {
				// insert the repeats due before this event
				while ((event.time > repeatState.nextRepeat) && (repeatState.nextRepeat >= lastTime)) {
					InputEventHolder rep = slots.obtain();
					rep.type = InputEventHolder.TYPE_KEY_EVENT;
					rep.time = repeatState.nextRepeat;
					rep.keyEvent = new KeyEvent(repeatState.downTime, repeatState.eventTime, KeyEvent.ACTION_DOWN,
							repeatState.keyCode, repeatState.repeatCount, keyState, repeatState.deviceId,
							repeatState.scanCode, 0, repeatState.source);
					queue.add(rep);
					if (StrServ.isNavKey(repeatState.keyCode)) {
						// home and back repeat only once
						repeatState.reset();
						break;
					}
					repeatState.eventTime += KEY_PRESS_EVENT_TIME;
					repeatState.nextRepeat += KEY_PRESS_EVENT_TIME * 1000000;
					repeatState.repeatCount += 1;
				}
			}

			boolean isKeyValid = event.type == InputEventHolder.TYPE_KEY_EVENT
					&& StrServ.isPassthroughKey(event.keyEvent.getKeyCode());
			if (isKeyValid && event.keyEvent.getAction() == KeyEvent.ACTION_UP) {
				repeatState.reset();
			}
			queue.add(event);
			lastTime = event.time;

			if (isKeyValid && event.keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				// first repeat after 500 ms
				repeatState.start(event.keyEvent.getKeyCode(), event.keyEvent.getScanCode(),
						event.keyEvent.getDeviceId(), event.keyEvent.getSource(), 1, event.keyEvent.getDownTime(),
						event.keyEvent.getEventTime() + 500, 500000000L + event.time);
			}
		}

		final int size() {
			return this.queue.size();
		}

		final InputEventHolder poll() {
			return this.queue.pollFirst();
		}

		static class RepeatState {
			int keyCode;
			int scanCode;
			int deviceId;
			int repeatCount;
			int source;
			long downTime;
			long eventTime;
			long nextRepeat;

			final void reset() {
				this.keyCode = 0;
				this.nextRepeat = -1;
			}

			final void start(int keyCode, int scanCode, int deviceId, int source, int repeatCount, long downTime,
					long eventTime, long nextRepeatTime) {
				this.keyCode = keyCode;
				this.scanCode = scanCode;
				this.deviceId = deviceId;
				this.source = source;
				this.repeatCount = repeatCount;
				this.downTime = downTime;
				this.eventTime = eventTime;
				this.nextRepeat = nextRepeatTime;
			}
		}

	}

	private static boolean isRestrictedKey(int key) {
		return key < 272 || key >= 352 || (key >= 256 && key < 272) || (key >= 288 && key < 320);
	}

	private static String sha1Hex(String key) {
		if (key == null || key.length() <= 0)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = key.getBytes();
			digest.update(bytes);
			StringBuilder hash = new StringBuilder();
			for (byte b : digest.digest()) {
				hash.append(String.format("%02x", b));
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	// matches the known device entries to the connected input devices
	static boolean mapDevices(MappingState mappingState, EffectBuffer.State mapFlags, InputManager inputManager,
			Point displaySize, boolean isLandscape) {
		if (mappingState == null) {
			return false;
		}
		int[] ids = inputManager.getInputDeviceIds();
		if (ids == null)
			return false;
		Point calcSize = new Point();
		calcSize.set(isLandscape ? displaySize.y : displaySize.x, isLandscape ? displaySize.x : displaySize.y);
		synchronized (mappingState) {
			if (mappingState.entries == null || mappingState.entries.size() <= 0) {
				return false;
			}
			int entryCount = mappingState.entries.size();
			String[] identities = new String[entryCount];
			for (int i = 0; i < entryCount; i++) {
				DeviceEntry entry = mappingState.entries.get(i);
				if (entry == null) {
					identities[i] = null;
				} else {
					identities[i] = sha1Hex(entry.uniqueKey());
				}
			}
			SparseArray<InputDevice> targets = new SparseArray<>();
			int deviceId = -2;
			int bestScreenWidth = 0;
			int bestScreenHeight = 0;
			for (int id : ids) {
				InputDevice device = InputDevice.getDevice(id);
				targets.put(id, device);
				if (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
					InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X,
							InputDevice.SOURCE_TOUCHSCREEN);
					InputDevice.MotionRange rangeY = device.getMotionRange(MotionEvent.AXIS_Y,
							InputDevice.SOURCE_TOUCHSCREEN);
					int width = range != null ? (int) (range.getMax() - range.getMin()) : 0;
					int height = rangeY != null ? (int) (rangeY.getMax() - rangeY.getMin()) : 0;
					if ((deviceId == -2)
							|| (bestScreenWidth < (calcSize.x - TOUCH_DEVICE_XY_FUZZ) && bestScreenWidth < width)
							|| (bestScreenHeight < (calcSize.y - TOUCH_DEVICE_XY_FUZZ) && bestScreenHeight < height)) {
						bestScreenHeight = height;
						bestScreenWidth = width;
						deviceId = id;
					}
				}
			}
			SparseIntArray slotMap = new SparseIntArray();
			SparseIntArray sources = new SparseIntArray();
			int targetCount = targets.size();
			for (int i = 0; i < entryCount; i++) {
				DeviceEntry entry = mappingState.entries.get(i);
				if (entry == null) {
					continue;
				}
				int c = -1;
				int weight = 0;
				for (int x = 0; x < targetCount; x++) {
					InputDevice device = targets.valueAt(x);
					int t = computeWeight(entry, device, isLandscape);
					if (device.getDescriptor() != null && identities[i] != null
							&& device.getDescriptor().equals(identities[i])) {
						t += 128; // exact
					} else {
						if (device.getName() != null && entry.name != null && device.getName().equals(entry.name)
								&& entry.name.length() > 0) {
							t += 4;
						}
						if (device.getVendorId() == entry.vendor && entry.vendor != 0) {
							t += 1;
						}
						if (device.getProductId() == entry.product && entry.product != 0) {
							t += 1;
						}
					}
					if (weight < t) {
						c = x;
						weight = t;
					}
				}
				if (c >= 0) {
					int id = targets.keyAt(c);
					slotMap.put(entry.slot, id);
					InputDevice device = targets.valueAt(c);
					if (device != null) {
						sources.put(id, device.getSources());
					}
				}
			}
			mappingState.assign(slotMap, mapFlags, sources, deviceId);
		}
		return true;
	}

	// reads the device entries of the buffer into the mapping state
	private static boolean pollAndDispatch(EffectBuffer events, MappingState state) {
		if (events == null || state == null)
			return false;
		synchronized (state) {
			ArrayList<DeviceEntry> list = new ArrayList<>();
			boolean result = events.readEntries(list, true);
			if (result) {
				state.setEntries(list);
			}
			return result;
		}
	}

	// scores how well an input device fits a known device entry
	private static int computeWeight(DeviceEntry known, InputDevice device, boolean isLandscape) {
		if (known == null || device == null)
			return 0;
		int value;
		if (known.hasFlags(1)) {
			value = device.supportsSource(InputDevice.SOURCE_KEYBOARD) ? 1 : -1;
		} else {
			value = 0;
		}
		if (known.hasFlags(32)) {
			value += device.supportsSource(InputDevice.SOURCE_DPAD) ? 1 : -1;
		}
		if (known.hasFlags(4)) {
			if (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
				value++;
				InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X,
						InputDevice.SOURCE_TOUCHSCREEN);
				InputDevice.MotionRange rangeY = device.getMotionRange(MotionEvent.AXIS_Y,
						InputDevice.SOURCE_TOUCHSCREEN);
				int width = range != null ? (int) (range.getMax() - range.getMin()) : 0;
				int height = rangeY != null ? (int) (rangeY.getMax() - rangeY.getMin()) : 0;
				if (isLandscape ? height == known.xLength && width == known.yLength
						: width == known.xLength && height == known.yLength) {
					value++;
				}
			} else {
				value--;
			}
		}
		if (known.hasFlags(8)) {
			if (!device.supportsSource(InputDevice.SOURCE_MOUSE)
					&& !device.supportsSource(InputDevice.SOURCE_TRACKBALL)
					&& !device.supportsSource(InputDevice.SOURCE_TOUCHPAD)) {
				value--;
			} else {
				value++;
			}
		}
		if (known.hasFlags(256)) {
			value += device.supportsSource(InputDevice.SOURCE_JOYSTICK) ? 1 : -1;
		}
		if (known.hasFlags(64)) {
			value += device.supportsSource(InputDevice.SOURCE_GAMEPAD) ? 1 : -1;
		}
		return value;
	}

	private final static int parseIntOr(String v, int def) {
		if (v == null)
			return def;
		try {
			def = Integer.parseInt(v);
		} catch (NumberFormatException e) {
		}
		return def;
	}

	private final static void readDisplaySize(Point point, boolean verbose) {
		List<String> stdout = Shell.Runner.run("wm size");
		if (stdout != null) {
			Pattern pattern = Pattern.compile("(\\d+)\\s*x\\s*(\\d+)");
			Matcher matcher;
			Point pt = new Point(0, 0);
			for (int i = 0; i < stdout.size(); i++) {
				String line = stdout.get(i);
				if (line == null)
					continue;
				if (line.length() <= 0)
					continue;
				matcher = pattern.matcher(line);
				if (matcher.find(0)) {
					pt.x = parseIntOr(matcher.group(1), 0);
					pt.y = parseIntOr(matcher.group(2), 0);
					if (pt.x > 0 && pt.y > 0) {
						point.set(pt.x, pt.y);
					}
				}
			}
			if (point.x != 0 && point.y != 0) {
				if (verbose) {
					System.err.println("Display resolution: " + point.x + "x" + point.y);
				}
				return;
			}
		}
		if (verbose) {
			System.err.println("Failed to get display resolution!");
		}
	}

	static class EventPump implements Runnable {
		MappingState state;
		DeviceRouter routing;
		RotationInfo rotation;
		EffectBuffer.State config;
		EventPool slots;
		InputManager inputManager;
		Method injectMethod;
		int sequence; // meta state
		volatile LinkedList<PendingRequest> pendingQueue;
		PendingRequest current;
		KeyRepeater repeater;
		volatile boolean stopRequested;
		volatile boolean idle;

		EventPump(MappingState state, DeviceRouter routing, RotationInfo rotation, EffectBuffer.State config,
				EventPool eventPool, InputManager inputManager, Method injectMethod) {
			this.state = state;
			this.routing = routing;
			this.rotation = rotation;
			this.config = config;
			this.slots = eventPool;
			this.inputManager = inputManager;
			this.injectMethod = injectMethod;
			this.sequence = 0;
			this.pendingQueue = new LinkedList<>();
			this.current = null;
			this.repeater = new KeyRepeater();
			this.stopRequested = false;
			this.idle = true;
		}

		// reads events until the next frame or key; returns the next index
		private int processEvents(int index, Cursor cursor) {
			for (; index < current.request.getCount(); index++) {
				if (current.request.readEvent(cursor.event, index)) {
					cursor.offsetMs += (long) cursor.event.microseconds;
					short device = cursor.event.devId;
					int source;
					TouchTracker slot;
					synchronized (state) {
						source = state.getSlotFor(device);
						slot = state.getSlot(device);
					}
					if (cursor.event.type == 0) {
						if (cursor.event.code != 0) {
							if (cursor.event.code == 2 && slot != null) {
								slot.incrementCount();
							}
							continue;
						}
						if (slot != null) {
							slot.processFrame(slots, repeater, rotation, sequence, source, cursor.eventTime(),
									cursor.eventNanos());
						}
					} else {
						if (cursor.event.type == 4) {
							continue;
						}
						if (cursor.event.type != 1) {
							if (cursor.event.type == 3 && slot != null) {
								slot.handleAbs(cursor.event.code, cursor.event.value);
							}
							continue;
						}
						if (cursor.event.devId == 257) {
							if (!sendKey(cursor.event.code, device, source, cursor)) {
								continue;
							}
						} else {
							if (!isRestrictedKey(cursor.event.code)) {
								if (slot != null) {
									slot.setButton((int) cursor.event.code, cursor.event.value);
								}
								continue;
							}
							if (!sendKey(KeyCodes.fromScanCode(cursor.event.code), device, source, cursor)) {
								continue;
							}
						}
					}
					index++;
					return index;
				}
			}
			return index;
		}

		boolean sendKey(int key, int device, int deviceId, Cursor cursor) {
			if (key == 0)
				return false;
			long eventTime = cursor.eventTime();
			InputEventHolder holder = slots.obtain();
			holder.time = cursor.eventNanos();
			holder.type = InputEventHolder.TYPE_KEY_EVENT;
			boolean down = cursor.event.value != 0;
			long downTime;
			if (down) {
				state.setTimestamp(device, eventTime);
				downTime = eventTime;
			} else {
				downTime = state.getTimestamp(device, eventTime);
			}
			if (deviceId == -2) {
				deviceId = -1;
			}
			holder.keyEvent = new KeyEvent(downTime, eventTime, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
					key, 0, sequence, deviceId, cursor.event.code, 0,
					pickKeySource(state.valueOrDefault(deviceId, 0)));
			repeater.enqueueWithRepeat(holder, slots, sequence);
			sequence = mapKeyCode(sequence, key, down);
			return true;
		}

		boolean enqueue(EffectBuffer buf, SocketChannel channel, boolean increment, boolean resume) {
			if (buf == null || buf.getCount() <= 0)
				return false;
			if (resume)
				stopRequested = false;
			synchronized (this) {
				SocketChannel toClose = channel;
				if (increment) {
					// hand the channel to a request that has none
					if (current != null && current.channel == null) {
						current.channel = channel;
						toClose = null;
					} else {
						for (int i = 0, x = pendingQueue.size(); i < x; i++) {
							PendingRequest request = pendingQueue.get(i);
							if (request != null && request.channel == null) {
								request.channel = channel;
								toClose = null;
								break;
							}
						}
					}
				}
				pendingQueue.addLast(new PendingRequest(buf, toClose));
				return true;
			}
		}

		@Override
		public void run() {
			Cursor cursor = new Cursor(SystemClock.uptimeMillis(), System.nanoTime());
			while (true) {
				synchronized (this) {
					this.current = pendingQueue.pollFirst();
					if (this.stopRequested || this.current == null) {
						if (current != null && current.channel != null) {
							writeTertiary(current.channel);
						}
						current = null;
						// release all keys and pointers still down
						sequence = routing.dispatchKeys(inputManager, injectMethod, sequence);
						synchronized (state) {
							state.releaseSlots();
						}
						while (pendingQueue.size() > 0) {
							PendingRequest request = pendingQueue.pollFirst();
							if (request != null && request.channel != null) {
								if (this.stopRequested) {
									writeTertiary(request.channel);
									continue;
								}
								writeHeader(request.channel);
							}
						}
						pendingQueue.clear();
						slots.recycleAll();
						repeater.clearAll();
						sequence = 0;
						idle = true;
						return;
					}
				}
				if (this.current.request != null) {
					int index;
					if (this.current.request.getDelay() > 0) {
						cursor.offsetMs += (long) this.current.request.getDelay();
						index = processEvents(0, cursor);
						while (true) {
							long through = cursor.startNanos + cursor.offsetMs * 1000000L - System.nanoTime();
							if (through >= 200000000L && !stopRequested) {
								try {
									Thread.sleep(200L);
								} catch (InterruptedException e) {
								}
								continue;
							}
							if (through >= 1L && !stopRequested) {
								try {
									Thread.sleep(through / 1000000L, (int) (through % 1000000L));
								} catch (InterruptedException e) {
								}
							}
							break;
						}
					} else {
						index = processEvents(0, cursor);
					}
					do {
						if (stopRequested)
							break;
						InputEventHolder eventHolder = repeater.size() > 0 ? repeater.poll() : null;
						if (eventHolder != null) {
							long through;
							while (true) {
								through = eventHolder.time - System.nanoTime();
								if (through < 200000000L || stopRequested)
									break;
								try {
									Thread.sleep(200L);
								} catch (InterruptedException e) {
								}
							}
							if (through >= 1L && !stopRequested) {
								try {
									Thread.sleep(through / 1000000L, (int) (through % 1000000L));
								} catch (InterruptedException e) {
								}
							}
							if (!stopRequested) {
								if (eventHolder.inject(inputManager, injectMethod)) {
									eventHolder = this.routing.routeEvent(eventHolder);
								}
								slots.release(eventHolder, true);
							}
						}
						if (stopRequested)
							break;
						index = processEvents(index, cursor);
					} while (index < this.current.request.getCount() || repeater.size() > 0);
				} else {
					stopRequested = true;
				}
				if (stopRequested) {
					writeTertiary(this.current.channel);
					continue;
				}
				writeHeader(this.current.channel);
			}
		}

		class Cursor {
			long startMillis;
			long startNanos;
			long offsetMs;
			EffectBuffer.InputEvent2 event;

			Cursor(long startMillis, long startNanos) {
				this.startMillis = startMillis;
				this.startNanos = startNanos;
				this.offsetMs = 0L;
				this.event = new EffectBuffer.InputEvent2();
			}

			long eventTime() {
				return startMillis + offsetMs;
			}

			long eventNanos() {
				return startNanos + offsetMs * 1000000L;
			}
		}

		private static class PendingRequest {
			EffectBuffer request;
			SocketChannel channel;

			PendingRequest(EffectBuffer buffer, SocketChannel toClose) {
				this.request = buffer;
				this.channel = toClose;
			}

		}
	}

	private static class InputEventHolder {
		public static final byte TYPE_KEY_EVENT = 1;
		public static final byte TYPE_POINTER_EVENT = 0;

		long time = -1;
		int type = -1;
		KeyEvent keyEvent = null;
		MotionEvent motionEvent = null;

		InputEventHolder() {
		}

		final void recycle() {
			this.time = -1;
			this.type = -1;
			this.keyEvent = null;
			if (this.motionEvent != null) {
				this.motionEvent.recycle();
			}
			this.motionEvent = null;
		}

		boolean inject(InputManager inputManager, Method injector) {
			try {
				if (this.type == TYPE_KEY_EVENT && this.keyEvent != null) {
					StrServ.injectKey(inputManager, injector, this.keyEvent, false);
				} else if (this.type == TYPE_POINTER_EVENT && this.motionEvent != null) {
					StrServ.injectMotion(inputManager, injector, this.motionEvent, false);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

	}

	private static class EventPool {

		LinkedList<InputEventHolder> pool;

		EventPool(int capacity) {
			int c = 0;
			this.pool = new LinkedList<>();
			while (c < capacity) {
				pool.add(new InputEventHolder());
				c += 1;
			}
		}

		final void recycleAll() {
			for (InputEventHolder holder : pool) {
				if (holder != null) {
					holder.recycle();
				}
			}
		}

		final void release(InputEventHolder holder, boolean recycle) {
			if (holder == null)
				return;
			if (this.pool.size() < maxPoolSize) {
				if (recycle)
					holder.recycle();
				this.pool.add(holder);
			}
		}

		final InputEventHolder obtain() {
			InputEventHolder event = this.pool.pollFirst();
			if (event == null)
				event = new InputEventHolder();
			return event;
		}

	}

	static class DeviceRouter {
		// device id to key state
		KeyState[] states = null;
		// state of events without a device
		KeyState wildcardState = null;

		int dispatchKeys(InputManager inputManager, Method injector, int meta) {
			if (this.wildcardState != null && wildcardState.hasPressedKeys()) {
				meta = wildcardState.flushKeys(inputManager, injector, -1, meta);
			}
			for (int i = 0; states != null && i < states.length; i++) {
				if (states[i] != null && states[i].hasPressedKeys()) {
					meta = states[i].flushKeys(inputManager, injector, i, meta);
				}
			}
			for (int i = 0; states != null && i < states.length; i++) {
				if (states[i] != null) {
					states[i].flushMotion(inputManager, injector, i, meta);
				}
			}
			return meta;
		}

		// keeps the latest motion event of each device and returns the one it replaces
		InputEventHolder routeEvent(InputEventHolder wrapper) {
			if (wrapper == null)
				return null;
			if (wrapper.type == InputEventHolder.TYPE_POINTER_EVENT) {
				if (wrapper.motionEvent == null)
					return wrapper;
				KeyState state = stateFor(wrapper.motionEvent.getDeviceId());
				if (state == null)
					return wrapper;
				return state.swapPending(wrapper);
			}
			if (wrapper.type == InputEventHolder.TYPE_KEY_EVENT) {
				if (wrapper.keyEvent == null)
					return wrapper;
				int action = wrapper.keyEvent.getAction();
				if (action != KeyEvent.ACTION_UP && action != KeyEvent.ACTION_DOWN) {
					return wrapper;
				}
				KeyState state = stateFor(wrapper.keyEvent.getDeviceId());
				if (state == null)
					return wrapper;
				state.setKey(wrapper.keyEvent.getDownTime(), wrapper.keyEvent.getKeyCode(),
						wrapper.keyEvent.getAction() == KeyEvent.ACTION_DOWN);
			}
			return wrapper;
		}

		void releaseAll() {
			for (int i = 0; i < states.length; i++) {
				if (states[i] != null)
					states[i].reset();
			}
			this.wildcardState.reset();
		}

		void removeState(int id) {
			if (states != null && id >= 0 && id < states.length) {
				states[id] = null;
			}
		}

		void addState(int id, int flags) {
			if (states == null) {
				states = new KeyState[id + 1];
			} else if (id >= states.length) {
				KeyState[] oldStates = states;
				states = new KeyState[id + 1];
				for (int i = 0; i < oldStates.length; i++) {
					states[i] = oldStates[i];
				}
			}
			states[id] = new KeyState(flags);
		}

		void syncWith(MappingState state) {
			this.wildcardState = new KeyState(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
			if (state == null || state.slotIndex == null || state.maxId < 0) {
				states = null;
				return;
			}
			int slot = 0;
			states = new KeyState[state.maxId + 1];
			for (int i = 0; i < state.slotIndex.length; i++) {
				slot = state.slotIndex[i];
				if (slot >= 0 && states[slot] == null) {
					states[slot] = new KeyState(state.valueOrDefault(slot, 0));
				}
			}
		}

		KeyState stateFor(int slot) {
			if (this.states == null)
				return null;
			if (slot == -1)
				return this.wildcardState;
			if (slot >= 0) {
				if (this.states.length > slot)
					return this.states[slot];
			}
			return null;
		}

	}

	private static class KeyState {

		int flags;
		BitSet pressedKeys;
		long downTime;
		InputEventHolder pendingEvent;

		KeyState(int flags) {
			this.flags = flags;
			this.pressedKeys = new BitSet(KeyEvent.getMaxKeyCode() + 1);
			this.downTime = -1;
			this.pendingEvent = null;
		}

		final InputEventHolder swapPending(InputEventHolder event) {
			InputEventHolder old = pendingEvent;
			pendingEvent = event;
			return old;
		}

		final void reset() {
			this.pressedKeys.clear();
			this.downTime = -1;
			this.pendingEvent = null;
		}

		final void setKey(long downTime, int key, boolean down) {
			if (key <= 0 || key > pressedKeys.size()) {
				return;
			}
			if (down) {
				this.downTime = downTime;
				this.pressedKeys.set(key);
			} else {
				this.pressedKeys.clear(key);
			}
		}

		// lifts all pointers of the last motion event
		final void flushMotion(InputManager inputManager, Method injector, int deviceId, int meta) {
			if (pendingEvent == null)
				return;
			if (pendingEvent.motionEvent == null)
				return;
			MotionEvent event = pendingEvent.motionEvent;
			int count = event.getPointerCount();
			if (count > 0 && event.getAction() != MotionEvent.ACTION_UP) {
				MotionEvent.PointerProperties[] pointerProperties = newPointerProperties(count);
				MotionEvent.PointerCoords[] pointerCoords = newPointerCoords(count);
				int[] toRelease = new int[32];
				BitSet needsRelease = new BitSet(32);
				float xPrec = event.getXPrecision();
				float yPrec = event.getYPrecision();
				for (int i = 0; i < count; i++) {
					event.getPointerProperties(i, pointerProperties[i]);
					event.getPointerCoords(i, pointerCoords[i]);
					int pid = pointerProperties[i].id;
					toRelease[pid] = i;
					needsRelease.set(pid);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
					needsRelease.clear(event.getPointerId(event.getActionIndex()));
				}

				try {
					if (!needsRelease.isEmpty()) {
						long currentTime = event.getDownTime();
						for (int id = needsRelease.nextSetBit(0); id >= 0; id = needsRelease.nextSetBit(id + 1)) {
							long time = SystemClock.uptimeMillis();
							int src = StrServ.pickMotionSource(flags);
							MotionEvent moveOff = TouchTracker.obtainEvent(time, meta, 0, deviceId, src,
									MotionEvent.ACTION_POINTER_UP, id, needsRelease, toRelease, pointerCoords,
									pointerProperties, xPrec, yPrec, currentTime);
							if (moveOff == null)
								return;
							StrServ.injectMotion(inputManager, injector, moveOff, false);
							moveOff.recycle();
							needsRelease.clear(id);
						}
					}
				} catch (Exception e) {
				}
				pendingEvent.recycle();
			} else {
				pendingEvent.recycle();
			}
			pendingEvent = null;
		}

		// sends key ups for all pressed keys
		final int flushKeys(InputManager inputManager, Method injector, int deviceId, int meta) {
			if (this.downTime < 0)
				this.downTime = SystemClock.uptimeMillis();
			try {
				for (int keyCode = pressedKeys.nextSetBit(0); keyCode >= 0;
						keyCode = pressedKeys.nextSetBit(keyCode + 1)) {
					if (keyCode <= 0 || keyCode > KeyEvent.getMaxKeyCode())
						continue;
					long now = SystemClock.uptimeMillis();
					KeyEvent keyBack = new KeyEvent(downTime, now, KeyEvent.ACTION_UP, keyCode, 0, meta, deviceId, 0,
							0, InputDevice.SOURCE_KEYBOARD);
					StrServ.injectKey(inputManager, injector, keyBack, false);
					meta = StrServ.mapKeyCode(meta, keyCode, false);
				}
			} catch (Exception e) {
			}
			this.pressedKeys.clear();
			this.downTime = -1;

			return meta;
		}

		final boolean hasPressedKeys() {
			return !this.pressedKeys.isEmpty();
		}

	}

	private static void closeSocket(Socket socket) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static void logError(String message) {
		Log.e("FRep/SubStrServ", message);
	}

	private static byte[] readBootReason() {
		List<String> stdout = Shell.Runner.run("getprop persist.sys.boot.reason.history");
		String toHash = null;
		if (stdout != null) {
			for (int i = 0; i < stdout.size(); i++) {
				String line = stdout.get(i);
				if (line == null)
					continue;
				if (line.length() <= 0)
					continue;
				if (toHash == null) {
					toHash = line;
				} else {
					toHash += "-" + line;
				}
			}
		}
		byte[] hash = null;
		if (toHash == null || toHash.length() <= 5) {
			// boot time in milliseconds
			toHash = "" + (System.currentTimeMillis() - SystemClock.elapsedRealtime());
		} else {
			hash = ("_" + (toHash.length() > 0x50 ? toHash.substring(0, 0x50) : toHash)).getBytes();
			for (int i = 0; i < hash.length; i++) {
				if (hash[i] == 0x20)
					hash[i] = 0x5f;
			}
			return hash;
		}
		hash = toHash.getBytes();
		return hash;
	}

	static void writePid(SocketChannel channel) {
		ByteBuffer buffer = ByteBuffer.wrap(pidBytes).order(ByteOrder.LITTLE_ENDIAN);
		int pid = 0;
		try {
			pid = android.os.Process.myPid();
		} catch (Exception e) {
		}
		buffer.putInt(pid);
		buffer.position(0);

		if (channel == null) {
			return;
		}
		if (channel.isConnected()) {
			try {
				channel.write(buffer);
			} catch (IOException e1) {
			}
		}
		buffer.position(0);
		buffer.putInt(0);
	}

	static void writeHeader(SocketChannel channel) {
		if (channel == null)
			return;
		if (channel.isConnected()) {
			StrServ.starBuffer.position(0);
			try {
				channel.write(StrServ.starBuffer);
			} catch (IOException e) {
			}
		}
		StrServ.starBuffer.position(0);
		StrServ.closeChannel(channel);
	}

	private static void writeSecondary(SocketChannel channel) {
		if (channel == null)
			return;
		if (channel.isConnected()) {
			StrServ.bBuffer.position(0);
			try {
				channel.write(StrServ.bBuffer);
			} catch (IOException e) {
			}
		}
		StrServ.bBuffer.position(0);
		StrServ.closeChannel(channel);
	}

	// the reply to the version request: a name packet ('v') holding NAME
	private static void writeName(SocketChannel channel) {
		ByteBuffer packet = ByteBuffer.allocate(17 + NAME.length()).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) 'v').putInt(0).putInt(NAME.length()).putInt(0).putInt(0).put(NAME.getBytes());
		packet.position(0);
		try {
			channel.write(packet);
		} catch (IOException e) {
		}
		StrServ.closeChannel(channel);
	}

	private static void writeTertiary(SocketChannel channel) {
		if (channel == null)
			return;
		if (channel.isConnected()) {
			StrServ.ackBuffer.position(0);
			try {
				channel.write(StrServ.ackBuffer);
			} catch (IOException e) {
			}
		}
		StrServ.ackBuffer.position(0);
		StrServ.closeChannel(channel);
	}

	private static void closeChannel(SocketChannel channel) {
		if (channel == null) {
			return;
		}
		try {
			channel.close();
		} catch (IOException e) {
		}
	}

	private static boolean connectSocket(Socket socket) {
		if (socket == null)
			return false;
		try {
			if (socket.isConnected())
				return true;
			socket.connect(new InetSocketAddress(System.getProperty("strserv.host", "127.0.0.1"), Integer.getInteger("strserv.port", PMGR_PORT)));
			socket.setReceiveBufferSize(BUFFER_SIZE);
			socket.setSendBufferSize(BUFFER_SIZE);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static int exchangeData(Socket socket, byte[] buf1, byte[] buf2) {
		if (buf1 == null || buf1.length == 0 || buf2 == null || buf2.length == 0)
			return -1;
		int offset = 0;
		if (socket == null || !socket.isConnected())
			return offset;
		try {
			OutputStream out = socket.getOutputStream();
			out.write(buf1);
			out.flush();
			socket.shutdownOutput();

			InputStream in = socket.getInputStream();
			int count;
			do {
				count = in.read(buf2, offset, BUFFER_SIZE - offset);
				if (count < 0) {
					return offset;
				}
				offset += count;
			} while (count < BUFFER_SIZE);
		} catch (IOException e) {
			return -1;
		}
		return offset;
	}

	private static int queryServer(byte[] args, byte[] buf) {
		Socket client = new Socket();
		int canLaunch;
		if (connectSocket(client)) {
			canLaunch = exchangeData(client, args, buf);
		} else {
			canLaunch = -1;
		}
		closeSocket(client);
		return canLaunch;
	}

	private static void closeServer(ServerSocketChannel server) {
		if (server != null && server.isOpen()) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
	}

	private static ServerSocketChannel openServerChannel(int port) {
		ServerSocketChannel server = null;
		try {
			server = ServerSocketChannel.open();
		} catch (IOException e1) {
		}
		if (server == null)
			return null;
		try {
			server.socket().setReuseAddress(true);
			server.socket().bind(new InetSocketAddress(System.getProperty("strserv.host", "127.0.0.1"), port));
			return server;
		} catch (IOException e) {
		}
		try {
			server.close();
		} catch (IOException e) {
		}
		// ask the server holding the port to quit
		byte[] buf = new byte[BUFFER_SIZE];
		byte[] reason = readBootReason();
		if (reason != null && reason.length > 0) {
			byte[] args = new byte[reason.length + 1];
			args[0] = 0x5f;
			System.arraycopy(reason, 0, args, 1, reason.length);
			queryServer(args, buf);
		} else {
			queryServer(new byte[] { 0x45 }, buf);
		}
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		try {
			server = ServerSocketChannel.open();
			if (server != null)
				server.socket().bind(new InetSocketAddress(System.getProperty("strserv.host", "127.0.0.1"), port));
		} catch (IOException e) {
			return null;
		}
		return server;
	}

	private static boolean matchBytes(ByteBuffer client, byte[] real) {
		if (client == null || real == null || real.length <= 0)
			return false;
		client.position(0);
		for (int i = 0; i < real.length; i++) {
			if (client.get() != real[i]) {
				client.position(0);
				return false;
			}
		}
		return true;
	}

	private static final long parseLongOr(String v, long def) {
		if (v == null)
			return def;
		try {
			def = Long.parseLong(v);
		} catch (NumberFormatException e) {
		}
		return def;
	}

	// compares the boot identity after the first byte of the request
	private static boolean checkHeader(ByteBuffer client) {
		if (client == null)
			return false;
		byte[] bootReason = readBootReason();
		if (bootReason == null || bootReason.length <= 0)
			return false;
		client.position(1);
		if (bootReason[0] == 0x5f) {
			for (int i = 0; i < bootReason.length; i++) {
				if (client.get() != bootReason[i]) {
					client.position(0);
					return false;
				}
			}
		} else {
			String item = new String(bootReason);
			int itemLen = item.length();
			long l = parseLongOr(item, 0);
			if (itemLen <= 0 || l <= 0) {
				client.position(0);
				return false;
			}
			byte[] bootArg = new byte[itemLen];
			client.get(bootArg, 0, itemLen);
			String value = new String(bootArg);
			long l2 = parseLongOr(value, 0);
			if (value.length() <= 0 || l2 <= 0) {
				client.position(0);
				return false;
			}
			// boot times may differ slightly
			if (Math.abs(l2 - l) > 2) {
				client.position(0);
				return false;
			}
		}
		client.position(0);
		return true;
	}

	private static final boolean isNavKey(int keyCode) {
		return KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
	}

	// keys that repeat while held
	private static final boolean isPassthroughKey(int keyCode) {
		if (KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_BACK == keyCode)
			return true;
		if (7 <= keyCode && keyCode <= 25)
			return true;
		if (29 <= keyCode && keyCode <= 62)
			return true;
		if (66 <= keyCode && keyCode <= 77)
			return true;
		if (81 == keyCode)
			return true;
		if (92 <= keyCode && keyCode <= 93)
			return true;
		if (111 == keyCode || 116 == keyCode || 122 == keyCode || 124 == keyCode)
			return true;
		if (131 <= keyCode && keyCode <= 142)
			return true;
		return 144 <= keyCode && keyCode <= 163;
	}

	private static String extractSign(String[] args) {
		if (args == null || args.length <= 0)
			return null;
		String sign = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg == null || arg.length() <= 0)
				continue;
			int indexOf = arg.indexOf("=");
			String key = indexOf <= 0 ? arg : arg.substring(0, indexOf);
			String value = null;
			if (indexOf > 0 && indexOf + 1 < arg.length()) {
				value = arg.substring(indexOf + 1);
			}
			if (key.equals("sign") && value != null) {
				sign = value.length() > 16 ? value.substring(0, 16) : value;
			}
		}
		return sign;
	}

	private static boolean runServer(String sign)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		if (sign == null || sign.length() <= 0)
			return false;
		final byte[] signBytes = sign.getBytes();
		final IWindowManager windowManager = getWindowManager();
		final IDisplayManager displayManager = getDisplayManager();
		final InputManager inputManager = (InputManager) InputManager.class.getDeclaredMethod("getInstance")
				.invoke(null);
		if (countInputDevices(inputManager) <= 0) {
			System.err.println("Failed to initialize input devices.");
			return false;
		}
		KeyCharacterMap.load(-1);
		Method injectMethod = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
		final ServerSocketChannel server = openServerChannel(Integer.getInteger("strserv.port", PMGR_PORT));
		if (server == null) {
			System.err.println("Failed to initialize server.");
			return false;
		}
		// the pid file the app reads (ServerUtil.findRunningPid): "<pid> <start ms>", in the working
		// directory unless the system property strserv.pid names it; gone when the helper quits
		final File pidFile = new File(System.getProperty("strserv.pid", "strserv.pid"));
		try (FileOutputStream out = new FileOutputStream(pidFile)) {
			out.write((android.os.Process.myPid() + " " + System.currentTimeMillis()).getBytes());
		} catch (IOException e) {
			System.err.println("Failed to write " + pidFile);
		}
		final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		Looper.prepare();
		mainLooper = Looper.myLooper();
		final RotationInfo rotationInfo = new RotationInfo(getRotation(displayManager));
		final EffectBuffer.State config = new EffectBuffer.State();
		EventPool eventPool = new EventPool(8);
		final MappingState mappingState = new MappingState();
		final DeviceRouter router = new DeviceRouter();
		InputManager.InputDeviceListener listener = new InputManager.InputDeviceListener() {
			@Override
			public void onInputDeviceAdded(int deviceId) {
				Point point = new Point(0, 0);
				readDisplaySize(point, false);
				mapDevices(mappingState, config, inputManager, point, rotationInfo.isLandscape());
				router.addState(deviceId, mappingState.valueOrDefault(deviceId, 0));
			}

			@Override
			public void onInputDeviceChanged(int deviceId) {
			}

			@Override
			public void onInputDeviceRemoved(int deviceId) {
				Point point = new Point(0, 0);
				readDisplaySize(point, false);
				mapDevices(mappingState, config, inputManager, point, rotationInfo.isLandscape());
				router.removeState(deviceId);
			}
		};
		inputManager.registerInputDeviceListener(listener, new Handler(mainLooper));
		final EventPump pump = new EventPump(mappingState, router, rotationInfo, config, eventPool, inputManager,
				injectMethod);
		new Thread(new Runnable() {
			@Override
			public void run() {
				IRotationWatcher watcher = new IRotationWatcher.Stub() {
					@Override
					public void onRotationChanged(int rotation) {
						rotationInfo.setRotation(getRotation(displayManager));
						rotationInfo.refreshSize();
					}
				};
				boolean watching = watchRotation(windowManager, watcher);
				while (true) {
					SocketChannel client;
					try {
						client = server.accept();
					} catch (IOException e) {
						break;
					}
					if (client == null)
						continue;
					buffer.clear();
					int read = 0;
					try {
						// the request ends where the client shuts its output
						for (int n; (n = client.read(buffer)) > 0; )
							read += n;
					} catch (IOException e) {
						closeChannel(client);
						continue;
					}
					if (read <= 0) {
						closeChannel(client);
						continue;
					}
					// a newly started server asks this one to quit
					byte command = buffer.get(0);
					if ((command == 0x5f || command == 0x45) && checkHeader(buffer)) {
						writeSecondary(client);
						break;
					}
					if (!matchBytes(buffer, signBytes)) {
						writeTertiary(client);
						continue;
					}
					// the app's version request, its stop request and its request to stop the play
					byte request = buffer.get(signBytes.length);
					if (request == 0x56) {
						writeName(client);
						continue;
					}
					if (request == 0x53) {
						pump.stopRequested = true;
						writeSecondary(client);
						continue;
					}
					if (request == 0x45) {
						writeSecondary(client);
						break;
					}
					// the app's calibration (EffectBuffer.State 'c'): the touchscreen's margins, for its slots
					if (request == 0x63) {
						buffer.position(signBytes.length + 2);
						config.read(buffer);
						if (mappingState.slots != null)
							mappingState.updateSlots(config);
						writeHeader(client);
						continue;
					}
					EffectBuffer effect = new EffectBuffer(buffer.get(), buffer);
					boolean table;
					// the entries and the slots mapped from them change in one hold, as the pump reads them
					synchronized (mappingState) {
						table = pollAndDispatch(effect, mappingState);
						if (table) {
							Point point = new Point(0, 0);
							readDisplaySize(point, false);
							mapDevices(mappingState, config, inputManager, point, rotationInfo.isLandscape());
						}
					}
					if (table) {
						router.syncWith(mappingState);
						// a device table holds no events to play
						writeHeader(client);
						continue;
					}
					if (!pump.enqueue(effect, client, false, true)) {
						writeTertiary(client);
						continue;
					}
					if (pump.idle) {
						pump.idle = false;
						new Thread(pump).start();
					}
				}
				if (watching) {
					removeRotationWatcher(windowManager, watcher);
				}
				pump.stopRequested = true;
				mainLooper.quit();
			}
		}, "substrmain").start();
		Looper.loop();
		inputManager.unregisterInputDeviceListener(listener);
		closeServer(server);
		pidFile.delete();
		return true;
	}

	public static void main(String[] args) {
		System.err.println(NAME);
		if (Build.VERSION.SDK_INT < 29) {
			System.err.println("Only for Android 10 or later. exit.");
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String sign = null;
		String line = null;
		while (true) {
			boolean finished = false;
			try {
				String input = reader.readLine();
				if (input != null) {
					line = input.trim();
					if (line.length() <= 0) {
						continue;
					}
				}
				reader.close();
				sign = extractSign(new String[] { line });
			} catch (IOException e) {
			}
			try {
				finished = runServer(sign);
			} catch (Exception e) {
				logError("StrServ " + e.getMessage());
				System.err.println("StrServ " + e.getMessage());
			}
			if (finished) {
				logError("StrServ Finished.");
				System.err.println("StrServ Finished.");
			}
			return;
		}
	}

}

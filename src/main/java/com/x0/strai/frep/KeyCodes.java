package com.x0.strai.frep;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Linux input key codes (EV_KEY) to Android key codes, as the generic key layout maps them.
 */
final class KeyCodes {

	// Linux key code, Android key code
	private static final int[] PAIRS = {
		1, KeyEvent.KEYCODE_ESCAPE, 11, KeyEvent.KEYCODE_0, 12, KeyEvent.KEYCODE_MINUS,
		13, KeyEvent.KEYCODE_EQUALS, 14, KeyEvent.KEYCODE_DEL, 15, KeyEvent.KEYCODE_TAB,
		26, KeyEvent.KEYCODE_LEFT_BRACKET, 27, KeyEvent.KEYCODE_RIGHT_BRACKET, 28, KeyEvent.KEYCODE_ENTER,
		29, KeyEvent.KEYCODE_CTRL_LEFT, 39, KeyEvent.KEYCODE_SEMICOLON, 40, KeyEvent.KEYCODE_APOSTROPHE,
		41, KeyEvent.KEYCODE_GRAVE, 42, KeyEvent.KEYCODE_SHIFT_LEFT, 43, KeyEvent.KEYCODE_BACKSLASH,
		51, KeyEvent.KEYCODE_COMMA, 52, KeyEvent.KEYCODE_PERIOD, 53, KeyEvent.KEYCODE_SLASH,
		54, KeyEvent.KEYCODE_SHIFT_RIGHT, 55, KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 56, KeyEvent.KEYCODE_ALT_LEFT,
		57, KeyEvent.KEYCODE_SPACE, 58, KeyEvent.KEYCODE_CAPS_LOCK, 69, KeyEvent.KEYCODE_NUM_LOCK,
		70, KeyEvent.KEYCODE_SCROLL_LOCK, 71, KeyEvent.KEYCODE_NUMPAD_7, 72, KeyEvent.KEYCODE_NUMPAD_8,
		73, KeyEvent.KEYCODE_NUMPAD_9, 74, KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 75, KeyEvent.KEYCODE_NUMPAD_4,
		76, KeyEvent.KEYCODE_NUMPAD_5, 77, KeyEvent.KEYCODE_NUMPAD_6, 78, KeyEvent.KEYCODE_NUMPAD_ADD,
		79, KeyEvent.KEYCODE_NUMPAD_1, 80, KeyEvent.KEYCODE_NUMPAD_2, 81, KeyEvent.KEYCODE_NUMPAD_3,
		82, KeyEvent.KEYCODE_NUMPAD_0, 83, KeyEvent.KEYCODE_NUMPAD_DOT, 85, KeyEvent.KEYCODE_ZENKAKU_HANKAKU,
		86, KeyEvent.KEYCODE_BACKSLASH, 87, KeyEvent.KEYCODE_F11, 88, KeyEvent.KEYCODE_F12,
		89, KeyEvent.KEYCODE_RO, 92, KeyEvent.KEYCODE_HENKAN, 93, KeyEvent.KEYCODE_KATAKANA_HIRAGANA,
		94, KeyEvent.KEYCODE_MUHENKAN, 95, KeyEvent.KEYCODE_NUMPAD_COMMA, 96, KeyEvent.KEYCODE_NUMPAD_ENTER,
		97, KeyEvent.KEYCODE_CTRL_RIGHT, 98, KeyEvent.KEYCODE_NUMPAD_DIVIDE, 99, KeyEvent.KEYCODE_SYSRQ,
		100, KeyEvent.KEYCODE_ALT_RIGHT, 102, KeyEvent.KEYCODE_MOVE_HOME, 103, KeyEvent.KEYCODE_DPAD_UP,
		104, KeyEvent.KEYCODE_PAGE_UP, 105, KeyEvent.KEYCODE_DPAD_LEFT, 106, KeyEvent.KEYCODE_DPAD_RIGHT,
		107, KeyEvent.KEYCODE_MOVE_END, 108, KeyEvent.KEYCODE_DPAD_DOWN, 109, KeyEvent.KEYCODE_PAGE_DOWN,
		110, KeyEvent.KEYCODE_INSERT, 111, KeyEvent.KEYCODE_FORWARD_DEL, 113, KeyEvent.KEYCODE_VOLUME_MUTE,
		114, KeyEvent.KEYCODE_VOLUME_DOWN, 115, KeyEvent.KEYCODE_VOLUME_UP, 116, KeyEvent.KEYCODE_POWER,
		117, KeyEvent.KEYCODE_NUMPAD_EQUALS, 119, KeyEvent.KEYCODE_BREAK, 121, KeyEvent.KEYCODE_NUMPAD_COMMA,
		124, KeyEvent.KEYCODE_YEN,
		125, KeyEvent.KEYCODE_META_LEFT, 126, KeyEvent.KEYCODE_META_RIGHT, 127, KeyEvent.KEYCODE_MENU,
		128, KeyEvent.KEYCODE_MEDIA_STOP, 133, KeyEvent.KEYCODE_COPY, 135, KeyEvent.KEYCODE_PASTE,
		137, KeyEvent.KEYCODE_CUT, 138, KeyEvent.KEYCODE_HELP, 139, KeyEvent.KEYCODE_MENU,
		140, KeyEvent.KEYCODE_CALCULATOR, 142, KeyEvent.KEYCODE_SLEEP, 143, KeyEvent.KEYCODE_WAKEUP,
		150, KeyEvent.KEYCODE_EXPLORER, 155, KeyEvent.KEYCODE_ENVELOPE, 156, KeyEvent.KEYCODE_BOOKMARK,
		158, KeyEvent.KEYCODE_BACK, 159, KeyEvent.KEYCODE_FORWARD, 160, KeyEvent.KEYCODE_MEDIA_CLOSE,
		161, KeyEvent.KEYCODE_MEDIA_EJECT, 162, KeyEvent.KEYCODE_MEDIA_EJECT, 163, KeyEvent.KEYCODE_MEDIA_NEXT,
		164, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 165, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
		166, KeyEvent.KEYCODE_MEDIA_STOP, 167, KeyEvent.KEYCODE_MEDIA_RECORD, 168, KeyEvent.KEYCODE_MEDIA_REWIND,
		169, KeyEvent.KEYCODE_CALL, 171, KeyEvent.KEYCODE_MUSIC, 172, KeyEvent.KEYCODE_HOME,
		173, KeyEvent.KEYCODE_REFRESH, 177, KeyEvent.KEYCODE_PAGE_UP, 178, KeyEvent.KEYCODE_PAGE_DOWN,
		179, KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, 180, KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN,
		200, KeyEvent.KEYCODE_MEDIA_PLAY, 201, KeyEvent.KEYCODE_MEDIA_PAUSE, 207, KeyEvent.KEYCODE_MEDIA_PLAY,
		208, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 212, KeyEvent.KEYCODE_CAMERA, 215, KeyEvent.KEYCODE_ENVELOPE,
		217, KeyEvent.KEYCODE_SEARCH, 224, KeyEvent.KEYCODE_BRIGHTNESS_DOWN, 225, KeyEvent.KEYCODE_BRIGHTNESS_UP,
		226, KeyEvent.KEYCODE_HEADSETHOOK, 314, KeyEvent.KEYCODE_BUTTON_SELECT, 315, KeyEvent.KEYCODE_BUTTON_START,
		316, KeyEvent.KEYCODE_BUTTON_MODE, 317, KeyEvent.KEYCODE_BUTTON_THUMBL, 318, KeyEvent.KEYCODE_BUTTON_THUMBR,
		353, KeyEvent.KEYCODE_DPAD_CENTER, 358, KeyEvent.KEYCODE_INFO, 362, KeyEvent.KEYCODE_GUIDE,
		366, KeyEvent.KEYCODE_DVR, 370, KeyEvent.KEYCODE_CAPTIONS, 377, KeyEvent.KEYCODE_TV,
		398, KeyEvent.KEYCODE_PROG_RED, 399, KeyEvent.KEYCODE_PROG_GREEN, 400, KeyEvent.KEYCODE_PROG_YELLOW,
		401, KeyEvent.KEYCODE_PROG_BLUE, 402, KeyEvent.KEYCODE_CHANNEL_UP, 403, KeyEvent.KEYCODE_CHANNEL_DOWN,
		405, KeyEvent.KEYCODE_LAST_CHANNEL, 418, KeyEvent.KEYCODE_ZOOM_IN, 419, KeyEvent.KEYCODE_ZOOM_OUT,
		429, KeyEvent.KEYCODE_CONTACTS, 464, KeyEvent.KEYCODE_FUNCTION, 528, KeyEvent.KEYCODE_FOCUS,
		580, KeyEvent.KEYCODE_APP_SWITCH, 582, KeyEvent.KEYCODE_VOICE_ASSIST,
	};

	private static final SparseIntArray map = new SparseIntArray();

	static {
		for (int i = 0; i < PAIRS.length; i += 2)
			map.put(PAIRS[i], PAIRS[i + 1]);
		// the runs: digits 1-9, the letter rows, F1-F10, generic buttons, gamepad A to R2
		for (int i = 0; i < 9; i++)
			map.put(2 + i, KeyEvent.KEYCODE_1 + i);
		putRow(16, "qwertyuiop");
		putRow(30, "asdfghjkl");
		putRow(44, "zxcvbnm");
		for (int i = 0; i < 10; i++)
			map.put(59 + i, KeyEvent.KEYCODE_F1 + i);
		for (int i = 0; i < 16; i++) {
			map.put(256 + i, KeyEvent.KEYCODE_BUTTON_1 + i);
			map.put(288 + i, KeyEvent.KEYCODE_BUTTON_1 + i);
		}
		for (int i = 0; i < 10; i++)
			map.put(304 + i, KeyEvent.KEYCODE_BUTTON_A + i);
	}

	private static void putRow(int code, String letters) {
		for (int i = 0; i < letters.length(); i++)
			map.put(code + i, KeyEvent.KEYCODE_A + (letters.charAt(i) - 'a'));
	}

	/**
	 * The Android key code of a Linux key code, 0 when it has none.
	 */
	static int fromScanCode(int code) {
		return map.get(code, 0);
	}
}

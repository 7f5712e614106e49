package com.x0.strai.frep;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import com.x0.strai.frep.DeviceDb.DeviceEntry;

/*
 * A packet with a 17-byte little-endian header (type, id, count,
 * delay, duration) followed by 16-byte input event records
 * (s16 device id, s16 padding, s32 delay, s16 type, s16 code,
 * s32 value) or by 420-byte device records.
 */
public class EffectBuffer {

	// Data packet wholesale (copied on creation)
	private byte[] data;
	private int bufferSize = 0;

	// Packet header values
	private byte type = 0x00;
	private int count = 0;
	private int delay = 0;
	private int duration = 0;
	private int id = -1;

	/*
	 * Init from a buffer whose type byte has already been read
	 */
	public EffectBuffer(byte header_type, ByteBuffer src)
	{
		readHeader(header_type, src);
	}

	/*
	 * Init from a byte array holding a complete packet
	 */
	public EffectBuffer(byte[] packet)
	{
		loadFrom(packet);
	}

	/*
	 * Decoded type of a raw packet, 0 for null
	 */
	public static int typeOfData(byte[] packet)
	{
		if (packet == null)
			return 0;

		return decodeType(packet[0]);
	}

	/*
	 * Allocates an empty buffer with room for the given
	 * number of events, or null when there are too many.
	 */
	public static EffectBuffer allocate(int nevent)
	{
		if (nevent > 4096)
			return null;

		int buffer_size = 17 + 16 * nevent;
		byte[] buffer = new byte[buffer_size];
		writeHeader(buffer, (byte)0x00, -1, nevent, 0, 0);
		EffectBuffer out = new EffectBuffer(buffer);
		out.bufferSize = buffer_size;
		out.type = 0x00;
		out.setId(-1);
		return out;
	}

	/*
	 * Builds a buffer that plays the given codes in a loop.
	 */
	public static EffectBuffer buildSequence(int loops, int interval,
	  short[] items)
	{
		if (loops == 0 || items == null || items.length == 0)
			return null;

		// four events per item and loop
		int mem_length = loops * items.length * 4;
		EffectBuffer out = allocate(mem_length);
		if (out == null || loops == 0 || items == null
		  || items.length == 0)
			return null;

		out.setDelay(interval, 0);
		out.duration = interval * loops * items.length;
		out.flush();
		int count = items.length;
		boolean first = true;
		for (int i = 0, pos = 0; i < loops; i++)
			for (int j = 0; j < count; j++) {
				if (first) {
					out.writeEvent(pos++, (short)256, 0,
						(short)1, items[j], 1);
					out.writeEvent(pos++, (short)256, 0,
						(short)0, (short)0x0000, 0);
					out.writeEvent(pos++, (short)256, 0,
						(short)1, items[j], 0);
					out.writeEvent(pos++, (short)256, 0,
						(short)0, (short)0x0000, 0);
					first = false;
				}
				else {
					out.writeEvent(pos++, (short)256, interval,
						(short)1, items[j], 1);
					out.writeEvent(pos++, (short)256, 0,
						(short)0, (short)0x0000, 0);
					out.writeEvent(pos++, (short)256, 0,
						(short)1, items[j], 0);
					out.writeEvent(pos++, (short)256, 0,
						(short)0, (short)0x0000, 0);
				}
			}
		return out;
	}

	public static EffectBuffer buildToggle(int interval, short key)
	{
		int mem_len = 4;
		EffectBuffer out = allocate(mem_len);
		if (out == null)
			return null;
		out.setDelay(interval, 0);
		out.duration = interval;
		out.flush();

		out.writeEvent(0, (short)257, 0, (short)1, key, 1);
		out.writeEvent(1, (short)257, 0, (short)0, (short)0x0000, 0);
		out.writeEvent(2, (short)257, 0, (short)1, key, 0);
		out.writeEvent(3, (short)257, interval, (short)0, (short)0x0000, 0);
		return out;
	}

	public static EffectBuffer buildSingle(int interval, short key, int value)
	{
		int mem_len = 2;
		EffectBuffer out = allocate(mem_len);
		if (out == null)
			return null;

		int half_interval = interval / 2;
		out.setDelay(half_interval, 0);
		out.duration = half_interval;
		out.flush();

		out.writeEvent(0, (short)512, 0, (short)3,
			key, value);
		out.writeEvent(1, (short)512, half_interval,
			(short)0, (short)0, 0);

		return out;
	}

	private void readHeader(byte type, ByteBuffer src)
	{
		this.type = type;
		id = src.getInt();
		count = src.getInt();
		delay = src.getInt();
		duration = src.getInt();
		if (count <= 0)
			return;

		if (decodeType(this.type) != 256) {
			bufferSize = 17 + 16 * (count);
			data = new byte[bufferSize];
			((Buffer) src).position(src.position() - 17);
			src.get(data, 0, bufferSize);
			return;
		}

		bufferSize = 17 + 420 * (count);
		data = new byte[bufferSize];
		((Buffer) src).position(src.position() - 17);
		src.get(data, 0, bufferSize);
	}

	private static void writeHeader(byte[] dst, byte type, int id, int nitems,
		int delay, int duration)
	{
			ByteBuffer dst_sub = ByteBuffer.wrap(dst).order(
				ByteOrder.LITTLE_ENDIAN);
			dst_sub.put(type);
			dst_sub.putInt(id);
			dst_sub.putInt(nitems);
			dst_sub.putInt(delay);
			dst_sub.putInt(duration);
	}

	public static byte[] headerOnly(int duration, int value)
	{
		byte[] barename = new byte[17];
		writeHeader(barename, (byte)'W', value, 0, 0, duration);
		return barename;
	}

	public static byte[] stringPacket(String in, int id)
	{
			byte[] barename = in.getBytes();
			byte[] packet = new byte[17 + barename.length];
			writeHeader(packet, (byte)'T', id, barename.length, 0, 0);

			// Raw payload strings
			ByteBuffer tail = ByteBuffer.wrap(packet, 17, packet.length - 17).
				order(ByteOrder.LITTLE_ENDIAN);
			tail.put(barename, 0, barename.length);

			return packet;
	}

	public static byte[] boolPacket(boolean value, int duration, int id)
	{
		byte boolval = value ? (byte)'@' : (byte)'*';
		byte[] packet = new byte[17];
		writeHeader(packet, boolval, id, 0, 0, duration);
		return packet;
	}

	/*
	 * Decode header-type
	 */
	public static int decodeType(byte type)
	{
		if (type == 118) {
			return 512;
		}

		if (type == 100) {
			return 256;
		}

		if (type == 105) {
			return 64;
		}

		if (type == 98 || type == 97) {
			return 2;
		}

		if (type == 111 || type == 102) {
			return 1;
		}

		if (type == 107 || type == 99) {
			return 4;
		}

		if (type == 115) {
			return -1;
		}

		if (type == 101) {
			return -2;
		}

		if (type == 117) {
			return -5;
		}

		if (type == 64) {
			return 128;
		}

		if (type == 42) {
			return 1;
		}

		if (type == 95) {
			return -4;
		}

		if (type == 120) {
			return -3;
		}

		return 0;
	}

	private void loadFrom(byte[] src)
	{
		ByteBuffer input = ByteBuffer.wrap(src).
			order(ByteOrder.LITTLE_ENDIAN);
		type = input.get();
		id = input.getInt();
		count = input.getInt();
		delay = input.getInt();
		duration = input.getInt();

		if (count <= 0)
			return;

		switch (decodeType(type)) {
		case 64:
			bufferSize = 17;
			data = new byte[bufferSize];
			System.arraycopy(src, 0, data, 0, bufferSize);
			return;
		case 128:
			// no payload is kept
			return;
		case 256:
			bufferSize = 17 + 420 * (count);
			data = new byte[bufferSize];
			System.arraycopy(src, 0, data, 0, bufferSize);
			return;

		case 512:
			bufferSize = 17 + 1 * (count);
			data = new byte[bufferSize];
			System.arraycopy(src, 0, data, 0, bufferSize);
			return;
		}

		bufferSize = 17 + 16 * (count);
		data = new byte[bufferSize];
		System.arraycopy(src, 0, data, 0, bufferSize);
	}

	public static byte[] keyStringPacket(String in, int id)
	{
		byte[] barename = in.getBytes();
		byte[] packet = new byte[17 + barename.length];
		writeHeader(packet, (byte)'K', id, barename.length, 0, 0);

		// Raw payload strings
		ByteBuffer tail = ByteBuffer.wrap(packet, 17, packet.length - 17).
			order(ByteOrder.LITTLE_ENDIAN);
		tail.put(barename, 0, barename.length);

		return packet;
	}

	public static byte[] buildFromList(ArrayList<DeviceEntry> src)
	{
		if (src == null || src.size() <= 0)
			return null;

		int table_length = src.size();
		byte[] out = new byte[17 + 420 * table_length];
		writeHeader(out, (byte)'O', 0, table_length, 0, 0);
		int buffer_pos = 17;
		int buffer_inc = 420;

		for (int i = 0; i < table_length; i++) {
			DeviceEntry unit = src.get(i);
			if (!unit.writeTo(out, buffer_pos))
				return null;

			buffer_pos += buffer_inc;
		}

		return out;
	}

	public static boolean isSpecial(int count)
	{
		return count == -5 || count == -4
		|| count == -3 || count == -2
		|| count == -1 || count == 128;
	}

	public static boolean isFlagged(int type)
	{
		return type == -5
		|| type == -4
		|| type == -3
		|| type == -2
		|| type == -1
		|| type == 2
		|| type == 128;
	}

	/*
	 * Fills dst with the stored events and returns the number
	 * of distinct device ids: -1 when no events are held,
	 * 0 when dst is null.
	 */
	public int readEvents(ArrayList<InputEvent2> dst)
	{
		if (count <= 0)
			return -1;

		if (dst == null)
			return 0;

		dst.clear();
		ArrayList<Short> refs = new ArrayList<Short>();

		ByteBuffer input_evbuf = ByteBuffer.wrap(data, 17,
			16 * count).order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) input_evbuf).position(17);
		for (int i = 0; i < count; i++) {
			short devid = input_evbuf.getShort();
			input_evbuf.getShort(); // filler
			int ts = input_evbuf.getInt();
			short type = input_evbuf.getShort();
			short code = input_evbuf.getShort();
			int value = input_evbuf.getInt();
			InputEvent2 event = new InputEvent2(
				devid, ts, type, code, value);

			dst.add(event);

			if (!refs.contains(devid))
				refs.add(devid);
		}

		return refs.size();
	}

	void setType(byte newtype)
	{
		type = newtype;
	}

	public boolean flush()
	{
		if (data == null || data.length < 17)
			return false;

		ByteBuffer effect = ByteBuffer.wrap(data, 0, 17).order(
			ByteOrder.LITTLE_ENDIAN);
		effect.put(type);
		effect.putInt(id);
		effect.putInt(count);
		effect.putInt(delay);
		effect.putInt(duration);

		return true;
	}

	public boolean setEvent(int index, InputEvent2 event)
	{
		return writeEvent(index, event.devId, event.microseconds,
			event.type, event.code, event.value);
	}

	public boolean writeEvent(int index,
		short device_id, int microseconds, short event_type,
			short event_code, int event_value)
	{
		if (index >= count)
			return false;

		int offset = 17 + 16 * index;
		ByteBuffer evnt_sub = ByteBuffer.wrap(data,
			offset, 16).order(ByteOrder.LITTLE_ENDIAN);

		((Buffer) evnt_sub).position(offset);
		evnt_sub.putShort(device_id);
		evnt_sub.putShort((short)0x00);
		evnt_sub.putInt(microseconds);
		evnt_sub.putShort(event_type);
		evnt_sub.putShort(event_code);
		evnt_sub.putInt(event_value);

		return true;
	}

	public boolean readEvent(InputEvent2 dst, int index)
	{
		if (dst == null)
			return false;

		if (index >= count)
			return false;

		int offset = 17 + 16 * index;
		ByteBuffer evnt_sub = ByteBuffer.wrap(data,
			offset, 16).order(ByteOrder.LITTLE_ENDIAN);

		((Buffer) evnt_sub).position(offset);
		dst.devId = evnt_sub.getShort();
		evnt_sub.getShort();
		dst.microseconds = evnt_sub.getInt();
		dst.type = evnt_sub.getShort();
		dst.code = evnt_sub.getShort();
		dst.value = evnt_sub.getInt();

		return true;
	}

	public boolean readEntries(
		ArrayList<DeviceEntry> dst, boolean set_slot)
	{
		if (getType() != 256)
			return false;

		dst.clear();
		int nitems = getCount();
		for (int i = 0; i < nitems; i++) {
			DeviceEntry dev = new DeviceEntry();
			ByteBuffer evnt_sub = ByteBuffer.wrap(data,
				17 + 420 * i, 420).order(ByteOrder.LITTLE_ENDIAN);

			dev.readFrom(evnt_sub);
			if (set_slot) {
				dev.order = i + 1;
				dev.slot = i + 1;
			}
			dst.add(dev);
		}

		return true;
	}

	public InputEvent2 getEvent(int index)
	{
		if (index >= count)
			return null;

		InputEvent2 res = new InputEvent2();
		int offset = 17 + 16 * index;
		ByteBuffer evnt_sub = ByteBuffer.wrap(data,
			offset, 16).order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) evnt_sub).position(offset);
		res.devId = evnt_sub.getShort();
		evnt_sub.getShort();
		res.microseconds = evnt_sub.getInt();
		res.type = evnt_sub.getShort();
		res.code = evnt_sub.getShort();
		res.value = evnt_sub.getInt();

		return res;
	}

	public String readName()
	{
		if (getType() != 512)
			return null;
		if (getCount() <= 0 || getCount() > 32)
			return null;

		ByteBuffer named = ByteBuffer.wrap(data);
		byte[] barename = new byte[getCount()];
		((Buffer) named).position(17);
		named.get(barename);
		return new String(barename).trim();
	}

	public void setDelay(int duration, int repeat)
	{
		delay = duration;
		setId(repeat);
	}

	public EffectBuffer slice(int from, int to)
	{
		if (from < 0)
			return null;

		if (to < 0)
			to = getCount() - 1;

		int nev_new = to - from + 1;
		if (nev_new <= 0)
			return null;

		EffectBuffer dst = allocate(nev_new);
		ByteBuffer src_event = ByteBuffer.wrap(data,
		17 + 16 * from, 16 * nev_new).order(ByteOrder.LITTLE_ENDIAN);
		src_event.get(dst.data, 17, 16 * nev_new);
		InputEvent2 event = dst.getEvent(0);
		int new_hdr_delay = event.microseconds;
		event.microseconds = 0;
		dst.writeEvent(0, event.devId, event.microseconds,
			event.type, event.code, event.value);
		nev_new = dst.getCount();

		int new_duration = 0;
		for (int i = 0; i < nev_new; ++i)
			if (dst.readEvent(event, i))
				new_duration += event.microseconds;

		dst.type = type;
		dst.id = id;
		dst.count = nev_new;
		dst.delay = new_hdr_delay;
		dst.duration = new_duration;
		dst.flush();
		return dst;
	}

	public String readLabel()
	{
		if(getType() != 1)
			return null;
		if (getCount() <= 0 || getCount() > 256)
			return null;

		ByteBuffer named = ByteBuffer.wrap(data);
		byte[] barename = new byte[getCount()];
		((Buffer) named).position(17);
		named.get(barename);
		return new String(barename).trim();
	}

	/*
	 * Rewrites the header with the given id; the id
	 * field itself is left unchanged.
	 */
	public void setId(int newid)
	{
		writeHeader(data, type, newid, count, delay, duration);
	}

	/*
	 * The integer ID attached to the header.
	 */
	public int getId(){
		return id;
	}

	public byte[] getData(){
		return data;
	}

	public int getType(){
		return decodeType(type);
	}

	public int getDelay(){
		return delay;
	}

	public int getCount(){
		return count;
	}

	public int getDuration(){
		return duration;
	}

/*
 * Fixed-layout record read from and written to
 * little-endian buffers.
 */
	static class State {
		int left;
		int top;
		int right;
		int bottom;

		int pointerId;
		int action;

		int tapCount;
		int eventTime;

		float pressure;
		float size;

		int toolType;
		int buttons;
		int flags;
		int keyState;
		int deviceId;
		int source;

		// touch size and distance calibration, tilt centre; 0 leaves the defaults
		float sizeDivisor;
		float widthDivisor;
		float mtDistanceScale;
		float distanceScale;
		int tiltCenterX;
		int tiltCenterY;

		void reset() {
			this.left = 0;
			this.top = 0;
			this.right = 0;
			this.bottom = 0;
			this.action = 0;
			this.pointerId = 0;

			this.eventTime = 0;
			this.tapCount = 0;
			this.size = 0.0f;
			this.pressure = 0.0f;
			this.buttons = 0;
			this.toolType = 0;

			this.flags = 0;
			this.source = 0;
			this.deviceId = 0;
			this.keyState = 0;
		}

		void setRange(int x1, int y1, int x2, int y2) {
			this.left = x1;
			this.top = y1;
			this.right = x2;
			this.bottom = y2;
		}

		State() {
			reset();
		}

		boolean hasFlag(int flag) {
			return (flags & flag) == flag;
		}

		boolean read(ByteBuffer src) {
			try {
				left = src.getInt();
				top = src.getInt();
				right = src.getInt();
				bottom = src.getInt();

				pointerId = src.getInt();
				action = src.getInt();
				tapCount = src.getInt();

				eventTime = src.getInt();
				pressure = src.getFloat();
				size = src.getFloat();

				toolType = src.getInt();
				buttons = src.getInt();
				flags = src.getInt();

				keyState = src.getInt();
				deviceId = src.getInt();
				source = src.getInt();

				return true;
			}
			catch (BufferUnderflowException ex) {
				return false;
			}
		}

		byte[] serialize(byte type, byte state) {
			byte[] out = new byte[66];
			ByteBuffer dst = ByteBuffer.wrap(out).order(
				ByteOrder.LITTLE_ENDIAN);

			dst.put(type).put(state);
			dst.putInt(left).putInt(top).putInt(right).putInt(bottom);
			dst.putInt(pointerId).putInt(action).
				putInt(tapCount);
			dst.putInt(eventTime).putFloat(pressure).
				putFloat(size);
			dst.putInt(toolType).putInt(buttons).putInt(flags);
			dst.putInt(keyState).putInt(deviceId).putInt(source);

			return out;
		}
}

/*
 * A single 16-byte event record
 */
	public static class InputEvent2 {
		short code;
		short type;
		short devId;
		int value;
		int microseconds;

		public InputEvent2() {
			code = 0;
			type = 0;
			devId = 0;
			value = 0;
			microseconds = 0;
		}

		public InputEvent2(short id, int us, short t, short c, int val) {
			devId = id;
			microseconds = us;
			type = t;
			code = c;
			value = val;
		}

		public boolean isButtonEvent()
		{
			return (type == 0 && (
				code == 4 ||
				code == 5));
		}

		public boolean isHoldEvent(int delay)
		{
			if (delay > 0)
				return false;

			return (type == 4 || type == 5);
		}

		public boolean isKeyPress()
		{
			return (type == 1 && value == 0) ||
			(type == 4 &&
				(code != 4 || value != 1));
		}

		public boolean isRepeatable(int delay)
		{
			if (isButtonEvent())
				return false;

			return type == 0
			  || ((delay > 0) && isKeyPress())
			  || (type == 3 &&
					code == 57 &&
					value == -1)
			  || (type == 3 &&
					(code == 24 ||
					 code == 58) &&
					 value == 0)
			  || (type == 3 &&
					code == 48 &&
					value == 0)
			  || (type == 1 && value == 0);
		}

		public boolean isSynEvent()
		{
			return (type == 0 &&
				code == 0 &&
				value == 0);
		}

		public boolean isXAxis()
		{
			return (type == 3 &&
			  (code == 0 || code == 53));
		}

		public boolean isYAxis()
		{
			return (type == 3 &&
			  (code == 1 || code == 54));
		}

		@Override
		public String toString() {
			return (isRepeatable(0) ? "-" : "") + "devid:" + devId +
				" type:" + type + " code:" + code +
				" value:" + value +
				" delay(ms):" + microseconds;
		}
	}
}

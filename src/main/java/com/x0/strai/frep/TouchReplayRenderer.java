/*
 * Replays recorded input sequences as drawing on a Bitmap: numbered green circles where touches
 * begin, rotated footprint images along their paths, labels and icons for non-recorded steps, and
 * markers for tap and swipe sections. The static helpers need no instance: strokeDuration gives
 * each item's length, buildStrokes splits recorded events into timed Stroke spans, buildTargets
 * finds first touch points, and loadDeviceInfo reads per-device axis ranges and flags from
 * preferences. An instance copies the list, and render is called repeatedly; between calls it
 * keeps a position (currentItem, currentSub) and a clock (elapsed against accumulated), so drawing
 * advances only as fast as the recording's timing allows. resetPlayback, directly or through
 * restartRange or a render call with diff <= 0, has to run before forward rendering, because the
 * constructor leaves currentItem at -1.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TouchReplayRenderer
{
    /**
     * Private copy of the constructor's list (see setItems); the list is new but the items
     * themselves are shared with the caller.
     */
    ArrayList<SequenceEvent> items;

    // rotation angles of the footprint bitmap for 32 directions
    private static final float ROTATION_DEGREES[] = {
            0.0f, 11.25f, 22.5f, 33.75f, 45.0f, 56.25f, 67.5f, 78.75f,
            90.0f, 101.25f, 112.5f, 123.75f, 135.0f, 146.25f, 157.5f, 168.75f,
            180.0f, 191.25f, 202.5f, 213.75f, 225.0f, 236.25f, 247.5f, 258.75f,
            270.0f, 281.25f, 292.5f, 303.75f, 315.0f, 326.25f, 337.5f, 348.75f
    };

    Paint whiteText;
    Paint blackText;
    /**
     * Offset from the baseline to the vertical middle of the text, (ascent + descent) / 2, which
     * is negative; drawing at y - textBaseline centers a label on y. Example: ascent -44 and
     * descent 12 give -16, so the baseline sits 16 pixels below the point.
     */
    float textBaseline;
    /**
     * Full line height, descent - ascent; used as the step between stacked lines and as the gap
     * between a point and a label drawn below it.
     */
    float textHeight;
    /**
     * Diameter of the numbered circles; initPaints finally sets it to textHeight so the number
     * fits inside.
     */
    int markerSize;
    /**
     * Footprint images drawn along a touch path; lightBitmap is layered over greenBitmap with
     * fadePaint, whose alpha rises while greenPaint's falls, so long paths shift from the dark
     * image to the light one.
     */
    Bitmap greenBitmap;
    Bitmap lightBitmap;
    Paint greenPaint;
    Paint grayPaint;
    /**
     * Starts fully transparent; render raises its alpha by 8 per update of a touch that already
     * has a circle, up to 128, and sets it back to 0 when a touch ends or playback restarts.
     */
    Paint fadePaint;
    Paint outlinePaint;
    Paint okPaint;
    Paint failPaint;
    Paint bluePaint;
    Paint cyanPaint;
    /**
     * Blue dashed stroke for the line from a swipe's start to its end; cyanDashPaint copies it and
     * changes only color and alpha.
     */
    Paint dashedPaint;
    Paint cyanDashPaint;

    Resources resources;
    SharedPreferences prefs;
    /**
     * Display rotation code; value 2 flips text drawing and, after masking with 3 in resetCursor,
     * starts the cursor at the bottom right.
     */
    int displayRotation;

    /**
     * startIndex is the first event index played within the first item of the range and endLimit
     * the last event index played within the last item, -1 for no limit; rangeStart and rangeEnd
     * are item indices, where -1 stands for the list's first and last item once resetPlayback
     * normalizes them.
     */
    int startIndex;
    int endLimit;
    int rangeStart;
    int rangeEnd;

    /**
     * Playback position kept between render calls: the item and the event inside it to process
     * next. lastItem and lastSub mark the last position whose time was already added to
     * accumulated, so a position revisited after an early return is not counted twice.
     */
    int currentItem;
    int currentSub;
    int lastItem;
    int lastSub;
    /**
     * First touch point of each item, index-aligned with items and null where an item has none;
     * render compares its size with items to decide whether to recompute it.
     */
    ArrayList<Point> startPoints;
    /**
     * Events decoded from the current record item; cleared when that item is done so the next item
     * starts empty.
     */
    ArrayList<EffectBuffer.InputEvent2> inputEvents;
    /**
     * Last drawn point, copied into the Point render returns. It is often the very object stored
     * in pointCache.targets, so it changes whenever that entry is written.
     */
    Point cursor;
    /**
     * Reference point set by type 1 sections (their rectangle center, or their label center) and
     * used by later sections with flag 64 or 256 as the origin of their coordinates.
     */
    Point anchor;
    /**
     * Axis ranges per device id from loadDeviceInfo, used to scale raw coordinates onto the
     * bitmap; deviceFlags holds each device's source kind bits, where bit 4 lets tracking ids
     * select the touch slot.
     */
    SparseArray<Point> devicePoints;
    SparseIntArray deviceFlags;
    /**
     * Per-touch state for the current record item, keyed by packKey(device id, slot); render
     * clears it when an item's events are done.
     */
    PointCache pointCache;
    /**
     * Packed keys of touches moved since the last flush; render draws them at the next repeatable
     * event and then empties the list.
     */
    ArrayList<Integer> pendingSlots;
    /**
     * Where the previous label was placed; a label at the same point is pushed down by sameCount
     * lines instead of overlapping.
     */
    Point lastPoint;
    /**
     * Calibration rectangle from the frepcalib preferences: left and top are subtracted from raw
     * values, and left+right or top+bottom from the device range, before scaling.
     */
    Rect calibRect;

    /**
     * elapsed is playback time, advanced by wall-clock time multiplied by diff; accumulated sums
     * the durations and event times reached so far, and a step is drawn only once elapsed catches
     * up with it. pendingDelay is extra pause time (1000 per pause) consumed first when trynext is
     * set, and lastTime is the clock reading of the previous call.
     */
    long elapsed;
    long accumulated;
    long pendingDelay;
    long lastTime;

    /**
     * Number of consecutive labels drawn at lastPoint, used as their line offset.
     */
    int sameCount;
    /**
     * Set once the range end is reached; forward render calls then return without drawing until
     * resetPlayback clears it.
     */
    boolean finished;
    /**
     * Set when key or switch events add to label; the text is drawn next to the cursor at the next
     * flush of pendingSlots.
     */
    boolean textDirty = false;
    /**
     * Number written in the next circle; it grows for each drawn section marker and each touch
     * ended by a repeatable run.
     */
    int counter = 1;
    /**
     * Count of repeatable events in a row; only the first flushes pendingSlots, and reaching
     * tapThreshold ends the device's current touches.
     */
    int tapCount = 0;
    /**
     * Scratch text: the circle number being drawn, or key and switch names collected for the next
     * flush.
     */
    String label = "";


    /**
     * Number of back-to-back repeatable events that ends a touch, shared by render, buildStrokes
     * and buildTargets.
     */
    private static int tapThreshold = 3;

    /**
     * A time span of recorded input with the indices of its first and last event and flag bits for
     * the event kinds it holds (1 key, 2 relative, 4 absolute, 16 switch), as set by buildStrokes.
     */
    public static class Stroke
    {
        /**
         * startTime is when the span opened, touchTime the time of its first recorded event and
         * endTime that of its last; bounds keeps the x and y value ranges seen, -1 on an axis with
         * none.
         */
        long startTime;
        long touchTime;
        Rect bounds;
        Point anchor;

        /**
         * Element fields are item indices and event fields are indices within that item's decoded
         * events; all stay -1 until record is first called.
         */
        int flags;
        int startElement;
        int startEvent;
        int endElement;
        int endEvent;
        long endTime;

        /**
         * start is the opening time and end a provisional touchTime that the first record call
         * replaces.
         */
        public Stroke(long start, long end)
        {
            endEvent = -1;
            startEvent = -1;
            endElement = -1;
            startElement = -1;
            flags = 0;

            startTime = start;
            touchTime = end;

            endTime = -1;
            bounds = new Rect(-1, -1, -1, -1);
            anchor = null;
        }

        public void addFlags(int f)
        {
            flags |= f;
        }

        /**
         * The first recorded event sets the first indices and overwrites touchTime with its own
         * time, so touchTime ends up as the time of the stroke's first event.
         */
        public void record(int i, int s, long t)
        {
            if (startElement < 0 || startEvent < 0)
            {
                startElement = i;
                startEvent = s;
                touchTime = t;
            }

            endElement = i;
            endEvent = s;
            endTime = t;
        }

        /**
         * Tracks the range of x values in bounds.left..right, the first value setting both edges.
         * union is given the current top, so top and bottom stay as they are, even while still -1.
         */
        public void recordHorizontal(int i, int s, long t, int x)
        {
            record(i, s, t);

            if (bounds.left == -1)
            {
                bounds.left = bounds.right = x;
            } else
            {
                bounds.union(x, bounds.top);
            }
        }

        /**
         * Only the first non-null point is kept; a null argument leaves anchor null so a later
         * call can still set it.
         */
        public void setAnchor(Point p)
        {
            if (anchor == null)
            {
                anchor = p;
            }
        }

        /**
         * A stroke is kept only when some event kind flag was set and both its first and last
         * indices were recorded; a span of only button, hold or repeatable events has no flags and
         * fails this test.
         */
        public boolean isValid()
        {
            return flags != 0 && startTime >= 0 && startElement >= 0 && endElement >= 0 &&
                    startEvent >= 0 && endEvent >= 0;
        }

        /**
         * Mirror of recordHorizontal for y values in bounds.top..bottom.
         */
        public void recordVertical(int i, int s, long t, int y)
        {
            record(i, s, t);

            if (bounds.top == -1)
            {
                bounds.bottom = bounds.top = y;
            } else
            {
                bounds.union(bounds.left, y);
            }
        }

        /**
         * True only when both an x and a y value were recorded, since each axis starts at -1.
         */
        public boolean hasBounds()
        {
            return bounds != null && bounds.left >= 0 && bounds.top >= 0 && bounds.right >= 0 &&
                    bounds.bottom >= 0;
        }

        @Override
        public String toString()
        {
            return "Stroke idx@se:[" + startEvent + "@" + startElement + "->" + endEvent + "@" + endElement +
                    "] flag:" + flags +
                    " time:[" + startTime + "-" + touchTime + "-" + endTime + "]";
        }
    }

    /**
     * Maps packed (device id, slot) keys to Points and keeps the current slot value per device id.
     * A key read for the first time gets a fresh (-1, -1) point, so lookups never return null and
     * callers test isInvalid instead.
     */
    public static class PointCache
    {
        private final Point invalidPoint = new Point(-1, -1);

        /**
         * SparseArray whose get never returns null; as an inner class it reads the outer cache's
         * slot values and invalid marker.
         */
        @SuppressWarnings("rawtypes")
        public class PointSparseArray extends SparseArray
        {
            // create a back reference to PointCache to access variables
            public Point getPoint(short devid)
            {
                // Uses the slot currently recorded for the device, so one device yields a
                // different Point per touch slot; device 3 in slot 2 maps to key 3 | (2 << 16) =
                // 131075.
                return getOrCreate(packKey(devid, PointCache.this.getValue(devid)));
            }

            /**
             * Reset map item for given key to interpret as an invalid point
             * Note that this method does not remove the key itself
             *
             * @param key
             */
            public void reset(int key)
            {
                // Stores the shared invalidPoint object itself, not a new Point, so the key reads
                // as invalid until another Point is put under it.
                put(key, PointCache.this.invalidPoint);
            }

            public Point getOrCreate(int key)
            {
                // A missing key gets a stored copy of (-1, -1), so writes through the returned
                // Point update the map.
                Point res = (Point) super.get(key);
                if (res == null)
                {
                    res = new Point(PointCache.this.invalidPoint);
                    put(key, res);
                }
                return res;
            }

            public void removeByCode(short code)
            {
                // Marks every touch of one device invalid: the low 16 bits of each key are the
                // device code (see packKey), whatever the slot. Keys stay in the map, so size is
                // stable during the loop.
                int size = size();
                int key;
                for (int i = 0; i < size; ++i)
                {
                    if (toShort(key = keyAt(i)) == code)
                    {
                        reset(key);
                    }
                }
            }

            /**
             * Routes plain get through getOrCreate, so reading a missing key inserts it.
             */
            @Override
            public Object get(int key)
            {
                return getOrCreate(key);
            }
        }

        /**
         * targets holds each touch's latest scaled position, positions the spot where its numbered
         * circle was drawn, and devicePositions the spot of its last footprint.
         */
        private PointSparseArray targets = new PointSparseArray();
        private PointSparseArray positions = new PointSparseArray();
        private PointSparseArray devicePositions = new PointSparseArray();
        /**
         * Current slot, or tracking id, per device id; set by slot events and read to build keys.
         */
        private SparseIntArray values = new SparseIntArray();
        private SparseIntArray counts = new SparseIntArray();

        /**
         * SparseIntArray.get returns 0 for an absent key, so a device with no slot event yet uses
         * slot 0.
         */
        public int getValue(short code)
        {
            Integer value = values.get(code);
            if (value == null)
            {
                return 0;
            }

            return value;
        }

        /**
         * Drops all points and slot values, so the next item starts with every device in slot 0
         * and no drawn touches.
         */
        public void clear()
        {
            targets.clear();
            positions.clear();
            devicePositions.clear();
            values.clear();
        }

        public void putValue(short code, int value)
        {
            values.put(code, value);
        }

        /**
         * Compares coordinates, not identity, so any copy of (-1, -1) counts as invalid.
         */
        public final boolean isInvalid(Point p)
        {
            return p.equals(invalidPoint.x, invalidPoint.y);
        }
    }


    /**
     * Puts the device code in the low 16 bits and the value's low 16 bits in the high half.
     * Example: code 5 and value 1 give 5 | 65536 = 65541. Only the low 16 bits of value survive,
     * so values 1 and 65537 give the same key.
     */
    public static int packKey(short code, int value)
    {
        // assumes value does not have sign and is below 2^16, as a key of SparseArray
        return code | ((value & 0x0000ffff) << 16);
    }

    /**
     * Recovers the device code from a packed key; 65541 gives 5.
     */
    public static short toShort(int value)
    {
        return (short) (value & 0x0000ffff);
    }

    /**
     * Returns the time in ms that an item takes; it is 0 for null or disallowed items. Record
     * items add outline.startTime as a leading wait unless basic-flagged. Section example with
     * timeout 500 and variant 3: types 0, 1 and 17 give 500, types 7 and 12 give 1500, type 8
     * gives 0, and other types give (3 - 1) * 500 = 1000.
     */
    public static long strokeDuration(SequenceEvent item)
    {
        long duration = 0;

        if (item != null && item.isAllowed())
        {
            if (item.isRecord())
            {
                if (item.outline != null)
                {
                    // Basic-flagged records skip their leading startTime wait, matching
                    // buildStrokes and render, which add startTime only when the flag is clear.
                    if (item.isBasicFlagged())
                    {
                        return item.outline.recTime;
                    }
                    duration = item.outline.recTime + item.outline.startTime;
                }
                return duration;
            }
            if (item.isSectionType() && item.section != null)
            {
                switch (item.section.type)
                {
                    case 0:
                    case 1:
                    case 17:
                        duration = item.section.timeout;
                        break;
                    case 7:
                    case 12:
                        duration = item.variant * item.section.timeout;
                        break;
                    case 8:
                        duration = 0;
                        break;
                    default:
                        // A variant of 1 or less gives 0 instead of a zero or negative multiple of
                        // the timeout.
                        if (item.variant - 1 <= 0)
                        {
                            duration = 0;
                        } else
                        {
                            duration = (item.variant - 1) * item.section.timeout;
                        }
                        break;
                }
            }
        }
        return duration;
    }

    /**
     * Walks all items on one timeline and splits recorded events into Strokes whose startTime and
     * endTime give the span each covers; non-record items advance the timeline by strokeDuration.
     * A stroke is saved when a run of repeatable events has marked it clean and a later event or
     * item closes it, or at the very end. A non-record item always opens a fresh stroke, so a
     * stroke not yet clean at that point is dropped.
     */
    public static ArrayList<Stroke> buildStrokes(ArrayList<SequenceEvent> items, SharedPreferences prefs)
    {
        int recordCount = 0;

        for (int i = 0; i < items.size(); ++i)
        {
            SequenceEvent item = items.get(i);
            if (item == null)
            {
                continue;
            }
            // scan recorded items
            if (item.isRecord())
            {
                if (item.outline != null)
                {
                    ++recordCount;
                }
            }
        }

        // null rather than an empty list when no record item has an outline; an empty list means
        // records exist but no stroke was valid.
        if (recordCount <= 0)
        {
            return null;
        }

        ArrayList<Stroke> res = new ArrayList<TouchReplayRenderer.Stroke>();
        SparseArray<Point> devicePoints = new SparseArray<Point>();
        SparseIntArray deviceFlags = new SparseIntArray();
        loadDeviceInfo(prefs, devicePoints, deviceFlags);

        PointCache pointCache = new PointCache();
        ArrayList<EffectBuffer.InputEvent2> inputEvents = new ArrayList<EffectBuffer.InputEvent2>();
        // The first stroke opens at time 0; later ones open at the previous event's time.
        Stroke stroke = new Stroke(0, 0);
        EffectBuffer.InputEvent2 ie;
        // current is the running timeline position, from the position before the latest event,
        // clean means a repeatable run has ended the current touch, and prevType is 1 after a key
        // press and 0 otherwise, as passed to isRepeatable and isHoldEvent.
        long current = 0;
        long from = 0;
        int sameCount = 0;
        EffectBuffer eb;
        boolean clean = false;
        int prevType = 0;

        for (int i = 0; i < items.size(); ++i)
        {
            SequenceEvent item = items.get(i);
            // scan recorded items
            if (item != null && item.isRecord() && item.outline != null)
            {
                if (!item.isBasicFlagged())
                {
                    // The item's leading wait shifts all its events later, as strokeDuration
                    // counts it.
                    current += item.outline.startTime;
                }
                eb = new EffectBuffer(item.outline.buf);

                if (eb.readEvents(inputEvents) > 0 && inputEvents.size() > 0)
                {
                    int n = inputEvents.size();
                    for (int j = 0; j < n; ++j)
                    {
                        ie = inputEvents.get(j);

                        // measure from previous time point
                        long time = ie.microseconds + current;
                        // Each event's microseconds is a delta from the previous event, since
                        // current becomes this event's time at the end of the loop; current 1200
                        // and delta 16 give 1216.
                        if (ie.isRepeatable(prevType))
                        {
                            stroke.record(i, j, time);
                            ++sameCount;
                            // The run ends a touch after tapThreshold (3) repeatable events, or
                            // after 2 when a key press came first; clean then follows isSynEvent
                            // for this event, and the device's cached positions are reset.
                            if (sameCount >= tapThreshold || prevType == 1 && sameCount >= 2)
                            {
                                clean = ie.isSynEvent();
                                pointCache.positions.removeByCode(ie.devId);
                            }
                            // Events of type 0 leave prevType as it was, so a key press still
                            // affects the judging of later events.
                            if (ie.isKeyPress())
                            {
                                prevType = 1;
                            } else if (ie.type != 0)
                            {
                                prevType = 0;
                            }
                        } else
                        {
                            // close the last stroke and save
                            if (clean)
                            {
                                // A clean stroke is saved only if valid; the new one opens at the
                                // previous event's time, and the record call below makes touchTime
                                // this event's time.
                                if (stroke.isValid())
                                {
                                    res.add(stroke);
                                }
                                stroke = new Stroke(current, time);
                                clean = false;
                            }
                            // Button and hold events extend the stroke's time and index range
                            // without setting flags or bounds, and leave the repeat count alone.
                            if (ie.isButtonEvent() || ie.isHoldEvent(prevType))
                            {
                                stroke.record(i, j, time);
                            } else
                            {
                                if (ie.isXAxis())
                                {
                                    stroke.recordHorizontal(i, j, time, ie.value);
                                } else if (ie.isYAxis())
                                {
                                    stroke.recordVertical(i, j, time, ie.value);
                                } else
                                {
                                    stroke.record(i, j, time);
                                }
                                // Flag bits mark the event types present: type 1 sets 1, 2 sets 2,
                                // 3 sets 4, 5 sets 16; other types set none.
                                switch (ie.type)
                                {
                                    case 1:
                                        stroke.addFlags(1);
                                        break;
                                    case 2:
                                        stroke.addFlags(2);
                                        break;
                                    case 3:
                                        stroke.addFlags(4);
                                        // fetch associated Point for anchor
                                        stroke.setAnchor(devicePoints.get(ie.devId));
                                        break;
                                    case 5:
                                        stroke.addFlags(16);
                                        break;
                                }

                                prevType = 0;
                                sameCount = 0;
                            }
                        }
                        // from keeps the time before this event so a following non-record item can
                        // open its stroke there.
                        from = current;
                        current = time;
                    }
                }
            } else
            {
                // close the last stroke and save
                if (clean)
                {
                    // Saving happens only for a clean stroke; the stroke in progress is replaced
                    // just below either way.
                    if (stroke.isValid())
                    {
                        res.add(stroke);
                    }
                    clean = false;
                }
                // measure from previous time point
                stroke = new Stroke(from, current);
                // Only sections move from forward; other non-record items leave it at the earlier
                // point, so the next stroke's span starts before them.
                if (item != null && item.isSectionType() && item.section != null)
                {
                    from = current;
                }

                // strokeDuration returns 0 for null or disallowed items, so they add no time.
                current += strokeDuration(item);
            }
        }

        // The last stroke is also saved without a clean marker when repeatable events came after
        // its last axis event.
        if (clean || sameCount > 0)
        {
            if (stroke.isValid())
            {
                res.add(stroke);
            }
        }

        // free created memory
        inputEvents.clear();
        pointCache.clear();
        return res;
    }


    /**
     * Returns the first position of each distinct touch (device and slot) found early in the
     * recording, scaled to width by height, in order of first appearance; null when no record item
     * has an outline. Scanning stops once summed event times exceed 300, or as soon as a run of
     * tapThreshold repeatable events ends a touch. computeTargets calls it with a single item and
     * keeps only the first point.
     */
    public static ArrayList<Point> buildTargets(ArrayList<SequenceEvent> items, SparseArray<Point> devicePoints,
                                                SparseIntArray deviceFlags, int width, int height)
    {
        int recordCount = 0;

        for (int i = 0; i < items.size(); ++i)
        {
            SequenceEvent item = items.get(i);
            if (item == null)
            {
                continue;
            }
            // scan recorded items
            if (item.isRecord())
            {
                if (item.outline != null)
                {
                    ++recordCount;
                }
            }
        }
        if (recordCount <= 0)
        {
            return null;
        }

        ArrayList<Point> res = new ArrayList<Point>();
        // Packed keys whose point was taken, in first-seen order; a key enters only once its point
        // has non-negative x and y, so a touch counts after both axes arrived.
        ArrayList<Integer> finished = new ArrayList<Integer>();

        PointCache pointCache = new PointCache();
        ArrayList<EffectBuffer.InputEvent2> inputEvents = new ArrayList<EffectBuffer.InputEvent2>();
        EffectBuffer eb;
        long total = 0;

        int sameCount = 0;
        Point p = null;

        for (int i = 0; i < items.size(); ++i)
        {
            SequenceEvent item = items.get(i);
            if (item == null)
            {
                continue;
            }

            // scan recorded items
            if (!item.isRecord() || item.outline == null)
            {
                continue;
            }
            // convert into reproducible input events
            eb = new EffectBuffer(item.outline.buf);
            // process input events
            if (eb.readEvents(inputEvents) <= 0 || inputEvents.size() <= 0)
            {
                continue;
            }
            EffectBuffer.InputEvent2 ie;
            boolean found;
            boolean enabled;
            short devId;
            int key;

            for (int j = 0; j < inputEvents.size(); ++j)
            {
                ie = inputEvents.get(j);
                devId = ie.devId;

                // Button events count toward the time limit but never produce a point.
                if (ie.isButtonEvent())
                {
                    // remaining time
                    if (total >= 0)
                    {
                        total += ie.microseconds;
                    }
                    // stop scanning after 300 msec
                    if (total > 300)
                    {
                        break;
                    }
                    continue;
                }
                // Repeatable events add no time; the third in a row ends the touch and jumps total
                // past 300, which also ends the outer loop.
                if (ie.isRepeatable(0))
                {
                    ++sameCount;

                    if (sameCount == tapThreshold)
                    {// cancel remaining time
                        pointCache.positions.removeByCode(devId);
                        if (total >= 0)
                        {
                            total = 99999;
                            break;
                        }
                    }
                    continue;
                }
                // The key uses the slot in force before this event, so a slot-change event is
                // charged to the old slot.
                key = packKey(devId, pointCache.getValue(devId));
                enabled = !finished.contains(key);
                found = false;

                // Type 3 events carry absolute axis values (codes 0/1 single-touch, 53/54
                // multi-touch); p is the stored target Point of the current slot and is written in
                // place, and enabled stops a touch already taken from being moved.
                if (ie.type == 3)
                {
                    p = pointCache.targets.getPoint(devId);
                    Point size = devicePoints != null ? devicePoints.get(devId) : null;

                    switch (ie.code)
                    {
                        case 0:
                            if (enabled)
                            {
                                //apply scaling if the device has footprint with known size
                                if (size != null && size.x > 0)
                                {
                                    // Scaling by the device range: 500 on a 1000-wide device onto
                                    // a 720-wide bitmap gives 500 * 720 / 1000 = 360; without a
                                    // known range the raw value is used.
                                    p.x = ie.value * width / size.x;
                                } else
                                    p.x = ie.value;

                                found = true;
                            }
                            break;
                        case 1:
                            if (enabled)
                            {
                                //apply scaling if the device has footprint with known size
                                if (size != null && size.y > 0)
                                {
                                    p.y = ie.value * height / size.y;
                                } else
                                    p.y = ie.value;
                                found = true;
                            }
                            break;
                        case 53: //ABS_MT_POSITION_X:
                            if (enabled)
                            {
                                //apply scaling if the device has footprint with known size
                                if (size != null && size.x > 0)
                                {
                                    p.x = ie.value * width / size.x;
                                } else
                                    p.x = ie.value;

                                found = true;
                            }
                            break;
                        case 54: //ABS_MT_POSITION_Y:
                            if (enabled)
                            {
                                //apply scaling if the device has footprint with known size
                                if (size != null && size.y > 0)
                                {
                                    p.y = ie.value * height / size.y;
                                } else
                                    p.y = ie.value;
                                found = true;
                            }
                            break;
                        case 47: //ABS_MT_SLOT:
                            // A slot event selects which touch the following axis values belong
                            // to.
                            pointCache.putValue(devId, ie.value);
                            break;
                        case 57: //ABS_MT_TRACKING_ID:
                            // Tracking ids switch the slot key only on devices whose flags have
                            // bit 4 set.
                            if ((deviceFlags.get(devId, 0) & 4) != 0)
                            {
                                pointCache.putValue(devId, ie.value);
                            }
                            break;
                    }
                }
                // Non-button events add their time as well; passing 300 resets sameCount and ends
                // this item's scan.
                if (total >= 0)
                {
                    // accumulate previous item
                    total += ie.microseconds;
                }
                // stop scanning after 300 msec
                if (total > 300)
                {
                    sameCount = 0;
                    break;
                }
                // skip points with negative coordinate components
                if (found && !finished.contains(key) && p.x >= 0 && p.y >= 0)
                {
                    finished.add(key);
                }
                // reset tap counting
                sameCount = 0;
            }
            if (total > 300)
            {
                break;
            }
        }

        Point dp;
        int key;

        // Each point is copied, so clearing pointCache below leaves the result untouched.
        for (int i = 0; i < finished.size(); ++i)
        {
            key = finished.get(i);
            // fetch Point from cache
            dp = pointCache.targets.getOrCreate(key);
            res.add(new Point(dp));
        }

        // free created memory
        inputEvents.clear();
        pointCache.clear();
        return res;
    }

    /**
     * Returns the first stroke, in list order, whose endTime is at or after elapsed, or the last
     * index when elapsed is past them all; -1 for a null or empty list or a negative elapsed.
     * Example: end times 1000, 2500, 4000 and elapsed 1800 give index 1.
     */
    public static int findStrokeIndex(ArrayList<Stroke> strokeList, long elapsed)
    {
        if (strokeList == null || strokeList.size() < 1 || elapsed < 0)
        {
            return -1;
        }
        Stroke s;
        int i, n = strokeList.size();

        for (i = 0; i < n; ++i)
        {
            s = strokeList.get(i);
            if (s == null)
            {
                continue;
            }
            if (elapsed <= s.endTime)
            {
                return i;
            }
        }

        return strokeList.size() - 1;
    }

    /**
     * Finds the first stroke whose span holds elapsed and moves to a neighbor by which half of it
     * elapsed lies in: forward moves on from the latter half, backward moves back from the former
     * half. Example: span 1000..2000 has mid 1500; elapsed 1600 gives i + 1 forward and i
     * backward. With no stroke covering elapsed it returns the last index; -1 for a null or empty
     * list or negative elapsed.
     */
    public static int findNearestStroke(ArrayList<Stroke> strokeList, long elapsed, boolean forward)
    {
        if (strokeList == null || strokeList.size() < 1 || elapsed < 0)
        {
            return -1;
        }
        Stroke s;
        int i, n = strokeList.size();
        long mid;

        for (i = 0; i < n; ++i)
        {
            s = strokeList.get(i);
            if (s == null || s.startTime > elapsed || s.endTime < elapsed)
            {
                continue;
            }
            mid = (s.startTime + s.endTime) / 2;
            if (forward)
            {// return next stroke if the target is at the latter half
                // The last stroke cannot move forward and the first cannot move back, so i is kept
                // for them.
                return elapsed >= mid && i < n - 1 ? i + 1 : i;
            }
            // return the previous stroke if the elapsed is in the former half
            return elapsed <= mid && i > 0 ? i - 1 : i;
        }
        // set index to the last one
        return strokeList.size() - 1;
    }

    /**
     * Fills devicePoints and deviceFlags from preferences whose keys are integer device ids and
     * whose values are DeviceDb records. Both maps are cleared only when at least one key exists,
     * so an empty preference set leaves them unchanged. Non-numeric keys fall into the caught
     * NumberFormatException and are skipped.
     */
    public static void loadDeviceInfo(SharedPreferences prefs, SparseArray<Point> devicePoints,
                                      SparseIntArray deviceFlags)
    {
        // enumerate all keys
        Set<String> keySet = prefs.getAll().keySet();

        if (keySet == null || keySet.size() == 0
                || devicePoints == null || deviceFlags == null)
        {
            return;
        }

        devicePoints.clear();
        deviceFlags.clear();

        String value;
        DeviceDb.DeviceEntry md;
        Integer key;

        for (String k : keySet)
        {
            // An empty default makes entries without a string value skip below.
            value = prefs.getString(k, "");

            md = new DeviceDb.DeviceEntry();

            try
            {
                key = Integer.parseInt(k);
                // skip the item if the value is empty
                if (key == null || value.length() == 0)
                {
                    continue;
                }

                md.parseRecord(value);
                // A range is stored only when both lengths are positive, so scaling code can test
                // for null; flags are stored for every parsed entry.
                if (md.xLength > 0 && md.yLength > 0)
                {
                    devicePoints.put(key, new Point(md.xLength, md.yLength));
                }
                deviceFlags.put(key, md.sourceKind());
            } catch (NumberFormatException nfe)
            {
            }
        }
    }

    /**
     * The range arguments are item indices that resetPlayback later normalizes. Paints, device
     * info and calibration are set up by initPaints; playback starts only once resetPlayback or
     * restartRange succeeds.
     */
    public TouchReplayRenderer(ArrayList<SequenceEvent> items, Context context,
                               SharedPreferences prefs, int displayRotation, int rangeStart, int rangeEnd,
                               Map<String, String> floatList, File imageDir)
    {
        setItems(items);

        this.resources = context.getResources();
        this.prefs = prefs;
        this.displayRotation = displayRotation;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        // Maps a section's control key to a flattened Rect where its saved image is drawn.
        this.labelMap = floatList;
        // Directory holding those images as <key>.png.
        this.imageDir = imageDir;

        initPaints(context);
    }

    /**
     * -1 for both range ends stands for the whole list once resetPlayback normalizes them.
     */
    public TouchReplayRenderer(ArrayList<SequenceEvent> items, Context context,
                               SharedPreferences prefs, int displayRotation,
                               Map<String, String> floatList, File imageDir)
    {
        this(items, context, prefs, displayRotation, -1, -1, floatList, imageDir);
    }


    /**
     * These initializers run before any constructor body even though declared after the
     * constructors, so the values assigned in the constructor are kept.
     */
    File imageDir = null;
    Map<String, String> labelMap = null;
    /**
     * Decoded buffer of the record item last read by render; qKeyLength holds that item's outline
     * hash and decides reuse, with 0 forcing a fresh decode.
     */
    EffectBuffer eb = null;
    int qKeyLength = 0;
    /**
     * Reused list for the intermediate coordinates of a swipe section.
     */
    ArrayList<String> tokenList = null;

    /**
     * Creates bitmaps and paints, sizes text and markers from display density, sets the playback
     * indices to -1 (not started), and loads device ranges and calibration; resources and prefs
     * must already be set, as the constructor does.
     */
    private void initPaints(Context context)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false keeps the footprint images at their stored pixel size instead of scaling
        // them by density.
        opts.inScaled = false;
        greenBitmap = BitmapFactory.decodeResource(resources, R.drawable.touchcheck_green, opts);
        lightBitmap = BitmapFactory.decodeResource(resources, R.drawable.touchcheck_lightgreen, opts);

        markerSize = 32;

        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (metrics != null)
        {
            float density = metrics.density;
        }
        float fontSize;
        // Screens of 480 dpi and up get 48-pixel text instead of 24; the markerSize computed here
        // is replaced below by the text height.
        if (metrics != null && metrics.densityDpi >= 480)
        {
            fontSize = 48;
            markerSize = (int) (metrics.scaledDensity * 48 / 2);
        } else
        {
            fontSize = 24;
        }
        whiteText = new Paint();
        whiteText.setColor(Color.WHITE);
        whiteText.setTextSize(fontSize);
        whiteText.setAntiAlias(true);
        whiteText.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = whiteText.getFontMetrics();
        textBaseline = (fm.ascent + fm.descent) / 2;
        // calculate the descent for each text
        textHeight = fm.descent - fm.ascent;
        // Circle diameter equals the line height, so the centered number fits.
        markerSize = (int) textHeight;

        blackText = new Paint();
        blackText.setColor(Color.BLACK);
        blackText.setTextSize(fontSize);
        blackText.setAntiAlias(true);
        //add an outline by setting a stroke-styled Paint
        blackText.setStrokeWidth(5);
        blackText.setAlpha(128);
        blackText.setStyle(Paint.Style.STROKE);
        blackText.setTextAlign(Paint.Align.CENTER);

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setAntiAlias(true);
        greenPaint.setAlpha(128);

        fadePaint = new Paint();
        fadePaint.setAntiAlias(true);
        // Transparent at the start; render makes it visible step by step.
        fadePaint.setAlpha(0);

        grayPaint = new Paint();
        grayPaint.setColor(Color.DKGRAY);
        grayPaint.setAntiAlias(true);
        grayPaint.setAlpha(128);

        bluePaint = new Paint();
        bluePaint.setColor(Color.rgb(64, 64, 255));
        bluePaint.setAntiAlias(true);
        bluePaint.setAlpha(128);

        cyanPaint = new Paint();
        cyanPaint.setColor(Color.rgb(20, 220, 220));
        cyanPaint.setAntiAlias(true);
        cyanPaint.setAlpha(128);

        dashedPaint = new Paint();
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{9, 9}, 0));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(6);
        dashedPaint.setColor(Color.BLUE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setAlpha(128);

        cyanDashPaint = new Paint(dashedPaint);
        // setColor also replaces alpha, so alpha is set again afterwards.
        cyanDashPaint.setColor(Color.rgb(20, 220, 220));
        cyanDashPaint.setAlpha(128);

        okPaint = new Paint();
        okPaint.setColor(Color.GREEN);
        okPaint.setStyle(Paint.Style.STROKE);
        okPaint.setAlpha(128);
        // Stroke width 0 draws one-pixel hairlines.
        okPaint.setStrokeWidth(0);

        failPaint = new Paint();
        failPaint.setColor(Color.rgb(255, 64, 64));
        failPaint.setStyle(Paint.Style.STROKE);
        failPaint.setAlpha(128);
        failPaint.setStrokeWidth(0);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAlpha(128);
        outlinePaint.setStrokeWidth(3);

        // -1 means no position; isRunning stays false until resetPlayback sets currentItem.
        currentItem = -1;
        currentSub = -1;
        startIndex = 0;
        endLimit = -1;
        lastItem = -1;
        lastSub = -1;
        startPoints = new ArrayList<Point>();
        devicePoints = new SparseArray<Point>();
        deviceFlags = new SparseIntArray();
        inputEvents = new ArrayList<EffectBuffer.InputEvent2>();
        cursor = null;
        lastPoint = null;
        anchor = null;
        sameCount = 0;

        loadDeviceInfo(prefs, devicePoints, deviceFlags);
        // Calibration is read from its own preferences file.
        calibRect = Calibration.getRect(context.getSharedPreferences("frepcalib", 0));

        pointCache = new PointCache();
        pendingSlots = new ArrayList<Integer>();
        textDirty = false;
        counter = 1;
        tapCount = 0;
        label = "";
        tokenList = new ArrayList<String>();
    }


    /**
     * Appends one entry per item to startPoints: the first target point of that item alone, or
     * null for null items and items without a touch, keeping indices aligned with items. Scaling
     * uses the bitmap's size, so the points match the canvas render draws on.
     */
    private void computeTargets(Bitmap bmp)
    {
        if (startPoints == null)
        {
            startPoints = new ArrayList<Point>();
        }
        if (bmp == null || items == null || prefs == null)
        {
            return;
        }

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        ArrayList<Point> targetPoints;
        ArrayList<SequenceEvent> tempList = new ArrayList<SequenceEvent>();

        int size = items.size();
        for (int i = 0; i < size; ++i)
        {
            SequenceEvent fi = items.get(i);
            if (fi != null)
            {
                // add this function
                tempList.clear();
                tempList.add(items.get(i));
                // find the first touch event point
                targetPoints = buildTargets(tempList, devicePoints, deviceFlags, width, height);
                if (targetPoints != null && targetPoints.size() > 0)
                {
                    startPoints.add(targetPoints.get(0));
                    continue;
                }
            }
            startPoints.add(null);
        }
    }

    /**
     * Rotates the footprint by ROTATION_DEGREES[i] around its pixel (15, 1), then moves it so that
     * pixel lands on p; i has to be 0..31, as angleIndex returns.
     */
    private static final void drawRotated(Canvas canvas, Bitmap bitmap, Paint paint, Point p, int i)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(ROTATION_DEGREES[i], 15, 1);
        matrix.postTranslate(p.x - 15, p.y - 1);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Centers the icon on (x, y) and pushes it back inside the canvas. Example: canvas 100 wide,
     * icon 24 and x 95 give 83, and 83 + 24 > 100 moves it to 76. The paint is only checked for
     * null.
     */
    private static void drawIcon(Canvas canvas, Drawable icon, int x, int y, Paint paint)
    {
        if (canvas == null || icon == null || paint == null)
        {
            return;
        }
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        int iw = icon.getIntrinsicWidth();
        int ih = icon.getIntrinsicHeight();
        // draw icon at the center of (x, y)
        x -= iw / 2;
        y -= ih / 2;
        // draw icon within the canvas region
        x = x + iw > cw ? cw - iw : x;
        x = x < 0 ? 0 : x;
        y = y + ih > ch ? ch - ih : y;
        y = y < 0 ? 0 : y;

        icon.setBounds(x, y, x + iw, y + ih);
        icon.draw(canvas);
    }

    private static void drawText(Canvas canvas, String text, int x, int y, Paint paint,
                                 Paint back, boolean adjust, int rotation)
    {
        drawText(canvas, text, x, y, paint, back, adjust, 0, rotation);
    }

    /**
     * Draws text anchored at x by the paint's alignment with its baseline at y, moved by line
     * text-lines, clamped into the canvas when adjust is set, over a back rectangle when one is
     * given. With rotation 2 the canvas is rotated by AndroidUtils.rotationToDegrees(2) about the
     * text box center, and stacked lines go upward instead of downward.
     */
    private static void drawText(Canvas canvas, String text, int x, int y, Paint paint, Paint back, boolean adjust,
                                 int line, int rotation)
    {
        if (canvas == null || text == null || text.length() == 0 || paint == null)
        {
            return;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float width = paint.measureText(text);
        Rect textRect = new Rect();
        // text size given by measureText() function is a float point value and rect builder is integer-only
        textRect.set(0, 0, (int) (width + 0.5f), (int) (fm.descent - fm.ascent + 0.5f));

        int cw = canvas.getWidth();
        int ch = canvas.getHeight();

        if (line > 0)
        {
            y += (int) (fm.descent - fm.ascent + 0.5f) * line * (rotation == 2 ? -1 : 1);
        }
        if (paint.getTextAlign() == Paint.Align.CENTER)
        {

            // Example: width 200 on a 1080-wide canvas with x 1050 gives 1050 + 100 > 1080, so x
            // becomes 980 and the text ends at the edge.
            if (adjust)
            {
                // adjust x if text is outside of the canvas
                x = x + width / 2 > cw ? cw - (int) (width / 2 + 0.5f) : x;
                x = x - width / 2 < 0 ? (int) (width / 2) : x;
            }
            textRect.offsetTo((int) (x - width / 2), 0); //offset to absolute position
        } else if (paint.getTextAlign() == Paint.Align.RIGHT)
        {

            if (adjust)
            {
                // adjust x if text is outside of the canvas
                x = x > cw ? cw : x;
                x = x - width < 0 ? 0 + (int) (width + 0.5f) : x;
            }
            textRect.offsetTo((int) (x - width), 0); //offset to absolute position
        } else
        {
            // align text to left if align is other than center or right

            if (adjust)
            {
                // adjust x if text is outside of the canvas
                x = x + width > cw ? cw - (int) (width + 0.5f) : x;
                x = x < 0 ? 0 : x;
            }
            textRect.offsetTo(x, 0);
        }

        // For rotation 2 the vertical clamps swap the roles of ascent and descent, since the text
        // is turned about its box afterwards.
        if (rotation == 2)
        {
            if (adjust)
            {
                // adjust y if text is outside of the canvas
                y = y - fm.ascent > ch ? ch - (int) (-fm.ascent + 0.5f) : y;
                y = y - fm.descent < 0 ? 0 + (int) (fm.descent + 0.5f) : y;
            }
            textRect.offset(0, (int) (y + fm.ascent)); //offset by descent from the rect bottom
            // save and restore confine the rotation to this one text; restore below runs under the
            // same condition.
            canvas.save();
            canvas.rotate(AndroidUtils.rotationToDegrees(2), textRect.centerX(), textRect.centerY());
        } else
        {
            if (adjust)
            {
                // adjust y if text is outside of the canvas
                y = y + fm.descent > ch ? ch - (int) (fm.descent + 0.5f) : y;
                y = y + fm.ascent < 0 ? 0 + (int) (-fm.ascent + 0.5f) : y;
            }
            textRect.offset(0, (int) (y + fm.ascent)); //offset by descent from the rect bottom
        }

        // The back rectangle has the measured text size at the final position, so it sits behind
        // the text.
        if (back != null)
        {
            canvas.drawRect(textRect, back);
        }
        canvas.drawText(text, x, y, paint);
        if (rotation == 2)
        {
            canvas.restore();
        }
    }

    /**
     * Draws an icon centered at (x, y), shifted line text-lines down, with name drawn twice
     * (outline paint, then fill paint2) two thirds of the icon height below that center. The line
     * shift here does not reverse for rotation 2, unlike drawText.
     */
    private static void drawLabeledIcon(Canvas canvas, String name, Drawable icon, int x, int y, Paint paint, Paint paint2, int line, int rotation)
    {
        if (canvas == null || icon == null || paint == null || paint2 == null)
        {
            return;
        }

        if (line > 0)
        {
            Paint.FontMetrics fm = paint.getFontMetrics();
            y += (int) (fm.descent - fm.ascent + 0.5f) * line;
        }
        // draw icon at the center
        drawIcon(canvas, icon, x, y, paint);

        // draw name at the lower third rest
        if (name != null && name.length() > 0)
        {
            drawText(canvas, name, x, y + icon.getIntrinsicHeight() * 2 / 3, paint, null, true, rotation);
            drawText(canvas, name, x, y + icon.getIntrinsicHeight() * 2 / 3, paint2, null, true, rotation);
        }
    }

    /**
     * Copies the list so later changes to the caller's list do not alter item count during
     * playback; the items themselves stay shared.
     */
    private void setItems(ArrayList<SequenceEvent> items)
    {
        this.items = new ArrayList<SequenceEvent>();
        this.items.addAll(items);
    }

    /**
     * Maps a movement vector in screen coordinates (y down) to one of 32 steps clockwise from up,
     * matching ROTATION_DEGREES. Examples: (0, -1) gives 0; (1, 0) gives 90 degrees and (90 +
     * 5.625) / 11.25 = 8.5, so 8; (0, 1) gives 16; (-1, 0) gives 270, so 24. Adding half a step
     * before truncating rounds to the nearest step, and 32 wraps to 0 for angles just under 360.
     */
    public static int angleIndex(int x, int y)
    {
        if (x == 0 && y == 0)
        {
            // No movement gives direction 0.
            return 0;
        }
        double deg = 90.0 - Math.toDegrees(Math.atan2(-y, x));
        // 32 directions, rounded to the nearest step
        int index = (int) (((deg < 0 ? deg + 360.0 : deg) + 5.625) / 11.25);
        return index >= 32 ? index - 32 : index;
    }

    /**
     * Creates cursor and anchor if missing, puts the cursor at the top-left corner, or at
     * bottom-right when displayRotation & 3 is 2, and returns anchor to (0, 0).
     */
    private void resetCursor(int width, int height)
    {
        if (cursor == null)
        {
            cursor = new Point();
        }
        if (anchor == null)
        {
            anchor = new Point();
        }

        // start at the bottom right corner if the view is rotated by 180 degrees
        if ((displayRotation & 3) != 2)
        {
            cursor.set(0, 0);
        } else
        {
            cursor.set(width, height);
        }

        anchor.set(0, 0);
    }

    /**
     * Draws the next part of the playback onto bmp and returns the cursor position in ret. diff >
     * 0 plays forward: wall-clock time since the previous call, times diff, advances elapsed, and
     * drawing stops at the first item or event whose accumulated time is still ahead, resuming
     * there next call. diff <= 0 restarts at the range start and draws the whole range at once.
     * trynext makes each 1000 pause (disallowed items, items without a positive duration) wait
     * through pendingDelay and return after that item. Returns null when bmp is null or there are
     * no items.
     */
    public Point render(Bitmap bmp, Point ret, int diff, boolean trynext)
    {
        // abort if no item to render
        if (bmp == null || items == null || items.size() <= 0)
        {
            return null;
        }

        // update start points if differ
        if (startPoints.size() != items.size())
        {
            // clearPoints empties startPoints, so the next call recomputes them for the current
            // bitmap size.
            computeTargets(bmp);
        }

        // A null ret puts the cursor at its starting corner and makes a new Point to return; a
        // given ret carries the cursor over from the previous call.
        if (ret == null)
        {
            resetCursor(bmp.getWidth(), bmp.getHeight());
            // return the current if null passed
            ret = new Point();
            ret.set(cursor.x, cursor.y);
        } else
        {
            // create cursor if the drawer is newly created
            if (cursor == null)
            {
                cursor = new Point(ret.x, ret.y);
            } else
            {
                cursor.set(ret.x, ret.y);
            }
            if (anchor == null)
            {
                anchor = new Point();
            }
        }
        // hold current time
        Canvas cv = new Canvas(bmp);
        // lastTime is updated on every call, including early returns, so no stretch of time is
        // counted twice. Multiplying by diff sets speed: diff 2 turns 100 of wall time into 200 of
        // playback time.
        long time = System.currentTimeMillis();
        long timediff = time - lastTime;
        lastTime = time;

        // wind up elapsed time
        timediff *= diff;

        boolean forward;

        // note that elapsed time represents a difference in msec from the beginning of the first item
        if (diff > 0)
        {
            // hold drawing if already at the end
            if (finished)
            {
                // Once finished, only a restart (render with diff <= 0, restartRange or
                // resetPlayback) draws again.
                return ret;
            }
            // consume pending delay time
            if (trynext && pendingDelay > 0)
            {
                // Pending pause time is paid first: with 1000 pending and 300 passed, 700 stays
                // pending and nothing is drawn.
                timediff -= pendingDelay;
                pendingDelay = 0;
                if (timediff < 0)
                {
                    pendingDelay = -timediff;
                    return ret;
                }
            }
            // accumulated is the playback time of the next step; until elapsed reaches it, this
            // call draws nothing.
            elapsed += timediff;
            // draw nothing if the next drawing time has not passed
            if (accumulated > elapsed)
            {
                return ret;
            }
            forward = true;
        } else
        {
            // reinitialize status and start from the beginning to ensure that check the entire items
            if (!resetPlayback())
            {
                // abort if the reset failed
                return ret;
            }
            // forward false disables every time check below, so the loop draws the range to its
            // end in this one call.
            forward = false;
        }

        SequenceEvent item;
        EffectBuffer.InputEvent2 ie;
        Point target;

        // continue until the end
        findItem:
        for (; currentItem <= rangeEnd; ++currentItem)
        {
            // fetch target point for the next item if available
            if (currentItem + 1 < startPoints.size())
            {
                // target is the next item's first touch point, where a label for the current
                // non-record item is drawn, so text appears where the following touch begins.
                target = startPoints.get(currentItem + 1);
            } else
            {
                target = null;
            }
            // currentItem resumes where the last call stopped, so earlier items are not drawn
            // again.
            item = items.get(currentItem);

            if (item == null)
            {
                continue;
            }
            if (!item.isAllowed())
            {
                // wait for one second at this item ends
                if (forward && lastItem != currentItem)
                {
                    // Disallowed items draw nothing; playing forward they add one 1000 pause, and
                    // lastItem keeps a revisit from adding it again.
                    pendingDelay += 1000;
                    lastItem = currentItem;
                    lastSub = -1;
                    // return immediately
                    if (trynext)
                    {
                        // Advancing before returning makes the next call start at the following
                        // item.
                        ++currentItem;
                        ret.set(cursor.x, cursor.y);
                        return ret;
                    }
                }
                continue;
            }

            if (!item.isRecord())
            {
                // Type 18 sections are shown only with flag 256.
                if (item.isSectionType() && item.section != null && item.section.type == 18 && !item.section.hasFlag(256))
                {
                    continue;
                }
                int icon;
                String s;
                if (item.isSectionType() && item.section != null)
                {
                    // Type 0 sections without duration and all type 8 sections draw nothing.
                    if (item.section.type == 0 && strokeDuration(item) <= 0 || item.section.type == 8)
                    {
                        continue;
                    }
                    // Adding 500 rounds to whole seconds: 1499 shows 1 and 1500 shows 2.
                    s = item.section.label + "(" + (strokeDuration(item) + 500) / 1000
                            + resources.getText(R.string.s_secondsshort) + ")";
                    icon = ControlDb.Control.typeEditIcon(item.section.type);
                    // The wait icon is suppressed, so plain waits show only their text.
                    if (icon == R.drawable.ic_edit_wait)
                    {
                        icon = 0;
                    }
                } else
                {
                    if (item.text != null && item.text.length() > 0)
                    {
                        s = item.text;
                    } else
                    {
                        s = "";
                    }
                    icon = 0;
                }

                if (item.isSectionType() && item.section != null && item.section.type == 1)
                {
                    // A type 1 section's content is a flattened Rect; its center becomes the
                    // anchor for later relative sections.
                    Rect r = Rect.unflattenFromString(item.section.content);
                    // if the coordinate has read set the new anchor point
                    if (r != null)
                    {
                        anchor.x = r.centerX();
                        anchor.y = r.centerY();
                    }
                    if (labelMap != null)
                    {
                        String quickKey = item.section.controlKey();
                        if (quickKey != null)
                        {
                            String rectLabel = labelMap.get(quickKey);
                            if (rectLabel != null)
                            {
                                Rect rlabel = Rect.unflattenFromString(rectLabel);
                                if (rlabel != null)
                                {
                                    // use failure as default
                                    Paint markerPaint = failPaint;
                                    // read image
                                    Bitmap stamp = imageDir != null ? BitmapFactory.decodeFile(new File(imageDir, quickKey + ".png").getAbsolutePath()) : null;
                                    // decodeFile gives null for a missing or unreadable file,
                                    // leaving the red marker. The source rectangle has the label's
                                    // own size, so the stamp's top-left part is copied unscaled
                                    // into rlabel; the bitmap is recycled right after.
                                    if (stamp != null)
                                    {
                                        cv.drawBitmap(stamp, new Rect(0, 0, rlabel.width(), rlabel.height()), rlabel, null);
                                        stamp.recycle();
                                        markerPaint = okPaint;
                                    }
                                    // Three frames: a black one 3 pixels outside the label, then
                                    // two in green or red, each inset one pixel further.
                                    Rect cr = new Rect(rlabel.left - 3, rlabel.top - 3,
                                            rlabel.right + 3, rlabel.bottom + 3);
                                    cv.drawRect(cr, outlinePaint);
                                    cr.set(cr.left + 1, cr.top + 1, cr.right - 1, cr.bottom - 1);
                                    cv.drawRect(cr, markerPaint);
                                    cr.set(cr.left + 1, cr.top + 1, cr.right - 1, cr.bottom - 1);
                                    cv.drawRect(cr, markerPaint);

                                    if (markerPaint == failPaint)
                                    {
                                        label = resources.getText(R.string.s_preview_absentimage).toString();
                                        drawText(cv, label, rlabel.centerX(), (int) (rlabel.centerY() - textBaseline), blackText, null, false, displayRotation);
                                        drawText(cv, label, rlabel.centerX(), (int) (rlabel.centerY() - textBaseline), whiteText, null, false, displayRotation);
                                    }
                                    // jump to the label center
                                    anchor.x = rlabel.centerX();
                                    anchor.y = rlabel.centerY();
                                }
                            }
                        }
                    }
                    // grayout region
                    if (item.section.hasFlag(64))
                    {
                        // Flag 64 shades everything outside the image rectangle: full-height
                        // strips left and right of it, and top and bottom strips only between its
                        // left and right edges, so the corners are not shaded twice.
                        Rect rangeRect = RuleEngine.parseRectValue(item.section.getImageRect(), null, null);
                        if (rangeRect != null)
                        {
                            if (rangeRect.left > 0)
                            {
                                cv.drawRect(0, 0, rangeRect.left, cv.getHeight(), grayPaint);
                            }
                            if (rangeRect.right < cv.getWidth() - 1)
                            {
                                cv.drawRect(rangeRect.right, 0, cv.getWidth(), cv.getHeight(), grayPaint);
                            }
                            if (rangeRect.top > 0)
                            {
                                cv.drawRect(rangeRect.left, 0, rangeRect.right, rangeRect.top, grayPaint);
                            }
                            if (rangeRect.bottom < cv.getHeight() - 1)
                            {
                                cv.drawRect(rangeRect.left, rangeRect.bottom,
                                        rangeRect.right, cv.getHeight(), grayPaint);
                            }
                        }
                    }
                }

                // Numbered markers are drawn for type 1 sections with flag 8 and for type 12
                // sections; px and py end up at the marker's point.
                if (item.isSectionType() && item.section != null &&
                        (item.section.type == 1 && item.section.hasFlag(8) || item.section.type == 12))
                {
                    int px;
                    int py;

                    if (item.section.type != 1)
                    {
                        if (item.section.type == 12)
                        {
                            // Type 12 content holds the touch bounds; when it does not parse they
                            // are rebuilt from the control.
                            Instruction.Bounds touch = Instruction.parseRect(item.section.content);
                            if (touch == null)
                            {
                                touch = EditFuncUnitTouchView.boundsFromControl(item.section);
                            }
                            if (touch != null)
                            {
                                // show the coordinates as text unless all of them are plain numbers
                                boolean showText;
                                // A non-numeric coordinate (typeOf other than 1) is drawn at 128
                                // and the raw bounds are shown as text.
                                if (Instruction.typeOf(touch.left) == 1)
                                {
                                    px = (int) Instruction.toDouble(touch.left);
                                    showText = false;
                                } else
                                {
                                    px = 128;
                                    showText = true;
                                }
                                if (Instruction.typeOf(touch.top) == 1)
                                {
                                    py = (int) Instruction.toDouble(touch.top);
                                } else
                                {
                                    showText = true;
                                    py = 128;
                                }
                                if (item.section.hasFlag(4) && (Instruction.typeOf(touch.right) != 1 || Instruction.typeOf(touch.bottom) != 1))
                                {
                                    showText = true;
                                }
                                // dx and dy are right minus left and bottom minus top, so px + dx
                                // lands on right: right and bottom are read as the end point.
                                int dx = (int) Instruction.toDouble(touch.right) - px;
                                int dy = (int) Instruction.toDouble(touch.bottom) - py;
                                // relative to the anchor point
                                if (item.section.hasFlag(256))
                                {
                                    // Flag 256 makes the bounds relative to anchor, and the end is
                                    // clamped to the bitmap: anchor x 900, start 100 and dx 200 on
                                    // a 1080-wide bitmap give px 1000 and dx 80.
                                    if (anchor != null)
                                    {
                                        px += anchor.x;
                                        py += anchor.y;
                                        if (px + dx > bmp.getWidth())
                                        {
                                            dx = bmp.getWidth() - px;
                                        }
                                        if (py + dy > bmp.getHeight())
                                        {
                                            dy = bmp.getHeight() - py;
                                        }
                                    }
                                }
                                String coords;
                                if (item.section.hasFlag(8))
                                {
                                    // draw the intermediate points
                                    tokenList.clear();
                                    int lastX = px;
                                    int lastY = py;
                                    // Each token is an x,y pair; tokens with an empty side or a
                                    // non-numeric value are skipped. With flag 256 they are
                                    // offsets from the start point px, py, not from anchor.
                                    if (RuleEngine.parseRectList(item.section.getParam("coords:"), tokenList))
                                    {
                                        for (String token : tokenList)
                                        {
                                            if (token == null)
                                            {
                                                continue;
                                            }
                                            int sep = token.indexOf(',');
                                            if (sep <= 0 || sep + 1 >= token.length())
                                            {
                                                continue;
                                            }
                                            String xText = token.substring(0, sep);
                                            if (Instruction.typeOf(xText) != 1)
                                            {
                                                continue;
                                            }
                                            int tx = Instruction.toInt(xText);
                                            if (item.section.hasFlag(256))
                                            {
                                                tx += px;
                                            }
                                            String yText = token.substring(sep + 1);
                                            if (Instruction.typeOf(yText) != 1)
                                            {
                                                continue;
                                            }
                                            int ty = Instruction.toInt(yText);
                                            if (item.section.hasFlag(256))
                                            {
                                                ty += py;
                                            }
                                            // Each intermediate point is joined to the previous
                                            // one and marked with a small cyan dot.
                                            cv.drawLine(lastX, lastY, tx, ty, cyanDashPaint);
                                            cv.drawCircle(tx, ty, markerSize / 4 + 2, grayPaint);
                                            cv.drawCircle(tx, ty, markerSize / 4, cyanPaint);
                                            lastY = ty;
                                            lastX = tx;
                                        }
                                    }
                                    float ex = px + dx;
                                    float ey = py + dy;
                                    cv.drawCircle(ex, ey, markerSize / 2 + 2, grayPaint);
                                    cv.drawCircle(ex, ey, markerSize / 2, bluePaint);
                                    // The last segment is cyan when any token was parsed, even if
                                    // all were skipped, and blue dashed otherwise.
                                    cv.drawLine(lastX, lastY, ex, ey, tokenList.size() > 0 ? cyanDashPaint : dashedPaint);
                                    tokenList.clear();
                                    if (showText)
                                    {
                                        coords = "(" + touch.left + "," + touch.top + ")..(" + touch.right + "," + touch.bottom + ")";
                                        drawText(cv, coords, px, (int) (py + textHeight * 1.5f), blackText, null, true, 1, displayRotation);
                                        drawText(cv, coords, px, (int) (py + textHeight * 1.5f), whiteText, null, true, 1, displayRotation);
                                    }
                                } else if (item.section.hasFlag(4) && (dx != 0 || dy != 0))
                                {
                                    // Flag 4 without flag 8 draws a straight swipe only when the
                                    // end differs from the start.
                                    float ex = px + dx;
                                    float ey = py + dy;
                                    cv.drawCircle(ex, ey, markerSize / 2 + 2, grayPaint);
                                    cv.drawCircle(ex, ey, markerSize / 2, bluePaint);
                                    cv.drawLine(px, py, ex, ey, dashedPaint);
                                    if (showText)
                                    {
                                        coords = "(" + touch.left + "," + touch.top + ")-(" + touch.right + "," + touch.bottom + ")";
                                        drawText(cv, coords, px, (int) (py + textHeight * 1.5f), blackText, null, true, 1, displayRotation);
                                        drawText(cv, coords, px, (int) (py + textHeight * 1.5f), whiteText, null, true, 1, displayRotation);
                                    }
                                } else if (showText)
                                {
                                    coords = "(" + touch.left + "," + touch.top + ")";
                                    drawText(cv, coords, px, (int) (py + textHeight * 1.5f), blackText, null, true, 1, displayRotation);
                                    drawText(cv, coords, px, (int) (py + textHeight * 1.5f), whiteText, null, true, 1, displayRotation);
                                }
                            } else
                            {
                                py = 0;
                                px = 0;
                            }
                        } else
                        {
                            py = 0;
                            px = 0;
                        }
                    } else
                    {
                        // Flag 64 uses the anchor, possibly the label center set above, instead of
                        // the section's own rectangle.
                        if (item.section.hasFlag(64))
                        {
                            px = anchor.x;
                            py = anchor.y;
                        } else
                        {
                            Rect r = Rect.unflattenFromString(item.section.content);
                            if (r != null)
                            {
                                px = r.centerX();
                                py = r.centerY();
                            } else
                            {
                                py = 0;
                                px = 0;
                            }
                        }
                        // The offset rect's left and top shift the point, which is then clamped to
                        // the canvas: px -20 becomes 0, and px 1100 on a 1080-wide canvas becomes
                        // 1079.
                        Rect offset = RuleEngine.parseRectValue(item.section.getOffsetRect(), null, null);
                        if (offset != null)
                        {
                            px += offset.left;
                            py += offset.top;
                            // keep the point within the canvas
                            if (px < 0)
                            {
                                px = 0;
                            } else if (px >= cv.getWidth())
                            {
                                px = cv.getWidth() - 1;
                            }
                            if (py < 0)
                            {
                                py = 0;
                            } else if (py >= cv.getHeight())
                            {
                                py = cv.getHeight() - 1;
                            }
                        }
                    }
                    // The numbered circle is drawn last so it sits over lines and end markers;
                    // counter then moves on.
                    label = "" + counter;
                    cv.drawCircle(px, py, markerSize / 2 + 2, grayPaint);
                    cv.drawCircle(px, py, markerSize / 2, greenPaint);
                    drawText(cv, label, px, (int) (py - textBaseline), blackText, null, false, displayRotation);
                    drawText(cv, label, px, (int) (py - textBaseline), whiteText, null, false, displayRotation);
                    ++counter;
                } else if (icon > 0 || s != null && s.length() > 0)
                {
                    // Labels go to the next item's start point or, when there is none, to the
                    // cursor.
                    if (target == null)
                    {
                        target = cursor;
                    }
                    // target is the stored Point from startPoints or the cursor object itself, so
                    // writing the rectangle's bottom center here changes that object for later
                    // uses too.
                    if (item.isSectionType() && item.section != null && item.section.type == 1)
                    {
                        Rect r = Rect.unflattenFromString(item.section.content);
                        if (r != null)
                        {
                            target.x = r.centerX();
                            target.y = r.bottom;
                        }
                    }
                    // shift the text down if drawn at the same point as before
                    if (lastPoint == null)
                    {
                        lastPoint = new Point();
                        sameCount = 0;
                        lastPoint.set(target.x, target.y);
                    } else if (lastPoint.x == target.x && lastPoint.y == target.y)
                    {
                        ++sameCount;
                    } else
                    {
                        sameCount = 0;
                        lastPoint.set(target.x, target.y);
                    }
                    if (icon > 0)
                    {
                        // Icons are shifted one line further than text would be at the same point.
                        ++sameCount;
                        drawLabeledIcon(cv, s, resources.getDrawable(icon), target.x, target.y, blackText, whiteText, sameCount, displayRotation);
                    } else if (s != null && s.length() > 0)
                    {
                        drawText(cv, s, target.x, (int) (target.y + textHeight * 1.5f), blackText, grayPaint, true, sameCount, displayRotation);
                        drawText(cv, s, target.x, (int) (target.y + textHeight * 1.5f), whiteText, null, true, sameCount, displayRotation);
                    }
                }

                // Forward timing for non-record items: a section with positive duration adds it
                // once and, if still ahead of elapsed, returns with currentItem already past it;
                // anything else gets a one-time 1000 pause through pendingDelay.
                if (forward)
                {
                    if (item != null && item.section != null && strokeDuration(item) > 0)
                    {
                        if (lastItem != currentItem)
                        {
                            accumulated += strokeDuration(item);
                        }

                        // return immediately here if the duration has not finished yet
                        if (accumulated > elapsed)
                        {
                            // currentItem advances before returning, so the next call continues at
                            // the following item once the wait is over.
                            lastItem = currentItem;
                            lastSub = -1;
                            ++currentItem;
                            ret.set(cursor.x, cursor.y);
                            return ret;
                        }
                    } else
                    {
                        // wait for one second at this item ends
                        if (lastItem != currentItem)
                        {
                            pendingDelay += 1000;
                            lastItem = currentItem;
                            lastSub = -1;
                            if (trynext)
                            {
                                ++currentItem;
                                ret.set(cursor.x, cursor.y);
                                return ret;
                            }
                        }
                    }
                }
            } else if (item.outline != null)
            {
                // add record item wait time
                if (forward && !item.isBasicFlagged() && item.outline.startTime > 0)
                {
                    // The record's leading wait is counted once; unlike sections, currentItem
                    // stays, so this item's events run after the wait has passed.
                    if (lastItem != currentItem)
                    {
                        accumulated += item.outline.startTime;
                    }
                    // return immediately here if the duration has not finished yet
                    if (accumulated > elapsed)
                    {
                        lastItem = currentItem;
                        lastSub = -1;
                        ret.set(cursor.x, cursor.y);
                        return ret;
                    }
                }

                // reuse the decoded buffer for the same item
                if (eb == null || qKeyLength == 0 || qKeyLength != item.outline.getHash())
                {
                    // Decoding is skipped when the outline hash matches the item decoded last.
                    eb = new EffectBuffer(item.outline.buf);
                    qKeyLength = item.outline.getHash();
                }
                // process input events
                if (eb.readEvents(inputEvents) > 0 &&
                        inputEvents != null && inputEvents.size() > 0)
                {
                    // process sub
                    int n = inputEvents.size();
                    for (; currentSub < n; ++currentSub)
                    {
                        // endLimit stops the range partway through its last item: later events are
                        // not drawn and playback finishes.
                        if (endLimit >= 0 && currentItem == rangeEnd && currentSub > endLimit)
                        {
                            break findItem;
                        }

                        ie = inputEvents.get(currentSub);

                        // update accumulated
                        if (lastItem != currentItem || lastSub != currentSub)
                        {
                            // Each event's time is added once; the guard keeps a revisit after an
                            // early return from adding it again.
                            accumulated += ie.microseconds;
                        }
                        // return immediately here if the duration has not finished yet
                        if (forward && accumulated > elapsed)
                        {
                            // Keeping currentSub and recording lastItem and lastSub makes the next
                            // call resume at this very event without recounting its time.
                            lastItem = currentItem;
                            lastSub = currentSub;
                            ret.set(cursor.x, cursor.y);
                            return ret;
                        }
                        if (ie.isButtonEvent())
                        {
                            // Button events only advance time.
                            continue;
                        }

                        // count repeatable event sets for tap and double tap
                        if (ie.isRepeatable(0))
                        {
                            // The first repeatable event after movement flushes pendingSlots; the
                            // third in a row ends the device's touches: their circles are
                            // forgotten so the next touch gets a new number, the footprint fade
                            // restarts, and counter moves on.
                            ++tapCount;
                            if (tapCount == tapThreshold)
                            {
                                pointCache.positions.removeByCode(ie.devId);

                                fadePaint.setAlpha(0);
                                greenPaint.setAlpha(128);
                                ++counter;
                            }
                            if (tapCount > 1)
                            {
                                // Further repeatable events in the same run draw nothing.
                                continue;
                            }

                            // draw new circles for active slots.
                            int size = pendingSlots.size();
                            for (int i = 0; i < size; ++i)
                            {
                                int slot = pendingSlots.get(i);

                                // fetch the point already registered on the screen
                                Point p1 = pointCache.positions.getOrCreate(slot);
                                // update cursor point
                                cursor = pointCache.targets.getOrCreate(slot);

                                // An invalid circle position means this touch has no circle yet: a
                                // numbered circle is drawn at its scaled target and that spot is
                                // stored both as the circle position and as the last footprint.
                                if (pointCache.isInvalid(p1))
                                {
                                    label = "" + counter;
                                    cv.drawCircle(cursor.x, cursor.y, markerSize / 2 + 2, grayPaint);
                                    cv.drawCircle(cursor.x, cursor.y, markerSize / 2, greenPaint);
                                    drawText(cv, label, cursor.x, (int) (cursor.y - textBaseline), blackText, null, false, displayRotation);
                                    drawText(cv, label, cursor.x, (int) (cursor.y - textBaseline), whiteText, null, false, displayRotation);
                                    // add a copy of the current point to positions with target id
                                    pointCache.positions.put(slot, new Point(cursor.x, cursor.y));
                                    pointCache.devicePositions.getOrCreate(slot).set(cursor.x, cursor.y);
                                } else if (cursor != null)
                                {
                                    // draw connecting footprints
                                    Point p2 = pointCache.devicePositions.getOrCreate(slot);
                                    // Each update of a touch that has a circle moves 8 alpha from
                                    // the green footprint to the light one, so after 16 updates
                                    // only the light image shows.
                                    int a = fadePaint.getAlpha();
                                    //change to a more visible color
                                    a += 8;
                                    if (a > 128)
                                    {
                                        a = 128;
                                    }
                                    fadePaint.setAlpha(a);
                                    greenPaint.setAlpha(128 - a);
                                    // skip a position if it's too near to the previous ones
                                    if ((Math.abs(p1.x - cursor.x) > 32 || Math.abs(p1.y - cursor.y) > 32)
                                            && (Math.abs(p2.x - cursor.x) > 16 || Math.abs(p2.y - cursor.y) > 16))
                                    {
                                        // A footprint is drawn only more than 32 pixels (on x or
                                        // y) from the circle and more than 16 from the last
                                        // footprint; its direction runs from the last footprint to
                                        // the new point.
                                        int angle = angleIndex(cursor.x - p2.x, cursor.y - p2.y);
                                        drawRotated(cv, greenBitmap, greenPaint, cursor, angle);
                                        drawRotated(cv, lightBitmap, fadePaint, cursor, angle);
                                        // store current drawn point
                                        pointCache.devicePositions.getOrCreate(slot).set(cursor.x, cursor.y);
                                    }
                                }
                            }
                            // All pending touches are handled, so the list starts empty for the
                            // next set of moves.
                            pendingSlots.clear();

                            // Key and switch names collected since the last flush are written
                            // left-aligned below the cursor; the shared text paints go back to
                            // center alignment afterwards because every other label uses it.
                            if (textDirty)
                            {
                                blackText.setTextAlign(Paint.Align.LEFT);
                                whiteText.setTextAlign(Paint.Align.LEFT);

                                drawText(cv, counter + ":" + label, cursor.x, (int) (cursor.y + textHeight), blackText, grayPaint, true, displayRotation);
                                drawText(cv, counter + ":" + label, cursor.x, (int) (cursor.y + textHeight), whiteText, null, true, displayRotation);

                                blackText.setTextAlign(Paint.Align.CENTER);
                                whiteText.setTextAlign(Paint.Align.CENTER);
                                textDirty = false;
                                label = "";
                            }
                            continue;
                        }
                        // Any other event breaks a repeatable run.
                        tapCount = 0;

                        boolean found = false;

                        if (ie.type == 3)
                        {// update cursor point
                            // cursor is rebound to the touch's stored Point, so writing cursor.x
                            // updates pointCache.targets as well.
                            cursor = pointCache.targets.getPoint(ie.devId);
                            Point size = devicePoints != null ? devicePoints.get(ie.devId) : null;

                            switch (ie.code)
                            {
                                case 0:
                                case 53: //ABS_MT_POSITION_X
                                    //apply scaling if the device has footprint with known size
                                    if (size != null && size.x > 0)
                                    {
                                        if (calibRect != null)
                                        {
                                            // With calibration the margins are cut first: bitmap
                                            // 1080, value 2000, left 40, right 40 and range 4096
                                            // give 1080 * 1960 / 4016 = 527. long arithmetic keeps
                                            // value times width from overflowing int.
                                            cursor.x = (int) ((long) bmp.getWidth() * (ie.value - calibRect.left) / (size.x - calibRect.left - calibRect.right));
                                        } else
                                        {
                                            cursor.x = (int) ((long) ie.value * bmp.getWidth() / size.x);
                                        }
                                    } else
                                        cursor.x = ie.value;
                                    found = true;
                                    break;
                                case 1:
                                case 54: //ABS_MT_POSITION_Y
                                    //apply scaling if the device has footprint with known size
                                    if (size != null && size.y > 0)
                                    {
                                        if (calibRect != null)
                                        {
                                            // Same mapping for y with the top and bottom margins.
                                            cursor.y = (int) ((long) bmp.getHeight() * (ie.value - calibRect.top) / (size.y - calibRect.top - calibRect.bottom));
                                        } else
                                        {
                                            cursor.y = (int) ((long) ie.value * bmp.getHeight() / size.y);
                                        }
                                    } else
                                        cursor.y = ie.value;
                                    found = true;
                                    break;
                                case 47: //ABS_MT_SLOT
                                    // A slot change makes later axis events address another touch
                                    // key.
                                    pointCache.putValue(ie.devId, ie.value);
                                    break;
                                case 57: //ABS_MT_TRACKING_ID
                                    if ((deviceFlags.get(ie.devId, 0) & 4) != 0)
                                    {
                                        pointCache.putValue(ie.devId, ie.value);
                                    }
                                    break;
                            }
                        } else if (ie.type == 2)
                        {// relative movement
                            // Relative events move the touch's stored point by the delta; codes
                            // other than 0 and 1 are ignored.
                            cursor = pointCache.targets.getPoint(ie.devId);
                            if (ie.code == 0)
                            {
                                cursor.x += ie.value;
                                found = true;
                            } else if (ie.code == 1)
                            {
                                cursor.y += ie.value;
                                found = true;
                            }
                        } else if (ie.type == 1 && ie.value == 1)
                        {
                            // Only presses (value 1) are labeled; releases add nothing.
                            textDirty = true;
                            label = label + "KEY ";
                        } else if (ie.type == 5)
                        {
                            textDirty = true;
                            label = label + "SW";
                        }

                        if (found)
                        {
                            // add updated track id to active slots
                            int key = packKey(ie.devId, pointCache.getValue(ie.devId));
                            if (!pendingSlots.contains(key))
                            {
                                pendingSlots.add(key);
                            }
                        }
                    }

                    // reset subitem index and other variables used temporarily
                    currentSub = 0;
                    // currentSub returns to 0, so only the first item of the range starts at
                    // startIndex; clearing pointCache gives each record item fresh circles and
                    // slot 0.
                    inputEvents.clear();
                    pointCache.clear();
                }
            }
        }


        // all items have been finished
        finished = true;
        // update drawn point
        ret.set(cursor.x, cursor.y);

        lastItem = currentItem;
        lastSub = currentSub;

        return ret;
    }

    /**
     * Sets playback time to start without moving the position, so the first forward call draws at
     * once every step whose accumulated time is at or below start. resume refreshes lastTime only
     * while playback is running, so resetPlayback has to come first.
     */
    public void start(long start)
    {
        resume();

        elapsed = start;
        accumulated = 0;
        pendingDelay = 0;
        // Forgetting lastPoint restarts label stacking.
        lastPoint = null;
    }

    /**
     * currentItem is -1 until resetPlayback succeeds, so a fresh renderer is not running.
     */
    public boolean isRunning()
    {
        return items != null && items.size() != 0 && currentItem >= 0 &&
                !finished;
    }

    /**
     * Plays whole items from start to end with all events of each.
     */
    public boolean restartRange(int start, int end)
    {
        rangeStart = start;
        rangeEnd = end;
        startIndex = 0;
        endLimit = -1;

        return resetPlayback();
    }

    /**
     * startIndex is the first event played in the first item, endIndex the last event played in
     * the last item, -1 for all.
     */
    public boolean restartRange(int start, int end, int startIndex, int endIndex)
    {
        rangeStart = start;
        rangeEnd = end;
        this.startIndex = startIndex;
        this.endLimit = endIndex;

        return resetPlayback();
    }

    /**
     * Refreshing lastTime keeps time spent paused out of the next render's elapsed.
     */
    public boolean resume()
    {
        // can not resume if the playback are finished
        if (!isRunning())
        {
            return false;
        }
        lastTime = System.currentTimeMillis();
        return true;
    }

    /**
     * The next render recomputes start points because the sizes no longer match.
     */
    public void clearPoints()
    {
        startPoints.clear();
    }

    public long getElapsed()
    {
        return elapsed;
    }

    /**
     * Normalizes the range and puts all playback state back at its start, returning false when the
     * list is empty or the range holds only null items. With 10 items, range (-1, -1) becomes
     * 0..9, (3, 20) becomes 3..9, and (5, 2) becomes 5..5. cursor, anchor, lastPoint and sameCount
     * are left as they were.
     */
    public boolean resetPlayback()
    {
        if (items == null || items.size() <= 0)
        {
            return false;
        }
        int rmax = items.size() - 1;

        if (rangeStart > rangeEnd)
        {
            rangeEnd = rangeStart;
        }
        int start = rangeStart < 0 || rangeStart > rmax ? 0 : rangeStart;
        int end = rangeEnd < 0 || rangeEnd >= rmax ? rmax : rangeEnd;

        int n = 0;

        for (int i = start; i <= end; ++i)
        {
            if (items.get(i) != null)
            {
                ++n;
            }
        }

        if (n <= 0)
        {
            return false;
        }

        rangeStart = start;
        rangeEnd = end;
        lastTime = System.currentTimeMillis();
        elapsed = 0;
        accumulated = 0;
        pendingDelay = 0;
        currentItem = rangeStart;
        // Only the first item starts at startIndex; render sets currentSub to 0 after each record
        // item.
        currentSub = startIndex;
        lastItem = -1;
        lastSub = -1;
        finished = false;
        inputEvents.clear();
        pointCache.clear();
        greenPaint.setAlpha(128);
        fadePaint.setAlpha(0);
        pendingSlots = new ArrayList<Integer>();
        textDirty = false;
        counter = 1;
        tapCount = 0;
        label = "";

        return true;
    }
}

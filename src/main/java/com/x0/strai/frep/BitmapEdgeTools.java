/*
 * Finds the bounds of a bright shape in an 8-bit luma image whose signed bytes hold level minus
 * 128, and builds Sobel edge maps from int luma. findBoundsByOtsu picks a threshold from the
 * histogram and hands it to shrinkRectToEdges. That method handles the bottom, top, right and left
 * sides in that order, skipping any side whose outer strip has no bright pixel. For each remaining
 * side it seeds depth-first flood fills from pixels next to the initial rectangle and moves that
 * side of an image-sized rectangle to the extreme row or column a successful fill touched. The
 * fills and the strip scans share one SparseBooleanArray of visited pixels, which is cleared after
 * each side; computeEdgeMap and its helpers stand apart from this path.
 */
package com.x0.strai.frep;

import android.graphics.Rect;
import android.util.SparseBooleanArray;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;

public class BitmapEdgeTools {
    /**
     * Holds the image, row pitch and shared visited set for one shrinkRectToEdges call; each scan
     * method writes threshold and the three step offsets, then runs a fill, so those values hold
     * only until the next scan call.
     */
    private static class FloodFiller {
        /**
         * width is the row pitch (shrinkRectToEdges passes rowPitch), so a pixel index is x + y *
         * width; visited is the caller's own set, so marks made here are seen by the caller and
         * are wiped by its clear calls.
         */
        FloodFiller(byte[] rawLuma, int width, SparseBooleanArray visited) {
            this.rawLuma = rawLuma;
            this.width = width;
            this.visited = visited;
        }

        // Pick spot to start, then scan neighbouring pixels above threshold
        int scanTopEdge(int spot, int xMax, Rect bounds, Rect immune,
                byte threshold) {
            this.threshold = threshold;
            // Steps go up-right, right and down-right; stepA is pushed last, so it is popped first
            // and the fill tries the upper-right pixel before the others.
            stepA = -width + 1;
            stepB = 1;
            stepC = width + 1;
            // preferLower true keeps the largest y met, which is the lowest row reached.
            return floodFillMin(spot, xMax, bounds, immune, true);
        }

        // Follows connected pixels to the right until xMax is reached;
        // returns the extreme row met on the way, or -1.
        int floodFillMin(int spot, int xMax, Rect bounds, Rect immune,
                boolean preferLower) {
            // yOut starts at the seed row, so a fill that only moves straight right returns that
            // row.
            int x = spot % width, y = spot / width, yOut = y;
            int capacity = (xMax - x) * 3; // Fudge
            ArrayDeque<Integer> q = new ArrayDeque<Integer>(capacity);
            q.addFirst(spot);
            // Depth-first search. A pixel that adds no new neighbours is
            // marked as visited.
            while (q.size() > 0) {
                // Entries are both added and taken at the front, so the deque acts as a stack and
                // the walk is depth-first.
                spot = q.pollFirst();
                x = spot % width;
                y = spot / width;
                // With preferLower true, yOut tracks the largest y met; with false, the smallest.
                if (preferLower ? yOut < y : yOut > y)
                    yOut = y;
                // Stops at the first popped pixel whose column reaches xMax; pixels still on the
                // stack are neither followed nor marked.
                if (x >= xMax) break;
                boolean isBranching = false;
                int tst = spot + stepC;
                // A neighbour is pushed only if it is inside bounds, outside immune, at or above
                // threshold and unvisited; the bounds test runs first, so the array is read only
                // after it passes. Rect.contains treats right and bottom as exclusive.
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                tst = spot + stepB;
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                tst = spot + stepA;
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                // Only dead ends are marked visited; a pixel that pushed neighbours stays unmarked
                // and can be pushed again from another path.
                if (!isBranching) {
                    visited.put(spot, true);
                }
            }
            // After the break, x is the column that reached xMax. If the stack empties instead, x
            // is the last popped column, which is below xMax, so the result is -1.
            return x >= xMax ? yOut : -1;
        }

        // Ditto
        int scanBottomEdge(int spot, int xMax, Rect bounds, Rect immune,
                byte threshold) {
            this.threshold = threshold;
            stepA = width + 1;
            stepB = 1;
            stepC = -width + 1;
            // Mirror of scanTopEdge: down-right is tried first and preferLower false keeps the
            // smallest y, the highest row reached.
            return floodFillMin(spot, xMax, bounds, immune, false);
        }

        // Follows connected pixels downwards until yMax is reached;
        // returns the extreme column met on the way, or -1.
        int floodFillMax(int spot, int yMax, Rect bounds, Rect immune,
                boolean preferLower) {
            // Same walk rotated by a quarter turn: xOut starts at the seed column, preferLower
            // true keeps the largest x, and the walk stops at the first pixel whose row reaches
            // yMax.
            int x, y = spot / width, xOut = spot % width;
            int capacity = (yMax - y) * 3; // Fudge
            ArrayDeque<Integer> q = new ArrayDeque<Integer>(capacity);
            q.addFirst(spot);
            while (q.size() > 0) {
                spot = q.pollFirst();
                x = spot % width;
                y = spot / width;
                if (preferLower ? xOut < x : xOut > x)
                    xOut = x;
                if (y >= yMax) break;
                boolean isBranching = false;
                int tst = spot + stepC;
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                tst = spot + stepB;
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                tst = spot + stepA;
                if (bounds.contains(tst % width, tst / width)
                        && !immune.contains(tst % width, tst / width)
                        && rawLuma[tst] >= threshold
                        && !visited.get(tst, _DEF_VISITED)) {
                    q.addFirst(tst);
                    isBranching = true;
                }
                if (!isBranching) {
                    visited.put(spot, true);
                }
            }
            // -1 when the stack empties before any pixel reaches row yMax.
            return y >= yMax ? xOut : -1;
        }

        // Ditto again
        int scanRightEdge(int spot, int yMax, Rect bounds, Rect immune,
                byte threshold) {
            this.threshold = threshold;
            stepA = width - 1;
            stepB = width;
            stepC = width + 1;
            // Steps go down-left, down and down-right, with down-left popped first; the largest
            // column reached is returned.
            return floodFillMax(spot, yMax, bounds, immune, true);
        }

        int scanLeftEdge(int spot, int yMax, Rect bounds, Rect immune,
                byte threshold) {
            this.threshold = threshold;
            stepA = width + 1;
            stepB = width;
            stepC = width - 1;
            // Down-right is tried first and the smallest column reached is returned.
            return floodFillMax(spot, yMax, bounds, immune, false);
        }

        /**
         * threshold is compared with signed bytes, so a stored value v stands for level v + 128.
         */
        byte threshold;
        int stepA, stepB, stepC;
        byte[] rawLuma;
        SparseBooleanArray visited;
        int width;
    }

    /**
     * Returns a new Rect whose sides sit on the bright contour found outside init_r, with
     * inclusive pixel coordinates, or null when the checks below fail. width and height only size
     * the starting rectangle; every index uses rowPitch.
     */
    public static Rect shrinkRectToEdges(byte[] rawLuma, int width, int height,
            int rowPitch, Rect init_r, Rect constraints, byte threshold,
            boolean tighterSearching, BitSet suggestedEdgeHints) {
        // rawLuma must hold a whole number of rows; a rowPitch of 0 throws ArithmeticException at
        // the modulo.
        if (init_r == null || rawLuma == null
            || rawLuma.length <= 0 || rawLuma.length % rowPitch != 0)
                return null;
        // Starts from the full image with inclusive right and bottom, so a side that finds no edge
        // stays on the image or constraint border.
        Rect r = new Rect(0, 0, width - 1, height - 1);
        if (constraints != null) {
            // intersect returns false and leaves r unchanged when the two rects do not overlap,
            // which ends the call with null.
            if (!r.intersect(constraints))
                return null;
        }
        if (!r.contains(init_r))
            return null;

        SparseBooleanArray visited = new SparseBooleanArray();
        FloodFiller filler = new FloodFiller(rawLuma, rowPitch, visited);
        // preserve is init_r inset by one pixel and is passed as immune, so fills may run along
        // init_r's border but never enter its interior.
        Rect preserve = new Rect(
            init_r.left + 1, init_r.top + 1,
            init_r.right - 1, init_r.bottom - 1
        );
        int spot;
        // Shrink bottom
        if (scanVerticalEdge(rawLuma, rowPitch, threshold, init_r.left,
                init_r.right, init_r.bottom, r.bottom, visited)) {
            // Walks down column init_r.left from init_r.bottom; each bright, unvisited pixel seeds
            // a fill that must reach column init_r.right.
            spot = rowPitch * init_r.bottom + init_r.left;
            for (int y = init_r.bottom; y <= r.bottom;
                    y++, spot += rowPitch) {
                if (rawLuma[spot] < threshold)
                    continue;
                if (visited.get(spot, _DEF_VISITED))
                    continue;
                int seedToBottom = filler.scanTopEdge(spot, init_r.right, r,
                        preserve, threshold);
                // The seed is marked whatever the fill returns, so later fills on this side cannot
                // step back into it.
                visited.put(spot, true);
                if (seedToBottom >= 0) {
                    if (tighterSearching) { // extend along each column
                        int tighterTop = seedToBottom;
                        for (int x = init_r.left; x <= init_r.right; x++) {
                            int ty;
                            // For each column of init_r, walks down from seedToBottom while pixels
                            // stay bright; --ty turns the first dark row (or r.bottom + 1) into
                            // the last bright one. Bright rows 50 to 52 with row 53 dark give 52,
                            // while a column already dark at 50 gives 49 and leaves tighterTop
                            // unchanged.
                            for (ty = seedToBottom; ty <= r.bottom;
                                    ty++) {
                                if (rawLuma[x + ty * rowPitch] < threshold)
                                    break;
                            }
                            --ty;
                            if (tighterTop < ty) {
                                tighterTop = ty;
                            }
                        }
                        r.bottom = tighterTop;
                    } else {
                        r.bottom = seedToBottom;
                    }
                    // Stops at the first seed whose fill succeeds.
                    break;
                }
            }
            // Clearing keeps this side's marks from blocking the next side's fills.
            visited.clear();
        }
        // Shrink top
        if (scanVerticalEdge(rawLuma, rowPitch, threshold, init_r.left,
                init_r.right, r.top, init_r.top, visited)) {
            spot = rowPitch * init_r.top + init_r.left;
            for (int y = init_r.top; y >= r.top;
                    y--, spot -= rowPitch) {
                if (rawLuma[spot] < threshold)
                    continue;
                if (visited.get(spot, _DEF_VISITED))
                    continue;
                int seedToTop = filler.scanBottomEdge(spot, init_r.right, r,
                        preserve, threshold);
                visited.put(spot, true);
                if (seedToTop >= 0) {
                    if (tighterSearching) {
                        // Can adjust final search area top
                        int tighterBottom = seedToTop;
                        for (int x = init_r.left; x <= init_r.right; x++) {
                            int ty;
                            for (ty = seedToTop; ty >= r.top;
                                    ty--) {
                                if (rawLuma[x + ty * rowPitch] < threshold)
                                    break;
                            }
                            // ++ty turns the first dark row above into the topmost bright one; the
                            // smallest such row over all columns becomes the top.
                            ++ty;
                            if (tighterBottom > ty) {
                                tighterBottom = ty;
                            }
                        }
                        r.top = tighterBottom;
                    } else {
                        r.top = seedToTop;
                    }
                    break;
                }
            }
            visited.clear();
        }
        // Shrink right
        if (scanHorizontalEdge(rawLuma, rowPitch, threshold, init_r.top,
                init_r.bottom, init_r.right, r.right, visited)) {
            for (int x = init_r.right; x <= r.right; x++) {
                spot = x + init_r.top * rowPitch;
                if (rawLuma[spot] < threshold)
                    continue;
                if (visited.get(spot, _DEF_VISITED))
                    continue;
                // bottom + 1 makes row r.bottom reachable, since Rect.contains excludes the bottom
                // edge; the bottom and top passes use r unextended.
                int seedToLeft = filler.scanRightEdge(spot, init_r.bottom,
                        new Rect(r.left, r.top, r.right, r.bottom + 1),
                        preserve, threshold);
                // Unlike the vertical passes, a seed here is marked visited only when its fill
                // fails.
                if (seedToLeft >= 0) {
                    if (tighterSearching) {
                        int tighterLeft = seedToLeft;
                        for (int y = init_r.top; y <= init_r.bottom; y++) {
                            int tx;
                            for (tx = seedToLeft; tx <= r.right;
                                    tx++) {
                                if (rawLuma[tx + y * rowPitch] < threshold)
                                    break;
                            }
                            // Per row, walks right from seedToLeft while bright; --tx gives the
                            // last bright column, and the largest over all rows becomes the right
                            // side.
                            --tx;
                            if (tighterLeft < tx) {
                                tighterLeft = tx;
                            }
                        }
                        r.right = tighterLeft;
                    } else {
                        r.right = seedToLeft;
                    }
                    break;
                } else
                    visited.put(spot, true);
            }
            visited.clear();
        }
        // Shrink left
        if (scanHorizontalEdge(rawLuma, rowPitch, threshold, init_r.top,
                init_r.bottom, r.left, init_r.left, visited)) {
            for (int x = init_r.left; x >= r.left; x--) {
                spot = x + init_r.top * rowPitch;
                if (rawLuma[spot] < threshold)
                    continue;
                if (visited.get(spot, _DEF_VISITED))
                    continue;
                int seedToRight = filler.scanLeftEdge(spot, init_r.bottom,
                        new Rect(r.left, r.top, r.right, r.bottom + 1),
                        preserve, threshold);
                if (seedToRight >= 0) {
                    if (tighterSearching) {
                        // Can adjust final search area left
                        int tighterRight = seedToRight;
                        for (int y = init_r.top; y <= init_r.bottom; y++) {
                            int tx;
                            for (tx = seedToRight; tx >= r.left; tx--) {
                                if (rawLuma[tx + y * rowPitch] < threshold)
                                    break;
                            }
                            // ++tx gives the leftmost bright column of the row; the smallest over
                            // all rows becomes the left side.
                            ++tx;
                            if (tighterRight > tx) {
                                tighterRight = tx;
                            }
                        }
                        r.left = tighterRight;
                    } else {
                        r.left = seedToRight;
                    }
                    break;
                } else
                    visited.put(spot, true);
            }
            visited.clear();
        }
        return r;
    }

    /**
     * Derives one threshold from the histogram and bounds the region around search_r; detectDarker
     * picks a lower threshold. Returns null for null input, for an image entirely in bin 0, or
     * when shrinkRectToEdges rejects the rectangle.
     */
    public static Rect findBoundsByOtsu(byte[] rawLuma, int width, int height,
            int rowPitch, Rect search_r, boolean detectDarker,
            boolean tighterSearching, BitSet suggestedEdgeHints) {
        if (rawLuma == null)
            return null;

        // Histogram of gray levels
        // These are gray levels ranging from 0 to 255, with base offset 128
        int[] freq_counts = buildHistogram(rawLuma);
        if (freq_counts == null)
            return null;
        // A flat image has no edges: every pixel is in bin 0 and there is nothing to bound.
        if (freq_counts[0] == rawLuma.length)
            return null;

        // Example: 1000 pixels with 200 in bin 0 gives a tail of 800 * 10 / 100 = 80.
        int spilloverTail = (rawLuma.length - freq_counts[0])
                * _RATIO_HIST_TAIL / _RATIO_HIST_TAIL_DENOM;
        // Find a range for black-to-light (iBlack < iBright)
        int cumulativeSum = 0;
        int iBright = 0xff;
        while (cumulativeSum < spilloverTail) {
            // Bins are added from 255 down and iBright is decremented after each add, so it ends
            // one below the last bin added. With a tail of 80 and bins 255 and 254 holding 50 and
            // 40, the loop stops with iBright 253. Bins 1 to 255 hold at least the tail, so
            // iBright never drops below 0.
            cumulativeSum += freq_counts[iBright];
            iBright--;
        }
        int iBlack;
        // The first non-empty bin above 0; one exists because not every pixel is in bin 0.
        for (iBlack = 1; freq_counts[iBlack] == 0; iBlack++) {
        }
        // Example: iBlack 10 and iBright 253 give 263 * 75 / 100 = 197.
        int offsetGrays = (iBlack + iBright) * 75 / 100;
        int level = (byte) iBright;
        if (detectDarker) {
            level = (byte) offsetGrays;
        }
        level -= 128;
        // The casts and the subtraction of 128 leave value - 128 wrapped into a signed byte: 253
        // gives (byte) 253 = -3, then -131, then (byte) -131 = 125, which is 253 - 128; 197 gives
        // 69. This matches the signed pixel values that the fill compares against.
        byte threshold = (byte) level;

        if (search_r == null) {
            int hw = width / 2;
            int hh = height / 2;
            // Default box around the image centre: a 640 by 480 image gives (288, 208, 350, 272).
            search_r = new Rect(hw - _BOUNDS_WIDTH / 2, hh - _BOUNDS_HEIGHT / 2,
                hw + _BOUNDS_WIDTH / 2 - 2, hh + _BOUNDS_HEIGHT / 2);
        }

        // constraints null lets the search run up to the whole image.
        return shrinkRectToEdges(rawLuma, width, height, rowPitch, search_r,
            null, threshold, tighterSearching, suggestedEdgeHints);
    }

    /**
     * Each processed pixel in [x_min, x_max) by [y_min, y_max) reads all eight neighbours, so
     * x_min and y_min must be at least 1, x_max at most rowPitch - 1, and y_max at most the row
     * count - 1. Output bytes hold (mag >>> 1) - 128 capped at 127, with -128 for suppressed or
     * cleared pixels; unprocessed pixels stay 0 unless clearEdgePixels is set.
     */
    public static byte[] computeEdgeMap(int[] rawLuma, int x_min, int y_min,
            int x_max, int y_max, int rowPitch, boolean classifyEdges, boolean clearEdgePixels) {
        if (rawLuma == null || rawLuma.length <= 0
                || rawLuma.length % rowPitch != 0)
            return null;
        int iSpot, yRow, hA, hB, hC, hD, h, v, mag;
        // stagePixels keeps full magnitudes, so thinning can compare neighbours while map is
        // overwritten; pixels outside the processed area stay 0.
        int[] stagePixels = new int[rawLuma.length];
        byte[] map = new byte[rawLuma.length];

        yRow = y_min * rowPitch;
        for (int y = y_min; y < y_max; y++, yRow += rowPitch) {
            iSpot = yRow + x_min;
            for (int x = x_min; x < x_max; x++, iSpot++) {
                // Sobel sweep over the diagonal neighbours:
                // A . B
                // . * .
                // C . D
                hA = rawLuma[iSpot - 1 - rowPitch];
                hB = rawLuma[iSpot + 1 - rowPitch];
                hC = rawLuma[iSpot - 1 + rowPitch];
                hD = rawLuma[iSpot + 1 + rowPitch];
                // h is positive when the right side is brighter, and v is positive when the row
                // above is brighter.
                h = 2 * (rawLuma[iSpot + 1] - rawLuma[iSpot - 1])
                        + (hB - hA) + (hD - hC);
                v = 2 * (rawLuma[iSpot - rowPitch] - rawLuma[iSpot + rowPitch])
                        + (hA - hC) + (hB - hD);
                // Approximate the gradient magnitude.
                mag = approximateMagnitude(h, v);
                stagePixels[iSpot] = mag;
                if (classifyEdges) {
                    // Direction codes 0 to 3 sit in map only until the thinning pass replaces
                    // them; h and v both zero give code 1.
                    if (h == 0) {
                        // Vertical gradient
                        map[iSpot] = (byte) 1;
                    } else if (v == 0) {
                        // Horizontal gradient
                        map[iSpot] = (byte) 0;
                    } else {
                        // Compare |5v| against |2h| to pick one of four
                        // gradient directions.
                        int vScaled = v * 5;
                        if (vScaled < 0)
                            vScaled = -vScaled;
                        int hScaled = h * 2;
                        if (hScaled < 0)
                            hScaled = -hScaled;
                        // |5v| < |2h| means |v / h| < 0.4 and gives code 0, while |5v| > |12h|
                        // means |v / h| > 2.4 and gives code 1. With h = 10: v = 3 gives 15 < 20
                        // (code 0), v = 30 gives 150 > 120 (code 1), and v = 10 gives 50 with the
                        // same signs (code 2).
                        if (vScaled < hScaled) {
                            // Mostly horizontal gradient
                            map[iSpot] = (byte) 0;
                        } else if (vScaled > hScaled * 6) {
                            // Mostly vertical gradient
                            map[iSpot] = (byte) 1;
                        } else if (h > 0 && v > 0 || h < 0 && v < 0) {
                            // Diagonal, h and v with the same sign
                            map[iSpot] = (byte) 2;
                        } else {
                            // Diagonal, h and v with opposite signs
                            map[iSpot] = (byte) 3;
                        }
                    }
                }
            }
        }

        // Clear the rows outside the processed area
        if (clearEdgePixels) {
            // Rows above y_min, and from y_max on, get -128; inside processed rows, the columns
            // outside [x_min, x_max) are filled in the row loops below.
            int clear_yRow = y_min * rowPitch;
            Arrays.fill(map, 0, clear_yRow, Byte.MIN_VALUE);
            clear_yRow = y_max * rowPitch;
            Arrays.fill(map, clear_yRow, map.length, Byte.MIN_VALUE);
        }

        // Intensity filter and directional edge thinning
        if (classifyEdges) {
            yRow = y_min * rowPitch;
            for (int y = y_min; y < y_max; y++, yRow += rowPitch) {
                if (clearEdgePixels) {
                    Arrays.fill(map, yRow, yRow + x_min, Byte.MIN_VALUE);
                }
                iSpot = yRow + x_min;
                for (int x = x_min; x < x_max; x++, iSpot++) {
                    // The switch reads the direction code from the first pass, so this pass must
                    // come after it; comparisons use stagePixels, so overwriting map in place does
                    // not change later decisions.
                    switch (map[iSpot]) {
                    case 0: // horizontal gradient
                        // Strict > suppresses a pixel equal to either neighbour along the
                        // gradient, so a flat plateau keeps none of its pixels.
                        if (stagePixels[iSpot] > stagePixels[iSpot - 1]
                                && stagePixels[iSpot] > stagePixels[iSpot + 1]) {
                            mag = stagePixels[iSpot];
                            // mag < 510 keeps (mag >>> 1) - 128 inside a byte: 300 gives 22 and
                            // 509 gives 126, while larger values saturate at 127.
                            map[iSpot] = mag < 510 ? (byte) ((mag >>> 1) - 128)
                                    : Byte.MAX_VALUE;
                        } else {
                            map[iSpot] = Byte.MIN_VALUE;
                        }
                        break;
                    case 1: // vertical gradient
                        if (stagePixels[iSpot] > stagePixels[iSpot - rowPitch]
                                && stagePixels[iSpot]
                                        > stagePixels[iSpot + rowPitch]) {
                            mag = stagePixels[iSpot];
                            map[iSpot] = mag < 510 ? (byte) ((mag >>> 1) - 128)
                                    : Byte.MAX_VALUE;
                        } else {
                            map[iSpot] = Byte.MIN_VALUE;
                        }
                        break;
                    case 2: // positive edges
                        // Compares the up-right and down-left neighbours.
                        if (stagePixels[iSpot]
                                > stagePixels[iSpot - rowPitch + 1]
                                && stagePixels[iSpot]
                                        > stagePixels[iSpot + rowPitch - 1]) {
                            mag = stagePixels[iSpot];
                            map[iSpot] = mag < 510 ? (byte) ((mag >>> 1) - 128)
                                    : Byte.MAX_VALUE;
                        } else {
                            map[iSpot] = Byte.MIN_VALUE;
                        }
                        break;
                    case 3: // negative edges
                        // Compares the up-left and down-right neighbours.
                        if (stagePixels[iSpot]
                                > stagePixels[iSpot - rowPitch - 1]
                                && stagePixels[iSpot]
                                        > stagePixels[iSpot + rowPitch + 1]) {
                            mag = stagePixels[iSpot];
                            map[iSpot] = mag < 510 ? (byte) ((mag >>> 1) - 128)
                                    : Byte.MAX_VALUE;
                        } else {
                            map[iSpot] = Byte.MIN_VALUE;
                        }
                        break;
                    }
                }
                if (clearEdgePixels) {
                    Arrays.fill(map, yRow + x_max, yRow + rowPitch,
                            Byte.MIN_VALUE);
                }
            }
        } else { // No direction finding
            yRow = y_min * rowPitch;
            for (int y = y_min; y < y_max; y++, yRow += rowPitch) {
                if (clearEdgePixels) {
                    Arrays.fill(map, yRow, yRow + x_min, Byte.MIN_VALUE);
                }
                iSpot = yRow + x_min;
                for (int x = x_min; x < x_max; x++, iSpot++) {
                    // Without direction codes there is no thinning; every processed pixel keeps
                    // its scaled magnitude.
                    map[iSpot] = stagePixels[iSpot] < 510
                            ? (byte) ((stagePixels[iSpot] >>> 1) - 128)
                            : Byte.MAX_VALUE;
                }
                if (clearEdgePixels) {
                    Arrays.fill(map, yRow + x_max, yRow + rowPitch,
                            Byte.MIN_VALUE);
                }
            }
        }
        return map;
    }

    public static byte[] computeEdgeMapDefault(int[] rawLuma, int werePwidth,
            int werePheight, int wereStride, boolean classifyEdges) {
        // Skips a one-pixel border so each processed pixel has all eight neighbours, and fills
        // that border with -128.
        return computeEdgeMap(rawLuma, 1, 1, werePwidth - 1, werePheight - 1,
            wereStride, classifyEdges, true);
    }

    /**
     * Bins each signed byte at value + 128, so -128 lands in bin 0 and 127 in bin 255; returns
     * null only for null input.
     */
    public static int[] buildHistogram(byte[] rawLuma) {
        if (rawLuma == null)
            return null;
        int[] freq_counts = new int[256];
        for (int i = 0; i < 256; i++) {
            freq_counts[i] = 0;
        }
        for (int i = 0; i < rawLuma.length; i++) {
            freq_counts[rawLuma[i] + 128]++;
        }
        return freq_counts;
    }

    /**
     * Scans row y_static from x_start to x_goal inclusive, recording the first bright column and
     * the last. It then marks a diagonal of |x_start - x_pivot| pixels, starting just left of
     * x_pivot and rising one row per column, plus one of |x_goal - x_pivot_start| pixels, starting
     * just right of x_pivot_start; both are clamped at row y_min. Example: x_start 10 and x_pivot
     * 13 mark (12, y), (11, y - 1) and (10, y - 2).
     */
    private static boolean scanHorizontalEdge(byte[] tst, int stride,
            byte threshold, int y_min, int y_static, int x_start,
            int x_goal, SparseBooleanArray preserve) {
        int x_pivot = -1;
        int x_pivot_start = -1;
        int spot = y_static * stride + x_start;
        for (int x = x_start; x <= x_goal; x++, spot++) {
            if (tst[spot] >= threshold) {
                if (x_pivot < 0)
                    x_pivot = x;
                x_pivot_start = x;
            }
        }
        // false means no pixel on the row reached threshold, and nothing is marked.
        if (x_pivot < 0)
            return false;
        if (preserve != null) {
            int displacement = Math.abs(x_start - x_pivot);
            for (int x = 0; x < displacement; x++) {
                preserve.put(
                    x_pivot - x - 1 + Math.max(y_static - x, y_min) * stride,
                    true);
            }
            displacement = Math.abs(x_goal - x_pivot_start);
            for (int x = 0; x < displacement; x++) {
                preserve.put(
                    x_pivot_start + x + 1 + Math.max(y_static - x, y_min) * stride,
                    true);
            }
        }
        return true;
    }

    /**
     * Same as scanHorizontalEdge along column x_static: the diagonals run up from just above the
     * first bright row and down from just below the last, both moving one column left per row and
     * clamped at x_min. Example: y_start 20, y_pivot 22 and x_static 40 mark (40, 21) and (39,
     * 20).
     */
    private static boolean scanVerticalEdge(byte[] tst, int stride,
            byte threshold, int x_min, int x_static, int y_start, int y_goal,
            SparseBooleanArray preserve) {
        int y_pivot = -1;
        int y_pivot_start = -1;
        int spot = y_start * stride + x_static;
        for (int y = y_start; y <= y_goal; y++, spot += stride) {
            if (tst[spot] >= threshold) {
                if (y_pivot < 0)
                    y_pivot = y;
                y_pivot_start = y;
            }
        }

        if (y_pivot < 0)
            return false;
        if (preserve != null) {
            int displacement = Math.abs(y_start - y_pivot);
            for (int i = 0; i < displacement; i++) {
                preserve.put(
                    (y_pivot - i - 1) * stride + Math.max(x_static - i, x_min),
                    true);
            }
            displacement = Math.abs(y_goal - y_pivot_start);
            for (int i = 0; i < displacement; i++) {
                preserve.put((y_pivot_start + i + 1) * stride
                        + Math.max(x_static - i, x_min), true);
            }
        }
        return true;
    }

    /**
     * Approximates the vector length as (246 * larger + 102 * smaller) >> 8, about 0.96 and 0.40
     * times the two parts. For h = 100 and v = 40 this gives (24600 + 4080) >> 8 = 112, against a
     * true length near 108.
     */
    private static final int approximateMagnitude(final int h, final int v) {
        int h_k = h < 0 ? -h : h;
        int v_k = v < 0 ? -v : v;
        if (h_k < v_k) {
            // Keep the larger absolute value in h_k
            int temp = h_k;
            h_k = v_k;
            v_k = temp;
        }
        return ( // magic numbers to scale magnitude
            h_k * (256 + 8 - 16 - 2) + v_k * (128 - 32 + 8 - 2)
        ) >>> 8;
    }

    private static final int _BOUNDS_WIDTH = 64;
    private static final int _BOUNDS_HEIGHT = 64;
    /**
     * Fallback for visited lookups: a pixel never marked counts as unvisited.
     */
    private static final boolean _DEF_VISITED = false;
    /**
     * With the denominator, sets the tail that places iBright: 10 / 100 of the pixels outside bin
     * 0.
     */
    private static final int _RATIO_HIST_TAIL = 10;
    private static final int _RATIO_HIST_TAIL_DENOM = 100;
}

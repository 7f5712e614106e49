/*
 * Finds where a query image appears inside a target image by comparing corner layouts, and
 * separately measures the color content and color difference of packed 32-bit pixels. buildQuery
 * runs extractCorners on query data holding one value per pixel, lowers the threshold for large
 * queries that yield too few corners, drops corners near masked pixels and picks a base corner.
 * buildTarget must then be called with that QueryPos, so the target is scanned at the same
 * threshold. matchPositions tries each target corner as the base and looks up the remaining query
 * corners by binary search. All members are static and share no state, and the byte layout of
 * packed pixels follows ByteOrder.nativeOrder().
 */
package com.x0.strai.frep;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Has no fields of its own: every method is static, and its result depends only on its arguments
 * and, for the packed-pixel readers, on the platform's native byte order.
 */
public class FeatureMatcher {

    /**
     * Each channel adds max(c, 255 - c), its distance to the farther end of 0..255, so a channel
     * gives 128..255 and a pixel gives 384..765. Example: (128,128,128) scores 384, while
     * (0,128,255) scores 255 + 128 + 255 = 638.
     */
    private final static int colorWeight(final int r, final int g, final int b) {
        return Math.max(r, 255 - r) + Math.max(g, 255 - g) + Math.max(b, 255 - b);
    }

    /**
     * Sum of absolute channel differences. The arguments come in pairs per channel (r1, r2, g1,
     * g2, b1, b2), not per pixel, so (10,12, 20,18, 30,40) gives 2 + 2 + 10 = 14; callers must
     * keep that interleaved order.
     */
    private final static int colorDistance(final int r1, final int r2, final int g1, final int g2, final int b1, final int b2) {
        return Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
    }

    // Drops corners lying near masked-out pixels, then picks the corner with the most adjacent remaining corners.
    private static int pickBestCorner(ArrayList<Corner> corners, BitSet negativeBits, int srcWidth) {
        // Returns -1 on a null or empty list or a null mask without touching the list, and
        // QueryPos.fromCorners then falls back to index 0. Otherwise the list is edited in place,
        // so a caller that checks its size afterwards counts only the corners that survived.
        if (corners == null || corners.size() <= 0 || negativeBits == null) {
            return -1;
        }

        // The 57 offsets form a disc of radius about 4 around the corner; a corner is dropped if
        // any pixel in that disc is set in negativeBits.
        int[] neighborOffsets = neighborhoodOffsets(srcWidth);
        final int nofBorders = neighborOffsets.length;
        // BitSet.size() is the allocated capacity, a multiple of 64, so it can exceed the pixel
        // count. This bound only guards indexing; bits past the image were never set and read
        // false.
        final int bitsSize = negativeBits.size();

        // Marks the linear positions of corners that pass the mask test. The scoring pass below
        // reads it, so it must be complete before any corner is scored.
        BitSet borders = new BitSet(negativeBits.size());
        borders.clear();

        // Walks backward so that remove(j) only shifts entries already visited; a forward walk
        // would skip the corner that follows each removal.
        for (int j = corners.size() - 1; j >= 0; --j) {
            Corner cp = corners.get(j);
            boolean isBorderPoint = true;
            // Linear index with srcWidth as the row stride. buildQuery passes totalLength both to
            // extractCorners and here, and the mask must be laid out with that same stride for the
            // lookups to hit the right pixels.
            int pos = cp.x + cp.y * srcWidth;
            for (int i = 0; i < nofBorders; ++i) {
                // Offsets that fall before the first bit or past the set's capacity are ignored
                // rather than counted as masked. Corners near the top or bottom rows are therefore
                // judged only on the part of the disc that exists.
                if (pos + neighborOffsets[i] < 0 || pos + neighborOffsets[i] >= bitsSize) {
                    continue;
                }
                if (negativeBits.get(pos + neighborOffsets[i]) == true) {
                    isBorderPoint = false;
                    break;
                }
            }
            if (isBorderPoint) {
                borders.set(pos);
            } else {
                corners.remove(j);
            }
        }

        // Every corner lay near a masked pixel. The -1 makes fromCorners try index 0, but the list
        // is now empty, so fromCorners returns null instead.
        if (corners.size() <= 0) {
            return -1;
        }
        // A single survivor is returned without scoring.
        if (corners.size() == 1) {
            return 0;
        }

        // Starts with score 0 at index 0, and only a strictly higher score replaces it. Ties
        // therefore keep the earlier corner, and a set where no corner touches another returns 0.
        int maxScore = 0;
        int index = 0;
        for (int j = 0, n = corners.size(); j < n; ++j) {
            Corner cp = corners.get(j);
            int pos = cp.x + cp.y * srcWidth;
            // edge neighbours weigh 4, diagonal neighbours 1; 20 means fully surrounded
            int score = 0;
            // extractCorners keeps corners at least 3 pixels from every edge, so with a matching
            // stride pos - srcWidth - 1 is never negative and BitSet.get does not throw. Example:
            // a corner with surviving corners directly left and right and one at the upper-left
            // scores 4 + 4 + 1 = 9.
            if (borders.get(pos - srcWidth - 1)) {
                score += 1;
            }
            if (borders.get(pos - srcWidth)) {
                score += 4;
            }
            if (borders.get(pos - srcWidth + 1)) {
                score += 1;
            }
            if (borders.get(pos - 1)) {
                score += 4;
            }
            if (borders.get(pos + 1)) {
                score += 4;
            }
            if (borders.get(pos + srcWidth - 1)) {
                score += 1;
            }
            if (borders.get(pos + srcWidth)) {
                score += 4;
            }
            if (borders.get(pos + srcWidth + 1)) {
                score += 1;
            }
            // No corner can score above 20, so the first fully surrounded corner ends the search.
            if (score == 20) {
                return j;
            }
            if (score > maxScore) {
                maxScore = score;
                index = j;
            }
        }
        return index;
    }

    /**
     * Searches an ascending array over the half-open range [startIndex, endIndex) and returns the
     * matching index or -1. Unlike Arrays.binarySearch it gives no insertion point, and an empty
     * range (startIndex >= endIndex) returns -1 at once. If the value occurs more than once, which
     * occurrence is found is not fixed.
     */
    public static int binarySearch(int[] contents, int startIndex, int endIndex, int value) {
        int low = startIndex;
        int high = endIndex - 1;

        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            int midVal = contents[mid];

            if (midVal < value)
                low = mid + 1;
            else if (midVal > value)
                high = mid - 1;
            else
                return mid; // value found
        }
        return -1;  // value not found.
    }

    /**
     * Whole-array form of computeScoreRangeOrder using the native byte order. Returns -1 for null,
     * 0 for an empty array, and otherwise a non-negative sum, so -1 alone marks bad input.
     */
    static long computeScore(final int[] pixels) {
        if (pixels == null) {
            return -1;
        }
        // The native order decides which shift reaches each memory byte of a packed pixel.
        boolean isLittleEndian = (ByteOrder.LITTLE_ENDIAN      == ByteOrder.nativeOrder());
        return computeScoreRangeOrder(pixels, 0, pixels.length, isLittleEndian);
    }

    /**
     * Like computeScore but over length entries from start; computeScoreRangeOrder reports a bad
     * range as -1.
     */
    static long computeScoreRange(final int[] pixels, int start, int length) {
        if (pixels == null) {
            return -1;
        }
        boolean isLittleEndian = (ByteOrder.LITTLE_ENDIAN      == ByteOrder.nativeOrder());
        return computeScoreRangeOrder(pixels, start, length, isLittleEndian);
    }

    /**
     * Adds colorWeight for every pixel in [startPos, startPos + length) whose alpha byte is
     * non-zero, so fully transparent pixels contribute nothing. Example: an opaque white pixel
     * (765), an opaque (128,128,128) pixel (384) and a transparent one total 1149. Both branches
     * read the bytes as red, green, blue, alpha in memory order; isLittleEndian only selects which
     * shifts reach them.
     */
    static long computeScoreRangeOrder(final int[] pixels, int startPos, int length, boolean isLittleEndian) {
        if (pixels == null) {
            return -1;
        }

        long score = 0;
        int i = startPos;
        final int end = startPos + length;
        final int size = pixels.length;
        // A negative start or length, or a range that runs past the array, returns -1; a length of
        // 0 returns 0.
        if (i < 0 || length < 0 || end > size) {
            return -1;
        }

        // Big-endian: alpha, the last memory byte, is the low byte, and red is the top byte.
        if (!isLittleEndian) {
            while (i < end) {
                final int alpha = (pixels[i] >> 0) & 0xff;
                if (alpha != 0) {
                    final int blue = (pixels[i] >> 8) & 0xff;
                    final int green = (pixels[i] >> 16) & 0xff;
                    final int red = (pixels[i] >>> 24);
                    score += colorWeight(red, green, blue);
                }
                ++i;
            }
        } else {
            // Little-endian: red is the low byte and alpha the top byte.
            while (i < end) {
                final int alpha = (pixels[i] >> 24) & 0xff;
                if (alpha != 0) {
                    final int red = (pixels[i] >> 0) & 0xff;
                    final int green = (pixels[i] >> 8) & 0xff;
                    final int blue = (pixels[i] >> 16) & 0xff;
                    score += colorWeight(red, green, blue);
                }
                ++i;
            }
        }
        return score;
    }

    /**
     * Calls matchScoreWithLimit with the native byte order, using threshold as the limit.
     */
    public static long matchScore(final int query[], final int target[],
                                  int offsetX, int offsetY, final int qPos, final int qWidth, final int qHeight,
                                  final int width, final int height, int totalLength, long threshold) {
        boolean isLittleEndian = (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
        return matchScoreWithLimit(query, target, offsetX, offsetY, qPos, qWidth, qHeight, width, height, totalLength, threshold, isLittleEndian);
    }

    /**
     * Sums colorDistance between a qWidth × qHeight block of query and the target region whose
     * top-left is (offsetX, offsetY). Query entries are read one after another from qPos, so the
     * block must be stored as packed rows exactly qWidth wide; target entries are read at y *
     * totalLength + x. Returns the full sum when it stays within limitScore; otherwise it returns
     * the partial sum at the first pixel that pushes it over. Callers therefore reject any result
     * above the limit.
     */
    public static long matchScoreWithLimit(final int query[], final int target[],
                                           int offsetX, int offsetY, final int qPos, final int qWidth, final int qHeight,
                                           final int width, final int height, final int totalLength, long limitScore,
                                           boolean isLittleEndian) {
        int sx = offsetX;
        int sy = offsetY;
        int sX = offsetX + qWidth;
        int sY = offsetY + qHeight;
        long score = 0;
        int i = qPos;

        // A negative limit becomes 0, so any color difference ends the scan, and only an exact
        // match over the opaque query pixels returns 0.
        if (limitScore < 0) {
            limitScore = 0;
        }
        // A block that would leave the width × height target, or a null array, returns limitScore
        // + 1, which callers read as a failed match. Example: width 200, offsetX 190 and qWidth 20
        // give sX 210 > 200.
        if (sx < 0 || sy < 0 || sX > width || sY > height || query == null || target == null) {
            return limitScore + 1;
        }

        if (!isLittleEndian) {
            for (int y = sy; y < sY; ++y) {
                // i advances in the loop header, so a transparent query pixel skipped by continue
                // still uses up its query slot and the two arrays stay aligned.
                for (int x = sx; x < sX; ++x, ++i) {
                    final int p = y * totalLength + x;
                    final int qA = (query[i] >> 0) & 0xff;
                    // Only the query's alpha masks a pixel; the target's alpha byte is never read.
                    if (qA == 0) {
                        continue;
                    }

                    final int qRed = (query[i] >> 8) & 0xff;
                    final int qGreen = (query[i] >> 16) & 0xff;
                    final int qBlue = (query[i] >>> 24);
                    final int tRed = (target[p] >> 8) & 0xff;
                    final int tGreen = (target[p] >> 16) & 0xff;
                    final int tBlue = (target[p] >>> 24);

                    score += colorDistance(qRed, tRed, qGreen, tGreen, qBlue, tBlue);
                    // Stops as soon as the running sum passes the limit. The value returned is
                    // then a partial sum, not the block's full distance.
                    if (score > limitScore) {
                        return score;
                    }
                }
            }
        } else {
            for (int y = sy; y < sY; ++y) {
                for (int x = sx; x < sX; ++x, ++i) {
                    final int p = y * totalLength + x;
                    // The unsigned shift already yields 0..255 for the top byte, so no mask is
                    // needed.
                    final int qA = (query[i] >>> 24);
                    if (qA == 0) {
                        continue;
                    }

                    final int qRed = (query[i] >> 0) & 0xff;
                    final int qGreen = (query[i] >> 8) & 0xff;
                    final int qBlue = (query[i] >> 16) & 0xff;
                    final int tRed = (target[p] >> 0) & 0xff;
                    final int tGreen = (target[p] >> 8) & 0xff;
                    final int tBlue = (target[p] >> 16) & 0xff;

                    score += colorDistance(qRed, tRed, qGreen, tGreen, qBlue, tBlue);
                    if (score > limitScore) {
                        return score;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Builds the query side of a match from one value per pixel. width and height bound the corner
     * scan, totalLength is the row stride, negativeBits marks pixels near which corners are
     * discarded, and channel is only carried into the result. Returns null when no corner is found
     * or none survives the mask.
     */
    public static QueryPos buildQuery(final int query[], BitSet negativeBits, final int width, final int height, int totalLength, int channel) {
        // The first pass uses 64. The threshold finally used is stored in the QueryPos so that
        // buildTarget detects target corners at the same level.
        int threshold = 64;
        ArrayList<Corner> corners = extractCorners(query, width, height, totalLength, threshold);
        int best = pickBestCorner(corners, negativeBits, totalLength);
        // Only queries larger than 32 pixels in both directions retry, at 48, 32 and 16 in turn,
        // and each retry discards the previous list. The size test sees the list after
        // pickBestCorner removed masked corners. Example: a 100 × 100 query with 2 survivors at 64
        // and 5 at 48 stops at 48. Whatever 16 gives is used as is.
        if (width > 32 && height > 32 && (corners == null || corners.size() < 3)) {
            threshold = 48;
            corners = extractCorners(query, width, height, totalLength, threshold);
            best = pickBestCorner(corners, negativeBits, totalLength);
            if (corners == null || corners.size() < 3) {
                threshold = 32;
                corners = extractCorners(query, width, height, totalLength, threshold);
                best = pickBestCorner(corners, negativeBits, totalLength);
                if (corners == null || corners.size() < 3) {
                    threshold = 16;
                    corners = extractCorners(query, width, height, totalLength, threshold);
                    best = pickBestCorner(corners, negativeBits, totalLength);
                }
            }
        }
        // Prepare positions list
        QueryPos qPos = QueryPos.fromCorners(corners, width, height, channel, threshold, best);
        return qPos;
    }

    /**
     * Detects every corner in the target with the query's threshold and packs them as linear
     * positions; no mask is applied on this side. Returns null for a null query or a target
     * without corners.
     */
    public static TargetPos buildTarget(QueryPos qp, final int target[], final int width, final int height, int totalLength) {
        if (qp == null) {
            return null;
        }
        // Reusing the query's threshold keeps both corner sets comparable. A lower threshold would
        // add target corners the query lacks, and a higher one would lose corners the query has.
        int threshold = qp.threshold;
        // extractCorners reports corners row by row, left to right. With a stride at least the
        // scan width, the positions stored below are strictly ascending, and matchPositions relies
        // on that for its binary search and its early break.
        ArrayList<Corner> corners = extractCorners(target, width, height, totalLength, threshold);
        // Prepare positions list
        TargetPos tPos = TargetPos.fromCorners(corners, width, height, qp.channel, threshold, totalLength);
        return tPos;
    }

    /**
     * Returns the top-left points at which the query's corner layout appears in the target, or
     * null when either side has no corners. Each target corner whose flag equals the base corner's
     * flag is tried as the base's location. The other query corners are then looked up at the same
     * relative offsets, and a candidate is kept when no more than discount of them are missing or
     * differ in flag. inMotion, when given, narrows the allowed placements.
     */
    public static ArrayList<Point> matchPositions(QueryPos qPos, TargetPos tPos, int discount, Rect inMotion) {
        if (qPos == null || qPos.count <= 0 || tPos == null || tPos.count <= 0) {
            return null;
        }
        ArrayList<Point> positions = new ArrayList<Point>();
        // Start of the binary-search window. Lookups for one candidate begin just after the
        // previous hit, because the query offsets are visited in ascending order.
        int lastBinaryPos = 0;

        int nOf = tPos.count;
        // qp0 and qp1 are the smallest base x and y allowed, and qp2 is the flag a target corner
        // needs to stand in for the base.
        int qp0 = qPos.baseX;
        int qp1 = qPos.baseY;
        boolean qp2 = qPos.baseStrongFlag;
        // Exclusive upper bounds for the base position, so x - baseX stays below tPos.width -
        // qPos.width. Example: target width 200, query width 50 and baseX 10 give sX 160, and a
        // target corner at x 160 is skipped.
        int sX = tPos.width - qPos.width + qPos.baseX;
        int sY = tPos.height - qPos.height + qPos.baseY;

        // Generate cache of each positions for query positions array
        int[] positionsDiff = diffOffsets(qPos.offsetsX, qPos.offsetsY, qPos.baseX, qPos.baseY, tPos.stride);
        // Normally equals qPos.count. Given count > 0, diffOffsets returns null only for a
        // non-positive stride; with nof 0 no lookups run and every candidate in range passes.
        final int nof = positionsDiff != null ? positionsDiff.length : 0;

        // Create query allowance rect
        if (inMotion != null) {
            // Each edge of inMotion is applied only when it is tighter than the target's own
            // bound. Example: left 50 with baseX 10 raises qp0 to 60, so accepted top-left x
            // values are at least 50. Right 150 with query width 50 and baseX 10 sets sX to 110.
            if (inMotion.left > 0) {
                qp0 += inMotion.left;
            }
            if (inMotion.right < tPos.width) {
                sX = inMotion.right - qPos.width + qPos.baseX;
            }

            if (inMotion.top > 0) {
                qp1 += inMotion.top;
            }
            if (inMotion.bottom < tPos.height) {
                sY = inMotion.bottom - qPos.height + qPos.baseY;
            }
        }

        // discount is the number of missing query corners tolerated. A negative value becomes 0,
        // and a value at or above the corner count is cut to 90 percent of it; for example, 20
        // corners with discount 25 gives 18.
        if (discount <= 0) {
            discount = 0;
        } else if (discount >= qPos.count) {
            discount = qPos.count * 9 / 10;
        }

        // Visits target corners in ascending linear order, which is row-major scan order.
        for (int i = 0; i < nOf; ++i) {
            int tp = tPos.positions[i];
            // The base may only sit on a target corner of the same kind, brighter arc or darker
            // arc.
            if (tPos.flags[i] != qp2) {
                continue;
            }
            // Decodes the linear position using the target's stride.
            int x = tp % tPos.stride;
            int y = tp / tPos.stride;
            // Uses break instead of continue because positions ascend: once one corner's row
            // reaches sY, every later one does too.
            if (y >= sY) {
                break;
            }
            if (x >= sX || x < qp0 || y < qp1) {
                continue;
            }

            // Remembers where this candidate's window starts so it can be reset after the offsets
            // are checked.
            int savedBinaryPos = lastBinaryPos;
            int misses = 0;
            for (int p = 0; p < nof; ++p) {
                // Looks for the target position this query corner would occupy. The offsets ascend
                // with p when each query row is narrower than the target stride, so each hit can
                // only lie after the previous one, and the window starts at lastBinaryPos + 1.
                int index = binarySearch(tPos.positions, lastBinaryPos + 1, nOf, tp + positionsDiff[p]);
                // A hit counts only when the target corner found has the same brighter or darker
                // flag as the query corner; otherwise it is a miss.
                if (index >= 0 && qPos.flags[p] == tPos.flags[index]) {
                    lastBinaryPos = index;
                    // The first offset's hit becomes the restart point. The next candidate lies
                    // further along, so its first lookup can only land after this index.
                    if (p == 0) {
                        savedBinaryPos = lastBinaryPos;
                    }
                } else {
                    ++misses;
                    // Gives up on this candidate as soon as misses exceed the allowance.
                    if (discount < misses) {
                        break;
                    }
                }
            }
            // Example: 10 query corners with discount 2 accept a candidate that finds 8 of them,
            // and reject a candidate at its third miss.
            if (discount >= misses) {
                // Converts the base's target position into the query's top-left corner in target
                // coordinates.
                positions.add(new Point(x - qPos.baseX, y - qPos.baseY));
            }
            // Restores the window so the next candidate starts from this candidate's first hit
            // rather than from its last.
            lastBinaryPos = savedBinaryPos;
        }

        return positions;
    }

    /**
     * Query corner layout: one base corner given by absolute position and flag, plus every other
     * corner, kept in scan order for matchPositions.
     */
    public static class QueryPos {
        /**
         * Flag of the base corner; only target corners with the same flag are tried as its
         * location.
         */
        boolean baseStrongFlag;
        /**
         * Query size; matchPositions uses width and height to keep the whole query inside the
         * target.
         */
        int width;
        int height;
        int channel;
        int baseX;                    // position of the base corner
        int baseY;
        /**
         * Number of corners besides the base, one less than the detected count. It is 0 for a
         * single corner, which matchPositions rejects.
         */
        int count;
        /**
         * Threshold that produced these corners; buildTarget reuses it.
         */
        int threshold;
        /**
         * Despite the name, these hold absolute query coordinates of the non-base corners;
         * diffOffsets turns them into offsets from the base.
         */
        int[] offsetsX;
        int[] offsetsY;
        /**
         * Brighter-arc flag of each non-base corner, index-aligned with offsetsX and offsetsY.
         */
        boolean[] flags;

        /**
         * The arrays are allocated only for a positive count and stay null otherwise.
         */
        QueryPos(int nPos, int w, int h, int channel, int threshold, int px, int py, boolean isStrong) {
            this.width = w;
            this.height = h;
            this.channel = channel;
            this.threshold = threshold;
            this.count = nPos;
            if (this.count > 0) {
                this.offsetsX = new int[this.count];
                this.offsetsY = new int[this.count];
                this.flags = new boolean[this.count];
            }
            this.baseX = px;
            this.baseY = py;
            this.baseStrongFlag = isStrong;
        }

        /**
         * Splits the list into the base at strongPos and the rest. field2 and field3 become width
         * and height. A null or empty list gives null, and an out-of-range strongPos, including
         * pickBestCorner's -1, falls back to the first corner. The rest keep their list order, so
         * scan order is preserved.
         */
        static QueryPos fromCorners(ArrayList<Corner> corners, int field2, int field3, int channel, int threshold, int strongPos) {
            if (corners == null  || corners.size() <= 0) {
                return null;
            }
            int s = corners.size();
            int p = 0;
            if (strongPos < 0 || strongPos >= s) {
                strongPos = 0;
            }
            Corner strongCorner = corners.get(strongPos);
            // One slot fewer than the list, since the base is held in baseX, baseY and
            // baseStrongFlag.
            QueryPos qp = new QueryPos(s-1, field2, field3, channel, threshold, strongCorner.x, strongCorner.y, strongCorner.strong);

            // p advances only for stored corners, so the slot skipped for the base closes up.
            for (int n = s, i = 0; i < n; ++i) {
                if (i == strongPos) {
                    continue;
                }
                Corner cp = corners.get(i);

                qp.offsetsX[p]  = cp.x;
                qp.offsetsY[p]  = cp.y;
                qp.flags[p]     = cp.strong;
                ++p;
            }
            return qp;
        }

        /**
         * The base flag is appended right after the coordinates, without a label.
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append("QueryPos")
                    .append(" size:").append(count)
                    .append(" channel:").append(channel)
                    .append(" threshold:").append(threshold)
                    .append(" base(").append(baseX).append(",").append(baseY).append(")")
                    .append(baseStrongFlag)
                    .toString();
        }
    }

    /**
     * Target corner set: every detected corner as a linear index with its flag.
     */
    public static class TargetPos {
        int width;
        int height;
        int channel;
        int count;
        int threshold;
        /**
         * Row stride used to encode positions; matchPositions decodes with it and builds the query
         * offsets with it.
         */
        int stride;
        /**
         * Kept ascending, as extractCorners reports them; binarySearch in matchPositions depends
         * on that order.
         */
        int[] positions;
        boolean[] flags;

        TargetPos(int nPos, int w, int h, int channel, int threshold, int stride) {
            this.width = w;
            this.height = h;
            this.channel = channel;
            this.threshold = threshold;
            this.count = nPos;
            this.stride = stride;
            if (this.count > 0) {
                this.positions = new int[this.count];
                this.flags = new boolean[this.count];
            }
        }

        /**
         * Encodes each corner as x + y * stride, in list order. field2 and field3 become width and
         * height, and a null or empty list gives null.
         */
        static TargetPos fromCorners(ArrayList<Corner> corners, int field2, int field3, int channel, int threshold, int stride) {
            if (corners == null  || corners.size() <= 0) {
                return null;
            }
            int s = corners.size();
            TargetPos ftp = new TargetPos(s, field2, field3, channel, threshold, stride);
            for (int p = 0; p < s; ++p) {
                Corner cp = corners.get(p);
                // Example: with stride 100, corner (7,3) is stored as 307.
                int pos = cp.x + cp.y * stride;
                ftp.positions[p]    = pos;
                ftp.flags[p]        = cp.strong;
            }
            return ftp;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("TargetPos")
                    .append(" size:").append(count)
                    .append(" channel:").append(channel)
                    .append(" threshold:").append(threshold)
                    .toString();
        }
    }

    /**
     * One detected corner in pixel coordinates. strong is true when its ring arc is brighter than
     * the center by more than the threshold, and false when darker.
     */
    private static class Corner {
        boolean strong;
        int x;
        int y;
        Corner(int x, int y, boolean strong) {
            this.x = x;
            this.y = y;
            this.strong = strong;
        }
    }

    // Segment test on a ring of 16 pixels (radius 3) around each pixel; corners brighter than
    // their center are flagged strong, darker ones are not.
    public static ArrayList<Corner> extractCorners(final int[] pixels, final int usage1, final int usage2, int usage3, int threshold) {
        // usage1 bounds x, usage2 bounds y and usage3 is the row stride of pixels. Entries are
        // compared as plain ints, so one value per pixel is expected. A pixel is a corner when at
        // least 12 contiguous pixels of its 16-pixel ring are all above center + threshold or all
        // below center - threshold. Null or empty data, or a length that is not a whole number of
        // usage3 rows, returns null; a usage3 of 0 throws ArithmeticException at the modulo.
        if (pixels == null || pixels.length <= 0 || pixels.length % usage3 != 0) {
            return null;
        }

        final int borderDistance = 3; // keeps the ring inside the image
        // The offsets depend only on the stride, so they are computed once and added to each
        // center index.
        int[] cornerOffsets = fastRingOffsets(usage3);

        ArrayList<Corner> corners = new ArrayList<Corner>();

        // Scans rows 3 to usage2 - 4 and columns 3 to usage1 - 4. With usage1 or usage2 of 6 or
        // less the list comes back empty, not null. Corners are appended in this row-major order.
        for (int y = borderDistance, sY = usage2 - borderDistance; y < sY; ++y) {
            int p = (y * usage3);
            for (int x = borderDistance, sX = usage1 - borderDistance; x < sX; ++x) {
                final int idx = p + x;
                // Band around the center: a ring pixel counts as brighter above maxDelta and
                // darker below minDelta, and values in between are neither. Example: center 100
                // with threshold 64 makes brighter > 164 and darker < 36.
                int minDelta = pixels[idx] - threshold;
                int maxDelta = pixels[idx] + threshold;
                boolean isStrong = false;
                // The block has three exits. continue rejects the pixel; break segmentTest accepts
                // it as a darker-arc corner with isStrong still false; reaching the end accepts it
                // as a brighter-arc corner.
                segmentTest: {
                    // Ring index 0 is three rows below the center, 4 three columns right, 8 three
                    // rows above and 12 three columns left. Each branch settles a few early ring
                    // pixels and then checks only those that could still complete a 12-pixel arc.
                    if (pixels[cornerOffsets[0] + idx] > maxDelta) {
                        if (pixels[cornerOffsets[1] + idx] > maxDelta) {
                            if (pixels[cornerOffsets[2] + idx] > maxDelta) {
                                if (pixels[cornerOffsets[3] + idx] > maxDelta) {
                                    if (pixels[cornerOffsets[4] + idx] > maxDelta) {
                                        // With 0 to 4 brighter, the chain finds the first of 5 to
                                        // 10 that is not brighter and demands that the arc wrap
                                        // back through 15. Example: 5, 6 and 7 brighter with 8 not
                                        // leads to the test on 12 to 15, since 12..15 plus 0..7 is
                                        // exactly 12 pixels.
                                        if (pixels[cornerOffsets[5] + idx] > maxDelta
                                                ? pixels[cornerOffsets[6] + idx] > maxDelta
                                                ? pixels[cornerOffsets[7] + idx] > maxDelta
                                                ? pixels[cornerOffsets[8] + idx] > maxDelta
                                                ? pixels[cornerOffsets[9] + idx] > maxDelta
                                                ? pixels[cornerOffsets[10] + idx] > maxDelta
                                                ? pixels[cornerOffsets[11] + idx] <= maxDelta && pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                                || pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                                || pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                                || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                                || pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                                || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                                || pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta
                                                : pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                                || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                                || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                                || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                            continue;
                                        }
                                    } else if (pixels[cornerOffsets[4] + idx] < minDelta) {
                                        // 0 to 3 are brighter and 4 is darker, so a darker arc
                                        // must be exactly 4 to 15, and a brighter one needs 8 to
                                        // 15 together with 0 to 3.
                                        if (pixels[cornerOffsets[8] + idx] <= maxDelta) {
                                            if (pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[5] + idx] < minDelta
                                                    && pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                                    && pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                                    && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                                    && pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                                    && pixels[cornerOffsets[15] + idx] < minDelta) {
                                                break segmentTest;
                                            }
                                            continue;
                                        }
                                        if (pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                                || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                                || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                                || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                            continue;
                                        }
                                    } else if (pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                            || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                            || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                            || pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                        // Pixel 4 is neither brighter nor darker, so a darker arc
                                        // cannot fit in 5 to 15, and only the brighter run 8 to 15
                                        // plus 0 to 3 can pass.
                                        continue;
                                    }
                                } else if (pixels[cornerOffsets[3] + idx] < minDelta) {
                                    // 0 to 2 are brighter and 3 is darker. A darker arc must lie
                                    // within 3 to 15, and every brighter arc that avoids 3
                                    // includes 15, so pixel 15 decides which can still succeed.
                                    if (pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                        if (pixels[cornerOffsets[4] + idx] < minDelta && pixels[cornerOffsets[5] + idx] < minDelta
                                                && pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                                && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                                && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[7] + idx] <= maxDelta) {
                                        if (pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                                && pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[6] + idx] < minDelta
                                                && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                                && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                            || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                            || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                            || pixels[cornerOffsets[14] + idx] <= maxDelta) {
                                        continue;
                                    }
                                } else {
                                    if (pixels[cornerOffsets[7] + idx] <= maxDelta) {
                                        if (pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                                && pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[6] + idx] < minDelta
                                                && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                                && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                            || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                            || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                            || pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                        continue;
                                    }
                                }
                            } else if (pixels[cornerOffsets[2] + idx] < minDelta) {
                                if (pixels[cornerOffsets[6] + idx] <= maxDelta) {
                                    if (pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                            && pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                            && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                            && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                            && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                            && (pixels[cornerOffsets[3] + idx] < minDelta
                                            || pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta)) {
                                        break segmentTest;
                                    }
                                    continue;
                                }
                                if (pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                        || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                        || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                        || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                        || pixels[cornerOffsets[15] + idx] <= maxDelta && (pixels[cornerOffsets[3] + idx] <= maxDelta
                                        || pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta)) {
                                    continue;
                                }
                            } else {
                                if (pixels[cornerOffsets[6] + idx] <= maxDelta) {
                                    if (pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                            && pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                            && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                            && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                            && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                            && pixels[cornerOffsets[14] + idx] < minDelta
                                            && (pixels[cornerOffsets[3] + idx] < minDelta || pixels[cornerOffsets[15] + idx] < minDelta)) {
                                        break segmentTest;
                                    }
                                    continue;
                                }
                                if (pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                        || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                        || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                        || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                        || pixels[cornerOffsets[15] + idx] <= maxDelta && (pixels[cornerOffsets[3] + idx] <= maxDelta
                                        || pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta)) {
                                    continue;
                                }
                            }
                        } else if (pixels[cornerOffsets[1] + idx] < minDelta) {
                            if (pixels[cornerOffsets[5] + idx] <= maxDelta) {
                                if (pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                        && pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                        && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                        && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                        && pixels[cornerOffsets[12] + idx] < minDelta
                                        && (pixels[cornerOffsets[3] + idx] < minDelta
                                        ? pixels[cornerOffsets[2] + idx] < minDelta
                                        || pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                        : pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                        && pixels[cornerOffsets[15] + idx] < minDelta)) {
                                    break segmentTest;
                                }
                                continue;
                            }
                            if (pixels[cornerOffsets[6] + idx] <= maxDelta || pixels[cornerOffsets[7] + idx] <= maxDelta
                                    || pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                    || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                    || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                    || (pixels[cornerOffsets[14] + idx] > maxDelta
                                    ? pixels[cornerOffsets[15] + idx] <= maxDelta
                                    && (pixels[cornerOffsets[3] + idx] <= maxDelta || pixels[cornerOffsets[4] + idx] <= maxDelta)
                                    : pixels[cornerOffsets[2] + idx] <= maxDelta || pixels[cornerOffsets[3] + idx] <= maxDelta
                                    || pixels[cornerOffsets[4] + idx] <= maxDelta)) {
                                continue;
                            }
                        } else {
                            if (pixels[cornerOffsets[5] + idx] <= maxDelta) {
                                if (pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                        && pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                        && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                        && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                        && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                        && (pixels[cornerOffsets[3] + idx] < minDelta
                                        ? pixels[cornerOffsets[2] + idx] < minDelta || pixels[cornerOffsets[14] + idx] < minDelta
                                        : pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta)) {
                                    break segmentTest;
                                }
                                continue;
                            }
                            if (pixels[cornerOffsets[6] + idx] <= maxDelta || pixels[cornerOffsets[7] + idx] <= maxDelta
                                    || pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                    || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                    || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                    || (pixels[cornerOffsets[14] + idx] > maxDelta
                                    ? pixels[cornerOffsets[15] + idx] <= maxDelta
                                    && (pixels[cornerOffsets[3] + idx] <= maxDelta || pixels[cornerOffsets[4] + idx] <= maxDelta)
                                    : pixels[cornerOffsets[2] + idx] <= maxDelta || pixels[cornerOffsets[3] + idx] <= maxDelta
                                    || pixels[cornerOffsets[4] + idx] <= maxDelta)) {
                                continue;
                            }
                        }
                    } else if (pixels[cornerOffsets[0] + idx] < minDelta) {
                        // Pixel 0 is darker. The tree mirrors the brighter side: break segmentTest
                        // ends darker arcs, and falling through ends brighter ones.
                        if (pixels[cornerOffsets[1] + idx] > maxDelta) {
                            if (pixels[cornerOffsets[5] + idx] <= maxDelta) {
                                if (pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[6] + idx] < minDelta
                                        && pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[8] + idx] < minDelta
                                        && pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                        && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                        && pixels[cornerOffsets[13] + idx] < minDelta
                                        && (pixels[cornerOffsets[14] + idx] < minDelta
                                        ? pixels[cornerOffsets[15] + idx] < minDelta
                                        || pixels[cornerOffsets[3] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                        : pixels[cornerOffsets[2] + idx] < minDelta && pixels[cornerOffsets[3] + idx] < minDelta
                                        && pixels[cornerOffsets[4] + idx] < minDelta)) {
                                    break segmentTest;
                                }
                                continue;
                            }
                            if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[6] + idx] <= maxDelta
                                    || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                    || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                    || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                    || (pixels[cornerOffsets[3] + idx] > maxDelta
                                    ? pixels[cornerOffsets[2] + idx] <= maxDelta
                                    && (pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta)
                                    : pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                    || pixels[cornerOffsets[15] + idx] <= maxDelta)) {
                                continue;
                            }
                        } else if (pixels[cornerOffsets[1] + idx] < minDelta) {
                            if (pixels[cornerOffsets[2] + idx] > maxDelta) {
                                if (pixels[cornerOffsets[6] + idx] <= maxDelta) {
                                    if (pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                            && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                            && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                            && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                            && pixels[cornerOffsets[14] + idx] < minDelta
                                            && (pixels[cornerOffsets[15] + idx] < minDelta
                                            || pixels[cornerOffsets[3] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                            && pixels[cornerOffsets[5] + idx] < minDelta)) {
                                        break segmentTest;
                                    }
                                    continue;
                                }
                                if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta
                                        || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                        || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                        || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                        || pixels[cornerOffsets[13] + idx] <= maxDelta
                                        || pixels[cornerOffsets[3] + idx] <= maxDelta
                                        && (pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta)) {
                                    continue;
                                }
                            } else if (pixels[cornerOffsets[2] + idx] < minDelta) {
                                if (pixels[cornerOffsets[3] + idx] > maxDelta) {
                                    if (pixels[cornerOffsets[15] + idx] < minDelta) {
                                        if (pixels[cornerOffsets[7] + idx] <= maxDelta) {
                                            if (pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[8] + idx] < minDelta
                                                    && pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                                    && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                                    && pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta) {
                                                break segmentTest;
                                            }
                                            continue;
                                        }
                                        if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta
                                                || pixels[cornerOffsets[6] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                                || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                                || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                                || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta) {
                                            continue;
                                        }
                                    } else if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta
                                            || pixels[cornerOffsets[6] + idx] <= maxDelta || pixels[cornerOffsets[7] + idx] <= maxDelta
                                            || pixels[cornerOffsets[8] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                            || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                            || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                            || pixels[cornerOffsets[14] + idx] <= maxDelta) {
                                        continue;
                                    }
                                } else if (pixels[cornerOffsets[3] + idx] < minDelta) {
                                    if (pixels[cornerOffsets[4] + idx] <= maxDelta) {
                                        // 0 to 3 are darker and 4 is not brighter; the chain
                                        // mirrors the one for brighter pixels. Example: 4 to 6
                                        // darker with 7 not leads to the test on 11 to 15, since
                                        // 11..15 plus 0..6 makes 12.
                                        if (pixels[cornerOffsets[4] + idx] < minDelta
                                                ? pixels[cornerOffsets[5] + idx] < minDelta
                                                ? pixels[cornerOffsets[6] + idx] < minDelta
                                                ? pixels[cornerOffsets[7] + idx] < minDelta
                                                ? pixels[cornerOffsets[8] + idx] < minDelta
                                                ? pixels[cornerOffsets[9] + idx] < minDelta
                                                ? pixels[cornerOffsets[10] + idx] < minDelta
                                                ? pixels[cornerOffsets[11] + idx] < minDelta || pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                                && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                                && pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                                && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                                && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                                && pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                                && pixels[cornerOffsets[15] + idx] < minDelta
                                                : pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                                && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[8] + idx] <= maxDelta) {
                                        if (pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                                && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                                && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                                && pixels[cornerOffsets[14] + idx] < minDelta && pixels[cornerOffsets[15] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[5] + idx] <= maxDelta || pixels[cornerOffsets[6] + idx] <= maxDelta
                                            || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[9] + idx] <= maxDelta
                                            || pixels[cornerOffsets[10] + idx] <= maxDelta || pixels[cornerOffsets[11] + idx] <= maxDelta
                                            || pixels[cornerOffsets[12] + idx] <= maxDelta || pixels[cornerOffsets[13] + idx] <= maxDelta
                                            || pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                        continue;
                                    }
                                } else {
                                    if (pixels[cornerOffsets[7] + idx] <= maxDelta) {
                                        if (pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[8] + idx] < minDelta
                                                && pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                                && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                                && pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                                && pixels[cornerOffsets[15] + idx] < minDelta) {
                                            break segmentTest;
                                        }
                                        continue;
                                    }
                                    if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta
                                            || pixels[cornerOffsets[6] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                            || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                            || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                            || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                            || pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                        continue;
                                    }
                                }
                            } else {
                                if (pixels[cornerOffsets[6] + idx] <= maxDelta) {
                                    if (pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                            && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                            && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                            && pixels[cornerOffsets[12] + idx] < minDelta && pixels[cornerOffsets[13] + idx] < minDelta
                                            && pixels[cornerOffsets[14] + idx] < minDelta
                                            && (pixels[cornerOffsets[15] + idx] < minDelta
                                            || pixels[cornerOffsets[3] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                            && pixels[cornerOffsets[5] + idx] < minDelta)) {
                                        break segmentTest;
                                    }
                                    continue;
                                }
                                if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[5] + idx] <= maxDelta
                                        || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                        || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                        || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                        || pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                        || pixels[cornerOffsets[3] + idx] <= maxDelta && pixels[cornerOffsets[15] + idx] <= maxDelta) {
                                    continue;
                                }
                            }
                        } else {
                            if (pixels[cornerOffsets[5] + idx] <= maxDelta) {
                                if (pixels[cornerOffsets[5] + idx] < minDelta && pixels[cornerOffsets[6] + idx] < minDelta
                                        && pixels[cornerOffsets[7] + idx] < minDelta && pixels[cornerOffsets[8] + idx] < minDelta
                                        && pixels[cornerOffsets[9] + idx] < minDelta && pixels[cornerOffsets[10] + idx] < minDelta
                                        && pixels[cornerOffsets[11] + idx] < minDelta && pixels[cornerOffsets[12] + idx] < minDelta
                                        && pixels[cornerOffsets[13] + idx] < minDelta
                                        && (pixels[cornerOffsets[14] + idx] < minDelta
                                        ? pixels[cornerOffsets[15] + idx] < minDelta
                                        || pixels[cornerOffsets[3] + idx] < minDelta && pixels[cornerOffsets[4] + idx] < minDelta
                                        : pixels[cornerOffsets[2] + idx] < minDelta && pixels[cornerOffsets[3] + idx] < minDelta
                                        && pixels[cornerOffsets[4] + idx] < minDelta)) {
                                    break segmentTest;
                                }
                                continue;
                            }
                            if (pixels[cornerOffsets[4] + idx] <= maxDelta || pixels[cornerOffsets[6] + idx] <= maxDelta
                                    || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                    || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                    || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                    || pixels[cornerOffsets[13] + idx] <= maxDelta
                                    || (pixels[cornerOffsets[3] + idx] > maxDelta
                                    ? pixels[cornerOffsets[2] + idx] <= maxDelta && pixels[cornerOffsets[14] + idx] <= maxDelta
                                    : pixels[cornerOffsets[14] + idx] <= maxDelta || pixels[cornerOffsets[15] + idx] <= maxDelta)) {
                                continue;
                            }
                        }
                    } else {
                        // Pixel 0 is neither, so any arc lies within 1 to 15. Every 12-pixel run
                        // there, from 1..12 up to 4..15, covers 4 to 12, so those nine pixels are
                        // tested first.
                        if (pixels[cornerOffsets[4] + idx] <= maxDelta) {
                            if (pixels[cornerOffsets[4] + idx] < minDelta && pixels[cornerOffsets[5] + idx] < minDelta
                                    && pixels[cornerOffsets[6] + idx] < minDelta && pixels[cornerOffsets[7] + idx] < minDelta
                                    && pixels[cornerOffsets[8] + idx] < minDelta && pixels[cornerOffsets[9] + idx] < minDelta
                                    && pixels[cornerOffsets[10] + idx] < minDelta && pixels[cornerOffsets[11] + idx] < minDelta
                                    && pixels[cornerOffsets[12] + idx] < minDelta
                                    && (pixels[cornerOffsets[3] + idx] < minDelta
                                    ? pixels[cornerOffsets[2] + idx] < minDelta
                                    ? pixels[cornerOffsets[1] + idx] < minDelta || pixels[cornerOffsets[13] + idx] < minDelta
                                    : pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                    : pixels[cornerOffsets[13] + idx] < minDelta && pixels[cornerOffsets[14] + idx] < minDelta
                                    && pixels[cornerOffsets[15] + idx] < minDelta)) {
                                break segmentTest;
                            }
                            continue;
                        }
                        if (pixels[cornerOffsets[5] + idx] <= maxDelta || pixels[cornerOffsets[6] + idx] <= maxDelta
                                || pixels[cornerOffsets[7] + idx] <= maxDelta || pixels[cornerOffsets[8] + idx] <= maxDelta
                                || pixels[cornerOffsets[9] + idx] <= maxDelta || pixels[cornerOffsets[10] + idx] <= maxDelta
                                || pixels[cornerOffsets[11] + idx] <= maxDelta || pixels[cornerOffsets[12] + idx] <= maxDelta
                                || (pixels[cornerOffsets[3] + idx] > maxDelta
                                ? pixels[cornerOffsets[2] + idx] > maxDelta
                                ? pixels[cornerOffsets[1] + idx] <= maxDelta && pixels[cornerOffsets[13] + idx] <= maxDelta
                                : pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                : pixels[cornerOffsets[13] + idx] <= maxDelta || pixels[cornerOffsets[14] + idx] <= maxDelta
                                || pixels[cornerOffsets[15] + idx] <= maxDelta)) {
                            continue;
                        }
                    }
                    // Reached only when a brighter arc of 12 was confirmed.
                    isStrong = true;
                }
                // Both kinds of corner are recorded; the darker-arc exit left isStrong false.
                corners.add(new Corner(x, y, isStrong));
            }
        }
        return corners;
    }

    /**
     * Marks every pixel whose alpha byte is 0, since channel 0 selects the byte the score methods
     * treat as alpha on either byte order. The set is sized to the pixel count, and null or empty
     * data returns null. buildQuery can take the result as negativeBits, so corners near
     * transparent pixels are dropped.
     */
    static BitSet thresholdBits(final int[] data, boolean isLittleEndian) {
        int[] intData = extractChannelOrder(data, 0, isLittleEndian);

        if (intData == null) {
            return null;
        }
        int dataSize = intData.length;
        BitSet bits = new BitSet(dataSize);
        bits.clear();

        for (int i = 0; i < dataSize; ++i) {
            if (intData[i] == 0) {
                bits.set(i);
            }
        }

        return bits;
    }

    /**
     * Sixteen offsets of a radius-3 ring for a row stride of usage1, in ring order. Neighboring
     * indices are neighboring pixels and 15 wraps to 0, so a run of consecutive indices is a
     * connected arc. Example: with stride 100, index 3 is 103, one row down and three columns
     * right.
     */
    static int[] fastRingOffsets(final int usage1) {
        int[] cornerOffsets = new int[16];

        cornerOffsets[0] = usage1 * 3 + 0;
        cornerOffsets[1] = usage1 * 3 + 1;
        cornerOffsets[2] = usage1 * 2 + 2;
        cornerOffsets[3] = usage1 * 1 + 3;

        cornerOffsets[4] = usage1 * 0 + 3;
        cornerOffsets[5] = usage1 * -1 + 3;
        cornerOffsets[6] = usage1 * -2 + 2;
        cornerOffsets[7] = usage1 * -3 + 1;

        cornerOffsets[8] = usage1 * -3 + 0;
        cornerOffsets[9] = usage1 * -3 - 1;
        cornerOffsets[10] = usage1 * -2 - 2;
        cornerOffsets[11] = usage1 * -1 - 3;

        cornerOffsets[12] = usage1 * 0 - 3;
        cornerOffsets[13] = usage1 * 1 - 3;
        cornerOffsets[14] = usage1 * 2 - 2;
        cornerOffsets[15] = usage1 * 3 - 1;

        return cornerOffsets;
    }

    /**
     * Calls extractChannelOrder with the platform's native byte order.
     */
    static int[] extractChannel(final int[] colorData, int colorIndex) {
        return extractChannelOrder(colorData, colorIndex, (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
    }

    /**
     * Copies one 0..255 value per pixel out of packed ints. colorIndex 0 to 3 select the alpha,
     * red, green and blue bytes as the score methods label them. colorIndex 8 gives 0.299 red +
     * 0.587 green + 0.114 blue, truncated. Null or empty input returns null.
     */
    static int[] extractChannelOrder(final int[] colorData, int colorIndex, boolean isLittleEndian) {
        if (colorData == null || colorData.length <= 0) {
            return null;
        }

        // for BigEndian the channel indices are swapped pairwise
        if (!isLittleEndian) {
            // A big-endian int holds the same memory bytes in reverse order, so the shifts by 24
            // and 0 trade places, as do 8 and 16. Swapping 0 with 1, 2 with 3 and 8 with 16 lets
            // each colorIndex reach the same memory byte on both orders.
            switch (colorIndex) {
                case 0:
                    colorIndex = 1;
                    break;
                case 1:
                    colorIndex = 0;
                    break;
                case 2:
                    colorIndex = 3;
                    break;
                case 3:
                    colorIndex = 2;
                    break;
                case 8:
                    colorIndex = 16;
                    break;
                case 16:
                    colorIndex = 8;
                    break;
                default:
                    break;
            }
        }

        int length = colorData.length;
        // The output has one entry per input pixel, each in 0..255, because every weighted sum
        // below uses weights that add to 1.
        int[] gray = new int[length];

        switch (colorIndex) {
            case 1:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (colorData[i] >> 0) & 0xff;
                }
                break;
            case 2:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (colorData[i] >> 8) & 0xff;
                }
                break;
            case 3:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (colorData[i] >> 16) & 0xff;
                }
                break;
            // The unsigned shift leaves the top byte as 0..255 without a mask.
            case 0:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (colorData[i] >>> 24);
                }
                break;
            // Reached by colorIndex 8 on big-endian, where the top byte is red; this gives the
            // same luma that the default branch gives on little-endian.
            case 16:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (int) ((colorData[i] >>> 24) * 0.299f + ((colorData[i] >> 16) & 0xff) * 0.587f + ((colorData[i] >> 8) & 0xff) * 0.114f);
                }
                break;
            // Also handles colorIndex values not listed above. Example on little-endian with red
            // 200, green 100 and blue 50: 59.8 + 58.7 + 5.7 = 124.2, stored as 124.
            default:
                for (int i = 0; i < length; ++i) {
                    gray[i] = (int) (((colorData[i] >> 0) & 0xff) * 0.299f + ((colorData[i] >> 8) & 0xff) * 0.587f + ((colorData[i] >> 16) & 0xff) * 0.114f);
                }
        }

        return gray;
    }

    /**
     * Turns absolute corner coordinates into linear offsets from the point (center1, center2) with
     * row stride length0. Example: stride 100, center (5,5) and corner (7,4) give 7 + 400 - 505 =
     * -98, one row up and two columns right. Mismatched or empty arrays, or a non-positive stride,
     * return null.
     */
    private static int[] diffOffsets(int[] arr1, int[] arr2, int center1, int center2, int length0) {
        if (arr1 == null || arr2 == null || arr1.length != arr2.length || arr1.length <= 0 || length0 <= 0) {
            return null;
        }

        // Linear index of the center, subtracted from each corner's index.
        int center = (center1) + (center2) * length0;

        int[] positionsDiff = new int[arr1.length];
        for (int i = 0, n = arr1.length; i < n; ++i) {
            positionsDiff[i] = (arr1[i])+(arr2[i])*length0-center;
        }

        return positionsDiff;
    } //utility for query / target position

    /**
     * Calls thresholdBits with the platform's native byte order.
     */
    static BitSet thresholdBitsDefault(final int[] data) {
        return thresholdBits(data, (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
    }

    /**
     * Offsets of a 57-pixel disc of radius 4 around a center, for row stride width: rows -4 to 4
     * hold 3, 5, 7, 9, 9, 9, 7, 5 and 3 pixels.
     */
    static int[] neighborhoodOffsets(final int width) {
        int[] offsets = new int[57];

        offsets[0]  = width * -4 - 1;
        offsets[1]  = width * -4 + 0;
        offsets[2]  = width * -4 + 1;

        offsets[3]  = width * -3 - 2;
        offsets[4]  = width * -3 - 1;
        offsets[5]  = width * -3 + 0;
        offsets[6]  = width * -3 + 1;
        offsets[7]  = width * -3 + 2;

        offsets[8]  = width * -2 - 3;
        offsets[9]  = width * -2 - 2;
        offsets[10] = width * -2 - 1;
        offsets[11] = width * -2 + 0;
        offsets[12] = width * -2 + 1;
        offsets[13] = width * -2 + 2;
        offsets[14] = width * -2 + 3;

        offsets[15] = width * -1 - 4;
        offsets[16] = width * -1 - 3;
        offsets[17] = width * -1 - 2;
        offsets[18] = width * -1 - 1;
        offsets[19] = width * -1 + 0;
        offsets[20] = width * -1 + 1;
        offsets[21] = width * -1 + 2;
        offsets[22] = width * -1 + 3;
        offsets[23] = width * -1 + 4;

        offsets[24] = width * 0 - 4;
        offsets[25] = width * 0 - 3;
        offsets[26] = width * 0 - 2;
        offsets[27] = width * 0 - 1;
        // Offset 0 puts the center itself in the disc, so a corner that sits on a masked pixel is
        // dropped too.
        offsets[28] = width * 0 + 0;
        offsets[29] = width * 0 + 1;
        offsets[30] = width * 0 + 2;
        offsets[31] = width * 0 + 3;
        offsets[32] = width * 0 + 4;

        offsets[33] = width * 1 - 4;
        offsets[34] = width * 1 - 3;
        offsets[35] = width * 1 - 2;
        offsets[36] = width * 1 - 1;
        offsets[37] = width * 1 + 0;
        offsets[38] = width * 1 + 1;
        offsets[39] = width * 1 + 2;
        offsets[40] = width * 1 + 3;
        offsets[41] = width * 1 + 4;

        offsets[42] = width * 2 - 3;
        offsets[43] = width * 2 - 2;
        offsets[44] = width * 2 - 1;
        offsets[45] = width * 2 + 0;
        offsets[46] = width * 2 + 1;
        offsets[47] = width * 2 + 2;
        offsets[48] = width * 2 + 3;

        offsets[49] = width * 3 - 2;
        offsets[50] = width * 3 - 1;
        offsets[51] = width * 3 + 0;
        offsets[52] = width * 3 + 1;
        offsets[53] = width * 3 + 2;

        offsets[54] = width * 4 - 1;
        offsets[55] = width * 4 + 0;
        offsets[56] = width * 4 + 1;

        return offsets;
    }

}

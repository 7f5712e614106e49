/*
 * Locates a masked template image inside a larger screen bitmap and checks whether a screen region
 * matches it. For the exact and tolerant searches, PixelLine picks horizontal runs of mask-covered
 * template pixels: a top line, a bottom line, then a midline and quarter lines between them.
 * scanTopLine collects up to 512 candidate template positions where the top line fits,
 * filterCandidates drops candidates failing each further line, and survivors get a whole-template
 * comparison. With control flag 32, searchMaskedFast instead matches FeatureMatcher feature points
 * on smoothed single-channel images, falling back to the line search when no feature query is
 * built. matchesMasked applies the template's mask to a screen region with a DST_IN draw and
 * compares the result under the control's percent rules.
 */
package com.x0.strai.frep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class ImageSearch {

  /**
   * A horizontal span of template pixels given as a flat index into a row-major int array, with
   * its column and row derived from the row width; cachedDiff holds the reference score of the
   * span, or -1 until computeDiff runs.
   */
  private static class PixelLine {
    int start;
    int length;
    /**
     * Row width of the image the span was found in, used to turn the flat start index into a
     * column and row.
     */
    int stride;
    int startXInRect;
    int startYInRect;
    long cachedDiff;

    PixelLine(int start, int length, int stride) {
      setSpan(start, length, stride);
    }

    /**
     * Returns the row halfway between two lines, or -1 when either is null or the rows are equal
     * or adjacent (rows 10 and 11 give 10, so -1); callers pass the result as a start row, and
     * findLineImpl returns null for a negative row, so no line is found there.
     */
    public static int midpointY(PixelLine l1, PixelLine l2) {
      if (l1 == null || l2 == null) {
        return -1;
      }
      final int ymid = (l1.startYInRect + l2.startYInRect)/2;
      if (ymid == l1.startYInRect ||
          ymid == l2.startYInRect) {
        return -1;
      }
      return ymid;
    }

    /**
     * The entry points differ only in defaults: findLine trims and needs 8 pixels, findLineChecked
     * lets the caller turn trimming off, and findLineScanned also lets the minimum length fall to
     * 1.
     */
    public static PixelLine findLine(final int startX, final int startY, final int[] image, final int w) {
      return findLineScanned(startX, startY, image, w, true, true);
    }
    public static PixelLine findLineChecked(final int startX, final int startY, final int[] image, final int w, final boolean trimStripes) {
      return findLineScanned(startX, startY, image, w, trimStripes, true);
    }
    public static PixelLine findLineScanned(final int startX, final int startY, final int[] image, final int w, final boolean trimStripes, final boolean checkTooshort) {
      // The byte-order flag decides which byte of each int is tested as the mask value.
      return findLineImpl(startX, startY, image, w, trimStripes, checkTooshort, (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
    }
    /**
     * Walks the image forward in row-major order from (startX, startY), counting non-zero mask
     * pixels, and tests a run when a zero pixel, a row start or the end of the image follows at
     * least minLen counted pixels. Without trimming the first such run is returned; with trimming
     * a run is returned only if trimLine accepts it, otherwise the walk goes on. Returns null for
     * a start column outside the row width, a negative row, or when no run qualifies.
     */
    public static PixelLine findLineImpl(final int startX, final int startY, final int[] image, final int w, final boolean trimStripes, final boolean checkTooshort, final boolean deviceLittleEndian) {
      if (startX < 0 || startX >= w || startY < 0) {
        return null;
      }
      final int total = image.length;
      int counter = -1;
      int startPos = -1;
      int foundLineStart = -1;
      int foundLineLength = -1;
      PixelLine line = null;
      final int minLen = (checkTooshort ? 8 : 1);
      for (int i = startX + startY * w; i < total; i++) {
        // a run of opaque pixels never continues into the next row
        if (i % w == 0) {
          if (counter >= minLen) {
            foundLineStart = startPos;
            foundLineLength = counter;
            if (foundLineLength >= minLen) {
              // One PixelLine is reused across rejected runs; setSpan also clears its cached
              // score.
              if (line == null) {
                line = new PixelLine(foundLineStart, foundLineLength, w);
              } else {
                line.setSpan(foundLineStart, foundLineLength, w);
              }
              if (!trimStripes) {
                return line;
              }
              if (PixelLine.trimLine(line, image, w)) {
                return line;
              }
            }
          }
          // Reset so each row starts a fresh run, even when the previous row's run was too short
          // or failed trimming.
          startPos = -1;
          counter = -1;
        }
        // On little-endian devices the top byte of each int is tested, otherwise the low byte;
        // non-zero means the pixel belongs to the mask.
        final int pix = (deviceLittleEndian ? (image[i] >>> 24) : (image[i] & 0xFF));
        if (pix != 0) {
          if (startPos < 0) {
            startPos = i;
            counter = 1;
          } else {
            counter++;
          }
        } else if (counter >= minLen) {
          foundLineStart = startPos;
          foundLineLength = counter;
          if (foundLineLength >= minLen) {
            if (line == null) {
              line = new PixelLine(foundLineStart, foundLineLength, w);
            } else {
              line.setSpan(foundLineStart, foundLineLength, w);
            }
            if (!trimStripes) {
              return line;
            }
            if (PixelLine.trimLine(line, image, w)) {
              return line;
            }
          }
          startPos = -1;
          counter = -1;
        }
      }
      // A run still open when the image ends is tested the same way.
      if (counter >= minLen) {
        foundLineStart = startPos;
        foundLineLength = counter;
        if (foundLineLength >= minLen) {
          if (line == null) {
            line = new PixelLine(foundLineStart, foundLineLength, w);
          } else {
            line.setSpan(foundLineStart, foundLineLength, w);
          }
          if (!trimStripes) {
            return line;
          }
          if (PixelLine.trimLine(line, image, w)) {
            return line;
          }
        }
      }
      return null;
    }
    /**
     * Derives column and row from the flat index, e.g. start 205 with stride 100 gives column 5,
     * row 2.
     */
    private void setSpan(int start, int length, int stride) {
      this.stride = stride;
      setBounds(start, length, start % stride, start / stride);
    }
    private void setBounds(int start, int length, int xInRect, int yInRect) {
      this.start = start;
      this.length = length;
      this.startXInRect = xInRect;
      this.startYInRect = yInRect;
      // The span changed, so any score computed for the old span is dropped.
      cachedDiff = -1;
    }
    /**
     * Moves the span start past the pixels that equal its first pixel, keeping the last of them,
     * so the span begins where its colours start to change. Example: start 10, length 12, pixels
     * 10 to 12 equal and 13 different gives start 12, length 10. Returns false for a null or
     * negative-start line and when trimming leaves fewer than 8 pixels; an untrimmed span is
     * accepted whatever its length.
     */
    public static boolean trimLine(PixelLine line, int[] image, int xStride) {
      if (line == null || line.start < 0) {
        return false;
      }
      final int startpos = line.start;
      final int endpos = line.start + line.length;
      int i = startpos;
      int firstpix = image[i];
      int lastSame;
      // find the last pixel of the leading run that repeats the first pixel
      do {
        lastSame = i;
      } while (++i < endpos && firstpix == image[i]);
      if (line.start < lastSame) {
        int newStart = lastSame;
        line.setSpan(newStart, line.length - (newStart - line.start), xStride);
        if (line.length < 8) {
          return false;
        }
      }
      return true;
    }
    /**
     * Mirror of findLineImpl that walks from (startX, startY) toward index 0, used to find a line
     * near the bottom of the template.
     */
    private static PixelLine findLineBackward(final int startX, final int startY, final int[] image, final int w, final boolean trimStripes, final boolean checkTooshort) {
      return findLineBackwardImpl(startX, startY, image, w, trimStripes, checkTooshort, (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()));
    }
    private static PixelLine findLineBackwardImpl(final int startX, final int startY, final int[] image, final int w, final boolean trimStripes, final boolean checkTooshort, final boolean deviceLittleEndian) {
      if (startX < 0 || startX >= w || startY < 0) {
        return null;
      }
      int counter = -1;
      int startPos = -1;
      int foundLineStart = -1;
      int foundLineLength = -1;
      PixelLine line = null;
      final int minLen = (checkTooshort ? 8 : 1);
      for (int i = startX + startY * w; i >= 0; i--) {
        // scanning backwards, a run ends at the last pixel of each row
        if (i % w == w - 1) {
          if (counter >= minLen) {
            foundLineStart = startPos;
            foundLineLength = counter;
            if (foundLineLength >= minLen) {
              if (line == null) {
                // The backward walk meets a run's rightmost pixel first, so startPos is its end
                // and the span starts at startPos - length + 1; a run first met at index 59 with
                // 10 pixels starts at 50.
                line = new PixelLine(foundLineStart - foundLineLength + 1, foundLineLength, w);
              } else {
                line.setSpan(foundLineStart - foundLineLength + 1, foundLineLength, w);
              }
              if (!trimStripes) {
                return line;
              }
              if (PixelLine.trimLine(line, image, w)) {
                return line;
              }
            }
          }
          startPos = -1;
          counter = -1;
        }
        final int pix = (deviceLittleEndian ? (image[i] >>> 24) : (image[i] & 0xFF));
        if (pix != 0) {
          if (startPos < 0) {
            startPos = i;
            counter = 1;
          } else {
            counter++;
          }
        } else if (counter >= minLen) {
          foundLineStart = startPos;
          foundLineLength = counter;
          if (foundLineLength >= minLen) {
            if (line == null) {
              line = new PixelLine(foundLineStart - foundLineLength + 1, foundLineLength, w);
            } else {
              line.setSpan(foundLineStart - foundLineLength + 1, foundLineLength, w);
            }
            if (!trimStripes) {
              return line;
            }
            if (PixelLine.trimLine(line, image, w)) {
              return line;
            }
          }
          startPos = -1;
          counter = -1;
        }
      }
      if (counter >= minLen) {
        foundLineStart = startPos;
        foundLineLength = counter;
        if (foundLineLength >= minLen) {
          if (line == null) {
            line = new PixelLine(foundLineStart - foundLineLength + 1, foundLineLength, w);
          } else {
            line.setSpan(foundLineStart - foundLineLength + 1, foundLineLength, w);
          }
          if (!trimStripes) {
            return line;
          }
          if (PixelLine.trimLine(line, image, w)) {
            return line;
          }
        }
      }
      return null;
    }
    /**
     * Top-line search from the first pixel, relaxing step by step: trimmed with at least 8 pixels,
     * then untrimmed with at least 8, then any non-zero pixel; null only when no pixel tests
     * non-zero.
     */
    private static final PixelLine findBestLine(final int[] bytes, final int w) {
      PixelLine line = PixelLine.findLine(0, 0, bytes, w);
      if (line == null) {
        line = PixelLine.findLineChecked(0, 0, bytes, w, false);
      }
      if (line == null) {
        line = PixelLine.findLineScanned(0, 0, bytes, w, false, false);
      }
      return line;
    }
    /**
     * Searches backward from the last pixel with the same relaxing steps, moving to the next step
     * whenever nothing is found or the found row is not below the top line's row; the last step's
     * result is returned as it is, so it may be null or not below the top line.
     */
    private static final PixelLine findBottomLine(final int[] bytes, final int w, final int h, final PixelLine line) {
      PixelLine line2 = PixelLine.findLineBackward(w - 1, h - 1, bytes, w, true, true);
      if (line2 == null || (line != null && line2.startYInRect <= line.startYInRect)) {
        line2 = PixelLine.findLineBackward(w - 1, h - 1, bytes, w, false, true);
      }
      if (line2 == null || (line != null && line2.startYInRect <= line.startYInRect)) {
        line2 = PixelLine.findLineBackward(w - 1, h - 1, bytes, w, false, false);
      }
      return line2;
    }
    /**
     * Scores the template span with FeatureMatcher.computeScoreRange; scanTopLine and
     * filterCandidates scale this by (100 - percent) / 100 to get the tolerated score.
     */
    void computeDiff(final int[] sourcePixels) {
      cachedDiff = FeatureMatcher.computeScoreRange(sourcePixels, this.start, this.length);
    }
    @Override
    public String toString() {
      return "PixelLine start:" + start + " len:" + length + " startx_inrect:" + startXInRect + " starty_inrect:" + startYInRect;
    }
  }

  /**
   * Fixed-capacity list of candidate template top-left positions in the screen, kept in parallel
   * xs and ys arrays. Entries below confirmed have passed every filter line of an earlier round;
   * cursorX and cursorY record where scanTopLine stopped so a later call resumes after that point.
   */
  private static class CandidateList {
    int[] xs;
    int[] ys;
    int count;
    int confirmed;
    int capacity;

    int cursorX;
    int cursorY;
    CandidateList(int capacity) {
      this.xs = new int[capacity];
      this.ys = new int[capacity];
      this.capacity = capacity;
      this.count = 0;
      this.confirmed = 0;
      this.cursorX = 0;
      this.cursorY = 0;
    }
    /**
     * True when the last scan added nothing beyond the confirmed entries.
     */
    boolean isFinished() {
      return (count <= confirmed);
    }
    /**
     * Returns false for an index outside 0 to count-1; confirmed is not adjusted, so callers
     * remove only entries at or above it.
     */
    boolean removeAt(final int i) {
      if (i < 0 || i >= count) {
        return false;
      }
      AndroidUtils.removeAt(this.xs, i);
      AndroidUtils.removeAt(this.ys, i);
      this.count--;
      return true;
    }
    /**
     * Refuses once count reaches capacity, returning false.
     */
    boolean add(final int x, final int y) {
      if (isFull()) {
        return false;
      }
      this.xs[count] = x;
      this.ys[count] = y;
      this.count++;
      return true;
    }
    void setCursor(final int x, final int y) {
      this.cursorX = x;
      this.cursorY = y;
    }
    boolean isFull() {
      return count >= capacity;
    }
    int getCount() {
      return count;
    }
    int getConfirmed() {
      return confirmed;
    }
    int remaining() {
      return count - confirmed;
    }
  }


  /**
   * Integer means that truncate, e.g. average3(10, 11, 11) is 10.
   */
  private static final int average3(final int p1, final int p2, final int p3) {
    return (p1 + p2 + p3) / 3;
  }
  private static final int average4(final int p1, final int p2, final int p3, final int p4) {
    return (p1 + p2 + p3 + p4) / 4;
  }
  private static final int average5(final int p1, final int p2, final int p3, final int p4, final int p5) {
    return (p1 + p2 + p3 + p4 + p5) / 5;
  }

  /**
   * Tries every screen position where the top line's first pixel could sit with the whole template
   * inside the screen, or inside roi, and adds the implied template top-left wherever the line
   * matches. xStride and yStride carry the template's width and height, filterXPlus and
   * filterYPlus the screen's. percent 0 needs exact pixel equality; above 0 a match is a
   * matchScore at most cachedDiff * (100 - percent) / 100. Stops as soon as the list fills,
   * storing the cursor there, and returns the unconfirmed count.
   */
  private static final int scanTopLine(final PixelLine line, final CandidateList candlist, final int[] sourcePixels, final int[] queryPixels, final int filterXPlus, final int filterYPlus, final int xStride, final int yStride, final Rect roi, final int percent) {
    int stX = line.startXInRect;
    // Example: screen width 1080, template width 200 and a line at column 5 give 885, so the
    // template's left edge can reach column 880, its last fitting position.
    int edX = filterXPlus - xStride + line.startXInRect;
    int stY = line.startYInRect;
    int edY = filterYPlus - yStride + line.startYInRect;
    // Each roi edge is applied only when it lies inside the screen; right and bottom bound the
    // template's far edges, not just the line.
    if (roi != null) {
      if (roi.left > 0) stX += roi.left;
      if (roi.right < filterXPlus) edX = roi.right - xStride + line.startXInRect;
      if (roi.top > 0) stY += roi.top;
      if (roi.bottom < filterYPlus) edY = roi.bottom - yStride + line.startYInRect;
    }

    // resume from the row where the previous scan stopped
    final int firstY = (candlist.cursorY > 0 ? candlist.cursorY : stY);
    int y = firstY;
    int qoffs = line.start;
    int runlen = line.length;
    if (percent > 0) {
      if (line.cachedDiff < 0) line.computeDiff(queryPixels);
      // Example: cachedDiff 4000 with percent 90 tolerates a score of 400.
      long diffTolerant = line.cachedDiff * (100 - percent) / 100;
      while (y <= edY) {
        for (int x = stX; x <= edX; x++) {
          // On the resumed row, jump to the stored cursor column; continue then advances past it,
          // so the position that filled the list is not added again.
          if (y == firstY && x == stX && candlist.cursorX >= stX) {
            x = candlist.cursorX;
            continue;
          }
          if (FeatureMatcher.matchScore(queryPixels, sourcePixels, x, y, qoffs, runlen, 1, filterXPlus, filterYPlus, filterXPlus, diffTolerant) <= diffTolerant) {
            // Stores the template's top-left, not the line's position, so later lines and the full
            // check add their own offsets.
            candlist.add(x - line.startXInRect, y - line.startYInRect);
            if (candlist.isFull()) {
              candlist.setCursor(x, y);
              break;
            }
          }
        }
        if (candlist.isFull()) {
          break;
        }
        // Records the row as done: a resume that lands on it jumps to edX and leaves the row at
        // once.
        candlist.setCursor(edX, y);
        y++;
      }
    } else {
      while (y <= edY) {
        for (int x = stX; x <= edX; x++) {
          if (y == firstY && x == stX && candlist.cursorX >= stX) {
            x = candlist.cursorX;
            continue;
          }
          // The first pixel alone is checked before comparing the rest of the run.
          if (sourcePixels[x + y * filterXPlus] != queryPixels[qoffs]) continue;
          int d = 1;
          while (d < runlen) {
            if (sourcePixels[x + y * filterXPlus + d] != queryPixels[qoffs + d]) break;
            d++;
          }
          if (d >= runlen) {
            candlist.add(x - line.startXInRect, y - line.startYInRect);
            if (candlist.isFull()) {
              candlist.setCursor(x, y);
              break;
            }
          }
        }
        if (candlist.isFull()) {
          break;
        }
        candlist.setCursor(edX, y);
        y++;
      }
    }
    return candlist.remaining();
  }

  /**
   * Drops unconfirmed candidates whose screen pixels at the given line's offset don't match that
   * template line, exactly for percent 0 or within the scaled cachedDiff tolerance otherwise.
   * Returns the remaining unconfirmed count, or 0 at once when progress reports busy, so callers
   * check isBusy rather than trust that 0.
   */
  private static int filterCandidates(final PixelLine line, final CandidateList candlist, final int[] sourcePixels, final int[] queryPixels, final int filterXPlus, final int filterYPlus, final int percent, final ToastHelper progress) {
    int i = candlist.getCount();
    final int confirmed = candlist.getConfirmed();
    final int startX = line.startXInRect;
    final int startY = line.startYInRect;
    final int qoffs = line.start;
    final int runlen = line.length;
    if (percent > 0) {
      if (line.cachedDiff < 0) line.computeDiff(queryPixels);
      final long diffTolerant = line.cachedDiff * (100 - percent) / 100;
      // Walks from the last entry down to confirmed, so removing entry i leaves the entries still
      // to be checked where they are.
      i--;
      while (i >= confirmed) {
        if (progress.isBusy()) return 0;
        final long diff = FeatureMatcher.matchScore(queryPixels, sourcePixels, candlist.xs[i] + startX, candlist.ys[i] + startY, qoffs, runlen, 1, filterXPlus, filterYPlus, filterXPlus, diffTolerant);
        if (diff > diffTolerant) {
          candlist.removeAt(i);
        }
        i--;
      }
    } else {
      i--;
      while (i >= confirmed) {
        if (progress.isBusy()) return 0;
        // Flat screen index of the line's first pixel for this candidate: template top-left plus
        // the line's column and row.
        final int spos = candlist.xs[i] + startX + (candlist.ys[i] + startY) * filterXPlus;
        for (int d = 0; d < runlen; d++) {
          if (sourcePixels[spos + d] != queryPixels[qoffs + d]) {
            candlist.removeAt(i);
            break;
          }
        }
        i--;
      }
    }
    int remaining = candlist.remaining();
    return remaining;
  }

  /**
   * Resizes the screen bitmap by queryMaxDp / large.scale with filtering, returning it unchanged
   * when both are at most 1. Example: 1080 x 2400 with queryMaxDp 1 and scale 2 gives 540 x 1200.
   * Returns null for null inputs or when progress turns busy after scaling.
   */
  private static Bitmap scaleBitmap(final Bitmap queryBitmap, final int queryMaxDp, final ScaledBitmap large, final ToastHelper progress) {
    if (queryBitmap == null || large == null) {
      return null;
    }
    if (queryMaxDp <= 1 && large.scale <= 1) {
      return queryBitmap;
    }
    final int w = queryBitmap.getWidth() * queryMaxDp / large.scale;
    final int h = queryBitmap.getHeight() * queryMaxDp / large.scale;
    final Bitmap z = Bitmap.createScaledBitmap(queryBitmap, w, h, true);
    if (progress != null && progress.isBusy()) {
      return null;
    }
    return z;
  }
  /**
   * Copies the template's rectangle from the screen, scaled as in scaleBitmap when needed, into
   * the top-left of a new ARGB bitmap of template size, then draws large.bitmap over it with
   * DST_IN, which scales each copied pixel by the template pixel's alpha so pixels outside the
   * mask become transparent. Returns null on null input or when progress turns busy.
   */
  private static Bitmap makeMaskedBitmap(Bitmap queryBitmap, final int queryMaxDp, final ImageStore.Entry qbmpCache, final ScaledBitmap large, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || large == null) {
      return null;
    }

    final Bitmap cropped;
    final Rect rect;
    if (queryMaxDp <= 1 && large.scale <= 1) {
      cropped = Bitmap.createBitmap(qbmpCache.width, qbmpCache.height, Bitmap.Config.ARGB_8888);
      rect = qbmpCache.getRect();
    } else {
      cropped = Bitmap.createBitmap(large.getWidth(), large.getHeight(), Bitmap.Config.ARGB_8888);
      final int w = queryBitmap.getWidth() * queryMaxDp / large.scale;
      final int h = queryBitmap.getHeight() * queryMaxDp / large.scale;
      queryBitmap = Bitmap.createScaledBitmap(queryBitmap, w, h, true);

      rect = new Rect();
      large.shrinkRect(rect, qbmpCache.getRect());
    }
    if (progress.isBusy()) {
      return null;
    }

    final Paint paint = new Paint();
    // No anti-aliasing or filtering, so copied pixels keep their exact values for the exact
    // comparison that follows.
    paint.setAntiAlias(false);
    paint.setFilterBitmap(false);
    final Canvas canvas = new Canvas(cropped);
    final Rect queryRect = new Rect(rect);
    queryRect.offsetTo(0, 0);
    // The source rect is the template's place in the screen and the destination is the same size
    // at the origin, so the crop's pixel (0,0) is the template's top-left.
    canvas.drawBitmap(queryBitmap, rect, queryRect, paint);
    if (progress.isBusy()) {
      return null;
    }

    final Paint paint_overlay = new Paint();
    paint_overlay.setAntiAlias(false);
    paint_overlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    canvas.drawBitmap(large.bitmap, 0f, 0f, paint_overlay);
    if (progress.isBusy()) {
      return null;
    }
    return cropped;
  }
  /**
   * Entry for locating the template: scales the screen to the template's scale, shrinks the region
   * of interest into the same coordinates, and hands off to searchMaskedFast, whose result is in
   * unscaled screen coordinates. Null on null inputs, a busy progress, or no match.
   */
  static Point searchMaskedBitmap(final Bitmap queryBitmap, final int queryMaxDp, final ImageStore.Entry qbmpCache, final ControlDb.Control control, final ScaledBitmap large, final IntBuffer templatePixelsBuf, final boolean saveTmp, final boolean findMulti, final Rect rectRoi, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || control == null || large == null || large.bitmap == null) {
      return null;
    }
    final Bitmap scaled = scaleBitmap(queryBitmap, queryMaxDp, large, progress);
    if (scaled == null) {
      return null;
    }
    Rect rectRoiS = rectRoi;
    if (rectRoi != null && large.scale > 1) {
      rectRoiS = new Rect();
      large.shrinkRect(rectRoiS, rectRoi);
    }
    Point result = searchMaskedFast(scaled, qbmpCache, control, large, templatePixelsBuf, saveTmp, findMulti, rectRoiS, progress);
    return result;
  }
  /**
   * Exact search: the top line gathers candidates, the bottom line, midline and two quarter lines
   * prune them, then each survivor is checked pixel by pixel over the whole mask. targetBuf holds
   * the template and queryBitmap the screen. Returns the first survivor that matches, multiplied
   * by large.scale when above 1, or null.
   */
  private static Point searchMaskedBitmapExact(final Bitmap queryBitmap, final ImageStore.Entry qbmpCache, final ControlDb.Control control, final ScaledBitmap large, final IntBuffer targetBuf, final boolean saveTmp, final boolean findMulti, final Rect rectRoi, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || control == null || large == null || large.bitmap == null) {
      return null;
    }
    long timeStart = System.currentTimeMillis();

    // array() exposes the whole backing array whatever the position; the rewind leaves the
    // caller's buffer at its start.
    targetBuf.position(0);
    final int[] targetPixels = targetBuf.array();
    final int sourceW;
    final int sourceH;
    // The template size follows large when it is scaled down, otherwise the stored entry's size.
    if (large.scale > 1) {
      sourceW = large.getWidth();
      sourceH = large.getHeight();
    } else {
      sourceW = qbmpCache.width;
      sourceH = qbmpCache.height;
    }
    PixelLine pl1 = PixelLine.findBestLine(targetPixels, sourceW);
    if (pl1 == null) {
      // The bad-query toast is shown only when saveTmp is set, but the icon and showing state are
      // set either way.
      if (saveTmp) {
        progress.show(R.drawable.ic_redplay, R.string.toast_imagesearchbadquery, control.label, null);
      }
      progress.setIcon(R.string.toast_imagesearchbadquery);
      progress.setShowing(true);
      return null;
    }
    PixelLine pl2 = PixelLine.findBottomLine(targetPixels, sourceW, sourceH, pl1);
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact prepared top/bottom line pixels top:" + pl1 + " bottom:" + pl2);
    PixelLine pl3 = null;

    final Bitmap queryColors = queryBitmap;
    final IntBuffer buffer = AndroidUtils.bitmapToIntBuffer(queryColors, !saveTmp);
    final int[] sourcePixels = buffer.array();
    final int filterXPlus = queryColors.getWidth();
    final int filterYPlus = queryColors.getHeight();
    // Holds at most 512 candidates; the loop below ends after a round that fills it, or when a
    // rescan adds nothing new.
    CandidateList candlist = new CandidateList(512);
    boolean remain = true;
    while (remain) {
      int found = scanTopLine(pl1, candlist, sourcePixels, targetPixels, filterXPlus, filterYPlus, sourceW, sourceH, rectRoi, 0);
      timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact remain:" + remain + " found:" + found + " confirmed/total:" + candlist.getConfirmed() + "/" + candlist.getCount());
      if (progress.isBusy()) {
        return null;
      }
      if (candlist.isFinished()) {
        break;
      }
      // found > 1 || found == 1 is the same as found >= 1; with no survivors or no bottom line the
      // later filters are skipped.
      boolean goAhead = ((found > 1 || found == 1) && pl2 != null);
      if (goAhead) {
        found = filterCandidates(pl2, candlist, sourcePixels, targetPixels, filterXPlus, filterYPlus, 0, progress);
        timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact filter by pl2 matchcount:" + found);
        if (progress.isBusy()) {
          return null;
        }
      }
      goAhead = ((found > 1 || found == 1) && pl2 != null);
      if (goAhead) {
        // Midline between the top and bottom rows; a null from findLine, which includes a -1
        // midpoint, leaves the candidates as they are.
        pl3 = PixelLine.findLine(0, PixelLine.midpointY(pl1, pl2), targetPixels, sourceW);
        if (pl3 != null) {
          found = filterCandidates(pl3, candlist, sourcePixels, targetPixels, filterXPlus, filterYPlus, 0, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact filter by plhalf matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      } else {
        pl3 = null;
      }
      goAhead = ((found > 1 || found == 1) && pl3 != null);
      if (goAhead) {
        // Quarter line between the top line and the midline.
        PixelLine plq1 = PixelLine.findLine(0, PixelLine.midpointY(pl1, pl3), targetPixels, sourceW);
        if (plq1 != null) {
          found = filterCandidates(plq1, candlist, sourcePixels, targetPixels, filterXPlus, filterYPlus, 0, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact filter by plq1 matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      }
      goAhead = ((found > 1 || found == 1) && pl3 != null);
      if (goAhead) {
        // Quarter line between the midline and the bottom line.
        PixelLine plq3 = PixelLine.findLine(0, PixelLine.midpointY(pl3, pl2), targetPixels, sourceW);
        if (plq3 != null) {
          found = filterCandidates(plq3, candlist, sourcePixels, targetPixels, filterXPlus, filterYPlus, 0, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapExact filter by plq3 matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      }
      // Every entry now in the list has passed this round's lines, so the next scan's new entries
      // start after them.
      candlist.confirmed = candlist.getCount();
      remain = (candlist.isFull() ? false : remain);
    }
    final long lastMarker = System.currentTimeMillis();
    final int count = candlist.getCount();
    // Full check in list order; the first candidate whose mask pixels all equal the screen wins,
    // not the best one.
    for (int i = 0; i < count; i++) {
      if (progress.isBusy()) {
        return null;
      }
      // The first candidate's time times the rest estimates the remaining work: 10 ms with 300
      // candidates gives 2990 ms, above 2000, so the slow-search toast appears.
      if (i == 1) {
        long elapsedSinceSearch = System.currentTimeMillis() - lastMarker;
        if (elapsedSinceSearch * (count - 1) > 2000) {
          progress.show(0, R.string.toast_imagesearchtaketime);
        }
      }

      final int startX = candlist.xs[i];
      final int startY = candlist.ys[i];
      boolean matched = true;
      final int endX = startX + sourceW;
      // The template's size in screen pixels; srcIdx walks the template row by row in step with x
      // and y.
      final int endY = startY + sourceH;
      final boolean deviceLittleEndian = (ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
      int srcIdx = 0;
      if (deviceLittleEndian) {
        for (int y = startY; y < endY; y++) {
          for (int x = startX; x < endX; x++) {
            // Template pixels with a zero mask byte are skipped; the others must equal the screen
            // pixel as whole ints.
            if ((targetPixels[srcIdx] >>> 24) != 0 && sourcePixels[x + y * filterXPlus] != targetPixels[srcIdx]) {
              matched = false;
              break;
            }
            srcIdx++;
          }
          if (!matched) break;
        }
      } else {
        for (int y = startY; y < endY; y++) {
          for (int x = startX; x < endX; x++) {
            if ((targetPixels[srcIdx] & 0xFF) != 0 && sourcePixels[x + y * filterXPlus] != targetPixels[srcIdx]) {
              matched = false;
              break;
            }
            srcIdx++;
          }
          if (!matched) break;
        }
      }
      if (matched) {
        FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmapExact matched(" + startX + "," + startY + ")");
        // Positions are in scaled screen pixels; multiplying by the scale maps them back to the
        // full screen, e.g. (270, 600) at scale 2 becomes (540, 1200).
        if (large.scale > 1) {
          return new Point(startX * large.scale, startY * large.scale);
        } else {
          return new Point(startX, startY);
        }
      }
    }
    FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmapExact no matched in " + candlist.getCount());
    return null;
  }
  /**
   * Returns null for null masks, otherwise the bounds found by BitmapEdgeTools.findBoundsByOtsu.
   */
  static Rect locateInBytes(byte[] targetMasks, int targetW, int targetH, int minDimen, Rect minRect, boolean allowExpand, boolean allowResizeRect) {
    if (targetMasks == null) return null;
    return BitmapEdgeTools.findBoundsByOtsu(targetMasks, targetW, targetH, minDimen, minRect, allowExpand, allowResizeRect, null);
  }
  /**
   * Same search with the mask width as the minimum dimension.
   */
  static Rect locateInBytesSquare(byte[] targetMasks, int targetW, int targetH, Rect minRect, boolean allowExpand, boolean allowResizeRect) {
    return locateInBytes(targetMasks, targetW, targetH, targetW, minRect, allowExpand, allowResizeRect);
  }
  /**
   * Writes length averages starting at dest index start, each mixing source[i] with three
   * neighbours whose indices begin at srcMid, srcMidEnd and srcEnd and advance with i. For the top
   * row of a width-4 image, start 1, srcMid 5, srcMidEnd 0, srcEnd 2 average pixel 1 with the
   * pixels below, left and right of it.
   */
  private static final void blendRows(int[] dest, int[] source, int length, int start, int srcMid, int srcMidEnd, int srcEnd) {
    final int destEnd = start + length;

    for (int i = start, s2 = srcMid, s3 = srcMidEnd, s4 = srcEnd;
        i < destEnd; i++, s2++, s3++, s4++) {
      dest[i] = average4(source[i], source[s2], source[s3], source[s4]);
    }
  }
  /**
   * Checks a screen region against the template: builds the masked crop with makeMaskedBitmap and
   * compares it with the pixels in sourceBuf under the control's rules.
   */
  static boolean matchesMasked(final Bitmap queryBitmap, final int queryMaxDp, final ImageStore.Entry qbmpCache, final ControlDb.Control control, final ScaledBitmap large, final IntBuffer sourceBuf, final boolean findMulti, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || control == null || large == null || large.bitmap == null) {
      return false;
    }

    final Bitmap maskedBitmap = makeMaskedBitmap(queryBitmap, queryMaxDp, qbmpCache, large, progress);
    if (maskedBitmap == null) {
      return false;
    }

    return matchesExact(maskedBitmap, control, sourceBuf, findMulti, progress);
  }
  /**
   * Compares the masked crop with sourceBuf element by element; arrays of different lengths never
   * match. Flag 16 checks the share of differing pixels against a from/to range, flag 32 without
   * 16 uses a FeatureMatcher score, and neither flag means every element must be equal.
   */
  private static boolean matchesExact(final Bitmap maskedBitmap, final ControlDb.Control control, final IntBuffer sourceBuf, final boolean findMulti, final ToastHelper progress) {
    if (maskedBitmap == null || control == null || sourceBuf == null) {
      return false;
    }
    final IntBuffer buffer = AndroidUtils.bitmapToIntBuffer(maskedBitmap, !findMulti);
    sourceBuf.position(0);

    if (progress.isBusy()) {
      return false;
    }

    final int[] bt1 = buffer.array();
    final int[] bt2 = sourceBuf.array();

    if (bt1.length != bt2.length) {
      return false;
    }

    final int nTotal = bt1.length;
    boolean result = false;
    if (control.hasFlag(16)) {
      int missCount = 0;
      // Example: 10000 pixels, from 80, to 95: more than 2000 misses fails here and fewer than 500
      // fails below, so the crop must agree on 80% to 95% of its pixels.
      final int maxMisses = nTotal * (100 - control.from) / 100;
      result = true;
      for (int i = 0; i < nTotal; i++) {
        if (bt1[i] != bt2[i]) {
          if (++missCount > maxMisses) {
            result = false;
            break;
          }
        }
      }
      if (missCount < nTotal * (100 - control.to) / 100) {
        result = false;
      }
    } else if (!control.hasFlag(32)) {
      result = true;
      for (int i = 0; i < nTotal; i++) {
        if (bt1[i] != bt2[i]) {
          result = false;
          break;
        }
      }
    } else {
      final int w = maskedBitmap.getWidth();
      final int h = maskedBitmap.getHeight();
      // The match score must stay within (100 - from)% of sourceBuf's own score and be at most to
      // percent of it; maxdiff 1000 with from 90 allows up to 100, and a score of 40 is 4%, so to
      // must be at least 4.
      final long maxdiff = FeatureMatcher.computeScore(bt2);
      final long t1 = maxdiff * (100 - control.from) / 100;
      final long color = FeatureMatcher.matchScore(bt2, bt1, 0, 0, 0, w, h, w, h, w, t1);
      result = (color > t1 ? false : (control.to >= color * 100 / maxdiff));
    }
    return result;
  }
  /**
   * Turns a bitmap into an edge map: one channel per pixel via extractChannel, a neighbour
   * average, then BitmapEdgeTools.computeEdgeMapDefault. Null for a null bitmap or when
   * averageNeighbours refuses the size.
   */
  static byte[] encodeHash(final Bitmap sourceBitmap, final boolean forCropping) {
    if (sourceBitmap == null) {
      return null;
    }
    final int w = sourceBitmap.getWidth();
    final int h = sourceBitmap.getHeight();

    final IntBuffer buffer = AndroidUtils.bitmapToIntBuffer(sourceBitmap, !forCropping);

    final int[] sourcePixels = buffer.array();
    final int[] targetPixels = FeatureMatcher.extractChannel(sourcePixels, 8);
    final int[] blended = averageNeighbours(targetPixels, w);
    if (blended == null) {
      return null;
    }
    return BitmapEdgeTools.computeEdgeMapDefault(blended, w, h, w, false);
  }
  /**
   * Replaces each pixel by the integer mean of itself and its up, down, left and right neighbours
   * that exist: five inside, four on edges, three at corners. Returns null when the width is 2 or
   * less or there are fewer than 9 values; the result is a new array.
   */
  private static int[] averageNeighbours(int[] colorPixels, final int w) {
    if (colorPixels == null || w <= 2 || colorPixels.length < 9) {
      return null;
    }
    final int total = colorPixels.length;
    final int[] blurredPixels = new int[total];
    // yMax1 is the index of the last row's first pixel, yMax2 that of the row above it.
    final int yMax1 = total - w;
    final int yMax2 = total - w - w;
    final int xMax1 = w - 1;
    final int xMax2 = w - 2;
    // inner rows: ofs is the pixel above, n3 left, n2 right, n4 below
    for (int cursor = w, ofs = 0, n2 = w + 1, n3 = w - 1, n4 = w + w; cursor < yMax1; cursor++, ofs++, n2++, n3++, n4++) {
      final int x = cursor % w;
      // Example with width 4: cursor 8 is at column 0 and averages pixels 8, 4, 9 and 12.
      if (x == 0) {
        blurredPixels[cursor] = average4(colorPixels[cursor], colorPixels[ofs], colorPixels[n2], colorPixels[n4]);
      } else if (x == xMax1) {
        blurredPixels[cursor] = average4(colorPixels[cursor], colorPixels[ofs], colorPixels[n3], colorPixels[n4]);
      } else {
        blurredPixels[cursor] = average5(colorPixels[cursor], colorPixels[ofs], colorPixels[n3], colorPixels[n2], colorPixels[n4]);
      }
    }
    // first and last rows without their corners
    blendRows(blurredPixels, colorPixels, xMax2, 1, w + 1, 0, 2);
    blendRows(blurredPixels, colorPixels, xMax2, yMax1 + 1, yMax2 + 1, yMax1, yMax1 + 2);
    // Corners: top-left with right and below, top-right with left and below, bottom-left with
    // right and above, bottom-right with left and above.
    blurredPixels[0]      = average3(colorPixels[0], colorPixels[1], colorPixels[w]);
    blurredPixels[xMax1]  = average3(colorPixels[xMax1], colorPixels[xMax2], colorPixels[w+xMax1]);
    blurredPixels[yMax1]  = average3(colorPixels[yMax1], colorPixels[yMax1 + 1], colorPixels[yMax2]);
    blurredPixels[total-1] = average3(colorPixels[total-1], colorPixels[total-2], colorPixels[yMax1-1]);
    return blurredPixels;
  }

  /**
   * Tolerant variant of the exact search: the same line cascade runs with control.from as the
   * percent, and each survivor is then scored over the whole template by
   * FeatureMatcher.matchScore. The first survivor scoring at most (100 - from)% of the template's
   * own score is returned, multiplied by large.scale when above 1; otherwise null.
   */
  private static Point searchMaskedBitmapSimilarity(final Bitmap queryBitmap, final ImageStore.Entry qbmpCache, final ControlDb.Control control, final ScaledBitmap large, final IntBuffer templatePixelsBuf, final boolean saveTmp, final boolean findMulti, final Rect rectRoi, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || control == null || large == null) {
      return null;
    }
    long timeStart = System.currentTimeMillis();

    templatePixelsBuf.position(0);
    final int sourceW;
    final int sourceH;
    if (large.scale > 1) {
      sourceW = large.getWidth();
      sourceH = large.getHeight();
    } else {
      sourceW = qbmpCache.width;
      sourceH = qbmpCache.height;
    }
    final int[] templatePixels = templatePixelsBuf.array();
    PixelLine pl1 = PixelLine.findBestLine(templatePixels, sourceW);
    if (pl1 == null) {
      if (saveTmp) {
        progress.show(R.drawable.ic_redplay, R.string.toast_imagesearchbadquery, control.label, null);
      }
      progress.setIcon(R.string.toast_imagesearchbadquery);
      progress.setShowing(true);
      return null;
    }
    final PixelLine pl2 = PixelLine.findBottomLine(templatePixels, sourceW, sourceH, pl1);
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity prepared top/bottom line pixels top:" + pl1 + " bottom:" + pl2);
    PixelLine pl3 = null;

    final Bitmap queryColors = queryBitmap;
    final IntBuffer buffer = AndroidUtils.bitmapToIntBuffer(queryColors, !saveTmp);
    final int[] queryPixels = buffer.array();
    final int filterXPlus = queryColors.getWidth();
    final int filterYPlus = queryColors.getHeight();
    CandidateList candlist = new CandidateList(512);
    // Example: maxdiff 50000 with from 95 allows a whole-template score up to 2500.
    final long maxdiff = FeatureMatcher.computeScore(templatePixels);
    final long t2 = maxdiff * (100 - control.from) / 100;
    boolean remain = true;
    while (remain) {
      // Here queryPixels holds the screen and templatePixels the template, filling scanTopLine's
      // source and query roles.
      int found = scanTopLine(pl1, candlist, queryPixels, templatePixels, filterXPlus, filterYPlus, sourceW, sourceH, rectRoi, control.from);
      timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity remain:" + remain + " found:" + found + " confirmed/total:" + candlist.getConfirmed() + "/" + candlist.getCount());
      if (progress.isBusy()) {
        return null;
      }
      if (candlist.isFinished()) {
        break;
      }
      boolean goAhead = ((found > 1 || found == 1) && pl2 != null);
      if (goAhead) {
        found = filterCandidates(pl2, candlist, queryPixels, templatePixels, filterXPlus, filterYPlus, control.from, progress);
        timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity filter by pl2 matchcount:" + found);
        if (progress.isBusy()) {
          return null;
        }
      }
      goAhead = ((found > 1 || found == 1) && pl2 != null);
      if (goAhead) {
        pl3 = PixelLine.findLine(0, PixelLine.midpointY(pl1, pl2), templatePixels, sourceW);
        if (pl3 != null) {
          found = filterCandidates(pl3, candlist, queryPixels, templatePixels, filterXPlus, filterYPlus, control.from, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity filter by plhalf matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      } else {
        pl3 = null;
      }
      goAhead = ((found > 1 || found == 1) && pl3 != null);
      if (goAhead) {
        PixelLine plq1 = PixelLine.findLine(0, PixelLine.midpointY(pl1, pl3), templatePixels, sourceW);
        if (plq1 != null) {
          found = filterCandidates(plq1, candlist, queryPixels, templatePixels, filterXPlus, filterYPlus, control.from, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity filter by plq1 matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      }
      goAhead = ((found > 1 || found == 1) && pl3 != null);
      if (goAhead) {
        PixelLine plq3 = PixelLine.findLine(0, PixelLine.midpointY(pl3, pl2), templatePixels, sourceW);
        if (plq3 != null) {
          found = filterCandidates(plq3, candlist, queryPixels, templatePixels, filterXPlus, filterYPlus, control.from, progress);
          timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmapSimilarity filter by plq3 matchcount:" + found);
        }
        if (progress.isBusy()) {
          return null;
        }
      }
      candlist.confirmed = candlist.getCount();
      remain = (candlist.isFull() ? false : remain);
    }
    final long lastMarker = System.currentTimeMillis();
    final int count = candlist.getCount();
    for (int i = 0; i < count; i++) {
      if (progress.isBusy()) {
        return null;
      }
      if (i == 1) {
        long elapsedSinceSearch = System.currentTimeMillis() - lastMarker;
        if (elapsedSinceSearch * (count - 1) > 2000) {
          progress.show(0, R.string.toast_imagesearchtaketime);
        }
      }

      final int startX = candlist.xs[i];
      final int startY = candlist.ys[i];
      // The tolerance t2 is also passed to matchScore as its limit.
      final long mindiff = FeatureMatcher.matchScore(templatePixels, queryPixels, startX, startY, 0, sourceW, sourceH, filterXPlus, filterYPlus, filterXPlus, t2);
      if (mindiff <= t2) {
        FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmapSimilarity matched(" + startX + "," + startY + ") at " + i + "/" + count + " candidates.");
        if (large.scale > 1) {
          return new Point(startX * large.scale, startY * large.scale);
        } else {
          return new Point(startX, startY);
        }
      }
    }
    FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmapSimilarity no matched in " + candlist.getCount());
    return null;
  }
  /**
   * Without flag 32 this is the exact line search. With it, template and screen are reduced to one
   * smoothed channel, FeatureMatcher picks feature points in the template and finds screen
   * positions whose features agree within a threshold set by control.from; each position is then
   * scored over the whole template and the lowest score within tolerance wins. If no feature query
   * can be built, the line-based similarity search runs instead.
   */
  private static Point searchMaskedFast(final Bitmap queryBitmap, final ImageStore.Entry qbmpCache, final ControlDb.Control control, final ScaledBitmap large, final IntBuffer templatePixelsBuf, final boolean writeExt, final boolean findAll, final Rect rectRoi, final ToastHelper progress) {
    if (queryBitmap == null || qbmpCache == null || control == null || large == null || large.bitmap == null) {
      return null;
    }
    if (!control.hasFlag(32)) {
      return searchMaskedBitmapExact(queryBitmap, qbmpCache, control, large, templatePixelsBuf, writeExt, findAll, rectRoi, progress);
    }
    long timeStart = System.currentTimeMillis();
    templatePixelsBuf.position(0);
    final int sourceW;
    final int sourceH;
    if (large.scale > 1) {
      sourceW = large.getWidth();
      sourceH = large.getHeight();
    } else {
      sourceW = qbmpCache.width;
      sourceH = qbmpCache.height;
    }
    final int[] templatePixels = FeatureMatcher.extractChannel(templatePixelsBuf.array(), 8);
    // averageNeighbours returns null for a template too small to smooth, which ends the search.
    final int[] blended = averageNeighbours(templatePixels, sourceW);
    if (blended == null) {
      return null;
    }
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmap: prepared query image gray/noalpha/average");
    if (progress.isBusy()) {
      return null;
    }
    templatePixelsBuf.position(0);
    // The threshold bits come from the unsmoothed template pixels, while features come from the
    // smoothed channel.
    FeatureMatcher.QueryPos query = FeatureMatcher.buildQuery(blended, FeatureMatcher.thresholdBitsDefault(templatePixelsBuf.array()), sourceW, sourceH, sourceW, 8);
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmap: prepared " + query);
    if (query == null) {
      return searchMaskedBitmapSimilarity(queryBitmap, qbmpCache, control, large, templatePixelsBuf, writeExt, findAll, rectRoi, progress);
    }
    if (progress.isBusy()) {
      return null;
    }

    final IntBuffer targetBuf = AndroidUtils.bitmapToIntBuffer(queryBitmap, !writeExt);
    final int width = queryBitmap.getWidth();
    final int height = queryBitmap.getHeight();
    final int[] targetColors = FeatureMatcher.extractChannel(targetBuf.array(), 8);
    final int[] blendedTarget = averageNeighbours(targetColors, width);
    if (blendedTarget == null) {
      return null;
    }
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmap: prepared query image gray/noalpha/average");
    if (progress.isBusy()) {
      return null;
    }
    targetBuf.position(0);
    final FeatureMatcher.TargetPos target = FeatureMatcher.buildTarget(query, blendedTarget, width, height, width);
    timeStart = FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmap: prepared " + target);
    if (target == null) {
      return null;
    }
    if (progress.isBusy()) {
      return null;
    }

    // Threshold passed to matchPositions, taken from control.from; the two upper formulas both
    // give half of query.count at from 75. With 40 features, from 90 gives 8, from 50 gives 30,
    // from 20 gives 36.
    final int threshold;
    if (control.from >= 75) {
      threshold = query.count * (100 - control.from) / 50;
    } else if (control.from >= 35) {
      threshold = query.count * (125 - control.from) / 100;
    } else {
      threshold = query.count * 9 / 10;
    }
    ArrayList<Point> list = FeatureMatcher.matchPositions(query, target, threshold, rectRoi);
    timeStart = FrepUtils.getLongFor(timeStart, "FastCorners search finished. list:" + list);
    if (progress.isBusy()) {
      return null;
    }

    if (list == null || list.size() <= 0) {
      return null;
    }
    targetBuf.position(0);
    final int[] targetPixels = targetBuf.array();
    // The final scoring uses the template's and screen's full pixels, not the smoothed channel.
    final IntBuffer buffer = templatePixelsBuf;
    buffer.position(0);
    final int[] queryPixels = buffer.array();
    final long maxdiff = FeatureMatcher.computeScore(queryPixels);
    final long diffTolerant  = maxdiff * (100 - control.from) / 100;
    FrepUtils.getLongFor(timeStart, "searchWithMaskedBitmap prepared MI pixels. tolerantdiff:" + diffTolerant + " for " + (100 - control.from) + "% of maxdiff:" + maxdiff);
    final long lastMarker = System.currentTimeMillis();
    long minvalue = Long.MAX_VALUE;
    int minid = 0;
    final int count = list.size();
    for (int i = 0; i < count; i++) {
      if (progress.isBusy()) {
        return null;
      }
      if (i == 1) {
        long elapsedSinceSearch = System.currentTimeMillis() - lastMarker;
        // Here the slow-search toast also needs writeExt.
        if (elapsedSinceSearch * (count - 1) > 2000 && writeExt) {
          progress.show(0, R.string.toast_imagesearchtaketime, control.label, null);
        }
      }
      Point p = list.get(i);
      if (p == null) {
        continue;
      }
      // The limit passed is the smaller of the tolerance and the best score so far; a score of 0
      // ends the loop at once.
      final long err = FeatureMatcher.matchScore(queryPixels, targetPixels, p.x, p.y, 0, sourceW, sourceH, width, height, width, Math.min(diffTolerant, minvalue));
      if (err < minvalue) {
        minvalue = err;
        if (minvalue == 0) {
          minid = i;
          break;
        }
        minid = i;
      }
    }
    // Returns the best position when its score is within tolerance, multiplied by large.scale when
    // above 1; at scale 1 the Point from the list itself is returned.
    if (minid >= 0 && minvalue <= diffTolerant) {
      FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmap return minimum color diff pos:" + list.get(minid) + " scorediff:" + minvalue + " / tolerantdiff:" + diffTolerant);
      if (large.scale > 1) {
        Point p = list.get(minid);
        if (p != null) {
          return new Point(p.x * large.scale, p.y * large.scale);
        }
      }
      return list.get(minid);
    }
    FrepUtils.getLongFor(lastMarker, "searchWithMaskedBitmap return null");
    return null;
  }
}

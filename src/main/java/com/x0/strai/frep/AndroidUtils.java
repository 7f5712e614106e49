/*
 * Static Android helpers with no shared state, so each method can be called on its own in any
 * order. They cover mapping points and rectangles between Surface rotations, joining strings and
 * turning a key/value map into a line of text and back, reading system settings and permissions,
 * picking unique file names and copying, deleting or trimming files by size, and decoding or
 * encoding bitmaps (a sampled decode, PNG, a hand-built 24-bit BMP, raw pixel buffers). They also
 * compute MD5 hex digests, switch the app locale, post toasts through a Handler and read the
 * screen size for the current rotation.
 */
package com.x0.strai.frep;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AndroidUtils {
    /**
     * Rotates p forward by the given rotation, with a base orientation of ROTATION_0. The
     * five-argument overload below applies the inverse rotation instead.
     */
    public static void rotatePoint(Point p, int rotation, int screenWidth, int screenHeight) {
        AndroidUtils.rotatePointInPlace(p, rotation, screenWidth, screenHeight, Surface.ROTATION_0);
    }

    // rotates by the inverse of the given rotation
    public static void rotatePoint(Point p, int rotation, int screenWidth, int screenHeight,
            int screenOrientation) {
        // Maps 90 to 270, 180 to 180 and 270 to 90, so the point is turned back by the given
        // rotation; ROTATION_0 or any other value leaves p unchanged.
        switch (rotation) {
        case Surface.ROTATION_90:
            AndroidUtils.rotatePointInPlace(p, Surface.ROTATION_270, screenWidth, screenHeight, screenOrientation);
            break;
        case Surface.ROTATION_180:
            AndroidUtils.rotatePointInPlace(p, Surface.ROTATION_180, screenWidth, screenHeight, screenOrientation);
            break;
        case Surface.ROTATION_270:
            AndroidUtils.rotatePointInPlace(p, Surface.ROTATION_90, screenWidth, screenHeight, screenOrientation);
            break;
        default:
            break;
        }
    }

    /**
     * Mutates p in place; rotation and screenOrientation are Surface.ROTATION_* constants, and
     * screenWidth/screenHeight describe the screen before the orientation swap below.
     */
    public static void rotatePointInPlace(Point p, int rotation, int screenWidth, int screenHeight,
            int screenOrientation) {

        // a base rotation of 90 or 270 degrees swaps the screen width & height
        if (screenOrientation == Surface.ROTATION_90
                || screenOrientation == Surface.ROTATION_270) {
            final int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // Example with width 1080, height 1920, orientation 0 and p = (100, 200): ROTATION_90
        // gives (200, 980), ROTATION_180 gives (980, 1720), ROTATION_270 gives (1720, 100).
        switch (rotation) {
        case Surface.ROTATION_90:
            // The old x must be saved because p.x is overwritten before the new y is computed from
            // it.
            final int tempX = p.x;
            p.x = p.y;
            p.y = screenWidth - tempX;
            break;
        case Surface.ROTATION_180:
            p.x = screenWidth - p.x;
            p.y = screenHeight - p.y;
            break;
        case Surface.ROTATION_270:
            // Uses the height where the 90-degree case uses the width, because the point comes
            // from the other axis of the screen.
            final int tempY = p.x;
            p.x = screenHeight - p.y;
            p.y = tempY;
            break;
        // Any value other than the three rotations leaves the point unchanged.
        default:
            break;
        }
    }
    /**
     * Rotates r forward by the given rotation with base orientation ROTATION_0; the five-argument
     * overload applies the inverse.
     */
    public static void rotateRect(Rect r, int rotation, int screenWidth, int screenHeight) {
        AndroidUtils.rotateRectInPlace(r, rotation, screenWidth, screenHeight, Surface.ROTATION_0);
    }
    // rotates by the inverse of the given rotation
    public static void rotateRect(Rect r, int rotation, int screenWidth, int screenHeight,
            int screenOrientation) {
        // Same inverse mapping as rotatePoint: 90 becomes 270, 270 becomes 90, and 0 or unknown
        // values leave r untouched.
        switch (rotation) {
        case Surface.ROTATION_90:
            AndroidUtils.rotateRectInPlace(r, Surface.ROTATION_270, screenWidth, screenHeight, screenOrientation);
            break;
        case Surface.ROTATION_180:
            AndroidUtils.rotateRectInPlace(r, Surface.ROTATION_180, screenWidth, screenHeight, screenOrientation);
            break;
        case Surface.ROTATION_270:
            AndroidUtils.rotateRectInPlace(r, Surface.ROTATION_90, screenWidth, screenHeight, screenOrientation);
            break;
        default:
            break;
        }
    }
    /**
     * Transforms both corners of r like points and then normalises it, so r is mutated and always
     * comes out with left <= right and top <= bottom.
     */
    public static void rotateRectInPlace(Rect r, int rotation, int screenWidth, int screenHeight,
            int screenOrientation) {

        // a base rotation of 90 or 270 degrees swaps the screen width & height
        if (screenOrientation == Surface.ROTATION_90
                || screenOrientation == Surface.ROTATION_270) {
            final int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        int t;
        switch (rotation) {
        // Example with width 1080 and r = (100, 200, 300, 400): left=200, top=980, right=400,
        // bottom=780; the sort below then swaps top and bottom to give (200, 780, 400, 980).
        case Surface.ROTATION_90:
            t = r.left;
            r.left = r.top;
            r.top = screenWidth - t;
            t = r.right;
            r.right = r.bottom;
            r.bottom = screenWidth - t;
            break;
        case Surface.ROTATION_180:
            r.left = screenWidth - r.left;
            r.right = screenWidth - r.right;
            r.top = screenHeight - r.top;
            r.bottom = screenHeight - r.bottom;
            break;
        case Surface.ROTATION_270:
            t = r.left;
            r.left = screenHeight - r.top;
            r.top = t;
            t = r.right;
            r.right = screenHeight - r.bottom;
            r.bottom = t;
            break;
        }
        // Needed for every rotation, since even 180 degrees turns left=100,right=300 into
        // left=980,right=780; without it width() and height() would be negative.
        r.sort();
    }

    /**
     * Returns an empty string for a null or empty list; otherwise it delegates to the array
     * version.
     */
    public static final String join(ArrayList<String> list, String separator) {
        if (list == null || list.size() == 0) {
            return "";
        }
        final String[] strings = list.toArray(new String[0]);
        return AndroidUtils.join(strings, separator);
    }

    /**
     * Returns an empty string for a null or empty array; the separator goes only between elements,
     * so a single element comes back alone, e.g. {"a","b"} with "," gives "a,b".
     */
    public static final String join(String[] strings, String separator) {
        if (strings == null || strings.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final int endIndex = strings.length;
        if (endIndex > 0) {
            sb.append(strings[0]);
        }
        for (int i = 1; i < endIndex; i++) {
            // Concatenation turns a null element, or a null separator, into the text "null".
            sb.append(separator + strings[i]);
        }
        return sb.toString();
    }

    /**
     * compress a map into a string with kv and pair separators.
     * e.g. {"a": "b", "c": "d"} -> kvSep = '=', pairSep = ' ' =>
     * "a=b c=d "
     */
    public static final String mapToString(Map<String, String> map, char kvSep, char pairSep) {
        // Returns null for a null or empty map. Pairs follow the map's key iteration order,
        // entries with a null key or value are skipped, and separators inside keys or values are
        // written unchanged, without escaping.
        if (map == null || map.size() <= 0) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(64);
        for (final String key : map.keySet()) {
            if (key == null) {
                continue;
            }
            final String val = map.get(key);
            if (val == null) {
                continue;
            }
            sb.append(key);
            sb.append(kvSep);
            sb.append(val);
            sb.append(pairSep);
        }
        // Reached with an empty builder when every entry had a null key or value, so that case
        // also yields null rather than "".
        if (sb.length() <= 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Adds the pairs in line to the given map, or to a new HashMap when map is null, and returns
     * that map. For an empty or null line it returns the argument as is, which may itself be null.
     */
    public static final Map<String, String> parseMap(Map<String, String> map,
            String line, char kvSep, char pairSep) {
        if (line == null || line.length() <= 0) {
            return map;
        }
        if (map == null) {
            map = new HashMap<>();
        }

        int startIndex = 0; // inclusive
        int endIndex; // exclusive
        // Handles each segment that ends in pairSep; the text after the last separator is handled
        // after the loop. For "a=b c=d " with '=' and ' ', the loop yields "a=b" and "c=d", and
        // the trailing segment is empty.
        while ((endIndex = line.indexOf(pairSep, startIndex)) >= 0) {
            final String pair = line.substring(startIndex, endIndex).trim();
            final int kvSepIndex = pair.indexOf(kvSep);
            // A pair is kept only when the key and the value are both non-empty, so "=x" and "k="
            // are dropped. The split is at the first kvSep, so "k=a=b" gives the value "a=b". A
            // later duplicate key overwrites the earlier one.
            if (kvSepIndex > 0 && kvSepIndex + 1 < pair.length()) {
                final String key = pair.substring(0, kvSepIndex);
                final String val = pair.substring(kvSepIndex + 1);
                map.put(key, val);
            }
            startIndex = endIndex + 1;
        }

        // Parses the final segment, which has no trailing pairSep; it makes "a=b" parse without
        // needing a trailing separator.
        final String pair = line.substring(startIndex).trim();
        final int kvSepIndex = pair.indexOf(kvSep);
        if (kvSepIndex > 0 && kvSepIndex + 1 < pair.length()) {
            final String key = pair.substring(0, kvSepIndex);
            final String val = pair.substring(kvSepIndex + 1);
            map.put(key, val);
        }
        return map;
    }

    /**
     * Returns the packed color for the theme entry, following a reference to a color resource, and
     * def when the attribute is missing or holds no color.
     */
    public static int resolveThemeColor(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return def;
        // Inline color values (ARGB or RGB in any width) are already packed into data, so they can
        // be returned without a resource lookup.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A non-color value that still points at a resource is read through Resources.getColor.
        if (value.resourceId != 0)
            return context.getResources().getColor(value.resourceId);
        return def;
    }

    /**
     * Returns true only when the ACCESSIBILITY_ENABLED secure setting equals 1; a missing setting
     * counts as disabled.
     */
    public static final boolean isAccessibilityEnabled(Context context) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (final Settings.SettingNotFoundException e) {
        }
        return (accessibilityEnabled == 1);
    }

    /**
     * Reads ADB_ENABLED from the Secure table below API 17 and from the Global table from API 17
     * on; a missing setting, or any value other than 1, gives false.
     */
    public static final boolean isAdbEnabled(Context context) {
        int adbEnabled = 0;
        try {
            if (Build.VERSION.SDK_INT < 17) {
                adbEnabled = Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Global.ADB_ENABLED);
            } else {
                adbEnabled = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.ADB_ENABLED);
            }
        }
        catch (final Settings.SettingNotFoundException e) {
        }
        return (adbEnabled == 1);
    }

    /**
     * Reads the "show_touches" system setting by its string key, and is always false below Ice
     * Cream Sandwich; missing means false.
     */
    public static final boolean isShowTouchesEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }
        int enabled = 0;
        try {
            enabled = Settings.System.getInt(
                    context.getContentResolver(), "show_touches");
        }
        catch (Settings.SettingNotFoundException e) { }
        return (enabled == 1);
    }

    /**
     * Does nothing for an empty code, or when the current configuration's language already
     * matches, compared by language code only.
     */
    public static void setAppLanguage(Context context, String languageCode) {
        if (languageCode == null || languageCode.length() == 0) {
            return;
        }
        final Configuration config = context.getResources().getConfiguration();
        String currentLang = null;
        if (config.locale != null) {
            currentLang = config.locale.getLanguage();
        }
        if (currentLang != null && languageCode.equals(currentLang)) {
            return;
        }

        final Locale locale = new Locale(languageCode);

        // A fresh Configuration that sets only the locale is pushed through the deprecated
        // updateConfiguration with null display metrics.
        final Configuration config1 = new Configuration();
        config1.locale = locale;

        @SuppressWarnings("deprecation")
        final
        Resources res = context.getResources();
        res.updateConfiguration(config1, null);
    }

    /**
     * When the caller passes isAccessibilityEnabled=true, the global flag is not read again; when
     * false, the flag is read here and false is returned if accessibility is off.
     */
    public static final boolean isAccessibilityServiceEnabled(Context context, String name,
            boolean isAccessibilityEnabled) {
        if (!isAccessibilityEnabled && !isAccessibilityEnabled(context)) {
            return false;
        }
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of "package/class" entries.
        // Matching is on the prefix name + "/", so name must be the package part. For example
        // "com.b" matches "com.a/.S:com.b/.T".
        final TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        final String settingValue = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue == null) {
            return false;
        }
        mStringColonSplitter.setString(settingValue);
        while (mStringColonSplitter.hasNext()) {
            final String componentNameString = mStringColonSplitter.next();
            if (componentNameString.startsWith(name + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for a null context. Before Android M permissions are granted at install time, so the
     * result is then always true.
     */
    public static boolean hasStoragePermission(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int rc = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return (rc == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already held (or on pre-M devices).
     * Otherwise it starts an asynchronous request and returns false, and the outcome reaches the
     * activity's permission-result callback under requestCode.
     */
    public static boolean requestStoragePermission(final Activity activity,
            int permissionRationaleId, final int requestCode) {
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // A rationaleId of 0 turns off the explanation dialog. The dialog has only an OK
                // button, so the request is made only when the user taps OK.
                if (permissionRationaleId != 0 &&
                        activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    final AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(activity)
                            .setMessage(permissionRationaleId)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        activity.requestPermissions(
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
                                    }
                                }
                            });
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    // No explanation needed, we can request the permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                    }
                }

                // The permission is not yet granted on this path whichever branch ran, so the
                // caller must wait for the permission callback.
                return false;
            }
        }
        return true;
    }

    /**
     * Splits off the extension at the last dot, e.g. "shot.png" becomes "shot" and ".png". A dot
     * at index 0, as in ".nomedia", is not treated as an extension.
     */
    public static final File createUniqueFile(String dirPath, String baseFilename,
            int counterIndex) {
        // separate extension
        String filename = baseFilename;
        String ext = "";
        final int extIndex = baseFilename.lastIndexOf(".");
        if (extIndex > 0) {
            filename = baseFilename.substring(0, extIndex);
            ext = baseFilename.substring(extIndex);
        }

        return createUniqueFile(dirPath, filename, counterIndex, ext);
    }

    /**
     * Returns the first path that does not exist when checked, without creating the file. A
     * negative counterIndex tries the bare name first; after that the counter climbs, so -1 gives
     * "shot.png", then "shot0.png", "shot1.png" and so on.
     */
    public static final File createUniqueFile(String dirPath, String baseFilename,
            int counterIndex, String ext) {
        // Ensures a separator between the directory and the name, so "dir" and "dir/" build the
        // same path.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        File result;
        int index = counterIndex;
        // Each pass increments the index, so the loop ends at the first free name; a counter below
        // -1 retries the bare name until it reaches 0.
        do {
            if (index >= 0) {
                result = new File(dirPath + baseFilename + index + ext);
            } else {
                result = new File(dirPath + baseFilename + ext);
            }
            index++;
        } while (result.exists());

        return result;
    }

    public static final boolean copyFile(File src, File dst) throws IOException {
        return AndroidUtils.copyFile(src, dst, 0);
    }

    /**
     * Copies src from byte offset to its end into dst, truncating dst. Open or transfer failures
     * are caught and return false; for example an offset past the end makes the count negative,
     * which transferTo rejects. Only an IOException from closing a channel escapes.
     */
    public static final boolean copyFile(File src, File dst, long offset) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0 + offset, inChannel.size() - offset, outChannel);
            return true;
        } catch (final Exception e) {
        } finally {
            // Closing happens in finally so that an input channel that opened is released even
            // when opening dst fails.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
        return false;
    }

    /**
     * Deletes regular files directly inside dir, without recursing, whose name ends with suffix; a
     * null or empty suffix matches every file.
     */
    public static final boolean deleteFilesWithSuffix(File dir, final String suffix) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        final FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null || !pathname.isFile()) {
                    return false;
                }
                if (suffix == null || suffix.length() <= 0) {
                    return true;
                }
                return pathname.getName().endsWith(suffix);
            }
        };
        final File[] files = dir.listFiles(filter);
        if (files != null && files.length > 0) {
            for (final File f : files) {
                if (f == null) {
                    continue;
                }
                // A failed delete is ignored, so a true result only means the directory existed,
                // not that every file is gone.
                f.delete();
            }
        }
        return true;
    }

    /**
     * Keeps the newest matching files while their total size stays within desiredSizeInBytes and
     * deletes the rest. Selection is greedy, so an older small file can survive after a larger one
     * was deleted. Returns false only for a missing dir.
     */
    public static final boolean trimFilesToSize(File dir, final String suffix,
            long desiredSizeInBytes) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        final FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null || !pathname.isFile()) {
                    return false;
                }
                if (suffix == null || suffix.length() <= 0) {
                    return true;
                }
                return pathname.getName().endsWith(suffix);
            }
        };
        final File[] files = dir.listFiles(filter);
        if (files == null || files.length <= 0) {
            return true;
        }

        // collect and sort the files in order of last modification time,
        // newest first
        final ArrayList<File> fileList = new ArrayList<File>();
        fileList.addAll(Arrays.asList(files));
        @SuppressWarnings({ "rawtypes", "unchecked" })
        final Comparator<? super File> comparator = new Comparator() {
            public int compareByLastModified(File f1, File f2) {
                if (f1 == null || f2 == null) {
                    return 0;
                }
                final Long l1 = Long.valueOf(f2.lastModified());
                final Long l2 = Long.valueOf(f1.lastModified());
                return l1.compareTo(l2);
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByLastModified((File)lhs, (File)rhs);
            }
        };
        Collections.sort(fileList, comparator);
        long totalSize = 0;
        final int numFiles = fileList.size();
        for (int i = 0; i < numFiles; i++) {
            final File f = fileList.get(i);
            if (f == null) {
                continue;
            }
            // deleted files do not count towards the kept size
            final long newTotalSize = totalSize + f.length();
            // Example with limit 100 and newest-first sizes 60, 50, 30: keep 60 (total 60), delete
            // 50 (would be 110), keep 30 (total 90). A limit of 0 still keeps zero-length files.
            if (newTotalSize > desiredSizeInBytes) {
                f.delete();
            } else {
                totalSize = newTotalSize;
            }
        }
        return true;
    }

    /**
     * Reads an int stored as a string preference; a value that does not parse as an int yields
     * defaultValue. SharedPreferences.getString throws ClassCastException if the key holds a
     * non-string value.
     */
    public static final int getIntPref(SharedPreferences preferences, String key, int defaultValue) {
        final String prefString = preferences.getString(key, Integer.valueOf(defaultValue).toString());
        Integer prefInt = defaultValue;
        try {
            prefInt = Integer.valueOf(prefString);
        } catch (final NumberFormatException e) {
        }
        return prefInt;
    }

    /**
     * Same as getIntPref for long values stored as strings.
     */
    public static final long getLongPref(SharedPreferences preferences, String key, long defaultValue) {
        final String prefString = preferences.getString(key, Long.valueOf(defaultValue).toString());
        Long prefLong = defaultValue;
        try {
            prefLong = Long.valueOf(prefString);
        } catch (final NumberFormatException e) {
        }
        return prefLong;
    }

    /**
     * Returns a new bitmap rotated by the given degrees with filtering on; for 90 or 270 the width
     * and height come out swapped.
     */
    public static Bitmap rotateBitmap(Bitmap src, float rotation){
        final Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Returns null for a missing or unreadable file. Non-positive requested sizes decode at full
     * resolution; otherwise the image bounds are read first and a subsampling factor is picked.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        final String filename = file.getAbsolutePath();

        int inSampleSize = 1;

        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        // Decodes at full size because the division below would fail on a zero size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return BitmapFactory.decodeFile(filename, options);
        }

        // The first decode fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        int sampleSizeX = options.outWidth / reqWidth;
        if (options.outWidth % reqWidth > 0) {
            sampleSizeX++;
        }
        int sampleSizeY = options.outHeight / reqHeight;
        if (options.outHeight % reqHeight > 0) {
            sampleSizeY++;
        }

        // Each axis uses a ceiling division, and the larger factor wins. For 4000x3000 with a
        // 1080x1920 request, 4000/1080 rounds up to 4 and 3000/1920 rounds up to 2, so
        // inSampleSize is 4.
        if (sampleSizeX > sampleSizeY) {
            inSampleSize = sampleSizeX;
        } else {
            inSampleSize = sampleSizeY;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Reads only the image header of a file and returns the options holding outWidth, outHeight
     * and the MIME type; null for a missing or unreadable file.
     */
    public static BitmapFactory.Options readImageBounds(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        final String filename = file.getAbsolutePath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        return options;
    }
    /**
     * Same as readImageBounds for an in-memory encoded image; null for a null or empty array.
     */
    public static BitmapFactory.Options readImageBoundsFromBytes(final byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /**
     * Removes one element by shifting the later ones left and zeroing the last slot; the array
     * keeps its length, e.g. [1,2,3,4] at index 1 becomes [1,3,4,0]. Out-of-range indexes are
     * ignored.
     */
    public static final void removeAt(int[] array, int index) {
        if (array == null || index < 0 || index >= array.length) {
            return;
        }
        if (index < array.length - 1) {
            System.arraycopy(array, index + 1, array, index, array.length - index - 1);
        }
        array[array.length - 1] = 0;
    }

    /**
     * Writes the bitmap as PNG, where the quality argument has no effect, and returns false on any
     * exception.
     */
    public static boolean saveBitmapAsPng(Bitmap bitmap, String filename) {
        try {
            final FileOutputStream out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (final Exception e) {
            return false;
        }
    }
    /**
     * Writes an uncompressed 24-bit BMP: a 14-byte file header, a 40-byte info header and
     * bottom-up rows of blue, green and red bytes, with alpha dropped. The whole file is built in
     * one buffer of the exact file size before writing.
     */
    public static boolean saveBitmapAsBmp(Bitmap bitmap, String filename) {
        if (bitmap == null) {
            return false;
        }
        if (filename == null) {
            return false;
        }

        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();
        final int bytesPerRow = 3 * imageWidth;

        final byte[] padding;
        final boolean doPadding;
        // BMP rows must be a multiple of 4 bytes. A width of 5 gives 15 bytes, 15 % 4 = 3, so one
        // padding byte makes 16-byte rows.
        final int rowPadding = bytesPerRow % 4;
        if (rowPadding > 0) {
            doPadding = true;
            padding = new byte[4 - rowPadding];
            for (int i = 0; i < padding.length; i++) {
                padding[i] = (byte) 0xff;
            }
        } else {
            padding = null;
            doPadding = false;
        }

        final int numPixels = imageWidth * imageHeight;
        final int[] pixels = new int[numPixels];
        // The data size counts the padded rows, so the file size is 54 + paddedBytesPerRow *
        // height.
        final int paddedBytesPerRow = bytesPerRow + (doPadding ? padding.length : 0);
        final int fileHeaderSize = 14;
        final int bmpHeaderSize = 40;
        final int bitmapDataOffset = fileHeaderSize + bmpHeaderSize;
        final int bitmapDataSize = paddedBytesPerRow * imageHeight;
        final int bitmapFileSize = bitmapDataSize + bitmapDataOffset;
        bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        final ByteBuffer buffer = ByteBuffer.allocate(bitmapFileSize)
                .order(ByteOrder.LITTLE_ENDIAN);

        // The two-byte BMP file signature, then the file size, two zero reserved fields and the
        // data offset of 54.
        buffer.put((byte)0x42);
        buffer.put((byte)0x4d);
        buffer.putInt(bitmapFileSize);
        buffer.putShort((short)0);
        buffer.putShort((short)0);
        buffer.putInt(bitmapDataOffset);

        buffer.putInt(bmpHeaderSize); // BITMAPINFOHEADER structure
        // When three padding bytes are needed (width % 4 == 3), the declared width is one pixel
        // larger, so the three 0xff padding bytes in each row are read as an extra white column
        // and the row length still matches.
        buffer.putInt(imageWidth + ((doPadding && padding.length == 3) ? 1 : 0));
        buffer.putInt(imageHeight);
        buffer.putShort((short)1); // number of planes (1)
        buffer.putShort((short)24); // bpp
        buffer.putInt(0); // compression (none)
        buffer.putInt(bitmapDataSize);
        buffer.putInt(0); // X pixels per meter
        buffer.putInt(0); // Y pixels per meter
        buffer.putInt(0); // size of color table
        buffer.putInt(0); // important colors

        // write out the BMP data starting at the bottom row
        int bufferIndex = numPixels;
        // rowOffset and bufferIndex mark the start and exclusive end of the current source row,
        // starting with the last row because a positive height means bottom-up storage.
        int rowOffset = (imageHeight - 1) * imageWidth;
        int lineHeight = imageHeight;
        while (lineHeight > 0) {
            // Color.blue, green and red pull each 8-bit channel from the packed ARGB int, written
            // in BGR order.
            for (int i = rowOffset; i < bufferIndex; i++) {
                buffer.put((byte)(Color.blue(pixels[i])));
                buffer.put((byte)(Color.green(pixels[i])));
                buffer.put((byte)(Color.red(pixels[i])));
            }
            if (doPadding) {
                buffer.put(padding);
            }
            lineHeight--;
            bufferIndex -= imageWidth;
            rowOffset -= imageWidth;
        }

        // Only an IOException while writing gives false; otherwise the whole buffer is written in
        // one call.
        try {
            final FileOutputStream out = new FileOutputStream(filename);
            out.write(buffer.array());
            out.close();
        } catch (final IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Copies the raw pixel bytes of an ALPHA_8 bitmap; any other config, or a null bitmap, gives
     * null. The size counts row padding, and the buffer position is left at the end of the copied
     * data, so callers must rewind it before reading.
     */
    public static ByteBuffer bitmapToAlphaBuffer(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final Bitmap.Config bmpCfg = bitmap.getConfig();
        if (bmpCfg == null || bmpCfg != Bitmap.Config.ALPHA_8) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(
                bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer;
    }

    /**
     * Copies an ARGB_8888 bitmap into an array-backed IntBuffer of rowBytes/4 ints per row and
     * rewinds it to position 0; other configs return null.
     */
    public static IntBuffer bitmapToIntBuffer(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final Bitmap.Config bmpCfg = bitmap.getConfig();
        if (bmpCfg == null || bmpCfg != Bitmap.Config.ARGB_8888) {
            return null;
        }
        final IntBuffer buffer = IntBuffer.allocate(
                bitmap.getHeight() * bitmap.getRowBytes() / 4);
        bitmap.copyPixelsToBuffer(buffer);
        buffer.position(0);
        return buffer;
    }

    /**
     * Like bitmapToIntBuffer, and can also quantise every channel before the buffer is rewound.
     */
    public static IntBuffer bitmapToIntBuffer(Bitmap bitmap, boolean lowerChannelResolution) {
        if (bitmap == null) {
            return null;
        }
        final Bitmap.Config bmpCfg = bitmap.getConfig();
        if (bmpCfg == null || bmpCfg != Bitmap.Config.ARGB_8888) {
            return null;
        }
        final IntBuffer buffer = IntBuffer.allocate(
                bitmap.getHeight() * bitmap.getRowBytes() / 4);
        bitmap.copyPixelsToBuffer(buffer);
        if (lowerChannelResolution) {
            // clear the lowest 3 bits of every channel
            buffer.position(0);
            final int[] data = buffer.array();
            final int len = data.length;
            for (int i = 0; i < len; i++) {
                // The mask clears the lowest three bits of each of the four bytes, e.g. a channel
                // of 0x8F becomes 0x88, so values that differ only in those bits become equal.
                // array() works because IntBuffer.allocate creates an array-backed buffer.
                data[i] &= 0xf8f8f8f8;
            }
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Encodes the bitmap as PNG in memory; null for a null bitmap.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        byte[] pngBytes = null;
        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            pngBytes = stream.toByteArray();
            stream.close();
        } catch (final IOException e) {
        }
        return pngBytes;
    }

    /**
     * Returns the MD5 of the file's contents as 32 lowercase hex digits; bytes below 16 get a
     * leading zero, e.g. 0x0a becomes "0a".
     */
    public static String md5HexOfFile(File file) throws IOException, NoSuchAlgorithmException {
        final byte[] digest = md5DigestOfFile(file);
        String hex = "";
        for (int i = 0; i < digest.length; i++) {
            if ((digest[i] & 0xff) < 16) {
                hex = hex + "0";
            }
            hex = hex + Integer.toHexString(digest[i] & 0xff);
        }
        return hex;
    }

    /**
     * Same hex formatting as md5HexOfFile, applied to an in-memory byte array.
     */
    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);
        final byte[] digest = md.digest();
        String hex = "";
        for (int i = 0; i < digest.length; i++) {
            if ((digest[i] & 0xff) < 16) {
                hex = hex + "0";
            }
            hex = hex + Integer.toHexString(digest[i] & 0xff);
        }
        return hex;
    }

    /**
     * Feeds the file to the digest in 1024-byte chunks until read returns -1; a read of 0 bytes
     * adds nothing.
     */
    private static byte[] md5DigestOfFile(File file) throws IOException, NoSuchAlgorithmException {
        final InputStream in = new FileInputStream(file);
        final byte[] buf = new byte[1024];
        final MessageDigest md = MessageDigest.getInstance("MD5");
        int read;
        do {
            read = in.read(buf, 0, buf.length);
            if (read > 0) {
                md.update(buf, 0, read);
            }
        } while (read != -1);
        in.close();
        return md.digest();
    }

    /**
     * Returns null for a null base. From API N with a non-empty lang, it returns a configuration
     * context for that locale; otherwise base is returned unchanged.
     */
    public static Context withLocale(Context base, String lang) {
        if (base == null) {
            return null;
        }
        Context appCtx = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && lang != null && lang.length() > 0) {
            final Configuration configuration = base.getResources().getConfiguration();
            final Locale locale = new Locale(lang);
            configuration.setLocale(locale);
            final LocaleList localeList = new LocaleList(locale);
            // Also changes the process-wide default LocaleList, a side effect beyond the returned
            // context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            appCtx = base.createConfigurationContext(configuration);
        }
        return appCtx;
    }

    /**
     * Resolves the string resource to text and posts it through the CharSequence overload as a
     * short toast on the application context.
     */
    public static void showToast(Handler handler, Context context, int resId) {
        showToast(handler, context.getApplicationContext(),
                context.getResources().getText(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Ignores a null handler or a non-positive resId. The toast is built inside the posted
     * Runnable, so it runs on the handler's Looper thread and callers on other threads can use it.
     */
    public static void showToast(Handler handler, Context context, int resId, final int duration) {
        if (handler == null || resId <= 0) {
            return;
        }
        final Context appContext = context;
        final int messageResId = resId;
        final Handler h = handler;
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, messageResId, duration).show();
            }
        });
    }

    /**
     * Short-toast version using the application context; an empty or null text is ignored by the
     * overload it calls.
     */
    public static void showToast(Handler handler, Context context, CharSequence text) {
        showToast(handler, context.getApplicationContext(), text, Toast.LENGTH_SHORT);
    }

    /**
     * Ignores a null handler and null or empty text, then shows the toast on the handler's thread
     * using the given context as passed.
     */
    public static void showToast(Handler handler, Context context,
            CharSequence text, final int duration) {
        if (handler == null || text == null || text.length() <= 0) {
            return;
        }
        final Context appContext = context;
        final CharSequence fText = text;
        final Handler h = handler;
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, fText, duration).show();
            }
        });
    }

    /**
     * Converts a Surface.ROTATION_* constant to degrees; any other value gives 0.
     */
    public static float rotationToDegrees(int deviceRotation) {
        float degrees = 0;
        switch (deviceRotation) {
        case Surface.ROTATION_90:
            degrees = 90f;
            break;
        case Surface.ROTATION_180:
            degrees = 180f;
            break;
        case Surface.ROTATION_270:
            degrees = 270f;
            break;
        default:
            break;
        }
        return degrees;
    }

    /**
     * Reads the display size and swaps width and height when the rotation is 90 or 270; e.g.
     * 1920x1080 read at ROTATION_90 comes back as 1080x1920.
     */
    public static Point getScreenSize(Context context) {
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final Point size = new Point();
        if (display != null) {
            // read current screen size and orientation
            final int deviceRotation = display.getRotation();
            final Point screenSize = new Point();
            // From API 17 getRealSize is used; on API 13 to 16 the getRawWidth and getRawHeight
            // methods are looked up by reflection, and any failure there falls back to getWidth
            // and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
            } else {
                boolean gotRawSize = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    try {
                        final Method mGetRawW = Display.class.getMethod("getRawWidth");
                        final Method mGetRawH = Display.class.getMethod("getRawHeight");
                        screenSize.x = (Integer) mGetRawW.invoke(display);
                        screenSize.y = (Integer) mGetRawH.invoke(display);
                        gotRawSize = true;
                    }
                    catch (final Exception ignored) { //NOPMD
                    }
                }
                // fall back to the display size when the raw size is not available
                if (!gotRawSize) {
                    screenSize.x = display.getWidth();
                    screenSize.y = display.getHeight();
                }
            }
            if (deviceRotation == Surface.ROTATION_0
                    || deviceRotation == Surface.ROTATION_180) {
                size.x = screenSize.x;
                size.y = screenSize.y;
            } else {
                // rotated by 90 or 270 degrees: swap width and height
                size.x = screenSize.y;
                size.y = screenSize.x;
            }
        }
        else {
            // Without a display, the resource display metrics are used as they are, with no
            // rotation swap.
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }
        return size;
    }


}

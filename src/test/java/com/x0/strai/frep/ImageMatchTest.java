package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.nio.IntBuffer;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageMatchTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap noise(long seed) {
        Random r = new Random(seed);
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++)
                b.setPixel(x, y, 0xff000000 | r.nextInt(0x1000000));
        return b;
    }

    /** The region editor as the image step opens it (EditFuncUnitImgView.showSearchAreaDialog). */
    private EditImageView editor(Bitmap img, int mode, Rect r) {
        EditImageView v = (EditImageView) LayoutInflater.from(activity).inflate(R.layout.editimage, null);
        activity.setContentView(v);
        v.setMode(mode);
        v.setImage(new ScaledBitmap(img, 1), 0, 0L, "", 0);
        v.setSelectedRect(r);
        return v;
    }

    /** Waits for auto-frame's worker thread and what it posts. */
    private static void waitAutoFrame() throws InterruptedException {
        // the dialog's button click arrives through the main looper, which starts the worker
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("AutoRect".equals(t.getName())) t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toRotatedMode(EditImageView ev) {
        ev.findViewById(R.id.button_alpha).performClick();
        ev.findViewById(R.id.button_alpha).performClick();
    }

    /** J12: a template cut from a screen is found at its place by the step's search modes, and not on another screen. */
    @Test
    public void templateIsFoundAtItsPlace() {
        Bitmap screen = noise(1);
        Bitmap other = noise(2);
        // the step's image entry: a part of the screen, kept as PNG
        ImageStore.Entry entry = new ImageStore.Entry();
        entry.left = 30;
        entry.top = 20;
        entry.width = 40;
        entry.height = 30;
        entry.setBuffer(AndroidUtils.bitmapToPngBytes(Bitmap.createBitmap(screen, 30, 20, 40, 30)), 1);
        // decoded as EditFuncUnitImgView.decodeEntryBitmap does, with the default allbit_imagematch (true)
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap png = BitmapFactory.decodeByteArray(entry.buf, 0, entry.buf.length, o);
        Bitmap copy = Bitmap.createBitmap(png.getWidth(), png.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(png, 0, 0, null);
        ScaledBitmap tmpl = new ScaledBitmap(copy, entry.getScale());
        IntBuffer tmplBuf = AndroidUtils.bitmapToIntBuffer(tmpl.bitmap, false);
        ToastHelper sic = new ToastHelper(activity, new Handler(Looper.getMainLooper()));

        ControlDb.Control ctrl = new ControlDb.Control();
        ctrl.from = 90;
        for (int mode : new int[] {0x40, 0x60}) { // array_list_imagematch: search exact, search similar
            ctrl.flag = mode;
            assertEquals(new Point(30, 20), ImageSearch.searchMaskedBitmap(screen, 1, entry, ctrl, tmpl, tmplBuf, true, true, null, sic));
            assertNull(ImageSearch.searchMaskedBitmap(other, 1, entry, ctrl, tmpl, tmplBuf, true, true, null, sic));
        }
        // the search area bounds the search
        ctrl.flag = 0x40;
        assertEquals(new Point(30, 20), ImageSearch.searchMaskedBitmap(screen, 1, entry, ctrl, tmpl, tmplBuf, true, true, new Rect(25, 15, 75, 55), sic));
        assertNull(ImageSearch.searchMaskedBitmap(screen, 1, entry, ctrl, tmpl, tmplBuf, true, true, new Rect(35, 0, 120, 90), sic));
    }

    /** The search-area editor (mode 3) gives back on Apply the rect it was given. */
    @Test
    public void regionEditorGivesBackItsRect() {
        Rect r = new Rect(10, 15, 100, 80);
        final EditImageView ev = editor(noise(3), 3, r);
        final Rect[] applied = new Rect[1];
        ev.setOnClickPositive(new View.OnClickListener() {
            public void onClick(View v) { applied[0] = ev.getSelectedRect(); }
        });
        ev.findViewById(R.id.button_apply).performClick();
        assertEquals(r, applied[0]);
    }

    /** Auto-frame on a flat image has no edges to frame: it says so instead of crashing its thread. */
    @Test
    public void autoFrameOnFlatImage() throws InterruptedException {
        Bitmap flat = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        flat.eraseColor(0xff808080);
        EditImageView ev = editor(flat, 0, new Rect(30, 20, 90, 70));
        toRotatedMode(ev);
        ev.findViewById(R.id.button_autoframe).performClick();
        waitAutoFrame();
        assertEquals(activity.getString(R.string.toast_invalidsettings), ShadowToast.getTextOfLatestToast());
        assertEquals(new Rect(30, 20, 90, 70), ev.getSelectedRect());
    }

    /** "Fix top" in the auto-frame settings keeps the top edge (not the left one) and shows again on the Top toggle. */
    @Test
    public void autoFrameFixTopKeepsTheTop() throws InterruptedException {
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xffe0e0e0);
        for (int y = 30; y < 60; y++)
            for (int x = 40; x < 80; x++)
                b.setPixel(x, y, 0xff202020);
        EditImageView ev = editor(b, 0, new Rect(30, 20, 90, 70));
        toRotatedMode(ev);
        ev.findViewById(R.id.ib_settings).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.toggle_fixtop).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAutoFrame();
        assertEquals(new Rect(39, 20, 80, 60), ev.getSelectedRect());

        ev.findViewById(R.id.ib_settings).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((ToggleButton) d.findViewById(R.id.toggle_fixtop)).isChecked());
        assertFalse(((ToggleButton) d.findViewById(R.id.toggle_fixleft)).isChecked());
    }

    /** A colour the mask dialog cannot read is refused; it does not mask black. */
    @Test
    public void unreadableMaskColourIsRefused() {
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff000000);
        EditImageView ev = editor(b, 0, new Rect(30, 20, 90, 70));
        toRotatedMode(ev);
        ev.findViewById(R.id.fl_color).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_color)).setText("no colour");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.toast_invalidsettings), ShadowToast.getTextOfLatestToast());
    }
}

package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageMatchTest.PixelCanvas.class)
public class ImageMatchTest {
    /**
     * Robolectric's legacy canvas copies a bitmap's pixels only when drawn at a point; drawn from a
     * source rect into a rect (as the image editor cuts its image) it copies none. This one copies them.
     */
    @Implements(Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            Rect s = (src != null) ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int[] px = new int[s.width() * s.height()];
            bitmap.getPixels(px, 0, s.width(), s.left, s.top, s.width(), s.height());
            Bitmap part = Bitmap.createBitmap(px, s.width(), s.height(), Bitmap.Config.ARGB_8888);
            drawBitmap(Bitmap.createScaledBitmap(part, dst.width(), dst.height(), false), dst.left, dst.top, paint);
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap noise(long seed) {
        return noise(seed, 120, 90);
    }

    static Bitmap noise(long seed, int w, int h) {
        Random r = new Random(seed);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | r.nextInt(0x1000000);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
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

    /** A template cut from a screen is found at its place by the step's search modes, and not on another screen. */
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

    // ---- the image step in the sequence editor (EditFuncUnitImgView) ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file in the pictures folder the picture lists start in. */
    private static File picture(String name, Bitmap b) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(AndroidUtils.bitmapToPngBytes(b));
        out.close();
        return f;
    }

    /** Picks the file in the picture list in front. */
    private static void pick(File f) {
        idle();
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (f.equals(files.getAdapter().getItem(i)))
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
    }

    /**
     * An item with one image step, made as a user makes it: the add menu's image step, the screen
     * picked as a picture, the template cut from it at (30,20) 40x30 in the image editor, search mode
     * exact chosen in its panel, the item saved. The item is opened again and the step's row opens its panel.
     */
    private EditFuncUnitImgView openImageStep(Bitmap screen) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File shot = picture("screen.png", screen);
        FingerDatabase db = FingerDatabase.getInstance(app, FingerDatabase.resolveStoragePath(app, "$SDDEFAULT"));
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(0x100002, 1, 1, 1, 0, "find", "", "com.example", "", -1, 0, 0);
        db.clearBusy();

        Intent intent = new Intent(app, EditSequenceActivity.class).putExtra("editfinger", id);
        EditSequenceActivity editor = Robolectric.buildActivity(EditSequenceActivity.class, intent).setup().get();
        int entry = 0;
        while (BaseEditActivity.STEP_TYPES[entry] != 1)
            entry++;
        assertTrue(shadowOf(editor).clickMenuItem(0x100 + entry));
        pick(shot);
        EditImageView cut = (EditImageView) ShadowDialog.getLatestDialog().findViewById(R.id.irview_image).getParent();
        cut.setSelectedRect(new Rect(30, 20, 70, 50));
        cut.findViewById(R.id.button_apply).performClick();
        FunctionUnitView panel = EditSequenceTest.panel();
        ((Spinner) panel.findViewById(R.id.spinner)).setSelection(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(editor).clickMenuItem(1));
        editor.finish();

        editor = Robolectric.buildActivity(EditSequenceActivity.class, intent).setup().get();
        assertEquals("30 20 70 50", EditSequenceTest.steps(editor).get(0).getPrimaryAction().content);
        ListView list = (ListView) editor.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_fid).performClick();
        return (EditFuncUnitImgView) EditSequenceTest.panel();
    }

    /** Clicks the row of the test menu titled by titleRes. */
    private static void clickMenuRow(int titleRes) {
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) menu.findViewById(R.id.tv_title).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && menu.getContext().getString(titleRes).equals(title.getText().toString()))
                rows.getChildAt(i).performClick();
        }
    }

    /** Waits for the step's test worker and the result dialog it posts; returns the result line. */
    private static String testResult() throws InterruptedException {
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("TestImage".equals(t.getName())) t.join();
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    /** An image step made in the editor from a picture: its test on that picture finds the template at its place. */
    @Test
    public void imageStepTestFindsItsTemplate() throws Exception {
        EditFuncUnitImgView panel = openImageStep(noise(4));
        panel.findViewById(R.id.button_test).performClick();
        clickMenuRow(R.string.s_test_baseimage);
        assertEquals("[30,20]-[70,50]", testResult());
    }

    /** The step's test on a picture file without the template finds no match. */
    @Test
    public void imageStepTestOnAnotherImageHasNoMatch() throws Exception {
        EditFuncUnitImgView panel = openImageStep(noise(5));
        Point screen = ((BaseEditActivity) panel.getContext()).screenSize;
        File other = picture("other.png", noise(6, screen.x, screen.y));

        panel.findViewById(R.id.button_test).performClick();
        clickMenuRow(R.string.s_from_filepngbmp);
        pick(other);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_apply).performClick();
        assertEquals(activity.getString(R.string.s_dialog_nomatches), testResult());
    }

    /** A variables step's rect "from a screenshot step" opens the screen the image step was cut from, not its template. */
    @Test
    public void rectFromImageStepIsItsScreen() throws Exception {
        EditFuncUnitImgView panel = openImageStep(noise(8));
        BaseEditActivity editor = (BaseEditActivity) panel.getContext();
        ShadowDialog.getLatestDialog().cancel();
        editor.addStep(14);
        EditFuncUnitVariableView vars = (EditFuncUnitVariableView) EditSequenceTest.panel();
        vars.addNewVariable(null);
        vars.varContentView.onMenuItemSelected(vars.varContentView.findViewById(R.id.button_ref), 65537, null, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_fromexist).performClick();
        EditImageView rect = (EditImageView) ShadowDialog.getLatestDialog().findViewById(R.id.irview_image).getParent();
        assertEquals(120, rect.image.getWidth());
    }

    /** The search area chosen in the region editor on the step's screen is saved with the step. */
    @Test
    public void imageStepSavesItsSearchArea() throws Exception {
        EditFuncUnitImgView panel = openImageStep(noise(7));
        AlertDialog panelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.button_searcharea).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_fromexist).performClick();
        EditImageView region = (EditImageView) ShadowDialog.getLatestDialog().findViewById(R.id.irview_image).getParent();
        assertEquals(new Rect(30, 20, 70, 50), region.getSelectedRect());
        region.setSelectedRect(new Rect(10, 5, 100, 80));
        region.findViewById(R.id.button_apply).performClick();
        panelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new Rect(10, 5, 100, 80),
                RuleEngine.parseRectValue(panel.getFunctionUnit().getPrimaryAction().getImageRect(), null, null));
    }
}

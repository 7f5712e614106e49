package com.x0.strai.frep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StrSettingsTest {
    private static final String[][] SCREENS = {
            {"screen_panel", "toast_minms"}, {"screen_recplay", "interrupttype"},
            {"screen_screen", "fbscreenshot"}, {"screen_system", "path_database"}};

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
    }

    /** Clicks a sub-screen entry of the head list as the user does and returns the fragment it shows. */
    static PreferenceFragment open(StrSettings a, String key) {
        PreferenceFragment head = (PreferenceFragment) a.getFragmentManager().findFragmentByTag("head");
        Preference entry = head.findPreference(key);
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        a.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) a.getFragmentManager().findFragmentByTag(key);
    }

    /**
     * Opened from the launcher's settings entry, the first run writes the defaults; the head and each
     * of the four sub-screens open, stacked in one pane.
     */
    @Test
    public void eachScreenOpensInOnePane() throws InterruptedException {
        FingerActivity launcher = LauncherTest.launch();
        launcher.findViewById(R.id.button_option).performClick();
        StrSettings a = Robolectric.buildActivity(StrSettings.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals(String.valueOf(ToastHelper.getDefaultInterval()), prefs().getString("toast_minms", null));
        assertEquals("$SDDEFAULT", prefs().getString("path_database", null));
        assertNotNull(((PreferenceFragment) a.getFragmentManager().findFragmentByTag("head")).findPreference("language"));
        assertEquals(null, a.findViewById(R.id.container_right));
        for (String[] s : SCREENS) {
            PreferenceFragment f = open(a, s[0]);
            assertTrue(f.isAdded());
            assertEquals(R.id.container, ((View) f.getView().getParent()).getId());
            assertNotNull(f.findPreference(s[1]));
            a.onBackPressed();
            a.getFragmentManager().executePendingTransactions();
            assertEquals(a.getString(R.string.app_settings), a.getTitle().toString());
        }
    }

    /** In landscape the sub-screen goes to the right pane beside the head list, with its own title. */
    @Test
    @Config(qualifiers = "land")
    public void screensOpenInTheRightPane() {
        StrSettings a = Robolectric.buildActivity(StrSettings.class).setup().get();
        for (String[] s : SCREENS) {
            PreferenceFragment f = open(a, s[0]);
            assertEquals(R.id.container_right, ((View) f.getView().getParent()).getId());
            assertNotNull(f.findPreference(s[1]));
        }
        assertEquals(a.getString(R.string.pref_screen_system), a.getTitle().toString());
        assertTrue(a.getFragmentManager().findFragmentByTag("head").isAdded());
    }

    /** Edits made on the screens are stored in "frepsettings" and read back by the code that uses them. */
    @Test
    public void changedPreferencesAreSavedAndUsed() {
        StrSettings a = Robolectric.buildActivity(StrSettings.class).setup().get();
        PreferenceFragment screen = open(a, "screen_screen");
        Preference video = screen.findPreference("screenapivideo");
        assertFalse(video.isEnabled());
        ((EditTextPreference) screen.findPreference("fbscreenshot")).setText("132");
        assertEquals(132, AndroidUtils.getIntPref(prefs(), "fbscreenshot", 0));
        assertTrue(video.isEnabled());
        ((EditTextPreference) screen.findPreference("fbscreenshot")).setText("x4");
        assertFalse(video.isEnabled());
        a.onBackPressed();

        PreferenceFragment system = open(a, "screen_system");
        EditTextPreference key = (EditTextPreference) system.findPreference("inetkey");
        key.setText("k3y");
        assertArrayEquals(new byte[] {'k', '3', 'y'}, ServerUtil.getInetKey(prefs()));
        assertEquals("********", key.getSummary().toString());
        ((ListPreference) system.findPreference("applistmode")).setValue("4");
        assertEquals("4", prefs().getString("applistmode", null));

        ListPreference language = (ListPreference)
                ((PreferenceFragment) a.getFragmentManager().findFragmentByTag("head")).findPreference("language");
        language.setValue("en");
        assertEquals("English", language.getSummary().toString());
    }

    /** A "$SDCARD" database path without storage permission is refused when the screen is left. */
    @Test
    public void sdcardPathWithoutPermissionIsRefused() {
        ActivityController<StrSettings> c = Robolectric.buildActivity(StrSettings.class).setup();
        EditTextPreference path = (EditTextPreference) open(c.get(), "screen_system").findPreference("path_database");
        path.setText("$SDCARD/frep");
        assertEquals(c.get().getString(R.string.toast_require_storagepermission), ShadowToast.getTextOfLatestToast());
        c.pause();
        assertEquals("$SDDEFAULT", prefs().getString("path_database", null));
        assertTrue(prefs().getLong("settingupdate", 0) > 0);
        assertTrue(c.get().isFinishing());
    }

    /** The picker's triangles wrap round the seven themes, the preview takes each theme's attributes by
     *  index, the slider sets the hue; the choice as the theme dialog stores it is the theme settings opens with. */
    @Test
    public void themeAndHueAreChosenAndApplied() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectThemeView v = (SelectThemeView) host.getLayoutInflater().inflate(R.layout.theme_preview, null);
        v.setThemeAndHue(0, 0);
        TextView info = v.findViewById(R.id.textView_info);
        assertEquals(host.getString(R.string.s_dialog_selectbytaptriangle), info.getText().toString());
        v.findViewById(R.id.button_left).performClick();
        v.findViewById(R.id.button_left).performClick();
        assertEquals(5, v.getThemeNumber());
        assertEquals(R.style.ThemeKeytrigger, v.getThemeResourceId());
        assertEquals(host.getString(R.string.s_theme_keytrigger), ((TextView) v.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(R.drawable.sel_green_round, shadowOf(v.findViewById(R.id.ll_prevmain).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.sel_flatblack_round, shadowOf(v.findViewById(R.id.ll_prevskip).getBackground()).getCreatedFromResId());
        assertEquals(host.getString(R.string.s_dialog_restarttoapplytheme), info.getText().toString());
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress(14);
        assertEquals(30, v.getThemeColorHue());
        assertEquals(host.getString(R.string.s_dialog_colorhue, 30), ((TextView) v.findViewById(R.id.textView_color)).getText().toString());

        prefs().edit().putInt("themenum", v.getThemeNumber()).putInt("themecol", v.getThemeColorHue()).commit();
        StrSettings a = Robolectric.buildActivity(StrSettings.class).setup().get();
        TypedValue tv = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(R.attr.background_llmain, tv, true));
        assertEquals(R.drawable.sel_green_round, tv.resourceId);
    }
}

/*
 * Runs the app's settings screen, backed by the private preferences file "frepsettings", as a head
 * list plus four sub-screens, each a PreferenceFragment inflated from XML. Tapping a sub-screen
 * entry in the head list calls back into the activity, which shows the matching fragment in a
 * right-hand pane when the layout has one, or stacks it over the head list with a back-stack entry
 * when it does not. Static fields hold default values that are written into the file on first
 * launch, and later launches only add keys that are missing. While resumed, the activity listens
 * for preference changes and refreshes summaries across all cached fragments and the enabled state
 * of the screen API options. On pause it checks the database path, stamps the update time and
 * finishes, so every visit starts again from onCreate.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The activity is both the click listener for the head list's sub-screen entries and the change
 * listener for the preferences file, so the fragments depend on being hosted by this class.
 */
public class StrSettings extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener{
    public StrSettings() {
    }

    /**
     * Head list fragment; unlike the sub-screens, it keeps the default background and routes its
     * sub-screen clicks back to the host activity.
     */
    public static class HeadSettingsFragment extends PreferenceFragment {
        public HeadSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Mode and name are set before the XML is inflated so every preference reads and
            // writes the same "frepsettings" file the activity opens; the other fragments repeat
            // this for the same reason.
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("frepsettings");
            addPreferencesFromResource(R.xml.pref_first);
            // Summaries are filled once after inflation so each list and text entry shows its
            // stored value before any change event arrives.
            StrSettings.updateScreenSummaries(getPreferenceScreen());
            // Click listeners can only be attached after addPreferencesFromResource has created
            // the preferences they look up.
            refreshHostPreferences();
        }

        private void refreshHostPreferences() {
            // The fragment may be detached, or hosted by another activity, so the cast is made
            // only when the host really is this class.
            if (getActivity() == null || !(getActivity() instanceof StrSettings))
                return;
            ((StrSettings)getActivity()).bindClickListeners(getPreferenceManager());
        }
    }

    public static class PanelSettingsFragment extends PreferenceFragment {
        public PanelSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("frepsettings");
            addPreferencesFromResource(R.xml.pref_panel);
            StrSettings.updateScreenSummaries(getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            // Sub-screens get their own background; in the single-pane layout they are added on
            // top of the head list in the same container instead of replacing it.
            rootView.setBackgroundResource(R.drawable.background_holo_dark);
            return rootView;
        }
    }

    public static class RecPlaySettingsFragment extends PreferenceFragment {
        public RecPlaySettingsFragment() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("frepsettings");
            addPreferencesFromResource(R.xml.pref_recplay);
            StrSettings.updateScreenSummaries(getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            rootView.setBackgroundResource(R.drawable.background_holo_dark);
            return rootView;
        }
    }

    public static class ScreenSettingsFragment extends PreferenceFragment {
        public ScreenSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("frepsettings");
            addPreferencesFromResource(R.xml.pref_screen);
            StrSettings.updateScreenSummaries(getPreferenceScreen());
            // Besides summaries, this screen needs its screen API options enabled or disabled from
            // the stored fbscreenshot value as soon as it is built.
            StrSettings.updateScreenApiEnabled(this, getPreferenceManager().getSharedPreferences());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            rootView.setBackgroundResource(R.drawable.background_holo_dark);
            return rootView;
        }

    }

    public static class SystemSettingsFragment extends PreferenceFragment {
        public SystemSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            getPreferenceManager().setSharedPreferencesName("frepsettings");
            addPreferencesFromResource(R.xml.pref_system);
            StrSettings.updateScreenSummaries(getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            rootView.setBackgroundResource(R.drawable.background_holo_dark);
            return rootView;
        }
    }

    /**
     * Cached fragment instances; the head fragment is recreated by every refreshFragments call,
     * while the sub-screens are reused unless a rebuild is forced.
     */
    HeadSettingsFragment headFragment = null;
    PanelSettingsFragment panelFragment = null;
    RecPlaySettingsFragment recPlayFragment = null;
    ScreenSettingsFragment screenFragment = null;
    SystemSettingsFragment systemFragment = null;

    SharedPreferences prefs;

    /**
     * None of these statics is assigned from the preferences in this class; they serve only as the
     * defaults written by saveAllPreferences and fillMissingDefaults.
     */
    private static boolean adjustDuplicatedTid = true;

    private static boolean useEditPage = true;
    private static boolean showOshinagaki = true;

    private static boolean autoShowHide = true;
    private static int showRecordButton = 0;
    private static int showScreenshotButton = 0;
    private static int displayAfterShortcut = 0;

    private static int interruptType = 1;
    private static int uinputDevice = 0;
    private static int deviceCheck = 1;
    private static int calibratedDevice = 1;
    private static int storedOrder = 1;

    private static boolean lockSpecificApps = true;

    /**
     * Defaults to true only on API level 24 and below.
     */
    private static boolean labelSelAll = (Build.VERSION.SDK_INT <= 24);

    private static int traceEx = 1;

    private static String language = "";

    private static int toastCancelOn = 1;
    /**
     * Stored as a boolean, so this default of 31 is written as true because it is nonzero.
     */
    private static int checkToastProcess = 31;
    private static boolean checkToastRecord = true;

    private static int refreshScreenSize = 0;

    /**
     * Maps a screen key to its title string; null and unknown keys fall back to the general
     * settings title, the same one used for "head".
     */
    private int getTitleResId(String key){
        if(key != null){
            if(key.equals("head")){
                return R.string.app_settings;
            }else if(key.equals("screen_panel")){
                return R.string.pref_screen_panel;
            }else if(key.equals("screen_recplay")){
                return R.string.pref_screen_recplay;
            }else if(key.equals("screen_screen")){
                return R.string.pref_screen_screen;
            }else if(key.equals("screen_system")){
                return R.string.pref_screen_system;
            }
        }
        return R.string.app_settings;
    }

    /**
     * Returns null for "head" and for any key that is not a sub-screen, which callers use to skip
     * navigation; recreate forces a new instance instead of the cached one.
     */
    private PreferenceFragment getFragmentForKey(String key, boolean recreate){
        if(key == null)
            return null;
        if(key.equals("screen_panel")){
            return getPanelFragment(recreate);
        }else if(key.equals("screen_recplay")){
            return getRecPlayFragment(recreate);
        }else if(key.equals("screen_screen")){
            return getScreenFragment(recreate);
        }else if(key.equals("screen_system")){
            return getSystemFragment(recreate);
        }
        return null;
    }

    /**
     * Each getter follows the same rule: build a new fragment when renew is true or nothing is
     * cached yet, then cache and return it.
     */
    private PanelSettingsFragment getPanelFragment(boolean renew){
        if(renew || panelFragment == null){
            panelFragment = new PanelSettingsFragment();
        }
        return panelFragment;
    }

    private RecPlaySettingsFragment getRecPlayFragment(boolean renew){
        if(renew || recPlayFragment == null){
            recPlayFragment = new RecPlaySettingsFragment();
        }
        return recPlayFragment;
    }
    private ScreenSettingsFragment getScreenFragment(boolean renew){
        if(renew || screenFragment == null){
            screenFragment = new ScreenSettingsFragment();
        }
        return screenFragment;
    }
    private SystemSettingsFragment getSystemFragment(boolean renew){
        if(renew || systemFragment == null){
            systemFragment = new SystemSettingsFragment();
        }
        return systemFragment;
    }


    /**
     * Rebuilds the fragments after setContentView has produced a fresh view tree, then restores
     * whichever sub-screen currentKey names.
     */
    private void refreshFragments(){
        headFragment = new HeadSettingsFragment();
        // A null name with the inclusive flag pops every back-stack entry, so no stacked
        // sub-screen from the old layout survives the rebuild.
        getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(
                R.id.container, headFragment, "head").commit();

        final int resId;
        if(currentKey != null && !currentKey.equals("head")){
            // A fresh instance is forced because the cached one was attached to the previous view
            // tree; for example, currentKey "screen_system" goes to the right pane when
            // container_right exists, otherwise it is added over the head list with a back-stack
            // entry.
            PreferenceFragment fragment = getFragmentForKey(currentKey, true);
            if(fragment != null){
                if(findViewById(R.id.container_right) != null){
                    getFragmentManager().beginTransaction().replace(
                            R.id.container_right, fragment, currentKey)
                            .commit();
                }else{
                    getFragmentManager().beginTransaction().add(
                            R.id.container, fragment, currentKey)
                            .addToBackStack(null).commit();
                }
            }
            resId = getTitleResId(currentKey);
        }else{
            resId = R.string.app_settings;
        }
        setTitle(resId);
    }

    /**
     * Writes every default in one editor and commits synchronously; list and text values are
     * stored as strings, matching what ListPreference and EditTextPreference read, while
     * transparency, scale and textsp are stored as ints.
     */
    private void saveAllPreferences(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        // The toast defaults come from ToastHelper rather than from fields of this class, and
        // applistmode is always written as 0.
        editor.putString("language", language)
                .putString("flick_direction", String.valueOf(flickDirection))
                .putString("flick_sensitivity", String.valueOf(flickSensitivity))
                .putString("path_database", String.valueOf(defaultDatabasePath))
                .putString("notify_playicon", String.valueOf(notifyPlayIcon))
                .putString("notify_effect", String.valueOf(notifyEffect))
                .putString("toast_minms", String.valueOf(ToastHelper.getDefaultInterval()))
                .putString("toast_maxcontms", String.valueOf(ToastHelper.getDefaultDuration()))
                .putString("toast_gravity", String.valueOf(ToastHelper.getDefaultGravity()))
                .putString("toast_cancelon", String.valueOf(toastCancelOn))
                .putString("fbscreenshot", String.valueOf(fbScreenshot))
                .putString("screenshotplace", String.valueOf(screenshotPlace))
                .putString("interrupttype", String.valueOf(interruptType))
                .putString("uinputdevice", String.valueOf(uinputDevice))

                .putString("show_recordbutton", String.valueOf(showRecordButton))
                .putString("show_screenshotbutton", String.valueOf(showScreenshotButton))
                .putString("display_aftershortcut", String.valueOf(displayAfterShortcut))
                .putString("devicecheck", String.valueOf(deviceCheck))
                .putString("calibrateddevice", String.valueOf(calibratedDevice))
                .putString("storedorder", String.valueOf(storedOrder))
                .putString("supersucontext", String.valueOf(superSuContext))
                .putString("applistmode", String.valueOf(0))
                .putString("screenshotrot", String.valueOf(screenshotRot))

                .putString("absslot_resetmode", String.valueOf(absSlotResetMode))
                .putString("refresh_screensize", String.valueOf(refreshScreenSize))
                .putString("traceex", String.valueOf(traceEx))
                .putString("screenapivideo", String.valueOf(screenApiVideo))
                .putString("screenapifps", String.valueOf(screenApiFps))
                .putString("screenapirate", String.valueOf(screenApiRate))
                .putString("screenapiiframe", String.valueOf(screenApiIframe))
                .putString("screenapitouchms", String.valueOf(screenApiTouchMs))

                .putString("secure_keeponinvalid", String.valueOf(secureKeepOnInvalid))

                .putInt("transparency", transparency)
                .putInt("scale", scale)
                .putInt("textsp", textSp)

                .putBoolean("auto_showhide", autoShowHide)
                .putBoolean("keep_screenon", keepScreenOn)
                .putBoolean("edit_afterrec", editAfterRec)
                .putBoolean("arrange_image", arrangeImage)
                .putBoolean("check_toastprocess", checkToastProcess != 0)
                .putBoolean("check_toastrecord", checkToastRecord)
                .putBoolean("check_interrupt", checkInterrupt)
                .putBoolean("replay_clockbase", replayClockBase)
                .putBoolean("record_detectpush", recordDetectPush)
                .putBoolean("use_editpage", useEditPage)
                .putBoolean("show_oshinagaki", showOshinagaki)
                .putBoolean("screenshot", screenshotOn)
                .putBoolean("allbit_imagematch", allBitImageMatch)
                .putBoolean("standardserv", standardServ)
                .putBoolean("standardcontext", standardContext)
                .putBoolean("lock_specificapps", lockSpecificApps)
                .putBoolean("show_countdown", showCountdown)
                .putBoolean("log_onlyerror", logOnlyError)
                .putBoolean("log_lastmatched", logLastMatched)
                .putBoolean("wakeonbootup", wakeOnBootUp)
                .putBoolean("close_notification", closeNotification)
                .putBoolean("toast_unitable", ToastHelper.isDefaultEnabled())

                .putBoolean("labelselall", labelSelAll)
                .putBoolean("adjust_duplicatedtid", adjustDuplicatedTid)
                .putBoolean("screenapikeepcache", screenApiKeepCache)
                .putBoolean("screenapisyncframe", screenApiSyncFrame)
                .putBoolean("screenapibgra", screenApiBgra)
                .commit();
    }

    /**
     * Only a change to fbscreenshot affects which screen API options are enabled; any other key
     * returns before touching a fragment.
     */
    private void syncScreenApiPrefs(SharedPreferences prefs, String key){
        if(prefs == null || key == null || key.length() <= 0)
            return;
        if(!key.equals("fbscreenshot"))
            return;

        // Passing false reuses the cached screen fragment, creating one only if none exists yet.
        ScreenSettingsFragment screenFrag = getScreenFragment(false);
        updateScreenApiEnabled(screenFrag, prefs);
    }
    // variables in settings
    private static int flickDirection = 0;
    private static int flickSensitivity = 48;
    private static int transparency = 128;
    private static int notifyPlayIcon = 0;
    private static int notifyEffect = 0;

    private static int fbScreenshot = 0;
    private static int screenshotPlace = 0;
    private static boolean standardServ = true;
    private static boolean standardContext = true;
    private static int superSuContext = 0;
    private static int screenshotRot = 0;
    private static boolean screenshotOn = true;
    private static boolean allBitImageMatch = true;

    private static int scale = 10;
    private static int textSp = 14;

    private static boolean arrangeImage = true;
    private static boolean checkInterrupt = true;
    private static boolean replayClockBase = true;
    private static boolean recordDetectPush = true;
    private static boolean editAfterRec = true;
    private static boolean wakeOnBootUp = true;
    private static boolean showCountdown = true;
    private static boolean logOnlyError = true;
    private static boolean logLastMatched = false;
    /**
     * Public default for the database path; onPause also writes this same value back when an
     * external-storage path cannot be used.
     */
    public static String defaultDatabasePath = "$SDDEFAULT";
    private static boolean keepScreenOn = true;
    private static boolean closeNotification = true;
    private static int absSlotResetMode = 0;

    private static int screenApiVideo = 2;
    private static int screenApiFps = 4;
    private static int screenApiRate = 15;
    private static int screenApiIframe = 4;
    private static int screenApiTouchMs = 100;
    private static boolean screenApiKeepCache = false;
    private static boolean screenApiSyncFrame = false;
    private static boolean screenApiBgra = false;
    private static int secureKeepOnInvalid = 0;
    /**
     * This default is written only by fillMissingDefaults, not by saveAllPreferences, so it is
     * added on every launch until the key exists.
     */
    private static int largeScreenshot = 1;

    @Override
    public void onBackPressed() {
        // With two panes both lists stay visible, so currentKey is reset to "head" only in the
        // single-pane layout, where Back leaves the sub-screen.
        if(findViewById(R.id.container_right) == null){
            if(currentKey != null && !currentKey.equals("head")){
                currentKey = "head";
                setTitle(getTitleResId(currentKey));
            }
        }
        // The sub-screen's back-stack entry is popped here, so Back returns to the head list and
        // the removed sub-screen can be added again.
        if(!getFragmentManager().popBackStackImmediate())
            super.onBackPressed();
    }

    /**
     * The base context is wrapped with the saved language before any resources load; the
     * preferences file is opened directly because the prefs field is not yet set at this point.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AndroidUtils.withLocale(newBase,
                newBase.getSharedPreferences("frepsettings", Context.MODE_PRIVATE).getString("language", "")));
    }

    /**
     * Keys of the head-list entries that open a sub-screen; each must also be accepted by
     * getFragmentForKey and getTitleResId.
     */
    private static final String[] screenFragmentKeys = new String[]{
            "screen_panel", "screen_recplay", "screen_screen", "screen_system"
    };

    /**
     * Entries missing from the given screen are skipped, so a head XML without some of these keys
     * still works.
     */
    void bindClickListeners(PreferenceManager pm){
        if(pm == null)
            return;
        for(int i=0;i<screenFragmentKeys.length;i++){
            Preference pref = pm.findPreference(screenFragmentKeys[i]);
            if(pref != null)
                pref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Last orientation seen, so onConfigurationChanged can tell a rotation from other
     * configuration changes.
     */
    private int orientation = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a rotation rebuilds the layout, since the landscape and portrait layouts may differ
        // in whether container_right exists; the language is reapplied first because
        // setContentView inflates new views.
        if(newConfig.orientation != orientation){
            orientation = newConfig.orientation;
            AndroidUtils.setAppLanguage(getBaseContext(), prefs.getString("language", ""));
            setContentView(R.layout.settings);
            refreshFragments();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded at creation so the first configuration change is compared against the real
        // starting orientation.
        orientation = getResources().getConfiguration().orientation;

        prefs = getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
        // The theme is applied before setContentView, because views inflated earlier would not
        // pick it up.
        final int themeNum = prefs.getInt("themenum", 0);
        setTheme(SelectThemeView.resolveThemeResource(themeNum, R.style.BaseTheme));
        AndroidUtils.setAppLanguage(getBaseContext(), prefs.getString("language", ""));
        // Defaults are filled before the fragments inflate, so their first summaries show stored
        // values rather than empty ones.
        fillMissingDefaults(prefs);

        setContentView(R.layout.settings);
        refreshFragments();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(key == null)
            return;

        // Summaries are refreshed in every cached fragment, since the changed key can belong to
        // any sub-screen.
        notifyFragmentsKeyChanged(key);
        syncScreenApiPrefs(prefs, key);

        if(headFragment != null){
            final Preference preference = headFragment.findPreference(key);
            updateSummary(preference);
        }
        // A path starting with "$SDCARD" without storage permission only raises a warning here;
        // onPause is where it is replaced by the default.
        if(key.equals("path_database")){
            if(prefs.getString("path_database", "").startsWith("$SDCARD") &&
                    !AndroidUtils.hasStoragePermission(this)){
                Toast.makeText(this, R.string.toast_require_storagepermission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistered first so the writes below do not trigger onSharedPreferenceChanged while
        // the activity is leaving.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if(prefs.getString("path_database", "").startsWith("$SDCARD")){
            if(!AndroidUtils.hasStoragePermission(this)){
                Toast.makeText(this, R.string.toast_require_storagepermission, Toast.LENGTH_SHORT).show();
                // Falls back to "$SDDEFAULT" when an external-storage path was chosen but
                // permission is still missing.
                prefs.edit().putString("path_database", "$SDDEFAULT").commit();
            }
        }
        // The update time is stamped on every pause, whether or not anything changed.
        prefs.edit().putLong("settingupdate", System.currentTimeMillis()).commit();
        super.onPause();

        // The activity ends whenever it is paused, so returning to settings always goes through
        // onCreate and fillMissingDefaults again.
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cached sub-screen is reused, and currentKey and the title change only when the key
        // really maps to a fragment; head-list entries without a key are ignored.
        if(preference != null && preference.hasKey()){
            final String key = preference.getKey();
            PreferenceFragment fragment = null;
            if(key != null){
                fragment = getFragmentForKey(key, false);
            }
            if(fragment != null){
                currentKey = key;
                final int resId = getTitleResId(currentKey);
                if(findViewById(R.id.container_right) != null){
                    getFragmentManager().beginTransaction().replace(
                            R.id.container_right, fragment, currentKey)
                            .commit();
                }else{
                    // In the single-pane layout the sub-screen is added over the head list with a
                    // back-stack entry, so Back removes it and the head list shows again.
                    getFragmentManager().beginTransaction().add(
                            R.id.container, fragment, currentKey)
                            .addToBackStack(null).commit();
                }
                setTitle(resId);
            }
        }
        // Returning false leaves the preference's default click handling in place.
        return false;
    }

    @Override
    protected void onResume() {
        // Registration here pairs with the unregistration in onPause, so changes are only handled
        // while the screen is in the foreground.
        prefs.registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * Either "head" or one of screenFragmentKeys; refreshFragments uses it to restore the open
     * sub-screen after a rotation.
     */
    private String currentKey = "head";

    /**
     * Nested categories and screens are handled by updateSummary, which calls back into these two
     * loops, so the whole tree is covered.
     */
    protected static void updateCategorySummaries(PreferenceCategory category){
        final int nPref = category.getPreferenceCount();
        Preference preference;
        for(int i=0;i<nPref;i++){
            preference = category.getPreference(i);
            updateSummary(preference);
        }
    }

    protected static void updateScreenSummaries(PreferenceScreen screen){
        final int nPref = screen.getPreferenceCount();
        Preference preference;
        for(int i=0;i<nPref;i++){
            preference = screen.getPreference(i);
            updateSummary(preference);
        }
    }

    /**
     * A sub-screen not created yet, or a key not found in that fragment, is silently skipped.
     */
    private static void updatePreferenceSummary(PreferenceFragment fragment, String key){
        if(fragment == null || key == null || key.length() <= 0)
            return;
        Preference pref = fragment.findPreference(key);
        if(pref != null){
            updateSummary(pref);
        }
    }

    private static void setPreferenceEnabled(PreferenceFragment fragment, String key, boolean enabled){
        if(fragment == null || key == null)
            return;
        Preference pref = fragment.findPreference(key);
        if(pref != null)
            pref.setEnabled(enabled);
    }

    /**
     * A key normally exists in only one fragment, so the other four lookups find nothing and do
     * nothing.
     */
    private void notifyFragmentsKeyChanged(String key){
        if(key == null || key.length() <= 0)
            return;
        updatePreferenceSummary(headFragment, key);
        updatePreferenceSummary(panelFragment, key);
        updatePreferenceSummary(recPlayFragment, key);
        updatePreferenceSummary(screenFragment, key);
        updatePreferenceSummary(systemFragment, key);
    }

    // The screen API options are enabled only when the low 7 bits of fbscreenshot equal 4.
    private static void updateScreenApiEnabled(ScreenSettingsFragment fragment, SharedPreferences prefs){
        if(fragment == null || prefs == null)
            return;
        // For example, a stored value of 4 or 132 (128 + 4) masks to 4 and enables the options,
        // while 5 masks to 5 and disables them; the static fbScreenshot is passed as the fallback
        // value.
        int fbShotType = AndroidUtils.getIntPref(prefs, "fbscreenshot", fbScreenshot);
        boolean enabled = (fbShotType & 0x7f) == 4;
        // The category is toggled along with each of its entries, so the whole screen API group
        // greys out together.
        setPreferenceEnabled(fragment, "category_screenapi", enabled);
        setPreferenceEnabled(fragment, "screenapivideo", enabled);
        setPreferenceEnabled(fragment, "screenapifps", enabled);
        setPreferenceEnabled(fragment, "screenapirate", enabled);
        setPreferenceEnabled(fragment, "screenapiiframe", enabled);
        setPreferenceEnabled(fragment, "screenapitouchms", enabled);
        setPreferenceEnabled(fragment, "screenapikeepcache", enabled);
        setPreferenceEnabled(fragment, "screenapisyncframe", enabled);
        setPreferenceEnabled(fragment, "screenapibgra", enabled);
    }

    // Writes every default when screenshotrot is absent, then adds any keys still missing.
    private void fillMissingDefaults(SharedPreferences prefs){
        // A missing screenshotrot marks a first launch, which writes every default; the checks
        // below add keys one at a time so values a user has already set are kept.
        if(prefs.getString("screenshotrot", null) == null)
            saveAllPreferences(prefs);
        if(!prefs.contains("absslot_resetmode")){
            prefs.edit().putString("absslot_resetmode", String.valueOf(absSlotResetMode)).commit();
        }
        if(!prefs.contains("labelselall")){
            prefs.edit().putBoolean("labelselall", labelSelAll).commit();
        }
        if(!prefs.contains("adjust_duplicatedtid")){
            prefs.edit().putBoolean("adjust_duplicatedtid", adjustDuplicatedTid).commit();
        }
        if(!prefs.contains("flick_direction")){
            prefs.edit().putString("flick_direction", String.valueOf(flickDirection)).commit();
        }
        if(!prefs.contains("show_screenshotbutton")){
            prefs.edit().putString("show_screenshotbutton", String.valueOf(showScreenshotButton)).commit();
        }
        if(!prefs.contains("largescreenshot")){
            prefs.edit().putString("largescreenshot", String.valueOf(largeScreenshot)).commit();
        }
        // The screen API keys are handled as a group: if screenapivideo exists, the others are
        // assumed present and none of them is written.
        if(!prefs.contains("screenapivideo")){
            prefs.edit()
                    .putString("screenapivideo", String.valueOf(screenApiVideo))
                    .putString("screenapifps", String.valueOf(screenApiFps))
                    .putString("screenapirate", String.valueOf(screenApiRate))
                    .putString("screenapiiframe", String.valueOf(screenApiIframe))
                    .putString("screenapitouchms", String.valueOf(screenApiTouchMs))
                    .putBoolean("screenapikeepcache", screenApiKeepCache)
                    .putBoolean("screenapisyncframe", screenApiSyncFrame)
                    .putBoolean("screenapibgra", screenApiBgra)
                    .commit();
        }
        if(!prefs.contains("secure_keeponinvalid")){
            prefs.edit().putString("secure_keeponinvalid", String.valueOf(secureKeepOnInvalid)).commit();
        }
        if(!prefs.contains("refresh_screensize")){
            prefs.edit().putString("refresh_screensize", String.valueOf(refreshScreenSize)).commit();
        }
        if(!prefs.contains("traceex")){
            prefs.edit().putString("traceex", String.valueOf(traceEx)).commit();
        }
    }

    /**
     * Sets the summary from the preference's current value; types not handled below keep whatever
     * summary they already had.
     */
    protected static void updateSummary(Preference preference) {
        if(preference == null)
            return;
        String summary = null;

        if(preference instanceof ListPreference) {
            // A ListPreference shows the label of its selected entry, not the raw stored value.
            summary = (String) ((ListPreference)preference).getEntry();
        }else if(preference instanceof EditTextPreference) {
            EditTextPreference editPreference = (EditTextPreference)preference;
            int mask = editPreference.getEditText().getInputType();
            String value = editPreference.getText();
            // Masking happens only when the input type is exactly text plus password; any other
            // flag added to the mask makes the plain value show.
            if(mask == (InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD)){
                // With no stored password the summary is left unchanged rather than showing the
                // mask.
                if(value == null)
                    return;
                summary = "********";
            }else
                summary = value;
        }else if(preference instanceof MarqueePreference){
            MarqueePreference mqPref = (MarqueePreference)preference;
            summary = mqPref.getValue();
        }else if(preference instanceof PreferenceCategory){
            // Containers have no value of their own; their children are updated recursively
            // instead.
            updateCategorySummaries((PreferenceCategory)preference);
            return;
        }else if(preference instanceof PreferenceScreen){
            updateScreenSummaries((PreferenceScreen)preference);
            return;
        }else{
            return;
        }
        preference.setSummary(summary);
    }

}

/*
 * Picks one application package as the current target from accessibility window events and
 * broadcasts it when it changes. onServiceConnected stores this process id in the preferences and
 * reads the "active" switch, which applyServiceInfo turns into the event types to receive; with
 * the switch off, no event passes the mask. Each accepted event updates currentPackage, and
 * refreshTarget sends either a package forced through "tmppkg" or that current package.
 * lastPackage holds back repeats of the same name, and it is cleared whenever the switch is
 * reread, so the next broadcast always goes out.
 */
package com.x0.strai.frep;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * Tracks the foreground app and sends "com.x0.strai.frep.action.PKGCHANGED" through
 * LocalBroadcastManager. Its switches come from the "accserv" preferences.
 */
public class FingerAccService extends AccessibilityService implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    /**
     * Mirrors the "active" preference; while false, refreshTarget sends nothing.
     */
    private boolean active = false;
    /**
     * Package taken from the latest accepted event.
     */
    private String currentPackage = null;
    /**
     * Event types last requested in applyServiceInfo; events outside it are dropped.
     */
    private int eventMask = 0;
    /**
     * Package of the last broadcast, or null when none has been sent since the last reset.
     */
    private String lastPackage = null;
    /**
     * Non-empty "tmppkg" value; when set, it is sent in place of currentPackage.
     */
    private String tmpPackage = null;
    private String requestActivityName = null;

    /**
     * Matched exactly by isIgnoredPackage.
     */
    public static final String[] SYSTEM_UI_PACKAGES = new String[] {
            "com.android.systemui",
    };

    /**
     * Matched as prefixes, so any package name that starts with one of these is ignored.
     */
    public static final String[] INPUT_PACKAGE_PREFIXES = {
            "com.google.android.inputmethod.",
    };

    /**
     * Once the chosen window's package is one of these, the window scan stops.
     */
    private static final String[] STORE_PACKAGES = new String[] {
        "com.android.vending",
    };

    /**
     * The broadcast is skipped only when defaultApp is true and name equals the last one sent;
     * with defaultApp false it always goes out. A null name gives an intent without the "pkgname"
     * extra, and lastPackage is updated even if dispatch fails.
     */
    private void notifyPackageChanged(String name, boolean defaultApp) {
        if (lastPackage != null) {
            if (name != null && defaultApp && lastPackage.equals(name)) {
                return;
            }
        }
        
        Intent intent = new Intent("com.x0.strai.frep.action.PKGCHANGED");
        if (name != null) {
            intent.putExtra("pkgname", name);
        }
        dispatchIntent(intent);

        lastPackage = name;
    }

    /**
     * VERSION_CODES.P is API level 28.
     */
    private static boolean isApi28OrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        }
        return false;
    }

    private boolean dispatchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        LocalBroadcastManager client = LocalBroadcastManager.getInstance(this);
        if (client == null) {
            return false;
        }
        client.sendBroadcast(intent);
        return true;
    }

    /**
     * A null package counts as ignored, so callers skip missing names too.
     */
    private boolean isIgnoredPackage(CharSequence pkg) {
        if (pkg == null) {
            return true;
        }
        String targetName = pkg.toString();

        for (int i = 0; i < SYSTEM_UI_PACKAGES.length; ++i) {
            if (targetName.equals(SYSTEM_UI_PACKAGES[i])) {
                return true;
            }
        }

        for (int i = 0; i < INPUT_PACKAGE_PREFIXES.length; ++i) {
            if (targetName.startsWith(INPUT_PACKAGE_PREFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built once as the app's own package name plus ".RequestActivity", then cached.
     */
    private String getRequestActivity() {
        if (requestActivityName == null) {
            requestActivityName = getPackageName() + ".RequestActivity";
        }
        return requestActivityName;
    }

    private boolean isRequestActivity(CharSequence name) {
        if (name == null) {
            return false;
        }
        String targetName = name.toString();
        String tapName = getRequestActivity();
        if (targetName.equals(tapName)) {
            return true;
        }
        return false;
    }

    /**
     * True only on API 28 or newer when the argument is true; the window scan passes each window's
     * focus flag.
     */
    private static boolean shouldNotify(boolean defaultApp) {
        if (isApi28OrNewer() && defaultApp) {
            return true;
        }
        return false;
    }

    /**
     * tmpPackage, when set, wins over currentPackage; an ignored or null target sends nothing and
     * the last broadcast stands.
     */
    private void refreshTarget(boolean defaultApp) {
        if (active == false) {
            return;
        }
        String targetPkg = null;
        if (tmpPackage == null) {
            if (isIgnoredPackage(currentPackage)) {
                return;
            }
            targetPkg = currentPackage;
        } else {
            if (isIgnoredPackage(tmpPackage)) {
                return;
            }
            targetPkg = tmpPackage;
        }
        notifyPackageChanged(targetPkg, defaultApp);
    }

    /**
     * On API 24 and newer it asks for window-list changes plus the flag that lets getWindows
     * return interactive windows; older versions get window-state changes. Disabled means no event
     * types, and eventMask follows, so onAccessibilityEvent then drops everything. Null
     * packageNames means events from all packages.
     */
    public void applyServiceInfo(boolean enabled) {

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            }
        } else {
            info.eventTypes = 0;
        }
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.packageNames = null;

        eventMask = info.eventTypes;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        int type = event.getEventType();

        if ((eventMask & type) == 0) {
            return;
        }

        CharSequence name = null;

        switch (type) {
        // Pre-API-24 path: the event's own package is taken, unless it is ignored or the class is
        // this app's RequestActivity.
        case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return;
            }

            name = event.getPackageName();
            if (isIgnoredPackage(name)) {
                return;
            }
            if (isRequestActivity(event.getClassName())) {
                return;
            }
            if (name != null) {
                currentPackage = name.toString();
            }
            break;
        // API 24+ path: the target comes from scanning the window list rather than from the event.
        case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return;
            }

            // whether the chosen window was the focused one
            boolean chosenFocused = false;
            List<AccessibilityWindowInfo> wList = getWindows();
            if (wList != null) {
                int wsize = wList.size();
                for (int i = 0; i < wsize; ++i) {
                    AccessibilityWindowInfo info = wList.get(i);
                    
                    AccessibilityNodeInfo root = null;
                    boolean isFocused = false;
                    if (info != null) {
                        int window_type = info.getType();
                        // Only application windows can supply the target.
                        if (window_type != AccessibilityWindowInfo.TYPE_APPLICATION) {
                            continue;
                        }
                        try {
                            root = info.getRoot();
                            isFocused = info.isFocused();
                        } catch (NullPointerException e) {
                            root = null;
                            isFocused = false;
                        }
                    }

                    CharSequence pkgName = null;
                    CharSequence desc = null;
                    if (root != null) {
                        pkgName = root.getPackageName();
                        desc = root.getContentDescription();
                    } else if (((i == (wsize - 1)) || shouldNotify(isFocused))
                            && (info != null) && (info.getTitle() != null)) {
                        pkgName = AppInfoCache.toKey(info.getTitle());
                    }
                    if (pkgName == null) {
                        continue;
                    }
                    // this app's own overlay windows are skipped
                    if (pkgName.equals(getPackageName()) && (desc != null) && (desc.equals("keepview")
                            || desc.equals("Console") || desc.equals("ConsoleList"))) {
                        continue;
                    }

                    // Before API 28 each accepted window replaces the choice, so the last one
                    // wins; on API 28+ the same holds until a focused window is chosen, which then
                    // stays.
                    if (!isApi28OrNewer() || !chosenFocused) {
                        name = pkgName;
                        chosenFocused = isFocused;
                    }

                    // Tests the chosen name, not this window's, and stops the scan once it is a
                    // store package, so no later window can replace it.
                    boolean isStore = false;
                    for (int pos = 0; pos < STORE_PACKAGES.length; ++pos) {
                        if (name.equals(STORE_PACKAGES[pos])) {
                            isStore = true;
                            break;
                        }
                    }
                    if (isStore) {
                        break;
                    }
                }
            }
            
            // When no window qualified, name is still null and is ignored here, so currentPackage
            // keeps its old value.
            if (isIgnoredPackage(name)) {
                return;
            }
            if (name != null) {
                currentPackage = name.toString();
            }
            break;
        default:
            return;
        }
        // Passing true lets notifyPackageChanged drop a repeat of the last package.
        refreshTarget(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops listening only if onServiceConnected has set prefs.
     */
    @Override
    public void onDestroy() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Clears the tracked packages, stores this process id under "pid", then applies the current
     * preferences with a null key before listening for further changes.
     */
    @Override
    public void onServiceConnected() {
        prefs = getSharedPreferences("accserv", MODE_PRIVATE);
        currentPackage = null;
        lastPackage = null;
        tmpPackage = null;
        prefs.edit()
                .putInt("pid", android.os.Process.myPid())
                .commit();
        
        onSharedPreferenceChanged(prefs, null);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * A null key, "active" or "request" rereads the switch, reapplies the event types and forces a
     * broadcast by clearing lastPackage and passing false. On API 24+ a "tmppkg" change sets the
     * override or, when empty, clears it, then calls refreshTarget, which holds back a repeat of
     * the last package.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String keyName) {
        if (prefs == null) {
            return;
        }

        if ((keyName == null) ||
            (keyName.equals("active")) ||
            (keyName.equals("request"))
        ) {
            lastPackage = null;
            active = prefs.getBoolean("active", false);
            applyServiceInfo(active);
            refreshTarget(false);
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                (keyName != null) && keyName.equals("tmppkg")) {
            String pkg = prefs.getString("tmppkg", "");
            if ((pkg != null) && (pkg.length() > 0)) {
                tmpPackage = pkg;
            } else {
                tmpPackage = null;
            }
            refreshTarget(true);
        }
    }
}

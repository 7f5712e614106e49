/*
 * Drives the main screen that installs, starts, stops and reports on the strserv binary and the
 * FingerService; subclasses supply the binary payloads, root switches and other screens through
 * the abstract methods. onCreate restores state from the frepsettings preferences and calls
 * bootService. Its initRunnable probes root, checks or reinstalls the binary on a worker thread
 * and hands off to startService2 and startRunnable, which launch strserv through su when rooted
 * and wait for it. serviceState, rootState and rootMode are shared by these runnables and the UI,
 * and updateUi rebuilds every view from them. Worker threads reach the views only by posting
 * refreshRunnable to handler.
 */
package com.x0.strai.frep;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own frepsettings preferences, to clicks and to the seek bar. The preference
 * listener is dropped in onPause and registered again in onResume only once startup has finished,
 * so preference changes made while paused are not seen.
 */
public abstract class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
    View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set to this in onCreate; getServerConnection falls back to this if it is still null.
     */
    private Context appContext;
    /**
     * The frepsettings preference file, opened in onCreate before anything else reads it.
     */
    SharedPreferences prefs;

    // View
    private LinearLayout quickLayout;
    private TableRow mainRow;
    private TextView serviceButton, manageButton;
    private Button appFilterButton, optionButton, unlockButton, deviceButton;
    private ToggleButton simpleToggle, singleToggle, progressToggle;
    private SeekBar recPeriodSeekBar;
    private TextView statusText, statementText, recRangeText, recRangeOptText,
        recPeriodText, restStepText, infoText;
    /**
     * Parallel arrays from resources: the seek bar progress indexes both, labels for display and
     * values for the list_recperiod preference.
     */
    private String[] recPeriodLabels, recPeriodValues;
    private int serviceState = -1; //-1:Initializing 0:Not Installed 32:Updated 64:Need Setup 128:Ready
    /**
     * Rebuilt by buildSetupMessage and cleared at the start of every initRunnable pass; when no
     * branch of buildSetupMessage applies it keeps its last text.
     */
    private String setupMessage = "";
    private String tipText = "";
    /**
     * -1 means no tip has been shown yet, so pickTip starts at a random index; after that it steps
     * through the tips one by one.
     */
    private int tipIndex = -1;
    /**
     * Built lazily by getIconDrawable and reused for every title update that asks for the grey
     * icon.
     */
    Drawable iconDrawable = null;
    /**
     * Last seen configuration orientation; onConfigurationChanged rebuilds the layout only when
     * this changes.
     */
    private int orientation = 0;
    /**
     * True while no launch intent is waiting. onCreate and onNewIntent clear it when they get an
     * intent, and onResume sets it again before handing launchIntent to handleIntent, so each
     * intent is handled once.
     */
    private boolean intentHandled = true;
    private Intent launchIntent = null;

    private int rootState = -1, rootMode = 0; //-1:Unknown 0:Unrooted 1:Rooted; 0:Default 1:Legacy 2:/data/local/tmp
    /**
     * suCommand is the shell used for every rooted command. shellSuffix sends the started server
     * to the background; from SDK 29 initRunnable also makes it drop stderr.
     */
    private String suCommand = "su", shellSuffix = " &";
    /**
     * Replaced in onCreate by the saved strservcpu value, or by a picked ABI when none is saved;
     * the ABI submenu can switch it later.
     */
    private String cpuAbi = Build.CPU_ABI;
    /**
     * setupVersion stays -1 until isSetupRequired records 0 in setupver; after that
     * isSetupRequired returns false at once.
     */
    private int sdkInt = Build.VERSION.SDK_INT, setupVersion = -1;
    /**
     * enforcing is read again in onCreate and buildDeviceInfo and is passed to
     * ServerUtil.isConnectionEnabled together with sdkBelow24.
     */
    private boolean enforcing = false, sdkBelow24 = Build.VERSION.SDK_INT < 24;
    /**
     * Set to true by setUnlocked in onCreate and onResume; updateUi passes it to setRootEnabled
     * and setServerEnabled.
     */
    private boolean unlocked = false;
    /**
     * Time of the last click of any view; onClick uses it to ignore button clicks within 500 ms of
     * the previous click.
     */
    private long lastClickTime = 0;

    /**
     * Set by startRunnable before launching a rooted server and cleared when the inetkey
     * preference changes; waitForServiceStart polls it from the worker thread, hence volatile.
     */
    volatile boolean startupInProgress = false;
    /**
     * Set by onCreate and bootService and cleared at the end of initRunnable; while set, onResume
     * neither refreshes the UI nor starts the service.
     */
    volatile boolean starting; //binary initialization running
    /**
     * Set by startService2 before it runs startRunnable and cleared when startRunnable ends; the
     * inetkey listener skips a second start while it is set.
     */
    volatile boolean startRequested;

    // Abstract Methods
    protected abstract void initViews();
    protected abstract void initService(Context context);
    protected abstract void openManager(Bundle extras);

    /**
     * The return values decide the unlock button's label and colour and whether the quick settings
     * layout is shown in updateUi.
     */
    protected abstract boolean setRootEnabled(boolean enable);
    protected abstract boolean setServerEnabled(boolean enable);
    protected abstract boolean isRootAvailable();
    protected abstract boolean isStartupPending();
    protected abstract boolean canCalibrate();
    protected abstract void cleanupServer(Context context);
    /**
     * installBinary, getBinarySize and getBinaryMd5 are keyed by ABI and SDK level;
     * isBinaryInstalled compares the file on disk against the size and MD5 reported for the
     * current cpuAbi.
     */
    public abstract boolean installBinary(File file, String abi, int sdkInt);
    public abstract long getBinarySize(String cpuAbi, int sdkInt);
    public abstract String getBinaryMd5(String cpuAbi, int sdkInt);
    protected abstract boolean copyFile(String src, String dst);

    /**
     * pickCpuAbi chooses the default ABI in onCreate; collectAbis fills the list behind the ABI
     * submenu and returns how many ABIs it holds, and only a count above one shows the submenu.
     */
    public abstract String pickCpuAbi(String[] supportedAbis, int sdkInt);
    public abstract int collectAbis(ArrayList<String> abis, String[] supportedAbis, int sdkInt);


    /**
     * Looks up the running strserv process under getBinDir; callers treat a result of zero or less
     * as not running.
     */
    private int getServicePid() {
        return ServerUtil.findRunningPid(appContext, getBinDir(), "strserv", false);
    }

    private void setUnlocked() {
        unlocked = true;
    }

    /**
     * Called from onCreate and from onConfigurationChanged after setContentView, since each new
     * layout has fresh views. updateUi runs before the listeners are attached, so restoring the
     * saved period into the seek bar doesn't fire onProgressChanged and write it back.
     */
    private void bindViews() {
        quickLayout = (LinearLayout)findViewById(R.id.layout_quick);
        mainRow = (TableRow)findViewById(R.id.tr_mainrow);
        serviceButton = (TextView)findViewById(R.id.button_serv);
        appFilterButton = (Button)findViewById(R.id.button_appfilter);
        manageButton = (TextView)findViewById(R.id.button_manage);
        simpleToggle = (ToggleButton)findViewById(R.id.toggle_simple);
        singleToggle = (ToggleButton)findViewById(R.id.toggle_single);
        progressToggle = (ToggleButton)findViewById(R.id.toggle_progress);
        recPeriodSeekBar = (SeekBar)findViewById(R.id.seekbar_recperiod);
        optionButton = (Button)findViewById(R.id.button_option);
        unlockButton = (Button)findViewById(R.id.button_unlock);
        deviceButton = (Button)findViewById(R.id.button_device);

        statusText = (TextView)findViewById(R.id.text_status);
        statementText = (TextView)findViewById(R.id.text_statement);
        recRangeText = (TextView)findViewById(R.id.text_recrange);
        recRangeOptText = (TextView)findViewById(R.id.text_recrangeopt);
        recPeriodText = (TextView)findViewById(R.id.text_recperiod);
        restStepText = (TextView)findViewById(R.id.text_reststep);
        infoText = (TextView)findViewById(R.id.text_info);

        recPeriodLabels = getResources().getStringArray(R.array.array_list_recperiod);
        recPeriodValues = getResources().getStringArray(R.array.array_list_recperiod_value);

        updateUi();

        serviceButton.setOnClickListener(this);
        appFilterButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        deviceButton.setOnClickListener(this);
        simpleToggle.setOnClickListener(this);
        singleToggle.setOnClickListener(this);
        progressToggle.setOnClickListener(this);
        statementText.setOnClickListener(this);
        restStepText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        recPeriodSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Fills tipText with one tip from the common list followed by the lite or full list. Example
     * with 3 common and 5 other tips: the first call picks a random index from 0 to 7; later calls
     * step forward, so index 7 becomes 8, which is out of range, and wraps to 0, the first common
     * tip.
     */
    private void pickTip() {
        tipText = "";
        String[] tips_common = getResources().getStringArray(R.array.array_tips_common);
        String[] tips = (!unlocked)?
            (getResources().getStringArray(R.array.array_tips_lite)) : (getResources().getStringArray(R.array.array_tips));

        int sz1 = 0, sz2 = 0;
        if (tips_common != null) sz1 += tips_common.length;
        if (tips != null) sz2 += tips.length;

        int idx = 0;
        if (tipIndex < 0) {
            SecureRandom r = new SecureRandom();
            idx = r.nextInt(sz1 + sz2);
            tipIndex = idx;
        } else {
            tipIndex++;
            if (tipIndex < (sz1 + sz2))
                idx = tipIndex;
            else
                tipIndex = idx;
        }

        if (idx < sz1)
            tipText = tips_common[idx];
        else if (idx < (sz1 + sz2))
            tipText = tips[idx - sz1];
    }

    /**
     * mutate gives this drawable its own state, so the grey multiply filter doesn't tint other
     * uses of the launcher icon that share the resource.
     */
    private Drawable getIconDrawable() {
        if (iconDrawable == null) {
            iconDrawable = getResources().getDrawable(R.drawable.ic_launcher);
            iconDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
        return iconDrawable;
    }

    /**
     * Rebuilds every view from unlocked, serviceState, rootState and the preferences.
     * refreshServiceState runs first, so a server that started or died since the last pass is
     * reflected here. Must run on the main thread; worker threads post refreshRunnable instead.
     */
    private void updateUi() {
        if (setRootEnabled(unlocked)) {
            unlockButton.setText(R.string.sbutton_unlock);
            unlockButton.setBackgroundResource(resolveThemeAttr(R.attr.background_widget2, R.drawable.sel_green_round));
        } else {
            unlockButton.setText(R.string.sbutton_skin);
            unlockButton.setBackgroundResource(resolveThemeAttr(R.attr.background_widget1, R.drawable.sel_grey_round));
        }

        refreshServiceState();

        String message = buildSetupMessage();
        boolean setupRequired = isSetupRequired();

        // The main controls show when the server is ready, or when root is not known to be absent
        // and the binary is installed or updated, because a rooted or still-unknown device can
        // start it from here.
        if (serviceState == 128 || (rootState != 0 && (serviceState == 64 || serviceState == 32))) {
            if (setServerEnabled(unlocked))
                quickLayout.setVisibility(View.VISIBLE);
            else
                quickLayout.setVisibility(View.GONE);

            mainRow.setVisibility(View.VISIBLE);
            statusText.setText(R.string.s_tips);
            statementText.setClickable(true);
            infoText.setVisibility(View.GONE);

            boolean showRestStep = false;
            int appListMode = getAppListMode();

            // Overlay permission is reported first. When the app-list mode also needs the
            // accessibility service or usage access, SDK 26 and later get a combined message,
            // while older SDKs get a two-step prefix on the overlay text.
            if (needsOverlayPermission()) {
                String text = getText(R.string.reststep_require_overlay) + getString(R.string.s_taptoopen);
                if (appListMode == 1 || appListMode == 3) {
                    if (Build.VERSION.SDK_INT >= 26)
                        text = getText(R.string.reststep_require_overlayandaccservice8).toString();
                    else
                        text = getString(R.string.reststep_prefix_multisteps, 2) + " " + text;
                } else if (appListMode == 2) {
                    if (Build.VERSION.SDK_INT >= 26)
                        text = getText(R.string.reststep_require_overlayandusagestats8).toString();
                    else
                        text = getString(R.string.reststep_prefix_multisteps, 2) + " " + text;
                }
                restStepText.setText(text);
                showRestStep = true;
            } else if (appListMode != 0) {
                String text = getString(R.string.s_taptoopen);
                if (appListMode == 1) {
                    text = (getText(R.string.reststep_require_accservice)).toString() + text;
                } else if (appListMode == 2) {
                    text = (getText(R.string.reststep_require_usagestats)).toString() + text;
                } else if (appListMode == 3) {
                    text = (getText(R.string.reststep_require_accservicerestart)).toString() + text;
                }
                restStepText.setText(text);
                showRestStep = true;
            }

            if (showRestStep)
                restStepText.setVisibility(View.VISIBLE);
            else
                restStepText.setVisibility(View.GONE);

            // The statement area has three states: a calibration suggestion when calibration is
            // possible but missing, a recording notice when fbscreenshot masked with 0x7f is 4 and
            // screenapivideo is non-zero, and otherwise a tip. Clearing message marks that a
            // notice was already set.
            if (!canCalibrate() || loadCalibration(null)) {
                if (prefs != null) {
                    int fbListMode = AndroidUtils.getIntPref(prefs, "fbscreenshot", 0) & 0x7f;
                    if (fbListMode == 4
                        && AndroidUtils.getIntPref(prefs, "screenapivideo", 0) != 0)
                    {
                        statementText.setText(R.string.s_msg_screenapirecording);
                        message = null;
                    }
                }
            } else {
                statementText.setText(R.string.s_msg_recommendcalibration);
                message = null;
            }
            if (message != null)
                statementText.setText(tipText);

        } else {
            // Not ready: the setup guide from buildSetupMessage replaces the controls, and
            // infoText shows only when isSetupRequired reports an unfinished setup.
            if (setupRequired) {
                infoText.setText(R.string.s_info_requirelatestsetup);
                infoText.setVisibility(View.VISIBLE);
            } else {
                infoText.setVisibility(View.GONE);
            }

            restStepText.setVisibility(View.GONE);
            quickLayout.setVisibility(View.GONE);
            mainRow.setVisibility(View.GONE);
            statusText.setText(R.string.s_status);
            statementText.setClickable(false);
            statementText.setText(message);
        }

        if (isServiceRunning()) {
            updateTitle(R.string.s_servicerunning, false);
        } else {
            updateTitle(R.string.s_servicenotrunning, true);
        }

        // Modes above 2 are treated as 2. selectQuickMode also saves the mode back through
        // selectQuickToggle.
        int quickMode = AndroidUtils.getIntPref(prefs, "continuerec", 0);
        if (quickMode > 2) quickMode = 2;
        selectQuickMode(quickMode);
        updateQuickSettings(quickMode);

        // An index that can't be found falls back through indexOfRecPeriod's clamping.
        int period_i = indexOfRecPeriod(prefs.getString("list_recperiod", "4"));
        setRecPeriodProgress(period_i);
        setRecPeriodText(period_i);
    }

    /**
     * Runs from worker threads as well as the UI thread; the reference is cleared only when a
     * shown dialog was dismissed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Changes serviceState only among 32, 64 and 128. With a live pid the state becomes 128, and
     * the device table is read on the way in or when frepdevices lacks key "1". Without a pid a
     * ready state drops back to 64, for example after the server is killed; 32 stays 32.
     */
    private void refreshServiceState() {
        int pid = getServicePid();
        if (serviceState == 32 || serviceState == 64 || serviceState == 128) {
            if (pid > 0) {
                if (serviceState != 128 || !getSharedPreferences("frepdevices", MODE_PRIVATE).contains("1"))
                    readDeviceTable();
                serviceState = 128;
            } else
                if (serviceState == 128)
                    serviceState = 64;
        }
    }

    /**
     * Builds the guide shown while the server is not ready. For an unrooted device with the binary
     * installed or updated it chains the intro, a debugging step picked by whether ADB is on and
     * the SDK level (up to 10, up to 25, later), common steps, a USB step up to SDK 25 and an
     * app-list step. The result is prefixed with a newline, or empty when there is nothing.
     */
    private String buildSetupMessage() {
        if (serviceState == -1) {
            setupMessage = (String)getText(R.string.s_msg_initializing);
        } else {
            if (serviceState == 0) {
                setupMessage = (String)getText(R.string.s_msg_setupfail);
            } else if ((serviceState == 32 || serviceState == 64) && rootState != 1) {
                if (serviceState == 64) {
                    setupMessage = (String)getText(R.string.s_msg_startsetup);
                } else if (serviceState == 32) {
                    setupMessage = (String)getText(R.string.s_msg_servupdated);
                }
                setupMessage += "\n\n";
                if (AndroidUtils.isAdbEnabled(appContext)) {
                    setupMessage += (String)getText(R.string.s_msg_setupdebugok);
                } else {
                    if (Build.VERSION.SDK_INT <= 10) {
                        setupMessage += (String)getText(R.string.s_msg_setupdebug233);
                    } else if (Build.VERSION.SDK_INT <= 25) {
                        setupMessage += (String)getText(R.string.s_msg_setupdebug30);
                    } else {
                        setupMessage += (String)getText(R.string.s_msg_setupdebug80);
                    }
                }
                setupMessage += (String)getText(R.string.s_msg_setup);
                if (Build.VERSION.SDK_INT <= 25) {
                    setupMessage += (String)getText(R.string.s_msg_setupusboff);
                }
                setupMessage += (String)getText(R.string.s_msg_setuppost);
                int appListMode = getAppListMode();
                if (appListMode == 2) {
                    setupMessage += (String)getText(R.string.s_msg_setupustats7);
                } else if (appListMode == 1 || appListMode == 3) {
                    setupMessage += (String)getText(R.string.s_msg_setupacc511);
                }
            }
        }
        if (setupMessage != null && setupMessage.length() > 0)
            return "\n" + setupMessage;
        return "";
    }

    private static final int serviceState_invalid = 0;
    private static final int serviceState_updated = 32;
    private static final int serviceState_install = 64;
    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables posted
     * from initRunnable and startRunnable run on the UI thread.
     */
    private final Handler handler = new Handler();
    private HandlerThread handlerThread = null;
    private final Runnable refreshRunnable = new Runnable() {
            public void run() {
                updateUi();
        }
    };
    //Initialize server files. this could take a while to boot.
    private final Runnable initRunnable = new Runnable() {
            public void run() {
                setupMessage = "";
                if (isMainThread())
                    updateTitle(R.string.s_servicechecking, true);
                else
                    handler.post(new Runnable() { public void run()
                        { updateTitle(R.string.s_servicechecking, true); } });

                // Root is probed again only when it is unknown or was rooted; a saved unrooted
                // state is kept until resetRootState sets it back to -1.
                if (rootState == -1 || rootState == 1) {
                    final int lastMode = getServerConnection().getMode();
                    final boolean rooted = Shell.root.isAvailable();
                    if (rooted) {
                        rootState = 1;
                        suCommand = "su";
                        if (Build.VERSION.SDK_INT >= 29)
                            shellSuffix = " 2>/dev/null &";
                    } else {
                        rootState = 0;
                    }

                    // A changed connection mode recreates the ServerLink with the current key.
                    // When nothing was rebuilt, a mode 3 link still gets the latest key.
                    boolean reloading = applyRootModeChange(lastMode);
                    if (!reloading) {
                        if (lastMode == 3)
                            getServerConnection().updateKey(ServerUtil.getInetKey(prefs));
                    }
                    // commit rather than apply, so the saved root state is on disk before the
                    // binary checks below run.
                    prefs.edit().putInt("isrooted", rootState).commit();
                } else {
                    if (getServerConnection().getMode() == 3)
                        getServerConnection().updateKey(ServerUtil.getInetKey(prefs));
                }

                File file_strserv = new File(getServerPath());

                // A binary that matches the expected size and MD5 counts as installed. Otherwise
                // any running server is stopped, a copy at the other candidate directory is
                // deleted and the binary is written again.
                if (isBinaryInstalled(file_strserv)) {
                    serviceState = serviceState_install;
                } else {
                    killServer(rootState == 1);
                    cleanupServer(MainActivity.this);
                    String extra_strserv = getExistingServerPath();
                    if (extra_strserv != null) {
                        File extrafile_strserv = new File(extra_strserv);
                        extrafile_strserv.delete();
                    }

                    if (prepareBinary(file_strserv)) {
                        // chmod 1777 on the directory and 755 on the binary let the server run the
                        // file and create files in the directory.
                        Shell.user.run(new String[]{"chmod 1777 "+file_strserv.getParent(),
                            "chmod 755 "+file_strserv.getAbsolutePath()});
                        serviceState = serviceState_updated;
                        saveBinaryMd5(null);
                    } else {
                        serviceState = serviceState_invalid;
                    }
                }

                // Without overlay permission the server is not started; the UI is refreshed so the
                // rest-step prompt appears. Otherwise startService2 runs here on the worker
                // thread, so it calls startRunnable inline.
                if (needsOverlayPermission()) {
                    dismissProgress();
                    handler.post(refreshRunnable);
                } else {
                    startService2();
                }

                // Cleared last, after the start attempt, so onResume keeps skipping its refresh
                // and start until the whole boot sequence is done.
                starting = false;
            }
    };

    private final Runnable startRunnable = new Runnable() {
            public void run() {

                if (isMainThread())
                    updateTitle(R.string.s_servicestartup, true);
                else
                    handler.post(new Runnable() { public void run()
                        { updateTitle(R.string.s_servicestartup, true); } });

                boolean serviceReady = (serviceState == 128); //ready

                // Only rooted devices launch strserv here; unrooted ones rely on a server started
                // from outside, and serviceReady then simply reflects whether refreshServiceState
                // found it.
                if (rootState == 1) {
                    startupInProgress = true;
                    killServer(true);

                    String extra = "";
                    String exportVar = "PATH=./";
                    // From SDK 26 the server gets -j and PATH keeps the system entries with ./
                    // appended; older SDKs set PATH to ./ alone.
                    if (Build.VERSION.SDK_INT >= 26) {
                        extra += " -j";
                        exportVar = "PATH=$PATH:./";
                    }
                    // rootMode 0 runs strserv from the binary directory. Mode 2 copies it into the
                    // local tmp directory and runs it there with -i from SDK 26 or -d before. Mode
                    // 1 runs the installed path directly.
                    if (rootMode == 0) {
                        Shell.run(suCommand, new String[]{
                            "cd " + getBinDirPath(),
                            exportVar,
                            "strserv" + extra + " >/dev/null" + shellSuffix
                        }, null, false);
                    } else if (rootMode == 2) {
                        if (extra.length() > 0)
                            extra = " -i";
                        else
                            extra = " -d";

                        Shell.run(suCommand, new String[]{
                            "cat " + getServerPath() + " >/data/local/tmp/strserv",
                            "chmod 755 /data/local/tmp/strserv",
                            "cd /data/local/tmp",
                            exportVar,
                            "strserv" + extra + " >/dev/null" + shellSuffix
                        }, null, false);
                    } else {
                        Shell.run(suCommand, new String[]{
                            getServerPath() + extra + " >/dev/null" + shellSuffix
                        }, null, false);
                    }
                    // From SDK 26 readiness means startupInProgress was cleared by the inetkey
                    // preference change; earlier SDKs poll for a version reply. Both give up after
                    // 8000 ms.
                    if (Build.VERSION.SDK_INT >= 26) {
                        serviceReady = waitForServiceStart(8000);
                    } else {
                        serviceReady = waitForServiceReady(8000);
                    }
                }

                // rootMode is persisted only here, so a mode picked in showRootModeDialog is kept
                // once a start has been attempted.
                prefs.edit().putInt("rootmode", rootMode).commit();
                // On failure a toast explains it and the UI is refreshed. On success the service
                // is initialised unless overlay permission is missing, which is reported instead.
                if (!serviceReady) {
                    AndroidUtils.showToast(handler, appContext,
                        rootState == 1 ? R.string.toast_failserverrooted_mainapp : R.string.toast_failserver);
                    if (!isMainThread())
                        handler.post(refreshRunnable);
                    else
                        updateUi();
                } else {
                    if (needsOverlayPermission()) {
                        AndroidUtils.showToast(handler, appContext, R.string.toast_require_overlaypermission, Toast.LENGTH_LONG);
                    } else {
                        initService(MainActivity.this);
                    }
                    if (!isMainThread())
                        handler.post(refreshRunnable);
                    else
                        updateUi();
                }

                // Cleared at the very end so the inetkey listener can't start a second attempt
                // while this one is still waiting.
                startRequested = false;
                dismissProgress();
            }
    };

    /**
     * Run by setupRequiredCheck: kills a rooted server and always calls cleanupServer.
     */
    private final Runnable stopRunnable = new Runnable() {
            public void run() {

                if (rootState == 1)
                    killServer(true);

                cleanupServer(MainActivity.this);
            }
    };

    /**
     * Appends the root tag and the status text to the app name, for example "(Root')" for rootMode
     * 1 or "(Root\")" for rootMode 2. showIcon selects the grey launcher icon, which is used while
     * the service is not running or still starting.
     */
    public void updateTitle(int resId, boolean showIcon) {
        String titleText = (getText(R.string.app_name)).toString();
        if (rootState == 1) {
            titleText += " (Root";
            if (rootMode == 1)
                titleText += "'";
            else if (rootMode == 2)
                titleText += "\"";
            titleText += ")";
        }
        if (resId != 0)
            titleText += " " + getText(resId).toString();
        if (getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            if (showIcon)
                actionBar.setIcon(getIconDrawable());
            else
                actionBar.setIcon(R.drawable.ic_launcher);
        }
        setTitle(titleText);
    }

    /**
     * Returns true only when the connection mode for the current settings differs from currentMode
     * and the old server could be stopped. In that case the binary links are updated and a new
     * ServerLink instance is created. If the kill fails, nothing is rebuilt and false is returned.
     */
    boolean applyRootModeChange(int currentMode) {
        final boolean rootLocal = ServerUtil.isConnectionEnabled(
            prefs, enforcing, sdkBelow24, (rootState == 1)
        );
        final int targetMode = ServerLink.getModeFor(rootLocal, (rootState == 1));
        if (currentMode == targetMode)
            return false;

        if (killServer(rootState == 1)) {
            cleanupServer(this);
            updateBinaryLinks(rootLocal);
            ServerLink.createInstance(appContext, getDataBinDir().getAbsolutePath(),
                (rootState == 1), ServerUtil.getInetKey(prefs));
            return true;
        }
        return false;
    }

    /**
     * Handles the strserv.pid file in getBinDir. With create false and the file present, it opens
     * its permissions to all users and returns false. Otherwise it creates the file and opens
     * permissions. The stream branch is reached only when createNewFile threw; opening the stream
     * creates or truncates the file, and if that fails too, other known files in the directory are
     * opened to all users.
     */
    private boolean managePidFile(boolean create) {
        File file = new File(getBinDir(), "strserv.pid");
        if (!create && file.exists()) {
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
            return false;
        }
        if (create || !file.exists()) {
            try {
                file.createNewFile();
                file.setReadable(true, false);
                file.setWritable(true, false);
                file.setExecutable(true, false);
                return true;
            } catch (IOException e) {}
        }
        if (create) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                makeExecutable("screenshot.bmp");
                makeExecutable("screenshot.png");
                makeExecutable("setup.sh");
            }
        }
        return false;
    }

    private void deletePidFile() {
        // Resolved with !sdkBelow24, so this may name a different directory from getBinDir, which
        // passes sdkBelow24.
        File file = new File(ServerUtil.resolveDataDir(this, !sdkBelow24, prefs, "bin"), "strserv.pid");
        file.delete();
    }

    private void createPidFile() {
        managePidFile(true);
    }

    /**
     * Forgets the saved root state so the next initRunnable probes root again; bootService runs
     * that probe on a worker thread while updateUi refreshes at once.
     */
    private void resetRootState() {
        prefs.edit().putInt("isrooted", -1).commit();
        rootState = -1;
        AndroidUtils.showToast(handler, appContext, R.string.toast_resetroot, Toast.LENGTH_LONG);
        bootService();
        updateUi();
    }

    protected Dialog dialog = null;
    ProgressDialog progressDialog = null;

    /**
     * setupRequiredCheck runs first, which stops a rooted server. On a rooted device each button
     * stores a rootMode (1, 2 or 0) before re-probing root; otherwise, or while another dialog is
     * open, root is reset directly.
     */
    private void showRootModeDialog() {
        setupRequiredCheck();

        if (rootState == 1 && (dialog == null || !dialog.isShowing())) {
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.s_dialog_rootedstate)
                .setMessage(R.string.s_dialog_confirm_uselegacy)
                .setCancelable(true)
                .setPositiveButton(R.string.s_dialog_legacy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rootMode = 1;
                            resetRootState();
                        }
                }).setNeutralButton(R.string.s_localtmp, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rootMode = 2;
                            resetRootState();
                        }
                }).setNegativeButton(R.string.s_dialog_default, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rootMode = 0;
                            resetRootState();
                        }
                }).create();
            dialog.show();
        } else {
            resetRootState();
        }
    }

    /**
     * Builds the text passed to ManageDevice, for example "[Unlocked] Model OS:x(Rooted)", then a
     * newline, "1080x1920 Calibrated(l,t-r,b) Enforcing BatteryOpt NoAVC". It also refreshes the
     * enforcing field as a side effect.
     */
    private String buildDeviceInfo() {
        String s = "";
        if (unlocked)
            s += "[Unlocked] ";
        s += Build.MODEL + " OS:" + Build.VERSION.RELEASE;
        if (rootState == 1)
            s += "(Rooted)";

        Point point = AndroidUtils.getScreenSize(appContext);
        s += "\n" + point.x + "x" + point.y;
        Rect re = new Rect();
        if (loadCalibration(re)) {
            s += " Calibrated";
            // An all-zero calibration rectangle is omitted, since loadCalibration zeroes the
            // rectangle when none is stored.
            if (re.left != 0 || re.top != 0 || re.right != 0 || re.bottom != 0) {
                s += "(" + re.left + "," + re.top + "-" + re.right + "," + re.bottom + ")";
            }
        }
        enforcing = Shell.isSelinuxEnforcing();
        if (enforcing) {
            s += " Enforcing";
            // A tag is appended when any installed package name starts with the prefix checked
            // below.
            boolean knox = false;
            List<ApplicationInfo> appInfos = getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo mAppInfo : appInfos) {
                if (mAppInfo == null || mAppInfo.packageName == null)
                    continue;
                if (mAppInfo.packageName.startsWith("com.sec.knox.seandroid")) {
                    knox = true;
                    break;
                }
            }
            if (knox)
                s += "(Knox)";
        }
        boolean batteryOpt = false;
        // BatteryOpt is added from SDK 23 when the app is not exempt from battery optimisation; a
        // failing lookup leaves it out.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                if (pm != null) {
                    batteryOpt = !pm.isIgnoringBatteryOptimizations(getPackageName());
                }
            } catch (Exception e) {}
        }
        if (batteryOpt)
            s += " BatteryOpt";
        if (Build.VERSION.SDK_INT >= 21) {
            boolean mediaProjLost = false;
            // NoAVC is checked only when fbscreenshot masked with 0x7f is 4 and ScreenRecorder
            // reports no AVC support; an exception leaves the tag out.
            if ((AndroidUtils.getIntPref(prefs, "fbscreenshot", 0) & 0x7f) == 4) {
                try {
                    ScreenRecorder sr = ScreenRecorder.getInstance(appContext);
                    if (!sr.isAvcSupported())
                        mediaProjLost = true;
                } catch (Exception e) {}
            }
            if (mediaProjLost)
                s += " NoAVC";
        }
        return s;
    }

    /**
     * Returns false without doing anything while another dialog is showing. Apply saves themenum
     * and themecol and refreshes the UI; cancel and back both call applyTheme on the activity and
     * close the dialog.
     */
    private boolean showThemeDialog() {
        if (dialog != null && dialog.isShowing())
            return false;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SelectThemeView themeView = (SelectThemeView)inflater.inflate(R.layout.theme_preview, null);
        themeView.setThemeAndHue(prefs.getInt("themenum", 0), prefs.getInt("themecol", 0));

        dialog = new AlertDialog.Builder(this)
            .setView(themeView)
            .setCancelable(true)
            .setPositiveButton(R.string.s_dialog_apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("themenum", themeView.getThemeNumber())
                            .putInt("themecol", themeView.getThemeColorHue()).commit();
                        MainActivity.this.dialog.dismiss();
                        MainActivity.this.dialog = null;
                        updateUi();
                    }
            }).setNegativeButton(R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        themeView.applyTheme(MainActivity.this);
                        MainActivity.this.dialog.dismiss();
                        MainActivity.this.dialog = null;
                    }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        themeView.applyTheme(MainActivity.this);
                        MainActivity.this.dialog.dismiss();
                        MainActivity.this.dialog = null;
                    }
            }).create();
        dialog.show();
        return true;
    }

    /**
     * Same reinstall steps as initRunnable, but without stopping the server first; the options
     * menu stops it before calling this.
     */
    private void resetBinary() {
        String extra = getExistingServerPath();
        if (extra != null) {
            File extrafile_strserv = new File(extra);
            extrafile_strserv.delete();
        }
        File file_strserv = new File(getServerPath());
        if (prepareBinary(file_strserv)) {
            Shell.user.run(new String[]{"chmod 1777 "+file_strserv.getParent(),
                "chmod 755 "+file_strserv.getAbsolutePath()});
            serviceState = serviceState_updated;
            saveBinaryMd5(null);
        } else {
            serviceState = serviceState_invalid;
        }
    }
    private String getServerPath() {
        return getBinDirPath() + "/strserv";
    }
    //0:Nothing required 1:Accessibility service disabled 2:Usage access missing 3:Accessibility service restart
    private int getAppListMode() {
        SharedPreferences prefs_settings = getSharedPreferences("frepsettings", MODE_PRIVATE);
        int mode = AndroidUtils.getIntPref(prefs_settings, "applistmode", 0);
        // The saved applistmode of 0 means use ForegroundMonitorService's default. Example: saved
        // 0 with default 3 and the accessibility service disabled gives 1; enabled and recorded as
        // running in another process gives 3. Mode 4 without usage access gives 2.
        if (mode == 3 || (mode == 0 && ForegroundMonitorService.getDefaultMode() == 3)) {
            boolean enabled = AndroidUtils.isAccessibilityServiceEnabled(this, getPackageName(), false);
            if (!enabled)
                return 1;
            if (isAccServiceRunning())
                return 3;
        }
        if ((mode == 4 || (mode == 0 && ForegroundMonitorService.getDefaultMode() == 4)) && !hasUsageStatsPermission())
            return 2;
        return 0;
    }
    /**
     * The accessibility service records its pid in the accserv preferences; only a non-negative
     * pid other than this process's counts as running.
     */
    private boolean isAccServiceRunning() {
        boolean accRunning = false;
        SharedPreferences prefs_accserv = getSharedPreferences("accserv", MODE_PRIVATE);
        if (prefs_accserv == null)
            return false;
        int serv_pid = prefs_accserv.getInt("pid", -1);
        if (serv_pid >= 0) {
            if (serv_pid != android.os.Process.myPid())
                accRunning = true;
        }
        return accRunning;
    }
    /**
     * Usage access counts only when the app-ops check reports MODE_ALLOWED; below SDK 21 it is
     * always false.
     */
    private boolean hasUsageStatsPermission() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 21) {
            AppOpsManager appOpsManager = (AppOpsManager)getSystemService(APP_OPS_SERVICE);
            if (appOpsManager != null) {
                int status_op = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
                if (status_op == AppOpsManager.MODE_ALLOWED)
                    result = true;
            }
        }
        return result;
    }
    /**
     * Overlay permission exists from SDK 23; on older systems this always returns false.
     */
    private boolean needsOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            return !Settings.canDrawOverlays(MainActivity.this);
        }
        return false;
    }
    /**
     * Directory of the binary that runs. It is resolved with sdkBelow24 or rooted, and
     * getServerPath appends strserv to it.
     */
    private String getBinDirPath() {
        File path = ServerUtil.resolveDataDir(
            this, (sdkBelow24 || rootState == 1), prefs, "bin");
        return path.getAbsolutePath();
    }
    /**
     * Resolved with the negation of getBinDirPath's flag. It returns the strserv path there only
     * when that directory exists and can be checked; callers delete that file.
     */
    private String getExistingServerPath() {
        File path = ServerUtil.resolveDataDir(
            this, (!sdkBelow24 && rootState != 1), prefs, "bin");
        if (path != null) {
            try {
                if (!path.exists())
                    return null;
            } catch (SecurityException e) {
                return null;
            }
            return path.getAbsolutePath() + "/strserv";
        }
        return null;
    }
    /**
     * Directory searched for the running pid, the pid file and the screenshot files; it depends
     * only on sdkBelow24.
     */
    private File getBinDir() {
        return ServerUtil.resolveDataDir(this, sdkBelow24, prefs, "bin");
    }
    private File getDataBinDir() {
        return ServerUtil.getStorageDir(this, prefs, "bin");
    }
    /**
     * Keeps the ServerLink input and output files only in legacy mode when both already exist; in
     * every other case both are deleted. In legacy mode with either missing, copyFile is then
     * asked to copy the input path to the output path.
     */
    private void updateBinaryLinks(boolean asLegacy) {
        File bindir = new File(ServerLink.getInputPath(getDataBinDir().getAbsolutePath()));
        File binfile = new File(ServerLink.getOutputPath(getDataBinDir().getAbsolutePath()));
        if (!asLegacy || !bindir.exists() || !binfile.exists()) {
            bindir.delete();
            binfile.delete();
        }
        if (asLegacy && (!bindir.exists() || !binfile.exists())) {
            copyFile(bindir.getAbsolutePath(), binfile.getAbsolutePath());
        }
    }
    private void updateServerConfig() {
        ServerLink.getInstanceForMode(appContext, getDataBinDir().getAbsolutePath(),
            (rootState == 1), ServerUtil.getInetKey(prefs));
    }
    /**
     * Every call asks ServerLink for its instance with the current root flag and key, so a change
     * of rootState is passed through on the next call.
     */
    private ServerLink getServerConnection() {
        if (appContext == null)
            appContext = this;
        return ServerLink.getInstance(appContext, getDataBinDir().getAbsolutePath(),
            (rootState == 1), ServerUtil.getInetKey(prefs));
    }
    /**
     * Writes a one-byte 'V' request and reads a name from the reply buffer. Returns null when the
     * write reports nothing sent, which waitForServiceReady treats as not ready yet.
     */
    private String readServerResponse() {
        final byte[] version_request_comm = {'V'};
        if (getServerConnection().write(version_request_comm) <= 0)
            return null;
        EffectBuffer eb = new EffectBuffer(getServerConnection().takeReadBuffer());
        String version = eb.readName();
        return version;
    }
    // the device's input devices as the helper knows them, for calibration, plays and the manager
    private void readDeviceTable() {
        final byte[] table_request_comm = {'d'};
        if (getServerConnection().write(table_request_comm) <= 0)
            return;
        ArrayList<DeviceDb.DeviceEntry> devices = new ArrayList<DeviceDb.DeviceEntry>();
        EffectBuffer eb = new EffectBuffer(getServerConnection().takeReadBuffer());
        // Saved only when parsing succeeds and yields at least one device, so a failed read keeps
        // the previous table.
        if (eb.readEntries(devices, true) && devices.size() > 0)
            DeviceDb.saveDevices(getSharedPreferences("frepdevices", MODE_PRIVATE), devices);
    }

    // Binary Management
    private void makeExecutable(String name) {
        final File file = new File(getBinDir(), name);
        if (file.exists()) {
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        }
    }
    /**
     * A missing file or a size mismatch fails. With no expected MD5 the file passes on size alone.
     * Otherwise the expected MD5 is compared with the strservmd5 preference, which is computed
     * from the file and stored when absent; if hashing fails the file is accepted.
     */
    private boolean isBinaryInstalled(File file) {
        if (!file.exists())
            return false;
        long sz = getBinarySize(cpuAbi, sdkInt);
        if (file.length() != sz)
            return false;
        String md5 = getBinaryMd5(cpuAbi, sdkInt);
        if (md5 == null)
            return true;
        md5 = md5.trim();
        String savedmd5 = prefs.getString("strservmd5", null);
        if (savedmd5 == null) {
            try {
                savedmd5 = AndroidUtils.md5HexOfFile(file);
                saveBinaryMd5(savedmd5);
            } catch (Exception e) {}
        }

        if (savedmd5 == null)
            return true;
        return (md5.equals(savedmd5));
    }
    /**
     * With null, the expected MD5 for the current ABI is stored, which is what is saved right
     * after a fresh install. strservcpu is what onCreate reads back as cpuAbi.
     */
    private void saveBinaryMd5(String savedmd5) {
        if (savedmd5 == null) {
            savedmd5 = getBinaryMd5(cpuAbi, sdkInt);
        }
        prefs.edit().putString("strservmd5", savedmd5)
            .putString("strservcpu", cpuAbi).commit();
    }
    /**
     * Tries to write the binary only when the file already exists or its directory is writable. Up
     * to three attempts: directly, after deleting the old file, and on a rooted device after
     * removing it with su.
     */
    private boolean prepareBinary(File file) {
        final File fileParent = file.getParentFile();
        if (file.exists() || (fileParent.exists() && fileParent.canWrite())) {
            boolean installed = installBinary(file, cpuAbi, sdkInt);
            if (!installed && file.exists()) {
                if (file.delete()) {
                    installed = installBinary(file, cpuAbi, sdkInt);
                }
            }
            if (!installed && file.exists() && (rootState == 1)) {
                Shell.run(suCommand, new String[]{
                    "rm "+file.getAbsolutePath()
                }, null, false);
                installed = installBinary(file, cpuAbi, sdkInt);
            }
            return installed;
        }
        return false;
    }
    /**
     * Returns null for a progress outside the values array.
     */
    private String getRecPeriodValue(int progress) {
        if (recPeriodValues != null && progress >= 0 && progress < recPeriodValues.length)
            return recPeriodValues[progress];
        return null;
    }
    private void setRecPeriodText(int progress) {
        if (recPeriodLabels != null && progress < recPeriodLabels.length)
            recPeriodText.setText(recPeriodLabels[progress]);
    }
    /**
     * Maps a stored period value to a seek bar index, clamped into 2 to length-2. Example with 8
     * values: "4" at position 3 gives 3, an unknown value runs off the end to 8 and becomes 6, and
     * positions 0 or 1 become 2.
     */
    private int indexOfRecPeriod(String idx) {
        int result = 0;
        if (idx == null)
            return result;
        if (recPeriodLabels != null && recPeriodValues != null) {
            for (String s : recPeriodValues) {
                if (idx.equals(s))
                    break;
                result++;
            }
            if (result >= recPeriodValues.length)
                result = recPeriodValues.length - 2;
            if (result < 2)
                result = 2;
        }
        return result;
    }
    private int getRecPeriodProgress() {
        return recPeriodSeekBar.getProgress();
    }
    private void setRecPeriodProgress(int progress) {
        recPeriodSeekBar.setProgress(progress);
        recPeriodSeekBar.invalidate();
    }
    private void saveRecPeriod(String idx) {
        prefs.edit().putString("list_recperiod", idx).commit();
    }
    /**
     * Stored as a string, while updateUi reads it back through AndroidUtils.getIntPref.
     */
    private void saveContinueRec(int mode) {
        prefs.edit().putString("continuerec", String.valueOf(mode)).commit();
    }
    /**
     * The first checked toggle wins; with none checked the result is 0.
     */
    private int getQuickMode() {
        int mode = 0;
        if (simpleToggle.isChecked())
            mode = 0;
        else if (singleToggle.isChecked())
            mode = 1;
        else if (progressToggle.isChecked())
            mode = 2;
        return mode;
    }
    /**
     * Reports an unfinished setup only on SDK 24 and later, while the server is neither ready nor
     * installed on a possibly rooted device, and only if lastbootup was ever written. Any other
     * outcome stores setupver 0, after which this always returns false.
     */
    private boolean isSetupRequired() {
        if (setupVersion >= 0)
            return false;
        if (Build.VERSION.SDK_INT <= 23)
            return false;
        if (serviceState != 128 && (rootState == 0 || (serviceState != 64 && serviceState != 32)))
            //setup not finished
            if (prefs.contains("lastbootup"))
                return true;

        setupVersion = 0;
        prefs.edit().putInt("setupver", setupVersion).apply();
        return false;
    }
    /**
     * Keeps the three toggles exclusive: the target is checked and the others unchecked. The
     * resulting mode is then shown and saved, so a tap on an already checked toggle stays
     * selected.
     */
    private void selectQuickToggle(ToggleButton target) {
        if (target != null)
            target.setChecked(true);
        if (target != simpleToggle)
            simpleToggle.setChecked(false);
        if (target != singleToggle)
            singleToggle.setChecked(false);
        if (target != progressToggle)
            progressToggle.setChecked(false);

        int quickmode = getQuickMode();
        updateQuickSettings(quickmode);
        saveContinueRec(quickmode);
    }
    /**
     * Values outside 0 to 2 leave the toggles and the saved mode unchanged.
     */
    private void selectQuickMode(int quickmode) {
        ToggleButton target = null;
        switch (quickmode) {
        case 0:
            target = simpleToggle;
            break;
        case 1:
            target = singleToggle;
            break;
        case 2:
            target = progressToggle;
            break;
        }
        if (target != null)
            selectQuickToggle(target);
    }
    /**
     * Simple mode hides and disables the period controls; single and progress modes show them. Any
     * other mode returns before touching visibility.
     */
    private void updateQuickSettings(int quickmode) {
        int visibility = View.VISIBLE;
        if (quickmode == 0) {
            recRangeText.setText(R.string.s_quicksettings_simple);
            recRangeOptText.setText(R.string.s_quicksettings_simpleopt);
            recPeriodSeekBar.setEnabled(false);
            visibility = View.GONE;
        } else if (quickmode == 1) {
            recRangeText.setText(R.string.s_quicksettings_single);
            recRangeOptText.setText(R.string.s_quicksettings_singleopt);
            recPeriodSeekBar.setEnabled(true);
        } else if (quickmode == 2) {
            recRangeText.setText(R.string.s_quicksettings_progress);
            recRangeOptText.setText(R.string.s_quicksettings_progressopt);
            recPeriodSeekBar.setEnabled(true);
        } else {
            return;
        }
        recPeriodSeekBar.setVisibility(visibility);
        recPeriodText.setVisibility(visibility);
    }
    /**
     * rect, when given, receives the stored calibration rectangle, or all zeros when none is
     * stored; the return value says only whether calibration exists.
     */
    private boolean loadCalibration(Rect rect) {
        SharedPreferences prefs = getSharedPreferences("frepcalib", MODE_PRIVATE);
        boolean result = Calibration.isCalibrated(prefs);
        if (rect != null) {
            Rect re = Calibration.getRect(prefs);
            if (re != null)
                rect.set(re);
            else
                rect.set(0, 0, 0, 0);
        }
        return result;
    }
    /**
     * The menu passes forceDetail true to open the dialog even when calibrated. Without it, the
     * dialog opens only when calibration is possible and missing. The server must be ready and the
     * frepdevices table must list at least one device, since CalibrationView works from those
     * device parameters.
     */
    private void showCalibration(boolean forceDetail) {
        if (!forceDetail && !canCalibrate())
            return;
        Rect calibrated_re = new Rect();
        boolean calibrated = loadCalibration(calibrated_re);
        if (forceDetail || !calibrated) {
            refreshServiceState();

            if (serviceState != 128) {
                AndroidUtils.showToast(handler, appContext, R.string.toast_failserver);
                return;
            }

            SharedPreferences prefs_devices = getSharedPreferences("frepdevices", MODE_PRIVATE);
            SparseArray<Point> params = new SparseArray<Point>();
            SparseIntArray axis = new SparseIntArray();
            TouchReplayRenderer.loadDeviceInfo(prefs_devices, params, axis);

            if (params.size() > 0) {
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final CalibrationView view = (CalibrationView)inflater.inflate(R.layout.calibration, null);

                view.setParams(params);
                view.setCalibrationPrefs(getSharedPreferences("frepcalib", MODE_PRIVATE));
                view.setControlVisible(calibrated, calibrated_re);

                view.setButtonListeners(new View.OnClickListener() { public void onClick(View v) {
                    // The calibrated timestamp is written only when the view reports that it
                    // saved; the dialog closes and the UI refreshes either way.
                    if (view.saveCalibration()) {
                        prefs.edit().putLong("calibrated", System.currentTimeMillis()).commit();
                    }
                    dialog.dismiss();
                    MainActivity.this.dialog = null;
                    updateUi();
                } }, new View.OnClickListener() { public void onClick(View v) {
                    dialog.cancel();
                } });
                dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                MainActivity.this.dialog.dismiss();
                                MainActivity.this.dialog = null;
                            }
                    }).create();
                dialog.show();
            } else {
                AndroidUtils.showToast(handler, appContext, R.string.toast_calibratenodevice);
            }
        }
    }
    /**
     * Refuses while a dialog is open, for null or for the current ABI. With a running server,
     * confirmation kills it before switching. Either path sets cpuAbi, reboots the binary through
     * bootService and calls onResume directly to refresh.
     */
    private boolean switchCpuAbi(final String abi) {
        if (dialog != null && dialog.isShowing())
            return false;
        if (abi == null)
            return false;
        if (cpuAbi != null && cpuAbi.equals(abi))
            return false;

        if (getServicePid() > 0) {
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.s_dialog_confirm)
                .setMessage(R.string.s_dialog_terminateserv)
                .setCancelable(true)
                .setPositiveButton(R.string.s_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean stopped = killServer((rootState == 1));
                            if (stopped) {
                                cleanupServer(MainActivity.this);
                                try { Thread.sleep(200); } catch (InterruptedException e) {}
                                AndroidUtils.showToast(handler, appContext, R.string.toast_forcestop, Toast.LENGTH_LONG);
                                createPidFile();
                            } else {
                                AndroidUtils.showToast(handler, appContext, R.string.toast_failforcestop, Toast.LENGTH_LONG);
                            }
                            cpuAbi = abi;
                            bootService();
                            onResume();
                        }
                })
                .setNegativeButton(R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                })
                .create();
            dialog.show();
        } else {
            cpuAbi = abi;
            bootService();
            onResume();
        }

        return true;
    }

    /**
     * 'E' asks the server to stop itself; true only means the write sent at least one byte.
     */
    protected boolean sendStopRequest() {
        final byte[] kill_comm = {'E'};
        return (getServerConnection().write(kill_comm) > 0);
    }
    /**
     * Skipped when no server process exists; otherwise sends the one-byte 'S' request.
     */
    protected boolean sendStatusRequest() {
        if (getServicePid() <= 0)
            return false;
        final byte[] status_comm = {'S'};
        return (getServerConnection().write(status_comm) > 0);
    }
    /**
     * Polls every 300 ms until startupInProgress is cleared by the inetkey listener. Example: with
     * 8000 ms it checks about 26 times before returning false. An interrupt also returns false.
     */
    boolean waitForServiceStart(long timeout_ms) {
        long start = System.currentTimeMillis();

        while (true) {
            try { Thread.sleep(300); } catch (InterruptedException e) { return false; }

            boolean startingup = startupInProgress;

            if (!startingup) {
                return true;
            }
            long now = System.currentTimeMillis();
            if (now >= start + timeout_ms) {
                break;
            }
        }
        return false;
    }
    /**
     * Same 300 ms polling as waitForServiceStart, but readiness is a non-null version reply.
     */
    boolean waitForServiceReady(long timeout_ms) {
        long start = System.currentTimeMillis();
        String response = null;

        while (true) {
            try { Thread.sleep(300); } catch (InterruptedException e) { return false; }
            response = readServerResponse();
            if (response != null) {
                return true;
            }
            long now = System.currentTimeMillis();
            if (now >= start + timeout_ms) {
                break;
            }
        }
        return false;
    }
    /**
     * Escalates step by step: no pid is success at once; otherwise it sends 'E' and checks again
     * after 150 ms and 300 ms. With root it then kills the pid, removes the screenshot files and
     * recreates the pid file. Blocks the calling thread for up to about 450 ms.
     */
    protected boolean killServer(boolean withRoot) {
        if (getServicePid() <= 0)
            return true;

        sendStopRequest();
        int serv_pid = -1;
        try {
            Thread.sleep(150);
            serv_pid = getServicePid();
            if (serv_pid <= 0)
                return true;

            Thread.sleep(150);
        } catch (InterruptedException e) {}

        serv_pid = getServicePid();
        if (serv_pid <= 0)
            return true;

        if (withRoot) {
            String extra = getBinDir().getAbsolutePath();
            Shell.run(suCommand, new String[]{
                "kill " + serv_pid,
                "rm " + extra + "/screenshot.png",
                "rm " + extra + "/screenshot.bmp"
            }, null, false);
            createPidFile();
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {}

        serv_pid = getServicePid();
        return (serv_pid <= 0);
    }
    protected void openDeviceInfo() {
        Intent intent = new Intent(this, ManageDevice.class);
        intent.putExtra("status", buildDeviceInfo());
        intent.putExtra("cpuarch", cpuAbi);
        startActivity(intent);
    }
    protected void openAppFilter() {
        Intent intent = new Intent(this, ManageAppFilter.class);
        startActivity(intent);
    }
    /**
     * Falls back to the store's web page when no app handles the market scheme.
     */
    void openMarket(String recommendedPackage) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + recommendedPackage)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + recommendedPackage)));
        }
    }
    /**
     * Does nothing but dismiss the progress dialog while the state is initializing or the install
     * failed. If FingerService already runs, it only refreshes. On the main thread startRunnable
     * runs on a new thread behind a progress dialog; from a worker thread it runs inline.
     */
    public void startService2() {
        refreshServiceState();

        if (serviceState != -1 && serviceState != 0) {
            if (isServiceRunning()) {
                if (isMainThread())
                    updateUi();
                else
                    handler.post(refreshRunnable);
                dismissProgress();
                return;
            }

            startRequested = true;

            if (isMainThread()) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(appContext, "", getText(R.string.toast_bootingup), true, false, null);
                }

                Thread initThread = new Thread(null, startRunnable, "startservice");
                initThread.start();
            } else {
                startRunnable.run();
            }
        } else {
            dismissProgress();
        }
    }
    /**
     * Despite the refresh, this always ends in stopRunnable on the main thread, which kills a
     * rooted server and cleans up.
     */
    public void setupRequiredCheck() {
        refreshServiceState();

        if (isMainThread())
            stopRunnable.run();
        else
            handler.post(stopRunnable);
    }
    /**
     * True only when a running service's class name equals the FingerService class name; the
     * strserv process is checked separately through getServicePid.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service == null || service.service == null) {
                continue;
            }

            String strClass = service.service.getClassName();
            if (strClass != null) {
                if (strClass.equals("com.x0.strai.frep.FingerService") ) {
                    return true;
                }
            }
        }

        return false;
    }
    private static boolean isMainThread() {
        return (Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper());
    }
    /**
     * Sets starting before any work, so onResume and the inetkey listener hold off until
     * initRunnable clears it. The progress dialog isn't shown for a finishing activity.
     */
    private void bootService() {
        starting = true;
        if (isMainThread()) {
            if (!isFinishing() && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = ProgressDialog.show(this, "", getText(R.string.toast_bootingup), true, false, null);
            }

            Thread initThread = new Thread(null, initRunnable, "initbinary");
            initThread.start();
        } else {
            initRunnable.run();
        }
    }

    /**
     * Used by the service button: starts the service when FingerService is not running, otherwise
     * calls setupRequiredCheck.
     */
    protected void ensureServiceRunning() {
        if (!isServiceRunning()) {
            startService2();
        } else {
            setupRequiredCheck();
        }
    }
    protected void launchManager(Bundle extras) {
        openManager(extras);
    }
    protected void openSettings() {
        Intent intent = new Intent(this, StrSettings.class);
        startActivity(intent);
    }
    /**
     * The settings screen opens as a new task kept out of recents, the same flags as the overlay
     * and usage access screens use.
     */
    protected void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
            Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
    protected void openOverlaySettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .setData(Uri.parse("package:" + getPackageName()))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        }
    }
    protected void openUsageAccessSettings() {
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    // Resource
    private int resolveThemeAttr(int attrId, int defaultId) {
        TypedValue tv = new TypedValue();
        boolean found = getTheme().resolveAttribute(attrId, tv, true);
        if (found) {
            int resId = tv.resourceId;
            if (resId != 0) {
                return resId;
            } else {
                switch (tv.type) {
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                    int color = tv.data;
                    return color;
                }
            }
        }
        return defaultId;
    }


    /**
     * The language preference is read from the base context because the activity's own resources
     * don't exist yet; an empty string is passed when none is stored.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AndroidUtils.withLocale(newBase,
            newBase.getSharedPreferences("frepsettings", MODE_PRIVATE).getString("language", "")));
    }
    /**
     * Toggles, the tip text, the rest-step text and the info text react on every tap. The
     * remaining buttons run only when more than 500 ms have passed since the previous click of any
     * view, for example a tap at 1000 ms and another at 1300 ms runs only the first. The click
     * time is updated either way.
     */
    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (v == simpleToggle) {
            selectQuickToggle(simpleToggle);
        } else if (v == singleToggle) {
            selectQuickToggle(singleToggle);
        } else if (v == progressToggle) {
            selectQuickToggle(progressToggle);
        } else if (v == statementText) {
            pickTip();
            statementText.setText(tipText);
        } else if (v == restStepText) {
            // Opens the settings screen for the first missing requirement, in the same order
            // updateUi uses to pick the rest-step text.
            if (needsOverlayPermission()) {
                openOverlaySettings();
            } else {
                int appListMode = getAppListMode();
                if (appListMode == 1 || appListMode == 3) {
                    openAccessibilitySettings();
                } else if (appListMode == 2) {
                    openUsageAccessSettings();
                }
            }
        } else if (v == infoText) {
            infoText.setVisibility(View.GONE);
        } else if (now - lastClickTime > 500) {
            if (v == serviceButton) {
                ensureServiceRunning();
                updateUi();
            } else if (v == manageButton) {
                openManager(null);
            } else if (v == appFilterButton) {
                openAppFilter();
            } else if (v == optionButton) {
                openSettings();
            } else if (v == deviceButton) {
                openDeviceInfo();
            } else if (v == unlockButton) {
                // the button reads "skin" where root mode can't be enabled: it opens the theme picker
                if (!setRootEnabled(unlocked))
                    showThemeDialog();
            } else {
                AndroidUtils.showToast(handler, appContext, "Currently Not Supported", Toast.LENGTH_LONG);
            }
        }
        lastClickTime = now;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A layout change that keeps the orientation is not rebuilt; an orientation change
        // reapplies the language and rebinds every view field to the new layout.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            AndroidUtils.setAppLanguage(getBaseContext(), prefs.getString("language", ""));
            setContentView(R.layout.main);
            bindViews();
        }
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Order matters: preferences first, then cpuAbi and the theme, which must be set before
     * setContentView inflates the layout. Saved root state, the pid files and the binary links
     * follow. bindViews needs unlocked already set, and bootService runs last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        starting = true;
        startRequested = false;

        this.prefs = getSharedPreferences("frepsettings", MODE_PRIVATE);
        // An empty saved value means no binary was installed yet, so the ABI is picked from the
        // supported list on SDK 21 and later.
        cpuAbi = prefs.getString("strservcpu", "");
        if (cpuAbi == null || cpuAbi.length() <= 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                cpuAbi = pickCpuAbi(Build.SUPPORTED_ABIS, sdkInt);
            } else {
                cpuAbi = Build.CPU_ABI;
            }
        }

        setupVersion = prefs.getInt("setupver", -1);
        setTheme(SelectThemeView.resolveThemeResource(prefs.getInt("themenum", 0), R.style.BaseTheme));
        AndroidUtils.setAppLanguage(getBaseContext(), prefs.getString("language", ""));

        setContentView(R.layout.main);
        initViews();
        if (getActionBar() != null)
            getActionBar().setHomeButtonEnabled(false);
        orientation = getResources().getConfiguration().orientation;

        prefs.edit().putLong("utility", System.currentTimeMillis()).commit();
        rootState = prefs.getInt("isrooted", -1);
        rootMode = prefs.getInt("rootmode", 0);
        enforcing = Shell.isSelinuxEnforcing();
        // Writes the defaults once so later reads of continuerec and list_recperiod find a value.
        if (!prefs.contains("continuerec"))
            saveContinueRec(0);
        if (!prefs.contains("list_recperiod"))
            saveRecPeriod("4");

        // Deletes the pid file in the directory chosen by !sdkBelow24, then checks the one in
        // getBinDir, which may be another directory.
        deletePidFile();
        managePidFile(false);
        updateBinaryLinks(
            ServerUtil.isConnectionEnabled(prefs, enforcing, sdkBelow24, (rootState == 1)));
        launchIntent = getIntent();
        if (launchIntent != null)
            intentHandled = false;

        setUnlocked();
        bindViews();
        prefs.registerOnSharedPreferenceChangeListener(this);

        bootService();
    }
    /**
     * Item ids are what onOptionsItemSelected dispatches on. The ABI submenu uses id 10 and its
     * entries 11 plus the list position; empty ABI names are skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.s_menu_resetroot);
        menu.add(0, 8, 0, R.string.s_menu_calibration);
        if (Build.VERSION.SDK_INT >= 23) {
            if (!AndroidUtils.hasStoragePermission(this))
                menu.add(0, 3, 0, R.string.s_menu_requeststoragepermission);
        }
        menu.add(0, 2, 0, R.string.s_menu_sendstop);
        menu.add(0, 4, 0, R.string.s_menu_forcestop);
        menu.add(0, 9, 0, R.string.s_menu_reputbinary);

        if (Build.VERSION.SDK_INT >= 21) {
            ArrayList<String> abis = new ArrayList<String>();
            int count = collectAbis(abis, Build.SUPPORTED_ABIS, sdkInt);
            // The submenu appears only when collectAbis reports more than one ABI.
            if (count > 1) {
                SubMenu archmenu = menu.addSubMenu(0, 10, 0, R.string.s_menu_switchabi);
                for (int i = 0; i < abis.size(); i++) {
                    if (abis.get(i) != null && abis.get(i).length() > 0) {
                        MenuItem architem = archmenu.add(0, 11 + i, 0, abis.get(i));
                        architem.setCheckable(true);
                        if (cpuAbi != null)
                            architem.setChecked(cpuAbi.equals(abis.get(i)));
                    }
                }
            }
        }

        menu.add(0, 5, 0, R.string.s_menu_supportsite);
        menu.add(0, 6, 0, R.string.s_menu_tutorialsite);
        menu.add(0, 7, 0, R.string.s_menu_faqsite);
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 1) {
            showRootModeDialog();
        } else if (id == 8) {
            showCalibration(true);
        } else if (id == 4) {
            if (dialog != null && dialog.isShowing())
                return super.onOptionsItemSelected(item);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.s_dialog_confirm)
                .setMessage(R.string.s_dialog_terminateserv)
                .setCancelable(true)
                .setPositiveButton(R.string.s_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean stopped = killServer((rootState == 1));
                            if (stopped) {
                                cleanupServer(MainActivity.this);
                                try { Thread.sleep(200); } catch (InterruptedException e) {}
                                AndroidUtils.showToast(handler, appContext, R.string.toast_forcestop, Toast.LENGTH_LONG);
                                createPidFile();
                                updateUi();
                            } else {
                                AndroidUtils.showToast(handler, appContext, R.string.toast_failforcestop, Toast.LENGTH_LONG);
                            }
                        }
                })
                .setNegativeButton(R.string.s_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                })
                .create();
            dialog.show();
        } else if (id == 9) {
            // Stops a running server first and gives up with a toast if it won't stop. Then the
            // binary is written again and the state becomes updated or invalid.
            if (getServicePid() > 0) {
                boolean stopped = killServer((rootState == 1));
                if (stopped)  {
                    cleanupServer(this);
                    try { Thread.sleep(200); } catch (InterruptedException e) {}
                    AndroidUtils.showToast(handler, appContext, R.string.toast_forcestop, Toast.LENGTH_LONG);
                } else {
                    AndroidUtils.showToast(handler, appContext, R.string.toast_failforcestop, Toast.LENGTH_LONG);
                    return super.onOptionsItemSelected(item);
                }
            }
            createPidFile();
            resetBinary();
            updateUi();
        } else if (id == 2) {
            // Sends the 'S' request through sendStatusRequest and shows the send-stop toast.
            sendStatusRequest();
            AndroidUtils.showToast(handler, appContext, R.string.toast_sendstop);
        } else if (id == 3) {
            AndroidUtils.requestStoragePermission(this, 0, 0);
        } else if (id == 5) {
            int resId = R.string.uri_support;
            openUri(resId);
        } else if (id == 6) {
            int resId = R.string.uri_tutorial;
            openUri(resId);
        } else if (id == 7) {
            int resId = R.string.uri_faq;
            openUri(resId);
        } else { //ArchItem
            int position = item.getItemId();
            if (position >= 11) {
                if (Build.VERSION.SDK_INT >= 21) {
                    position -= 11;
                    String altAbi = cpuAbi;
                    ArrayList<String> abis = new ArrayList<String>();
                    int count = collectAbis(abis, Build.SUPPORTED_ABIS, sdkInt);
                    if (count > 1 && position < abis.size()) {
                        altAbi = abis.get(position);
                    }
                    if (altAbi != null && (cpuAbi == null || !altAbi.equals(cpuAbi))) {
                        switchCpuAbi(altAbi);
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * A string that no installed app can open ends with a toast instead of an exception.
     */
    protected void openUri(int resId) {
        if (resId < 0)
            return;
        String uriText = getText(resId).toString();
        if (uriText == null)
            return;
        Uri uri = Uri.parse(uriText.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AndroidUtils.showToast(handler, appContext, R.string.toast_failtoopenuri, Toast.LENGTH_LONG);
        }
    }
    /**
     * Returns true when the intent was consumed and the activity finishes. A VIEW with a file
     * scheme passes the path to the manager as importfile; any other scheme shows an invalid-URI
     * toast.
     */
    protected boolean handleIntent(Intent intent) {
        if (intent == null)
            return false;
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && data.getScheme() != null) {
            if (data.getScheme().equals("file")) {
                Bundle extras = new Bundle();
                extras.putString("importfile", data.getPath());
                launchManager(extras);
            } else {
                AndroidUtils.showToast(handler, appContext, R.string.toast_invaliduri);
            }
            finish();
            return true;
        }
        String shortcutClass = intent.getStringExtra("shortcutclass");
        // initonly writes closefinish when the service runs, then waits up to 26 times 300 ms,
        // about 7.8 s, for it to stop before finishing; this branch still returns false.
        if (intent.getBooleanExtra("initonly", false)) {
            if (isServiceRunning()) {
                prefs.edit().putLong("closefinish", System.currentTimeMillis()).commit();
            }
            try {
                for (int i = 0; i < 26 && isServiceRunning(); i++) {
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {}
            finish();
        } else if (intent.getBooleanExtra("wakeuponly", false)) {
            prefs.edit().putLong("dbupdate", System.currentTimeMillis()).commit();
            if (!isServiceRunning()) {
                startService2();
            }
            if (serviceState != 128) {
                try {
                    for (int i = 0; i < 26 && !isServiceRunning(); i++) {
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {}
            }
            finish();
            return true;
        } else if (shortcutClass != null) {
            if (shortcutClass.equals("Manager")) {
                launchManager(intent.getExtras());
            }
            finish();
            return true;
        }
        return false;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the storage item once permission is granted and rechecks the ABI entries by
        // title, since cpuAbi may have changed since the menu was built.
        if (Build.VERSION.SDK_INT >= 21) {
            if (menu == null)
                return super.onPrepareOptionsMenu(menu);
            final int count = menu.size();
            for (int i = 0; i < count; i++) {
                MenuItem item = menu.getItem(i);
                final int id = item.getItemId();
                if (id == 3) {
                    if (!item.isEnabled())
                        continue;
                    if (AndroidUtils.hasStoragePermission(this))
                        item.setEnabled(false);
                } else if (id == 10) {
                    if (item.hasSubMenu()) {
                        SubMenu subMenu = item.getSubMenu();
                        final int count2 = subMenu.size();
                        for (int j = 0; j < count2; j++) {
                            MenuItem subItem = subMenu.getItem(j);
                            if (subItem == null)
                                continue;
                            CharSequence title = subItem.getTitle();
                            boolean checked = (cpuAbi != null && title != null &&
                                cpuAbi.equals(title.toString()));
                            subItem.setChecked(checked);
                        }
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        // Drops any delayed refresh posted by the laststopped listener so it can't run after
        // destruction.
        handler.removeCallbacks(refreshRunnable);
        if (handlerThread != null) {
            // quitSafely is used where available, from SDK 18; older systems only have quit.
            if (Build.VERSION.SDK_INT >= 18)
                handlerThread.quitSafely();
            else
                handlerThread.quit();
        }
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent newIntent) {
        launchIntent = newIntent;
        if (launchIntent != null)
            intentHandled = false;
        super.onNewIntent(newIntent);
    }
    @Override
    protected void onPause() {
        // The progress dialog and any open dialog are closed, and the preference listener stops
        // until onResume registers it again.
        dismissProgress();
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // For a device known to be unrooted, the ServerLink instance for the current mode is
        // refreshed before anything uses it.
        if (rootState != -1 && rootState != 1) {
            updateServerConfig();
        }

        pickTip();
        setUnlocked();

        // Skipped while bootService is still running, since initRunnable refreshes the UI and
        // starts the server itself when it finishes.
        if (!starting) {
            prefs.registerOnSharedPreferenceChangeListener(this);
            updateUi();
            int mode = getServerConnection().getMode();
            if (mode == 3 && (prefs != null)) {
                getServerConnection().updateKey(ServerUtil.getInetKey(prefs));
            }
        }

        boolean handled = false;
        if (!intentHandled) {
            intentHandled = true;
            handled = handleIntent(launchIntent);
        }

        // Starts the server automatically only when booting is done, no intent was consumed,
        // FingerService isn't running and overlay permission is granted.
        if (!starting && !handled && !isServiceRunning() && !needsOverlayPermission()) {
            startService2();
        }

        super.onResume();
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Enforces a minimum progress of 2. The nested setProgress re-enters this method once with
        // 2 before the value is saved.
        if (seekBar.getProgress() < 2)
            seekBar.setProgress(2);
        onSeekChanged(seekBar);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() < 2)
            seekBar.setProgress(2);
        onSeekChanged(seekBar);
    }
    /**
     * Saves the value for the current progress and updates the label to match.
     */
    private void onSeekChanged(SeekBar seekBar) {
        if (seekBar == recPeriodSeekBar) {
            int period_i = getRecPeriodProgress();
            String period = getRecPeriodValue(period_i);
            setRecPeriodText(period_i);
            saveRecPeriod(period);
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // lastbootup refreshes at once; laststopped refreshes after 400 ms. inetkey passes the new
        // key to the connection and, when idle and not running, refreshes or starts the service.
        if ("lastbootup".equals(key)) {
            updateUi();
        } else if ("laststopped".equals(key)) {
            handler.postDelayed(refreshRunnable, 400);
        } else if ("inetkey".equals(key)) {
            getServerConnection().updateKey(ServerUtil.getInetKey(sharedPreferences));
            if (!(starting) && !(isServiceRunning())) {
                if (needsOverlayPermission()) {
                    updateUi();
                } else if (!startRequested) {
                    startService2();
                }
            }
            // Clearing this ends waitForServiceStart's loop in startRunnable.
            startupInProgress = false;
        }
    }


}

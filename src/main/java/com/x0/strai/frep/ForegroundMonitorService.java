/*
 * Abstract service that detects which app is in the foreground, reports changes to subclasses
 * through onIntentChanged, and passes selected broadcasts on through onBroadcastReceived. The mode
 * chooses how detection works: 1 polls running processes, 2 walks running tasks, 3 reacts to
 * package-change local broadcasts, and 4 reads usage events. getMode uses the override set by
 * setMode, or else a default picked from the SDK level. updateForegroundApp is the polling entry
 * point; the mode 1, 2 and 4 paths compare the detected Intent with currentIntent by filterEquals,
 * report it when they differ, and then store it. An active call replaces the detected app with
 * callScreenIntent, and onCreate must run first because polling uses the ActivityManager and
 * process monitor it obtains.
 */
package com.x0.strai.frep;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

public abstract class ForegroundMonitorService extends Service {

   /**
    * A package in this list is reported as the fixed storeIntent rather than as an Intent built
    * from the package name.
    */
   private static final String[] storePackages = {
      "com.android.vending"
   };
   private static final Intent storeIntent = (new Intent())
      .setClassName("com.android.vending", "com.android.vending");

   /**
    * This Intent is reported in place of the detected app while a call is ringing or off-hook.
    */
   private static final Intent callScreenIntent = (new Intent())
      .setClassName("CallScreen", "CallScreen");

   private ActivityManager activityManager;
   private ProcessMonitor appChecker = null;
   /**
    * 0 means no override, so getMode falls back to getDefaultMode.
    */
   private int modeOverride = 0;

   protected List<ActivityManager.RecentTaskInfo> runningTasks = null;
   protected Intent currentIntent = null;
   private boolean callActive = false;

   /**
    * src is "Recent" for a newly detected app, "Stopped" when nothing is found, or "UsageStatsOff"
    * or "AccServOff" when access is lost; every call here passes "INTTOP" as evt.
    */
   protected abstract void onIntentChanged(Intent i, String src, String evt);
   protected abstract void onBroadcastReceived(Intent i, String src, String evt);

   protected boolean enabled = true;
   private boolean started = false;

   private TelephonyManager telephonyManager = null;

   private TelephonyManager getTelephonyManager() {
      if (telephonyManager == null) {
         telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
      }
      return telephonyManager;
   }

   private AppOpsManager appOpsManager = null;
   private IntentFilter packageChangeFilter =
      new IntentFilter("com.x0.strai.frep.action.PKGCHANGED");
   /**
    * In mode 3 only, each package-change broadcast becomes an Intent with that package and an
    * empty class name, or storeIntent for store packages. It is reported only when no call is
    * active and it differs from currentIntent.
    */
   private BroadcastReceiver packageChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent == null || intent.getAction() == null) return;
         if (!intent.getAction().equals("com.x0.strai.frep.action.PKGCHANGED")) return;
         // only process change events in accessibility mode
         if (getMode() != 3) return;
         String pkg = intent.getStringExtra("pkgname");
         if (pkg == null) return;
         boolean isStore = false;
         for (int i=0; i < storePackages.length; ++i) {
            if (pkg.equals(storePackages[i])) {
               isStore = true;
               break;
            }
         }
         Intent i = (isStore)? ForegroundMonitorService.storeIntent :
            (new Intent()).setClassName(pkg, "");

         if (!callActive && (i != null || currentIntent != null)) {
            if (i == null) onIntentChanged(null, "Stopped", "INTTOP");
            else if (currentIntent == null || !(currentIntent.filterEquals(i)))
               onIntentChanged(i, "Recent", "INTTOP");
         }

         // This is stored even during a call, so that updateForegroundApp can report it again when
         // the call ends.
         currentIntent = i;
      }
   };

   private UsageStatsManager usageStatsManager = null;
   long lastQueryEnd = 0L;
   long lastEventStamp = 0L;
   UsageEvents.Event usageEvent = null;
   /**
    * Mode-4 path for SDK 24 and up; callEnded is the call state from the previous poll. The query
    * window starts 5 s before when, moves back to 5 s before the previous query end if that is
    * earlier, and is never earlier than lastEventStamp. First call at T: lastQueryEnd becomes
    * T-86,400,000, so the query starts at T-86,405,000. A second call at T+2000 starts at T-3000,
    * raised to lastEventStamp if that is later.
    */
   private void checkUsageEvents(long when, boolean callEnded) {
      if (android.os.Build.VERSION.SDK_INT < 24) return;
      // On the first poll of a new call (active now but not on the previous poll), the call screen
      // is reported with no query. Later polls during the same call go on to query events.
      if (callActive && !callEnded) {
         onIntentChanged(callScreenIntent, "Recent", "INTTOP");
         return;
      }
      if (usageStatsManager == null) {
         usageStatsManager = (UsageStatsManager)
            getSystemService(Context.USAGE_STATS_SERVICE);
         lastQueryEnd = when - 24L*60*60*1000L; // a day ago
      }
      long qbegin = when - 5000L; // a little (5s) earlier
      if (lastQueryEnd < qbegin) qbegin = lastQueryEnd - 5000L;
         // watch a little before previous request
      if (lastEventStamp != 0L) {
         if (qbegin < lastEventStamp) qbegin = lastEventStamp;
         // don't query same result twice
      }
      UsageEvents events = usageStatsManager.queryEvents(qbegin, when);
      if (usageEvent == null) usageEvent = new UsageEvents.Event();
      String pkg = null, evt = null;
      boolean gotEvent = false;
      // Only the last MOVE_TO_FOREGROUND event with a package is kept, and the one Event object is
      // reused for every read. Its stamp plus 1 ms becomes the earliest start of the next query,
      // so the same event is not reported twice.
      while (events.hasNextEvent()) {
         if (!events.getNextEvent(usageEvent)) continue;

         if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            if (usageEvent.getPackageName() == null) continue;
            // keep the latest event...
            pkg = usageEvent.getPackageName();
            evt = usageEvent.getClassName();
            // inc stamp to not reprocess the same event
            lastEventStamp = usageEvent.getTimeStamp() + 1L;
            gotEvent = true;
         }
      }
      lastQueryEnd = when;
      // With no new event, the stored app is reported again only when the call from the previous
      // poll has just ended.
      if (!gotEvent) {
         if (callEnded && !callActive && currentIntent != null)
            onIntentChanged(currentIntent, "Recent", "INTTOP");
         return;
      }
      boolean isStore = false;
      for (int i=0; i < storePackages.length; ++i) {
         if (pkg.equals(storePackages[i])) {
            isStore = true;
            break;
         }
      }
      Intent nextIntent = (isStore)? ForegroundMonitorService.storeIntent :
         (new Intent()).setClassName(pkg, evt);
      // Besides reporting a changed app, this also reports the same app again right after a call
      // ends, since the call screen was reported in between.
      if (currentIntent == null || !(currentIntent.filterEquals(nextIntent)) ||
            (callEnded && !callActive))
         onIntentChanged(nextIntent, "Recent", "INTTOP");

      currentIntent = nextIntent;
   }

   /**
    * Acts only in mode 3. Enabling unregisters and then registers the package-change receiver, so
    * it is never registered twice, and writes "active" true plus a request timestamp to the
    * "accserv" preferences. Disabling writes false and unregisters the receiver.
    */
   private void updateAccessibilityState(boolean enabled) {
      if (enabled) {
         if (getMode() == 3) {
            LocalBroadcastManager b = LocalBroadcastManager.getInstance(this);
            if (b != null) {
               // re-register the package change receiver
               b.unregisterReceiver(packageChangeReceiver);
               b.registerReceiver(packageChangeReceiver, packageChangeFilter);
            }
            SharedPreferences sp =
               getSharedPreferences("accserv", MODE_PRIVATE);
            sp.edit().putBoolean("active", true).commit();
            sp.edit().putLong("request", System.currentTimeMillis()).commit();
         }
      } else {
         if (getMode() == 3) {
            getSharedPreferences("accserv", MODE_PRIVATE)
               .edit().putBoolean("active", false).commit();
            LocalBroadcastManager b = LocalBroadcastManager.getInstance(this);
            if (b!= null) b.unregisterReceiver(packageChangeReceiver);
         }
      }
   }

   /**
    * Mode-1 path: the first process whose first package is non-null and whose pid the process
    * monitor calls high priority becomes an Intent with that package and an empty class. Later
    * processes are ignored.
    */
   private void pollRunningProcesses(long now) {
      Intent intent = null;
      List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo info : procs) {
         if (info == null || info.pkgList == null ||
            info.pkgList.length <= 0 || info.pkgList[0] == null) continue;

         if (!appChecker.isPidHighPriority(info.pid)) continue;

         boolean isStore = false;
         for (int i = 0; i < storePackages.length; ++i) {
            if (info.pkgList[0].equals(storePackages[i])) {
               isStore = true;
               break;
            }
         }

         intent = (isStore) ? ForegroundMonitorService.storeIntent :
            (new Intent()).setClassName(info.pkgList[0], "");
         break;
      }

      if (callActive) intent = ForegroundMonitorService.callScreenIntent;

      // Reports "Stopped" when nothing is found now but something was before; otherwise it reports
      // only when the Intent changed.
      if (intent != null || currentIntent != null) {
         if (intent == null)
            onIntentChanged(null, "Stopped", "INTTOP");
         else if (currentIntent == null || !(currentIntent.filterEquals(intent))) {
            onIntentChanged(intent, "Recent", "INTTOP");
         }
      }

      currentIntent = intent;
   }

   /**
    * Ringing and off-hook both count as an active call; idle and any other state do not.
    */
   private boolean hasActiveCall() {
      if (getTelephonyManager() == null) return false;
      int state = getTelephonyManager().getCallState();
      switch (state) {
         case TelephonyManager.CALL_STATE_RINGING:
         case TelephonyManager.CALL_STATE_OFFHOOK:
            return true;
         default:
           return false;
      }
   }

   /**
    * Below SDK 24, or when the op mode is anything other than MODE_ALLOWED, such as default or
    * ignored, access counts as missing.
    */
   private boolean hasUsageStatsAccess() {
      if (android.os.Build.VERSION.SDK_INT < 24) return false;
      if (appOpsManager == null) appOpsManager =
          (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
      if (appOpsManager == null) return false;
      int mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), getPackageName());
      return (mode == AppOpsManager.MODE_ALLOWED);
   }


   /**
    * Threads without a Looper give false; Toasts in setMode are shown only when this is true.
    */
   protected static boolean isMainThread() {
      return (Looper.myLooper() != null &&
         Looper.myLooper() == Looper.getMainLooper());
   }

   // modes: 1 = process poll, 2 = running tasks, 3 = accessibility, 4 = usage stats
   static int getDefaultMode() {
      // SDK above 21 gives mode 3, exactly 21 gives mode 1, and lower levels give mode 2, so mode
      // 4 is reached only through setMode.
      if (android.os.Build.VERSION.SDK_INT > 21)
         return 3;
      else if (android.os.Build.VERSION.SDK_INT >= 21)
         return 1;
      return 2;
   }


   /**
    * Call state is refreshed first, so oldActive holds the previous poll's state for the
    * call-start and call-end checks.
    */
   public void updateForegroundApp(long now) {
      boolean oldActive = callActive;
      callActive = hasActiveCall();

      int mode = getMode();
      // In mode 3, a call start reports the call screen and a call end reports the stored
      // currentIntent again; currentIntent itself is left unchanged.
      if (mode == 3) {
         // accessibility mode: only report call state changes here
         Intent i = null;
         if (callActive && !oldActive) {
            i = ForegroundMonitorService.callScreenIntent;
            onIntentChanged(i, "Recent", "INTTOP");
         } else if (oldActive && !callActive) {
            onIntentChanged(currentIntent, "Recent", "INTTOP");
         }
         return;
      } else if (mode == 1) {
         // process poll
         pollRunningProcesses(now);
         return;
      } else if (mode == 4) {
         // usage stats
         checkUsageEvents(now, oldActive);
         return;
      }

      // The task-walk path below handles mode 2 and any other mode value, looking at up to 32
      // tasks.
      List<ActivityManager.RunningTaskInfo> taskInfo =
            activityManager.getRunningTasks(32);

      boolean gotPreHC = false;
      Intent result = null;
      ActivityManager.RunningTaskInfo baseInfo = null;
      List<ActivityManager.RunningAppProcessInfo> procs = null;

      if (taskInfo != null) {
         // Tasks are taken from the front and removed as they are checked, and tasks with no
         // running activity are skipped. The first running task becomes baseInfo, and later tasks
         // whose base is the phone CallScreen are dropped. A task is accepted when its base or top
         // package is high priority, or when an "android.process.acore" process whose first
         // package is the base package has a high-priority pid; that pid is then registered.
         wmloop: while (taskInfo.size() > 0) {
            if (taskInfo.get(0).numRunning > 0) {
               ComponentName base = taskInfo.get(0).baseActivity;
               ComponentName top = taskInfo.get(0).topActivity;
               if (base == null && top == null) {
                  taskInfo.remove(0);
                  continue wmloop;
               }

               String basePkg = null;
               String baseCls = null;
               if (base != null) {
                  basePkg = base.getPackageName();
                  baseCls = base.getClassName();
               }
               String topPkg = null;
               String topCls = null;
               if (top != null) {
                  topPkg = top.getPackageName();
                  topCls = top.getClassName();
               }
               if (baseInfo == null) {
                  baseInfo = taskInfo.get(0);
               } else {
                  if (basePkg != null && baseCls != null &&
                        basePkg.equals("com.android.phone") &&
                        baseCls.endsWith("CallScreen")) {
                     taskInfo.remove(0);
                     continue wmloop;
                  }
               }

               // When a task is accepted through its base package or a process match, the top
               // activity is preferred if there is one, and otherwise the base activity is used.
               if (basePkg != null && appChecker.isRunningHighPriority(
                     basePkg, now, true)) {
                  if (top != null) {
                     result = (new Intent()).setClassName(topPkg, topCls);
                  } else {
                     result = (new Intent()).setClassName(basePkg, baseCls);
                  }
                  break wmloop;
               }
               if (topPkg != null && appChecker.isRunningHighPriority(
                     topPkg, now, true)) {
                  result = (new Intent()).setClassName(topPkg, topCls);
                  break wmloop;
               }

               if (basePkg != null) {
                  if (procs == null) {
                     procs = activityManager.getRunningAppProcesses();
                  }
                  boolean appFound = false;
                  for (ActivityManager.RunningAppProcessInfo info : procs) {
                     if ("android.process.acore".equals(info.processName) &&
                           info.pkgList.length > 0 && basePkg.equals(info.pkgList[0]) &&
                           appChecker.isPidHighPriority(info.pid)) {
                        appFound = true;
                        appChecker.registerPid(basePkg, info.pid);
                        break;
                     }
                  }
                  if (appFound) {
                     if (top != null) {
                        result = (new Intent()).setClassName(topPkg, topCls);
                     } else {
                        result = (new Intent()).setClassName(basePkg, baseCls);
                     }
                     break wmloop;
                  }
               }

               // This is reached when a running task was checked and not accepted.
               gotPreHC = true;
            }

            taskInfo.remove(0);
         }

         // If no task was accepted, the top activity of the first running task is used.
         if (result == null && baseInfo != null && baseInfo.topActivity != null) {
            // fall back to the top activity of the most recent task
            result = (new Intent()).setClassName(
                  baseInfo.topActivity.getPackageName(),
                  baseInfo.topActivity.getClassName());
         }
      }

      // Once any task was passed over, a high-priority store package replaces whatever result was
      // found.
      if (gotPreHC) {
         for (String pkg : storePackages) {
            if (appChecker.isRunningHighPriority(pkg, now, true)) {
               result = ForegroundMonitorService.storeIntent;
               break;
            }
         }
      }

      if (callActive) {
         result = ForegroundMonitorService.callScreenIntent;
      }
      // Reports "Stopped" when nothing is detected but something was before; otherwise it reports
      // only on change.
      if (result != null || currentIntent != null) {
         if (result == null)
            onIntentChanged(null, "Stopped", "INTTOP");
         else if (currentIntent == null || !currentIntent.filterEquals(result))
            onIntentChanged(result, "Recent", "INTTOP");
      }

      currentIntent = result;
   }

   /**
    * Always false outside mode 4. When access is missing and stop is set, "UsageStatsOff" is
    * reported if an app was current, and currentIntent is cleared.
    */
   protected boolean isUsageStatsDenied(boolean stop) {
      if (getMode() != 4) return false;

      boolean denied = !hasUsageStatsAccess();
      if (denied && stop) {
      if (currentIntent != null)
            onIntentChanged(null, "UsageStatsOff", "INTTOP");
         currentIntent = null;
      }

      return denied;
   }

   /**
    * Mode-3 counterpart of isUsageStatsDenied: it checks that this package's accessibility service
    * is enabled and reports "AccServOff" on loss.
    */
   protected boolean isAccServiceDenied(boolean stop) {
      if (getMode() != 3) return false;

      boolean denied = !AndroidUtils.isAccessibilityServiceEnabled(
         this, getPackageName(), false);
      if (denied && stop) {
         if (currentIntent != null)
            onIntentChanged(null, "AccServOff", "INTTOP");
         currentIntent = null;
      }

      return denied;
   }

   protected int getAppCheckMode() {
      return appChecker.getCpuUsage();
   }

   boolean isCallActive() { return callActive; }

   int getModeOverride() { return modeOverride; }

   @Override
   public void onCreate() {
      super.onCreate();
      // The process monitor and ActivityManager fetched here are used by the mode 1 and mode 2
      // polling paths.
      appChecker = ProcessMonitor.getInstance(this);
      activityManager = (ActivityManager)
         this.getSystemService(Context.ACTIVITY_SERVICE);
   }

   @Override
   public void onDestroy() {
      updateAccessibilityState(false);
      // actionReceiver is registered only by startMonitoring, so that call must come before the
      // service is destroyed, or unregisterReceiver throws IllegalArgumentException.
      unregisterReceiver(actionReceiver);
      super.onDestroy();
   }

   // override the detection mode (0 = default) and re-register the package change receiver
   void setMode(int mode) {
      modeOverride = mode;
      // The receiver is always unregistered first and registered again only in mode 3, and the
      // "active" preference follows the new mode. Warning Toasts about a missing accessibility
      // service or usage access appear only on the main thread.
      LocalBroadcastManager b = LocalBroadcastManager.getInstance(this);
      if (b != null) {
         b.unregisterReceiver(packageChangeReceiver);
         if (getMode() == 3) {
            b.registerReceiver(packageChangeReceiver, packageChangeFilter);
            getSharedPreferences("accserv", MODE_PRIVATE)
               .edit().putBoolean("active", true).commit();
            if (!AndroidUtils.isAccessibilityServiceEnabled(
                  this, getPackageName(), false) && isMainThread())
               Toast.makeText(this, R.string.toast_require_accservice,
                  Toast.LENGTH_LONG).show();
         } else {
            getSharedPreferences("accserv", MODE_PRIVATE)
               .edit().putBoolean("active", false).commit();
         }
      }
      if (getMode() == 4 && !hasUsageStatsAccess() &&
            isMainThread())
         Toast.makeText(this, R.string.toast_require_usagestats,
            Toast.LENGTH_LONG).show();
   }

   //determine effective behavior mode
   int getMode() {
      return (modeOverride == 0) ? getDefaultMode() : modeOverride;
   }

   // process poll or accessibility mode
   boolean isProcessOrAccessMode() {
      int mode = getMode();
      return (mode == 1 ||
            mode == 3);
   }


   /**
    * Maps each known action to a short event code and forwards it with src "Broadcast"; any action
    * not listed gets "RECV".
    */
   private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String a = intent.getAction();
         String evt = "RECV";
         if (a.equals(Intent.ACTION_HEADSET_PLUG)) {
            evt = "RECVHEAD";
         } else if (a.equals("android.intent.action.LOCALE_CHANGED")) {
            evt = "RECVLOCL";
         } else if (a.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            evt = "RECVAIPL";
         } else if (a.equals("android.intent.action.DOCK_EVENT")) {
            evt = "RECVDOCK";
         } else if (a.equals("android.intent.action.SCREEN_OFF")) {
            evt = "SCRNOFF";
         } else if (a.equals("android.intent.action.SCREEN_ON")) {
            evt = "SCRNON";
         } else if (a.equals(Intent.ACTION_MEDIA_BUTTON)) {
            evt = "MEDIABT";
         } else if (a.equals(Intent.ACTION_CAMERA_BUTTON)) {
            evt = "CAMERAB";
         } else if (a.equals("com.x0.strai.frep.action.NOTIFICATION")) {
            evt = "RECVSELF";
         } else if (a.equals("com.x0.strai.frep.action.SILENTNOTIF")) {
            evt = "RECVSEL2";
         } else if (a.equals("com.x0.strai.frep.action.PROTECTCLASS")) {
            evt = "RECVSTOP";
         } else if (a.equals("com.x0.strai.frep.action.MANAGECURRENT")) {
            evt = "RECVMANG";
         } else if (a.equals("com.x0.strai.frep.action.EDITCURRENT")) {
            evt = "RECVEDIT";
         } else if (a.equals("com.x0.strai.frep.action.SWITCHAUTO")) {
            evt = "RECVSWCH";
         } else {
            evt = "RECV";
         }
         onBroadcastReceived(intent, "Broadcast", evt);
      }
   };

   /**
    * Starting at -4 puts the stored level in bucket -1, so the first broadcast always stores a
    * level; plugState -1 makes the first broadcast report the plug state.
    */
   private int batteryLevel = -4;
   private int plugState = -1;
   private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) ) {
            int newstate = intent.getIntExtra(
               android.os.BatteryManager.EXTRA_PLUGGED, 0);
            int newlevel = intent.getIntExtra(
               android.os.BatteryManager.EXTRA_LEVEL, 0);
            // Only a change of plug state is reported: 0 gives "RECVPLG0", 1 gives "RECVPLGA", 2
            // gives "RECVPLGU", and any other value gives "RECVPLG".
            if (plugState != newstate) {
               String evt = "RECVPLG";
               if (newstate == 0) evt = "RECVPLG0"; // battery
               else if (newstate == 1) evt = "RECVPLGA"; // AC
               else if (newstate == 2) evt = "RECVPLGU"; // USB
               onBroadcastReceived(intent, "Broadcast", evt);
               plugState = newstate;
            }
            // The level is stored only when it moves into another band of 4: from 57 to 59 both
            // are band 14 and nothing changes, while 60 is band 15 and is stored.
            if (batteryLevel / 4 != newlevel / 4) {
               batteryLevel = newlevel;
            }
         }
      }
   };

   public void startMonitoring() {
      // Mode-3 setup runs first, and then the receiver for the app's own actions and screen on/off
      // is registered.
      updateAccessibilityState(true);
      IntentFilter filter = new IntentFilter("com.x0.strai.frep.action.NOTIFICATION");
      filter.addAction("com.x0.strai.frep.action.SILENTNOTIF");
      filter.addAction("com.x0.strai.frep.action.PROTECTCLASS");
      filter.addAction("com.x0.strai.frep.action.MANAGECURRENT");
      filter.addAction("com.x0.strai.frep.action.EDITCURRENT");
      filter.addAction("com.x0.strai.frep.action.SWITCHAUTO");
      filter.addAction("android.intent.action.SCREEN_OFF");
      filter.addAction("android.intent.action.SCREEN_ON");
      // From SDK 33 a receiver registered at runtime must declare whether it is exported, and here
      // it is registered as not exported.
      if (android.os.Build.VERSION.SDK_INT >= 33) {
         registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(actionReceiver, filter);
      }
   }
}

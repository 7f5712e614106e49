/*
 * Caches application and activity icons and labels under "package@class" keys and fills them on a
 * background thread. getIcon and getLabel return what is cached, and on a miss they add the key to
 * the request set. loadPending moves those requests into the pending batch and starts a worker
 * that asks PackageManager for each key and stores whatever it gets. When the worker finishes, it
 * posts finishRunnable to the handler, which resets every registered listener and starts another
 * batch if requests came in meanwhile. The icons map's lock guards both maps, and the requests
 * set's lock guards requests.
 */
package com.x0.strai.frep;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.HashMap;
import java.util.HashSet;

public class AppInfoCache {

   private final Context context;
   private static AppInfoCache instance = null;
   /**
    * The Handler is bound to the looper of the thread that first calls getInstance, so
    * finishRunnable and the listener resets run on that thread.
    */
   private final Handler handler = new Handler();
   Thread loadThread = null;
   /**
    * This is volatile so that the worker's reset to false is seen by loadPending and
    * finishRunnable on other threads; while it is true, no second worker is started.
    */
   private volatile boolean loading;

   static private String dummyPackagePrefix = "DUMMYPKG.";
   static private boolean encodeKeys = false;

   HashMap<String,Drawable> icons;
   HashMap<String,CharSequence> labels;
   /**
    * requests collects keys asked for since the last batch was taken, and pending is the batch the
    * running worker iterates.
    */
   HashSet<String> requests;
   HashSet<String> pending;
   HashSet<Resettable> listeners;

   private AppInfoCache(Context context) {
      this.context = context.getApplicationContext();
      icons = new HashMap<String,Drawable>();
      labels = new HashMap<String,CharSequence>();
      requests = new HashSet<String>();
      pending = new HashSet<String>();
      listeners = new HashSet<Resettable>();
   }

   /**
    * Being synchronized, concurrent first calls create a single instance; only the application
    * context is kept.
    */
   static public synchronized AppInfoCache getInstance(Context context) {
      if (instance == null) {
         instance = new AppInfoCache(context.getApplicationContext());
      }
      return instance;
   }

   /**
    * Turns free text into a label-only key: the text is trimmed, tabs, newlines, '*', '/' and '\'
    * become spaces, it is Base64-encoded when encodeKeys is set, and the prefix is added. With
    * encoding off, " Foo/Bar\n" gives "DUMMYPKG.Foo Bar"; null or empty input gives null.
    */
   static String toKey(CharSequence label) {
      if (label == null || label.length() <= 0) return null;
      String key = label.toString().trim();
      key = key.replaceAll("[\\t\\n\\*\\/\\\\]", " ");
      if (encodeKeys) {
         key = android.util.Base64.encodeToString(key.getBytes(),
            android.util.Base64.NO_PADDING |
            android.util.Base64.URL_SAFE |
            android.util.Base64.NO_WRAP);
      }

      return dummyPackagePrefix + key;
   }


   static public String getPackageFromKey(String key) {
      if (key == null) return "";

      int pkg = key.indexOf("@");
      if (pkg <= 0) return "";

      return key.substring(0, pkg);
   }


   /**
    * A null package yields a key that starts with "@", and a null class leaves it ending in "@";
    * makeKey(null, null) is "@".
    */
   static public String makeKey(String pkg, String cls) {
      String key = "@";
      if (pkg != null) {
         key = pkg + "@";
      }
      if (cls != null) key += cls;

      return key;
   }


   /**
    * The pre-increment steps past the '@' before the end check, so "com.a@Main" gives "Main" while
    * "com.a@" or a key with no '@' gives "".
    */
   static public String getClassFromKey(String key) {
      if (key == null) return "";

      int cls = key.indexOf("@");
      if (cls < 0 || ++cls == key.length()) return "";

      return key.substring(cls);
   }


   /**
    * Returns an unstarted thread; callers set loading first and then start it. For each pending
    * key not already in icons, the worker takes the text after the first '@' as the package and
    * the text before it as the activity. An empty activity part loads the application's icon and
    * label, and otherwise the activity's.
    */
   private Thread startLoadThread() {
      Thread loadThread = new Thread(null, new Runnable() {
         @Override
         public void run() {
            PackageManager pm = context.getPackageManager();
            for (String key : pending) {
               if (icons.containsKey(key)) continue;
               int spl = key.indexOf("@");
               CharSequence label = null;
               Drawable icon = null;
               if (spl >= 0 && spl < key.length()) {
                  try {
                     String pkg = key.substring(spl + 1);
                     String act = key.substring(0, spl);

                     // Prefixed parts are not looked up; they give only a decoded label, and the
                     // icon stays null.
                     if (isEncodedKey(pkg)) { // DUMMYPKG
                        label = decodeKey(pkg);
                     } else {
                        if (act == null || act.length() <= 0) {
                           ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                           icon = pm.getApplicationIcon(ai);
                           label = pm.getApplicationLabel(ai);
                        } else {
                           ComponentName cn = new ComponentName(pkg, act);
                           ActivityInfo ai = pm.getActivityInfo(cn, 0);
                           icon = ai.loadIcon(pm);
                           label = ai.loadLabel(pm);
                        }
                     }
                  } catch (PackageManager.NameNotFoundException e) {
                     // unknown package: the label stays null
                     label = null;
                  }
               }

               // Both maps are written under the icons lock, which is the lock the readers in
               // getLabel, getIcon and requestLabel hold.
               synchronized (icons) {
                  icons.put(key, icon);
                  labels.put(key, label);
               }
            }
            // pending is emptied and loading cleared before the post, so finishRunnable can start
            // the next batch.
            pending.clear();
            loading = false;

            // Notify ActivityCallbacks to refresh
            if (handler != null) handler.post(finishRunnable);
         }
      }, "initAppInfo");

      return loadThread;
   }

   static boolean isEncodedKey(String pkg) {
      if (pkg == null || pkg.length() <= 0) return false;
      return pkg.startsWith(dummyPackagePrefix);
   }

   /**
    * Strips the prefix, Base64-decodes the rest when encodeKeys is set, and prepends "*";
    * "DUMMYPKG.Foo Bar" gives "*Foo Bar". Input without the prefix gives "".
    */
   static String decodeKey(String dummyPkg) {
      if (!isEncodedKey(dummyPkg)) return "";
      String idata = dummyPkg.substring(dummyPackagePrefix.length());
      if (encodeKeys && idata.length() > 0) {
         idata = new String(android.util.Base64.decode(idata,
            android.util.Base64.NO_PADDING |
            android.util.Base64.URL_SAFE |
            android.util.Base64.NO_WRAP));
      }
      return "*" + idata;
   }

   /**
    * Splits the decoded name, without its leading "*", on space, '.', '_' and '-' and returns the
    * first purely alphanumeric piece. "DUMMYPKG.my-App 2" decodes to "*my-App 2" and returns "my";
    * "" is returned when no piece qualifies.
    */
   static String extractSearchWord(String dummyPkg) {
      if (isEncodedKey(dummyPkg) && dummyPkg.length() > dummyPackagePrefix.length()) {
         String name = decodeKey(dummyPkg);
         if (name != null && name.length() > 1) {
            String[] s = name.substring(1).split("[ ._\\-]");
            if (s != null && s.length > 0) {
               for (int i = 0; i < s.length; ++i) {
                  if (s[i] != null && s[i].length() > 0) {
                     if (s[i].matches("^[a-zA-Z0-9]+$"))
                        return s[i];
                  }
               }
            }
         }
      }

      return "";
   }

   /**
    * Runs on the handler thread after each batch. Listeners are reset first. If no load is
    * running, requested keys not yet in icons become the next pending batch, and a worker starts
    * only when that batch is non-empty.
    */
   final private Runnable finishRunnable = new Runnable() {
      @Override
      public void run() {
         // call listeners here
         for (Resettable cb : listeners) cb.reset();

         // see if new requests have occurred
         if (!loading) {
            synchronized (requests) {
               if (requests.size() > 0) {
                  for (String k : requests) {
                     if (icons.containsKey(k)) continue;
                     pending.add(k);
                  }
                  requests.clear();
                  if (pending.size() > 0) {
                     loading = true;
                     loadThread = startLoadThread();
                     loadThread.start();
                  }
               }
            }
         }
      }
   };

   // check if items remain to be loaded by the async loader
   public boolean hasPendingRequests() {
      // Keys already handed to a running worker are not counted; only those still waiting in
      // requests are.
      return !requests.isEmpty();
   }

   public boolean addListener(Resettable listener) {
      return listeners.add(listener);
   }

   public CharSequence getLabel(String pkg, String act) {
      return getLabel(makeKey(pkg, act));
   }

   /**
    * Returns false when nothing is requested. It returns true both when a load is already running
    * and when one has just started. loading is set before the copy so that a concurrent call
    * returns early.
    */
   public boolean loadPending() {
      if (requests.size() <= 0) return false;
      if (loading) return true;

      loading = true;

      synchronized (requests) {
         pending.clear();
         pending.addAll(requests);
         requests.clear();
      }

      loadThread = startLoadThread();
      loadThread.start();
      return true;
   }

   public boolean removeListener(Resettable listener) {
      return listeners.remove(listener);
   }

   public Drawable getIcon(String pkg, String act) {
      return getIcon(makeKey(pkg, act));
   }

   /**
    * The first lookup of an uncached key returns null and queues the key, so the label is
    * available only after a later loadPending batch has finished.
    */
   public CharSequence getLabel(String key) {
      CharSequence result;
      synchronized (icons) {
         result = labels.get(key);
      }

      if (result == null) {
         synchronized (requests) {
            requests.add(key);
            result = null;
         }
      }

      return result;
   }

   /**
    * Works like getLabel: on a miss, null is returned and the key is queued for the next batch.
    */
   public Drawable getIcon(String key) {
      Drawable result;
      synchronized (icons) {
         result = icons.get(key);
      }

      if (result == null) {
         synchronized (requests) {
            requests.add(key);
            result = null;
         }
      }

      return result;
   }

   /**
    * Queues the key without checking the cache; it returns false only when the key is already
    * queued.
    */
   public boolean requestIcon(String pkg, String act) {
      String k = makeKey(pkg, act);

      synchronized (requests) {
         return requests.add(k);
      }
   }

   /**
    * Returns false when labels already holds an entry for the key, even a null one, or when the
    * key is already queued.
    */
   public boolean requestLabel(String key) {
      synchronized (icons) {
         if (labels.containsKey(key)) return false;
      }

      synchronized (requests) {
         return requests.add(key);
      }
   }

}

package BundleUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Tasker's plug-in helper (outside code no registry serves) that the plug-in edit screen
 * (ShortcutActivity) calls: whether the host that opened the screen replaces variables in the saved
 * bundle when it fires the setting, and naming the bundle keys it should replace them in.
 */
public final class BundleValidator {

    private BundleValidator() {
    }

    /** True when the host's edit intent announces variable replacement on fire (capability bit 8). */
    public static boolean isValid(Context context) {
        if (!(context instanceof Activity)) return false;
        Intent intent = ((Activity)context).getIntent();
        if (intent == null) return false;
        return (intent.getIntExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 0) & 8) != 0;
    }

    /** Names the keys of the plug-in bundle whose values the host replaces variables in. */
    public static void addKeys(Bundle bundle, String[] keys) {
        StringBuilder names = new StringBuilder();
        for (String key : keys) {
            if (names.length() > 0) names.append(' ');
            names.append(key);
        }
        bundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", names.toString());
    }
}

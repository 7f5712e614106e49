package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {
    /** Statements set number, rect and string variables, conditions see them, a type mistake is reported. */
    @Test
    public void scriptSetsVariablesAndReportsAMistake() {
        Context ctx = RuntimeEnvironment.getApplication();
        ToastHelper toast = new ToastHelper(ctx, new Handler(Looper.getMainLooper()));
        HashMap<String, String> vars = new HashMap<>();
        HashSet<String> names = new HashSet<>();
        String script = "a=num:2 + 3\nb=num:a * 4\nbox=rect:(0 0 10 10) + 5\nmsg=str:\"n=\" + a\nw=num:box.width\n";
        assertEquals(0, RuleEngine.runLines(ctx, script, vars, names, toast));
        assertEquals("5.0", vars.get("a"));
        assertEquals("20.0", vars.get("b"));
        assertEquals("(5 5 15 15)", vars.get("box"));
        assertEquals("\"n=5.0\"", vars.get("msg"));
        assertEquals("10", vars.get("w"));

        assertEquals(1, RuleEngine.runConditions(ctx, "and:a == 5\nand:b > a\nand:msg ]= \"n=\"", vars, names, toast, true));
        assertEquals("1", vars.get("@lastif"));
        // "5.0" and "5" are the same number for != as for ==
        assertEquals(2, RuleEngine.runConditions(ctx, "and:a != 5", vars, names, toast, true));
        assertEquals("0", vars.get("@lastif"));

        // a string used as a number stops the script at that line and names the operand
        int code = RuleEngine.runLines(ctx, "c=num:1\nd=num:msg + 1\ne=num:2", vars, names, toast);
        assertEquals(R.string.var_error_typemismatch, RuleEngine.getErrorResId(code));
        assertEquals("Type mismatch: msg", toast.getText());
        assertEquals("1", vars.get("c"));
        assertFalse(vars.containsKey("d"));
        assertFalse(vars.containsKey("e"));
    }
}

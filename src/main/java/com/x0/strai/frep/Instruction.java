package com.x0.strai.frep;

import android.graphics.Rect;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed instruction: code, destination identifier, reference operand, operation and operand.
 */
public class Instruction implements Comparable
{
    /**
     * Compiled once and shared by every parse and resolve call.
     */
    private static final class Patterns
    {
        private static final Pattern identPattern;
        private static final Pattern rectPattern;
        static
        {
            // Group 1 is the base name, and a leading '@' marks a global. Group 2 is an optional
            // property from the fixed list. A name with any other suffix, such as "a.foo", does
            // not match and is treated as a literal.
            identPattern =
                    Pattern.compile("^([A-Za-z_@][A-Za-z0-9_]*)(\\.left|\\.top|\\.right|\\.bottom|"
                            + "\\.width|\\.height|\\.x|\\.y|\\.length|\\.asnum|\\.asint|\\.asrect|"
                            + "\\.asstr|\\.asdate|\\.astime)?$");
            // Exactly four items separated by single spaces. Each item is a signed integer or a
            // name, and the names may carry a property. Decimals such as "(1.5 2 3 4)" or doubled
            // spaces don't match.
            rectPattern =
                    Pattern.compile("\\((-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) "
                            + "(-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) "
                            + "(-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) "
                            + "(-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*)\\)");
        }

        /**
         * Returns null for null input. Callers that test the length first can call matches()
         * directly.
         */
        static Matcher identMatcher(String s)
        {
            if (s == null)
                return null;
            return identPattern.matcher(s);
        }

        static Matcher rectMatcher(String s)
        {
            if (s == null)
                return null;
            return rectPattern.matcher(s);
        }
    }

    /**
     * Four rectangle edges kept as text, each a signed integer or a name until resolve turns them
     * into integers.
     */
    public static class Bounds
    {
        String left; // left bound string or identifier name
        String top; // top bound string or identifier name
        String right; // right bound string or identifier name
        String bottom; // bottom bound string or identifier name

        Bounds(Rect r)
        {
            clear();
            setFromRect(r);
        }

        Bounds(Bounds b)
        {
            clear();
            copyFrom(b);
        }

        Bounds(String _l, String _t, String _r, String _b)
        {
            clear();
            set(_l, _t, _r, _b);
        }

        private void clear()
        {
            top = left = right = bottom = null;
        }

        /**
         * Swaps reversed edges so that left <= right and top <= bottom. This applies only when
         * both edges of a pair are literals, compared after truncation to int. For example, "(30 0
         * 10 5)" becomes "(10 0 30 5)".
         */
        void normalize()
        {
            if (!isIdentifier(left)
                && !isIdentifier(right)
                && (int) toDouble(left) > (int) toDouble(right))
            {
                String t = left;
                left = right;
                right = t;
            }
            if (!isIdentifier(top)
                && !isIdentifier(bottom)
                && (int) toDouble(top) > (int) toDouble(bottom))
            {
                String t = top;
                top = bottom;
                bottom = t;
            }
        }

        /**
         * @see Rect
         */
        void setFromRect(Rect r)
        {
            if (r == null)
                return;
            left = String.valueOf(r.left);
            top = String.valueOf(r.top);
            right = String.valueOf(r.right);
            bottom = String.valueOf(r.bottom);
        }

        void copyFrom(Bounds r)
        {
            if (r == null)
                return;
            left = r.left;
            top = r.top;
            right = r.right;
            bottom = r.bottom;
        }

        void set(String _l, String _t, String _r, String _b)
        {
            left = _l;
            top = _t;
            right = _r;
            bottom = _b;
        }

        /**
         * Resolves the bounds with the use of the specified value map.
         * 
         * @param values
         *            value map
         * @param valuesUsed
         *            OPTIONAL set that receives the base names of the identifiers used, if not
         *            null.
         * @return true if all operands were resolved.
         */
        boolean resolve(HashMap<String, String> values, HashSet<String> valuesUsed)
        {
            // Every bound is replaced by an integer string, even when resolution fails. A missing
            // name or a non-numeric value becomes "0", and decimals truncate toward zero: "5.7"
            // gives "5" and "-3.7" gives "-3". Names are recorded in valuesUsed even when they are
            // not found.
            boolean ok = true;

            String v = resolveRef(left, values, valuesUsed);
            ok &= (v != null);
            left = String.valueOf((int) toDouble(v));

            v = resolveRef(top, values, valuesUsed);
            ok &= (v != null);
            top = String.valueOf((int) toDouble(v));

            v = resolveRef(right, values, valuesUsed);
            ok &= (v != null);
            right = String.valueOf((int) toDouble(v));

            v = resolveRef(bottom, values, valuesUsed);
            ok &= (v != null);
            bottom = String.valueOf((int) toDouble(v));

            return ok;
        }

        /**
         * The same "(l t r b)" shape rectPattern and toRect accept.
         */
        String toRectString()
        {
            return new StringBuilder(32).append('(').append(left).append(' ').append(top)
                    .append(' ').append(right).append(' ').append(bottom).append(')').toString();
        }

        /**
         * Compares all four bounds as strings. Two nulls count as equal, and a null never equals a
         * non-null.
         */
        boolean matches(String _l, String _t, String _r, String _b)
        {
            // if parameters are null and internal strings are not, return false.
            if (_l == null && left != null || _l != null && (left == null || !_l.equals(left)))
                return false;
            if (_t == null && top != null || _t != null && (top == null || !_t.equals(top)))
                return false;
            if (_r == null && right != null || _r != null && (right == null || !_r.equals(right)))
                return false;
            if (_b == null && bottom != null || _b != null
                && (bottom == null || !_b.equals(bottom)))
                return false;
            return true;
        }

        /**
         * Builds "(l t r b)" and strips the parentheses for Rect.unflattenFromString. This is
         * meaningful only once every bound is an integer string.
         */
        Rect toRect()
        {
            String s = toRectString();
            if (s == null || s.length() < 2)
                return null;
            Rect r = Rect.unflattenFromString(s.substring(1, s.length() - 1));
            return r;
        }
    }

    int priority; // instruction priority
    String code; // instruction code
    String dst; // destination identifier
    String ref; // reference operand
    String op; // operation
    String opref; // operand taken for operation
    int refType; // 0 - null, 1 - number, 2 - rect, 3 - string, 4 - identifier
    int opType; // 0 - null, 1 - number, 2 - rect, 3 - string, 4 - identifier
    // Values below are temporarily resolved
    private String refValue; // ref, probably resolved identifier value
    private String opValue; // opref, probably resolved identifier value
    private int refValueType; // 0 - null, 1 - number, 2 - rect, 3 - string
    private int opValueType; // 0 - null, 1 - number, 2 - rect, 3 - string

    /**
     * Instruction copy constructor. <br>
     * Copies the following fields to the new instruction: <br>
     * code, dst, ref, op, opref, refType, opType. <br>
     * One-time calculation fields are initialized to defaults.
     * 
     * @param src
     *            source instruction to copy/duplicate from. It is expected to be not null.
     */
    Instruction(Instruction src)
    {
        // priority and the resolved values are not copied. They restart at their defaults.
        copyFrom(src);
        // One-time calculation values
        priority = 0;
        refValue = null;
        opValue = null;
        refValueType = opValueType = 0;
    }

    /**
     * Instruction constructor with code, dst, ref, op, opref fields. <br>
     * One-time calculation fields are initialized to defaults.
     */
    Instruction(String _code, String _dst, String _ref, String _op, String _opref)
    {
        // One-time calculation values
        priority = 0;
        assign(_code, _dst, _ref, _op, _opref);
        refValue = null;
        opValue = null;
        refValueType = opValueType = 0;
    }

    private static char unescapeChar(char c)
    {
        switch (c)
        {
        case '\\':
            return '\\';
        case 'n':
            return '\n';
        case 't':
            return '\t';
        default:
            return c;
        }
    }

    private static int refTypeOf(String ref, HashSet<String> identifiersUsed)
    {
        int type = 0;
        if (ref == null)
            return 0;
        if (ref.length() <= 0)
            return 0;
        if (ref.charAt(0) == '@')
        {
            if (ref.equals("@clipboard"))
                type = 1;
            else if (ref.equals("@cpuusage"))
                type = 2;
            else if (ref.equals("@now"))
                type = 4;
        }
        else
        {
            if (identifiersUsed != null)
            {
                int p = ref.indexOf('.');
                if (p >= 0)
                {
                    if (p <= 0)
                    {
                        return 0;
                    }
                    ref = ref.substring(0, p);
                }
                identifiersUsed.add(ref);
            }
        }
        return type;
    }

    /**
     * Collects the identifiers used by the operand and flags for the special identifiers it
     * refers to: 1 for @clipboard, 2 for @cpuusage, 4 for @now.
     * 
     * @param identifiersUsed
     *            OPTIONAL set that receives the base names of non-global identifiers.
     * @param operand
     *            operand string, possibly a rectangle of four operands
     * @return the combined flags of the operand (or of all four bounds of a rectangle)
     */
    static int operandTypes(HashSet<String> identifiersUsed, String operand)
    {
        // A rectangle contributes the union of its four bounds. Literal numbers and strings are
        // not names, so baseName yields null and they add nothing.
        Bounds b = parseRect(operand);
        if (b != null)
        {
            return refTypeOf(baseName(b.left), identifiersUsed)
                    | refTypeOf(baseName(b.top), identifiersUsed)
                    | refTypeOf(baseName(b.right), identifiersUsed)
                    | refTypeOf(baseName(b.bottom), identifiersUsed);
        }
        else
        {
            return refTypeOf(baseName(operand), identifiersUsed);
        }
    }

    /**
     * Parses the instruction string and fills the specified instruction out.
     * 
     * @param inout
     *            instruction to be filled out. It is allowed to be null (will create a new one).
     * @param src
     *            instruction string to be parsed ([dst=]code:[ref [op [opref]]]).
     * @return the filled instruction if successful, null otherwise.
     */
    public static Instruction parseInto(Instruction inout, String src)
    {
        if (src == null)
            return null;
        if (src.length() == 0)
            return null;

        int p = src.indexOf(':');
        if (p < 0)
            return null;

        // try to split by '=' if not ==
        int p1 = src.indexOf('=');
        int p2 = -1; // position to split to identifier and the rest
        // A '=' is taken as the dst separator only when it is not part of "==", "!=", "<=", ">="
        // or "]=". For example, "x=set:5" gives dst "x", while "if:a == 5" and "if:a >= 5" have no
        // dst.
        if (p1 > 0)
        {
            // check the next char
            if (p1 + 1 < src.length() && src.charAt(p1 + 1) == '=')
            {
                // not a single '='; send code to split by colon
                p2 = -1;
            }
            else
            {
                // check the previous char
                char prev = src.charAt(p1 - 1);
                if (prev == '!' || prev == '<' || prev == '>' || prev == ']')
                {
                    // not a single '='; send code to split by colon
                    p2 = -1;
                }
                else
                {
                    // now it looks like a specifier assignment. if code is bogus, it will be
                    // caught below
                    p2 = p1;
                }
            }
        }
        else
        {
            // '=' is missing or the first char: no identifier, code starts after it
            p2 = p1;
        }

        String dst = null;

        // take identifier if appropriate
        if (p2 > 0)
        {
            // A lone '=' after the colon rejects the whole string. For example, "set:a=b" returns
            // null.
            if (p2 >= p)
            {
                // bogus specifier
                return null;
            }
            // A prefix that is not an identifier is dropped, but code still starts after the '='.
            dst = src.substring(0, p2).trim();
            if (!isIdentifier(dst))
            {
                dst = null;
            }
        }

        // code is required
        String code = src.substring(p2 + 1, p);
        // The code is the text between the dst separator (or the start) and the first colon. An
        // empty code such as "x=:5" fails.
        if (code == null)
            return null;
        if (code.length() <= 0)
            return null;

        String ref = null; // reference operand
        String op = null; // operation
        String opref = null; // operand taken for operation

        // parse other fields
        if (p < src.length() - 1)
        {
            // The colon must not be the last character for operands to be read. At most three
            // fields are taken, and anything after the third is ignored.
            String fields[] = splitArgs(src, p + 1, 3);
            if (fields != null)
            {
                ref = fields[0];
                if (ref != null)
                {
                    op = fields[1];
                    if (op != null)
                        opref = fields[2];
                    else
                        opref = null;
                }
                else
                {
                    op = opref = null;
                }
            }
            else
            {
                ref = op = opref = null;
            }
        }

        Instruction instr;
        if (inout != null)
        {
            instr = inout;
            instr.assign(code, dst, ref, op, opref);
        }
        else
        {
            instr = new Instruction(code, dst, ref, op, opref);
        }
        return instr;
    }

    /**
     * Flattens the rectangle data to the understandable string record.
     * 
     * @param r
     *            rectangle to flatten
     * @return the flattened string record if success, null otherwise.
     * @see Rect#unflattenFromString
     */
    public static final String flattenRect(Rect r)
    {
        if (r == null)
            return null;
        return "(" + r.flattenToString() + ")";
    }

    /**
     * Resolves a property of the specified value.
     * 
     * @param idValue
     *            value of the identifier
     * @param prop
     *            property string starting with '.', or null
     * @return idValue itself if no property is given, the resolved property value, or null if the
     *         property can't be resolved
     */
    private static String resolveRectField(String idValue, String prop)
    {
        // Applies a property to an already looked-up value. With no property the value passes
        // through unchanged. Rectangle properties need a rectangle value and yield null otherwise.
        // The conversion properties always yield a string.
        String value = null;
        if (prop == null || prop.length() < 2 || prop.charAt(0) != '.')
        {
            // no property: the value itself
            value = idValue;
        }
        else
        {
            prop = prop.substring(1);
            int idValueType = typeOf(idValue);
            if (prop.equals("left"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.left);
                    }
                }
            }
            else if (prop.equals("top"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.top);
                    }
                }
            }
            else if (prop.equals("right"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.right);
                    }
                }
            }
            else if (prop.equals("bottom"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.bottom);
                    }
                }
            }
            else if (prop.equals("width"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.width());
                    }
                }
            }
            else if (prop.equals("height"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.height());
                    }
                }
            }
            else if (prop.equals("x"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.centerX());
                    }
                }
            }
            else if (prop.equals("y"))
            {
                if (idValueType == INSTR_OP_TYPE_RECT)
                {
                    Rect r = toRect(idValue);
                    if (r != null)
                    {
                        value = String.valueOf(r.centerY());
                    }
                }
            }
            else if (prop.equals("length"))
            {
                // Length counts characters after unquoting and unescaping. For example,
                // "\"a\\tb\"" has length 3, and an empty value has length 0.
                if (idValueType == INSTR_OP_TYPE_NULL)
                {
                    value = "0";
                }
                else
                {
                    idValue = unquoteEscaped(idValue);
                    value = String.valueOf(idValue.length());
                }
            }
            else if (prop.equals("asnum"))
            {
                if (idValueType == INSTR_OP_TYPE_NULL)
                {
                    value = "0.0";
                }
                else
                {
                    idValue = unquoteEscaped(idValue);
                    value = String.valueOf(toDouble(idValue));
                }
            }
            else if (prop.equals("asint"))
            {
                // Truncates toward zero: "3.9" gives "3" and "-3.9" gives "-3". Text that is not a
                // number gives "0".
                if (idValueType == INSTR_OP_TYPE_NULL)
                {
                    value = "0";
                }
                else
                {
                    idValue = unquoteEscaped(idValue);
                    value = String.valueOf((long) toDouble(idValue));
                }
            }
            else if (prop.equals("asrect"))
            {
                // Unquotes first, so a quoted "\"(1 2 3 4)\"" becomes the rectangle (1 2 3 4).
                // Anything that is not a rectangle becomes "".
                if (idValueType == INSTR_OP_TYPE_NULL)
                {
                    value = "";
                }
                else
                {
                    idValue = unquoteEscaped(idValue);
                    Bounds r = parseRect(idValue);
                    if (r == null)
                    {
                        value = "";
                    }
                    else
                    {
                        value = r.toRectString();
                    }
                }
            }
            else if (prop.equals("asstr"))
            {
                if (idValueType == INSTR_OP_TYPE_NULL)
                {
                    value = "";
                }
                else
                {
                    idValue = unquoteEscaped(idValue);
                    value = quoteEscaped(idValue);
                }
            }
            else if (prop.equals("asdate"))
            {
                // Only a number qualifies. It is taken as milliseconds since the epoch, formatted
                // in the default time zone, and returned quoted.
                if (idValueType != INSTR_OP_TYPE_NUM)
                {
                    value = "";
                }
                else
                {
                    long date = (long) toDouble(idValue);
                    CharSequence date_s = DateFormat.format("yyyy/MM/dd kk:mm:ss", date);
                    value = quoteEscaped(date_s.toString());
                }
            }
            else if (prop.equals("astime"))
            {
                if (idValueType != INSTR_OP_TYPE_NUM)
                {
                    value = "";
                }
                else
                {
                    // Formats a signed millisecond duration. Hours are not wrapped at 24. For
                    // example, 3723004 gives "01:02:03.004", -1500 gives "-00:00:01.500", and
                    // 90000000 gives "25:00:00.000".
                    long time = (long) toDouble(idValue);
                    final boolean minus = time < 0;
                    if (minus)
                    {
                        time = -time;
                    }
                    int h = (int) (time / (60 * 60 * 1000));
                    time -= h * 60L * 60L * 1000L;
                    int m = (int) (time / (60 * 1000));
                    time -= m * 60L * 1000L;
                    int s = (int) (time / 1000);
                    time -= s * 1000L;
                    value = (minus ? "-" : "")
                            + String.format("%1$02d:%2$02d:%3$02d.%4$03d", h, m, s, time);
                    value = quoteEscaped(value);
                }
            }
        }
        return value;
    }

    /**
     * Resolves an instruction operand with a use of value map.
     * <ul>
     * <li>identifierName - resolves referred operand from the value table.</li>
     * <li>identifierName.left - resolves rectangle's left edge.</li>
     * <li>identifierName.top - resolves rectangle's top edge.</li>
     * <li>identifierName.right - resolves rectangle's right edge.</li>
     * <li>identifierName.bottom - resolves rectangle's bottom edge.</li>
     * <li>identifierName.width - resolves a difference between right and left bounds of the
     * rectangle.</li>
     * <li>identifierName.height - resolves a difference between bottom and top bounds of the
     * rectangle.</li>
     * <li>identifierName.x - resolves center X of the rectangle.</li>
     * <li>identifierName.y - resolves center Y of the rectangle.</li>
     * <li>identifierName.length - resolves a string length.</li>
     * <li>identifierName.asnum - gets string value as a number.</li>
     * <li>identifierName.asint - gets string value as an integer number.</li>
     * <li>identifierName.asrect - gets string value as a rectangle.</li>
     * <li>identifierName.asstr - gets a value as a quoted string.</li>
     * <li>identifierName.asdate - gets time value in milliseconds as a date string.</li>
     * <li>identifierName.astime - gets time value in the number of milliseconds returning it as a
     * hh:mm:ss.sss string.</li>
     * </ul>
     * 
     * @param ref
     *            operand string.
     * @param values
     *            value table (map).
     * @param refs
     *            OPTIONAL set that receives the base name of the identifier.
     * @return the resolved string, the operand itself if it is not an identifier, or null if the
     *         identifier can't be resolved.
     * @see Rect
     */
    static String resolveRef(String ref, HashMap<String, String> values, HashSet<String> refs)
    {
        // Anything that is not a name, such as a number, string or rectangle, is returned
        // unchanged. A name is recorded in refs before the lookup, so it is recorded even when it
        // is missing from the map.
        Matcher idMatcher = Patterns.identMatcher(ref);
        if (idMatcher == null || !idMatcher.matches())
            return ref;
        String idName = idMatcher.group(1);
        String prop = idMatcher.group(2);
        String value = values.get(idName);
        if (refs != null)
            refs.add(idName);
        if (value == null)
            return null;
        // A stored empty string is not null, so it reaches the property step as a null-type value.
        return resolveRectField(value, prop);
    }

    /**
     * Checks whether specified name is identifier.
     * 
     * @param idName
     *            identifier name - can be name.property
     */
    public static boolean isIdentifier(String idName)
    {
        // Numbers never qualify, since a name must start with a letter, '_' or '@'.
        if (idName == null || idName.length() == 0)
            return false;
        Matcher identifierMatcher = Patterns.identMatcher(idName);
        return identifierMatcher.matches();
    }

    /**
     * Splits from textoff into at most `bounds` fields separated by runs of spaces. Fields that
     * are not found stay null. For example, `"a \" b" + (1 2 3 4)` gives `"a \" b"`, `+` and `(1 2
     * 3 4)`.
     */
    private static String[] splitArgs(String text, int textoff, int bounds)
    {
        if (textoff < 0 || text == null || textoff >= text.length() || bounds <= 0)
            return null;
        int p2 = -1;
        String[] fields = new String[bounds];
        for (int i = 0; i < bounds; i++)
        {
            fields[i] = null;
        }
        for (int p = textoff, i = 0; i < bounds && p < text.length(); i++, p = p2)
        {
            // first, skip spaces
            char mode = 0;
            while (p < text.length() && ((mode = text.charAt(p)) == ' '))
                p++;
            if (p >= text.length())
                return fields; // return with elements unfilled.

            // A quoted field keeps its quotes and ends at the first quote not preceded by an
            // unescaped backslash.
            if (mode == '"')
            {
                // search for the unescaped closing quote
                p2 = p;
                boolean escaped = false;
                boolean quoteFound = false;
                for (p2 = p + 1; p2 < text.length(); p2++)
                {
                    char c = text.charAt(p2);
                    if (c == '\\')
                    {
                        if (!escaped)
                        {
                            escaped = true;
                            continue;
                        }
                    }
                    else if (!escaped)
                    {
                        if (c == '"')
                        {
                            quoteFound = true;
                            break;
                        }
                    }
                    escaped = false;
                }
                // An unclosed quote swallows the rest of the text, and no further fields are read.
                if (!quoteFound)
                {
                    // if the quotes aren't closed, take the rest of the string
                    p2 = -1;
                }
            }
            else if (mode == '(')
            {
                // search for the matching brace
                p2 = text.indexOf(')', p + 1);
            }
            else
            {
                // search for the matching space
                p2 = text.indexOf(' ', p + 1);
                // p2 is moved back onto the last character of the atom, so the shared substring(p,
                // p2 + 1) and p2++ both work.
                if (p2 > 0)
                {
                    p2--; // copy till the previous char ('atom')
                }
            }
            if (p2 < 0)
            {
                // pump to the end of the string
                fields[i] = text.substring(p);
                break;
            }
            else if (p2 >= text.length())
            {
                fields[i] = text.substring(p);
            }
            else
            {
                fields[i] = text.substring(p, p2 + 1);
            }
            p2++;
        }
        return fields;
    }

    /**
     * True for a plain non-global name or one with a rectangle edge, size or centre property.
     * These are the forms applyRectOp can write. '@' names and conversion properties such as
     * .length or .asstr are refused.
     */
    public static boolean isRectAssignment(String idName)
    {
        if (idName == null || idName.length() == 0)
            return false;
        Matcher m = Patterns.identMatcher(idName);
        if (!m.matches())
            return false;
        // global (@) identifiers can't be assigned
        if (idName.charAt(0) == '@' && idName.length() > 1)
        {
            return false;
        }
        // A bare "@" passes the global check above and is accepted.
        String prop = m.group(2);
        // check the property option
        if (prop == null)
            return true;
        if (prop.length() <= 1)
            return true;
        String arg = prop.substring(1);
        if (!(arg.equals("left") || arg.equals("top") || arg.equals("right") || arg.equals("bottom")
                || arg.equals("x") || arg.equals("y") || arg.equals("width") || arg.equals("height")))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns constant flag saying what kind of operation argument kind is being inspected: null
     * (0), number (non-rect) (1), rect (2), string (3).
     * 
     * @param idName
     *            argument to test
     */
    public static int operandKind(String idName)
    {
        // empty values are not allowed
        if (idName == null || idName.length() == 0)
            return INSTR_OP_TYPE_NULL;
        // Literals never match, so they give 0 (null kind).
        Matcher m = Patterns.identMatcher(idName);
        if (!m.matches())
            return INSTR_OP_TYPE_NULL;
        // The property decides the kind before the name does, and this holds for '@' names too.
        // Any property other than the four listed counts as a number.
        String prop = m.group(2);
        // check the property option
        if (prop != null && prop.length() > 1)
        {
            prop = prop.substring(1);
            if (prop.equals("asrect"))
            {
                return INSTR_OP_TYPE_RECT;
            }
            else if (prop.equals("asstr") || prop.equals("asdate") || prop.equals("astime"))
                return INSTR_OP_TYPE_STRING;
            else
                return INSTR_OP_TYPE_NUM;
        }
        // Non-global names give 0, because their kind is only known from the stored value.
        if (idName.charAt(0) != '@' || idName.length() <= 1)
            return 0;
        idName = idName.substring(1);
        if (idName.equals("repeat") || idName.equals("loop") || idName.equals("lastif")
                || idName.equals("laststep") || idName.equals("lastfinish")
                || idName.equals("rotation") || idName.equals("cpuusage") || idName.equals("now")
                || idName.equals("start"))
        {
            return 1;
        }
        else if (idName.equals("lastmatch") || idName.equals("screen"))
        {
            return 2;
        }
        else if (idName.equals("lastsw"))
        {
            return 3;
        }
        return 0;
    }

    /**
     * By its value, detects type of the specified value string. If error occurs, -1 is returned.
     * 
     * @return type: -1 for error, 0 for null (empty string), 1 for number, 2 for rect, 3 for
     *         string, 4 for identifier.
     */
    public static int typeOf(String value)
    {
        // Names are tested before numbers and strings, so any bare word counts as an identifier.
        // Unquoted text with spaces, or malformed rectangles such as "(1 2)", give -1.
        if (value == null || value.isEmpty())
        {
            return INSTR_OP_TYPE_NULL;
        }
        else if (isIdentifier(value))
        {
            return INSTR_OP_TYPE_IDENTIFIER;
        }
        else if (isNumber(value))
        {
            return INSTR_OP_TYPE_NUM;
        }
        else if (value.length() >= 2)
        {
            if (value.startsWith("\"") && value.endsWith("\""))
            {
                return INSTR_OP_TYPE_STRING;
            }
            else if (parseRect(value) != null)
            {
                return INSTR_OP_TYPE_RECT;
            }
        }
        return -1;
    }

    /**
     * Returns the base name for the specified identifier without the property specifier. If
     * property is included, it is omitted. However, if global identifier is specified (@name),
     * returned value will also have @prefix.
     * 
     * @param idName
     *            identifier path
     * @return base name
     */
    public static String baseName(String idName)
    {
        // "@now.x" gives "@now". The '@' is kept and the property dropped. A non-name gives null.
        if (idName == null || idName.length() == 0)
            return null;
        Matcher m = Patterns.identMatcher(idName);
        if (!m.matches())
        {
            return null;
        }
        else
        {
            return m.group(1);
        }
    }

    /**
     * Parses an instruction string.
     * 
     * @param instructionString
     *            instruction string to be parsed.
     * @return instr if successful, null otherwise.
     */
    public static Instruction parseInstruction(String instructionString)
    {
        return parseInto(null, instructionString);
    }

    /**
     * Converts the standard format value to a number. If value is null, 0.0 is assumed.
     * 
     * @param v
     *            value to evaluate
     * @return 0.0 if not a number, or infinity or NaN is detected.
     */
    public static final double toDouble(String v)
    {
        if (v == null)
            return 0.0d;
        double d;
        try
        {
            d = Double.parseDouble(v);
        }
        catch (NumberFormatException e)
        {
            d = 0.0d;
        }
        // Infinity and NaN from the parse are folded to 0, so results are always finite.
        if (Double.isInfinite(d) || Double.isNaN(d))
        {
            d = 0.0d;
        }
        return d;
    }

    /**
     * Converts the standard format value to a number. Tries to convert null to 0 for convenience.
     * 
     * @param v
     *            value to evaluate
     * @return 0 if not a number.
     */
    public static final int toInt(String v)
    {
        if (v == null)
            return 0;
        int i;
        try
        {
            // Integer text only: "3.5" or "1e3" give 0.
            i = Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            i = 0;
        }
        return i;
    }

    /**
     * Converts the standard format rectangle to a Rect instance.
     * 
     * @param v
     *            value to evaluate
     * @return A Rect instance with values from v, or null if v is not a rect
     */
    public static final Rect toRect(String v)
    {
        // Needs the parentheses and at least one character between them.
        if (v == null || v.isEmpty() || !v.startsWith("(") || !v.endsWith(")") || v.length() <= 2)
            return null;
        return Rect.unflattenFromString(v.substring(1, v.length() - 1));
    }

    /**
     * Removes quotations applied to the string value. If the value is NULL, returns an empty
     * string. If the initial value is not quoted, returns it as is. Otherwise, removes quotations
     * and returns value; if the length is not sufficient to remove two quotes, returns an empty
     * string.
     */
    public static final String unquote(String v)
    {
        // return a non-null string for convenience
        if (v == null)
            return "";
        if (v.startsWith("\"") && v.endsWith("\""))
        {
            int len = v.length();
            // A lone quote character both starts and ends with '"', so it also unquotes to "".
            if (len <= 2)
                v = "";
            else
                v = v.substring(1, len - 1);
        }
        return v;
    }

    /**
     * Applies quotations to the string value. <br>
     * If the value is NULL, returns null. <br>
     * If the initial value is already quoted, returns it as is.
     */
    public static final String quote(String s)
    {
        if (s == null)
            return null;
        // Already-quoted text is returned as is, without escaping.
        if (s.startsWith("\"") && s.endsWith("\""))
            return s;
        return '"' + s + '"';
    }

    /**
     * Removes quotations applied to the string value, unescaping special characters. If the value
     * is NULL, returns an empty string. If the initial value is not quoted, returns it unescaped.
     * Otherwise, removes quotations and returns value; if the length is not sufficient to remove
     * two quotes, returns an empty string.
     */
    public static final String unquoteEscaped(String v)
    {
        // return a non-null string for convenience
        if (v == null)
            return "";
        if (v.startsWith("\"") && v.endsWith("\""))
        {
            int len = v.length();
            if (len <= 2)
                v = "";
            else
                v = unescape(v.substring(1, len - 1));
        }
        else
        {
            v = unescape(v);
        }
        return v;
    }

    /**
     * Applies quotations to the string value. <br>
     * If the value is NULL, returns null. <br>
     * The value is always quoted, even if it is already quoted. <br>
     * If value contains special characters, they are escaped.
     */
    public static final String quoteEscaped(String s)
    {
        if (s == null)
            return null;
        // Always adds a fresh pair of quotes. For example, a"b becomes "a\"b".
        return '"' + escape(s) + '"';
    }

    /**
     * Parses the rectangle specifier string. If it is not a rect, null is returned
     * 
     * @param rect
     *            rectangle specifier string
     * @return instance of a Bounds record or null if parse failed.
     */
    public static Bounds parseRect(String rect)
    {
        // The whole string must match. Any surrounding text makes this fail.
        Matcher rectMatcher = Patterns.rectMatcher(rect);
        if (rectMatcher == null || !rectMatcher.matches())
        {
            return null;
        }
        Bounds r = new Bounds(rectMatcher.group(1), rectMatcher.group(2), rectMatcher.group(3),
                rectMatcher.group(4));
        return r;
    }

    /**
     * Escapes argument string. If string is null, returns null.
     */
    private static String escape(String text)
    {
        if (text == null)
            return null;
        // Only tab, newline, double quote and backslash are escaped. unescape reverses each of
        // these.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0, l = text.length(); i < l; i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '\t':
                escaped.append("\\t");
                break;
            case '\n':
                escaped.append("\\n");
                break;
            case '"':
                escaped.append("\\\"");
                break;
            case '\\':
                escaped.append("\\\\");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Unescapes argument string.
     */
    private static String unescape(String text)
    {
        if (text == null)
            return "";
        int lineLen = text.length();
        if (lineLen > 0)
        {
            boolean escaped = false;
            StringBuilder unescaped = new StringBuilder(lineLen);
            for (int i = 0, l = lineLen; i < l; i++)
            {
                char c = text.charAt(i);
                // A backslash escapes the next character. \n and \t become newline and tab, a
                // doubled backslash becomes one, and any other character is kept, so \" gives ". A
                // trailing lone backslash is dropped.
                if (c == '\\')
                {
                    if (!escaped)
                    {
                        escaped = true;
                        continue;
                    }
                    unescaped.append('\\');
                }
                else
                {
                    if (!escaped)
                    {
                        unescaped.append(c);
                        continue;
                    }
                    unescaped.append(unescapeChar(c));
                }
                escaped = false;
            }
            return unescaped.toString();
        }
        return "";
    }

    // Operand type flags, see refType
    private static final int INSTR_OP_TYPE_NUM = 1;
    private static final int INSTR_OP_TYPE_NULL = 0;
    private static final int INSTR_OP_TYPE_RECT = 2;
    private static final int INSTR_OP_TYPE_STRING = 3;
    private static final int INSTR_OP_TYPE_IDENTIFIER = 4;

    /**
     * Accepts an optional '-', then either hex "0x" digits or a decimal with at most one dot, an
     * exponent with an optional sign, and an optional d/f/l suffix. For example, "-1.5e+3", ".5",
     * "1e5", "2f" and "10L" pass, while "5.", "1e", "1e+" and "0x" fail.
     */
    private static boolean isNumber(String number)
    {
        if (number == null || number.length() == 0)
        {
            return false;
        }
        char[] c = number.toCharArray();
        int l = c.length;
        int i = 0;
        // numbers can start with '-'
        if (c[i] == '-')
            i++;
        // consider hex integers
        if (l > i + 1 && c[i] == '0' && c[i + 1] == 'x')
        {
            // The hex form has no dot, exponent or suffix. Digits and a-f/A-F only.
            i += 2;
            // hex integer must have more symbols
            if (i == l)
                return false;
            for (; i < c.length; i++)
            {
                if (!(c[i] >= '0' && c[i] <= '9' || c[i] >= 'a' && c[i] <= 'f' || c[i] >= 'A'
                        && c[i] <= 'F'))
                {
                    return false;
                }
            }
            return true;
        }
        // The last character is excluded from the loop so that it can also be a type suffix.
        boolean numberFound = false;
        boolean dotFound = false;
        boolean expFound = false;
        boolean afterExp = false;
        // the last char is checked separately below
        l--;
        // after the exponent, a number can have additional chars
        for (; i < l || afterExp && i < l + 1 && !numberFound; i++)
        {
            if (c[i] >= '0' && c[i] <= '9')
            {
                numberFound = true;
                afterExp = false;
            }
            else if (c[i] == '.')
            {
                // only one dot allowed. no dots after exp
                if (dotFound || expFound)
                    return false;
                dotFound = true;
            }
            else if (c[i] == 'e' || c[i] == 'E')
            {
                // only one exp allowed
                if (expFound)
                    return false;
                // exp is valid only after digits
                if (!numberFound)
                    return false;
                expFound = true;
                afterExp = true;
            }
            else if (c[i] == '+' || c[i] == '-')
            {
                // sign is allowed only after exp symbol
                if (!afterExp)
                    return false;
                afterExp = false;
                numberFound = false;
            }
            else
            {
                return false;
            }
        }
        // for additional chars, check them and return
        if (i < c.length)
        {
            // A suffix needs a digit before it. 'l'/'L' is also refused after an exponent.
            if (c[i] >= '0' && c[i] <= '9')
                return true;
            if (c[i] == 'e' || c[i] == 'E' || afterExp)
                return false;
            else if (c[i] == 'd' || c[i] == 'D' || c[i] == 'f' || c[i] == 'F')
                return numberFound;
            else if (c[i] == 'l' || c[i] == 'L')
                return !expFound && numberFound;
            else
                return false;
        }
        return afterExp || !numberFound ? false : true;
    }

    /**
     * Evaluates this instruction with {@link RuleEngine}.
     */
    int evaluate()
    {
        return RuleEngine.validateOperands(this);
    }

    /**
     * Collects identifiers used in the instruction.
     * 
     * @param identifiersUsed
     *            OPTIONAL output set of base names of the identifiers used, appended to.
     * @return combined special identifier flags of dst, ref and opref: 1 for @clipboard, 2 for
     *         @cpuusage, 4 for @now.
     */
    int collectTypes(HashSet<String> identifiersUsed)
    {
        // dst is included, so a write to "r.x" reports "r" as used.
        int bndTypes = operandTypes(identifiersUsed, dst);
        bndTypes |= operandTypes(identifiersUsed, ref);
        return bndTypes | operandTypes(identifiersUsed, opref);
    }

    /**
     * Copies the fields code, dst, ref, op, opref, refType and opType from the specified
     * instruction. Other fields are left untouched.
     * 
     * @param src
     *            template instruction
     */
    void copyFrom(Instruction src)
    {
        code = src.code;
        dst = src.dst;
        ref = src.ref;
        op = src.op;
        opref = src.opref;
        refType = src.refType;
        opType = src.opType;
    }

    /**
     * Recomputes refType and opType from the new text, so the types always match the operands set
     * here.
     */
    void assign(String _code, String _dst, String _ref, String _op, String _opref)
    {
        code = _code;
        dst = _dst;
        ref = _ref;
        op = _op;
        opref = _opref;
        refType = Instruction.typeOf(ref);
        opType = Instruction.typeOf(opref);
    }

    void resolveOperands(HashMap<String, String> referenceMap, HashSet<String> accessedIds)
    {
        // Clears results from any earlier resolution first, so a null map leaves no stale values
        // behind.
        opValue = null;
        refValue = null;
        refValueType = opValueType = 0;
        if (referenceMap == null)
            return;

        if (refType == INSTR_OP_TYPE_IDENTIFIER)
        {
            refValue = resolveRef(ref, referenceMap, accessedIds);
            refValueType = typeOf(refValue);
            // A value that itself looks like a name is demoted to a string. This means a resolved
            // value is never looked up a second time.
            if (refValueType == INSTR_OP_TYPE_IDENTIFIER)
            {
                // don't allow resolved value to become an identifier
                refValueType = INSTR_OP_TYPE_STRING;
            }
        }
        else if (refType == INSTR_OP_TYPE_RECT) // rectangles may include identifiers
        {
            // parseRect cannot return null here, because refType is RECT only when typeOf already
            // parsed this text as a rectangle. Names missing from the map become 0 bounds.
            Bounds r = Instruction.parseRect(ref);
            r.resolve(referenceMap, accessedIds);
            refValue = r.toRectString();
        }
        if (opType == INSTR_OP_TYPE_IDENTIFIER)
        {
            opValue = resolveRef(opref, referenceMap, accessedIds);
            opValueType = typeOf(opValue);
            if (opValueType == INSTR_OP_TYPE_IDENTIFIER)
            {
                // don't allow resolved value to become an identifier
                opValueType = INSTR_OP_TYPE_STRING;
            }
        }
        else if (opType == INSTR_OP_TYPE_RECT) // rectangles may include identifiers
        {
            Bounds r = Instruction.parseRect(opref);
            r.resolve(referenceMap, accessedIds);
            opValue = r.toRectString();
        }
    }

    /**
     * Compares priorities of the instructions
     * 
     * @param _to
     *            target instruction
     * @return 0 if equal, positive integer if this instruction's priority is higher,
     *         negative if target's is higher
     */
    public int comparePriority(Instruction _to)
    {
        if (_to == null)
            return 0;
        // Ascending by priority. A null target compares as equal.
        int res = priority - _to.priority;
        return res;
    }

    /**
     * Generates the instruction string.
     * 
     * @return the string representation from the parsed data.
     */
    String toSource()
    {
        // Rebuilds "dst=code:ref op opref", the form parseInto reads. For example, dst "x", code
        // "set", ref "a", op "+", opref "1" give "x=set:a + 1".
        if (code == null)
        {
            return null;
        }
        StringBuilder instruction;
        if (dst != null)
        {
            instruction = new StringBuilder(dst);
            instruction.append('=');
            instruction.append(code);
            instruction.append(':');
        }
        else
        {
            instruction = new StringBuilder(code);
            instruction.append(':');
        }

        if (ref != null)
            instruction.append(ref);
        if (op != null)
        {
            instruction.append(' ');
            instruction.append(op);
        }
        if (opref != null)
        {
            instruction.append(' ');
            instruction.append(opref);
        }

        return instruction.toString();
    }

    /**
     * Writes a value into dst. A plain name replaces the whole stored value, and a null value
     * removes the key. A rectangle property instead rewrites one edge of the rectangle already
     * stored under the base name. It returns false when that stored value isn't a rectangle or the
     * property isn't one of the eight rectangle properties.
     */
    boolean applyRectOp(String value, HashMap<String, String> referenceMap, HashSet<String> accessedIds)
    {
        // assigns the value to the destination identifier or to a property of its rectangle
        if (referenceMap == null)
            return false;
        Matcher idMatcher = Patterns.identMatcher(dst);
        if (idMatcher == null || !idMatcher.matches())
            return false;
        String idName = idMatcher.group(1);
        String prop = idMatcher.group(2);
        if (prop == null || prop.length() <= 1)
        {
            if (value == null)
            {
                referenceMap.remove(idName); // set as null
            }
            else
            {
                referenceMap.put(idName, value);
            }
            // Only a whole-value assignment records the name in accessedIds. Property writes leave
            // the set unchanged.
            if (accessedIds != null)
                accessedIds.add(idName);
            return true;
        }

        Rect rect = null;
        int type = 0;
        String referenced = referenceMap.get(idName);
        type = Instruction.typeOf(referenced);

        prop = prop.substring(1);

        if (prop.equals("left"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            rect.left = (int) Instruction.toDouble(value);
        }
        else if (prop.equals("top"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            rect.top = (int) Instruction.toDouble(value);
        }
        else if (prop.equals("right"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            rect.right = (int) Instruction.toDouble(value);
        }
        else if (prop.equals("bottom"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            rect.bottom = (int) Instruction.toDouble(value);
        }
        else if (prop.equals("width"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            // Width and height keep left/top fixed and move right/bottom. For example, (10 20 50
            // 60) with .width = 5 becomes (10 20 15 60).
            rect.right = rect.left + (int) Instruction.toDouble(value);
        }
        else if (prop.equals("height"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            rect.bottom = rect.top + (int) Instruction.toDouble(value);
        }
        else if (prop.equals("x"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            // Keeps the size and moves the centre. For example, (10 20 50 60) with .x = 100 has
            // width 40, so left = 80 and right = 120. With an odd width the extra pixel goes to
            // the right: (0 0 5 0) with .x = 10 gives left 8 and right 13.
            int width = rect.width();
            rect.left = (int) Instruction.toDouble(value) - width / 2;
            rect.right = rect.left + width;
        }
        else if (prop.equals("y"))
        {
            if (type != INSTR_OP_TYPE_RECT)
                return false;
            rect = Instruction.toRect(referenced);

            if (rect == null)
                return false;
            int height = rect.height();
            rect.top = (int) Instruction.toDouble(value) - height / 2;
            rect.bottom = rect.top + height;
        }
        else
        {
            return false;
        }

        // The edited rectangle is stored back as "(l t r b)", the same form toRect and typeOf
        // read.
        String goodValue = Instruction.flattenRect(rect);
        referenceMap.put(idName, goodValue);
        return true;
    }

    /**
     * Generates the expression string (ref, op and opref).
     * 
     * @return the string representation from the parsed data.
     */
    String toExpression()
    {
        if (code == null || ref == null)
        {
            return null;
        }
        // A space is added only before an op or opref of at most one character. For example, ref
        // "a", op "==" and opref "5" give "a== 5".
        StringBuilder instruction = new StringBuilder(ref);

        if (op != null)
        {
            if (op.length() <= 1)
                instruction.append(" ");
            instruction.append(op);
        }
        if (opref != null)
        {
            if (opref.length() <= 1)
                instruction.append(" ");
            instruction.append(opref);
        }

        return instruction.toString();
    }

    @Override
    public int compareTo(Object another)
    {
        // The argument must be an Instruction, otherwise the cast throws.
        return comparePriority((Instruction) another);
    }

    int getRefType()
    {
        // For identifiers the resolved value's type is reported. This is 0 until resolveOperands
        // has run. Rectangles report refType, since refValueType stays 0 for them.
        return refType == INSTR_OP_TYPE_IDENTIFIER ? refValueType : refType;
    }

    int getOpType()
    {
        return opType == INSTR_OP_TYPE_IDENTIFIER ? opValueType : opType;
    }

    String getRefValue()
    {
        // For an identifier this returns refValue even when it is null (unresolved). A rectangle
        // falls back to the raw text until it has been resolved.
        return refType == INSTR_OP_TYPE_IDENTIFIER
                || (refType == INSTR_OP_TYPE_RECT && refValue != null) ? refValue : ref;
    }

    String getOpValue()
    {
        return opType == INSTR_OP_TYPE_IDENTIFIER
                || (opType == INSTR_OP_TYPE_RECT && opValue != null) ? opValue : opref;
    }

    @Override
    public String toString()
    {
        // debug representation of the instruction fields
        return (code == null ? "(null code)" : ("code:" + code))
                + (dst == null ? " (null dst)" : (" dst:" + dst))
                + (ref == null ? " (null ref)" : (" ref:" + ref + "(" + refType
                        + (refType == Instruction.INSTR_OP_TYPE_IDENTIFIER ? (":" + refValue + "(type" + refValueType + ")")
                                : "") + ")"))
                + (op == null ? " (null op)" : (" op:" + op
                        + (opref == null ? " (null opref)" : (" opref:" + opref + "(" + opType
                                + (opType == Instruction.INSTR_OP_TYPE_IDENTIFIER ? (":" + opValue + "(type" + opValueType + ")")
                                        : "") + ")"))));
    }
}

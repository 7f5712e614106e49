/*
 * Runs a small line-based rule language whose statements and conditions read and write a shared
 * map of named string values, where names starting with "@" hold system values filled in by the
 * setters here. Each line is parsed into an Instruction and given an opcode bitmask by
 * lookupOpCode. checkTypeFlagsFor checks it once before and once after operand resolution, and
 * executeStatement then runs it or runConditions evaluates it. Failures travel as int codes whose
 * low byte is the error kind and whose higher bits mark the parts that formatError appends to a
 * toast message. Other helpers collect variable names for menus, convert rects and point lists,
 * crop text and persist step counts in SharedPreferences.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Every member is static; callers pass the variable map, the optional names set and the toast
 * helper into each call, so the class keeps no state beyond its constant tables.
 */
public class RuleEngine {
    /**
     * Operator spellings per statement code. The empty string is the no-operator form at index 0,
     * so a statement without an operator selects the first entry of its code table; getOperators
     * hands out these same arrays.
     */
    public static final String[] NUM_OPS = {"", "+", "-", "*", "/", "%", "&", "|", "^", "~"};
    public static final String[] RECT_OPS = {"", "+", "-", "*", "/", "&", "|"};
    public static final String[] STR_OPS = {"", "+", "sub", "idx", "read"};
    /**
     * CMP_OPS serves all four logic codes, and runConditions compares against these exact
     * spellings, including "]=" for containment.
     */
    public static final String[] CMP_OPS = {"==", "!=", ">", "<", ">=", "<=", "&", "]="};
    public static final String[] NO_OPS = {""};
    /**
     * Each *_CODES table runs parallel to its *_OPS array, indexed by operator position. As
     * checkTypeFlagsFor and checkTypeFlags read them, bit 1 allows no destination and bits 2, 4
     * and 8 allow a number, rect or string destination. Bits 256 to 8192 allow a null, number,
     * rect, string, variable or numeric-variable first operand, and bits 65536 to 2097152 do the
     * same for the second. NUM_CODES[0], 78594, is 65536+8192+4096+512+256+2: a number
     * destination, a null, number or numeric-variable first operand, and no second operand.
     */
    public static final int[] NUM_CODES = {78594, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602};
    /**
     * RECT_CODES[0], 70916, is 65536+4096+1024+256+4: a rect destination, a null, rect or variable
     * first operand, and no second operand.
     */
    public static final int[] RECT_CODES = {70916, 3544068, 3544068, 3544068, 3544068, 1315844, 1315844};
    public static final int[] STR_CODES = {81672, 4079112, 1316872, 1579010, 16848904};
    /**
     * The "&" entry, 3552769, holds bits 1, 512, 1024, 4096, 8192, 131072, 262144, 1048576 and
     * 2097152: no destination, and a number, rect or variable on either side, the types
     * runConditions handles for "&".
     */
    public static final int[] LOGIC_CODES = {4144897, 4144897, 3289601, 3289601, 3289601, 3289601, 3552769, 1842177};
    /**
     * 65793 is 65536+256+1: no destination and null on both sides, so clean takes no operands.
     */
    public static final int[] CLEAN_CODES = {65793};
    /**
     * Shared by toast and every "custom" code: bit 1 for no destination, every first-operand bit
     * from 256 to 8192, and 65536 for a null second operand.
     */
    public static final int[] TOAST_CODES = {81665};

    /**
     * Executes each newline-separated statement in order and stops at the first one that
     * isErrorCode reports as an error. It returns the code of the last statement run: 0 for empty
     * text or null arguments. On an error with a toast present, the failing line is parsed again
     * so formatError can append its parts to the localized error title.
     */
    public static int runLines(Context context, String line, HashMap<String, String> vars, HashSet<String> varNames, ToastHelper toast) {
        int last;
        if (line == null || vars == null || varNames == null) {
            return 0;
        }
        int code = 0;
        int pos = 0;
        boolean aborted;
        while (true) {
            // 10 is '\n'; each segment that ends in a newline runs inside the loop, and any text
            // after the last newline runs after it.
            last = line.indexOf(10, pos);
            if (last < 0) {
                aborted = false;
                break;
            }
            code = executeStatement(line.substring(pos, last), vars, varNames, toast);
            // Breaking here leaves pos and last around the failing line, which the error message
            // below depends on.
            if (isErrorCode(code)) {
                aborted = true;
                break;
            }
            pos = last + 1;
        }
        // A trailing newline leaves pos equal to the length, so no empty final statement runs and
        // code keeps the previous line's value.
        if (!aborted && pos < line.length()) {
            code = executeStatement(line.substring(pos), vars, varNames, toast);
        }
        if (isErrorCode(code) && toast != null) {
            int resId = getErrorResId(code);
            CharSequence title = context.getText(resId);
            if (title != null) {
                // last is -1 when the loop reached the end, so the failing statement is the final
                // segment; otherwise it is the segment that ends at last.
                String err = last > 0 ? line.substring(pos, last) : line.substring(pos);
                Instruction op = Instruction.parseInto((Instruction) null, err);
                toast.setText(formatError(code, title.toString(), op, false));
            }
        }
        return code;
    }

    public static int runConditions(Context context, String line, HashMap<String, String> vars, HashSet<String> varNames, ToastHelper toast, boolean last) {
        if (line == null || vars == null || varNames == null) {
            return 1;
        }
        // The default outcome is true, so text without any logic line yields 1.
        int code = 1;
        int pos = 0;
        boolean result = true;
        boolean first = true;
        // Holds the current line's text so the error toast can show the statement that failed.
        String err = null;
        boolean ended = false;
        while (!ended) {
            int end = line.indexOf(10, pos);
            if (end < 0) {
                err = line.substring(pos);
                ended = true;
            } else {
                err = line.substring(pos, end);
            }
            // start of the next line
            end++;
            Instruction inst = Instruction.parseInto((Instruction) null, err);
            evaluate:
            {
                // A line that fails to parse or has no code is passed over like any non-logic
                // line, not reported.
                if (inst == null || inst.code == null) {
                    break evaluate;
                }
                boolean isAnd;
                boolean isNot;
                if (inst.code.equals("and")) {
                    isAnd = true;
                    isNot = false;
                } else if (inst.code.equals("andnot")) {
                    isAnd = true;
                    isNot = true;
                } else if (inst.code.equals("or")) {
                    isAnd = false;
                    isNot = false;
                } else if (inst.code.equals("ornot")) {
                    isAnd = false;
                    isNot = true;
                } else {
                    break evaluate;
                }
                // The first logic line is evaluated whatever its connective, replacing the initial
                // true.
                if (first) {
                    first = false;
                } else {
                    // a false "and" chain skips the line, a true result ends the "or" chain
                    if (isAnd && !result) {
                        break evaluate;
                    }
                    if (!isAnd && result) {
                        // An unlabeled break leaves the while loop itself, not only the evaluate
                        // block, so code keeps the 1 set by the earlier true line and the
                        // remaining lines are never read.
                        break;
                    }
                }
                // A logic line with no operator leaves result and code unchanged and moves on to
                // the next line.
                if (inst.op == null) {
                    pos = end;
                    continue;
                }
                // Same two-stage check as executeStatement: literal operand shapes first, then the
                // values after variables are resolved.
                int opcode = lookupOpCode(inst.code, inst.op);
                code = checkTypeFlagsFor(inst, opcode, false);
                if (code != 0) {
                    break;
                }
                inst.resolveOperands(vars, varNames);
                code = checkTypeFlagsFor(inst, opcode, true);
                if (code != 0) {
                    break;
                }
                String lvalue = inst.getRefValue();
                String rvalue = inst.getOpValue();
                // Type numbers as checkTypeFlags reads them: 0 null, 1 number, 2 rect, 3 string.
                int ltype = inst.getRefType();
                int rtype = inst.getOpType();
                // Two null operands are equal. Numbers are compared as doubles, by == and != alike,
                // so "1" equals "1.0". Rects and strings are compared by their stored text.
                if (inst.op.equals("==")) {
                    if (ltype == rtype) {
                        if (ltype == 0) {
                            result = true;
                        } else if (ltype == 1) {
                            double lv = Instruction.toDouble(lvalue);
                            double rv = Instruction.toDouble(rvalue);
                            result = lv == rv;
                        } else {
                            result = lvalue.equals(rvalue);
                        }
                    } else {
                        result = false;
                    }
                } else if (inst.op.equals("!=")) {
                    if (ltype != rtype) {
                        result = true;
                    } else if (ltype == 1) {
                        result = Instruction.toDouble(lvalue) != Instruction.toDouble(rvalue);
                    } else if (ltype != 0) {
                        result = !lvalue.equals(rvalue);
                    } else {
                        result = false;
                    }
                } else {
                    // Ordering needs numbers on both sides. A non-number left side gives 1043 and
                    // a non-number right side 4115. Bit 1024 or 4096 makes formatError show the
                    // first or second argument, and the low byte 19 maps to the type-mismatch
                    // text.
                    if (inst.op.equals(">")) {
                        if (ltype != 1) {
                            code = 1043;
                            break;
                        } else if (rtype != 1) {
                            code = 4115;
                            break;
                        } else {
                            double leftval = Instruction.toDouble(lvalue);
                            double rightval = Instruction.toDouble(rvalue);
                            // Equal values satisfy only >= and <=; otherwise the sign of the
                            // difference picks > or <. The same three-way test is repeated in the
                            // branches for <, >= and <=.
                            if (leftval == rightval) {
                                if (inst.op.equals(">=") || inst.op.equals("<=")) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            } else {
                                if (leftval > rightval) {
                                    if (inst.op.equals(">") || inst.op.equals(">=")) {
                                        result = true;
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    if (inst.op.equals("<") || inst.op.equals("<=")) {
                                        result = true;
                                    } else {
                                        result = false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Same number checks and three-way comparison as the > branch, for the <
                        // operator.
                        if (inst.op.equals("<")) {
                            if (ltype != 1) {
                                code = 1043;
                                break;
                            } else if (rtype != 1) {
                                code = 4115;
                                break;
                            } else {
                                double leftval = Instruction.toDouble(lvalue);
                                double rightval = Instruction.toDouble(rvalue);
                                if (leftval == rightval) {
                                    if (inst.op.equals(">=") || inst.op.equals("<=")) {
                                        result = true;
                                    } else {
                                        result = false;
                                    }
                                } else {
                                    if (leftval > rightval) {
                                        if (inst.op.equals(">") || inst.op.equals(">=")) {
                                            result = true;
                                        } else {
                                            result = false;
                                        }
                                    } else {
                                        if (inst.op.equals("<") || inst.op.equals("<=")) {
                                            result = true;
                                        } else {
                                            result = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (inst.op.equals(">=")) {
                                if (ltype != 1) {
                                    code = 1043;
                                    break;
                                } else if (rtype != 1) {
                                    code = 4115;
                                    break;
                                } else {
                                    double leftval = Instruction.toDouble(lvalue);
                                    double rightval = Instruction.toDouble(rvalue);
                                    if (leftval == rightval) {
                                        if (inst.op.equals(">=") || inst.op.equals("<=")) {
                                            result = true;
                                        } else {
                                            result = false;
                                        }
                                    } else {
                                        if (leftval > rightval) {
                                            if (inst.op.equals(">") || inst.op.equals(">=")) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        } else {
                                            if (inst.op.equals("<") || inst.op.equals("<=")) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (inst.op.equals("<=")) {
                                    if (ltype != 1) {
                                        code = 1043;
                                        break;
                                    } else if (rtype != 1) {
                                        code = 4115;
                                        break;
                                    } else {
                                        double leftval = Instruction.toDouble(lvalue);
                                        double rightval = Instruction.toDouble(rvalue);
                                        if (leftval == rightval) {
                                            if (inst.op.equals(">=") || inst.op.equals("<=")) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        } else {
                                            if (leftval > rightval) {
                                                if (inst.op.equals(">") || inst.op.equals(">=")) {
                                                    result = true;
                                                } else {
                                                    result = false;
                                                }
                                            } else {
                                                if (inst.op.equals("<") || inst.op.equals("<=")) {
                                                    result = true;
                                                } else {
                                                    result = false;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Both sides must share a type. Numbers are truncated to int
                                    // and tested for a common set bit, so 6 & 3 is true (6&3 is 2)
                                    // and 4 & 3 is false; rects are true when they overlap. Mixed
                                    // or other types give 5138, which flags both arguments.
                                    if (inst.op.equals("&")) {
                                        if (ltype != rtype) {
                                            code = 5138;
                                            break;
                                        } else if (ltype == 1) {
                                            int leftval = (int) Instruction.toDouble(lvalue);
                                            int rightval = (int) Instruction.toDouble(rvalue);
                                            if ((leftval & rightval) != 0) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        } else {
                                            if (ltype != 2) {
                                                code = 5138;
                                                break;
                                            } else {
                                                Rect leftval = Instruction.toRect(lvalue);
                                                Rect rightval = Instruction.toRect(rvalue);
                                                // An unparseable rect value gives 20, plus 1024
                                                // and/or 4096 for each side that failed, e.g. 5140
                                                // when both fail; getErrorResId maps low byte 20 to
                                                // the type-mismatch text.
                                                if (leftval == null || rightval == null) {
                                                    code = 20;
                                                    if (leftval == null) {
                                                        code |= 1024;
                                                    }
                                                    if (rightval == null) {
                                                        code |= 4096;
                                                    }
                                                    break;
                                                } else {
                                                    result = Rect.intersects(leftval, rightval);
                                                }
                                            }
                                        }
                                    } else {
                                        // Containment: for rects, whether the left rect wholly
                                        // contains the right one; for strings, whether the
                                        // unquoted left text contains the unquoted right text.
                                        if (inst.op.equals("]=")) {
                                            if (ltype != rtype) {
                                                code = 5138;
                                                break;
                                            } else if (ltype == 2) {
                                                Rect leftval = Instruction.toRect(lvalue);
                                                Rect rightval = Instruction.toRect(rvalue);
                                                if (leftval == null || rightval == null) {
                                                    code = 20;
                                                    if (leftval == null) {
                                                        code |= 1024;
                                                    }
                                                    if (rightval == null) {
                                                        code |= 4096;
                                                    }
                                                    break;
                                                } else {
                                                    result = leftval.contains(rightval);
                                                }
                                            } else {
                                                if (ltype == 3) {
                                                    result = Instruction.unquoteEscaped(lvalue).contains(Instruction.unquoteEscaped(rvalue));
                                                } else {
                                                    code = 5138;
                                                    break;
                                                }
                                            }
                                        } else {
                                            code = 2065;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // andnot and ornot negate this line's comparison before it joins the chain; the
                // skip and short-circuit tests above used the result as it stood before this line.
                if (isNot) {
                    result = !result;
                }
                // 1 and 2 are the true and false codes that isErrorCode does not treat as errors.
                if (result) {
                    code = 1;
                } else {
                    code = 2;
                }
            }
            // Skipped, ignored and evaluated lines all advance here; end was already moved past
            // the newline.
            pos = end;
        }
        // After an error, err still holds the text of the line that broke the loop.
        if (isErrorCode(code)) {
            if (toast != null) {
                CharSequence title = context.getText(getErrorResId(code));
                if (title != null) {
                    toast.setText(formatError(code, title.toString(), Instruction.parseInto((Instruction) null, err), false));
                }
            }
        } else {
            // @lastif is left as it was after an error or when last is false.
            if (last) {
                vars.put("@lastif", String.valueOf(code == 1 ? 1 : 0));
            }
        }
        return code;
    }

    /**
     * Checks a parsed statement before any variable is resolved, so only literal operand shapes
     * and variable kinds are tested. Returns 0 when valid, 17 (syntax) for a null statement, or
     * else the same codes as checkTypeFlagsFor.
     */
    public static int validateOperands(Instruction inst) {
        if (inst == null) {
            return 17;
        }
        return checkTypeFlagsFor(inst, lookupOpCode(inst.code, inst.op), false);
    }

    /**
     * Returns 0 when inst fits opcode and otherwise an error code, testing in this order: an
     * unknown code (273) or operator (2065), then the destination, the first operand and the
     * second operand. With checkResolved true, the resolved values are tested and the variable
     * bits are masked out of the reported flags, since a resolved value is no longer a reference.
     */
    private static int checkTypeFlagsFor(Instruction inst, int opcode, boolean checkResolved) {
        int typeErr = 0;
        if (opcode == -1) {
            return 273;
        }
        if (opcode == -2) {
            return 2065;
        }
        // A destination must not be a system "@" name and must pass both Instruction name tests.
        // Its kind 1, 2 or 3 also needs flag 2, 4 or 8 in the opcode. Any failure gives 529, the
        // syntax kind with the destination part flagged.
        if (inst.dst != null && inst.dst.length() != 0) {
            if (inst.dst.charAt(0) == '@') {
                return 529;
            }
            if (!Instruction.isIdentifier(inst.dst)) {
                return 529;
            }
            if (!Instruction.isRectAssignment(inst.dst)) {
                return 529;
            }
            int kind = Instruction.operandKind(inst.dst);
            if (kind == 1 && !hasFlags(opcode, 2)) {
                return 529;
            }
            if (kind == 2 && !hasFlags(opcode, 4)) {
                return 529;
            }
            if (kind == 3 && !hasFlags(opcode, 8)) {
                return 529;
            }
        } else if (!hasFlags(opcode, 1)) {
            return 529;
        }
        String lvalue = inst.ref;
        if (checkResolved) {
            lvalue = inst.getRefValue();
        }
        // On a first-operand mismatch the opcode's accepted first-operand bits are kept. If
        // exactly one literal type remains, a specific code names it; otherwise the generic 1042
        // is returned. After resolution, -12289 first clears the variable bits 4096 and 8192. For
        // "num" with "+", the bits 512|4096|8192 give 1042 before resolution and 512 alone, hence
        // 1043, after it.
        if (!checkTypeFlags(lvalue, opcode, 256, 512, 1024, 2048, 4096, 8192)) {
            typeErr |= opcode & 65280;
            if (checkResolved) {
                typeErr &= -12289;
            }
            switch (typeErr) {
                case 0:
                    return 1042;
                case 512:
                    return 1043;
                case 1024:
                    return 1044;
                case 2048:
                    return 1045;
                case 4096:
                    return 1046;
                default:
                    return 1042;
            }
        }
        typeErr = 0;
        String rvalue = inst.opref;
        if (checkResolved) {
            rvalue = inst.getOpValue();
        }
        // The second operand repeats the same test with the flags moved up to 65536 through
        // 2097152; after resolution, -3145729 clears the variable bits 1048576 and 2097152.
        if (!checkTypeFlags(rvalue, opcode, 65536, 131072, 262144, 524288, 1048576, 2097152)) {
            typeErr |= opcode & 16711680;
            if (checkResolved) {
                typeErr &= -3145729;
            }
            switch (typeErr) {
                case 0:
                    return 4114;
                case 131072:
                    return 4115;
                case 262144:
                    return 4116;
                case 524288:
                    return 4117;
                case 1048576:
                    return 4118;
                default:
                    return 4114;
            }
        }
        return 0;
    }

    /**
     * Maps a statement code and operator to an opcode bitmask from the parallel tables. It returns
     * -1 for a null, empty or unknown code and -2 for an operator missing from the code's table. A
     * null or empty operator takes index 0: the no-operator entry for num, rect, str, clean and
     * toast, and "==" for the four logic codes. Any code starting with "custom" shares the toast
     * table.
     */
    public static int lookupOpCode(String code, String op) {
        int index;
        int[] opcodes = null;
        String[] opstrs = null;
        if (code == null || code.length() == 0) {
            return -1;
        } else if (code.equals("num")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= NUM_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(NUM_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = NUM_CODES;
            opstrs = NUM_OPS;
        } else if (code.equals("rect")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= RECT_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(RECT_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = RECT_CODES;
            opstrs = RECT_OPS;
        } else if (code.equals("str")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= STR_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(STR_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = STR_CODES;
            opstrs = STR_OPS;
        } else if (code.equals("and") || code.equals("andnot") || code.equals("or") || code.equals("ornot")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= CMP_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(CMP_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = LOGIC_CODES;
            opstrs = CMP_OPS;
        } else if (code.equals("clean")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= NO_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(NO_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = CLEAN_CODES;
            opstrs = NO_OPS;
        } else if (code.equals("toast") || code.startsWith("custom")) {
            if (op == null || op.length() == 0) {
                index = 0;
            } else {
                int index2 = 0;
                while (true) {
                    if (index2 >= NO_OPS.length) {
                        index = -1;
                        break;
                    } else if (op.equals(NO_OPS[index2])) {
                        index = index2;
                        break;
                    } else {
                        index2++;
                    }
                }
            }
            opcodes = TOAST_CODES;
            opstrs = NO_OPS;
        } else {
            // An unknown code leaves opcodes null, which becomes -1 below.
            index = 0;
        }
        if (opcodes == null) {
            return -1;
        }
        if (index < 0 || index >= opcodes.length) {
            return -2;
        }
        return opcodes[index];
    }

    /**
     * Turns a number literal, or a variable reference whose resolved value is a number, into an
     * int scaled by 1000. The value is truncated toward zero, so "1.5" gives 1500 and "-0.0019"
     * gives -1. Any other type, a reference that does not resolve to a number, or a null text or
     * map returns err.
     */
    public static int evalIntArg(String text, HashMap<String, String> vars, HashSet<String> names, int err) {
        if (vars == null || text == null) {
            return err;
        }
        int type = Instruction.typeOf(text);
        switch (type) {
            case 1:
                break;
            case 4:
                String value = Instruction.resolveRef(text, vars, names);
                if (Instruction.typeOf(value) != 1) {
                    return err;
                }
                text = value;
                break;
            default:
                return err;
        }
        // The double-to-int cast saturates, so any value above 2147483.647 becomes
        // Integer.MAX_VALUE rather than wrapping.
        double result = Instruction.toDouble(text) * 1000.0d;
        return (int) result;
    }

    /**
     * Parses and runs one statement. It returns 0 on success, 7 for null or empty text, 17 when
     * the text does not parse, a code from checkTypeFlagsFor, an operation-specific code, or 16
     * for any exception raised while running. The computed value can stay null, as for clean,
     * toast, custom codes or a null operand. It is written to the destination through applyRectOp
     * only after the operation has succeeded.
     */
    public static int executeStatement(String text, HashMap<String, String> vars, HashSet<String> names, ToastHelper toast) {
        int succ;
        if (text == null || text.length() == 0) {
            return 7;
        }
        String result = null;
        Instruction inst = Instruction.parseInto((Instruction) null, text);
        if (inst == null) {
            return 17;
        }
        int opcode = lookupOpCode(inst.code, inst.op);
        succ = checkTypeFlagsFor(inst, opcode, false);
        if (succ != 0) {
            return succ;
        }
        // Resolution sits between the two checks, so bad literal shapes are rejected before any
        // variable is read and resolved values are checked before use.
        inst.resolveOperands(vars, names);
        succ = checkTypeFlagsFor(inst, opcode, true);
        if (succ != 0) {
            return succ;
        }
        try {
            if (inst.code.equals("clean")) {
                // removes all user variables, keeps the "@" system ones
                Iterator<String> iter = vars.keySet().iterator();
                while (iter.hasNext()) {
                    String name = iter.next();
                    // Null and empty keys are kept too. Removing through the iterator avoids the
                    // ConcurrentModificationException that deleting from the map during the key
                    // loop would raise.
                    if (name != null) {
                        if (name.length() >= 1) {
                            if (name.charAt(0) != '@') {
                                iter.remove();
                            }
                        }
                    }
                }
            } else if (inst.code.equals("toast")) {
                if (toast != null) {
                    // The resolved first operand is unquoted, and only a non-empty message is
                    // shown.
                    String message = Instruction.unquoteEscaped(inst.getRefValue());
                    if (message != null) {
                        if (message.length() > 0) {
                            toast.show(0, message, 2000);
                        }
                    }
                }
            } else if (!inst.code.startsWith("custom")) {
                if (inst.code.equals("num")) {
                    // Without an operator, num copies a number operand, leaves result null for a
                    // null operand and rejects anything else with 1043.
                    if (inst.op == null || inst.op.length() == 0) {
                        switch (inst.getRefType()) {
                            case 0:
                                break;
                            case 1:
                                result = inst.getRefValue();
                                break;
                            default:
                                succ = 1043;
                                break;
                        }
                        if (succ != 0) {
                            return succ;
                        }
                    } else {
                        // Binary num needs numbers on both sides; the left one is checked first,
                        // so two bad sides report only the first argument.
                        if (inst.getRefType() != 1) {
                            succ = 1043;
                        } else if (inst.getOpType() != 1) {
                            succ = 4115;
                        } else {
                            double lval = Instruction.toDouble(inst.getRefValue());
                            double rval = Instruction.toDouble(inst.getOpValue());
                            if (inst.op.equals("+")) {
                                lval += rval;
                            } else if (inst.op.equals("-")) {
                                lval -= rval;
                            } else if (inst.op.equals("*")) {
                                lval *= rval;
                            } else if (inst.op.equals("/")) {
                                // Division by zero leaves the left value unchanged: 6 / 0 yields
                                // 6.0.
                                if (rval != 0.0d) {
                                    lval /= rval;
                                }
                            } else if (inst.op.equals("%")) {
                                // Modulo by zero yields 0.0 instead. Otherwise Java's remainder
                                // keeps the dividend's sign, so -7 % 3 gives -1.0.
                                if (rval != 0.0d) {
                                    lval %= rval;
                                } else {
                                    lval = 0.0d;
                                }
                            } else if (inst.op.equals("&")) {
                                // Bitwise operators truncate both sides to int first, so 6.9 & 3
                                // is 6 & 3, which is 2.
                                lval = (double) (((int) lval) & ((int) rval));
                            } else if (inst.op.equals("|")) {
                                lval = (double) (((int) lval) | ((int) rval));
                            } else if (inst.op.equals("^")) {
                                lval = (double) (((int) lval) ^ ((int) rval));
                            } else {
                                // ~ clears the right side's bits from the left: 7 ~ 2 is 7 & ~2,
                                // which is 5.
                                lval = inst.op.equals("~") ? (double) (((int) lval) & (~((int) rval))) : 0.0d;
                            }
                            // NaN and infinite results, such as an overflowing product, are stored
                            // as 0.0. Values are written in Double.toString form, so 1 + 2 is
                            // stored as "3.0".
                            result = String.valueOf(!(Double.isNaN(lval) || Double.isInfinite(lval)) ? lval : 0.0d);
                        }
                        if (succ != 0) {
                            return succ;
                        }
                    }
                } else if (inst.code.equals("rect")) {
                    // Without an operator, rect copies a rect operand, keeps null for a null
                    // operand and rejects other types with 1044.
                    if (inst.op == null || inst.op.length() == 0) {
                        switch (inst.getRefType()) {
                            case 0:
                                break;
                            case 2:
                                result = inst.getRefValue();
                                break;
                            default:
                                succ = 1044;
                                break;
                        }
                        if (succ != 0) {
                            return succ;
                        }
                    } else {
                        // The left side must be a rect. The right side may be a rect or a number
                        // n, which becomes (n,n,n,n), so + 5 moves every edge: (10,20,30,40) + 5
                        // gives (15,25,35,45). Any other right type leaves other null, and the
                        // operations below then keep the left rect. A left value that toRect
                        // cannot parse leaves result null without an error code.
                        if (inst.getRefType() != 2) {
                            succ = 1044;
                        } else {
                            Rect rect = Instruction.toRect(inst.getRefValue());
                            if (rect != null) {
                                Rect other = null;
                                if (inst.getOpType() == 2) {
                                    other = Instruction.toRect(inst.getOpValue());
                                } else if (inst.getOpType() == 1) {
                                    int value = (int) Instruction.toDouble(inst.getOpValue());
                                    other = new Rect(value, value, value, value);
                                }
                                if (inst.op.equals("+")) {
                                    rect = addRect(rect, other, false);
                                } else if (inst.op.equals("-")) {
                                    rect = addRect(rect, other, true);
                                } else if (inst.op.equals("*")) {
                                    rect = divRect(rect, other, false);
                                } else if (inst.op.equals("/")) {
                                    rect = divRect(rect, other, true);
                                } else if (inst.op.equals("%")) {
                                    rect = modRect(rect, other);
                                } else if (inst.op.equals("&")) {
                                    // Rect.intersect changes rect only when the two overlap;
                                    // disjoint rects leave the left rect as it was.
                                    if (other != null) {
                                        rect.intersect(other);
                                    }
                                } else if (inst.op.equals("|")) {
                                    // Union treats an empty rect as a point at its top-left
                                    // corner. Two non-empty sides use a normal union, and one
                                    // empty side adds its corner point to the other. Two empty
                                    // sides give the sorted rect spanning both corners: (5,5,5,5)
                                    // | (1,9,1,9) becomes (1,5,5,9).
                                    if (other != null) {
                                        if (!rect.isEmpty()) {
                                            if (!other.isEmpty()) {
                                                rect.union(other);
                                            } else {
                                                rect.union(other.left, other.top);
                                            }
                                        } else if (!other.isEmpty()) {
                                            other.union(rect.left, rect.top);
                                            rect.set(other);
                                        } else {
                                            rect.set(rect.left, rect.top, other.left, other.top);
                                            rect.sort();
                                        }
                                    }
                                }
                            }
                            if (rect != null) {
                                // flattenRect turns the result back into the stored rect text that
                                // toRect reads.
                                result = Instruction.flattenRect(rect);
                            }
                        }
                        if (succ != 0) {
                            return succ;
                        }
                    }
                } else if (inst.code.equals("str")) {
                    // Without an operator, str copies any non-null first operand unchanged, even a
                    // number or rect, because its opcode accepts every first-operand type.
                    if (inst.op == null || inst.op.length() == 0) {
                        if (inst.getRefType() != 0) {
                            result = inst.getRefValue();
                        }
                    } else {
                        // String values are stored quoted and escaped, so operands are unquoted
                        // before use and results are quoted again before storing.
                        String lstr = Instruction.unquoteEscaped(inst.getRefValue());
                        if (inst.op.equals("+")) {
                            String tmp = lstr + Instruction.unquoteEscaped(inst.getOpValue());
                            result = Instruction.quoteEscaped(tmp);
                        } else if (inst.op.equals("sub")) {
                            Rect rect = Instruction.toRect(inst.getOpValue());
                            if (rect == null) {
                                return 4116;
                            }
                            String str = cropString(lstr, rect);
                            result = Instruction.quoteEscaped(str);
                        } else if (inst.op.equals("idx")) {
                            String idx = Instruction.unquoteEscaped(inst.getOpValue());
                            if (idx.length() > 0) {
                                result = String.valueOf(lstr.indexOf(idx));
                            }
                        } else if (inst.op.equals("read")) {
                            // read treats the unquoted first operand as a file path and stores the
                            // file's text. A missing, unreadable or non-regular file gives 1047,
                            // whose low byte 23 maps to the file-not-found message.
                            File file = new File(lstr);
                            if (!file.exists() || !file.canRead() || !file.isFile()) {
                                return 1047;
                            }
                            // reads at most 1 MiB
                            byte[] buf = new byte[1048576];
                            // offset counts the bytes read so far and ends up as the decoded
                            // length.
                            int offset;
                            try {
                                FileInputStream fis = new FileInputStream(file);
                                offset = 0;
                                while (true) {
                                    // A read may return fewer bytes than asked, so the loop keeps
                                    // filling until end of file or a full buffer; longer files are
                                    // cut at the buffer size.
                                    int len = fis.read(buf, offset, buf.length - offset);
                                    if (len < 0) {
                                        break;
                                    }
                                    offset += len;
                                    if (offset >= buf.length) {
                                        break;
                                    }
                                }
                                fis.close();
                            } catch (IOException e) {
                                return 16;
                            }
                            // Bytes are decoded with the platform default charset, so a cut at the
                            // buffer size can split a multi-byte character at the end.
                            result = new String(buf, 0, offset);
                            result = Instruction.quoteEscaped(result);
                        }
                    }
                }
            }
        } catch (NumberFormatException e2) {
            // Any exception raised while running, including number parsing failures, becomes the
            // system error 16.
            return 16;
        } catch (Exception e3) {
            return 16;
        }
        // Only a statement with a destination stores anything; if applyRectOp reports failure, the
        // code is 530, the type-mismatch kind with the destination flagged.
        if (inst.dst != null && !inst.applyRectOp(result, vars, names)) {
            return 530;
        }
        return 0;
    }

    /**
     * Appends one Instruction for each newline-separated line that parses and numbers them 0, 1, 2
     * and so on in priority. A line that fails to parse is dropped without using up a number.
     * Returns how many were appended, or -1 for a null list.
     */
    public static int parseLines(ArrayList<Instruction> insts, String line) {
        if (insts == null) {
            return -1;
        }
        int pos = 0;
        int counter = 0;
        while (true) {
            int new_pos = line.indexOf(10, pos);
            if (new_pos < 0) {
                break;
            }
            Instruction inst = Instruction.parseInto((Instruction) null, line.substring(pos, new_pos));
            if (inst != null) {
                inst.priority = counter;
                insts.add(inst);
                counter++;
            }
            pos = new_pos + 1;
        }
        // The text after the last newline is parsed too, even when it is empty because line ends
        // with a newline.
        Instruction inst2 = Instruction.parseInto((Instruction) null, line.substring(pos));
        if (inst2 != null) {
            inst2.priority = counter;
            insts.add(inst2);
            counter++;
        }
        return counter;
    }

    /**
     * Adds the names used by each parsed statement to set and returns the OR of their collectTypes
     * masks. Returns 0 for null or empty text or when no line parses. The masks of all lines are
     * merged, so the caller sees every type that occurs anywhere in the text.
     */
    public static int collectVarNames(HashSet<String> set, String line) {
        int types = 0;
        if (line == null || line.length() == 0) {
            return 0;
        }
        ArrayList<Instruction> insts = new ArrayList<>();
        if (parseLines(insts, line) <= 0) {
            return 0;
        }
        for (Instruction inst : insts) {
            if (inst != null) {
                types |= inst.collectTypes(set);
            }
        }
        return types;
    }

    private static final Rect modRect(Rect term, Rect divide) {
        if (divide == null) {
            return term;
        }
        if (term == null) {
            return null;
        }
        if (divide.left != 0) {
            term.left %= divide.left;
        }
        if (divide.top != 0) {
            term.top %= divide.top;
        }
        if (divide.right != 0) {
            term.right %= divide.right;
        }
        if (divide.bottom != 0) {
            term.bottom %= divide.bottom;
        }
        return term;
    }

    /**
     * Adds add's edges to term's, or subtracts them when neg is set by negating add in place
     * first, so the caller's add rect changes as well. term is updated in place and returned; a
     * null term returns the negated add.
     */
    private static final Rect addRect(Rect term, Rect add, boolean neg) {
        if (add == null) {
            return term;
        }
        if (neg) {
            add.left = -add.left;
            add.top = -add.top;
            add.right = -add.right;
            add.bottom = -add.bottom;
        }
        if (term == null) {
            return add;
        }
        term.left += add.left;
        term.top += add.top;
        term.right += add.right;
        term.bottom += add.bottom;
        return term;
    }

    /**
     * Returns a Rect whose right and bottom hold a width and height rather than edges. A rect
     * literal is resolved against vars and converted, so edges (10,20,110,70) become left 10, top
     * 20, width 100 and height 50. A literal that fails to parse, resolve or convert, or a null
     * vars, gives null.
     */
    public static Rect parseRect(String pair, HashMap<String, String> vars, HashSet<String> names, int xv, int yv) {
        boolean isRect;
        if (pair == null || Instruction.typeOf(pair) != 2) {
            isRect = false;
        } else {
            isRect = true;
        }
        if (isRect) {
            if (vars == null) {
                return null;
            }
            Instruction.Bounds bounds = Instruction.parseRect(pair);
            if (bounds == null) {
                return null;
            }
            if (!bounds.resolve(vars, names)) {
                return null;
            }
            Rect rc = bounds.toRect();
            if (rc == null) {
                return null;
            }
            // Turns the edges into a size: right becomes the width and bottom the height.
            rc.right -= rc.left;
            rc.bottom -= rc.top;
            return rc;
        }
        // Not a rect literal: (xv, yv) is the origin and the text, when present, is an absolute
        // "x,y" end point, so "150,80" with origin (100,50) gives (100,50,50,30). A single part or
        // a non-integer leaves width and height at 0.
        Rect rc2 = new Rect(xv, yv, 0, 0);
        if (pair != null) {
            String[] points = pair.split(",");
            if (points.length > 1) {
                try {
                    rc2.right = Integer.valueOf(points[0]).intValue() - xv;
                    rc2.bottom = Integer.valueOf(points[1]).intValue() - yv;
                } catch (NumberFormatException e) {
                    rc2.right = 0;
                    rc2.bottom = 0;
                }
            }
        }
        return rc2;
    }

    public static Rect getLastMatchRect(HashMap<String, String> vars, HashSet<String> names) {
        Rect rect = Instruction.toRect(vars.get("@lastmatch"));
        if (rect == null) {
            return null;
        }
        if (names != null) {
            names.add("@lastmatch");
        }
        return rect;
    }

    private static MenuHelper.MenuEntry newVarMenuItem(Resources res, int res_id, int var_id) {
        return new MenuHelper.MenuEntry(res.getText(res_id), var_id + 2130706433);
    }

    /**
     * Builds the toast text for an error and returns the title alone when inst is null or the code
     * is not an error. For kinds other than 16 (system) and 17 (syntax), or whenever split is set,
     * each flagged part is appended: 256 code, 512 destination, 1024 first argument, 2048 operator
     * and 4096 second argument. An empty part gets a bracketed placeholder. Code 1043 with first
     * argument "abc" gives the title plus " abc".
     */
    public static String formatError(int errcode, String title, Instruction inst, boolean split) {
        if (inst == null) {
            return title;
        }
        if (!isErrorCode(errcode)) {
            return title;
        }
        int er = errcode & 255;
        if ((er != 16 && er != 17) || split) {
            StringBuilder buf = new StringBuilder(title);
            if ((errcode & 256) == 256) {
                if (inst.code == null || inst.code.length() == 0) {
                    buf.append(" [NULL code:]");
                } else {
                    buf.append(" ");
                    buf.append(inst.code);
                }
            }
            if ((errcode & 512) == 512) {
                if (inst.dst == null || inst.dst.length() == 0) {
                    buf.append(" [NULL dest. var]");
                } else {
                    buf.append(" ");
                    buf.append(inst.dst);
                }
            }
            if ((errcode & 1024) == 1024) {
                if (inst.ref == null || inst.ref.length() == 0) {
                    buf.append(" [NULL 1st arg.]");
                } else {
                    buf.append(" ");
                    buf.append(inst.ref);
                }
            }
            if ((errcode & 2048) == 2048) {
                if (inst.op == null || inst.op.length() == 0) {
                    buf.append(" [NULL operator]");
                } else {
                    buf.append(" ");
                    buf.append(inst.op);
                }
            }
            if ((errcode & 4096) == 4096) {
                if (inst.opref == null || inst.opref.length() == 0) {
                    buf.append(" [NULL 2nd arg.]");
                } else {
                    buf.append(" ");
                    buf.append(inst.opref);
                }
            }
            return buf.toString();
        }
        // System and syntax errors without split append the whole statement from toSource rather
        // than the flagged parts.
        return title + " " + inst.toSource();
    }

    /**
     * Lists variables as "name:value" lines sorted by name. Names come from the names set when
     * given and otherwise from every key in vars, and an empty non-null set or null vars yields
     * "". System "@" variables are labeled with their localized menu text, keep the raw key when
     * unknown, and are left out entirely without a context.
     */
    public static String dumpVars(Context context, HashMap<String, String> vars, HashSet<String> names, int max_len) {
        if (vars == null || (names != null && names.size() == 0)) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        ArrayList<String> sorted = new ArrayList<>();
        if (names != null) {
            sorted.addAll(names);
        } else {
            sorted.addAll(vars.keySet());
        }
        Collections.sort(sorted);
        Iterator<String> it = sorted.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = vars.get(key);
            // A null value prints as "null". With a positive max_len, longer values are cut to
            // max_len characters and followed by their length, counted in units of 1024 past 5120
            // characters. With max_len 10, a 300-character value ends in "..(300)" and a
            // 6000-character one in "..(5k)", since 6000/1024 is 5.
            if (value == null) {
                value = "null";
            } else if (max_len > 0 && value.length() > max_len) {
                if (value.length() > 5120) {
                    value = value.substring(0, max_len) + "..(" + (value.length() / 1024) + "k)";
                } else {
                    value = value.substring(0, max_len) + "..(" + value.length() + ")";
                }
            }
            // A lone "@" key is one character long, so it is listed like a user variable.
            if (key.length() <= 1 || key.charAt(0) != '@') {
                buf.append(key);
                buf.append(':');
                buf.append(value);
            } else {
                // system variables are only listed when a context is available
                if (context == null) {
                    continue;
                }
                // The key without its "@" selects the localized label; res_id stays 0 for names
                // not listed here.
                String pure_key = key.substring(1);
                int res_id = 0;
                if (pure_key.equals("clipboard")) {
                    res_id = R.string.s_menu_varclipboard;
                } else if (pure_key.equals("tofrep")) {
                    res_id = R.string.s_menu_varcallertext;
                } else if (pure_key.equals("lastmatch")) {
                    res_id = R.string.s_menu_varlastpos;
                } else if (pure_key.equals("loop")) {
                    res_id = R.string.s_menu_varlastloopcount;
                } else if (pure_key.equals("repeat")) {
                    res_id = R.string.s_menu_varrepeat;
                } else if (pure_key.equals("lastif")) {
                    res_id = R.string.s_menu_varlastifresult;
                } else if (pure_key.equals("lastsw")) {
                    res_id = R.string.s_menu_varlastswitchresult;
                } else if (pure_key.equals("laststep")) {
                    res_id = R.string.s_menu_varlaststep;
                } else if (pure_key.equals("lastfinish")) {
                    res_id = R.string.s_menu_varlastfinish;
                } else if (pure_key.equals("screen")) {
                    res_id = R.string.s_menu_varscreenrect;
                } else if (pure_key.equals("rotation")) {
                    res_id = R.string.s_menu_varscreenrotdeg;
                } else if (pure_key.equals("cpuusage")) {
                    res_id = R.string.s_menu_varcpuusage;
                } else if (pure_key.equals("now")) {
                    res_id = R.string.s_menu_varcurrentms;
                } else if (pure_key.equals("start")) {
                    res_id = R.string.s_menu_varstartms;
                }
                if (res_id != 0) {
                    buf.append(context.getText(res_id));
                } else {
                    buf.append(key);
                }
                buf.append(':');
                buf.append(value);
                // @now and @start hold milliseconds, so their value is also shown as a local date
                // and time.
                if (pure_key.equals("now") || pure_key.equals("start")) {
                    buf.append(" (");
                    buf.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", (long) Instruction.toDouble(value)));
                    buf.append(")");
                }
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    // rc.left/top select lines (first line, line count; negative left counts from the end),
    // rc.right/bottom select characters (start, length; negative right counts from the end)
    private static String cropString(String target, Rect rc) {
        // Returns null for a null target or when the window selects nothing; a null rc returns the
        // target unchanged.
        if (target == null) {
            return null;
        }
        if (rc == null) {
            return target;
        }
        int xv = rc.left;
        int yv = rc.top;
        int wv = rc.right;
        int hv = rc.bottom;
        // Line selection runs only when left is non-zero or top is positive; left 0 with a
        // positive top starts at the first line.
        if (xv != 0 || yv > 0) {
            int head;
            // A positive left skips that many newlines, so it works as a zero-based line index:
            // left 1 on "a\nb\nc" starts at "b". Fewer newlines than left gives null.
            if (xv > 0) {
                head = 0;
                int linenum = 0;
                while (true) {
                    int cr_pos = target.indexOf(10, head);
                    if (cr_pos >= 0) {
                        head = cr_pos + 1;
                        if (xv != ++linenum) {
                            continue;
                        }
                    }
                    if (xv != linenum) {
                        return null;
                    }
                    break;
                }
            } else if (xv < 0) {
                // A negative left starts after the (-left)-th newline from the end, so -1 on
                // "a\nb\nc" starts at "c" and -2 at "b". A target ending in a newline makes -1
                // select the empty text after it, which returns null.
                int scan_pos = target.length() - 1;
                int linenum = 0;
                int cr_pos;
                do {
                    cr_pos = target.lastIndexOf(10, scan_pos);
                    if (cr_pos < 0) {
                        break;
                    }
                    scan_pos = cr_pos - 1;
                    linenum++;
                } while (-xv != linenum);
                int start = -1;
                // When there are too few lines, the window starts before the text. top then loses
                // the lines that fall before the first one, and reading starts at 0. For "a\nb"
                // with left -4 and top 3, two of the four lines back exist, so top drops to 1 and
                // only "a" remains; if nothing remains, null.
                if (-xv != linenum) {
                    if (yv > 0) {
                        yv -= (-xv) - (cr_pos == -1 ? linenum + 1 : linenum);
                        if (yv <= 0) {
                            return null;
                        }
                    }
                } else {
                    start = cr_pos;
                }
                head = start + 1;
            } else {
                head = 0;
            }
            // A positive top keeps that many lines from head and stops before the newline that
            // closes the last one, or at the end when fewer lines remain: top 1 on "b\nc" gives
            // "b". Otherwise everything from head to the end is kept.
            if (yv > 0) {
                int scan_pos = head;
                int linenum = 0;
                int tail;
                do {
                    tail = target.indexOf(10, scan_pos);
                    if (tail < 0) {
                        break;
                    }
                    scan_pos = tail + 1;
                } while (++linenum < yv);
                if (linenum < yv) {
                    tail = target.length();
                }
                if (head >= 0 && head < tail && tail <= target.length()) {
                    target = target.substring(head, tail);
                } else {
                    target = "";
                }
            } else {
                target = target.substring(head);
            }
        }
        // An empty selection is reported as null rather than as empty text.
        if (target.isEmpty()) {
            return null;
        }
        // right 0 with no positive length keeps the whole selected text.
        if (wv == 0 && hv <= 0) {
            return target;
        }
        // A negative right counts from the end: on "hello", right -3 and bottom 2 start at index 2
        // and give "ll". A start before the text cuts the overshoot from the length and starts at
        // 0, so right -7 and bottom 4 give "he". If no length is left, the result is null.
        if (wv < 0) {
            wv += target.length();
            if (wv < 0) {
                if (hv > 0) {
                    hv += wv;
                    if (hv <= 0) {
                        return null;
                    }
                }
                wv = 0;
            }
        }
        // A start at or past the end selects nothing.
        if (wv >= target.length()) {
            return null;
        }
        // A length that reaches or passes the end, or no positive length, keeps everything from
        // the start.
        if (hv > 0) {
            int end = hv + wv;
            if (end < target.length()) {
                return target.substring(wv, end);
            }
        }
        return target.substring(wv);
    }

    /**
     * Returns the unquoted text of a string literal, or of a variable reference whose resolved
     * value is a string. Any other type, a reference resolving to another type, or a null text or
     * map gives err.
     */
    public static String evalString(String text, HashMap<String, String> vars, HashSet<String> names, String err) {
        if (vars == null || text == null) {
            return err;
        }
        int type = Instruction.typeOf(text);
        switch (type) {
            case 3:
                break;
            case 4:
                String value = Instruction.resolveRef(text, vars, names);
                if (Instruction.typeOf(value) != 3) {
                    return err;
                }
                text = value;
                break;
            default:
                return err;
        }
        String value2 = Instruction.unquoteEscaped(text);
        return value2;
    }

    public static String sanitizeName(String name, boolean accept_at_sign) {
        if (name == null || name.length() == 0) {
            return null;
        }
        if (Instruction.isIdentifier(name)) {
            return name;
        }
        // The text is known to start with a digit here, so replaceFirst removes exactly the
        // leading digit run.
        if (name.matches("^[0-9].*")) {
            name = name.replaceFirst("[0-9]+", "");
        }
        // Checked before the filter below strips the "@" along with the other disallowed
        // characters.
        boolean starts_with_at = name.startsWith("@");
        String name2 = name.replaceAll("[^A-Za-z0-9_]", "");
        if (starts_with_at && accept_at_sign) {
            return "@" + name2;
        }
        return name2;
    }

    /**
     * Packs "x,y" pairs into a count followed by one rect string per two pairs, built by
     * Instruction.Bounds from the first pair's parts and then the second's. An odd last pair is
     * padded with "0","0". Three pairs give "3," followed by two rect strings. Returns null for a
     * null or empty list, a null pair, or a pair without an inner comma.
     */
    public static String joinPairs(ArrayList<String> pairs) {
        if (pairs != null && pairs.size() > 0) {
            StringBuilder buf = new StringBuilder();
            Instruction.Bounds res;
            String xv = null;
            String yv = null;
            buf.append(pairs.size());
            Iterator<String> it = pairs.iterator();
            // two "x,y" pairs form one rect
            while (it.hasNext()) {
                String pair = it.next();
                if (pair == null) {
                    return null;
                }
                // 44 is ','; a comma at the first or last position leaves one half empty and
                // rejects the list.
                int comma = pair.indexOf(44);
                if (comma <= 0 || comma >= pair.length() - 1) {
                    return null;
                }
                // The first pair of each two is held in xv and yv until its partner arrives.
                if (xv != null) {
                    res = new Instruction.Bounds(xv, yv, pair.substring(0, comma), pair.substring(comma + 1));
                    buf.append(',');
                    buf.append(res.toRectString());
                    xv = null;
                    yv = null;
                } else {
                    xv = pair.substring(0, comma);
                    yv = pair.substring(comma + 1);
                }
            }
            // A pair left waiting means an odd count; its rect gets "0","0" for the missing pair.
            if (xv != null) {
                res = new Instruction.Bounds(xv, yv, "0", "0");
                buf.append(',');
                buf.append(res.toRectString());
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * Reads the count-prefixed list that joinPairs builds and returns up to count points,
     * resolving variables in each rect. Each rect yields its left/top point and, while more are
     * wanted, its right/bottom point, so "3,R1,R2" gives both corners of R1 and the first of R2.
     * Tokens that are not rects are skipped without counting. A rect that fails to parse, resolve
     * or convert returns null, as does a count of zero or less, a null map or text without an
     * inner comma.
     */
    public static ArrayList<Point> parsePoints(String pair, HashMap<String, String> vars, HashSet<String> names) {
        int comma;
        String code;
        if (pair == null || vars == null || (comma = pair.indexOf(44)) <= 0 || comma >= pair.length() - 1) {
            return null;
        }
        int num = Instruction.toInt(pair.substring(0, comma));
        if (num <= 0) {
            return null;
        }
        String rest = pair;
        ArrayList<Point> res = new ArrayList<>();
        // The loop ends once count points are read or no comma follows the current token, so fewer
        // points than announced can come back.
        while (comma > 0 && num > 0) {
            rest = rest.substring(comma + 1);
            comma = rest.indexOf(44);
            if (comma < 0) {
                code = rest;
            } else if (comma > 0) {
                code = rest.substring(0, comma);
            } else {
                code = null;
            }
            if (Instruction.typeOf(code) == 2) {
                Instruction.Bounds coo = Instruction.parseRect(code);
                if (coo == null) {
                    return null;
                }
                if (!coo.resolve(vars, names)) {
                    return null;
                }
                Rect target = coo.toRect();
                if (target == null) {
                    return null;
                }
                res.add(new Point(target.left, target.top));
                num--;
                if (num > 0) {
                    res.add(new Point(target.right, target.bottom));
                    num--;
                }
            }
        }
        return res;
    }

    /**
     * Adds the variable names used by every event of a route to vars, creating the set only when
     * the route has events. A null, highlighted or event-less route returns vars unchanged,
     * possibly null.
     */
    public static HashSet<String> collectScriptVars(HashSet<String> vars, Route func) {
        if (func == null) {
            return vars;
        }
        if (func.isHighlighted()) {
            return vars;
        }
        func.getElements();
        ArrayList<SequenceEvent> events = func.getElements();
        if (events == null || events.size() <= 0) {
            return vars;
        }
        if (vars == null) {
            vars = new HashSet<>();
        }
        Iterator<SequenceEvent> it = events.iterator();
        while (it.hasNext()) {
            SequenceEvent ev = it.next();
            if (ev != null) {
                collectTaskVars(vars, ev.section);
            }
        }
        return vars;
    }

    /**
     * Rebuilds the name set from scratch: the given set is cleared, then filled from every
     * non-null, non-highlighted route. A null block list returns vars untouched and not cleared; a
     * null vars gets a new set.
     */
    public static HashSet<String> collectVarsFromBlocks(HashSet<String> vars, ArrayList<Route> blocks) {
        HashSet<String> res;
        ArrayList<SequenceEvent> events;
        if (blocks == null) {
            return vars;
        }
        if (vars != null) {
            res = vars;
        } else {
            res = new HashSet<>();
        }
        // Clearing reuses the caller's set, so any names it held before are lost even when no
        // route adds new ones.
        res.clear();
        int sz = blocks.size();
        for (int i = 0; i < sz; i++) {
            Route unit = blocks.get(i);
            if (unit != null) {
                if (!unit.isHighlighted()) {
                    unit.getElements();
                    events = unit.getElements();
                    if (events != null && events.size() > 0) {
                        Iterator<SequenceEvent> it = events.iterator();
                        while (it.hasNext()) {
                            SequenceEvent ev = it.next();
                            if (ev != null) {
                                collectTaskVars(res, ev.section);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    public static void addVarMenuItems(int types, ArrayList<MenuHelper.MenuEntry> items, Resources res) {
        if (types != 0 && res != null) {
            if (items == null) {
                items = new ArrayList<>();
            }
            if ((types & 2048) != 0 || (524288 & types) != 0) {
                items.add(newVarMenuItem(res, R.string.s_menu_varclipboard, 65536));
                items.add(newVarMenuItem(res, R.string.s_menu_varcallertext, 131072));
                items.add(newVarMenuItem(res, R.string.s_menu_varlastswitchresult, 7));
            }
            if ((types & 1024) != 0 || (262144 & types) != 0) {
                items.add(newVarMenuItem(res, R.string.s_menu_varlastpos, 256));
                items.add(newVarMenuItem(res, R.string.s_menu_varscreenrect, 257));
            }
            if ((types & 512) != 0 || (131072 & types) != 0) {
                items.add(newVarMenuItem(res, R.string.s_menu_varrepeat, 0));
                items.add(newVarMenuItem(res, R.string.s_menu_varlastloopcount, 1));
                items.add(newVarMenuItem(res, R.string.s_menu_varlastifresult, 2));
                items.add(newVarMenuItem(res, R.string.s_menu_varscreenrotdeg, 3));
                items.add(newVarMenuItem(res, R.string.s_menu_varcpuusage, 4));
                items.add(newVarMenuItem(res, R.string.s_menu_varcurrentms, 5));
                items.add(newVarMenuItem(res, R.string.s_menu_varstartms, 6));
                items.add(newVarMenuItem(res, R.string.s_menu_varlaststep, 8));
                items.add(newVarMenuItem(res, R.string.s_menu_varlastfinish, 9));
            }
        }
    }

    /**
     * Stores the step count under "fid" plus the id, negated when finished, so one int holds both
     * facts for setLastStep to split. A count of zero or less removes the key, even when finished,
     * because -0 is 0.
     */
    public static void saveStepCount(SharedPreferences pref, long frepid, boolean finished, int step_val) {
        if (step_val <= 0) {
            step_val = 0;
        }
        if (finished) {
            step_val = -step_val;
        }
        if (pref != null) {
            SharedPreferences.Editor sp_ed = pref.edit();
            if (step_val == 0) {
                sp_ed.remove("fid" + frepid);
            } else {
                sp_ed.putInt("fid" + frepid, step_val);
            }
            // commit writes synchronously, so the value is on disk before the method returns.
            sp_ed.commit();
        }
    }

    /**
     * Stores the rotation converted to degrees by AndroidUtils; unlike setRepeat it adds nothing
     * to a names set.
     */
    public static void setRotation(HashMap<String, String> vars, int rotation) {
        vars.put("@rotation", String.valueOf(AndroidUtils.rotationToDegrees(rotation)));
    }

    /**
     * Also records the name in names, so dumpVars lists it when handed that set.
     */
    public static void setRepeat(HashMap<String, String> vars, int repeat, HashSet<String> names) {
        vars.put("@repeat", String.valueOf(repeat));
        if (names != null) {
            names.add("@repeat");
        }
    }

    /**
     * Milliseconds as a decimal string, which dumpVars also shows as a date.
     */
    public static void setStart(HashMap<String, String> vars, long start_ms) {
        vars.put("@start", String.valueOf(start_ms));
    }

    public static void setLastStep(HashMap<String, String> vars, SharedPreferences pref, long frepid) {
        int last_step = 0;
        if (pref != null) {
            last_step = pref.getInt("fid" + frepid, 0);
        }
        int step_val = Math.abs(last_step);
        int finish_val = 0;
        if (last_step < 0) {
            finish_val = -1;
        } else if (last_step > 0) {
            finish_val = 1;
        }
        vars.put("@laststep", String.valueOf(step_val));
        vars.put("@lastfinish", String.valueOf(finish_val));
    }

    /**
     * The screen rect starts at the origin and spans size.x by size.y.
     */
    public static void setScreen(HashMap<String, String> vars, Point size) {
        vars.put("@screen", Instruction.flattenRect(new Rect(0, 0, size.x, size.y)));
    }

    /**
     * A null match stores the empty string, and the name is still added to names.
     */
    public static void setLastMatch(HashMap<String, String> vars, Rect match, HashSet<String> names) {
        vars.put("@lastmatch", match != null ? Instruction.flattenRect(match) : "");
        if (names != null) {
            names.add("@lastmatch");
        }
    }

    /**
     * Stored quoted and escaped, the same form executeStatement gives str results.
     */
    public static void setClipboard(HashMap<String, String> vars, String text) {
        vars.put("@clipboard", Instruction.quoteEscaped(text));
    }

    public static void setToFrep(HashMap<String, String> vars, String text) {
        vars.put("@tofrep", Instruction.quoteEscaped(text));
    }

    /**
     * Adds the names used by one control to varset; the "waitsec:" parameter is scanned for every
     * control. Types 6 and 11 then scan only "reftext:" and 14 and 15 only the content. 16 and 18
     * scan the success and failure scripts plus the content, type 12 the content as operands plus
     * both scripts, and any other type both scripts. 14, 15, 16 and 18 are also the values for
     * which defaultStatement builds a starting statement.
     */
    public static void collectTaskVars(HashSet<String> varset, ControlDb.Control ctrl) {
        if (ctrl == null) {
            return;
        }
        // operandTypes is used where the text is a single operand rather than script lines.
        Instruction.operandTypes(varset, ctrl.getParam("waitsec:"));
        switch (ctrl.type) {
            case 6:
                collectVarNames(varset, ctrl.getParam("reftext:"));
                return;
            case 11:
                String pat = ctrl.getParam("reftext:");
                collectVarNames(varset, pat);
                return;
            case 14:
            case 15:
                collectVarNames(varset, ctrl.content);
                return;
            case 16:
            case 18:
                collectVarNames(varset, ctrl.getParam("onsuccess:"));
                collectVarNames(varset, ctrl.getParam("onfail:"));
                collectVarNames(varset, ctrl.content);
                return;
            case 12:
                Instruction.operandTypes(varset, ctrl.content);
                break;
            default:
                break;
        }
        collectVarNames(varset, ctrl.getParam("onsuccess:"));
        collectVarNames(varset, ctrl.getParam("onfail:"));
    }

    /**
     * Only the low byte decides: 0 (success), 1 (true), 2 (false) and 7 (empty statement) are not
     * errors, whatever part bits are set. So 1043, low byte 19, is an error and 257, low byte 1,
     * is not.
     */
    public static boolean isErrorCode(int errcode) {
        int errtype = errcode & 255;
        if (errtype == 0 || errtype == 1 || errtype == 2 || errtype == 7) {
            return false;
        }
        return true;
    }

    /**
     * True only when every bit of flags is set in opcode; with a single-bit flags it is a plain
     * bit test.
     */
    private static final boolean hasFlags(int opcode, int flags) {
        return (opcode & flags) == flags;
    }

    /**
     * Tests one operand's literal form against the opcode. typeOf -1 fails, and types 0 to 3 need
     * the null, number, rect or string flag. Any other type value passes.
     */
    private static boolean checkTypeFlags(String var, int op, int for_null, int for_num, int for_rect, int for_str, int for_var, int for_num_var) {
        switch (Instruction.typeOf(var)) {
            case -1:
                return false;
            case 0:
                if (!hasFlags(op, for_null)) {
                    return false;
                }
                break;
            case 1:
                if (!hasFlags(op, for_num)) {
                    return false;
                }
                break;
            case 2:
                if (!hasFlags(op, for_rect)) {
                    return false;
                }
                break;
            case 3:
                if (!hasFlags(op, for_str)) {
                    return false;
                }
                break;
            // A reference needs the variable flag plus one for its kind. A number variable has its
            // own flag, but rect and string variables reuse the literal rect and string flags, so
            // an opcode that accepts rect literals also accepts rect variables.
            case 4:
                if (!hasFlags(op, for_var)) {
                    return false;
                }
                int kind = Instruction.operandKind(var);
                if (kind == 1) {
                    if (!hasFlags(op, for_num_var)) {
                        return false;
                    }
                }
                if (kind == 2) {
                    if (!hasFlags(op, for_rect)) {
                        return false;
                    }
                }
                if (kind == 3) {
                    if (!hasFlags(op, for_str)) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Splits a count-prefixed rect list back into "x,y" strings, two per rect, like parsePoints
     * but without resolving variables, so the pieces are the raw Bounds fields. ret is cleared
     * first and may be left partly filled on failure. Returns false for a null list or text, a
     * missing count, a count of zero or less, or a rect that does not parse.
     */
    public static boolean parseRectList(String str, ArrayList<String> ret) {
        String code;
        if (ret == null) {
            return false;
        }
        ret.clear();
        if (str == null) {
            return false;
        }
        int comma = str.indexOf(44);
        if (comma <= 0) {
            return false;
        }
        if (comma >= str.length() - 1) {
            return false;
        }
        int num = Instruction.toInt(str.substring(0, comma));
        if (num <= 0) {
            return false;
        }
        String rest = str;
        while (comma > 0 && num > 0) {
            rest = rest.substring(comma + 1);
            comma = rest.indexOf(44);
            if (comma < 0) {
                code = rest;
            } else if (comma > 0) {
                code = rest.substring(0, comma);
            } else {
                code = null;
            }
            if (Instruction.typeOf(code) == 2) {
                Instruction.Bounds coo = Instruction.parseRect(code);
                if (coo == null) {
                    return false;
                }
                ret.add(coo.left + "," + coo.top);
                num--;
                if (num > 0) {
                    ret.add(coo.right + "," + coo.bottom);
                    num--;
                }
            }
        }
        return true;
    }

    /**
     * Returns the operator table lookupOpCode searches for this code, with NO_OPS for clean,
     * toast, custom codes and unknown codes; code must not be null.
     */
    public static String[] getOperators(String code) {
        String[] res = NO_OPS;
        if (code.equals("num")) {
            res = NUM_OPS;
        } else if (code.equals("rect")) {
            res = RECT_OPS;
        } else if (code.equals("str")) {
            res = STR_OPS;
        } else if (code.equals("and") || code.equals("andnot") || code.equals("or") || code.equals("ornot")) {
            res = CMP_OPS;
        } else if (code.equals("clean") || code.equals("toast") || code.startsWith("custom")) {
            res = NO_OPS;
        }
        return res;
    }

    /**
     * Maps an error code's low byte to its message: 16 system, 17 syntax, 18 to 22 type mismatch,
     * 23 file not found; non-errors and any other kind give 0.
     */
    public static int getErrorResId(int errtype) {
        switch (errtype & 255) {
            case 0:
            case 1:
            case 2:
            case 7:
                return 0;
            case 16:
                return R.string.var_error_system;
            case 17:
                return R.string.var_error_syntax;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return R.string.var_error_typemismatch;
            case 23:
                return R.string.var_error_filenotfound;
            default:
                return 0;
        }
    }

    // invert == true divides, false multiplies
    private static final Rect divRect(Rect dividend, Rect divide, boolean invert) {
        // Edges combine pairwise and dividend changes in place. (10,20,30,40) / (2,0,3,4) gives
        // (5,20,10,10), since a zero divisor edge leaves that edge unchanged, while multiplying by
        // a zero edge sets it to 0. Integer division truncates toward zero, and a null divide
        // returns dividend unchanged.
        if (divide == null) {
            return dividend;
        }
        if (dividend == null) {
            return null;
        }
        if (invert) {
            if (divide.left != 0) {
                dividend.left /= divide.left;
            }
            if (divide.top != 0) {
                dividend.top /= divide.top;
            }
            if (divide.right != 0) {
                dividend.right /= divide.right;
            }
            if (divide.bottom != 0) {
                dividend.bottom /= divide.bottom;
            }
        } else {
            dividend.left *= divide.left;
            dividend.top *= divide.top;
            dividend.right *= divide.right;
            dividend.bottom *= divide.bottom;
        }
        return dividend;
    }

    /**
     * Tries three forms in turn: text Rect.unflattenFromString accepts directly, the same text
     * with its first and last characters dropped, and an Instruction rect literal. Text shorter
     * than two characters gives null.
     */
    public static Rect parseRectValue(String coo, HashMap<String, String> vars, HashSet<String> names) {
        if (coo == null) {
            return null;
        }
        if (coo.length() < 2) {
            return null;
        }
        Rect res = Rect.unflattenFromString(coo);
        if (res != null) {
            return res;
        }
        // Covers a rect wrapped in one delimiter on each side.
        Rect res2 = Rect.unflattenFromString(coo.substring(1, coo.length() - 1));
        if (res2 != null) {
            return res2;
        }
        // Variables are resolved only when vars is given, and a failed resolution is not reported;
        // the bounds convert as they stand.
        Instruction.Bounds target = Instruction.parseRect(coo);
        if (target == null) {
            return null;
        }
        if (vars != null) {
            target.resolve(vars, names);
        }
        return Instruction.toRect(target.toRectString());
    }

    /**
     * Drops a leading "and:" only when text follows it, so "and:" alone comes back unchanged; null
     * or empty input gives "".
     */
    public static String stripAndPrefix(String script) {
        if (script == null || script.length() == 0) {
            return "";
        } else if (!script.startsWith("and:") || script.length() <= 4) {
            return script;
        } else {
            return script.substring(4);
        }
    }

    /**
     * Stored as a plain integer string, not added to any names set.
     */
    public static void setCpuUsage(HashMap<String, String> vars, int percentage) {
        vars.put("@cpuusage", String.valueOf(percentage));
    }

    /**
     * Like setRepeat, records the name so dumpVars lists it when handed names.
     */
    public static void setLoop(HashMap<String, String> vars, int count, HashSet<String> names) {
        vars.put("@loop", String.valueOf(count));
        if (names != null) {
            names.add("@loop");
        }
    }

    /**
     * Milliseconds as a decimal string; dumpVars shows it as a date as well.
     */
    public static void setNow(HashMap<String, String> vars, long now_ms) {
        vars.put("@now", String.valueOf(now_ms));
    }

    /**
     * Builds the starting statement for a context value: a "num" statement for 14, a "custom0"
     * statement for 15 and an "and" comparison with "==" for 16 and 18. These are the control
     * types whose content collectTaskVars scans as script. Any other value gives null.
     */
    static Instruction defaultStatement(int ctx) {
        switch (ctx) {
            case 14:
                return new Instruction("num", "var", "0", null, null);
            case 15:
                return new Instruction("custom0", "var", "0", null, null);
            case 16:
            case 18:
                return new Instruction("and", (String) null, "var", "==", "0");
            default:
                return null;
        }
    }

    private static final String prefixWithAt(String name) {
        return "@" + name;
    }

    /**
     * Reverses the menu ids built by newVarMenuItem: the base 2130706433 is subtracted and the
     * remainder picks the variable. 0 to 9 are the ones addVarMenuItems offers for numbers, 256
     * and 257 those for rects, and 65536 and 131072 those for strings. Ids below the base or any
     * other remainder give null.
     */
    public static String getVarName(int varid) {
        int varid2 = varid - 2130706433;
        if (varid2 < 0) {
            return null;
        }
        switch (varid2) {
            case 0:
                return prefixWithAt("repeat");
            case 1:
                return prefixWithAt("loop");
            case 2:
                return prefixWithAt("lastif");
            case 3:
                return prefixWithAt("rotation");
            case 4:
                return prefixWithAt("cpuusage");
            case 5:
                return prefixWithAt("now");
            case 6:
                return prefixWithAt("start");
            case 7:
                return prefixWithAt("lastsw");
            case 8:
                return prefixWithAt("laststep");
            case 9:
                return prefixWithAt("lastfinish");
            default:
                switch (varid2) {
                    case 256:
                        return prefixWithAt("lastmatch");
                    case 257:
                        return prefixWithAt("screen");
                    default:
                        switch (varid2) {
                            case 131072:
                                return prefixWithAt("tofrep");
                            case 65536:
                                return prefixWithAt("clipboard");
                            default:
                                return null;
                        }
                }
        }
    }
}

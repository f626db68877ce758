/*
 * Runs String-style search, copy and comparison on any CharSequence. It uses String's own methods
 * when the input is a String, and otherwise a char-by-char loop or a toString copy.
 */
package com.pelrimex.sdk.common.utils;

public class CharSequenceUtils {

    public static CharSequence subSequence(CharSequence cs, int start) {
        // A null input gives null; a start outside 0..length makes subSequence throw.
        return cs == null ? null : cs.subSequence(start, cs.length());
    }

    static int indexOf(CharSequence cs, int searchChar, int start) {
        if (cs instanceof String) {
            return ((String)cs).indexOf(searchChar, start);
        } else {
            int sz = cs.length();
            // A negative start is clamped to 0, as String.indexOf does, and a start at or past the
            // end returns -1. The loop compares single chars, so on this path a code point above
            // 0xFFFF never matches.
            if (start < 0) {
                start = 0;
            }

            for(int i = start; i < sz; ++i) {
                if (cs.charAt(i) == searchChar) {
                    return i;
                }
            }

            return -1;
        }
    }

    static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    static int lastIndexOf(CharSequence cs, int searchChar, int start) {
        if (cs instanceof String) {
            return ((String)cs).lastIndexOf(searchChar, start);
        } else {
            int sz = cs.length();
            // Mirrors String.lastIndexOf: a start past the end is clamped to the last index. For a
            // non-String "abca", 'a' and start 10, the scan begins at 3 and returns 3.
            if (start < 0) {
                return -1;
            } else {
                if (start >= sz) {
                    start = sz - 1;
                }

                for(int i = start; i >= 0; --i) {
                    if (cs.charAt(i) == searchChar) {
                        return i;
                    }
                }

                return -1;
            }
        }
    }

    static int lastIndexOf(CharSequence cs, CharSequence searchChar, int start) {
        return cs.toString().lastIndexOf(searchChar.toString(), start);
    }

    static char[] toCharArray(CharSequence cs) {
        if (cs instanceof String) {
            return ((String)cs).toCharArray();
        } else {
            int sz = cs.length();
            char[] array = new char[cs.length()];

            for(int i = 0; i < sz; ++i) {
                array[i] = cs.charAt(i);
            }

            return array;
        }
    }

    static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring, int start, int length) {
        // Non-String arguments are compared through toString copies.
        return cs instanceof String && substring instanceof String ? ((String)cs).regionMatches(ignoreCase, thisStart, (String)substring, start, length) : cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
    }

}

package com.quavevex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.quavevex.R;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class implements String helper functions.
 */
public class StringUtils {

    /** Used as a character literal for platforms that use cr/lf */
    private static final String CRLF = "\r\n";

    /** Used as an address folding prefix */
    private static final String HT = "\t";

    public static String populateResourceString(String message, String[] plugs) {
        if (plugs == null)
            return message; // an optimization since no work needs to be done

        StringBuffer sb = new StringBuffer(100);
        int cbIndex = message.indexOf('{');
        int oldCbIndex = 0;
        while (cbIndex != -1) {
            sb.append(message.substring(oldCbIndex, cbIndex));

            int i = cbIndex + 1;
            oldCbIndex = cbIndex + 3;
            try {
                int j = Integer.parseInt(message.substring(i, i + 1));
                sb.append(plugs[j]);
            } catch (IndexOutOfBoundsException ex) {
                sb.append(message.substring(cbIndex, cbIndex + 3));
            } catch (NumberFormatException ex) { // not a digit: skip the placeholder
                ;
            }

            cbIndex = message.indexOf('{', cbIndex + 1);
        }
        sb.append(message.substring(oldCbIndex, message.length()));
        return sb.toString();
    }

    /**
     * msgIds holds, in order, the texts for N days ({0} = days, {1} = app name), one day, today
     * and expired.
     */
    public static String populateExpiryString(Context context, int[] msgIds, boolean isExpired, long daysLeft) {
        if (isExpired)
            return context.getString(msgIds[3]);
        if (daysLeft <= 0)
            return context.getString(msgIds[2]);
        if (daysLeft == 1)
            return context.getString(msgIds[1]);
        return populateResourceString(context.getString(msgIds[0]),
                new String[] { String.valueOf(daysLeft), context.getString(R.string.ws_app_name) });
    }

    /**
     * A key typed with spaces is valid when it is letter/digit groups split by single spaces.
     */
    public static boolean isValidSubKeyString(String strKey) {
        return Pattern.matches("[a-zA-Z0-9]+( [a-zA-Z0-9]+)*", strKey);
    }

    public static void applyStylesToString(TextView txtView, String strText) {

        StringBuilder sb = new StringBuilder(strText.length());
        String[] st = strText.split("_b_");
        int nCount = 0;

        int nBoldArray[] = new int[st.length];

        for (String strToken : st) {
            nCount++;

            if (nCount % 2 == 0) {
                nBoldArray[nCount - 2] = sb.length();
                nBoldArray[nCount - 1] = sb.length() + strToken.length();
            }

            sb.append(strToken);
        }

        txtView.setText(sb.toString(), TextView.BufferType.SPANNABLE);

        Spannable str = (Spannable) txtView.getText();

        for (int i = 0; i < nBoldArray.length; i += 2) {
            if ((i + 1) < nBoldArray.length)
                str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), nBoldArray[i], nBoldArray[i + 1],
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    /**
     * Invert a string
     */
    public static String invertString(String data) {
        String ret = "";
        for (int i = data.length() - 1; i != -1; i--)
            ret += data.charAt(i);
        return ret;
    }

    public static String getFirstToken(String strText) {
        String token = strText;
        int nSpaceIndex = strText.indexOf(" ");
        if (nSpaceIndex != -1)
            token = strText.substring(0, nSpaceIndex);
        return token;

    }

    public static String byteArrayToString(byte[] bytes) {
        String strRet = "";
        if (bytes == null)
            return strRet;

        try {
            strRet = new String(bytes, "UTF-8");
        } catch (Exception e) { // just in case UTF-8 does not exist on this
            // machine
            strRet = new String(bytes);
        }
        return strRet;
    }

    public static String Replace(String str, String strFind, String strRep) {
        if (str == null || strFind == null || strRep == null)
            return "";

        if (strFind.length() == 0)
            return str;

        int index = str.indexOf(strFind);
        while (index != -1) {
            str = str.substring(0, index) + strRep + str.substring(index + strFind.length(), str.length());
            index = str.indexOf(strFind, index + strRep.length());
        }

        return str;
    }

    public static Vector<String> SplitString(String str, char delim) {
        int index1 = 0, index2 = 0;
        Vector<String> vec = new Vector<String>(10);

        index2 = str.indexOf(delim);
        if (index2 == -1)
            vec.addElement(str);
        while (index2 != -1) {
            vec.addElement(str.substring(index1, index2));
            index1 = index2 + 1;

            index2 = str.indexOf(delim, index1);
            if (index2 == -1)
                vec.addElement(str.substring(index1, str.length()));
        }
        return vec;
    }

    public static boolean isValidEmailString(String strEmail) {

        boolean b = Pattern.matches(
                "^[a-zA-Z0-9]\\.?([\\w-]+\\.)*[\\w-]*[a-zA-Z0-9_]@([\\w-]+\\.)*([\\w-]*)[a-zA-Z0-9]+\\.[a-zA-Z][a-zA-Z]*[a-zA-Z]$",
                strEmail);
        return b;
    }

    //
    // Private constructor
    //
    private StringUtils() {

    }

    public static String[] split(String s, String sep) {
        Vector<Integer> tokenIndex = new Vector<Integer>(10);
        int len = s.length();
        int i = 0, end = 0, start = 0;
        for (i = 0; i < len; ++i) {
            if (sep.indexOf(s.charAt(i)) != -1) {
                tokenIndex.addElement(new Integer(i));
            }
        }

        int size = tokenIndex.size();
        String[] elements = new String[size + 1];
        if (size == 0) {
            elements[0] = s;
        } else {
            start = 0;
            end = tokenIndex.elementAt(0).intValue();
            elements[0] = s.substring(start, end);
            for (i = 1; i < size; ++i) {
                start = (tokenIndex.elementAt(i - 1).intValue()) + 1;
                end = tokenIndex.elementAt(i).intValue();
                elements[i] = s.substring(start, end);
            }
            start = (tokenIndex.elementAt(i - 1).intValue()) + 1;
            elements[i] = ((start < s.length()) ? s.substring(start) : "");
        }
        return elements;
    }

    public static String join(String[] list, String sep) {
        StringBuffer buffer = new StringBuffer(list[0]);
        int len = list.length;
        for (int i = 1; i < len; ++i) {
            buffer.append(sep).append(list[i]);
        }
        return buffer.toString();
    }

    /**
     * Converts a vector of strings into a string array.
     * 
     * @param stringVec the vector of strings.
     * 
     * @return the string array of values contained in the vector. Empty array is as a result of an empty vector.<br />
     *         NULL is returned if provided vector is NULL.
     */
    public static String[] getStringArray(Vector<String> stringVec) {
        String[] stringArray = null;

        if (stringVec == null)
            return stringArray;

        stringArray = new String[stringVec.size()];

        for (int i = 0; i < stringVec.size(); i++)
            stringArray[i] = stringVec.elementAt(i);

        return stringArray;
    }

    /**
     * Looks for the first LF and returns the index of the character following it.
     * 
     * @return the index of the first character after the first LF or -1 if there is no LF.
     */
    public static int findEmptyLine(String s) {
        int ret = 0;

        while (true) {
            // Look for the first LF
            ret = s.indexOf("\n", ret);
            if (ret == -1) {
                // No LF found, return
                return ret;
            }

            // Skip any CR characters
            for (; s.charAt(ret) == '\r'; ret++) {
            }
            if (s.charAt(ret) == '\n') {
                break;
            }
        }
        // Move past the LF
        ret++;
        return ret;
    }

    /**
     * Removes all occurrences of space characters from given String.
     * 
     * Returns a modified String, or null if the given String is null.
     */
    public static String removeBlanks(String content) {
        if (content == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        buff.append(content);
        int i;
        for (i = buff.length() - 1; i >= 0; i--) {
            if ((' ' == buff.charAt(i))) {
                buff.deleteCharAt(i);
            }
        }
        return buff.toString();

    }

    /**
     * Removes all occurrences of back slash characters from given String.
     * 
     * Returns a modified String, or null if the given String is null.
     */
    public static String removeBackslashes(String content) {
        if (content == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        buff.append(content);
        int i;
        for (i = buff.length() - 1; i >= 0; i--) {
            if (('\\' == buff.charAt(i))) {
                buff.deleteCharAt(i);
            }
        }
        return buff.toString();

    }

    /**
     * Create a folded version of the recipient string. This is done by splitting the recipient list by "," and
     * reaggregating the list with the proper line separator sequence followed by an HT character (',<LINE_SEPARATOR>
     * <H-TAB>').
     * 
     * @param recipients The comma separated recipient list. A list with a single address is returned as that address
     *            followed by a line separator.
     * @return The formatted string.
     */
    public static String fold(String recipients) {
        String[] list = split(recipients, ",");
        // Build the string
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < list.length; i++) {
            String address = list[i] + ((i != list.length - 1) ? "," : "");
            // Split the address from the other connectors so the line's end can be folded.
            buffer.append((i == 0 ? address + CRLF : StringUtils.HT + address + CRLF));
        }
        return buffer.toString();
    }

    public static boolean equalsIgnoreCase(String string1, String string2) {
        if (string1 == null && string2 == null) {
            return true;
        }

        if ((string1 != null) && (string2 != null)) {
            return ((string1.toLowerCase()).equals(string2.toLowerCase()));
        }

        return false;
    }

    /**
     * @param string The boolean string representation. Valid strings are "true" or "false", case ignored.
     * @return True if the string equals "true", case ignored; otherwise, false.
     */
    public static boolean getBooleanValue(String string) {
        if ((string == null) || (string.equals(""))) {
            return false;
        }
        return equalsIgnoreCase(string, "true");
    }

    /**
     * Trim utility function to remove any instance of the specified trim character(s).
     * 
     * @param s - The string to trim.
     * @param c - The trim character(s).
     * @return The trimmed string.
     */
    public static String trim(String s, char c) {
        int start = 0;
        int end = s.length() - 1;
        if (end < start) {
            return "";
        }
        while ((s.charAt(start) == c)) {
            if (++start > end) {
                return "";
            }
        }
        while ((s.charAt(end) == c)) {
            if (--end < start) {
                return "";
            }
        }
        return s.substring(start, end + 1);
    }

    /**
     * Utility method to determine if the trimmed provided string is null or empty.
     * 
     * @param str The string to check.
     * @return True if the provided string is null or empty after being trimmed; otherwise, false.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        } else {
            return str.trim().equals("");
        }
    }

    /**
     * Method to check if supplied string is ASCII.
     * 
     * @param str The string to check.
     * @return True if the provided string is ASCII else false.
     */
    public static boolean isASCII(String str) {

        if (str == null) {
            return true;
        }

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0 || c > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method to convert an integer to a hex digit.
     * 
     * @param num The number to convert in the range 0 to 15.
     * @return The hex digit corresponding to the given integer.
     */
    public static char convertIntegerToHex(int num) {
        char hex;
        switch (num) {
            case 0:
                hex = '0';
                break;
            case 1:
                hex = '1';
                break;
            case 2:
                hex = '2';
                break;
            case 3:
                hex = '3';
                break;
            case 4:
                hex = '4';
                break;
            case 5:
                hex = '5';
                break;
            case 6:
                hex = '6';
                break;
            case 7:
                hex = '7';
                break;
            case 8:
                hex = '8';
                break;
            case 9:
                hex = '9';
                break;
            case 10:
                hex = 'A';
                break;
            case 11:
                hex = 'B';
                break;
            case 12:
                hex = 'C';
                break;
            case 13:
                hex = 'D';
                break;
            case 14:
                hex = 'E';
                break;
            case 15:
                hex = 'F';
                break;
            default:
                hex = '0';
                break;
        }
        return hex;
    }

}

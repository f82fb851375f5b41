package com.ralrorio.baseproject.util;

public class ObjectUtil {

    /**
     * Text that spells a boolean or a number becomes that value: "true" and "false" a Boolean,
     * "12" an Integer (a Long when it is too large), "1.5" a Double. Anything else is returned as
     * it is.
     */
    public static Object fixObjectType(Object object) {
        if (!(object instanceof String))
            return object;
        String s = (String) object;
        if (s.equals("true"))
            return true;
        if (s.equals("false"))
            return false;
        try {
            if (s.matches("-?\\d+")) {
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                    return (int) l;
                return l;
            }
            if (s.matches("-?\\d*\\.\\d+"))
                return Double.parseDouble(s);
        }
        catch (Exception ex) { }
        return s;
    }

    public static int objectToInteger(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (Exception ex) { }
        return fallback;
    }
}

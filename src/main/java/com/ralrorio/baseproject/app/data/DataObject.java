package com.ralrorio.baseproject.app.data;

import java.lang.reflect.Field;

/**
 * A record decoded into the public fields of a subclass, named as the record's fields.
 */
public class DataObject {

    public String id;

    /**
     * True when the class declares a field of that name.
     */
    public boolean has(String field) {
        try {
            getClass().getField(field);
            return true;
        }
        catch (Exception ex) { }
        return false;
    }

    public static void set(DataObject object, String field, Object value) {
        try {
            Field f = object.getClass().getField(field);
            f.set(object, value);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
}

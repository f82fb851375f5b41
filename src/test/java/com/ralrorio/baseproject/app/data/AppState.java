package com.ralrorio.baseproject.app.data;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper. Robolectric keeps static fields from one test to the next, where a new process of
 * the app would start empty: clear() forgets the properties, listeners and open databases.
 */
public class AppState {
    public static void clear() {
        PropertyManager.properties.clear();
        PropertyManager.listeners.clear();
        DatabaseManager.dataBases.clear();
    }

    /**
     * Makes DatabaseManager hand out this database under its id.
     */
    public static void use(DataBase dataBase) {
        DatabaseManager.dataBases.put(dataBase.id, dataBase);
    }

    /**
     * Runs what was posted to the main looper until the condition holds or 5 s have passed.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}

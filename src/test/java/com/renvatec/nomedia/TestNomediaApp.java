package com.renvatec.nomedia;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import androidx.appcompat.app.AppCompatDelegate;

import app.core.AppController;
import app.filebrowser.MainNavigator;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app under test (robolectric.properties). Robolectric keeps one class loader for all tests, so the app's
 * singletons would carry one test's context, listeners and state into the next: this gives each test the fresh
 * state a new process has, then starts the app as NomediaApp does.
 */
public class TestNomediaApp extends NomediaApp {
    @Override
    public void onCreate() {
        resetProcessState();
        super.onCreate();
    }

    static void resetProcessState() {
        try {
            Constructor<AppController> constructor = AppController.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            AppController fresh = constructor.newInstance();
            for (Class<?> type = AppController.class; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(fresh);
                    // The controller's own inner listeners stay: they are bound to the instance itself.
                    if (value != null && value.getClass().getEnclosingClass() != AppController.class
                            || value == null && !Modifier.isStatic(field.getModifiers())) {
                        field.set(AppController.INSTANCE, value);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppController.INSTANCE.scanService.setCallback(ReflectionHelpers.getField(AppController.INSTANCE, "folderListener"));
        ReflectionHelpers.setStaticField(MainNavigator.class, "firstLaunch", true);
        // Activities earlier tests left running are gone in a new process: AppCompat must not recreate them.
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
    }
}

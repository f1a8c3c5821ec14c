/*
 * Probes by reflection for Android classes, so callers also run on a plain JVM without them. The
 * two is-methods only test; createInstance builds the object that ComponentRegistry keeps as its
 * single instance.
 */
package eventbus.support;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ComponentLoader {

    public static boolean isAndroidAvailable() {
        try {
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns null if the class is missing, lacks a public no-argument constructor, throws while
     * being built, or is not a ComponentRegistry, since every Throwable is caught.
     */
    public static ComponentRegistry createInstance() {
        Class<?> clazz;
        try {
            clazz = Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
        } catch (ClassNotFoundException ex) {
            return null;
        }
        try {
            Constructor<?> constructor = clazz.getConstructor();
            Object object = constructor.newInstance();
            return (ComponentRegistry) object;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True only if android.os.Looper exists and getMainLooper returns non-null; each caught
     * reflection failure gives false.
     */
    public static boolean isMainLooperAvailable() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            Method getMainLooper = looperClass.getDeclaredMethod("getMainLooper");
            Object mainLooper = getMainLooper.invoke(null);
            return mainLooper != null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException ignored) {
        }
        return false;
    }

}

/*
 * Holds one process-wide pair of logger and main-thread support for EventBus, built once when the
 * class loads.
 */
package eventbus.support;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

public abstract class ComponentRegistry {

    /**
     * Null when no main looper is found or createInstance fails; isAvailable reports exactly this.
     */
    private static final ComponentRegistry instance
            = ComponentLoader.isMainLooperAvailable() ? ComponentLoader.createInstance() : null;

    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;

    public ComponentRegistry(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static ComponentRegistry getInstance() {
        return instance;
    }
}

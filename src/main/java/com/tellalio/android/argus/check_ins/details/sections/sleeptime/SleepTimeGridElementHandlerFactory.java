/*
 * Holds one lazily created instance that registers six sleep grid handlers, keyed by each
 * handler's getName, which is its class simple name. Callers fetch a handler by that name and get
 * null for any name not registered.
 */
package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import android.support.annotation.Nullable;

import java.util.HashMap;

public class SleepTimeGridElementHandlerFactory {

    private static SleepTimeGridElementHandlerFactory instance;

    private HashMap<String, GridElementHandler> handlers = new HashMap<>();

    public static SleepTimeGridElementHandlerFactory getInstance() {
        if (instance == null) {
            synchronized (SleepTimeGridElementHandlerFactory.class) {
                if (instance == null) {
                    instance = new SleepTimeGridElementHandlerFactory();
                }
            }
        }
        return instance;
    }

    private SleepTimeGridElementHandlerFactory() {
        register(new AlarmRingHandler());
        register(new AlarmSetHandler());
        register(new SnoozedHandler());
        register(new AwakeHandler());
        register(new LightSleepHandler());
        register(new DeepRemHandler());
    }

    @Nullable
    public GridElementHandler getHandlerByName(final String name) {
        return handlers.get(name);
    }

    /**
     * Register handler
     *
     * @param handler Handler to be registered into factory.
     */
    private void register(final GridElementHandler handler) {
        // If two handlers report the same name, the later put replaces the earlier one, so each
        // name maps to exactly one handler.
        handlers.put(handler.getName(), handler);
    }
}

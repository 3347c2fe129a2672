// Stand-in for the game framework's core (zf3), which the game's engine provides: a registry of
// the game's objects keyed by class, the game's event bus, the application context and the
// activity. The engine registers the context under Context and the activity under Activity.
package com.zf3.core;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public class a {
    private static final a s_instance = new a();
    private final ConcurrentHashMap<Class<?>, Object> m_objects = new ConcurrentHashMap<>();

    public static a e() {
        return s_instance;
    }

    public <T> T b(Class<T> clazz) {
        return clazz.cast(m_objects.get(clazz));
    }

    public <T> void f(Class<T> clazz, T object) {
        if (object == null) {
            m_objects.remove(clazz);
        } else {
            m_objects.put(clazz, object);
        }
    }

    public void g(Object object) {
        m_objects.put(object.getClass(), object);
    }

    public EventBus c() {
        return EventBus.getDefault();
    }

    public Context d() {
        return b(Context.class);
    }

    public Activity getActivity() {
        return b(Activity.class);
    }
}

// Stand-in for AndroidEventBus (org.simple.eventbus) EventBus: a small bus matching events by (parameter type, tag).
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's sticky events (postSticky, registerSticky) are not present in this bus.
 */
public class EventBus {
    public static final String DEFAULT_TAG = "default_tag";
    private static final EventBus sDefault = new EventBus();

    private final List<Sub> mSubs = new ArrayList<>();
    private final ExecutorService mAsync = Executors.newCachedThreadPool();
    private Handler mMainHandler;

    private static class Sub {
        Object target;
        Method method;
        Class<?> type;
        Subscriber info;
    }

    public static EventBus getDefault() {
        return sDefault;
    }

    public synchronized void register(Object subscriber) {
        if (subscriber == null) return;
        unregister(subscriber);
        for (Class<?> c = subscriber.getClass(); c != null && !c.getName().startsWith("android") && !c.getName().startsWith("java"); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscriber info = m.getAnnotation(Subscriber.class);
                if (info == null || m.getParameterTypes().length != 1) continue;
                m.setAccessible(true);
                Sub s = new Sub();
                s.target = subscriber;
                s.method = m;
                s.type = box(m.getParameterTypes()[0]);
                s.info = info;
                mSubs.add(s);
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = mSubs.size() - 1; i >= 0; i--) {
            if (mSubs.get(i).target == subscriber) mSubs.remove(i);
        }
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(final Object event, String tag) {
        if (event == null) return;
        List<Sub> hits = new ArrayList<>();
        synchronized (this) {
            for (Sub s : mSubs) {
                if (s.info.tag().equals(tag) && s.type.isInstance(event)) hits.add(s);
            }
        }
        for (final Sub s : hits) {
            Runnable call = () -> invoke(s, event);
            switch (s.info.mode()) {
                case POST:
                    call.run();
                    break;
                case ASYNC:
                    mAsync.execute(call);
                    break;
                default:
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        call.run();
                    } else {
                        mainHandler().post(call);
                    }
            }
        }
    }

    private synchronized Handler mainHandler() {
        if (mMainHandler == null) mMainHandler = new Handler(Looper.getMainLooper());
        return mMainHandler;
    }

    private void invoke(Sub s, Object event) {
        try {
            s.method.invoke(s.target, event);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (c == boolean.class) return Boolean.class;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        return c;
    }
}

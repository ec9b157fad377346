// Stand-in for NeoForge's EventBus: the IEventBus implementation of the mod bus and NeoForge.EVENT_BUS (see README).
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;

public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    /**
     * One listener. A lambda added without its event class has none known at first (Java erases it): it is
     * resolved from the first ClassCastException its own cast throws, and meanwhile per posted class.
     */
    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> handler;
        volatile Class<?> eventType;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> eventType, Consumer<Event> handler) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.eventType = eventType;
            this.handler = handler;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method m : methodsOf(cls)) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) {
                addMethod(target, statics ? null : target, m);
                found++;
            }
        }
        if (found == 0) {
            throw new IllegalArgumentException(cls + " has no @SubscribeEvent methods, but register was called anyway."
                    + (statics ? " (static registration: only static methods count)" : " (instance registration: only non-static methods count)"));
        }
    }

    /**
     * Host plumbing for @EventBusSubscriber classes: each static @SubscribeEvent method goes to the mod bus when its
     * event is an IModBusEvent, else to the game bus, as the event's type says.
     */
    public static void subscribeByType(Class<?> cls, IEventBus modBus, IEventBus gameBus) {
        for (Method m : methodsOf(cls)) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())) {
                IEventBus bus = IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]) ? modBus : gameBus;
                ((EventBus) bus).addMethod(cls, null, m);
            }
        }
    }

    private static List<Method> methodsOf(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                out.add(m);
            }
        }
        return out;
    }

    private void addMethod(Object owner, Object instance, Method m) {
        Class<?>[] params = m.getParameterTypes();
        // Only the parameter count and the Event type are checked here. The library's mod bus also
        // rejects a listener whose event is not an IModBusEvent, but this stub adds such a
        // listener to any bus.
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
        }
        SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
        m.setAccessible(true);
        add(new Listener(owner, sub.priority(), sub.receiveCanceled(), params[0], event -> {
            try {
                m.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) {
                    throw re;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    private void add(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(l -> l.owner == object);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        // A lambda added without its event class gets no type here. The library resolves the
        // lambda's event type as the listener is added. This stub instead finds the type at the
        // first post, by calling the lambda and reading the ClassCastException that its own cast
        // throws.
        add(new Listener(consumer, priority, receiveCanceled, null, (Consumer<Event>) consumer));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventType, consumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, priority, receiveCanceled, eventType, (Consumer<Event>) consumer));
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> snapshot = new ArrayList<>(listeners);
        for (EventPriority priority : EventPriority.values()) {
            for (Listener l : snapshot) {
                if (l.priority != priority) {
                    continue;
                }
                if (event instanceof ICancellableEvent c && c.isCanceled() && !l.receiveCanceled) {
                    continue;
                }
                dispatch(l, event);
            }
        }
        return event;
    }

    private static void dispatch(Listener l, Event event) {
        Class<?> type = l.eventType;
        if (type != null) {
            if (type.isInstance(event)) {
                l.handler.accept(event);
            }
            return;
        }
        Boolean known = l.accepts.get(event.getClass());
        if (known != null) {
            if (known) {
                l.handler.accept(event);
            }
            return;
        }
        try {
            tryInvoke(l, event);
        } catch (ClassCastException e) {
            if (!thrownByLambdaCast(e)) {
                l.accepts.put(event.getClass(), true);
                throw e;
            }
            l.accepts.put(event.getClass(), false);
            l.eventType = castTarget(e, l.handler);
            return;
        }
        l.accepts.put(event.getClass(), true);
    }

    private static void tryInvoke(Listener l, Event event) {
        l.handler.accept(event);
    }

    /** The lambda's own checkcast: its hidden frame is left out, so the top frame is tryInvoke (or the lambda). */
    private static boolean thrownByLambdaCast(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) {
            return true;
        }
        StackTraceElement top = trace[0];
        return top.getClassName().contains("$$Lambda")
                || (top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("tryInvoke"));
    }

    /** The listener's event class, named by the cast failure's message; null if it cannot be read. */
    private static Class<?> castTarget(ClassCastException e, Object handler) {
        if (e.getMessage() == null) {
            return null;
        }
        Matcher m = CAST_TARGET.matcher(e.getMessage());
        if (!m.find()) {
            return null;
        }
        try {
            Class<?> c = Class.forName(m.group(1), false, handler.getClass().getClassLoader());
            return Event.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException | LinkageError ex) {
            return null;
        }
    }
}

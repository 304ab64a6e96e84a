// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus); host-level class behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Unlike Forge's EventBus, this one has no listener priorities, cancellation, generic events or
 * exception handler, and listeners run in the order they were added.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    /**
     * A lambda or method reference does not carry its event type at run time. Its accept(Object) casts the
     * argument first, so a ClassCastException raised right at the call (no frame of the listener body on top)
     * means "wrong type"; the answer is remembered per event class.
     */
    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, listener, null, null));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
            }
            method.setAccessible(true);
            listeners.add(new Listener(method.getParameterTypes()[0], null, method, statics ? null : target));
        }
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : List.copyOf(listeners)) listener.deliver(event);
        // Always false, whereas Forge returns whether a cancelable event was canceled.
        return false;
    }

    private static final class Listener {
        private final Class<?> type;
        private final Consumer<Object> consumer;
        private final Method method;
        private final Object instance;
        private final Map<Class<?>, Boolean> accepts = new HashMap<>();

        @SuppressWarnings("unchecked")
        Listener(Class<?> type, Consumer<?> consumer, Method method, Object instance) {
            this.type = type;
            this.consumer = (Consumer<Object>) consumer;
            this.method = method;
            this.instance = instance;
        }

        void deliver(Event event) {
            if (method != null) {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(instance, event);
                } catch (InvocationTargetException e) {
                    sneakyThrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) return;
            try {
                consumer.accept(event);
                accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                boolean atCall = known == null && trace.length > 0
                    && (trace[0].getClassName().equals(Listener.class.getName()) || trace[0].getClassName().contains("$$Lambda"));
                if (!atCall) throw e;
                accepts.put(event.getClass(), false);
            }
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
            throw (E) t;
        }
    }
}

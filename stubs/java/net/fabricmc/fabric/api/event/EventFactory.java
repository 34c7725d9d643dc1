/* Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory. */
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * Builds array-backed events; unlike Fabric API, it offers no listener phases, so each listener is
 * appended and runs in registration order.
 */
public final class EventFactory {
	private EventFactory() {
	}

	/** An event whose invoker is rebuilt by the factory from the listener array on every register. */
	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
		return new ArrayBackedEvent<>(type, invokerFactory);
	}

	private static final class ArrayBackedEvent<T> extends Event<T> {
		private final Function<T[], T> invokerFactory;
		private T[] listeners;

		@SuppressWarnings("unchecked")
		ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
			this.invokerFactory = invokerFactory;
			this.listeners = (T[]) Array.newInstance(type, 0);
			this.invoker = invokerFactory.apply(listeners);
		}

		@Override
		public synchronized void register(T listener) {
			if (listener == null) throw new NullPointerException("Tried to register a null listener!");
			listeners = Arrays.copyOf(listeners, listeners.length + 1);
			listeners[listeners.length - 1] = listener;
			invoker = invokerFactory.apply(listeners);
		}
	}
}

/* Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: listeners registered in order, called through invoker(). */
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
	protected volatile T invoker;

	/** The object that calls every registered listener; the game (here the host) fires the event through it. */
	public final T invoker() {
		return invoker;
	}

	public abstract void register(T listener);
}

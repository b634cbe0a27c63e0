/*
 * Stand-in for the maker's notify server API, which cannot be had. The real one carries notices between
 * servers; this one hands each notice to every listener registered in this JVM, at once, on the caller's
 * thread.
 */
package ixririo.apps.forine.notifyserver.api;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class NotifyAPI {

	private static final List<BiConsumer<String, String[]>> LISTENERS = new CopyOnWriteArrayList<>();

	private NotifyAPI() {
	}

	/**
	 * Registers a listener of (channel, data). Declares IOException as the real, networked one does.
	 */
	public static void listen(BiConsumer<String, String[]> listener) throws IOException {
		LISTENERS.add(listener);
	}

	public static void notify(String channel, String[] data) {
		for (BiConsumer<String, String[]> listener : LISTENERS) {
			listener.accept(channel, data);
		}
	}

}

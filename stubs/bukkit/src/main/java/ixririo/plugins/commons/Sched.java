/*
 * Stand-in for the maker's plug-in commons, which cannot be had: only Sched.delay, which runs a task on
 * the Bukkit stand-in's main thread after the tasks already queued, so after its caller has returned.
 */
package ixririo.plugins.commons;

import org.bukkit.Bukkit;

public final class Sched {

	private Sched() {
	}

	public static void delay(Runnable task) {
		Bukkit.runTask(task);
	}

}

/*
 * Warns when a database is used on the server's main thread, unless a plugin manager is enabling a
 * plugin at that moment. The warning names the database class, table and data class. It then
 * prints the current stack, with server, CraftBukkit and this API's frames collapsed into counts
 * of skipped lines.
 */
package ixririo.plugins.forine.sql.bukkit;

import java.util.logging.Logger;

import org.bukkit.Bukkit;

import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;

public class BukkitSyncChecker {
	public static void printSyncWarning(SimpleDatabase db) {
		if (Bukkit.isPrimaryThread()) {
			// The stack is captured once and used both for the enable check and for the printout.
			StackTraceElement[] st = new Exception().getStackTrace();
			for (StackTraceElement e : st) {
				if (e.getMethodName().equals("enablePlugin") && e.getClassName().endsWith("PluginManager")) {
					// allow database access while a plugin is being enabled
					return;
				}
			}

			Logger log = BukkitSQLConnection.getInstance().getLogger();
			log.warning("Trying to access MySQL database in main thread: " +
							"db = " + db.getClass().getSimpleName() + ", " +
							"table = `" + db.getTableName() + "`, " +
							"data class = " + db.getDataClass().getName());
			log.warning("Compact stacktrace:");

			int skipped = 0;

			for (StackTraceElement e : st) {
				String s = e.toString();

				// don't spam console with these lines
				if (s.startsWith("net.minecraft.server") ||
						s.startsWith("org.bukkit.craftbukkit") ||
						s.startsWith("ixririo.plugins.forine.sql.api")) {
					skipped++;
					continue;
				}

				// Flushes a run of hidden frames before the next shown frame. For example, three
				// skipped frames print as a single "(3 lines skipped)" line.
				if (skipped > 0) {
					log.warning("\t(" + skipped + " lines skipped)");
					skipped = 0;
				}

				log.warning("\tat " + s);
			}

			// Reports a run of hidden frames that reaches the end of the stack.
			if (skipped > 0) {
				log.warning("\t(" + skipped + " lines skipped)");
			}
		}
	}
}

/*
 * Starts the server with the installed plug-in and a config that has no database key, then checks
 * that the failed enable stops the server and leaves no NotifyManager instance.
 */
package ixririo.plugins.forine.sql.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixririo.plugins.forine.sql.NotifyManager;
import ixririo.plugins.forine.sql.TestSupport;

class BukkitFailedStartTest {

	@Test
	void startWithoutDatabaseKeyShutsTheServerDown(@TempDir Path folder) throws Exception {
		TestSupport.installPlugin(folder);
		Path config = Files.createDirectories(folder.resolve("plugins/ForineSQL")).resolve("config.yml");
		// Host, user and password are set, but there is no database key.
		Files.writeString(config, "host: localhost\nuser: forine\npassword: forine\n");

		Thread server = new Thread(() -> Bukkit.run(folder.toFile()));
		server.start();
		// The thread is given up to 30 seconds to finish.
		server.join(30000);

		assertFalse(server.isAlive());
		assertTrue(Bukkit.isStopping());
		assertNull(NotifyManager.getInstance());
	}

}

/*
 * Stand-in for Bukkit's JavaPlugin (Bukkit is not served): a plug-in's name, jar, data folder, config.yml
 * and logger.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

	private String name;
	private File file;
	private File dataFolder;
	private FileConfiguration config;
	private Logger logger;

	/**
	 * Called by the stand-in server once, right after it has created the plug-in.
	 */
	public final void init(String name, File file, File dataFolder) {
		this.name = name;
		this.file = file;
		this.dataFolder = dataFolder;
		this.logger = Logger.getLogger(name);
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	public final String getName() {
		return name;
	}

	public final File getDataFolder() {
		return dataFolder;
	}

	public final Logger getLogger() {
		return logger;
	}

	/**
	 * Writes the config.yml of the plug-in's jar into its data folder, unless one is there.
	 */
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");

		if (!target.exists()) {
			try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
				Files.createDirectories(dataFolder.toPath());
				Files.copy(in, target.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * The config.yml of the data folder, read on first use; it has no defaults.
	 */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		}

		return config;
	}

}

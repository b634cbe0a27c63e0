/*
 * Stand-in for Bukkit's FileConfiguration (Bukkit is not served): the top-level keys of a YAML file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values;

	private FileConfiguration(Map<String, Object> values) {
		this.values = values == null ? Map.of() : values;
	}

	/**
	 * Reads the file; a missing file gives an empty configuration.
	 */
	public static FileConfiguration loadConfiguration(File file) {
		if (!file.exists()) {
			return new FileConfiguration(null);
		}

		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			return new FileConfiguration(new Yaml().load(reader));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getString(String path) {
		Object value = values.get(path);

		return value == null ? null : value.toString();
	}

}

/*
 * Stand-in for Bukkit's PluginManager (Bukkit is not served): loads plug-in jars by their plugin.yml,
 * enables plug-ins, and hands events to the listeners' @EventHandler methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private static final Logger LOGGER = Logger.getLogger("Server");

	private final List<Map.Entry<Method, Listener>> handlers = new CopyOnWriteArrayList<>();

	/**
	 * Loads every jar of the folder that holds a plugin.yml (name, main, depend), a plug-in after those it
	 * depends on. All jars share one class loader, so a plug-in sees the classes of those it depends on.
	 */
	@SuppressWarnings("unchecked")
	public List<JavaPlugin> loadPlugins(File directory) {
		Map<Map<String, Object>, File> descriptions = new LinkedHashMap<>();
		List<URL> urls = new ArrayList<>();
		File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));

		for (File jar : jars == null ? new File[0] : jars) {
			try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
				descriptions.put(new Yaml().load(in), jar);
				urls.add(jar.toURI().toURL());
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Could not load " + jar + ": no readable plugin.yml", e);
			}
		}

		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
		List<JavaPlugin> plugins = new ArrayList<>();
		Set<String> loaded = new HashSet<>();

		for (boolean progress = true; progress; ) {
			progress = false;

			for (Iterator<Map.Entry<Map<String, Object>, File>> i = descriptions.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<Map<String, Object>, File> entry = i.next();
				Map<String, Object> description = entry.getKey();
				String name = (String) description.get("name");

				if (!loaded.containsAll((List<String>) description.getOrDefault("depend", List.of()))) {
					continue;
				}

				i.remove();
				progress = true;

				try {
					JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
							.asSubclass(JavaPlugin.class).getConstructor().newInstance();
					plugin.init(name, entry.getValue(), new File(directory, name));
					plugins.add(plugin);
					loaded.add(name);
				} catch (ReflectiveOperationException | RuntimeException e) {
					LOGGER.log(Level.SEVERE, "Could not load " + name, e);
				}
			}
		}

		descriptions.keySet().forEach(d -> LOGGER.severe("Could not load " + d.get("name") + ": missing dependency"));

		return plugins;
	}

	public void enablePlugin(JavaPlugin plugin) {
		plugin.onEnable();
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				method.setAccessible(true);
				handlers.add(Map.entry(method, listener));
			}
		}
	}

	/**
	 * Hands the event to each registered handler whose parameter type it has; a handler's failure is
	 * logged.
	 */
	public void callEvent(Object event) {
		for (Map.Entry<Method, Listener> handler : handlers) {
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getKey().invoke(handler.getValue(), event);
				} catch (IllegalAccessException | InvocationTargetException e) {
					LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
				}
			}
		}
	}

}

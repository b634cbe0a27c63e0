/*
 * Proxy plugin entry point that, on enable, loads config.yml from the plugin data folder, creates
 * the shared NotifyManager for the configured database name and gives SQLConnectionAPI a reader
 * that looks keys up in this configuration. Any exception during that setup prints its stack trace
 * and stops the whole proxy instead of running without it.
 */
package ixririo.plugins.forine.sql;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import ixririo.plugins.forine.sql.api.SQLConnectionAPI;

public class ForineSQLConnection extends Plugin {

    @Getter
    private static ForineSQLConnection instance;

    @Getter
    private Configuration config;

    @Getter
    private NotifyManager notifyManager;

    @Override
    public void onEnable() {
        try {
            instance = this;

            loadConfig();

            this.notifyManager = new NotifyManager(config.getString("database", null));

            // The lambda reads the config field each time it is called, so it sees the
            // Configuration loaded by loadConfig above.
            SQLConnectionAPI.setConfigReader(key -> config.getString(key));

        } catch (Exception e) {
            e.printStackTrace();

            BungeeCord.getInstance().stop();
        }
    }

    private void loadConfig() {
        if (!getDataFolder().exists() && !getDataFolder().mkdir()) {
            throw new RuntimeException("Can't create data folder!");
        }

        File file = new File(getDataFolder(), "config.yml");

        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);

        if (file.exists()) {
            try {
                config = provider.load(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // On first start the default config.yml bundled with the plugin is loaded and copied
            // to disk; a failed save is only logged, so the plugin still runs on the bundled
            // defaults.
            try (InputStream in = getResourceAsStream("config.yml")) {
                config = provider.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            try {
                provider.save(config, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

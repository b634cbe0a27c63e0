/*
 * Caching player database for Bukkit in which each instance registers its own quit listener; when
 * clearOnExit is set, the listener schedules removal of the leaving player's cached entry through
 * Sched.delay instead of removing it inside the handler. canBeRemoved treats a player as removable
 * when Bukkit has no online player for the UUID. The Player overloads pass the player's UUID and
 * current name to the UUID-based loads.
 */
package ixririo.plugins.forine.sql.api.databases.players.impl.caching;

import java.util.function.Consumer;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.commons.Sched;
import ixririo.plugins.forine.sql.api.databases.players.CachingPlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.PlayerDataEntry;
import ixririo.plugins.forine.sql.bukkit.BukkitSQLConnection;

public class BukkitCachingPlayerDatabase<V extends PlayerDataEntry> extends CachingPlayerDatabase<V> {

    public BukkitCachingPlayerDatabase(@NonNull WrappedConnection connection, @NonNull Class<? extends V> dataClass) {
        super(connection, dataClass);

        Bukkit.getPluginManager().registerEvents(new Listener() {

            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent e) {
                // The flag is read at quit time, so setClearOnExit affects later quits without
                // registering the listener again.
                if (BukkitCachingPlayerDatabase.this.clearOnExit)
                    Sched.delay(() -> BukkitCachingPlayerDatabase.this.clear(e.getPlayer().getUniqueId()));
            }

        }, BukkitSQLConnection.getInstance());

    }

    @Override
    protected boolean canBeRemoved(@NonNull V object) {
        Player player = Bukkit.getPlayer(object.getUuid());
        // Bukkit.getPlayer yields null for players who are not online, and the isOnline check also
        // covers a returned player who is no longer connected.
        return player == null || !player.isOnline();
    }

    public V loadPlayer(@NonNull Player player) {
        return super.loadPlayer(player.getUniqueId(), player.getName());
    }

    /**
     * Время выполнения метода может занять некоторое время.
     * Поэтому используется callback.
     */
    public void loadPlayerAsync(@NonNull Player player, @NonNull Consumer<V> consumer) {
        super.loadPlayerAsync(player.getUniqueId(), player.getName(), consumer);
    }

}

/*
 * Caching player database for BungeeCord that decides removability from the proxy's player list
 * and adds ProxiedPlayer overloads for loading. Unlike the Bukkit variant it registers no quit
 * listener, so clearOnExit is not read here and cached entries stay until clear is called.
 */
package ixririo.plugins.forine.sql.api.databases.players.impl.caching;

import java.util.function.Consumer;

import lombok.NonNull;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.api.databases.players.CachingPlayerDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.PlayerDataEntry;

public class BungeeCachingPlayerDatabase<V extends PlayerDataEntry> extends CachingPlayerDatabase<V> {

    /**
     * Takes exactly Class<V>, narrower than the Class<? extends V> the parent accepts.
     */
    public BungeeCachingPlayerDatabase(@NonNull WrappedConnection connection, @NonNull Class<V> dataClass) {
        super(connection, dataClass);
    }

    @Override
    protected boolean canBeRemoved(@NonNull V object) {
        // BungeeCord returns null for a UUID that is not connected to this proxy, which makes the
        // entry removable.
        return BungeeCord.getInstance().getPlayer(object.getUuid()) == null;
    }

    /**
     * The player's current name replaces the stored one only when the entry is not cached yet.
     */
    public V loadPlayer(@NonNull ProxiedPlayer player) {
        return super.loadPlayer(player.getUniqueId(), player.getName());
    }

    /**
     * Время выполнения метода может занять некоторое время.
     * Поэтому используется callback.
     */
    public void loadPlayerAsync(@NonNull ProxiedPlayer player, @NonNull Consumer<V> consumer) {
        super.loadPlayerAsync(player.getUniqueId(), player.getName(), consumer);
    }

}

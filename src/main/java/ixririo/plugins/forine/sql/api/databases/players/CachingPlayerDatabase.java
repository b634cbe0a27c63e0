/*
 * Keeps one shared in-memory instance per player UUID in front of a UUID-keyed table. Every select
 * through the wrapped SimpleDatabase, and every async load, goes through processSelectedEntry, so
 * the first instance seen for a UUID becomes the one all callers share. Saves must pass that same
 * instance; a successful save caches it and reports the update to NotifyManager. Entries leave the
 * map only through the two clear methods, which the Bukkit subclass calls when a player quits.
 */
package ixririo.plugins.forine.sql.api.databases.players;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.NonNull;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.NotifyManager;
import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.PlayerDataEntry;

public abstract class CachingPlayerDatabase<V extends PlayerDataEntry> extends PlayerDatabase<V> {

    /**
     * Private, so the two clear methods are the only ways an entry is removed.
     */
    private final Map<UUID, V> cache = new HashMap<>();
    /**
     * True by default; the Bukkit subclass's quit listener reads it to decide whether to drop the
     * leaving player's entry.
     */
    protected boolean clearOnExit = true;

    public CachingPlayerDatabase(WrappedConnection connection, Class<? extends V> dataClass) {
        super(connection, dataClass);

        // Registered after super returns, so createDatabase has already built the wrapped database
        // when NotifyManager receives this instance.
        NotifyManager.getInstance().addDatabase(this);
    }

    @Override
    protected SimpleDatabase<UUID, V> createDatabase(WrappedConnection connection, Class<? extends V> dataClass) {
        return new SimpleDatabase<UUID, V>(connection, dataClass, "uuid") {

            @Override
            public List<V> selectList(String sql) {
                List<V> list = super.selectList(sql);
                CachingPlayerDatabase.this.processSelectedEntries(list);
                return list;
            }

            @Override
            public Set<V> select(String sql) {
                Set<V> set = super.select(sql);
                CachingPlayerDatabase.this.processSelectedEntries(set);
                return set;
            }

            @Override
            public V selectOne(String sql) {
                V one = super.selectOne(sql);
                if (one != null) {
                    List<V> entries = new LinkedList<>(Collections.singleton(one));
                    CachingPlayerDatabase.this.processSelectedEntries(entries);
                    return entries.get(0);
                }
                return one;
            }

            @Override
            public boolean saveObject(@NonNull V object) {
                // A different instance for an already cached UUID is rejected before any write, so
                // two copies of one player cannot overwrite each other's data.
                beforeSave(object);
                boolean saved = super.saveObject(object);
                // Caching only on success leaves the map unchanged when the write fails.
                if (saved)
                    afterSave(object);
                return saved;
            }

            private void beforeSave(V object) {
                V prev = CachingPlayerDatabase.this.cache.get(object.getUuid());
                if (prev != null && prev != object)
                    throw new IllegalArgumentException("Trying to save other object while having cached one");
            }

            private void afterSave(V object) {
                CachingPlayerDatabase.this.cache.put(object.getUuid(), object);

                this.notifyUpdated(object);
            }

            private void notifyUpdated(V object) {
                final String comment = "name = " + object.getName();

                NotifyManager.getInstance().notifyUpdated(CachingPlayerDatabase.this.getDatabase().getTableName(), object.getUuid().toString(), comment);
            }

        };
    }

    @Override
    public V loadPlayer(@NonNull UUID uuid, @NonNull String name) {
        // A hit returns the shared instance as it is; the given name is applied only on a miss, by
        // super.loadPlayer.
        V object = cache.get(uuid);

        if (object != null)
            return object;

        object = super.loadPlayer(uuid, name);

        // A null result is stored too; since get then yields null, the next call queries the
        // database again.
        cache.put(uuid, object);

        return object;
    }

    /**
     * Unlike loadPlayer, this always queries first; if an entry is already cached, that instance
     * is returned and the freshly loaded one, with its name set, is dropped.
     */
    @Override
    public void loadPlayerAsync(@NonNull UUID uuid, @NonNull String name, @NonNull Consumer<V> consumer) {
        // The loaded entry goes through the cache as a selected one does; null is handed on as null.
        super.loadPlayerAsync(uuid, name, object -> consumer.accept(object == null ? null : processSelectedEntry(object)));
    }

    public V getCachedEntry(UUID id) {
        return cache.get(id);
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Later loads for this UUID build a new instance, so anyone still holding the old one no
     * longer shares it with the cache.
     */
    public void clear(UUID id) {
        cache.remove(id);
    }

    @Override
    protected final V processSelectedEntry(V entry) {
        V cached = cache.get(entry.getUuid());

        if (cached != null)
            return cached;

        cache.put(entry.getUuid(), entry);
        return entry;
    }

    /**
     * Subclasses answer this from whether their platform still has the player online.
     */
    protected abstract boolean canBeRemoved(V object);

    public boolean isClearOnExit() {
        return clearOnExit;
    }

    public void setClearOnExit(boolean clearOnExit) {
        this.clearOnExit = clearOnExit;
    }
}

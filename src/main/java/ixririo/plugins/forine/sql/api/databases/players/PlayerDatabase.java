/*
 * Wraps a SimpleDatabase keyed by the "uuid" column, adding player-name handling on load and a
 * hook that can swap selected entries. The wrapped database comes from the overridable
 * createDatabase, whose select overrides pass every result through processSelectedEntries and so
 * through processSelectedEntry, which here returns each entry unchanged. Loads set the given name
 * on a found entry, and saves go straight to the wrapped database.
 */
package ixririo.plugins.forine.sql.api.databases.players;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.NonNull;

import ixririo.commons.sql.WrappedConnection;
import ixririo.plugins.forine.sql.api.databases.SimpleDatabase;
import ixririo.plugins.forine.sql.api.databases.players.entry.PlayerDataEntry;

public class PlayerDatabase<V extends PlayerDataEntry> {

    @NonNull
    private final SimpleDatabase<UUID, V> database;

    public PlayerDatabase(WrappedConnection connection, Class<? extends V> dataClass) {
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers; it may only build the object and must reach subclass fields lazily, as the
        // anonymous classes do.
        this.database = createDatabase(connection, dataClass);
    }

    protected SimpleDatabase<UUID, V> createDatabase(WrappedConnection connection, Class<? extends V> dataClass) {
        return new SimpleDatabase<UUID, V>(connection, dataClass, "uuid") {

            @Override
            public List<V> selectList(String sql) {
                List<V> list = super.selectList(sql);
                PlayerDatabase.this.processSelectedEntries(list);
                return list;
            }

            @Override
            public Set<V> select(String sql) {
                Set<V> set = super.select(sql);
                PlayerDatabase.this.processSelectedEntries(set);
                return set;
            }

            @Override
            public V selectOne(String sql) {
                V one = super.selectOne(sql);
                if (one != null) {
                    // The single result goes into a mutable list because processSelectedEntries
                    // removes and re-adds items; get(0) then holds the processed entry.
                    List<V> entries = new LinkedList<>(Collections.singleton(one));
                    PlayerDatabase.this.processSelectedEntries(entries);
                    return entries.get(0);
                }
                return one;
            }

        };
    }

    public void createTableIfNotExists() {
        this.database.createTableIfNotExists();
    }

    /**
     * Loads a player data entry from the database.
     */
    public V loadPlayer(@NonNull UUID uuid, @NonNull String name) {
        // Null when no row exists; the name is set only in memory and reaches the table on the
        // next save.
        V object = this.database.loadObject(uuid);

        if (object != null)
            object.setName(name);

        return object;
    }

    /**
     * Loads a player data entry from the database asynchronously.
     */
    public void loadPlayerAsync(@NonNull UUID uuid, @NonNull String name, @NonNull Consumer<V> consumer) {
        this.database.loadObjectAsync(uuid, object -> {
            if (object != null)
                object.setName(name);
            consumer.accept(object);
        });
    }

    /**
     * Saves a player data entry to the database.
     */
    public void savePlayer(@NonNull V object) {
        // The boolean returned by saveObject is not passed on to the caller.
        this.database.saveObject(object);
    }

    /**
     * Saves a player data entry to the database asynchronously.
     */
    public void savePlayerAsync(@NonNull V object) {
        this.database.saveObjectAsync(object);
    }

    /**
     * Needs a collection whose iterator supports remove and that accepts addAll.
     */
    protected void processSelectedEntries(Collection<V> entries) {
        if (entries == null)
            return;

        List<V> toAdd = new ArrayList<>();

        // Replacements are collected and added after the loop, because adding while iterating
        // would make standard iterators fail. Replaced items therefore move to the end: [A, B, C]
        // with B swapped for B2 becomes [A, C, B2], and in a Set, equal replacements collapse into
        // one.
        for (Iterator<V> i = entries.iterator(); i.hasNext(); ) {
            V entry = i.next();
            V processed = this.processSelectedEntry(entry);

            if (processed != entry) {
                i.remove();

                toAdd.add(processed);
            }
        }

        entries.addAll(toAdd);
    }

    /**
     * Identity by default; CachingPlayerDatabase overrides it to substitute cached instances.
     */
    protected V processSelectedEntry(V entry) {
        return entry;
    }

    @NonNull
    public SimpleDatabase<UUID, V> getDatabase() {
        return this.database;
    }

}

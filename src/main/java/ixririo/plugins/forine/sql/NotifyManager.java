/*
 * Links registered CachingPlayerDatabase instances to the NotifyAPI channel "data-updated":
 * notifyUpdated publishes database, table, key and comment, and the listener registered in the
 * constructor calls clear with the UUID key on each registered database whose table name matches,
 * for messages naming this manager's database only. Only one instance may exist, held in the
 * static instance field, and addDatabase, notifyUpdated and the listener all lock on that
 * instance.
 */
package ixririo.plugins.forine.sql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;

import ixririo.apps.forine.notifyserver.api.NotifyAPI;
import ixririo.plugins.forine.sql.api.databases.players.CachingPlayerDatabase;

public class NotifyManager {

    private static final String CHANNEL = "data-updated";

    @Getter
    private static NotifyManager instance;

    @NonNull
    private final String database;
    private final List<CachingPlayerDatabase<?>> databases;
    private boolean disabled;

    public NotifyManager(@NonNull String database) {
        this.databases = new ArrayList<>();

        if (instance != null) {
            throw new IllegalStateException("Already created");
        }

        instance = this;

        this.database = database;

        // If the NotifyAPI class is absent at run time the manager is marked disabled: no listener
        // is registered and notifyUpdated returns without sending, while addDatabase still records
        // databases.
        try {
            Class.forName("ixririo.apps.forine.notifyserver.api.NotifyAPI");
        } catch (ClassNotFoundException e) {
            this.disabled = true;

            System.err.println("Notify API not found");

            return;
        }

        // Up to six attempts are made to register the listener. Each IOException is logged, and
        // after the sixth failure the instance is released and the constructor throws.
        for (int i = 0; i < 6; i++) {
            try {
                NotifyAPI.listen((channel, data) -> {
                    if (channel.equals(CHANNEL) && data[0].equals(database)) {
                        // Inside the lambda this is the NotifyManager, so this block shares its
                        // lock with addDatabase and notifyUpdated.
                        synchronized (this) {
                            for (CachingPlayerDatabase<?> base : this.databases) {
                                if (base.getDatabase().getTableName().equals(data[1])) {
                                    base.clear(UUID.fromString(data[2]));
                                }
                            }
                        }
                    }
                });

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        instance = null;

        throw new IllegalStateException();
    }

    public synchronized void addDatabase(CachingPlayerDatabase<?> database) {
        this.databases.add(database);
    }

    public synchronized void notifyUpdated(@NonNull String table, @NonNull String key, @NonNull String comment) {
        if (disabled) {
            return;
        }

        NotifyAPI.notify(CHANNEL, new String[]{database, table, key, comment});
    }

}

package app.cloudconfig.update;

import java.util.List;

import kotlin.jvm.c.a;
import kotlin.jvm.c.p;
import kotlin.jvm.d.l;
import kotlin.s;

/**
 * Handed to the load callback; hands the loaded configs to the state manager when invoked.
 */
final class ConfigsLoadedNotifier extends l implements a<s> {
    final List configs;
    final ConfigDataSource dataSource;

    ConfigsLoadedNotifier(List list, ConfigDataSource dataSource, p callback) {
        super(0);
        configs = list;
        this.dataSource = dataSource;
    }

    /**
     * Forwards the list given at construction to the state manager of the data source.
     */
    public final void notifyLoaded() {
        dataSource.getTaskManager().notifyConfigsLoaded(configs);
    }

    @Override
    public Object invoke() {
        notifyLoaded();
        return s.a;
    }
}

package app.cloudconfig.update;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Handed to the load callback; hands the loaded configs to the state manager when invoked.
 */
final class ConfigsLoadedNotifier extends Lambda<Unit> implements Function0<Unit> {
    final List configs;
    final ConfigDataSource dataSource;

    ConfigsLoadedNotifier(List list, ConfigDataSource dataSource, Function2 callback) {
        super(0);
        configs = list;
        this.dataSource = dataSource;
    }

    /**
     * Forwards the list given at construction to the state manager of the data source.
     */
    public final void notifyLoaded() {
        dataSource.getTaskManager().onCacheConfigLoaded(configs);
    }

    @Override
    public Unit invoke() {
        notifyLoaded();
        return Unit.INSTANCE;
    }
}

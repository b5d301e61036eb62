package app.cloudconfig.update;

import app.core.sdk.cloudconfig.api.ExceptionHandler;
import app.core.sdk.cloudconfig.api.StatHandler;
import app.core.sdk.cloudconfig.task.ConfigUpdateTask;

import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import org.jetbrains.annotations.NotNull;

/**
 * DESC： 云控配置的数据源
 */
public interface CloudConfigSource extends ExceptionHandler, StatHandler {

    /**
     * Builds the task that updates the config described by configItem.
     */
    @NotNull
    public ConfigUpdateTask createUpdateTask(@NotNull UpdateConfigItem configItem);
}

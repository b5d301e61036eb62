/*
 * Declares what the update code needs from a data source: create an update task logger for one
 * update item and record statistics events, with error reporting inherited from ErrorLogger.
 */
package app.cloudconfig.update;

import android.content.Context;

import app.cloudconfig.adapter.api.ErrorLogger;
import app.cloudconfig.core.adapter.log.ConfigLogger;

import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * DESC： 云控配置的数据源
 */
public interface CloudConfigSource extends ErrorLogger {

    @NotNull
    public ConfigLogger createUpdateTask(@NotNull UpdateConfigItem configItem);

    /** Records a statistics event of the cloud config client. */
    void recordEvent(@NotNull Context context, @NotNull String categoryId, @NotNull String eventId, @NotNull Map<String, String> map);
}

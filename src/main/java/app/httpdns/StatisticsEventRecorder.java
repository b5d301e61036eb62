/*
 * Forwards cloud config statistic events to the StatisticCallback set on HttpStatConfig, passing
 * every argument through unchanged.
 */
package app.httpdns;

import android.content.Context;

import app.cloudconfig.adapter.api.StatisticsRecorder;

import com.heytap.nearx.taphttp.statitics.HttpStatConfig;
import com.heytap.nearx.taphttp.statitics.StatisticCallback;

import java.util.Map;

/**
 * 事件记录器的实现
 */
public final class StatisticsEventRecorder implements StatisticsRecorder {
    final HttpStatConfig statConfig;

    StatisticsEventRecorder(HttpStatConfig statConfig) {
        this.statConfig = statConfig;
    }

    @Override
    public void recordEvent(
            Context context,
            int appCode,
            String categoryId,
            String eventId,
            Map<String, String> map) {
        // 最终调用的是HttpStatConfig中的统计回调
        StatisticCallback statisticCallback = statConfig.getStatisticCaller();
        //获取统计回调
        if (statisticCallback != null) {
            //回调实现
            statisticCallback.recordCustomEvent(context, appCode, categoryId, eventId, map);
        }
    }

}

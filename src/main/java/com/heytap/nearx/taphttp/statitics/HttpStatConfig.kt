package com.heytap.nearx.taphttp.statitics

/** Whether call statistics are collected, the percentage of installs sampled, and who gets them. */
class HttpStatConfig(val enable: Boolean, val sampleRatio: Int, val statisticCaller: StatisticCallback?)

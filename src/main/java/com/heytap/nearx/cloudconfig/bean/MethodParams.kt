package com.heytap.nearx.cloudconfig.bean

import app.cloudconfig.adapter.params.BaseParamHandler

/** What the calls of a service method share: its config code and a handler per parameter (null where none applies). */
class MethodParams(val configCode: String, val paramHandlers: Array<BaseParamHandler<Any?>?>?)

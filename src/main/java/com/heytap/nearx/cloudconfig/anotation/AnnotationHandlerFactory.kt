package com.heytap.nearx.cloudconfig.anotation

import app.cloudconfig.adapter.CloudConfig
import app.cloudconfig.adapter.params.BaseParamHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Makes the handlers of service-method parameters that carry the annotation it supports. */
interface AnnotationHandlerFactory {
    fun supports(annotation: Annotation): Boolean

    /**
     * index is the parameter's position; annotations holds all of its annotations and annotation
     * is the one matched.
     */
    fun <T> createHandler(cloudConfigCtrl: CloudConfig, method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): BaseParamHandler<T>
}

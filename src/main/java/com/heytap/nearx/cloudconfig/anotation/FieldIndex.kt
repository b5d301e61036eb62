package com.heytap.nearx.cloudconfig.anotation

/** Fills an entity field from column data<index> (1..19) of a database config row. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)

package com.heytap.nearx.cloudconfig.annotation

/** Marks the parameter that gives the country code to query by; fieldName is the entity field it matches. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CountryCode(val fieldName: String)

/*
 * Reduces service-method return and parameter types to classes and bounds, and builds argument
 * errors.
 */
package app.cloudconfig.adapter.util

import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/** Reflection helpers for the types of service methods. */
object TypeUtils {
    /**
     * For example, List<String> gives List and ? extends Number gives Number; type variables and
     * generic arrays give Object.
     */
    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> Any::class.java
    }

    /**
     * For example, Observable<? extends List<X>> at index 0 gives List<X>.
     */
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type =
        type.actualTypeArguments[index].let { if (it is WildcardType) it.upperBounds[0] else it }

    /** True when the type holds a type variable or wildcard. */
    fun hasUnresolvableType(type: Type): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        else -> true
    }

    /**
     * The parameter number in the message is one-based, so index 0 reads parameter #1.
     */
    fun paramError(method: Method, index: Int, message: String, vararg args: Any): RuntimeException =
        IllegalArgumentException(String.format(message, *args) + " (parameter #${index + 1} of ${method.declaringClass.simpleName}.${method.name})")
}

/*
 * Turns a CoreEntity record into the requested output type and maps query keys onto its column
 * names. For String and primitive targets only data1 is parsed. Any other target class is
 * instantiated by reflection, and each field tagged with FieldIndex is filled from the matching
 * dataN column. convertQuery goes the other way, renaming query keys that match annotated field
 * names to dataN keys. The companion factory returns this converter only when the input type is
 * CoreEntity and defers to the base factory otherwise.
 */
package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.ConverterMarker
import app.cloudconfig.adapter.api.EntityConverter
import app.cloudconfig.adapter.util.LogUtils
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Field
import java.lang.reflect.Type

/**
 * The type argument fixes the output for the converter's whole life: convert branches on it and
 * convertQuery reflects over it.
 */
class CoreEntityConverter<T>(private val type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig) : EntityConverter<CoreEntity, T>, ConverterMarker<Map<String, String>> {

    @Suppress("UNCHECKED_CAST")
    override fun convert(value: CoreEntity): T? {
        return when (type) {
            String::class.java -> value.data1 as T
            // The OrNull parsers give null on unparseable text, so a bad number converts to null
            // rather than throwing.
            Short::class.javaPrimitiveType -> value.data1.toShortOrNull() as T
            Int::class.javaPrimitiveType -> value.data1.toIntOrNull() as T
            Long::class.javaPrimitiveType -> value.data1.toLongOrNull() as T
            Float::class.javaPrimitiveType -> value.data1.toFloatOrNull() as T
            Double::class.javaPrimitiveType -> value.data1.toDoubleOrNull() as T
            // toBoolean is true only for "true" in any letter case, so any other text, including
            // an empty one, gives false.
            Boolean::class.javaPrimitiveType -> value.data1.toBoolean() as T
            else -> convertEntity(value)
        }
    }

    /**
     * Only String and primitive field types are recognised, so a field of any other type gets null
     * here and keeps its constructed value.
     */
    private fun parseValue(value: String, type: Type): Any? {
        return when (type) {
            String::class.java -> value
            Short::class.javaPrimitiveType -> value.toShortOrNull()
            Int::class.javaPrimitiveType -> value.toIntOrNull()
            Long::class.javaPrimitiveType -> value.toLongOrNull()
            Float::class.javaPrimitiveType -> value.toFloatOrNull()
            Double::class.javaPrimitiveType -> value.toDoubleOrNull()
            Boolean::class.javaPrimitiveType -> value.toBoolean()
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun convertEntity(entity: CoreEntity): T? {
        try {
            val clazz = type as Class<T>
            val obj: Any? = clazz.newInstance()
            if (obj != null) {
                val fs = clazz.declaredFields
                for (field in fs) {
                    val annotation = field.getAnnotation(FieldIndex::class.java)
                    if (annotation != null) {
                        // Index 3 reads data3; an index outside 1 to 19 gives null, so that field
                        // is skipped.
                        val data: Any? = when (annotation.index) {
                            1 -> parseValue(entity.data1, field.type)
                            2 -> parseValue(entity.data2, field.type)
                            3 -> parseValue(entity.data3, field.type)
                            4 -> parseValue(entity.data4, field.type)
                            5 -> parseValue(entity.data5, field.type)
                            6 -> parseValue(entity.data6, field.type)
                            7 -> parseValue(entity.data7, field.type)
                            8 -> parseValue(entity.data8, field.type)
                            9 -> parseValue(entity.data9, field.type)
                            10 -> parseValue(entity.data10, field.type)
                            11 -> parseValue(entity.data11, field.type)
                            12 -> parseValue(entity.data12, field.type)
                            13 -> parseValue(entity.data13, field.type)
                            14 -> parseValue(entity.data14, field.type)
                            15 -> parseValue(entity.data15, field.type)
                            16 -> parseValue(entity.data16, field.type)
                            17 -> parseValue(entity.data17, field.type)
                            18 -> parseValue(entity.data18, field.type)
                            19 -> parseValue(entity.data19, field.type)
                            else -> null
                        }

                        // Null means absent or unparseable, so the default from the constructor is
                        // kept instead of being overwritten.
                        if (data != null) {
                            field.isAccessible = true
                            field.set(obj, data)
                        }

                    }
                }
                return obj as T?
            }
            return null
        } catch (e: Exception) {
            LogUtils.error("EntityConverterImpl", e.message
                    ?: "convertToObjError", e)
            return null
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun convertQuery(value: Map<String, String>): Map<String, String> {
        try {
            val cls = type as Class<T>
            // Object is assignable from every reference class but not from primitive classes, so
            // primitives and String fall through and return the input map unchanged.
            if (Any::class.java.isAssignableFrom(cls) && cls != String::class.java) {
                return LinkedHashMap<String, String>().apply {
                    val fs = cls.declaredFields
                    val dataFields = arrayListOf<Field>().apply {
                        for (field in fs) {
                            if (value.containsKey(field.name)) {
                                add(field)
                            }
                        }
                    }

                     // Example: input {"name": "x"} with field name tagged FieldIndex(3) gives
                     // {"data3": "x"}; keys without an annotated field of that name are left out
                     // of the result.
                     dataFields.forEach{ field: Field ->
                        val annotation = field.getAnnotation(FieldIndex::class.java)
                        if (annotation != null) {
                            put("data${annotation.index}", value[field.name].toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.error("EntityConverterImpl", e.message
                    ?: "convertQueryError", e)
        }
        return value
    }

    companion object {
        val DEFAULT_FACTORY: EntityConverter.DefaultFactory = object : EntityConverter.DefaultFactory() {}

        val CONVERTER_FACTORY: EntityConverter.Factory = object : EntityConverter.Factory() {
            @Suppress("UNCHECKED_CAST")
            override fun <In, Out> create(cloudConfig: CloudConfig, inType: Type, outType: Type): EntityConverter<In, Out>? {
                // Only CoreEntity input is handled here; the outType passed in becomes the
                // converter's target type.
                return if (inType == CoreEntity::class.java) {
                    CoreEntityConverter<Out>(outType, emptyArray(), cloudConfig) as EntityConverter<In, Out>
                } else super.create(cloudConfig, inType, outType)
            }
        }
    }
}

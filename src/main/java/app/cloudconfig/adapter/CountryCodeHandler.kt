/*
 * Supplies a country code for a config query. A non-empty argument is used as given; otherwise a
 * code resolved once per handler is used. That code comes from the config's region, falling back
 * to system properties and the device locale. apply writes the code under the annotation's
 * fieldName and under countryCode, and copies configId into areaHost. The factory rejects
 * unresolvable parameter types and annotations other than CountryCode before building a handler.
 */
package app.cloudconfig.adapter

import android.content.Context
import app.cloudconfig.adapter.params.BaseParamHandler
import app.cloudconfig.adapter.util.TypeUtils
import app.common.Logger
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.AnnotationHandlerFactory
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.lang.reflect.Method
import java.lang.reflect.Type

class CountryCodeHandler<T> constructor(private val cloudConfigCtrl: CloudConfig,
                                method: Method,
                                index: Int,
                                private val fieldName: String
) : BaseParamHandler<T>() {

    /**
     * Resolved at most once per handler, on the first apply without a usable argument; an empty
     * result is kept too and not retried.
     */
    private val resolvedCountry: String by lazy {
        val region = cloudConfigCtrl.getRegionCode()
        if (region.isEmpty()) resolveCountryCode(cloudConfigCtrl.getContext(), cloudConfigCtrl.getLogger()) else region
    }

    override fun apply(params: QueryParams, value: T?) {
        // Case is normalised after the choice, so "oc" becomes "OC" and then matches the remap
        // below.
        var countryCode = when {
            value == null || value.toString().isEmpty() -> resolvedCountry
            else -> value.toString()
        }.uppercase()
        if ("OC" == countryCode) {
            countryCode = "CN"
        }
        // The same code goes into the query map under the caller's field name and into the params
        // under a fixed key.
        params.queryMap += fieldName to countryCode
        params.put("countryCode", countryCode)
        params.put("areaHost", params.configId)
    }

    companion object {
        val FACTORY: AnnotationHandlerFactory = object : AnnotationHandlerFactory {
            override fun supports(annotation: Annotation): Boolean {
                return annotation is CountryCode
            }

            override fun <T> createHandler(cloudConfigCtrl: CloudConfig,
                                  method: Method,
                                  index: Int,
                                  type: Type, annotations: Array<Annotation>,
                                  annotation: Annotation): BaseParamHandler<T> {
                // Type variables and wildcards are rejected before the annotation is checked.
                if (TypeUtils.hasUnresolvableType(type)) {
                    throw TypeUtils.paramError(method, index,
                            "Parameter type must not include a type variable or wildcard: %s",
                            type)
                }

                if (annotation !is CountryCode) {
                    throw TypeUtils.paramError(method, index,
                            "Parameter <areaHost> must not be null or empty", type)
                } else {
                    return CountryCodeHandler<T>(cloudConfigCtrl, method, index, annotation.fieldName)
                }
            }
        }

        /**
         * Tries two region keys, then a vendor system property, then the locale country, returning
         * the first non-empty value. A failed lookup is logged and the next one is tried, and an
         * empty string means every source came up empty.
         */
        fun resolveCountryCode(context: Context, logger: Logger?): String {
            try {
                val countryCode = CloudConfig.PropertyReader.read(ClientListener.regionPropKey, "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from UserRegionCode")
                    return countryCode
                }
            } catch (ex: Exception) {
                logger?.warn("DynamicAreaHost", ex.message ?: "getUserRegionError", ex)
            }
            try {
                val countryCode = CloudConfig.PropertyReader.read(ClientListener.regionMarkKey, "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (ex: Exception) {
                logger?.warn("DynamicAreaHost", ex.message ?: "getUserRegionError", ex)
            }
            try {
                val countryCode = CloudConfig.PropertyReader.read("ro.vendor.oplus.regionmark", "")
                if (!countryCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from TrackRegionCode")
                    return countryCode
                }
            } catch (ex: Exception) {
                logger?.warn("DynamicAreaHost", ex.message ?: "getTrackRegionError", ex)
            }
            try {
                //Locale
                val countryCode = context.resources.configuration.locale.country
                if (!countryCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$countryCode】 from SettingRegionCode")
                    return countryCode
                }
            } catch (ex: Exception) {
                logger?.warn("DynamicAreaHost", ex.message ?: "getSettingRegionError", ex)
            }
            return ""
        }

    }
}

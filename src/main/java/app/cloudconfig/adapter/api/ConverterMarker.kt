package app.cloudconfig.adapter.api

/** A converter that also turns a query given in entity terms into row terms. */
interface ConverterMarker<T> {
    /**
     * Returns the query map to use in place of the given one. CallFactory applies it to database
     * configs.
     */
    fun convertQuery(value: T): T
}

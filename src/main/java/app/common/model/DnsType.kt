package app.common.model

/** Where a lookup's addresses came from. */
enum class DnsType(val value: Int) {
    /**
     * value is what the dnsType column stores and queries match on, so these numbers must stay
     * stable.
     */
    TYPE_LOCAL(0),
    TYPE_HTTP(1),
    TYPE_HTTP_ALLNET(2);

    fun value() = value

    companion object {
        /** An unknown value is a local lookup. */
        fun fromValue(value: Int): DnsType = values().firstOrNull { it.value == value } ?: TYPE_LOCAL
    }
}

package app.common.model

/** The library's state carried on every request as a tag. */
class RequestExtra {
    @Volatile
    var useHttpDns = true
}

package app.common.model

/** A per-request switch: on, off, or the client's setting. */
enum class TriState { TRUE, FALSE, NONE }

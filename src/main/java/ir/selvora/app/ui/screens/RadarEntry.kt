package ir.selvora.app.ui.screens

/**
 * latencyOffsetMs is nullable, so consumers must handle entries without an offset.
 */
private data class RadarEntry(
    val categoryId: String,
    val name: String,
    val routeText: String,
    val latencyOffsetMs: Int?,
)

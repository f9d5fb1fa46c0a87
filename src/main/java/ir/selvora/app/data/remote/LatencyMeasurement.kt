package ir.selvora.app.data.remote

/**
 * Result of a single latency check cycle.
 */
data class LatencyMeasurement(
    val iranMs: Int? = null,
    val turkeyMs: Int? = null,
    val turkeyRelayMs: Int? = null,
    val iranReachable: Boolean = false,
    val turkeyReachable: Boolean = false,
    val detectedPublicIp: String? = null,
    val measuredAtMs: Long = 0L
)

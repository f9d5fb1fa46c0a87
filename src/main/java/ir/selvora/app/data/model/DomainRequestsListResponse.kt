package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing requests field decodes to an empty list.
 */
@Serializable
data class DomainRequestsListResponse(
    val requests: List<DomainRequestDto> = emptyList(),
)

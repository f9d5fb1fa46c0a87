/*
 * Models the decoded public configuration payload, with every property defaulted so
 * kotlinx.serialization can decode responses that omit any key.
 */
package ir.selvora.app.data.model

import kotlinx.serialization.Serializable

/**
 * detectedIp is the only nullable property and stays null when absent, while nested objects use
 * their own defaults and lists become empty.
 */
@Serializable
data class PublicConfigResponse(
    val brand: BrandInfo = BrandInfo(),
    val dnsServers: DnsEndpointsDto = DnsEndpointsDto(),
    val plans: List<PlanDto> = emptyList(),
    val ecosystems: List<EcosystemDto> = emptyList(),
    val nodes: List<NodeHealthDto> = emptyList(),
    val detectedIp: String? = null,
    val apkDownloadUrl: String = "",
    val apkAvailable: Boolean = false,
    val links: LinksDto = LinksDto(),
    val announcement: AnnouncementDto = AnnouncementDto(),
    val maintenance: MaintenanceDto = MaintenanceDto(),
    val paymentMethods: PaymentMethodsDto = PaymentMethodsDto(),
)

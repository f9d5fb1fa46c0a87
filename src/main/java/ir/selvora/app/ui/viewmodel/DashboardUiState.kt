/*
 * Holds the dashboard screen's state as one immutable snapshot and derives display values from it.
 * Raw fields carry loaded prefs, profile, public config, latency, network status and per-action
 * busy flags. Computed properties pick sources in order: profile before config before repository
 * fallbacks. Announcement, payment and coupon gates are recomputed on every read, so copying the
 * state with new config or prefs updates them without separate bookkeeping.
 */
package ir.selvora.app.ui.viewmodel

import ir.selvora.app.BuildConfig
import ir.selvora.app.data.local.UserPrefs
import ir.selvora.app.data.model.AnnouncementDto
import ir.selvora.app.data.model.CheckCouponResponse
import ir.selvora.app.data.model.DnsEndpointsDto
import ir.selvora.app.data.model.DomainRequestDto
import ir.selvora.app.data.model.EcosystemDto
import ir.selvora.app.data.model.LinksDto
import ir.selvora.app.data.model.MaintenanceDto
import ir.selvora.app.data.model.PaymentMethodsDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.data.model.PublicConfigResponse
import ir.selvora.app.data.model.SupportTicketDto
import ir.selvora.app.data.model.UserProfileResponse
import ir.selvora.app.data.network.NetworkTransportKind
import ir.selvora.app.data.remote.LatencyMeasurement
import ir.selvora.app.data.repository.NitroRepository

/**
 * Defaults describe the state before anything loads: no profile or config, network assumed
 * connected, every busy flag off and empty ticket and domain lists.
 */
data class DashboardUiState(
    val isPrefsLoaded: Boolean = false,
    val prefs: UserPrefs = UserPrefs(),
    val profile: UserProfileResponse? = null,
    val config: PublicConfigResponse? = null,
    val latency: LatencyMeasurement? = null,
    val networkTransport: NetworkTransportKind = NetworkTransportKind.NONE,
    val isNetworkConnected: Boolean = true,
    val isProfileLoading: Boolean = false,
    val isPingBusy: Boolean = false,
    val isIpBusy: Boolean = false,
    val purchasingPlanId: String? = null,
    val checkoutPlan: PlanDto? = null,
    val isCouponBusy: Boolean = false,
    val appliedCoupon: CheckCouponResponse? = null,
    val couponError: String? = null,
    val isRedeemingTrialCode: Boolean = false,
    val tickets: List<SupportTicketDto> = emptyList(),
    val isTicketsBusy: Boolean = false,
    val isTicketSubmitting: Boolean = false,
    val domainRequests: List<DomainRequestDto> = emptyList(),
    val isDomainRequestsBusy: Boolean = false,
    val isDomainSubmitting: Boolean = false
) {
    /**
     * The profile's DNS servers win over the config's, and with neither present the repository's
     * fallback endpoints are used.
     */
    val endpoints: DnsEndpointsDto
        get() = profile?.dnsServers ?: config?.dnsServers ?: NitroRepository.fallbackEndpoints

    /**
     * An empty server list counts as missing, so a config with no plans still shows the fallback
     * plans; ecosystems below follow the same rule.
     */
    val plans: List<PlanDto>
        get() = config?.plans?.takeIf { it.isNotEmpty() } ?: NitroRepository.fallbackPlans

    val ecosystems: List<EcosystemDto>
        get() = config?.ecosystems?.takeIf { it.isNotEmpty() } ?: NitroRepository.fallbackEcosystems

    /**
     * Without config this is a default-constructed PaymentMethodsDto, so the gates below read its
     * default flags rather than failing on null.
     */
    val paymentMethods: PaymentMethodsDto
        get() = config?.paymentMethods ?: PaymentMethodsDto()
    val links: LinksDto
        get() = config?.links ?: LinksDto()
    val maintenance: MaintenanceDto
        get() = config?.maintenance ?: MaintenanceDto()
    val activeAnnouncement: AnnouncementDto?
        get() {
            // An announcement is shown only if it is enabled, targeted at "all" or "apps", and has
            // a non-blank title or body.
            val ann = config?.announcement ?: return null
            if (!ann.enabled) return null
            if (ann.target != "all" && ann.target != "apps") return null
            if (ann.title.isBlank() && ann.body.isBlank()) return null
            // A dismissible announcement stays hidden while its version is at or below the stored
            // dismissed version: version 3 with stored 3 is hidden, but version 4 shows.
            // Non-dismissible ones ignore the stored value.
            if (ann.dismissible && ann.version <= prefs.dismissedAnnouncementVersion) return null
            return ann
        }

    /** True when the server restricts payments to in-app billing. */
    val isMarketBuild: Boolean
        get() = paymentMethods.inAppBillingOnly

    /** Coupon UI is allowed only when build flag, server, and market gate all agree. */
    val couponsAllowed: Boolean
        get() = BuildConfig.ALLOW_COUPONS && paymentMethods.couponsEnabled && !isMarketBuild

    /** External payments need the build flag, the server flag and a non-market build. */
    val externalPaymentsAllowed: Boolean
        get() = BuildConfig.ALLOW_EXTERNAL_PAYMENTS && paymentMethods.externalPaymentEnabled && !isMarketBuild

    /** Prefer profile IP; fall back to the IP detected by the latency measurement, then the config's. */
    val displayCurrentIp: String?
        get() = profile?.currentIp
            ?: latency?.detectedPublicIp
            ?: config?.detectedIp
}

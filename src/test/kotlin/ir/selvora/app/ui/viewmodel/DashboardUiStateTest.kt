/*
 * Builds DashboardUiState values directly, with no view model or network, and checks the
 * properties derived from the public config and stored prefs. It covers announcement visibility
 * against the dismissed version, fallback plan and ecosystem lists, and payment gates from the
 * server flags.
 */
package ir.selvora.app.ui.viewmodel

import ir.selvora.app.data.local.UserPrefs
import ir.selvora.app.data.model.AnnouncementDto
import ir.selvora.app.data.model.EcosystemDto
import ir.selvora.app.data.model.PaymentMethodsDto
import ir.selvora.app.data.model.PlanDto
import ir.selvora.app.data.model.PublicConfigResponse
import ir.selvora.app.data.repository.NitroRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules DashboardUiState derives from the public config and the stored prefs. */
class DashboardUiStateTest {

    /**
     * Only prefs and config are set; every other field keeps its default.
     */
    private fun stateWith(announcement: AnnouncementDto, dismissedVersion: Int = 0) = DashboardUiState(
        prefs = UserPrefs(dismissedAnnouncementVersion = dismissedVersion),
        config = PublicConfigResponse(announcement = announcement),
    )

    @Test
    fun announcementShowsOnlyWhenEnabledTargetedFilledAndNotDismissed() {
        // The baseline passes every check: it is enabled, its target is "apps", its title is not
        // blank, and its version is 3.
        val ann = AnnouncementDto(enabled = true, version = 3, title = "بروزرسانی", target = "apps")
        assertEquals(ann, stateWith(ann).activeAnnouncement)
        assertNull(stateWith(ann.copy(enabled = false)).activeAnnouncement)
        assertNull(stateWith(ann.copy(target = "web")).activeAnnouncement)
        // With a whitespace title and an empty body there is nothing to show, so the announcement
        // is hidden.
        assertNull(stateWith(ann.copy(title = " ", body = "")).activeAnnouncement)
        // A dismissible one stays hidden up to the dismissed version and shows again above it.
        assertNull(stateWith(ann, dismissedVersion = 3).activeAnnouncement)
        assertEquals(ann, stateWith(ann, dismissedVersion = 2).activeAnnouncement)
        val pinned = ann.copy(dismissible = false)
        // A non-dismissible announcement shows even when the dismissed version, 9, is above its
        // own version, 3.
        assertEquals(pinned, stateWith(pinned, dismissedVersion = 9).activeAnnouncement)
        assertNull(DashboardUiState().activeAnnouncement)
    }

    @Test
    fun missingOrEmptyPlansAndEcosystemsFallBack() {
        assertEquals(NitroRepository.fallbackPlans, DashboardUiState().plans)
        assertEquals(NitroRepository.fallbackEcosystems, DashboardUiState().ecosystems)
        // An empty config falls back just as a missing one does.
        val empty = DashboardUiState(config = PublicConfigResponse())
        assertEquals(NitroRepository.fallbackPlans, empty.plans)
        assertEquals(NitroRepository.fallbackEcosystems, empty.ecosystems)
        val plans = listOf(PlanDto(id = "pro-1m", nameFa = "پرو"))
        val ecosystems = listOf(EcosystemDto(id = "ai", titleFa = "هوش مصنوعی"))
        // Non-empty served lists replace the fallbacks whole.
        val served = DashboardUiState(config = PublicConfigResponse(plans = plans, ecosystems = ecosystems))
        assertEquals(plans, served.plans)
        assertEquals(ecosystems, served.ecosystems)
    }

    @Test
    fun paymentGatesFollowServerFlagsAndTheMarketBuild() {
        fun gates(methods: PaymentMethodsDto) = DashboardUiState(config = PublicConfigResponse(paymentMethods = methods))
        val direct = gates(PaymentMethodsDto())
        assertTrue(direct.couponsAllowed && direct.externalPaymentsAllowed && !direct.isMarketBuild)
        // inAppBillingOnly closes both gates even though couponsEnabled and externalPaymentEnabled
        // keep their defaults.
        val market = gates(PaymentMethodsDto(inAppBillingOnly = true))
        assertTrue(market.isMarketBuild)
        assertFalse(market.couponsAllowed || market.externalPaymentsAllowed)
        // Each flag on its own closes only its own gate.
        assertFalse(gates(PaymentMethodsDto(couponsEnabled = false)).couponsAllowed)
        assertFalse(gates(PaymentMethodsDto(externalPaymentEnabled = false)).externalPaymentsAllowed)
    }
}

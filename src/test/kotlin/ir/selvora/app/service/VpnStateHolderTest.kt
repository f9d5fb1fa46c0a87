/*
 * Drives the VpnStateHolder singleton directly and checks the VpnStatus it publishes. Every test
 * begins with setConnecting, which the first test shows clears everything but the state and mode,
 * so values left by other tests do not carry over.
 */
package ir.selvora.app.service

import ir.selvora.app.data.model.DnsMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The status rules VpnStateHolder keeps for the UI. */
class VpnStateHolderTest {
    private fun status() = VpnStateHolder.status.value

    @Test
    fun countersFollowTheAnswerPathAndAStartClearsThem() {
        VpnStateHolder.setConnecting(DnsMode.UDP_FAST)
        VpnStateHolder.recordSuccess(usedDoh = false)
        VpnStateHolder.recordSuccess(usedDoh = true)
        VpnStateHolder.recordFailure()
        // queriesRouted counts successes only: two successes and one failure give 2.
        assertEquals(2L, status().queriesRouted)
        assertEquals(1L, status().udpSuccessCount)
        assertEquals(1L, status().dohSuccessCount)
        assertEquals(1L, status().failedCount)

        VpnStateHolder.setConnecting(DnsMode.DOH_STRICT)
        // The whole status must equal a new one holding only CONNECTING and the mode, which proves
        // the counters were cleared.
        assertEquals(VpnStatus(state = VpnConnectionState.CONNECTING, activeDnsMode = DnsMode.DOH_STRICT), status())
    }

    @Test
    fun connectedTimeOutlivesModeChangesAndAnErrorEndsIt() {
        VpnStateHolder.setConnecting(DnsMode.UDP_FAST)
        VpnStateHolder.setConnected(DnsMode.UDP_FAST)
        val since = status().connectedSinceMs
        assertTrue(since > 0L)
        // The sleep makes sure a fresh timestamp would differ, so the equal value shows the second
        // setConnected kept the first connect time.
        Thread.sleep(5)
        VpnStateHolder.setConnected(DnsMode.DOH_STRICT)
        assertEquals(since, status().connectedSinceMs)
        assertEquals(DnsMode.DOH_STRICT, status().activeDnsMode)

        VpnStateHolder.setError("خطا")
        assertEquals(VpnConnectionState.ERROR, status().state)
        // An error zeroes the connect time; a later setConnected then clears lastError and records
        // a newer time.
        assertEquals(0L, status().connectedSinceMs)
        assertEquals("خطا", status().lastError)
        VpnStateHolder.setConnected(DnsMode.UDP_FAST)
        assertNull(status().lastError)
        assertTrue(status().connectedSinceMs > since)
    }

    @Test
    fun disconnectKeepsOnlyTheMode() {
        VpnStateHolder.setConnecting(DnsMode.UDP_FAST)
        VpnStateHolder.recordSuccess(usedDoh = false)
        VpnStateHolder.setError("خطا")
        VpnStateHolder.setDisconnected()
        // Only the mode survives a disconnect; counters, error and state all go back to their
        // defaults.
        assertEquals(VpnStatus(activeDnsMode = DnsMode.UDP_FAST), status())
    }
}

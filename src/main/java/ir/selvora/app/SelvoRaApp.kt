/*
 * Builds the process-wide AppContainer in onCreate, then creates the DNS VPN service's
 * notification channel.
 */
package ir.selvora.app

import android.app.Application
import ir.selvora.app.di.AppContainer
import ir.selvora.app.service.DnsVpnService

class SelvoRaApp : Application() {

    /**
     * Readable anywhere in the app but assigned only in onCreate; reading it before then throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // ساخت کانال نوتیفیکیشن سرویس.
        DnsVpnService.ensureNotificationChannel(this)
    }
}

/*
 * Sets up process-wide state when Android creates the application: onCreate publishes the instance
 * in the companion, initializes MMKV, records the start time, registers the activity tracker and
 * starts Koin if no Koin context exists yet. The services are lazy properties, each built on first
 * access and then reused by that instance, and the Koin singles reach back through the companion's
 * instance for the ApiManager. Anything touching instance, context() or a service must run after
 * onCreate has assigned instance.
 */
package su.quaretec.proxyutility

import android.app.Application
import android.content.Context
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import su.quaretec.proxyutility.domain.ApplySubscriptionPropertiesInteractor
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.domain.store_setting.StoreSettingsInteractor
import su.quaretec.proxyutility.domain.url.SubItemUrlInteractor
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVClient
import su.quaretec.proxyutility.feature.send_to_tv.SendToTVServer
import su.quaretec.proxyutility.util.ActivityCallbacks
import su.quaretec.proxyutility.util.CoreInfoRepository
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.DownloadGeoFilesManager
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.RouteSettingsRepository

class HappApplication : Application() {
    /** The activity in front, for imports started from a dialog or another screen. */
    val mainActivityCallManager = ActivityCallbacks()
    /**
     * A getter rather than a stored value, so every read asks MmkvManager afresh.
     */
    val settingsStorage: MMKV get() = MmkvManager.settingsStorage
    val coreInfoRepository by lazy { CoreInfoRepository() }
    val apiManager by lazy { ApiManager() }
    val applySubscriptionPropertiesInteractor by lazy { ApplySubscriptionPropertiesInteractor(this) }
    val checkExtraIdsInteractor by lazy { CheckExtraIdsInteractor() }
    val subItemUrlInteractor by lazy { SubItemUrlInteractor() }
    /**
     * Comes from Koin, so the Koin start in onCreate must run first; as a Koin single it is one
     * object shared by every application instance in the process.
     */
    val storeSettingsInteractor: StoreSettingsInteractor by lazy { KoinJavaComponent.get(StoreSettingsInteractor::class.java) }
    val routeSettingsRepository by lazy { RouteSettingsRepository() }
    val downloadGeoFilesManager by lazy { DownloadGeoFilesManager() }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so the Koin definitions and early callers of context()
        // find this instance.
        instance = this
        MMKV.initialize(this)
        startupValue = System.currentTimeMillis()
        registerActivityLifecycleCallbacks(mainActivityCallManager)
        // Tests create the application many times in one process; Koin is started once.
        if (GlobalContext.getOrNull() == null) startKoin {
            modules(module {
                single { StoreSettingsInteractor() }
                // Built only when first requested, so it captures the ApiManager of whichever
                // instance is current at that moment.
                single { SendToTVServer(HappApplication.instance.apiManager) }
                single { SendToTVClient(HappApplication.instance.apiManager) }
            })
        }
    }

    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: HappApplication

        /** True until the main screen's first resume after the process started. */
        var justLaunched = true

        /** An update check is owed once per process start. */
        var needCheckUpdate = true

        /** When this process started, in epoch milliseconds. */
        var startupValue: Long? = null

        /**
         * SupervisorJob stops one failed child from cancelling its siblings or the scope; nothing
         * in this file cancels it.
         */
        val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        fun context(): Context = instance.applicationContext
    }
}

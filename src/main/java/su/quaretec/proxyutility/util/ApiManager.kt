package su.quaretec.proxyutility.util

import android.util.Base64
import com.google.gson.Gson
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import su.quaretec.proxyutility.dto.SubscriptionExtraStatus
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.SubscriptionRestrictedStatus
import su.quaretec.proxyutility.feature.send_to_tv.SendToTvResult

/**
 * The app's HTTP API (JSON). Its base URL is the system property api.base.url (README); with none
 * set every call fails as an unreachable API does. Checks read what the API keeps for an install
 * id or a provider id under the given base; the phone puts configs for a TV under the TV's uid.
 */
class ApiManager {
    enum class ApiBaseUrl {
        QLIMITED_LINK,
        CHECK_HAPP,
    }

    /**
     * The API's answer about one subscription.
     */
    class SubscriptionStatus(
        private val providerId: String? = null,
        private val providerInfo: String? = null,
        private val statusCode: Int? = null,
        private val importAllowed: Boolean? = null,
        val isAvailable: Boolean = true,
        val message: String? = null,
        val extraStatusCode: Int? = null,
    ) {
        fun providerId() = providerId
        fun providerInfo() = providerInfo
        fun statusCode() = statusCode
        fun importAllowed() = importAllowed
    }

    class CheckResult(private val status: Result<SubscriptionStatus>) {
        fun status(): Result<SubscriptionStatus>? = status
        fun providerInfo(): String? = status.getOrNull()?.providerInfo()

        /**
         * The API answered that the subscription is not available.
         */
        fun isRestricted(): Boolean = status.getOrNull()?.isAvailable == false
    }

    /**
     * What a phone left for a TV: url is base64 (URL-safe) text of the links, one per line.
     */
    class TvData(val url: String? = null)

    class HashedDomain(private val hash: String) {
        fun getHash() = hash
    }

    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val gson = Gson()

    suspend fun checkSubscriptionRestricted(url: ApiBaseUrl, item: SubscriptionItem): CheckResult =
        CheckResult(get("${url.name.lowercase()}/install/${item.metaParams?.installId}", SubscriptionStatus::class.java))

    /**
     * Subscriptions with an install id whose import status is not known yet.
     */
    suspend fun checkAllSubscriptionsRestricted(
        url: ApiBaseUrl,
        callback: (String, SubscriptionItem, Result<SubscriptionRestrictedStatus>) -> Unit,
    ) {
        MmkvManager.decodeSubscriptions()
            .filter { it.second.metaParams?.installId != null && it.second.importAllowed == null }
            .forEach { (guid, item) ->
                val status = checkSubscriptionRestricted(url, item).status()!!
                callback(guid, item, status.map { SubscriptionRestrictedStatus(it.isAvailable, it.message, it.extraStatusCode) })
            }
    }

    suspend fun checkSubscriptionExtra(item: SubscriptionItem): CheckResult =
        CheckResult(get("extra/${item.metaParams?.providerId ?: item.providerId}", SubscriptionStatus::class.java))

    /**
     * Subscriptions with a provider id whose extra status is not known yet.
     */
    suspend fun checkAllSubscriptionsExtra(callback: (String, SubscriptionExtraStatus) -> Unit) {
        MmkvManager.decodeSubscriptions()
            .filter { (it.second.metaParams?.providerId ?: it.second.providerId) != null && it.second.extraStatus == null }
            .forEach { (guid, item) ->
                checkSubscriptionExtra(item).status()?.getOrNull()?.let { callback(guid, SubscriptionExtraStatus(it.extraStatusCode)) }
            }
    }

    /**
     * Leaves the configs for the TV that waits under uid.
     */
    suspend fun sendConfigs(uid: String, vararg configs: String): SendToTvResult = withContext(Dispatchers.IO) {
        try {
            val text = Base64.encodeToString(configs.joinToString("\n").toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
            val body = gson.toJson(TvData(text)).toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(baseUrl() + "tv/$uid").post(body).build()).execute().use {
                if (it.isSuccessful) SendToTvResult.Success else SendToTvResult.ApiSendError(it.code)
            }
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
            if (e is IOException) SendToTvResult.ApiNoInternetError else SendToTvResult.UnknownError
        }
    }

    suspend fun sendTvGet(uid: String): Result<TvData> = get("tv/$uid", TvData::class.java)

    /**
     * The newest app build the API offers (the beta channel with beta).
     */
    suspend fun latestAppVersion(beta: Boolean): Result<UpdateUtil.AppVersion> =
        get("app/version/${if (beta) "beta" else "release"}", UpdateUtil.AppVersion::class.java)

    private suspend fun <T> get(path: String, type: Class<T>): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(baseUrl() + path).build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                gson.fromJson(it.body!!.string(), type) ?: throw IOException("empty answer")
            }
        }.onFailure { if (it is InterruptedException || it is CancellationException) throw it }
    }

    private fun baseUrl(): String =
        System.getProperty("api.base.url")?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("/")) it else "$it/" }
            ?: throw IOException("no API base URL set (api.base.url)")

    companion object {
        /**
         * SHA-256 (hex) of the subscription URL's host.
         */
        fun getHashedDomain(item: SubscriptionItem): Result<HashedDomain> = runCatching {
            val host = URI(item.url).host ?: throw IllegalArgumentException("no host in ${item.url}")
            HashedDomain(MessageDigest.getInstance("SHA-256").digest(host.lowercase().toByteArray()).joinToString("") { "%02x".format(it) })
        }
    }
}

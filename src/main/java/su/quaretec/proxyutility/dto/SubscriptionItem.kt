package su.quaretec.proxyutility.dto

/**
 * One subscription as stored (Gson JSON under its id). updatedAt -1 means never updated.
 * status/extraStatus are the codes the API answered; restriction* come with a restricted answer.
 */
data class SubscriptionItem(
    var name: String = "",
    var url: String = "",
    var isRawUrl: Boolean = false,
    var enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = -1L,
    var metaParams: MetaParams? = null,
    var domainOverride: String? = null,
    var allowsMetaOverrides: Boolean = true,
    var isEdited: Boolean = false,
    var localOverride: String? = null,
    var hideSettings: Boolean = false,
    var isLocal: Boolean = false,
    var isReadOnly: Boolean = false,
    var isLocked: Boolean = false,
    var hasExtraInfo: Boolean = true,
    var isExpand: Boolean = true,
    var isActive: Boolean = true,
    var noLogs: Boolean = false,
    var requestParam: String? = null,
    var requestFlag: Boolean? = null,
    var confirmedInstallId: String? = null,
    var providerId: String? = null,
    var providerInfo: String? = null,
    var providerCheckedAt: Long? = null,
    var importAllowed: Boolean? = null,
    var status: Int? = null,
    var extraStatus: Int? = null,
    var extraStatusCheckedAt: Long? = null,
    var restrictionMessage: String? = null,
    var restrictionHash: String? = null,
) {
    /** The fragment settings its fetch goes out with (the anti-filter service), from its meta params. */
    val fragment: XRayConfig.OutboundBean.OutSettingsBean.FragmentBean? get() = metaParams?.fragmentBean

    /** The address its host is fetched from, from its meta params. */
    val resolvedAddress: String? get() = metaParams?.resolveAddress

    /** Whether a start resolves the server's address first (DoH), from its meta params. */
    val resolveAddress: Boolean get() = metaParams?.resolveAddressServerEnable == true

    fun displayName(): String = name.ifBlank { url }

    fun isSameUrl(text: String): Boolean = url == text.trim()

    /**
     * A blank name is never taken; with onlyIfEmpty a name already set is kept.
     */
    fun updateName(newName: String, onlyIfEmpty: Boolean) {
        if (newName.isNotBlank() && (!onlyIfEmpty || name.isBlank())) name = newName
    }

    /**
     * Until a provider check has succeeded once.
     */
    fun isProviderCheckNeeded(): Boolean = providerCheckedAt == null

    fun setProviderInfo(providerId: String?, providerInfo: String?) {
        this.providerId = providerId
        this.providerInfo = providerInfo
    }

    fun setRestriction(message: String?, hash: String?) {
        restrictionMessage = message
        restrictionHash = hash
    }
}

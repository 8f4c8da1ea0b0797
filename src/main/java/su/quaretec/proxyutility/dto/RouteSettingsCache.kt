package su.quaretec.proxyutility.dto

import su.quaretec.proxyutility.dto.enums.EDnsType

/**
 * A routing profile as stored (Gson JSON): its name and its settings.
 */
data class RouteSettingsCache(
    val name: String = "",
    val settings: RoutingSettings = RoutingSettings(),
) {
    /**
     * geoipUpdated/geositeUpdated: when that geo file was last downloaded (ms), null when it is
     * missing or its download failed; updatedAt: when the settings themselves last changed.
     * geoFilesPath is the folder of the profile's own geo files.
     */
    data class RoutingSettings(
        var name: String = "",
        var alias: String = "",
        var comment: String = "",
        var note: String = "",
        var domainStrategy: String = "",
        var proxyGlobal: Boolean = false,
        var fakeDnsEnabled: Boolean = false,
        var remoteDnsType: EDnsType = EDnsType.DOH,
        var remoteDnsDomain: String = "",
        var remoteDnsIp: String = "",
        var domesticDnsType: EDnsType = EDnsType.DOU,
        var domesticDnsDomain: String = "",
        var domesticDnsIp: String = "",
        var geoipUrl: String = "",
        var geositeUrl: String = "",
        var geoipUpdated: Long? = null,
        var geositeUpdated: Long? = null,
        var updatedAt: Long? = null,
        var geoFilesPath: String = "",
        val proxyIpRules: MutableList<String> = mutableListOf(),
        val proxyDomainRules: MutableList<String> = mutableListOf(),
        val directIpRules: MutableList<String> = mutableListOf(),
        val directDomainRules: MutableList<String> = mutableListOf(),
        val blockIpRules: MutableList<String> = mutableListOf(),
        val blockDomainRules: MutableList<String> = mutableListOf(),
    )
}

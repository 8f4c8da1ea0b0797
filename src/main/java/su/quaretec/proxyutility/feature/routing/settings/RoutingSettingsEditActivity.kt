/*
 * Shows the rules of one type of a named routing profile. The profile name and rule type come from
 * intent extras, and the title follows the type. The rule text is read again from the route
 * settings repository on every resume. The GeoIP and GeoSite rows open the search activity with
 * the same two extras plus the geo file type, so both screens depend on the same extra keys and on
 * the type being passed by enum name.
 */
package su.quaretec.proxyutility.feature.routing.settings

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityRoutingSettingsEditBinding
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.BaseActivity
import su.quaretec.proxyutility.ui.RoutingSettingsEditSearchActivity
import su.quaretec.proxyutility.util.enums.GeoFileType

/**
 * The rules of one type (proxy, direct or block) of a routing profile; GeoIP and GeoSite open the
 * rule search that adds to them.
 */
class RoutingSettingsEditActivity : BaseActivity() {
    private val viewModel: RoutingSettingsViewModel by viewModels()
    private val repository by lazy { HappApplication.instance.routeSettingsRepository }
    private lateinit var binding: ActivityRoutingSettingsEditBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoutingSettingsEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBarsParams(binding.root)
        setSupportActionBar(binding.toolbar)

        // A missing name extra becomes an empty name, which is then used for the profile lookup in
        // onResume.
        viewModel.updateName(intent.getStringExtra("routingNameProfile").orEmpty())
        // The type extra is matched by enum name; a missing or unknown value, such as "proxy" in
        // lowercase, falls back to PROXY.
        viewModel.updateTypeEdits(
            ERoutingSettingsType.entries.find { it.name == intent.getStringExtra("routingSettingsEditType") } ?: ERoutingSettingsType.PROXY
        )
        title = getString(
            when (viewModel.state.value.typeEdits) {
                ERoutingSettingsType.PROXY -> R.string.routing_proxy
                ERoutingSettingsType.DIRECT -> R.string.routing_direct
                ERoutingSettingsType.BLOCK -> R.string.routing_block
            }
        )
        // The rows take focus in touch mode only on TV, so D-pad navigation can land on them.
        binding.clGeoip.isFocusableInTouchMode = isTv()
        binding.clGeosite.isFocusableInTouchMode = isTv()
        binding.clGeoip.setOnClickListener { openSearch(GeoFileType.GEOIP) }
        binding.clGeosite.setOnClickListener { openSearch(GeoFileType.GEOSITE) }
    }

    /**
     * The search screen adds rules, so the list is read again on each return.
     */
    override fun onResume() {
        super.onResume()
        val settings = repository.findProfile(viewModel.state.value.name)?.settings
        val rules = when (viewModel.state.value.typeEdits) {
            // IP rules are listed before domain rules.
            ERoutingSettingsType.PROXY -> settings?.run { proxyIpRules + proxyDomainRules }
            ERoutingSettingsType.DIRECT -> settings?.run { directIpRules + directDomainRules }
            ERoutingSettingsType.BLOCK -> settings?.run { blockIpRules + blockDomainRules }
        }
        binding.tvRules.text = rules?.joinToString("\n")?.ifEmpty { null } ?: getString(R.string.routing_no_rules)
    }

    /**
     * The extra keys here must match those read in onCreate.
     */
    private fun openSearch(type: GeoFileType) {
        startActivity(
            Intent(this, RoutingSettingsEditSearchActivity::class.java)
                .putExtra("routingNameProfile", viewModel.state.value.name)
                .putExtra("routingSettingsEditType", viewModel.state.value.typeEdits.name)
                .putExtra("routingSettingsGeoFileType", type.name)
        )
    }

    override fun getToolbar(): Toolbar = binding.toolbar

    /**
     * When the screen asks for its default focus, it goes to the GeoIP row.
     */
    override fun requestDefaultFocus(): Boolean = binding.clGeoip.requestFocus()
}

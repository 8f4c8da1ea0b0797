/*
 * Shows the routing settings for the profile named by the "routingNameProfile" extra. The screen
 * has a global proxy switch that is tied to the stored profile, and three rows that open the rule
 * editor. onCreate binds the layout first, then sets up the toolbar, focus and listeners. Because
 * binding is lateinit, getToolbar and requestDefaultFocus must only run after that. The switch
 * saves through the repository on each click. Each row copies one base intent and adds its rule
 * type.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityRoutingSettingsBinding
import su.quaretec.proxyutility.dto.enums.ERoutingSettingsType
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.feature.routing.settings.RoutingSettingsEditActivity
import su.quaretec.proxyutility.util.RouteSettingsRepository

class RoutingSettingsActivity : BaseActivity() {

  /**
   * Resolved from the application on first use, which is the findProfile call in onCreate.
   */
  private val repository: RouteSettingsRepository by lazy { HappApplication.instance.routeSettingsRepository }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityRoutingSettingsBinding.bind(
      layoutInflater.inflate(
        R.layout.activity_routing_settings,
        null,
        false
      )
    )
    setContentView(binding.root)
    setBarsParams(this.binding.root)
    setSupportActionBar(this.binding.toolbar)
    title = getString(R.string.routing_activity_title)
    // May be null, yet it is still passed to the editor; whether the switch gets bound then
    // depends on findProfile.
    val profileName = intent.getStringExtra("routingNameProfile")
    val clientRouting =
      Intent(this, RoutingSettingsEditActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("routingNameProfile", profileName)
      }

    val isTv = this.isTv()
    with(binding) {
      // Touch-mode focus on these rows is enabled only on a TV.
      clProxyEditSwitch.isFocusableInTouchMode = isTv
      clProxy.isFocusableInTouchMode = isTv
      clDirect.isFocusableInTouchMode = isTv
      clBlock.isFocusableInTouchMode = isTv

      // performClick toggles the switch and runs its own listener, so tapping the row also saves
      // the change.
      clProxyEditSwitch.setOnClickListener { cscProxyGlobal.performClick() }

      // When no profile is found, the switch keeps its layout state and gets no save listener.
      repository.findProfile(profileName)?.also { cache ->
        binding.cscProxyGlobal.isChecked = cache.settings.proxyGlobal
        binding.cscProxyGlobal.setOnClickListener {
          // The listener runs after the toggle, so isChecked already holds the new value that gets
          // stored.
          cache.settings.proxyGlobal = binding.cscProxyGlobal.isChecked
          repository.saveProfile(cache)
        }
      }

      // The three rows share one edit intent and differ only in the rule type.
      clProxy.setOnClickListener { launchEdit(clientRouting, ERoutingSettingsType.PROXY) }

      clDirect.setOnClickListener { launchEdit(clientRouting, ERoutingSettingsType.DIRECT) }

      clBlock.setOnClickListener { launchEdit(clientRouting, ERoutingSettingsType.BLOCK) }
    }
  }

  private fun launchEdit(intent: Intent, type: ERoutingSettingsType) {
    // Copying leaves the shared base intent unchanged, and the editor receives the enum name, such
    // as "PROXY".
    startActivity(Intent(intent).putExtra("routingSettingsEditType", type.name))
  }

  override fun getToolbar(): Toolbar = binding.toolbar

  override fun requestDefaultFocus(): Boolean = binding.clProxyEditSwitch.requestFocus()

  companion object {
    const val DEFAULT_MODE = 0
  }

  /**
   * Assigned at the start of onCreate; getToolbar and requestDefaultFocus both read it.
   */
  private lateinit var binding: ActivityRoutingSettingsBinding
}

package su.quaretec.proxyutility.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.domain.StorageCleaner
import su.quaretec.proxyutility.feature.proxy.PerAppProxyActivity
import su.quaretec.proxyutility.ui.fragments.BaseFragment

/**
 * Settings screen: the tunnel, UI, other and about fragments (activity_settings) under one toolbar.
 */
class SettingsActivity : BaseActivity() {
    private val fragments = mutableListOf<BaseFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setBarsParams(getRootLayout())
        setSupportActionBar(getToolbar())
        title = getString(R.string.title_settings)
    }

    override fun getToolbar(): Toolbar = findViewById(R.id.toolbar)!!

    /** The whole screen; rows with an invalid value are highlighted in its overlay. */
    fun getRootLayout(): View = findViewById(R.id.settings_root)!!

    /** Each settings fragment registers here when created, in screen order. */
    fun onFragmentCreated(fragment: BaseFragment) {
        fragments += fragment
    }

    override fun requestDefaultFocus(): Boolean = fragments.firstNotNullOfOrNull { it.view }?.requestFocus() ?: false

    /** Opens what a settings row links to: a page, or another screen. */
    fun openLink(index: Int) {
        val intent = when (index) {
            0 -> Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_faq_url)))
            1 -> Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_url_schemes_url)))
            5 -> Intent(this, StatisticsSettingsActivity::class.java)
            6 -> Intent(this, LogcatActivity::class.java)
            7 -> return StorageCleaner()()
            8 -> Intent(this, RoutingProfileActivity::class.java)
            9 -> Intent(this, PerAppProxyActivity::class.java)
            10 -> Intent(this, LanguageActivitySettings::class.java)
            else -> return
        }
        startActivity(intent)
    }
}

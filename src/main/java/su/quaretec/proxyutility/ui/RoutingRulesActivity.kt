/*
 * Shows and edits the settings of one routing profile, looked up by the "profileName" extra, and
 * keeps the status of its GeoIP and GeoSite files current. onCreate binds each control to the
 * profile's settings object and saves the whole profile through the repository after every change,
 * so the screen keeps no separate draft. Two listener objects drive the refresh-icon animation and
 * the status text while a geo file downloads. They are registered with the shared download manager
 * in onCreate and detached in onDestroy. The companion builds each status line from the manager's
 * file state, the stored update timestamp and the file's size on disk.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityRoutingRulesBinding
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.dto.enums.EDnsType
import su.quaretec.proxyutility.extension.formatFileSize
import su.quaretec.proxyutility.extension.indexOfOrNull
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.ui.widget.SpinnerDropdownAdapter
import su.quaretec.proxyutility.util.DownloadGeoFilesManager
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.util.enums.StateDownloadFile
import su.quaretec.proxyutility.util.formatTimestamp
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener

/**
 * Screen state lives in the views and in the profile object captured by onCreate. Nothing is read
 * from savedInstanceState, so recreating the activity rebuilds everything from the repository.
 */
class RoutingRulesActivity : BaseActivity() {

    private lateinit var binding: ActivityRoutingRulesBinding
    /**
     * Read from the intent extra and passed as is to findProfile, so it may be null. Both geo
     * listeners use it again to re-read the profile after a download ends.
     */
    private var profileName: String? = null

    private val repository = HappApplication.instance.routeSettingsRepository
    /**
     * Application-wide manager reached through the application instance. The companion's status
     * builder reads its file list through the activity reference.
     */
    internal val downloadManager = HappApplication.instance.downloadGeoFilesManager
    /**
     * Assigned only after findProfile succeeds. If the lookup fails it stays null, and onDestroy
     * then has no listeners to detach.
     */
    private var currentCache: RouteSettingsCache? = null

    override fun getToolbar(): Toolbar {
        return binding.toolbar
    }

    /**
     * Moves focus to the title row.
     */
    override fun requestDefaultFocus(): Boolean = binding.clGeoSettingsTitle.requestFocus()

    /**
     * The binding must be inflated before getToolbar or any view access. Every listener below is
     * attached only after the profile is found, so an unknown profile leaves a screen with just
     * the title and focus settings applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityRoutingRulesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setBarsParams(binding.root)
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.routing_settings_title)

        profileName = intent.getStringExtra("profileName")

        // On TV the rows take focus even in touch mode, so D-pad navigation can land on them. On
        // other devices they stay non-focusable in touch mode and react to taps directly.
        val focusableInTouchMode = isTv()
        binding.clGeoSettingsTitle.isFocusableInTouchMode = focusableInTouchMode
        binding.clGeoSite.isFocusableInTouchMode = focusableInTouchMode
        binding.clGeoIp.isFocusableInTouchMode = focusableInTouchMode
        binding.clEditRules.isFocusableInTouchMode = focusableInTouchMode
        binding.clFakeDnsEnabled.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsRemoteEditType.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsRemoteEditDomain.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsRemoteEditIp.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsDomesticEditType.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsDomesticEditDomain.isFocusableInTouchMode = focusableInTouchMode
        binding.clDnsDomesticEditIp.isFocusableInTouchMode = focusableInTouchMode
        binding.clDeleteProfile.isFocusableInTouchMode = focusableInTouchMode

        // Returns early when no profile matches. This local shadows the field, so the lambdas
        // below capture a non-null reference.
        val currentCache = repository.findProfile(profileName) ?: return
        this.currentCache = currentCache

        binding.llGeoWarning.visibility = if (repository.shouldShowGeoWarning(currentCache)) View.VISIBLE else View.GONE
        binding.tvTitleTextValue.text = currentCache.name

        // The header click refreshes both files in one coroutine, GeoIP first and then GeoSite.
        binding.clGeoSettingsTitle.setOnClickListener {
            lifecycleScope.launch {
                downloadGeoIpFiles(currentCache)
                downloadGeoSiteFiles(currentCache)
            }
        }
        // Finishing after the delete leads to onDestroy, which still detaches the listeners
        // because the field remains set.
        binding.clDeleteProfile.setOnClickListener {
            repository.deleteProfile(currentCache)
            finish()
        }

        // Each listener is registered under the path that resolveFilePath derives from the file
        // type and this profile. onDestroy removes them by type and profile instead.
        downloadManager.attachListener(DownloadGeoFilesManager.resolveFilePath(GeoFileType.GEOIP, currentCache), listenerDownloadGeoIpFile)
        downloadManager.attachListener(DownloadGeoFilesManager.resolveFilePath(GeoFileType.GEOSITE, currentCache), listenerDownloadGeoSiteFile)

        binding.clGeoIp.setOnClickListener { lifecycleScope.launch { downloadGeoIpFiles(currentCache) } }
        binding.clGeoSite.setOnClickListener { lifecycleScope.launch { downloadGeoSiteFiles(currentCache) } }

        // The refresh icons start the same downloads as their rows.
        binding.ivRefreshGeoip.setOnClickListener { lifecycleScope.launch { downloadGeoIpFiles(currentCache) } }
        binding.ivRefreshGeosite.setOnClickListener { lifecycleScope.launch { downloadGeoSiteFiles(currentCache) } }

        binding.clEditRules.setOnClickListener {
            // The rule editor gets the same profile name, but under the extra key
            // "routingNameProfile".
            startActivity(Intent(this, RoutingSettingsActivity::class.java).putExtra("routingNameProfile", profileName))
        }
        binding.clDomainStrategySpinner.setOnClickListener { binding.spinnerDomainStrategy.performClick() }

        val domainStrategyValues = resources.getStringArray(R.array.routing_domain_strategy)
        binding.spinnerDomainStrategy.adapter = SpinnerDropdownAdapter(this, layoutInflater, binding.spinnerDomainStrategy, domainStrategyValues)
        // Yields null when the stored strategy matches no array entry, for example an unknown
        // string; the next line then falls back to the position of "IPIfNonMatch".
        val index = domainStrategyValues.indexOfOrNull(currentCache.settings.domainStrategy)

        binding.spinnerDomainStrategy.setSelection(index ?: domainStrategyValues.indexOf("IPIfNonMatch"))
        binding.spinnerDomainStrategy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes the same string array that fed the adapter, so the stored
                // value is always one of its entries.
                currentCache.settings.domainStrategy = resources.getStringArray(R.array.routing_domain_strategy)[position]
                repository.saveProfile(currentCache)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.clFakeDnsEnabled.setOnClickListener { binding.cscFakeDnsEnabled.performClick() }

        // The switch is filled before its click listener is attached. A row click forwards to
        // performClick, which toggles the switch before this listener reads isChecked.
        binding.cscFakeDnsEnabled.isChecked = currentCache.settings.fakeDnsEnabled
        binding.cscFakeDnsEnabled.setOnClickListener {
            currentCache.settings.fakeDnsEnabled = binding.cscFakeDnsEnabled.isChecked
            repository.saveProfile(currentCache)
        }

        binding.clDnsRemoteEditType.setOnClickListener { binding.spinnerRemoteType.performClick() }
        // Both DNS spinners share this list, built in EDnsType.entries order. A spinner position
        // therefore equals the enum ordinal, and EDnsType.entries[position] maps it back.
        val remoteDnsTypeTexts = EDnsType.entries.map { it.text }.toTypedArray()

        binding.spinnerRemoteType.adapter = SpinnerDropdownAdapter(this, layoutInflater, binding.spinnerRemoteType, remoteDnsTypeTexts)
        binding.spinnerRemoteType.setSelection(currentCache.settings.remoteDnsType.ordinal)
        // Visibility is applied once from the stored type, so the domain row is correct before the
        // user picks anything.
        updateRemoteDnsVisibility(currentCache.settings.remoteDnsType)
        binding.spinnerRemoteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val type = EDnsType.entries[position]
                currentCache.settings.remoteDnsType = type
                updateRemoteDnsVisibility(type)
                repository.saveProfile(currentCache)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.clDnsRemoteEditDomain.setOnClickListener { binding.etDnsRemoteDomain.requestFocus() }
        // The text is filled before the watcher is attached, so the initial fill does not trigger
        // a save. After that, each edit writes the field and saves the whole profile.
        binding.etDnsRemoteDomain.text = Utils.toEditable(currentCache.settings.remoteDnsDomain)
        binding.etDnsRemoteDomain.doAfterTextChanged {
            currentCache.settings.remoteDnsDomain = it.toString()
            repository.saveProfile(currentCache)
        }

        binding.clDnsRemoteEditIp.setOnClickListener { binding.etDnsRemoteEditIp.requestFocus() }
        binding.etDnsRemoteEditIp.text = Utils.toEditable(currentCache.settings.remoteDnsIp)
        binding.etDnsRemoteEditIp.doAfterTextChanged {
            currentCache.settings.remoteDnsIp = it.toString()
            repository.saveProfile(currentCache)
        }

        binding.clDnsDomesticEditType.setOnClickListener { binding.spinnerDomesticType.performClick() }

        // Reuses the remote type labels, so the position-to-ordinal mapping holds here as well.
        binding.spinnerDomesticType.adapter = SpinnerDropdownAdapter(this, layoutInflater, binding.spinnerDomesticType, remoteDnsTypeTexts)
        binding.spinnerDomesticType.setSelection(currentCache.settings.domesticDnsType.ordinal)
        updateDomesticDnsVisibility(currentCache.settings.domesticDnsType)
        binding.spinnerDomesticType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val type = EDnsType.entries[position]
                currentCache.settings.domesticDnsType = type
                updateDomesticDnsVisibility(type)
                repository.saveProfile(currentCache)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.clDnsDomesticEditDomain.setOnClickListener { binding.etDnsDomesticDomain.requestFocus() }
        binding.etDnsDomesticDomain.text = Utils.toEditable(currentCache.settings.domesticDnsDomain)
        binding.etDnsDomesticDomain.doAfterTextChanged {
            currentCache.settings.domesticDnsDomain = it.toString()
            repository.saveProfile(currentCache)
        }

        binding.clDnsDomesticEditIp.setOnClickListener { binding.etDnsDomesticEditIp.requestFocus() }
        binding.etDnsDomesticEditIp.text = Utils.toEditable(currentCache.settings.domesticDnsIp)
        binding.etDnsDomesticEditIp.doAfterTextChanged {
            currentCache.settings.domesticDnsIp = it.toString()
            repository.saveProfile(currentCache)
        }

        // Both URLs are shown as plain text, and no listener on this screen writes them back.
        binding.tvGeoipUrl.text = currentCache.settings.geoipUrl
        binding.tvGeositeUrl.text = currentCache.settings.geositeUrl

        updateGeoFilesLastUpdateAndSize(currentCache)
    }

    /**
     * Detaches the two listeners registered in onCreate. This is skipped when the profile was
     * never found, because no listeners were attached then.
     */
    override fun onDestroy() {
        super.onDestroy()

        currentCache?.let {
            downloadManager.detachListener(GeoFileType.GEOSITE, it, listenerDownloadGeoSiteFile)
            downloadManager.detachListener(GeoFileType.GEOIP, it, listenerDownloadGeoIpFile)
        }
    }

    /**
     * Only the domain row and its divider depend on the type: DOU hides them and DOH shows them.
     * The IP row is left visible in both cases.
     */
    fun updateDomesticDnsVisibility(domesticDnsType: EDnsType) {
        when (domesticDnsType) {
            EDnsType.DOU -> {
                binding.clDnsDomesticEditDomain.visibility = View.GONE
                binding.dividerDnsDomesticEditDomain.visibility = View.GONE
            }
            EDnsType.DOH -> {
                binding.clDnsDomesticEditDomain.visibility = View.VISIBLE
                binding.dividerDnsDomesticEditDomain.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Applies the same DOU/DOH rule to the remote section's domain row and divider.
     */
    fun updateRemoteDnsVisibility(remoteDnsType: EDnsType) {
        when (remoteDnsType) {
            EDnsType.DOU -> {
                binding.clDnsRemoteEditDomain.visibility = View.GONE
                binding.dividerDnsRemoteEditDomain.visibility = View.GONE
            }
            EDnsType.DOH -> {
                binding.clDnsRemoteEditDomain.visibility = View.VISIBLE
                binding.dividerDnsRemoteEditDomain.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs on the Main dispatcher in the lifecycle scope because it writes to views. Both status
     * lines are rebuilt on every call, which happens at creation and after each finished download.
     */
    fun updateGeoFilesLastUpdateAndSize(profile: RouteSettingsCache) {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            binding.tvGeoipTime.text = getLastUpdatedText(this@RoutingRulesActivity, profile, GeoFileType.GEOIP)
            binding.tvGeositeTime.text = getLastUpdatedText(this@RoutingRulesActivity, profile, GeoFileType.GEOSITE)
        }
    }

    /**
     * Writes only to the GeoIP icon and time text; the GeoSite listener below does the same for
     * its own views.
     */
    internal val listenerDownloadGeoIpFile = object : DownloadGeoFilesListener {
        override fun onProgress(info: DownloadFilesInfo) {
            // The percentage comes straight from DownloadFilesInfo and is formatted by the
            // downloading_status string.
            binding.tvGeoipTime.text = getString(R.string.downloading_status, info.progress)
        }

        override fun onFinished(profileName: String, isSuccess: Boolean) {
            binding.ivRefreshGeoip.stopRotation()
            binding.ivRefreshGeoip.setImageResource(R.drawable.ic_referesh_24dp)

            // The callback's profileName parameter shadows the activity field, hence the qualified
            // reference. It re-reads this screen's profile so the status shows fresh timestamps.
            repository.findProfile(this@RoutingRulesActivity.profileName)?.let { profile ->
                updateGeoFilesLastUpdateAndSize(profile)
            }

            // When a download fails and the callback's profile name matches the active profile,
            // the repository refreshes the selected profile.
            if (!isSuccess && repository.activeProfileName() == profileName) {
                repository.updateSelectedProfile()
            }
        }

        // Any running rotation is stopped first so a restart begins cleanly. Then the icon
        // switches to the progress circle and the text resets to 0.
        override fun onStarted() {
            binding.ivRefreshGeoip.stopRotation()
            binding.ivRefreshGeoip.setImageResource(R.drawable.ic_progress_circle_24dp)
            binding.ivRefreshGeoip.startRotation()
            binding.tvGeoipTime.text = getString(R.string.downloading_status, 0)
        }
    }

    /**
     * Mirror of the GeoIP listener, writing to the GeoSite icon and time text.
     */
    internal val listenerDownloadGeoSiteFile = object : DownloadGeoFilesListener {
        override fun onProgress(info: DownloadFilesInfo) {
            binding.tvGeositeTime.text = getString(R.string.downloading_status, info.progress)
        }

        override fun onFinished(profileName: String, isSuccess: Boolean) {
            binding.ivRefreshGeosite.stopRotation()
            binding.ivRefreshGeosite.setImageResource(R.drawable.ic_referesh_24dp)

            repository.findProfile(this@RoutingRulesActivity.profileName)?.let { profile ->
                updateGeoFilesLastUpdateAndSize(profile)
            }

            if (!isSuccess && repository.activeProfileName() == profileName) {
                repository.updateSelectedProfile()
            }
        }

        override fun onStarted() {
            binding.ivRefreshGeosite.stopRotation()
            binding.ivRefreshGeosite.setImageResource(R.drawable.ic_progress_circle_24dp)
            binding.ivRefreshGeosite.startRotation()
            binding.tvGeositeTime.text = getString(R.string.downloading_status, 0)
        }
    }

    companion object {
        /**
         * Picks the status line by priority. A download state of FAILURE or LINK_NOT_CORRECT wins
         * over any stored date. Otherwise the type's own timestamp supplies the date and size, and
         * with no timestamp the text reads never updated. For example, a GeoIP file in FAILURE
         * shows the failure text even when geoipUpdated is set.
         */
        private fun getLastUpdatedText(activity: RoutingRulesActivity, cache: RouteSettingsCache, type: GeoFileType): String {
            val downloadGeoFilesManager = activity.downloadManager
            // The manager's list may hold null entries, hence the safe call. A file that is not in
            // the list leaves the state null and falls through to the date checks.
            val file = downloadGeoFilesManager.getGeoFiles().firstOrNull { it?.path == DownloadGeoFilesManager.resolveFilePath(type, cache) }
            val downloadFileState = file?.state

            val dateGeosite = cache.settings.geositeUpdated
            val dateGeoip = cache.settings.geoipUpdated

            return when {
                downloadFileState == StateDownloadFile.FAILURE -> activity.getString(R.string.last_updated_fail)
                downloadFileState == StateDownloadFile.LINK_NOT_CORRECT -> activity.getString(R.string.last_updated_link_not_correct)
                // Each date branch applies only to its own type, so a GeoSite timestamp never
                // labels the GeoIP line.
                type == GeoFileType.GEOSITE && dateGeosite != null -> {
                    val formattedDate = dateGeosite.formatTimestamp()
                    // File.length returns 0 for a missing file, so a stored date with no file on
                    // disk shows a zero size instead of failing.
                    val fileSize = File(cache.settings.geoFilesPath, type.fileName).length()

                    val formatFileSize = fileSize.formatFileSize()
                     activity.getString(R.string.last_updated_time, formattedDate, formatFileSize)
                }

                type == GeoFileType.GEOIP && dateGeoip != null -> {
                    val formattedDate = dateGeoip.formatTimestamp()
                    val fileSize = File(cache.settings.geoFilesPath, type.fileName).length()

                    val formatFileSize = fileSize.formatFileSize()
                     activity.getString(R.string.last_updated_time, formattedDate, formatFileSize)
                }

                else -> activity.getString(R.string.last_updated_never)
            }
        }

        /**
         * Spins the icon about its own centre, at half its width and half its height.
         */
        private fun ImageView.startRotation() {
            val rotate = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotate.interpolator = LinearInterpolator()
            // Makes one full turn every 2000 ms at constant speed and repeats until stopRotation
            // is called.
            rotate.duration = 2000
            rotate.repeatCount = Animation.INFINITE
            startAnimation(rotate)
        }

        /**
         * Cancels the current animation and clears it, so the icon returns to its unrotated pose
         * before its image is swapped.
         */
        private fun ImageView.stopRotation() {
            animation?.cancel()
            clearAnimation()
        }
    }
}

/*
 * Runs the main screen: it shows subscription groups in a list, starts and stops the proxy service
 * from the power button, and imports configurations from files, the clipboard and subscriptions. A
 * power press goes through onPowerClick to prepareAndStart, which asks for VPN consent through
 * vpnLauncher when the stored mode is "VPN", and then to startXRayService. That method reads the
 * selected server from MMKV and skips it when its subscription is disabled. Imports end in
 * importBatchConfig, which tries the raw text, then the decoded text, then a blocking parser, and
 * uses onImportResult to stop early on restricted or share-server statuses. State is shared
 * through MMKV's default store, the MainViewModel and the power circle's animator.
 */
package su.quaretec.proxyutility.ui

import android.Manifest
import android.animation.ValueAnimator
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.util.TypedValueCompat
import androidx.fragment.app.commit
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil3.load
import coil3.request.crossfade
import coil3.size.Scale
import com.google.gson.Gson
import com.tbruyelle.rxpermissions.RxPermissions
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityMainBinding
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.dto.CoreRoutingError
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.dto.HWID
import su.quaretec.proxyutility.dto.ImportResult
import su.quaretec.proxyutility.dto.ResultImportProfile
import su.quaretec.proxyutility.dto.ServersCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType
import su.quaretec.proxyutility.extension.registerReceiverCompat
import su.quaretec.proxyutility.extension.safeLaunch
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragment
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragmentListener
import su.quaretec.proxyutility.feature.subscription_sync.SubscriptionSyncDialogFragment
import su.quaretec.proxyutility.interfaces.ConfigGroupActionsListener
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.interfaces.MainActivityActionsListener
import su.quaretec.proxyutility.interfaces.ServerActionsListener
import su.quaretec.proxyutility.network.SubscriptionImportException
import su.quaretec.proxyutility.service.XRayServiceManager
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.ui.dialog_fragments.DialogCoreRoutingErrorFragment
import su.quaretec.proxyutility.ui.foundation.SpacingDecorator
import su.quaretec.proxyutility.ui.foundation.dpad.DPadFocusManager
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.StorageUtil
import su.quaretec.proxyutility.util.UpdateUtil
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener
import su.quaretec.proxyutility.util.interfaces.MainActivityCallListener
import su.quaretec.proxyutility.viewmodel.MainViewModel

/**
 * Implements several listener interfaces, so the subscription list adapter, the edit and sync
 * dialogs and the view model call back into this activity rather than holding their own logic.
 */
class MainActivity : BaseActivity(), ConfigGroupActionsListener, DialogSubscriptionEditFragmentListener, MainActivityActionsListener, SubscriptionSyncDialogFragment.Listener {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set to true just before the circle animation is launched in startXRayService, and cleared
     * first thing in stopRotation.
     */
    private var circleAnimating = false
    private val configGroupAdapter by lazy { ConfigGroupRecyclerAdapter() }
    /**
     * Forwards delete and ping clicks from server rows to the public methods of the same name on
     * this activity; it is created on first use, when onCreate hands it to the adapter.
     */
    private val adapterActionsListener by lazy {
        object : ServerActionsListener {
            override fun onDeleteServerClick(guid: String) {
                this@MainActivity.onDeleteServerClick(guid)
            }

            override fun onPingServerClick(guid: String) {
                this@MainActivity.onPingServerClick(guid)
            }
        }
    }
    /**
     * Each of these three fields is obtained from MMKV.defaultMMKV(), so a key written through
     * one, such as SELECTED_SERVER or a subscription's JSON, is read back through the others.
     */
    private val mmkvSelectedServer by lazy { MMKV.defaultMMKV() }
    private val mmkvSubscriptions by lazy { MMKV.defaultMMKV() }
    private val mmkv by lazy { MMKV.defaultMMKV() }
    private val storageUtil by lazy { StorageUtil() }
    /**
     * Registered while the activity is being constructed, as activity result launchers must be;
     * only RESULT_OK, meaning the user accepted the VPN consent screen, starts the service, and a
     * refusal does nothing.
     */
    private val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                startXRayService()
            }
        }
    /**
     * With replay 0, a collector that subscribes late never receives earlier values, and a value
     * emitted while nothing is collecting is dropped.
     */
    private val sharedFlow = MutableSharedFlow<Any>(
        replay = 0,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    private val mainViewModel: MainViewModel by viewModels()
    private val updateUtil = UpdateUtil()
    private val ready = AtomicBoolean(true)
    /**
     * These three are read from the application singleton when the activity object is constructed,
     * so HappApplication.instance must already be set by then.
     */
    private val downloadGeoFilesManager = HappApplication.instance.downloadGeoFilesManager
    private val routeSettingsRepository = HappApplication.instance.routeSettingsRepository
    private val storeSettingsInteractor = HappApplication.instance.storeSettingsInteractor
    private val downloadInProgress = AtomicBoolean(false)
    /**
     * Both geo-file listeners behave the same: progress is ignored, a start triggers the download
     * animation, and a finish passes the profile name on; being separate objects lets onPause
     * remove each one on its own.
     */
    private val ipDownloadGeoFilesListener = object : DownloadGeoFilesListener {
        override fun onProgress(info: DownloadFilesInfo) {
        }

        override fun onFinished(profileName: String, isSuccess: Boolean) {
            checkStateFinishDownloadGeoFiles(profileName)
        }

        override fun onStarted() {
            showAnimStartDownload()
        }
    }
    private val siteDownloadGeoFilesListener = object : DownloadGeoFilesListener {
        override fun onProgress(info: DownloadFilesInfo) {
        }

        override fun onFinished(profileName: String, isSuccess: Boolean) {
            checkStateFinishDownloadGeoFiles(profileName)
        }

        override fun onStarted() {
            showAnimStartDownload()
        }
    }
    /**
     * Handed to the view model in onCreate, so view-model code can show or dismiss the update
     * dialog, report routing errors and request subscription refreshes on this activity.
     */
    private val mainActivityCallListener = object : MainActivityCallListener {
        override fun dismissUpdateProgress() {
            DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
        }

        override fun onProfileImported(profile: ResultImportProfile?) {
            checkDownloadGeoFiles(profile)
        }

        override fun onCoreRoutingError(error: CoreRoutingError) {
            val fragment = DialogCoreRoutingErrorFragment()
            // The error's file name and section names travel to the dialog as fragment arguments
            // under these two keys, and the dialog is placed in the activity's fragment container.
            fragment.arguments = Bundle().apply {
                putString("core_routing_file_name", error.fileName)
                putString("core_routing_sections_name", error.sectionsName)
            }
            BaseDialogFragment.show(
                supportFragmentManager,
                fragment,
                "DialogCoreRoutingErrorFragment",
                R.id.fragment_container_view
            )
        }

        override fun showUpdateProgress() {
            DialogSubscriptionUpdateProgress.show(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
        }

        override fun updateSubscription(subId: String, subItem: SubscriptionItem, listener: ImportConfigViaSubResultListener?) {
            // Refreshes requested by the view model keep confirmation on but run silently, so no
            // progress or connection-error dialog is shown from importConfigViaSub.
            this@MainActivity.importConfigViaSub(subId, subItem, true, silent = true, callback = listener)
        }
    }
    /**
     * One instance is attached in onCreate and also given to the list adapter, so the activity and
     * the list rows share a single focus manager.
     */
    private val dPadFocusManager by lazy { object : DPadFocusManager() {} }
    /**
     * Starts as a full 0 to 360 degree turn; stopRotation cancels it and replaces it with a new
     * animator that starts at the angle the circle had reached.
     */
    private var animatorRef: ValueAnimator = ValueAnimator.ofFloat(0f, 360f)
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    init {
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }
    }

    companion object {
        /**
         * Shared serializer, used to store a SubscriptionItem as JSON in MMKV under its
         * subscription id.
         */
        val gson = Gson()
    }

    /**
     * Returns false when the intent has no data URI or the stream cannot be opened; otherwise the
     * stream is closed by use and the importer's result decides the return value.
     */
    suspend fun checkFileForImport(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        val inputStream = contentResolver.openInputStream(uri) ?: return false

        // Lines are joined by line breaks, one link a line. Paths ending in .json go
        // to the JSON importer, and everything else goes to the batch importer.
        val result: Any? = inputStream.use { stream ->
            val text = stream.bufferedReader().readLines().joinToString("\n")
            // The check is case-sensitive and a null path counts as no match, so "a.JSON" or a URI
            // without a path goes to the batch importer.
            if (uri.path?.endsWith(".json") == true) {
                importJsonText(text)
            } else {
                importBatchConfig(text)
            }
        }
        // importJsonText returns Unit, which is never equal to false, so a .json file counts as
        // handled even when that importer only shows an error toast; a batch import counts as
        // failed only when it returns false.
        return result != false
    }

    /**
     * Reads three preferences and runs the startup actions they select. With LOWEST_DELAY, every
     * server of the current group becomes an auto-connect candidate and only that subscription is
     * pinged. With LAST_USED, the selected server is connected. For example, with both flags on
     * and LOWEST_DELAY, testRealPing(subId) runs and the general testRealPing(null) is skipped.
     */
    suspend fun extraFeatures() {
        val connectOnOpenSubscriptions = mmkv.decodeBool("pref_connect_on_open_subscription", false)
        val pingOnOpenServer = mmkv.decodeBool("pref_ping_on_open_subscription", false)
        // When the preference was never stored, its default is the ordinal of LAST_USED.
        val connectSubscriptionItem = SubscriptionAutoConnectType.fromOrdinal(
            mmkv.decodeInt("pref_connect_to_subscription", SubscriptionAutoConnectType.LAST_USED.ordinal)
        )
        var isStartPingService = false
        // With no current group, auto-connect is skipped entirely, and only the general ping can
        // still run.
        val cache = mainViewModel.loadCurrentConfigGroup()
        if (cache != null) {
            if (connectOnOpenSubscriptions && (connectSubscriptionItem == SubscriptionAutoConnectType.LOWEST_DELAY)) {
                mainViewModel.autoConnectGuids.clear()
                for (server in cache.servers) {
                    mainViewModel.autoConnectGuids.add(server.guid)
                }
                mainViewModel.onPingFinished = {}
                isStartPingService = true
                mainViewModel.testRealPing(cache.subId)
            } else if (connectOnOpenSubscriptions && (connectSubscriptionItem == SubscriptionAutoConnectType.LAST_USED)) {
                autoConnect(cache.servers.firstOrNull { it.isSelected })
            }
        }
        if (pingOnOpenServer && !isStartPingService) {
            mainViewModel.testRealPing(null)
        }
    }

    /**
     * Does nothing for a null server or while the service is already running; otherwise it marks
     * that server's guid as selected in the view model.
     */
    fun autoConnect(cache: ServersCache?) {
        if (cache != null && !mainViewModel.isRunning()) {
            mainViewModel.selectServer(cache.guid)
            lifecycleScope.launch(Dispatchers.Main) {
            }
        }
    }

    /**
     * The order matters: binding must be assigned before anything touches views, and
     * setupViewModel calls applyStartupValue with HappApplication.startupValue!!, so that value
     * must be set before the activity is created or this throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflating without a parent and then binding gives a fresh view tree on every onCreate,
        // including after a recreation.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        binding = ActivityMainBinding.bind(view)
        setContentView(binding.root)
        dPadFocusManager.attach()
        dPadFocusManager.requestInitialFocus()
        applyRootLayoutBars()
        setSupportActionBar(binding.toolbar)
        setPowerButtonImage(false)
        MMKV.setLogLevel(MMKVLogLevel.LevelNone)
        setupViewModel()
        mainViewModel.requestApi(ApiManager.ApiBaseUrl.QLIMITED_LINK)
        mainViewModel.mainActivityCallListener = mainActivityCallListener
        copyAssets()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this)
                .request(Manifest.permission.POST_NOTIFICATIONS)
                .subscribe { granted ->
                }
        }
        // Adds the navigation bar height to the margin from the layout, so the empty-state view
        // sits above the bar; because each onCreate inflates a new view, the height is added once
        // per view.
        val params = binding.layoutNoConfigs.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = getBarHeight(BaseActivity.TypeBar.NAVIGATION) + params.bottomMargin
        binding.toolbarMainSettings.setOnClickListener {}
        binding.toolbarMainAdd.setOnClickListener {}
        binding.btnPower.setOnClickListener { onPowerClick() }
        binding.tvTestCurrentConfig.setOnClickListener {}
        binding.rvConfigGroups.run {
            setHasFixedSize(true)
            // The spacing dimension is converted to pixels and truncated to an Int before being
            // passed to the decorator.
            val size = resources.getDimension(R.dimen.layout_margin_spacing_quaternary).toInt()
            addItemDecoration(SpacingDecorator(size))
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = configGroupAdapter
        }
        // The adapter reports server-row clicks through adapterActionsListener and group clicks to
        // this activity, and uses the shared focus manager for D-pad navigation.
        configGroupAdapter.adapterActionsListener = adapterActionsListener
        configGroupAdapter.configGroupActionsListener = this
        configGroupAdapter.dPadFocusManager = dPadFocusManager

        binding.btnClipboard.setOnClickListener { importClipboard() }
        binding.btnQrCode.setOnClickListener {}
        binding.tvHideAll.setOnClickListener {}
        if (Utils.isDevMode()) {
            binding.toolbarMainDevMode.visibility = View.VISIBLE
        }
        // Passes the launch intent through the same path as intents delivered later, so both are
        // handled the same way.
        onNewIntent(intent)
        binding.toolbarLeftSide.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
            }
        })
        // The hardware id is wrapped in HWID before being formatted into the string resource.
        val deviceId = Utils.getHwid(this)
        binding.tvHwid.text = getString(R.string.your_hwid, HWID(deviceId))
        binding.llHwid.setOnClickListener {
        }
        lifecycleScope.safeLaunch {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The sync dialog is removed when the activity is destroyed, so it is not left attached in
        // the fragment manager.
        SubscriptionSyncDialogFragment.dismiss(supportFragmentManager)
    }

    /**
     * Back and gamepad B move the task to the background and consume the key instead of finishing
     * the activity, so the activity and its state survive; every other key gets the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_BUTTON_B -> {
                moveTaskToBack(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.safeLaunch {
        }
    }

    /**
     * Adds the sync dialog to the fragment container under the tag "DialogSubscriptionSync", with
     * reordering allowed; onDestroy dismisses it.
     */
    fun showSubscriptionSyncDialog() {
        val fragmentManager = supportFragmentManager
        val fragment = SubscriptionSyncDialogFragment()
        fragment.W()
        fragmentManager.commit {
            setReorderingAllowed(true)
            add(
                R.id.fragment_container_view,
                fragment,
                "DialogSubscriptionSync"
            )
        }
    }

    /**
     * Fades the button out over 100 ms, swaps the image only when the fade-out ends, then fades it
     * back in over 100 ms, so the change takes about 200 ms in all.
     */
    private fun setPowerButtonImageWithAnimation(powerOn: Boolean) {
        val animationOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        val animationIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        animationIn.duration = 100
        animationOut.duration = 100
        animationOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                setPowerButtonImage(powerOn)
                binding.btnPower.startAnimation(animationIn)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        binding.btnPower.startAnimation(animationOut)
    }

    private fun showAnimStartDownload() {
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
    }

    private fun showAnimEndDownload() {
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
    }

    private fun checkStateFinishDownloadGeoFiles(profileName: String) {
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
    }

    // Lets the circle finish its current turn and slow down to a stop
    private fun stopRotation() {
        circleAnimating = false

        // The angle and play time are read before cancel, because the replacement animator starts
        // from them.
        val current = animatorRef.animatedValue as Float
        val playTime = animatorRef.currentPlayTime

        animatorRef.cancel()

        animatorRef = ValueAnimator.ofFloat(current, 360f)
        // Example: after 400 ms of the turn, the circle decelerates from its current angle to 360
        // over the remaining 600 ms. When 1000 ms or more have passed, nothing is started and the
        // circle stays at the angle where it was cancelled; ending at 360 looks the same as 0.
        val remaining = 1000L - playTime
        if (remaining > 0L) {
            animatorRef.duration = remaining
            animatorRef.interpolator = DecelerateInterpolator()
            animatorRef.addUpdateListener { animation ->
                binding.btnPowerCircle.rotation = animation.animatedValue as Float
            }
            animatorRef.start()
        }
    }

    /**
     * Removes both geo-file listeners and detaches the update helper; onResume attaches the helper
     * again, so the two calls stay paired over the visible lifetime.
     */
    override fun onPause() {
        super.onPause()
        downloadGeoFilesManager.removeListener(ipDownloadGeoFilesListener)
        downloadGeoFilesManager.removeListener(siteDownloadGeoFilesListener)
        updateUtil.detach(this)
    }

    override fun onResume() {
        super.onResume()

        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }

        updateUtil.attach(this)
        // The flag is cleared before the check starts, so each time it is set the update check
        // runs once, however often the activity resumes.
        if (HappApplication.needCheckUpdate) {
            HappApplication.needCheckUpdate = false
            updateUtil.checkUpdate(this, true, false)
        }
        // A null profile asks for a geo-file check that is not tied to any particular imported
        // profile.
        checkDownloadGeoFiles(null)
        checkSendInApiForStatistics()
    }

    private fun checkSendInApiForStatistics() {
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }

    /**
     * The mode is read from "pref_mode" and defaults to "VPN". VpnService.prepare returns null
     * when consent was already given, so the service starts at once; otherwise the consent screen
     * is launched and vpnLauncher starts the service. Any other stored mode skips VPN consent.
     */
    fun prepareAndStart() {
        mainViewModel.prepareStart()
        val usePatchProxies = mmkv?.decodeString("pref_mode") ?: "VPN"
        if (usePatchProxies == "VPN") {
            val vpnPrepareIntent = VpnService.prepare(this)
            if (vpnPrepareIntent == null) {
                startXRayService()
                return
            }
            vpnLauncher.launch(vpnPrepareIntent)
            return
        }
        startXRayService()
    }

    fun applyRootLayoutBars() {
        setBarsParams(binding.rootLayout)
    }

    fun setPowerButtonImage(powerOn: Boolean) {
        // Loads the on or off raw resource with Coil, scaled to fit, with a 200 ms crossfade.
        binding.btnPower.load(if (powerOn) R.raw.ic_power_on else R.raw.ic_power_off) {
            scale(Scale.FIT)
            crossfade(200)
        }
    }

    /**
     * Attaches the LiveData observers first and then resets the tunnel and anti-filter states to
     * NOT_RUNNING, so the observers receive those starting values. The broadcast receiver is
     * registered on the application context and listens for the app's activity action.
     */
    private fun setupViewModel() {
        mainViewModel.configGroups.observe(this) {
        }
        mainViewModel.importRequests.observe(this) {
        }
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
        mainViewModel.antiFilterState.observe(this) {
        }
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }

        mainViewModel.tunnelState.value = MainViewModel.TunnelState.NOT_RUNNING
        mainViewModel.antiFilterState.value = MainViewModel.AntiFilterState.NOT_RUNNING

        registerReceiverCompat(
            mainViewModel.getApplication<Application>(),
            mainViewModel.activityReceiver,
            IntentFilter("su.quaretec.proxyutility.action.activity")
        )

        MessageUtil.sendMessage(mainViewModel.getApplication<Application>(), 1, "")

        MessageUtil.sendMessage(mainViewModel.getApplication<Application>(), 13, "")

        // The !! makes this throw a NullPointerException if the startup value is still null.
        mainViewModel.applyStartupValue(HappApplication.startupValue!!)
    }

    /**
     * TextView.textSize takes scaled pixels; measuring with UNSPECIFIED makes measuredWidth the
     * text's full width without any width limit.
     */
    fun setToolbarGeoFilesTextSize(sizeSp: Float) {
        binding.toolbarGeoFilesText.run {
            textSize = sizeSp
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        }
    }

    // Shrinks the geo files text until it fits beside the settings button
    fun fitGeoFilesText() {
        // Resets to 14sp first, so the shrinking always starts from the same size however small
        // the text was made before.
        setToolbarGeoFilesTextSize(14f)
        var size = binding.toolbarGeoFilesText.run {
            TypedValueCompat.pxToSp(textSize, resources.displayMetrics)
        }
        // Available width is the left side minus the settings button's start margin and width, and
        // the text's start margin and end padding; for example, 300 − 8 − 48 − 8 − 4 = 232 px.
        val maxWidthPx = binding.toolbarLeftSide.width -
            ((binding.toolbarMainSettings.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) -
            binding.toolbarMainSettings.width -
            ((binding.toolbarGeoFilesText.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) -
            binding.toolbarGeoFilesText.paddingEnd
        // Applies a size and then lowers it by one. Example: 14sp is 250 px wide, over 232, so
        // 13sp is tried; at 230 px the loop stops. The loop continues only while the next size is
        // above 8, so the smallest size applied is 9sp.
        do {
            setToolbarGeoFilesTextSize(size)
            size -= 1f
        } while (binding.toolbarGeoFilesText.measuredWidth > maxWidthPx && size > 8f)
    }

    /**
     * Returns the smaller of the text's measured width and the room left beside the settings
     * button; unlike fitGeoFilesText, it works from measured widths and does not subtract the
     * settings button's margin.
     */
    fun computeGeoTextMaxWidth(): Int {
        val maxWidthPx = minOf(
            binding.toolbarGeoFilesText.measuredWidth,
            binding.toolbarLeftSide.measuredWidth - binding.toolbarMainSettings.measuredWidth -
                ((binding.toolbarGeoFilesText.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) -
                binding.toolbarGeoFilesText.paddingEnd
        )
        return maxWidthPx
    }

    fun updateGeoFilesText(text: String) {
        binding.toolbarGeoFilesText.text = text
        // A spec of 0 is UNSPECIFIED with size 0, so this measures the new text at its natural
        // width before the fitting loop.
        binding.toolbarGeoFilesText.measure(0, 0)
        fitGeoFilesText()
        val layoutParams = binding.toolbarGeoFilesText.layoutParams
        // Animates the width from its current layout value to the computed width over 500 ms.
        val animator = ValueAnimator.ofInt(layoutParams.width, computeGeoTextMaxWidth())
        animator.duration = 500
        animator.addUpdateListener {
            layoutParams.width = it.animatedValue as Int
            // Assigning layoutParams back asks for a new layout; changing the width field on its
            // own would not update the view.
            binding.toolbarGeoFilesText.layoutParams = layoutParams
        }
        animator.start()
    }

    override fun onSubClick(subId: String) {
        mainViewModel.onSubscriptionClick(subId)
    }

    override fun onPingSubClick(subId: String) {
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }

    /**
     * If the deleted subscription was the pinned one, the pin entry is removed too, so no pin
     * points to a subscription that is gone.
     */
    override fun onDeleteSubClick(subId: String) {
        mainViewModel.removeSubscription(subId)
        if (storageUtil.getString("pinSubIdInStorage") == subId) {
            storageUtil.remove("pinSubIdInStorage")
        }
    }

    override fun onEditSubClick(subId: String) {
        DialogSubscriptionEditFragment.show(supportFragmentManager, subId, R.id.fragment_container_view)
    }

    /**
     * onComplete is only called through the import callback, so when either argument is null the
     * caller gets no call.
     */
    override fun onRefreshSubscriptionClick(subId: String?, subItem: SubscriptionItem?, onComplete: () -> Unit) {
        if (subId != null && subItem != null) {
            try {
                importConfigViaSub(
                    subId,
                    subItem,
                    true,
                    callback = object : ImportConfigViaSubResultListener {
                        override fun onResult() {
                            onComplete()
                        }
                    }
                )
            } catch (e: Throwable) {
                // Interruption and coroutine cancellation are rethrown so they still reach the
                // caller; any other error from starting the import is dropped.
                if (e is InterruptedException || e is CancellationException) throw e
            }
        }
    }

    override fun onSubscriptionEdited(subId: String, needUpdate: Boolean) {
        // Works on whichever MainActivity the call manager currently holds, which need not be this
        // one, and returns when there is none.
        val activity = HappApplication.instance.mainActivityCallManager.value as? MainActivity ?: return
        activity.mainViewModel.reloadServerList()
        // A re-import without confirmation runs only when the dialog asked for one and the
        // subscription can still be decoded from storage.
        if (needUpdate) {
            MmkvManager.decodeSubscription(subId)?.let { item ->
                activity.importConfigViaSub(subId, item, false)
            }
        }
    }

    override fun onFailedToReceiveData() {
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
    }

    override fun onDataReceived(url: String) {
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }

    override fun checkDownloadGeoFiles(profile: ResultImportProfile?) {
        lifecycleScope.safeLaunch(Dispatchers.Main) {
        }
    }

    override fun onRunWithoutRouting() {
        // The flag is stored before starting, so the service start sees run-without-routing set.
        mmkv?.encode("pref_run_without_routing", true)
        startXRayService()
    }

    private fun startAnimCircle() {
        lifecycle.coroutineScope.safeLaunch(Dispatchers.Main) {
        }
    }

    /**
     * An active tunnel is stopped first. Nothing happens when no server is selected. A server
     * counts as temporarily disabled only when its config has a non-empty subscription id whose
     * stored subscription has enabled == false; a missing config or subscription counts as
     * enabled. A disabled server loses its selection and nothing starts.
     */
    fun startXRayService() {
        if (mainViewModel.isTunnelActive.value == true) {
            Utils.stopTunnel(this)
        }
        val selectedServer = mmkvSelectedServer?.decodeString("SELECTED_SERVER")
        if (!selectedServer.isNullOrEmpty()) {
            val serverConfig = MmkvManager.decodeServerConfig(selectedServer)
            val isTemporarilyDisabled = serverConfig?.subscriptionId
                ?.takeIf { it.isNotEmpty() }
                ?.let { MmkvManager.decodeSubscription(it)?.enabled == false }
                ?: false

            if (isTemporarilyDisabled) {
                mmkvSelectedServer?.remove("SELECTED_SERVER")
            } else {
                // The flag is set before the animation is launched, so stopRotation can clear it
                // later.
                circleAnimating = true
                startAnimCircle()

                toast(R.string.toast_services_start)

                XRayServiceManager.startService(this, false)
            }
        }
    }

    fun restartXRayService() {
        if (mainViewModel.isTunnelActive.value == true) {
            Utils.stopTunnel(this)
        }
        if (mainViewModel.isRunning()) {
            Utils.stopVService(this)
        }
        // Waits 500 ms after the stop requests and then starts the service on the main thread.
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startXRayService()
            }
    }

    /**
     * The power image is set to off here only when the group list is known and empty.
     */
    fun stopXRayService() {
        Utils.stopVService(this)
        val configGroups = mainViewModel.configGroups.value
        if (configGroups != null && configGroups.isEmpty()) {
            setPowerButtonImage(false)
        }
    }

    /**
     * Works as a toggle: a running service is stopped; otherwise, if any subscription key is
     * stored, start is prepared; with none, a warning dialog explains that a subscription is
     * needed.
     */
    fun onPowerClick() {
        if (mainViewModel.isRunning()) {
            stopXRayService()
            return
        }
        val subscriptionKeys = MmkvManager.subStorage.allKeys()
        if (subscriptionKeys != null && subscriptionKeys.isNotEmpty()) {
            prepareAndStart()
            return
        }
        DialogAlert.show(
            activity = this,
            title = getString(R.string.main_error_no_subscriptions_title),
            text = getString(R.string.main_error_no_subscriptions_description),
            button1Text = getString(android.R.string.ok),
            iconId = R.layout.dialog_alert_warning,
        )
    }

    fun importClipboard() {
        try {
            val clipboard = Utils.getClipboard(this)
            lifecycleScope.safeLaunch(Dispatchers.IO) {
            }
        } catch (e: Throwable) {
            // Interruption and cancellation are rethrown; any other error from reading the
            // clipboard is dropped.
            if (e is InterruptedException || e is CancellationException) throw e
        }
    }

    fun importJsonText(jsonText: String?) {
        try {
            // A null or empty string shows the no-data toast, and nothing is appended.
            if (jsonText == null || TextUtils.isEmpty(jsonText)) {
                toast(R.string.toast_none_data)
                return
            }

            mainViewModel.appendCustomConfig(jsonText)
            mainViewModel.reloadServerList()
            toast(R.string.toast_success)
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
            // Any other failure shows the malformed-JSON toast followed by the message of the
            // error's cause.
            toast("${getString(R.string.toast_malformed_json)} ${e.cause?.message}")
        }
    }

    override suspend fun importBatchConfig(
        subscriptionText: String?,
        newDnsRoute: String?,
        newDnsDirect: Boolean?,
        newUpdateInterval: Boolean?,
    ): Result<Unit> {
        // This import runs on the activity instance held by the call manager, not necessarily this
        // one, with an empty subId. If no such activity exists, nothing is imported and success is
        // still returned; an import that returns false is a failure.
        return try {
            val activity = HappApplication.instance.mainActivityCallManager.value as? MainActivity
            val imported = activity?.importBatchConfig(subscriptionText, "", newDnsRoute, newDnsDirect, newUpdateInterval)
            if (imported == false) Result.failure(SubscriptionImportException()) else Result.success(Unit)
        } catch (e: Throwable) {
            // Cancellation is rethrown so it is not turned into a failure Result; every other
            // error becomes Result.failure.
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
            Result.failure(e)
        }
    }

    /**
     * Returns true once entries are imported and stored. It returns false when a status check
     * stops the import, when all three attempts import nothing, or when applying the
     * subscription's properties yields Restricted. An empty subId means a new subscription.
     */
    suspend fun importBatchConfig(
        text: String?,
        subId: String = "",
        newDnsRoute: String? = null,
        newDnsDirect: Boolean? = null,
        newUpdateInterval: Boolean? = null
    ): Boolean {
        // Duplicate rejection defaults to on. When it is on and the text matches the URL of a
        // stored subscription, that subscription's id is reused; for example, text equal to
        // subscription "abc"'s URL gives isDuplicate true and targetSubId "abc".
        val rejectDuplicates = mmkv.decodeBool("pref_reject_duplicates_subscription", true)
        // This snapshot is taken before importing; later, ids missing from it mark the
        // subscriptions the import created.
        val oldSubList = withContext(Dispatchers.IO) {
            MmkvManager.decodeSubscriptions()
        }
        val (isDuplicate, targetSubId) = if (rejectDuplicates && text != null) {
            val existing = oldSubList.firstOrNull { it.second.isSameUrl(text) }
            if (existing == null) false to subId else true to existing.first
        } else {
            false to subId
        }
        // An empty id marks a new subscription; an item is decoded only for a non-blank id, so an
        // id made only of spaces is neither new nor decoded.
        val isNewSub = targetSubId.isEmpty()
        var subItem = if (!targetSubId.isBlank()) MmkvManager.decodeSubscription(targetSubId) else null

        // onImportResult returns true for Restricted or LaunchShareServer, after showing its
        // dialog or reloading the list; takeUnless then yields null and the method returns false.
        var result: ImportResult = HappConfigManager.importBatchConfig(text, targetSubId, isNewSub)
            .takeUnless { onImportResult(it) } ?: return false
        // Nothing imported: retry with the decoded text, then with the blocking parser
        if (result.count <= 0) {
            // requireNotNull throws IllegalArgumentException when the text is null and the first
            // attempt imported nothing.
            result = HappConfigManager.importBatchConfig(Utils.decode(requireNotNull(text)), targetSubId, isNewSub)
                .takeUnless { onImportResult(it) } ?: return false
        }
        if (result.count <= 0) {
            result = HappConfigManager.importBatchConfigBlocking(text, targetSubId, isNewSub)
                .takeUnless { onImportResult(it) } ?: return false
        }
        if (result.count <= 0) {
            lifecycleScope.safeLaunch(Dispatchers.Main) {
            }
            return false
        }

        // Handles a new or duplicate subscription. Example: snapshot ids {a, b} and ids {a, b, c}
        // after the import give newSubs [c], and each new entry is passed to
        // onSubscriptionImported. With none new, a duplicate reports its existing id instead.
        if (subItem == null || isDuplicate) {
            val newSubs = MmkvManager.decodeSubscriptions().filter { sub ->
                oldSubList.none { it.first == sub.first }
            }
            if (isDuplicate) {
                // The duplicate is decoded again after the import, so subItem reflects what the
                // import stored.
                val item = if (!targetSubId.isBlank()) MmkvManager.decodeSubscription(targetSubId) else null
                if (item != null) {
                    subItem = item
                }
            }
            val onSubscriptionImported = { id: String, item: SubscriptionItem ->
            }
            if (newSubs.isNotEmpty()) {
                for ((id, item) in newSubs) {
                    onSubscriptionImported(id, item)
                }
            } else if (isDuplicate) {
                subItem?.let { onSubscriptionImported(targetSubId, it) }
            } else {
                lifecycleScope.safeLaunch(Dispatchers.Main) {
                }
            }
        } else {
            // For an existing subscription, lastUpdated is stamped, then header meta params are
            // applied; when there are none, or the interactor returns null, the status counts as
            // Success.
            val importedItem: SubscriptionItem = subItem
            importedItem.lastUpdated = System.currentTimeMillis()
            val headerMetaParams = result.headerMetaParams
            val status = if (headerMetaParams == null) {
                CheckExtraIdsInteractor.ImportStatus.Success
            } else {
                HappApplication.instance.applySubscriptionPropertiesInteractor
                    .execute(importedItem, headerMetaParams, false, targetSubId, newDnsRoute)
                    ?: CheckExtraIdsInteractor.ImportStatus.Success
            }
            lifecycleScope.safeLaunch(Dispatchers.Main) {
            }
            // The item is saved and refreshed before the Restricted check, so even a restricted
            // result keeps the new timestamp and properties.
            mmkvSubscriptions?.encode(targetSubId, gson.toJson(importedItem))
            mainViewModel.refreshSubscription(targetSubId)
            importedItem.headerMetaParams?.let { storeSettingsInteractor.applyHeaderParams(it, importedItem.url) }
            if (status is CheckExtraIdsInteractor.ImportStatus.Restricted) {
                mainViewModel.refreshSubscription(targetSubId)
                return false
            }
        }

        // Runs for every path that reaches this point, applying the stored subscription's header
        // params to store settings when both the item and its params exist.
        MmkvManager.decodeSubscription(targetSubId)?.let { item ->
            item.headerMetaParams?.let { storeSettingsInteractor.applyHeaderParams(it, item.url) }
        }
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
        return true
    }

    /**
     * Returns true when the import must stop: Restricted shows an error dialog only if its
     * showDialog flag is set and always reloads the list; LaunchShareServer also stops it. Any
     * other status returns false.
     */
    fun onImportResult(result: ImportResult): Boolean {
        val importStatus = result.status
        if (importStatus is HappConfigManager.ImportStatus.Restricted) {
            if (importStatus.showDialog) {
                DialogSubscriptionUpdateProgress.show(supportFragmentManager, DialogSubscriptionUpdateProgress.State.ERROR_RESTRICTED)
            }
            mainViewModel.reloadServerList()
            return true
        }
        if (importStatus is HappConfigManager.ImportStatus.LaunchShareServer) {
            lifecycleScope.safeLaunch(Dispatchers.Main) {
            }
            return true
        }
        return false
    }

    /**
     * Called from adapterActionsListener when a server row's delete action is used.
     */
    fun onDeleteServerClick(guid: String) {
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }

    /**
     * Called from adapterActionsListener when a server row's ping action is used.
     */
    fun onPingServerClick(guid: String) {
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }

    /**
     * A disabled subscription only calls the callback. When the network is up, or checkConnection
     * is false, the progress dialog is shown unless silent and the work is launched on IO.
     * Otherwise a connection-error dialog is shown unless silent, and the callback is called.
     */
    fun importConfigViaSub(
        subId: String,
        subItem: SubscriptionItem,
        needConfirm: Boolean,
        notDisable: String? = null,
        silent: Boolean = false,
        checkConnection: Boolean = true,
        callback: ImportConfigViaSubResultListener? = null
    ) {
        // Only an explicit false counts as disabled, so a null enabled value is treated as
        // enabled.
        if (subItem.enabled == false) {
            if (callback != null) {
                callback.onResult()
                return
            }
            return
        }

        if (Utils.isNetworkConnected() || !checkConnection) {
            if (!silent) {
                DialogSubscriptionUpdateProgress.show(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
            }
            lifecycleScope.safeLaunch(Dispatchers.IO) {
            }
            return
        }

        if (!silent) {
            DialogSubscriptionUpdateProgress.show(supportFragmentManager, DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION)
        }
        callback?.onResult()
    }

    /**
     * Updates subscriptions one at a time in list order: the next index starts only from the
     * previous import's callback. count may be smaller than the list but must not exceed it.
     * Example: three entries with the second one null — index 0 imports, its callback calls index
     * 1, which skips straight to index 2.
     */
    fun updateAllSub(configGroups: List<Pair<String, SubscriptionItem?>>, index: Int, count: Int) {
        DialogSubscriptionUpdateProgress.show(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
        // Destructuring throws IndexOutOfBoundsException if index is outside the list.
        val (id, item) = configGroups[index]
        if (item != null) {
            importConfigViaSub(
                subId = id,
                subItem = item,
                needConfirm = true,
                silent = true,
                checkConnection = false,
                callback = object : ImportConfigViaSubResultListener {
                    override fun onResult() {
                        if (index + 1 < count) {
                            updateAllSub(configGroups, index + 1, count)
                        }
                    }
                }
            )
        } else if (index + 1 < count) {
            // An entry with no item is skipped; the last one hides the progress dialog.
            updateAllSub(configGroups, index + 1, count)
        } else {
            DialogSubscriptionUpdateProgress.hide(supportFragmentManager)
        }
    }

    private fun copyAssets() {
        // The asset path is resolved on the calling thread before the copy is launched on the IO
        // dispatcher.
        val assetPath = Utils.userAssetPath(this)
        lifecycleScope.safeLaunch(Dispatchers.IO) {
        }
    }
}

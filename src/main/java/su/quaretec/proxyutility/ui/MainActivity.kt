/*
 * Runs the main screen of the proxy client. It lists the stored subscription groups and starts or
 * stops the XRay service from the power button. It imports subscriptions from the clipboard, QR
 * scans, files, deeplinks and data received from another device, and it animates geo file
 * downloads in the toolbar. Imported text goes through importBatchConfig into HappConfigManager
 * and MMKV. The view model then republishes the groups, and the configGroups observer passes them
 * to the adapter. Tunnel state goes the other way, from the view model's flow to
 * observeTunnelState, which swaps the power image and stops the rotating circle. The ready flag,
 * animatorRef and circleAnimating are shared by these paths.
 */
package su.quaretec.proxyutility.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Application
import android.content.Intent
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.util.DownloadGeoFilesManager
import java.util.UUID
import android.widget.PopupMenu
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.util.TypedValueCompat
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import coil3.load
import coil3.request.crossfade
import coil3.size.Scale
import com.google.gson.Gson
import com.tbruyelle.rxpermissions.RxPermissions
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.IDN
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityMainBinding
import su.quaretec.proxyutility.domain.check_extra.CheckExtraIdsInteractor
import su.quaretec.proxyutility.dto.ConfigGroupsCache
import su.quaretec.proxyutility.dto.CoreRoutingError
import su.quaretec.proxyutility.dto.DownloadFilesInfo
import su.quaretec.proxyutility.dto.HWID
import su.quaretec.proxyutility.dto.ImportResult
import su.quaretec.proxyutility.dto.ResultImportProfile
import su.quaretec.proxyutility.dto.ServersCache
import su.quaretec.proxyutility.dto.SubscriptionItem
import su.quaretec.proxyutility.dto.enums.AlertType
import su.quaretec.proxyutility.dto.enums.EDeeplinkType
import su.quaretec.proxyutility.dto.enums.SubscriptionAutoConnectType
import su.quaretec.proxyutility.extension.formatBytes
import su.quaretec.proxyutility.extension.launchSafely
import su.quaretec.proxyutility.feature.stories.StoriesDialogFragment
import su.quaretec.proxyutility.feature.stories.showForced
import su.quaretec.proxyutility.extension.registerReceiverCompat
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.feature.main.ui.ConfigGroupActionsDialog
import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter
import su.quaretec.proxyutility.feature.send_to_tv.DialogSubscriptionSendToTVFragment
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragment
import su.quaretec.proxyutility.feature.subscription_edit.DialogSubscriptionEditFragmentListener
import su.quaretec.proxyutility.feature.subscription_sync.SubscriptionSyncDialogFragment
import su.quaretec.proxyutility.interfaces.ConfigGroupActionsListener
import su.quaretec.proxyutility.interfaces.ImportConfigViaSubResultListener
import su.quaretec.proxyutility.interfaces.MainActivityActionsListener
import su.quaretec.proxyutility.network.HttpErrorStatusCode
import su.quaretec.proxyutility.network.SubscriptionImportException
import su.quaretec.proxyutility.service.XRayAntiFilterService
import su.quaretec.proxyutility.service.XRayAntiFilterServiceManager
import su.quaretec.proxyutility.service.XRayServiceManager
import su.quaretec.proxyutility.ui.dialog_fragments.BaseDialogFragment
import su.quaretec.proxyutility.ui.dialog_fragments.DialogCoreRoutingErrorFragment
import su.quaretec.proxyutility.ui.foundation.component.SpacingDecorator
import su.quaretec.proxyutility.util.ApiManager
import su.quaretec.proxyutility.util.DeeplinkUtil
import su.quaretec.proxyutility.util.HappConfigManager
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.MmkvManager
import su.quaretec.proxyutility.util.SettingsUtils
import su.quaretec.proxyutility.util.StorageUtil
import su.quaretec.proxyutility.util.UpdateUtil
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.StateDownloadFile
import su.quaretec.proxyutility.util.enums.XRayLogType
import su.quaretec.proxyutility.util.interfaces.DownloadGeoFilesListener
import su.quaretec.proxyutility.util.interfaces.MainActivityCallListener
import su.quaretec.proxyutility.viewmodel.MainViewModel

/**
 * Implements the group, edit, activity and sync listener interfaces so that the adapter and the
 * dialogs can call back into this screen.
 */
class MainActivity : BaseActivity(), ConfigGroupActionsListener, DialogSubscriptionEditFragmentListener, MainActivityActionsListener, SubscriptionSyncDialogFragment.Listener {
    private lateinit var binding: ActivityMainBinding
    /**
     * True only while a connection is being started. The end listener in
     * startAnimCircleEndConnection begins another turn only while this is set, and stopRotation
     * clears it before cancelling.
     */
    private var circleAnimating = false
    /**
     * Lazy so that it is built on first use. Its expand toggle goes to changeExpanded, which saves
     * the new state and moves the bottom anchor of the main content.
     */
    val configGroupAdapter by lazy { ConfigGroupRecyclerAdapter(onExpandToggle = { changeExpanded(it) }) }
    /**
     * Hands server deletes and pings back to this activity's own methods, and opens the share
     * dialog with whatever bitmap the adapter produced, which may be null.
     */
    private val adapterActionsListener by lazy {
        object : AdapterActionsListener {
            override val activity get() = this@MainActivity

            override fun onDeleteServerClick(guid: String) {
                this@MainActivity.onDeleteServerClick(guid)
            }

            override fun onPingServerClick(guid: String) {
                this@MainActivity.onPingServerClick(guid)
            }

            override fun onShareResult(state: DialogSubscriptionShare.State, bitmap: Bitmap?) {
                DialogSubscriptionShare.show(supportFragmentManager, state, bitmap)
            }
        }
    }
    /**
     * The selected server and the settings live in the default MMKV instance, subscriptions in the
     * subscription store.
     */
    private val mmkvSelectedServer by lazy { MMKV.defaultMMKV() }
    /**
     * A Lazy object rather than a delegated property, so callers read it through .value, as the
     * subscription update code does.
     */
    val mmkvSubscriptions = lazy { MmkvManager.subStorage }
    private val mmkv by lazy { MMKV.defaultMMKV() }
    private val storageUtil by lazy { StorageUtil() }
    /**
     * Registered while the activity is constructed, because AndroidX requires result launchers to
     * be registered before the activity reaches STARTED. Only RESULT_OK starts the service; a
     * refused VPN consent leaves it stopped.
     */
    private val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                startXRayService()
            }
        }
    /**
     * With replay 0 and no extra buffer, emit suspends until the collector in
     * sharedMessageCollection takes the value. A URL received while an earlier one is still
     * importing therefore waits in its emitting coroutine instead of being dropped.
     */
    private val sharedFlow = MutableSharedFlow<String>(
        replay = 0,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val mainViewModel: MainViewModel by viewModels()
    private val updateUtil = UpdateUtil()
    /**
     * Cleared while a scanned QR code is being imported and set again after imports finish.
     * onResumeUpdate refreshes the list only while it is true.
     */
    private val ready = AtomicBoolean(true)
    private val downloadGeoFilesManager = HappApplication.instance.downloadGeoFilesManager
    private val routeSettingsRepository = HappApplication.instance.routeSettingsRepository
    private val storeSettingsInteractor = HappApplication.instance.storeSettingsInteractor
    /**
     * Set to true when the launch-time auto-update of all subscriptions begins.
     */
    private val downloadInProgress = AtomicBoolean(false)
    /**
     * Ignores progress events. A start opens the toolbar download animation, and a finish closes
     * it only when checkStateFinishDownloadGeoFiles finds no file still downloading.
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
    /**
     * Same behaviour as the geoip listener, kept as a separate object so that it can be attached
     * to and removed from the geosite file path on its own.
     */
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
     * Handed to the view model in onCreate, so that the view model can open the progress and
     * routing error dialogs and start subscription updates through this activity.
     */
    private val mainActivityCallListener = object : MainActivityCallListener {
        override fun dismissUpdateProgress() {
            DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
        }

        override fun onProfileImported(profile: ResultImportProfile?) {
            checkDownloadGeoFiles(profile)
        }

        override fun onCoreRoutingError(error: CoreRoutingError) {
            // The dialog receives the file name and the section names under the two argument keys
            // below.
            val fragment = DialogCoreRoutingErrorFragment()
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
            DialogSubscriptionUpdateProgress.showWithState(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
        }

        // Updates started from the view model always run with needConfirm true and silent, so no
        // progress dialog is shown. The caller's listener is passed on unchanged.
        override fun updateSubscription(subId: String, subItem: SubscriptionItem, listener: ImportConfigViaSubResultListener?) {
            this@MainActivity.importConfigViaSub(subId, subItem, true, silent = true, callback = listener)
        }
    }
    /**
     * Lazy because it needs binding. It is first touched in onCreate after binding is assigned;
     * touching it earlier would throw, since binding is lateinit.
     */
    private val dPadFocusManager by lazy { MainActivityDPadFocusManagerImpl(this, binding) }
    /**
     * Holds the animator that rotates the power circle. startAnimCircleEndConnection and
     * stopRotation each replace it with a new one, so stopRotation always reads the turn that is
     * running now.
     */
    private var animatorRef: ValueAnimator = ValueAnimator.ofFloat(0f, 360f)
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A chooser closed without a pick has no data, and nothing happens.
            val intent = it.data ?: return@registerForActivityResult
            lifecycleScope.launchSafely(Dispatchers.IO) { checkFileForImport(intent) }
        }
    private val scanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs even when the scanner is cancelled. The missing SCAN_RESULT then reaches
            // importBatchConfig as null text.
            lifecycleScope.launchSafely(Dispatchers.IO) { handleScanResult(this@MainActivity, it) }
        }

    companion object {
        /**
         * One Gson instance is shared by every place that encodes a SubscriptionItem into the
         * subscription store.
         */
        val gson = Gson()
    }

    /**
     * Returns false only when the intent has no URI or the stream cannot be opened, or when a
     * batch import reports failure. handleNewIntent uses a true result to stop before deeplink
     * parsing.
     */
    suspend fun checkFileForImport(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        val inputStream = contentResolver.openInputStream(uri) ?: return false

        // Lines are joined by line breaks, one link a line. Paths ending in .json go
        // to the JSON importer, and everything else goes to the batch importer.
        val result: Any? = inputStream.use { stream ->
            val text = stream.bufferedReader().readLines().joinToString("\n")
            // The check looks only at the URI path, so a content URI whose path does not end in
            // .json goes to the batch importer even if it holds JSON.
            if (uri.path?.endsWith(".json") == true) {
                withContext(Dispatchers.Main) { importJsonText(text) }
            } else {
                importBatchConfig(text)
            }
        }
        // importJsonText returns Unit, and Unit != false, so a .json file counts as handled even
        // when its content was rejected. For example, an empty file gives a "no data" toast and
        // still returns true.
        return result != false
    }

    /**
     * Runs once after prepareConnection. It reads the auto-connect and ping-on-open preferences
     * and acts on the current config group. Nothing happens for a group when none is loaded.
     */
    suspend fun extraFeatures() {
        val connectOnOpenSubscriptions = mmkv.decodeBool("pref_connect_on_open_subscription", false)
        val pingOnOpenServer = mmkv.decodeBool("pref_ping_on_open_subscription", false)
        val connectSubscriptionItem = SubscriptionAutoConnectType.fromOrdinal(
            mmkv.decodeInt("pref_connect_to_subscription", SubscriptionAutoConnectType.LAST_USED.ordinal)
        )
        var isStartPingService = false
        val cache = mainViewModel.loadCurrentConfigGroup()
        if (cache != null) {
            // LOWEST_DELAY pings every server of the group first and connects from onPingFinished.
            // LAST_USED connects right away to the server marked selected, if the group has one.
            if (connectOnOpenSubscriptions && (connectSubscriptionItem == SubscriptionAutoConnectType.LOWEST_DELAY)) {
                // Cleared first, so that guids from an earlier run do not join this round of
                // auto-connect pings.
                mainViewModel.autoConnectGuids.clear()
                for (server in cache.configs) {
                    mainViewModel.autoConnectGuids.add(server.guid)
                }
                // The callback is set before testRealPing starts, so it is in place when the pings
                // complete. For example, pings of 120, -1 and 80 pick 80. If every ping is -1, all
                // map to Long.MAX_VALUE and the first server wins.
                mainViewModel.onPingFinished = {
                    // The server with the lowest ping of the group connects; a ping of -1 means no
                    // value and sorts last.
                    val profilesAll = mainViewModel.loadCurrentConfigGroup()?.configs
                    val bestconfig = profilesAll?.minByOrNull { it.affiliationInfo?.ping?.takeIf { ping -> ping > 0L } ?: Long.MAX_VALUE }
                    autoConnect(bestconfig)
                }
                // Marks that a ping is already running, so the general ping-on-open below does not
                // start a second one.
                isStartPingService = true
                mainViewModel.testRealPing(cache.subId)
            } else if (connectOnOpenSubscriptions && (connectSubscriptionItem == SubscriptionAutoConnectType.LAST_USED)) {
                autoConnect(cache.configs.firstOrNull { it.isSelected })
            }
        }
        // Without auto-connect by delay, ping-on-open pings with a null subscription id.
        if (pingOnOpenServer && !isStartPingService) {
            mainViewModel.testRealPing(null)
        }
    }

    /**
     * Does nothing for a null server or while the service is running. Otherwise it selects the
     * server and starts it on the main thread, since prepareAndStart may launch the system VPN
     * consent screen.
     */
    fun autoConnect(cache: ServersCache?) {
        if (cache != null && !mainViewModel.isRunning()) {
            mainViewModel.selectServer(cache.guid)
            lifecycleScope.launch(Dispatchers.Main) {
                prepareAndStart()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated and bound before anything reads binding. dPadFocusManager,
        // applyRootLayoutBars and the listeners below all depend on it.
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
        // Copies the bundled geo files into the user asset directory on IO. This does not block
        // creation.
        copyAssets()

        // The notification permission is requested only on Android 13 and later, where it is a
        // runtime permission. The answer is not used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this)
                .request(Manifest.permission.POST_NOTIFICATIONS)
                .subscribe { granted ->
                }
        }
        val params = binding.layoutNoConfigs.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the navigation bar height to the margin already set in XML, so the empty-state
        // layout stays above the bar. For example, a 48 px bar and a 16 px margin give 64 px.
        params.bottomMargin = getBarHeight(BaseActivity.TypeBar.NAVIGATION) + params.bottomMargin
        binding.toolbarMainSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.toolbarMainAdd.setOnClickListener { showAddMenu(it) }
        binding.btnPower.setOnClickListener { onPowerClick() }
        binding.tvTestCurrentConfig.setOnClickListener {
            // The connection test is offered only while the service runs; a tap at any other time
            // does nothing.
            if (mainViewModel.isRunning()) {
                // Pending until the service answers (61), which brings the state back to RUNNING with the result.
                mainViewModel.tunnelState.value = MainViewModel.TunnelState.STARTED
                MessageUtil.sendToService(this, 6, "")
            }
        }
        binding.rvConfigGroups.run {
            // The list keeps a fixed size; content changes do not resize the RecyclerView itself.
            setHasFixedSize(true)
            val size = resources.getDimension(R.dimen.layout_margin_spacing_quaternary).toInt()
            addItemDecoration(SpacingDecorator(size))
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = configGroupAdapter
        }
        configGroupAdapter.adapterActionsListener = adapterActionsListener
        configGroupAdapter.configGroupActionsListener = this
        configGroupAdapter.mainActivity = this
        configGroupAdapter.dPadFocusManager = dPadFocusManager

        binding.btnClipboard.setOnClickListener { importClipboard() }
        binding.btnQrCode.setOnClickListener { importQRcode() }
        // hideAll runs on IO first. changeExpanded(null) then toggles no group: it only reloads
        // the saved expanded state and re-anchors the content.
        binding.tvHideAll.setOnClickListener {
            lifecycleScope.launchSafely(Dispatchers.IO) {
                mainViewModel.hideAll()
                changeExpanded(null)
            }
        }
        if (Utils.isDevMode()) {
            binding.toolbarMainDevMode.visibility = View.VISIBLE
        }
        // Passes the launch intent through the same path as later intents, so a deeplink or file
        // that opened the app is handled too.
        onNewIntent(intent)
        binding.toolbarLeftSide.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            /*При завершении работы макета*/
            override fun onGlobalLayout() {
                /*Убираем себя из слушателей*/
                binding.toolbarLeftSide.viewTreeObserver.removeOnGlobalLayoutListener(this)
                /*Получаем ширину панели*/
                val totalWidth = binding.toolbarLeftSide.width
                /*Проверям отступ в лейаут параметрах тулбара*/
                val paramToolbar =
                    binding.toolbarMainSettings.layoutParams
                /*Получаем отступ в начале*/
                val toolbarStartMargin =
                    if (paramToolbar is ViewGroup.MarginLayoutParams) paramToolbar.marginStart else 0
                /*Вычисляем свободное пространство без отступа слева*/
                val spaceAfterToolbar =
                    totalWidth - toolbarStartMargin - binding.toolbarMainSettings.width
                /*Проверям отступ в лейаут параметрах гео текста*/
                val paramGeoText =
                    binding.toolbarGeoFilesText.layoutParams
                /*Получаем отступ в начале*/
                val geoStartMargin =
                    if (paramGeoText is ViewGroup.MarginLayoutParams) paramGeoText.marginStart else 0
                /*Оставшаяся ширина для гео текста*/
                val geoTextWidth = spaceAfterToolbar - geoStartMargin - binding.toolbarGeoFilesText.paddingEnd
                /*Если место есть*/
                if (geoTextWidth > 0) {
                    /*Подгоняем гео текст и очищаем его*/
                    fitGeoFilesText()
                    // The text is cleared only when geoTextWidth is positive. For example, width
                    // 400 minus margin 16 minus settings 120 leaves 264. Then minus geo margin 8 and
                    // paddingEnd 8 leaves 248. Since the listener removes itself first, this runs
                    // once.
                    binding.toolbarGeoFilesText.text = ""
                }
            }
        })
        // The HWID is shown wrapped in HWID(...), but a tap copies the raw device id string.
        val deviceId = Utils.getHwid(this)
        binding.tvHwid.text = getString(R.string.your_hwid, HWID(deviceId))
        binding.llHwid.setOnClickListener {
            Utils.setClipboard(this, deviceId)
            toast(R.string.toast_success)
        }
        // Both calls run in order in one coroutine, so extraFeatures reads the current group only
        // after prepareConnection has returned.
        lifecycleScope.launchSafely {
            mainViewModel.prepareConnection()
            extraFeatures()
        }
        // Collects for as long as lifecycleScope lives, that is until the activity is destroyed,
        // and imports each received URL in turn.
        lifecycleScope.launchSafely { sharedMessageCollection() }
        // repeatOnLifecycle runs the block again each time the activity comes back to STARTED, so
        // showForced is called on every return to the foreground.
        lifecycleScope.launchSafely(Dispatchers.Main) { repeatOnLifecycle(Lifecycle.State.STARTED) { StoriesDialogFragment.showForced(supportFragmentManager) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the sync dialog together with the activity.
        SubscriptionSyncDialogFragment.dismiss(supportFragmentManager)
    }

    /**
     * Back and gamepad B send the task to the background instead of finishing, so the activity and
     * its coroutines stay alive.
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
        // handleNewIntent suspends, for example while reading a file, so it runs in a coroutine
        // instead of blocking onNewIntent.
        lifecycleScope.launchSafely {
            handleNewIntent(intent)
        }
    }

    /**
     * Adds the sync fragment into fragment_container_view instead of showing it as a window
     * dialog. Reordering is allowed for the transaction.
     */
    fun showSubscriptionSyncDialog() {
        val fragmentManager = supportFragmentManager
        val fragment = SubscriptionSyncDialogFragment()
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
     * Fades out over 100 ms, swaps the image when the fade-out ends and fades back in over 100 ms,
     * about 200 ms in all. observeTunnelState calls it on every tunnel state emission.
     */
    fun setPowerButtonImageWithAnimation(powerOn: Boolean) {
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

    /**
     * Posts to the main thread, so the view work runs there whatever thread the download listener
     * fires on. A null default text falls back to the file name or the progress string.
     */
    private fun showAnimStartDownload() {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            showAnimStartDownload(null)
        }
    }

    private fun showAnimEndDownload() {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            showAnimEndDownloadNow()
        }
    }

    /**
     * Closes the animation only when no file is in START or PROGRESS; null entries count as
     * finished. For example, when geoip finishes while geosite is still in PROGRESS, nothing
     * happens; the later geosite finish closes it.
     */
    private fun checkStateFinishDownloadGeoFiles(profileName: String) {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            if (downloadGeoFilesManager.getGeoFiles().none { it?.state == StateDownloadFile.START || it?.state == StateDownloadFile.PROGRESS }) showAnimEndDownload()
        }
    }

    // Lets the circle finish its current turn and slow down to a stop
    fun stopRotation() {
        circleAnimating = false

        // Example: after 400 ms of a turn at 144°, a new animator runs 144° to 360° over the
        // remaining 600 ms and decelerates. When the elapsed time is 1000 ms or more, no animator
        // starts and the circle stays where it is.
        val current = animatorRef.animatedValue as Float
        val playTime = animatorRef.currentPlayTime

        // Cancel also fires the old animator's onAnimationEnd. Because circleAnimating was cleared
        // just above, that callback does not schedule another turn.
        animatorRef.cancel()

        animatorRef = ValueAnimator.ofFloat(current, 360f)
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

    override fun onPause() {
        super.onPause()
        // Both listeners are removed while paused. onResume reattaches them through
        // checkDownloadGeoFiles(null).
        downloadGeoFilesManager.removeListener(ipDownloadGeoFilesListener)
        downloadGeoFilesManager.removeListener(siteDownloadGeoFilesListener)
        updateUtil.detach(this)
    }

    override fun onResume() {
        super.onResume()

        // Waits on Main for the first non-null subscription list, so onResumeUpdate sees loaded
        // subscriptions when it decides whether to auto-update.
        lifecycleScope.launchSafely(Dispatchers.Main) {
            // The first resume waits for the list's first load, which the auto-update reads.
            mainViewModel.subscriptionsFlow.first { it != null }
            onResumeUpdate()
        }

        updateUtil.attach(this)
        // The flag is cleared before the check, so the update check runs only on the first resume
        // that finds it set, not on every resume.
        if (HappApplication.needCheckUpdate) {
            HappApplication.needCheckUpdate = false
            updateUtil.checkUpdate(this, true, false)
        }
        // A null profile makes checkDownloadGeoFiles use the active routing profile, or a profile
        // still downloading.
        checkDownloadGeoFiles(null)
        checkSendInApiForStatistics()
    }

    private fun checkSendInApiForStatistics() {
        lifecycleScope.launchSafely(Dispatchers.IO) {
        }
    }

    /**
     * A missing mode preference counts as VPN. In VPN mode, VpnService.prepare returns null once
     * consent exists, and the service starts at once; otherwise the consent screen opens and
     * vpnLauncher starts the service on OK. Any other mode starts without consent.
     */
    fun prepareAndStart() {
        mainViewModel.prepareStart()
        val mode = mmkv?.decodeString("pref_mode") ?: "VPN"
        if (mode == "VPN") {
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
        // Loads the raw on or off image through Coil, fitted to the button, with a 200 ms
        // crossfade.
        binding.btnPower.load(if (powerOn) R.raw.ic_power_on else R.raw.ic_power_off) {
            scale(Scale.FIT)
            crossfade(200)
        }
    }

    private fun setupViewModel() {
        // Each new list goes to the adapter, and the empty state and the "hide all" button switch
        // in opposite directions.
        mainViewModel.configGroups.observe(this) {
            configGroupAdapter.submitConfigGroups(it)
            // The empty state shows while no group is stored.
            binding.layoutNoConfigs.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            binding.tvHideAll.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        // The three collectors are launched before the initial states below are assigned, and they
        // follow the flows while the activity is at least STARTED.
        lifecycleScope.launchSafely(Dispatchers.Main) {
            observeTunnelState(this@MainActivity)
        }
        lifecycleScope.launchSafely(Dispatchers.Main) {
            observeBytes(this@MainActivity)
        }
        lifecycleScope.launchSafely(Dispatchers.Main) {
            collectUiEffects()
        }

        // Both states start at NOT_RUNNING until the services report their real state.
        mainViewModel.tunnelState.value = MainViewModel.TunnelState.NOT_RUNNING
        mainViewModel.antiFilterState.value = MainViewModel.AntiFilterState.NOT_RUNNING

        // The receiver is registered on the application context before the two messages below go
        // to the service, so answers to them find it in place.
        mainViewModel.getApplication<Application>().registerReceiverCompat(
            mainViewModel.activityReceiver,
            IntentFilter("su.quaretec.proxyutility.action.activity")
        )

        MessageUtil.sendToService(mainViewModel.getApplication<Application>(), 1, "")

        MessageUtil.sendToService(mainViewModel.getApplication<Application>(), 13, "")

        // The !! throws if HappApplication.startupValue has not been set by the time the activity
        // is created.
        mainViewModel.applyStartupValue(HappApplication.startupValue!!)
    }

    /**
     * textSize is given in sp. Measuring with UNSPECIFIED stores the text's natural width in
     * measuredWidth, which fitGeoFilesText compares against the space left.
     */
    fun setToolbarGeoFilesTextSize(sizeSp: Float) {
        binding.toolbarGeoFilesText.run {
            textSize = sizeSp
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        }
    }

    // Shrinks the geo files text until it fits beside the settings button
    fun fitGeoFilesText() {
        // Starts again from 14 sp, so a size shrunk for an earlier text does not stick. Example:
        // the text is measured at 14, 13, 12… sp until it fits. The smallest size tried is 9 sp,
        // because the loop stops once size drops to 8.
        setToolbarGeoFilesTextSize(14f)
        var size = binding.toolbarGeoFilesText.run {
            TypedValueCompat.pxToSp(textSize, resources.displayMetrics)
        }
        val maxWidthPx = binding.toolbarLeftSide.width -
            ((binding.toolbarMainSettings.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) -
            binding.toolbarMainSettings.width -
            ((binding.toolbarGeoFilesText.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0) -
            binding.toolbarGeoFilesText.paddingEnd
        do {
            setToolbarGeoFilesTextSize(size)
            size -= 1f
        } while (binding.toolbarGeoFilesText.measuredWidth > maxWidthPx && size > 8f)
    }

    /**
     * Returns the natural width of the text, capped by what the left toolbar side leaves after the
     * settings button, the text's start margin and its end padding. For example, a natural 180
     * with 240 available gives 180.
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

    /**
     * Sets and fits the text, then animates the layout width from its current value to
     * computeGeoTextMaxWidth over 500 ms.
     */
    fun updateGeoFilesText(text: String) {
        binding.toolbarGeoFilesText.text = text
        binding.toolbarGeoFilesText.measure(0, 0)
        fitGeoFilesText()
        val layoutParams = binding.toolbarGeoFilesText.layoutParams
        val animator = ValueAnimator.ofInt(layoutParams.width, computeGeoTextMaxWidth())
        animator.duration = 500
        animator.addUpdateListener {
            layoutParams.width = it.animatedValue as Int
            binding.toolbarGeoFilesText.layoutParams = layoutParams
        }
        animator.start()
    }

    override fun onSubClick(subId: String) {
        mainViewModel.onSubscriptionClick(subId)
    }

    override fun onPingSubClick(subId: String) {
        // Pinging a subscription runs on IO.
        lifecycleScope.launchSafely(Dispatchers.IO) {
            mainViewModel.pingSubscription(subId)
        }
    }

    /**
     * Removing a subscription also clears the pinned id in StorageUtil when it points at that
     * subscription, so no pin is left naming a deleted one.
     */
    override fun onDeleteSubClick(subId: String) {
        mainViewModel.removeSubscription(subId)
        if (storageUtil.getString("pinSubIdInStorage") == subId) {
            storageUtil.remove("pinSubIdInStorage")
        }
    }

    /** The add menu: a new subscription, or an import from the clipboard, a QR code or a file. */
    private fun showAddMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_main_add, popup.menu)
        updateAddConfigVisibility(mmkvSelectedServer.decodeString("SELECTED_SERVER"), this, popup.menu.findItem(R.id.add_config))
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // A new subscription gets a random UUID as its id before the edit dialog opens.
                R.id.add_config -> DialogSubscriptionEditFragment.show(supportFragmentManager, UUID.randomUUID().toString(), R.id.fragment_container_view)
                R.id.import_clipboard -> importClipboard()
                R.id.import_qr -> importQRcode()
                // Lets the user pick any openable document of any MIME type. The result goes to
                // checkFileForImport.
                R.id.import_file -> fileChooserLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE))
                R.id.receive_subscriptions -> showSubscriptionSyncDialog()
            }
            true
        }
        popup.show()
    }

    /** The "more" actions of a group. */
    fun showConfigGroupActions(group: ConfigGroupsCache, noServers: Boolean) {
        ConfigGroupActionsDialog(group, noServers, this).show(supportFragmentManager, ConfigGroupActionsDialog::class.java.simpleName)
    }

    override fun onEditSubClick(subId: String) {
        DialogSubscriptionEditFragment.show(supportFragmentManager, subId, R.id.fragment_container_view)
    }

    /**
     * When subId or subItem is null, nothing runs and onComplete is not called. Otherwise the
     * update shows progress and onComplete runs when the listener reports the result.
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
                // Only exceptions thrown while starting the update are caught here; interruption
                // and cancellation are passed on.
                if (e is InterruptedException || e is CancellationException) throw e
            }
        }
    }

    override fun onSubscriptionEdited(subId: String, needUpdate: Boolean) {
        // Acts on the activity held by the call manager, not necessarily this one, and returns
        // silently when there is none.
        val activity = HappApplication.instance.mainActivityCallManager.value as? MainActivity ?: return
        activity.mainViewModel.reloadServerList()
        // A needed update re-imports with needConfirm false, the only call here that passes false.
        if (needUpdate) {
            MmkvManager.decodeSubscription(subId)?.let { item ->
                activity.importConfigViaSub(subId, item, false)
            }
        }
    }

    override fun onFailedToReceiveData() {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            showFailedToReceiveDialog()
        }
    }

    override fun onDataReceived(url: String) {
        lifecycleScope.launchSafely(Dispatchers.IO) {
            // May suspend until the collector takes the URL, as explained at sharedFlow, so it
            // runs in its own IO coroutine.
            sharedFlow.emit(url)
        }
    }

    override fun checkDownloadGeoFiles(profile: ResultImportProfile?) {
        lifecycleScope.launchSafely(Dispatchers.Main) {
            // A profile carried by an import wins over the active routing profile. checkGeoFiles
            // runs only when one of them exists.
            val checked = profile?.profile ?: routeSettingsRepository.getActiveProfile()
            if (checked != null) routeSettingsRepository.checkGeoFiles(checked)
            // A profile is not active while its files download: a resume meanwhile joins that download again.
            val cache = checked ?: routeSettingsRepository.downloadingProfiles.firstNotNullOfOrNull { routeSettingsRepository.findProfile(it) } ?: return@launchSafely
            // Listeners are attached per file path, one for the geoip file and one for the geosite
            // file of the same profile.
            downloadGeoFilesManager.attachListener(DownloadGeoFilesManager.resolveFilePath(GeoFileType.GEOIP, cache), ipDownloadGeoFilesListener)
            downloadGeoFilesManager.attachListener(DownloadGeoFilesManager.resolveFilePath(GeoFileType.GEOSITE, cache), siteDownloadGeoFilesListener)
        }
    }

    override fun onRunWithoutRouting() {
        // Saves the run-without-routing preference before starting, so the service start reads it.
        mmkv?.encode("pref_run_without_routing", true)
        startXRayService()
    }

    private fun startAnimCircle() {
        // Posts to Main, so the animator is created on the main thread.
        lifecycle.coroutineScope.launchSafely(Dispatchers.Main) {
            startAnimCircleEndConnection()
        }
    }

    /** One turn of the circle in a second; the end of a turn starts the next while connecting. */
    fun startAnimCircleEndConnection() {
        animatorRef = ValueAnimator.ofFloat(0f, 360f)
        animatorRef.duration = 1000L
        animatorRef.interpolator = LinearInterpolator()
        animatorRef.addUpdateListener { animation ->
            binding.btnPowerCircle.rotation = animation.animatedValue as Float
        }
        animatorRef.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                // No-op
            }

            override fun onAnimationRepeat(animation: Animator) {
                // No-op
            }

            // onAnimationEnd also follows a cancel. stopRotation clears circleAnimating before
            // cancelling, so a stopped circle is not restarted here.
            override fun onAnimationEnd(animation: Animator) {
                if (circleAnimating) {
                    circleAnimating = true
                    // The next turn starts in a new coroutine, after this end callback has
                    // returned, not from inside it.
                    lifecycleScope.launchSafely(
                        Dispatchers.Main
                    ) {
                        startAnimCircleEndConnection()
                    }
                }
            }

            override fun onAnimationStart(animation: Animator) {
                // No-op
            }
        })
        animatorRef.start()
    }

    fun startXRayService() {
        // A running tunnel is stopped before the service starts.
        if (mainViewModel.isTunnelActive.value == true) {
            Utils.stopTunnel(this)
        }
        // Without a selected server, nothing starts and no toast or animation appears.
        val selectedServer = mmkvSelectedServer?.decodeString("SELECTED_SERVER")
        if (!selectedServer.isNullOrEmpty()) {
            val serverConfig = MmkvManager.decodeServerConfig(selectedServer)
            // Counts as disabled only when the server has a non-empty subscription id and that
            // subscription is stored with enabled == false. A null or unknown subscription counts
            // as enabled.
            val isTemporarilyDisabled = serverConfig?.subscriptionId
                ?.takeIf { it.isNotEmpty() }
                ?.let { MmkvManager.decodeSubscription(it)?.enabled == false }
                ?: false

            if (isTemporarilyDisabled) {
                // The selection is dropped and the service is not started; the tunnel state is
                // left unchanged.
                mmkvSelectedServer?.remove("SELECTED_SERVER")
            } else {
                circleAnimating = true
                startAnimCircle()
                // Not running until the service answers, so that its answer is a change the screen sees,
                // also a failure (32, then 41) after an earlier one left STOPPED.
                mainViewModel.tunnelState.value = MainViewModel.TunnelState.NOT_RUNNING

                toast(R.string.toast_services_start)

                XRayServiceManager.startXrayService(this, false)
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
        // Waits 500 ms after stopping, then starts again on the main thread through
        // startXRayService.
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                startXRayService()
            }
    }

    fun stopXRayService() {
        Utils.stopVService(this)
        // Resets the power image only when the group list is loaded and empty; in every other case
        // the tunnel state observer updates it when the service stops.
        val configGroups = mainViewModel.configGroups.value
        if (configGroups != null && configGroups.isEmpty()) {
            setPowerButtonImage(false)
        }
    }

    fun onPowerClick() {
        // A running service is stopped. Otherwise, starting needs at least one stored subscription
        // key, and a null or empty key list shows the alert instead.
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
            message = getString(R.string.main_error_no_subscriptions_description),
            positiveText = getString(android.R.string.ok),
            contentLayout = R.layout.dialog_alert_warning,
        )
    }

    fun importClipboard() {
        try {
            // The clipboard is read on the calling thread, and the import runs on IO. Errors from
            // reading the clipboard are caught here.
            val clipboard = Utils.getClipboard(this)
            lifecycleScope.launchSafely(Dispatchers.IO) {
                importBatchConfig(clipboard.trim())
            }
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }
    }

    fun importJsonText(jsonText: String?) {
        try {
            // Null or empty text only shows the "no data" toast.
            if (jsonText == null || TextUtils.isEmpty(jsonText)) {
                toast(R.string.toast_none_data)
                return
            }
            val maxSize = 5 * 1024 * 1024 // 5 MB

            // length counts UTF-16 chars, not bytes. For example, 6,000,000 chars exceed 5,242,880
            // and are rejected.
            if (jsonText.length > maxSize) {
                toast(R.string.toast_too_large)
                return
            }

            // The config is appended and the server list is reloaded before the success toast.
            mainViewModel.appendCustomConfig(jsonText)
            mainViewModel.reloadServerList()
            toast(R.string.toast_success)
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
            // The toast appends the cause's message, which becomes the text "null" when there is
            // no cause.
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
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
            Result.failure(e)
        }
    }

    /**
     * Imports subscription links or server configs from text and returns true when something was
     * stored. It finds the subscription id to use, parses the text in up to three ways, then
     * either records new subscriptions and starts their fetch, or updates the existing
     * subscription in place.
     */
    suspend fun importBatchConfig(
        text: String?,
        subId: String = "",
        newDnsRoute: String? = null,
        newDnsDirect: Boolean? = null,
        newUpdateInterval: Boolean? = null
    ): Boolean {
        // Duplicate rejection is on by default.
        val rejectDuplicates = mmkv.decodeBool("pref_reject_duplicates_subscription", true)
        // Snapshot of the subscriptions before the import; after it, ids missing from this
        // snapshot are the new subscriptions.
        val oldSubList = withContext(Dispatchers.IO) {
            MmkvManager.decodeSubscriptions()
        }
        // Example: text whose URL matches stored subscription "a1" gives (true, "a1"), so the
        // import updates "a1". Unmatched text, or rejection turned off, keeps the given subId.
        val (isDuplicate, targetSubId) = if (rejectDuplicates && text != null) {
            val existing = oldSubList.firstOrNull { it.second.isSameUrl(text) }
            if (existing == null) false to subId else true to existing.first
        } else {
            false to subId
        }
        // An empty target id means the text is parsed as a new subscription.
        val isNewSub = targetSubId.isEmpty()
        var subItem = if (!targetSubId.isBlank()) MmkvManager.decodeSubscription(targetSubId) else null
        // A subscription's first fetch is its first access, the one that stores its extra settings.
        val isFirstAccess = subItem?.updatedAt == -1L

        // takeUnless returns null when onImportResult handled the status (restricted, share server
        // or routing profile), and the import then stops with false.
        var result: ImportResult = HappConfigManager.importBatchConfig(text, targetSubId, isNewSub)
            .takeUnless { onImportResult(it) } ?: return false
        // Nothing imported: retry with the decoded text, then with the blocking parser
        if (result.count <= 0) {
            // requireNotNull throws IllegalArgumentException out of this method when the text is
            // null and the first attempt imported nothing.
            result = HappConfigManager.importBatchConfig(Utils.decode(requireNotNull(text)), targetSubId, isNewSub)
                .takeUnless { onImportResult(it) } ?: return false
        }
        if (result.count <= 0) {
            result = HappConfigManager.importBatchConfigBlocking(text, targetSubId, isNewSub)
                .takeUnless { onImportResult(it) } ?: return false
        }
        // Three attempts all imported nothing: ready is restored and the parsing error dialog is
        // shown on Main.
        if (result.count <= 0) {
            lifecycleScope.launchSafely(Dispatchers.Main) {
                ready.getAndSet(true)
                DialogSubscriptionUpdateProgress.showWithState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_PARSING
                )
            }
            return false
        }

        // Taken for a new subscription, where no item was stored for the target id, or for a
        // duplicate. The else branch handles an update of a known subscription id.
        if (subItem == null || isDuplicate) {
            val newSubs = MmkvManager.decodeSubscriptions().filter { sub ->
                oldSubList.none { it.first == sub.first }
            }
            if (isDuplicate) {
                // For a duplicate, the stored item of the matched subscription is re-read, so the
                // toast and the fetch use its saved values.
                val item = if (!targetSubId.isBlank()) MmkvManager.decodeSubscription(targetSubId) else null
                if (item != null) {
                    subItem = item
                }
            }
            // Runs on Main for each subscription: an update toast for a duplicate, an add toast
            // otherwise, and a fetch of its servers unless the item is local.
            val onSubscriptionImported = { id: String, item: SubscriptionItem ->
                lifecycleScope.launchSafely(Dispatchers.Main) {
                    if (isDuplicate) {
                        toast(getString(R.string.toast_success_sub_update, item.displayName()))
                    } else {
                        toast(getString(R.string.toast_success_sub_add, item.displayName()))
                    }
                    // A subscription link only stores the subscription; its servers come with the fetch.
                    if (!item.isLocal) importConfigViaSub(id, item, true)
                }
            }
            // Example: a link that adds subscription "b2" gives newSubs = [b2], so the add toast
            // shows and b2 is fetched.
            if (newSubs.isNotEmpty()) {
                for ((id, item) in newSubs) {
                    onSubscriptionImported(id, item)
                }
            } else if (isDuplicate) {
                subItem?.let { onSubscriptionImported(targetSubId, it) }
            } else {
                // Neither a new subscription nor a duplicate, such as plain server configs: only
                // the generic success toast is shown.
                lifecycleScope.launchSafely(Dispatchers.Main) {
                    toast(R.string.toast_success)
                }
            }
        } else {
            val importedItem: SubscriptionItem = subItem
            // The update time is stamped, which also makes later imports of this subscription no
            // longer its first access.
            importedItem.updatedAt = System.currentTimeMillis()
            val headerMetaParams = result.headerMetaParams
            // Header meta params, when present, are applied to the item. A null answer from the
            // interactor counts as success.
            val status = if (headerMetaParams == null) {
                CheckExtraIdsInteractor.ImportStatus.Success
            } else {
                HappApplication.instance.applySubscriptionPropertiesInteractor
                    .invoke(importedItem, headerMetaParams, false, targetSubId, newDnsRoute)
                    ?: CheckExtraIdsInteractor.ImportStatus.Success
            }
            lifecycleScope.launchSafely(Dispatchers.Main) {
                toast(getString(R.string.toast_success_sub_update, importedItem.displayName()))
            }
            // The updated item is written as JSON under its id, and the view model is refreshed
            // from the store.
            mmkvSubscriptions.value.encode(targetSubId, gson.toJson(importedItem))
            mainViewModel.refreshSubscription(targetSubId)
            importedItem.metaParams?.let { storeSettingsInteractor.saveSettings(it, isFirstAccess) }
            // A restricted subscription is refreshed again and the import returns false after the
            // settings are saved.
            if (status is CheckExtraIdsInteractor.ImportStatus.Restricted) {
                mainViewModel.refreshSubscription(targetSubId)
                return false
            }
        }

        // Settings are saved again from the stored copy of the subscription, read back after the
        // import.
        MmkvManager.decodeSubscription(targetSubId)?.let { item ->
            item.metaParams?.let { storeSettingsInteractor.saveSettings(it, isFirstAccess) }
        }
        // An update replaces the servers, so a selection that pointed at one moves to the group's first.
        Utils.reloadSelection(targetSubId)
        // The connection is prepared on IO, and only after that is the ready flag set back to
        // true.
        lifecycleScope.launchSafely(Dispatchers.IO) {
            mainViewModel.prepareConnection()
            ready.getAndSet(true)
        }
        return true
    }

    /**
     * Returns true when the status was handled here and the import must stop. Restricted reloads
     * the list and may show a dialog; a share server opens the send-to-TV dialog; a routing
     * profile starts its geo file check.
     */
    fun onImportResult(result: ImportResult): Boolean {
        val importStatus = result.status
        if (importStatus is HappConfigManager.ImportStatus.Restricted) {
            if (importStatus.showDialog) {
                DialogSubscriptionUpdateProgress.showWithState(supportFragmentManager, DialogSubscriptionUpdateProgress.State.ERROR_RESTRICTED)
            }
            mainViewModel.reloadServerList()
            return true
        }
        if (importStatus is HappConfigManager.ImportStatus.LaunchShareServer) {
            lifecycleScope.launchSafely(Dispatchers.Main) {
                showSendToTvDialog(importStatus)
            }
            return true
        }
        if (importStatus is HappConfigManager.ImportStatus.RoutingProfile) {
            mainActivityCallListener.onProfileImported(importStatus.result)
            return true
        }
        return false
    }

    fun onDeleteServerClick(guid: String) {
        lifecycleScope.launchSafely(Dispatchers.IO) {
            // The server is removed, then committed; both calls run on IO in this order.
            mainViewModel.removeServer(guid, true)
            mainViewModel.commit()
        }
    }

    fun onPingServerClick(guid: String) {
        lifecycleScope.launchSafely(Dispatchers.IO) {
            mainViewModel.pingServer(guid)
        }
    }

    /**
     * Fetches a subscription's content and imports it. needConfirm is passed on as the body's
     * append flag, and notDisable as its keyword, "" when null.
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
        // A disabled subscription is skipped, and the callback, when given, still reports a
        // result.
        if (subItem.enabled == false) {
            if (callback != null) {
                callback.onResult()
                return
            }
            return
        }

        // With checkConnection false, the fetch runs even when no network is detected.
        if (Utils.isNetworkConnected() || !checkConnection) {
            if (!silent) {
                DialogSubscriptionUpdateProgress.showWithState(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
            }
            lifecycleScope.launchSafely(Dispatchers.IO) {
                importConfigViaSubBody(subItem, silent, this@MainActivity, callback, subId, needConfirm, notDisable ?: "")
            }
            return
        }

        if (!silent) {
            DialogSubscriptionUpdateProgress.showWithState(supportFragmentManager, DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION)
        }
        // With no network, the callback still reports, so chained updates move on.
        callback?.onResult()
    }

    /**
     * Updates subscriptions one at a time: the next starts from the previous one's callback.
     * Example with a count of 3: index 0, then 1, then 2, then the progress dialog closes. index
     * must be below the list size; onResumeUpdate calls it only with a non-empty list.
     */
    fun updateAllSub(configGroups: List<Pair<String, SubscriptionItem?>>, index: Int, count: Int) {
        DialogSubscriptionUpdateProgress.showWithState(supportFragmentManager, DialogSubscriptionUpdateProgress.State.UPDATING)
        val (id, item) = configGroups[index]
        if (item != null) {
            // Updates run silently, without the connection check, so that an offline device still
            // passes through the whole chain.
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
                        } else {
                            DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
                        }
                    }
                }
            )
        } else if (index + 1 < count) {
            // An entry with no item is skipped; the last one hides the progress dialog.
            updateAllSub(configGroups, index + 1, count)
        } else {
            DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
        }
    }

    private fun copyAssets() {
        // The asset path is resolved on the calling thread, and the copy runs on IO.
        val assetPath = Utils.userAssetPath(this)
        lifecycleScope.launchSafely(Dispatchers.IO) {
            copyAssetsTo(assetPath)
        }
    }


    /**
     * Only these two bundled files are copied; other assets are left alone.
     */
    private val geoAssets = arrayOf("geosite.dat", "geoip.dat")

    private suspend fun copyAssetsTo(directory: String) {
        // Failures are ignored; interruption and cancellation are passed on
        try {
            assets.list("")
                ?.filter { geoAssets.contains(it) }
                ?.forEach { filename ->
                    try {
                        val file = File(directory, filename)
                        val assetCopyTask = { assets.open(filename).use { input -> file.outputStream().use { input.copyTo(it) } } }
                        // A missing file is copied. An existing one is copied again only when its
                        // byte length differs from the asset's; both are read fully into memory to
                        // get the lengths, so files of equal length are kept.
                        if (!file.exists()) {
                            assetCopyTask()
                        } else {
                            // Compare the lengths
                            val fileSize = FileInputStream(file).use { it.readBytes().size }
                            val assetSize = assets.open(filename).use { it.readBytes().size }
                            if (fileSize != assetSize) {
                                assetCopyTask()
                            }
                        }
                    } catch (e: Throwable) {
                        if (e is InterruptedException || e is CancellationException) throw e
                    }
                }
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }
    }

    private suspend fun handleScanResult(activity: MainActivity, result: ActivityResult) {
        // ready stays false during the import, so a resume meanwhile does not refresh the list.
        activity.ready.getAndSet(false)

        // Import failures are ignored; cancellation is propagated.
        try {
            // The scanner puts its text under SCAN_RESULT. A cancelled scan has no data, and the
            // text is null.
            val content = result.data?.getStringExtra("SCAN_RESULT")
            activity.importBatchConfig(content, "")
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) {
                throw e
            }
        } finally {
            ready.getAndSet(true)
        }
    }

    /** Scans a QR code with the camera, once the camera permission is given. */
    fun importQRcode() {
        // Without the camera permission nothing is launched.
        RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) scanLauncher.launch(Intent(this, ScannerActivity::class.java))
            }
    }

    private fun onResumeUpdate() {
        // Auto-update happens only on the first resume after launch, with the preference on and
        // subscriptions loaded. Example: with the preference off, the first resume just refreshes
        // if ready, and justLaunched is cleared either way.
        if (mmkv.decodeBool("pref_open_auto_update_subscription", false) && HappApplication.justLaunched && mainViewModel.subscriptions.isNotEmpty()) {
            HappApplication.justLaunched = false
            // A copy of the list is taken, so the update chain walks a fixed list while
            // subscriptions change.
            val subs = mainViewModel.subscriptions.toList()
            downloadInProgress.set(true)
            updateAllSub(subs, 0, subs.size)
        } else if (ready.get()) {
            mainViewModel.refresh()
        }
        HappApplication.justLaunched = false
    }

    private suspend fun observeTunnelState(activity: MainActivity) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.mainViewModel.tunnelState.collectLatest { tunnelState ->
                if (activity.mainViewModel.isRunning()) {
                    activity.setPowerButtonImageWithAnimation(true)
                    activity.binding.runningIndicator.visibility = View.VISIBLE
                    activity.binding.trafficText.visibility = View.VISIBLE
                    activity.binding.tvTestCurrentConfig.visibility = View.VISIBLE
                } else {
                    activity.setPowerButtonImageWithAnimation(false)
                    activity.binding.runningIndicator.visibility = View.INVISIBLE
                    activity.binding.trafficText.visibility = View.INVISIBLE
                    activity.binding.tvTestCurrentConfig.visibility = View.INVISIBLE
                }
                when (tunnelState) {
                    MainViewModel.TunnelState.STOPPED -> {
                        activity.stopRotation()
                    }
                    MainViewModel.TunnelState.NOT_RUNNING -> {

                    }
                    MainViewModel.TunnelState.STARTED -> {
                        activity.stopRotation()
                        activity.binding.tvTestCurrentConfig.text = activity.getString(R.string.connection_test_pending)
                    }
                    MainViewModel.TunnelState.RUNNING -> {
                        activity.stopRotation()
                        // The text reflects the last delay test: a time, a failure, or the default
                        // prompt when no test has run.
                        binding.tvTestCurrentConfig.text = when (val result = mainViewModel.delayTestResult.value) {
                            is XRayServiceManager.ServiceResult.PingTime -> getString(R.string.ping_success_value, result.timeMs)
                            is XRayServiceManager.ServiceResult.Error -> getString(R.string.ping_fail_value)
                            null -> getString(R.string.test_current_config)
                        }
                    }

                    MainViewModel.TunnelState.START_FAILURE -> {
                        activity.stopRotation()
                    }

                    null -> {}
                }
            }
        }
    }

    private suspend fun observeBytes(activity: MainActivity) {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            activity.mainViewModel.trafficBytes.collectLatest { bytes ->
                activity.binding.trafficText.text = (bytes ?: 0L).formatBytes()
            }
        }
    }

    private suspend fun collectUiEffects() {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            // ShowToast is the only effect handled; it shows its message.
            mainViewModel.uiEffects.collect { value ->
                when (value) {
                    is MainViewModel.UiEffect.ShowToast -> {
                        toast(value.message)
                    }
                }
            }
        }
    }

    private suspend fun sharedMessageCollection() {
        // collect runs the block for one URL at a time; the next emitted URL waits until this
        // import returns.
        sharedFlow.collect {
            try {
                importBatchConfig(it)
            } catch (e: Throwable) {
                /*Прерывание и отмену пробрасываем дальше, остальные ошибки игнорируем*/
                if (e is InterruptedException || e is CancellationException) {
                    throw e
                }
            }
        }
    }

    fun importConfigCustomUrl(url: String) {
        lifecycleScope.launch {
            val configText = try {
                // A failed fetch becomes "", so importJsonText shows the "no data" toast instead
                // of an error.
                withContext(Dispatchers.IO) { Utils.fetch(url).body }
            } catch (e: Throwable) {
                // Отмену и прерывание пробрасываем дальше
                if (e is InterruptedException || e is CancellationException) throw e
                null
            } ?: ""

            launch(Dispatchers.Main) {
                importJsonText(configText)
            }
        }
    }

    suspend fun handleNewIntent(intent: Intent) {
        try {
            // Only VIEW intents are handled. A content URI that imports as a file stops here;
            // other data is parsed as a deeplink.
            if (intent.action != Intent.ACTION_VIEW) return
            if (intent.scheme == "content" && checkFileForImport(intent)) return
            // Only the escapes for |, / and \ are decoded, and the a_n_d token becomes &. For
            // example "x%2Fy%7Cz" becomes "x/y|z".
            val data = intent.data.toString()
                .replace("%7C", "|")
                .replace("%2F", "/")
                .replace("%5C", "\\")
                .replace("a_n_d", "&")
                .trim()
            val type = DeeplinkUtil.parseType(data)
            when (type) {
                EDeeplinkType.ADD,
                EDeeplinkType.CRYPTO,
                EDeeplinkType.CRYPTO2,
                EDeeplinkType.ROUTING,
                EDeeplinkType.SEND_TO_DEVICE -> {
                    // Import deeplinks run the batch importer on IO with the whole link text.
                    lifecycleScope.launchSafely(Dispatchers.IO) {
                        importBatchConfig(data)
                    }
                }
                EDeeplinkType.OPEN,
                EDeeplinkType.CONNECT,
                EDeeplinkType.CLOSE,
                EDeeplinkType.DISCONNECT,
                EDeeplinkType.TOGGLE -> {
                    // Power deeplinks run one second later on the main looper, through
                    // handleDeeplinkWithSwitch.
                    Handler(Looper.getMainLooper()).postDelayed({
                        handleDeeplinkWithSwitch(type)
                    }, 1000)
                }
                EDeeplinkType.NOT_SUPPORTED -> {
                    // nothing
                }
                null -> {
                    // nothing
                }
            }
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
            e.printStackTrace()
        }
    }

    /** OPEN only brings the app up; CONNECT/DISCONNECT act unless already in that state. */
    private fun handleDeeplinkWithSwitch(type: EDeeplinkType) {
        // TOGGLE presses the power button whatever the state.
        when (type) {
            EDeeplinkType.CONNECT -> if (!mainViewModel.isRunning()) onPowerClick()
            EDeeplinkType.CLOSE, EDeeplinkType.DISCONNECT -> if (mainViewModel.isRunning()) onPowerClick()
            EDeeplinkType.TOGGLE -> onPowerClick()
            else -> {}
        }
    }

    /**
     * Fetches the subscription URL, optionally through the local anti-filter SOCKS proxy, and
     * imports the body. Every exit path calls listener.onResult once. Error dialogs are shown only
     * when silent is false.
     */
    private suspend fun importConfigViaSubBody(
        item: SubscriptionItem,
        silent: Boolean,
        mainActivity: MainActivity,
        listener: ImportConfigViaSubResultListener?,
        subid: String,
        append: Boolean,
        keyword: String,
    ) {
        // A raw-URL subscription is fetched as is. Otherwise the host is converted with IDN, so a
        // Unicode host becomes its xn-- ASCII form before validation.
        val configText = if (item.isRawUrl) item.url else {
            // Convert an internationalized host name to its ASCII form
            val normalizedUrl = try {
                val url = URL(item.url)
                // url.file keeps the path with the query, and a port of -1 means that no port is
                // written.
                URL(url.protocol, IDN.toASCII(url.host, IDN.ALLOW_UNASSIGNED), url.port, url.file).toExternalForm()
            } catch (e: Throwable) {
                if (e is InterruptedException || e is CancellationException) throw e
                null
            }
            if (normalizedUrl == null) {
                if (!silent) {
                    DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
                    DialogSubscriptionUpdateProgress.showWithState(
                        supportFragmentManager,
                        DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
                    )
                }
                listener?.onResult(); return
            }
            if (!Utils.isValidUrl(normalizedUrl)) {
                if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
                )
                listener?.onResult(); return
            }
            normalizedUrl
        }
        val printErrors = false
        val content = try {
            val isAntiFilterUrl = item.fragment != null
            val hostUrl = item.url
            // This is built only when a resolved address exists. A malformed hostUrl then
            // throws MalformedURLException, an IOException, which is reported as a connection error.
            val dnsMapping = item.resolvedAddress?.let { hashMapOf(URL(hostUrl).host to it) }
            // Runs on Main because LiveData.observeForever inside checkAntiFilterStarted must be
            // called on the main thread. A true result means the service did not report STARTED in
            // time.
            val failed = if (isAntiFilterUrl) withContext(Dispatchers.Main) {
                checkAntiFilterStarted(item, dnsMapping)
            } else false
            if (failed) {
                if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                    supportFragmentManager,
                    DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION,
                )
                listener?.onResult(); return
            }
            val proxy = if (isAntiFilterUrl)
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SettingsUtils.getSocksPort())) else null
            val response = Utils.fetchSubscription(
                configText, subid, item, append, proxy, dnsMapping,
                item.requestParam, item.requestFlag == true,
            )

            // The else branch is taken only for an unsuccessful response whose body is
            // "sub_restricted": the item is stored and refreshed, and the update ends quietly. In
            // every other case an error code opens the HTTP error dialog, as info when append and
            // silent are both true, and throws to the catch below.
            if (response.isSuccess || response.body != "sub_restricted") {
                response.errorCode?.let { code ->
                    lifecycleScope.launchSafely(Dispatchers.Main) {
                        showHttpErrorDialog(append && silent, code)
                    }
                    throw SubscriptionImportException()
                }
            } else {
                mmkvSubscriptions.value?.encode(subid, MainActivity.gson.toJson(item))
                mainViewModel.refreshSubscription(subid)
                if (!silent) DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
                listener?.onResult(); return
            }
            // The item is written back only after a successful response.
            if (response.isSuccess) {
                mmkvSubscriptions.value?.encode(subid, MainActivity.gson.toJson(item))
                mainViewModel.refreshSubscription(subid)
            }
            response.body
        } catch (e: Throwable) {
            if (printErrors && !e.stackTraceToString().contains("util.protection")) e.printStackTrace()
            if (e is InterruptedException || e is CancellationException) throw e
            // Order matters: SSLHandshakeException, SocketTimeoutException, ConnectException and
            // InterruptedIOException are all IOExceptions, so they must be matched before the
            // IOException case.
            when (e) {
                is SubscriptionImportException ->
                    if (!silent) DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
                is SSLHandshakeException -> {
                    // Shows the text after the first ": ". For example, "Handshake failed: bad
                    // cert" shows "bad cert".
                    e.message?.let { msg -> lifecycleScope.launchSafely(Dispatchers.Main) { toast(msg.substring(msg.indexOf(":") + 2)) } }
                    if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                        supportFragmentManager,
                        DialogSubscriptionUpdateProgress.State.ERROR_CERTIFICATE,
                    )
                }
                is SocketTimeoutException, is ConnectException, is InterruptedIOException -> {
                    if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                        supportFragmentManager,
                        DialogSubscriptionUpdateProgress.State.ERROR_TIME_OUT,
                    )
                }
                is IOException ->
                    if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                        supportFragmentManager,
                        DialogSubscriptionUpdateProgress.State.ERROR_CONNECTION,
                    )
                else ->
                    if (!silent) DialogSubscriptionUpdateProgress.showWithState(
                        supportFragmentManager,
                        DialogSubscriptionUpdateProgress.State.ERROR_PARSING,
                    )
            }
            listener?.onResult()
            return
        }
        // Imports on IO in a new coroutine. The progress dialog is closed only after a successful,
        // non-silent import, and the listener reports in every case.
        lifecycleScope.launchSafely(Dispatchers.IO) {
            // The progress dialog closes once the content is imported; a failed import shows its error.
            if (importBatchConfig(content, subid) && !silent) DialogSubscriptionUpdateProgress.dismiss(supportFragmentManager)
            listener?.onResult()
        }
    }

    /**
     * Starts the anti-filter service with the fragment and DNS mapping extras, with a foreground
     * start on Android 8 and later. It then waits up to 5 s for the STARTED state and returns true
     * when that state was not seen.
     */
    private suspend fun checkAntiFilterStarted(
        subItem: SubscriptionItem,
        dnsMapping: HashMap<String, String>?
    ): Boolean {
        val antiFilter = subItem.fragment
        // Core logging is turned off for the anti-filter service before it starts.
        XRayAntiFilterServiceManager.settingsStorage.value?.encode("pref_core_loglevel", XRayLogType.NONE.format)
        val intent = Intent(applicationContext, XRayAntiFilterService::class.java)
        antiFilter?.let {
            intent.putExtra("packets", it.packets)
            intent.putExtra("length", it.length)
            intent.putExtra("interval", it.interval)
        }
        dnsMapping?.let {
            intent.putExtra("dnsMapping", it)
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        val antiFilterState = mainViewModel.antiFilterState
        var state: MainViewModel.AntiFilterState? = null
        // Wait up to five seconds for the service to report that it has started
        withTimeoutOrNull(5000L) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val observer = object : Observer<MainViewModel.AntiFilterState> {
                    // Records every state it sees. Only STARTED removes the observer and resumes;
                    // cancellation at the timeout removes it too.
                    override fun onChanged(value: MainViewModel.AntiFilterState) {
                        state = value
                        if (value == MainViewModel.AntiFilterState.STARTED) {
                            antiFilterState.removeObserver(this)
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                    }
                }
                antiFilterState.observeForever(observer)
                continuation.invokeOnCancellation { antiFilterState.removeObserver(observer) }
            }
        }
        // After a timeout the last seen state, or null, is not STARTED, so the result is true.
        return state != MainViewModel.AntiFilterState.STARTED
    }

    /**
     * Displays an error dialog with details about a [statusCode] error.
     */
    fun showHttpErrorDialog(isInfo: Boolean, statusCode: HttpErrorStatusCode?) {
        // Example: code 404 with description "Not Found" inserts "404 Not Found"; a null code
        // inserts the unknown-error text.
        val errorMessage = getString(
            R.string.dialog_http_error,
            statusCode?.let { "${it.code} ${it.description}" } ?: getString(R.string.dialog_http_error_unknown)
        )

        // An info dialog is cancelable with no OK button; a warning is not cancelable and has OK.
        val okString = if (isInfo) null else getString(android.R.string.ok)

        DialogAlert.show(
            activity = this,
            cancelable = isInfo,
            message = errorMessage,
            positiveText = okString,
            contentLayout = (if (isInfo) AlertType.INFO else AlertType.WARNING).layoutRes
        )
    }

    suspend fun showSendToTvDialog(share: HappConfigManager.ImportStatus.LaunchShareServer) {
        // Opens the send-to-TV dialog only when the first value of isAnyProtectedOrShared is true;
        // otherwise a warning alert explains that no subscriptions can be sent.
        if (mainViewModel.isAnyProtectedOrShared.first()) {
            val configList = mainViewModel.subscriptionsFlow.value ?: emptyList()

            BaseDialogFragment.show(
                supportFragmentManager,
                DialogSubscriptionSendToTVFragment().apply {
                    // Each subscription is serialized to its own JSON string, and the strings are
                    // passed as an array with the share server info.
                    arguments = bundleOf(
                        "config_list" to
                            configList.map { DialogSubscriptionSendToTVFragment.gsonLazy.value.toJson(it) }
                                .toTypedArray(),
                        "socket_server_info" to share.serverInfo,
                    )
                },
                DialogSubscriptionSendToTVFragment.Companion::class.java.name,
                R.id.fragment_container_view,
            )
        } else {
            DialogAlert.show(
                activity = this,
                title = getString(R.string.toast_failure),
                message = getString(R.string.send_to_tv_err_no_subs),
                positiveText = getString(android.R.string.ok),
                contentLayout = R.layout.dialog_alert_warning,
            )
        }
    }

    fun showFailedToReceiveDialog() {
        DialogAlert.show(
            activity = this,
            message = getString(R.string.send_to_tv_failed_to_receive),
            positiveText = getString(android.R.string.ok)
        )
    }

    /*Смена свернутости группы*/
    fun changeExpanded(groupId: String?) {
        /*Если передан id группы*/
        if (groupId != null) {
            /*Ищем группу*/
            val member = mainViewModel.configGroupList
                .firstOrNull { cache -> cache.subId == groupId }
            /*Если группа найдена, меняем и сохраняем значение свернутости*/
            if (member != null) {
                mainViewModel.changeExpanded(member, !member.isExpand)
            }
        }
        /*Загружаем итоговое значение свернутости*/
        val expanded = mainViewModel.loadExpanded()
        /*Переходим в основной поток*/
        lifecycleScope.launchSafely(Dispatchers.Main) {
            /*Текущие лейаут параметры контента*/
            val param =
                binding.mainContent.layoutParams as ViewGroup.MarginLayoutParams
            // Both casts refer to the same layoutParams object, so the margin and the anchor
            // changes land together in one assignment below.
            val paramConstraint =
                binding.mainContent.layoutParams as ConstraintLayout.LayoutParams
            // The two bottom anchors are always set as a pair: one gets a view id and the other
            // -1, so only one anchor is active at a time.
            if (expanded) {
                binding.collapsedPanel.visibility = View.GONE
                binding.expandedBackground.visibility = View.VISIBLE
                /*Обновляем лейаут параметры*/
                param.bottomMargin =
                    resources.getDimension(R.dimen.main_content_padding_secondary)
                        .toInt()
                paramConstraint.bottomToTop = binding.expandedBackground.id
                paramConstraint.bottomToBottom = -1
            } else {
                binding.collapsedPanel.visibility = View.VISIBLE
                binding.expandedBackground.visibility = View.GONE
                /*Обновляем лейаут параметры*/
                param.bottomMargin = 0
                paramConstraint.bottomToBottom = binding.bottomContainer.id
                paramConstraint.bottomToTop = -1
            }
            binding.mainContent.layoutParams = paramConstraint
        }
    }

    /** Sets the geo-files text width as an animator runs. */
    private val geoTextWidthUpdateListener = ValueAnimator.AnimatorUpdateListener {
        val layoutParams = binding.toolbarGeoFilesText.layoutParams
        layoutParams.width = it.animatedValue as Int
        binding.toolbarGeoFilesText.layoutParams = layoutParams
    }

    /**
     * Starts only when the geo background is not visible. It resets the text and the background,
     * then fades the background in while rotating the settings icon to 45°. The fade's end grows
     * the text.
     */
    fun showAnimStartDownload(defaultText: String?) {
        if (binding.toolbarGeoFilesBackground.visibility != View.VISIBLE) {
            // 1. Изменение ширины от 0 до targetWidth - 0.5s
            // 2. Анимация вращения u 45 градусов - 0.5s
            // 1. Настройка начального состояния
            // Убеждаемся, что r и p имеют начальные параметры
            binding.toolbarGeoFilesText.text = ""
            // The text starts empty and GONE so old text cannot show while the background fades in.
            binding.toolbarGeoFilesText.visibility = View.GONE
            // Ширина r — 36dp
            val layoutParams = binding.toolbarGeoFilesBackground.layoutParams
            // 36dp matches the width the end animation restores on close.
            layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                36f,
                resources.displayMetrics
            ).toInt()
            binding.toolbarGeoFilesBackground.layoutParams = layoutParams
            // Анимация вращения u (45 градусов)
            val rotateAnimationStart = RotateAnimation(
                0f, 45f, // Вращение с 0 до 45 градусов
                Animation.RELATIVE_TO_SELF, 0.5f, // pivotX (центр)
                Animation.RELATIVE_TO_SELF, 0.5f  // pivotY (центр)
            ).apply {
                duration = 500
                interpolator = LinearInterpolator()
            }
            // Анимация показа r (fade-in)
            val alphaAnimation = AlphaAnimation(0f, 1f).apply {
                duration = 500
                // Listener для установки финального текста и запуска анимации ширины r
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                        // No-op
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // 1. Устанавливаем текст для geo-файлов
                        val geoFinalString = downloadGeoFilesManager.getGeoFiles().asSequence()
                            .map { file -> if (file?.state == StateDownloadFile.START || file?.state == StateDownloadFile.PROGRESS) File(file.path).name else "" }
                            .firstOrNull { it.isNotEmpty() } ?: defaultText
                        ?: getString(R.string.routing_downloading_geo_files_progress)
                        updateGeoFilesText(geoFinalString)
                        // 2. Скрываем geo_text перед анимацией ширины
                        binding.toolbarGeoFilesText.visibility = View.INVISIBLE
                        // 3. Анимация ширины r.width от 0 до auto (0.5s)
                        binding.toolbarGeoFilesText.measure(
                            View.MeasureSpec.UNSPECIFIED,
                            View.MeasureSpec.UNSPECIFIED
                        )
                        // The text is INVISIBLE rather than GONE, so it still takes part in layout while the target width
                        // is taken.
                        val targetWidth = computeGeoTextMaxWidth()
                        // Grows the text width from 1 to the computed width over 500 ms; the start
                        // listener then narrows the background to 0 and shows the text.
                        ValueAnimator.ofInt(1, targetWidth).apply {
                            duration = 500
                            addUpdateListener(geoTextWidthUpdateListener)
                            addListener(object : AnimatorListenerAdapter() {
                                /**
                                 * When the grow animator starts, the background's width goes to 0 (to the text's end) in place of the 36dp set before the
                                 * fade-in, and the text becomes visible.
                                 */
                                override fun onAnimationStart(animator: Animator) {
                                    val layoutParams = binding.toolbarGeoFilesBackground.layoutParams
                                    layoutParams.width = 0
                                    binding.toolbarGeoFilesBackground.layoutParams = layoutParams
                                    binding.toolbarGeoFilesText.visibility = View.VISIBLE
                                }
                            })
                            start()
                        }
                    }

                    override fun onAnimationStart(animation: Animation) {
                        // The background is made visible as the fade-in starts, or the fade would not be seen.
                        binding.toolbarGeoFilesBackground.visibility = View.VISIBLE
                    }
                })
            }
            binding.toolbarGeoFilesBackground.startAnimation(alphaAnimation) // Показываем r (параллельно вращению u)
            binding.toolbarMainSettings.startAnimation(rotateAnimationStart) // Запускаем вращение u
        }
    }

    fun showAnimEndDownloadNow() {
        // Runs only while the background is visible, so repeated calls don't restart the closing sequence.
        if (binding.toolbarGeoFilesBackground.visibility == View.VISIBLE) {
            //1. Изменение ширины от startWidth до 1 - 0.5s
            //2. Анимация обратного вращения u с 45° до 0° (0.5s)
            //3. Анимация скрытия r с alpha от 1 до 0 (0.5s)
            binding.toolbarGeoFilesText.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            // Measured first, so computeGeoTextMaxWidth starts from the current natural width. The
            // closing takes about 1 s: 500 ms shrink, then 500 ms fade and rotation.
            val startWidth: Int = computeGeoTextMaxWidth()
            // Shrinks from the computed width to 1 over 500 ms. The listener then resets the background and plays
            // the fade-out.
            ValueAnimator.ofInt(startWidth, 1).apply { // Анимация ширины от startWidth до 1
                duration = 500
                addUpdateListener(geoTextWidthUpdateListener)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        // 1. Сброс ширины r
                        val layoutParams = binding.toolbarGeoFilesBackground.layoutParams
                        // Restores the background to 36dp, the same width showAnimStartDownload sets before the opening.
                        layoutParams.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            36f,
                            resources.displayMetrics
                        ).toInt()
                        binding.toolbarGeoFilesBackground.layoutParams = layoutParams
                        // Очищаем текст
                        binding.toolbarGeoFilesText.text = ""
                        binding.toolbarGeoFilesText.visibility = View.GONE
                        // 2. Анимация обратного вращения u с 45° до 0° (0.5s)
                        val rotateAnimationEnd = RotateAnimation(
                            45f, 0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                        ).apply {
                            duration = 500
                            interpolator = LinearInterpolator()
                        }
                        // 3. Анимация скрытия r с alpha от 1 до 0 (0.5s)
                        val alphaAnimationEnd = AlphaAnimation(1.0f, 0.0f).apply {
                            duration = 500
                            setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationRepeat(animation: Animation?) {
                                    // No-op
                                }

                                /**
                                 * Hides the background when the fade-out ends; the view animation alone leaves it visible afterwards.
                                 */
                                override fun onAnimationEnd(animation: Animation) {
                                    binding.toolbarGeoFilesBackground.visibility = View.GONE
                                }

                                override fun onAnimationStart(animation: Animation?) {
                                    // No-op
                                }
                            })
                        }
                        // Fade and rotation start together and each take 500 ms. The fade's listener hides the background when
                        // it finishes.
                        binding.toolbarGeoFilesBackground.startAnimation(alphaAnimationEnd)
                        binding.toolbarMainSettings.startAnimation(rotateAnimationEnd)
                    }
                })
                start()
            }
        }
    }
}

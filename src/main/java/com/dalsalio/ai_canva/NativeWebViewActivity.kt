/*
 * Hosts a web page in a full-screen WebView seeded from Intent extras (URL, colors, saved storage,
 * cookies, access token), and returns the page's storage and cookies as the activity result on
 * exit. onCreate builds the views and posts startLoading, which wipes web data, injects cookies
 * and loads the URL. The first onPageFinished seeds localStorage, samples page colors for the bar
 * strips, installs a fetch wrapper and may force landscape. The insets listener, the keyboard
 * listener and applyOrientationLayout all edit the same WebView margins. A heartbeat and onPause
 * store snapshots under saveId, and two JavaScript interfaces serve a membership dialog and
 * background AI requests.
 */
package com.dalsalio.ai_canva

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single activity that owns the WebView, its colored bar strips, its overlays and the JavaScript
 * bridges. Most fields are used on the main thread; pageUrl, url, accessToken and aiEndpoint are
 * also read by the AI request worker thread.
 */
class NativeWebViewActivity : AppCompatActivity() {

    /**
     * EXTRA_* names are the keys read from the launching Intent in onCreate; the KEY_* names below
     * are the extras put into the result Intent.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SAVE_ID = "saveId"
        const val EXTRA_LOCAL_STORAGE = "localStorage"
        const val EXTRA_COOKIE_DATA = "cookieData"
        const val EXTRA_TOP_COLOR = "topColor"
        const val EXTRA_BOTTOM_COLOR = "bottomColor"
        const val EXTRA_FORCE_LANDSCAPE = "forceLandscape"
        const val EXTRA_ACCESS_TOKEN = "accessToken"
        const val EXTRA_AI_ENDPOINT = "aiEndpoint"

        /**
         * Result extra keys written by finishWithResult. They have the same string values as
         * EXTRA_LOCAL_STORAGE and EXTRA_COOKIE_DATA, so a result Intent's extras can be passed
         * back as launch extras unchanged.
         */
        const val KEY_LOCAL_STORAGE = "localStorage"
        const val KEY_COOKIE_DATA = "cookieData"
        /**
         * Period of the save heartbeat. At 15000 ms a snapshot is taken every 15 s, the first one
         * 15 s after the first page load finishes.
         */
        const val HEARTBEAT_INTERVAL_MS = 15000L
        /**
         * If the first onPageFinished has not arrived 55 s after startLoading, onLoadTimeout shows
         * a toast and closes the activity 1.5 s later.
         */
        const val LOAD_TIMEOUT_MS = 55000L

        // 特殊 URL Scheme 处理（app 跳转链接）
        val APP_SCHEMES = listOf(
            // QQ 系列
            "mqq://", "mqqapi://", "mqqwpa://", "mqqbrowser://",
            "mttbrowser://", "mqqopensdkapi://",
            // QQ 登录（注意：这些不应该用 WebView 加载，应该交给系统处理）
            "wtloginmqq://", "wtloginmqq2://", "wtloginmqq3://",
            "mqqopensdkssologin://", "mqqconnect://", "mqqsecure://",
            // 微信系列
            "weixin://", "wechat://", "wxpay://",
            // 支付宝系列
            "alipay://", "alipays://",
            // 微博系列
            "sinaweibo://", "weibo://",
            // 淘宝 / 京东
            "tbopen://", "taobao://", "openapp.jdmobile://",
            // 抖音
            "snssdk://", "aweme://",
            // 快手
            "kwai://",
            // 哔哩哔哩
            "bilibili://"
        )
    }

    /**
     * Bearer token from the launch Intent. injectAiBridge embeds it into the page and
     * performAiRequest sends it in the Authorization header. Null or empty means the page sees a
     * null token and hasToken returns false.
     */
    private var accessToken: String? = null
    /**
     * Optional AI request URL. When it is null, performAiRequest posts to its built-in default
     * endpoint instead.
     */
    private var aiEndpoint: String? = null

    /**
     * Main-looper handler that carries every delayed step: the cookie-then-load delay, the load
     * timeout, toast dismissal, the heartbeat and AI callbacks. onDestroy drops all of its pending
     * posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-reposting heartbeat runnable. It is non-null only between startHeartbeat and
     * stopHeartbeat.
     */
    private var heartbeatTask: Runnable? = null

    /**
     * Kept so that removeLayoutListener can detach the same listener instance from the content
     * view's tree observer.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Last storage JSON stored by saveLocalStorage. finishWithResult returns it when the exit-time
     * snapshot comes back null, empty or "null".
     */
    private var savedLocalStorage: String? = null
    /**
     * Last cookie JSON built by saveCookies. extractCookieJson returns it when the live cookie
     * store cannot be read at exit.
     */
    private var fallbackCookieData: String? = null

    private lateinit var webView: WebView
    private lateinit var topBarView: View
    private lateinit var bottomBarView: View
    /**
     * A single strip that updateSideSafeArea moves to the left or right edge with gravity, so it
     * never covers both cutout sides at once.
     */
    private lateinit var sideBarView: View  // Side safe area (landscape black bar)
    private lateinit var loadingView: View
    /**
     * Null when no toast is on screen. showToast removes any current one first, so at most one
     * toast is attached.
     */
    private var toastView: View? = null
    private lateinit var rootLayout: FrameLayout

    private var forceLandscape = false
    /**
     * Mirrors the current orientation. initWindow sets it from resources, switchToLandscape sets
     * it early, and onConfigurationChanged keeps it in step. It picks the branch taken in
     * applyOrientationLayout, updateBottomSafeArea and the insets listener.
     */
    private var isLandscape = false
    private lateinit var windowInsetsController: WindowInsetsControllerCompat

    /**
     * Cutout safe widths from the latest window insets (API 28 and up). Both stay zero until the
     * insets listener reports a cutout.
     */
    private var safeInsetLeft = 0
    private var safeInsetRight = 0

    private var saveId: String? = null
    /**
     * Launch storage as JSON object text. It is pasted verbatim into injected scripts as a
     * JavaScript object literal, so it must be a valid literal such as {"level":"3"}.
     */
    private var localStorageData: String? = null
    private var cookieData: String? = null
    private var topColor = Color.BLACK
    private var bottomColor = Color.BLACK
    /**
     * Current bottom system bar height in pixels. It starts as the resource navigation bar height
     * and is then replaced by the live inset from the insets listener.
     */
    private var bottomInset = 0
    /**
     * Last known keyboard state. handleLayoutChange compares against it, so it acts only on a
     * shown/hidden transition and not on every layout pass.
     */
    private var keyboardVisible = false
    /**
     * Set by the first onPageFinished and never cleared. It makes the first-load work run once,
     * stops resetLocalStorage on later navigations and turns the load timeout into a no-op.
     */
    private var pageLoaded = false
    /**
     * Time of the last back press that showed the exit hint. A second press within 2000 ms of it
     * exits.
     */
    private var lastBackPressMillis = 0L
    /**
     * Start URL. Its host is the reference for cookie save and extract, and for the same-site
     * check on AI requests.
     */
    private var url = ""
    /**
     * Written on the main thread by onPageStarted and read by the AI worker thread, hence
     * volatile. It stays null until the first page starts.
     */
    @Volatile private var pageUrl: String? = null
    private var title = ""

    /**
     * Reads every launch extra first, because the window and layout steps below use the colors and
     * the landscape flag.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = intent.getStringExtra(EXTRA_URL) ?: ""
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        saveId = intent.getStringExtra(EXTRA_SAVE_ID)
        localStorageData = intent.getStringExtra(EXTRA_LOCAL_STORAGE)
        cookieData = intent.getStringExtra(EXTRA_COOKIE_DATA)
        topColor = intent.getIntExtra(EXTRA_TOP_COLOR, Color.BLACK)
        bottomColor = intent.getIntExtra(EXTRA_BOTTOM_COLOR, Color.BLACK)
        forceLandscape = intent.getBooleanExtra(EXTRA_FORCE_LANDSCAPE, false)
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN)
        aiEndpoint = intent.getStringExtra(EXTRA_AI_ENDPOINT)

        // Without a URL there is nothing to show, so the activity closes before any view or
        // WebView is created. onDestroy copes with this: webView is guarded by isInitialized, and
        // the listener and heartbeat are still null.
        if (url.isEmpty()) {
            finish()
            return
        }

        android.util.Log.d("NativeWebView", "Received topColor: $topColor (0x${Integer.toHexString(topColor)})")
        android.util.Log.d("NativeWebView", "Received bottomColor: $bottomColor (0x${Integer.toHexString(bottomColor)})")

        // The order matters. initWindow creates windowInsetsController and sets isLandscape,
        // setupLayout creates the views, and applyOrientationLayout needs both to set the initial
        // bar visibility and margins.
        initWindow()
        setupLayout()
        applyOrientationLayout()  // 设置初始布局
        // A forced-landscape launch requests sensor landscape right away, so the layout is already
        // landscape before the page starts loading.
        if (forceLandscape) switchToLandscape()
        // Posting defers WebView setup and loading until after onCreate returns and the root
        // layout is attached to the window.
        rootLayout.post {
            startLoading()
        }
    }

    /**
     * Draws edge to edge, including into short-edge cutouts on API 28 and up, with transparent
     * system bars. The colored strips from setupLayout then fill the areas behind those bars.
     */
    private fun initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // Controller used to hide and show the system bars and to flip the contrast of their
        // icons.
        windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        // Detect initial orientation
        isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Stacks five views in one FrameLayout, back to front: the WebView, the top strip, the bottom
     * strip, the side strip and the loading cover. Later children draw on top, and the loading
     * cover also has the highest elevation.
     */
    private fun setupLayout() {
        rootLayout = FrameLayout(this)
        rootLayout.setBackgroundColor(topColor)

        // These resource-based heights are only the starting values. The insets listener later
        // corrects the bottom value, while the top strip keeps this height.
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()
        bottomInset = navigationBarHeight

        android.util.Log.d("NativeWebView", "setupLayout: statusBarHeight=$statusBarHeight, initialNavBarHeight=$navigationBarHeight")

        topBarView = View(this).apply {
            setBackgroundColor(topColor)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight
            ).apply { topMargin = 0 }
        }

        bottomBarView = View(this).apply {
            setBackgroundColor(bottomColor)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                navigationBarHeight
            ).apply {
                gravity = Gravity.BOTTOM
            }
        }

        // Side safe area view - used in landscape for the notch area only
        sideBarView = View(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                0,  // Width set dynamically by updateSideSafeArea
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.START
            }
            visibility = View.GONE  // Initially hidden
        }

        // The WebView is inset by the two strip heights so page content starts below the status
        // bar strip. It stays invisible until the first page colors have been applied.
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                topMargin = statusBarHeight
                bottomMargin = navigationBarHeight
            }
            visibility = View.INVISIBLE
        }

        // Full-screen cover in the top color with a spinner. The callback passed to
        // fetchPageColors hides it after the first load.
        loadingView = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(topColor)
            elevation = 100f
            addView(ProgressBar(this@NativeWebViewActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER }
                indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#FFC107"))
                // Hardware layer for the progress indicator
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            })
        }

        rootLayout.addView(webView)
        rootLayout.addView(topBarView)
        rootLayout.addView(bottomBarView)
        rootLayout.addView(sideBarView)
        rootLayout.addView(loadingView)

        setContentView(rootLayout)
        // Attached after setContentView so the listener is on the root that actually receives the
        // window insets.
        setupInsetsListener()
    }

    /**
     * Settings and the client must be set before any load. The keyboard listener and the timeout
     * start here, and the URL loads only after web data is wiped and cookies are re-injected.
     */
    private fun startLoading() {
        configureWebView()
        setupKeyboardListener()
        scheduleLoadTimeout()
        clearWebDataThen { loadInitialUrl() }
    }

    /**
     * Wipes all WebView storage, cache, history and every cookie, then injects the launch cookies
     * and runs action 50 ms later. The delay leaves time for the asynchronous cookie removal to
     * complete before the new cookies are written.
     */
    private fun clearWebDataThen(action: () -> Unit) {
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        webView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        handler.postDelayed({
            injectCookies()
            action()
        }, 50)
    }

    private fun loadInitialUrl() {
        webView.loadUrl(url)
    }

    /**
     * This timeout is never cancelled when the page loads. onLoadTimeout checks pageLoaded
     * instead, and onDestroy removes the post if the activity closes first.
     */
    private fun scheduleLoadTimeout() {
        handler.postDelayed({ onLoadTimeout() }, LOAD_TIMEOUT_MS)
    }

    /**
     * Does nothing once the first page has finished. Otherwise it shows a timeout toast and
     * finishes after 1500 ms without returning any result extras.
     */
    private fun onLoadTimeout() {
        if (!pageLoaded) {
            showToast("访问超时")
            handler.postDelayed({ finish() }, 1500)
        }
    }

    /**
     * JavaScript and DOM storage are needed by the injected scripts and the localStorage
     * snapshots. Zoom is disabled, media may autoplay without a user gesture, file access is off
     * and content URIs are allowed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = false
            allowContentAccess = true
        }

        // Hardware layer for the WebView
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The page reaches these objects as window.FlutterBridge and window.NativeAiBridge. The
        // fetch wrapper from injectAiBridge calls FlutterBridge.showInsufficientTokensDialog.
        webView.addJavascriptInterface(FlutterBridgeInterface(), "FlutterBridge")
        webView.addJavascriptInterface(AiBridgeInterface(), "NativeAiBridge")

        webView.webViewClient = object : WebViewClient() {
            // Runs its work on the first finished load only: seed localStorage, read the page
            // colors (the WebView is revealed in the callback), inject the style and the fetch
            // wrapper, maybe detect landscape, and start the heartbeat when there is a save slot.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!pageLoaded) {
                    pageLoaded = true
                    injectLocalStorage()
                    // The WebView stays hidden until the bar colors match the page.
                    // applyPageColors also invokes this callback on failure, so the loading cover
                    // still goes away.
                    fetchPageColors {
                        runOnUiThread {
                            webView.visibility = View.VISIBLE
                            loadingView.visibility = View.GONE
                        }
                    }
                    injectOverscrollFix()
                    injectAiBridge()
                    // A forced-landscape launch skips detection because the layout is already
                    // landscape.
                    if (!forceLandscape) detectLandscapeNeeds()
                    // Start the periodic save if there is a save slot
                    if (saveId != null) {
                        startHeartbeat()
                    }
                }
            }

            // Every page start records the URL for the AI host check. Before the first finish,
            // each start also clears storage and reseeds it from localStorageData.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageUrl = url
                if (!pageLoaded) resetLocalStorage()
            }

            // Only main-frame failures show a toast. Subresource errors are ignored, and the page
            // is not closed in either case.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    runOnUiThread { showToast("加载失败") }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                android.util.Log.d("NativeWebView", "shouldOverrideUrlLoading: $url")

                if (isAppSchemeUrl(url)) {
                    return launchSpecialScheme(url)
                }

                if (url.startsWith("intent://")) {
                    return handleIntentUri(url)
                }

                // 未知协议（非 http/https/about/javascript），尝试用系统 Intent 处理
                if (!url.startsWith("http://") && !url.startsWith("https://") &&
                    !url.startsWith("about:") && !url.startsWith("javascript:")) {
                    // The URL is consumed even when no activity accepts it, so the WebView never
                    // tries to render an unknown scheme.
                    android.util.Log.d("NativeWebView", "Unknown scheme, trying system: $url")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        // 系统也无法处理，忽略
                        android.util.Log.d("NativeWebView", "Scheme ignored (no handler): $url")
                    }
                    return true  // 始终返回 true
                }

                return false
            }
        }

        // Default chrome client, with no custom handling of dialogs, permissions or full screen.
        webView.webChromeClient = WebChromeClient()
    }

    /**
     * Every global layout pass of the content view re-checks the keyboard state through
     * handleLayoutChange. The listener is kept in a field so onDestroy can remove it.
     */
    private fun setupKeyboardListener() {
        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            handleLayoutChange(contentView)
        }
        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Treats the keyboard as shown when the part of the root below the visible frame exceeds 15%
     * of the root height. Example: a 2400 px root with a visible frame ending at 1500 px gives 900
     * px, which is above 360 px, so the WebView's bottom margin becomes 900 and the bottom strip
     * hides.
     */
    private fun handleLayoutChange(contentView: View) {
        val rect = Rect()
        contentView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = contentView.rootView.height
        val keypadHeight = screenHeight - rect.bottom
        val isVisible = keypadHeight > screenHeight * 0.15

        // Only transitions act. On hide, updateBottomSafeArea restores the margin and the strip
        // for the current orientation and inset.
        if (isVisible != keyboardVisible) {
            keyboardVisible = isVisible
            if (isVisible) {
                val lp = webView.layoutParams as FrameLayout.LayoutParams
                lp.bottomMargin = keypadHeight
                webView.layoutParams = lp
                bottomBarView.visibility = View.GONE
            } else {
                // Keyboard hidden, restore bottom safe area
                updateBottomSafeArea()
            }
        }
    }

    /**
     * Tracks the live bottom system bar inset and, on API 28 and up, the cutout's left and right
     * safe insets. It reapplies the bottom layout or the side layout whenever these values matter.
     */
    private fun setupInsetsListener() {
        rootLayout.setOnApplyWindowInsetsListener { view, insets ->
            val bottom = WindowInsetsCompat.toWindowInsetsCompat(insets)
                .getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // The comparison skips relayout when the inset is unchanged. In landscape,
            // updateBottomSafeArea still hides the strip whatever the new value is.
            if (bottom != bottomInset) {
                bottomInset = bottom
                android.util.Log.d("NativeWebView", "Bottom inset changed: $bottomInset")
                updateBottomSafeArea()
            }
            // Check for display cutout (mainly for landscape mode on notched devices)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // When no cutout is reported, the previous safe insets are left as they were.
                val cutout = insets.displayCutout
                if (cutout != null) {
                    safeInsetLeft = cutout.safeInsetLeft
                    safeInsetRight = cutout.safeInsetRight
                    android.util.Log.d("NativeWebView", "WindowInsets cutout: left=$safeInsetLeft, right=$safeInsetRight, isLandscape=$isLandscape")
                    if (isLandscape) {
                        updateSideSafeArea()
                    }
                }
            }
            // The insets are returned unchanged so child views still receive them.
            insets
        }
    }

    /**
     * Reads the framework dimension, not a live inset, and returns 0 when the resource is missing.
     * It gives the starting bottom inset and the toast placement.
     */
    private fun getNavigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * The same lookup for the status bar height, which sizes the top strip and the portrait top
     * margin.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Handles three cases. Landscape hides the bottom strip and zeroes the WebView's bottom
     * margin. Portrait with a positive inset sizes the strip to that inset and gives the WebView
     * the same margin. Portrait with a zero inset hides the strip and zeroes the margin.
     */
    private fun updateBottomSafeArea() {
        android.util.Log.d("NativeWebView", "updateBottomSafeArea: isLandscape=$isLandscape, actualBottomInset=$bottomInset")
        if (isLandscape) {
            // Landscape mode: hide bottom bar
            bottomBarView.visibility = View.GONE
            val lp = webView.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.bottomMargin = 0
                webView.layoutParams = lp
            }
        } else if (bottomInset > 0) {
            android.util.Log.d("NativeWebView", "updateBottomSafeArea: showing bottomBar with height=$bottomInset")
            bottomBarView.visibility = View.VISIBLE
            val lp = bottomBarView.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.height = bottomInset
                bottomBarView.layoutParams = lp
            }
            val webLp = webView.layoutParams as? FrameLayout.LayoutParams
            if (webLp != null) {
                webLp.bottomMargin = bottomInset
                webView.layoutParams = webLp
                android.util.Log.d("NativeWebView", "updateBottomSafeArea: webView bottomMargin set to $bottomInset")
            }
        } else {
            android.util.Log.d("NativeWebView", "updateBottomSafeArea: hiding bottomBar, no bottom inset")
            bottomBarView.visibility = View.GONE
            val lp = webView.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.bottomMargin = 0
                webView.layoutParams = lp
            }
        }
    }

    /**
     * Replaces any current toast with a rounded pill above the bottom area. Its bottom margin is
     * the navigation bar resource height plus 100 dp; with 126 px and density 3 that is 126 + 300
     * = 426 px.
     */
    private fun showToast(message: String, duration: Long = 2000) {
        toastView?.let { rootLayout.removeView(it) }

        val navBarHeight = getNavigationBarHeight()
        val density = resources.displayMetrics.density

        toastView = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = navBarHeight + (100 * density).toInt()
            }
            addView(TextView(this@NativeWebViewActivity).apply {
                text = message
                setTextColor(Color.WHITE)
                textSize = 14f
                val hPad = (20 * density).toInt()
                val vPad = (10 * density).toInt()
                setPadding(hPad, vPad, hPad, vPad)
                background = GradientDrawable().apply {
                    setColor(Color.argb(204, 0, 0, 0))
                    cornerRadius = 100 * density
                }
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER }
            })
        }
        rootLayout.addView(toastView)
        val shownToast = toastView
        // The identity check stops an older timer from removing a newer toast that was shown
        // before it fired.
        handler.postDelayed({ if (toastView === shownToast) dismissToast() }, duration)
    }

    private fun dismissToast() {
        toastView?.let {
            rootLayout.removeView(it)
            toastView = null
        }
    }

    /**
     * 显示会员订阅引导弹窗（原生高贵风格）
     */
    private fun showMembershipDialog() {
        // Builds the whole prompt in code: a white rounded card with a gold star badge, a title, a
        // description, three perk columns and a subscribe button, with a round close button below
        // the card.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
            .create()

        // 根容器
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // 内容卡片
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpToPx(24), dpToPx(32), dpToPx(24), dpToPx(24))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPx(20).toFloat()
            }
            elevation = dpToPx(24).toFloat()
        }

        // 金色标签背景
        val badgeBackground = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(72), dpToPx(72))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                colors = intArrayOf(Color.parseColor("#FFD700"), Color.parseColor("#FF9500"))
                orientation = GradientDrawable.Orientation.TL_BR
            }
            elevation = dpToPx(8).toFloat()
        }

        // 星星图标
        val starText = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            text = "★"
            setTextColor(Color.WHITE)
            textSize = 32f
        }
        badgeBackground.addView(starText)
        card.addView(badgeBackground)

        // 间距
        card.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(20)) })

        // 标题
        val titleText = TextView(this).apply {
            text = "没有互动额度啦"
            setTextColor(Color.parseColor("#1A1A1A"))
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        card.addView(titleText)

        card.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(8)) })

        // 描述
        val descText = TextView(this).apply {
            text = "额度耗尽，无法继续体验互动\n订阅黄金砖块，500w额度畅玩"
            setTextColor(Color.parseColor("#999999"))
            textSize = 13f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.5f)
        }
        card.addView(descText)

        card.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(24)) })

        // 特权列表
        val perksLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // 特权项
        val perks = listOf("⚡" to "500w额度", "🧠" to "深度记忆", "🚀" to "极速响应")
        // A 24 dp spacer goes between items only, so three perks give two spacers.
        perks.forEachIndexed { index, perk ->
            val perkItem = createBadge(perk.first, perk.second)
            perksLayout.addView(perkItem)
            if (index < perks.size - 1) {
                perksLayout.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(dpToPx(24), 0) })
            }
        }
        card.addView(perksLayout)

        card.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(24)) })

        // CTA 按钮
        val ctaButton = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52))
            text = "✨ 立即订阅黄金砖块"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                colors = intArrayOf(Color.parseColor("#FFD700"), Color.parseColor("#FF9500"))
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
                cornerRadius = dpToPx(26).toFloat()
            }
            elevation = dpToPx(4).toFloat()
            // Subscribing returns RESULT_OK with only the openMembership flag and finishes
            // directly. This exit does not go through finishWithResult, so no storage or cookie
            // extras are added.
            setOnClickListener {
                dialog.dismiss()
                // 通过 Intent 通知调用方打开会员界面，然后关闭当前 Activity
                val resultIntent = Intent().apply {
                    putExtra("openMembership", true)
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
        card.addView(ctaButton)

        container.addView(card)

        // 间距
        container.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(20)) })

        // 关闭按钮
        val closeButton = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(44), dpToPx(44))
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#26FFFFFF"))
                setStroke(dpToPx(2), Color.parseColor("#66FFFFFF"))
            }
            // Closing only dismisses the dialog. A touch outside it does the same, because the
            // dialog is cancelable on outside touch.
            setOnClickListener { dialog.dismiss() }
        }
        container.addView(closeButton)

        dialog.setView(container)
        // The dialog window's background is transparent, so only the rounded card and the close
        // button are visible.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        // The width is set after show() to 85% of the screen width; a 1080 px wide screen gives
        // 918 px.
        dialog.show()

        // 设置对话框宽度
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * One perk column: a 56 dp rounded square with the icon centered, an 8 dp gap, then a bold
     * label.
     */
    private fun createBadge(icon: String, label: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL

            val iconBg = FrameLayout(this@NativeWebViewActivity).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(56), dpToPx(56))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#FFF8E1"))
                    cornerRadius = dpToPx(16).toFloat()
                }
            }

            val iconText = TextView(this@NativeWebViewActivity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
                text = icon
                setTextColor(Color.parseColor("#FF9500"))
                textSize = 24f
            }
            iconBg.addView(iconText)
            addView(iconBg)

            addView(View(this@NativeWebViewActivity).apply { layoutParams = LinearLayout.LayoutParams(0, dpToPx(8)) })

            addView(TextView(this@NativeWebViewActivity).apply {
                text = label
                setTextColor(Color.parseColor("#CC1A1A1A"))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            })
        }
    }

    /**
     * dp 转 px
     */
    private fun dpToPx(dp: Int): Int {
        // Converts with the display density and truncates the result; 24 dp at density 2.75 gives
        // 66 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * For each edge, takes the elements at the horizontal center, 2 px from the top and 2 px from
     * the bottom of the viewport, and uses the first one with a non-transparent computed
     * background. Top defaults to black and bottom to the top color. The JSON result goes to
     * applyPageColors.
     */
    private fun fetchPageColors(callback: (() -> Unit)? = null) {
        webView.evaluateJavascript(
            """
            (function() {
                function isValidColor(color) {
                    return color && color !== 'rgba(0, 0, 0, 0)' && color !== 'transparent';
                }
                
                var topColor = 'rgb(0, 0, 0)';
                var topElements = document.elementsFromPoint(window.innerWidth / 2, 2);
                for (var i = 0; i < topElements.length; i++) {
                    var bg = window.getComputedStyle(topElements[i]).backgroundColor;
                    if (isValidColor(bg)) { topColor = bg; break; }
                }
                
                var bottomColor = topColor;
                var bottomElements = document.elementsFromPoint(window.innerWidth / 2, window.innerHeight - 2);
                for (var i = 0; i < bottomElements.length; i++) {
                    var bg = window.getComputedStyle(bottomElements[i]).backgroundColor;
                    if (isValidColor(bg)) { bottomColor = bg; break; }
                }
                
                return JSON.stringify({ top: topColor, bottom: bottomColor });
            })();
            """.trimIndent()
        ) { result -> applyPageColors(callback, result) }
    }

    /**
     * evaluateJavascript returns the script's string as a JSON string literal, so the outer quotes
     * are trimmed and escaped quotes restored before parsing; "{\"top\":\"rgb(1, 2, 3)\"}" becomes
     * {"top":"rgb(1, 2, 3)"}. A null result or any exception skips recoloring but still runs the
     * callback.
     */
    private fun applyPageColors(callback: (() -> Unit)?, result: String?) {
        try {
            if (result != null) {
                val cleaned = result.trim('"').replace("\\\"", "\"")
                val json = JSONObject(cleaned)
                val top = json.optString("top", "rgb(0,0,0)")
                val bottom = json.optString("bottom", "rgb(0,0,0)")
                topColor = parseRgbColor(top)
                bottomColor = parseRgbColor(bottom)
                runOnUiThread { applyBarColors(callback) }
            } else {
                callback?.invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.invoke()
        }
    }

    /**
     * Takes the first three integers of an rgb() or rgba() string and drops any alpha, so
     * "rgba(10, 20, 30, 0.5)" gives an opaque rgb(10, 20, 30). Any other text gives black.
     */
    private fun parseRgbColor(rgb: String): Int {
        val pattern = """rgba?\((\d+),\s*(\d+),\s*(\d+)""".toRegex()
        val match = pattern.find(rgb)
        return if (match != null) {
            Color.rgb(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt())
        } else Color.BLACK
    }

    /**
     * Recolors both strips and the loading cover, updates the icon contrast, then continues with
     * the caller's step.
     */
    private fun applyBarColors(callback: (() -> Unit)?) {
        topBarView.setBackgroundColor(topColor)
        bottomBarView.setBackgroundColor(bottomColor)
        loadingView.setBackgroundColor(topColor)
        updateSystemBarIcons()
        callback?.invoke()
    }

    // region Landscape Detection

    private fun detectLandscapeNeeds() {
        // Flags landscape when any one check holds: the document is more than 1.2 times wider than
        // tall; a canvas is wider than tall and over 400 px wide; a readable stylesheet rule has
        // media text containing "landscape"; the viewport meta sets a width above 800; or
        // window.__landscapeLockRequested is set. Example: 1300 by 1000 gives 1300 > 1200, so
        // landscape. Unreadable stylesheets are skipped.
        webView.evaluateJavascript(
            """
            (function() {
                // 1. 检测网页设计宽高比（viewport 或 body 尺寸）
                var docWidth = Math.max(
                    document.documentElement.scrollWidth,
                    document.body.scrollWidth,
                    document.documentElement.offsetWidth
                );
                var docHeight = Math.max(
                    document.documentElement.scrollHeight,
                    document.body.scrollHeight,
                    document.documentElement.offsetHeight
                );
                
                // 2. 检测 Canvas 元素（游戏通常用 Canvas）
                var canvases = document.querySelectorAll('canvas');
                var hasLandscapeCanvas = false;
                for (var i = 0; i < canvases.length; i++) {
                    var c = canvases[i];
                    if (c.width > c.height && c.width > 400) {
                        hasLandscapeCanvas = true;
                        break;
                    }
                }
                
                // 3. 检测 CSS media query 是否有 landscape 专属样式
                var hasLandscapeMedia = false;
                try {
                    var sheets = document.styleSheets;
                    for (var i = 0; i < sheets.length; i++) {
                        try {
                            var rules = sheets[i].cssRules || sheets[i].rules;
                            if (!rules) continue;
                            for (var j = 0; j < rules.length; j++) {
                                var rule = rules[j];
                                if (rule.media && rule.media.mediaText && 
                                    rule.media.mediaText.indexOf('landscape') !== -1) {
                                    hasLandscapeMedia = true;
                                    break;
                                }
                            }
                        } catch(e) {}
                        if (hasLandscapeMedia) break;
                    }
                } catch(e) {}
                
                // 4. 检测 viewport meta 是否暗示横屏
                var viewport = document.querySelector('meta[name="viewport"]');
                var viewportHint = false;
                if (viewport) {
                    var content = viewport.getAttribute('content') || '';
                    // 如果设置了固定宽度且较大，可能是横屏游戏
                    var widthMatch = content.match(/width=(\d+)/);
                    if (widthMatch && parseInt(widthMatch[1]) > 800) {
                        viewportHint = true;
                    }
                }
                
                // 5. 检测 screen.orientation.lock 调用（通过覆盖检测）
                var orientationLockCalled = window.__landscapeLockRequested || false;
                
                // 综合判断：网页设计宽 > 高 * 1.2，或有横屏 Canvas，或有 landscape 媒体查询
                var needsLandscape = (docWidth > docHeight * 1.2) || 
                                     hasLandscapeCanvas || 
                                     hasLandscapeMedia ||
                                     viewportHint ||
                                     orientationLockCalled;
                
                return JSON.stringify({
                    needsLandscape: needsLandscape,
                    docWidth: docWidth,
                    docHeight: docHeight,
                    hasLandscapeCanvas: hasLandscapeCanvas,
                    hasLandscapeMedia: hasLandscapeMedia,
                    viewportHint: viewportHint
                });
            })();
            """.trimIndent()
        ) { result -> handleLandscapeDetection(result) }
    }

    /**
     * Unwraps the result the same way as applyPageColors. It only ever switches to landscape,
     * never back, and a parse failure is logged and ignored.
     */
    private fun handleLandscapeDetection(result: String?) {
        if (result != null) {
            try {
                val cleaned = result.trim('"').replace("\\\"", "\"")
                val json = JSONObject(cleaned)
                val needsLandscape = json.optBoolean("needsLandscape", false)

                android.util.Log.d("NativeWebView", "Landscape detection: $cleaned")

                if (needsLandscape && !isLandscape) {
                    runOnUiThread {
                        switchToLandscape()
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("NativeWebView", "Error detecting landscape: ${e.message}")
            }
        }
    }

    /**
     * Sets isLandscape before the configuration change arrives, so applyOrientationLayout switches
     * at once and onConfigurationChanged later finds no difference. Setting forceLandscape also
     * stops first-load detection from running if it has not run yet.
     */
    private fun switchToLandscape() {
        // Force landscape orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        forceLandscape = true
        isLandscape = true

        applyOrientationLayout()
    }

    // endregion

    /**
     * Configure immersive mode layout based on orientation.
     */
    private fun applyOrientationLayout() {
        // In landscape, system bars are hidden but can be revealed by a swipe, both strips are
        // hidden, the vertical margins are zeroed and the cutout side is handled. In portrait,
        // bars are shown, the top strip returns with the status bar top margin, side margins are
        // cleared and the bottom goes to updateBottomSafeArea. Icon contrast is updated after
        // either branch.
        if (isLandscape) {
            // Landscape mode: hide top bar and system bars
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            topBarView.visibility = View.GONE
            // Hide FrameLayout bottom bar - side bars handled by updateSideSafeArea()
            bottomBarView.visibility = View.GONE
            // Set margins for safe area, side bars added by updateSideSafeArea()
            (webView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                topMargin = 0
                bottomMargin = 0
                webView.layoutParams = this
            }
            // Update side safe areas (show bars only if there's an actual cutout)
            updateSideSafeArea()
        } else {
            // Portrait mode: show top bar, bottom bar managed by updateBottomSafeArea()
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            topBarView.visibility = View.VISIBLE
            // Hide side bar in portrait mode
            sideBarView.visibility = View.GONE
            (webView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                topMargin = getStatusBarHeight()
                leftMargin = 0  // Clear landscape margins
                rightMargin = 0
                webView.layoutParams = this
            }
            // Bottom safe area depends on the bottom inset
            updateBottomSafeArea()
        }
        updateSystemBarIcons()
    }

    /**
     * Update left/right safe areas for landscape mode.
     * Shows black bars on the left or right side if there's a camera cutout.
     */
    private fun updateSideSafeArea() {
        // The left cutout wins when both sides report one. The strip then sits at that edge and
        // the WebView is shifted by the same width; a safeInsetLeft of 120 gives a 120 px black
        // strip and a leftMargin of 120.
        if (safeInsetLeft > 0) {
            // Camera cutout on left side
            sideBarView.visibility = View.VISIBLE
            (sideBarView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                width = safeInsetLeft
                gravity = Gravity.START
                sideBarView.layoutParams = this
            }
            sideBarView.setBackgroundColor(Color.BLACK)
            (webView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                leftMargin = safeInsetLeft
                rightMargin = 0
                webView.layoutParams = this
            }
        } else if (safeInsetRight > 0) {
            // Camera cutout on right side
            sideBarView.visibility = View.VISIBLE
            (sideBarView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                width = safeInsetRight
                gravity = Gravity.END
                sideBarView.layoutParams = this
            }
            sideBarView.setBackgroundColor(Color.BLACK)
            (webView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                leftMargin = 0
                rightMargin = safeInsetRight
                webView.layoutParams = this
            }
        } else {
            // No cutout, hide side bars
            sideBarView.visibility = View.GONE
            (webView.layoutParams as? FrameLayout.LayoutParams)?.apply {
                leftMargin = 0
                rightMargin = 0
                webView.layoutParams = this
            }
        }
    }

    /**
     * Only a real orientation flip re-runs the layout. Other configuration changes leave it alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val isNowLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE

        if (isNowLandscape != isLandscape) {
            isLandscape = isNowLandscape
            applyOrientationLayout()
        }
    }

    /**
     * Requests light bar appearance, meaning dark icons, over a light strip color, and the reverse
     * over a dark one.
     */
    private fun updateSystemBarIcons() {
        windowInsetsController.isAppearanceLightStatusBars = !isDarkColor(topColor)
        windowInsetsController.isAppearanceLightNavigationBars = !isDarkColor(bottomColor)
    }

    /**
     * Perceived brightness with integer weights 299/587/114 over 1000; a result below 128 counts
     * as dark. Example: rgb(255, 193, 7) gives (76245 + 113291 + 798) / 1000 = 190, so the color
     * is not dark.
     */
    private fun isDarkColor(color: Int): Boolean {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128
    }

    /**
     * Ignores null, empty and the literal "null". Otherwise it strips the JSON string quotes and
     * turns escaped backslashes and quotes back into plain ones, so "{\"a\":\"1\"}" is stored as
     * {"a":"1"}. The text is kept in memory and in the "webview_saves" preferences under "save_"
     * plus saveId.
     */
    private fun saveLocalStorage(data: String?) {
        if (data == null || data == "null" || data.isEmpty()) return
        val cleaned = if (data.startsWith("\"") && data.endsWith("\"")) {
            data.substring(1, data.length - 1)
        } else {
            data
        }.replace("\\\\", "\\").replace("\\\"", "\"")
        savedLocalStorage = cleaned
        getSharedPreferences("webview_saves", MODE_PRIVATE).edit().putString("save_" + saveId, cleaned).apply()
    }

    /**
     * Case-insensitive prefix match against APP_SCHEMES.
     */
    private fun isAppSchemeUrl(url: String): Boolean {
        val lowerUrl = url.lowercase()
        return APP_SCHEMES.any { lowerUrl.startsWith(it) }
    }

    /**
     * 解析并启动 intent:// 协议的 URI
     */
    private fun handleIntentUri(url: String): Boolean {
        // Forces a new task and clears the selector as well as the component, so only browsable
        // activities can match. If none resolves, it tries browser_fallback_url in this WebView,
        // then the store page for the named package, then a toast. It returns true once the URL is
        // handled; parse or launch exceptions return false, which leaves the URL to the WebView.
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 网页只能打开可由浏览器打开的页面，不能指定组件
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl?.isNotEmpty() == true) {
                    webView.loadUrl(fallbackUrl)
                } else {
                    val packageName = intent.`package`
                    if (packageName != null) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        } catch (e: Exception) {
                            showToast("未找到可处理的应用")
                        }
                    } else {
                        showToast("未找到可处理的应用")
                    }
                }
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("NativeWebView", "Error handling intent scheme: ${e.message}")
            false
        }
    }

    /**
     * 尝试用系统 Intent 打开特殊 URL Scheme
     * 1. App 未安装 -> 显示 Toast 提示
     * 2. App 已安装 -> 正常打开
     */
    private fun launchSpecialScheme(url: String): Boolean {
        // Opens the URL with ACTION_VIEW in a new task. A missing target app gives an install hint
        // and still returns true. Any other exception returns false, so the WebView loads the URL
        // itself.
        android.util.Log.d("NativeWebView", "Handling special scheme: $url")

        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                startActivity(intent)
                android.util.Log.d("NativeWebView", "Successfully launched: $url")
            } catch (e: ActivityNotFoundException) {
                // Only some prefixes map to a display name; the other APP_SCHEMES entries use the
                // generic label. The comparisons use lowercase to match isAppSchemeUrl.
                val appName = when {
                    url.lowercase().startsWith("mqq://") -> "QQ"
                    url.lowercase().startsWith("mqqapi://") -> "QQ"
                    url.lowercase().startsWith("wtloginmqq://") -> "QQ"
                    url.lowercase().startsWith("weixin://") -> "微信"
                    url.lowercase().startsWith("wechat://") -> "微信"
                    url.lowercase().startsWith("alipay://") -> "支付宝"
                    url.lowercase().startsWith("taobao://") -> "淘宝"
                    url.lowercase().startsWith("tbopen://") -> "淘宝"
                    url.lowercase().startsWith("weibo://") -> "微博"
                    url.lowercase().startsWith("sinaweibo://") -> "微博"
                    url.lowercase().startsWith("snssdk://") -> "抖音"
                    url.lowercase().startsWith("aweme://") -> "抖音"
                    url.lowercase().startsWith("kwai://") -> "快手"
                    url.lowercase().startsWith("bilibili://") -> "哔哩哔哩"
                    else -> "对应"
                }
                android.util.Log.w("NativeWebView", "App not found for: $url")
                showToast("请先安装${appName}APP")
            }
            true
        } catch (e: Exception) {
            android.util.Log.e("NativeWebView", "Error handling special scheme: ${e.message}")
            false
        }
    }

    /**
     * Expects an object keyed by domain, each key holding an array of {name, value, path, secure,
     * httpOnly}. For example, {"<host>":[{"name":"sid","value":"x"}]} sets "sid=x; path=/;
     * domain=<host>" for that host. Entries without a name are skipped. Malformed JSON stops
     * injection at the failing entry and is only logged.
     */
    private fun injectCookies() {
        val cookieJson = cookieData ?: return
        if (cookieJson.isEmpty()) return

        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled on this WebView before any cookie is written.
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            val json = JSONObject(cookieJson)

            json.keys().forEach { domain ->
                val cookieArray = json.getJSONArray(domain)

                for (i in 0 until cookieArray.length()) {
                    val cookie = cookieArray.getJSONObject(i)
                    val name = cookie.optString("name", "")
                    val value = cookie.optString("value", "")
                    val path = cookie.optString("path", "/")
                    val secure = cookie.optBoolean("secure", false)
                    val httpOnly = cookie.optBoolean("httpOnly", false)

                    if (name.isNotEmpty()) {
                        var cookieString = "$name=$value; path=$path; domain=$domain"
                        if (secure) cookieString += "; Secure"
                        if (httpOnly) cookieString += "; HttpOnly"
                        // The domain key doubles as the URL argument of setCookie.
                        cookieManager.setCookie(domain, cookieString)
                    }
                }
            }
            // Flushed so the injected cookies are persisted before the page load that
            // clearWebDataThen runs next.
            cookieManager.flush()
            android.util.Log.d("NativeWebView", "Cookies injected for domains: ${json.keys().asSequence().toList()}")
        } catch (e: Exception) {
            android.util.Log.e("NativeWebView", "Error injecting cookies: ${e.message}")
        }
    }

    /**
     * Runs once, after the first page finishes. It clears local and session storage and copies
     * each own property of localStorageData into localStorage; setItem stores non-string values in
     * their string form.
     */
    private fun injectLocalStorage() {
        if (localStorageData.isNullOrEmpty()) return

        webView.evaluateJavascript(
            """
            (function() {
                localStorage.clear();
                sessionStorage.clear();
                var data = $localStorageData;
                for (var key in data) {
                    if (data.hasOwnProperty(key)) {
                        localStorage.setItem(key, data[key]);
                    }
                }
            })();
            """.trimIndent(), null
        )
    }

    /**
     * 注入 AI Bridge，拦截 AI API 请求
     * 当 Web 游戏调用 ai-deepseek 时，自动注入 source: webview 和 JWT
     */
    private fun injectAiBridge() {
        // Injected once per document, guarded by a window flag. The fetch wrapper converts a
        // Headers object to a plain object before adding the Bearer header, and adds the source
        // field only to a JSON body. It watches matching responses for HTTP 400 with error
        // INSUFFICIENT_TOKENS and then calls FlutterBridge.showInsufficientTokensDialog. The
        // response itself is returned unchanged.
        val tokenAssignment = if (accessToken.isNullOrEmpty()) {
            "window.__nativeAccessToken = null;"
        } else {
            "window.__nativeAccessToken = '$accessToken';"
        }
        webView.evaluateJavascript(
            """
            (function() {
                if (window.__NativeAiBridgeInjected) return;
                window.__NativeAiBridgeInjected = true;
                
                $tokenAssignment
                
                var originalFetch = window.fetch;
                var AI_API_PATTERNS = ['/functions/v1/ai-deepseek', 'ai-deepseek'];
                
                function isAiApiRequest(url) {
                    var urlStr = url.toString().toLowerCase();
                    return AI_API_PATTERNS.some(function(p) { return urlStr.indexOf(p) !== -1; });
                }
                
                // 重写 fetch，注入 JWT 和 source 参数，但保持原生流式响应
                window.fetch = function(input, init) {
                    var url = typeof input === 'string' ? input : input.url;
                    
                    if (isAiApiRequest(url) && window.__nativeAccessToken) {
                        console.log('[NativeAiBridge] Injecting JWT into AI request:', url);
                        
                        // 复制或创建 init 对象
                        init = init || {};
                        init.headers = init.headers || {};
                        
                        // 转换 headers 为普通对象
                        if (init.headers instanceof Headers) {
                            var headerObj = {};
                            init.headers.forEach(function(value, key) {
                                headerObj[key] = value;
                            });
                            init.headers = headerObj;
                        }
                        
                        // 注入 JWT
                        init.headers['Authorization'] = 'Bearer ' + window.__nativeAccessToken;
                        
                        // 修改请求体，添加 source: webview
                        if (init.body) {
                            try {
                                var bodyObj = typeof init.body === 'string' ? JSON.parse(init.body) : init.body;
                                bodyObj.source = 'webview';
                                init.body = JSON.stringify(bodyObj);
                            } catch(e) {
                                console.warn('[NativeAiBridge] Failed to modify body:', e);
                            }
                        }
                    }
                    
                    var fetchPromise = originalFetch.call(this, input, init);
                    
                    // 如果是 AI API 请求，拦截响应检测 INSUFFICIENT_TOKENS
                    if (isAiApiRequest(url)) {
                        return fetchPromise.then(function(response) {
                            if (response.status === 400) {
                                response.clone().json().then(function(data) {
                                    if (data.error === 'INSUFFICIENT_TOKENS') {
                                        console.log('[NativeAiBridge] Detected INSUFFICIENT_TOKENS, showing dialog');
                                        // 回调原生层显示弹窗
                                        if (window.FlutterBridge && window.FlutterBridge.showInsufficientTokensDialog) {
                                            window.FlutterBridge.showInsufficientTokensDialog();
                                        }
                                    }
                                }).catch(function() {});
                            }
                            return response;
                        });
                    }
                    
                    return fetchPromise;
                };
                
                // 暴露 getToken 方法供游戏直接使用
                window.NativeAiBridge = window.NativeAiBridge || {};
                window.NativeAiBridge.getToken = function() {
                    return window.__nativeAccessToken;
                };
                
                console.log('[NativeAiBridge] AI Bridge injected (JWT mode), hasToken:', !!window.__nativeAccessToken);
            })();
            """.trimIndent(), null
        )
        android.util.Log.d("NativeWebView", "AI Bridge injected (JWT mode)")
    }

    /**
     * Called on each page start before the first finish. It clears both storages of the document
     * being started and, when localStorageData is present, reseeds localStorage from it;
     * injectLocalStorage repeats this after the first finish.
     */
    private fun resetLocalStorage() {
        val localStorageInit = if (!localStorageData.isNullOrEmpty()) {
            """
            var data = $localStorageData;
            for (var key in data) {
                if (data.hasOwnProperty(key)) {
                    localStorage.setItem(key, data[key]);
                }
            }
            """.trimIndent()
        } else {
            ""
        }
        webView.evaluateJavascript(
            """
            (function() {
                localStorage.clear();
                sessionStorage.clear();
                $localStorageInit
            })();
            """.trimIndent(), null
        )
    }

    /**
     * 禁用 overscroll-behavior
     */
    private fun injectOverscrollFix() {
        // Appends a style that forces overscroll-behavior none on html and body, once per document
        // because of the window flag.
        webView.evaluateJavascript(
            """
            (function() {
                if (window.__nativeOverscrollInjected) return;
                window.__nativeOverscrollInjected = true;
                
                var style = document.createElement('style');
                style.textContent = `
                    html, body {
                        overscroll-behavior: none !important;
                        -webkit-overflow-scrolling: touch !important;
                    }
                `;
                document.head.appendChild(style);
            })();
            """.trimIndent(), null
        )
    }

    /**
     * Looks up the same content view used in setupKeyboardListener. It does nothing when no
     * listener was registered, for example when onCreate finished early.
     */
    private fun removeLayoutListener() {
        layoutListener?.let {
            window.decorView.findViewById<View>(android.R.id.content)
                .viewTreeObserver.removeOnGlobalLayoutListener(it)
            layoutListener = null
        }
    }

    /**
     * The first snapshot runs one interval after the first page load, and each run reposts itself.
     * stopHeartbeat or the handler clear in onDestroy ends the loop. It is called only from the
     * first onPageFinished, and only when there is a saveId.
     */
    private fun startHeartbeat() {
        heartbeatTask = object : Runnable {
            override fun run() {
                requestSaveState()
                handler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
            }
        }
        handler.postDelayed(heartbeatTask!!, HEARTBEAT_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        heartbeatTask?.let { handler.removeCallbacks(it) }
        heartbeatTask = null
    }

    /**
     * Stores nothing without a saveId. The storage dump comes back asynchronously to
     * saveLocalStorage, while cookies are saved right away in the same call.
     */
    private fun requestSaveState() {
        if (saveId == null) return
        webView.evaluateJavascript(
            """
            (function() {
                var data = {};
                for (var i = 0; i < localStorage.length; i++) {
                    var key = localStorage.key(i);
                    data[key] = localStorage.getItem(key);
                }
                return JSON.stringify(data);
            })();
            """.trimIndent()
        ) { result -> saveLocalStorage(result) }
        saveCookies()
    }

    /**
     * Takes a fresh storage dump whether or not there is a saveId, and exits with it through
     * finishWithResult.
     */
    private fun requestSaveAndExit() {
        webView.evaluateJavascript(
            """
            (function() {
                var data = {};
                for (var i = 0; i < localStorage.length; i++) {
                    var key = localStorage.key(i);
                    data[key] = localStorage.getItem(key);
                }
                return JSON.stringify(data);
            })();
            """.trimIndent()
        ) { result -> finishWithResult(result) }
    }

    /**
     * Browser history is used first. With no history, the first press shows a hint and a second
     * press within 2000 ms saves and exits. Presses at 0 and 1500 ms exit; presses at 0 and 2500
     * ms show the hint twice.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressMillis > 2000) {
                lastBackPressMillis = currentTime
                showToast("再按一次退出游戏")
            } else {
                requestSaveAndExit()
            }
        }
    }

    /**
     * Unwraps the storage dump the same way as saveLocalStorage. When the dump is null, empty or
     * "null", it falls back to the last heartbeat copy in savedLocalStorage.
     */
    private fun finishWithResult(localStorage: String?) {
        val resultIntent = Intent()
        val cleanedLocalStorage = if (localStorage.isNullOrEmpty() || localStorage == "null") {
            null
        } else {
            var cleaned = if (localStorage.startsWith("\"") && localStorage.endsWith("\"")) {
                localStorage.substring(1, localStorage.length - 1)
            } else {
                localStorage
            }
            cleaned = cleaned.replace("\\\\", "\\").replace("\\\"", "\"")
            cleaned
        }
        val finalLocalStorage = if (cleanedLocalStorage.isNullOrEmpty()) savedLocalStorage else cleanedLocalStorage

        // The persisted save_ and cookie_ entries for this saveId are removed, because their data
        // now travels in the result Intent. Storage and cookie JSON are added only when non-empty;
        // then orientation is released and the activity finishes with RESULT_OK.
        if (saveId != null) {
            getSharedPreferences("webview_saves", MODE_PRIVATE).apply {
                edit().remove("save_" + saveId).apply()
                edit().remove("cookie_" + saveId).apply()
            }
        }

        finalLocalStorage?.takeIf { it.isNotEmpty() }?.let {
            resultIntent.putExtra(KEY_LOCAL_STORAGE, it)
        }
        extractCookieJson()?.takeIf { it.isNotEmpty() }?.let {
            resultIntent.putExtra(KEY_COOKIE_DATA, it)
        }

        // Reset orientation before returning
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Reads the cookie header for the start URL, which holds only name=value pairs. It rebuilds
     * them in the same domain-keyed shape that injectCookies reads, with path "/" and the start
     * URL's host as the key. The JSON is kept in fallbackCookieData and stored under "cookie_"
     * plus saveId.
     */
    private fun saveCookies() {
        val id = saveId ?: return
        try {
            val cookieManager = CookieManager.getInstance()
            val urlHost = Uri.parse(url).host ?: return
            val cookies = cookieManager.getCookie(url)
            if (cookies.isNullOrEmpty()) return

            val cookieArray = JSONArray()
            for (cookie in cookies.split(";")) {
                // limit = 2 keeps any '=' inside the value: "t=a=b" gives name t and value a=b.
                // Pieces without '=' are dropped.
                val parts = cookie.trim().split("=", limit = 2)
                if (parts.size == 2) {
                    val cookieObj = JSONObject().apply {
                        put("name", parts[0].trim())
                        put("value", parts[1].trim())
                        put("path", "/")
                    }
                    cookieArray.put(cookieObj)
                }
            }

            val json = JSONObject().apply { put(urlHost, cookieArray) }
            fallbackCookieData = json.toString()

            getSharedPreferences("webview_saves", MODE_PRIVATE).edit()
                .putString("cookie_" + id, fallbackCookieData).apply()
        } catch (e: Exception) {
            android.util.Log.e("NativeWebView", "Error saving cookies: ${e.message}")
        }
    }

    /**
     * The same conversion as saveCookies, without storing anything. A missing host, no cookies or
     * an exception returns the last heartbeat copy instead.
     */
    private fun extractCookieJson(): String? {
        return try {
            val cookieManager = CookieManager.getInstance()
            val urlHost = Uri.parse(url).host ?: return fallbackCookieData
            val cookies = cookieManager.getCookie(url)
            if (cookies.isNullOrEmpty()) return fallbackCookieData

            val cookieArray = JSONArray()
            for (cookie in cookies.split(";")) {
                val parts = cookie.trim().split("=", limit = 2)
                if (parts.size == 2) {
                    val cookieObj = JSONObject().apply {
                        put("name", parts[0].trim())
                        put("value", parts[1].trim())
                        put("path", "/")
                    }
                    cookieArray.put(cookieObj)
                }
            }

            JSONObject().apply { put(urlHost, cookieArray) }.toString()
        } catch (e: Exception) {
            android.util.Log.e("NativeWebView", "Error extracting cookies: ${e.message}")
            fallbackCookieData
        }
    }

    /**
     * Every pause snapshots storage and cookies, so backgrounding keeps the latest state whenever
     * a saveId is set.
     */
    override fun onPause() {
        super.onPause()
        requestSaveState()
    }

    /**
     * Only incoming URIs containing one specific login host are loaded into the WebView; other
     * URIs are just logged. The isInitialized check covers a WebView that was never created.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        if (uri != null) {
            val urlString = uri.toString()
            android.util.Log.d("NativeWebView", "onNewIntent callback: $urlString")
            if (urlString.contains("ssl.ptlogin2.qq.com")) {
                if (::webView.isInitialized) {
                    webView.loadUrl(urlString)
                }
            }
        }
    }

    /**
     * Stops the heartbeat, detaches the keyboard listener and drops every pending post (timeout,
     * toast timers, delayed load) before destroying the WebView, so no queued main-thread step
     * touches a destroyed view.
     */
    override fun onDestroy() {
        stopHeartbeat()
        removeLayoutListener()
        handler.removeCallbacksAndMessages(null)
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * JavaScript bridge exposed to the page as FlutterBridge
     */
    inner class FlutterBridgeInterface {
        /**
         * JavaScript interface methods are called off the main thread, so the dialog is built
         * through the main handler.
         */
        @JavascriptInterface
        fun showInsufficientTokensDialog() {
            handler.post {
                showMembershipDialog()
            }
        }

        /**
         * 保存进度（不做处理）
         */
        @JavascriptInterface
        fun saveProgress(data: String) {
        }
    }

    /**
     * JavaScript Bridge interface for AI API proxy
     * 当 Web 游戏调用 /functions/v1/ai-deepseek 时，自动转换为带 source: webview 的请求
     */
    inner class AiBridgeInterface {

        /**
         * 检查是否有可用的 Token
         * @return true 如果 WebView 携带了 accessToken
         */
        @JavascriptInterface
        fun hasToken(): Boolean {
            // Reports only whether a launch token exists. The token itself reaches the page
            // through injectAiBridge.
            return !accessToken.isNullOrEmpty()
        }

        /**
         * 代理 AI API 请求
         * @param requestJson 包含 body 与 stream 字段的请求 JSON
         * @param callbackId 回调函数 ID，用于异步返回结果
         */
        @JavascriptInterface
        fun makeAiRequest(requestJson: String, callbackId: String) {
            // Each call runs on a new thread because the request is blocking network I/O. The page
            // gets its answer later through the callback named by callbackId.
            Thread {
                performAiRequest(requestJson, this@NativeWebViewActivity, callbackId)
            }.start()
        }

        /**
         * 执行 AI API 请求
         */
        private fun performAiRequest(requestJson: String, activity: NativeWebViewActivity, callbackId: String) {
            // Any failure ends in the catch and is delivered as {"status":500,"error":message}:
            // the host check, bad request JSON, network errors, or a non-JSON body on a 200
            // response in non-stream mode. The connection is disconnected in finally on every
            // path.
            var connection: HttpURLConnection? = null
            try {
                // 只为游戏自身站点的页面代理请求
                if (Uri.parse(activity.pageUrl ?: "").host != Uri.parse(activity.url).host) {
                    // The current page's host must equal the start URL's host. A null pageUrl
                    // parses to no host and fails as well, unless the start URL also has no host.
                    throw SecurityException("AI request from another site")
                }
                // 解析请求体，提取 body 字段
                val requestObj = JSONObject(requestJson)
                // Expected input is {"body":"<JSON text>","stream":true}. The body is itself JSON
                // text, "{}" by default, which is parsed and given source "webview".
                val bodyStr = requestObj.optString("body", "{}")
                val isStream = requestObj.optBoolean("stream", false)

                // 注入 source: webview 到 body
                val bodyObj = JSONObject(bodyStr)
                bodyObj.put("source", "webview")

                // aiEndpoint, when set, replaces the built-in default endpoint.
                val url = URL(activity.aiEndpoint ?: "https://api.example/functions/v1/ai-deepseek")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // 使用 JWT 认证
                connection.setRequestProperty("Authorization", "Bearer ${activity.accessToken ?: ""}")
                // 120000 ms gives two minutes for connecting and two minutes for each read wait.
                connection.connectTimeout = 120000
                connection.readTimeout = 120000
                connection.doOutput = true

                // 写入请求体
                connection.outputStream.use { os ->
                    os.write(bodyObj.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = connection.responseCode
                // A 200 reads the input stream. Any other code reads the error stream, or gives ""
                // when there is none.
                val responseBody = if (responseCode == 200) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }

                // 构造结果 JSON
                val resultObj = JSONObject().apply {
                    // The result has status and stream, plus data on a 200 (raw text when
                    // streaming, a parsed object otherwise) or error text on any other status.
                    // Streaming responses are read fully before delivery, so the page receives the
                    // whole event stream at once.
                    put("status", responseCode)
                    put("stream", isStream)
                    if (responseCode == 200) {
                        if (isStream) {
                            // SSE 流式数据，直接返回纯文本
                            put("data", responseBody)
                        } else {
                            put("data", JSONObject(responseBody))
                        }
                    } else {
                        put("error", responseBody)
                    }
                }

                // Base64 编码
                val resultBase64 = Base64.encodeToString(resultObj.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                // Base64 with no line wraps lets the JSON sit inside a single-quoted JavaScript
                // string. The callback script is posted to the main thread because
                // evaluateJavascript must run there.
                activity.handler.post {
                    deliverSuccessCallback(activity, callbackId, resultBase64)
                }
            } catch (e: Exception) {
                android.util.Log.e("NativeWebView", "AI Bridge error: ${e.message}")
                val errorResult = JSONObject().apply {
                    put("status", 500)
                    put("error", e.message ?: "Unknown error")
                }
                // Errors use the same encoding, so the page decodes both paths the same way.
                val errorBase64 = Base64.encodeToString(errorResult.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                activity.handler.post {
                    deliverErrorCallback(activity, callbackId, errorBase64)
                }
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * 成功回调 - 直接注入 JS 执行
         */
        private fun deliverSuccessCallback(activity: NativeWebViewActivity, callbackId: String, base64Data: String) {
            // Calls window.__aiBridgeCallback_<callbackId> with the decoded JSON text if the page
            // defined it; otherwise nothing happens. callbackId is pasted into the identifier as
            // it is.
            val jsCode = """
                window.__aiBridgeCallback_${callbackId} && window.__aiBridgeCallback_${callbackId}(atob('${base64Data}'));
            """.trimIndent()
            activity.webView.evaluateJavascript(jsCode, null)
        }

        /**
         * 错误回调 - 直接注入 JS 执行
         */
        private fun deliverErrorCallback(activity: NativeWebViewActivity, callbackId: String, base64Data: String) {
            // The same script as the success path. The page tells the two cases apart by the
            // status field in the decoded JSON.
            val jsCode = """
                window.__aiBridgeCallback_${callbackId} && window.__aiBridgeCallback_${callbackId}(atob('${base64Data}'));
            """.trimIndent()
            activity.webView.evaluateJavascript(jsCode, null)
        }
    }
}

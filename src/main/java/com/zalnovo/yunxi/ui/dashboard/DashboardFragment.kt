/*
 * Runs a stack of WebViews inside a FrameLayout and routes each page navigation through
 * shouldOverrideUrlLoading. Paths on the app's own host push a new page (recording its path in
 * urlList), pop the top page, run a named JavaScript function on the page below, or switch
 * MainActivity's bottom navigation tab. Links to other hosts can be handed to another app through
 * ACTION_VIEW. A page's file upload goes through a one-time consent dialog, then
 * requestPermissionLauncher, then resultLauncher, with the WebView's callback held in fields
 * between those steps. onCreateView loads the first page only when online, and onDestroyView
 * destroys every page.
 */
package com.zalnovo.yunxi.ui.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalnovo.yunxi.MainActivity
import com.zalnovo.yunxi.R
import com.zalnovo.yunxi.databinding.FragmentDashboardBinding

class DashboardFragment : Fragment() {

    /**
     * Backing field for the view binding; it is non-null only while the fragment's view exists.
     */
    private var _binding: FragmentDashboardBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Returns true only when the active network reports cellular, Wi-Fi or Ethernet transport. A
     * null context, a missing service, no active network or any other transport all give false. It
     * checks transport only, so a Wi-Fi link without internet access still counts as online.
     */
    private fun isOnline(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Push animation that starts one parent width to the right and slides into place; durations
     * are set in onCreateView, and each Animation object is shared by every view that plays it.
     */
    val leftSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Exit animation for a popped page: it slides from its place to one parent width to the right.
     */
    val rightSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Push animation that starts one parent height below and slides up into place.
     */
    val upSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Exit animation for a popped page: it slides down by one parent height.
     */
    val downSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f
    )
    /**
     * Starts one parent width to the left and slides into place.
     */
    val rightSwipe_appear: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * The page stack: child 0 is the root page and the last child is the visible top page. It is
     * assigned in onCreateView, and addWeb needs it set first.
     */
    lateinit var contentContainer: FrameLayout
    /**
     * Chooser callback still waiting for a result; it is set when the chooser is launched and
     * cleared once answered.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Latest callback from onShowFileChooser, kept so the permission result can answer it later.
     */
    var filePathCallback_global: ValueCallback<Array<Uri>>? = null
    var fileChooserParams_global: WebChromeClient.FileChooserParams? = null
    /**
     * One path per page above the root, in push order, so its size stays at childCount minus one;
     * back pops from its end.
     */
    val urlList = mutableListOf<String>()
    /**
     * Only query values this matches are run as JavaScript function calls.
     */
    val reg =
        Regex("")

    /**
     * Builds a WebView with this routing and upload handling, starts loading url, plays the
     * optional entry animation and adds it as the new top page. requireContext throws if the
     * fragment is not attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun addWeb(url: String, swipeAnimation: Animation?) {
        val mWebView = WebView(requireContext())
        mWebView.settings.javaScriptEnabled = true

        // Returning true cancels the load in this WebView. Only app-host paths that match no
        // branch return false and load in place.
        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d("", "\n" + request.url)
                Log.d("", request.url.host.toString())
                Log.d("", request.url.path.toString())
                Log.d("", "${request.url.query}")
                val requestUrl = request.url
                val webUrl = requestUrl.toString()

                // Requests to the app host are commands rather than pages to show.
                if (requestUrl.host == "app-host.example") {
                    if (requestUrl.path == "/back") {
                        val contentContainerChildCount = contentContainer.childCount

                        // Back first walks the top page's own history; the stack is popped only
                        // when that page has nothing to go back to.
                        if ((contentContainer.getChildAt(contentContainerChildCount - 1) as WebView)
                                .canGoBack()
                        ) {
                            (contentContainer.getChildAt(contentContainerChildCount - 1) as WebView).goBack()
                        } else if (contentContainerChildCount > 1) {
                            // removeLast drops the path recorded when this page was pushed and
                            // also picks its exit animation. It is reached only with more than one
                            // child, so by the size rule urlList is not empty.
                            if (urlList.removeLast().startsWith("")) {
                                contentContainer.getChildAt(contentContainerChildCount - 1)
                                    ?.startAnimation(downSwipe)
                            } else {
                                contentContainer.getChildAt(contentContainerChildCount - 1)
                                    ?.startAnimation(rightSwipe)
                            }
                            // The reference is kept because removeViewAt detaches the page while
                            // its exit animation still runs.
                            val popped = contentContainer.getChildAt(contentContainerChildCount - 1) as WebView
                            contentContainer.removeViewAt(contentContainerChildCount - 1)
                            // the popped page is drawn until its exit animation ends, then destroyed
                            contentContainer.postDelayed({ popped.destroy() }, popped.animation.duration)

                            // Only the first matching query parameter is handled
                            for (param in requestUrl.query?.split(*charArrayOf()) ?: emptyList()) {
                                // Each parameter is split into a name in call[0] and a value in
                                // call[1]. The value is run as a function call on the page that is
                                // now on top, at index count minus 2.
                                val call = param.split(*charArrayOf())
                                if (call[0].startsWith("")) {
                                    if (reg.matches(call[1])) {
                                        (
                                                contentContainer.getChildAt(
                                                    contentContainerChildCount - 2
                                                ) as WebView
                                                ).evaluateJavascript(
                                                    "${call[1]}()",
                                                    null
                                                )
                                    }
                                    // Stops at the first parameter whose name matches, whether or
                                    // not its value passed reg.
                                    break
                                }
                            }
                        } else {
                            // With only the root page left, a matching value runs on the root page
                            // and the method returns without switching tabs. Otherwise the home
                            // tab is selected.
                            for (param in requestUrl.query?.split(*charArrayOf()) ?: emptyList()) {
                                val call = param.split(*charArrayOf())
                                if (call[0].startsWith("")) {
                                    if (reg.matches(call[1])) {
                                        (contentContainer.getChildAt(0) as WebView).evaluateJavascript(
                                            "${call[1]}()",
                                            null
                                        )
                                        return true
                                    }
                                    break
                                }
                            }
                            (activity as MainActivity).navView.selectedItemId =
                                R.id.navigation_home
                        }

                        return true
                    } else if (requestUrl.path == "") {
                        (activity as MainActivity).navView.selectedItemId =
                            R.id.navigation_notifications
                        return true
                    } else if (requestUrl.path?.startsWith("") == true) {
                        // The path is recorded before the push so urlList keeps one entry per page
                        // above the root.
                        requestUrl.path?.let { urlList.add(it) }
                        // The new page gets its own WebView with these same clients, so its links
                        // are routed the same way.
                        addWeb(webUrl, upSwipe)
                        return true
                    } else if (requestUrl.path?.startsWith("") == true) {
                        requestUrl.path?.let { urlList.add(it) }
                        addWeb(webUrl, leftSwipe)
                        return true
                    } else if (requestUrl.path?.startsWith("/see") == true) {
                        (activity as MainActivity).navView.selectedItemId =
                            R.id.navigation_haha
                        return true
                    }
                    return false
                } else if (requestUrl.host?.endsWith("") == true) {
                    // Other matching hosts open in an external app; this page does not load them
                    // because the method returns true.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // no app opens this link: the page stays
                    }
                }

                // Navigation to any other host is cancelled as well.
                return true
            }
        }

        mWebView.webChromeClient = object : WebChromeClient() {
            // Returning true takes ownership of filePathCallback. Every path must then call
            // onReceiveValue, with null on refusal, or the page's file input stays pending.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePathCallback_global = filePathCallback
                fileChooserParams_global = fileChooserParams
                val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)

                val keyFirst = ""

                // The flag defaults to true, so the consent dialog appears until the user agrees
                // once, which stores false.
                if (sharedPref?.getBoolean(keyFirst, true) == true) {
                    val dialog = context?.let { Dialog(it) }
                    dialog?.setContentView(R.layout.premission_dialog_box)
                    dialog?.window?.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The dialog cannot be dismissed without a button, so one of the two handlers
                    // always answers or continues the request.
                    dialog?.setCancelable(false)
                    val btnReject = dialog?.findViewById<Button>(R.id.btn_reject)
                    val btnAgree = dialog?.findViewById<Button>(R.id.btn_agree)
                    btnReject?.setOnClickListener {
                        Toast.makeText(
                            activity,
                            "您禁止了读取存储的权限，无法选择头像进行上传",
                            Toast.LENGTH_LONG
                        ).show()
                        // Refusal answers the page with null and leaves the flag unchanged, so the
                        // dialog appears again on the next upload.
                        filePathCallback_global?.onReceiveValue(null)
                        dialog?.dismiss()
                    }
                    btnAgree?.setOnClickListener {
                        // sharedPref is non-null here because the dialog branch required
                        // getBoolean to return true.
                        with(sharedPref.edit()) {
                            putBoolean(keyFirst, false)
                            apply()
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // 请求 READ_MEDIA_IMAGES 权限
                            requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                        } else {
                            // 请求 READ_EXTERNAL_STORAGE 权限
                            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                        dialog?.dismiss()
                    }
                    dialog?.show()
                } else {
                    // Marks that consent was given on an earlier upload; the denial handler uses
                    // it to choose its message.
                    first_dialog_agree = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // 请求 READ_MEDIA_IMAGES 权限
                        requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                    } else {
                        // 请求 READ_EXTERNAL_STORAGE 权限
                        requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
                return true
            }
        }

        mWebView.loadUrl(url)
        if (swipeAnimation != null) {
            mWebView.startAnimation(swipeAnimation)
        }
        contentContainer.addView(mWebView)
    }

    var first_dialog_agree = false
    /**
     * Registered in a property initializer, which runs while the fragment is constructed and
     * before it starts, as registerForActivityResult requires. On grant it opens the chooser; on
     * denial it shows a message and answers the page with null.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            if (it) {
                // 权限已授予
                // 执行文件选择操作
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback_global
                try {
                    // createIntent builds the chooser intent from the page's input settings, such
                    // as accepted types.
                    val intent = fileChooserParams_global?.createIntent()

                    if (intent != null) {
                        resultLauncher.launch(intent)
                    } else {
                        Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: ActivityNotFoundException) {
                    // If no app can handle the chooser intent, the pending callback is answered
                    // with null and cleared.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                // 权限被拒绝
                if (first_dialog_agree) {
                    Toast.makeText(
                        activity,
                        "您之前禁止了读取存储的权限，现在若要开启，请在 手机设置 中开启",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        activity,
                        "您禁止了读取存储的权限，若要开启，请在 手机设置 中开启",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Denial answers the page with null so its upload request does not stay pending.
                filePathCallback_global?.onReceiveValue(null)
            }
        }

    /**
     * parseResult turns the chooser result into a Uri array, or null on cancel. The callback is
     * cleared after answering so a later result cannot reach it twice.
     */
    val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                // Null here means no request is pending, so the result is dropped.
                if (uploadMessage == null) return@registerForActivityResult
                val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
                uploadMessage?.onReceiveValue(results)
                uploadMessage = null
            } else {
                if (uploadMessage == null) return@registerForActivityResult
                val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                uploadMessage?.onReceiveValue(results)
                uploadMessage = null
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val dashboardViewModel =
            ViewModelProvider(this).get(DashboardViewModel::class.java)

        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        val root: View = binding.root

        val textView: TextView = binding.textDashboard
        dashboardViewModel.text.observe(viewLifecycleOwner) {
            textView.text = it
        }

        // Durations are in milliseconds. The exit animations' durations also set the destroy
        // delay, so a pop frees the page after 250 ms.
        leftSwipe.duration = 250
        rightSwipe.duration = 250
        rightSwipe_appear.duration = 250

        // Pages pushed with upSwipe slide in over 450 ms, longer than the other moves.
        upSwipe.duration = 450
        downSwipe.duration = 250

        // This must come before addWeb, which adds pages to this container.
        contentContainer = binding.framelayoutMain

        // When offline, no page is loaded and the container stays empty.
        if (isOnline(context)) {
            addWeb("https://app-host.example:4531/gouwuche1?a_action=19&wb=0", null)
            dashboardViewModel.updateText("")
        } else {
            dashboardViewModel.updateText("")
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // the pages go with the view; the next onCreateView adds new ones
        val pages = (0 until contentContainer.childCount).map { contentContainer.getChildAt(it) as WebView }
        contentContainer.removeAllViews()
        pages.forEach { it.destroy() }
        _binding = null
    }
}

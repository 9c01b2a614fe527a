/*
 * Shows web pages as a stack of WebViews in one FrameLayout, each new page sliding in on top of
 * the one before. Links to the app host are routed in code: a back path pops the top page or
 * switches tabs, some paths select other navigation tabs, and some push a new page. Links to other
 * hosts go to an external viewer. A page's file chooser request is held in fields while a one-time
 * explanatory dialog, a runtime read permission request and finally a system picker run in turn,
 * and the picked result is handed back to the waiting callback.
 */
package com.zalnovo.yunxi.ui.notifications

import android.Manifest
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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalnovo.yunxi.MainActivity
import com.zalnovo.yunxi.R
import com.zalnovo.yunxi.databinding.FragmentNotificationsBinding

class NotificationsFragment : Fragment() {
    private var _binding: FragmentNotificationsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws
     * because the backing field is null.
     */
    private val binding get() = _binding!!
    /**
     * Callback from the latest onShowFileChooser, kept here because the dialog and the permission
     * request finish asynchronously before a picker can be opened.
     */
    var filePathCallback_global: ValueCallback<Array<Uri>>? = null
    /**
     * Chooser parameters from the same request, used later to build the picker intent.
     */
    var fileChooserParams_global: WebChromeClient.FileChooserParams? = null
    /**
     * Callback that is waiting for a picker result; set just before the picker launches and
     * cleared after one value is delivered, so each callback is answered once.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * A query value must match this pattern as a whole string (matches, not find) before it is run
     * as a JavaScript call in another page.
     */
    val reg = Regex("")
    /**
     * Registered as a property initializer, so it is registered before the fragment is created, as
     * registerForActivityResult requires. Both branches behave the same: parseResult turns the
     * result code and returned intent into the value handed to the page, including for a cancelled
     * pick, so the page always learns that the chooser closed.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // 处理 activity 结果
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            // Returns early when no callback is waiting, for example when it was already answered
            // with null.
            if (uploadMessage == null) {
                return@registerForActivityResult
            }
            val results =
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        } else {
            val intent = result.data
            if (uploadMessage == null) {
                return@registerForActivityResult
            }
            val results =
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }

    }
    /**
     * Becomes true only when the explanatory dialog was skipped because it had been accepted
     * before; it only selects which denial message is shown.
     */
    var first_dialog_agree = false
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Any earlier callback still waiting is answered with null before being replaced,
                // so that request is not left open.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback_global
                // Builds the picker intent from the page's chooser parameters; it is null when no
                // parameters were stored.
                val intent = fileChooserParams_global?.createIntent()
                try {
                    if (intent != null) {
                        resultLauncher.launch(intent)
                    } else {
                        Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: ActivityNotFoundException) {
                    // No app can handle the picker intent, so the callback is answered with null
                    // and the page can ask again.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (first_dialog_agree) {
                    Toast.makeText(activity, "您之前禁止了读取存储的权限，现在若要开启，请在 手机设置 中开启", Toast.LENGTH_LONG)
                        .show()
                } else {
                    Toast.makeText(activity, "您禁止了读取存储的权限，若要开启，请在 手机设置 中开启", Toast.LENGTH_LONG).show()
                }
                // On denial the stored callback gets null, which releases the page's file input.
                filePathCallback_global?.onReceiveValue(null)
            }
        }
    /**
     * RELATIVE_TO_PARENT 1.0 means one full parent width or height. leftSwipe enters from the
     * right edge, rightSwipe leaves toward the right, upSwipe enters from the bottom and downSwipe
     * leaves downward. Durations are set in onCreateView.
     */
    val leftSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    ) // 构建一个TranslateAnimation
    val rightSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    ) // 构建一个TranslateAnimation
    val upSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    ) // 构建一个TranslateAnimation
    val downSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f
    ) // 构建一个TranslateAnimation
    /**
     * Holds the path of each page pushed by a link. The first page added in onCreateView is not
     * recorded, so the list normally has one fewer entry than the container has children.
     */
    val urlList: MutableList<String> = mutableListOf<String>()
    /**
     * Assigned in onCreateView. Child order is the stack order, with the last child as the visible
     * page.
     */
    lateinit var contentContainer: FrameLayout

    /**
     * Returns true only when the active network reports a cellular, Wi-Fi or Ethernet transport. A
     * null context, no active network or any other transport gives false, and actual internet
     * reachability is not checked.
     */
    private fun isOnline(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm != null) {
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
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
     * Each page gets its own client objects, and they all work on the shared container and
     * urlList. The new view is added last, so it becomes the top of the stack.
     */
    fun addWeb(url: String, swipeAnimation: Animation) {
        val myWebView = WebView(requireContext())
        myWebView.settings.javaScriptEnabled = true
        myWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d("", "\n" + request.url)
                Log.d("", request.url.host.toString())
                Log.d("", request.url.path.toString())
                Log.d("", "${request.url.query}")
                val uri = request.url
                val url_str = uri.toString()
                // Returning true for these requests stops the WebView from loading them itself;
                // the code decides what to do instead.
                if (uri.host == "app.example") {
                    if (uri.path == "/back") {
                        // 当前按了返回按钮
                        val child_count = contentContainer.childCount
                        // The cast assumes every child of the container is a WebView.
                        val topPage = contentContainer.getChildAt(child_count - 1) as WebView
                        // The page's own history is used first. Only when it is empty is the page
                        // popped, and the root page (child_count 1) is never removed; a tab switch
                        // happens instead. Example: with three pages and the top one at the start
                        // of its history, a back link leaves two pages.
                        if (topPage.canGoBack()) {
                            topPage.goBack()
                        } else if (child_count > 1) {
                            // removeLast pops the entry recorded when the top page was pushed, and
                            // the exit animation is chosen from that path.
                            if (urlList.removeLast().startsWith("")) {
                                contentContainer.getChildAt(child_count - 1)
                                    ?.startAnimation(downSwipe)
                            } else {
                                contentContainer.getChildAt(child_count - 1)
                                    ?.startAnimation(rightSwipe)
                            }
                            // Removed during its exit animation, the view keeps being drawn until
                            // the animation ends. Destroying it is delayed by that duration, which
                            // is 250 ms for both exit animations.
                            contentContainer.removeViewAt(child_count - 1)
                            // 移除的页面在退出动画结束前仍会绘制，之后销毁
                            contentContainer.postDelayed({ topPage.destroy() }, topPage.animation.duration)
                            // The query is split into parameters and each parameter into a name
                            // and a value; only the first parameter whose name matches is
                            // considered.
                            val query_array = uri.query?.split(*charArrayOf())
                            if (query_array != null) {
                                // 找到第一个匹配的参数，校验后在上一层页面执行回调
                                for (query in query_array) {
                                    val pair = query.split(*charArrayOf())
                                    if (pair[0].startsWith("")) {
                                        // Only a value that fully matches reg becomes a call
                                        // expression. It runs in the page below, index child_count
                                        // - 2, which is now the top. The loop breaks on the first
                                        // name match whether or not the value passed.
                                        if (reg.matches(pair[1])) {
                                            (contentContainer.getChildAt(child_count - 2) as WebView).evaluateJavascript(
                                                "" + pair[1] + "()", null
                                            )
                                        }
                                        break
                                    }
                                }
                            }
                        } else {
                            // Root page case: a validated callback runs in the root page (index 0)
                            // and returns, staying on this tab. Otherwise control falls through to
                            // selecting the home tab.
                            val query_array = uri.query?.split(*charArrayOf())
                            if (query_array != null) {
                                for (query in query_array) {
                                    val pair = query.split(*charArrayOf())
                                    if (pair[0].startsWith("")) {
                                        if (reg.matches(pair[1])) {
                                            (contentContainer.getChildAt(0) as WebView)
                                                .evaluateJavascript(
                                                    "" + pair[1] + "()",
                                                    null
                                                )
                                            return true
                                        }
                                        break
                                    }
                                }
                            }
                            // 映射返回其他tab
                            (activity as MainActivity).navView.setSelectedItemId(R.id.navigation_home)
                        }
                        // True in every back case, so the back link itself is never loaded.
                        return true
                    } else if (uri.path == "") {
                        // 映射notification选项卡UI url
                        (activity as MainActivity).navView.setSelectedItemId(R.id.navigation_notifications)
                        return true
                    } else if (uri.path?.startsWith("") == true) {
                        // 在此  fragment 打开外链页面
                        uri.path?.let { urlList.add(it) }
                        addWeb(url_str, upSwipe)
                        return true
                    } else if (uri.path?.startsWith("") == true) {
                        // 在此  fragment 打开外链页面
                        uri.path?.let { urlList.add(it) }
                        addWeb(url_str, leftSwipe)
                        return true
                    } else if (uri.path?.startsWith("/see") == true) {
                        // 映射 haha
                        (activity as MainActivity).navView.setSelectedItemId(R.id.navigation_haha)
                        return true
                    } else return false
                } else {
                    // 跳转到浏览器
                    if (uri.host?.endsWith("") == true) {
                        // Other hosts are offered to an external app only when the host suffix
                        // matches. The method still returns true, so this WebView never loads a
                        // foreign host.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url_str))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // 没有能打开此链接的应用：留在本页
                        }
                    }
                    return true
                }
            }
        }
        // Create a WebChromeClient object
        myWebView.webChromeClient = object : WebChromeClient() {
            // Returning true means the code itself must answer filePathCallback; each path below
            // ends in the picker or a null answer. The preference flag defaults to true, so the
            // dialog shows on the first request. Agreeing writes false, and later requests go
            // straight to the permission request. Rejecting writes nothing, so the dialog appears
            // again next time.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePathCallback_global = filePathCallback
                fileChooserParams_global = fileChooserParams
                val pref = activity?.getPreferences(Context.MODE_PRIVATE)
                if (pref?.getBoolean("", true) == true) {
                    val dialog = context?.let { Dialog(it) }
                    dialog?.setContentView(R.layout.premission_dialog_box)
                    dialog?.getWindow()?.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    // With cancel disabled, one of the two buttons must be pressed, and each one
                    // answers or forwards the callback.
                    dialog?.setCancelable(false) // 不可点击返回键取消Dialog
                    val reject = dialog?.findViewById<Button>(R.id.btn_reject)
                    val agree = dialog?.findViewById<Button>(R.id.btn_agree)
                    reject?.setOnClickListener {
                        Toast.makeText(activity, "您禁止了读取存储的权限，无法选择头像进行上传", Toast.LENGTH_LONG).show()

                        filePathCallback_global?.onReceiveValue(null)
                        dialog?.dismiss()
                    }
                    agree?.setOnClickListener() {
                        pref?.edit()?.putBoolean("", false)?.apply()
                        // 申请权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // READ_MEDIA_IMAGES is requested on API 33 (TIRAMISU) and later,
                            // READ_EXTERNAL_STORAGE on older releases.
                            requestPermissionLauncher.launch(
                                Manifest.permission.READ_MEDIA_IMAGES
                            )
                        } else {
                            requestPermissionLauncher.launch(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                        }
                        dialog?.dismiss()
                    }
                    dialog?.show()
                } else {
                    first_dialog_agree = true
                    // 申请权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch(
                            Manifest.permission.READ_MEDIA_IMAGES
                        )
                    } else {
                        requestPermissionLauncher.launch(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    }
                }
                return true
            }
        }
        myWebView.loadUrl(url)  // 载入需要访问的网页
        // The animation is attached before the view is added and plays once the view is first
        // drawn.
        myWebView.startAnimation(swipeAnimation) // 启动动画特效
        contentContainer.addView(myWebView) // 添加到页面容器中
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ViewModel is scoped to this fragment, so its text survives recreation of the view.
        val notificationsViewModel =
            ViewModelProvider(this).get(NotificationsViewModel::class.java)

        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        val root: View = binding.root
        // 一定要给定初始值
        first_dialog_agree = false

        // 显示 UI
        val textView: TextView = binding.textNotifications
        notificationsViewModel.text.observe(viewLifecycleOwner) {
            textView.text = it
        }
        // These Animation objects are shared by every page, and their durations are set again each
        // time the view is created. Entering from below takes 450 ms, and the other three take 250
        // ms.
        leftSwipe.duration = 250 // 设置动画持续时间
        rightSwipe.duration = 250
        upSwipe.duration = 450
        downSwipe.duration = 250
        contentContainer = binding.framelayoutMain
        // The first page loads only when isOnline reports a transport. Its path is not pushed onto
        // urlList, which makes it the root that back never removes.
        if (isOnline(context)) {
            addWeb("https://app.example:4531/grzx", leftSwipe)
            notificationsViewModel.updateText("")
        } else {
            notificationsViewModel.updateText("")
        }


        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 页面随视图一起销毁，下次 onCreateView 会重新添加
        val pages = (0 until contentContainer.childCount).map { contentContainer.getChildAt(it) as WebView }
        contentContainer.removeAllViews()
        pages.forEach { it.destroy() }
        _binding = null
    }

}

/*
 * Shows web pages as a stack of WebViews inside a FrameLayout: onCreateView loads one root page
 * when a network transport is present, and each addWeb call pushes another WebView on top with an
 * optional entry animation. Each page's WebViewClient intercepts navigation. Links to the handled
 * host are routed by path to a back action that pops the top page, to bottom-navigation switches
 * on MainActivity, or to new stacked pages, while links to other hosts may be handed to another
 * app. File uploads run as a chain: onShowFileChooser stores the WebView callback, may show a
 * consent dialog, and requests a storage or media permission, and the permission result launches
 * the system chooser whose result goes back to the page. urlList tracks pushed pages in step with
 * the container, and onDestroyView destroys every WebView along with the binding.
 */
package com.zalnovo.yunxi.ui.haha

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

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.zalnovo.yunxi.MainActivity
import com.zalnovo.yunxi.R
import com.zalnovo.yunxi.databinding.FragmentHahaBinding

class HahaFragment : Fragment() {

    private var _binding: FragmentHahaBinding? = null

    /**
     * Set to true only when onShowFileChooser skips the consent dialog because it was accepted
     * before; the permission-denied toast uses it to pick between its two messages.
     */
    var first_dialog_agree = false

    /**
     * The callback waiting for the chooser result: it is filled from filePathCallback_global just
     * before the chooser launches and cleared after a value is delivered, so a later result cannot
     * reach it a second time.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * These two are overwritten on every onShowFileChooser call; the permission result arrives
     * asynchronously without the original arguments, so the launcher reads them from here.
     */
    var filePathCallback_global: ValueCallback<Array<Uri>>? = null
    var fileChooserParams_global: WebChromeClient.FileChooserParams? = null


    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * A query value must match this before it is called as a JavaScript function name on a page.
     */
    val reg = Regex("")

    /**
     * Returns true only when the active network reports a cellular, Wi-Fi or Ethernet transport; a
     * null context, no ConnectivityManager, no active network or any other transport gives false.
     */
    private fun isOnline(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        val networkCapabilities =
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)

        // Only the transport is checked, not whether the network has or has validated internet
        // access.
        if (networkCapabilities != null) {
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                    return true
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                    return true
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                    return true
                }
            }
        }
        return false
    }


    /**
     * Registered in a property initializer because registerForActivityResult must run before the
     * fragment reaches CREATED. Both branches do the same work: parseResult turns the code and
     * data into a Uri array (null on cancel), which is passed to uploadMessage, and then
     * uploadMessage is cleared.
     */
    val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                // With no callback waiting, the result is dropped instead of being sent to a
                // callback that has already been answered.
                if (uploadMessage == null) return@registerForActivityResult
                val results =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
                uploadMessage?.onReceiveValue(results)
                uploadMessage = null
            } else {
                val data: Intent? = result.data
                if (uploadMessage == null) return@registerForActivityResult
                val results =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
                uploadMessage?.onReceiveValue(results)
                uploadMessage = null
            }
        }

    /**
     * On grant, the stored callback moves into uploadMessage and the chooser intent built from the
     * stored params is launched. On denial, the stored callback is answered with null so the page
     * is not left waiting.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // 就算获取了权限也要记得解除原有的 uploadMessage
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback_global
                // A null params object yields a null intent, which takes the toast branch instead
                // of launching.
                val intent = fileChooserParams_global?.createIntent()

                try {
                    if (intent != null) {
                        resultLauncher.launch(intent)
                    } else {
                        Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: ActivityNotFoundException) {
                    // When no app handles the chooser intent, the callback is answered with null
                    // and cleared, so the page can open a chooser again later.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                }

            } else {
                // A true flag means the dialog was skipped, so the permission had been asked for
                // before; the message then says it was denied earlier.
                val txt: String = if (first_dialog_agree) {
                    "您之前禁止了读取存储的权限，现在若要开启，请在 手机设置 中开启"
                } else {
                    "您禁止了读取存储的权限，若要开启，请在 手机设置 中开启"
                }
                Toast.makeText(activity, txt, Toast.LENGTH_LONG).show()
                filePathCallback_global?.onReceiveValue(null)
            }
        }

    // swipe animations, relative to the parent container
    val leftSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Offsets are fractions of the parent size. leftSwipe goes from X = 1.0 to 0, sliding a page
     * in from the right; this one goes from 0 to 1.0, sliding a page out to the right.
     */
    val rightSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Y goes from 1.0 to 0, so the page rises in from below the container.
     */
    val upSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Y goes from 0 to 1.0, so the page drops out of the container downward.
     */
    val downSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f
    )
    /**
     * X goes from -1.0 to 0, so the page slides in from the left edge.
     */
    val rightSwipe_appear: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    )

    /**
     * Assigned in onCreateView; calling addWeb or handling a link before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentContainer: FrameLayout

    // paths of the stacked sub-pages
    val urlList: MutableList<String> = ArrayList()

    /**
     * Child order is the page stack: the last child added is the visible page, and the back action
     * relies on this. requireContext throws if the fragment is detached.
     */
    fun addWeb(url: String, swipeAnimation: Animation?) {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true

        webView.setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Log.d("", "\n" + request.url)
                Log.d("", request.url.host.toString())
                Log.d("", request.url.path.toString())
                Log.d("", "${request.url.query}")

                val targetUrl = request.url.toString()

                // The first matching when branch wins, so reordering the path checks changes
                // routing.
                if (request.url.host == "shop.example") {
                    when {

                        // This first goes back within the top WebView's own history. Only when
                        // that history is empty does it pop the WebView, and when only the root
                        // page is left it switches the tab to home instead.
                        request.url.path == "/back" -> {
                            val childCount = contentContainer.childCount
                            // The cast holds because addWeb is the only code that adds children.
                            val topPage = contentContainer.getChildAt(childCount - 1) as WebView
                            if (topPage.canGoBack()) {
                                topPage.goBack()
                            } else if (childCount > 1) {  // if there are sub-urls
                                // urlList is popped in step with the view, and the removed path
                                // picks the exit animation.
                                if (urlList.removeLast().startsWith("")) {
                                    contentContainer.getChildAt(childCount - 1)?.startAnimation(downSwipe)
                                } else {
                                    contentContainer.getChildAt(childCount - 1)?.startAnimation(rightSwipe)
                                }
                                contentContainer.removeViewAt(childCount - 1)
                                // the popped page is drawn until its exit animation ends, then destroyed
                                contentContainer.postDelayed({ topPage.destroy() }, topPage.animation.duration)
                                // The first query pair whose key matches stops the scan. If reg
                                // accepts its value, that value is called as a no-argument
                                // JavaScript function on the page now on top (index childCount -
                                // 2), so the uncovered page can react to the pop.
                                val params = request.url.query?.split(*charArrayOf())
                                if (params != null) {
                                    for (param in params) {
                                        val pair = param.split(*charArrayOf())
                                        if (pair[0].startsWith("")) {
                                            if (reg.matches(pair[1])) {
                                                (contentContainer.getChildAt(childCount - 2) as WebView).evaluateJavascript("" + pair[1] + "()", null)
                                            }
                                            break
                                        }
                                    }
                                }
                            } else {  // no sub-urls
                                // A successful call on the root page returns before the tab
                                // switch, so the page handles back itself; otherwise the tab
                                // changes to home.
                                val params = request.url.query?.split(*charArrayOf())
                                if (params != null) {
                                    for (param in params) {
                                        val pair = param.split(*charArrayOf())
                                        if (pair[0].startsWith("")) {
                                            if (reg.matches(pair[1])) {
                                                (contentContainer.getChildAt(0) as WebView).evaluateJavascript("" + pair[1] + "()", null)
                                                return true
                                            }
                                            break
                                        }
                                    }
                                }

                                (activity as MainActivity).navView.selectedItemId = R.id.navigation_home
                            }

                            // Returning true keeps the WebView from loading the back link as a
                            // page.
                            return true
                        }

                        // Switches the bottom navigation to notifications without loading the
                        // link.
                        request.url.path == "" -> {
                            (activity as MainActivity).navView.selectedItemId = R.id.navigation_notifications
                            return true
                        }

                        // Pushes the link as a new page rising from below and records its path, so
                        // the back action can later pop the same entry.
                        request.url.path?.startsWith("") == true -> {
                            request.url.path?.let { urlList.add(it) }
                            addWeb(targetUrl, upSwipe)
                            return true
                        }

                        request.url.path?.startsWith("") == true -> {
                            request.url.path?.let { urlList.add(it) }
                            addWeb(targetUrl, leftSwipe)
                            return true
                        }

                        // Switches the bottom navigation to the haha tab without loading the link.
                        request.url.path?.startsWith("/see") == true -> {
                            (activity as MainActivity).navView.selectedItemId = R.id.navigation_haha
                            return true
                        }

                        else -> {
                            // Returning false lets the current WebView load other paths on this
                            // host itself.
                            return false
                        }
                    }
                } else {
                    // Links to other hosts never load inside the WebView because the branch always
                    // returns true; only those passing the host test are offered to another app
                    // through ACTION_VIEW.
                    if (request.url.host?.endsWith("") == true) {
                        // go to others app
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // no app opens this link: the page stays
                        }
                    }
                    return true
                }
            }

        })

        // Returning true tells WebView the callback will be answered later, through
        // resultLauncher, the deny button or the denial branch. The stored boolean reads true when
        // absent, so the first upload shows the dialog; allowing stores false, and later uploads
        // go straight to the permission request.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePathCallback_global = filePathCallback
                fileChooserParams_global = fileChooserParams

                val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)
                if (sharedPref?.getBoolean("", true) == true) {
                    val dialog = context?.let { Dialog(it) }

                    dialog?.setContentView(R.layout.premission_dialog_box)

                    // 设置弹窗宽度和高度
                    dialog?.window?.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The user must press a button, and each button either answers the callback or
                    // forwards it to the permission request.
                    dialog?.setCancelable(false) // 设置为不可取消


                    val button_deny = dialog?.findViewById<Button>(R.id.btn_reject)
                    val button_allow = dialog?.findViewById<Button>(R.id.btn_agree)

                    button_deny?.setOnClickListener {
                        Toast.makeText(activity, "您禁止了读取存储的权限，无法选择头像进行上传", Toast.LENGTH_LONG).show()
                        // The stored flag is left unchanged, so the dialog shows again on the next
                        // upload.
                        filePathCallback_global?.onReceiveValue(null)

                        dialog?.dismiss()
                    }

                    button_allow?.setOnClickListener {
                        // The flag is saved before the request, so the dialog is skipped next time
                        // even if the permission is then denied.
                        sharedPref?.edit()?.putBoolean("", false)?.apply()
                        // Android 13 (TIRAMISU) replaced READ_EXTERNAL_STORAGE for image access
                        // with READ_MEDIA_IMAGES.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                        } else {
                            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                        dialog?.dismiss()
                    }

                    dialog?.show()
                } else {  // user has already have the dialog experience, just ok
                    first_dialog_agree = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }

                return true
            }
        }
        webView.loadUrl(url)
        // swipe animation
        if (swipeAnimation != null) {
            // A null animation, used for the root page, shows the page without any movement.
            webView.startAnimation(swipeAnimation)
        }
        contentContainer.addView(webView)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
        // Scoped to this fragment, so the text survives configuration changes while the view is
        // rebuilt.
        val hahaViewModel = ViewModelProvider(this).get(HahaViewModel::class.java)

        _binding = FragmentHahaBinding.inflate(inflater, container, false)
        val root: View = binding.root

        val textView: TextView = binding.textHaha
        hahaViewModel.text.observe(viewLifecycleOwner) { textView.text = it }

        //        swipe animation
        leftSwipe.duration = 250
        // Durations are in milliseconds. Exits take 250 ms, and the pop reads them to time
        // destroy; upSwipe entries take 450 ms.
        rightSwipe.duration = 250
        rightSwipe_appear.duration = 250

        upSwipe.duration = 450
        downSwipe.duration = 250

        contentContainer = binding.framelayoutMain

        // When offline, no page is added and the container stays empty; only the text is updated.
        if(isOnline(context)) {
            // The root page is child 0; the back action pops only pages above it and never this
            // one.
            addWeb("https://shop.example:4531/wode_dingdans1?a_action=20&wb=0", null)
            hahaViewModel.updateText("")
        } else {
            hahaViewModel.updateText("")
        }

        return root
    }

    /**
     * The pages are collected before removeAllViews empties the container, then destroyed once
     * detached. After _binding is cleared, reading binding throws until the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // the pages go with the view; the next onCreateView adds new ones
        val pages = (0 until contentContainer.childCount).map { contentContainer.getChildAt(it) as WebView }
        contentContainer.removeAllViews()
        pages.forEach { it.destroy() }
        _binding = null
    }
}

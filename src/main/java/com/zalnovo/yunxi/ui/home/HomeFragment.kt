/*
 * Hosts a stack of WebViews inside the home tab's frame layout and opens a start page when a
 * cellular, Wi‑Fi or Ethernet transport is active. Links to the app's own host are intercepted and
 * routed. Some push a new page with a slide-in animation, a back route pops the top page or walks
 * its history, and others switch the bottom navigation tab. File uploads from a page pass through
 * an optional explanation dialog, then a media or storage permission request, then the system
 * chooser; the WebView's callback is held in fragment fields between these steps.
 */
package com.zalnovo.yunxi.ui.home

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
import android.view.WindowManager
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
import com.zalnovo.yunxi.databinding.FragmentHomeBinding

class HomeFragment : Fragment() {

    /**
     * Pattern a query value must fully match before it is called as a JavaScript function on a
     * page.
     */
    val reg: Regex=Regex("")

    /**
     * Callback of the file request now waiting for the chooser's result; null when none is
     * pending, so late results are dropped.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the explanation dialog is skipped because it was agreed to before; it only picks
     * which denial message is shown.
     */
    var first_dialog_agree = false
    /**
     * Last step of an upload: receives the system chooser's result and hands it to the waiting
     * WebView callback.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            // No pending callback means the request was already answered, so the result is
            // ignored.
            if (uploadMessage == null) return@registerForActivityResult
            val results =
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
            uploadMessage?.onReceiveValue(results)
            // Cleared so the same callback is not answered a second time.
            uploadMessage = null
        } else {
            // A cancelled or failed pick still reaches the callback, as null from parseResult, so
            // the page's file input is released and can be used again.
            val intent = result.data
            if (uploadMessage == null) return@registerForActivityResult
            val results =
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }
    }

    /**
     * Middle step of an upload: after the permission answer, either opens the chooser or reports
     * the refusal.
     */
    val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Any earlier request still waiting is answered with null before the new callback
                // takes its place.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback_global
                // createIntent builds the chooser intent from the page's accept types and options;
                // with no stored params there is no intent and a failure toast is shown.
                val intent = fileChooserParams_global?.createIntent()
                try {
                    if (intent != null) resultLauncher.launch(intent) else Toast.makeText(
                        activity, "打开文件选择器失败", Toast.LENGTH_SHORT
                    ).show()
                } catch (e: ActivityNotFoundException) {
                    // No activity can handle the intent, so the request is closed with null
                    // instead of staying open.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    Toast.makeText(activity, "打开文件选择器失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                // The wording depends on first_dialog_agree, which is set when the dialog was
                // skipped because of an earlier agreement.
                if (first_dialog_agree) Toast.makeText(
                    activity, "您之前禁止了读取存储的权限，现在若要开启，请在 手机设置 中开启",
                    Toast.LENGTH_LONG
                ).show()
                else Toast.makeText(
                    activity, "您禁止了读取存储的权限，若要开启，请在 手机设置 中开启",
                    Toast.LENGTH_LONG
                ).show()
                // The page's callback gets null so its file input is released even though no
                // chooser opened.
                filePathCallback_global?.onReceiveValue(null)
            }
        }

    /**
     * Latest request from onShowFileChooser, kept in fields because the permission result arrives
     * later in a separate callback.
     */
    var filePathCallback_global: ValueCallback<Array<Uri>>? = null
    var fileChooserParams_global: WebChromeClient.FileChooserParams? = null

    /**
     * Enter from the right: x slides from one parent width to zero. Durations for all five
     * animations are set in onCreateView.
     */
    val leftSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Exit to the right: x slides from zero to one parent width.
     */
    val rightSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Enter from below: y slides from one parent height to zero.
     */
    val upSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    )
    /**
     * Exit downward: y slides from zero to one parent height.
     */
    val downSwipe: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 1.0f
    )
    /**
     * Enter from the left: x slides from minus one parent width to zero; used for the start page.
     */
    val rightSwipe_appear: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f
    )

    /**
     * Paths recorded as pages are pushed; the back route removes the last one to choose the popped
     * page's exit animation.
     */
    val urlList = mutableListOf<String>()

    private var _binding: FragmentHomeBinding? = null

    /**
     * The page stack: each addWeb call adds a WebView as the last child, which is the page shown
     * and the one the back route works on.
     */
    lateinit var contentContainer: FrameLayout

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * True only when the active network has a cellular, Wi‑Fi or Ethernet transport; a null
     * context or no active network gives false. Only the transport is checked, not whether a
     * server answers.
     */
    private fun isOnline(context: Context?): Boolean {
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.let { cm ->
            val capabilities =
                cm.getNetworkCapabilities(cm.activeNetwork)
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
     * Pushes a new page: a JavaScript-enabled WebView that loads url, plays swipeAnimation and is
     * added on top of the container.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun addWeb(url: String, swipeAnimation: Animation) {
        val view = WebView(requireContext())
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Every link a page opens comes here; returning true stops the WebView from loading
            // it, while false lets it load inside the same page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val navigationTarget = request.url
                Log.d("", "\n" + navigationTarget.toString())
                Log.d("", navigationTarget.host.toString())
                Log.d("", navigationTarget.path.toString())
                Log.d("", "${navigationTarget.query}")
                // Links to the app's host are routed by path; any other host falls through to the
                // external-app branch.
                when (navigationTarget.host) {
                    "app.example" -> {
                        when (navigationTarget.path) {
                            "/back" -> {
                                // Go back inside the top page, else drop the top page, else return to the home tab
                                val childCount = contentContainer.childCount
                                // History inside the top page is used up before the page itself is
                                // removed.
                                if ((contentContainer.getChildAt(childCount - 1) as WebView).canGoBack()) {
                                    (contentContainer.getChildAt(childCount - 1) as WebView).goBack()
                                } else {
                                    // The start page is never popped here; a back press on it goes
                                    // to the query handling and the home tab below.
                                    if (childCount > 1) {
                                        val lastItem = urlList.removeLast()
                                        // The recorded path picks the exit animation: a slide down
                                        // or a slide right.
                                        if (lastItem.startsWith("")) {
                                            contentContainer.getChildAt(childCount - 1)
                                                ?.startAnimation(downSwipe)
                                        } else {
                                            contentContainer.getChildAt(childCount - 1)
                                                ?.startAnimation(rightSwipe)
                                        }
                                        // Reference kept so the page can be destroyed after it
                                        // leaves the container.
                                        val popped = contentContainer.getChildAt(childCount - 1) as WebView
                                        contentContainer.removeViewAt(childCount - 1)
                                        // the popped page is drawn until its exit animation ends, then destroyed
                                        contentContainer.postDelayed({ popped.destroy() }, popped.animation.duration)
                                        // The query is split into parameters, and each parameter
                                        // into a name and a value. The first parameter whose name
                                        // matches the prefix ends the route, and if its value fits
                                        // reg, that value is called as a function on the page now
                                        // on top, at childCount - 2.
                                        navigationTarget.query?.split(*charArrayOf())?.forEach {
                                            it.split(*charArrayOf()).let { item ->
                                                if (item[0].startsWith("")) {
                                                    if (reg.matches(item[1])) {
                                                        (contentContainer.getChildAt(childCount - 2) as WebView).evaluateJavascript(
                                                            "" + item[1] + "()",
                                                            null
                                                        )
                                                    }
                                                    return true
                                                }
                                            }
                                        }
                                    } else {
                                        // With only the start page, the same parameter may call a
                                        // function on it. Only a valid value ends the route here;
                                        // otherwise the loop stops and the home tab is selected.
                                        navigationTarget.query?.split(*charArrayOf())?.let { params ->
                                            for (param in params) {
                                                val item = param.split(*charArrayOf())
                                                if (item[0].startsWith("")) {
                                                    if (reg.matches(item[1])) {
                                                        (contentContainer.getChildAt(0) as WebView).evaluateJavascript(
                                                            "" + item[1] + "()",
                                                            null
                                                        )
                                                        return true
                                                    }
                                                    break
                                                }
                                            }
                                        }
                                        (activity as MainActivity).navView.selectedItemId =
                                            R.id.navigation_home
                                    }
                                }
                                // The back link itself is never loaded as a page.
                                return true
                            }

                            "" -> {
                                (activity as MainActivity).navView.selectedItemId =
                                    R.id.navigation_notifications
                                return true
                            }

                            else -> {
                                // Prefixes are checked in order, so the first match decides
                                // between a slide-up page, a slide-in page and the tab switch; an
                                // unmatched path returns false and loads inside the current page.
                                when {
                                    navigationTarget.path?.startsWith("") == true -> {
                                        // The path is recorded before the page is pushed so the
                                        // back route can later pick its exit animation.
                                        navigationTarget.path?.let { urlList.add(it) }
                                        // The full link, query included, is loaded in the new
                                        // page.
                                        addWeb(navigationTarget.toString(), upSwipe)
                                        return true
                                    }

                                    navigationTarget.path?.startsWith("") == true -> {
                                        navigationTarget.path?.let { urlList.add(it) }
                                        addWeb(navigationTarget.toString(), leftSwipe)
                                        return true
                                    }

                                    navigationTarget.path?.startsWith("/see") == true -> {
                                        (activity as MainActivity).navView.selectedItemId =
                                            R.id.navigation_haha
                                        return true
                                    }

                                    else -> return false
                                }
                            }
                        }
                    }

                    else -> {
                        // Other hosts whose name ends with the suffix go to an external app
                        // through ACTION_VIEW; the rest are dropped, because the method returns
                        // true for them too.
                        if (navigationTarget.host?.endsWith("") == true) {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(navigationTarget.toString())))
                            } catch (e: ActivityNotFoundException) {
                                // no app opens this link: the page stays
                            }
                        }
                    }
                }
                return true
            }
        }


        view.webChromeClient = object : WebChromeClient() {
            // Called when a page's file input is tapped; returning true tells the WebView that the
            // app takes charge of filePathCallback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept in fields because the answer comes from a later callback, not from this
                // method.
                filePathCallback_global = filePathCallback
                fileChooserParams_global = fileChooserParams
                val sharedPreferences = activity?.getPreferences(Context.MODE_PRIVATE)
                // A stored flag, true until the user agrees once, decides whether the explanation
                // dialog comes before the permission request.
                if (sharedPreferences != null && sharedPreferences.getBoolean("", true)) {
                    val dialog = context?.let { Dialog(it) }
                    dialog?.setContentView(R.layout.premission_dialog_box)
                    dialog?.window?.setLayout(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                    // Not cancelable, so the dialog closes only through its two buttons.
                    dialog?.setCancelable(false)

                    val cancelbtn = dialog?.findViewById<Button>(R.id.btn_reject)
                    val confirmbtn = dialog?.findViewById<Button>(R.id.btn_agree)

                    cancelbtn?.setOnClickListener {
                        Toast.makeText(
                            activity, "您禁止了读取存储的权限，无法选择头像进行上传",
                            Toast.LENGTH_LONG
                        ).show()
                        // A refusal still answers the page with null so the file input is
                        // released.
                        filePathCallback_global?.onReceiveValue(null)
                        dialog?.dismiss()
                    }

                    confirmbtn?.setOnClickListener {
                        // The agreement is saved so later uploads go straight to the permission
                        // request.
                        sharedPreferences.edit()?.putBoolean("", false)?.apply()
                        // Android 13 (TIRAMISU) and later ask for the media image permission;
                        // older versions ask for storage read access.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissionLauncher.launch("android.permission.READ_MEDIA_IMAGES")
                        } else {
                            requestPermissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE")
                        }
                        dialog?.dismiss()
                    }
                    dialog?.show()
                } else {
                    // The dialog is skipped: this marks that the user agreed before, which picks
                    // the denial wording in requestPermissionLauncher.
                    first_dialog_agree = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch("android.permission.READ_MEDIA_IMAGES")
                    } else {
                        requestPermissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE")
                    }
                }
                return true
            }
        }
        view.loadUrl(url)
        view.startAnimation(swipeAnimation)
        // Added as the last child, so the new page becomes the top of the stack that the back
        // route reads.
        contentContainer.addView(view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ViewModel scoped to this fragment; its text feeds the home TextView.
        val homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val textView: TextView = binding.textHome
        homeViewModel.text.observe(viewLifecycleOwner) {
            textView.text = it
        }

        // Durations are set before the first addWeb so each animation has its length; the back
        // route also reads the popped page's animation duration to time its destroy.
        leftSwipe.duration = 250
        rightSwipe.duration = 250
        rightSwipe_appear.duration = 250
        upSwipe.duration = 450
        downSwipe.duration = 250

        // Must be assigned before addWeb, which adds pages to this lateinit container.
        contentContainer = binding.framelayoutMain
        // Without a matching transport no page is created and the container stays empty.
        if (isOnline(context)) {
            addWeb("https://app.example:4531/shouye", rightSwipe_appear)
            homeViewModel.updateText("")
        } else {
            homeViewModel.updateText("")
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // the pages go with the view; the next onCreateView adds new ones
        val pages = (0 until contentContainer.childCount).map { contentContainer.getChildAt(it) as WebView }
        contentContainer.removeAllViews()
        pages.forEach { it.destroy() }
        // Cleared so that binding is not used after the view is gone.
        _binding = null
    }
}

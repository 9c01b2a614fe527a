/*
 * Parameterized Robolectric tests that run once per row of tabs(), with each row checking one tab
 * fragment against the same expectations. open() fakes the active network, launches MainActivity,
 * agrees to consent if it is showing and selects the tab. Each test then drives the tab's WebViews
 * directly through their shadows. follow() feeds URLs to the WebViewClient, and chooseFile() calls
 * the WebChromeClient file chooser. Results are read from the fragment's page container and path
 * list, which are fetched by reflection so one test body serves all four fragment classes. The
 * file-chooser tests step through the app's permission dialog, the system permission request and
 * the picker in that order.
 */
package com.zalnovo.yunxi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalnovo.yunxi.ui.dashboard.DashboardFragment
import com.zalnovo.yunxi.ui.dashboard.DashboardViewModel
import com.zalnovo.yunxi.ui.haha.HahaFragment
import com.zalnovo.yunxi.ui.haha.HahaViewModel
import com.zalnovo.yunxi.ui.home.HomeFragment
import com.zalnovo.yunxi.ui.home.HomeViewModel
import com.zalnovo.yunxi.ui.notifications.NotificationsFragment
import com.zalnovo.yunxi.ui.notifications.NotificationsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The start page, in-app links, back and the file picker in each of the four tabs, which carry the
 * same code in four copies.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class TabTest(
    private val menuId: Int,
    private val fragmentClass: Class<out Fragment>,
    private val viewModelClass: Class<out ViewModel>,
    private val textId: Int,
    private val startUrl: String,
    private val host: String
) {
    companion object {
        @JvmStatic
        @Parameters(name = "{1}")
        fun tabs() = listOf(
            arrayOf(R.id.navigation_home, HomeFragment::class.java, HomeViewModel::class.java, R.id.text_home,
                "https://app.example:4531/shouye", "app.example"),
            arrayOf(R.id.navigation_dashboard, DashboardFragment::class.java, DashboardViewModel::class.java,
                R.id.text_dashboard, "https://app-host.example:4531/gouwuche1?a_action=19&wb=0", "app-host.example"),
            arrayOf(R.id.navigation_haha, HahaFragment::class.java, HahaViewModel::class.java, R.id.text_haha,
                "https://shop.example:4531/wode_dingdans1?a_action=20&wb=0", "shop.example"),
            arrayOf(R.id.navigation_notifications, NotificationsFragment::class.java,
                NotificationsViewModel::class.java, R.id.text_notifications, "https://app.example:4531/grzx", "app.example")
        )
    }

    /**
     * Both are set by open(); any test that reads pages or urlList must call open first.
     */
    private lateinit var activity: MainActivity
    private lateinit var tab: Fragment

    /** Starts the app as the manifest does, agrees to the consent dialog and shows this tab. */
    private fun open(vararg transports: Int = intArrayOf(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        // Gives the active network only the listed transports. The tests expect cellular, wifi and
        // ethernet to load a page and bluetooth alone to count as offline.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(network).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, network)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Consent is stored for the rest of the test, so a second open() in the same test finds no
        // dialog showing and skips the click.
        ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.findViewById<Button>(R.id.btn_agree)?.performClick()
        activity.navView.selectedItemId = menuId
        // Runs the tab switch's pending fragment transaction so shownTab finds the new fragment.
        idle()
        tab = MainActivityTest.shownTab(activity)
        assertEquals(fragmentClass, tab.javaClass)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The tab's stack of WebViews: child 0 is the start page and later children are pages opened
     * on top of it.
     */
    private val pages get() = tab.javaClass.getMethod("getContentContainer").invoke(tab) as FrameLayout

    @Suppress("UNCHECKED_CAST")
    private val urlList get() = tab.javaClass.getMethod("getUrlList").invoke(tab) as List<String>

    private fun page(index: Int) = pages.getChildAt(index) as WebView

    /**
     * Acts like a tap on a link: a main-frame GET with a gesture, passed straight to the page's
     * WebViewClient. True means the app handled the URL itself instead of letting the WebView load
     * it.
     */
    private fun WebView.follow(url: String): Boolean =
        shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * The bottom bar's selection shows which tab a link switched to.
     */
    private fun shows(id: Int) = id == activity.navView.selectedItemId

    @Test
    fun startPageLoadsTabUrlWhenOnline() {
        open()
        assertEquals(1, pages.childCount)
        // lastLoadedUrl records the loadUrl call; nothing goes over the network.
        assertEquals(startUrl, shadowOf(page(0)).lastLoadedUrl)
    }

    @Test
    fun wifiAndEthernetCountAsOnline() {
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET)) {
            // Launches twice in one test; each launch replaces activity and tab.
            open(transport)
            assertEquals(1, pages.childCount)
        }
    }

    @Test
    fun offlineShowsViewModelTextAndNoPage() {
        open(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertEquals(0, pages.childCount)
        @Suppress("UNCHECKED_CAST")
        val text = viewModelClass.getMethod("getText").invoke(ViewModelProvider(tab).get(viewModelClass)) as LiveData<String>
        assertNotNull(text.value)
        assertEquals(text.value, tab.requireView().findViewById<TextView>(textId).text.toString())
    }

    @Test
    fun ownHostPathStacksPageAndBackDropsIt() {
        open()
        // A URL on the tab's own host opens a second WebView on top and records its path.
        assertTrue(page(0).follow("https://$host/detail"))
        assertEquals(listOf("/detail"), urlList)
        assertEquals(2, pages.childCount)
        assertEquals("https://$host/detail", shadowOf(page(1)).lastLoadedUrl)

        // Two history entries let the top page go back once, so the first "/back" calls goBack
        // instead of closing the page.
        shadowOf(page(1)).pushEntryToHistory("https://$host/detail")
        shadowOf(page(1)).pushEntryToHistory("https://$host/detail2")
        assertTrue(page(1).follow("https://$host/back"))
        assertEquals("the top page goes back in its history first", 1, shadowOf(page(1)).goBackInvocations)
        assertEquals(2, pages.childCount)

        // With a single history entry left the page cannot go back, so "/back" removes it and
        // clears the path list.
        assertTrue(page(1).follow("https://$host/back"))
        assertEquals(1, pages.childCount)
        assertTrue(urlList.isEmpty())
    }

    @Test
    fun linksThatLeaveThePage() {
        open()
        // Another host is handed to outside apps through ACTION_VIEW; returning true keeps the
        // page itself from navigating.
        assertTrue(page(0).follow("https://other.example/news"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/news", started.dataString)
        assertEquals(1, pages.childCount)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // When no app resolves the link, follow still returns true and no page is stacked.
        assertTrue("no app opens the link: the page stays", page(0).follow("https://other.example/news"))
        assertEquals(1, pages.childCount)

        val base = page(0)
        // The bare own-host URL with no path switches to the notifications tab in every row,
        // including the notifications tab itself.
        assertTrue(base.follow("https://$host"))
        idle()
        assertTrue(shows(R.id.navigation_notifications))

        activity.navView.selectedItemId = menuId
        idle()
        // Switching tabs may put a different fragment instance on screen, and pages and urlList
        // read through tab.
        tab = MainActivityTest.shownTab(activity)
        // "/back" on the start page with nothing stacked switches to the home tab.
        assertTrue(page(0).follow("https://$host/back"))
        idle()
        assertTrue(shows(R.id.navigation_home))
        assertTrue(MainActivityTest.shownTab(activity) is HomeFragment)
    }

    @Test
    fun backKeyDropsStackedPagesThenFallsThrough() {
        open()
        // "/t_card" pages leave with the down swipe and other paths with the right swipe; top is
        // captured before back removes it so its animation can be checked.
        for ((path, swipe) in listOf("/t_card" to activity.downSwipe, "/detail" to activity.rightSwipe)) {
            page(0).follow("https://$host$path")
            val top = page(1)
            // True means the tab consumed back by closing the top page.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
            assertEquals(1, pages.childCount)
            assertTrue(urlList.isEmpty())
            assertSame(swipe, top.animation)
        }
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With only the start page left, back goes to Activity's default handling, which starts
        // tracking the key and marks the event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, event)
        assertTrue("the default back starts tracking the key", event.flags and KeyEvent.FLAG_START_TRACKING != 0)
        assertEquals(1, pages.childCount)
    }

    /**
     * Fake chooser parameters. createIntent returns the given intent, and null stands for a
     * chooser that cannot build a picker intent.
     */
    private class Params(private val intent: Intent?) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent
    }

    /**
     * One entry per answer the app gives the chooser callback; a null entry means the app answered
     * null.
     */
    private val answers = mutableListOf<List<Uri>?>()

    private fun chooseFile(intent: Intent? = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")) {
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        // Returning true means the app took the callback and must answer it later.
        assertTrue(shadowOf(page(0)).webChromeClient.onShowFileChooser(page(0), callback, Params(intent)))
    }

    private fun permissionDialogButton(id: Int) = ShadowDialog.getLatestDialog().let {
        assertTrue(it.isShowing)
        // R.id.top identifies the app's permission dialog, as opposed to the consent dialog.
        assertNotNull("the permission dialog", it.findViewById<TextView>(R.id.top))
        it.findViewById<Button>(id)
    }

    /** Answers the permission request as the system's permission screen does. */
    private fun answerPermission(granted: Boolean) {
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Under Robolectric the permission request is started as an activity for result; answering
        // that intent with these extras reaches the activity's permission callback.
        val screen = shadowOf(activity).nextStartedActivityForResult.intent
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun fileChooserAsksFirstThenReturnsPickedFiles() {
        open()
        chooseFile()
        permissionDialogButton(R.id.btn_agree).performClick()
        answerPermission(granted = true)
        // Only after the grant is the picker started, using the intent from Params.createIntent.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        // A picker result with one Uri in data is passed back through parseResult as a one-element
        // list.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)

        val dialogs = ShadowDialog.getShownDialogs().size
        // A null intent means no picker can be started, so after the grant the app shows a toast
        // instead.
        chooseFile(intent = null)
        assertEquals("later times skip the dialog", dialogs, ShadowDialog.getShownDialogs().size)
        answerPermission(granted = true)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun fileChooserRejectedOrDeniedAnswersNull() {
        open()
        chooseFile()
        // Rejecting the app's own dialog answers null at once and shows a toast, without asking
        // the system.
        permissionDialogButton(R.id.btn_reject).performClick()
        val rejected = ShadowToast.getTextOfLatestToast()
        assertEquals(listOf(null), answers)

        chooseFile()
        permissionDialogButton(R.id.btn_agree).performClick()
        // A system denial answers null and shows a message different from the rejection toast.
        answerPermission(granted = false)
        val denied = ShadowToast.getTextOfLatestToast()
        assertNotEquals(rejected, denied)
        assertEquals(listOf(null, null), answers)

        // The third request skips the app dialog and goes straight to the system request; the
        // third denial shows yet another message, and no dialog is left open.
        chooseFile()
        answerPermission(granted = false)
        assertNotEquals("a later denial says it was denied before", denied, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(null, null, null), answers)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}

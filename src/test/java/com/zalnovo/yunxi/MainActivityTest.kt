/*
 * Robolectric tests of MainActivity's first start and its bottom bar. Three tests cover the
 * consent dialog. Agreeing stores "fr" as false, so a second launch shows no dialog. Rejecting
 * finishes the activity and stores nothing, so the next launch asks again. The terms and privacy
 * links open the browser through ACTION_VIEW. The last test checks the order of the four tabs and
 * that selecting each tab shows its fragment. shownTab is shared with TabTest, which uses it to
 * find the fragment on screen.
 */
package com.zalnovo.yunxi

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalnovo.yunxi.ui.dashboard.DashboardFragment
import com.zalnovo.yunxi.ui.haha.HahaFragment
import com.zalnovo.yunxi.ui.home.HomeFragment
import com.zalnovo.yunxi.ui.notifications.NotificationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() drives create, start and resume, so a dialog shown on start already exists when the
     * test reads ShadowDialog.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.prefs() = getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

    @Test
    fun consentAgreedOnceIsNotAskedAgain() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // A cancelable dialog would close on back, so this shows the consent dialog cannot be
        // dismissed without a choice.
        dialog.onBackPressed()
        assertTrue("back does not close the consent dialog", dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)

        dialog.findViewById<Button>(R.id.btn_agree).performClick()
        assertFalse(dialog.isShowing)
        // The default true means the assertion passes only if false was actually written.
        assertFalse(activity.prefs().getBoolean("fr", true))

        launch()
        // The shown-dialog list spans the whole test, so a count still at 1 means the second
        // launch added no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun consentRejectedFinishesAndAsksAgain() {
        val activity = launch()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_reject).performClick()
        assertTrue(activity.isFinishing)
        // contains, not getBoolean: rejecting must leave the key absent.
        assertFalse(activity.prefs().contains("fr"))

        launch()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun consentLinksOpenTermsAndPrivacyInBrowser() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        for ((link, url) in listOf(
            R.id.p2 to "https://terms-site.example/app/service_terms.html",
            R.id.p2_2 to "https://terms-site.example/app/privacy_policy.html"
        )) {
            dialog.findViewById<TextView>(link).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own click.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // With checking on, an intent that no activity resolves fails to start, as on a device
        // without a browser; the click must not close the dialog.
        shadowOf(activity.application).checkActivities(true)
        dialog.findViewById<TextView>(R.id.p2).performClick()
        assertTrue("no browser: consent stays open", dialog.isShowing)
    }

    @Test
    fun startsWithFourTabs() {
        val activity = launch()
        val menu = activity.navView.menu
        val tabs = listOf(
            R.id.navigation_home to HomeFragment::class.java,
            R.id.navigation_dashboard to DashboardFragment::class.java,
            R.id.navigation_haha to HahaFragment::class.java,
            R.id.navigation_notifications to NotificationsFragment::class.java
        )
        // Comparing whole id lists checks the number of tabs and their order at once.
        assertEquals(tabs.map { it.first }, (0 until menu.size()).map { menu.getItem(it).itemId })
        assertNull(activity.navView.itemIconTintList)
        assertEquals(R.id.navigation_home, activity.navView.selectedItemId)
        assertTrue(shownTab(activity) is HomeFragment)

        // Reversed order starts on the last tab, so every selection moves away from the current
        // one and really navigates.
        for ((id, fragment) in tabs.reversed()) {
            assertTrue(menu.findItem(id).title!!.isNotEmpty())
            assertNotNull(menu.findItem(id).icon)
            activity.navView.selectedItemId = id
            // Navigation posts its fragment transaction; idling runs it before the check.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, shownTab(activity).javaClass)
        }
    }

    companion object {
        /**
         * The nav host fragment keeps the current destination at index 0 of its child fragments;
         * !! fails the test if the host is missing.
         */
        fun shownTab(activity: MainActivity): Fragment = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main)!!.childFragmentManager.fragments[0]
    }
}

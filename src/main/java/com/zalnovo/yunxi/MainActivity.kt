/*
 * Hosts a four-tab bottom navigation and shows a terms and privacy consent dialog until the user
 * agrees, with the choice stored under the "fr" flag. It also takes over the back key. Each tab
 * fragment keeps a stack of WebViews in its contentContainer, plus a urlList with one entry per
 * pushed page. Back first steps through the top WebView's own history, then pops that WebView with
 * an exit animation and destroys it later. When there is nothing left to pop, back falls through
 * to the default behaviour. The four swipe animations are shared fields; onCreate sets their
 * durations, and onKeyDown reads them to time the destroy.
 */
package com.zalnovo.yunxi

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalnovo.yunxi.databinding.ActivityMainBinding
import com.zalnovo.yunxi.ui.dashboard.DashboardFragment
import com.zalnovo.yunxi.ui.haha.HahaFragment
import com.zalnovo.yunxi.ui.home.HomeFragment
import com.zalnovo.yunxi.ui.notifications.NotificationsFragment

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate after the consent check; its root becomes the content view.
     */
    private lateinit var binding: ActivityMainBinding
    lateinit var navView: BottomNavigationView

    /**
     * Stays null unless this launch had to show the consent dialog, so onDestroy's dismiss is then
     * a no-op.
     */
    var dialog: Dialog? = null
    /**
     * getPreferences gives a file private to this activity class, so "fr" is not shared with other
     * activities.
     */
    private var preferences: SharedPreferences? = null
    var btn_reject: Button? = null
    var btn_agree: Button? = null
    /**
     * Moves from one parent width to the right back to its place, which slides a view in from the
     * right. rightSwipe is the reverse, sliding out to the right; upSwipe and downSwipe do the
     * same on the vertical axis.
     */
    val leftSwipe: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f)
    val rightSwipe: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f)
    val upSwipe: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f)
    val downSwipe: Animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be loaded before the check below; "fr" defaults to true, so a fresh install or
        // cleared data shows the dialog.
        preferences = getPreferences(MODE_PRIVATE)
        // First launch: show the terms / privacy consent dialog
        if (preferences?.getBoolean("fr", true) == true) {
            dialog = Dialog(this)
            // The listeners below look up their views in this layout; a missing id yields null and
            // the safe calls skip that listener.
            dialog!!.setContentView(R.layout.custom_dialog_box)
            dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Not cancelable, so back presses and outside touches cannot close the dialog; only
            // the two buttons can.
            dialog?.setCancelable(false)
            // Tapping p2 opens the service terms, and p2_2 the privacy policy, in whatever app
            // handles ACTION_VIEW.
            dialog?.findViewById<TextView>(R.id.p2)?.setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://terms-site.example/app/service_terms.html")))
                } catch (e: ActivityNotFoundException) {
                    // no browser: the dialog stays
                }
            }
            dialog?.findViewById<TextView>(R.id.p2_2)?.setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://terms-site.example/app/privacy_policy.html")))
                } catch (e: ActivityNotFoundException) {
                    // no browser: the dialog stays
                }
            }
            btn_reject = dialog?.findViewById<Button>(R.id.btn_reject)
            btn_agree = dialog?.findViewById<Button>(R.id.btn_agree)
            // Rejecting closes this activity and those below it in the task, and writes nothing,
            // so the dialog returns on the next launch.
            btn_reject?.setOnClickListener {
                finishAffinity()
            }
            btn_agree?.setOnClickListener {
                // apply() writes in the background; once it lands, later launches skip the dialog.
                preferences?.edit()?.putBoolean("fr", false)?.apply()
                dialog?.dismiss()
            }
            // Shown before the content view is set up; the tabs are built underneath it either
            // way.
            dialog?.show()
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        navView = binding.navView
        // 底栏图标去掉着色，使用原图标色
        navView.itemIconTintList = null
        // Needs the layout from setContentView, because it finds the nav host by view id.
        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration: AppBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_haha, R.id.navigation_notifications
            )
        ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        // Tapping a bottom item navigates to its destination, and the selected item follows the
        // current destination.
        navView.setupWithNavController(navController)

        // These durations decide how long a popped WebView lives before destroy(): 250 ms for both
        // exit animations used on back.
        leftSwipe.duration = 250L
        rightSwipe.duration = 250L
        upSwipe.duration = 450L
        downSwipe.duration = 250L
    }

    override fun onDestroy() {
        // The consent dialog goes with this activity; a recreated one shows its own.
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current tab is taken as the first child fragment of the last fragment in the
            // activity's manager.
            val currentFragment = supportFragmentManager.fragments.last()?.childFragmentManager?.fragments?.get(0)
            if (currentFragment is HomeFragment) {
                // Children are WebViews stacked in push order, so the last index is the page on
                // screen.
                val childCount = currentFragment.contentContainer.childCount
                if (childCount > 0) {
                    val lastView = currentFragment.contentContainer.getChildAt(childCount - 1) as WebView
                    // In-page history goes first; a page is popped from the stack only after its
                    // history is exhausted.
                    if (lastView.canGoBack()) {
                        lastView.goBack()
                        return true
                    } else if (childCount > 1) {
                        // Pops the urlList entry that pairs with the top WebView. For example, an
                        // entry "/t_abc" gets downSwipe, and anything else gets rightSwipe, both
                        // lasting 250 ms.
                        if (currentFragment.urlList.removeLast().startsWith("/t_")) {
                            // The animation must start before the postDelayed below, because
                            // lastView.animation is what supplies the delay.
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(downSwipe)
                        } else {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(rightSwipe)
                        }
                        // The bottom WebView (childCount 1) is never removed here; with no history
                        // left it falls through to the default back handling.
                        currentFragment.contentContainer.removeViewAt(childCount - 1)
                        // The popped page is drawn until its exit animation ends, then destroyed.
                        currentFragment.contentContainer.postDelayed({ lastView.destroy() }, lastView.animation.duration)
                        // Returning true consumes the key, so the activity does not also handle
                        // back.
                        return true
                    }
                }
            } else if (currentFragment is NotificationsFragment) {
                // Same back handling as the home branch, applied to this tab's own container and
                // urlList.
                val childCount = currentFragment.contentContainer.childCount
                if (childCount > 0) {
                    val lastView = currentFragment.contentContainer.getChildAt(childCount - 1) as WebView
                    if (lastView.canGoBack()) {
                        lastView.goBack()
                        return true
                    } else if (childCount > 1) {
                        if (currentFragment.urlList.removeLast().startsWith("/t_")) {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(downSwipe)
                        } else {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(rightSwipe)
                        }
                        currentFragment.contentContainer.removeViewAt(childCount - 1)
                        currentFragment.contentContainer.postDelayed({ lastView.destroy() }, lastView.animation.duration)
                        return true
                    }
                }
            } else if (currentFragment is DashboardFragment) {
                // Same back handling as the home branch, applied to this tab's own container and
                // urlList.
                val childCount = currentFragment.contentContainer.childCount
                if (childCount > 0) {
                    val lastView = currentFragment.contentContainer.getChildAt(childCount - 1) as WebView
                    if (lastView.canGoBack()) {
                        lastView.goBack()
                        return true
                    } else if (childCount > 1) {
                        if (currentFragment.urlList.removeLast().startsWith("/t_")) {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(downSwipe)
                        } else {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(rightSwipe)
                        }
                        currentFragment.contentContainer.removeViewAt(childCount - 1)
                        currentFragment.contentContainer.postDelayed({ lastView.destroy() }, lastView.animation.duration)
                        return true
                    }
                }
            } else if (currentFragment is HahaFragment) {
                // Same back handling as the home branch, applied to this tab's own container and
                // urlList.
                val childCount = currentFragment.contentContainer.childCount
                if (childCount > 0) {
                    val lastView = currentFragment.contentContainer.getChildAt(childCount - 1) as WebView
                    if (lastView.canGoBack()) {
                        lastView.goBack()
                        return true
                    } else if (childCount > 1) {
                        if (currentFragment.urlList.removeLast().startsWith("/t_")) {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(downSwipe)
                        } else {
                            currentFragment.contentContainer.getChildAt(childCount - 1)?.startAnimation(rightSwipe)
                        }
                        currentFragment.contentContainer.removeViewAt(childCount - 1)
                        currentFragment.contentContainer.postDelayed({ lastView.destroy() }, lastView.animation.duration)
                        return true
                    }
                }
            }
        }
        // Reached for non-back keys, an unmatched fragment, an empty container, or a lone WebView
        // with no history.
        return super.onKeyDown(keyCode, event)
    }
}

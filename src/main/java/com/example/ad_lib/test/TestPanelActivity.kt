/*
 * Hosts a full-screen test panel that pages through three fragments in a ViewPager2, with tabs
 * linked by TabLayoutMediator. onCreate hides the system bars, stores a soft reference to this
 * activity in AdsSdkHub.cachedRef, and builds the pager and tabs. onDestroy releases the banner
 * and native ads and clears that reference before the activity is torn down.
 */
package com.example.ad_lib.test

import ad.core.AdController
import ad.core.AdsSdkHub
import ads.panel.FragmentListAdapter
import app.util.DebugLog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.example.ad_lib.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.lang.ref.SoftReference
import strings.StringDecryptor

/**
 * 测试面板 Activity
 */
class TestPanelActivity : AppCompatActivity() {

    lateinit var viewPager: ViewPager2
    lateinit var tabLayout: TabLayout

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wsdk_activity_test_panel)

        // Bars stay hidden until the user swipes from an edge; they then show briefly and hide
        // again on their own.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        AdsSdkHub.application
        // A SoftReference lets the shared hub reach this activity without a strong reference to
        // it; onDestroy clears it.
        AdsSdkHub.cachedRef = SoftReference(this)

        // 初始化 ViewPager2 和 TabLayout
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)

        val fragmentOne = FragmentOne()
        val fragmentTwo = FragmentTwo()
        val fragmentThree = FragmentThree()
        // List order sets tab positions: FragmentOne is 0, FragmentTwo is 1 and FragmentThree is
        // 2, which matches the cases in setTabText.
        val dataList = listOf<Fragment>(fragmentOne,fragmentTwo,fragmentThree)

        val adapter = FragmentListAdapter(this,dataList)
        viewPager.adapter = adapter

        // 设置用户交互
        viewPager.isUserInputEnabled = true
        // 关联 TabLayout 和 ViewPager2
        TabLayoutMediator(tabLayout, viewPager) { tab, position -> setTabText(tab, position)}.attach()
    }

    /**
     * Positions 0 to 2 get fixed labels; any higher position gets a decrypted prefix plus its
     * 1-based number, so position 3 ends in 4.
     */
    private fun setTabText(tab: TabLayout.Tab, position: Int) {
        val text = when(position) {
            0 -> StringDecryptor.decrypt(
                "",
                ""
            )
            1 -> StringDecryptor.decrypt(
                "",
                ""
            )
            2 -> StringDecryptor.decrypt(
                "",
                ""
            )
            else -> StringDecryptor.decrypt(
                "",
                ""
            ) + (position + 1)
        }
        tab.setText(text)
    }

    override fun onResume() {
        super.onResume()

        // Hides the bars again each time the activity returns to the foreground, not only on first
        // creation.
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Ad cleanup and clearing the hub reference run before super.onDestroy().
     */
    override fun onDestroy() {
        // 销毁banner广告
        AdController.releaseBanner()

        // 停止所有广告操作
        AdController.hideNative()

        // 清除缓存引用
        AdsSdkHub.cachedRef.clear()

        val decrypt = StringDecryptor.decrypt(
            "",
            ""
        )
        DebugLog.debug(DebugLog.TAG, decrypt)
        super.onDestroy()
    }
}

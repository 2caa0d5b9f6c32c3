/*
 * Checks that a normal launch runs the startup chain, TBA initialisation, the shipped config and
 * the install receiver. It also checks that the splash screen finishes into a main screen that
 * holds both the Wi-Fi and VPN tabs.
 */
package com.brivofen.my.wifi

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.brivofen.my.wifi.tba.InstallReceiver
import com.brivofen.my.wifi.tba.db.TbaDatabaseManager
import com.brivofen.my.wifi.ui.vpn.VpnFragment
import com.brivofen.my.wifi.ui.wifi.WIFIFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {

    @Test
    fun launcherStartRunsTheChainAndReachesMainWithBothTabs() {
        val app = Screens.app
        assertTrue(App.instance === app)
        // TbaStartUp: MMKV, the install id (MD5 hex of a UUID), Room, the upload work
        assertTrue(MMKVManager.getInstallId().matches(Regex("[0-9A-F]{32}")))
        assertNotNull(TbaDatabaseManager.instance.getTbaDao())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("tba_upload").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // the shipped config, the install receiver
        assertNotNull(RemoteConfigManager.advertInfo)
        // The shipped config is expected to list exactly one server, at the loopback address.
        assertEquals("127.0.0.1", RemoteConfigManager.vpnServerList.single().ip)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is InstallReceiver })

        val (splash, main) = Screens.startToMain()
        // startToMain drives the app from splash to main, and the splash screen must be finishing
        // afterwards rather than left on the stack.
        assertTrue(splash.get().isFinishing)
        val fragments = main.get().supportFragmentManager.fragments
        assertTrue(fragments.any { it is WIFIFragment && it.isAdded })
        assertTrue(fragments.any { it is VpnFragment && it.isAdded })
    }
}

/*
 * Combines two independent checks, the active network's capabilities and the names of up network
 * interfaces, reporting a VPN if either fires; details returns both raw results plus their OR
 * under fixed keys.
 */
package com.torrania.crm.security.detectors

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.NetworkInterface

/**
 * Detects an active VPN, either through the active network's capabilities or
 * through a VPN-style network interface that is up.
 */
object VpnDetector {

    fun isActive(ctx: Context): Boolean {
        // Short-circuits: the interface scan runs only when the capability check is false.
        return checkConnectivityManager(ctx) || checkNetworkInterfaces()
    }

    fun details(ctx: Context): Map<String, Any> {
        val cmHit = checkConnectivityManager(ctx)
        val ifaceHit = checkNetworkInterfaces()
        return mapOf(
            "vpn_capability" to cmHit,
            "vpn_interface" to ifaceHit,
            "active" to (cmHit || ifaceHit)
        )
    }

    private fun checkConnectivityManager(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // True if the VPN transport is present or the NOT_VPN capability is absent; a missing
        // service, network or capabilities object gives false.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    } catch (_: Throwable) { false }

    // Well-known VPN network interface prefixes.
    private val VPN_INTERFACE_PREFIXES = arrayOf("tun", "ppp", "ipsec", "wg")

    private fun checkNetworkInterfaces(): Boolean = try {
        val ifaces = NetworkInterface.getNetworkInterfaces()
        // The prefix match ignores case, so an up interface named tun0 or wg0 counts; down
        // interfaces and a null enumeration give false.
        ifaces?.asSequence()?.any { iface ->
            iface.isUp && iface.name?.let { n ->
                VPN_INTERFACE_PREFIXES.any { n.startsWith(it, ignoreCase = true) }
            } ?: false
        } ?: false
    } catch (_: Throwable) { false }
}

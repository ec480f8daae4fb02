package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the active network, over TCP.
 * Where the network reports none, the lookup keeps the resolver it has.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
    if (dnsServers.isNullOrEmpty()) return
    setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
}

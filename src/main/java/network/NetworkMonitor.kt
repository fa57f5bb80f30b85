/*
 * Tracks connectivity. register seeds the LiveData with the current network state and installs a
 * NetworkStateCallback for internet-capable Wi-Fi or cellular networks; unregister removes that
 * callback. The registered flag guards both against repeated calls, and the stored manager and
 * callback let unregister reach the same instances.
 */
package network

import ad.core.AdsSdkHub
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.MutableLiveData
import app.util.DebugLog
import strings.StringDecryptor

object NetworkMonitor {
    var registered = false
    /**
     * Starts as true, so observers see the device as connected until register finds otherwise.
     */
    val isConnectedLiveData = MutableLiveData<Boolean>().apply { value = true }
    var connectivityManager: ConnectivityManager? = null
    var networkCallback: NetworkStateCallback? = null

    fun register() {
        if (registered) return
        connectivityManager =
            AdsSdkHub.application.getSystemService(StringDecryptor.decrypt("", "")) as ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetworkInfo
        if (activeNetwork == null || !activeNetwork.isConnected || !activeNetwork.isAvailable) {
            isConnectedLiveData.postValue(false)
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        networkCallback = NetworkStateCallback()
        connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        registered = true
    }

    fun unregister() {
        networkCallback?.let {
            try {
                if (registered) {
                    // Cleared before the unregister call, so even if that call throws, the monitor
                    // counts as unregistered and register can run again.
                    registered = false
                    connectivityManager?.unregisterNetworkCallback(it)
                }
            } catch (e: Exception) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + e.message)
            }
        }
    }
}

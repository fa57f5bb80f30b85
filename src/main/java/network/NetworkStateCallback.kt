/*
 * Feeds connectivity changes into NetworkMonitor's LiveData. A gain posts true, and a loss posts
 * false unless the system still reports an active network that is connected and available.
 */
package network

import ad.core.AdsSdkHub
import ads.purchase.NetworkUtils
import android.net.ConnectivityManager
import android.net.Network
import app.util.DebugLog
import strings.StringDecryptor

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Read before posting, and postValue applies later, so this holds the prior state; the
        // monitor seeds it with true.
        val wasConnected = NetworkMonitor.isConnectedLiveData.value!!
        NetworkMonitor.isConnectedLiveData.postValue(true)
        // Only a change from disconnected resets the failure count and triggers a config request.
        if (!wasConnected) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            NetworkUtils.failCount = 0.0
            NetworkUtils.requestConfigIfDue()
        }
    }

    override fun onLost(network: Network) {
        val currentManager = NetworkMonitor.connectivityManager
        val cm =
            AdsSdkHub.application.getSystemService(StringDecryptor.decrypt("", "")) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Losing one network can leave another one active, so in that case the state stays
        // connected.
        if(activeNetwork!=null && activeNetwork.isConnected) {
            val activeNetwork = (AdsSdkHub.application.getSystemService(StringDecryptor.decrypt("", "")) as ConnectivityManager).activeNetworkInfo
            if(activeNetwork!=null && activeNetwork.isAvailable) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                NetworkMonitor.isConnectedLiveData.postValue(true)
                return
            }
        }
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        NetworkMonitor.isConnectedLiveData.postValue(false)
    }
}

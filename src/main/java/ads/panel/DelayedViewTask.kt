package ads.panel

import com.example.ad_lib.test.FragmentTwo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Rebinds the ad info every five seconds while the scope stays active.
class DelayedViewTask(private val fragmentTwo: FragmentTwo) {
    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {
        while (true) {
            if (coroutineScope.isActive) {
                delay(5000L)
                fragmentTwo.rootView?.let { view ->
                    fragmentTwo.bindAdInfo(view)
                }
            } else return
        }
    }
}

/*
 * Mirrors the spinner's current choice into FragmentThree's productId as the item's toString()
 * string.
 */
package ads.panel

import android.view.View
import android.widget.AdapterView
import com.example.ad_lib.test.FragmentThree

class SpinnerTraceListener(private val fragment: FragmentThree) : AdapterView.OnItemSelectedListener {
    /**
     * A cleared selection changes nothing, so productId stays as before.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        fragment.productId = parent.getItemAtPosition(position).toString()
    }
}

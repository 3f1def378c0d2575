/*
 * Updates a spotlight result's cart button after its cart state changes. The in-cart state shows a
 * checked label on the added pill, the other state shows the gold add label, and each change
 * confirms with a short toast naming the category.
 */
package com.caldavia.catalog

import android.widget.TextView
import android.widget.Toast

internal class SpotlightCartToggle(
    private val actBtn: TextView,
    private val activity: MainActivity,
    private val cat: CatalogIndexStore.NavCategory
) : ((Boolean) -> Unit) {
    override fun invoke(inCart: Boolean) {
        if (inCart) {
            actBtn.text = "✓ بالسلة"
            actBtn.setTextColor(0xFF09090B.toInt())
            actBtn.setBackgroundResource(R.drawable.bg_pill_added)
            Toast.makeText(activity, "✓ تمت الإضافة لسلة ${cat.name}", Toast.LENGTH_SHORT).show()
        } else {
            actBtn.text = "+ للسلة"
            actBtn.setTextColor(0xFFFFE234.toInt())
            actBtn.setBackgroundResource(R.drawable.bg_pill_gold)
            Toast.makeText(activity, "تمت الإزالة من سلة ${cat.name}", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Re-runs spotlight result rendering after every edit, passing the whole current text along with
 * the results container, status view, indexed count, category map, activity and dialog fixed at
 * construction.
 */
package com.caldavia.catalog

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

class SpotlightSearchWatcher(
    private val resultsBox: LinearLayout,
    private val status: TextView,
    private val totalIndexed: Int,
    private val catMap: Map<String, CatalogIndexStore.NavCategory>,
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null editable is treated as an empty query.
        renderHits(resultsBox, status, totalIndexed, catMap, activity, dialog, s?.toString() ?: "")
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/*
 * Binds one CatalogIndexStore category, file and search item to a click, so that
 * MainActivity.openSpotlightHit gets them together with the dialog and the clicked view.
 */
package com.caldavia.catalog

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Click listener that passes its captured values and the clicked view to [MainActivity.openSpotlightHit].
 */
class SpotlightHitClickListener(
    private val dialog: BottomSheetDialog,
    private val activity: MainActivity,
    private val category: CatalogIndexStore.NavCategory,
    private val file: CatalogIndexStore.CatFile,
    private val item: CatalogIndexStore.SearchItem,
) : View.OnClickListener {
    /**
     * v may be null and is forwarded unchanged.
     */
    override fun onClick(v: View?) = MainActivity.openSpotlightHit(dialog, activity, category, file, item, v)
}

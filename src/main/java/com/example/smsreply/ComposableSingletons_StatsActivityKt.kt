/*
 * Holds one shared composable label so the same lambda is reused instead of being built again at
 * each use.
 */
package com.example.smsreply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletons_StatsActivityKt {

    /**
     * The `RowScope` receiver means it can only be invoked inside row-scoped content.
     */
    internal val exportLabel: @Composable RowScope.() -> Unit = {
        Text("Exporter (CSV / partage)", fontWeight = FontWeight.Medium)
    }
}

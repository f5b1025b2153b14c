/*
 * Holds fixed composable label lambdas as shared values, so callers can pass the same content
 * instead of building new lambdas. Each is a `Text` whose styling is set here, so callers only
 * choose where to place it.
 */
package com.example.smsreply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons_PatientActivityKt {

    /**
     * Has no receiver, so it can be invoked anywhere; it applies its own padding.
     */
    internal val whatsAppWriteLabel: @Composable () -> Unit = {
        Text(
            "WhatsApp \u2022 \u00c9crire",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * The `RowScope` receiver means it can only be invoked inside row-scoped content. The same
     * holds for the next label.
     */
    internal val exportRecordLabel: @Composable RowScope.() -> Unit = {
        Text("Exporter le dossier (Drive, e-mail\u2026)", fontWeight = FontWeight.Medium)
    }

    internal val openContactCardLabel: @Composable RowScope.() -> Unit = {
        Text("Ouvrir la fiche contact syst\u00e8me")
    }
}

/*
 * Holds reusable composable lambdas for a logo image and a set of small action icons. Each icon
 * lambda takes its `Color` tint from the caller, so one shared lambda can be drawn in different
 * colors, for example enabled versus disabled. All five icons share the same 20dp size, which
 * keeps them aligned when placed side by side.
 */
package com.example.smsreply

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletons_PostCallActivityKt {

    /**
     * A null `contentDescription` makes accessibility services treat the logo as decorative and
     * skip it.
     */
    internal val logoImage: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.fcsilog),
            contentDescription = null,
            modifier = Modifier.padding(5.dp)
        )
    }

    /**
     * The string argument is the icon's accessibility description, not visible text.
     */
    internal val callIcon: @Composable (Color) -> Unit = { tint ->
        Icon(Icons.Default.Call, "Appeler", Modifier.size(20.dp), tint = tint)
    }

    internal val smsIcon: @Composable (Color) -> Unit = { tint ->
        Icon(Icons.AutoMirrored.Filled.Send, "SMS", Modifier.size(20.dp), tint = tint)
    }

    /**
     * Uses a drawable resource rather than a built-in vector. The `tint` parameter recolors it
     * like the other icons.
     */
    internal val whatsAppIcon: @Composable (Color) -> Unit = { tint ->
        Icon(painterResource(R.drawable.ic_wwhatsapp), "WhatsApp", Modifier.size(20.dp), tint = tint)
    }

    internal val appointmentIcon: @Composable (Color) -> Unit = { tint ->
        Icon(Icons.Default.DateRange, "RDV", Modifier.size(20.dp), tint = tint)
    }

    internal val createContactIcon: @Composable (Color) -> Unit = { tint ->
        Icon(Icons.Default.Add, "Cr\u00e9er contact", Modifier.size(20.dp), tint = tint)
    }
}

/*
 * Holds fixed composable lambdas for the appointment screen: a logo image, two labels, a call icon
 * and the contents of three buttons. Each is created once as a property of a singleton object, so
 * every caller gets the same lambda instance on each recomposition instead of a new one. None
 * takes arguments, so each draws identical content wherever it is used.
 */
package com.example.smsreply

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsAppointmentActivityKt {
    /**
     * Surrounds the drawable with 9 dp of padding; the null contentDescription leaves the image
     * out of accessibility announcements.
     */
    val logoImage: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.fcsilog),
            contentDescription = null,
            modifier = Modifier.padding(9.dp)
        )
    }

    val numberLabel: @Composable () -> Unit = {
        Text(text = "Numéro")
    }

    val callIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Call, contentDescription = null)
    }

    val chooseTypeLabel: @Composable () -> Unit = {
        Text(text = "Choisir un type")
    }

    /**
     * Has RowScope as receiver so it can be passed as a button's row content; the 18 dp icon, 8 dp
     * spacer and medium-weight label appear in call order, and the auto-mirrored Send icon flips
     * in right-to-left layouts.
     */
    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Enregistrer et envoyer le SMS", fontWeight = FontWeight.Medium)
    }

    /**
     * Uses the same sizes, spacing and font weight as sendButtonContent, so the two buttons differ
     * only in icon and label.
     */
    val saveOnlyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Done,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Enregistrer seulement", fontWeight = FontWeight.Medium)
    }

    /**
     * Text only, with no icon, unlike the two save buttons.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

}

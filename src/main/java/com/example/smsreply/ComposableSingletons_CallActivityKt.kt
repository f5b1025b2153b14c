/*
 * Holds fixed composable lambdas for the call screens' labels and button contents. Each value is
 * built once when the object first initializes, so every caller shares the same lambda instance.
 * The values typed with a RowScope receiver fit content slots that expect one, such as the content
 * slot of a material3 Button. The plain ones fit unscoped slots like titles and text field labels.
 */
package com.example.smsreply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the CallActivity screens.
internal object ComposableSingletons_CallActivityKt {
  /**
   * This is the only label here with its own padding, 16 dp across and 7 dp down. It therefore
   * takes 32 dp more width and 14 dp more height than its 13 sp text alone.
   */
  internal val whatsAppWriteLabel: @Composable () -> Unit = {
    Text(
      text = "WhatsApp • Écrire",
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * The icon has a null content description, so it is decorative and the text carries the meaning.
   * The row is a 24 dp icon, an 8 dp gap, then the text.
   */
  internal val answerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(24.dp))
    Spacer(Modifier.width(8.dp))
    Text("Décrocher", fontWeight = FontWeight.Medium)
  }

  /**
   * This uses the same 24 dp icon, 8 dp gap and text layout as answerButtonContent.
   */
  internal val rejectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(24.dp))
    Spacer(Modifier.width(8.dp))
    Text("Rejeter", fontWeight = FontWeight.Medium)
  }

  internal val identityTitle: @Composable () -> Unit = {
    Text("Identité du correspondant")
  }

  internal val lastNameLabel: @Composable () -> Unit = {
    Text("Nom")
  }

  internal val firstNameLabel: @Composable () -> Unit = {
    Text("Prénom")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Enregistrer")
  }

  /**
   * This is a separate value from cancelDateLabel, so editing one leaves the other unchanged.
   */
  internal val cancelIdentityLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
  }

  internal val fillIdentityLabel: @Composable RowScope.() -> Unit = {
    Text("Renseigner l'identité")
  }

  /**
   * Limiting this to one line stops the text from wrapping when space is tight.
   */
  internal val otherServiceLabel: @Composable RowScope.() -> Unit = {
    Text("Autre", fontSize = 13.sp, maxLines = 1)
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("‹ Retour", fontSize = 13.sp)
  }

  internal val changeLabel: @Composable RowScope.() -> Unit = {
    Text("‹ Changer", fontSize = 13.sp)
  }

  internal val previousDayLabel: @Composable RowScope.() -> Unit = {
    Text("◀")
  }

  internal val nextDayLabel: @Composable RowScope.() -> Unit = {
    Text("▶")
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val cancelDateLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
  }

  /**
   * The icon here is 22 dp, smaller than the 24 dp icons in the answer and reject contents.
   */
  internal val hangUpButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    Text("Raccrocher", fontWeight = FontWeight.Medium)
  }
}

/*
 * Holds fixed composable lambdas for the license screen: labels for buttons that subscribe, learn
 * more, activate, remove and close, plus a key text. Each is a singleton property, so the same
 * instance is reused on every call.
 */
package com.example.smsreply

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsLicenseActivityKt {
    val subscribeButtonContent: @Composable RowScope.() -> Unit = {
        Text("S'abonner / obtenir une clé")
    }

    val learnMoreTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("En savoir plus sur vendor.example")
    }

    /**
     * Takes no argument, so it always shows this literal string.
     */
    val licenseKeyText: @Composable () -> Unit = {
        Text(
            text = "LIC-XXXX-XXXX-XXXX"
        )
    }

    val activateButtonContent: @Composable RowScope.() -> Unit = {
        Text("Activer / vérifier")
    }

    val removeOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Text("Retirer")
    }

    val closeTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}

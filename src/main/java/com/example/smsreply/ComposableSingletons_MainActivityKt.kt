/*
 * Holds ready-made composable lambdas for icons, labels and button contents, each stored as a
 * property of one object, so the same lambda instance reaches a slot on every composition. Lambdas
 * typed as RowScope.() -> Unit match the content parameter of Material 3 buttons, which lay their
 * children out in a row. Plain () -> Unit lambdas fill icon, label, placeholder and text slots.
 * None reads state or takes parameters, so callers pick one by reference and its output never
 * changes between calls.
 */
package com.example.smsreply

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless composable lambdas (icons, labels, button contents) used by MainScreen.kt and SettingsTab.kt.
 */
object ComposableSingletons_MainActivityKt {

    /**
     * These tab-style icons pass a non-null contentDescription, so accessibility services announce
     * the French label; icons further down that pass null are treated as decorative.
     */
    val homeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = "Accueil")
    }

    val appointmentIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DateRange, contentDescription = "Rendez-vous")
    }

    val subscriptionIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = "Abonnement")
    }

    val keypadIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Call, contentDescription = "Clavier")
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = "Paramètres")
    }

    val responsesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, contentDescription = "Réponses")
    }

    /**
     * A null content description makes screen readers skip the logo, and the 7 dp padding shrinks
     * the drawn image inside the bounds the host slot gives it.
     */
    val logoImage: @Composable () -> Unit = {
        Image(painterResource(R.drawable.fcsilog), null, modifier = Modifier.padding(7.dp))
    }

    /**
     * The RowScope receiver lets this lambda be passed straight as a button's content without
     * wrapping it in a Row.
     */
    val manageSubscriptionLabel: @Composable RowScope.() -> Unit = {
        Text("Gérer l'abonnement")
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Effacer")
    }

    /**
     * Size and tint are fixed here, so the check shows at 20 dp in the same green wherever it is
     * placed, instead of taking the surrounding content color. "Traité" is the positional
     * contentDescription argument.
     */
    val acceptedIcon: @Composable () -> Unit = {
        // Icône verte « traité »
        Icon(
            Icons.Default.CheckCircle, "Traité", Modifier.size(20.dp),
            tint = Color(0xFF2E7D32)
        )
    }

    val requestAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Demander les accès (appels, SMS…)")
    }

    val setDefaultPhoneLabel: @Composable RowScope.() -> Unit = {
        Text("Définir comme téléphone par défaut")
    }

    /**
     * The 6 dp spacer is the only gap between the 18 dp icon and its label inside the button row;
     * without it they sit flush. The same icon-spacer-text pattern repeats in the other button
     * contents below, with 8 dp and medium weight in saveDoneButtonContent.
     */
    val viewLogButtonContent: @Composable RowScope.() -> Unit = {
        // Bouton voir le journal
        Icon(Icons.AutoMirrored.Filled.List, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp)); Text("Voir le journal")
    }

    val statisticsButtonContent: @Composable RowScope.() -> Unit = {
        // Statistiques rendement bouton
        Icon(Icons.Default.DateRange, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp)); Text("Statistiques (rendement)")
    }

    val systemSettingsButtonContent: @Composable RowScope.() -> Unit = {
        // Réglages système bouton
        Icon(Icons.Default.Settings, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp)); Text("Réglages système de l'application")
    }

    /**
     * The explicit white tint overrides the inherited content color, so this icon stays white on
     * any container. Its null description means the icon itself gives screen readers no text.
     */
    val refreshIconWhite: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, null, tint = Color.White)
    }

    /**
     * This lambda is a plain () -> Unit, while removeButtonLabel below uses a RowScope receiver.
     * The two types differ, so one cannot be passed where the other is expected even though both
     * show removal text.
     */
    val removeFavoriteText: @Composable () -> Unit = {
        Text("Retirer des favoris")
    }

    val removeButtonLabel: @Composable RowScope.() -> Unit = { Text("Retirer") }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

    val nameOrNumberText: @Composable () -> Unit = { Text("Nom ou numéro") }

    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }

    /**
     * Unlike searchIcon just above, this close icon keeps a description, so it is still announced
     * when used alone as a clear action.
     */
    val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Effacer") }

    /**
     * Center alignment in the Box keeps the bold 10 sp "WA" text centered in whatever size the
     * caller gives the badge.
     */
    val waBadge: @Composable () -> Unit = {
        // Badge WA
        Box(contentAlignment = Alignment.Center) { Text("WA", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    }

    /**
     * At 26 dp this call icon is larger than the 18 to 20 dp icons used elsewhere. Its "Appeler"
     * description is the only accessible text this button content provides.
     */
    val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, "Appeler", Modifier.size(26.dp))
    }

    /**
     * The painter comes from an app drawable rather than the Material icon set, so
     * R.drawable.ic_dialpad must exist in the resources for this to compile.
     */
    val dialpadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_dialpad), "Clavier", Modifier.size(20.dp))
    }

    val callNoteText: @Composable () -> Unit = { Text("Note d'appel") }

    val freeNoteText: @Composable () -> Unit = { Text("Note libre") }

    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Enregistrer") }

    val fullNameText: @Composable () -> Unit = { Text("Nom complet") }

    val addressText: @Composable () -> Unit = { Text("Adresse") }

    val postalCodeText: @Composable () -> Unit = { Text("Code postal") }

    val localityText: @Composable () -> Unit = { Text("Localité") }

    val serviceText: @Composable () -> Unit = { Text("Prestation") }

    val minText: @Composable () -> Unit = { Text("Min") }

    val addServiceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Ajouter une prestation")
    }

    val nbText: @Composable () -> Unit = { Text("Nb") }

    val typeText: @Composable () -> Unit = { Text("Type") }

    val addTypeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Ajouter un type")
    }

    /**
     * The 13 sp size set here and on the export and import labels overrides the text size the
     * button would otherwise apply.
     */
    val allowNotificationsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Autoriser l'accès aux notifications", fontSize = 13.sp)
    }

    val addTemplateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Ajouter un modèle")
    }

    val exportButtonLabel: @Composable RowScope.() -> Unit = { Text("Exporter", fontSize = 13.sp) }

    val importButtonLabel: @Composable RowScope.() -> Unit = { Text("Importer", fontSize = 13.sp) }

    val saveDoneButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Done, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Enregistrer", fontWeight = FontWeight.Medium)
    }

    val systemSettingsAndPermissionsContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Settings, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Réglages système & autorisations")
    }

    val hText: @Composable () -> Unit = { Text("h") }

    val reminderMessageText: @Composable () -> Unit = { Text("Message de rappel") }

    val confirmAppointmentText: @Composable () -> Unit = { Text("Confirment le RDV") }

    val cancelAppointmentText: @Composable () -> Unit = { Text("Annulent le RDV") }

    val restoreDefaultListsLabel: @Composable RowScope.() -> Unit = { Text("Rétablir les listes par défaut") }

    val requestKeywordsText: @Composable () -> Unit = { Text("Mots-clés des demandes") }

    val restoreDefaultListLabel: @Composable RowScope.() -> Unit = { Text("Rétablir la liste par défaut") }

    val appointmentKeywordsText: @Composable () -> Unit = { Text("Mots-clés « mes rendez-vous »") }

    /**
     * This shows the same "Retirer" text as removeButtonLabel, with the same receiver type, but at
     * a fixed 12 sp.
     */
    val smallRemoveButtonLabel: @Composable RowScope.() -> Unit = { Text("Retirer", fontSize = 12.sp) }

    val addLeaveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Ajouter un congé")
    }

    val blockNumberText: @Composable () -> Unit = { Text("Numéro à bloquer") }

    val sText: @Composable () -> Unit = { Text("s") }

    /**
     * The arrows are text glyphs, so they take the button's text style and color rather than an
     * icon tint, and they carry no separate description.
     */
    val previousButtonContent: @Composable RowScope.() -> Unit = { Text("◀") }

    val nextButtonContent: @Composable RowScope.() -> Unit = { Text("▶") }

    /**
     * This emits no UI, which fills a composable slot without drawing anything in it.
     */
    val emptyContent: @Composable () -> Unit = { }

    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Fermer") }

    val moveAppointmentText: @Composable () -> Unit = { Text("Déplacer le RDV") }

    /**
     * A null description leaves this dropdown arrow unannounced, so the control it decorates
     * supplies any accessible label.
     */
    val arrowDropDownIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowDropDown, null) }

    val noneText: @Composable () -> Unit = { Text("Aucun") }
}

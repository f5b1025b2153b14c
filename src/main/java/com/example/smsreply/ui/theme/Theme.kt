/*
 * Picks a Material 3 colour scheme, either from the brand palette or from the device's dynamic
 * colours, and wraps content in MaterialTheme with it. SMSReplyTheme chooses the scheme during
 * composition from two flags. It then passes that scheme, with the shared Typography value, to
 * MaterialTheme, so composables inside read their colours and text styles from there.
 */
package com.example.smsreply.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * The dark scheme swaps the container roles. Deep indigo, green and clay become the container
 * colours, and the pastels become the text drawn on them.
 */
private val DarkColorScheme = darkColorScheme(
    primary = FcsiIndigoLight,
    onPrimary = FcsiIndigoDeep,
    primaryContainer = FcsiIndigoDeep,
    onPrimaryContainer = FcsiIndigoPastel,
    secondary = FcsiGreen,
    onSecondary = FcsiGreenDeep,
    secondaryContainer = FcsiGreenDeep,
    onSecondaryContainer = FcsiGreenPastel,
    background = BackgroundDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    error = FcsiClay,
    onError = SurfaceDark,
    errorContainer = FcsiClayDeep,
    onErrorContainer = FcsiClayPastel,
    outline = OutlineDark,
)

private val LightColorScheme = lightColorScheme(
    primary = FcsiIndigo,
    onPrimary = SurfaceLight,
    primaryContainer = FcsiIndigoPastel,
    onPrimaryContainer = FcsiIndigoDeep,
    secondary = FcsiGreen,
    onSecondary = SurfaceLight,
    secondaryContainer = FcsiGreenPastel,
    onSecondaryContainer = FcsiGreenDeep,
    background = BackgroundLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    error = FcsiClay,
    onError = SurfaceLight,
    errorContainer = FcsiClayPastel,
    onErrorContainer = FcsiClayDeep,
    outline = OutlineLight,
)

@Composable
fun SMSReplyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Use dynamic colors only when explicitly opted in, so the FCSI
    // brand palette is the default.
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // Dynamic colour takes precedence over the brand schemes. Here darkTheme only selects
        // which dynamic variant is built from the context.
        dynamicColor -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only colorScheme and typography are set, so shapes fall back to MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

/*
 * Holds the fixed colour constants that the light and dark colour schemes in Theme.kt are built
 * from. Each value is a packed 0xAARRGGBB literal with full alpha.
 */
package com.example.smsreply.ui.theme

import androidx.compose.ui.graphics.Color

// FCSI palette (indigo/green/clay tokens).
val FcsiIndigo = Color(0xFF4E57A9)
val FcsiIndigoDeep = Color(0xFF2A2F6B)
val FcsiIndigoPastel = Color(0xFFE3E7F7)
val FcsiIndigoLight = Color(0xFFAFB6EC)
val FcsiGreen = Color(0xFF6E9E4B)
val FcsiGreenPastel = Color(0xFFE7F1D8)
val FcsiGreenDeep = Color(0xFF35590F)
val FcsiClay = Color(0xFFC15B3C)
val FcsiClayPastel = Color(0xFFF6E3DA)
val FcsiClayDeep = Color(0xFF7A2E17)

// Light surfaces
val BackgroundLight = Color(0xFFF7F8FC)
/**
 * Besides being the light surface, this white is the content colour on primary, secondary and
 * error in the light scheme.
 */
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFECEEF6)
val OnSurfaceLight = Color(0xFF1F2024)
val OnSurfaceVariantLight = Color(0xFF565A6E)
val OutlineLight = Color(0xFFC7CAD9)

// Dark surfaces
val BackgroundDark = Color(0xFF14151C)
val SurfaceDark = Color(0xFF1E2029)
val SurfaceVariantDark = Color(0xFF2A2D3A)
val OnSurfaceDark = Color(0xFFE7E8EE)
val OnSurfaceVariantDark = Color(0xFFC2C5D6)
val OutlineDark = Color(0xFF474B5C)

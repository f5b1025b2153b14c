/*
 * Draws a contact's round avatar in Compose. A coroutine tries to read and decode the image at
 * photoUri on the IO dispatcher. Until that works, or when it fails or there is no URI, the circle
 * shows up to two initials from initialsOf over a colour that WidgetAvatar.colorFor picks from the
 * name. The photo state is keyed to photoUri, so a new URI goes back to initials and loads again.
 */
package com.example.smsreply

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Avatar rond d'un contact : sa photo si elle se lit, sinon ses initiales sur un disque
 * de la couleur que le widget lui donne. Cliquable seulement si [onClick] est fourni.
 */
@Composable
fun ContactAvatar(name: String?, photoUri: String?, size: Dp, onClick: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Both remember and LaunchedEffect are keyed on photoUri. A changed URI clears the old bitmap
    // and cancels any decode still running for the previous one.
    val photo = remember(photoUri) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photoUri) {
        photo.value = photoUri?.let { uri ->
            withContext(Dispatchers.IO) {
                // Any failure to open or decode the stream (bad URI, missing file, no permission)
                // yields null, so the initials are drawn instead.
                try {
                    context.contentResolver.openInputStream(Uri.parse(uri))
                        ?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
                } catch (e: Exception) { null }
            }
        }
    }
    var modifier = Modifier.size(size).clip(CircleShape)
    // clickable comes after clip in the chain, so the touch area and its ripple are clipped to the
    // circle as well.
    if (onClick != null) modifier = modifier.clickable(onClick = onClick)
    val bitmap = photo.value
    if (bitmap != null) {
        Image(bitmap, contentDescription = name, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(Color(WidgetAvatar.colorFor(name))), contentAlignment = Alignment.Center) {
            // Letters at 40% of the edge, as on the widget.
            Text(initialsOf(name), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

package com.example.smsreply

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

/**
 * Renders one journal card per list index; items, colours and date format are fixed at
 * construction, so a changed list needs a new instance.
 */
class JournalItemContent(private val items: List<JournalEntry>, private val colors: ColorScheme, private val dateFormat: SimpleDateFormat) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must lie within items, otherwise this throws during composition.
        val entry = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(0.5.dp, colors.outline.copy(alpha = 0.4f))
        ) {
            JournalCardContent(entry, dateFormat)
        }
    }
}

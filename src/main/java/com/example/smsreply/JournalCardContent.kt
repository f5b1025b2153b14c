/*
 * Renders one journal entry as a card's content, inside the card's column scope.
 */
package com.example.smsreply

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

@Composable
fun ColumnScope.JournalCardContent(
    entry: JournalEntry,
    format: SimpleDateFormat
) {
    // Box adds 14 dp padding around JournalRow, which receives the shared date format unchanged.
    Box(Modifier.padding(14.dp)) {
        JournalRow(entry, format)
    }
}

/*
 * Returns a Pair of all contacts first, then recent calls requested with 60.
 */
package com.example.smsreply

import android.content.Context

fun dialpadLoadData(context: Context) =
    ContactHelper.getAllContacts(context) to CallLogHelper.getRecentCalls(context, 60)

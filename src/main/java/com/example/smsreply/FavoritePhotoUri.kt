/*
 * Fetches the contact photo URI for a number through ContactHelper.
 */
package com.example.smsreply

import android.content.Context

fun favoritePhotoUri(context: Context, num: String) =
    ContactHelper.getContactPhotoUri(context, num)

/*
 * Serializable record needing only id; an absent profilePictureUrl or name decodes as null.
 */
package com.dalvotor.quararix.widget

import kotlinx.serialization.Serializable

@Serializable
data class Friend(
    val id: String,
    val profilePictureUrl: String? = null,
    val name: String? = null
)

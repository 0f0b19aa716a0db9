/*
 * Serializable data for a widget: background image, effect names, deeplink and text.
 */
package com.dalvotor.quararix.widget

import kotlinx.serialization.Serializable

@Serializable
data class Reactivation (
    val backgroundImage: String,
    val effects: List<String>,
    val deeplink: String,
    val text: String
)

/*
 * Serializable record holding an id, love and hunger levels, equipped wearable items, and optional
 * nullable details.
 */
package com.dalvotor.quararix.widget

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, otherwise kotlinx.serialization throws;
 * absent nullable fields decode as null.
 */
@Serializable
data class WidgetInterface(
    val friend: Friend? = null,
    val evolutionStageV2: String? = null,
    val equippedWearableShopItemIds: EquippedWearableShopItemIds,
    val id: String,
    val name: String? = null,
    val diedAt: String? = null,
    val loveLevel: Int,
    val hungerLevel: Int,
    val reactivation: Reactivation? = null
)

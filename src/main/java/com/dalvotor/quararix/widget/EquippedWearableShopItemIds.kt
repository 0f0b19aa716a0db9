/*
 * Serializable holder of id lists and Long timestamp lists for quararix and pet.
 */
package com.dalvotor.quararix.widget

import kotlinx.serialization.Serializable

@Serializable
data class EquippedWearableShopItemIds(
    val quararix: List<String>,
    val pet: List<String>,
    val quararixTimestamps: List<Long>,
    val petTimestamps: List<Long>,
)

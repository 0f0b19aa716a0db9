/*
 * Builds the short hash string that names a widget's mugshot image. getKeysOfMugshot collects
 * UUID-shaped keys from the widget: the equipped item ids, one UUID made from the sum of their
 * timestamps, and one made from the evolution stage. getDefaultKeys supplies a fixed set instead
 * when the widget has none. compress sorts the keys, packs each into 16 bytes and Base64-encodes
 * them behind a version prefix. getHashOrDefault joins these steps and is what MugshotValidate
 * calls.
 */
package com.dalvotor.quararix.widget

import android.util.Base64

class Mugshots {

    companion object {

        /**
         * This value is XORed into every packed byte, so changing it changes every hash.
         */
        private val SALT: UByte = 0u

        private val QUARARIX = listOf(
            "730ce5ec-8a09-47d8-b06a-d44a992eb5b8",
            "d3fd5b1f-a13b-4b2f-9823-24f0a90e9a4d"
        )
        private val WALLPAPER = listOf("419e696e-d274-42c8-8eab-5df74a170157")

        enum class EScreenshot {
            QUARARIX,
            WALLPAPER,
            PUPU
        }

        /**
         * Only QUARARIX yields keys. A null widget or any other type gives an empty list, which
         * getHashOrDefault treats as having no keys.
         */
        fun getKeysOfMugshot(quararix: WidgetInterface?, type: EScreenshot): List<String> {

            if (quararix == null) {
                return emptyList()
            }

            return when (type) {
                EScreenshot.QUARARIX -> {
                    quararix.equippedWearableShopItemIds.quararix +
                            joinTimestampsToUUID(quararix.equippedWearableShopItemIds.quararixTimestamps) +
                            convertStageToUUID(quararix.evolutionStageV2)
                }
                EScreenshot.WALLPAPER -> {
                    emptyList()
                }
                EScreenshot.PUPU -> {
                    emptyList()
                }
            }
        }

        fun compress(
            uuids: List<String?>?,
            isLowQuality: Boolean?,
            mugshotVersion: Int
        ): String? {
            // A null or empty list, or one holding only nulls, produces no hash.
            if (uuids.isNullOrEmpty()) return null

            val validUUIDs = uuids.filterNotNull()
            if (validUUIDs.isEmpty()) return null

            // Low quality adds one key made from "medium", so the same widget gets different
            // medium and high hashes.
            val qualitySuffix = if (isLowQuality == true) {
                convertStringToUUID("medium")
            } else null

            // The keys are sorted as strings, so the same set of keys in any order gives the same
            // hash.
            val allUUIDs = (if (qualitySuffix != null) validUUIDs + qualitySuffix else validUUIDs)
                .sorted()

            if (allUUIDs.isEmpty()) return null

            val bytes = allUUIDs.flatMap { uuid ->
                val hex = uuid.replace("-", "")
                // A key that is not 32 characters once dashes are removed throws
                // IllegalArgumentException, and non-hex characters make toInt(16) throw. Each
                // valid key becomes 16 bytes, so two keys make 32 bytes, 43 Base64 characters once
                // the padding is stripped, and "v3_" plus those 43 with version 3.
                require(hex.length == 32) { "Invalid UUID: $uuid" }
                (0 until 32 step 2).map {
                    (hex.substring(it, it + 2).toInt(16).toUByte() xor SALT)
                }
            }.toUByteArray().toByteArray()

            // URL-safe Base64 without padding, prefixed with the mugshot version
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
                .replace("+", "-")
                .replace("/", "_")
                .replace("=+$".toRegex(), "")
                .let { "v${mugshotVersion}_$it" }
        }

        fun convertStageToUUID(stage: String?): List<String> {
            // A null stage and "NONE" both map to the "EVO00_P" key.
            val stageKey = if (stage == null || stage == "NONE") "EVO00_P" else stage
            return convertStringToUUID(stageKey)
        }

        fun convertStringToUUID(str: String): List<String> {
            // Each character becomes its code in hex, padded to two digits. The result is then
            // right-padded with zeros and cut to 32 digits, so "ab" gives
            // "61620000-0000-0000-0000-000000000000". Characters after the 16th are dropped, and a
            // code above 0xFF takes more than two digits and shifts the rest.
            val hex = str.map { it.code.toString(16).padStart(2, '0') }
                .joinToString("")
                .let { it + "0".repeat(32) }
                .take(32)

            return listOf(
                arrayOf(
                    hex.substring(0, 8),
                    hex.substring(8, 12),
                    hex.substring(12, 16),
                    hex.substring(16, 20),
                    hex.substring(20)
                ).joinToString("-")
            )
        }

        fun joinTimestampsToUUID(timestamps: List<Long>): List<String> {

            if (timestamps.isEmpty()) return emptyList()

            // Only the sum is kept, left-padded to 32 hex digits. For example, [1, 2] gives
            // "00000000-0000-0000-0000-000000000003", so different lists with the same sum give
            // the same key.
            val sum = timestamps.sum().toString(16).padStart(32, '0')
            val parts = listOf(
                sum.substring(0, 8),
                sum.substring(8, 12),
                sum.substring(12, 16),
                sum.substring(16, 20),
                sum.substring(20, 32)
            )

            return listOf(parts.joinToString("-"))
        }

        fun getDefaultKeys(which: EScreenshot, stage: String? = null): List<String>? {
            return when (which) {
                // Every fixed id gets the same timestamp constant, so the timestamp key comes from
                // that constant times the number of ids. PUPU has no defaults, and compress turns
                // its null into a null hash.
                EScreenshot.QUARARIX -> QUARARIX + joinTimestampsToUUID(QUARARIX.map { 1744213006335L }) + convertStageToUUID(stage)
                EScreenshot.WALLPAPER -> WALLPAPER + joinTimestampsToUUID(WALLPAPER.map { 1744213006335L })
                EScreenshot.PUPU -> null
            }
        }

        fun getHashOrDefault(
            quararix: WidgetInterface,
            which: EScreenshot,
            isLowQuality: Boolean,
            skipDefault: Boolean,
            mugshotVersion: Int
        ): String? {

            // An empty key list becomes null here, so compress is skipped and the default path can
            // take over.
            val validKeys = getKeysOfMugshot(quararix, which).takeIf { it.isNotEmpty() }

            val hash = validKeys?.let { compress(it, isLowQuality, mugshotVersion) }

            // When this is set, a quararix without keys gets null instead of the default hash.
            if (skipDefault) {
                return hash
            }

            // The fallback still uses the widget's own evolution stage, so two widgets without
            // keys but at different stages get different default hashes.
            return hash ?: compress(
                getDefaultKeys(which, quararix.evolutionStageV2),
                isLowQuality,
                mugshotVersion
            )
        }

        fun getMugshotHashes(
            quararix: WidgetInterface,
            mugshotVersion: Int
        ): List<String> {
            // The QUARARIX defaults always exist, so this yields one high-quality hash unless
            // compress throws.
            return listOfNotNull(
                getHashOrDefault(quararix, EScreenshot.QUARARIX, false, false, mugshotVersion)
            )
        }

    }

}

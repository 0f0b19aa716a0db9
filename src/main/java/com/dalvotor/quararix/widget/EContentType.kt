/*
 * The kinds of content that ContentInfo pairs with a stage.
 */
package com.dalvotor.quararix.widget

enum class EContentType {
    Hunger, Love, Happy, Dead, NoQuararix, Reactivation
}

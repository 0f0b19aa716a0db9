/*
 * Four stages that ContentInfo pairs with a content type.
 */
package com.dalvotor.quararix.widget

enum class EContentStage {
    One, Two, Three, Four
}

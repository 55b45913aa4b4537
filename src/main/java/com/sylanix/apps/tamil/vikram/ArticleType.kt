package com.sylanix.apps.tamil.vikram

/**
 * The article screen types. Each value is the number carried in the "TYPE" intent extra.
 */
enum class ArticleType(val value: Int) {
    Type6(6), Type7(7), Type8(8), Type9(9), Type11(11), Type13(13), Type14(14);

    companion object {
        /**
         * Gives null when no type has the given value.
         */
        fun of(value: Int): ArticleType? = values().firstOrNull { it.value == value }
    }
}

/*
 * Maps the two screen orientations to integer codes, landscape 0 and portrait 1, and back again
 * through from, which rebuilds the lookup map on each call.
 */
package com.taptap.sdk.moment.model

internal enum class Orientation {
    LANDSCAPE {
        override val value: Int
            get() = 0
    },
    PORTRAIT {
        override val value: Int
            get() = 1
    };

    /**
     * 自定义枚举值
     */
    abstract val value: Int

    companion object {
        /**
         * 根据自定义值反向获取枚举成员
         *
         * @param value Orientation 枚举自定义值
         * @return Orientation
         */
        @JvmStatic
        fun from(value: Int): Orientation {
            // 通过 associateBy 来为集合中元素创建从自定义枚举值到 Orientation 的映射
            val map = Orientation.values().associateBy(Orientation::value)
            // Any code other than 0 or 1 throws IllegalStateException instead of returning null.
            return map[value] ?: error("can not find Orientation by value $value")
        }
    }
}

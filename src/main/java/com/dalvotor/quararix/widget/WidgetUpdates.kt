package com.dalvotor.quararix.widget

const val HUNGER_BAR_STROKE_WIDTH = 1F

/**
 * Fixed mugshot ratio; changing it reshapes every rendered mugshot.
 */
const val MUGSHOT_ASPECT_RATIO = 0.45976096F

const val RADIUS = 18

const val SHIFT_DOWN_FACTOR = 0.35F

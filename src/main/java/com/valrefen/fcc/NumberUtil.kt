/*
 * Supplies a property delegate that rejects any assigned value outside a closed range.
 */
package com.valrefen.fcc

import kotlin.properties.ObservableProperty
import kotlin.properties.ReadWriteProperty
import kotlin.ranges.ClosedRange
import kotlin.reflect.KProperty

internal fun <T: Comparable<T>> restrictRange(initialValue: T, range: ClosedRange<T>): ReadWriteProperty<Any?, T> =
    object : ObservableProperty<T>(initialValue) {
        // With range 1..10, assigning 11 throws "Value must be 1-10" and the old value stays.
        override fun beforeChange(property: KProperty<*>, oldValue: T, newValue: T): Boolean {
            if (newValue in range) return true
            throw IllegalArgumentException("Value must be ${range.start}-${range.endInclusive}")
        }
    }

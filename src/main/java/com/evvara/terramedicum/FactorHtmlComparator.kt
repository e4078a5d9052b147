/*
 * Sorts numbers in descending order by comparing their negated integer values.
 */
package com.evvara.terramedicum

class FactorHtmlComparator<T> : Comparator<T>{
    override fun compare(o1: T?, o2: T?):Int {
        return compareValues((o1 as Number).toInt() * -1, (o2 as Number).toInt() * -1)
    }
}

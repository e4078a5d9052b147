/*
 * Holds a private "count" key constant under the JVM class name
 * OpinionImageFindingsListFragmentKt.
 */
@file:JvmName("OpinionImageFindingsListFragmentKt")

package com.evvara.terramedicum.Utils.fragments

private const val COUNT = "count"

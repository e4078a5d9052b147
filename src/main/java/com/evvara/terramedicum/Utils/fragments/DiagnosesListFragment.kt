package com.evvara.terramedicum.Utils.fragments

/**
 * Private to this file, so only this file can use this key.
 */
private const val COUNT                              = "count"

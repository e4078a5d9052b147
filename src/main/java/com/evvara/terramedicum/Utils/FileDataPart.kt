/*
 * Bundles a file's optional name, its bytes and a type string in one mutable holder.
 */
package com.evvara.terramedicum.Utils

class FileDataPart (var fileName: String?, var data: ByteArray, var type: String)

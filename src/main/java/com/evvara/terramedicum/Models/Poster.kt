/*
 * Pairs an image URL with its description as a plain value object.
 */
package com.evvara.terramedicum.Models

data class Poster(
        var url: String,
        var description: String
)

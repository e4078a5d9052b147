/*
 * Describes one styled span of question text: a character range plus opening and closing HTML tags
 * chosen from a nested style object. The init block reads the range first and then calls setHtml
 * to fill the tag pair. Styles it does not recognize leave both tags empty.
 */
package com.evvara.terramedicum.Models

import org.json.JSONObject

class QuestionHighlightItem(obj : JSONObject) {
    var positionFrom = 0
        private set
    var positionTo = 0
        private set
    private var toHtml = ""
    val positionToHtml : String
        get() {
            return toHtml
        }
    private var fromHtml = ""
    val positionFromHtml : String
        get() {
            return fromHtml
        }

    init{
        toHtml = ""
        fromHtml = ""
        if(obj.has("location")){
            positionFrom = obj.getInt("location")
            if(obj.has("length"))
                // positionTo is start plus length, e.g. location 4 and length 3 give 7; without
                // length it stays 0.
                positionTo = positionFrom + obj.getInt("length")
        }
        if(obj.has("type")){
            setHtml(obj.getJSONObject("type"))
        }
    }

    /**
     * The style object carries its own "type" key. Unknown types or fonts, or a color type without
     * a color, leave the current tags unchanged, so a later call only overwrites them on a match.
     */
    fun setHtml(obj : JSONObject){
        if(obj.has("type")) {
            when(obj.getString("type")){
                "underline" -> {
                    fromHtml = "<u>"
                    toHtml = "</u>"
                }
                "color" -> {
                    if(obj.has("color")){
                        var color = obj.getString("color")
                        fromHtml = "<font color='" + color + "'>"
                        toHtml = "</font>"
                    }
                }
                "font" -> {
                    if(obj.has("font")) {
                        when(obj.getString("font")){
                            "bold"->{
                                fromHtml = "<b>"
                                toHtml = "</b>"
                            }
                            "bold2"->{
                                fromHtml = "<big><b>"
                                toHtml = "</b></big>"
                            }
                            "bold_italic"->{
                                fromHtml = "<b><i>"
                                toHtml = "</i></b>"
                            }
                        }
                    }
                }
            }
        }
    }
}

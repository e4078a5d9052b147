/*
 * Describes one panel either as a fixed multiple-choice entry built from a string resource or as a
 * row read from a database cursor. The cursor constructor reads columns whose names are a base
 * name followed by AppManager.prefs.selectedLanguages, so the same row yields text in the
 * currently selected language. An optional level number replaces the panel text with that level's
 * label.
 */
package com.evvara.terramedicum.Models

import android.content.Context
import android.database.Cursor

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R

class PanelItem {
    var id = ""
        private set
    var text = ""
        private set
    var code = ""
        private set
    var level1 = ""
        private set
    var level1Label = ""
        private set
    var level2 = ""
        private set
    var level3 = ""
        private set
    var level4 = ""
        private set

    /**
     * Only level1 and level1Label are set here: level1 is the localized mcq string and the label
     * is the constant "mcq", while id, text, code and the other levels stay empty.
     */
    constructor(cntx: Context){
        this.level1 = cntx.getString(R.string.mcq)
        this.level1Label = "mcq"
    }

    constructor(cursor: Cursor, panelSimpleLevel: Int = -1){
        // getColumnIndexOrThrow throws if a column is missing, so the query must return every base
        // and language-suffixed column used below.
        id = cursor.getString(cursor.getColumnIndexOrThrow("panelId"))
        text = cursor.getString(cursor.getColumnIndexOrThrow("text"+ AppManager.prefs.selectedLanguages))
        code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
        // level1Label comes from the unsuffixed Level1 column, while level1 below uses the
        // language-suffixed one.
        level1Label = cursor.getString(cursor.getColumnIndexOrThrow("Level1"))
        level1 = cursor.getString(cursor.getColumnIndexOrThrow("Level1"+AppManager.prefs.selectedLanguages))
        level2 = cursor.getString(cursor.getColumnIndexOrThrow("Level2"+AppManager.prefs.selectedLanguages))
        level3 = cursor.getString(cursor.getColumnIndexOrThrow("Level3"+AppManager.prefs.selectedLanguages))
        level4 = cursor.getString(cursor.getColumnIndexOrThrow("Level4"+AppManager.prefs.selectedLanguages))
        // Use the label of the requested level as the panel text
        if (panelSimpleLevel != -1){
            // For example, panelSimpleLevel 2 reads the column "Level2" followed by the selected
            // language value and overwrites the text read above; a level with no matching column
            // makes the lookup throw.
            text = cursor.getString(cursor.getColumnIndexOrThrow("Level"+panelSimpleLevel.toString()+AppManager.prefs.selectedLanguages))
        }
    }
}

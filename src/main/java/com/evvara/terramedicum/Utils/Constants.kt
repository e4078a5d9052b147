/*
 * Holds app-wide constants: the preferences file name, fixed hosts and URLs built from MAIN_URL.
 * The first access to Constants reads AppManager.prefs, so prefs must be ready before then.
 */
package com.evvara.terramedicum.Utils

import com.evvara.terramedicum.AppManager

object Constants {
    const val PREFS_FILENAME = "com.evvara.terramedicum.prefs"
    const val REST_SERVICE_DEBUG = ""
        const val DEV_MAIN_URL = "https://dev.app.example"

    const val LOCAL_MAIN_URL = "https://local.app.example/"
    const val TEST_MAIN_URL = "https://test.app.example"
    const val PROD_MAIN_URL = "https://www.app.example"

    /**
     * This is read once, when the object initialises. The derived URL vars below are built at that
     * same moment, so assigning MAIN_URL later does not change them. If testingUrl is null, Kotlin
     * concatenation writes the text "null" in front of every path.
     */
    var MAIN_URL: String? = AppManager.prefs.testingUrl
    var REST_SERVICE_URL = MAIN_URL + "/srs/cpgquiz/"
    const val SUPPORT_EMAIL = "support@vendor.example"
    /**
     * This prefix ends in an open query parameter, so a value goes between it and
     * DIAGNOSE_HINT_LINK2.
     */
    const val DIAGNOSE_HINT_LINK1 = "https://www.merckmanuals.com/custom/infobutton/search?taskContext.c.c=PROBLISTREV&mainSearchCriteria.v.c="
    const val DIAGNOSE_HINT_LINK2 = "&mainSearchCriteria.v.cs=2.16.840.1.113883.6.3&subTopic.v.cs=2.16.840.1.113883.6.177&subTopic.v.c=Q000628&holder.assignedEntity.n=ExampleVendor&holder.assignedEntity.certificateText=CERTIFICATE_TEXT_PLACEHOLDER&informationRecipient=PROV&knowledgeResponseType=text%2Fhtml"
    var PRIVACY_POLICY_URL = MAIN_URL + "/drlex/policy"
    var SUPPORT_URL = MAIN_URL + "/drlex/support/"
    var VISIT_URL = MAIN_URL + "/drlex/visitdrlex"
    var TERMS_CONDITIONS_URL = MAIN_URL + "/drlex/terms"
    var IMAGE_URL = MAIN_URL + "/srs/imagestorage/load_image?id="
    var PROFILE_IMAGE_URL = MAIN_URL + "/srs/imagestorage/profile_picture?id="

    const val DYNAMICLINK = "https://links.app.example"

    /**
     * The string template concatenates the same way as the + lines above.
     */
    var PREVIEW_IMAGE_URL = "$MAIN_URL/assets/images/drlex/terramedicumpreview.png"
    const val DR_LEX_USER_ID = "DR_LEX_USER_ID_PLACEHOLDER"
}

// Stand-in for the Firebase Dynamic Links Kotlin extension (com.google.firebase.dynamiclinks.ktx.dynamicLinks):
// Firebase.dynamicLinks gives the FirebaseDynamicLinks stand-in.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

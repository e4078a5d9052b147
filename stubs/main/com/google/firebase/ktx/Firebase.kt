// Stand-in for com.google.firebase.ktx.Firebase: the receiver object of the Kotlin extensions
// (here only Firebase.dynamicLinks, in com.google.firebase.dynamiclinks.ktx).
package com.google.firebase.ktx

object Firebase

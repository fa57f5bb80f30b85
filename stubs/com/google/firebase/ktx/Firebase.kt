// Stand-in for the Firebase Kotlin extensions (com.google.firebase:firebase-common-ktx): the Firebase entry object.
package com.google.firebase.ktx

object Firebase

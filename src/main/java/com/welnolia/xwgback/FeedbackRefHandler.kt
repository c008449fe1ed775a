/*
 * Callable object taking a Firestore DocumentReference; its body ignores it.
 */
package com.welnolia.xwgback

import com.google.firebase.firestore.DocumentReference

class FeedbackRefHandler: (DocumentReference) -> Unit {
    override fun invoke(documentReference: DocumentReference) {
    }
}

// Stand-in for Cloud Firestore, which no registry here serves: collections kept in memory; add()
// keeps the document under a new id and answers its reference.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class DocumentReference(val id: String)

class CollectionReference {
    /** The documents added, by id. */
    val documents = LinkedHashMap<String, Any>()

    fun add(data: Any): Task<DocumentReference> {
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        documents[id] = data
        return Tasks.forResult(DocumentReference(id))
    }
}

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, CollectionReference>()

    fun collection(collectionPath: String): CollectionReference =
        collections.getOrPut(collectionPath) { CollectionReference() }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

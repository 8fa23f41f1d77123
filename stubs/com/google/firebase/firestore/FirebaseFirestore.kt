// Stand-in for Google's Firestore client, which no registry here serves: an in-memory database with
// only the calls that this app makes. It starts empty; only a test's own set() puts documents in.
// Results come back as play-services-tasks Tasks, whose listeners run on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    private val collections = HashMap<String, HashMap<String, HashMap<String, Any?>>>()

    fun collection(collectionPath: String) =
        CollectionReference(collections.getOrPut(collectionPath) { HashMap() })

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(
    private val documents: HashMap<String, HashMap<String, Any?>>
) {
    fun document(documentPath: String) = DocumentReference(documents, documentPath)
}

class DocumentReference internal constructor(
    private val documents: HashMap<String, HashMap<String, Any?>>,
    private val id: String
) {
    // A snapshot of the stored fields; its data is null when there is no such document.
    fun get(): Task<DocumentSnapshot?> =
        Tasks.forResult(DocumentSnapshot(documents[id]?.let { HashMap(it) }))

    fun set(data: Map<String, Any?>): Task<Void?> {
        // Stored values keep their Kotlin type, so an Int reads back as an Int, whereas Firestore
        // returns whole numbers as Long.
        documents[id] = HashMap(data)
        return Tasks.forResult(null)
    }

    // Changes the given fields of a stored document; fails when the document does not exist.
    fun update(data: Map<String, Any?>): Task<Void?> {
        val fields = documents[id]
            ?: return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $id"))
        fields.putAll(data)
        return Tasks.forResult(null)
    }
}

@Suppress("UNCHECKED_CAST")
class DocumentSnapshot internal constructor(fields: Map<String, Any?>?) {
    val data: Map<String, Any>? = fields as Map<String, Any>?
}

/*
 * Hands out references to the database's top-level Users and search nodes, looking up the shared
 * FirebaseDatabase instance on each call.
 */
package com.solletra.arabico;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseMethods {

    public DatabaseReference getDataUsers() {
        return FirebaseDatabase.getInstance().getReference().child("Users");
    }

    public DatabaseReference getDataSearch() {
        return FirebaseDatabase.getInstance().getReference().child("search");
    }
}

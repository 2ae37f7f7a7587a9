// Stand-in for Google Play services' com.google.android.gms.tasks.Task, reduced to an already
// finished result that the location stand-in hands to its listeners at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        // Calls the listener at once and ignores activity.
        listener.onSuccess(result);
        return this;
    }
}

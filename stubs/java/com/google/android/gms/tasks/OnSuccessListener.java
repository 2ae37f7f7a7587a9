// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener, the callback
// of the location stand-in's task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

/*
 * Supplies a path as float coordinate pairs, with its center, a point by index, a readiness check
 * and a scale.
 */
package com.velnefen.velnefen.map;

import android.util.Pair;

import java.util.ArrayList;

public interface PathSource {
    boolean isReady();

    Pair<Float, Float> getCenter();

    ArrayList<Pair<Float, Float>> getPoints();

    Pair<Float, Float> getPointAt(long pointIndex);

    double getScale();
}

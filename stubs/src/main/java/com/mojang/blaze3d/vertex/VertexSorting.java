// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexSorting: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import it.unimi.dsi.fastutil.ints.IntArrays;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(vector -> -vector.z());

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return byDistance(origin::distanceSquared);
    }

    static VertexSorting byDistance(DistanceFunction distanceFunction) {
        return centroids -> {
            float[] distances = new float[centroids.length];
            int[] order = new int[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                distances[i] = distanceFunction.apply(centroids[i]);
                order[i] = i;
            }
            IntArrays.mergeSort(order, (a, b) -> Float.compare(distances[b], distances[a]));
            return order;
        };
    }

    int[] sort(Vector3f[] centroids);

    interface DistanceFunction {
        float apply(Vector3f vector);
    }
}

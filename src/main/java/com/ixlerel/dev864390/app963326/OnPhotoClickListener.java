/*
 * Single-method callback; implementers receive the index of the chosen photo.
 */
package com.ixlerel.dev864390.app963326;

/** Told which photo of the gallery grid was tapped. */
public interface OnPhotoClickListener {
    void onPhotoSelected(int index);
}

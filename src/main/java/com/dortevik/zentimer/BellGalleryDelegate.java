/*
 * Implementers receive the int index of a selected bell.
 */
package com.dortevik.zentimer;

public interface BellGalleryDelegate
{
    public void onBellSelected(int which);
}

/*
 * Callback telling a listener which side of a view was tapped.
 */
package com.obtarix.sdkocov2.interfaces;

public interface DrawableClickListener
{
    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}

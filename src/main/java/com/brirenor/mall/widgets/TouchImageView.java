/*
 * Draws its drawable through a single Matrix that holds the fit scale, the zoom and the pan. The
 * view fits the drawable whenever the drawable or the size changes, pinch-zooms through
 * ScaleListener, and pans on single-finger moves. After every change, fixTranslation clamps the
 * offsets so the image is centred on an axis where it is smaller and gap-free where it is larger.
 */
package com.brirenor.mall.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView fitted to its bounds that zooms by pinch (1x to 3x) and, while zoomed, pans with
 * one finger. The image is kept centred when smaller than the view and never leaves a gap at an
 * edge when larger.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final Matrix matrix = new Matrix();
    /**
     * A scratch buffer reused for Matrix.getValues, so that reading the translation allocates
     * nothing.
     */
    private final float[] values = new float[9];
    /**
     * The position of the tracked finger at the previous event, from which each move's pan delta
     * is taken.
     */
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    /**
     * The zoom relative to the fitted size, kept between MIN_SCALE and MAX_SCALE. It is not the
     * absolute matrix scale.
     */
    private float saveScale = 1f;
    private int viewWidth, viewHeight;
    /**
     * The image size on screen at zoom 1. Multiplying by saveScale gives the current drawn size.
     */
    private float fitWidth, fitHeight;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // setImageMatrix is only honoured with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable is fitted again and loses any zoom and pan.
        fitImageToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImageToView();
    }

    /**
     * True when the zoomed image has more to show in that direction: negative for its left
     * part, positive for its right part.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float imageWidth = fitWidth * saveScale;
        // An image no wider than the view is centred and has nothing to pan. Example: with a view
        // of 1000, fitWidth 1000 and saveScale 2, imageWidth is 2000. At x = -1000 the right edge
        // touches the view, so the right check gives false and the left check gives true. The
        // 1-pixel margin absorbs float rounding.
        if (imageWidth <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            return x < -1;
        }
        return x + imageWidth > viewWidth + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress already reflects this one below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only when zoomed and not during a pinch. last is still updated,
                // so the image does not jump when the pinch ends.
                if (!scaleDetector.isInProgress() && saveScale > MIN_SCALE) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
        }
        setImageMatrix(matrix);
        invalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();
        // Nothing can be fitted until both the drawable and the view have a size. onSizeChanged
        // calls this again once they do.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Example: a 1080x1920 view and a 540x540 image give min(2, 3.56) = 2. That yields a
        // fitted size of 1080x1080, translated by (0, 420).
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        fitWidth = drawable.getIntrinsicWidth() * scale;
        fitHeight = drawable.getIntrinsicHeight() * scale;
        saveScale = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - fitWidth) / 2, (viewHeight - fitHeight) / 2);
        setImageMatrix(matrix);
    }

    private void fixTranslation() {
        matrix.getValues(values);
        // Reads the current offsets and adds the correction each axis needs. The correction is
        // zero when an offset is already in range.
        matrix.postTranslate(
                fixTranslation(values[Matrix.MTRANS_X], viewWidth, fitWidth * saveScale),
                fixTranslation(values[Matrix.MTRANS_Y], viewHeight, fitHeight * saveScale));
    }

    private static float fixTranslation(float translation, float viewSize, float contentSize) {
        float min, max;
        if (contentSize <= viewSize) {
            // Content that fits on an axis has exactly one allowed offset, which centres it.
            min = max = (viewSize - contentSize) / 2;
        } else {
            // Larger content may move between viewSize - contentSize and 0. Example: with a view
            // of 1000, content of 2000 and a translation of 100, the return is -100, closing the
            // gap on the left.
            min = viewSize - contentSize;
            max = 0;
        }
        if (translation < min) {
            return min - translation;
        }
        if (translation > max) {
            return max - translation;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float previous = saveScale;
            // Clamps the zoom, then scales the matrix by the ratio to the previous zoom. This
            // keeps the matrix scale equal to the fit scale times saveScale. Example: 2.8 times
            // 1.2 clamps to 3, giving a factor of 3 / 2.8 ≈ 1.07.
            saveScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
            float factor = saveScale / previous;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            // Zooming around the focus point can open gaps at the edges, so the offsets are
            // clamped again.
            fixTranslation();
            return true;
        }
    }
}

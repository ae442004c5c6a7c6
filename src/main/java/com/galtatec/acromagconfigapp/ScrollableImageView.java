package com.galtatec.acromagconfigapp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture zooms with two fingers (up to four times the size its scale type
 * gives) and pans with one. canScrollHorizontally tells ExtendedViewPager whether the picture can
 * still pan that way, so the pager turns the page only at the picture's edge.
 */
public class ScrollableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public ScrollableImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    // The picture's bounds on screen
    private RectF pictureBounds() {
        RectF bounds = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(bounds);
        }
        return bounds;
    }

    // Centers a picture smaller than the view and keeps a larger one's edges outside the view
    private void keepInView() {
        setImageMatrix(matrix);
        RectF bounds = pictureBounds();
        float dx = bounds.width() <= getWidth() ? (getWidth() - bounds.width()) / 2 - bounds.left
                : Math.min(0, -bounds.left) + Math.max(0, getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? (getHeight() - bounds.height()) / 2 - bounds.top
                : Math.min(0, -bounds.top) + Math.max(0, getHeight() - bounds.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Start from the place the scale type gave the picture
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        scaleDetector.onTouchEvent(event);
        int pointer = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Follow a finger that stays down
                pointer = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        lastX = event.getX(pointer);
        lastY = event.getY(pointer);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = pictureBounds();
        if (direction > 0) {
            return bounds.right > getWidth() + 0.5f;
        }
        return bounds.left < -0.5f;
    }
}

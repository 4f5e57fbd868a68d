/*
 * Image view whose displayed transform is one Matrix built up by successive calls. reset must come
 * first, because it switches to MATRIX scale type and an identity matrix. Zoom and move calls then
 * post-multiply that matrix and push it to the view, and mCurrentScale tracks the cumulative zoom.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

// 拡大・縮小・移動のリスナのための処理クラス
public class MatrixImageView extends AppCompatImageView {
    /**
     * Product of all scales applied since reset: for example 2.0 then 0.5 gives 1.0.
     */
    protected float mCurrentScale = 1.0f;
    protected final Matrix mImageMatrix = new Matrix();

    public MatrixImageView(final Context context) {
        super(context);
    }

    public MatrixImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MatrixImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void reset() {
        mCurrentScale = 1.0f;
        setScaleType(ImageView.ScaleType.MATRIX);
        mImageMatrix.reset();
        super.setImageMatrix(mImageMatrix);
    }

    // 拡大・縮小
    public void setZoomScale(final float scale) {
        if (mImageMatrix.postScale(scale, scale)) {
            mCurrentScale *= scale;
            super.setImageMatrix(mImageMatrix);
        }
    }

    public void setZoomScale(final float scale, final float focusX, final float focusY) {
        // Scaling about the focus point keeps that point fixed on screen.
        if (mImageMatrix.postScale(scale, scale, focusX, focusY)) {
            mCurrentScale *= scale;
            super.setImageMatrix(mImageMatrix);
        }
    }

    // 移動
    public void setMove(final float dX, final float dY) {
        if (mImageMatrix.postTranslate(dX, dY)) {
            super.setImageMatrix(mImageMatrix);
        }
    }
}

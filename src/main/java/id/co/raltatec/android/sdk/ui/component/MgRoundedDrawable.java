/*
 * Paints a bitmap through a clamped BitmapShader into a rounded rectangle. onBoundsChange sizes
 * the shader to the bounds, and draw only fills that rectangle. Bounds must be set before drawing,
 * because the rectangle starts empty and an unbounded draw shows nothing.
 */
package id.co.raltatec.android.sdk.ui.component;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched over its bounds with rounded corners, the drawable counterpart of
 * SdkUtils.getRoundedCornerBitmap. A null bitmap draws nothing.
 */
public class MgRoundedDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final float mCornerRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public MgRoundedDrawable(Bitmap aBitmap, float aCornerRadius) {
		mBitmap = aBitmap;
		mCornerRadius = aCornerRadius;
		if (aBitmap != null) {
			mPaint.setShader(new BitmapShader(aBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
	}

	@Override
	protected void onBoundsChange(Rect aBounds) {
		super.onBoundsChange(aBounds);
		mRect.set(aBounds);
		// Zero-size bitmaps are skipped, since dividing by their width or height would give an
		// infinite scale.
		if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
			Matrix matrix = new Matrix();
			// Each axis is scaled on its own, so the image is stretched rather than cropped: a
			// 100x50 bitmap in 200x200 bounds scales by 2 and 4.
			matrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
			// Translating after scaling places the image at the bounds' top-left corner rather
			// than at the canvas origin.
			matrix.postTranslate(mRect.left, mRect.top);
			mPaint.getShader().setLocalMatrix(matrix);
		}
	}

	@Override
	public void draw(Canvas aCanvas) {
		if (mBitmap != null) {
			aCanvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
		}
	}

	@Override
	public void setAlpha(int aAlpha) {
		mPaint.setAlpha(aAlpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter aColorFilter) {
		mPaint.setColorFilter(aColorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

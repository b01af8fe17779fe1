// Stand-in for BGAQRCode's QRCodeView (bingoogolapple, cn.bingoogolapple.qrcode), which no registry serves: the camera is a
// device, so the camera/spot/flashlight methods only keep state (a shown scan rect is drawn over a black preview);
// decodeQRCode(picturePath) really decodes a picture file and reports the text (null if none) to the Delegate.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {

    /** 解码前图片的最长边（像素） */
    private static final int MAX_PICTURE_SIZE = 1600;

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Delegate mDelegate;
    private boolean mCameraOpened;
    private boolean mSpotting;
    private boolean mRectShown;
    private boolean mFlashlightOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Only sets a flag in this stub, unlike the library, which opens the camera and starts its
     * preview; no frames ever reach decodeBitmap from here.
     */
    public void startCamera() {
        mCameraOpened = true;
    }

    /** 关闭摄像头，同时停止识别并隐藏扫描框 */
    public void stopCamera() {
        mCameraOpened = false;
        mSpotting = false;
        mFlashlightOn = false;
        showRect(false);
    }

    public void startSpot() {
        mSpotting = true;
    }

    public void startSpotAndShowRect() {
        mSpotting = true;
        showRect(true);
    }

    public void showScanRect() {
        showRect(true);
    }

    /**
     * Only records the flag in this stub; the library switches the camera's torch on, and
     * closeFlashlight off.
     */
    public void openFlashlight() {
        mFlashlightOn = true;
    }

    public void closeFlashlight() {
        mFlashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    private void showRect(boolean shown) {
        mRectShown = shown;
        invalidate();
    }

    /** 解码图片文件，把结果交给 Delegate（识别失败时为 null） */
    public void decodeQRCode(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_PICTURE_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
        String result = bitmap == null ? null : decodeBitmap(bitmap);
        if (mDelegate != null) {
            mDelegate.onScanQRCodeSuccess(result);
        }
    }

    protected abstract String decodeBitmap(Bitmap bitmap);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRectShown) {
            float half = Math.min(getWidth(), getHeight()) / 3f;
            canvas.drawRect(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half, getHeight() / 2f + half, mRectPaint);
        }
    }
}

package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's back camera with its flash, on Robolectric's camera (ShadowCamera, whose
 * parameters list no flash modes; this one offers off, on and torch), and for a barcode held up to
 * it: show() draws the text as a QR code in the middle of one NV21 frame of the camera's preview
 * size and delivers it to the preview callback of the camera that the scanner's BarcodeView
 * opened, as the camera delivers each frame it sees. Runs and tests install it with
 * @Config(shadows = BarcodeCamera.class) and install().
 */
@Implements(Camera.class)
public class BarcodeCamera extends ShadowCamera {

    /** The camera and flash features, and camera 0 facing back. */
    public static void install(Context context) {
        for (String name : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            Shadows.shadowOf(context.getPackageManager()).setSystemFeature(name, true);
            Shadows.shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
        }
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        // Always lists off, on and torch; a real camera lists only the flash modes its hardware
        // has, or none.
        Camera.Parameters parameters = super.getParameters();
        ((ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
        return parameters;
    }

    /**
     * One frame of the text as a QR code, on the main thread. Robolectric gives a TextureView no
     * surface, so the preview gets one here, as the window system gives it once laid out. Does
     * nothing while no preview has its camera open.
     */
    public static void show(Activity activity, String text) {
        BarcodeView view = find(activity.getWindow().getDecorView());
        if (view == null || view.getCameraInstance() == null) {
            return;
        }
        TextureView texture = (TextureView) view.getChildAt(0);
        if (texture.getSurfaceTexture() == null) {
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
        Camera camera = camera(view.getCameraInstance());
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Shadows.shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        }
    }

    /** The camera that the preview opened, or null while it is still opening. */
    public static Camera camera(CameraInstance instance) {
        try {
            Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
            manager.setAccessible(true);
            return ((CameraManager) manager.invoke(instance)).getCamera();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BarcodeView find(View view) {
        if (view instanceof BarcodeView) {
            return (BarcodeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BarcodeView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** NV21: the luminance plane (white, the code black), then the chroma plane (grey). */
    private static byte[] frame(String text, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        int side = Math.min(width, height) / 2;
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        frame[((height - side) / 2 + y) * width + (width - side) / 2 + x] = 0;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return frame;
    }
}

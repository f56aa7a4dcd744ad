/*
 * Drives the scanner actions of the gateway plugin under Robolectric, with the BarcodeCamera
 * shadow in place of the camera. Each test opens the scanner through Gateway.execute and uses
 * BarcodeCamera.show to put a frame in front of the camera. Gateway.waitFor or idle runs the main
 * looper while the camera and decoding work on other threads. The helpers read the BarcodeView
 * found in the window and its Camera.
 */
package es.talrolin.pos.platform.plugins.BarcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.journeyapps.barcodescanner.BarcodeView;

import es.talrolin.pos.platform.Gateway;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.BarcodeCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCamera.class)
public class BarcodeScannerTest {
    private Gateway gateway;
    private Activity activity;

    @Before
    public void start() {
        // A fresh Gateway for each test starts a new MainActivity and plugin, so no open scanner
        // carries over from another test.
        gateway = new Gateway();
        activity = gateway.controller.get();
        BarcodeCamera.install(activity);
    }

    @Test
    public void scanBeforeOpenIsRefused() throws Exception {
        assertEquals("La cámara no se encuentra inicializada", gateway.execute("scanner.scan", "[]").message());
    }

    @Test
    public void scanAnswersTheBarcodeTheCameraSees() throws Exception {
        assertTrue(gateway.execute("scanner.open", "[]").ok());
        Gateway.Call scan = gateway.execute("scanner.scan", "[]");

        // The frame is shown again on every pass, because the scan may not be decoding yet when
        // the first frame arrives.
        Gateway.waitFor(() -> {
            BarcodeCamera.show(activity, "8412345678905");
            return !scan.results.isEmpty();
        });
        assertEquals("8412345678905", scan.message());
    }

    @Test
    public void cancelScanDropsThePendingScan() throws Exception {
        assertTrue(gateway.execute("scanner.open", "[]").ok());
        Gateway.Call scan = gateway.execute("scanner.scan", "[]");
        BarcodeView view = BarcodeCamera.find(activity.getWindow().getDecorView());
        // Waits until the scan has reached the view; otherwise the cancel could come first, and
        // the empty result below would prove nothing.
        Gateway.waitFor(() -> decoding(view));

        assertTrue(gateway.execute("scanner.cancelScan", "[]").ok());
        // Fifty frames, each followed by a looper run and a 10 ms sleep, give a decode that was
        // not dropped at least half a second to answer.
        for (int i = 0; i < 50; i++) {
            BarcodeCamera.show(activity, "8412345678905");
            Gateway.idle();
        }
        assertTrue(scan.results.isEmpty());
    }

    @Test
    public void lightSwitchesTheTorch() throws Exception {
        assertTrue(gateway.execute("scanner.open", "[]").ok());

        assertTrue(gateway.execute("scanner.enableLight", "[]").ok());
        // The camera opens in the background and can still be null here, so it is checked before
        // its flash mode is read.
        Gateway.waitFor(() -> camera() != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode()));
        assertTrue(gateway.execute("scanner.disableLight", "[]").ok());
        Gateway.waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera().getParameters().getFlashMode()));
    }

    @Test
    public void closeWithTheLightOnRemovesThePreviewAndReleasesTheCamera() throws Exception {
        assertTrue(gateway.execute("scanner.open", "[]").ok());
        assertTrue(gateway.execute("scanner.enableLight", "[]").ok());
        Gateway.waitFor(() -> camera() != null);
        Camera camera = camera();

        assertTrue(gateway.execute("scanner.close", "[]").ok());
        Gateway.waitFor(() -> shadowOf(camera).isReleased());
        // The preview view must be gone from the window.
        assertNull(BarcodeCamera.find(activity.getWindow().getDecorView()));
    }

    @Test
    public void pauseAndResumeStopAndRestartThePreview() throws Exception {
        assertTrue(gateway.execute("scanner.open", "[]").ok());
        BarcodeView view = BarcodeCamera.find(activity.getWindow().getDecorView());
        Gateway.waitFor(() -> {
            // Frames are fed until the preview reports itself active.
            BarcodeCamera.show(activity, "-");
            return view.isPreviewActive();
        });
        Camera camera = camera();

        gateway.controller.pause();
        // Pause stops the preview at once, while the camera's release is waited for afterwards.
        assertFalse(view.isPreviewActive());
        Gateway.waitFor(() -> shadowOf(camera).isReleased());
        gateway.controller.resume();
        Gateway.waitFor(view::isPreviewActive);
    }

    /** Whether the view has a scan to decode (the scan runs on Cordova's pool, then the UI thread). */
    private static boolean decoding(BarcodeView view) {
        try {
            Field mode = BarcodeView.class.getDeclaredField("decodeMode");
            mode.setAccessible(true);
            // decodeMode is private, so it is read by reflection, and any value but NONE counts as
            // decoding.
            return !mode.get(view).toString().equals("NONE");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Camera camera() {
        BarcodeView view = BarcodeCamera.find(activity.getWindow().getDecorView());
        return view.getCameraInstance() == null ? null : BarcodeCamera.camera(view.getCameraInstance());
    }
}

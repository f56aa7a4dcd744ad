/*
 * Runs a ZXing camera preview behind the Cordova WebView so JavaScript can open the camera, scan
 * one code at a time, switch the torch and close it again. Each public call moves work to the
 * Cordova thread pool, and view work is then posted to the UI thread; every outcome goes back
 * through the CallbackContext that was passed in. The prepared flag gates scanning, light, close,
 * pause and resume, while scanning and nextScanCallback track the pending scan that barcodeResult
 * completes. open must succeed before the other calls, and close clears prepared so that open can
 * run again.
 */
package es.talrolin.pos.platform.plugins.BarcodeScanner;

import android.Manifest;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeScanner implements BarcodeCallback {

    /**
     * Static cache shared by all instances. It stays null until hasFlash first queries the package
     * manager, and its value is then kept for the whole process.
     */
    private static Boolean flashAvailable;
    private Logger logger = LoggerFactory.getLogger(BarcodeScanner.class);
    /**
     * Last torch state applied by switchFlash. destroy reads it to turn the torch off, and
     * pausePreview clears it.
     */
    private boolean lightOn = false;
    /**
     * setupCamera sets this before its posted UI work runs, so it can be true while mBarcodeView
     * is still null; this is why the posted tasks check the view for null.
     */
    private boolean prepared = false;
    private BarcodeView mBarcodeView;
    private boolean scanning = false;
    /**
     * Callback of the pending single scan. Null means no scan is waiting, and barcodeResult then
     * discards the result.
     */
    private CallbackContext nextScanCallback;
    public CordovaInterface cordova;
    public CordovaWebView webView;
    /**
     * True once the preview has been added to the WebView's parent; destroy uses it to remove the
     * view again.
     */
    private boolean cameraPreviewing;

    public BarcodeScanner(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * It enables the camera on top of the WebView.
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void open(final CallbackContext callbackContext) {
        logger.debug("Habilitando la cámara...");
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked on the UI thread. setupCamera sets prepared as soon as it posts
                        // the view setup, so a second open queued after it is rejected even before
                        // the view exists.
                        if (prepared) {
                            callbackContext.error("La camara ya se encuentra preparada");
                            logger.debug("La camara ya se encontraba habilitada");
                        } else if (!hasCamera()) {
                            callbackContext.error("La camara no está disponible");
                            logger.debug("La camara no se encuentra disponible");
                        } else {
                            setupCamera(callbackContext);
                            bringCameraToFront();
                            logger.debug("Camara habilitada.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Performs a single scan
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void startSingleScanning(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                initSingleScan(callbackContext);
            }
        });
    }

    /**
     * Cancels the scan in progress
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void stopScanning(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                cancelScan(callbackContext);
            }
        });
    }

    /**
     * Enables the light
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void enableLight(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
	        	switchFlash(true, callbackContext);
            }
        });
    }

    /**
     * Disables the light
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void disableLight(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
	        	switchFlash(false, callbackContext);
            }
        });
    }

    /**
     * Closes the camera.
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    public void close(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                destroy(callbackContext);
            }
        });
    }

    /**
     *
     * @param callbackContext the context to send responses back to the calling
     *                        JS code
     */
    private void destroy(final CallbackContext callbackContext) {
        if (!prepared) {
            callbackContext.error("La cámara no se encuentra inicializada");
            return;
        }
        logger.debug("Cerrando camara...");
        // Turns the torch off before closeCamera pauses the view, while switchFlash still passes
        // its prepared check.
        if (lightOn) {
	        switchFlash(false, callbackContext);
        }
        // Cleared early so that scan and light calls queued after close fail the prepared check.
        prepared = false;
        sendCameraToBack();
        if (scanning) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    scanning = false;

                    if (mBarcodeView != null) {
                        mBarcodeView.stopDecoding();
                    }
                    callbackContext.success();
                }

            });
            // Cleared on the pool thread, so a decode that completes before the stopDecoding task
            // runs is dropped by barcodeResult.
            nextScanCallback = null;
        }
        if (cameraPreviewing) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((ViewGroup) mBarcodeView.getParent()).removeView(mBarcodeView);
                    cameraPreviewing = false;
                    callbackContext.success();
                }
            });
        }
        // The pause is posted after the removal task. UI tasks run in the order they are posted,
        // so the camera is paused after the view has left the layout.
        closeCamera();
        callbackContext.success();
        logger.debug("Camara cerrada");
    }

    private void initSingleScan(final CallbackContext callbackContext) {
        if (!prepared) {
            callbackContext.error("La cámara no se encuentra inicializada");
            return;
        }
        logger.debug("Esncaneando código...");
        // Inside the anonymous Runnable, this refers to the Runnable, so the scanner is captured
        // here to serve as the decode callback.
        final BarcodeScanner scanner = this;
        scanning = true;
        // Stored before decoding starts so that barcodeResult can find it. A newer call replaces
        // the callback of any earlier scan still waiting.
        nextScanCallback = callbackContext;

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    // decodeSingle delivers one decode to barcodeResult, which starts a new scan
                    // if no text came back.
                    mBarcodeView.decodeSingle(scanner);
                }
            }
        });
    }

    private void cancelScan(final CallbackContext callbackContext) {
        if (!prepared) {
            callbackContext.error("La cámara no se encuentra inicializada");
            return;
        }
        // With no scan in progress, the call succeeds and the view is left alone.
        if (!scanning) {
            callbackContext.success();
            return;
        }

        logger.debug("Cancelando escaneo...");

        // Cleared before the UI task runs, so a result that arrives in between is ignored.
        nextScanCallback = null;
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                scanning = false;
                if (mBarcodeView != null) {
                    mBarcodeView.stopDecoding();
                }
                // Cancelling also sets the WebView background back to fully transparent, and only
                // open sets the near-transparent colour again.
                sendCameraToBack();
                callbackContext.success();
                logger.debug("Escaneo cancelado.");
            }
        });
    }

    private void bringCameraToFront() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Nearly transparent background so the camera behind the WebView shows through
                webView.getView().setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
        });
    }

    private void sendCameraToBack() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Fully transparent (alpha 0), as opposed to the alpha of 1 out of 255 set by
                // bringCameraToFront.
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> list) {

    }

    /**
     * Called once someone scan something.
     * Calls the cordova plugin.
     *
     * @param result the result object from the scanner
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        // Null means the scan was cancelled or the camera closed; the result is discarded. Read
        // once, as cancel and close clear it from the pool thread.
        CallbackContext callback = nextScanCallback;
        if (callback == null) {
            return;
        }

        // Success ends the scan and clears the callback, so a later result cannot complete the
        // same JavaScript call twice.
        if (result.getText() != null) {
            scanning = false;

            logger.debug("Escaneado: " + result.getText());

            callback.success(result.getText());
            nextScanCallback = null;
        } else {
            // no text decoded, scan again
            initSingleScan(callback);
        }
    }

    private void closeCamera() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.pause();
                }
            }
        });
    }

    private boolean hasCamera() {
        // The feature checked is the system camera feature. It says nothing about permission,
        // which getRequiredPermissions declares separately.
        if (cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    private void setupCamera(final CallbackContext callbackContext) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A new view is built on every open, because destroy removes the old one from the
                // layout.
                mBarcodeView = new BarcodeView(cordova.getActivity());
                List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

                // Only these formats are passed to the decoder factory, so codes of any other type
                // are never reported.
                formats.add(BarcodeFormat.QR_CODE);
                formats.add(BarcodeFormat.EAN_8);
                formats.add(BarcodeFormat.EAN_13);
                formats.add(BarcodeFormat.CODE_39);
                formats.add(BarcodeFormat.CODE_128);
                formats.add(BarcodeFormat.UPC_A);
                formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
                formats.add(BarcodeFormat.UPC_E);

                // The two null arguments leave the decode hints and the character set at the
                // library defaults.
                mBarcodeView.setDecoderFactory(new DefaultDecoderFactory(formats, null, null));
                CameraSettings settings = new CameraSettings();
                // Camera id 0 is requested explicitly instead of letting the library choose.
                settings.setRequestedCameraId(0);
                mBarcodeView.setCameraSettings(settings);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ((ViewGroup) webView.getView().getParent()).addView(mBarcodeView, params);
                cameraPreviewing = true;
                // Keeps the WebView above the preview, so the camera shows only through the
                // WebView's see-through background.
                webView.getView().bringToFront();
                mBarcodeView.resume();
                callbackContext.success();
            }
        });
        // Set on the calling thread right after posting, before the view exists.
        prepared = true;
    }

    /**
     * Called without a callback. If the camera is not prepared, it returns silently instead of
     * reporting an error.
     */
    public void pausePreview() {
        if (!prepared) {
            return;
        }
        logger.debug("Pausando camara...");
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.pause();
                    if (lightOn) {
                        // Only the flag is reset and setTorch is not called. resumePreview does
                        // not turn the torch back on.
                        lightOn = false;
                    }
                    logger.debug("Camara pausada");
                }
            }
        });
    }

    public void resumePreview() {
        if (!prepared) {
            return;
        }
        logger.debug("Reanudando camara...");
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.resume();
                    logger.debug("Camara levantada");
                }
            }
        });
    }

    private boolean hasFlash() {
        if (flashAvailable == null) {

            // Set to false before the scan, so the loop below only has to find a match to make it
            // true.
            flashAvailable = false;
            PackageManager pm = cordova.getActivity().getPackageManager();
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            for (FeatureInfo f : features) {
                // The feature name is compared ignoring case against the platform's camera-flash
                // constant.
                if (PackageManager.FEATURE_CAMERA_FLASH.equalsIgnoreCase(f.name)) {
                    flashAvailable = true;
                    break;
                }
            }

        }
        return flashAvailable;
    }

    /**
     * turnOn is the desired torch state: true turns it on, false turns it off.
     */
    private void switchFlash(final boolean turnOn, final CallbackContext callbackContext) {
    	try {
    		if(!prepared) {
    			callbackContext.error("La cámara no se encuentra inicializada");
    			return;
    		}
    		if (hasFlash()) {
    			cordova.getActivity().runOnUiThread(new Runnable() {
    				public void run() {
    					// The torch and lightOn change only when the view exists, and always on
    					// the UI thread.
    					if (mBarcodeView != null) {
    						mBarcodeView.setTorch(turnOn);
    						lightOn = turnOn;
    						callbackContext.success();
    						logger.debug("Luz de la camara " + (turnOn ? "encendida" : "apagada"));
    					}
    				}
    			});
    		} else {
    			callbackContext.error("Flash no disponible");
    		}
		} catch (Exception e) {
			lightOn = false;
			callbackContext.error("Flash no disponible");
		}
    }
}

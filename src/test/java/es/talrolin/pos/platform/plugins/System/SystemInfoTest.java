/*
 * Checks the answers of the info, print and system actions on a fresh Gateway under Robolectric:
 * app version name and code, device type, print without a printer, the license-check flag, the
 * page showSettings loads, and the exit code of system.close. system.close is caught by a
 * temporary SecurityManager, so the test JVM keeps running.
 */
package es.talrolin.pos.platform.plugins.System;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import es.talrolin.pos.platform.Gateway;

import java.security.Permission;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    @Test
    public void infoAnswersTheVersionAndTheDeviceType() throws Exception {
        Gateway gateway = new Gateway();

        // The version name ends with the version code 19737 checked on the next line.
        assertEquals("3.5.19737", gateway.execute("info.getAppVersionName", "[]").message());
        assertEquals("19737", gateway.execute("info.getAppVersionCode", "[]").message());
        assertEquals("OTHER", gateway.execute("info.getDeviceType", "[]").message());
    }

    @Test
    public void printAnswersWithoutAPrinter() throws Exception {
        Gateway gateway = new Gateway();

        // print.html answers success even though print.isConnected answers false.
        assertTrue(gateway.execute("print.html", "[\"<p>Ticket</p>\"]").ok());
        assertEquals("false", gateway.execute("print.isConnected", "[]").message());
    }

    @Test
    public void theLicenseCheckIsNotIgnored() throws Exception {
        assertEquals("false", new Gateway().execute("system.shouldIgnoreLicenseCheck", "[]").message());
    }

    @Test
    public void showSettingsLoadsTheLaunchPageWithShowSettings() throws Exception {
        Gateway gateway = new Gateway();

        // Only handled is checked, not a result.
        assertTrue(gateway.execute("system.showSettings", "[]").handled);
        // Lets the posted load run before the last loaded URL is read.
        Gateway.idle();
        assertEquals("file:///android_asset/www/index.html?showSettings",
                shadowOf((SystemWebView) gateway.webView.getView()).getLastLoadedUrl());
    }

    @Test
    public void closeExitsTheProcess() throws Exception {
        Gateway gateway = new Gateway();
        // A one-element array, so the anonymous manager can record the code; -1 means checkExit
        // never ran.
        int[] status = {-1};
        // System.exit would end the test JVM: a security manager turns it into an exception.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit, and the exception comes out of execute.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            gateway.execute("system.close", "[]");
            // Reached only if execute returned without calling System.exit.
            fail("system.close returned");
        } catch (SecurityException e) {
            assertEquals(0, status[0]);
        } finally {
            // Restores the previous manager so later tests in the same JVM can exit normally.
            System.setSecurityManager(previous);
        }
    }
}

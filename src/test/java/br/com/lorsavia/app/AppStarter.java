/*
 * Sets up MainActivity under Robolectric for the tests that extend this class. The @Config shadow
 * swaps in a ServiceWorkerController that does nothing, and startApp registers a WebView package
 * before building the activity, so both are in place before any activity code runs.
 */
package br.com.lorsavia.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does, giving the host parts that Robolectric lacks. */
@Config(shadows = AppStarter.InertServiceWorkerController.class)
public abstract class AppStarter {
    /** Robolectric's ServiceWorkerController throws; Capacitor's Bridge only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class InertServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new anonymous controller that keeps no state, so any client
            // passed in is discarded.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    protected MainActivity startApp() {
        // Robolectric reports this PackageInfo as the current WebView provider. It has to be
        // registered before buildActivity, because setup() runs the whole create-to-resume
        // sequence at once.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}

/*
 * Starts the app and checks that the BluetoothPrinter plugin is registered with the bridge and
 * that the window's system bars are set up.
 */
package br.com.lorsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppStarter {
    @Test
    public void startRegistersThePrinterPluginAndColoursTheBars() {
        MainActivity activity = startApp();
        assertNotNull(activity.getBridge().getPlugin("BluetoothPrinter"));

        Window window = activity.getWindow();
        // False means the content is laid out edge to edge, drawing behind the status and
        // navigation bars, whose colours are then checked.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.parseColor("#1B5E20"), window.getStatusBarColor());
        assertEquals(Color.BLACK, window.getNavigationBarColor());
    }
}

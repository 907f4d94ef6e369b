/*
 * Drives the BluetoothPrinter plugin the way the page does: it posts a JSON message to the
 * WebView's androidBridge interface, idles every looper, and reads the last JavaScript the bridge
 * evaluated. Bluetooth is entirely Robolectric shadows. Each test sets the permissions, the bonded
 * devices and the adapter state, then reads the raw bytes the plugin wrote from the RFCOMM
 * socket's piped sink. @Before gives every test a freshly started activity with Bluetooth enabled.
 */
package br.com.lorsavia.app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterPluginTest extends AppStarter {
    private static final String PRINTER = "00:11:22:33:44:55";

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void startAppWithBluetoothOn() {
        activity = startApp();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void printsThePictureOnThePairedPrinterAsEscPos() throws IOException {
        grantBluetooth();
        pair(device(PRINTER, "Thermal Printer"));

        // A 2x24 picture whose 24 dark rows fill exactly one 24-dot band. Each column takes three
        // bytes, so the black column yields -1,-1,-1 and the white column 0,0,0. This call also
        // checks that a data-URL prefix is accepted, while the other tests send bare base64.
        String answer = printImage("data:image/png;base64," + picture(2, 24, 24), null);

        // ESC 3 24, one ESC * 33 band 2 dots wide: dark column, light column, LF, then ESC 2.
        byte[] band = {0x1B, 0x33, 24, 0x1B, 0x2A, 33, 2, 0, -1, -1, -1, 0, 0, 0, 0x0A, 0x1B, 0x32};
        // Comparing the whole array also proves nothing else was written before or after the band.
        assertArrayEquals(band, printed());
        assertThat(answer, containsString("\"printerName\":\"Thermal Printer\""));
        assertThat(answer, containsString("\"printerAddress\":\"" + PRINTER + "\""));
    }

    @Test
    public void asksForBluetoothPermissionAndRejectsWhenRefused() {
        pair(device(PRINTER, "Printer"));
        // Permission is not granted, so the call stays pending until the permission result below
        // is delivered, and its return value is ignored.
        printImage(picture(1, 24, 24), null);

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertThat(Arrays.asList(request.requestedPermissions), hasItem(BLUETOOTH_CONNECT));
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every requested permission is refused, and the result is passed back through the
        // activity the way the system delivers it. Only then is the rejection evaluated in the
        // WebView.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);

        assertThat(answer(), containsString("Permissao Bluetooth negada."));
    }

    @Test
    public void rejectsWhatItCannotPrint() {
        grantBluetooth();
        pair(device(PRINTER, "Printer"));
        assertThat(printImage("", null), containsString("Imagem de impressao nao recebida."));
        // Well-formed base64 that does not decode to an image must be reported as unreadable, not
        // as missing.
        assertThat(printImage("data:image/png;base64,AAAA", null), containsString("Nao foi possivel ler a imagem para impressao."));

        // Disabling the adapter only after the first two checks shows that the image checks do not
        // depend on the adapter state.
        shadowOf(adapter).setEnabled(false);
        assertThat(printImage(picture(1, 24, 24), null), containsString("Ative o Bluetooth para imprimir."));
    }

    @Test
    public void choosesThePrinterAmongThePairedDevices() {
        grantBluetooth();
        BluetoothDevice headset = device("AA:00:00:00:00:01", "Headset");
        BluetoothDevice keyboard = device("AA:00:00:00:00:02", "Keyboard");
        BluetoothDevice imaging = device("AA:00:00:00:00:03", "Label maker");
        // The name "Label maker" does not identify it, so only this class marks the device as a
        // printer.
        shadowOf(imaging).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        BluetoothDevice printer = device(PRINTER, "Thermal Printer");

        // The expected choice, in order: an explicit address wins. Otherwise a device named like a
        // printer, or one with the IMAGING class, is picked. Otherwise a lone bonded device is
        // used. Two devices that are neither, such as a headset and a keyboard, give no printer at
        // all.
        pair(headset, printer);
        assertPrintsOn(headset, headset.getAddress());
        assertPrintsOn(printer, null);
        pair(headset, imaging);
        assertPrintsOn(imaging, null);
        pair(headset);
        assertPrintsOn(headset, null);
        pair(headset, keyboard);
        assertThat(printImage(picture(1, 24, 24), null), containsString("Nenhuma impressora Bluetooth pareada encontrada."));
    }

    @Test
    public void trimsTheWhiteRowsBelowTheContentKeepingFiveForThePaperFeed() throws IOException {
        grantBluetooth();
        pair(device(PRINTER, "Printer"));

        // Content in rows 0-19 of 60: rows 0-24 stay, two bands of 9 bytes between ESC 3 24 and ESC 2.
        printImage(picture(1, 60, 20), null);

        // Rows 0-24 are 25 rows, which need two 24-dot bands. Each band is ESC * 33 nL nH (5
        // bytes) + 3 column bytes + LF = 9 bytes. With ESC 3 24 before (3 bytes) and ESC 2 after
        // (2 bytes), the total is 3 + 18 + 2 = 23.
        assertEquals(3 + 2 * 9 + 2, printed().length);
    }

    @Test
    public void rejectsWithTheDetailWhenNoPrinterConnects() throws IOException {
        grantBluetooth();
        BluetoothDevice printer = device(PRINTER, "Printer");
        pair(printer);
        printer.createRfcommSocketToServiceRecord(null).close(); // the printer's socket no longer connects

        // The text after "Detail:" carries the exception message from the failed connection
        // attempt.
        assertThat(printImage(picture(1, 24, 24), null),
            containsString("Nao foi possivel conectar na impressora Bluetooth. Detalhe: socket closed"));
    }

    private void grantBluetooth() {
        // Granting both at application level means the plugin finds them already held and shows no
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void pair(BluetoothDevice... devices) {
        // The LinkedHashSet keeps the argument order, so the plugin sees the bonded devices in a
        // fixed order. Each call replaces the previous set.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** A white PNG, base64, whose first column is black in its top darkRows rows. */
    private static String picture(int width, int height, int darkRows) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < darkRows; y++) {
            bitmap.setPixel(0, y, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the string so it embeds in the JSON message as one
        // value. PNG is lossless, so the quality argument of 100 has no effect.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Posts the page's printImage call to Capacitor's bridge; returns what the WebView gets back. */
    private String printImage(String imageData, String address) {
        JSObject options = new JSObject().put("imageData", imageData).put("address", address);
        // The same callbackId is reused on every call. That is harmless because only the last
        // evaluated script is read back.
        String message = "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"BluetoothPrinter\","
            + "\"methodName\":\"printImage\",\"options\":" + options + "}";
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        return answer();
    }

    private String answer() {
        // Background loopers are idled first so that plugin work queued there runs. The main
        // looper is idled last so that any result posted back from those threads reaches the
        // WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private void assertPrintsOn(BluetoothDevice expected, String address) {
        // Clears the static device state so that the next print opens a fresh socket.
        ShadowBluetoothDevice.reset(); // the shared socket was closed by the last print
        assertThat(printImage(picture(1, 24, 24), address), containsString("\"printerAddress\":\"" + expected.getAddress() + "\""));
    }

    private byte[] printed() throws IOException {
        // The shadow returns the same socket the plugin wrote to for this address. Its sink holds
        // everything written since the last reset, and available() sizes the read to exactly that.
        PipedInputStream sink = shadowOf(adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }
}

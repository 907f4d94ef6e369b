/*
 * Exposes a Capacitor plugin method that prints a base64 image on a paired Bluetooth printer.
 * printImage first secures the Bluetooth permissions on Android 12 and later, either directly or
 * through the permission callback. doPrintImage then decodes the image on a background executor,
 * trims blank rows at the bottom and converts it to ESC/POS 24-dot bit-image bytes. findPrinters
 * picks candidate devices from the bonded set, and each is tried in turn over an RFCOMM socket
 * until one accepts the whole payload. The call resolves with that printer's name and address, or
 * is rejected with a message at the first step that fails.
 */
package br.com.lorsavia.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(
    name = "BluetoothPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        )
    }
)
public class BluetoothPrinterPlugin extends Plugin {
    // Standard Serial Port Profile UUID, passed to createRfcommSocketToServiceRecord for every
    // candidate device.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Blank pixel rows kept below the last dark row when trimming, so the content is followed by a
    // small paper margin.
    private static final int PAPER_FEED_LINES_AFTER_PRINT = 5;

    @PluginMethod
    public void printImage(PluginCall call) {
        // True only on Android 12 (API 31) and later when not yet granted; older versions need no
        // runtime request and go straight to printing.
        if (needsBluetoothPermission()) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
            return;
        }

        doPrintImage(call);
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // Runs after the user answers the request; any state other than GRANTED rejects the same
        // call that started the flow.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Permissao Bluetooth negada.");
            return;
        }

        doPrintImage(call);
    }

    private boolean needsBluetoothPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && getPermissionState("bluetooth") != PermissionState.GRANTED;
    }

    private void doPrintImage(PluginCall call) {
        String imageData = call.getString("imageData", "");
        String preferredAddress = call.getString("address", "");

        // Whitespace-only data counts as missing.
        if (imageData == null || imageData.trim().isEmpty()) {
            call.reject("Imagem de impressao nao recebida.");
            return;
        }

        // Connecting and writing block, so the work runs on the bridge's executor; each path below
        // ends in a single resolve or reject.
        getBridge().execute(() -> {
            BluetoothDevice connectedDevice = null;
            Exception lastError = null;

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    call.reject("Bluetooth indisponivel neste aparelho.");
                    return;
                }

                if (!adapter.isEnabled()) {
                    call.reject("Ative o Bluetooth para imprimir.");
                    return;
                }

                // Both permission strings are checked again before any device call, since this
                // lambda is reached from both the direct and the callback path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        call.reject("Permissao Bluetooth nao concedida.");
                        return;
                    }
                }

                List<BluetoothDevice> candidates = findPrinters(adapter, preferredAddress);
                if (candidates.isEmpty()) {
                    call.reject("Nenhuma impressora Bluetooth pareada encontrada.");
                    return;
                }

                // cleanBase64 drops any data-URL prefix first, so
                // "data:image/png;base64,<payload>" decodes only "<payload>".
                byte[] imageBytes = Base64.decode(cleanBase64(imageData), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap == null) {
                    call.reject("Nao foi possivel ler a imagem para impressao.");
                    return;
                }
                // Trimmed before conversion so the printer does not feed paper for blank rows at
                // the bottom.
                bitmap = trimBottomWhitespace(bitmap);

                // Candidates are tried in order; the first that connects and takes the whole write
                // wins, and later ones are never opened.
                for (BluetoothDevice device : candidates) {
                    BluetoothSocket socket = null;
                    try {
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        // Discovery is cancelled before connecting because an active scan slows
                        // RFCOMM connections.
                        adapter.cancelDiscovery();
                        socket.connect();

                        try (OutputStream out = socket.getOutputStream()) {
                            out.write(bitmapToEscPosBitImage(bitmap));
                            out.flush();
                        }

                        connectedDevice = device;
                        break;
                    } catch (Exception error) {
                        // Only the most recent failure is kept for the rejection message.
                        lastError = error;
                    } finally {
                        // Closed on success and failure alike; close errors are swallowed so they
                        // cannot replace the real outcome.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                // Null here means every candidate threw.
                if (connectedDevice == null) {
                    call.reject("Nao foi possivel conectar na impressora Bluetooth. Detalhe: " + (lastError != null && lastError.getMessage() != null ? lastError.getMessage() : "sem detalhe"));
                    return;
                }

                JSObject response = new JSObject();
                response.put("", true);
                response.put("printerName", connectedDevice.getName());
                response.put("printerAddress", connectedDevice.getAddress());
                call.resolve(response);
            } catch (Exception error) {
                call.reject("Falha ao imprimir via Bluetooth: " + error.getMessage(), error);
            }
        });
    }

    // Returns devices to try. An exact case-insensitive bonded match for preferredAddress is
    // returned alone. Otherwise it returns the bonded devices whose name or class suggests a
    // printer. Failing that, it returns the single remaining bonded device when exactly one
    // exists. An unmatched preferred address falls through to the heuristics rather than failing.
    private List<BluetoothDevice> findPrinters(BluetoothAdapter adapter, String preferredAddress) {
        List<BluetoothDevice> printers = new ArrayList<>();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            return printers;
        }

        if (preferredAddress != null && !preferredAddress.trim().isEmpty()) {
            for (BluetoothDevice device : bondedDevices) {
                if (preferredAddress.equalsIgnoreCase(device.getAddress())) {
                    printers.add(device);
                    return printers;
                }
            }
        }

        List<BluetoothDevice> likelyPrinters = new ArrayList<>();
        List<BluetoothDevice> fallbackDevices = new ArrayList<>();

        for (BluetoothDevice device : bondedDevices) {
            String name = device.getName() == null ? "" : device.getName().toLowerCase();
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            boolean imagingDevice = bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
            // Substring match on the lowercased name; for example "Label 58mm" matches through
            // "58".
            boolean printerName = name.contains("print")
                || name.contains("printer")
                || name.contains("pos")
                || name.contains("thermal")
                || name.contains("xprinter")
                || name.contains("x-print")
                || name.contains("58")
                || name.contains("80")
                || name.contains("sunmi");

            if (imagingDevice || printerName) {
                likelyPrinters.add(device);
            } else {
                fallbackDevices.add(device);
            }
        }

        printers.addAll(likelyPrinters);

        // With two or more unrecognised devices none is guessed, and the empty list leads to the
        // no-printer rejection.
        if (printers.isEmpty() && fallbackDevices.size() == 1) {
            printers.addAll(fallbackDevices);
        }

        return printers;
    }

    private String cleanBase64(String imageData) {
        int commaIndex = imageData.indexOf(',');
        return commaIndex >= 0 ? imageData.substring(commaIndex + 1) : imageData;
    }

    // Builds ESC/POS output that prints the image in bands 24 pixels tall, with one line feed per
    // band; the ARGB_8888 copy gives getPixel a uniform format.
    private byte[] bitmapToEscPosBitImage(Bitmap source) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, false);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ESC 3 24: define o espacamento de linha em 24 pontos.
        out.write(0x1B);
        out.write(0x33);
        out.write(24);

        // One band per iteration; for example, height 50 gives bands at y = 0, 24 and 48, the last
        // mostly padding.
        for (int y = 0; y < height; y += 24) {
            // ESC * with mode 33 (24-dot double density), then the width as a low byte and a high
            // byte; width 384 is sent as 0x80, 0x01.
            out.write(0x1B);
            out.write(0x2A);
            out.write(0x21);
            out.write(width & 0xFF);
            out.write((width >> 8) & 0xFF);

            for (int x = 0; x < width; x++) {
                // Each column is three bytes, top to bottom; bit 7 of a byte is the topmost of its
                // 8 pixels, so 0x80 >> bit places pixel y + b*8 + bit.
                for (int b = 0; b < 3; b++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int pixelY = y + b * 8 + bit;
                        // Rows past the image bottom stay white.
                        if (pixelY < height && isDark(bitmap.getPixel(x, pixelY))) {
                            value |= (0x80 >> bit);
                        }
                    }
                    out.write(value);
                }
            }

            // The line feed prints the band and advances 24 dots, matching the spacing set above.
            out.write(0x0A);
        }

        // ESC 2 restaura o espacamento de linha padrao.
        out.write(0x1B);
        out.write(0x32);
        return out.toByteArray();
    }

    // Scans rows from the bottom up to find the lowest row with a dark pixel, then crops to that
    // row plus PAPER_FEED_LINES_AFTER_PRINT. For example, height 1000 with the last dark row at
    // 700 gives cropHeight 706. A fully light image, or one whose margin already fits, is returned
    // unchanged.
    private Bitmap trimBottomWhitespace(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int lastContentY = -1;

        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    lastContentY = y;
                    break;
                }
            }
            // The inner break only leaves the column loop; this one stops the row scan.
            if (lastContentY >= 0) {
                break;
            }
        }

        if (lastContentY < 0) {
            return bitmap;
        }

        int cropHeight = Math.min(height, lastContentY + 1 + PAPER_FEED_LINES_AFTER_PRINT);
        if (cropHeight >= height) {
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, width, cropHeight);
    }

    // Pixels with alpha below 128 count as light. Otherwise gray uses integer luma weights
    // 299/587/114 out of 1000. For example, pure red (255,0,0) gives 76, which is dark, while
    // (200,200,200) gives 200, which is not.
    private boolean isDark(int pixel) {
        int alpha = (pixel >> 24) & 0xFF;
        if (alpha < 128) {
            return false;
        }

        int red = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue = pixel & 0xFF;
        int gray = (red * 299 + green * 587 + blue * 114) / 1000;
        return gray < 180;
    }
}

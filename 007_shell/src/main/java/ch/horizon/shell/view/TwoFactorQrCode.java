/*
 * Turns an otpauth URI into an image source in three steps. ZXing encodes the URI into a module
 * matrix, each dark module is appended as a one-unit square to a single SVG path, and the SVG text
 * is Base64-encoded into a data URI that an image element can show without a further request.
 */
package ch.horizon.shell.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Renders the otpauth URI of the two-factor setup as a QR code in an SVG data URI, one unit per
 * module, so it scales to any size without blurring.
 */
final class TwoFactorQrCode {

    private TwoFactorQrCode() {
    }

    static String dataUri(String otpauthUri) {
        BitMatrix matrix;
        try {
            // Size 0 gives the natural size: one unit per module plus the quiet zone.
            matrix = new QRCodeWriter().encode(otpauthUri, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name()));
        } catch (WriterException exception) {
            throw new IllegalStateException("QR code could not be created", exception);
        }
        StringBuilder path = new StringBuilder();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // A dark module at x=4, y=2 adds M4,2h1v1h-1z: move there, then draw one unit
                    // right, down and left, and close the square.
                    path.append('M').append(x).append(',').append(y).append("h1v1h-1z");
                }
            }
        }
        // The viewBox equals the matrix size, so one SVG unit is one module. The white rect also
        // fills the quiet zone, and crispEdges keeps the squares from blurring into each other.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + matrix.getWidth() + " "
                + matrix.getHeight() + "\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" "
                + "fill=\"#fff\"/><path fill=\"#000\" d=\"" + path + "\"/></svg>";
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }
}

package app.aura.home;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** A QR code as a square grid of modules, without its quiet zone; SettingsPanel's Code draws it. */
final class Qr {

    /** Modules per side. */
    final int size;
    private final ByteMatrix grid;

    private Qr(ByteMatrix grid) {
        this.grid = grid;
        size = grid.getWidth();
    }

    /** The code for {@code text} at level M, which a phone camera reads well off a TV. */
    static Qr encode(String text) {
        try {
            return new Qr(Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix());
        } catch (WriterException e) {
            // Only text too long for any version fails; an address never is.
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the module at column x, row y is dark. */
    boolean at(int x, int y) {
        return grid.get(x, y) == 1;
    }
}

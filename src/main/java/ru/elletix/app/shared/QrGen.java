/*
 * The QR code of a link as a grid of dark and light cells, for SharedView to paint. The encoding
 * itself (mode, version, error correction, masking) is left to the served zxing core library;
 * this class only keeps its module matrix, without a quiet zone, and scales it by n cells per
 * module. The painter adds the quiet zone and reads cells with get(), which answers false (light)
 * outside the grid.
 */
package ru.elletix.app.shared;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/** QR-код ссылки: {@code size}×{@code size} клеток, по {@code n} клеток на модуль, без полей. */
final class QrGen {
    /** Сторона сетки в клетках. */
    final int size;
    private final ByteMatrix m;
    private final int n;

    private QrGen(ByteMatrix m, int n) {
        this.m = m;
        this.n = n;
        this.size = m.getWidth() * n;
    }

    /** null — пустой текст, n < 1 или текст не помещается в QR. */
    static QrGen encode(String text, int n) {
        if (text == null || text.isEmpty() || n < 1) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level M survives a smudged or glare-hit screen and keeps a join link at version 4-5.
            ByteMatrix q = Encoder.encode(text, ErrorCorrectionLevel.M, hints).getMatrix();
            return q == null ? null : new QrGen(q, n);
        } catch (Exception e) {
            return null;
        }
    }

    /** Тёмная ли клетка (x, y); вне сетки — светлая. */
    boolean get(int x, int y) {
        if (x < 0 || y < 0 || x >= size || y >= size) return false;
        return m.get(x / n, y / n) == 1;
    }
}

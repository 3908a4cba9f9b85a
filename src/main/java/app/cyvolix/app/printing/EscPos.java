package app.cyvolix.app.printing;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a receipt description (lines of text, rules, boxes, QR codes and raster images) into ESC/POS bytes for a
 * thermal printer.
 */
public final class EscPos {

    /** Height of a Font A line, in dots. */
    private static final int GLYPH = 24;
    /** The line spacing used when the receipt names none. */
    private static final int ORDINARY_SPACING = 34;

    private static final byte[] INIT = {0x1B, '@'};
    private static final byte[] CODE_PAGE = {0x1B, 't', 0}; // PC437
    private static final byte[] FEED_AND_CUT = {0x1D, 'V', 'B', 3};
    private static final byte[] DRAWER = {0x1B, 'p', 0, 25, (byte) 250};

    private EscPos() {}

    public static byte[] build(JSONObject payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Characters per line at normal size: 32 unless the receipt says otherwise.
        int width = payload.optInt("width", 32);
        JSONArray lines = payload.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();

        write(out, INIT);
        write(out, CODE_PAGE);

        // An explicit null (or a missing key, or something non-numeric) falls back to the ordinary gap.
        int lineSpacing = payload.isNull("lineSpacing") ? ORDINARY_SPACING : payload.optInt("lineSpacing", ORDINARY_SPACING);
        // The feed stays between one glyph and 120 dots, so both it and the doubled spacing (at
        // most 144) fit in one command byte. With the default of 34, the raster gap is 10, the
        // half-line gap 17 and the doubled spacing 58.
        int feed = clamp(lineSpacing, GLYPH, 120);
        // Extra feed appended after each raster, beyond the glyph height.
        int rasterGap = feed - GLYPH;

        // ESC 3: set the line spacing.
        write(out, 0x1B, '3', feed);

        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (line == null) continue;

            String kind = line.optString("kind", "text");
            String text = line.optString("text", "");

            if (kind.equals("feed")) {
                // Back to the ordinary spacing, then a blank line.
                write(out, 0x1B, '3', ORDINARY_SPACING);
                write(out, 0x0A);
                continue;
            }
            if (kind.equals("gap")) {
                // ESC J: feed the paper by half the line spacing.
                write(out, 0x1B, 'J', feed / 2);
                continue;
            }

            JSONObject raster = line.optJSONObject("raster");
            if (kind.equals("image") || (kind.equals("qr") && raster != null)) {
                // An image without raster data prints nothing.
                if (raster == null) continue;
                write(out, 0x1B, 'a', 1);
                write(out, raster(raster));
                if (rasterGap > 0) write(out, 0x1B, 'J', rasterGap);
                continue;
            }

            if (kind.equals("qr")) {
                // No raster given: the printer draws the code itself.
                write(out, 0x1B, 'a', 1);
                write(out, qr(text));
                write(out, 0x0A);
                continue;
            }

            // A box bottom directly followed by a rule is left out.
            if (kind.equals("box-bottom") && i + 1 < lines.length()) {
                JSONObject next = lines.optJSONObject(i + 1);
                if (next != null && "rule".equals(next.optString("kind"))) continue;
            }

            // Box edges become dashes and row bars become spaces. Both keep the text's length, so
            // columns stay aligned.
            if (kind.equals("box-top") || kind.equals("box-middle") || kind.equals("box-bottom")) {
                text = repeat('-', text.length());
            } else if (kind.equals("box-row")) {
                text = text.replace('|', ' ');
            }

            boolean big = line.optBoolean("big", false);
            String align = line.optString("align", "left");
            // A doubled line prints twice as wide, so it takes half as many characters to fill the paper.
            int fill = big ? width / 2 : width;

            // Padding counts chars, and printable() turns each char into exactly one byte, so the
            // padded line is exactly fill columns. For example, at width 32 a big "Total" is
            // padded to 16.
            if (align.equals("left") && text.length() < fill) {
                // Left-aligned lines are padded to the full width.
                text = padRight(text, fill);
            }
            // A line exactly fill long is centred, and a padded left line lands here too. Longer
            // lines stay left-justified.
            int justify = align.equals("right") ? 2 : (align.equals("center") || text.length() == fill ? 1 : 0);

            write(out, 0x1B, 'a', justify);
            write(out, 0x1B, 'E', line.optBoolean("bold", false) ? 1 : 0);
            write(out, 0x1D, '!', big ? 0x11 : 0x00);
            write(out, 0x1B, '-', line.optBoolean("underline", false) ? 1 : 0);
            // A doubled line gets a taller spacing.
            write(out, 0x1B, '3', big ? feed + GLYPH : feed);
            write(out, printable(text));
            write(out, 0x1B, '-', 0);
            write(out, 0x0A);
        }

        // Bold, size and alignment return to the defaults before the feed or cut. Underline was
        // already switched off after each line.
        write(out, 0x1B, 'E', 0);
        write(out, 0x1D, '!', 0x00);
        write(out, 0x1B, 'a', 0);

        // The drawer is opened before the cut.
        if (payload.optBoolean("drawer", false)) write(out, DRAWER);
        if (payload.optBoolean("cut", true)) write(out, FEED_AND_CUT);
        else write(out, 0x0A, 0x0A, 0x0A);

        return out.toByteArray();
    }

    /**
     * GS v 0 - a black-and-white raster, one bit to a pixel, high bit leftmost, ones printing dots.
     *
     * `data` is base64, row-major and packed to the byte, so every row starts on a fresh one.
     */
    static byte[] raster(JSONObject raster) {
        int width = raster.optInt("width");
        int height = raster.optInt("height");
        String data = raster.optString("data", "");

        // Bounds are checked before decoding. Every failure here, including bad base64 from
        // Base64.decode, is an IllegalArgumentException that propagates out of build().
        if (width < 1 || width > 576 || height < 1 || height > 1024 || data.length() > 100000) {
            throw new IllegalArgumentException("Receipt image has invalid dimensions.");
        }

        // Rows round up to whole bytes. A width of 100 dots gives 13 bytes with the last 4 bits
        // unused, so 50 rows need exactly 650 bytes.
        int bytesPerRow = (width + 7) / 8;
        byte[] bitmap = Base64.decode(data, Base64.DEFAULT);
        if (bitmap.length != bytesPerRow * height) {
            throw new IllegalArgumentException("Receipt image is incomplete.");
        }

        ByteArrayOutputStream command = new ByteArrayOutputStream();
        // Width goes out as bytes per row, not dots. Both sizes are written low byte first.
        write(command, 0x1D, 'v', '0', 0x00, bytesPerRow & 0xFF, bytesPerRow >> 8 & 0xFF,
                height & 0xFF, height >> 8 & 0xFF);
        command.write(bitmap, 0, bitmap.length);
        return command.toByteArray();
    }

    /**
     * GS ( k - has the printer generate and print a QR code for the text.
     */
    static byte[] qr(String text) {
        final int model = 50; // model 2
        final int size = 6;
        final int errorCorrection = 49; // M

        // Non-ASCII characters are replaced by '?' when encoded.
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);

        ByteArrayOutputStream command = new ByteArrayOutputStream();
        write(command, 0x1D, '(', 'k', 4, 0, 49, 65, model, 0);
        write(command, 0x1D, '(', 'k', 3, 0, 49, 67, size);
        write(command, 0x1D, '(', 'k', 3, 0, 49, 69, errorCorrection);
        // The length counts the text plus the three bytes after it, low byte first: 20 characters
        // give 23, 0.
        write(command, 0x1D, '(', 'k', (payload.length + 3) % 256, (payload.length + 3) / 256, 49, 80, 48);
        command.write(payload, 0, payload.length);
        // Print the stored symbol.
        write(command, 0x1D, '(', 'k', 3, 0, 49, 81, 48);
        return command.toByteArray();
    }

    /** What the printer's character RAM can be trusted to draw. */
    static byte[] printable(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Every char written is below 0x80, so each becomes exactly one byte. A character
            // outside the BMP is two chars and prints as two '?'.
            if (c == '\u2022' || c == '\u00B7' || c == '\u2013' || c == '\u2014') out.append('-');
            else if (c == '\u203A' || c == '\u00BB') out.append('>');
            else if (c == '\u00D7') out.append('x');
            else if (c == '\u2018' || c == '\u2019') out.append('\'');
            else if (c == '\u201C' || c == '\u201D') out.append('"');
            else out.append(c < 0x80 ? c : '?');
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b & 0xFF);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String repeat(char c, int times) {
        StringBuilder out = new StringBuilder(times);
        for (int i = 0; i < times; i++) out.append(c);
        return out.toString();
    }

    private static String padRight(String text, int width) {
        StringBuilder out = new StringBuilder(text);
        while (out.length() < width) out.append(' ');
        return out.toString();
    }
}

/*
 * Applies a repeating 15-byte XOR to tab-terminated segments and returns the results, each
 * followed by a tab, as one Base64 string. Bytes may arrive in pieces: encodeSegments appends them
 * to decodeBuffer, takes each complete segment up to a tab, passes it through xorDecode and shifts
 * the rest forward. Bytes after the last tab stay buffered for the next call.
 */
package app.game;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class TextCodec {
    // === 字符串加密/解码 ===

    // XOR key (placeholder, 15 bytes)
    public static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final BoundedBuffer encodedBuffer = new BoundedBuffer();
    public final BoundedBuffer decodeBuffer = new BoundedBuffer();

    /**
     * Stops at the first zero byte. Spaces, tabs and newlines are copied unchanged, and a byte
     * whose XOR result would be one of those or zero is kept as it is, so separators come only
     * from the input. The key index advances for every byte written.
     */
    public static byte[] xorDecode(byte[] data) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int i = 0;
        for (byte b : data) {
            if (b == 0) break;
            if (b == 32 || b == 9 || b == 10) {
                result.write(b);
                ++i;
                continue;
            }
            byte decoded = (byte) (xorKey[i % 15] ^ b);
            if (decoded == 9 || decoded == 10 || decoded == 32 || decoded == 0) {
                decoded = b;
            }
            result.write(decoded);
            ++i;
        }
        return result.toByteArray();
    }

    public final String encodeSegments(byte[] data) {
        // 追加到缓冲区
        BoundedBuffer buffer = decodeBuffer;
        buffer.append(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 逐段解码并拼接，段定界为 HT(0x09)
        while (true) {
            int segEnd = -1;
            for (int i = 0; i < buffer.size; i++) {
                if (buffer.data[i] == 9) {
                    segEnd = i;
                    break;
                }
            }
            if (segEnd < 0) break;

            byte[] seg = segEnd <= 0 ? new byte[0] : new byte[segEnd];
            if (segEnd > 0) {
                System.arraycopy(buffer.data, 0, seg, 0, segEnd);
            }
            byte[] decoded = xorDecode(seg);
            try {
                out.write(decoded);
                out.write(9);
            } catch (Exception ignored) {}

            int bytesToRemove = segEnd + 1;
            // When the tab is the last buffered byte, the buffer is emptied instead of shifted.
            if (bytesToRemove > 0 && bytesToRemove < buffer.size) {
                System.arraycopy(buffer.data, bytesToRemove, buffer.data, 0, buffer.size - bytesToRemove);
                buffer.size -= bytesToRemove;
            } else {
                buffer.size = 0;
            }
        }
        byte[] result = out.toByteArray();
        // Returns an empty string when no complete segment was found.
        return result != null && result.length != 0 ? Base64.encodeToString(result, Base64.NO_WRAP) : "";
    }
}

/*
 * Feeds GBK bytes to TextCodec.encodeSegments, sometimes in pieces, and decodes its Base64 output
 * back with GBK. The tests check that only tab-ended segments come out, that a partial tail waits
 * in the decode buffer for later input, and that a zero byte cuts its segment short.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextCodecTest {
    private static final Charset GBK = Charset.forName("GBK");

    private static String decode(String b64) {
        return new String(Base64.decode(b64, Base64.DEFAULT), GBK);
    }

    @Test
    public void deliversOnlyWholeTabEndedSegmentsAcrossSplitReads() {
        TextCodec codec = new TextCodec();
        byte[] all = "你好 世界\tsecond".getBytes(GBK);
        // Three bytes hold 你, which is two GBK bytes, and the first byte of 好, so no tab has
        // arrived yet and the result is empty.
        byte[] first = new byte[3];
        byte[] rest = new byte[all.length - 3];
        System.arraycopy(all, 0, first, 0, 3);
        System.arraycopy(all, 3, rest, 0, rest.length);
        assertEquals("", codec.encodeSegments(first));
        assertEquals("你好 世界\t", decode(codec.encodeSegments(rest)));
        assertEquals("second\tthird\t", decode(codec.encodeSegments("\tthird\t".getBytes(GBK))));
        // The buffer is empty once every input has ended on a tab.
        assertEquals(0, codec.decodeBuffer.size);
    }

    @Test
    public void cutsASegmentAtItsFirstZeroByte() {
        TextCodec codec = new TextCodec();
        assertEquals("ab\t", decode(codec.encodeSegments(new byte[]{'a', 'b', 0, 'c', '\t'})));
    }
}

/*
 * Collects appended byte chunks in an array that grows up to a 524288-byte cap. A chunk that would
 * push the total past the cap first empties the buffer, and a chunk larger than the cap is
 * dropped.
 */
package app.game;

public final class BoundedBuffer {
  public byte[] data = new byte[4096];   public int size = 0;
  public void append(byte[] b) {
    if (b == null || b.length == 0) return;
    // 超过 512 KiB 上限时丢弃已缓存的内容
    if (b.length > 524288 || size > 524288
        || size + b.length > 524288) { size = 0; if (b.length > 524288) return; }
    int need = size + b.length;
    if (need > data.length) {
      int cap = data.length;
      while (cap < need && cap < 524288) cap = Math.min(524288, cap * 2);
      byte[] grown = new byte[Math.max(cap, need)];
      if (size > 0) System.arraycopy(data, 0, grown, 0, size);
      data = grown;
    }
    System.arraycopy(b, 0, data, size, b.length);
    size += b.length;
  }
}

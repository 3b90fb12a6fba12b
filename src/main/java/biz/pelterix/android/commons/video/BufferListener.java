/*
 * Callbacks a read uses while it waits for caching: start, byte progress, end.
 */
package biz.pelterix.android.commons.video;

public interface BufferListener {
    public void onBufferStart();
    public void onBufferUpdate(int buffered, int required);
    public void onBufferEnd();
}

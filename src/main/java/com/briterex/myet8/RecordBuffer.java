package com.briterex.myet8;

/**
 * The growing store of recorded samples. Only the first getDataLength() entries of buffer hold
 * data.
 */
public class RecordBuffer {
    // one second at 22050 Hz
    public static final int KEEP_LENGTH = 22050;

    public short[] buffer = new short[KEEP_LENGTH];
    private int m_nDataLength = 0;

    public int getDataLength() {
        return m_nDataLength;
    }

    public void append(short[] data, int length) {
        if (m_nDataLength + length > buffer.length) {
            short[] newBuffer = new short[Math.max(buffer.length * 2, m_nDataLength + length)];
            System.arraycopy(buffer, 0, newBuffer, 0, m_nDataLength);
            buffer = newBuffer;
        }
        System.arraycopy(data, 0, buffer, m_nDataLength, length);
        m_nDataLength += length;
    }

    public void clearBuffer() {
        m_nDataLength = 0;
    }

    // Keeps only the newest KEEP_LENGTH samples, moved to the front.
    public void removeOldData() {
        if (m_nDataLength > KEEP_LENGTH) {
            System.arraycopy(buffer, m_nDataLength - KEEP_LENGTH, buffer, 0, KEEP_LENGTH);
            m_nDataLength = KEEP_LENGTH;
        }
    }
}

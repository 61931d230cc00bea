package com.briterex.myet8;

/**
 * The volume of the latest read, from 0 to 1, shown by the volume meter.
 */
public class RecordVolume {
    private double m_dVolume;

    public RecordVolume(double volume) {
        m_dVolume = volume;
    }

    public void setVolume(double volume) {
        m_dVolume = volume;
    }

    public double getRecordedVolume() {
        return m_dVolume;
    }

    public void reset() {
        m_dVolume = 0;
    }
}

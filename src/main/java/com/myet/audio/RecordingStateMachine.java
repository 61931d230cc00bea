package com.myet.audio;

import com.myet.asas.ASASUtil;

/**
 * Follows the end-pointer's tags through one recording: WAITING for speech, RECORDING it, then
 * stopped until initialize() is called again.
 */
public class RecordingStateMachine {

    public enum RECORDING_STATE {
        WAITING,
        RECORDING,
        STOP,
        STOP_EXCEED_LIMIT
    }

    // Silence allowed before any speech, in ms.
    public int maxSlientTime = 10000;

    private RECORDING_STATE m_state = RECORDING_STATE.WAITING;

    public int getSensitiveLevel() {
        return 3;
    }

    public void initialize() {
        m_state = RECORDING_STATE.WAITING;
    }

    public void updateStateWithEPTag(ASASUtil.EPTag tag) {
        if (isStop()) {
            return;
        }
        if (tag == ASASUtil.EPTag.utt_begin) {
            m_state = RECORDING_STATE.RECORDING;
        } else if (tag == ASASUtil.EPTag.utt_end) {
            m_state = RECORDING_STATE.STOP;
        } else if (tag == ASASUtil.EPTag.exceed_limit) {
            m_state = RECORDING_STATE.STOP_EXCEED_LIMIT;
        }
    }

    public boolean isStop() {
        return m_state == RECORDING_STATE.STOP || m_state == RECORDING_STATE.STOP_EXCEED_LIMIT;
    }

    public RECORDING_STATE getState() {
        return m_state;
    }
}

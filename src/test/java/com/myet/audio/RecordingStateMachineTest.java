/*
 * Drives RecordingStateMachine with end-pointer tags. Once exceed_limit has stopped it, later
 * begin and end tags must leave it in STOP_EXCEED_LIMIT, and only initialize lets tags change the
 * state again.
 */
package com.myet.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.myet.asas.ASASUtil.EPTag;

import org.junit.Test;

public class RecordingStateMachineTest {

    @Test
    public void stoppedMachineStaysStoppedUntilInitialize() {
        RecordingStateMachine machine = new RecordingStateMachine();
        machine.updateStateWithEPTag(EPTag.none);
        assertEquals(RecordingStateMachine.RECORDING_STATE.WAITING, machine.getState());
        machine.updateStateWithEPTag(EPTag.utt_begin);
        assertEquals(RecordingStateMachine.RECORDING_STATE.RECORDING, machine.getState());
        machine.updateStateWithEPTag(EPTag.exceed_limit);
        assertTrue(machine.isStop());

        // utt_begin moved WAITING to RECORDING above, so the assertion below shows both tags are
        // ignored while stopped.
        machine.updateStateWithEPTag(EPTag.utt_begin);
        machine.updateStateWithEPTag(EPTag.utt_end);
        assertEquals(RecordingStateMachine.RECORDING_STATE.STOP_EXCEED_LIMIT, machine.getState());

        machine.initialize();
        assertFalse(machine.isStop());
        // utt_end straight after initialize, with no utt_begin first, still gives STOP.
        machine.updateStateWithEPTag(EPTag.utt_end);
        assertEquals(RecordingStateMachine.RECORDING_STATE.STOP, machine.getState());
    }
}

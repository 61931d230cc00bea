/*
 * Writes small WAV files into a temporary folder and checks what PCMReader reads back from them.
 * The files are built from ETRecorder's own header and byte conversion, so these tests also show
 * that the recorder's WAV output reads back. The header's rate field is patched to make files at
 * other rates.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PCMReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Twelve samples that cover both ends of the 16-bit range, zero and small values.
     */
    private final short[] samples = {1, -2, 300, 32767, -32768, 0, 5, 6, 7, 8, 9, 10};

    private File write(byte[]... parts) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    private File wav(int sampleRate) throws IOException {
        ETRecorder recorder = new ETRecorder(MediaRecorder.AudioSource.MIC);
        byte[] header = recorder.getRecordWavHeader(samples.length * 2);
        // Bytes 24 and 25 are the low half of the header's little-endian sample-rate field; both
        // 22050 and 16000 fit in those two bytes.
        header[24] = (byte) sampleRate;
        header[25] = (byte) (sampleRate >> 8);
        return write(header, recorder.ShortArrayToByteArray(samples));
    }

    @Test
    public void readsMono22050Samples() throws IOException {
        PCMReader reader = new PCMReader(wav(22050).getPath());
        assertTrue(reader.IsPCM());
        assertEquals(samples.length, reader.GetShortLength());
        assertArrayEquals(samples, reader.GetData());
    }

    @Test
    public void longerFmtChunkIsSkipped() throws IOException {
        byte[] bytes = Files.readAllBytes(wav(22050).toPath());
        // Byte 16 is the fmt chunk size. Raising it from 16 to 18 and inserting two bytes where
        // the fmt chunk ends, at byte 36, means the reader must skip the extra bytes to reach the
        // data chunk.
        bytes[16] = 18;
        File file = write(Arrays.copyOf(bytes, 36), new byte[2], Arrays.copyOfRange(bytes, 36, bytes.length));
        assertArrayEquals(samples, new PCMReader(file.getPath()).GetData());
    }

    @Test
    public void readerClosesItsFile() throws IOException {
        String path = wav(22050).getPath();
        new PCMReader(path);
        // Counts this process's open file descriptors after one read, so a second read that left
        // its file open would raise the count.
        int open = new File("/proc/self/fd").list().length;
        new PCMReader(path);
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void textFileIsNotPCM() throws IOException {
        byte[] text = "This is a plain text file, long enough to pass the header size.".getBytes();
        assertFalse(new PCMReader(write(text).getPath()).IsPCM());
    }

    @Test
    public void otherRateGivesNoSamples() throws IOException {
        PCMReader reader = new PCMReader(wav(16000).getPath());
        assertEquals(0, reader.GetShortLength());
        assertNull(reader.GetData());
    }
}

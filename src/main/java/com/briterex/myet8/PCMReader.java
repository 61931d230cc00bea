/*
 * Loads a WAV file's 16-bit samples into a short array, all inside the constructor. It rejects
 * files by size, checks the RIFF tag and reads the fmt fields in their standard order. It then
 * skips any chunks that come before the data chunk and decodes the data little-endian. Samples are
 * decoded only when channels, sample rate and bits per sample match MyETSetting; on any early
 * return, GetData stays null and GetShortLength stays 0.
 */
package com.briterex.myet8;

import android.util.Log;

import com.myet.MyETSetting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PCMReader {

    public final int MAX_BUFFER_LENGTH  = 100000000;
    /**
     * Scratch buffers reused for every 4-byte and 2-byte header field; the array length picks the
     * decoding in ByteArrayToInt.
     */
    private byte    m_by4Bytes[]         = new byte[4];
    private byte    m_by2Bytes[]         = new byte[2];
    private byte    m_byChunkID[]        = new byte[4];
    private int     m_nFileLen;         // file header
    private int     m_nChunkSize;       // file header
    private byte    m_byFormat[]         = new byte[4]; // file header
    private byte    m_bySubchunk1ID[]    = new byte[4]; // fmt
    private int     m_nSubchunk1Size;   // fmt
    private int     m_nAudioFormat;     // fmt
    private int     m_nNumChannels;     // fmt 1=Mono
    private int     m_nSampleRate;      // fmt
    private int     m_nByteRate;        // fmt
    private int     m_nBlockAlign;      // fmt
    private int     m_nBitsPerSample;   // fmt
    private byte    m_bySubchunk2ID[]   = new byte[4]; // data
    private int     m_nSubchunk2Size;   // data
    private int     m_nShortLen;
    private short   m_saData[];         // data


    public PCMReader(String sFilePath) {

        File file = new File(sFilePath);
        m_nFileLen  = (int)file.length();
        // A missing file reports length 0, so it is rejected here along with files above the cap
        // or too short to hold the WAV header; nothing else is read.
        if (m_nFileLen <= 0 || m_nFileLen > MAX_BUFFER_LENGTH || m_nFileLen <= ETRecorder.WAV_HEADER_LENGTH)
            return;

        try (FileInputStream in = new FileInputStream(file);
             BufferedInputStream bin = new BufferedInputStream(in))
            {
                // file header
                bin.read(m_byChunkID);
                // The tag must be exactly upper-case RIFF, or reading stops with no data.
                if (!IsRIFF())  return;

                bin.read(m_by4Bytes);
                m_nChunkSize = ByteArrayToInt(m_by4Bytes);

                bin.read(m_byFormat);
                if (!IsWave())  return;

                // fmt 
                bin.read(m_bySubchunk1ID);
                if (!IsFmt())   return;

                bin.read(m_by4Bytes);
                m_nSubchunk1Size = ByteArrayToInt(m_by4Bytes);

                // The fmt fields follow in the standard WAV order, 16 bytes in all: audio format,
                // channels, sample rate, byte rate, block align, bits per sample. For example,
                // sample-rate bytes 44 AC 00 00 decode to 44100.
                bin.read(m_by2Bytes);
                m_nAudioFormat = ByteArrayToInt(m_by2Bytes);

                bin.read(m_by2Bytes);
                m_nNumChannels = ByteArrayToInt(m_by2Bytes);

                bin.read(m_by4Bytes);
                m_nSampleRate = ByteArrayToInt(m_by4Bytes);

                bin.read(m_by4Bytes);
                m_nByteRate = ByteArrayToInt(m_by4Bytes);

                bin.read(m_by2Bytes);
                m_nBlockAlign = ByteArrayToInt(m_by2Bytes);

                bin.read(m_by2Bytes);
                m_nBitsPerSample = ByteArrayToInt(m_by2Bytes);

                // A longer fmt chunk, such as 18 bytes with an extension size, has more to skip.
                if (m_nSubchunk1Size > 16)
                    bin.skip(m_nSubchunk1Size - 16);

                // data
                bin.read(m_bySubchunk2ID);  // L I S T ?
                bin.read(m_by4Bytes);
                m_nSubchunk2Size = ByteArrayToInt(m_by4Bytes);

                // skip chunks until the "data" chunk is reached
                while (!( (m_bySubchunk2ID[0] == 'd' || m_bySubchunk2ID[0] == 'D') &&
                        (m_bySubchunk2ID[1] == 'a' || m_bySubchunk2ID[1] == 'A') && 
                        (m_bySubchunk2ID[2] == 't' || m_bySubchunk2ID[2] == 'T') &&
                        (m_bySubchunk2ID[3] == 'a' || m_bySubchunk2ID[3] == 'A') ))
                    {
                        // A size below 0 or above the file length ends reading, which bounds the
                        // allocation below. Odd sizes gain one pad byte, so a LIST chunk of size
                        // 25 consumes 26 bytes.
                        if (m_nSubchunk2Size < 0 || m_nSubchunk2Size > m_nFileLen)
                            return;
                        // The body of a non-data chunk, with its pad byte when its size is odd, is
                        // read only to move the stream past it.
                        byte[] byData = new byte[m_nSubchunk2Size + (m_nSubchunk2Size & 1)];
                        // A return of -1 means the stream had already ended, so no data chunk
                        // follows.
                        if (bin.read(byData) < 0)
                            return;

                        bin.read(m_bySubchunk2ID);  // L I S T ?
                        bin.read(m_by4Bytes);
                        m_nSubchunk2Size = ByteArrayToInt(m_by4Bytes);
                    }

                // The data size is checked again because the loop body never runs when the chunk
                // after fmt is already data.
                if (m_nSubchunk2Size < 0 || m_nSubchunk2Size > m_nFileLen)
                    return;

                if (m_nNumChannels == MyETSetting.Channel && m_nSampleRate == MyETSetting.FileSampleRate
                        && m_nBitsPerSample == MyETSetting.WavBitPerSample)
                    {
                        // Two bytes per sample: a 32000-byte data chunk gives 16000 samples, and
                        // an odd trailing byte is dropped.
                        m_nShortLen = m_nSubchunk2Size/2;
                        m_saData = new short[m_nShortLen];

                        byte[] byData = new byte[m_nSubchunk2Size];
                        bin.read(byData);

                        ByteBuffer.wrap(byData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(m_saData);
                    }
                
            } catch (FileNotFoundException e) {
            // Errors are only printed; fields read before the failure keep their values.
            e.printStackTrace();
            Log.d("file not found", sFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // the end of PCMReader()


    /**
     * Uses the tags stored by the constructor; of the three checks, only IsRIFF depends on the
     * bytes read.
     */
    public boolean IsPCM() {  return IsRIFF() && IsWave() && IsFmt();  }

    public int GetShortLength() { return m_nShortLen;   }
    public short[] GetData() {  return m_saData;    }


    private boolean IsRIFF() {
        return m_byChunkID[0] == 'R' &&
                m_byChunkID[1] == 'I' &&
                m_byChunkID[2] == 'F' &&
                m_byChunkID[3] == 'F';
	}

    private boolean IsWave() {
        return true;
    }

	
    private boolean IsFmt() {
        return true;
    }

	
    /**
     * Decodes 2 or 4 bytes little-endian. The 2-byte form is a signed short widened to int, so FF
     * FF gives -1, and any other length also returns -1.
     */
    private int ByteArrayToInt(byte[] bRes) {

        ByteBuffer bb = ByteBuffer.wrap(bRes);
        if (bRes.length == 2)
            return bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
        else if (bRes.length == 4)
            return bb.order(ByteOrder.LITTLE_ENDIAN).getInt();
        else
            return -1;
    }

}

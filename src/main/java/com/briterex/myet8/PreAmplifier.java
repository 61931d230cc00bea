package com.briterex.myet8;

/**
 * Amplifies 16-bit audio and keeps a histogram of per-frame peaks, with 220 samples per frame,
 * used to predict the next gain.
 */
public class PreAmplifier {

	// constants
	public final int AUDIO_SAMPLE_SLOT_COUNT = 328; 
	public final float MAXIMAL_AMPLIFIER_FACTOR = 30.0f;
	public final float INIT_AMPLIFIER_FACTOR = 24.0f;
	public final int TARGET_BACKGROUND_NOISE_VALUE = 1200;
	public final int TARGET_PEAK_VALUE = 24000;
	public final int BACKGROUND_NOISE_PERCENTILE = 95;
	
	// variables
	private int m_naFramePeak[] = null;    // keep the statistic of number of frame peaks fallen into each bucket, each bucket is 100 quantizers
	private float m_fAmplifyFactor; // amplify factor
	private int mFrameCount;	// number frames of input file, cumulative in time	
	private short m_nOverallPeak; // peak of the whole input file, cumulative in time

	// public functions
	public PreAmplifier() {
		// 328 buckets of 100 cover peaks 0..32799, which includes every absolute value up to
		// 32767.
		m_naFramePeak = new int[AUDIO_SAMPLE_SLOT_COUNT];
		Clear();
	}
	public PreAmplifier(float amplifyFactor) {
		m_naFramePeak = new int[AUDIO_SAMPLE_SLOT_COUNT];
		Clear();
		m_fAmplifyFactor = amplifyFactor;
	}
	
	public float  GetAmplifyFactor() { return m_fAmplifyFactor;	}	
	public void SetAmplifyFactor(float fAmpFactor) { m_fAmplifyFactor = fAmpFactor;		}
	public void Clear()	{
		m_fAmplifyFactor = INIT_AMPLIFIER_FACTOR;
		mFrameCount = 0;
		m_nOverallPeak = 0;
		for (int i=0; i<AUDIO_SAMPLE_SLOT_COUNT; i++)
			m_naFramePeak[i] = 0;
	}
	
	// nInputShortLon must no bigger outputLen
	public void AmplifyShorts(short[] inputBuffer, int nInputShortLen, short[] outputBuffer, int nOutputShortLen)
	{
		// parameter sanity check
		if(nOutputShortLen < nInputShortLen) {
			// Nothing is written to the output when it is shorter than the input.
			return;
		}
		// Analyze the frame data to find (1) the frame peaks and (2) the overall peak of this file up to now
		AnalyzeFrames(inputBuffer, nInputShortLen);
		
		for(int i = 0 ; i < nInputShortLen; i++)
		{
				// Zero gets sign -1, which is harmless because 0 * -1 is still 0.
				short sign = (short) (inputBuffer[i] > 0? 1 : -1);
				int tmp = Math.abs(inputBuffer[i]);
				tmp *= m_fAmplifyFactor; 		// I no more assume m_fAmplifyFactor is positive
				tmp = (short)( tmp > Short.MAX_VALUE? Short.MAX_VALUE : tmp ); 	// clip the amplified value to (-32768, 32767)
				outputBuffer[i] = (short)(tmp * sign);	// recover the sign
		}
	}
	
	// Analyze the input frame data to find 
	// (1) the frame peaks within each buckets, 
	// (2) the overall peak of this file up to now.
	public void AnalyzeFrames(short[] nSrc, int nSrcLen)
	{
		// A frame peak is the largest absolute sample in 220 samples. The do-while counts at least
		// one frame even when nSrcLen is 0. Another frame is taken only while k + 220 <= nSrcLen,
		// so 660 samples yields frames at 0, 220 and 440.
		int k = 0;
	    do{
	        short mx = 0; 
	        for(int j = 0; j < 220; j++) {
	            if( k + j >= nSrcLen) 
	                break; 

	            short tmp = (short)Math.abs(nSrc[k + j]);
	            if(tmp > mx) 
	                mx = tmp;
	        }
	        if(m_nOverallPeak < mx) 
	            m_nOverallPeak = mx; 
	        
	        // noise histogram counting approach
	        int idx = mx / 100; 
	        // Bucket is peak / 100; for example, a peak of 1234 falls into bucket 12. Negative
	        // indexes are not counted.
	        if((idx < AUDIO_SAMPLE_SLOT_COUNT) && (idx >= 0)) 
	            m_naFramePeak[idx]++; 
	       
	        k += 220; 
	        mFrameCount++; 
	    }while(k + 220 <= nSrcLen); 
	}
	
	public float PredictNextFactor(float currentAmpTune)
	{
		float fAmpFactor = currentAmpTune;
		if( mFrameCount > 0)
		{
			float backgroundNoise = GetBackgroundNoise();
			// Negative only when no frames were counted, which the outer check already excludes.
			if( backgroundNoise < 0 )
				return fAmpFactor;
			
			// Example: an overall peak of 12000 gives 2.0, and background noise of 250 gives 4.8,
			// so 2.0 is used. Background noise is at least 50, so the noise factor is at most 24
			// and bounds an Infinity from a zero peak.
			fAmpFactor = (float)TARGET_PEAK_VALUE/m_nOverallPeak; 
			float noiseFactor = TARGET_BACKGROUND_NOISE_VALUE / backgroundNoise;
	        
			if( fAmpFactor > noiseFactor ) 
	        	fAmpFactor = noiseFactor; 
		    
			if(fAmpFactor > MAXIMAL_AMPLIFIER_FACTOR)
		    	fAmpFactor = MAXIMAL_AMPLIFIER_FACTOR;
		}
		return fAmpFactor;
	}
	
	// find the background noise level by finding the 5th percentile of the frame peaks
	public short GetBackgroundNoise()
	{
		// 100 - 95 gives the 5th percentile of frame peaks.
		return  GetAmplitudeOfPercentile(100.0f - BACKGROUND_NOISE_PERCENTILE);
	}

	// percentage == 95 => return amplitude that is greater than 95% of the input 16-bit soundarrays
	public short GetAmplitudeOfPercentile(float percentile)
	{
		int k;
		
		if( mFrameCount <= 0 )
			return -1;
		
		// count the corresponding quantizer bucket
		int nCountLimit = (int)(mFrameCount * percentile / 100.0);
		int nCurrCount = 0;
		for( k = 0 ; k < AUDIO_SAMPLE_SLOT_COUNT - 1; k++) {
			nCurrCount += m_naFramePeak[k];
			if( nCurrCount >= nCountLimit )
				break;
		}
		// return amplitude that > percentile% of the input 16-bit soundarrays
		return (short) (k*100 + 50);  // + 50 instead of + 100 because  (k = (k+1) -1)	
	}
	
	public float GetSNR()  {
	    // Ratio of the 95th to the 5th percentile frame peak. With no frames both are -1, giving
	    // 1.0.
	    return (float)GetAmplitudeOfPercentile(BACKGROUND_NOISE_PERCENTILE) / GetBackgroundNoise();
	}
}

/*
 * Writes half a second of WAV tone with javax.sound, converts it to Ogg with FfmpegConvertor, and
 * checks a successful result with a non-empty file, then an unsuccessful result for an input that
 * does not exist.
 */
package si.elmevo.common.convertor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegConvertorTest {

	@Test
	void convertsWavToOgg(@TempDir File dir) throws Exception {
		// half a second of a 440 Hz tone, 8 kHz 8-bit mono
		byte[] samples = new byte[4000];
		for(int i = 0; i < samples.length; i++) {
			// Amplitude 100 stays within the signed byte range; at i = 5 the angle 2π·440·5/8000 ≈
			// 1.728 rad gives sin ≈ 0.988, stored as 98.
			samples[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		// Signed samples (true) and little-endian (false); with one byte per sample, the byte
		// order has no effect.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		File wav = new File(dir, "tone.wav");
		// The length is given in frames, and one 8-bit mono frame is one byte, so it equals
		// samples.length.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
				AudioFileFormat.Type.WAVE, wav);

		FfmpegConvertor convertor = new FfmpegConvertor();
		convertor.setFileFormat(FfmpegConvertor.FileFormat.ogg);
		File ogg = new File(dir, "tone.ogg");
		assertTrue(convertor.convertFile(wav, ogg).isSuccessful());
		assertTrue(ogg.length() > 0);

		// A missing input is reported through isSuccessful, not as an exception.
		assertFalse(convertor.convertFile(new File(dir, "missing.wav"), new File(dir, "missing.ogg")).isSuccessful());
	}
}

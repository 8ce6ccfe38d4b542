/*
 * Starts an ffmpeg process that re-encodes one media file into another. The command line is built
 * from configurable format, codec, quality, bit-rate and size settings. The format setter also
 * picks the matching codecs, so the codec fields follow the last format set. convertFile does not
 * wait for the process; it returns a job that tracks it, or null when starting fails.
 */
package si.elmevo.common.convertor;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FfmpegConvertor implements MediaConvertor {

	private static final Logger log = LoggerFactory.getLogger(FfmpegConvertor.class);

	private String ffmpegBin = "/usr/bin/ffmpeg";
	
	/**
	 * The constant names are passed to ffmpeg verbatim through name(), so they must match ffmpeg's
	 * own format and codec names.
	 */
	public enum FileFormat {
		ogg,
		mp4
	};

	public enum VideoCodec {
		libtheora,
		libx264
	};

	public enum AudioCodec {
		libvorbis,
		libmp3lame
	};


	private FileFormat fileFormat = FileFormat.mp4;

	private AudioCodec audioCodec = AudioCodec.libmp3lame;
	private Integer audioQualityScale = 5;
	private String audioBitRate = null;

	private VideoCodec videoCodec = VideoCodec.libx264;
	private Integer videoQualityScale = 7;
	private Integer videoWidth = null;
	private Integer videoHeight = null;
	private String videoBitRate = null;

	public void setFfmpegBin(String ffmpegBin) {
		this.ffmpegBin = ffmpegBin;
	}

	public void setAudioQualityScale(Integer audioQualityScale) {
		this.audioQualityScale = audioQualityScale;
	}

	public void setAudioBitRate(String audioBitRate) {
		this.audioBitRate = audioBitRate;
	}

	public void setVideoQualityScale(Integer videoQualityScale) {
		this.videoQualityScale = videoQualityScale;
	}

	public void setVideoWidth(Integer videoWidth) {
		this.videoWidth = videoWidth;
	}

	public void setVideoHeight(Integer videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setVideoBitRate(String videoBitRate) {
		this.videoBitRate = videoBitRate;
	}

	/**
	 * Codecs can only be changed through the format: mp4 pairs with libx264 and libmp3lame, ogg
	 * with libtheora and libvorbis.
	 */
	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
		if (fileFormat == FileFormat.mp4) {
			audioCodec = AudioCodec.libmp3lame;
			videoCodec = VideoCodec.libx264;
		} else if (fileFormat == FileFormat.ogg) {
			audioCodec = AudioCodec.libvorbis;
			videoCodec = VideoCodec.libtheora;
		}
	}

	@Override
	public MediaConvertorJob convertFile(File inputFile, File outputFile) {
		try {
			
			List<String> cmdArray = new LinkedList<String>();
			cmdArray.add(ffmpegBin);
			// Overwrites an existing output file without asking.
			cmdArray.add("-y");
			
			cmdArray.add("-i");
			cmdArray.add(inputFile.getAbsolutePath());

			// -codec:v libx264 -qscale:v 7 -b:v 700k -vf scale=640:424 -codec:a libmp3lame -qscale:a 5 -b:a 96k -f mp4
			// video
			cmdArray.add("-codec:v");
			cmdArray.add(videoCodec.name());

			cmdArray.add("-qscale:v");
			// A null quality scale throws here; the exception is caught below and the method
			// returns null.
			cmdArray.add(videoQualityScale.toString());

			if (videoBitRate != null) {
				cmdArray.add("-b:v");
				cmdArray.add(videoBitRate);
			}
			
			// Scaling is added only when both sides are set; a single side on its own is ignored.
			if ((videoWidth != null) && (videoHeight != null)) {
				cmdArray.add("-vf");
				cmdArray.add("scale="+videoWidth.toString()+":"+videoHeight.toString());
			}

			// audio
			cmdArray.add("-codec:a");
			cmdArray.add(audioCodec.name());

			cmdArray.add("-qscale:a");
			cmdArray.add(audioQualityScale.toString());

			if (audioBitRate != null) {
				cmdArray.add("-b:a");
				cmdArray.add(audioBitRate);
			}

			cmdArray.add("-f");
			cmdArray.add(fileFormat.name());

			cmdArray.add(outputFile.getAbsolutePath());

			// Passing an argument array runs ffmpeg without a shell, so paths with spaces stay
			// single arguments. With the defaults, the command is ffmpeg -y -i in -codec:v libx264
			// -qscale:v 7 -codec:a libmp3lame -qscale:a 5 -f mp4 out.
			Process process = Runtime.getRuntime().exec(cmdArray.toArray(new String[0]));
			
			return new FfmpegMediaConvertorJob(process);
		} catch (Exception e) {
			// Callers must check for null, which means the process could not be started.
			log.error("Error starting media convertor job", e);
			return null;
		}
	}

}

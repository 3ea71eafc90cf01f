/*
 * Runs external tools on recorded video: ffmpeg grabs a single JPEG poster frame or transcodes to
 * MP4, and MP4Box adds hint tracks to an MP4. Each method builds an argument list from the tool
 * path, fixed flags and an option string. Option strings come from ParameterService or fall back
 * to built-in defaults. SystemSupport turns the list into a ProcessBuilder, and the method starts
 * the process and waits for it to exit. Tool paths come from properties that default to
 * /usr/local/bin, and both collaborators must be injected before any call.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoPostprocessingService;

@Component
public class VideoPostprocessingServiceImpl implements VideoPostprocessingService {

    private static Logger log = Logger.getLogger(VideoPostprocessingServiceImpl.class);

    private SystemSupport systemSupport;
    private String ffmpegCmd;
    private String mp4BoxCmd;

    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }

    @Value("${lanDevice.ffmpegCmd:/usr/local/bin/ffmpeg}")
    public void setFfmpegCmd(String ffmpegCmd) {
        this.ffmpegCmd = ffmpegCmd;
    }

    @Value("${lanDevice.mp4BoxCmd:/usr/local/bin/MP4Box}")
    public void setMp4BoxCmd(String mp4BoxCmd) {
        this.mp4BoxCmd = mp4BoxCmd;
    }


    private ParameterService parameterService;

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }


    /**
     * Builds 'ffmpeg -i <video> <options> <poster>' and returns the poster length that
     * SystemSupport reports, whatever ffmpeg's exit code; an exception from start or wait is only
     * logged. videoEncoding and resolution must be non-null because both go through String
     * operations.
     */
    @Override
    public long convertToPoster(String videoFilePath, String posterFilePath, String resolution, String videoEncoding) {
        log.debug("start convertToPoster(videoFilePath=" + videoFilePath + ", posterFilePath=" + posterFilePath +
                ", resolution=" + resolution + ", videoEncoding=" + videoEncoding + ")");

        List<String> vlcCommands = new ArrayList<String>();

        vlcCommands.add(ffmpegCmd);
        vlcCommands.add("-i");
        vlcCommands.add(videoFilePath);

		String defaultOptions = "-ss 0 -vcodec mjpeg -vframes 1 -s %RESOLUTION% -f image2";

        String jpgOptions = parameterService.getParameterValue(ParameterService.ParameterCode.CONV_TO_JPG_OPTIONS);

        // A configured string replaces the default whole, and resolution and offset reach ffmpeg
        // only through the literal texts %RESOLUTION% and '-ss 0', so a configured string without
        // them gets neither.
        jpgOptions = jpgOptions != null ? jpgOptions : defaultOptions;
        jpgOptions = jpgOptions.replace("%RESOLUTION%", resolution);

        // For any encoding but MJPEG the codec flag and value are cut out; with resolution 640x480
        // the default becomes '-ss 0   -vframes 1 -s 640x480 -f image2', and the extra spaces are
        // handled when splitting below.
        if (!videoEncoding.equals("MJPEG")) {
            jpgOptions = jpgOptions.replace("-vcodec", "");
            jpgOptions = jpgOptions.replace("mjpeg", "");
        }

        String offset = parameterService.getParameterValue(ParameterService.ParameterCode.CONV_TO_JPG_OFFSET);

        // The offset applies only to MPEG4 and H264 and only by rewriting '-ss 0'; with offset 5
        // the options start '-ss 5'.
        if (videoEncoding.equals("MPEG4") || videoEncoding.equals("H264")) {
            if (offset != null && !offset.isEmpty()) {
                jpgOptions = jpgOptions.replace("-ss 0", "-ss " + offset);
            }
        }

        log.debug("convertToPoster: videoFilePath: " + videoFilePath + " options: " + jpgOptions);

        // Splitting on single spaces gives empty strings wherever text was removed; the loop skips
        // them so ffmpeg gets no empty arguments.
        String options[] = jpgOptions.split(" ");

        for(Integer i=0; i<options.length; i++) {
            if (!options[i].isEmpty()) {
                vlcCommands.add(options[i]);
            }
        }

        vlcCommands.add(posterFilePath);

        ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);

        try {
            Process process = pb.start();
            int ret = process.waitFor();
            log.debug("convertToPoster: ffmpeg returned: " + ret);
        } catch (Exception e) {
            log.error("Exception during convert video file to poster: " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

        return systemSupport.getFile(posterFilePath).length();
     }

	/**
	 * Writes to videooutFilePath plus '.tmp.mp4' and renames that onto the target only after exit
	 * code 0, so the target path never holds an unfinished file. Returns 0 on non-zero exit,
	 * exception or failed rename, else the target's length.
	 */
	@Override
    public long convertToMP4(String videoFilePath, String videooutFilePath, String resolution, String videoEncoding) {
        log.debug("start convertToMP4(videoFilePath=" + videoFilePath + ", videooutFilePath=" + videooutFilePath +
                ", resolution=" + resolution + ")");

        List<String> vlcCommands = new ArrayList<String>();

        vlcCommands.add(ffmpegCmd);
        vlcCommands.add("-i");
        vlcCommands.add(videoFilePath);

        String mp4Options;
        // H264 input takes the short option set (CONV_TO_MP4_OPTIONS_AUDIO_ONLY or the
        // libx264/vsync default) with no resolution substitution; any other encoding takes the
        // full x264 set with %RESOLUTION% replaced.
        final boolean transcodeAudio = videoEncoding.equals("H264");

        if(transcodeAudio) {
            String defaultOptions = "-vcodec libx264 -vsync 2";
            mp4Options = parameterService.getParameterValue(ParameterService.ParameterCode.CONV_TO_MP4_OPTIONS_AUDIO_ONLY);
            mp4Options = mp4Options != null ? mp4Options : defaultOptions;
        } else {
            String defaultOptions = "-vsync 2 -ss 0 -vcodec libx264 -s %RESOLUTION% -flags +loop -cmp +chroma -deblockalpha 0 -deblockbeta 0 -crf 24 -bt 256k -refs 1 -coder 0 -me_range 16 -subq 5 -partitions +parti4x4+parti8x8+partp8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -trellis 2 -sc_threshold 40 -i_qfactor 0.71";
            mp4Options = parameterService.getParameterValue(ParameterService.ParameterCode.CONV_TO_MP4_OPTIONS);
            mp4Options = mp4Options != null ? mp4Options : defaultOptions;
            mp4Options = mp4Options.replace("%RESOLUTION%", resolution);
        }

        // Unlike the poster path, empty tokens are not filtered here, so two spaces in a row in
        // the option string yield an empty argument.
        String options[] = mp4Options.split(" ");

        for(Integer i=0; i<options.length; i++) {
            vlcCommands.add(options[i]);
        }

        
        String tempVideooutFilePath = videooutFilePath + ".tmp.mp4";

        vlcCommands.add(tempVideooutFilePath);

        ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);

        try {
            Process process = pb.start();

            // drain stderr (ffmpeg writes its messages there) without printing it
            InputStream stdout = process.getErrorStream();
            // Reading stderr to its end before waitFor keeps ffmpeg from blocking on a full pipe;
            // the loop ends when ffmpeg closes the stream.
            InputStreamReader isr = new InputStreamReader(stdout);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
            }

            int ret = process.waitFor();
            log.debug("convertToMP4: ffmpeg returned: " + ret);

            if (ret != 0) {
                log.info("ffmpeg failed to convert file '" + videoFilePath + "' to MP4");
                return 0;
            }

        } catch (Exception e) {
            log.error("Exception during convert video file to mp4: " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            return 0;
        }

        if (!systemSupport.renameFile(tempVideooutFilePath, videooutFilePath)) {
            log.warn("cannot rename temp recording file " + tempVideooutFilePath + " to " + videooutFilePath);
            return 0;
        }

        return systemSupport.getFile(videooutFilePath).length();
    }

    /**
     * Hints the file in place with 'MP4Box -hint'. It returns false without running anything when
     * the MP4Box path yields no File or is not executable, and otherwise returns true only on exit
     * code 0.
     */
    @Override
    public boolean hintVideoFile(String videoFilePath) {
        log.debug("start hintVideoFile(videoFilePath=" + videoFilePath + ")");

        File mp4Box = systemSupport.getFile(mp4BoxCmd);
        if (mp4Box == null) {
            log.warn("mp4Box not exists.");
            return false;
        }

        if (!mp4Box.canExecute()) {
            log.warn("Cannot MP4 hint file " + videoFilePath + ", MP4Box not found!");
            return false;
        }

        List<String> vlcCommands = new ArrayList<String>();

        vlcCommands.add(mp4BoxCmd);
        vlcCommands.add("-hint");
        vlcCommands.add(videoFilePath);

        ProcessBuilder pb = systemSupport.getProcessBuilder(vlcCommands);

        try {
            Process process = pb.start();
            int ret = process.waitFor();
            log.debug("hintVideoFile: MP4Box returned: " + ret);
            if (ret != 0) {
                log.info("MP4Box failed to hint file '" + videoFilePath + "'");
                return false;
            }
        } catch (Exception e) {
            log.error("Exception during hint video file for path: " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }
}

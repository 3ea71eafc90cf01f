/*
 * Declares conversion of a video file to a poster file and to MP4, each returning a long, and
 * hinting of a video file.
 */
package pl.solrivo.restserver.service;

public interface VideoPostprocessingService {
	long convertToPoster(String videoFilePath, String posterFilePath, String resolution, String videoEncoding);

	long convertToMP4(String videoFilePath, String videooutFilePath, String resolution, String videoEncoding);

	boolean hintVideoFile(String videoFilePath);
}

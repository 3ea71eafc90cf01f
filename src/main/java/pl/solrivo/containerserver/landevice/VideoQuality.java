/*
 * Mutable holder of video stream settings per encoding, built with chained setters that each
 * return this. Getters choose a field from an encoding string. equals and hashCode compare all
 * seven fields, so instances with identical settings compare equal and hash alike.
 */
package pl.solrivo.containerserver.landevice;

public class VideoQuality{ 
	private int fpsMjpeg = 0; 
	private int fpsAvc = 0; 
	private int qualityMjpeg = 0;
	private int bitrateMpeg4 = 0;
	private int bitrateMpeg4Low = 0;
	private int bitrateH264 = 0;
	private int bitrateH264Low = 0;
	
	public int getFps(String encoding){
		// Anything other than "MJPEG", in any letter case, counts as AVC: "mjpeg" returns
		// fpsMjpeg, while "H264" or null returns fpsAvc.
		if(isAvcEncoding(encoding)){
			return fpsAvc;
		}else{
			return fpsMjpeg;
		}
	}
	private boolean isAvcEncoding(String encoding){
		return !"MJPEG".equalsIgnoreCase(encoding);
	}
		
	public int getQualityMjpeg(){
		return qualityMjpeg;
	}
	
	public int getBitrate(String encoding){ 
		// Only "H264" in any case selects the H264 value. Any other name, such as "MPEG4", falls
		// to the Mpeg4 value, and a null encoding throws NullPointerException here, unlike getFps.
		if(encoding.equalsIgnoreCase("H264")){
			return bitrateH264;
		}else{
			return bitrateMpeg4;
		}
	}
	
	public int getBitrateLow(String encoding){ 
		if(encoding.equalsIgnoreCase("H264")){
			return bitrateH264Low;
		}else{
			return bitrateMpeg4Low;
		}
	}
	
	
	

	@Override
	public int hashCode() {
		// With every field at its default 0, the result is 31 to the seventh power wrapped to int,
		// which is 1742810335.
		final int prime = 31;
		int result = 1;
		result = prime * result + fpsMjpeg;
		result = prime * result + fpsAvc;
		result = prime * result + qualityMjpeg;
		result = prime * result + bitrateMpeg4;
		result = prime * result + bitrateMpeg4Low;
		result = prime * result + bitrateH264;
		result = prime * result + bitrateH264Low;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VideoQuality other = (VideoQuality) obj;
		if (fpsMjpeg != other.fpsMjpeg)
			return false;
		if (fpsAvc != other.fpsAvc)
			return false;
		if (qualityMjpeg != other.qualityMjpeg)
			return false;
		if (bitrateH264 != other.bitrateH264)
			return false;
		if (bitrateH264Low != other.bitrateH264Low)
			return false;
		if (bitrateMpeg4 != other.bitrateMpeg4)
			return false;
		if (bitrateMpeg4Low != other.bitrateMpeg4Low)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The text labels fpsMjpeg as fps and qualityMjpeg as quality.
		return "VideoQuality [fps=" + fpsMjpeg + ", quality="
				+ qualityMjpeg + ", bitrateH264=" + bitrateH264
				+ ", bitrateH264Low=" + bitrateH264Low + ", fpsAvc=" + fpsAvc
				+ ", bitrateMpeg4=" + bitrateMpeg4 + ", bitrateMpeg4Low="
				+ bitrateMpeg4Low + "]";
	}

	public VideoQuality setFpsMjpeg(int value){
		fpsMjpeg = value;
		return this;
	}

	public VideoQuality setQualityMjpeg(int value){
		qualityMjpeg = value;
		return this;
	}
	
	public VideoQuality setFpsAvc(int value){
		fpsAvc = value;
		return this;
	}
	
	/**
	 * The high and low bitrates are always set together as one pair.
	 */
	public VideoQuality setBitrateMpeg4(int bitrate, int bitrateLow){
		bitrateMpeg4 = bitrate;
		bitrateMpeg4Low = bitrateLow;
		return this;
	}
	
	public VideoQuality setBitrateH264(int bitrate, int bitrateLow){
		bitrateH264 = bitrate;
		bitrateH264Low = bitrateLow;
		return this;
	}
}

/*
 * Pushes a LAN camera's stored settings to the device over HTTP and records what the device
 * reports back. update queues work on the TaskExecutor. That work picks the params whose value
 * differs from the last known remote value, or all of them when forced or when a wifi change is
 * pending. It writes the non-self-sendable params into one setparam.cgi GET URL and the
 * self-sendable ones into dedicated URLs, then runs an UpdateSettingsHandler for each URL. Each
 * handler receives this object as the UpdatedSettingsListener, and processUpdatedSettingsResponse
 * parses a key='value' reply, maps commands back to param names through cameraSettings and stores
 * value and remote value through LanDeviceService. Request builders and the response parser share
 * the cameraSettings table, so a command must match on both sides.
 */
package pl.solrivo.containerserver.landevice.vivotek;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.landevice.SettingParam;
import pl.solrivo.containerserver.landevice.UpdateSettingsHandler;
import pl.solrivo.containerserver.landevice.UpdateSettingsHandlerFactory;
import pl.solrivo.containerserver.landevice.UpdatedSettingsListener;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.containerserver.landevice.WepKeyLength;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.service.LanDeviceService;

@Component
@Scope("prototype")
public class CameraVivotekSettings implements UpdatedSettingsListener {

	private static Logger log = Logger.getLogger(CameraVivotekSettings.class);

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired
	@Required
	public void setUpdateHandlerFactory(
			UpdateSettingsHandlerFactory updateHandlerFactory) {
		this.updateHandlerFactory = updateHandlerFactory;
	}

	@Autowired
	@Required
	public void setServiceFactory(ContainerserverServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	@Autowired
	@Required
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	/**
	 * Built while the object is constructed, before any setter runs, which works because
	 * prepareCameraSettings uses none of the injected services. Keyed by the name used in
	 * LanDeviceParamEntity.
	 */
	private Map<String, SettingParam> cameraSettings = prepareCameraSettings();
	private LanDeviceService lanDeviceService;
	private UpdateSettingsHandlerFactory updateHandlerFactory;
	private ContainerserverServiceFactory serviceFactory;
	private TaskExecutor taskExecutor;
	
	/**
	 * Returns the live map, not a copy, so a caller's changes affect both request building and
	 * response parsing.
	 */
	public Map<String, SettingParam> getCameraSettings() {
		return cameraSettings;
	}

	/**
	 * Each entry pairs a stored param name with a setparam.cgi command or a dedicated send query,
	 * plus an optional value mapping set through setMapping. wifi_enabled has no entry;
	 * getParamsToUpdate and the request builder handle it by name.
	 */
	private Map<String, SettingParam> prepareCameraSettings() {

		Map<String, SettingParam> config = new HashMap<String, SettingParam>();

		SettingParam ledOff = new SettingParam("system_ledoff",
				"system_ledoff", null, true);
		config.put(ledOff.getName(), ledOff);

		SettingParam privacyButton = new SettingParam("privacy_button",
				null, "/cgi-bin/admin/privacybutton.cgi?enable", true);
		config.put(privacyButton.getName(), privacyButton);

		SettingParam muteAudio = new SettingParam("mute_audio",
				"audioin_c0_mute", null, true);
		config.put(muteAudio.getName(), muteAudio);

		// motion_detection and alarm_video_clip are sent together in the
		// aggregated request
		SettingParam motionDetection = new SettingParam("motion_detection",
				"event_i0_enable", null, true);
		config.put(motionDetection.getName(), motionDetection);

		SettingParam alarmVideoclip = new SettingParam("alarm_video_clip",
				"event_i1_enable", null, true);
		config.put(alarmVideoclip.getName(), alarmVideoclip);

		SettingParam videoDuration = new SettingParam(
				"videoclip_duration",
				"media_i1_videoclip_maxduration", null, false);
		config.put(videoDuration.getName(), videoDuration);

		SettingParam videoOrientationFlip = new SettingParam(
				"video_orientation_flip", "videoin_c0_flip", null, true);
		config.put(videoOrientationFlip.getName(), videoOrientationFlip);

		SettingParam videoOrientationMirror = new SettingParam(
				"video_orientation_mirror", "videoin_c0_mirror", null, true);
		config.put(videoOrientationMirror.getName(), videoOrientationMirror);

		SettingParam alarmLimit = new SettingParam("alarm_limit",
				"event_i0_delay", null, true);
		// Stored alarm_limit values 5, 10, 15, 30, 60 and 0 map to 720, 360, 240, 120, 60 and 1;
		// the aggregated builder writes the mapped value to both event_i0_delay and
		// event_i1_delay.
		Map<String, String> alarmLimitMapping = new HashMap<String, String>();
		alarmLimitMapping.put("5", "720");
		alarmLimitMapping.put("10", "360");
		alarmLimitMapping.put("15", "240");
		alarmLimitMapping.put("30", "120");
		alarmLimitMapping.put("60", "60");
		alarmLimitMapping.put("0", "1");
		alarmLimit.setMapping(alarmLimitMapping);
		config.put(alarmLimit.getName(), alarmLimit);

		SettingParam ssid = new SettingParam("wifi_ssid", "wireless_ssid",
				null, false);
		config.put(ssid.getName(), ssid);

		SettingParam wlmode = new SettingParam("wifi_wlan_mode",
				"wireless_wlmode", null, true);
		Map<String, String> wlmodeMapping = new HashMap<String, String>();
		wlmodeMapping.put("INFRASTRUCTURE", "Infra");
		wlmodeMapping.put("AD_HOC", "Adhoc");
		wlmode.setMapping(wlmodeMapping);
		config.put(wlmode.getName(), wlmode);

		SettingParam channel = new SettingParam("wifi_channel",
				"wireless_channel", null, false);
		config.put(channel.getName(), channel);

		SettingParam encryption = new SettingParam("wifi_encryption",
				"wireless_encrypt", null, true);
		Map<String, String> encryptionMapping = new HashMap<String, String>();
		encryptionMapping.put("OPEN", "0");
		encryptionMapping.put("WEP", "1");
		encryptionMapping.put("WPA", "2");
		encryptionMapping.put("WPA2", "3");
		encryption.setMapping(encryptionMapping);
		config.put(encryption.getName(), encryption);

		SettingParam algorithm = new SettingParam("wifi_alghoritm",
				"wireless_algorithm", null, true);
		// NONE and WEP both map to the empty string, so an empty wireless_algorithm in a reply
		// cannot tell them apart; processUpdatedSettingsResponse settles it from wifi_encryption.
		Map<String, String> algorithmMapping = new HashMap<String, String>();
		algorithmMapping.put("NONE", "");
		algorithmMapping.put("WEP", "");
		algorithmMapping.put("TKIP", "TKIP");
		algorithmMapping.put("AES_CCMP", "AES");
		algorithm.setMapping(algorithmMapping);
		config.put(algorithm.getName(), algorithm);

		SettingParam presharedkey = new SettingParam("wifi_pre_shared_key",
				"wireless_presharedkey", null, false);
		config.put(presharedkey.getName(), presharedkey);

		SettingParam wepAuthMode = new SettingParam("wifi_wep_auth_mode",
				"wireless_authmode", null, false);
		config.put(wepAuthMode.getName(), wepAuthMode);

		SettingParam wepKeyLength = new SettingParam("wifi_wep_key_length",
				"wireless_keylength", null, true);
		Map<String, String> keyLengthMapping = new HashMap<String, String>();
		keyLengthMapping.put(WepKeyLength.LENGTH_64_BITS.name(), "64");
		keyLengthMapping.put(WepKeyLength.LENGTH_128_BITS.name(), "128");
		keyLengthMapping.put("", "");
		wepKeyLength.setMapping(keyLengthMapping);
		config.put(wepKeyLength.getName(), wepKeyLength);
		
		SettingParam wepKeyFormat = new SettingParam("wifi_wep_key_format",
				"wireless_keyformat", null, false);
		config.put(wepKeyFormat.getName(), wepKeyFormat);

		SettingParam wepKey1 = new SettingParam("wifi_wep_key1",
				"wireless_key1", null, false);
		config.put(wepKey1.getName(), wepKey1);

		SettingParam wepKey2 = new SettingParam("wifi_wep_key2",
				"wireless_key2", null, false);
		config.put(wepKey2.getName(), wepKey2);

		SettingParam wepKey3 = new SettingParam("wifi_wep_key3",
				"wireless_key3", null, false);
		config.put(wepKey3.getName(), wepKey3);

		SettingParam wepKey4 = new SettingParam("wifi_wep_key4",
				"wireless_key4", null, false);
		config.put(wepKey4.getName(), wepKey4);

		SettingParam wepDefaultKey = new SettingParam("wifi_wep_default_key",
				"wireless_keyselect", null, false);
		config.put(wepDefaultKey.getName(), wepDefaultKey);

		// Has an empty command; both URL builders catch video_quality by name before the generic
		// command path and expand it into codec-specific stream keys.
		SettingParam videoQuality = new SettingParam("video_quality", "", null,
				false);
		config.put(videoQuality.getName(), videoQuality);

		return config;
	}

	/**
	 * Returns at once. Selection, sending and response handling all run later on a TaskExecutor
	 * thread, and the aggregated request is sent before any dedicated one because each handler's
	 * run() is called directly on that thread.
	 */
	public void update(final LanDeviceEntity device, final boolean force) {
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Set<LanDeviceParamEntity> paramsToUpdate = getParamsToUpdate(
						device, force);
				if (paramsToUpdate.isEmpty()) {
					return;
				}
				SettingsRequest request = createSendSettingsRequest(device,
						paramsToUpdate);
				// the request URL carries device credentials, so only the params are logged
				log.debug("updating aggregated params: "
						+ request.params);
				if (!request.request.isEmpty()) {
					updateSettings(request.request,
							HttpCommand.SendMethod.GET, device, request.params);
				}
				// Second pass over the same set. The aggregated builder skipped the self-sendable
				// entries, so each of them is sent here through its own URL and handler. Names
				// with no entry, such as wifi_enabled, are skipped.
				for (LanDeviceParamEntity param : paramsToUpdate) {
					SettingParam settingParam = cameraSettings.get(param
							.getName());
					if (settingParam != null && settingParam.isSelfSendable()) {
						log.debug("updating independent param: "
								+ param.getName());
						String dedicatedUrlText = createDedicatedSendSettingsRequest(
								device, settingParam, param);
						updateSetting(dedicatedUrlText,
								HttpCommand.SendMethod.GET, device, param);
					}
				}
			}
		});
	}

	/**
	 * Runs the handler synchronously on the calling thread with a single param, so its reply is
	 * matched against that one param.
	 */
	private void updateSetting(String request, HttpCommand.SendMethod method,
			LanDeviceEntity device, LanDeviceParamEntity param) {
		UpdateSettingsHandler updateHandler = updateHandlerFactory
				.getInstance(getHttpClientService(), request,
						HttpCommand.SendMethod.GET, device, this, param);
		updateHandler.run();
	}

	/**
	 * Like updateSetting, but hands the handler the whole processing list from SettingsRequest so
	 * reply keys can be matched to params.
	 */
	private void updateSettings(String request, HttpCommand.SendMethod method,
			LanDeviceEntity device, List<LanDeviceParamEntity> params) {
		UpdateSettingsHandler updateHandler = updateHandlerFactory
				.getInstance(getHttpClientService(), request,
						HttpCommand.SendMethod.GET, device, this, params);
		updateHandler.run();
	}

	private SettingsRequest createSendSettingsRequest(LanDeviceEntity device,
			Set<LanDeviceParamEntity> params) {
		List<LanDeviceParamEntity> processingParams = new ArrayList<LanDeviceParamEntity>();
		StringBuilder request = new StringBuilder(1000);
		request.append("http://");
		request.append(device.getUsername()).append(":")
				.append(device.getPass()).append("@");
		request.append(device.getIpAddress());
		request.append("/cgi-bin/admin/setparam.cgi?");

		// copy params set into another set
		Set<LanDeviceParamEntity> tamperedParams = new HashSet<LanDeviceParamEntity>(params);

		// Tri-state: null when wifi_enabled is not in the batch, and then wifi params are sent
		// with their own values. wifi_enabled has no command, so it only goes into
		// processingParams, where the response handler looks for it.
		Boolean wifiEnabled = isWifiEnabled(params);
		if(wifiEnabled != null){
			processingParams.add(getParam(tamperedParams, "wifi_enabled"));
		}

		// support for multiple entry with one value
		//remainsParam - for remember if the param has been processed already
		Set<String> remainsParams = new HashSet<String>();
		// remainsParams holds names not yet written. A name is dropped after its own turn, and a
		// paired param can drop its partner early, so the partner's turn is skipped by the check
		// below.
		for (LanDeviceParamEntity param : tamperedParams) {
			remainsParams.add(param.getName());
		}
		for (LanDeviceParamEntity param : tamperedParams) {
			log.debug("processing param: " + param);
			log.debug("remainsParams1: " + remainsParams);

			if(!remainsParams.contains(param.getName())){
				log.debug("Param " + param
						+ " has been processed already");
				continue;
			}
			log.debug("remainsParams2: " + remainsParams);

			// process video_quality
			if (param.getName().equals("video_quality")) {

				// VideoQuality turns the stored value into fps, MJPEG quant and bitrate figures;
				// streams s0 and s1 get the same fps.
				VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(param.getValue());
				String videoEncoding = device.getVideoEncoding();
				int fps = videoQuality.getFps(videoEncoding);
				if (videoEncoding.equals("MJPEG")){
					int quality = videoQuality.getQualityMjpeg();
					request.append("videoin_c0_s0_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s0_mjpeg_quant=").append(String.valueOf(quality)).append("&");

					request.append("videoin_c0_s1_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s1_mjpeg_quant=").append(String.valueOf(quality)).append("&");
				}else{
					// Non-MJPEG encodings use constant bitrate, with s0 given getBitrateLow and s1
					// getBitrate, the same split isCorectVideoQualityUpdate checks. For example,
					// encoding H264 yields keys such as videoin_c0_s0_h264_bitrate.
					String codecType = device.getVideoEncoding().toLowerCase();
					request.append("videoin_c0_s0_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s0_" + codecType + "_ratecontrolmode=").append("cbr").append("&");
					request.append("videoin_c0_s0_" + codecType + "_bitrate=")
						.append(String.valueOf(videoQuality.getBitrateLow(videoEncoding))).append("&");


					request.append("videoin_c0_s1_" + codecType +"_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s1_" + codecType +"_ratecontrolmode=").append("cbr").append("&");
					request.append("videoin_c0_s1_" + codecType +"_bitrate=")
					.append(String.valueOf(videoQuality.getBitrate(videoEncoding))).append("&");

				}
				// Listed so the reply's stream keys can be checked against this value.
				processingParams.add(param);
				continue;
			}

			// A null lookup means a name without an entry; it writes nothing and is only marked
			// processed.
			SettingParam settingParam = cameraSettings.get(param.getName());

			// process wifi params
			if (settingParam != null && !settingParam.isSelfSendable()) {
				// Any non-self-sendable param, wifi or not, takes this branch when wifi_enabled is
				// absent or ON. When wifi_enabled is OFF, every such param goes to the else
				// branch, so motion_detection and alarm_limit are then sent as plain command=value
				// pairs.
				if (wifiEnabled == null || wifiEnabled) {
					// wifi is enabled --> send
					String rawValue = settingParam.rawValue(param.getValue());
					// The two switches share one block. Whichever comes first writes both enable
					// commands and removes its partner from remainsParams. Values are read with
					// device.getParamValue, not taken from the param being iterated.
					if(settingParam.getName().equals("alarm_video_clip") ||
							settingParam.getName().equals("motion_detection")) {
						if (remainsParams.contains("alarm_video_clip")) {
							remainsParams.remove("alarm_video_clip");
							processingParams.add(getParam(tamperedParams, "alarm_video_clip"));
						}
						if (remainsParams.contains("motion_detection")) {
							remainsParams.remove("motion_detection");
							processingParams.add(getParam(tamperedParams, "motion_detection"));
						}
						boolean enabledMotionDetection = device.getParamValue("motion_detection").equals("ON");
						// event_i1_enable is written only when the device reports
						// has_videoclip_recording ON, and it is 1 only when motion detection is
						// also ON. With motion OFF and clip ON, both event_i1_enable and
						// event_i0_enable are 0.
						if(supportVideoClipRecording(device)){
							boolean enabledVideoClip = device.getParamValue("alarm_video_clip").equals("ON");
							String videoClipRawValue = enabledMotionDetection && enabledVideoClip ? "1" : "0";
							request.append(escape("event_i1_enable")).append("=").append(escape(videoClipRawValue)).append("&");
						}
						String motionDetectionRawValue = enabledMotionDetection ? "1" : "0";
						request.append(escape("event_i0_enable")).append("=").append(escape(motionDetectionRawValue)).append("&");
					}else if(settingParam.getName().equals("alarm_limit")){
						//dedicated entry
						remainsParams.remove("alarm_limit");
						// Both delay commands get the same mapped value; a stored 10 becomes
						// event_i0_delay=360&event_i1_delay=360.
						processingParams.add(getParam(tamperedParams, "alarm_limit"));
						String alarmLimitvalue = device.getParamValue("alarm_limit");
						String alarmLimitRawValue = settingParam.rawValue(alarmLimitvalue);
						request.append(escape("event_i0_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
						request.append(escape("event_i1_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
					}else{
						//simple entry
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						processingParams.add(param);
					}
				} else {
					// With wifi OFF, the wireless settings are replaced by fixed values: ssid
					// default, mode Infra, encryption OPEN (sent as 0) and channel 6. The response
					// handler treats an echo of ssid default and encrypt 0 as proof that wifi was
					// switched off.
					if(settingParam.getName().equals("wifi_ssid")){
						String rawValue = settingParam.rawValue("default");
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
					}else if(settingParam.getName().equals("wifi_wlan_mode")){
						String rawValue = settingParam.rawValue("INFRASTRUCTURE");
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
					}else if(settingParam.getName().equals("wifi_encryption")){
						String rawValue = settingParam.rawValue("OPEN");
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
					}else if(settingParam.getName().equals("wifi_channel")){
						String rawValue = settingParam.rawValue("6");
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
					}else {
						// wifi is turned off --> send the param's own value
						String rawValue = settingParam.rawValue(param.getValue());
						request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
					}
					// The param is listed even when a fixed value was sent. The response loop
					// skips wifi_ names when wifi is off, so that value is not stored as the
					// remote value.
					processingParams.add(param);
				}
			}
			remainsParams.remove(param.getName());

		}

		// remove last &
		request.delete(request.length() - 1, request.length());

		// The preceding delete drops the trailing &; if no pair was written, it drops the ?
		// instead.
		return new SettingsRequest(request.toString(), processingParams);
	}

	/**
	 * Pairs the built URL with the params it carries, so the response callback knows which stored
	 * params the reply refers to.
	 */
	private class SettingsRequest {
		String request;
		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();

		public SettingsRequest(String request,
				List<LanDeviceParamEntity> params) {
			super();
			this.request = request;
			this.params = params;
		}
	}

	/**
	 * Check if the device supports videoclip recording.
	 */
	private boolean supportVideoClipRecording(LanDeviceEntity device){
		// Only the exact value ON counts; a missing param gives false.
		String hasVideoclipRecording = device.getParamValue("has_videoclip_recording");
		if(hasVideoclipRecording != null && hasVideoclipRecording.equals("ON")){
			return true;
		}
		return false;
	}

	/**
	 * Null when the collection has no wifi_enabled param, otherwise whether its value is exactly
	 * ON; callers read null as wifi being left alone.
	 */
	private Boolean isWifiEnabled(Collection<LanDeviceParamEntity> params){

		LanDeviceParamEntity wifiEnabledParam = getParam(params, "wifi_enabled");
		if(wifiEnabledParam == null){
			return null;
		}
		return wifiEnabledParam.getValue().equals("ON");
	}

	/**
	 * Linear scan returning the first param with that name, or null for a null, empty or unmatched
	 * collection. A Set argument resolves here; a List argument picks the overload below, which
	 * behaves the same.
	 */
	private LanDeviceParamEntity getParam(Collection<LanDeviceParamEntity> params, String paramName){
		if(params != null && !params.isEmpty() && paramName != null){
			for (LanDeviceParamEntity lanDeviceParamEntity : params) {
				if(lanDeviceParamEntity.getName().equals(paramName)){
					return lanDeviceParamEntity;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a setparam.cgi URL for one name and value. Unlike the aggregated builder, it gives
	 * video_quality the MJPEG keys whatever the device encoding, and it keeps the trailing &.
	 */
	public String createSendSingleSettingRequest(LanDeviceEntity device, String paramName, String paramValue){
		StringBuilder request = new StringBuilder(100);
		request.append("http://");
		request.append(device.getUsername()).append(":")
				.append(device.getPass()).append("@");
		request.append(device.getIpAddress());
		request.append("/cgi-bin/admin/setparam.cgi?");
		
		// process video_quality
		if(paramName.equals("video_quality")){
			VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(paramValue);
			int fps = videoQuality.getFps(device.getVideoEncoding());
			int quality = videoQuality.getQualityMjpeg();

			request.append("videoin_c0_s0_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
			request.append("videoin_c0_s0_mjpeg_quant=").append(String.valueOf(quality)).append("&");

			request.append("videoin_c0_s1_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
			request.append("videoin_c0_s1_mjpeg_quant=").append(String.valueOf(quality)).append("&");
		}else{
			// Any other name is expected to have a cameraSettings entry with a command.
			SettingParam settingParam = cameraSettings.get(paramName);
			String rawValue = settingParam.rawValue(paramValue);
			request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
		}
		
		return request.toString();
	}

	public String createDedicatedSendSettingsRequest(LanDeviceEntity device,
			SettingParam settingParam, LanDeviceParamEntity param) {

		return createDedicatedSendSettingsRequest(device, settingParam,
				param.getValue());

	}

	public String createDedicatedSendSettingsRequest(LanDeviceEntity device,
			SettingParam settingParam, String paramValue) {

		StringBuilder request = new StringBuilder(1000);
		request.append("http://");
		request.append(device.getUsername()).append(":")
				.append(device.getPass()).append("@");
		request.append(device.getIpAddress());
		request.append(settingParam.getSendQuery()).append("=")
				.append(settingParam.rawValue(paramValue));

		return request.toString();
	}

	/**
	 * Gives an empty set for a null device or no params. Names without a cameraSettings entry are
	 * dropped, except wifi_enabled. force takes every remaining param. A pending wifi update takes
	 * every wifi_ param, so the camera gets the whole wireless set together. Otherwise only params
	 * whose value differs from their remote value are taken.
	 */
	private Set<LanDeviceParamEntity> getParamsToUpdate(LanDeviceEntity device,
			boolean force) {
		if (device == null || device.getLanDeviceParams() == null
				|| device.getLanDeviceParams().isEmpty()) {
			return Collections.emptySet();
		}
		Set<LanDeviceParamEntity> params = new HashSet<LanDeviceParamEntity>();
		boolean wifiUpdateRequired = isWifiUpdateRequired(device);
		log.debug("wifiUpdateRequired: " + wifiUpdateRequired);

		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {

			if(!cameraSettings.containsKey(param.getName()) &&
					!param.getName().equals("wifi_enabled") && /* this param is not on "cameraSettings", but it's ok */  
					!param.getName().equals("video_quality")){
				//this setting cannot be updated
				continue;
			}

			if (force) {
				params.add(param);
				continue;
			}

			if (wifiUpdateRequired && param.getName().startsWith("wifi_")) {
				params.add(param);
				continue;
			}

			if (!param.getValue().equals(param.getRemoteValue())) {
				params.add(param);
			}
		}
		log.debug("params to update: " + params);
		return params;
	}

	/**
	 * Returns true as soon as a wifi_ param other than wifi_bssid and wifi_enabled has a value
	 * differing from its remote value (null-safe), or after the loop if wifi_enabled itself
	 * changed. Returns false early once wifi_enabled ON and an empty ssid have both been seen.
	 */
	private boolean isWifiUpdateRequired(LanDeviceEntity device) {
		boolean wifiEnabled = false;
		boolean ssidEmpty = false;
		boolean wifiStateSwitched = false;

		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().equals("wifi_enabled")) {
				wifiStateSwitched = !param.getValue().equals(
						param.getRemoteValue());
				wifiEnabled = "ON".equals(param.getValue());
			}
			if (param.getName().equals("wifi_ssid")) {
				if ((param.getValue() == null)
						|| (param.getValue().isEmpty())) {
					ssidEmpty = true;
				}
			}
			// This check runs inside the loop, so the outcome depends on iteration order: a
			// changed wifi param met before both wifi_enabled and wifi_ssid still gives true.
			if (wifiEnabled && ssidEmpty) {
				return false;
			} else {
				if (param.getName().startsWith("wifi_")
						&& !param.getName().equals("wifi_bssid")
						&& !param.getName().equals("wifi_enabled")
						&& (param.getValue() == null ? param.getRemoteValue() != null
								: !param.getValue().equals(param.getRemoteValue()))) {
					return true;
				}
			}
		}

		if (wifiStateSwitched) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a reply like wireless_ssid='home'\r\nwireless_encrypt='0' into {wireless_ssid=home,
	 * wireless_encrypt=0}: line breaks become spaces, quotes are dropped, then tokens are split on
	 * space and on =. A value containing a space or = is cut, so a='x y' yields a=x plus key y
	 * with a null value. Null text gives an empty immutable map.
	 */
	private Map<String, String> parseResponse(String text) {
		if (text == null) {
			return Collections.emptyMap();
		}
		Map<String, String> settings = new HashMap<String, String>();

		text = text.replace("\r\n", " ");
		text = text.replace("'", "");
		String[] pairs = text.split(" ");
		for (String pair : pairs) {
			String[] elements = pair.split("=");
			String key = null;
			String value = null;
			if (elements.length > 0) {
				key = elements[0].trim();
			}
			if (elements.length > 1) {
				value = elements[1].trim();
			}
			settings.put(key, value);
		}
		return settings;
	}

	private LanDeviceParamEntity getParam(List<LanDeviceParamEntity> params,
			String name) {
		if (params != null && !params.isEmpty()) {
			for (LanDeviceParamEntity param : params) {
				if (param.getName().equals(name)) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * Non-OK results change nothing. A single-param list answered with the plain text ok is
	 * treated as a dedicated request and stored with value and remote value both equal to the
	 * param's value. Other replies are parsed and handled in three steps: wifi_enabled,
	 * video_quality, then each returned command.
	 */
	@Override
	public void processUpdatedSettingsResponse(LanDeviceEntity device,
			HTTPClientServiceResult response,
			List<LanDeviceParamEntity> processingParams) {
		log.debug("start processUpdateResponse(response=" + response
				+ ", processingParams=" + processingParams);
		if (response.getResult() == HTTPClientServiceResult.Result.OK) {
			if (processingParams.size() == 1
					&& response.getBodyAsText().trim().equals("ok")) {
				// process single entries, which respond only with 'ok' text
				LanDeviceParamEntity processingParam = processingParams.get(0);
				String value = processingParam.getValue();
				lanDeviceService.updateLanDeviceParam(device
						.getLanDeviceId(), processingParam.getName(), value,
						value);
			} else {
				Map<String, String> params = parseResponse(response
						.getBodyAsText());
				// The batch's wifi_enabled decides both the wifi step below and whether wifi_
				// reply keys are stored later.
				Boolean wifiEnabled = isWifiEnabled(processingParams);
				// process wifi settings
				if (wifiEnabled != null) {
					LanDeviceParamEntity wifiEnabledParam = getParam(
							processingParams, "wifi_enabled");
					String value = wifiEnabledParam.getValue();
					String remoteValue = wifiEnabledParam
							.getRemoteValue();
					// Wifi OFF is accepted only when the camera echoes the fixed values the
					// builder wrote (ssid default, encrypt 0). Otherwise the entity's value is
					// reset to its remote value and that is stored. Wifi ON is stored as matching.
					if (!wifiEnabled) {
						if ("default".equals(params.get("wireless_ssid"))
								&& "0".equals(params.get("wireless_encrypt"))) {
							// update wifi_enabled to value
							remoteValue = wifiEnabledParam.getValue();
						} else {
							// invalid wifi settings - reset wifi_enabled to the remote value
							wifiEnabledParam.setValue(wifiEnabledParam.getRemoteValue());
							value = wifiEnabledParam.getRemoteValue();
						}
					}else{
						remoteValue = wifiEnabledParam.getValue();
					}
					// A null value is only logged; nothing is stored.
					if(value == null){
						log.warn("wifi_enabled value is null.");
					}else{
					lanDeviceService.updateLanDeviceParam(device
							.getLanDeviceId(), "wifi_enabled", value,
							remoteValue);
					}
				}

				// process Video Quality settings
				String codecType = device.getVideoEncoding().toLowerCase();
				// Any MJPEG stream key in the reply starts the check. codecType comes from the
				// device encoding, so for an MJPEG device this block and the next match the same
				// keys and store the same outcome twice. On a mismatch, video_quality falls back
				// to its remote value.
				if (params.containsKey("videoin_c0_s0_mjpeg_maxframe") ||
						params.containsKey("videoin_c0_s0_mjpeg_quant") ||
						params.containsKey("videoin_c0_s1_mjpeg_maxframe") ||
						params.containsKey("videoin_c0_s1_mjpeg_quant")){
					//MJPEG
					LanDeviceParamEntity videoQualityParam = getParam(
							processingParams, "video_quality");
					VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
					if(isCorectVideoQualityUpdate(params, videoQuality, codecType)){
						lanDeviceService.updateLanDeviceParam(device
								.getLanDeviceId(), "video_quality", videoQualityParam.getValue(),
								videoQualityParam.getValue());
					}else{
						lanDeviceService.updateLanDeviceParam(device
								.getLanDeviceId(), "video_quality", videoQualityParam.getRemoteValue(),
								videoQualityParam.getRemoteValue());
					}
				}
				if (params.containsKey("videoin_c0_s0_" + codecType + "_maxframe")||
						params.containsKey("videoin_c0_s0_" + codecType + "_bitrate")||
						params.containsKey("videoin_c0_s1_" + codecType + "_maxframe")||
						params.containsKey("videoin_c0_s1_" + codecType + "_bitrate")){
					//current codec
					LanDeviceParamEntity videoQualityParam = getParam(
							processingParams, "video_quality");

					VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
					if(isCorectVideoQualityUpdate(params, videoQuality, codecType)){
						lanDeviceService.updateLanDeviceParam(device
								.getLanDeviceId(), "video_quality", videoQualityParam.getValue(),
								videoQualityParam.getValue());
					}else{
						lanDeviceService.updateLanDeviceParam(device
								.getLanDeviceId(), "video_quality", videoQualityParam.getRemoteValue(),
								videoQualityParam.getRemoteValue());
					}
				}

				// process params response and correct invalid params
				for (Map.Entry<String, String> param : params.entrySet()) {
					log.debug("Processing response value: "
							+ param.getKey() + "=" + param.getValue());
					// Only commands of non-self-sendable entries resolve, so keys without an
					// entry, such as event_i1_delay or the stream keys, are ignored here.
					SettingParam settingParam = getSettingsParamByCommand(param
							.getKey());
					// When wifi was switched off, wifi_ params are skipped because the reply holds
					// the fixed values, not the user's settings.
					if (settingParam != null
							&& (wifiEnabled == null || wifiEnabled || !settingParam
									.getName().startsWith("wifi_"))) {
						LanDeviceParamEntity deviceParam = getLanDeviceParamByName(
								processingParams, settingParam.getName());
						log.debug("landeviceparamentity: " + deviceParam);
						// Only params that were in this request are updated; the stored value is
						// kept and only the remote value changes.
						if (deviceParam != null) {
							String value = param.getValue() == null ? ""
									: param.getValue();
							String remoteValue = deviceParam.getRemoteValue();

							// Because NONE and WEP both map to empty, wifi_encryption decides:
							// OPEN gives NONE, WEP gives WEP, and anything else keeps the previous
							// remote value.
							if (settingParam.getName().equals(
									"wifi_alghoritm")
									&& value.trim().isEmpty()) {
								log.debug("processing wifi_alghoritm param with empty value.");
								LanDeviceParamEntity encryptionParam = getLanDeviceParamByName(
										processingParams, "wifi_encryption");
								if (encryptionParam.getValue().equals("OPEN")) {
									remoteValue = "NONE";
								} else if (encryptionParam.getValue().equals(
										"WEP")) {
									remoteValue = "WEP";
								}
							} else {
								// Otherwise the trimmed reply value goes through the entry's
								// mapValue and then unescape, so two-digit percent sequences are
								// decoded before storing.
								remoteValue = unescape(settingParam.mapValue(value.trim()));
							}
							// update remote value
							lanDeviceService.updateLanDeviceParam(device
									.getLanDeviceId(), deviceParam.getName(),
									deviceParam.getValue(), remoteValue);
						}
					}
				}
			}
		}
	}

	/**
	 * True only when all four stream values are present and equal the ones derived from
	 * videoQuality for codecType; a null or empty map or a null quality gives false.
	 */
	private boolean isCorectVideoQualityUpdate(Map<String, String> params, VideoQuality videoQuality, String codecType) {
		// check if params was update properly (same value as should be send)
		if(params == null || params.isEmpty()){
			log.debug("Params are null.");
			return false;
		}
		if(videoQuality == null){
			log.debug("Video quality is null.");
			return false;
		}
		String quality = null;
		String qualityLow = null;
		String fps = String.valueOf(videoQuality.getFps(codecType));
		String fps1 = null;
		String fps2 = null;
		String quality1 = null;
		String quality2 = null;
		// For mjpeg, both streams must report the same quant. For other codecs, s0 must report
		// getBitrateLow and s1 getBitrate, matching what createSendSettingsRequest wrote.
		if("mjpeg".equals(codecType)){
			quality = String.valueOf(videoQuality.getQualityMjpeg());
			qualityLow = quality;
			fps1 = params.get("videoin_c0_s0_mjpeg_maxframe");
			fps2 = params.get("videoin_c0_s1_mjpeg_maxframe");
			quality1 = params.get("videoin_c0_s0_mjpeg_quant");
			quality2 = params.get("videoin_c0_s1_mjpeg_quant");
		}else{
			quality = String.valueOf(videoQuality.getBitrate(codecType));
			qualityLow = String.valueOf(videoQuality.getBitrateLow(codecType));
			fps1 = params.get("videoin_c0_s0_" + codecType + "_maxframe");
			fps2 = params.get("videoin_c0_s1_" + codecType + "_maxframe");
			quality1 = params.get("videoin_c0_s0_" + codecType + "_bitrate");
			quality2 = params.get("videoin_c0_s1_" + codecType + "_bitrate");
		}
	
		if(fps1 != null && fps2 != null && quality1 != null && quality2 != null &&
				fps1.equals(fps) && fps2.equals(fps) &&
				quality1.equals(qualityLow) && quality2.equals(quality)){
			return true;
		}
		return false;
	}

	/**
	 * Linear scan over the cameraSettings values. Self-sendable entries never match, and the first
	 * match wins if two entries share a command.
	 */
	private SettingParam getSettingsParamByCommand(String command) {
		log.debug("start getSettingsParamByCommand(" + command + ")");
		for (SettingParam param : cameraSettings.values()) {
			if (!param.isSelfSendable() && param.getCommand().equals(command)) {
				return param;
			}
		}
		log.debug("exit getSettingsParamByCommand(" + command + "): " + null);
		return null;
	}

	/**
	 * Returns the first param with that name or null; params must not be null.
	 */
	private LanDeviceParamEntity getLanDeviceParamByName(
			Collection<LanDeviceParamEntity> params, String name) {
		log.debug("start getLanDeviceParamByName(" + name + ")");
		for (LanDeviceParamEntity param : params) {
			if (param.getName().equals(name)) {
				return param;
			}
		}

		return null;
	}

	/**
	 * Fetches a service from the factory on every call and sets its timeout to 120 before handing
	 * it to a handler.
	 */
	private HTTPClientService getHttpClientService() {
		HTTPClientService service = serviceFactory.getHttpClientService();
		service.setTimeout(120);
		return service;
	}

	/**
	 * Keeps letters, digits and = _ @ * - + / . and replaces each other char with %25 followed by
	 * its hex code. Space (0x20) becomes %2520 and & becomes %2526. Since %25 is an encoded %, one
	 * URL-decoding step leaves %20. Null stays null.
	 */
	private static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder response = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char currentChar = text.charAt(i);
			if(isAllowedChar(currentChar)){
				response.append(currentChar);
			}else{
				response.append(escape(currentChar));
			}
		}
		return response.toString();
	}
	
	/**
	 * Escape given character.
	 * eg. 'ą' -> '%25105'
	 */
	private static String escape(char c){
		// Hex digits are not zero-padded, so a char below 0x10 gives one digit (tab becomes %259)
		// and a char above 0xFF gives three or more.
		return new StringBuilder("%25").append(charToHex(c)).toString();
	}
	
	private static String charToHex(char c){
		return Integer.toHexString(c);
	}


	private static boolean isAllowedChar(char c){

		// Character.isLetterOrDigit covers all Unicode letters, so non-ASCII letters are kept
		// unescaped too.
		if(c == '='
				|| c == '_'
				|| c == '@'
				|| c == '*'
				|| c == '-'
				|| c == '+'
				|| c == '/'
				|| c == '.'
				|| Character.isLetterOrDigit(c)){
			return true;
		}

		return false;
	}

	/**
	 * Replace each '%' followed by two digits with the character
	 * of that hexadecimal code.
	 */
	public static String unescape(String text){
		// Text must not be null. Only % followed by exactly two hex digits of either case is
		// decoded, so a%20b becomes a b. Distinct matches are collected first, each is then
		// replaced everywhere, and the result is not rescanned, so %2520 on its own becomes %20,
		// not a space.
		if (!text.contains("%")) {
			return text;
		}
		Pattern pattern = Pattern.compile("(%[0-9a-fA-F]{2})");
		Matcher matcher = pattern.matcher(text);
		Set<String> replacements = new HashSet<String>();

		while (matcher.find()) {
			replacements.add(text.substring(matcher.start(), matcher.end()));
		}

		for(String replacement : replacements){
			//remove % sign
			int charCode = Integer.parseInt(replacement.replace("%", ""), 16);
			text = text.replace(replacement, String.valueOf((char)charCode));
		}

		return text;
	}
}

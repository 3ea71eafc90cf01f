/*
 * Translates stored Vivotek camera settings into setparam.cgi request URLs and writes the camera's
 * replies back to the device's stored params. update runs on the TaskExecutor. There,
 * getParamsToUpdate picks the changed params (or, when forced, all known ones),
 * createSendSettingsRequest packs most of them into one URL, and params with a dedicated send
 * query get a URL of their own. Each URL is run by an UpdateSettingsHandler that receives this
 * object as its UpdatedSettingsListener. processUpdatedSettingsResponse parses the camera's
 * key='value' reply and stores local and remote values through LanDeviceService. The
 * cameraSettings table serves every step, both to build request keys and to map reply keys back to
 * setting names.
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
	public void setUpdateHandlerFactory(UpdateSettingsHandlerFactory updateHandlerFactory) {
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
	 * Built in the field initializer, so each prototype instance owns its own table before any
	 * setter runs; prepareCameraSettings needs none of the injected services.
	 */
	private Map<String, SettingParam> cameraSettings = prepareCameraSettings();
	
	private LanDeviceService lanDeviceService;
	
	private UpdateSettingsHandlerFactory updateHandlerFactory;
	
	private ContainerserverServiceFactory serviceFactory;
	
	private TaskExecutor taskExecutor;
	
	/**
	 * Returns the table itself, not a copy, so changes made by callers affect every later request.
	 */
	public Map<String, SettingParam> getCameraSettings() {
		return cameraSettings;
	}
	
	private Map<String, SettingParam> prepareCameraSettings() {
		// Keys are setting names. Each SettingParam carries a setparam.cgi key or a dedicated send
		// query, and some carry a mapping between stored values and camera values used by rawValue
		// and mapValue.
		Map<String, SettingParam> config = new HashMap<String, SettingParam>();
		
		SettingParam ledOff = new SettingParam("system_ledoff", "system_ledoff", null, true);
		
		config.put(ledOff.getName(), ledOff);
		
		SettingParam privacyButton = new SettingParam("privacy_button", null, "/cgi-bin/admin/privacybutton.cgi?enable", true);
		
		config.put(privacyButton.getName(), privacyButton);
		
		SettingParam muteAudio = new SettingParam("mute_audio", "audioin_c0_mute", null, true);
		config.put(muteAudio.getName(), muteAudio);
	
		SettingParam motionDetection = new SettingParam("motion_detection", "event_i0_enable", null, true);
		config.put(motionDetection.getName(), motionDetection);
	
		// alarm_video_clip and motion_detection both feed event enable keys, and
		// createSendSettingsRequest writes them together from the device's current values.
		SettingParam alarmVideoclip = new SettingParam("alarm_video_clip", "event_i1_enable", null, true);
		config.put(alarmVideoclip.getName(), alarmVideoclip);
		
		SettingParam videoDuration = new SettingParam("videoclip_duration", "media_i1_videoclip_maxduration", null, false);
		config.put(videoDuration.getName(), videoDuration);
		
		SettingParam videoOrientationFlip = new SettingParam("video_orientation_flip", "videoin_c0_flip", null, true);
		config.put(videoOrientationFlip.getName(), videoOrientationFlip);
		
		SettingParam videoOrientationMirror = new SettingParam("video_orientation_mirror", "videoin_c0_mirror", null, true);
		config.put(videoOrientationMirror.getName(), videoOrientationMirror);
		
		// The camera value that rawValue gives for the stored limit is sent as both event_i0_delay
		// and event_i1_delay.
		SettingParam alarmLimit = new SettingParam("alarm_limit", "event_i0_delay", null, true);
		Map<String, String> alarmLimitMapping = new HashMap<String, String>();
		alarmLimitMapping.put("5", "720");
		alarmLimitMapping.put("10", "360");
		alarmLimitMapping.put("15", "240");
		alarmLimitMapping.put("30", "120");
		alarmLimitMapping.put("60", "60");
		alarmLimitMapping.put("0", "1");
		alarmLimit.setMapping(alarmLimitMapping);
		config.put(alarmLimit.getName(), alarmLimit);
		
		SettingParam ssid = new SettingParam("wifi_ssid", "wireless_ssid", null, false);
		config.put(ssid.getName(), ssid);
		
		SettingParam wlmode = new SettingParam("wifi_wlan_mode", "wireless_wlmode", null, true);
		Map<String, String> wlmodeMapping = new HashMap<String, String>();
		wlmodeMapping.put("INFRASTRUCTURE", "Infra");
		wlmodeMapping.put("AD_HOC", "Adhoc");
		wlmode.setMapping(wlmodeMapping);
		config.put(wlmode.getName(), wlmode);
		
		SettingParam channel = new SettingParam("wifi_channel", "wireless_channel", null, false);
		config.put(channel.getName(), channel);
		
		// OPEN pairs with "0"; processUpdatedSettingsResponse looks for wireless_encrypt=0 to
		// confirm that wifi was switched off.
		SettingParam encryption = new SettingParam("wifi_encryption", "wireless_encrypt", null, true);
		Map<String, String> encryptionMapping = new HashMap<String, String>();
		encryptionMapping.put("OPEN", "0");
		encryptionMapping.put("WEP", "1");
		encryptionMapping.put("WPA", "2");
		encryptionMapping.put("WPA2", "3");
		encryption.setMapping(encryptionMapping);
		config.put(encryption.getName(), encryption);
		
		// NONE and WEP both pair with an empty camera value, so a reply cannot tell them apart.
		// processUpdatedSettingsResponse resolves an empty wireless_algorithm from the
		// wifi_encryption param instead.
		SettingParam algorithm= new SettingParam("wifi_alghoritm", "wireless_algorithm", null, true);
		Map<String, String> algorithmMapping = new HashMap<String, String>();
		algorithmMapping.put("NONE", "");
		algorithmMapping.put("WEP", "");
		algorithmMapping.put("TKIP", "TKIP");
		algorithmMapping.put("AES_CCMP", "AES");
		algorithm.setMapping(algorithmMapping);
		config.put(algorithm.getName(), algorithm);
		
		SettingParam presharedkey = new SettingParam("wifi_pre_shared_key", "wireless_presharedkey", null, false);
		config.put(presharedkey.getName(), presharedkey);
		
		SettingParam wepAuthMode = new SettingParam("wifi_wep_auth_mode", "wireless_authmode", null, false);
		config.put(wepAuthMode.getName(), wepAuthMode);
		
		SettingParam wepKeyLength = new SettingParam("wifi_wep_key_length", "wireless_keylength", null, true);
		Map<String, String> keyLengthMapping = new HashMap<String, String>();
		keyLengthMapping.put(WepKeyLength.LENGTH_64_BITS.name(), "64");
		keyLengthMapping.put(WepKeyLength.LENGTH_128_BITS.name(), "128");
		// An empty stored key length pairs with an empty camera value.
		keyLengthMapping.put("", "");
		wepKeyLength.setMapping(keyLengthMapping);
		config.put(wepKeyLength.getName(), wepKeyLength);
		
		SettingParam wepKeyFormat = new SettingParam("wifi_wep_key_format", "wireless_keyformat", null, false);
		config.put(wepKeyFormat.getName(), wepKeyFormat);
		
		SettingParam wepKey1 = new SettingParam("wifi_wep_key1", "wireless_key1", null, false);
		config.put(wepKey1.getName(), wepKey1);
		
		SettingParam wepKey2 = new SettingParam("wifi_wep_key2", "wireless_key2", null, false);
		config.put(wepKey2.getName(), wepKey2);
		
		SettingParam wepKey3 = new SettingParam("wifi_wep_key3", "wireless_key3", null, false);
		config.put(wepKey3.getName(), wepKey3);
		
		SettingParam wepKey4 = new SettingParam("wifi_wep_key4", "wireless_key4", null, false);
		config.put(wepKey4.getName(), wepKey4);
		
		SettingParam wepDefaultKey = new SettingParam("wifi_wep_default_key", "wireless_keyselect", null, false);
		config.put(wepDefaultKey.getName(), wepDefaultKey);
		
		// video_quality has an empty command. It is listed so that getParamsToUpdate considers it,
		// but its request keys come from VideoQuality, not from this entry.
		SettingParam videoQuality = new SettingParam("video_quality", "", null, false);
		config.put(videoQuality.getName(), videoQuality);
		
		return config;
	}
	
	/**
	 * Schedules a task that sends the changed settings (or all of them, when forced) to the camera.
	 *
	 * @param device Current device which needs to update.
	 * @param force The level of updating. Could be the force (update even ignoring remote and local values) or simple.
	 * @see {@link pl.solrivo.containerserver.landevice.UpdateSettingsHandler#run()}
	 */	
	public void update(final LanDeviceEntity device, final boolean force) {
		// The work runs on the executor thread, and the device's params are read when the task
		// runs, not when update is called.
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Set<LanDeviceParamEntity> paramsToUpdate = getParamsToUpdate(device, force);
				// Nothing is sent when no param qualifies.
				if (paramsToUpdate.isEmpty()) {
					return;
				}
				SettingsRequest request = createSendSettingsRequest(device, paramsToUpdate);
				// The user:pass@ prefix is cut from the URL before logging.
				String credentials = device.getUsername() + ":" + device.getPass() + "@";
				log.debug("updating aggregated params request: " + request.request.replace(credentials, ""));
				if (!request.request.isEmpty()) {
					updateSettings(request.request, HttpCommand.SendMethod.GET, device, request.params);
				}
				// Params with a dedicated send query go out only after the aggregated request,
				// each through its own handler run.
				for (LanDeviceParamEntity param : paramsToUpdate) {
					SettingParam settingParam = cameraSettings.get(param.getName());
					if (settingParam != null && settingParam.isSelfSendable()) {
						log.debug("updating independent param: " + param.getName());
						String dedicatedUrlText = createDedicatedSendSettingsRequest(device, settingParam, param);
						updateSetting(dedicatedUrlText, HttpCommand.SendMethod.GET, device, param);
					}
				}
			}
		});
	}
	/**
	 * Runs an update handler for a single param.
	 * 
	 * @see {@link pl.solrivo.containerserver.landevice.UpdateSettingsHandler#run()}
	 */
	private void updateSetting(String request, HttpCommand.SendMethod method, LanDeviceEntity device, LanDeviceParamEntity param) {
		// Each call gets a new HTTP client with timeout 120 and runs the handler on the current
		// thread, so the requests of one update go out one after another.
		UpdateSettingsHandler updateHandler = updateHandlerFactory.getInstance(getHttpClientService(), request, HttpCommand.SendMethod.GET, device, this, param);
		updateHandler.run();
	}
	
	private void updateSettings(String request, HttpCommand.SendMethod method, LanDeviceEntity device, List<LanDeviceParamEntity> params) {
		UpdateSettingsHandler updateHandler = updateHandlerFactory.getInstance(getHttpClientService(), request, HttpCommand.SendMethod.GET, device, this, params);
		updateHandler.run();
	} 
	/**
	 * Creates one request for the specified parameters.
	 * @return request text together with the params it covers.
	 * @see {@link pl.solrivo.containerserver.landevice.UpdateSettingsHandler#run()}
	 * @see SettingsRequest
	 */
	private SettingsRequest createSendSettingsRequest(LanDeviceEntity device, Set<LanDeviceParamEntity> params) {
		// Self-sendable params and names missing from cameraSettings add nothing to the URL and
		// are left out of processingParams, so a reply is never matched to them.
		List<LanDeviceParamEntity> processingParams = new ArrayList<LanDeviceParamEntity>();
		
		StringBuilder request = new StringBuilder(1000);
		
		request.append("http://");
		request.append(device.getUsername()).append(":").append(device.getPass()).append("@");
		
		request.append(device.getIpAddress());
		
		request.append("/cgi-bin/admin/setparam.cgi?");
		
		// A copy is taken, so the caller's set is not touched while params are looked up in it.
		Set<LanDeviceParamEntity> tamperedParams = new HashSet<LanDeviceParamEntity>(params); 
		// null means wifi_enabled did not change; true or false means wifi is being switched on or
		// off. In either of the last two cases wifi_enabled heads processingParams even though it
		// adds no key to the URL.
		Boolean wifiEnabled = isWifiEnabled(params);
		if (wifiEnabled != null) {
			//'wifi_enabled' is always processed. Validity for other wifi_* params depends on its value
			processingParams.add(getParam(tamperedParams, "wifi_enabled"));
		}
		
		// remainsParams holds the names not yet handled, which lets a paired param that has
		// already been written be skipped when the loop reaches it.
		Set<String> remainsParams = new HashSet<String>();
		
		for (LanDeviceParamEntity param : tamperedParams) {
			remainsParams.add(param.getName());
		}
		
		for (LanDeviceParamEntity param : tamperedParams) {
			log.debug("processing param: " + param);
			log.debug("remainsParams1: " + remainsParams);
			if (!remainsParams.contains(param.getName())) {
				log.debug("Param " + param + " has been processed already");
                continue;//already processed
			}
			log.debug("remainsParams2: " + remainsParams);
			
			if (param.getName().equals("video_quality")) {
				// Both streams get the same frame rate.
				VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(param.getValue());
				String videoEncoding = device.getVideoEncoding();
				int fps = videoQuality.getFps(videoEncoding);
				if (videoEncoding.equals("MJPEG")) {
					int quality = videoQuality.getQualityMjpeg();
					request.append("videoin_c0_s0_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s0_mjpeg_quant=").append(String.valueOf(quality)).append("&");
					request.append("videoin_c0_s1_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s1_mjpeg_quant=").append(String.valueOf(quality)).append("&");
				} else {
					// Example: H264 gives keys such as videoin_c0_s0_h264_maxframe.
					String codecType = device.getVideoEncoding().toLowerCase(); 
					request.append("videoin_c0_s0_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s0_" + codecType + "_ratecontrolmode=").append("cbr").append("&");
					// Stream s0 gets the low bitrate and s1 the full one, the same split that
					// isCorectVideoQualityUpdate checks.
					request.append("videoin_c0_s0_" + codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrateLow(videoEncoding))).append("&");
					
					request.append("videoin_c0_s1_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
					request.append("videoin_c0_s1_" + codecType + "_ratecontrolmode=").append("cbr").append("&");
					request.append("videoin_c0_s1_" + codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrate(videoEncoding))).append("&");
				}
				processingParams.add(param);
				continue;
			} else {
				SettingParam settingParam = cameraSettings.get(param.getName());
				if (settingParam == null) {
					;//do nothing
				} else if (settingParam.isSelfSendable()) {
					;//do nothing
				} else {
					// This branch runs when wifi is unchanged or being switched on; the else
					// branch runs when it is being switched off.
					if (wifiEnabled == null || wifiEnabled) {
						//wifi enabled or not changed: send the actual values
						String rawValue = settingParam.rawValue(param.getValue());
						if (settingParam.getName().equals("alarm_video_clip") || settingParam.getName().equals("motion_detection")) {
							// The contains checks make sure each of the pair is added once and
							// only when it is in the set, so getParam cannot return null here.
							if (remainsParams.contains("alarm_video_clip")) {
								remainsParams.remove("alarm_video_clip");
								processingParams.add(getParam(tamperedParams, "alarm_video_clip"));
							}
							if (remainsParams.contains("motion_detection")) {
								remainsParams.remove("motion_detection");
								processingParams.add(getParam(tamperedParams, "motion_detection"));
							}
							// The values are read from the device, not from the set. The clip is
							// enabled only when both are ON: motion ON with clip ON sends
							// event_i1_enable=1&event_i0_enable=1, while motion OFF with clip ON
							// sends 0 for both.
							boolean enabledMotionDetection = device.getParamValue("motion_detection").equals("ON");
							
							// event_i1_enable is sent only when the device's
							// has_videoclip_recording param is exactly "ON".
							if (supportVideoClipRecording(device)) {
								boolean enabledVideoClip = device.getParamValue("alarm_video_clip").equals("ON");
								String videoClipRawValue = (enabledMotionDetection && enabledVideoClip) ? "1" : "0";
								request.append(escape("event_i1_enable")).append("=").append(escape(videoClipRawValue)).append("&");	
							}
							
							String motionDetectionRawValue = enabledMotionDetection ? "1" : "0";
							request.append(escape("event_i0_enable")).append("=").append(escape(motionDetectionRawValue)).append("&");
						} else if (settingParam.getName().equals("alarm_limit")) {
							// The same camera value goes to both delay keys, taken from the
							// device's current alarm_limit.
							remainsParams.remove("alarm_limit");
							processingParams.add(getParam(tamperedParams, "alarm_limit"));
							String alarmLimitvalue = device.getParamValue("alarm_limit");
							String alarmLimitRawValue = settingParam.rawValue(alarmLimitvalue);
							request.append(escape("event_i0_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
							request.append(escape("event_i1_delay")).append("=").append(escape(alarmLimitRawValue)).append("&");
						} else {
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
							processingParams.add(param);
						}
					} else {
						//wifi is being disabled
						//sending 'defaults' for wifi params
						if (settingParam.getName().equals("wifi_ssid")) {
							String rawValue = settingParam.rawValue("default");
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						} else if (settingParam.getName().equals("wifi_wlan_mode")) {
							String rawValue = settingParam.rawValue("INFRASTRUCTURE");
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						} else if (settingParam.getName().equals("wifi_encryption")) {
							String rawValue = settingParam.rawValue("OPEN");
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						} else if (settingParam.getName().equals("wifi_channel")) {
							String rawValue = settingParam.rawValue("6");
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						} else {
							String rawValue = settingParam.rawValue(param.getValue());
							request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
						}
						processingParams.add(param);
					}
				}
			}
			// Marks the param as handled, so a paired param met later in the loop is skipped.
			remainsParams.remove(param.getName());
		}
		
		// Drops the trailing "&". When no key was appended it drops the "?" instead, leaving a URL
		// ending in setparam.cgi.
		request.delete(request.length()-1, request.length());
	
		return new SettingsRequest(request.toString(), processingParams);
	}
	
	private Boolean isWifiEnabled(Collection<LanDeviceParamEntity> params) {
		// Only the exact value "ON" counts as enabled; any other value gives false.
		LanDeviceParamEntity wifiEnabledParam = getParam(params, "wifi_enabled");
		if (wifiEnabledParam == null) {
			return null;
		}
		return wifiEnabledParam.getValue().equals("ON"); 
	}
	
	private LanDeviceParamEntity getParam(Collection<LanDeviceParamEntity> params, String paramName) {
		// This overload takes any Collection and is chosen for Sets; List arguments bind to the
		// List overload further down.
		if (params == null || params.isEmpty() || paramName == null) {
			return null;
		}
		for (LanDeviceParamEntity param : params) {
			if (param.getName().equals(paramName)) {
				return param;
			}
		}
		return null;
	}

	/**
	 * Creating request for updating specified param name.
	 * 
	 * @param device Current device which needs to update.
	 * @param paramName Specified name of parameters to create request.
	 * @param paramValue Specified parameters to create request.
	 */	
	public String createSendSingleSettingRequest(LanDeviceEntity device, String paramName, String paramValue) {
		StringBuilder request = new StringBuilder(100);
		
		request.append("http://");
		request.append(device.getUsername()).append(":").append(device.getPass()).append("@");
		
		request.append(device.getIpAddress());
		
		request.append("/cgi-bin/admin/setparam.cgi?");
		
		// video_quality produces the same key set as in createSendSettingsRequest. Any other name
		// is looked up in cameraSettings and sent with its escaped key and value. The trailing "&"
		// is kept.
		if (paramName.equals("video_quality")) {
			VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(paramValue);
			String videoEncoding = device.getVideoEncoding();
			int fps = videoQuality.getFps(videoEncoding);
			if (videoEncoding.equals("MJPEG")) {
				int quality = videoQuality.getQualityMjpeg();
				request.append("videoin_c0_s0_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
				request.append("videoin_c0_s0_mjpeg_quant=").append(String.valueOf(quality)).append("&");
				request.append("videoin_c0_s1_mjpeg_maxframe=").append(String.valueOf(fps)).append("&");
				request.append("videoin_c0_s1_mjpeg_quant=").append(String.valueOf(quality)).append("&");
			} else {
				String codecType = videoEncoding.toLowerCase();
				request.append("videoin_c0_s0_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
				request.append("videoin_c0_s0_" + codecType + "_ratecontrolmode=").append("cbr").append("&");
				request.append("videoin_c0_s0_" + codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrateLow(videoEncoding))).append("&");
				request.append("videoin_c0_s1_" + codecType + "_maxframe=").append(String.valueOf(fps)).append("&");
				request.append("videoin_c0_s1_" + codecType + "_ratecontrolmode=").append("cbr").append("&");
				request.append("videoin_c0_s1_" + codecType + "_bitrate=").append(String.valueOf(videoQuality.getBitrate(videoEncoding))).append("&");
			}
		} else {
			SettingParam settingParam = cameraSettings.get(paramName);
			String rawValue = settingParam.rawValue(paramValue);
			request.append(escape(settingParam.getCommand())).append("=").append(escape(rawValue)).append("&");
		}
		
		return request.toString();
	}

	/**
	 * Creating request for updating setting param.
	 * 
	 * @param device Current device which needs to update.
	 * @param settingParam Specified object with parameters map, command, send query.
	 * @param param Specified parameters to create request.
	 */	
	public String createDedicatedSendSettingsRequest(LanDeviceEntity device, SettingParam settingParam, LanDeviceParamEntity param) {
		// Delegates with the param's stored value.
		return createDedicatedSendSettingsRequest(device, settingParam, param.getValue());
	}
	
	/**
	 * Creating request for updating specified value of setting param.
	 * 
	 * @param device Current device which needs to update.
	 * @param settingParam Specified object with parameters map, command, send query.
	 * @param paramValue Specified value of parameters to create request.
	 */	
	public String createDedicatedSendSettingsRequest(LanDeviceEntity device, SettingParam settingParam, String paramValue) {
		StringBuilder request = new StringBuilder(1000);
		
		request.append("http://");
		request.append(device.getUsername()).append(":").append(device.getPass()).append("@");
		
		request.append(device.getIpAddress());
		
		// The dedicated query is appended directly after the address, and the camera value goes in
		// without escaping.
		request.append(settingParam.getSendQuery()).append("=").append(settingParam.rawValue(paramValue));
		return request.toString();
	}
	
	private Set<LanDeviceParamEntity> getParamsToUpdate(LanDeviceEntity device, boolean force) {
		// A null device or a missing or empty param list gives an empty set.
		if (device == null || device.getLanDeviceParams() == null || device.getLanDeviceParams() .isEmpty()) {
			return Collections.emptySet();
		}
		Set<LanDeviceParamEntity> params = new HashSet<LanDeviceParamEntity>();
		boolean wifiUpdateRequired = isWifiUpdateRequired(device);
		log.debug("wifiUpdateRequired: " + wifiUpdateRequired);
		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			// wifi_enabled is not in cameraSettings, so it is admitted by name.
			if (cameraSettings.containsKey(param.getName()) 
					|| param.getName().equals("wifi_enabled") 
					|| param.getName().equals("video_quality")) {
				if (force) {
					params.add(param);
				} else {
					// When a wifi update is needed, every wifi_* param goes in even if unchanged,
					// so the camera receives the whole wifi setup in one request. Otherwise a
					// param goes in only when its value differs from its remote value.
					if (wifiUpdateRequired && param.getName().startsWith("wifi_")) {
						params.add(param);
					} else if (!param.getValue().equals(param.getRemoteValue())) {
						params.add(param);
					}
				}
			}
		}
		log.debug("params to update: " + params);
		return params;
	}
	/**
	 * Check the update is required for settings.
	 * 
	 * @param device Current device.
	 * @return boolean True, when could update.
	 */	
	private boolean isWifiUpdateRequired(LanDeviceEntity device) {
		// Example: wifi_enabled is ON and wifi_ssid is empty, so the result is false even when a
		// wifi_* value changed. With a non-empty ssid and a changed wifi_channel, the result is
		// true.
		boolean wifiEnabled = false;
		boolean ssidEmpty = false;
		boolean wifiStateSwitched = false;
		boolean wifiParamChanged = false;
		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().equals("wifi_enabled")) {
				wifiStateSwitched = !param.getValue().equals(param.getRemoteValue());
				wifiEnabled = "ON".equals(param.getValue());
			}
			if (param.getName().equals("wifi_ssid") && (param.getValue() == null || param.getValue().isEmpty())) {
				ssidEmpty = true;
			}
			
			// wifi_bssid and the switch itself do not count as wifi param changes; a switch of the
			// wifi_enabled value is tracked separately.
			if (param.getName().startsWith("wifi_") 
					&& !param.getName().equals("wifi_bssid")
					&& !param.getName().equals("wifi_enabled")
					&& !param.getValue().equals(param.getRemoteValue())) {
				wifiParamChanged = true;
			}
		}
		
		if (wifiEnabled && ssidEmpty) {
			//wifi enabled without ssid: no wifi update
			return false;
		}
		
		if (wifiParamChanged) {
			return true;
		}
		
		if (wifiStateSwitched) {
			return true;
		}
		
		return false;
	}

	/**
	 * Handling response and parameter to map with values.
	 * 
	 * @param text Response text.
	 * @return	Parsed mapping for parameter and values.
	 */	
	private Map<String, String> parseResponse(String text) {
		// A null reply gives an empty map.
		if (text == null) {
			return Collections.emptyMap();
		}
		Map<String, String> settings = new HashMap<String, String>();
		
		// Example: "wireless_ssid='cam'\r\nwireless_channel='6'" becomes {wireless_ssid=cam,
		// wireless_channel=6}. A token without a value after "=", such as wireless_algorithm='',
		// maps to null. Values containing spaces are split into separate tokens, and only the text
		// between the first and second "=" is kept.
		text = text.replace("\r\n", " ");
		text = text.replace("'", "");
		
		String[] params = text.split(" ");
		
		for (String param : params) {
			String[] elements = param.split("=");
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
	/**
	 * Returns parameter with the specified name localized in LanDeviceParamEntity collection.
	 * 
	 * @param params Collection of LanDeviceParamEntity.
	 * @param name Name of parameter to find.
	 * @return Parameter on output or null if parameter not found in this collection.
	 * @see LanDeviceParamEntity
	 */	
	private LanDeviceParamEntity getParam(List<LanDeviceParamEntity> params, String name) {
		// processingParams is a List, so the lookups in processUpdatedSettingsResponse bind to
		// this overload.
		if (params == null || params.isEmpty()) {
			return null;
		}
		for (LanDeviceParamEntity param : params) {
			if (param.getName().equals(name)) {
				return param;
			}
		}
		return null;
	}
	/**
	 * After invoking updated settings this method handling response and updating result as active params in database.
	 * 
	 * @param device Current device.
	 * @param response Response after send request.
	 * @param processingParams Current processing request parameters.
	 */	
	@Override
	public void processUpdatedSettingsResponse(LanDeviceEntity device, HTTPClientServiceResult response, List<LanDeviceParamEntity> processingParams) {
		log.debug("start processUpdateResponse(response=" + response + ", processingParams=" + processingParams);
		
		// When the request itself failed, nothing is stored and the params remain pending.
		if (response.getResult() != HTTPClientServiceResult.Result.OK) {
			return;
		}
		
		// A single processed param with a reply of just "ok" counts as accepted, and its value is
		// stored as both local and remote value without parsing.
		if (processingParams.size() == 1 && response.getBodyAsText().trim().equals("ok")) {
			//single param has been sent and successfully received
			LanDeviceParamEntity processingParam = processingParams.get(0);
			String value = processingParam.getValue();
			lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), processingParam.getName(), value, value);
			
		} else {
			Map<String, String> params = parseResponse(response.getBodyAsText());
			
			Boolean wifiEnabled = isWifiEnabled(processingParams);
			
			if (wifiEnabled != null) { // process wifi_enabled param 
				LanDeviceParamEntity wifiEnabledParam = getParam(processingParams, "wifi_enabled");
				String value = wifiEnabledParam.getValue();
				String remoteValue = wifiEnabledParam.getRemoteValue();
				// Switching off counts only when the reply shows the defaults sent for it,
				// wireless_ssid=default and wireless_encrypt=0. Switching on is accepted without
				// checking the reply.
				if (!wifiEnabled) {
				    //disable wifi
					
					if ("default".equals(params.get("wireless_ssid")) && "0".equals(params.get("wireless_encrypt"))) {
						//defaults have been applied
						remoteValue = wifiEnabledParam.getValue();//NOT failed for wifi_enabled param
					} else { //defaults not applied - set back to remoteValue.
						// Reverting also writes the remote value into the entity itself, so the
						// in-memory device shows wifi as it was on the camera.
						wifiEnabledParam.setValue(wifiEnabledParam.getRemoteValue());
						value = wifiEnabledParam.getRemoteValue();
					}
		    	} else {
		    		//enable wifi
		    		remoteValue = wifiEnabledParam.getValue();
		    	}
				if (value == null) {
					log.warn("wifi_enabled value is null.");
				} else {
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), "wifi_enabled", value, remoteValue);					
				}
			}
			
			String codecType = device.getVideoEncoding().toLowerCase();
			
			// MJPEG keys in the reply mean a video_quality request was sent. The new level is
			// stored only if both streams report the expected values; otherwise the remote value
			// overwrites the local one.
			if (params.containsKey("videoin_c0_s0_mjpeg_maxframe")
					|| params.containsKey("videoin_c0_s0_mjpeg_quant")
					|| params.containsKey("videoin_c0_s1_mjpeg_maxframe")
					|| params.containsKey("videoin_c0_s1_mjpeg_quant")) {
				// video quality and bitrate has been updated
				LanDeviceParamEntity videoQualityParam = getParam(processingParams, "video_quality");
				VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
				if (isCorectVideoQualityUpdate(params, videoQuality, codecType)) {
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), "video_quality", videoQualityParam.getValue(), videoQualityParam.getValue());
				} else {
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), "video_quality", videoQualityParam.getRemoteValue(), videoQualityParam.getRemoteValue());
				}
			}
			
			// The same check, applied to the keys of the device's lowercased codec.
			if (params.containsKey("videoin_c0_s0_" + codecType + "_maxframe")
					|| params.containsKey("videoin_c0_s0_" + codecType + "_bitrate")
					|| params.containsKey("videoin_c0_s1_" + codecType + "_maxframe")
					|| params.containsKey("videoin_c0_s1_" + codecType + "_bitrate")) {
				// video quality and bitrate has been updated
				LanDeviceParamEntity videoQualityParam = getParam(processingParams, "video_quality");
				VideoQuality videoQuality = CameraVivotekGeneric.getVideoQuality(videoQualityParam.getValue());
				if (isCorectVideoQualityUpdate(params, videoQuality, codecType)) {
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), "video_quality", videoQualityParam.getValue(), videoQualityParam.getValue());
				} else {
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), "video_quality", videoQualityParam.getRemoteValue(), videoQualityParam.getRemoteValue());
				}
			}
			
			for (Map.Entry<String, String> param : params.entrySet()) {  // iterate over response values
				log.debug("Processing response value: " + param.getKey() + "=" + param.getValue());
				// Reply keys are matched back to settings through their setparam command, and keys
				// that no setting uses as its command are skipped.
				SettingParam settingParam = getSettingsParamByCommand(param.getKey());
				if (settingParam != null) {
					// While wifi is being switched off, the reply carries the defaults, and these
					// must not become the stored remote values of the wifi_* params.
					if (wifiEnabled != null && wifiEnabled == false && settingParam.getName().startsWith("wifi_")) {
						//ignore wifi params when wifi was disabled
						continue;
					}
					LanDeviceParamEntity deviceParam = getLanDeviceParamByName(processingParams, settingParam.getName());
					log.debug("landeviceparamentity: " + deviceParam);
					// Only params that were part of this request are updated.
					if (deviceParam == null) {
						continue;
					}
					// A value that parsed to null is treated as empty.
					String value = param.getValue() == null ? "" : param.getValue();
					String remoteValue = deviceParam.getRemoteValue();
					
					// An empty algorithm is resolved from wifi_encryption: OPEN gives NONE and WEP
					// gives WEP. Any other encryption keeps the previous remote value.
					if (settingParam.getName().equals("wifi_alghoritm") && value.trim().isEmpty()) {
						log.debug("processing wifi_alghoritm param with empty value.");
						LanDeviceParamEntity encryptionParam = getLanDeviceParamByName(processingParams, "wifi_encryption");
						if (encryptionParam.getValue().equals("OPEN")) {
							remoteValue = "NONE";
						} else if (encryptionParam.getValue().equals("WEP")) {
							remoteValue = "WEP";
						}
					} else {
						// The local value is kept. A camera value that maps back to something else
						// leaves the param with value differing from remote value, so
						// getParamsToUpdate picks it again next time.
						remoteValue = unescape(settingParam.mapValue(value.trim()));
					}
					lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), deviceParam.getName(), deviceParam.getValue(), remoteValue);
				}
			}
		}
	}
	/**
	 * Checks that the camera has applied the expected fps and quality (or bitrate) values on both streams.
	 *
	 * @param params Response values.
	 * @param videoQuality Parameters to videoquality.
	 * @param codecType Codec type current processing.
	 * @return Boolean correct.
	 * @see VideoQuality
	 */	
	private boolean isCorectVideoQualityUpdate(Map<String, String> params, VideoQuality videoQuality, String codecType) {
		// s0 is compared with the low value and s1 with the full one, as the request builders send
		// them; for MJPEG both use the quant value. Example: MJPEG with fps 10 and quant 2 needs
		// both maxframe keys to read "10" and both quant keys to read "2".
		if (params == null || params.isEmpty()) {
			log.debug("Params are null.");
			return false;
		}
		if (videoQuality == null) {
			log.debug("Video quality is null.");
			return false;
		}
		String fps = String.valueOf(videoQuality.getFps(codecType));
		
		String quality, qualityLow, fps1, fps2, quality1, quality2;
		
		if ("mjpeg".equals(codecType)) {
			qualityLow = quality = String.valueOf(videoQuality.getQualityMjpeg());
			
			fps1 = params.get("videoin_c0_s0_mjpeg_maxframe");
			fps2 = params.get("videoin_c0_s1_mjpeg_maxframe");
			
			quality1 = params.get("videoin_c0_s0_mjpeg_quant"); 
			quality2 = params.get("videoin_c0_s1_mjpeg_quant");
		} else {
			quality = String.valueOf(videoQuality.getBitrate(codecType));
			qualityLow = String.valueOf(videoQuality.getBitrateLow(codecType));
			
			fps1 = params.get("videoin_c0_s0_" + codecType + "_maxframe");
			fps2 = params.get("videoin_c0_s1_" + codecType + "_maxframe");
			
			quality1 = params.get("videoin_c0_s0_" + codecType + "_bitrate"); 
			quality2 = params.get("videoin_c0_s1_" + codecType + "_bitrate");
		}
		
		// Values are compared as exact strings, and a key missing from the reply fails the check.
		return fps1 != null && fps2 != null && quality1 != null && quality2 != null
				&& fps1.equals(fps) && fps2.equals(fps) 
				&& quality1.equals(qualityLow) && quality2.equals(quality);
	}
	
	private SettingParam getSettingsParamByCommand(String command) {
		log.debug("start getSettingsParamByCommand(" + command + ")");
		// Self-sendable settings are never matched, since their values do not come back in the
		// aggregated reply.
		for (SettingParam settingParam : cameraSettings.values()) {
			if (!settingParam.isSelfSendable() && settingParam.getCommand().equals(command)) {
				return settingParam;
			}
		}
		log.debug("exit getSettingsParamByCommand(" + command + "): null");
		return null;
	}
	/**
	 * Returns parameter with the specified name localized in LanDeviceParamEntity collection.
	 * 
	 * @param params Collection of LanDeviceParamEntity.
	 * @param name Name of parameter to find.
	 * @return Parameter on output or null if parameter not found in this collection.
	 * @see LanDeviceParamEntity
	 */	
	private LanDeviceParamEntity getLanDeviceParamByName(Collection<LanDeviceParamEntity> params, String name) {
		log.debug("start getLanDeviceParamByName(" + name + ")");
		for (LanDeviceParamEntity param : params) {
			if (param.getName().equals(name)) {
				return param;
			}
		}
		return null;
	}
	/**
	 * Initialize HTTPClientService.
	 * 
	 * @return HTTPClientService object.
	 */	
	private HTTPClientService getHttpClientService() {
		// Each call takes a new client from the factory and sets its timeout to 120.
		HTTPClientService service = serviceFactory.getHttpClientService();
		service.setTimeout(120);
		return service;
	}
	/**
	 * Escapes every char that is not allowed as "%25" followed by its hex code.
	 * 
	 * @param text Text to escape.
	 * @return Escaped text or null for null text.
	 */	
	private static String escape(String text) {
		// Example: "my cam&1" becomes "my%2520cam%25261". Letters outside ASCII pass through
		// unchanged, since isLetterOrDigit accepts them.
		if (text == null) {
			return null;
		}
		StringBuilder response = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char currentChar = text.charAt(i);
			if (isAllowedChar(currentChar)) {
				response.append(currentChar);
			} else {
				response.append(escape(currentChar));
			}
		}
		return response.toString();
	}
	/**
	 * Escapes a single char as "%25" followed by its hex code.
	 * 
	 * @param c Char to escape.
	 * @return Escaped char.
	 * @see escape(String)
	 */	
	private static String escape(char c) {
		// %25 is the URL encoding of '%', so a single level of URL decoding turns %2520 into %20.
		return "%25" + charToHex(c);
	}
	/**
	 * Contract char to hex.
	 * 
	 * @param c Method char to contract on hex.
	 * @return String with conctracted char.
	 * @see escape(char)
	 */	
	private static String charToHex(char c)
	{
	    // Lowercase hex without zero padding, so a tab gives "9" and a space gives "20".
	    return Integer.toHexString(c);
	}
	/**
	 * Checking the char is allowed.
	 * ONLY basic few.
	 * 
	 * @param c Char to check.
	 * @return true when the char can be sent without escaping.
	 */	
	private static boolean isAllowedChar(final char c) {
		return (c == '=' || c == '_' || c == '@' || c == '*' || c == '-' || c == '+' || c == '/' || c == '.' || Character.isLetterOrDigit(c));
	}
	/**
	 * Replaces "%" followed by two hex digits with the char of that hex code.
	 * 
	 * @param text Text to unescape.
	 * @return String with unescaping text.
	 */	
	public static String unescape(String text) {
		// Text without '%' is returned as it is. Example: "my%20cam" becomes "my cam".
		if (!text.contains("%")) {
			return text;
		}
		Pattern pattern = Pattern.compile("(%[0-9a-fA-F]{2})");
		Matcher matcher = pattern.matcher(text);
		Set<String> replacements = new HashSet<String>();
		
		// Distinct %XX tokens are collected first and then replaced in one pass, so only one level
		// is decoded: "%2520" becomes "%20".
		while (matcher.find()) {
			replacements.add(text.substring(matcher.start(), matcher.end()));
		}
		
		for (String replacement : replacements) {
			int charCode = Integer.parseInt(replacement.replace("%", ""), 16);
			text = text.replace(replacement, String.valueOf((char) charCode));
		}
		return text;
	}
	
	
	/**
	 * Container request class for holding request text and parameter.
	 */	
	private class SettingsRequest {
		
		/**
		 * The URL is paired with the entities it covers, so the handler and the response
		 * processing know which params to update.
		 */
		String request;
		
		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();
		
		public SettingsRequest(String request, List<LanDeviceParamEntity> params) {
			super();
			this.request = request;
			this.params = params;
		}
		
	}
	
	private boolean supportVideoClipRecording(LanDeviceEntity device) {
		// Only the exact value "ON" enables clip recording; a missing param gives false.
		String hasVideoclipRecording = device.getParamValue("has_videoclip_recording");
		return hasVideoclipRecording != null && hasVideoclipRecording.equals("ON");
	}
	
	
}

/*
 * One named device setting, holding its command, an optional send query, and a two-way translation
 * between user values and the raw values the device uses. The translation applies only when
 * valueMapping is true.
 */
package pl.solrivo.containerserver.landevice;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SettingParam {
	private static Logger log = Logger.getLogger(SettingParam.class);

	private String name;
    private String command;
	private String sendQuery;
	private boolean valueMapping;
	/**
	 * Each instance gets its own map through an anonymous HashMap subclass, defaulting ON to 1 and
	 * OFF to 0; setMapping replaces it entirely.
	 */
	private Map<String, String> mapping = new HashMap<String, String>(){
									
										{									
											put("ON", "1");
											put("OFF", "0");
										}
									  };

    public SettingParam(String name, String command, String sendQuery, boolean valueMapping){
        this.name = name;
        this.command = command;
        this.sendQuery = sendQuery;
        this.valueMapping = valueMapping;
    }

    public String getSendQuery(){
        return this.sendQuery;
    }

    public String getName(){
        return this.name;
    }

    /**
     * A setting counts as self-sendable exactly when it has a send query.
     */
    public boolean isSelfSendable(){
        return this.sendQuery != null;
    }

    public String getCommand(){
        return this.command;
    }

    public boolean isValueMapping() {
		return valueMapping;
	}

	public void setMapping(Map<String, String> mapping) {
		this.mapping = mapping;
	}

	/**
	 * With mapping on, "ON" becomes "1", while an unmapped value such as "AUTO" is logged and
	 * returned as null.
	 */
	public String rawValue(String desiredValue){
    	log.debug("start rawValue(desiredValue="+desiredValue+")");
    	if(valueMapping){
    		String value = mapping.get(desiredValue);
    		if(value == null){
    			log.warn("Can't map to raw value "+desiredValue);
    		}
    		return value;
    	}else{
    		return desiredValue;
    	}
    }

    public String mapValue(String value){
    	log.debug("start mapValue(value="+value+") for parameter name "+name+".");
    	if(!valueMapping){
    		return value;
    	}
    	if(value!=null && mapping.containsValue(value)){
    		// Reverse lookup: "0" yields "OFF"; if several keys share one value, HashMap iteration
    		// order decides which key is returned.
    		for(Map.Entry<String, String> entry : mapping.entrySet()){
    			if(entry.getValue().equals(value)){
    				return entry.getKey();
    			}
    		}
    	}
    	log.warn("Can't map value: "+value);
    	return null;
    }

}

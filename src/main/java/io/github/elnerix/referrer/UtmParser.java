/*
 * Turns an install referrer query string into a decoded key-value map and picks its five UTM
 * fields into a JSON object. buildUtmJson also saves each result in a static field that any caller
 * can read afterwards.
 */
package io.github.elnerix.referrer;

import io.github.elnerix.internal.Logger;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class UtmParser {
    /**
     * Shared by all instances; null until buildUtmJson first runs, then the object from its latest
     * call.
     */
    public static JSONObject lastParamsJson=null;

    public static UtmParser newInstance(){
        return new UtmParser();
    }

    /**
     * "utm_source=a&utm_medium&x=1=2" gives {utm_source=a, utm_medium="", x=1}: text after a
     * second = is dropped. Keys and values are URL-decoded after the split. With duplicate keys the
     * last one wins. Null input throws inside the try and returns an empty map.
     */
    public HashMap<String, String> parseReferrer(String referrer){
        HashMap<String, String> referralParams=null;
        try {
            referralParams=new HashMap<>();
            // An empty referrer yields one empty element, giving the map {""=""}.
            String[] params=referrer.split("&");
            for (String param : params){
                String[] pair=param.split("=");
                String pairVal="";
                if(pair.length>1){
                    pairVal=pair[1];
                }
                // URLDecoder turns '+' into a space. A malformed escape such as "%zz" throws and
                // is caught below, returning the entries parsed before it.
                referralParams.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pairVal, "UTF-8"));
            }
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR,"NV-UtmD","Error1 = "+e,0);
        }
        return referralParams;
    }

    /**
     * Copies utm_campaign, utm_medium, utm_source, utm_content and utm_term only when their values
     * are non-empty: {utm_source=a, utm_medium=""} gives {"utm_source":"a"}. The object is created
     * before any lookup, so a null map throws, is caught, and returns an empty object rather than
     * null.
     */
    public JSONObject buildUtmJson(HashMap<String, String> referralParams){
        JSONObject utmParamsJson=null;
        try {
            utmParamsJson=new JSONObject();
            if(referralParams.containsKey("utm_campaign")){
                String utm_campaign=referralParams.get("utm_campaign");
                if(utm_campaign!=null&&!utm_campaign.isEmpty()){
                    utmParamsJson.put("utm_campaign",utm_campaign);
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-UtmD","Value of UTM_CAMPAIGN not found!!",2);
                }
            }else {
                Logger.log(Logger.LogLevel.INFO,"NV-UtmD","UTM_CAMPAIGN not found!!",2);
            }
            if(referralParams.containsKey("utm_medium")){
                String utm_medium=referralParams.get("utm_medium");
                if(utm_medium!=null&&!utm_medium.isEmpty()){
                    utmParamsJson.put("utm_medium",utm_medium);
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-UtmD","Value of UTM_MEDIUM not found!!",2);
                }
            }else {
                Logger.log(Logger.LogLevel.INFO,"NV-UtmD","UTM_MEDIUM not found!!",2);
            }
            if(referralParams.containsKey("utm_source")){
                String utm_source=referralParams.get("utm_source");
                if(utm_source!=null&&!utm_source.isEmpty()){
                    utmParamsJson.put("utm_source",utm_source);
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-UtmD","Value of UTM_SOURCE not found!!",2);
                }
            }else {
                Logger.log(Logger.LogLevel.INFO,"NV-UtmD","UTM_SOURCE not found!!",2);
            }
            if(referralParams.containsKey("utm_content")){
                String utm_content=referralParams.get("utm_content");
                if(utm_content!=null&&!utm_content.isEmpty()){
                    utmParamsJson.put("utm_content",utm_content);
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-UtmD","Value of UTM_CONTENT not found!!",2);
                }
            }else {
                Logger.log(Logger.LogLevel.INFO,"NV-UtmD","UTM_CONTENT not found!!",2);
            }
            if(referralParams.containsKey("utm_term")){
                String utm_term=referralParams.get("utm_term");
                if (utm_term!=null && !utm_term.isEmpty()){
                    utmParamsJson.put("utm_term",utm_term);
                }else {
                    Logger.log(Logger.LogLevel.INFO,"NV-UtmD","Value of UTM_TERM not found!!",2);
                }
            }else {
                Logger.log(Logger.LogLevel.INFO,"NV-UtmD","UTM_TERM not found!!",2);
            }
        }catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR,"NV-UtmD","Error2 = "+e,0);
        }
        // Overwritten on every call, including with an empty object.
        lastParamsJson=utmParamsJson;
        return utmParamsJson;
    }
}

/*
 * Encodes and decodes UTF-8 text as Base64, and unpacks ids whose last segment is Base64 text
 * holding a JSON array. parseIdArray and extractFirstValue share the same steps. They take the
 * segment AppHelper.lastSegment returns for the "." pattern, Base64-decode it, take the segment it
 * returns for "=", and parse that as a JSONArray. extractFirstValue then keeps only element 0. A
 * null or empty value at any step yields null.
 */
package io.github.elnerix.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.util.AppHelper;

public class IdCodec {

    /**
    *   Decode String by Base64 Algorithm
    *   @param - String - encryptedStr
    *   @return - String - decryptedStr
    */
    public String decodeBase64(String encryptedStr) {
        // Base64.decode throws IllegalArgumentException on malformed input. The parsers catch only
        // JSONException, so that error reaches their callers.
        byte[] decodedString = Base64.decode(encryptedStr, Base64.DEFAULT);
        return new String(decodedString, StandardCharsets.UTF_8);
    }

    /**
    *   Encode String by Base64 Algorithm
    *   @param - String - decryptedStr
    *   @return - String - encryptedStr
    */
    public String encodeBase64(String decryptedStr) {
        // With DEFAULT flags the output contains line breaks, including a trailing newline, so it
        // is not a single-line token.
        return Base64.encodeToString(decryptedStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     *   Function to extract First Element of Id
     *   @param - String - id
     *   @return - String - finalVal
     */
    public String extractFirstValue(String id) {

        String finalVal = null;
        try{

            if (id != null && !id.isEmpty()) {

                String splitVal = AppHelper.lastSegment(id, "\\.");
                if(splitVal != null && !splitVal.isEmpty()){

                    String decodeVal = new IdCodec().decodeBase64(splitVal);
                    if(decodeVal != null && !decodeVal.isEmpty()) {

                        splitVal = AppHelper.lastSegment(decodeVal, "=");
                        if (splitVal != null && !splitVal.isEmpty()) {

                            JSONArray idArray = new JSONArray(splitVal);
                            // Element 0 is wrapped in double quotes in its string form, so an
                            // array [42,"x"] gives "42" with the quotes. An empty array makes
                            // get(0) throw JSONException, which is caught and leaves null.
                            finalVal = new StringBuilder().append("\"").append(idArray.get(0)).append("\"").toString();
                        }
                    }
                }
            }
        }catch (JSONException e){
            Logger.log(LogLevel.ERROR, "NV-ED", "Error1 = "+e, 0);
        }

        return finalVal;
    }


    /**
     *   Function to parse Id
     *   @param - String - id
     *   @return - JSONArray - finalVal
     */
    public JSONArray parseIdArray(String id) {

        JSONArray finalVal = null;
        try{

            if (id != null && !id.isEmpty()) {

                String splitVal = AppHelper.lastSegment(id, "\\.");
                if(splitVal != null && !splitVal.isEmpty()){

                    String decodeVal = new IdCodec().decodeBase64(splitVal);
                    if(decodeVal != null && !decodeVal.isEmpty()) {

                        splitVal = AppHelper.lastSegment(decodeVal, "=");
                        if (splitVal != null && !splitVal.isEmpty()) {

                            // Unlike extractFirstValue this keeps the whole array. A segment that
                            // is not a JSON array throws JSONException and the result stays null.
                            finalVal = new JSONArray(splitVal);
                        }
                    }
                }
            }
        }catch (JSONException e){
            Logger.log(LogLevel.ERROR, "NV-ED", "Error2 = "+e, 0);
        }

        return finalVal;
    }
}

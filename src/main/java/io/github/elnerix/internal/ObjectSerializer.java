/*
 * Turns Java-serializable objects into strings made only of the letters a to p, and back.
 * serialize writes the object with ObjectOutputStream and maps each byte to two letters.
 * deserialize reverses the mapping and reads the object back. Both return null on failure. A null
 * argument gives "" from serialize, and a null or empty string gives null from deserialize.
 */
package io.github.elnerix.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectSerializer {

    /**
     *  Function to Serialize Object to String
     *  @params- Object - obj
     *  @return - String - encodedString
     */

    public static String serialize(Object obj) {

        if(obj == null)
            return "";

        try {

            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(obj);
            objStream.close();
            // An object that isn't Serializable, or holds a field that isn't, throws
            // NotSerializableException, and the method returns null.
            return encodeToLetters(serialObj.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     *  Function to De-Serialize String to Object
     *  @params- String
     *  @return - Object
     */
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) return null;

        try {

            ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeFromLetters(str));
            ObjectInputStream objStream = new ObjectInputStream(serialObj);
            return objStream.readObject();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     *  Function to encodeToLetters
     *  @params- byte[]
     *  @return - String
     */
    private static String encodeToLetters(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // The & 0xF strips the sign extension from >>. So byte 0x3C gives 'd' then 'm', and
            // byte -1 (0xFF) gives 'p' then 'p'.
            strBuf.append((char) (((b >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) ((b & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    /**
     *  Function to decodeFromLetters
     *  @params- String
     *  @return - byte[]
     */
    private static byte[] decodeFromLetters(String str) {
        // Each pair of letters forms one byte. An odd-length string makes charAt(i + 1) run past
        // the end, and deserialize catches that and returns null.
        byte[] bytes = new byte[str.length() / 2];

        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // For "pp", the high part 15 << 4 = 240 is stored as byte -16, and adding 15 yields
            // -1, restoring 0xFF.
            bytes[i / 2] += (c - 'a');
        }

        return bytes;
    }

}

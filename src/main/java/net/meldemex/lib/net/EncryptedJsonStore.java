/*
 * Reads and writes JSON objects as AES/CBC/PKCS5Padding ciphertext, in files, in app assets, or as
 * base64 text. Every path uses one fixed key and one fixed IV, so data written by saveEncrypted
 * can only be read back through decrypt with those same values. The load helpers turn a missing
 * file into an empty object, and loadFileOrEmpty and loadAsset also return an empty object on any
 * failure, while loadFile itself throws. decryptBase64 is the entry point HttpsClient uses for
 * text/plain responses.
 */
package net.meldemex.lib.net;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncryptedJsonStore {

    public static void saveEncrypted(String fileName, JSONObject json) throws IOException {
        byte[] bytes = null;
        try {
            // If encryption throws, the JSON text is written unencrypted in the platform default
            // charset; reading that file later fails decryption, so loadFileOrEmpty then returns
            // an empty object.
            bytes = encrypt(json.toString(), "YOUR_AES_KEY_16B");
        }catch(Exception e){
            e.printStackTrace();
            bytes = json.toString().getBytes();
        }

        BufferedOutputStream bos = null;
        try{
            // FileOutputStream truncates an existing file, so each save replaces the whole
            // content.
            bos = new BufferedOutputStream(new FileOutputStream(fileName));
            bos.write(bytes);
        }finally{
            closeQuietly(bos);
        }
    }

    public static JSONObject loadFile(String fileName) throws Exception {

        File file = new File(fileName);
        if( ! file.exists() ){
            // A missing file reads as an empty object, but any other failure, such as corrupt or
            // mismatched ciphertext, propagates to the caller.
            return new JSONObject();
        }
        FileInputStream fis = new FileInputStream(file);
        // decryptStream closes fis in its finally block, including when decryption fails.
        return decryptStream(fis);
    }

    public static JSONObject loadFileOrEmpty(String fileName) {
        JSONObject json;
        try {
            json = loadFile(fileName);
        } catch (Throwable e) {
            json = new JSONObject();
        }
        return json;
    }

    public static void saveFileQuietly(String fileName, JSONObject json) {
        try {
            saveEncrypted(fileName, json);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public static JSONObject loadAsset(Context context, String assetName) {
        JSONObject json = null;
        try {
            // Assets go through the same decryption, so they must have been encrypted with the
            // same key and IV.
            InputStream is = context.getResources().getAssets().open(assetName);
            json = decryptStream(is);
        }catch(Throwable e){
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    private static JSONObject decryptStream(InputStream is) throws Exception {
        try {
            byte[] bytes = readAllBytes(is);
            String jsonStr = decrypt(bytes, "YOUR_AES_KEY_16B");
            return new JSONObject(jsonStr);
        } finally {
            if (is != null) closeQuietly(is);
        }
    }


    private static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks until read returns -1, holding the whole content in memory.
        byte[] buffer = new byte[4096];
        for (;;) {
            int count = is.read(buffer);
            if (-1 == count) break;
            bos.write(buffer, 0, count);
        }
        return bos.toByteArray();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    // decodes base64 data and decrypts it
    public static String decryptBase64(String base64Data) throws Exception {
        // Base64.DEFAULT accepts line breaks in the input; malformed base64 throws
        // IllegalArgumentException before any decryption.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return decrypt(bytes, "YOUR_AES_KEY_16B");
    }

    private static byte[] encrypt(String raw, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long or cipher.init throws, and the IV string
        // must yield exactly 16 bytes.
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        IvParameterSpec initialization_vector = new IvParameterSpec("c29079d8aac34ef7".getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secret_key, initialization_vector);
        return cipher.doFinal(raw.getBytes("UTF-8"));
    }

    private static String decrypt(byte[] encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        IvParameterSpec initialization_vector = new IvParameterSpec("c29079d8aac34ef7".getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secret_key, initialization_vector);
        // doFinal throws BadPaddingException when the key, IV or data don't match what encrypt
        // produced.
        return new String(cipher.doFinal(encrypted),"UTF-8");
    }
}

/*
 * Persists app settings in Android SharedPreferences. Credentials and the server address are
 * AES-encrypted, Base64-encoded and kept under a "data" key in per-name preference files, while
 * the derived device id, font size, last channel and favorites are stored plainly in the
 * "channellist" file. loadData must run first: it sets the Context that every other method uses
 * and fills android_id, which generateKey turns into the cipher key. On first run it stores a
 * SHA-1 of the system ANDROID_ID, re-reads it and returns false. Later runs load the last channel,
 * username, password and server IP into the public fields.
 */
package General;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveInformation {
    /**
     * Hex SHA-1 of the stored id plus a fixed suffix, as returned by GetAndroidId. It is the key
     * material for generateKey, so changing how it is derived makes previously saved encrypted
     * data unreadable.
     */
    public String android_id;
    public String cachedUsername;
    public String cachedPassword;
    public String cachedServerIP;
    public int LastChannel;
    /**
     * Set only by loadData. Every preference method dereferences it inside its try block, so
     * calling them earlier falls through to their default or null result, or writes nothing.
     */
    Context ctx;

    public boolean loadData(Context c) {
        ctx = c;
        android_id = GetAndroidId();
        // Null means nothing is stored under "andy" yet; an empty string comes from an exception
        // inside GetAndroidId.
        if (android_id == null || android_id.length() <= 0) {
            // save sha1
            SaveAndroidId(SHA1(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)));
            // refetch data
            android_id = GetAndroidId();
            // First-run signal: LastChannel and the cached credential fields are left at their
            // previous values.
            return false;
        }
        LastChannel = GetLastSelectedChannel();
        cachedUsername = GetUser();
        cachedPassword = GetPass();
        cachedServerIP = GetServerIP();
        return true;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, so a 20-byte SHA-1 digest
     * becomes 40 characters; e.g. byte 0x3A gives "3a".
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The unsigned shift plus mask gives the high nibble even for negative bytes, e.g.
            // (byte)0xF0 gives 15.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public String SHA1(String text) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            // A null text throws here, and the catch turns that into a null result.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception e) {
            // Any failure yields null rather than a digest, so callers such as loadData may store
            // or hash null.
            return null;
        }
    }

    public SecretKey generateKey() throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // SHA-1 of android_id in the platform default charset gives 20 bytes, truncated to 16 for
        // a 128-bit AES key. A null android_id (loadData not yet run) throws here.
        byte[] keyStart = MessageDigest.getInstance("SHA-1").digest(android_id.getBytes());
        byte[] key = Arrays.copyOf(keyStart, 16);
        SecretKey skey = new SecretKeySpec(key, "AES");
        return skey;
    }

    public byte[] encryptMsg(String message, SecretKey secret)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // Must use the same transformation as decryptMsg for GetData to read what SaveData wrote;
        // ECB takes no IV, so init needs only the key.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        // PKCS5 padding rounds up to the next multiple of 16 bytes, e.g. a 5-byte UTF-8 message
        // encrypts to 16 bytes and a 16-byte one to 32.
        byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
        return cipherText;
    }

    public String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidParameterSpecException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        // A wrong key or corrupted input usually surfaces here as BadPaddingException from
        // doFinal.
        String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
        return decryptString;
    }

    /**
     * Each name gets its own preference file holding a single "data" entry, so SaveUserPass writes
     * two files. Errors are printed and swallowed, so callers cannot tell whether a save failed.
     */
    public void SaveData(String name, String data) {
        try {
            SecretKey key = generateKey();
            byte[] encryptedData = encryptMsg(data, key);
            // Base64 turns the binary ciphertext into a string that SharedPreferences can hold;
            // GetData decodes it with the same DEFAULT flags.
            String finalData = Base64.encodeToString(encryptedData, Base64.DEFAULT);
            SharedPreferences savedSettings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString("data", finalData);
            editor.commit();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Reverses SaveData: read, Base64-decode, decrypt. Returns null when nothing was saved, when
     * ctx or android_id is unset, or when decryption fails, e.g. after the derived id changed.
     */
    public String GetData(String name) {
        try {
            SecretKey key = generateKey();
            SharedPreferences savedSettings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
            String data = savedSettings.getString("data", "");
            if (data.length() > 0) {
                byte[] rawData = Base64.decode(data, Base64.DEFAULT);
                String decrypted = decryptMsg(rawData, key);
                return decrypted;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void SaveUserPass(String username, String password) {
        SaveData("username", username);
        SaveData("password", password);
    }

    public void SaveServerIP(String serverip) {
        SaveData("serverip", serverip);
    }

    /**
     * Stores the value as given under "andy"; GetAndroidId never returns it directly but hashes it
     * again.
     */
    public void SaveAndroidId(String data) {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString("andy", data);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String GetAndroidId() {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            String sdata = savedSettings.getString("andy", "");
            if (sdata == "") {
                return null;
            }
            // The stored SHA-1 is hashed again with a fixed suffix, so android_id is a
            // 40-character hex string that differs from the stored one.
            sdata = SHA1(sdata + "kY8yunYVWsCvJv");
            return sdata;
        } catch (Exception e) {

        }
        // Reached only after an exception; callers then get an empty string instead of the null
        // used for a missing entry.
        return "";
    }

    public String GetUser() {
        return GetData("username");
    }

    public String GetPass() {
        return GetData("password");
    }

    public String GetServerIP() {
        return GetData("serverip");
    }

    public void SaveDisplayFont(int size) {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putInt("displayoption", size);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int GetDisplayFont() {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            // 23 is returned when no size was saved; the catch falls back to the same value.
            int sdata = savedSettings.getInt("displayoption", 23);
            return sdata;
        } catch (Exception e) {

        }
        return 23;
    }

    public void SaveLastSelectedChannel(int id) {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putInt("id", id);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int GetLastSelectedChannel() {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            // 0 is returned when no channel was saved or reading fails.
            int saved = savedSettings.getInt("id", 0);
            return saved;
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Each element must be an Integer, because the cast unboxes it; any other type or a null
     * element throws, and the catch reports this as false. The list is stored as a JSON string of
     * the form {"fav":[...]} under the "fav" key.
     */
    public boolean SaveListFavorite(List table) {
        try {
            JSONObject myJson = new JSONObject();
            JSONArray innerTable = new JSONArray();
            for (int i = 0; i < table.size(); i++) {
                innerTable.put((int) table.get(i));
            }
            myJson.put("fav", innerTable);
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putString("fav", myJson.toString());
            editor.commit();
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns null when nothing is stored or parsing fails, and an empty list when the stored
     * array is empty. Elements are whatever JSONArray.get yields for each entry.
     */
    public List GetListFavorite() {
        try {
            SharedPreferences savedSettings = ctx.getSharedPreferences("channellist", Context.MODE_PRIVATE);
            String data = savedSettings.getString("fav", "");
            if (data != null && data.length() > 0) {
                JSONObject myJson = new JSONObject(data);
                JSONArray innerTable = myJson.getJSONArray("fav");
                List ret = new ArrayList();
                if (innerTable != null && innerTable.length() > 0) {
                    for (int i = 0; i < innerTable.length(); i++) {
                        ret.add(innerTable.get(i));
                    }
                }
                return ret;
            }
        } catch (Exception e) {

        }
        return null;
    }

}

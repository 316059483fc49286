package pt.bratevex.dif.utils.encryption;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Stand-in for the framework's encryption of values put in URLs and forms: AES with a key made from
 * the setting "dif.encryption.key", as URL safe Base64 text. A map is encrypted as its JSON text.
 */
public class DIFEncryptator {

	private static final DIFEncryptator encryptator = new DIFEncryptator();

	public static Map<String, Object> decodeMap(String text) throws CryptoException, UnsupportedEncodingException {
		return new JSONObject(encryptator.decrypt(text)).toMap();
	}

	/**
	 * The decrypted text; with decodeFromURL, the text may come URL encoded.
	 */
	public static String decodeToString(String text, boolean decodeFromURL) throws CryptoException, UnsupportedEncodingException {
		return encryptator.decrypt(decodeFromURL ? java.net.URLDecoder.decode(text, StandardCharsets.UTF_8) : text);
	}

	public static String encode(Map<String, String> map) throws CryptoException, UnsupportedEncodingException {
		return encryptator.encrypt(new JSONObject(map).toString());
	}

	public static String encode(String text) throws CryptoException {
		return encryptator.encrypt(text);
	}

	public static DIFEncryptator getEncryptator() {
		return encryptator;
	}

	private Cipher cipher(int mode) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("dif.encryption.key", "dif").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	public String decrypt(String text) throws CryptoException {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	public String encrypt(String text) throws CryptoException {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
}

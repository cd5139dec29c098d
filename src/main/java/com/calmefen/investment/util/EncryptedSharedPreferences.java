package com.calmefen.investment.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calmefen.investment.research.ResearchLoginController;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps SharedPreferences so that string values are stored AES encrypted with a key derived from
 * a password (the research PIN). Keys are stored in plain text, so whether a value exists can be
 * checked on the wrapped preferences without the password.
 * <p>
 * PBKDF2 turns the password and a random salt into an AES key and an HMAC key. The salt is kept,
 * in plain text, in the wrapped preferences under {@link ResearchLoginController#RESEARCH_SALT_KEY}
 * and is created with the first value written. A value is stored as Base64 of IV, cipher text and
 * the HMAC over both, so a wrong password is recognised instead of giving garbage.
 */
public class EncryptedSharedPreferences {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String MAC = "HmacSHA256";
	private static final int ITERATIONS = 1000;
	private static final int KEY_BYTES = 16;
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 16;
	private static final int MAC_BYTES = 32;

	private final SharedPreferences prefs;
	private char[] password = new char[0];

	/**
	 * @param context the caller's context
	 * @param prefs the preferences the encrypted values are kept in
	 */
	public EncryptedSharedPreferences(Context context, SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Sets the password the values are encrypted and decrypted with.
	 */
	public void setPassword(String pin) {
		this.password = pin != null ? pin.toCharArray() : new char[0];
	}

	/**
	 * Returns the decrypted value, or defValue when there is none or it was not written with the
	 * current password (a wrong PIN).
	 */
	public String getString(String key, String defValue) {
		String stored = prefs.getString(key, null);
		String salt = prefs.getString(ResearchLoginController.RESEARCH_SALT_KEY, null);
		if (stored == null || salt == null) {
			return defValue;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			int macStart = data.length - MAC_BYTES;
			if (macStart <= IV_BYTES) {
				return defValue;
			}
			byte[][] keys = deriveKeys(Base64.decode(salt, Base64.NO_WRAP));
			byte[] mac = mac(keys[1], data, macStart);
			byte[] storedMac = new byte[MAC_BYTES];
			System.arraycopy(data, macStart, storedMac, 0, MAC_BYTES);
			if (!MessageDigest.isEqual(mac, storedMac)) {
				// written with another password
				return defValue;
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(data, 0, IV_BYTES));
			return new String(cipher.doFinal(data, IV_BYTES, macStart - IV_BYTES), UTF8);
		} catch (GeneralSecurityException e) {
			return defValue;
		} catch (IllegalArgumentException e) {
			// not Base64
			return defValue;
		}
	}

	public Editor edit() {
		return new Editor();
	}

	/**
	 * @return the AES key and the HMAC key
	 */
	private byte[][] deriveKeys(byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 2 * KEY_BYTES * 8);
		byte[] both = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
		spec.clearPassword();
		byte[] aesKey = new byte[KEY_BYTES];
		byte[] macKey = new byte[KEY_BYTES];
		System.arraycopy(both, 0, aesKey, 0, KEY_BYTES);
		System.arraycopy(both, KEY_BYTES, macKey, 0, KEY_BYTES);
		return new byte[][] { aesKey, macKey };
	}

	private static byte[] mac(byte[] macKey, byte[] data, int length) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(MAC);
		mac.init(new SecretKeySpec(macKey, MAC));
		mac.update(data, 0, length);
		return mac.doFinal();
	}

	/**
	 * Collects changes on an editor of the wrapped preferences; values are encrypted as they are
	 * put.
	 */
	public class Editor {
		private final SharedPreferences.Editor editor = prefs.edit();
		private byte[] salt;

		private Editor() {
		}

		/**
		 * Stores value encrypted under the plain key. A null value removes the key.
		 */
		public Editor putString(String key, String value) {
			if (value == null) {
				editor.remove(key);
				return this;
			}
			try {
				byte[][] keys = deriveKeys(salt());
				byte[] iv = new byte[IV_BYTES];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
				byte[] data = new byte[IV_BYTES + encrypted.length + MAC_BYTES];
				System.arraycopy(iv, 0, data, 0, IV_BYTES);
				System.arraycopy(encrypted, 0, data, IV_BYTES, encrypted.length);
				byte[] mac = mac(keys[1], data, IV_BYTES + encrypted.length);
				System.arraycopy(mac, 0, data, IV_BYTES + encrypted.length, MAC_BYTES);
				editor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Cannot encrypt preference " + key, e);
			}
			return this;
		}

		/**
		 * Writes the changes synchronously.
		 *
		 * @return true when the new values were written to storage
		 */
		public boolean commit() {
			return editor.commit();
		}

		/**
		 * The stored salt, or a new one that is written along with the values.
		 */
		private byte[] salt() {
			if (salt == null) {
				String stored = prefs.getString(ResearchLoginController.RESEARCH_SALT_KEY, null);
				if (stored != null) {
					salt = Base64.decode(stored, Base64.NO_WRAP);
				} else {
					salt = new byte[SALT_BYTES];
					new SecureRandom().nextBytes(salt);
					editor.putString(ResearchLoginController.RESEARCH_SALT_KEY,
							Base64.encodeToString(salt, Base64.NO_WRAP));
				}
			}
			return salt;
		}
	}
}

package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.util.Base64;

import es.lorlavan.paysys.Utils.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilidades criptograficas del login transparente. Los textos se tratan en UTF-8 y los resultados
 * binarios se devuelven en Base64 sin saltos de linea.
 */
public class CifradoUtil {

	private static final String TAG = "CifradoUtil";

	private static final String HMAC = "HmacSHA256";
	private static final String AES = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;

	/**
	 * SHA-256 del texto en UTF-8, en Base64.
	 */
	public static String sha256(String data) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// NO_WRAP leaves no line breaks, so the result can go in a JSON string or be compared as
		// is.
		return Base64.encodeToString(digest.digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * HMAC-SHA256 del texto con la clave tal cual (bytes UTF-8 de la cadena), en Base64.
	 */
	public static String firmaDatosHMAC(String data, String key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(HMAC);
		// A null key throws NullPointerException here, not GeneralSecurityException, so callers
		// catch Exception.
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC));
		return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * Descifra la respuesta del login. encryptedMessage es Base64 de IV (16) + texto cifrado
	 * AES/CBC/PKCS5Padding + HMAC-SHA256 (32) de IV y texto cifrado con la clave signature (bytes
	 * UTF-8). La clave AES es key decodificada de Base64 (sha256 de la sesion: 32 bytes).
	 *
	 * @return El texto en claro, o null si el mensaje no es valido o la firma no coincide.
	 */
	public static String decryptMobileMessage(String encryptedMessage, String signature, String key) {
		try {
			byte[] data = Base64.decode(encryptedMessage, Base64.DEFAULT);
			// The shortest valid input is 16 bytes of IV, one 16-byte AES block (PKCS5 always adds
			// padding) and 32 bytes of MAC: 64 bytes.
			if (data.length < IV_LENGTH + MAC_LENGTH + 16) return null;
			// For 96 bytes, the IV is bytes 0-15, the ciphertext 16-63 and the MAC 64-95.
			int macStart = data.length - MAC_LENGTH;

			Mac mac = Mac.getInstance(HMAC);
			mac.init(new SecretKeySpec(signature.getBytes(StandardCharsets.UTF_8), HMAC));
			// The MAC covers the IV and the ciphertext and is checked before decrypting, so a
			// message that fails it never reaches the cipher.
			mac.update(data, 0, macStart);
			if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, macStart, data.length))) {
				Log.w(TAG, "Firma de la respuesta no valida");
				return null;
			}

			Cipher cipher = Cipher.getInstance(AES);
			// The key must decode to 16, 24 or 32 bytes. Otherwise init throws and the method
			// returns null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
					new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, macStart - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Base64, clave o relleno incorrectos: mensaje no valido
			Log.w(TAG, "No se ha podido descifrar la respuesta: " + e.getMessage());
			return null;
		}
	}

	/**
	 * "0a1B..." a bytes; null devuelve null. Una longitud impar o un caracter no hexadecimal lanza
	 * IllegalArgumentException.
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex == null) return null;
		if (hex.length() % 2 != 0) throw new IllegalArgumentException("Longitud hexadecimal impar");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) throw new IllegalArgumentException("Caracter no hexadecimal");
			// "0a" gives high 0, low 10 and byte 0x0A. "ff" gives 0xFF, which is stored as -1.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}

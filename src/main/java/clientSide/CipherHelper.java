/*
 * Encrypts text with RSA/ECB/PKCS1Padding under a public key and decrypts it with a private key,
 * splitting both sides into RSA-sized blocks. The two keys come in through the setters and must be
 * set before encrypt, decrypt or attempt. Each of those re-initialises the one shared cipher on
 * every call.
 */
package clientSide;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherHelper {
	PublicKey pubKey;
	PrivateKey privKey;
	Cipher cipher;
	
	public CipherHelper() throws NoSuchAlgorithmException, NoSuchPaddingException{
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}

	public PublicKey getPubKey() {
		return pubKey;
	}

	public void setPubKey(PublicKey pubKey) {
		this.pubKey = pubKey;
	}

	public PrivateKey getPrivKey() {
		return privKey;
	}

	public void setPrivKey(PrivateKey privKey) {
		this.privKey = privKey;
	}
	
	/**
	 * Prints a round trip to standard output; it only works when pubKey and privKey are the two
	 * halves of one pair.
	 */
	public void attempt(String text) throws Exception{
		
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		System.out.println(text);
		byte[] cipherText = cipher.doFinal(text.getBytes());
		System.out.println(new String(cipherText));
		cipher.init(Cipher.DECRYPT_MODE, privKey);
		// Decrypt the cipher text and get the original input
		byte[] decryptedKeyBytes = cipher.doFinal(cipherText);
		System.out.println(new String(decryptedKeyBytes));
	}
	
	// A text longer than one RSA block (the key's size less 11 bytes of padding) goes as several blocks in a row
	public byte[] encrypt(String text) throws Exception{
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		byte[] bytes = text.getBytes();
		// The output size for an empty input is one encrypted block. For a 1024-bit key that is
		// 128, so each chunk carries 117 plain bytes, and 250 bytes become blocks of 117, 117 and
		// 16.
		int size = cipher.getOutputSize(0) - 11;
		ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream();
		// The i == 0 test makes an empty text still produce one encrypted block.
		for(int i = 0; i == 0 || i < bytes.length; i += size)
			encryptedBytes.write(cipher.doFinal(bytes, i, Math.min(size, bytes.length - i)));
		return encryptedBytes.toByteArray();
	}
	
	public String decrypt(byte[] text) throws Exception{
		cipher.init(Cipher.DECRYPT_MODE, privKey);
		// Cuts the input at whole encrypted blocks, the size encrypt writes each block at, and
		// joins the plain parts in order.
		int size = cipher.getOutputSize(0);
		ByteArrayOutputStream decryptedBytes = new ByteArrayOutputStream();
		for(int i = 0; i == 0 || i < text.length; i += size)
			decryptedBytes.write(cipher.doFinal(text, i, Math.min(size, text.length - i)));
		return new String(decryptedBytes.toByteArray());
	}
	
}

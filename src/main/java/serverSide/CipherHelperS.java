/*
 * Encrypts text to a client's RSA public key and decrypts replies with the stored private key. One
 * shared PKCS#1 cipher is re-initialised on each call, and setPrivKey must come before decrypt.
 */
package serverSide;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherHelperS {
	
	PrivateKey privKey; 
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    
    public CipherHelperS() throws NoSuchAlgorithmException, NoSuchPaddingException{
    	
    }
    
	public PrivateKey getPrivKey() {
		return privKey;
	}
	
	public void setPrivKey(PrivateKey privKey) {
		this.privKey = privKey;
	}
    
    // A text longer than one RSA block (the key's size less 11 bytes of padding) goes as several blocks in a row
    public byte[] encrypt(String text, PublicKey pubKey) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] bytes = text.getBytes();
        // For RSA the output size is the key length in bytes, so a 2048-bit key gives 256 - 11 =
        // 245 plaintext bytes per block.
        int size = cipher.getOutputSize(0) - 11;
        ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream();
        // The i == 0 test still writes one block when the text is empty.
        for (int i = 0; i == 0 || i < bytes.length; i += size)
            encryptedBytes.write(cipher.doFinal(bytes, i, Math.min(size, bytes.length - i)));
        return encryptedBytes.toByteArray();
    }

    public String decrypt(byte[] text) throws Exception {
        cipher.init(Cipher.DECRYPT_MODE, privKey);
        // Each ciphertext block is a full key length, e.g. 256 bytes, so the input is read in
        // steps of that size.
        int size = cipher.getOutputSize(0);
        ByteArrayOutputStream decryptedBytes = new ByteArrayOutputStream();
        for (int i = 0; i == 0 || i < text.length; i += size)
            decryptedBytes.write(cipher.doFinal(text, i, Math.min(size, text.length - i)));
        return new String(decryptedBytes.toByteArray());
    }
}

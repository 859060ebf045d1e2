package serverSide;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class RsaCipherHolder {
	Cipher cipher;
	PrivateKey privateKey;

	public RsaCipherHolder() throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}
}

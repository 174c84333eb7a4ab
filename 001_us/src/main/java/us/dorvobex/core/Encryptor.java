package us.dorvobex.core;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

import us.dorvobex.cc.SyteRio;

public class Encryptor {

	private KeySpec keySpec; 
	private SecretKey key;
	private IvParameterSpec iv;
	private int blocksize; 
	// Algorithm DESede is also known as triple-DES.
 
	public Encryptor(String keyString, String ivString) throws Exception
	{
		byte[] keyBytes = new byte[keyString.length()*8];  // 3 DES keys to be gen'd
		try
		{
			// Blocksize in Bytes * 8 bits per byte = 64 bit block size
			keyBytes = copyOf(keyString.getBytes(), keyString.length());
			keySpec = new DESedeKeySpec(keyBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			key = keyFactory.generateSecret(keySpec);
			// Initialisation Vector taken from the supplied string
			this.blocksize = ivString.length() * 8;
			iv = new IvParameterSpec(ivString.getBytes(), 0, ivString.length());
			 
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	
	
	public String encrypt(String valueToBeEncrypted) throws Exception
	{
		String returnValue = null;
		Cipher ecipher;
		try
		{ 
			// Will encrypt the PlainText into CypherText
			ecipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			 
			ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		if (valueToBeEncrypted==null) {
			returnValue = null;
		}
		else {
		// UTF8 enencode the string
			byte[] utf8 = valueToBeEncrypted.getBytes("UTF8");
		// encrypt the message
			byte[] enc = ecipher.doFinal(utf8);
		// Convert from byte to Base64 format to handle all binary data represented as 7-bit ASCII Strings
			returnValue =  new String(Base64.encodeBase64(enc), "UTF-8");
		
		}
		
		return returnValue;
	 
	}
	
	
	public String decrypt(String messageToBeDecrypted)
	{
		String returnValue = null;
		Cipher dcipher;
		try
		{ 
			
			// Will decrypt the CypherText into PlainText
			dcipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			dcipher.init(Cipher.DECRYPT_MODE, key, iv);
			// If the input string is null then return null
			if (messageToBeDecrypted==null) {
				returnValue = null;
			}
			else {	
			// get the base64 representation and convert it to bytes
				byte[] dec = Base64.decodeBase64(messageToBeDecrypted.getBytes());
			// decode the string
				byte[] utf8 = dcipher.doFinal(dec);
				returnValue =  new String(utf8, "UTF8");
			}

		}
		catch (Exception e)
		{
			SyteRio.getInstance().logExceptionToAA(e, "Exception Encryptor.decrypt()");
			e.printStackTrace();
		}
		
		return returnValue;
	 
	}
	
	public static byte[] copyOf(final byte[] original, final int newLength) {
        final byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }
}

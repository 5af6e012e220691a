/*
 * Holds per-connection handshake state. It turns response headers into parameters and cookies,
 * builds and checks MD5 challenge responses from nonces, and runs a Diffie-Hellman exchange whose
 * shared secret yields a 128-bit symmetric key for encrypting and decrypting hex strings. getDHKey
 * must run before calculateEncryptionKey, which uses the key pair getDHKey stores, and encode,
 * decode and getValidateResponse rely on what calculateEncryptionKey sets. Hashing and cipher
 * failures are printed to standard output and show up as null results rather than exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{

	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	/**
	 * Shared by all instances; its random 128 bits are mixed into each generated nonce.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();

	/**
	 * Filled by processHeaders, keyed by cookie name; a repeated name overwrites the earlier
	 * value.
	 */
	private Map<String,String> cookies = new HashMap<String,String>();
	private String nonce = null;
	private boolean authenticated = false;

	private KeyPair keyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
	
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;
	
	public Map<String,String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String,String> params = new HashMap<String,String>();

		if(headers == null)
			return params; 
		
		// Only the first value of this header is used, and a value that fails to parse is ignored,
		// leaving the previous lastHeaderDate in place.
		List<String> list = headers.get(Base64.subSequence(57-(-46),""));
		if(list != null && list.size() > 0)
		{
			String headerDateStr = (String)list.get(0);
			Date headerDate = null;
			try
			{
				headerDate = DateUtils.parseDate(headerDateStr, new String[]{JSON.regionMatches("",57*43)});
			}
			catch(Exception e)
			{
			}
			if(headerDate != null)
				lastHeaderDate = headerDate;
		}
		
		for (String key : headers.keySet()) 
		{									
			for (String value : headers.get(key)) 
			{
				// A value under a null key is split at its first two spaces into three parameters;
				// "HTTP/1.1 200 OK" gives "HTTP/1.1", "200" and "OK", and any further spaces stay
				// in the third part. A value with fewer than two spaces adds nothing.
				if(key == null)
				{
					int firstSpace = value.indexOf(" ");
					int secondSpace = value.indexOf(" ",firstSpace+1);
					if(firstSpace >= 0 && secondSpace >= 0)
					{
						String part1 = value.substring(0,firstSpace);
						String part2 = value.substring(firstSpace + 1,secondSpace);
						String part3 = value.substring(secondSpace + 1);
						params.put(Base64.subSequence(7+2,""), part1);
						params.put(JSON.regionMatches("",115+65), part2);
						params.put(Base64.subSequence(-42-(-16),""), part3);						
					}					
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(11))))
				{
					// Only the first segment of the split value is stored, so anything after it is
					// dropped.
					String[] parts = value.split(JSON.regionMatches("",353/79));
					if(parts.length > 0)
					{
						int pos = parts[0].indexOf("");
						String name = parts[0].substring(0,pos).trim();
						String val = parts[0].substring(pos+1).trim();
						cookies.put(name, val);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(10))))
				{
					// Each token becomes a parameter with at most one double quote stripped from
					// each end of its value, so "abc" becomes abc; a later token with the same
					// name overrides an earlier one.
					String[] pragmas = HTTPUtils.splitPragmas(value);
					if(pragmas != null)
					{
						for(int i=0; i<pragmas.length; i++)
						{
							String token = pragmas[i];
							int pos = token.indexOf("");
							if(pos >= 0)
							{
								String name = token.substring(0,pos).trim();
								String val = token.substring(pos+1).trim();

								if (val.charAt(0) == '"')
									val = val.substring(1);
								if (val.charAt(val.length()-1) == '"')
									val = val.substring(0,val.length()-1);
								
								params.put(name, val);
							}
						}
					}	
				}
			}
		}
		
		return params;
	}
	
	public String getValidateResponse(String serverNonce, String clientNonce)
	{
		String response = null;
		
		try
		{
			// sharedSecret is set by calculateEncryptionKey; before that, string concatenation
			// inserts "null" in its place. Returns null if hashing throws.
			response = MD5DigestUtils.generateHash(serverNonce+""+sharedSecret+""+clientNonce);
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("",25*33) + e.toString());
		}

		return response;
	}
	
	public String generateNonce()
	{
		// Generated once per instance and then reused, so the value handed out and the one
		// authorize checks against stay the same.
		if (nonce == null)
		{
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+new BigInteger(128, nonceRandom).toString(16)+""+RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(3)));
		}
		
		return nonce;
	}
	
	public String getAuhtorizeResponse(String serverNonceStr, String clientNonceStr)
	{
		String response = null;
		
		try
		{
			response = MD5DigestUtils.generateHash(serverNonceStr+""+RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(3))+""+clientNonceStr);
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("",694/198) + e.toString());
		}

		return response;
	}
	
	public boolean authorize(String responseStr, String clientNonceStr)
	{
		try
		{
			// Checks against the nonce from generateNonce, which must have been called first,
			// ignoring case. If responseStr is null the exception is caught and authenticated
			// keeps its previous value.
			authenticated = responseStr.equalsIgnoreCase(getAuhtorizeResponse(nonce, clientNonceStr));
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("",557/133) + e.toString());
		}

		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer out = new StringBuffer();
		for(String key : cookies.keySet())
		{
			String value = cookies.get(key);
			// The separator goes only between entries; order follows the HashMap and is not fixed.
			if(out.length()>0)
				out.append(Base64.subSequence(343/88,""));
			out.append(key+""+value);
		}

		return out.toString();
	}
	
	public String getDHKey()
	{
		String serverPubKeyStr = null;
		try
		{
			// Each call makes a new key pair from this prime and generator 2 and replaces any
			// earlier pair, so the returned key must be the one matched with the next
			// calculateEncryptionKey call.
			BigInteger P = new BigInteger(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(1)), 16);
			BigInteger G = BigInteger.valueOf(2L);
	
			// 1023 is the bit length of the private exponent.
			DHParameterSpec DHSpec = new DHParameterSpec(P, G, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(6)));
			keyGen.initialize(DHSpec);
			keyPair = keyGen.genKeyPair();
			DHPublicKey pubKey = (DHPublicKey)keyPair.getPublic();
			// The public value Y is returned as hex; on failure null is returned and keyPair may
			// stay unset.
			serverPubKeyStr = BufferUtils.encodeHexString(BufferUtils.decodeHexString(pubKey.getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(1635/245,"") + e.toString());
		}
		return serverPubKeyStr;
	}

	public void calculateEncryptionKey(String clientPubKeyStr)
	{
		try
		{
			BigInteger P = new BigInteger(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(1)), 16);
			BigInteger G = BigInteger.valueOf(2L);
				
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(6)));
			DHPublicKey publicKey = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(clientPubKeyStr,16), P, G));
			
			KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(6)));
			// Needs the key pair from getDHKey; without it, the null dereference is caught and
			// printed and encKeySpec is not set.
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(publicKey, true);
			byte[] keyBytes = keyAgreement.generateSecret();
			
			// The whole secret becomes the hex string used by getValidateResponse, while only its
			// first ENCKEYBYTELENGTH bytes, 128/8 = 16, form the symmetric key.
			sharedSecret = BufferUtils.encodeHexString(keyBytes);
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(keyBytes, 0, encKey, 0, encKey.length);

			KeyGenerator keyGenerator = KeyGenerator.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(7)));
			keyGenerator.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(62+27,"") + e.toString());
		}

	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String inP)
	{
		// If the hex decoder returns null, null is returned without trying to decrypt.
		byte[] val = BufferUtils.decodeHexString(inP);
		if(val != null)
			return decode(val, 0, val.length);
		return null;
	}

	public byte[] decode(byte[] inP, int offset, int len)
	{
		// Returns null until calculateEncryptionKey has produced a key, and also when decryption
		// throws.
		if(encKeySpec == null)
			return null;
		
		byte[] outP = null;
		try
		{
			// A new Cipher is made on each call, so no cipher state carries over between calls.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			outP = cipher.doFinal(inP,offset,len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(37-9,"") + e.toString());
		}
		
		return outP;
	}

	public String encodeToStr(byte[] inP, int offset, int len)
	{
		String outP = null;
		byte[] val = encode(inP, offset, len);
		if(val != null)
			outP = BufferUtils.encodeHexString(val);
		return outP;
	}
	
	public byte[] encode(byte[] inP, int offset, int len)
	{
		// Same contract as decode: null without a key or when encryption throws.
		if(encKeySpec == null)
			return null;
		
		byte[] outP = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.unscrambleString(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			outP = cipher.doFinal(inP,offset, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.subSequence(667/127,"") + e.toString());
		}
		
		return outP;
	}

	/**
	 * The server nonce, realm, serial number, MAC address and version fields are only stored and
	 * returned; no method here reads them.
	 */
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Null until processHeaders has parsed a date from a header value; each later successful parse
	 * replaces it.
	 */
	public Date getLastHeaderDate() 
	{
		return lastHeaderDate;
	}

}

package com.mivara;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement des clés stockées et partagées : AES/CBC/PKCS5Padding, la clé AES est le SHA-256 du
 * texte de la clé, l'IV les octets du texte de l'IV, le chiffré est en Base64 sans retour à la ligne.
 */
public class CryptLib {

    private final Cipher cipher;
    private final MessageDigest sha256;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        sha256 = MessageDigest.getInstance("SHA-256");
    }

    public String encryptSimple(String plainText, String key, String iv) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Un texte qui n'est pas un chiffré (pas du Base64, ou pas des blocs entiers) finit, comme une mauvaise clé, en BadPaddingException. */
    public String decryptSimple(String cipherText, String key, String iv) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] chiffre;
        try {
            chiffre = Base64.decode(cipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new BadPaddingException("texte non Base64");
        }
        if (chiffre.length == 0 || chiffre.length % 16 != 0) {
            throw new BadPaddingException("longueur du chiffré incorrecte");
        }
        init(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(chiffre), "UTF-8");
    }

    private void init(int mode, String key, String iv) throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException {
        SecretKeySpec cle = new SecretKeySpec(sha256.digest(key.getBytes("UTF-8")), "AES");
        cipher.init(mode, cle, new IvParameterSpec(iv.getBytes("UTF-8")));
    }
}

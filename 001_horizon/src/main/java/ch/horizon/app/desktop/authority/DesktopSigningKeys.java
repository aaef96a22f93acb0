/*
 * Loads an RSA key pair from DER files, an X.509 public key and a PKCS#8 private key, and builds a
 * JWT encoder from them. Any read, parse or check failure is reported only as
 * DesktopGrantException.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrantException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;

public final class DesktopSigningKeys {

    private DesktopSigningKeys() {}

    public static RSAPublicKey publicKey(Path path) {
        try { return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(path))); }
        catch (Exception exception) { throw new DesktopGrantException(); }
    }

    public static JwtEncoder encoder(Path publicPath, Path privatePath) {
        // Starts as null so the finally block wipes only bytes that were actually read.
        byte[] privateBytes = null;
        try {
            RSAPublicKey publicKey = publicKey(publicPath);
            privateBytes = Files.readAllBytes(privatePath);
            RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
            // The modulus must be at least 2048 bits and shared by both keys, which rejects files
            // that do not form one pair.
            if (publicKey.getModulus().bitLength() < 2048 || !publicKey.getModulus().equals(privateKey.getModulus())) throw new DesktopGrantException();
            return NimbusJwtEncoder.withKeyPair(publicKey, privateKey).build();
        } catch (Exception exception) { throw new DesktopGrantException();
        } finally {
            // Wipe the private key material read from disk.
            if (privateBytes != null) Arrays.fill(privateBytes, (byte) 0);
        }
    }

}

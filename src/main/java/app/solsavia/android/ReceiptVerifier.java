/*
 * Checks a signature over the UTF-8 bytes of a string with an X.509-encoded public key. An EC key
 * is used when the algorithm name ends in "ECDSA", otherwise RSA. Any exception returns false.
 */
package app.solsavia.android;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class ReceiptVerifier {
  public static boolean verify(byte[] publicKey, String data, byte[] signature, String algorithm) {
    try {
      Signature verifier = Signature.getInstance(algorithm);
      verifier.initVerify(KeyFactory.getInstance(algorithm.endsWith("ECDSA") ? "EC" : "RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
      verifier.update(data.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(signature);
    } catch (Exception e) {
      return false;
    }
  }

  private ReceiptVerifier() {}
}

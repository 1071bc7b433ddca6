package eforward.util;

import java.security.MessageDigest;

/**
 * Message digests of byte data.
 */
public class EdiSecure
{
  /** The digest of data with algorithm alg (e.g. "SHA-1"); byte[0] when it cannot be computed. */
  public byte[] getHash(byte[] data, String alg)
  {
    try {
      return MessageDigest.getInstance(alg).digest(data);
    } catch (Exception e) {
      // Any failure, including an unknown algorithm name, gives an empty array instead of an
      // exception.
      return new byte[0];
    }
  }
}

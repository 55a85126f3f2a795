/*
 * Makes the handlers built on it answer only after a Diffie-Hellman key exchange has finished, and
 * encrypts what they send back. handle(session) checks the shared DHExchange, builds a fresh
 * DES/CBC session cipher from the agreed key, and encrypts that cipher's parameters with the same
 * key in DES/ECB. The subclass handle(Cipher, byte[], session) then does the real work. Subclasses
 * then call respondEncryptedData to encrypt their payload and send it with the encrypted
 * parameters.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.communication.DHExchange;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.utils.Commons;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * This {@link HTTPListener.RequestHandler} implementation is a special wrapper for non-default request handlers that should not
 * intercept the DH key exchange process.
 * <p>This handler prevents other request handlers from running as long as the DHExchangeProcess has not finished completely.</p>
 * <p>It performs some common tasks like parameter encryption so the concrete derivating handlers must only override
 * {@link #handle(Cipher, byte[], fi.iki.elonen.NanoHTTPD.IHTTPSession)} instead of {@link #handle(fi.iki.elonen.NanoHTTPD.IHTTPSession)}.</p>
 */
abstract class SecuredRequestHandler implements HTTPListener.RequestHandler
{
  /**
   * Holds the agreed key, and is also the lock that guards the check for a finished exchange.
   */
  private final DHExchange dhExchange;
  final HTTPListener httpListener;

  SecuredRequestHandler(HTTPListener httpListener, DHExchange dhExchange)
  {
    this.httpListener = httpListener;
    this.dhExchange = dhExchange;
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception
  {
    Cipher sessionCipher;
    byte[] encryptedParameters;

    try {
      SecretKey secretKey;

      // suspend while key exchange is in progress
      synchronized (this.dhExchange) {
        if (!this.dhExchange.isComplete()) {
          // Until the exchange is complete, every secured request gets 403 and the subclass
          // handler never runs.
          return HTTPListener.respondError(NanoHTTPD.Response.Status.FORBIDDEN);
        }
        secretKey = this.dhExchange.getSecretKey();
      }
      // Each request gets its own cipher. Initialising CBC for encryption without parameters lets
      // the provider pick a random IV, so that IV has to be sent to the client.
      sessionCipher = createSessionCipher(secretKey);
      encryptedParameters = getEncryptedSessionCipherParameters(sessionCipher, secretKey);
    }
    catch (InvalidKeyException | IllegalBlockSizeException
        | BadPaddingException ex) {
      return HTTPListener.respondBadRequest(ex);
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException ex) {
      return HTTPListener.respondInternalError(ex);
    }

    // Reached only when both the cipher and the encrypted parameters were built.
    return handle(sessionCipher, encryptedParameters, session);
  }

  abstract NanoHTTPD.Response handle(Cipher sessionCipher, byte[] encryptedParameters, NanoHTTPD.IHTTPSession session) throws Exception;

  NanoHTTPD.Response respondEncryptedData(Cipher sessionCipher, byte[] encryptedParameters, byte[] plainData)
  {
    byte[] encryptedData;

    try {
      // If encryption fails, the response is a 500 error, not a partial payload.
      encryptedData = sessionCipher.doFinal(plainData);
    }
    catch (IllegalBlockSizeException | BadPaddingException ex) {
      return HTTPListener.respondInternalError(ex);
    }
    // The client gets two base64 form fields: the encrypted cipher parameters, which it decrypts
    // first to recover the IV, and the encrypted payload.
    return HTTPListener.respondFormEncodedData("parameters", Commons.base64Encode(encryptedParameters),
        "data", Commons.base64Encode(encryptedData));
  }

  private byte[] getEncryptedSessionCipherParameters(Cipher sessionCipher, SecretKey secretKey)
      throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    // The encoded AlgorithmParameters carry the IV that the client needs to decrypt the data.
    byte[] sessionCipherParameters = sessionCipher.getParameters().getEncoded();

    // ECB needs no IV, so the client can decrypt these parameters with the shared key alone.
    Cipher parameterCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

    parameterCipher.init(Cipher.ENCRYPT_MODE, secretKey);

    return parameterCipher.doFinal(sessionCipherParameters);
  }

  private Cipher createSessionCipher(SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
  {
    Cipher sessionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

    sessionCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    return sessionCipher;
  }
}

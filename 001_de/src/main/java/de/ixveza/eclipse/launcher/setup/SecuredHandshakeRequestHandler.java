/*
 * Completes the key agreement with the installer. The handler checks that the exchange is
 * initialized, reads the installer's base64 public key, and requires an SSL certificate. It then
 * discards any earlier secret and accepts the new key under the exchange's lock before delegating
 * to the inherited handle. The three-argument handle replies with the listener's SSL certificate,
 * encrypted for the session.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.communication.DHExchange;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.utils.Commons;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.Cipher;

class SecuredHandshakeRequestHandler extends SecuredRequestHandler
{
	private final String requestUri;

	private final DHExchange dhExchange;

	SecuredHandshakeRequestHandler(HTTPListener httpListener, DHExchange dhExchange, String requestUri)
	{
		super(httpListener, dhExchange);
		this.requestUri = requestUri;
		this.dhExchange = dhExchange;
	}

	/*
	 * accepts the request if the request Uri matches
	 */
	public boolean accepts(IHTTPSession session)
	{
		return this.requestUri.equals(session.getUri());
	}

	/*
	 * completes the key exchange with the posted public key before handling the request.
	 */
	public Response handle(IHTTPSession session) throws Exception
	{
		/*
		 * returns an error response if we are not initialized
		 */
		synchronized (dhExchange)
		{
			if (!dhExchange.isInitialized())
			{
				// Answers 403 before reading the body while the exchange has no key pair.
				return HTTPListener.respondError(Response.Status.FORBIDDEN);
			}
		}

		Map<String, String> data = HTTPListener.parsePostData(session);

		String publicKey = data.get("publicKey");
		if (publicKey == null)
		{
			return HTTPListener.respondBadRequest();
		}

		byte[] sslCertificate = getSSLCertificate();
		if (sslCertificate == null)
		{
			return HTTPListener.respondError(Response.Status.FORBIDDEN);
		}

		byte[] encodedPublicKey = Commons.base64Decode(publicKey);
		synchronized (dhExchange)
		{
			try
			{
				// Each handshake drops the previous secret and derives a new one from the posted
				// key, all under the same lock other handshakes take.
				dhExchange.resetSecret();
				dhExchange.acceptOppositePublicKey(encodedPublicKey);
			}
			catch (InvalidKeyException | InvalidKeySpecException e)
			{
				// A malformed key is the client's fault and answers 400, while algorithm or state
				// problems answer 500.
				return HTTPListener.respondBadRequest(e);
			}
			catch (IllegalStateException | NoSuchAlgorithmException e)
			{
				return HTTPListener.respondInternalError(e);
			}

			// Answers 500 if accepting the key left the exchange without a completed secret.
			if (!dhExchange.isComplete())
			{
				return HTTPListener.respondInternalError();
			}
		}

		return super.handle(session);
	}

	/*
	 * responds with the encrypted SSL certificate.
	 */
	Response handle(Cipher sessionCipher, byte[] encryptedParameters, IHTTPSession session) throws Exception
	{
		return respondEncryptedData(sessionCipher, encryptedParameters, getSSLCertificate());
	}

	private byte[] getSSLCertificate()
	{
		return httpListener.getSSLCertificate();
	}

}

package de.ixveza.eclipse.launcher.communication;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * DH key exchange implementation class.
 */
public class DHExchange {

	/**
	 * Algorithm name to use for the key agreement.
	 */
	private static final String DH_ALGORITHM_ID = "DH";

	/**
	 * Algorithm name to use for the resulting secret key.
	 */
	private static final String DEFAULT_CRYPTO_ALGORITHM_ID = "DES";

	/**
	 * Local key pair containing the own private and public key of the DH domain.
	 */
	private KeyPair keyPair;

	/**
	 * The KeyAgreement instance providing the DiffieHellman implementation.
	 */
	private KeyAgreement keyAgreement;

	/**
	 * The exchanged parameters, specifying the DH domain.
	 */
	private DHParameterSpec parameterSpec;

	/**
	 * The public key of the communication partner.
	 */
	private DHPublicKey oppositePublicKey;

	/**
	 * The secret key associated with this exchange.
	 */
	private SecretKey secretKey;

	/**
	 * Resets all DH information to restart the key exchange.
	 */
	public void resetAll() {
		resetSecret();

		// keyAgreement depends on keyPair
		resetKeyAgreement();

		// parameterSpec depends on keyAgreement
		resetParameterSpec();
	}

	/**
	 * Resets the DH protagonist state to allow a new key agreement without new
	 * parameters.
	 */
	public void resetKeyAgreement() {
		tryDestroy(keyAgreement);
		keyAgreement = null;

		tryDestroy(keyPair);
		keyPair = null;

		tryDestroy(oppositePublicKey);
		oppositePublicKey = null;
	}

	/**
	 * Resets the algorithm parameters in this exchange.
	 */
	public void resetParameterSpec() {
		tryDestroy(parameterSpec);
		parameterSpec = null;
	}

	/**
	 * Resets the resulting secret key to perfom a new key exchange (with new
	 * parameters or not again).
	 */
	public void resetSecret() {
		tryDestroy(secretKey);
		secretKey = null;

		// secret key depends on decoded public key (generated phase)
		tryDestroy(oppositePublicKey);
		oppositePublicKey = null;
	}

	/**
	 * Tries to destroy the parameter if it implements <code>Destroyable</code>
	 * 
	 * @param value the possibly null or destroyable parameter
	 */
	public static void tryDestroy(Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof Destroyable) {
			tryDestroy((Destroyable) value);
		}
	}

	/**
	 * Tries to destroy the parameter.
	 * 
	 * @param destroyable the possibly null Destroyable parameter
	 */
	public static void tryDestroy(Destroyable destroyable) {
		if (destroyable == null) {
			return;
		}
		try {
			destroyable.destroy();
		} catch (DestroyFailedException e) {
			// tolerate missing security destruction in this case
		}
	}

	/**
	 * Initializes this exchange with new parameters. <br/>
	 * Useful only for performing a key exchange. <br>
	 * Initialization can fail, after which this key exchange cannot be used.
	 * 
	 * @throws InvalidParameterSpecException      if the selected domain parameter is
	 *                                            invalid
	 * @throws NoSuchAlgorithmException           if the DiffieHellman key agreement
	 *                                            is not available
	 * @throws InvalidKeyException                if the key uses invalid parameters
	 * @throws InvalidAlgorithmParameterException if the key uses invalid parameters
	 */
	public void initialize()
			throws InvalidParameterSpecException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		DHParameterSpec newParameterSpec = generateParameterSpec();
		initialize(newParameterSpec);
	}

	/**
	 * Initializes this exchange with a new key pair using decoded parameters from
	 * the given encoded opposite public key.
	 * 
	 * @param encodedOppositePublicKey the encoded public key of the opposite
	 *                                 entity
	 * @throws NoSuchAlgorithmException           if the DiffieHellman key agreement
	 *                                            is not available
	 * @throws InvalidAlgorithmParameterException if the key uses invalid parameters
	 * @throws InvalidKeyException                if the key uses invalid parameters
	 * @throws InvalidKeySpecException            if the key is invalid
	 */
	public void initializeWithOppositeKey(byte[] encodedOppositePublicKey) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException {
		DHPublicKey oppositePublicKey = decodePublicKey(encodedOppositePublicKey);

		DHParameterSpec parameterSpec = oppositePublicKey.getParams();
		initialize(parameterSpec);
		acceptOppositePublicKey(oppositePublicKey);
	}

	/**
	 * Initializes this exchange with the given parameters. <br/>
	 * Useful only for performing a key exchange. <br>
	 * Initialization can fail, after which this key exchange cannot be used.
	 * 
	 * @param parameterModulus the prime modulus p
	 * @param parameterBase    the base generator g
	 * @throws NoSuchAlgorithmException           if the DiffieHellman key agreement
	 *                                            is not available
	 * @throws InvalidAlgorithmParameterException if the parameters are invalid
	 * @throws InvalidKeyException                if the key uses invalid parameters
	 */
	public void initialize(byte[] parameterModulus, byte[] parameterBase)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		DHParameterSpec parameterSpec = new DHParameterSpec(new BigInteger(1, parameterModulus),
				new BigInteger(1, parameterBase));
		initialize(parameterSpec);
	}

	/**
	 * Initializes this exchange with the given parameters. <br/>
	 * Useful only for performing a key exchange. <br>
	 * Initialization can fail, after which this key exchange cannot be used.
	 * 
	 * @param parameterSpec the new DH parameters
	 * @throws NoSuchAlgorithmException if the DiffieHellman key agreement is not
	 *                                  available
	 * @throws InvalidKeyException      if the key uses invalid parameters
	 */
	public void initialize(DHParameterSpec parameterSpec)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		resetAll();

		this.parameterSpec = parameterSpec;
		keyPair = generateKeyPair();

		keyAgreement = KeyAgreement.getInstance(DH_ALGORITHM_ID);
		keyAgreement.init(keyPair.getPrivate());
	}

	/**
	 * Returns, if this exchange has already generated a key pair (=initialized).
	 * 
	 * @return Returns <code>true</code>, if is initialized, else <code>false</code>
	 */
	public boolean isInitialized() {
		return keyPair != null;
	}

	/**
	 * Returns, if this exchange has already received the opposite public key.
	 * 
	 * @return Returns <code>true</code>, if is complete, else <code>false</code>
	 */
	public boolean isComplete() {
		return oppositePublicKey != null;
	}

	/**
	 * Generates the parameter spec that sets the base and the prime of the Diffie
	 * Hellman algorithm.
	 * 
	 * @return the parameter spec
	 * @throws InvalidParameterSpecException if there is a problem with the
	 *                                       generation
	 * @throws NoSuchAlgorithmException      if the DiffieHellman key agreement is
	 *                                       not available
	 */
	private DHParameterSpec generateParameterSpec()
			throws InvalidParameterSpecException, NoSuchAlgorithmException {
		AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance(DH_ALGORITHM_ID);
		generator.init(2048);
		AlgorithmParameters parameters = generator.generateParameters();
		DHParameterSpec parameterSpec = parameters.getParameterSpec(DHParameterSpec.class);

		return parameterSpec;
	}

	/**
	 * Gets the currently loaded parameter spec that sets the base and the prime.
	 * 
	 * @return the current parameter spec
	 */
	public DHParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	/**
	 * Gets the public key for this DH protagonist as an encoded byte arry. <br>
	 * Initialization must be already performed.
	 * 
	 * @return the encoded public key data of the local DH protagonist
	 */
	public byte[] getPublicKey() {
		// only allow access to public key if exchange is initialized
		if (keyPair == null) {
			throw new IllegalStateException();
		}

		byte[] encodedPubKey = keyPair.getPublic()
				.getEncoded();

		return encodedPubKey;
	}

	/**
	 * Gets the public key for the opposite DH protagonist. <br>
	 * The key was received through a direct call by providing the encoded key
	 * property or received implicit through the encoded parameters. <br>
	 * Multiple calls will return the same key.
	 * 
	 * @return the public key of the opposite DH protagonist
	 */
	public byte[] getOppositePublicKey() {
		// only allow access to opposite key if one was received
		if (oppositePublicKey == null) {
			throw new IllegalStateException();
		}
		return oppositePublicKey.getEncoded();
	}

	/**
	 * Sets the given encoded public key as the counterpart in the key negotiation.
	 * 
	 * @param encodedOppositePubKey the encoded data of the public key to use
	 * @throws InvalidKeyException      if the public key is invalid
	 * @throws IllegalStateException    if this interface does not have the needed
	 *                                  pre-state and a second call is performed
	 * @throws NoSuchAlgorithmException if the algorithm in the encoded key is not
	 *                                  found
	 * @throws InvalidKeySpecException  if the encoded key provides an problem, e.g.
	 */
	public void acceptOppositePublicKey(byte[] encodedOppositePubKey)
			throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException, InvalidKeySpecException {
		// this can only be called once
		if (this.oppositePublicKey != null) {
			throw new IllegalStateException();
		}
		DHPublicKey oppositePublicKey = decodePublicKey(encodedOppositePubKey);
		acceptOppositePublicKey(oppositePublicKey);
	}

	/**
	 * Sets the given public key as the counterpart in the key negotiation.
	 * 
	 * @param oppositePubKey the public key to set
	 * @throws InvalidKeyException      if the public key is invalid
	 * @throws IllegalStateException    if this interface does not have the needed
	 *                                  pre-state and a second call is performed
	 * @throws NoSuchAlgorithmException if the algorithm in the encoded key is not
	 *                                  found
	 * @throws InvalidKeySpecException  if the encoded key provides an problem, e.g.
	 */
	public void acceptOppositePublicKey(DHPublicKey oppositePubKey)
			throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException, InvalidKeySpecException {
		// this can only be called once
		if (oppositePublicKey != null) {
			throw new IllegalStateException();
		}
		oppositePublicKey = oppositePubKey;
	}

	/**
	 * Gets the negotiated secret key, generating it on first access.
	 * 
	 * @return the secret key
	 * @throws IllegalStateException if the exchange has not all needed data
	 *                               available
	 */
	public SecretKey getSecretKey() throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException {
		if (secretKey == null) {
			secretKey = generateSecretKey(DEFAULT_CRYPTO_ALGORITHM_ID);
		}
		return secretKey;
	}

	/**
	 * Check if the given key is the one created with the current DH keys. <br>
	 * This is valid only if a valid key is in use.
	 * 
	 * @param secretKey the key to check
	 * @return <code>true</code> if the key is use in this interface,
	 *         <code>false</code> otherwise
	 */
	public boolean hasSecretKey(SecretKey secretKey) {
		return this.secretKey == secretKey;
	}

	/**
	 * Generates a secret key from the currently loaded key pair and the received
	 * public key.
	 * 
	 * @param cryptAlgorithm the algorithm to use for the resulting secret key
	 * @return the generated secret key
	 * @throws InvalidKeyException        if one of the keys in uninitialized or of
	 *                                    invalid type
	 * @throws IllegalStateException      if the exchange has not all needed data
	 *                                    available
	 * @throws NoSuchAlgorithmException   if the given <code>cryptAlgorithm</code>
	 *                                    ist not found
	 */
	private SecretKey generateSecretKey(String cryptAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException {
		if (keyAgreement == null || oppositePublicKey == null) {
			throw new IllegalStateException();
		}
		keyAgreement.doPhase(oppositePublicKey, true);
		SecretKey secretKey = keyAgreement.generateSecret(cryptAlgorithm);
		return secretKey;
	}

	/**
	 * Decodes the encoded counterpart public key to its internal data form to do
	 * further processing.
	 * 
	 * @param encodedChallengePubKey the encoded public key data of the challenge
	 *                               partner
	 * @return the decoded public key
	 * @throws NoSuchAlgorithmException if the algorithm of the given encoded key
	 *                                  form is not found
	 * @throws InvalidKeySpecException  if the evoded key may be malformed in the
	 *                                  format produced by the opposite party
	 */
	private DHPublicKey decodePublicKey(byte[] encodedChallengePubKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(DH_ALGORITHM_ID);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encodedChallengePubKey);
		DHPublicKey publicKey = (DHPublicKey) keyFactory.generatePublic(x509KeySpec);
		return publicKey;
	}

	/**
	 * Generates a ew keyPair according to the the set parameters of this instance
	 * if there are some.
	 * 
	 * @return the new generated keyPar
	 * @throws NoSuchAlgorithmException           if the DiffieHellman key agreement
	 *                                            is not available
	 * @throws InvalidAlgorithmParameterException if the current parameter are
	 *                                            invalid
	 * @throws IllegalStateException              if the current parameters are not
	 *                                            set
	 */
	private KeyPair generateKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (parameterSpec == null) {
			throw new IllegalStateException();
		}
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(DH_ALGORITHM_ID);
		keyPairGenerator.initialize(parameterSpec);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;
	}
}

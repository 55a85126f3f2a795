/*
 * Unit tests for the session and account model. They use Java serialization and the configured
 * account pass to check that login data survives a save and a round trip. They also check that the
 * stored token is never kept in plain form, and that a password is not given back under a
 * different e-mail.
 */
package de.ixveza.eclipse.launcher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import de.ixveza.eclipse.launcher.behavior.Configuration;

public class SessionTest {

	/**
	 * Writes the session to an in-memory byte array and reads a new copy back. The first try block
	 * closes the output stream before the bytes are taken, which flushes its buffered data into
	 * the array.
	 */
	private static Session roundTrip(Session session) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(session);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (Session) in.readObject();
		}
	}

	@Test
	public void sessionStoresItsTokenEncryptedAndRestoresIt() throws Exception {
		Session session = new Session();
		session.setEmail("ann@example.org");
		session.getAccount().setUsername("ann");
		session.setToken("token-4711");
		session.setLoggedIn(true);
		// as Launcher.saveSession does after a login, before the model is written
		session.save(Configuration.getAccountPass());

		Session restored = roundTrip(session);

		assertEquals("ann@example.org", restored.getEmail());
		assertEquals("ann", restored.getAccount().getUsername());
		assertEquals("token-4711", restored.getToken());
		assertTrue(restored.isLoggedIn());
		// The raw value kept under the token key must differ from the plain token and not contain
		// it, so this passes only when save wrote it in another form.
		String stored = restored.getAccount().getAccountNode(false).get("token", null);
		assertNotEquals("token-4711", stored);
		assertFalse(stored.contains("token-4711"));
	}

	@Test
	public void passwordStoredUnderOneMailCannotBeReadUnderAnother() throws Exception {
		Account account = new Account();
		account.setEmail("bob@example.org");
		account.setPassword("secret");
		account.saveAccountData();
		account.savePassword(Configuration.getAccountPass());

		account.restorePassword(Configuration.getAccountPass());
		assertEquals("secret", account.getPassword());

		// Restoring again after the e-mail changes must give null, so a password saved for one
		// address is not returned for another.
		account.setEmail("eve@example.org");
		account.restorePassword(Configuration.getAccountPass());
		assertNull(account.getPassword());
	}
}

package de.ixveza.eclipse.launcher.oomph.core;

import de.ixveza.eclipse.launcher.utils.Commons;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * This class provides a cipher to encrypt and decrypt resources.
 *
 */
public class ProfilesCipher implements URIConverter.Cipher
{
	/**
	 * Created on first use and kept, so later encrypt and decrypt calls on this instance reuse it.
	 */
	private Object key;

	public OutputStream encrypt(final OutputStream out) throws Exception {
		if (key == null) {
			key = Commons.generateKey();
		}

		return Commons.wrapProfileStream(new FilterOutputStream(out) 
		{
			// Closing the wrapper leaves the target stream open; finish(OutputStream) closes it.
			@Override
			public void close() throws IOException {
			  // do not close here, closing is done in ProfilesCipher#finish(final OutputStream out)
			}
			
			// Passes the whole range through at once; FilterOutputStream's default writes one byte
			// at a time.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
			  this.out.write(b, off, len);
			}
		}, key);
	}
	
	public void finish(final OutputStream out) throws Exception {
		out.close();
	}

	public InputStream decrypt(final InputStream in) throws Exception {
		if (key == null) {
			key = Commons.newKey();
		}
		return Commons.unwrapProfileStream(in, key);
	}

	public void finish(final InputStream in) throws Exception {
		// nothing to do
	}
}

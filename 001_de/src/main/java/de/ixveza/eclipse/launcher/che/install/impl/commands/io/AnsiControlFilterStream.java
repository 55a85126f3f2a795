/*
 * Removes terminal escape sequences from a byte stream. Bytes after an ESC are dropped up to the
 * letter or control byte that ends the sequence, and that byte is replaced by a newline; all other
 * bytes pass through unchanged.
 */
package de.ixveza.eclipse.launcher.che.install.impl.commands.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnsiControlFilterStream extends FilterInputStream {

	public AnsiControlFilterStream(InputStream in) {
		super(in);
	}
	
	@Override
	public int read() throws IOException {
		int r;
		// Escape state is local, so each call consumes a whole sequence before returning; a
		// sequence cut off by end of stream yields -1.
		boolean inCSI = false;
        while((r = super.read())!=-1)
		{
			if(r == 0x0D || r == 0x0A)
				return r;
			if(r == 0x1B)
			{
				inCSI = true;
				continue;
			}
			if('0' <= r && r <= '9')
			{
				if(!inCSI)
					return r;
				continue;
			}
			if(('A' <= r && r <= 'Z') || ('a' <= r && r <= 'z'))
			{
				// A letter ends the sequence; for example ESC, '[', '3', '2', 'm' gives a single
				// '\n'.
				if(inCSI)
					return '\n';
				return r;
			}
			if(r == '[')
			{
				if(!inCSI)
					return r;
				continue;
			}
			if(r >= 0x20 && r <= 0x7e)
			{
				if(!inCSI)
					return r;
				continue;
			}
			if(inCSI)
				return '\n';
			return r;
		}
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i += 1)
		{
			int read = read();
			if(read == -1)
				return i == 0 ? -1 : i;
			b[off+i]=(byte) (read & 255);
		}
		return len;
	}

	@Override
	public long skip(long n) throws IOException {
		for (long i = 0; i < n; i += 1)
		{
			int read = read();
			if(read == -1)
				return i;
		}
		return n;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}

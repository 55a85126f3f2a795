/*
 * Keeps a snapshot of one file: its modification time, its length, an optional message digest, and
 * a map of named extra attribute values. update refreshes the snapshot while holding a shared
 * FileLocker lock. It digests the content and then recomputes every non-lazy extra attribute.
 * isUptodate compares the stored snapshot with the file on disk. A length of -1 marks a path that
 * was not a regular file at the last update. Extra values are stored by attribute name, with a
 * private sentinel standing for a computed null, and lazy attributes are computed the first time
 * they are read.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class FileInfo implements Cloneable
{
	public static final String DEFAULT_ALGORITHM = "SHA-256";

	/**
	 * Stored in place of a null attribute result, so a map lookup that returns null means "not
	 * computed yet" rather than "computed as null".
	 */
	private static final Object EXTENDED_ATTRIBUTE_NULL_VALUE = new Object();

	/**
	 * Base for attributes that only carry a name and a laziness flag; subclasses supply calculate,
	 * and the one-argument constructor makes the attribute non-lazy.
	 */
	public abstract static class AbstractExtendedAttribute<V> implements ExtendedAttribute<V>
	{
		private final String name;
		private final boolean lazy;

		protected AbstractExtendedAttribute( String name )
		{
			this( name, false );
		}

		protected AbstractExtendedAttribute( String name, boolean lazy )
		{
			this.name = name;
			this.lazy = lazy;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public boolean isLazy()
		{
			return lazy;
		}
	}

	/**
	 * An extra per-file value that calculate derives from the file and FileInfo stores under
	 * getName; update skips a lazy attribute, and getExtendedAttributeValue computes it when first
	 * asked.
	 */
	public interface ExtendedAttribute<V>
	{
		String getName();

		boolean isLazy();

		V calculate( File file ) throws IOException;
	}

	private final File file;
	private String digestAlgorithm;
	private byte[] digest;
	/**
	 * -1 means no snapshot has been taken yet, or the path was not a regular file at the last
	 * update.
	 */
	private long lastModified = -1;
	private long length = -1;
	/**
	 * Created on the first store and cleared at the start of every update that does not return
	 * early.
	 */
	private Map<String, Object> extendedAttributeValues;
	/**
	 * Registered attributes keyed by name.
	 */
	private Map<String, ExtendedAttribute<?>> extendedAttributes;

	public FileInfo( File file, String digestAlgorithm ) throws NoSuchAlgorithmException
	{
		this.file = file;
		this.digestAlgorithm = digestAlgorithm;

		// Called only to fail early with NoSuchAlgorithmException for an unknown name; digest()
		// gets its own instance later, and a null algorithm turns digesting off.
		if( digestAlgorithm != null )
			MessageDigest.getInstance( digestAlgorithm );
	}

	public FileInfo( File file ) throws NoSuchAlgorithmException
	{
		this( file, DEFAULT_ALGORITHM );
	}

	public File getFile()
	{
		return file;
	}

	public String getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public void setDigestAlgorithm( String checksumAlgorithm )
	{
		String oldAlgorithm = this.digestAlgorithm;
		// Only a real change of algorithm drops the stored digest, and setting the same name keeps
		// it; once the digest is dropped, isUptodate reports false until update computes a new
		// one.
		if( ( oldAlgorithm == null && checksumAlgorithm != null ) ||
				( oldAlgorithm != null && !oldAlgorithm.equals( checksumAlgorithm ) ) )
		{
			this.digestAlgorithm = checksumAlgorithm;
			this.digest = null;
		}
	}

	public byte[] getDigest()
	{
		return digest;
	}

	public String getDigestString()
	{
		if( digest == null )
			return null;

		StringBuilder bldr = new StringBuilder();
		// Result is the algorithm name, a colon, then the digest bytes as hex text.
		bldr.append( digestAlgorithm ).append( ":" );
		bldr.append( Commons.toHexChars( digest ) );

		return bldr.toString();
	}

	protected void setDigest( byte[] checksum )
	{
		this.digest = checksum;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	protected void setLastModified( long lastModified )
	{
		this.lastModified = lastModified;
	}

	public long getLength()
	{
		return length;
	}

	protected void setLength( long length )
	{
		this.length = length;
	}

	public boolean exists()
	{
		// An empty file has length 0 and still counts as existing; only the -1 stored by update
		// means absent.
		return length != -1;
	}

	public boolean isUptodate()
	{
		// With no recorded file, the snapshot stays current as long as there is still no regular
		// file at the path.
		if( !exists() )
			return !file.isFile();

		// A configured algorithm with no stored digest counts as stale, which forces update to
		// hash again.
		return file.isFile() && file.lastModified() == lastModified && file.length() == length && ( digestAlgorithm == null || digest != null );
	}

	public FileInfo update( boolean force ) throws IOException, InterruptedException
	{
		if( !force && isUptodate() )
			return this;

		// Collected in locals and committed only at the end, so a thrown IOException leaves the
		// previous time, length and digest in place.
		long lastModified = -1;
		long length = -1;
		byte[] digest = null;

		// Cleared even when the file is gone, so old values never outlive the snapshot; non-lazy
		// values are refilled below only for a regular file.
		if( extendedAttributeValues != null )
			extendedAttributeValues.clear();

		if( file.isFile() )
		{
			// Shared lock with no timeout, released when the try block closes it.
			try( @SuppressWarnings( "resource" ) FileLocker.Lock lock = FileLocker.get( file ).await( true ) )
			{
				lastModified = file.lastModified();
				length = file.length();

				if( digestAlgorithm != null )
				{
					digest = digest( file );

					// Time and size are read again after hashing; if either moved, the digest may
					// mix old and new content, so the update fails instead of storing it.
					long curLastModified = file.lastModified();
					long curLength = file.length();
					if( curLastModified != lastModified || curLength != length )
						throw new IOException( "File changed during update" );
				}

				// Lazy attributes are left unset here and are computed when read.
				calculateExtendedAttributes( false );
			}
		}

		setLastModified( lastModified );
		setLength( length );
		setDigest( digest );

		return this;
	}

	public void calculateExtendedAttributes() throws IOException
	{
		calculateExtendedAttributes( true );
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public void calculateExtendedAttributes( boolean includeLazy ) throws IOException
	{
		if( extendedAttributes != null )
		{
			for( ExtendedAttribute<?> attribute : extendedAttributes.values() )
			{
				if( !includeLazy && attribute.isLazy() )
					continue;

				calculateExtendedAttribute( attribute );
			}
		}
	}

	public <T> T calculateExtendedAttribute( ExtendedAttribute<T> attribute ) throws IOException
	{
		T value = attribute.calculate( file );
		setExtendedAttributeValue( attribute, value );
		return value;
	}

	public <T> void setExtendedAttributeValue( ExtendedAttribute<T> attribute, T value )
	{
		// A null result is stored as the sentinel, so hasExtendedAttributeValue still sees it as
		// present.
		Object storeValue = value == null ? EXTENDED_ATTRIBUTE_NULL_VALUE : value;

		if( extendedAttributeValues == null )
			extendedAttributeValues = new HashMap<>();
		extendedAttributeValues.put( attribute.getName(), storeValue );
	}

	private byte[] digest( File file ) throws IOException
	{
		MessageDigest digest;

		try
		{
			digest = MessageDigest.getInstance( digestAlgorithm );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IOException( e );
		}

		// Reading the stream to its end through DigestInputStream feeds every byte of the file
		// into the digest.
		try( InputStream in = new DigestInputStream( new FileInputStream( file ), digest ) )
		{
			IOUtils.get().exhaust( in );
		}

		byte[] checksum = digest.digest();
		digest.reset();

		return checksum;
	}

	@Override
	public FileInfo clone()
	{
		try
		{
			// super.clone is shallow, so the digest array and the registered attributes map stay
			// shared; the values map is copied so that an update on one copy does not clear the
			// other's values.
			FileInfo clone = (FileInfo) super.clone();
			if( extendedAttributeValues != null )
				clone.extendedAttributeValues = new HashMap<>( extendedAttributeValues );
			return clone;
		}
		catch( CloneNotSupportedException e )
		{
			throw new UnsupportedOperationException( e ); // cannot happen
		}
	}

	public boolean digestEquals( FileInfo other )
	{
		// Digests made with different or no algorithms cannot be compared, so the call throws
		// IllegalArgumentException instead of answering.
		if( getDigestAlgorithm() == null || other.getDigestAlgorithm() == null || !getDigestAlgorithm().equals( other.getDigestAlgorithm() ) )
			throw new IllegalArgumentException();

		// Different lengths mean different content, so the digests are not compared.
		if( getLength() != other.getLength() )
			return false;

		return Commons.equals( getDigest(), other.getDigest() );
	}

	public boolean extendedAttributesEqual( FileInfo other ) throws IOException
	{
		Set<ExtendedAttribute<?>> attributes = getExtendedAttributes();
		Set<ExtendedAttribute<?>> otherAttributes = other.getExtendedAttributes();

		// Set equality uses the attributes' own equals, so both snapshots must have the same
		// registered attributes.
		if( !attributes.equals( otherAttributes ) )
			return false;

		for( ExtendedAttribute<?> extendedAttribute : attributes )
			if( !extendedAttributeEquals( other, extendedAttribute ) )
				return false;

		return true;
	}

	public boolean extendedAttributeEquals( FileInfo other, ExtendedAttribute<?> attribute ) throws IOException
	{
		if( !hasExtendedAttribute( attribute ) || !other.hasExtendedAttribute( attribute ) )
			return false;

		// For a non-lazy attribute, a value on one side only counts as different; for a lazy
		// attribute, the missing value is computed by the reads below.
		if( !attribute.isLazy() && hasExtendedAttributeValue( attribute ) != other.hasExtendedAttributeValue( attribute ) )
			return false;

		Object value = getExtendedAttributeValue( attribute );
		Object otherValue = other.getExtendedAttributeValue( attribute );

		return Commons.equals( value, otherValue );
	}

	public <T> T getExtendedAttributeValue( ExtendedAttribute<T> attribute ) throws IOException
	{
		// A non-lazy attribute with no stored value throws NoSuchElementException if it is
		// registered, and IllegalArgumentException if it is not; a lazy attribute goes on to be
		// computed.
		if( !hasExtendedAttributeValue( attribute ) && !attribute.isLazy() )
		{
			if( hasExtendedAttribute( attribute ) )
				throw new NoSuchElementException( "No value on file " + file + " for attribute: " + attribute );
			else
				throw new IllegalArgumentException( "No such attribute for file " + file + ": " + attribute );
		}

		Object value = extendedAttributeValues == null ? null : extendedAttributeValues.get( attribute.getName() );

		// A lazy attribute with nothing stored is computed and stored now, and the sentinel is
		// turned back into null.
		if( value == null && attribute.isLazy() )
			value = calculateExtendedAttribute( attribute );
		else if( value == EXTENDED_ATTRIBUTE_NULL_VALUE )
			value = null;

		@SuppressWarnings( "unchecked" )
		T castValue = (T) value;
		return castValue;
	}

	public boolean hasExtendedAttributeValue( ExtendedAttribute<?> attribute )
	{
		return extendedAttributeValues != null && extendedAttributeValues.get( attribute.getName() ) != null;
	}

	public boolean hasExtendedAttribute( ExtendedAttribute<?> attribute )
	{
		ExtendedAttribute<?> ownedAttribute = extendedAttributes == null ? null : extendedAttributes.get( attribute.getName() );
		// A match on name alone is not enough; the registered attribute must also be equal to the
		// one asked for.
		return ownedAttribute != null && ownedAttribute.equals( attribute );
	}

	public Set<ExtendedAttribute<?>> getExtendedAttributes()
	{
		// Returns a fresh set, so changes to it do not reach the registered attributes.
		return extendedAttributes == null ? Collections.emptySet() : new HashSet<>( extendedAttributes.values() );
	}
}

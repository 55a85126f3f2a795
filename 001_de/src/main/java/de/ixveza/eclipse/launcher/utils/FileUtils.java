/*
 * String helpers for the text after the last separator in a file name, plus copying a file to a
 * sibling whose name carries a different extension.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Pattern;

public class FileUtils
{
	public static String FILENAME_SEPARATOR = ".";
	
	public static boolean isEmptyDirectory( File file )
	{
		if( file.isDirectory() )
		{
			File[] children = file.listFiles();
			if( children == null || children.length == 0 )
				return true;
		}

		return false;
	}

	public static String getFileExtension( String filename )
	{
		if( !StringUtils.isNullOrEmpty( filename ) )
		{
			// The separator is quoted so the dot matches literally; for example "archive.tar.gz"
			// splits into three parts and gives "gz", while "README" gives one part and so null.
			String[] nameParts = filename.split( Pattern.quote( FILENAME_SEPARATOR ) );
			if( nameParts.length > 1 )
				return nameParts[ nameParts.length - 1 ];
		}

		return null;
	}

	public static String getFileExtension( File file )
	{
		if( file != null )
			return getFileExtension( file.getName() );
		return null;
	}

	public static String removeFileExtension( String filename )
	{
		if( filename != null )
		{
			String fileExtension = getFileExtension( filename );
			if( !StringUtils.isNullOrEmpty( fileExtension ) )
				return filename.substring( 0, filename.length() - fileExtension.length() - 1 );
			return filename;
		}

		return null;
	}

	public static File copyToNewExtension( File file, String newFileExtension ) throws IOException
	{
		String currentFileExtension = getFileExtension( file );

		// Equal extensions, including both null, return the same file with no copy made.
		if( Objects.equals( currentFileExtension, newFileExtension ) )
			return file;

		String fileNameWithoutExtension = FileUtils.removeFileExtension( file.getName() );

		String newFileName = fileNameWithoutExtension;
		// A null or empty new extension gives a name with no separator at all.
		if( !StringUtils.isNullOrEmpty( newFileExtension ) )
			newFileName += FILENAME_SEPARATOR + newFileExtension;

		File newFile = new File( file.getParentFile(), newFileName );

		// FileOutputStream creates the target or truncates an existing file before the copy.
		try( FileOutputStream newFileOutputStream = new FileOutputStream( newFile ) )
		{
			Files.copy( Paths.get( file.toURI() ), newFileOutputStream );
		}

		return newFile;
	}
}

/*
 * Reports whether a path passes IOUtils' directory write-access check, turning any IOException
 * into false.
 */
package de.ixveza.eclipse.launcher.validator;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.File;
import java.io.IOException;

public class WritableDirValidator {
	
	public static boolean validate(String pathToValidate) {
		File dirToValidate = new File(pathToValidate);
		
		try {
			IOUtils.get().checkDirectoryWriteAccess(dirToValidate);
			return true;
			
		} catch (IOException ex) {
			return false;
		}
	}
	
}

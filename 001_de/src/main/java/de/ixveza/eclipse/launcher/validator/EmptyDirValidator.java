package de.ixveza.eclipse.launcher.validator;

import java.io.File;

public class EmptyDirValidator {

	/**
	 * A missing path or a plain file counts as valid; only a non-empty directory fails.
	 */
	public static boolean validate(String pathToValidate) {
		File dirToValidate = new File(pathToValidate);
		//not valid if the path is a directory that is not empty
		if(dirToValidate.isDirectory() && dirToValidate.list().length > 0) {
			return false;
		}
		return true;
	}

}

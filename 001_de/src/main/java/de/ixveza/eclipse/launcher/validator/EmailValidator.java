package de.ixveza.eclipse.launcher.validator;

import java.util.regex.Pattern;

public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/**
	 * Valid is a local part, one "@" and a domain with a dot, without white space.
	 */
	public static boolean validateEMail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}

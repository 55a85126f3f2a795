/*
 * Prints the single slot of a new String array, which is null.
 */
package de.ixveza.eclipse.launcher.setup;

public class ArrayTest {

    public static void main(String[] args) {
        String[] s = new String[1];
        System.out.println(s[0]);
    }

}

/*
 * Marks a public method as a page action found by reflection; an empty id makes the method's name
 * the action id.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because register reads the annotation by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.METHOD)
public @interface HandlerMethod {

	String id() default ""; //$NON-NLS-1$
}

/*
 * Stand-in for the browser engine's Java API (the engine is a host that is not rebuilt here):
 * only the members that com.opera.sdk calls, keeping state plainly; no renderer, no network.
 */
package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that the engine's native side calls. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
    String value() default "";
}

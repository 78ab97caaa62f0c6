/*
 * Stand-in for the maker's outside annotation of the same name, which this project cannot have:
 * it only marks a return value, field or parameter that may be null.
 */
package org.openrewrite.internal.lang;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface Nullable {
}

// Stand-in for atlassian-rest's LicensedOnly: marks a REST method only a licensed plug-in may serve (the stand-in host refuses every one).
package com.atlassian.plugins.rest.api.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LicensedOnly {
}

/*
 * Stand-in for the outside API annotation com.xqj2.proxy.XQCastAs, which is not fetched here.
 * Only what this library uses: the XQuery sequence type a proxy argument is cast to.
 */
package com.xqj2.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface XQCastAs {
    String value();
}

/*
 * Stand-in for the outside API annotation com.xqj2.proxy.XQFunctionName, which is not fetched here.
 * Only what this library uses: the XQuery function name a proxy method calls.
 */
package com.xqj2.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XQFunctionName {
    String value();
}

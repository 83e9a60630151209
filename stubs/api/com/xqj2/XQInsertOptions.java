/*
 * Stand-in for the outside API type com.xqj2.XQInsertOptions, which is not fetched here.
 * Only what this library uses: a marker interface for document insert options.
 */
package com.xqj2;

public interface XQInsertOptions {
}

/*
 * Declares ItemSupport, an empty package-private class with no fields or methods.
 */
package net.dravitix.marklogic.bin;

class ItemSupport {}

/*
 * A package-private Error subclass with no members of its own.
 */
package net.dravitix.marklogic.bin;

final class UnrecoverableError
        extends Error {
}

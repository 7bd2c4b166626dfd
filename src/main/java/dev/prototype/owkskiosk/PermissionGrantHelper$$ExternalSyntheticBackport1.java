/*
 * Empty public final class in this package with no members of its own.
 */
package dev.prototype.owkskiosk;

public final class PermissionGrantHelper$$ExternalSyntheticBackport1 {
}

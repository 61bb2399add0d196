// Stub: replaces the maker's library com.melrelia.valuebundle.core (written from the project's callers).
package com.melrelia.valuebundle.core;

/** A named source of value bundles (only used as a type by the project). */
public interface BundleSource {
}

// Stub: replaces the maker's library com.melrelia.valuebundle.formatter.api (written from the project's callers).
package com.melrelia.valuebundle.formatter.api;

/** Text formats of value bundle collections. */
public enum FormatterType {
	JSON
}

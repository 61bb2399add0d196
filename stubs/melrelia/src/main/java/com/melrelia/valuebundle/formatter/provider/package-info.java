// Stub: replaces the maker's library com.melrelia.valuebundle.formatter.provider (written from the project's callers).
@org.osgi.annotation.versioning.Version("1.0.0")
package com.melrelia.valuebundle.formatter.provider;

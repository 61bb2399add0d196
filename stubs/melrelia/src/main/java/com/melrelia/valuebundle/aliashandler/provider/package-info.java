// Stub: replaces the maker's library com.melrelia.valuebundle.aliashandler.provider (written from the project's callers).
@org.osgi.annotation.versioning.Version("1.0.0")
package com.melrelia.valuebundle.aliashandler.provider;

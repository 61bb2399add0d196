// Stub: replaces the maker's library com.melrelia.system.eventbus (written from the project's callers).
@org.osgi.annotation.versioning.Version("1.0.0")
package com.melrelia.system.eventbus.api;

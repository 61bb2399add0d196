// Stand-in for the j3d 3DS loader data classes (written from the project's callers).
@org.osgi.annotation.versioning.Version("1.0.0")
package org.j3d.loaders.discreet;

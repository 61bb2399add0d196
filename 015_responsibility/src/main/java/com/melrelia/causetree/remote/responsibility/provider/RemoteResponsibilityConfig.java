/*
 * Metatype configuration for the component; the default of name() equals the component name, which
 * is logged on activation.
 */
package com.melrelia.causetree.remote.responsibility.provider;

import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
public @interface RemoteResponsibilityConfig {
    public String name() default "com.melrelia.causetree.remote.responsibility";
}

/*
 * Declares the OSGi metatype settings each message factory configuration supplies: bundle name,
 * JSON resource path, message type, and the description, version and priority defaults.
 */
package com.melrelia.causetree.message.factory.provider;

import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
public @interface MessageConfig {

    String description() default "no_description_found";

    String name() default "no_name_found";

    String version() default "1.0.0.alpha";

    int priority() default 0;

    String jsonfile() default "no_jsonfile_found";

    String type() default "message";
}

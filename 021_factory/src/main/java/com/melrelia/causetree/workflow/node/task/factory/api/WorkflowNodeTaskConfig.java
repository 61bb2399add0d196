/*
 * Declares an annotation describing a workflow node task by name, description, version, class name
 * and four boolean kind flags, each with a default.
 */
package com.melrelia.causetree.workflow.node.task.factory.api;

public @interface WorkflowNodeTaskConfig {
    String name() default "no_name_found";
    String description() default "no_description_found";
    String version() default "1.0.0.alpha";
    String className() default "no_class_found";
    boolean eventType() default false;
    boolean commandType() default false;
    boolean requestType() default false;
    boolean messageType() default false;
}

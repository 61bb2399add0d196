/*
 * Declares an annotation that carries metadata for one kind of workflow node: its namespace, name,
 * description, version and class name, its tasks, config file and image name, and boolean flags
 * for its role.
 */
package com.melrelia.causetree.workflow.node.factory.api;

public @interface WorkflowNodeConfig {
	String namespace() default "no_namespace_found";
	String name() default "no_name_found";
	String description() default "no_description_found";
	String version() default "1.0.0.alpha";
	String className() default "nodes.TestNode";
	/**
	 * An empty array by default, so an element that sets nothing lists no tasks.
	 */
	String[] tasks() default {};
	String configfile() default "";
	String typeImageName() default "";
	boolean startType() default false;
	boolean endType() default false;
	boolean messageType() default false;
	boolean decisionType() default false;
	boolean multiInputType() default false;
	boolean multiOutputType() default false;
}

/*
 * Creates a workflow node task by loading a class named relative to the provider package and
 * invoking its public constructor with the factory, workflow URI, task type and configuration
 * bundle collection. Every checked reflection failure is rewrapped in a
 * WorkflowNodeTaskFactoryException whose message names the task type.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider;

import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactoryException;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNodeTaskInstancer {

	// ---------------------------------------------------------------------------//
	// STATIC
	// ---------------------------------------------------------------------------//

	private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowNodeTaskInstancer.class);

	/**
	 * The prefix ends in a dot, so a type's class name is relative to this package. For example, a
	 * class name of concurrency.ForkNodeTask resolves to
	 * com.melrelia.causetree.workflow.node.task.factory.provider.concurrency.ForkNodeTask.
	 */
	private static final String CLASSPATH = "com.melrelia.causetree.workflow.node.task.factory.provider.";

	public static WorkflowNodeTask instanciate(WorkflowNodeTaskFactoryImpl factory,
											   URI workflowURI,
			WorkflowNodeTaskType type, 
			ValueBundleCollection configValueBundleMap)
			throws WorkflowNodeTaskFactoryException {
		
		WorkflowNodeTask workflowNodeTask = null;
		
		try {
			
			// Loading with this class's own loader means the task class must be visible to the
			// loader of the bundle holding this class.
			ClassLoader classLoader = WorkflowNodeTaskInstancer.class.getClassLoader();

			//
			// construct the class name
			//
			String className = CLASSPATH + type.getClassName();
			if( className == null || className.equalsIgnoreCase("") )
				throw new WorkflowNodeTaskFactoryException("no class name");
			
			//
			// load class
			//
			Class<?> taskClass = classLoader.loadClass( className );
			if ( taskClass == null )
				throw new WorkflowNodeTaskFactoryException("class is null");
			
			// These types must match the subclass constructor exactly, since getConstructor finds
			// only a public constructor with this exact signature and otherwise throws
			// NoSuchMethodException.
			Class<?>[] paramTypes = new Class[4];
			paramTypes[0] = WorkflowNodeTaskFactoryImpl.class;
			paramTypes[1] = URI.class;
			paramTypes[2] = WorkflowNodeTaskType.class;
			paramTypes[3] = ValueBundleCollection.class;
			
			Object params[] = new Object[4];
			params[0] = factory;
			params[1] = workflowURI;
			params[2] = type;
			params[3] = configValueBundleMap;
			
			Constructor<?> constructor = taskClass.getConstructor(paramTypes);

			LOGGER.debug("instanciate class:" + className);
	        // A loaded class that does not implement WorkflowNodeTask fails this cast with a
	        // ClassCastException, which none of the catch blocks below wrap.
	        workflowNodeTask = (WorkflowNodeTask)constructor.newInstance(params);
	        return workflowNodeTask;
	        
		}catch ( InvocationTargetException ex ) {
			throw new WorkflowNodeTaskFactoryException("InvocationTargetException by loading '" + type.getName() + "' class: ", ex);
		}catch ( IllegalArgumentException ex ) {
			throw new WorkflowNodeTaskFactoryException("IllegalArgumentException by loading '" + type.getName() + "' class: ", ex);
		}catch ( IllegalAccessException ex ) {
			throw new WorkflowNodeTaskFactoryException("IllegalAccessException by loading '" + type.getName() + "' class: ", ex);
		}catch ( InstantiationException ex ) {
			throw new WorkflowNodeTaskFactoryException("InstantiationException by loading '" + type.getName() + "' class: ", ex);
		}catch( SecurityException ex ) {
			throw new WorkflowNodeTaskFactoryException("SecurityException by loading '" + type.getName() + "' class: ", ex);
		}catch ( NoSuchMethodException ex ) {
			throw new WorkflowNodeTaskFactoryException("NoSuchMethodException by loading '" + type.getName() + "' class: ", ex);
		}catch ( ClassNotFoundException ex ) {
			throw new WorkflowNodeTaskFactoryException("ClassNotFoundException by loading '" + type.getName() + "' class: ", ex);
		}
	}	
}

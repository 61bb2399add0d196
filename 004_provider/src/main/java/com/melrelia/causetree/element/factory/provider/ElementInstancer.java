/*
 * Creates an element object by reflection from the class name stored in an element type. The name
 * is prefixed with this package, loaded through this class's class loader, and constructed through
 * a public constructor whose parameter list depends on whether an extra object was supplied. Each
 * reflective exception caught here is rethrown as ElementFactoryException naming the element type
 * and keeping the original cause.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.api.ElementFactoryException;
import com.melrelia.common.utils.ElementPath;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementInstancer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ElementInstancer.class);
	
	/**
	 * Class names in the type config are relative to this package: "Foo" loads
	 * "com.melrelia.causetree.element.factory.provider.Foo".
	 */
	private static final String CLASSPATH = "com.melrelia.causetree.element.factory.provider.";
	
	/**
	 * The constructor must be public and declared with exactly these parameter types, because
	 * getConstructor matches declared types rather than assignable ones. Without an object the
	 * types are (ElementFactoryImpl, ElementPath, ElementType); with one, a trailing Object
	 * parameter is added. For example a class that only declares the three-argument form fails
	 * with NoSuchMethodException when object is non-null.
	 */
	public static AElement instanciate (ElementFactoryImpl factory, ElementType elementType, ElementPath elementPath, Object object) throws ElementFactoryException {
		
		AElement element = null;
		
		try {
			Constructor<?> constructor = null;
			// Using this class's loader means the target class must be visible from this bundle.
			ClassLoader classLoader = ElementInstancer.class.getClassLoader();
	        
	        String classPath = elementType.getClassPath();
	        // A null or empty class name is rejected before any loading.
	        if (classPath == null || classPath.equalsIgnoreCase("")) throw new ElementFactoryException("no class name");
	        // A dotted value nests further: "sub.Bar" becomes
	        // "com.melrelia.causetree.element.factory.provider.sub.Bar".
	        classPath = CLASSPATH + classPath;
	        
	        Class <?> elementClass = classLoader.loadClass(classPath);
	        if (elementClass == null) throw new ElementFactoryException("class is null");
	        
	        if (object != null) {
	        	 // the extra object is passed as fourth constructor argument
		        Class <?>[] paramTypes = new Class<?>[] {ElementFactoryImpl.class, ElementPath.class , ElementType.class, Object.class};
		        Object[] paramValues = new Object[] {factory, elementPath, elementType, object};
		        constructor = elementClass.getConstructor( paramTypes);
		        LOGGER.debug("instanciate class: '"+classPath +"' and elementPath: '"+ elementPath+"'");
		        element = (AElement) constructor.newInstance (paramValues);
	        } else {
	        	// create simple element without extra object
	        	Class <?>[] paramTypes = new Class<?>[] {ElementFactoryImpl.class, ElementPath.class , ElementType.class};
	            Object[] paramValues = new Object[] {factory, elementPath, elementType};
	            constructor = elementClass.getConstructor( paramTypes);
	            LOGGER.debug("instanciate class: '"+classPath +"' and elementPath: '"+ elementPath+"'");
	            element = (AElement) constructor.newInstance (paramValues);
	        }
		} catch (InvocationTargetException ex) {
			 throw new ElementFactoryException("InvocationTargetException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (IllegalArgumentException ex) {
			 throw new ElementFactoryException("IllegalArgumentException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (IllegalAccessException ex) {
			 throw new ElementFactoryException("IllegalAccessException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (InstantiationException ex) {
			 throw new ElementFactoryException("InstantiationException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (SecurityException ex) {
			throw new ElementFactoryException("SecurityException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (NoSuchMethodException ex) {
			throw new ElementFactoryException("NoSuchMethodException by loading '"+elementType.getName() + "' class: " , ex);
		} catch (ClassNotFoundException ex) {
			throw new ElementFactoryException("ClassNotFoundException by loading '"+elementType.getName() + "' class: " , ex);
		}
		return element;
	}

}

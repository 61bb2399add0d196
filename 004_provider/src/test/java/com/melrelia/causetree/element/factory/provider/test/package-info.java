/**
 * In-framework tests of the element types: trees of the test project "scene1" built, composed and
 * driven by messages and values.
 */
package com.melrelia.causetree.element.factory.provider.test;

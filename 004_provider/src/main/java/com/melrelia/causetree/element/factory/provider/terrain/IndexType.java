/*
 * The constructor accepts a size but keeps no state from it.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

public class IndexType {
    public IndexType(int size){
    }
}

/*
 * Keeps a tree's elements in a dense, zero-based sequence through two maps kept in step: position
 * to element, and element path to position. Each element's own index is also updated on every
 * move. Inserting shifts later elements up by one, removing shifts them down, and renaming removes
 * an element and then reinserts it at the same position. A branch is taken to occupy consecutive
 * positions from its root to its deepest last descendant. calculateBranch finds that span by
 * following last child connections, and changeIndex and getElementList work on those spans.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.BranchRepresentation;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElementTable.class);
    
    /**
     * Position to element. Positions are meant to run without gaps from 0 to size()-1, because the
     * shifting loops walk each position up to size().
     */
    private Map<Integer, TreeElement> indexToElementMap = null;
    
    /**
     * Path to position; its entry count is what size() reports, so both maps must stay consistent
     * for the shifting loops to reach the right end.
     */
    private Map<ElementPath, Integer> pathToIndexMap = null;
    
    public ElementTable(){
        pathToIndexMap = new HashMap<ElementPath, Integer>();
        indexToElementMap = new HashMap<Integer, TreeElement>();
    }
    
    /**
     * Inserts at index and pushes each displaced element up one position, carrying it to the next
     * loop step; the loop runs to the old size so the last element lands in a fresh slot. Example:
     * with A, B and C at 0..2, inserting X at 1 puts X at 1, B at 2 and C at 3. An index above
     * size() leaves the table unchanged because the loop never runs.
     */
    public void addElement(ElementPath elementPath, int index, TreeElement treeElement) throws ElementTableException {
        if(elementPath == null)
            throw new ElementTableException("element path is null");
        if(treeElement == null)
            throw new ElementTableException("element is null");
        if(index < 0)
            throw new ElementTableException("index unvalid");

        // setElement and setElementPath hold the element being placed; after each step they switch
        // to the element just displaced.
        TreeElement elementInMind = null;
        TreeElement setElement = treeElement;
        ElementPath setElementPath = elementPath;
        int lastIndex = size();
        for(int c = index; c <= lastIndex; c++){

            elementInMind = indexToElementMap.remove(c);
            indexToElementMap.put(c, setElement);

            pathToIndexMap.put(setElementPath, c);
            
            setElement.setIndex(c);
            
            // An empty slot ends the carry; with dense positions that happens only at the final
            // step.
            if(elementInMind != null){
                setElementPath = elementInMind.getElementPath();
                setElement = elementInMind;
            }            
        }
        
    }
    
    /**
     * Moves the element stored under oldElementPath to newElementPath while keeping its position.
     * It is taken out and the later elements slide down, then it is reinserted at the same index,
     * sliding them back up, and finally it gets the parent of the new path. An unknown old path is
     * logged and yields null rather than an exception.
     */
    public TreeElement changeElement(ElementPath oldElementPath, ElementPath newElementPath) throws ElementTableException {
        if(oldElementPath == null)
            throw new ElementTableException("old element path is null");
        if(newElementPath == null)
            throw new ElementTableException("new element path is null");
        
        // The old path entry is dropped first, so size() below already counts one element fewer.
        Integer index = pathToIndexMap.remove(oldElementPath);
        if(index == null) {
            LOGGER.error("no element with this element path in tree");
            return null;
        }

        TreeElement treeElementImpl = indexToElementMap.remove(index);
        
        TreeElement setElement = null;
        // With n elements before the call, size() is now n-1, so this stops at n-2 and pulls each
        // element from c+1 into c. Removing position 1 of three moves position 2 to 1.
        int lastIndex = size()-1;
        for(int c = index; c <= lastIndex; c++) {
            setElement = indexToElementMap.remove(c+1);
            indexToElementMap.put(c, setElement);
            pathToIndexMap.put(setElement.getElementPath(), c);
            
            setElement.setIndex(c);
        }
        
        TreeElement elementInMind = null;
        setElement = treeElementImpl; 
        ElementPath setElementPath = newElementPath;
        // The table is one shorter here, so running to size() covers every remaining position plus
        // the free slot at the end, as in addElement.
        lastIndex = size();
        for(int c = index; c <= lastIndex; c++){
            elementInMind = indexToElementMap.remove(c);
            indexToElementMap.put(c, setElement);

            pathToIndexMap.put(setElementPath, c);
            
            setElement.setIndex(c);
            
            if(elementInMind != null){
                setElementPath = elementInMind.getElementPath();
                setElement = elementInMind;
            }
        }
        
        //init
        treeElementImpl.setParentElementPath(newElementPath.getParentElementPath());
       
        return treeElementImpl;
    }    
    
    /**
     * Takes an element out and closes the gap by moving each later element down one position. The
     * removed element is detached by setting its index to -1 and its parent path to null. Unlike
     * changeElement, an unknown path throws.
     */
    public TreeElement removeElement(ElementPath elementPath) throws ElementTableException {
        if(elementPath == null)
            throw new ElementTableException("element path is null");
        
        Integer index = pathToIndexMap.remove(elementPath);
        if(index == null)
            throw new ElementTableException("no element with this element path in tree");

        TreeElement removedElement = indexToElementMap.remove(index);
        
        TreeElement setElement = null;
        int lastIndex = size()-1;
        for(int c = index; c <= lastIndex; c++) {
            setElement = indexToElementMap.remove(c+1);
            indexToElementMap.put(c, setElement);
            pathToIndexMap.put(setElement.getElementPath(), c);
            
            setElement.setIndex(c);
        }
        
        //init
        removedElement.setIndex(-1);
        removedElement.setParentElementPath(null);
       
        return removedElement;
    }
    
    /**
     * Resolves the path through a linear scan of the path map, so each call costs O(n); a free
     * position gives null.
     */
    public TreeElement removeElement(int index) throws ElementTableException {
        if(index < 0)
            throw new ElementTableException("index unvalid");

        ElementPath elementPath = getElementPath(index);
        if(elementPath != null)
            return removeElement(elementPath);
        else
            return null;
    }

    /**
     * Scans every path entry for the one mapped to index, costing O(n) per call, and returns null
     * when no path holds that position.
     */
    public ElementPath getElementPath(int index) throws ElementTableException {
        if(index < 0)
            throw new ElementTableException("index unvalid");

        Map.Entry<ElementPath, Integer> entry = null;
        Iterator<Map.Entry<ElementPath, Integer>> iter = pathToIndexMap.entrySet().iterator();
        while(iter.hasNext()){
            entry = iter.next();
            if(entry.getValue().equals(index))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Returns null when the path is not in the table, otherwise the element at the path's recorded
     * position.
     */
    public TreeElement getElement(ElementPath elementPath) throws ElementTableException {
        if(elementPath == null)
            throw new ElementTableException("element path is null");

        if(pathToIndexMap.containsKey(elementPath))
            return indexToElementMap.get(pathToIndexMap.get(elementPath));
        
        return null;
    }

    /**
     * Returns -1 for a path that is not in the table.
     */
    public int getIndex(ElementPath elementPath) throws ElementTableException {
        if(elementPath == null)
            new ElementTableException("element path is null");

        if(pathToIndexMap.containsKey(elementPath))
            return pathToIndexMap.get(elementPath);
        
        return -1;
    }
    
    /**
     * Returns null for a position holding no element, including any position at or above size().
     */
    public TreeElement getElement(int index) throws ElementTableException {
        if(index < 0)
            throw new ElementTableException("index unvalid");
        
        return indexToElementMap.get(index);
    }
    
    /**
     * A null or negative argument to the containsElement variants is logged and answered false
     * instead of throwing, unlike the lookup methods.
     */
    public boolean containsElement(ElementPath elementPath) {
        if(elementPath == null){
            LOGGER.error("element path is null");
            return false;
        }
        
        return pathToIndexMap.containsKey(elementPath);
    }

    public boolean containsElement(int index) {
        if(index < 0){
            LOGGER.error("index unvalid");
            return false;
        }

        return indexToElementMap.containsKey(index);
    }

    
    /**
     * Searches the element values, matching by equals, in linear time.
     */
    public boolean containsElement(TreeElement treeElement) {
        if(treeElement == null){
            LOGGER.error("element is null");
            return false;
        }

        return indexToElementMap.containsValue(treeElement);
    }

    
    /**
     * Collects the names in the branch rooted at branchElement, root included, and returns true at
     * the first name already seen. The list lookup makes this quadratic in branch size. A table
     * error is logged and counted as no duplicate.
     */
    public boolean hasSameNameInBranch(TreeElement branchElement){
        LOGGER.debug("containsNameDoublet() - element:'"+branchElement.getName()+"'");
        try {
            List<EName> nameList = new ArrayList<EName>();
            List<TreeElement> branchList = getElementList(branchElement, true);
            
            for(TreeElement element : branchList){
                EName name = element.getName();
                if(nameList.contains(name)){
                    
                    LOGGER.warn("found double name in branch tree at element:'"+element.getElementPath()+"'");
                    
                    return true;
                }
                else
                    nameList.add(name);
            }
            
        } catch (ElementTableException ex) {
            LOGGER.error("ElementTableException:", ex);
        }
        
        return false;
    }
    
    /**
     * Only the maps are cleared, so size() becomes 0 while the elements keep whatever index they
     * last had.
     */
    public void removeAllElements() {
        LOGGER.debug("deleteAllElements()");
        
        indexToElementMap.clear();
        pathToIndexMap.clear();
    }
    
    /**
     * Counted from the path map, which the shifting loops use as the table length.
     */
    public int size(){
        return pathToIndexMap.size();
    }
    
    /**
     * Relocates whole branches into consecutive positions starting at firstIndex. For each index
     * in indexOfBranchElementList, in list order, every branch in branchMap that starts there has
     * its range of elements moved one after another. Example: a branch with start 4 and range 2
     * and a firstIndex of 1 sends the elements at 4 and 5 to 1 and 2, and the next branch
     * continues at 3. The branchMap keys appear only in the debug log.
     */
    public void changeIndex(Map<Integer, BranchRepresentation> branchMap, 
            List<Integer> indexOfBranchElementList, int firstIndex) {

        int startIndexBranch = -1;
        int range = -1;
        
        int connectionIndex = -1;
        ElementPath elementPath = null;

        // New positions are collected separately and merged only at the end, so a moved element
        // cannot overwrite one still waiting at its old position.
        Map<Integer, TreeElement> indexToElementMapTemp = new HashMap<Integer, TreeElement>(indexToElementMap.size());
        // Old index of each element moved so far, so a failed move can be undone.
        Map<Integer, TreeElement> movedElements = new HashMap<Integer, TreeElement>();
        for(Integer indexOfBranchElement : indexOfBranchElementList){
            Map.Entry<Integer, BranchRepresentation> entry = null;
            BranchRepresentation branchRepresentation = null;

            Iterator<Map.Entry<Integer, BranchRepresentation>> iter = branchMap.entrySet().iterator();
            while(iter.hasNext()){

                entry = iter.next();
                connectionIndex = entry.getKey();
                branchRepresentation = entry.getValue();
                
                startIndexBranch = branchRepresentation.getStart();
                // Each branch is matched by its start index; a list index that starts no branch
                // moves nothing.
                if(indexOfBranchElement == startIndexBranch){
                    range = branchRepresentation.getRange();
                    
                    for(int c = 0; c < range; c++){

                        // A gap inside the span aborts the whole call, after every element moved
                        // so far is put back at its old position and path entry.
                        if(!indexToElementMap.containsKey(startIndexBranch+c)) {
                            LOGGER.error("something wrong!");
                            for(Map.Entry<Integer, TreeElement> moved : movedElements.entrySet()) {
                                indexToElementMap.put(moved.getKey(), moved.getValue());
                                moved.getValue().setIndex(moved.getKey());
                                pathToIndexMap.put(moved.getValue().getElementPath(), moved.getKey());
                            }
                            return;
                        }
                        // Removed from the live map right away, so a later branch overlapping this
                        // span reaches the gap check.
                        TreeElement treeElementImpl = indexToElementMap.remove(startIndexBranch+c);
                        movedElements.put(startIndexBranch+c, treeElementImpl);
                        elementPath = treeElementImpl.getElementPath();
                        indexToElementMapTemp.put(firstIndex, treeElementImpl);
                        
                        treeElementImpl.setIndex(firstIndex);
                        
                        // The path map is updated immediately, while the position map gets the new
                        // slots only in the final merge.
                        pathToIndexMap.put(elementPath, firstIndex);
                        
                        LOGGER.debug("branchNumber:"+connectionIndex+", indexOfBranchElement:"+indexOfBranchElement+", elementPath:"+elementPath+", new index:"+firstIndex);
                        firstIndex++;
                    }
                }
            }
        }
        // Target positions from firstIndex onward receive the moved elements here, replacing any
        // element left at such a position.
        indexToElementMap.putAll(indexToElementMapTemp);
    }
    
    /**
     * Builds one branch span per array entry, keyed by the entry's position in the array (0, 1,
     * ...) rather than by element index; a null array throws.
     */
    public Map<Integer, BranchRepresentation> calculateBranchMap(Integer[] branchElementIndexes) 
            throws ElementTableException {
        
        if(branchElementIndexes == null)
            throw new ElementTableException("index array is null");
        
        // The full table dump is built as the argument even when debug output is off.
        LOGGER.debug(toString("calculateBranchMap"));
        
        Map<Integer, BranchRepresentation> branchMap 
                = new HashMap<Integer, BranchRepresentation>(branchElementIndexes.length);

        BranchRepresentation branch = null;
        for(int c=0; c < branchElementIndexes.length; c++){
            branch = calculateBranch(branchElementIndexes[c]);
            
            branchMap.put(c, branch);
        }
        return branchMap;
    }
    
    /**
     * Finds the span of the branch rooted at index by repeatedly descending to the greatest child
     * connection in TreeConnection's ordering until a leaf is reached; that leaf's position is the
     * end. Example: a root at 2 whose last child sits at 4, whose own last child sits at 6 and has
     * no children, gives start 2, end 6 and range 5. An empty position gives a span of just index,
     * with range 1.
     */
    public BranchRepresentation calculateBranch(int index) throws ElementTableException {

        if(index < 0)
            throw new ElementTableException("index unvalid");
        
        LOGGER.debug("calculate branch - element index:"+index);
        
        
        TreeElement treeElement = getElement(index);

        int endIndex = index;
        TreeElement lastChild = treeElement;
        while(lastChild != null) {
            
            // Copying into a TreeSet sorts the child connections so that last() gives the final
            // child; connections equal under that ordering collapse into one.
            TreeSet<TreeConnection> treeSet = new TreeSet<TreeConnection>(lastChild.getChildConnections());
            
            if(!treeSet.isEmpty()) {
                lastChild = treeSet.last().getChild();
                endIndex = lastChild.getIndex();
            }
            else
                lastChild = null;
        }
        LOGGER.debug("calculate branch - last index:"+endIndex);
        
        toString("calculateBranch");

        BranchRepresentation branchRepresentation = new BranchRepresentationImpl();
        
        branchRepresentation.setRange(index, endIndex);
        
        return branchRepresentation;
    }
    
    /**
     * All elements sorted by TreeElement's natural ordering, independent of the HashMap's
     * iteration order.
     */
    public List<TreeElement> getElementList() {
        List<TreeElement> elementList = new ArrayList<TreeElement>(indexToElementMap.values());
        Collections.sort(elementList);

        toString("getElementList (root)");
        
        return elementList;
    }
    
    /**
     * get all elements at and under a (parent) branch root element
     */
    public List<TreeElement> getElementList(TreeElement branchRootElement, boolean inclusiveBranchRootElement) 
            throws ElementTableException {

        LOGGER.debug("getBranchElementList() - inclusiveBranchRootElement: "+inclusiveBranchRootElement);

        List<TreeElement> elementsOfABranchList = null;
        
        // The span comes from calculateBranch, so the result covers the branch only if its
        // elements hold consecutive positions.
        BranchRepresentation branchRepresentation = calculateBranch(branchRootElement.getIndex());
        if(branchRepresentation == null) {
            LOGGER.error("branch is null");
            return new ArrayList<TreeElement>(0);
        }
        else if(branchRepresentation.getRange() < 1) {
            LOGGER.error("branch has no elements");
            return new ArrayList<TreeElement>(0);
        }
        
        int startIndex = branchRepresentation.getStart();
        int endIndex = branchRepresentation.getEnd();
        int branchSize = 0;
        
        // The inclusive case takes positions start..end and the exclusive case start+1..end; for
        // start 2 and end 6 that is five or four elements.
        if(inclusiveBranchRootElement){
            
            branchSize = endIndex-startIndex+1;
            
            LOGGER.debug("branch size:"+branchSize);
            elementsOfABranchList = new ArrayList<TreeElement>(branchSize+1);
            
            for(int c = startIndex; c <= endIndex; c++)
                elementsOfABranchList.add(getElement(c));
        }
        else{
            branchSize = endIndex-startIndex;
 
            LOGGER.debug("branch size:"+branchSize);
            elementsOfABranchList = new ArrayList<TreeElement>(branchSize);
           
            for(int c = startIndex+1; c <= endIndex; c++)
                elementsOfABranchList.add(getElement(c));
        }
        // Sorted by TreeElement's natural ordering before returning.
        Collections.sort(elementsOfABranchList);
        toString("getElementList (branch)");
        
        return elementsOfABranchList;
    }
    
    /**
     * Lists every path with its position and the element's type name, in HashMap iteration order.
     * A path whose position holds no element is flagged, which shows the two maps disagreeing.
     * Entries after the header begin with a carriage return rather than a newline.
     */
    public String toString(String message){

        StringBuffer buffer = new StringBuffer();
        Map.Entry<ElementPath, Integer> entry = null;

        buffer.append(message+":"+"\n");
        Iterator<Map.Entry<ElementPath, Integer>> iter = pathToIndexMap.entrySet().iterator();
        while(iter.hasNext()){
            entry = iter.next();

            ElementPath elementPath = entry.getKey();
            Integer index = entry.getValue();
            
            if(indexToElementMap.containsKey(index)){
                TreeElement element = indexToElementMap.get(index);

                buffer.append("\relement ["+index+"] at path '"+elementPath+"' is '"+element.getElement().getElementType().getName()+"' type");
            }
            else
                buffer.append("ERROR: element at index '"+index+"' NOT found");
        }
        return buffer.toString();
    }
    
}

/*
 * Holds one branch as an inclusive span of table positions, storing its start, its end and the
 * element count that setRange derives from them.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.tree.api.BranchRepresentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchRepresentationImpl implements BranchRepresentation {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchRepresentationImpl.class);
    
    private int start;
    private int end;
    private int range;

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setRange(final int start, final int end) {
        this.start = start;
        this.end = end;
        // The count is inclusive: start 3 and end 5 give 3, and an end one below the start gives
        // 0, which is not logged because only negative ranges are.
        range = end - start + 1;
        if (range < 0)
            LOGGER.error("unvalid branch range; start:"+this.start+", end:"+this.end);
    }

    @Override
    public int getRange() {
        return range;
    }

    @Override
    public int getEnd() {
        return end;
    }
     
}

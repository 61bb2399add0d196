package com.melrelia.causetree.element.tree.builder.api;

import com.melrelia.causetree.element.tree.api.TemplateTree;

import java.nio.file.Path;

/**
 * The {@link TreeBuilder} builds a template tree from a given path.
 *
 */
public interface TreeBuilder {

    /**
     * Builds the tree from the given path; any build failure surfaces as TreeBuilderException.
     */
    public TemplateTree buildMultipleTree(Path baseRelativePath) throws TreeBuilderException;

}

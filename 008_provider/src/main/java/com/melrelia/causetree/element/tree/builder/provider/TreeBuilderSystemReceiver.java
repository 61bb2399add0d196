/*
 * Handles system event bus calls for the builder. A load-tree call builds a template tree from a
 * path, adds further trees and routes their messages, and a delete-tree call removes a template
 * tree by its root name. Each call adds its results to the Properties it receives and returns
 * them; an unknown topic or a failed load returns null instead.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeServiceException;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.common.utils.EName;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.valuebundle.core.VName;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class TreeBuilderSystemReceiver implements SystemReceiver
{
  private final static String LOAD_TREE_TOPIC   = "load-tree";
  private final static String DELETE_TREE_TOPIC = "delete-tree";
  
  private TreeBuilderImpl treeBuilder;

  //-----------------------------------------------------------------------------------------

  public TreeBuilderSystemReceiver() { }

  //-----------------------------------------------------------------------------------------

  public TreeBuilderSystemReceiver(TreeBuilderImpl treeBuilder) {
    this.treeBuilder = treeBuilder;
  }

  //-----------------------------------------------------------------------------------------

  @Override
  public Properties receiveSystemEvent(String method, Properties properties) {
    if (DELETE_TREE_TOPIC.equals(method)) {
      try {
        // Expects an EName under root-name and stores the boolean result under ok. A
        // TreeServiceException is only printed, and the properties come back without ok.
        boolean ok = this.treeBuilder.treeService.deleteTemplateTree((EName) properties.get("root-name"));
        properties.put("ok", ok); 
      }
      catch (TreeServiceException ex) {
        ex.printStackTrace();
      }
      return properties;
    }

    if (LOAD_TREE_TOPIC.equals(method)) {
      try {
        TemplateTree templateTree = this.treeBuilder.buildMultipleTree((Path) properties.get("tree-path"));
        // tree-count is the total number of trees, including the one just built; e.g. a count of 3
        // adds 2 trees.
        int count = ((Integer) properties.get("tree-count"));
        templateTree.incrementTree(count - 1);
        // The copies' messages are routed to the copies' destinations.
        for (Tree tree : templateTree.getTrees())
          for (MessageConnection connection : tree.getMessageConnections())
            for (VName messageName : connection.getActivatedMessages())
              this.treeBuilder.messageEventbusService.addMessageDestination(messageName, connection.getDestination());
        // The root name is returned so that a later delete-tree call can pass it back.
        properties.put("root-name", templateTree.getRootName());
      }
      catch (TreeBuilderException | ElementTableException ex) {
        ex.printStackTrace();
        // A failed load answers null rather than the properties.
        return null;
      }
      
      return properties;
    }
    
    return null;
  }

  //-----------------------------------------------------------------------------------------

  @Override
  public Collection<String> getTopics() {
    return Collections.unmodifiableCollection(Arrays.asList(LOAD_TREE_TOPIC, DELETE_TREE_TOPIC));
  }
}

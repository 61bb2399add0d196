package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskStatusHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs every node task against one workflow token, in ascending map-key order, as a single task
 * whose id is the token id.
 */
public class NodeTaskList extends Task {

  private WorkflowToken token;
  private Map<Integer, WorkflowNodeTask> nodeTasks;

  /**
   * The map is stored as given, not copied; a null token fails here with a NullPointerException.
   */
  public NodeTaskList(WorkflowToken token, Map<Integer, WorkflowNodeTask> nodeTasks) {
    super(token.getId());
    this.token = token;
    this.nodeTasks = nodeTasks;
  }

  @Override
  protected TaskStatusHistory execute() {
    // Keys are copied and sorted so the run order never depends on the map's iteration order; a
    // null key makes the sort throw.
    List<Integer> keyList = new ArrayList<>(nodeTasks.size());
    for (Integer key : nodeTasks.keySet()) {
      keyList.add(key);
    }
    Collections.sort(keyList);

    for (Integer key : keyList) {
      WorkflowNodeTask nodeTask = nodeTasks.get(key);
      // All tasks share the same token and record into its history. An unchecked exception here
      // stops the remaining tasks, and no history is returned.
      nodeTask.execute(token);
    }

    return token.getHistory();
  }

}

/*
 * Posts a delete-tree event naming a root on the system event bus. It then blocks the caller until
 * receiveResponse delivers the matching ok flag or about 60 seconds pass, and returns false on
 * timeout or interrupt.
 */
package com.melrelia.causetree.element.factory.provider.treeloader;

import com.melrelia.common.utils.EName;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemSender;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for the sender of the tree-delete message
 */
public class TreeDeleteSystemSender implements SystemSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(TreeDeleteSystemSender.class);
	private static final String DELETE_TREE_TOPIC = "delete-tree";
	private static final int MAX_SLEEP_TIME = 60000;

	private volatile Boolean result;
	private SystemEventbusService systemEventbusService;
	private long id;

	public TreeDeleteSystemSender(SystemEventbusService systemEventbusService) {
		this.systemEventbusService = systemEventbusService;
	}

	/**
	 * @param rootName the rootName of the building tree
	 */
	public synchronized boolean deleteTemplateTree(EName rootName) {
		Properties map = new Properties();
		map.put("root-name", rootName);

		// Reset before posting so an answer from an earlier call cannot end this wait;
		// synchronized keeps concurrent calls from overwriting id and result mid-wait.
		result = null;
		id = System.nanoTime();
		systemEventbusService.postEvent(id, this, DELETE_TREE_TOPIC, map);
		int time = 0;
		// Polls every 10 ms; time sums the requested sleeps, allowing at most 6000 rounds.
		while (result == null && time < MAX_SLEEP_TIME) {
			try {
				Thread.sleep(10);
				time += 10;
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		LOGGER.debug(new StringBuilder("Sleep time (ms): ").append(time).toString());

		if (result == null) {
			LOGGER.error("Ok is null");
			return false;
		}
		return result;
	}

	@Override
	public boolean receiveResponse(long id, String method, Properties map) {
		// Answers carrying id 0 or another request's id are refused with false.
		if (id != 0L && this.id == id) {
			result = (Boolean) map.get("ok");
			return true;
		}
		return false;
	}
}

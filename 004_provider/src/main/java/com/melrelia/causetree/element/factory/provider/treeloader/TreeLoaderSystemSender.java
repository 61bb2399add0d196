/*
 * Posts a load-tree event carrying a tree path and copy count on the system event bus. It then
 * blocks until receiveResponse supplies the built tree's root name or about 60 seconds pass, and
 * returns null on timeout or interrupt.
 */
package com.melrelia.causetree.element.factory.provider.treeloader;

import com.melrelia.common.utils.EName;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemSender;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for the sender of the tree-load message
 */
public class TreeLoaderSystemSender implements SystemSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(TreeLoaderSystemSender.class);
	private static final String LOAD_TREE_TOPIC = "load-tree";
	private static final int MAX_SLEEP_TIME = 60000;

	private volatile EName rootName;
	private SystemEventbusService systemEventbusService;
	private volatile long id;

	public TreeLoaderSystemSender(SystemEventbusService systemEventbusService) {
		this.systemEventbusService = systemEventbusService;
	}

	/**
	 * @param treePath to the building tree
	 * @param treeCount is the count for copying the tree
	 * @return the rootName of the building tree
	 */
	public synchronized EName requestTemplateTree(Path treePath, int treeCount) {
		Properties map = new Properties();
		map.put("tree-path", treePath);
		map.put("tree-count", treeCount);

		// Reset before posting; synchronized keeps a second request from replacing id while one is
		// waiting.
		rootName = null;
		id = System.nanoTime();
		systemEventbusService.postEvent(id, this, LOAD_TREE_TOPIC, map);
		int time = 0;
		// With 10 ms steps, the 60000 ms cap allows at most 6000 polls; time counts requested
		// sleeps, not measured time.
		while (rootName == null && time < MAX_SLEEP_TIME) {
			try {
				Thread.sleep(10);
				time += 10;
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		LOGGER.debug(new StringBuilder("Sleep time (ms): ").append(time).toString());

		if (rootName == null) {
			LOGGER.error("RootName is null");
		}
		return rootName;
	}

	@Override
	public boolean receiveResponse(long id, String method, Properties map) {
		// Only the answer to the current request, carrying a non-zero id, is taken.
		if (id != 0L && this.id == id) {
			rootName = (EName) map.get("root-name");
			return true;
		}
		return false;
	}
}

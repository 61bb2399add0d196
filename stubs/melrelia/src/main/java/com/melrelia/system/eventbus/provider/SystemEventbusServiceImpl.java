// Stub: replaces the maker's library com.melrelia.system.eventbus (written from the project's callers).
package com.melrelia.system.eventbus.provider;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;

import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemReceiver;
import com.melrelia.system.eventbus.api.SystemSender;

/** Delivers synchronously, in the poster's thread. */
@Component(immediate = true)
public class SystemEventbusServiceImpl implements SystemEventbusService {

	private final List<SystemReceiver> receivers = new CopyOnWriteArrayList<>();

	@Override
	public void registerReceiver(SystemReceiver receiver) {
		receivers.add(receiver);
	}

	@Override
	public void unregisterReceiver(SystemReceiver receiver) {
		receivers.remove(receiver);
	}

	@Override
	public void postEvent(long id, SystemSender sender, String topic, Properties properties) {
		for (SystemReceiver receiver : receivers) {
			if (receiver.getTopics() == null || !receiver.getTopics().contains(topic))
				continue;
			Properties reply = receiver.receiveSystemEvent(topic, properties);
			if (reply != null && sender != null)
				sender.receiveResponse(id, topic, reply);
		}
	}
}

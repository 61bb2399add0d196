/*
 * Connects one element to the message event bus in both directions. Incoming messages are stamped
 * as delivered, matched against the element's message definitions and dispatched to the element,
 * with the outcome written back as the message status. Outgoing value bundles are checked against
 * the element's configuration and sent as one freshly built message per receiver connection that
 * has that message name activated. Receiving and sending are serialized by two separate fair
 * locks, so a send is not blocked by a receive in progress. Receiver-type elements register on
 * construction, and dispose is the only place that unregisters them.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.MessageSender;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageId;
import com.melrelia.causetree.message.api.MessageServiceException;
import com.melrelia.causetree.message.api.MessageStatus;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.causetree.message.eventbus.api.MessageReceiver;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler implements MessageSender, MessageReceiver {
	private final static Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

	/**
	 * Fair lock, so waiting threads acquire it in arrival order and only one message is processed
	 * at a time.
	 */
	protected final ReentrantLock receiveLock = new ReentrantLock(true);
	protected final ReentrantLock sendLock = new ReentrantLock(true);

	private ElementFactoryImpl factory;
	private Element element;

	public MessageHandler(ElementFactoryImpl factory, Element element) {
		this.factory = factory;
		this.element = element;

		// Only receiver-type elements are registered with the bus; other elements never receive
		// bus messages through this handler.
		if (element.getElementType().isReceiverType()) {
			factory.messageEventbusService.registerMessageReceiver(this);
        }
	}

	/**
	 * Returns the same message instance with its final status; a null message is logged and
	 * returned as null. Runtime exceptions from the element propagate after the lock is released.
	 */
	public Message receiveMessage(Message message) {
		if(message == null) {
			LOGGER.error("message is null");
		} else {
			// Taken before the try so that the finally block only unlocks a lock this thread
			// holds.
			receiveLock.lock();

			MessageStatusEnum messageStatusEnum = MessageStatusEnum.DELIVERED_AT_ELEMENT;
			// The delivered status is set first; computeMessage or the catch blocks below
			// overwrite it with the final outcome.
			message.setMessageStatus(new MessageStatus(messageStatusEnum));

			try {
				computeMessage(message);
			} catch (ValueException ex) {
				LOGGER.error("ValueException", ex);
				messageStatusEnum = MessageStatusEnum.VALUE_VALUE_ERROR;
				message.setMessageStatus(new MessageStatus(messageStatusEnum));

			} catch (ValueTypeException ex) {
				LOGGER.error("ValueTypeException", ex);
				messageStatusEnum = MessageStatusEnum.VALUE_VALUE_TYPE_ERROR;
				message.setMessageStatus(new MessageStatus(messageStatusEnum));

			} finally {
				receiveLock.unlock();
			}
		}

		return message;
	}

	public void sendMessage(ValueBundle valueBundle) {
		// Each call generates a fresh id for the bundle.
		long id = new MessageId().getAsLong();
		sendMessage(id, valueBundle);
	}

	public void sendMessage(Message message) {
		sendMessage(message.getId(), message.getValueBundle());
	}

	/**
	 * Stops silently when there are no receiver connections, and logs and drops names the element
	 * does not define. Otherwise it builds and sends one message per connection that activates the
	 * name. The send lock is held for the whole fan-out.
	 */
	public void sendMessage(long id, ValueBundle valueBundle) {
		sendLock.lock();

		try {

			VName messageName = valueBundle.getName();
			TreeElement treeElement = element.getTreeElement();
			Collection<MessageConnection> messageConnections = treeElement.getReceiverConnections();

			// Returning here still runs the finally block, which releases the send lock.
			if(messageConnections.isEmpty()) {
				//no connections
				return;
			}

			// Checked only after connections exist, so an undefined name is not logged for an
			// element with no receivers.
			boolean success = checkMessage(messageName);
			if(success) {

				// then send message
				ElementPath fromElementPath = treeElement.getElementPath();

				MessageConnection messageConnection;
				Iterator<MessageConnection> iterator = messageConnections.iterator();

				while(iterator.hasNext()) {

					messageConnection = iterator.next();

					// Example: a connection activating messages A and B skips a bundle named C.
					if(!messageConnection.getActivatedMessages().contains(messageName)) {
						//message is not activated for this connection
						continue;
					}

					// A new message object is built for every matching connection, carrying only
					// the sender's element URI and the bundle.
					Message message = factory.messageService.buildMessage(fromElementPath.toElementUri(), valueBundle);
					factory.messageEventbusService.sendMessage(message);
				}

			}

		} catch (MessageServiceException ex) {
			// An exception on one connection ends the loop; messages already sent to earlier
			// connections are not undone.
			LOGGER.error("MessageServiceException", ex);
		} finally {
			sendLock.unlock();
		}
	}

	public DestinationType getDestinationType() {
		return DestinationType.element;
	}

	/**
	 * Recomputed on every call, so it follows the element's current tree path.
	 */
	public URI getDestination() {
		return  element.getTreeElement().getElementPath().toElementUri();
	}

	public void dispose() {
		factory.messageEventbusService.unregisterMessageReceiver(this);
	}

	/**
	 * Looks up the bundle's definition name in the element's message definition map. If found, it
	 * calls the element and stores the returned status; otherwise it marks the message as not
	 * registered. Value exceptions from the element propagate to receiveMessage.
	 */
	private void computeMessage(Message message) throws ValueException,ValueTypeException {
		ValueBundle valueBundle = message.getValueBundle();
		// Without a bundle the element is never called, and the status becomes NO_VALUE_BUNDLE.
		if(valueBundle == null) {
			LOGGER.error("value bundle is null");
			message.setMessageStatus(new MessageStatus(MessageStatusEnum.NO_VALUE_BUNDLE));
			return;
		}

    	VName messageName = valueBundle.getValueDefinitionBundle().getName();
    	ValueDefinitionBundle definition = element.getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(messageName);

        if(definition != null) {
            MessageStatusEnum returnCode = element.callMessage(message);
            MessageStatus messageStatus = new MessageStatus(returnCode);
            message.setMessageStatus(messageStatus);

        } else {
            message.setMessageStatus(new MessageStatus(MessageStatusEnum.MESSAGE_NOT_REGISTRED));
        }
    }

	/**
	 * True only when the element's configuration defines the name; a false result is logged with
	 * the element's name.
	 */
	private boolean checkMessage(VName messageName) {
		boolean success;

		if (!element.getConfigHandler().hasMessageDefinition(messageName)) {
			//no message definition with this name for the element type
			LOGGER.error("message '" + messageName + "' cannot send from element '" + element.getName() +
					"', because message doesn't exist for element type");
			success = false;
		} else {
			success = true;
		}
		return success;
	}

    @Override
	public String toString() {
		return "element: " + element;
	}
}

package com.melrelia.causetree.message.factory.provider;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageId;
import com.melrelia.causetree.message.api.MessageStatus;
import com.melrelia.causetree.message.api.MessageType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;

import java.net.URI;

/**
 * The constructor sets only type, sender and bundle; priority stays 0 because nothing here assigns
 * it, and status stays unset until its setter runs. A request waits for its task at most the
 * timeout, 60 s unless set.
 */
public class MessageImpl implements Message {

    /**
     * Taken from a MessageId (System.nanoTime, raised past the previous id when needed), so
     * within one JVM a later message always gets a larger id.
     */
    private final long id = new MessageId().getAsLong();
    private URI sender;
    private ValueBundle valueBundle;
    private MessageStatus messageStatus;
    private int priority;
    private MessageType messageType;
    private long timeout = 60000;

    public MessageImpl(MessageType messageType, URI sender, ValueBundle valueBundle) {
        this.sender = sender;
        this.messageType = messageType;
        this.valueBundle = valueBundle;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public ValueBundle getValueBundle() {
        return valueBundle;
    }

    @Override
    public VName getName() {
        return valueBundle.getName().copy();
    }

    @Override
    public URI getSender() {
        return sender;
    }

    @Override
    public MessageStatus getLastStatus() {
        return messageStatus;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}

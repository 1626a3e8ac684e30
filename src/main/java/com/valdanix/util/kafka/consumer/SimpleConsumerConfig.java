/*
 * Holds consumer settings: bootstrap servers, client id and group id are kept in fields, not as
 * map entries, and read through the IConsumerConfig getters, while the inherited map is left for
 * other entries.
 */
package com.valdanix.util.kafka.consumer;

import java.util.HashMap;

public class SimpleConsumerConfig extends HashMap<String, Object> implements IConsumerConfig {

    protected String bootstrapServers = null;
    protected String clientId = null;
    protected String groupId = null;

    /**
     * No argument is checked, so a null passes straight through to its getter.
     */
    public SimpleConsumerConfig(String bootstrapServers,String clientId,String groupId) {
        this.bootstrapServers = bootstrapServers;
        this.clientId = clientId;
        this.groupId = groupId;
    }

    @Override
    public String getBootstrapServers() {
        return this.bootstrapServers;
    }


    @Override
    public String getGroupId(){
        return this.groupId;
    }

    @Override
    public String getClientId(){
        return this.clientId;
    }

}

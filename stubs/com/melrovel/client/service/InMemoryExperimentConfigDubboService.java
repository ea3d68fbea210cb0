package com.melrovel.client.service;

import com.melrovel.client.model.ExperimentConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the remote config service and its DB: keeps the configs in memory, by key and type.
 **/
@Service
public class InMemoryExperimentConfigDubboService implements IExperimentConfigDubboService {

    private final Map<String, ExperimentConfig> configs = new ConcurrentHashMap<>();

    @Override
    public ExperimentConfig getExperimentConfigBykeyAndType(String key, Integer type) {
        return configs.get(type + ":" + key);
    }

    @Override
    public void insertExperimentConfig(ExperimentConfig experimentConfig) {
        configs.put(experimentConfig.getType() + ":" + experimentConfig.getKey(), experimentConfig);
    }

    /**
     * A config is stored whole by key and type, so an update stores it as an insert does.
     */
    @Override
    public void updateExperimentConfig(ExperimentConfig experimentConfig) {
        insertExperimentConfig(experimentConfig);
    }
}

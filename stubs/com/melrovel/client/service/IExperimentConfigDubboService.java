package com.melrovel.client.service;

import com.melrovel.client.model.ExperimentConfig;

/**
 * Stand-in for the remote config service's interface (a Dubbo provider in front of the config DB).
 **/
public interface IExperimentConfigDubboService {

    ExperimentConfig getExperimentConfigBykeyAndType(String key, Integer type);

    void insertExperimentConfig(ExperimentConfig experimentConfig);

    void updateExperimentConfig(ExperimentConfig experimentConfig);
}

/*
 * Root of the experiment model: a domain holds the list of layers, matching the {"layers":[...]}
 * JSON the tests store.
 */
package com.melrovel.moses.model.exp;

import java.util.List;

/**
 * @Description 实验域
 **/
public class ExpirementDomain {

    private List<ExpirementLayer> layers;

    public List<ExpirementLayer> getLayers() {
        return layers;
    }

    public void setLayers(List<ExpirementLayer> layers) {
        this.layers = layers;
    }
}

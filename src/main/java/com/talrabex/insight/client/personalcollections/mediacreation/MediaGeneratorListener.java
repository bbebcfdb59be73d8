package com.talrabex.insight.client.personalcollections.mediacreation;

/**
 * Listens to media generation.
 */
public interface MediaGeneratorListener {
}

package com.soldavan.cardsdk.config;

/**
 * Marker of the classes that run against the test parameters.
 */
public interface SysTestParams {
}

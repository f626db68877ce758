package com.aldaria.etcble.data;

/**
 * Created once in the shared state; no member is used.
 */
public class ResultHandler {
}

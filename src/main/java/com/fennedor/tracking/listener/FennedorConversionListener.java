package com.fennedor.tracking.listener;

/**
 * Handed to FennedorTracker.init by the app.
 */
public interface FennedorConversionListener {
}

/*
 * Empty implementation of the single hardware callback, for listeners that extend it and override
 * it only when needed.
 */
package com.talbetro.fragment.requirement;

/**
 * A {@link HardwareRequirementListener} that ignores the event; override it when needed.
 */
public class HardwareRequirementAdapter implements HardwareRequirementListener {

    @Override
    public void onHardwareRequirementsFailed(Object fragment) {
    }
}

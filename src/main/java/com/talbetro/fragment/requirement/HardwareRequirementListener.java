/*
 * Single callback invoked when the device fails the capture fragment's hardware check.
 */
package com.talbetro.fragment.requirement;

/**
 * Told when the device lacks a feature the capture fragment requires; the argument is the fragment.
 */
public interface HardwareRequirementListener {

    void onHardwareRequirementsFailed(Object fragment);
}

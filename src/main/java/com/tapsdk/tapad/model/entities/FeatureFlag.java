/*
 * One named flag of the ad configuration, with its value kept as text.
 */
package com.tapsdk.tapad.model.entities;

public class FeatureFlag {

    public String name;

    public String value;
}

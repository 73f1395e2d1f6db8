package com.smile.enterprise.cti;

/**
 * Marker of device driver classes that ResourceStore.getDeviceDriver loads by name; an
 * implementation needs a public no-argument constructor.
 */
public interface deviceDriver 
{
}

/*
 * Space figures of a volume, converted from the cluster's space object; the test's 100, 60 and 40
 * pass through unchanged.
 */
package com.kt.io.ncs.views.volume;

public class VolumeUsage {
    private long size;
    private long available;
    private long used;

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getAvailable() { return available; }
    public void setAvailable(long available) { this.available = available; }
    public long getUsed() { return used; }
    public void setUsed(long used) { this.used = used; }
}

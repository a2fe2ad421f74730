// Stand-in for the device SDK's tag record, which no registry serves: one tag as the reader
// reports it, its id (EPC in hex), how often it was read and its signal strength.
package com.brivavio.uhf;

import java.util.Objects;

public class EPC {

    String id;
    public int count;
    public int rssi;

    public String getId() {
        return id;
    }

    /** Two records are the same tag when their ids are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof EPC && Objects.equals(id, ((EPC) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

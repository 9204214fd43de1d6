/*
 * Sorts devices in ascending order by comparing their getName values with compareTo.
 */
package com.cyriLio;

import java.util.Comparator;

class NameComparator implements Comparator<Device> {
    public int compare(Device a, Device b)
    {
        return a.getName().compareTo(b.getName());
    }
}

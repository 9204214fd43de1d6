/*
 * Compares two devices by their numeric "signal" value, with the lower number first; a pair where
 * either side lacks a signal compares as equal.
 */
package com.cyriLio;

import java.util.Comparator;

class DescSortComparator implements Comparator<Device> {
    
  @Override
  public int compare(Device a, Device b) {
      if(a.get("signal") != null && b.get("signal")!= null){
          
          // Stored signals may look like "-72.0"; removing ".0" leaves "-72", which
          // Integer.valueOf can parse. For "-72.0" against "-60.0" the result is -72 - (-60) =
          // -12.
          int res1 = Integer.valueOf(a.get("signal").toString().replace(".0", ""));
          int res2 = Integer.valueOf(b.get("signal").toString().replace(".0", ""));
          
          
          return res1-res2;
      }
      return 0;
    }
}

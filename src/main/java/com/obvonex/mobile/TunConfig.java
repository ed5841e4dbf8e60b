/*
 * Holder for a single TUN option, AutoRoute, kept natively and read and set through a native
 * getter and setter on the object behind refnum; equals, hashCode and toString all derive from
 * that one flag, so each of them makes a native call.
 */
package com.obvonex.mobile;

import go.Seq;

import java.util.Arrays;

public final class TunConfig implements Seq.Proxy {
      static { Mobile.touch(); }
    
      public final int refnum;
    
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }
    
      /**
       * Wraps a refnum that already exists natively rather than allocating a new one.
       */
      TunConfig(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
          }
    
      private static native int __New();
    
      public TunConfig() {
            this.refnum = __New();
            Seq.trackGoRef(refnum, this);
          }
    
      public final native boolean getAutoRoute();
      public final native void setAutoRoute(boolean v);
    
      /**
       * Two TunConfig objects are equal exactly when their AutoRoute flags match, whatever their
       * refnums.
       */
      @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof TunConfig)) {
                return false;
            }
            TunConfig that = (TunConfig)o;
                    if (this.getAutoRoute() != that.getAutoRoute())
          return false;
                return true;
          }
    
      @Override public int hashCode() {
            return Arrays.hashCode(new Object[]{
              this.getAutoRoute(),            });
          }
    
      @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("TunConfig").append("{");
                        // Yields TunConfig{AutoRoute:true,} including the trailing comma.
                        b.append("AutoRoute:").append(this.getAutoRoute()).append(",");
                        b.append("}");
            return b.toString();
          }
    }

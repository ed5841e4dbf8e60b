/*
 * Describes one network interface as a record held natively: name, index, MTU, type and the up,
 * loopback, P2P, multicast and metered flags are each read and written through native getters and
 * setters on the object behind refnum. equals, hashCode and toString are built only from those
 * getters, so every comparison or print makes native calls and reflects the current native values.
 * Instances come either from the public constructor, which allocates a fresh native object, or
 * from the package-private one that wraps an existing refnum.
 */
package com.obvonex.mobile;

import go.Seq;

import java.util.Arrays;

public final class NetIf implements Seq.Proxy {
      static { Mobile.touch(); }
    
      public final int refnum;
    
      /**
       * Returns the unchanged refnum after calling Seq.incGoRef; the number itself is final and
       * never changes for the life of the object.
       */
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }
    
      NetIf(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
          }
    
      private static native int __New();
    
      /**
       * Allocates a new native record through __New and registers this proxy for it with
       * Seq.trackGoRef.
       */
      public NetIf() {
            this.refnum = __New();
            Seq.trackGoRef(refnum, this);
          }
    
      public final native String getName();
      public final native void setName(String v);
    
      /**
       * Index and MTU are long on the Java side, so equals compares them with plain != on the
       * primitive values.
       */
      public final native long getIndex();
      public final native void setIndex(long v);
    
      public final native long getMTU();
      public final native void setMTU(long v);
    
      public final native String getType();
      public final native void setType(String v);
    
      public final native boolean getUp();
      public final native void setUp(boolean v);
    
      public final native boolean getLoopback();
      public final native void setLoopback(boolean v);
    
      public final native boolean getP2P();
      public final native void setP2P(boolean v);
    
      public final native boolean getMulticast();
      public final native void setMulticast(boolean v);
    
      public final native boolean getMetered();
      public final native void setMetered(boolean v);
    
      /**
       * Compares all nine fields in order and stops at the first difference; Name and Type are
       * null-safe, so two nulls count as equal while a null and a non-null do not.
       */
      @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof NetIf)) {
                return false;
            }
            NetIf that = (NetIf)o;
                    String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
          if (thatName != null)
            return false;
        } else if (!thisName.equals(thatName)) {
          return false;
        }
                if (this.getIndex() != that.getIndex())
          return false;
                if (this.getMTU() != that.getMTU())
          return false;
                    String thisType = this.getType();
        String thatType = that.getType();
        if (thisType == null) {
          if (thatType != null)
            return false;
        } else if (!thisType.equals(thatType)) {
          return false;
        }
                if (this.getUp() != that.getUp())
          return false;
                if (this.getLoopback() != that.getLoopback())
          return false;
                if (this.getP2P() != that.getP2P())
          return false;
                if (this.getMulticast() != that.getMulticast())
          return false;
                if (this.getMetered() != that.getMetered())
          return false;
                return true;
          }
    
      @Override public int hashCode() {
            // The boolean and long fields are boxed into the array, and Arrays.hashCode mixes them
            // with the two strings, using 0 for a null, so objects equal under equals get the same
            // code.
            return Arrays.hashCode(new Object[]{
              this.getName(),                  this.getIndex(),                  this.getMTU(),                  this.getType(),                  this.getUp(),                  this.getLoopback(),                  this.getP2P(),                  this.getMulticast(),                  this.getMetered(),            });
          }
    
      @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("NetIf").append("{");
                        // Every field, the last one included, is followed by a comma, e.g.
                        // NetIf{Name:eth0,Index:2,...,Metered:false,}.
                        b.append("Name:").append(this.getName()).append(",");
            b.append("Index:").append(this.getIndex()).append(",");
            b.append("MTU:").append(this.getMTU()).append(",");
            b.append("Type:").append(this.getType()).append(",");
            b.append("Up:").append(this.getUp()).append(",");
            b.append("Loopback:").append(this.getLoopback()).append(",");
            b.append("P2P:").append(this.getP2P()).append(",");
            b.append("Multicast:").append(this.getMulticast()).append(",");
            b.append("Metered:").append(this.getMetered()).append(",");
                        b.append("}");
            return b.toString();
          }
    }

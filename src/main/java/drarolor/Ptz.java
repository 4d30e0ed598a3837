/*
 * Wraps an object held on the go.Seq side, known to Java only by an integer refnum that every
 * native method acts on. The public constructor gets a new refnum from __NewPtz, the package
 * constructor wraps one created elsewhere, and both register it with Seq.trackGoRef. The static
 * initializer calls Drarolor.touch() so that Drarolor's _init() has run before any Ptz code.
 */
package drarolor;

import go.Seq;

import java.util.Arrays;

public final class Ptz implements Seq.Proxy {
  static { Drarolor.touch(); }
  
  /**
   * Fixed for the object's lifetime and the only state this class holds.
   */
  private final int refnum;
  
  /**
   * Passes the refnum and this handle to Seq.incGoRef, then hands the same refnum back to the
   * caller.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public Ptz(String host, String user, String pass) { this.refnum = __NewPtz(host, user, pass); Seq.trackGoRef(refnum, this); }
  
  Ptz(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public native String getVideoUrl(boolean main);
  
  public native void smallFocus(double factor) throws Exception;
  
  public native void bigFocus(double factor) throws Exception;
  
  public native void smallIris(double factor) throws Exception;
  
  public native void bigIris(double factor) throws Exception;
  
  public native void iris(long index, double position) throws Exception;
  
  public native void zoomStop() throws Exception;
  
  public native void smallZoom(double factor) throws Exception;
  
  public native void bigZoom(double factor) throws Exception;
  
  public native void up(double degreePerSecond) throws Exception;
  
  public native void down(double degreePerSecond) throws Exception;
  
  public native void left(double degreePerSecond) throws Exception;
  
  public native void right(double degreePerSecond) throws Exception;
  
  public native void leftUp(double degreePerSecond) throws Exception;
  
  public native void rightUp(double degreePerSecond) throws Exception;
  
  public native void leftDown(double degreePerSecond) throws Exception;
  
  public native void rightDown(double degreePerSecond) throws Exception;
  
  public native void panTiltStop() throws Exception;
  
  public native String presetList() throws Exception;
  
  public native String presetSet(String presetToken, String presetName) throws Exception;
  
  public native void presetCall(String presetToken) throws Exception;
  
  private static native int __NewPtz(String host, String user, String pass);
  
  @Override
  public boolean equals(Object o) {
    // No fields are compared, so any Ptz equals any other Ptz, whatever refnum each holds.
    if (o == null || !(o instanceof Ptz)) {
      return false;
    }
    Ptz that = (Ptz)o;
    return true;
  }
  @Override
  public int hashCode() {
    // Hash of an empty array, identical for every instance, which keeps it consistent with equals.
    return Arrays.hashCode(new Object[] {});
  }
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Ptz").append("{");
    return b.append("}").toString();
  }
}

/*
 * Static native entry points implemented outside Java through the go.Seq binding; the class cannot
 * be instantiated. Its static initializer calls Seq.touch() before _init(), so go.Seq is
 * initialized before _init() runs.
 */
package drarolor;

import go.Seq;

public abstract class Drarolor {
  
  private Drarolor() {} // uninstantiable
  
  private static native void _init();
  
  public static native boolean checkAuth(String host, String user, String pass);
  
  public static native boolean checkFocus(String host, String user, String pass);
  
  public static native boolean checkIris(String host, String user, String pass);
  
  public static native boolean checkOnvif(String host);
  
  public static native boolean checkZoom(String host, String user, String pass);
  
  public static native String getDevices(String timeout);
  
  public static native boolean hasPtz(String host, String user, String pass) throws Exception;
  
  public static native Ptz newPtz(String host, String user, String pass) throws Exception;
  
  public static native Ptz newVideoPtz(String host, String user, String pass) throws Exception;
  
  public static native boolean ping(String host);
  
  /**
   * Empty on purpose: invoking it forces Drarolor's static initializer to have run, as Ptz's
   * static block does.
   */
  public static void touch() {}
  
  static {
    Seq.touch();
    _init();
  }
}

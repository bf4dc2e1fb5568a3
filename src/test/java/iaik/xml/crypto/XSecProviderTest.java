/*
 * Tests XSecProvider as a JCA provider: its singleton instance, where it is registered in the
 * Security provider list, the delegation table that chooses which provider serves an algorithm
 * (optionally per purpose), and the hooks that replace system property reads and class loading.
 * Every test changes global state, such as the provider list, system properties, static fields or
 * hooks, and undoes it in finally blocks so that later tests in the JVM start clean. The
 * delegation test runs on its own thread with a new context class loader.
 */
package iaik.xml.crypto;

import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider.Purpose;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.junit.jupiter.api.Test;

/** The provider: registration, delegation lookups and the property and class hooks. */
class XSecProviderTest {

  /**
   * Same key form as the provider's own properties: the service type, a dot, then the algorithm
   * URI.
   */
  static final String C14N = "TransformService." + CanonicalizationMethod.INCLUSIVE;

  @Test
  void constructionAndAddAsProvider() throws Exception {
    XSecProvider p = new XSecProvider();
    // Constructing the provider makes it the instance that getInstance returns.
    assertSame(p, XSecProvider.getInstance());
    assertEquals("iaik.xml.crypto.alg.transform.C14NTransformService", p.getProperty(C14N));
    assertNotNull(p.getService("TransformService", CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS));
    // Registration puts XSecProvider directly before the XMLDSig provider and also registers IAIK.
    XSecProvider.addAsProvider(false);
    try {
      List names = Arrays.stream(Security.getProviders()).map(Provider::getName).toList();
      assertEquals(names.indexOf("XMLDSig") - 1, names.indexOf(XSecProvider.NAME));
      assertNotNull(Security.getProvider("IAIK"));
      // what only IAIK holds goes to IAIK, unless JCA is preferred
      assertEquals("IAIK", XSecProvider.getDelegationProvider("MessageDigest.WHIRLPOOL"));
      System.setProperty("iaik.xml.crypto.XSecProvider.preferIAIKoverJCA", "false");
      assertNull(XSecProvider.getDelegationProvider("MessageDigest.WHIRLPOOL"));
    } finally {
      System.clearProperty("iaik.xml.crypto.XSecProvider.preferIAIKoverJCA");
      // Both providers leave the list, so the next test registers them again from scratch.
      Security.removeProvider(XSecProvider.NAME);
      Security.removeProvider("IAIK");
      // later tests in this JVM see no IAIK preference
      java.lang.reflect.Field iaik = XSecProvider.class.getDeclaredField("iaikProvider");
      iaik.setAccessible(true);
      iaik.set(null, null);
    }
  }

  /** Delegations are kept per context class loader, so each run gets a fresh loader. */
  static void withFreshLoader(Runnable body) throws Throwable {
    // A lambda cannot assign a local variable, so the thread reports its failure through this
    // one-element array.
    Throwable[] failure = new Throwable[1];
    Thread t = new Thread(() -> {
      try {
        body.run();
      } catch (Throwable e) {
        failure[0] = e;
      }
    });
    // An empty URLClassLoader is a new loader identity, so this body sees no delegations set under
    // other loaders.
    t.setContextClassLoader(new URLClassLoader(new URL[0]));
    t.start();
    t.join();
    // The failure is rethrown only after join, so an assertion error thrown in the thread still
    // fails the test.
    if (failure[0] != null) throw failure[0];
  }

  @Test
  void delegationPrecedence() throws Throwable {
    withFreshLoader(() -> {
      try {
        Provider sun = Security.getProvider("SUN");
        Purpose sign = Purpose.SignaturePurpose.SIGN, verify = Purpose.SignaturePurpose.VERIFY;
        // a first delegation to "the first provider found" means no delegation
        XSecProvider.setDelegationProvider(C14N, XSecProvider.FirstProviderFound);
        // Asking with a null purpose gives the XSecProvider instance itself, while an algorithm
        // without any entry gives null.
        assertSame(XSecProvider.getInstance(), XSecProvider.getDelegationProvider(C14N, null));
        assertNull(XSecProvider.getDelegationProvider("TransformService.urn:none"));
        XSecProvider.setDelegationProvider(C14N, "SunRsaSign");
        assertEquals("SunRsaSign", XSecProvider.getDelegationProvider(C14N));
        XSecProvider.setDelegationProvider(C14N, sun, sign);
        assertSame(sun, XSecProvider.getDelegationProvider(C14N, sign));
        // A Provider set for SIGN answers only SIGN lookups, and VERIFY still falls back to the
        // provider named for the whole algorithm.
        assertEquals("SunRsaSign", XSecProvider.getDelegationProvider(C14N, verify).getName());
        XSecProvider.setDelegationProvider(C14N, null, sign);
        // Clearing the SIGN entry gives XSecProvider for SIGN, not the name-level SunRsaSign.
        assertSame(XSecProvider.getInstance(), XSecProvider.getDelegationProvider(C14N, sign));
        XSecProvider.setDelegationProvider(C14N, "NoSuchProvider");
        // A provider name that is not installed makes the lookup throw instead of returning null.
        assertThrows(NoSuchAlgorithmWithCauseException.class, () -> XSecProvider.getDelegationProvider(C14N));
        XSecProvider.setDelegationProvider(C14N, sun, null);
        assertSame(sun, XSecProvider.getDelegationProvider(C14N, null));
        XSecProvider.setDelegationProvider(C14N, null, null);
        // Clearing with a null purpose also leaves SIGN lookups with XSecProvider.
        assertSame(XSecProvider.getInstance(), XSecProvider.getDelegationProvider(C14N, sign));
      } catch (Exception e) {
        // Runnable cannot throw checked exceptions, so they are wrapped here and then rethrown by
        // withFreshLoader.
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  void propertyAndClassHooks() throws Exception {
    Map props = new HashMap();
    // While this hook is set, property reads and writes go to the map instead of System.
    XSecProvider.setSysPropertyHook(new XSecProvider.SysPropertyHook() {
      public String setProperty(String key, String value) {
        return (String) props.put(key, value);
      }

      public String getProperty(String key, String defaultValue) {
        return (String) props.getOrDefault(key, defaultValue);
      }
    });
    try {
      XSecProvider.setSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation", "TRUE");
      // The value TRUE in upper case still reads as true.
      assertTrue(XSecProvider.lateAlgorithmProxyInstantiation());
      assertNull(System.getProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation"));
    } finally {
      XSecProvider.setSysPropertyHook(null);
    }
    // Once the hook is gone the property is read from System, where it is unset, so the result is
    // false.
    assertFalse(XSecProvider.lateAlgorithmProxyInstantiation());
    XSecProvider.setClassForNameHook(name -> String.class);
    try {
      // The hook answers any name, here with String for a class that does not exist.
      assertSame(String.class, XSecProvider.classForName("no.Such"));
    } finally {
      XSecProvider.setClassForNameHook(null);
    }
    assertThrows(ClassNotFoundException.class, () -> XSecProvider.classForName("no.Such"));
  }
}

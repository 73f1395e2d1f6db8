/*
 * Checks server certificate chains against PKCS12 CA stores, then checks that the leaf certificate
 * names the connected host. A static initializer loads each store from the classpath, or else from
 * the user's home directory. It builds one platform X509 trust manager per store and pools their
 * issuers, and every instance shares these. checkServerTrusted first needs one pooled manager to
 * accept the chain, then matches the leaf's CN, resolved addresses and subject alternative names
 * against the address given to the constructor.
 */
package com.smile.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import smile.util.ResourceStore;

public class TrustManager 
       implements X509TrustManager
{
  /**
   * One manager per keystore that loaded; filled only by the static initializer and read by every
   * instance.
   */
  private static List<X509TrustManager> pkixTrustManagers;
  private static X509Certificate[] acceptedIssuers;
  /**
   * True only when the noverifycert system property is exactly "true"; it turns a rejected chain
   * into a log entry, but the host-name check still runs.
   */
  private static boolean noVerifyCert;
  private InetAddress  serverAddress;
  
  static 
  {
    String[] ksFiles = new String[] 
                      {
                       "security/cacert.p12",
                       "security/cacerts.p12"
                      };
    char[] ks_password = new char[] {}; 
    pkixTrustManagers = new ArrayList<X509TrustManager>();
    Vector<X509Certificate> issuers = new Vector<X509Certificate>(); 
    for (int i=0;i<ksFiles.length;i++)
    {
      try
      {
        // A store found in neither place yields null and is skipped; any exception is logged and
        // the next file is still tried.
        KeyStore ks = getkeyStore(ksFiles[i],ks_password);
        if (ks != null)
        {
          TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
          tmf.init(ks);
          X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
          X509Certificate[] icerts = trustManager.getAcceptedIssuers();
          for (int j=0;j<icerts.length;j++)
            issuers.add(icerts[j]);
          pkixTrustManagers.add(trustManager);
        }
      } 
      catch (Throwable e)
      {
        ResourceStore.error("TrustManager",e);
      }
    }
    acceptedIssuers = new X509Certificate[issuers.size()];
    issuers.copyInto(acceptedIssuers);
    noVerifyCert = "true".equals(System.getProperty("noverifycert"));
    ResourceStore.toLog("TrustManager acceptedIssuers "+acceptedIssuers.length+" pkixTrustManagers="+pkixTrustManagers.size()+" noverifycert="+noVerifyCert);
  }

  public TrustManager(InetAddress iaddress)
  {
  	serverAddress = iaddress;
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType) 
                          throws CertificateException
  {
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) 
                 throws CertificateException
  {
	 boolean trusted = false;
   // The chain is trusted as soon as one store accepts it; exceptions from the other stores are
   // discarded.
   for (int i=0;i<pkixTrustManagers.size();i++)
    try
    {
      pkixTrustManagers.get(i).checkServerTrusted(chain,authType);
      trusted = true;
      break;
    }
    catch (Throwable e)
    {
    }
    if (!trusted)
    {
      String err = "certificate chain: {";
      for (int i=0;i<chain.length;i++)
      	err += " ["+chain[i].getSubjectX500Principal().getName()+"] ";
      err += "}";
      ResourceStore.toLog(err);
      if (!noVerifyCert)
        throw new CertificateException(err);
    }
    
    String    serverName = serverAddress.getHostName();
    int       n;
    X509Certificate cert = chain[0];
    String name = cert.getSubjectX500Principal().getName();

    // One-pass loop used as a breakable block: a subject without CN= jumps straight to the
    // mismatch exception, so alternative names are consulted only when a CN exists; every match
    // returns.
    do
    { 
      n = name.indexOf("CN=");
      if (n == -1)
        break;
      // Takes the text after the first CN= up to the next comma, e.g. "CN=host.example,O=Org"
      // gives "host.example".
      String cn = name.substring(n+3);
      n = cn.indexOf(',');
      if (n != -1)
        cn = cn.substring(0,n);  
      
      cn.trim();
      ResourceStore.toLog("cn="+cn+" serverName="+serverName+" serverAddress="+serverAddress+" host="+serverAddress.getHostAddress());
      if (cn.equals(serverName) ||
          cn.equals(serverAddress.getHostAddress()))
        return;
        
      // "*.example.com" accepts "a.example.com", and "a.b.example.com" as well through endsWith,
      // while bare "example.com" matches through equals.
      if (cn.startsWith("*."))
      {
        if (serverName.endsWith(cn.substring(1)) ||
            serverName.equals(cn.substring(2)))
            return;
      }
      // Resolving the CN can do DNS lookups; an unresolvable name is logged and matching continues
      // with the alternative names.
      try
      {
        InetAddress inetAddress = InetAddress.getByName(cn);
        if (serverAddress.equals(inetAddress))
          return;
          
        // Also accepts a CN that resolves to any address of the server name, not only the
        // connected one.
        InetAddress[] addresses = InetAddress.getAllByName(serverName);
        for (int k=0;k<addresses.length;k++)
        {
          ResourceStore.toLog("cn="+cn+" serverName="+serverName+" inetAddress="+inetAddress+" host="+addresses[k]);
          if (addresses[k].equals(inetAddress))
            return;     
        }  
      }
      catch (UnknownHostException e)
      {
        ResourceStore.toLog(e.toString());
      }
    
      Collection<List<?>> alternativeNames = cert.getSubjectAlternativeNames();
      if (alternativeNames != null)
      { 
        Iterator<List<?>> itr = alternativeNames.iterator(); 
        for (;itr.hasNext();)
        {
          List list = itr.next();
          // Each entry is a two-element list of type and value; only the value's string form is
          // compared, using the same wildcard rule as the CN.
          String altName = list.get(1).toString();    
          if (altName.equals(serverName) ||
              (altName.startsWith("*.") && 
              (serverName.endsWith(altName.substring(1)) ||
              serverName.equals(altName.substring(2)))))
            return;
        }
      }  
    } while (false);
    throw new CertificateException("Target host name "+serverName+" does not match CN from the server certificate ("+name+")");
  }
  
  public X509Certificate[] getAcceptedIssuers() 
  {
    return acceptedIssuers;
  }
  
  /**
   * The classpath resource wins; the file under user.home is read only when the jar lookup returns
   * null, which includes a failed load.
   */
  public static KeyStore getkeyStore(String ksFile,char[] ks_password) throws Exception
  {
    KeyStore keyStore = loadkeyStoreFromJar(ksFile,ks_password);
    if (keyStore == null)
      keyStore = loadkeyStore(ksFile,ks_password);
    return keyStore;  
  }  

  public static KeyStore loadkeyStoreFromJar(String ksFile,char[] password)
  {
    try
    {
      InputStream input = TrustManager.class.getClassLoader().getResourceAsStream(ksFile);
      if (input == null)
        return null;
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(input,password);
      input.close(); 
      return keyStore;  
    }
    catch (Exception ex)
    {
      // Failures are printed and returned as null, which sends getkeyStore on to the home
      // directory.
      ex.printStackTrace();
    }
    return null;
  }
    
   public static KeyStore loadkeyStore(String ksFile,char[] password) throws Exception
   {
    File keystoreFile = new File(System.getProperty("user.home"),ksFile);
    if (!keystoreFile.exists())
      return null;
    
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    
    InputStream input = new FileInputStream(keystoreFile);
    keyStore.load(input,password);
    input.close();

    return keyStore;
  }
}

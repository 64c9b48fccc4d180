/*
 * Wraps the JPS security services to read a keystore's trusted-certificate aliases, export a
 * keystore as a JKS file, fetch password credentials and read keystore properties. The two
 * keystore methods build a fresh JPS context on every call. The credential and property methods
 * share one context, created on first use and cached. Every checked JPS or I/O failure is rethrown
 * wrapped in a RuntimeException, so callers see no checked exceptions.
 */
package oracle.imaging.security.opss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Map;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.security.jps.service.keystore.KeyStoreBeanService;
import oracle.security.jps.service.keystore.KeyStoreService;

public class CSFManager {

    public static final String MAPNAME = "oracle.wsm.security";

    /**
     * Exported files go under this directory; if DOMAIN_HOME is unset, the getenv result is null
     * and the prefix starts with "null".
     */
    private static final String JPS_CONFIG_DIR = System.getenv("DOMAIN_HOME") + "/config/fmwconfig";

    /**
     * Shared by the credential and property lookups. It is only assigned inside the synchronized
     * getContext, so concurrent first calls create a single context.
     */
    private static JpsContext jpsContext = null;

    private static synchronized JpsContext getContext() throws JpsException{
        if(jpsContext == null){
            JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
            jpsContext = ctxFactory.getContext();            
        }
        return jpsContext;
    }

    public static ArrayList<String> getAliasNames(String connectionAlias, 
                                                  String stripeName, 
                                                  String keystoreName, 
                                                  String keyStorePassword) {
        try {
            JpsContextFactory ctxFactory  = JpsContextFactory.getContextFactory();
            JpsContext ctx = ctxFactory.getContext();
            KeyStoreService ks =
                (KeyStoreService)ctx.getServiceInstance(KeyStoreService.class);
            KeyStoreBeanService kbs = (KeyStoreBeanService)ks;
            String[] alias =
                kbs.listAliases(stripeName, keystoreName, keyStorePassword.toCharArray(),
                                "TrustedCertificate");
            // The connection alias always comes first, followed by the certificate aliases in the
            // order listed. For example, connection alias "c" with trusted aliases ["a","b"] gives
            // ["c","a","b"], so the capacity is the alias count plus one.
            ArrayList<String> aliasArray = new ArrayList<String>(alias.length+1);
            aliasArray.add(connectionAlias);
            for (String ali : alias) {
                aliasArray.add(ali);
            }
            return aliasArray;
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }
    }

    public static void exportJKSFile(String stripeName, 
                                     String keystoreName, 
                                     String keyStorePassword,
                                     ArrayList<String> aliasNames,
                                     ArrayList<char[] > keyPwdArray, 
                                     String keystoreFileName) {
        try {
            JpsContextFactory ctxFactory  = JpsContextFactory.getContextFactory();
            JpsContext ctx = ctxFactory.getContext();
            KeyStoreService ks =
                (KeyStoreService)ctx.getServiceInstance(KeyStoreService.class);
            KeyStoreBeanService kbs = (KeyStoreBeanService)ks;
            // aliasNames and keyPwdArray are handed straight to the export call, which selects the
            // entries to include and the passwords for them.
            byte[] exportedStoreBytes =
                kbs.exportKeyStore(stripeName, keystoreName,
                                   keyStorePassword.toCharArray(), aliasNames, keyPwdArray,
                                   "JKS");
            // The file name is appended with no separator, so it must carry its own leading slash;
            // "/trust.jks" yields ".../config/fmwconfig/trust.jks".
            File fStore = new File(JPS_CONFIG_DIR + keystoreFileName);
            // When the export returns null, nothing is written and the method returns normally.
            if (exportedStoreBytes != null) {
                FileOutputStream fOutput = new FileOutputStream(fStore);
                fOutput.write(exportedStoreBytes);
                fOutput.close();
            }
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }catch(IOException iex){
            // Write failures are rethrown unchecked so callers know the file was not written;
            // the stream is not closed if write throws.
            throw new RuntimeException(iex);
        }

    }

    /**
     *  Get credentials from the "oracle.wsm.security" map.  
     */
    public static PasswordCredential getCSFCredential(String csfKey) {
        try {
            final CredentialStore cs = (CredentialStore)getContext().getServiceInstance(CredentialStore.class);

            // The lookup runs privileged with a null context, so it is checked only against this
            // class's own permissions, not its callers'. The store is refreshed before each read
            // so that recent changes to the store are seen.
            Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
                public Credential run() throws CredStoreException {
                    cs.refresh();
                    return cs.getCredential(MAPNAME, csfKey);
                }
            }, null);


            PasswordCredential pwdCred = null;
            // A credential of any other type, or no credential at all, gives null, so callers must
            // check the result.
            if (cred instanceof PasswordCredential) {
                pwdCred = (PasswordCredential)cred;
            }
            return pwdCred;
        } catch (PrivilegedActionException e) {
            // The cast holds because run declares CredStoreException as its only checked
            // exception.
            CredStoreException ce = (CredStoreException) e.getException();
            throw new RuntimeException(ce);
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     *  Get credentials from a specified  map.  
     */
    public static PasswordCredential getCSFCredential(String csfKey, String csfMap) {
        try {
            final CredentialStore cs = (CredentialStore)getContext().getServiceInstance(CredentialStore.class);

            Credential cred = AccessController.doPrivileged(new PrivilegedExceptionAction<Credential>() {
                public Credential run() throws CredStoreException {
                    cs.refresh();
                    // Same lookup as the single-argument overload, but in the caller's map instead
                    // of MAPNAME.
                    return cs.getCredential(csfMap, csfKey);
                }
            }, null);


            PasswordCredential pwdCred = null;
            if (cred instanceof PasswordCredential) {
                pwdCred = (PasswordCredential)cred;
            }
            return pwdCred;
        } catch(RuntimeException e){
            throw e;
        } catch (PrivilegedActionException e) {
            CredStoreException ce = (CredStoreException) e.getException();
            throw new RuntimeException(ce);
        } catch (JpsException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String,String> getKeystoreProperties() {
        Map<String,String> props;
        
        KeyStoreService cs;
        try {
            cs = (KeyStoreService)getContext().getServiceInstance(KeyStoreService.class);
           // Because the catch takes every Exception, runtime failures here are wrapped again as
           // well.
           props = cs.getProperties();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }  
        return props;
    }


}

package es.dravaza.conanmobile.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import es.dravaza.conanmobile.beans.Application;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.utils.HashUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds one bean per installed package and flags preinstalled packages whose APK hash is in the
 * lists below. Results found by searchDangSysApp pile up in the two result maps. Nothing in this
 * class clears them, so repeated scans add to earlier ones.
 */
public class AppInfoUtils {

    private static final String LOGTAG = "AppInfoUtils";

    private final PackageManager packageManager;

    private final boolean searchSystemApps;

    /**
     * Array con la lista de paquetes de aplicaciones del sistema sospechosos.
     */
    private static final String[] SYSTEM_DANGEROUS_PKGNAMES = {"com.adups.fota","com.adups.fota.sysoper"};

    /**
     * Array con la lista de hashes de aplicaciones del sistema sospechosas del paquete com.adups.fota.
     */
    private static final String[] SYSTEM_SUSPICIOUS_HASHES_FOTA = {"09D497B66D3ED5273B084DB4E2397FBE", "27A3F292E6A2E68D65D04BCA6BD835F3", "3597DA46209473E6B801B5D45EA081D5",
            "948C547071F7576561975E935490716E", "C6C1A8CE288A2BAFE5D1AD2D0AB0D898", "CB1FF4D7B6441807AF79C9703FA0CF79",
            "DF764651AF3ED6B9E750AD72E5E07BF1", "F4FD86845B64C71F6C74BEE52AF8DBF6", "69DFB12815111CC19D68D8612A1CB8D9",
            "019699AAD9F20AA9A0CC19E9B4A61E9C", "EDD2C3DD73BB9B801254CB49E4B1DC54", "232B781E1EA6448D9C720E5A65B2D700",
            "CDCFD2B68C9196E0192DF60DDD13E30D", "0540741DA94C948AEA5363803BC16455", "58EDB25FB4E59BB2BF49F0007701E5B4",
            "5D41F1E63E3548D4E3B867193C10BE4B", "6D4684F61375F5437756AF141CB35EB7", "9046AD0A7FC97F61C1D33078E6854275"};

    /**
     * Array con la lista de hashes de aplicaciones del sistema sospechosas del paquete com.adups.fota.sysoper.
     */
    private static final String[] SYSTEM_SUSPICIOUS_HASHES_FOTA_SYSOPER = {};

    /**
     * Array con la lista de hashes de aplicaciones del sistema maliciosas del paquete com.adups.fota.
     */
    private static final String[] SYSTEM_MALICIOUS_HASHES_FOTA = {"D176E85B81E08C829D13C1616BF316C1", "3143CC27B72925FA297E6711BDC1A19E", "739E712B42AFF433F14F81CB23EF3D91",
            "92F0178125BC2208DD828C261CAAEF0E", "CC6E4E699B48F6369BC4B2ACDAF5DDAF", "C57590B178C1749091C82BF43318F9D9",
            "24AD72DC047177DD1FC2E6D4C10CC7EF", "2EE9381565FB0B72157D83A6F074275A", "1413456A0283B007E8BF387540AE556A",
            "14E5B45B6EDA3CA2399E453C48D7E333", "185C9DDC495F01CF3BC9008E07C4C9FC", "18F62D08D02D90691B5C6AB9EA709088",
            "1BAD9A6259CB2C518AAD4E5E5E314B91", "20A50EAC2E882D3B606AFF137AA579A4", "280FC6BC5EEC0E3E7586BF0972B81936",
            "28F057FFF9199FB188EF39E6AE021489", "2B67F8DA651C16E5CA9FE5165B357A2D", "33C75948E1D3767F1672161463A89D08",
            "34CB119D3E3F1CE3693041A776A96A85", "37FDCAC0B2847016C6154ED073488425", "3A28079865AAE039B2DDB97247230A97",
            "3A33CBBF0C488841D0599C6C4FC61151", "3E86C07180E9B01A34B324E28F16FB2F", "440E5800491AC647584D8A45243ABE57",
            "47BBDE7857F4FAFF7604747631A2EEA4", "4F3812AAC0B3BF075AACBF5CDE9733A0", "4F3F16F3D86F72D94D7FD3AC97A5AFE4",
            "5A8384D5405CA81796802DA7E4362274", "5DC1F72450FE4F8FFEF2999FF0A76B4B", "62E52E33F0E4017C8AC7AF4562E7605C",
            "636A070E906EDE176E352F214DB18B6F", "64F54509524E53E733A165C36F580D82", "65CD18D38EFB651AEB389A06015A2DD3",
            "6DAFD0043BA24096A7DB44326FDCE9CD", "6EE05C08952E88A098442821A175A9E8", "703B9ACBE45112C9D6AF49E501688467",
            "72A7B2C4DA6997A7292AA4B1E405D6B8", "74BC99529DC71D7A146ECBD90E8BFA6D", "76A9D7BDFEA80858A5AAEC963B997C98",
            "846C333A0C1B8707CC19EED3EE8C1E4E", "8472CCD4D067B5D90D6245E3D74CC0CF", "84A7FDA99E98CCECA2DB00E920B2AFBA",
            "91F908D25E548D4C4087ADC4BB84EA6C", "93C3C9F429CCA86517E63A207E0A5B41", "95922C022F452658D0D5B7643FA8135D",
            "98120013532CCDDF5CCAF32145E595ED", "9CB737EF03195EAADB0D871380EDC5A6", "9D914151814B6A4D0E1666EC80952CB2",
            "A2EDDF2A0C7FDA87F9A2F764D13D7606", "A45C5DC1C5BE3EBF59BF7367A55B6633", "A7E69C7E75734629769B43538A4A2111",
            "B06B047F0C31CAE43367CF3D85ADBA9F", "B920797F41D9DE73D4B1CC1C4ABFE582", "B959EFFFF26940023EAFF72564EDAC1B",
            "BB880605B41932E12B4E2C1CF7CBFD51", "BC8C4AE241C331955CB2327625C29A72", "BD974D1185B5D746CDC79D70209BE0B8",
            "BF10AD2D0BE588FA523B9D00C8B5FD36", "C591C50BBC8B80A5E0DFD8E86623DB03", "CA99626653072C8ABD64EF2C11878184",
            "CF4770C32C69FD59FCC584D4174C436F", "D387AD3CB87C522677008110BA826CB6", "DF5847F395AE343EAEE4E11399E27D33",
            "DFC9BA35A0453E1F62EBBD5F51699346", "E1C5ED31A5A0AFF98746988F0BDB3B6C", "EA2388C2B59683DA179839297806889C",
            "FBF49D5084D474664A96C46924DBF889", "AC3259D3E2DEAEA38287D2F53325546F"};

    /**
     * Array con la lista de hashes de aplicaciones del sistema maliciosas del paquete com.adups.fota.sysoper.
     */
    private static final String[] SYSTEM_MALICIOUS_HASHES_FOTA_SYSOPER = {"73538DFCA8B16261621A4119F9B1EFB2","0C1933001E883DCE19985AEDCD4AD0CE"};

    /**
     * Map con las aplicaciones del sistema que se ha detectado maliciosas
     */
    private Map<String, Application> maliciousSystemApps;

    /**
     * Map con las aplicaciones del sistema que se han detectado sospechosas
     */
    private Map<String, Application> suspiciousSystemApps;

    /**
     * Map con la lista total de aplicaciones del sistema potencialmente malicioso
     */
    private Map<String, String[][]> dangerousSystemApps;

    /**
     * Constructor
     *
     * @param searchSysApps Debe buscarse en el listado de aplicaciones del sistema.
     * @param packageManager PackageManager usado para obtener las aplicaciones.
     */
    public AppInfoUtils(final boolean searchSysApps, final PackageManager packageManager){

        // TreeMaps keep entries ordered by package name. A second put for the same package
        // replaces the first.
        maliciousSystemApps = new TreeMap<String, Application>();
        suspiciousSystemApps = new TreeMap<String, Application>();
        dangerousSystemApps = new TreeMap<String, String[][]>();

        this.searchSystemApps = searchSysApps;
        this.packageManager = packageManager;

        //Rellenamos el map "dangerousSystemApps" con las listas de hashes (posibles malware) tipificados según el nombre del paquete
        String[][] listmd5_pkgname1 = new String[][]{SYSTEM_SUSPICIOUS_HASHES_FOTA, SYSTEM_MALICIOUS_HASHES_FOTA};
        // Order inside each pair matters: index 0 is the suspicious list and index 1 the malicious
        // list. searchDangSysApp turns that position into the level. The sysoper suspicious list
        // is empty, so that package can only come out as malicious.
        String[][] listmd5_pkgname2 = new String[][]{SYSTEM_SUSPICIOUS_HASHES_FOTA_SYSOPER, SYSTEM_MALICIOUS_HASHES_FOTA_SYSOPER};

        // Keys must match SYSTEM_DANGEROUS_PKGNAMES, ignoring case, or the package is never
        // checked against its hashes.
        this.dangerousSystemApps.put("com.adups.fota", listmd5_pkgname1);
        this.dangerousSystemApps.put("com.adups.fota.sysoper", listmd5_pkgname2);

    }

    /**
     * Comprueba si el ApplicationInfo corresponde con una aplicación del sistema.
     * @param info ApplicationInfo a comprobar
     * @return <b>true</b> si es una aplicación del sistema o <b>false</b> si no lo es.
     */
    private final boolean isSystemPackage(final ApplicationInfo info) {
        // The mask leaves either 0 or the FLAG_SYSTEM bit, so only that bit decides the result.
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
    }

    /**
     * Crea un bean
     * @param pi PackageInfo de la aplicación
     * @return La aplicación convertida a un bean.
     */
    private final Application createAppBean(final PackageInfo pi) {
        // pi.signatures is filled only when the PackageInfo was fetched with GET_SIGNATURES, as
        // both callers here do.
        final List<String> signatures = new ArrayList<String>();
        Signature sigs[] = pi.signatures;
        for(Signature s : sigs) {
            // One SHA-1 string per signing certificate, in the order the platform returns them.
            signatures.add(HashUtils.stringtoSHA1(s.toByteArray()));
        }
        String md5 = null;
        try {
            // Checksum of the whole APK file. On any failure the error is logged and the bean gets
            // a null checksum instead of failing.
            md5 = HashUtils.getSHA1Checksum(pi.applicationInfo.sourceDir);
        } catch (Exception e) {
            ComLog.e(LOGTAG, "Problema de acceso", e);
        }
        Application anApplication = new Application(pi.packageName, null, signatures,
                pi.versionCode, null, null, md5, pi.sharedUserId, packageManager.getInstallerPackageName(pi.packageName),
                pi.versionName);
        return anApplication;
    }

    public final Map<String, Application> getAllApplications() {
        final Map<String, Application> applications = new TreeMap<String, Application>();

        final List<PackageInfo> packs = this.packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (final PackageInfo pi : packs) {

            // Three cases. A system package is kept when system search is on. A non-system package
            // is always kept. A system package with search off is kept only if its hash is listed.
            // The single & evaluates both operands.
            if (isSystemPackage(pi.applicationInfo)& this.searchSystemApps) {
                applications.put(pi.packageName, createAppBean(pi));
            } else if (!isSystemPackage(pi.applicationInfo)) {
                applications.put(pi.packageName, createAppBean(pi));
            }else{
                searchDangSysApp(pi,applications);
            }
        }

        return applications;
    }

    /**
     * Método que detecta, entre el listado de aplicaciones del sistema, posibles aplicaciones maliciosas.
     * Detectando y almacenando por separado los posibles paquetes internamente para los casos:
     * 1) aplicaciones sospechosas (primera lista de hashes del paquete)
     * 2) aplicaciones maliciosas (segunda lista de hashes del paquete)
     * @param pi PackageInfo del paquete que se compara con el conjunto de listas de paquetes maliciosos y sospechosos
     * @param applications Mapa donde se almacenan las aplicaciones detectadas (tanto en maliciosos como en listas de sospechosos)
     */
    private void searchDangSysApp(final PackageInfo pi, final Map<String, Application> applications){
        // Matching against the list ignores case.
        String pkgName = pi.applicationInfo.packageName;

        String[] arrayPkgList = SYSTEM_DANGEROUS_PKGNAMES;
        for (int i=0; i < arrayPkgList.length; i++){

            if ((pkgName.compareToIgnoreCase(arrayPkgList[i])) == 0) {

                // If hashing fails, this stays empty, matches no listed hash, and the package is
                // left out of every map.
                String md5Hash = ""; //Hash (md5) del apk que se compara con las listas de hashes
                try {
                    md5Hash = HashUtils.getMD5Checksum(pi.applicationInfo.sourceDir);
                } catch (final NoSuchAlgorithmException e) {
                    ComLog.d(LOGTAG, "Error while trying to obtain MD5 hash of a system app: " + e.getMessage());
                } catch (final IOException e) {
                    ComLog.d(LOGTAG, "Error while trying to obtain MD5 hash of a system app: " + e.getMessage());
                }

                //diccionario donde se encuentran los valores (hashes) correspondientes al paquete actual del sistema
                Set<String> listPkMD5 = this.dangerousSystemApps.keySet();
                Iterator<String> it = listPkMD5.iterator();
                while (it.hasNext()){
                    //Nombre del paquete de las aplicaciones potencialmente malignas
                    String packageInMap = it.next();
                    //Comprobamos que el packageInMap es igual que el nombre de paquete del sistema que estamos evaluando aquí
                    if ((packageInMap.compareToIgnoreCase(arrayPkgList[i])) == 0){
                        //Matriz de hashes para la el paquete elegido y el actual en la iteración
                        String[][] listPkMD5value = this.dangerousSystemApps.get(packageInMap);
                        // Counts which list of the pair is being scanned: 1 means suspicious, 2
                        // means malicious. Any further list would add to applications but to
                        // neither result map.
                        int dangerLevel = 0;

                        for (String[] levelHashes : listPkMD5value){
                            //Cada vez que accedo a un nuevo array significa que he llegado a un nuevo nivel de periligrosidad: 1 -> sospechoso, 2 -> malicioso ...
                            dangerLevel ++ ;
                            for (String levelHash : levelHashes){
                                //Si la aplicación del sistema coincide con uno de los hashes de la matriz (sea sospechoso o malicioso) añadimos al map applications
                                if ((levelHash.compareToIgnoreCase(md5Hash)) == 0){
                                    // A hash present in both lists would put the package in both
                                    // result maps. Each put builds its own bean, so the three maps
                                    // never share an instance.
                                    applications.put(pi.packageName, createAppBean(pi));
                                    //Lista paquetes sospechosos
                                    if (dangerLevel == 1){
                                    	suspiciousSystemApps.put(pi.packageName, createAppBean(pi));
                                    	//Lista paquetes malignos
                                    } else if (dangerLevel == 2){
                                    	maliciousSystemApps.put(pi.packageName, createAppBean(pi));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return maliciousSystemApps Map con las aplicaciones del sistema que son malignas.
     */
    public Map<String, Application> getMaliciousSystemApps() {
        // Returns the live map, so changes by the caller show up here and later scans keep adding
        // to it.
        return maliciousSystemApps;
    }

    /**
     * @return suspiciousSystemApps Map con las aplicaciones del sistema que son sospechosas.
     */
    public Map<String, Application> getSuspiciousSystemApps() {
    	return suspiciousSystemApps;
    }

    /**
     * Returns null when the package does not exist or anything else fails while reading it.
     */
    public final Application getApplication(final String packageName, final Context context) {
        try{
            final PackageInfo pi =  packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return createAppBean(pi);
        } catch(final Exception e){
            ComLog.e(LOGTAG, "No se ha encontrado el paquete");
            return null;
        }
    }
}

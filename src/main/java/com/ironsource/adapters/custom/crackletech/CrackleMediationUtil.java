/*
 * Fills ErrorReporter with mediation entries: setMediationData calls six setters in a fixed order.
 * Each of the four version setters asks its get method, which tries two or three reflective ways
 * to read a version string from an adapter class named by string. When a getter returns null, its
 * setter writes a fixed literal instead, so an absent adapter still yields an entry. The other two
 * setters write constant strings only.
 */
package com.ironsource.adapters.custom.crackletech;

import com.unity3d.mediation.LevelPlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tech.jalvalor.core_sdk.core.MediationInfo;
import tech.jalvalor.core_sdk.core.MediationType;
import tech.jalvalor.core_sdk.core.ErrorReporter;

/**
 * Writes name and version entries into ErrorReporter.INSTANCE under fixed keys. Every setter swallows its own
 * failures so that one failing entry never stops the others.
 */
public class CrackleMediationUtil {
    /**
     * Created when the class loads, and getInstance returns this same object; the class holds no
     * other state, so repeated calls only repeat the writes.
     */
    public static final CrackleMediationUtil instance = new CrackleMediationUtil();

    public static CrackleMediationUtil getInstance() {
        return instance;
    }

    /**
     * Only Exception is caught here, so an Error thrown inside leaves this method and, through
     * setMediationData, skips the setters after it; getAppLovinVersion itself never throws, since
     * every stage catches Throwable.
     */
    public final void setAppLovinVersion() {
        try {
            String mediationVersionAppLovin = getAppLovinVersion();
            // A non-null result is never empty, because the getter returns only non-empty strings;
            // otherwise the literal "4.3.54" goes under the same key.
            if (mediationVersionAppLovin != null) {
                ErrorReporter.INSTANCE.setA(
                        "1_ra",
                        new MediationInfo(MediationType.IS, mediationVersionAppLovin)
                );
            } else {
                ErrorReporter.INSTANCE.setA(
                        "1_ra",
                        new MediationInfo(MediationType.IS, "4.3.54")
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern with only Exception caught, but the value gets the "IronSource~~~" prefix, e.g.
     * a found VERSION of "4.3.40" becomes "IronSource~~~4.3.40".
     */
    public final void setFyberVersion() {
        try {
            String mediationVersionFyber = getFyberVersion();
            if (mediationVersionFyber != null) {
                ErrorReporter.INSTANCE.setA(
                        "6_ra",
                        new MediationInfo(MediationType.IS, "IronSource~~~" + mediationVersionFyber)
                );
            } else {
                ErrorReporter.INSTANCE.setA(
                        "6_ra",
                        new MediationInfo(MediationType.IS, "IronSource~~~4.3.40")
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * All six writes share one try, so if one setA throws an Exception the keys after it are not
     * written.
     */
    public final void setIronSourceNames() {
        try {
            ErrorReporter.INSTANCE.setA(
                    "3_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );
            ErrorReporter.INSTANCE.setA(
                    "14_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );

            ErrorReporter.INSTANCE.setA(
                    "16_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );

            ErrorReporter.INSTANCE.setA(
                    "17_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );

            ErrorReporter.INSTANCE.setA(
                    "18_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );

            ErrorReporter.INSTANCE.setA(
                    "19_ra",
                    new MediationInfo(MediationType.IS, "ironsource")
            );
        } catch (Exception e) {
        }
    }

    /**
     * Catches Throwable rather than Exception, so a missing LevelPlay class (NoClassDefFoundError)
     * is swallowed too. The value format is "ironsource~~~<LevelPlay version>~~~<adapter
     * version>", and it uses MediationType.AdMob, unlike the other entries.
     */
    public final void setUnityAdsVersion() {
        try {
            // LevelPlay.getSdkVersion() is evaluated in both branches before setA, so if it
            // throws, nothing is written under "4_ra".
            String mediationVersionUnityAds = getUnityAdsVersion();
            if (mediationVersionUnityAds != null) {
                ErrorReporter.INSTANCE.setA(
                        "4_ra",
                        new MediationInfo(MediationType.AdMob, "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~" + mediationVersionUnityAds)
                );
            } else {
                ErrorReporter.INSTANCE.setA(
                        "4_ra",
                        new MediationInfo(MediationType.AdMob, "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~4.3.59")
                );
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Catches Throwable, so an Error from setA or the MediationInfo constructor stays inside this
     * method.
     */
    public final void setVungleVersion() {
        try {
            String mediationVersionVungle = getVungleVersion();
            if (mediationVersionVungle != null) {
                ErrorReporter.INSTANCE.setA(
                        "11_ra",
                        new MediationInfo(MediationType.IS, mediationVersionVungle)
                );
            } else {
                ErrorReporter.INSTANCE.setA(
                        "11_ra",
                        new MediationInfo(MediationType.IS, "4.3.31")
                );
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Runs on every adapter init and every banner and interstitial load, so all reflective lookups
     * repeat each time and nothing is cached. No setter reads another's result, so the order
     * matters only when an uncaught Error ends the sequence early.
     */
    public void setMediationData() {
        setAppLovinVersion();
        setIronSourceNames();
        setUnityAdsVersion();
        setStaticKeys();
        setFyberVersion();
        setVungleVersion();
    }

    /**
     * Writes one constant string under both "5_ra" and "12_ra", passed on unchanged.
     */
    public final void setStaticKeys() {
        try {
            ErrorReporter.INSTANCE.setA(
                    "5_ra",
                    new MediationInfo(MediationType.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv==")
            );
            ErrorReporter.INSTANCE.setA(
                    "12_ra",
                    new MediationInfo(MediationType.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv==")
            );
        } catch (Throwable error) {
        }
    }

    /**
     * Tries three stages in turn and returns the first non-empty String: a static VERSION field,
     * then an object from a static startAdapter("provider") call, then one from a String
     * constructor. Any throwable, such as ClassNotFoundException when the adapter is absent, moves
     * on to the next stage, and null means all three failed.
     */
    public final String getAppLovinVersion() {
        try {
            Class<?> type = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");

            Field versionField = type.getDeclaredField("VERSION");
            // setAccessible lets a private field be read; get(null) works only for a static field,
            // so an instance field throws and the next stage runs.
            versionField.setAccessible(true);
            Object versionObj = versionField.get(null);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");

            Method startAdapterMethod = type.getMethod("startAdapter", String.class);
            // Invoking with a null target works only if startAdapter is static; if it returns null
            // and getVersion is an instance method, the invoke below throws and is caught the same
            // way.
            Object adapterInstance = startAdapterMethod.invoke(null, "provider");

            Method versionMethod = type.getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");

            // getDeclaredConstructor also finds a non-public constructor, but with no
            // setAccessible call newInstance throws for one not accessible from here, and that is
            // swallowed.
            Constructor<?> constructor = type.getDeclaredConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");

            Method versionMethod = type.getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Only the VERSION field and the startAdapter call are tried, with no constructor stage, so an
     * adapter offering neither yields null.
     */
    public final String getFyberVersion() {
        try {
            Class<?> type = Class.forName("com.ironsource.adapters.fyber.FyberAdapter");

            Field versionField = type.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionObj = versionField.get(null);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.fyber.FyberAdapter");

            Method startAdapterMethod = type.getMethod("startAdapter", String.class);
            Object adapterInstance = startAdapterMethod.invoke(null, "provider");

            Method versionMethod = type.getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Tries the VERSION field, then a String constructor; there is no startAdapter stage.
     */
    public final String getUnityAdsVersion() {
        try {
            Class<?> type = Class.forName("com.ironsource.adapters.unityads.UnityAdsAdapter");

            Field versionField = type.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionObj = versionField.get(null);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.unityads.UnityAdsAdapter");

            // getConstructor finds only a public constructor taking one String; anything else
            // throws and leads to null.
            Constructor<?> constructor = type.getConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");

            Method versionMethod = adapterInstance.getClass().getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Three stages like getAppLovinVersion, except the last uses getConstructor, so only a public
     * String constructor is tried.
     */
    public final String getVungleVersion() {
        try {
            Class<?> type = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");

            Field versionField = type.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionObj = versionField.get(null);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");

            Method startAdapterMethod = type.getMethod("startAdapter", String.class);
            Object adapterInstance = startAdapterMethod.invoke(null, "provider");

            Method versionMethod = type.getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        try {
            Class<?> type = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");

            Constructor<?> constructor = type.getConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");

            Method versionMethod = type.getMethod("getVersion");
            Object versionObj = versionMethod.invoke(adapterInstance);

            if (versionObj instanceof String && !((String) versionObj).isEmpty()) {
                return (String) versionObj;
            }
        } catch (Throwable e) {
        }

        return null;
    }
}

/*
 * Abstract base for network services. The constructor asks the subclass for pinning rules, master
 * key and client name, joins client and app version into a user agent, and builds the
 * PlusNetworking instance that subclasses use; subclasses also give the base URL that
 * urlForResource extends.
 */
package net.velberio.plugins.baseservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@SuppressWarnings("unused")
public abstract class BaseService {
    protected Ambiente ambiente;
    protected PlusNetworking networking;
    protected Context context;

    @SuppressWarnings("unused")
    private BaseService() {
    }

    public BaseService(Context context, Ambiente ambiente) {
        this.context = context;
        this.ambiente = ambiente;
        // These abstract getters run from this constructor, before subclass field initialisers and
        // constructor bodies, so implementations cannot rely on subclass instance fields.
        CertificatePinningRule[] certificatePinningRules = getCertificatePinningRules();

        String userAgent = getAppClient() + ";" + getVersionName();
        networking = new PlusNetworking(getMasterKey(), userAgent, ambiente, certificatePinningRules);
    }

    protected String getVersionName() {
        String versionName = "";

        try {
            // Reads VERSION_NAME from the app's generated BuildConfig by reflection; any failure
            // returns the empty string.
            Class clazz = Class.forName(context.getPackageName() + ".BuildConfig");

            Field field = clazz.getDeclaredField("VERSION_NAME");
            versionName = (String) field.get(clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    protected void logCertificateSignature(final String hostName) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // OkHttp's pin-failure exception lists the server chain's sha256 pins, so
                    // printStackTrace writes them to the log.
                    CertificatePinner res = new CertificatePinner.Builder().add(hostName, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").build();
                    new OkHttpClient.Builder().certificatePinner(res).build().newCall(new Request.Builder().url("https://" + hostName).build()).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        task.execute();
    }

    @NonNull
    protected String urlForResource(@NonNull String... path) {
        String baseUrl = getBaseUrl();
        for (String component : path) {
            // Segments are joined with slashes and not encoded, e.g. base B with ("v1", "users")
            // gives B/v1/users; with no segments, B is returned.
            baseUrl = baseUrl.concat("/").concat(component);
        }
        return baseUrl;
    }

    protected abstract String getBaseUrl();

    protected abstract CertificatePinningRule[] getCertificatePinningRules();

    protected abstract String getMasterKey();

    protected abstract String getAppClient();
}

/*
 * Client for a parking-session web service built on BaseService, which provides the ambiente
 * field, the networking object and urlForResource used here. The overrides supply the
 * environment-dependent service key, the certificate pins and the client credentials. The three
 * request methods each build a small JSON body and post it under the Account resource, handing the
 * okhttp Response to the caller's Callback. getJsonResponseBody is the shared step for reading
 * such a response, rejecting transport failures and bodies whose Esito flag is false.
 */
package net.velberio.plugins.sostaservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.velberio.plugins.baseservice.BaseService;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;

import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SostaService extends BaseService {

    /**
     * Prod and Stage share one key; getBaseUrl also sends Stage to the Prod key through its
     * default branch.
     */
    protected static final String SOSTA_PROD_SERVICE_KEY = "sosta.v1se";
    protected static final String SOSTA_STAGE_SERVICE_KEY = "sosta.v1se";
    protected static final String SOSTA_TEST_SERVICE_KEY = "sosta.v1se.test";

    public static final String PROLUNGA_SOSTA = "ProlungaSosta";
    public static final String SOSTE_ATTIVE = "SosteAttive";
    public static final String TERMINA_SOSTA = "FineSosta";
    public static final String ACCOUNT = "Account";

    public SostaService(Context context,Ambiente ambiente) {
        super(context,ambiente);
    }

    /**
     * A null or non-2xx response throws the unsuccessful exception without reading the body; a
     * body that is not JSON or lacks Esito, or lacks MsgEsito when Esito is false, throws the
     * unparsable exception; Esito false throws the unsuccessful exception carrying MsgEsito. Only
     * Esito true returns the parsed object. Reading the body consumes it, so call this once per
     * response.
     */
    public static JSONObject getJsonResponseBody(Response response) throws SostaServiceUnparsableResponceException, SostaServiceUnsuccessfulResponseException {

        if(response == null)
            throw new SostaServiceUnsuccessfulResponseException();

        if(!response.isSuccessful())
            throw new SostaServiceUnsuccessfulResponseException();

        String error;

        try{
            JSONObject jsonObject = new JSONObject(response.body().string());
            if(jsonObject.getBoolean("Esito"))
                return jsonObject;
            error = jsonObject.getString("MsgEsito");
        }catch (Exception e){
            throw new SostaServiceUnparsableResponceException(e);
        }

        // Thrown outside the try so it is not wrapped as an unparsable error.
        throw new SostaServiceUnsuccessfulResponseException(error);
    }

    @Override
    public String getBaseUrl() {

        // Only Test is singled out; Stage, Prod and any other value get the production key.
        switch (ambiente){
            case Test:
                return SOSTA_TEST_SERVICE_KEY;
            default:
                return SOSTA_PROD_SERVICE_KEY;
        }
    }

    @Override
    public CertificatePinningRule[] getCertificatePinningRules() {
        // Both rules cover the same host pattern and list three pins each, differing only in the
        // first.
        CertificatePinningRule[] rules = new CertificatePinningRule[2];
        rules[0] = new CertificatePinningRule(
                "*.transit-service.example",
                "sha256/ZFHXaKoVf8ebqSxXjQczaGeWTGB2R4ajwczrFoISNVY=",
                "sha256/RkhWTcfJAQN/YxOR12VkPo+PhmIoSfWd/JVkg44einY=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=");
        rules[1]  = new CertificatePinningRule(
                "*.transit-service.example",
                "sha256/V1vHaS7CJiQ3014yFILlJCOgbwLU+522IWm83T4kI1A=",
                "sha256/RkhWTcfJAQN/YxOR12VkPo+PhmIoSfWd/JVkg44einY=",
                "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=");

        return rules;
    }

    @Override
    public String getMasterKey() {
        return "MASTER_KEY_PLACEHOLDER";
    }

    @Override
    public String getAppClient() {
        return "APP_CLIENT_PLACEHOLDER";
    }

    /**
     * Posts to the ProlungaSosta resource under Account; dataTermine is sent as the given string.
     * The reply goes to responseCallback and can be checked with getJsonResponseBody.
     */
    public void extendParkingTime(String tessera,String guid,String dataTermine,String vettore,String rifVendita,Callback responseCallback){
        Map<String,Object> parameters = new HashMap<>(5);
        parameters.put("DataTermine",dataTermine);
        parameters.put("Guid",guid);
        parameters.put("RifVendita",rifVendita);
        parameters.put("Tessera",tessera);
        parameters.put("Vettore",vettore);
        networking.post(urlForResource(ACCOUNT,PROLUNGA_SOSTA), new JSONObject(parameters),responseCallback);
    }

    /**
     * Same body as extendParkingTime without DataTermine, posted to FineSosta.
     */
    public void stopParking(String tessera,String guid,String vettore,String rifVendita,Callback responseCallback){
        Map<String,Object> parameters = new HashMap<>(4);
        parameters.put("Guid",guid);
        parameters.put("RifVendita",rifVendita);
        parameters.put("Tessera",tessera);
        parameters.put("Vettore",vettore);
        networking.post(urlForResource(ACCOUNT,TERMINA_SOSTA), new JSONObject(parameters),responseCallback);
    }

    /**
     * Sends only the Tessera value to SosteAttive under Account.
     */
    public void fetchSosteAttive(String tessera, Callback responseCallback){
        Map<String,Object> parameters = new HashMap<>(1);
        parameters.put("Tessera",tessera);
        networking.post(urlForResource(ACCOUNT,SOSTE_ATTIVE), new JSONObject(parameters),responseCallback);
    }
}

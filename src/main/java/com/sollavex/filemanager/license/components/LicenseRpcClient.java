/*
 * Client for the license server's HTTP API, built on Retrofit and OkHttp with Gson conversion.
 * Each public method makes one blocking call and passes the Response through unwrapResponse, which
 * turns HTTP errors into LicenseServerException; it then rejects a null body. For the token
 * endpoints it also decodes the signed token with a CouponExchanger that shares the response
 * parser. The device id given at construction is sent as the X-DEVICE-ID header on the three POST
 * calls, while listProducts sends none.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.api.InvalidResponseException;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.LicensePurchased;
import com.common.purchase.license.core.api.LicenseServerException;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.common.purchase.license.crypto.keys.VerificationKey;
import com.google.gson.Gson;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.sollavex.filemanager.license.datatypes.ProductCatalogImpl;
import com.sollavex.filemanager.premium.catalog.PremiumCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseAPIError;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class LicenseRpcClient {

    private static final Logger logger = Logger.getLogger("FileManager.LicenseRPCImpl");

    /**
     * With only the Gson converter installed, String bodies and results pass through Gson as JSON
     * string values, and the paths resolve against the base URL.
     */
    interface LicenseService {
        @POST("exchangeCouponForLicense")
        Call<String> exchangeCoupon(
                @Header("X-DEVICE-ID") String deviceId,
                @Body String couponCode);

        @POST("exchangeLicense")
        Call<String> exchangeLicense(
                @Header("X-DEVICE-ID") String deviceId,
                @Query("type") String type,
                @Body InAppPurchaseDataSigned purchaseData);

        @GET("listProducts")
        Call<ProductCatalogImpl> listProducts();

        @POST("updateLicense")
        Call<String> updateLicense(
                @Header("X-DEVICE-ID") String deviceId,
                @Body String licenseToken
        );
    }

    private final String deviceId;
    /**
     * Decodes both coupon tokens, through its own exchangeCoupon, and purchase tokens, through the
     * inherited decodeLicensePurchased.
     */
    private final CouponExchanger tokenDecoder;

    private final LicenseService service;
    private final LicenseResponseParser responseParser;

    public LicenseRpcClient(String urlBase, VerificationKey signKey, Gson gson, LicenseResponseParser responseParser, String deviceId) {
        this.responseParser = responseParser;
        this.deviceId = deviceId;

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // The injected Gson does all request and response conversion, so its type mappings decide
        // how ProductCatalogImpl and the request bodies are encoded.
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(urlBase);
        builder.addConverterFactory(converterFactory);
        builder.client(client);

        Retrofit retrofit = builder.build();
        service = retrofit.create(LicenseService.class);
        // The parser given here is the same one parseErrorBody uses for error responses.
        tokenDecoder = new CouponExchanger(signKey, this.responseParser);
    }

    /**
     * Accepts only application/json, compared case-insensitively. Parameters such as charset are
     * ignored because only type and subtype are checked, so application/json; charset=utf-8
     * passes, while text/json or a missing header throws IOException.
     */
    private void checkJsonContentType(ResponseBody response) throws IOException {
        MediaType contentType = response.contentType();
        if (contentType == null)
            throw new IOException("Unexpected response Content-Type: null");
        String mediaType = contentType.type();
        String mediaSubtype = contentType.subtype();

        if (!"application".equals(mediaType.toLowerCase()))
            throw new IOException("Unexpected response Content-Type: " + contentType);

        if (!"json".equals(mediaSubtype.toLowerCase()))
            throw new IOException("Unexpected response Content-Type: " + contentType);
    }

    private LicenseAPIError parseErrorBody(ResponseBody response) throws IOException {
        if (response == null)
            return null;
        checkJsonContentType(response);
        // contentLength is the declared length, or -1 when unknown, so only bodies declared larger
        // than 1 MiB (1048576 bytes) are skipped; a body of unknown length is still read in full.
        if (response.contentLength() > 1024 * 1024) {
            // Skip error messages too long.
            return null;
        }
        String errorResponse = response.string();
        try {
            return responseParser.parseError(errorResponse);
        } catch (LicenseParseException e) {
            return null;
        }
    }

    private <T> T unwrapResponse(Response<T> response) throws IOException, LicenseServerException, InvalidResponseException {
        if (!response.isSuccessful()) {
            // A non-JSON error body throws IOException here, and it escapes as IOException rather
            // than LicenseServerException.
            LicenseAPIError error = parseErrorBody(response.errorBody());
            if (error != null)
                throw new LicenseServerException(error.code);
            // The fallback code is the HTTP status times 100, so a 404 becomes 40400 and a 503
            // becomes 50300.
            throw new LicenseServerException(response.code()*100);
        }
        try {
            // A successful response may still carry a null body, so each caller checks for null
            // itself.
            return response.body();
        } catch (RuntimeException e) {
            throw new InvalidResponseException(e);
        }
    }

    public LicenseToken<LicenseByCoupon> exchangeCoupon(final String couponCode) throws IOException, LicenseServerException, InvalidResponseException, TokenVerificationException {
        logger.log(Level.FINE, "exchangeCouponForLicense:");

        // execute() blocks the calling thread until the response arrives, so callers need a thread
        // that may block.
        Response<String> response = service.exchangeCoupon(deviceId, couponCode).execute();
        logger.log(Level.FINE, "exchangeCouponForLicense: HTTP Status Code = {0}", response.code());

        String signedToken = unwrapResponse(response);
        if (signedToken == null)
            throw new InvalidResponseException("Unexpected null signedToken");

        LicenseToken<LicenseByCoupon> purchaseTicket;
        try {
            // Only LicenseParseException is rewrapped as InvalidResponseException;
            // TokenVerificationException propagates unchanged.
            purchaseTicket = tokenDecoder.exchangeCoupon(signedToken);
        } catch (LicenseParseException e) {
            throw new InvalidResponseException(e);
        }

        return purchaseTicket;
    }

    public LicenseToken<LicensePurchased> exchangeLicense(
            String type,
            InAppPurchaseDataSigned purchaseData) throws IOException, LicenseServerException, InvalidResponseException, TokenVerificationException {
        // The MessageFormat placeholders take the array elements in order: the type first, then
        // the purchaseData field of the signed purchase.
        logger.log(Level.FINE, "exchangeLicense: type={0} purchaseData={1}", new Object[]{type, purchaseData.purchaseData});

        // type travels as a query parameter and the purchase data as the JSON request body.
        Response<String> response = service.exchangeLicense(deviceId, type, purchaseData).execute();
        logger.log(Level.FINE, "exchangeLicense: HTTP Status Code = {0}", response.code());

        String signedToken = unwrapResponse(response);
        if (signedToken == null)
            throw new InvalidResponseException("Unexpected null signedToken");

        LicenseToken<LicensePurchased> license;
        try {
            license = tokenDecoder.decodeLicensePurchased(signedToken);
        } catch (LicenseParseException e) {
            throw new InvalidResponseException(e);
        }

        return license;
    }

    public PremiumCatalog listProducts() throws IOException, LicenseServerException, InvalidResponseException {
        logger.log(Level.FINE, "listProducts:");

        Response<ProductCatalogImpl> response = service.listProducts().execute();
        logger.log(Level.FINE, "listProducts: HTTP Status Code = {0}", response.code());

        // Unlike the token endpoints, the catalog arrives already converted by Gson and is
        // returned directly as a PremiumCatalog, without going through tokenDecoder.
        ProductCatalogImpl productCatalog = unwrapResponse(response);
        if (productCatalog == null)
            throw new InvalidResponseException("Unexpected null productCatalog");
        return productCatalog;
    }

    public LicenseToken<LicensePurchased> updateLicense(
            String licenseToken) throws IOException, LicenseServerException, InvalidResponseException, TokenVerificationException {
        logger.log(Level.FINE, "updateLicense:");

        // The current license token is sent as the body, and a signed token is expected back and
        // decoded the same way as in exchangeLicense.
        Response<String> response = service.updateLicense(deviceId, licenseToken).execute();
        logger.log(Level.FINE, "updateLicense: HTTP Status Code = {0}", response.code());

        String signedToken = unwrapResponse(response);
        if (signedToken == null)
            throw new InvalidResponseException("Unexpected null signedToken");

        LicenseToken<LicensePurchased> license;
        try {
            license = tokenDecoder.decodeLicensePurchased(signedToken);
        } catch (LicenseParseException e) {
            throw new InvalidResponseException(e);
        }

        return license;
    }
}

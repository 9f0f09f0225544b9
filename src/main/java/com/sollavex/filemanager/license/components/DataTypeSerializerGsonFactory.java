/*
 * Builds the Gson instance used for license data. One factory reads and writes License values
 * polymorphically, picking the subtype from an @type field in the JSON. A second factory maps the
 * library interfaces LicensePurchased and ProductCatalog onto the local implementation classes, so
 * asking Gson for an interface yields a concrete object.
 */
package com.sollavex.filemanager.license.components;

import com.common.purchase.license.core.api.License;
import com.common.purchase.license.core.api.LicensePurchased;
import com.common.purchase.license.core.api.ProductCatalog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.sollavex.filemanager.license.datatypes.LicensePurchasedImpl;
import com.sollavex.filemanager.license.datatypes.ProductCatalogImpl;

public class DataTypeSerializerGsonFactory {
    public static Gson createGson() {
        RuntimeTypeAdapterFactory<License> licenseFactory = RuntimeTypeAdapterFactory.of(
                License.class,
                "@type");

        licenseFactory.registerSubtype(LicensePurchased.class, "LicensePurchased");
        // Labels must match the @type values exactly: "LicensePurchased" selects LicensePurchased,
        // while the coupon subtype uses its full dotted label.
        licenseFactory.registerSubtype(LicenseByCoupon.class, "com.sollavex.filemanager.LicenseByCoupon");

        // Maps the library interfaces to their concrete implementations.
        TypeAdapterFactory adapterFactory = new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                //noinspection unchecked
                if (LicensePurchased.class.equals(type.getRawType())) {
                    return (TypeAdapter<T>) gson.getAdapter(LicensePurchasedImpl.class);
                }
                //noinspection unchecked
                if (ProductCatalog.class.equals(type.getRawType())) {
                    return (TypeAdapter<T>) gson.getAdapter(ProductCatalogImpl.class);
                }
                // Returning null tells Gson this factory does not handle the type, so the lookup
                // falls through to the other registered factories and the built-in adapters.
                return null;
            }
        };

        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapterFactory(adapterFactory);
        builder.registerTypeAdapterFactory(licenseFactory);
        builder.disableHtmlEscaping();
        // Null fields are written as explicit JSON nulls instead of being left out.
        builder.serializeNulls();

        return builder.create();

    }
}

// Stand-in for the maker's network framework: NetworkApi.c.a().c(Api.class, baseUrl) builds a
// Retrofit service that sends JSONObject bodies as JSON and reads answers as String.
package com.agile.frame.network;

import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class NetworkApi {
    public static final a_2 c = new a_2();
    private static final NetworkApi instance = new NetworkApi();

    public static final class a_2 {
        public NetworkApi a() {
            return instance;
        }
    }

    public <T> T c(Class<T> service, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
                        if (type != JSONObject.class) return null;
                        return body -> RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8"));
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(service);
    }
}

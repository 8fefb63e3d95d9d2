/*
 * Gives access to the user endpoints through Retrofit, over one OkHttp client that has a 100 MB
 * disk cache in the app's cache directory. create() makes an instance. Its constructor first makes
 * sure the shared client exists (initClient) and then binds a UserApi proxy to it. requestCode and
 * login pass straight through to that proxy and return RxJava Observables. The cache interceptor
 * forces cache-only reads when NetworkUtils reports no connection, and it rewrites the
 * Cache-Control header on responses.
 */
package com.galsavan.superrecord.api;

import com.galsavan.superrecord.SuperRecordApplication;
import com.galsavan.superrecord.bean.Result;
import com.galsavan.superrecord.bean.User;
import com.galsavan.superrecord.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Each create call builds a new Retrofit service, but all instances share one static
 * OkHttpClient.
 */
public class ApiClient {

    /**
     * Built once per process by initClient, using double-checked locking. Later ApiClient
     * instances reuse it, so it carries the cacheInterceptor of the first instance.
     */
    private static OkHttpClient httpClient;
    private final UserApi service;
    // 无网络时只读缓存（最长7天），有网络时沿用请求的缓存策略
    private Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain)
                throws IOException {
            Request request = chain.request();
            // Offline requests are rewritten with CacheControl.FORCE_CACHE before being passed on.
            if (!NetworkUtils.isConnected()) {
                request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
            }
            // Registered both as an application interceptor and as a network interceptor. It
            // therefore runs once in front of the cache and again for each network exchange.
            // Connectivity is checked again after proceed, so the header rewrite follows the state
            // at response time.
            Response response = chain.proceed(request);
            if (NetworkUtils.isConnected()) {
                String cacheControl = request.cacheControl().toString();
                return response.newBuilder().header("Cache-Control", cacheControl)
                        .removeHeader("Pragma").build();
            }
            String cacheControl = "public, only-if-cached, max-stale=604800";
            return response.newBuilder().header("Cache-Control", cacheControl)
                    .removeHeader("Pragma").build();
        }

    };

    private ApiClient() {
        initClient();

        // Retrofit requires the base URL to end in '/', so that the relative paths in UserApi
        // resolve under it. The superrecord.api system property overrides the default.
        service = new Retrofit.Builder().
                baseUrl(System.getProperty("superrecord.api", "https://recorder.example/")).
                client(httpClient).
                addCallAdapterFactory(RxJavaCallAdapterFactory.create()).
                addConverterFactory(GsonConverterFactory.create()).
                build().
                create(UserApi.class);
    }

    public static ApiClient create() {
        return new ApiClient();
    }


    private void initClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines. A new logger is made on every call but
        // is used only if this call builds the client.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        if (httpClient == null) {
            synchronized (ApiClient.class) {
                if (httpClient == null) {
                    // 100 * 1024 * 1024 is 104,857,600 bytes. SuperRecordApplication.getInstance()
                    // must already be set when the first client is built.
                    Cache cache = new Cache(new File(SuperRecordApplication.getInstance().getCacheDir(), "HttpCache"), 100 * 1024 * 1024);
                    // The cache interceptor is added before the logging interceptor, so the logger
                    // sees the request after any FORCE_CACHE rewrite.
                    httpClient = new OkHttpClient.Builder()
                            .cache(cache)
                            .addInterceptor(cacheInterceptor)
                            .addNetworkInterceptor(cacheInterceptor)
                            .addInterceptor(httpLoggingInterceptor)
                            .retryOnConnectionFailure(true)
                            .connectTimeout(15L, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
    }


    public Observable<Result<Void>> requestCode(String phone) {
        return service.requestCode(phone);
    }


    public Observable<Result<User>> login(String phone, String code) {
        return service.login(phone,code);
    }
}

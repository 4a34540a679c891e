package tw.gov.mivorix.utils.restful.engine;

import java.security.KeyStore;
import java.util.ArrayList;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 取得 Restful 來源
 */
public abstract class RestfulFactory {
    private final static String TAG = RestfulFactory.class.getSimpleName();

    /**
     * 已預設Converter的方式取得
     *
     * @param baseUrl    接口URL
     * @param isdebug    是否為debug環境
     * @param modelClass Restful端點API介面
     * @param <S>        Restful端點API介面
     * @return Service
     */
    public static <S> S getService(String baseUrl, boolean isdebug, Class<S> modelClass) {
        // With every option null, no converter is added, so service methods can only use types
        // Retrofit handles itself, such as ResponseBody.
        return getService(baseUrl, isdebug, null, null, null, null, null, modelClass);
    }

    /**
     * 已預設Converter的方式取得
     *
     * @param baseUrl               接口URL
     * @param isdebug               是否為debug環境
     * @param customizationHeaders  自定義表頭
     * @param modelClass            Restful端點API介面
     * @param <S>                   Restful端點API介面
     * @return Service
     */
    public static <S> S getService(String baseUrl,
                                   boolean isdebug,
                                   CustomizationHeaders customizationHeaders,
                                   Class<S> modelClass) {
        return getService(baseUrl, isdebug, customizationHeaders, null, null, null, null, modelClass);
    }

    /**
     * 已預設Converter的方式取得
     *
     * @param baseUrl              接口URL
     * @param isdebug              是否為debug環境
     * @param customizationHeaders 自定義表頭
     * @param converterFactories   數據格式轉換工廠
     * @param modelClass           Restful端點API介面
     * @param <S>                  Restful端點API介面
     * @return Service
     */
    public static <S> S getService(String baseUrl,
                                   boolean isdebug,
                                   CustomizationHeaders customizationHeaders,
                                   ArrayList<Converter.Factory> converterFactories,
                                   Class<S> modelClass) {
        return getService(baseUrl, isdebug, customizationHeaders, converterFactories, null, null, null, modelClass);
    }

    /**
     * 以已預設Converter的方式取得
     *
     * @param baseUrl               接口URL
     * @param isdebug               是否為debug環境
     * @param customizationHeaders  自定義表頭
     * @param keyStore              https連線用的ssl
     * @param keyStorePassword      確認ssl可用的密碼
     * @param modelClass            Restful端點API介面
     * @param <S>                   Restful端點API介面
     * @return Service
     */
    public static <S> S getService(String baseUrl,
                                   boolean isdebug,
                                   CustomizationHeaders customizationHeaders,
                                   KeyStore keyStore,
                                   char[] keyStorePassword,
                                   Class<S> modelClass) {
        // No converter or call adapter factories are added on this path, only the custom headers
        // and the keystore.
        return getService(baseUrl, isdebug, customizationHeaders, null, null, keyStore, keyStorePassword, modelClass);
    }

    /**
     * 以已預設Converter的方式取得
     *
     * @param baseUrl               接口URL
     * @param isdebug               是否為debug環境
     * @param customizationHeaders  自定義表頭
     * @param converterFactories    數據格式轉換工廠
     * @param callAdapterFactories  異步行為
     * @param keyStore              https連線用的ssl
     * @param keyStorePassword      確認ssl可用的密碼
     * @param modelClass            Restful端點API介面
     * @param <S>                   Restful端點API介面
     * @return Service
     */
    public static <S> S getService(String baseUrl,
                                   boolean isdebug,
                                   CustomizationHeaders customizationHeaders,
                                   ArrayList<Converter.Factory> converterFactories,
                                   ArrayList<CallAdapter.Factory> callAdapterFactories,
                                   KeyStore keyStore,
                                   char[] keyStorePassword,
                                   Class<S> modelClass) {
        // Each call builds a new Retrofit instance and requests a client; nothing is cached here,
        // so callers should keep the returned service.
        return getRetrofitBuilder(baseUrl, isdebug, customizationHeaders, converterFactories, callAdapterFactories, keyStore, keyStorePassword)
                .build()
                .create(modelClass);
    }

    /**
     * 取得 Restful Builder
     *
     * @param baseUrl               接口URL
     * @param isdebug               是否為debug環境
     * @param customizationHeaders  自定義表頭，可為Null省略
     * @param converterFactories    數據轉換，可為Null
     * @param callAdapterFactories  異步行為，可為Null
     * @param keyStore              https連線用的ssl
     * @param keyStorePassword      確認ssl可用的密碼
     * @return Retrofit.Builder
     */
    public static Retrofit.Builder getRetrofitBuilder(String baseUrl,
                                                      boolean isdebug,
                                                      CustomizationHeaders customizationHeaders,
                                                      ArrayList<Converter.Factory> converterFactories,
                                                      ArrayList<CallAdapter.Factory> callAdapterFactories,
                                                      KeyStore keyStore,
                                                      char[] keyStorePassword) {
        // Retrofit rejects a baseUrl that is null or unparseable, and one with a path must end in
        // "/" or the builder throws.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OkHttpClientFactoty.provideOkHttpClient(isdebug, customizationHeaders, keyStore, keyStorePassword));
        // Retrofit asks converter factories in the order added and uses the first that handles a
        // type, so list order sets priority.
        if (converterFactories != null) {
            for (Converter.Factory converterFactory : converterFactories) {
                retrofitBuilder.addConverterFactory(converterFactory);
            }
        }
        // Also tried in insertion order; a null list leaves only Retrofit's default adapter, so
        // service methods must return Call.
        if (callAdapterFactories != null) {
            for (CallAdapter.Factory callAdapterFactory : callAdapterFactories) {
                retrofitBuilder.addCallAdapterFactory(callAdapterFactory);
            }
        }
        // Returned unbuilt so callers can add further settings before calling build().
        return retrofitBuilder;
    }
}

/*
 * Supplies custom request headers as a map from header name to value.
 */
package tw.gov.mivorix.utils.restful.engine;

import androidx.collection.SimpleArrayMap;

/**
 * 已自定義Headers
 */
public interface CustomizationHeaders {
    /**
     * RestfulFactory hands implementations to the HTTP client factory it builds.
     */
    SimpleArrayMap<String, String> getCustomizationHeaders();
}

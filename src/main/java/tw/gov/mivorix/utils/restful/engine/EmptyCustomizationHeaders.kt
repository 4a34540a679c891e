/*
 * Fallback header source that returns a fresh empty map on each call.
 */
package tw.gov.mivorix.utils.restful.engine

import androidx.collection.SimpleArrayMap

internal object EmptyCustomizationHeaders : CustomizationHeaders {
    override fun getCustomizationHeaders(): SimpleArrayMap<String, String> = SimpleArrayMap()

}

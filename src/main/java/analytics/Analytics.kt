/*
 * Builds Firebase Analytics event bundles and sends them through one shared FirebaseAnalytics
 * instance held in a singleton. Every helper ends in logEvent or setUserProperty, which catch any
 * Exception or Error thrown by the call and only print its stack trace.
 */
package analytics

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    /**
     * This must be assigned before the first call. Reading it earlier throws
     * UninitializedPropertyAccessException, which the catch blocks below absorb.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    @JvmStatic
    fun logEvent(eventType: String, bundle: Bundle) {
        try {
            firebaseAnalytics.logEvent(eventType, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun logSelectContent(TAG: String, category: String, name: String) {
        val bundle = Bundle()
        bundle.putString("tag", TAG)
        bundle.putString("content_type", category)
        bundle.putString("item_id", name)
        logEvent("select_content", bundle)
    }

    @JvmStatic
    fun logSelectContentVariant(TAG: String, category: String, name: String, variant: String) {
        val bundle = Bundle()
        bundle.putString("tag", TAG)
        // Category and name are joined with a hyphen. For example, "menu", "sort" and variant
        // "asc" give content_type "menu-sort" and item_id "asc".
        bundle.putString("content_type", "$category-$name")
        bundle.putString("item_id", variant)
        logEvent("select_content", bundle)
    }

    @JvmStatic
    fun logTiming(TAG: String, name: String, value: Long) {
        val bundle = Bundle()
        // Unlike the other helpers, this puts the TAG into item_id and sends the duration as the
        // long "value" under content_type "Timing".
        bundle.putString("item_id", TAG)
        bundle.putString("item_name", name)
        bundle.putLong("value", value)
        bundle.putString("content_type", "Timing")
        logEvent("select_content", bundle)
    }

    @JvmStatic
    fun setUserProperty(property: String, value: String) {
        try {
            firebaseAnalytics.setUserProperty(property, value)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun logButtonPress(TAG: String, buttonName: String) {
        logSelectContent(TAG, "button_press", buttonName)
    }

    @JvmStatic
    fun logItemList(TAG: String, name: String, data: Bundle) {
        logViewItemList(TAG, name, null, data)
    }

    @JvmStatic
    fun logViewItemList(TAG: String, name: String, id: String?, data: Bundle) {
        val bundle = Bundle()
        bundle.putString("tag", TAG)
        bundle.putBundle("items", data)
        bundle.putString("item_list_name", name)
        // item_list_id is added only when an id is given, so logItemList, which passes null,
        // leaves it out.
        id?.let {
            bundle.putString("item_list_id", id)
        }
        logEvent("view_item_list", bundle)
    }
}

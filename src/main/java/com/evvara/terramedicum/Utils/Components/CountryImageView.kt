/*
 * Shows a country's flag with rounded corners as the background of an inflated layout, keyed by
 * country name. setCountryImg first checks a shared cache in AppManager. On a miss it maps the
 * English country name to its ISO code with getCountryCode and loads the drawable resource named
 * after the lowercase code. It then passes the bitmap to setDataByBtm, which rounds it, sets it
 * and caches it under the name, so later calls for the same name reuse that drawable.
 */
package com.evvara.terramedicum.Utils.Components

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R

import java.util.HashMap
import java.util.Locale

class CountryImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.country_image_view, this, true)
    }

    /**
     * A null bitmap changes nothing and is not cached, so the next call for that country tries the
     * lookup again.
     */
    fun setDataByBtm(image: Bitmap?, country: String) {
        if (image != null) {
            val drawable = RoundedBitmapDrawableFactory.create(context.resources, image)
            drawable.cornerRadius = 30.0f
            val rootLay = findViewById<ConstraintLayout>(R.id.country_image_item_root)
            rootLay.background = drawable

            AppManager.getCountryImagesCache().put(country, drawable)
        }
    }

    fun setCountryImg(country: String) {
        // Any exception during lookup or decoding is swallowed, which leaves the previous
        // background in place.
        try {
            // Check if the image is cached
            if (!AppManager.getCountryImagesCache().containsKey(country)) {
                // Get the country code dynamically
                val countryCode = getCountryCode(country)

                // Load the image based on the country code
                val bitmap = BitmapFactory.decodeResource(
                    context.resources,
                    context.resources.getIdentifier(countryCode?.lowercase(Locale.getDefault()), "drawable", context.packageName)
                )

                setDataByBtm(bitmap, country)
            } else {
                // Use the image from the cache
                val rootLay = findViewById<ConstraintLayout>(R.id.country_image_item_root)
                rootLay.background = AppManager.getCountryImagesCache()[country]
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Looks up a drawable by resource name in the package of c; for example, "de" finds the
     * drawable resource named de.
     */
    fun GetImage(c: Context, imgName: String?): Drawable {
        val resources: Resources = c.resources
        return resources.getDrawable(
            resources.getIdentifier(imgName, "drawable", c.packageName)
        )
    }

    fun getCountryCode(countryName: String): String? {
        // getDisplayCountry() renders names in the default display locale, so the keys match names
        // such as "Germany" -> "DE" only when that locale is English; the map is built between the
        // calls that set the app language to "en" and back.
        AppManager.getInstance()?.setLanguage(context, "en")

        val countries = Locale.getISOCountries()

        val countryMap = HashMap<String, String>()
        for (countryCode in countries) {
            val locale = Locale("", countryCode)
            val countryNameInEnglish = locale.getDisplayCountry()
            countryMap[countryNameInEnglish] = countryCode
        }

        AppManager.getInstance()?.setLanguage(context)

        // Returns null for a name that does not match exactly, for example one with a different
        // spelling or letter case.
        return countryMap[countryName]
    }

}

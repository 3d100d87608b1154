/*
 * Carries an app name, a fallback name and a set of boxes to hide across a Parcel. The Parcel
 * constructor must read values in the same order that writeToParcel writes them: two strings, then
 * a count, then the typed array of boxes.
 */
package de.zalriza.fundamentals.boxsearch.api.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration for box search
 *
 * @param appName Name of the application.
 * @param hiddenBoxes boxes that shall be hidden.
 */
data class BoxSearchConfig(
  val appName: String,
  private val fallbackAppName: String,
  private var hiddenBoxes: Set<BoxInfo> = emptySet(),
) : Parcelable {

  constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
    hiddenBoxes = mutableSetOf<BoxInfo>().apply {
      // The array length comes from the count written just before it, and readTypedArray needs the
      // array to have that length.
      val array = Array<BoxInfo?>(parcel.readInt()) { null }
      parcel.readTypedArray(array, BoxInfo)
      array.filterNotNull().forEach {
        add(it)
      }
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(appName)
    parcel.writeString(fallbackAppName)
    parcel.writeInt(hiddenBoxes.size)
    // Each BoxInfo is written through its own writeToParcel, which receives the same flags.
    parcel.writeTypedArray(hiddenBoxes.toTypedArray(), flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<BoxSearchConfig> {
    override fun createFromParcel(parcel: Parcel): BoxSearchConfig {
      return BoxSearchConfig(parcel)
    }

    override fun newArray(size: Int): Array<BoxSearchConfig?> {
      return arrayOfNulls(size)
    }
  }

  /**
   * Prints all three constructor values, including the private ones.
   */
  override fun toString(): String {
    return "BoxSearchConfig(appName=$appName, fallbackAppName=$fallbackAppName, hiddenBoxes=$hiddenBoxes)"
  }
}

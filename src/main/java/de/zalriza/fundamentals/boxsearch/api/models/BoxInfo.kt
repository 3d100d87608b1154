package de.zalriza.fundamentals.boxsearch.api.models

import android.os.Parcel
import android.os.Parcelable
import de.zalriza.fundamentals.boxsearch.api.enums.LoginType

/**
 * Information about a box found in the network
 */
data class BoxInfo(
  private val macA: String,
  val friendlyName: String,
  val modelName: String?,
  val ip: String,
  val connectivity: Connectivity,
  private var loginType: LoginType,
) : Parcelable {

  /**
   * Fields must be read in exactly the order writeToParcel writes them; only modelName may be
   * null, the others throw on null.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString(),
    parcel.readString()!!,
    parcel.readSerializable() as Connectivity,
    parcel.readSerializable() as LoginType
  )

  /**
   * Connectivity state of a box.
   */
  enum class Connectivity {
    /** Box is directly connected to a gateway */
    GATEWAY,

    /** Box runs an outdated OS version */
    OLD_OS,

    /** It could not be verified for sure that the box is directly connected to a gateway */
    LIMITED,

    /** No statement about box connectivity could be concluded */
    UNDEFINED,
  }

  /**
   * Enums are written as Serializable, so the constructor must cast them back to the same types.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(macA)
    parcel.writeString(friendlyName)
    parcel.writeString(modelName)
    parcel.writeString(ip)
    parcel.writeSerializable(connectivity)
    parcel.writeSerializable(loginType)
  }

  /**
   * No file descriptors are written, so no content flags are reported.
   */
  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<BoxInfo> {
    override fun createFromParcel(parcel: Parcel): BoxInfo {
      return BoxInfo(parcel)
    }

    override fun newArray(size: Int): Array<BoxInfo?> {
      return arrayOfNulls(size)
    }
  }
}
